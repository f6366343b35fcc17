/*
 * Reports a chat message to the customer-service address of the server's XMPP domain as a control
 * stanza whose JSON body describes the message and holds its content. Text and card messages, and
 * messages with plain security, are reported directly from execute through sendReport, using the
 * text or a download URL built from the attachment key. For other messages, execute first fetches
 * an upload token, then uploadAttachment uploads the local file, and on success the new download
 * URL is reported. Failed uploads retry through the shared retryCount field. Results from
 * sendReport, from the token step and from the final failed upload reach the user through
 * ReportCallback, which posts a toast event.
 */
package ak.messaging;

import ak.event.ToastEvents;
import app.im.R;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.TokenManager;
import app.im.sdk.manager.UserManager;
import app.utils.DateUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.upload.listener.UploadListener;
import ak.upload.client.FileUploader;
import ak.upload.client.UploadParams;

import android.content.Context;
import android.net.Uri;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.BareJid;

public class SendReportMessageHandler implements Executable {

    /**
     * Filled by initUploadToken in execute and passed to every upload attempt, retries included.
     */
    private String uploadToken = null;
    /**
     * Counts upload retries across the attempts of this handler; reset to 0 once the limit is hit
     * and failure is reported.
     */
    protected int retryCount = 0;
    private ReportCallback callback;
    private final ChatMessage message;
    private final Group group;
    private final Context context;
    /**
     * connection and serverJid are resolved once in the constructor; sendReport sends on this
     * connection, while uploads fetch their own.
     */
    XMPPConnection connection;
    BareJid serverJid;

    public interface ReportCallback {
        void onSuccess();
        void onFail();
    }

    public SendReportMessageHandler(Context context, ChatMessage msg ,Group g) {
        message = msg;
        group = g;
        this.context = context;
        String domain = AppConfigManager.getInstance().getServer().getXmppDomain();
        // The report goes to the domain JID formed by prefixing the XMPP domain, so host becomes
        // customerservice.host.
        String customDomain = "customerservice." + domain;
        connection = ConnectionManager.getInstance().getConnection();
        serverJid = UserManager.getDomainJid(customDomain);
        // Default callback: both outcomes only log and post a ToastEvents on the EventBus with a
        // localized success or failure string.
        callback = new ReportCallback() {
            @Override
            public void onSuccess() {
                Logger.d("SendReportMessageHandler", "Handler SendReportMessageHandler execute over : success");
                EventBus.getDefault().post(new ToastEvents(context.getString(R.string.report_message_success)));
            }

            @Override
            public void onFail() {
                Logger.d("SendReportMessageHandler", "Handler SendReportMessageHandler execute over : fail");
                EventBus.getDefault().post(new ToastEvents(context.getString(R.string.report_message_fail)));
            }
        };
    }

