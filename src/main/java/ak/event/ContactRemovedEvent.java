package ak.event;

import app.im.module.User;

/**
 * Posted when a contact was removed.
 */
public class ContactRemovedEvent {

    public User user;

    public ContactRemovedEvent(User user) {
        this.user = user;
    }
}
