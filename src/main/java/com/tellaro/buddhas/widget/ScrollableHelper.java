package com.tellaro.buddhas.widget;

import android.view.View;

/**
 * Tells ScrollableLayout about the list in the page that shows now: whether it is scrolled to its
 * top, so that pulling down may bring the header back.
 */
public class ScrollableHelper {

    private ScrollableContainer mCurrentScrollableContainer;

    public interface ScrollableContainer {
        View getScrollableView();
    }

    public void setCurrentScrollableContainer(ScrollableContainer scrollableContainer) {
        this.mCurrentScrollableContainer = scrollableContainer;
    }

    private View getScrollableView() {
        return mCurrentScrollableContainer == null ? null : mCurrentScrollableContainer.getScrollableView();
    }

    /**
     * True when there is no list yet or it cannot scroll further up.
     */
    public boolean isTop() {
        View view = getScrollableView();
        return view == null || !view.canScrollVertically(-1);
    }
}
