/*
 * Shows a country picker and returns the chosen country's name and number to the caller. onCreate
 * binds the views, builds an empty list shared by the adapter and the item listeners, then loads
 * and sorts entries from a string-array resource. The side bar jumps the list to a letter section.
 * A tap on a row puts the country into an Intent result with RESULT_OK and closes the screen.
 */
package ak.im.ui.activity;

import app.im.R;
import app.im.module.CountryInfo;
import app.im.sdk.manager.AKeyManager;
import app.im.ui.view.CountryAdapter;
import app.im.ui.view.SideBar;
import app.utils.PinyinUtils;
import app.utils.Logger;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectCountryActivity extends SwipeBackActivity {
    /**
     * 显示国家名称的列表
     */
    private ListView countryList;
    /**
     * 所有的国家列表
     */
    private List<CountryInfo> countries;
    /**
     * 排列国家列表方式  比较的对象
     */
    private CountryComparator comparator;
    private CountryAdapter adapter;


    /**
     * 字母导航显示条
     */
    private SideBar sideBar;
    /**
     * 当前字母的提示显示
     */
    private TextView alphabeticText;

    private TextView titleBackButton;
    private View headView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before setContentView, so this call
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.country_selector_activity);
        countryList = (ListView) findViewById(R.id.country_list);
        sideBar = (SideBar) findViewById(R.id.sidebar_view);
        alphabeticText = (TextView) findViewById(R.id.alphabetic_txt);
        sideBar.setTextView(alphabeticText);
        titleBackButton = (TextView) findViewById(R.id.title_back_btn_for_selector_country_code);
        titleBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        headView = findViewById(R.id.main_head_select_country);
        countries = new ArrayList<CountryInfo>();
        comparator = new CountryComparator();
        adapter = new CountryAdapter(context, countries);
        countryList.setAdapter(adapter);

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Only the first character of the touched letter is used, so an empty string would
                // throw here. A -1 result skips scrolling.
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1)
                    countryList.setSelection(position);
            }
        });

        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The tapped position indexes the same countries list that the adapter was built
                // with.
                String countryNumber = countries.get(position).getCountryNumber();
                String countryName = countries.get(position).getCountryName();
                Logger.d(SelectCountryActivity.class.getSimpleName(), "countryName :" + countryName
                        + " countryNumber :" + countryNumber);
                Intent data = new Intent();
                data.putExtra("countryName", countryName);
                // The countryNumber extra is added only when the name is longer than one
                // character, and then without its first character. Otherwise the result carries
                // only the name.
                if(countryName.length() > 1)
                    data.putExtra("countryNumber", countryNumber.substring(1));//remove the first character
                setResult(RESULT_OK, data);
                finish();
            }

        });
        // Both calls depend on the views and the adapter set up above, so they must stay at the
        // end of onCreate.
        updateTitleBackground();
        loadCountries();
    }

    /**
     * 这个比较方法排序国家的显示顺序
     * 当首字母是@的时候 比其他的字母小
     * 当首字母是#的时候 比其他的字母大
     */
    public class CountryComparator implements Comparator<CountryInfo> {
        @Override
        public int compare(CountryInfo o1, CountryInfo o2) {
            String letter1 = o1.getCountryNameFirstLetter();
            // Without this check, two '@' entries would each report the other as smaller, and the
            // sort order would be inconsistent.
            if (("@".equals(letter1) || "#".equals(letter1)) && letter1.equals(o2.getCountryNameFirstLetter())) {
                return 0;
            }
            // Example: o1 "#" and o2 "A" fail this test and match the next one, so the result is 1
            // and '#' sorts after 'A'.
            if ("@".equals(o1.getCountryNameFirstLetter()) || "#".equals(o2.getCountryNameFirstLetter())) {
                return -1;
            } else if ("#".equals(o1.getCountryNameFirstLetter()) || "@".equals(o2.getCountryNameFirstLetter())) {
                return 1;
            } else {
                return o1.getCountryNamePinYin().compareTo(o2.getCountryNamePinYin());
            }
        }
    }

    private void loadCountries() {
        String[] countryCodes = getResources().getStringArray(R.array.country_code_list);
        for (String country : countryCodes) {
            // Each entry is expected as name*number. The asterisk is escaped because split takes a
            // regex, and an entry without '*' throws on countryInfo[1].
            String[] countryInfo = country.split("\\*");
            String countryName = countryInfo[0];
            String countryNumber = countryInfo[1];
            CountryInfo info = new CountryInfo(countryName, countryNumber);
            info.setCountryNamePinYin(PinyinUtils.getPingYin(countryName));
            String pinyin = info.getCountryNamePinYin();
            // A null pinyin gets the '#' letter, which the comparator places after every lettered
            // entry.
            if (pinyin != null)
                info.setCountryNameFirstLetter(pinyin.substring(0, 1).toUpperCase());
            else
                info.setCountryNameFirstLetter("#");
            countries.add(info);
        }
        Collections.sort(countries, comparator);
        // The list is filled and sorted in place after the adapter was created, so the adapter
        // must be told its data changed.
        adapter.notifyDataSetChanged();
    }

    private void updateTitleBackground() {
        // The result of isSecurity picks between the sec and unsec colour and selector pair for
        // the header.
        if (AKeyManager.isSecurity()) {
            headView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

}
