/*
 * Hosts AttachFileManageFragment to browse the attached files of a single chat, a group chat, or,
 * with an empty session type, a directory. readIntent resolves the peer id and session id from
 * intent extras, and showFileFragment hands them to the fragment as arguments. The right title-bar
 * button forwards its clicks to the fragment. Event-bus events keep the screen current:
 * ActionEvents addressed to the fragment class set the right button's text, and message events or
 * bulk remote-destroy events make the fragment reload. The title colors follow the security mode
 * on every resume.
 */
package ak.im.ui.activity;

import ak.event.ActionEvent;
import ak.event.MessageEvent;
import ak.event.BulkRemoteDestroyEvent;
import ak.rx.BaseObserver;
import app.im.R;
import app.im.module.SessionInfo;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.SessionManager;
import app.im.ui.view.AttachFileManageAdapter;
import app.utils.Logger;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

public class AttachManageActivity extends SwipeBackActivity {

    private AttachFileManageFragment fileFragment;

    private TextView titleBackView;
    private TextView selectOrCancelView;
    private TextView capacityText;
    private ProgressBar capacityProgress;

    private String operation;
    private String isOwnerOrManager;
    private String sessionId;
    private String sessionType;
    private String withId;
    private long directoryId;

    private BaseObserver<Long> disposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike the other activities here, a setup failure closes the screen after logging.
        try {
            //去除标题栏
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.attach_manage_activity);
            initViews();
        } catch (Exception e) {
            Logger.w("AttachManageActivity", "AttachManageActivity onCreate");
            e.printStackTrace();
            finish();
        }
    }

    private void initViews() {
        titleBackView = (TextView) findViewById(R.id.title_back_tv);
        titleBackView.setOnClickListener((v) -> finish());
        selectOrCancelView = (TextView) findViewById(R.id.select_or_cancel_tv);
        // Reads fileFragment when clicked, which is after showFileFragment has assigned it.
        selectOrCancelView.setOnClickListener(v -> fileFragment.onClickRightMenu(v));
        capacityText = (TextView) findViewById(R.id.mi_yun_capacity_txt);
        capacityProgress = (ProgressBar) findViewById(R.id.mi_yun_capacity_progress);
        readIntent();
        showFileFragment();
    }

    /**
     * The session type decides which extra holds the peer id: single chat and the empty type read
     * "aim_user", and group chat reads "aim_group". Any other type, or a missing peer id, returns
     * early and leaves sessionId, operation and isOwnerOrManager null; the fragment is still shown
     * with those nulls.
     */
    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            sessionType = intent.getStringExtra("session_type");
            if ("session_singlechat".equals(sessionType)) {
                withId = intent.getStringExtra("aim_user");
            } else if ("session_groupchat".equals(sessionType)) {
                withId = intent.getStringExtra("aim_group");
            } else if ("".equals(sessionType)) {
                withId = intent.getStringExtra("aim_user");
            } else {
                Logger.w("AttachManageActivity", "intent err.");
                return;
            }
            if (TextUtils.isEmpty(withId)) {
                Logger.w("AttachManageActivity", "with is null.");
                return;
            }

            // Only the empty session type carries a directory, and it defaults to 0 when the extra
            // is absent.
            if ("".equals(sessionType)) {
                directoryId = intent.getLongExtra("directory_id", 0);
            }

            // Uses the id of an existing session for this peer; if there is none, or its id is
            // empty, one is generated from the peer id.
            SessionInfo session = SessionManager.getInstance().getAKSession(withId);
            if (session != null) {
                sessionId = session.getSessionId();
            }
            if (TextUtils.isEmpty(sessionId)) {
                sessionId = SessionManager.getInstance().generateSessionID(withId);
            }
            Logger.i("AttachManageActivity", "sessionId:" + sessionId);

            operation = intent.getStringExtra("operation");
            isOwnerOrManager = intent.getStringExtra("isOwnerOrManager");
        }
    }

    private void showFileFragment() {

        fileFragment = new AttachFileManageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("session_type", sessionType);
        bundle.putString("with", withId);
        bundle.putString("session_id", sessionId);
        // The fragment receives the same keys that readIntent resolved; the directory id is added
        // only for the empty session type, as when it was read.
        bundle.putInt("MsgType", 4);
        if ("".equals(sessionType)) {
            bundle.putLong("directory_id", directoryId);
        }
        bundle.putString("operation", operation);
        bundle.putString("isOwnerOrManager", isOwnerOrManager);
        fileFragment.setArguments(bundle);
        // Allows the replace after state has been saved, at the cost of this transaction possibly
        // being lost on restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, fileFragment).commitAllowingStateLoss();
    }

    /**
     * Delegates to the fragment, which exists only once showFileFragment has run from onCreate.
     */
    public AttachFileManageAdapter.ViewHolder getViewHolderByPos(int pos) {
        return fileFragment.getViewHolderByPos(pos);
    }

    private void updateTheme() {
        View view = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            view.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
            selectOrCancelView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            view.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
            selectOrCancelView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateTheme();

        // onResume runs many times, so registration is checked first; the bus registration stays
        // active through pauses until onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            //就好像普通事件一样注册即可
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * The filter compares against the fragment class's toString form, which is "class " followed
     * by the class's fully qualified name.
     */
    public void onEventMainThread(ActionEvent event) {
        // An event of another type is logged and ignored.
        if (!AttachFileManageFragment.class.toString().equals(event.getType())) {
            Logger.i("AttachManageActivity", "refresh action not for me:" + event.getType());
            return;
        }

        // Only the value "articleTitle" changes the right button, and it shows the event's result
        // text.
        if ("articleTitle".equals(event.getValue())) {
            selectOrCancelView.setText(event.getResult());
        }

    }

    public void doChange(int actionId, int actionType) {
    }

    //For  BulkRemoteDestroy
    public void onEventMainThread(BulkRemoteDestroyEvent event) {
        //刷新界面
        fileFragment.refreshView4NewData();
    }

    /**
     * Any message event reloads the fragment; the handler does not check which session the message
     * belongs to.
     */
    public void onEventMainThread(MessageEvent event) {
        fileFragment.refreshView4NewData();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations closes the screen with no transition.
        overridePendingTransition(0, 0);
    }
}
