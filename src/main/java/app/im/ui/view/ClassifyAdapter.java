/*
 * Binds a list of ClassifyItem entries to list rows, each showing the item's name with a leading
 * icon and its count in parentheses. Callers fill the rows with setData and supply click and
 * long-click listeners, which are attached to every row's layout. The bound item is stored as the
 * title view's tag, so a listener can read it back from the view. Row views are reused through a
 * holder kept in each view's tag.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.ClassifyItem;
import app.utils.ConvertUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ClassifyAdapter extends BaseAdapter {

	/**
	 * The adapter owns this list: setData clears it and copies the given items in, so later
	 * changes to the caller's list are not seen, and the caller refreshes the list view afterwards
	 * to show the new rows.
	 */
	private List<ClassifyItem> data = new ArrayList<ClassifyItem>();
	private LayoutInflater inflater;
	private View.OnClickListener clickListener;
	private View.OnLongClickListener longClickListener;
	private Context context;
	/**
	 * Set again on every getView call to the holder of the row being bound, so its value only
	 * matters within a single call.
	 */
	ClassifyViewHolder holder;
	
	public ClassifyAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		this.context = context;
	}

	public void setData(ArrayList<ClassifyItem> items){
		this.data.clear();
		data.addAll(items);
	}
	
	public void setClickListener(View.OnClickListener clickListener){
		this.clickListener = clickListener;
	}
	
	public void setLongClickListener(View.OnLongClickListener longClickListener){
		this.longClickListener = longClickListener;
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ClassifyItem clItem = (ClassifyItem)getItem(position);
		if (convertView == null){
			holder = new ClassifyViewHolder();
			convertView = inflater.inflate(R.layout.miyun_classify_item, parent, false);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.miyun_classify_item_view);
			holder.title = (TextView) convertView.findViewById(R.id.miyun_classify_item_title);
			holder.count = (TextView) convertView.findViewById(R.id.miyun_classify_item_count);
			convertView.setTag(holder);
		}else {
			holder = (ClassifyViewHolder) convertView.getTag();
		}
		holder.title.setTag(clItem);
		// The default category keeps the default icon, the collection category gets the favourite
		// icon, and any other name gets the "other" icon; names are compared with localized
		// strings, so the match follows the current locale.
		Drawable drawable = context.getResources().getDrawable(R.drawable.miyun_default);
        if (context.getString(R.string.miyun_classify_default).equals(clItem.getName())
                || context.getString(R.string.miyun_classify_collection).equals(clItem.getName())) {
            if (context.getString(R.string.miyun_classify_collection).equals(clItem.getName())) {
                drawable = context.getResources().getDrawable(R.drawable.miyun_favourite);
            }
        } else {
			drawable = context.getResources().getDrawable(R.drawable.miyun_other);
		}
		// Bounds must be set before setCompoundDrawables, which draws the drawable at its own
		// bounds; the height comes from getMinimumHeight.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getMinimumHeight());
		holder.title.setCompoundDrawablePadding(ConvertUtils.dip2px(9f));
		holder.title.setCompoundDrawables(drawable, null, null, null);
        holder.title.setText(clItem.getName());
		holder.title.setSingleLine();
		holder.title.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
        // A count of 5 is shown as " (5)".
        holder.count.setText(" (" + clItem.getCount() + ")");
		holder.layout.setOnClickListener(clickListener);
		holder.layout.setOnLongClickListener(longClickListener);
		return convertView;
	}

	private class ClassifyViewHolder{
		LinearLayout layout;
		TextView title, count;
	}

}
