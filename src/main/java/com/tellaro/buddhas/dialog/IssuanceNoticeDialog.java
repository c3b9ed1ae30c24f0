/*
 * Shows a full-screen notice dialog telling the user that a notice is already displayed and
 * offering to close it, publish a new one, or just close the dialog. The click handler maps the
 * two action texts to codes for the OnNoticeIssuanceListener and then dismisses. The show and
 * dismiss overrides report visibility to the same listener.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tellaro.buddhas.R;

/**
 * 发布公告
 */
public class IssuanceNoticeDialog extends Dialog implements  View.OnClickListener {
    OnNoticeIssuanceListener mListener = null;
    TextView msgText = null;
    TextView closeNText = null;
    TextView newNText = null;
    TextView closeText = null;
    /**
     * onNoticeIssuanceListener receives 1 for closeNText and 2 for newNText; onNoticeDismiss
     * receives false when the dialog is shown and true when it is dismissed.
     */
    public interface OnNoticeIssuanceListener{
        public void onNoticeIssuanceListener(int type);
        public void onNoticeDismiss(boolean clear);
    }
    public IssuanceNoticeDialog(Context context) {
        this(context,0);
    }
    /**
     * Fills the screen, blocks cancelling by outside touch and lets the window resize for the soft
     * keyboard before binding views.
     */
    public IssuanceNoticeDialog(Context context, int themeResId) {
        super(context, R.style.dialogStyleFullScreen);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_issuance_notice);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);
        intialize(context,themeResId);
    }

    /**
     * Unlike the public path, this constructor sets no window size, soft-input mode or
     * outside-touch behaviour.
     */
    protected IssuanceNoticeDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, R.style.dialogStyle);
        setContentView(R.layout.dialog_issuance_notice);
        intialize(context,0);
    }

    /**
     * Defaults to 1080 and is replaced in intialize by the shorter screen side, e.g. 1080 for a
     * 1080×2340 display in either orientation.
     */
    int widthPixels = 1080;
    private void intialize(Context ctx,int desc) {
        widthPixels = ctx.getResources().getDisplayMetrics().widthPixels;
        int heightPixels = ctx.getResources().getDisplayMetrics().heightPixels;
        widthPixels = widthPixels>heightPixels?heightPixels:widthPixels;

        msgText = (TextView)findViewById(R.id.msgText);
        closeNText = (TextView)findViewById(R.id.closeNText);
        newNText = (TextView)findViewById(R.id.newNText);
        closeText = (TextView)findViewById(R.id.closeText);

        // Html.fromHtml renders the close link underlined and the first message line in a set
        // colour above a line break.
        closeText.setText( Html.fromHtml("<u>"+"关闭弹窗"+"</u>") );
        msgText.setText( Html.fromHtml( "<font color='#3c3c3c'>有一条公告正在显示!</font><br/>您可以选择关闭公告或者发布新的公告。"));
        closeNText.setOnClickListener(this);
        newNText.setOnClickListener(this);
        closeText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The close link dismisses even without a listener; the other two choices do nothing
            // when no listener is set.
            case R.id.closeText:{
                dismiss();
                break;
            }
            case R.id.closeNText:{
                if(mListener!=null){
                    mListener.onNoticeIssuanceListener(1);
                    dismiss();
                }
                break;
            }
            case R.id.newNText:{
                if(mListener!=null){
                    mListener.onNoticeIssuanceListener(2);
                    dismiss();
                }
                break;
            }
            default:break;
        }
    }
    public void setOnNoticeIssuanceListener(OnNoticeIssuanceListener onNoticeIssuanceListener) {
        this.mListener = onNoticeIssuanceListener;
    }
    @Override
    public void show() {
        super.show();
        // This is reported after super.show(), and dismiss reports true in the same way, so a
        // listener can track whether the dialog is on screen.
        if(mListener!=null){
            mListener.onNoticeDismiss(false);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if(mListener!=null){
            mListener.onNoticeDismiss(true);
        }
    }
}
