/*
 * Saves or updates one stranger user in the local database through UserManager and logs the
 * returned result with the name; a null user is only logged.
 */
package ak.messaging;

import app.im.module.User;
import app.im.sdk.manager.UserManager;
import app.utils.Logger;

public class StrangerSaveHandler implements Executable {

    private final User user;

    public StrangerSaveHandler(final User user) {
        this.user = user;
    }

    @Override
    public void execute() {
        if (user == null) {
            Logger.i("StrangerSaveHandler","user is null ");
        } else {
            Logger.i("StrangerSaveHandler","save or update stranger user result:"+UserManager.getInstance().addOneStrangerOrUpdateInDB(user)+",uname:"+user.getName());
        }
    }
}
