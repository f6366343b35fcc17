package ak.im.sdk.manager;

import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.AppConfigManager;
import ak.codec.Base64Codec;
import util.EmptyStrings;
import ak.db.DataBaseHelper;
import ak.event.ToastEvents;
import ak.messaging.ConfigHolder;
import app.im.AppContext;
import app.im.R;
import app.im.module.AttachDownloadBean;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.IMMessage;
import app.im.module.MessageBuilder;
import app.im.module.User;
import app.utils.AKeyChatUtils;
import app.utils.DateUtils;
import app.utils.EventBusUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.StringUtils2;

import android.content.ContentValues;
import android.net.Uri;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;

/**
 * Builds outgoing ChatMessage objects for each content type and parses group vote and review
 * packets. It also keeps a static cache of vote and review attachment paths.
 */
public class ChatHistoryManager {
    private static ConfigHolder configHolder = null;
    /**
     * Presets content type "card" so the builder can later be routed to the card generator.
     */
    public static MessageBuilder generateDefaultCardMessageBuilder(String name,String body){
        MessageBuilder builder = createDefaultBuilder();
        builder.setMessageContentType("card")
                .setCardName(name)
                .setContent(body);
        return builder;
    }
    /**
     * Presets content type "video" with the source and thumbnail paths.
     */
    public static MessageBuilder generateDefaultVideoMessageBuilder(String srcPath,String thumbUri){
        MessageBuilder builder = createDefaultBuilder();
        builder.setMessageContentType("video")
                .setSrcPath(srcPath)
                .setThumbnailPath(thumbUri);
        return builder;
    }
    /**
     * 生成一个默认的MessageBuilder用以做一些其他类型消息的快速创建
     * */
    public static MessageBuilder generateDefaultFileMessageBuilder(String srcPath,boolean isImage){
        MessageBuilder builder = createDefaultBuilder();
        builder.setMessageContentType("file")
                .setSrcPath(srcPath)
                .setImageFile(isImage);
        return builder;
    }
    /**
     * 生成一个默认的MessageBuilder用以做一些其他类型消息的快速创建
     * */
    public static MessageBuilder generateDefaultAudioMessageBuilder(String srcPath,int voiceLength){
        MessageBuilder builder = createDefaultBuilder();
        builder.setMessageContentType("audio")
                .setSrcPath(srcPath)
                .setAudioLen(voiceLength);
        return builder;
    }

    /**
     * Unpacks the builder into the explicit-argument overload. The destroy and destroy type values
     * are passed as separate arguments.
     */
    public static ChatMessage generateOneImageMessage(MessageBuilder builder){
        return generateOneImageMessage(
                builder.getSrcFilePath(),
                builder.getWith(),
                builder.getChatType(),
                builder.getAttention(),
                builder.getDestroy(),
                builder.getNoshotLength(),
                builder.getDestroyType(),
                builder.getReplyedMessage());
    }
    public static ChatMessage generateOneVideoMessage(MessageBuilder builder){
        ChatMessage message = new ChatMessage();
        long curTime = DateUtils.getRightTime();
        boolean ifEncryption = AKeyChatUtils.needEncryption(builder.getChatType(), builder.getWith());
        message.setReadStatus("read");
        message.setDir("send_message");
        message.setFrom(UserManager.getInstance().getUserMe().getJID());
        message.setType("video");
        String destroyType = builder.getDestroy();
        // "antiShot" is stored as "burn_after_read". Every other destroy value, including null, is
        // stored unchanged.
        if ("antiShot".equals(destroyType)) {
            message.setDestroy("burn_after_read");
        } else {
            message.setDestroy(destroyType);
        }
        message.setmAttention(builder.getAttention());
        message.setContent(StringUtils2.getStrByResId(R.string.you_send_a_video));
        message.setTime(DateUtils.getDate(curTime));
        message.setTimestamp(String.valueOf(curTime));
        message.setSecurity(ifEncryption ? "encryption" : "plain");
        // The encryption version is set only for encrypted messages. Plain ones leave it unset.
        if (ifEncryption) {
            message.setEncryptVer(1l);
        }
        setSecurity(message, ifEncryption);
        message.setChatType(builder.getChatType());
        message.setWith(builder.getWith());
        Attachment videoAttachment = new Attachment();
        videoAttachment.setSrcUri(builder.getSrcFilePath());
        videoAttachment.setThumbUri(builder.getThumbnailPath());
        inflateReplyContent(videoAttachment, builder.getReplyedMessage());
        videoAttachment.setFileStatus("download");
        message.setAttachment(videoAttachment);
        // Generated after all other fields are set, so it sees their final values.
        message.setUniqueId(StringUtils2.genMessageUniqueId(message));
        return message;
    }

