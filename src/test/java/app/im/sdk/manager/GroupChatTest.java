package app.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.parts.Resourcepart;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.AppHarness;
import ak.im.task.CreateGroupTask;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.MainActivity;
import app.im.R;
import stub.server.StandInState;

/**
 * Alice creates a group with her friend bob the way the create-group screen does, the server
 * makes the room and invites bob (a plain Smack client), and a text alice sends from the group
 * chat screen reaches bob in the room.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class GroupChatTest {

    private AppHarness app;
    private XMPPTCPConnection bob;

    @Before
    public void startServers() throws Exception {
        app = new AppHarness();
    }

    @After
    public void stopServers() {
        if (bob != null) {
            bob.instantShutdown();
        }
        app.stop();
    }

    @Test
    public void aliceCreatesGroupWithBobAndChatsInIt() throws Exception {
        String domain = app.servers.getDomain();
        // alice keeps security mode on (no auto close): the app enters it after login; she has no
        // A-Key bound, so her groups are plain (not end-to-end encrypted)
        app.servers.addUser("u13800000001", "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        app.servers.addUser("bob", "bob-pw");
        app.servers.makeFriends("u13800000001", "bob");

        bob = app.peer("bob", "bob-pw");
        BlockingQueue<EntityBareJid> invited = new ArrayBlockingQueue<>(4);
        MultiUserChatManager.getInstanceFor(bob).addInvitationListener(
                (conn, room, inviter, reason, password, message, invitation) -> invited.add(room.getRoom()));

        // alice logs in through the launcher's form
        MainActivity main = app.loginAs("13800000001", "alice-pw");

        // the create-group screen's confirm: the selected friends' JIDs go to CreateGroupTask
        Intent chat = AppHarness.createGroup(main, "bob@" + domain);
        String roomJid = chat.getStringExtra("aim_group");
        assertTrue(roomJid, roomJid.endsWith("@conference." + domain));

        StandInState.Group group = app.servers.getState().group(roomJid.split("@")[0]);
        assertNotNull("group kept by the server", group);
        assertEquals("u13800000001", group.owner);
        assertTrue(group.members.contains("bob"));
        assertFalse("plain group", group.security);

        // bob is invited to the room and joins it
        EntityBareJid room = invited.poll(20, TimeUnit.SECONDS);
        assertNotNull("bob invited", room);
        assertEquals(roomJid, room.toString());
        MultiUserChat muc = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(room);
        BlockingQueue<Message> bobGot = new ArrayBlockingQueue<>(8);
        muc.addMessageListener(bobGot::add);
        muc.join(Resourcepart.from("bob"));

        // alice types in the group chat screen and sends
        GroupChatActivity groupChat = Robolectric.buildActivity(GroupChatActivity.class, chat).setup().get();
        AppHarness.idle();
        ((EditText) groupChat.findViewById(R.id.chat_content)).setText("hello group");
        groupChat.findViewById(R.id.chat_normal_sendbtn).performClick();

        Message atBob = null;
        long end = System.currentTimeMillis() + 30_000;
        while (atBob == null && System.currentTimeMillis() < end) {
            AppHarness.idle();
            atBob = bobGot.poll(100, TimeUnit.MILLISECONDS);
        }
        assertNotNull("group message reached bob", atBob);
        assertEquals(Message.Type.groupchat, atBob.getType());
        assertEquals(roomJid, atBob.getFrom().asBareJid().toString());
        assertEquals("group", JivePropertiesManager.getProperty(atBob, "message.prop.chattype"));
        assertEquals("plain", JivePropertiesManager.getProperty(atBob, "message.prop.security"));
        assertEquals("hello group", atBob.getBody());
    }
}
