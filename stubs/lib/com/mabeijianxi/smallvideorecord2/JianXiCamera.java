/* Stand-in for JianXiCamera of the small-video-record2 library (native FFmpeg recorder, not available here): only the members the app calls. */
package com.mabeijianxi.smallvideorecord2;

public class JianXiCamera {
    private static String videoCachePath;

    public static void setVideoCachePath(String path) {
        videoCachePath = path;
    }

    public static void initialize(boolean isDebug, String logPath) {
    }
}
