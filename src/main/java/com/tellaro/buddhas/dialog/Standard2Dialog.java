/*
 * Shows a one-button message dialog with a title, its window filling the screen. Outside touches
 * and the back key are both blocked, so the user can leave only through txtSubmit or vCancel.
 * txtSubmit calls the listener from setPositiveClick, or dismisses when none is set; vCancel
 * always dismisses. The setters write straight to views found during construction, so they work
 * before or after show.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tellaro.buddhas.R;

public class Standard2Dialog extends Dialog {
	
	TextView messageText=null;
	TextView titleText=null;
	TextView txtSubmit=null;
	View vCancel=null;
	/**
	 * Set by setPositiveClick. When it is non-null it replaces the default dismiss, so the
	 * listener has to close the dialog itself.
	 */
	OnClickListener plistener=null;

	public Standard2Dialog (Context context) {
		this(context, 0);
	}
	
 	public Standard2Dialog (Context context, int flag) {
 		super(context,R.style.dialogStyle);
 	    this.intialize(context);
	}
	
 	protected Standard2Dialog(Context context, boolean flag, OnCancelListener listener) {
 		super(context, R.style.dialogStyle);
 	    this.intialize(context);
	}
	
	private void intialize(Context context) {
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_standard2);
		
		int screenWidth=context.getResources().getDisplayMetrics().widthPixels;

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lp);
		
		messageText = (TextView)findViewById(R.id.messageText);
		titleText = (TextView)findViewById(R.id.titleText);
		txtSubmit = (TextView)findViewById(R.id.txtSubmit);
		vCancel = findViewById(R.id.vCancel);
		
		txtSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(plistener!=null){
					// The which argument is always 0 here.
					plistener.onClick(Standard2Dialog.this, 0);
				}else{
					dismiss();
				}
			}
		});
		vCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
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
	 * color is a color resource id resolved through getColor. A value that is not a resource id,
	 * such as a raw ARGB int, throws Resources.NotFoundException.
	 */
	public void setMessageTitle(String title,int color){
		titleText.setText(title);
		titleText.setTextColor(getContext().getResources().getColor(color));
	}

	
	/**
	 * Sets label and listener together; a null listener restores dismiss-on-click.
	 */
	public void setPositiveClick(String buttonName,OnClickListener listener){
		txtSubmit.setText(buttonName);
		plistener=listener;
	}

	/**
	 * Returning true consumes KEYCODE_BACK, so back never cancels; every other key goes to
	 * Dialog's own handling.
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
