package com.tellaro.buddhas.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Adapter of a CarouselViewPager. Subclasses give the real pages (getCountOfVisual,
 * instantiateRealItem); the pager sees them repeated LOOP times, so it can turn on past the last
 * page to the first and back. A pager position is turned into a real page with
 * position % getCountOfVisual().
 */
public abstract class CarouselPagerAdapter<V extends CarouselViewPager> extends PagerAdapter {

    static final int LOOP = 1000;

    protected final V viewPager;

    public CarouselPagerAdapter(V viewPager) {
        this.viewPager = viewPager;
    }

    /**
     * @return the number of real pages
     */
    public abstract int getCountOfVisual();

    /**
     * Adds the view of real page position to container and returns it.
     */
    public abstract Object instantiateRealItem(ViewGroup container, int position);

    @Override
    public int getCount() {
        int count = getCountOfVisual();
        // A single page does not loop.
        return count > 1 ? count * LOOP : count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return instantiateRealItem(container, position % getCountOfVisual());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
