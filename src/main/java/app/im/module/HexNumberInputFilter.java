/*
 * Keeps the source text only when every character is a digit, x or X, so hex letters a–f are
 * rejected, and otherwise returns an empty string.
 */
package app.im.module;

import android.text.InputFilter;
import android.text.Spanned;

public class HexNumberInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String mTxt = source.toString();
        String pattern = "[0-9xX]+";
        return mTxt.matches(pattern) ? mTxt : "";
    }
}
