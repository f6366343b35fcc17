/* Stand-in for the PJSIP pjsua2 SWIG binding (native SIP stack, not available here): only the members the app calls. */
package org.pjsip.pjsua2;

public class CallMediaInfo {
    public pjmedia_type getType() {
        return pjmedia_type.PJMEDIA_TYPE_NONE;
    }

    public pjsua_call_media_status getStatus() {
        return pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
    }

    public int getVideoIncomingWindowId() {
        return 0;
    }

    public int getVideoCapDev() {
        return 0;
    }
}
