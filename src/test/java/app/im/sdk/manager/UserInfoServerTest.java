/*
 * Four tests, each with its own AppHarness, drive the app's screens and managers against the
 * servers and read back what was kept through StandInState. A screen the app starts is caught with
 * waitForStartedActivity and built by hand from that intent. Where the caller waits for an answer,
 * its result is passed back with receiveResult, because Robolectric only records started
 * activities and never runs them. Other users' apps are Smack connections from app.peer. These
 * send the IQs, messages and presences those apps would, and the tests then watch what alice's app
 * does with them.
 */
package app.im.sdk.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PresenceTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ak.codec.Base64Codec;
import ak.crypto.Md5Util;
import ak.im.AppHarness;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.LabelActivity;
import ak.im.ui.activity.LabelEditActivity;
import ak.im.ui.activity.LocationProvinceActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.ModifyAsimIdActivity;
import ak.im.ui.activity.OrganizationEditActivity;
import ak.im.ui.activity.OrganizationSelectActivity;
import ak.im.ui.activity.UserNoticeActivity;
import ak.messaging.MessageReliabilityWorker;
import app.im.R;
import app.im.module.ChatMessage;
import app.im.module.Group;
import app.im.module.User;
import app.smack.UserPublicInfoIq;
import app.utils.AKeyChatUtils;
import app.utils.StringUtils2;
import stub.server.StandInServers;
import stub.server.StandInState;

