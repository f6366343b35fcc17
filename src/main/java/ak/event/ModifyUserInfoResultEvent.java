package ak.event;

import com.asim.protobuf.Akeychat;

/**
 * Result of uploading a change of the user's public information of kind modifyType.
 */
public class ModifyUserInfoResultEvent {

    public boolean success;
    public int modifyType;
    public Akeychat.UserPublicSetResponse response;

    public ModifyUserInfoResultEvent(boolean success, int modifyType, Akeychat.UserPublicSetResponse response) {
        this.success = success;
        this.modifyType = modifyType;
        this.response = response;
    }
}
