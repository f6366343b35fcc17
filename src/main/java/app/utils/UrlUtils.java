package app.utils;

/**
 * URLs of stored files.
 */
public class UrlUtils {

    private UrlUtils() {
    }

    /** A full URL is kept; a file store key becomes its download URL. */
    public static String getDownloadUrl(String urlOrKey) {
        if (urlOrKey == null) {
            return null;
        }
        if (urlOrKey.startsWith("http://") || urlOrKey.startsWith("https://")) {
            return urlOrKey;
        }
        return FileUtils.getDownloadUrlByKey(urlOrKey);
    }
}
