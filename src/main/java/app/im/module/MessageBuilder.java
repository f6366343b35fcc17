/*
 * Collects the parts of a chat message: the target and chat type, text, file paths, a replied-to
 * message, card fields, web and app fields, audio length and destroy settings. Each setter stores
 * its value and returns this, so calls can be chained, and the getters give the values back to the
 * caller. No setter checks its value or clears other fields, so fields for different message kinds
 * can be set together.
 */
package app.im.module;

public class MessageBuilder {

    private String srcPath;
    private String thumbnailPath;

    private String with;
    private String chatType;
    private String content;
    /**
     * Stored by reference, without copying the message.
     */
    private ChatMessage replyedMessage;
    /**
     * False until setImageFile is called, and read back through isImageFile.
     */
    private boolean imageFile;
    private String cardName;
    private String cardAKeyID;
    /**
     * Zero until setTimestamp is called. The builder does not fill in the current time.
     */
    private long timestamp;
    /**
     * Starts as the empty string rather than null, though setAttention can still store null.
     */
    private String attention = "";
    private String cardNickname;
    private String cardAvatarUrl;
    private String cardType;

    /**
     * destroy and destroyType are separate strings, and setting one leaves the other unchanged.
     */
    private String destroy;

    private String messageContentType;

    private int audioLen;

    //web info
    private String webTitle;
    private String webUrl;
    private String webDes;
    private String webThumbUrl;
    //app info
    private String appId;
    private String appName;
    private String appIcon;


    //截屏长度
    private int noShotLength;

    private String destroyType;


    public String getContent() {
        return content;
    }

    public String getDestroyType() {
        return destroyType;
    }

    public int getNoshotLength() {
        return noShotLength;
    }

    public MessageBuilder setWith(String with) {
        this.with = with;
        return this;
    }

    public MessageBuilder setChatType(String chatType) {
        this.chatType = chatType;
        return this;
    }

    public MessageBuilder setContent(String content) {
        this.content = content;
        return this;
    }

    public MessageBuilder setAttention(String attention) {
        this.attention = attention;
        return this;
    }

    public MessageBuilder setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public MessageBuilder setSrcPath(String srcPath) {
        this.srcPath = srcPath;
        return this;
    }

    public MessageBuilder setCardName(String cardName) {
        this.cardName = cardName;
        return this;
    }

    public MessageBuilder setCardNickname(String cardNickname) {
        this.cardNickname = cardNickname;
        return this;
    }

    public MessageBuilder setCardAKeyID(String cardAKeyID) {
        this.cardAKeyID = cardAKeyID;
        return this;
    }

    public MessageBuilder setCardType(String cardType) {
        this.cardType = cardType;
        return this;
    }

    public MessageBuilder setCardAvatarUrl(String cardAvatarUrl) {
        this.cardAvatarUrl = cardAvatarUrl;
        return this;
    }

    public MessageBuilder setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
        return this;
    }

    public MessageBuilder setDestroy(String destroy) {
        this.destroy = destroy;
        return this;
    }


    /**
     * The capitalised parameter is only stored into messageContentType.
     */
    public MessageBuilder setMessageContentType(String ContentType) {
        this.messageContentType = ContentType;
        return this;
    }

    public MessageBuilder setReplyedMessage(ChatMessage replyedMessage) {
        this.replyedMessage = replyedMessage;
        return this;
    }

    public MessageBuilder setAudioLen(int audioLen) {
        this.audioLen = audioLen;
        return this;
    }

    public MessageBuilder setImageFile(boolean isImageFile) {
        this.imageFile = isImageFile;
        return this;
    }

    public MessageBuilder setNoShotLength(int noShotLength) {
        this.noShotLength = noShotLength;
        return this;
    }

    public MessageBuilder setDestroyType(String destroyType) {
        this.destroyType = destroyType;
        return this;
    }


    /**
     * Returns the value set through setSrcPath.
     */
    public String getSrcFilePath() {
        return srcPath;
    }

    public String getWith() {
        return with;
    }

    public String getDestroy() {
        return destroy;
    }

    public String getMessageContentType() {
        return messageContentType;
    }

    public String getChatType() {
        return chatType;
    }

    public String getAttention() {
        return attention;
    }

    public boolean isImageFile() {
        return imageFile;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }


    public ChatMessage getReplyedMessage() {
        return replyedMessage;
    }

    public String getCardName() {
        return cardName;
    }

    public String getCardAKeyID() {
        return cardAKeyID;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getCardNickname() {
        return cardNickname;
    }

    public String getCardAvatarUrl() {
        return cardAvatarUrl;
    }

    public String getCardType() {
        return cardType;
    }

    public int getAudioLen() {
        return audioLen;

    }

    public String getWebTitle() {
        return webTitle;
    }

    /**
     * Unlike the other setters, this one returns void, so it cannot be chained and must be called
     * as a separate statement.
     */
    public void setWebTitle(String webTitle) {
        this.webTitle = webTitle;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public MessageBuilder setWebUrl(String webUrl) {
        this.webUrl = webUrl;
        return this;
    }

    public String getWebDes() {
        return webDes;
    }

    public MessageBuilder setWebDes(String webDes) {
        this.webDes = webDes;
        return this;
    }

    public String getWebThumbUrl() {
        return webThumbUrl;
    }

    public MessageBuilder setWebThumbUrl(String webThumbUrl) {
        this.webThumbUrl = webThumbUrl;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public MessageBuilder setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public String getAppName() {
        return appName;
    }

    public MessageBuilder setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public String getAppIcon() {
        return appIcon;
    }

    public MessageBuilder setAppIcon(String appIcon) {
        this.appIcon = appIcon;
        return this;
    }
}
