/*
 * Shows a dialog, its window filling the screen, with a top banner image and five share buttons.
 * It reports each closing click to OnVisitShareListener as a SHARE_MEDIA value. Platform buttons
 * report their platform; the close text and rootFrame taps report SHARE_MEDIA.SMS. Every handled
 * click notifies first and then dismisses. The listener must be set through
 * setShareVisitClickListener before any click, as onClick calls it without a null check.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class ShareSupportRejoiceDialog extends Dialog implements View.OnClickListener {  
		

	public interface OnVisitShareListener {
		/**
		 * Called once per handled click, before dismiss.
		 */
		public void onVisitListener(SHARE_MEDIA platform);
	}
	AnimationDrawable animationDrawable = null;
	Context mContext=null;
	App appDefault = null;
	TextView closeText;
	ImageView topImage;
	/**
	 * Public, and also set by setShareVisitClickListener; null until one of them assigns it.
	 */
	public OnVisitShareListener mListener;
	int img = 0;
	public ShareSupportRejoiceDialog(Context context) {
    	this(context, 0);
    }

    /**
     * Uses dialogStyle and skips the title removal, window sizing and field setup done on the
     * public path.
     */
    protected ShareSupportRejoiceDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
    	super(context, R.style.dialogStyle);
    	setContentView(R.layout.dialog_share_support_rejoice);
    	intialize(context);
    	
    }
    
    /**
     * requestWindowFeature comes before setContentView because Android requires window features to
     * be requested before content is added.
     */
    @SuppressWarnings("deprecation")
	public ShareSupportRejoiceDialog(Context context, int theme) {
    	super(context, R.style.CustomGiftDialog);
    	setCanceledOnTouchOutside(false);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.dialog_share_support_rejoice);

    	// The cast requires ic_loading to be an animation-list drawable; the deprecated
    	// getDrawable(int) call is what the annotation above covers.
    	animationDrawable = (AnimationDrawable) context.getResources().getDrawable(R.drawable.ic_loading);
    	
		mContext = context;
		appDefault = App.getApplication();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lp);
    	
    	intialize(context);
    }
    
    /**
     * Called after setContentView in both constructors, so the views of
     * dialog_share_support_rejoice exist when looked up here.
     */
    private void intialize(Context context) {
    	FrameLayout rootFrame=(FrameLayout) findViewById(R.id.rootFrame);
    	int screenWidth=context.getResources().getDisplayMetrics().widthPixels;
    	
    	LinearLayout wxciecleLayout=(LinearLayout) findViewById(R.id.wxciecleLayout);
    	LinearLayout wxLayout=(LinearLayout) findViewById(R.id.wxLayout);
    	LinearLayout qqLayout=(LinearLayout) findViewById(R.id.qqLayout);
    	LinearLayout zoneLayout=(LinearLayout) findViewById(R.id.zoneLayout);
    	LinearLayout sinaLayout=(LinearLayout) findViewById(R.id.sinaLayout);
    	closeText=(TextView) findViewById(R.id.closeText);
    	topImage=(ImageView) findViewById(R.id.topImage);
    	// Html.fromHtml turns the label into underlined text.
    	closeText.setText(Html.fromHtml("<u>关闭</u>"));
    	

    	// Banner height scales with screen width at 162/750 in integer math. For example, a 1080
    	// px wide screen gives 1080*162/750 = 233 px, with 233.28 truncated.
    	LinearLayout.LayoutParams layoutParams =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenWidth*162/750);
        topImage.setLayoutParams(layoutParams);
    	
    	
    	
    	rootFrame.setOnClickListener(this);
    	
    	wxciecleLayout.setOnClickListener(this);
    	wxLayout.setOnClickListener(this);
    	qqLayout.setOnClickListener(this);
    	zoneLayout.setOnClickListener(this);
    	sinaLayout.setOnClickListener(this);
    	closeText.setOnClickListener(this);
    	
		
    }
    
    /**
     * Takes a drawable resource id for the banner; it works any time after construction, since
     * intialize has already found topImage.
     */
    public void setImageView(int topImg){
    	topImage.setImageResource(topImg);
    }
    
    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public ShareSupportRejoiceDialog setShareVisitClickListener(OnVisitShareListener mlistener) {
    	mListener = mlistener;
    	return this;
    }
    
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.closeText:
		case R.id.rootFrame:
			// A close is reported as SHARE_MEDIA.SMS, the value the listener receives for close
			// and rootFrame taps.
			mListener.onVisitListener(SHARE_MEDIA.SMS);

			dismiss();
			break;
		// Each platform case passes its own constant; the braces are plain blocks.
		case R.id.zoneLayout:
			{
				mListener.onVisitListener(SHARE_MEDIA.QZONE);
			}
			dismiss();
		break;
		case R.id.qqLayout:
			{
				mListener.onVisitListener(SHARE_MEDIA.QQ);
			}
			dismiss();
		break;
		case R.id.wxLayout:
			{
				mListener.onVisitListener(SHARE_MEDIA.WEIXIN);
			}
			dismiss();
		break;
		case R.id.wxciecleLayout:
			{
				mListener.onVisitListener(SHARE_MEDIA.WEIXIN_CIRCLE);
			}
			dismiss();
		break;
		case R.id.sinaLayout:
			{
				mListener.onVisitListener(SHARE_MEDIA.SINA);
			}
			dismiss();
		break;
		default:
			
		break;
		}
	}

  }
