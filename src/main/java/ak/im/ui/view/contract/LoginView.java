/*
 * Adds the login form itself to the result dialogs of LoginDialogHost. The presenter reads the
 * username, password and country values, and it drives the animation, the enabled state and the
 * refresh on start, failure or success.
 */
package ak.im.ui.view.contract;

/**
 * The login form screen (the launcher) as driven by ManualLoginPresenterImpl.
 */
public interface LoginView extends LoginDialogHost {
    void hideLoginAnimation();

    void displayLoginAnimation();

    void hideLoginView();

    void displayLoginView();

    void showErrorInternetView();

    void refreshViewWhenStartLogin(boolean displayLoginAnimation);

    /**
     * Unlike the success refresh, the failure refresh takes an int code.
     */
    void refreshViewWhenLoginFailed(int code);

    void refreshViewWhenLoginSuccess();

    String getCountryCode();

    void setCountryCode(String countryCode);

    String getUsername();

    String getPassword();

    String getCountryName();

    void disableLoginView();

    void enableLoginView();

    void clearPwd();

    void selectLoginCategory(int loginCategory);

    void showNetworkUnavailable();
}
