/*
 * Lists lock-mode choices for a list view, each a ModeItem with a type code and its display text.
 * Rows are text labels reused through a holder stored in the view's tag. When there are more than
 * two rows, the second-to-last one is coloured red and all others gray.
 */
package app.im.ui.view;

import app.im.R;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class LockModeAdapter extends BaseAdapter {
    private List<ModeItem> items;
    private Context context;

    public LockModeAdapter(List<ModeItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public ModeItem getItem(int position) {
        // Returns null when the list is null, but getCount is then 0, so the list view asks for no
        // rows.
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ModeItem model = getItem(position);
        LockModeViewHolder holder;
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.lock_mode_item, null);
            holder = new LockModeViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.lock_mode_item_text);
            convertView.setTag(holder);
        } else {
            holder = (LockModeViewHolder) convertView.getTag();
        }
        holder.label.setText(model.text);
        // With more than two items only index count-2 is red: for four items row 2 is red and rows
        // 0, 1 and 3 are gray. Two or fewer items all stay gray.
        if (getCount() > 2 && position == getCount() - 2) {
            // Context.getColor exists from API level 23 (M) onward; older releases go through
            // Resources.getColor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.label.setTextColor(context.getColor(R.color.akc_color_button_red));
            } else {
                holder.label.setTextColor(context.getResources().getColor(R.color.akc_color_button_red));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.label.setTextColor(context.getColor(R.color.gray));
            } else {
                holder.label.setTextColor(context.getResources().getColor(R.color.gray));
            }
        }
        return convertView;
    }

    public static class ModeItem {
        /**
         * Type codes that callers can match against ModeItem.type; they are mutable statics rather
         * than constants.
         */
        public static int MODE_PIN = 1, MODE_PATTERN = 2, MODE_FINGERPRINT = 3, MODE_NONE = 4;
        public String text;
        public int type;

        public ModeItem(int type, String text) {
            this.text = text;
            this.type = type;
        }
    }

    private static class LockModeViewHolder {
        TextView label;
    }
}
