/*
 * Each test gets a fresh AppHarness, built in startServers and stopped in stopServers. The single
 * test logs in, grants storage permission and reports an active Wi-Fi network before the about
 * screen opens. It then publishes three versions in turn on that one screen, reusing the same
 * random package. checkAndDownload drives each round through the check button and the upgrade
 * dialog and returns the install intent the app started, if any. md5 yields the hex digest sent
 * with each published entry, so a mismatch is made by publishing the digest of other bytes.
 */
package app.im.sdk.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import ak.im.AppHarness;
import ak.im.ui.activity.settings.AboutAPPActivity;
import app.im.R;

/**
 * App update from the about screen opened to check the version: while the server offers the
 * installed version the app says it is the newest; once it offers a newer build the upgrade dialog
 * shows it, the package is downloaded from the file store, and with a matching md5 the app asks
 * Android to install it through its FileProvider. A package whose md5 differs from the server's is
 * deleted and not installed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class UpgradeCheckTest {

    /**
     * Created before each test and stopped after it.
     */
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
    public void offersNewerVersionDownloadsAndAsksToInstall() throws Exception {
        app.loginToMain("13800000001", "alice-pw");
        shadowOf(app.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((ConnectivityManager) app.application.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Random seeded with 7 fills the 20 000-byte package with the same bytes on every run, so
        // a failure reproduces.
        byte[] apk = new byte[20_000];
        new Random(7).nextBytes(apk);

        // Offering the installed version makes the check that the check_app_ver purpose runs on
        // start end in the is_latest_version toast, which the next wait looks for.
        app.servers.publishApp("1.0", apk, md5(apk));
        AboutAPPActivity about = Robolectric.buildActivity(AboutAPPActivity.class,
                new Intent().putExtra("purpose", "check_app_ver")).setup().get();
        String newest = about.getString(R.string.is_latest_version);
        AppHarness.waitFor(() -> newest.equals(ShadowToast.getTextOfLatestToast()), 20_000);

        app.servers.publishApp("2.0", apk, md5(apk));
        Intent install = checkAndDownload(about, "2.0");
        // Comparing byte for byte shows the download finished and left the file at the path
        // UpgradeManager gives for that version.
        File stored = new File(UpgradeManager.getSingleton().getLocalApkFilePath("2.0"));
        assertArrayEquals(apk, Files.readAllBytes(stored.toPath()));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("app.im.fileprovider", install.getData().getAuthority());
        // Masking leaves only the read-grant bit, so other flags on the intent don't affect the
        // check; the installer needs that grant to open the FileProvider URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertTrue(install.getData().getPath().endsWith("/2.0.apk"));

        // The package is unchanged but its digest is taken from the single byte 1, so the
        // download's md5 never matches: no install intent, and no 3.0 file left.
        app.servers.publishApp("3.0", apk, md5(new byte[]{1}));
        assertNull(checkAndDownload(about, "3.0"));
        assertFalse(new File(UpgradeManager.getSingleton().getLocalApkFilePath("3.0")).exists());
    }

    /** Taps "check version", then download in the upgrade dialog; the install intent, or null. */
    private Intent checkAndDownload(AboutAPPActivity about, String version) {
        // Clearing toasts keeps the apk_is_broken check below from matching a toast left over from
        // an earlier round.
        ShadowToast.reset();
        about.findViewById(R.id.update_ver_txt).performClick();
        // The title is find_new_version followed by the version, e.g. ending in "2.0"; matching it
        // exactly keeps an older round's dialog from being taken for this one.
        String title = about.getString(R.string.find_new_version) + version;
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.akcd_title) != null && title.equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.akcd_title)).getText().toString()), 20_000);
        ShadowDialog.getLatestDialog().findViewById(R.id.akcd_positive).performClick();
        String broken = about.getString(R.string.apk_is_broken);
        // A one-element array, because the lambda below may only capture effectively final locals.
        Intent[] install = new Intent[1];
        AppHarness.waitFor(() -> {
            Intent next;
            // Drains every activity started since the last poll and keeps the latest ACTION_VIEW
            // one; any other started activity is ignored.
            while ((next = shadowOf(app.application).getNextStartedActivity()) != null) {
                install[0] = Intent.ACTION_VIEW.equals(next.getAction()) ? next : install[0];
            }
            // Either outcome ends the wait, so a broken package returns null at once instead of
            // running out the 30 s.
            return install[0] != null || broken.equals(ShadowToast.getTextOfLatestToast());
        }, 30_000);
        return install[0];
    }

    private static String md5(byte[] bytes) throws Exception {
        // MD5 gives 16 bytes, formatted as 32 lowercase hex characters.
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
    }
}
