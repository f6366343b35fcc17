package app.im.sdk.manager;

import ak.db.DataBaseHelper;
import app.im.R;
import app.im.module.AKey;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.User;
import app.utils.BitmapUtils;
import app.utils.DateUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.asim.protobuf.Akeychat;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jxmpp.jid.Jid;

public class MessageManager {
	private DataBaseHelper database = null;

    public static class FetchTask {
        public static String STATE_PREPARED = "prepared";
        public static String STATE_FETCHING = "fetching";
        public static String STATE_FINISHED = "finished";
        private static int DEFAULT_PRIORITY = 100;
        /**
         * This is shared by all tasks, not kept per task. It starts at 100 and only ever goes
         * down.
         */
        private static volatile int priority = DEFAULT_PRIORITY;
        public String jid;
        public int fetchCount;
        public int retryCount;
        public Akeychat.ChatSessionInfo sessionInfo;
        public long lastFetchTime = 0l;

        /**
         * There is no lower bound, so repeated calls go past zero and into negative values.
         */
        public synchronized static void reducePriority() {
            --FetchTask.priority;
        }

        public synchronized static int getCurrentPriority() {
            return priority;
        }
    }

	public static ChatMessage parseSingleScreenShotMessage(Message message) {
		Map<String, Object> properties = JivePropertiesManager.getProperties(message);
		String jid	 		= getJid(message, true);
		String time = (String)properties.get("message.prop.time");
		String uniqueId = (String)properties.get("message.prop.id");
        String timestamp = (String)properties.get("message.prop.timestamp");

		String body = message.getBody();

        String seqNo = (String)properties.get("message.prop.seqNo");
        long iSeqNo = -1;
        try{
            iSeqNo = Long.parseLong(seqNo);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w("MessageManager","this message is:"+message.toXML());
        }

		ChatMessage m = new ChatMessage();
        m.setmSeqNO(iSeqNo);
		String userName = AppConfigManager.getInstance().getUsername();
		String otherName = jid.split("@")[0];

		// If we sent this ourselves from another device, the chat partner comes from the with
		// property. Otherwise it is the sender.
		boolean isMe =userName.equals(otherName);
		String with;
		if (isMe) {
			String s = (String)properties.get("message.prop.with");
			with = s;
		}else{
			with  = jid;
		}
		// Only the three known bodies fill in the id, sender and time. Any other body still
		// returns a message with status success.
		if ("single_chat".equals(body)) {  // single chat screenshot msg
			m.setUniqueId(uniqueId);
			m.setDir("recv_message");
			m.setFrom(jid);
			m.setWith(with);
			Logger.i("MessageManager", "recv one screen shot,with:"+with.length());
			m.setType("tips");
			m.setDestroy("never_burn");
			m.setChatType("single");
			m.setTime(time);
			m.setSecurity("plain");
		} else if ("unstable_chat".equals(body)) {//unstable chat screenshot msg
			m.setUniqueId(uniqueId);
			m.setDir("recv_message");
			m.setFrom(jid);
			m.setWith(with);
			m.setType("tips");
			m.setDestroy("never_burn");
			m.setChatType("unstable");
			m.setSecurity("plain");
			m.setTime(time);
			String owner = (String)properties.get("message.prop.unstablechatowner");
			m.setUnStableChatOwner(owner);
		}else if ("burn_message".equals(body)) {//burn chat screenshot msg
            m.setUniqueId(uniqueId);
            m.setDir("recv_message");
            m.setFrom(jid);
            m.setWith(with);
            m.setChatType("single");
            m.setType("tips");
            m.setDestroy("never_burn");
            m.setSecurity("plain");
            m.setTime(time);
        }
        if (timestamp == null || timestamp.isEmpty()) {
            timestamp = DateUtils.dateToStr(time);
        }
        m.setTimestamp(timestamp);

		if ("single_chat".equals(body)) {
			m.setContent(StringUtils2.getStrByResId(R.string.you_recv_a_screenshot_single));
		}else if ("unstable_chat".equals(body)) {
			m.setContent(StringUtils2.getStrByResId(R.string.you_recv_a_screenshot_unstable));
		}else if ("burn_message".equals(body)) {
            m.setContent(StringUtils2.getStrByResId(R.string.you_recv_a_screenshot_burn));
        }
		// For our own screenshots the direction and text are replaced, whatever the body was.
		if (isMe) {
			m.setDir("send_message");
			m.setContent(StringUtils2.getStrByResId(R.string.you_send_a_screenshot));
		}
		m.setStatus("success");
		return m;
	}
	public static ChatMessage parseGroupScreenShotMessage(Message message){
		Map<String, Object> properties = JivePropertiesManager.getProperties(message);
		String jid	 		= getJid(message, true);
		String time = (String)properties.get("message.prop.time");
		String with = (String)properties.get("message.prop.with");
		String chatType = (String)properties.get("message.prop.chattype");
		String uniqueId = (String)properties.get("message.prop.id");
        String timestamp = (String)properties.get("message.prop.timestamp");

        String seqNo = (String)properties.get("message.prop.seqNo");

		String body = message.getBody();
        long iSeqNo = -1;
        try{
            iSeqNo = Long.parseLong(seqNo);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w("MessageManager","this message is:"+message.toXML());
        }
		ChatMessage m = new ChatMessage();
        m.setmSeqNO(iSeqNo);
		m.setUniqueId(uniqueId);
		m.setDir("recv_message");
		m.setFrom(jid);
		m.setWith(with);

		m.setType("tips");
		m.setDestroy("never_burn");
		m.setChatType(chatType);
		m.setSecurity("plain");
		// For known bodies the chat type from the property is replaced by "group".
		if ("group_chat".equals(body)) {
			m.setChatType("group");
			m.setContent(StringUtils2.getStrByResId(R.string.you_recv_a_screenshot_group));
		}else if ("burn_message".equals(body)) {
            m.setChatType("group");
            m.setContent(StringUtils2.getStrByResId(R.string.you_recv_a_screenshot_burn));
        }
		m.setStatus("success");
		// Unlike the single-chat parser, a missing time falls back to local time here.
		if (time ==null||time.length() == 0) {
			 time= DateUtils.getCurDateStr();
			 Logger.e("MessageManager","time is error!  local time:"+time);
		}
        if (timestamp == null || timestamp.isEmpty()) {
            timestamp = DateUtils.dateToStr(time);
        }
		m.setTime(time);
        m.setTimestamp(timestamp);
		return m;
	}

