package ak.im.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ak.crypto.Md5Util;
import ak.im.AppHarness;
import ak.view.AKSwitchBtn;
import app.im.R;
import app.im.sdk.manager.AKeyManager;
import app.utils.StringUtils2;
import stub.server.StandInState;

/**
 * The soft key from the security settings: Alice binds it (the server keeps the binding), turns
 * the passcode on with a new passcode typed twice and off again with it, and unbinds the key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class SecurityKeyTest {

    private static final String PASSCODE = "135790";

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
    public void bindsSwitchesPasscodeAndUnbindsSoftKey() throws Exception {
        app.loginToMain("13800000031", "alice-pw");
        SecuritySettingActivity security = Robolectric.buildActivity(SecuritySettingActivity.class).setup().get();
        ListView devices = security.findViewById(R.id.device_list);
        // Taps the first row of the device list, then confirms the dialog that opens, which sends
        // the bind request.
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.akcd_positive).performClick();
        awaitToast(security.getString(R.string.akey_bind_succ));
        // The binding is looked up on the server by username and kept by reference for the later
        // asserts.
        StandInState.KeyBinding key = app.servers.getState().keyBindings.get("u13800000031");
        // The serial number is the assertion message, so a failure shows the value the server got.
        assertTrue(key.sn, key.sn.startsWith("akey.sw_S"));
        assertEquals("off", key.securitySwitch);

        AKSwitchBtn passcodeSwitch = security.findViewById(R.id.sec_mode_passcode_btn);
        passcodeSwitch.performClick();
        // Turning the passcode on starts an entry pad, and that pad starts a confirmation pad once
        // the digits are typed.
        Intent open = AppHarness.waitForStartedActivity(security, PasscodeActivity.class, 5_000);
        ActivityController<PasscodeActivity> first = Robolectric.buildActivity(PasscodeActivity.class, open).setup();
        type(first.get(), PASSCODE);
        Intent again = AppHarness.waitForStartedActivity(first.get(), DoublePasscodeActivity.class, 5_000);
        ActivityController<DoublePasscodeActivity> second = Robolectric.buildActivity(DoublePasscodeActivity.class, again).setup();
        type(second.get(), PASSCODE);
        // Results go back innermost first: the confirmation pad's result to the first pad, then
        // the first pad's result to settings.
        shadowOf(first.get()).receiveResult(again, shadowOf(second.get()).getResultCode(), shadowOf(second.get()).getResultIntent());
        // Each pad is destroyed once its result has been passed on.
        second.destroy();
        shadowOf(security).receiveResult(open, shadowOf(first.get()).getResultCode(), shadowOf(first.get()).getResultIntent());
        first.destroy();
        awaitToast(security.getString(R.string.open_passcode_succ));
        assertEquals("on", key.securitySwitch);
        assertEquals(Md5Util.MD5Encode(PASSCODE), key.passcode);
        assertTrue(passcodeSwitch.isChecked());

        passcodeSwitch.performClick();
        // Turning the passcode off needs one entry of the current passcode, with no confirmation
        // pad.
        Intent close = AppHarness.waitForStartedActivity(security, PasscodeActivity.class, 5_000);
        ActivityController<PasscodeActivity> check = Robolectric.buildActivity(PasscodeActivity.class, close).setup();
        type(check.get(), PASSCODE);
        shadowOf(security).receiveResult(close, shadowOf(check.get()).getResultCode(), shadowOf(check.get()).getResultIntent());
        check.destroy();
        awaitToast(security.getString(R.string.close_passcode_succ));
        assertEquals("off", key.securitySwitch);
        assertFalse(passcodeSwitch.isChecked());

        // The screen offers its unbind dialog from a row of another key type (judgeAKeyBinding 2),
        // which a device with only the soft key never lists: the dialog is opened as that row does.
        AKeyManager.getInstance().showUnbindingAlertDialog(security, StringUtils2.getDefaultPasscode(), ok -> { }, 1);
        AlertDialog unbind = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's positive button sends the unbind request; success shows up both as the
        // toast and as the server dropping the binding.
        unbind.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast(security.getString(R.string.akey_unbind_succ));
        assertNull(app.servers.getState().keyBindings.get("u13800000031"));
    }

    /** Taps the keypad's buttons (their digits are shuffled) that show the passcode's digits. */
    static void type(Activity pad, String passcode) {
        int[] keys = {R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6, R.id.num7,
                R.id.num8, R.id.num9};
        for (char digit : passcode.toCharArray()) {
            for (int id : keys) {
                TextView key = pad.findViewById(id);
                if (key.getText().toString().equals(String.valueOf(digit))) {
                    key.performClick();
                    break;
                }
            }
        }
        AppHarness.idle();
    }

    /**
     * Polls for up to 60 seconds until the most recent toast's text equals the given text. Only
     * the latest toast is compared, so a match that a later toast has replaced does not count.
     */
    static void awaitToast(String text) {
        AppHarness.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 60_000);
    }
}
