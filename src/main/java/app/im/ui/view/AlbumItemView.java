/*
 * A LinearLayout row that inflates layout_album into itself and shows an album's cover, name, item
 * count and a check mark. update copies all four from an AlbumItem. The one- and three-argument
 * constructors chain to the two-argument one, which does the inflation and view lookup.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.AlbumItem;

import com.nostra13.universalimageloader.core.ImageLoader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlbumItemView extends LinearLayout
{


	private ImageView albumImage;
	private ImageView checkImage;
	private TextView nameText;
	private TextView countText;

	private Context context;

	public AlbumItemView(Context context)
	{
		this(context, null);

		this.context = context;
	}

	public AlbumItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.context = context;

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.layout_album, this, true);

		albumImage = (ImageView) findViewById(R.id.iv_album_la);
		checkImage = (ImageView) findViewById(R.id.iv_index_la);
		nameText = (TextView) findViewById(R.id.tv_name_la);
		countText = (TextView) findViewById(R.id.tv_count_la);
	}

	public AlbumItemView(Context context, AttributeSet attrs, int defStyle)
	{
		this(context, attrs);

		this.context = context;
	}

	public void setAlbumImage(final String path)
	{
		ImageLoader.getInstance().displayImage("file://" + path, albumImage);
	}

	public void update(AlbumItem item)
	{
		setAlbumImage(item.getRecent());
		setName(item.getName());
		setCount(item.getCount());
		isCheck(item.isCheck());
	}

	public void setName(CharSequence name)
	{
		nameText.setText(name);
	}

	public void setCount(int count)
	{
		// The count is set as the hint, not the text, so it shows only while the view has no text.
		countText.setHint(context.getString(R.string.x_counts, count));
	}

	public void isCheck(boolean isCheck)
	{
		// GONE removes the mark's space from the layout rather than just hiding it.
		if (isCheck)
		{
			checkImage.setVisibility(View.VISIBLE);
		}
		else
		{
			checkImage.setVisibility(View.GONE);
		}
	}

}