	/**
	 * With fainThreading, a conference JID that has a resource is mapped from that resource (the
	 * member name) to a JID. Any other JID just loses its resource.
	 */
	public static String getJid(Stanza packet,boolean fainThreading) {
		return getJid(packet.getFrom(),fainThreading);
	}

	public static String getJid(Jid user, boolean fainThreading) {
		String jid = user.toString();
		if (fainThreading) {
			if (jid.contains("@conference.")&& jid.contains("/")) {
				String jname = jid.split("/")[1];
				jid = StringUtils2.getJidByName(jname);
			}else{
				jid = jid.split("/")[0];
			}
		}
		return jid;
	}
	/**
	 * Returns null when there is no sender or the sender has no resource part.
	 */
	public static String getResource(Stanza packet) {
		Jid from = packet.getFrom();
		String resource = null;
		if (from != null) {
			String jid = from.toString();
			if (jid.contains("/")) {
				resource = jid.split("/")[1];
			}
		}
		return resource;
	}
	public static Object getProperty(Stanza packet, String key){
		return JivePropertiesManager.getProperty(packet, key);
	}
	public static void addProperty(Stanza packet, String name, Object value){
		JivePropertiesManager.addProperty(packet, name, value);
	}
	public static String getStringProperty(Stanza packet, String key){
		return  (String) MessageManager.getProperty(packet, key);
	}

