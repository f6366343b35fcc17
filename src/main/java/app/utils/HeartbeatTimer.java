package app.utils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.ping.PingManager;

import java.util.Timer;
import java.util.TimerTask;

import app.im.AppContext;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.ConnectionManager;

/**
 * The core service's internal heartbeat. It ticks once a second; every stanza received sets
 * AppConfigManager's delay-ping counter (to 30), and each tick counts it down. When it has run
 * out, the connection has been quiet for that long: the server is pinged, and a ping without
 * answer asks for a reconnect.
 */
public class HeartbeatTimer {

    private static final String TAG = "HeartbeatTimer";
    private static final long PERIOD_MS = 1000;
    private static final long PING_TIMEOUT_MS = 5000;
    private static final long DELAY_AFTER_PING = 30;

    private static volatile HeartbeatTimer instance;

    private Timer timer;

    private HeartbeatTimer() {
    }

    public static HeartbeatTimer getInstance() {
        if (instance == null) {
            synchronized (HeartbeatTimer.class) {
                if (instance == null) {
                    instance = new HeartbeatTimer();
                }
            }
        }
        return instance;
    }

    public synchronized void start() {
        if (timer != null) {
            return;
        }
        timer = new Timer("heartbeat-timer", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                tick();
            }
        }, PERIOD_MS, PERIOD_MS);
        Logger.i(TAG, "heartbeat timer started");
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            Logger.i(TAG, "heartbeat timer stopped");
        }
    }

    private void tick() {
        if (AppConfigManager.getInstance().reduceDelayPing()) {
            return;
        }
        XMPPConnection connection = ConnectionManager.getInstance().getConnection();
        if (connection == null || !connection.isConnected() || !connection.isAuthenticated()) {
            return;
        }
        boolean answered = false;
        try {
            answered = PingManager.getInstanceFor(connection).pingMyServer(false, PING_TIMEOUT_MS);
        } catch (Exception e) {
            Logger.w(TAG, "ping failed:" + e.getMessage());
        }
        if (answered) {
            AppConfigManager.getInstance().setDelayPing(DELAY_AFTER_PING);
        } else {
            Logger.w(TAG, "server does not answer the ping, reconnect");
            AppConfigManager.getInstance().setDelayPing(DELAY_AFTER_PING);
            AppContext.sendNetReconnect();
        }
    }
}
