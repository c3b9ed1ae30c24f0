/*
 * Full-screen, non-cancelable dialog showing video-processing progress as a bar plus a percentage
 * text. show resets both to 0%, and setLoadingMsg moves them, so 45 shows "(45%)". Back and
 * outside taps do not close it, so the caller must dismiss it.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellaro.buddhas.R;

public class ProgressBarDialog extends Dialog {

	private ProgressBar progressBar;
	private TextView loadText;

	public ProgressBarDialog(Context context) {
		this(context, 0);
	}

	/**
	 * Both constructors use the same full-screen style and setup.
	 */
	protected ProgressBarDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, R.style.dialogStyleFull);
		intialize(context);
	}
	
	public ProgressBarDialog(Context context, int style) {
		super(context, R.style.dialogStyleFull);
		intialize(context);
	}

	private void intialize(Context context) {
		// Blocks cancel through back or outside taps.
		setCancelable(false);
		setContentView(R.layout.dialog_progress_compress);
		WindowManager.LayoutParams p = getWindow().getAttributes();
		p.width = WindowManager.LayoutParams.MATCH_PARENT;
		p.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(p);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		loadText = (TextView) findViewById(R.id.loadText);
	}

    @Override
    public void show() {
		super.show();
		progressBar.setProgress(0);
		loadText.setText("视频处理中，请稍后...(0%)");
    }
    
    public void setLoadingMsg(int progress) {
    	progressBar.setProgress(progress);
    	loadText.setText("视频处理中，请稍后...(" + progress + "%)");
    }

	/**
	 * Returning true consumes every key-up event, so none reaches the default Dialog handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return true;
	}
}
