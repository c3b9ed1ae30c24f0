package com.tellaro.buddhas.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The paged banner the screens use: HorPagerView's paging and auto turn, with the page change
 * reported through PositionListener.
 */
public class UiPagerView extends HorPagerView {

    public UiPagerView(Context context) {
        super(context);
    }

    public UiPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPositionListener(final PositionListener listener) {
        setPositionHorListener(listener == null ? null : listener::onPositionChange);
    }

    public interface PositionListener {
        void onPositionChange(int position);
    }
}
