package ak.event;

import app.im.module.User;

/**
 * Asks to upload a change of the user's public information of kind modifyType; oldUser is the
 * user before the change.
 */
public class ModifyUserInfoEvent {

    public User oldUser;
    public int modifyType;

    public ModifyUserInfoEvent(User oldUser, int modifyType) {
        this.oldUser = oldUser;
        this.modifyType = modifyType;
    }
}
