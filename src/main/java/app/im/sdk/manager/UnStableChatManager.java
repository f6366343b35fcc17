/*
 * Holds the state of at most one ephemeral chat session at a time in a process-wide singleton: the
 * session id and partner JID, invite and ring times, and an in-memory store of the session's
 * messages keyed by unique id. Starting a session, either from createUnstableChat or from a
 * deferred push invite run by checkUnstablePush, sets the id and starts an inactivity thread. A
 * heartbeat thread and a message-age thread are started separately. Passing null to
 * setmActiveUnstableChatID stops all three threads and resets the session fields, and the timeout
 * paths delete every stored message and send a destroy control message to the partner.
 */
package app.im.sdk.manager;

import ak.aidl.IUnStableCallService;
import ak.application.AKApplication;
import ak.event.ToastEvents;
import ak.event.BurnAfterReadEvent;
import app.im.AppContext;
import app.im.Constants;
import app.im.R;
import app.im.module.ChatMessage;
import app.im.module.UnStableCallInfo;
import app.im.module.User;
import ak.im.receiver.UnStableChatStatusReceiver;
import ak.im.ui.activity.NewUnStableChatActivity;
import ak.im.ui.activity.UnStableInCallScreen;
import app.utils.DateUtils;
import app.utils.EventBusUtils;
import app.utils.Logger;
import app.utils.PhotoItemView;
import app.utils.StringUtils2;
import ak.messaging.SendUnStableChatCtrlMsgHandler;
import ak.rx.BaseObserver;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.RemoteException;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.Jid;

/**
 * Singleton reached through getIntance(). Most session fields go through synchronized accessors,
 * because the three worker threads read and write them alongside UI and push callers.
 */
public class UnStableChatManager {
    /**
     * Both static maps are keyed by the message unique id. messages holds the messages and
     * recvTimes holds the local time each one was saved, which the expiry check counts from.
     */
    public static Map<String, ChatMessage> messages;
    public static Map<String, Long> recvTimes;
    /**
     * Deferred invite from handleUnstablePushMessage. It does nothing until checkUnstablePush
     * subscribes to it and then clears it.
     */
    private Observable<PushInviteInfo> pendingPush;
    /** A stale push's cancel, kept apart from the invite waiting in pendingPush. */
    private Observable<PushInviteInfo> pendingCancel;

    /**
     * Filled when the deferred invite runs. sender holds the JID built from the push's sender
     * name, and timestamp holds the push's own time.
     */
    public static final class PushInviteInfo {
        public String sender;
        public String sessionId;
        public long timestamp;
    }

    /**
     * Holder idiom: the instance is created when InstanceHolder is first loaded, on the first
     * getIntance() call, so AppContext must already be usable then for the ringer initializer.
     */
    private static class InstanceHolder {
        private static UnStableChatManager INSTANCE = new UnStableChatManager();
    }

    public static synchronized UnStableChatManager getIntance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The session id is null when no session is active; otherwise it has the form
     * "<owner>@<suffix>" (see setmActiveUnstableChatID).
     */
    private String activeChatId = null;
    private String activeChatJid = null;
    /**
     * Zero means no active message has been recorded this session. OutTimeThread measures
     * inactivity from this value and counts idle minutes while it stays zero.
     */
    private long lastActiveMsgTime = 0;
    /**
     * isInviteResponseOutTime compares this time with recvRingTime; both are cleared to 0 when the
     * session ends.
     */
    private long inviteTime = 0;
    private long recvRingTime = 0;
    private OutTimeThread outTimeThread = null;
    private HeartbeatThread heartThread = null;
    private MessageAgeChecker checkThread = null;
    private boolean accepted = false;
    private String recvSetTime = null;
    private String sendSetTime = null;
    private String currSetTime = null;
    private String recvConfigTime = null;
    private String sendConfigTime = null;
    /**
     * While true, MessageAgeChecker idles instead of scanning. The timeout threads set it true and
     * a new MessageAgeChecker sets it false.
     */
    private Boolean isOver = false;
    /**
     * Lifetime of a message in seconds before MessageAgeChecker deletes it. startmCheckTime sets
     * it back to 15 whenever it creates a checker.
     */
    private int timerSet = 15;
    private int currentSelect = 4;
    /**
     * Keyed by message unique id; MessageAgeChecker drops the entry when it deletes that message.
     */
    private Map<String, String> fileMsgStatus = new HashMap<>();
    private PhotoItemView ringer;
    /**
     * Source of sequential local message ids, which give getUnStableMessageList its order.
     * deleteAllUnstableMessage resets it to 0.
     */
    private long messageIdCounter = 0;

    {
        ringer = new PhotoItemView(AppContext.get());
    }

    /**
     * Forwards to the heartbeat thread; when none is running the value is dropped rather than
     * stored.
     */
    public synchronized void setRecvHeart(boolean recvHeart) {
        if (heartThread != null) heartThread.setRecvHeart(recvHeart);
    }

    /**
     * Setting 0 restarts the missed-heartbeat count that HeartbeatThread compares against 5.
     */
    public synchronized void setRecvHeartCount(int count) {
        if (heartThread != null) heartThread.setCount(count);
    }

    public synchronized boolean isAccpeted() {
        return accepted;
    }

    public synchronized void setAccpeted(boolean accpeted) {
        this.accepted = accpeted;
    }

    /**
     * Starts at most one heartbeat thread. Later calls do nothing until
     * setmActiveUnstableChatID(null) stops it and clears the field, even if the thread has already
     * returned on its own.
     */
    public synchronized void startmOutHeartCheck() {
        if (heartThread == null) {
            heartThread = new HeartbeatThread();
            heartThread.start();
        }
    }

