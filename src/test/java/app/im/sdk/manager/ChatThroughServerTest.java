/*
 * Runs the app's own server discovery, login, send handler and receive parser against servers
 * started by StandInServers, with each other user on a plain Smack client made by client(). The
 * servers field and the clients list are shared with tearDown, which shuts down every client and
 * the app's connection, stops the servers and clears the static login settings and Glide tag
 * fields that would otherwise carry into the next test. Order matters: storage is mounted before
 * the discovery file is written, and discovery finishes before the login. A closing burst from
 * three peers checks that every message arrives and no peer is dropped.
 */
package app.im.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import com.bumptech.glide.request.target.ViewTarget;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import ak.application.AKApplication;
import ak.messaging.SendTextMsgHandler;
import app.im.Constants;
import app.im.module.ChatMessage;
import app.im.module.ServerConfig;
import app.utils.FileUtils;
import app.utils.InternetTimeManager;
import stub.server.StandInServers;

/**
 * Alice logs in with the app's own discovery and ConnectionManager against the stand-in servers;
 * her text goes out through the app's send handler to bob (a plain Smack client), and bob's reply
 * is parsed by the app's receive path. Then bob, erin and frank write to her at the same moment.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatThroughServerTest {

    /**
     * Assigned only once the test starts the servers, so tearDown checks it for null in case the
     * test fails before that.
     */
    private StandInServers servers;
    /**
     * Every connection made by client() is kept here so tearDown can close it even when an
     * assertion fails partway through.
     */
    private final List<XMPPTCPConnection> clients = new ArrayList<>();

    @After
    public void tearDown() {
        for (XMPPTCPConnection client : clients) {
            client.instantShutdown();
        }
        // Null when the test fails before reconnect has made the app's connection.
        if (ConnectionManager.getInstance().getConnection() != null) {
            ConnectionManager.getInstance().getConnection().instantShutdown();
        }
        if (servers != null) {
            servers.stop();
        }
        // The sandbox keeps static state between tests: leave no login behind, and let the next
        // AKApplication.onCreate set Glide's view tag again (once per process on a device).
        AppConfigManager.getInstance().getmLoginCfg().setServer(null);
        AppConfigManager.getInstance().setUsername(null);
        AppConfigManager.getInstance().setPassword(null);
        try {
            // The name picks the value: "tagId" is set to null and "isTagUsedAtLeastOnce" to
            // Boolean.FALSE.
            for (String name : new String[]{"tagId", "isTagUsedAtLeastOnce"}) {
                Field f = ViewTarget.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, "tagId".equals(name) ? null : Boolean.FALSE);
            }
        } catch (ReflectiveOperationException e) {
            // A field that cannot be found or set fails the teardown instead of being skipped
            // silently.
            throw new AssertionError(e);
        }
    }

    /** The app's storage root, as its start finds it with external storage mounted. */
    private static void mountStorage() throws Exception {
        // Polls every 20 ms for at most 10 seconds for appDataSubPath to be set, then goes on even
        // if it is still null.
        long end = System.currentTimeMillis() + 10_000;
        while (Constants.appDataSubPath == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The state must read "mounted" before initRootPath is invoked below, since that method is
        // what picks the root.
        ShadowEnvironment.setExternalStorageState("mounted");
        // initRootPath is private, so it is called by reflection on the running application, which
        // the test first asserts is an AKApplication.
        Method init = AKApplication.class.getDeclaredMethod("initRootPath");
        init.setAccessible(true);
        init.invoke(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aliceAndBobChatThroughTheServer() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AKApplication);
        InternetTimeManager.getInstance().initInternetTime(System.currentTimeMillis());
        // start() returns the running servers, which go into the field for tearDown to stop.
        servers = new StandInServers().start();
        servers.addUser("alice", "alice-pw");
        // Each password is the name plus "-pw", the same rule client() uses to log them in.
        for (String name : new String[]{"bob", "erin", "frank"}) {
            servers.addUser(name, name + "-pw");
        }
        servers.makeFriends("alice", "bob");
        // These three properties are set before discovery and login, so they are already in place
        // when the app's connection is set up.
        System.setProperty("app.im.trustStore", servers.getTrustStoreFile().getPath());
        System.setProperty("app.im.trustStoreType", "PKCS12");
        System.setProperty("app.im.trustStorePassword", "standin");

        // FileUtils.getAppRootPath on the next line reads the root that mountStorage has just
        // initialised.
        mountStorage();
        File root = new File(FileUtils.getAppRootPath());
        root.mkdirs();
        // try-with-resources closes and flushes the one-line file before startDiscover reads it.
        try (FileWriter w = new FileWriter(new File(root, "discover_server.txt"))) {
            w.write(servers.discoveryKey() + "\n");
        }

        // discovery and login as the service runs them
        ServerConfig server = AppConfigManager.getInstance()
                .startDiscover(ServerConfig.getDiscoverUrl(), false, false).blockingFirst();
        // blockingFirst blocks until the discovery Observable emits its first ServerConfig.
        assertTrue(server.isEffective());
        AppConfigManager.getInstance().getmLoginCfg().setServer(server);
        AppConfigManager.getInstance().setUsername("alice");
        AppConfigManager.getInstance().setPassword("alice-pw");
        // Runs only after the server, username and password above are set.
        ConnectionManager.getInstance().reconnect(true);

        XMPPTCPConnection alice = ConnectionManager.getInstance().getConnection();
        assertTrue(ConnectionManager.getInstance().isEffective());
        assertTrue(alice.isSecureConnection());
        // The bare JID confirms that the login used alice's account on the servers' domain.
        assertEquals("alice@" + servers.getDomain(), alice.getUser().asBareJid().toString());

        // Capacity 4: if it were full, add would throw IllegalStateException on Smack's receiving
        // thread.
        BlockingQueue<ChatMessage> aliceGot = new ArrayBlockingQueue<>(4);
        // Each chat stanza goes through MessageManager.parseSingleChatMessage, the app's receive
        // path, before it is queued.
        StanzaListener toApp = p -> aliceGot.add(MessageManager.parseSingleChatMessage(p, false));
        alice.addSyncStanzaListener(toApp, MessageTypeFilter.CHAT);

        XMPPTCPConnection bob = client("bob");
        BlockingQueue<Message> bobGot = new ArrayBlockingQueue<>(4);
        bob.addSyncStanzaListener(p -> bobGot.add((Message) p), MessageTypeFilter.CHAT);

        // alice -> bob through the app's send handler
        ChatMessage out = new ChatMessage();
        out.setUniqueId("m-1");
        out.setWith("bob@" + servers.getDomain());
        out.setChatType("single");
        out.setType("text");
        out.setSecurity("plain");
        out.setDestroy("never_burn");
        out.setTimestamp(String.valueOf(System.currentTimeMillis()));
        out.setContent("hello bob");
        // The callback does nothing, so the test learns the outcome only from bob's queue, which
        // it waits on for up to 10 seconds; poll returns null on timeout, and assertNotNull
        // catches that.
        new SendTextMsgHandler(out, false, (m, r) -> { }).execute();
        Message atBob = bobGot.poll(10, TimeUnit.SECONDS);
        assertNotNull(atBob);
        assertEquals("hello bob", atBob.getBody());
        assertEquals("alice@" + servers.getDomain(), atBob.getFrom().asBareJid().toString());
        // The app tags a chat text with the Jive property message.prop.type set to
        // message.prop.type.chat.
        assertEquals("message.prop.type.chat", JivePropertiesManager.getProperty(atBob, "message.prop.type"));

        // bob -> alice, read by the app's receive path
        Message reply = new Message(JidCreate.entityBareFrom("alice@" + servers.getDomain()), Message.Type.chat);
        // The reply carries the same Jive properties as an app message, and m-2 serves as both its
        // stanza id and its message.prop.id, so the app's parser reads it like one of its own.
        reply.setStanzaId("m-2");
        reply.setBody("hi alice");
        JivePropertiesManager.addProperty(reply, "message.prop.type", "message.prop.type.chat");
        JivePropertiesManager.addProperty(reply, "message.prop.id", "m-2");
        JivePropertiesManager.addProperty(reply, "message.prop.chattype", "single");
        JivePropertiesManager.addProperty(reply, "message.prop.security", "plain");
        JivePropertiesManager.addProperty(reply, "message.prop.timestamp", String.valueOf(System.currentTimeMillis()));
        JivePropertiesManager.addProperty(reply, "message.prop.with", "alice@" + servers.getDomain());
        bob.sendStanza(reply);
        ChatMessage atAlice = aliceGot.poll(10, TimeUnit.SECONDS);
        assertNotNull(atAlice);
        assertEquals("hi alice", atAlice.getContent());
        // The parser sets the direction and the peer's bare JID itself; the reply sets neither
        // value in this form.
        assertEquals("recv_message", atAlice.getDir());
        assertEquals("bob@" + servers.getDomain(), atAlice.getWith());

        // bob, erin and frank write to alice at the same moment, round after round: each stays
        // connected and every message reaches her
        Set<String> got = ConcurrentHashMap.newKeySet();
        // The parsing listener is swapped for one that only records stanza ids; as a Set it counts
        // each distinct id once.
        alice.removeSyncStanzaListener(toApp);
        alice.addSyncStanzaListener(p -> got.add(p.getStanzaId()), MessageTypeFilter.CHAT);
        XMPPTCPConnection[] peers = {bob, client("erin"), client("frank")};
        // Three parties: no round starts until all three sender threads reach await, so their
        // sends overlap. A 30-second wait that runs out throws, and the exception is wrapped
        // below.
        CyclicBarrier together = new CyclicBarrier(peers.length);
        List<Thread> senders = new ArrayList<>();
        for (XMPPTCPConnection peer : peers) {
            senders.add(new Thread(() -> {
                try {
                    // 10 rounds of 20 messages from each of 3 peers gives 600, the count awaited
                    // below.
                    for (int round = 0; round < 10; round++) {
                        together.await(30, TimeUnit.SECONDS);
                        for (int n = 0; n < 20; n++) {
                            Message m = new Message(alice.getUser().asEntityBareJid(), Message.Type.chat);
                            m.setBody("hi alice, " + round + "-" + n);
                            JivePropertiesManager.addProperty(m, "message.prop.type", "message.prop.type.chat");
                            peer.sendStanza(m);
                        }
                    }
                } catch (Exception e) {
                    // This ends only the sender thread. The test then fails through the count of
                    // 600 not being reached.
                    throw new AssertionError(e);
                }
            }));
        }
        for (Thread sender : senders) {
            sender.start();
        }
        // join only means every send has been handed to Smack, so delivery is polled for
        // separately below.
        for (Thread sender : senders) {
            sender.join();
        }
        // Polls every 50 ms for up to 30 seconds until 600 distinct ids have arrived.
        for (long end = System.currentTimeMillis() + 30_000; got.size() < 600 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertEquals(600, got.size());
        for (XMPPTCPConnection peer : peers) {
            // Each peer must still be connected after the burst.
            assertTrue(peer.isConnected());
        }
    }

    /** A user of the stand-in on a plain Smack client, logged in over TLS. */
    private XMPPTCPConnection client(String name) throws Exception {
        // Domain, host, port and SSL context all come from the servers. SecurityMode.required
        // makes connect fail unless TLS is set up.
        XMPPTCPConnection client = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(servers.getDomain())
                .setHostAddress(java.net.InetAddress.getByName(servers.getHost()))
                .setPort(servers.getXmppPort())
                .setCustomSSLContext(servers.clientSslContext())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setUsernameAndPassword(name, name + "-pw")
                .build());
        // Registered before connecting, so tearDown closes it even if connect or login throws.
        clients.add(client);
        client.connect().login();
        return client;
    }
}
