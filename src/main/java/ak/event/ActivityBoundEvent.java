package ak.event;

import android.app.Activity;

/**
 * Posted by an activity when it is created, so that older instances of the same page can close.
 */
public class ActivityBoundEvent {

    private Activity activity;

    public ActivityBoundEvent(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
