/*
 * Builds broadcast action names, list keys and storage paths once, when the class is first loaded.
 * Most action names end with the process id, so the same action differs between processes with
 * different pids. Static fields initialize in textual order, so pid must stay above every field
 * that appends it, and abkeyStatusUpdateAction must stay above securitySettingAction.
 */
package app.im;

import app.utils.FileUtils;

import android.os.Process;

public final class Constants {
    /**
     * Read by every pid-suffixed name below; it is evaluated once, when Constants loads.
     */
    public static int pid = Process.myPid();
    /**
     * With pid 1234 this is action_sys_msg1234, and the next one is action_reconnect_state_1234.
     */
    public final static String actionSysMsg = "action_sys_msg" + pid;
    public final static String actionReconnectState = "action_reconnect_state_" + pid;
    /**
     * These are mutable process-wide state, not constants, and they start differently: storageRootPath
     * as null, appDataSubPath as empty.
     */
    public static String storageRootPath = null;
    public static String appDataSubPath = "";

    /**
     * Computed from FileUtils once at class load, so these two values never change afterwards.
     */
    public final static String cachePath = FileUtils.getAppRootPath() + "/cache";
    public final static String logPath = FileUtils.getAppRootPath() + "/log";

    /**
     * AppContext's send methods broadcast several of these actions, with extras under keys such as
     * aim_user and aim_group.
     */
    public static final String rosterDeletedAction = "roster.deleted" + pid;
    public static final String rosterPresenceChangedAction = "roster.presence.changed" + pid;
    public static final String rosterSubscribeAction = "roster.subscribe" + pid;
    public static final String rosterNewCtrlMessageAction = "roster.newctrlmessage" + pid;
    public static final String refreshMsgAction = "request.refresh.msg" + pid;
    public static final String refreshGroupListAction = "request.refresh.grouplist" + pid;
    public static final String refreshGroupInfoAction = "request.refresh.groupinfo" + pid;
    public static final String refreshGroupModeAction = "request.refresh.groupmode" + pid;
    public static final String refreshNoticeAction = "request.refresh.notice" + pid;
    /**
     * These two put an underscore before the pid, as the login-error actions below also do, so the
     * exact field must be used wherever the name is needed.
     */
    public static final String stopServiceAction = "request.stop.service_" + pid;
    public static final String stopServiceDoneAction = "request.stop.service.done_" + pid;
    public static final String sendFileAction = "immessage.sendfile" + pid;
    public static final String positioningMsgListViewAction = "positioning_msg_listview" + pid;
    public static final String sendMessageAction = "immessage.sendmessage" + pid;
    public static final String sendMessageResultAction = "immessage.sendmessage.result" + pid;
    public static final String messageStatusAction = "immessage.status" + pid;
    public static final String groupDestroyAction = "immessage.group.destroy" + pid;
    public static final String groupUpdateAction = "immessage.group.update" + pid;
    public static final String remoteDestroyAction = "immessage.remotedestroy" + pid;
    public static final String buckRemoteDestroyAction = "immessage.buckremotedestroy" + pid;

    public static final String receiptsDestroyedAction = "immessage.receipts.destroyed" + pid;
    public static final String receiptsReadAction = "immessage.receipts.read" + pid;
    public static final String aukeyStatusUpdateAction = "aukey.status.update" + pid;
    public static final String deleteContactMsgAction = "delete_contact_msg_action" + pid;
    public static final String jidDeleteReceiptAction = "jid_delete_receipt_action" + pid;
    public static final String roomDestroyReceiptAction = "room_destroy_receipt_action" + pid;
    public static final String deleteAllCipherMsgAction = "delete_all_cipher_msg_action" + pid;
    public static final String resetSidebarAction = "reset.sidebar.action" + pid;
    public static final String clickChatTextViewAction = "click_chat_text_view_action" + pid;
    //收到销毁消息，删除消息的广播
    public static final String recvDestroyMsgDelMsgAction = "recv_destory_msg_del_msg_action" + pid;
    public static final String recvDestroyUnstableDelMsgAction = "recv_destory_unstable_del_msg_action" + pid;
    public static final String loginErrAccountOrPassAction = "coreservice.login.err.account_or_pass_" + pid;
    public static final String loginErrDuplicatedAction = "coreservice.login.err.duplicated_" + pid;
    public static final String loginErrDuplicatedWithLocalDataAction = "coreservice.login.err.duplicated.withlocaldata_" + pid;


    /**
     * Non-final keys that mark each User's role in a list through setContacFriend; the sign-up
     * contact match uses contactUsersKey for matched accounts and the three title keys for header
     * rows.
     */
    public static String contactUsersKey = "contactUsers";
    public static String friendUsersKey = "friendUsers";
    public static String phoneUsersKey = "phoneUsers";
    public static String requestedAddUsersKey = "requestedAddUsers";

    public static String contactUsersTitleKey = "contactUsersTitle";
    public static String friendUsersTitleKey = "friendUsersTitle";
    public static String phoneUsersTitleKey = "phoneUsersTitle";
    public static String requestedAddUserTitleKey = "requestedAddUserTitle";
    public static final String showToastAction = "show_toast_action" + pid;
    public static final String deleteSessionHomeAction = "delete_session_home_action" + pid;
    public static final String sessionDeleteReceiptAction = "session_delete_receipt_action" + pid;
    public static final String newsTableChatTimerAction = "newstable_chat_timer_set" + pid;
    public static final String stopAsimAppAction = "stop_asim_app_action_" + pid;
    public static final String unstableChatCallStateAction = "unstablechat_call_state_" + pid;
    public static final String abkeyStatusUpdateAction = "abkey.status.update" + pid;
    public static final String abkeyBluetoothCloseAction = "abkey_bluetooth_close" + pid;

    /**
     * Nested so that appDataPath is computed only when PathConstants is first used, not when
     * Constants loads.
     */
    public static class PathConstants {
        public static String appDataPath = FileUtils.getAppDataPath();
    }

    /**
     * Built from abkeyStatusUpdateAction, so it holds the pid once: pid 1234 gives
     * SecuritySettingActivity.abkey.status.update1234.
     */
    public static final String securitySettingAction = "SecuritySettingActivity." + abkeyStatusUpdateAction;
}
