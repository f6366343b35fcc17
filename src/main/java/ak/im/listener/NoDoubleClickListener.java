/*
 * Click listener that drops repeated clicks and forwards the rest to onNoDoubleClick.
 */
package ak.im.listener;

import android.view.View;

import java.util.Calendar;

public abstract class NoDoubleClickListener implements View.OnClickListener {
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long nowTime = Calendar.getInstance().getTimeInMillis();
        // Example: with the last accepted click at 5000 ms, a click at 5800 ms is ignored, while
        // one at 6001 ms is forwarded.
        if (nowTime - lastClickTime > 1000) {
            lastClickTime = nowTime;
            onNoDoubleClick(v);
        }
    }

    public abstract void onNoDoubleClick(View v);
}
