/*
 * Lets the user choose how long a saved password stays valid: never, 7 days, 30 days or forever,
 * stored as 0, 7, 30 and -1. On create, the stored value is read from AppConfigManager and the
 * matching row icon is marked. Each click handler sets the value, redraws the four icons and saves
 * the value asynchronously.
 */
package ak.im.ui.activity.settings;

import app.im.R;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.SwipeBackActivity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.schedulers.Schedulers;

public class PwdValidDateActivity extends SwipeBackActivity {
    /**
     * Holds 0, 7, 30 or -1, the last value chosen by a click handler, or whatever value
     * AppConfigManager had stored.
     */
    int validDateOption;
    TextView titleBackButton;
    View neverRow, sevenRow, thirtyRow, foreverRow;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd_valid_date);
        titleBackButton = findViewById(R.id.title_back_btn);
        neverRow = findViewById(R.id.rl_never);
        sevenRow = findViewById(R.id.rl_7);
        thirtyRow = findViewById(R.id.rl_30);
        foreverRow = findViewById(R.id.rl_forever);
        titleBackButton.setOnClickListener(v->finish());
        // The stored value is read before updateOptionIcons so the right row is marked on first
        // display.
        validDateOption = AppConfigManager.getInstance().getPwdSaveValidDate();
        refreshTitleStyle();
        updateOptionIcons(validDateOption);
    }

    private void refreshTitleStyle() {
        View titleView = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            titleView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            titleView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * Exactly one of the four icons ends up selected. 7, 30 and -1 select their own rows, and any
     * other number, 0 included, falls through to the first row; a stored 14 would therefore show
     * as "never".
     */
    private void updateOptionIcons(int optionDate){
        ImageView v1 = findViewById(R.id.iv_1);
        ImageView v2 = findViewById(R.id.iv_2);
        ImageView v3 = findViewById(R.id.iv_3);
        ImageView v4 = findViewById(R.id.iv_4);

        if(optionDate==0){
            v1.setImageResource(R.drawable.ic_select_selected);
            v2.setImageResource(R.drawable.ic_select_unselect);
            v3.setImageResource(R.drawable.ic_select_unselect);
            v4.setImageResource(R.drawable.ic_select_unselect);
        }else if(optionDate==7){
            v1.setImageResource(R.drawable.ic_select_unselect);
            v2.setImageResource(R.drawable.ic_select_selected);
            v3.setImageResource(R.drawable.ic_select_unselect);
            v4.setImageResource(R.drawable.ic_select_unselect);
        }else if(optionDate==30){
            v1.setImageResource(R.drawable.ic_select_unselect);
            v2.setImageResource(R.drawable.ic_select_unselect);
            v3.setImageResource(R.drawable.ic_select_selected);
            v4.setImageResource(R.drawable.ic_select_unselect);
        }else if(optionDate==-1){
            v1.setImageResource(R.drawable.ic_select_unselect);
            v2.setImageResource(R.drawable.ic_select_unselect);
            v3.setImageResource(R.drawable.ic_select_unselect);
            v4.setImageResource(R.drawable.ic_select_selected);
        }else{
            v1.setImageResource(R.drawable.ic_select_selected);
            v2.setImageResource(R.drawable.ic_select_unselect);
            v3.setImageResource(R.drawable.ic_select_unselect);
            v4.setImageResource(R.drawable.ic_select_unselect);
        }
    }

    /**
     * Each handler redraws the icons before saving, so the UI changes at once and does not wait
     * for the write to finish.
     */
    public void clickNever(View v){
        validDateOption = 0;
        updateOptionIcons(validDateOption);
        saveValidDate();
    }
    public void clickSeven(View v){
        validDateOption = 7;
        updateOptionIcons(validDateOption);
        saveValidDate();
    }
    public void clickThirty(View v){
        validDateOption = 30;
        updateOptionIcons(validDateOption);
        saveValidDate();
    }
    public void clickForever(View v){
        validDateOption = -1;
        updateOptionIcons(validDateOption);
        saveValidDate();
    }

    private void saveValidDate(){
        // subscribeOn(Schedulers.io()) moves the write off the main thread; subscribe() attaches
        // no callbacks, so the screen does not react to the result.
        AppConfigManager.getInstance().updatePwdSaveValidDate(validDateOption).subscribeOn(Schedulers.io()).subscribe();
    }

}
