/*
 * Checks that one broadcast from alice's app reaches every friend chosen for it. Bob and carol are
 * added and connected as plain XMPP clients before alice logs in through the launcher, so the
 * friendships exist when she signs in. The test drives the broadcast list screen and answers its
 * user-picker request itself. It sends from the compose screen that request leads to, then reads
 * each friend's queue of chat messages. Finally it checks that the list screen shows the sent
 * broadcast.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ak.im.AppHarness;
import app.im.R;

/**
 * Alice, logged in, opens the broadcast screen, picks her friends bob and carol (the user list's
 * result) and sends one text from the compose screen: each of them, a plain client, receives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class BroadcastMessageTest {

    private AppHarness app;
    /**
     * These are the friends' client connections, kept so stop() can shut each one down after the
     * test.
     */
    private final ArrayList<XMPPTCPConnection> friends = new ArrayList<>();

    @Before
    public void startServers() throws Exception {
        app = new AppHarness();
    }

    @After
    public void stop() {
        friends.forEach(XMPPTCPConnection::instantShutdown);
        app.stop();
    }

    @Test
    public void oneTextReachesEveryChosenFriend() throws Exception {
        String domain = app.servers.getDomain();
        app.servers.addUser("u13800000001", "alice-pw");
        BlockingQueue<Message> bobGot = connectFriend("bob");
        BlockingQueue<Message> carolGot = connectFriend("carol");
        // loginToMain's steps, without its addUser (which would drop the friendships)
        app.startCoreService();
        AKeyLauncherActivity launcher = app.openLauncherPastGuide();
        AppHarness.login(launcher, "13800000001", "alice-pw");
        Intent mainIntent = AppHarness.waitForStartedActivity(launcher, MainActivity.class, 60_000);
        Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
        // Idling lets the main screen finish the work posted during its setup before the broadcast
        // screen opens.
        AppHarness.idle();

        ActivityController<BroadcastMessageActivity> listScreen = Robolectric.buildActivity(BroadcastMessageActivity.class).setup();
        BroadcastMessageActivity list = listScreen.get();
        AppHarness.idle();
        list.findViewById(R.id.btn_new_broadcast).performClick();
        // The new-broadcast button starts the user list for a result with purpose "broadcast". The
        // test answers in its place with the chosen JIDs in aim_user_list, and that result makes
        // the list screen open the compose screen.
        Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("broadcast", pick.getStringExtra("purpose"));
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add("bob@" + domain);
        chosen.add("carol@" + domain);
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("aim_user_list", chosen));
        Intent compose = AppHarness.waitForStartedActivity(list, NewBroadcastActivity.class, 10_000);

        // The compose screen is built from the intent the list screen started, so it carries the
        // chosen friends.
        NewBroadcastActivity writer = Robolectric.buildActivity(NewBroadcastActivity.class, compose).setup().get();
        ((EditText) writer.findViewById(R.id.ak_broadcast_input)).setText("hello both");
        writer.findViewById(R.id.ak_broadcast_send_btn).performClick();

        // Each queue is polled in 50 ms slices for up to 30 s. Idling between polls keeps the
        // app's main looper running the tasks that send the message.
        for (BlockingQueue<Message> got : Arrays.asList(bobGot, carolGot)) {
            Message m = null;
            long end = System.currentTimeMillis() + 30_000;
            while (m == null && System.currentTimeMillis() < end) {
                AppHarness.idle();
                m = got.poll(50, TimeUnit.MILLISECONDS);
            }
            assertNotNull("broadcast reached friend", m);
            assertEquals("hello both", m.getBody());
            // The sender is compared as a bare JID, so the resource alice's app connects with does
            // not matter.
            assertEquals("u13800000001@" + domain, m.getFrom().asBareJid().toString());
        }
        AppHarness.waitFor(writer::isFinishing, 10_000);

        // back on the broadcast screen: the one broadcast is kept as one record (after its time header)
        listScreen.pause().resume();
        RecyclerView records = list.findViewById(R.id.recycler_view);
        AppHarness.waitFor(() -> records.getAdapter() != null && records.getAdapter().getItemCount() == 2, 10_000);
        assertEquals(View.VISIBLE, records.getVisibility());
    }

    /** Adds a friend of alice and connects them as a plain client; returns their chat messages. */
    private BlockingQueue<Message> connectFriend(String name) throws Exception {
        app.servers.addUser(name, name + "-pw");
        app.servers.makeFriends("u13800000001", name);
        // Each friend logs in with TLS required through the harness's SSL context, using the name
        // + "-pw" password that addUser set above.
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(app.servers.getDomain())
                .setHostAddress(InetAddress.getByName(app.servers.getHost()))
                .setPort(app.servers.getXmppPort())
                .setCustomSSLContext(app.servers.clientSslContext())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setUsernameAndPassword(name, name + "-pw")
                .build());
        friends.add(c);
        c.connect().login();
        BlockingQueue<Message> got = new LinkedBlockingQueue<>();
        // The listener is attached right after login and before anything is sent, so the broadcast
        // cannot arrive unseen.
        c.addSyncStanzaListener(p -> got.add((Message) p), MessageTypeFilter.CHAT);
        return got;
    }
}
