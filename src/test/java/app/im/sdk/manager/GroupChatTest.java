package app.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityFullJid;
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
import org.robolectric.shadows.ShadowDialog;

import ak.event.ChatMessageSavedEvent;
import ak.im.AppHarness;
import ak.im.task.CreateGroupTask;
import ak.im.ui.activity.AttachManageActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.GroupInfoActivity;
import ak.im.ui.activity.MainActivity;
import app.im.R;
import app.im.module.ChatMessage;
import app.im.ui.view.CapacityFormatter;
import app.utils.EventBusUtils;
import app.utils.FileUtils;
import stub.server.StandInState;

/**
 * Alice creates a group with her friend bob the way the create-group screen does, the server makes
 * the room and invites bob (a plain Smack client), and a text alice sends from the group chat
 * screen reaches bob in the room; a text of bob's that missed her app shows with his next one, in
 * her open chat and, closed, in her row's count; his texts and her replies are listed in the order
 * typed, reopened and after a new login. Texts and files taken back in a group go through
 * the server's group take-back service to every member.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class GroupChatTest {

    private AppHarness app;
    private XMPPTCPConnection bob;
    private XMPPTCPConnection carol;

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
    @Config(instrumentedPackages = "app.im.sdk.manager.GroupChatTest.Chats")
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
        ActivityController<GroupChatActivity> chatScreen = Robolectric.buildActivity(GroupChatActivity.class, chat).setup();
        GroupChatActivity groupChat = chatScreen.get();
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

        // her app's place in the room lapses while it stays online (as after a restart of the room
        // service; the room's word that she left, asked for by her app's connection): bob's text
        // misses her app; it joins again the way the app does, and bob's next text brings the missed
        // one, shown in order in her open chat; with the chat closed, both counted in her row (the
        // server's count: 2 past the last she read)
        EntityFullJid her = JidCreate.entityFullFrom(roomJid + "/u13800000001");
        for (String round : new String[]{"open", "closed"}) {
            Presence leave = new Presence(Presence.Type.unavailable);
            leave.setTo(her);
            ConnectionManager.getInstance().getConnection().createStanzaCollectorAndSend(FromMatchesFilter.createFull(her), leave).nextResultOrThrow();
            int kept = app.servers.getChats().messages(group.name).size();
            muc.sendMessage(groupText(room, "g13-" + round + "-1", "g13: missed while " + round));
            AppHarness.waitFor(() -> app.servers.getChats().messages(group.name).size() == kept + 1, 30_000);
            assertEquals("success", GroupManager.getInstance().joinAllMucroomToServer());
            muc.sendMessage(groupText(room, "g13-" + round + "-2", "g13: next while " + round));
            if (round.equals("open")) {
                AppHarness.waitFor(() -> AppHarness.inRow(groupChat.findViewById(R.id.chat_list), row -> got(row, "g13: next while open")) != null, 30_000);
                assertEquals(Arrays.asList("g13: missed while open", "g13: next while open"),
                        AppHarness.shownTexts(groupChat.findViewById(R.id.chat_list), R.id.btn_left_text));
                chatScreen.pause().stop().destroy();
            }
        }
        AppHarness.waitFor(() -> "g13: next while closed 2".equals(AppHarness.rowShown(main, roomJid)), 30_000);

        // bob's texts and her replies typed in turn in the chat she opens from her row: listed in that
        // order when she opens it again and after a new login, her row showing the newest
        List<String> typed = new ArrayList<>(Arrays.asList("hello group", "g13: missed while open", "g13: next while open",
                "g13: missed while closed", "g13: next while closed"));
        ActivityController<GroupChatActivity> reply = AppHarness.openRow(main, roomJid, GroupChatActivity.class);
        for (String text : new String[]{"g13: where do we meet?", "g13: at the pier", "g13: see you there"}) {
            int kept = app.servers.getChats().messages(group.name).size();
            typed.add(text);
            if (typed.size() % 2 == 0) {
                muc.sendMessage(groupText(room, "g13-" + kept, text));
            } else {
                ((EditText) reply.get().findViewById(R.id.chat_content)).setText(text);
                reply.get().findViewById(R.id.chat_normal_sendbtn).performClick();
            }
            AppHarness.waitFor(() -> AppHarness.chatTexts(reply.get()).contains(text)
                    && app.servers.getChats().messages(group.name).size() == kept + 1, 30_000);
        }
        reply.pause().stop().destroy();
        ActivityController<GroupChatActivity> reopened = AppHarness.openRow(main, roomJid, GroupChatActivity.class);
        assertEquals(typed, AppHarness.chatTexts(reopened.get()));
        reopened.pause().stop().destroy();
        Intent launcher = app.logOut();
        MainActivity again = app.loginAgain(launcher, "13800000001", "alice-pw");
        AppHarness.waitFor(() -> "g13: see you there ".equals(AppHarness.rowShown(again, roomJid)), 30_000);
        assertEquals(typed, AppHarness.chatTexts(AppHarness.openRow(again, roomJid, GroupChatActivity.class).get()));
    }

    /**
     * alice, bob and carol (plain Smack, in the room) in a group: alice takes her first text back
     * from its menu; both get the command in the room (carol, offline then, at her next login), and
     * her row shows "someone" after bob's receipt and leaves after carol's. bob takes his text back:
     * alice's app hides it and answers; an id she doesn't hold she answers "not really", and her
     * texts stay.
     * (Own sandbox: one app start per test.)
     */
    @Test
    @Config(instrumentedPackages = "app.im.sdk.manager.GroupChatTest.TakeBack")
    public void groupTextsAreTakenBackThroughTheService() throws Exception {
        MainActivity main = loginWithFriends();
        Intent chat = AppHarness.createGroup(main, "bob@" + domain(), "carol@" + domain());
        EntityBareJid room = JidCreate.entityBareFrom(chat.getStringExtra("aim_group"));
        MultiUserChat bobMuc = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(room);
        BlockingQueue<Message> bobGot = new LinkedBlockingQueue<>();
        bobMuc.addMessageListener(bobGot::add);
        bobMuc.join(Resourcepart.from("bob"));
        BlockingQueue<Message> carolGot = new LinkedBlockingQueue<>();
        MultiUserChat carolMuc = MultiUserChatManager.getInstanceFor(carol).getMultiUserChat(room);
        carolMuc.addMessageListener(carolGot::add);
        carolMuc.join(Resourcepart.from("carol"));
        BlockingQueue<Message> bobTold = new LinkedBlockingQueue<>();
        bob.addSyncStanzaListener(p -> bobTold.add((Message) p), MessageTypeFilter.NORMAL);

        GroupChatActivity groupChat = Robolectric.buildActivity(GroupChatActivity.class, chat).setup().get();
        for (String text : new String[]{"g97: meet at five", "g97: bring the maps"}) {
            ((EditText) groupChat.findViewById(R.id.chat_content)).setText(text);
            groupChat.findViewById(R.id.chat_normal_sendbtn).performClick();
        }
        next(bobGot, null);
        next(bobGot, null);
        TextView meet = AppHarness.waitForRow(groupChat.findViewById(R.id.chat_list), row -> sent(row, "g97: meet at five"));
        String first = ((ChatMessage) meet.getTag()).getUniqueId();
        String second = ((ChatMessage) AppHarness.waitForRow(groupChat.findViewById(R.id.chat_list),
                row -> sent(row, "g97: bring the maps")).getTag()).getUniqueId();
        carol.disconnect(); // her command waits for her next login
        meet.performLongClick();
        AppHarness.pickFromMenu(groupChat.getString(R.string.remote_destory));
        for (XMPPTCPConnection member : Arrays.asList(bob, carol)) {
            if (!member.isConnected()) {
                member.connect().login();
            }
            Message destroy = next(member == bob ? bobGot : carolGot, "remote_destroy");
            assertEquals(Message.Type.groupchat, destroy.getType());
            assertEquals(room + "/u13800000001", destroy.getFrom().toString());
            assertEquals(room.toString(), JivePropertiesManager.getProperty(destroy, "message.prop.with"));
            assertEquals(first, JSONObject.parseObject(destroy.getBody()).getString("messageid"));
            member.sendStanza(toService("muc_remote_destroy_receipts", room, first));
            String shown = member == bob ? groupChat.getString(R.string.someone_destroy) : null;
            AppHarness.waitFor(() -> Objects.equals(shown, receiptShown(groupChat, "g97: meet at five")), 30_000);
        }

        // bob takes his text back: alice's app hides it and answers, an id she doesn't hold "not really"
        BlockingQueue<Message> aliceSent = new LinkedBlockingQueue<>();
        ConnectionManager.getInstance().getConnection().addStanzaSendingListener(p -> aliceSent.add((Message) p),
                p -> p instanceof Message && p.getTo() != null && p.getTo().toString().startsWith("gremotedestroy."));
        Message text = AppHarness.appMessage(room.toString(), "g97-bob", "g97: from bob", null);
        JivePropertiesManager.addProperty(text, "message.prop.chattype", "group");
        bobMuc.sendMessage(text);
        AppHarness.waitForRow(groupChat.findViewById(R.id.chat_list), row -> got(row, "g97: from bob"));
        bob.sendStanza(toService("remote_destroy", room, "g97-bob"));
        AppHarness.waitFor(() -> "hide".equals(MessageManager.getInstance().getOneMessageByUniqueId("g97-bob").getStatus()), 30_000);
        AppHarness.waitFor(() -> AppHarness.inRow(groupChat.findViewById(R.id.chat_list), row -> got(row, "g97: from bob")) == null, 20_000);
        assertEquals("g97-bob", JSONObject.parseObject(next(bobTold, "muc_someone_destroyed_receipts").getBody()).getJSONArray("messageid").getString(0));
        bob.sendStanza(toService("remote_destroy", room, "g97-none"));
        assertEquals("g97-none", JivePropertiesManager.getProperty(next(aliceSent, "muc_not_really_remote_destroy_receipts"), "message.prop.id"));
        assertEquals("g97: bring the maps", MessageManager.getInstance().getOneMessageByUniqueId(second).getContent());
        assertFalse("hide".equals(MessageManager.getInstance().getOneMessageByUniqueId(second).getStatus()));
    }

    /**
     * bob takes back his last group text while alice's group chat is closed: her session row shows
     * the text left, its unread count lowered. He takes back his first text while she is logged out and
     * sends two more: at her next login her row shows the newest with the server's count (the kept
     * take-back not counted twice), and a take-back of a text from before her logout, then of one from
     * while she was logged out, lowers it by one each.
     * (Own sandbox: one app start per test.)
     */
    @Test
    @Config(instrumentedPackages = "app.im.sdk.manager.GroupChatTest.SessionRow")
    public void memberSessionRowDropsGroupTextTakenBack() throws Exception {
        MainActivity main = loginWithFriends();
        String roomJid = AppHarness.createGroup(main, "bob@" + domain(), "carol@" + domain()).getStringExtra("aim_group");
        EntityBareJid room = JidCreate.entityBareFrom(roomJid);
        MultiUserChat bobMuc = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(room);
        bobMuc.join(Resourcepart.from("bob"));
        bobMuc.sendMessage(groupText(room, "g11-1", "g11: tent is packed"));
        AppHarness.waitFor(() -> "g11: tent is packed 2".equals(AppHarness.rowShown(main, roomJid)), 30_000);
        bobMuc.sendMessage(groupText(room, "g11-2", "g11: bring the stove"));
        AppHarness.waitFor(() -> "g11: bring the stove 3".equals(AppHarness.rowShown(main, roomJid)), 30_000);
        bob.sendStanza(toService("remote_destroy", room, "g11-2"));
        AppHarness.waitFor(() -> "g11: tent is packed 2".equals(AppHarness.rowShown(main, roomJid)), 20_000);

        // she logs out from Settings; bob's take-back of his first text waits for her next login
        bobMuc.sendMessage(groupText(room, "g11-3", "g11: the car is full"));
        AppHarness.waitFor(() -> "g11: the car is full 3".equals(AppHarness.rowShown(main, roomJid)), 30_000);
        Intent launcher = app.logOut();
        bob.sendStanza(toService("remote_destroy", room, "g11-1"));
        bobMuc.sendMessage(groupText(room, "g11-4", "g11: I found the spare key"));
        AppHarness.waitFor(() -> app.servers.getChats().messages(room.getLocalpart().toString()).size() == 4, 30_000); // kept before he types the next
        bobMuc.sendMessage(groupText(room, "g11-5", "g11: the boathouse has coffee"));
        MainActivity again = app.loginAgain(launcher, "13800000001", "alice-pw");
        // the row shows the newest text the login fetched; the server's count at login leaves the text
        // taken back out, its take-back counts it down no more
        AppHarness.waitFor(() -> "g11: the boathouse has coffee 3".equals(AppHarness.rowShown(again, roomJid)), 30_000);
        // a take-back of a text from before her logout, then of one from while she was logged out: one less each
        bob.sendStanza(toService("remote_destroy", room, "g11-3"));
        AppHarness.waitFor(() -> "g11: the boathouse has coffee 2".equals(AppHarness.rowShown(again, roomJid)), 30_000);
        bob.sendStanza(toService("remote_destroy", room, "g11-4"));
        AppHarness.waitFor(() -> "g11: the boathouse has coffee 1".equals(AppHarness.rowShown(again, roomJid)), 30_000);
    }

    /**
     * alice sends two files in her group with bob and carol and deletes the first listed from the
     * group's capacity screen (its info screen's capacity row): bob and carol get the list command
     * from her in the room, her own list drops it, and the group's session serves it to nobody again.
     * (Own sandbox: one app start per test.)
     */
    @Test
    @Config(instrumentedPackages = "app.im.sdk.manager.GroupChatTest.CapacityDelete")
    public void fileDeletedFromGroupCapacityScreenIsTakenBack() throws Exception {
        MainActivity main = loginWithFriends();
        Intent chat = AppHarness.createGroup(main, "bob@" + domain(), "carol@" + domain());
        String roomJid = chat.getStringExtra("aim_group");
        String group = roomJid.split("@")[0];
        BlockingQueue<Message> bobGot = new LinkedBlockingQueue<>();
        bob.addSyncStanzaListener(p -> bobGot.add((Message) p), MessageTypeFilter.GROUPCHAT);
        BlockingQueue<Message> carolGot = new LinkedBlockingQueue<>();
        carol.addSyncStanzaListener(p -> carolGot.add((Message) p), MessageTypeFilter.GROUPCHAT);
        for (String name : new String[]{"g97-maps.pdf", "g97-notes.txt"}) {
            File file = new File(FileUtils.getAppRootPath(), name);
            Files.write(file.toPath(), name.repeat(name.length()).getBytes());
            ChatMessage msg = MessageManager.getInstance().generateOneFileMessage(file.getPath(), roomJid, "group", "never_burn", "", null, false);
            msg.setId(String.valueOf(MessageManager.getInstance().saveIMMessage(msg)));
            EventBusUtils.sendEvent(new ChatMessageSavedEvent(msg));
        }
        AppHarness.waitFor(() -> app.servers.getChats().messages(group).size() == 2, 30_000);

        GroupChatActivity groupChat = Robolectric.buildActivity(GroupChatActivity.class, chat).setup().get();
        groupChat.findViewById(R.id.user_info).performClick();
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class,
                AppHarness.waitForStartedActivity(groupChat, GroupInfoActivity.class, 10_000)).setup().get();
        TextView cap = info.findViewById(R.id.group_cap_tv);
        AppHarness.waitFor(() -> cap.getText().length() > 0, 10_000);
        assertEquals(usedFigure(app.servers.getChats().messages(group)), cap.getText().toString().substring(cap.getText().toString().lastIndexOf("used: ")));
        info.findViewById(R.id.group_cap_layout).performClick();
        AttachManageActivity manage = Robolectric.buildActivity(AttachManageActivity.class,
                AppHarness.waitForStartedActivity(info, AttachManageActivity.class, 10_000)).setup().get();
        ListView list = manage.findViewById(R.id.file_listview);
        AppHarness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == 2, 30_000);
        String deleted = ((ChatMessage) list.getAdapter().getItem(0)).getUniqueId();
        manage.findViewById(R.id.select_or_cancel_tv).performClick();
        list.getAdapter().getView(0, null, list).findViewById(R.id.file_view).performClick();
        manage.findViewById(R.id.delete_file_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.akcd_positive).performClick();

        for (BlockingQueue<Message> got : Arrays.asList(bobGot, carolGot)) {
            Message destroy = next(got, "bulk_remote_destroy");
            assertEquals(roomJid + "/u13800000001", destroy.getFrom().toString());
            assertEquals(Collections.singletonList(deleted),
                    JSONObject.parseObject(destroy.getBody()).getJSONArray("destroy_msgs_id_list_key"));
        }
        AppHarness.waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 1, 30_000);
        assertFalse(deleted.equals(((ChatMessage) list.getAdapter().getItem(0)).getUniqueId()));
        // no member's later login is served it
        long seq = app.servers.getChats().messages(group).get(0).contains(deleted) ? 1 : 2;
        for (String member : new String[]{"u13800000001", "bob", "carol"}) {
            assertTrue(member, app.servers.getState().session(group).deletedBy(member, seq));
            assertFalse(member, app.servers.getState().session(group).deletedBy(member, 3 - seq));
        }
        // reopened, the group's screen counts only the file left
        groupChat.findViewById(R.id.user_info).performClick();
        TextView capAfter = Robolectric.buildActivity(GroupInfoActivity.class,
                AppHarness.waitForStartedActivity(groupChat, GroupInfoActivity.class, 10_000)).setup().get().findViewById(R.id.group_cap_tv);
        AppHarness.waitFor(() -> capAfter.getText().length() > 0, 10_000);
        assertEquals(usedFigure(Collections.singletonList(app.servers.getChats().messages(group).get(2 - (int) seq))),
                capAfter.getText().toString().substring(capAfter.getText().toString().lastIndexOf("used: ")));
    }

    /**
     * bob sends 21 group texts, more than one window of the login's fetch, then two more he takes
     * back while alice is logged out; after her login her session row shows his newest text left
     * with the server's count, and the group chat she opens from it lists his texts once, in order:
     * bob's next text, its number past the two she never got, shows at once in her open chat and,
     * back on the main screen, in her session row.
     * (Own sandbox: one app start per test.)
     */
    @Test
    @Config(instrumentedPackages = "app.im.sdk.manager.GroupChatTest.MissedTakeBack")
    public void groupTextAfterATakeBackSheNeverGotShowsAtOnce() throws Exception {
        MainActivity main = loginWithFriends();
        String roomJid = AppHarness.createGroup(main, "bob@" + domain(), "carol@" + domain()).getStringExtra("aim_group");
        String group = roomJid.split("@")[0];
        EntityBareJid room = JidCreate.entityBareFrom(roomJid);
        MultiUserChat bobMuc = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(room);
        bobMuc.join(Resourcepart.from("bob"));
        bobMuc.sendMessage(groupText(room, "g12-1", "g12: boats at noon"));
        AppHarness.waitFor(() -> "g12: boats at noon 2".equals(AppHarness.rowShown(main, roomJid)), 30_000);

        Intent launcher = app.logOut();
        List<String> texts = new ArrayList<>(Collections.singletonList("g12: boats at noon"));
        for (int i = 1; i <= 21; i++) {
            texts.add("g12: note number " + i);
            bobMuc.sendMessage(groupText(room, "g12-n" + i, "g12: note number " + i));
            AppHarness.waitFor(() -> app.servers.getChats().messages(group).size() == texts.size(), 30_000);
        }
        bobMuc.sendMessage(groupText(room, "g12-2", "g12: the pier is closed, meet at the boathouse"));
        bobMuc.sendMessage(groupText(room, "g12-3", "g12: the ferry is late"));
        AppHarness.waitFor(() -> app.servers.getChats().messages(group).stream().anyMatch(xml -> xml.contains("g12-3")), 30_000);
        bob.sendStanza(toService("remote_destroy", room, "g12-2"));
        bob.sendStanza(toService("remote_destroy", room, "g12-3"));
        long taken = app.servers.getChats().messages(group).size();
        AppHarness.waitFor(() -> app.servers.getState().session(group).deletedBy("u13800000001", taken - 1)
                && app.servers.getState().session(group).deletedBy("u13800000001", taken), 30_000);
        MainActivity again = app.loginAgain(launcher, "13800000001", "alice-pw");
        AppHarness.waitFor(() -> "g12: note number 21 22".equals(AppHarness.rowShown(again, roomJid)), 30_000);
        ActivityController<GroupChatActivity> groupChat = AppHarness.openRow(again, roomJid, GroupChatActivity.class);

        bobMuc.sendMessage(groupText(room, "g12-4", "g12: the ferry runs again"));
        AppHarness.waitFor(() -> AppHarness.inRow(groupChat.get().findViewById(R.id.chat_list), row -> got(row, "g12: the ferry runs again")) != null, 10_000);
        texts.add("g12: the ferry runs again");
        assertEquals(texts, AppHarness.shownTexts(groupChat.get().findViewById(R.id.chat_list), R.id.btn_left_text));
        groupChat.pause().stop().destroy();
        AppHarness.waitFor(() -> "g12: the ferry runs again ".equals(AppHarness.rowShown(again, roomJid)), 10_000);
    }

    /** The used figure GroupInfoActivity shows for the stored files these messages carry ("used: 313.0B"). */
    private String usedFigure(List<String> messages) {
        long bytes = 0;
        for (StandInState.StoredFile f : app.servers.getState().files().values()) {
            if (messages.stream().anyMatch(xml -> xml.contains(f.key))) {
                bytes += f.bytes.length;
            }
        }
        Map.Entry<Float, String> used = CapacityFormatter.getShowCapacity(bytes, 2);
        return "used: " + new DecimalFormat("0.0").format(used.getKey()) + used.getValue();
    }

    /** alice (the app, in security mode) logs in with her friends bob and carol online (plain Smack). */
    private MainActivity loginWithFriends() throws Exception {
        app.servers.addUser("u13800000001", "alice-pw").privateSettings.put("securityModeAutoClose", "false");
        app.servers.addUser("bob", "bob-pw");
        app.servers.addUser("carol", "carol-pw");
        app.servers.makeFriends("u13800000001", "bob");
        app.servers.makeFriends("u13800000001", "carol");
        bob = app.peer("bob", "bob-pw");
        carol = app.peer("carol", "carol-pw");
        return app.loginAs("13800000001", "alice-pw");
    }

    private String domain() {
        return app.servers.getDomain();
    }

    /** The next message of this control type (none: a text) the queue gets. */
    private static Message next(BlockingQueue<Message> got, String ctrl) throws InterruptedException {
        for (Message m; (m = AppHarness.poll(got, 30_000)) != null; ) {
            if (Objects.equals(ctrl, JivePropertiesManager.getProperty(m, "message.prop.ctrl.msgtype"))) {
                return m;
            }
        }
        throw new AssertionError("no " + ctrl + " message");
    }

    /** A group take-back or its receipt to the service, as the app's handlers write them. */
    private Message toService(String ctrl, EntityBareJid room, String id) throws Exception {
        Message m = new Message(JidCreate.from("gremotedestroy." + domain()), Message.Type.chat);
        m.setBody("{\"mucroom\":\"" + room.getLocalpart() + "\",\"messageid\":\"" + id + "\"}");
        JivePropertiesManager.addProperty(m, "message.prop.id", id);
        JivePropertiesManager.addProperty(m, "message.prop.type", "message.prop.type.ctrl");
        JivePropertiesManager.addProperty(m, "message.prop.with", room.toString());
        JivePropertiesManager.addProperty(m, "message.prop.ctrl.msgtype", ctrl);
        return m;
    }

    /** bob's text to the group, as the app writes one. */
    private static Message groupText(EntityBareJid room, String id, String body) throws Exception {
        Message text = AppHarness.appMessage(room.toString(), id, body, null);
        JivePropertiesManager.addProperty(text, "message.prop.chattype", "group");
        return text;
    }

    /** The received text view of the row, when it shows this text. */
    private static TextView got(View row, String text) {
        TextView shown = row.findViewById(R.id.btn_left_text);
        return shown != null && text.equals(shown.getText().toString()) ? shown : null;
    }

    /** The sent text view of the row, when it shows this text. */
    private static TextView sent(View row, String text) {
        TextView shown = row.findViewById(R.id.btn_right_text);
        return shown != null && text.equals(shown.getText().toString()) ? shown : null;
    }

    /** The receipt text of the sent row showing this text, or null while no row shows it. */
    private static String receiptShown(GroupChatActivity chat, String text) {
        TextView receipt = AppHarness.inRow(chat.findViewById(R.id.chat_list),
                row -> sent(row, text) != null ? (TextView) row.findViewById(R.id.receipts_txt) : null);
        return receipt == null ? null : receipt.getText().toString();
    }
}
