// Stands in for: the TLS certificate of the app's servers (XMPP server and HTTPS app server).
package stub.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A self-signed test certificate made by running the JDK's keytool into a temporary folder: the
 * subject alternative names cover the XMPP domain, conference.<domain> and 127.0.0.1. The folder
 * holds the server's key store (JKS, as Vysper loads it) and a trust store (PKCS12) that holds
 * only the certificate. One certificate per domain serves the whole JVM ({@link #shared}), so a
 * trust setting made once (javax.net.ssl.trustStore) holds for every start of the servers; the
 * folder is removed when the JVM ends.
 */
public final class TestCertificate {

    public static final String PASSWORD = "standin";
    private static final String ALIAS = "standin";

    private final File dir;
    private final File keyStoreFile;
    private final File trustStoreFile;
    private final KeyStore keyStore;
    private final KeyStore trustStore;
    private final X509Certificate certificate;

    private TestCertificate(File dir, File keyStoreFile, File trustStoreFile, KeyStore keyStore,
                            KeyStore trustStore, X509Certificate certificate) {
        this.dir = dir;
        this.keyStoreFile = keyStoreFile;
        this.trustStoreFile = trustStoreFile;
        this.keyStore = keyStore;
        this.trustStore = trustStore;
        this.certificate = certificate;
    }

    private static final Map<String, TestCertificate> SHARED = new HashMap<>();

    /** The JVM's certificate for this domain, made on first use. */
    public static synchronized TestCertificate shared(String domain) throws Exception {
        TestCertificate c = SHARED.get(domain);
        if (c == null) {
            c = create(domain);
            final TestCertificate made = c;
            Runtime.getRuntime().addShutdownHook(new Thread(made::delete));
            SHARED.put(domain, c);
        }
        return c;
    }

    private static TestCertificate create(String domain) throws Exception {
        File dir = Files.createTempDirectory("standin-cert").toFile();
        File keyStoreFile = new File(dir, "server.jks");
        File certFile = new File(dir, "server.crt");
        File trustStoreFile = new File(dir, "trust.p12");
        String keytool = new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath();
        String san = "SAN=dns:" + domain + ",dns:conference." + domain + ",dns:localhost,ip:127.0.0.1";
        run(keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=" + domain, "-ext", san,
                "-keystore", keyStoreFile.getPath(), "-storetype", "JKS",
                "-storepass", PASSWORD, "-keypass", PASSWORD);
        run(keytool, "-exportcert", "-rfc", "-alias", ALIAS, "-keystore", keyStoreFile.getPath(),
                "-storetype", "JKS", "-storepass", PASSWORD, "-file", certFile.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", ALIAS, "-file", certFile.getPath(),
                "-keystore", trustStoreFile.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);

        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(trustStoreFile)) {
            trustStore.load(in, PASSWORD.toCharArray());
        }
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(ALIAS);
        return new TestCertificate(dir, keyStoreFile, trustStoreFile, keyStore, trustStore, certificate);
    }

    private static void run(String... command) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        for (String c : command) {
            cmd.add(c);
        }
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
            throw new IOException("keytool failed: " + new String(out));
        }
    }

    /** The server's key store (JKS, password {@link #PASSWORD}). */
    public File getKeyStoreFile() {
        return keyStoreFile;
    }

    /** A PKCS12 trust store holding only the certificate (password {@link #PASSWORD}). */
    public File getTrustStoreFile() {
        return trustStoreFile;
    }

    public KeyStore getTrustStore() {
        return trustStore;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /** A trust manager that trusts the certificate alone. */
    public X509TrustManager trustManager() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        return (X509TrustManager) tmf.getTrustManagers()[0];
    }

    /** A client SSLContext that trusts the certificate alone. */
    public SSLContext clientContext() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new javax.net.ssl.TrustManager[]{trustManager()}, null);
        return context;
    }

    /** The server's SSLContext, with the certificate's private key. */
    public SSLContext serverContext() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void delete() {
        try (Stream<java.nio.file.Path> walk = Files.walk(dir.toPath())) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            // left for the system's temp cleaner
        }
    }
}
