/*
 * A menu dialog with seven actions, reported through OnLiveMenuListener as the LiveMenu_* codes 1
 * to 7. The orientation argument picks the layout, where 1 means landscape, and the window fills
 * the screen. The gag and voice items are toggles whose icon state and label are set by
 * setShowingData. Those two and the camera item report without closing, while field control,
 * fubao, notice and black list close the dialog after reporting. show() and dismiss() report
 * onDialogDismiss(false) and onDialogDismiss(true).
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaro.buddhas.R;

public class LiveMoreMenuDialog extends Dialog	implements View.OnClickListener{
	/*--------------------------------------------------------------------------------------------
	 * Variables
	 --------------------------------------------------------------------------------------------*/
	public interface OnLiveMenuListener{
		/**
		 * Receives false after show() and true after dismiss().
		 */
		void onDialogDismiss(boolean isInit);
		void onLiveMenuListener(int menuItem);
	}
	
	OnLiveMenuListener mListener = null;
	
	View gagLayout = null;
	View voiceLayout = null;
	View fieldControlLayout = null;
	View fubaoLayout = null;
	View noticeLayout = null;
	View cameraLayout = null;
	View pullBlackLayout = null;
	
	/**
	 * The icons and labels of the gag and voice toggles, updated only by setShowingData.
	 */
	ImageView gagImage;
	TextView gagText;
	ImageView voiceImage;
	TextView voiceText;

	/*--------------------------------------------------------------------------------------------
	 * TODO Constructor
	 --------------------------------------------------------------------------------------------*/
	public LiveMoreMenuDialog(Context context) {
		this(context, 0);
	}

	public LiveMoreMenuDialog(Context context, int orientation) {
		super(context, R.style.dialogStyleLiveBottom);
		setCanceledOnTouchOutside(true);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 1 为横屏布局
		setContentView(orientation == 1 ? R.layout.dialog_live_moremenu_landscape : R.layout.dialog_live_moremenu_portrait);
		
		// Stretches the window to match the parent in width and height.
		WindowManager.LayoutParams lParams = getWindow().getAttributes();
		lParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		lParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lParams);
		intialize(context, orientation);
	}
	
	protected LiveMoreMenuDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, R.style.dialogStyle);
		setContentView(R.layout.dialog_live_moremenu_portrait);
		intialize(context, 0);
	}
	
	private void intialize(Context context, int orientation){
		FrameLayout rootItem = findViewById(R.id.rootFrame);
		gagLayout = findViewById(R.id.gagLayout);
		voiceLayout = findViewById(R.id.voiceLayout);
		fieldControlLayout = findViewById(R.id.fieldControlLayout);
		fubaoLayout = findViewById(R.id.fubaoLayout);
		noticeLayout = findViewById(R.id.noticeLayout);
		cameraLayout = findViewById(R.id.cameraLayout);
		pullBlackLayout = findViewById(R.id.pullBlackLayout);
		
		gagImage = (ImageView) findViewById(R.id.gagImage);
		gagText = (TextView) findViewById(R.id.gagText);
		voiceImage = (ImageView) findViewById(R.id.voiceImage);
		voiceText = (TextView) findViewById(R.id.voiceText);
		
		// Every item and the root frame are routed to this dialog's onClick.
		rootItem.setOnClickListener(this);
		gagLayout.setOnClickListener(this);
		voiceLayout.setOnClickListener(this);
		fieldControlLayout.setOnClickListener(this);
		fubaoLayout.setOnClickListener(this);
		noticeLayout.setOnClickListener(this);
		cameraLayout.setOnClickListener(this);
		pullBlackLayout.setOnClickListener(this);
	}
	/*--------------------------------------------------------------------------------------------
	 * TODO method
	 --------------------------------------------------------------------------------------------*/
	public void setShowingData(boolean voiceNormal,boolean gagNormal){
		gagImage.setSelected(gagNormal);
		gagText.setText( gagNormal ? "解除禁言" : "全场禁言");
		voiceImage.setSelected(voiceNormal);
		voiceText.setText( voiceNormal ? "开启声音" : "关闭声音");
	}
	
	public void setOnLiveMenuListener(OnLiveMenuListener listener){
		this.mListener = listener;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        // A tap on the root frame only closes the dialog and reports nothing.
        case R.id.rootFrame: {
        	dismiss();
        }break;
		case R.id.gagLayout:{
			// Gag, voice and camera report their code and keep the menu open; with no listener, no
			// item reports anything.
			if (mListener!= null) {
				mListener.onLiveMenuListener(LiveMenu_Gag);
			}
		}break;
		case R.id.voiceLayout:{
			if (mListener!= null) {
				mListener.onLiveMenuListener(LiveMenu_Voice);
			}
		}break;
		case R.id.fieldControlLayout:{
			if (mListener!= null) {
				// Field control, fubao, notice and black list close the dialog after the callback,
				// and only when a listener is set.
				mListener.onLiveMenuListener(LiveMenu_FieldControl);
				dismiss();
			}
		}break;
		case R.id.fubaoLayout:{
			if (mListener!= null) {
				mListener.onLiveMenuListener(LiveMenu_FuBao);
				dismiss();
			}
		}break;
		case R.id.noticeLayout:{
			if (mListener!= null) {
				mListener.onLiveMenuListener(LiveMenu_Notice);
				dismiss();
			}
		}break;
		case R.id.cameraLayout:{
			if (mListener!= null) {
				mListener.onLiveMenuListener(LiveMenu_Cameral);
			}
		}break;
		case R.id.pullBlackLayout:{
			if (mListener!= null) {
				mListener.onLiveMenuListener(LiveMenu_BlackList);
				dismiss();
			}
		}break;
		default:
			break;
		}
	}

	/**
	 * The codes passed to onLiveMenuListener. They differ from LiveMoreMenuAdminDialog's codes,
	 * where 3 means notice rather than field control.
	 */
	public static final int LiveMenu_Gag = 1;
	public static final int LiveMenu_Voice = 2;
	public static final int LiveMenu_FieldControl = 3;
	public static final int LiveMenu_FuBao = 4;
	public static final int LiveMenu_Cameral = 5;
	public static final int LiveMenu_Notice = 6;
	public static final int LiveMenu_BlackList = 7;	

	@Override
	public void show() {
		super.show();
		// Reports false when shown and true when dismissed, both through onDialogDismiss.
		if (mListener!= null) {
			mListener.onDialogDismiss(false);
		}
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		if (mListener!= null) {
			mListener.onDialogDismiss(true);
		}
	}
}
