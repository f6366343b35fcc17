/*
 * Base for full-screen message previews. onCreate takes the message from MessageManager's temp
 * store by the unique id in the extra and hands it to the subclass's showMessage. It also decides
 * whether the message must burn. finish performs the burn: it marks the message as destroyed,
 * hides it and posts a BurnAfterReadEvent.
 */
package ak.im.ui.activity;

import ak.event.BurnAfterReadEvent;
import app.im.R;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.utils.Logger;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.TextView;

import java.io.File;

import de.greenrobot.event.EventBus;

/**
 * Shows one message full screen. The message is handed over through MessageManager's temp store
 * under the extra "message.im.key" (its unique id). A received ("left") burn-after-read message is
 * destroyed when the screen closes.
 */
public abstract class BaseMessagePreviewActivity extends OldActivity {

    private static final String TAG = "MessagePreview";

    protected ChatMessage message;
    /**
     * True only when the extra tag is "left" and the message's destroy mode is "burn_after_read";
     * messages we sent are never burned here.
     */
    private boolean burnOnClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ak_message_preview);
        TextView back = (TextView) findViewById(R.id.title_back_btn);
        back.setOnClickListener(v -> finish());
        message = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"));
        if (message == null) {
            Logger.w(TAG, "no message to show");
            finish();
            // Returns before showMessage, so subclasses never receive a null message.
            return;
        }
        burnOnClose = "left".equals(getIntent().getStringExtra("burn_message_left_or_right_tag"))
                && "burn_after_read".equals(message.getDestroy());
        showMessage(message);
    }

    protected abstract void showMessage(ChatMessage message);

    /**
     * The local file of the attachment when there is one, else its remote address.
     */
    protected String getAttachmentPath(ChatMessage message) {
        Attachment attachment = message.getAttachment();
        if (attachment == null) {
            return null;
        }
        // Candidates are checked in the order source, origin, thumbnail. The first one that exists
        // on disk wins; otherwise the first non-empty one is returned. For example, if source is
        // empty, origin is missing on disk and thumbnail exists, thumbnail is returned; if none
        // exist on disk, origin is returned.
        String[] candidates = {attachment.getSrcUri(), attachment.getOriginUri(), attachment.getThumbUri()};
        for (String c : candidates) {
            if (!TextUtils.isEmpty(c) && new File(c).exists()) {
                return c;
            }
        }
        for (String c : candidates) {
            if (!TextUtils.isEmpty(c)) {
                return c;
            }
        }
        return null;
    }

    @Override
    public void finish() {
        if (burnOnClose && message != null) {
            // Cleared before burning, so a second finish call does not burn the message again.
            burnOnClose = false;
            String uniqueId = message.getUniqueId();
            Logger.i(TAG, "burn message after read:" + uniqueId);
            MessageManager.addInDestroy(uniqueId);
            MessageManager.getInstance().hideMessageByUniqueId(uniqueId);
            EventBus.getDefault().post(new BurnAfterReadEvent(message));
        }
        super.finish();
    }
}
