package ak.im.ui.view.contract;

/**
 * A screen that shows the dialogs of a login result (LoginResultHandler). The implementation must
 * also be a Context: LoginResultHandler starts activities from it.
 */
public interface LoginDialogHost {
    boolean isLoginSuccessViewVisible();

    void showLoginResultDialog(String message);

    void showUpgradeHintDialog(String message);

    void dismissLoginResultDialog();

    void showToast(String message);
}
