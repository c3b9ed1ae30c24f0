package com.tellaro.api.subsciber;

import android.app.Dialog;

/**
 * Supplies the dialog that ProgressDialogCallBack shows while a request runs.
 */
public interface IProgressDialog {
    Dialog getDialog();
}
