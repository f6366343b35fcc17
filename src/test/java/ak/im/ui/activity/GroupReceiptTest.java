/*
 * Checks group read receipts across two clients: Alice runs in the app and bob is a plain Smack
 * connection from the harness. An invitation listener registered before the group exists hands bob
 * the room JID, so he can join and receive Alice's message. That message's stanza id then links
 * bob's hand-built receipt, Alice's stored ChatMessage and the receipt details screen. The details
 * screen is opened directly with the extras the chat would pass.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.AppHarness;
import app.im.R;
import app.im.module.ChatMessage;
import app.im.module.GroupUser;
import app.im.sdk.manager.MessageManager;

/**
 * Alice sends a text in a group with bob; bob (plain Smack) sends the group read receipt to the
 * receipt service as the app does; alice's row of the message shows it read (bob is the only other
 * member) and the receipt details screen she opens from the message shows bob among the readers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class GroupReceiptTest {

    private AppHarness app;

    @Before
    public void startServers() throws Exception {
        app = new AppHarness();
    }

    @After
    public void stopServers() {
        app.stop();
    }

    @Test
    public void aliceSeesBobReadHerGroupMessage() throws Exception {
        String domain = app.servers.getDomain();
        app.servers.addUser("u13800000001", "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        app.servers.addUser("bob", "bob-pw");
        app.servers.makeFriends("u13800000001", "bob");
        XMPPTCPConnection bob = app.peer("bob", "bob-pw");
        // Registered before createGroup so that bob's invitation cannot arrive before anyone
        // listens for it.
        BlockingQueue<EntityBareJid> invited = new ArrayBlockingQueue<>(4);
        MultiUserChatManager.getInstanceFor(bob).addInvitationListener(
                (conn, room, inviter, reason, password, message, invitation) -> invited.add(room.getRoom()));
        MainActivity main = app.loginAs("13800000001", "alice-pw");

        Intent chat = AppHarness.createGroup(main, "bob@" + domain);
        String roomJid = chat.getStringExtra("aim_group");
        // Waits up to 20 seconds for the invitation; a null result means bob was never invited.
        EntityBareJid room = invited.poll(20, TimeUnit.SECONDS);
        assertNotNull("bob invited", room);
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(room);
        BlockingQueue<Message> bobGot = new ArrayBlockingQueue<>(8);
        // The listener is added before the join so no group message sent after bob enters is
        // missed.
        muc.addMessageListener(bobGot::add);
        muc.join(Resourcepart.from("bob"));

        GroupChatActivity groupChat = Robolectric.buildActivity(GroupChatActivity.class, chat).setup().get();
        AppHarness.idle();
        ((EditText) groupChat.findViewById(R.id.chat_content)).setText("read me");
        groupChat.findViewById(R.id.chat_normal_sendbtn).performClick();
        // The loop alternates idling the app's main looper, which lets the send go out, with 100
        // ms polls of bob's queue, until a message arrives or 30 seconds pass.
        Message atBob = null;
        long end = System.currentTimeMillis() + 30_000;
        while (atBob == null && System.currentTimeMillis() < end) {
            AppHarness.idle();
            atBob = bobGot.poll(100, TimeUnit.MILLISECONDS);
        }
        assertNotNull("group message reached bob", atBob);
        // The stanza id bob sees is the id the receipt names and the key under which Alice's
        // message is looked up later.
        String id = atBob.getStanzaId();

        // bob's read receipt, as GroupMessageReadReceiptsHandler sends it
        Message receipt = new Message(JidCreate.from("mucmessagestatus." + domain));
        // The receipt is a ctrl message to the mucmessagestatus service of the domain, whose JSON
        // body names the room's local part and a list holding the one message id.
        JivePropertiesManager.addProperty(receipt, "message.prop.type", "message.prop.type.ctrl");
        JivePropertiesManager.addProperty(receipt, "message.prop.type.chat", "group");
        JivePropertiesManager.addProperty(receipt, "message.prop.ctrl.msgtype", "muc_read_receipts");
        receipt.setBody("{\"mucroom\":\"" + room.getLocalpart() + "\",\"messageidlist\":[\"" + id + "\"]}");
        bob.sendStanza(receipt);
        // alice's row of her message: read by all (bob is the only other member)
        RecyclerView rows = groupChat.findViewById(R.id.chat_list);
        AppHarness.waitFor(() -> {
            // Each poll lays the list out at a fixed 480 by 6000 so every row is bound; the last
            // child is Alice's newest message, whose receipt text must equal the all-read string.
            rows.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(6000, MeasureSpec.EXACTLY));
            rows.layout(0, 0, 480, 6000);
            TextView shown = rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.receipts_txt);
            return groupChat.getString(R.string.all_read).equals(shown.getText().toString());
        }, 30_000);

        // alice opens the receipt details of her message, as GroupChatActivity.onReceiptClick does
        ChatMessage sent = MessageManager.getInstance().getOneMessageByUniqueId(id);
        // Finding the message under bob's stanza id shows the app sent it with its own unique id
        // as the stanza id.
        assertNotNull("alice's message stored under its stanza id", sent);
        // The message is placed in the temporary store before the screen starts, and the screen
        // receives only its unique id and the group JID.
        MessageManager.addOneMsgIntoTmp(sent);
        Intent details = new Intent(groupChat, GroupReceiptDetailsActivity.class)
                .putExtra("message.im.key", sent.getUniqueId()).putExtra("aim_group", roomJid);
        GroupReceiptDetailsActivity screen = Robolectric.buildActivity(GroupReceiptDetailsActivity.class, details)
                .setup().get();
        GridView readers = screen.findViewById(R.id.read_msg_grid);
        // One reader is expected: bob, the only member besides Alice.
        AppHarness.waitFor(() -> readers.getAdapter() != null && readers.getAdapter().getCount() == 1, 30_000);
        assertEquals("bob", ((GroupUser) readers.getAdapter().getItem(0)).getName());
    }
}
