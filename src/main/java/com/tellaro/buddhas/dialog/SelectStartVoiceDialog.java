/*
 * Shows a bottom-styled dialog, with its window filling the screen, around a horizontal, snapping
 * RecyclerView of Music items, and reports the item the adapter considers the middle one.
 * setDataList builds a GalleryWrappter adapter over the list. Both the selection callback and save
 * ask that adapter for getMiddleItem. OnSelectedListener receives the whole Music object whenever
 * the adapter reports a selection, while OnSubmitListener receives only its name when save is
 * tapped. setDataList has to run before save is tapped, because wrappter is assigned only there.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.pages.RepairMeditationPage.Music;
import com.tellaro.buddhas.widget.recyclerview.base.ViewHolder;
import com.tellaro.buddhas.widget.recyclerview.wrapper.GalleryWrappter;

import java.util.List;

public class SelectStartVoiceDialog extends Dialog implements View.OnClickListener{
	
	public interface OnSubmitListener{
		 /**
		  * Receives the name of the adapter's middle item when save is tapped.
		  */
		 void onSubmit(String name);
	}
	
	public interface OnSelectedListener{
		 /**
		  * Receives the adapter's middle item each time the adapter reports a view as selected.
		  */
		 void onSelected(Music data);
	}
	 
	 RecyclerView mRecyclerView = null;
	 OnSubmitListener mListener=null;
	 OnSelectedListener selectedListener=null;
	 /**
	  * Assigned only by setDataList and read by item clicks, the selection callback and save; null
	  * until setDataList runs.
	  */
	 GalleryWrappter<Music> wrappter=null;

 	public SelectStartVoiceDialog (Context context) {
 		super(context,R.style.dialogStyleBottom);
 		intialize();
	}
	
	/**
	 * Outside touches do not cancel, the window is sized MATCH_PARENT both ways, and only close,
	 * vMark and save are routed to onClick; the list's own clicks are wired in setDataList.
	 */
	private void intialize() {
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_select_startvoice);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lp);
		
		View closeImage=findViewById(R.id.closeImage);
		View vMark=findViewById(R.id.vMark);
        TextView saveImage = (TextView)findViewById(R.id.saveImage);
        mRecyclerView = (RecyclerView) findViewById(R.id.mRecyclerView);
        
        closeImage.setOnClickListener(this);
        vMark.setOnClickListener(this);
        saveImage.setOnClickListener(this);
        

	}
	
	/**
	 * Builds the adapter and attaches a new snap helper and layout manager. A second call on the
	 * same RecyclerView throws IllegalStateException, because the new LinearSnapHelper finds the
	 * first one's fling listener still set.
	 */
	public void setDataList(List<Music> data){
		
		(wrappter=new GalleryWrappter<Music>(getContext(), R.layout.item_gallery, data){
			@Override
			protected void convert(ViewHolder holder, Music t, final int position) {
				// A null item renders as a blank, unclickable cell: all three views are hidden and
				// vContent's click listener is cleared.
				if(t==null){
		        	holder.setVisible(R.id.imgMusicPic, false);
		        	holder.setVisible(R.id.txtMusicName, false);
		        	holder.setVisible(R.id.txtMusicFlag, false);
		        	holder.setOnClickListener(R.id.vContent,null);
				}else{

		        	holder.setVisible(R.id.imgMusicPic, true);
		        	holder.setVisible(R.id.txtMusicName, true);
		        	holder.setVisible(R.id.txtMusicFlag, true);
		        	// getPicture is used as a drawable resource id.
		        	holder.setImageResource(R.id.imgMusicPic, t.getPicture());
		        	holder.setText(R.id.txtMusicName, t.getName());
		            holder.setOnClickListener(R.id.vContent, new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                	// Tapping an item asks the adapter to scroll, passing the adapter
		                	// position minus one. The position parameter is final so this
		                	// anonymous listener can capture it.
		                	wrappter.smoothMovePosition(mRecyclerView, position-1);
		                }
		            });
		            
				}
			}
		}).setOnSelectedListener(new GalleryWrappter.OnSelectedListener() {
			 // Ignores the passed view and reads the middle item from the adapter instead,
			 // skipping the lookup when no listener is set.
			 @Override
			 public void onSelected(View view) {
				 if(selectedListener!=null){
					 Music item=wrappter.getMiddleItem();
						
					 selectedListener.onSelected(item);
				 }
			 }
			 @Override
			 public void onUnSelected(View view) {
				
			 }

		});
    	
		
    	// LinearSnapHelper settles each scroll or fling with one item centred in the list.
    	new LinearSnapHelper().attachToRecyclerView(mRecyclerView);
    	// Horizontal and not reversed, so adapter positions run in order across the row.
    	mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
    	mRecyclerView.setAdapter(wrappter);

	}
	
	@Override
	public void onClick(View v) {
		int i=v.getId();
		 // Close and vMark dismiss without notifying either listener.
		 if(i==R.id.closeImage||i==R.id.vMark){
			dismiss(); 
		}else if(i==R.id.saveImage){
			// With no submit listener, the save tap does nothing and the dialog stays open.
			if(mListener!=null){
				
				Music item=wrappter.getMiddleItem();

				// Only the name leaves through this callback; OnSelectedListener is the one that
				// carries the Music object.
				mListener.onSubmit(item.getName());
				dismiss(); 
			}
		}
	}
	
	@Override
	public void show() {
	    super.show();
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
    public void setOfferingsSubmit(String button) {
    	((TextView) findViewById(R.id.saveImage)).setText(button);
    }
	
    public void setOnSubmitListener(OnSubmitListener l){
    	this.mListener=l;
    }
    /**
     * Both listeners are read when their events fire, so they can be set before or after
     * setDataList.
     */
    public void setSelectedListener(OnSelectedListener l){
    	this.selectedListener=l;
    }
   

	

	
}
