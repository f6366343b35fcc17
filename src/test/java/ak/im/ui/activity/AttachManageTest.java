/*
 * Exercises the attachment manager screen and its presenter against servers an AppHarness starts
 * for each test. Peer XMPP connections for bob and carol queue every chat message they receive. A
 * file is sent by building a file message, saving it, and posting a saved event, after which the
 * test waits for the peer to receive it. The first test lists one file sent to bob, downloads it
 * again after its local copy is removed, then deletes it. The second test deletes files across two
 * chats from the capacity screen and answers each peer's destroy request with a receipt. It then
 * checks paging under a search and a failed device-only delete once the servers are stopped.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.IntStream;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;

import ak.event.ChatMessageSavedEvent;
import ak.im.AppHarness;
import ak.im.ui.activity.settings.ChatSettingActivity;
import ak.im.ui.view.contract.FileManageView;
import ak.presenter.impl.AttachFileManagePresenterImpl;
import app.im.R;
import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.utils.EventBusUtils;
import app.utils.FileUtils;

/**
 * Alice sends bob a file; the attachment manager the chat screen opens for bob lists it from the
 * server, and once the local copy is gone a tap on the row downloads it through FileDownloadManager
 * into the user's files; deleted there, her session serves it no more. Alice deletes a file of her
 * chat with bob and one of her chat with carol from the capacity screen the chat settings open: the
 * screen leaves select mode, neither file is served again, to its receiver or to alice, and the list
 * and its total count the rest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class AttachManageTest {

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
    public void sentFileIsListedAndDownloads() throws Exception {
        // Alice's account is the one whose username and session names appear below as
        // u13800000001.
        app.loginToMain("13800000001", "alice-pw");
        String bobJid = "u13800000002@" + app.servers.getDomain();
        app.servers.addUser("u13800000002", "bob-pw");
        app.servers.makeFriends("u13800000001", "u13800000002");
        XMPPTCPConnection bob = app.peer("u13800000002", "bob-pw");
        // Bounded to 4; ArrayBlockingQueue.add throws when the queue is full, so more than four
        // unread chat messages to bob would fail inside the listener.
        BlockingQueue<Message> bobGot = new ArrayBlockingQueue<>(4);
        // Only chat-type message stanzas are queued; the listener runs synchronously on the
        // connection's own thread.
        bob.addSyncStanzaListener(p -> bobGot.add((Message) p), MessageTypeFilter.CHAT);

        byte[] bytes = "budget for next year\n".getBytes(StandardCharsets.UTF_8);
        File file = new File(FileUtils.getAppRootPath(), "budget.txt");
        Files.write(file.toPath(), bytes);
        ChatMessage msg = MessageManager.getInstance().generateOneFileMessage(file.getPath(),
                bobJid, "single", "never_burn", "", null, false);
        // The row id saveIMMessage returns becomes the message id before the event is posted, so
        // whatever handles the event sees a stored message.
        msg.setId(String.valueOf(MessageManager.getInstance().saveIMMessage(msg)));
        EventBusUtils.sendEvent(new ChatMessageSavedEvent(msg));
        // poll returns null on timeout, which fails this assertion.
        assertTrue("file reached bob", AppHarness.poll(bobGot, 30_000) != null);
        // Waits until the stored copy carries a positive sequence number, so the manager is opened
        // only after the message has been numbered.
        AppHarness.waitFor(() -> MessageManager.getInstance().getOneMessageByUniqueId(msg.getUniqueId()).getmSeqNO() > 0, 30_000);

        // These extras select the single chat with bob.
        Intent intent = new Intent(app.application, AttachManageActivity.class)
                .putExtra("session_type", "session_singlechat").putExtra("aim_user", bobJid);
        AttachManageActivity manage = Robolectric.buildActivity(AttachManageActivity.class, intent).setup().get();
        ListView list = manage.findViewById(R.id.file_listview);
        // The adapter's count includes footer views, so real rows are count minus footers; the
        // test waits until at least one real row exists.
        AppHarness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getFooterViewsCount(), 20000);
        ListAdapter rows = list.getAdapter();
        assertEquals(1, rows.getCount() - list.getFooterViewsCount());
        ChatMessage listed = (ChatMessage) rows.getItem(0);
        assertEquals("budget.txt", listed.getAttachment().getFilename());

        // Downloads land under the user file path, not the app root where the original was
        // written.
        File stored = new File(FileUtils.getUserFilePath() + "budget.txt");
        assertTrue(file.delete()); // the local copy is gone, so a tap downloads it again
        // getView with a null convertView builds a fresh row outside the list's layout; clicking
        // its file_view runs the same handler as a row on screen.
        View row = rows.getView(0, null, list);
        row.findViewById(R.id.file_view).performClick();
        // A file status of "download" marks the attachment as downloaded once the file exists.
        AppHarness.waitFor(() -> stored.exists() && "download".equals(listed.getAttachment().getFileStatus()), 20000);
        assertArrayEquals(bytes, Files.readAllBytes(stored.toPath()));

        // alice selects and deletes it on this screen: it leaves the list and her session serves it no more
        manage.findViewById(R.id.select_or_cancel_tv).performClick();
        rows.getView(0, null, list).findViewById(R.id.file_view).performClick();
        manage.findViewById(R.id.delete_file_btn).performClick();
        // Runs pending main-looper work so the confirmation dialog exists before it is looked up.
        AppHarness.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.akcd_positive).performClick();
        // Only footer views remain once the deleted file leaves the list.
        AppHarness.waitFor(() -> list.getAdapter().getCount() == list.getFooterViewsCount(), 20000);
        // The session name is the two usernames joined by an underscore, alice first.
        String session = "u13800000001_u13800000002";
        // The file was the first message of this session, so it is checked at sequence 1 as
        // deleted for alice.
        assertTrue("the server keeps it for alice", app.servers.getState().session(session).deletedBy("u13800000001", 1));
        // Reads page 1 of up to 100 messages and requires that none of them carries the file
        // message's unique id.
        assertTrue("alice's session still serves it", MessageManager.getChatSessionResponse(session, 1, 100).getMsgsList()
                .stream().noneMatch(m -> m.getContent().contains(msg.getUniqueId())));
    }

    @Test
    @Config(instrumentedPackages = "ak.im.ui.activity.AttachManageTest.CapacityDelete")
    public void capacityDeleteAcrossTwoChatsLeavesSelectModeAndIsServedToNobody() throws Exception {
        app.loginToMain("13800000001", "alice-pw");
        String domain = app.servers.getDomain();
        // Bob and carol; peers[i % 2] alternates between them for i = 0, 1, 2.
        String[][] peers = {{"u13800000002", "bob-pw"}, {"u13800000003", "carol-pw"}};
        List<BlockingQueue<Message>> got = new ArrayList<>();
        List<XMPPTCPConnection> clients = new ArrayList<>();
        for (String[] peer : peers) {
            app.servers.addUser(peer[0], peer[1]);
            app.servers.makeFriends("u13800000001", peer[0]);
            XMPPTCPConnection client = app.peer(peer[0], peer[1]);
            // Unbounded, since each peer receives file messages and later a destroy request.
            BlockingQueue<Message> queue = new LinkedBlockingQueue<>();
            client.addSyncStanzaListener(p -> queue.add((Message) p), MessageTypeFilter.CHAT);
            got.add(queue);
            clients.add(client);
        }
        String[] names = {"budget-2026.xlsx", "lease-draft.pdf", "notes.txt"};
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 3; i++) { // to bob, carol, bob
            File file = new File(FileUtils.getAppRootPath(), names[i]);
            Files.write(file.toPath(), names[i].getBytes(StandardCharsets.UTF_8));
            ChatMessage msg = MessageManager.getInstance().generateOneFileMessage(file.getPath(),
                    peers[i % 2][0] + "@" + domain, "single", "never_burn", "", null, false);
            msg.setId(String.valueOf(MessageManager.getInstance().saveIMMessage(msg)));
            ids.add(msg.getUniqueId());
            EventBusUtils.sendEvent(new ChatMessageSavedEvent(msg));
            // Each file is confirmed delivered before the next is sent, so every session holds its
            // files in sending order.
            assertTrue(names[i] + " delivered", AppHarness.poll(got.get(i % 2), 30_000) != null);
        }
        // The first two ids are bob's budget file and carol's lease file; notes.txt, sent to bob,
        // stays.
        List<String> deleted = ids.subList(0, 2);

        // the chat settings screen's capacity row opens the capacity screen; both files selected and deleted
        ChatSettingActivity settings = Robolectric.buildActivity(ChatSettingActivity.class,
                new Intent(app.application, ChatSettingActivity.class)).setup().get();
        settings.findViewById(R.id.single_cap_layout).performClick();
        // The capacity row starts the manager with startActivity; the test builds the manager from
        // exactly that intent.
        Intent opened = AppHarness.waitForStartedActivity(settings, AttachManageActivity.class, 10_000);
        AttachManageActivity manage = Robolectric.buildActivity(AttachManageActivity.class, opened).setup().get();
        ListView list = manage.findViewById(R.id.file_listview);
        // The capacity list spans both chats, so all three files appear.
        AppHarness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == 3, 30_000);
        TextView selectOrCancel = manage.findViewById(R.id.select_or_cancel_tv);
        selectOrCancel.performClick();
        for (int i = 0; i < 3; i++) {
            // Rows are matched by unique id rather than position, because the list's order need
            // not follow the sending order.
            if (deleted.contains(((ChatMessage) list.getAdapter().getItem(i)).getUniqueId())) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.file_view).performClick();
            }
        }
        manage.findViewById(R.id.delete_file_btn).performClick();
        AppHarness.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.akcd_positive).performClick();

        // bob's and carol's apps destroy the file and answer as theirs do
        for (int i = 0; i < 2; i++) {
            // Picks from the peer's queue the message of that control kind; null means none
            // arrived in time.
            Message destroy = AppHarness.nextMessage(got.get(i), "bulk_remote_destroy");
            assertTrue("bulk_remote_destroy reached " + peers[i][0], destroy != null);
            // The receipt is built from bob's or carol's side and reuses the destroy request's
            // stanza id and body.
            Message receipt = AppHarness.appMessage("u13800000001@" + domain, destroy.getStanzaId(),
                    destroy.getBody(), "bulk_remote_destroy_receipts");
            // Addressed to alice on the remotedestroy subdomain, not her plain address.
            receipt.setTo(JidCreate.entityBareFrom("u13800000001@remotedestroy." + domain));
            // The received property repeats the request's stanza id, pairing the receipt with its
            // request.
            JivePropertiesManager.addProperty(receipt, "message.prop.received", destroy.getStanzaId());
            clients.get(i).sendStanza(receipt);
        }
        // Both local copies are gone once the receipts are handled.
        AppHarness.waitFor(() -> deleted.stream().allMatch(id -> MessageManager.getInstance().getOneMessageByUniqueId(id) == null), 30_000);
        AppHarness.idle();
        // A hidden bottom bar and the label back at file_select show that the screen left select
        // mode.
        assertEquals(View.GONE, manage.findViewById(R.id.file_bottom_view).getVisibility());
        assertEquals(manage.getString(R.string.file_select), selectOrCancel.getText().toString());

        // neither file is served again, to its receiver or to alice, and the list counts the rest
        for (int i = 0; i < 2; i++) {
            String session = "u13800000001_" + peers[i][0];
            List<String> kept = app.servers.getChats().messages(session);
            String id = deleted.get(i);
            // The sequence number is the file's one-based position in the session's stored
            // messages; bob's budget file and carol's lease file each came first in their session,
            // so each gives sequence 1.
            long seq = IntStream.range(0, kept.size()).filter(k -> kept.get(k).contains(id)).findFirst().getAsInt() + 1;
            // The message is marked deleted for its receiver as well.
            assertTrue(peers[i][0] + "'s session still serves it", app.servers.getState().session(session).deletedBy(peers[i][0], seq));
            assertTrue("alice's session still serves it", MessageManager.getChatSessionResponse(session, 1, 100).getMsgsList()
                    .stream().noneMatch(m -> m.getContent().contains(id)));
        }
        AppHarness.waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 1, 30_000);
        assertEquals("notes.txt", ((ChatMessage) list.getAdapter().getItem(0)).getAttachment().getFilename());
        // Position 1 is the footer, since only one real row remains before it.
        TextView footer = (TextView) list.getAdapter().getView(1, null, list);
        // The footer starts as loading; the test waits until it changes.
        AppHarness.waitFor(() -> !manage.getString(R.string.loading).equals(footer.getText().toString()), 10_000);
        // load_complete marks that no further page remains.
        assertEquals(manage.getString(R.string.load_complete), footer.getText().toString());

        // eight more files to bob; the capacity list searched for them (a page is 7): its next page keeps the search
        for (int i = 1; i <= 8; i++) {
            File file = new File(FileUtils.getAppRootPath(), "plan-" + i + ".txt");
            Files.write(file.toPath(), ("plan " + i).getBytes(StandardCharsets.UTF_8));
            ChatMessage msg = MessageManager.getInstance().generateOneFileMessage(file.getPath(),
                    peers[0][0] + "@" + domain, "single", "never_burn", "", null, false);
            msg.setId(String.valueOf(MessageManager.getInstance().saveIMMessage(msg)));
            EventBusUtils.sendEvent(new ChatMessageSavedEvent(msg));
        }
        // Waits until the server holds all eight plan files in bob's session.
        AppHarness.waitFor(() -> app.servers.getChats().messages("u13800000001_" + peers[0][0]).stream()
                .filter(xml -> xml.contains("plan-")).count() == 8, 60_000);
        List<List<ChatMessage>> listed = new ArrayList<>();
        List<Object> shown = new ArrayList<>();
        // The presenter is built directly with a dynamic proxy as its view: initAdapter calls
        // record the list passed, show* calls record their first argument, and every call returns
        // null.
        AttachFileManagePresenterImpl capacity = new AttachFileManagePresenterImpl((FileManageView) Proxy.newProxyInstance(
                FileManageView.class.getClassLoader(), new Class<?>[]{FileManageView.class}, (proxy, m, args) -> {
                    if (m.getName().equals("initAdapter")) {
                        listed.add((List<ChatMessage>) args[0]);
                    } else if (m.getName().startsWith("show")) {
                        shown.add(args[0]);
                    }
                    return null;
                }), "session_singlechat", "u13800000001", "u13800000001_u13800000002", 0, null);
        // Searches alice's sent attachments for "plan-".
        capacity.loadAllSendAttach("plan-");
        // The first page holds 7 of the 8 matches; later pages are checked on this same first
        // list, so the next page must be appended into it.
        AppHarness.waitFor(() -> listed.get(0).size() == 7, 30_000);
        capacity.loadAllNextPageSendAttach();
        AppHarness.waitFor(() -> listed.get(0).size() > 7, 30_000);
        // The first page's 7 plus 1 on the next page gives 8, and all of them match the search.
        assertEquals(8, listed.get(0).size());
        assertTrue(listed.get(0).stream().allMatch(m -> m.getAttachment().getFilename().startsWith("plan-")));

        // offline, one of them deleted from her device only: the loading closes and the failure shows
        app.stop();
        // Selects the file at position 0 for the delete.
        capacity.handleSelectAttachFile(0);
        capacity.deleteLocal();
        // show(false) marks the loading indicator closing, which ends the attempt.
        AppHarness.waitFor(() -> shown.contains(false), 30_000);
        // The expected order is loading shown, then the delete_failed text, then loading hidden.
        assertEquals(Arrays.asList(true, manage.getString(R.string.delete_failed), false), shown);
    }
}
