/* Stand-in for the Emojicon library's EmojiconHandler (not served here): marks each emoji in a text with a span that draws it at the emoji size and alignment asked for. The library's emoji pictures are not here, so the span draws the emoji character itself; with useSystemDefault the text is left to the system font. */
package io.github.rockerhieu.emojicon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ReplacementSpan;

public final class EmojiconHandler {
    private EmojiconHandler() {
    }

    public static void addEmojis(Context context, Spannable text, int emojiSize, int emojiAlignment,
            int textSize, boolean useSystemDefault) {
        if (text == null) {
            return;
        }
        for (EmojiSpan old : text.getSpans(0, text.length(), EmojiSpan.class)) {
            text.removeSpan(old);
        }
        if (useSystemDefault) {
            return;
        }
        int i = 0;
        int length = text.length();
        while (i < length) {
            int cp = Character.codePointAt(text, i);
            if (!isEmoji(cp)) {
                i += Character.charCount(cp);
                continue;
            }
            int end = i + Character.charCount(cp);
            // Variation selectors, skin tones and joined sequences belong to the same emoji.
            while (end < length) {
                int next = Character.codePointAt(text, end);
                if (next == 0xFE0F || (next >= 0x1F3FB && next <= 0x1F3FF)) {
                    end += Character.charCount(next);
                } else if (next == 0x200D && end + 1 < length && isEmoji(Character.codePointAt(text, end + 1))) {
                    end += 1 + Character.charCount(Character.codePointAt(text, end + 1));
                } else {
                    break;
                }
            }
            text.setSpan(new EmojiSpan(emojiSize, emojiAlignment), i, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            i = end;
        }
    }

    private static boolean isEmoji(int cp) {
        return (cp >= 0x1F000 && cp <= 0x1FAFF)
                || (cp >= 0x2600 && cp <= 0x27BF)
                || (cp >= 0x2300 && cp <= 0x23FF)
                || (cp >= 0x2B00 && cp <= 0x2BFF)
                || cp == 0x00A9 || cp == 0x00AE || cp == 0x203C || cp == 0x2049 || cp == 0x2122
                || cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299;
    }

    static final class EmojiSpan extends ReplacementSpan {
        private final int size;
        private final int alignment;

        EmojiSpan(int size, int alignment) {
            this.size = size;
            this.alignment = alignment;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            if (fm != null) {
                Paint.FontMetricsInt textFm = paint.getFontMetricsInt();
                fm.ascent = Math.min(textFm.ascent, textFm.descent - size);
                fm.descent = textFm.descent;
                fm.top = Math.min(textFm.top, fm.ascent);
                fm.bottom = textFm.bottom;
            }
            return size;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                int bottom, Paint paint) {
            Paint emojiPaint = new Paint(paint);
            emojiPaint.setTextSize(size);
            Paint.FontMetrics fm = emojiPaint.getFontMetrics();
            // The emoji sits on the baseline, or on the line's bottom for ALIGN_BOTTOM.
            float baseline = alignment == DynamicDrawableSpan.ALIGN_BASELINE ? y : bottom - fm.descent;
            canvas.drawText(text, start, end, x, baseline, emojiPaint);
        }
    }
}
