/*
 * Reuses the simple input layout for membership activation. activate sends the trimmed code to
 * VipModelManager.activateLicense on an IO thread, and the result is handled on the main thread. A
 * progress dialog is shown while the call runs and is closed on both the success and the error
 * path.
 */
package ak.im.ui.activity;

import app.im.R;
import app.im.sdk.manager.VipModelManager;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Activates the membership with an activation code (the code bought through the order screens).
 */
public class ActiveActivity extends SwipeBackActivity {

    private EditText codeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ak_simple_input_screen);
        TextView back = (TextView) findViewById(R.id.title_back_btn);
        back.setText(R.string.ak_activate_title);
        back.setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.ak_screen_hint)).setText(R.string.ak_activate_hint);
        codeEdit = (EditText) findViewById(R.id.ak_screen_input);
        codeEdit.setHint(R.string.ak_activate_input_hint);
        codeEdit.setVisibility(View.VISIBLE);
        Button button = (Button) findViewById(R.id.ak_screen_button);
        button.setText(R.string.ak_activate_button);
        button.setOnClickListener(v -> activate());
    }

    private void activate() {
        final String code = codeEdit.getText().toString().trim();
        // An empty code does nothing and shows no message.
        if (TextUtils.isEmpty(code)) {
            return;
        }
        getIBaseActivity().showPGDialog(getString(R.string.ak_activate_title));
        Observable.fromCallable(() -> {
            Akeychat.OpBaseResult result = VipModelManager.getInstance().activateLicense(code);
            // RxJava 2 does not allow fromCallable to return null, so a null result is replaced
            // with the default instance. That instance has no return code and no description, so
            // it ends in the generic failure toast.
            return result == null ? Akeychat.OpBaseResult.getDefaultInstance() : result;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    getIBaseActivity().dismissPGDialog();
                    // Only an explicit return code of 0 counts as success. Any other result shows
                    // the server's description if there is one, otherwise the generic failure
                    // text.
                    if (result.hasReturnCode() && result.getReturnCode() == 0) {
                        getIBaseActivity().showToast(R.string.ak_activate_success);
                        finish();
                    } else if (!TextUtils.isEmpty(result.getDescription())) {
                        getIBaseActivity().showToast(result.getDescription());
                    } else {
                        getIBaseActivity().showToast(R.string.net_err_op_failed);
                    }
                }, e -> {
                    getIBaseActivity().dismissPGDialog();
                    getIBaseActivity().showToast(R.string.net_err_op_failed);
                });
    }
}
