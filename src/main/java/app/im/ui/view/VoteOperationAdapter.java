/*
 * Shows the options of a group vote as rows. From the vote info and its result, it works out
 * whether the user can still vote, which options the displayed user chose, and whether ticket
 * counts are visible. The constructor computes hasVoted and canVote, then initOptions builds one
 * OptionItem per option text and loads the counts and voted indexes. Binding reads these flags. A
 * click either toggles OptionItem.selected and tells the hosting VoteInfoActivity to enable or
 * disable its feedback button, or, for the originator when voting is not possible, opens
 * VoteDetailActivity for that option. The selection is read back through getSelectedOptionsIndex
 * or getSelectedOptions.
 */
package app.im.ui.view;

import ak.event.ToastEvents;
import app.im.R;
import app.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.VoteDetailActivity;
import ak.im.ui.activity.VoteInfoActivity;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.utils.EventBusUtils;
import app.utils.Logger;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VoteOperationAdapter extends RecyclerView.Adapter<VoteOperationAdapter.VoteOperationViewHolder> {

    private LayoutInflater inflater;
    private Context context;
    private List<OptionItem> options;
    private int maxChoice;
    /**
     * When true, rows are read-only: clicks are ignored and ticket counts are hidden.
     */
    private boolean checkVoter = false;
    private boolean canVote;
    private Akeychat.MucVoteInfo voteInfo;
    private Akeychat.MucVoteResult voteResult;
    private boolean isOriginator = false;
    /**
     * Server counts aligned with option positions. The list may be null or shorter than options,
     * and missing entries show 0.
     */
    private List<Integer> optionCounts;
    private boolean hasVoted;
    /**
     * Option positions voted for by username, or null when that user has no entry.
     */
    private List<Integer> myVotedIndexes;
    /**
     * True when a result exists but username has no voted indexes. The select icon then becomes
     * GONE, so no blank space is kept for it as INVISIBLE would.
     */
    private boolean hasNoVote;
    private String username;

    public void setCheckVoter(boolean checkVoter) {
        this.checkVoter = checkVoter;
    }

    /**
     * username is the user whose votes are displayed, which may differ from the logged-in user.
     * canVote stays false when the vote is closed, or when voteResult is null for a
     * non-originator.
     */
    public VoteOperationAdapter(Context context, Akeychat.MucVoteInfo voteInfo, int maxChoice, String username) {
        this.context = context;
        this.maxChoice = maxChoice;
        this.voteInfo = voteInfo;
        this.username = username;
        voteResult = voteInfo.getResult();
        // Compares the logged-in account, not the displayed username, with the vote originator.
        isOriginator = AppConfigManager.getInstance().getUsername().equals(voteInfo.getOriginator());
        if (Akeychat.TaskStatus.Closed == this.voteInfo.getStatus()) {
            canVote = false;
            // A closed vote can't take votes, but hasVoted still decides whether counts are shown.
            hasVoted = isVotedBy(username);
        } else {
            hasVoted = isVotedBy(username);
            if (isOriginator) {
                // The originator can vote until their name appears among the per-user results.
                canVote = !hasVoted;
            } else {
                if (null != voteResult) {
                    // Other users rely on the server's hasMyVotedResult flag, and when voteResult
                    // is null canVote keeps its default of false.
                    canVote = !voteResult.hasMyVotedResult();
                }
            }
        }
        List<String> optionItems = voteInfo.getOptionListList();
        initOptions(optionItems);
    }

    /**
     * Returns false when there is no result. For a non-originator it returns the server flag for
     * the logged-in user, whatever username is passed. For the originator it scans the per-user
     * results for a voter equal to username.
     */
    private boolean isVotedBy(String username) {
        boolean result = false;
        if (null == voteResult) {
            return false;
        }
        if (!isOriginator) {
            result = voteInfo.getResult().hasMyVotedResult();
        } else {
            List<Akeychat.UserMucVoteResult> resultList = voteResult.getUserVoteResultListList();
            if (null != resultList) {
                for (Akeychat.UserMucVoteResult singleResult :
                        resultList) {
                    if (singleResult.getVoter().equals(username)) {
                        return true;
                    }
                }
            }
        }
        return result;
    }

    private void initOptions(List<String> optionItems) {
        // The list is rebuilt with every item unselected, and each item's index is filled in
        // later, at bind time.
        this.options = new ArrayList<>(optionItems.size());
        int size = optionItems.size();
        for (int i = 0; i < size; i++) {
            OptionItem item = new OptionItem();
            item.selected = false;
            item.text = optionItems.get(i);
            options.add(item);
        }

        // onCreateViewHolder depends on this inflater, so it must be set before the adapter is
        // attached.
        inflater = LayoutInflater.from(context);
        if (null != voteResult) {
            optionCounts = voteResult.getOptionCountList();
            // When the displayed user differs from the logged-in one, their indexes come from the
            // per-user list, and if they are absent myVotedIndexes stays null and hasNoVote
            // becomes true.
            if (!AppConfigManager.getInstance().getUsername().equals(username)) {
                List<Akeychat.UserMucVoteResult> resultList = voteResult.getUserVoteResultListList();
                for (Akeychat.UserMucVoteResult singleResult : resultList) {
                    if (singleResult.getVoter().equals(username)) {
                        myVotedIndexes = singleResult.getOptionIndexList();
                        break;
                    }
                }
            } else {
                myVotedIndexes = voteResult.getMyVotedResult().getOptionIndexList();//list contains indexes of voted options
            }
            if (null == myVotedIndexes || myVotedIndexes.size() == 0) {
                hasNoVote = true;
            }

        }
    }

    @Override
    public VoteOperationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VoteOperationViewHolder(inflater.inflate(R.layout.vote_type_item, null));
    }

    /**
     * Tag used by Logger in isOptionVoted.
     */
    private String logTag = "VoteOperationAdapter";

    /**
     * Binds an option row. While voting is open the select box is shown,
     * otherwise the options voted for are marked. Ticket counts are shown
     * to the originator or after voting, unless voters are being checked.
     */
    @Override
    public void onBindViewHolder(VoteOperationViewHolder holder, int position) {
        OptionItem item = options.get(position);
        item.index = position;
        holder.descText.setText(item.text);
        if (canVote) {
            holder.selectIcon.setVisibility(View.VISIBLE);
            if (isOriginator) {
                holder.ticketText.setVisibility(View.VISIBLE);
            } else {
                holder.ticketText.setVisibility(View.INVISIBLE);
            }
            if (item.selected) {
                holder.selectIcon.setImageResource(R.drawable.content_checkbox_focused);
            } else {
                if (checkVoter) {
                    if (hasNoVote) {
                        holder.selectIcon.setVisibility(View.GONE);
                    } else {
                        holder.selectIcon.setVisibility(View.INVISIBLE);
                    }
                    holder.ticketText.setVisibility(View.GONE);
                } else {
                    holder.ticketText.setVisibility(View.VISIBLE);
                    holder.selectIcon.setVisibility(View.VISIBLE);
                    holder.selectIcon.setImageResource(R.drawable.content_checkbox_empty);
                }
            }
        } else {
            // When voting isn't possible, rows show a had-selected mark on the options found in
            // myVotedIndexes.
            if (isOptionVoted(position)) {
                holder.selectIcon.setVisibility(View.VISIBLE);
                holder.selectIcon.setImageResource(R.drawable.ic_had_select);
            } else {
                if (hasNoVote) {
                    holder.selectIcon.setVisibility(View.GONE);
                } else {
                    holder.selectIcon.setVisibility(View.INVISIBLE);
                }
            }
        }
        // This step sets the count's visibility for every row and overrides what was set above.
        // Counts are hidden while checking voters, or for a non-originator who hasn't voted. For
        // example, once a non-originator has voted, hasVoted is true and counts appear.
        if (checkVoter || !hasVoted && !isOriginator) {
            holder.ticketText.setVisibility(View.GONE);
        } else {
            holder.ticketText.setVisibility(View.VISIBLE);
            // Example: with 4 options and 3 counts, position 3 shows 0 tickets.
            if (optionCounts != null && optionCounts.size() > position) {
                holder.ticketText.setText(String.format(context.getString(R.string.x_ticket), optionCounts.get(position)));
            } else {
                holder.ticketText.setText(String.format(context.getString(R.string.x_ticket), 0));
            }
        }
        // The tag lets the shared listener find the OptionItem, whose index (set during this bind)
        // goes into the detail intent.
        holder.rootView.setTag(item);
        holder.rootView.setOnClickListener(itemClickListener);
    }

    /**
     * While voting is open, selects the option: a single choice replaces the
     * previous one, multiple choices are limited to maxChoice.
     * Otherwise the originator opens the voters of the option.
     */
    private View.OnClickListener itemClickListener = view -> {

        // checkVoter blocks both selection and the detail screen.
        if (checkVoter) {
            return;
        }
        OptionItem item = (OptionItem) view.getTag();
        if (canVote) {
            // Single choice clears every option and then selects the tapped one, so tapping the
            // already selected option keeps it selected. The cast needs the context to be a
            // VoteInfoActivity.
            if (1 == maxChoice) {
                clearSelection();
                item.selected = true;
                ((VoteInfoActivity) context).enableVoteFeedbackBtn();
            } else {
                int selectedCount = countSelected();
                // Example: with maxChoice 3 and 3 options selected, tapping a fourth shows a toast
                // and changes nothing, while tapping a selected option deselects it, leaving 2.
                if (!item.selected && selectedCount == maxChoice) {
                    EventBusUtils.sendEvent(new ToastEvents(String.format(context.getString(R.string.vote_op_too_much_x), maxChoice)));
                    return;
                } else {
                    item.selected = !item.selected;
                    // The feedback button stays enabled only while at least one option is
                    // selected.
                    if (countSelected() > 0) {
                        ((VoteInfoActivity) context).enableVoteFeedbackBtn();
                    } else {
                        ((VoteInfoActivity) context).disableVoteFeedbackBtn();
                    }
                }
            }
            // Refreshes every row, because a single-choice tap also unselects other rows.
            notifyDataSetChanged();
        } else {
            // Only the originator gets the voter list, and other users' taps do nothing. The
            // extras carry the option index, the group name and the vote id.
            if (voteInfo.getOriginator().equals(AppConfigManager.getInstance().getUsername())) {
                Intent intent = new Intent(context, VoteDetailActivity.class);
                intent.putExtra("vote_op_index", item.index);
                intent.putExtra("purpose", "view_option_voter");
                intent.putExtra("aim_group", voteInfo.getMucroomname());
                intent.putExtra("vote_id",voteInfo.getMucVoteId());
                context.startActivity(intent);
            }
        }
    };

    private int countSelected() {
        int result = 0;
        for (OptionItem option : options) {
            if (option.selected) {
                result++;
            }
        }
        return result;
    }

    /**
     * Walks positions up to getItemCount, which equals options.size() once options exist, and
     * returns the selected positions in ascending order.
     */
    public List<Integer> getSelectedOptionsIndex() {
        int i = 0;
        int size = getItemCount();
        List<Integer> result = new ArrayList<>();
        while (i < size) {
            OptionItem option = options.get(i);
            if (option.selected) {
                result.add(i);
            }
            ++i;
        }
        return result;


    }

    private void clearSelection() {
        for (OptionItem oi : options) {
            oi.selected = false;
        }
    }

    /**
     * Compares the adapter position with the server's indexes, which relies on option order
     * matching position.
     */
    private boolean isOptionVoted(int position) {

        boolean isInList = false;
        if (null == myVotedIndexes) {
            return false;
        }
        isInList = myVotedIndexes.contains(position);
        Logger.i(logTag, "is list contain:" + position + isInList + ",list size:" + myVotedIndexes.size());
        return isInList;
    }

    @Override
    public int getItemCount() {
        return null == options ? 0 : options.size();
    }

    /**
     * Returns the same selection as getSelectedOptionsIndex, but as items in option order.
     */
    public List<OptionItem> getSelectedOptions() {
        List<OptionItem> items = new ArrayList<>();
        for (OptionItem item : options) {
            if (item.selected) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * selected is changed by clicks, and index is written in onBindViewHolder, so it stays 0 for
     * an item that was never bound.
     */
    public static class OptionItem {
        boolean selected;
        public String text;
        int index;
    }

    public static class VoteOperationViewHolder extends RecyclerView.ViewHolder {

        TextView descText;
        TextView ticketText;
        ImageView selectIcon;
        View rootView;

        public VoteOperationViewHolder(View view) {
            super(view);
            descText = (TextView) view.findViewById(R.id.tv_vote_type_des);
            ticketText = (TextView) view.findViewById(R.id.tv_vote_x_ticket);
            selectIcon = (ImageView) view.findViewById(R.id.iv_vote_type_select);
            rootView = view;
        }

    }
}
