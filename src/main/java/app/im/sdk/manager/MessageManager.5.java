package app.im.sdk.manager;

import ak.codec.Base64Codec;
import util.EmptyStrings;
import ak.db.DataBaseHelper;
import app.im.R;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.User;
import app.utils.AKeyChatUtils;
import app.utils.BitmapUtils;
import app.utils.DateUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import android.text.TextUtils;
import com.asim.protobuf.Akeychat;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;

public class MessageManager {

    private DataBaseHelper database = null;

    /**
     * The holder class is initialized only on first access, and JVM class initialization makes
     * sure the single instance is built exactly once.
     */
    private static class InstanceHolder {
        static MessageManager instance = new MessageManager();
    }

    public static class FetchTask {
        public String jid;
        public long lastFetchTime = 0;
        public int fetchCount;
        public static String STATE_PREPARED = "prepared";
        public static String STATE_FETCHING = "fetching";
        public static String STATE_FINISHED = "finished";
        public int retryCount;

        public Akeychat.ChatSessionInfo sessionInfo;


        private static int DEFAULT_PRIORITY = 100;
        /**
         * One priority is shared by every FetchTask. It starts at 100 and drops by one per
         * reducePriority call with no lower bound, so after 100 calls it reaches 0 and then goes
         * negative.
         */
        private static volatile int priority = DEFAULT_PRIORITY;

        /**
         * synchronized because priority-- is a read-then-write, and volatile alone would let two
         * concurrent calls lose a decrement.
         */
        public static synchronized void reducePriority() {
            priority--;
        }

        public static synchronized int getCurrentPriority() {
            return priority;
        }
    }

    /**
     * 解析群聊消息
     */
    public static ChatMessage parseGroupChatMessage(Stanza packet, boolean bPre) {


        ChatMessage chatMsg = null;
        // Only Message stanzas can be parsed, so any other stanza yields null.
        if (!(packet instanceof Message)) {
            Logger.w("MessageManager", "packet is not message cancel parse single message");
            return null;
        }

        // 解析消息类型
        Message messagePacket = (Message) packet;
        Map<String, Object> prop = JivePropertiesManager.getProperties(messagePacket);
        String curMsgType = (String) prop.get("message.prop.type");
        String ctrlMsgType = (String) prop.get("message.prop.ctrl.msgtype");


        if ("message.prop.type.chat".equals(curMsgType) |
                "card".equals(ctrlMsgType) |
                "articles".equals(ctrlMsgType) |
                "webpage".equals(ctrlMsgType) // 几类 text-like 消息。
                ) {

            chatMsg = parseChatMessage(messagePacket);

        } else if ("screenshot".equals(ctrlMsgType)) {
            chatMsg = parseGroupScreenShotMessage(messagePacket);

        } else if ("image".equals(ctrlMsgType) | "audio".equals(ctrlMsgType) |
                "video".equals(ctrlMsgType) | "file".equals(ctrlMsgType)) {

            chatMsg = parseMessage(messagePacket);

            // The attachment download starts right away only when bPre is set.
            if (bPre) {
                FileUtils.downloadMessageAttachment(chatMsg);
            }
        } else if ("muc_vote".equals(ctrlMsgType) | "muc_review".equals(ctrlMsgType)) {
            chatMsg = parseGroupVoteReviewMessage(messagePacket);

        } else
            chatMsg = null;
        return chatMsg;

    }


