package app.utils;

import java.net.URL;
import java.util.regex.Pattern;

/**
 * Whether a server's certificate is verified in full (TLS 1.2 and the host name). Servers the
 * app reaches by a literal IP address (private deployments) can't present a certificate for a
 * host name, so for them only the certificate chain is checked.
 */
public class CertificateUtils {

    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

    private CertificateUtils() {
    }

    public static boolean isNeedVerifyCertificate(URL url) {
        if (url == null || url.getHost() == null) {
            return true;
        }
        String host = url.getHost();
        boolean ipLiteral = IPV4.matcher(host).matches() || host.contains(":") || host.startsWith("[");
        return !ipLiteral;
    }
}
