/*
 * Holds the views of a generic list row. get either inflates a new row for the layout and stores
 * the holder in its tag, or pulls the holder back out of a recycled row and updates its position.
 * getView caches findViewById results by id. The setters use it and return the holder so calls can
 * be chained before getConvertView hands the row back to the adapter.
 */
package app.im.ui.view;

import app.im.AppContext;
import app.im.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * item通用复用器
 */
public class ViewHolder {
	/**
	 * Map from view id to child view, filled lazily by getView and kept for the life of the row.
	 */
	private final SparseArray<View> views;
	
	private int position;
	private View convertView;
	
	public ViewHolder(Context context, ViewGroup parent, int layoutId, int position){
		this.position = position;
		this.views = new SparseArray<View>();
		
		convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		convertView.setTag(this);
	}
	
	/**
	 * A non-null convertView must have been made by this class, since its tag is cast to
	 * ViewHolder; layoutId is not checked on reuse.
	 */
	public static ViewHolder get(Context context, View convertView,
            ViewGroup parent, int layoutId, int position)
	{
		ViewHolder holder;
		if (convertView == null)
		{
			holder = new ViewHolder(context, parent, layoutId, position);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
			holder.position = position;
		}
		return holder;
	}
	
	public View getConvertView()
	{
		return convertView;
	}
	/**
	 * 通过viewId获取控件
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId)
	{
		View view = views.get(viewId);
		if (view == null)
		{
			view = convertView.findViewById(viewId);
			views.put(viewId, view);
		}
		return (T) view;
	}
	
	public ViewHolder setText(int viewId, String text)
	{
		TextView view = getView(viewId);
		view.setText(text);
		return this;
	}
	
	public ViewHolder setIamgeResource(int viewId, int resId)
	{
		ImageView view = getView(viewId);
		view.setImageResource(resId);
		return this;
	}
	
	public ViewHolder setImageBitmap(int viewId, Bitmap bm)
	{
		ImageView view = getView(viewId);
		view.setImageBitmap(bm);
		return this;
	}
	
	public ViewHolder setImageByUrl(int viewId, String url)
	{
		// Glide keeps the downloaded data on disk and shows pictures_no if loading fails. The
		// application context ties the request to the application lifecycle rather than an
		// activity's.
		RequestOptions requestOptions = new RequestOptions()
				.diskCacheStrategy (DiskCacheStrategy.DATA)
				.error(R.drawable.pictures_no);
		Glide.with(AppContext.get())
				.load(url)
				.apply(requestOptions)
				.into((ImageView) getView(viewId));
		return this;
	}
	
	public int getPosition()
	{
		return position;
	}
}
