package ak.event;

/**
 * The user userName was updated.
 */
public class UserUpdateEvent {

    public String userName;
}
