/* Stand-in for the PJSIP pjsua2 SWIG binding (native SIP stack, not available here): only the members the app calls. */
package org.pjsip.pjsua2;

public class VideoWindow {
    private VideoWindowHandle window;
    private final VideoWindowInfo info = new VideoWindowInfo();

    public VideoWindow(int winId) {
    }

    public void setWindow(VideoWindowHandle win) throws Exception {
        this.window = win;
    }

    public VideoWindowInfo getInfo() throws Exception {
        return info;
    }
}
