package ak.im.ui.activity.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.eftimoff.patternview.PatternView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ak.im.AppHarness;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.settings.SecuritySettingActivity;
import app.im.Constants;
import app.im.R;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.PrivateInfoManager;

/**
 * A logged-in user picks the pattern lock in the security settings and draws a pattern twice; the
 * pattern and mode are uploaded and stored for the account. When the app comes back from the
 * background the pattern lock screen is shown: a wrong pattern is refused, the right one unlocks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class PatternLockTest {

    private AppHarness app;

    @Before
    public void startServers() throws Exception {
        app = new AppHarness();
    }

    @After
    public void stopServers() {
        app.stop();
    }

    @Test
    public void setPatternThenLockOnReturnAcceptsOnlyThatPattern() throws Exception {
        app.servers.addUser("u13800000044", "pw");
        app.startCoreService();
        AKeyLauncherActivity launcher = app.openLauncherPastGuide();
        AppHarness.login(launcher, "13800000044", "pw");
        Intent mainIntent = AppHarness.waitForStartedActivity(launcher, MainActivity.class, 60_000);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(launcher); // it has finished
        AppHarness.idle();
        assertEquals(3, AppConfigManager.getInstance().getLockMode());

        // Security settings: lock mode -> pattern (row 1 of the dialog: ABKey, pattern, off, cancel).
        ActivityController<SecuritySettingActivity> settings = Robolectric.buildActivity(SecuritySettingActivity.class).setup();
        settings.get().findViewById(R.id.app_lock_line).performClick();
        ListView modes = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        modes.performItemClick(modes.getAdapter().getView(1, null, modes), 1, 1);
        Intent setIntent = AppHarness.waitForStartedActivity(settings.get(), SetPatternActivity.class, 5_000);

        ActivityController<SetPatternActivity> setter = Robolectric.buildActivity(SetPatternActivity.class, setIntent).setup();
        draw(setter.get(), 1, 4, 7, 8, 9);
        assertEquals(setter.get().getString(R.string.pl_confirm_pattern), message(setter.get()));
        assertFalse(setter.get().isFinishing());
        draw(setter.get(), 1, 4, 7, 8, 9);
        assertTrue(setter.get().isFinishing());
        assertEquals(1, AppConfigManager.getInstance().getLockMode());
        AppHarness.waitFor(() -> PrivateInfoManager.getInstance().getLockMode() == 1
                && "14789".equals(PrivateInfoManager.getInstance().getPatternUnlockCode()), 20_000);
        setter.pause().stop().destroy();
        settings.pause().stop().destroy();

        // To the background and back: the tracker starts the lock of the stored mode.
        main.pause().stop();
        main.restart().resume();
        Intent lockIntent = AppHarness.waitForStartedActivity(main.get(), PatternLockActivity.class, 5_000);
        PatternLockActivity lock = Robolectric.buildActivity(PatternLockActivity.class, lockIntent).setup().get();
        assertEquals(lock.getString(R.string.pl_draw_pattern), message(lock));
        // "Forgot pattern" asks for the password; the key's status changes meanwhile; back to the pattern.
        lock.findViewById(R.id.pl_canle_button).performClick();
        AppHarness.idle();
        lock.sendBroadcast(new Intent(Constants.aukeyStatusUpdateAction));
        AppHarness.idle();
        lock.findViewById(R.id.title_back_btn).performClick();
        AppHarness.idle();

        draw(lock, 1, 2, 3);
        assertEquals(lock.getString(R.string.pl_unlock_error), message(lock));
        assertFalse(lock.isFinishing());

        draw(lock, 1, 4, 7, 8, 9);
        assertTrue(lock.isFinishing());
    }

    private static String message(Activity a) {
        return ((TextView) a.findViewById(R.id.pl_message_text)).getText().toString();
    }

    /** A finger down on the first cell, through the others, up on the last (cells 1-9 by rows). */
    private static void draw(Activity a, int... cells) {
        PatternView view = a.findViewById(R.id.pl_pattern);
        assertTrue("pattern grid laid out", view.getWidth() > 0 && view.getHeight() > 0);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float w = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
        float h = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= cells.length; i++) {
            int cell = cells[Math.min(i, cells.length - 1)] - 1;
            float x = at[0] + view.getPaddingLeft() + (cell % 3 + 0.5f) * w;
            float y = at[1] + view.getPaddingTop() + (cell / 3 + 0.5f) * h;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + 20L * i, action, x, y, 0);
            a.dispatchTouchEvent(event);
            event.recycle();
        }
        AppHarness.idle();
    }
}
