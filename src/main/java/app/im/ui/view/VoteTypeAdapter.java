/*
 * Lists the vote-type choices when creating a vote as checkbox rows: single choice, "up to N"
 * choices, and a no-limit entry. The constructor builds the items from the maximum and the
 * preselected type. Binding only reflects each item's selected flag, while the listener given to
 * setmClick and calls to selectOneItem change the selection. selectOneItem does not refresh the
 * list itself.
 */
package app.im.ui.view;

import app.im.R;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.utils.StringUtils2;

import java.util.ArrayList;

public class VoteTypeAdapter extends RecyclerView.Adapter<VoteTypeAdapter.VoteTypeViewHolder> {

    private int maxCount;
    private LayoutInflater inflater;
    private ArrayList<VoteTypeItem> options;
    private int selectedType;
    private Context context;
    private View.OnClickListener itemClickListener;

    public VoteTypeAdapter(Context ctx, int max, int selectType) {
        context = ctx;
        // -1 is treated as 2, which yields only the single-choice item: the loop makes value 1 and
        // the maxCount > 2 check fails.
        if (max == -1) {
            maxCount = 2;
        } else {
            maxCount = max;
        }
        selectedType = selectType;
        initItems();
    }
    public static class VoteTypeItem {
        public int value;
        public int position;
        public String description;
        public boolean selected;
    }
    public static class VoteTypeViewHolder extends RecyclerView.ViewHolder {

        TextView descText;
        ImageView selectIcon;
        View rootView;

        public VoteTypeViewHolder(View view) {
            super(view);
            descText = (TextView) view.findViewById(R.id.tv_vote_type_des);
            selectIcon = (ImageView) view.findViewById(R.id.iv_vote_type_select);
            // The shared row layout has a ticket-count view, which is hidden here because vote
            // types have no counts.
            view.findViewById(R.id.tv_vote_x_ticket).setVisibility(View.GONE);
            rootView = view;
        }

    }

    private void initItems() {
        options = new ArrayList<>(maxCount);
        // An item is preselected when selectType equals its value. For example, max 5 gives
        // values 1 to 4 here, and the 5 (no limit) item is added below.
        for (int i = 0; i < maxCount - 1; i++) {
            VoteTypeItem item = new VoteTypeItem();
            item.value = i + 1;
            // Example: selectType 3 selects the item made at i = 2, whose value is 3.
            item.selected = selectedType - 1 == i;
            item.description = getDescriptionByVoteType(item.value, maxCount);
            options.add(item);
        }
        // The no-limit item keeps selected as false, so a selectType equal to maxCount preselects
        // no row.
        if (maxCount > 2) {
            VoteTypeItem item = new VoteTypeItem();
            item.value = maxCount;
            item.description = getDescriptionByVoteType(item.value, maxCount);
            options.add(item);
        }
        inflater = LayoutInflater.from(context);
    }

    @Override
    public VoteTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VoteTypeViewHolder(inflater.inflate(R.layout.vote_type_item, null));
    }

    public static String getDescriptionByVoteType(int type, int maxCount) {
        // Example with maxCount 5: type 1 gives the single text, type 5 the no-limit text, and
        // type 3 the multi_x format filled with 3.
        return type == 1 ? StringUtils2.getStrByResId(R.string.vote_type_single) : type == maxCount ? StringUtils2.getStrByResId(R.string.vote_type_multi_no_limit) : String.format(StringUtils2.getStrByResId(R.string.vote_type_multi_x), type);
    }

    @Override
    public void onBindViewHolder(VoteTypeViewHolder holder, int position) {
        VoteTypeItem item = options.get(position);
        // Storing the position makes the tapped row's position available to the click listener
        // through the tag.
        item.position = position;
        holder.descText.setText(item.description);
        if (item.selected) {
            holder.selectIcon.setImageResource(R.drawable.content_checkbox_focused);
        } else {
            holder.selectIcon.setImageResource(R.drawable.content_checkbox_empty);
        }
        holder.rootView.setTag(item);
        holder.rootView.setOnClickListener(itemClickListener);
    }

    public void setmClick(View.OnClickListener onClickListener){
        this.itemClickListener=onClickListener;
    }

    /**
     * Selects only the item at position, and a position outside the list clears every item.
     */
    public void selectOneItem(int position) {
        int size = options.size();
        for (int i = 0; i < size; ++i) {
            options.get(i).selected = i == position;
        }
    }

    @Override
    public int getItemCount() {
        return null == options ? 0 : options.size();
    }
}
