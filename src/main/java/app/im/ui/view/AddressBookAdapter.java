/*
 * Shows one row per contact, with remark, key id, gender icon, avatar and nickname; sections with
 * no data are hidden. The mode chooses the row style: mode 7 adds a selection icon and uses the
 * display nickname, and other modes show group-and-nickname with no icon. In mode 7 a user is
 * marked forbidden if they are the logged-in user or their name is in forbiddenNames. Otherwise
 * UserManager decides selected or unselected. Each row view stores its User both on the nickname
 * view and under the VIEW_TAG_KEY hash.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;
import app.im.sdk.manager.AvatarManager;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

/**
 * 好友通讯录列表适配器
 */
public class AddressBookAdapter extends BaseAdapter {

    /**
     * Its hashCode is used as the tag key under which each row view stores its User. Any code
     * reading that tag must use the same string's hashCode.
     */
    public static String VIEW_TAG_KEY = "view_tag_key";

    private List<User> users;
    /**
     * Names that cannot be picked in mode 7; when null, only the logged-in user is forbidden.
     */
    private Set<String> forbiddenNames;
    private LayoutInflater inflater;
    private Context context;
    private User currentUser;
    /**
     * Only the value 7 is tested in getView. setMode does not notify the list, so a change shows
     * only on rows bound afterwards.
     */
    private int mode = 3;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public AddressBookAdapter(Context context, List<User> users, Set<String> forbiddenNames) {
        this.users = users;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.forbiddenNames = forbiddenNames;
    }

    @Override
    public int getCount() {
        // The list must be non-null; unlike a null-checking count, a null list throws here.
        return users.size();
    }

    @Override
    public User getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Shared by every getView call and overwritten each time, so they always describe the most
     * recently bound row, not any particular one.
     */
    View currentView = null;
    AddressBookViewHolder holder = null;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        currentUser = getItem(position);
        // A fresh view gets a new holder stored as its tag; a recycled view gives its holder back
        // through getTag.
        if (convertView == null) {
            currentView = inflater.inflate(R.layout.address_book_item, null);
            holder = new AddressBookViewHolder();

            holder.nicknameText = (TextView) currentView.findViewById(R.id.address_book_nickname_txt);
            holder.akeyIdText = (TextView) currentView.findViewById(R.id.address_book_akeyid_txt);
            holder.akeyIdLayout = currentView.findViewById(R.id.address_book_akeyid_layout);
            holder.remarkText = (TextView) currentView.findViewById(R.id.address_book_remark_txt);
            holder.remarkLayout = currentView.findViewById(R.id.address_book_remark_layout);
            holder.avatarView = (ImageView) currentView.findViewById(R.id.address_book_avatar);
            holder.genderIcon = (ImageView) currentView.findViewById(R.id.address_book_gender);
            holder.selectIcon = (ImageView) currentView.findViewById(R.id.address_is_select_view);
            currentView.setTag(holder);
        } else {
            currentView = convertView;
            holder = (AddressBookViewHolder) currentView.getTag();
        }

        //在昵称控件上记录当前用户
        holder.nicknameText.setTag(currentUser);

        //通讯录界面显示备注
        String remarkName = currentUser.getRemark();
        // Both the hidden and visible states are set explicitly because a recycled row may have
        // hidden the section for an earlier user.
        if (TextUtils.isEmpty(remarkName)) {
            holder.remarkLayout.setVisibility(View.GONE);
        } else {
            holder.remarkLayout.setVisibility(View.VISIBLE);
            holder.remarkText.setText(remarkName);
        }

        //设置用户AKeyID(AKeyId)
        String akeyId = currentUser.getAkeyId();
        if (TextUtils.isEmpty(akeyId)) {
            holder.akeyIdLayout.setVisibility(View.GONE);
        } else {
            holder.akeyIdLayout.setVisibility(View.VISIBLE);
            holder.akeyIdText.setText(akeyId);
        }

        //设置用户性别图标
        String gender = currentUser.getGender();
        // Exact, case-sensitive matches; "female", an empty value or null all hide the icon.
        if ("Female".equals(gender)) {
            holder.genderIcon.setVisibility(View.VISIBLE);
            holder.genderIcon.setImageResource(R.drawable.sex_woman_icon);
        } else if ("Male".equals(gender)) {
            holder.genderIcon.setVisibility(View.VISIBLE);
            holder.genderIcon.setImageResource(R.drawable.sex_man_icon);
        } else {
            holder.genderIcon.setVisibility(View.GONE);
        }

        // Selection mode. The forbidden test runs first, so a forbidden user shows the forbidden
        // icon even if UserManager reports them as selected.
        if (7 == mode) {
            holder.selectIcon.setVisibility(View.VISIBLE);

            // 判定是否能被选中
            if (isForbidden(currentUser)) {
                holder.selectIcon.setImageResource(R.drawable.ic_select_forbidden);
                // Each string tag mirrors the drawable just set, so the icon's state can be read
                // back from the view without comparing images.
                holder.selectIcon.setTag("forbidden");    // 不能被选择：禁选
            } else if (UserManager.getInstance().isUserSelected(currentUser)) {
                holder.selectIcon.setTag("ic_select_selected");   // 潜在可以选择，实际的被选择：可选择，已选中
                holder.selectIcon.setImageResource(R.drawable.ic_select_selected);
            } else {
                holder.selectIcon.setTag("ic_select_unselect"); // 从来没有被选择，也没有预选中：可选择，未选中
                holder.selectIcon.setImageResource(R.drawable.ic_select_unselect);
            }
            holder.nicknameText.setText(currentUser.getDisplayNickName());
        } else {
            holder.nicknameText.setText(currentUser.getGroupAndNickName());
            holder.selectIcon.setVisibility(View.GONE);
        }

        // Stores the User on the whole row as well, under the VIEW_TAG_KEY hash, in addition to
        // the nickname view's plain tag.
        currentView.setTag(VIEW_TAG_KEY.hashCode(), currentUser);

        //显示用户头像
        AvatarManager.getInstance().displayUserAvatar(currentUser, holder.avatarView, holder.nicknameText);

        return currentView;
    }

    /**
     * 不能被选择：是自己，或已在禁选列表中
     */
    private boolean isForbidden(User currentUser) {
        // Self is tested before the null check, so the logged-in user is forbidden even without a
        // set. Example: with forbiddenNames {"bob"}, user "bob" gives true and "carol" gives
        // false.
        if (AppConfigManager.getInstance().getUsername().equals(currentUser.getName())) {   // 判定是否是自己
            return true;
        } else if (forbiddenNames == null) {     // 如果禁选列表为空
            return false;
        } else {
            return forbiddenNames.contains(currentUser.getName());
        }
    }

    class AddressBookViewHolder {
        TextView nicknameText;    // 用户昵称
        TextView akeyIdText;    // 用户AKeyId用户名
        TextView remarkText;      // 用户在通讯录里面的备注
        View remarkLayout;      // 用户在通讯录里面的备注布局
        ImageView genderIcon;     // 用户（TA的）性别
        ImageView avatarView;    // 用户头像
        View akeyIdLayout;      // AKey用户名布局
        ImageView selectIcon;   // 选择状态图标
    }

}
