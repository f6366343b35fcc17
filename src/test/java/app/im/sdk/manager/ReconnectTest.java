package app.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;

import ak.application.AKApplication;
import ak.im.AppHarness;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.MainActivity;
import app.im.Constants;
import app.im.R;
import app.im.module.ServerConfig;
import app.utils.AKeyChatUtils;

/**
 * Logged-in alice, in a group with bob where she said hello, having read bob's last message
 * without answering, and having written carol two texts (carol never wrote), loses her network and
 * her XMPP connection (the server drops her session): the app broadcasts disconnected/connecting and
 * waits; meanwhile bob reads her other message, carol reads both of hers, bob writes three to her and
 * one in the group, frank (never in a chat with her) writes her a first message, and offline
 * she takes back a message she sent bob. With the network back her core service logs in again by
 * itself (nothing changed at the server), it ends connected, the steps after the sync send the
 * waiting command to bob, bob's three messages come in and his group message in the group chat,
 * each chat counting as unread just what came while she was away, frank's new chat is in her list
 * with its unread count, bob's chat opened anew shows her other message read, carol's chat opened
 * anew shows both her texts read (stored with the server's numbers, which the chat's status pull
 * asks about), and a message bob sends her afterwards reaches the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class ReconnectTest {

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
    public void droppedConnectionLogsInAgainAndReceives() throws Exception {
        String domain = app.servers.getDomain();
        app.servers.addUser("bob", "bob-pw");
        // her chats show their messages in security mode
        app.servers.addUser("u13800000001", "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        // friends before the login: nothing changes at the server until the reconnect
        app.servers.makeFriends("u13800000001", "bob");
        app.servers.addUser("frank", "frank-pw");
        app.servers.makeFriends("u13800000001", "frank");
        app.servers.addUser("carol", "carol-pw");
        app.servers.makeFriends("u13800000001", "carol");
        MainActivity main = app.loginAs("13800000001", "alice-pw");
        ConnectionManager cm = ConnectionManager.getInstance();
        AppHarness.waitFor(cm::isEffective, 30_000);
        XMPPTCPConnection bob = app.peer("bob", "bob-pw");
        BlockingQueue<Message> bobGot = new LinkedBlockingQueue<>();
        bob.addSyncStanzaListener(p -> bobGot.add((Message) p), MessageTypeFilter.CHAT);
        // alice makes a group with bob, who joins its room, and says hello in it
        Intent group = AppHarness.createGroup(main, "bob@" + domain);
        String roomJid = group.getStringExtra("aim_group");
        MultiUserChat room = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(JidCreate.entityBareFrom(roomJid));
        BlockingQueue<Message> roomGot = new LinkedBlockingQueue<>();
        room.addMessageListener(roomGot::add);
        room.join(Resourcepart.from("bob"));
        ActivityController<GroupChatActivity> groupScreen = Robolectric.buildActivity(GroupChatActivity.class, group).setup();
        ((EditText) groupScreen.get().findViewById(R.id.chat_content)).setText("hello group");
        groupScreen.get().findViewById(R.id.chat_normal_sendbtn).performClick();
        assertEquals("hello group", AppHarness.poll(roomGot, 30_000).getBody());
        groupScreen.pause().stop().destroy();

        // alice writes carol two texts from carol's chat (holding only hers) and leaves it
        XMPPTCPConnection carol = app.peer("carol", "carol-pw");
        BlockingQueue<Message> carolGot = new LinkedBlockingQueue<>();
        carol.addSyncStanzaListener(p -> carolGot.add((Message) p), MessageTypeFilter.CHAT);
        AKeyChatUtils.startChatActivity(main, "carol@" + domain, null, "single");
        ActivityController<ChatActivity> open = Robolectric.buildActivity(ChatActivity.class,
                AppHarness.waitForStartedActivity(main, ChatActivity.class, 10_000)).setup();
        List<Message> toCarol = new ArrayList<>();
        for (String text : List.of("carol, the keys are under the mat", "and the wifi password is on the fridge")) {
            ((EditText) open.get().findViewById(R.id.chat_content)).setText(text);
            open.get().findViewById(R.id.chat_normal_sendbtn).performClick();
            toCarol.add(next(carolGot, null));
        }
        open.pause().stop().destroy();

        // bob asks, alice answers from the chat screen
        bob.sendStanza(AppHarness.appMessage("u13800000001@" + domain, "bob-before", "lunch today?", null));
        AppHarness.waitFor(() -> MessageManager.getInstance().getOneMessageByUniqueId("bob-before") != null, 30_000);
        AKeyChatUtils.startChatActivity(main, "bob@" + domain, null, "single");
        open = Robolectric.buildActivity(ChatActivity.class,
                AppHarness.waitForStartedActivity(main, ChatActivity.class, 10_000)).setup();
        ChatActivity chat = open.get();
        bubble(chat, R.id.btn_left_text, "lunch today?");
        ((EditText) chat.findViewById(R.id.chat_content)).setText("see you at noon");
        chat.findViewById(R.id.chat_normal_sendbtn).performClick();
        next(bobGot, null);
        ((EditText) chat.findViewById(R.id.chat_content)).setText("at the corner");
        chat.findViewById(R.id.chat_normal_sendbtn).performClick();
        String corner = (String) JivePropertiesManager.getProperty(next(bobGot, null), "message.prop.id");
        // she leaves the chat; bob's next message she reads by opening it anew, not answering
        open.pause().stop().destroy();
        bob.sendStanza(AppHarness.appMessage("u13800000001@" + domain, "bob-noon", "noon it is", null));
        AppHarness.waitFor(() -> MessageManager.getInstance().getOneMessageByUniqueId("bob-noon") != null, 30_000);
        AKeyChatUtils.startChatActivity(main, "bob@" + domain, null, "single");
        open = Robolectric.buildActivity(ChatActivity.class,
                AppHarness.waitForStartedActivity(main, ChatActivity.class, 10_000)).setup();
        chat = open.get();
        while (!"bob-noon".equals(next(bobGot, "read_receipts").getBody())) {
            // the receipt of her first reading may come first
        }

        List<String> states = new CopyOnWriteArrayList<>();
        app.application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("reconnect_state"));
            }
        }, new IntentFilter(Constants.actionReconnectState));

        // the phone loses its network and the server drops the session: no login can start
        ShadowConnectivityManager network = shadowOf(app.application.getSystemService(ConnectivityManager.class));
        NetworkInfo connected = app.application.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        app.servers.kick("u13800000001");
        AppHarness.waitFor(() -> states.contains(ConnectionManager.STATUS_CONNECTING) && !cm.isDoLogin(), 30_000);
        assertFalse(cm.isEffective());

        // meanwhile bob reads her second message (his read receipt, as his app sends it) and writes three
        bob.sendStanza(AppHarness.appMessage("u13800000001@" + domain, corner, corner, "read_receipts"));
        // and carol reads both of hers
        for (Message m : toCarol) {
            String id = (String) JivePropertiesManager.getProperty(m, "message.prop.id");
            carol.sendStanza(AppHarness.appMessage("u13800000001@" + domain, id, id, "read_receipts"));
        }
        for (int i = 1; i <= 3; i++) {
            bob.sendStanza(AppHarness.appMessage("u13800000001@" + domain, "bob-away-" + i, "still there? " + i, null));
        }
        Message inGroup = AppHarness.appMessage(roomJid, "bob-group-away", "anyone here?", null);
        JivePropertiesManager.addProperty(inGroup, "message.prop.chattype", "group");
        room.sendMessage(inGroup);
        // frank, never in a chat with her, writes her a first message
        app.peer("frank", "frank-pw").sendStanza(AppHarness.appMessage("u13800000001@" + domain, "frank-away", "hi, frank here", null));

        // offline, alice takes her message back from its menu; the command waits for the network
        bubble(chat, R.id.btn_right_text, "see you at noon").performLongClick();
        AppHarness.pickFromMenu(chat.getString(R.string.remote_destory));
        open.pause().stop().destroy();

        // the network is back: the app logs in again (nothing changed at the server), and the
        // steps after the sync send what waited
        network.setActiveNetworkInfo(connected);
        app.application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.waitFor(() -> states.contains(ConnectionManager.STATUS_CONNECTED) && cm.isEffective(), 60_000);
        assertEquals(List.of(ConnectionManager.STATUS_DISCONNECTED, ConnectionManager.STATUS_CONNECTING,
                ConnectionManager.STATUS_CONNECTED), new ArrayList<>(new LinkedHashSet<>(states)));
        Message destroy = next(bobGot, "remote_destroy");
        assertEquals("u13800000001@" + domain, destroy.getFrom().asBareJid().toString());
        // what bob sent while she was away came in, and his chat opened anew shows her message read
        for (int i = 1; i <= 3; i++) {
            String id = "bob-away-" + i;
            AppHarness.waitFor(() -> MessageManager.getInstance().getOneMessageByUniqueId(id) != null, 30_000);
        }
        // bob's message in the group came in too, in the group chat; each chat counts as unread
        // what came while she was away (not her own messages)
        AppHarness.waitFor(() -> MessageManager.getInstance().getOneMessageByUniqueId("bob-group-away") != null, 30_000);
        assertEquals(roomJid, MessageManager.getInstance().getOneMessageByUniqueId("bob-group-away").getWith());
        assertEquals(3, SessionManager.getInstance().getUnread("bob@" + domain));
        assertEquals(1, SessionManager.getInstance().getUnread(roomJid));
        // frank's message opened a new chat in her list, unread
        assertEquals("1", AppHarness.unreadShown(main, "frank@" + domain));
        AKeyChatUtils.startChatActivity(main, "bob@" + domain, null, "single");
        chat = Robolectric.buildActivity(ChatActivity.class,
                AppHarness.waitForStartedActivity(main, ChatActivity.class, 10_000)).setup().get();
        bubble(chat, R.id.receipts_txt, chat.getString(R.string.read_receipts));
        assertEquals("peer_read", MessageManager.getInstance().getOneMessageByUniqueId(corner).getReadStatus());
        // carol's chat opened anew shows both texts read, each stored with the server's number
        AKeyChatUtils.startChatActivity(main, "carol@" + domain, null, "single");
        ChatActivity carolChat = Robolectric.buildActivity(ChatActivity.class,
                AppHarness.waitForStartedActivity(main, ChatActivity.class, 10_000)).setup().get();
        String read = carolChat.getString(R.string.read_receipts);
        AppHarness.waitFor(() -> List.of(read, read).equals(AppHarness.shownTexts(carolChat.findViewById(R.id.chat_list), R.id.receipts_txt)), 30_000);
        for (Message m : toCarol) {
            assertEquals(Long.parseLong((String) JivePropertiesManager.getProperty(m, "message.prop.seqNo")), MessageManager.getInstance()
                    .getOneMessageByUniqueId((String) JivePropertiesManager.getProperty(m, "message.prop.id")).getmSeqNO());
        }

        bob.sendStanza(AppHarness.appMessage("u13800000001@" + domain, "bob-after", "back online?", null));
        AppHarness.waitFor(() -> MessageManager.getInstance().getOneMessageByUniqueId("bob-after") != null, 30_000);
    }

    /** The next chat message bob gets of this control type (null: a text), the app running meanwhile. */
    private static Message next(BlockingQueue<Message> got, String ctrl) throws InterruptedException {
        for (Message m; (m = AppHarness.poll(got, 30_000)) != null; ) {
            if (Objects.equals(ctrl, JivePropertiesManager.getProperty(m, "message.prop.ctrl.msgtype"))) {
                return m;
            }
        }
        throw new AssertionError("no " + ctrl + " message reached bob");
    }

    /** The chat's row showing this text in the view of this id, once the chat shows it. */
    private static View bubble(ChatActivity chat, int id, String text) {
        return AppHarness.waitForRow(chat.findViewById(R.id.chat_list), row -> {
            TextView shown = row.findViewById(id);
            return shown != null && text.equals(shown.getText().toString()) ? shown : null;
        });
    }

    /**
     * A start with the account a former login stored (its own sandbox, as a new process): the
     * launcher hides its form and logs in by itself up to the main screen, where the chat frank
     * started before this login is listed with its unread count.
     */
    @Test
    @Config(instrumentedPackages = "app.im.sdk.manager.ReconnectTest.FreshStart")
    public void startWithStoredAccountLogsInByItself() throws Exception {
        app.servers.addUser("u13800000001", "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        // frank, never in a chat with her, wrote her before this login
        app.servers.addUser("frank", "frank-pw");
        app.servers.makeFriends("u13800000001", "frank");
        app.peer("frank", "frank-pw").sendStanza(AppHarness.appMessage("u13800000001@" + app.servers.getDomain(), "frank-1", "hi, frank here", null));
        AppHarness.waitFor(() -> app.servers.getState().existingSession("frank_u13800000001") != null, 10_000);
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
        Intent main = AppHarness.waitForStartedActivity(launcher, MainActivity.class, 60_000);
        assertTrue(ConnectionManager.getInstance().isEffective());
        assertEquals("1", AppHarness.unreadShown(Robolectric.buildActivity(MainActivity.class, main).setup().get(), "frank@" + app.servers.getDomain()));
    }
}
