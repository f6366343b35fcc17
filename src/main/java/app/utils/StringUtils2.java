package app.utils;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;

import org.jivesoftware.smack.packet.Message;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import app.im.AppContext;
import app.im.R;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.ServerConfig;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.SessionManager;
import app.im.sdk.manager.UserManager;

/**
 * String helpers of the app: resource strings, the account naming rules and small text checks.
 * An account name is "u" followed by the cellphone number, a user's JID is name@xmpp-domain and a
 * group's JID is simple-name@conference.xmpp-domain. An AKey binding ID is type_serial[_path],
 * e.g. "akey.bt_S1_AA:BB".
 */
public class StringUtils2 {

    /** Characters not allowed in an AKey ID: everything but letters, digits, "_" and "-". */
    public static final String FILTER_PATTERN = "[^a-zA-Z0-9_\\-]";

    private static final String NAME_PREFIX = "u";
    private static final String DEFAULT_PASSCODE = "000000";

    private StringUtils2() {
    }

    public static String getStrByResId(int resId) {
        return AppContext.get().getString(resId);
    }

    public static String getStrByResId(int resId, Object... formatArgs) {
        return AppContext.get().getString(resId, formatArgs);
    }

    public static String getEmptyStr() {
        return "";
    }

    /** True for null, "" and text of blanks only. */
    public static boolean isEmptyString(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean empty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean notEmpty(String str) {
        return !empty(str);
    }

    /** Null becomes "", any other text is kept. */
    public static String doEmpty(String str) {
        return str == null ? "" : str;
    }

    private static String xmppDomain() {
        ServerConfig server = AppConfigManager.getInstance().getServer();
        return server == null ? null : server.getXmppDomain();
    }

    /** "u123" gives "u123@domain"; a text that is a JID already is returned as it is. */
    public static String getJidByName(String name) {
        if (name == null || name.contains("@")) {
            return name;
        }
        return name + "@" + xmppDomain();
    }

    /** The local part of a JID: "u123@domain/res" gives "u123". */
    public static String getUserNameByJid(String jid) {
        if (jid == null) {
            return null;
        }
        return jid.split("@")[0];
    }

    /** "u13800000000" gives "13800000000". */
    public static String getCellphoneByName(String name) {
        if (name == null) {
            return null;
        }
        String local = getUserNameByJid(name);
        return local.startsWith(NAME_PREFIX) ? local.substring(NAME_PREFIX.length()) : local;
    }

    /** "13800000000" gives "u13800000000"; null and "" stay as they are. */
    public static String getNameByCellphone(String cellphone) {
        if (TextUtils.isEmpty(cellphone)) {
            return cellphone;
        }
        return cellphone.startsWith(NAME_PREFIX) ? cellphone : NAME_PREFIX + cellphone;
    }

    public static String getJidByCellphone(String cellphone) {
        return getJidByName(getNameByCellphone(cellphone));
    }

    /** A group's simple name gives its room JID: "g1" gives "g1@conference.domain". */
    public static String getGroupNameBySimpleName(String simpleName) {
        if (simpleName == null || simpleName.contains("@")) {
            return simpleName;
        }
        return simpleName + "@conference." + xmppDomain();
    }

    public static String generateGroupNameBySimpleName(String simpleName) {
        return getGroupNameBySimpleName(simpleName);
    }

    /**
     * The session ID of a chat with the user or group of that name: a group's simple name is its
     * own session ID, a 1:1 session is named after both users (see SessionManager).
     */
    public static String getSessionByName(String name) {
        if (name == null) {
            return null;
        }
        if (GroupManager.getInstance().getGroupbySimplename(name) != null) {
            return name;
        }
        return SessionManager.getInstance().generateSessionID(getJidByName(name));
    }

    /**
     * The user ID an AKey holds: the cellphone digits as hex nibbles, left-padded with zeros to
     * the 64-byte ID field the key records start with (AKeyManager copies 64 bytes of it).
     */
    public static String getAKeyUserIdByName(String name) {
        String id = getCellphoneByName(name);
        if (id == null) {
            return null;
        }
        StringBuilder padded = new StringBuilder(id);
        while (padded.length() < 128) {
            padded.insert(0, '0');
        }
        return padded.toString();
    }

    /** "akey.bt_S1_path" gives "akey.bt". */
    public static String getAKeyTypeByName(String bindingId) {
        if (bindingId == null || !bindingId.contains("_")) {
            return null;
        }
        return bindingId.split("_")[0];
    }

    /** "akey.bt_S1_path" gives "S1". */
    public static String getAKeySn(String bindingId) {
        if (bindingId == null) {
            return null;
        }
        String[] parts = bindingId.split("_");
        return parts.length >= 2 ? parts[1] : null;
    }

    public static String getDefaultPasscode() {
        return DEFAULT_PASSCODE;
    }

    /** A switch stored in the database as "true"/"false" (or 1/0). */
    public static boolean getDBSwicth(String value) {
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public static String genMessageUniqueId(ChatMessage message) {
        return UUID.randomUUID().toString();
    }

    public static String genCtrlMessageUniqueId(Message message) {
        return UUID.randomUUID().toString();
    }

    public static String getHexString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** Hex dump for logs: 16 bytes a line. */
    public static String printableBytes(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(String.format("%02X", bytes[i] & 0xFF));
            sb.append((i % 16 == 15) ? "\r\n" : " ");
        }
        return sb.toString();
    }

    public static boolean isDecimalString(String str) {
        return str != null && str.length() > 0 && str.matches("[0-9]+");
    }

    public static boolean isHexString(String str) {
        return str != null && str.length() > 0 && str.matches("[0-9a-fA-F]+");
    }

    /** The digits 0..9 in a random order (the passcode keypad's labels). */
    public static List<String> randomArr() {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            list.add(String.valueOf(i));
        }
        Collections.shuffle(list);
        return list;
    }

