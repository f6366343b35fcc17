/*
 * Sends the request to unbind the security phone, with an SMS code. submit checks the code, shows
 * a progress dialog and runs unbind on an io thread, then handles its string result on the main
 * thread. "success" clears the stored security phone and closes the screen; anything else is shown
 * as a toast. unbind sends a CancelSecurityPhoneIQ over the current XMPP connection and waits, up
 * to Smack's default reply timeout, for the stanza with the same id.
 */
package ak.im.ui.activity.settings;

import ak.im.ui.activity.SwipeBackActivity;
import app.im.AppContext;
import app.im.R;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.PrivateInfoManager;
import app.im.sdk.manager.UserManager;
import app.smack.CancelSecurityPhoneIQ;
import app.utils.Logger;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Unbinds the security phone: the user enters the SMS code sent for the request
 * (extra "unbind_getsms_reqId") and the unbind request goes to the server.
 */
public class UnBindIngPhoneActivity extends SwipeBackActivity {

    private static final String TAG = "UnBindIngPhoneActivity";

    private EditText codeEdit;
    private String reqId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ak_unbind_phone);
        // The request id from the SMS step. It is null when the extra is missing and is sent as it
        // is.
        reqId = getIntent().getStringExtra("unbind_getsms_reqId");
        TextView back = (TextView) findViewById(R.id.title_back_btn);
        back.setOnClickListener(v -> finish());
        codeEdit = (EditText) findViewById(R.id.ak_unbind_code_edit);
        Button submit = (Button) findViewById(R.id.ak_unbind_submit_btn);
        submit.setOnClickListener(v -> submit());
    }

    private void submit() {
        final String code = codeEdit.getText().toString().trim();
        // An empty or blank code is rejected here with a toast, before any network call.
        if (TextUtils.isEmpty(code)) {
            getIBaseActivity().showToast(R.string.sms_ver_code_not_null);
            return;
        }
        getIBaseActivity().showPGDialog(null, getString(R.string.ak_unbind_phone_title));
        // fromCallable runs unbind off the main thread. The error branch covers anything unbind
        // throws, as opposed to a failure text it returns.
        Observable.fromCallable(() -> unbind(code, reqId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    getIBaseActivity().dismissPGDialog();
                    if ("success".equals(result)) {
                        // The local security phone is cleared only after the server confirms the
                        // unbind.
                        PrivateInfoManager.getInstance().setSecurityPhone("");
                        getIBaseActivity().showToast(R.string.ak_unbind_success);
                        finish();
                    } else {
                        // result is either the server's error text or a local failure string.
                        getIBaseActivity().showToast(result);
                    }
                }, e -> {
                    getIBaseActivity().dismissPGDialog();
                    getIBaseActivity().showToast(R.string.net_err_op_failed);
                });
    }

    /**
     * "success", or the text of the failure.
     */
    private String unbind(String smsCode, String requestId) {
        XMPPConnection connection = ConnectionManager.getInstance().getConnection();
        if (connection == null) {
            return AppContext.get().getString(R.string.net_err_op_failed);
        }
        CancelSecurityPhoneIQ iq = new CancelSecurityPhoneIQ(UserManager.getInstance().getUserMe().getJID(),
                smsCode, requestId, false);
        // The collector is created before sending, so a quick reply carrying this stanza id cannot
        // be missed.
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        Stanza response;
        try {
            connection.sendStanza(iq);
            // nextResult gives null when the timeout passes, and that falls through to the
            // wrong-code message at the end.
            response = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
        } catch (Exception e) {
            Logger.w(TAG, "unbind security phone failed:" + e.getMessage());
            return AppContext.get().getString(R.string.net_err_op_failed);
        } finally {
            // The collector is cancelled on every path, whether the send succeeds or throws.
            collector.cancel();
        }
        // Success needs a reply of the same IQ type that reports success.
        if (response instanceof CancelSecurityPhoneIQ && ((CancelSecurityPhoneIQ) response).isSuccess()) {
            return "success";
        }
        if (response instanceof IQ && ((IQ) response).getError() != null) {
            // For an IQ error reply, the text from the error's getErrorGenerator becomes the
            // failure text.
            return ((IQ) response).getError().getErrorGenerator();
        }
        // Any other reply, or no reply within the timeout, is reported as a wrong verification
        // code.
        return AppContext.get().getString(R.string.verification_code_no_ok);
    }
}
