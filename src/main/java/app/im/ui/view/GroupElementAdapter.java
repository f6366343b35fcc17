/*
 * Feeds a grid of group members plus an optional invite cell, where each element is either a
 * GroupUser or the String "invite_member". getView inflates circle_avatar_layout once per view,
 * keeps a holder in its tag, and draws either a member's avatar and name or the invite drawable.
 * It then tags the avatar with the element so the public click and long-click listeners can tell
 * which one was touched. Those listeners are read at bind time, so they must be set before rows
 * are drawn.
 */
package app.im.ui.view;

import app.im.AppContext;
import app.im.R;
import app.im.sdk.manager.AvatarManager;
import app.im.sdk.manager.UserManager;
import app.utils.Logger;
import app.utils.StringUtils2;

import app.im.module.GroupUser;
import app.im.module.User;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 群元素适配器
 */
public class GroupElementAdapter extends BaseAdapter {
    private ArrayList<Object> elements;

    public View.OnClickListener clickListener;
    public View.OnLongClickListener longClickListener;

    private String logTag = "GroupElementAdapter";

    /**
     * @param groupUserList 群成员list
     */
    public GroupElementAdapter(ArrayList<Object> groupUserList) {
        this.elements = groupUserList;
    }


    @Override
    public int getCount() {
        return elements == null ? 0 : elements.size();
    }

    public void refreshList(ArrayList<Object> objects) {
        if(null == objects) {
            elements = new ArrayList<>();
        }
        this.elements = objects;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return elements == null ? null : elements.get(position);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        GroupElementViewHolder holder = null;
        // A null element leaves the passed view unchanged, and that view may itself be null when
        // nothing is being recycled.
        if (item == null) {
            Logger.w(logTag, "item is null return");
            return convertView;
        }
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(AppContext.get());
            convertView = inflater.inflate(R.layout.circle_avatar_layout, parent, false);
            holder = new GroupElementViewHolder();
            holder.avatarView = (ImageView) convertView.findViewById(R.id.group_element_avatar_img);
            holder.nicknameView = (TextView) convertView.findViewById(R.id.group_element_nickname);
            convertView.setTag(holder);
        } else {
            holder = (GroupElementViewHolder) convertView.getTag();
        }

        if (item instanceof GroupUser) {
            GroupUser gu = (GroupUser) item;
            User u = gu.getUser();
            // With no user, the row is cleared so a recycled view shows nothing stale.
            if (u == null) {
                Logger.w(logTag, "some err happened,user is null");
                holder.avatarView.setImageDrawable(null);
                holder.nicknameView.setText(null);
                // Clearing the tag under the same key makes handlers that read it find null for
                // this row.
                holder.avatarView.setTag("aim_user".hashCode(), null);
                return convertView;
            }
            AvatarManager.getInstance().displayUserAvatar(u, holder.avatarView);
            // The signed-in user's own entry shows the localized "me" string instead of the group
            // display name.
            String myJid = UserManager.getInstance().getUserMe().getJID();
            if (myJid.equals(u.getJID())) {
                holder.nicknameView.setText(StringUtils2.getStrByResId(R.string.me));
            } else {
                String displayName = gu.getDisplayName();
                holder.nicknameView.setText(displayName);
            }
            holder.avatarView.setTag("aim_user".hashCode(), gu);
            // The long-click listener goes only on member cells, and the invite cell clears it so
            // a recycled member view stops reacting to long presses.
            if (longClickListener != null) {
                holder.avatarView.setOnLongClickListener(longClickListener);
            }
        } else if (item instanceof String) {
            String s = (String) item;
            if ("invite_member".equals(s)) {
                AvatarManager.getInstance().loadImageFromResource(holder.avatarView, R.drawable.invite_group_member);

                holder.nicknameView.setText(null);
                holder.avatarView.setTag("aim_user".hashCode(), s);
                holder.avatarView.setOnLongClickListener(null);
                convertView.setTag(holder);
            }
        }
        // The click listener goes on the avatar of every element that reaches this point. Members
        // with no user return earlier and do not get it here.
        if (null != clickListener) {
            holder.avatarView.setOnClickListener(clickListener);
        }
        return convertView;
    }


    private class GroupElementViewHolder {
        private ImageView avatarView;
        private TextView nicknameView;
    }

}