    /**
     * 构造一个文件类型的聊天消息
     *
     * @param srcUri      文件源地址
     * @param with        消息的接收方
     * @param chatType    单聊/群聊/渠道/平台
     * @param destroyType 阅后即焚的类型/保密/公开
     * @param attention   阅后不焚的标注
     * @param isImage 是否是复选图片
     */
    public ChatMessage generateOneFileMessage(Uri srcUri, String with, String chatType
            , String destroyType, String attention, ChatMessage replayedMessage,boolean isImage){
        // A string that is not a valid file path, such as a content uri, is resolved to a path
        // through FileUtils.getPath.
        String abSoluteP= srcUri.toString();
        if (!FileUtils.checkPathValid(abSoluteP)) {
            abSoluteP = FileUtils.getPath(AppContext.get(), srcUri);
        }
        Logger.i("MessageManager","send file uri: " + srcUri + ", destroy: " + destroyType + " to: " + with+",abp:"+abSoluteP);
        return generateOneFileMessage(abSoluteP,with,chatType,destroyType,attention,replayedMessage,isImage);
    }
    public ChatMessage generateOneFileMessage(String srcUri, String with, String chatType
            , String destroyType, String attention, ChatMessage replayedMessage,boolean isImage){
        ChatMessage message = new ChatMessage();
        long curTime = DateUtils.getRightTime();
        boolean ifEncryption = AKeyChatUtils.needEncryption(chatType, with);
        message.setReadStatus("read");
        message.setDir("send_message");
        message.setFrom(UserManager.getInstance().getUserMe().getJID());
        message.setType("file");
        if ("antiShot".equals(destroyType)) {
            message.setDestroy("burn_after_read");
        } else {
            message.setDestroy(destroyType);
        }
        if (ifEncryption) {
            message.setEncryptVer(1l);
        }
        message.setmAttention(attention);
        message.setContent(StringUtils2.getStrByResId(R.string.you_send_a_file));
        message.setTime(DateUtils.getDate(curTime));
        message.setTimestamp(String.valueOf(curTime));
        message.setSecurity(ifEncryption ? "encryption" : "plain");
        setSecurity(message, ifEncryption);
        message.setChatType(chatType);
        message.setWith(with);
        Attachment fileAttachment = new Attachment();
        fileAttachment.setSrcUri(srcUri);
        File file = new File(srcUri);
        // Size is recorded only when a file exists at this path; otherwise it stays unset.
        if (file.exists()) {
            fileAttachment.setSize(String.valueOf(file.length()));
            fileAttachment.setSrcUri(srcUri);
        }
        fileAttachment.setFileStatus("download");
        inflateReplyContent(fileAttachment, replayedMessage);
        message.setAttachment(fileAttachment);
        if(isImage){
            message.setImageFile(true);
            //缩略图路径
            fileAttachment.setThumbUri(FileUtils.getGlobalCachePath()+FileUtils.getFileNameByPath(srcUri)+".thumb");
        }else{
            message.setImageFile(false);
        }
        message.setUniqueId(StringUtils2.genMessageUniqueId(message));
        return message;
    }
    public static ChatMessage generateOneCardMessage(MessageBuilder builder){
        String content = builder.getContent();
        String name = builder.getCardName();
        ChatMessage reply_msg = builder.getReplyedMessage();
        String ab = null;
        User userme = null;
        JSONObject js = new JSONObject();
        // A non-empty content from the builder is used as-is, and none of the card JSON below is
        // built.
        if(TextUtils.isEmpty(content)) {
            // Only the part before the first "@" is kept for lookups, so "abc@host" gives "abc". A
            // name without "@" is used whole.
            if (name.contains("@")) {
                String subStrs[] = name.split("@");
                ab = subStrs[0];
            } else {
                ab = name;
            }
            // A name containing "_" is treated as a group card. Group cards store the short name,
            // while single and channel cards store the full name.
            if (name.contains("_")) {//群
                Group gp = GroupManager.getInstance().getGroupbySimplename(ab);
                if (gp != null && ab != null) {
                    js.put("name", ab);
                    js.put("nickname", gp.getNickName());
                    js.put("akeyid", gp.getAkeyId());
                    js.put("photo_thumb_url", gp.getAvatarUrl());
                    js.put("card_type", "group");
                    builder.setCardAKeyID(gp.getAkeyId())
                            .setCardNickname(gp.getNickName())
                            .setCardType("group")
                            .setCardAvatarUrl(gp.getAvatarUrl());
                } else {//没有加入的群不能发安全卡
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(
                            StringUtils2.getStrByResId(R.string.exclude_in_group_cannt_snd_card_msg)));
                    return null;
                }
            } else {
                // Channel cards take nickname, akeyid and avatar straight from the builder, with
                // no contact lookup.
                if(!"channel".equals(builder.getCardType())){
                    String eqStr = AppConfigManager.getInstance().getUsername();
                    // A card for one's own account comes from the local user record. Any other
                    // user must be found through getUserInfoByName, or the send is refused with a
                    // toast.
                    if (eqStr.equals(ab)) {
                        userme = UserManager.getInstance().getUserMe();
                        if (userme != null) {
                        } else {
                            Logger.w("MessageManager","unknow error,send card failed");
                            return null;
                        }
                    } else {
                        userme = UserManager.getInstance().getUserInfoByName(ab,false,false);
                        if(userme != null){
                        }else{
                            Logger.w("MessageManager","unknow error:"+ab);
                            EventBusUtils.sendEvent(ToastEvents.newToastEvent(
                                    StringUtils2.getStrByResId(R.string.not_friend_ship_snd_card_msg_failed)));
                            return null;
                        }
                    }
                    js.put("name", name);
                    js.put("nickname", userme.getDisplayNickName());
                    js.put("akeyid", userme.getAkeyId());
                    js.put("photo_thumb_url", userme.getHeadImgThumb());
                    js.put("card_type", "single");

                    builder.setCardAKeyID(userme.getAkeyId())
                            .setCardNickname(userme.getNickName())
                            .setCardType("single")
                            .setCardAvatarUrl(userme.getHeadImgThumb());
                }else{
                    js.put("name", name);
                    js.put("nickname", builder.getCardNickname());
                    js.put("akeyid", builder.getCardAKeyID());
                    js.put("photo_thumb_url", builder.getCardAvatarUrl());
                    js.put("card_type", "channel");
                }
            }
            content = js.toString();
        }
        ChatMessage message = new ChatMessage();
        boolean isEncryption = AKeyChatUtils.needEncryption(builder.getChatType(), builder.getWith());
        message.setReadStatus("read");
        message.setDir("send_message");
        message.setFrom(UserManager.getInstance().getUserMe()
                .getJID());
        message.setType("card");
        // Cards never burn, whatever destroy value the builder holds.
        message.setDestroy("never_burn");
        message.setmAttention(builder.getAttention());
        message.setContent(content);
        // The card fields are parsed back from the JSON content, so content and card info always
        // agree.
        message.loadsCardInfo(content);
        // Time and timestamp come from two separate clock reads here, unlike the file, audio and
        // video builders, which share one curTime.
        message.setTime(DateUtils.getDate(DateUtils.getRightTime()));
        message.setTimestamp(DateUtils.getRightTime() + "");
        message.setSecurity(isEncryption ? "encryption" : "plain");
        if (isEncryption) {
            message.setEncryptVer(1l);
        }
        setSecurity(message, isEncryption);
        message.setChatType(builder.getChatType());
        message.setWith(builder.getWith());

