package ak.im.ui.view.contract;

import app.im.module.EnterpriseInfo;

/**
 * The enterprise chooser (ChooseEnterpriseActivity) as driven by ChooseEnterprisePresenter.
 */
public interface ChooseEnterpriseView {
    void initView();

    void queryEnterpriseSuccess(EnterpriseInfo enterpriseInfo);

    void queryEnterpriseFail(String message);

    void showQueryDialog();

    void dismissQueryDialog();

    void displayEnterpriseView(EnterpriseInfo enterpriseInfo);

    void hideEnterpriseView();

    void destroy();

    void showToast(String text);
}
