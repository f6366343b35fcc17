/* Stand-in for the PJSIP pjsua2 SWIG binding (native SIP stack, not available here): only the members the app calls. */
package org.pjsip.pjsua2;

public class CallInfo {
    private final CallMediaInfoVector media = new CallMediaInfoVector();

    public pjsip_inv_state getState() {
        return pjsip_inv_state.PJSIP_INV_STATE_NULL;
    }

    public String getStateText() {
        return "";
    }

    public pjsip_role_e getRole() {
        return pjsip_role_e.PJSIP_ROLE_UAC;
    }

    public pjsip_status_code getLastStatusCode() {
        return pjsip_status_code.PJSIP_SC_NULL;
    }

    public String getLastReason() {
        return "";
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }
}
