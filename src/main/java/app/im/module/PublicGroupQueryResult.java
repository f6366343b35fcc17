package app.im.module;

import java.util.List;

/**
 * One page of the public groups from the server, with the total number of public groups.
 */
public class PublicGroupQueryResult {

    public List<Group> groups;

    public long totalCount;
}
