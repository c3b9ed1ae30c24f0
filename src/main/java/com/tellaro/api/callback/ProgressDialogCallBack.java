/*
 * Shows a progress dialog in onStart when asked for and dismisses it in onCompleted, which
 * BaseRequest calls after success and after error.
 */
package com.tellaro.api.callback;

import android.app.Dialog;

import com.tellaro.api.subsciber.IProgressDialog;

/**
 * Shows the given progress dialog while the request runs.
 */
public abstract class ProgressDialogCallBack<T> extends SimpleCallBack<T> {

    private final Dialog dialog;
    private final boolean isShowProgress;

    public ProgressDialogCallBack(IProgressDialog progressDialog, boolean isShowProgress, boolean isCancel) {
        // With no progressDialog the dialog stays null and every dialog step below is skipped.
        this.dialog = progressDialog == null ? null : progressDialog.getDialog();
        this.isShowProgress = isShowProgress;
        if (dialog != null) {
            dialog.setCancelable(isCancel);
        }
    }

    @Override
    public void onStart() {
        if (isShowProgress && dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    @Override
    public void onCompleted() {
        // Dismisses any showing dialog, even when isShowProgress was false.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
