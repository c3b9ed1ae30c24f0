/*
 * Shows a bottom-styled dialog, with its window filling the screen, where the user picks one of
 * two images (boy or girl), and reports the choice as an int through OnSubmitListener. The two
 * image views act as a mutually exclusive pair through their selected state, which onClick and
 * setIsSex both write. Save reads that state, maps it to a number and calls the listener. Close
 * and the vMark view only dismiss. With no listener set, a save with a selection neither reports
 * nor closes.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.R;

public class SelectSexDialog extends Dialog implements View.OnClickListener{
	
	public interface OnSubmitListener{
		 /**
		  * Receives 1 when the boy image was selected and 2 for the girl image; save never calls
		  * it with neither selected.
		  */
		 void onSubmit(int sex);
	}
	
	/**
	 * Their View selected flags hold the current choice; after any click or setIsSex call at most
	 * one of them is true.
	 */
	ImageView imgSelectBoy,imgSelectGril;
	OnSubmitListener mListener=null;

	public SelectSexDialog (Context context) {
		this(context, 0);
	}
	
 	public SelectSexDialog (Context context, int flag) {
 		super(context,R.style.dialogStyleBottom);
 		intialize();
	}
	
 	protected SelectSexDialog(Context context, boolean flag, OnCancelListener listener) {
 		super(context, R.style.dialogStyleBottom);
 	    this.intialize();
	}
	
	/**
	 * Every constructor ends here, so view lookups and listener wiring happen once, after
	 * setContentView has inflated dialog_select_sex.
	 */
	private void intialize() {
		// Touches outside do not cancel; the views wired below are the in-dialog ways to close it.
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_select_sex);

		// Sizes the window to MATCH_PARENT in both directions.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lp);
		
		View closeImage=findViewById(R.id.closeImage);
		View vMark=findViewById(R.id.vMark);
        TextView saveImage = (TextView)findViewById(R.id.saveImage);
         imgSelectBoy = (ImageView)findViewById(R.id.imgSelectBoy);
          imgSelectGril = (ImageView)findViewById(R.id.imgSelectGril);
        
        
        // The dialog itself handles all five clicks in onClick, dispatching on view id.
        closeImage.setOnClickListener(this);
        vMark.setOnClickListener(this);
        saveImage.setOnClickListener(this);
        imgSelectBoy.setOnClickListener(this);
        imgSelectGril.setOnClickListener(this);
	}
	


	@Override
	public void onClick(View v) {
		int i=v.getId();
		 if(i==R.id.closeImage||i==R.id.vMark){
			// Rebuilds the label from the current flags and passes it to setIsSex, so the
			// selection is left as it was when the dialog closes, and the listener is not called.
			String sex=imgSelectBoy.isSelected()?"男":(imgSelectGril.isSelected()?"女":"未知");
			
			setIsSex(sex);
			dismiss(); 
		}else if(i==R.id.imgSelectBoy){
			imgSelectBoy.setSelected(true);
			imgSelectGril.setSelected(false);
		}else if(i==R.id.imgSelectGril){
			imgSelectGril.setSelected(true);
			imgSelectBoy.setSelected(false);
		}if(i==R.id.saveImage){
			// This runs as a separate if after the chain above. The condition holds when at least
			// one image is selected; otherwise a toast asks the user to choose.
			if(!(!imgSelectBoy.isSelected()&&!imgSelectGril.isSelected())){
				if(mListener!=null){
					// Maps the boy selection to 1 and the girl selection to 2.
					int sex=imgSelectBoy.isSelected()?1:(imgSelectGril.isSelected()?2:0);
					mListener.onSubmit(sex);
					dismiss(); 
				}
			}else{
				Toast.makeText(getContext(), "请选择性别", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	@Override
	public void show() {
	    super.show();
	}
	
	/**
	 * Presets the choice from a label: "男" selects the boy image, "女" the girl image, and any
	 * other string clears both. A null argument throws, since equals is called on it.
	 */
	public void setIsSex(String sex){
		if(sex.equals("男")){
			imgSelectBoy.setSelected(true);
			imgSelectGril.setSelected(false);
		}else if(sex.equals("女")){
			imgSelectGril.setSelected(true);
			imgSelectBoy.setSelected(false);
		}else{
			imgSelectGril.setSelected(false);
			imgSelectBoy.setSelected(false);
		}
	}
	
    /**
     * 设置标题
     */
    public void setOfferingsTitle(String title) {
    	((TextView) findViewById(R.id.titleText)).setText(title);
    }
    
    /**
     * 设置提交内容
     */
    public void setOfferingsButton(String button) {
    	((TextView) findViewById(R.id.submitText)).setText(button);
    }
	
    
    /**
     * Replaces any earlier listener; save reads the field at click time, so it can be set before
     * or after show.
     */
    public void setOnSubmitListener(OnSubmitListener l){
    	this.mListener=l;
    }
   

	

	
}
