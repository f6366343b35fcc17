/*
 * Feeds a RecyclerView from two lists: group users as view type 1, followed by feedback results as
 * view type 2. A position below users.size() indexes into users, and higher positions are shifted
 * down by users.size() to index into feedbacks. Only the first feedback row gives its hint view a
 * 48dp height, and later rows collapse it to 0. User rows carry their GroupUser as a tag and
 * forward taps to the listener set with setClickListener.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ms.square.android.expandabletextview.ExpandableTextView;

import app.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the voters first, followed by the feedback entries.
 */
public class VoteDetailAdapter extends RecyclerView.Adapter {
    private List<GroupUser> users;
    private List<VoteResultItem> feedbacks;
    private View.OnClickListener clickListener;
    private Context context;
    private LayoutInflater inflater;

    public VoteDetailAdapter(Context context, ArrayList<GroupUser> users, ArrayList<VoteResultItem> feedbacks) {
        this.context = context;
        this.users = users;
        this.feedbacks = feedbacks;
        inflater = LayoutInflater.from(context);
    }


    @Override
    public int getItemViewType(int position) {
        // Example: with 3 users and 2 feedbacks, positions 0 to 2 are type 1 and positions 3 and 4
        // are type 2.
        return position < users.size() ? 1 : 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated with a null parent, so the RecyclerView is not used to resolve the
        // root layout params from the XML.
        return viewType == 1 ? new UserViewHolder(inflater.inflate(R.layout.simple_user_item, null)) :
                new FeedbackViewHolder(inflater.inflate(R.layout.vote_op_detail_feedback_item, null));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 1) {
            UserViewHolder uvh = (UserViewHolder) holder;
            GroupUser user = users.get(position);
            uvh.nameText.setText(user.getDisplayName());
            AvatarManager.getInstance().displayUserAvatar(user.getName(), uvh.avatar);
            uvh.rootView.setTag(user);
            // The listener is read at bind time, so calling setClickListener later affects only
            // rows bound afterwards, and it may be null until then. The tag tells the listener
            // which user was tapped.
            uvh.rootView.setOnClickListener(clickListener);
        } else {
            FeedbackViewHolder fvh = (FeedbackViewHolder) holder;
            // The height is set in both branches because a recycled holder keeps the height from
            // its previous bind. The cast requires hintView to sit inside a LinearLayout.
            if (position == users.size()) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) fvh.hintView.getLayoutParams();
                params.height = ConvertUtils.dip2px(48.0F);
                fvh.hintView.setLayoutParams(params);
            } else {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) fvh.hintView.getLayoutParams();
                params.height = 0;
                fvh.hintView.setLayoutParams(params);
            }
            // Example: with 3 users, position 4 reads feedbacks.get(1).
            VoteResultItem item = feedbacks.get(position- this.users.size());
            fvh.feedbackText.setText(item.title + " : " + item.content);
        }
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        // When users is null the count is 0 even if feedbacks exist, and a null feedbacks list
        // counts only the users.
        return null == users ? 0 : users.size() + ((null == feedbacks) ? 0 : feedbacks.size());
    }

    /**
     * Holds one feedback result, whose title and content are shown joined as "title : content".
     */
    public static class VoteResultItem {
        public String feedbackId;
        public String title;
        public String content;
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView avatar;
        View rootView;

        public UserViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.tv_nick);
            avatar = (ImageView) view.findViewById(R.id.iv_avatar);
            rootView = view;
        }
    }

    public static class FeedbackViewHolder extends RecyclerView.ViewHolder {
        ExpandableTextView feedbackText;
        View hintView;
        View rootView;

        public FeedbackViewHolder(View view) {
            super(view);
            feedbackText = (ExpandableTextView) view.findViewById(R.id.tv_feedback);
            hintView = view.findViewById(R.id.tv_hint);
            this.rootView = view;
        }
    }
}
