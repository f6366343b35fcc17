/*
 * Hands prebuilt views to a pager; each page's key object is the view itself, which is why
 * isViewFromObject compares identity.
 */
package app.im.ui.view;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages that are ready-made views (the emoji pages of the input panel).
 */
public class ViewPagerAdapter extends PagerAdapter {

    private final List<? extends View> pages;

    public ViewPagerAdapter(List<? extends View> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages == null ? 0 : pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = pages.get(position);
        // A page still attached somewhere, for example from an earlier instantiate, is detached
        // first, because addView fails for a view that already has a parent.
        if (page.getParent() instanceof ViewGroup) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only removes the view from the container; it stays in the list for reuse.
        container.removeView((View) object);
    }
}
