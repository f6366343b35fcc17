/*
 * Renders a grid of image paths with a selection checkbox per cell and keeps the chosen paths in
 * selectedPaths, which callers read or replace through the getter and setter. BaseListAdapter
 * calls convert for each cell. convert resets the cell, loads the image, and installs a click
 * handler that toggles the path in the selection, updates the checkbox and filter, and posts a
 * ClickEvent on the default EventBus. In raw-path mode each item is a full path; otherwise each
 * item is a file name joined to basePath with a slash.
 */
package app.im.ui.view;

import ak.event.ToastEvents;
import app.im.R;
import app.utils.EventBusUtils;
import app.utils.StringUtils2;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class PictureGridAdapter extends BaseListAdapter<String> {

    private ArrayList<String> selectedPaths = new ArrayList<>();
    private String logTag = "GridViewImageAdapter";
    private String basePath;
    private boolean useRawPath;
    private View.OnClickListener itemClickListener = null;
    private Context context;

    public PictureGridAdapter(Context c, List<String> al,int col, String basePath, boolean rawPath) {
        super(c,al,col);
        this.context = c;
        this.basePath = basePath;
        this.useRawPath = rawPath;
    }




    @Override
    public void convert(ViewHolder holder, final String item) {
        // Placeholder images are set first, so a recycled cell drops its previous picture and
        // check state before the new image loads.
        holder.setIamgeResource(R.id.id_item_image, R.drawable.pictures_no);
        holder.setIamgeResource(R.id.id_item_select, R.drawable.content_checkbox_default);
        if(this.useRawPath){
            holder.setImageByUrl(R.id.id_item_image,item);
        }
        else{
            holder.setImageByUrl(R.id.id_item_image,basePath+"/"+item);
        }
        final ImageView imageView=(ImageView) holder.getView(R.id.id_item_image);
        final ImageView selectIcon=(ImageView) holder.getView(R.id.id_item_select);
        final ImageView typeImage=(ImageView) holder.getView(R.id.iv_img_type);
        // Only all lower-case or all upper-case .gif endings show the type badge; ".Gif" does not.
        if(item.endsWith(".gif")||item.endsWith(".GIF")){
            typeImage.setVisibility(View.VISIBLE);
        }
        else{
            typeImage.setVisibility(View.GONE);
        }
        // The filter is cleared here and set again below only if the path is selected, so recycled
        // cells do not keep another cell's dimming.
        imageView.setColorFilter(null);
        // Each call builds a new listener that captures this cell's item and views, and the field
        // only holds the latest one.
        itemClickListener=new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(useRawPath){
                    if(selectedPaths.contains(item)){
                        selectedPaths.remove(item);
                        selectIcon.setImageResource(R.drawable.content_checkbox_default);
                        imageView.setColorFilter(null);
                    }
                    else{
                        // Adding is refused once 9 paths are selected. With 9 selected, 9 > 8, so
                        // the limit toast shows; with 8 selected, the add goes through and makes
                        // 9.
                        if(selectedPaths.size()>8){
                            EventBusUtils.sendEvent(new ToastEvents(StringUtils2.getStrByResId(R.string.maxCount_image)));
                            return;
                        }
                        selectedPaths.add(item);
                        selectIcon.setImageResource(R.drawable.content_checkbox_focused);
                        imageView.setColorFilter(Color.parseColor("#77000000"));
                    }
                    EventBus.getDefault().post(new ClickEvent());

                }
                else{
                    // The selection holds the joined path, so this same key must be built here, in
                    // the add branch and in the check below.
                    if(selectedPaths.contains(basePath+"/"+item)){
                        selectedPaths.remove(basePath+"/"+item);
                        selectIcon.setImageResource(R.drawable.content_checkbox_default);
                        imageView.setColorFilter(null);
                    }
                    else{
                        if(selectedPaths.size()>8){
                            EventBusUtils.sendEvent(new ToastEvents(StringUtils2.getStrByResId(R.string.maxCount_image)));
                            return;
                        }
                        selectedPaths.add(basePath+"/"+item);
                        selectIcon.setImageResource(R.drawable.content_checkbox_focused);
                        imageView.setColorFilter(Color.parseColor("#77000000"));
                    }
                    EventBus.getDefault().post(new ClickEvent());

                }


            }
        };
        imageView.setOnClickListener(itemClickListener);
        if(useRawPath){
            if(selectedPaths.contains(item)){
                selectIcon.setImageResource(R.drawable.content_checkbox_focused);
                imageView.setColorFilter(Color.parseColor("#77000000"));
            }
        }
        else{
            if(selectedPaths.contains(basePath+"/"+item)){
                selectIcon.setImageResource(R.drawable.content_checkbox_focused);
                imageView.setColorFilter(Color.parseColor("#77000000"));
            }
        }
    }

    public class ClickEvent{

    }


    public ArrayList<String> getSelectedImagePathList(){
        return selectedPaths;
    }

    public void setmSelectedImage(ArrayList<String> mSelectedImage) {
        this.selectedPaths = mSelectedImage;
    }

}
