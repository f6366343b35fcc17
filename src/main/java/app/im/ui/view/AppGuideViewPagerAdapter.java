package app.im.ui.view;

import android.widget.ImageView;

import java.util.List;

/**
 * The pictures of the first-run guide, one page each.
 */
public class AppGuideViewPagerAdapter extends ViewPagerAdapter {

    public AppGuideViewPagerAdapter(List<ImageView> guideViews) {
        super(guideViews);
    }
}
