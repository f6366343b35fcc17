// Stands in for: the app's XMPP server telling the state of a chat session's kept messages
// (sessionmessagestatus), which a chat asks each time it opens.
package stub.server.xmpp;

import com.asim.protobuf.Akeychat;

import java.util.Base64;
import java.util.List;

import stub.server.StandInState;

/** The chat session IQs beside sessionmessage, answered from the kept session; registered by AppIqModule. */
final class ChatSessionIqs {

    private ChatSessionIqs() {
    }

    static void register(AppIqModule module, ChatRelay chats) {
        // ChatSessionMessageStatusGetIq: a Base64 ChatSessionMessageStatusGetRequest (session id,
        // first and last sequence number); the answer a Base64 ChatSessionMessageStatusGetResponse
        // with each kept message of that span that the user has not cleared, by its id: Readed
        // once its reader's read receipt was relayed, else Sended.
        module.add("sessionmessagestatus", AppIqModule.MSG + "sessionmessagestatus", (user, el, req) -> {
            Akeychat.ChatSessionMessageStatusGetRequest r = Akeychat.ChatSessionMessageStatusGetRequest.parseFrom(
                    Base64.getMimeDecoder().decode(req));
            StandInState.Session s = module.chatSession(user, r.getSessionId());
            List<String> xml = chats.messages(s.id);
            Akeychat.ChatSessionMessageStatusGetResponse.Builder b = Akeychat.ChatSessionMessageStatusGetResponse.newBuilder()
                    .setResult(AppIqModule.ok());
            long cleared = s.clearedSeqNo.getOrDefault(user, 0L);
            for (long i = Math.max(cleared, r.getFirstMessageSeqNo() - 1); i < Math.min(r.getLastMessageSeqNo(), xml.size()); i++) {
                String id = ChatRelay.property(xml.get((int) i), "message.prop.id");
                if (id != null) {
                    b.addMsgs(Akeychat.IMMessageStatus.newBuilder().setId(id).setStatus(
                            chats.read(id) ? Akeychat.MessageStatus.Readed : Akeychat.MessageStatus.Sended));
                }
            }
            return AppIqModule.base64(b.build());
        });
    }
}
