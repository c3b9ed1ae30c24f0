package com.tellaro.buddhas.tools;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard opens or closes, from the change of the window's visible height
 * seen by the given root view (a LinearLayout on the search page, a FrameLayout on the live page).
 * A shrink of more than 200 px is the keyboard opening, a growth of more than 200 px its closing;
 * the height passed on is that change.
 */
public class SoftKeyBoardListener {

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }

    private static final int KEYBOARD_MIN_HEIGHT = 200;

    private final View rootView;
    private int rootViewVisibleHeight = 0;
    private OnSoftKeyBoardChangeListener listener;
    /**
     * While the activity is hidden (paused, or turning), height changes are only recorded, so a
     * rotation is not taken for the keyboard.
     */
    private boolean activityHide = false;

    private SoftKeyBoardListener(View root, OnSoftKeyBoardChangeListener listener) {
        this.rootView = root;
        this.listener = listener;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int visibleHeight = r.height();
                if (rootViewVisibleHeight == 0 || activityHide) {
                    rootViewVisibleHeight = visibleHeight;
                    return;
                }
                if (rootViewVisibleHeight == visibleHeight) {
                    return;
                }
                if (rootViewVisibleHeight - visibleHeight > KEYBOARD_MIN_HEIGHT) {
                    if (SoftKeyBoardListener.this.listener != null) {
                        SoftKeyBoardListener.this.listener.keyBoardShow(rootViewVisibleHeight - visibleHeight);
                    }
                    rootViewVisibleHeight = visibleHeight;
                } else if (visibleHeight - rootViewVisibleHeight > KEYBOARD_MIN_HEIGHT) {
                    if (SoftKeyBoardListener.this.listener != null) {
                        SoftKeyBoardListener.this.listener.keyBoardHide(visibleHeight - rootViewVisibleHeight);
                    }
                    rootViewVisibleHeight = visibleHeight;
                }
            }
        });
    }

    public static SoftKeyBoardListener setListener(View root, OnSoftKeyBoardChangeListener listener) {
        return new SoftKeyBoardListener(root, listener);
    }

    public void setActivityHide(boolean activityHide) {
        this.activityHide = activityHide;
    }
}
