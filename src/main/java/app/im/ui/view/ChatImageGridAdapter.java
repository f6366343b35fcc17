package app.im.ui.view;

import app.im.R;

import android.content.Context;

import java.util.List;

/**
 * The grid of the images of a chat: one cell per image uri.
 */
public class ChatImageGridAdapter extends BaseListAdapter<String> {

    public ChatImageGridAdapter(Context context, List<String> datas, int itemLayoutId) {
        super(context, datas, itemLayoutId);
    }

    public void setmDatas(List<String> datas) {
        mDatas = datas;
    }

    @Override
    public void convert(ViewHolder holder, String item) {
        holder.setIamgeResource(R.id.id_item_image, R.drawable.pictures_no);
        holder.setImageByUrl(R.id.id_item_image, item);
    }
}
