package app.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * The ringer of an incoming unstable (burn-after-reading) chat call: plays a ringtone until
 * stopped. Not a view, whatever the name says.
 */
public class PhotoItemView {

    private static final String TAG = "PhotoItemView";

    private final Context context;
    private Ringtone ringtone;

    public PhotoItemView(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Starts ringing the tone at uri (ownerFlag tells who started the chat, for the log). */
    public synchronized void ring(String ownerFlag, String uri) {
        stopRing();
        ringtone = RingtoneManager.getRingtone(context, Uri.parse(uri));
        if (ringtone == null) {
            Logger.w(TAG, "no ringtone at " + uri);
            return;
        }
        ringtone.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        Logger.i(TAG, "ring for " + ownerFlag);
        ringtone.play();
    }

    public synchronized void stopRing() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }
}
