package ak.im.ui.view.contract;

import android.content.Context;

import java.util.List;

import app.im.module.ProgressItem;

/**
 * Callbacks of the single chat page (ChatActivity): title and list filling, dialogs and toasts, and
 * the cloud-classification tool bar.
 */
public interface ChatViewCallback extends MiyunClassifyView {
    void refreshTitle();

    void inflateAdapter(List<ProgressItem> items);

    void inflateTitle();

    String getDisplayName();

    void showPGDialog(String title, String message);

    void showPGDialog(String title, String content, boolean cancelable);

    void dismissPGDialog();

    void showToast(int resId);

    Context getContext();
}
