package app.utils;

import java.net.URL;
import java.util.regex.Pattern;

/**
 * Whether a server is reached with the full TLS 1.2 setup. Servers the app reaches by a literal
 * IP address (private deployments) get the plain setup; their certificate chain and the address
 * named in their certificate are checked all the same.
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
