/*
 * Shows a full-screen notice dialog with a title, a message, one submit button, a cancel view and
 * optional phone and wechat rows. The constructors run intialize, which loads
 * R.layout.dialog_standard_notice and wires the submit and cancel clicks. The setters fill in
 * content afterwards. The contact setters hide their row when given an empty or null value.
 * Otherwise they render a fixed label with the value and attach a handler: a click on the phone
 * row hands the number to an OnPhoneCallListener, and a long press on the wechat row copies the
 * value. Back-key presses and outside touches never close it.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.utils.AppUtils;

public class StandardNoticeDialog extends Dialog {

    TextView messageText = null;
    TextView phoneText = null;
    TextView wechatText = null;
    TextView titleText = null;
    View vCancel = null;
    TextView txtSubmit = null;
    /**
     * Read when submit is clicked. A null value makes submit simply dismiss the dialog.
     */
    OnClickListener plistener = null;


    public StandardNoticeDialog(Context context) {
        this(context, 0);
    }

    public StandardNoticeDialog(Context context, int style) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    protected StandardNoticeDialog(Context context, boolean cancelable, OnCancelListener listener) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    private void intialize(Context context) {
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_standard_notice);
        int sWidth = context.getResources().getDisplayMetrics().widthPixels;
        WindowManager.LayoutParams mLparam = getWindow().getAttributes();
        mLparam.width = ViewGroup.LayoutParams.MATCH_PARENT;
        mLparam.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(mLparam);
        messageText = (TextView) findViewById(R.id.messageText);
        phoneText = (TextView) findViewById(R.id.phoneText);
        wechatText = (TextView) findViewById(R.id.wechatText);
        titleText = (TextView) findViewById(R.id.titleText);
        txtSubmit = (TextView) findViewById(R.id.txtSubmit);
        vCancel = (View) findViewById(R.id.vCancel);
        txtSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != plistener) {
                    // A set listener replaces the default dismiss, so closing the dialog is left
                    // to the listener.
                    plistener.onClick(StandardNoticeDialog.this, 0);
                }else{
                    dismiss();
                }
            }
        });
        // The cancel view has no listener hook and always dismisses.
        vCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setMessageContent(String msg) {
        messageText.setText(msg);
    }

    public void setMessageTitle(String msg) {
        titleText.setText(msg);
    }

    /**
     * color must be a color resource id, because it is resolved through Resources.getColor. A raw
     * ARGB value would fail that lookup.
     */
    public void setMessageTitle(String msg,int color) {
        titleText.setText(msg);
        titleText.setTextColor(getContext().getResources().getColor(color));
    }

    public void setNoticePhone(final String phone,final OnPhoneCallListener listener){
        // An empty or null phone hides the row and returns before any text or click handler is
        // set. Text and a handler from an earlier call stay on the hidden view.
        phoneText.setVisibility(TextUtils.isEmpty(phone) ? View.GONE : View.VISIBLE);
        if(TextUtils.isEmpty(phone))return;
        // Html.fromHtml renders the fixed label followed by the number inside a colored font tag.
        phoneText.setText(Html.fromHtml("客服电话："+"<font color='#f15353'>"+phone+"</font>"));
        phoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, clicking the number does nothing and the dialog stays open.
                if(listener != null){
                    listener.onCall(phone);
                }
            }
        });
    }

    public void setNoticeWechat(final String wechat){
        wechatText.setVisibility(TextUtils.isEmpty(wechat) ? View.GONE : View.VISIBLE);
        if(TextUtils.isEmpty(wechat))return;
        wechatText.setText(Html.fromHtml("客服微信："+"<font color='#f15353'>"+wechat+"</font>"));
        wechatText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The view is registered for a context menu on every long press, just before the
                // menu is opened.
                registerForContextMenu(v);
                openContextMenu(v);
                // The raw wechat value is copied, not the rendered label.
                AppUtils.setCliText(getContext(),wechat);
                // Returning false leaves the long click unconsumed, so the view's own long-click
                // handling also runs.
                return false;
            }
        });
    }

    public void setPositiveClick(String submit, OnClickListener listener) {
        txtSubmit.setText(submit);
        plistener = listener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so it cannot close the dialog
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;
        return super.onKeyDown(keyCode, event);
    }

    public interface OnPhoneCallListener {
        void onCall(String phone);
    }
}
