package ak.im.ui.view.contract;

import app.im.ui.view.MessageListAdapter;

/**
 * A screen that shows file download progress in its message list; download handlers refresh the
 * rows through the adapter it returns.
 */
public interface DownloadProgressView {
    MessageListAdapter getAdapter();
}
