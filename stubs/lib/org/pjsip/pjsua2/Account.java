/* Stand-in for the PJSIP pjsua2 SWIG binding (native SIP stack, not available here): only the members the app calls. */
package org.pjsip.pjsua2;

public class Account {
    private final AccountInfo info = new AccountInfo();

    public void create(AccountConfig cfg) throws Exception {
    }

    public AccountInfo getInfo() throws Exception {
        return info;
    }

    public void delete() {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onInstantMessage(OnInstantMessageParam prm) {
    }
}
