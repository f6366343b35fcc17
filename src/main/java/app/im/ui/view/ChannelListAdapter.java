/*
 * Binds a list of ChannelInfo to RecyclerView rows of one layout. Each bind fills the avatar, name
 * and description, stores the ChannelInfo as the row's tag and attaches the shared click listener,
 * so the listener reads the clicked channel from the view's tag. refreshData swaps the whole list
 * and redraws every row.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.ChannelInfo;
import app.im.sdk.manager.AvatarManager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The followed channels: avatar, name and description. Each row view carries its ChannelInfo as
 * its tag for the click listener.
 */
public class ChannelListAdapter extends RecyclerView.Adapter<ChannelListAdapter.ChannelHolder> {

    private final LayoutInflater inflater;
    private ArrayList<ChannelInfo> channels;
    private View.OnClickListener clickListener;

    public ChannelListAdapter(Context context, ArrayList<ChannelInfo> channels) {
        this.inflater = LayoutInflater.from(context);
        this.channels = channels;
    }

    public void setClickListener(View.OnClickListener listener) {
        // Read only at bind time: rows already on screen keep the listener they had until they are
        // bound again.
        clickListener = listener;
    }

    public void refreshData(ArrayList<ChannelInfo> channels) {
        // The list is kept as given, so later changes to the caller's list show up on the next
        // bind.
        this.channels = channels;
        notifyDataSetChanged();
    }

    @Override
    public ChannelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChannelHolder(inflater.inflate(R.layout.ak_channel_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ChannelHolder holder, int position) {
        ChannelInfo info = channels.get(position);
        holder.itemView.setTag(info);
        holder.itemView.setOnClickListener(clickListener);
        // TextUtils.isEmpty is true for null as well as for an empty string, so a channel without
        // a nick shows its name.
        holder.name.setText(TextUtils.isEmpty(info.nick) ? info.name : info.nick);
        holder.desc.setText(info.description);
        AvatarManager.getInstance().displayChannel(info.avatarKey, holder.avatar);
    }

    @Override
    public int getItemCount() {
        return channels == null ? 0 : channels.size();
    }

    static class ChannelHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView desc;

        ChannelHolder(View v) {
            super(v);
            avatar = (ImageView) v.findViewById(R.id.ak_channel_avatar);
            name = (TextView) v.findViewById(R.id.ak_channel_name);
            desc = (TextView) v.findViewById(R.id.ak_channel_desc);
        }
    }
}
