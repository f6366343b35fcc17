/*
 * Wraps a User as one member of a group, adding a group nickname and role, and derives the names
 * shown for that member plus a pinyin key used for sorting. Display names fall back from the
 * user's remark to the group nickname to the user's own display nickname, and each is prefixed
 * with the organisation name when one is set. refreshPY turns that display name into pinyin and a
 * single sort letter, "A" to "Z" or "#". Only setmNickname calls refreshPY itself; otherwise
 * getSortLetters and getNamepy return "#" until refreshPY or updatePinYin has run. Equality and
 * hashing use only the user's JID.
 */
package app.im.module;

import app.utils.PinyinUtils;
import app.utils.StringUtils2;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class GroupUser implements Parcelable{
	/**
	 * Shared with the caller: the constructor stores the reference it is given, and clone reuses
	 * it.
	 */
	protected User user;
	private String nickname="";
	/**
	 * Null until refreshPY or updatePinYin runs; getNamepy reports "#" while it is empty.
	 */
	private String pingYin=null;
	private String groupRole="";
	/**
	 * Holds one uppercase letter A to Z or "#", derived from the first character of pingYin.
	 */
	private String sortLetter;
	
	public GroupUser(User user1)
	{
		user=user1;//reference
	}
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getmNickname() {
		return nickname;
	}

	public String getGroupRole() {
		return groupRole;
	}

	public void setGroupRole(String value) {
		this.groupRole = value;
	}

	public void setmNickname(String nickname1) {
		
		// A null argument leaves the previous nickname in place, but the pinyin is still rebuilt;
		// otherwise surrounding spaces are trimmed, so " Bob " is stored as "Bob".
		if(nickname1 != null)
		{
			this.nickname = nickname1.trim();
		}

		refreshPY();
	}

	/**
	 * Stores the value untrimmed and does not call refreshPY, so pingYin and sortLetter keep their
	 * old values until a refresh.
	 */
	public void loadNickname(String nickname1) {
		this.nickname =  nickname1;
	}

	public void refreshPY()
	{
		
         // The name given to the converter includes the organisation prefix when one is set, so
         // the sort letter then follows the prefixed text rather than the member's own name.
         if(StringUtils2.isEmptyString(getDisplayName())) //if myremark = "" and mynickname = ""  
         {
        	pingYin = user.getNamepy();
         }	
         else
         {
             pingYin=PinyinUtils.getPingYin(getDisplayName());
         }

		// 空或非字母打头
		if (StringUtils2.isEmptyString(pingYin))
        {
            sortLetter = "#";

        }
        else 
		{
			// For example pinyin "zhangsan" gives "Z", while "1abc" gives "1", which fails the
			// [A-Z] test and becomes "#".
			sortLetter = pingYin.substring(0, 1).toUpperCase();
			if (!sortLetter.matches("[A-Z]")) {

				sortLetter = "#";
			}
		}

	}
	@Override
	public String toString()
	{
			return "GroupUser: "+user+","+"nickname:"+nickname+",role:"+groupRole;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		   // Only user, nickname and role are written, in the order createFromParcel reads them;
		   // pingYin and sortLetter are rebuilt later by refreshPY.
		   parcel.writeParcelable(user,i);
		   parcel.writeString(nickname);
		   parcel.writeString(groupRole);
	}

	public static final Parcelable.Creator<GroupUser> CREATOR
			= new Parcelable.Creator<GroupUser>() {
		public GroupUser createFromParcel(Parcel in) {
			// The nickname is set directly without trimming or refreshPY, so the rebuilt member
			// sorts under "#" until refreshed.
			GroupUser groupUser=new GroupUser((User)in.readParcelable(User.class.getClassLoader()));
			groupUser.nickname=in.readString();
			groupUser.groupRole=in.readString();
			return groupUser;
		}
		public GroupUser[] newArray(int size) {
			return new GroupUser[size];
		}
	};
	
	@Override
	public boolean equals(Object obj) { 
		boolean sameInfo = false;
		
		if (obj != null && getClass() == obj.getClass()) {

			GroupUser g1 = (GroupUser) obj;
			// Nickname and role are ignored, which keeps equals consistent with hashCode below.
			if (user.getJID().equals(g1.getUser().getJID())) //compare jid 
			{
				sameInfo = true;
			}
		}		
		return sameInfo;
	}

	@Override
	public int hashCode() {
		String jid = user != null ? user.getJID() : null;
		// A missing user or JID hashes to 0.
		return jid != null ? jid.hashCode() : 0;
	}
	
    @Override
    public GroupUser clone()
    {
    	GroupUser gu=new GroupUser(user);	
    	// Going through setmNickname trims the copied nickname and builds the clone's pinyin and
    	// sort letter.
    	gu.setmNickname(nickname);
    	return gu;
    }
    
  
	/**
	 * With organisation "Sales" and remark "Li" this returns "Sales - Li"; with no remark the
	 * group nickname path is used.
	 */
	public String getDisplayName() {
        if (user != null) {
            String myremark = user.getRemarkNickName();
            if (!StringUtils2.isEmptyString(myremark)) {
                return prefixOrgName(myremark); // 首先返回组织名字+"-"+自己的备注名称
            }
        }
		return getDisplayNameIgnorRemark(); // 返回用户名称
	}

    /**
     * 获取用于显示的主要名字
     * 备注--》nickName--》user name--》""
     */
	public String getMainName() {
		// Unlike getDisplayName, no organisation prefix is added here; with no user and an empty
		// nickname the result is "".
		String mainName = "";
		if (user != null) {
			String myremark = user.getRemarkNickName();
			if (!StringUtils2.isEmptyString(myremark)) // remark is not empty
			{
				mainName = myremark;
				return mainName;
			}
		}

		if (StringUtils2.isEmptyString(nickname))  {
			if(user !=null)
				mainName = user.getDisplayNickName();
		} else {
			mainName = nickname;
		}

		return mainName;
	}

    public String getJID() {
		String jid = null;
		// A missing user is reported as a printed stack trace, not thrown, and the caller gets
		// null.
		if (user == null) {
			Exception e = new Exception("user is null ,pls check it");
			e.printStackTrace();
		} else {
			jid = user.getJID();
		}
    	return jid;
    }
    
	public String getDisplayNameIgnorRemark()
	{
		String showname="";
		
		
		// With no user, getOrgName gives "", so prefixOrgName("") returns "".
		if(StringUtils2.isEmptyString(nickname))
        {
            if(user != null)
            	showname=prefixOrgName(user.getDisplayNickName());
            else
            	showname=prefixOrgName(""); 
        }
        else
        {
        	showname=prefixOrgName(nickname);
        } 

		return showname;
	}

    /**
     * 根据组织名称，给名称添加前置组织
     */
    private String prefixOrgName(String name) {
        String orgName = getOrgName();
        // TextUtils.isEmpty counts both null and "" as no organisation, leaving the name
        // unchanged.
        return  (!TextUtils.isEmpty(orgName) ? orgName + " - " + name : name);

    }

    public String getOrgName() {
        String name = "";
        if (null != user) {
            name = user.getOrgDisplayName();
        }
        return name;
    }
	
	public String getSortLetters()
	{
		if(StringUtils2.isEmptyString(sortLetter))
		{
			return "#";
		}
		else
		{
			return sortLetter;
		}
	}
	
	public String getNamepy()
	{
		if(StringUtils2.isEmptyString(pingYin))
		{
			return "#";
		}	
		else
		{
			return pingYin;
		}

	}

    public void updatePinYin(String mainName) {
		
		// Empty input leaves both pinyin fields untouched; unlike refreshPY there is no fallback
		// to the user's own pinyin.
		if(StringUtils2.isEmptyString(mainName))
			return;
		
		this.pingYin = PinyinUtils.getPingYin(mainName);
		
		// If conversion yields an empty string, pingYin becomes empty but sortLetter keeps its
		// previous value.
		if(StringUtils2.isEmptyString(pingYin))
		{
			return ;
		}
		else
		{
			sortLetter = pingYin.substring(0, 1).toUpperCase();
			if (!sortLetter.matches("[A-Z]")) {

				sortLetter = "#";
			}
		}				
	}
	public String getName() {
		return user != null ? user.getName() : "";
	}

    public float getmSortNumber() {
        return user == null ? 0.0f : user.getmSortNumber();
    }
	public String getAvatarUrl() {
		return user != null ? user.getHeadImgThumb() : null;
	}

    public String getGender() {
        // Falls back to "Male" when no user is attached.
        return user != null ? user.getGender() : "Male";
    }
}
