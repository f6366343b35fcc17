/*
 * Lists countries with name and dialling number, adding a letter header above the first country of
 * each initial-letter group. getView compares a row's section, the char of its first letter, with
 * the first position that has that char, found by a linear scan in getPositionForSection. Rows are
 * recycled through the view tag.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.CountryInfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CountryAdapter extends BaseAdapter {

    /**
     * The list belongs to this instance, so constructing a new adapter leaves the data of any
     * existing one untouched.
     */
    private List<CountryInfo> countries;
    private Context context;

    /**
     * A null list becomes an empty one, so getCount works from the start. A non-null list is kept
     * as given, not copied.
     */
    public CountryAdapter(Context context, List<CountryInfo> countries) {
        this.context = context;
        if (countries == null) {
            this.countries = new ArrayList<>();
        } else {
            this.countries = countries;
        }
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountryViewHolder holder;
        CountryInfo country = countries.get(position);
        if (convertView == null) {
            holder = new CountryViewHolder();
            convertView = LayoutInflater.from(this.context).inflate(R.layout.coogame_country_item, null);
            holder.nameText = (TextView) convertView.findViewById(R.id.country_name);
            holder.numberText = (TextView) convertView.findViewById(R.id.country_number);
            holder.catalogText = (TextView) convertView.findViewById(R.id.country_catalog);
            convertView.setTag(holder);
        } else {
            holder = (CountryViewHolder) convertView.getTag();
        }

        int section = getSectionLetter(position);
        // Example: Albania, Algeria, Belgium gives position 1 the section 65, but the first 'A' is
        // at 0, so only rows 0 and 2 show a header. Each letter's countries must be contiguous,
        // and every first-letter string non-empty.
        if (position == getPositionForSection(section)) {
            holder.catalogText.setVisibility(View.VISIBLE);
            holder.catalogText.setText(country.getCountryNameFirstLetter());
        } else {
            holder.catalogText.setVisibility(View.GONE);
        }
        holder.nameText.setText(country.getCountryName());
        holder.numberText.setText(country.getCountryNumber());

        return convertView;
    }

    /**
     * Returns the first index whose first letter's char code equals section, or -1.
     */
    public int getPositionForSection(int section) {
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).getCountryNameFirstLetter().charAt(0) == section) {
                return i;
            }
        }

        return -1;
    }

    private int getSectionLetter(int position) {
        CountryInfo country = countries.get(position);
        return country.getCountryNameFirstLetter().charAt(0);
    }

    public static class CountryViewHolder {
        public TextView nameText;
        public TextView numberText;
        public TextView catalogText;
    }
}
