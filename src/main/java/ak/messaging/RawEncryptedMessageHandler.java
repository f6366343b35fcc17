/*
 * Decrypts messages stored in raw encrypted form, using the sender's user record and each
 * message's AKey type. It fetches image or video thumbnails and audio attachments for supported
 * messages. Each message is then marked as encrypted content, written back to its store, and
 * announced with an event. A refresh broadcast follows the whole pass.
 */
package ak.messaging;

import app.im.AppContext;
import app.im.module.ChatMessage;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UnStableChatManager;
import app.im.sdk.manager.UserManager;
import app.utils.EventBusUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import ak.event.MessageEvent;

import android.content.Context;

import java.util.List;

public class RawEncryptedMessageHandler implements Executable {
    private Context context;

    public RawEncryptedMessageHandler(Context context) {
        this.context = context;
    }

    @Override
    public void execute() {
        Logger.d("RawEncrMessageDecryptionHandler", "Handler execute");
        // Returns with no broadcast while the message store is not initialized.
        if (!MessageManager.getInstance().isInit()){
            Logger.i("RawEncrMessageDecryptionHandler", "DB initing");
            return;
        }

        List<ChatMessage> messageList = MessageManager.getInstance().getAllRawEncrMessage();

        for (ChatMessage m : messageList) {
            Logger.i("RawEncrMessageDecryptionHandler", "decrypt message: " + m);

            // Messages without an AKey type are skipped and left as they are.
            if(m.getAKeyType() == null) {
                Logger.w("RawEncrMessageDecryptionHandler", "message akeytype is null");
                continue;
            }

            // The user name is the part of the sender before "@", so "u1@host/res" gives "u1".
            User user = UserManager.getInstance().getUserInfoByName(
                    m.getFrom().split("@")[0], false, true);

            String raw_content = m.getContent();

            String content;
            try {
                // When no working key or no user is found, that message is skipped unchanged and
                // the loop moves on.
                content = AKeyManager.getInstance().decryptData(user, raw_content, m.getAKeyType());
            } catch (AKeyManager.NoWorkingAKey noWorkingAKey) {
                noWorkingAKey.printStackTrace();
                continue;
            } catch (AKeyManager.NoUser noUser) {
                noUser.printStackTrace();
                continue;
            }

            // A null decryption result keeps the stored raw content.
            if(content != null) {
                content = content.trim();
            }
            else {
                content = m.getContent();
            }
            m.setContent(content);

            String status = "success";
            // A failed attachment download turns the final status into "error"; decryption still
            // counts.
            if (m.isSupportedMessage()) {
                Logger.i("RawEncrMessageDecryptionHandler", "recv file handler content " + content);
                try {
                    if("image".equals(m.getType()) || "video".equals(m.getType())) {
                        FileUtils.downloadImageOrVideoThumbnail(m);
                    } else if("audio".equals(m.getType())) {
                        FileUtils.downloadAudioAttachment(m);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    m.setStatus("error");
                    status = "error";
                }
            }

            // finally, set security status to encryption
            m.setSecurity("encryption");
            m.setStatus(status);
            // Single and group chats use the main store and "unstable" chats the unstable store.
            // Other chat types are not saved, but their event is still posted.
            if("single".equals(m.getChatType()) || "group".equals(m.getChatType())) {
                MessageManager.getInstance().updateIMMessage(m);
            } else if ("unstable".equals(m.getChatType())) {
                UnStableChatManager.getIntance().updateUnStableIMMessage(m);
            }
            EventBusUtils.sendEvent(new MessageEvent(m, true, false));
        }

        AppContext.sendRefreshMsgBroadcast();
    }
}
