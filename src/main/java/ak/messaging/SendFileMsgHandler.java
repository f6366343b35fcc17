/*
 * Sends a chat message that carries a file. execute picks the peer JID, chat type and naming mode,
 * uploads the main file and, for video, image and image-file messages, a thumbnail; onFileUploaded
 * then builds and sends the XMPP stanza that describes the uploaded attachment. When the server
 * config names seaweedfs as its cloud file system, the work goes to the inherited sendByType
 * instead. Every upload passes through uploadFile, which encrypts the file for non-plain messages,
 * requests a token sized to the bytes actually sent and reacts to progress, success or failure
 * through an UploadListener. The listener copies the server's keys, hashes and sizes into the
 * shared chatMessage attachment, and the stanza is sent only after the last upload that the
 * message type needs has succeeded.
 */
package ak.messaging;

import util.EmptyStrings;
import ak.event.BurnAfterReadEvent;
import ak.event.ToastEvents;
import ak.event.UploadResult;
import app.im.Constants;
import app.im.R;
import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.module.ServerConfig;
import app.im.module.TokenException;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.TokenManager;
import app.im.sdk.manager.UnStableChatManager;
import app.im.sdk.manager.UserManager;
import ak.im.task.ImageLoadTask;
import app.utils.AKeyChatUtils;
import app.utils.BitmapUtils;
import app.utils.ChatImageUtils;
import app.utils.DateUtils;
import app.utils.EventBusUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.StringUtils2;
import ak.upload.listener.UploadListener;
import ak.upload.client.FileUploader;
import ak.upload.client.UploadParams;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.asim.protobuf.Akeychat;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.jxmpp.jid.BareJid;

/**
 * This class is the send file Message class.
 */
public class SendFileMsgHandler extends BaseSendMsgHandler implements Executable {
    /**
     * Pixel size written as the attachment's width and height when the main upload succeeds. For
     * an anti-shot image it is the original's full size; otherwise it is the thumbnail's size. It
     * stays 0 when no bitmap could be read.
     */
    private int thumbWidth = 0;
    private int thumbHeight = 0;
    /**
     * Token passed to FileUploader.putFile. requestUploadToken sets it in its non-seaweedfs branch
     * and sets it again before each upload, so the main file and the thumbnail each use their own
     * token.
     */
    private String fileUploadToken = null;
    /**
     * Stanza destination set in execute: a domain JID for the assistant, otherwise the peer's
     * entity JID.
     */
    private BareJid remoteJid;
    /**
     * Connection read in execute and used by onFileUploaded to send the stanza. The upload
     * listener takes its own copy, read again in uploadFile.
     */
    private XMPPConnection connection;
    /**
     * When true, execute reports an error at once and uploads nothing.
     */
    private final boolean failed;
    private final Context context;
    /**
     * Channel or single chat, set in execute and passed both to the token requests and to
     * sendByType.
     */
    Akeychat.ChatType chatType;

    /**
     * Passes the resend flag, message and listener to the base class. Nothing is sent until
     * execute runs.
     */
    public SendFileMsgHandler(Context context,
                              boolean isResending,
                              boolean failed,
                              ChatMessage msg,
                              SentProgressListener listener) {
        super(isResending, msg, listener);
        this.failed = failed;
        this.context = context;
    }

