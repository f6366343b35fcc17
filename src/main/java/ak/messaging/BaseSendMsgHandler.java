/*
 * Uploads a chat message's media attachment to file storage and records the results on the
 * attachment. sendByType resolves the session id and dispatches by message type to an image,
 * video, file or audio routine. Each routine calls uploadFile, which may first encrypt the file
 * into the cache, gets an upload token and uploads; subscribeUpload then uses a step number to
 * decide which attachment fields receive the returned file id and size. State passes between these
 * calls through fields: uploadTokens maps file names to tokens, uploaded gates the second upload,
 * and fileName and thumbName later feed addStorageProperty, which writes the storage JSON into an
 * XMPP message. Failures set the message status to error and report through the callback.
 */
package ak.messaging;

import ak.event.SentResultEvent;
import ak.event.ToastEvents;
import app.im.R;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.FileUploadResult;
import app.im.module.SessionInfo;
import app.im.module.TokenException;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;
import ak.im.task.ImageLoadTask;
import app.utils.BitmapUtils;
import app.utils.ChatImageUtils;
import app.utils.DateUtils;
import app.utils.EventBusUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.rx.BaseObserver;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.util.HashMap;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import org.jivesoftware.smack.packet.Message;

/**
 * Subclasses supply getKeyInfo for encrypted sends and may override onFileUploaded, which
 * subscribeUpload calls after the final upload step of a type succeeds.
 */
public abstract class BaseSendMsgHandler {

    private static final String TAG = "BaseSendMsgHandler";

    /**
     * When false, waitConnected returns at once without checking the connection.
     */
    private boolean waitForConnection;
    protected final ChatMessage chatMessage;
    protected final SentProgressListener callback;

    public BaseSendMsgHandler(boolean waitForConnection, ChatMessage chatMessage, SentProgressListener callback) {
        this.chatMessage = chatMessage;
        this.callback = callback;
        this.waitForConnection = waitForConnection;
    }

    /**
     * Leaves chatMessage and callback null; prepareUploadPath then treats the send as unencrypted.
     */
    public BaseSendMsgHandler(boolean waitForConnection) {
        this(waitForConnection, null, null);
    }

