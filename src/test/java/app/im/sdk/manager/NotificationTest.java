package app.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.MessageTypeFilter;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import ak.im.AppHarness;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.JumpActivity;
import ak.im.ui.activity.MainActivity;
import app.im.R;
import app.im.module.ChatHistoryBean;
import app.im.module.Notice;
import stub.server.StandInState;

/**
 * Bob (a plain client) writes to logged-in alice while no chat with him is open: the app posts the
 * message notification, counting his unread message, and sets the launcher badge to the total
 * unread; tapping the notification opens the chat with bob, whose loading clears the notices and
 * the badge. A message bob writes into the open chat is not counted unread, here nor, once she
 * leaves the chat, at the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class NotificationTest {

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
    public void messageOutsideItsChatNotifiesAndBadgesUntilTheChatIsOpened() throws Exception {
        String domain = app.servers.getDomain();
        app.servers.addUser("bob", "bob-pw");
        app.servers.addUser("u13800000001", "alice-pw");
        app.servers.makeFriends("u13800000001", "bob");
        app.servers.getState().account("u13800000001").privateSettings.put("securityModeAutoClose", "false");
        app.startCoreService();
        AKeyLauncherActivity launcher = app.openLauncherPastGuide();
        AppHarness.login(launcher, "13800000001", "alice-pw");
        Intent mainIntent = AppHarness.waitForStartedActivity(launcher, MainActivity.class, 60_000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        AppHarness.idle();
        // the server binds the app's own resource: else the app takes its own clean-unread
        // presence, when it comes back, for another device's and resets that chat's unread count
        assertEquals(AppConfigManager.getInstance().getResource(),
                ConnectionManager.getInstance().getConnection().getUser().getResourceOrEmpty().toString());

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
        hello.setStanzaId("bob-1");
        hello.setBody("hi alice");
        JivePropertiesManager.addProperty(hello, "message.prop.type", "message.prop.type.chat");
        JivePropertiesManager.addProperty(hello, "message.prop.id", "bob-1");
        JivePropertiesManager.addProperty(hello, "message.prop.chattype", "single");
        JivePropertiesManager.addProperty(hello, "message.prop.security", "plain");
        JivePropertiesManager.addProperty(hello, "message.prop.timestamp", String.valueOf(System.currentTimeMillis()));
        JivePropertiesManager.addProperty(hello, "message.prop.with", "u13800000001@" + domain);
        bob.sendStanza(hello);

        ShadowNotificationManager notices = shadowOf((NotificationManager)
                app.application.getSystemService(Context.NOTIFICATION_SERVICE));
        AppHarness.waitFor(() -> notices.getNotification("message_notice_tag", 2) != null, 30_000);
        Notification n = notices.getNotification("message_notice_tag", 2);
        assertEquals(1, notices.size());
        assertEquals(1, n.number);
        assertEquals(1, lastBadge());

        // the tap: the notification's intent goes through JumpActivity to the chat with bob
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        JumpActivity jump = Robolectric.buildActivity(JumpActivity.class, tap).setup().get();
        Intent chat = AppHarness.waitForStartedActivity(jump, ChatActivity.class, 10_000);
        assertEquals("bob@" + domain, chat.getStringExtra("aim_user"));
        ActivityController<ChatActivity> chatScreen = Robolectric.buildActivity(ChatActivity.class, chat).setup();
        AppHarness.idle();
        assertNull(notices.getNotification("message_notice_tag", 2));
        assertEquals(0, lastBadge());
        assertEquals(0, SessionManager.getInstance().getUnread("bob@" + domain));

        // a message into the open chat is read as it comes: its read receipt goes out and it is
        // not counted unread
        BlockingQueue<Message> bobGot = new LinkedBlockingQueue<>();
        bob.addSyncStanzaListener(p -> bobGot.add((Message) p), MessageTypeFilter.CHAT);
        bob.sendStanza(AppHarness.appMessage("u13800000001@" + domain, "bob-2", "I am looking at it now", null));
        Message receipt;
        do { // the receipt of bob-1, sent as the chat opened, may come first
            receipt = AppHarness.nextMessage(bobGot, "read_receipts");
            assertNotNull("read receipt reached bob", receipt);
        } while (!"bob-2".equals(receipt.getBody()));
        assertEquals(0, SessionManager.getInstance().getUnread("bob@" + domain));
        // and the server hears that she read it: a new login does not count it unread
        chatScreen.pause();
        StandInState.Session withBob = app.servers.getState().existingSession("bob_u13800000001");
        AppHarness.waitFor(() -> Long.valueOf(withBob.lastSeqNo).equals(withBob.readSeqNo.get("u13800000001")), 30_000);
        // his next text, stamped with the servers' clock seconds after her login, counts in her row
        bob.sendStanza(AppHarness.appMessage("u13800000001@" + domain, "bob-3", "still there?", null));
        AppHarness.waitFor(() -> "still there? 1".equals(AppHarness.rowShown(main, "bob@" + domain)), 30_000);

        // deleting that chat from the list, its screen closed, takes its notification away
        AppHarness.waitFor(() -> notices.getNotification("message_notice_tag", 2) != null, 30_000);
        chatScreen.stop().destroy();
        RecyclerView sessions = main.findViewById(R.id.session_list);
        sessions.findContainingItemView(AppHarness.waitForRow(sessions, row -> ("bob@" + domain).equals(((ChatHistoryBean)
                row.findViewById(R.id.contact_name_txt).getTag()).getWith()) ? row.findViewById(R.id.contact_name_txt) : null)).performLongClick();
        AppHarness.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.del_btn).performClick();
        AppHarness.waitFor(() -> AppHarness.rowShown(main, "bob@" + domain) == null, 30_000);
        assertNull("bob's notification left after his chat was deleted", notices.getNotification("message_notice_tag", 2));
    }

    /** A notice handed between screens in a Parcel keeps its title (a group notice: the group's name). */
    @Test
    @Config(instrumentedPackages = "app.im.sdk.manager.NotificationTest.SecondProcess")
    public void noticeKeepsItsTitleThroughAParcel() {
        Notice notice = new Notice();
        notice.setTitle("Harbour team");
        notice.setContent("you joined");
        Parcel parcel = Parcel.obtain();
        notice.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Notice read = Notice.CREATOR.createFromParcel(parcel);
        assertEquals("Harbour team", read.getTitle());
        assertEquals("you joined", read.getContent());
    }

    /** The count of the last launcher badge broadcast the app sent. */
    private int lastBadge() {
        Intent badge = null;
        for (Intent sent : shadowOf(app.application).getBroadcastIntents()) {
            badge = "android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction()) ? sent : badge;
        }
        assertNotNull("badge set", badge);
        return badge.getIntExtra("badge_count", -1);
    }
}
