package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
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
import org.robolectric.shadows.ShadowConnectivityManager;

import ak.im.AppHarness;
import ak.im.service.AKCoreService;
import app.im.R;
import app.im.sdk.manager.ConnectionManager;
import app.utils.AKeyChatUtils;

/**
 * Bob (a plain client) invites alice to an unstable chat: her call screen rings, she accepts
 * there and the chat opens; her message reaches bob as an unstable one (kept in neither's
 * ordinary chat), his unstable text stays out of her 1:1 chat with him that is open meanwhile,
 * and leaving the chat ends it for bob too. An invite pushed more than five minutes late is cancelled back to bob, whether
 * the app was logged in (it stays so, on the same connection) or the push started it; a fresh
 * invite pushed while the logged-in app's connection is down rings after the reconnect (a stale
 * push after it is cancelled then) and its chat works as well.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class UnstableChatTest {

    private AppHarness app;

    @Before
    public void startServers() throws Exception {
        app = new AppHarness();
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void acceptedChattedAndEnded() throws Exception {
        String domain = app.servers.getDomain();
        app.servers.addUser("bob", "bob-pw");
        app.servers.addUser("u13800000001", "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        app.servers.makeFriends("u13800000001", "bob");
        MainActivity main = app.loginAs("13800000001", "alice-pw");
        XMPPTCPConnection bob = app.peer("bob", "bob-pw");
        BlockingQueue<Message> bobGot = new LinkedBlockingQueue<>();
        bob.addSyncStanzaListener(p -> bobGot.add((Message) p), p -> p instanceof Message);

        // bob's invite: the chat id is the hash of the inviter's and the invitee's names (the
        // chat's owner), "@" and a part of its own
        String chatId = ("bob" + "u13800000001").hashCode() + "@" + System.currentTimeMillis();
        Message invite = new Message(JidCreate.entityBareFrom("u13800000001@" + domain));
        invite.setBody(chatId);
        JivePropertiesManager.addProperty(invite, "message.prop.type", "message.prop.type.sys");
        JivePropertiesManager.addProperty(invite, "message.prop.sys.msgtype", "launch_unstablechat_in");
        bob.sendStanza(invite);

        ActivityController<NewUnStableChatActivity> screen = acceptAndSay(main, bobGot, chatId, "just between us");
        // relayed only: nothing of it is kept in the two users' ordinary chat
        assertTrue(app.servers.getChats().messages("bob_u13800000001").stream().noneMatch(m -> m.contains("just between us")));
        // nor does bob's unstable text show in her 1:1 chat with him, open meanwhile
        AKeyChatUtils.startChatActivity(main, "bob@" + domain, null, "single");
        RecyclerView rows = Robolectric.buildActivity(ChatActivity.class,
                AppHarness.waitForStartedActivity(main, ChatActivity.class, 10_000)).setup().get().findViewById(R.id.chat_list);
        Message secret = AppHarness.appMessage("u13800000001@" + domain, "bob-unstable", "only between us", null);
        JivePropertiesManager.addProperty(secret, "message.prop.chattype", "unstable");
        JivePropertiesManager.addProperty(secret, "message.prop.unstable.sessionid", chatId);
        bob.sendStanza(secret);
        next(bobGot, 30_000, m -> "bob-unstable".equals(m.getBody()) && "recv_receipts".equals(prop(m, "message.prop.ctrl.msgtype")));
        AppHarness.idle();
        assertNull(AppHarness.inRow(rows, row -> row.findViewById(R.id.btn_left_text)));
        screen.get().findViewById(R.id.title_back_btn).performClick();
        screen.pause().stop().destroy();
        // at once, not when the missed heartbeats would end it
        assertEquals(chatId, next(bobGot, 5_000, m -> "destroy_unstatblechat_in".equals(prop(m, "message.prop.sys.msgtype"))).getBody());
    }

    @Test
    @Config(instrumentedPackages = "ak.im.ui.activity.UnstableChatTest.SecondProcess")
    public void stalePushInviteIsCancelled() throws Exception {
        app.servers.addUser("bob", "bob-pw");
        app.loginToMain("13800000002", "alice-pw");
        BlockingQueue<Message> bobGot = bobsMessages();
        XMPPConnection connection = ConnectionManager.getInstance().getConnection();

        // the push service opens the launcher with bob's invite, six minutes old
        String chatId = ("bob" + "u13800000002").hashCode() + "@1";
        Robolectric.buildActivity(AKeyLauncherActivity.class, pushStart(chatId, 360_000)).setup();
        assertEquals(chatId, next(bobGot, 30_000, m -> "launch_unstablechat_cancle".equals(prop(m, "message.prop.sys.msgtype"))).getBody());
        // the launcher, started while logged in, logs in no second time: the connection stays up
        for (long end = System.currentTimeMillis() + 5_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            AppHarness.idle();
            assertSame(connection, ConnectionManager.getInstance().getConnection());
            assertTrue(connection.isConnected());
        }
    }

    @Test
    @Config(instrumentedPackages = "ak.im.ui.activity.UnstableChatTest.ColdStart")
    public void stalePushOnColdStartIsCancelledAfterLogin() throws Exception {
        app.servers.addUser("bob", "bob-pw");
        app.servers.addUser("u13800000003", "alice-pw");
        BlockingQueue<Message> bobGot = bobsMessages();

        // the app is not running: the push starts it, and alice logs in on the launcher it opens
        String chatId = ("bob" + "u13800000003").hashCode() + "@1";
        app.startCoreService();
        AppHarness.login(app.openLauncherPastGuide(pushStart(chatId, 360_000)), "13800000003", "alice-pw");
        assertEquals(chatId, next(bobGot, 30_000, m -> "launch_unstablechat_cancle".equals(prop(m, "message.prop.sys.msgtype"))).getBody());
    }

    @Test
    @Config(instrumentedPackages = "ak.im.ui.activity.UnstableChatTest.PushedInvite")
    public void pushedInviteAcceptedAndChatted() throws Exception {
        app.servers.addUser("bob", "bob-pw");
        app.servers.addUser("u13800000004", "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        app.servers.makeFriends("u13800000004", "bob");
        BlockingQueue<Message> bobGot = bobsMessages();

        // alice is logged in but her connection is down (no network, the server dropped her) when
        // the push service opens the launcher with bob's fresh invite: it rings after the reconnect
        MainActivity main = app.loginAs("13800000004", "alice-pw");
        ShadowConnectivityManager network = shadowOf(app.application.getSystemService(ConnectivityManager.class));
        NetworkInfo connected = app.application.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        app.servers.kick("u13800000004");
        AppHarness.waitFor(() -> !ConnectionManager.getInstance().isEffective(), 30_000);
        String chatId = ("bob" + "u13800000004").hashCode() + "@" + System.currentTimeMillis();
        Robolectric.buildActivity(AKeyLauncherActivity.class, pushStart(chatId, 0)).setup();
        // a stale push after it is cancelled after the reconnect too, and leaves the invite waiting
        String staleId = ("bob" + "u13800000004").hashCode() + "@1";
        Robolectric.buildActivity(AKeyLauncherActivity.class, pushStart(staleId, 360_000)).setup();
        network.setActiveNetworkInfo(connected);
        app.application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(staleId, next(bobGot, 30_000, m -> "launch_unstablechat_cancle".equals(prop(m, "message.prop.sys.msgtype"))).getBody());
        acceptAndSay(main, bobGot, chatId, "pushed chat works");
    }

    /** Bob on a plain client, and the messages he gets. */
    private BlockingQueue<Message> bobsMessages() throws Exception {
        BlockingQueue<Message> bobGot = new LinkedBlockingQueue<>();
        app.peer("bob", "bob-pw").addSyncStanzaListener(p -> bobGot.add((Message) p), p -> p instanceof Message);
        return bobGot;
    }

    /** The launcher's start by the push service with bob's unstable-chat invite, this old. */
    private Intent pushStart(String chatId, long ageMillis) {
        String push = "[{\"asim_message_type\":\"unstable_chat_message_invite\",\"asim_message_body\":{\"sender\":\"bob\","
                + "\"sessionid\":\"" + chatId + "\",\"timestamp\":\"" + (System.currentTimeMillis() - ageMillis) + "\"}}]";
        return new Intent(app.application, AKeyLauncherActivity.class).putExtra("pushdata", push);
    }

    /**
     * Alice accepts on her ringing call screen and types text in the chat that opens; the chat
     * screen is returned once bob got the text as an unstable message.
     */
    private ActivityController<NewUnStableChatActivity> acceptAndSay(Activity from, BlockingQueue<Message> bobGot,
            String chatId, String text) throws Exception {
        // the screens bind the running core service, as on a device
        shadowOf(app.application).setComponentNameAndServiceForBindService(
                new ComponentName(app.application, AKCoreService.class), app.coreService.get().onBind(null));
        Intent ringing = AppHarness.waitForStartedActivity(from, UnStableInCallScreen.class, 30_000);
        ActivityController<UnStableInCallScreen> call = Robolectric.buildActivity(UnStableInCallScreen.class, ringing).setup();
        AppHarness.idle();
        call.get().findViewById(R.id.accept_btn).performClick();
        assertEquals(chatId, next(bobGot, 30_000, m -> "launch_unstablechat_accept".equals(prop(m, "message.prop.sys.msgtype"))).getBody());
        call.newIntent(AppHarness.waitForStartedActivity(from, UnStableInCallScreen.class, 30_000));

        Intent chat = AppHarness.waitForStartedActivity(from, NewUnStableChatActivity.class, 30_000);
        ActivityController<NewUnStableChatActivity> screen = Robolectric.buildActivity(NewUnStableChatActivity.class, chat).setup();
        AppHarness.idle();
        ((EditText) screen.get().findViewById(R.id.chat_content)).setText(text);
        screen.get().findViewById(R.id.chat_normal_sendbtn).performClick();
        assertEquals(text, next(bobGot, 30_000, m -> "unstable".equals(prop(m, "message.prop.chattype"))).getBody());
        return screen;
    }

    private static Object prop(Message m, String name) {
        return JivePropertiesManager.getProperty(m, name);
    }

    /** The next message bob gets that matches, waited for while the app's looper runs. */
    private static Message next(BlockingQueue<Message> got, long millis, Predicate<Message> matches)
            throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            AppHarness.idle();
            Message m = got.poll(50, TimeUnit.MILLISECONDS);
            if (m != null && matches.test(m)) {
                return m;
            }
        }
        assertNotNull("bob got it", null);
        return null;
    }
}