    /**
     * 此方法只用于解析 单聊 消息中的 text-like 文本消息。
     *
     * @return 解析异常返回 null.
     */
    private static ChatMessage parseSingleTextMessage(Message message) {

        ChatMessage msg = null;
        // Any exception in this block returns null instead of a half-built message. That includes
        // a missing security property, an unparsable encryptVer string and a bad Base64 or
        // protobuf body.
        try {

            // 解析消息

			/* from:  jid/resource */

            String from = null;
            String resource = null;
            if (message == null) {
                Logger.w("MessageManager", "raw message is null ,cancel parse");
                return null;
            } else {
                from = getJid(message, true);
                resource = getResource(message);

                // Every sender jid containing "customerservice" maps to one shared
                // customer-service jid.
                if (from.contains("customerservice")) {
                    from = StringUtils2.getJidByName("customerservice");
                }

            }

            // 获取消息类型
            Map<String, Object> prop = JivePropertiesManager.getProperties(message);
            String ctrlMsgType = (String) prop.get("message.prop.ctrl.msgtype");

            String time = (String) prop.get("message.prop.time");
            String destroy = (String) prop.get("message.prop.destroy");
            String security = (String) prop.get("message.prop.security");
            String chatType = (String) prop.get("message.prop.chattype");
            String msgId = (String) prop.get("message.prop.id");
            String timeStamp = (String) prop.get("message.prop.timestamp");
            String bodyResource = (String) prop.get("message.prop.source_device");
            String refUid = (String) prop.get("message.prop.ref_uid");
            String refSrc = (String) prop.get("message.prop.ref_src");
            String refBody = (String) prop.get("message.prop.ref_body");
            String refOriginalMsgHead = (String) prop.get("message.prop.ref_original_msg_head");
            String refOriginalMsgType = (String) prop.get("message.prop.ref_original_msg_type");

            String seqNo = (String) prop.get("message.prop.seqNo");

            // A missing seqNo, or one that fails to parse below, leaves the sequence number at -1.
            if (seqNo == null) {
                seqNo = "-1";
            }

            // for src device show
            if (!TextUtils.isEmpty(resource)) {
                bodyResource = resource;
            } else {
                if (AKeyChatUtils.isAKeyAssistant(from)) {
                    bodyResource = "";
                }
            }
			/*
			 *  对于加密协议信息的版本 信息的解析 for e2e info parse.
			 */
            long encryptVer = -1L;
            Object objEncryptVer = prop.get("message.prop.encryptVer");
            // encryptVer may arrive as a Long or a String. Any other type, or its absence, leaves
            // -1, which takes the per-message akey path below.
            if (objEncryptVer instanceof Long) {
                encryptVer = (Long) objEncryptVer;
            } else if (objEncryptVer instanceof String) {
                String strEncVer = (String) objEncryptVer;
                encryptVer = Long.parseLong(strEncVer);
            }


            // 对于时间 的合法性验证，本地也做一个 时间架。 for time check
            if (time == null || time.length() == 0) {
                time = DateUtils.getCurDateStr();
                Logger.w("MessageManager", "time is error!  local time:" + time);
            }
            if (timeStamp == null || timeStamp.isEmpty()) {
                timeStamp = DateUtils.dateToStr(time);
            }

            msg = new ChatMessage();
            msg.setTime(time);
            msg.setTimestamp(timeStamp);


            // 2a. reset dir for send or receive message
            // 2b. if it is sent by myself, send to others
            String with = (String) prop.get("message.prop.with");

            // The sender counts as myself when the part of from before "@" equals the local
            // username, e.g. "alice@host" with username "alice". Such messages are stored as sent
            // and already read.
            String tmpFrom = from.split("@")[0];
            String username = AppConfigManager.getInstance().getUsername();
            boolean isMyself = username.equals(tmpFrom);


            if (isMyself) {
                msg.setDir("send_message");
                msg.setReadStatus("read");
            } else {
                msg.setDir("recv_message");
            }

            // For received messages the peer is the sender. For my own messages, with stays as the
            // message.prop.with property.
            if (!isMyself) {
                with = from;
            }

            msg.setUniqueId(msgId);
            msg.setFrom(from);
            msg.setFromHD(bodyResource);
            msg.setWith(with);
            msg.setDestroy(destroy);
            msg.setChatType(chatType);
            long l_seqNo = -1;
            try {
                l_seqNo = Long.parseLong(seqNo);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.w("MessageManager", "this message is:" + message.toXML());
            }
            msg.setmSeqNO(l_seqNo);

            // contains() also matches "raw_encryption", so such a message goes down the encrypted
            // path too.
            boolean isEncrypted = security.contains("encryption");
            setSecurity(msg, isEncrypted);

            String content = "";
            String ref_body = null;
            String ref_msg_head = null;
            // 3. handle entryption info
            if (isEncrypted) {

                // 3a. check the old ver or not
                String hasAKey = (String) prop.get("message.prop.akey");
                // A missing akey property, or one containing "null", marks a sender on an older
                // app. The body is kept as received, with no decryption.
                if ((hasAKey == null) || (hasAKey.contains("null"))) {
                    Logger.i("MessageManager", "recv encr message from old app ver  user");
                    content = message.getBody();
                    msg.setSecurity(security);
                    ref_body = refBody;
                } else {

                    // 3b. check the mine_AKey is online or not
                    AKeyManager akeyManager = AKeyManager.getInstance();

                    if (akeyManager.getWorkingAKey() != null) {

                        User friend = null;

                        Logger.i("MessageManager", "recv encryption message and akey online, decrypt it,ver:" + encryptVer);

                        // Version 1 carries a Base64-encoded E2EMessage protobuf in the body. The
                        // peer key is looked up by the local part of with, which is the other
                        // party in both directions.
                        if (1L == encryptVer) {
                            String E2EString = message.getBody();
                            msg.setE2EMessage(Akeychat.E2EMessage.parseFrom(Base64Codec.decode(E2EString)));
                            msg.setEncryptVer(encryptVer);

                            friend = UserManager.getInstance().getUserInfoByName(with.split("@")[0], true, false);

                            String decryptedStrs [] = AKeyManager.getInstance().decryptSingle(friend, msg, refBody, refOriginalMsgHead);

                            // decryptSingle returns the content first, then optionally the
                            // decrypted reference body and reference head. A null result drops the
                            // message.
                            if (decryptedStrs != null) {
                                content = decryptedStrs[0];
                                int dStrLen = decryptedStrs.length;

                                ref_body = dStrLen > 1 ? decryptedStrs[1] : null;
                                ref_msg_head = dStrLen > 2 ? decryptedStrs[2] : null;
                            } else {
                                Logger.w("MessageManager", "decrypt msg failed or excp");
                                return null;
                            }


                        } else {
                            // Older scheme: the body is decrypted with the per-message akey and
                            // the sender's key, or my own key for my own messages.
                            if (!isMyself) {
                                friend = UserManager.getInstance().getUserInfoByName(tmpFrom);
                            } else {
                                friend = UserManager.getInstance().getUserMe();
                            }
                            String aKey = (String) prop.get("message.prop.akey");
                            content = akeyManager.decryptData(friend, message.getBody(), aKey);
                            content = content.trim();

                            if (!TextUtils.isEmpty(refBody)) {
                                ref_body = akeyManager.decryptData(friend, refBody, aKey);
                                ref_body = ref_body.trim();
                            }
                        }
                        msg.setSecurity(security); // 3c. online, keep the received security.
                    } else {
                        Logger.i("MessageManager", "receive encryption message and akey offline, save the raw data.");
                        content = message.getBody();
                        // Without a working AKey the ciphertext is stored as is. The status stays
                        // "hide", because the success step below skips raw_encryption.
                        msg.setSecurity("raw_encryption");
                        msg.setStatus("hide");  // 3d. offline, set to raw_encryption.

                        if (!TextUtils.isEmpty(refBody)) {
                            ref_body = refBody;
                        }
                    }
                }
            } else {
                // 4. handle plain info
                msg.setSecurity(security);
                content = message.getBody();
                if (!TextUtils.isEmpty(refBody)) {
                    ref_body = refBody;
                }
            }

            msg.setContent(content);

            if ("card".equals(ctrlMsgType)) {
                msg.setType("card");
                msg.loadsCardInfo(content);
            } else if ("articles".equals(ctrlMsgType)) {
                msg.setType("articles");
            } else if ("webpage".equals(ctrlMsgType)) {
                // Share info is read from the already decrypted content, so this must come after
                // setContent.
                msg.loadShareInfoFromContent(msg.getContent());
                msg.setType(ctrlMsgType);
            } else {
                msg.setType("text");
            }

            // Only messages whose content is readable are marked success. Raw encrypted ones keep
            // "hide".
            if (!"raw_encryption".equals(msg.getSecurity())) {
                msg.setStatus("success");
                Logger.i("MessageManager", "get message status success");
            }

            attachReplyReference(msg, refUid, refSrc, ref_body, refOriginalMsgType, ref_msg_head);

            // check the content topic
            getInstance().handleTopicInText(msg.getContent(), msg.getWith(), msg.getChatType());

        } catch (Exception e) {
            Logger.e("MessageManager", "parse received txt-like message error.");
            e.printStackTrace();
            return null;
        }
        return msg;
    }

