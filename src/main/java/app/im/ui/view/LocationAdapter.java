/*
 * Shows an array of strings as single-text rows, one per element, and reuses row views through a
 * holder stored in each view's tag.
 */
package app.im.ui.view;

import app.im.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class LocationAdapter extends BaseAdapter {

	private Context context;
	private String[] items;

	public LocationAdapter(Context context, String[] items) {
		this.context = context;
		// The array is kept as given; null is allowed and yields zero rows.
		this.items = items;
	}

	/**
	 * 获取列表的长度
	 */
	@Override
	public int getCount() {
		return items == null ? 0 : items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final String text = items[position];
		final LocationViewHolder viewHolder;

		if (null == convertView) {
			// Inflating with a null parent means the layout_ attributes on the item layout's root
			// are not applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.location_list_item, null);
			viewHolder = new LocationViewHolder();
			viewHolder.label = (TextView) convertView.findViewById(R.id.location_tv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (LocationViewHolder) convertView.getTag();
		}
		viewHolder.label.setText(text);

		return convertView;
	}

	public class LocationViewHolder {
		TextView label;

	}
}