    /**
     * How many chars from the start of the text may stay before a cut: the index of the first
     * UTF-16 high surrogate, or the whole length when there is none, so a cut there never splits a
     * surrogate pair.
     */
    public static int string2Asii(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (Character.isHighSurrogate(str.charAt(i))) {
                return i;
            }
        }
        return str.length();
    }

    /** The UTF-16 code units as lower-case hex, 4 digits each: "\uD83D" gives "d83d". */
    public static String string2Unicode(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            sb.append(String.format("%04x", (int) str.charAt(i)));
        }
        return sb.toString();
    }

    public static boolean ifWebAddress(String content) {
        if (content == null) {
            return false;
        }
        String text = content.trim();
        return android.util.Patterns.WEB_URL.matcher(text).matches()
                && (text.startsWith("http://") || text.startsWith("https://") || text.startsWith("www."));
    }

    /** Removes every char that matches the pattern. */
    public static String stringFilter(String str, String pattern) {
        if (str == null) {
            return null;
        }
        return Pattern.compile(pattern).matcher(str).replaceAll("").trim();
    }

    /** A name may hold letters (any script), digits, blanks, "_" and "-" only. */
    public static boolean checkString(String str) {
        return str != null && str.matches("[\\p{L}\\p{N}_\\- ]+");
    }

    public static JSONArray arrayListToJsonArray(ArrayList<String> list) {
        JSONArray array = new JSONArray();
        if (list != null) {
            array.addAll(list);
        }
        return array;
    }

    public static ArrayList<String> getUserNameListByUserList(List<User> users) {
        ArrayList<String> names = new ArrayList<>();
        if (users != null) {
            for (User u : users) {
                names.add(u.getName());
            }
        }
        return names;
    }

    /** 1234 fen gives "12.34". */
    public static String fromFenToYuan(long fen) {
        return new BigDecimal(fen).movePointLeft(2).setScale(2).toPlainString();
    }

    private static Group groupOf(String groupName) {
        if (groupName == null) {
            return null;
        }
        return GroupManager.getInstance().getGroupbySimplename(groupName.split("@")[0]);
    }

    /** What a tip shows for a user given by JID or name: "You" for me, else the display name. */
    private static String displayNameOf(Group group, String jidOrName) {
        if (jidOrName == null) {
            return null;
        }
        String name = getUserNameByJid(jidOrName);
        if (name.equals(AppConfigManager.getInstance().getUsername())) {
            return getStrByResId(R.string.you);
        }
        if (group != null) {
            GroupUser member = group.getMemberByName(name);
            if (member != null && !TextUtils.isEmpty(member.getDisplayName())) {
                return member.getDisplayName();
            }
        }
        User user = UserManager.getInstance().getUserInfoByName(name);
        if (user != null && !TextUtils.isEmpty(user.getDisplayName())) {
            return user.getDisplayName();
        }
        return name;
    }

    /**
     * The text of a group tip. resId is one of the tips: you_create_group (no arguments),
     * x_removed_group (%1$s member, %2$s operator), x_quit_group (%1$s member),
     * x_agree_x_join_group and x_enjoin_group (%1$s member, %2$s operator). The member and the
     * operator are JIDs or names; with no operator the group's owner is named.
     */
    public static String generateGroupTipsContent(int resId, String groupName, String memberJid, String operator) {
        Group group = groupOf(groupName);
        String member = displayNameOf(group, memberJid);
        String op = operator;
        if (op == null && group != null) {
            op = group.getOwner();
        }
        String operatorName = displayNameOf(group, op);
        return getStrByResId(resId, member, operatorName);
    }

    /** The tip that the owner turned the group's screenshot punishment on or off. */
    public static String generateGroupTipsContentScreenShotPunlish(String groupName, String owner, boolean punish) {
        Group group = groupOf(groupName);
        String ownerName = displayNameOf(group, owner);
        return getStrByResId(punish ? R.string.x_opened_screenshot_punish : R.string.x_closed_screenshot_punish, ownerName);
    }

    /** The group members' display names except mine, joined by ", ". */
    public static String generateGroupMemberNicknameExceptForMe(String groupName) {
        Group group = groupOf(groupName);
        if (group == null) {
            return "";
        }
        String me = AppConfigManager.getInstance().getUsername();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, GroupUser> e : group.getMemberMap().entrySet()) {
            if (e.getKey().equals(me)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(e.getValue().getDisplayName());
        }
        return sb.toString();
    }
}
