/*
 * Downloads chat-message attachments on a cached thread pool, one DownloadTask per key, and
 * reports progress, decryption, success and failure to the UI by posting Android Messages through
 * a DownloadFileHandler. Tasks and handlers live in two SparseArrays keyed by key.hashCode(), and
 * both are guarded by the static downloadTasks lock. The add methods register the handler before
 * creating the task because the task looks up its handler at construction. A finished, failed or
 * rejected task removes both entries itself, while the stop methods only set a flag that the next
 * progress callback checks. Files are downloaded into a temp file under the user file path, which
 * is then renamed, or decrypted when the message is encrypted.
 */
package app.im.sdk.manager;

import app.im.module.ChatMessage;
import app.im.module.DownloadFileHandler;
import app.im.module.DownloadInfo;
import app.im.module.User;
import ak.im.ui.view.contract.DownloadProgressView;
import app.utils.BitmapUtils;
import app.utils.DateUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import ak.messaging.ReceiveListener;

import android.app.Activity;
import android.os.Message;
import android.util.SparseArray;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileDownloadManager {

    /**
     * Static, so it is shared by every instance; it is also the lock object for the notifiers
     * array.
     */
    private static final SparseArray<DownloadTask> downloadTasks;
    private static final ExecutorService executor;
    
    static {
        executor = Executors.newCachedThreadPool();
        downloadTasks = new SparseArray<>();
    }
    /**
     * Keyed like the tasks. Each task keeps the handler reference it looked up, so removing an
     * entry here does not stop that task from posting.
     */
    private SparseArray<DownloadFileHandler> notifiers = new SparseArray<>();

    /**
     * The handler is looked up, and the cleanup is done, under message.getUniqueId(), so the key
     * that callers pass is expected to be that id. The single-argument constructor leaves fileType
     * at 0.
     */
    class DownloadTask implements Runnable {

        ChatMessage message;
        DownloadFileHandler notifier;
        int fileType;
        private boolean cancelled = false;

        public DownloadTask( ChatMessage message) {
            this.message = message;
            this.notifier = getNotifier(message.getUniqueId());
        }

        public DownloadTask( ChatMessage message,int fiType ) {
            this.message = message;
            this.notifier = getNotifier(message.getUniqueId());
            this.fileType = fiType;
        }

        /**
         * Only sets the flag; nothing is stopped until the next onRecvProgress call.
         */
        public void cancel(boolean mayInterruptIfRunning) {
            cancelled = true;
        }

        @Override
        public void run() {
            String key = message.getAttachment().getKey();
            String imgUrl= null;
            try {
                // Encodes the key as UTF-8 and replaces the "+" that form encoding uses for spaces
                // with %20, e.g. "a b.pdf" gives "a%20b.pdf".
                imgUrl = FileUtils.getDownloadUrlByKey(URLEncoder.encode(key, "UTF-8").replaceAll("\\+", "%20"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Logger.i("DownloadFileManager", "downloading file from url:" + imgUrl);

            // getName drops directory parts, e.g. "../docs/x.pdf" gives "x.pdf", so the final path
            // stays directly under the user file directory. Names left empty, "." or ".." are
            // rejected.
            final String fileName = new File(message.getAttachment().getFilename()).getName();
            if (fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
                Logger.w("DownloadFileManager", "illegal file name:" + message.getAttachment().getFilename());
                // A rejected name is marked undownload, a what 5 message with 1/1 progress is
                // posted, and the handler and task are removed.
                message.getAttachment().setFileStatus("undownload");
                message.setStatus("undownload");
                Message msg = Message.obtain();
                msg.what = 5;
                DownloadInfo info = new DownloadInfo(1, 1,
                        fileType,message.getUniqueId());
                info.what = msg.what;
                msg.obj = info;
                notifier.sendMessage(msg);
                removeNotifier(message.getUniqueId());
                removeTask(message.getUniqueId());
                return;
            }
            // For "x.pdf" the temp name is "x.pdf.dltmp", or "x.pdf.encr.dltmp" when encrypted;
            // the final path uses the plain name.
            String tempName = "encryption".equals(message.getSecurity()) ? fileName + ".encr" : fileName;
            tempName += ".dltmp";
            final String filePath = FileUtils.getUserFilePath() + fileName;
            final String tempPath = FileUtils.getUserFilePath() + tempName;
            final String accessToken = AppConfigManager.getInstance().getAccessToken();

            // The attachment size string is parsed here, so a non-numeric size throws before any
            // transfer starts.
            BitmapUtils.getFileSrcFromUrl(imgUrl, Long.parseLong(message.getAttachment().getSize()), 15000, new ReceiveListener() {
                // Starts at 0, so a first callback at 0% is not posted.
                int lastPercent;

                @Override
                public boolean onRecvProgress(long cur, long total) {
                    boolean userCanceled = false;
                    if (!cancelled) {
                        Message progressMsg = Message.obtain();
                        progressMsg.what = 2;
                        DownloadInfo info = new DownloadInfo(cur, total,
                                fileType,message.getUniqueId());
                        info.what = progressMsg.what;
                        progressMsg.obj = info;

                        // Out-of-range values are only logged, and the percent is still computed.
                        if (cur < 0 || total < 0 || cur > total) {
                            Logger.w("DownloadFileManager", "illegal cur or total," + cur + "," + total);
                        }
                        // The percent is truncated, e.g. cur 512 of total 2048 gives 25. Repeated
                        // values are skipped, so a message is posted only when the whole percent
                        // changes.
                        int percent = (int) (((float) cur / (float) total) * 100);

                        /* 只有进度变化时再回调给UI */
                        if (lastPercent != percent) {
                            lastPercent = percent;
                            info.progress = lastPercent;
                            notifier.sendMessage(progressMsg);
                        }
                    } else {
                        // Once cancelled, every later callback deletes tempPath and returns true.
                        Logger.i("DownloadFileManager", "has stoped");
                        FileUtils.deleteFile(tempPath);
                        userCanceled = true;
                    }
                    return userCanceled;
                }

                @Override
                public void onRecvResult(boolean success) {
                    if (success) {
                        Logger.i("DownloadFileManager", "download sucess");
                        long length = Long.parseLong(message.getAttachment().getSize());
                        Logger.i("DownloadFileManager", "before dec file path:" + tempPath + ",origin size:" + length);
                        // The encrypted path posts what 4 and saves the file_decryping status
                        // before decrypting the temp file into the final path with the sender's
                        // key owner.
                        if (message.getSecurity().equals("encryption")) {
                            Message decryptingMsg = Message.obtain();
                            decryptingMsg.what = 4;
                            DownloadInfo info = new DownloadInfo(1, 1,
                                    fileType,message.getUniqueId());

                            info.what = decryptingMsg.what;
                            decryptingMsg.obj = info;
                            notifier.sendMessage(decryptingMsg);

                            message.getAttachment().setFileStatus("file_decryping");
                            MessageManager.getInstance().updateRecvFileSrcUriOrDownloadStatus(message.getUniqueId(), message.getAttachment());
                            Logger.i("DownloadFileManager", "decrypt audio file start on " + DateUtils.getCurDateStr());
                            // The sender id is the part of the from address before "@"; when it
                            // equals our own username, the local user is used.
                            String[] strings = message.getFrom().split("@");
                            User user;
                            String senderId = strings[0];
                            if (AppConfigManager.getInstance().getUsername().equals(senderId)) {
                                user = UserManager.getInstance().getUserMe();
                            } else {
                                user = UserManager.getInstance().getUserInfoByName(senderId);
                            }
                            // Either key exception counts as failure. The temp file is deleted
                            // only after a successful decryption and is kept otherwise.
                            try {
                                success = AKeyManager.getInstance().decryptNewAndOldEncryptedFile(user,length, tempPath, filePath, message);
                            } catch (AKeyManager.NoWorkingAKey e) {
                                e.printStackTrace();
                                success = false;
                            } catch (AKeyManager.NoUser e) {
                                e.printStackTrace();
                                success = false;
                            }
                            if (success) {
                                FileUtils.deleteFile(tempPath);
                            }
                            Logger.i("DownloadFileManager", "decrypt  file end on " + DateUtils.getCurDateStr());
                        } else {
                            // Unencrypted files are moved from the temp name to the final path.
                            new File(tempPath).renameTo(new File(filePath));
                        }
                        Logger.i("DownloadFileManager", "final file save path:" + filePath);
                        message.getAttachment().setSrcUri(filePath);
                    }
                    // Both statuses follow the final success value, which includes the decryption
                    // result.
                    message.getAttachment().setFileStatus(success?"download":"undownload");
                    message.setStatus(success?"download":"undownload");
                    if ("unstable".equals(message.getChatType())) {
                        UnStableChatManager.getIntance().updateFileMsgStatus(message.getUniqueId(),message.getStatus());
                    }

                    // On success the new uri and status are saved; on failure the stop-download
                    // flag is set instead.
                    if (success){
                        MessageManager.getInstance().updateRecvFileSrcUriOrDownloadStatus(message.getUniqueId(), message.getAttachment());
                    }else{
                        AppConfigManager.getInstance().setIsstopdownloadover(true);
                    }
                    Message msg = Message.obtain();
                    // The final message is what 3 on success and what 5 on failure, and its remark
                    // carries the final path either way. Removing the task afterwards lets the
                    // same key be downloaded again.
                    msg.what = success ? 3 : 5;
                    DownloadInfo info = new DownloadInfo(1, 1,
                            fileType,message.getUniqueId());
                    info.what = msg.what;
                    info.remark = filePath;
                    msg.obj = info;
                    notifier.sendMessage(msg);
                    removeNotifier(message.getUniqueId());
                    removeTask(message.getUniqueId());
                }
            }, tempName, accessToken);
        }
    }

    public static FileDownloadManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder{
        private static FileDownloadManager INSTANCE = new FileDownloadManager();
    }

    /**
     * Nothing starts when a task for the key already exists. The Future returned by submit is
     * discarded, so cancelling works only through the task's flag.
     */
    public void addDownloadFileRunnable(ChatMessage message, String key, Activity activity,String path,int fileType) {
        DownloadTask task = findTask(key);
        if (task == null) {
            Logger.i("DownloadFileManager", "addDownloadFileRunnable");
            DownloadFileHandler notifier = new DownloadFileHandler(key, activity);
            putNotifier(notifier,key);
            
            task = new DownloadTask(message ,fileType);
            putTask(key, task);
            executor.submit(task, key);
        } else {
            Logger.i("DownloadFileManager", "tag:" + key + " isRunning");
        }
    }

    /**
     * Same flow with a view-based handler and fileType left at 0.
     */
    public void addDownloadFileRunnable(ChatMessage message, String key, DownloadProgressView view) {        
        
        DownloadTask task = findTask(key);
        if (task == null) {
            Logger.i("DownloadFileManager", "addDownloadFileRunnable");
            DownloadFileHandler notifier = new DownloadFileHandler(key, view);
            putNotifier(notifier,key);
            
            task = new DownloadTask(message);
            putTask(key, task);
            executor.submit(task, key);
        } else {
            Logger.i("DownloadFileManager", "tag:" + key + " isRunning");
        }
    }
    
    /**
     * Attaches the view to each handler registered at this moment; handlers added later do not get
     * it from this call.
     */
    public void registerUI(DownloadProgressView v){
        synchronized (downloadTasks) {
            if (notifiers != null) {
                int size = notifiers.size();
                for (int i = 0; i < size; i++) {
                    DownloadFileHandler handler = notifiers.get(notifiers.keyAt(i));
                    if (handler != null) {
                        handler.registerView(v);
                    }
                }
            }
        }
    }

    /**
     * Detaches the view from each handler registered at this moment.
     */
    public void unregisterUI(DownloadProgressView v){
        synchronized (downloadTasks) {
            if (notifiers != null) {
                int size = notifiers.size();
                for (int i = 0; i < size; i++) {
                    DownloadFileHandler handler = notifiers.get(notifiers.keyAt(i));
                    if (handler != null) {
                        handler.unregisterView(v);
                    }
                }
            }
        }
    }

    private DownloadTask findTask(String tag) {
        synchronized (downloadTasks) {
            return downloadTasks.get(tag.hashCode());
        }
    }
    
    private DownloadTask findTaskByHash(int keyhash) {
        synchronized (downloadTasks) {
            return downloadTasks.get(keyhash);
        }
    }

    private void removeTask(String tag) {
        synchronized (downloadTasks) {
            downloadTasks.remove(tag.hashCode());
        }
    }

    private void clearTasks() {
        synchronized (downloadTasks) {
            downloadTasks.clear();
        }
    }

    private void putTask(String tag, DownloadTask task) {
        synchronized (downloadTasks) {
            downloadTasks.put(tag.hashCode(), task);
        }
    }

    public boolean isDownloading(String key) {
        return findTask(key) != null;
    }

    /**
     * Both entries are removed at once, so isDownloading turns false immediately, while the
     * running task stops at its next progress callback and deletes its temp file.
     */
    public void stopDownloadingFile(String key) {
        synchronized (downloadTasks) {
            if (findTask(key) != null) {
                Logger.i("DownloadFileManager", "stopDownloadingFile");
                findTask(key).cancel(true);
                removeTask(key);
                removeNotifier(key);
            }
        }
    }

    /**
     * Cancels each registered task, then empties both arrays under the same lock.
     */
    public void stopallDownloadingFile() {
        synchronized (downloadTasks) {
            for (int i = 0; i < downloadTasks.size(); i++) {
                int key = downloadTasks.keyAt(i);
                if(findTaskByHash(key) != null) {
                    findTaskByHash(key).cancel(true);
                }
            }
            clearNotifiers();
            clearTasks();
        }
    }

    /**
     * Because downloadTasks is static, constructing any instance cancels and drops every task
     * still registered; the singleton holder does this on the first getInstance.
     */
    public FileDownloadManager() {
        stopallDownloadingFile();
    }

    private void putNotifier(DownloadFileHandler notifier, String key) {
        synchronized (downloadTasks) {
            notifiers.put(key.hashCode(), notifier);
        }
    }
    
    private DownloadFileHandler getNotifier(String key) {
        synchronized (downloadTasks) {
            return notifiers.get(key.hashCode());
        }
    }
    
    private void removeNotifier(String key) {
        synchronized (downloadTasks) {
            notifiers.remove(key.hashCode());
        }
    }
    
    private void clearNotifiers() {
        synchronized (downloadTasks) {
            notifiers.clear();
        }
    }

}