    /**
     * Drives one send. It resolves where the stanza goes, then fails fast, hands off to
     * sendByType, or starts the main upload followed by whatever thumbnail the message type needs.
     * The main upload is started before any thumbnail is built or saved.
     */
    @Override
    public void execute() {
        Logger.d("SendFileMsgHandler", "Handler execute");
        String remoteName = chatMessage.getWith();
        connection = ConnectionManager.getInstance().getConnection();
        if(AKeyChatUtils.isAKeyAssistant(remoteName)) {
            // The assistant's target is a domain JID built from the part after '@'. For example,
            // with "a@host" it becomes "customerservice.host". This branch does not check for a
            // missing connection.
            remoteJid = UserManager.getDomainJid("customerservice." + chatMessage.getWith().split("@")[1]);
        }
        else {
            remoteJid = UserManager.getEntityJid(remoteName);

            // A missing connection is checked only for ordinary peers. It ends the send with
            // status "error" before any upload starts.
            if (connection == null) {
                chatMessage.setStatus("error");
                callback.onSentResult(chatMessage, null);
                Logger.w("SendFileMsgHandler", "chat is null");
                return;
            }
        }

        // Any chat type other than "channel" is treated as a single chat here, "unstable"
        // included.
        if("channel".equals(chatMessage.getChatType())) {
            chatType = Akeychat.ChatType.ChannelChat;

        }
        else {
            chatType = Akeychat.ChatType.SingleChat;
        }
        // The failed flag is checked after the JID and chat type are set but before waiting for
        // the connection.
        if (failed) {
            chatMessage.setStatus("error");
            callback.onSentResult(chatMessage, null);
            Logger.w("SendFileMsgHandler", "is error");
        } else {
            waitConnected();

            ServerConfig server = AppConfigManager.getInstance().getServer();
            // mode sets the prefix of the upload name in uploadFile and the user looked up before
            // encrypting: 1 for a message to your own JID, 2 for single, 3 for channel. Any other
            // chat type leaves mode at whatever value it already had.
            if(UserManager.getInstance().isUserMebyJID(chatMessage.getWith())) {
                mode = 1;
            }
            else if("single".equals(chatMessage.getChatType())) {
                mode = 2;
            }
            else if("channel".equals(chatMessage.getChatType())) {
                mode = 3;
            }

            // A null server config falls through to the regular upload path. With seaweedfs,
            // sendByType takes over and nothing below runs.
            if(server != null) {

                if("seaweedfs".equals(server.getCloudFS())) {
                    sendByType(chatType);
                    return;
                }
            }

            // Anti-shot messages upload the original at originUri; all others upload srcUri.
            // fileName is kept because the image-file branch below names its thumbnail from it.
            if (chatMessage.getAttachment().getAntiShot() == 1) {
                String globalPath = chatMessage.getAttachment().getOriginUri();
                fileName = FileUtils.getFileNameByPath(globalPath);
                uploadFile(Uri.parse(globalPath), false, chatMessage.getUniqueId());
            } else {
                String globalPath = chatMessage.getAttachment().getSrcUri();
                fileName = FileUtils.getFileNameByPath(globalPath);
                uploadFile(Uri.parse(globalPath), false, chatMessage.getUniqueId());
            }

            // A video reuses its existing thumbnail file. The bitmap is read only for its width
            // and height, and the thumbnail is uploaded even when that read fails.
            if ("video".equals(chatMessage.getType())) {
                String thumbPath = chatMessage.getAttachment().getThumbUri();
                thumbName = FileUtils.getFileNameByPath(thumbPath);
                Bitmap thumbnails = FileUtils.readBitmapFromLocalFile(thumbPath);
                if (thumbnails != null) {
                    thumbWidth = thumbnails.getWidth();
                    thumbHeight = thumbnails.getHeight();
                }
                uploadFile(Uri.parse(thumbPath), true, chatMessage.getUniqueId());
            } else if ("image".equals(chatMessage.getType())) {
                Bitmap thumbnails;
                String thumbPath;
                Attachment att = chatMessage.getAttachment();
                boolean needSaveThumb;
                // For anti-shot, the thumbnail is a scaled and blurred copy of the original, while
                // the width and height keep the original's full size. An unreadable original ends
                // the send with an error.
                if (chatMessage.getAttachment().getAntiShot() == 1) {
                    thumbPath = att.getOriginUri() + ".thumb";
                    Bitmap maxImage = FileUtils.readBitmapFromLocalFile(chatMessage.getAttachment().getOriginUri());
                    if (maxImage == null) {
                        Logger.w("SendFileMsgHandler", "thumbnails -1 is null");
                        reportError();
                        return;
                    }
                    thumbHeight = maxImage.getHeight();
                    thumbWidth = maxImage.getWidth();
                    ImageSize size = ImageLoadTask.calculateScaledSize(maxImage.getWidth(), maxImage.getHeight());
                    maxImage = BitmapUtils.zoomBitmap(maxImage, size.getWidth(), size.getHeight());
                    thumbnails = ChatImageUtils.doBlur(maxImage, 40, false);
                    needSaveThumb = true;
                } else {
                    // Otherwise an existing srcUri + ".thumb" file is reused as is. If there is
                    // none, a scaled copy of the source is made, and that copy must be saved.
                    thumbPath = att.getSrcUri() + ".thumb";
                    if (FileUtils.checkPathValid(thumbPath)) {
                        thumbnails = FileUtils.readBitmapFromLocalFile(thumbPath);
                        needSaveThumb = false;
                    } else {
                        thumbnails = FileUtils.readBitmapFromLocalFile(chatMessage.getAttachment().getSrcUri());
                        if (thumbnails != null) {
                            ImageSize scaleSize = ImageLoadTask.calculateScaledSize(thumbnails.getWidth(), thumbnails.getHeight());
                            thumbnails = BitmapUtils.zoomBitmap(thumbnails, scaleSize.getWidth(), scaleSize.getHeight());
                        }
                        needSaveThumb = true;
                    }

                    // Both routes can yield null. In that case the thumbnail is never uploaded,
                    // although the main upload has already been started.
                    if (thumbnails == null) {
                        Logger.w("SendFileMsgHandler", "thumbnails is null");
                        reportError();
                        return;
                    } else {
                        thumbHeight = thumbnails.getHeight();
                        thumbWidth = thumbnails.getWidth();
                    }
                }

                // The name comes from thumbPath, so a source "a.jpg" gives the thumbName
                // "a.jpg.thumb".
                thumbName = FileUtils.getFileNameByPath(thumbPath);
                Logger.i("SendFileMsgHandler", "send image width:" + thumbWidth + ", height:" + thumbHeight + ", need save?" + needSaveThumb);
                if (needSaveThumb) {
                    saveBitmap(thumbPath, thumbnails);
                }
                if (chatMessage.getAttachment().getAntiShot() == 1) {
                    chatMessage.getAttachment().setThumbUri(thumbPath);
                } else {
                    chatMessage.getAttachment().setThumbUri(thumbPath);
                }
                // Uploaded with thumb true, so its success fills the thumbnail fields and is the
                // upload that can trigger sending an image.
                uploadFile(Uri.parse(chatMessage.getAttachment().getThumbUri()), true, chatMessage.getUniqueId());
            } else if ("file".equals(chatMessage.getType())) {
                // An image sent as a plain file gets a scaled thumbnail. When the attachment has
                // no thumbnail path, one is built in the global cache from fileName plus ".thumb".
                if (chatMessage.isImageFile()) {
                    String srcUrl = chatMessage.getAttachment().getSrcUri();
                    String thumbPath = chatMessage.getAttachment().getThumbUri();
                    if (TextUtils.isEmpty(thumbPath)) {
                        thumbPath = FileUtils.getGlobalCachePath() + fileName + ".thumb";
                    }
                    Bitmap srcBitmap = FileUtils.readBitmapFromLocalFile(srcUrl);
                    Bitmap thumbnails = null;
                    if (srcBitmap != null) {
                        ImageSize scaleSize = ImageLoadTask.calculateScaledSize(srcBitmap.getWidth(), srcBitmap.getHeight());
                        thumbnails = BitmapUtils.zoomBitmap(srcBitmap, scaleSize.getWidth(), scaleSize.getHeight());
                        thumbName = FileUtils.getFileNameByPath(thumbPath);
                        thumbHeight = thumbnails.getHeight();
                        thumbWidth = thumbnails.getWidth();
                        Logger.i("SendFileMsgHandler", "send image-file width:" + thumbWidth + ", height:" + thumbHeight);
                        try {
                            BitmapUtils.saveImage(thumbnails, thumbPath);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failed thumbnail save shows a toast and reports an error. The
                            // toast tells a missing source apart from full storage.
                            if (null != context && FileUtils.checkSdcardCapability()) {
                                Intent intent = new Intent(Constants.showToastAction);
                                File srcFile = new File(chatMessage.getAttachment().getSrcUri());
                                if (!srcFile.exists()) {
                                    intent.putExtra("toast_content_key", R.string.media_file_does_not);
                                } else {
                                    intent.putExtra("toast_content_key", R.string.sdcard_full_your_msg_can_not_display);
                                }
                                context.sendBroadcast(intent);
                            }
                            reportError();
                            return;
                        }
                        chatMessage.getAttachment().setThumbUri(thumbPath);
                    } else {
                        // If the source cannot be decoded, the message is downgraded to a plain
                        // file with an empty thumbUri. No thumbnail upload runs then, and the main
                        // upload's success alone triggers sending.
                        chatMessage.setImageFile(false);
                        chatMessage.getAttachment().setThumbUri(EmptyStrings.getEmptyString());
                    }

                    if (chatMessage.isImageFile()) {
                        uploadFile(Uri.parse(chatMessage.getAttachment().getThumbUri()), true, chatMessage.getUniqueId());
                    }
                }
            }
        }
    }

