/*
 * Long-click listener that hands long presses on a group member view to ChatUtils, together with
 * the group and activity given at construction.
 */
package ak.im.listener;

import app.im.module.Group;
import ak.im.ui.activity.IBaseActivity;

import android.view.View;

import app.utils.ChatUtils;

public class GroupMemberLongClickListener implements View.OnLongClickListener {
    private String tag = "GroupMemberLongClick";
    private IBaseActivity chatActivity = null;
    private Group group;

    public GroupMemberLongClickListener(IBaseActivity chatActivity, Group group) {
        super();
        this.chatActivity = chatActivity;
        this.group = group;
    }

    @Override
    public boolean onLongClick(View v) {
        // The returned boolean tells Android whether the long click was consumed.
        return ChatUtils.handleGroupMemberLongClick(v, group, chatActivity);
    }
}
