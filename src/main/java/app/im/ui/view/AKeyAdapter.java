/*
 * Fills a list with one row per key, choosing icon, type label, serial-number text and text colour
 * from the key's type string ("akey.bt", "akey.tf", "akey.sw", "akey.usb" or anything else) and
 * from whether the key is working. getView binds each row through a view holder, and it asks
 * AKeyManager whether to show a binding marker. refreshList swaps in a new list and makes the list
 * view rebind every row.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.AKey;
import app.im.sdk.manager.AKeyManager;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class AKeyAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * May be null; getCount then reports zero rows. Held by reference and replaced as a whole by
     * refreshList.
     */
    private List<AKey> keys;

    public AKeyAdapter(Context context, List<AKey> keys) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.keys = keys;
    }

    /**
     * Keeps the caller's list reference instead of copying it, then calls notifyDataSetChanged so
     * the list view calls getCount and getView again.
     */
    public void refreshList(List<AKey> keys) {
        this.keys = keys;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return keys == null ? 0 : keys.size();
    }

    @Override
    public Object getItem(int position) {
        return keys.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow row position, not key identity, so after refreshList the same id can belong
        // to a different key.
        return position;
    }

    /**
     * Types are tested in the order bt, tf, sw; every other type, including "akey.usb", falls
     * through to the aukey label.
     */
    private String getTypeLabel(AKey akey){
        return akey.getType().equals("akey.bt")
                ? context.getResources().getString(R.string.abkey):
                akey.getType().equals("akey.tf")? context.getResources().getString(R.string.atkey):
                     akey.getType().equals("akey.sw")? context.getResources().getString(R.string.askey):
                    context.getResources().getString(R.string.aukey);
    }

    /**
     * A null serial becomes "". The bt, tf and usb types always format akey_sn, even with an empty
     * serial. The sw type formats it only when the trimmed serial is non-empty, so an sw key with
     * serial "  " shows the unknown-type string, as does any unlisted type.
     */
    private String getSerialText(AKey akey) {
        Resources res = context.getResources();
        String sn = akey.getSerialNumber() == null || akey.getSerialNumber().length() == 0? "" : akey.getSerialNumber();
        return akey.getType().equals("akey.bt") ?
                String.format(res.getString(R.string.akey_sn), sn) :akey.getType().equals("akey.tf") ?
                        String.format(res.getString(R.string.akey_sn), sn) :
                akey.getType().equals("akey.sw") ? (sn != null && !sn.trim().isEmpty())? String.format(res.getString(R.string.akey_sn), sn):res.getString(R.string.asim_little_type_unknown):
                            akey.getType().equals("akey.usb") ? String.format(res.getString(R.string.akey_sn), sn) :
                        res.getString(R.string.asim_little_type_unknown);
    }

    /**
     * Only the bt and tf types switch between two icons by working state; sw and every other type
     * get one fixed icon whatever the state.
     */
    private int getIconRes(AKey akey) {
        return  akey.getType().equals("akey.bt") ?
                        akey.isWorking() ? R.drawable.bkey_normal : R.drawable.bkey_normal1 :
                        akey.getType().equals("akey.tf")? (akey.isWorking() ? R.drawable.tkey_normal : R.drawable.tkey_normal1):akey.getType().equals("akey.sw") ?
                                R.drawable.skey_normal:
                                R.drawable.ukey_normal;
     }

    /**
     * Working keys are drawn gray and others lightgray; getView applies this to the name text
     * only.
     */
    private int getTextColor(AKey akey) {
        Resources res = context.getResources();
        return  akey.isWorking() ? res.getColor(R.color.gray) : res.getColor(R.color.lightgray);
    }

    /**
     * Every view field is set on each call, because a recycled convertView still shows the
     * previous key's icon, texts and marker.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AKey akey = keys.get(position);
        AKeyViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(app.im.R.layout.akey_device_item, null);
            holder = new AKeyViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(app.im.R.id.device_avatar_img);
            holder.nameText = (TextView) convertView.findViewById(app.im.R.id.device_name_txt);
            holder.snText = convertView.findViewById(app.im.R.id.device_sn_txt);
            holder.bindingIcon = convertView.findViewById(app.im.R.id.binding_img);
            convertView.setTag(holder);
        } else {
            holder = (AKeyViewHolder) convertView.getTag();
        }
        holder.avatar.setImageResource(getIconRes(akey));
        holder.nameText.setText(getTypeLabel(akey));
        holder.nameText.setTextColor(getTextColor(akey));
        holder.snText.setText(getSerialText(akey));
        // a software key only counts when it is the working key
        boolean isKeyGranted = true;
        if("akey.sw".equals(akey.getType())){
            // Compares by identity, so the key must be the very instance AKeyManager returns; an
            // equal but separate object does not count as working.
            isKeyGranted = (akey == AKeyManager.getInstance().getWorkingAKey());
        }
        // The marker shows only when judgeAKeyBinding returns exactly 1. It is selected for a
        // working key and forbidden otherwise. INVISIBLE rather than GONE keeps the row layout the
        // same width either way.
        if (isKeyGranted&& AKeyManager.getInstance().judgeAKeyBinding(akey) ==1) {
            if (akey.isWorking()) {
                holder.bindingIcon.setImageResource(R.drawable.ic_select_selected);
            } else {
                holder.bindingIcon.setImageResource(R.drawable.ic_select_forbidden);
            }
            holder.bindingIcon.setVisibility(View.VISIBLE);
        } else {
            holder.bindingIcon.setVisibility(View.INVISIBLE);
        }

        // Rewritten on every bind, so a recycled row's name view never keeps the previous key as
        // its tag.
        holder.nameText.setTag(akey);
        return convertView;
    }

    /**
     * Built once per inflated row and kept in the row's tag, so findViewById runs only when a new
     * row is inflated.
     */
    private class AKeyViewHolder {
        public ImageView avatar;
        public TextView nameText;
        public TextView snText;
        public ImageView bindingIcon;
    }
}