    /**
     * Marks the shared message as failed and reports it with no upload result.
     */
    private void reportError() {
        chatMessage.setStatus("error");
        callback.onSentResult(chatMessage, null);
    }

    /**
     * Stores the token in a field rather than returning it. uploadFile reads fileUploadToken right
     * after this call, so it must run before each putFile.
     */
    @Override
    protected void requestUploadToken(String sessionId, long len) {
        // This fetches the upload token for `len` bytes. The regular token is
        // requested for the local part before '@'. A TokenException from here is handled in
        // uploadFile.
        String name = chatMessage.getWith().split("@")[0];
        ServerConfig server = AppConfigManager.getInstance().getServer();
        // A null server config makes getCloudFS throw NullPointerException, which the generic
        // catch in uploadFile turns into an error. A seaweedfs token goes to the inherited
        // uploadToken, not to fileUploadToken.
        if ("seaweedfs".equals(server.getCloudFS())) {
            super.uploadToken = TokenManager.getSingleton().getSeaweedUploadTokenFromServer(sessionId, len,
                    chatType);
        } else {
            fileUploadToken = TokenManager.getSingleton().getUploadToken(name,
                    chatType, len);
        }
    }

    /**
     * Uploads one file for the message: the main file when thumb is false, a thumbnail when it is
     * true. messageId lets the listener reload the stored message to learn whether it is being
     * destroyed or is still in progress. Failures before putFile report an error and return
     * without reaching the listener.
     */
    private void uploadFile(Uri fileUri, final boolean thumb, final String messageId) {
        final boolean isEncrypt = !chatMessage.getSecurity().equals("plain");
        String filePath;
        if (FileUtils.checkPathValid(fileUri.toString())) {
            filePath = fileUri.toString();
        } else {
            filePath = fileUri.getPath();
        }

        File file = new File(filePath);
        // Length of the plain file, taken before encryption. onSuccess stores this value as the
        // attachment size, not the size of the uploaded ciphertext.
        final long fileLength = file.length();

        String filename = file.getName();

        String tag = null;
        // The remote name is the mode prefix, the current nanoTime, '_' and the local file name.
        // With mode 2 and "a.jpg" it looks like "chat_<nanos>_a.jpg". With a mode outside 1–3 the
        // tag stays null, and concatenation turns it into the text "null".
        if (mode == 1) {
            tag = "miyun_";
        } else if (mode == 2) {
            tag = "chat_";
        } else if (mode == 3) {
            tag = "channel_";
        }

        String name = tag + System.nanoTime() + "_" + filename;

        Logger.i("SendFileMsgHandler", "send file:" + name + ",size:" + fileLength);
        if (isEncrypt) {
            User u;
            // This user lookup only decides whether the upload goes ahead. The key itself comes
            // from getKeyInfo, which asks getAttachEncryptUser.
            if (mode == 1) {
                u = UserManager.getInstance().getUserMe();
            } else {
                u = UserManager.getInstance().getUserIncontacters(chatMessage.getWith());
            }

            // With no user found, the upload is abandoned and an error is reported.
            if(u == null) {
                Logger.w("SendFileMsgHandler", "do upload failed for empty user.");
                reportError();
                return;
            }

            // Every file of a message whose security is not "plain" is uploaded encrypted: the
            // receiver decrypts it with the message's key and IV.
            Logger.i("SendFileMsgHandler", "encryption the file " + file.getAbsolutePath() + " start on " + DateUtils.getCurDateStr());
            // Ciphertext is written to the global cache under the file name plus ".encr", and the
            // remote name gets the same suffix, e.g. "chat_<nanos>_a.jpg.encr".
            String encryptCachePath = FileUtils.getGlobalCachePath();
            encryptCachePath = encryptCachePath + file.getName() + ".encr";
            AKeyManager.AttachEncryptInfo info;
            // getKeyInfo caches a non-null result, so the main file, the thumbnail and later the
            // stanza body all use one key and IV.
            info = getKeyInfo();
            // Without key info (no key bundle for the peer) nothing is uploaded and an error is
            // reported.
            if (info == null) {
                Logger.w("SendFileMsgHandler", "do upload failed for empty key info.");
                reportError();
                return;
            }
            AKeyManager.getInstance().newEncryptFile(file.getAbsolutePath(), encryptCachePath, info.messageKey, info.messageIv);

            Logger.i("SendFileMsgHandler", "encryption the file " + file.getAbsolutePath() + " end on " + DateUtils.getCurDateStr());
            // From here on, fileUri points at the ciphertext, so both the token size and the
            // upload use the encrypted file.
            fileUri = Uri.parse(encryptCachePath);
            name = name + ".encr";
        }

        try {
            // The token is sized by the file actually uploaded: the ciphertext when encrypting,
            // otherwise the original.
            File actCipherFile = new File(fileUri.getEncodedPath());
            long actCipherFileSize = actCipherFile.length();

            requestUploadToken(sessionId, actCipherFileSize);
        } catch (TokenException e) {
            Logger.w("SendFileMsgHandler", "exception:" + e.mResult.toString());
            chatMessage.setStatus("error");
            final UploadResult result = new UploadResult(getStorageType());
            result.serverResult = e.mResult;
            callback.onSentResult(chatMessage, result);
            return;
        }
        catch (Exception e) {
            e.printStackTrace();
            Logger.w("SendFileMsgHandler", "we get token failed");
            chatMessage.setStatus("error");
            callback.onSentResult(chatMessage, null);
            return;
        }
        UploadParams uploadParams = new UploadParams();
        uploadParams.params = new HashMap<>();

        // Read again here and captured by the listener, so that progress events can detect a lost
        // or unauthenticated session.
        final XMPPConnection connection = ConnectionManager.getInstance().getConnection();

        Logger.i("SendFileMsgHandler", "upload file = " + fileUri.toString() + ", " + file.getName() + ", "
                + file.getParent() + ", " + fileUri.getPath());
        // Uploads under the built remote name with the token just fetched. The listener below
        // decides what each success means for this message.
        FileUploader.putFile(context, fileUploadToken, name, fileUri, uploadParams, new UploadListener() {
            // Progress is forwarded only while the stored message is still "inprogress" and the
            // session is connected and authenticated. A dropped session becomes onFailure(null); a
            // missing message, or one in any other status, is only logged.
            @Override
            public void onProcess(final long written, final long total) {
                ChatMessage message = null;
                try {
                    message = MessageManager.getInstance().getOneMessageByUniqueId(messageId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (message == null
                        || !"inprogress".equals(message.getStatus())) {
                    Logger.d("SendFileMsgHandler", "message is null or message status is not inprogress");
                } else if (connection == null || !connection.isConnected() || !connection.isAuthenticated()) {
                    onFailure(null);
                } else {
                    callback.onSentProgress(written, total);
                }
            }

            @Override
            public void onSuccess(final JSONObject response) {
                Logger.i("SendFileMsgHandler","upload file success");

                // If the message is being destroyed, the uploaded result is dropped and nothing is
                // recorded on the attachment.
                if (handleRemoteDestroy(messageId)) {
                    Logger.d("SendFileMsgHandler", "we send file message success,but we exe remote destroy,unique id is:" + messageId + ",isthumb" + thumb);
                    return;
                }

                Attachment attachMent = Attachment.loads(response);
                // uploadedBytes grows by the server-reported size of every successful upload, the
                // main file and the thumbnail alike.
                uploadedBytes += Long.parseLong(attachMent.getSize());
                fileSize = fileLength;
                // Main file: anti-shot stores its key and size in the origin fields, others store
                // the plain key. In both cases hash, MIME type, width, height and size go to the
                // main fields.
                if (!thumb) {
                    if (chatMessage.getAttachment().getAntiShot() == 1) {
                        chatMessage.getAttachment().setOriginKey(attachMent.getKey());
                        chatMessage.getAttachment().setOriginSize(String.valueOf(fileSize));
                    } else {
                        chatMessage.getAttachment().setKey(attachMent.getKey());
                    }
                    chatMessage.getAttachment().setHash(attachMent.getHash());
                    chatMessage.getAttachment().setMimeType(attachMent.getMimeType());
                    chatMessage.getAttachment().setWidth(thumbWidth + "");
                    chatMessage.getAttachment().setHeight(thumbHeight + "");
                    chatMessage.getAttachment().setSize(String.valueOf(fileSize));
                } else {
                    fileSize = fileLength;
                    // Thumbnail: for anti-shot, the blurred thumbnail's key fills both key and
                    // thumbKey, so the plain key points at the blurred copy. Otherwise the
                    // thumbnail hash and key are set.
                    if (chatMessage.getAttachment().getAntiShot() == 1) {
                        chatMessage.getAttachment().setKey(attachMent.getKey());
                        chatMessage.getAttachment().setThumbKey(attachMent.getKey());
                    } else {
                        chatMessage.getAttachment().setThumbHash(attachMent.getHash());
                        chatMessage.getAttachment().setThumbKey(attachMent.getKey());
                    }
                    chatMessage.getAttachment().setThumbSize(String.valueOf(fileSize));
                }
                // Sending waits for the last upload the type needs: the thumbnail for video, image
                // and image-file messages, and any upload for audio or a non-image file. For
                // example, an image is sent only from its thumbnail's success.
                if ((chatMessage.getType().equals("video") && thumb)
                        || (chatMessage.getType().equals("image") && thumb)
                        || (chatMessage.getType().equals("audio"))
                        || (chatMessage.getType().equals("file") && !chatMessage.isImageFile())
                        || (chatMessage.getType().equals("file") && chatMessage.isImageFile() && thumb)) {
                    ChatMessage msg = null;
                    // The message is reloaded from the unstable-chat store or the message store.
                    // If it is gone, nothing is sent; if it is being destroyed, it is hidden
                    // instead.
                    if ("unstable".equals(chatMessage.getChatType())) {
                        msg = UnStableChatManager.getIntance().getUnstableMessageByUniqueID(chatMessage.getUniqueId());
                    } else {
                        msg = MessageManager.getInstance().getOneMessageByUniqueId(chatMessage.getUniqueId());
                    }
                    if (msg != null && "on_destroy".equals(msg.getStatus())) {
                        MessageManager.getInstance().hideMessageByUniqueId(chatMessage.getUniqueId());
                        return;
                    } else if (msg == null) {
                        return;
                    }
                    // A thumbnail success sends only when uploaded shows that the main upload has
                    // already succeeded; otherwise it logs and sends nothing. uploaded is set only
                    // at the end of a main-file success, after this check.
                    if (thumb) {
                        if(uploaded) {
                            onFileUploaded();
                        }
                        else {
                            Logger.w("SendFileMsgHandler", "s-original upload failed,do nou send chat msg");
                        }
                    } else {
                        onFileUploaded();
                    }
                }

                if(!thumb) {
                    uploaded = true;
                }
            }

            // Destroyed messages are left to handleRemoteDestroy. Otherwise an error is reported
            // only when the stored message exists and is not already in "error", "send_message" or
            // "success", so messages in those states are not reported again.
            @Override
            public void onFailure(Exception ex) {
                if (ex != null) {
                    ex.printStackTrace();
                }
                else {
                    Logger.w("SendFileMsgHandler", "excep is null");
                }

                if (handleRemoteDestroy(messageId)) {
                    return;
                }
                Logger.d("SendFileMsgHandler", "we send file message failure,unique id is:"
                        + messageId + ",isthumb" + thumb);
                ChatMessage msg = MessageManager.getInstance().getOneMessageByUniqueId(messageId);
                if (msg != null
                        && !"error".equals(msg.getStatus())
                        && !"send_message".equals(msg.getStatus())
                        && !"success".equals(msg.getStatus())) {
                    chatMessage.setStatus("error");
                    callback.onSentResult(chatMessage, null);
                }
            }
        });
    }

    /**
     * Picks the user whose key encrypts attachments: yourself for a message to your own JID,
     * otherwise the user found by the local part before '@'. getKeyInfo relies on it.
     */
    @Override
    protected User getAttachEncryptUser() {
        if(UserManager.getInstance().isUserMebyJID(chatMessage.getWith())) {
            return UserManager.getInstance().getUserMe();
        }
        else {
            return UserManager.getInstance().getUserInfoByName(chatMessage.getWith().split("@")[0]);
        }
    }

    /**
     * Returns true when the caller should stop. A stored message in status "on_destroy" gets the
     * remote-destroy read status in storage and on the shared message, which is then reported. A
     * stored message with no unique id falls back to the unstable-chat store: found means
     * continue, not found means stop. No stored message means continue.
     */
    private boolean handleRemoteDestroy(String uniqueID) {
        boolean done = true;

        ChatMessage msg = MessageManager.getInstance().getOneMessageByUniqueId(uniqueID);
        if (msg != null && uniqueID.equals(msg.getUniqueId())
                            && "on_destroy".equals(msg.getStatus())) {
            // The shared chatMessage is updated and reported, not the stored copy, so the callback
            // receives the handler's own object.
            msg = chatMessage;
            MessageManager.getInstance().updateReadStatusByUniqueId(uniqueID, "remote_destory_status");
            msg.setReadStatus("remote_destory_status");
            msg.setStatus("on_destroy");
            callback.onSentResult(msg, null);
        } else if (msg != null && msg.getUniqueId() == null) {
            msg = UnStableChatManager.getIntance().getUnstableMessageByUniqueID(uniqueID);
            if (msg == null) {
                Logger.i("SendFileMsgHandler", " msg is null");
            } else {
                done = false;
            }
        }
        else {
            done = false;
        }

        return done;
    }

    /**
     * Builds and sends the stanza on an RxJava io thread through a zero-delay timer, so the upload
     * callback that calls it returns at once. On success the status becomes "inprogress", not
     * success.
     */
    @Override
    protected void onFileUploaded() {
        io.reactivex.Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(tick -> {

            try {
                xmppMessage = null;
                final String uniqueID = chatMessage.getUniqueId();
                // A message that is already being destroyed is burned locally and deleted from
                // storage instead of being sent.
                if (MessageManager.isInDestroy(uniqueID)) {
                    BurnAfterReadEvent event = new BurnAfterReadEvent(chatMessage);
                    EventBusUtils.sendEvent(event);
                    MessageManager.getInstance().delMessageByUniqueId(uniqueID);
                    Logger.w("SendFileMsgHandler", "you destroy msg so we burn it and del it in db:" + uniqueID);
                    return;
                }
                // The inherited attachment field is used if set, otherwise the message's own. With
                // neither, nothing is sent or reported.
                if (attachment == null) {
                    attachment = chatMessage.getAttachment();
                    if(attachment == null) {
                        Logger.i("SendFileMsgHandler", "error msg do not continue");
                        return;
                    }
                }
                Message msg = new Message();
                msg.setType(Message.Type.chat);
                // The stanza carries its data as properties: id, a control type, times, peer,
                // destroy flag, source device, chat type and security.
                MessageManager.addProperty(msg, "message.prop.id", uniqueID);
                MessageManager.addProperty(msg, "message.prop.type", "message.prop.type.ctrl");
                MessageManager.addProperty(msg, "message.prop.time", chatMessage.getTime());
                MessageManager.addProperty(msg, "message.prop.timestamp", chatMessage.getTimestamp());
                String withName;
                String with = chatMessage.getWith();
                // The assistant peer is named by the same "customerservice." domain rule that
                // execute uses.
                if(AKeyChatUtils.isAKeyAssistant(with)) {
                    withName = "customerservice." + with.split("@")[1];
                }
                else {
                    withName = with;
                }
                MessageManager.addProperty(msg, "message.prop.with", withName);
                MessageManager.addProperty(msg, "message.prop.destroy", chatMessage.getDestroy());

                // The resource after '/' in the full JID is sent as the source device; a JID
                // without a resource adds no such property.
                String fullJid = ConnectionManager.getInstance().getConnection().getUser().toString();
                if(fullJid.contains("/")) {
                    MessageManager.addProperty(msg, "message.prop.source_device", fullJid.split("/")[1]);
                }

                MessageManager.addProperty(msg, "message.prop.chattype", chatMessage.getChatType());

                String refUid = attachment.getRefUid();
                String refSrc = attachment.getRefSrc();
                String refBody = attachment.getRefBody();
                String refMsgType = attachment.getRefMsgType();
                byte[] refMsgHead = attachment.getRefMsgHead();

                final boolean isEncrypt = !"plain".equals(chatMessage.getSecurity());

                MessageManager.addProperty(msg, "message.prop.security", chatMessage.getSecurity());
                String encodeMsgRefBody = null;
                String encodeMsgRefOriginalHead = null;
                // When encrypted, the key type defaults to "akey.sw" and the version is 1.
                // encryptAttachment returns the ciphertext body first, then optionally the encoded
                // reference body and reference head; a shorter array leaves those null.
                if (isEncrypt) {
                    String aKey = chatMessage.getAKeyType();
                    if (TextUtils.isEmpty(aKey)) {
                        aKey = "akey.sw";
                    }
                    MessageManager.addProperty(msg, "message.prop.akey", aKey);
                    MessageManager.addProperty(msg, "message.prop.encryptVer", 1L);
                    String json = "";
                    json = attachment.dumps(false);
                    Logger.i("SendFileMsgHandler", "before sending size:" + json);
                    AKeyManager.AttachEncryptInfo info;
                    info = getKeyInfo();
                    String out[];
                    out = AKeyManager.getInstance().encryptAttachment(info, json, refBody, refMsgHead, chatMessage);
                    if (out == null) {

                        chatMessage.setStatus("error");
                        callback.onSentResult(chatMessage, null);
                        Logger.w("SendFileMsgHandler", "encrypted data is null");
                        return;
                    }

                    msg.setBody(out[0]);
                    int outSize = out.length;
                    if (outSize > 1) {
                        encodeMsgRefBody = out[1];
                    }
                    if (outSize > 2) {
                        encodeMsgRefOriginalHead = out[2];
                    }

                } else {
                    // When plain, the body is the attachment JSON and the reference body is sent
                    // as is.
                    msg.setBody(chatMessage.getAttachment().dumps(false));
                    if (!TextUtils.isEmpty(refBody)) {
                        encodeMsgRefBody = refBody;
                    }
                }

                // Reference properties are added only when uid, source and body are all non-empty;
                // the original head is optional.
                if (!TextUtils.isEmpty(refUid) && !TextUtils.isEmpty(refSrc) && !TextUtils.isEmpty(refBody)) {
                    MessageManager.addProperty(msg, "message.prop.ref_uid", refUid);
                    MessageManager.addProperty(msg, "message.prop.ref_src", refSrc);
                    MessageManager.addProperty(msg, "message.prop.ref_body", encodeMsgRefBody);
                    MessageManager.addProperty(msg, "message.prop.ref_original_msg_type", refMsgType);
                    if (!TextUtils.isEmpty(encodeMsgRefOriginalHead)) {
                        MessageManager.addProperty(msg, "message.prop.ref_original_msg_head", encodeMsgRefOriginalHead);
                    }

                }

                Logger.w("SendFileMsgHandler", "mSendMsg the getTime is " + chatMessage.getTime());
                String type = chatMessage.getType();
                MessageManager.addProperty(msg, "message.prop.ctrl.msgtype", type);
                // The stanza id is the message's unique id.
                msg.setStanzaId(chatMessage.getUniqueId());
                // Unstable-chat messages also carry the owner and the id of the currently active
                // unstable session.
                if ("unstable".equals(chatMessage.getChatType())) {
                    Logger.i("SendFileMsgHandler", "is unstable msg");
                    MessageManager.addProperty(msg, "message.prop.unstablechatowner", chatMessage.getUnStableChatOwner());
                    MessageManager.addProperty(msg, "message.prop.unstable.sessionid",
                            UnStableChatManager.getIntance().getmActiveUnstableChatID());
                }

                // The source path is checked just before sending, srcUri even for anti-shot. If it
                // is invalid, a toast event is posted and the message fails.
                final boolean pathValid =
                        FileUtils.checkPathValid(chatMessage.getAttachment().getSrcUri());
                if (!pathValid) {
                    EventBusUtils.sendEvent((ToastEvents.newToastEvent(StringUtils2
                            .getStrByResId(R.string.media_file_does_not))));
                    chatMessage.setStatus("error");
                    callback.onSentResult(chatMessage, null);
                    return;
                }

                // Storage properties are added by the inherited addStorageProperty, based on the
                // message type.
                addStorageProperty(msg, type);

                msg.setTo(remoteJid);

                xmppMessage = msg;
                // This uses the connection field from execute. If that field is null, sendStanza
                // throws after xmppMessage is set, so the stanza is queued for offline resend.
                connection.sendStanza(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.w("SendFileMsgHandler", "send file msg error");
                // A failure while building reports an error. A failure while sending queues the
                // stanza for offline resend.
                if (xmppMessage == null) {
                    reportError();
                    return;
                }
                MessageReliabilityWorker.getInstance().addOFFLineMessage(xmppMessage);
                return;
            }

            chatMessage.setStatus("inprogress");
            callback.onSentResult(chatMessage, null);
        });
    }

    /**
     * Computed from the source path and getAttachEncryptUser the first time, then cached in
     * keyInfo. A null result is not cached, so the next call tries again.
     */
    @Override
    protected AKeyManager.AttachEncryptInfo getKeyInfo() {
        if (keyInfo == null) {
            String file = chatMessage.getAttachment().getSrcUri();

            keyInfo = AKeyManager.getInstance().getSingleAttachEncryptInfo(getAttachEncryptUser(), file);

        }

        Logger.i("SendFileMsgHandler", "check att-info:" + keyInfo);

        return keyInfo;
    }
}
