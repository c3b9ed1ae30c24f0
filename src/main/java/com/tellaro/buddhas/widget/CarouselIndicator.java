package com.tellaro.buddhas.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The page dots of a CarouselViewPager: a PageIndicator told the real page count and the real
 * page, not the looping pager's position.
 */
public class CarouselIndicator extends PageIndicator {

    public CarouselIndicator(Context context) {
        super(context);
    }

    public CarouselIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCount(int count, int selectPosition) {
        setPageCount(count);
        setPageIndex(selectPosition);
    }

    public void setSelectPosition(int selectPosition) {
        setPageIndex(selectPosition);
    }
}
