/* Stand-in for the PJSIP pjsua2 SWIG binding (native SIP stack, not available here): only the members the app calls. */
package org.pjsip.pjsua2;

/**
 * Stores each NAT, STUN, ICE and TURN setting in a field nothing reads; pjsua2 applies them to the
 * account.
 */
public class AccountNatConfig {
    private pjsua_stun_use sipStunUse;
    private pjsua_stun_use mediaStunUse;
    private boolean iceEnabled;
    private int contactRewriteUse;
    private int viaRewriteUse;
    private boolean turnEnabled;
    private String turnServer;
    private pj_turn_tp_type turnConnType;

    public void setSipStunUse(pjsua_stun_use sipStunUse) {
        this.sipStunUse = sipStunUse;
    }

    public void setMediaStunUse(pjsua_stun_use mediaStunUse) {
        this.mediaStunUse = mediaStunUse;
    }

    public void setIceEnabled(boolean iceEnabled) {
        this.iceEnabled = iceEnabled;
    }

    public void setContactRewriteUse(int contactRewriteUse) {
        this.contactRewriteUse = contactRewriteUse;
    }

    public void setViaRewriteUse(int viaRewriteUse) {
        this.viaRewriteUse = viaRewriteUse;
    }

    public void setTurnEnabled(boolean turnEnabled) {
        this.turnEnabled = turnEnabled;
    }

    public void setTurnServer(String turnServer) {
        this.turnServer = turnServer;
    }

    public void setTurnConnType(pj_turn_tp_type turnConnType) {
        this.turnConnType = turnConnType;
    }
}
