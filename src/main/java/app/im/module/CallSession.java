/*
 * Holds the mutable state of one conference call for the code that drives it. Parties are looked
 * up by name with a linear walk over the list, and the per-party setters do nothing for unknown
 * names. The subscribed-video map is guarded by its own lock on every access, while the party list
 * has no lock. callInfoToJsonObjWithoutNick turns the room id, party names and caller into the
 * control-message JSON.
 */
package app.im.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.pjsip.pjsua2.app.CallParty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.tee3.avd.MAudio;
import cn.tee3.avd.MVideo;
import cn.tee3.avd.Room;

/**
 * A video conference held in a 3TEE room: the room id and room, the caller, the subject, the
 * parties (caller included) with their in-room and output state, the videos this side has
 * subscribed to (video id to owner name), the group it was started from (simpleName, empty for a
 * call among contacts), its status and the call window's mode. These calls are always video calls.
 */
public class CallSession {

    /**
     * 收到邀请，尚未接听
     */
    public static final int STATUS_INCOMING = 1;

    /**
     * 发起邀请，等待对方加入
     */
    public static final int STATUS_OUTGOING = 2;

    /**
     * 已邀请他人、等待加入（即 STATUS_OUTGOING）
     */
    public static final int s_invited = STATUS_OUTGOING;

    /**
     * 已加入会议
     */
    public static final int s_started_conf = 3;

    /**
     * 窗口模式一：多路视频平铺
     */
    public static final int s_mode_1 = 1;

    /**
     * 窗口模式二：单路大视频
     */
    public static final int s_mode_2 = 2;

    /**
     * New sessions start in the tiled layout.
     */
    public static final int WINDOW_MODE_DEFAULT = s_mode_1;

    /**
     * Also sent as callId in the control-message JSON.
     */
    private String roomId;

    private Room room;

    private MVideo video;

    private MAudio audio;

    private String caller;

    private boolean isCaller;

    /**
     * 会议主题
     */
    public String subject;

    private String simpleName;

    /**
     * Never null, because setList turns null into an empty list, so the loops below can walk it
     * without a check.
     */
    private ArrayList<CallParty> list = new ArrayList<>();

    private int status;

    private int windowMode = WINDOW_MODE_DEFAULT;

    /**
     * 接通时长（秒）
     */
    private long connectedTime;

    /**
     * 已订阅的视频：视频id -> 所属用户名
     */
    private final Map<String, String> subscribedVideos = new LinkedHashMap<>();

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public Room getRoom() {
        return room;
    }

    public void setRoom(Room room) {
        this.room = room;
    }

    public MVideo getVideo() {
        return video;
    }

    public void setVideo(MVideo video) {
        this.video = video;
    }

    public MAudio getAudio() {
        return audio;
    }

    public void setAudio(MAudio audio) {
        this.audio = audio;
    }

    /**
     * Returns true whatever the video field holds.
     */
    public boolean isVideo() {
        return true;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public boolean isCaller() {
        return isCaller;
    }

    public void setIsCaller(boolean isCaller) {
        this.isCaller = isCaller;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public ArrayList<CallParty> getList() {
        return list;
    }

    public void setList(ArrayList<CallParty> list) {
        // A non-null list is kept by reference, so later changes the caller makes to it show up
        // here.
        this.list = list == null ? new ArrayList<CallParty>() : list;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getWindowMode() {
        return windowMode;
    }

    public void setWindowMode(int windowMode) {
        this.windowMode = windowMode;
    }

    public long getConnectedTime() {
        return connectedTime;
    }

    public void setConnectedTime(long connectedTime) {
        this.connectedTime = connectedTime;
    }

    /**
     * Returns the first party whose name matches. With duplicate names the later entries are never
     * found, and a null name finds nothing.
     */
    private CallParty findParty(String name) {
        if (name == null) {
            return null;
        }
        for (CallParty party : list) {
            if (name.equals(party.name)) {
                return party;
            }
        }
        return null;
    }

    public boolean isUserInCallParties(String name) {
        return findParty(name) != null;
    }

    public void removeUser(String name) {
        CallParty party = findParty(name);
        if (party != null) {
            // Removes only that first match and leaves the user's video subscriptions in place.
            list.remove(party);
        }
    }

    /**
     * The parties now in the room.
     */
    public List<CallParty> getJoinedUser() {
        // A new list on each call, so callers may change it without touching the session.
        List<CallParty> joined = new ArrayList<>();
        for (CallParty party : list) {
            if (party.isInRoom()) {
                joined.add(party);
            }
        }
        return joined;
    }

    /**
     * Unknown names are ignored, as in the two output setters below.
     */
    public void setUserJoinRoom(String name, boolean inRoom) {
        CallParty party = findParty(name);
        if (party != null) {
            party.setInRoom(inRoom);
        }
    }

    public void setUserOutputAudio(String name, boolean output) {
        CallParty party = findParty(name);
        if (party != null) {
            party.setOutAudio(output);
        }
    }

    public void setUserOutputVideo(String name, boolean output) {
        CallParty party = findParty(name);
        if (party != null) {
            party.setOutVideo(output);
        }
    }

    /**
     * A user left the room: they are no longer in it, send nothing, and their videos are no longer
     * subscribed.
     */
    public void handleUserLeaveEvent(String name) {
        CallParty party = findParty(name);
        if (party != null) {
            // The party stays in the list with its flags cleared, so setUserJoinRoom can mark them
            // back in.
            party.setInRoom(false);
            party.setOutAudio(false);
            party.setOutVideo(false);
        }
        synchronized (subscribedVideos) {
            Iterator<Map.Entry<String, String>> it = subscribedVideos.entrySet().iterator();
            // The iterator's remove drops entries while walking the map. Every video owned by the
            // name goes, so {v1→a, v2→b, v3→a} minus a leaves {v2→b}.
            while (it.hasNext()) {
                String owner = it.next().getValue();
                if (owner != null && owner.equals(name)) {
                    it.remove();
                }
            }
        }
    }

    public void addSubscribedVideoId(String videoId, String name) {
        synchronized (subscribedVideos) {
            // An id already present gets its owner replaced but keeps its place in the insertion
            // order.
            subscribedVideos.put(videoId, name);
        }
    }

    public void removeSubscribedVideoId(String videoId) {
        synchronized (subscribedVideos) {
            subscribedVideos.remove(videoId);
        }
    }

    public boolean isSubscribed(String videoId) {
        synchronized (subscribedVideos) {
            return subscribedVideos.containsKey(videoId);
        }
    }

    public boolean isSubscribedByName(String name) {
        synchronized (subscribedVideos) {
            // Scans all values, so the cost grows with the number of subscriptions.
            return subscribedVideos.containsValue(name);
        }
    }

    /**
     * A copy, so callers may detach videos while walking it.
     */
    public List<String> getSubscribedIdList() {
        synchronized (subscribedVideos) {
            // The copy lists ids in the order they were first subscribed, since the map is a
            // LinkedHashMap.
            return new ArrayList<>(subscribedVideos.keySet());
        }
    }

    /**
     * The call as sent in control messages: call id, the parties' names (callees) and the caller.
     */
    public JSONObject callInfoToJsonObjWithoutNick() {
        JSONObject object = new JSONObject();
        object.put("callId", roomId);
        // The size only presizes the array; each party adds one entry holding just its name.
        JSONArray callees = new JSONArray(list.size());
        for (CallParty party : list) {
            JSONObject p = new JSONObject();
            p.put("name", party.name);
            callees.add(p);
        }
        object.put("callees", callees);
        object.put("caller", caller);
        return object;
    }
}
