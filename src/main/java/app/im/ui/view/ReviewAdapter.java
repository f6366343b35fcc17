/*
 * Lists group review tasks in a RecyclerView, one row per MucReviewInfo. Each row shows the
 * originator's avatar and nickname, the subject, a running or closed icon, a total count and an
 * action label. Each row's action view carries its review in the tag and shares one click
 * listener. That listener opens ReviewInfoActivity for the review in the group given at
 * construction.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.Group;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarManager;
import app.im.sdk.manager.UserManager;
import ak.im.ui.activity.ReviewInfoActivity;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import java.util.List;

public class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ReviewViewHolder> {
    private List<Akeychat.MucReviewInfo> reviews;
    private Context context;
    private Group group;


    /**
     * Acts only when the clicked view is the action view and its tag holds a review. The review id
     * and the group's simple name go into the intent extras.
     */
    private View.OnClickListener reviewClickListener =v -> {
        Object o=v.getTag();
        if(v.getId()== R.id.tv_check_review_status&&o instanceof  Akeychat.MucReviewInfo){
            Akeychat.MucReviewInfo ri=(Akeychat.MucReviewInfo)o;
            Intent intent=new Intent(context, ReviewInfoActivity.class);
            intent.putExtra("review_id",ri.getMucReviewId());
            intent.putExtra("aim_group",group.getSimpleName());
            context.startActivity(intent);
        }
    };


    public ReviewAdapter(List<Akeychat.MucReviewInfo> reviews,Context context,Group g){
        this.reviews=reviews;
        this.context=context;
        this.group=g;
    }

    @Override
    public ReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ReviewViewHolder(LayoutInflater.from(context).inflate(R.layout.group_review_item,null));
    }

    @Override
    public int getItemCount() {
        return reviews==null?0:reviews.size();
    }

    @Override
    public void onBindViewHolder(ReviewViewHolder holder, int position) {
        Akeychat.MucReviewInfo ri=reviews.get(position);
        boolean sendByMe=false;
        User u=null;
        // A row counts as sent by me when the configured username equals the originator. The user
        // then comes from the current user instead of a lookup by name.
        if(AppConfigManager.getInstance().getUsername().equals(ri.getOriginator())){
            u=UserManager.getInstance().getUserMe();
            sendByMe=true;
        }
        else{
            u=UserManager.getInstance().getUserInfoByName(ri.getOriginator());
        }
        holder.subjectView.setText(ri.getSubject());
        // Closed tasks get the stop icon, and every other status gets the running icon.
        if(ri.getStatus()== Akeychat.TaskStatus.Closed){
            holder.statusIcon.setImageResource(R.drawable.ic_task_stop);
        }else{
            holder.statusIcon.setImageResource(R.drawable.ic_task_running);
        }
        Akeychat.MucReviewResult result=ri.getResult();
        // With no result, the action invites a review and only the originator sees a total, fixed
        // at 0.
        if(result==null){
            holder.actionView.setText(context.getString(R.string.review_right_now));
            if(sendByMe){
                holder.totalView.setText(String.format(context.getString(R.string.review_total_x),0));
                holder.totalView.setVisibility(View.VISIBLE);
            }
            else{
                holder.totalView.setVisibility(View.GONE);
            }
            holder.actionView.setText(context.getString(R.string.review_right_now));
        }
        else{
            // Without the viewer's own result, the originator still sees the total count, others
            // see none, and the action still invites a review.
            if(!result.hasMyReviewResult()){
                if(sendByMe) {
                    holder.totalView.setText(String.format(context.getString(R.string.review_total_x), result.getTotalCount()));
                    holder.totalView.setVisibility(View.VISIBLE);
                }else{
                    holder.totalView.setVisibility(View.GONE);
                }
                holder.actionView.setText(context.getString(R.string.review_right_now));
            }else{
                holder.totalView.setText(String.format(context.getString(R.string.review_total_x), result.getTotalCount()));
                holder.totalView.setVisibility(View.VISIBLE);
                holder.actionView.setText(context.getString(R.string.had_post_check_result));
            }
        }
        // reviewClickListener reads this tag to find which review to open.
        holder.actionView.setTag(ri);
        holder.actionView.setOnClickListener(reviewClickListener);
        holder.nicknameView.setText(u.getDisplayNickName());
        // The avatar is loaded by user name rather than from the User object.
        AvatarManager.getInstance().displayUserAvatar(u.getName(),holder.avatarView);
    }

    public static class ReviewViewHolder  extends RecyclerView.ViewHolder{
        private ImageView avatarView;
        private TextView nicknameView;
        private ImageView statusIcon;
        private TextView subjectView;
        private TextView totalView;
        private TextView actionView;
        public ReviewViewHolder(View itemView) {
            super(itemView);
            avatarView=(ImageView)itemView.findViewById(R.id.iv_avatar);
            nicknameView=(TextView)itemView.findViewById(R.id.tv_nickname);
            statusIcon=(ImageView)itemView.findViewById(R.id.tv_review_running_status);
            subjectView=(TextView)itemView.findViewById(R.id.tv_review_subject);
            totalView=(TextView)itemView.findViewById(R.id.tv_review_total);
            actionView=(TextView)itemView.findViewById(R.id.tv_check_review_status);
        }
    }
}
