package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ak.im.AppHarness;
import app.im.R;
import stub.server.StandInState;

/**
 * Sign-up from the launcher: the user asks for the SMS code, a wrong code is refused with the
 * server's word and no account is made, the code the server sent creates the account, and the
 * app then logs in with it and opens the main screen. Also the forgotten-password reset by SMS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class SignUpTest {

    private static final String PHONE = "13900000002";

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
    public void signsUpWithSmsCodeAndLogsIn() throws Exception {
        app.startCoreService();
        AKeyLauncherActivity launcher = app.openLauncherPastGuide();
        View signUp = launcher.findViewById(R.id.sign_up_txt);
        assertEquals(View.VISIBLE, signUp.getVisibility());
        signUp.performClick();
        Intent intent = AppHarness.waitForStartedActivity(launcher, SignUpActivity.class, 10_000);
        SignUpActivity form = Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();

        ((EditText) form.findViewById(R.id.nickname_edit_txt)).setText("Carol");
        ((EditText) form.findViewById(R.id.account_txt)).setText(PHONE);
        ((EditText) form.findViewById(R.id.pwd_txt)).setText("carol-pw1");
        TextView getCode = form.findViewById(R.id.get_sms_code_txt);
        String label = getCode.getText().toString();
        getCode.performClick();
        AppHarness.waitFor(() -> !label.equals(getCode.getText().toString()), 30_000);
        assertFalse("counting down", getCode.isEnabled());
        String code = app.servers.lastSmsCode(PHONE);

        EditText codeEdit = form.findViewById(R.id.verify_code_edit_text);
        codeEdit.setText(code.equals("000000") ? "111111" : "000000");
        form.findViewById(R.id.sign_up_btn).performClick();
        AppHarness.waitFor(() -> "wrong sms code".equals(ShadowToast.getTextOfLatestToast()), 30_000);
        assertNull(app.servers.getState().account("u" + PHONE));
        assertTrue(form.findViewById(R.id.sign_up_btn).isEnabled());
        assertFalse(form.isFinishing());

        codeEdit.setText(code);
        form.findViewById(R.id.sign_up_btn).performClick();
        AppHarness.waitFor(() -> form.isFinishing(), 30_000);
        assertEquals(form.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
        StandInState.Account account = app.servers.getState().account("u" + PHONE);
        assertNotNull(account);
        assertEquals("Carol", account.nickname);
        assertEquals("carol-pw1", account.password);
        // The app logs in with the new account and the launcher opens the main screen.
        AppHarness.waitForStartedActivity(launcher, MainActivity.class, 60_000);
    }

    /**
     * "Forgot password" from the launcher: an unregistered number is refused, a registered user
     * gets the code, sets a new password and logs in with it; so does a UK user after picking the
     * United Kingdom. (A sandbox of its own, as in
     * StartAndLoginTest: the prefix names no class.)
     */
    @Test
    @Config(instrumentedPackages = "ak.im.ui.activity.SignUpTest.SecondProcess")
    public void resetsForgottenPasswordWithSmsCode() throws Exception {
        app.servers.addUser("u13900000003", "old-pw1");
        app.startCoreService();
        AKeyLauncherActivity launcher = app.openLauncherPastGuide();
        launcher.findViewById(R.id.forget_password_txt).performClick();
        Intent intent = AppHarness.waitForStartedActivity(launcher, ResetPasswordActivity.class, 10_000);
        ResetPasswordActivity form = Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup().get();

        EditText user = form.findViewById(R.id.reset_user_name);
        TextView getCode = form.findViewById(R.id.get_sms_code_txt);
        user.setText("13900000009");
        getCode.performClick();
        String notRegistered = form.getString(R.string.user_do_not_register);
        AppHarness.waitFor(() -> notRegistered.equals(ShadowToast.getTextOfLatestToast()), 30_000);
        assertNull(app.servers.lastSmsCode("13900000009"));

        Thread.sleep(1100); // the link takes no second tap within a second
        user.setText("13900000003");
        getCode.performClick();
        AppHarness.waitFor(() -> getCode.getText().length() > 0 && !getCode.isEnabled(), 30_000);
        ((EditText) form.findViewById(R.id.verify_code_edit_text)).setText(app.servers.lastSmsCode("13900000003"));
        ((EditText) form.findViewById(R.id.pwd_txt)).setText("new-pw2");
        ((EditText) form.findViewById(R.id.pwd_txt_again)).setText("new-pw2");
        form.findViewById(R.id.ensure_reset_psd_btn).performClick();
        AppHarness.waitFor(() -> form.isFinishing(), 30_000);
        assertEquals(form.getString(R.string.password_reset_success), ShadowToast.getTextOfLatestToast());
        assertEquals("new-pw2", app.servers.getState().account("u13900000003").password);

        // a UK user opens the form again, picks the United Kingdom and types the number without its code
        app.servers.addUser("u00447700900123", "old-pw1");
        ResetPasswordActivity uk = Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup().get();
        AppHarness.pickCountry(uk, R.id.country_relative_layout, "United Kingdom");
        ((EditText) uk.findViewById(R.id.reset_user_name)).setText("7700900123");
        uk.findViewById(R.id.get_sms_code_txt).performClick();
        AppHarness.waitFor(() -> app.servers.lastSmsCode("00447700900123") != null, 30_000);
        ((EditText) uk.findViewById(R.id.verify_code_edit_text)).setText(app.servers.lastSmsCode("00447700900123"));
        ((EditText) uk.findViewById(R.id.pwd_txt)).setText("new-pw3");
        ((EditText) uk.findViewById(R.id.pwd_txt_again)).setText("new-pw3");
        uk.findViewById(R.id.ensure_reset_psd_btn).performClick();
        AppHarness.waitFor(uk::isFinishing, 30_000);
        assertEquals("new-pw3", app.servers.getState().account("u00447700900123").password);

        AppHarness.login(launcher, "13900000003", "new-pw2");
        AppHarness.waitForStartedActivity(launcher, MainActivity.class, 60_000);
    }

    /**
     * A password with '&' and '=' reaches the server whole, and the app logs in with it.
     * (Own sandbox: one app start per test.)
     */
    @Test
    @Config(instrumentedPackages = "ak.im.ui.activity.SignUpTest.Ampersand")
    public void signsUpWithAmpersandInPasswordAndLogsIn() throws Exception {
        app.startCoreService();
        AKeyLauncherActivity launcher = app.openLauncherPastGuide();
        launcher.findViewById(R.id.sign_up_txt).performClick();
        Intent intent = AppHarness.waitForStartedActivity(launcher, SignUpActivity.class, 10_000);
        SignUpActivity form = Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();

        ((EditText) form.findViewById(R.id.nickname_edit_txt)).setText("Carol");
        ((EditText) form.findViewById(R.id.account_txt)).setText(PHONE);
        ((EditText) form.findViewById(R.id.pwd_txt)).setText("carol&pw=1");
        TextView getCode = form.findViewById(R.id.get_sms_code_txt);
        String label = getCode.getText().toString();
        getCode.performClick();
        AppHarness.waitFor(() -> !label.equals(getCode.getText().toString()), 30_000);
        ((EditText) form.findViewById(R.id.verify_code_edit_text)).setText(app.servers.lastSmsCode(PHONE));
        form.findViewById(R.id.sign_up_btn).performClick();
        AppHarness.waitFor(() -> form.isFinishing(), 30_000);
        assertEquals("carol&pw=1", app.servers.getState().account("u" + PHONE).password);
        AppHarness.waitForStartedActivity(launcher, MainActivity.class, 60_000);
    }
}
