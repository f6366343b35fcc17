package ak.im.receiver;

import ak.application.AKApplication;
import ak.im.ui.activity.UnStableInCallScreen;
import app.im.Constants;
import app.im.module.UnStableCallInfo;
import app.utils.Logger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The core service's receiver of the unstable (secure) call state broadcast
 * (Constants.unstableChatCallStateAction).
 * <ul>
 * <li>A raw signal from the service (extra CALL_INFO_KEY) is passed on to the screens as a call
 * state (extra CALL_STATE_INFO_KEY), the extra every screen reads.</li>
 * <li>A call state that starts a call (an invite received, or our own call going out) opens the
 * in-call screen; any other state the in-call screen shows is passed to it when it is open.</li>
 * </ul>
 */
public class UnStableChatStatusReceiver extends BroadcastReceiver {

    private static final String TAG = "UnStableChatStatusReceiver";

    /**
     * The call state for the screens; the in-call screen reads its call info under the same key.
     */
    public static final String CALL_STATE_INFO_KEY = "unstablecallinfo_key";

    /**
     * A signal the service got from the peer, not yet passed on to the screens.
     */
    public static final String CALL_INFO_KEY = "unstablecall_signal_key";

    private static final Set<String> IN_CALL_SCREEN_STATES = new HashSet<>(Arrays.asList(
            "callstate_sendinvite_ok", "callstate_recvring", "callstate_recvbusy", "callstate_recvrefuse",
            "callstate_recvcancle", "callstate_canncle", "callstate_recvring_outtime", "callstate_sendcancle_ok",
            "callstate_sendcancle_err", "callstate_recvaccept", "callstate_sendaccept_ok", "callstate_sendaccept_err"));

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Constants.unstableChatCallStateAction.equals(intent.getAction())) {
            return;
        }
        UnStableCallInfo signal = intent.getParcelableExtra(CALL_INFO_KEY);
        if (signal != null) {
            Logger.i(TAG, "signal " + signal.getState() + " from " + signal.getJID());
            Intent stateIntent = new Intent(Constants.unstableChatCallStateAction);
            stateIntent.putExtra(CALL_STATE_INFO_KEY, signal);
            context.sendBroadcast(stateIntent);
            return;
        }
        UnStableCallInfo info = intent.getParcelableExtra(CALL_STATE_INFO_KEY);
        if (info == null || info.getState() == null) {
            return;
        }
        String state = info.getState();
        if ("callstate_recvinvite".equals(state) || "callstate_calling".equals(state)) {
            startInCallScreen(context, info);
        } else if (IN_CALL_SCREEN_STATES.contains(state) && isInCallScreenOpen()) {
            startInCallScreen(context, info);
        }
    }

    private void startInCallScreen(Context context, UnStableCallInfo info) {
        Intent screen = new Intent(context, UnStableInCallScreen.class);
        screen.putExtra("unstablecallinfo_key", info);
        screen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(screen);
    }

    private boolean isInCallScreenOpen() {
        List<Activity> activities = AKApplication.getActivityList();
        if (activities == null) {
            return false;
        }
        for (Activity a : activities) {
            if (a instanceof UnStableInCallScreen && !a.isFinishing()) {
                return true;
            }
        }
        return false;
    }
}
