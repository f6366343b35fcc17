package ak.im.receiver;

import ak.application.AKApplication;
import ak.im.service.AKCoreService;
import app.utils.Logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Woken by the service's five-minute keep-alive alarm: starts the core service again when it is
 * no longer running.
 */
public class KeepLiveReceiver extends BroadcastReceiver {

    private static final String TAG = "KeepLiveReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AKApplication.isCoreServiceRunning()) {
            return;
        }
        // From API 26 on, an app in the background may not start a service.
        if (AKApplication.inBackground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logger.w(TAG, "core service is not running, app in background, do not start it");
            return;
        }
        Logger.i(TAG, "core service is not running, start it");
        try {
            Intent service = new Intent(context, AKCoreService.class);
            context.startService(service);
        } catch (Exception e) {
            Logger.w(TAG, "start core service failed:" + e.getMessage());
        }
    }
}
