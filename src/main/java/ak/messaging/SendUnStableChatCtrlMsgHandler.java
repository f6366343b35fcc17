/*
 * Sends one prepared control stanza for an unstable chat call and turns the send outcome into a
 * call-state string. The system message type is read from the stanza in the constructor; execute
 * sends the stanza, then passes the recipient, body and success flag to sendCtrlResult.
 * sendCtrlResult maps each type and outcome to a state, updates UnStableChatManager (ring, active
 * chat ID, stored messages) to match, and broadcasts the state as an UnStableCallInfo extra unless
 * it is a busy, heartbeat or ring result.
 */
package ak.messaging;

import app.im.AppContext;
import app.im.Constants;
import app.im.module.UnStableCallInfo;
import ak.im.receiver.UnStableChatStatusReceiver;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.NoticeManager;
import app.im.sdk.manager.UnStableChatManager;
import app.im.sdk.manager.UserManager;
import app.utils.Logger;

import android.content.Intent;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class SendUnStableChatCtrlMsgHandler implements Executable
{
    private final String msgType;
    private final Message stanza;
    private final XMPPConnection connection;

    public SendUnStableChatCtrlMsgHandler(Message msg)
    {
        stanza = msg;
        connection = ConnectionManager.getInstance().getConnection();
        msgType = MessageManager.getStringProperty(stanza, "message.prop.sys.msgtype");
    }

    @Override
    public void execute()
    {
        Logger.d("SendUnStableChatCtrlMsgHandler", "Handler execute");
        // Any missing piece logs and returns without sending or broadcasting anything.
        if (stanza == null || connection == null || msgType == null) {
            Logger.w("SendUnStableChatCtrlMsgHandler","some var is null,con:"+connection+",ctr:"+msgType+",msg:"+stanza);
            return;
        }
        boolean result = true;

        try {
            // A heartbeat first clears the received-heartbeat flag and starts the outgoing
            // heartbeat check, then takes its body as the stanza ID.
            if ("unstablechat_heart".equals(msgType)) {
                Logger.i("SendUnStableChatCtrlMsgHandler","heart msg need receipt");
                UnStableChatManager.getIntance().setRecvHeart(false);
                UnStableChatManager.getIntance().startmOutHeartCheck();
                stanza.setPacketID(stanza.getBody());
            }
            // Any exception from the steps above or from the send only sets result to false; the
            // state update still runs.
            connection.sendStanza(stanza);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        sendCtrlResult(UserManager.getStrJid(stanza.getTo()), stanza.getBody(), result);
    }

    private void sendCtrlResult(String withjid, String body, boolean result)
    {
        Intent statusIntent = new Intent(Constants.unstableChatCallStateAction);

        String sysMsgType = msgType;
        String resultStr = null;
        // For example, a launch_unstablechat_in send that throws gives callstate_sendinvite_err,
        // which clears the active chat ID, stops the ring and is broadcast.
        if (sysMsgType.equals("launch_unstablechat_in")) {
            if (result) {
                resultStr = "callstate_sendinvite_ok";
            } else {
                resultStr = "callstate_sendinvite_err";
            }
        } else if (sysMsgType.equals("launch_unstablechat_ring")) {
            if (result) {
                resultStr = "callstate_sendring_ok";
            } else {
                resultStr = "callstate_sendring_err";
            }
            // Ringing starts only after a successful ring send.
            if (result) {
                UnStableChatManager.getIntance().startRing(withjid);
            }
        } else if (sysMsgType.equals("launch_unstablechat_accept")) {
            if (result) {
                resultStr = "callstate_sendaccept_ok";
            } else {
                resultStr = "callstate_sendaccept_err";
            }
            // Accepting stops the ring whether or not the send worked.
            UnStableChatManager.getIntance().stopRing();
        } else if (sysMsgType.equals("launch_unstablechat_busy")) {
            if (result) {
                resultStr = "callstate_sendbusy_ok";
            } else {
                resultStr = "callstate_sendbusy_err";
            }
        } else if (sysMsgType.equals("launch_unstablechat_cancle")) {
            if (result) {
                resultStr = "callstate_sendcancle_ok";
            } else {
                resultStr = "callstate_sendcancle_err";
            }
            // A cancel clears the active chat ID regardless of the send result.
            UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
        } else if (sysMsgType.equals("launch_unstablechat_refuse")) {
            if (result) {
                resultStr = "callstate_sendrefuse_ok";
            } else {
                resultStr = "callstate_sendrefuse_err";
            }
        } else if (sysMsgType.equals("destroy_unstatblechat_in")) {
            if (result) {
                resultStr = "callstate_senddestroy_ok";
            } else {
                resultStr = "callstate_senddestroy_err";
            }
            // Destroy clears the stored unstable messages, their notifications, the last active
            // time and the active chat ID even when the send failed.
            UnStableChatManager.getIntance().deleteAllUnstableMessage();
            NoticeManager.getInstance().clearUnstableMessageNotify();
            UnStableChatManager.getIntance().setmLastActiveMsgTime(0L);
            UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
        } else if (sysMsgType.equals("unstablechat_heart")) {
            if (result) {
                resultStr = "callstate_sendheart_ok";
            } else {
                resultStr = "callstate_sendheart_err";
            }
        } else if (sysMsgType.equals("launch_unstablechat_config")) {

        }
        // A failed call setup or a cancel ends the active call
        if ("callstate_sendinvite_err".equals(resultStr)) {
            Logger.i("SendUnStableChatCtrlMsgHandler","cancle unstable call:"+resultStr);
            UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
            UnStableChatManager.getIntance().stopRing();
        } else if ("callstate_sendring_err".equals(resultStr)) {
            Logger.i("SendUnStableChatCtrlMsgHandler","cancle unstable call:"+resultStr);
            UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
            UnStableChatManager.getIntance().stopRing();
        } else if ("callstate_sendaccept_err".equals(resultStr)) {
            Logger.i("SendUnStableChatCtrlMsgHandler","cancle unstable call:"+resultStr);
            UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
            UnStableChatManager.getIntance().stopRing();
        } else if ("callstate_sendcancle_ok".equals(resultStr)) {
            Logger.i("SendUnStableChatCtrlMsgHandler","cancle unstable call:"+resultStr);
            UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
            UnStableChatManager.getIntance().stopRing();
        } else if ("callstate_sendcancle_err".equals(resultStr)) {
            Logger.i("SendUnStableChatCtrlMsgHandler","cancle unstable call:"+resultStr);
            UnStableChatManager.getIntance().setmActiveUnstableChatID(null);
            UnStableChatManager.getIntance().stopRing();
        }
        // Busy, heartbeat and ring results are not broadcast
        if ("callstate_sendbusy_err".equals(resultStr) || "callstate_sendbusy_ok".equals(resultStr)
                || "callstate_sendheart_err".equals(resultStr) || "callstate_sendheart_ok".equals(resultStr)
                || "callstate_sendring_ok".equals(resultStr) || "callstate_sendring_err".equals(resultStr)) {
            return;
        }
        // The extra carries the peer JID, the state string and the stanza body.
        statusIntent.putExtra(UnStableChatStatusReceiver.CALL_STATE_INFO_KEY, new UnStableCallInfo(withjid, resultStr, body));
        AppContext.get().sendBroadcast(statusIntent);
    }
}
