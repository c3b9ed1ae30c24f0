/*
 * A bottom-styled dialog wraps a single WheelView for picking one entry, such as an education
 * level or an occupation. Items come from the preset lists chosen in the constructor, or from
 * setListSoure and setListData, and each of these moves the wheel to the first entry. Saving
 * passes the selection to OnSubmitListener as text and to OnSelectItemListener as a
 * WheelView.Item, whichever are set.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.widget.WheelView;

import java.util.Arrays;
import java.util.List;

public class SelectEducationDialog extends Dialog implements View.OnClickListener{
	 
	 WheelView vSelectEducation;
 
	 OnSubmitListener mListener=null;  
	
	 OnSelectItemListener selectItemListener=null;
	 
	/**
	 * itemType does not pick a style. It selects the preset items: 1 is education levels, 2 is
	 * occupations, and 3 only sets offset 1, leaving items to setListData or setListSoure. Other
	 * values add no items.
	 */
	public SelectEducationDialog(Context context,int itemType) {
		super(context,R.style.dialogStyleBottom);
		intialize(itemType);			
	}
		

	private void intialize(int itemType){
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_select_education);
		WindowManager.LayoutParams p = getWindow().getAttributes();  												  	 
		p.width=WindowManager.LayoutParams.MATCH_PARENT;							 
		p.height=WindowManager.LayoutParams.MATCH_PARENT;							  
		getWindow().setAttributes(p);  		
		
		View closeImage=(View)findViewById(R.id.closeImage);
		View vMark=(View)findViewById(R.id.vMark);
		TextView saveImage=(TextView)findViewById(R.id.saveImage);
 
		vSelectEducation=(WheelView)findViewById(R.id.vSelectEducation);
		vSelectEducation.setHasLine(false);
		closeImage.setOnClickListener(this);
		vMark.setOnClickListener(this);
		saveImage.setOnClickListener(this);		
		
		if(itemType==1){
			vSelectEducation.setOffset(2);
			List<String> list=Arrays.asList("博士及以上","硕士研究生","本科","专科","高中","初中及以下"); 
			vSelectEducation.setItems(list); 		     
			vSelectEducation.setSeletion(0);
		}else if(itemType==2){
			vSelectEducation.setOffset(2);
			List<String> list=Arrays.asList("公司白领","公职人员","事业单位","国企单位","科研技术","律师顾问","企业管理","个体经营","公司经营","文化创作","媒体工作","艺术加工","服务行业","生产行业","退休赋闲","学生"); 
			vSelectEducation.setItems(list); 		     
			vSelectEducation.setSeletion(0);		
		}else if(itemType==3){
			
			vSelectEducation.setOffset(1);
			
		}
	} 

	@Override
	public void onClick(View v) {
		switch (v.getId()) {		
		case R.id.vMark:
		case R.id.closeImage:
			dismiss();
			break;
		case R.id.saveImage:
			// With neither listener set, save does nothing and the dialog stays open; with both
			// set, each gets the selection and dismiss runs twice.
			if(mListener!=null){
				mListener.onSubmit(vSelectEducation.getSeletedItem());
				dismiss();
			}
			if(selectItemListener!=null) {
				selectItemListener.onSubmit(vSelectEducation.getSeletedItemData()); 
				dismiss();
			}
			break;		
		}
	}
	
	/**
	 * Pairs with OnSelectItemListener, which receives the selected Item rather than its text.
	 */
	public void setListData(List<WheelView.Item> list) {
		vSelectEducation.setItemData(list);
		vSelectEducation.setSeletion(0);
	}
	
	public void setListSoure(List<String> list) {
		vSelectEducation.setItems(list); 		     
		vSelectEducation.setSeletion(0);
	}
	
	public void setSelected(String item) {
		vSelectEducation.setSeletion(item); 		     
	}
	
	@Override
	public void show() {
		super.show();
	}
	
	/**
	 * Looks up the title view on every call; this works any time after construction because
	 * intialize sets the layout.
	 */
	public void setOfferingsTitle(String title){
		((TextView)(findViewById(R.id.titleText))).setText(title);
	}
	
	/**
	 * Relabels the save button, which still triggers the same submit path.
	 */
	public void setOfferingsSubmit(String submit){
		((TextView)(findViewById(R.id.saveImage))).setText(submit);
	}
	
	public interface OnSubmitListener{
		public void onSubmit(String item);
	}
		
	public interface OnSelectItemListener{
		public void onSubmit(WheelView.Item item);
	}
	
	public void setOnSubmitListener(OnSubmitListener listener){		
		mListener=listener;
	}
 
	public void setSelectItemListener(OnSelectItemListener listener){
		selectItemListener=listener;
	}
}
