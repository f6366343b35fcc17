package ak.smallvideo;

import com.mabeijianxi.smallvideorecord2.f;

public class SmallVideoInitializer {
    /**
     * Static helper. The path is passed to f as given, before f.initialize runs.
     */
    public static void initSmallVideo(String path) {
        f.setVideoCachePath(path);
        f.initialize(true, null);
    }
}
