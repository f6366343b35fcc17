package ak.event;

import app.im.module.Group;

/**
 * Posted when the information of a group changed.
 */
public class ChildChangedEvent {

    public Group group;

    public ChildChangedEvent(Group group) {
        this.group = group;
    }
}
