/*
 * Builds a full-window prompt dialog whose picture, message and time text are filled in after
 * construction through setters. Its single cancel text either dismisses the dialog or forwards the
 * click to a listener supplied by the caller. Every constructor runs intialize, which loads the
 * layout and wires the click before any setter can be called. The setters look up their views on
 * each call rather than keeping them in fields.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tencent.base.TCUtils;

public class PromptDialog extends Dialog {
	/**
	 * Stays null until setCancleButton, and while null the cancel text just dismisses.
	 */
	DialogInterface.OnClickListener klistener;
	TextView cancleText = null;//TextView提示控件

    /**
     * 引用定义的弹窗样式
     */
	public PromptDialog(Context context, int theme) {
		super(context, R.style.dialogStyle);
		intialize(context);
	}

	protected PromptDialog(Context context, boolean cancelable,OnCancelListener cancelListener) {
		super(context, R.style.dialogStyle);
		intialize(context);
	}

	public PromptDialog(Context context) {
		this(context, 0);
	}

	private void intialize(Context context) {
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_prompt);
		WindowManager.LayoutParams wl = getWindow().getAttributes();
		wl.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(wl);
        cancleText = (TextView)findViewById(R.id.cancleText);
        cancleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(klistener != null){
                    klistener.onClick(PromptDialog.this, 0);
                }else{
                    PromptDialog.this.dismiss();
                }
            }
        });
	}

	/**
	 * 聊天头像
     */
	public void setMessageImage(String headUrl, int resId) {
		ImageView messageImage = (ImageView) findViewById(R.id.pictureImage);
		// A null headUrl hides the picture view, but the URL and fallback resId are still handed
		// to TCUtils.showCirclepicWithUrl in either case.
		messageImage.setVisibility(headUrl == null ? View.GONE : View.VISIBLE);
		TCUtils.showCirclepicWithUrl(getContext(), messageImage,headUrl,resId);
	}

    /**
     * 弹窗显示信息
     */
	public void setMessage(String msg) {
		TextView messageText = (TextView) findViewById(R.id.msgText);
		messageText.setText(msg);
	}

    /**
     * 显示时间
     */
    public void setMessageTime(String msg) {
        TextView messageText = (TextView) findViewById(R.id.timeText);
        messageText.setText(msg);
    }


    /**
     * 设置弹窗按钮
     */
	public void setCancleButton(DialogInterface.OnClickListener listener){
        // Once set, the click goes to this listener with which 0 and the dialog is no longer
        // dismissed automatically.
        klistener = listener;
	}
}
