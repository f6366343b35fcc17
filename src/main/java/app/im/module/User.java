/*
 * Holds one user's fields and derives a few of them. The shown name falls back from the remark
 * name to the nickname to the account name. The pinyin fields (namepy, sortLetters, nameFirstChar,
 * namecode) are recomputed from that name whenever setNickName, setRemarkNickName or setGroup with
 * refreshPY runs, or when loadNicknameAndNamePY finds none stored. Labels are kept twice, as the
 * JSON string label and as its parsed labelArray; setLabel clears the array and getFormatLabel
 * parses it again on demand. The Parcelable code writes and reads the fields in one fixed order,
 * leaves out headImg and labelArray, and rebuilds labelArray after reading.
 */
package app.im.module;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import app.utils.Logger;
import app.utils.PinyinUtils;
import app.utils.StringUtils2;

/**
 * A contact, a stranger or the own account. The fields follow the columns of the contacts,
 * strangers and my_info tables; booleans are stored there as "true"/"false" strings, gender and
 * platform as the names of Akeychat.Sex and Akeychat.AppPlt.
 */
public class User implements Parcelable, Cloneable {

    /**
     * Account name; getDisplayNickName falls back to it, and getPhone derives the cellphone number
     * from it.
     */
    private String name;
    private String JID;
    private String nickName;
    /**
     * remark is separate from remarkNickName: only remarkNickName feeds the shown name and the
     * pinyin.
     */
    private String remark;
    /**
     * Stored as the name of an Akeychat.Sex constant; transformSex turns it back, and any text
     * other than the female name counts as male.
     */
    private String gender;
    private String region;
    /**
     * namepy, nameFirstChar, sortLetters and namecode are either derived by refreshPinYin or
     * loaded as stored; they have getters but no setters.
     */
    private String namepy;
    private String nameFirstChar;
    private String sortLetters;
    private String namecode;
    private String publicKey;
    private String bindingID;
    /**
     * passcodeSwitch, showPhoneNumber, pushStatus and screenShotPunish start false and cross the
     * parcel as 1/0 ints.
     */
    private boolean passcodeSwitch;
    private String appVer;
    private String remarkNickName;
    private String headImgOrignal;
    /**
     * Stored platform name; transformPlatform maps it to an Akeychat.AppPlt value.
     */
    private String mPlatform;
    private long versionCode;
    private String headImgThumb;
    private boolean showPhoneNumber;
    private String akeyId;
    private boolean pushStatus;
    private boolean screenShotPunish;
    /**
     * Starts as NORMAL. The setter and the parcel reader both replace null with NORMAL, which
     * writeToParcel relies on when it calls getNumber.
     */
    private Akeychat.MemberLevel mMemberLevel = Akeychat.MemberLevel.NORMAL;
    private long mExpiredTime;
    private long mDepartment;
    private long stick;
    /**
     * Public key bundle built from protocol bytes; it crosses a parcel in its serialized form.
     */
    private Akeychat.E2EKeysPublicBundle mPubKeyBundle;
    private String mGroup;
    private String duty;
    private String label;
    /**
     * Parsed cache of label; setLabel clears it, and setLabelArray writes label back from it.
     */
    private JSONArray labelArray;
    private float mSortNumber;
    private String mOrgName;
    private String securityPhone;
    private String phoneNumber;
    private String phoneName;
    private String contactName;
    private String contacFriend;
    /**
     * Not written to the parcel, so a User rebuilt from a Parcel has no head image until one is
     * set again.
     */
    private Bitmap headImg;

    /**
     * Leaves every field at its default except mMemberLevel, which starts as NORMAL; the parcel
     * reader fills the fields through this constructor.
     */
    public User() {
    }

    // ---- conversions for the protocol ----

