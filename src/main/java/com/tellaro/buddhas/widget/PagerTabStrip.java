/*
 * setViewPager registers the internal PageListener on the pager and builds the tabs from its
 * adapter; after that, the pager's events move the state. onPageScrolled records the page on the
 * left and the swipe fraction, scrolls the strip and redraws; onPageSelected restyles the tabs;
 * each event is then passed to the delegate. onDraw draws the indicator, interpolating it between
 * two tabs, followed by the underline and dividers. Each tab is a LinearLayout whose child 0 is
 * the title TextView and child 1 the red dot, and updateTabStyles and updateIamgeStatus both rely
 * on that order.
 */
package com.tellaro.buddhas.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tools.TabMenu;

/**
 * Tab strip bound to a ViewPager: one tab per page, titled from the adapter's IconTabProvider
 * (or its page titles), an indicator line under the current tab that follows the swipe, and a
 * red dot per tab that updateIamgeStatus shows or hides. A tap on a tab turns the pager to it.
 * The pager's page events are passed on to the listener given to setOnPageChangeListener.
 * Styled by the same attributes as PagesTabStrip.
 */
public class PagerTabStrip extends HorizontalScrollView {

    /**
     * Implemented by the pager's adapter to give each tab its menu entry.
     */
    public interface IconTabProvider {
        /**
         * May return null: that tab then gets an empty title and is skipped when dots are looked
         * up.
         */
        TabMenu getIconTab(int position);
    }

    // 用于显示tab
    private LinearLayout tabsContainer;
    private ViewPager pager;
    private int tabCount;
    /**
     * currentPosition is the page on the left during a swipe, and currentPositionOffset the
     * fraction 0 to 1 of the way to the next one.
     */
    private int currentPosition = 0;
    private float currentPositionOffset = 0f;

    private final PageListener pageListener = new PageListener();
    /**
     * Gets every event after the strip has handled it.
     */
    private ViewPager.OnPageChangeListener delegatePageListener;

    //画笔
    private Paint rectPaint;
    private Paint dividerPaint;

    // 颜色: readable on the light pages when the layout sets none
    private int indicatorColor = 0xFFD0802A;
    private int underlineColor = 0x1A000000;
    /**
     * A divider colour with zero alpha leaves the dividers invisible unless the layout sets one.
     */
    private int dividerColor = 0x00000000;

    // 特性
    private boolean shouldExpand = false;
    private boolean textAllCaps = true;
    private boolean textLineCaps = false;

    // 尺寸
    private int scrollOffset = 52;
    private int indicatorHeight = 4;
    private int underlineHeight = 2;
    private int dividerPadding = 12;
    private int tabPadding = 12;
    private int dividerWidth = 1;

    // tab样式
    private int tabTextSizeDefault = 14;
    /**
     * Set from the unscaled 14 here; the constructor sets it again once the default has been
     * converted.
     */
    private int tabTextSizeSelect = tabTextSizeDefault;
    private int tabTextColorDefault = 0xFF666666;
    private int tabTextColorSelect = 0xFFD0802A;
    /**
     * These background colours have zero alpha, so the tab backgrounds stay transparent unless the
     * attributes set them.
     */
    private int tabBgDefault = 0xFFFFFF;
    private int tabBgSelect = 0xFFFFFF;
    private int tabBackgroundResId = 0;

    /**
     * Lets scrollToChild skip scrollTo when a scroll frame lands on the same position.
     */
    private int lastScrollX = 0;

    private LinearLayout.LayoutParams defaultTabLayoutParams;
    private LinearLayout.LayoutParams expandedTabLayoutParams;

    public PagerTabStrip(Context context) {
        this(context, null);
    }

