package ak.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.RequestBody;
import okio.Buffer;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ak.crypto.Md5Util;
import ak.event.ChatMessageSavedEvent;
import ak.im.AppHarness;
import ak.im.ui.activity.ImageGridViewActivity;
import ak.im.ui.activity.ImageSelectPreviewActivity;
import app.im.R;
import app.im.module.ChatMessage;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.MessageManager;
import app.net.ProgressRequestBody;
import app.utils.EventBusUtils;
import app.utils.FileUtils;
import app.utils.StringUtils2;
import stub.server.StandInState;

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
    /**
     * Kept in a field so the after-method can shut the peer down even when an assertion fails
     * first.
     */
    private XMPPTCPConnection bob;

    @Before
    public void startServers() throws Exception {
        app = new AppHarness();
    }

    @After
    public void stop() {
        // Null in tests that never create a peer, such as the picker tests.
        if (bob != null) {
            bob.instantShutdown();
        }
        app.stop();
    }

    @Test
    public void aliceSendsAFileThatBobDownloads() throws Exception {
        app.loginToMain("13800000001", "alice-pw");
        String domain = app.servers.getDomain();
        // The peer account is created on the server after the app's login, and makeFriends links
        // the two accounts there.
        app.servers.addUser("u13800000002", "bob-pw");
        app.servers.makeFriends("u13800000001", "u13800000002");
        bob = app.peer("u13800000002", "bob-pw");
        // Capacity four leaves room for the one expected stanza; add throws if the queue is ever
        // full.
        BlockingQueue<Message> bobGot = new ArrayBlockingQueue<>(4);
        // The CHAT type filter means only chat messages reach the listener, so the cast to Message
        // holds.
        bob.addSyncStanzaListener(p -> bobGot.add((Message) p), MessageTypeFilter.CHAT);

        byte[] bytes = "minutes of the meeting\n".getBytes(StandardCharsets.UTF_8);
        File file = new File(FileUtils.getAppRootPath(), "minutes.txt");
        Files.write(file.toPath(), bytes);
        // Only builds the message for a one-to-one chat; nothing is sent until the saved event
        // below is posted.
        ChatMessage msg = MessageManager.getInstance().generateOneFileMessage(file.getPath(),
                "u13800000002@" + domain, "single", "never_burn", "", null, false);
        // The id returned by saveIMMessage is set on the message before the event is posted, so
        // the announced message carries it.
        msg.setId(String.valueOf(MessageManager.getInstance().saveIMMessage(msg)));
        // Posting this event is the only step in the test that starts the upload and send.
        EventBusUtils.sendEvent(new ChatMessageSavedEvent(msg));

        // Waits up to 30 seconds; a null result means the message did not reach the peer in time.
        Message atBob = AppHarness.poll(bobGot, 30_000);
        assertNotNull("file message reached bob", atBob);
        assertEquals("u13800000001@" + domain, atBob.getFrom().asBareJid().toString());
        assertEquals("file", JivePropertiesManager.getProperty(atBob, "message.prop.ctrl.msgtype"));
        assertEquals("plain", JivePropertiesManager.getProperty(atBob, "message.prop.security"));
        // The body is attachment JSON; its key names the object in the file store, and the key
        // itself is the assertion message so a mismatch prints it.
        JSONObject attachment = JSONObject.parseObject(atBob.getBody());
        String key = attachment.getString("key");
        assertTrue(key, key.startsWith("chat_") && key.endsWith("_minutes.txt"));
        assertNotNull(app.servers.getState().file(key));
        // Size is compared as a string: "minutes of the meeting" plus its newline is 23 UTF-8
        // bytes, so "23".
        assertEquals(String.valueOf(bytes.length), attachment.getString("size"));

        // Downloads from the public prefix plus the key, trusting the harness SSL context, and the
        // bytes must equal those written.
        HttpsURLConnection get = (HttpsURLConnection) new URL(app.servers.getDownloadUrlPrefix() + key).openConnection();
        get.setSSLSocketFactory(app.servers.clientSslContext().getSocketFactory());
        try (InputStream in = get.getInputStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }

        // an upload body written a second time (a retried request) sends the file again
        ProgressRequestBody<Object> upload = new ProgressRequestBody<>(RequestBody.create(null, bytes), null);
        for (int i = 0; i < 2; i++) {
            // A fresh buffer on each pass keeps the two writes apart, so the second pass alone
            // must hold the full file again.
            Buffer sent = new Buffer();
            upload.writeTo(sent);
            assertArrayEquals(bytes, sent.readByteArray());
        }
    }

    /**
     * In security mode she sends bob, whose app version she has not learnt, a file: the store holds
     * it encrypted, and bob's keys read the message and then the stored file.
     */
    @Test
    @Config(instrumentedPackages = "ak.messaging.SendFileTest.FourthProcess")
    public void encryptedFileIsStoredEncryptedForBobToDecrypt() throws Exception {
        // All server-side setup (accounts, private setting, key binding, friendship) is done
        // before loginAs, the first step that touches the app.
        String alice = "u13800000001";
        StandInState.Account aliceAccount = app.servers.addUser(alice, "alice-pw");
        aliceAccount.privateSettings.put("securityModeAutoClose", "false");
        app.servers.bindSoftKey(alice, "SW0001", Md5Util.MD5Encode(StringUtils2.getDefaultPasscode()), "off");
        StandInState.Account bobAccount = app.servers.addUser("u13800000002", "bob-pw");
        app.servers.makeFriends(alice, "u13800000002");
        app.loginAs("13800000001", "alice-pw");
        bob = app.peer("u13800000002", "bob-pw");
        BlockingQueue<Message> bobGot = new ArrayBlockingQueue<>(4);
        bob.addSyncStanzaListener(p -> bobGot.add((Message) p), MessageTypeFilter.CHAT);

        byte[] bytes = "minutes of the meeting\n".getBytes(StandardCharsets.UTF_8);
        File file = new File(FileUtils.getAppRootPath(), "minutes.txt");
        Files.write(file.toPath(), bytes);
        ChatMessage msg = MessageManager.getInstance().generateOneFileMessage(file.getPath(),
                StringUtils2.getJidByName("u13800000002"), "single", "never_burn", "", null, false);
        // The message must come out of generation already marked "encryption"; otherwise the rest
        // of the test would only check a plain send.
        assertEquals("encryption", msg.getSecurity());
        msg.setId(String.valueOf(MessageManager.getInstance().saveIMMessage(msg)));
        EventBusUtils.sendEvent(new ChatMessageSavedEvent(msg));
        Message atBob = AppHarness.poll(bobGot, 30_000);
        assertNotNull("file message reached bob", atBob);

        // The peer's private keys come from its server-side account through the harness, not from
        // a second app instance.
        AKeyManager bobKeys = AppHarness.keysOf(bobAccount);
        // The sender is rebuilt as a User carrying her public key bundle, which decryptSingle
        // takes alongside the received message.
        User aliceUser = new User();
        aliceUser.setName(alice);
        aliceUser.setJID(StringUtils2.getJidByName(alice));
        aliceUser.setmPubKeyBundle(aliceAccount.publicKeys());
        // receivedFrom turns the raw stanza into the ChatMessage form that decryptSingle takes.
        ChatMessage received = AppHarness.receivedFrom(aliceUser, atBob);
        // The first element of the decrypted result is the attachment JSON, whose key locates the
        // stored object.
        String key = JSONObject.parseObject(bobKeys.decryptSingle(aliceUser, received, null, null)[0]).getString("key");
        File stored = new File(FileUtils.getAppRootPath(), "stored.encr");
        // The stored bytes are copied to a local file because newDecryptFile works from paths.
        Files.write(stored.toPath(), app.servers.getState().file(key).bytes);
        File read = new File(FileUtils.getAppRootPath(), "read.txt");
        // The message key and IV carried by the received message decrypt the file, and the output
        // must match the original 23 bytes.
        bobKeys.newDecryptFile(stored.getPath(), read.getPath(), received.getMessageKey(), received.getMessageIV());
        assertArrayEquals(bytes, Files.readAllBytes(read.toPath()));
    }

    /** In the picture picker without storage access, Preview asks her to choose pictures first. */
    @Test
    @Config(instrumentedPackages = "ak.messaging.SendFileTest.SecondProcess")
    public void picturePreviewWithoutStorageAccessAsksToChoose() throws Exception {
        app.loginToMain("13800000001", "alice-pw");
        // Storage access is never granted here, so no picture is chosen when Preview is pressed.
        ImageGridViewActivity picker = Robolectric.buildActivity(ImageGridViewActivity.class).setup().get();
        // Lets pending main-looper work from setup run before the click.
        AppHarness.idle();
        picker.findViewById(R.id.image_btn_right_lh).performClick();
        assertEquals(picker.getString(R.string.choose_and_picture_preview), ShadowToast.getTextOfLatestToast());
    }

    /**
     * She picks a picture, opens the preview and comes back without sending: the picture is still
     * chosen, and confirming hands it on.
     */
    @Test
    @Config(instrumentedPackages = "ak.messaging.SendFileTest.ThirdProcess")
    public void pictureStaysChosenAfterThePreview() throws Exception {
        app.loginToMain("13800000001", "alice-pw");
        File photo = new File(FileUtils.getAppRootPath(), "harbour.png");
        // A real 64 by 64 PNG is written, so the path the provider lists points at a decodable
        // picture.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The provider's static list is what every query returns, so adding the path here is what
        // makes the picture visible.
        Pictures.paths.add(photo.getPath());
        // Registered under the MediaStore authority, so the picker's media queries reach Pictures.
        Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
        // Granting read access is what separates this test from the one expecting the toast.
        shadowOf(app.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        ActivityController<ImageGridViewActivity> picker = Robolectric.buildActivity(ImageGridViewActivity.class).setup();
        GridView cells = picker.get().findViewById(R.id.image_grid_view);
        // The grid loads asynchronously; one cell matches the single listed path.
        AppHarness.waitFor(() -> cells.getAdapter() != null && cells.getAdapter().getCount() == 1, 20_000);
        // Clicking the cell's image selects the picture before Preview is pressed.
        cells.getAdapter().getView(0, null, cells).findViewById(R.id.id_item_image).performClick();
        picker.get().findViewById(R.id.image_btn_right_lh).performClick();
        Intent preview = AppHarness.waitForStartedActivity(picker.get(), ImageSelectPreviewActivity.class, 10_000);
        // Pausing and stopping the picker mirrors it going to the background while the preview is
        // in front.
        picker.pause().stop();
        // The preview's back button leaves without sending anything.
        Robolectric.buildActivity(ImageSelectPreviewActivity.class, preview).setup().get()
                .findViewById(R.id.title_back_btn).performClick();
        // Restart and resume bring the picker back to the front, as returning from the preview
        // does.
        picker.restart().resume();
        // A fixed three-second wait, polled through waitFor, gives work started by resuming time
        // to run before confirming.
        long settled = System.currentTimeMillis() + 3_000;
        AppHarness.waitFor(() -> System.currentTimeMillis() > settled, 10_000);

        picker.get().findViewById(R.id.button_confirm).performClick();
        // Confirm finishes the picker with a result, so the result intent is read only once it is
        // finishing.
        AppHarness.waitFor(picker.get()::isFinishing, 20_000);
        // The chosen paths come back as the imageUrl string list, and exactly one must remain.
        List<String> picked = shadowOf(picker.get()).getResultIntent().getStringArrayListExtra("imageUrl");
        assertEquals(1, picked.size());
    }

    /** The device's picture store, listing these files. */
    public static class Pictures extends ContentProvider {
        /**
         * Static and shared: tests fill it before the provider is queried, and query reads it on
         * every call.
         */
        static final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns one DATA column with a row per listed path, whatever the
            // projection, selection or order.
            MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String path : paths) {
                rows.addRow(new Object[]{path});
            }
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert and getType give null, and delete and update report
            // zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
