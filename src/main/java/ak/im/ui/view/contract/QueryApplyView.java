package ak.im.ui.view.contract;

import java.util.ArrayList;

import app.im.module.ApplyInfo;

/**
 * The screen that looks up account applications (QueryApplyActivity), driven by
 * ApplyInfoPresenter.
 */
public interface QueryApplyView {
    void initView();

    void refreshUIAfterQuerySuccess(ArrayList<ApplyInfo> infoList);

    void refreshUIAfterQueryFailed();

    void showQueryDialog();

    void dismissQueryDialog();

    void hideOperationView();

    void displayOperationView();

    String getPhone();

    String getID();
}
