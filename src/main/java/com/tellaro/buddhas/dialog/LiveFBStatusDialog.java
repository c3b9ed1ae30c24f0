/*
 * A full-screen status dialog with an image, a message and an optional action button, which closes
 * itself 8 seconds after each show. The constructor inflates the layout and calls intialize.
 * intialize works out a reference width and scales the image, the middle frame and the button from
 * a 750-unit design width. show() tells the listener with onLiveFBDismiss(false) and starts a new
 * CountDownTimer. dismiss() cancels that timer and reports onLiveFBDismiss(true). The setters swap
 * the image by resource id or URL, show or hide the button together with its divider, and change
 * the message.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tencent.base.TCUtils;

/*全屏状态提示框，显示后8秒自动关闭*/
public class LiveFBStatusDialog extends Dialog	implements View.OnClickListener{
	/*--------------------------------------------------------------------------------------------
	 * Variables
	 --------------------------------------------------------------------------------------------*/
	public interface OnLiveFBStatusListener{
		/**
		 * Receives false right after show() and true right after dismiss(), so the flag tells
		 * whether the dialog has just appeared or just closed.
		 */
		void onLiveFBDismiss(boolean isInit);
		/**
		 * Fired when the statusBText button is tapped, just before the dialog closes itself.
		 */
		void onLiveFBStatusListener();
	}
	OnLiveFBStatusListener mListener = null;
	// user data 
	ImageView statusClose = null;
	ImageView statusImage = null;
	FrameLayout masFrame = null;
	TextView statusText = null;
	View lineView = null;
	TextView statusBText = null;
	/**界面宽*/
	int widthPixels = 1080;
	/**
	 * The pending auto-close timer: show() replaces it each time and dismiss() cancels it.
	 */
	CountDownTimer verifyTimer= null;
	
	/*--------------------------------------------------------------------------------------------
	 * TODO Constructor
	 --------------------------------------------------------------------------------------------*/
	public LiveFBStatusDialog(Context context) {
		this(context, 0);
	}

	public LiveFBStatusDialog(Context context, int roomType) {
		super(context, R.style.dialogStyleFullScreen);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_live_fb_status);
		
        // Stretches the dialog window to fill the screen in both width and height.
        WindowManager.LayoutParams lParams = getWindow().getAttributes();
        lParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        lParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lParams);
		intialize(context, roomType);
	}
	
	protected LiveFBStatusDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, R.style.dialogStyle);
		intialize(context, 0);
	}

	private void intialize(Context context, int roomType){
		// The reference width is the screen width, or 70% of the height when the screen is wider
		// than it is tall. For example, a 1920x1080 landscape screen gives 1080*0.7 = 756.
		widthPixels = context.getResources().getDisplayMetrics().widthPixels;
		int heightPixels = context.getResources().getDisplayMetrics().heightPixels;
		if (widthPixels > heightPixels) {
			widthPixels = (int) (heightPixels*0.7);
		}

		//初始化控件
		statusClose = (ImageView) findViewById(R.id.statusClose);
		statusImage = (ImageView) findViewById(R.id.statusImage);
		masFrame = (FrameLayout) findViewById(R.id.masFrame);
		statusText = (TextView) findViewById(R.id.statusText);
		lineView = (View) findViewById(R.id.lineView);
		statusBText = (TextView) findViewById(R.id.statusBText);
//中间(图片530*340)
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(530*widthPixels/750, 340*widthPixels/750);
		params1.gravity = Gravity.CENTER_HORIZONTAL;
		statusImage.setLayoutParams(params1);
//(530*78)
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(530*widthPixels/750, 78*widthPixels/750);
		params2.gravity = Gravity.CENTER_HORIZONTAL;
		masFrame.setLayoutParams(params2);
//按钮(277*81)
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(277*widthPixels/750, 81*widthPixels/750);
		params3.gravity = Gravity.CENTER_HORIZONTAL;
		statusBText.setLayoutParams(params3);
		
		// Shows the default status image until setLiveFBStatusImage replaces it.
		TCUtils.showSquarepicWithId(getContext(), statusImage, R.drawable.image_fubao_status_normal);
		statusClose.setOnClickListener(this);
		statusBText.setOnClickListener(this);
	}
	/*--------------------------------------------------------------------------------------------
	 * TODO method
	 --------------------------------------------------------------------------------------------*/
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.statusClose:
			dismiss();
			break;
		case R.id.statusBText:
			// With no listener set, tapping the button does nothing and the dialog stays open.
			if (mListener != null) {
				mListener.onLiveFBStatusListener();
				dismiss();
			}
			break;
		default:
			break;
		}
	}

	public void setOnLiveFBStatusListener(OnLiveFBStatusListener listener){
		this.mListener = listener;
	}
	
	@Override
	public void show() {
		super.show();
		if (mListener!=null) {
			mListener.onLiveFBDismiss(false);
		}
		// Cancels a timer left from an earlier show(), so a repeated show restarts the full 8
		// seconds instead of running two timers side by side.
		if (verifyTimer!=null) {
			verifyTimer.cancel();
		}
		// Runs 8000 ms in total with a tick every 1000 ms; the ticks are ignored and only onFinish
		// acts.
		verifyTimer = new CountDownTimer(8000, 1000) {	// 毫秒
			@Override
			public void onTick(long m) {
			}
			@Override
			public void onFinish() {
				// The field is nulled before dismiss(), so dismiss() finds no timer left to
				// cancel.
				verifyTimer.cancel();
				verifyTimer = null; 
				dismiss();
			}
		};
		verifyTimer.start();
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		// Cancelling here stops a manual close from being followed by a second dismiss, and a
		// second onLiveFBDismiss(true), when the 8 seconds run out.
		if (verifyTimer!=null) {
			verifyTimer.cancel();
		}
		if (mListener!=null) {
			mListener.onLiveFBDismiss(true);
		}
	}
	
	public void setLiveFBStatusImage(int resId){
		TCUtils.showSquarepicWithId(getContext(), statusImage, resId);
	}
	
	public void setLiveFBStatusImage(String url){
		// Loads the image from the URL through TCUtils, passing head_photo_default as its default
		// drawable.
		TCUtils.showSquarepicWithUrl(getContext(), statusImage, url,R.drawable.head_photo_default);
	}
	
	/**
	 * The divider and the action button are always shown or hidden together.
	 */
	public void setLiveFBStatusShow(boolean isShow){
		lineView.setVisibility(isShow? View.VISIBLE : View.GONE);
		statusBText.setVisibility(isShow? View.VISIBLE : View.GONE);
	}
	public void setLiveFBStatusMsg(int resId){
		statusText.setText(getContext().getString(resId));
	}
	public void setLiveFBStatusMsg(String msg){
		statusText.setText(msg);
	}
}
