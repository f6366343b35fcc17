package app.im.ui.view;

import app.im.R;
import app.im.module.ChannelInfo;
import app.im.module.ChatHistoryBean;
import app.im.module.Group;
import app.im.module.User;
import app.im.sdk.manager.AvatarManager;
import app.im.sdk.manager.ChannelManager;
import app.im.sdk.manager.GroupManager;
import app.im.sdk.manager.UserManager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

/**
 * The session list of the main page: one row per chat session (single, group or channel) with
 * avatar, name, last message, time and unread count. The row's name view carries its
 * ChatHistoryBean as a tag, which the click listeners read.
 */
public class SessionAdapter extends RecyclerView.Adapter<SessionAdapter.SessionHolder> {

    private final Context context;
    private final List<Object> items;
    private final LayoutInflater inflater;
    private View.OnClickListener onClickListener;
    private View.OnLongClickListener onLongClickListener;

    public SessionAdapter(Context context, List<Object> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }

    public void setOnLongClickListener(View.OnLongClickListener listener) {
        onLongClickListener = listener;
    }

    /**
     * Removes the session whose with value is the given jid and refreshes the list.
     */
    public void removeSession(String with) {
        if (with == null || items == null) {
            return;
        }
        Iterator<Object> it = items.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof ChatHistoryBean && with.equals(((ChatHistoryBean) o).getWith())) {
                it.remove();
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public SessionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.ak_session_item, parent, false);
        return new SessionHolder(v);
    }

    @Override
    public void onBindViewHolder(SessionHolder holder, int position) {
        Object item = items.get(position);
        holder.itemView.setOnClickListener(onClickListener);
        holder.itemView.setOnLongClickListener(onLongClickListener);
        if (!(item instanceof ChatHistoryBean)) {
            holder.nameText.setTag(null);
            return;
        }
        ChatHistoryBean bean = (ChatHistoryBean) item;
        holder.nameText.setTag(bean);
        String with = bean.getWith();
        String chatType = bean.getChatType();
        String name = with;
        if ("group".equals(chatType)) {
            Group g = GroupManager.getInstance().getGroupbySimplename(
                    GroupManager.getInstance().getSimpleNameByGroupname(with));
            if (g != null) {
                name = g.getNickName();
                AvatarManager.getInstance().displayGroupAvatar(g, holder.avatarImage);
            }
        } else if ("channel".equals(chatType)) {
            String channelName = with != null && with.contains("@") ? with.substring(0, with.indexOf('@')) : with;
            ChannelInfo info = ChannelManager.getSingleton().getChannelAnyway(channelName);
            if (info != null) {
                name = TextUtils.isEmpty(info.nick) ? info.name : info.nick;
                AvatarManager.getInstance().displayChannel(info.avatarKey, holder.avatarImage);
            }
        } else {
            User user;
            if (UserManager.getInstance().isUserMebyJID(bean.getFrom()) && UserManager.getInstance().isUserMebyJID(with)) {
                user = UserManager.getInstance().getPrivateCloud();
            } else {
                user = UserManager.getInstance().getUserIncontacters(with);
            }
            if (user != null) {
                name = user.getDisplayName();
                AvatarManager.getInstance().displayUserAvatar(user, holder.avatarImage);
            }
        }
        holder.nameText.setText(name);
        holder.messageText.setText(bean.getContent());
        holder.timeText.setText(bean.getTime());
        int unread = bean.getUnreadCount();
        if (unread > 0) {
            holder.unreadText.setText(unread > 99 ? "99+" : String.valueOf(unread));
            holder.unreadText.setVisibility(View.VISIBLE);
        } else {
            holder.unreadText.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    static class SessionHolder extends RecyclerView.ViewHolder {
        final ImageView avatarImage;
        final TextView nameText;
        final TextView messageText;
        final TextView timeText;
        final TextView unreadText;

        SessionHolder(View v) {
            super(v);
            avatarImage = (ImageView) v.findViewById(R.id.contact_avatar_img);
            nameText = (TextView) v.findViewById(R.id.contact_name_txt);
            messageText = (TextView) v.findViewById(R.id.ak_session_msg_txt);
            timeText = (TextView) v.findViewById(R.id.ak_session_time_txt);
            unreadText = (TextView) v.findViewById(R.id.ak_session_unread_txt);
        }
    }
}
