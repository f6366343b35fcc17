package app.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.application.AKApplication;
import ak.im.AppHarness;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.MainActivity;
import app.im.Constants;
import app.im.R;
import app.im.module.ServerConfig;

/**
 * Logged-in alice loses her XMPP connection (the server drops her session): the app broadcasts
 * disconnected/connecting, its core service logs in again by itself, it ends connected, and a
 * message bob sends her afterwards reaches the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class ReconnectTest {

    private AppHarness app;
    private XMPPTCPConnection bob;

    @Before
    public void startServers() throws Exception {
        app = new AppHarness();
    }

    @After
    public void stop() {
        if (bob != null) {
            bob.instantShutdown();
        }
        app.stop();
    }

    @Test
    public void droppedConnectionLogsInAgainAndReceives() throws Exception {
        String domain = app.servers.getDomain();
        app.servers.addUser("bob", "bob-pw");
        app.loginToMain("13800000001", "alice-pw");
        app.servers.makeFriends("u13800000001", "bob");
        ConnectionManager cm = ConnectionManager.getInstance();
        AppHarness.waitFor(cm::isEffective, 30_000);

        List<String> states = new CopyOnWriteArrayList<>();
        app.application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("reconnect_state"));
            }
        }, new IntentFilter(Constants.actionReconnectState));

        app.servers.kick("u13800000001");
        AppHarness.waitFor(() -> states.contains(ConnectionManager.STATUS_CONNECTED) && cm.isEffective(), 60_000);
        assertEquals(List.of(ConnectionManager.STATUS_DISCONNECTED, ConnectionManager.STATUS_CONNECTING,
                ConnectionManager.STATUS_CONNECTED), new ArrayList<>(new LinkedHashSet<>(states)));

        bob = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(domain)
                .setHostAddress(InetAddress.getByName(app.servers.getHost()))
                .setPort(app.servers.getXmppPort())
                .setCustomSSLContext(app.servers.clientSslContext())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setUsernameAndPassword("bob", "bob-pw")
                .build());
        bob.connect().login();
        Message hello = new Message(JidCreate.entityBareFrom("u13800000001@" + domain), Message.Type.chat);
        hello.setStanzaId("bob-after");
        hello.setBody("back online?");
        JivePropertiesManager.addProperty(hello, "message.prop.type", "message.prop.type.chat");
        JivePropertiesManager.addProperty(hello, "message.prop.id", "bob-after");
        JivePropertiesManager.addProperty(hello, "message.prop.chattype", "single");
        JivePropertiesManager.addProperty(hello, "message.prop.security", "plain");
        JivePropertiesManager.addProperty(hello, "message.prop.timestamp", String.valueOf(System.currentTimeMillis()));
        JivePropertiesManager.addProperty(hello, "message.prop.with", "u13800000001@" + domain);
        bob.sendStanza(hello);
        AppHarness.waitFor(() -> MessageManager.getInstance().getOneMessageByUniqueId("bob-after") != null, 30_000);
    }

    /**
     * A start with the account a former login stored (its own sandbox, as a new process): the
     * launcher hides its form and logs in by itself up to the main screen.
     */
    @Test
    @Config(instrumentedPackages = "app.im.sdk.manager.ReconnectTest.FreshStart")
    public void startWithStoredAccountLogsInByItself() throws Exception {
        app.servers.addUser("u13800000001", "alice-pw");
        AppConfigManager config = AppConfigManager.getInstance();
        config.setUsername("u13800000001");
        config.setPassword("alice-pw");
        config.setLoginKey("13800000001");
        config.setLoginCategory(1);
        config.setAndSaveServerInfo(ServerConfig.loads(app.servers.discoveryDocument()));
        config.setmOldAppVersion(AKApplication.getAppVersionCode());
        app.startCoreService();

        AKeyLauncherActivity launcher = Robolectric.buildActivity(AKeyLauncherActivity.class).setup().get();
        AppHarness.idle();
        assertEquals(View.GONE, launcher.findViewById(R.id.login_btn).getVisibility());
        AppHarness.waitForStartedActivity(launcher, MainActivity.class, 60_000);
        assertTrue(ConnectionManager.getInstance().isEffective());
    }
}
