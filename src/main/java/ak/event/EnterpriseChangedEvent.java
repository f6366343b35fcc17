package ak.event;

import app.im.module.EnterpriseInfo;

/**
 * Posted when the enterprise changed: either the chosen enterprise or an address typed in.
 */
public class EnterpriseChangedEvent {

    public EnterpriseInfo enterpriseInfo;
    public String ip;

    public EnterpriseChangedEvent(EnterpriseInfo enterpriseInfo) {
        this.enterpriseInfo = enterpriseInfo;
    }

    public EnterpriseChangedEvent(String ip) {
        this.ip = ip;
    }
}
