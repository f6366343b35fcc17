/* Stand-in for the PJSIP pjsua2 SWIG binding (native SIP stack, not available here): only the members the app calls. */
package org.pjsip.pjsua2;

public class VideoPreview {
    private final VideoWindow videoWindow = new VideoWindow(0);

    public VideoPreview(int devId) {
    }

    public void start(VideoPreviewOpParam param) throws Exception {
    }

    public void stop() throws Exception {
    }

    public VideoWindow getVideoWindow() throws Exception {
        return videoWindow;
    }
}
