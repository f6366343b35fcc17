package ak.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import ak.application.AKApplication;
import ak.im.service.AKCoreService;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.SessionFragment;
import app.im.R;
import app.smack.LoginResult;
import app.utils.FileUtils;
import app.utils.InternetTimeManager;
import de.greenrobot.event.EventBus;
import stub.server.StandInServers;

/**
 * The program's start as Android runs it: the Application from the manifest starts the core
 * service, the launcher shows its guide then the login form, and a user of the stand-in servers
 * logs in through the form and reaches the main screen; bad passwords are refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartAndLoginTest.MountedStorage.class)
public class StartAndLoginTest {

    /** A device whose shared storage is mounted from the start (Robolectric's default: removed). */
    @Implements(Environment.class)
    public static class MountedStorage extends ShadowEnvironment {
        @Implementation
        protected static String getExternalStorageState() {
            return Environment.MEDIA_MOUNTED;
        }
    }

    private StandInServers servers;
    private Application application;

    @Before
    public void startServers() throws Exception {
        servers = new StandInServers().start();
        servers.addUser("u13800000001", "alice-pw");
        System.setProperty("app.im.trustStore", servers.getTrustStoreFile().getPath());
        System.setProperty("app.im.trustStoreType", "PKCS12");
        System.setProperty("app.im.trustStorePassword", "standin");
        InternetTimeManager.getInstance().initInternetTime(System.currentTimeMillis());
        application = RuntimeEnvironment.getApplication();
        waitFor(() -> FileUtils.getAppRootPath() != null, 20_000);
        File root = new File(FileUtils.getAppRootPath());
        root.mkdirs();
        Files.write(new File(root, "discover_server.txt").toPath(),
                servers.discoveryKey().getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    @Test
    public void startsShowsGuideAndLogsInToMainScreen() {
        assertTrue(application instanceof AKApplication);
        Intent service = shadowOf(application).getNextStartedService();
        assertEquals(AKCoreService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(AKCoreService.class, service).create().startCommand(0, 1);

        AKeyLauncherActivity launcher = openLauncherPastGuide();
        login(launcher, "13800000001", "alice-pw");
        Intent main = waitForStartedActivity(launcher, MainActivity.class, 60_000);

        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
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
    public void emptyAndWrongPasswordsAreRefused() {
        Robolectric.buildService(AKCoreService.class, shadowOf(application).getNextStartedService()).create().startCommand(0, 1);
        AKeyLauncherActivity launcher = openLauncherPastGuide();

        login(launcher, "13800000001", "");
        assertEquals(application.getString(R.string.passwd_not_null), ShadowToast.getTextOfLatestToast());

        LoginResults results = new LoginResults();
        EventBus.getDefault().register(results);
        login(launcher, "13800000001", "wrong-pw");
        waitFor(() -> !results.codes.isEmpty(), 60_000);
        EventBus.getDefault().unregister(results);
        assertEquals(Integer.valueOf(401), results.codes.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.login_btn).getVisibility());
        assertTrue(launcher.findViewById(R.id.login_btn).isEnabled());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    /** Collects the codes of the login results the app posts. */
    public static class LoginResults {
        final List<Integer> codes = new CopyOnWriteArrayList<>();

        public void onEvent(LoginResult result) {
            codes.add(result.returnCode);
        }
    }

    /** Builds the launcher, pages to the guide's last image and taps its start button. */
    private AKeyLauncherActivity openLauncherPastGuide() {
        AKeyLauncherActivity launcher = Robolectric.buildActivity(AKeyLauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager guide = launcher.findViewById(R.id.guide_pager);
        assertNotNull("guide shown", guide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        guide.setCurrentItem(guide.getAdapter().getCount() - 1, false);
        launcher.findViewById(R.id.start_use_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, ((View) guide.getParent()).getVisibility());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.login_btn).getVisibility());
        return launcher;
    }

    /** Phone login, the form's default: the account is the phone number, the user "u" + number. */
    private static void login(AKeyLauncherActivity launcher, String account, String password) {
        ((EditText) launcher.findViewById(R.id.account_txt)).setText(account);
        ((EditText) launcher.findViewById(R.id.pwd_txt)).setText(password);
        launcher.findViewById(R.id.login_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent waitForStartedActivity(AKeyLauncherActivity launcher, Class<?> type, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(launcher).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                    return next;
                }
            }
            sleep();
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    private static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
