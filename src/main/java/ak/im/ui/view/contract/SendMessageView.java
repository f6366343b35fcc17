package ak.im.ui.view.contract;

import app.im.module.ChatMessage;

/**
 * The broadcast composing screen (NewBroadcastActivity) as driven by BroadcastPresenterImpl.
 */
public interface SendMessageView {
    void refreshUIAfterSendSuccess();

    void showPGDialog(String title, String msg);

    void dismissPGDialog();

    void showToast(int resId);

    void intentToNoShotPreview(ChatMessage message);
}
