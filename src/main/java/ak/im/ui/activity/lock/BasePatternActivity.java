/*
 * Shared base for the pattern screens. After the lock setup it sets the content view through an
 * overridable hook and binds the message text, pattern view and lower button. It also offers an
 * error hint that turns the message red and shakes it. getPatternString turns the drawn cells into
 * a digit string that subclasses compare or store, and confirmed is the subclass action on
 * success.
 */
package ak.im.ui.activity.lock;

import app.im.R;
import ak.im.ui.anim.ShakeAnimation;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.eftimoff.patternview.PatternView;
import com.eftimoff.patternview.cells.Cell;

import java.util.List;

public abstract class BasePatternActivity extends BaseLockActivity implements PatternView.OnPatternClearedListener, PatternView.OnPatternDetectedListener {
    protected PatternView patternView;
    protected TextView messageText;
    protected Button cancelButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after the base onCreate and before the views are looked up, so an override must
        // still inflate a layout holding the pl_ ids.
        initContentView();

        messageText = (TextView) findViewById(R.id.pl_message_text);
        patternView = (PatternView) findViewById(R.id.pl_pattern);
        cancelButton = (Button) findViewById(R.id.pl_canle_button);

    }

    protected void initContentView(){
        setContentView(R.layout.pl_base_pattern_activity);
    }

    protected void cancelClearPattern() {
        patternView.removeCallbacks(this.clearPatternTask);
    }

    public void patternErrorHint(String hint){
        messageText.setText(hint);
        messageText.setTextColor(getResources().getColor(R.color.lightred));
        ShakeAnimation shakeAnimation = new ShakeAnimation(messageText);
        shakeAnimation.setDuration(180);
        shakeAnimation.setNumOfShakes(2);
        shakeAnimation.animate();
    }

    protected void showErrorHint(int resId){
        patternErrorHint(getText(resId).toString());
    }

    // Cells are numbered 1 to 9 row by row; the pattern is the sequence of their numbers.
    protected String getPatternString() {
        List<Cell> code = patternView.getPattern();
        if (code == null) {
            return null;
        }
        // For cells (0,0), (1,1), (2,2) each step adds row*3+column+1, giving 1, 5 and 9, so the
        // result is "159"; an empty list gives an empty string.
        String tmp = "";
        for (Cell cell : code)
            tmp += cell.getRow() * 3 + cell.getColumn() + 1;
        return tmp;
    }
    @Override
    public void onPatternCleared() {
        cancelClearPattern();
    }


    public abstract void confirmed();

    private final Runnable clearPatternTask = new Runnable() {
        public void run() {
            patternView.clearPattern();
        }
    };
}
