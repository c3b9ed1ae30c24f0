/*
 * Builds a tab row for a ViewPager: one TextView per page in a horizontal strip, created only in
 * setViewPager, so the tabs match the adapter's count at that call. A single internal listener
 * registered on the pager records the page position and the swipe fraction. onDraw uses these to
 * slide the underline between tabs, scrollToTab follows them to keep the tab centred, and page
 * selection recolours the titles. Each pager callback is then passed to the listener from
 * setOnPageChangeListener, if one is set.
 */
package com.tellaro.buddhas.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Scrolling row of tabs for a ViewPager: one tab per page, titled from the adapter's menu entry
 * (SmartTabProvider) or page title. Tapping a tab shows its page, the shown page's tab is
 * underlined and kept in view, and page changes are passed on to setOnPageChangeListener's
 * listener.
 */
public class SmartTabLayout extends HorizontalScrollView {

    /**
     * Title colour of tabs that are not selected.
     */
    private static final int COLOR_DEFAULT = 0xff666666;
    /**
     * Colour of the selected title and of the underline.
     */
    private static final int COLOR_SELECTED = 0xff975732;

    /**
     * The scroll view's only child; the tab at index i stands for page i.
     */
    private final LinearLayout tabStrip;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Underline thickness, 2 dp in px.
     */
    private final int indicatorHeight;
    /**
     * Side padding of each tab, 14 dp in px; the underline is inset by the same amount.
     */
    private final int tabPadding;
    private ViewPager viewPager;
    /**
     * Outside listener, may be null; it hears every page callback after this row has updated.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * A single instance, so the same object can be removed from a pager when a new one is set.
     */
    private final InternalListener internalListener = new InternalListener();
    /**
     * During a swipe this is the left page of the two in view, not yet the selected one.
     */
    private int selectedPosition;
    /**
     * Fraction of the way from selectedPosition to the next page, from 0 up to 1.
     */
    private float selectionOffset;

    public SmartTabLayout(Context context) {
        this(context, null);
    }

    public SmartTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        indicatorHeight = (int) (2 * density);
        tabPadding = (int) (14 * density);
        indicatorPaint.setColor(COLOR_SELECTED);
        setHorizontalScrollBarEnabled(false);
        // Tabs narrower than the row are stretched to the row's width.
        setFillViewport(true);
        // ViewGroups skip onDraw by default; without this the underline would never be drawn.
        setWillNotDraw(false);
        tabStrip = new LinearLayout(context);
        tabStrip.setOrientation(LinearLayout.HORIZONTAL);
        // Wrap width lets the strip grow wider than the row so it scrolls; full height puts the
        // underline at the tabs' bottom.
        addView(tabStrip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        // The old pager must stop driving this row.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(internalListener);
        }
        viewPager = pager;
        // Old tabs go even when the new pager is null, leaving an empty row.
        tabStrip.removeAllViews();
        if (pager == null || pager.getAdapter() == null) {
            return;
        }
        pager.addOnPageChangeListener(internalListener);
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A SmartTabProvider adapter supplies the menu entry's title; any other adapter
            // supplies its page title.
            CharSequence title = adapter instanceof SmartTabProvider
                    ? ((SmartTabProvider) adapter).getSmartTab(i).menuTitle : adapter.getPageTitle(i);
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setText(title);
            tab.setTextSize(15);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            final int position = i;
            // The click reads the viewPager field when it fires, so it always drives the pager set
            // most recently.
            tab.setOnClickListener(v -> viewPager.setCurrentItem(position));
            tabStrip.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // Starts on the pager's current page with no offset; the row is not scrolled to it here.
        selectedPosition = pager.getCurrentItem();
        selectionOffset = 0;
        updateTabColors();
    }

    private void updateTabColors() {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            ((TextView) tabStrip.getChildAt(i)).setTextColor(i == selectedPosition ? COLOR_SELECTED : COLOR_DEFAULT);
        }
        // Redraws the underline for the new selection.
        invalidate();
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        // Null when the position has no tab, such as when the row is empty.
        if (tab == null) {
            return;
        }
        // The tab is brought to the middle of the row as far as the row can scroll.
        int target = (int) (tab.getLeft() + tab.getWidth() * offset) - (getWidth() - tab.getWidth()) / 2;
        // Example: row 400 px, tab at left 600 and 100 px wide, offset 0 gives 600 - 150 = 450,
        // which puts the tab at 150 to 250, centred. Offset 0.5 adds 50, halfway to the next tab.
        scrollTo(target, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Null when there are no tabs, so nothing is drawn.
        View tab = tabStrip.getChildAt(selectedPosition);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = tabStrip.getChildAt(selectedPosition + 1);
        // The underline slides with the swipe: tab 0 to 100, next tab 100 to 250, offset 0.4 gives
        // left 40 and right 160.
        if (next != null && selectionOffset > 0) {
            left += (next.getLeft() - left) * selectionOffset;
            right += (next.getRight() - right) * selectionOffset;
        }
        // Drawn along the bottom indicatorHeight px, inset by tabPadding on each side so it spans
        // about the title's width.
        canvas.drawRect(left + tabPadding, getHeight() - indicatorHeight, right - tabPadding, getHeight(), indicatorPaint);
    }

    private class InternalListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Follows the finger continuously; title colours change only on selection.
            selectedPosition = position;
            selectionOffset = positionOffset;
            scrollToTab(position, positionOffset);
            invalidate();
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Selection clears the swipe offset so the underline sits fully under the selected
            // tab.
            selectedPosition = position;
            selectionOffset = 0;
            updateTabColors();
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Scroll state is only forwarded; this row does not use it.
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }
}
