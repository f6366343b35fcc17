/*
 * Shows a group join request and sends the answer over EventBus. onCreate loads the notice by id,
 * shows the requester's name, avatar and request text, and enables the two buttons only for a
 * notice still in "wait_handle" status. It then registers for events. answer posts a
 * NoticeOperationEvent with "allow" or "reject" behind a progress dialog. onEventMainThread takes
 * the OperationResultEvent: "success" closes the screen, any other message is shown as a toast,
 * and an empty one gives a generic failure toast. onDestroy undoes the registration.
 */
package ak.im.ui.activity;

import ak.event.NoticeOperationEvent;
import ak.event.OperationResultEvent;
import app.im.R;
import app.im.module.Notice;
import app.im.module.User;
import app.im.sdk.manager.AvatarManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.UserManager;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

/**
 * Who asks to join a group (extras "aim_user", the requester's jid, and "notice_id", the join
 * request notice), with buttons to allow or reject the request. The answer goes out as a
 * NoticeOperationEvent; its OperationResultEvent closes the screen on success.
 */
public class RequesterInfoActivity extends SwipeBackActivity {

    private Notice notice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ak_requester_info);
        String aimUser = getIntent().getStringExtra("aim_user");
        notice = NoticeManager.getInstance().getNoticeById(getIntent().getStringExtra("notice_id"));
        findViewById(R.id.title_back_btn).setOnClickListener(v -> finish());
        ImageView avatar = (ImageView) findViewById(R.id.ak_requester_avatar);
        TextView nameText = (TextView) findViewById(R.id.ak_requester_name);
        TextView contentText = (TextView) findViewById(R.id.ak_requester_content);
        // A known contact supplies the display name and avatar; otherwise the jid itself is used.
        User user = aimUser == null ? null : UserManager.getInstance().getUserIncontacters(aimUser);
        if (user != null) {
            nameText.setText(user.getDisplayName());
            AvatarManager.getInstance().displayUserAvatar(user, avatar);
        } else if (aimUser != null) {
            // Strips the domain, so "name@host" shows as "name". A jid without '@' is shown whole.
            nameText.setText(aimUser.contains("@") ? aimUser.substring(0, aimUser.indexOf('@')) : aimUser);
            AvatarManager.getInstance().displayUserAvatar(aimUser, avatar);
        }
        if (notice != null && !TextUtils.isEmpty(notice.getContent())) {
            contentText.setText(notice.getContent());
        }
        Button allow = (Button) findViewById(R.id.ak_requester_allow_btn);
        Button reject = (Button) findViewById(R.id.ak_requester_reject_btn);
        // Both buttons stay disabled when the notice is missing or already handled.
        boolean pending = notice != null && "wait_handle".equals(notice.getStatus());
        allow.setEnabled(pending);
        reject.setEnabled(pending);
        allow.setOnClickListener(v -> answer("allow"));
        reject.setOnClickListener(v -> answer("reject"));
        EventBus.getDefault().register(this);
    }

    private void answer(String action) {
        // Nothing is posted when the notice could not be found.
        if (notice == null) {
            return;
        }
        getIBaseActivity().showPGDialog(getString(R.string.ak_requester_title));
        EventBus.getDefault().post(new NoticeOperationEvent(notice, action));
    }

    /**
     * Any OperationResultEvent posted while this screen is registered arrives here, not only the
     * answer to this request.
     */
    public void onEventMainThread(OperationResultEvent e) {
        getIBaseActivity().dismissPGDialog();
        if ("success".equals(e.message)) {
            finish();
        } else if (!TextUtils.isEmpty(e.message)) {
            getIBaseActivity().showToast(e.message);
        } else {
            getIBaseActivity().showToast(R.string.net_err_op_failed);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering keeps the bus from holding the destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
