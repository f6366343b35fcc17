package ak.event;

import app.im.module.User;

/**
 * The information of user changed.
 */
public class UserInfoChangedEvent {

    public User user;
}
