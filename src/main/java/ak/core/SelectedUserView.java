/*
 * Declares user picking from a department id or a keyword search, with paging and query
 * cancellation. Clicks are handled separately in display mode and in select mode. The selection
 * can be read as a List of Object or as an ArrayList of jid strings.
 */
package ak.core;

import app.im.module.User;

import java.util.ArrayList;
import java.util.List;

public interface SelectedUserView {
    void queryDepartment(long checkedOrg, boolean showDialog);

    void queryAddressBook(String keyword, boolean showDialog);

    void loadNextPage();

    void removeSelectedUser(User user);

    void cancelQuery();

    void destroy();

    List<Object> getSelectedUser();

    void handleItemClickWhenDisplayMode(int position);

    void handleItemClickWhenSelectMode(int position);

    void handleSelectedItemClick(int position);

    void handleUserClickWhenSelectMode(User user);

    /**
     * Gives an int index for a User, which fits with removeSelectedUser and
     * handleUserClickWhenSelectMode.
     */
    int indexOfUser(User user);

    ArrayList<String> getSelectedUserJidList();
}
