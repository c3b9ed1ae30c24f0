/*
 * A full-screen dialog offers a video or a voice link and reports the choice to OnLinkMicListener
 * as 0 or 1, then closes. Neither the back key nor an outside touch closes it, so the close image
 * is the only way out without choosing.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.tellaro.buddhas.R;

public class SelectLinkMicDialog extends Dialog implements View.OnClickListener{

	View txtLinkVideo=null;
	View txtLinkVoice=null;
	ImageView imgClose=null;
	
	OnLinkMicListener onLinkMicListener=null;
	
	public SelectLinkMicDialog(Context context) {
		this(context, 0);
	}
	
	/**
	 * themeResId is ignored; every constructor uses R.style.dialogStyle.
	 */
	public SelectLinkMicDialog(Context context, int themeResId) {
		super(context, R.style.dialogStyle);
		
		intialize(context);
	}
	
	/**
	 * cancelable and cancelListener are not used.
	 */
	protected SelectLinkMicDialog(Context context,
			boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, R.style.dialogStyle);
		
		intialize(context);
	}
	
	private void intialize(Context context){		
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_select_linkmic);
		WindowManager.LayoutParams p = getWindow().getAttributes();  
		p.width=WindowManager.LayoutParams.MATCH_PARENT;
		p.height=WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(p); 
		
		imgClose=(ImageView)findViewById(R.id.imgClose);
		txtLinkVideo=(View)findViewById(R.id.txtLinkVideo);
		txtLinkVoice=(View)findViewById(R.id.txtLinkVoice);
		
		imgClose.setOnClickListener(this);
		txtLinkVideo.setOnClickListener(this);
		txtLinkVoice.setOnClickListener(this);
	}
	
	public void setOnLinkMicListener(OnLinkMicListener listener){
		
		onLinkMicListener=listener;
	}
	//控制返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Consuming Back here means it never reaches the default handling that would dismiss
			// the dialog.
			if(keyCode == KeyEvent.KEYCODE_BACK){
				return true;
			}
		return super.onKeyDown(keyCode, event);
	}
		
	public interface OnLinkMicListener{
		
		//0 视频    1 语音
		public void onClick(int resId);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgClose:
			dismiss();
			break;
		case R.id.txtLinkVideo: //视频
			// Without a listener the option taps do nothing and the dialog stays open.
			if(onLinkMicListener!=null){
				onLinkMicListener.onClick(0);
				dismiss();
			}
			break;
		case R.id.txtLinkVoice: //语音
			if(onLinkMicListener!=null){
				onLinkMicListener.onClick(1);
				dismiss();
			}
			break;
		default:
			break;
		}
	}
}