    public PagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With fillViewport the container is at least as wide as the strip, so weighted tabs can
        // share it; setWillNotDraw(false) is needed because a ViewGroup otherwise skips onDraw,
        // where the indicator is drawn.
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setGravity(Gravity.LEFT);
        tabsContainer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(tabsContainer);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Converted before the attributes are read, so each fallback value is already in pixels.
        scrollOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, scrollOffset, dm);
        indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, indicatorHeight, dm);
        underlineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, underlineHeight, dm);
        dividerPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dividerPadding, dm);
        tabPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tabPadding, dm);
        dividerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dividerWidth, dm);
        tabTextSizeDefault = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, tabTextSizeDefault, dm);
        tabTextSizeSelect = tabTextSizeDefault;

        // 从外部xml设定属性
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerTabStrip);
        indicatorColor = a.getColor(R.styleable.PagerTabStrip_indicatorColor, indicatorColor);
        underlineColor = a.getColor(R.styleable.PagerTabStrip_underlineColor, underlineColor);
        dividerColor = a.getColor(R.styleable.PagerTabStrip_dividerColor, dividerColor);
        indicatorHeight = a.getDimensionPixelSize(R.styleable.PagerTabStrip_indicatorHeight, indicatorHeight);
        underlineHeight = a.getDimensionPixelSize(R.styleable.PagerTabStrip_underlineHeight, underlineHeight);
        dividerPadding = a.getDimensionPixelSize(R.styleable.PagerTabStrip_dividerPadding, dividerPadding);
        tabPadding = a.getDimensionPixelSize(R.styleable.PagerTabStrip_tabPaddingLeftRight, tabPadding);
        tabBackgroundResId = a.getResourceId(R.styleable.PagerTabStrip_tabBackground, tabBackgroundResId);
        shouldExpand = a.getBoolean(R.styleable.PagerTabStrip_shouldExpand, shouldExpand);
        scrollOffset = a.getDimensionPixelSize(R.styleable.PagerTabStrip_scrollOffset, scrollOffset);
        textAllCaps = a.getBoolean(R.styleable.PagerTabStrip_textAllCaps, textAllCaps);
        textLineCaps = a.getBoolean(R.styleable.PagerTabStrip_textLineCaps, textLineCaps);
        tabTextSizeDefault = a.getDimensionPixelSize(R.styleable.PagerTabStrip_tabTxtSizeDefault, tabTextSizeDefault);
        // Without its own attribute, the selected size follows the default size that was just
        // read.
        tabTextSizeSelect = a.getDimensionPixelSize(R.styleable.PagerTabStrip_tabTxtSizeSelect, tabTextSizeDefault);
        tabTextColorDefault = a.getColor(R.styleable.PagerTabStrip_tabTxtColorDefault, tabTextColorDefault);
        tabTextColorSelect = a.getColor(R.styleable.PagerTabStrip_tabTxtColorSelect, tabTextColorSelect);
        tabBgDefault = a.getColor(R.styleable.PagerTabStrip_tabBgDefault, tabBgDefault);
        tabBgSelect = a.getColor(R.styleable.PagerTabStrip_tabBgSelect, tabBgSelect);
        a.recycle();

        rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.FILL);
        dividerPaint = new Paint();
        dividerPaint.setAntiAlias(true);
        dividerPaint.setStrokeWidth(dividerWidth);

        defaultTabLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // Width 0 with weight 1 gives every tab an equal share of the container when shouldExpand
        // is set.
        expandedTabLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
    }

    /**
     * Builds one tab per page of pager's adapter, which must be set first.
     */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // Removing the listener first keeps a second call with the same pager from registering it
        // twice.
        pager.removeOnPageChangeListener(pageListener);
        pager.addOnPageChangeListener(pageListener);
        // Reads pager.getAdapter() directly, so the adapter has to be set before this call.
        notifyDataSetChanged();
    }

    /**
     * The listener gets the bound pager's page events.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegatePageListener = listener;
    }

    /**
     * Centres the tabs in the strip, for a few tabs that do not fill it.
     */
    public void layoutGravity() {
        tabsContainer.setGravity(Gravity.CENTER);
    }

    /**
     * Shows or hides the red dot of the tab whose menu has cateid menuId.
     */
    public void updateIamgeStatus(int menuId, boolean isVisible) {
        // Tabs only carry menu ids when the adapter is an IconTabProvider.
        if (pager == null || !(pager.getAdapter() instanceof IconTabProvider)) {
            return;
        }
        IconTabProvider provider = (IconTabProvider) pager.getAdapter();
        for (int i = 0; i < tabCount; i++) {
            TabMenu menu = provider.getIconTab(i);
            // The loop does not stop at a match, so every tab with that cateid is changed.
            if (menu != null && menu.cateid == menuId) {
                LinearLayout tab = (LinearLayout) tabsContainer.getChildAt(i);
                // Child 1 is the dot that addTab adds after the title.
                tab.getChildAt(1).setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void notifyDataSetChanged() {
        // Rebuilding throws away the old tabs, and with them the dots that were shown.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        tabCount = adapter.getCount();
        for (int i = 0; i < tabCount; i++) {
            CharSequence title;
            if (adapter instanceof IconTabProvider) {
                TabMenu menu = ((IconTabProvider) adapter).getIconTab(i);
                title = menu == null ? "" : menu.menuTitle;
            } else {
                title = adapter.getPageTitle(i);
            }
            addTab(i, title);
        }
        // Only the position is synced here; the swipe offset keeps its last value.
        currentPosition = pager.getCurrentItem();
        updateTabStyles();
        // Posted because the new tabs have not been laid out yet and their getLeft() would still
        // be 0.
        post(new Runnable() {
            @Override
            public void run() {
                scrollToChild(currentPosition, 0);
            }
        });
    }

    /**
     * 每个tab由一个text加一个红点组成
     */
    private void addTab(final int position, CharSequence title) {
        LinearLayout tab = new LinearLayout(getContext());
        tab.setOrientation(LinearLayout.HORIZONTAL);
        tab.setGravity(Gravity.CENTER);

        TextView tabText = new TextView(getContext());
        tabText.setText(title);
        tabText.setGravity(Gravity.CENTER);
        tabText.setSingleLine();
        tabText.setAllCaps(textAllCaps);

        ImageView dot = new ImageView(getContext());
        dot.setImageResource(R.drawable.ic_message_reddot);
        dot.setVisibility(View.GONE);
        // 6dp square dot, set 6dp below the top of the tab beside the title.
        int dotSize = (int) (6 * getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dotSize, dotSize);
        dotParams.gravity = Gravity.TOP;
        dotParams.setMargins(0, dotSize, 0, 0);

        tab.addView(tabText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        tab.addView(dot, dotParams);
        if (tabBackgroundResId != 0) {
            tab.setBackgroundResource(tabBackgroundResId);
        }
        tab.setFocusable(false);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the index fixed when the tab was made, so it matches the tab's place
                // in the container.
                pager.setCurrentItem(position);
            }
        });
        tab.setPadding(tabPadding, 0, tabPadding, 0);
        tab.setMinimumHeight((int) (40 * getResources().getDisplayMetrics().density));
        tabsContainer.addView(tab, position, shouldExpand ? expandedTabLayoutParams : defaultTabLayoutParams);
    }

    /**
     * 如果当前position，则设置为选中样式，否则使用默认样式
     */
    private void updateTabStyles() {
        for (int i = 0; i < tabCount; i++) {
            LinearLayout tab = (LinearLayout) tabsContainer.getChildAt(i);
            TextView tabText = (TextView) tab.getChildAt(0);
            boolean isSelect = i == currentPosition;
            // The sizes are already in pixels, so COMPLEX_UNIT_PX stops them from being scaled
            // again.
            tabText.setTextSize(TypedValue.COMPLEX_UNIT_PX, isSelect ? tabTextSizeSelect : tabTextSizeDefault);
            tabText.setTextColor(isSelect ? tabTextColorSelect : tabTextColorDefault);
            tabText.setTypeface(Typeface.SANS_SERIF, isSelect ? Typeface.BOLD : Typeface.NORMAL);
            // When the layout gives a background resource, that drawable is kept and only the text
            // is restyled.
            if (tabBackgroundResId == 0) {
                tab.setBackgroundColor(isSelect ? tabBgSelect : tabBgDefault);
            }
        }
    }

    /**
     * Scrolls the strip so tab position (plus offset pixels) sits scrollOffset from the left edge;
     * the first tab scrolls fully to the start.
     */
    private void scrollToChild(int position, int offset) {
        if (tabCount == 0 || position >= tabCount) {
            return;
        }
        // With the tab's left at 300px, an offset of 40px and scrollOffset 104px (52dp at density
        // 2), the strip scrolls to 236; tab 0 with no offset scrolls to 0.
        int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
        if (position > 0 || offset > 0) {
            newScrollX -= scrollOffset;
        }
        if (newScrollX != lastScrollX) {
            lastScrollX = newScrollX;
            scrollTo(newScrollX, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The layout editor has no pager, so nothing is drawn there.
        if (isInEditMode() || tabCount == 0) {
            return;
        }
        final int height = getHeight();

        // 画指示线条, between the current and the next tab while swiping
        rectPaint.setColor(indicatorColor);
        View currentTab = tabsContainer.getChildAt(currentPosition);
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();
        // During a swipe the line is blended between the two tabs: with offset 0.25, the current
        // tab at 0 to 100 and the next at 100 to 250, the line runs from 25 to 137.5.
        if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
            View nextTab = tabsContainer.getChildAt(currentPosition + 1);
            lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
            lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
        }
        // textLineCaps pulls the line in by the tab padding on each side, so it spans the text
        // rather than the whole tab.
        canvas.drawRect(lineLeft + (textLineCaps ? tabPadding : 0), height - indicatorHeight,
                lineRight - (textLineCaps ? tabPadding : 0), height, rectPaint);

        // 画位于底部的underline
        rectPaint.setColor(underlineColor);
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);

        //画tabs之间的分割线
        dividerPaint.setColor(dividerColor);
        // One divider at the right edge of each tab except the last.
        for (int i = 0; i < tabCount - 1; i++) {
            View tab = tabsContainer.getChildAt(i);
            canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding, dividerPaint);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Positions without a tab, e.g. when the adapter has grown since the tabs were built,
            // are only passed on to the delegate.
            if (position < tabCount) {
                currentPosition = position;
                currentPositionOffset = positionOffset;
                // The fraction times the tab width turns the swipe into a pixel offset, so the
                // strip scrolls along with the finger.
                scrollToChild(position, (int) (positionOffset * tabsContainer.getChildAt(position).getWidth()));
                invalidate();
            }
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // When the swipe settles, the strip snaps to the current item's tab with no offset.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                scrollToChild(pager.getCurrentItem(), 0);
            }
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Can fire while the finger is still moving; the tab styles follow the selected page
            // while the indicator follows the scroll.
            currentPosition = position;
            currentPositionOffset = 0f;
            updateTabStyles();
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }
    }
}
