/*
 * Adapter for a vertical text menu built from MenuItem entries. Each row shows the item's content,
 * and the item is stored as the row's tag so a click handler can read it back. addMenu appends
 * entries to the shared list and refreshes the view.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.MenuItem;
import app.utils.ConvertUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {

	private ArrayList<MenuItem> menuItems;
	private LayoutInflater inflater;
	private Context context;

	public MenuAdapter(Context context, ArrayList<MenuItem> menuItems) {
		this.menuItems = menuItems;
		inflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		return menuItems.size();
	}

	@Override
	public MenuItem getItem(int position) {
		return menuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuItem menuItem = getItem(position);
		// A fresh row is inflated for every position and convertView is not used, so margin
		// changes made for one position never carry over to another.
		View view = inflater.inflate(R.layout.text_item, null, false);
		TextView tv = (TextView) view.findViewById(R.id.tv_op_item);
		// The first row gets an 8dp top margin and the last row an 8dp bottom margin; a
		// single-item menu gets both, because its only row is both first and last.
		if (position == 0) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tv.getLayoutParams();
            layoutParams.setMargins(layoutParams.leftMargin, ConvertUtils.dip2px(8f), layoutParams.rightMargin,
                    layoutParams.bottomMargin);
        }
        if (position == menuItems.size() - 1) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tv.getLayoutParams();
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin,
                    ConvertUtils.dip2px(8f));
        }
		tv.setText(menuItem.getContent());
		view.setTag(menuItem);
		return view;
	}
	
	public void addMenu(ArrayList<MenuItem> menuItems){
		// Appends to the list passed to the constructor, which the adapter shares with its caller.
		this.menuItems.addAll(menuItems);
		this.notifyDataSetChanged();
	}

}
