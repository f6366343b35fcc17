package ak.event;

import app.im.module.User;

/**
 * The public information of user (the user me, or null when not given) was updated.
 */
public class PublicInfoUpdatedEvent {

    public User user;

    public PublicInfoUpdatedEvent() {
    }

    public PublicInfoUpdatedEvent(User user) {
        this.user = user;
    }
}