    /**
     * A reply reference is attached only when uid, source and body are all non-empty. The
     * referenced type comes from the property, then from a stored message with that unique id, and
     * otherwise defaults to "file".
     */
    private static void attachReplyReference(ChatMessage msg, String ref_uid, String ref_src, String ref_body, String ref_msg_type, String ref_msg_head) {
        if (!TextUtils.isEmpty(ref_uid) &&
                !TextUtils.isEmpty(ref_src) &&
                !TextUtils.isEmpty(ref_body)) {

            Logger.i("MessageManager", "recv reply-message and package local message.");

            if (TextUtils.isEmpty(ref_msg_type)) {

                // look the referenced message up locally.
                ChatMessage referenceMessage = null;
                referenceMessage = getInstance().getOneMessageByUniqueId(ref_uid);

                if (referenceMessage != null) {
                    ref_msg_type = referenceMessage.getType();
                    Logger.i("MessageManager", "find local replyMsg, and its type is " + ref_msg_type);
                }
            }

            if (TextUtils.isEmpty(ref_msg_type)) {
                // if not found, default to file
                ref_msg_type = "file";
                Logger.i("MessageManager", "not find local replyMsg, default type is file");
            }

            Attachment att = new Attachment();
            att.setRefUid(ref_uid);
            att.setRefSrc(ref_src);
            att.setRefMsgType(ref_msg_type);

            if (!TextUtils.isEmpty(ref_msg_head)) {
                // The reference head arrives as a hex string and is stored as bytes.
                att.setRefMsgHead(EmptyStrings.hexString2Bytes(ref_msg_head));
            }

            // A reference body that parses as an Attachment is re-serialized through dumps(false).
            // Otherwise it is stored verbatim.
            Attachment parser = Attachment.loads(ref_body);
            if (parser != null) {
                String dumpsStr = parser.dumps(false);
                Logger.i("MessageManager", "reference message body:" + dumpsStr);
                att.setRefBody(dumpsStr);
            } else {
                att.setRefBody(ref_body);
            }


            msg.setAttachment(att);
        }
    }

