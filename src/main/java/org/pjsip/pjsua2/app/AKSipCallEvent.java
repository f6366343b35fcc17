package org.pjsip.pjsua2.app;

import org.pjsip.pjsua2.CallInfo;

/**
 * EventBus event about the current SIP call or conference. type says what happened (e.g. 1 a
 * member's audio changed, 4 the call state changed, 7 the invite timed out), callId names the
 * call it is about, eventSource says which code posted it. value and callInfo carry the details of
 * the types that have them.
 */
public class AKSipCallEvent {

    private final int type;

    public String callId;

    public boolean value;

    public CallInfo callInfo;

    public String eventSource;

    public AKSipCallEvent(int type, String callId, String eventSource) {
        this.type = type;
        this.callId = callId;
        this.eventSource = eventSource;
    }

    public int getType() {
        return type;
    }
}
