package org.pjsip.pjsua2.app;

import android.content.Context;
import android.content.SharedPreferences;

import cn.tee3.avd.MVideo;

/**
 * Settings of the video conference engine: which camera to publish, the default capture
 * resolution, the video codec priority and whether the data channel prefers TCP. Read from the
 * app's preferences once init has been called; defaults until then.
 */
public class N2MSetting {

    private static final String PREFS = "n2m_setting";

    private static final N2MSetting INSTANCE = new N2MSetting();

    private SharedPreferences prefs;

    private N2MSetting() {
    }

    public static N2MSetting getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        if (prefs == null) {
            prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }
    }

    private synchronized String get(String key, String def) {
        return prefs == null ? def : prefs.getString(key, def);
    }

    /**
     * The front camera unless "back" is set.
     */
    public MVideo.CameraType getCurrCameraType() {
        return "back".equals(get("camera_type", "front")) ? MVideo.CameraType.back : MVideo.CameraType.front;
    }

    public String getVideoResolutionOption() {
        return get("video_resolution", "640x480");
    }

    public String getVideoCodecOption() {
        return get("video_codec", "h264");
    }

    public String getDataChannelNetOption() {
        return get("data_channel_tcp", "false");
    }
}
