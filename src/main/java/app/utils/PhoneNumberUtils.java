package app.utils;

import java.util.regex.Pattern;

/**
 * Image folders named after a phone number: the folders the app keeps a chat's pictures in are
 * named after the peer's account, "u" and the phone number (e.g. "u13800000000").
 */
public class PhoneNumberUtils {

    private static final Pattern ACCOUNT_FOLDER = Pattern.compile("u?\\d{5,15}");

    private PhoneNumberUtils() {
    }

    public static boolean isImagePhoneNumber(String folderName) {
        return folderName != null && ACCOUNT_FOLDER.matcher(folderName).matches();
    }
}
