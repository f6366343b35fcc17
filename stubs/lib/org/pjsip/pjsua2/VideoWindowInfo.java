/* Stand-in for the PJSIP pjsua2 SWIG binding (native SIP stack, not available here): only the members the app calls. */
package org.pjsip.pjsua2;

public class VideoWindowInfo {
    private final MediaSize size = new MediaSize();

    public int getRenderDeviceId() {
        return 0;
    }

    public boolean getIsNative() {
        return false;
    }

    public MediaSize getSize() {
        return size;
    }
}
