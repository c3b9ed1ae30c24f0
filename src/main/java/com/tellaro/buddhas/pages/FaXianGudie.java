/*
 * Runs a three-page swipeable guide: a UiPagerView shows one image per entry of imageResources.
 * Three overlay ImageViews, one per page, are visible only on their own page. Tapping the first or
 * second overlay moves to the next page, and tapping the third clears the app's first-find flag
 * and closes the guide. Decoded bitmaps are tracked per ImageView in imageHash, so a reused view
 * frees its old bitmap before it gets a new one, and onDestroy frees what remains.
 */
package com.tellaro.buddhas.pages;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.UiPagerView;

import java.io.InputStream;
import java.util.HashMap;

public class FaXianGudie extends BaseActivity {

	/**
	 * One guide page per entry; getCount returns this length, and the position listener expects
	 * indexes 0 to 2.
	 */
	int[] imageResources = {
			R.mipmap.ic_launcher,
			R.mipmap.ic_launcher,
			R.mipmap.ic_launcher };
	
	UiPagerView pagerView;
	/**
	 * Maps each page ImageView to the bitmap it currently shows, so that bitmap can be recycled
	 * when the view is rebound or the activity is destroyed.
	 */
	HashMap<ImageView,Bitmap> imageHash;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faxian_guide_page);

		//设置应用内状态栏
		RegHelper.setStatuBarPage(this,findViewById(R.id.statusBarView));
		
		imageHash = new HashMap<ImageView,Bitmap>();
		
		pagerView = (UiPagerView) findViewById(R.id.pagerView);
		LayoutInflater inflater = getLayoutInflater();
		pagerView.setAdapter(new ImageAdapter(inflater,imageResources));
		
		final ImageView firstImage = (ImageView) findViewById(R.id.firstImage);
		final ImageView secondImage = (ImageView) findViewById(R.id.secondImage);
		final ImageView thirdImage = (ImageView) findViewById(R.id.thirdImage);

		pagerView.setPositionListener(new UiPagerView.PositionListener() {
			@Override
			public void onPositionChange(int index) {
				firstImage.setVisibility((index==0) ? View.VISIBLE : View.GONE);
				secondImage.setVisibility((index==1) ? View.VISIBLE : View.GONE);
				thirdImage.setVisibility((index==2) ? View.VISIBLE : View.GONE);
			}
		});
		firstImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pagerView.setPageIndex(1);
			}
		});
		secondImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pagerView.setPageIndex(2);
			}
		});
		thirdImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startMainPage();
			}
		});
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// The adapter is detached first; each image is then cleared before its bitmap is recycled,
		// so no view keeps a recycled bitmap.
		pagerView.setAdapter(null);
		for(ImageView e : imageHash.keySet()){
			e.setImageBitmap(null);
			Bitmap bitmap = imageHash.get(e);
			if(bitmap!=null){
				bitmap.recycle();
			}
		}
	}
	
	public void startMainPage() {
		App appData = (App)getApplication();
		appData.setFirstFindStart(false);
		finish();
	}
	
	class ImageAdapter extends BaseAdapter {
		
		int[] resarray;
		LayoutInflater inflater;

		public ImageAdapter(LayoutInflater inflater, int[] source) {
			this.inflater = inflater;
			this.resarray = source;
		}
		
		public int getCount() {
			return resarray.length;
		}
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_faxian_guide, null);
			}
			// 回收此视图之前的图片
			ImageView imageImg = (ImageView) convertView.findViewById(R.id.faxianImage);
			// remove both fetches and forgets the bitmap this view showed for an earlier position,
			// which is recycled before the new page's image is decoded.
			Bitmap fbitmap = imageHash.remove(imageImg);
			if(fbitmap!=null){
				imageImg.setImageBitmap(null);
				fbitmap.recycle();
			}
			int resid = resarray[position];
			// An exception while opening, decoding or closing the stream is only printed, and the
			// view is returned without a new imageHash entry.
			try{
				InputStream in = getResources().openRawResource(resid);
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				imageHash.put(imageImg,bitmap);
				imageImg.setImageBitmap(bitmap);
			}catch(Exception e){
				e.printStackTrace();
			}
			return convertView;
		}
	}
}
