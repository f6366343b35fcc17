/*
 * EditText that turns emoji into image spans on every text change through EmojiconHandler. Size,
 * alignment and the system-default flag come from the Emojicon styleable attributes; both sizes
 * default to the current text size.
 */
package app.im.ui.view;

import app.im.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import io.github.rockerhieu.emojicon.EmojiconHandler;

public class AsimEmojiEditText extends EditText {

    private int emojiSize;
    private int textSize;
    private int emojiAlignment;
    private boolean useSystemDefault = false;

    /**
     * This constructor reads no attributes, so alignment stays 0 and useSystemDefault stays false.
     */
    public AsimEmojiEditText(Context context) {
        super(context);
        emojiSize = (int) getTextSize();
        textSize = (int) getTextSize();
    }

    public AsimEmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadAttributes(attrs);
    }

    public AsimEmojiEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        loadAttributes(attrs);
    }

    private void loadAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);

        emojiSize = (int) a.getDimension(R.styleable.Emojicon_emojiconSize, getTextSize());
        emojiAlignment = a.getInt(R.styleable.Emojicon_emojiconAlignment, DynamicDrawableSpan.ALIGN_BASELINE);
        useSystemDefault = a.getBoolean(R.styleable.Emojicon_emojiconUseSystemDefault, false);
        a.recycle();

        textSize = (int) getTextSize();
        // Setting the text again fires onTextChanged, which converts emoji already given in XML
        // now that sizes are known.
        setText(getText());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        updateEmojis();
    }

    public void setEmojiconSize(int pixels) {
        emojiSize = pixels;
        updateEmojis();
    }

    private void updateEmojis() {
        // Spans are added to the live Editable from getText, so the whole text is scanned on each
        // call.
        EmojiconHandler.addEmojis(getContext(), getText(), emojiSize, emojiAlignment, textSize, useSystemDefault);
    }

    /**
     * Takes effect only at the next text change or setEmojiconSize call, because updateEmojis is
     * not run here.
     */
    public void setUseSystemDefault(boolean useSystemDefault) {
        this.useSystemDefault = useSystemDefault;
    }
}
