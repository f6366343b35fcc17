package app.im.module;

import com.asim.protobuf.Akeychat;

/**
 * A pushed change of one group member's nickname in a group.
 */
public interface MemberAliasInfo {

    MemberInfo getMemberInfo();

    /**
     * The change as the server describes it: group versions, the member's name and new nickname.
     */
    class MemberInfo {

        private final Akeychat.MucRoomUpdatePresenceMessage updateMessage;

        public MemberInfo(Akeychat.MucRoomUpdatePresenceMessage updateMessage) {
            this.updateMessage = updateMessage;
        }

        public Akeychat.MucRoomUpdatePresenceMessage getUpdateMessage() {
            return updateMessage;
        }

        @Override
        public String toString() {
            return "MemberInfo{" + (updateMessage == null ? "null" : updateMessage.toString().replace('\n', ' ')) + "}";
        }
    }
}
