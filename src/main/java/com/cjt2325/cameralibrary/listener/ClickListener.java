package com.cjt2325.cameralibrary.listener;

/**
 * A tap on a camera control that carries no data, such as the back icon of TopBackLayout.
 */
public interface ClickListener {
    void onClick();
}
