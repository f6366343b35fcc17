/*
 * Drives a drill-down browser over the organization tree for an OrgSelectView. queryOrgs is the
 * single entry point. With no current organization it fetches the whole tree from the server,
 * passes it to EnterpriseManager and shows only the top-level entries; otherwise it reads the
 * current node's children locally. currentOrg holds the node being shown, and handleBack and
 * handleOrgBack use it to decide whether to go up a level, jump to the root or close the screen.
 */
package ak.presenter.impl;

import app.im.R;
import app.im.module.Organization;
import app.im.sdk.manager.EnterpriseManager;
import ak.im.ui.view.contract.OrgSelectView;
import app.utils.Logger;
import ak.rx.BaseObserver;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class OrgSelectPresenterImpl extends BasePresenterImpl implements ak.core.OrgSelectView {

    private OrgSelectView view;
    private Organization currentOrg;
    private String TAG = "IOrgSelectPresenterImpl";
    private Context context;
    /**
     * Reassigned on each queryOrgs call; when the manager returns null, no query is subscribed.
     */
    Observable<ArrayList<Organization>> orgsQuery;

    public OrgSelectPresenterImpl(OrgSelectView view, Context context) {
        this.view = view;
        this.context = context;
    }

    @Override
    public ArrayList<Organization> queryOrgs(Organization currOrg) {
        view.showQueryDialog();
        // currentOrg is updated before the query finishes, so it already names the target node
        // while results load.
        currentOrg = currOrg;
        if (currentOrg == null) {
            orgsQuery = EnterpriseManager.getInstance().queryOrganizationFromServer();
        } else {
            orgsQuery = EnterpriseManager.getInstance().queryOrganizationFromLocal(currentOrg.getmId());
        }
        if (orgsQuery != null) {
            orgsQuery
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<ArrayList<Organization>>() {
                        @Override
                        public void onNext(ArrayList<Organization> orgs) {
                            // A null list produces no view update.
                            if (orgs != null) {
                                if (currentOrg == null) {
                                    // The full server list goes to inflateOrganizationData before
                                    // filtering, so the manager receives the whole tree and not
                                    // only the top level.
                                    EnterpriseManager.getInstance().inflateOrganizationData(orgs);
                                    ArrayList<Organization> topDepts = new ArrayList();
                                    for (Organization depart : orgs) {
                                        // Top-level entries are those whose parent id is "0". Of
                                        // nodes with parent ids "0", "0" and "5", only the first
                                        // two are shown.
                                        if ("0".equals(depart.getmParentId())) {
                                            topDepts.add(depart);
                                        }
                                    }
                                    view.refreshViewAfterQuerySuccess(topDepts);
                                } else {
                                    view.refreshViewAfterQuerySuccess(orgs);
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            if (throwable != null) throwable.printStackTrace();
                            view.refreshViewAfterQueryFailed();
                            Logger.w(TAG, "query error");
                        }

                        @Override
                        public void onComplete() {
                            Logger.i(TAG, "query over");
                        }
                    });
        }

        return null;
    }


    @Override
    public void handleBack() {
        // At any node other than "0", the parent is queried. If getOrganizationById returns null,
        // queryOrgs(null) reloads the root from the server.
        if ((currentOrg != null) && (!"0".equals(currentOrg.getmId()))) {
            Organization parent = EnterpriseManager.getInstance().getOrganizationById(currentOrg.getmParentId());
            queryOrgs(parent);
        } else {
            view.finishActivity();
        }
    }

    @Override
    public void handleOrgBack() {
        if (currentOrg != null && !"0".equals(currentOrg.getmId())) {
            // Jumps straight to the root by reloading from the server instead of walking up one
            // level.
            queryOrgs(null);
        } else {
            view.showToast(context.getString(R.string.had_in_root_dir));
        }
    }

    @Override
    public Organization getCurrentOrg() {
        return currentOrg;
    }

    @Override
    public void destroy() {
        view.dismissQueryDialog();
    }
}
