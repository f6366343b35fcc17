package ak.event;

import app.im.module.User;

/**
 * Posted when a friendship was made: code 2 when we authorized the user, 1 when the user
 * subscribed.
 */
public class FriendEvent {

    public User user;
    public int code;

    public FriendEvent(User user, int code) {
        this.user = user;
        this.code = code;
    }
}
