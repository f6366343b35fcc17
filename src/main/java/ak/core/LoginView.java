/*
 * Declares login result handling that returns a boolean, plus teardown; LoginFormView extends it.
 */
package ak.core;

import app.smack.LoginResult;

public interface LoginView {

    boolean handleLoginResult(LoginResult result);

    void destroy();
}
