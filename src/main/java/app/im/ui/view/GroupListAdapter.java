/*
 * Backs a ListView that mixes group rows with plain String title rows, and picks each position's
 * layout by whether the item is a Group. In selection mode, refreshList seeds a map of chosen
 * groups from UserManager's selected list. switchSelectedState toggles entries in that map,
 * getView reads it to pick each row's check icon, and getSelectedGroups copies it out. The map is
 * keyed by the hash code of each group's simple name, so every lookup, insert and removal uses
 * that same key.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.Group;
import app.im.sdk.manager.AvatarManager;
import app.im.sdk.manager.UserManager;
import app.utils.Logger;
import ak.view.CircleImageView;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：Group Adapter
 */
public class GroupListAdapter extends BaseAdapter {

    /**
     * Rows in display order, each a Group or a String title; the caller's list is held by
     * reference.
     */
    private ArrayList<Object> items = null;
    private Context context = null;
    private LayoutInflater inflater;
    private View.OnClickListener clickListener = null;
    private View.OnLongClickListener longClickListener = null;
    /**
     * 0 hides the check icon on every row and any other value shows it, but only 1 makes
     * refreshList sync selections.
     */
    private short selectMode = 0;
    /**
     * Created only by refreshList when selectMode is 1. Because the key is
     * getSimpleName().hashCode(), a second group with the same key replaces the first.
     */
    private SparseArray<Group> selectedGroups;

    public GroupListAdapter(Context context, ArrayList<Object> data) {

        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = data;
    }

    public GroupListAdapter(Context context, ArrayList<Object> data, short mode) {

        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = data;
        this.selectMode = mode;
    }

    /**
     * In selection mode this adds every Group in UserManager's selected list to the map. Existing
     * entries are never removed, so earlier toggles survive a refresh.
     */
    public void refreshList(ArrayList<Object> data) {
        this.items = data;
        // 选择模式下同步已选中的群组
        if (selectMode == 1) {
            if (selectedGroups == null) {
                selectedGroups = new SparseArray<>();
            }
            List<Object> objectList = UserManager.getInstance().getSelectedUserList();
            for (Object obj : objectList) {
                if (obj instanceof Group) {
                    Group group = (Group) obj;
                    selectedGroups.put(group.getSimpleName().hashCode(), group);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns true when the group has just become selected, and false when it was deselected or is
     * null. Example: an unselected group gives state 1, is put into the map and returns true; a
     * second call gives state 2, removes it and returns false.
     */
    public boolean switchSelectedState(Group g) {
        if(g == null) {
            Logger.w("GroupsAdapter", " g is null");
            return false;
        }
        short state = this.selectionState(g);
        if (state == 1) {
            selectedGroups.put(g.getSimpleName().hashCode(), g);
        } else {
            selectedGroups.remove(g.getSimpleName().hashCode());
        }
        notifyDataSetChanged();
        if (state == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * to get the selected groups
     */
    public List<Object> getSelectedGroups() {
        // SparseArray keeps its keys sorted, so the result follows ascending name-hash order
        // rather than the order the groups were picked.
        int size = selectedGroups.size();
        List<Object> selList = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            int id = selectedGroups.keyAt(i);
            Group group = selectedGroups.get(id);
            selList.add(group);
        }
        return selList;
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
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = this.getItem(position);
        boolean isGroup = item instanceof Group;
        GroupHolder holder = null;
        TitleHolder titleHolder = null;
        if (convertView == null) {
            if (isGroup) {
                convertView = inflater.inflate(R.layout.group_item, null);
                holder = new GroupHolder();
                holder.titleView = convertView.findViewById(R.id.group_name);
                holder.memberCountView = convertView.findViewById(R.id.group_member_num);
                holder.avatarView = convertView.findViewById(R.id.group_avatar_img);
                holder.selectView = convertView.findViewById(R.id.iv_select);
                convertView.setTag(holder);
            } else {
                convertView = inflater.inflate(R.layout.txt_item, null);
                titleHolder = new TitleHolder();
                titleHolder.titleView = convertView.findViewById(R.id.tv_title);
                convertView.setTag(titleHolder);
            }
        } else {
            // A recycled view always has the same view type as this position, so its tag is cast
            // to the holder that fits this item's kind.
            Object obj = convertView.getTag();
            if (isGroup) {
                holder = (GroupHolder) obj;
            } else {
                titleHolder = (TitleHolder) obj;
            }
        }
        // 群聊天
        if (isGroup) {
            Group g = (Group) item;
            String title = g.getNickName();
            holder.titleView.setText(title);
            holder.memberCountView.setText(String.format(context.getString(
                    R.string.people), g.getMemberMap().size()));
            holder.memberCountView.setVisibility(View.VISIBLE);
            if (selectMode == 0) {
                holder.selectView.setVisibility(View.GONE);
            } else {
                holder.selectView.setVisibility(View.VISIBLE);
                // Only state 2 (present in the map) shows the selected icon; state 1 and any other
                // value show the unselected one.
                short state = this.selectionState(g);
                if (state == 1) {
                    holder.selectView.setImageResource(R.drawable.ic_select_unselect);
                } else if (state == 2) {
                    holder.selectView.setImageResource(R.drawable.is_u_g_selected);
                } else {
                    holder.selectView.setImageResource(R.drawable.ic_select_unselect);
                }
            }
            if (longClickListener != null) {
                convertView.setOnLongClickListener(longClickListener);
            }

            // The Group goes on the title view's tag so a click handler can tell which group the
            // row shows.
            holder.titleView.setTag(g);
            AvatarManager.getInstance().displayGroupAvatar(g, holder.avatarView);

            if (clickListener != null) {
                convertView.setOnClickListener(clickListener);
            }
        } else {
            // 有可能是标题
            String titleStr = (String) item;
            // Every non-Group item was cast to String just above, so the list may hold only these
            // two kinds.
            titleHolder.titleView.setText(titleStr);
        }
        return convertView;
    }

    /**
     * to set the onClick action
     */
    public void setOnClickListener(View.OnClickListener l) {
        clickListener = l;
    }

    /**
     * to set the onlongClick action
     */
    public void setOnLongClickListener(View.OnLongClickListener l) {
        longClickListener = l;
    }

    // 返回2表示已选中，1表示未选中
    private short selectionState(Group g) {

        // Returns 1 for not selected, which includes the case where the map has not been created,
        // and 2 when the group's name-hash key is present.
        if (g == null || selectedGroups == null) return 1;

        Group selectedGroup = selectedGroups.get(g.getSimpleName().hashCode());
        if (selectedGroup == null) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with the instanceof test in getView, or a recycled view would carry the wrong
        // holder type.
        Object item = this.getItem(position);
        if (item instanceof Group) {
            return 0;
        } else {
            return 1;
        }
    }

    public class GroupHolder {
        public TextView titleView, memberCountView;
        public CircleImageView avatarView;
        public ImageView selectView;
    }

    public class TitleHolder {
        TextView titleView;
    }
}
