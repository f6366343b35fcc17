package app.im.module;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.utils.Logger;

/**
 * Checks the certificate chain of one server (url) against the platform's trusted certificate
 * authorities and, when that fails, against the extra certificates the app trusts. The extra
 * certificates are the trust anchors of a KeyStore file named by the system property
 * {@code app.im.trustStore} (type from {@code app.im.trustStoreType}, default the platform's
 * KeyStore type; password from {@code app.im.trustStorePassword}, may be absent); without it the
 * JVM's {@code javax.net.ssl.trustStore} (with its type and password properties) is used, if set.
 * A chain is accepted when either of the two accepts it.
 */
public class CertTrustManager implements X509TrustManager {

    private static final String TAG = "CertTrustManager";

    /**
     * 额外信任证书库的路径（系统属性）
     */
    private static final String TRUST_STORE_KEY = "app.im.trustStore";

    private static final String TRUST_STORE_TYPE_KEY = "app.im.trustStoreType";

    private static final String TRUST_STORE_PASSWORD_KEY = "app.im.trustStorePassword";

    private final URL url;

    private final X509TrustManager platformTrustManager;

    private final X509TrustManager extraTrustManager;

    /**
     * Throws CertificateException when the platform trust store or the configured extra trust
     * store can't be loaded.
     */
    public CertTrustManager(URL url) throws CertificateException {
        this.url = url;
        this.platformTrustManager = loadTrustManager(null);
        String path = System.getProperty(TRUST_STORE_KEY);
        String type = System.getProperty(TRUST_STORE_TYPE_KEY);
        String password = System.getProperty(TRUST_STORE_PASSWORD_KEY);
        if (path == null || path.length() == 0) {
            path = System.getProperty("javax.net.ssl.trustStore");
            type = System.getProperty("javax.net.ssl.trustStoreType");
            password = System.getProperty("javax.net.ssl.trustStorePassword");
        }
        if (path == null || path.length() == 0) {
            this.extraTrustManager = null;
        } else {
            this.extraTrustManager = loadTrustManager(loadKeyStore(path, type, password));
        }
    }

    private static KeyStore loadKeyStore(String path, String type, String password) throws CertificateException {
        if (type == null || type.length() == 0) {
            type = KeyStore.getDefaultType();
        }
        InputStream in = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(type);
            in = new FileInputStream(path);
            keyStore.load(in, password == null ? null : password.toCharArray());
            return keyStore;
        } catch (Exception e) {
            throw new CertificateException("can not load trust store " + path, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * The X509TrustManager of the given trust anchors; null stands for the platform's own.
     */
    private static X509TrustManager loadTrustManager(KeyStore keyStore) throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (Exception e) {
            throw new CertificateException("can not init trust manager", e);
        }
        throw new CertificateException("no X509TrustManager");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            platformTrustManager.checkClientTrusted(chain, authType);
        } catch (CertificateException e) {
            if (extraTrustManager == null) {
                throw e;
            }
            extraTrustManager.checkClientTrusted(chain, authType);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            platformTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            if (extraTrustManager == null) {
                Logger.w(TAG, "server certificate of " + url + " not trusted:" + e.getMessage());
                throw e;
            }
            try {
                extraTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException extraException) {
                Logger.w(TAG, "server certificate of " + url + " not trusted:" + extraException.getMessage());
                throw e;
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> issuers = new ArrayList<>(Arrays.asList(platformTrustManager.getAcceptedIssuers()));
        if (extraTrustManager != null) {
            issuers.addAll(Arrays.asList(extraTrustManager.getAcceptedIssuers()));
        }
        return issuers.toArray(new X509Certificate[0]);
    }
}
