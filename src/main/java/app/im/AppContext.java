/*
 * Holds one process-wide Context in a lazily created singleton and sends the app's broadcasts
 * through it. init must run before get() or any send method, because get() returns whatever init
 * stored, which is null before that. Action names come from Constants, each carrying the process
 * id, and the extras use fixed string keys that receivers must read.
 */
package app.im;

import app.im.module.Notice;
import app.im.module.User;

import android.content.Context;
import android.content.Intent;

public class AppContext {
    private volatile static AppContext instance;
    private static String contextTag = "ApplicationContext";
    private Context context;

    private AppContext() {

    }

    /**
     * Only the first context given is kept; later calls are ignored.
     */
    public void init(Context ctx) {
        if (this.context == null) {
            this.context = ctx;
        }
    }

    private Context requireContext() {
        return this.context;
    }

    public static Context get() {
        return getInstance().requireContext();
    }

    /**
     * Double-checked locking; because instance is volatile, a thread outside the lock never sees a
     * half-built object.
     */
    public static AppContext getInstance() {
        if (instance == null) {
            synchronized (AppContext.class) {
                if (instance == null) {
                    instance = new AppContext();
                }
            }
        }
        return instance;
    }

    public static void sendRefreshMsgBroadcast() {
        Intent intent = new Intent(Constants.refreshMsgAction);
        get().sendBroadcast(intent);
    }

    public static void sendRefreshNoticeBroadcast() {
        Intent intent = new Intent(Constants.refreshNoticeAction);
        get().sendBroadcast(intent);
    }

    public static void sendRefreshNoticeBrocastForAddFreindOver(Notice notice) {
        Intent intent = new Intent();
        intent.setAction(Constants.rosterSubscribeAction);
        intent.putExtra("aim_notify", notice);
        get().sendBroadcast(intent);
    }

    public static void sendRefreshGroupListBrocast() {
        Intent intent = new Intent(Constants.refreshGroupListAction);
        get().sendBroadcast(intent);
    }

    public static void sendRefreshGroupInfoBrocast(String roomJid) {
        Intent intent = new Intent(Constants.refreshGroupInfoAction);
        // With a null room JID, the broadcast goes out with no aim_group extra.
        if (roomJid != null) {
            intent.putExtra("aim_group", roomJid);
        }
        get().sendBroadcast(intent);
    }

    /**
     * Leaves the clear-data flag false.
     */
    public static void sendStopService(boolean needClearName, boolean needClearPass, boolean needKillSelf) {
        sendStopService(needClearName, needClearPass, needKillSelf, false);
    }

    public static void sendStopService(boolean needClearName, boolean needClearPass, boolean needKillSelf, boolean needClearData) {
        Intent intent = new Intent(Constants.stopServiceAction)
                .putExtra("stop_service_need_clear_username", needClearName)
                .putExtra("stop_service_need_clear_pwd", needClearPass)
                .putExtra("stop_service_need_clear_data", needClearData)
                .putExtra("need_kill_process", needKillSelf);
        get().sendBroadcast(intent);
    }

    public static void sendRefreshUserInfo(User user, String type) {
        Intent intent = new Intent(Constants.rosterPresenceChangedAction);
        // Only the user's JID is sent, under aim_user.
        intent.putExtra("aim_user", user.getJID());
        get().sendBroadcast(intent);
    }

    public static void sendNetReconnect() {
        // Reuses the platform's connectivity-change action name.
        Intent intent = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
        get().sendBroadcast(intent);
    }

    public void sendRosterDelete(String userName) {
        Intent intent = new Intent();
        intent.setAction(Constants.rosterDeletedAction);
        intent.putExtra("aim_user", userName);
        AppContext.getInstance().get().sendBroadcast(intent);
    }
}
