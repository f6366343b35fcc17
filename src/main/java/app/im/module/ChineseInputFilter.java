/*
 * Keeps an edit only when the whole source text lies in the CJK range U+4E00 to U+9FA5, and
 * otherwise returns an empty string.
 */
package app.im.module;

import android.text.InputFilter;
import android.text.Spanned;

public class ChineseInputFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String mTxt = source.toString();
        return mTxt.matches("[\\u4E00-\\u9FA5]+") ? mTxt : "";
    }
}
