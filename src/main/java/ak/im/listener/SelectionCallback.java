/*
 * Keeps UserManager's shared selected-user list in step with the add and remove choices made from
 * an activity, and finishes that activity while emptying the list.
 */
package ak.im.listener;

import app.im.sdk.manager.UserManager;

import android.app.Activity;

public abstract class SelectionCallback implements ActivityResultCallback {
    protected Activity activity;

    public SelectionCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void callback(Object user, boolean isAdd) {
        if (!isAdd) {
            UserManager.getInstance().removeSelectedUser(user);
        } else if (!UserManager.getInstance().isUserSelected(user)) {
            UserManager.getInstance().addSelectedUserIntoList(user);
        }
    }

    @Override
    public void finishActivityAndClearSelectedData() {
        // With no activity nothing happens, and the selection is kept.
        if (activity != null) {
            activity.finish();
            UserManager.getInstance().clearSelectedUserList();
        }
    }
}
