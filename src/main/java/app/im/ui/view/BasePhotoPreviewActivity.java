/*
 * Full-screen pager that previews a list of photos. A top bar holds back and a position counter,
 * and a bottom bar holds a confirm button. Subclasses fill photos and currentPosition, then call
 * setupPager after onCreate. The adapter builds a PhotoPreviewView per page, and tapping any page
 * slides both bars out or back. Page changes keep currentPosition and the "n/total" counter in
 * step.
 */
package app.im.ui.view;

import app.im.R;
import app.im.module.PhotoModel;
import ak.im.ui.activity.OldActivity;
import app.utils.AnimationBuilder;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class BasePhotoPreviewActivity extends OldActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    protected List<PhotoModel> photos;
    protected int currentPosition;

    private ViewPager viewPager;
    private RelativeLayout topLayout;
    public RelativeLayout bottomLayout;
    private TextView percentText;
    private ImageButton backButton;
    public Button confirmButton;
    protected boolean controlsHidden;




    /**
     * Each page gets a new view when it is created and loses it when destroyed. The view itself is
     * the page key, which is why isViewFromObject compares identity.
     */
    private PagerAdapter adapter = new PagerAdapter() {

        @Override
        public int getCount() {
            // A null list gives zero pages, so the adapter can be attached before any data exists.
            return photos == null ? 0 : photos.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            final PhotoPreviewView previewView = new PhotoPreviewView(getApplicationContext());
            container.addView(previewView);
            previewView.loadImage(photos.get(position));
            previewView.setOnClickListener(toggleListener);
            return previewView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //定义窗口样式
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_photopreview);
        topLayout = (RelativeLayout) findViewById(R.id.layout_top_app);
        bottomLayout = (RelativeLayout) findViewById(R.id.layout_buttom_app);
        backButton = (ImageButton) findViewById(R.id.btn_back_app);
        percentText = (TextView) findViewById(R.id.tv_percent_app);
        viewPager = (ViewPager) findViewById(R.id.vp_base_app);
        confirmButton = (Button) findViewById(R.id.layout_btn_confirm);
        //监听
        backButton.setOnClickListener(this);
        // In this class a confirm click reaches onClick and matches no case there.
        confirmButton.setOnClickListener(this);
        viewPager.setOnPageChangeListener(this);
        //响应動画
        overridePendingTransition(R.anim.activity_alpha_action_in, 0);
    }

    /**
     * Call after photos and currentPosition are set. setCurrentItem uses currentPosition, and the
     * counter is drawn only when photos is non-null.
     */
    protected void setupPager() {
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentPosition);
        if (photos != null) {
            updateIndicator();
        }
    }

    private View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // setFillAfter keeps each bar at its animation's end position. controlsHidden records
            // which pair of animations ran last, so the next tap plays the reverse pair.
            if (!controlsHidden) {
                new AnimationBuilder(getApplicationContext(), R.anim.translate_up)
                        .setInterpolator(new LinearInterpolator())
                        .setFillAfter(true).startAnimation(topLayout);
                new AnimationBuilder(getApplicationContext(), R.anim.translate_down_btn)
                        .setInterpolator(new LinearInterpolator())
                        .setFillAfter(true).startAnimation(bottomLayout);
                controlsHidden = true;
            } else {
                new AnimationBuilder(getApplicationContext(), R.anim.translate_down_current)
                        .setInterpolator(new LinearInterpolator())
                        .setFillAfter(true).startAnimation(topLayout);
                new AnimationBuilder(getApplicationContext(), R.anim.translate_up_current_btn)
                        .setInterpolator(new LinearInterpolator())
                        .setFillAfter(true).startAnimation(bottomLayout);
                controlsHidden = false;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back_app:
                finish();
                break;
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        // Stores the new index first, so the counter shows the page just selected.
        currentPosition = arg0;
        updateIndicator();
    }

    protected void updateIndicator() {
        // Shows a one-based position; for example, index 0 of 5 photos reads "1/5". photos must be
        // non-null here.
        percentText.setText((currentPosition + 1) + "/" + photos.size());
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }



}
