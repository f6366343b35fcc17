/*
 * Turns a login result code into user feedback on a LoginDialogHost. Depending on the code it
 * shows a result dialog, an upgrade hint, or starts the user conflict screen. For most codes the
 * server's description is shown, and a local string fills in for some codes when the description
 * is empty. Codes it does not list produce no UI.
 */
package ak.presenter.impl;

import com.asim.protobuf.Akeychat;
import app.im.AppContext;
import app.im.R;
import ak.im.ui.activity.UserConflictActivity;
import ak.im.ui.view.contract.LoginDialogHost;
import app.utils.StringUtils2;
import ak.core.LoginView;
import app.smack.LoginResult;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 *
 * show right tips for the diff ResultCode
 */

public class LoginResultHandler extends BasePresenterImpl implements LoginView {

    private String tag = "ILoginPresenterImpl";

    private LoginDialogHost loginView;

    /**
     * For code 901 the host is cast to Context, so the host must be a Context whenever that code
     * can arrive.
     */
    public LoginResultHandler(LoginDialogHost loginView) {
        this.loginView = loginView;
    }

    @Override
    public boolean handleLoginResult(LoginResult result) {
        int returnCode = result.returnCode;
        String description = result.description;

        // For 403 and 12 an empty description falls back to a local string. For 900, 902, 903 and
        // 441 the description is shown as given, even if it is empty.
        if (403 == returnCode) {
            if (!TextUtils.isEmpty(description)) {
                loginView.showLoginResultDialog(description);

            } else {
                loginView.showLoginResultDialog(StringUtils2.getStrByResId(R.string.account_lock));
            }
        } else if (12 == returnCode) {
            if (!TextUtils.isEmpty(description)) {
                loginView.showUpgradeHintDialog(description);
            } else {
                loginView.showUpgradeHintDialog(StringUtils2.getStrByResId(R.string.app_too_old));
            }
        } else if (902 == returnCode) {
            loginView.showLoginResultDialog(description);
        } else if (900 == returnCode) {
            loginView.showLoginResultDialog(description);
        } else if (903 == returnCode) {
            loginView.showLoginResultDialog(description);
        } else if (904 == returnCode) {
            String des = TextUtils.isEmpty(description) ? StringUtils2.getStrByResId(R.string.deleted_user) : description;
            loginView.showLoginResultDialog(des);
        } else if (901 == returnCode) {
            // show the user conflict screen
            Intent intent = new Intent();
            // The screen is started from the application context rather than an activity, which is
            // why FLAG_ACTIVITY_NEW_TASK is set below.
            intent.setClass((Context) loginView, UserConflictActivity.class);
            intent.putExtra("reason", Akeychat.SessionEndReason.LoginConflict);
            intent.putExtra("description", description);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            AppContext.get().startActivity(intent);
        } else if (401 == returnCode) {
            // When 401 comes with an empty description, nothing is shown.
            if (!TextUtils.isEmpty(description)) {
                loginView.showLoginResultDialog(description);
            }
        } else if (441 == returnCode) {
            loginView.showLoginResultDialog(description);
        }

        // Returns true for every code, including the unlisted ones that show nothing.
        return true;
    }

    @Override
    public void destroy() {
        loginView.dismissLoginResultDialog();
    }

}
