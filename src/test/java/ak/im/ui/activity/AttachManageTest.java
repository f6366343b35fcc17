package ak.im.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ak.event.ChatMessageSavedEvent;
import ak.im.AppHarness;
import ak.im.ui.activity.settings.ChatSettingActivity;
import app.im.R;
import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.utils.EventBusUtils;
import app.utils.FileUtils;

/**
 * Alice sends bob a file; the attachment manager the chat screen opens for bob lists it from the
 * server, and once the local copy is gone a tap on the row downloads it through FileDownloadManager
 * into the user's files.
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
        app.loginToMain("13800000001", "alice-pw");
        String bobJid = "u13800000002@" + app.servers.getDomain();
        app.servers.addUser("u13800000002", "bob-pw");
        app.servers.makeFriends("u13800000001", "u13800000002");
        XMPPTCPConnection bob = app.peer("u13800000002", "bob-pw");
        BlockingQueue<Message> bobGot = new ArrayBlockingQueue<>(4);
        bob.addSyncStanzaListener(p -> bobGot.add((Message) p), MessageTypeFilter.CHAT);

        byte[] bytes = "budget for next year\n".getBytes(StandardCharsets.UTF_8);
        File file = new File(FileUtils.getAppRootPath(), "budget.txt");
        Files.write(file.toPath(), bytes);
        ChatMessage msg = MessageManager.getInstance().generateOneFileMessage(file.getPath(),
                bobJid, "single", "never_burn", "", null, false);
        msg.setId(String.valueOf(MessageManager.getInstance().saveIMMessage(msg)));
        EventBusUtils.sendEvent(new ChatMessageSavedEvent(msg));
        assertTrue("file reached bob", AppHarness.poll(bobGot, 30_000) != null);

        Intent intent = new Intent(app.application, AttachManageActivity.class)
                .putExtra("session_type", "session_singlechat").putExtra("aim_user", bobJid);
        AttachManageActivity manage = Robolectric.buildActivity(AttachManageActivity.class, intent).setup().get();
        ListView list = manage.findViewById(R.id.file_listview);
        AppHarness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getFooterViewsCount(), 20000);
        ListAdapter rows = list.getAdapter();
        assertEquals(1, rows.getCount() - list.getFooterViewsCount());
        ChatMessage listed = (ChatMessage) rows.getItem(0);
        assertEquals("budget.txt", listed.getAttachment().getFilename());

        File stored = new File(FileUtils.getUserFilePath() + "budget.txt");
        assertTrue(file.delete()); // the local copy is gone, so a tap downloads it again
        View row = rows.getView(0, null, list);
        row.findViewById(R.id.file_view).performClick();
        AppHarness.waitFor(() -> stored.exists() && "download".equals(listed.getAttachment().getFileStatus()), 20000);
        assertArrayEquals(bytes, Files.readAllBytes(stored.toPath()));
    }

    /**
     * From the chat settings' capacity screen alice deletes a file she sent bob and one she sent
     * carol, who answer as their apps do: neither file is served again, and the list counts the rest.
     * (Own sandbox: one app start per test.)
     */
    @Test
    @Config(instrumentedPackages = "ak.im.ui.activity.AttachManageTest.CapacityDelete")
    public void capacityDeleteAcrossTwoChatsIsServedToNobody() throws Exception {
        MainActivity main = app.loginToMain("13800000001", "alice-pw");
        String domain = app.servers.getDomain();
        String aliceJid = "u13800000001@" + domain;
        app.servers.addUser("u13800000002", "bob-pw");
        app.servers.addUser("carol", "carol-pw");
        app.servers.makeFriends("u13800000001", "u13800000002");
        app.servers.makeFriends("u13800000001", "carol");
        XMPPTCPConnection bob = app.peer("u13800000002", "bob-pw");
        XMPPTCPConnection carol = app.peer("carol", "carol-pw");
        BlockingQueue<Message> bobGot = new LinkedBlockingQueue<>();
        BlockingQueue<Message> carolGot = new LinkedBlockingQueue<>();
        bob.addSyncStanzaListener(p -> bobGot.add((Message) p), MessageTypeFilter.CHAT);
        carol.addSyncStanzaListener(p -> carolGot.add((Message) p), MessageTypeFilter.CHAT);
        String[] names = {"budget-2026.xlsx", "lease-draft.pdf", "notes.txt"};
        String[] ids = new String[3];
        for (int i = 0; i < 3; i++) { // sent as the chat screen sends a file: to bob, carol, bob
            File file = new File(FileUtils.getAppRootPath(), names[i]);
            Files.write(file.toPath(), ("made-up " + names[i] + "\n").getBytes(StandardCharsets.UTF_8));
            ChatMessage msg = MessageManager.getInstance().generateOneFileMessage(file.getPath(),
                    (i == 1 ? "carol@" : "u13800000002@") + domain, "single", "never_burn", "", null, false);
            msg.setId(String.valueOf(MessageManager.getInstance().saveIMMessage(msg)));
            ids[i] = msg.getUniqueId();
            EventBusUtils.sendEvent(new ChatMessageSavedEvent(msg));
            assertNotNull(names[i] + " delivered", AppHarness.poll(i == 1 ? carolGot : bobGot, 30_000));
        }
        String budget = ids[0];
        String lease = ids[1];

        ChatSettingActivity settings = Robolectric.buildActivity(ChatSettingActivity.class,
                new Intent(main, ChatSettingActivity.class)).setup().get();
        settings.findViewById(R.id.single_cap_layout).performClick();
        AttachManageActivity manage = Robolectric.buildActivity(AttachManageActivity.class,
                AppHarness.waitForStartedActivity(settings, AttachManageActivity.class, 10_000)).setup().get();
        ListView list = manage.findViewById(R.id.file_listview);
        AppHarness.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == 3, 30_000);
        manage.findViewById(R.id.select_or_cancel_tv).performClick();
        for (int i = 0; i < 3; i++) {
            String id = ((ChatMessage) list.getAdapter().getItem(i)).getUniqueId();
            if (id.equals(budget) || id.equals(lease)) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.file_view).performClick();
            }
        }
        manage.findViewById(R.id.delete_file_btn).performClick();
        AppHarness.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.akcd_positive).performClick();
        // bob's and carol's apps delete the file and answer with the ids they deleted
        bob.sendStanza(AppHarness.appMessage(aliceJid, "r-1", AppHarness.nextMessage(bobGot, "bulk_remote_destroy").getBody(), "bulk_remote_destroy_receipts"));
        carol.sendStanza(AppHarness.appMessage(aliceJid, "r-2", AppHarness.nextMessage(carolGot, "bulk_remote_destroy").getBody(), "bulk_remote_destroy_receipts"));

        AppHarness.waitFor(() -> MessageManager.getInstance().getOneMessageByUniqueId(budget) == null
                && MessageManager.getInstance().getOneMessageByUniqueId(lease) == null, 30_000);
        for (String[] chat : new String[][] {{"u13800000001_u13800000002", "u13800000002", budget}, {"carol_u13800000001", "carol", lease}}) {
            List<String> kept = app.servers.getChats().messages(chat[0]);
            long seq = IntStream.range(0, kept.size()).filter(i -> kept.get(i).contains(chat[2])).findFirst().getAsInt() + 1;
            assertTrue(chat[1] + "'s session still serves it", app.servers.getState().session(chat[0]).deletedBy(chat[1], seq));
            assertTrue("alice's session still serves it", MessageManager.getChatSessionResponse(chat[0], 1, 100).getMsgsList()
                    .stream().noneMatch(m -> m.getContent().contains(chat[2])));
        }
        AppHarness.waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 1, 30_000);
        assertEquals("notes.txt", ((ChatMessage) list.getAdapter().getItem(0)).getAttachment().getFilename());
        TextView footer = (TextView) list.getAdapter().getView(1, null, list);
        AppHarness.waitFor(() -> !manage.getString(R.string.loading).equals(footer.getText().toString()), 10_000);
        assertEquals(manage.getString(R.string.load_complete), footer.getText().toString());
    }
}
