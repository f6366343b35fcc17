package ak.event;

import android.content.Intent;

/**
 * Hands an intent to the activity class named by targetActivity.
 */
public class ActivityRedirectEvent {

    public Class<?> targetActivity;
    public Intent intent;
}
