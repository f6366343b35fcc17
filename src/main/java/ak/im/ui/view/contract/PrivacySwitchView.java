package ak.im.ui.view.contract;

/**
 * The address book page that switches between the private and the public view
 * (AddressBookActivity), driven by PrivacySwitchPresenterImpl.
 */
public interface PrivacySwitchView {
    void showHintDialog();

    void dimissHintDialog();

    void showToastMessage(String cause);

    void switchView();
}
