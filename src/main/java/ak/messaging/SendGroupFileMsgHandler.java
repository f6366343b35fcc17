/*
 * Sends a file, audio, image or video message to a group chat room. execute resolves the group's
 * MultiUserChat and waits for the connection. On seaweedfs storage it then hands off to the base
 * class; otherwise it uploads the main file and, for video, image and image files, builds and
 * uploads a thumbnail. Each upload success fills in the attachment fields. When the last upload a
 * message type needs has succeeded, onFileUploaded builds the groupchat stanza with security,
 * reference and storage properties on an io scheduler and sends it through the room. Dimensions,
 * thumbnail name, upload token and the cached key info are shared between these steps, along with
 * inherited fields such as uploaded, uploadedBytes and attachment.
 */
package ak.messaging;

import util.EmptyStrings;
import ak.event.BurnAfterReadEvent;
import ak.event.FileMsgUploadEvent;
import app.im.R;
import app.im.Constants;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.ServerConfig;
import app.im.module.TokenException;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.TokenManager;
import app.im.sdk.manager.UserManager;
import ak.im.task.ImageLoadTask;
import app.utils.BitmapUtils;
import app.utils.ChatImageUtils;
import app.utils.DateUtils;
import app.utils.EventBusUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import ak.upload.listener.UploadListener;
import ak.upload.client.FileUploader;
import ak.upload.client.UploadParams;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;

public class SendGroupFileMsgHandler extends BaseSendMsgHandler implements Executable {

    /**
     * Log tag for every message this handler writes.
     */
    private static final String className = "SendGroupFileMsgHandler";

    /**
     * Set in execute from the group; onFileUploaded sends the final stanza through it.
     */
    private MultiUserChat muc;
    /**
     * Resolved in the constructor from groupName via its simple name; a null here makes execute
     * report an error without sending.
     */
    private final Group group;
    /**
     * Width and height come from the video thumbnail or the image and are copied into the
     * attachment on each upload success; they stay 0 for audio and plain files.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;
    private final Context context;
    /**
     * Name of the local thumbnail file, listed in the storage property's files array for image,
     * video and thumbnailed files.
     */
    private String thumbFileName;
    /**
     * Filled by requestUploadToken on the non-seaweedfs route and passed to FileUploader.putFile.
     */
    private String fileUploadToken = null;

    public SendGroupFileMsgHandler(Context context, boolean needWaitConnected, ChatMessage message, SentProgressListener callback, String groupName) {
        super(needWaitConnected, message, callback);
        this.context = context;
        // Two lookups: the group name is first reduced to its simple name, then the Group object
        // is fetched by that name.
        group = GroupManager.getInstance().getGroupbySimplename(GroupManager.getInstance().getSimpleNameByGroupname(groupName));
    }


