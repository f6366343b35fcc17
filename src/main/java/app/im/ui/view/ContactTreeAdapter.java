/*
 * Renders rows of a tree list on top of BaseTreeAdapter, which supplies the inflater and calls
 * getConvertView for each visible node. The node's extra payload decides the row kind. A User gets
 * the contact layout with name, avatar, security badge and duty line. Any other payload gets the
 * org layout with a name label and an optional trailing icon. A recycled view may belong to the
 * other kind, so the holder in its tag is type-checked before reuse. Long presses on the list are
 * routed to a single View long-click listener.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.User;
import app.im.module.TreeNode;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.AvatarManager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class ContactTreeAdapter<T> extends BaseTreeAdapter<T> {
    private Context context;
    private ListView listView;
    /**
     * Read by the ListView item callback that setOnItemLongClickListener installs; that callback
     * only forwards to it.
     */
    private View.OnLongClickListener longClickListener;

    /**
     * Everything goes to BaseTreeAdapter first. context is kept for resources and formatted
     * strings in getConvertView, and listView is kept for the long-click hookup.
     */
    public ContactTreeAdapter(ListView listView, Context context, List<T> mDatas, int defaultExpandLevel) throws IllegalArgumentException, IllegalAccessException {
        super(listView, context, mDatas, defaultExpandLevel);
        this.context = context;
        this.listView = listView;
    }

    @Override
    public View getConvertView(TreeNode node, int position, View convertView, ViewGroup parent) {
        // The old tag is read up front so each branch can check whether the recycled view holds
        // its own holder type; a null convertView leaves obj null and forces inflation.
        Object obj = null;
        if (convertView != null)
            obj = convertView.getTag();

        if (node.extra instanceof User) {
            User user = (User) node.extra;
            ContactAdapter.ViewHolder holder;
            // A view recycled from an org row carries an OrgViewHolder, so anything but a
            // ContactAdapter.ViewHolder is re-inflated instead of cast.
            if (!(obj instanceof ContactAdapter.ViewHolder)) {
                holder = new ContactAdapter.ViewHolder();
                convertView = inflater.inflate(R.layout.contact_expand_item, null);
                holder.nameText = (TextView) convertView.findViewById(R.id.contact_name_txt);
                holder.divideImage = (ImageView) convertView.findViewById(R.id.alphabetic_divide_img);
                holder.remarkText = (TextView) convertView.findViewById(R.id.contact_remark_txt);
                holder.headImage = (ImageView) convertView.findViewById(R.id.contact_head_img);
                holder.securityImage = (ImageView) convertView.findViewById(R.id.security_img);
                holder.groupUserNumberText = (TextView) convertView.findViewById(R.id.group_user_number);
                convertView.setTag(holder);
            } else {
                holder = (ContactAdapter.ViewHolder) convertView.getTag();
            }

            // Falls back to the raw name when no display name without org and group is available.
            String userNameWithoutOrgAndGroup = user.getDisplayNameWithoutOrgAndGroup();
            if (userNameWithoutOrgAndGroup != null) {
                holder.nameText.setText(userNameWithoutOrgAndGroup);
            } else {
                holder.nameText.setText(user.getName());
            }

            holder.nameText.setTag(user);
            AvatarManager.getInstance().displayUserAvatar(user, holder.headImage, holder.nameText);
            // With no binding ID the badge is INVISIBLE rather than GONE, so it still takes its
            // space and the row layout stays the same either way.
            if (user.getBindingID() != null && user.getBindingID().length() > 0) {
                holder.securityImage.setVisibility(View.VISIBLE);
            } else {
                holder.securityImage.setVisibility(View.INVISIBLE);
            }

            // The duty-org line is removed from layout when empty, so no blank line sits under the
            // name.
            String dutyOrg = user.getDutyOrgDisplayName(true);
            if (TextUtils.isEmpty(dutyOrg)) {
                holder.remarkText.setVisibility(View.GONE);
            } else {
                holder.remarkText.setText(dutyOrg);
                holder.remarkText.setVisibility(View.VISIBLE);
            }
        } else {
            OrgViewHolder holder;
            // Mirror of the contact branch: only an existing OrgViewHolder is reused, and any
            // other tag leads to a fresh inflate.
            if (obj instanceof OrgViewHolder) {
                holder = (OrgViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.select_org_item, parent, false);
                holder = new OrgViewHolder();
                holder.nameText = convertView.findViewById(R.id.name);
                holder.countText = convertView.findViewById(R.id.count);
                convertView.setTag(holder);
            }

            // Only nodes that UserManager knows as org nodes show node.getAllChildCount() in
            // the formatted label. Other nodes show the bare name.
            if (UserManager.getInstance().getOrgNode(node.getId()) != null) {
                holder.nameText.setText(context.getString(R.string.str_left_bracket_number_right_bracket, node.getName(), node.getAllChildCount()));
            } else {
                holder.nameText.setText(node.getName());
            }
            // -1 marks a node without icon. The else branch clears the drawable so a recycled row
            // does not keep the previous node's icon.
            if (node.getIcon() != -1) {
                Drawable drawable;
                // getDrawable(int, Theme) exists from API 21; older devices use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = context.getResources().getDrawable(node.getIcon(), null);
                } else {
                    drawable = context.getResources().getDrawable(node.getIcon());
                }
                // setCompoundDrawables draws using the drawable's own bounds, which start empty,
                // so they are set to its minimum size or the icon would not show.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                holder.countText.setCompoundDrawables(null, null, drawable, null);
            } else {
                holder.countText.setCompoundDrawables(null, null, null, null);
            }
        }

        return convertView;
    }

    /**
     * Matches the two row layouts built in getConvertView, contact and org.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Replaces any item long-click listener on the ListView with one that passes the row view to
     * the given listener and returns true, which consumes the press so no click follows. A later
     * call swaps the stored listener.
     */
    public void setOnItemLongClickListener(View.OnLongClickListener listener) {
        this.longClickListener = listener;
        this.listView.setOnItemLongClickListener((parent, view, position, id) -> {
            this.longClickListener.onLongClick(view);
            return true;
        });
    }

    /**
     * Holder for org rows, kept in the view tag so getConvertView can tell org rows from contact
     * rows on reuse.
     */
    public static class OrgViewHolder {
        TextView nameText;
        TextView countText;
    }
}
