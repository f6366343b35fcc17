/*
 * Shows a row of voter avatars from a list of group users, where the last entry is shown as text
 * instead of an avatar. That last row hides its avatar and displays the user's nickname in a
 * status label. All other rows load their avatar through AvatarManager and carry their GroupUser
 * as a tag.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.GroupUser;
import app.im.sdk.manager.AvatarManager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class VoterAdapter extends RecyclerView.Adapter<VoterAdapter.VoterViewHolder> {

    private Context context;
    private List<GroupUser> users;
    private LayoutInflater inflater;
    private String TAG = "VoterAdapter";

    public VoterAdapter(Context context, List<GroupUser> users) {
        this.context = context;
        this.users = users;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public VoterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with a null parent, so the root layout params from the XML are not resolved
        // against the RecyclerView.
        return new VoterViewHolder(inflater.inflate(R.layout.voter_item, null));
    }
    @Override
    public void onBindViewHolder(VoterViewHolder holder, int position) {
        GroupUser user = users.get(position);
        // Example: with 4 users, positions 0 to 2 show avatars and position 3 shows text. Both
        // branches set both visibilities because a recycled holder keeps its previous state.
        if (position == users.size() - 1) {
            holder.avatar.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusText.setText(user.getmNickname());

        } else {
            holder.avatar.setVisibility(View.VISIBLE);
            holder.statusText.setVisibility(View.GONE);
            AvatarManager.getInstance().displayUserAvatar(user.getName(), holder.avatar);
            // Only avatar rows receive a tag; the text row sets none.
            holder.rootView.setTag(user);
        }
    }

    @Override
    public int getItemCount() {
        return null == users ? 0 : users.size();
    }

    public static class VoterViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView statusText;
        View rootView;
        public VoterViewHolder(View view) {
            super(view);
            avatar = (ImageView) view.findViewById(R.id.iv_avatar);
            statusText = (TextView) view.findViewById(R.id.tv_had_voted);
            rootView = view;
        }
    }
}
