package ak.im.ui.view.contract;

import java.util.List;
import java.util.Set;

import app.im.module.User;

/**
 * The address book list (AddressBookFragment) as driven by AddressBookPresenterImpl.
 */
public interface AddressBookView {
    void showQueryingDialog();

    void dismissQueryingDialog();

    void notifyDataSetChanged();

    void initAdapter(List<User> userList, Set<String> orgEmployeeJids);

    void setLoadStatus(int loadStatus, long departmentId, String jid);

    void refreshViewAfterClickItem(int position, int flag);

    void doSomethingAfterClickUserInDisplayMode(User user);

    void updateConfirmBtnStatus(int selectedUserCount);

    void setTotalUser(long totalUserCount);
}
