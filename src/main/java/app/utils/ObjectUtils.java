package app.utils;

/**
 * Null checks.
 */
public class ObjectUtils {

    private ObjectUtils() {
    }

    /** True for null and for empty text. */
    public static boolean isNull(Object o) {
        return o == null || (o instanceof CharSequence && ((CharSequence) o).length() == 0);
    }
}
