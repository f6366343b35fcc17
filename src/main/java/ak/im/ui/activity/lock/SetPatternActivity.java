/*
 * Records a new unlock pattern in two draws: the first is kept and the second must match it. On a
 * match the pattern is saved through AppConfigManager and the lock switch is opened. The cancel
 * button just finishes.
 */
package ak.im.ui.activity.lock;

import app.im.R;
import app.im.sdk.manager.AppConfigManager;
import app.utils.Logger;

import android.os.Bundle;
import android.view.View;

public class SetPatternActivity extends BasePatternActivity {


    /**
     * Empty means the first draw has not happened yet.
     */
    private String firstPattern = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIBaseActivity().translucentStatusBar();

        super.onCreate(savedInstanceState);
        setupUi();
    }

    private void setupUi(){
        fillTexts();
        setupListeners();
    }

    private void fillTexts(){
        cancelButton.setText(R.string.pl_cancel);
        messageText.setText(getString(R.string.pl_hint_new));

    }

    private void setupListeners(){
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        patternView.setOnPatternDetectedListener(this);
    }

    @Override
    public void onPatternDetected() {
        if(firstPattern.isEmpty()) {
            firstPattern = getPatternString();
            messageText.setText(R.string.pl_confirm_pattern);
            Logger.i("SetPatternActivity", "first pattern recorded");
        } else if(firstPattern.equals(getPatternString())) {
            confirmed();
        } else {
            // On a mismatch the first pattern is kept, so the next draw is again a confirmation.
            showErrorHint(R.string.pl_confirm_error);
        }
        patternView.clearPattern();
    }

    @Override
    public void confirmed() {
        AppConfigManager.getInstance().openPatternLockSwitch(firstPattern);
        normalClose();
    }

    /**
     * Called when the cancel button is pressed
     */
    public void cancel() {
        // finish is called directly, leaving normalClose as the intent set it.
        finish();
    }

    @Override
    protected boolean isLockModeValid() {
        return false;
    }
}
