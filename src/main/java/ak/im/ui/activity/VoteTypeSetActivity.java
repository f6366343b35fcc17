/*
 * Lets the user pick a vote type from a list and hands the choice back to the calling activity.
 * initViews builds a VoteTypeAdapter from the "max_vote_op" extra (default -1) and the previous
 * "vote_type" (default 1). Tapping an unselected item returns its value as "vote_type" with
 * RESULT_OK and finishes. The title bar follows the global key-security state and is refreshed on
 * resume and on the status broadcast received between onStart and onStop.
 */
package ak.im.ui.activity;

import app.im.Constants;
import app.im.R;
import app.im.sdk.manager.AKeyManager;
import app.im.ui.view.VoteTypeAdapter;

import android.app.Activity;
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


public class VoteTypeSetActivity extends SwipeBackActivity {
    private TextView titleBackBtn;
    private View mainHead;
    private RecyclerView voteTypeList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_vote_type_set);
            initViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void initViews() {
        titleBackBtn = findViewById(R.id.title_back_btn);
        voteTypeList = findViewById(R.id.rv_vote_type);
        mainHead = findViewById(R.id.main_head);
        titleBackBtn.setOnClickListener((v) -> finish());
        Intent i = getIntent();
        int option_count = i.getIntExtra("max_vote_op",-1);
        int previous = i.getIntExtra("vote_type",1);
        VoteTypeAdapter adapter = new VoteTypeAdapter(this,option_count,previous);
        adapter.setmClick((view)->{
            VoteTypeAdapter.VoteTypeItem item = (VoteTypeAdapter.VoteTypeItem) view.getTag();
            // A tap on the item that is already selected is ignored and the screen stays open.
            if(!item.selected){//点击的不是已选中的项
                // The selection is updated and redrawn before finishing. The chosen item's value
                // is the only extra returned.
                adapter.selectOneItem(item.position);
                adapter.notifyDataSetChanged();
                Intent data = new Intent();
                data.putExtra("vote_type",item.value);
                setResult(Activity.RESULT_OK,data);
                finish();
            }
        });
        voteTypeList.setAdapter(adapter);
        voteTypeList.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Registered in onStart and removed in onStop, so broadcast restyling happens only while
     * started. onResume restyles to cover changes made in between.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTitleStyle();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.aukeyStatusUpdateAction);
        registerReceiver(refreshReceiver, filter);
    }

    @Override
    public void onResume(){
        super.onResume();
        refreshTitleStyle();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(refreshReceiver);
        super.onStop();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void refreshTitleStyle() {
        // Uses the global AKeyManager security state, not a group's.
        if (AKeyManager.isSecurity()) {
            mainHead.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            mainHead.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }
}
