package app.im.module;

import java.util.List;

/**
 * One page of the public address book from the server, with the total number of public users.
 */
public class PublicUserQueryResult {

    public List<User> users;

    public long totalCount;
}
