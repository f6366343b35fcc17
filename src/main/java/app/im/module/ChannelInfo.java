/*
 * Holds one channel's public fields, built from its name, with a string form that lists every
 * field. getPY computes the pinyin of the nickname lazily and caches it.
 */
package app.im.module;

import app.utils.PinyinUtils;

public class ChannelInfo {
    public long versionCode;
    public String name;
    public String nick;
    public String channelId;
    public String avatarKey;
    public String description;
    public String org;
    public String orgDescription;
    public String manager;
    public long createTime;
    public long updateTime;
    public long stickTime;
    /**
     * Stays null until the first getPY call and is never reset, so a later change to nick is not
     * reflected in the cached value.
     */
    private String pinYin;
    public String getPY(){
        if(pinYin==null){
            // The pinyin comes from nick, not name. If the conversion returns null, it runs again
            // on the next call.
            pinYin = PinyinUtils.getPingYin(nick);
        }
        return pinYin;
    }

    public ChannelInfo(String Name){
        this.name = Name;
    }

    @Override
    public String toString() {
        return "AKChannel{" +
                "versionCode=" + versionCode +
                ", name='" + name + '\'' +
                ", nick='" + nick + '\'' +
                ", channelID='" + channelId + '\'' +
                ", avatarKey='" + avatarKey + '\'' +
                ", description='" + description + '\'' +
                ", org='" + org + '\'' +
                ", orgDes='" + orgDescription + '\'' +
                ", manager='" + manager + '\'' +
                ", createTime=" + createTime +
                ", updateTime=" + updateTime +
                ", stickTime=" + stickTime +
                '}';
    }
}