    /**
     * Polls once per second and gives up after ten sleeps, about ten seconds, even if still
     * disconnected. An interrupted sleep throws before the counter is incremented, so it does not
     * count toward the ten.
     */
    protected void waitConnected() {
        if (waitForConnection) {
            int i = 0;
            while (!ConnectionManager.getInstance().getConnection().isConnected()) {
                Logger.d(TAG, "xmpp disConnected ");
                try {
                    Thread.sleep(1000);
                    i++;
                    if (i == 10) {
                        break;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected void requestUploadToken(String sessionId, long size) {

    }

    /**
     * 获取上传凭证并上传文件
     */
    protected Observable<FileUploadResult> uploadFile(String localUri, Akeychat.ChatType chatType) {
        //再把本次文件传送到密集型文件存储服务器
        String uploadPath = prepareUploadPath(localUri);
        // The File points at the prepared path, so for an encrypted message its name ends in .encr
        // and its length is the encrypted size that goes with the token request.
        final File file = new File(uploadPath);
        // sessionId must already have been set by sendByType before any upload starts.
        String sessionId = this.sessionId;
        long size = file.length();

        return FileUtils.getUploadResource(sessionId, size, chatType)
                .flatMap(new Function<Akeychat.GetSeaweedfsUploadTokenResponse, ObservableSource<FileUploadResult>>() {
                    @Override
                    public Observable<FileUploadResult> apply(Akeychat.GetSeaweedfsUploadTokenResponse result) {
                        Logger.i(TAG, "we get result:" + result);
                        if (result != null) {
                            // The map is created on the first token and keyed by the name of the
                            // file being uploaded; subscribeUpload looks the token up again by the
                            // name the upload result reports.
                            if (uploadTokens == null) {
                                uploadTokens = new HashMap<String, Akeychat.GetSeaweedfsUploadTokenResponse>(2);
                            }
                            uploadTokens.put(file.getName(), result);
                            // The token from the first request and the app access token are both
                            // passed to the storage upload.
                            return FileUtils.uploadFileToSeaweedSF(result, file, null, AppConfigManager.getInstance().getAccessToken());
                        } else { // 没上传
                            return null;
                        }
                    }
                });
    }

    /**
     * Filled from chatMessage in sendByType when not already set; every send routine and upload
     * step reads or writes it.
     */
    protected Attachment attachment;
    protected HashMap<String, Akeychat.GetSeaweedfsUploadTokenResponse> uploadTokens;
    /**
     * Set to true only by a successful onNext and not reset in this class, so after the first
     * success it stays true for all later checks.
     */
    protected boolean uploaded; // 文件是否上传的标识
    /**
     * Read only by getStorageType; nothing in this class assigns it.
     */
    protected int mode;
    protected int width, height;
    /**
     * fileSize is the length of the last source file before encryption, set by prepareUploadPath;
     * uploadedBytes sums the sizes the server reports across all uploads.
     */
    protected long fileSize, uploadedBytes = 0;
    protected Message xmppMessage;
    /**
     * fileName and thumbName are the names listed in the storage property; thumbUri is set only
     * for image files sent as files.
     */
    protected String fileName, thumbName, thumbUri;
    protected AKeyManager.AttachEncryptInfo keyInfo;
    /**
     * Step numbers for subscribeUpload; the video, file and audio steps use stepFour plus 0 to 4,
     * that is 4 through 8.
     */
    protected final int stepOne = 1, stepTwo = 2, stepThree = 3, stepFour = 4;
    protected String sessionId = null;
    protected Akeychat.GetSeaweedfsUploadTokenResponse uploadToken = null;

    protected abstract AKeyManager.AttachEncryptInfo getKeyInfo();

    /**
     * Any exception thrown while dispatching, including one from an upload routine, is caught here
     * and reported as a failed send with a null event.
     */
    protected void sendByType(Akeychat.ChatType chatType) {
        try {
            String type = chatMessage.getType();
            if (attachment == null) {
                attachment = chatMessage.getAttachment();
            }
            SessionInfo sessionInfo = SessionManager.getInstance().getAKSession(chatMessage.getWith());
            if (sessionInfo == null) {
                String to = chatMessage.getWith();
                // Without a known session, the session id is derived from the part of the peer
                // address before "@", for example "bob" from "bob@host".
                sessionId = StringUtils2.getSessionByName(to.split("@")[0]);
            } else {
                sessionId = sessionInfo.getSessionId();
            }

            if ("image".equals(type)) {
                sendImage(chatType);
            } else if ("video".equals(type)) {
                sendVideo(chatType);
            } else if ("file".equals(type)) {
                sendFile(chatType);
            } else if ("audio".equals(type)) {
                sendAudio(chatType);
            } else {
                // Unsupported types are reported as errors without uploading anything.
                Logger.i(TAG, "other message type");
                chatMessage.setStatus("error");
                callback.onSentResult(chatMessage, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            chatMessage.setStatus("error");
            callback.onSentResult(chatMessage, null);
        }
    }

    protected void sendImage(Akeychat.ChatType chatType) {
        Bitmap bitmap = null;
        ImageSize siz;
        //是否为阅后即焚
        if (attachment.getAntiShot() == 1) {
            //得到原图文件路径
            String originUrl = attachment.getOriginUri();
            fileName = FileUtils.getFileNameByPath(originUrl);
            //原图文件完整路径
            String originFilePath = originUrl;
            //缩略图文件完整路径
            String thumbImagePath = originUrl + ".thumb";

            ChatImageUtils chatImageUtils = new ChatImageUtils();
            //得到原图bitmap
            bitmap = FileUtils.readBitmapFromLocalFile(chatMessage.getAttachment().getOriginUri());
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            // The original goes up under stepTwo, which stores the same file id as both originKey
            // and key.
            Observable<FileUploadResult> ob1 = uploadFile(originFilePath, chatType);
            subscribeUpload(ob1,stepTwo, width, height);

            // uploaded is read right after subscribing, so it only reflects results delivered by
            // the time subscribeUpload returns.
            if (!uploaded) {
                Logger.w(TAG, "upload original failed");
                chatMessage.setStatus("error");
                callback.onSentResult(chatMessage, null);
                return;
            } else {
                Logger.i(TAG, "original image upload success");
            }
            // Width and height are replaced by the scaled thumbnail size; the original size is not
            // recorded on the attachment in this branch.
            siz = ImageLoadTask.calculateScaledSize(width, height);
            width = siz.getWidth();
            height = siz.getHeight();
            // The anti-screenshot thumbnail is scaled and then blurred before it is saved next to
            // the original with a .thumb suffix.
            saveBitmap(thumbImagePath, chatImageUtils.doBlur(BitmapUtils.zoomBitmap(bitmap, width, height), 40, false));
            thumbName = fileName + ".thumb";
            //把本次得到的缩略图传到文件存储服务器
            Observable<FileUploadResult> ob2 = uploadFile(thumbImagePath, chatType);
            // stepThree stores the thumbnail key and size and then runs onFileUploaded.
            subscribeUpload(ob2,stepThree, width, height);
            Logger.i(TAG, "thumb upload success");
        } else {

            //得到原图文件路径
            String originUrl = attachment.getSrcUri();
            fileName = FileUtils.getFileNameByPath(originUrl);
            //原图文件完整路径
            String originFilePath = originUrl;

            //缩略图文件完整路径
            String thumbImagePath = originUrl + ".thumb";
            //得到原图bitmap
            bitmap = FileUtils.readBitmapFromLocalFile(chatMessage.getAttachment().getSrcUri());
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            Observable<FileUploadResult> ob1 = uploadFile(originFilePath, chatType);
            // stepOne records the original's full width and height on the attachment, read from
            // the bitmap before scaling.
            subscribeUpload(ob1,stepOne, width, height);

            if (!uploaded) {
                Logger.w(TAG, "upload original failed");
                chatMessage.setStatus("error");
                callback.onSentResult(chatMessage, null);
                return;
            } else {
                Logger.i(TAG, "original-2 image upload success");
            }
            siz = ImageLoadTask.calculateScaledSize(bitmap.getWidth(), bitmap.getHeight());
            width = siz.getWidth();
            height = siz.getHeight();
            // In this branch the thumbnail is only scaled, not blurred.
            saveBitmap(thumbImagePath, BitmapUtils.zoomBitmap(bitmap, width, height));
            thumbName = fileName + ".thumb";
            //把本次得到的缩略图传到文件存储服务器
            Observable<FileUploadResult> ob2 = uploadFile(thumbImagePath, chatType);
            subscribeUpload(ob2,stepThree, width, height);
            Logger.i(TAG, "thumb-2 upload success");
        }
    }

    /**
     * Uploads the video and then its existing thumbnail image, which is not generated here.
     */
    protected void sendVideo(Akeychat.ChatType chatType) {
        String videoUrl = attachment.getSrcUri();
        fileName = FileUtils.getFileNameByPath(videoUrl);
        String videoPath = videoUrl;
        Observable<FileUploadResult> ob1 = uploadFile(videoPath, chatType);
        // stepFour does not use width and height, so the values still in the fields do not matter
        // here.
        subscribeUpload(ob1,stepFour, width, height);

        if (!uploaded) {
            Logger.w(TAG, "upload original failed");
            chatMessage.setStatus("error");
            callback.onSentResult(chatMessage, null);
            return;
        }
        String thumbImagePath = chatMessage.getAttachment().getThumbUri();
        thumbName = FileUtils.getFileNameByPath(thumbImagePath);
        Bitmap bitmap = FileUtils.readBitmapFromLocalFile(thumbImagePath);
        // If the thumbnail cannot be decoded, width and height keep their earlier values.
        if (bitmap != null) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }
        Observable<FileUploadResult> ob2 = uploadFile(thumbImagePath, chatType);
        // The thumbnail step, stepFour + 1, runs onFileUploaded when it succeeds.
        subscribeUpload(ob2,stepFour + 1, width, height);
    }

    protected void sendFile(Akeychat.ChatType chatType) {
        // The local variable refers to the same Attachment object as the field, so changes made
        // through it are visible to the other methods.
        Attachment attachment = this.attachment;
        String fileUrl = attachment.getSrcUri();
        fileName = FileUtils.getFileNameByPath(fileUrl);
        Observable<FileUploadResult> ob1 = uploadFile(fileUrl, chatType);
        // For a non-image file this step also runs onFileUploaded, because no thumbnail follows.
        subscribeUpload(ob1,stepFour + 2, width, height);

        if (!uploaded) {
            Logger.w(TAG, "upload original failed");
            chatMessage.setStatus("error");
            callback.onSentResult(chatMessage, null);
            return;
        }
        if (chatMessage.isImageFile()) {
            String thumbImagePath = attachment.getThumbUri();
            if (TextUtils.isEmpty(thumbImagePath)) {
                // With no thumbnail path, one is built in the global cache, for example cache path
                // plus "doc.png.thumb" for a file named doc.png.
                thumbImagePath = FileUtils.getGlobalCachePath() + fileName + ".thumb";
            }
            Bitmap bitmap = FileUtils.readBitmapFromLocalFile(fileUrl);
            thumbUri = thumbImagePath;
            thumbName = FileUtils.getFileNameByPath(thumbImagePath);
            width = bitmap.getHeight();
            height = bitmap.getWidth();
            Logger.i(TAG, "send file-thumb width:" + width + ", height:" + height);
            try {
                // The full decoded bitmap is saved as the thumbnail; a failed save is logged and
                // the upload is still attempted.
                BitmapUtils.saveImage(bitmap, thumbImagePath);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.w(TAG, "some tragedy");
            }
            // The thumbnail path is stored on the attachment before its upload starts.
            attachment.setThumbUri(thumbImagePath);
            Observable<FileUploadResult> ob2 = uploadFile(thumbImagePath, chatType);
            subscribeUpload(ob2,stepFour + 3, width, height);
        }
    }

    /**
     * Audio has a single upload; its step runs onFileUploaded only when thumbName is empty.
     */
    protected void sendAudio(Akeychat.ChatType chatType) {
        String voiceUrl = attachment.getSrcUri();
        fileName = FileUtils.getFileNameByPath(voiceUrl);
        Observable<FileUploadResult> ob1 = uploadFile(voiceUrl, chatType);
        subscribeUpload(ob1,stepFour + 4, width, height);
    }

    protected User getAttachEncryptUser() {
        return null;
    }

    /**
     * 非明文消息先把文件加密到缓存目录，返回实际要上传的文件路径
     */
    protected String prepareUploadPath(String path) {
        // A string that is not a valid file path is parsed as a Uri and its encoded path is used
        // as the file location.
        File file;
        if (FileUtils.checkPathValid(path)) {
            file = new File(path);
        } else {
            Uri fileUri = Uri.parse(path);
            file = new File(fileUri.getEncodedPath());
        }
        // Any security value other than "plain" causes encryption.
        boolean encrypt = chatMessage != null && !chatMessage.getSecurity().equals("plain");
        // fileSize is read from the source file before encryption, so the sizes stored on the
        // attachment are the unencrypted lengths.
        fileSize = file.length();
        if (encrypt) {
            AKeyManager.AttachEncryptInfo info = getKeyInfo();
            if (info == null) {
                // An encrypted send without key info stops here; the exception reaches
                // sendByType's catch, which marks the message as failed.
                throw new IllegalStateException("null info do not upload");
            }

            Logger.i(TAG, "encryption the file " + file.getAbsolutePath() + " start on " + DateUtils.getCurDateStr());
            // The encrypted copy goes to the global cache under the source name plus ".encr", for
            // example "a.jpg" becomes "a.jpg.encr".
            path = FileUtils.getGlobalCachePath() + file.getName() + ".encr";
            AKeyManager.getInstance().newEncryptFile(file.getAbsolutePath(), path, info.messageKey, info.messageIv);
            Logger.i(TAG, "encryption the file " + file.getAbsolutePath() + " end on " + DateUtils.getCurDateStr());
        }
        // Without encryption, the path string that was passed in is returned unchanged.
        return path;
    }

    protected void saveBitmap(String thumbImagePath, Bitmap b) {
        try {
            BitmapUtils.saveImage(b, thumbImagePath);
        } catch (Exception e) {
            e.printStackTrace();
            // A toast is shown only when checkSdcardCapability is true; it says the media file is
            // missing if the source no longer exists, otherwise that storage is full.
            if (FileUtils.checkSdcardCapability()) {
                String msg;
                File file = new File(chatMessage.getAttachment().getSrcUri());
                if (!file.exists()) {
                    msg = StringUtils2.getStrByResId(R.string.media_file_does_not);
                } else {
                    msg = StringUtils2.getStrByResId(R.string.sdcard_full_your_msg_can_not_display);
                }
                EventBusUtils.sendEvent(new ToastEvents(msg));
            }
        }
    }

    /**
     * 所有文件上传后回调
     */
    protected void onFileUploaded() {

    }

    /**
     * Builds a JSON object with parallel "keys" and "files" arrays plus the total uploaded size
     * and attaches it as a message property.
     */
    protected void addStorageProperty(Message message, String type) {
        JSONObject storage = new JSONObject();
        JSONArray keys = new JSONArray();
        JSONArray files = new JSONArray();
        // Files and audio list the main key first, and files add the thumbnail key and name only
        // when a thumbnail key was stored.
        if ("file".equals(type) || "audio".equals(type)) {
            keys.add(attachment.getKey());
            files.add(fileName);
            if (("file".equals(type)) && (!TextUtils.isEmpty(attachment.getThumbKey()))) {
                keys.add(attachment.getThumbKey());
                files.add(thumbName);
            }
            // Only the "encryption" security value deletes the cached .encr copy, at the same path
            // prepareUploadPath wrote it.
            if ("encryption".equals(chatMessage.getSecurity())) {
                FileUtils.deleteFile(FileUtils.getGlobalCachePath() + fileName + ".encr");
            }
        } else if ("image".equals(type) || "video".equals(type)) {
            keys.add(attachment.getKey());
            keys.add(attachment.getThumbKey());
            files.add(fileName);
            files.add(thumbName);
        }
        storage.put("keys", keys);
        storage.put("files", files);
        // The size is the sum over all successful uploads, for example 2000 bytes for the original
        // plus 100 for the thumbnail gives 2100.
        storage.put("size", uploadedBytes);
        MessageManager.addProperty(message, "message.prop.storage", storage.toJSONString());
    }

    /**
     * mode 1 gives 16, mode 2 gives 17, mode 4 gives 18, and any other value, including the
     * default 0, gives 7.
     */
    protected int getStorageType() {
        return mode == 1 ? 16 : (mode == 2 ? 17 : (mode == 4 ? 18
                : 7));
    }

    // uploadType 为上传步骤，决定把上传结果写入附件的哪些字段
    protected void subscribeUpload(Observable<FileUploadResult> ob1, int uploadType, int width, int height) {
        // A null observable is only logged; uploaded stays unchanged, so the caller's uploaded
        // check decides what happens next.
        if (ob1 == null) {
            Logger.w(TAG, "observable is null");
        } else {
            ob1.subscribe(new BaseObserver<FileUploadResult>() {
                @Override
                public void onNext(FileUploadResult result) {
                    String resultName = result.getmName();
                    long resultSize = result.getmSize();
                    // Treated as failed when the name is empty or the size is negative.
                    if (TextUtils.isEmpty(resultName) || resultSize < 0) {
                        Logger.w(TAG, "upload file failed:" + result);
                    } else {
                        // Only a result with a name and a valid size counts as uploaded.
                        uploaded = true;
                        uploadedBytes += resultSize;
                        // The token is found by the name the server returns; the file id stored
                        // below comes from that token.
                        Akeychat.GetSeaweedfsUploadTokenResponse resp = uploadTokens.get(resultName);
                        // The width and height used below are this method's parameters, not the
                        // fields, and only stepOne writes them to the attachment.
                        switch (uploadType) {
                            default:
                                break;
                            case stepOne: // 上传原图
                                // 保存服务器返回的图片id，方便接收端下载
                                attachment.setKey(resp.getFid());
                                // 原图和缩略图使用同一张原图尺寸
                                attachment.setWidth(width + "");
                                attachment.setHeight(height + "");
                                attachment.setSize(fileSize + "");
                                break;
                            case stepTwo:  // 上传阅后即焚原图
                                attachment.setOriginSize(fileSize + "");
                                // 保存服务器返回的图片id，方便接收端下载
                                attachment.setOriginKey(resp.getFid());
                                attachment.setKey(resp.getFid());
                                attachment.setSize(fileSize + "");
                                break;
                            case stepThree: // 上传缩略图
                                attachment.setThumbSize(fileSize + "");
                                attachment.setThumbKey(resp.getFid());
                                onFileUploaded();
                                break;
                            case stepFour: // 上传视频
                                // 保存服务器返回的图片id，方便接收端下载
                                attachment.setKey(resp.getFid());
                                attachment.setSize(fileSize + "");
                                break;
                            case stepFour + 1: // 上传视频截屏
                                attachment.setThumbKey(resp.getFid());
                                attachment.setThumbSize(fileSize + "");
                                onFileUploaded();
                                break;
                            case stepFour + 2: // 上传文件
                                // 保存服务器返回的图片id，方便接收端下载
                                attachment.setKey(resp.getFid());
                                attachment.setSize(fileSize + "");
                                // An image file still has a thumbnail to upload, so the completion
                                // hook waits for stepFour + 3.
                                if (!chatMessage.isImageFile()) {
                                    onFileUploaded();
                                }
                                break;
                            case stepFour + 3: // 上传文件截屏
                                attachment.setThumbKey(resp.getFid());
                                attachment.setThumbSize(fileSize + "");
                                onFileUploaded();
                                break;
                            case stepFour + 4: // 上传语音
                                // 保存服务器返回的图片id，方便接收端下载
                                attachment.setKey(resp.getFid());
                                attachment.setSize(fileSize + "");
                                // Any non-empty thumbName left by an earlier send on this handler
                                // stops the hook from running here.
                                if (TextUtils.isEmpty(thumbName)) {
                                    onFileUploaded();
                                }
                                break;
                        }
                    }
                }

                @Override
                public void onError(Throwable e) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                    chatMessage.setStatus("error");
                    // A token failure adds an event carrying the storage type from getStorageType
                    // and the server's result; any other error reports a null event.
                    if(e instanceof TokenException){
                        TokenException tokenException = (TokenException)e;
                        int storageType = getStorageType();
                        SentResultEvent ev = new SentResultEvent(storageType);
                        ev.result = tokenException.mResult;
                        Logger.w(TAG, "upload file failed:" + tokenException.mResult.toString()); // 上传token获取失败
                        callback.onSentResult(chatMessage, ev);
                    }else{
                        callback.onSentResult(chatMessage, null);
                        Logger.w(TAG, "upload file failed");
                    }
                }

                @Override
                public void onComplete() {
                    Logger.i(TAG, "upload file finish");
                }
            });
        }
    }
}