    /**
     * 此方法只用于解析 文件消息.
     *
     * @return 解析异常返回 null.
     */
    private static ChatMessage parseSingleFileMessage(Message message) {


        ChatMessage msg = null;
        // 解析消息

		/* from:  jid/resource */

        String from = null;
        String resource = null;
        if (message == null) {
            Logger.w("MessageManager", "raw message is null ,cancel parse");
            return null;
        } else {
            from = getJid(message, true);

            // customer service messages take no resource
            if (!from.contains("customerservice")) {
                resource = getResource(message);
            }

            if (from.contains("customerservice")) {
                from = StringUtils2.getJidByName("customerservice");
            }
        }


        // 1. 解析 消息 类型 .
        Map<String, Object> prop = JivePropertiesManager.getProperties(message);
        String time = (String) prop.get("message.prop.time");
        String destroy = (String) prop.get("message.prop.destroy");
        String security = (String) prop.get("message.prop.security");
        String chatType = (String) prop.get("message.prop.chattype");
        String ctrlMsgType = (String) prop.get("message.prop.ctrl.msgtype");
        String msgId = (String) prop.get("message.prop.id");
        String timeStamp = (String) prop.get("message.prop.timestamp");
        String bodyResource = (String) prop.get("message.prop.source_device");
        String refUid = (String) prop.get("message.prop.ref_uid");
        String refSrc = (String) prop.get("message.prop.ref_src");
        String refBody = (String) prop.get("message.prop.ref_body");
        String refOriginalMsgHead = (String) prop.get("message.prop.ref_original_msg_head");
        String refOriginalMsgType = (String) prop.get("message.prop.ref_original_msg_type");


        String seqNo = (String) prop.get("message.prop.seqNo");
        String with = (String) prop.get("message.prop.with");

        // for src device show
        if (TextUtils.isEmpty(resource) && !AKeyChatUtils.isAKeyAssistant(from)) {
            resource = bodyResource;
        }

		/*
		 *  对于加密协议信息的版本 信息的解析 for e2e info parse.
		 */
        long encryptVer = -1L;
        Object objEncryptVer = prop.get("message.prop.encryptVer");
        if (objEncryptVer instanceof Long) {
            encryptVer = (Long) objEncryptVer;
        } else if (objEncryptVer instanceof String) {
            String strEncVer = (String) objEncryptVer;
            encryptVer = Long.parseLong(strEncVer);
        }

        msg = new ChatMessage();
        String username = AppConfigManager.getInstance().getUsername();

        // 2a. reset dir for send or receive message
        //
        // 2b. if it is sent by me, send to others
        String tmpFrom = from.split("@")[0];
        boolean isMyself = username.equals(tmpFrom);

        if (isMyself) {
            msg.setDir("send_message");
            msg.setReadStatus("read");
        } else {
            msg.setDir("recv_message");
        }

        if (!isMyself) {
            with = from;
        }

        msg.setUniqueId(msgId);
        msg.setFrom(from);
        msg.setFromHD(resource);
        msg.setWith(with);
        msg.setDestroy(destroy);
        msg.setChatType(chatType);
        long l_seqNo = -1;
        try {
            l_seqNo = Long.parseLong(seqNo);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Logger.w("MessageManager", "this message is:" + message.toXML());
        }

        msg.setmSeqNO(l_seqNo);

        String content = "";
        // 4. handle entryption info
        String ref_body = null;
        String ref_msg_head = null;

        // The plain reference body is the default and is replaced only when decryption yields one.
        if (!TextUtils.isEmpty(refBody)) {
            ref_body = refBody;
        }

        // Unlike the text parser, a missing security property or a bad encryptVer throws out of
        // this method, since only the decryption below is inside the try.
        if (security.contains("encryption")) {

            try {

                // 4a. check the old ver or not
                String hasAKey = (String) prop.get("message.prop.akey");
                if ((hasAKey == null) || (hasAKey.contains("null"))) {
                    Logger.i("MessageManager", "recv encr file message from old app ver user");
                    content = message.getBody();
                } else {
                    // 4b. check the mine_AKey is online or not
                    AKeyManager akeyManager = AKeyManager.getInstance();

                    if (akeyManager.getWorkingAKey() != null) {


                        Logger.i("MessageManager", "recv encryption file message and akey online, decrypt it.");
                        User friend;

                        if (encryptVer == 1L) {
                            msg.setEncryptVer(encryptVer);
                            String E2EString = message.getBody();
                            msg.setE2EMessage(Akeychat.E2EMessage.parseFrom(Base64Codec.decode(E2EString)));

                            friend = UserManager.getInstance().getUserInfoByName(with.split("@")[0], true, false);

                            String decryptedStrs [] = AKeyManager.getInstance().decryptSingle(friend, msg, refBody, refOriginalMsgHead);

                            if (decryptedStrs != null) {
                                content = decryptedStrs[0];
                                int dStrLen = decryptedStrs.length;

                                ref_body = dStrLen > 1 ? decryptedStrs[1] : null;
                                ref_msg_head = dStrLen > 2 ? decryptedStrs[2] : null;
                            } else {
                                Logger.w("MessageManager", "we get attach single msg but decrypt failed");
                                return null;
                            }

                        } else {
                            if (!isMyself) {
                                friend = UserManager.getInstance().getUserInfoByName(tmpFrom);
                            } else {
                                friend = UserManager.getInstance().getUserMe();
                            }

                            String aKey = (String) prop.get("message.prop.akey");
                            content = akeyManager.decryptData(friend, message.getBody(), aKey);
                            if (!TextUtils.isEmpty(refBody)) {
                                ref_body = akeyManager.decryptData(friend, refBody, aKey);
                            }
                        }

                    } else {

                        Logger.i("MessageManager", "recv encryption file message and akey offline, save the raw data.");
                        content = message.getBody();
                        msg.setStatus("hide");
                    }
                }
            } catch (Exception e) {
                Logger.e("MessageManager", "decrypt the received file message error.");
                e.printStackTrace();
                return null;
            }
        } else {
            // 5. handle plain info
            content = message.getBody();
        }

        boolean isRecvMessage = "recv_message".equals(msg.getDir());
        // Here isEncrypted is true only for exactly "encryption", while the branch above matched
        // any security containing that word.
        boolean isEncrypted = "encryption".equals(security);
        setSecurity(msg, isEncrypted);
        msg.setContent(content);
        if (time == null || time.length() == 0) {
            time = DateUtils.getCurDateStr();
            Logger.e("MessageManager", "time is error!  local time:" + time);
        }

        if (timeStamp == null || timeStamp.isEmpty()) {
            timeStamp = DateUtils.dateToStr(time);
        }

        msg.setTime(time);
        msg.setTimestamp(timeStamp);
        msg.setType(ctrlMsgType);

        if (!"raw_encryption".equals(msg.getSecurity())) {
            Logger.i("MessageManager", "recv file handler content " + content);

            // Content that does not parse as an Attachment drops the message, except for raw
            // encrypted messages, which skip this block entirely.
            Attachment att = Attachment.loads(content); // 辅助属性，保存文件相关信息
            Logger.i("MessageManager", "recv file handler content,att: " + att);
            if (att != null) {
                applyReplyInfo(msg, att, refUid, refSrc, ref_body, refOriginalMsgType, ref_msg_head);
                if ("image".equals(ctrlMsgType) || "video".equals(ctrlMsgType)) {

                    String originKey = null;
                    // With anti-screenshot on (1) the image file is named by the origin key.
                    // Otherwise the origin URI is cleared and the normal key is used.
                    if (att.getAntiShot() == 1) {
                        originKey = att.getOriginKey();
                    } else {
                        att.setOriginUri("");
                        originKey = att.getKey();
                    }

                    String filePath = null;
                    String thumbFilePath = null;

                    // Images and videos return here, already marked success. The content is
                    // replaced by a localized summary, and the real payload is in the attachment.
                    if ("video".equals(ctrlMsgType)) {
                        filePath = FileUtils.getVideoPathByWith(with);
                        if (isRecvMessage) {
                            msg.setContent(StringUtils2.getStrByResId(R.string.get_a_video));
                        } else {
                            msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_video));
                        }
                        // Attachment keys come from the message body, so a key such as "../x" that
                        // escapes the video folder drops the whole message instead of pointing
                        // srcUri outside it.
                        if (!isWithinFolder(filePath, att.getKey())) {
                            Logger.w("MessageManager", "attachment key does not resolve inside its folder");
                            return null;
                        }
                        att.setSrcUri(filePath + att.getKey() + ".decr");

                    } else {
                        filePath = FileUtils.getImagePathByWith(with);
                        // A non-zero origin text length shows the image as a text message in the
                        // summary.
                        if (att != null && att.getOriginTextLen() != 0) {
                            if (isRecvMessage) {
                                msg.setContent(StringUtils2.getStrByResId(R.string.get_a_text_message));
                            } else {
                                msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_text));
                            }
                        } else {
                            if (isRecvMessage) {
                                msg.setContent(StringUtils2.getStrByResId(R.string.get_a_picture));
                            } else {
                                msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_picture));
                            }
                        }

                        String srcImageName = BitmapUtils.getLocalSrcImageNameByKey(originKey);
                        if (!isWithinFolder(filePath, srcImageName)) {
                            Logger.w("MessageManager", "attachment key does not resolve inside its folder");
                            return null;
                        }
                        att.setSrcUri(filePath + srcImageName);
                    }
                    String thumbName = BitmapUtils.decreaseFileNameLength(att.getThumbKey());
                    // The thumb name is checked after shortening, because the shortened name is
                    // what goes into the path.
                    if (!isWithinFolder(filePath, thumbName)) {
                        Logger.w("MessageManager", "attachment thumb key does not resolve inside its folder");
                        return null;
                    }
                    thumbFilePath = filePath + thumbName + ".decr";
                    att.setThumbUri(thumbFilePath);
                    msg.setAttachment(att);
                    msg.setStatus("success");
                    return msg;
                }
                try {
                    // for judge the attachment
                    if (att.getThumbSize() != null && att.getThumbSize().length() != 0) {
                        Logger.i("MessageManager", "recv file from new app ver user.");


                        if ("audio".equals(ctrlMsgType)) {
                            if (isMyself) {
                                msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_voice));
                            } else {
                                msg.setContent(StringUtils2.getStrByResId(R.string.get_a_voice));
                            }
                        } else if ("file".equals(ctrlMsgType)) {
                            if (isRecvMessage) {
                                msg.setContent(StringUtils2.getStrByResId(R.string.get_a_file));
                            } else {
                                msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_file));
                            }

                            String thumbKey = null;
                            String fileStatus = "undownload";
                            att.setFileStatus(fileStatus);
                            thumbKey = att.getThumbKey();
                            // The thumb URI is set only for a non-empty key inside the user file
                            // folder. Encrypted thumbs get ".decr", plain ones none, and any other
                            // security leaves the thumb URI unset.
                            if (!TextUtils.isEmpty(thumbKey) && isWithinFolder(FileUtils.getUserFilePath(), thumbKey)) {
                                if ("encryption".equals(security)) {
                                    String userFilePath = FileUtils.getUserFilePath();
                                    att.setThumbUri(userFilePath + att.getThumbKey() + ".decr");
                                } else if ("plain".equals(security)) {

                                    String userFilePath = FileUtils.getUserFilePath();
                                    att.setThumbUri(userFilePath + att.getThumbKey());
                                }
                            }
                        } else {
                            Logger.i("MessageManager", "RECV A UNKWON");
                            return null;
                        }
                    } else {
                        String filePath = null;
                        if ("audio".equals(ctrlMsgType)) {
                            if (isRecvMessage) {
                                msg.setContent(StringUtils2.getStrByResId(R.string.get_a_voice));
                            } else {
                                msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_voice));
                            }
                            // Encrypted audio is stored with a ".decr" suffix and plain audio
                            // without one. Any other security leaves srcUri unset but keeps the
                            // message.
                            if (isEncrypted) {
                                filePath = FileUtils.getAudioPathByWith(with);
                                if (!isWithinFolder(filePath, att.getKey())) {
                                    Logger.w("MessageManager", "attachment key does not resolve inside its folder");
                                    return null;
                                }
                                att.setSrcUri(filePath + att.getKey() + ".decr");
                            } else if ("plain".equals(security)) {
                                filePath = FileUtils.getAudioPathByWith(with);
                                if (!isWithinFolder(filePath, att.getKey())) {
                                    Logger.w("MessageManager", "attachment key does not resolve inside its folder");
                                    return null;
                                }
                                att.setSrcUri(filePath + att.getKey());
                            } else {
                                Logger.w("MessageManager", "other security type:" + security);
                            }

                        } else if ("file".equals(ctrlMsgType)) {
                            if (isRecvMessage) {
                                msg.setContent(StringUtils2.getStrByResId(R.string.get_a_file));
                            } else {
                                msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_file));
                            }

                            String thumbKey = null;
                            String fileStatus = "undownload";
                            att.setFileStatus(fileStatus);
                            thumbKey = att.getThumbKey();
                            if (!TextUtils.isEmpty(thumbKey) && isWithinFolder(FileUtils.getUserFilePath(), thumbKey)) {
                                if ("encryption".equals(security)) {
                                    String userFilePath = FileUtils.getUserFilePath();
                                    att.setThumbUri(userFilePath + att.getThumbKey() + ".decr");
                                } else if ("plain".equals(security)) {

                                    String userFilePath = FileUtils.getUserFilePath();
                                    att.setThumbUri(userFilePath + att.getThumbKey());
                                }
                            }

                        } else {
                            // An unknown type without a thumb size is returned without an
                            // attachment and without success status.
                            Logger.i("MessageManager", "RECV A UNKWON");
                            return msg;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.setStatus("error");
                    return msg;
                }
                msg.setAttachment(att);
            } else {
                Logger.w("MessageManager", "att is null");
                return null;
            }
        }

        // Audio and file messages reach this point. Raw encrypted ones keep the status set
        // earlier.
        if (!"raw_encryption".equals(msg.getSecurity())) {
            msg.setStatus("success");
        }


        return msg;
    }

    /**
     * Checks that folder + name, once resolved, still lies inside folder. The name is appended
     * with no separator, so folder must already end with one. A null name, or an IOException while
     * resolving, counts as outside. An empty or null folder is treated as the current directory.
     */
    private static boolean isWithinFolder(String folder, String name) {
        if (name == null) {
            return false;
        }
        try {
            File base = new File(TextUtils.isEmpty(folder) ? "." : folder).getCanonicalFile();
            File target = new File((folder == null ? "" : folder) + name).getCanonicalFile();
            String basePath = base.getPath();
            // The trailing separator keeps a sibling such as "/data/imgX/a" from passing as inside
            // "/data/img", since a bare prefix test would accept it.
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return target.getPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }


}
