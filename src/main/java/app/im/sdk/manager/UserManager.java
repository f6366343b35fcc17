/*
 * Keeps the signed-in account's own profile, the friend list, a stranger cache, phone-book
 * numbers, organization tree nodes and UI selection state for a single process-wide instance.
 * Lookups read the in-memory maps first, then the local SQLite tables (my_info, contacts,
 * strangers, akey_assistant), and finally the XMPP server through blocking request/reply IQs that
 * are matched by stanza id. Database writes are either done inline or queued on the ConfigHolder
 * worker, so callers choose between the two method variants. initDbhelper and initLocalFriends are
 * expected to run before friend lookups; destroy drops the maps and the database handle, and
 * getFriendList throws until initLocalFriends rebuilds them.
 */
package app.im.sdk.manager;

import util.EmptyStrings;
import ak.db.DataBaseHelper;
import ak.event.ChannelStickEvent;
import ak.event.ContactRemovedEvent;
import ak.event.ToastEvents;
import app.net.UserApi;
import app.im.AppContext;
import app.im.R;
import ak.im.listener.ActivityResultCallback;
import ak.im.listener.ErrorCodeCallback;
import app.im.module.AKStrException;
import app.im.module.ContactWrapper;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.IQException;
import app.im.module.Notice;
import app.im.module.Organization;
import app.im.module.PublicUserQueryResult;
import app.im.module.ServerConfig;
import app.im.module.User;
import app.utils.AKeyChatUtils;
import app.utils.ContactComparator;
import app.utils.DateUtils;
import app.utils.EventBusUtils;
import app.utils.HttpUrlTools;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.messaging.ConfigHolder;
import ak.messaging.Executable;
import ak.messaging.StrangerSaveHandler;
import app.smack.AddFriendIQ;
import app.smack.AsimIdQueryIq;
import app.smack.ContactInfo;
import app.smack.ErrorTextParser;
import app.smack.KeyBundleQueryIq;
import app.smack.PublicUserQueryIQ;
import app.smack.StrangerQueryIq;
import app.smack.UserExpPropertiesIq;
import app.smack.UserPropertiesIq;
import app.smack.UserPublicInfoIq;
import app.smack.UserQueryIq;
import app.smack.UserQueryResult;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.google.protobuf.InvalidProtocolBufferException;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import okhttp3.OkHttpClient;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.pjsip.pjsua2.app.VoIpManager;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class UserManager {
	/**
	 * Column order matters: initPhoneContacts reads index 0 as the display name and index 1 as the
	 * number, by position rather than by name.
	 */
	private static final String[] phoneProjection = new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER };
	/**
	 * Cached profile of the signed-in account. updateOldUserByNewUser and getLocalUserMe change
	 * this object in place, so references handed out earlier see later updates.
	 */
	private User userMe;
	/**
	 * Built once by getPrivateCloud and kept for the life of the instance; destroy does not reset
	 * it.
	 */
	private User privateCloudUser;
	private List<User> selectedUsers;
	/**
	 * Keyed by user name (the JID part before '@'), never by full JID. It is null after destroy
	 * until initLocalFriends creates it again.
	 */
	private ConcurrentHashMap<String, User> friendsMap;
	/**
	 * Mixed list of User, GroupUser and Group objects; the selection helpers below compare entries
	 * by name.
	 */
	private ArrayList<Object> selectedUserList;

	/**
	 * Static, so it is shared by every caller. initDbhelper sets it and getDbHelper fetches one
	 * lazily, but insert, updateRows, updateUserFields and the batch methods test the field itself
	 * and skip the write while it is null.
	 */
	private static DataBaseHelper dbHelper;

	public ArrayList<ActivityResultCallback> userSelectListeners;
	Observable<String> autoAddFriendObservable;

	/**
	 * Collects the placeholder strangers created by getOneStrangerByName, keyed by name; it is
	 * created on first use.
	 */
	private Map<String, User> stgCheckMap;

	/**
	 * Keyed by name.hashCode(), so two names with the same hash share one slot. It stays null
	 * until getStrangersMap first loads it from the strangers table.
	 */
	private SparseArray<User> strangersMap;

	/**
	 * Maps a normalized phone number to the phone-book display name; filled by initPhoneContacts.
	 */
	private Map<String, String> phoneContacters;

	/**
	 * Keyed by the hashCode of the user name, the same scheme as strangersMap.
	 */
	private SparseArray<User> unsubscribeContactersCache;// 保存未曾加入花名册，但是可以找到的一些用户

	/**
	 * Background queue for database work; addUserManagerWork posts to it. destroy sets it to null
	 * and initLocalFriends creates a new one.
	 */
	private ConfigHolder worker;

	/**
	 * Tree nodes for the contacts view, keyed either by a user name (leaf nodes) or by an
	 * organization id (branch nodes), linked through parentId. Created lazily by updateOrgNode.
	 */
	private ConcurrentMap<String, ContactWrapper> orgNodes;

	/**
	 * Keyed by the hashCode of the user name; destroy leaves it untouched.
	 */
	private SparseArray<User> tempUsers;

	/**
	 * Only UserManagerHolder calls this. The worker is started at once so that queued work can be
	 * posted before initLocalFriends runs. strangersMap and orgNodes are left null for lazy
	 * creation.
	 */
	private UserManager() {
		this.worker = null;
		this.userMe = null;
		this.privateCloudUser = null;
		this.friendsMap = null;
		this.selectedUsers = null;
		this.strangersMap = null;
		this.tempUsers = new SparseArray<>();
		this.phoneContacters = null;
		this.friendsMap = new ConcurrentHashMap<>();
		this.phoneContacters = new HashMap<>();
		this.unsubscribeContactersCache = new SparseArray<>();
		this.worker = new ConfigHolder();
		this.worker.initilize("UserManager WORK!");
	}

	/**
	 * Returns the live map, not a copy, so callers see and can change the shared friend state.
	 */
	public ConcurrentHashMap<String, User> getmFriendsMap() {
		return friendsMap;
	}

	public Map<String, String> getPhoneContacters() {
		return phoneContacters;
	}

	public java.util.List<User> getSelectedUsers() {
		return selectedUsers;
	}

	/**
	 * After this, getSelectedUsers returns null until setSelectedUsers is called again.
	 */
	public void clearSelectedUsers() {
		selectedUsers = null;
	}

	/**
	 * Keeps the caller's own list object, so later changes made by the caller show through here;
	 * null is accepted.
	 */
	public void setSelectedUsers(java.util.List<User> selectedUsers) {
		this.selectedUsers = new ArrayList<User>();
		this.selectedUsers = selectedUsers;
	}

	/**
	 * Falls back in three steps: the cached object, then the my_info row for the configured user
	 * name, then a bare User holding only that name and its JID. The result is never null. Because
	 * the bare placeholder carries the same JID that checkUserMe compares against, later calls
	 * keep using it instead of retrying the database.
	 */
	public User getUserMe() {
		if (userMe == null) {
			Logger.w("UserManager", "userme is null,get from db");
			userMe = this.getLocalUserMe(AppConfigManager.getInstance().getUsername());
		}

		if (userMe == null) {
			userMe = new User();
			String myName = AppConfigManager.getInstance().getUsername();
			if (!StringUtils2.isEmptyString(myName)) {
				userMe.setName(myName);
				userMe.setJID(StringUtils2.getJidByName(myName));
			}
		}
		return userMe;
	}

	/**
	 * Unlike getUserMe, this never loads or builds anything and may return null.
	 */
	public User getCurrentUserMeObject() {
		return userMe;
	}

	/**
	 * A JID containing '_' is never treated as the own account. Otherwise the text before '@' is
	 * compared with the configured user name: "alice@host" with configured "alice" gives true, and
	 * "alice_1@host" gives false. Any exception, for example from a null configured name, is
	 * caught and yields false.
	 */
	public boolean isUserMebyJID(String jid) {
		boolean ifMe = false;
		try {
			if (!TextUtils.isEmpty(jid)) {
				if (!jid.contains("_")) {
					String name = jid.split("@")[0];
					ifMe = AppConfigManager.getInstance().getUsername().equals(name);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ifMe;
	}

	/**
	 * Without a database helper this returns the cached userMe unchanged. Otherwise it maps the
	 * single my_info row for name; the mapper fills the already cached userMe when there is one,
	 * so existing references are refreshed instead of replaced, and builds a new User only when
	 * none is cached. queryObject yields null when no row matches.
	 */
	public User getLocalUserMe(final String name) {
		User userme = null;
		if (getDbHelper() == null) {
			Logger.w("UserManager", "db helper is null");
			userme = this.userMe;
		} else {
			String sql = "select * from my_info where my_info_name=?";
			String[] args = { name };

			userme = queryObject((cursor, rowNum) -> {
				User user = null;
				if (UserManager.this.userMe == null) {
					user = new User();
					user.setName(name);
					user.setJID(StringUtils2.getJidByName(name));
					Logger.i("UserManager","new user me obj in get-local-user-me:"+user.hashCode());
				} else {
					user = UserManager.this.userMe;
				}
				user.setName(name);
				user.setVersionCode(cursor.getLong(cursor.getColumnIndex("my_info_ver_code")));
				user.setJID(StringUtils2.getJidByName(name));
				// The last argument is the alias, which does not apply to the own account, hence
				// the empty value.
				user.loadNicknameAndNamePY(cursor.getString(cursor.getColumnIndex("my_info_nickname")),cursor.getString(cursor.getColumnIndex("my_info_namepy")),cursor.getString(cursor.getColumnIndex("my_info_sortletters")),cursor.getString(cursor.getColumnIndex("my_info_namecode")),cursor.getString(cursor.getColumnIndex("my_info_namefirstchar")),"");
				user.setGender(cursor.getString(cursor.getColumnIndex("my_info_gender")));
				user.setRemark(cursor.getString(cursor.getColumnIndex("my_info_remark")));
				user.setRegion(cursor.getString(cursor.getColumnIndex("my_info_location")));
				// The avatar URLs are overwritten only when the column holds a value, so a NULL
				// column keeps whatever is already in memory.
				if (cursor.getString(cursor.getColumnIndex("my_info_thumbnail_url")) != null)
					user.setHeadImgThumb(cursor.getString(cursor.getColumnIndex("my_info_thumbnail_url")));
				if (cursor.getString(cursor.getColumnIndex("my_info_avatar_url")) != null)
					user.setHeadImgOrignal(cursor.getString(cursor.getColumnIndex("my_info_avatar_url")));
				user.setBindingID(cursor.getString(cursor.getColumnIndex("my_info_bindingid")));
				user.setPublicKey(cursor.getString(cursor.getColumnIndex("my_info_publickey")));
				user.setmPlatform(cursor.getString(cursor.getColumnIndex("my_info_platform")));
				user.setAppVer(cursor.getString(cursor.getColumnIndex("my_info_app_ver")));
				if (cursor.getString(cursor.getColumnIndex("my_info_show_phone_switch")) != null) {
					user.setShowPhoneNumber(cursor.getString(cursor.getColumnIndex("my_info_show_phone_switch")));
				}

				user.setAkeyId(cursor.getString(cursor.getColumnIndex("my_info_akey_id")));
				// The switch is stored as text and turned back into a boolean by
				// StringUtils2.getDBSwicth.
				user.setPasscodeSwitch(StringUtils2.getDBSwicth(cursor.getString(cursor.getColumnIndex("my_info_passcode"))));
				if (cursor.getString(cursor.getColumnIndex("my_info_screenshot_punish")) != null) {
					user.setScreenShotPunish(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("my_info_screenshot_punish"))));
				}
				user.setmDepartment(cursor.getLong(cursor.getColumnIndex("my_info_department")));
				user.setmGroup(cursor.getString(cursor.getColumnIndex("my_info_group")));
				user.setmSortNumber(cursor.getFloat(cursor.getColumnIndex("my_info_sort_number")));
				user.setDuty(cursor.getString(cursor.getColumnIndex("duty")));
				user.setLabel(cursor.getString(cursor.getColumnIndex("label")));
				user.formatLabels();
				return user;
			}, sql, args);
			// The security phone is not stored in my_info; it comes from PrivateInfoManager and is
			// attached only when both it and the loaded user exist.
			String securityPhone = PrivateInfoManager.getInstance().getSecurityPhone();
			if (securityPhone != null && userme != null) {
				userme.setSecurityPhone(securityPhone);
			}
		}
		return userme;
	}

	/**
	 * The first user passed in becomes userMe itself. Later ones are merged into the existing
	 * object, which keeps references stable; the merge is refused when the new version code is
	 * older. A null user is ignored when userMe is already set.
	 */
	public void updateUserMeInRam(User user) {
		if (this.userMe == null) {
			this.userMe = user;
		} else {
			if (user != null) {
				Logger.w("UserManager", "update user me in ram,old user hash:" + this.userMe.hashCode() + ",new user hash:" + user.hashCode());
				this.updateOldUserByNewUser(this.userMe, user);
			}
		}
	}

	/**
	 * Accepts only a user with a nickname and a JID. The user is merged into memory first, then
	 * the passed object's own fields, not the merged result, are written to my_info, updating the
	 * row for this name if it exists and inserting one otherwise.
	 */
	public void setUserMe(final User userMe) {
		if (userMe != null && !userMe.userNickNameIsempty() && userMe.getJID() != null) {
			if (this.userMe == null) {
				this.userMe = userMe;
			} else {
				this.updateOldUserByNewUser(this.userMe, userMe);
			}
			ContentValues values = new ContentValues();
			if (userMe.getName() != null)
				values.put("my_info_name", userMe.getName());
			// A negative version code is left out of the write, so an update keeps the stored
			// value.
			if (userMe.getVersionCode() >= 0)
				values.put("my_info_ver_code", userMe.getVersionCode());
			if (userMe.getNickName() != null)
				values.put("my_info_nickname", userMe.getNickName());
			if (userMe.getGender() != null)
				values.put("my_info_gender", userMe.getGender());
			if (userMe.getRemark() != null)
				values.put("my_info_remark", userMe.getRemark());
			if (userMe.getRegion() != null)
				values.put("my_info_location", userMe.getRegion());
			if (userMe.getHeadImgThumb() != null)
				values.put("my_info_thumbnail_url", userMe.getHeadImgThumb());
			if (userMe.getHeadImgOrignal() != null)
				values.put("my_info_avatar_url", userMe.getHeadImgOrignal());
			if (userMe.getBindingID() != null)
				values.put("my_info_bindingid", userMe.getBindingID());
			if (userMe.getPublicKey() != null)
				values.put("my_info_publickey", userMe.getPublicKey());
			// The platform column is always written as "Android", whatever the user object holds.
			values.put("my_info_platform", "Android");
			if (userMe.getAppVer() != null)
				values.put("my_info_app_ver", userMe.getAppVer());
			// Booleans are stored as the text "true" or "false" and parsed back with
			// Boolean.parseBoolean or getDBSwicth when loaded.
			values.put("my_info_show_phone_switch", userMe.isShowPhoneNumber() + "");
			if (userMe.getAkeyId() != null) {
				values.put("my_info_akey_id", userMe.getAkeyId());
			}
			values.put("my_info_passcode", userMe.getPasscodeSwitch() + "");
			values.put("my_info_screenshot_punish", userMe.isScreenShotPunish() + "");
			values.put("my_info_member_level", userMe.getmMemberLevel().toString());
			values.put("my_info_expired_time", userMe.getmExpiredTime());
			values.put("my_info_department", userMe.getmDepartment());
			values.put("my_info_group", userMe.getmGroup());
			values.put("my_info_sort_number", userMe.getmSortNumber());
			values.put("duty", userMe.getDuty());
			values.put("label", userMe.getLabel());
			if (userMe.getNamepy() != null) {
				values.put("my_info_namepy", userMe.getNamepy());
			}
			if (userMe.getNameFirstChar() != null) {
				values.put("my_info_namefirstchar", userMe.getNameFirstChar());
			}
			if (userMe.getSortLetters() != null) {
				values.put("my_info_sortletters", userMe.getSortLetters());
			}
			if (userMe.getNamecode() != null) {
				values.put("my_info_namecode", userMe.getNamecode());
			}
			// isMeInDb chooses between update and insert; update returns the row count and insert
			// the new row id, both ignored here.
			if (isMeInDb(userMe.getName())) {
				Logger.d("UserManager", "my info update");
				updateRows("my_info", values, "my_info_name=?", new String[] { userMe.getName() });
			} else {
				Logger.d("UserManager", "my info insert");
				insert("my_info", values);
			}
		} else {
			Logger.w("UserManager", "Invalid user, can not put into local db");
		}
	}

	/**
	 * Loads the "customerservice" row from the akey_assistant table. The JID is built from the
	 * configured XMPP domain rather than stored. Department 0 puts the account at the root of the
	 * org tree, and a sort number of -Float.MAX_VALUE gives it the smallest possible sort value.
	 * The pinyin fields are filled with fixed values instead of being read from columns.
	 */
	private User getCustomerServiceUser() {
		User ret = null;
		if (getDbHelper() == null) {
			Logger.w("UserManager", "db helper is null");
			ret = null;
		} else {
			String sql = "select * from akey_assistant where akey_assistant_name=?";
			String[] args = { "customerservice" };

			ret = queryObject((cursor, rowNum) -> {
				User user = null;

				user = new User();
				user.setName(cursor.getString(cursor.getColumnIndex("akey_assistant_name")));
				user.setJID("customerservice" + "@" + AppConfigManager.getInstance().getServer().getXmppDomain());

				user.setGender(cursor.getString(cursor.getColumnIndex("akey_assistant_gender")));
				user.loadNicknameAndNamePY(cursor.getString(cursor.getColumnIndex("akey_assistant_nickname")),"@","@","1","@",null);
				user.setRemark(cursor.getString(cursor.getColumnIndex("akey_assistant_remark")));
				user.setRegion(cursor.getString(cursor.getColumnIndex("akey_assistant_location")));
				user.setHeadImgOrignal(cursor.getString(cursor.getColumnIndex("akey_assistant_avatar_url")));
				user.setHeadImgThumb(cursor.getString(cursor.getColumnIndex("akey_assistant_thumbnail_url")));
				user.setVersionCode(cursor.getLong(cursor.getColumnIndex("akey_assistant_ver_code")));
				user.setStick(cursor.getLong(cursor.getColumnIndex("stick")));

				user.setmDepartment(0);
				user.setmSortNumber(-Float.MAX_VALUE);
				return user;
			}, sql, args);
		}
		return ret;
	}

	/**
	 * Accepts either a bare name or a JID; a JID is cut down to its part before '@', because the
	 * map is keyed by name. A null key or a null map gives false.
	 */
	public boolean contactersContainsKey(String key) {
		boolean ret = false;
		if (key != null && this.friendsMap != null) {
			if (key.contains("@"))
				key = getUserNameByJid(key);

			if (this.friendsMap.get(key) != null)
				ret = true;
		}
		return ret;
	}

	/**
	 * 根据jid在好友缓存中查找对应的好友
	 *
	 * @param jid
	 *            user's jid
	 * @return user user associated with jid parameter
	 */
	public User getUserIncontacters(String jid) {
		User user = null;
		if (StringUtils2.empty(jid)) {
			Logger.e("UserManager", "jid is empty.");
		} else if (this.friendsMap == null) {
			Logger.e("UserManager", "mFriendsMap is null.");
			this.friendsMap = new ConcurrentHashMap<>();
		} else {
			String name;
			if (jid.contains("@"))
				name = getUserNameByJid(jid);
			else
				name = jid;

			if (name == null) {
				Logger.e("UserManager", "user name is null.");
			} else {
				user = this.friendsMap.get(name);
			}
		}

		return user;
	}

	/**
	 * 
	 * delete the item in memory hash map.
	 *
	 * @param jid
	 *            jid to be delted
	 */
	public void delUserIncontacters(String jid) {
		if (jid != null) {
			String name = getUserNameByJid(jid);

			removeOrgNode(name);

			if (this.friendsMap != null)
				this.friendsMap.remove(name);
		}
	}

	/**
	 * 
	 * 临时缓存库
	 */
	public User getUserIn_unsubscribe_contacters_cahe(String jid) {
		// Looks up by the hashCode of the name part, matching how the cache is keyed.
		String username = getUserNameByJid(jid);

		return this.unsubscribeContactersCache.get(username.hashCode());
	}

	/**
	 * The holder class is initialized by the JVM on first access, which creates the single
	 * instance lazily and exactly once.
	 */
	public static UserManager getInstance() {
		return UserManagerHolder.instance;
	}

	/**
	 * Existence checks like this one decide whether the save methods below update an existing row
	 * or insert a new one.
	 */
	private boolean isContactInDb(String name) {
		return getDbHelper().isExistsByField("contacts", "contact_name", name);
	}

	private boolean isCustomerServiceInDb(String name) {
		return getDbHelper().isExistsByField("akey_assistant", "akey_assistant_name", name);
	}

	private boolean isMeInDb(String name) {
		return getDbHelper().isExistsByField("my_info", "my_info_name", name);
	}

	private boolean isStrangerInDb(String name) {
		return getDbHelper().isExistsByField("strangers", "stg_name", name);
	}

	/**
	 * Deletes only the contacts row, synchronously; the in-memory friend entry remains.
	 */
	public void delUserLocal(String name) {
		deleteRowsByField("contacts", "contact_name", name);
	}

	/**
	 * Runs later on the worker. The static dbHelper field is checked when the task runs, so the
	 * delete is skipped if the helper was cleared in the meantime.
	 */
	public void batchDeleteLocalUsers(List<String> contacters) {
		addUserManagerWork(() -> {
			if (dbHelper == null || contacters == null) {
				Logger.w("UserManager", "some var is null,del-local-usrs-failed");
				return;
			}
			getDbHelper().deleteByField("contacts", "contact_name", contacters);
		});
	}

	/**
	 * Maps every contacts row through userFromContactCursor; queryList returns null when no
	 * database helper can be obtained.
	 */
	private List<User> getContactsFromDb() {
		List<User> userList = queryList((cursor, rowNum) -> userFromContactCursor(cursor), "SELECT * FROM contacts");
		return userList;
	}

	/**
	 * The JID is rebuilt from contact_name and the configured domain instead of being stored.
	 * Boolean columns are parsed from text, so NULL gives false. The pub_key blob is parsed as a
	 * protobuf bundle; a missing blob or a parse failure leaves the bundle unset rather than
	 * failing the row.
	 */
	private User userFromContactCursor(Cursor cursor) {
		User user = new User();
		user.setName(cursor.getString(cursor.getColumnIndex("contact_name")));
		user.setJID(user.getName() + "@" + AppConfigManager.getInstance().getServer().getXmppDomain());
		user.setVersionCode(cursor.getLong(cursor.getColumnIndex("ver_code")));
		user.loadNicknameAndNamePY(cursor.getString(cursor.getColumnIndex("contact_nickname")), cursor.getString(cursor.getColumnIndex("contact_namepy")), cursor.getString(cursor.getColumnIndex("contact_sortletters")), cursor.getString(cursor.getColumnIndex("contact_namecode")), cursor.getString(cursor.getColumnIndex("contact_namefirstchar")), cursor.getString(cursor.getColumnIndex("alias")));
		user.setGender(cursor.getString(cursor.getColumnIndex("contact_gender")));
		user.setRemark(cursor.getString(cursor.getColumnIndex("contact_remark")));
		user.setRegion(cursor.getString(cursor.getColumnIndex("contact_location")));
		if (cursor.getString(cursor.getColumnIndex("thumbnail_url")) != null)
			user.setHeadImgThumb(cursor.getString(cursor.getColumnIndex("thumbnail_url")));
		if (cursor.getString(cursor.getColumnIndex("original_avatar_url")) != null)
			user.setHeadImgOrignal(cursor.getString(cursor.getColumnIndex("original_avatar_url")));
		user.setBindingID(cursor.getString(cursor.getColumnIndex("contact_bindingid")));
		user.setPublicKey(cursor.getString(cursor.getColumnIndex("contact_publickey")));
		user.setmPlatform(cursor.getString(cursor.getColumnIndex("platform")));
		user.setAppVer(cursor.getString(cursor.getColumnIndex("app_ver")));
		String showPhoneNumberString = cursor.getString(cursor.getColumnIndex("show_phone_switch"));
		user.setShowPhoneNumber(showPhoneNumberString);
		if (cursor.getString(cursor.getColumnIndex("akey_id")) != null) {
			user.setAkeyId(cursor.getString(cursor.getColumnIndex("akey_id")));
		}
		String passcodedSwitch = cursor.getString(cursor.getColumnIndex("passcode_switch"));
		user.setPasscodeSwitch(StringUtils2.getDBSwicth(passcodedSwitch));
		String screenShotPunish = cursor.getString(cursor.getColumnIndex("screen_shot_punish"));
		user.setScreenShotPunish(Boolean.parseBoolean(screenShotPunish));
		user.setmDepartment(cursor.getLong(cursor.getColumnIndex("department")));
		user.setStick(cursor.getLong(cursor.getColumnIndex("stick")));
		user.setmGroup(cursor.getString(cursor.getColumnIndex("contact_group")));
		user.setmSortNumber(cursor.getFloat(cursor.getColumnIndex("contact_sort_number")));
		byte[] pubKeyBytes = cursor.getBlob(cursor.getColumnIndex("pub_key"));
		try {
			if (pubKeyBytes == null) {
				Logger.w("UserManager","illegal pub-key,need check code:"+user.getName());
			} else {
				Akeychat.E2EKeysPublicBundle pubKey = Akeychat.E2EKeysPublicBundle.parseFrom(pubKeyBytes);
				user.setmPubKeyBundle(pubKey);
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}

		user.setDuty(cursor.getString(cursor.getColumnIndex("duty")));

		String labels = cursor.getString(cursor.getColumnIndex("label"));
		// Labels are formatted only when the column holds text, so an empty value leaves the
		// user's label fields at their defaults.
		if (!TextUtils.isEmpty(labels)) {
			user.setLabel(labels);
			user.formatLabels();
		}

		String pushStatus = cursor.getString(cursor.getColumnIndex("push_status"));
		user.setPushStatus(Boolean.parseBoolean(pushStatus));
		return user;
	}

	public void initDbhelper(DataBaseHelper dbHelper) {
		UserManager.dbHelper = dbHelper;
	}

	/**
	 * Queues e on the worker, which must not be null: it is null after destroy until
	 * initLocalFriends creates a new one.
	 */
	public void addUserManagerWork(Executable e) {
		this.worker.addHandler(e);
	}

	/**
	 * Returns the text before the first '@': "bob@host" gives "bob", and a string without '@'
	 * comes back whole. A null jid throws NullPointerException.
	 */
	public String getUserNameByJid(String jid) {
		return jid.split("@")[0];
	}

	/**
	 * 
	 * 从服务器获取用户信息，加入到好友缓存并保存到本地；
	 *
	 * @param jid
	 *            user's jid
	 * @return code 0 success; -1 fail。
	 */

	public int loadAndUpdateContacter(String jid) {
		// Blocking: queries the server, and only when it returns a user for this name is that user
		// put into the friend map and a contacts save queued. Returns 0 on success and -1
		// otherwise.
		int code = -1;
		String name = StringUtils2.getUserNameByJid(jid);
		HashMap<String, User> userHashMap = getStrangerFromServer(name);
		User u = userHashMap != null ? userHashMap.get(name) : null;
		if (u != null) {
			addOneUserIntoContacters(u);
			saveOrUpdateUserInfoInDBWithWorker(u);
			code = 0;
		}
		return code;
	}

	/**
	 * Recreates the worker if destroy removed it. The map is cleared rather than replaced, so
	 * callers holding getmFriendsMap see the reload. checkUserMe runs first so the own account is
	 * current; the own row is skipped, and the customer service account from its separate table is
	 * added last.
	 */
	public void initLocalFriends() {
		if (this.worker == null) {
			this.worker = new ConfigHolder();
			this.worker.initilize("UserManager WORK!");
		}
		if (this.friendsMap != null)
			this.friendsMap.clear();
		else
			this.friendsMap = new ConcurrentHashMap<>();

		checkUserMe();

		List<User> l = getContactsFromDb();

		for (User u : l) {
			if (!AppConfigManager.getInstance().getUsername().equals(u.getName())) {
				addOneUserIntoContacters(u);
			}
		}

		User akxm = getCustomerServiceUser();// the customer service account is kept in the local contacts as well
		if (akxm != null) {
			addOneUserIntoContacters(akxm);
		}
	}

	/**
	 * Built once and cached: it carries the own name and JID with a nickname from a string
	 * resource, and null org name and group keep it out of any department grouping.
	 */
	public User getPrivateCloud() {
		if (privateCloudUser == null) {
			privateCloudUser = new User();
			privateCloudUser.setName(AppConfigManager.getInstance().getUsername());
			privateCloudUser.setJID(StringUtils2.getJidByName(privateCloudUser.getName()));
			privateCloudUser.setNickName(AppContext.get().getResources().getString(R.string.private_cloud));
			privateCloudUser.setmOrgName(null);
			privateCloudUser.setmGroup(null);
		}

		return privateCloudUser;
	}

	/**
	 * Loads the strangers stored in the local db into memory.
	 */
	public void initLocalStrangers() {
		// Only the first call does work: getStrangersMap loads the table when the map is still
		// null.
		getStrangersMap();
	}

	/**
	 * Reads every phone-book number and strips dashes, spaces and the "+86" prefix; for example
	 * "+86 138-1234-5678" becomes "13812345678". Blank numbers are skipped, and when two rows
	 * share a normalized number the later row wins. A failed query leaves the map empty. The map
	 * is cleared before the lock is taken.
	 */
	public void initPhoneContacts() {
		Logger.d("UserManager", "init phone  start on " + DateUtils.getCurDateStr());
		if (this.phoneContacters != null)
			this.phoneContacters.clear();
		else
			this.phoneContacters = new HashMap<>();
		synchronized (this.phoneContacters) {
			// 得到ContentResolver对象
			ContentResolver resolver = AppContext.get().getContentResolver();
			Cursor phoneCursor = null;
			try {
				// 取得电话本中开始一项的光标
				phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneProjection, null, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (phoneCursor != null) {
				while (phoneCursor.moveToNext()) {
					String phoneNumber = phoneCursor.getString(1);
					if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(phoneNumber.trim()))
						continue;
					// 得到联系人名称
					String contactName = phoneCursor.getString(0);
					if (phoneNumber.contains("-")) {
						phoneNumber = phoneNumber.replace("-", "");
					}
					if (phoneNumber.contains(" ")) {
						phoneNumber = phoneNumber.replace(" ", "");
					}
					if (phoneNumber.contains("+86")) {
						phoneNumber = phoneNumber.replace("+86", "");
					}
					this.phoneContacters.put(phoneNumber, contactName);
				}
				phoneCursor.close();
			}
			Logger.i("UserManager", "init phone  end on " + DateUtils.getCurDateStr());
		}

	}

	/* 获取好友列表 */
	public List<User> getFriendList() {
		if (friendsMap == null) {
			throw new RuntimeException("mFriendsMap is null");
		} else {
			User u;
			List<User> friends = new ArrayList<>();
			for (String wn : friendsMap.keySet()) {
				u = friendsMap.get(wn);
				if (u != null && !isUserMebyJID(u.getJID())) {
					friends.add(u);
				}
			}
			return friends;
		}
	}

	/**
	 * Counts every key, including the customer service entry and any own-account entry.
	 */
	public int getContactCount() {
		if (friendsMap == null) {
			return 0;
		} else {
			return friendsMap.keySet().size();
		}
	}

	/* 获取好友列表，不含客服账号 */
	public List<User> getFriendListExceptAKAssistant() {
		if (friendsMap == null) {
			throw new RuntimeException("mFriendsMap is null");
		} else {
			User u;
			List<User> friends = new ArrayList<>();
			List<String> excludes = new ArrayList<>();
			for (String wn : friendsMap.keySet()) {
				u = friendsMap.get(wn);
				if (!AKeyChatUtils.isAKeyAssistant(u.getName()) && !excludes.contains(u.getJID())) {
					friends.add(u);
				}
			}
			return friends;
		}
	}
	/**
	 * get local one contact by user name.
	 *
	 * @param name
	 *            user's name.
	 * @return contacter user object
	 */
	public User getContacterByUserName(String name) {
		// Looks only in the friend map and expects a bare name; a JID will not match.
		User contacter = null;
		if (null==friendsMap||null==name){
			Logger.w("UserManager","some var is null get user failed:"+friendsMap+",name:"+name);
		} else {
			contacter = friendsMap.get(name);
		}
		return contacter;
	}
	/**
	 * modify user database information
	 */
	public void saveOrUpdateUserInfoInDBWithWorker(final User contacter) {
		// Queued on the worker; it writes every contacts column listed by getContactColumns and
		// inserts the row if missing.
		addUserManagerWork(() -> saveOrUpdateUserInDBWithoutWorker(contacter));
	}
	/**
	 * 更新用户public info到服务器
	 * @param user
	 * @param updateItem
	 * @return
	 */
	public Akeychat.UserPublicSetResponse updateUserPublicInfo(User user, int updateItem, ErrorCodeCallback callback){
		// Wraps the single item code in a list for the overload below.
		List<Integer> updateItems = new ArrayList<>();
		updateItems.add(updateItem);
		return updateUserPublicInfo(user, updateItems, callback);
	}

	/**
	 * Blocking. Each item code copies matching fields into the request: 1 sets both avatar URLs, 4
	 * sets the nickname and sex, and unknown codes add nothing. For example, [4, 9] sends
	 * nickname, sex and app version. It returns the server's response, or null when an argument or
	 * the connection is missing, the send fails, the wait times out or the reply carries an error.
	 */
	public Akeychat.UserPublicSetResponse updateUserPublicInfo(User user, List<Integer> updateItem, ErrorCodeCallback callback) {
		Akeychat.UserPublicSetResponse ret = null;
		final XMPPConnection conn = ConnectionManager.getInstance().getConnection();

		if (null != user && null != conn && null != updateItem&&!updateItem.isEmpty()) {
			Akeychat.UserPublicSetRequest.Builder builder = Akeychat.UserPublicSetRequest.newBuilder();

			for (int updateType: updateItem) {
				switch (updateType) {
					case 1:
						builder.setPhotoOriginalUrl(user.getHeadImgOrignal());
						builder.setPhotoThumbUrl(user.getHeadImgThumb());
						break;
					case 2:
						builder.setRemark(user.getRemark());
						break;
					case 3:
						builder.setRegion(user.getRegion());
						break;
					case 4:
						builder.setNickname(user.getNickName());
						// Only the exact enum name "Female" maps to female; null or any other
						// gender is sent as male.
						if (Akeychat.Sex.Female.toString().equals(user.getGender())) {
							builder.setSex(Akeychat.Sex.Female);
						} else {
							builder.setSex(Akeychat.Sex.Male);
						}
						break;
					case 6:
						builder.setBindingId(user.getBindingID());
						break;
					case 7:
						builder.setPublicKey(user.getPublicKey());
						break;
					case 8:
						builder.setAppPlt(Akeychat.AppPlt.Android);
						break;
					case 9:
						builder.setAppVer(user.getAppVer());
						break;
					case 16:
						builder.setShowPhoneSwitch(user.isShowPhoneNumber());
						break;
					case 17:
						builder.setAkeyid(user.getAkeyId());
						break;
					case 18:
						builder.setPasscode(user.getPasscodeSwitch());
						break;
					case 19:
						builder.setScreenshotPunish(user.isScreenShotPunish());
						break;
					case 20:
						builder.setDepartmentId(user.getmDepartment());
						break;
					case 21:
						builder.setGroup(user.getmGroup());
						break;
					case 22:
						builder.setDuty(user.getDuty());
						break;
					default:
						break;
				}
			}
			final UserPublicInfoIq request = new UserPublicInfoIq(builder);
			// The collector is created before sending so a fast reply cannot arrive before
			// anything is listening for it.
			final StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));
			IQ rp = null;
			try {
				conn.sendStanza(request);
			} catch (Exception e) {
				e.printStackTrace();
				Logger.w("UserManager", "encounter exception(fail) when update info ");
				collector.cancel();
				return null;
			}
			try {
				// nextResult returns null when nothing arrives within Smack's default reply
				// timeout.
				rp = (IQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
				UserPublicInfoIq response = (UserPublicInfoIq) rp;
				if (null == response) {
					Logger.w("UserManager", "response is null when  set public-info result");
				} else if (response.getError() != null) {
					Logger.w("UserManager", "encounter exception (err code) when set public-info:" + response.getError().toString());
				} else {
					ret = (null == response.getUserPublicSetResponse()) ? null : response.getUserPublicSetResponse();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.w("UserManager", "encounter exception(fail) when u-info");
				// A reply of another IQ type fails the cast; its error text is parsed as JSON, and
				// a return_code of 10001 is reported through the callback as 500, any other code
				// as 400.
				if (e instanceof ClassCastException) {
					try {
						String json = ErrorTextParser.parseErrorText(rp.getChildElementXML().toString());
						JSONObject jobj = JSONObject.parseObject(json);
						int errcode = jobj.getInteger("return_code");
						if (10001 == errcode) {
							callback.setErrorCode(500);
						} else {
							callback.setErrorCode(400);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			} finally {
				// Cancelling in finally releases the collector on every path out of the wait.
				collector.cancel();
			}
		}
		return ret;
	}

	/**
	 * 更新用户public info到服务器，直接返回的是Akeychat.UserPublicSetResponse
	 * @param pairs key是要更新的字段，值是对应字段的新的值
	 * @return
	 */
	public Observable<Akeychat.UserPublicSetResponse> updateUserPublicInfoWithRX(Map<Integer, Object> pairs) {
		Akeychat.UserPublicSetRequest.Builder builder = Akeychat.UserPublicSetRequest.newBuilder();
		for (Map.Entry<Integer, Object> e : pairs.entrySet()) {
			switch (e.getKey()) {
			case 1:
				throw new AKStrException("check-your-avatar-api");
			case 2:
				builder.setRemark((String) e.getValue());
				break;
			case 3:
				builder.setRegion((String) e.getValue());
				break;
			case 4:
				throw new AKStrException("check-your-nickname-api");
			case 6:
				builder.setBindingId((String) e.getValue());
				break;
			case 7:
				builder.setPublicKey((String) e.getValue());
				break;
				case 8:
					builder.setAppPlt(Akeychat.AppPlt.Android);
					break;
			case 9:
				builder.setAppVer((String) e.getValue());
				break;
			case 16:
				builder.setShowPhoneSwitch((boolean) e.getValue());
				break;
			case 17:
				builder.setAkeyid((String) e.getValue());
				break;
			case 18:
				builder.setPasscode((boolean) e.getValue());
				break;
			case 19:
				builder.setScreenshotPunish((boolean) e.getValue());
				break;
			case 20:
				builder.setDepartmentId((long) e.getValue());
				break;
			case 21:
				builder.setGroup((String) e.getValue());
				break;
			case 22:
				builder.setDuty((String) e.getValue());
				break;
			case 23:
				builder.setLabel((String) e.getValue());
				break;
			default:
				break;
			}

		}

		final UserPublicInfoIq request = new UserPublicInfoIq(builder);

		// A reply that is not a UserPublicInfoIq is treated as an error: its JSON error text's
		// "description" becomes an AKStrException delivered to the subscriber.
		return ConnectionManager.getInstance().sendIQWithRx(request).map(stanza -> {
			if (stanza instanceof UserPublicInfoIq) {
				return ((UserPublicInfoIq) stanza).getUserPublicSetResponse();
			} else {
				final String jsonTxt = ErrorTextParser.parseErrorText(((IQ) stanza).getChildElementXML().toString());
				JSONObject obj = JSONObject.parseObject(jsonTxt);
				throw new AKStrException(obj.getString("description"));
			}
		});
	}

	/**
	 * Tries the friend map, then the stranger cache. getOneStrangerByJid creates and caches a
	 * placeholder holding only name and JID when the name is unknown, so the server branch runs
	 * only when that lookup returns null. Unlike getUserInfoByName, the own account is not checked
	 * first.
	 */
	public User getUserInfoByJid(String jid) {
		User ret = null;
		if (jid == null) {
			Logger.w("UserManager", "jid is null ,return null user");
			return ret;
		}

		if ((ret = getContacterByUserName(getUserNameByJid(jid))) == null) {
			if ((ret = getOneStrangerByJid(jid)) == null) {
				ret = getUserByName(getUserNameByJid(jid), true);
			}
		}
		return ret;
	}

	/**
	 * Returns the own account only when it is already cached. Otherwise friend map, then stranger
	 * cache; as in getUserInfoByJid, the stranger lookup creates a placeholder for an unknown
	 * name, so the server is reached only if it returns null.
	 */
	public User getUserInfoByName(String name) {
		User ret = null;
		if (TextUtils.isEmpty(name)) {
			Logger.w("UserManager", "illegal name");
			return ret;
		}

		if (userMe != null) {
			if (name.equals(userMe.getName())) {
				ret = userMe;
				return ret;
			}
		}

		if ((ret = getContacterByUserName(name)) == null) {
			if ((ret = getOneStrangerByName(name, true)) != null) {
				Logger.i("UserManager", "return user info in strangers br.");
			} else {
				ret = getUserByName(name, true);
			}
		}
		return ret;
	}

	/**
	 * @param user
	 *            user to be saved into the local strangers table by the worker
	 */
	public void saveStrangerIntoDB(final User user) {
		// The save runs later on the worker through StrangerSaveHandler; memory is not changed
		// here.
		if (user == null) {
			Logger.w("UserManager", "save user to local failed for null user");
		} else {
			addUserManagerWork(new StrangerSaveHandler(user));
		}
	}

	/**
	 * Blocking server query. A result counts only if it has both a JID and a nickname; otherwise
	 * null is returned. With etstgdb set, an accepted user is also merged into the stranger cache
	 * and queued for the strangers table.
	 */
	public User getUserByName(String name, boolean etstgdb) {
		User u = null;
		HashMap<String, User> userHashMap = getStrangerFromServer(name);
		if (userHashMap != null)
			u = userHashMap.get(name);

		if (u != null && u.getJID() != null && u.getNickName() != null) {
			if (etstgdb)
				addOrUpdateStrangerInRamAndDB(u);
		} else {
			u = null;
			Logger.w("UserManager", "get one user from server failed,name:" + name);
		}
		return u;
	}

	/**
	 * Blocking. Returns the map from name to User carried by the UserQueryIq reply, or null when
	 * there is no connection, the send fails, the wait times out or any exception occurs. The
	 * collector is cancelled on every path.
	 */
	public HashMap<String, User> getStrangerFromServer(String name) {
		HashMap<String, User> userHashMap = null;
		UserQueryIq request = new UserQueryIq(name);
		UserQueryIq response;
		final XMPPConnection conn = ConnectionManager.getInstance().getConnection();
		if (conn == null) {
			Logger.w("UserManager", "connection is null query user failed");
			return userHashMap;
		}
		final StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));
		try {
			conn.sendStanza(request);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.w("UserManager", "encounter excp(fail) when query user ");
			collector.cancel();
			return userHashMap;
		}

		try {
			response = (UserQueryIq) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
			if (null == response) {
				Logger.w("UserManager", "response is null when  query user result");
				userHashMap = null;
			} else {
				userHashMap = response.getmQueryedUsers();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.w("UserManager", "encounter excp(fail) whenquery user result");
			userHashMap = null;
		} finally {
			collector.cancel();
		}
		return userHashMap;
	}

	/**
	 * subscriber another user,make user as his friend
	 *
	 * @param jidString
	 *            jid
	 * @param nickName
	 *            user's name
	 * @throws XMPPException
	 */
	public void createSubscriber(String jidString, String nickName, String textMsg) throws XMPPException {
		// An invalid JID returns quietly with no roster entry and no presence sent. A failure to
		// create the roster entry is only printed; the subscribe presence is still sent with
		// textMsg as its status.
		Roster roster = ConnectionManager.getInstance().getRoster();

		BareJid jid;
		try {
			jid = JidCreate.bareFrom(jidString);
		} catch (XmppStringprepException e) {
			e.printStackTrace();
			return;
		}
		if (roster != null) {
			try {
				roster.createEntry(jid, nickName, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Logger.w("UserManager", "roster is null");
		}
		Presence presence = new Presence(Presence.Type.subscribe);
		presence.setTo(jid);
		presence.setStatus(textMsg);// user's introduction
		ConnectionManager.getInstance().sendPresence(presence);
		Logger.i("UserManager", "createSubscriber tips:" + textMsg);
	}

	/**
	 * remove a friend
	 *
	 * @param jidString
	 *            jid
	 * @throws XMPPException
	 */
	public void removeSubscriber(String jidString) throws XMPPException {
		// Roster errors are printed and swallowed. The org node and friend map entry are removed
		// whenever the roster is non-null, even if the roster removal threw.
		Logger.i("UserManager", "remove subscriber :" + jidString);

		// Prints the current call stack for tracing without throwing.
		new Exception("check-safe-delete-invoke").printStackTrace();

		Roster roster = Roster.getInstanceFor(ConnectionManager.getInstance().getConnection());
		if (roster == null) {
			Logger.w("UserManager", "roster is null");
		} else {
			try {
				RosterEntry entry = roster.getEntry(JidCreate.bareFrom(jidString));
				if (entry != null)
					roster.removeEntry(entry);
			} catch (XmppStringprepException e) {
				e.printStackTrace();
			} catch (SmackException.NotLoggedInException e) {
				e.printStackTrace();
			} catch (SmackException.NoResponseException e) {
				e.printStackTrace();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String name = getUserNameByJid(jidString);

			removeOrgNode(name);

			this.friendsMap.remove(name);
		}
	}

	/**
	 * response for create subscriber
	 *
	 * @param type
	 *            subscribe type
	 * @param jid
	 *            jid information
	 * @throws XMPPException
	 *             XMPP exception
	 */
	public void sendSubscribe(Presence.Type type, String jid) throws XMPPException {
		// Sends a bare presence of the given type. JID and connection errors are printed and not
		// passed on.
		Presence subscribe = new Presence(type);
		try {
			subscribe.setTo(JidCreate.bareFrom(jid));
			ConnectionManager.getInstance().getConnection().sendStanza(subscribe);
		} catch (XmppStringprepException e) {
			e.printStackTrace();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops the worker, closes the shared database and drops the friend, stranger and phone maps.
	 * orgNodes is only cleared, and userMe, tempUsers and the selection state are kept. Afterwards
	 * getFriendList throws until initLocalFriends runs, getDbHelper fetches a fresh helper, and
	 * getStrangersMap reloads from the table.
	 */
	public void destroy() {
		if (this.worker != null) {
			this.worker.destroy();
			this.worker = null;
		}
		if (dbHelper != null) {
			dbHelper.closeDatabase(null);
			dbHelper = null;
		}
		if (this.friendsMap != null) {
			this.friendsMap.clear();
			this.friendsMap = null;
		}
		if (this.strangersMap != null) {
			this.strangersMap.clear();
			this.strangersMap = null;
		}
		if (this.phoneContacters != null) {
			this.phoneContacters.clear();
			this.phoneContacters = null;
		}
		if (this.orgNodes != null) {
			this.orgNodes.clear();
		}
	}

	public void checkUserMe() {
		// Reloads from my_info when nothing is cached or the cached JID belongs to another
		// account. For example, with alice cached and bob configured, bob's row is loaded; the row
		// mapper then fills the cached object in place.
		String nm = AppConfigManager.getInstance().getUsername();
		if (this.userMe == null || !StringUtils2.getJidByName(nm).equals(this.userMe.getJID())) {
			Logger.w("UserManager", "userMe is null or should be reinitialize!");
			this.userMe = this.getLocalUserMe(AppConfigManager.getInstance().getUsername());
		}
	}

	/**
	 * Fetches the shared helper again on demand, for example after destroy cleared it.
	 */
	private DataBaseHelper getDbHelper() {
		if (dbHelper == null) {
			Logger.w("UserManager", "dbhelper is null get again");
			dbHelper = DataBaseHelper.getDataBaseHelper();
		}
		return dbHelper;
	}

	/**
	 * Ignores null users and the own account. A known stranger is merged in place, and
	 * updateOldUserByNewUser skips the merge for an older version code; an unknown one is added as
	 * is. Either way the passed object itself, not the merged one, is queued for the strangers
	 * table.
	 */
	public void addOrUpdateStrangerInRamAndDB(User user) {
		if (user != null && user.getName() != null && !user.getName().equals(AppConfigManager.getInstance().getUsername())) {
			User old = getOneStrangerByName(user.getName(), false);
			if (old == null) {
				addOneStrangerIntoRam(user);
			} else {
				updateOldUserByNewUser(old, user);
			}
			saveStrangerIntoDB(user);// save to memory and save to local db.
		}
	}

	public User getOneStrangerByJid(String jid) {
		return getOneStrangerByName(getUserNameByJid(jid), true);
	}

	/**
	 * Synchronized on the instance, together with the other stranger map methods. A null name
	 * prints a stack trace and returns null. With ifUseServer set, an unknown name gets a
	 * placeholder holding only name and JID, added to stgCheckMap and the stranger map; no server
	 * request is made here. The first call also loads the table through getStrangersMap.
	 */
	public synchronized User getOneStrangerByName(String userName, boolean ifUseServer) {
		if (null == userName) {
			new Exception("check invoke stack-user name is null").printStackTrace();
			return null;
		}
		User ret = getStrangersMap().get(userName.hashCode());

		if (ret == null && ifUseServer) {
			ret = new User();
			ret.setName(userName);
			ret.setJID(StringUtils2.getJidByName(userName));
			addStgIntoCheckMap(ret);
			addOneStrangerIntoRam(ret);
		}

		return ret;
	}

	public boolean setUserRemarkNickName(String jid, String newName) {

		Logger.i("UserManager", "setRemarkNickName IN > jid :" + jid + " newname remark :" + newName);
		// newName may be empty, which is how an alias is cleared; only null is refused.
		if (StringUtils2.empty(jid) || newName == null) {
			return false;
		}
		User user = null;
		// Only friends can get an alias. The server is told first, with {"name": ..., "alias":
		// ...}, and memory is updated only when it answers "success"; the database is not written
		// here.
		if (contactersContainsKey(jid)) {
			user = getUserIncontacters(jid);

			if (user != null) {
				JSONObject objectIn = new JSONObject();
				objectIn.put("name", user.getName());
				objectIn.put("alias", newName);
				if ("success".equals(setUserExtendProperties(objectIn))) {
					user.setRemarkNickName(newName);
					return true;
				}
				return false;
			}
			Logger.i("UserManager", "user is null");
		}
		Logger.i("UserManager", "NO THIS FRIEND");

		return false;
	}
	/**
	 * Whether the roster holds a one-way subscription (from or to) for the jid.
	 *
	 * @param jidString
	 *            user jid
	 * @return true if the roster entry type is from or to
	 */
	public static boolean isRequestAddUser(String jidString) {
		if (TextUtils.isEmpty(jidString)) {
			Logger.w("UserManager", "jid is empty so we think it doesn't in roster");
			return false;
		}

		Roster roster = ConnectionManager.getInstance().getRoster();
		if (roster == null) {
			Logger.w("UserManager", "roster is null");
			return false;
		} else {
			// Only the one-way types from and to count; both and none return false, as does a
			// missing entry.
			RosterEntry entry = roster.getEntry(getBareJid(jidString));
			if (entry != null) {
				RosterPacket.ItemType type = entry.getType();
				return type == RosterPacket.ItemType.from || type == RosterPacket.ItemType.to;
			}
		}
		return false;
	}

	/**
	 * Returns null when the string fails JID stringprep.
	 */
	public static BareJid getBareJid(String jidString){
		BareJid jid = null;
		try {
			jid = JidCreate.bareFrom(jidString);
		} catch (XmppStringprepException e) {
			e.printStackTrace();
			return jid;
		}
		return jid;
	}

	/**
	 * The map is assigned before queryAllStrangers runs. That matters because the row mapper calls
	 * getOneStrangerByName, which calls back here; since the map is already non-null, the load
	 * does not start again. The rows land in the map through that callback, and the returned list
	 * is discarded.
	 */
	private SparseArray<User> getStrangersMap() {
		if (this.strangersMap == null) {
			this.strangersMap = new SparseArray<>(50);
			queryAllStrangers();
		}
		return this.strangersMap;
	}

	/**
	 * Besides returning the list, the row mapper places each row in strangersMap as a side effect.
	 * A null result from a missing helper becomes an empty list.
	 */
	private List<User> queryAllStrangers() {
		long start = System.currentTimeMillis();
		Logger.i("UserManager", "start query all strangers:" + Thread.currentThread().getName());
		List<User> strangers = queryList((cursor, rowNum) -> userFromStrangerCursor(cursor), "select * from strangers");
		if (strangers == null) {
			strangers =new ArrayList<>();
		} else {
			Logger.i("UserManager", "query all strangers over,consume time:" + (System.currentTimeMillis() - start) + ",count:" + strangers.size());
		}
		return strangers;
	}

	private User userFromStrangerCursor(Cursor cursor) {
		// Reuses the cached entry for this name, or creates a placeholder, and then overwrites its
		// fields from the row, so a reload refreshes existing objects in place.
		User user = getOneStrangerByName(cursor.getString(cursor.getColumnIndex("stg_name")), true);
		user.loadNicknameAndNamePY(cursor.getString(cursor.getColumnIndex("stg_nick_name")),cursor.getString(cursor.getColumnIndex("stg_name_py")),cursor.getString(cursor.getColumnIndex("stg_sort_letter")),cursor.getString(cursor.getColumnIndex("stg_name_code")),cursor.getString(cursor.getColumnIndex("stg_name_initial")),null);

		user.setGender(cursor.getString(cursor.getColumnIndex("stg_gender")));
		user.setRemark(cursor.getString(cursor.getColumnIndex("stg_remark")));
		user.setRegion(cursor.getString(cursor.getColumnIndex("stg_location")));
		user.setHeadImgThumb(cursor.getString(cursor.getColumnIndex("stg_thumb_url")));
		user.setHeadImgOrignal(cursor.getString(cursor.getColumnIndex("stg_org_avt_url")));
		user.setAkeyId(cursor.getString(cursor.getColumnIndex("stg_akey_id")));

		user.setmDepartment(cursor.getLong(cursor.getColumnIndex("stg_department")));
		user.setGroup(cursor.getString(cursor.getColumnIndex("stg_group")),true);
		user.setmSortNumber(cursor.getFloat(cursor.getColumnIndex("stg_sort_number")));
		user.setDuty(cursor.getString(cursor.getColumnIndex("stg_duty")));
		return user;
	}

	/**
	 * Changes memory only; deleteOneStrangerFromDB removes the row.
	 */
	public synchronized void removeOneStrangerFromRam(String userName) {
		if (TextUtils.isEmpty(userName)) {
			Logger.w("UserManager", "user name is empty,do not delete stranger");
		} else {
			this.getStrangersMap().delete(userName.hashCode());
		}
	}

	public int deleteOneStrangerFromDB(String name) {
		return deleteRowsByField("strangers", "stg_name", name);
	}

	public void deleteStrangersFromDB(ArrayList<String> names) {
		deleteRowsByField("strangers", "stg_name", names);
	}

	/**
	 * Ignores null users and the own account, and writes nothing when getDisplayName is empty.
	 * Returns the updated row count or the inserted row id, and -1 when nothing was written.
	 */
	public long addOneStrangerOrUpdateInDB(User user) {
		long id = -1;
		if (user != null && !AppConfigManager.getInstance().getUsername().equals(user.getName())) {
			boolean exsit = isStrangerInDb(user.getName());
			ContentValues values = this.userToStrangerValues(user);
			if (TextUtils.isEmpty(user.getDisplayName())) {

			} else {
				if (exsit) {
					id = updateRows("strangers", values, "stg_name=?", new String[] { user.getName() });
				} else {
					id = insert("strangers", values);
				}
			}
		} else {
			Logger.w("UserManager", "user is null or its me so save stranger failed.");
		}
		return id;
	}

	/**
	 * Every stranger column is put, including nulls, so an update overwrites stored values with
	 * NULL where the user lacks them.
	 */
	private ContentValues userToStrangerValues(User user) {
		ContentValues values = new ContentValues();
		values.put("stg_name", user.getName());
		values.put("stg_nick_name", user.getNickName());
		values.put("stg_remark", user.getRemark());
		values.put("stg_gender", user.getGender());
		values.put("stg_location", user.getRegion());
		values.put("stg_name_py", user.getNamepy());
		values.put("stg_name_initial", user.getNameFirstChar());
		values.put("stg_sort_letter", user.getSortLetters());
		values.put("stg_name_code", user.getNamecode());
		values.put("stg_org_avt_url", user.getHeadImgOrignal());
		values.put("stg_thumb_url", user.getHeadImgThumb());
		values.put("stg_akey_id", user.getAkeyId());
		values.put("stg_member_level", user.getmMemberLevel().toString());
		values.put("stg_department", user.getmDepartment());
		values.put("stg_group", user.getmGroup());
		values.put("stg_sort_number", user.getmSortNumber());
		return values;
	}

	public void batchSaveStranger(ArrayList<Object> contacters) {
		// Queued on the worker; the list is read when the task runs, so it should not be changed
		// afterwards.
		addUserManagerWork(() -> batchSaveStrangerWithoutWorker(contacters));
	}

	/**
	 * The element type is taken from the first element: a list of User or a list of GroupUser,
	 * where each GroupUser's getUser is stored. The own account and null elements are skipped.
	 * Rows are only inserted, never updated; whether existing rows are replaced depends on the
	 * helper and the table.
	 */
	public void batchSaveStrangerWithoutWorker(ArrayList<Object> contacters) {
		if (dbHelper == null || contacters == null || contacters.size() <= 0)
			return;
		long start = System.currentTimeMillis();
		ArrayList<ContentValues> valueslist = new ArrayList<ContentValues>();
		Object obj = contacters.get(0);
		if (obj instanceof User) {
			for (User u : (ArrayList<User>) (Object) contacters)
				if (u != null && !AppConfigManager.getInstance().getUsername().equals(u.getName())) {
					ContentValues values = this.userToStrangerValues(u);
					valueslist.add(values);
				}
		} else if (obj instanceof GroupUser) {
			for (Object o : contacters)
				if (o != null) {
					GroupUser gu = (GroupUser) o;
					if (!AppConfigManager.getInstance().getUsername().equals(gu.getName())) {
						ContentValues values = this.userToStrangerValues(((GroupUser) o).getUser());
						valueslist.add(values);
					}
				}
		}
		getDbHelper().insert("strangers", valueslist);
		Logger.i("UserManager", "batch save-stg consume time:" + (System.currentTimeMillis() - start) + ",size:" + contacters.size());
	}

	/**
	 * Lookup order: friend map, own account through getUserMe, then stranger cache. With ifRam
	 * set, an unknown name gets a placeholder, so the server is never reached; with ifRam false
	 * and ifUseServer true, the server is queried and the result saved as a stranger.
	 */
	public User getUserInfoByName(String name, boolean ifUseServer, boolean ifRam) {
		User user = null;
		if (this.friendsMap != null)
			user = this.friendsMap.get(name);

		if (user == null) {
			if (AppConfigManager.getInstance().getUsername().equals(name)) {// this account
				user = getUserMe();
			} else {
				user = getOneStrangerByName(name, ifRam);
				if (user == null && ifUseServer) {
					user = getUserByName(name, true);
				}
			}
		}
		return user;
	}

	public void addStgIntoCheckMap(User user) {
		// Created on first use.
		if (stgCheckMap == null) {
			stgCheckMap = new ConcurrentHashMap<>();
		}
		if (user != null) {
			stgCheckMap.put(user.getName(), user);
		}
	}

	public long saveOrUpdateUserInDBWithoutWorker(User user) {
		// Writes inline on the calling thread, as opposed to saveOrUpdateUserInfoInDBWithWorker.
		return updateUserFields(user, getContactColumns());
	}

	public long saveOrUpdateCustomerServiceInDBWithoutWorker(User user) {
		// Only these eight customer service columns are written; stick is handled by
		// updateStickInDb.
		return updateSpecifiedCustomerServiceInDB(user, "akey_assistant_name", "akey_assistant_nickname", "akey_assistant_remark", "akey_assistant_gender", "akey_assistant_location", "akey_assistant_avatar_url",
				"akey_assistant_ver_code", "akey_assistant_thumbnail_url");
	}

	public long updateContactPushStatus(User user){
		// Updates only an existing row; with no contacts row for the name it changes nothing and
		// returns 0.
		ContentValues values = new ContentValues();
		values.put("push_status",user.getPushStatus()+"");
		return updateRows("contacts", values, "contact_name=?", new String[] { user.getName() });
	}

	public long updateContactAlias(User user){
		// Updates the alias together with the sort and pinyin columns; no row is inserted when the
		// contact is missing.
		ContentValues values = new ContentValues();
		values.put("alias",user.getRemarkNickName());
		values.put("contact_namepy",user.getNamepy());
		values.put("contact_namefirstchar",user.getNameFirstChar());
		values.put("contact_sortletters",user.getSortLetters());
		values.put("contact_namecode",user.getNamecode());
		return updateRows("contacts", values, "contact_name=?", new String[] { user.getName() });
	}

	/**
	 * Name and JID are copied before the version check, so they change even when the merge is
	 * refused: old version 5 with new 3 copies only those two fields and returns -1. With an equal
	 * or newer version the rest follows. Nickname and avatars are copied only when non-empty,
	 * while remark, region, binding id and public key are overwritten even with null. Platform is
	 * kept for the own account, and a department change refreshes the org name and tree node.
	 */
	public int updateOldUserByNewUser(User old, User u) {
		if (old == null || u == null) {
			Logger.w("UserManager", "old or new user is null");
			return -1;
		}
		old.setName(u.getName());
		old.setJID(u.getJID());
		if (old.getVersionCode() > u.getVersionCode()) {
			Logger.w("UserManager", "old-ver-code:" + old.getVersionCode() + ",new-ver-code:" + u.getVersionCode());
			return -1;
		}
		old.setVersionCode(u.getVersionCode());
		if (!StringUtils2.empty(u.getNickName()))
			old.setNickName(u.getNickName());
		if (u.getGender() != null)
			old.setGender(u.getGender().toString());
		old.setRemark(u.getRemark());
		old.setRegion(u.getRegion());
		if (!StringUtils2.empty(u.getHeadImgThumb()))
			old.setHeadImgThumb(u.getHeadImgThumb());
		if (!StringUtils2.empty(u.getHeadImgOrignal()))
			old.setHeadImgOrignal(u.getHeadImgOrignal());

		old.setBindingID(u.getBindingID());
		old.setPublicKey(u.getPublicKey());
		if (!AppConfigManager.getInstance().getUsername().equals(u.getName()))
			old.setmPlatform(u.getmPlatform());
		old.setAppVer(u.getAppVer());
		old.setShowPhoneNumber(u.isShowPhoneNumber() + "");
		if (u.getAkeyId() != null) {
			old.setAkeyId(u.getAkeyId());
		}
		old.setPasscodeSwitch(u.getPasscodeSwitch());
		old.setScreenShotPunish(u.isScreenShotPunish());
		if (old.getmDepartment() != u.getmDepartment()) {
			old.setmDepartment(u.getmDepartment());
			inflateUserDepartmentInfoAfterSetDepartmentId(old, true);
		}
		old.setmGroup(u.getmGroup());
		old.setmSortNumber(u.getmSortNumber());
		return 0;
	}

	/**
	 * Replaces any entry of the same name with this object, without merging, and then places it in
	 * the org tree.
	 */
	public void addOneUserIntoContacters(User user) {
		if (this.friendsMap != null) {
			if (user != null && user.getName() != null) {
				this.friendsMap.put(user.getName(), user);
				updateOrgNode(user);
			} else {
				Logger.w("UserManager", "user is null add into mFriendsMap failed:" + (user != null ? user.getName() : null));
			}

		} else {
			Logger.w("UserManager", "mFriendsMap is null add into mFriendsMap failed:" + user);
		}
	}

	/**
	 * The own account never gets a node. Each user's node is keyed by name. Department "0", or a
	 * department id the enterprise data does not know, puts the user at the root "0". For example,
	 * department 12 with a known organization "12" sets parentId "12" and then adds the nodes for
	 * 12's ancestors.
	 */
	private void updateOrgNode(User user) {
		if (orgNodes == null) {
			orgNodes = new ConcurrentHashMap<>();
		}
		if (user == null) {
			Logger.w("UserManager", "user is null");
		} else if (!AppConfigManager.getInstance().getUsername().equals(user.getName())) {

			String d = user.getmDepartment() + "";
			Organization o = EnterpriseManager.getInstance().getOrganizationById(d);

			ContactWrapper node = orgNodes.get(user.getName());
			if (node == null) {
				node = new ContactWrapper(user.getName());
				orgNodes.put(user.getName(), node);
			}
			if ("0".equals(d)) {// no group
				node.parentId = "0";
				node.setmUser(user);
			} else {
				if (o != null)
					node.parentId = o.id;
				else
					node.parentId = "0";
				node.setmUser(user);

				addParentOrgs(d);
			}
		}
	}

	/**
	 * Walks upward from oid, creating a branch node for each organization not yet present;
	 * existing nodes are not rewritten. The walk stops when an id is unknown to EnterpriseManager,
	 * and an organization that names itself as parent stops it with a warning.
	 */
	private void addParentOrgs(String oid) {
		Organization o = EnterpriseManager.getInstance().getOrganizationById(oid);
		if (o != null) {
			ContactWrapper node = orgNodes.get(o.getmId());
			if (node == null) {
				node = new ContactWrapper(oid);
				node.setmName(o.name);
				node.parentId = o.parentId;
				node.setmPriority(o.getmPriority());
				orgNodes.put(o.getmId(), node);
			}
			if (o.id != null && o.parentId != null && o.id.equals(o.parentId)) {
				Logger.w("UserManager", "illegal node tree stop it");
			} else if (!TextUtils.isEmpty(o.parentId) || !"0".equals(o.parentId)) {
				addParentOrgs(o.parentId);
			}
		}
	}

	/**
	 * @param user
	 * @param cols
	 *            update special filed in db to local data base, insert if not exist;
	 * @return next row id;
	 */
	private long updateUserFields(User user, String... cols) {
		// The static field is checked directly, so without a helper this returns -1 even though
		// getDbHelper could fetch one. Unknown column names add nothing. pub_key is left out when
		// the user has no bundle, so an update keeps the stored blob. contact_name is always added
		// so that an insert has its key.
		if (user == null) {
			Logger.w("UserManager", "update user failed,user is null");
			return -1;
		} else if (dbHelper == null) {
			Logger.w("UserManager", "update user failed,db is null,name:" + user.getName());
			return -1;
		} else if (cols == null || cols.length == 0) {
			Logger.w("UserManager", "column is empty,update user failed,u:" + user.getName());
			return 0;
		} else {
			ContentValues values = new ContentValues();
			for (int i = 0; i < cols.length; i++) {
				String column = cols[i];
				if ("contact_name".equals(column)) {
					values.put("contact_name", user.getName());
				} else if ("contact_nickname".equals(column)) {
					values.put("contact_nickname", user.getNickName());
				} else if ("contact_namepy".equals(column)) {
					values.put("contact_namepy", user.getNamepy());
				} else if ("contact_namefirstchar".equals(column)) {
					values.put("contact_namefirstchar", user.getNameFirstChar());
				} else if ("contact_sortletters".equals(column)) {
					values.put("contact_sortletters", user.getSortLetters());
				} else if ("contact_remark".equals(column)) {
					values.put("contact_remark", user.getRemark());
				} else if ("contact_gender".equals(column)) {
					values.put("contact_gender", user.getGender());
				} else if ("contact_location".equals(column)) {
					values.put("contact_location", user.getRegion());
				} else if ("contact_publickey".equals(column)) {
					values.put("contact_publickey", user.getPublicKey());
				} else if ("contact_bindingid".equals(column)) {
					values.put("contact_bindingid", user.getBindingID());
				} else if ("passcode_switch".equals(column)) {
					values.put("passcode_switch", user.getPasscodeSwitch() + "");
				} else if ("app_ver".equals(column)) {
					values.put("app_ver", user.getAppVer());
				} else if ("alias".equals(column)) {
					values.put("alias", user.getRemarkNickName());
				} else if ("original_avatar_url".equals(column)) {
					values.put("original_avatar_url", user.getHeadImgOrignal());
				} else if ("platform".equals(column)) {
					values.put("platform", user.getmPlatform());
				} else if ("thumbnail_url".equals(column)) {
					values.put("thumbnail_url", user.getHeadImgThumb());
				} else if ("contact_namecode".equals(column)) {
					values.put("contact_namecode", user.getNamecode());
				} else if ("show_phone_switch".equals(column)) {
					values.put("show_phone_switch", user.isShowPhoneNumber() + "");
				} else if ("akey_id".equals(column)) {
					values.put("akey_id", user.getAkeyId());
				} else if ("ver_code".equals(column)) {
					values.put("ver_code", user.getVersionCode());
				} else if ("push_status".equals(column)) {
					values.put("push_status", user.getPushStatus()+"");
				} else if ("screen_shot_punish".equals(column)) {
					values.put("screen_shot_punish", user.isScreenShotPunish() + "");
				} else if ("member_level".equals(column)) {
					values.put("member_level", user.getmMemberLevel().toString());
				} else if ("expired_time".equals(column)) {
					values.put("expired_time", user.getmExpiredTime());
				} else if ("department".equals(column)) {
					values.put("department", user.getmDepartment());
				} else if ("contact_group".equals(column)) {
					values.put("contact_group", user.getmGroup());
				} else if ("contact_sort_number".equals(column)) {
					values.put("contact_sort_number", user.getmSortNumber());
				} else if ("pub_key".equals(column)) {
					Akeychat.E2EKeysPublicBundle bundle = user.getmPubKeyBundle();
					if (bundle != null) {
						values.put("pub_key",bundle.toByteArray());
					} else {
						Logger.w("UserManager","user:"+user.getName()+"'s pub-key is null pls check code");
					}
				} else if ("duty".equals(column)) {
					values.put("duty",user.getDuty());
				} else if ("label".equals(column)) {
					values.put("label",user.getLabel());
				}
			}

			// Zero means nothing was written, unlike -1 for a null user or a missing helper.
			if (values.size() == 0) {
				Logger.w("UserManager", "update user:" + user.getName() + "'s nothing");
				return 0;
			}

			if (!values.containsKey("contact_name")) {
				values.put("contact_name", user.getName());
			}
			// Returns the updated row count for an existing contact, or the new row id (-1 on
			// failure) for an insert.
			if (isContactInDb(user.getName())) {
				return updateRows("contacts", values, "contact_name=?", new String[] { user.getName() });
			} else
				return insert("contacts", values);
		}
	}

	/**
	 * Same pattern as updateUserFields for the customer service table: only the listed columns are
	 * written, and akey_assistant_name is always added before choosing update or insert.
	 */
	public long updateSpecifiedCustomerServiceInDB(User user, String... cols) {
		if (user == null) {
			Logger.w("UserManager", "updaate user failed,user is null");
			return -1;
		} else if (dbHelper == null) {
			Logger.w("UserManager", "updaate user failed,db is null,name:" + user.getName());
			return -1;
		} else if (cols == null || cols.length == 0) {
			Logger.w("UserManager", "column is empty,update user failed,u:" + user.getName());
			return 0;
		} else {
			ContentValues values = new ContentValues();
			for (int i = 0; i < cols.length; i++) {
				String column = cols[i];
				if ("akey_assistant_name".equals(column)) {
					values.put("akey_assistant_name", user.getName());
				} else if ("akey_assistant_nickname".equals(column)) {
					values.put("akey_assistant_nickname", user.getNickName());
				}
				if ("akey_assistant_remark".equals(column)) {
					values.put("akey_assistant_remark", user.getRemark());
				} else if ("akey_assistant_gender".equals(column)) {
					values.put("akey_assistant_gender", user.getGender());
				} else if ("akey_assistant_location".equals(column)) {
					values.put("akey_assistant_location", user.getRegion());
				} else if ("akey_assistant_avatar_url".equals(column)) {
					values.put("akey_assistant_avatar_url", user.getHeadImgOrignal());
				} else if ("akey_assistant_thumbnail_url".equals(column)) {
					values.put("akey_assistant_thumbnail_url", user.getHeadImgThumb());
				} else if ("akey_assistant_ver_code".equals(column)) {
					values.put("akey_assistant_ver_code", user.getVersionCode());
				}
			}
			if (values.size() == 0) {
				Logger.w("UserManager", "update user:" + user.getName() + "'s nothing");
				return 0;
			}
			if (!values.containsKey("akey_assistant_name")) {
				values.put("akey_assistant_name", user.getName());
			}
			if (isCustomerServiceInDb(user.getName())) {
				return updateRows("akey_assistant", values, "akey_assistant_name=?", new String[] { user.getName() });
			} else
				return insert("akey_assistant", values);
		}
	}

	/**
	 * Thirty columns. stick is not among them, so full saves never overwrite a sticky time. A new
	 * column needs both an entry here and a branch in updateUserFields, or it is silently left
	 * out.
	 */
	private String[] getContactColumns() {
		return new String[] { "contact_name", "contact_nickname", "contact_remark", "contact_gender", "contact_location", "contact_namepy", "contact_namefirstchar", "contact_sortletters", "contact_namecode","contact_publickey", "contact_bindingid", "passcode_switch", "app_ver", "ver_code", "alias", "original_avatar_url", "platform", "thumbnail_url", "show_phone_switch", "akey_id", "push_status", "screen_shot_punish", "member_level", "expired_time", "department", "contact_group","duty","label","contact_sort_number", "pub_key" };
	}

	public User getOneStrangerFormServer(String name) {
		// Blocking, and nothing is cached: the server result is returned without touching any map
		// or table.
		User ret = null;
		HashMap<String, User> userHashMap = this.getStrangerFromServer(name);
		if (userHashMap != null) {
			ret = userHashMap.get(name);
		}
		return ret;
	}
	 // 添加陌生人到内存
	public synchronized void addOneStrangerIntoRam(User user) {
		// Replaces any entry whose name has the same hash.
		if (user == null || user.getName() == null)
			Logger.w("UserManager", "u or name is null add failed");
		else
			this.getStrangersMap().put(user.getName().hashCode(), user);
	}

	public void addOneTempUser(User user) {
		// Keyed by the hashCode of the name; the cache is never cleared by destroy.
		if (user == null || user.getName() == null)
			Logger.w("UserManager", "u or user name is null");
		else {
			this.tempUsers.put(user.getName().hashCode(), user);
		}
	}

	public User getOneTempUser(String userName) {
		if (userName == null) {
			Logger.w("UserManager", "name is null get tmp user fialed");
		} else {
			return this.tempUsers.get(userName.hashCode());
		}
		return null;
	}

	/**
	 * Blocking lookup by ID. Every returned entry whose ID equals searcher is checked and the last
	 * match wins: a friend comes from the friend map, the own name gives getUserMe, and anyone
	 * else is fetched from the server without caching. Any exception, a reply of the wrong type
	 * included, ends the search with whatever was found, possibly null.
	 */
	public User queryUserFromServer(String searcher) {
		User user = null;
		final XMPPConnection conn = ConnectionManager.getInstance().getConnection();
		if (null == conn) {
			Logger.w("UserManager", "connection is null query user failed");
			return user;
		}
		AsimIdQueryIq queryIq = new AsimIdQueryIq(searcher);
		StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(queryIq.getStanzaId()));
		try {
			conn.sendStanza(queryIq);
			AsimIdQueryIq result = (AsimIdQueryIq) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
			if (null == result) {
				Logger.w("UserManager", "server_unavaiable");
			} else {
				List<ContactInfo> phoneAndContacts = result.getAsimIdAndPhoneNumbers();
				if ((null != phoneAndContacts) && phoneAndContacts.size() > 0) {
					for (int i = 0; i < phoneAndContacts.size(); i++) {
						String name = phoneAndContacts.get(i).getmName();
						String asimVal = phoneAndContacts.get(i).getmAsimId();
						if (asimVal != null) {
							if (asimVal.equals(searcher)) {
								if (contactersContainsKey(name)) {
									user = getUserIncontacters(
											StringUtils2.getJidByName(name));
								} else {
									if (getUserMe().getName().equals(name)) {
										user = getUserMe();
									} else {
										user = getOneStrangerFormServer(name);
									}
								}
							}
						}
					}
				}
			}

		} catch (Exception e) {
			Logger.w("UserManager", "not find user");
		} finally {
			collector.cancel();
		}
		return user;
	}

	/**
	 * Returns "success", an error text, or null. Null comes from a null argument, a timeout, or an
	 * error condition other than the two handled. On success the "my_private_info" sync version is
	 * updated with the reply's version code.
	 */
	public String setUserExtendProperties(JSONObject propertiesNameAndValue) {
		if (propertiesNameAndValue == null) {
			Logger.w("UserManager", "invalid properties name send sw failed");
			return null;
		}

		final UserExpPropertiesIq request = new UserExpPropertiesIq(propertiesNameAndValue);
		final XMPPConnection conn = ConnectionManager.getInstance().getConnection();
		if (null == conn) {
			Logger.w("UserManager", "connection is null set ex-properties failed");
			return StringUtils2.getStrByResId(R.string.net_err_op_failed);
		}
		final StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));
		Stanza rp = null;
		try {
			conn.sendStanza(request);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.w("UserManager", "encounter excp(fail) when ex-set properties ");
			collector.cancel();
			return StringUtils2.getStrByResId(R.string.net_err_op_failed);
		}
		try {
			rp = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
			UserExpPropertiesIq response = (UserExpPropertiesIq) rp;
			if (null == response) {
				Logger.w("UserManager", "response is null when  set ex-properties result");
				return null;
			} else if (response.getError() != null) {
				Logger.w("UserManager", "encounter excp (err code) when  set ex-properties:" + response.getError().toString());
				return response.getError().toString();
			} else {
				boolean success = response.isSuccess();
				if (!success) {
					return StringUtils2.getStrByResId(R.string.unkown_error);
				} else {
					SyncManager.getSingleton().updateSyncInfo("my_private_info", response.getVersionCode());
				}
				return "success";
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.w("UserManager", "encounter excp(fail) when set ex-properties result");
			// A reply that is not a UserExpPropertiesIq fails the cast and is read as a generic IQ
			// error: internal_server_error returns the server's text, and jid_malformed returns a
			// localized retry message.
			if (e instanceof ClassCastException) {
				IQ iq = (IQ) rp;
				if (iq.getError().getCondition() == XMPPError.Condition.internal_server_error) {
					String errText = iq.getError().getConditionText();
					Logger.w("UserManager", "query user ex pro text:" + errText);
					return errText;
				} else if (iq.getError().getCondition() == XMPPError.Condition.jid_malformed) {
					return StringUtils2.getStrByResId(R.string.server_error_try_later);
				}
			}
			return null;
		} finally {
			collector.cancel();
		}
	}

	/**
	 * Reads the current value of the named switch from AppConfigManager and sends it as "on" or
	 * "off". For appLock, mode 0, mode 1 and any other mode map to three fixed strings, and the
	 * pattern code is sent as well. An unknown key sends an empty object.
	 */
	public String setMyPropertiesToServer(String swtWhichSend) {
		if (TextUtils.isEmpty(swtWhichSend)) {
			Logger.w("UserManager", "illegal key:" + swtWhichSend);
			return "empty key";
		}

		JSONObject objectIn = new JSONObject();
		if ("publicSwitch".equals(swtWhichSend)) {
			objectIn.put("publicSwitch", AppConfigManager.getInstance().getPublicSwitch() ? "on" : "off");
		} else if ("showReceiptsLabel".equals(swtWhichSend)) {
			objectIn.put("showReceiptsLabel", AppConfigManager.getInstance().getPrivacyShowSwitch() ? "on" : "off");
		} else if ("sendDestroyReceipts".equals(swtWhichSend)) {
			objectIn.put("sendDestroyReceipts", AppConfigManager.getInstance().getPrivacyDestroySwitch() ? "on" : "off");
		} else if ("sendRecvReadReceipts".equals(swtWhichSend)) {
			objectIn.put("sendRecvReadReceipts", AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch() ? "on" : "off");
		} else if ("secModeSwitchHidden".equals(swtWhichSend)) {
			objectIn.put("secModeSwitchHidden", AppConfigManager.getInstance().isSecModeSwitchHide() ? "on" : "off");
		} else if ("securityModeAutoClose".equals(swtWhichSend)) {
			objectIn.put("securityModeAutoClose", AppConfigManager.getInstance().isSecurityAutoClose() ? "on" : "off");
		} else if ("appLock".equals(swtWhichSend)) {
			final String lockValue;
			int lockMode = AppConfigManager.getInstance().getLockMode();
			if (lockMode == 0) {
				lockValue = "ABKey";
			} else if (1 == lockMode) {
				lockValue = "pattern";
			} else {
				lockValue = "close";
			}
			objectIn.put("appLock", lockValue);
			objectIn.put("appLockPattern", AppConfigManager.getInstance().getPatternUnlockCode());
		} else if ("autoScanABKey".equals(swtWhichSend)) {
			objectIn.put("autoScanABKey", AppConfigManager.getInstance().isScanABKey() ? "on" : "off");
		}
		return sendProperties(objectIn);
	}

	/**
	 * Same reply handling as setUserExtendProperties, except that feature_not_implemented also
	 * counts as "success", so servers lacking the property handler do not report failure.
	 */
	private String sendProperties(JSONObject objectIn) {
		final UserPropertiesIq request = new UserPropertiesIq(objectIn);
		final XMPPConnection conn = ConnectionManager.getInstance().getConnection();
		if (null == conn) {
			Logger.w("UserManager", "connection is null set properties failed");
			return StringUtils2.getStrByResId(R.string.net_err_op_failed);
		}
		final StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));

		Stanza rp = null;
		try {
			conn.sendStanza(request);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.w("UserManager", "encounter excp(fail) when set properties ");
			collector.cancel();
			return StringUtils2.getStrByResId(R.string.net_err_op_failed);
		}
		try {
			rp = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
			UserPropertiesIq response = (UserPropertiesIq) rp;
			if (null == response) {
				Logger.w("UserManager", "response is null when  set my properties result");
				return null;
			} else if (response.getError() != null) {
				Logger.w("UserManager", "encounter excp (err code) when  set my properties:" + response.getError().toString());
				return response.getError().toString();
			} else {
				boolean success = response.isSuccess();
				if (!success) {
					return StringUtils2.getStrByResId(R.string.unkown_error);
				} else {
					SyncManager.getSingleton().updateSyncInfo("my_private_info", response.getVersionCode());
				}
				return "success";
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.w("UserManager", "encounter excp(fail) when set my properties result");
			if (e instanceof ClassCastException) {
				IQ iq = (IQ) rp;
				if (iq.getError().getCondition() == XMPPError.Condition.internal_server_error) {
					String errText = iq.getError().getConditionText();
					Logger.w("UserManager", "query my pro text:" + errText);
					return errText;
				} else if (iq.getError().getCondition() == XMPPError.Condition.feature_not_implemented) {
					Logger.w("UserManager", "query my pro text:" + iq.getError().getConditionText());
					return "success";
				} else if (iq.getError().getCondition() == XMPPError.Condition.jid_malformed) {
					return StringUtils2.getStrByResId(R.string.server_error_try_later);
				}
			}
			return null;
		} finally {
			collector.cancel();
		}
	}

	/**
	 * Maps local key names to the server's names, for example "no_shot_count" to "noshot_count",
	 * and sends the value as decimal text. An unknown key returns "unkown" without sending
	 * anything.
	 */
	public String setPrivateProperty(String key, long value) {
		JSONObject objectIn = new JSONObject();
		String valueStr = value + "";
		if ("no_shot_count".equals(key)) {
			objectIn.put("noshot_count", valueStr);
		} else if ("remoute_destroy_count".equals(key)) {
			objectIn.put("remote_destroy_count", valueStr);
		} else if ("unstable_count".equals(key)) {
			objectIn.put("unstable_session_count", valueStr);
		} else if ("sip_count".equals(key)) {
			objectIn.put("sip_count", valueStr);
		} else {
			Logger.w("UserManager", "pls check your property key,tks");
			return "unkown";
		}
		return sendProperties(objectIn);
	}

	/**
	 * Returns the new row id, or -1 when the static helper field is null.
	 */
	public long insert(String tableName, ContentValues values) {
		long id = -1;
		if (dbHelper != null) {
			id = getDbHelper().insert(tableName, values);
		} else {
			Logger.w("UserManager", "db helper is null,insert failed");
		}
		return id;
	}

	/**
	 * Returns the number of rows changed, or -1 when the static helper field is null.
	 */
	private int updateRows(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
		int rows = -1;
		if (dbHelper != null) {
			rows = getDbHelper().update(tableName, values, whereClause, whereArgs);
		} else {
			Logger.w("UserManager", "db helper is null,update failed");
		}
		return rows;
	}

	/**
	 * No bind arguments; gives null when no helper can be obtained.
	 */
	private <T> List<T> queryList(DataBaseHelper.RowMapper<T> handler, String sql) {
		List<T> ret = null;
		if (getDbHelper() == null) {
			Logger.w("UserManager", "query For List is failed for null db helper");
		} else {
			ret = getDbHelper().queryForList(handler, sql, null);
		}
		return ret;
	}

	private <T> T queryObject(DataBaseHelper.RowMapper<T> handler, String sql, String[] args) {
		T t = null;
		if (getDbHelper() == null) {
			Logger.w("UserManager", "query for obj failed for null db helper,sql:" + sql + ",args:" + args);
		} else {
			t = getDbHelper().queryForObject(handler, sql, args);
		}
		return t;
	}

	/**
	 * Returns the number of deleted rows, or 0 without a helper.
	 */
	private int deleteRowsByField(String tableName, String colunm, String value) {
		int ret = 0;
		if (getDbHelper() == null) {
			Logger.w("UserManager", "delete by field is failed for null db helper");
		} else {
			ret = getDbHelper().deleteByField(tableName, colunm, value);
		}
		return ret;
	}

	private void deleteRowsByField(String tableName, String colunm, ArrayList<String> values) {
		if (getDbHelper() == null) {
			Logger.w("UserManager", "delete by field is failed for null db helper");
		} else {
			getDbHelper().deleteByField(tableName, colunm, values);
		}
	}

	/**
	 *
	 * @param syncType
	 *            REAL SYNC TYPE {see SyncManager}
	 *
	 * @return
	 *
	 */
	public long getSyncInfoVersionCode(String syncType) {
		// A missing row or empty value gives 0; a non-numeric stored value throws
		// NumberFormatException from Long.parseLong.
		long verCode = 0;
		String sql = "select * from sync_info where sync_type=?";
		String[] args = { syncType };
		String verCodeStr = getDbHelper().queryForObject((cursor, rowNum) -> {
			return cursor.getString(cursor.getColumnIndex("sync_ver_code"));
		}, sql, args);
		verCode = Long.parseLong(StringUtils2.isEmptyString(verCodeStr) ? "0" : verCodeStr);
		return verCode;
	}

	/**
	 * Writes the sync response into the cached userMe in memory only; nothing is saved to my_info
	 * here. Only the fields present in the response are applied. Without a username it returns
	 * null, but a userMe created just before stays cached. A department id also refreshes the org
	 * name and tree node.
	 */
	public User generateUserMePublicInfoBySyncResponse(Akeychat.UserPublicSyncResponse response) {
		User ret = null;
		if (response != null) {
			List<Integer> updateItem = new ArrayList<>();
			if (userMe == null) {
				userMe = new User();
				Logger.i("UserManager","new user me obj in sync-me:"+userMe.hashCode());
			}
			if (response.hasUsername()) {
				userMe.setName(response.getUsername());
				userMe.setJID(userMe.getName() + "@" + AppConfigManager.getInstance().getServer().getXmppDomain());
			} else {
				return ret;
			}
			if (response.hasVersioncode()) {
				userMe.setVersionCode(response.getVersioncode());
			}
			if (response.hasNickname()) {
				userMe.setNickName(response.getNickname());
			}
			if (response.hasSex()) {
				userMe.setGender(response.getSex().name());
			}
			if (response.hasRemark()) {
				userMe.setRemark(response.getRemark());
			}
			if (response.hasRegion()) {
				userMe.setRegion(response.getRegion());
			}
			if (response.hasPhotoThumbUrl()) {
				userMe.setHeadImgThumb(response.getPhotoThumbUrl());
			}
			if (response.hasPhotoOriginalUrl()) {
				userMe.setHeadImgOrignal(response.getPhotoOriginalUrl());
			}
			if (response.hasBindingId()) {
				userMe.setBindingID(response.getBindingId());
			}
			if (response.hasPublicKey()) {
				userMe.setPublicKey(response.getPublicKey());
			}
			if (response.hasShowPhoneSwitch()) {
				userMe.setShowPhoneNumber(response.getShowPhoneSwitch() + "");
			}
			if (response.hasAkeyid()) {
				userMe.setAkeyId(response.getAkeyid());
				Logger.i("UserManager", "my akey id is:"+response.getAkeyid());
			} else {
				Logger.i("UserManager", "my akey id is empty");
			}
			if (response.hasPasscode()) {
				userMe.setPasscodeSwitch(response.getPasscode());
			}
			if (response.hasScreenshotPunish()) {
				userMe.setScreenShotPunish(response.getScreenshotPunish());
			}
			if (response.hasDepartmentId()) {
				userMe.setmDepartment(response.getDepartmentId());

				inflateUserDepartmentInfoAfterSetDepartmentId(userMe, true);
			}
			if (response.hasGroup()) {
				userMe.setmGroup(response.getGroup());
			}
			if (response.hasSortNumber()) {
				userMe.setmSortNumber(response.getSortNumber());
			}
			if (response.hasPublicKeyBundle()) {
				userMe.setmPubKeyBundle(response.getPublicKeyBundle());
			}
			if (response.hasDuty()) {
				userMe.setDuty(response.getDuty());
			}
			if (response.hasLabel()) {
				userMe.setLabel(response.getLabel());
				userMe.formatLabels();
			}
			Logger.i("UserManager", "sync my-info-userMe：" + userMe.toString());
			ret = userMe;
		}
		return ret;
	}

	/**
	 * Expects userMe to be set. The new app version and platform are written to memory at once; a
	 * queued task sends item 9 and/or 8, and on a reply stores the returned version code in userMe
	 * and the "my_public_info" sync record, then persists through setUserMe. For example, a
	 * changed app version with platform already "Android" sends [9].
	 */
	public void updateVersionAndPlatformInfo() {
		List<Integer> updateItem = new ArrayList<>();
		boolean needUpdate = false;
		Logger.w("UserManager","current version:"+AppConfigManager.getInstance().getVersion()+",user ver:"+userMe.getAppVer());

		if (!AppConfigManager.getInstance().getVersion().equals(userMe.getAppVer())) {//判断App版本是否变更
			updateItem.add(9);
			userMe.setAppVer(AppConfigManager.getInstance().getVersion());
			needUpdate = true;
		}

		if ( !"Android".equals(userMe.getmPlatform())) {
			updateItem.add(8);
			userMe.setmPlatform("Android");
			needUpdate = true;
		}

		if (needUpdate) {
			Logger.i("UserManager", "update user info:"+updateItem.toString());
			addUserManagerWork(() -> {
				Akeychat.UserPublicSetResponse res = updateUserPublicInfo(userMe, updateItem, null);
				if (res != null) {
					long verCode = res.getVersioncode();
					userMe.setVersionCode(verCode);
					SyncManager.getSingleton().updateSyncInfo("my_public_info", verCode);
					setUserMe(userMe);
				}
			});
		}
	}

	/**
	 * Reuses the friend entry of that name when there is one. The JID is always the customer
	 * service JID, whatever name the response holds. Nickname pinyin gets the same fixed values as
	 * getCustomerServiceUser, and sort number -Float.MAX_VALUE. Nothing is put into a map or table
	 * here.
	 */
	public User generateAKAssistantInfoSyncResponse(Akeychat.AkeyXiaomiSyncResponse response) {
		User ret = null;
		if (response == null) {
			Logger.w("UserManager", "akey xiaomi response is null.");
		} else {
			Logger.d("UserManager", "Customer Service info response :" + response.getVersioncode() + " " + response.getUsername());
			// The getter is read before hasUsername is checked; protobuf getters return the
			// field's default when it is unset.
			String userName = response.getUsername();
			User user = getContacterByUserName(userName);
			if (user == null) {
				user = new User();
				user.setName(userName);
			}
			user.setJID("customerservice" + "@" + AppConfigManager.getInstance().getServer().getXmppDomain());
			if (response.hasUsername()) {
				user.setName(response.getUsername());
			} else {
				Logger.w("UserManager", "do not has a user name," + response.toString());
				return ret;
			}
			if (response.hasVersioncode()) {
				user.setVersionCode(response.getVersioncode());
			}
			if (response.hasNickname()) {
				user.loadNicknameAndNamePY(response.getNickname(),"@","@","1","@",null);
			}
			if (response.hasSex()) {
				user.setGender(response.getSex().name());
			}
			if (response.hasRemark()) {
				user.setRemark(response.getRemark());
			}
			if (response.hasRegion()) {
				user.setRegion(response.getRegion());
			}
			if (response.hasPhotoThumbUrl()) {
				user.setHeadImgThumb(response.getPhotoThumbUrl());
			}
			if (response.hasPhotoOriginalUrl()) {
				user.setHeadImgOrignal(response.getPhotoOriginalUrl());
			}
			user.setmSortNumber(-Float.MAX_VALUE);
			Logger.d("UserManager", "Customer Service :" + user.toString());
			ret = user;
		}
		return ret;
	}

	/**
	 * An unknown name takes the stranger entry, or a new placeholder, and puts that same object
	 * into the friend map, so it then sits in both caches. An older version code returns null, but
	 * only after that insertion. Only fields present in the response are applied, in memory only.
	 */
	public User generateAFriend(Akeychat.UserPublicSyncResponse response) {
		User ret = null;
		if (response == null)
			return ret;
		String name = response.getUsername();
		User user = getContacterByUserName(name);
		if (user == null) {
			user = getOneStrangerByName(name,true);
			addOneUserIntoContacters(user);
		}
		if (response.hasVersioncode()) {
			if (user.getVersionCode() > response.getVersioncode()) {
				Logger.w("UserManager", "give up update,cur ver_code:" + user.getVersionCode() + ",targer ver-code:" + response.getVersioncode());
				return ret;
			}
			user.setVersionCode(response.getVersioncode());
		}
		if (response.hasUsername()) {
			user.setName(response.getUsername());
			user.setJID(StringUtils2.getJidByName(user.getName()));
		}
		if (response.hasNickname()) {
			user.setNickName(response.getNickname());
		}
		if (response.hasSex()) {
			user.setGender(response.getSex().toString());
		}
		if (response.hasRemark()) {
			user.setRemark(response.getRemark());
		}
		if (response.hasRegion()) {
			user.setRegion(response.getRegion());
		}
		if (response.hasPhotoThumbUrl()) {
			user.setHeadImgThumb(response.getPhotoThumbUrl());
		}
		if (response.hasPhotoOriginalUrl()) {
			user.setHeadImgOrignal(response.getPhotoOriginalUrl());
		}
		if (response.hasBindingId()) {
			user.setBindingID(response.getBindingId());
		}
		if (response.hasPublicKey()) {
			user.setPublicKey(response.getPublicKey());
		}
		if (response.hasAppPlt()) {
			user.setmPlatform(response.getAppPlt().toString());
		}
		if (response.hasAppVer()) {
			user.setAppVer(response.getAppVer());
		}
		if (response.hasShowPhoneSwitch()) {
			user.setShowPhoneNumber(response.getShowPhoneSwitch() + "");
		}
		if (response.hasAkeyid()) {
			user.setAkeyId(response.getAkeyid());
		} else {
			Logger.w("UserManager", "no akey id:" + user.getName());
		}
		if (response.hasPasscode()) {
			user.setPasscodeSwitch(response.getPasscode());
		}
		if (response.hasScreenshotPunish()) {
			user.setScreenShotPunish(response.getScreenshotPunish());
		}
		if (response.hasDepartmentId()) {
			user.setmDepartment(response.getDepartmentId());

			inflateUserDepartmentInfoAfterSetDepartmentId(user, true);
		}
		if (response.hasGroup()) {
			user.setmGroup(response.getGroup());
		}
		if (response.hasSortNumber()) {
			user.setmSortNumber(response.getSortNumber());
		}
		if (response.hasPublicKeyBundle()) {
			user.setmPubKeyBundle(response.getPublicKeyBundle());
		}
		if (response.hasDuty()) {
			user.setDuty(response.getDuty());
		}
		if (response.hasLabel()) {
			user.setLabel(response.getLabel());
			user.formatLabels();
		}
		ret = user;
		return ret;
	}

	/**
	 * Builds a detached User from the response without touching any cache; setNode false keeps the
	 * org tree as it is. The version code is always copied, so a missing one becomes the protobuf
	 * default.
	 */
	public User inflateFriend(Akeychat.UserPublicSyncResponse response) {
		User u = null;
		if (response == null)
			return u;
		u = new User();
		u.setVersionCode(response.getVersioncode());
		if (response.hasUsername()) {
			u.setName(response.getUsername());
			u.setJID(StringUtils2.getJidByName(u.getName()));
		}
		if (response.hasNickname()) {
			u.setNickName(response.getNickname());
		}
		if (response.hasSex()) {
			u.setGender(response.getSex().toString());
		}
		if (response.hasRemark()) {
			u.setRemark(response.getRemark());
		}
		if (response.hasRegion()) {
			u.setRegion(response.getRegion());
		}
		if (response.hasPhotoThumbUrl()) {
			u.setHeadImgThumb(response.getPhotoThumbUrl());
		}
		if (response.hasPhotoOriginalUrl()) {
			u.setHeadImgOrignal(response.getPhotoOriginalUrl());
		}
		if (response.hasBindingId()) {
			u.setBindingID(response.getBindingId());
		}
		if (response.hasPublicKey()) {
			u.setPublicKey(response.getPublicKey());
		}
		if (response.hasAppPlt()) {
			u.setmPlatform(response.getAppPlt().toString());
		}
		if (response.hasAppVer()) {
			u.setAppVer(response.getAppVer());
		}
		if (response.hasShowPhoneSwitch()) {
			u.setShowPhoneNumber(response.getShowPhoneSwitch() + "");
		}
		if (response.hasAkeyid()) {
			u.setAkeyId(response.getAkeyid());
		} else {
			Logger.w("UserManager", "no akey id:" + u.getName());
		}
		if (response.hasPasscode()) {
			u.setPasscodeSwitch(response.getPasscode());
		}
		if (response.hasScreenshotPunish()) {
			u.setScreenShotPunish(response.getScreenshotPunish());
		}
		if (response.hasDepartmentId()) {
			u.setmDepartment(response.getDepartmentId());
			inflateUserDepartmentInfoAfterSetDepartmentId(u, false);
		}
		if (response.hasGroup()) {
			u.setmGroup(response.getGroup());
		}
		if (response.hasSortNumber()) {
			u.setmSortNumber(response.getSortNumber());
		}
		if (response.hasPublicKeyBundle()) {
			u.setmPubKeyBundle(response.getPublicKeyBundle());
		}
		if (response.hasDuty()) {
			u.setDuty(response.getDuty());
		}
		if (response.hasLabel()) {
			u.setLabel(response.getLabel());
			u.formatLabels();
		}
		return u;
	}

	/**
	 * Department ids of 0 or below are ignored, leaving the org name as it was. With setNode, the
	 * old node is removed first, which can also prune an emptied parent, so the re-added node
	 * reflects the new department.
	 */
	public void inflateUserDepartmentInfoAfterSetDepartmentId(User user, boolean setNode) {
		if (user == null) {
			Logger.w("UserManager", "null user");
		} else if (user.getmDepartment() <= 0) {
			Logger.w("UserManager", "invalid id:" + user.getName());
		} else {
			Organization managerOrg = EnterpriseManager.getInstance().getOrganizationById(user.getmDepartment() + "");
			if (null != managerOrg) {
				user.setmOrgName(managerOrg.name);
			}

			if (setNode) {
				removeOrgNode(user.getName());

				updateOrgNode(user);
			}
		}
	}

	/**
	 * Fills the cached stranger entry, or a new placeholder, in memory only; the org name is set
	 * but no tree node is created.
	 */
	public User generateAStranger(Akeychat.StrangerInfo response) {
		User user = null;
		if (response == null)
			return user;
		user = getOneStrangerByName(response.getUsername(),true);
		if (response.hasNickname()) {
			user.setNickName(response.getNickname());
		}
		if (response.hasSex()) {
			user.setGender(response.getSex().toString());
		}
		if (response.hasRemark()) {
			user.setRemark(response.getRemark());
		}
		if (response.hasRegion()) {
			user.setRegion(response.getRegion());
		}
		if (response.hasPhotoThumbUrl()) {
			user.setHeadImgThumb(response.getPhotoThumbUrl());
		}
		if (response.hasPhotoOriginalUrl()) {
			user.setHeadImgOrignal(response.getPhotoOriginalUrl());
		}
		if (response.hasAkeyid()) {
			user.setAkeyId(response.getAkeyid());
		}
		if (response.hasDepartmentId()) {
			user.setmDepartment(response.getDepartmentId());
			inflateUserDepartmentInfoAfterSetDepartmentId(user, false);
		}
		if (response.hasGroup()) {
			user.setmGroup(response.getGroup());
		}
		if (response.hasSortNumber()) {
			user.setmSortNumber(response.getSortNumber());
		}
		if (response.hasDuty()) {
			user.setDuty(response.getDuty());
		}
		return user;
	}

	public void safeDeleteAFriend(User user) {
		if (user == null) {
			Logger.w("UserManager", "user not exist in list,delete user encounter error");
			return;
		}

		// Cleanup order: notification, contacts row, chat history, then unstable chats. All of
		// this runs before the friend check below, so it happens even for someone who is no longer
		// a friend.
		String jid = user.getJID();
		String name = user.getName();

		NoticeManager.getInstance().clearIMMessageNotify(name);
		UserManager.getInstance().delUserLocal(name);
		MessageManager.getInstance().delChatHisByName(jid);

		String uss = UnStableChatManager.getIntance().getUnstableChatOwner(getInstance().getUserMe().getJID(), jid);
		// When the two accounts have an unstable chat owner, every unstable message is deleted,
		// not only those with this user.
		if (uss != null) {
			NoticeManager.getInstance().clearUnstableMessageNotify();
			UnStableChatManager.getIntance().deleteAllUnstableMessage();
		}

		// The friend branch needs a friendsMap entry and, while the roster is available, a roster
		// entry. Otherwise only the reject marks on notices are updated.
		Roster roster = ConnectionManager.getInstance().getRoster();
		if ((roster == null || roster.getEntry(getBareJid(jid)) != null) && UserManager.getInstance().contactersContainsKey(jid)) {
			boolean undo = true;
			List<Notice> frNs = NoticeManager.getInstance().getNoticeByWith(jid);
			// Only the first notice is checked. "wait_accept" is rewritten to the status literal
			// in the code and, like the two other status literals tested next, sets undo to false:
			// no deletion notice, toast or removal event, only the reject marks below. Any other
			// status, or no notice, clears the notices and generates a deletion notice.
			if (frNs != null && frNs.size() > 0) {
				String st = frNs.get(0).getStatus();
				if ("wait_accept".equals(st)) {
					NoticeManager.getInstance().updateAddFriendNotice(jid, "wait_accept", "UkVKRUNU");
					AppContext.sendRefreshNoticeBroadcast();
					undo = false;
				} else if ("UkVKRUNU".equals(st) || "UkVKRUNUED".equals(st)) {
					undo = false;
				}
			}
			if (undo) {
				NoticeManager.getInstance().delNoticeByWith(jid);
				NoticeManager.getInstance().generateDeleteFriendNotice(user, "be_delete_friend_notify");
			}

			// Someone still sharing a group is kept as a stranger so group messages can still show
			// a profile.
			if(GroupManager.getInstance().isSomeBodyInGroups(user.getName())){
				Logger.i("UserManager", "this guy in my room add him into stg:"+user.getName());
				UserManager.getInstance().addOrUpdateStrangerInRamAndDB(user);
			}else{
				Logger.i("UserManager", "this guy not in my  any room:"+user.getName());
			}

			removeOrgNode(user.getName());

			this.friendsMap.remove(name);// user deleted
			if (undo) {
				String displayName = user.getDisplayName();
				ToastEvents tevent = ToastEvents.newToastEvent(StringUtils2.getStrByResId(R.string.navi_contacts) + displayName + StringUtils2.getStrByResId(R.string.had_deleted));
				EventBusUtils.sendEvent(tevent);
				ContactRemovedEvent cEvent = new ContactRemovedEvent(user);
				EventBusUtils.sendEvent(cEvent);
			} else {
				NoticeManager.getInstance().updateUserReject1(jid);
				NoticeManager.getInstance().updateUserReject2(jid);
				AppContext.sendRefreshMsgBroadcast();
			}
			Logger.i("UserManager", "remove : " + jid);
		} else {
			Logger.i("UserManager", "here reject(ed) jid:" + jid);
			NoticeManager.getInstance().updateUserReject1(jid);
			NoticeManager.getInstance().updateUserReject2(jid);
		}
		VoIpManager.getInstance().handleUserDelete(user);
		try {
			// Runs for both branches; it removes the roster entry and repeats the org node and
			// friend map removal, which has no further effect when they are already gone.
			removeSubscriber(jid);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.w("UserManager", "remove error");
		}
	}

	/**
	 * Blocking paged search. A failed send is only logged, and the wait then usually times out.
	 * Returns null on no connection, timeout or an error reply; otherwise totalCount and the users
	 * from the reply.
	 */
	public PublicUserQueryResult queryPublicUser(String searchText, int offset, int limit, Boolean inAssistantMode) {

		PublicUserQueryResult result = new PublicUserQueryResult();
		PublicUserQueryIQ request = new PublicUserQueryIQ(searchText, offset, limit, inAssistantMode);
		final XMPPConnection conn = ConnectionManager.getInstance().getConnection();
		if (null == conn) {
			Logger.w("UserManager", "connection is null query public user failed");
			return null;
		}
		final StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));
		PublicUserQueryIQ response = null;
		try {
			conn.sendStanza(request);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.w("UserManager", "encounter excp(fail) when query public user ");
		}
		try {
			response = (PublicUserQueryIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
		} catch (Exception e) {
			e.printStackTrace();
			Logger.w("UserManager", "encounter excp(fail) when query public user result");
		} finally {
			collector.cancel();
		}
		if (null == response) {
			Logger.w("UserManager", "encounter excp (no resp) when send public user info.");
			return null;
		}
		if (response.getError() != null) {
			Logger.w("UserManager", "encounter excp (err code) when send public user info." + response.getError().toString());
			return null;
		} else {
			result.totalCount = response.getTotalCount();
			Logger.i("UserManager", "total address book count:" + result.totalCount);
			result.users = response.getPublicUsers();
		}
		return result;
	}

	public Observable<List<User>> queryStrangerUser(List<String> usernameOrPhone) {
		final StrangerQueryIq request = new StrangerQueryIq(usernameOrPhone);
		// The argument may mix user names and phone numbers. A reply of another type becomes
		// IQException SERVER_INTERNAL_ERR.
		return ConnectionManager.getInstance().sendIQWithRx(request).flatMap(stanza -> Observable.create(emitter -> {
            if (stanza instanceof StrangerQueryIq) {
                List<User> data = ((StrangerQueryIq) stanza).getPublicUsers();
                emitter.onNext(data);
                emitter.onComplete();
            } else {
                Logger.w("UserManager", "illegal pack");
                emitter.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
            }
        }));
	}

	/**
	 * Nothing is sent until subscription; the request then blocks the subscribing thread. No
	 * connection, a send failure or a timeout is delivered through onError.
	 */
	public Observable<UserQueryResult> queryDepartment(long departmentId, int offset, int size, boolean ext) {
		return Observable.create(emitter -> {
            UserQueryResult request = new UserQueryResult(departmentId, offset, size, ext);

            final XMPPConnection conn = ConnectionManager.getInstance().getConnection();
			if (null == conn) {
				Logger.w("UserManager", "connection is null query public user failed");
				emitter.onError(new RuntimeException("bad network"));
				return;
			}
			final StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));
			UserQueryResult response = null;
			try {
				conn.sendStanza(request);
			} catch (Exception e) {
				emitter.onError(e);
				Logger.w("UserManager", "encounter excp(fail) when query public user ");
				collector.cancel();
				return;
			}
			try {
				response = (UserQueryResult) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
			} catch (Exception e) {
				e.printStackTrace();
				Logger.w("UserManager", "encounter excp(fail) when query public user result");
			} finally {
				collector.cancel();
			}
			if (null == response) {
				emitter.onError(new IQException(IQException.TIMEOUT));
				return;
			}else {
				// Builds one list holding the direct child departments and the users. totalCount
				// is the server's total plus each direct child's count, and count is those child
				// counts plus one per user: server total 10, children counting 3 and 4, and 5
				// users give totalCount 17 and count 12. Known Organization objects are updated in
				// place.
				Akeychat.PublicUserDepartmentResponse pdr = response.getmResponse();
				List<Akeychat.Department> departments = pdr.getDepartmentList();
				long totalCount = pdr.getTotalCount();
				List<Object> data = new ArrayList<>();
				HashMap<String,Organization> cache = new HashMap<>(20);
				int count = 0;
				if (null != departments) {
					for(Akeychat.Department department : departments) {
						String strDeptid = department.getDepartmentId() + EmptyStrings.getEmptyString();
						Organization old = EnterpriseManager.getInstance().getOrganizationById(strDeptid);
						if (old == null) {
							old = new Organization();
						}
						old.id = strDeptid;
						old.count = department.getCount();
						old.parentId = department.getParentDepartmentId() + EmptyStrings.getEmptyString();
						old.name = department.getName();
						old.setmPriority(department.getPriority());
						old.setVirtual(department.getIsVirtual());
						// Only departments whose parent is the requested one are kept and counted;
						// deeper ones still have their cached organization updated.
						if (department.getParentDepartmentId() == departmentId) {
							cache.put(old.id,old);
							count += department.getCount();
							totalCount += department.getCount();
							data.add(old);
						}
					}
				}
				List<Akeychat.StrangerInfo> publicUserList = pdr.getPublicUserListList();
				for (Akeychat.StrangerInfo userInfo : publicUserList) {
					if (null != userInfo) {
						// generateAStranger also adds each listed user to the stranger cache.
						User user = generateAStranger(userInfo);
						String strDepartmentId = user.getmDepartment() + EmptyStrings.getEmptyString();
						Organization org = cache.get(strDepartmentId);
						if (null != org) {
							user.setmOrgName(org.name);
						}
						count++;
						data.add(user);
					}
				}
				// Final pass: it drops departments whose parent id does not parse to departmentId
				// and users outside it, after count has already been computed.
				Iterator<Object> it = data.iterator();
				while (it.hasNext()) {
					Object obj = it.next();
					if (obj instanceof Organization) {
						if (departmentId != Long.parseLong(((Organization)obj).getmParentId())) {
							it.remove();
						}
					} else if (obj instanceof User) {
						if (departmentId != ((User)obj).getmDepartment()) {
							it.remove();
						}
					}
				}
				response.setmTotalCount(totalCount);
				response.count = count;
				response.totalCount = totalCount;
				response.list = data;
				emitter.onNext(response);
				emitter.onComplete();
			}
        });
	}

	/**
	 * One entry per friend JID, with the customer service account skipped. The value is the
	 * inverse of the stored push status. The builder is cleared and reused for each friend.
	 */
	public List<Akeychat.UserPrivateWithBoolean> getPushSwitchList() {
		List<Akeychat.UserPrivateWithBoolean> ret = new ArrayList<>();
		if (friendsMap == null) {
			Logger.w("UserManager", "contacter is null get null push status list");
		} else {
			ConcurrentMap<String, User> temp = friendsMap;
			Iterator<String> iterator = temp.keySet().iterator();
			Akeychat.UserPrivateWithBoolean.Builder builder = Akeychat.UserPrivateWithBoolean.newBuilder();
			String key = null;
			while (iterator.hasNext()) {
				key = iterator.next();
				if ("customerservice".equals(key)) {
					Logger.w("UserManager", "akey xiaomi do not need caculate push status");
					continue;
				}
				User user = temp.get(key);
				if (user == null) {
					Logger.w("UserManager", "sorry his(" + key + ") info is null,skit him/her");
				} else {
					builder.clear();
					builder.setWithId(StringUtils2.getJidByName(key));
					builder.setValue(!user.getPushStatus());
					ret.add(builder.build());
				}
			}
		}
		return ret;
	}

	/**
	 * Only friends with a non-empty alias are listed; the customer service account is skipped.
	 */
	public List<Akeychat.UserPrivateWithString> getAliasList() {
		List<Akeychat.UserPrivateWithString> ret = new ArrayList<>();
		if (friendsMap == null) {
			Logger.w("UserManager", "contacter is null get null push status list");
		} else {
			ConcurrentMap<String, User> temp = friendsMap;
			Iterator<String> iterator = temp.keySet().iterator();
			Akeychat.UserPrivateWithString.Builder builder = Akeychat.UserPrivateWithString.newBuilder();
			String key = null;
			while (iterator.hasNext()) {
				key = iterator.next();
				if ("customerservice".equals(key)) {
					Logger.w("UserManager", "akey xiaomi do not need caculate alias");
					continue;
				}
				User user = temp.get(key);
				if (user == null) {
					Logger.w("UserManager", "sorry his(" + key + ") info is null,skit him/her");
				} else {
					String alias = user.getRemarkNickName();
					if (!TextUtils.isEmpty(alias)) {
						builder.clear();
						builder.setWithId(StringUtils2.getJidByName(key));
						builder.setValue(alias);
						ret.add(builder.build());
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Returns null, not an empty list, when the map is null. The customer service and own accounts
	 * are skipped, and optional text fields are set only when non-empty.
	 */
	public List<Akeychat.UserPublicSyncResponse> getFriendInfoList() {
		ConcurrentHashMap<String, User> temp = friendsMap;
		List<Akeychat.UserPublicSyncResponse> ret = null;
		if (friendsMap == null) {
			Logger.w("UserManager", "mFriendsMap is null in get  friend info list");
		} else {
			ret = new ArrayList<>();
			Iterator<String> iterator = friendsMap.keySet().iterator();
			Akeychat.UserPublicSyncResponse.Builder builder = Akeychat.UserPublicSyncResponse.newBuilder();
			String key = null;
			while (iterator.hasNext()) {
				key = iterator.next();
				User user = temp.get(key);
				if (user == null) {
					Logger.w("UserManager", "user info is null:" + key);
				} else {
					if ("customerservice".equals(user.getName())) {
						Logger.w("UserManager", "its akey-xiaomi do not check in friends list ");
						continue;
					}
					if (AppConfigManager.getInstance().getUsername().equals(user.getName())) {
						Logger.w("UserManager", "its me do not check in friends list ");
						continue;
					}
					builder.clear();
					builder.setUsername(user.getName());
					builder.setVersioncode(user.getVersionCode());
					builder.setNickname(user.getNickName());
					builder.setSex(User.transformSex(user.getGender()));
					if (!TextUtils.isEmpty(user.getRemark())) {
						builder.setRemark(user.getRemark());
					}
					if (!TextUtils.isEmpty(user.getRegion())) {
						builder.setRegion(user.getRegion());
					}
					if (!TextUtils.isEmpty(user.getHeadImgThumb())) {
						builder.setPhotoThumbUrl(user.getHeadImgThumb());
					}
					if (!TextUtils.isEmpty(user.getHeadImgOrignal())) {
						builder.setPhotoOriginalUrl(user.getHeadImgOrignal());
					}
					if (!TextUtils.isEmpty(user.getBindingID())) {
						builder.setBindingId(user.getBindingID());
					}
					String pubKey = user.getPublicKey();
					if (!TextUtils.isEmpty(pubKey)) {
						builder.setPublicKey(pubKey);
					}
					builder.setAppPlt(User.transformPlatform(user.getmPlatform()));
					if (!TextUtils.isEmpty(user.getAppVer())) {
						builder.setAppVer(user.getAppVer());
					}
					builder.setShowPhoneSwitch(user.isShowPhoneNumber());
					String akeyId = user.getAkeyId();
					if (!TextUtils.isEmpty(akeyId)) {
						builder.setAkeyid(akeyId);
					}
					builder.setPasscode(user.getPasscodeSwitch());
					builder.setScreenshotPunish(user.isScreenShotPunish());
					builder.setDepartmentId(user.getmDepartment());
					String group = user.getmGroup();
					if (!TextUtils.isEmpty(group)) {
						builder.setGroup(group);
					}
					builder.setSortNumber(user.getmSortNumber());
					ret.add(builder.build());
				}
			}
		}
		return ret;
	}

	/**
	 * Re-reads organization names after the enterprise data changed: for the own account, for
	 * friends with a department of 1 or more (whose tree nodes are also refreshed), and for every
	 * cached stranger. This also loads the stranger table if it has not been read yet.
	 */
	public void notifyOrganizationsDataSetUpdated() {
		User u = getUserMe();
		String strDeptid = u.getmDepartment() + "";
		Organization o = EnterpriseManager.getInstance().getOrganizationById(strDeptid);
		if (o != null) {
			u.setmOrgName(o.name);
		}

		ConcurrentMap<String, User> temp = getmFriendsMap();
		if (temp != null) {
			for (ConcurrentMap.Entry<String, User> entry : temp.entrySet()) {
				User friend = entry.getValue();
				if (friend != null) {
					if (friend.getmDepartment() >= 1) {
						String deptid = friend.getmDepartment() + "";
						Organization org = EnterpriseManager.getInstance().getOrganizationById(deptid);
						if (org != null) {
							updateOrgNode(friend);
							friend.setmOrgName(org.name);
						}
					}
				}
			}
		}
		SparseArray<User> sa = getStrangersMap();
		if (sa != null) {
			for (int i = 0; i < sa.size(); i++) {
				User stranger = sa.get(sa.keyAt(i));
				if (stranger != null) {
					String deptid = stranger.getmDepartment() + "";
					Organization org = EnterpriseManager.getInstance().getOrganizationById(deptid);
					if (org != null) {
						stranger.setmOrgName(org.name);
					}
				}
			}
		}
	}

	public ContactWrapper getOrgNode(String id) {
		// orgNodes is created lazily by updateOrgNode.
		return orgNodes.get(id);
	}

	/**
	 * Result order: users inside departments, then department nodes, then users at the root "0",
	 * each part sorted by ContactComparator. An empty list is returned when no node map exists.
	 */
	public ArrayList<ContactWrapper> getAllOrgList() {
		ArrayList<ContactWrapper> list = new ArrayList<>();
		if (orgNodes == null) {
			Logger.w("UserManager", "empty nodes");
		} else {
			ArrayList<ContactWrapper> children = new ArrayList<>();
			ArrayList<ContactWrapper> rootUsers = new ArrayList<>();
			for (String id : orgNodes.keySet()) {
				ContactWrapper wp = orgNodes.get(id);
				if (wp != null && wp.getmUser() == null) {
					list.add(wp);
				} else if (wp != null && wp.getmUser() != null) {
					if ("0".equals(wp.parentId)) {// no group
						rootUsers.add(wp);
					} else {
						children.add(wp);// 分组中的
					}
				}
			}
			Collections.sort(list, new ContactComparator());
			Collections.sort(children, new ContactComparator());
			Collections.sort(rootUsers, new ContactComparator());
			children.addAll(list);
			children.addAll(rootUsers);
			return children;
		}
		return list;
	}

	/**
	 * Linear scan over all nodes, comparing parentId.
	 */
	private List<ContactWrapper> getChildNodes(String parentId) {
		List<ContactWrapper> nodes = new ArrayList<>();
		if (parentId != null && orgNodes != null) {
			for (String id : orgNodes.keySet()) {
				ContactWrapper w = orgNodes.get(id);
				if (parentId.equals(w.parentId)) {
					nodes.add(w);
				}
			}
		}
		return nodes;
	}

	/**
	 * After removing the node, its parent is removed too when no other node still points to it,
	 * and so on up the tree. For example, removing the only user in department "12" also removes
	 * node "12" and then checks 12's own parent. The walk ends at an id with no node, such as the
	 * root "0".
	 */
	private void removeOrgNode(String id) {
		if (orgNodes != null) {
			ContactWrapper delNode = orgNodes.get(id);
			orgNodes.remove(id);
			if (delNode != null) {
				List<ContactWrapper> children = getChildNodes(delNode.parentId);// 为了保持节点从叶子到根的完整性
				if (children == null || children.size() == 0) {
					removeOrgNode(delNode.parentId);// 同时删除父节点
				}
			}
		}
	}

	/**
	 * Created on first use and synchronized on the instance.
	 */
	public synchronized ArrayList<Object> getSelectedUserList() {
		if (selectedUserList == null) {
			this.selectedUserList = new ArrayList<>();
		}
		return selectedUserList;
	}

	/**
	 * Matches by name: simple name for Group, getName for GroupUser and User. Any other type is
	 * cast to User and throws ClassCastException. Returns false when there is no list.
	 */
	public boolean isUserSelected(Object user) {
		if (user != null && this.selectedUserList != null) {
			String name = "";
			if(user instanceof Group)
				name = ((Group)user).getSimpleName();
			else if(user instanceof GroupUser)
				name = ((GroupUser)user).getName();
			else
				name = ((User) user).getName();

			for (Object u : selectedUserList) {
				String n = "";
				if (u != null) {
					if (u instanceof Group)
						n = ((Group) u).getSimpleName();
					else if (u instanceof GroupUser)
						n = ((GroupUser) u).getName();
					else
						n = ((User) u).getName();
					if (n.equals(name)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public void clearSelectedUserList() {
		if (selectedUserList != null) {
			this.selectedUserList.clear();
			this.selectedUserList = null;
		}

	}

	/**
	 * First tries an equals-based removal; if that finds nothing, it removes the first entry whose
	 * name matches, using the same naming as isUserSelected.
	 */
	public void removeSelectedUser(Object user) {
		if (this.selectedUserList != null && user != null) {
			if (!this.selectedUserList.remove(user)) {
				int ll = this.selectedUserList.size();
				String name = "";
				if(user instanceof User)
					name = ((User)user).getName();
				else if(user instanceof GroupUser)
					name = ((GroupUser)user).getName();
				else
					name = ((Group)user).getSimpleName();

				for (int i = 0; i < ll; i++) {
					Object n = this.selectedUserList.get(i);
					String remain = "";
					if (n instanceof Group)
						remain = ((Group)n).getSimpleName();
					else if (n instanceof GroupUser)
						remain = ((GroupUser)n).getName();
					else
						remain = ((User) n).getName();

					if (remain.equals(name)) {
						this.selectedUserList.remove(i);
						break;
					}
				}
			}
		}
	}

	public void addSelectedUserIntoList(Object user) {
		// Duplicates are not checked, so the same user can appear twice.
		if(this.selectedUserList == null){
			this.selectedUserList = new ArrayList<>();
		}
		this.selectedUserList.add(user);
	}

	public ArrayList<ActivityResultCallback> getUserSelectListeners() {
		return userSelectListeners;
	}

	/**
	 * The list is created on first use; registering the same listener twice adds it twice.
	 */
	public void registerUserSelectListener(ActivityResultCallback listener) {
		if(this.userSelectListeners == null)
			this.userSelectListeners = new ArrayList<>();
		this.userSelectListeners.add(listener);
	}

	public void unregisterUserSelectListener(ActivityResultCallback listener) {
		if(this.userSelectListeners != null)
			this.userSelectListeners.remove(listener);
	}
	/**
	 * Does nothing unless requestAutoAddFriend prepared a request and a subscriber exists. On an
	 * io thread it polls the online flag every 2 seconds until it is true, then runs the prepared
	 * request, holds its result for 1.5 seconds, and delivers it on the main thread.
	 */
	public void checkRequestAddFriend() {
		if (this.autoAddFriendObservable != null && AKeyChatUtils.autoAddFriendSubscriber != null) {
			Observable.create(emitter -> {
				Logger.i("UserManager", "check auto add friend,-1,"+Thread.currentThread().getName());
				boolean online = true;
				do {
					online = AppConfigManager.getInstance().isOnline();
					if(!online) {
						try {
							Thread.sleep(2000);//2s
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					Logger.i("UserManager", "check auto add friend,is app online?" + online);
				}while(!online);
				Logger.i("UserManager", "check auto add friend,-2");
				emitter.onNext("ok");
				emitter.onComplete();
			}).flatMap(o -> autoAddFriendObservable).map(o -> {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return o;
			}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(AKeyChatUtils.autoAddFriendSubscriber);
		}
	}

	public void clearAutoAddFriendRequest() {
		// The shared subscriber is cleared only when it holds a disposable; the pending request is
		// always dropped.
		if (AKeyChatUtils.autoAddFriendSubscriber != null) {
			if (AKeyChatUtils.autoAddFriendSubscriber.disposable != null) {
				if (!AKeyChatUtils.autoAddFriendSubscriber.disposable.isDisposed()) {
					AKeyChatUtils.autoAddFriendSubscriber.disposable.dispose();
				}
				AKeyChatUtils.autoAddFriendSubscriber = null;
			}
		}
		this.autoAddFriendObservable = null;
	}

	public void requestAutoAddFriend(String userName) {
		Logger.i("UserManager", "check auto add friend,add user:" + userName);
		// Only builds a cold Observable; nothing is sent until checkRequestAddFriend subscribes.
		// One collector and one stanza id serve all attempts, so a late reply to an earlier send
		// also matches.
		this.autoAddFriendObservable = Observable.create(emitter -> {
            Stanza rp = null;
            Logger.i("UserManager", "check time:" + System.currentTimeMillis() + "," + Thread.currentThread().getName());

            final XMPPConnection conn = ConnectionManager.getInstance().getConnection();
            if (null == conn) {
                Logger.w("UserManager", "connection is null send add user failed");
                emitter.onError(new IQException(IQException.OFFLINE));
                return;
            }
            AddFriendIQ request = new AddFriendIQ(userName);
            final StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));

            AddFriendIQ response = null;
            try {
                int resendCount = 0;
                while (true) {
                    try {
                        conn.sendStanza(request);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.w("UserManager", "encounter excp(fail) when send add user ");
                    }
                    try {
                        rp = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    response = (AddFriendIQ) rp;
                    resendCount++;
                    // Up to three attempts in total: it repeats while the count is below 3 and
                    // there is no successful reply. Two timeouts followed by a success give
                    // "success"; three failures give TIMEOUT for no reply, or SERVER_INTERNAL_ERR
                    // for a negative one. A reply of another type ends at once with
                    // SERVER_INTERNAL_ERR.
                    if (resendCount < 3 && (response == null || !response.isSuccess())) {//重新发二次,1次是本身，2次是重发
                        continue;
                    }
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof ClassCastException) {
                    emitter.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                    return;
                } else {
                    Logger.w("UserManager", "encounter excp(fail) when send add user result");
                }
            } finally {
                collector.cancel();
            }
            if (null == response) {
                emitter.onError(new IQException(IQException.TIMEOUT));
                return;
            } else if (!response.isSuccess()) {
                emitter.onError(new IQException(IQException.SERVER_INTERNAL_ERR));
                return;
            } else {
                emitter.onNext("success");
                emitter.onComplete();
            }
        });
	}


	public boolean isMyFriend(String userName) {
		// An empty name is never a friend; otherwise this is a friend map lookup by name or JID.
		if (TextUtils.isEmpty(userName)) {
			Logger.w("UserManager", "name is empty:" + userName);
			return false;
		} else {
			return contactersContainsKey(userName);
		}
	}

	/**
	 * @param userName
	 *            JID
	 * @param msgSendType
	 *            msg send type
	 * @return error text
	 */
	public static String checkSendSingleMessage(String userName, String msgSendType, String subType) {
		// Returns the literal "C-S-M-P" when sending is allowed and an error text otherwise. For
		// the customer service account the sub type is checked first: burn-after-read is refused,
		// then cards and files, while text, audio, video and image pass and other types give
		// "not-supported". Other recipients need AKeyManager.isSecurity to be true.
		if (AKeyChatUtils.isAKeyAssistant(userName)) {
			User u = UserManager.getInstance().getUserIncontacters("customerservice");
			if ("burn_after_read".equals(subType)) {
				return StringUtils2.getStrByResId(R.string.send_message_customerservice, u.getNickName());
			} else if ("card".equals(msgSendType)) {
				return StringUtils2.getStrByResId(R.string.card_customerservice_hint, u.getNickName());
			} else if ("file".equals(msgSendType)) {
				return StringUtils2.getStrByResId(R.string.card_customerservice_hint, u.getNickName());
			} else if ("text".equals(msgSendType) || "audio".equals(msgSendType) || "video".equals(msgSendType) || "image".equals(msgSendType)) {

			} else {
				return "not-supported";
			}
		} else {
			if (!AKeyManager.isSecurity()) {
				return StringUtils2.getStrByResId(R.string.no_sec_mode_forbidden_send_msg);
			}
		}
		return "C-S-M-P";
	}

	/**
	 * These three helpers return null when the string fails JID stringprep.
	 */
	public static Jid getJid(String jidString){
		Jid jid;
		try {
			jid = JidCreate.bareFrom(jidString);
		} catch (XmppStringprepException e) {
			e.printStackTrace();
			jid = null;
		}
		return jid;
	}

	public static DomainBareJid getDomainJid(String jidString){
		DomainBareJid jid;
		try {
			jid = JidCreate.domainBareFrom(jidString);
		} catch (XmppStringprepException e) {
			e.printStackTrace();
			jid = null;
		}
		return jid;
	}

	public static EntityBareJid getEntityJid(String jidString){
		EntityBareJid jid;
		try {
			jid = JidCreate.entityBareFrom(jidString);
		} catch (XmppStringprepException e) {
			e.printStackTrace();
			jid = null;
		}
		return jid;
	}

	public static String getStrJid(Jid jid){
		return jid.toString();
	}

	/**
	 * Works only for friends: it updates memory, posts the stick event, then writes the database.
	 * Returns the updated row count, or -1 for a non-friend.
	 */
	private int applyStickToFriend(String name, long time) {
		int ret = -1;

		User user = getContacterByUserName(name);
		if (user == null) {
			Logger.w("UserManager", "the user is not friend:" + name);
			return ret;
		}
		user.setStick(time);
		ChannelStickEvent event = new ChannelStickEvent("stick-user-event");
		EventBusUtils.sendEvent(event);
		ret = updateStickInDb(name, time);
		Logger.i("UserManager", "check update user stick time ret:" + ret + ",time:" + time + ",name:" + name);
		return ret;
	}

	/**
	 *
	 * @param userName
	 *            friend's user name
	 * @param stickTime
	 *            stick time
	 */
	public void stickFriendSessionAsync(String userName, long stickTime) {
		// Runs on the worker; the result code is discarded.
		addUserManagerWork(() -> applyStickToFriend(userName, stickTime));
	}

	public Observable<Integer> stickFriendSessionWithRx(String userName, long stickTime) {
		// Runs on whatever thread subscribes and emits the row count from applyStickToFriend.
		return Observable.create(emitter -> {
            int ret = applyStickToFriend(userName, stickTime);
            emitter.onNext(ret);
            emitter.onComplete();
        });
	}

	/**
	 * The customer service account's stick time lives in its own table; everyone else's is in
	 * contacts.
	 */
	private int updateStickInDb(String name, long time) {
		int ret = 0;
		ContentValues values = new ContentValues();
		if ("customerservice".equals(name)) {
			values.put("stick", time);
			ret = getDbHelper().update("akey_assistant", values, "akey_assistant_name=?", new String[] { name });
		} else {
			values.put("stick", time);
			ret = getDbHelper().update("contacts", values, "contact_name=?", new String[] { name });
		}
		return ret;
	}

	/**
	 * The request goes to the app server of the configured server, found by discovery first when
	 * none is known yet (a login by ID as the first action). The server argument is only attached
	 * to each response as userInfo.
	 */
	public static Observable<UserApi.UserResponse> queryUserName(String key, String value, ServerConfig server) {
		return AppConfigManager.getInstance().startDiscover(ServerConfig.getDiscoverUrl(), true, true).flatMap(config -> {
		StringBuilder sb = new StringBuilder();
		// The base URL is https plus the discovered app server host and port. The request fields
		// are the fixed type "akeyid" with key and passwd from the arguments.
		sb.append("https://").append(config.getAppSrvHost()).append(":").append(config.getAppSrvPort());
		OkHttpClient client = HttpUrlTools.getOkHttpClientBuilder(sb.toString(), null).build();
		Retrofit retrofit = new Retrofit.Builder().baseUrl(sb.toString()).client(client).addCallAdapterFactory(RxJava2CallAdapterFactory.create()).addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).build();

		UserApi api = retrofit.create(UserApi.class);
		Map<String, String> fields = new HashMap<>();
		fields.put("type", "akeyid");
		fields.put("key", key);
		fields.put("passwd", value);

		return api.getQRCode(fields).map(userResponse -> {
            userResponse.userInfo = server;
            return userResponse;
        });
		});
	}

	/**
	 * Synchronous; any send failure returns null. On a matching reply, getUserInfoByName finds or
	 * creates the cached user, whose bundle is set and queued for the contacts table, which also
	 * happens when that user came from the stranger cache. A reply of another type returns null.
	 */
	public Akeychat.E2EKeysPublicBundle queryUserPublicKeyBundle(String userJid){
        Stanza stanza;
        KeyBundleQueryIq request = new KeyBundleQueryIq(userJid);
        try {
            stanza = ConnectionManager.getInstance().syncSendIQ(request);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.w("UserManager", "query key bundle failed");
            return null;
        }
		Akeychat.E2EKeysPublicBundle bundle = null;
        if(stanza instanceof KeyBundleQueryIq){
			Akeychat.FriendE2EKeyBundleQueryResponse response = ((KeyBundleQueryIq) stanza).getProtoResponse();
			User chatUser = UserManager.getInstance().getUserInfoByName(getUserNameByJid(userJid));
			if (null != chatUser) {
				chatUser.setmPubKeyBundle(response.getKeybundle());
				UserManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(chatUser);
			}
			bundle = response.getKeybundle();
		} else {
			Logger.w("UserManager","can't get friend: " + userJid + "'s key bundle");
		}
        return bundle;
    }

	// 单例实现
	static class UserManagerHolder {
		/**
		 * The JVM initializes this holder class on the first getInstance call, creating the single
		 * instance then.
		 */
		static final UserManager instance = new UserManager();
	}
}
