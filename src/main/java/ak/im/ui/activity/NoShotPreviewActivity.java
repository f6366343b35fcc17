/*
 * Previews the anti-screenshot effect of an image message and lets the user pick an animated frame
 * view or an erase-to-reveal view, then returns the message as the activity result with the chosen
 * effect. onCreate reads the pending message, shows a progress dialog and loads the bitmap through
 * Rx. When the attachment's anti-shot flag is 1, showEffect builds the scaled, blurred and frame
 * bitmaps on a plain thread and installs the views and button handlers on the main thread. The
 * effectBuilding and resourcesReleased flags are shared by that hand-off and releaseResources, and
 * decide which side recycles each bitmap when the user leaves mid-build.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.event.ToastEvents;
import ak.rx.BaseObserver;
import app.im.R;
import app.im.Constants;
import app.im.module.ChatMessage;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.MessageManager;
import ak.im.task.ImageLoadTask;
import app.im.ui.view.NoShotEraserView;
import app.im.ui.view.ZoomImageView;
import app.utils.ChatImageUtils;
import app.utils.BitmapUtils;
import app.utils.ConvertUtils;
import app.utils.EventBusUtils;
import app.utils.Logger;
import app.utils.ScreenUtils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class NoShotPreviewActivity extends OldActivity
{
    private ZoomImageView animationView;
    private NoShotEraserView eraserView;
    private Bitmap originalBitmap;
    private Bitmap scaledBitmap;
    private ChatMessage message = null;
    private Context hostContext;
    private Bitmap icon;
    private Bitmap fingerBitmap;
    private boolean effectBuilding;
    private boolean resourcesReleased;
    private String noShotType = null;
    private TextView backButton;
    private RelativeLayout previewLayout;
    private Button defaultButton;
    private Button eraserButton;
    private Button sendButton;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays; debug builds
        // skip it.
        if (!AKApplication.isAppDebug()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_noshot_preview);
        // initViews must run before loadPreviewImage, because it sets message, which
        // loadPreviewImage reads at once.
        initViews();
        hostContext = this;
        loadPreviewImage();
        applyTitleTheme();
    }

    @Override protected void onStart() {
        super.onStart();
    }

    @Override public void onResume() {
        super.onResume();
    }

    private void loadPreviewImage() {
        // A flag of 1 loads the origin URI and later builds the effects; any other value loads the
        // source URI, and onNext then only dismisses the dialog.
        String url = message.getAttachment().getAntiShot() == 1 ? message.getAttachment().getOriginUri() : message.getAttachment().getSrcUri();
        ImageLoadTask.loadBitmapWithRx(url).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<Bitmap>() {
            @Override
            public void onError(Throwable e) {
                // On a load failure the user sees a load-failed toast and the activity closes, so
                // no effect views are ever built.
                e.printStackTrace();
                Logger.w("NoShotPreviewActivity", "load error");
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(getString(R.string.load_failed)));
                NoShotPreviewActivity.this.finish();
            }

            @Override public void onNext(Bitmap bitmap) {
                // Kept in a field so releaseResources can recycle it; it is the same bitmap
                // showEffect receives as src.
                originalBitmap = bitmap;
                Logger.d("NoShotPreviewActivity", "image load onLoadingComplete: ");
                if (NoShotPreviewActivity.this.message.getAttachment().getAntiShot() == 1) {
                    showEffect(bitmap);
                } else {
                    getIBaseActivity().dismissPGDialog();
                }
            }

            @Override public void onComplete() {

            }
        });
    }

    private void showEffect(Bitmap src) {
        // Set before the worker starts so that a releaseResources call during the build leaves
        // originalBitmap alone while the worker still reads it.
        effectBuilding = true;
        new Thread(new Runnable() {
            @Override public void run() {
                // Target height is the screen height minus 115dp, the same height the eraser view
                // receives below, so both modes draw at one size.
                final Bitmap scaled = BitmapUtils.zoomBitmapV2(src, ScreenUtils.screenWidth(), ScreenUtils.screenHeight() - ConvertUtils.dip2px(115.0F), true);
                final Bitmap blurredBitmap = ChatImageUtils.blur(getApplicationContext(), scaled);
                final List imageFrames = ChatImageUtils.getImageFrames(scaled, blurredBitmap, context);
                final int originTextLen = message.getAttachment().getOriginTextLen();
                final Bitmap newIcon = ChatImageUtils.makeIcon(context);
                final Bitmap newFinger = BitmapFactory.decodeResource(getResources(), R.drawable.fingerlight);
                // All three results must be non-null to build the views; otherwise the else branch
                // frees whatever was produced.
                if (imageFrames != null && blurredBitmap != null && scaled != null) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            effectBuilding = false;
                            getIBaseActivity().dismissPGDialog();
                            // If releaseResources ran during the build, it skipped these bitmaps,
                            // none of which were in fields yet, so they are recycled here, src
                            // included.
                            if (resourcesReleased) {
                                recycleBitmaps(imageFrames, src, scaled, blurredBitmap, newIcon, newFinger);
                                return;
                            }
                            // The fields are filled only after the release check, so a later
                            // releaseResources finds and recycles them.
                            scaledBitmap = scaled;
                            icon = newIcon;
                            fingerBitmap = newFinger;
                            //anomation
                            if (originTextLen == 0) {
                                animationView = new ZoomImageView(context, imageFrames, false, icon);
                            } else {
                                animationView = new ZoomImageView(context, imageFrames, true, icon);
                            }
                            // Placing the surface on top with a translucent pixel format lets the
                            // animation draw over the window with transparent areas.
                            animationView.setZOrderOnTop(true);
                            SurfaceHolder surfaceHolder = animationView.getHolder();
                            surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
                            //erase
                            eraserView = new NoShotEraserView(context, scaledBitmap, blurredBitmap, fingerBitmap, icon,
                                    ScreenUtils.screenHeight() - ConvertUtils.dip2px(115.0F));
                            // Animation is the default mode; the eraser view is built now but
                            // attached only when the eraser button is pressed.
                            previewLayout.addView(animationView);

                            defaultButton.setBackgroundResource(R.drawable.flash_green);
                            defaultButton.setOnClickListener(new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    defaultButton.setBackgroundResource(R.drawable.flash_green);
                                    eraserButton.setBackgroundResource(R.drawable.natural_write);
                                    // Clearing the layout before adding keeps exactly one of the
                                    // two effect views in previewLayout at a time.
                                    previewLayout.removeAllViewsInLayout();
                                    previewLayout.addView(animationView);
                                    noShotType = "animation_no_shot_type";
                                }
                            });

                            eraserButton.setOnClickListener(new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    defaultButton.setBackgroundResource(R.drawable.flash_white);
                                    eraserButton.setBackgroundResource(R.drawable.natural_green);
                                    previewLayout.removeAllViewsInLayout();
                                    previewLayout.addView(eraserView);
                                    noShotType = "erase_no_shot_type";
                                }
                            });

                            sendButton.setOnClickListener(new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    Intent intent = new Intent();
                                    // A null type, meaning the user never switched modes, maps to
                                    // "default" like the animation type, and the erase type maps
                                    // to "gesture".
                                    String effect =
                                            "animation_no_shot_type".equals(noShotType) || noShotType == null ?
                                                    "default" :
                                                    "gesture";
                                    message.getAttachment().setNoshotEffect(effect);
                                    // The caller receives the updated message under
                                    // "no_shot_type_key" with RESULT_OK.
                                    intent.putExtra("no_shot_type_key", message);
                                    setResult(RESULT_OK, intent);
                                    releaseResources();
                                    NoShotPreviewActivity.this.finish();
                                }
                            });
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            effectBuilding = false;
                            getIBaseActivity().dismissPGDialog();
                            // Partial results are freed here; src is recycled only if
                            // releaseResources already ran and skipped it because the build was in
                            // progress.
                            recycleBitmaps(imageFrames, scaled, blurredBitmap, newIcon, newFinger);
                            if (resourcesReleased) {
                                recycleBitmaps(null, src);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Recycles each Bitmap in frames and each non-null bitmap argument; a null frames list and
     * entries that are not bitmaps are skipped.
     */
    private static void recycleBitmaps(List frames, Bitmap... bitmaps) {
        if (frames != null) {
            for (Object frame : frames) {
                if (frame instanceof Bitmap) {
                    ((Bitmap) frame).recycle();
                }
            }
        }
        for (Bitmap b : bitmaps) {
            if (b != null) {
                b.recycle();
            }
        }
    }

    /**
     * This also shows the progress dialog, which is dismissed once the effects are ready or cannot be built.
     */
    private void initViews() {
        // The message is looked up in MessageManager by the key passed in the intent extra.
        message = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"));
        previewLayout = (RelativeLayout) findViewById(R.id.noshot_preview_layout);
        defaultButton = (Button) findViewById(R.id.noshot_default);
        eraserButton = (Button) findViewById(R.id.noshot_eraser);
        sendButton = (Button) findViewById(R.id.noshot_send);
        backButton = (TextView) findViewById(R.id.title_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                releaseResources();
                closeWithoutAnimation();
            }
        });
        getIBaseActivity().showPGDialog(getString(R.string.loading_no_shot_effect));
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Constants.recvDestroyMsgDelMsgAction);
    }

    @Override public void onBackPressed() {
        // Bitmaps are freed before the default back handling finishes the activity.
        releaseResources();
        super.onBackPressed();
    }

    private void releaseResources() {
        // Set first so that a worker finishing after this point recycles its own output instead of
        // storing it in fields.
        resourcesReleased = true;
        //anomation
        if (animationView != null) {
            // The animation is stopped before its bitmaps are recycled, so it does not draw
            // recycled bitmaps.
            animationView.setRun(false);
            animationView.bitmapRecycle();
        }
        if (eraserView != null) {
            eraserView.setNoShotEraserStop();
            eraserView.bitmapRecycle();
        }
        // While effects are building, the original is left for the worker's UI runnable to
        // recycle.
        if (originalBitmap != null && !effectBuilding) {
            originalBitmap.recycle();
            originalBitmap = null;
        }
        if (icon != null) {
            icon.recycle();
            icon = null;
        }
        if (fingerBitmap != null) {
            fingerBitmap.recycle();
            fingerBitmap = null;
        }
        if (scaledBitmap != null) {
            scaledBitmap.recycle();
            scaledBitmap = null;
        }
        if (originalBitmap != null && !effectBuilding) {
            originalBitmap.recycle();
            originalBitmap = null;
        }
    }

    @Override public void onStop() {
        super.onStop();
    }

    @Override protected void onDestroy() {
        // This can run after the back or send paths have already released; fields nulled after
        // recycling are skipped the second time.
        releaseResources();
        super.onDestroy();
    }

    private void closeWithoutAnimation() {
        this.finish();
        // Passing 0 and 0 right after finish removes the exit transition.
        overridePendingTransition(0, 0);
    }

    /**
     * The title bar colour and the back and send button backgrounds follow
     * AKeyManager.isSecurity().
     */
    private void applyTitleTheme() {
        View titleView = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            titleView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backButton.setBackgroundResource(R.drawable.sec_title_selector);
            sendButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            titleView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backButton.setBackgroundResource(R.drawable.unsec_title_selector);
            sendButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }
}
