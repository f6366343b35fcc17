package ak.event;

import android.app.Activity;

/**
 * Posted by a lock activity once it is set up, carrying that activity.
 */
public class ActivityAttachEvent {

    public Activity activity;

    public ActivityAttachEvent(Activity activity) {
        this.activity = activity;
    }
}
