/*
 * A full-screen chooser between camera and photo album hands the tap to OnPictureListener and then
 * closes. Cancel goes to the DialogInterface.OnClickListener set by setCloseButton, with which set
 * to 0, and that listener must dismiss the dialog itself; without one, cancel just dismisses.
 * vMark dismisses without notifying anyone.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tellaro.buddhas.R;

/**
 * 选择图片
 */
public class SelectPictureDialog extends Dialog {
	public SelectPictureDialog(Context context) {
		this(context, 0);
	}

	TextView camera;
	TextView picLib;
	DialogInterface.OnClickListener nlistener;
	
	/**
	 * cancelable and cancelListener are not used.
	 */
	protected SelectPictureDialog(Context context, boolean cancelable,
								  DialogInterface.OnCancelListener cancelListener) {
		super(context, R.style.floag_dialog);
		intialize(context);
	}

	/**
	 * themeResId is ignored; both public constructors use R.style.floag_dialog.
	 */
	public SelectPictureDialog(Context context, int themeResId) {
		super(context, R.style.floag_dialog);
		intialize(context);
	}
	
	OnPictureListener mListener=null;
	
	private void intialize(Context context) {
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_pic_choose);
		WindowManager.LayoutParams p = getWindow().getAttributes();  
		p.width=WindowManager.LayoutParams.MATCH_PARENT;
		p.height=WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(p); 	
		camera    =(TextView)findViewById(R.id.chos_camera);
		picLib  =(TextView)findViewById(R.id.pic_lib);
		TextView cancelBttn=(TextView)findViewById(R.id.btn_cancel);
		View vMark=(View)findViewById(R.id.vMark);
		
		vMark.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});		
		
		cancelBttn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Once a close listener is set, the dialog no longer dismisses itself here.
				if (null != nlistener) {
					nlistener.onClick(SelectPictureDialog.this, 0);
				}else{
					dismiss();
				}
			}
		});

		camera.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without an OnPictureListener the camera and album taps do nothing and the dialog
				// stays open.
				if(mListener!=null){
					mListener.onCameraListener();
					dismiss();
				}
			}
		});
 
		picLib.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mListener!=null){
					mListener.onAlbumListener();
					dismiss();
				}
			}
		});
	}

	/**
	 * Looks up titleText on every call.
	 */
	public void setSelectTitle(String title) {
		((TextView) (findViewById(R.id.titleText))).setText(title);
	}
	
	public void setCameraText(String camera){
		this.camera.setText(camera);
	}
	
	public void setItemText(String camera,String pic){
		this.camera.setText(camera);
		this.picLib.setText(pic);
	}
	
	/**
	 * Takes Spanned so the camera label can carry styled text.
	 */
	public void setItemText(Spanned camera,String pic){
		this.camera.setText(camera);
		this.picLib.setText(pic);
	}
	
	public void setOnPictureListener(OnPictureListener listener) {
		mListener = listener;
	}
 
	public void setCloseButton(DialogInterface.OnClickListener listener) {
		nlistener = listener;
	}
	
    public interface OnPictureListener {

		public void onCameraListener();

		public void onAlbumListener();
	}

}
