/* Stand-in for the Huawei HMS 2.x push SDK (vendor repository only, not available here): only the members the app calls; never connects, gets no token. */
package com.huawei.hms.api;

public class HuaweiApiClient {
    public interface ConnectionCallbacks {
        void onConnected();

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public boolean isConnected() {
        return false;
    }
}
