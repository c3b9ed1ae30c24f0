/*
 * Full-screen dialog that lists SelectObject entries and reports the tapped one through
 * OnItemSelectListener. setDataList or show() creates the ListAdapter. A tap goes through
 * setOnclick, which updates the selection flags on the shared datalist before notifying the
 * listener and dismissing.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellaro.buddhas.R;

import java.util.List;

public class ListBankDialog extends Dialog {
	
	/**
	 * Created by setDataList or by show(), whichever runs first, and reused after that.
	 */
	ListAdapter mAdapter = null;
	List<SelectObject> datalist = null;
	ListView listList 	= null;
	LinearLayout container = null;
	
	public interface OnItemSelectListener{
		void onItemSelect(SelectObject item);
	}

	public ListBankDialog(Context context) {
		this(context, 0);
	}
	
	protected ListBankDialog(Context context, boolean cancelable,DialogInterface.OnCancelListener cancelListener) {
		super(context, R.style.dialogStyle);
		intialize(context);
	}
	
	public ListBankDialog(Context context, int theme) {
		super(context, R.style.dialogStyle);
		intialize(context);
	}
	
	/**
	 * Sets the content and MATCH_PARENT size before looking up views, so setTitle and the adapter
	 * calls can find them. The close icon dismisses.
	 */
	private void intialize(Context context){
		
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_bank_list);
		
		WindowManager.LayoutParams param = getWindow().getAttributes();
		param.width = WindowManager.LayoutParams.MATCH_PARENT;
		param.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(param);
		
		container = (LinearLayout) findViewById(R.id.container);
		ImageView listDelete = (ImageView) findViewById(R.id.listDelete);
		listList = (ListView) findViewById(R.id.listList);
		
		listDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ListBankDialog.this.dismiss();
			}
		});
	}
	
	@Override
	public void show() {

		// Builds the adapter only when data was supplied and setDataList has not already built
		// one.
		if(mAdapter == null && datalist != null){
			
			mAdapter = new ListAdapter(getLayoutInflater(),datalist);
			listList.setAdapter(mAdapter);
			
		}

		super.show();
	}

	public int getDefaultLayoutGravity() {
		return Gravity.BOTTOM;
	}
	
	/**
	 *设置标题
	 * @param text
	 */
	public void setTitle(String text){
		TextView listTitle = (TextView) findViewById(R.id.listTitle);
		listTitle.setText(text);
	}
	
	/**
	 * Stores the list and either rebinds the existing adapter or creates one, so it works whether
	 * it is called before or after show().
	 */
	public void setDataList(List<SelectObject> datalist){
		this.datalist = datalist;
		if(mAdapter != null){
			mAdapter.updateList(datalist);
		}else{
			mAdapter = new ListAdapter(getLayoutInflater(), datalist);
			listList.setAdapter(mAdapter);
		}

	}
	
	OnItemSelectListener mListener = null;
	public void setOnItemSelectListener(OnItemSelectListener listener){
		mListener = listener;
	}
	
	public float spToPixel(float sp) {
	    // Multiplies by scaledDensity; for example, 16sp at 2.0 gives 32 pixels.
	    float fontScale = getContext().getResources().getDisplayMetrics().scaledDensity;
	    return (sp * fontScale);
	}
	
	class ListAdapter extends BaseAdapter{
		LayoutInflater inflater = null;
		List<SelectObject> datalist = null;
		public ListAdapter(LayoutInflater inflater,List<SelectObject> datalist){
			this.inflater = inflater;
			this.datalist = datalist;
		}
		
		public void updateList(List<SelectObject> datalist){
			this.datalist = datalist;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return datalist.size();
		}

		@Override
		public Object getItem(int posi) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int posi, View conv, ViewGroup arg2) {
			
			View itemView = null;
			if(conv==null){
				itemView = inflater.inflate(R.layout.item_dialog_listbank, null);
			}else{
				itemView = conv;
			}
			TextView itemText = (TextView) itemView.findViewById(R.id.itemText);
			final SelectObject object = datalist.get(posi);
			
			itemText.setText(object.content);
			
			// Font size shrinks as the text gets longer: up to 5 characters 16sp, 6 to 10 15sp, 11
			// to 15 14sp, longer 13sp. An 8-character entry gets 15sp.
			if(object.content.length()<=5){
				itemText.setTextSize(16f);
			}else if(object.content.length()<=10 && object.content.length()>5){
				itemText.setTextSize(15f);
			}else if(object.content.length()<=15 && object.content.length()>10){
				itemText.setTextSize(14f);
			}else{
				itemText.setTextSize(13f);
			}
				
			itemText.setSelected(object.isSelect);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setOnclick(object);
				}
			});
			return itemView;
		}
	}
	
	private void setOnclick(SelectObject object){
		
		// Marks only the tapped object as selected, compared by reference, and redraws. The dialog
		// closes only when a listener is set; otherwise it stays open showing the highlight.
		for(SelectObject obj: datalist){
			obj.isSelect = obj==object;
		}
		mAdapter.updateList(datalist);
		
		if(mListener != null){
			mListener.onItemSelect(object);
			ListBankDialog.this.dismiss();
		}

	}

}
