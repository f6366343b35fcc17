package ak.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PresenceTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ak.event.ChatMessageSavedEvent;
import ak.im.AppHarness;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.MainActivity;
import app.im.R;
import app.im.Constants;
import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.utils.AKeyChatUtils;
import app.utils.EventBusUtils;

/**
 * Remote destroy between alice (the app, logged in through the launcher) and her friend bob (a
 * plain Smack client), through the server's remotedestroy service. Alice destroys the text she
 * sent as the chat screen does: bob gets the command naming it, and his receipt removes alice's
 * copy; his burn receipt for a burn-after-reading text removes that too. Then bob destroys the
 * text he sent: alice's core service deletes it from her store and her open chat and answers with
 * a receipt; his next text alice deletes from its menu, and her session at the server drops it.
 * A text he takes back while her chat is closed stays gone when she opens it, his other shows.
 * Alice's destroy command reaches bob once. A take-back to a user with no device online waits
 * for her next login: each of alice's to carol, and bob's to alice while she is logged out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class RemoteDestroyTest {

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
    public void sentAndReceivedMessagesAreDestroyedRemotely() throws Exception {
        // her chats show their messages in security mode
        app.servers.addUser("u13800000001", "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        app.servers.addUser("u13800000002", "bob-pw");
        app.servers.makeFriends("u13800000001", "u13800000002");
        MainActivity main = app.loginAs("13800000001", "alice-pw");
        String domain = app.servers.getDomain();
        String aliceJid = "u13800000001@" + domain;
        String bobJid = "u13800000002@" + domain;
        bob = app.peer("u13800000002", "bob-pw");
        BlockingQueue<Message> bobGot = new ArrayBlockingQueue<>(8);
        bob.addSyncStanzaListener(p -> bobGot.add((Message) p), MessageTypeFilter.CHAT);
        AtomicInteger destroys = new AtomicInteger();
        bob.addSyncStanzaListener(p -> destroys.incrementAndGet(),
                p -> "remote_destroy".equals(JivePropertiesManager.getProperty(p, "message.prop.ctrl.msgtype")));

        // alice sends a text as the chat screen does
        ChatMessage sent = MessageManager.generateOneTextMessage("read me once", "single", bobJid, "never_burn", null, null);
        sent.setId(String.valueOf(MessageManager.getInstance().saveIMMessage(sent)));
        EventBusUtils.sendEvent(new ChatMessageSavedEvent(sent));
        Message text = bobGot.poll(30, TimeUnit.SECONDS);
        assertNotNull("text reached bob", text);
        assertEquals(sent.getUniqueId(), JivePropertiesManager.getProperty(text, "message.prop.id"));
        AppHarness.waitFor(() -> "success".equals(MessageManager.getInstance().getOneMessageByUniqueId(sent.getUniqueId()).getStatus()), 30_000);

        // the chat screen's destroy item: mark the message, then ask the core service
        MessageManager.addInDestroy(sent.getUniqueId());
        MessageManager.getInstance().updateStatusByUniqueId(sent.getUniqueId(), "on_destroy");
        sent.setStatus("on_destroy");
        app.application.sendBroadcast(new Intent(Constants.remoteDestroyAction)
                .putExtra("immessage.remotedestroy.key.message", sent));
        AppHarness.idle();
        Message destroy = bobGot.poll(30, TimeUnit.SECONDS);
        assertNotNull("destroy command reached bob", destroy);
        long destroyed = System.currentTimeMillis();
        assertEquals(aliceJid, destroy.getFrom().asBareJid().toString());
        assertEquals("remote_destroy", JivePropertiesManager.getProperty(destroy, "message.prop.ctrl.msgtype"));
        assertEquals(sent.getUniqueId(), JSONObject.parseObject(destroy.getBody()).getString("messageid"));
        assertEquals("on_destroy", MessageManager.getInstance().getOneMessageByUniqueId(sent.getUniqueId()).getStatus());

        // bob's receipt, as the app's receiver writes it, removes alice's copy
        bob.sendStanza(control(aliceJid, "remotedestroy", "remote_destroy_receipts", sent.getUniqueId(), sent.getUniqueId()));
        AppHarness.waitFor(() -> MessageManager.getInstance().getOneMessageByUniqueId(sent.getUniqueId()) == null, 30_000);

        // burn after reading: bob's burn receipt, as the app writes it, removes alice's copy
        ChatMessage burn = MessageManager.generateOneTextMessage("burn me", "single", bobJid, "burn_after_read", null, null);
        burn.setId(String.valueOf(MessageManager.getInstance().saveIMMessage(burn)));
        EventBusUtils.sendEvent(new ChatMessageSavedEvent(burn));
        Message burnAtBob = bobGot.poll(30, TimeUnit.SECONDS);
        assertNotNull("burn text reached bob", burnAtBob);
        assertEquals("burn_after_read", JivePropertiesManager.getProperty(burnAtBob, "message.prop.destroy"));
        bob.sendStanza(control(aliceJid, null, "destroy_receipts", burn.getUniqueId(), burn.getUniqueId()));
        AppHarness.waitFor(() -> MessageManager.getInstance().getOneMessageByUniqueId(burn.getUniqueId()) == null, 30_000);

        // bob's text reaches alice's store and her open chat; his destroy command deletes it from
        // both and she answers
        Message reply = control(aliceJid, null, null, "b-1", "hi alice");
        reply.setStanzaId("b-1");
        JivePropertiesManager.addProperty(reply, "message.prop.type", "message.prop.type.chat");
        JivePropertiesManager.addProperty(reply, "message.prop.chattype", "single");
        JivePropertiesManager.addProperty(reply, "message.prop.security", "plain");
        bob.sendStanza(reply);
        AppHarness.waitFor(() -> MessageManager.getInstance().getOneMessageByUniqueId("b-1") != null, 30_000);
        AKeyChatUtils.startChatActivity(main, bobJid, null, "single");
        ActivityController<ChatActivity> chatScreen = Robolectric.buildActivity(ChatActivity.class,
                AppHarness.waitForStartedActivity(main, ChatActivity.class, 10_000)).setup();
        ChatActivity chat = chatScreen.get();
        AppHarness.waitFor(() -> bubble(chat, "hi alice") != null, 30_000);
        bobGot.clear();
        bob.sendStanza(control(aliceJid, "remotedestroy", "remote_destroy", "b-1", "{\"messageid\":\"b-1\"}"));
        AppHarness.waitFor(() -> MessageManager.getInstance().getOneMessageByUniqueId("b-1") == null, 30_000);
        AppHarness.waitFor(() -> bubble(chat, "hi alice") == null, 30_000);
        Message receipt = null;
        for (Message m; (m = bobGot.poll(30, TimeUnit.SECONDS)) != null; ) {
            if ("remote_destroy_receipts".equals(JivePropertiesManager.getProperty(m, "message.prop.ctrl.msgtype"))) {
                receipt = m;
                break;
            }
        }
        assertNotNull("destroy receipt reached bob", receipt);
        assertEquals("remote_destroy_receipts", JivePropertiesManager.getProperty(receipt, "message.prop.ctrl.msgtype"));
        assertEquals("b-1", receipt.getBody());
        assertNull(MessageManager.getInstance().getOneMessageByUniqueId("b-1"));

        // alice deletes bob's next text from its menu: it leaves her chat, her store and her session at the server
        bob.sendStanza(AppHarness.appMessage(aliceJid, "b-2", "delete me", null));
        AppHarness.waitFor(() -> bubble(chat, "delete me") != null, 30_000);
        bubble(chat, "delete me").performLongClick();
        AppHarness.pickFromMenu(chat.getString(R.string.delete_local));
        AppHarness.waitFor(() -> bubble(chat, "delete me") == null && MessageManager.getInstance().getOneMessageByUniqueId("b-2") == null, 30_000);
        Akeychat.ChatSessionMessageGetResponse kept = MessageManager.getChatSessionResponse("u13800000001_u13800000002", 1, 100);
        assertTrue(kept.getMsgsList().toString(), kept.getMsgsCount() > 0
                && kept.getMsgsList().stream().noneMatch(m -> m.getContent().contains("delete me")));

        // her chat closed, bob sends two texts and takes the last back: the chat she opens shows
        // the first, and neither it nor her session at the server brings the taken-back one again
        chatScreen.pause().stop().destroy();
        bob.sendStanza(AppHarness.appMessage(aliceJid, "b-3", "still here", null));
        bob.sendStanza(AppHarness.appMessage(aliceJid, "b-4", "take me back", null));
        AppHarness.waitFor(() -> MessageManager.getInstance().getOneMessageByUniqueId("b-4") != null, 30_000);
        bob.sendStanza(control(aliceJid, "remotedestroy", "remote_destroy", "b-4", "{\"messageid\":\"b-4\"}"));
        AppHarness.waitFor(() -> MessageManager.getInstance().getOneMessageByUniqueId("b-4") == null, 30_000);
        AKeyChatUtils.startChatActivity(main, bobJid, null, "single");
        ChatActivity reopened = Robolectric.buildActivity(ChatActivity.class,
                AppHarness.waitForStartedActivity(main, ChatActivity.class, 10_000)).setup().get();
        AppHarness.waitFor(() -> bubble(reopened, "still here") != null, 30_000);
        long opened = System.currentTimeMillis();
        // the server acknowledged alice's destroy command: it reached bob once, not again every 5 s
        AppHarness.waitFor(() -> System.currentTimeMillis() > Math.max(destroyed + 12_000, opened + 5_000), 20_000);
        assertEquals(1, destroys.get());
        assertNull(bubble(reopened, "take me back"));
        assertTrue(MessageManager.getChatSessionResponse("u13800000001_u13800000002", 1, 100).getMsgsList().stream()
                .noneMatch(m -> m.getContent().contains("take me back")));
    }

    /**
     * Before alice's first login on this device, bob sent her two texts and took the last back,
     * and carol, whom alice wrote from another device, took back her answer: the session list
     * counts one unread in bob's chat and none in carol's.
     * (Own sandbox: one app start per test.)
     */
    @Test
    @Config(instrumentedPackages = "ak.messaging.RemoteDestroyTest.FirstLogin")
    public void textsTakenBackAreNotCountedUnread() throws Exception {
        app.servers.addUser("u13800000001", "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        app.servers.addUser("u13800000002", "bob-pw");
        app.servers.addUser("carol", "carol-pw");
        app.servers.makeFriends("u13800000001", "u13800000002");
        app.servers.makeFriends("u13800000001", "carol");
        String domain = app.servers.getDomain();
        String aliceJid = "u13800000001@" + domain;
        app.peer("u13800000001", "alice-pw").sendStanza(AppHarness.appMessage("carol@" + domain, "a-1", "hi carol", null));
        XMPPTCPConnection carol = app.peer("carol", "carol-pw");
        carol.sendStanza(AppHarness.appMessage(aliceJid, "c-1", "hi alice", null));
        carol.sendStanza(control(aliceJid, "remotedestroy", "remote_destroy", "c-1", "{\"messageid\":\"c-1\"}"));
        bob = app.peer("u13800000002", "bob-pw");
        bob.sendStanza(AppHarness.appMessage(aliceJid, "b-1", "still here", null));
        bob.sendStanza(AppHarness.appMessage(aliceJid, "b-2", "take me back", null));
        bob.sendStanza(control(aliceJid, "remotedestroy", "remote_destroy", "b-2", "{\"messageid\":\"b-2\"}"));
        AppHarness.waitFor(() -> app.servers.getState().session("carol_u13800000001").deletedBy("u13800000001", 2)
                && app.servers.getState().session("u13800000001_u13800000002").deletedBy("u13800000001", 2), 30_000);
        MainActivity main = app.loginAs("13800000001", "alice-pw");
        assertEquals("1", AppHarness.unreadShown(main, "u13800000002@" + domain));
        assertEquals("", AppHarness.unreadShown(main, "carol@" + domain));
    }

    /**
     * Bob takes back the first of his two texts while alice is logged out and sends 22 more, more
     * than one window of the login's fetch: after her next login through the launcher it is gone
     * from her store, bob gets her receipt, and her row shows his newest text with the server's
     * count; each of his take-backs then, of a text from before her logout and of one from while she
     * was logged out, lowers it by one, and the chat she opens from the row lists each text left
     * once, in order.
     * (Own sandbox: one app start per test.)
     */
    @Test
    @Config(instrumentedPackages = "ak.messaging.RemoteDestroyTest.LoggedOut")
    public void textTakenBackWhileLoggedOutIsGoneAtNextLogin() throws Exception {
        app.servers.addUser("u13800000001", "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        app.servers.addUser("u13800000002", "bob-pw");
        app.servers.makeFriends("u13800000001", "u13800000002");
        String aliceJid = "u13800000001@" + app.servers.getDomain();
        String bobJid = "u13800000002@" + app.servers.getDomain();
        app.loginAs("13800000001", "alice-pw");
        bob = app.peer("u13800000002", "bob-pw");
        BlockingQueue<Message> bobGot = new LinkedBlockingQueue<>();
        bob.addSyncStanzaListener(p -> bobGot.add((Message) p), MessageTypeFilter.CHAT);
        bob.sendStanza(AppHarness.appMessage(aliceJid, "r10-1", "r10: the code is 4711", null));
        bob.sendStanza(AppHarness.appMessage(aliceJid, "r10-2", "r10: see you at noon", null));
        AppHarness.waitFor(() -> MessageManager.getInstance().getOneMessageByUniqueId("r10-2") != null, 30_000);

        // she logs out from Settings; then bob takes his first text back and sends two more
        Intent launcher = app.logOut();
        bob.sendStanza(control(aliceJid, "remotedestroy", "remote_destroy", "r10-1", "{\"messageid\":\"r10-1\"}"));
        bob.sendStanza(AppHarness.appMessage(aliceJid, "r10-3", "r10: the heating is on timer", null));
        AppHarness.waitFor(() -> app.servers.getChats().messages("u13800000001_u13800000002").size() == 3, 30_000);
        List<String> left = new ArrayList<>();
        for (int i = 4; i <= 24; i++) {
            left.add(i < 24 ? "r10: note number " + i : "r10: the bins go out on Tuesday");
            Thread.sleep(2); // typed one by one: each stamped later, and on the server before the next
            bob.sendStanza(AppHarness.appMessage(aliceJid, "r10-" + i, left.get(left.size() - 1), null));
            int sent = i;
            AppHarness.waitFor(() -> app.servers.getChats().messages("u13800000001_u13800000002").size() == sent, 30_000);
        }

        AKeyLauncherActivity form = app.launcherAgain(launcher);
        BlockingQueue<Stanza> aliceCame = new LinkedBlockingQueue<>();
        bob.addSyncStanzaListener(aliceCame::add, new AndFilter(PresenceTypeFilter.AVAILABLE,
                FromMatchesFilter.createBare(JidCreate.bareFrom(aliceJid))));
        AppHarness.login(form, "13800000001", "alice-pw");
        // the login goes on while the main thread is busy: she is online before it runs again
        aliceCame.poll(30, TimeUnit.SECONDS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                AppHarness.waitForStartedActivity(form, MainActivity.class, 60_000)).setup().get();
        Message receipt = AppHarness.nextMessage(bobGot, "remote_destroy_receipts");
        assertNotNull("her receipt reached bob", receipt);
        assertEquals("r10-1", receipt.getBody());
        assertNull(MessageManager.getInstance().getOneMessageByUniqueId("r10-1"));
        // her row shows the newest text the login fetched and the server's count, the kept take-back not counted twice
        AppHarness.waitFor(() -> "r10: the bins go out on Tuesday 23".equals(AppHarness.rowShown(main, bobJid)), 30_000);
        // bob takes back a text from before her logout, then one that came while she was logged out: one less each
        bob.sendStanza(control(aliceJid, "remotedestroy", "remote_destroy", "r10-2", "{\"messageid\":\"r10-2\"}"));
        AppHarness.waitFor(() -> "r10: the bins go out on Tuesday 22".equals(AppHarness.rowShown(main, bobJid)), 30_000);
        bob.sendStanza(control(aliceJid, "remotedestroy", "remote_destroy", "r10-3", "{\"messageid\":\"r10-3\"}"));
        AppHarness.waitFor(() -> "r10: the bins go out on Tuesday 21".equals(AppHarness.rowShown(main, bobJid)), 30_000);
        ChatActivity chat = AppHarness.openRow(main, bobJid, ChatActivity.class).get();
        AppHarness.waitFor(() -> bubble(chat, "r10: the bins go out on Tuesday") != null, 30_000);
        assertEquals(left, AppHarness.shownTexts(chat.findViewById(R.id.chat_list), R.id.btn_left_text));
    }

    /**
     * Carol's client goes offline after alice's two texts; alice takes both back from their menu:
     * carol's next login gets both commands, in order, and her receipts take alice's two rows,
     * shown "On remote destroy" till then, out of the chat.
     * (Own sandbox: one app start per test.)
     */
    @Test
    @Config(instrumentedPackages = "ak.messaging.RemoteDestroyTest.OfflineReceiver")
    public void offlineReceiverGetsEachTakeBackAtNextLogin() throws Exception {
        app.servers.addUser("u13800000001", "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        app.servers.addUser("carol", "carol-pw");
        app.servers.makeFriends("u13800000001", "carol");
        String aliceJid = "u13800000001@" + app.servers.getDomain();
        MainActivity main = app.loginAs("13800000001", "alice-pw");
        XMPPTCPConnection carol = app.peer("carol", "carol-pw");
        BlockingQueue<Message> carolGot = new LinkedBlockingQueue<>();
        carol.addSyncStanzaListener(p -> carolGot.add((Message) p), MessageTypeFilter.CHAT);
        AKeyChatUtils.startChatActivity(main, "carol@" + app.servers.getDomain(), null, "single");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                AppHarness.waitForStartedActivity(main, ChatActivity.class, 10_000)).setup().get();
        List<String> texts = List.of("r11: the door code is 2580", "r11: see you at six");
        List<String> ids = new ArrayList<>();
        for (String text : texts) {
            ((EditText) chat.findViewById(R.id.chat_content)).setText(text);
            chat.findViewById(R.id.chat_normal_sendbtn).performClick();
            String id = (String) JivePropertiesManager.getProperty(AppHarness.poll(carolGot, 30_000), "message.prop.id");
            ids.add(id);
            AppHarness.waitFor(() -> "success".equals(MessageManager.getInstance().getOneMessageByUniqueId(id).getStatus()), 30_000);
        }
        carol.disconnect();
        for (String text : texts) {
            bubble(chat, text).performLongClick();
            AppHarness.pickFromMenu(chat.getString(R.string.remote_destory));
        }
        RecyclerView rows = chat.findViewById(R.id.chat_list);
        AppHarness.waitFor(() -> texts.stream().allMatch(text -> chat.getString(R.string.on_remote_destroy).equals(((TextView)
                rows.findContainingItemView(bubble(chat, text)).findViewById(R.id.receipts_txt)).getText().toString())), 10_000);

        carol.connect().login();
        for (String id : ids) {
            Message destroy = AppHarness.nextMessage(carolGot, "remote_destroy");
            assertNotNull("take-back reached carol", destroy);
            assertEquals(id, JSONObject.parseObject(destroy.getBody()).getString("messageid"));
            carol.sendStanza(control(aliceJid, "remotedestroy", "remote_destroy_receipts", id, id));
        }
        AppHarness.waitFor(() -> texts.stream().allMatch(text -> bubble(chat, text) == null), 30_000);
    }

    /** The chat's text bubble (received or sent) showing this text, or null, the list laid out. */
    private static View bubble(ChatActivity chat, String text) {
        return AppHarness.inRow(chat.findViewById(R.id.chat_list), row -> {
            for (int id : new int[] {R.id.btn_left_text, R.id.btn_right_text}) {
                TextView shown = row.findViewById(id);
                if (shown != null && text.equals(shown.getText().toString())) {
                    return shown;
                }
            }
            return null;
        });
    }

    /**
     * On the chat screen at a phone's width, alice opens the burn choices from the mode button:
     * each choice shows its word, and her finger on a word sets that mode (her next text reaches
     * bob to burn after reading).
     * (Own sandbox: one app start per test.)
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi", instrumentedPackages = "ak.messaging.RemoteDestroyTest.BurnPopupProcess")
    public void burnPopupChoicesShowAndSetTheirModes() throws Exception {
        app.servers.addUser("u13800000001", "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        app.servers.addUser("u13800000002", "bob-pw");
        app.servers.makeFriends("u13800000001", "u13800000002");
        MainActivity main = app.loginAs("13800000001", "alice-pw");
        String bobJid = "u13800000002@" + app.servers.getDomain();
        bob = app.peer("u13800000002", "bob-pw");
        BlockingQueue<Message> bobGot = new LinkedBlockingQueue<>();
        bob.addSyncStanzaListener(p -> bobGot.add((Message) p), MessageTypeFilter.CHAT);
        AKeyChatUtils.startChatActivity(main, bobJid, null, "single");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                AppHarness.waitForStartedActivity(main, ChatActivity.class, 10_000)).setup().get();
        assertEquals(R.drawable.need_burn_mode, choose(chat, "Burn after reading"));
        ((EditText) chat.findViewById(R.id.chat_content)).setText("burn me");
        assertTrue(chat.findViewById(R.id.chat_normal_sendbtn).isShown());
        chat.findViewById(R.id.chat_normal_sendbtn).performClick();
        assertEquals("", ((EditText) chat.findViewById(R.id.chat_content)).getText().toString());
        Message got = AppHarness.poll(bobGot, 30_000);
        assertNotNull("burn text reached bob", got);
        assertEquals("burn_after_read", JivePropertiesManager.getProperty(got, "message.prop.destroy"));
        chat.findViewById(R.id.destroy_btn).performClick(); // back to the normal mode
        assertEquals(R.drawable.need_burn_noshot, choose(chat, "Anti-screenshot"));
    }

    /** Taps the mode button, then the word of a choice in the popup; returns the icon the mode button then shows. */
    private static int choose(ChatActivity chat, String word) {
        chat.findViewById(R.id.destroy_btn).performClick();
        AppHarness.idle();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ArrayList<View> found = new ArrayList<>();
        popup.findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(word, 1, found.size());
        View shown = found.get(0);
        assertTrue(word + " shown", shown.isShown() && shown.getWidth() > 0 && shown.getHeight() > 0);
        int[] at = new int[2];
        int[] root = new int[2];
        shown.getLocationInWindow(at);
        popup.getLocationInWindow(root);
        float x = at[0] - root[0] + shown.getWidth() / 2f;
        float y = at[1] - root[1] + shown.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        popup.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        popup.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.idle();
        return shadowOf(((ImageView) chat.findViewById(R.id.destroy_btn)).getDrawable()).getCreatedFromResId();
    }

    /** A message from bob to alice, through the named service when given, with the app's properties. */
    private static Message control(String to, String service, String ctrl, String id, String body) throws Exception {
        String address = service == null ? to : to.replace("@", "@" + service + ".");
        Message m = new Message(JidCreate.entityBareFrom(address), Message.Type.chat);
        m.setBody(body);
        JivePropertiesManager.addProperty(m, "message.prop.id", id);
        JivePropertiesManager.addProperty(m, "message.prop.timestamp", String.valueOf(System.currentTimeMillis()));
        JivePropertiesManager.addProperty(m, "message.prop.with", to);
        if (ctrl != null) {
            JivePropertiesManager.addProperty(m, "message.prop.type", "message.prop.type.ctrl");
            JivePropertiesManager.addProperty(m, "message.prop.ctrl.msgtype", ctrl);
        }
        return m;
    }

    /**
     * Alice deletes the first of bob's two texts of the day from its menu: the day's time label
     * stays above the other. (Own sandbox: one app start per test.)
     */
    @Test
    @Config(instrumentedPackages = "ak.messaging.RemoteDestroyTest.LabelKept")
    public void deletingFirstTextOfTheDayKeepsItsTimeLabel() throws Exception {
        app.servers.addUser("u13800000001", "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        app.servers.addUser("u13800000002", "bob-pw");
        app.servers.makeFriends("u13800000001", "u13800000002");
        String aliceJid = "u13800000001@" + app.servers.getDomain();
        MainActivity main = app.loginAs("13800000001", "alice-pw");
        bob = app.peer("u13800000002", "bob-pw");
        bob.sendStanza(AppHarness.appMessage(aliceJid, "d-1", "first today", null));
        bob.sendStanza(AppHarness.appMessage(aliceJid, "d-2", "second today", null));
        AppHarness.waitFor(() -> MessageManager.getInstance().getOneMessageByUniqueId("d-2") != null, 30_000);
        ChatActivity chat = AppHarness.openRow(main, "u13800000002@" + app.servers.getDomain(), ChatActivity.class).get();
        AppHarness.waitFor(() -> bubble(chat, "second today") != null && bubble(chat, "first today") != null, 30_000);
        RecyclerView list = chat.findViewById(R.id.chat_list);
        assertEquals(1, AppHarness.shownTexts(list, R.id.tv_time_tip).size());

        bubble(chat, "first today").performLongClick();
        AppHarness.pickFromMenu(chat.getString(R.string.delete_local));
        AppHarness.waitFor(() -> bubble(chat, "first today") == null, 30_000);
        assertEquals(1, AppHarness.shownTexts(list, R.id.tv_time_tip).size());
    }

    /**
     * Bob sent alice 60 texts, more than one page (50) of the app's delete, then deletes his chat
     * with her on both sides: each of his texts leaves her store.
     * (Own sandbox: one app start per test.)
     */
    @Test
    @Config(instrumentedPackages = "ak.messaging.RemoteDestroyTest.WholeChatTakenBack")
    public void wholeChatTakenBackRemovesEachText() throws Exception {
        app.servers.addUser("u13800000001", "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        app.servers.addUser("u13800000002", "bob-pw");
        app.servers.makeFriends("u13800000001", "u13800000002");
        app.loginAs("13800000001", "alice-pw");
        String aliceJid = "u13800000001@" + app.servers.getDomain();
        String bobJid = "u13800000002@" + app.servers.getDomain();
        bob = app.peer("u13800000002", "bob-pw");
        for (int i = 1; i <= 60; i++) {
            Thread.sleep(2); // typed one by one: each stamped later
            bob.sendStanza(AppHarness.appMessage(aliceJid, "w-" + i, "note " + i, null));
        }
        AppHarness.waitFor(() -> textsHeld("w-", 60) == 60, 60_000);
        Thread.sleep(2);
        bob.sendStanza(control(aliceJid, "remotedestroy", "jid_remote_destroy", "w-all", bobJid));
        AppHarness.waitFor(() -> textsHeld("w-", 60) == 0, 30_000);
    }

    /** How many of the texts prefix + 1 .. prefix + count alice's store holds. */
    private static int textsHeld(String prefix, int count) {
        int held = 0;
        for (int i = 1; i <= count; i++) {
            held += MessageManager.getInstance().getOneMessageByUniqueId(prefix + i) != null ? 1 : 0;
        }
        return held;
    }

    /**
     * Alice sends bob two texts and deletes the first from its menu; bob's app then answers her
     * take-back of their chat with one receipt naming both texts: the second leaves her store and
     * her chat's row on the main screen, though the first was no longer there.
     */
    @Test
    @Config(instrumentedPackages = "ak.messaging.RemoteDestroyTest.BulkReceipt")
    public void bulkReceiptNamingDeletedTextStillRemovesTheOther() throws Exception {
        app.servers.addUser("u13800000001", "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        app.servers.addUser("u13800000002", "bob-pw");
        app.servers.makeFriends("u13800000001", "u13800000002");
        String aliceJid = "u13800000001@" + app.servers.getDomain();
        MainActivity main = app.loginAs("13800000001", "alice-pw");
        bob = app.peer("u13800000002", "bob-pw");
        BlockingQueue<Message> bobGot = new LinkedBlockingQueue<>();
        bob.addSyncStanzaListener(p -> bobGot.add((Message) p), MessageTypeFilter.CHAT);
        AKeyChatUtils.startChatActivity(main, "u13800000002@" + app.servers.getDomain(), null, "single");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                AppHarness.waitForStartedActivity(main, ChatActivity.class, 10_000)).setup().get();
        List<String> texts = List.of("first of two", "second of two");
        List<String> ids = new ArrayList<>();
        for (String text : texts) {
            ((EditText) chat.findViewById(R.id.chat_content)).setText(text);
            chat.findViewById(R.id.chat_normal_sendbtn).performClick();
            String id = (String) JivePropertiesManager.getProperty(AppHarness.poll(bobGot, 30_000), "message.prop.id");
            ids.add(id);
            AppHarness.waitFor(() -> "success".equals(MessageManager.getInstance().getOneMessageByUniqueId(id).getStatus()), 30_000);
        }
        bubble(chat, texts.get(0)).performLongClick();
        AppHarness.pickFromMenu(chat.getString(R.string.delete_local));
        AppHarness.waitFor(() -> MessageManager.getInstance().getOneMessageByUniqueId(ids.get(0)) == null, 30_000);

        JSONObject body = new JSONObject();
        body.put("destroy_msgs_id_list_key", ids);
        bob.sendStanza(control(aliceJid, "remotedestroy", "bulk_remote_destroy_receipts", "r-1", body.toJSONString()));
        AppHarness.waitFor(() -> MessageManager.getInstance().getOneMessageByUniqueId(ids.get(1)) == null, 30_000);
        AppHarness.waitFor(() -> {
            String row = AppHarness.rowShown(main, "u13800000002@" + app.servers.getDomain());
            return row == null || !row.contains(texts.get(1));
        }, 30_000);
    }
}
