/*
 * A horizontally scrolling strip of text tabs, each with a hidden red dot, built from a list of
 * TabPagesMenu items. setTabMenuData stores the list and rebuilds one row of tab views inside a
 * LinearLayout. Taps, the left and right arrow methods and updatePagesTab change currentPosition,
 * restyle the tabs and scroll the chosen one into view; all but updatePagesTab then notify the
 * registered listener. onDraw paints the indicator under the current tab, a full-width underline
 * and dividers between tabs. updatePagesTab, updateTabText and setRightMenuClick read the list
 * directly, so it must be set before they are called; currentPosition is saved and restored with
 * the view state.
 */
package com.tellaro.buddhas.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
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

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tools.TabPagesMenu;

import java.util.List;
import java.util.Locale;

public class PagesTabStrip extends HorizontalScrollView {

    // 用于显示tab
    private LinearLayout tabsContainer;
    /**
     * Index of the selected tab, used both in menulist and in tabsContainer's children;
     * notifyDataSetChanged builds the children in list order so the two indexes match.
     */
    private int currentPosition = 0;
    /**
     * Fraction from 0 to 1 of the way the indicator has moved toward the next tab; onDraw blends
     * the two tabs' edges by it.
     */
    private float currentPositionOffset = 0f;
    /**
     * Source of titles and default flags; updateTabText also writes titles back into it.
     */
    private List<TabPagesMenu> menulist;

    //画笔
    private Paint rectPaint;
    private Paint dividerPaint;

    // 颜色
    private int indicatorColor = 0xEEFFFFFF;
    private int underlineColor = 0x33FFFFFF;
    private int dividerColor = 0xAAFFFFFF;

    // 特性
    private boolean shouldExpand = false;
    private boolean textAllCaps = true;
    private boolean textLineCaps = false;

    // 尺寸
    private int scrollOffset = 52;
    /**
     * These sizes are in dp until the constructor converts them to pixels.
     */
    private int indicatorHeight = 4;
    private int underlineHeight = 2;
    private int dividerPadding = 12;
    private int tabPadding = 6;
    private int dividerWidth = 1;

    // tab样式
    private int tabTextSizeDefault = 12;
    /**
     * Text sizes are treated as raw pixels: applyDimension with COMPLEX_UNIT_PX returns them
     * unchanged, so 12 stays 12 px unless XML overrides it.
     */
    private int tabTextSizeSelect = tabTextSizeDefault;
    private int tabTextColorDefault = 0xFFFFFFFF;
    private int tabTextColorSelect = 0xFFFFFFFF;
    private int tabBgDefault = 0xFFFFFF;
    private int tabBgSelect = 0xFFFFFF;
    private Typeface tabTypeface = null;
    private int tabTypefaceStyle = Typeface.BOLD;

    //滑动坐标差值
    private int lastScrollX = 0;

    private int tabBackgroundResId = R.drawable.image_pager_tabstrip_base;

    private Locale locale;

    /**
     * Should be set before setTabMenuData, because notifyDataSetChanged selects a default tab only
     * when a listener exists; taps and the arrow methods also do nothing without it.
     */
    private OnPagesTabChangedListener mListener = null;

    private LinearLayout.LayoutParams defaultTabLayoutParams;
    /**
     * Expanded tabs get width 0 and weight 1, so all tabs share the row width equally; the same
     * instance of each params object is reused for every tab.
     */
    private LinearLayout.LayoutParams expandedTabLayoutParams;

    public PagesTabStrip(Context context) {
        this(context, null);
    }

    public PagesTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagesTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Fill-viewport stretches the container to the strip's width when the tabs are narrower,
        // which lets weighted tabs fill the row.
        setFillViewport(true);
        setWillNotDraw(false); // 使ViewGroup能够调用自身的onDraw
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setGravity(Gravity.LEFT);
        LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        tabsContainer.setLayoutParams(lp);
        addView(tabsContainer);
        // The dp defaults are converted first so they act as pixel fallbacks, and any XML values
        // read below replace them already in pixels. For example, scrollOffset 52 dp on a
        // density-2 screen becomes 104 px.
        DisplayMetrics dm = getResources().getDisplayMetrics();

        //设置DP的属性
        scrollOffset = (int) TypedValue.
                applyDimension(TypedValue.COMPLEX_UNIT_DIP, scrollOffset, dm);
        indicatorHeight = (int) TypedValue.
                applyDimension(TypedValue.COMPLEX_UNIT_DIP, indicatorHeight, dm);
        underlineHeight = (int) TypedValue.
                applyDimension(TypedValue.COMPLEX_UNIT_DIP, underlineHeight, dm);
        dividerPadding = (int) TypedValue.
                applyDimension(TypedValue.COMPLEX_UNIT_DIP, dividerPadding, dm);
        tabPadding = (int) TypedValue.
                applyDimension(TypedValue.COMPLEX_UNIT_DIP, tabPadding, dm);
        dividerWidth = (int) TypedValue.
                applyDimension(TypedValue.COMPLEX_UNIT_DIP, dividerWidth, dm);

