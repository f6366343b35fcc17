package ak.event;

import android.content.Intent;

/**
 * Carries the intent that sends the read receipts of a session.
 */
public class ReceiptsIntentEvent extends IntentEvent {

    public ReceiptsIntentEvent(Intent intent) {
        super(intent);
    }
}
