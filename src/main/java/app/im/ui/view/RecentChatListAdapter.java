/*
 * Shows the recent conversations list, one row per ChatHistoryBean, resolving each row's name,
 * avatar, security icon and member count through the user and group managers. refreshList swaps in
 * a new list and redraws, and ignores a null list. Rows are recycled through a ChatViewHolder kept
 * as the view tag. Single chats look up the contact, and a chat between the current user and
 * itself is shown as the private cloud. Group chats look up the group by its simple name, and
 * other chat types leave the row's views as they were.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.ChatHistoryBean;
import app.im.module.Group;
import app.im.module.User;
import app.im.sdk.manager.AvatarManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.UserManager;
import app.utils.Logger;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class RecentChatListAdapter extends BaseAdapter {
    private Context context;
    private List<ChatHistoryBean> chats;
    private LayoutInflater inflater;

    public RecentChatListAdapter(Context context, List<ChatHistoryBean> list) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.chats = list;
    }

    /**
     * A null argument is ignored rather than clearing the list.
     */
    public void refreshList(List<ChatHistoryBean> list) {
        if (list != null) {
            this.chats = list;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are requested and getView's unchecked list
        // access is not reached.
        return (chats != null ? chats.size() : 0);
    }

    @Override
    public Object getItem(int position) {

        return (chats != null ? chats.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatHistoryBean chatBean = chats.get(position);
        ChatViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.recent_chat_list_item, null);
            holder = new ChatViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.contact_name_txt);
            holder.avatarImage = (ImageView) convertView.findViewById(R.id.contact_avatar_img);
            holder.securityImage = (ImageView) convertView.findViewById(R.id.security_img);
            holder.memberCountText = (TextView) convertView.findViewById(R.id.group_member);
            convertView.setTag(holder);
        } else {

            holder = (ChatViewHolder) convertView.getTag();
        }
        String with = chatBean.getWith();
        // Single chats hide the member count, which only group rows fill in.
        if ("single".equals(chatBean.getChatType())) {
            holder.memberCountText.setVisibility(View.GONE);
            User user;
            boolean isMe = false;
            // When both the sender and the chat partner are the current user, the row is the
            // private cloud entry with a fixed avatar; otherwise the partner is looked up among
            // contacts.
            if (UserManager.getInstance().isUserMebyJID(chatBean.getFrom()) && UserManager.getInstance()
                    .isUserMebyJID(with)) {
                user = UserManager.getInstance().getPrivateCloud();
                isMe = true;
            } else {
                user = UserManager.getInstance().getUserIncontacters(with);
            }
            // A missing user is only logged, and the row's views are not updated.
            if (user == null) {
                Logger.e("RecentChatListAdapter", "the user in chat his been does not exists.");
            } else {
                String name = user.getDisplayName();
                holder.nameText.setText(name);
                // A non-empty binding ID marks the contact as secure; INVISIBLE keeps the icon's
                // space in the row.
                if (!TextUtils.isEmpty(user.getBindingID())) {
                    holder.securityImage.setVisibility(View.VISIBLE);
                } else {
                    holder.securityImage.setVisibility(View.INVISIBLE);
                }
                if (isMe) {
                    AvatarManager.getInstance().loadImageFromResource(holder.avatarImage, R.drawable
                            .private_cloud);
                } else {
                    AvatarManager.getInstance().displayUserAvatar(user, holder.avatarImage);
                }
            }

        } else if ("group".equals(chatBean.getChatType())) {
            // The full group name stored in the chat is converted to a simple name before the
            // group is looked up.
            Group g = GroupManager.getInstance().getGroupbySimplename(GroupManager.getInstance()
                    .getSimpleNameByGroupname(with));
            if (g == null) {
                Logger.e("RecentChatListAdapter", "the group in chat his been does not exists.");
            } else {
                if (g.isSecurity()) {
                    holder.securityImage.setVisibility(View.VISIBLE);
                } else {
                    holder.securityImage.setVisibility(View.INVISIBLE);
                }
                // The member count is the size of the group's member map followed by the x_p
                // string resource.
                holder.memberCountText.setText(g.getMemberMap().size() + context.getString(R.string.x_p));
                holder.memberCountText.setVisibility(View.VISIBLE);
                String name = g.getNickName();
                holder.nameText.setText(name);
                AvatarManager.getInstance().displayGroupAvatar(g, holder.avatarImage);
            }
        }

        return convertView;
    }

    /**
     * The child views of one row, stored as its tag so that recycled rows skip the lookups.
     */
    public class ChatViewHolder {
        public TextView nameText;
        public ImageView avatarImage;
        public ImageView securityImage;
        public TextView memberCountText;
    }
}
