/* Stand-in for the Huawei HMS 2.x push SDK (vendor repository only, not available here): only the members the app calls; never connects, gets no token. */
package com.huawei.hms.support.api.push;

import com.huawei.hms.api.HuaweiApiClient;

public final class HuaweiPush {
    public interface PendingResult {
        Object await();
    }

    public interface HuaweiPushApi {
        PendingResult getToken(HuaweiApiClient client);

        void deleteToken(HuaweiApiClient client, String token);
    }

    public static final HuaweiPushApi HuaweiPushApi = new HuaweiPushApi() {
        @Override
        public PendingResult getToken(HuaweiApiClient client) {
            return new PendingResult() {
                @Override
                public Object await() {
                    return null;
                }
            };
        }

        @Override
        public void deleteToken(HuaweiApiClient client, String token) {
        }
    };
}
