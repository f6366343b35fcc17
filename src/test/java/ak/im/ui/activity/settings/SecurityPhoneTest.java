package ak.im.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ak.im.AppHarness;
import app.im.Constants;
import app.im.R;

/**
 * Alice opens the bind screen from the security settings, asks for an SMS code for a phone, is
 * refused with a wrong code, then binds with the code the server sent: the server holds the
 * phone and the security settings show it as bound. Unbinding with a wrong code shows the
 * server's refusal; with the code sent to that phone it removes the phone again. A UK phone is
 * bound after picking the United Kingdom.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class SecurityPhoneTest {

    private static final String PHONE = "13800000011";
    private static final String SECURITY_PHONE = "13900000021";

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
    public void bindsSecurityPhoneWithSmsCode() throws Exception {
        app.loginToMain(PHONE, "alice-pw");
        ActivityController<SecuritySettingActivity> settings = Robolectric.buildActivity(SecuritySettingActivity.class).setup();
        SecuritySettingActivity security = settings.get();
        TextView shown = security.findViewById(R.id.phonenumber_text);
        assertEquals(security.getString(R.string.not_bind), shown.getText().toString());
        security.findViewById(R.id.binding_phone_layout).performClick();
        Intent intent = AppHarness.waitForStartedActivity(security, BindIngPhoneActivity.class, 5_000);
        ActivityController<BindIngPhoneActivity> bindScreen = Robolectric.buildActivity(BindIngPhoneActivity.class, intent).setup();
        BindIngPhoneActivity bind = bindScreen.get();
        bind.sendBroadcast(new Intent(Constants.aukeyStatusUpdateAction)); // the key's status changes meanwhile
        AppHarness.idle();

        ((EditText) bind.findViewById(R.id.binding_phone_input_txt)).setText(SECURITY_PHONE);
        bind.findViewById(R.id.get_bind_phone_btn).performClick();
        AppHarness.waitFor(() -> bind.findViewById(R.id.set_btn).isEnabled(), 30_000);
        String code = app.servers.lastSmsCode(SECURITY_PHONE);
        assertNotNull("code sent", code);

        EditText codeEdit = bind.findViewById(R.id.binding_get_code_txt);
        codeEdit.setText(code.equals("000000") ? "111111" : "000000");
        bind.findViewById(R.id.set_btn).performClick();
        String failed = bind.getString(R.string.set_security_phone_failed);
        AppHarness.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 30_000);
        assertNull(app.servers.getState().account("u" + PHONE).securityPhone);

        codeEdit.setText(code);
        bind.findViewById(R.id.set_btn).performClick();
        AppHarness.waitFor(bind::isFinishing, 30_000);
        bindScreen.pause().stop().destroy(); // finished, as on a phone: off the bus before the UK screen
        assertEquals(SECURITY_PHONE, app.servers.getState().account("u" + PHONE).securityPhone);
        settings.pause().resume();
        assertEquals(security.getString(R.string.gsm, SECURITY_PHONE), shown.getText().toString());

        security.findViewById(R.id.binding_phone_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.akcd_positive).performClick();
        Intent unbindIntent = AppHarness.waitForStartedActivity(security, UnBindIngPhoneActivity.class, 30_000);
        UnBindIngPhoneActivity unbind = Robolectric.buildActivity(UnBindIngPhoneActivity.class, unbindIntent).setup().get();
        // a wrong code: the server's refusal is shown as it describes it
        String unbindCode = app.servers.lastSmsCode(SECURITY_PHONE);
        ((EditText) unbind.findViewById(R.id.ak_unbind_code_edit)).setText(unbindCode.equals("000000") ? "111111" : "000000");
        unbind.findViewById(R.id.ak_unbind_submit_btn).performClick();
        AppHarness.waitFor(() -> "wrong sms code".equals(ShadowToast.getTextOfLatestToast()), 30_000);
        ((EditText) unbind.findViewById(R.id.ak_unbind_code_edit)).setText(unbindCode);
        unbind.findViewById(R.id.ak_unbind_submit_btn).performClick();
        AppHarness.waitFor(unbind::isFinishing, 30_000);
        assertNull(app.servers.getState().account("u" + PHONE).securityPhone);
        settings.pause().resume();
        assertEquals(security.getString(R.string.not_bind), shown.getText().toString());

        // a UK phone, after picking the United Kingdom on the bind screen
        BindIngPhoneActivity uk = Robolectric.buildActivity(BindIngPhoneActivity.class, intent).setup().get();
        AppHarness.pickCountry(uk, R.id.country_relative_layout, "United Kingdom");
        ((EditText) uk.findViewById(R.id.binding_phone_input_txt)).setText("7700900123");
        uk.findViewById(R.id.get_bind_phone_btn).performClick();
        AppHarness.waitFor(() -> uk.findViewById(R.id.set_btn).isEnabled(), 30_000);
        ((EditText) uk.findViewById(R.id.binding_get_code_txt)).setText(app.servers.lastSmsCode("00447700900123"));
        uk.findViewById(R.id.set_btn).performClick();
        AppHarness.waitFor(uk::isFinishing, 30_000);
        assertEquals("00447700900123", app.servers.getState().account("u" + PHONE).securityPhone);
    }
}
