/*
 * Shows a contact screen as an expandable list in which every group holds exactly one child, and
 * that child is a whole nested list. Group 0 gets the joined-groups list, group 1 gets the
 * owned-groups list, and every later group gets the organization tree loaded from UserManager.
 * Each nested list is built lazily on first request, cached in a field and returned again on every
 * later call, so convertView is ignored. The click and long-click listeners are copied into a
 * nested adapter when it is built, so setOnClickListener and setOnLongClickListener must run
 * before the first child is shown. notifyDataSetChanged and notifyDataChangedByChild push
 * refreshes down into whichever nested lists already exist.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.ContactWrapper;
import app.im.module.User;
import app.im.sdk.manager.UserManager;
import ak.im.ui.activity.UserInfoActivity;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;


public class ContactAdapter extends BaseExpandableListAdapter {

    /**
     * Group headers in display order, set by setData. It must be set before the adapter is
     * attached, because the count and group methods dereference it. The two group-list children
     * read entries 0 and 1, so it needs at least two entries once those children are shown.
     */
    private List<ListGroup> groups;
    private Context context;
    private LayoutInflater inflater;
    private View.OnLongClickListener longClickListener;
    private View.OnClickListener clickListener;
    /**
     * Cached nested child views, one per child kind. Each stays null until getChildView first asks
     * for that kind, and the refresh methods skip any that are still null.
     */
    private ListView orgListView;
    private WrapExpandableListView ownedGroupListView;
    private WrapExpandableListView joinedGroupListView;

    public ContactAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setData(List<ListGroup> groups) {
        this.groups = groups;
    }

    @Override
    public int getGroupTypeCount() {
        return groups.size();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildTypeCount() {
        // Three child kinds, matching the three cached nested lists that getChildView chooses
        // between.
        return 3;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group has one child: the nested list that getChildView returns for it.
        return 1;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = null;

        // Positions 2 and above all return the same cached org tree view instance.
        if (groupPosition == 0) {
            //first group
            view = generateJoinedGroupExpandListView();
        } else if (groupPosition == 1) {
            //second group
            view = generateOwnedGroupExpandListView();
        } else {
            view = generateOrgExpandListView();
        }

        return view;
    }


    public View generateOrgExpandListView() {
        if (orgListView == null) {
            MaxHeightListView listView = new MaxHeightListView(context);

            listView.setDivider(context.getResources().getDrawable(R.color.transparent_absolute));

            ContactTreeAdapter treeAdapter = null;
            try {
                // The tree is filled from UserManager's full organization list. If this throws
                // IllegalAccessException, the exception is only printed and treeAdapter stays
                // null. The list then receives a null adapter, which notifyDataSetChanged later
                // skips.
                treeAdapter = new ContactTreeAdapter<>(listView, context, UserManager.getInstance().getAllOrgList(), 0);
                treeAdapter.setOnTreeNodeClickListener((node, position) -> {
                    // Only tree nodes whose extra is a User react to clicks: they open
                    // UserInfoActivity with the user's JID under the "aim_user" extra.
                    if (node.extra instanceof User) {
                        User user = (User) node.extra;
                        Intent intent = new Intent();
                        intent.putExtra("aim_user", user.getJID());
                        intent.setClass(context, UserInfoActivity.class);
                        context.startActivity(intent);
                    }
                });
                // longClickListener is read at this moment, so a listener set afterwards does not
                // reach this tree.
                treeAdapter.setOnItemLongClickListener(longClickListener);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            listView.setAdapter(treeAdapter);
            orgListView = listView;
        }
        return orgListView;
    }

    public View generateOwnedGroupExpandListView() {
        if (ownedGroupListView == null) {
            WrapExpandableListView listView= new WrapExpandableListView(context);

            listView.setDivider(context.getResources().getDrawable(R.color.transparent_absolute));
            // The 1-pixel transparent divider leaves a thin gap between rows.
            listView.setDividerHeight(1);

            // Backed by the items of group 1, with 1 as the type argument.
            OrgExpandableListAdapter adapter = new OrgExpandableListAdapter(
                    context,
                    groups.get(1).items,
                    1,
                    null,
                    true
            );

            adapter.setOnClickListener(clickListener);
            adapter.setOnLongClickListener(longClickListener);
            listView.setAdapter(adapter);
            // A null indicator hides the default expand arrow of the nested list.
            listView.setGroupIndicator(null);

            ownedGroupListView = listView;
        }
        return ownedGroupListView;
    }

    public View generateJoinedGroupExpandListView() {
        if (joinedGroupListView == null) {
            WrapExpandableListView listView= new WrapExpandableListView(context);

            listView.setDivider(context.getResources().getDrawable(R.color.transparent_absolute));
            listView.setDividerHeight(1);

            // Backed by the items of group 0, with 0 as the type argument; the listeners are
            // captured the same way as for the owned list.
            OrgExpandableListAdapter adapter = new OrgExpandableListAdapter(
                    context,
                    groups.get(0).items,
                    0,
                    null,
                    true
            );

            adapter.setOnClickListener(clickListener);
            adapter.setOnLongClickListener(longClickListener);
            listView.setAdapter(adapter);
            listView.setGroupIndicator(null);

            joinedGroupListView = listView;
        }
        return joinedGroupListView;
    }

    @Override
    public ListGroup getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Shared holder field, overwritten on every getGroupView call. It only carries the holder
     * between the lines of that one call.
     */
    GroupViewHolder groupViewHolder = null;

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ListGroup group = getGroup(groupPosition);

        // A new header row is inflated once and keeps its holder in the view tag; a recycled row
        // recovers the holder from that tag.
        if (convertView == null) {
            groupViewHolder = new GroupViewHolder();
            convertView = inflater.inflate(R.layout.contact_list_item, parent, false);
            groupViewHolder.indicatorImage = (ImageView) convertView.findViewById(R.id.indicator);
            groupViewHolder.titleText = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(groupViewHolder);
        }
        else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }

        groupViewHolder.titleText.setText(group.title);
        // The indicator is reset on every bind, because a recycled header may still show the other
        // state.
        if (isExpanded) {
            groupViewHolder.indicatorImage.setImageResource(R.drawable.ic_expand_more_black_24dp);
        }
        else {
            groupViewHolder.indicatorImage.setImageResource(R.drawable.ic_chevron_right_black_24dp);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are the positions themselves, so they stay stable only while the group list keeps
        // its order.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void notifyDataSetChanged() {
        // super does not touch the cached nested lists. Each one is notified separately, and the
        // org tree is reloaded from UserManager.
        super.notifyDataSetChanged();
        if(null != joinedGroupListView){
            BaseExpandableListAdapter baseExpandableListAdapter = (BaseExpandableListAdapter) joinedGroupListView.getExpandableListAdapter();
            if (null != baseExpandableListAdapter) {
                baseExpandableListAdapter.notifyDataSetChanged();
            }
        }
        if(null != ownedGroupListView){
            BaseExpandableListAdapter baseExpandableListAdapter = (BaseExpandableListAdapter) ownedGroupListView.getExpandableListAdapter();
            if (null != baseExpandableListAdapter) {
                baseExpandableListAdapter.notifyDataSetChanged();
            }
        }
        if (null != orgListView) {
            ContactTreeAdapter adapter = (ContactTreeAdapter) orgListView.getAdapter();
            if (adapter != null) {
                adapter.refreshData(UserManager.getInstance().getAllOrgList());
            }
        }


    }

    /**
     * Refreshes one nested list chosen by type. 0 notifies the joined list, 1 notifies the owned
     * list, and 2 reloads the org tree from the given list. The list argument is used only for
     * type 2. Any other type, or a list not built yet, does nothing.
     */
    public void notifyDataChangedByChild(int type, List<ContactWrapper> list) {
        if(null != joinedGroupListView && type == 0){
            BaseExpandableListAdapter baseExpandableListAdapter = (BaseExpandableListAdapter) joinedGroupListView.getExpandableListAdapter();
            if (null != baseExpandableListAdapter) {
                baseExpandableListAdapter.notifyDataSetChanged();
            }
        }
        if(null != ownedGroupListView && type == 1){
            BaseExpandableListAdapter baseExpandableListAdapter = (BaseExpandableListAdapter) ownedGroupListView.getExpandableListAdapter();
            if (null != baseExpandableListAdapter) {
                baseExpandableListAdapter.notifyDataSetChanged();
            }
        }
        if (null != orgListView && type == 2) {
            ContactTreeAdapter adapter = (ContactTreeAdapter) orgListView.getAdapter();
            if (adapter != null) {
                adapter.refreshData(list);
            }
        }
    }


    /**
     * Header views, looked up once per inflated group row and kept in its tag.
     */
    public static class GroupViewHolder {
        ImageView indicatorImage;
        TextView titleText;
    }


    public static class ViewHolder {
        TextView titleText;
        ImageView iconImage;
        TextView subtitleText;
        ImageView checkImage;
        ImageView arrowImage;
        TextView countText;
        TextView nameText, remarkText, groupUserNumberText;
        ImageView headImage, securityImage, divideImage;
    }

}
