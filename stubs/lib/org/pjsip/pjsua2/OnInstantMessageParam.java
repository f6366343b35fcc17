/* Stand-in for the PJSIP pjsua2 SWIG binding (native SIP stack, not available here): only the members the app calls. */
package org.pjsip.pjsua2;

public class OnInstantMessageParam {
    public String getFromUri() {
        return "";
    }

    public String getToUri() {
        return "";
    }

    public String getContactUri() {
        return "";
    }

    public String getContentType() {
        return "";
    }

    public String getMsgBody() {
        return "";
    }
}
