/* Stand-in for the Emojicon library's EmojiconTextView (not served here): a TextView whose text gets its emojis marked by EmojiconHandler at the text size, on the baseline. */
package io.github.rockerhieu.emojicon;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class EmojiconTextView extends TextView {
    public EmojiconTextView(Context context) {
        super(context);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!TextUtils.isEmpty(text)) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            int size = (int) getTextSize();
            EmojiconHandler.addEmojis(getContext(), builder, size, DynamicDrawableSpan.ALIGN_BASELINE, size, false);
            text = builder;
        }
        super.setText(text, type);
    }
}