    /**
     * "Female" (the stored name of Akeychat.Sex.Female) gives Female, anything else Male.
     */
    public static Akeychat.Sex transformSex(String gender) {
        // Compares against the enum constant's name, so null, empty or any other text gives Male.
        if (Akeychat.Sex.Female.name().equals(gender)) {
            return Akeychat.Sex.Female;
        }
        return Akeychat.Sex.Male;
    }

    /**
     * The stored platform name ("Android", "IOS", "PC") to the protocol value; unknown gives Android.
     */
    public static Akeychat.AppPlt transformPlatform(String platform) {
        if (platform != null) {
            for (Akeychat.AppPlt p : Akeychat.AppPlt.values()) {
                // Case is ignored when matching a constant's name; null or no match falls through
                // to Android.
                if (p.name().equalsIgnoreCase(platform)) {
                    return p;
                }
            }
        }
        return Akeychat.AppPlt.Android;
    }

    // ---- names and pinyin ----

    /**
     * Loads names as stored; the pinyin fields are recomputed only when none were stored.
     */
    public void loadNicknameAndNamePY(String nickname, String namepy, String sortLetters, String namecode,
                                      String nameFirstChar, String alias) {
        this.nickName = nickname;
        this.remarkNickName = alias;
        this.namepy = namepy;
        this.sortLetters = sortLetters;
        this.namecode = namecode;
        this.nameFirstChar = nameFirstChar;
        // Recomputes only when namepy or sortLetters is empty; otherwise the stored nameFirstChar
        // and namecode are kept as given, even if they are empty.
        if (TextUtils.isEmpty(namepy) || TextUtils.isEmpty(sortLetters)) {
            refreshPinYin();
        }
    }

    /**
     * Pinyin of the name shown (remark name, else nickname, else name); sortLetters is its first
     * letter A-Z or "#", nameFirstChar the first letters of each character's pinyin, namecode the
     * pinyin on a phone keypad.
     */
    private void refreshPinYin() {
        // Uses the name without the group, so the group prefix added by getDisplayName never
        // affects sorting or search codes.
        String main = getDisplayNameWithoutOrgAndGroup();
        if (TextUtils.isEmpty(main)) {
            return;
        }
        String py = PinyinUtils.getPingYin(main);
        // When no pinyin comes back, the method returns early and the earlier pinyin fields stay
        // as they were.
        if (TextUtils.isEmpty(py)) {
            return;
        }
        this.namepy = py;
        String first = py.substring(0, 1).toUpperCase();
        // For example, pinyin "zhangsan" gives "Z", while pinyin that starts with a digit or any
        // other non-letter gives "#".
        this.sortLetters = first.matches("[A-Z]") ? first : "#";
        StringBuilder initials = new StringBuilder();
        // Takes the first letter of each character's own pinyin and skips characters that give
        // none; if two characters gave "zhang" and "san", nameFirstChar is "zs".
        for (int i = 0; i < main.length(); i++) {
            String c = PinyinUtils.getPingYin(String.valueOf(main.charAt(i)));
            if (!TextUtils.isEmpty(c)) {
                initials.append(c.charAt(0));
            }
        }
        this.nameFirstChar = initials.toString().toLowerCase();
        // namecode is built from the whole pinyin string, not from the initials.
        this.namecode = toKeypadCode(py);
    }

