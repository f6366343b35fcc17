/*
 * Supplies list rows for ABKey entries from a list that callers swap with refreshList or reset
 * with clear. getView reuses recycled rows through a Holder kept as the row's tag, so the child
 * views are looked up only when a row is first inflated. Each key's working state picks its icon,
 * its name colour and which binding mark is shown.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.ABKey;
import app.im.sdk.manager.AKeyManager;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The Bluetooth keys found nearby, laid out like AKeyAdapter's rows: icon, device name, serial
 * number and a mark on the key the account is bound to. The name view carries the key as its tag.
 */
public class AbkeyDeviceAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * May be null when the constructor is given null; getCount then reports zero rows.
     */
    private List<ABKey> keys;

    public AbkeyDeviceAdapter(Context context, List<ABKey> keys) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.keys = keys;
    }

    public void refreshList(List<ABKey> keys) {
        this.keys = keys;
        notifyDataSetChanged();
    }

    /**
     * Empties the list; notify tells whether the list view is refreshed at once.
     */
    public void clear(boolean notify) {
        // Assigns a new list instead of emptying the current one, so a list the caller passed in
        // is not changed.
        keys = new ArrayList<>();
        if (notify) {
            notifyDataSetChanged();
        }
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
        // The id is just the position, so it does not follow a key when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ABKey key = keys.get(position);
        Holder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.akey_device_item, null);
            holder = new Holder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.device_avatar_img);
            holder.nameText = (TextView) convertView.findViewById(R.id.device_name_txt);
            holder.snText = (TextView) convertView.findViewById(R.id.device_sn_txt);
            holder.bindingIcon = (ImageView) convertView.findViewById(R.id.binding_img);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        holder.avatar.setImageResource(key.isWorking() ? R.drawable.bkey_normal : R.drawable.bkey_normal1);
        // The name falls back in order: system id, then device name, then the generic string; a
        // key with empty system id but device name "K1" shows "K1".
        String name = key.getBleDeviceInfo() != null ? key.getBleDeviceInfo().getSystemId() : null;
        if (TextUtils.isEmpty(name)) {
            name = key.getDeviceName();
        }
        if (TextUtils.isEmpty(name)) {
            name = context.getString(R.string.abkey);
        }
        holder.nameText.setText(name);
        holder.nameText.setTextColor(context.getResources().getColor(key.isWorking() ? R.color.gray : R.color.lightgray));
        // A null serial is formatted as an empty string.
        String sn = key.getSerialNumber() == null ? "" : key.getSerialNumber();
        holder.snText.setText(String.format(context.getString(R.string.akey_sn), sn));
        // Only a result of exactly 1 counts as bound; a bound key that is not working gets the
        // forbidden mark.
        if (AKeyManager.getInstance().judgeAKeyBinding(key) == 1) {
            holder.bindingIcon.setImageResource(key.isWorking() ? R.drawable.ic_select_selected : R.drawable.ic_select_forbidden);
            holder.bindingIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the mark's space, so rows stay aligned.
            holder.bindingIcon.setVisibility(View.INVISIBLE);
        }
        // Set on every bind, so a recycled row always carries the key it now shows.
        holder.nameText.setTag(key);
        return convertView;
    }

    private static class Holder {
        ImageView avatar;
        TextView nameText;
        TextView snText;
        ImageView bindingIcon;
    }
}
