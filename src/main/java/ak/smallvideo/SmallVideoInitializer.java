package ak.smallvideo;

import com.mabeijianxi.smallvideorecord2.JianXiCamera;

public class SmallVideoInitializer {
    /**
     * Static helper. The path is passed to JianXiCamera as given, before JianXiCamera.initialize runs.
     */
    public static void initSmallVideo(String path) {
        JianXiCamera.setVideoCachePath(path);
        JianXiCamera.initialize(true, null);
    }
}
