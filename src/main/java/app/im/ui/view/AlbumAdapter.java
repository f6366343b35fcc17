/*
 * Fills a list with album rows. convertView is reused as an AlbumItemView when the list hands one
 * back; otherwise a new one is created. The view is then refreshed from the AlbumItem at the
 * position through update.
 */
package app.im.ui.view;

import app.im.module.AlbumItem;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class AlbumAdapter extends ListBaseAdapter<AlbumItem>
{

	public AlbumAdapter(Context context, ArrayList<AlbumItem> items)
	{
		super(context, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		AlbumItemView item_view = null;
		if (convertView == null)
		{
			convertView = (item_view = new AlbumItemView(context));
		}
		else
		{
			item_view = (AlbumItemView) convertView;
		}
		AlbumItem albumItem = items.get(position);
		item_view.update(albumItem);
		return convertView;
	}
}
