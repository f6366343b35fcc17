/*
 * Drives the enterprise-choosing screen against the harness's in-process servers. An unreachable
 * host and port must raise the network toast and keep the info panel hidden. The harness's
 * discovery key must fill the panel with the server's enterprise name. Confirming again must
 * finish the screen and store both the key and the server. A login through the launcher must then
 * reach the main screen. Setup removes the discovery setting file before each run, and teardown
 * stops the harness.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;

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
import app.im.module.ServerConfig;
import app.im.sdk.manager.AppConfigManager;
import app.utils.FileUtils;

/**
 * Choosing an enterprise: a key that does not answer is reported, the stand-in's key is
 * discovered and shows its enterprise, and choosing it makes it the server the app logs in to
 * (with no discovery setting on the device).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class ChooseEnterpriseTest {

    private AppHarness app;

    @Before
    public void startServers() throws Exception {
        app = new AppHarness();
        // The assertion needs the file to exist and be removed, so a missing file fails setup
        // instead of letting the run start from an unknown discovery setting.
        assertTrue(new File(FileUtils.getAppRootPath(), "discover_server.txt").delete());
    }

    @After
    public void stopServers() {
        app.stop();
    }

    @Test
    public void discoversChoosesAndLogsInToTheEnterprise() throws Exception {
        app.startCoreService();
        app.servers.addUser("u13800000011", "pw");
        ChooseEnterpriseActivity choose = Robolectric.buildActivity(ChooseEnterpriseActivity.class).setup().get();
        EditText key = choose.findViewById(R.id.modify_enterprise_name_txt);
        View confirm = choose.findViewById(R.id.modify_enterprise_name_cfm_btn);
        String network = app.application.getString(R.string.please_check_your_network_configure);

        int closedPort;
        // Binding port 0 lets the system pick a free port, and closing the socket at once leaves a
        // port nothing listens on, so discovery against it must fail.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        key.setText(app.servers.getHost() + ":" + closedPort);
        confirm.performClick();
        // Discovery does not finish within the click, so the test polls for the toast text; the
        // info panel must still be gone after the failure.
        AppHarness.waitFor(() -> network.equals(ShadowToast.getTextOfLatestToast()), 30_000);
        assertEquals(View.GONE, choose.findViewById(R.id.enterprise_info_layut).getVisibility());

        key.setText(app.servers.discoveryKey());
        confirm.performClick();
        View info = choose.findViewById(R.id.enterprise_info_layut);
        AppHarness.waitFor(() -> info.getVisibility() == View.VISIBLE, 30_000);
        assertEquals("Stand-in server", ((TextView) choose.findViewById(R.id.enterprise_name_tv)).getText().toString());

        // With an enterprise now shown, a second tap on the same button confirms the choice
        // instead of searching again.
        confirm.performClick();
        AppHarness.idle();
        assertTrue(choose.isFinishing());
        assertEquals(app.servers.discoveryKey(), ServerConfig.getDiscoverUrl());
        assertEquals("Stand-in server", AppConfigManager.getInstance().getServer().getEnterpriseName());

        AKeyLauncherActivity launcher = app.openLauncherPastGuide();
        // The login screen takes the bare number while the account was added with a leading u; the
        // test relies on the app adding that prefix.
        AppHarness.login(launcher, "13800000011", "pw");
        Intent main = AppHarness.waitForStartedActivity(launcher, MainActivity.class, 60_000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }
}
