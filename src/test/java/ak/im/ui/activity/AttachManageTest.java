package ak.im.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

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

import ak.event.ChatMessageSavedEvent;
import ak.im.AppHarness;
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
}