    private static ChatMessage parseMessage(Message message) {
        Map<String, Object> properties = JivePropertiesManager.getProperties(message);
        String from        = MessageManager.getJid(message, true);
        String userName = AppConfigManager.getInstance().getUsername();
        String otherName = from.split("@")[0];
				
		String time     = (String)properties.get("message.prop.time");
		String with     = (String)properties.get("message.prop.with");
		String destroy	= (String)properties.get("message.prop.destroy");
        String attention = (String)properties.get("message.prop.attention");
        String security	= (String)properties.get("message.prop.security");
        String chatType	= (String)properties.get("message.prop.chattype");
        String msgType	= (String)properties.get("message.prop.ctrl.msgtype");
        String uniqueId 	= (String)properties.get("message.prop.id");
		String aKey 		= (String)properties.get("message.prop.akey");
        String timestamp = (String)properties.get("message.prop.timestamp");
        String be_at_jids= (String)properties.get("message.prop.at");
        String source_device = (String)properties.get("message.prop.source_device");
		String replyUniqueId = (String)properties.get("message.prop.ref_uid");
        String replySource = (String)properties.get("message.prop.ref_src");
        String replyBody = (String)properties.get("message.prop.ref_body");
        String replyHead = (String) properties.get("message.prop.ref_original_msg_head");
        String replyMsgType = (String)properties.get("message.prop.ref_original_msg_type");
        String seqNo    = (String)properties.get("message.prop.seqNo");

        ChatMessage msg = new ChatMessage();
        msg.setUniqueId(uniqueId);

        // The sender's local part equals our own username, so this copy came from another of our
        // own devices. It is stored as sent and already read.
        boolean isMe =userName.equals(otherName);
        if (isMe) {
            msg.setDir("send_message");
			msg.setReadStatus("read");
        }else {
            msg.setDir("recv_message");
        }

        long encryptVer = -1;
        Object o = properties.get("message.prop.encryptVer");
        if (o instanceof Long) {
            encryptVer = ((Long) o).longValue();
        } else if (o instanceof String) {
            encryptVer = Long.parseLong((String) o);
        }

        // A missing or non-numeric seqNo leaves -1.
        long iSeqNo = -1;
        try{
            iSeqNo = Long.parseLong(seqNo);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w("MessageManager","this message is:"+message.toXML());
        }
        msg.setmSeqNO(iSeqNo);
        msg.setFrom(from);
        msg.setWith(with);
        msg.setDestroy(destroy);
        msg.setmAttention(attention);
        msg.setFromHD(source_device);
        // An "attention" message is treated as mentioning only the current user, and any at-list
        // that was sent is replaced.
        if ("attention".equals(attention)) {
             String currentUid = AppConfigManager.getInstance().getUsername();

             be_at_jids = "[\"" +  currentUid + "\"]";
        }
        try {
            msg.setmBeAtJidsList((JSONArray) JSONArray.parse(be_at_jids));
        } catch (JSONException e) {
            Logger.w("MessageManager","receive one at_message,parse be at jids failed");
        }
        msg.setChatType(chatType);
        msg.setSecurity(security);
        boolean send_encrypt = "encryption".equals(msg.getSecurity());
        // This sets the AKey type. The security value it writes is then overwritten again in each
        // branch below.
        MessageManager.setSecurity(msg,send_encrypt);

		String plainTextContent = "";
        msg.setContent(plainTextContent);
        // Falls back to local time when the sender gave none. A missing timestamp is then derived
        // from that time.
        if (time ==null||time.length() == 0) {
        	 time= DateUtils.getCurDateStr();
        	 Logger.e("MessageManager","time is error!  local time:"+time);
        }
        if (timestamp == null || timestamp.isEmpty()) {
            timestamp = DateUtils.dateToStr(time);
        }
        msg.setTime(time);
        msg.setTimestamp(timestamp);
        
        msg.setType(msgType);
        
        if (security == null) {
			Logger.w("MessageManager", "this illegal message" + message.toXML());
        }
        String plainContent = null;
        String replyPlainBody = null;
        String replyMsgHead = null;
        if ((send_encrypt)) {
        	User curAccount = UserManager.getInstance().getUserMe();
            // Encrypted messages are dropped while the account has no binding ID.
            if(TextUtils.isEmpty(curAccount.getBindingID())) {
                Logger.i("MessageManager", "receive encryption file message but no binding, ignore it." + message.toXML());
                return null;
            }

            AKey workingAKey = AKeyManager.getInstance().getWorkingAKey();
            if (workingAKey != null) {
                try {
                    User u;
                    boolean e2e_mode = (encryptVer == 1);
                    if (isMe) {
                        u = UserManager.getInstance().getUserMe();
                    } else {
                        u = UserManager.getInstance().getUserInfoByName(otherName,e2e_mode,!e2e_mode);
                    }
					// The group is looked up in both modes, and a missing group drops the message.
					// A null with throws here and is caught below, so the message is dropped too.
					String groupSimpleName = with.split("@", 2)[0];
					Group g = GroupManager.getInstance().getGroupbySimplename(groupSimpleName);
                    if(u == null) {
						Logger.w("MessageManager", "this guy do not in this group,ignore this message" + message.toXML());
                        return null;
                    }
                    if (g == null) {
						Logger.w("MessageManager", "g is null so will ignore this msg");
                        return null;
                    }
                    msg.setSecurity(security);
                    //如果这条消息的加密版本号为1，则按端到端加密消息的方式解密
                    if (e2e_mode) {
                        msg.setEncryptVer(encryptVer);
                        // In end-to-end mode the body is Base64 of a serialized E2EMessage. The
                        // decrypted array holds content, then the reply body, then the reply head.
                        // Shorter arrays leave the reply parts null.
                        byte[] e2eMessageInBytes = ak.codec.Base64Codec.decode(message.getBody());
                        msg.setE2EMessage(Akeychat.E2EMessage.parseFrom(e2eMessageInBytes));
                        String[] parsed_payload = AKeyManager.getInstance().decryptGroup(g,msg,replyBody, replyHead);
						if (parsed_payload == null) {
							Logger.w("MessageManager", "encrypted data is null so ignore this msg");
							return null;
						}
                        plainContent = parsed_payload[0];
                        int len = parsed_payload.length;
                        if (len > 1) {
                            replyPlainBody = parsed_payload[1];
                        }
                        if (len > 2) {
                            replyMsgHead = parsed_payload[2];
                        }
                    } else {
                        if (TextUtils.isEmpty(aKey)) {
                        }
                        plainContent = AKeyManager.getInstance().decryptData(u,message.getBody(),aKey).trim();
                        if (!TextUtils.isEmpty(replyBody)) {
                            replyPlainBody = AKeyManager.getInstance().decryptData(u,replyBody,aKey).trim();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
			} else {
				// With no working AKey the ciphertext is kept as content, and the message is
				// stored hidden with security raw_encryption.
				plainContent = message.getBody();
				msg.setSecurity("raw_encryption");
				msg.setStatus("hide");
				if (!TextUtils.isEmpty(replyBody)) {
					replyPlainBody = replyBody;
				}
			}
		} else {
			plainContent = message.getBody();
			Logger.i("MessageManager", "not encryption");
			msg.setSecurity(security);

            if (!TextUtils.isEmpty(replyBody)) {
                replyPlainBody = replyBody;
            }
        }

		msg.setContent(plainContent);

        // This tests the security property as received, not the value written to msg above.
        if (!"raw_encryption".equals(security)) {
			Attachment att = Attachment.loads(plainContent);
			if (att == null) {
				Logger.w("MessageManager", "att is null");
				return null;
			}
			if (!TextUtils.isEmpty(replyUniqueId) && !TextUtils.isEmpty(replySource) && !TextUtils.isEmpty(replyPlainBody)) {
				String replyTargetJid = AppConfigManager.getInstance().getUsername();
				if (replyTargetJid.equals(replySource.split("@", 2)[0])) {
					msg.setReplyInfo("replyMe");
				}
				MessageManager.applyReplyInfo(msg, att, replyUniqueId, replySource, replyPlainBody, replyMsgType, replyMsgHead);
			}
			if ("image".equals(msgType) || "video".equals(msgType)) {
				// with is used as a folder name for media paths, so it must be one path segment.
				if (!isSingleSegment(with)) {
					Logger.w("MessageManager", "invalid with for media message, ignore it");
					return null;
				}
				// The origin URI is kept only when anti-shot is 1. In that case the image file is
				// named from the origin key instead of the key.
				if (att.getAntiShot() != 1) {
					att.setOriginUri("");
				}
				String thumbPath;
				if ("video".equals(msgType)) {
					thumbPath = FileUtils.getVideoPathByWith(with);
					if ("recv_message".equals(msg.getDir())) {
						msg.setContent(StringUtils2.getStrByResId(R.string.get_a_video));
					} else {
						msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_video));
					}
					att.setSrcUri(FileUtils.getVideoPathByWith(with) + att.getKey() + ".decr");
				} else {
					thumbPath = FileUtils.getImagePathByWith(with);
					if (att.getOriginTextLen() != 0) {
						if ("recv_message".equals(msg.getDir())) {
							msg.setContent(StringUtils2.getStrByResId(R.string.get_a_text_message));
						} else {
							msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_text));
						}
					} else {
						if ("recv_message".equals(msg.getDir())) {
							msg.setContent(StringUtils2.getStrByResId(R.string.get_a_picture));
						} else {
							msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_picture));
						}
					}
					String fileName = BitmapUtils.getLocalSrcImageNameByKey(att.getAntiShot() == 1 ? att.getOriginKey() : att.getKey());
					att.setSrcUri(FileUtils.getImagePathByWith(with) + fileName);
				}
				String thumbName = BitmapUtils.getLocalSrcImageNameByKey(att.getThumbKey());
				att.setThumbUri(thumbPath + thumbName + ".decr");
				// The attachment keys come from the message, so both built paths must resolve
				// under the media folder for this chat, or the whole message is dropped. For
				// video, the source and thumb share the video folder.
				if (!isWithinDir(thumbPath, att.getSrcUri()) || !isWithinDir(thumbPath, att.getThumbUri())) {
					Logger.w("MessageManager", "invalid attachment key, ignore this msg");
					return null;
				}
				msg.setAttachment(att);
				msg.setStatus("success");
				return msg;
			} else if ("audio".equals(msgType)) {
				if ("recv_message".equals(msg.getDir())) {
					msg.setContent(StringUtils2.getStrByResId(R.string.get_a_voice));
				} else {
					msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_voice));
				}
				// Only encrypted audio gets the ".decr" suffix. Other security values leave the
				// source URI unset and skip the path check.
				if ("encryption".equals(security)) {
					att.setSrcUri(FileUtils.getAudioPathByWith(with) + BitmapUtils.getLocalSrcImageNameByKey(att.getKey()) + ".decr");
				} else if ("plain".equals(security)) {
					att.setSrcUri(FileUtils.getAudioPathByWith(with) + BitmapUtils.getLocalSrcImageNameByKey(att.getKey()));
				} else {
					Logger.w("MessageManager", "other security type:" + security);
				}
				if (("encryption".equals(security) || "plain".equals(security))
						&& (!isSingleSegment(with) || !isWithinDir(FileUtils.getAudioPathByWith(with), att.getSrcUri()))) {
					Logger.w("MessageManager", "invalid audio attachment path, ignore this msg");
					return null;
				}
			} else if ("file".equals(msgType)) {
				if ("recv_message".equals(msg.getDir())) {
					msg.setContent(StringUtils2.getStrByResId(R.string.get_a_file));
				} else {
					msg.setContent(StringUtils2.getStrByResId(R.string.you_send_a_file));
				}

				// File content is not fetched here, so it starts as not downloaded. A thumb path
				// is only built when a thumb key is present.
				att.setFileStatus("undownload");
				if (!TextUtils.isEmpty(att.getThumbKey())) {
					if ("encryption".equals(security)) {
						att.setThumbUri(FileUtils.getUserFilePath() + BitmapUtils.getLocalSrcImageNameByKey(att.getThumbKey()) + ".decr");
					} else if ("plain".equals(security)) {
						att.setThumbUri(FileUtils.getUserFilePath() + BitmapUtils.getLocalSrcImageNameByKey(att.getThumbKey()));
					}
					if (("encryption".equals(security) || "plain".equals(security))
							&& !isWithinDir(FileUtils.getUserFilePath(), att.getThumbUri())) {
						Logger.w("MessageManager", "invalid file thumb key, ignore this msg");
						return null;
					}
				}
			}
			msg.setAttachment(att);
		}
        if (!"raw_encryption".equals(security)) {
            msg.setStatus("success");
        } 
			
        return msg;
	}

    /**
     * Returns true for null, so callers that only need to reject bad names let a missing value
     * through. Otherwise the name must be a single path element with no separator, and not "." or
     * "..", so that it can be appended to a directory.
     */
    private static boolean isSingleSegment(String name) {
        return name == null || (name.equals(new File(name).getName()) && !".".equals(name) && !"..".equals(name));
    }

    /**
     * Resolves both paths canonically, so ".." parts and symlinks are settled before comparing.
     * The separator is appended before the prefix test so that a base of "/a/b" does not accept
     * "/a/bc". Null input or an I/O failure counts as outside.
     */
    private static boolean isWithinDir(String dir, String path) {
        if (dir == null || path == null) {
            return false;
        }
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static void setSecurity(ChatMessage msg, boolean encrypt) {
        if (encrypt) {
            msg.setSecurity("encryption");
            AKey workingAKey = AKeyManager.getInstance().getWorkingAKey();
            // Falls back to the type "akey.sw" when no AKey is working.
            msg.setAKeyType(workingAKey != null ? workingAKey.getType() : "akey.sw");
        } else {
            msg.setSecurity("plain");
            msg.setAKeyType(null);
        }
    }

    private static void applyReplyInfo(ChatMessage msg, Attachment att, String replyUniqueId, String replySource, String replyPlainBody, String replyMsgType, String replyMsgHead) {
        if (!TextUtils.isEmpty(replyUniqueId) && !TextUtils.isEmpty(replySource) && !TextUtils.isEmpty(replyPlainBody)) {
            Logger.i("MessageManager", "recv reply-message and package local message.");
            // The quoted message type is taken from the property, then from the locally stored
            // message with that unique id, and otherwise defaults to "file".
            if (TextUtils.isEmpty(replyMsgType)) {
                ChatMessage msgQuote = MessageManager.getInstance().getOneMessageByUniqueId(replyUniqueId);
                if (null != msgQuote) {
                    replyMsgType = msgQuote.getType();
                    Logger.i("MessageManager", "find local replyMsg, and its type is " + replyMsgType);
                }
            }
            if (TextUtils.isEmpty(replyMsgType)) {
                replyMsgType = "file";
                Logger.i("MessageManager", "not find local replyMsg, default type is file");
            }
            att.setRefUid(replyUniqueId);
            att.setRefSrc(replySource);
            att.setRefMsgType(replyMsgType);
            if (!TextUtils.isEmpty(replyMsgHead)) {
                // The reply head arrives as a hex string and is stored as bytes.
                att.setRefMsgHead(util.EmptyStrings.hexString2Bytes(replyMsgHead));
            }
			// A reply body that parses as an attachment is stored in its dumped form. Anything
			// else is stored as the raw string.
			Attachment replyAtt = Attachment.loads(replyPlainBody);
			if (null != replyAtt) {
				att.setRefBody(replyAtt.dumps(true));
			} else {
                att.setRefBody(replyPlainBody);
            }

			msg.setAttachment(att);
		}
	}
}
