package app.utils;

/**
 * The older name of the string helpers; the members its callers use, with StringUtils2's
 * behaviour.
 */
public class StringUtils {

    private StringUtils() {
    }

    public static String getStrByResId(int resId) {
        return StringUtils2.getStrByResId(resId);
    }

    /** True for null and for an object whose text is empty. */
    public static boolean isNullOrEmpty(Object data) {
        return data == null || data.toString().length() == 0;
    }

    public static boolean isNullOrEmpty(String data) {
        return data == null || data.length() == 0;
    }

    public static boolean isEmptyString(String str) {
        return StringUtils2.isEmptyString(str);
    }

    public static String getJidByName(String name) {
        return StringUtils2.getJidByName(name);
    }

    public static String getGroupNameBySimpleName(String simpleName) {
        return StringUtils2.getGroupNameBySimpleName(simpleName);
    }

    public static String getDefaultPasscode() {
        return StringUtils2.getDefaultPasscode();
    }

    public static String generateGroupTipsContent(int resId, String groupName, String memberJid, String operator) {
        return StringUtils2.generateGroupTipsContent(resId, groupName, memberJid, operator);
    }
}
