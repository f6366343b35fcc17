package ak.im.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.AppHarness;
import stub.server.StandInState;

/**
 * Remote log collection: the server's collect_log command makes the logged-in app zip its log
 * files of the asked period (the lines it logged), upload them to the file store and report
 * collect_result with the log's URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class LogUploadTest {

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
    public void serverAsksForLogsAndGetsThem() throws Exception {
        app.loginToMain("13800000001", "alice-pw");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long now = System.currentTimeMillis();
        // The window runs from one hour (3,600,000 ms) before now to one hour after, so lines
        // logged during login fall inside it. Locale.US keeps the formatted digits ASCII.
        app.servers.collectLogs("u13800000001", "c42", f.format(new Date(now - 3_600_000)),
                f.format(new Date(now + 3_600_000)));

        AppHarness.waitFor(() -> !app.servers.getState().logCollectResults().isEmpty(), 30_000);
        StandInState.LogCollectResult r = app.servers.getState().logCollectResults().get(0);
        assertEquals("c42", r.collectId);
        assertEquals("success", r.status);
        StandInState.StoredFile stored = null;
        // A stored file matches when its key holds the collect id and the reported URL ends with
        // that key. If several match, the last one wins.
        for (StandInState.StoredFile s : app.servers.getState().files().values()) {
            if (s.key.contains("c42") && r.logUrl.endsWith(s.key)) {
                stored = s;
            }
        }
        assertNotNull("log stored under the reported url " + r.logUrl, stored);
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(stored.bytes))) {
            // the app's own log of the day, with its login in it
            ZipEntry entry = zip.getNextEntry();
            // The entry is named with today's date as yyyy-MM-dd followed by ".log", taken from
            // the same now used for the window.
            assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now)) + ".log", entry.getName());
            assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("login success:u13800000001@"));
        }
    }
}
