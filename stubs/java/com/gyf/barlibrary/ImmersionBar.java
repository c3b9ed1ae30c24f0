// Replacement for ImmersionBar (com.gyf.barlibrary.ImmersionBar): lays the activity's content under a
// transparent status bar and sets the status bar's icon colour. Dark icons need API 23; below that
// the bar is darkened by the given alpha instead, so light icons stay readable.
package com.gyf.barlibrary;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ImmersionBar {
    private final Activity mActivity;
    private boolean mDarkFont;
    private float mDarkAlpha;

    private ImmersionBar(Activity activity) {
        mActivity = activity;
    }

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar(activity);
    }

    /** Dark status bar icons; where the system can't draw them, the bar is darkened by darkAlpha. */
    public ImmersionBar statusBarDarkFont(boolean isDarkFont, float darkAlpha) {
        mDarkFont = isDarkFont;
        mDarkAlpha = darkAlpha;
        return this;
    }

    public void init() {
        Window window = mActivity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int flags = window.getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        int barColor = Color.TRANSPARENT;
        if (mDarkFont) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                barColor = Color.argb(Math.round(255 * mDarkAlpha), 0, 0, 0);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
        window.setStatusBarColor(barColor);
    }

    /** Nothing is held beyond the activity's window. */
    public void destroy() {
    }
}
