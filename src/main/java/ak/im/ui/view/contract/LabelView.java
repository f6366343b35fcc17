package ak.im.ui.view.contract;

import ak.im.ui.activity.IBaseActivity;

/**
 * A screen that edits a label; LabelEditPresenter reports the result of the update to it.
 */
public interface LabelView {
    void handleUpdateSuccess();

    void handleUpdateFailed(Throwable e);

    IBaseActivity getIBase();
}
