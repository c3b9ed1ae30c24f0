/*
 * Bottom sheet for live-stream beauty settings, with four SeekBars (beauty and whitening, once in
 * a portrait and once in a landscape layout) and a horizontal picker of nine filter presets. The
 * caller passes a BeautyParams and an OnLiveBeautyCallBack to setLiveBeautyCallBack. Each bar
 * change is converted to a level on a 9-step scale, written into that same BeautyParams and
 * announced through onLiveBeauty. Releasing a bar saves the level through AppUtils, and tapping a
 * filter marks it, saves its id and sends a bitmap for it through onBeautyFilter. show and dismiss
 * report the sheet's visibility through onBeautyDialogDismiss.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.widget.ScrollHorizontalView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LiveBeautyDialog extends Dialog implements SeekBar.OnSeekBarChangeListener
{
	//0-无，1-浪漫，2-清新，3-唯美，4-粉嫩，5-怀旧，6-蓝调，7-清凉，8-日系，9-白润
	public static final int filterType_NONE = 0;
	public static final int filterType_langman = 1;
	public static final int filterType_qingxin = 2;
	public static final int filterType_weimei  = 3;
	public static final int filterType_fennen  = 4;
	public static final int filterType_huaijiu = 5;
	public static final int filterType_landiao = 6;
	public static final int filterType_qingliang= 7;
	public static final int filterType_rixi = 8;
	public static final int filterType_white = 9;
	
	ItemAdapter filterAdapter;
	ArrayList<FilterInfo>filterList;
	/**
	 * Set by the (Context, int) constructor and used by ItemAdapter and setItemClick to reach
	 * resources and inflate rows.
	 */
	Context mContext = null;
	SeekBar beautyPSeekbar = null;
	SeekBar whitenPSeekbar = null;
	SeekBar beautyLSeekbar = null;
	SeekBar whitenLSeekbar = null;
	OnLiveBeautyCallBack mListener = null;
	/**
	 * Caller-owned object changed in place by every bar move; it must be set through
	 * setLiveBeautyCallBack before any bar moves, since onProgressChanged dereferences it.
	 */
	BeautyParams mBeautyParams = null;
	
	public LiveBeautyDialog(Context context) {
		this(context, 0);
	}
	
	protected LiveBeautyDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, R.style.dialogStyleLiveBottom);
		intialize(context);
	}
	
	/**
	 * Content and window are set up before intialize because intialize looks up the bars and
	 * picker inside the inflated layout; the sheet sits at the bottom, full width and as tall as
	 * its content, and an outside tap closes it.
	 */
	public LiveBeautyDialog(Context context, int theme) {
		super(context, R.style.dialogStyleLiveBottom);
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.dialog_live_beauty);
		mContext = context;
		final Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		final WindowManager.LayoutParams attr = window.getAttributes();
		attr.width = WindowManager.LayoutParams.MATCH_PARENT;
		attr.height= WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(attr);

		intialize(context);
	}

	/**
	 * All four bars share this dialog as their listener, so onProgressChanged and
	 * onStopTrackingTouch tell them apart by view id.
	 */
	private void intialize(Context context) {
		beautyPSeekbar = (SeekBar) findViewById(R.id.beautyPSeekbar);
		whitenPSeekbar = (SeekBar) findViewById(R.id.whitenPSeekbar);
		beautyLSeekbar = (SeekBar) findViewById(R.id.beautyLSeekbar);
		whitenLSeekbar= (SeekBar) findViewById(R.id.whitenLSeekbar);
	
		final ScrollHorizontalView filterPicker = (ScrollHorizontalView) findViewById(R.id.filterPicker);
		filterList = new ArrayList<LiveBeautyDialog.FilterInfo>();
		// Display order differs from id order; selection and persistence use filterId, so a
		// preset's list position carries no meaning.
		filterList.add(new FilterInfo(filterType_NONE, R.drawable.image_filter_default, "洁净"));
		filterList.add(new FilterInfo(filterType_fennen, R.drawable.image_filter_fennen, "暖灯"));
		filterList.add(new FilterInfo(filterType_huaijiu, R.drawable.image_filter_huaijiu, "追忆"));
		filterList.add(new FilterInfo(filterType_landiao, R.drawable.image_filter_landiao, "雨露"));
		filterList.add(new FilterInfo(filterType_langman, R.drawable.image_filter_langman, "阳光"));
		filterList.add(new FilterInfo(filterType_qingliang, R.drawable.image_filter_qingliang, "清凉"));
		filterList.add(new FilterInfo(filterType_qingxin, R.drawable.image_filter_qingxin, "静心"));
		filterList.add(new FilterInfo(filterType_rixi, R.drawable.image_filter_rixi,"清新"));
		filterList.add(new FilterInfo(filterType_weimei, R.drawable.image_filter_weimei, "晚霞"));
		filterAdapter = new ItemAdapter(LayoutInflater.from(context), filterList);
		filterPicker.setAdapter(filterAdapter);
		
		beautyPSeekbar.setOnSeekBarChangeListener(this);
		whitenPSeekbar.setOnSeekBarChangeListener(this);
		beautyLSeekbar.setOnSeekBarChangeListener(this);
		whitenLSeekbar.setOnSeekBarChangeListener(this);
	}
	
	/**
	 * screenMode 1 shows the landscape bars and hides the portrait ones, and any other value does
	 * the reverse; both pairs write the same BeautyParams fields.
	 */
	public void setScreenMode(int screenMode){
		LinearLayout portraitLayout = (LinearLayout) findViewById(R.id.portraitLayout);
		LinearLayout landscapeLayout = (LinearLayout) findViewById(R.id.landscapeLayout);
		portraitLayout.setVisibility(screenMode == 1 ? View.GONE : View.VISIBLE);
		landscapeLayout.setVisibility(screenMode == 1 ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * The callback fires once right away with the given params, then the bars are positioned from
	 * them: level × max / 9, e.g. level 5 on a max of 100 gives 500/9 = 55. If that changes a
	 * bar's value, onProgressChanged maps it back: 55 / (100/9) = 55/11 = 5.
	 */
	public void setLiveBeautyCallBack(BeautyParams params, OnLiveBeautyCallBack listener){
		mBeautyParams = params;
		mListener = listener;
		// instanceof is false for null, so this works as a null check.
		if(mListener instanceof  OnLiveBeautyCallBack){
			mListener.onLiveBeauty(mBeautyParams);
		}
		beautyPSeekbar.setProgress(mBeautyParams.mBeautyProgress * beautyPSeekbar.getMax()/9);
		whitenPSeekbar.setProgress(mBeautyParams.mWhiteProgress * whitenPSeekbar.getMax()/9);
		beautyLSeekbar.setProgress(mBeautyParams.mBeautyProgress * beautyLSeekbar.getMax()/9);
		whitenLSeekbar.setProgress(mBeautyParams.mWhiteProgress * whitenLSeekbar.getMax()/9);
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		switch(seekBar.getId()){
			case R.id.beautyLSeekbar:
				mBeautyParams.mBeautyProgress = filtNumber(9, beautyLSeekbar.getMax(), progress);
				if(mListener instanceof  OnLiveBeautyCallBack){
					mListener.onLiveBeauty(mBeautyParams);
				}
				break;
			case R.id.beautyPSeekbar:
				mBeautyParams.mBeautyProgress = filtNumber(9, beautyPSeekbar.getMax(), progress);
				if(mListener instanceof  OnLiveBeautyCallBack){
					mListener.onLiveBeauty(mBeautyParams);
				}
				break;
			case R.id.whitenLSeekbar:
				mBeautyParams.mWhiteProgress = filtNumber(9, whitenLSeekbar.getMax(), progress);
				if(mListener instanceof  OnLiveBeautyCallBack){
					mListener.onLiveBeauty(mBeautyParams);
				}
				break;
			case R.id.whitenPSeekbar:
				mBeautyParams.mWhiteProgress = filtNumber(9, whitenPSeekbar.getMax(), progress);
				if(mListener instanceof  OnLiveBeautyCallBack){
					mListener.onLiveBeauty(mBeautyParams);
				}
				break;
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		switch(seekBar.getId()){
			case R.id.beautyLSeekbar:
			case R.id.beautyPSeekbar:
				AppUtils.setLiveBeautyParam(getContext(), mBeautyParams.mBeautyProgress);
				break;
			case R.id.whitenLSeekbar:
			case R.id.whitenPSeekbar:
				AppUtils.setLiveWhiteParam(getContext(), mBeautyParams.mWhiteProgress);
				break;
		}
	}
	
	@Override
	public void show() {
		super.show();
		int fitlerId = AppUtils.getLiveFilterParam(getContext());
		for(FilterInfo data : filterList){
			data.isSelect = fitlerId == data.filterId;
		}
		filterAdapter.updateAdapter(filterList);
		
		if(mListener != null){
			mListener.onBeautyDialogDismiss(false);
		}
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		if(mListener != null){
			mListener.onBeautyDialogDismiss(true);
		}
	}

	/**
	 * Marks the tapped preset by reference, saves its id, then sends its bitmap; for
	 * filterType_NONE getFilterBitmap returns null, so the callback receives null.
	 */
	private void setItemClick(FilterInfo data){
		for(FilterInfo item :filterList)
			item.isSelect = data == item;
			
		filterAdapter.updateAdapter(filterList);
		AppUtils.setLiveFilterParam(getContext(), data.filterId);
		if(mListener != null){
			mListener.onBeautyFilter(getFilterBitmap(mContext.getResources(), data.filterId));
		}
	}
	
	class ItemAdapter extends BaseAdapter{
		LayoutInflater mInflater;
		List<FilterInfo> filterList;
		public ItemAdapter(LayoutInflater inflater,List<FilterInfo> fitlerList){
			this.mInflater = inflater;
			this.filterList = fitlerList;
		}
		
		public void updateAdapter(List<FilterInfo> fitlerList){
			this.filterList = fitlerList;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return filterList.size();
		}

		@Override
		public Object getItem(int position) {
			return filterList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// A new row is inflated with mContext when no recycled view is given; the image, text,
			// both selected states and the click listener are then rebound for the current item.
			if(v == null){
 				v = LayoutInflater.from(mContext).inflate(R.layout.item_filter_picker, null);
			}
			FrameLayout itemFrame =(FrameLayout) v.findViewById(R.id.itemFrame);
 			ImageView itemImage = (ImageView) v.findViewById(R.id.itemImage);
 			TextView itemText= (TextView) v.findViewById(R.id.itemText);
 			
 			final FilterInfo data =(FilterInfo) getItem(position);
 			itemFrame.setSelected(data.isSelect);
 			itemImage.setImageDrawable(mContext.getResources().getDrawable(data.filterImage));
 			itemText.setSelected(data.isSelect);
 			itemText.setText(data.filterText);
 			itemFrame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setItemClick(data);
				}
			});
			return v;
		}
	}
	
	/**
	 * filterId is one of the filterType_ constants, filterImage the thumbnail drawable shown in
	 * the picker, and isSelect the highlight flag rewritten by show and setItemClick.
	 */
	class FilterInfo{
		int filterId;
		String filterText;
		int filterImage;
		boolean isSelect;
		
		public FilterInfo(int Id, int image, String text){
			this.filterId = Id;
			this.filterImage = image;
			this.filterText = text;
			this.isSelect = false;
		}
	}
	
	/**
	 * onLiveBeauty receives the caller's own BeautyParams after each change; onBeautyDialogDismiss
	 * gets false from show and true from dismiss.
	 */
	public interface OnLiveBeautyCallBack{
		public void onLiveBeauty(LiveBeautyDialog.BeautyParams params);
		public void onBeautyFilter(Bitmap bitmap);
		public void onBeautyDialogDismiss(boolean selected);
	}
	
	/**
	 * Opening the raw resource fills value with the density of the folder the drawable came from;
	 * using that as inTargetDensity decodes the bitmap at its stored size, without scaling to the
	 * screen. An IOException from close is ignored, because value is already filled by then.
	 */
	static private Bitmap decodeResource(Resources resources, int id) {
        TypedValue value = new TypedValue();
        try {
            resources.openRawResource(id, value).close();
        } catch (IOException e) {
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inTargetDensity = value.density;
        return BitmapFactory.decodeResource(resources, id, opts);
    }
	
	/**
	 * Returns null for filterType_NONE and for any id without a case; every other listed id
	 * decodes its drawable through decodeResource.
	 */
	public static Bitmap getFilterBitmap(Resources resources, int filter_id) {
        Bitmap bmp = null;
        switch (filter_id) {
            case filterType_NONE:
                break;
            case filterType_langman:
                bmp = decodeResource(resources, R.drawable.filter_langman);
                break;
                
            case filterType_qingxin:
                bmp = decodeResource(resources, R.drawable.filter_qingxin);
                break;
                
            case filterType_weimei:
                bmp = decodeResource(resources, R.drawable.filter_weimei);
                break;
                
            case filterType_fennen:
                bmp = decodeResource(resources, R.drawable.filter_fennen);
                break;
                
            case filterType_huaijiu:
                bmp = decodeResource(resources, R.drawable.filter_huaijiu);
                break;
                
            case filterType_landiao:
                bmp = decodeResource(resources, R.drawable.filter_landiao);
                break;
                
            case filterType_qingliang:
                bmp = decodeResource(resources, R.drawable.filter_qingliang);
                break;
                
            case filterType_rixi:
                bmp = decodeResource(resources, R.drawable.filter_rixi);
                break;
                
            case filterType_white:
                bmp = decodeResource(resources, R.drawable.filter_rixi);
                break;
                
            default:
                break;
        }

        return bmp;
    }
	
	/**
	 * Integer division by a step of max / scale: with max 100 and scale 9 the step is 11, so
	 * progress 55 gives 5 and 100 gives 9. max must be at least scale, otherwise the step is 0 and
	 * the division throws ArithmeticException.
	 */
	public static int filtNumber(int scale, int max, int value){
		return value / (max / scale);
	}
	
	/**
	 * Mutable holder shared by reference between this dialog and its callback; only the beauty and
	 * white values come from the constructor and are changed here, while the other two keep their
	 * defaults.
	 */
	public static class BeautyParams{
		public int mBeautyProgress = 0;
		public int mWhiteProgress = 0;
		public int mRuddyProgress = 3;
		public int mBeautyStyle = 0;
		
		public BeautyParams(int beauty, int white){
			this.mBeautyProgress = beauty;
			this.mWhiteProgress = white;
		}
	}
}