    @Override
    public void execute() {
        Logger.d("SendReportMessageHandler", "Handler SendReportMessageHandler execute");
        // Text and card content is reported as is; any other type with plain security is reported
        // by the download URL of its stored attachment key, with no upload.
        if (message.getType().equals("text") || message.getType().equals("card") || "plain".equals(message.getSecurity())) {
            if (message.getType().equals("text") || message.getType().equals("card")) {
                Logger.d("SendReportMessageHandler", "report text");
                sendReport(message.getContent());
            } else {
                String path = "";
                try {
                    // URLEncoder turns spaces into +, so each + is replaced by %20; for example my
                    // file.jpg becomes my%20file.jpg. Java always supports UTF-8, so the catch is
                    // not expected to run.
                    path = URLEncoder.encode(message.getAttachment().getKey(), "UTF-8").replaceAll("\\+", "%20");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                String url = FileUtils.getDownloadUrlByKey(path);
                sendReport(url);
            }
        } else {
            Logger.d("SendReportMessageHandler", "report encr message type :" + message.getType());
            try {
                // If the token request throws, execute reports failure and returns before any
                // upload.
                initUploadToken();
            } catch (JSONException e) {
                e.printStackTrace();
                Logger.d("SendReportMessageHandler", "initToken error");
                callback.onFail();
                return;
            }
            // Video and image prefer the source file and fall back to the thumbnail with isThumb
            // true; audio and file need a source URI. Any other type, or a message with no usable
            // URI, gets no upload and no callback.
            if (message.getType().equals("video") || message.getType().equals("image")) {
                if (message.getAttachment().getSrcUri()!=null&&!message.getAttachment().getSrcUri().isEmpty()) {
                    Logger.d("SendReportMessageHandler", "type :"+message.getType()+" srcuri:"+message.getAttachment().getSrcUri());
                    uploadAttachment(Uri.parse(message.getAttachment().getSrcUri()), false,message.getUniqueId());
                } else if (message.getAttachment().getThumbUri()!=null&&!message.getAttachment().getThumbUri().isEmpty()){
                    Logger.d("SendReportMessageHandler", "type :"+message.getType()+" thumburi:"+message.getAttachment().getThumbUri());
                    uploadAttachment(Uri.parse(message.getAttachment().getThumbUri()), true, message.getUniqueId());
                }
            } else if (message.getType().equals("audio") && message.getAttachment().getSrcUri()!=null&&!message.getAttachment().getSrcUri().isEmpty()) {
                Logger.d("SendReportMessageHandler", "type :"+message.getType()+" srcuri:"+message.getAttachment().getSrcUri());
                uploadAttachment(Uri.parse(message.getAttachment().getSrcUri()), false, message.getUniqueId());
            } else if (message.getType().equals("file") && message.getAttachment().getSrcUri()!=null&&!message.getAttachment().getSrcUri().isEmpty()) {
                Logger.d("SendReportMessageHandler", "type :"+message.getType()+" srcuri:"+message.getAttachment().getSrcUri());
                uploadAttachment(Uri.parse(message.getAttachment().getSrcUri()), false, message.getUniqueId());
            }
        }
    }

    /**
     * Builds and sends a report control stanza; onSuccess fires once sendStanza returns, and any
     * exception, including from the user lookup or JSON building, goes to onFail.
     */
    private void sendReport(String url) {
        long time = DateUtils.getCurDateLong();
        try {
            String user_name = message.getFrom();
            // The sender's local part is the user name, so u1@host looks up u1; a null user makes
            // user.toString throw, which lands in onFail.
            User user = UserManager.getInstance().getUserInfoByName(user_name.split("@")[0] ,true, true);
            Logger.d("SendReportMessageHandler", "user :"+user.toString());
            Message stanza = new Message(serverJid, Message.Type.chat);
            MessageManager.addProperty(stanza, "message.prop.type", "message.prop.type.ctrl");
            MessageManager.addProperty(stanza, "message.prop.timestamp", "" + time);
            MessageManager.addProperty(stanza, "message.prop.time", DateUtils.getDate(time));
            MessageManager.addProperty(stanza, "message.prop.with", message.getWith());
            MessageManager.addProperty(stanza, "message.prop.ctrl.msgtype", "report");
            JSONObject mes = new JSONObject();
            // The group field is an empty string for a message with no group.
            if (group == null) {
                mes.put("group", "");
            } else {
                mes.put("group", group.getName());
            }
            mes.put("user", user.getName());
            mes.put("unique_id", message.getUniqueId());
            mes.put("timestamp", message.getTimestamp());
            mes.put("type", message.getType());
            // burn is the string false only when destroy is never_burn; any other value, null
            // included, gives true.
            mes.put("burn", "never_burn".equals(message.getDestroy()) ? false+"" : true+"");
            mes.put("content",url);
            Logger.d("SendReportMessageHandler", "object.toString() :"+mes.toString());
            stanza.setBody(mes.toString());
            // The ID property is added last, once the body and the other properties are in place.
            MessageManager.addProperty(stanza, "message.prop.id", StringUtils2.genCtrlMessageUniqueId(stanza));
            connection.sendStanza(stanza);
            callback.onSuccess();
        } catch (Exception e) {
            callback.onFail();
            e.printStackTrace();
        }
    }

    private void initUploadToken() throws JSONException {
        // Requests the token with null, null and 0L; only whether a token came back is logged,
        // never its value.
        uploadToken = TokenManager.getSingleton().getUploadToken(null, null, 0L);
        Logger.d("SendReportMessageHandler", "uptoke obtained:"+(uploadToken != null));
    }

    /**
     * Each call is one upload attempt with its own listener; a retry calls this method again, so
     * it builds a new key from the new current time.
     */
    private void uploadAttachment(Uri fileUri,  final boolean isThumb,final String messageId) {
        String key;
        DateUtils.getCurDateStr();
        File file = new File(fileUri.getPath());
        String fileName = file.getName();
        String userId = StringUtils2.getUserNameByJid(UserManager.getInstance().getUserMe().getJID());
        String curDate = DateUtils.getCurDateLong() + "";
        // The object key joins user id, current time in milliseconds and file name with
        // underscores, e.g. user u1 at time 123 uploading a.jpg gives u1_123_a.jpg.
        key = userId + "_" + curDate + "_" + fileName;
        UploadParams params = new UploadParams();
        params.params = new HashMap<>();
        // A fresh connection is fetched here for the progress check.
        final XMPPConnection xmpp = ConnectionManager.getInstance().getConnection();
        Logger.d("SendReportMessageHandler", "upload file = " + fileUri.toString() + ", " + file.getName() + ", " + file.getParent() + ", " + fileUri.getPath());
        FileUploader.putFile(context, uploadToken, key, fileUri, params, new UploadListener() {
            // Guards against handling both success and failure, or either twice, in one attempt,
            // since onProcess can call onFailure while the upload is still running.
            private boolean done = false;

            @Override
            public void onProcess(long current, long total) {
                // A lost or unauthenticated connection aborts the upload
                if (xmpp != null && xmpp.isConnected() && xmpp.isAuthenticated()) {
                    Logger.d("SendReportMessageHandler","upload inprogress");
                }else {
                    // Passing null routes a lost connection through the same retry logic as an
                    // upload error.
                    onFailure(null);
                }

            }

            @Override
            public void onSuccess(JSONObject response) {
                if (done) return;
                done = true;
                Attachment abstractAttachment = null;
                // The response is parsed into an Attachment whose key names the uploaded object;
                // both branches then build the same encoded download URL, and only the logging
                // differs.
                abstractAttachment = Attachment.loads(response);
                String srcurl;
                if (!isThumb) {
                    String path = "";
                    try {
                        path = URLEncoder.encode(abstractAttachment.getKey(), "UTF-8").replaceAll("\\+", "%20");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    srcurl = FileUtils.getDownloadUrlByKey(path);
                    Logger.d("SendReportMessageHandler","srcurl: " + srcurl);
                } else {
                    String path = "";
                    try {
                        path = URLEncoder.encode(abstractAttachment.getKey(), "UTF-8").replaceAll("\\+", "%20");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Logger.d("SendReportMessageHandler","thumburi : "+FileUtils.getDownloadUrlByKey(path));
                    srcurl = FileUtils.getDownloadUrlByKey(path);
                }
                // The reported content is the download URL of the fresh upload, not the message's
                // own content.
                sendReport(srcurl);
            }

            @Override
            public void onFailure(Exception ex) {
                if (done) return;
                done = true;
                Logger.d("SendReportMessageHandler", "we send file message failure,unique id is:"+messageId+",isthumb"+isThumb);
                // Retry the upload until the retry limit is reached, then report failure
                if (retryCount >= 3) {
                    callback.onFail();
                    retryCount = 0;
                } else {
                    retryCount++;
                    uploadAttachment(fileUri, isThumb,messageId);
                }
            }
        });
    }
}
