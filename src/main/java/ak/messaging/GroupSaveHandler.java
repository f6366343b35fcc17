/*
 * Saves a group into the local database, or updates it if it is already there. The choice is made
 * at construction by checking whether a group with the same simple name exists in the database.
 */
package ak.messaging;

import app.im.module.Group;
import app.im.sdk.manager.GroupManager;
import app.utils.Logger;

public class GroupSaveHandler implements Executable {

	private final Group group;
	private final boolean isUpdate;

	public GroupSaveHandler(Group g) {
		this.group = g;
		// The decision is fixed here, so execute follows this snapshot even if the database
		// changes before it runs.
		isUpdate = GroupManager.getInstance().isGroupExitsInDbBySimpleName(this.group.getSimpleName());

	}

	@Override
	public void execute() {
		Logger.i("GroupSaveHandler","handler execute");
		Logger.i("GroupSaveHandler","GroupSaveHandler isUpdate :"+isUpdate);
		if (!isUpdate) {
			GroupManager.getInstance().saveGroupIntoDB(this.group);
		}else{
			GroupManager.getInstance().updateWholeGroupInfoInDB(this.group);
		} 
	}

}
