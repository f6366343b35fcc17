/*
 * Downloads a chat message's audio attachment in the background and writes the updated message
 * back, keeping at most one running task per attachment key. The static downloadAudio entry point
 * skips messages that have no attachment, already have an existing local file, or lack a download
 * key. It then consults a static key-to-task map, so a second request for a download that is still
 * running is dropped. The background step downloads the file and saves the message through the
 * unstable-chat or the normal manager, depending on chat type; onDownloadFinished then removes the
 * key from the map.
 */
package ak.im.task;

import app.im.module.Attachment;
import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.UnStableChatManager;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.StringUtils2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DownloadAudioTask extends AsyncTask<Void, Void, Void> {

    private static final String tag = DownloadAudioTask.class.getSimpleName();

    /**
     * Shared by every call. It is touched in downloadAudio, which calls execute and so must run on
     * the UI thread, and in onPostExecute, which AsyncTask also runs there.
     */
    private static Map<String, DownloadAudioTask> pendingTasks = new HashMap<>();

    private Context context;
    private ChatMessage message;
    private Attachment attachment;

    @Override
    protected Void doInBackground(Void... params) {
        return downloadInBackground(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        onDownloadFinished(result);
    }

    /**
     * Private constructor: tasks are created only through downloadAudio.
     */
    private DownloadAudioTask() {
    }

    public static void downloadAudio(Context context, ChatMessage chatMessage) {
        if (chatMessage == null) {
            return;
        }
        Attachment attachment = chatMessage.getAttachment();
        if (attachment == null) {
            return;
        }
        String key = attachment.getKey();
        String localFileUri = attachment.getSrcUri();
        // Example: an empty srcUri with key "k1" starts a download; a srcUri pointing at an
        // existing file does nothing; a missing key does nothing, whatever the state of the file.
        if ((StringUtils2.isEmptyString(localFileUri) || !FileUtils.isFileExist(localFileUri)) && !StringUtils2.isEmptyString(key)) {
            Logger.d(tag, "downloadAudio: begin download audio...");
            DownloadAudioTask task = pendingTasks.get(key);
            // A task for this key that is no longer RUNNING is replaced by a new one.
            if (task != null && task.getStatus().equals(Status.RUNNING)) {
                Logger.w(tag, "downloadAudio: task was running : " + key);
            } else {
                task = new DownloadAudioTask();
                task.setContext(context);
                task.setMessage(chatMessage);
                task.execute();
                // Registered after execute; this overwrites any finished task stored under the
                // same key.
                pendingTasks.put(key, task);
                Logger.i(tag, "downloadAudio: new task : " + key);
            }
        }
    }


    protected Void downloadInBackground(Void... params) {
        // Captured here so that onDownloadFinished removes the same key that downloadAudio
        // registered.
        attachment = this.message.getAttachment();
        FileUtils.downloadAudioAttachment(this.message);
        // Chat type "unstable" sends the update to UnStableChatManager; every other type goes to
        // MessageManager.
        if ("unstable".equals(message.getChatType()))
            UnStableChatManager.getIntance().updateUnStableIMMessage(message);
        else
            MessageManager.getInstance().updateIMMessage(message);
        return null;
    }

    protected void onDownloadFinished(Void result) {
        Log.d(tag, String.format("onPostExecute: task completed: key=%s", attachment.getKey()));
        pendingTasks.remove(this.attachment.getKey());
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setMessage(ChatMessage message) {
        this.message = message;
    }
}
