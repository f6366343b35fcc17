/*
 * Holds the client-side model of one multi-user chat group: its full name in xxxx@domain form and
 * the part before '@', its settings flags, owner, member and manager maps keyed by member name,
 * and the Smack MultiUserChat handle used to reach the room. Member lookups accept a bare name or
 * a JID, and a JID is cut to the text before '@' before memberMap is read, so the maps must use
 * that short form as keys. compareGroupInfo decides whether another copy of the group matches this
 * one. writeToParcel and CREATOR move a group between Android components, and both must read and
 * write fields in the same order.
 */
package app.im.module;

import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.GroupManager;
import app.utils.Logger;
import app.utils.StringUtils2;

import ak.crypto.Md5Util;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.EntityBareJid;

public class Group implements Parcelable {

    private static final String TAG = "Group";

    private boolean security;
    private String news;
    private String avatarUrl;
    private boolean onlyAudio;

    /**
     * Hashes the full group name once and caches the result in md5Name. A later setName does not
     * clear the cache, so the hash keeps matching the name that was present at the first call.
     */
    public String getMD5Name() {
        if(md5Name == null) {
            md5Name = Md5Util.MD5Encode(name);
        }
        return md5Name;
    }

    private String md5Name;
    public JSONArray getmAttentionList() {
        return attentionList;
    }

    public void setmAttentionList(JSONArray mAttentionList) {
        this.attentionList = mAttentionList;
    }
    public boolean isSecurity() {
        return security;
    }

    public void setSecurity(boolean security) {
        this.security = security;
    }

    public String getNews() {
        return news;
    }

