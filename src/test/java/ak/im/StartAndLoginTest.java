package ak.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ak.application.AKApplication;
import ak.im.service.AKCoreService;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.SessionFragment;
import ak.im.ui.activity.UserConflictActivity;
import app.im.R;
import app.im.sdk.manager.ConnectionManager;
import app.smack.LoginResult;
import app.smack.PushClientIq;
import com.asim.protobuf.Akeychat;
import de.greenrobot.event.EventBus;

/**
 * The program's start as Android runs it: the Application from the manifest starts the core
 * service, the launcher shows its guide then the login form, and a user of the stand-in servers
 * logs in through the form, after picking a country, and reaches the main screen; an empty phone
 * and bad passwords are refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class StartAndLoginTest {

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
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void startsShowsGuideAndLogsInToMainScreen() throws Exception {
        assertTrue(app.application instanceof AKApplication);
        assertEquals(AKCoreService.class.getName(), app.startCoreService().getComponent().getClassName());
        app.servers.addUser("u13800000001", "alice-pw");

        AKeyLauncherActivity launcher = app.openLauncherPastGuide();
        AppHarness.idle();
        assertShown(launcher, R.id.sign_up_txt, "Sign up");
        assertShown(launcher, R.id.forget_password_txt, "Forgot password");
        assertShown(launcher, R.id.country_code_txt, "China(+86)");
        AppHarness.pickCountry(launcher, R.id.country_code_txt, "China");
        AppHarness.login(launcher, "13800000001", "alice-pw");
        Intent main = AppHarness.waitForStartedActivity(launcher, MainActivity.class, 60_000);

        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        AppHarness.idle();
        boolean sessionsShown = false;
        for (Fragment f : mainActivity.getSupportFragmentManager().getFragments()) {
            sessionsShown |= f instanceof SessionFragment && f.isAdded() && f.getView() != null;
        }
        assertTrue("session list shown", sessionsShown);
    }

    /**
     * Each test is one process start: the app keeps its state in statics (singletons, Glide's tag
     * id), so this test takes a sandbox of its own (a config that differs; the prefix names no
     * class, so nothing more is instrumented).
     */
    @Test
    @Config(instrumentedPackages = "ak.im.StartAndLoginTest.SecondProcess")
    public void emptyAndWrongPasswordsAreRefused() throws Exception {
        app.servers.addUser("u13800000001", "alice-pw");
        app.startCoreService();
        AKeyLauncherActivity launcher = app.openLauncherPastGuide();

        AppHarness.login(launcher, "", "alice-pw");
        assertEquals(app.application.getString(R.string.phone_should_not_be_null), ShadowToast.getTextOfLatestToast());
        assertTrue("no login started", launcher.findViewById(R.id.login_btn).isEnabled());

        AppHarness.login(launcher, "13800000001", "");
        assertEquals(app.application.getString(R.string.passwd_not_null), ShadowToast.getTextOfLatestToast());

        LoginResults results = new LoginResults();
        EventBus.getDefault().register(results);
        AppHarness.login(launcher, "13800000001", "wrong-pw");
        AppHarness.waitFor(() -> !results.codes.isEmpty(), 60_000);
        EventBus.getDefault().unregister(results);
        assertEquals(Integer.valueOf(401), results.codes.get(0));
        AppHarness.idle();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.login_btn).getVisibility());
        assertTrue(launcher.findViewById(R.id.login_btn).isEnabled());
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertEquals("wrong user name or password", ShadowToast.getTextOfLatestToast());

        AppHarness.login(launcher, "13800000001", "alice-pw");
        AppHarness.waitForStartedActivity(launcher, MainActivity.class, 60_000);
    }

    /**
     * A login by ID as the very first action finds the server first (the app server refuses the
     * wrong password); after alice's refused login, bob logs in by his ID and reaches the main
     * screen on his own connection.
     */
    @Test
    @Config(instrumentedPackages = "ak.im.StartAndLoginTest.ThirdProcess")
    public void secondAccountLogsInAfterARefusedOne() throws Exception {
        app.servers.addUser("u13800000001", "alice-pw");
        app.servers.addUser("u13800000002", "bob-pw").akeyid = "bob-id";
        app.startCoreService();
        AKeyLauncherActivity launcher = app.openLauncherPastGuide();
        View category = launcher.findViewById(R.id.tv_login_category);

        category.performClick();
        AppHarness.login(launcher, "bob-id", "wrong-pw");
        AppHarness.waitFor(() -> "wrong password".equals(ShadowToast.getTextOfLatestToast()), 30_000);

        category.performClick();
        LoginResults results = new LoginResults();
        EventBus.getDefault().register(results);
        AppHarness.login(launcher, "13800000001", "wrong-pw");
        AppHarness.waitFor(() -> results.codes.contains(401), 60_000);

        category.performClick();
        AppHarness.login(launcher, "bob-id", "bob-pw");
        AppHarness.waitForStartedActivity(launcher, MainActivity.class, 60_000);
        EventBus.getDefault().unregister(results);
        assertEquals("u13800000002", ConnectionManager.getInstance().getConnection().getUser().getLocalpart().toString());
    }

    /**
     * Alice logs in on a second phone (its login registers the phone for push): the server ends
     * the app's session with a conflict, and the app opens the conflict screen with its dialog
     * showing the server's text.
     */
    @Test
    @Config(instrumentedPackages = "ak.im.StartAndLoginTest.FourthProcess")
    public void secondPhoneLoginOpensConflictScreen() throws Exception {
        MainActivity main = app.loginToMain("13800000001", "alice-pw");
        XMPPTCPConnection phone = app.peer("u13800000001", "alice-pw");
        phone.sendStanza(new PushClientIq(true, AKApplication.getPushType()));

        Intent conflict = AppHarness.waitForStartedActivity(main, UserConflictActivity.class, 30_000);
        assertEquals(Akeychat.SessionEndReason.LoginConflict, conflict.getSerializableExtra("reason"));
        Robolectric.buildActivity(UserConflictActivity.class, conflict).setup();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("logged in on another device",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.akcd_message)).getText().toString());
        assertTrue(phone.isAuthenticated());
    }

    /**
     * A fresh install with the United Kingdom picked: an empty phone is refused before anything
     * is sent, and the phone typed without its code logs in as "u0044" + phone.
     */
    @Test
    @Config(instrumentedPackages = "ak.im.StartAndLoginTest.FifthProcess")
    public void phoneAbroadLogsInAndEmptyOneIsRefused() throws Exception {
        app.servers.addUser("u00447700900123", "carol-pw");
        app.startCoreService();
        AKeyLauncherActivity launcher = app.openLauncherPastGuide();
        AppHarness.pickCountry(launcher, R.id.country_code_txt, "United Kingdom");

        AppHarness.login(launcher, "", "carol-pw");
        assertEquals(app.application.getString(R.string.phone_should_not_be_null), ShadowToast.getTextOfLatestToast());
        assertTrue("no login started", launcher.findViewById(R.id.login_btn).isEnabled());

        AppHarness.login(launcher, "7700900123", "carol-pw");
        AppHarness.waitForStartedActivity(launcher, MainActivity.class, 60_000);
    }

    /** The control shows this word, laid out with a size (a line, not the screen). */
    private static void assertShown(AKeyLauncherActivity launcher, int id, String word) {
        TextView view = launcher.findViewById(id);
        assertEquals(word, view.getText().toString());
        assertTrue(word + " shown", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0
                && view.getHeight() < view.getRootView().getHeight() / 4);
    }

    /** Collects the codes of the login results the app posts. */
    public static class LoginResults {
        final List<Integer> codes = new CopyOnWriteArrayList<>();

        public void onEvent(LoginResult result) {
            codes.add(result.returnCode);
        }
    }
}
