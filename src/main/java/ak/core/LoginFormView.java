/*
 * Adds login key input, login category selection and field checks to LoginView's result handling
 * and teardown.
 */
package ak.core;

public interface LoginFormView extends LoginView {

    String getLoginKey();

    void startLogin(boolean autoLogin);

    void selectLoginCategory(int category);

    int getLoginCategory();

    boolean checkCellPhone();
    boolean checkData();
}
