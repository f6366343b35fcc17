package ak.core;

import app.im.module.Organization;

public interface AddressBookView {
    void loadAddressPage(int page, boolean size, boolean max);

    long getTotalUserCount();

    void queryAddressBook(String keyword, boolean split);

    /**
     * Department queries take a numeric id, while queryAddressBook takes a text keyword.
     */
    void queryDepartment(long keyword, boolean split);

    void loadNextPage(long s, int n);

    void destroy();

    void cancelQuery();

    int getOrgPosition(Organization organization);

    int getNoOrgUserCount();

    int getChildUserCount(int position, Organization group);
}
