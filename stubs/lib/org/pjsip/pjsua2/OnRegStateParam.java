/* Stand-in for the PJSIP pjsua2 SWIG binding (native SIP stack, not available here): only the members the app calls. */
package org.pjsip.pjsua2;

public class OnRegStateParam {
    public pjsip_status_code getCode() {
        return pjsip_status_code.PJSIP_SC_NULL;
    }

    public String getReason() {
        return "";
    }

    public long getExpiration() {
        return 0;
    }
}
