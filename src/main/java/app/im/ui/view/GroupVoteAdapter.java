/*
 * Lists a group's votes in a RecyclerView, one card per MucVoteInfo. Each card shows the
 * originator's avatar and name, the subject, a running or closed icon, up to three options and a
 * total. onBindViewHolder decides from the current username whether the viewer is the originator,
 * and from the result's own-vote record whether they have voted. Only in those cases are
 * per-option ticket counts shown, and options the viewer picked get a check drawable. Each
 * clickable view carries its vote in its tag, and the shared listener reads it back to open the
 * vote info screen or, for the originator only, the voters for one option.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.Group;
import app.im.module.User;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.AvatarManager;
import app.im.sdk.manager.UserManager;
import ak.im.ui.activity.VoteDetailActivity;
import ak.im.ui.activity.VoteInfoActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.List;

public class GroupVoteAdapter extends RecyclerView.Adapter<GroupVoteAdapter.VoteViewHolder> {
    /**
     * A private copy filled by the constructor and refreshData, so later changes to the caller's
     * list are not seen here.
     */
    private ArrayList<Akeychat.MucVoteInfo> voteList = null;
    private String TAG = "GroupVoteAdapter";
    private Context context;
    /**
     * Its simple name is passed as aim_group to every screen opened from a click.
     */
    private Group group;

    public GroupVoteAdapter(Context context,Group group, List<Akeychat.MucVoteInfo> voteList) {
        this.context = context;
        this.group = group;
        this.voteList = new ArrayList<>();
        this.voteList.addAll(voteList);
    }

    /**
     * Clears and refills the copy, then redraws every card.
     */
    public void refreshData(List<Akeychat.MucVoteInfo> voteList) {
        this.voteList.clear();
        this.voteList.addAll(voteList);
        notifyDataSetChanged();
    }

    @Override
    public VoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        VoteViewHolder holder = new VoteViewHolder(LayoutInflater.from(context).inflate(
                R.layout.group_vote_item, null));
        return holder;
    }

    @Override
    public void onBindViewHolder(VoteViewHolder holder, int position) {
        User user = null;
        boolean isCreator;
        // 当前投票
        Akeychat.MucVoteInfo info = voteList.get(position);
        // The originator's User comes from getUserMe when it matches the logged-in username;
        // otherwise it is looked up by name.
        if (AppConfigManager.getInstance().getUsername().equals(info.getOriginator())) {
            // 发起人是自己
            user = UserManager.getInstance().getUserMe();
            isCreator = true;
        } else {
            // 其他人为发起人
            user = UserManager.getInstance().getUserInfoByName(info.getOriginator());
            isCreator = false;
        }
        holder.subjectView.setText(info.getSubject());
        if (info.getStatus() == Akeychat.TaskStatus.Closed) {
            // 投票结束显示结束标识
            holder.statusView.setImageResource(R.drawable.ic_task_stop);
        } else {
            // 投票未结束，显示进行中标识
            holder.statusView.setImageResource(R.drawable.ic_task_running);
        }

        boolean hadVoted = false;
        Akeychat.MucVoteResult result = null;
        List<Integer> optionTicketCountList = null;
        result = info.getResult();
        // Held views are reused across cards, so check marks from an earlier vote are cleared
        // before this one is bound.
        holder.option1View.setCompoundDrawables(null, null, null, null);
        holder.option2View.setCompoundDrawables(null, null, null, null);
        holder.option3View.setCompoundDrawables(null, null, null, null);
        // With no result, the card shows the vote-now prompt and, only to the creator, a total of
        // 0. No counts are read, so the creator later sees 0 tickets for every option.
        if (result == null) {
            // 未投票
            holder.checkStatusView.setText(context.getString(R.string.vote_right_now));
            if (isCreator) {
                holder.totalView.setText(String.format(context.getString(
                        R.string.vote_total_x), 0));
                holder.totalView.setVisibility(View.VISIBLE);
            } else {
                holder.totalView.setVisibility(View.GONE);
            }

        } else {
            // 至少有一部分投票
            if (!result.hasMyVotedResult()) {
                // 未投票状态
                if (isCreator) {
                    holder.totalView.setVisibility(View.VISIBLE);
                } else {
                    holder.totalView.setVisibility(View.GONE);
                }
                holder.checkStatusView.setText(context.getString(R.string.vote_right_now));
            } else {
                // Only here, with an own-vote record present, does the viewer count as having
                // voted; the total is then shown to everyone.
                hadVoted = true;
                holder.totalView.setVisibility(View.VISIBLE);
                // 在已投选项的右侧显示已投票标识
                List<Integer> checkIndexArray = result.getMyVotedResult().getOptionIndexList();
                if (checkIndexArray != null) {
                    int size = checkIndexArray.size();
                    // 最多只处理3个选项
                    for (int i = 0; i < 3 && i < size; i++) {
                        // 投票索引是从0开始
                        int checkedStatusIndex = checkIndexArray.get(i);
                        // 保护代码，以投票总选项为准
                        if (checkedStatusIndex >= 3) {
                            break;
                        }
                        Drawable drawable;
                        // The getDrawable overload that takes a theme exists only from Lollipop
                        // on, so older releases use the one-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            drawable = context.getResources().getDrawable(R.drawable.ic_had_select, null);
                        } else {
                            drawable = context.getResources().getDrawable(R.drawable.ic_had_select);
                        }
                        // setCompoundDrawables draws nothing unless the drawable has bounds, so
                        // they are set to its minimum size.
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        if (checkedStatusIndex == 0) {
                            holder.option1View.setCompoundDrawables(null,null,drawable,null);
                        } else if (checkedStatusIndex == 1) {
                            holder.option2View.setCompoundDrawables(null,null,drawable,null);
                        } else if (checkedStatusIndex == 2) {
                            holder.option3View.setCompoundDrawables(null,null,drawable,null);
                        }
                    }
                }
                // 已投票
                holder.checkStatusView.setText(context.getString(R.string.had_vote_check_result));
            }
            // Runs for any non-null result, so the total text is set even when totalView was
            // hidden above.
            int total = result.getTotalCount();
            holder.totalView.setText(String.format(context.getString(
                    R.string.vote_total_x), total));
            optionTicketCountList = result.getOptionCountList();
        }
        List<String> optionTitles = info.getOptionListList();
        int size = optionTitles.size();
        for (int i = 0; i < size; i++) {
            String ticketText = "";
            // Counts are appended only for the creator or a voter, and a missing count falls back
            // to 0. Example: titles A, B, C with counts [4, 1] show A with 4 tickets, B with 1 and
            // C with 0.
            if (isCreator || hadVoted) {
                // 发起人或已投票的人可以看到票数
                if (optionTicketCountList != null && optionTicketCountList.size() > i) {
                    ticketText = String.format(context.getString(R.string.x_ticket_x),
                            optionTicketCountList.get(i));
                } else {
                    ticketText = String.format(context.getString(R.string.x_ticket_x),
                            0);
                }
            }
            if (i == 0) {
                holder.option1View.setText(optionTitles.get(i) + ticketText);
            } else if (i == 1) {
                holder.option2View.setText(optionTitles.get(i) + ticketText);
                // With fewer than three titles, the third view is hidden. A third title is set and
                // shown, then the loop stops, so titles past the third are never drawn.
                if (size < 3) {
                    holder.option3View.setVisibility(View.GONE);
                }
            } else if (i == 2) {
                holder.option3View.setText(optionTitles.get(i) + ticketText);
                holder.option3View.setVisibility(View.VISIBLE);
                break;
            }
        }

        // The vote is stored on each clickable view so the shared listener can tell which card was
        // tapped.
        holder.checkStatusView.setTag(info);
        holder.option1View.setTag(info);
        holder.option2View.setTag(info);
        holder.option3View.setTag(info);
        holder.checkStatusView.setOnClickListener(clickListener);
        holder.option1View.setOnClickListener(clickListener);
        holder.option2View.setOnClickListener(clickListener);
        holder.option3View.setOnClickListener(clickListener);
        holder.nicknameView.setText(user.getDisplayNickName());
        AvatarManager.getInstance().displayUserAvatar(user.getName(), holder.avatarView);
    }
    /**
     * A field, so one listener instance exists per adapter and all cards share it; it is ready
     * before any bind.
     */
    private View.OnClickListener clickListener = view -> {
        Object object = view.getTag();
        int id = view.getId();
        // The status view opens the vote's info screen for any viewer, passing the vote id and the
        // group name.
        if (id == R.id.tv_check_vote_status) {
            // 查看投票状态
            if (object instanceof Akeychat.MucVoteInfo) {
                Akeychat.MucVoteInfo info = (Akeychat.MucVoteInfo) object;
                Intent intent = new Intent(context, VoteInfoActivity.class);
                intent.putExtra("vote_id", info.getMucVoteId());
                intent.putExtra("aim_group", group.getSimpleName());
                context.startActivity(intent);
            }
        } else {
            // 查看投票选项人的情况
            if (object instanceof Akeychat.MucVoteInfo) {
                Akeychat.MucVoteInfo info = (Akeychat.MucVoteInfo) object;
                // Maps the tapped option view to its zero-based index; any other view id leaves
                // -1, and nothing opens.
                int checkedIndex = -1;
                if (R.id.tv_vote_op1 ==
                        id) {
                    checkedIndex = 0;
                } else if (R.id.tv_vote_op2 == id) {
                    checkedIndex = 1;
                } else if (R.id.tv_vote_op3 == id) {
                    checkedIndex = 2;
                }
                // 只有发起人可以查看选择该选项的人
                if (checkedIndex != -1) {
                    // Only the originator may open the list of users who picked this option.
                    if (info != null && AppConfigManager.getInstance().getUsername().equals(info.getOriginator())) {
                        Intent intent = new Intent(context, VoteDetailActivity.class);
                        intent.putExtra("vote_op_index", checkedIndex);
                        intent.putExtra("purpose", "view_option_voter");
                        intent.putExtra("aim_group", group.getSimpleName());
                        intent.putExtra("vote_id", info.getMucVoteId());
                        context.startActivity(intent);
                    }
                }
            }

        }
    };

    @Override
    public int getItemCount() {
        // Reports 0 items when the list is missing.
        return voteList == null ? 0 : voteList.size();
    }

    public static class VoteViewHolder extends RecyclerView.ViewHolder {

        private ImageView avatarView;
        private TextView nicknameView;
        private ImageView statusView;
        private TextView subjectView;
        private TextView totalView;
        private TextView checkStatusView;
        private TextView option1View;
        private TextView option2View;
        private TextView option3View;

        public VoteViewHolder(View convertView) {
            super(convertView);
            avatarView = convertView.findViewById(R.id.iv_avatar);
            nicknameView = convertView.findViewById(R.id.tv_nickname);
            statusView = convertView.findViewById(R.id.iv_vote_running_status);
            subjectView = convertView.findViewById(R.id.tv_vote_subject);
            totalView = convertView.findViewById(R.id.tv_vote_total);
            checkStatusView = convertView.findViewById(R.id.tv_check_vote_status);
            option1View = convertView.findViewById(R.id.tv_vote_op1);
            option2View = convertView.findViewById(R.id.tv_vote_op2);
            option3View = convertView.findViewById(R.id.tv_vote_op3);
        }
    }
}
