/*
 * A menu dialog offering three actions (field control, link mic and notice), reported as codes 1,
 * 2 and 3 through OnLiveMenuListener. The orientation argument picks the layout, where 1 means
 * landscape, and the window is stretched to fill the screen. A tap on the root frame closes the
 * dialog. setLinkmicSelect switches the link-mic item's label and selected state. show() and
 * dismiss() report onDialogDismiss(false) and onDialogDismiss(true).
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

public class LiveMoreMenuAdminDialog extends Dialog implements View.OnClickListener {
	public interface OnLiveMenuListener {
		/**
		 * Receives false after show() and true after dismiss().
		 */
		void onDialogDismiss(boolean isInit);

		void onLiveMenuListener(int menuItem);
	}

	OnLiveMenuListener mListener = null;
	View fieldControlLayout = null;
	View noticeLayout = null;
	View linkmicLayout = null;
	ImageView imgLinkMic = null;
	TextView txtLinkMic = null;

	public LiveMoreMenuAdminDialog(Context context, int orientation) {
		super(context, R.style.dialogStyleLiveBottom);
		setCanceledOnTouchOutside(true);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 1 为横屏布局
		setContentView(orientation == 1
				? R.layout.dialog_live_moremenuadmin_landscape : R.layout.dialog_live_moremenuadmin_portrait);

		// Makes the window match the parent in both directions.
		WindowManager.LayoutParams lParams = getWindow().getAttributes();
		lParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		lParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lParams);
		intialize(context, orientation);
	}

	protected LiveMoreMenuAdminDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, R.style.dialogStyle);
		setContentView(R.layout.dialog_live_moremenuadmin_portrait);
		intialize(context, 0);
	}

	public LiveMoreMenuAdminDialog(Context context) {
		this(context, 0);
	}

	private void intialize(Context context, int orientation) {
		FrameLayout rootItem = findViewById(R.id.rootFrame);
		fieldControlLayout = findViewById(R.id.fieldControlLayout);
		noticeLayout = findViewById(R.id.noticeLayout);
		linkmicLayout = findViewById(R.id.linkmicLayout);
		imgLinkMic = findViewById(R.id.imgLinkMic);
		txtLinkMic = findViewById(R.id.txtLinkMic);

		// Taps on the root frame close the dialog, while each item has its own case in onClick.
		rootItem.setOnClickListener(this);
		fieldControlLayout.setOnClickListener(this);
		noticeLayout.setOnClickListener(this);
		linkmicLayout.setOnClickListener(this);

	}

	public void setOnLiveMenuListener(OnLiveMenuListener listener) {
		this.mListener = listener;
	}

	/**
	 * Keeps the link-mic label and icon state in step: true shows 已申请连麦 with the icon selected.
	 */
	public void setLinkmicSelect(boolean isSelect) {
		txtLinkMic.setText(isSelect ? "已申请连麦" : "申请连麦");
		imgLinkMic.setSelected(isSelect);
	}

	// 菜单项：1 场控，2 连麦，3 公告
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rootFrame:
				dismiss();
				break;
			case R.id.fieldControlLayout:
				// Codes 1 and 2 close the dialog after the callback, and only when a listener is
				// set.
				if (mListener != null) {
					mListener.onLiveMenuListener(1);
					dismiss();
				}
				break;
			case R.id.noticeLayout:
				// Notice (3) reports its code but leaves the dialog open.
				if (mListener != null) {
					mListener.onLiveMenuListener(3);
				}
				break;
			case R.id.linkmicLayout:
				if (mListener != null) {
					mListener.onLiveMenuListener(2);
					dismiss();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void show() {
		super.show();
		if (mListener != null) mListener.onDialogDismiss(false);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		if (mListener != null) mListener.onDialogDismiss(true);
	}
}
