/* Stand-in for the PJSIP pjsua2 SWIG binding (native SIP stack, not available here): only the members the app calls. */
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class StringVector {
    private final List<String> items = new ArrayList<String>();

    public void add(String x) {
        items.add(x);
    }

    public long size() {
        return items.size();
    }

    public String get(int i) {
        return items.get(i);
    }
}
