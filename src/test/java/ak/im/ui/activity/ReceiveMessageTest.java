package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ak.im.AppHarness;
import app.im.R;
import app.utils.AKeyChatUtils;
import app.im.module.ChatHistoryBean;
import app.smack.ChatSessionMessageGetIq;
import app.im.sdk.manager.ConnectionManager;
import app.im.sdk.manager.MessageManager;
import app.im.sdk.manager.SessionManager;

/**
 * Bob (a plain client) sends logged-in alice a chat message: the app's chat listener stores it,
 * the recent-chats list shows bob's session with one unread, and opening that row's chat marks it
 * read and sends bob the read receipt; bob's next message needs no gap-fill asked again and again.
 * She answers from the chat, her text stored with the server's number. A text of his that reached
 * only her other device after hers is pulled with his next one: her open chat shows it before that
 * one and it is stored read, and with the chat closed after her next text her badge counts it.
 * Her answers, typed in turn with his texts, are listed as typed when she reopens the chat from
 * her row and after a new login, her row showing her newest.
 * A chat stuck from its menu goes on top of the list.
 * Her emoji panel's delete key takes back a whole bracketed emoji code she typed.
 * Her reply to a plain file bob sent reaches him.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class ReceiveMessageTest {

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
    @Config(instrumentedPackages = "ak.im.ui.activity.ReceiveMessageTest.NewLogin")
    public void receivedMessageShowsUnreadAndOpeningItSendsReadReceipt() throws Exception {
        String domain = app.servers.getDomain();
        app.servers.addUser("bob", "bob-pw");
        app.servers.addUser("u13800000001", "alice-pw");
        app.servers.makeFriends("u13800000001", "bob");
        // alice's saved setting keeps security mode on after login: plain mode lists no chats
        app.servers.getState().account("u13800000001").privateSettings.put("securityModeAutoClose", "false");
        // loginToMain's steps, without its addUser (which would drop the friendship made above)
        MainActivity main = app.loginAs("13800000001", "alice-pw");
        SessionFragment sessions = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            sessions = f instanceof SessionFragment ? (SessionFragment) f : sessions;
        }
        assertNotNull(sessions);
        RecyclerView list = sessions.getView().findViewById(R.id.session_list);

        bob = app.peer("bob", "bob-pw");
        BlockingQueue<Message> bobGot = new LinkedBlockingQueue<>();
        bob.addSyncStanzaListener(p -> bobGot.add((Message) p), MessageTypeFilter.CHAT);

        bob.sendStanza(toAlice("bob-1", "hi alice"));

        waitWithFrames(() -> list.getChildCount() == 1, 30_000);
        View row = list.getChildAt(0);
        ChatHistoryBean bean = (ChatHistoryBean) row.findViewById(R.id.contact_name_txt).getTag();
        assertEquals("bob@" + domain, bean.getWith());
        assertEquals(1, bean.getUnreadCount());
        TextView unread = row.findViewById(R.id.ak_session_unread_txt);
        assertEquals(View.VISIBLE, unread.getVisibility());
        assertEquals("1", unread.getText().toString());

        row.performClick();
        Intent chat = AppHarness.waitForStartedActivity(main, ChatActivity.class, 10_000);
        ActivityController<ChatActivity> open = Robolectric.buildActivity(ChatActivity.class, chat).setup();

        // bob also gets the delivery receipt the app sent on arrival: wait for the read one
        Message receipt = null;
        long end = System.currentTimeMillis() + 30_000;
        while (receipt == null && System.currentTimeMillis() < end) {
            frame();
            Message m = bobGot.poll(50, TimeUnit.MILLISECONDS);
            receipt = m != null && "read_receipts".equals(JivePropertiesManager.getProperty(m, "message.prop.ctrl.msgtype")) ? m : null;
        }
        assertNotNull("read receipt reached bob", receipt);
        assertEquals("bob-1", receipt.getBody());
        assertEquals("u13800000001@" + domain, receipt.getFrom().asBareJid().toString());
        assertEquals("read", MessageManager.getInstance().getOneMessageByUniqueId("bob-1").getReadStatus());
        assertEquals(0, SessionManager.getInstance().getUnread("bob@" + domain));

        // bob writes again: the receipts took no sequence number, so no gap-fill is asked again and again
        Map<String, Integer> asked = new ConcurrentHashMap<>();
        ConnectionManager.getInstance().getConnection().addStanzaSendingListener(
                p -> asked.merge(((IQ) p).getChildElementXML().toString(), 1, Integer::sum),
                new StanzaTypeFilter(ChatSessionMessageGetIq.class));
        // she answers: her text is stored with the server's number
        String thanks = say(open.get(), bobGot, "thanks, see you");
        assertTrue("her text stored with the server's number", MessageManager.getInstance().getOneMessageByUniqueId(thanks).getmSeqNO() > 0);
        // a text that reached only her other device shows, pulled from her text on, before bob's next one, once, read
        XMPPTCPConnection other = app.peer("u13800000001", "alice-pw");
        bob.sendStanza(toOther(other, "bob-code", "the gate sticks"));
        bob.sendStanza(toAlice("bob-2", "push the gate hard"));
        waitWithFrames(() -> MessageManager.getInstance().getOneMessageByUniqueId("bob-2") != null, 30_000);
        assertTrue(asked.toString(), asked.values().stream().allMatch(n -> n <= 2));
        RecyclerView texts = open.get().findViewById(R.id.chat_list);
        waitWithFrames(() -> AppHarness.shownTexts(texts, R.id.btn_left_text).contains("push the gate hard"), 10_000);
        assertEquals(Arrays.asList("hi alice", "the gate sticks", "push the gate hard"), AppHarness.shownTexts(texts, R.id.btn_left_text));
        assertEquals("read", MessageManager.getInstance().getOneMessageByUniqueId("bob-code").getReadStatus());
        // with her chat closed after her text, her badge counts such a text too
        say(open.get(), bobGot, "ok, on my way");
        open.pause().stop().destroy();
        bob.sendStanza(toOther(other, "bob-code-2", "the code changed to 2760"));
        Thread.sleep(20); // he types his next text: the server keeps it later
        bob.sendStanza(toAlice("bob-3", "did you get the new code?"));
        waitWithFrames(() -> "did you get the new code? 2".equals(AppHarness.rowShown(main, "bob@" + domain)), 30_000);

        // she answers from the chat, he writes, she answers again: reopened, and after a new login, the chat lists them as typed
        List<String> typed = Arrays.asList("hi alice", "thanks, see you", "the gate sticks", "push the gate hard", "ok, on my way",
                "the code changed to 2760", "did you get the new code?", "yes, 2760", "bring the torch", "will do");
        ActivityController<ChatActivity> reply = AppHarness.openRow(main, "bob@" + domain, ChatActivity.class);
        say(reply.get(), bobGot, "yes, 2760");
        bob.sendStanza(toAlice("bob-4", "bring the torch"));
        waitWithFrames(() -> AppHarness.chatTexts(reply.get()).contains("bring the torch"), 30_000);
        say(reply.get(), bobGot, "will do");
        reply.pause().stop().destroy();
        assertEquals(typed, listed(AppHarness.openRow(main, "bob@" + domain, ChatActivity.class).get(), typed.size()));
        MainActivity again = app.loginAgain(app.logOut(), "13800000001", "alice-pw");
        waitWithFrames(() -> "will do ".equals(AppHarness.rowShown(again, "bob@" + domain)), 30_000);
        assertEquals(typed, listed(AppHarness.openRow(again, "bob@" + domain, ChatActivity.class).get(), typed.size()));
    }

    /**
     * Bob writes, then carol: carol's chat is on top of alice's list until alice sticks bob's
     * from its menu.
     */
    @Test
    @Config(instrumentedPackages = "ak.im.ui.activity.ReceiveMessageTest.SecondProcess")
    public void stuckSessionGoesOnTop() throws Exception {
        String domain = app.servers.getDomain();
        app.servers.addUser("bob", "bob-pw");
        app.servers.addUser("carol", "carol-pw");
        app.servers.addUser("u13800000001", "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        app.servers.makeFriends("u13800000001", "bob");
        app.servers.makeFriends("u13800000001", "carol");
        MainActivity main = app.loginAs("13800000001", "alice-pw");
        RecyclerView list = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            list = f instanceof SessionFragment ? f.getView().findViewById(R.id.session_list) : list;
        }
        RecyclerView sessions = list;
        bob = app.peer("bob", "bob-pw");
        bob.sendStanza(toAlice("bob-1", "hi alice"));
        waitWithFrames(() -> sessions.getChildCount() == 1, 30_000);
        app.peer("carol", "carol-pw").sendStanza(toAlice("carol-1", "hello alice"));
        waitWithFrames(() -> sessions.getChildCount() == 2 && ("carol@" + domain).equals(with(sessions, 0)), 30_000);

        sessions.getChildAt(1).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_stick).performClick();
        waitWithFrames(() -> ("bob@" + domain).equals(with(sessions, 0)), 30_000);
        assertEquals("carol@" + domain, with(sessions, 1));
    }

    /** In her chat with bob, alice's delete key in the emoji panel takes back a whole bracketed code. */
    @Test
    @Config(instrumentedPackages = "ak.im.ui.activity.ReceiveMessageTest.EmojiDelete")
    public void emojiDeleteKeyTakesBackTheWholeCode() throws Exception {
        app.servers.addUser("bob", "bob-pw");
        app.servers.addUser("u13800000001", "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        app.servers.makeFriends("u13800000001", "bob");
        MainActivity main = app.loginAs("13800000001", "alice-pw");
        AKeyChatUtils.startChatActivity(main, "bob@" + app.servers.getDomain(), null, "single");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                AppHarness.waitForStartedActivity(main, ChatActivity.class, 10_000)).setup().get();
        EditText input = chat.findViewById(R.id.chat_content);
        input.setText("hi[smile]");
        input.setSelection(input.length());
        chat.findViewById(R.id.chat_emoji_btn).performClick();
        ViewGroup pages = chat.findViewById(R.id.vp_contains);
        waitWithFrames(() -> pages.getChildCount() > 0, 10_000);
        GridView page = (GridView) pages.getChildAt(0);
        page.performItemClick(null, page.getCount() - 1, 0);
        assertEquals("hi", input.getText().toString());
    }

    /** Bob sends alice a plain file; she replies to it from its menu, and bob gets her reply. */
    @Test
    @Config(instrumentedPackages = "ak.im.ui.activity.ReceiveMessageTest.ReplyToFile")
    public void replyToAPlainFileReachesBob() throws Exception {
        app.servers.addUser("bob", "bob-pw");
        app.servers.addUser("u13800000001", "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        app.servers.makeFriends("u13800000001", "bob");
        MainActivity main = app.loginAs("13800000001", "alice-pw");
        bob = app.peer("bob", "bob-pw");
        BlockingQueue<Message> bobGot = new LinkedBlockingQueue<>();
        bob.addSyncStanzaListener(p -> bobGot.add((Message) p), MessageTypeFilter.CHAT);
        JSONObject file = new JSONObject();
        for (String k : new String[]{"hash", "thumbHash", "thumbKey", "mimeType", "width", "height", "srcUri", "thumbUri"}) {
            file.put(k, "");
        }
        file.put("key", "chat_1_minutes.txt");
        file.put("size", "23");
        file.put("thumbSize", "0");
        file.put("audioLength", 0);
        Message m = AppHarness.appMessage("u13800000001@" + app.servers.getDomain(), "bob-file", file.toJSONString(), "file");
        JivePropertiesManager.addProperty(m, "message.prop.destroy", "never_burn");
        bob.sendStanza(m);

        ChatActivity chat = AppHarness.openRow(main, "bob@" + app.servers.getDomain(), ChatActivity.class).get();
        RecyclerView rows = chat.findViewById(R.id.chat_list);
        waitWithFrames(() -> AppHarness.inRow(rows, r -> r.findViewById(R.id.left_filename)) != null, 30_000);
        rows.findContainingItemView(AppHarness.inRow(rows, r -> r.findViewById(R.id.left_filename)))
                .findViewById(R.id.btn_left_file).performLongClick();
        AppHarness.pickFromMenu(chat.getString(R.string.reply));
        say(chat, bobGot, "got the minutes");
    }

    /**
     * Alice types the text in her open chat and taps send; once bob got it and her store holds her
     * sent text's final state, its id.
     */
    private static String say(ChatActivity chat, BlockingQueue<Message> bobGot, String text) throws Exception {
        ((EditText) chat.findViewById(R.id.chat_content)).setText(text);
        chat.findViewById(R.id.chat_normal_sendbtn).performClick();
        Message got = null;
        long end = System.currentTimeMillis() + 30_000;
        while ((got == null || !text.equals(got.getBody())) && System.currentTimeMillis() < end) {
            frame();
            got = bobGot.poll(50, TimeUnit.MILLISECONDS);
        }
        assertTrue("bob got " + text, got != null && text.equals(got.getBody()));
        String id = (String) JivePropertiesManager.getProperty(got, "message.prop.id");
        waitWithFrames(() -> "success".equals(MessageManager.getInstance().getOneMessageByUniqueId(id).getStatus()), 30_000);
        return id;
    }

    /** A plain chat message to alice, as the app sends one. */
    private Message toAlice(String id, String text) throws Exception {
        return AppHarness.appMessage("u13800000001@" + app.servers.getDomain(), id, text, null);
    }

    /** The texts the open chat lists, his (left) and hers (right), top to bottom, once it lists this many. */
    private static List<String> listed(ChatActivity chat, int count) throws InterruptedException {
        waitWithFrames(() -> AppHarness.chatTexts(chat).size() >= count, 10_000);
        return AppHarness.chatTexts(chat);
    }

    /** A plain chat message to alice's other device, at its full address. */
    private Message toOther(XMPPTCPConnection other, String id, String text) throws Exception {
        Message m = toAlice(id, text);
        m.setTo(other.getUser());
        return m;
    }

    /** The chat partner of the list's row at this position. */
    private static String with(RecyclerView list, int row) {
        return ((ChatHistoryBean) list.getChildAt(row).findViewById(R.id.contact_name_txt).getTag()).getWith();
    }

    /** Runs the main looper one frame on, so posted layout passes (list rows are bound) run. */
    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private static void waitWithFrames(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            frame();
            Thread.sleep(20);
        }
    }
}
