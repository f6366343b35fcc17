/*
 * Shows each membership function as an icon, a name and a difference text, and colors the
 * difference by whether the viewer is a member. The vip flag and the list are fixed at
 * construction. getView reuses inflated rows through a FunctionViewHolder kept in the view tag.
 */
package app.im.ui.view;

import app.im.R;
import app.im.sdk.manager.VipModelManager;
import app.utils.Logger;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 会员功能显示
 */
public class FunctionAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private boolean isVip;
    private List<VipModelManager.Functions> functions;
    private Context context;

    public FunctionAdapter(Context context, boolean vip, List<VipModelManager.Functions> datas) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.isVip = vip;
        // A null list becomes an empty one, so getCount, which reads functions.size() directly,
        // always has a list to read.
        if (datas == null) {
            functions = new ArrayList<>();
        } else {
            this.functions = datas;
        }
    }


    @Override
    public int getCount() {
        return functions.size();
    }

    @Override
    public Object getItem(int position) {
        return functions == null ? null : functions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FunctionViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.function_show_item, null);
            holder = new FunctionViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.function_img);
            holder.nameView = (TextView) convertView.findViewById(R.id.function_name);
            holder.diffView = (TextView) convertView.findViewById(R.id.function_diff);
            // The text view's original colors are saved once per inflated row, so a recycled row
            // can go back to them after being set to red or gray.
            holder.defaultColors = holder.diffView.getTextColors();
            convertView.setTag(holder);
        } else {
            holder = (FunctionViewHolder) convertView.getTag();
        }

        Object o = getItem(position);
        if (o == null) {
            Logger.w("FunctionShowAdapter", "item is null");
        } else {
            VipModelManager.Functions f = (VipModelManager.Functions) o;
            holder.icon.setImageResource(f.getImageid());
            holder.nameView.setText(f.getName());
            // Members see the member text in red for every function.
            if (isVip) {
                holder.diffView.setText(f.getVip());
                holder.diffView.setTextColor(context.getResources().getColor(R.color.red));
            } else {
                String ordinary = f.getOrdinary();
                holder.diffView.setText(ordinary);
                // For non-members, function id 0 is shown entirely in red.
                if (f.getId() == 0) {
                    holder.diffView.setTextColor(context.getResources().getColor(R.color.red));
                } else {
                    // Only the part after the first colon turns red, and the rest keeps the saved
                    // default colors. Example: for "Limit:5" the colon is at index 5, so the span
                    // runs from index 6 to the end and covers "5". Text with no colon is shown all
                    // in gray.
                    if (ordinary.contains(":")) {
                        SpannableStringBuilder ssb = new SpannableStringBuilder(ordinary);
                        ForegroundColorSpan span = new ForegroundColorSpan(context.getResources().getColor(R.color.red));
                        ssb.setSpan(span, ordinary.indexOf(":")+1, ordinary.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        holder.diffView.setText(ssb);
                        holder.diffView.setTextColor(holder.defaultColors);
                    } else {
                        holder.diffView.setTextColor(context.getResources().getColor(R.color.gray));
                    }

                }
            }
        }
        return convertView;
    }

    class FunctionViewHolder {
        ImageView icon;
        TextView nameView;
        TextView diffView;
        ColorStateList defaultColors;
    }
}
