package com.tellaro.buddhas.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Scroll-wheel picker. It shows offset rows above and below the selected row, which sits in the
 * middle between two lines (unless setHasLine(false)). A drag picks the row that ends up in the
 * middle when the finger lifts and reports it to OnWheelViewListener; setSeletion moves without a
 * report.
 */
public class WheelView extends View {

    private final List<String> items = new ArrayList<>();
    private List<Item> itemData;
    private int offset = 1;
    private int selectedIndex = 0;
    private boolean hasLine = true;
    private final int itemHeight;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final OverScroller scroller;
    private OnWheelViewListener onWheelViewListener;
    private float downY;
    private int downScroll;
    /** Scroll in pixels: row i is in the middle at i * itemHeight. */
    private int scrollPos;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        itemHeight = (int) (40 * density);
        textPaint.setTextSize(16 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setColor(0xff83cde6);
        linePaint.setStrokeWidth(density);
        scroller = new OverScroller(context);
    }

    public void setOnWheelViewListener(OnWheelViewListener onWheelViewListener) {
        this.onWheelViewListener = onWheelViewListener;
    }

    public void setHasLine(boolean hasLine) {
        this.hasLine = hasLine;
        invalidate();
    }

    /**
     * Rows shown above and below the middle one.
     */
    public void setOffset(int offset) {
        this.offset = offset;
        requestLayout();
    }

    public void setItems(List<String> list) {
        itemData = null;
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        setSeletion(Math.min(selectedIndex, Math.max(0, items.size() - 1)));
    }

    /**
     * Shows the names of the items; getSeletedItemData gives back the selected item itself.
     */
    public void setItemData(List<Item> list) {
        List<String> names = new ArrayList<>();
        if (list != null) {
            for (Item item : list) {
                names.add(item.getName());
            }
        }
        setItems(names);
        itemData = list;
    }

    /**
     * Indexes outside the items are clamped to the first or last one.
     */
    public void setSeletion(int position) {
        selectedIndex = Math.max(0, Math.min(position, items.size() - 1));
        scroller.forceFinished(true);
        scrollPos = selectedIndex * itemHeight;
        invalidate();
    }

    /**
     * Selects the first item with this text; unknown text leaves the selection as it is.
     */
    public void setSeletion(String item) {
        int index = items.indexOf(item);
        if (index >= 0) {
            setSeletion(index);
        }
    }

    public int getSeletedIndex() {
        return selectedIndex;
    }

    /**
     * The selected text, or "" when there are no items.
     */
    public String getSeletedItem() {
        return selectedIndex < items.size() ? items.get(selectedIndex) : "";
    }

    public Item getSeletedItemData() {
        if (itemData == null || selectedIndex >= itemData.size()) {
            return null;
        }
        return itemData.get(selectedIndex);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = itemHeight * (offset * 2 + 1);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                downY = event.getY();
                downScroll = scrollPos;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollPos = clampScroll(downScroll + (int) (downY - event.getY()));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (items.isEmpty()) {
                    return true;
                }
                // The row nearest the middle is chosen, e.g. 1.6 rows of scroll selects row 2.
                int index = Math.round(scrollPos / (float) itemHeight);
                index = Math.max(0, Math.min(index, items.size() - 1));
                selectedIndex = index;
                scroller.startScroll(0, scrollPos, 0, index * itemHeight - scrollPos, 200);
                invalidate();
                if (onWheelViewListener != null) {
                    onWheelViewListener.onSelected(selectedIndex, items.get(selectedIndex));
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    private int clampScroll(int value) {
        return Math.max(0, Math.min(value, Math.max(0, items.size() - 1) * itemHeight));
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollPos = scroller.getCurrY();
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int middleTop = offset * itemHeight;
        if (hasLine) {
            canvas.drawLine(0, middleTop, getWidth(), middleTop, linePaint);
            canvas.drawLine(0, middleTop + itemHeight, getWidth(), middleTop + itemHeight, linePaint);
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float baseline = (itemHeight - fm.bottom - fm.top) / 2;
        for (int i = 0; i < items.size(); i++) {
            int top = middleTop + i * itemHeight - scrollPos;
            if (top + itemHeight < 0 || top > getHeight()) {
                continue;
            }
            boolean middle = Math.abs(top - middleTop) < itemHeight / 2;
            textPaint.setColor(middle ? 0xff0288ce : 0xffbbbbbb);
            canvas.drawText(items.get(i), getWidth() / 2f, top + baseline, textPaint);
        }
    }

    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    /**
     * An entry with an id, shown by its name.
     */
    public static class Item {
        private int typeid;
        private String name;

        public Item(int typeid, String name) {
            this.typeid = typeid;
            this.name = name;
        }

        public int getTypeid() {
            return typeid;
        }

        public String getName() {
            return name;
        }
    }
}