    @Override
    public void execute() {
        boolean isPicScreenShotMsg;
        Logger.d(className,"Handler execute");
        if(group != null)
            muc = group.getMuc();
        else{
            Logger.w(className,"group doesn't exist.");
            muc = null;
        }
        // A missing group or room ends the send at once with status "error" and a null event,
        // before any connection wait.
        if (muc == null) {
            Logger.w(className,"muc is null");
            chatMessage.setStatus("error");
            callback.onSentResult(chatMessage, null);
            return;
        } else {
            Logger.i(className,"mGroup :" + group.getName());
            Logger.i(className,"mGroup.isjion :" + group.isJoined());
        }
        // getKeyInfo caches the key info here, so every later encryption of files and attachment
        // reuses the same key and IV.
        waitConnected();
        getKeyInfo();
        mode = 4;
        ServerConfig server = AppConfigManager.getInstance().getServer();
        // With seaweedfs the base class's sendByType does the whole send, and none of the
        // thumbnail work below runs.
        if (server != null && "seaweedfs".equals(server.getCloudFS()))
            sendByType(Akeychat.ChatType.GroupChat);
        else {
            // For screenshot-protected messages (antiShot 1) the original file is the main upload;
            // otherwise the source file is.
            isPicScreenShotMsg = (chatMessage.getAttachment().getAntiShot() == 1);
            // upload original file, if msg is PicMsg,upload original file,otherwise upload dst file
            String filePath = isPicScreenShotMsg ? chatMessage.getAttachment().getOriginUri() : chatMessage.getAttachment().getSrcUri();
            // Inherited fileName is reused later in the storage property and in the thumbnail
            // cache path of image files.
            fileName = FileUtils.getFileNameByPath(filePath);
            // The main upload starts first; any thumbnail upload for this message follows.
            uploadFile(Uri.parse(filePath), false, chatMessage.getUniqueId());

            if (chatMessage.getType().equals("video")) {
                String thumbPath = chatMessage.getAttachment().getThumbUri();
                thumbFileName = FileUtils.getFileNameByPath(thumbPath);
                // The bitmap is read only for its size and recycled right away; if it can't be
                // read the dimensions stay 0 and the thumbnail is still uploaded.
                Bitmap originBitmap = FileUtils.readBitmapFromLocalFile(thumbPath);
                if(originBitmap != null) {
                    imageWidth = originBitmap.getWidth();
                    imageHeight = originBitmap.getHeight();
                    originBitmap.recycle();
                }
                uploadFile(Uri.parse(thumbPath), true, chatMessage.getUniqueId());
            }

            if (chatMessage.getType().equals("image")) {
                Bitmap resultBitmap;
                boolean needSave;
                String imagePath;
                // For a protected image the displayed thumbnail is a downscaled copy of the
                // original blurred with radius 40, saved beside it with a ".thumb" suffix. The
                // dimensions come from the original, and an unreadable original ends the send as
                // "error".
                if (chatMessage.getAttachment().getAntiShot() == 1) {
                    //生成优化过的图片并上传到服务器，用于显示
                    imagePath = chatMessage.getAttachment().getOriginUri() + ".thumb";
                    Bitmap bitmap = FileUtils.readBitmapFromLocalFile(chatMessage.getAttachment().getOriginUri());
                    if (bitmap == null) {
                        chatMessage.setStatus("error");
                        callback.onSentResult(chatMessage, null);
                        return;
                    }
                    imageWidth = bitmap.getWidth();
                    imageHeight = bitmap.getHeight();
                    ImageSize imageSize = ImageLoadTask.calculateScaledSize(bitmap.getWidth(),bitmap.getHeight());
                    resultBitmap = ChatImageUtils.doBlur(BitmapUtils.zoomBitmap(bitmap, imageSize.getWidth(), imageSize.getHeight()), 40, false);
                    needSave = true;
                } else {
                    // An existing valid ".thumb" file is reused without saving; otherwise the
                    // source is downscaled and saved. Here the dimensions come from the thumbnail,
                    // not the source.
                    imagePath = chatMessage.getAttachment().getSrcUri() + ".thumb";
                    if (!FileUtils.checkPathValid(imagePath)) {
                        Bitmap bitmap = FileUtils.readBitmapFromLocalFile(chatMessage.getAttachment().getSrcUri());
                        ImageSize imageSize = ImageLoadTask.calculateScaledSize(bitmap.getWidth(),bitmap.getHeight());
                        resultBitmap = BitmapUtils.zoomBitmap(bitmap, imageSize.getWidth(), imageSize.getHeight());
                        needSave = true;
                    } else {
                        resultBitmap = FileUtils.readBitmapFromLocalFile(imagePath);
                        needSave = false;
                    }
                    imageWidth = resultBitmap.getWidth();
                    imageHeight = resultBitmap.getHeight();
                }

                thumbFileName = FileUtils.getFileNameByPath(imagePath);
                Logger.i(className,"send image width:" + imageWidth + ", height:" + imageHeight);
                // A failed save doesn't stop the upload. When the sdcard check passes it only
                // broadcasts a toast: "file missing" if the source is gone, otherwise "storage
                // full".
                if (needSave) {
                    try {
                        BitmapUtils.saveImage(resultBitmap, imagePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (context != null) {
                            boolean sdcardexist = FileUtils.checkSdcardCapability();
                            if (sdcardexist) {
                                Intent intent = new Intent(Constants.showToastAction);
                                File file = new File(chatMessage.getAttachment().getSrcUri());
                                if (!file.exists()) {
                                    intent.putExtra("toast_content_key", R.string.media_file_does_not);
                                } else {
                                    intent.putExtra("toast_content_key", R.string.sdcard_full_your_msg_can_not_display);
                                }
                                context.sendBroadcast(intent);
                            }
                        }
                    }
                }
                if (chatMessage.getAttachment().getAntiShot() == 1) {
                    chatMessage.getAttachment().setThumbUri(imagePath);
                } else {
                    chatMessage.getAttachment().setThumbUri(imagePath);
                }
                // The thumbnail is uploaded from the URI just stored in the attachment.
                uploadFile(Uri.parse(chatMessage.getAttachment().getThumbUri()), true, chatMessage.getUniqueId());
            }
            //生成缩略图并上传到服务器，用于显示
            //upload thumbfile
            if (chatMessage.getType().equals("file") && chatMessage.isImageFile()) {
                String srcFilePath = chatMessage.getAttachment().getSrcUri();
                String imageThumbPath = chatMessage.getAttachment().getThumbUri();

                if (TextUtils.isEmpty(imageThumbPath))
                    imageThumbPath = FileUtils.getGlobalCachePath() + fileName + ".thumb";
                Bitmap bitmap = FileUtils.readBitmapFromLocalFile(srcFilePath);
                if (bitmap != null) {
                    ImageSize imageSize = ImageLoadTask.calculateScaledSize(bitmap.getWidth(),bitmap.getHeight());
                    Bitmap resultBitmap = BitmapUtils.zoomBitmap(bitmap, imageSize.getWidth(), imageSize.getHeight());

                    thumbFileName = FileUtils.getFileNameByPath(imageThumbPath);
                    //save bitmap to local file
                    try {
                        BitmapUtils.saveImage(resultBitmap, imageThumbPath);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (context != null) {
                            boolean sdcardexist = FileUtils.checkSdcardCapability();
                            if (sdcardexist) {
                                Intent intent = new Intent(Constants.showToastAction);
                                File file = new File(chatMessage.getAttachment().getSrcUri());
                                if (!file.exists()) {
                                    intent.putExtra("toast_content_key", R.string.media_file_does_not);
                                } else {
                                    intent.putExtra("toast_content_key", R.string.sdcard_full_your_msg_can_not_display);
                                }

                                context.sendBroadcast(intent);
                            }
                        }
                    }

                    chatMessage.getAttachment().setThumbUri(imageThumbPath);
                } else {
                    // An unreadable source demotes the message to a non-image file and clears the
                    // thumbnail URI before the thumbnail upload call.
                    chatMessage.setImageFile(false);
                    chatMessage.getAttachment().setThumbUri(EmptyStrings.getEmptyString());
                }
                uploadFile(Uri.parse(chatMessage.getAttachment().getThumbUri()), true, chatMessage.getUniqueId());
            }
        }
    }

    @Override
    protected void requestUploadToken(String sessionId, long fileSize) throws TokenException {
        // seaweedfs stores its token in the inherited uploadToken; other storage fills
        // fileUploadToken for this group's simple name.
        ServerConfig server = AppConfigManager.getInstance().getServer();
        if (server != null && "seaweedfs".equals(server.getCloudFS())) {
            uploadToken = TokenManager.getSingleton().getSeaweedUploadTokenFromServer(sessionId, fileSize, Akeychat.ChatType.GroupChat);
        } else {
            fileUploadToken = TokenManager.getSingleton().getUploadToken(group.getSimpleName(), Akeychat.ChatType.GroupChat, fileSize);
        }
    }

    @Override
    protected User getAttachEncryptUser() {
        // Attachments are encrypted for the current user.
        return UserManager.getInstance().getUserMe();
    }

    private void uploadFile(Uri uri, final boolean isThumb, final String uniqueId) {
        final boolean needEncr;
        java.io.File file;
        // Any security value other than "plain" means the uploaded bytes are encrypted.
        if(!chatMessage.getSecurity().equals("plain"))
            needEncr = true;
        else
            needEncr = false;

        String uriStr = uri.toString();
        if(!FileUtils.checkPathValid(uriStr)){
            uriStr = uri.getPath();
        }
        file = new File(uriStr);
        // This pre-encryption length is what the success callback records as the size of encrypted
        // uploads.
        final long size = file.length();// here only report the original envelope size

        final String fileName;
        // This local name shadows the inherited fileName; e.g. "groupchat_123456789_photo.jpg",
        // where the nanoTime part separates repeated uploads of one file.
        fileName = "groupchat_" + System.nanoTime() + "_" + file.getName();


        // encryption file
        if(needEncr) {
            // The encrypted copy goes into the cache dir as "<name>.encr", and uri is switched to
            // it so the token size and the upload use the encrypted bytes.
            String path = FileUtils.getGlobalCachePath() + file.getName() + ".encr";
            AKeyManager.AttachEncryptInfo info = getKeyInfo();
            AKeyManager.getInstance().newEncryptFile(file.getAbsolutePath(),path,info.messageKey,info.messageIv);
            Logger.i(className,"encryption the file " + file.getAbsolutePath() + " end on " + DateUtils.getCurDateStr());
            uri = Uri.parse(path);
        }
        final java.io.File finalFile = new java.io.File(uri.getEncodedPath());


        try {
            // A token failure marks the message "error", reports the token result in a
            // FileMsgUploadEvent, and skips the upload.
            requestUploadToken(sessionId, finalFile.length());
        } catch (TokenException e) {
            chatMessage.setStatus("error");
            FileMsgUploadEvent event = new FileMsgUploadEvent(getStorageType());
            event.result = e.mResult;
            callback.onSentResult(chatMessage, event);
            return;
        }
        // The server-side name gets ".encr" appended when the bytes are encrypted.
        final String serverFileName = needEncr?fileName + ".encr":fileName;
        UploadParams params = new UploadParams();
        params.params = new HashMap<>();
        final XMPPConnection connection = ConnectionManager.getInstance().getConnection();
        Logger.d(className,"upload file = " + uri.toString());
        FileUploader.putFile(context, fileUploadToken, serverFileName, uri, params,new UploadListener() {
            @Override
            public void onProcess(long process, long total) {
                // Progress is forwarded only while the stored message is "inprogress" and the
                // connection is connected and authenticated; a lost connection is turned into
                // onFailure(null).
                ChatMessage message = MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
                if (message != null && "inprogress".equals(message.getStatus())) {
                    if (connection != null && connection.isConnected() && connection.isAuthenticated())
                        callback.onSentProgress(process, total);
                    else
                        onFailure(null);
                } else {
                    Logger.d(className,"message is null or message status is not inprogress");
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                Logger.i(className,"check current thread:" + Thread.currentThread().getName() + ",is ui-thread:" +  (Thread.currentThread() == Looper.getMainLooper().getThread()));
                // A remotely destroyed message returns here, before the attachment is touched or
                // anything is sent.
                if (handleRemoteDestroy(uniqueId)) return;
                Attachment attachment = Attachment.loads(response);
                // Server-reported sizes from main and thumbnail uploads add up here and are sent
                // as the storage property's size.
                uploadedBytes += Long.parseLong(attachment.getSize());
                // A main upload sets the key; for protected images it sets the origin key and
                // origin size instead, leaving key for the thumbnail.
                if (!isThumb) {
                    if (chatMessage.getAttachment().getAntiShot() == 1) {
                        String originKey = attachment.getKey();
                        chatMessage.getAttachment().setOriginKey(originKey);
                        if (needEncr)
                            chatMessage.getAttachment().setOriginSize(String.valueOf(size));
                        else
                            chatMessage.getAttachment().setOriginSize(attachment.getSize());
                    } else {
                        String originKey = attachment.getKey();
                        chatMessage.getAttachment().setKey(originKey);
                    }
                    chatMessage.getAttachment().setHash(attachment.getHash());
                    chatMessage.getAttachment().setMimeType(attachment.getMimeType());
                    chatMessage.getAttachment().setWidth(imageWidth + "");
                    chatMessage.getAttachment().setHeight(imageHeight + "");
                    if (needEncr)
                        chatMessage.getAttachment().setSize(String.valueOf(size));
                    else
                        chatMessage.getAttachment().setSize(attachment.getSize());
                } else {
                    // For protected images the blurred thumbnail is the displayable file, so its
                    // key becomes both key and thumbKey.
                    if (chatMessage.getAttachment().getAntiShot() == 1) {
                        chatMessage.getAttachment().setKey(attachment.getKey());
                        chatMessage.getAttachment().setThumbKey(attachment.getKey());
                        if (needEncr)
                            chatMessage.getAttachment().setThumbSize(String.valueOf(size));
                        else
                            chatMessage.getAttachment().setThumbSize(attachment.getSize());
                    } else {
                        chatMessage.getAttachment().setThumbHash(attachment.getHash());
                        chatMessage.getAttachment().setThumbKey(attachment.getKey());
                        if (needEncr)
                            chatMessage.getAttachment().setThumbSize(String.valueOf(size));
                        else
                            chatMessage.getAttachment().setThumbSize(attachment.getSize());
                    }
                    chatMessage.getAttachment().setWidth(imageWidth + "");
                    chatMessage.getAttachment().setHeight(imageHeight + "");
                    // Each thumbnail success reports to the callback here, before the stanza is
                    // built.
                    callback.onSentResult(chatMessage, null);
                }
                // Picks the upload that triggers sending: the thumbnail for video, image and image
                // files, and the main upload for audio and non-image files. For example, with an
                // image the main success only sets uploaded, and the later thumbnail success
                // sends.
                if (((chatMessage.getType().equals("video") && isThumb) ||
                        (chatMessage.getType().equals("image") && isThumb)) ||
                        chatMessage.getType().equals("audio") ||
                        (chatMessage.getType().equals("file") && !chatMessage.isImageFile())
                        || (chatMessage.getType().equals("file")
                        && chatMessage.isImageFile() && isThumb)) {
                    if (isThumb) {
                        // A thumbnail success sends only if the main upload's success already set
                        // uploaded; otherwise the message is not sent.
                        if (uploaded) {
                            onFileUploaded();
                        } else {
                            Logger.w(className,"g-original upload failed,do nou send chat msg");
                        }
                    } else {
                        onFileUploaded();
                    }
                }
                // uploaded is set after the check above, so a main upload's own success never
                // finds it already set.
                if (!isThumb) {
                    uploaded = true;
                }

            }

            @Override
            public void onFailure(Exception e) {
                // The message is marked "error" only if its stored status is not already "error",
                // "send_message" or "success". This keeps a failing upload from overwriting a
                // message that has already been sent.
                if (!handleRemoteDestroy(uniqueId)) {
                    Logger.d(className,"we send file message failure,unique id is:" + uniqueId + ",isthumb" + isThumb);
                    ChatMessage message = MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
                    if (message != null && !"error".equals(message.getStatus())
                            && !"send_message".equals(message.getStatus())
                            && !"success".equals(message.getStatus())) {
                        chatMessage.setStatus("error");
                        callback.onSentResult(chatMessage, null);
                    }
                }
                if (e != null) {
                    e.printStackTrace();
                }

            }

        });
    }

    /**
     * @param currUniqueId unique id of the message being sent
     * @return true if we remote destroy this message or the stored message has no unique id, otherwise false
     */
    private boolean handleRemoteDestroy(String currUniqueId) {
        // Traced: a stored message with the same id and status "on_destroy" gets
        // "remote_destory_status", is reported, and returns true. No stored message, or one with a
        // non-null id that isn't being destroyed, returns false.
        boolean isDestory = true;
        ChatMessage message = MessageManager.getInstance().getOneMessageByUniqueId(currUniqueId);
        if (message != null && currUniqueId.equals(message.getUniqueId()) && "on_destroy".equals(message.getStatus())) {
            Logger.d(className,"we remote destroy this message,unique id is:" + message.getUniqueId());
            MessageManager.getInstance().updateReadStatusByUniqueId(currUniqueId, "remote_destory_status");
            chatMessage.setReadStatus("remote_destory_status");
            chatMessage.setStatus("on_destroy");
            callback.onSentResult(chatMessage, null);
        } else if (message == null || message.getUniqueId() != null) {
            isDestory = false;
        }
        return isDestory;
    }


    @Override
    protected void onFileUploaded() {
        super.onFileUploaded();
        // A zero-delay timer on the io scheduler moves building and sending off the callback's
        // thread.
        io.reactivex.Observable.timer(0, TimeUnit.MILLISECONDS, io.reactivex.schedulers.Schedulers.io()).subscribe(tick -> {
            // Tells the catch block whether the exception came while building (report an error) or
            // from the send itself (queue offline).
            boolean built = false;
            try {
                String uniqueId = chatMessage.getUniqueId();
                // A message destroyed locally in the meantime is burned via BurnAfterReadEvent and
                // deleted from the database instead of being sent.
                if (MessageManager.isInDestroy(uniqueId)) {
                    BurnAfterReadEvent event = new BurnAfterReadEvent(chatMessage);
                    EventBusUtils.sendEvent(event);
                    MessageManager.getInstance().delMessageByUniqueId(uniqueId);
                    Logger.w(className,"you destroy msg so we burn it and del it in db:" + uniqueId);
                    return;
                }
                // The inherited attachment field falls back to the chat message's own attachment;
                // with neither, nothing is sent and no callback runs.
                if (attachment == null) {
                    attachment = chatMessage.getAttachment();
                    if (attachment == null) {
                        Logger.i(className,"error msg do not continue");
                        return;
                    }
                }
                xmppMessage = new Message();
                MessageManager.addProperty(xmppMessage, "message.prop.id", uniqueId);
                MessageManager.addProperty(xmppMessage, "message.prop.type", "message.prop.type.ctrl");
                MessageManager.addProperty(xmppMessage, "message.prop.time", chatMessage.getTime());
                MessageManager.addProperty(xmppMessage, "message.prop.timestamp", chatMessage.getTimestamp());
                MessageManager.addProperty(xmppMessage, "message.prop.with", chatMessage.getWith());
                MessageManager.addProperty(xmppMessage, "message.prop.destroy", chatMessage.getDestroy());
                MessageManager.addProperty(xmppMessage, "message.prop.attention", chatMessage.getmAttention());
                MessageManager.addProperty(xmppMessage, "message.prop.chattype", "group");
                if (chatMessage.getmBeAtJidsList() != null)
                    MessageManager.addProperty(xmppMessage, "message.prop.at", chatMessage.getmBeAtJidsList().toString());

                // The resource after '/' in the full JID becomes the source device, e.g.
                // "u@host/phone" gives "phone".
                String source_device = ConnectionManager.getInstance().getConnection().getUser().toString();
                if (source_device.contains("/")) {
                    String[] str_array = source_device.split("/");
                    MessageManager.addProperty(xmppMessage, "message.prop.source_device", str_array[1]);
                }
                xmppMessage.setStanzaId(chatMessage.getUniqueId());
                xmppMessage.setType(Message.Type.groupchat);
                xmppMessage.setTo(chatMessage.getWith());
                Attachment attachment = this.attachment;


                boolean needEncr = !chatMessage.getSecurity().equals("plain");
                final String refUid = attachment.getRefUid();
                final String refSrc = attachment.getRefSrc();
                final String refBody = attachment.getRefBody();
                final byte[] refHead = attachment.getRefMsgHead();
                final String refType = attachment.getRefMsgType();
                String myRefBody = refBody;
                if (needEncr) {
                    AKeyManager.AttachEncryptInfo info = getKeyInfo();
                    String attStr = attachment.dumps(false);
                    // encrypted[0] carries the attachment JSON, and an optional encrypted[1]
                    // carries the quoted message body.
                    String[] encrypted = AKeyManager.getInstance().encryptAttachment(info, attStr, refBody, refHead, chatMessage);

                    if (encrypted == null) {
                        chatMessage.setStatus("error");
                        callback.onSentResult(chatMessage, null);
                        Logger.w(className,"encrypted data is null");
                        return;
                    } else {
                        xmppMessage.setBody(encrypted[0]);    // attachment info
                        if(encrypted.length > 1)    // ref body info
                            myRefBody = encrypted[1];
                        else
                            myRefBody = null;
                    }
                    MessageManager.addProperty(xmppMessage, "message.prop.security", chatMessage.getSecurity());
                    MessageManager.addProperty(xmppMessage, "message.prop.encryptVer", 1L);

                    String akeytype = chatMessage.getAKeyType();
                    // Without a stored key type, "akey.sw" is sent.
                    if(TextUtils.isEmpty(akeytype))
                        akeytype = "akey.sw";

                    MessageManager.addProperty(xmppMessage, "message.prop.akey", akeytype);
                } else {
                    MessageManager.addProperty(xmppMessage, "message.prop.security", "plain");
                    xmppMessage.setBody(attachment.dumps(false));
                    if(!TextUtils.isEmpty(myRefBody))
                        myRefBody = refBody;
                    else
                        myRefBody = null;
                }

                // Reference properties go out only when uid, source and body are all non-empty,
                // and ref_body carries the encrypted body when encrypting.
                if (!TextUtils.isEmpty(refUid) &&
                        !TextUtils.isEmpty(refSrc) &&
                        !TextUtils.isEmpty(refBody)) {
                    MessageManager.addProperty(xmppMessage, "message.prop.ref_uid", refUid);
                    MessageManager.addProperty(xmppMessage, "message.prop.ref_src", refSrc);
                    MessageManager.addProperty(xmppMessage, "message.prop.ref_body", myRefBody);
                    MessageManager.addProperty(xmppMessage, "message.prop.ref_original_msg_type", refType);
                }

                Logger.i(className,"send file with attachment: " + xmppMessage.getBody());
                String type = chatMessage.getType();
                MessageManager.addProperty(xmppMessage, "message.prop.ctrl.msgtype", type);

                // The storage property lists the uploaded keys and file names plus the total
                // bytes. For an image it reads
                // {"keys":[key,thumbKey],"files":[fileName,thumbFileName],"size":n}; file and
                // audio list the main entry, and a file with a thumbKey adds the thumbnail.
                com.alibaba.fastjson.JSONObject extraResult = new com.alibaba.fastjson.JSONObject();
                JSONArray keyResults = new JSONArray();
                JSONArray fileResults = new JSONArray();
                if ("file".equals(type) || "audio".equals(type)) {
                    keyResults.add(this.attachment.getKey());
                    fileResults.add(fileName);
                    if ("file".equals(type) && !TextUtils.isEmpty(chatMessage.getAttachment().getThumbKey())) {
                        keyResults.add(chatMessage.getAttachment().getThumbKey());
                        fileResults.add(thumbFileName);
                    }

                    /*
                    delete encr file if needed
                    */
                    if("encryption".equals(chatMessage.getSecurity())) {
                        // The path is rebuilt the same way uploadFile named the encrypted copy:
                        // cache dir plus source name plus ".encr". It is deleted only when
                        // security is exactly "encryption".
                        String filePath = FileUtils.getGlobalCachePath() + new File(chatMessage.getAttachment().getSrcUri()).getName() + ".encr";
                        FileUtils.deleteFile(filePath);
                    }
                } else if ("image".equals(type) || "video".equals(type)) {
                    keyResults.add(attachment.getKey());
                    keyResults.add(attachment.getThumbKey());

                    fileResults.add(fileName);
                    fileResults.add(thumbFileName);
                }
                extraResult.put("keys", keyResults);
                extraResult.put("files", fileResults);
                extraResult.put("size", uploadedBytes);
                MessageManager.addProperty(xmppMessage, "message.prop.storage", extraResult.toJSONString());

                File file = new File(chatMessage.getAttachment().getSrcUri());
                // A missing source file, or a message no longer in the database, ends as "error"
                // without sending.
                if (!file.exists() || MessageManager.getInstance().getOneMessageByUniqueId(chatMessage.getUniqueId()) ==
                        null) {
                    chatMessage.setStatus("error");
                    callback.onSentResult(chatMessage, null);
                    return;
                }
                // Set just before the send, so only an exception thrown by sendMessage leads to
                // the offline queue.
                built = true;
                muc.sendMessage(xmppMessage);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.w(className,"send group file excp");
                // A failure while building reports an error. A failed send is queued for a later
                // retry. The success status below is skipped.
                if (!built) {
                    chatMessage.setStatus("error");
                    callback.onSentResult(chatMessage, null);
                    return;
                }
                MessageReliabilityWorker.getInstance().addOFFLineMessage(xmppMessage);
                return;
            }
            // "success" is reported only after sendMessage returns without an exception.
            chatMessage.setStatus("success");
            callback.onSentResult(chatMessage, null);
        });
    }

    @Override
    protected AKeyManager.AttachEncryptInfo getKeyInfo() {
        // Computed once from the group and source path, then cached, so the main file, the
        // thumbnail and the attachment JSON share one key.
        if(keyInfo == null) {
            String path = chatMessage.getAttachment().getSrcUri();
            keyInfo = AKeyManager.getInstance().getGroupAttachEncryptInfo(group,path);
        }
        return keyInfo;
    }
}
