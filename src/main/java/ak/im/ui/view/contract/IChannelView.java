package ak.im.ui.view.contract;

import app.im.module.ChannelInfo;

/**
 * The channel detail screen, driven by ChannelPresenter.
 */
public interface IChannelView {
    void inflateChannelView(ChannelInfo channel);

    void showPGDialog(String title, String msg);

    void dismissPGDialog();

    void showToast(String msg);

    void finishActivity();
}
