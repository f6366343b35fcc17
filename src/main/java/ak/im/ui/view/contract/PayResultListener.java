package ak.im.ui.view.contract;

/**
 * A screen told of the result of a payment by PayPresenterImpl.
 */
public interface PayResultListener {
    void showToast(String msg);

    void refreshUIAfterPaySucccess();

    void refreshUIAfterPayFailed();
}
