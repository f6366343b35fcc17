/*
 * Binds a list of Group objects to list rows, one row per element, using the position as the id.
 * getView reuses a recycled row through the GroupViewHolder stored in its plain tag, or else
 * inflates a new row and caches its child views. It then fills in the avatar, membership label,
 * nickname, owner, member count, security icon and ID line from the group and from singleton
 * managers. The row being bound and its holder are kept in instance fields, so each call
 * overwrites the values left by the previous one.
 */
package app.im.ui.view;

import util.EmptyStrings;
import app.im.R;
import app.im.module.Group;
import app.im.module.User;
import app.im.sdk.manager.AvatarManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.GroupManager;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class GroupListAdapter2 extends BaseAdapter {
    /**
     * Its hashCode is the key under which getView attaches each row's Group, kept apart from the
     * untyped tag that holds the view holder.
     */
    public static String VIEW_TAG_KEY = "view_tag_key";
    /**
     * Set by every getView call to the row being bound and returned at the end of that call; it
     * does not cache anything across rows.
     */
    View convertView = null;
    GroupViewHolder holder = null;
    private List<Group> groups;
    private Group currentGroup;
    private LayoutInflater inflater;
    private Context context;

    public GroupListAdapter2(Context context, List<Group> groups) {
        this.groups = groups;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        // There is no null check, so the list passed to the constructor must be non-null.
        return groups.size();
    }

    @Override
    public Group getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the list order rather than the group.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        currentGroup = getItem(position);
        // A null convertView means there is no row to recycle, so a new row is inflated and each
        // child view is looked up once into a new holder.
        if (convertView == null) {
            this.convertView = inflater.inflate(R.layout.public_group_item, null);
            holder = new GroupViewHolder();
            holder.avatarImage = (ImageView) this.convertView.findViewById(R.id.public_group_avatar);
            holder.nicknameText = (TextView) this.convertView.findViewById(R.id.public_group_nickname_txt);
            holder.memberStatusText = (TextView) this.convertView.findViewById(R.id.public_group_ismember_txt);
            holder.ownerNameText = (TextView) this.convertView.findViewById(R.id.public_group_owner_name);
            holder.totalNumText = (TextView) this.convertView.findViewById(R.id.public_group_total_num);
            holder.securityImage = (ImageView) this.convertView.findViewById(R.id.public_group_security_img);
            holder.asimIdText = (TextView) this.convertView.findViewById(R.id.public_group_asimid);
            holder.asimIdLayout = this.convertView.findViewById(R.id.asim_id_layout);
            this.convertView.setTag(holder);
        } else {
            // A recycled row already carries the holder set as its tag when it was inflated, so no
            // lookups are repeated.
            this.convertView = convertView;
            holder = (GroupViewHolder) this.convertView.getTag();
        }
        AvatarManager.getInstance().displayGroupAvatar(currentGroup, holder.avatarImage);
        // Membership is checked with the logged-in username against the group's name. Members see
        // the membership label; for others it is hidden and blanked so a recycled row does not
        // show a stale label.
        if (GroupManager.getInstance().isMemberInGroupByName(AppConfigManager.getInstance().getUsername(), currentGroup
                .getName())) {
            //判断当前用户是不是组的成员
            holder.memberStatusText.setVisibility(View.VISIBLE);
            holder.memberStatusText.setText(R.string.public_group_ismember);
        } else {
            holder.memberStatusText.setVisibility(View.GONE);
            holder.memberStatusText.setText(EmptyStrings.getEmptyString());
        }

        // Each text field is set in both branches, so a recycled row never keeps the previous
        // group's text.
        if (currentGroup.getNickName() != null) {
            holder.nicknameText.setText(currentGroup.getNickName());
        } else {
            holder.nicknameText.setText(EmptyStrings.getEmptyString());
        }

        User owner = currentGroup.getmOwner();
        if (owner != null) {
            holder.ownerNameText.setText(owner.getDisplayName());
        } else {
            holder.ownerNameText.setText(EmptyStrings.getEmptyString());
        }
        // The group's member count fills the placeholder of the bracketed people-count string
        // resource.
        holder.totalNumText.setText(context.getString(R.string.left_bracket_x_people_right_bracket, currentGroup
                .getMemberCount()));
        if (currentGroup.isSecurity()) {
            holder.securityImage.setVisibility(View.VISIBLE);
            holder.securityImage.setImageResource(R.drawable.skey_gray);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or not
            // the group is secure.
            holder.securityImage.setVisibility(View.INVISIBLE);
        }
        // The ID line shows only for a non-empty ID; a null or empty ID hides the whole layout and
        // clears the text.
        if (!TextUtils.isEmpty(currentGroup.getAkeyId())) {
            holder.asimIdLayout.setVisibility(View.VISIBLE);
            holder.asimIdText.setText(currentGroup.getAkeyId());
        } else {
            holder.asimIdText.setText(EmptyStrings.getEmptyString());
            holder.asimIdLayout.setVisibility(View.GONE);
        }
        // Attaches the bound Group to the row under the VIEW_TAG_KEY key, so it can be read back
        // from the view with the same key.
        this.convertView.setTag(VIEW_TAG_KEY.hashCode(), currentGroup);
        return this.convertView;
    }

    /**
     * Holds the child views of one inflated row so that rebinding skips findViewById.
     */
    class GroupViewHolder {
        ImageView avatarImage;
        TextView nicknameText;
        TextView memberStatusText;
        TextView ownerNameText;
        TextView totalNumText;
        ImageView securityImage;
        TextView asimIdText;
        View asimIdLayout;
    }
}
