package ak.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.net.ssl.HttpsURLConnection;

import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.event.ChatMessageSavedEvent;
import ak.im.AppHarness;
import app.im.module.ChatMessage;
import app.im.sdk.manager.MessageManager;
import app.utils.EventBusUtils;
import app.utils.FileUtils;

/**
 * Alice, logged in through the launcher, sends a file to her friend bob (a plain Smack client) as
 * the chat screen does: the message is generated, saved and announced, the core service's
 * SendFileMsgHandler asks an upload token, posts the file to the file store and sends the chat
 * message naming the stored key; bob downloads the same bytes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.MountedStorage.class)
public class SendFileTest {

    private AppHarness app;
    private XMPPTCPConnection bob;

    @Before
    public void startServers() throws Exception {
        app = new AppHarness();
    }

    @After
    public void stop() {
        if (bob != null) {
            bob.instantShutdown();
        }
        app.stop();
    }

    @Test
    public void aliceSendsAFileThatBobDownloads() throws Exception {
        app.loginToMain("13800000001", "alice-pw");
        String domain = app.servers.getDomain();
        app.servers.addUser("u13800000002", "bob-pw");
        app.servers.makeFriends("u13800000001", "u13800000002");
        bob = app.peer("u13800000002", "bob-pw");
        BlockingQueue<Message> bobGot = new ArrayBlockingQueue<>(4);
        bob.addSyncStanzaListener(p -> bobGot.add((Message) p), MessageTypeFilter.CHAT);

        byte[] bytes = "minutes of the meeting\n".getBytes(StandardCharsets.UTF_8);
        File file = new File(FileUtils.getAppRootPath(), "minutes.txt");
        Files.write(file.toPath(), bytes);
        ChatMessage msg = MessageManager.getInstance().generateOneFileMessage(file.getPath(),
                "u13800000002@" + domain, "single", "never_burn", "", null, false);
        msg.setId(String.valueOf(MessageManager.getInstance().saveIMMessage(msg)));
        EventBusUtils.sendEvent(new ChatMessageSavedEvent(msg));

        Message atBob = AppHarness.poll(bobGot, 30_000);
        assertNotNull("file message reached bob", atBob);
        assertEquals("u13800000001@" + domain, atBob.getFrom().asBareJid().toString());
        assertEquals("file", JivePropertiesManager.getProperty(atBob, "message.prop.ctrl.msgtype"));
        assertEquals("plain", JivePropertiesManager.getProperty(atBob, "message.prop.security"));
        JSONObject attachment = JSONObject.parseObject(atBob.getBody());
        String key = attachment.getString("key");
        assertTrue(key, key.startsWith("chat_") && key.endsWith("_minutes.txt"));
        assertNotNull(app.servers.getState().file(key));
        assertEquals(String.valueOf(bytes.length), attachment.getString("size"));

        HttpsURLConnection get = (HttpsURLConnection) new URL(app.servers.getDownloadUrlPrefix() + key).openConnection();
        get.setSSLSocketFactory(app.servers.clientSslContext().getSocketFactory());
        try (InputStream in = get.getInputStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }
}