    public void setNews(String news) {
        this.news = news;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public boolean isOnlyOwnerVoice() {
        return onlyOwnerVoice;
    }

    public void setOnlyOwnerVoice(boolean onlyOwnerVoice) {
        this.onlyOwnerVoice = onlyOwnerVoice;
    }

    public boolean isOnlyAudio() {
        return onlyAudio;
    }

    public void setOnlyAudio(boolean onlyAudio) {
        this.onlyAudio = onlyAudio;
    }

    private boolean onlyOwnerVoice;

    public boolean isAllowRemoteDestroy() {
        return allowRemoteDestroy;
    }

    public void setAllowRemoteDestroy(boolean allowRemoteDestroy) {
        this.allowRemoteDestroy = allowRemoteDestroy;
    }

    public boolean getPushStatus() {
        return pushStatus;
    }

    public void setPushStatus(boolean pushStatus) {
        this.pushStatus = pushStatus;
    }

    /**
     * Looks the name up as a key of memberMap, so callers must pass the short name and not a full
     * JID. A group whose members were never loaded answers false.
     */
    public boolean isMemberInGroup(String name){
        if(memberMap == null){
            Logger.w(TAG, " member map is null -in-ismemberingroup");
            return false;
        }
        return memberMap.containsKey(name);
    }

    public int getmFlag() {
        return flag;
    }

    public void setmFlag(int mFlag) {
        this.flag = mFlag;
    }

    public boolean isJoined() {
        return joined;
    }

    public void setJoined(boolean joined) {
        this.joined = joined;
    }

    public boolean isMember() {
        return member;
    }

    public void setMember(boolean member) {
        this.member = member;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    protected String name; // 格式: xxxx@域名
    protected String simpleName; // 直接取'@'前面的作为简名。
    protected String nickName;
    protected String createTime;
    protected String owner;
    /**
     * Both maps are keyed by the short member name, the part before '@', and every lookup in this
     * class relies on that.
     */
    protected ConcurrentHashMap<String, GroupUser> memberMap;
    protected ConcurrentHashMap<String, GroupUser> managerMap;
    protected MultiUserChat muc;
    protected boolean joined = false; // 是否已加入群

    /**
     * A group counts as complete once a member map has been attached, even an empty one.
     * setMemberList and unparceling attach it.
     */
    public boolean isComplete() {
        return null != memberMap;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    // FIXME: 需要返回拷贝，要不然调用 memberMap 的 clear() 时会并发。
    public ConcurrentHashMap<String, GroupUser> getMemberMap() {
        return memberMap;
    }

    /**
     * Collects each entry's User by walking the key set and fetching each value. The order follows
     * the concurrent map's iteration order, not insertion order, and a group with no member map
     * yields an empty list.
     */
    public ArrayList<User> getUsersList() {
        ArrayList<User> users = new ArrayList<User>();
        if (memberMap != null) {
            Iterator<String> iterator = memberMap.keySet().iterator();
            while (iterator.hasNext()) {
                users.add(memberMap.get(iterator.next()).getUser());
            }
        }

        return users;
    }

    /**
     * Cuts the JID down to the text before '@', so xxxx@domain becomes xxxx, and resolves it
     * through getMemberByName. Returns null when the JID is empty, the map is missing or the
     * member is unknown.
     */
    public User getUserByJid(String jid) {
        if (StringUtils2.empty(jid) || memberMap == null) {
            Logger.w(TAG, "jid is empty or member list is null");
            return null;
        }
        String name = jid.split("@")[0];
        GroupUser user = getMemberByName(name);

        return user != null ? user.getUser() : null;
    }

    /**
     * Copies the member keys into a new list, so later changes to memberMap do not alter the
     * returned list. A missing map gives an empty list after a warning.
     */
    public ArrayList<String> getMemberListName() {
        ArrayList<String> users = new ArrayList<String>();
        if (memberMap == null) {
            Logger.w(TAG, "member map is null some err happen,pls-check-code");
            return users;
        }
        Iterator<String> iterator = memberMap.keySet().iterator();
        while (iterator != null && iterator.hasNext()) {
            String user = iterator.next();
            users.add(user);
        }

        return users;
    }

    /**
     * Built from getUsersList, so each entry is whatever User.getJID returns for one member, in
     * the same order.
     */
    public ArrayList<String> getJidsStrList() {
        ArrayList<String> users = new ArrayList<String>();
        for (User user : this.getUsersList()) {
            users.add(user.getJID());
        }
        return users;
    }

    /**
     * Maps each member's User name to itself, which gives a quick lookup by name. Two members with
     * the same User name collapse into one entry.
     */
    public HashMap<String, String> getMemberNamesMap() {
        HashMap<String, String> memberNamesMap = new HashMap<String, String>();

        for (User user : getUsersList()) {
            String name = user.getName();
            memberNamesMap.put(name, name);
        }

        return memberNamesMap;
    }

    /**
     * Produces one JSONObject per member, with keys username (the map key) and nickname (the
     * GroupUser nickname). Unlike the other member helpers it reads memberMap without a null
     * check, so it expects the member map to be loaded.
     */
    public ArrayList<Object> getMemberInfoList() {
        ArrayList<Object> members = new ArrayList<>();
        for (String memName : memberMap.keySet()) {
            GroupUser groupUser = memberMap.get(memName);
            JSONObject object = new JSONObject();
            object.put("username", memName);
            object.put("nickname", groupUser.getmNickname());
            members.add(object);
        }
        return members;
    }


    /**
     * Does the same reduction as getUserByJid but returns the GroupUser itself. An empty but
     * non-null JID passes through here and is looked up as an empty name.
     */
    public GroupUser getMemberByJID(String jid) {
        if (jid == null || memberMap == null) {
            Logger.w(TAG, "jid is null");
            return null;
        }
        String name = jid.split("@")[0];
        return getMemberByName(name);
    }

    public GroupUser getMemberByName(String name) {
        if (name == null || memberMap == null) {
            Logger.w(TAG, "name or map is null:" + name);
            return null;
        }
        return memberMap.get(name);
    }

    /**
     * Stores the caller's map reference instead of copying it, so that map becomes this group's
     * live member map. isComplete turns true if the map is non-null.
     */
    public void setMemberList(ConcurrentHashMap<String, GroupUser> memberMap) {
        this.memberMap = memberMap;
    }

    /**
     * Returns the cached room handle. When none is cached, for example because no connection
     * existed at construction or a constructor without a name was used, it asks GroupManager for
     * the room by full name and caches that result.
     */
    public MultiUserChat getMuc() {
        if (muc == null) {
            Logger.w(TAG, "muc is null we try fix it ");
            ConnectionManager.getInstance().getConnection();
            this.muc = GroupManager.getInstance().getMUC(this.name);
        }
        return muc;
    }

    public void setMuc(MultiUserChat muc) {
        this.muc = muc;
    }

    /**
     * These defaults apply whichever constructor is used. akeyId starts empty rather than null,
     * and flag starts at 4 unless Group(int) sets it.
     */
    private boolean allowSearchByAkeyId = true;
    private String akeyId = "";
    private boolean screenShotPunish;
    private boolean forbiddenBlackBoard;

    private int flag = 4;
    private boolean allowJoinDirect = false;

    public boolean getAllowSearchByAkeyId() {
        return allowSearchByAkeyId;
    }

    public void setAllowSearchByAkeyId(boolean allowSearchByAkeyId) {
        this.allowSearchByAkeyId = allowSearchByAkeyId;
    }

    public String getAkeyId() {
        return akeyId;
    }

    /**
     * Stores an empty string for null, so a value set through this setter can be read by getAkeyId
     * and hadSetAkeyId without a null guard.
     */
    public void setAkeyId(String akeyId) {
        if(akeyId == null) {
            akeyId = "";
        }
        this.akeyId = akeyId;
    }

    public boolean isScreenShotPunish() {
        return screenShotPunish;
    }

    public void setScreenShotPunish(boolean screenShotPunish) {
        this.screenShotPunish = screenShotPunish;
    }

    public boolean isForbiddenBlackBoard() {
        return forbiddenBlackBoard;
    }

    public void setForbiddenBlackBoard(boolean forbiddenBlackBoard) {
        this.forbiddenBlackBoard = forbiddenBlackBoard;
    }

    public boolean isPubilcGroup() {
        return publicGroup;
    }

    public void setPubilcGroup(boolean publicGroup) {
        this.publicGroup = publicGroup;
    }

    public boolean isAllowJoinDirect() {
        return allowJoinDirect;
    }

    public void setAllowJoinDirect(boolean allowJoinDirect) {
        this.allowJoinDirect = allowJoinDirect;
    }

    private boolean publicGroup;
    private boolean allowRemoteDestroy = true;
    protected Bitmap headImg = null;

    private boolean member;
    private int memberCount;
    private long versionCode;
    private JSONArray attentionList;
    /**
     * oldVersion stays 0 until getOldVersion first copies versionCode into it.
     */
    long oldVersion;

    public long getmVersionCode() {
        return versionCode;
    }

    public void setmVersionCode(long mVersionCode) {
        this.versionCode = mVersionCode;
    }

    /**
     * Checks the JSONArray with list equality, so only an element equal to this exact String
     * matches. A missing attention list means nobody is on it.
     */
    public boolean isMemberInAttentionList(String memberName) {
        if (memberName == null || attentionList == null) {
            Logger.w(TAG, "user name or attention is null,username:" + memberName);
            return false;
        }
        return attentionList.contains(memberName);
    }

    /**
     * Delegates by the User's name, so it follows the same matching rules as the string overload.
     */
    public boolean isMemberInAttentionList(User user) {
        if (user == null || attentionList == null) {
            Logger.w(TAG, "user name or attention is null,username:" + user);
            return false;
        }
        return isMemberInAttentionList(user.getName());
    }



    public Akeychat.E2EKeysPrivateBundle getmKeyBundle() {
        return keyBundle;
    }

    public void setmKeyBundle(Akeychat.E2EKeysPrivateBundle mKeyBundle) {
        this.keyBundle = mKeyBundle;
    }

    public boolean isInGroup() {
        return inGroup;
    }

    public void setInGroup(boolean mInGroup) {
        this.inGroup = mInGroup;
    }

    public User getmOwner() {
        return ownerUser;
    }

    public void setmOwner(User mOwner) {
        this.ownerUser = mOwner;
    }


    private boolean pushStatus = false;
    private Akeychat.E2EKeysPrivateBundle keyBundle;
    private User ownerUser; // 群主
    private boolean inGroup; // 当前用户是否已加入群

    /**
     * Sets only the flag. The name, muc and member maps stay unset until the setters fill them.
     */
    public Group(int flag) {
        this.flag = flag;
    }

    public Group() {
    }

    /**
     * Expects the full name in xxxx@domain form. When a connection exists it builds the
     * MultiUserChat for that JID at once; otherwise it only prints a stack trace and leaves muc
     * null for getMuc to resolve later.
     */
    public Group(String gName) {
        this.name = gName;
        XMPPTCPConnection connection = ConnectionManager.getInstance().getConnection();
        if (connection != null) {
            EntityBareJid mJID = UserManager.getEntityJid(gName);
            this.muc = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(mJID);
        } else {
            new Exception("It's terrible ,muc is null").printStackTrace();
        }
        // A name without '@' keeps the whole string as simpleName.
        simpleName = gName.split("@")[0];// 取简名
    }

    /**
     * Rebuilds a group in exactly the order writeToParcel wrote it. Because it goes through
     * Group(name), the room handle is looked up again from the current connection instead of being
     * carried in the parcel.
     */
    public static final Creator<Group> CREATOR = new Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel source) {
            String name = source.readString();
            Group gr = new Group(name);
            gr.nickName = source.readString();
            gr.createTime = source.readString();
            gr.owner = source.readString();
            // The bitmap, if any, was written with writeParcelable and needs a class loader to be
            // read back.
            gr.headImg = source.readParcelable(Bitmap.class.getClassLoader());
            // The maps travel as Serializable, so GroupUser must be serializable for both the
            // write and this cast to work.
            gr.memberMap = (ConcurrentHashMap<String, GroupUser>) source.readSerializable();
            gr.managerMap = (ConcurrentHashMap<String, GroupUser>) source.readSerializable();
            gr.flag = source.readInt();
            gr.akeyId = source.readString();
            // Booleans were written as the strings true or false. Boolean.parseBoolean turns them
            // back, and any other value, including null, becomes false.
            gr.allowSearchByAkeyId = Boolean.parseBoolean(source.readString());
            gr.versionCode = source.readLong();
            gr.avatarUrl = source.readString();
            gr.news = source.readString();
            gr.security = Boolean.parseBoolean(source.readString());
            gr.pushStatus = Boolean.parseBoolean(source.readString());
            gr.onlyOwnerVoice = Boolean.parseBoolean(source.readString());
            gr.onlyAudio = Boolean.parseBoolean(source.readString());
            // Fields that writeToParcel does not write keep their defaults in the rebuilt group.
            // These include screenShotPunish, forbiddenBlackBoard, allowJoinDirect, keyBundle,
            // attentionList and memberCount.
            gr.publicGroup = Boolean.parseBoolean(source.readString());
            return gr;
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    public static Parcelable.Creator<Group> getCreator() {
        return CREATOR;
    }

    public String getName() {
        return name;
    }

    public void setName(String gName) {
        this.name = gName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public Bitmap getHeadImg() {
        return headImg;
    }

    public void setHeadImg(Bitmap headImg) {
        this.headImg = headImg;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Builds a summary for logs. A member name of exactly 12 characters is masked: the first four
     * and last four characters are kept and the middle four become asterisks, so abcdefghijkl
     * prints as abcd****ijkl. Names of any other length print as they are. Each name is preceded
     * by a comma, so the list starts with one.
     */
    @Override
    public String toString() {
        String members = "";
        if(memberMap != null) {
            for(String member : memberMap.keySet()){
                if(member != null && member.length() == 12) {
                    String p1 = member.substring(0,4);
                    String p2 = member.substring(8);
                    members += "," + (p1 + "****" + p2);
                }else{
                    members += "," + member;
                }
            }
        }

        return "Group: name = " + name + ", nickname = " + nickName + ", createTime = " + createTime + ", owner = " + owner + ", versionCode = " + versionCode + ", a-key-id = " + akeyId + ""
                + ", allowSearchByAkeyId = " + allowSearchByAkeyId + ", membersName = " + members + ", avatarUrl = " + avatarUrl + ", news = " + news +
                ", key-bundle empty ? " + (keyBundle == null) + ", security = " + security + ", pushStatus = " + pushStatus + ", bannedStatus = " + onlyOwnerVoice + ", audioStatus = " + onlyAudio
                + ", screenShotPunish = " + screenShotPunish + ", publicGroup= " + publicGroup;
    }

    /**
     * The field order here is the wire format that CREATOR reads back. Adding, removing or
     * reordering a write without the matching read shifts every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(nickName);
        dest.writeString(createTime);
        dest.writeString(owner);
        dest.writeParcelable(headImg, flags);
        dest.writeSerializable(memberMap);
        dest.writeSerializable(managerMap);
        dest.writeInt(flag);
        dest.writeString(akeyId);
        // Booleans are stored in their string form and parsed back by CREATOR, so both sides must
        // keep using strings.
        dest.writeString("" + allowSearchByAkeyId);
        dest.writeLong(versionCode);
        dest.writeString(avatarUrl);
        dest.writeString(news);
        dest.writeString("" + security);
        dest.writeString("" + pushStatus);
        dest.writeString("" + onlyOwnerVoice);
        dest.writeString("" + onlyAudio);
        dest.writeString(""+publicGroup);
    }

    /**
     * Treats an ID as set only once it has at least four characters, so abc gives false and abcd
     * gives true. Null gives false.
     */
    public boolean hadSetAkeyId() {
        return akeyId != null && akeyId.length() >= 4;
    }

    /**
     * Compares the owner field, which holds a short name, with the caller's value after dropping
     * everything from '@' on. Both xxxx@domain and xxxx match an owner of xxxx.
     */
    public boolean isOwner(String jid) {
        if (jid == null || owner == null) {
            Logger.w(TAG, "owner is null," + jid);
            return false;
        }

        if (jid.contains("@")) {
            jid = jid.split("@")[0];
        }

        return owner.equals(jid);
    }

    public User getUserByName(String name) {
        GroupUser user = getMemberByName(name);
        return user != null ? user.getUser() : null;
    }

    /**
     * An unknown name yields an empty string rather than null, so callers can display the result
     * directly.
     */
    public String getGroupMemberDispalyName(String name) {
        GroupUser user = getMemberByName(name);
        return user != null ? user.getDisplayName() : "";
    }

    /**
     * Returns the live key view of memberMap, not a copy: it reflects later member changes, and
     * removing from it removes from the map. Returns null when no member map is loaded.
     */
    public Set<String> getMemberNamesSet() {
        return memberMap != null ? memberMap.keySet() : null;
    }

    /**
     * Converts members into protobuf records. One builder is cleared and reused for each entry;
     * build produces an independent message each time, so the reuse does not affect earlier items.
     * If an entry is removed between reading its key and fetching its value, the lookup gives null
     * and the entry is skipped. The nickname is set only when non-empty because protobuf setters
     * reject null.
     */
    public List<Akeychat.MucMemberInfo> getMucMemberInfoList() {
        List<Akeychat.MucMemberInfo> memberInfoList = new ArrayList<>(this.memberCount);
        if (memberMap == null) {
            Logger.w(TAG, "member map is null");
            return memberInfoList;
        }

        Iterator<String> iterator = memberMap.keySet().iterator();
        Akeychat.MucMemberInfo.Builder memberInfoBuilder = Akeychat.MucMemberInfo.newBuilder();
        while (iterator.hasNext()) {
            String username = iterator.next();
            GroupUser groupUser = memberMap.get(username);
            if (groupUser == null) {
                Logger.w(TAG, "member info is null:" + username);
                continue;
            }
            memberInfoBuilder.clear();
            memberInfoBuilder.setUsername(username);
            String nickname = groupUser.getmNickname();
            if (!TextUtils.isEmpty(nickname)) {
                memberInfoBuilder.setNickname(nickname);
            }
            memberInfoList.add(memberInfoBuilder.build());
        }

        return memberInfoList;
    }

    /**
     * Returns only the manager names, copied into a new list. A missing manager map gives an empty
     * list.
     */
    public List<String> getMucManagerInfoList() {
        List<String> managerInfoList = new ArrayList<>();
        if (managerMap == null) {
            Logger.w(TAG, "member map is null");
            return managerInfoList;
        }

        Iterator<Map.Entry<String, GroupUser>> iterator = managerMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, GroupUser> entry = iterator.next();
            managerInfoList.add(entry.getKey());
        }

        return managerInfoList;
    }

    /**
     * Returns true only when name, version, settings, manager names and member nicknames all
     * agree. For news, avatarUrl and akeyId, null and empty count as equal. If either group has no
     * member map the result is false, even when everything else matches.
     */
    public boolean compareGroupInfo(Group otherGroup) {
        if (otherGroup == null) {
            Logger.w(TAG, "your group is null");
            return false;
        }

        if (this.name == null || !this.name.equals(otherGroup.getName())) {
            return false;
        }
        // 比较新老版本号
        if (this.versionCode != otherGroup.getmVersionCode()) {
            return false;
        }

        // 群名
        if (this.nickName == null) return false;
        // If this group's nickname is null, the check just above ends the comparison as unequal,
        // even when the other nickname is also null. The owner check below works the same way.
        if (!this.nickName.equals(otherGroup.getNickName())) return false;

        // 群主 快速过滤完
        if (this.owner == null) return false;
        if(!this.owner.equals(otherGroup.getOwner())) return false;

        // 群公告
        if (TextUtils.isEmpty(this.news)) {
            if (!TextUtils.isEmpty(otherGroup.getNews())) return false;
        } else {
            if (!this.news.equals(otherGroup.getNews()))  return false;
        }

        // 密群
        if (this.security != otherGroup.isSecurity())  return false;

        // 群头像
        if (TextUtils.isEmpty(this.avatarUrl)) {
            if (!TextUtils.isEmpty(otherGroup.getAvatarUrl())) return false;
        } else {
            if (!this.avatarUrl.equals(otherGroup.getAvatarUrl()))  return false;
        }

        // 全员禁言
        if (this.onlyOwnerVoice != otherGroup.isOnlyOwnerVoice()) return false;


        if (this.onlyAudio != otherGroup.isOnlyAudio()) return false;


        // A-key-ID
        if (TextUtils.isEmpty(this.akeyId)) {
            if (!TextUtils.isEmpty(otherGroup.getAkeyId())) return false;
        } else {
            if (!this.akeyId.equals(otherGroup.getAkeyId())) return false;
        }


        // a-key-id allow compare
        if (this.allowSearchByAkeyId != otherGroup.getAllowSearchByAkeyId())  return false;

        if (this.screenShotPunish != otherGroup.isScreenShotPunish()) return false;

        if (this.publicGroup != otherGroup.isPubilcGroup()) return false;

        if (this.memberCount != otherGroup.getMemberCount()) return false;

        if(this.forbiddenBlackBoard != otherGroup.isForbiddenBlackBoard()) return false;

        // Calling getmGroupManagerMap on the other group gives it an empty manager map if it had
        // none, so otherManagerMap is never null here. The manager check is skipped only when this
        // group has no manager map. Each side's keys must all appear in the other.
        ConcurrentMap<String, GroupUser> otherManagerMap = otherGroup.getmGroupManagerMap();
        if (this.managerMap != null && otherManagerMap != null) {
            if (this.managerMap.size() != otherManagerMap.size())  return false;
            Iterator<Map.Entry<String, GroupUser>> iterator = this.managerMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, GroupUser> entry = iterator.next();
                if (!otherManagerMap.containsKey(entry.getKey())) {
                    return false;
                }
            }
            iterator = otherManagerMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, GroupUser> entry = iterator.next();
                if (!this.managerMap.containsKey(entry.getKey())) {
                    return false;
                }
            }
        }
        if(this.allowJoinDirect != otherGroup.isAllowJoinDirect()){
            return false;
        }
        // Sizes must match first. Then every member of the other group must exist here with an
        // equivalent nickname, where null and empty nicknames count as the same. Example: other
        // nickname null and mine empty continues to the next member; other nickname A1 and mine
        // empty returns false.
        Map<String, GroupUser> otherMemberMap = otherGroup.getMemberMap();
        if (this.memberMap != null && otherMemberMap !=  null) {
            if (this.memberMap.size() != otherMemberMap.size())  return false;
            Iterator<String> iterator = otherMemberMap.keySet().iterator();
            while (iterator.hasNext()) {
                String username = iterator.next();
                GroupUser otherMember = otherMemberMap.get(username);
                GroupUser myMember = this.memberMap.get(username);
                if (myMember == null) return false;
                String otherNick = otherMember.getmNickname();
                String myNick = myMember.getmNickname();
                if(TextUtils.isEmpty(otherNick) && TextUtils.isEmpty(myNick)) {
                    continue;
                }
                if(!TextUtils.isEmpty(otherNick) && TextUtils.isEmpty(myNick)) {
                    return false;
                }
                if(TextUtils.isEmpty(otherNick) && !TextUtils.isEmpty(myNick)) {
                    return false;
                }
                if(!otherNick.equals(myNick))  return false;
            }
            return true;
        }
        // Reached when either member map is missing.
        return false;
    }

    /**
     * Never returns null. A missing manager map is replaced by a new empty one that is kept, so
     * reading it also attaches the map.
     */
    public ConcurrentMap<String, GroupUser> getmGroupManagerMap() {
        if (managerMap == null) {
            managerMap = new ConcurrentHashMap<>();
        }
        return managerMap;
    }

    public void setmGroupManagerMap(ConcurrentHashMap<String, GroupUser> mGroupManagerMap) {
        this.managerMap = mGroupManagerMap;
    }

    /**
     * Gives the same JSON shape as getMemberInfoList, but for managers. It goes through
     * getmGroupManagerMap, so a group without managers yields an empty list.
     */
    public ArrayList<Object> getManagerInfoList() {
        ArrayList<Object> managers = new ArrayList<>();
        ConcurrentMap<String, GroupUser> managerMap = getmGroupManagerMap();
        for (String managerName : managerMap.keySet()) {
            GroupUser groupUser = managerMap.get(managerName);
            JSONObject object = new JSONObject();
            object.put("username", managerName);
            object.put("nickname", groupUser.getmNickname());
            managers.add(object);
        }
        return managers;
    }

    /**
     * Cuts a JID down to its short name and checks it against the owner and the manager keys. The
     * manager lookup goes through getmGroupManagerMap, which creates an empty manager map if none
     * existed. Null input is never an owner or a manager.
     */
    public boolean isOwnerOrManager(String mUsername) {
       if(mUsername != null) {
           if(mUsername.contains("@")) {
               String[] names = mUsername.split("@");
               mUsername = names[0];
           }
           if((this.owner != null && this.owner.equals(mUsername)) || (getmGroupManagerMap() != null && getmGroupManagerMap().containsKey(mUsername))) {
               return true;
           }
       }
        return false;
    }

    /**
     * Passes -1, which the two-argument version treats as no limit.
     */
    public ArrayList<GroupUser> getSomeGroupUser(ArrayList<String> excludeList) {
        return getSomeGroupUser(excludeList,-1);
    }

    /**
     * Walks member names, skips any name in excludeList (a null list excludes nothing), and stops
     * once max entries have been gathered when max is positive. A max of zero or less means no
     * limit. Example: max 2 with five eligible members returns the first two in map iteration
     * order. Requires a loaded member map.
     */
    public ArrayList<GroupUser> getSomeGroupUser(ArrayList<String> excludeList, int max) {
        ArrayList<GroupUser> users = new ArrayList<GroupUser>();
        for(String memberName : memberMap.keySet()) {
            // The size check runs before each key, so the list never grows past max.
            if(max > 0 && users.size() == max) {
                return users;
            }
            if(excludeList == null) {
                GroupUser m = getMemberByName(memberName);
                if(m != null) {
                    users.add(m);
                }
            }else{
                if(!excludeList.contains(memberName)) {
                    GroupUser m = getMemberByName(memberName);
                    if(m != null) {
                        users.add(m);
                    }
                }
            }
        }

        return users;
    }

    /**
     * Counts the entries actually loaded. This can differ from memberCount, which is the value
     * stored through setMemberCount and compared in compareGroupInfo.
     */
    public int getRealGroupMemberCount() {
        return memberMap.size();
    }

    /**
     * Captures versionCode on the first call where oldVersion is 0 and keeps returning that value,
     * even if versionCode changes later. Example: versionCode 5 at the first call gives 5, and
     * after setmVersionCode(7) it still gives 5. While versionCode is itself 0, each call copies
     * it again.
     */
    public long getOldVersion() {
        if(oldVersion == 0) {
            oldVersion = versionCode;
        }
        return oldVersion;
    }

    long stick;

    public void setStick(long stick) {
        this.stick = stick;

    }

    public long getStick() {
        return stick;
    }
}
