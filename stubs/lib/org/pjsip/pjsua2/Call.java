/* Stand-in for the PJSIP pjsua2 SWIG binding (native SIP stack, not available here): only the members the app calls. */
package org.pjsip.pjsua2;

/**
 * Only the call id is kept; answer, hangup and makeCall send no SIP requests, unlike pjsua2.
 */
public class Call {
    private final int id;
    private final CallInfo info = new CallInfo();

    public Call(Account acc, int callId) {
        this.id = callId;
    }

    public CallInfo getInfo() throws Exception {
        return info;
    }

    public Media getMedia(long medIdx) {
        return new Media();
    }

    public void delete() {
    }

    public void answer(CallOpParam prm) throws Exception {
    }

    public void hangup(CallOpParam prm) throws Exception {
    }

    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
    }

    public void vidSetStream(pjsua_call_vid_strm_op op, CallVidSetStreamParam param) throws Exception {
    }

    public int getId() {
        return id;
    }

    public boolean hasMedia() {
        return false;
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }
}
