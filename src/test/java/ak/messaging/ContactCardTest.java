package ak.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.filter.MessageTypeFilter;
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
import org.robolectric.annotation.Config;

import ak.im.AppHarness;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.RecentChatListActivity;
import ak.im.ui.activity.UserInfoActivity;
import app.im.R;
import app.im.module.ChatMessage;
import app.im.module.IMMessage;
import app.im.sdk.manager.MessageManager;

/**
 * Alice opens her friend carol's profile, taps share-card and picks bob in the chat picker: the
 * profile builds carol's card, the chat with bob sends it through the core service, and bob (a
 * plain Smack client) gets a card message whose JSON names carol as the app wrote it. A card bob
 * sends back is stored for alice with its card parsed (name, nickname, id, type).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class ContactCardTest {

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
    public void aliceSendsBobCarolsCard() throws Exception {
        String domain = app.servers.getDomain();
        String alice = "u13800000001";
        String bob = "u13800000002";
        String carol = "u13800000003";
        app.servers.addUser(alice, "alice-pw");
        app.servers.addUser(bob, "bob-pw");
        app.servers.addUser(carol, "carol-pw").nickname = "Carol";
        app.servers.makeFriends(alice, bob);
        app.servers.makeFriends(alice, carol);
        // alice's saved setting keeps security mode on after login: plain mode opens no chat
        app.servers.getState().account(alice).privateSettings.put("securityModeAutoClose", "false");
        app.loginAs("13800000001", "alice-pw");

        XMPPTCPConnection bobClient = app.peer(bob, "bob-pw");
        BlockingQueue<Message> bobGot = new LinkedBlockingQueue<>();
        bobClient.addSyncStanzaListener(p -> bobGot.add((Message) p), MessageTypeFilter.CHAT);

        // carol's profile; share-card opens the chat picker, which answers with bob
        Intent profile = new Intent(app.application, UserInfoActivity.class)
                .putExtra("aim_user", carol + "@" + domain);
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, profile).setup().get();
        AppHarness.idle();
        info.findViewById(R.id.user_card_share_layout).performClick();
        Intent picker = AppHarness.waitForStartedActivity(info, RecentChatListActivity.class, 10_000);
        assertEquals("send_card_select_a_target", picker.getStringExtra("purpose"));
        Intent picked = new Intent().putExtra("ucg-n", bob + "@" + domain).putExtra("select_a_chat", "single");
        shadowOf(info).receiveResult(picker, Activity.RESULT_OK, picked);

        // the profile opens the chat with bob carrying the card, and the chat sends it
        Intent chat = AppHarness.waitForStartedActivity(info, ChatActivity.class, 10_000);
        Robolectric.buildActivity(ChatActivity.class, chat).setup();

        Message card = null;
        long end = System.currentTimeMillis() + 30_000;
        while (card == null && System.currentTimeMillis() < end) {
            AppHarness.idle();
            card = bobGot.poll(50, TimeUnit.MILLISECONDS);
        }
        assertNotNull("card reached bob", card);
        assertEquals(alice + "@" + domain, card.getFrom().asBareJid().toString());
        assertEquals("card", JivePropertiesManager.getProperty(card, "message.prop.ctrl.msgtype"));
        JSONObject json = JSONObject.parseObject(card.getBody());
        assertEquals(carol, json.getString("name"));
        assertEquals("Carol", json.getString("nickname"));
        assertEquals("single", json.getString("card_type"));

        // the reverse: bob sends alice a card as the app writes one; her store keeps it parsed
        String bobsCard = "{\"name\":\"" + carol + "\",\"nickname\":\"Carol\",\"akeyid\":\"carol-id\",\"card_type\":\"single\"}";
        Message back = new Message(JidCreate.entityBareFrom(alice + "@" + domain), Message.Type.chat);
        back.setStanzaId("bob-card-1");
        back.setBody(bobsCard);
        JivePropertiesManager.addProperty(back, "message.prop.type", "message.prop.type.ctrl");
        JivePropertiesManager.addProperty(back, "message.prop.ctrl.msgtype", "card");
        JivePropertiesManager.addProperty(back, "message.prop.im.msgtype", "card");
        JivePropertiesManager.addProperty(back, "message.prop.id", "bob-card-1");
        JivePropertiesManager.addProperty(back, "message.prop.chattype", "single");
        JivePropertiesManager.addProperty(back, "message.prop.security", "plain");
        JivePropertiesManager.addProperty(back, "message.prop.timestamp", String.valueOf(System.currentTimeMillis()));
        JivePropertiesManager.addProperty(back, "message.prop.with", alice + "@" + domain);
        bobClient.sendStanza(back);

        AppHarness.waitFor(() -> MessageManager.getInstance().getOneMessageByUniqueId("bob-card-1") != null, 30_000);
        ChatMessage got = MessageManager.getInstance().getOneMessageByUniqueId("bob-card-1");
        assertEquals("card", got.getType());
        assertEquals(bob + "@" + domain, got.getWith());
        IMMessage.CardInfo parsed = got.getCardInfo();
        assertNotNull("card parsed", parsed);
        assertEquals(carol, parsed.name);
        assertEquals("Carol", parsed.nickName);
        assertEquals("carol-id", parsed.akeyId);
        assertEquals("single", parsed.type);
    }
}