    /**
     * The player is handed to the checker so that audio and video messages are not deleted while
     * it is playing. The timer and selection defaults are reset only when a new checker is
     * actually created.
     */
    public synchronized void startmCheckTime(MediaPlayer player) {
        if (checkThread == null) {
            checkThread = new MessageAgeChecker(player);
            timerSet = 15;
            currentSelect = 4;
            checkThread.start();
        }
    }

    public synchronized long getmLastActiveMsgTime() {
        return this.lastActiveMsgTime;
    }

    /**
     * Ignored when no session is active, so a late message after teardown leaves the time at 0.
     */
    public synchronized void setmLastActiveMsgTime(long lastActiveMsgTime) {
        if (getmActiveUnstableChatID() != null) {
            Logger.i("UnStableManager", "setmLastActiveMsgTime :" + lastActiveMsgTime);
            this.lastActiveMsgTime = lastActiveMsgTime;
        }
    }

    /**
     * Plays the system default ringtone; ownerFlag is passed to the ringer unchanged.
     */
    public synchronized void startRing(String ownerFlag) {
        if (ringer != null) {
            ringer.ring(ownerFlag, Settings.System.DEFAULT_RINGTONE_URI.toString());
        }
    }

    public synchronized void stopRing() {
        if (ringer != null) ringer.stopRing();
    }

    /**
     * Strips the domain from both names and matches the owner part of the session id against the
     * hashCode of the names joined in either order. For example, "a@x" and "b@x" check the hashes
     * of "ab" and "ba", so either side finds the session whoever started it. Both arguments must
     * be non-null.
     */
    public synchronized boolean hasActiveUnstableChat(String uname_myself, String uname_mypartner) {
        boolean res = false;
        if (uname_myself.contains("@")) {
            uname_myself = uname_myself.split("@")[0];
        }
        if (uname_mypartner.contains("@")) {
            uname_mypartner = uname_mypartner.split("@")[0];
        }
        if (getmActiveUnstableChatID() != null) {
            if (getmActiveUnstableChatID_owner().equals(Integer.toString((uname_myself + uname_mypartner).hashCode()))
                    || getmActiveUnstableChatID_owner().equals(Integer.toString((uname_mypartner + uname_myself).hashCode()))) {
                res = true;
            }
        }
        return res;
    }

    /**
     * if this two users has an unstablechat , return the owner 's jid
     */
    public synchronized String getUnstableChatOwner(String myJid, String anyBody) {
        // Unlike hasActiveUnstableChat, the join order decides the result. If the id hashes
        // myJid+anyBody, my bare name plus the XMPP domain is returned; if it hashes
        // anyBody+myJid, the other user's is returned. The result is null when no session is
        // active or neither order matches.
        String res = null;
        if (myJid.contains("@")) {
            myJid = myJid.split("@")[0];
        }
        if (anyBody.contains("@")) {
            anyBody = anyBody.split("@")[0];
        }
        if (getmActiveUnstableChatID() != null) {
            if (getmActiveUnstableChatID_owner().equals(Integer.toString((myJid + anyBody).hashCode()))) {
                res = myJid + "@" + AppConfigManager
                        .getInstance()
                        .getServer()
                        .getXmppDomain();
            } else if (getmActiveUnstableChatID_owner().equals(Integer.toString((anyBody + myJid).hashCode()))) {
                res = anyBody + "@" + AppConfigManager
                        .getInstance()
                        .getServer()
                        .getXmppDomain();
            }
        }
        return res;
    }

    public synchronized void setmActiveUnstableChatID(String activeUnstableChatID) {
        // A non-null id starts or keeps a session; null ends it and resets every session field.
        if (activeUnstableChatID != null) {

            // An id without "@" gets "@" plus its own hashCode and the current time appended. For
            // example "123" becomes "123@" + hash("123") + now, so the owner part before "@"
            // remains the bare id that hasActiveUnstableChat checks. An id that already contains
            // "@", such as a pushed session id, is kept as it is.
            if (!activeUnstableChatID.contains("@")) {
                String now = String.valueOf(DateUtils.getCurDateLong());
                String suffix = Integer.toString(activeUnstableChatID.hashCode()) + now;
                activeUnstableChatID = activeUnstableChatID + "@" + suffix;
            }
            this.activeChatId = activeUnstableChatID;
            // Only one inactivity thread exists per session; replacing the id of a running session
            // keeps the existing thread.
            if (outTimeThread == null) {
                outTimeThread = new OutTimeThread();
                outTimeThread.start();
            }
            Logger.i("UnStableManager", "set id :" + this.activeChatId);
        } else {
            // Stopping a thread only clears its running flag. Each thread notices at its next
            // check, which for OutTimeThread can be up to a minute later, and none of them sends
            // control messages after seeing the flag cleared.
            this.activeChatId = null;
            setmInviteTime(0);
            setRecvRingTime(0);
            setmActiveUnstableChatJID(null);
            this.lastActiveMsgTime = 0;
            setAccpeted(false);
            setmCurrSetTime(null);
            if (outTimeThread != null) {
                outTimeThread.setRun(false);
                outTimeThread = null;
            }
            if (heartThread != null) {
                heartThread.setRun(false);
                heartThread = null;
            }
            if (checkThread != null) {
                checkThread.setRun(false);
                checkThread = null;
            }
        }
    }

    public synchronized String getmActiveUnstableChatID() {
        return this.activeChatId;
    }

