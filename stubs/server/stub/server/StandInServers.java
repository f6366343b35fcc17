// Stands in for: the app's servers as a whole (XMPP server, HTTPS app server with discovery,
// file store), started and stopped by the tests.
package stub.server;

import com.asim.protobuf.Akeychat;

import java.io.File;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import stub.server.http.AppHttpsServer;
import stub.server.xmpp.ChatRelay;
import stub.server.xmpp.XmppStandIn;

/**
 * Test fixture: {@link #start()} makes the test certificate and starts the XMPP stand-in and the
 * HTTPS stand-in (app server and file store) on 127.0.0.1, each on a free port; {@link #stop()}
 * ends both. Point the app at {@link #discoveryKey()} ("127.0.0.1:<https port>"): its discovery
 * reads https://<key>/app/get_server_https, whose document points XMPP, the app server and the
 * file store at these servers.
 */
public final class StandInServers {

    public static final String DEFAULT_DOMAIN = "standin.test";

    private final String domain;
    private final StandInState state;
    private TestCertificate certificate;
    private XmppStandIn xmpp;
    private AppHttpsServer https;

    public StandInServers() {
        this(DEFAULT_DOMAIN);
    }

    public StandInServers(String domain) {
        this.domain = domain;
        this.state = new StandInState(domain);
    }

    public StandInServers start() throws Exception {
        certificate = TestCertificate.shared(domain);
        xmpp = new XmppStandIn(state);
        xmpp.start(certificate.getKeyStoreFile(), TestCertificate.PASSWORD);
        https = new AppHttpsServer(state, new AppHttpsServer.Accounts() {
            @Override
            public void create(String username, String password) throws Exception {
                xmpp.addAccount(username, password);
            }

            @Override
            public void changePassword(String username, String password) throws Exception {
                xmpp.changePassword(username, password);
            }
        });
        https.start(certificate.serverContext(), xmpp.getPort());
        return this;
    }

    public void stop() {
        if (https != null) {
            https.stop();
            https = null;
        }
        if (xmpp != null) {
            xmpp.stop();
            xmpp = null;
        }
    }

    // ------------------------------------------------------------------ users and data

    /** Adds a user who can log in (XMPP account, key bundle, public info). */
    public StandInState.Account addUser(String username, String password) throws Exception {
        StandInState.Account account = state.addAccount(username, password);
        xmpp.addAccount(username, password);
        return account;
    }

    /**
     * Gives the user a bound soft key ("akey.sw_" + serial), as the key's own binding leaves it on
     * the server: the passcode's MD5 digest and the passcode switch ("on" or "off").
     */
    public StandInState.KeyBinding bindSoftKey(String username, String serial, String passcodeMd5, String securitySwitch) {
        StandInState.KeyBinding key = new StandInState.KeyBinding();
        key.sn = "akey.sw_" + serial;
        key.keyType = "akey.sw";
        key.passcode = passcodeMd5;
        key.securitySwitch = securitySwitch;
        state.keyBindings.put(username, key);
        return key;
    }

    /** Makes two users friends: in each other's friend list and roster ("both"). */
    public void makeFriends(String a, String b) throws Exception {
        state.makeFriends(a, b);
        xmpp.addRosterPair(a, b);
    }

    /** Adds a group (owner first member, then the others), kept by the app's group sync. */
    public StandInState.Group addGroup(String name, String subject, String owner, String... members) {
        StandInState.Group g = state.addGroup(name, subject, owner);
        for (String m : members) {
            g.members.add(m);
        }
        return g;
    }

    /** Drops the user's XMPP sessions (their sockets close, as when the network goes away). */
    public void kick(String username) {
        xmpp.kick(username);
    }

    /** Announces the state's licence terms to the user (a presence; dropped when offline). */
    public void pushLicense(String username) throws Exception {
        xmpp.getAppIqs().pushLicense(username);
    }

    /** Publishes articles in the channel in one message, each as title, digest and cover (a stored file's key, or ""): kept in its history and sent to its followers. */
    public List<Akeychat.Article> publishArticle(String innerId, String... titleDigestCover) throws Exception {
        return xmpp.getAppIqs().publishArticle(innerId, titleDigestCover);
    }

    /**
     * Asks the user's client for its logs written between the two times (milliseconds or
     * "yyyy-MM-dd HH:mm:ss"); the client reports the result with this collect id.
     */
    public void collectLogs(String username, String collectId, String startTime, String endTime) throws Exception {
        xmpp.getAppIqs().collectLogs(username, collectId, startTime, endTime);
    }

    /**
     * Puts an app package into the file store and offers it as the newest build of that version,
     * announced with this md5 (the package's own, or another to model a tampered download).
     */
    public StandInState.AppRelease publishApp(String version, byte[] apk, String md5) {
        String key = "app-" + version + ".apk";
        state.putFile(new StandInState.StoredFile(key, apk, "application/vnd.android.package-archive"));
        StandInState.AppRelease release = new StandInState.AppRelease(version, key, md5);
        state.setAppRelease(release);
        return release;
    }

    public StandInState getState() {
        return state;
    }

    // ------------------------------------------------------------------ addresses

    public String getDomain() {
        return domain;
    }

    public String getHost() {
        return "127.0.0.1";
    }

    public int getXmppPort() {
        return xmpp.getPort();
    }

    public int getHttpsPort() {
        return https.getPort();
    }

    /** The discovery key the app takes as "host:port": "127.0.0.1:<https port>". */
    public String discoveryKey() {
        return getHost() + ":" + getHttpsPort();
    }

    /** https://127.0.0.1:<port>/app/get_server_https */
    public String discoveryUrl() {
        return https.baseUrl() + "/app/get_server_https";
    }

    /** The discovery document as JSON text (what ServerConfig.loads parses). */
    public String discoveryDocument() {
        return https.discoveryDocument().toJSONString();
    }

    public String getUploadUrl() {
        return https.uploadUrl();
    }

    public String getDownloadUrlPrefix() {
        return https.downloadUrlPrefix();
    }

    /** The latest SMS code the server "sent" to this phone number (sign-up, password reset, security phone). */
    public String lastSmsCode(String phone) {
        String code = https.lastSmsCode(phone);
        return code != null ? code : xmpp.getAppIqs().lastSmsCode(phone);
    }

    /** Chat messages kept per session and the receipts clients sent to the server. */
    public ChatRelay getChats() {
        return xmpp.getChats();
    }

    // ------------------------------------------------------------------ trust

    public TestCertificate getCertificate() {
        return certificate;
    }

    /** A PKCS12 trust store holding only the stand-ins' certificate (password "standin"). */
    public File getTrustStoreFile() {
        return certificate.getTrustStoreFile();
    }

    public X509TrustManager trustManager() throws Exception {
        return certificate.trustManager();
    }

    public SSLContext clientSslContext() throws Exception {
        return certificate.clientContext();
    }

    /**
     * Makes the JVM's default trust (javax.net.ssl.trustStore) the stand-ins' certificate, for
     * client code that trusts the platform's default trust managers (under Robolectric these are
     * Conscrypt's, which read this setting). The certificate is the same for every start in the
     * JVM; call this before the first TLS connection, as the default may be cached.
     */
    public void trustByDefault() {
        System.setProperty("javax.net.ssl.trustStore", certificate.getTrustStoreFile().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", TestCertificate.PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }
}
