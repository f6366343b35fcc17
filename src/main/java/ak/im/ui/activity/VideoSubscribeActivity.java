/*
 * Lists the video cameras published in the current call, marking those already subscribed, and
 * lets the user select at most four. Done returns the selected owner names under "names_key" with
 * RESULT_OK. Without a current call no adapter is set, and done returns an intent without that
 * extra. The header colors follow the security mode, reapplied in onResume and on each
 * aukeyStatusUpdateAction broadcast received while the activity is started.
 */
package ak.im.ui.activity;

import app.im.Constants;
import app.im.R;
import app.im.module.CallSession;
import app.im.sdk.manager.AKeyManager;
import app.im.ui.view.UserSelectAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.tee3.avd.MVideo;

import java.util.ArrayList;
import java.util.List;

import org.pjsip.pjsua2.app.VoIpManager;

public class VideoSubscribeActivity extends SwipeBackActivity {

    private RecyclerView memberList;
    private TextView backButton;
    private TextView doneButton;
    private View headerView;
    UserSelectAdapter memberAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Exceptions here are only printed, and the activity stays open with whatever views were
        // set up.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_video_subscribe_layout);
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void initViews(){
        Intent intent = getIntent();
        backButton = (TextView) findViewById(R.id.title_back_btn);
        doneButton = (TextView) findViewById(R.id.tv_sub_complete);
        memberList = (RecyclerView) findViewById(R.id.rv_video_member_list);
        headerView = findViewById(R.id.main_head);

        backButton.setOnClickListener(v -> finish());
        // The done button returns RESULT_OK even when nothing is selected.
        doneButton.setOnClickListener(v -> {
            Intent data =  new Intent();
            if(memberAdapter!=null){
                data.putExtra("names_key",memberAdapter.getSelectedNameList());
            }
            setResult(RESULT_OK,data);
            finish();
        });
        loadMembers();
    }

    /**
     * The names and status arrays are parallel by camera index. For example, cameras [a, b] with
     * only b subscribed give the names of a's and b's owners and the status [false, true].
     */
    private void loadMembers(){
        CallSession session = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if(session!=null){
            MVideo video = session.getVideo();
            List<MVideo.Camera> list = video.getPublishedCameras();
            int size = list.size();

            boolean status[] = new boolean[size];
            ArrayList<String> nameList = new ArrayList<>();
            for(int i = 0; i<size; i++){
                MVideo.Camera vc = list.get(i);
                nameList.add(video.getOwnerName(vc.getId()));
                status[i] = session.isSubscribed(vc.getId());
            }
            memberAdapter = new UserSelectAdapter(this,nameList,status);
            memberAdapter.setClickListener(v->{
                // A click that would select more than four rows is undone and shows the hint
                // instead; deselecting a row is always allowed.
                Integer tag = (Integer) v.getTag();
                memberAdapter.handleItemClick(tag);
                if(memberAdapter.getSelectedCount()>4){
                    memberAdapter.handleItemClick(tag);
                    showToast(getString(R.string.subscribe_video_hint));
                }
            });
            memberList.setAdapter(memberAdapter);
            memberList.setLayoutManager(new LinearLayoutManager(this));
        }

    }
    /**
     * The receiver is registered in onStart and unregistered in onStop, so theme broadcasts are
     * acted on only while the activity is started.
     */
    private BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTheme();
        }
    };
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.aukeyStatusUpdateAction);
        registerReceiver(receiver,filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTheme();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(receiver);
        super.onStop();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    /**
     * The security check runs on every call, so the colors track mode changes without recreating
     * the activity.
     */
    private void updateTheme(){
        if (AKeyManager.isSecurity()) {
            headerView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backButton.setBackgroundResource(R.drawable.sec_title_selector);
            doneButton.setBackgroundResource(R.drawable.sec_title_selector);
        }else{
            headerView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backButton.setBackgroundResource(R.drawable.unsec_title_selector);
            doneButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }
}
