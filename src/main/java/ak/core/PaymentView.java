/*
 * Declares the Alipay payment and authentication flows. Each flow has a success handler and a
 * failure handler that take AliPayResult or AliAuthResult. It also declares buying VIP membership
 * and activation codes, and opening the activation screen.
 */
package ak.core;

import app.im.module.AliAuthResult;
import app.im.module.AliPayResult;

import com.asim.protobuf.Akeychat;

public interface PaymentView {

    void startAliPay(Akeychat.OrderType t, Akeychat.PayType p, long a);

    void startAliAuthenticate();

    void handleAliAuthFailed(AliAuthResult aliAuthResult);

    void handleAliAuthSuccess(AliAuthResult aliAuthResult);

    void buyVipMember();

    void handleAliPaySuccess(AliPayResult aliPayResult);

    void handleAliPayFailed(AliPayResult aliPayResult);

    /**
     * The amount is a long, like the last argument of startAliPay.
     */
    void buyActivationCode(long amount);

    void intentToActivateUI();
}
