/*
 * Runs a swipe-through intro of three full-screen images and then gets privacy consent before the
 * app starts. A pager shows the images through ImageAdapter, and onPositionChange keeps a page
 * indicator in step, hiding it on the last page. Only the last page shows a start button, which
 * plays a shaking animation built by tada. Tapping that button opens a policy dialog. Agreeing
 * records privacy consent, opens MainActivity, finishes this screen and clears the first-start
 * flag. Declining ends the whole process.
 */
package com.tellaro.buddhas.pages;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.MainActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.SDKInitConfig;
import com.tellaro.buddhas.common.AppConstants;
import com.tellaro.buddhas.dialog.WebAgreementDialog;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.widget.PageIndicator;
import com.tellaro.buddhas.widget.UiPagerView;

public class LeadAlbum extends BaseActivity implements UiPagerView.PositionListener {


	/**
	 * 引导界面资源图片
	 */
	int[] imageResources =  {R.drawable.lead_image1, R.drawable.lead_image2,
							 R.drawable.lead_image3 };
	

	/**
	 * 显示引导界面
	 */
	UiPagerView pagerview = null;
	/**
	 * Hidden on the last page by onPositionChange, so it never overlaps the start button.
	 */
	PageIndicator indicator = null;

	/**
	 * The 1080 default is replaced in onCreate before the adapter exists, so getView always sizes
	 * the start button from the real screen width.
	 */
	int widthPixels = 1080;
	/**
	 * Created in onCreate and dismissed in onDestroy. The click handler builds a new one if this
	 * is null.
	 */
	WebAgreementDialog agreementDialog;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lead_album_page);

		// This must run before setAdapter below, because getView reads widthPixels when it lays
		// out each page.
		widthPixels = getResources().getDisplayMetrics().widthPixels;

		agreementDialog = new WebAgreementDialog(this);

		/**
		 * 引导界面
		 */
		pagerview = (UiPagerView) findViewById(R.id.pagerview);
		LayoutInflater inflater = getLayoutInflater();
		pagerview.setAdapter(new ImageAdapter(inflater, imageResources));
		pagerview.setPositionListener(this);
		indicator = (PageIndicator) findViewById(R.id.indicator);
     }

	@Override
	public void onPositionChange(int index) {

		// With three images, indices 0 and 1 show the indicator and index 2 (the last page) hides
		// it.
		indicator.setVisibility(index<(imageResources.length-1) ? View.VISIBLE : View.GONE);
		indicator.setPageIndex(index);
	}

	/**
	 * Adapter
	 */
	class ImageAdapter extends BaseAdapter {

		LayoutInflater inflater;
		int[] imageResIds;
		
		public ImageAdapter(LayoutInflater inflater, int[] Res) {
			this.inflater = inflater;
			this.imageResIds = Res;
		}

		@Override
		public int getCount() {
			return imageResIds.length;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2) {

			// A recycled view is reused as is. Its button layout, visibility and listeners are all
			// set again below, so stale state from another position does not carry over.
			if(view==null)
			{
				view = inflater.inflate(R.layout.item_lead_album, null);
			}

			ImageView leadImage = view.findViewById(R.id.leadImage);
			ImageView startImage = view.findViewById(R.id.startImage);

			// 按 750 设计宽度缩放
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(widthPixels * 426 / 750, widthPixels * 78 / 750);
			params.gravity = Gravity.BOTTOM | Gravity.CENTER;
			// With integer math on a 1080-wide screen the button is 1080*426/750 = 613 by
			// 1080*78/750 = 112 pixels, with a bottom margin of 1080*30/750 = 43.
			params.bottomMargin = widthPixels * 30 / 750;
			startImage.setLayoutParams(params);

			// The start button only appears on the last image.
			startImage.setVisibility(position==imageResIds.length-1 ? View.VISIBLE : View.GONE);

			Glide.with(LeadAlbum.this)
					.load(imageResIds[position])
					.into(leadImage);

			// A repeat count of 5 plays the 1000 ms shake six times in all. It starts only when
			// the last page is bound, so it replays each time that page is bound again.
			ObjectAnimator objectAnimator = tada(startImage);
			objectAnimator.setRepeatCount(5);
			if(position == imageResIds.length-1) {
				objectAnimator.start();
			}
			// The dialog is configured again on every tap, which also covers the case where it was
			// recreated above.
			startImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(agreementDialog==null){
						agreementDialog = new WebAgreementDialog(LeadAlbum.this);
					}
					agreementDialog.setMessageTitle("《隐私政策》");
					agreementDialog.setAgreementUrl(AppConstants.getHttpBaseUrl()+"/index.php?m=Home&c=Xieyi&a=zcysShuoming");
					agreementDialog.setBottomButton(true, false);
					agreementDialog.setCloseButton(false);
					agreementDialog.setNegativeClick("不同意", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The dialog is dismissed first, then both process-ending calls run,
							// so the app closes instead of returning to this screen.
							System.exit(0);
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					});
					agreementDialog.setPositiveClick("同意", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							startMainPage();
						}
					});
					agreementDialog.show();
				}
			});
			// An empty listener makes the page clickable, so taps on it are consumed by this view.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			return view;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Detaching the adapter and dismissing the dialog keeps neither tied to the finished
		// activity.
		pagerview.setAdapter(null);
		AppUtils.dismissDialog(agreementDialog);
	}

	public void startMainPage(){

		// Consent is recorded before MainActivity opens. The first-start flag is cleared after
		// finish(), so this screen is not shown again.
		SDKInitConfig.getInstance().setPrivacy(App.getApplication(), true);

		startActivity(new Intent(LeadAlbum.this, MainActivity.class));
		LeadAlbum.this.finish();
		((App) getApplication()).setFirstStart(false);
	}
	public static ObjectAnimator tada(View view) {
		return tada(view, 1f);
	}

	/**
	 * Rotation starts and ends at 0 and alternates between -3 and +3 degrees, times shakeFactor,
	 * at each tenth of the 1000 ms run. For example, a shakeFactor of 2 gives swings of plus or
	 * minus 6 degrees.
	 */
	public static ObjectAnimator tada(View view, float shakeFactor) {

		PropertyValuesHolder pvhRotation = PropertyValuesHolder.ofKeyframe(View.ROTATION,
				Keyframe.ofFloat(0f, 0f),
				Keyframe.ofFloat(.1f, -3f * shakeFactor),
				Keyframe.ofFloat(.2f, -3f * shakeFactor),
				Keyframe.ofFloat(.3f, 3f * shakeFactor),
				Keyframe.ofFloat(.4f, -3f * shakeFactor),
				Keyframe.ofFloat(.5f, 3f * shakeFactor),
				Keyframe.ofFloat(.6f, -3f * shakeFactor),
				Keyframe.ofFloat(.7f, 3f * shakeFactor),
				Keyframe.ofFloat(.8f, -3f * shakeFactor),
				Keyframe.ofFloat(.9f, 3f * shakeFactor),
				Keyframe.ofFloat(1f, 0f)
		);
		return ObjectAnimator.ofPropertyValuesHolder(view, pvhRotation).
				setDuration(1000);
	}
}
