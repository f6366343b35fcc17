package ak.event;

import app.im.module.User;

/**
 * The information of user changed; fromServer tells whether the change came from the server.
 * needNotify, set by the poster, tells whether the change is to be notified.
 */
public class UserChangedEvent {

    public boolean fromServer;
    public User user;
    public boolean needNotify;

    public UserChangedEvent(boolean fromServer, User user) {
        this.fromServer = fromServer;
        this.user = user;
    }
}
