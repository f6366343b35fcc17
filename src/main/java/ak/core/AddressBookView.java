/*
 * Declares address book operations: loading by page, querying by keyword or by department id,
 * cancelling and teardown, plus count and position lookups over Organization groups.
 */
package ak.core;

import app.im.module.Organization;

public interface AddressBookView {
    void loadAddressPage(int page, boolean showDialog, boolean isSearchByKeyword);

    long getTotalUserCount();

    void queryAddressBook(String keyword, boolean showDialog);

    void queryDepartment(long departmentId, boolean showDialog);

    void loadNextPage(long departmentId, int currentPage);

    void destroy();

    void cancelQuery();

    int getOrgPosition(Organization organization);

    int getNoOrgUserCount();

    int getChildUserCount(int position, Organization group);
}
