/*
 * Shows the image paths passed in the "photodata" extra as swipeable pages, lets the user mark
 * each one for sending and for sending at original size, and returns the prepared file paths to
 * the caller. onCreate wires the views and calls loadPhotos, which builds one PhotoModel per path
 * and attaches the pager adapter. Page changes move currentPosition, and the checkboxes always
 * read and write the model at that index. The send button starts a worker thread that fills
 * selectedPaths and then messages resultHandler, which delivers the result on the main thread.
 * Leaving by the title back button or the back key instead posts an ImageSelectEvent carrying the
 * models.
 */
package ak.im.ui.activity;

import ak.event.ImageSelectEvent;
import app.im.R;
import app.im.module.PhotoModel;
import app.im.ui.view.PhotoPreviewView;
import app.utils.AKeyChatUtils;
import app.utils.AnimationBuilder;
import app.utils.BitmapUtils;
import app.utils.FileUtils;
import app.utils.Logger;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

public class ImageSelectPreviewActivity extends SwipeBackActivity implements ViewPager.OnPageChangeListener,
                                                                             View.OnClickListener,
                                                                             CompoundButton.OnCheckedChangeListener
{

    private ViewPager viewPager;
    private CheckBox selectCheckBox;
    private TextView  percentText;
    private CheckBox  sourceCheckBox;
    private TextView  sourceText;
    private Button    sendButton;
    private RelativeLayout bottomLayout;
    private TextView       backButton;
    private RelativeLayout topLayout;
    private ProgressDialog progressDialog;
    /**
     * Log tag used when pages are instantiated.
     */
    private String         tag = "ImageSelectPreviewActivity";
    /**
     * Tracks whether the top and bottom bars are slid out of view, so each tap on a picture does
     * the opposite of the last one.
     */
    protected boolean   barsHidden;
    /**
     * Index of the page on screen; the checkboxes, the counter and the size label all refer to the
     * model at this index.
     */
    protected int       currentPosition = 0;
    /**
     * One model per incoming path, kept in the same order as the "photodata" extra, so a page
     * index is also a model index.
     */
    protected ArrayList<PhotoModel> photoModels  = new ArrayList<>();
    /**
     * Filled only by the send worker thread and then handed to the caller as the "imageUrl" result
     * extra.
     */
    protected ArrayList<String>     selectedPaths = new ArrayList<>();

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_selected_preview);
        topLayout = findViewById(R.id.layout_image_seleted);
        bottomLayout = findViewById(R.id.bottum_layout);
        backButton = findViewById(R.id.title_back_btn);
        percentText = findViewById(R.id.tv_percent_image_seleted);
        selectCheckBox = findViewById(R.id.selected_imagebutton);
        sourceCheckBox = findViewById(R.id.source_imagebutton);
        sourceText = findViewById(R.id.source_textview);
        sendButton = findViewById(R.id.priview_send_button);
        viewPager = findViewById(R.id.viewpager_image_seleted);
        backButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        viewPager.setOnPageChangeListener(this);
        selectCheckBox.setOnCheckedChangeListener(this);
        sourceCheckBox.setOnCheckedChangeListener(this);
        // Created once here and reused by every send, so onDestroy can dismiss the same instance.
        progressDialog = new ProgressDialog(context);
        loadPhotos();
    }
    private void loadPhotos()
    {
        // Expects at least one path, because the first model's size is read right after the loop.
        ArrayList<String> intentData = getIntent().getStringArrayListExtra("photodata");
        for (String intentDatum : intentData)
        {
            PhotoModel photoModel = new PhotoModel(intentDatum, true);
            File file = new File(intentDatum);
            photoModel.setImageName(file.getName());
            // Size is kept in whole kilobytes by integer division, so a 1536-byte file is recorded
            // as 1 and a file under 1024 bytes as 0.
            photoModel.setImageSize(file.length() / 1024);
            photoModel.mFile = file;
            photoModels.add(photoModel);
        }
        // The adapter is not attached yet, so if this changes the box, onCheckedChanged marks
        // model 0 as checked and enables the send button.
        selectCheckBox.setChecked(true);
        // The counter starts at page 1 because currentPosition is 0 at this point.
        percentText.setText("1" + "/" + photoModels.size());
        String sourceStr = String.format(getResources().getString(R.string.original_image_size), photoModels.get(0).getImageSize());
        sourceText.setText(sourceStr);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPosition);
    }
    private PagerAdapter pagerAdapter = new PagerAdapter()
    {

        // instantiateItem returns the page view itself as its key, so identity is the only test
        // needed.
        @Override public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override public int getCount()
        {
            return photoModels == null ? 0 : photoModels.size();
        }

        @Override public View instantiateItem(ViewGroup container, int position)
        {
            // Each page builds a fresh view, and destroyItem removes it again once the pager lets
            // it go.
            PhotoPreviewView photoView = new PhotoPreviewView(getApplicationContext());
            container.addView(photoView);
            PhotoModel photoModel = photoModels.get(position);
            String originalPath = photoModel.mFile.getAbsolutePath();
            Logger.i(tag, "instantiate item,file:" + originalPath);
            // GIFs are loaded by Glide into the view's GIF image view with no disk cache, and a
            // bitmap decoded from the same file is the error fallback. Only non-GIF pages get the
            // bar toggle listener.
            if (BitmapUtils.isGifImage(originalPath))
            {
                photoView.prepareForDisplayGif();
                RequestOptions options = new RequestOptions();
                options.diskCacheStrategy(DiskCacheStrategy.NONE);
                options.error(BitmapUtils.bitmapToDrawable(FileUtils.readBitmapFromLocalFile(originalPath)));
                Glide.with(ImageSelectPreviewActivity.this).load(photoModel.mFile).apply(options).into(photoView.gifImageView);
            }else {
                photoView.prepareForDisplayNoGif();
                photoView.loadImage(photoModel);
                photoView.setOnClickListener(barToggleListener);
            }
            return photoView;
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView(((View) object));
        }

    };

    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override public void onPageSelected(int position)
    {
        // Must be set before updateCurrentPage, because both that method and the checkbox listener
        // it triggers index the models by currentPosition.
        currentPosition = position;
        updateCurrentPage();
    }

    @Override public void onPageScrollStateChanged(int state)
    {

    }

    /**
     * Changing the checkboxes here fires onCheckedChanged, which writes the same values back to
     * the current model and refreshes the send button state.
     */
    protected void updateCurrentPage()
    {
        percentText.setText((currentPosition + 1) + "/" + photoModels.size());
        selectCheckBox.setChecked(photoModels.get(currentPosition).isChecked());
        sourceCheckBox.setChecked(photoModels.get(currentPosition).isSource());
        String sourceStr = String.format(getResources().getString(R.string.original_image_size), photoModels.get(currentPosition).getImageSize());
        sourceText.setText(sourceStr);
    }

    @Override public void onClick(View view)
    {
        int id = view.getId();
        // Posts the models so the caller can pick up any ticks the user changed, then closes
        // without setting a result.
        if (id == R.id.title_back_btn)
        {
            EventBus.getDefault().post(new ImageSelectEvent(photoModels));
            finish();
        }else if (id == R.id.priview_send_button){
            // The button is disabled and the dialog cannot be cancelled, so a second send cannot
            // start while the worker runs.
            sendButton.setEnabled(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
            new Thread(()->{
                for (int i = 0; i < photoModels.size(); i++)
                {
                    PhotoModel photoModel = photoModels.get(i);
                    // Unchecked models are skipped. Models marked as original size pass their
                    // original path through unchanged.
                    if (photoModel.isChecked())
                    {
                        if (!photoModel.isSource())
                        {
                            if (BitmapUtils.isGifImage(photoModel.getOriginalPath()))
                            {
                                // The index keeps names from different folders apart; for example,
                                // model 2 named a.gif becomes "small_2_a.gif" under the cache
                                // path. A non-original GIF is copied without compression, and if
                                // the copy fails the original path is used instead.
                                String fileName = FileUtils.getGlobalCachePath() + "small_" + i + "_" + photoModel.mFile.getName();
                                try
                                {
                                    FileUtils.copyFile(photoModel.mFile, fileName);
                                    selectedPaths.add(fileName);
                                }catch (Exception e){
                                    e.printStackTrace();
                                    selectedPaths.add(photoModel.getOriginalPath());
                                }
                            }else{
                                try
                                {
                                    // Non-GIF images are compressed by ImageLoader, copied to the
                                    // cache name and given a thumbnail. If any step throws,
                                    // nothing is added for that model.
                                    String fileName = FileUtils.getGlobalCachePath() + "small_" + i + "_" + photoModel.mFile.getName();
                                    FileUtils.copyFile(image.compress.core.ImageLoader.with(ImageSelectPreviewActivity.this).get(photoModel.mFile.getAbsolutePath()), fileName);
                                    selectedPaths.add(fileName);
                                    AKeyChatUtils.generateAKImageThumb(fileName);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }else {
                            selectedPaths.add(photoModels.get(i).getOriginalPath());
                        }
                    }
                }
                // Hands the result back to the main thread, where resultHandler finishes the
                // activity.
                resultHandler.sendEmptyMessage(272);
            }).start();
        }
    }
    // Returns the prepared image paths once the worker thread is done
    private Handler resultHandler = new Handler(){
        @Override public void handleMessage(Message msg)
        {
            // Only the code sent by the send worker is handled. It returns selectedPaths in the
            // "imageUrl" extra with RESULT_OK.
            if (msg.what == 272)
            {
                Intent intent = new Intent();
                intent.putStringArrayListExtra("imageUrl", selectedPaths);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    @Override protected void onDestroy()
    {
        super.onDestroy();
        // The send flow finishes the activity while the dialog is still showing, so it is
        // dismissed here.
        progressDialog.dismiss();
    }

    @Override public void onCheckedChanged(CompoundButton compoundButton, boolean b)
    {

        // The send button stays enabled only while at least one model is checked; for example,
        // unticking the last ticked photo disables it and swaps in the pressed background.
        if (compoundButton.getId() == R.id.selected_imagebutton) {
            photoModels.get(currentPosition).setChecked(selectCheckBox.isChecked());
            if (countChecked() > 0) {
                sendButton.setBackgroundResource(R.drawable.btn_positive_selector);
                sendButton.setEnabled(true);
            } else {
                sendButton.setBackgroundResource(R.drawable.btn_positive_pressed);
                sendButton.setEnabled(false);
            }
        }
        if (compoundButton.getId() == R.id.source_imagebutton) {
            // The original-size flag is only stored here and is read later by the send worker.
            photoModels.get(currentPosition).setSource(sourceCheckBox.isChecked());
        }
    }
    private int countChecked()
    {
        int count = 0;
        // A null list counts as zero checked models.
        if (photoModels != null) {
            for (PhotoModel photoModel : photoModels) {
                count = photoModel.isChecked() ? count + 1 : count;
            }
        }
        return count;
    }

    private View.OnClickListener barToggleListener = new View.OnClickListener() {
        @Override public void onClick(View v)
        {
            // Hides the bars by sliding the top bar up and the bottom bar down. setFillAfter keeps
            // them at their end positions until the next tap plays the reverse animations.
            if (!barsHidden) {
                new AnimationBuilder(getApplicationContext(), R.anim.translate_up)
                        .setInterpolator(new LinearInterpolator())
                        .setFillAfter(true)
                        .startAnimation(topLayout);
                new AnimationBuilder( getApplicationContext(), R.anim.translate_down_btn)
                        .setInterpolator(new LinearInterpolator())
                        .setFillAfter(true)
                        .startAnimation(bottomLayout);
                barsHidden = true;
            } else {
                new AnimationBuilder(getApplicationContext(), R.anim.translate_down_current)
                        .setInterpolator(new LinearInterpolator())
                        .setFillAfter(true)
                        .startAnimation(topLayout);
                new AnimationBuilder(getApplicationContext(), R.anim.translate_up_current_btn)
                        .setInterpolator(new LinearInterpolator())
                        .setFillAfter(true)
                        .startAnimation(bottomLayout);
                barsHidden = false;
            }
        }
    };

    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Posts the current models, like the title back button does. The default handling then
        // closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK){

            EventBus.getDefault().post(new ImageSelectEvent(photoModels));
        }
        return super.onKeyDown(keyCode, event);
    }
}
