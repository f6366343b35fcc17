/* Stand-in for the PJSIP pjsua2 SWIG binding (native SIP stack, not available here): only the members the app calls. */
package org.pjsip.pjsua2;

public class AccountMediaConfig {
    private pjmedia_srtp_use srtpUse;

    public void setSrtpUse(pjmedia_srtp_use srtpUse) {
        this.srtpUse = srtpUse;
    }
}
