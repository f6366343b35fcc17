package org.pjsip.pjsua2.app;

import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Receives the events of the SIP accounts and calls (SipAccount, SipCall).
 */
public interface SipCallObserver {

    void notifyIncomingCall(SipCall call);

    void notifyRegState(pjsip_status_code code, String reason, int expiration);

    void notifyCallState(SipCall call);

    void notifyCallMediaState(SipCall call, int tag);

    void notifyInstantMessage(OnInstantMessageParam prm);
}
