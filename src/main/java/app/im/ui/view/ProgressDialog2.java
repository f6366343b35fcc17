/*
 * A modal dialog that shows one animated loading image. Each constructor inflates the layout and
 * loads the animation. show starts the animation after the dialog appears, and cancel and dismiss
 * clear it before the dialog closes.
 */
package app.im.ui.view;

import app.im.R;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class ProgressDialog2 extends Dialog {
    private ImageView progressImage;
    private AnimationSet loadingAnimation;

    public ProgressDialog2(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView(context);
    }

    public ProgressDialog2(Context context, int theme) {
        super(context, theme);
        initView(context);
    }

    public ProgressDialog2(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null);
        setContentView(v);
        progressImage = (ImageView) v.findViewById(R.id.dialog_progress);
        // The cast requires the root of the animation resource to be a set.
        loadingAnimation = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.abkey_loading_animation);
    }

    public void show() {
        super.show();
        // Started after super.show, so the image is already attached to a showing window.
        progressImage.startAnimation(loadingAnimation);
    }

    public void cancel() {
        progressImage.clearAnimation();
        super.cancel();
    }

    public void dismiss() {
        progressImage.clearAnimation();
        // Any exception from the base dismiss is swallowed; the animation has already been cleared
        // at that point.
        try {
            super.dismiss();
        } catch (Exception e) {
            //ignored
        }
    }
}
