/* Stand-in for the Huawei HMS 2.x push SDK (vendor repository only, not available here): only the members the app calls; never connects, gets no token. */
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;

public final class HMSAgent {
    public interface GetTokenHandler {
        void onResult(int rst);
    }

    public static final class Push {
        public static void getToken(GetTokenHandler handler) {
        }
    }

    public static boolean init(Application app) {
        return false;
    }

    public static void connect(Activity activity, Object handler) {
    }
}
