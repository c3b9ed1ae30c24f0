/*
 * Shows the details of one charity item whose id arrives in the "charityid" intent extra. onCreate
 * binds the views, hides every content section, wires the click and page listeners and then calls
 * getItemData. getItemData posts the id to the server, and both network callbacks end in
 * onItemResult. onItemResult parses the JSON and fills the banner, progress, info block, status
 * label, video cover and two web-content tabs; a result code of 2 sends the user to login, and
 * onActivityResult reloads. Audio focus is requested in onPause and given up in onResume and
 * onDestroy.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.ScrollAbleFragment;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.TabMenu;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.PageIndicator;
import com.tellaro.buddhas.widget.ProgressSeekBar;
import com.tellaro.buddhas.widget.ScrollableLayout;
import com.tellaro.buddhas.widget.UiPagerView;
import com.tellaro.common.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodGoldItemPage extends BaseActivity {
	
	TextView appTitle = null;
	TextView shareText = null;
	ScrollableLayout scrollableLayout = null;
	FrameLayout bannerFrame = null;
	UiPagerView pagerview = null;
	PageIndicator indicator = null;

	LinearLayout detailLayout = null;
	TextView numberText = null;
	ProgressSeekBar progressSeekBar = null;
	TextView currentText = null;
	TextView totalText = null;
	FrameLayout aixinFrame = null;
	TextView aixinText = null;
	TextView aiRecordText = null;

	LinearLayout areaLayout = null;
	TextView companyText = null;
	TextView statuText = null;
	TextView kefuText = null;
	TextView jideText = null;
	TextView xingshanText = null;

	LinearLayout contentLayout = null;
	TextView titleMsgText = null;
	FrameLayout videoFrame = null;
	ImageView videoCoverImage = null;

	FrameLayout yinFrame = null;
	FrameLayout guoFrame = null;
	ViewPager memuViewPager = null;

	ImageView loadImage = null;
	LinearLayout dataLayout = null;
	TextView dataText = null;
	LinearLayout networkLayout = null;
	TextView networkBttn = null;

	/**
	 * Rebuilt on every result, with one entry per image URL from the response; BannerAdapter reads
	 * it by position.
	 */
	List<BannerObject> bannerList = null;

	/**
	 * Stays null until the first successful result creates it, and later results do not replace
	 * it.
	 */
	MenuAdapter menuAdapter = null;
	List<TabMenu> menulist = null;

	private final static int REQUEST_LOGIN = 1;
	/**
	 * Falls back to 0 when the launching intent has no "charityid" extra; it is still sent to the
	 * server as is.
	 */
	int charityid = 0;
	/**
	 * Set by onItemResult from the response; while it is empty, tapping the video cover shows an
	 * error toast instead of opening the player.
	 */
	String video_url="";
	String video_cover_url="";

	/**
	 * Only logs focus changes. The same instance is used to request focus and to abandon it, so
	 * the system can pair the two calls.
	 */
	AudioManager.OnAudioFocusChangeListener listener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int i) {
			LogUtils.d("audioManager", "onAudioFocusChange: " + i);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goodgold_item_page);
		RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

		charityid = getIntent().getIntExtra("charityid", 0);

		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		appTitle = (TextView) findViewById(R.id.appTitle);
		appTitle.setText("");
		shareText = (TextView) findViewById(R.id.appRightText);
		shareText.setVisibility(View.VISIBLE);
		shareText.setText("分享");
		scrollableLayout = findViewById(R.id.scrollableLayout);
		bannerFrame = (FrameLayout) findViewById(R.id.bannerFrame);
		pagerview = (UiPagerView) findViewById(R.id.pagerview);
		indicator = (PageIndicator) findViewById(R.id.indicator);

		detailLayout = (LinearLayout) findViewById(R.id.detailLayout);
		numberText = (TextView) findViewById(R.id.numberText);
		progressSeekBar = (ProgressSeekBar) findViewById(R.id.progressSeekBar);
		currentText = (TextView) findViewById(R.id.currentText);
		totalText = (TextView) findViewById(R.id.totalText);
		aixinFrame = (FrameLayout) findViewById(R.id.aixinFrame);
		aixinText = (TextView) findViewById(R.id.aixinText);
		aiRecordText = (TextView) findViewById(R.id.aiRecordText);

		areaLayout = (LinearLayout) findViewById(R.id.areaLayout);
		companyText = (TextView) findViewById(R.id.companyText);
		statuText = (TextView) findViewById(R.id.statuText);
		kefuText = (TextView) findViewById(R.id.kefuText);
		jideText = (TextView) findViewById(R.id.jideText);
		xingshanText = (TextView) findViewById(R.id.xingshanText);

		contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		titleMsgText = (TextView) findViewById(R.id.titleMsgText);
		videoFrame = (FrameLayout) findViewById(R.id.videoFrame);
		videoCoverImage = (ImageView) findViewById(R.id.videoCoverImage);

		yinFrame = (FrameLayout) findViewById(R.id.yinFrame);
		guoFrame = (FrameLayout) findViewById(R.id.guoFrame);
		memuViewPager = (ViewPager) findViewById(R.id.memuViewPager);

		loadImage = (ImageView) findViewById(R.id.loadImage);
		dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
		dataText = (TextView) findViewById(R.id.dataText);
		networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
		networkBttn = (TextView) findViewById(R.id.networkBttn);

		// Every data section stays hidden until onItemResult receives a successful response, so a
		// failed load shows only the header and the network or loading views.
		bannerFrame.setVisibility(View.GONE);
		detailLayout.setVisibility(View.GONE);
		areaLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
		videoFrame.setVisibility(View.GONE);
		yinFrame.setVisibility(View.GONE);
		guoFrame.setVisibility(View.GONE);
		memuViewPager.setVisibility(View.GONE);

		shareText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppUtils.onUmengEvent(GoodGoldItemPage.this, "bodhisattva_line_share");
				UserData userData = ((App) getApplication()).getUserData();
				// Opens the inherited share panel for this item, passing the current user and
				// charityid.
				setShareViewShow(userData, 0, 6, charityid, "", 0, 0, 2);
			}
		});

		// Keeps the dot indicator in step with the banner page currently shown.
		pagerview.setPositionListener(new UiPagerView.PositionListener() {
			@Override
			public void onPositionChange(int positionNum) {
				indicator.setPageIndex(positionNum);
			}
		});

		// Setting a listener makes the layout clickable, so taps on it are consumed here and do
		// nothing.
		detailLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});

		aiRecordText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(GoodGoldItemPage.this, GoodGoldAixinPage.class);
				intent.putExtra("charityid", charityid);
				startActivity(intent);
			}
		});

		videoCoverImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (TextUtils.isEmpty(video_url)) {
					doToast("播放地址错误");
					return;
				} else {
					Intent intent = new Intent(GoodGoldItemPage.this, SimpleVideoPage.class);
					intent.putExtra("video_url", video_url);
					intent.putExtra("video_cover_url", video_cover_url);
					startActivity(intent);
				}
			}
		});



		// Before the first successful result the pager has no adapter and no pages, so these
		// callbacks cannot run while menulist is still null.
		memuViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				setMenuSelected(position);
				// Points the scrollable header at the selected tab's fragment, so header collapse
				// follows the content the user can see.
				scrollableLayout.getHelper().setCurrentScrollableContainer(menulist.get(position).scrollFragment);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// The two tab frames map to pager positions 0 and 1, matching the order in which
		// onItemResult adds the tabs.
		yinFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				memuViewPager.setCurrentItem(0);
			}
		});

		guoFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				memuViewPager.setCurrentItem(1);
			}
		});

		// This runs before any adapter is set, so only setMenuSelected has a visible effect here:
		// it marks the first tab as selected.
		memuViewPager.setCurrentItem(0);
		setMenuSelected(0);

		// Retry button in the no-network layout; it repeats the whole load.
		networkBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getItemData();
			}
		});

		getItemData();
	}

	private void setMenuSelected(int position) {
		yinFrame.setSelected(position == 0);
		guoFrame.setSelected(position == 1);
	}

	public void getItemData() {

		// The no-network layout is shown only when there is no connection; the same check then
		// stops the request from being sent.
		networkLayout.setVisibility(RegHelper.isNetwork(this)?View.GONE:View.VISIBLE);
		networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));

		if (!RegHelper.isNetwork(this)) return;

		// The loading animation keeps running until onItemResult clears the drawable and hides the
		// image.
		AnimationDrawable frameAnim = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
		loadImage.setImageDrawable(frameAnim);
		loadImage.setVisibility(View.VISIBLE);
		frameAnim.start();

		JSONObject jsonBody = new JSONObject();
		try {
			jsonBody.put("charityid", charityid);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both outcomes go through onItemResult. The failure path passes a null body, which
		// onItemResult uses to choose between the network and JSON error messages.
		HttpRequest.getInstance().executePost(
				true,
				"/api.php?c=Charity&a=charityView",
				jsonBody,new OnHttpResultListener() {
					@Override
					public void onHttpSuccess(int statusCode, String message, String body) {
						onItemResult(statusCode, message, body);
					}
					@Override
					public void onHttpFail(int state, String message) {
						onItemResult(state, message, null);
					}
				}
		);
	}

	/**
	 * Fields default to empty strings and status to -1. A success code with an empty body skips
	 * parsing but still takes the success branch, so the sections appear with blank values and no
	 * status label.
	 */
	public void onItemResult(int statusCode, String message, final String body) {

		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);

		bannerList = new ArrayList<BannerObject>();

		String title = "";
		String totalamount = "";
		String amount = "";
		String aixinzhi = "";
		String danwei = "";
		String contacts = "";
		String contact_phone = "";
		String date_jide = "";
		String date_xingshan = "";
		String content = "";
		String jide_content = "";
		String jieyuan_content = "";
		String peoples = "" ;
		int status = -1 ;

		try {
			if (statusCode == 0 && !TextUtils.isEmpty(body)) {
				JSONObject object = new JSONObject(body);
				status = RegHelper.getJSONInt(object,"status");
				// Each image URL becomes a BannerObject that carries only the picture; the other
				// fields are placeholders that nothing on this page reads.
				JSONArray array = new JSONArray(RegHelper.getJSONArrayText(object,"imgs"));
				for(int index = 0; index < array.length(); index++) {
					bannerList.add(new BannerObject(-1, array.getString(index),"","",-1));
				}

				peoples = RegHelper.getJSONString(object,"peoples");
				totalamount = RegHelper.getJSONString(object,"total_amount");
				amount = RegHelper.getJSONString(object,"amount");
				aixinzhi = RegHelper.getJSONString(object,"aixinzhi");
				danwei = RegHelper.getJSONString(object,"danwei");
				contacts = RegHelper.getJSONString(object,"contacts");
				contact_phone = RegHelper.getJSONString(object,"contact_phone");
				title = RegHelper.getJSONString(object,"title");
				content = RegHelper.getJSONString(object,"content");
				date_jide = RegHelper.getJSONString(object,"date_jide");
				date_xingshan = RegHelper.getJSONString(object,"date_xingshan");
				video_url = RegHelper.getJSONString(object,"huifang_video");
				video_cover_url = RegHelper.getJSONString(object,"huifang_img");
				jide_content = RegHelper.getJSONString(object,"jide_content");
				jieyuan_content = RegHelper.getJSONString(object,"jieyuan_content");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A null body means the failure callback fired, so the network message is
			// shown. A non-empty body that failed to parse gets the JSON message instead. Forcing
			// statusCode to -1 sends the flow to the error branch.
			message = getResources().getString(body == null ? R.string.network_exception : R.string.json_exception);
			statusCode = -1;
		}

		if (statusCode == 0) {

			if (!TextUtils.isEmpty(title)) appTitle.setText(title);

			// The banner is shown only when there is at least one image, and auto-turning starts
			// only with two or more, since a single page has nothing to rotate to.
			bannerFrame.setVisibility(bannerList.size() > 0 ? View.VISIBLE : View.GONE);
			if (bannerList.size() > 0) {
				pagerview.setAdapter(new BannerAdapter(LayoutInflater.from(this), bannerList));
				indicator.setPageCount(bannerList.size());
				if (bannerList.size() > 1) pagerview.startAutoTurn();
			}

			detailLayout.setVisibility(View.VISIBLE);
			numberText.setText("已有" + peoples + "位施主参与本期菩萨行");
			try {
				// Progress is raised over target as a percentage: "250" over "1000" gives 0.25 ×
				// 100 = 25. A non-numeric value throws and leaves the bar unchanged. A "0" target
				// divides to Infinity or NaN, which the int cast turns into Integer.MAX_VALUE or
				// 0.
				progressSeekBar.setProgress((int) ((Float.valueOf(totalamount) / Float.valueOf(amount)) * 100));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			currentText.setText("激活善金共计" + totalamount + "元");
			totalText.setText("善金目标" + amount + "元");
			aixinText.setText("爱心值" + aixinzhi);

			areaLayout.setVisibility(View.VISIBLE);
			companyText.setText("结缘单位：" + danwei);
			kefuText.setText(contacts + "：" + contact_phone);
			jideText.setText("积德日期：" + date_jide);
			xingshanText.setText("行善日期：" + date_xingshan);

			// Only status codes 1, 2 and 3 get a coloured label. Any other value, including the
			// default -1 when parsing was skipped, hides the label.
			if(status == 1) {
				statuText.setVisibility(View.VISIBLE);
				statuText.setTextColor(0xFF04A936);
				statuText.setText("积德中");
			} else if(status == 2) {
				statuText.setVisibility(View.VISIBLE);
				statuText.setTextColor(0xFFF19548);
				statuText.setText("行善中");
			} else if(status == 3) {
				statuText.setVisibility(View.VISIBLE);
				statuText.setTextColor(0xFF1B2F85);
				statuText.setText("已结缘");
			} else {
				statuText.setVisibility(View.GONE);
			}

			contentLayout.setVisibility(View.VISIBLE);
			titleMsgText.setText(content);
			// The video section is shown only when a playback URL exists, while the cover image is
			// loaded either way.
			videoFrame.setVisibility(TextUtils.isEmpty(video_url) ? View.GONE : View.VISIBLE);
			TCUtils.showSquarepicWithUrl(GoodGoldItemPage.this, videoCoverImage, video_cover_url, R.drawable.image_default_xiuxing_banner);

			yinFrame.setVisibility(View.VISIBLE);
			guoFrame.setVisibility(View.VISIBLE);
			memuViewPager.setVisibility(View.VISIBLE);

			// A new tab list with new fragments is built on every successful result. Tab 0 carries
			// jide_content and tab 1 carries jieyuan_content.
			menulist = new ArrayList<TabMenu>();

			menulist.add(new TabMenu(0, "缘起", 0, GoodGoldWebView.newInstance(jide_content, 0, 0)));
			menulist.add(new TabMenu(1, "善果", 0, GoodGoldWebView.newInstance(jieyuan_content,0, 0)));

			// The adapter, offscreen limit and initial scroll container are set up only on the
			// first successful result; later successes rebuild menulist but do not attach it to
			// the pager.
			if (menuAdapter == null) {

				// A limit equal to the tab count, here 2, keeps both fragments alive, so switching
				// tabs never destroys one.
				memuViewPager.setOffscreenPageLimit(menulist.size());
				menuAdapter = new MenuAdapter(getSupportFragmentManager(), menulist);
				memuViewPager.setAdapter(menuAdapter);
				if (menulist.size() > 0) {
					scrollableLayout.getHelper().setCurrentScrollableContainer(menulist.get(0).scrollFragment);
				}
				memuViewPager.setCurrentItem(0);
				setMenuSelected(0);
			}
		} else {
			// Code 2 clears the stored user and opens login for a result. The toast with the
			// server message is still shown afterwards.
			if (statusCode == 2 ) {
				((App) getApplication()).setUserData(null);
				startActivityForResult(new Intent(this, LoginPage.class), REQUEST_LOGIN);
			}
			doToast(message);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A reload happens only when login reports RESULT_OK with a returned intent; a cancelled
		// login leaves the page as it is.
		if (requestCode == REQUEST_LOGIN) {
			if (resultCode == Activity.RESULT_OK && intent != null) {
				getItemData();
			}
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Gives back the focus taken in onPause once the page is visible again.
		abandonAudioFocus();
	}

	@Override
	protected void onDestroy() {
		abandonAudioFocus();
		super.onDestroy();
	}

	private void abandonAudioFocus() {
		// Audio focus calls exist only from API level 8, hence the version check here and in
		// onPause.
		if (Build.VERSION.SDK_INT > 7) {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.abandonAudioFocus(listener);
		}
	}

	/**
	 * 页面暂停时请求临时音频焦点，最多尝试10次
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (Build.VERSION.SDK_INT > 7) {
			try {
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int i = 0;
				// Stops at the first granted request. Otherwise i counts 0 to 9, making ten
				// requests back to back with no wait between them before giving up.
				do {
					int result = audioManager.requestAudioFocus(
							listener,
							//音频流类型（音乐）
							AudioManager.STREAM_MUSIC,
							//临时获取焦点
							AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
					if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
						LogUtils.d("AudioManager", "I get Audio right: ");
						break;
					}
					i++;
				} while (i < 10);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Serves the fragments of the tab list passed to the constructor; that list is the field's
	 * value at creation time.
	 */
	private class MenuAdapter extends FragmentPagerAdapter {
		private List<TabMenu> menulist ;
		public MenuAdapter(FragmentManager fm, List<TabMenu> menulist) {
			super(fm);
			this.menulist = menulist;
		}
		@Override
		public CharSequence getPageTitle(int position) {
			// Titles come from the tab list, here "缘起" then "善果".
			return menulist.get(position).menuTitle;
		}
		@Override
		public Fragment getItem(int position) {
			// Returns the fragment built in onItemResult instead of creating one, so the pager
			// shows the same instance that the scroll container refers to.
			return menulist.get(position).scrollFragment;
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// After the activity is recreated the pager re-attaches the fragment it restored and
			// does not call getItem; the tab then holds that one, and the shown tab's page is the
			// one the header scrolls against.
			menulist.get(position).scrollFragment = (ScrollAbleFragment) super.instantiateItem(container, position);
			if (position == memuViewPager.getCurrentItem()) {
				scrollableLayout.getHelper().setCurrentScrollableContainer(menulist.get(position).scrollFragment);
			}
			return menulist.get(position).scrollFragment;
		}
		@Override
		public int getCount() {
			return menulist.size();
		}
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;//数据变化时重新创建页面
		}
	}

	
	
	/**
	* 滚屏控件适配
	*/
   class BannerAdapter extends BaseAdapter {
		/**
		 * Supplied by onItemResult from LayoutInflater.from(this).
		 */
		LayoutInflater inflater = null;
		List<BannerObject> bannerlist;
		public BannerAdapter(LayoutInflater inflater, List<BannerObject> bannerlist) {
			super();
			this.inflater = inflater;
			this.bannerlist = bannerlist;
		}
		@Override
		public int getCount() {
			// One page per image URL in the list passed in; onItemResult creates this adapter only
			// when that list is non-empty.
			return bannerlist.size();
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused as is, because only the image is set below and it is
			// overwritten for every position.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_banner_goodgold, null);
			}

			BannerObject object = bannerlist.get(position);

			ImageView bannerImage = (ImageView) convertView.findViewById(R.id.bannerImage);
			// Loads the image for this position, with the default banner drawable as fallback.
			TCUtils.showSquarepicWithUrl(GoodGoldItemPage.this, bannerImage, object.pic, R.drawable.image_default_xiuxing_banner);

			return convertView;
		}
	}
	
	/**
	 * 轮播图数据
	 *
	 */
	class BannerObject {
		int type;
		String pic;
		String url;
		String title;
		int isneedlogin;
		public BannerObject(int type, String pic, String url, String title, int isneedlogin) {
			super();
			this.type = type;
			this.pic = pic;
			this.url = url;
			this.title = title;
			this.isneedlogin = isneedlogin ;
		}
	}
}
