/*
 * Shows a row of avatars for the users and groups picked so far, and turns them into a list of
 * ids. The adapter works on the caller's list itself, so add, remove and clear change that list
 * directly. None of them refresh the view, so callers must call notifyDataSetChanged afterwards.
 * Users and group users are drawn by name; any other item is drawn as a Group.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.Group;
import app.im.module.GroupUser;
import app.im.module.User;
import app.im.sdk.manager.AvatarManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * 名称：SelectedUserAdapter
 * 描述：所选用户列表适配器
 */
public class SelectedUserAdapter extends BaseAdapter {

    /**
     * Held by reference from the caller; it may contain User, GroupUser or Group items.
     */
    private ArrayList<Object> items = null;
    private Context context = null;
    private LayoutInflater inflater;

    public SelectedUserAdapter(Context context, ArrayList<Object> list) {

        this.context = context;
        this.items = list;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Object obj = items.get(position);
        AvatarHolder holder = null;
        if (convertView == null) {
            holder = new AvatarHolder();
            convertView = inflater.inflate(R.layout.selected_user_item, null);
            holder.avatarView = convertView.findViewById(R.id.avatar_img);
            convertView.setTag(holder);
        } else {
            holder = (AvatarHolder) convertView.getTag();
        }

        // The item is stored on the avatar view so a click handler can find what was tapped.
        holder.avatarView.setTag(obj);
        if (obj instanceof User) {
            AvatarManager.getInstance().displayUserAvatar(((User)obj).getName(), holder.avatarView);
        } else if (obj instanceof GroupUser) {
            AvatarManager.getInstance().displayUserAvatar(((GroupUser)obj).getName(), holder.avatarView);
        } else {
            // Any item that is neither kind of user is cast to Group here.
            AvatarManager.getInstance().displayGroupAvatar((Group)obj, holder.avatarView);
        }
        return convertView;
    }

    /**
     * @return Return the jids of all selected users and the names of all selected groups
     */
    public ArrayList<String> getSelectedJids() {
        // Users and group users contribute their JID and groups their name, in list order; items
        // of any other kind are skipped.
        int size = items.size();
        ArrayList<String> jids = new ArrayList<String>(size);
        for (Object obj : items) {
            if (obj instanceof User) {
                jids.add(((User)obj).getJID());
            } else if (obj instanceof GroupUser) {
                jids.add(((GroupUser)obj).getJID());
            } else if (obj instanceof Group) {
                jids.add(((Group)obj).getName());
            }
        }
        return jids;
    }

    public boolean contains(User user) {
        if (items == null) {
            return false;
        }
        // Membership uses the list's equals-based lookup.
        return items.contains(user);
    }

    public void remove(Object item) {
        if (items != null) {
            items.remove(item);
        }
    }

    public void clear() {
        if(items != null) {
            items.clear();
        }
    }

    public void add(User user) {
        if (items != null) {
            items.add(user);
        }
    }

    public ArrayList<Object> getData() {
        return items;
    }

    private static class AvatarHolder {
        private ImageView avatarView;
    }
}
