/*
 * Popup window listing image folders, each row showing the folder name, the folder's first image
 * and a formatted count. Tapping a row passes that folder to the listener set with
 * setOnImageDirSelected. Folder names that PhoneNumberUtils.isImagePhoneNumber accepts are shown
 * masked. initViews must run before initEvents, because the click handler is set on the list view
 * that initViews looks up.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.ImageDirInfo;
import app.utils.PhoneNumberUtils;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

public class ImageDirPopup extends BasePopupWindow<ImageDirInfo> {
    private ListView listView;
    private DirSelectedListener dirSelectedListener;

    public ImageDirPopup(int width, int height, List<ImageDirInfo> items, View anchorView) {
        super(anchorView, width, height, true, items);
    }

    @Override
    public void init() {

    }

    @Override
    protected void bindArgs(Object... objects) {
    }

    @Override
    public void initViews() {
        listView = (ListView) findViewById(R.id.id_list_dir);
        listView.setAdapter(new BaseListAdapter<ImageDirInfo>(context, items, R.layout.popupwindow_list_item) {

            @Override
            public void convert(ViewHolder holder, ImageDirInfo imageDirInfo) {
                // Masking keeps the first third of the name (integer division) and its last two
                // characters: an 11-character name keeps 3 leading characters, then "****", then
                // the final 2.
                if (PhoneNumberUtils.isImagePhoneNumber(imageDirInfo.getName())) {
                    String newName;
                    int length = imageDirInfo.getName().length();
                    int div = length / 3;
                    newName = imageDirInfo.getName().substring(0, div) + "****" + imageDirInfo.getName().substring(length - 2);
                    holder.setText(R.id.id_dir_item_name, newName);
                } else {
                    holder.setText(R.id.id_dir_item_name, imageDirInfo.getName());
                }
                holder.setImageByUrl(R.id.id_dir_item_image, imageDirInfo.getFirstImagePath());
                // The count is inserted into the x_counts string resource as its format argument.
                holder.setText(R.id.id_dir_item_count, context.getString(R.string.x_counts, imageDirInfo.getCount()));
            }
        });
    }

    public void setOnImageDirSelected(DirSelectedListener selectedListener) {
        dirSelectedListener = selectedListener;
    }

    @Override
    public void initEvents() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                if (dirSelectedListener != null) {
                    // The position indexes items directly, which works because the adapter was
                    // built over the same list.
                    dirSelectedListener.selected(items.get(position));
                }
            }
        });
    }

    public interface DirSelectedListener {
        void selected(ImageDirInfo dir);
    }
}