    public synchronized String getmActiveUnstableChatID_owner() {
        // Assumes an active session; with a null id the split throws NullPointerException, which
        // is why callers check getmActiveUnstableChatID() first.
        return getmActiveUnstableChatID().split("@")[0];
    }

    public synchronized String getmActiveUnstableChatJID() {
        return this.activeChatJid;
    }

    public synchronized void setmActiveUnstableChatJID(String activeUnstableChatJID) {
        this.activeChatJid = activeUnstableChatJID;
    }

    public synchronized void setmInviteTime(long mCallTime) {
        this.inviteTime = mCallTime;
    }

    public synchronized long getmInviteTime() {
        return inviteTime;
    }

    public synchronized void setRecvRingTime(long recvRingTime) {
        this.recvRingTime = recvRingTime;
    }

    public synchronized long getRecvRingTime() {
        return recvRingTime;
    }

    public synchronized boolean isInviteResponseOutTime(String id) {
        // Defaults to timed out, which also covers an empty id. An id other than the active one
        // returns false. For the active id, the result is false only when a ring time is recorded
        // within 30,000 ms of the invite. For example, invite 10,000 and ring 35,000 differ by
        // 25,000 and give false, while a ring time of 0 gives true.
        boolean res = true;
        if (!StringUtils2.empty(id)) {
            if (!id.equals(getmActiveUnstableChatID())) {
                Logger.i(
                        "UnStableManager",
                        "isInviteResponseOutTime check id:"
                                + id
                                + " now id :"
                                + getmActiveUnstableChatID()
                                + " ;not noe id so return false;"
                );
                res = false;
            } else if (!(getRecvRingTime() == 0)) {
                if (id.equals(getmActiveUnstableChatID())) {
                    if (getRecvRingTime() - getmInviteTime() <= 30 * 1000) {
                        res = false;
                    }
                }
            }
        }
        return res;
    }

    public Boolean getIsOver() {
        return isOver;
    }

    public void setIsOver(Boolean isOver) {
        this.isOver = isOver;
    }

    public int getTimer_set() {
        return timerSet;
    }

    public void setTimer_set(int timer_set) {
        // Seconds; MessageAgeChecker multiplies this value by 1000 before comparing it with
        // milliseconds.
        this.timerSet = timer_set;
    }

    public MessageAgeChecker getmCheckTime() {
        return checkThread;
    }

    public int getCurrent_select() {
        return currentSelect;
    }

    public void setCurrent_select(int current_select) {
        this.currentSelect = current_select;
    }

    public String getmRecvConfigTime() {
        return recvConfigTime;
    }

    public void setmRecvConfigTime(String mRecvConfigTime) {
        this.recvConfigTime = mRecvConfigTime;
    }

    public String getmSendConfigTime() {
        return sendConfigTime;
    }

    public void setmSendConfigTime(String mSendConfigTime) {
        this.sendConfigTime = mSendConfigTime;
    }

    public String getmRecvSetTime() {
        return recvSetTime;
    }

    public void setmRecvSetTime(String mRecvSetTime) {
        // The value also becomes the current set time, so whichever of the received or sent
        // settings was set last is the one in effect.
        this.recvSetTime = mRecvSetTime;
        setmCurrSetTime(mRecvSetTime);
    }

    public String getmSendSetTime() {
        return sendSetTime;
    }

    public void setmSendSetTime(String mSendSetTime) {
        this.sendSetTime = mSendSetTime;
        setmCurrSetTime(mSendSetTime);
    }

    public String getmCurrSetTime() {
        return currSetTime;
    }

    public synchronized void setmCurrSetTime(String mCurrSetTime) {
        this.currSetTime = mCurrSetTime;
    }

    public String getFileMsgStatus(String key) {
        // Returns null both when the key is unknown and when the map is empty.
        if (fileMsgStatus == null || fileMsgStatus.isEmpty()) return null;
        return fileMsgStatus.get(key);
    }

    public void updateFileMsgStatus(String key, String value) {
        if (fileMsgStatus == null) fileMsgStatus = new HashMap<>();
        fileMsgStatus.put(key, value);
    }

    public void removeFileMsgStatus(String key) {
        if (fileMsgStatus == null || fileMsgStatus.isEmpty()) return;
        fileMsgStatus.remove(key);
    }