/**
 * The user information the server keeps and passes on: Alice sets her region, ID, labels and
 * department from their screens and the server keeps each; the app version bob's app sends lets
 * her app encrypt to him, and his encrypted answer shows as plain text; a friend request to a user
 * who is offline reaches him with its note when he logs in, and is accepted by roster presence.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class UserInfoServerTest {

    /**
     * Created before each test and stopped after it.
     */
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
    public void regionIdLabelsAndDepartmentAreKeptOnTheServer() throws Exception {
        // Gives the assertions access to what the server stored for each account.
        StandInState state = app.servers.getState();
        StandInState.Account alice = app.servers.addUser("u13800000001", "alice-pw");
        // Starting with an empty akeyid means "alice_li" at the end can only have come from the
        // app's own change.
        alice.akeyid = "";
        MainActivity main = app.loginAs("13800000001", "alice-pw");

        // region: province, then city
        main.findViewById(R.id.user_location_layout).performClick();
        Intent regionIntent = AppHarness.waitForStartedActivity(main, LocationProvinceActivity.class, 10_000);
        LocationProvinceActivity region = Robolectric.buildActivity(LocationProvinceActivity.class, regionIntent).setup().get();
        ((ListView) region.findViewById(R.id.province_list)).performItemClick(null, 2, 2);
        ((ListView) region.findViewById(R.id.citis_list)).performItemClick(null, 1, 1);
        // Passes the region screen's result back to main as Android would on its finish; the wait
        // below sees the server get the region from it.
        shadowOf(main).receiveResult(regionIntent, shadowOf(region).getResultCode(), shadowOf(region).getResultIntent());
        // Polls the server's stored public fields for up to 20 s.
        AppHarness.waitFor(() -> "Guangdong Shenzhen".equals(state.publicFields(alice.username).getRegion()), 20_000);

        // ID: typed, confirmed, then the "share it?" question declined
        main.findViewById(R.id.user_asimid_menu_layout).performClick();
        Intent idIntent = AppHarness.waitForStartedActivity(main, ModifyAsimIdActivity.class, 10_000);
        ModifyAsimIdActivity id = Robolectric.buildActivity(ModifyAsimIdActivity.class, idIntent).setup().get();
        ((EditText) id.findViewById(R.id.modify_asim_id_txt)).setText("alice_li");
        id.findViewById(R.id.modify_asim_cfm_btn).performClick();
        // The first confirm dialog asks whether to apply the new ID; its positive button sends it.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String done = id.getString(R.string.asimid_modify_success_and_send);
        // String.valueOf turns a null message into "null" instead of throwing, so the poll keeps
        // going until the success dialog shows.
        AppHarness.waitFor(() -> done.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 20_000);
        // Declining to share the new ID still closes the screen once idle runs the queued work.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHarness.idle();
        assertTrue(id.isFinishing());
        // The server wrote the ID into the account record itself, not only into the public fields.
        assertEquals("alice_li", alice.akeyid);
        shadowOf(main).receiveResult(idIntent, shadowOf(id).getResultCode(), shadowOf(id).getResultIntent());

        // labels: add one
        main.findViewById(R.id.label_txt).performClick();
        Intent labelsIntent = AppHarness.waitForStartedActivity(main, LabelActivity.class, 10_000);
        LabelActivity labels = Robolectric.buildActivity(LabelActivity.class, labelsIntent).setup().get();
        labels.findViewById(R.id.btn_add_label).performClick();
        Intent editIntent = AppHarness.waitForStartedActivity(labels, LabelEditActivity.class, 10_000);
        LabelEditActivity edit = Robolectric.buildActivity(LabelEditActivity.class, editIntent).setup().get();
        ((EditText) edit.findViewById(R.id.input_txt)).setText("runner");
        edit.findViewById(R.id.input_cfm_btn).performClick();
        AppHarness.waitFor(edit::isFinishing, 20_000);
        // The server keeps labels as a JSON array in a string.
        assertEquals("[\"runner\"]", state.publicFields(alice.username).getLabel());

        // department and duty, as the menu's organisation entry opens them
        AKeyChatUtils.startOrgEditActivity("set_department", main);
        Intent orgIntent = AppHarness.waitForStartedActivity(main, OrganizationEditActivity.class, 10_000);
        OrganizationEditActivity org = Robolectric.buildActivity(OrganizationEditActivity.class, orgIntent).setup().get();
        ((EditText) org.findViewById(R.id.department_txt)).setText("Research");
        ((EditText) org.findViewById(R.id.duty_txt)).setText("Engineer");
        org.findViewById(R.id.input_cfm_btn).performClick();
        AppHarness.waitFor(org::isFinishing, 20_000);

        // A single read after all four edits checks that later updates did not overwrite earlier
        // fields.
        Akeychat.UserPublicSetRequest kept = state.publicFields(alice.username);
        assertEquals("Guangdong Shenzhen", kept.getRegion());
        assertEquals("alice_li", kept.getAkeyid());
        assertEquals("Research", kept.getGroup());
        assertEquals("Engineer", kept.getDuty());
        // The department save also sets the account's department id on the server.
        assertEquals(1L, alice.departmentId);
        // The app's own copy of the user is updated too, not only the server's record.
        assertEquals("Guangdong Shenzhen", UserManager.getInstance().getUserMe().getRegion());
    }
    @Test
    @Config(instrumentedPackages = "app.im.sdk.manager.UserInfoServerTest.LeafDepartment")
    public void departmentWithoutSubDepartmentsOpensEmpty() throws Exception {
        MainActivity main = app.loginToMain("13800000001", "alice-pw");
        AKeyChatUtils.startOrgEditActivity("set_department", main);
        OrganizationEditActivity org = Robolectric.buildActivity(OrganizationEditActivity.class,
                AppHarness.waitForStartedActivity(main, OrganizationEditActivity.class, 10_000)).setup().get();
        org.findViewById(R.id.select_organization_txt).performClick();
        OrganizationSelectActivity select = Robolectric.buildActivity(OrganizationSelectActivity.class,
                AppHarness.waitForStartedActivity(org, OrganizationSelectActivity.class, 10_000)).setup().get();
        // the stand-in's one department, Headquarters, has none under it: tapping it opens an empty list
        RecyclerView rows = select.findViewById(R.id.ak_org_list);
        // waitForRow yields a row's name view once rows appear; findContainingItemView climbs from
        // it to the whole row, which takes the click.
        rows.findContainingItemView(AppHarness.waitForRow(rows, row -> row.findViewById(R.id.name))).performClick();
        String failed = select.getString(R.string.net_err_op_failed);
        // Ends on either an empty list or the failure toast, so a failed fetch fails the assertion
        // below at once instead of waiting out the 20 s.
        AppHarness.waitFor(() -> rows.getAdapter().getItemCount() == 0 || failed.equals(ShadowToast.getTextOfLatestToast()), 20_000);
        assertEquals(0, rows.getAdapter().getItemCount());
    }

    @Test
    @Config(instrumentedPackages = "app.im.sdk.manager.UserInfoServerTest.SecondProcess")
    public void encryptedMessageBetweenTwoCurrentApps() throws Exception {
        StandInState state = app.servers.getState();
        String alice = "u13800000001";
        String bob = "u13800000002";
        // alice's app enters security mode after login (no auto close) with her soft key bound
        StandInState.Account aliceAccount = app.servers.addUser(alice, "alice-pw");
        aliceAccount.privateSettings.put("securityModeAutoClose", "false");
        // The key's passcode goes to the server as the MD5 of StringUtils2's default passcode.
        app.servers.bindSoftKey(alice, "SW0001", Md5Util.MD5Encode(StringUtils2.getDefaultPasscode()), "off");
        StandInState.Account bobAccount = app.servers.addUser(bob, "bob-pw");
        app.servers.makeFriends(alice, bob);
        MainActivity main = app.loginAs("13800000001", "alice-pw");
        // Checked before chatting, since the later check that the message travels encrypted relies
        // on it.
        assertTrue(AKeyManager.isSecurity());

        // bob's app logs in and sends its version, as the app does after its sync; alice's app
        // learns it from the server
        XMPPTCPConnection bobApp = app.peer(bob, "bob-pw");
        BlockingQueue<Message> bobGot = new LinkedBlockingQueue<>();
        // A sync listener queues every chat message bob's connection receives; the loop below
        // takes the first one.
        bobApp.addSyncStanzaListener(p -> bobGot.add((Message) p), MessageTypeFilter.CHAT);
        // nextResultOrThrow blocks until the server answers the IQ and throws on an error reply or
        // timeout, so the version is stored before the wait starts.
        bobApp.createStanzaCollectorAndSend(new UserPublicInfoIq(Akeychat.UserPublicSetRequest.newBuilder()
                .setAppVer(AppConfigManager.getInstance().getVersion()).setAppPlt(Akeychat.AppPlt.Android)))
                .nextResultOrThrow();
        // alice's app has learnt bob's version once its contact record for him carries an app
        // version.
        AppHarness.waitFor(() -> UserManager.getInstance().getContacterByUserName(bob).getAppVer() != null, 20_000);

        // alice writes to bob from the chat screen: what travels is encrypted
        AKeyChatUtils.startChatActivity(main, StringUtils2.getJidByName(bob), null, "single");
        Intent intent = AppHarness.waitForStartedActivity(main, ChatActivity.class, 10_000);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // Lets the chat screen finish its queued setup before text is typed.
        AppHarness.idle();
        ((EditText) chat.findViewById(R.id.chat_content)).setText("hello bob");
        chat.findViewById(R.id.chat_normal_sendbtn).performClick();
        Message atBob = null;
        // Alternates idle with 100 ms polls of bob's queue, so the app's queued send work keeps
        // running while the test waits, up to 30 s.
        for (long end = System.currentTimeMillis() + 30_000; atBob == null && System.currentTimeMillis() < end; ) {
            AppHarness.idle();
            atBob = bobGot.poll(100, TimeUnit.MILLISECONDS);
        }
        assertNotNull("message reached bob", atBob);
        assertEquals("encryption", JivePropertiesManager.getProperty(atBob, "message.prop.security"));
        assertFalse(atBob.getBody().contains("hello"));
        // The server keys this conversation's stored messages by "u13800000001_u13800000002"; its
        // first entry must hold no plain text either.
        assertFalse(app.servers.getChats().messages(alice + "_" + bob).get(0).contains("hello bob"));

        // bob's app (its crypto holding bob's keys) reads it, and answers encrypted
        AKeyManager bobKeys = AppHarness.keysOf(bobAccount);
        User aliceUser = new User();
        aliceUser.setName(alice);
        aliceUser.setJID(StringUtils2.getJidByName(alice));
        // alice's public key bundle lets bob's keys decrypt what she sent and encrypt his reply to
        // her.
        aliceUser.setmPubKeyBundle(aliceAccount.publicKeys());
        ChatMessage received = AppHarness.receivedFrom(aliceUser, atBob);
        // decryptSingle returns an array whose single element here is the plain text.
        assertArrayEquals(new String[]{"hello bob"}, bobKeys.decryptSingle(aliceUser, received, null, null));

        Message reply = new Message(JidCreate.entityBareFrom(aliceUser.getJID()), Message.Type.chat);
        reply.setStanzaId("bob-1");
        reply.setBody(bobKeys.encryptSingleText(aliceUser, "hi alice", null, null)[0]);
        // These are the properties the app reads off an incoming chat; with them the reply looks
        // like one from bob's app.
        String[][] props = {{"message.prop.type", "message.prop.type.chat"}, {"message.prop.id", "bob-1"},
                {"message.prop.chattype", "single"}, {"message.prop.security", "encryption"},
                {"message.prop.akey", "akey.sw"}, {"message.prop.with", aliceUser.getJID()},
                {"message.prop.timestamp", String.valueOf(System.currentTimeMillis())}};
        for (String[] prop : props) {
            JivePropertiesManager.addProperty(reply, prop[0], prop[1]);
        }
        // encryptVer is added on its own as a long because Jive properties keep each value's type,
        // and the array above holds only strings.
        JivePropertiesManager.addProperty(reply, "message.prop.encryptVer", 1L);
        bobApp.sendStanza(reply);
        String bobJid = StringUtils2.getJidByName(bob);
        // The reply counts as read once alice's session with bob holds "hi alice" as content,
        // which needs her app to have decrypted it.
        AppHarness.waitFor(() -> {
            List<ChatMessage> got = MessageManager.getInstance().getSessionMessages(bobJid);
            return got != null && got.stream().anyMatch(m -> "hi alice".equals(m.getContent()));
        }, 30_000);

        // bob writes in a group alice's app holds no key bundle for: her app fetches it and reads the text
        StandInState.Group room = app.servers.addGroup("g1", "room", alice, bob);
        // This group object exists only so bob's keys can encrypt for the room; alice's app never
        // sees it.
        Group withKeys = new Group();
        withKeys.setSimpleName(room.name);
        withKeys.setmKeyBundle(room.keys);
        ChatMessage inGroup = new ChatMessage();
        inGroup.setChatType("group");
        inGroup.setWith(room.name + "@conference." + StandInServers.DEFAULT_DOMAIN);
        inGroup.setDir("recv_message");
        // encryptGroupText returns Base64 text; decoding and parsing it gives the E2EMessage a
        // received group message carries.
        inGroup.setE2EMessage(Akeychat.E2EMessage.parseFrom(Base64Codec.decode(
                bobKeys.encryptGroupText(withKeys, "hi group", null, null)[0])));
        Group noKeys = new Group();
        noKeys.setSimpleName(room.name);
        // noKeys carries only the room name, so decryptGroup can succeed only by getting the
        // bundle itself.
        assertArrayEquals(new String[]{"hi group"}, AKeyManager.getInstance().decryptGroup(noKeys, inGroup, null, null));

        // with the server gone, a first text to a contact whose key bundle the app lacks is not sent
        app.stop();
        User carol = new User();
        carol.setName("u13800000003");
        assertNull(AKeyManager.getInstance().encryptSingleText(carol, "hello carol", null, null));
        // nor is a received encrypted file whose keys the app lacks decrypted, and nothing crashes
        ChatMessage file = new ChatMessage();
        file.setChatType("single");
        file.setWith(aliceUser.getJID());
        file.setEncryptVer(1);
        assertFalse(AKeyManager.getInstance().decryptNewAndOldEncryptedFile(aliceUser, 0, "in.encr", "in", file));
    }

    @Test
    @Config(instrumentedPackages = "app.im.sdk.manager.UserInfoServerTest.ThirdProcess")
    public void friendRequestSentAndAcceptedByPresence() throws Exception {
        StandInState state = app.servers.getState();
        String alice = "u13800000001";
        String bob = "u13800000002";
        // Only bob is added here; alice's account is left to loginToMain.
        app.servers.addUser(bob, "bob-pw").nickname = "bob";
        app.loginToMain("13800000001", "alice-pw");
        // Filled by the listener below with each subscribe presence bob's connection receives.
        BlockingQueue<Presence> requests = new LinkedBlockingQueue<>();

        // bob is offline; auto-add is off: alice's add asks for a note, then sends the request
        app.askToAdd(StringUtils2.getJidByName(bob), "I am Alice");
        // the server acknowledges each presence alice's app sends: none waits there to be sent again
        Field pending = MessageReliabilityWorker.class.getDeclaredField("pendingPresences");
        pending.setAccessible(true);
        AppHarness.waitFor(((Map<?, ?>) pending.get(MessageReliabilityWorker.getInstance()))::isEmpty, 15_000);

        // bob logs in: the request waiting for him comes with its note
        ConnectionCreationListener listen = c -> c.addSyncStanzaListener(p -> requests.add((Presence) p), PresenceTypeFilter.SUBSCRIBE);
        // Registered only while app.peer creates bob's connection, so the subscribe listener
        // attaches to that connection alone and not to carol's later one.
        XMPPConnectionRegistry.addConnectionCreationListener(listen);
        XMPPTCPConnection bobApp = app.peer(bob, "bob-pw");
        XMPPConnectionRegistry.removeConnectionCreationListener(listen);
        // The first request may take up to 20 s; each further one up to 10 s.
        Presence request = requests.poll(20, TimeUnit.SECONDS);
        // Smack's roster entry sends a bare subscribe first; the app's own one carries the note
        while (request != null && request.getStatus() == null) {
            request = requests.poll(10, TimeUnit.SECONDS);
        }
        assertNotNull("request relayed to bob", request);
        assertEquals(StringUtils2.getJidByName(alice), request.getFrom().asBareJid().toString());
        assertEquals("I am Alice", request.getStatus());
        // A request alone does not make them friends on the server.
        assertFalse(state.account(alice).friends.contains(bob));

        // bob accepts as the app's accept does: subscribed, then his own subscribe
        Presence subscribed = new Presence(Presence.Type.subscribed);
        subscribed.setTo(request.getFrom().asBareJid());
        bobApp.sendStanza(subscribed);
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(request.getFrom().asBareJid());
        bobApp.sendStanza(subscribe);

        // Waits for alice's app to count bob as a friend, then checks the server recorded it both
        // ways.
        AppHarness.waitFor(() -> UserManager.getInstance().isMyFriend(bob), 30_000);
        assertTrue(state.account(alice).friends.contains(bob));
        assertTrue(state.account(bob).friends.contains(alice));
        // bob's nickname reached alice's contact list from his account on the server.
        assertEquals("bob", UserManager.getInstance().getContacterByUserName(bob).getNickName());

        // carol asks alice with a note: alice's friend notices show it
        String carol = "u13800000003";
        app.servers.addUser(carol, "carol-pw").nickname = "carol";
        // The notices screen is built before carol sends, so it is already showing when her
        // request arrives.
        UserNoticeActivity notices = Robolectric.buildActivity(UserNoticeActivity.class).setup().get();
        Presence ask = new Presence(Presence.Type.subscribe);
        ask.setTo(JidCreate.bareFrom(StringUtils2.getJidByName(alice)));
        ask.setStatus("I am Carol");
        app.peer(carol, "carol-pw").sendStanza(ask);
        ListView list = notices.findViewById(R.id.my_notice_list);
        // Checks every row, because which row will hold carol's request is not known; each row's
        // view is built and its notify_info_txt compared with the note.
        AppHarness.waitFor(() -> IntStream.range(0, list.getAdapter().getCount()).anyMatch(i -> "I am Carol".equals(
                ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.notify_info_txt)).getText()
                        .toString())), 30_000);
    }
}
