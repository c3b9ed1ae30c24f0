/*
 * Shows a share sheet of five platform buttons. For a tapped platform it logs an analytics event
 * and hands the matching SHARE_MEDIA constant to OnItemPageShareListener, which does the sharing.
 * sharePage, set with one of the int constants, picks the event name onUmengPlatform logs, while
 * the platform label is fixed per button. Platform taps act only when a listener is set, and then
 * dismiss. Cancel and rootFrame taps dismiss without notifying.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.AppUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class SharePageDialog extends Dialog implements View.OnClickListener {  
		
	public interface OnItemPageShareListener {
		public void onItemShareListener(SHARE_MEDIA platform);
	}
	
	/**
	 * Values for sharePage. Each selects one analytics event name in onUmengPlatform, and any
	 * other value logs nothing.
	 */
	public static final int DEFAULT = 0;
	public static final int LIVE = 1;
	public static final int BODHISATVA = 2;
	public static final int TEMPLE = 3;
	public static final int BUREF = 4;

	/**
	 * Stored only by the two-argument constructor; the protected constructor leaves it null.
	 */
	Context mContext=null;
	OnItemPageShareListener mListener;
	/**
	 * Defaults to 0 (DEFAULT), so without setSharePage every share logs the generic share_platform
	 * event.
	 */
	int sharePage=0;
	public SharePageDialog(Context context) {
    	this(context, 0);
    }

    /**
     * Uses dialogStyle and skips the outside-touch setting, window sizing and mContext assignment
     * done on the public path.
     */
    protected SharePageDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
    	super(context, R.style.dialogStyle);
    	setContentView(R.layout.dialog_share_page);
    	intialize(context);
    }
    
    /**
     * Sets the content view, then sizes the window to MATCH_PARENT in both directions before
     * intialize looks up views.
     */
    public SharePageDialog(Context context, int theme) {
    	super(context, R.style.dialogStyleBottom);
    	setCanceledOnTouchOutside(false);
    	setContentView(R.layout.dialog_share_page);
    	
		mContext=context;
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lp);
    	
    	intialize(context);
    }
    
    /**
     * Both constructors call setContentView first, which every findViewById here depends on to
     * find the views of dialog_share_page.
     */
    private void intialize(Context context) {
      	FrameLayout rootFrame=(FrameLayout) findViewById(R.id.rootFrame);
    	// The dialog is rootFrame's click listener, so a tap on that frame reaches onClick and
    	// dismisses.
    	rootFrame.setOnClickListener(this);
    	TCUtils.showBlurpicWithUrl(context,(ImageView) findViewById(R.id.shareBg),"",R.drawable.ic_share_bg);
    	
    	LinearLayout wxciecleLayout=(LinearLayout) findViewById(R.id.wxciecleLayout);
    	LinearLayout wxLayout=(LinearLayout) findViewById(R.id.wxLayout);
    	LinearLayout qqLayout=(LinearLayout) findViewById(R.id.qqLayout);
    	LinearLayout zoneLayout=(LinearLayout) findViewById(R.id.zoneLayout);
    	LinearLayout sinaLayout=(LinearLayout) findViewById(R.id.sinaLayout);
    	TextView cancleText=(TextView) findViewById(R.id.cancleText);
    	
    	wxciecleLayout.setOnClickListener(this);
    	wxLayout.setOnClickListener(this);
    	qqLayout.setOnClickListener(this);
    	zoneLayout.setOnClickListener(this);
    	sinaLayout.setOnClickListener(this);
    	cancleText.setOnClickListener(this);
    	
    }
    
    public void setSharePage(int sharePage) {
		this.sharePage = sharePage;
	}
    
	public void setOnItemPageShareListener(OnItemPageShareListener l){
		this.mListener=l;
	}
	
	@Override
	public void onClick(View v) {
		// Each platform case runs only with a listener set: it logs first, then notifies, then
		// dismisses. With no listener, the tap is ignored and the dialog stays open.
		switch (v.getId()) {
		case R.id.zoneLayout:
			if(mListener!=null){
				onUmengPlatform("空间");
				mListener.onItemShareListener(SHARE_MEDIA.QZONE);
				dismiss();
			}
		break;
		case R.id.qqLayout:
			if(mListener!=null){
				onUmengPlatform("QQ");
				mListener.onItemShareListener(SHARE_MEDIA.QQ);
				dismiss();
			}
		break;
		case R.id.wxLayout:
			if(mListener!=null){
				onUmengPlatform("微信");
				mListener.onItemShareListener(SHARE_MEDIA.WEIXIN);
				dismiss();
			}
		break;
		case R.id.wxciecleLayout:
			if(mListener!=null){
				onUmengPlatform("朋友圈");
				mListener.onItemShareListener(SHARE_MEDIA.WEIXIN_CIRCLE);
				dismiss();
			}
		break;
		case R.id.sinaLayout:
			if(mListener!=null){
				onUmengPlatform("微博");
				mListener.onItemShareListener(SHARE_MEDIA.SINA);
				dismiss();
			}
		break;
		// Cancel and rootFrame share one branch that only dismisses.
		case R.id.cancleText:
		case R.id.rootFrame:
			dismiss();
		break;
		default:
			
		break;
		}
	}
	
	@Override
	public void dismiss() {
	  super.dismiss();
	}
	
	/**
	 * Picks the event id from sharePage and logs it with platform_name set to the button's label;
	 * for example, sharePage TEMPLE and a QQ tap log temple_share_platform with platform_name
	 * "QQ".
	 */
	public void onUmengPlatform(String platform_name) {
		switch (sharePage) {
			case LIVE:
				AppUtils.onUmengEvent(getContext(), "live_share_platform", "platform_name", platform_name);
			break;
			case BODHISATVA:
				AppUtils.onUmengEvent(getContext(), "bodhisattva_line_share_platform", "platform_name", platform_name);
			break;
			case TEMPLE:
				AppUtils.onUmengEvent(getContext(), "temple_share_platform", "platform_name", platform_name);
				break;
			case BUREF:
				AppUtils.onUmengEvent(getContext(), "abbot_share_platform", "platform_name", platform_name);
				break;
			case DEFAULT:
				AppUtils.onUmengEvent(getContext(), "share_platform", "platform_name", platform_name);
			break;
			// Values outside 0 to 4 log nothing, but onClick still notifies the listener and
			// dismisses.
			default:
			break;
			
		}
	}
  }
