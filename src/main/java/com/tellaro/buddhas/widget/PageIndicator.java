/*
 * Dots are drawn from two values: the page count, read from the pageCount attribute or set later
 * with setPageCount, and the current index set with setPageIndex. onMeasure asks for exactly the
 * width of the dots and their gaps, and onDraw centres that row in whatever size the view gets.
 */
package com.tellaro.buddhas.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.tellaro.buddhas.R;

/**
 * A row of dots, one per page, with the dot of the current page highlighted.
 */
public class PageIndicator extends View {

    private static final int COLOR_SELECT = 0xFFF5A623;
    private static final int COLOR_NORMAL = 0xFFCCCCCC;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;
    private int pageCount;
    /**
     * Starts at 0; an index outside 0 to pageCount - 1 leaves every dot in the normal colour.
     */
    private int pageIndex;

    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 3 * density;
        spacing = 8 * density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator);
        pageCount = a.getInt(R.styleable.PageIndicator_pageCount, 0);
        a.recycle();
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        // The measured width depends on the count, so a new layout is needed and not just a
        // redraw.
        requestLayout();
        invalidate();
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
        // The size does not change with the index, so a redraw is enough.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At density 2 with 4 pages the radius is 6px and the gap 16px: 4 × 12 + 3 × 16 = 96px
        // plus padding. Math.max keeps the gap term at 0 when there are no pages.
        int width = (int) (pageCount * 2 * radius + Math.max(0, pageCount - 1) * spacing) + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount <= 0) {
            return;
        }
        // The dots are centred in the view, whatever size the layout gives it.
        float rowWidth = pageCount * 2 * radius + (pageCount - 1) * spacing;
        // The first centre is the left end of the centred row plus one radius.
        float x = (getWidth() - rowWidth) / 2 + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < pageCount; i++) {
            paint.setColor(i == pageIndex ? COLOR_SELECT : COLOR_NORMAL);
            canvas.drawCircle(x, y, radius, paint);
            x += 2 * radius + spacing;
        }
    }
}
