package ak.im.ui.view.contract;

import app.im.ui.view.FileTransmissionAdapter;

/**
 * A review or vote screen with an attachment list, driven by the attachment upload and download
 * presenters.
 */
public interface ReviewView {
    void inflateRecyclerView(FileTransmissionAdapter adapter);

    void showHintDialog(String hint);

    void showToast(int resId);
}
