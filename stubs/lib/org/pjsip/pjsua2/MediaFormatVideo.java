/* Stand-in for the PJSIP pjsua2 SWIG binding (native SIP stack, not available here): only the members the app calls. */
package org.pjsip.pjsua2;

public class MediaFormatVideo {
    private long width;
    private long height;
    private long fpsNum;

    public void setWidth(long width) {
        this.width = width;
    }

    public void setHeight(long height) {
        this.height = height;
    }

    public void setFpsNum(long fpsNum) {
        this.fpsNum = fpsNum;
    }
}
