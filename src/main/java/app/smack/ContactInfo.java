/*
 * Plain value holder for a contact's name, identifier, nickname and friend value. All four are
 * strings that default to null, and toString prints them for logging.
 */
package app.smack;

/**
 * 联系人信息
 */
public class ContactInfo {


	
	private String name = null; 	    // 联系人名称
	private String asimId = null; 	    // 联系人ID
	private String nick = null;			// 联系人别名
	/**
	 * Stored and printed as free text; no format is checked here.
	 */
	private String friend = null;
	
	public ContactInfo(){}
	
	public ContactInfo(String name,String asimid,String nickanme,String friend){
		this.name = name;
		this.asimId = asimid;
		this.nick = nickanme;
		this.friend = friend;
	}
	
	public String getmName() {
		return name;
	}

	public void setmName(String name) {
		this.name = name;
	}

	public String getmAsimId() {
		return asimId;
	}

	public void setmAsimId(String asimId) {
		this.asimId = asimId;
	}

	public String getmNick() {
		return nick;
	}

	public void setmNick(String nick) {
		this.nick = nick;
	}

	public String getmFriend() {
		return friend;
	}

	public void setmFriend(String friend) {
		this.friend = friend;
	}

	@Override
	public String toString() {
		return "Name :"+this.name + " , Nick :" +this.nick + " , AsimId :" + this.asimId + " , Friend :" + this.friend ;
	}
}
