/*
 * Runs the enterprise selection screen. init shows the enterprise already held by
 * EnterpriseManager or hides that view, queryEnterprise discovers a server from a URL and parses
 * it into an EnterpriseInfo, and chooseEnterprise hands the result to EnterpriseManager.
 * currentEnterprise is the state shared across these calls, so chooseEnterprise acts on whatever
 * init or the latest successful query left there.
 */
package ak.presenter.impl;

import ak.core.EnterpriseChooseView;
import app.im.R;
import app.im.module.EnterpriseInfo;
import app.im.module.ServerConfig;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.EnterpriseManager;
import ak.im.ui.view.contract.ChooseEnterpriseView;
import app.utils.Logger;
import ak.rx.BaseObserver;


import io.reactivex.Observable;

import static app.utils.StringUtils2.getStrByResId;
import static io.reactivex.android.schedulers.AndroidSchedulers.mainThread;
import static io.reactivex.schedulers.Schedulers.io;

public class ChooseEnterprisePresenter extends BasePresenterImpl implements EnterpriseChooseView {

    private ChooseEnterpriseView view;
    /**
     * Holds the enterprise from init or from the most recent successful discovery.
     */
    private EnterpriseInfo currentEnterprise;
    private String tag = "ChooseEnterprisePresenterImpl";

    public ChooseEnterprisePresenter(ChooseEnterpriseView v) {
        view = v;
    }

    @Override
    public void init() {
        view.initView();
        //check the current enterprise's info
        currentEnterprise = EnterpriseManager.getInstance().getmCurrentEnterpriseInfo();
        if (currentEnterprise != null) {
            view.displayEnterpriseView(currentEnterprise);
        } else {
            view.hideEnterpriseView();
        }
    }

    @Override//EnterpriseChooseView
    public void queryEnterprise(String discoverUrl) {
        view.showQueryDialog();
        // startDiscover may return null; the else branch then reports the discover-unavailable
        // message through both queryEnterpriseFail and a toast.
        Observable<ServerConfig> serverConfigObservable = AppConfigManager.getInstance().startDiscover(discoverUrl, false, false);
        if (serverConfigObservable != null) {
            serverConfigObservable.subscribeOn(io()).
                    observeOn(mainThread()).subscribe(new BaseObserver<ServerConfig>() {

                @Override
                public void onError(Throwable e) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                    Logger.w(tag, "discover failed");
                    view.dismissQueryDialog();
                    // Every discovery error gives the same network-check toast, and
                    // queryEnterpriseFail is not called on this path.
                    view.showToast(getStrByResId(R.string.please_check_your_network_configure));
                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onNext(ServerConfig serverConfig) {
                    // The discover URL is parsed together with the config, and the result replaces
                    // currentEnterprise before the view is told of success.
                    currentEnterprise = EnterpriseManager.getInstance().parseEnterpriseInfo(serverConfig, discoverUrl);
                    view.dismissQueryDialog();
                    view.queryEnterpriseSuccess(currentEnterprise);
                }
            });
        } else {
            String error = getStrByResId(R.string.discover_server_unavailable);
            view.queryEnterpriseFail(error);
            view.showToast(error);
            return;
        }
    }

    @Override
    public void chooseEnterprise() {
        // currentEnterprise is passed as it stands, whether it came from init or from the last
        // query.
        EnterpriseManager.getInstance().chooseEnterprise(currentEnterprise);
    }

    @Override
    public void chooseEnterpriseAgain() {
        // Only the view is hidden; currentEnterprise keeps its value until the next successful
        // query.
        view.hideEnterpriseView();
    }
}
