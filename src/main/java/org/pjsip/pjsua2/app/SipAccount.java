package org.pjsip.pjsua2.app;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnRegStateParam;

/**
 * The SIP account of VoIpManager. Keeps the config it was made from (cfg) and hands the account's
 * events to VoIpManager.observer.
 */
public class SipAccount extends Account {

    public AccountConfig cfg;

    SipAccount(AccountConfig config) {
        super();
        cfg = config;
    }

    /**
     * An incoming call becomes a SipCall of this account.
     */
    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        SipCall call = new SipCall(this, prm.getCallId());
        VoIpManager.observer.notifyIncomingCall(call);
    }

    @Override
    public void onRegState(OnRegStateParam prm) {
        VoIpManager.observer.notifyRegState(prm.getCode(), prm.getReason(), (int) prm.getExpiration());
    }

    @Override
    public void onInstantMessage(OnInstantMessageParam prm) {
        VoIpManager.observer.notifyInstantMessage(prm);
    }
}
