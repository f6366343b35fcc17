package ak.event;

import app.im.module.User;

/**
 * The contact name (user) got a new alias.
 */
public class UserAliasChangedEvent {

    public String name;
    public User user;

    public UserAliasChangedEvent(String name, User user) {
        this.name = name;
        this.user = user;
    }
}
