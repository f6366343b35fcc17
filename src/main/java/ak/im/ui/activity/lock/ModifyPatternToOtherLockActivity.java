/*
 * Pattern lock screen used to change away from pattern mode. It closes at once unless the stored
 * lock mode is 1; otherwise it asks for the saved pattern. A matching pattern, or a correct
 * password from the overlaid ValidationPasswordActivity arriving as request 150, runs confirmed.
 * confirmed applies the requested new mode and closes the screen.
 */
package ak.im.ui.activity.lock;

import app.im.R;
import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

public class ModifyPatternToOtherLockActivity extends BasePatternActivity{
    @Override
    protected void initContentView() {
        // Wrapping adds the lock_front_content container, which the forgot-pattern button fills
        // with the password fragment.
        setContentView(wrapContentView(R.layout.pl_base_pattern_activity));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate has already inflated the layout and bound the views, so they exist
        // even when the mode check closes the screen.
        super.onCreate(savedInstanceState);
        if(!isLockModeValid()){
            normalClose();
        } else {
            setupUi();
        }

    }

    private void setupUi(){
        fillTexts();
        setupListeners();
    }

    private void fillTexts(){
        cancelButton.setText(R.string.forget_pattern_password);
        messageText.setText(getString(R.string.pl_draw_pattern));
    }

    private void setupListeners(){
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentNavigator.startFrame(R.id.lock_front_content, ValidationPasswordActivity.class, "ValidationPasswordActivity", null );
            }
        });
        patternView.setOnPatternDetectedListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 150:
                if (resultCode == RESULT_OK)
                    confirmed();
                break;
            default:
                Logger.i("ModifiedPatternLockActivity", "the requestCode is " + requestCode);
        }
    }

    @Override
    public void onPatternDetected() {
        String code = AppConfigManager.getInstance().getPatternUnlockCode();
        String input = getPatternString();
        // An empty or unset stored code never matches, so such input always shows the error.
        if (!TextUtils.isEmpty(code)
                && code.equals(input)) {
            confirmed();
        } else {
            showErrorHint(R.string.pl_unlock_error);
        }
        // Cleared after every attempt, whether it matched or not.
        patternView.clearPattern();
    }

    @Override
    public void confirmed() {
        int newMode = getNewMode();
        if (newMode != -1){
            switch (newMode){
                // Mode 0 switches to the key lock and mode 3 turns the lock off; other values only
                // close the screen.
                case 0:
                    AppConfigManager.getInstance().openABKeyLockSwitch();
                    break;
                case 3:
                    AppConfigManager.getInstance().closeLockSwitch();
                    break;
            }
        }

        normalClose();
        Logger.i("ModifiedPatternLockActivity", "confirmed");
    }
    @Override
    protected boolean isLockModeValid() {
        return AppConfigManager.getInstance().getLockMode() == 1;
    }
}
