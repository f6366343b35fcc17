package ak.im.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;

import ak.application.AKApplication;
import ak.im.AppHarness;
import app.im.R;
import app.im.sdk.manager.ConnectionManager;

/**
 * Alice is logged in in the app and on a second client (her desktop). The online-sessions screen,
 * opened from the security settings, lists the desktop session; ending it there makes the server
 * close that connection (the app's own stays), and the list is emptied.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class OnlineSessionsTest {

    /**
     * Phone number the app logs in with; the second client's username is this number prefixed with
     * "u", so both connections belong to one account.
     */
    private static final String PHONE = "13800000010";

    private AppHarness app;

    @Before
    public void startServers() throws Exception {
        // Fresh servers for each test, so no session from an earlier test can show up in the list.
        app = new AppHarness();
    }

    @After
    public void stopServers() {
        app.stop();
    }

    @Test
    public void endsDesktopSession() throws Exception {
        app.loginToMain(PHONE, "alice-pw");
        XMPPTCPConnection desktop = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(app.servers.getDomain())
                .setHostAddress(InetAddress.getByName(app.servers.getHost()))
                .setPort(app.servers.getXmppPort())
                .setCustomSSLContext(app.servers.clientSslContext())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setUsernameAndPassword("u" + PHONE, "alice-pw")
                .setResource("desktop")
                .build());
        try {
            // Logged in before the sessions screen is built, so the server already holds two
            // sessions for the account when the list is fetched.
            desktop.connect().login();
            SecuritySettingActivity security = Robolectric.buildActivity(SecuritySettingActivity.class).setup().get();
            security.findViewById(R.id.manage_online_sessions).performClick();
            // The click only requests the start; the recorded intent is awaited for up to five
            // seconds and then used to build the screen as the system would.
            Intent intent = AppHarness.waitForStartedActivity(security, ManageOnlineSessionsActivity.class, 5_000);
            ManageOnlineSessionsActivity screen = Robolectric.buildActivity(ManageOnlineSessionsActivity.class, intent)
                    .setup().get();
            ListView list = screen.findViewById(R.id.desktop_session_listview);
            // The list fills asynchronously; exactly one row means only the desktop session is
            // listed, not the app's own.
            AppHarness.waitFor(() -> list.getAdapter().getCount() == 1, 30_000);
            TextView resource = list.getAdapter().getView(0, null, list).findViewById(R.id.session_resource);
            // The expected resource is read from the live connection's bound JID rather than
            // repeating the literal.
            assertEquals(desktop.getUser().getResourceOrEmpty().toString(), resource.getText().toString());
            TextView appName = list.getAdapter().getView(0, null, list).findViewById(R.id.session_appname);
            assertEquals(AKApplication.getAppName(), appName.getText().toString()); // as on this phone's own card

            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            ShadowDialog.getLatestDialog().findViewById(R.id.akcd_positive).performClick();
            // The order of waits matters: the server must first drop the desktop connection, and
            // only then does the list fall to zero rows.
            AppHarness.waitFor(() -> !desktop.isConnected(), 30_000);
            AppHarness.waitFor(() -> list.getAdapter().getCount() == 0, 30_000);
            assertTrue(ConnectionManager.getInstance().getConnection().isAuthenticated());
        } finally {
            // instantShutdown does not wait for a clean stream close, so cleanup also works after
            // the server has already ended this session.
            desktop.instantShutdown();
        }
    }
}
