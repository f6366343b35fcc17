package ak.im.ui.activity.settings;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ak.crypto.Md5Util;
import ak.im.AppHarness;
import app.im.Constants;
import app.im.R;
import app.utils.StringUtils2;
import stub.server.StandInState;

/**
 * Bob, whose soft key is bound with his passcode on and who has a security phone, resets the
 * key's passcode from the security settings with the SMS codes sent to his security phone and his
 * registered phone; a wrong code is refused. The country he picks on the screen is shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class ResetKeyPasscodeTest {

    /**
     * bindSoftKey stores the MD5 of this passcode, so the asserts compare hashes rather than the
     * plain digits.
     */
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
    public void resetsKeyPasscodeWithSmsCodes() throws Exception {
        StandInState.Account bob = app.servers.addUser("u13800000032", "bob-pw");
        bob.phone = "13800000032";
        bob.securityPhone = "13900000032";
        // The binding is kept by reference, so later asserts see whatever the app's requests wrote
        // into it.
        StandInState.KeyBinding key = app.servers.bindSoftKey(bob.username, "S12345678901", Md5Util.MD5Encode(PASSCODE), "on");
        app.loginAs("13800000032", "bob-pw");

        SecuritySettingActivity security = Robolectric.buildActivity(SecuritySettingActivity.class).setup().get();
        security.findViewById(R.id.reset_akey_and_password).performClick();
        // The settings screen only starts an intent; the test builds the reset screen from that
        // intent itself.
        Intent intent = AppHarness.waitForStartedActivity(security, ResetAKeyAndPasswordActivity.class, 5_000);
        ResetAKeyAndPasswordActivity reset = Robolectric.buildActivity(ResetAKeyAndPasswordActivity.class, intent).setup().get();
        reset.sendBroadcast(new Intent(Constants.aukeyStatusUpdateAction)); // the key's status changes meanwhile
        // Runs the work the broadcast queued before the country picker is touched.
        AppHarness.idle();
        AppHarness.pickCountry(reset, R.id.country_relative_layout, "United Kingdom");
        assertEquals("United Kingdom(+44)", ((TextView) reset.findViewById(R.id.country_current_text)).getText().toString());
        reset.findViewById(R.id.send_verification_code).performClick();
        // Polls until the server has recorded a code for the security phone, for up to 30 seconds.
        AppHarness.waitFor(() -> app.servers.lastSmsCode(bob.securityPhone) != null, 30_000);
        String secCode = app.servers.lastSmsCode(bob.securityPhone);
        EditText sec = reset.findViewById(R.id.encrypted_phone_input_et);
        ((EditText) reset.findViewById(R.id.reg_phone_input_et)).setText(app.servers.lastSmsCode(bob.phone));

        // Picks a code that always differs from the one sent: if the server sent 000000, the test
        // types 111111, and otherwise it types 000000.
        sec.setText(secCode.equals("000000") ? "111111" : "000000");
        reset.findViewById(R.id.reset_akey_password_btn).performClick();
        // The reset button only opens a confirmation dialog, and the request is sent from its
        // positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.akcd_positive).performClick();
        SecurityKeyTest.awaitToast(reset.getString(R.string.verification_code_no_ok));
        // A refused code must leave the stored hash untouched.
        assertEquals(Md5Util.MD5Encode(PASSCODE), key.passcode);

        // Only the security-phone field changes; the registered-phone code typed earlier stays in
        // place.
        sec.setText(secCode);
        reset.findViewById(R.id.reset_akey_password_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.akcd_positive).performClick();
        AppHarness.waitFor(reset::isFinishing, 30_000);
        // A successful reset stores the hash of the default passcode and turns the passcode switch
        // off.
        assertEquals(Md5Util.MD5Encode(StringUtils2.getDefaultPasscode()), key.passcode);
        assertEquals("off", key.securitySwitch);
    }

}
