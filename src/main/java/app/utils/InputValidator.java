package app.utils;

import android.widget.EditText;

import java.util.regex.Pattern;

import app.im.R;
import app.im.sdk.manager.AppConfigManager;

/**
 * Checks of form fields. A field that fails gets an error shown on it (EditText.setError) and
 * the focus.
 */
public class InputValidator {

    /** A mainland China mobile number: 11 digits starting 13..19. */
    private static final Pattern MOBILE = Pattern.compile("1[3-9]\\d{9}");
    /** A number of another country or region, without the country code: 5 to 15 digits. */
    private static final Pattern COUNTRY_MOBILE = Pattern.compile("\\d{5,15}");

    private InputValidator() {
    }

    private static String text(EditText editText) {
        return editText.getText() == null ? "" : editText.getText().toString().trim();
    }

    private static void showError(EditText editText, String error) {
        editText.setError(error);
        editText.requestFocus();
    }

    /** True (and an error "&lt;fieldName&gt; can not be empty" shown) when the field is blank. */
    public static boolean isEmpty(EditText editText, String fieldName) {
        if (text(editText).length() == 0) {
            showError(editText, editText.getContext().getString(R.string.x_can_not_be_empty, fieldName));
            return true;
        }
        return false;
    }

    /** True when the field holds a mainland China mobile number. */
    public static boolean isMobileNumber(EditText editText) {
        if (MOBILE.matcher(text(editText)).matches()) {
            return true;
        }
        showError(editText, editText.getContext().getString(R.string.illegal_phone_number));
        return false;
    }

    /** True when the field holds a mobile number of another country (without its code). */
    public static boolean isCountryMobileNumber(EditText editText) {
        if (COUNTRY_MOBILE.matcher(text(editText)).matches()) {
            return true;
        }
        showError(editText, editText.getContext().getString(R.string.illegal_phone_number));
        return false;
    }

    /**
     * True (and an error shown) when phoneNumber (with "00" and the country code outside
     * mainland China) is the signed-in user's own number, i.e. their account name.
     */
    public static boolean isMyPhoneNumber(EditText editText, String phoneNumber) {
        String me = AppConfigManager.getInstance().getUsername();
        if (me != null && me.equals(StringUtils2.getNameByCellphone(phoneNumber))) {
            showError(editText, editText.getContext().getString(R.string.can_not_use_own_phone_number));
            return true;
        }
        return false;
    }
}
