/*
 * Wraps a single Intent, set once at construction and exposed only through getIntent.
 */
package ak.event;

import android.content.Intent;

/**
 * Carries an intent to broadcast.
 */
public class IntentEvent {

    private Intent intent;

    public IntentEvent(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
