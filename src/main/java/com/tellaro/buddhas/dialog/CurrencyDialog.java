/*
 * Shows a full-window message dialog with a title, a message that may carry styled or clickable
 * text, an optional service note, a positive button, an optional negative button with its divider,
 * and a close icon. The constructor inflates the layout and caches each view, and the setters then
 * set text, gravity and visibility in any order. Each button calls its listener, or dismisses the
 * dialog when none is set, and the close icon always dismisses. Back presses are consumed and
 * outside taps ignored, so the dialog closes only through these controls or a listener.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaro.buddhas.R;

/**
 * Desc: 通用确认对话框
 */
public class CurrencyDialog extends Dialog {

	public CurrencyDialog(Context context, int theme) {
		super(context, R.style.dialogStyle);
		intialize(context);
	}

	protected CurrencyDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, R.style.dialogStyle);
		intialize(context);
	}

	public CurrencyDialog(Context context) {
		this(context, 0);
	}



	TextView titleText = null;
	TextView messageText = null;
	TextView serveText = null;
	Button negativeButton = null;
	View lineView = null;
	Button positiveButton = null;
	ImageView closeImage = null;

	private void intialize(Context context) {
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_currency);

		int widthpixels = context.getResources().getDisplayMetrics().widthPixels;
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width  = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);

		titleText = (TextView) this.findViewById(R.id.titleText);
		messageText = (TextView) this.findViewById(R.id.messageText);
		serveText = (TextView) this.findViewById(R.id.serveText);
		negativeButton = (Button) findViewById(R.id.negativeButton);
		lineView = findViewById(R.id.lineView);
		positiveButton = (Button) findViewById(R.id.positiveButton);
		closeImage = (ImageView) this.findViewById(R.id.closeImage);

		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(plistener!=null){
					plistener.onClick(CurrencyDialog.this, 0);
				}else{
					dismiss();
				}
			}
		});

		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(nlistener!=null){
					nlistener.onClick(CurrencyDialog.this, 0);
				}else{
					dismiss();
				}
			}
		});

		closeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});


	}

	public void setTitleText(String titleString){
		// Visibility follows the argument: empty or null text hides the title, so a call with
		// empty text also undoes an earlier title.
		titleText.setVisibility(TextUtils.isEmpty(titleString)?View.GONE: View.VISIBLE);
		if(!TextUtils.isEmpty(titleString)){
			titleText.setText(titleString);
		}
	}

	/**
	 * colorResId is passed to getColor, so it must name a color resource, or getColor throws
	 * Resources.NotFoundException. The color is applied only when the title is non-empty.
	 */
	public void setTitleText(String titleString, int colorResId){
		titleText.setVisibility(TextUtils.isEmpty(titleString)?View.GONE: View.VISIBLE);
		if(!TextUtils.isEmpty(titleString)){
			titleText.setText(titleString);

			Resources res = getContext().getResources();
			titleText.setTextColor(res.getColor(colorResId));
		}
	}

	public void setMessage(String msg){
		messageText.setText(msg);
	}

	public void setMessageGravity(String msg){
		messageText.setText(msg);
		messageText.setGravity(Gravity.CENTER);
	}
	/**
	 * Same as setMessageGravity(String), but takes Spanned text so its spans are rendered.
	 */
	public void setMessage1Gravity(Spanned msg){
		messageText.setText(msg);
		messageText.setGravity(Gravity.CENTER);
	}

	public void setMessage(int resId){
		// This uses TextView.setText(int), so resId must name a string resource.
		messageText.setText(resId);
	}

	public void setMessage(Spanned msg){
		messageText.setText(msg);
	}

	public void setMessage(String msg, SpannableString string){
		// Clearing first keeps repeated calls from piling up text; the plain prefix is appended,
		// then the span.
		messageText.setText("");
		// A fully transparent highlight hides the selection color when a clickable span is tapped.
		messageText.setHighlightColor(0x00000000);
		messageText.append(msg);
		messageText.append(string);
		// LinkMovementMethod is what lets ClickableSpan regions in the appended string respond to
		// taps.
		messageText.setMovementMethod(LinkMovementMethod.getInstance());
	}
	public void setMessageGravity(int gravity){
		messageText.setGravity(gravity);
	}
	public void setMessageServe(String msg){
		// The service note appears only once one of these setters runs, and none of them hides it
		// again.
		serveText.setVisibility(View.VISIBLE);
		serveText.setText(msg);
	}
	public void setMessageServe(int msg){
		serveText.setVisibility(View.VISIBLE);
		serveText.setText(msg);
	}
	public void setMessageServe(Spanned msg){
		serveText.setVisibility(View.VISIBLE);
		serveText.setText(msg);
	}
	public void setMessageServeGravity(int gravity){
		serveText.setGravity(gravity);
	}


	public void setSingleButton(boolean isSingle){
		// Single-button mode hides the divider together with the negative button, so no stray line
		// is left beside the positive button.
		negativeButton.setVisibility(isSingle? View.GONE: View.VISIBLE);
		lineView.setVisibility(isSingle? View.GONE: View.VISIBLE);
	}

	public void setCloseButton(boolean isClose){
		// Passing true hides the close icon and passing false shows it.
		closeImage.setVisibility(isClose? View.GONE: View.VISIBLE);
	}

	DialogInterface.OnClickListener plistener = null;
	public void setPositiveClick(String label, DialogInterface.OnClickListener listener){
		positiveButton.setText(label);
		this.plistener = listener;
	}

	DialogInterface.OnClickListener nlistener = null;
	public void setNegativeClick(String text, DialogInterface.OnClickListener listener){
		negativeButton.setText(text);
		this.nlistener = listener;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Returning true consumes the back key, so back never cancels this dialog; every other
			// key keeps the default handling.
			case KeyEvent.KEYCODE_BACK:
				return true;
			default:{
				return super.onKeyDown(keyCode, event);
			}
		}
	}
}
