/*
 * Renders one selectable photo cell: an image loaded from the photo's file path and a checkbox.
 * Checking the box tints the image gray and writes the state back into the PhotoModel. User taps
 * on the checkbox reach the CheckedChangeListener, while setSelected changes the box without
 * notifying it. A tap on the cell reports the position given to
 * setOnClickListener(ItemClickListener, int). setImageDrawable must run before any check change,
 * because onCheckedChanged writes to photoModel.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.PhotoModel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Random;

import com.nostra13.universalimageloader.core.ImageLoader;

public class PhotoItemView extends LinearLayout implements OnClickListener, CompoundButton.OnCheckedChangeListener {

	private ImageView imageView;
	private CheckBox checkBox;
	private PhotoModel photoModel;
	private ItemClickListener itemClickListener;
	private int position;
	/**
	 * True only while setSelected changes the box, so that change is not reported to the listener.
	 */
	private boolean ignoreCheckChange;
	private CheckedChangeListener checkedChangeListener;

	private PhotoItemView(Context context) {
		super(context);
	}

	public PhotoItemView(Context context, CheckedChangeListener checkedChangeListener) {
		this(context);
		LayoutInflater.from(context).inflate(R.layout.layout_photoitem, this, true);
		this.checkedChangeListener = checkedChangeListener;
		setOnClickListener(this);
		imageView = (ImageView) findViewById(R.id.iv_photo_lpsi);
		checkBox = (CheckBox) findViewById(R.id.cb_photo_lpsi);
		checkBox.setOnCheckedChangeListener(this);

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (!ignoreCheckChange)
			checkedChangeListener.onCheckedChanged(photoModel, buttonView, isChecked);
		if (isChecked) {
			enableDrawingCache();
			imageView.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
		} else {
			imageView.clearColorFilter();
		}
		photoModel.setChecked(isChecked);
	}

	/**
	 * The random delay is 0 to 9 ms. Handler() binds to the calling thread's looper, so this must
	 * run on a thread that has one.
	 */
	public void setImageDrawable(final PhotoModel photoModel) {
		this.photoModel = photoModel;
		// load the image after a short random delay
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// Skips loading when the cell was rebound to another photo before the delay ran,
				// so a stale image is not shown.
				if (PhotoItemView.this.photoModel != photoModel)
					return;
				ImageLoader.getInstance().displayImage("file://" + photoModel.getOriginalPath(), imageView);
			}

		}, new Random().nextInt(10));

	}

	private void enableDrawingCache() {
		imageView.setDrawingCacheEnabled(true);
		imageView.buildDrawingCache();
	}

	@Override
	public void setSelected(boolean selected) {
		if (photoModel != null) {
			ignoreCheckChange = true;
			checkBox.setChecked(selected);
			ignoreCheckChange = false;
		}
	}

	public void setOnClickListener(ItemClickListener itemClickListener, int position) {
		this.itemClickListener = itemClickListener;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		if (itemClickListener != null)
			itemClickListener.onItemClick(position);
	}

	public static interface ItemClickListener {
		public void onItemClick(int position);
	}

	public static interface CheckedChangeListener {
		public void onCheckedChanged(final PhotoModel photoModel, CompoundButton buttonView, boolean isChecked);
	}
}
