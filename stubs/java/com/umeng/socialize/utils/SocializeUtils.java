// Stand-in for the Umeng dialog helper (com.umeng.socialize.utils.SocializeUtils).
package com.umeng.socialize.utils;

import android.app.ProgressDialog;

public class SocializeUtils {
    public static void safeCloseDialog(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException ignored) {
                // the window was already gone
            }
        }
    }
}
