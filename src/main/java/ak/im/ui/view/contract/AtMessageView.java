package ak.im.ui.view.contract;

import android.content.Context;

import java.util.List;

import app.im.module.ChatMessage;
import app.im.module.ProgressItem;

/**
 * The group chat page: the "someone mentioned you" hint and the page callbacks the group chat
 * presenter uses.
 */
public interface AtMessageView {
    void generateAtTextView(ChatMessage message);

    void clearAtMessageHint();

    void inflateTitle();

    void inflateAdapter(List<ProgressItem> data);

    void refreshTitle();

    String getDisplayName();

    void showPGDialog(String title, String msg);

    void showPGDialog(String title, String msg, boolean cancel);

    void dismissPGDialog();

    void showToast(int strId);

    Context getContext();
}
