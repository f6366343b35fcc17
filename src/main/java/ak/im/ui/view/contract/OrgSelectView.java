/*
 * Callbacks for an organisation query: a query dialog to show and dismiss, a refresh with the
 * found organisations or after a failure, a toast, and closing the screen.
 */
package ak.im.ui.view.contract;

import java.util.ArrayList;

import app.im.module.Organization;

/**
 * The organisation picker (OrganizationSelectActivity) as driven by OrgSelectPresenterImpl.
 */
public interface OrgSelectView {
    void refreshViewAfterQuerySuccess(ArrayList<Organization> orgs);

    void refreshViewAfterQueryFailed();

    void showQueryDialog();

    void dismissQueryDialog();

    void finishActivity();

    void showToast(String msg);
}
