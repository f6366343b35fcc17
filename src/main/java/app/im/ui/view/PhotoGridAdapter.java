/*
 * Adapts a list of PhotoModel items to a grid of three columns of square cells. The width passed
 * in sets the cell size. Each bind produces either a camera tile or a PhotoItemView showing the
 * photo and its checked state. Position 0 becomes the camera tile only when its model has no
 * original path, so a camera entry is represented as an empty first item in the data. The item
 * click listener is rebound with each position, while the checked-change listener is fixed when a
 * cell is created.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.PhotoModel;
import app.utils.ObjectUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 图片九宫格适配器
 */
public class PhotoGridAdapter extends ListBaseAdapter<PhotoModel> {

    /**
     * The number of columns the width is shared among; setItemWidth uses it both for the count of
     * gaps and as the divisor.
     */
    private int columnCount = 3;
    private int itemWidth;//每个item宽高
    private PhotoItemView.CheckedChangeListener checkedChangeListener;
    private PhotoItemView.ItemClickListener itemClickListener;
    private AbsListView.LayoutParams itemLayoutParams;
    private View.OnClickListener cameraClickListener;

    /**
     * Only the public constructor below calls this, so the cell size and listeners are always set
     * after construction.
     */
    private PhotoGridAdapter(Context context, ArrayList<PhotoModel> data) {
        super(context, data);
    }

    public PhotoGridAdapter(Context context, ArrayList<PhotoModel> data, int horizontalWidth, PhotoItemView.CheckedChangeListener checkedChangeListener,
                            PhotoItemView.ItemClickListener itemClickListener, View.OnClickListener cameraClickListener) {
        this(context, data);
        this.setItemWidth(horizontalWidth);
        this.checkedChangeListener = checkedChangeListener;
        this.itemClickListener = itemClickListener;
        this.cameraClickListener = cameraClickListener;
    }

    /**
     * Subtracts the gaps between columns, then splits the remainder evenly with integer division.
     * With a width of 1080 px, a spacing of 6 px and 3 columns, (1080 - 6 * 2) / 3 = 356 px per
     * square cell. Recycled photo cells keep the layout params they were created with.
     */
    public void setItemWidth(int horizontalWidth) {
        this.itemWidth = (horizontalWidth - context.getResources().getDimensionPixelSize
                (R.dimen.sticky_item_horizontalSpacing) * (columnCount - 1)) / columnCount;
        this.itemLayoutParams = new AbsListView.LayoutParams(itemWidth, itemWidth);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        if (position == 0 && ObjectUtils.isNull(items.get(position).getOriginalPath())) {//拍照时添加的第一个空的图片位
            // A recycled view of another type cannot serve as the camera tile, so the tile is
            // inflated fresh. The casts mean the root of the view_camera layout must be a
            // TextView.
            if (convertView == null || !(convertView instanceof TextView)) {
                convertView = LayoutInflater.from(context).inflate(R.layout.view_camera, null);
                ((TextView) convertView).setHeight(itemWidth);
                ((TextView) convertView).setWidth(itemWidth);
            }
            convertView.setOnClickListener(cameraClickListener);

        } else {
            PhotoItemView photoItemView = null;
            // Only a PhotoItemView is reused; a recycled camera tile falls through to a new cell
            // sized by itemLayoutParams.
            if (convertView != null && convertView instanceof PhotoItemView) {
                photoItemView = (PhotoItemView) convertView;
            } else {
                photoItemView = new PhotoItemView(context, checkedChangeListener);
                photoItemView.setLayoutParams(itemLayoutParams);
                convertView = photoItemView;
            }
            // The image and the checked state are set on every bind, because a reused cell still
            // shows its previous photo.
            photoItemView.setImageDrawable(items.get(position));
            photoItemView.setSelected(items.get(position).isChecked());
            // checkedChangeListener is given once, when the item view is created. itemClickListener
            // is rebound with the current position on every bind.
            photoItemView.setOnClickListener(itemClickListener, position);
        }
        return convertView;
    }

}