    private static String toKeypadCode(String s) {
        // Keypad digit for each letter, indexed by c - 'a' (a, b and c give 2; w, x, y and z give
        // 9). Digits pass through and anything else is dropped, so "zhangsan" becomes "94264726".
        String keys = "22233344455566677778889999";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toLowerCase().toCharArray()) {
            if (c >= 'a' && c <= 'z') {
                sb.append(keys.charAt(c - 'a'));
            } else if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * True for both a null and an empty nickname.
     */
    public boolean userNickNameIsempty() {
        return TextUtils.isEmpty(nickName);
    }

    /**
     * The nickname, or the account name when no nickname is set.
     */
    public String getDisplayNickName() {
        // An empty nickname falls back to name, which may itself be null.
        return TextUtils.isEmpty(nickName) ? name : nickName;
    }

    /**
     * The remark name given by the own account, else the nickname.
     */
    public String getDisplayNameWithoutOrgAndGroup() {
        if (!TextUtils.isEmpty(remarkNickName)) {
            return remarkNickName;
        }
        return getDisplayNickName();
    }

    /**
     * The shown name with the enterprise group in front: "Group - Name".
     */
    public String getDisplayName() {
        String base = getDisplayNameWithoutOrgAndGroup();
        if (!TextUtils.isEmpty(mGroup)) {
            // For example, group "Sales" and shown name "Li" give "Sales - Li"; an empty group
            // returns the name alone.
            return mGroup + " - " + base;
        }
        return base;
    }

    /**
     * Unlike getDisplayName, this ignores the remark name and always uses the nickname or the
     * account name.
     */
    public String getGroupAndNickName() {
        String nick = getDisplayNickName();
        if (!TextUtils.isEmpty(mGroup)) {
            return mGroup + " - " + nick;
        }
        return nick;
    }

    public String getOrgDisplayName() {
        // Returns "" instead of null, so callers can append it directly.
        return mOrgName == null ? "" : mOrgName;
    }

    /**
     * Duty, with the organisation in front when withOrg: "Org Duty".
     */
    public String getDutyOrgDisplayName(boolean withOrg) {
        StringBuilder sb = new StringBuilder();
        // For example, org "HQ" and duty "Manager" give "HQ Manager", and withOrg false gives
        // "Manager"; with neither set, the result is "".
        if (withOrg && !TextUtils.isEmpty(mOrgName)) {
            sb.append(mOrgName);
        }
        if (!TextUtils.isEmpty(duty)) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(duty);
        }
        return sb.toString();
    }

    // ---- labels (a JSON array of strings in the label column) ----

    public void formatLabels() {
        // An empty label clears the cache, so getFormatLabel then returns "".
        if (TextUtils.isEmpty(label)) {
            labelArray = null;
            return;
        }
        try {
            labelArray = JSON.parseArray(label);
        } catch (Exception e) {
            Logger.w("User", "bad label of " + name + ":" + label);
            labelArray = null;
        }
    }

    /**
     * May be null even when label holds text, until formatLabels or getFormatLabel has run.
     */
    public JSONArray getLabelArray() {
        return labelArray;
    }

    public void setLabelArray(JSONArray labelArray) {
        this.labelArray = labelArray;
        // Writes label back from the array so the two stay in step; null clears both.
        this.label = labelArray == null ? null : labelArray.toJSONString();
    }

    /**
     * The labels joined by ", ", or "" when there are none.
     */
    public String getFormatLabel() {
        // Parses lazily after setLabel or parcel reading; a label that failed to parse leaves the
        // array null, so it is parsed again on each call.
        if (labelArray == null && !TextUtils.isEmpty(label)) {
            formatLabels();
        }
        if (labelArray == null || labelArray.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < labelArray.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            // For example, ["a","b"] gives "a, b".
            sb.append(labelArray.getString(i));
        }
        return sb.toString();
    }

    // ---- comparisons ----

    /**
     * True when the fields the server keeps for a friend are all equal.
     */
    public boolean compareFriendInfo(User u) {
        if (u == null) {
            return false;
        }
        // JID, remarkNickName, the pinyin fields, mPlatform, duty, labels, the phone fields and
        // headImg are not compared, so a difference only there still returns true.
        return versionCode == u.versionCode
                && TextUtils.equals(name, u.name)
                && TextUtils.equals(nickName, u.nickName)
                && TextUtils.equals(gender, u.gender)
                && TextUtils.equals(remark, u.remark)
                && TextUtils.equals(region, u.region)
                && TextUtils.equals(headImgThumb, u.headImgThumb)
                && TextUtils.equals(headImgOrignal, u.headImgOrignal)
                && TextUtils.equals(bindingID, u.bindingID)
                && TextUtils.equals(publicKey, u.publicKey)
                && TextUtils.equals(akeyId, u.akeyId)
                && TextUtils.equals(appVer, u.appVer)
                && showPhoneNumber == u.showPhoneNumber
                && passcodeSwitch == u.passcodeSwitch
                && screenShotPunish == u.screenShotPunish
                && mDepartment == u.mDepartment
                && TextUtils.equals(mGroup, u.mGroup)
                && mSortNumber == u.mSortNumber;
    }

