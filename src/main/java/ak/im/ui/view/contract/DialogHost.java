package ak.im.ui.view.contract;

/**
 * Something that shows toasts and a progress dialog for its presenter (fragments via BaseFragment).
 */
public interface DialogHost {
    void showToast(String msg);

    void showToast(int strResId);

    void showPGDialog(String title, String hintText);

    void showPGDialog(String title, String hintText, boolean cancelable);

    void dismissPGDialog();
}
