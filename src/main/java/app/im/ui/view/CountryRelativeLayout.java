/*
 * Inflates a country row with two text views and reads a dial code and a country name back from
 * the current-country text, which is expected to look like Name(+code).
 */
package app.im.ui.view;

import app.im.R;
import app.utils.Logger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CountryRelativeLayout extends RelativeLayout {

    private TextView countryCurrentText;
    private TextView countryText;

    public CountryRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public CountryRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CountryRelativeLayout(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        View.inflate(context, R.layout.country_relative_view, this);
        countryCurrentText = (TextView) findViewById(R.id.country_current_text);
        countryText = (TextView) findViewById(R.id.country_text);
        // Logs the code parsed at construction, taken from whatever text the layout starts with.
        Logger.d("CountryRelativeLayout", " " + getCountryCode());
    }

    public void setmCountryCurrentText(String text) {
        countryCurrentText.setText(text);
    }

    public void setmCountryText(String text) {
        countryText.setText(text);
    }

    public String getCountryCode() {
        String name = countryCurrentText.getText().toString();
        String code;
        try {
            // E.g. Name(+44) splits at + into 44), then at ) into 44. Text without + fails at
            // index 1 and falls back to 86.
            code = name.split("\\+")[1].split("\\)")[0];
            Logger.d("CountryRelativeLayout", " " + code);
        } catch (Exception e) {
            e.printStackTrace();
            code = "86";
        }
        return code;
    }

    public String getCountryName() {
        String name = countryCurrentText.getText().toString();
        String countryForm;
        try {
            // Keeps everything before the first (; text without ( is returned whole.
            countryForm = name.split("\\(")[0];
            Logger.d("CountryRelativeLayout", " " + countryForm);
        } catch (Exception e) {
            e.printStackTrace();
            countryForm = getResources().getString(R.string.china_name);
        }
        return countryForm;
    }
}
