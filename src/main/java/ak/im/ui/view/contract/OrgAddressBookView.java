package ak.im.ui.view.contract;

import java.util.List;

import app.im.module.User;

/**
 * The organisation tree of the address book (AddressBookOrgArchFragment) as driven by
 * OrgAddressBookPresenterImpl.
 */
public interface OrgAddressBookView {
    void showQueryingDialog();

    void dismissQueryingDialog();

    void notifyDataSetChanged();

    void initAdapter(List<Object> datas);

    void setLoadStatus(int status, String orgId, long parentId);

    void setTotalUser(long total);

    void fillData(String id, List<Object> data);

    void fillDataInSearchMode(String text, List<User> users);

    void showToast(int strResId);
}
