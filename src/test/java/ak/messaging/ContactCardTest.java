package ak.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ak.im.AppHarness;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.RecentChatListActivity;
import ak.im.ui.activity.UserInfoActivity;
import app.im.R;
import app.im.module.ChatHistoryBean;
import app.im.module.CardMessage;
import app.im.module.ChatMessage;
import app.im.module.IMMessage;
import app.im.module.MenuItem;
import app.im.sdk.manager.MessageManager;

/**
 * Alice opens her friend carol's profile, taps share-card and picks bob in the chat picker: the
 * profile builds carol's card, the chat with bob sends it through the core service, and bob (a
 * plain Smack client) gets a card message whose JSON names carol as the app wrote it. A card bob
 * sends back is stored for alice with its card parsed (name, nickname, id, type). Alice forwards
 * that card from its row's menu (Transmit) to carol, picked in the chat picker: carol gets it.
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

        // a card she broadcasts keeps carol's avatar when the broadcast list is read back
        MessageManager.getInstance().saveBroadcastMessage(new CardMessage(new ArrayList<>(Arrays.asList(bob)),
                MessageManager.generateDefaultCardMessageBuilder(carol, null).setCardAvatarUrl("carol.png")));
        assertEquals("carol.png", ((CardMessage) MessageManager.getInstance().getBroadcastMessageList().get(0)).getAvatarUrl());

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
        ChatActivity bobChat = Robolectric.buildActivity(ChatActivity.class, chat).setup().get();

        Message card = AppHarness.nextMessage(bobGot, "card");
        assertNotNull("card reached bob", card);
        assertEquals(alice + "@" + domain, card.getFrom().asBareJid().toString());
        assertEquals("card", JivePropertiesManager.getProperty(card, "message.prop.ctrl.msgtype"));
        JSONObject json = JSONObject.parseObject(card.getBody());
        assertEquals(carol, json.getString("name"));
        assertEquals("Carol", json.getString("nickname"));
        assertEquals("single", json.getString("card_type"));

        // the reverse: bob sends alice a card as the app writes one; her store keeps it parsed
        String bobsCard = "{\"name\":\"" + carol + "\",\"nickname\":\"Carol\",\"akeyid\":\"carol-id\",\"card_type\":\"single\"}";
        Message back = AppHarness.appMessage(alice + "@" + domain, "bob-card-1", bobsCard, "card");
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

        // carol writes to alice; alice forwards bob's card to carol's chat, picked in the picker
        XMPPTCPConnection carolClient = app.peer(carol, "carol-pw");
        BlockingQueue<Message> carolGot = new LinkedBlockingQueue<>();
        carolClient.addSyncStanzaListener(p -> carolGot.add((Message) p), MessageTypeFilter.CHAT);
        carolClient.sendStanza(AppHarness.appMessage(alice + "@" + domain, "carol-1", "hi alice", null));
        AppHarness.waitFor(() -> MessageManager.getInstance().getOneMessageByUniqueId("carol-1") != null, 30_000);
        RecyclerView rows = bobChat.findViewById(R.id.chat_list);
        View[] bobsCardRow = new View[1];
        AppHarness.waitFor(() -> {
            rows.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(6000, MeasureSpec.EXACTLY));
            rows.layout(0, 0, 480, 6000);
            for (int i = 0; i < rows.getChildCount(); i++) {
                bobsCardRow[0] = rows.getChildViewHolder(rows.getChildAt(i)).getItemViewType() == 23
                        ? rows.getChildAt(i).findViewById(R.id.card_view) : bobsCardRow[0];
            }
            return bobsCardRow[0] != null;
        }, 10_000);
        bobsCardRow[0].performLongClick();
        AppHarness.waitFor(() -> menu() != null, 10_000);
        clickItem(menu(), app.application.getString(R.string.transmit));
        Intent pick = AppHarness.waitForStartedActivity(bobChat, RecentChatListActivity.class, 10_000);
        RecentChatListActivity recent = Robolectric.buildActivity(RecentChatListActivity.class, pick).setup().get();
        ListView chats = recent.findViewById(R.id.recent_chat_list);
        AppHarness.waitFor(() -> chats.getAdapter().getCount() == 2, 10_000);
        clickItem(chats, carol + "@" + domain);
        shadowOf(bobChat).receiveResult(pick, shadowOf(recent).getResultCode(), shadowOf(recent).getResultIntent());
        Robolectric.buildActivity(ChatActivity.class,
                AppHarness.waitForStartedActivity(bobChat, ChatActivity.class, 10_000)).setup();
        Message forwarded = AppHarness.nextMessage(carolGot, "card");
        assertNotNull("forwarded card reached carol", forwarded);
        assertEquals(carol, JSONObject.parseObject(forwarded.getBody()).getString("name"));
    }

    /** Taps the item of this list (a menu item's text, a chat's JID). */
    private static void clickItem(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (key.equals(item instanceof MenuItem ? ((MenuItem) item).getContent() : ((ChatHistoryBean) item).getWith())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
    }

    /** The list of the menu dialog a long press opens, once shown. */
    private static ListView menu() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup content = dialog == null ? null : dialog.findViewById(R.id.akcd_content);
        return content == null || content.getChildCount() == 0 ? null : (ListView) content.getChildAt(0);
    }
}
