package ak.im.ui.view.contract;

/**
 * A form with an ID number field, checked by IdNoCheckerImpl.
 */
public interface IdNoView {
    String getIDNO();

    void showToastView(String msg);
}
