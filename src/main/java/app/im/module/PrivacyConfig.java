/*
 * Holds the privacy settings as plain fields. The seven receipt, notice-sound, search and public
 * switches start true, touchId starts false, the four counts start at 0 and idNO starts null, so a
 * fresh instance reads as all switches on until setters copy in the stored values. Setters store
 * what they receive without checks, and toString prints every field except idNO.
 */
package app.im.module;

/**
 * The user's privacy settings as stored in my_private_info: receipt and search switches, the
 * public switch, touch id, the remaining counts of no-screenshot, remote-destroy, unstable and SIP
 * uses, and the id card number. Switches are on until the stored rows say otherwise.
 */
public class PrivacyConfig {

    /**
     * 阅后即焚回执
     */
    private boolean destroyReceipts = true;

    /**
     * 送达及已读回执
     */
    private boolean recvAndReadReceipts = true;

    /**
     * 显示回执
     */
    private boolean showReceipts = true;

    /**
     * 新消息提示音
     */
    private boolean messageNoticeVoice = true;

    /**
     * 允许通过账号搜索到我
     */
    private boolean searchAsimIds = true;

    /**
     * 允许通过手机号搜索到我
     */
    private boolean searchPhoneNums = true;

    /**
     * 公开到通讯录
     */
    private boolean publicSwitch = true;

    /**
     * Unlike the switches above, it has no explicit initializer, so it starts false.
     */
    private boolean touchId;

    /**
     * The four counts are longs with no bounds check: a setter accepts any value, including a
     * negative one, and nothing in this class decrements them.
     */
    private long noShotCount;

    private long remoteDestroyCount;

    private long unstableCount;

    private long sipCount;

    /**
     * 身份证号
     */
    private String idNO;

    public boolean isDestroyReceipts() {
        return destroyReceipts;
    }

    public void setDestroyReceipts(boolean destroyReceipts) {
        this.destroyReceipts = destroyReceipts;
    }

    public boolean isRecvAndReadReceipts() {
        return recvAndReadReceipts;
    }

    public void setRecvAndReadReceipts(boolean recvAndReadReceipts) {
        this.recvAndReadReceipts = recvAndReadReceipts;
    }

    public boolean isShowReceipts() {
        return showReceipts;
    }

    /**
     * showReceipts is independent of recvAndReadReceipts here; turning one off does not change the
     * other.
     */
    public void setShowReceipts(boolean showReceipts) {
        this.showReceipts = showReceipts;
    }

    public boolean isMessageNoticeVoice() {
        return messageNoticeVoice;
    }

    public void setMessageNoticeVoice(boolean messageNoticeVoice) {
        this.messageNoticeVoice = messageNoticeVoice;
    }

    public boolean isSearchAsimIds() {
        return searchAsimIds;
    }

    public void setSearchAsimIds(boolean searchAsimIds) {
        this.searchAsimIds = searchAsimIds;
    }

    public boolean isSearchPhoneNums() {
        return searchPhoneNums;
    }

    /**
     * The two search switches are separate, so account search and phone search can be set apart.
     */
    public void setSearchPhoneNums(boolean searchPhoneNums) {
        this.searchPhoneNums = searchPhoneNums;
    }

    public boolean isPublicSwitch() {
        return publicSwitch;
    }

    public void setPublicSwitch(boolean publicSwitch) {
        // publicSwitch starts true like the other switches.
        this.publicSwitch = publicSwitch;
    }

    public boolean isTouchId() {
        return touchId;
    }

    public void setTouchId(boolean touchId) {
        this.touchId = touchId;
    }

    public long getNoShotCount() {
        return noShotCount;
    }

    public void setNoShotCount(long noShotCount) {
        this.noShotCount = noShotCount;
    }

    public long getRemoteDestroyCount() {
        return remoteDestroyCount;
    }

    public void setRemoteDestroyCount(long remoteDestroyCount) {
        this.remoteDestroyCount = remoteDestroyCount;
    }

    public long getUnstableCount() {
        return unstableCount;
    }

    public void setUnstableCount(long unstableCount) {
        this.unstableCount = unstableCount;
    }

    public long getSipCount() {
        return sipCount;
    }

    public void setSipCount(long sipCount) {
        this.sipCount = sipCount;
    }

    /**
     * idNO may stay null, and nothing in this class checks its format.
     */
    public String getIdNO() {
        return idNO;
    }

    public void setIdNO(String idNO) {
        this.idNO = idNO;
    }

    @Override
    public String toString() {
        // Lists every field except idNO, so logging this object does not print the id card number.
        return "PrivacyConfig{destroyReceipts=" + destroyReceipts + ", recvAndReadReceipts=" + recvAndReadReceipts
                + ", showReceipts=" + showReceipts + ", messageNoticeVoice=" + messageNoticeVoice
                + ", searchAsimIds=" + searchAsimIds + ", searchPhoneNums=" + searchPhoneNums
                + ", publicSwitch=" + publicSwitch + ", touchId=" + touchId + ", noShotCount=" + noShotCount
                + ", remoteDestroyCount=" + remoteDestroyCount + ", unstableCount=" + unstableCount
                + ", sipCount=" + sipCount + "}";
    }
}
