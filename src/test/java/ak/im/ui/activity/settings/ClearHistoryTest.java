/*
 * Runs an end-to-end Robolectric scenario against the servers that AppHarness starts. The single
 * test logs alice into MainActivity and has two Smack clients send her messages. A third client,
 * logged in as alice, watches for a session-delete presence. The test then taps through the
 * session list and the chat settings screen. Helpers build logged-in XMPP clients, send messages
 * in the app's format, and poll a condition while advancing the main looper. The after-method
 * shuts down the clients and then the harness, and it skips any client the test never created.
 */
package ak.im.ui.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Presence;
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

import ak.im.AppHarness;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.SessionFragment;
import app.im.R;
import app.im.module.ChatHistoryBean;
import app.im.module.SessionDeleteExtension;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;

/**
 * Bob and carol write to alice. Deleting bob's session from its long-press menu removes it from the
 * list and the store and tells alice's other device; clearing all history on the chat settings
 * screen then empties the message store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class ClearHistoryTest {

    /**
     * Server-side account name: "u" followed by the phone number. The launcher login uses the bare
     * number, while XMPP clients and JIDs use this prefixed form.
     */
    private static final String ALICE = "u13800000001";

    private AppHarness app;
    /**
     * These connections are created inside the test, so they stay null if it fails early; stop()
     * skips null ones.
     */
    private XMPPTCPConnection bob;
    private XMPPTCPConnection carol;
    private XMPPTCPConnection aliceOther;

    @Before
    public void startServers() throws Exception {
        app = new AppHarness();
    }

    @After
    public void stop() {
        // instantShutdown drops each socket without a graceful close, and the harness is stopped
        // only after all clients are gone.
        for (XMPPTCPConnection c : new XMPPTCPConnection[]{bob, carol, aliceOther}) {
            if (c != null) {
                c.instantShutdown();
            }
        }
        app.stop();
    }

    @Test
    public void deleteSessionThenClearAllHistory() throws Exception {
        String domain = app.servers.getDomain();
        app.servers.addUser("bob", "bob-pw");
        app.servers.addUser("carol", "carol-pw");
        app.servers.addUser(ALICE, "alice-pw");
        app.servers.makeFriends(ALICE, "bob");
        app.servers.makeFriends(ALICE, "carol");
        // Set on the server account before the core service starts and alice logs in.
        app.servers.getState().account(ALICE).privateSettings.put("securityModeAutoClose", "false");
        app.startCoreService();
        // The core service must already run for the launcher login to work.
        AKeyLauncherActivity launcher = app.openLauncherPastGuide();
        AppHarness.login(launcher, "13800000001", "alice-pw");
        // Robolectric records the started intent but does not launch it, so MainActivity is built
        // from that intent here, waiting up to 60 s.
        Intent mainIntent = AppHarness.waitForStartedActivity(launcher, MainActivity.class, 60_000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        AppHarness.idle();
        SessionFragment sessions = null;
        // Keeps the last SessionFragment among the attached fragments; if there is none, the
        // result stays null and the assert fails.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            sessions = f instanceof SessionFragment ? (SessionFragment) f : sessions;
        }
        assertNotNull(sessions);
        RecyclerView list = sessions.getView().findViewById(R.id.session_list);

        bob = client("bob", "bob-pw");
        carol = client("carol", "carol-pw");
        send(bob, "bob-1", "hi alice");
        send(carol, "carol-1", "hello alice");
        // Each sender yields one row, so two rows are expected; frames are advanced because the
        // RecyclerView lays out only when the main looper runs.
        waitWithFrames(() -> list.getChildCount() == 2, 30_000);

        // alice's other device hears of the deletion
        aliceOther = client(ALICE, "alice-pw");
        // The sync listener runs on the connection's thread, so a thread-safe queue hands the
        // presence to the test. It is registered before the delete so the stanza cannot be missed.
        BlockingQueue<Presence> otherGot = new LinkedBlockingQueue<>();
        aliceOther.addSyncStanzaListener(p -> otherGot.add((Presence) p), p -> p instanceof Presence
                && p.hasExtension(SessionDeleteExtension.elementName, SessionDeleteExtension.namespace));

        // Each row carries its ChatHistoryBean as the tag of the name view. Matching its "with"
        // value against bob's bare JID picks bob's row out of the two.
        String bobJid = "bob@" + domain;
        View bobRow = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            ChatHistoryBean bean = (ChatHistoryBean) list.getChildAt(i).findViewById(R.id.contact_name_txt).getTag();
            bobRow = bobJid.equals(bean.getWith()) ? list.getChildAt(i) : bobRow;
        }
        assertNotNull(bobRow);
        bobRow.performLongClick();
        // Lets the long-press dialog appear before its delete button is clicked.
        AppHarness.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.del_btn).performClick();
        // Deletion completes asynchronously, so the wait is for the row count to drop from 2 to 1.
        waitWithFrames(() -> list.getChildCount() == 1, 30_000);
        ChatHistoryBean left = (ChatHistoryBean) list.getChildAt(0).findViewById(R.id.contact_name_txt).getTag();
        assertEquals("carol@" + domain, left.getWith());
        assertNull(SessionManager.getInstance().getAKSession(bobJid));
        assertTrue(MessageManager.getInstance().getSessionMessages(bobJid).isEmpty());
        // Waits up to 10 s for the presence; null means the other device was never told.
        assertNotNull("other device told", otherGot.poll(10, TimeUnit.SECONDS));

        String carolJid = "carol@" + domain;
        // Carol's one message must still be stored so that clear-all has something to remove.
        assertEquals(1, MessageManager.getInstance().getSessionMessages(carolJid).size());

        // the chat settings screen's "delete all messages", confirmed
        ChatSettingActivity settings = Robolectric.buildActivity(ChatSettingActivity.class,
                new Intent(main, ChatSettingActivity.class)).setup().get();
        settings.findViewById(R.id.delete_all_message).performClick();
        AppHarness.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.akcd_positive).performClick();
        // The wait ends only once both carol's messages and her session record are gone.
        waitWithFrames(() -> MessageManager.getInstance().getSessionMessages(carolJid).isEmpty()
                && SessionManager.getInstance().getAKSession(carolJid) == null, 30_000);
        assertTrue(MessageManager.getInstance().getRecentContactsWithLastMsg().isEmpty());
    }

    /**
     * Connects to the harness's XMPP host and port with TLS required and the harness's SSL
     * context, then logs in. It throws if either step fails.
     */
    private XMPPTCPConnection client(String user, String password) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(app.servers.getDomain())
                .setHostAddress(InetAddress.getByName(app.servers.getHost()))
                .setPort(app.servers.getXmppPort())
                .setCustomSSLContext(app.servers.clientSslContext())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setUsernameAndPassword(user, password)
                .build());
        c.connect().login();
        return c;
    }

    /** A plain chat message to alice, with the properties the app's chat listener reads. */
    private void send(XMPPTCPConnection from, String id, String body) throws Exception {
        // Addressed to alice's bare JID; the id keeps the two senders' messages distinct.
        String alice = ALICE + "@" + app.servers.getDomain();
        from.sendStanza(AppHarness.appMessage(alice, id, body, null));
    }

    /**
     * Each round runs 16 ms of main-looper time, about one frame, then sleeps 20 ms so background
     * threads can progress. It fails with "timed out" once millis of wall time pass; for example,
     * 30_000 allows at most about 1500 rounds.
     */
    private static void waitWithFrames(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(20);
        }
    }
}
