/* Stand-in for the PJSIP pjsua2 SWIG binding (native SIP stack, not available here): only the members the app calls. */
package org.pjsip.pjsua2;

public class MediaSize {
    public long getW() {
        return 0;
    }

    public long getH() {
        return 0;
    }
}