    public void createUnstableChat(User user, Activity activity, IUnStableCallService callService) {
        // Decides between reopening, starting or refusing a session. A session with a different
        // partner is refused with a toast, and a session with the same partner reopens its chat
        // screen. With no session, a contact who supports the feature is called when the
        // connection is up. If the partner is not a contact but the connection is up, nothing
        // happens.
        String with = user.getJID();
        String currentWith = getIntance().getmActiveUnstableChatJID();
        Logger.i("UnStableManager", "security session ,with:" + with + ",cur owner:" + currentWith);
        if (currentWith != null && !currentWith.equals(with)) {
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(
                    activity.getString(R.string.only_one_security_session)));
        } else if (currentWith != null && currentWith.equals(with)) {
            Intent intent = new Intent(activity, NewUnStableChatActivity.class);
            intent.putExtra("message.prop.chattype", "unstable");
            intent.putExtra(
                    "unstable.key",
                    getIntance().getUnstableChatOwner(UserManager.getInstance().getUserMe().getJID(), with)
            );
            intent.putExtra("aim_user", with);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } else if (UserManager.getInstance().contactersContainsKey(with) && ConnectionManager.getInstance().isEffective()) {
            if (!user.isSupportNewUnStableChat()) {
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(
                        activity.getString(R.string.does_not_support_security_session)));
            } else if (user.isSupportNewUnStableChat()) {
                // With no call service, nothing is started.
                if (callService != null) {
                    String myName = AppConfigManager.getInstance().getUsername();
                    String partnerName = user.getName();
                    // The id is built from the hashCode of my name plus the partner's name, so
                    // hasActiveUnstableChat recognises it from either side.
                    // setmActiveUnstableChatID then adds the "@" suffix, and that suffixed id is
                    // what the call service receives.
                    if (!getIntance().hasActiveUnstableChat(myName, partnerName)) {
                        String chatId = Integer.toString((myName + partnerName).hashCode());
                        Logger.i("UnStableManager", "make_unstablechat_call id:" + chatId);
                        getIntance().setmActiveUnstableChatID(chatId);
                        getIntance().setmActiveUnstableChatJID(user.getJID());
                        getIntance().setmInviteTime(System.currentTimeMillis());
                        try {
                            Logger.i("UnStableManager", "make_unstablechat_call");
                            callService.make_unstablechat_call(
                                    UserManager.getInstance().getUserMe().getJID(),
                                    user.getJID(),
                                    getIntance().getmActiveUnstableChatID()
                            );
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else if (getIntance().hasActiveUnstableChat(
                            UserManager.getInstance().getUserMe().getName(),
                            StringUtils2.getUserNameByJid(user.getJID())
                    ) && !getIntance().isAccpeted()) {
                        Intent intent = new Intent();
                        intent.setClass(activity, UnStableInCallScreen.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(activity, NewUnStableChatActivity.class);
                        intent.putExtra("message.prop.chattype", "unstable");
                        intent.putExtra(
                                "unstable.key",
                                getIntance().getUnstableChatOwner(UserManager.getInstance().getUserMe().getJID(), with)
                        );
                        intent.putExtra("aim_user", with);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        Logger.i(
                                "UnStableManager",
                                "startActivity unstablechat  owner:"
                                        + getIntance().getUnstableChatOwner(UserManager.getInstance().getUserMe().getJID(), with)
                        );
                    }
                }
            } else {
                Logger.i("UnStableManager", "isSupportUnStableChat is false");
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(
                        activity.getString(R.string.un_support_unstable)));
            }
        } else if (!ConnectionManager.getInstance().isEffective()) {
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(
                    activity.getString(R.string.net_con_unstable)));
        }
    }

    /**
     * Runs a heartbeat tick every 5 s. A true recvHeart flag resets the miss count to 0, and
     * anything else adds one. The flag is not cleared here, so it counts as received on every tick
     * until setRecvHeart(false) is called. After 5 consecutive misses (about 25 s) the thread
     * shows an offline toast, sets isOver, deletes all messages, sends a destroy message and
     * exits. Otherwise each tick sends a heart control message whose body is the session id.
     */
    class HeartbeatThread extends Thread {
        private volatile boolean running = true;
        private volatile boolean recvHeart = false;
        private volatile int count = 0;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public boolean isRun() {
            return this.running;
        }

        public void setRun(boolean isRunning) {
            this.running = isRunning;
        }

        public boolean isRecvHeart() {
            return recvHeart;
        }

        public void setRecvHeart(boolean recvHeart) {
            this.recvHeart = recvHeart;
        }

        @Override
        public void run() {
            super.run();
            try {
                // Both config times start at the corrected clock time at which the heartbeat
                // begins.
                String now = DateUtils.getFullDate(DateUtils.getRightTime());
                UnStableChatManager.getIntance().setmSendConfigTime(now);
                UnStableChatManager.getIntance().setmRecvConfigTime(now);
                while (isRun()) {
                    Logger.i("UnStableManager", "check heart running");
                    Thread.sleep(5000);
                    Logger.i("UnStableManager", "heart msg : " + isRecvHeart());
                    if (isRecvHeart()) {
                        setCount(0);
                    } else {
                        setCount(getCount() + 1);
                    }
                    Logger.d("UnStableManager", "count :" + getCount());
                    // For example, with no heart flag for five ticks the count goes 1, 2, 3, 4, 5,
                    // and the fifth tick tears the session down instead of sending another heart
                    // message.
                    if (getCount() >= 5) {
                        if (isRun()) {
                            Logger.i("UnStableManager", "do not recv heart msg");

                            Logger.i("UnStableManager", "show offline toast");
                            Intent toastIntent = new Intent(Constants.showToastAction);
                            toastIntent.putExtra(
                                    "toast_content_string_key",
                                    AppContext.get().getString(R.string.unstablechatcall_state_unstablechatcalling1)
                                            + AppContext.get().getString(R.string.has_offline)
                            );
                            AppContext.get().sendBroadcast(toastIntent);

                            UnStableChatManager.getIntance().setIsOver(true);


                            UnStableChatManager.getIntance().deleteAllUnstableMessage();

                            // The destroy control message goes to the session partner and carries
                            // the session id as its body.
                            Jid tmpJid = UserManager.getJid(getmActiveUnstableChatJID());
                            Message message = new Message(tmpJid);
                            message.setBody(getmActiveUnstableChatID());
                            message.setFrom(UserManager.getJid(UserManager.getInstance().getUserMe().getJID()));
                            MessageManager.addProperty(message, "message.prop.type", "message.prop.type.sys");
                            MessageManager.addProperty(message, "message.prop.sys.msgtype", "destroy_unstatblechat_in");
                            MessageManager.addProperty(
                                    message,
                                    "message.prop.time",
                                    DateUtils.getFullDate(DateUtils.getCurDateLong())
                            );
                            SendUnStableChatCtrlMsgHandler handler = new SendUnStableChatCtrlMsgHandler(message);
                            handler.execute();
                            // Returning ends this thread, but heartThread still points to it, so
                            // startmOutHeartCheck starts no new one until the session id is
                            // cleared.
                            return;
                        }
                    }

                    if (isRun()) {
                        Logger.i("UnStableManager", "send heart msg");
                        Jid tmpJid = UserManager.getJid(getmActiveUnstableChatJID());
                        Message message = new Message(tmpJid);
                        message.setBody(getmActiveUnstableChatID());
                        message.setFrom(UserManager.getJid(UserManager.getInstance().getUserMe().getJID()));
                        MessageManager.addProperty(message, "message.prop.type", "message.prop.type.sys");
                        MessageManager.addProperty(message, "message.prop.sys.msgtype", "unstablechat_heart");
                        MessageManager.addProperty(
                                message,
                                "message.prop.time",
                                DateUtils.getFullDate(DateUtils.getCurDateLong())
                        );
                        SendUnStableChatCtrlMsgHandler handler = new SendUnStableChatCtrlMsgHandler(message);
                        handler.execute();
                    } else {
                        Logger.i("UnStableManager", "check heart stop");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checks once a minute. Once an active message has been recorded and 300,000 ms (5 min) pass
     * without a newer one, it sets isOver, deletes all messages, shows a toast if the partner is a
     * contact and sends a destroy message. If no active message is ever recorded, the sixth idle
     * tick sends the toast and the destroy message. The thread keeps running afterwards and stops
     * only through setRun(false).
     */
    class OutTimeThread extends Thread {
        private volatile boolean running = true;
        private int outCount = 0;

        public boolean isRun() {
            return this.running;
        }
        public void setRun(boolean isRunning) {
            this.running = isRunning;
        }

        @Override
        public void run() {
            super.run();
            try {
                while (isRun()) {
                    Logger.i("UnStableManager", "check out time running");
                    Thread.sleep(60 * 1000);
                    if (!(getmLastActiveMsgTime() == 0) && isRun()) {
                        Logger.i(
                                "UnStableManager",
                                "last msgtime def :" + (System.currentTimeMillis()
                                        - getmLastActiveMsgTime()
                                )
                        );
                        // For example, a last active time of 1,000,000 and a current time of
                        // 1,300,000 differ by exactly 300,000, which is enough to time out.
                        if (System.currentTimeMillis() - getmLastActiveMsgTime() >= 5 * 60 * 1000) {

                            Logger.i("UnStableManager", "unstable msg out time");


                            UnStableChatManager.getIntance().setIsOver(true);


                            UnStableChatManager.getIntance().deleteAllUnstableMessage();


                            User userIncontacters = UserManager
                                    .getInstance()
                                    .getUserIncontacters(getmActiveUnstableChatJID());
                            if (userIncontacters != null) {

                                Logger.i("UnStableManager", "show offline toast");
                                Intent toastIntent = new Intent(Constants.showToastAction);
                                toastIntent.putExtra(
                                        "toast_content_string_key",
                                        AppContext.get().getString(R.string.with)
                                                + userIncontacters.getDisplayName()
                                                + AppContext.get().getString(R.string.the)
                                                + AppContext
                                                .get()
                                                .getString(R.string.unstablechatcall_state_unstablechatcalling1)
                                                + AppContext.get().getString(R.string.has_outtime)
                                );
                                AppContext.get().sendBroadcast(toastIntent);

                            }

                            Jid tmpJid = UserManager.getJid(getmActiveUnstableChatJID());
                            Message message = new Message(tmpJid);
                            message.setBody(getmActiveUnstableChatID());
                            message.setFrom(UserManager.getJid(UserManager.getInstance().getUserMe().getJID()));
                            MessageManager.addProperty(message, "message.prop.type", "message.prop.type.sys");
                            MessageManager.addProperty(message, "message.prop.sys.msgtype", "destroy_unstatblechat_in");
                            MessageManager.addProperty(
                                    message,
                                    "message.prop.time",
                                    DateUtils.getFullDate(DateUtils.getCurDateLong())
                            );
                            SendUnStableChatCtrlMsgHandler handler = new SendUnStableChatCtrlMsgHandler(message);
                            handler.execute();
                        } else {
                            Logger.i("UnStableManager", "unstable msg not out time");
                        }
                    } else if (getmLastActiveMsgTime() == 0 && isRun()) {
                        // outCount is not reset within this thread, and it only rises on ticks
                        // where the last active time is 0. Ticks one to five bring it to 5, and
                        // from the sixth tick on (6 > 5) the toast and destroy message are sent.
                        outCount++;
                        if (outCount > 5) {

                            User userIncontacters = UserManager
                                    .getInstance()
                                    .getUserIncontacters(getmActiveUnstableChatJID());
                            if (userIncontacters != null) {

                                Logger.i("UnStableManager", "show offline toast");
                                Intent toastIntent = new Intent(Constants.showToastAction);
                                toastIntent.putExtra(
                                        "toast_content_string_key",
                                        AppContext.get().getString(R.string.with)
                                                + userIncontacters.getDisplayName()
                                                + AppContext.get().getString(R.string.the)
                                                + AppContext
                                                .get()
                                                .getString(R.string.unstablechatcall_state_unstablechatcalling1)
                                                + AppContext.get().getString(R.string.has_outtime)
                                );
                                AppContext.get().sendBroadcast(toastIntent);
                            }
                            Jid tmpJid = UserManager.getJid(getmActiveUnstableChatJID());
                            Message message = new Message(tmpJid);
                            message.setBody(getmActiveUnstableChatID());
                            message.setFrom(UserManager.getJid(UserManager.getInstance().getUserMe().getJID()));
                            MessageManager.addProperty(message, "message.prop.type", "message.prop.type.sys");
                            MessageManager.addProperty(
                                    message,
                                    "message.prop.sys.msgtype",
                                    "destroy_unstatblechat_in"
                            );
                            MessageManager.addProperty(
                                    message,
                                    "message.prop.time",
                                    DateUtils.getFullDate(DateUtils.getCurDateLong())
                            );
                            SendUnStableChatCtrlMsgHandler handler = new SendUnStableChatCtrlMsgHandler(message);
                            handler.execute();
                        }
                    } else {
                        Logger.i("UnStableManager", "not run or no msg");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Alternates between two phases: it idles in 1 s steps while isOver is true, and otherwise
     * scans every stored message once a second. Both inner loops also re-check running, so
     * setRun(false) ends the thread after at most one more sleep or scan.
     */
    class MessageAgeChecker extends Thread {
        private volatile boolean running = true;
        protected MediaPlayer player;

        public MessageAgeChecker(MediaPlayer player) {
            this.player = player;
            // Creating a checker reopens scanning even if an earlier timeout had set isOver.
            UnStableChatManager.getIntance().setIsOver(false);
        }

        @Override
        public void run() {
            while (this.running) {
                while (this.running && UnStableChatManager.getIntance().getIsOver()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                while (this.running && !UnStableChatManager.getIntance().getIsOver()) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    Map<String, ChatMessage> map = getMessages();
                    // The map from getMessages() is a ConcurrentHashMap, so removing entries
                    // while iterating over its keys does not throw.
                    Set<String> keys = map.keySet();
                    for (String key : keys) {
                        // The age is counted from the local save time in recvTimes, not from the
                        // message's own timestamp.
                        Long msgTime = getRecvTimes().get(key);

                        long currentSystmTime = DateUtils.getCurDateLong();
                        Logger.i("UnStableManager", "msg's age(generated in local) time :" + msgTime);
                        Logger.i("UnStableManager", "current system time :" + currentSystmTime);

                        // A message with no recorded save time is treated as saved now, so it
                        // cannot expire on this pass as long as the timer is above 0.
                        if (msgTime == null) {
                            msgTime = DateUtils.getCurDateLong();
                        }
                        // For example, saved at 100,000 ms with a timer of 15 s, the message
                        // expires once the clock reaches 115,000.
                        boolean expired = msgTime + getTimer_set()*1000 <= currentSystmTime;
                        Logger.w("UnStableManager", "we need check time diff:" + expired);
                        if (expired) {
                            ChatMessage msg = map.get(key);

                            // Covers a message removed from the message map after the key set was
                            // read, so that its leftover time entry is dropped as well.
                            if (msg == null) {
                                Logger.w("UnStableManager", "msg is gone from local map so remove it from time map");
                                getRecvTimes().remove(key);
                            } else {
                                // unread encrypted messages received while no security key is present are kept
                                if (!msg.getSecurity().contains("encryption")
                                        || !msg.getDir().equals("recv_message")
                                        || AKeyManager.isSecurity() || !"unread".equals(msg.getReadStatus())) {
                                    // Audio and video are skipped while the player is playing;
                                    // their time is left unchanged, so they are retried on the
                                    // next scan.
                                    if (!((msg.getType().equals("audio") || msg.getType().equals("video")) && player.isPlaying())) {
                                        // Deletion removes the message from both maps, removes its
                                        // attachment and file status, then posts a
                                        // BurnAfterReadEvent so listeners can drop it.
                                        UnStableChatManager.getIntance().removeUnstableMessageByUniqueID(key);
                                        MessageManager.getInstance().deleteChatMessageAttachment(msg);
                                        removeFileMsgStatus(key);
                                        EventBus.getDefault().post(new BurnAfterReadEvent(msg));
                                    }
                                } else {
                                    // Restarting the age from now keeps the message for at least
                                    // another full timer before it is checked again.
                                    UnStableChatManager.getIntance().getRecvTimes().put(key, DateUtils.getCurDateLong());
                                }
                            }
                        }
                    }
                }

            }
        }

        public boolean isRun() {
            return this.running;
        }

        public void setRun(boolean isRunning) {
            this.running = isRunning;
        }
    }

    /**
     * Created lazily as a ConcurrentHashMap. The map is static, so every caller shares the same
     * store.
     */
    public Map<String, ChatMessage> getMessages() {
        if (messages == null) {
            messages = new ConcurrentHashMap();
        }
        return messages;
    }

    public Map<String, Long> getRecvTimes() {
        if (recvTimes == null) {
            recvTimes = new ConcurrentHashMap();
        }
        return recvTimes;
    }

    /**
     * Clears the save times first, then deletes each message's attachment before clearing the
     * messages. Resetting the counter makes the next stored message get id 0.
     */
    public void deleteAllUnstableMessage() {
        getRecvTimes().clear();
        Map<String, ChatMessage> imMessageMap = getMessages();
        if (imMessageMap != null) {
            for (Map.Entry<String, ChatMessage> entry : imMessageMap.entrySet()) {

                ChatMessage msg = entry.getValue();
                MessageManager.getInstance().deleteChatMessageAttachment(msg);

            }
        }
        getMessages().clear();
        messageIdCounter = 0;
    }

    /**
     * The save time is recorded before storing. A message whose unique id is already present
     * replaces the old entry, restarts its age and gets a new, higher id.
     */
    public long saveUnstableMessage(ChatMessage msg) {
        getRecvTimes().put(msg.getUniqueId(), DateUtils.getCurDateLong());
        return storeMessage(msg);
    }

    public void removeUnstableMessageByUniqueID(String uniqueID) {
        getRecvTimes().remove(uniqueID);
        removeMessageByKey(uniqueID);
    }

    /**
     * Replaces the message's id with the next counter value as a decimal string, which
     * getUnStableMessageList parses to sort.
     */
    private long storeMessage(ChatMessage msg) {
        long messageId = nextMessageId();
        msg.setId("" + messageId);
        getMessages().put(msg.getUniqueId(), msg);
        return messageId;
    }


    private long nextMessageId() {
        return messageIdCounter++;
    }

    private void removeMessageByKey(String id) {
        getMessages().remove(id);
    }

    /**
     * Only replaces a message already stored; an unknown unique id is ignored, so this cannot add
     * a message without a save time.
     */
    public void updateUnStableIMMessage(final ChatMessage message) {
        if (getMessages().get(message.getUniqueId()) != null) getMessages().put(
                message.getUniqueId(),
                message
        );
    }

    /**
     * Only a message currently "read" takes the new status, an "unread" one moving to "read", or
     * a "peer_received" one moving to "peer_read". Other transitions are ignored, but the message
     * is still returned. Returns null if the id is unknown.
     */
    public ChatMessage updateReadStatusByUniqueID(String uniqueID, String readStatus) {
        ChatMessage msg = getMessages().get(uniqueID);
        if (null != msg) {
            String currentStatus = msg.getReadStatus();
            // Because && binds tighter than ||, this reads as: current status "read", or current
            // status "unread" with "read" requested.
            if ("read".equals(currentStatus) || "unread".equals(currentStatus) && "read".equals(readStatus))
                msg.setReadStatus(readStatus);
            else if ("peer_received".equals(currentStatus) && "peer_read".equals(readStatus))
                msg.setReadStatus(readStatus);
        } else {
            Logger.e("UnStableManager", "get message from map is null");
        }
        return msg;
    }

    /**
     * Scans values for a matching unique id instead of looking up the key. It sets the status on
     * the first match, returns it, and returns null when nothing matches.
     */
    public ChatMessage updateSendStatus(String uniqueID, String status) {
        ChatMessage msg = null;
        for (Map.Entry<String, ChatMessage> entry : getMessages().entrySet()) {
            if (entry.getValue().getUniqueId().equals(uniqueID)) {
                entry.getValue().setStatus(status);
                msg = entry.getValue();
                break;
            }
        }
        return msg;
    }

    /**
     * Counts only received messages that are still unread; sent messages are never counted.
     */
    public int getUnreadCount() {
        int unReadCount = 0;
        for (Map.Entry<String, ChatMessage> _entry : getMessages().entrySet()) {
            if ("recv_message".equals(_entry.getValue().getDir()) && "unread".equals(_entry.getValue().getReadStatus())) {
                unReadCount++;
            }
        }
        return unReadCount;
    }

    /**
     * Counts every stored message with the given read status in either direction; myToJid does not
     * filter the result.
     */
    public int getUnStableMsgCountByWithAndReadStatus(String myToJid, String readStatus) {
        int i = 0;
        for (Map.Entry<String, ChatMessage> _entry : getMessages().entrySet()) {
            if (_entry.getValue().getReadStatus().equals(readStatus)) {
                i++;
            }
        }
        return i;
    }

    /**
     * Returns every stored message in ascending numeric id, which is the order they were stored in
     * since the last reset; myToJid does not filter. Ids must parse as long values, as ids set by
     * storeMessage do.
     */
    public List<ChatMessage> getUnStableMessageList(String myToJid) {
        List<ChatMessage> rawList = new ArrayList<ChatMessage>();
        List<Map.Entry<String, ChatMessage>> list = new ArrayList<Map.Entry<String, ChatMessage>>(
                getMessages().entrySet()
        );
        Collections.sort(list, new Comparator<Map.Entry<String, ChatMessage>>() {
            @Override
            public int compare(Map.Entry<String, ChatMessage> o1, Map.Entry<String, ChatMessage> o2) {
                return Long.compare(Long.parseLong(o1.getValue().getId()), Long.parseLong(o2.getValue().getId()));
            }
        });
        for (Map.Entry<String, ChatMessage> _entry : list)
            rawList.add(_entry.getValue());
        return rawList;
    }

    public String getReadStatusByUniqueID(String uniqueID) {
        // Throws NullPointerException for an unknown id, unlike getUnstableMessageByUniqueID,
        // which returns null.
        String readStatus = getMessages().get(uniqueID).getReadStatus();
        return readStatus;
    }

    public ChatMessage getUnstableMessageByUniqueID(String uniqueID) {
        ChatMessage message = getMessages().get(uniqueID);
        return message;
    }

    /**
     * Rejects a push whose timestamp is more than 5 minutes from the corrected local clock and
     * answers it with a cancel instead, once logged in. For example, local 1,000,000 and push
     * 1,400,000 differ by 400,000, which is over 300,000. A missing or non-numeric timestamp throws NumberFormatException.
     */
    public void handleUnstablePushMessage(JSONObject unstableContent) {
        Logger.i("UnStableManager", "check unstable info:" + unstableContent);

        String sender = unstableContent.getString("sender");
        String sessionId = unstableContent.getString("sessionid");
        // A null timestamp string also ends here with NumberFormatException, before any pending
        // work is recorded.
        long time = Long.parseLong(unstableContent.getString("timestamp"));
        long localTime = DateUtils.getRightTime();
        if (Math.abs(localTime - time) > (60 * 5 * 1000)) {
            Logger.w("UnStableManager", "illegal unstable time:" + time + ",cur time:" + localTime);
            // The cancel is sent from my JID, known only once logged in: like a fresh invite's
            // ring (but apart from it) it waits for checkUnstablePush after the (re)login, or goes
            // now if connected. It is sent before a waiting invite is handled, as sending it
            // clears the active chat id that the invite sets.
            pendingCancel = Observable.create(emitter -> {
                Message cancelMessage = getUnStableChatCtrlMessage(
                        sessionId,
                        StringUtils2.getJidByName(sender),
                        UserManager.getInstance().getUserMe().getJID(),
                        "launch_unstablechat_cancle"
                );
                new SendUnStableChatCtrlMsgHandler(cancelMessage).execute();
                emitter.onComplete();
            });
            if (AKApplication.isAppHadLogin() && ConnectionManager.getInstance().isEffective()) checkUnstablePush();
            return;
        }
        // Nothing runs until checkUnstablePush subscribes (after the (re)login, or now if connected).
        // A second push before then replaces the first, which is lost.
        pendingPush = Observable.create(emitter -> {
            PushInviteInfo inviteInfo = new PushInviteInfo();
            // The sender name is turned into a JID only when the invite runs, not when the push
            // arrives.
            inviteInfo.sender = StringUtils2.getJidByName(sender);
            inviteInfo.sessionId = sessionId;
            inviteInfo.timestamp = time;

            emitter.onNext(inviteInfo);
            emitter.onComplete();
        });
        if (AKApplication.isAppHadLogin() && ConnectionManager.getInstance().isEffective()) checkUnstablePush();
    }

    /**
     * Handles the pending cancel and the pending push at most once, the cancel first. The fields
     * are cleared right after subscribing, and the subscription keeps its own references.
     */
    public void checkUnstablePush() {
        if (pendingPush == null && pendingCancel == null) return;
        // The cancel completes without emitting an item, so onNext runs only for the invite.
        // Because errors are delayed, a failing cancel still lets the invite run, and the error
        // reaches onError afterwards.
        Observable.concatArrayDelayError(pendingCancel != null ? pendingCancel : Observable.<PushInviteInfo>empty(),
                pendingPush != null ? pendingPush : Observable.<PushInviteInfo>empty())
                .subscribeOn(Schedulers.io())
                .subscribe(new BaseObserver<PushInviteInfo>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onNext(PushInviteInfo info) {
                        // Accepting the pushed invite starts a session with the pushed id, which
                        // setmActiveUnstableChatID keeps as it is if it already contains "@", and
                        // it also starts the inactivity thread. It then broadcasts the
                        // received-invite state and forces the lock screen when the lock mode is
                        // below 3. A ring control message is queued back to the sender.
                        UnStableChatManager.getIntance().setmActiveUnstableChatID(info.sessionId);
                        UnStableChatManager.getIntance().setmActiveUnstableChatJID(info.sender);
                        UnStableChatManager.getIntance().setmInviteTime(System.currentTimeMillis());
                        Intent recvintent = new Intent(Constants.unstableChatCallStateAction);
                        UnStableCallInfo callInfo = new UnStableCallInfo(
                                info.sender,
                                "callstate_recvinvite",
                                info.sessionId
                        );
                        recvintent.putExtra(UnStableChatStatusReceiver.CALL_STATE_INFO_KEY, callInfo);
                        AppContext.get().sendBroadcast(recvintent);
                        if (AppConfigManager.getInstance().getLockMode() < 3) AKApplication.forceShowLock();

                        Message ringMessage = UnStableChatManager.this.getUnStableChatCtrlMessage(
                                info.sessionId,
                                info.sender,
                                UserManager.getInstance().getUserMe().getJID(),
                                "launch_unstablechat_ring"
                        );
                        MessageManager.addHandlerIntoRecver(new SendUnStableChatCtrlMsgHandler(ringMessage));
                    }
                });
        // Clearing happens on the calling thread right after subscribing. A push that arrives
        // later sets new fields, which a later call then handles.
        pendingCancel = null;
        pendingPush = null;
    }

    /**
     * Returns null if any argument is empty. Otherwise it builds a system message addressed to
     * myTojid with the chat id as body, the control type as a property and the corrected clock
     * time.
     */
    public Message getUnStableChatCtrlMessage(String chatID, String myTojid, String myfromJID, String msgCtrlType) {
        if (StringUtils2.empty(chatID) || StringUtils2.empty(myTojid) || StringUtils2.empty(myfromJID)
                || StringUtils2.empty(msgCtrlType)) {
            return null;
        }
        Jid tojid = UserManager.getJid(myTojid);
        Jid fromJid = UserManager.getJid(myfromJID);
        Message message = new Message(tojid);
        long now = DateUtils.getRightTime();
        String stringTime = DateUtils.getFullDate(now);
        message.setBody(chatID);
        message.setFrom(fromJid);
        MessageManager.addProperty(message, "message.prop.type", "message.prop.type.sys");
        MessageManager.addProperty(message, "message.prop.sys.msgtype", msgCtrlType);
        // Sending a config message also records its time as the send config time, in the same
        // format as the message's time property.
        if ("launch_unstablechat_config".equals(msgCtrlType)) {
            getIntance().setmSendConfigTime(stringTime);
        }
        MessageManager.addProperty(message, "message.prop.time", stringTime);
        return message;
    }
}
