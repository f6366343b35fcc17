/*
 * Backs an ExpandableListView whose flat list of entries changes meaning with viewMode: mode 3
 * mixes User and Organization rows, modes 0 and 1 show Group rows, and any other mode hands back
 * the convertView. Organization children are looked up by org id in the shared childrenMap, but
 * modes 0, 1 and 3 report no children, so nesting is shown by flattening entries into items and
 * indenting them. insertData splices entries in at a position and closeOrgNode removes the direct
 * children of a parent id, each followed by notifyDataSetChanged. The click listener must be set
 * before rows are built, since each new row copies its current value.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.Group;
import app.im.module.User;
import app.im.module.Organization;
import app.im.sdk.manager.AvatarManager;
import app.im.sdk.manager.UserManager;
import util.EmptyStrings;
import app.utils.ConvertUtils;
import app.utils.Logger;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 组织架构二级adapter
 *
 */
public class OrgExpandableListAdapter extends BaseExpandableListAdapter {
    private String tag = "SecondLevelOrgAdapter";
    /**
     * Shared with the caller and edited in place by closeOrgNode and insertData, so the caller's
     * list changes too.
     */
    List<Object> items;
    boolean showOrgName = true;
    /**
     * Selects the row layout in getGroupView and, for 0, 1 and 3, suppresses child counts.
     */
    int viewMode;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Maps Organization.id to an ArrayList of that org's children; a missing key is logged as an
     * error state.
     */
    private ConcurrentHashMap<String,Object> childrenMap;
    private View.OnLongClickListener longClickListener;
    private View.OnClickListener clickListener;

    /**
     * 构造函数
     *
     * @param parentContext 环境
     * @param items_        数据
     * @param viewMode_     当前显示模式
     * @param childrenMap_  二级数据
     * @param showOrgName_  显示联系人时是否显示带组织和分组的显示名称
     */
    public OrgExpandableListAdapter(Context parentContext, List<Object> items_, int viewMode_, ConcurrentHashMap<String,Object> childrenMap_, boolean showOrgName_) {
        this.items = items_;
        this.viewMode = viewMode_;
        this.childrenMap = childrenMap_;
        this.context = parentContext;
        this.inflater = LayoutInflater.from(parentContext);
        this.showOrgName = showOrgName_;
    }


