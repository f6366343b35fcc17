/* Stand-in for the PJSIP pjsua2 SWIG binding (native SIP stack, not available here): only the members the app calls. */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class CodecFmtpVector {
    private final List<CodecFmtp> items = new ArrayList<CodecFmtp>();

    public long size() {
        return items.size();
    }

    public CodecFmtp get(int i) {
        return items.get(i);
    }
}
