/* Stand-in for the PJSIP pjsua2 SWIG binding (native SIP stack, not available here): only the members the app calls. */
package org.pjsip.pjsua2;

public enum pj_turn_tp_type {
    PJ_TURN_TP_UDP(17);

    private final int swigValue;

    pj_turn_tp_type(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }
}