    public void setOnLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Assumes the entry at groupPosition is an Organization; a User or Group there makes this
        // cast throw ClassCastException.
        Organization g = (Organization) items.get(groupPosition);
        Object o = childrenMap.get(g.id);
        if (o != null) {
            return ((ArrayList) o).get(childPosition);
        } else {
            Logger.w(tag, "error state,pls check it");
            // With no list mapped for the org, the boxed Integer 0 is returned in place of a
            // child, after a warning.
            return 0;
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }


    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int size = 0;
        // In these modes rows never expand through the list itself; in other modes a User has no
        // children and an Organization reports its mapped list size, or 0 with a warning.
        if (viewMode == 1 || viewMode == 0 || viewMode == 3) {
            return size;
        }
        Object obj = items.get(groupPosition);
        if (obj instanceof User) {
            return size;
        } else {
            Organization g = (Organization) obj;
            Object o = childrenMap.get(g.id);
            if (o != null) {
                size = ((ArrayList) o).size();
            } else {
                Logger.w(tag, "error data,in child count,pls check it");
            }
            return size;
        }
    }

    @Override
    public ListGroup getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View respV;
        // Every call inflates a new layout and ignores convertView in modes 0, 1 and 3, so rows
        // there are not recycled.
        if (viewMode == 3) {
            Object obj = items.get(groupPosition);
            if (obj instanceof User) {
                User user = (User) obj;
                respV = inflater.inflate(R.layout.contact_expand_item, null);

                ContactAdapter.ViewHolder h = new ContactAdapter.ViewHolder();
                h.nameText = (TextView) respV.findViewById(R.id.contact_name_txt);
                h.divideImage = (ImageView) respV.findViewById(R.id.alphabetic_divide_img);
                h.remarkText = (TextView) respV.findViewById(R.id.contact_remark_txt);
                h.headImage = (ImageView) respV.findViewById(R.id.contact_head_img);
                h.securityImage = (ImageView) respV.findViewById(R.id.security_img);
                h.groupUserNumberText = (TextView) respV.findViewById(R.id.group_user_number);
                // Users present in the contact map get the friend_flag string appended to their
                // displayed name.
                boolean isFriend = UserManager.getInstance().contactersContainsKey(user.getName());
                String tail = EmptyStrings.getEmptyString();
                if (isFriend) {
                    tail = context.getString(R.string.friend_flag);
                }
                if (showOrgName) {
                    h.nameText.setText(user.getDisplayName() + tail);
                } else {
                    h.nameText.setText(user.getDisplayNameWithoutOrgAndGroup() + tail);
                }
                // The User is stored as the name view's tag so it can be looked up from that view
                // later.
                h.nameText.setTag(user);
                AvatarManager.getInstance().displayUserAvatar(user, h.headImage, h.nameText);
                h.securityImage.setVisibility(View.GONE);
                // The remark line is shown only when the user's group text has non-whitespace
                // content; a value of "  " hides it.
                if (user.getmGroup() != null && user.getmGroup().trim().length() != 0) {
                    h.remarkText.setText(user.getmGroup());
                    h.remarkText.setVisibility(View.VISIBLE);
                } else {
                    h.remarkText.setVisibility(View.GONE);
                }
                respV.setOnClickListener(clickListener);
                h.groupUserNumberText.setVisibility(View.GONE);
            } else {
                respV = inflater.inflate(R.layout.select_org_item, null);
                Organization o = (Organization) obj;
                TextView v = (TextView) respV.findViewById(R.id.name);
                if (!TextUtils.isEmpty(o.name)) {
                    v.setText(o.name);
                } else {
                    v.setText(context.getString(R.string.org_un_set));
                }
                v = (TextView) respV.findViewById(R.id.count);
                // Concatenating with "" turns the int count into its decimal text; passing the int
                // directly would be read as a string resource id.
                v.setText("" + o.count);
                Drawable arrowDrawable;
                // The arrow follows the Organization's own expanded flag, not the isExpanded
                // argument, which stays false while no children are reported.
                if (o.isExpanded()) {
                    // The two-argument getDrawable with a theme exists from API 21; earlier
                    // versions use the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        arrowDrawable = context.getResources().getDrawable(R.drawable.arrow_down, null);
                    } else {
                        arrowDrawable = context.getResources().getDrawable(R.drawable.arrow_down);
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        arrowDrawable = context.getResources().getDrawable(R.drawable.arrow_right, null);
                    } else {
                        arrowDrawable = context.getResources().getDrawable(R.drawable.arrow_right);
                    }
                }
                // setCompoundDrawables draws nothing without explicit bounds, so they are set to
                // the drawable's minimum size.
                arrowDrawable.setBounds(0, 0, arrowDrawable.getMinimumWidth(), arrowDrawable.getMinimumHeight());
                v.setCompoundDrawables(null, null, arrowDrawable, null);
                // Indents the row by 27dp per org level, e.g. level 2 gives 54dp converted to
                // pixels, to show nesting within the flat list.
                respV.setPadding(o.getLevel() * ConvertUtils.dip2px(27.0f), 0, 0, 0);
                v.setTag(o);
                respV.setOnClickListener(clickListener);
            }
        } else if (viewMode == 0 || viewMode == 1) {//群组
            respV = inflater.inflate(R.layout.contact_expand_item, null);
            // In these modes every entry must be a Group, or the cast throws.
            Group o = (Group) items.get(groupPosition);
            TextView title = (TextView) respV.findViewById(R.id.contact_name_txt);
            TextView content = (TextView) respV.findViewById(R.id.contact_remark_txt);
            ImageView headImage = (ImageView) respV.findViewById(R.id.contact_head_img);
            ImageView securityImage = (ImageView) respV.findViewById(R.id.security_img);
            TextView userNumber = (TextView) respV.findViewById(R.id.group_user_number);
            title.setText(o.getNickName());
            // INVISIBLE rather than GONE keeps the shield's space, so titles stay aligned whether
            // or not a group is secure.
            if (o.isSecurity()) {
                securityImage.setImageResource(R.drawable.ic_hollow_s_shield);
                securityImage.setVisibility(View.VISIBLE);
            } else {
                securityImage.setVisibility(View.INVISIBLE);
            }
            title.setTag(o);
            content.setVisibility(View.GONE);
            // The member count is the size of the member name list followed by the x_p suffix
            // string.
            userNumber.setText(o.getMemberListName().size() + context.getString(R.string.x_p));
            userNumber.setVisibility(View.VISIBLE);
            respV.setOnClickListener(clickListener);
            AvatarManager.getInstance().displayGroupAvatar(o,headImage);
        } else {
            Logger.w(tag, "should not be here");
            // Other modes return the recycled view unchanged, which may be null.
            respV = convertView;
        }
        return respV;
    }


    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which shift when insertData or closeOrgNode edit the list, so
        // they cannot be stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getGroupType(int groupPosition) {
        return 0;
    }


    @Override
    public int getChildTypeCount() {
        // Two child types match getChildType, which returns only 0 or 1 for the known entry
        // classes.
        return 2;
    }


    @Override
    public int getGroupTypeCount() {
        return 1;
    }

    /**
     * Only an Organization whose childrenMap entry is an ArrayList gets type 1; Users, Groups and
     * orgs without such a list get 0.
     */
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        Object obj = items.get(groupPosition);
        if (obj instanceof User) {
            return 0;
        } else
        if (obj instanceof Group) {
            return 0;
        }
        else if (obj instanceof Organization) {
            Organization g = (Organization) obj;
            Object o = childrenMap.get(g.id);
            if (o instanceof ArrayList) {
                return 1;
            }
            else
                return 0;

        } else {
            return super.getChildType(groupPosition, childPosition);
        }
    }

    /**
     * 关闭指定节点的孩子节点
     *
     * @param parentId String
     */
    public void closeOrgNode(String parentId) {
        if (items == null || parentId == null) {
            return;
        }

        // Removing through the Iterator avoids ConcurrentModificationException while scanning;
        // only direct children match, not deeper descendants.
        Iterator<Object> it = items.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof Organization) {
                Organization o = (Organization) obj;
                // getmParentId must be non-null for every Organization in the list, since equals
                // is called on it.
                if (o.getmParentId().equals(parentId)) {
                    it.remove();
                }
            }
            else if (obj instanceof User) {
                User u = (User) obj;
                // The department is turned into a String by concatenation so it can be compared
                // with the parent id.
                if ((u.getmDepartment() + EmptyStrings.getEmptyString()).equals(parentId))
                    it.remove();
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 在数据中间插入数据
     *
     * @param items 要插入的数据
     * @param pos   插入位置
     */
    public void insertData(ArrayList<Object> items, int pos) {
        // A pos of -1 is taken to mean no insertion point was found, and nothing happens.
        if (items == null || pos == -1) {
            return;
        }

        if (this.items == null) {
            // With no list yet, the passed list itself becomes the backing list and pos is
            // ignored.
            this.items =  items;
            notifyDataSetChanged();
        } else {
            // pos equal to the size appends at the end; a larger pos only logs a warning, e.g. pos
            // 5 into 3 entries inserts nothing.
            if (this.items.size() < pos) {
                Logger.w(tag, "insert p is illegal:" + pos + "," + this.items.size());
            } else {
                this.items.addAll(pos, items);
                notifyDataSetChanged();
            }
        }
    }
}
