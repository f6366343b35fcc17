package app.im.module;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets only visible ASCII characters (letters, digits, punctuation; no spaces, no other scripts)
 * into a password field.
 */
public class PasswordInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String mTxt = source.subSequence(start, end).toString();
        // The whole insertion must match, otherwise all of it is dropped; a deletion passes.
        return mTxt.isEmpty() || mTxt.matches("[\\x21-\\x7E]+") ? null : "";
    }
}
