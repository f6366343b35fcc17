/*
 * Emoji-capable text view whose links are handled by one shared touch handler. A quick tap on a
 * link picks its target: file links run the span's own click, http, https or rtsp links open in
 * WebViewActivity, and anything else runs the span's own click. The constructor chain ends in the
 * three-argument constructor, which reads the hint color and installs the handler. The handler is
 * a single static instance, so its press time is shared by every view that uses it.
 */
package app.im.ui.view;

import app.im.R;
import ak.im.ui.activity.WebViewActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import io.github.rockerhieu.emojicon.EmojiconTextView;

public class AKLinkTextView extends EmojiconTextView {
    public AKLinkTextView(Context context) {
        this(context, null);
    }

    Context context;
    int hintColor;
    String tag = "AKLinkTextView";

    /**
     * Matching is by suffix only, so a URL with a trailing query such as "/a.pdf?x=1" does not
     * count as a file link; callers lowercase the input first.
     */
    public static boolean isFileLink(String down) {
        return down.endsWith(".aac") |
                down.endsWith(".apk") |
                down.endsWith(".avi") |
                down.endsWith(".bin") |
                down.endsWith(".bmp") |
                down.endsWith(".class") |
                down.endsWith(".conf") |
                down.endsWith(".doc") |
                down.endsWith(".docx") |
                down.endsWith(".dotx") |
                down.endsWith(".dotm") |
                down.endsWith(".dir") |
                down.endsWith(".dll") |
                down.endsWith(".dmp") |
                down.endsWith(".gif") |
                down.endsWith(".jar") |
                down.endsWith(".java") |
                down.endsWith(".jpg") |
                down.endsWith(".jpeg") |
                down.endsWith(".log") |
                down.endsWith(".mp2") |
                down.endsWith(".mp3") |
                down.endsWith(".mp4") |
                down.endsWith(".rpm") |
                down.endsWith(".sql") |
                down.endsWith(".pdf") |
                down.endsWith(".txt") |
                down.endsWith(".xls") |
                down.endsWith(".csv") |
                down.endsWith(".css") |
                down.endsWith(".xlsx") |
                down.endsWith(".ppt") |
                down.endsWith(".pptx") |
                down.endsWith(".ipa") |
                down.endsWith(".exe") |
                down.endsWith(".tar") |
                down.endsWith(".taz") |
                down.endsWith(".tar.gz") |
                down.endsWith(".dmg") |
                down.endsWith(".bz") |
                down.endsWith(".zip") |
                down.endsWith(".dat") |
                down.endsWith(".iso") |
                down.endsWith(".msi") |
                down.endsWith(".rar") |
                down.endsWith(".json") |
                down.endsWith(".7z") |
                down.endsWith(".md") |
                down.endsWith(".rmvb") |
                down.endsWith(".flv");
    }

    public AKLinkTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AKLinkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Context.getColor exists only from API 23, so older devices read the color through
        // Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hintColor = this.context.getColor(R.color.user_protocol_hint_txt_color);
        } else {
            hintColor = getResources().getColor(R.color.user_protocol_hint_txt_color);
        }
        initStyle();
    }

    private void initStyle() {
        setMovementMethod(LinkTouchHandler.getInstance());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public static class LinkTouchHandler extends LinkMovementMethod {
        /**
         * Created on the first request; after that every view gets the same instance.
         */
        public static LinkTouchHandler getInstance() {
            if (sInstance == null)
                sInstance = new LinkTouchHandler();
            return sInstance;
        }

        private static LinkTouchHandler sInstance;

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();

            // Only press and release are handled here; moves, cancels and other actions go
            // straight to LinkMovementMethod.
            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Turns view coordinates into layout coordinates: padding is removed and scroll is
                // added. For example, a touch at x=50 with left padding 10 and scrollX 0 lands at
                // layout x=40.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // Gets the clickable spans covering the touched character; when several overlap,
                // only the first is used.
                final ClickableSpan[] link = buffer.getSpans(off, off,
                        ClickableSpan.class);

                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        long cTime = System.currentTimeMillis();
                        if (cTime - lastClickTime < 500) {//按下后500毫秒内抬起才视为点击

                            if (link[0] instanceof URLSpan) {
                                URLSpan span = (URLSpan) link[0];
                                Uri uri = Uri.parse(span.getURL());
                                String scheme = uri.getScheme();
                                // Lowercasing lets suffixes in any case match, so "FILE.PDF"
                                // counts as a file link.
                                String wholePath = uri.toString().toLowerCase();
                                if (AKLinkTextView.isFileLink(wholePath)) {
                                    link[0].onClick(widget);//文件链接 下载,打开文件
                                } else {
                                    // Web links open inside the app; other schemes, such as
                                    // mailto, fall through to the span's own click.
                                    if ("https://".equals(scheme)
                                            || "http://".equals(scheme) || "rtsp://".equals(scheme)
                                            || "http".equals(scheme) || "https".equals(scheme) || "rtsp".equals(scheme)) {
                                        //内置打开
                                        openInWebView(widget.getContext(), span.getURL());
                                    } else {
                                        //其他打开系统应用
                                        link[0].onClick(widget);
                                    }
                                }
                            } else {
                                //其他打开系统应用
                                link[0].onClick(widget);
                            }

                        }
                    } else if (action == MotionEvent.ACTION_DOWN) {

                        // On press the link text is selected as a highlight, and the press time is
                        // stored for the release check.
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0]));
                        lastClickTime = System.currentTimeMillis();
                    }
                    // Returning true consumes both press and release on a link, so
                    // LinkMovementMethod never fires its own click as well.
                    return true;
                } else {
                    // A touch outside any link clears an earlier highlight before the event goes
                    // to the parent class.
                    Selection.removeSelection(buffer);
                }
            }

            return super.onTouchEvent(widget, buffer, event);
        }

        private long lastClickTime;

        /**
         * The URL travels under the extra "ak-url-k" with purpose "ak-url"; whatever reads these
         * extras must use the same keys.
         */
        private void openInWebView(Context context, String spanURL) {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("purpose", "ak-url");
            intent.putExtra("ak-url-k", spanURL);
            context.startActivity(intent);
        }
    }
}
