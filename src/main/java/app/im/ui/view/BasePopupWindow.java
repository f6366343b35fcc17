/*
 * Base for popup windows tied to an anchor view, which take an optional item list and extra
 * arguments. The constructor stores the anchor, its context and the items, passes any extra
 * arguments to bindArgs, and makes the popup touchable and dismissed by a touch outside it. It
 * then calls initViews, initEvents and init, in that order. Subclasses fill in these hooks.
 */
package app.im.ui.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.List;

public abstract class BasePopupWindow<T> extends PopupWindow {

    protected List<T> items;
    protected View anchorView;
    protected Context context;

    public abstract void init();

    public abstract void initEvents();

    public abstract void initViews();

    protected abstract void bindArgs(Object... args);

    public BasePopupWindow(View anchor, int w, int h, boolean focus) {
        // Passes null items, so items stays null unless a subclass sets it.
        this(anchor, w, h, focus, null);
    }

    public BasePopupWindow(View anchor, int w, int h, boolean focus, List<T> items) {
        this(anchor, w, h, focus, items, new Object[]{});
    }

    /**
     * bindArgs and the three init hooks run inside this constructor, before any subclass field
     * initializers. An override can therefore rely only on fields this class has set, plus what
     * bindArgs stores.
     */
    public BasePopupWindow(View anchor, int w, int h, boolean focus, List<T> items, Object... args) {
        super(anchor, w, h, focus);
        this.anchorView = anchor;
        this.context = anchor.getContext();
        if (items != null) {
            this.items = items;
        }
        if (args != null && args.length > 0) {
            bindArgs(args);
        }

        setBackgroundDrawable(new BitmapDrawable());
        setTouchable(true);
        setOutsideTouchable(true);

        // An ACTION_OUTSIDE touch dismisses the popup and is consumed; all other touches go on to
        // the popup's own views.
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        initViews();

        initEvents();

        init();
    }

    /**
     * Searches the anchor's view tree, not the popup's content view.
     */
    public View findViewById(int id) {
        return anchorView.findViewById(id);
    }
}
