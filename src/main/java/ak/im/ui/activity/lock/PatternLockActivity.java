/*
 * Pattern screen shown to unlock. It keeps its parent's checks, turns the screen on when it opens,
 * and resets the message text and color whenever the activity restarts, which clears an earlier
 * error hint.
 */
package ak.im.ui.activity.lock;

import app.im.R;
import app.im.sdk.manager.AppConfigManager;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

public class PatternLockActivity extends ModifyPatternToOtherLockActivity {

    private String tag = "PatternLockActivity";

    public static boolean isThisClassObject(Object o){

        return o instanceof PatternLockActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Added before super.onCreate, so the window is flagged before the parent builds its
        // content.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        int color = 0 ;
        // From API 23 the theme-aware getColor is used; older releases use the plain overload.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            color =   getResources().getColor(R.color.message_color_default, null)  ;
        } else{
            color =   getResources().getColor(R.color.message_color_default)  ;
        }
        messageText.setTextColor(color);
        messageText.setText(R.string.pl_draw_pattern);
        super.onRestart();
    }

    @Override
    public void onPatternDetected() {
        String code = AppConfigManager.getInstance().getPatternUnlockCode();
        String input = getPatternString();
        if(!TextUtils.isEmpty(code) && code.equals(input)){
            confirmed();

        } else {
            showErrorHint(R.string.pl_unlock_error);
        }
        patternView.clearPattern();

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