    /**
     * Users whose app reports a version can take part in the new unstable (end-to-end) chat.
     */
    public boolean isSupportNewUnStableChat() {
        // Only checks that appVer is non-empty; its value is not compared with any version.
        return !TextUtils.isEmpty(appVer);
    }

    @Override
    public User clone() {
        try {
            // Object.clone copies fields shallowly, so labelArray, mPubKeyBundle and headImg are
            // shared with the copy.
            return (User) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "User{name=" + name + ",jid=" + JID + ",nick=" + nickName + ",remarkNick=" + remarkNickName
                + ",ver=" + versionCode + ",akeyId=" + akeyId + ",group=" + mGroup + ",department=" + mDepartment + "}";
    }

    // ---- plain accessors ----

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Does not recompute the pinyin, even though name is the last fallback of the shown name.
        this.name = name;
    }

    public String getJID() {
        return JID;
    }

    public void setJID(String JID) {
        this.JID = JID;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
        // Recomputes the pinyin right away, since the nickname can be the shown name.
        refreshPinYin();
    }

    public String getRemarkNickName() {
        return remarkNickName;
    }

    public void setRemarkNickName(String remarkNickName) {
        this.remarkNickName = remarkNickName;
        // The remark name takes priority in the shown name, so the pinyin is recomputed from it.
        refreshPinYin();
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getNamepy() {
        return namepy;
    }

    public String getNameFirstChar() {
        return nameFirstChar;
    }

    /**
     * The section letter A-Z, or "#" when unknown.
     */
    public String getSortLetters() {
        // Never null: an empty or missing value falls back to "#", the section for names that
        // start without a letter.
        return TextUtils.isEmpty(sortLetters) ? "#" : sortLetters;
    }

    public String getNamecode() {
        return namecode;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getBindingID() {
        return bindingID;
    }

    public void setBindingID(String bindingID) {
        this.bindingID = bindingID;
    }

    public boolean getPasscodeSwitch() {
        return passcodeSwitch;
    }

    public void setPasscodeSwitch(boolean passcodeSwitch) {
        this.passcodeSwitch = passcodeSwitch;
    }

    public String getAppVer() {
        return appVer;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    public String getHeadImgOrignal() {
        return headImgOrignal;
    }

    public void setHeadImgOrignal(String headImgOrignal) {
        this.headImgOrignal = headImgOrignal;
    }

    public String getmPlatform() {
        return mPlatform;
    }

    public void setmPlatform(String mPlatform) {
        this.mPlatform = mPlatform;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

    public String getHeadImgThumb() {
        return headImgThumb;
    }

    public void setHeadImgThumb(String headImgThumb) {
        this.headImgThumb = headImgThumb;
    }

    public boolean isShowPhoneNumber() {
        return showPhoneNumber;
    }

    /**
     * Takes the stored "true"/"false" string; null leaves the switch off.
     */
    public void setShowPhoneNumber(String showPhoneNumber) {
        // Boolean.parseBoolean gives true only for "true" in any case; "1", "yes" and null give
        // false.
        this.showPhoneNumber = Boolean.parseBoolean(showPhoneNumber);
    }

    public String getAkeyId() {
        return akeyId;
    }

    public void setAkeyId(String akeyId) {
        this.akeyId = akeyId;
    }

    public boolean getPushStatus() {
        return pushStatus;
    }

    public void setPushStatus(boolean pushStatus) {
        this.pushStatus = pushStatus;
    }

    public boolean isScreenShotPunish() {
        return screenShotPunish;
    }

    public void setScreenShotPunish(boolean screenShotPunish) {
        this.screenShotPunish = screenShotPunish;
    }

    public Akeychat.MemberLevel getmMemberLevel() {
        return mMemberLevel;
    }

    public void setmMemberLevel(Akeychat.MemberLevel mMemberLevel) {
        this.mMemberLevel = mMemberLevel == null ? Akeychat.MemberLevel.NORMAL : mMemberLevel;
    }

    public long getmExpiredTime() {
        return mExpiredTime;
    }

    public void setmExpiredTime(long mExpiredTime) {
        this.mExpiredTime = mExpiredTime;
    }

    public long getmDepartment() {
        return mDepartment;
    }

    public void setmDepartment(long mDepartment) {
        this.mDepartment = mDepartment;
    }

    public long getStick() {
        return stick;
    }

    public void setStick(long stick) {
        this.stick = stick;
    }

    public Akeychat.E2EKeysPublicBundle getmPubKeyBundle() {
        return mPubKeyBundle;
    }

    public void setmPubKeyBundle(Akeychat.E2EKeysPublicBundle mPubKeyBundle) {
        this.mPubKeyBundle = mPubKeyBundle;
    }

    public String getmGroup() {
        return mGroup;
    }

    public void setmGroup(String mGroup) {
        // Sets the group without touching the pinyin fields; setGroup below can recompute them.
        this.mGroup = mGroup;
    }

    /**
     * Sets the enterprise group; refreshPY recomputes the pinyin of the shown name.
     */
    public void setGroup(String group, boolean refreshPY) {
        this.mGroup = group;
        if (refreshPY) {
            // Recomputes from the remark name or nickname; the group itself is not part of the
            // pinyin.
            refreshPinYin();
        }
    }

    public String getDuty() {
        return duty;
    }

    public void setDuty(String duty) {
        this.duty = duty;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        // Drops the parsed array so the next getFormatLabel parses the new string.
        this.labelArray = null;
    }

    public float getmSortNumber() {
        return mSortNumber;
    }

    public void setmSortNumber(float mSortNumber) {
        this.mSortNumber = mSortNumber;
    }

    public String getmOrgName() {
        return mOrgName;
    }

    public void setmOrgName(String mOrgName) {
        this.mOrgName = mOrgName;
    }

    public String getSecurityPhone() {
        return securityPhone;
    }

    public void setSecurityPhone(String securityPhone) {
        this.securityPhone = securityPhone;
    }

    /**
     * The cellphone number the account name is made of.
     */
    public String getPhone() {
        // A null name gives null without calling the helper.
        return name == null ? null : StringUtils2.getCellphoneByName(name);
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * The name of this number in the phone's address book.
     */
    public String getPhoneName() {
        return phoneName;
    }

    public void setPhoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    /**
     * Which list of the contacts screen this row belongs to (the Constants *UsersKey values).
     */
    public String getContacFriend() {
        return contacFriend;
    }

    public void setContacFriend(String contacFriend) {
        this.contacFriend = contacFriend;
    }

    public Bitmap getHeadImg() {
        return headImg;
    }

    public void setHeadImg(Bitmap headImg) {
        this.headImg = headImg;
    }

    // ---- Parcelable ----

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that createFromParcel reads back one for one; a new
        // field must be added at the same position in both. Booleans are written as 1/0 ints.
        dest.writeString(name);
        dest.writeString(JID);
        dest.writeString(nickName);
        dest.writeString(remarkNickName);
        dest.writeString(remark);
        dest.writeString(gender);
        dest.writeString(region);
        dest.writeString(namepy);
        dest.writeString(nameFirstChar);
        dest.writeString(sortLetters);
        dest.writeString(namecode);
        dest.writeString(publicKey);
        dest.writeString(bindingID);
        dest.writeInt(passcodeSwitch ? 1 : 0);
        dest.writeString(appVer);
        dest.writeString(headImgOrignal);
        dest.writeString(mPlatform);
        dest.writeLong(versionCode);
        dest.writeString(headImgThumb);
        dest.writeInt(showPhoneNumber ? 1 : 0);
        dest.writeString(akeyId);
        dest.writeInt(pushStatus ? 1 : 0);
        dest.writeInt(screenShotPunish ? 1 : 0);
        // Written as its protocol number and read back with forNumber.
        dest.writeInt(mMemberLevel.getNumber());
        dest.writeLong(mExpiredTime);
        dest.writeLong(mDepartment);
        dest.writeLong(stick);
        // A missing bundle is written as a null array, which createByteArray reads back as null.
        dest.writeByteArray(mPubKeyBundle == null ? null : mPubKeyBundle.toByteArray());
        dest.writeString(mGroup);
        dest.writeString(duty);
        dest.writeString(label);
        dest.writeFloat(mSortNumber);
        dest.writeString(mOrgName);
        dest.writeString(securityPhone);
        dest.writeString(phoneNumber);
        dest.writeString(phoneName);
        dest.writeString(contactName);
        dest.writeString(contacFriend);
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            // The pinyin fields are taken from the parcel as written, not recomputed.
            User u = new User();
            u.name = in.readString();
            u.JID = in.readString();
            u.nickName = in.readString();
            u.remarkNickName = in.readString();
            u.remark = in.readString();
            u.gender = in.readString();
            u.region = in.readString();
            u.namepy = in.readString();
            u.nameFirstChar = in.readString();
            u.sortLetters = in.readString();
            u.namecode = in.readString();
            u.publicKey = in.readString();
            u.bindingID = in.readString();
            u.passcodeSwitch = in.readInt() == 1;
            u.appVer = in.readString();
            u.headImgOrignal = in.readString();
            u.mPlatform = in.readString();
            u.versionCode = in.readLong();
            u.headImgThumb = in.readString();
            u.showPhoneNumber = in.readInt() == 1;
            u.akeyId = in.readString();
            u.pushStatus = in.readInt() == 1;
            u.screenShotPunish = in.readInt() == 1;
            // An unknown number gives null from forNumber and falls back to NORMAL.
            Akeychat.MemberLevel level = Akeychat.MemberLevel.forNumber(in.readInt());
            u.mMemberLevel = level == null ? Akeychat.MemberLevel.NORMAL : level;
            u.mExpiredTime = in.readLong();
            u.mDepartment = in.readLong();
            u.stick = in.readLong();
            byte[] bundle = in.createByteArray();
            if (bundle != null) {
                // A bundle that fails to parse is logged and left null; its bytes were already
                // consumed, so the fields after it still read in order.
                try {
                    u.mPubKeyBundle = Akeychat.E2EKeysPublicBundle.parseFrom(bundle);
                } catch (Exception e) {
                    Logger.w("User", "bad pub-key bundle in parcel of " + u.name);
                }
            }
            u.mGroup = in.readString();
            u.duty = in.readString();
            u.label = in.readString();
            u.mSortNumber = in.readFloat();
            u.mOrgName = in.readString();
            u.securityPhone = in.readString();
            u.phoneNumber = in.readString();
            u.phoneName = in.readString();
            u.contactName = in.readString();
            u.contacFriend = in.readString();
            // labelArray is not written to the parcel, so it is rebuilt from label here.
            u.formatLabels();
            return u;
        }

        @Override
        public User[] newArray(int size) {
            // Returns an array of the given size for Android's Parcelable machinery; its slots
            // start null.
            return new User[size];
        }
    };
}
