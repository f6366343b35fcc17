/*
 * Password fragment shown over a lock screen. While its view exists it enables the back key on the
 * host through LockActivityHost, and it restores the earlier value afterwards. It colors its title
 * bar from AKeyManager.isSecurity and repaints it on each status-update broadcast received while
 * resumed. A correct password is reported to the host as RESULT_OK for request 150 through a
 * one-shot PendingIntent, so the host's onActivityResult decides what follows. The back button
 * removes the fragment.
 */
package ak.im.ui.activity.lock;

import ak.event.ToastEvents;
import app.im.Constants;
import app.im.R;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.OldActivity;
import ak.im.ui.activity.BaseFragment;
import app.utils.EventBusUtils;
import app.utils.Logger;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Asks for the app password before the unlock mode may be changed from the lock screen.
 */
public class ValidationPasswordActivity extends BaseFragment {
    private EditText passwordInput;
    private TextView backButton;
    private Button confirmButton;
    /**
     * The host's back setting when the view was created, put back in onDestroyView.
     */
    private boolean originalCanBack;
    private View headView;

    private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Constants.aukeyStatusUpdateAction.equals(action)){
                refreshTitleColor();
            }

        }
    };


    /**
     * Registered here and unregistered in onPause, so the receiver is active only while resumed;
     * the views are already bound, since onCreateView runs before onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshTitleColor();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.aukeyStatusUpdateAction);
        getActivity().registerReceiver(lockReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(lockReceiver);
    }

    private void refreshTitleColor(){
        if (AKeyManager.isSecurity()){
            headView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backButton.setBackgroundResource(R.drawable.sec_title_selector);
        }else{
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Back is enabled before inflating so the user can leave the overlay; the host must
        // implement LockActivityHost or the cast throws.
        originalCanBack = isActivityCanBack();
        setActivityCanBack(true);
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.validation_password, null);
        bindViews(view);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);//软键盘,会遮挡怎么处理
        return view;
    }

    @Override
    public void onDestroyView() {
        setActivityCanBack(originalCanBack);
        // This cast also requires the host to be an OldActivity.
        getActivitySupport().getIBaseActivity().closeInput();
        super.onDestroyView();
    }
    private void bindViews(View view){
        // A clickable root consumes touches, so taps on the overlay do not reach the lock views
        // underneath.
        view.setClickable(true);
        headView = view.findViewById(R.id.main_head);
        backButton = (TextView)view.findViewById(R.id.title_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ValidationPasswordActivity.this.stop();
            }
        });
        confirmButton = (Button) view.findViewById(R.id.confirm_btn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Only a correct password sends a result; the fragment is not removed here.
               if(checkPassword()){
                   Logger.d("ValidationPasswordActivity", "password ok!");
                   setResult(Activity.RESULT_OK);
               }
            }
        });

        passwordInput = (EditText)view.findViewById(R.id.old_password_input_txt);
    }

    private boolean checkPassword(){
        boolean checked = false;
        // Leading and trailing spaces are trimmed before the compare; an empty entry and a wrong
        // one each post a different toast through the event bus.
        String s = passwordInput.getText().toString().trim();
        if (s.isEmpty()) {
            EventBusUtils.sendEvent(new ToastEvents(getString(R.string.pwd_error_hint_2)));
        } else if (!s.equals(AppConfigManager.getInstance().getPassword())) {
            EventBusUtils.sendEvent(new ToastEvents(getString(R.string.pwd_error_hint_1)));
        }else{
            checked = true;
        }
        return checked;
    }
    public void stop(){
        // A new navigator over this fragment's manager is enough, since the navigator keeps no
        // state beyond the manager.
        new FragmentNavigator(getFragmentManager()).stopFrame(this);
    }

    private OldActivity getActivitySupport(){
        return (OldActivity)getActivity();
    }

    private void setActivityCanBack(boolean canBack){
        getLockActivity().setCanBack(canBack);
    }
    private boolean isActivityCanBack(){
        return getLockActivity().isCanBack();
    }
    private LockActivityHost getLockActivity(){
        return (LockActivityHost)getActivity();
    }

    public void setResult(int resultCode){
        // createPendingResult routes the send to the host's onActivityResult with request code 150
        // and the given code as the result code; FLAG_ONE_SHOT lets it fire only once.
        PendingIntent intent = getActivity().createPendingResult(150, new Intent(), PendingIntent.FLAG_ONE_SHOT);
        try {
            intent.send(resultCode);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }
}
