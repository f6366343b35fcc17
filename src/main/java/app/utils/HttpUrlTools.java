/*
 * Builds HTTP and HTTPS connections, plain POST requests and OkHttp client builders whose TLS
 * setup is chosen per server URL by CertificateUtils.isNeedVerifyCertificate. Servers that need
 * verification get a TLSv1.2 (or TLS on older systems) context; the rest get an "SSL" context plus
 * the certHostsVerifier host check. Each path draws its trust manager from a static per-URL cache
 * of CertTrustManager objects, so repeated requests to the same URL reuse one manager. It also
 * offers a byte download with progress reporting, manual redirect handling for 301 and 302, and an
 * XMPP ping to test reachability.
 */
package app.utils;

import app.im.module.CertTrustManager;
import app.im.sdk.manager.ConnectionManager;
import app.net.AcceptLanguageInterceptor;
import app.net.AccessTokenInterceptor;
import ak.messaging.ReceiveProgressListener;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.ping.PingManager;

public class HttpUrlTools {

    // Checks the host name or IP address against the names in the server's certificate, as
    // OkHttp's default verifier does; installed for servers not marked by isNeedVerifyCertificate.
    static HostnameVerifier certHostsVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostName, SSLSession sslSession) {
            return OkHostnameVerifier.INSTANCE.verify(hostName, sslSession);
        }
    };

    /**
     * Created lazily on first use and keyed by the full URL, so two paths on the same host get
     * separate managers.
     */
    private static Map<URL, CertTrustManager> sslManagerCache;

    /**
     * Counts cache hits and is only used in the log line.
     */
    private static int cacheHitCount = 0;

    /**
     * Prefixes each line with a newline, so lines "a" and "b" give "\na\nb". On an IOException it
     * returns whatever was read before the failure.
     */
    public static String printResponse(HttpURLConnection connection) {
        String content = "";
        String tmp;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            while ((tmp = reader.readLine()) != null) {
                content += "\n" + tmp;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Returns the response lines joined with no separator, or "" (or the part read so far) if
     * anything throws, because every exception is caught here.
     */
    public static String sendHttpsPost(String url, String data) {
        String result = "";
        PrintWriter out = null;
        BufferedReader in = null;
        TrustManager[] trustManager = null;
        Logger.i("HttpURLTools", "https post url:" + url);
        Logger.i("HttpURLTools", "https post data:" + data);
        try {

            URL realUrl = new URL(url);

            // A prefix check, so only URLs starting with "https" take the custom TLS path; every
            // other URL goes through a plain URLConnection.
            if (url.startsWith("https")) {
                trustManager = new TrustManager[]{getTrustManager(realUrl)};
                boolean needVerifyCertificate = CertificateUtils.isNeedVerifyCertificate(realUrl);
                SSLContext sc;
                if (needVerifyCertificate) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        sc = SSLContext.getInstance("TLSv1.2");
                    } else {
                        sc = SSLContext.getInstance("TLS");
                    }
                } else {
                    sc = SSLContext.getInstance("SSL");
                }
                // A null key manager array means no client certificate is presented; only the
                // cached trust manager decides server trust.
                sc.init(null, trustManager, new java.security.SecureRandom());
                HttpsURLConnection conn = (HttpsURLConnection) realUrl.openConnection();
                conn.setSSLSocketFactory(sc.getSocketFactory());
                if (!needVerifyCertificate) {
                    conn.setHostnameVerifier(certHostsVerifier);
                }
                conn.setRequestProperty("accept", "*/*");
                conn.setRequestProperty("connection", "Keep-Alive");
                conn.setRequestProperty("user-agent",
                        "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                out = new PrintWriter(conn.getOutputStream());
                out.print(data);
                out.flush();
                in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = in.readLine()) != null) {
                    result += line;
                }
            } else {
                URLConnection conn = realUrl.openConnection();
                conn.setRequestProperty("accept", "*/*");
                conn.setRequestProperty("connection", "Keep-Alive");
                conn.setRequestProperty("user-agent",
                        "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                out = new PrintWriter(conn.getOutputStream());
                out.print(data);
                out.flush();
                in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = in.readLine()) != null) {
                    result += line;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Same as the four-argument overload with no progress listener.
     */
    public static byte[] getBytesFromHttpsUrl(String urlStr,int timeout,String token) {
            return getBytesFromHttpsUrl(urlStr,timeout,null,token);
    }

    /**
     * Returns null when opening or reading fails, because openConnectionFromUrl wraps errors in
     * RuntimeException and they are caught here.
     */
    public static byte[] getBytesFromHttpsUrl(String urlStr, int timeout,ReceiveProgressListener progress,String token) {


        byte[] result = null;
        try {
            HttpURLConnection connection = openConnectionFromUrl(urlStr,timeout,token);
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream outputStream = null;
            outputStream = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len = 0;
            int curLen = 0;
            // Can be -1 when the server sends no length, and the listener then gets that value as
            // the total.
            int totalLen = connection.getContentLength();
            while ((len = is.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
                curLen += len;
                if (progress != null) {
                    // Reports the running total after each read; for a 2500-byte body read in full
                    // chunks the calls are 1024, 2048, then 2500.
                    progress.onRecvProgress(curLen, totalLen);
                }
            }
            closeStream(is);
            outputStream.close();

            result = outputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns a connection whose response has already been requested, so callers read it with
     * getInputStream again. Every failure is rethrown as a RuntimeException.
     */
    public static HttpURLConnection openConnectionFromUrl(String path,int timeout,String token) {
        InputStream inStream = null;
        try {
            URL url = new URL(path);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            if (url.getProtocol().equals("https") && urlConnection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) urlConnection;
                boolean isNeedCert = CertificateUtils.isNeedVerifyCertificate(url);
                httpsConnection.setSSLSocketFactory(getSSLSocketFactory(path));
                if (!isNeedCert) {
                    httpsConnection.setHostnameVerifier(certHostsVerifier);
                }
            }
            // Zero or a negative value leaves the connection's default timeouts untouched.
            if (timeout > 0) {
                urlConnection.setConnectTimeout(timeout);
                urlConnection.setReadTimeout(timeout);
            }
            // A null token sends no X-Access-Token header.
            if (token != null) {
                urlConnection.setRequestProperty("X-Access-Token", token);
            }
            inStream = urlConnection.getInputStream();
            int code = urlConnection.getResponseCode();
            Logger.i("HttpURLTools", "check return code:" + code);
            // Follow redirects by hand, keeping timeout and token
            if(HttpURLConnection.HTTP_MOVED_TEMP == code || HttpURLConnection.HTTP_MOVED_PERM == code){
                String Location = urlConnection.getHeaderField("Location");
                Logger.i("HttpURLTools", "check return code:" + code+","+Location);
                // The returned connection is the one from the nested call, so the caller reads the
                // redirect target's body, not the 301 or 302 response.
                urlConnection = openConnectionFromUrl(Location, timeout, token);
            } else {
                inStream = urlConnection.getInputStream();
            }

            return urlConnection;

        } catch (MalformedURLException e) {
            closeStream(inStream);
            throw new RuntimeException("MalformedURLException occurred. ", e);
        } catch (IOException e) {
            closeStream(inStream);
            throw new RuntimeException("IOException occurred. ", e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Exception occurred. ", e);
        }
    }

    /**
     * A failing close is rethrown as a RuntimeException instead of being swallowed.
     */
    private static void closeStream(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new RuntimeException("IOException occurred. ", e);
            }
        }
    }

    /**
     * Treats the network as usable only when the XMPP connection is connected, authenticated and
     * answers a ping within 5000 ms; every other case, including an interrupted or dropped
     * connection, gives false.
     */
    public static boolean canOpenUrl() {
        boolean ret = false;
        XMPPConnection connection = ConnectionManager.getInstance().getConnection();
        if(connection != null && connection.isConnected() && connection.isAuthenticated()) {
            PingManager pingManager = PingManager.getInstanceFor(ConnectionManager.getInstance().getConnection());
            try {
                ret = pingManager.pingMyServer(false, 5000);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Uses the same protocol choice as sendHttpsPost. It returns null if the URL is malformed or
     * the context cannot be built, and callers pass that null on.
     */
    public static SSLSocketFactory getSSLSocketFactory(String url) {
        SSLSocketFactory factory = null;
        try {
            URL u = new URL(url);
            TrustManager[] trustManager = new TrustManager[]{getTrustManager(u)};
            SSLContext sc = null;
            if (CertificateUtils.isNeedVerifyCertificate(u)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    sc = SSLContext.getInstance("TLSv1.2");
                } else {
                    sc = SSLContext.getInstance("TLS");
                }

            } else {
                sc = SSLContext.getInstance("SSL");
            }
            sc.init(null, trustManager, new SecureRandom());
            factory = sc.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return factory;
    }

    /**
     * A failed CertTrustManager construction stores null, and since get then returns null, the
     * next call tries to build one again.
     */
    private static CertTrustManager getTrustManager(URL url) {
        if (sslManagerCache == null) {
            sslManagerCache = new HashMap<>();
        }
        CertTrustManager manager = sslManagerCache.get(url);
        if (manager == null) {
            try {
                manager = new CertTrustManager(url);
            } catch (CertificateException e) {
                e.printStackTrace();
            }
            sslManagerCache.put(url, manager);
        } else {
            Logger.i("HttpURLTools", "we save one:" + cacheHitCount++);
        }
        return manager;
    }


    /**
     * Exceptions are caught and logged, so a failure may return a builder without any TLS or
     * interceptor setup.
     */
    public static OkHttpClient.Builder getOkHttpClientBuilder(String url,String token) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        try {
            URL u = new URL(url);
            if (CertificateUtils.isNeedVerifyCertificate(u)) {
                CertTrustManager manager = getTrustManager(u);
                SSLSocketFactory factory = getSSLSocketFactory(url);
                // This two-argument form hands OkHttp the same cached trust manager that the
                // socket factory was built from, so both check certificates the same way.
                builder.sslSocketFactory(factory, manager);
            } else {
                SSLSocketFactory socketFactory = getSSLSocketFactory(url);
                builder.sslSocketFactory(socketFactory).hostnameVerifier(certHostsVerifier);
            }

            // This is the builder's own list, which is still empty here on a fresh builder, so the
            // contains checks below pass and both interceptors are added.
            List<Interceptor> interceptors = builder.interceptors();

            AcceptLanguageInterceptor accept_language = AcceptLanguageInterceptor.getLanguageInterceptor();
            if(interceptors == null || !interceptors.contains(accept_language)) {
                builder.addInterceptor(accept_language);
            }
            // An empty or null token adds no access-token interceptor, leaving only the language
            // interceptor.
            if(!TextUtils.isEmpty(token)) {
                AccessTokenInterceptor access_token = AccessTokenInterceptor.getAccessTokenInterceptor(token);
                if(interceptors == null || !interceptors.contains(access_token)) {
                    builder.addInterceptor(access_token);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return builder;
    }
}
