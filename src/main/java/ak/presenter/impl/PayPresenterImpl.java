/*
 * Runs payments and account authorization through the Alipay SDK for a screen that also implements
 * PayResultListener. startAliPay asks VipModelManager for a server-created order, then runs the
 * SDK's blocking PayTask on the io scheduler. On the main thread, the result map is routed to a
 * success or failure handler by its status. startAliAuthenticate follows the same path with
 * AuthTask and the authInfo field. buyActivationCode and buyVipMember are thin wrappers that fix
 * the order and pay type, and the handlers report back through toasts and the listener's refresh
 * callbacks.
 */
package ak.presenter.impl;

import app.im.R;
import app.im.module.AliAuthResult;
import app.im.module.AliPayResult;
import app.im.sdk.manager.VipModelManager;
import ak.im.ui.activity.ActiveActivity;
import ak.im.ui.view.contract.PayResultListener;
import app.utils.Logger;
import ak.core.PaymentView;
import ak.rx.BaseObserver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

public class PayPresenterImpl extends BasePresenterImpl implements PaymentView {

    private PayResultListener view;

    private Context context;
    private String TAG = "IPayPresenterImpl";
    /**
     * The authorization request string handed to AuthTask.authV2.
     */
    private String authInfo;

    public PayPresenterImpl(PayResultListener view) {
        this.view = view;
        // The listener is cast to Context here, so the object passed in must be a Context; the SDK
        // tasks below also cast it to Activity.
        this.context = (Context) view;
    }

    @Override
    public void startAliPay(Akeychat.OrderType orderType, Akeychat.PayType payType, long count) {
        // The order request runs synchronously on the calling thread, before any scheduler is
        // involved. A null response ends the call with only a log entry and no listener callback.
        Akeychat.LicenseOrderCreateResponse licenseOrderCreateResponse = VipModelManager.getInstance().requestGenerateOrder(orderType, payType, count);
        if (licenseOrderCreateResponse == null) {
            Logger.w(TAG, "request alipay failed");
            return;
        }
        // Captured in a final local so the io-thread lambda can use the order string.
        final String payOrder = licenseOrderCreateResponse.getAlipayInfo().getOrderStr();
        Observable
                .create((ObservableOnSubscribe<Map<String, String>>) emitter -> {
                    PayTask alipay = new PayTask((Activity) context);
                    // payV2 blocks until the payment flow returns, which is why it runs inside
                    // create on the io scheduler.
                    Map<String, String> result = alipay.payV2(payOrder, true);
                    Logger.i(TAG, result.toString());

                    emitter.onNext(result);
                    emitter.onComplete();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Object>() {
                    @Override
                    public void onNext(Object o) {
                        AliPayResult aliPayResult = new AliPayResult((Map<String, String>) o);
                        String resultInfo = aliPayResult.getResult();

                        String resultStatus = aliPayResult.getResultStatus();
                        // Only status "9000" counts as success; any other value, including a null
                        // status, goes to the failure handler.
                        if (TextUtils.equals(resultStatus, "9000")) {
                            handleAliPaySuccess(aliPayResult);
                        } else {
                            handleAliPayFailed(aliPayResult);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Errors are only logged; the listener gets no callback on this path.
                        if (throwable != null) throwable.printStackTrace();
                        Logger.w(TAG, "pay failed");
                    }
                });
    }


    @Override
    public void intentToActivateUI() {
        // Opens ActiveActivity from the listener's context.
        Intent intent = new Intent(context, ActiveActivity.class);
        context.startActivity(intent);
    }

    /**
     * authenticate for an account
     */
    @Override
    public void startAliAuthenticate() {
        Observable
                .create((ObservableOnSubscribe<Map<String, String>>) emitter -> {
                    AuthTask authTask = new AuthTask((Activity) context);
                    Map<String, String> result = authTask.authV2(authInfo, true);
                    // only the keys are logged, the values carry the auth code
                    Logger.i(TAG, result.keySet().toString());

                    emitter.onNext(result);
                    emitter.onComplete();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Object>() {
                    @Override
                    public void onNext(Object o) {
                        AliAuthResult aliAuthResult = new AliAuthResult((Map<String, String>) o, true);

                        String resultStatus = aliAuthResult.getResultStatus();

                        // determine if result status == 9000 && result code is 200
                        if (TextUtils.equals(resultStatus, "9000")
                                && TextUtils.equals(aliAuthResult.getResultCode(), "200")) {
                            handleAliAuthSuccess(aliAuthResult);
                        } else {
                            handleAliAuthFailed(aliAuthResult);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (throwable != null) throwable.printStackTrace();
                        Logger.w(TAG, "authenticate failed");
                    }
                });
    }

    @Override
    public void buyActivationCode(long count) {
        startAliPay(Akeychat.OrderType.ACTIVATION_CODE, Akeychat.PayType.ALIPAY, count);
    }

    @Override
    public void buyVipMember() {
        // A VIP purchase is always a count of 1 of ONE_YEAR_VIP, and both wrappers pay with
        // ALIPAY.
        startAliPay(Akeychat.OrderType.ONE_YEAR_VIP, Akeychat.PayType.ALIPAY, 1);
    }

    @Override
    public void handleAliAuthSuccess(AliAuthResult aliAuthResult) {
        // The toast appends the auth code from the result, in the failure handler as well.
        view.showToast(context.getString(R.string.auth_success) + "\n" + String.format("authCode:%s", aliAuthResult.getAuthCode()));
    }

    @Override
    public void handleAliAuthFailed(AliAuthResult aliAuthResult) {
        view.showToast(context.getString(R.string.auth_failed) + "\n" + String.format("authCode:%s", aliAuthResult.getAuthCode()));
    }

    @Override
    public void handleAliPaySuccess(AliPayResult aliPayResult) {
        view.showToast(context.getString(R.string.pay_success));
        // The toast is shown first, then the listener refreshes its UI.
        view.refreshUIAfterPaySucccess();
    }

    @Override
    public void handleAliPayFailed(AliPayResult aliPayResult) {
        view.showToast(context.getString(R.string.pay_failed));
        view.refreshUIAfterPayFailed();
    }

}