        //设置字号（像素）
        tabTextSizeDefault = (int) TypedValue.
                applyDimension(TypedValue.COMPLEX_UNIT_PX, tabTextSizeDefault, dm);
        tabTextSizeSelect = (int) TypedValue.
                applyDimension(TypedValue.COMPLEX_UNIT_PX, tabTextSizeSelect, dm);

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
        tabTextSizeSelect = a.getDimensionPixelSize(R.styleable.PagerTabStrip_tabTxtSizeSelect, tabTextSizeSelect);
        tabTextColorDefault = a.getColor(R.styleable.PagerTabStrip_tabTxtColorDefault, tabTextColorDefault);
        tabTextColorSelect = a.getColor(R.styleable.PagerTabStrip_tabTxtColorSelect, tabTextColorSelect);
        tabBgDefault = a.getColor(R.styleable.PagerTabStrip_tabBgDefault, tabBgDefault);
        tabBgSelect = a.getColor(R.styleable.PagerTabStrip_tabBgSelect, tabBgSelect);

        // Recycling returns the TypedArray to its shared pool, so no attribute may be read after
        // this point.
        a.recycle();

        //创建画笔
        rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.FILL);

        dividerPaint = new Paint();
        dividerPaint.setAntiAlias(true);
        // The divider stroke width is in pixels after the conversion above.
        dividerPaint.setStrokeWidth(dividerWidth);

        //定义layoutparams
        defaultTabLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        defaultTabLayoutParams.gravity = Gravity.CENTER;
        expandedTabLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
        expandedTabLayoutParams.gravity = Gravity.CENTER;

        // The locale is used only by the upper-casing path for API levels below ICE_CREAM_SANDWICH
        // in updateTabStyles.
        if (locale == null) {
            locale = getResources().getConfiguration().locale;
        }
    }

    /**
     * 1，设置每个tab的数据信息，缓存menulist
     * 2，通知notifyDataSetChanged做后期的处理
     *
     * @param menulist
     */
    public void setTabMenuData(List<TabPagesMenu> menulist) {
        // The list is stored before the size check, so an empty list is kept in the field even
        // though the call then throws IllegalStateException.
        this.menulist = menulist;
        if (menulist.size() > 0) {
            this.notifyDataSetChanged();
        } else {
            throw new IllegalStateException("PagesTabStrip does not have menu instance.");
        }
    }

    /**
     * 1，移除view上面所有的child
     * 2，把menulist里面的每个menu调用addIconTab，把所有的child添加到view上
     * 3，设置所有tab的样式
     * 4，判断哪个menu是默认被选中了的。
     */
    public void notifyDataSetChanged() {
        // Every tab is rebuilt from scratch, so red-dot visibility set earlier by updatePagesTab
        // is lost.
        tabsContainer.removeAllViews();
        // The old selection is kept when it still fits the new list and otherwise falls back to 0;
        // for example, position 4 with a 3-item list becomes 0.
        if (currentPosition >= menulist.size()) {
            currentPosition = 0;
        }
        for (int i = 0; i < menulist.size(); i++) {
            addIconTab(i, menulist.get(i));
        }
        updateTabStyles();
        // A menu with isdefault == 1 is selected only when a listener is set. If several are
        // marked, each one fires the listener in turn and the last one stays selected.
        for (int i = 0; i < menulist.size(); i++) {
            if (menulist.get(i).isdefault == 1 && mListener != null) {
                scrollToChild(i, 0);
                currentPosition = i;
                updateTabStyle();
                mListener.onPageTabChanged(i);
            }
        }
    }

    /************************************************************************************************
     *
     * 具体view的添加、点击、样式的修改，都是通过下面的函数完成的。
     *
     *******************************************************************************************************/

    /**
     * 1，创建textView和imageView。
     * 2，利用menu的数据给textView和imageView赋值
     * 3，调用addTab函数把view添加到父view上
     *
     * @param position
     * @param menu
     */
    private void addIconTab(final int position, TabPagesMenu menu) {
        //每个tab由一个text加一个红点组成
        LinearLayout tabLinearLayout = new LinearLayout(this.getContext());
        // Layout of each tab: child 0 is the title TextView and child 1 is the red dot.
        // updateTabStyles, updateTabStyle, updatePagesTab and updateTabText all rely on these
        // indexes.
        tabLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView tabItem = new TextView(getContext());
        tabItem.setText(menu.title);
        tabItem.setGravity(Gravity.CENTER);
        tabItem.setSingleLine();

        ImageView dot = new ImageView(getContext());
        dot.setBackgroundResource(R.drawable.ic_message_reddot);
        dot.setMaxWidth(6);  //紧缩的大小
        dot.setMaxHeight(6);
        dot.setVisibility(ImageView.GONE);

        tabLinearLayout.addView(tabItem, 0, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        tabLinearLayout.addView(dot, 1, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        // The dot size and top margin are raw pixels (16 by 16, 10 px down), not converted from
        // dp; these params replace the ones passed to addView above.
        LinearLayout.LayoutParams dotLayout = new LinearLayout.LayoutParams(16, 16);
        dotLayout.setMargins(0, 10, 0, 0);
        dot.setLayoutParams(dotLayout);

        addTab(position, tabLinearLayout, menu);
    }

    /**
     * 对每个tab的view添加点击事件
     *
     * @param position
     * @param tab
     * @param menu
     */
    private void addTab(final int position, View tab, TabPagesMenu menu) {
        tab.setFocusable(false);
        // The tab's index is captured when the tab is built, and it matches the tab's place after
        // each rebuild.
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener a tap changes nothing, not even the selection.
                if (mListener != null) {
                    scrollToChild(position, 0);
                    currentPosition = position;
                    updateTabStyle();
                    mListener.onPageTabChanged(position);
                }
            }
        });

        tab.setPadding(tabPadding, 0, tabPadding, 0);
        // Adding at position keeps the child order equal to the menulist order.
        tabsContainer.addView(tab, position, shouldExpand ? expandedTabLayoutParams : defaultTabLayoutParams);
    }

    /**
     * 给所有的tab都设置默认样式
     */
    private void updateTabStyles() {
        for (int i = 0; i < menulist.size(); i++) {
            LinearLayout tabLl = (LinearLayout) tabsContainer.getChildAt(i);
            View tab = tabLl.getChildAt(0);
            if (tab instanceof TextView) {
                TextView tv = (TextView) tab;
                //设置字体大小
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSizeDefault);
                tv.setTypeface(tabTypeface, tabTypefaceStyle);
                tv.setTextColor(tabTextColorDefault);
                tv.setTypeface(Typeface.SANS_SERIF);

                // On API 14 and later, setAllCaps changes only the display and leaves getText
                // intact; older versions rewrite the stored text itself using the field locale.
                if (textAllCaps) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        tv.setAllCaps(true);
                    } else {
                        // 转大写
                        tv.setText(tv.getText().toString().toUpperCase(locale));
                    }
                }
            }
        }
    }

    /**
     * 遍历更新一下views的样式
     * 如果当前position，则设置为选中样式，否则使用默认样式
     */
    private void updateTabStyle() {
        // The null check lets onRestoreInstanceState call this before any menu list has been set.
        for (int i = 0; menulist != null && i < menulist.size(); i++) {
            LinearLayout tabLl = (LinearLayout) tabsContainer.getChildAt(i);
            View textView = tabLl.getChildAt(0);

            boolean isSelect = (currentPosition == i);

            if (textView instanceof TextView) {
                TextView tv = (TextView) textView;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        isSelect ? tabTextSizeSelect : tabTextSizeDefault);
                tv.setTextColor(isSelect ? tabTextColorSelect : tabTextColorDefault);
            }
            // The background is set on the whole tab row (text plus dot), not only on the text.
            tabLl.setBackgroundColor(isSelect ? tabBgSelect : tabBgDefault);
        }
    }

    /**
     * 把特定的tab移动滚动到当前可见视图的地方
     *
     * @param position
     */
    public void updatePagesTab(int position, boolean isvisible) {
        // Positions past the last tab are ignored. Unlike a tap, this does not notify the
        // listener.
        if (position <= menulist.size() - 1) {
            currentPosition = position;
            updateTabStyle();
            scrollToChild(currentPosition, 0);
            LinearLayout tabLl = (LinearLayout) tabsContainer.getChildAt(position);
            View subView = tabLl.getChildAt(1);
            if (subView instanceof ImageView) {
                ImageView dot = (ImageView) subView;
                // Only this tab's dot changes; the other tabs keep their dot visibility.
                dot.setVisibility(isvisible ? ImageView.VISIBLE : ImageView.GONE);
            }
        }
    }

    /**
     * 动态设置某个view的text
     *
     * @param position
     * @param text
     */
    public void updateTabText(int position, String text) {
        if (position <= menulist.size() - 1) {
            LinearLayout tabLl = (LinearLayout) tabsContainer.getChildAt(position);
            View subView = tabLl.getChildAt(0);
            if (subView instanceof TextView) {
                TextView subTextView = (TextView) subView;
                subTextView.setText(text);
                // Writing the title back into the menu keeps it through a later
                // notifyDataSetChanged rebuild.
                menulist.get(position).title = text;  //缓存
            }
        }
    }

    /**
     * 把特定view移动滚动到可见区域
     *
     * @param position
     * @param offset
     */
    private void scrollToChild(int position, int offset) {
        int tabCount = menulist.size();
        // The guard covers only an empty list; the tab views must already exist, as
        // notifyDataSetChanged ensures.
        if (tabCount <= 0) return;
        int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
        // The first tab scrolls flush to the start, and any other tab is placed scrollOffset
        // pixels in from the left edge. For example, a tab whose left edge is at 300 px, with
        // scrollOffset 104 px, gives scrollX 196; HorizontalScrollView clamps out-of-range values,
        // so a negative result scrolls to 0.
        if (position > 0 || offset > 0) {
            newScrollX -= scrollOffset;
        }
        lastScrollX = newScrollX;
        scrollTo(newScrollX, 0);
        // invalidate redraws the indicator under the new currentPosition.
        invalidate();
    }

    public void setOnPagesTabChangedListener(OnPagesTabChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn in the layout editor or before a non-empty list is set.
        if (isInEditMode() || menulist == null || menulist.size() <= 0) {
            return;
        }
        final int height = getHeight();

        // 画指示线条
        rectPaint.setColor(indicatorColor);

        View currentTab = tabsContainer.getChildAt(this.currentPosition);
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();

        // if there is an offset, start interpolating left and right coordinates between current and next tab
        if (currentPositionOffset > 0f && currentPosition < (menulist.size() - 1)) {
            // For example, with offset 0.25, the current tab spanning 0–200 and the next tab
            // spanning 200–360: left = 0.25·200 + 0.75·0 = 50 and right = 0.25·360 + 0.75·200 =
            // 240.
            View nextTab = tabsContainer.getChildAt(this.currentPosition + 1);
            final float nextTabLeft = nextTab.getLeft();
            final float nextTabRight = nextTab.getRight();
            lineLeft = (currentPositionOffset * nextTabLeft + (1f - currentPositionOffset) * lineLeft);
            lineRight = (currentPositionOffset * nextTabRight + (1f - currentPositionOffset) * lineRight);
        }
        //textLineCaps,指示线是否直接和字对齐
        canvas.drawRect(lineLeft + (textLineCaps ? tabPadding : 0), height - indicatorHeight,
                lineRight + (textLineCaps ? -tabPadding : 0), height, rectPaint);

        // 画位于底部的underline
        rectPaint.setColor(underlineColor);
        // The underline spans the full container width, which can exceed the visible width. Like
        // the tab edges it is drawn in scrolled content coordinates, so it moves with the tabs.
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);

        //画tabs之间的分割线
        dividerPaint.setColor(dividerColor);
        // One divider is drawn at the right edge of each tab except the last, inset by
        // dividerPadding top and bottom; for example, 4 tabs give 3 lines.
        for (int i = 0; i < menulist.size() - 1; i++) {
            View tab = tabsContainer.getChildAt(i);
            canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding, dividerPaint);
        }
    }

    /**
     * 判断用户点击左侧图标
     */
    public void setLeftMenuClick() {
        // The arrow methods act only when a listener is set and stop at the ends of the list, with
        // no wraparound.
        if (mListener != null) {
            if (currentPosition > 0) {
                --currentPosition;

                scrollToChild(currentPosition, 0);
                updateTabStyle();
                mListener.onPageTabChanged(this.currentPosition);
            }
        }
    }

    /**
     * 判断用户点击右侧图标
     */
    public void setRightMenuClick() {
        if (mListener != null) {
            if (this.currentPosition < this.menulist.size() - 1) {
                ++currentPosition;

                scrollToChild(currentPosition, 0);
                updateTabStyle();
                mListener.onPageTabChanged(this.currentPosition);
            }
        }
    }

    /**
     * Carries currentPosition through the Parcel alongside the scroll view's own state; the read
     * order and the write order must match.
     */
    static class SavedState extends BaseSavedState {
        int currentPosition;

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            currentPosition = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(currentPosition);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast expects the state produced by onSaveInstanceState below. The tab views
        // themselves are not saved, so the restored styling shows only if the menu list is already
        // set.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        currentPosition = savedState.currentPosition;
        updateTabStyle();
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.currentPosition = currentPosition;
        return savedState;
    }

    /************************************************
     * 自定义监听事件接口
     ************************************************/

    public interface OnPagesTabChangedListener {
        /**
         * @param position 页面所对应的下标
         */
        void onPageTabChanged(int position);
    }
}
