/*
 * Shows organizations in a RecyclerView, either as a single-choice picker or as a list with member
 * counts, depending on the type given at construction. The adapter keeps its own copy of the items
 * plus a parallel array of checked flags. setData rebuilds both together so their lengths match.
 * Checkbox clicks go to an outside listener, which can read the row index from the checkbox tag
 * and call setSelected; getSelectedOrg then returns the chosen organization.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.Organization;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.utils.Logger;
import app.im.sdk.manager.EnterpriseManager;

/**
 * @Description 选择组织适配器
 */

public class OrgSelectAdapter extends RecyclerView.Adapter<OrgSelectAdapter.OrgViewHolder> {

    private int type;
    private Context context;
    private LayoutInflater inflater;
    private View.OnClickListener itemClickListener;
    private View.OnClickListener checkBoxListener;
    /**
     * The adapter's own list, so later changes to the caller's list do not show until setData is
     * called.
     */
    private ArrayList<Organization> items = new ArrayList<>();
    private String logTag = "OrganizationSelectAdapter";
    /**
     * One flag per item, always the same length as items. After any setSelected call, at most one
     * flag is true.
     */
    private boolean selectedArray[];
    /**
     * Set by setSelected: the checked row, or -1 when that call unchecks. New data resets it to -1.
     */
    private int selectedPosition = -1;


    public OrgSelectAdapter(ArrayList<Organization> items, Context context, int type) {
        this.items.addAll(items);
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.type = type;
        selectedArray = new boolean[items.size()];
    }

    public void setmItemClickListener(View.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Resets the selection. It does not notify, so the caller must refresh the view.
     */
    public void setData(ArrayList<Organization> items) {
        this.items.clear();
        selectedArray = new boolean[items.size()];
        selectedPosition = -1;
        this.items.addAll(items);
    }

    public void setCheckBoxListener(View.OnClickListener checkBoxListener) {
        this.checkBoxListener = checkBoxListener;
    }

    @Override
    public OrgViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OrgViewHolder(inflater.inflate(R.layout.select_org_item, null));
    }

    /**
     * Makes p the only checked row, or clears every row when b is false. With four rows,
     * setSelected(2, true) leaves [false, false, true, false] and selectedPosition 2. A following
     * setSelected(1, false) clears all rows and sets selectedPosition to -1. An out-of-range p is
     * logged and ignored.
     */
    public void setSelected(int p, boolean b) {
        if (selectedArray == null) {
            Logger.w(logTag, "ic_select_selected array is null");
            return;
        }
        if (p >= selectedArray.length || p < 0) {
            Logger.w(logTag, "out the length of ic_select_selected array:" + p);
            return;
        }
        int n = selectedArray.length;
        for (int i = 0; i < n; i++) {
            if(i == p){
                selectedArray[i] = b;
                selectedPosition = b ? i : -1;
            }else {
                selectedArray[i] = false;
            }
        }
        notifyDataSetChanged();

    }

    public Organization getSelectedOrg(){
        // Returns null when nothing is checked or when the stored index no longer fits the items.
        if(selectedPosition == -1 || items == null || items.size() <= selectedPosition){
            Logger.w(logTag,"illegal p:"+selectedPosition);
            return null;
        }else{
            return items.get(selectedPosition);
        }
    }

    public boolean isSelected(int p) {
        if (selectedArray == null) {
            Logger.w(logTag, "ic_select_selected array is null");
            return false;
        }
        if (p >= selectedArray.length || p < 0) {
            Logger.w(logTag, "out the length of ic_select_selected array:" + p);
            return false;
        }
        return selectedArray[p];
    }

    @Override
    public void onBindViewHolder(OrgViewHolder holder, int position) {
        Organization organization = items.get(position);
        holder.view.setOnClickListener(itemClickListener);
        holder.view.setTag(organization);
        holder.nameText.setText(organization.name);
        holder.checkBox.setTag(organization);
        // The row index is stored under the checkbox_img key, so the checkbox listener can pass it
        // to setSelected.
        holder.checkBox.setTag(R.id.checkbox_img, Integer.valueOf(position));
        // Type 0 is the picker mode. Any other type shows the member count and hides the checkbox.
        if (type == 0) {

            holder.countText.setText("");
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setOnClickListener(checkBoxListener);
            if (selectedArray[position]) {
                holder.checkBox.setImageResource(R.drawable.content_checkbox_focused);
            } else {
                holder.checkBox.setImageResource(R.drawable.content_checkbox_default);
            }

            // The count view, left empty, is visible only when EnterpriseManager reports child
            // organizations. INVISIBLE still keeps its space in the layout.
            if (EnterpriseManager.getInstance().getChildOrgCount(organization.getmId()) == 0) {
                holder.countText.setVisibility(View.INVISIBLE);
            } else {
                holder.countText.setVisibility(View.VISIBLE);
            }
        } else {
            holder.countText.setText(String.format(context.getString(R.string.x_member), organization.count));
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public static class OrgViewHolder extends RecyclerView.ViewHolder {
        TextView nameText, countText;
        ImageView checkBox;
        View view;

        public OrgViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            nameText = (TextView) itemView.findViewById(R.id.name);
            countText = (TextView) itemView.findViewById(R.id.count);
            checkBox = (ImageView) itemView.findViewById(R.id.checkbox_img);
        }
    }
}
