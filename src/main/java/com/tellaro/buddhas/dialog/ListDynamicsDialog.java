/*
 * Shows a bottom-styled dialog with a WheelView picker built from SelectObject entries, and hands
 * the picked entry to an OnSubmitListener together with an id the caller supplied. setDataList
 * must be called before the save button is used: it stores the id and list, turns each entry into
 * a label and moves the wheel back to the first item. On save, the wheel's index picks the entry
 * from that same list, and the entry is reported only if the wheel's label still contains its
 * content. closeText and the vMark view both just dismiss.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.widget.WheelView;

import java.util.ArrayList;
import java.util.List;

public class ListDynamicsDialog extends Dialog {
	TextView closeText = null;
	TextView saveText = null;
	WheelView vWheelView;
	LinearLayout container = null;
	
	/**
	 * Value passed to setDataList and returned unchanged as the first argument of onSubmit.
	 */
	int dynamic_id = 0;
	List<SelectObject> datalist = null;
	OnSubmitListener mListener = null;
	
	/* 选择回调接口 */
	public interface OnSubmitListener {
		public void onSubmit(int id, SelectObject object);
	}
	
	public ListDynamicsDialog(Context context) {
		this(context, 0);
	}
	
	public ListDynamicsDialog(Context context, int theme) {
		super(context, R.style.dialogStyleBottom);
		intialize(context);
	}
	
	protected ListDynamicsDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, R.style.dialogStyleBottom);
		intialize(context);
	}

	private void intialize(final Context context) {
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_dymnamics_list);

		WindowManager.LayoutParams mLayoutParams = this.getWindow().getAttributes();
		mLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		mLayoutParams.height= WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(mLayoutParams);

		closeText = (TextView) findViewById(R.id.closeText);
		saveText = (TextView) findViewById(R.id.saveText);
		container= (LinearLayout) findViewById(R.id.container);
		
		View vMark = findViewById(R.id.vMark);
		vWheelView = (WheelView) findViewById(R.id.vWheelView);
		vWheelView.setOffset(2);
		vWheelView.setHasLine(false);
		
		saveText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Index and label both come from the wheel; since setDataList built the labels
					// in list order, wheel index i is datalist.get(i).
					SelectObject data = datalist.get(vWheelView.getSeletedIndex());
					// Uses contains rather than equals because the label may carry an appended
					// price; if the check fails or no listener is set, nothing happens and the
					// dialog stays open.
					if(vWheelView.getSeletedItem().contains(data.content) && mListener != null){
						mListener.onSubmit(dynamic_id, data);
						dismiss();
					}
				}catch (Exception e) {
					Toast.makeText(context, "数据出错，请重试选择..", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});
		
		closeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Outside touches are disabled, so vMark is a third view that closes the dialog.
		vMark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	@Override
	public void show() {
		super.show();
	}
	
	public void setOfferingsTitle(String text) {
		TextView listTitle = (TextView) findViewById(R.id.titleText);
		listTitle.setText(text);
	}
	
	public void setOfferingsButton(String text) {
		TextView listTitle = (TextView) findViewById(R.id.saveText);
		listTitle.setText(text);
	}
	
	public void setDataList(int dynamic_id, List<SelectObject> datalist) {
		this.dynamic_id = dynamic_id;
		this.datalist = datalist;
		List<String>titles = new ArrayList<String>();
		for(SelectObject data : datalist){
			String title = data.price > 0 ? data.content +"　"+ data.price + "福币" : data.content;
			titles.add(title);
		}
		
		vWheelView.setItems(titles);
		// Each new list starts with the first entry selected.
		vWheelView.setSeletion(0);
	}
	
	public void setOnSubmitListener(OnSubmitListener listener) {
		this.mListener = listener;
	}
}
