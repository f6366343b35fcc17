/*
 * Logs alice in, has bob's separate Smack connection send her a chat message, and opens that chat
 * from the session list. It then posts a report event for the message and checks the stanza the
 * server recorded and the success toast. The report step finds the message by the unique id bob
 * gave it, so bob's message must already be stored by the app when the event is posted.
 * waitWithFrames alternates between idling the Robolectric main looper and sleeping in real time,
 * so both the UI callbacks and the network threads keep moving.
 */
package ak.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ak.event.ReportMessageEvent;
import ak.im.AppHarness;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.SessionFragment;
import app.im.R;
import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import de.greenrobot.event.EventBus;

/**
 * Alice reports a text bob sent her from the open chat (the report item's confirm button): the
 * core service sends the "report" control stanza to customerservice.<domain>, which records it
 * naming bob's message, and the app toasts success.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class ReportMessageTest {

    /**
     * A fresh harness is built before each test; bob stays null until the peer connection is
     * opened.
     */
    private AppHarness app;
    private XMPPTCPConnection bob;

    @Before
    public void startServers() throws Exception {
        app = new AppHarness();
    }

    @After
    public void stop() {
        // bob is still null if the test failed before the peer connection was opened, so the check
        // keeps the failure from being hidden by a NullPointerException here.
        if (bob != null) {
            bob.instantShutdown();
        }
        app.stop();
    }

    @Test
    public void reportedMessageReachesCustomerService() throws Exception {
        String domain = app.servers.getDomain();
        app.servers.addUser("bob", "bob-pw");
        // Alice's account name is "u" followed by the phone number she logs in with at 75.
        app.servers.addUser("u13800000001", "alice-pw");
        app.servers.makeFriends("u13800000001", "bob");
        app.servers.getState().account("u13800000001").privateSettings.put("securityModeAutoClose", "false");
        MainActivity main = app.loginAs("13800000001", "alice-pw");
        SessionFragment sessions = null;
        // Keeps the last SessionFragment among main's fragments; sessions stays null if there is
        // none, which the assert below reports.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            sessions = f instanceof SessionFragment ? (SessionFragment) f : sessions;
        }
        assertNotNull(sessions);
        RecyclerView list = sessions.getView().findViewById(R.id.session_list);

        bob = app.peer("bob", "bob-pw");
        // The stanza id and message.prop.id are both "bob-1". The lookup before the report event
        // and the unique_id check at 108 depend on that id.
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
        // One row in the session list means the app has received bob's message and made a session
        // for it, so row 0 is bob's chat.
        waitWithFrames(() -> list.getChildCount() == 1, 30_000);
        list.getChildAt(0).performClick();
        // Robolectric records started activities without launching them, so the captured intent is
        // used to build ChatActivity by hand.
        Intent intent = AppHarness.waitForStartedActivity(main, ChatActivity.class, 10_000);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();

        // the report item's confirm button
        ChatMessage reported = MessageManager.getInstance().getOneMessageByUniqueId("bob-1");
        // Posting the event directly takes the place of tapping the report item's confirm button.
        EventBus.getDefault().post(new ReportMessageEvent(chat, reported, null));
        waitWithFrames(() -> !app.servers.getChats().reports().isEmpty(), 30_000);
        // The server keeps each report as raw XML, so the first one is parsed back into a Message.
        Message report = PacketParserUtils.parseStanza(app.servers.getChats().reports().get(0));
        assertEquals("customerservice." + domain, report.getTo().toString());
        // Only the bare JID is compared, because the sender's full JID carries a resource.
        assertEquals("u13800000001@" + domain, report.getFrom().asBareJid().toString());
        assertEquals("report", JivePropertiesManager.getProperty(report, "message.prop.ctrl.msgtype"));
        JSONObject body = JSONObject.parseObject(report.getBody());
        assertEquals("bob-1", body.getString("unique_id"));
        assertEquals("bob", body.getString("user"));
        assertEquals("hi alice", body.getString("content"));
        String success = app.application.getString(R.string.report_message_success);
        // Toasts appear on the main looper, so this wait also runs frames until the success text
        // is the latest toast.
        waitWithFrames(() -> success.equals(ShadowToast.getTextOfLatestToast()), 10_000);
    }

    /**
     * The condition is tested before any wait, so a condition that is already true returns at
     * once. Each round advances the main looper 16 ms of shadow time and then sleeps 20 ms of real
     * time. With 30_000 that allows at most about 1,500 rounds before the "timed out" assert
     * fails.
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