        // The unique id is generated before the reply attachment is attached, so its computation
        // sees a message without one.
        message.setUniqueId(StringUtils2.genMessageUniqueId(message));
        if(reply_msg != null){
            Attachment fileAttachment = new Attachment();
            inflateReplyContent(fileAttachment,reply_msg);
            message.setAttachment(fileAttachment);
        }
        return message;
    }

    public static ChatMessage generateOneShareWebMessage(MessageBuilder builder){
        ChatMessage reply_msg = builder.getReplyedMessage();

        ChatMessage message = new ChatMessage();
        Akeychat.AKWebShare.Builder builder1 = Akeychat.AKWebShare.newBuilder();
        builder1.setTitle(builder.getWebTitle());
        builder1.setDescription(builder.getWebDes());
        builder1.setWebUrl(builder.getWebUrl());
        builder1.setWebLogoUrl(builder.getWebThumbUrl());
        builder1.setAppId(builder.getAppId());
        builder1.setAppName(builder.getAppName());
        builder1.setAppSmallIcon(builder.getAppIcon());
        Akeychat.AKWebShare share = builder1.build();
        // Content is the Base64 of the serialized AKWebShare, and loadShareInfoFromContent decodes
        // that same string.
        String content = Base64Codec.encodeBytes(share.toByteArray());
        boolean isEncryption = AKeyChatUtils.needEncryption(builder.getChatType(), builder.getWith());
        message.setReadStatus("read");
        message.setDir("send_message");
        message.setFrom(UserManager.getInstance().getUserMe()
                .getJID());
        message.setType("webpage");
        // Shared web pages never burn, whatever destroy value the builder holds.
        message.setDestroy("never_burn");
        message.setmAttention(builder.getAttention());
        message.setContent(content);
        message.loadShareInfoFromContent(content);
        message.setTime(DateUtils.getDate(DateUtils.getRightTime()));
        message.setTimestamp(DateUtils.getRightTime() + "");
        message.setSecurity(isEncryption ? "encryption" : "plain");
        if (isEncryption) {
            message.setEncryptVer(1l);
        }

        setSecurity(message, isEncryption);
        message.setChatType(builder.getChatType());
        message.setWith(builder.getWith());

        message.setUniqueId(StringUtils2.genMessageUniqueId(message));
        if(reply_msg != null){
            Attachment fileAttachment = new Attachment();
            inflateReplyContent(fileAttachment,reply_msg);
            message.setAttachment(fileAttachment);
        }
        return message;
    }
    /**
     * The overloads taking explicit arguments are instance methods, so the static builder forms go
     * through the singleton.
     */
    public static ChatMessage generateOneFileMessage(MessageBuilder builder){
        return ChatHistoryManager.getInstance().
                generateOneFileMessage(
                        builder.getSrcFilePath(),
                        builder.getWith(),
                        builder.getChatType(),
                        builder.getDestroy(),
                        builder.getAttention(),
                        builder.getReplyedMessage(),builder.isImageFile());
    }
    public static ChatMessage generateOneAudioMessage(MessageBuilder builder){
        ChatHistoryManager manager = ChatHistoryManager.getInstance();
        return manager.generateOneAudioMessage(
                builder.getSrcFilePath(),
                builder.getWith(),
                builder.getChatType(),
                builder.getDestroy(),
                builder.getAttention(),
                builder.getAudioLen(),
                builder.getReplyedMessage());
    }
    public ChatMessage generateOneAudioMessage(final Uri srcUri, String with, String chatType, String destroyType,
                                             String attention, int audioLen,ChatMessage replyedMessage) {
        // Audio uris always go through FileUtils.getPath, with no direct-path check as in the file
        // variant.
        String abSoluteP = FileUtils.getPath(AppContext.get(), srcUri);
        Logger.i("MessageManager","send audio uri: " + srcUri + ", destroy: " + destroyType + " to: " + with+",abp:"+abSoluteP);
        return generateOneAudioMessage(abSoluteP,with,chatType,destroyType,attention,audioLen,replyedMessage);
    }
    public ChatMessage generateOneAudioMessage(String srcUri, String with, String chatType, String destroyType,
                                             String attention, int audioLen,ChatMessage replyedMessage) {
        ChatMessage message = new ChatMessage();
        long curTime = DateUtils.getRightTime();
        boolean ifEncryption = AKeyChatUtils.needEncryption(chatType, with);
        message.setReadStatus("read");
        message.setDir("send_message");
        message.setFrom(UserManager.getInstance().getUserMe().getJID());
        message.setType("audio");
        if ("antiShot".equals(destroyType)) {
            message.setDestroy("burn_after_read");
        } else {
            message.setDestroy(destroyType);
        }
        if (ifEncryption) {
            message.setEncryptVer(1l);
        }
        message.setmAttention(attention);
        message.setContent(StringUtils2.getStrByResId(R.string.you_send_a_voice));
        message.setTime(DateUtils.getDate(curTime));
        message.setTimestamp(String.valueOf(curTime));
        message.setSecurity(ifEncryption ? "encryption" : "plain");
        setSecurity(message, ifEncryption);
        message.setChatType(chatType);
        message.setWith(with);
        Attachment audioAttachment = new Attachment();
        audioAttachment.setSrcUri(srcUri);
        audioAttachment.setAudioLength(audioLen);
        inflateReplyContent(audioAttachment,replyedMessage);
        audioAttachment.setFileStatus("download");
        message.setAttachment(audioAttachment);
        message.setUniqueId(StringUtils2.genMessageUniqueId(message));
        return message;
    }
    public static void inflateReplyContent(Attachment src,ChatMessage srcReplay){
        if(srcReplay != null){
            src.setRefUid(srcReplay.getUniqueId());
            src.setRefSrc(srcReplay.getFrom());
            src.setRefBody(srcReplay.getContent());
            src.setRefMsgType(srcReplay.getType());
            // Only image, video, audio and file replies carry attachment data as the reference
            // body. Other types keep the plain content set above. The non-short-circuit |
            // evaluates all four comparisons, with the same result as ||.
            if("image".equals(srcReplay.getType())
            | "video".equals(srcReplay.getType())
            | "audio".equals(srcReplay.getType())
            | "file".equals(srcReplay.getType())){
               Attachment attachment =  srcReplay.getAttachment();
                if(attachment != null){
                    // The attachment is dumped and parsed back as a check. Only when the dump
                    // parses does it replace the reference body and add the replied message's E2E
                    // head; otherwise the reference body stays the replied message's content.
                    String ref_str = attachment.dumps(false);
                    attachment = Attachment.loads(ref_str);
                    if(attachment != null){
                        src.setRefBody(ref_str);
                        src.setRefMsgHead(srcReplay.getE2EHead().toByteArray());
                    }
                }

            }
        }
    }
    public static ChatMessage generateOneTextMessage(String content, String chatType, String with, String destroy,ChatMessage reply_msg,String attention){
        ChatMessage message = new ChatMessage();
        final boolean ifEncryption = AKeyChatUtils.needEncryption(chatType, with);
        long curTime = DateUtils.getRightTime();
        // unstable 类型只返回空消息
        if (!"unstable".equals(chatType)) {
            if (null != reply_msg) {
                Attachment fileAttachment = new Attachment();
                inflateReplyContent(fileAttachment, reply_msg);
                message.setAttachment(fileAttachment);
            }
            message.setReadStatus("read");
            message.setDir("send_message");
            message.setFrom(UserManager.getInstance().getUserMe()
                    .getJID());
            message.setType("text");
            message.setDestroy(destroy);
            message.setmAttention(attention);
            message.setContent(content);

            message.setTime(DateUtils.getDate(curTime));
            message.setTimestamp(String.valueOf(curTime));

            message.setSecurity(ifEncryption ? "encryption" : "plain");
            if (ifEncryption) {
                message.setEncryptVer(1l);
            }
            setSecurity(message, ifEncryption);
            message.setChatType(chatType);
            message.setWith(with);

            message.setUniqueId(StringUtils2.genMessageUniqueId(message));
        }
        return message;
    }
    public static ChatMessage generateOneArticleMessage(IMMessage.ArticleMsgInfo info,String chatType,String with){
        // A null info or an empty chatType or with returns null. The single info is wrapped in a
        // one-element list.
        if((info == null) | (TextUtils.isEmpty(chatType) | TextUtils.isEmpty(with))){
            Logger.w("MessageManager","illegal params,info:"+info+",chatType:"+chatType+",with:"+with);
            return null;
        }
        ArrayList<IMMessage.ArticleMsgInfo> list = new ArrayList<>(1);
        list.add(info);
        return generateOneArticleMessage(list,chatType,with);
    }
    public static ChatMessage generateOneArticleMessage(ArrayList<IMMessage.ArticleMsgInfo> list,String chatType,String with){
        // A null or empty list returns null, so no empty articles message is ever built.
        if(list == null || list.size() == 0){
            Logger.w("MessageManager","illegal infos:"+list);
            return null;
        }
        final boolean ifEncryption = AKeyChatUtils.needEncryption(chatType, with);
        ChatMessage current_msg = new ChatMessage();
        current_msg.setType("articles");
        Akeychat.Articles.Builder articles_builder = Akeychat.Articles.newBuilder();
        List<Akeychat.Article> article_list = new ArrayList<>();
        for (IMMessage.ArticleMsgInfo articleMsgInfo : list) {
            Akeychat.Article.Builder article = Akeychat.Article.newBuilder();
            article.setArticleId(articleMsgInfo.articleId);
            article.setChannelInnerId(articleMsgInfo.channelInnerId);
            article.setTitle(articleMsgInfo.title);
            article.setDigest(articleMsgInfo.digest);
            article.setTitleImgKey(articleMsgInfo.titleImgKey);
            article_list.add(article.build());
        }
        articles_builder.addAllArticles(article_list);

        current_msg.setWith(with);
        current_msg.setDir("send_message");
        current_msg.setReadStatus("read");
        // Article messages are marked "success" at creation, unlike the other builders here.
        current_msg.setStatus("success");
        current_msg.setSecurity(ifEncryption ? "encryption" : "plain");
        setSecurity(current_msg, ifEncryption);
        current_msg.setDestroy("never_burn");
        current_msg.setChatType(chatType);
        current_msg.setTimestamp(DateUtils.getRightTime()+"");
        current_msg.setTime(DateUtils.getCurDateStr());
        // The sender JID is derived from the account username rather than from getUserMe.
        current_msg.setFrom(StringUtils2.getJidByName(AppConfigManager.getInstance().getUsername()));
        current_msg.setUniqueId(StringUtils2.genMessageUniqueId(current_msg));

        // Content is the Base64 of the serialized Articles protobuf, holding one Article per entry
        // in list order.
        current_msg.setContent(Base64Codec.encodeBytes(articles_builder.build().toByteArray()));
        return current_msg;
    }

    public static ChatMessage generateOneTextMessage(MessageBuilder builder){
        return generateOneTextMessage(builder.getContent(),
                builder.getChatType(),
                builder.getWith(),
                builder.getDestroy(),builder.getReplyedMessage(),builder.getAttention());
    }
    /**
     * Builds a ChatMessage from a group vote or review packet. Any exception in parsing, such as a
     * missing timestamp or a missing from value, makes this return null.
     */
    public static  ChatMessage parseGroupVoteReviewMessage(Message packet) {
        String body = packet.getBody();
        ChatMessage message = new ChatMessage();
        try {
            Map<String, Object> properties = JivePropertiesManager.getProperties(packet);

            Object fromObj = getJid(packet, true);
            // The sender's local part, before "@", is compared with our own username to decide the
            // direction.
            String[] from =((String)fromObj).split("@");
            String from_nushu = from[0];
            Object messageWithObj = properties.get("message.prop.with");

            String msgType = (String) properties.get("message.prop.ctrl.msgtype");
            String chatType = (String) properties.get("message.prop.chattype");
            String id = (String) properties.get("message.prop.id");
            String ts = (String) properties.get("message.prop.timestamp");
            String seqNo = (String)properties.get("message.prop.seqNo");
            long time = Long.parseLong(ts);
            final boolean ifEncryption = AKeyChatUtils.needEncryption(chatType, (String)messageWithObj);
            if (AppConfigManager.getInstance().getUsername().equals(from_nushu)) {
                message.setDir("send_message");
            }else {
                message.setDir("recv_message");
                // Only received messages get a read status. Sent ones leave it unset.
                message.setReadStatus("unread");
            }
            // A missing or malformed seqNo is not fatal. It is logged, and the message keeps -1.
            long seq_no = -1;
            try {
                seq_no = Long.parseLong(seqNo);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                Logger.w("MessageManager","this message is:"+packet.toXML());
            }

            message.setmSeqNO(seq_no);
            message.setFrom((String) fromObj);
            message.setType(msgType);
            message.setDestroy("never_burn");
            message.setmAttention(EmptyStrings.getEmptyString());
            // Content is filled only for muc_vote and muc_review. Any other control type leaves it
            // unset.
            if ("muc_vote".equals(msgType)) {
                message.setContent(body);
                message.loadVoteInfoFromContent(message.getContent());
            } else if ("muc_review".equals(msgType)) {
                message.setContent(body);
                message.loadReviewInfoFromContent(message.getContent());
            }
            message.setTime(DateUtils.getDate(time));
            message.setTimestamp(time + EmptyStrings.getEmptyString());
            message.setSecurity(ifEncryption ? "encryption" : "plain");
            setSecurity(message, ifEncryption);
            message.setChatType(chatType);
            message.setWith((String)messageWithObj);
            // The id is taken from the packet instead of being generated, so the same packet
            // always maps to the same unique id.
            message.setUniqueId(id);
            return message;
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

    /**
     * Caches and persists the download paths for a vote or review message. Key 0 or a null list is
     * rejected with a warning.
     */
    public static void addVoteOrReviewAttachPathList(long key, List<AttachDownloadBean> list) {
        if (key != 0L && list != null) {
            // The cache is created on first use with capacity 16.
            if (attachPathCache == null) {
                attachPathCache = new LongSparseArray<>(16);
            }
            int size = list.size();
            // Only bean.path is kept, in list order. An empty list stores "[]".
            JSONArray pathArray = new JSONArray(size);
            for (AttachDownloadBean bean : list) {
                pathArray.add(bean.path);
            }
            // A later call with the same key replaces the cached array, and the insert below adds
            // another simple_data row.
            attachPathCache.put(key, pathArray);
            // 同时持久化到 simple_data 表
            DataBaseHelper helper = getInstance().getDataBaseHelper();
            ContentValues values = new ContentValues();
            values.put("key", Long.valueOf(key));
            values.put("value", pathArray.toJSONString());
            helper.insert("simple_data", values);
        } else {
            Logger.w("MessageManager", "illegal params:" + key);
        }
    }

    /**
     * Shared by all callers and null until the first addVoteOrReviewAttachPathList call.
     */
    private static LongSparseArray<JSONArray> attachPathCache;

}
