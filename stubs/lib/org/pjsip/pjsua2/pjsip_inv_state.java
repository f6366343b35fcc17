/* Stand-in for the PJSIP pjsua2 SWIG binding (native SIP stack, not available here): only the members the app calls. */
package org.pjsip.pjsua2;

public enum pjsip_inv_state {
    PJSIP_INV_STATE_NULL(0),
    PJSIP_INV_STATE_EARLY(2),
    PJSIP_INV_STATE_CONNECTING(3),
    PJSIP_INV_STATE_CONFIRMED(4),
    PJSIP_INV_STATE_DISCONNECTED(5);

    private final int swigValue;

    pjsip_inv_state(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }
}
