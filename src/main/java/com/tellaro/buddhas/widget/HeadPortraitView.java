/*
 * A composite avatar view that inflates its layout into itself and keeps references to the
 * highlight image, the backdrop, the user image frame and two text badges. When a maxWidth
 * attribute is given, it scales the backdrop and user frame margins from the default avatar size
 * to that width. The setters then toggle the highlight, backdrop, position badge and live badge.
 */
package com.tellaro.buddhas.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaro.buddhas.R;

public class HeadPortraitView extends FrameLayout{

	ImageView illumineImage = null;
	ImageView backdropImage = null;
	FrameLayout userFrame = null;
	public ImageView userImage = null;
	TextView positionPicText = null;
	TextView livePicText = null;
	/**
	 * Read only by setImageCover, so changing it has no visible effect until that method is called
	 * again.
	 */
	boolean backdropShow = true;
	int MaxWidth = 0;
	int MarginBackdrop = 0;

	public HeadPortraitView(Context context) {
		this(context,null);
	}
	
	public HeadPortraitView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HeadPortraitView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	
		
		initView(context,attrs);
	}

	private void initView(Context context,AttributeSet attrs){
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.HeadPortrait);
		MaxWidth = ta.getDimensionPixelSize(R.styleable.HeadPortrait_maxWidth, MaxWidth);
		MarginBackdrop = ta.getDimensionPixelSize(R.styleable.HeadPortrait_marginBackdrop, MarginBackdrop);
		ta.recycle();
		View.inflate(context, R.layout.member_head_portrait_view, this);
		illumineImage = (ImageView) findViewById(R.id.illumineImage);
		backdropImage = (ImageView) findViewById(R.id.backdropImage);
		userFrame = (FrameLayout) findViewById(R.id.userFrame);
		userImage = (ImageView) findViewById(R.id.userImage);
		positionPicText = (TextView) findViewById(R.id.positionPicText);
		livePicText = (TextView) findViewById(R.id.livePicText);
		
		// With maxWidth unset (0), the margins defined in the layout are left unchanged.
		if(MaxWidth > 0){
			int defaultWHdp = getResources().getDimensionPixelOffset(R.dimen.head_portrait_default);
			int BackdropMarginWH = getResources().getDimensionPixelOffset(R.dimen.head_portrait_backdrop_margin);
			int UserImageMarginWH = getResources().getDimensionPixelOffset(R.dimen.head_portrait_image_margin);
			
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) backdropImage.getLayoutParams();
			// Multiplies before dividing so integer division keeps precision; with a default size
			// of 100px, a backdrop margin of 10px, maxWidth 50 and marginBackdrop 2, the margin
			// becomes 50*10/100-2 = 3.
			int newMargin = MaxWidth*BackdropMarginWH/defaultWHdp - MarginBackdrop;
			lp.setMargins(newMargin, newMargin, newMargin, newMargin);
			backdropImage.setLayoutParams(lp);
			
			ViewGroup.MarginLayoutParams lp1 = (ViewGroup.MarginLayoutParams) userFrame.getLayoutParams();
			newMargin = MaxWidth*UserImageMarginWH/defaultWHdp;
			lp1.setMargins(newMargin, newMargin, newMargin, newMargin);
			userFrame.setLayoutParams(lp1);
			
		}
	}
	
	
	public void setImageCover(boolean VISIBLE){
		illumineImage.setVisibility(VISIBLE?View.VISIBLE:View.GONE);
		// The backdrop is visible only when the highlight is hidden and backdropShow is true.
		backdropImage.setVisibility((VISIBLE || (!backdropShow))?View.GONE:View.VISIBLE);
	}
	
	public void setBackdropShow(boolean show){
		backdropShow = show;
	}
	
	public void setBackdropImage(int res){
		backdropImage.setImageResource(res);
	}
	
	public void setPositionShow(boolean show,int position){
		positionPicText.setVisibility(show?View.VISIBLE:View.GONE);
		// Shows the position one-based and zero-padded to two digits: 0 gives "01" and 9 gives
		// "10".
		positionPicText.setText(((position+1)<10?"0":"")+(position+1));
	}
	public void setLiveShow(boolean show){
		livePicText.setVisibility(show?View.VISIBLE:View.GONE);
	}

}
