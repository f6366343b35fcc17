/*
 * Feeds a grid of CharacterItem entries into reusable item_face cells, inflating a cell once and
 * caching its two views in an EmojiViewHolder kept as the view tag. Each cell is drawn in one of
 * three ways. The delete entry, whose id equals R.drawable.face_del_icon, shows only the delete
 * image. An item with an empty character is blanked. Any other item shows its character as text
 * or, in image mode, its id as an image.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.CharacterItem;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import io.github.rockerhieu.emojicon.EmojiconTextView;

import java.util.List;

/**
 * 表情适配器
 */
public class EmojiAdapter extends BaseAdapter {


    /**
     * Set once from faces.size() at construction, so later changes to the list do not change what
     * getCount reports.
     */
    private int count = 0;
    /**
     * 表情集合
     */
    private List<CharacterItem> faces;
    private LayoutInflater inflater;
    private boolean imageMode = false;


    /**
     * faces must not be null because its size is read right away.
     */
    public EmojiAdapter(Context context, List<CharacterItem> faces, int pagerWidth, boolean isImageMode) {
        inflater = LayoutInflater.from(context);
        this.faces = faces;
        count = faces.size();
        this.imageMode = isImageMode;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return faces.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CharacterItem characterItem = faces.get(position);

        EmojiViewHolder holder = null;
        if (convertView == null) {
            holder = new EmojiViewHolder();
            convertView = inflater.inflate(R.layout.item_face, null);
            holder. text= (EmojiconTextView) convertView.findViewById(R.id.item_iv_face);
            holder.deleteIcon = (ImageView) convertView.findViewById(R.id.delete_emoji_btn);
            convertView.setTag(holder);
        } else {
            holder = (EmojiViewHolder) convertView.getTag();
        }

        // This test comes first, so the delete entry is drawn as an icon whatever its character
        // field holds.
        if (characterItem.getId() == R.drawable.face_del_icon) {
            holder.text.setText("");
            holder.text.setTag(null);
            holder.deleteIcon.setImageResource(R.drawable.face_del_icon);
            holder.deleteIcon.setVisibility(View.VISIBLE);
        } else if (TextUtils.isEmpty(characterItem.getCharacter())) {
            holder.text.setBackgroundResource(0);
            holder.text.setText("");
            holder.text.setTag(null);
            holder.deleteIcon.setVisibility(View.GONE);

        } else {
            // In image mode the item's id is used as the image resource for deleteIcon, and the
            // text view is hidden.
            if (!imageMode) {
                // The tag carries the item here, while the other branches set it to null, so a
                // null tag marks a cell with no character.
                holder.text.setTag(characterItem);
                holder.deleteIcon.setVisibility(View.GONE);
                holder.text.setText(characterItem.getCharacter());
            } else {
                holder.text.setTag(characterItem);
                holder.text.setVisibility(View.GONE);
                holder.deleteIcon.setVisibility(View.VISIBLE);
                holder.deleteIcon.setImageResource(characterItem.getId());
            }
        }
        return convertView;
    }


    class EmojiViewHolder {
        public EmojiconTextView text;
        public ImageView deleteIcon;
    }
}
