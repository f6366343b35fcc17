/*
 * Requests, synchronously, the SMS code needed to remove the security phone. It sends a get
 * CancelSecurityPhoneIQ and waits on a collector filtered by that stanza's id for the default
 * reply timeout. The outcome becomes a string: "success" with the reply's reqid kept for
 * getResult_reqId, a server error text, a localized failure message, or null. The calling thread
 * blocks for up to the timeout.
 */
package app.smack;

import app.im.AppContext;
import app.im.R;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.UserManager;
import app.utils.Logger;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * Synchronous request of the SMS code needed to remove the security phone.
 */
public class UnbindSecurityPhoneUtils {
    private static String logTag = "UnbindSecurityPhoneUtils";
    /**
     * Static and shared across calls; only a successful call updates it, so a failed call leaves
     * the previous value.
     */
    private static String resultReqId;

    /**
     * 取消绑定密保手机，获取取消绑定验证码。
     * @return 返回相应的验证码状态
     */
    public static String getSmsCodeForUnBindSecurityPhone(){
        String errorInfo = null;
        CancelSecurityPhoneIQ unbindSecurityPhoneIQ = new CancelSecurityPhoneIQ(
                UserManager.getInstance().getUserMe().getJID(),null,null,true);
        XMPPConnection connection = ConnectionManager.getInstance().getConnection();
        if(connection == null){
            Logger.w(logTag, "connection is null get sms code failed");
            return null;
        }
        // The collector is created before sending, so a fast reply cannot arrive unobserved.
        StanzaCollector collector =
                connection.createStanzaCollector(new StanzaIdFilter(unbindSecurityPhoneIQ.getStanzaId()));
        Stanza response = null;
        try{
            connection.sendStanza(unbindSecurityPhoneIQ);
        }catch(Exception e){
            e.printStackTrace();
            Logger.w(logTag, "encounter excp(fail) when  get sms code");
            collector.cancel();
            return AppContext.get().getString(R.string.net_err_op_failed);
        }
        CancelSecurityPhoneIQ resultIQ;
        try {
            // nextResult returns null on timeout; null casts cleanly, and the null check below
            // handles it.
            response = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            resultIQ = (CancelSecurityPhoneIQ) response;
        } catch (Exception e) {
            e.printStackTrace();
            // A reply of another IQ class, such as an error reply, fails the cast, and its error
            // is read instead.
            if (e instanceof ClassCastException) {
                IQ iqResultIQ = (IQ)response;
                if(iqResultIQ.getError().getCondition() == XMPPError.Condition.internal_server_error){
                    errorInfo = iqResultIQ.getError().getErrorGenerator();
                    Logger.w(logTag, "get sms code error text:" + errorInfo);
                    // For internal_server_error the error text is parsed as JSON and its
                    // description returned, so {"description":"limit"} yields "limit".
                    return JSONObject.parseObject(errorInfo).getString("description");
                } else {
                    return iqResultIQ.getError().getErrorGenerator();
                }
            } else {
                Logger.w(logTag, "encounter excp(fail) when get sms code result");
                // Any other exception, such as an interruption while waiting, returns null.
                return null;
            }
        } finally {
            // Cancelling here releases the collector on every path after the send.
            collector.cancel();
        }

        if(resultIQ == null){
            Logger.w(logTag, "response is null when  get sms code");
            return null;
        }
        // An unsuccessful reply also returns null, the same as a timeout.
        if(!resultIQ.isSuccess()){
            return null;
        }else{
            resultReqId = resultIQ.getResult_reqId();
            return "success";
        }
    }
    public static String getResult_reqId(){
        return resultReqId;
    }
}
