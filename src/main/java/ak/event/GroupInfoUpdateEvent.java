package ak.event;

import app.im.module.Group;

/**
 * The information of a group was updated.
 */
public class GroupInfoUpdateEvent {

    public Group group;
}
