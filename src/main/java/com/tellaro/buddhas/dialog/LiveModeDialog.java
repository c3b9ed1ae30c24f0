/*
 * A bottom-anchored dialog that lets the user pick between two live modes, phone or equipment. The
 * choice is written into a caller-owned ModeParams and reported through OnLiveModeCallBack.
 * setLiveModeCallBack stores the listener and the params together and reports the current params
 * straight away. Both option handlers update the selection highlight, set mLiveMode, call back and
 * then close the dialog. show() and dismiss() report onDialogDismiss with false and true.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.tellaro.buddhas.R;

/*直播形式选择*/
public class LiveModeDialog extends Dialog	{
	/*--------------------------------------------------------------------------------------------
	 * Variables
	 --------------------------------------------------------------------------------------------*/
	public static class ModeParams{
		/**
		 * true means the phone option and false means the equipment option. The click handlers
		 * change this field on the instance that was passed to setLiveModeCallBack.
		 */
		public boolean mLiveMode = true;
	}
	
	public interface OnLiveModeCallBack{
		void onDialogDismiss(boolean isInit);
		void onLiveMode(ModeParams mode);
	}
	
	ModeParams modeParams = null;
	OnLiveModeCallBack mListener = null; 

	/*--------------------------------------------------------------------------------------------
	 * TODO Constructor
	 --------------------------------------------------------------------------------------------*/
	public LiveModeDialog(Context context) {
		this(context, 0);
	}
	
	protected LiveModeDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, R.style.dialogStyleLiveBottom);
		setContentView(R.layout.dialog_live_mode);
		intialize(context);
	}
	
	public LiveModeDialog(Context context, int style) {
		super(context, R.style.dialogStyleLiveBottom);
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.dialog_live_mode);
		
		// Anchors the window to the bottom edge at full width, with its height wrapping the
		// content.
		Window dlgWnd = getWindow();
		dlgWnd.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams wndLp = dlgWnd.getAttributes();
		wndLp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wndLp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dlgWnd.setAttributes(wndLp);
		intialize(context);
	}
	private void intialize(Context context) {
		LinearLayout phoneLayout = (LinearLayout) findViewById(R.id.phoneLayout);
		LinearLayout equipmentLayout = (LinearLayout) findViewById(R.id.equipmentLayout);
		phoneLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The highlight and the mode change only when a listener is set, but the dialog
				// closes either way. modeParams is the instance that setLiveModeCallBack stored
				// together with the listener.
				if (mListener!= null) {
					findViewById(R.id.phoneImageView).setSelected(true);
					findViewById(R.id.phoneTextView).setSelected(true);
					findViewById(R.id.equipmentImageView).setSelected(false);
					findViewById(R.id.equipmentTextView).setSelected(false);
					// Changes the caller's ModeParams in place and then hands the same object
					// back.
					modeParams.mLiveMode = true;
					mListener.onLiveMode(modeParams);
				}
				dismiss();
			}
		});
		equipmentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener!= null) {
					findViewById(R.id.phoneImageView).setSelected(false);
					findViewById(R.id.phoneTextView).setSelected(false);
					findViewById(R.id.equipmentImageView).setSelected(true);
					findViewById(R.id.equipmentTextView).setSelected(true);
					modeParams.mLiveMode = false;
					mListener.onLiveMode(modeParams);
				}
				dismiss();
			}
		});
		
		// Phone starts out highlighted; only the two click handlers change the highlight after
		// this.
		findViewById(R.id.phoneImageView).setSelected(true);
		findViewById(R.id.phoneTextView).setSelected(true);
		findViewById(R.id.equipmentImageView).setSelected(false);
		findViewById(R.id.equipmentTextView).setSelected(false);
	}
	/*--------------------------------------------------------------------------------------------
	 * TODO method
	 --------------------------------------------------------------------------------------------*/
	public void setLiveModeCallBack(ModeParams params,OnLiveModeCallBack listener){
		this.mListener = listener;
		this.modeParams = params;
		// instanceof is false for null, so the params are reported at once only when a non-null
		// listener was given.
		if (mListener instanceof OnLiveModeCallBack) {
			this.mListener.onLiveMode(params);
		}
	}
	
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
		if (mListener!=null) {
			mListener.onDialogDismiss(true);
		}
	}
}
