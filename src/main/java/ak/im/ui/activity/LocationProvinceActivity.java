/*
 * Lets the user pick a location either by typing it or by drilling down through province, city and
 * area lists built from the "city" asset. The JSON is read once in onCreate and split into a
 * province array and two maps, from province to cities and from city to areas. The three ListViews
 * are shown one at a time, and the back button or key steps up one level before closing the
 * screen. A choice that differs from the "location" extra is returned as the "location" result
 * with RESULT_OK; an unchanged choice just finishes without setting a result.
 */
package ak.im.ui.activity;

import app.im.R;
import app.im.sdk.manager.AKeyManager;
import app.im.ui.view.ClearEditText;
import app.im.ui.view.LocationAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;


import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationProvinceActivity extends SwipeBackActivity{
    private TextView titleBackBtn = null;
    /**
     * Holds the "location" extra. Every exit path compares the new value with it, so an unchanged
     * pick sets no result.
     */
    private String initialLocation = null;

    private LinearLayout provinceLayout;
    private ListView provinceList;
    private ListView cityList;
    private ListView areaList;
    private ClearEditText locationInput = null;

    private JSONObject cityData;
    private String[] provinces;
    /**
     * Both maps are filled once by parseCityData. areaMap is keyed by city name alone, and a city
     * with no entry here counts as the last level.
     */
    private Map<String, String []> cityMap = new HashMap<>();
    private Map<String, String []> areaMap = new HashMap<>();

    /**
     * A new adapter is made each time a list is shown, so this always refers to the list that is
     * currently visible.
     */
    private LocationAdapter adapter;

    private String selectedProvince = null;
    private String selectedCity = null;
    private String selectedArea = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_province);

        // get initial location data
        loadCityData();
        parseCityData();
        initViews();
    }

    private void initViews() {
        initialLocation = getIntent().getStringExtra("location");

        provinceLayout = (LinearLayout) findViewById(R.id.province_ll);
        provinceList = (ListView) findViewById(R.id.province_list);
        cityList = (ListView) findViewById(R.id.citis_list);
        areaList = (ListView) findViewById(R.id.area_list);

        locationInput = (ClearEditText) findViewById(R.id.location_input);
        locationInput.setText(initialLocation);

        titleBackBtn = (TextView) findViewById(R.id.title_back_btn);
        titleBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });

        View locationCfmBtn = findViewById(R.id.location_cfm_btn);
        locationCfmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The typed text is trimmed. If it equals the initial value the screen just
                // closes; if it is longer than 20 characters a toast shows and the screen stays
                // open (21 characters are rejected). Otherwise it is returned.
                String newLocation = locationInput.getText().toString().trim();
                if (newLocation.equals(initialLocation)) {
                    finish();
                } else {
                    if (newLocation.length() > 20) {
                        Toast.makeText(context, getString(R.string.location_invalid), Toast.LENGTH_SHORT).show();
                    }else {
                        intent.putExtra("location", newLocation);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
            }
        });

        provinceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The clicked province's cities replace the province level, and selectedProvince
                // is kept so that handleBack can rebuild this list.
                selectedProvince = (String)adapterView.getItemAtPosition(i);
                String[] cities = cityMap.get(selectedProvince);
                provinceLayout.setVisibility(View.GONE);

                adapter = new LocationAdapter(context , cities);
                cityList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                cityList.setVisibility(View.VISIBLE);
            }
        });

        cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectedCity = (String)adapterView.getItemAtPosition(i);
                // No areas means the city's JSON had no "a" array, so this city ends the
                // drill-down and the result is "Province City" joined by one space.
                String[] areas = areaMap.get(selectedCity);

                if (areas != null) { // selectedCity has sub area
                    cityList.setVisibility(View.GONE);
                    adapter = new LocationAdapter(context , areas);
                    areaList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    areaList.setVisibility(View.VISIBLE);
                }else {
                    Intent intent = new Intent();
                    String newLocation = selectedProvince + " " + selectedCity;
                    if (newLocation.equals(initialLocation)) {
                        finish();
                    } else {
                        intent.putExtra("location", newLocation);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }

                }

            }
        });

        areaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectedArea = (String)adapterView.getItemAtPosition(i);
                Intent intent = new Intent();
                // For example, province "P", city "C" and area "A" give "P C A".
                String newLocation = selectedProvince + " " + selectedCity + " " + selectedArea;

                if (newLocation.equals(initialLocation)) {
                    finish();
                } else {
                    intent.putExtra("location", newLocation);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }

            }
        });

        // The province list is the starting level shown on entry.
        adapter = new LocationAdapter(this , provinces);
        provinceList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshTitleStyle();
    }

    /**
     * Only the asset's first line is read as UTF-8, so the whole JSON must sit on a single line.
     * Read and parse errors are printed and leave cityData unset.
     */
    private void loadCityData() {
        InputStream ins = null;
        BufferedReader br = null;
        try {
            ins = this.getAssets().open("city");
            br = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
            String cityStr = br.readLine();
            cityData=new JSONObject(cityStr);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            try {
                br.close();
                ins.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * There are three levels json format data
     * And there two types of json file format
     * 1st type json file: $result[
     *                                           {"p":"The province","c": $result[
     *                                                                                                         {"n":"The city,"a": $result[
     *                                                                                                                                                        {"s":"The area"}
     *                                                                                                                                ]
     *                                                                                                         }
     *                                                                                 ]
     *                                           }
     *                                   ]
     *  2nd type json file: $result[
     *                                           {"p":"The province","c": $result[
     *                                                                                                         {"n":"The city}
     *                                                                                 ]
     *                                           }
     *                                   ]
     *
     * In this method, the method deals with json with two types formats,
     * so it is necessary in some case(in the method) to ignore the exception{@see JSONEXCEPTION}
     */

    private void parseCityData() {
        // Store the province and city-names as JSONArray format
        try {
            // The root key is "citylist". provinces is sized to the whole array, so each province
            // is listed even when its cities are skipped below.
            JSONArray cityDataArr=cityData.getJSONArray("citylist"); // the json array store provinces
            provinces = new String[cityDataArr.length()];

            // the json file contains 1st level data
            for (int i = 0; i < cityDataArr.length(); i++) {
                JSONObject jsonObject1 = cityDataArr.getJSONObject(i);
                String pName = jsonObject1.getString("p");  // get the province name
                provinces[i] = pName;  // it is for display on the top level
                JSONArray cityNameArr;  // the json array to store city names

                try {
                    cityNameArr = jsonObject1.getJSONArray("c");  // try to get 1st type json format file(with 2nd level data)
                } catch (Exception e) {  // the json file doesn't contain 2nd level data(so it is 2nd provincal json format)
                    // This continue also skips cityMap.put, so a province without a "c" array gets
                    // no city entry.
                    continue;  // we abandon the 2nd level data in 1st type file, so we will ignore the exception
                }
                String[] cityNames = new String[cityNameArr.length()];

                // the json file contains 2nd level data
                for (int j = 0; j < cityNameArr.length(); j++) {
                    JSONObject jsonObject2 = cityNameArr.getJSONObject(j);
                    String cityName = jsonObject2.getString("n");
                    cityNames[j] = cityName;
                    JSONArray areaNameArr;
                    try{
                        areaNameArr = jsonObject2.getJSONArray("a"); // try to get 1st type json format
                    } catch (Exception e){ // the json file doesn't contain 3rd level data
                        // This city gets no areaMap entry, which the city list click reads as the
                        // final level.
                        continue; // abandon the 3rd level data
                    }
                    String[] areaNames = new String[areaNameArr.length()];

                    // the json file contains 3rd level data
                    for (int k = 0; k < areaNameArr.length(); k++) {

                        JSONObject jsonObject3 = areaNameArr.getJSONObject(k);
                        areaNames[k] = jsonObject3.getString("s");
                    }
                    areaMap.put(cityName,areaNames);
                }
                cityMap.put(pName,cityNames);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Drops the parsed tree once its names are copied; cityData is read nowhere else.
        cityData = null;
    }

    private void refreshTitleStyle() {
        View titleView = findViewById(R.id.main_head);
        // Putting the literal first makes a null mode fall through to the unsecured style.
        if (("running_switch_on").equals(AKeyManager.getInstance().getSecMode())) {
            titleView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            titleView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackBtn.setBackgroundResource(R.drawable.unsec_title_selector);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key super is not called, so the default finish is replaced by handleBack
        // stepping up one level.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return false;
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * If the area list is showing, the city list is rebuilt from selectedProvince; if the city
     * list is showing, the province layout returns; only from the province level does the screen
     * close.
     */
    private void handleBack() {
        if (areaList.getVisibility() == View.VISIBLE) {
            String[] cities = cityMap.get(selectedProvince);
            areaList.setVisibility(View.GONE);
            adapter = new LocationAdapter(context , cities);
            cityList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            cityList.setVisibility(View.VISIBLE);
        }else if (cityList.getVisibility() == View.VISIBLE) {
            cityList.setVisibility(View.GONE);
            adapter = new LocationAdapter(context , provinces);
            provinceList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            provinceLayout.setVisibility(View.VISIBLE);
        }else {
            finish();
        }
    }

/**

 * 点击省份列表区域时 隐藏软键盘

 */

    @Override

    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {

            View v = getCurrentFocus();

            // The keyboard is hidden only when some view has focus and the press falls within the
            // province list's vertical span. The event is still passed on, so the list receives
            // the touch.
            if (isTouchInside(provinceList,ev) && v != null) {

                hideKeyboard(v.getWindowToken());

            }
        }
        return super.dispatchTouchEvent(ev);
    }

    // 获取InputMethodManager，隐藏软键盘
    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard open if the user forced it open.
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    // 判断触摸点是否落在该View的上下范围内
    private boolean isTouchInside(View v, MotionEvent event) {
        if (v != null) {
            // The starting values are overwritten by getLocationInWindow. Only the vertical
            // position is tested, with both edges excluded: with top 200 and height 600, a raw y
            // between 200 and 800 (not including either) counts as inside.
            int[] leftTop = { v.getLeft(), v.getTop() };
            v.getLocationInWindow(leftTop);
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            if (event.getRawY() > top && event.getRawY() < bottom) {
                return true;
            }
        }
        return false;
    }
}
