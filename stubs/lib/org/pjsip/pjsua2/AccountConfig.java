/* Stand-in for the PJSIP pjsua2 SWIG binding (native SIP stack, not available here): only the members the app calls. */
package org.pjsip.pjsua2;

/**
 * Settings stay in plain fields; Account.create ignores them here, whereas pjsua2 creates the
 * account from them.
 */
public class AccountConfig {
    private String idUri;
    private AccountRegConfig regConfig;
    private AccountMediaConfig mediaConfig;
    private final AccountNatConfig natConfig = new AccountNatConfig();
    private final AccountSipConfig sipConfig = new AccountSipConfig();
    private final AccountCallConfig callConfig = new AccountCallConfig();
    private final AccountVideoConfig videoConfig = new AccountVideoConfig();

    public void setIdUri(String idUri) {
        this.idUri = idUri;
    }

    public void setRegConfig(AccountRegConfig regConfig) {
        this.regConfig = regConfig;
    }

    public void setMediaConfig(AccountMediaConfig mediaConfig) {
        this.mediaConfig = mediaConfig;
    }

    public AccountNatConfig getNatConfig() {
        return natConfig;
    }

    public AccountSipConfig getSipConfig() {
        return sipConfig;
    }

    public AccountCallConfig getCallConfig() {
        return callConfig;
    }

    public AccountVideoConfig getVideoConfig() {
        return videoConfig;
    }
}
