/*
 * Shows a two-button message dialog with a title, its window filling the screen. Outside touches
 * and the back key are blocked, so it closes only through its buttons. Each button calls its own
 * listener, set through setPositiveClick or setNegativeClick, and falls back to dismiss when that
 * listener is null. Both listeners receive which 0, so one listener shared by both buttons cannot
 * tell them apart from its arguments.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tellaro.buddhas.R;

public class Standard3Dialog extends Dialog {
	
	TextView messageText=null;
	TextView titleText=null;
	TextView txtCancel=null;
	TextView txtSubmit=null;
	/**
	 * Null until set. A non-null listener replaces the default dismiss for its button, so it has
	 * to close the dialog itself.
	 */
	OnClickListener plistener=null;
	OnClickListener nlistener=null;

	public Standard3Dialog (Context context) {
		this(context, 0);
	}
	
 	public Standard3Dialog (Context context, int flag) {
 		super(context,R.style.dialogStyle);
 	    this.intialize(context);
	}
	
 	protected Standard3Dialog(Context context, boolean flag, OnCancelListener listener) {
 		super(context, R.style.dialogStyle);
 	    this.intialize(context);
	}
	
	private void intialize(Context context) {
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_standard3);
		
		int screenWidth=context.getResources().getDisplayMetrics().widthPixels;

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lp);
		
		messageText = (TextView)findViewById(R.id.messageText);
		titleText = (TextView)findViewById(R.id.titleText);
		txtSubmit = (TextView)findViewById(R.id.txtSubmit);
		txtCancel = (TextView)findViewById(R.id.txtCancel);
		
		txtSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(plistener!=null){
					// Passes 0 as which, the same value the cancel button passes.
					plistener.onClick(Standard3Dialog.this, 0);
				}else{
					dismiss();
				}
			}
		});
		txtCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(nlistener!=null){
					nlistener.onClick(Standard3Dialog.this, 0);
				}else{
					dismiss();
				}
			}
		});
	}
	

	public void setMessageContent(String message){
		messageText.setText(message);
	}
	public void setMessageTitle(String title){
		titleText.setText(title);
	}
	
	/**
	 * Sets the submit label and listener together; a null listener restores dismiss-on-click.
	 */
	public void setPositiveClick(String buttonName,OnClickListener listener){
		txtSubmit.setText(buttonName);
		plistener=listener;
	}

	/**
	 * Sets the cancel label and listener together; a null listener restores dismiss-on-click.
	 */
	public void setNegativeClick(String buttonName,OnClickListener listener){
		txtCancel.setText(buttonName);
		nlistener=listener;
	}


	/**
	 * Returning true consumes KEYCODE_BACK, so back never cancels; other keys go to Dialog's
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}


}
