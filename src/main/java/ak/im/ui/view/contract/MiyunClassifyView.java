package ak.im.ui.view.contract;

import app.im.module.ChatMessage;

/**
 * The chat page as seen by MiyunClassifyPresenter while it moves a message into a cloud
 * classification: a loading indicator and the tool bar for the chosen message.
 */
public interface MiyunClassifyView {
    void showLoading(boolean isShow);

    void showToolView(boolean isShow, ChatMessage message);
}
