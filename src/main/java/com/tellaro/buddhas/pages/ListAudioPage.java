/*
 * Shows the audio resources of one category: a banner carousel on top and a tabbed pager of audio
 * lists below. A single POST returns sort options, banner items, the first tab's audio list and
 * the category tabs. onMenuResult parses these into fresh lists and gives each category a TabMenu
 * with its own fragment. It then sets up the carousel and a fragment pager. Whichever tab's
 * fragment is shown is registered with the ScrollableLayout helper, so the header scrolls against
 * that list. Tapping a banner reports the view and then plays every banner's audio as a queue,
 * starting from the tapped one.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.tellaro.buddhas.tools.ASDownBean;
import com.tellaro.buddhas.tools.PracticeAudio;
import com.tellaro.buddhas.tools.StatuMenu;
import com.tellaro.buddhas.tools.TabMenu;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.PagerTabStrip;
import com.tellaro.buddhas.widget.ScrollableLayout;
import com.tellaro.buddhas.widget.ViewPagerRecycler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 音频列表页
 */
public class ListAudioPage extends BaseActivity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_audio_page);
        
        // Applies the page's status-bar handling to the placeholder view at the top of the layout.
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        
		widthPixels = getResources().getDisplayMetrics().widthPixels;
		
		// Assumes the starting intent carries extras. A missing int key yields 0.
		cateid = getIntent().getExtras().getInt("cateid");
		fileid = getIntent().getExtras().getInt("fileid");
		String cateName = getIntent().getExtras().getString("title");

		/**
		 * 顶部标题栏
		 */
		ImageView backImage = (ImageView) findViewById(R.id.appBack);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ListAudioPage.this.finish();
			}
		});
		TextView titleText = (TextView) findViewById(R.id.appTitle);
		titleText.setText(cateName);

		// The title bar's shareImage view is reused here as a search button with a search icon.
		searchImage = (ImageView) findViewById(R.id.shareImage);
		searchImage.setImageResource(R.drawable.ic_first_search);
		searchImage.setVisibility(View.VISIBLE);

		scrollableLayout = (ScrollableLayout) findViewById(R.id.scrollableLayout);
		bannerFrame = (FrameLayout) findViewById(R.id.bannerFrame);
		recyclerViewpager = (ViewPagerRecycler) findViewById(R.id.recyclerViewpager);
		tabLeft = (ImageView) findViewById(R.id.tabLeft);
		pagerTabstrip = (PagerTabStrip) findViewById(R.id.pagerTabstrip);
		tabRight = (ImageView) findViewById(R.id.tabRight);
		audioViewpager = (ViewPager) findViewById(R.id.audioPagerview);
		
		/**
		 * 资源搜索
		 */
		searchImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(ListAudioPage.this, SearchResourcesPage.class);
				startActivity(intent);
			}
		});
		
		/**
		 * Bannber 参数
		 */
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewPager.LayoutParams.MATCH_PARENT,
				widthPixels * 376 / 750);
		// The banner keeps a 750:376 design ratio. On a 1080-pixel-wide screen its height is
		// 1080*376/750 = 541.
		bannerFrame.setLayoutParams(params);

		/**
		 * 切换
		 */
		audioViewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageSelected(int index) {
				// Changing tabs swaps the scroll container, so collapsing the header follows the
				// list that is now visible.
				currentPosition = index;
				scrollableLayout.getHelper().setCurrentScrollableContainer(menulist.get(index).scrollFragment);
			}
		});

		getMenuData();
    }

	public void getMenuData() {

		// When offline, only a toast is shown and onMenuResult never runs, so the list fields stay
		// null and no tabs are built.
		if(!RegHelper.isNetwork(this)){
			Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}

		UserData userData = ((App) getApplication()).getUserData();

		JSONObject httpParams = new JSONObject();
		try {
			// The category id is sent as both type_id and gid_two. userid is empty when no user is
			// logged in.
			httpParams.put("type", 2);
			httpParams.put("type_id", cateid);
			httpParams.put("gid_two", cateid);
			httpParams.put("userid", userData==null ? "" : userData.getUserid());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Success and failure both go to onMenuResult. A failure passes a null response, and
		// onMenuResult then skips parsing because the status code is not 0.
		HttpRequest.getInstance().executePost(true, "/api.php?c=XiuxingAJ&a=audioList", httpParams, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int statuCode, String statuMsg, String response) {
				onMenuResult(statuCode, statuMsg, response);
			}

			@Override
			public void onHttpFail(int statuCode, String statuMsg) {
				onMenuResult(statuCode, statuMsg, null);
			}
		});
	}

	/**
	 * 获取目录树结果
	 * @param statuCode
	 * @param statuMsg
	 * @param response
	 */
	public void onMenuResult(int statuCode, String statuMsg, String response) {

		// All four lists are replaced on every result, before the status check, so a failed call
		// leaves them empty rather than null.
		statulist   = new ArrayList<>();
		bannerlist  = new ArrayList<>();
		menulist    = new ArrayList<>();
		datalist    = new ArrayList<>();

		if(statuCode==0){

			try {
				JSONObject jsonObject = new JSONObject(response);

				//排序方式
				String orderListText = RegHelper.getJSONArrayText(jsonObject, "orderList");
				// The four arrays are parsed in this order. Any exception stops the remaining
				// parsing and leaves the later lists partly filled or empty.
				JSONArray orderListArray = new JSONArray(orderListText);
				for(int i=0; i<orderListArray.length(); i++){

					JSONObject orderObject = orderListArray.getJSONObject(i);
					int order_id = RegHelper.getJSONInt(orderObject, "order_id");
					String name  = RegHelper.getJSONString(orderObject, "name");
					statulist.add(new StatuMenu(order_id, name));
				}

				//轮播资源
				String positionListText = RegHelper.getJSONArrayText(jsonObject, "positionList");
				JSONArray positionListArray = new JSONArray(positionListText);
				for(int i=0; i<positionListArray.length(); i++){

					JSONObject positionObject = positionListArray.getJSONObject(i);
					int audio_id    = RegHelper.getJSONInt(positionObject, "audio_id");
					int pid         = RegHelper.getJSONInt(positionObject, "pid");
					String audio_name  = RegHelper.getJSONString(positionObject, "audio_name");
					String picurl   = RegHelper.getJSONString(positionObject, "picurl");
					String pcontent   = RegHelper.getJSONString(positionObject, "pcontent");
					bannerlist.add(new BannerObject(audio_id, pid, audio_name, picurl, pcontent));
				}
				
				//资源列表
				String audioListText = RegHelper.getJSONArrayText(jsonObject, "audioList");
				JSONArray audioListArray = new JSONArray(audioListText);
				for(int i=0; i<audioListArray.length(); i++){

					JSONObject audioObject = audioListArray.getJSONObject(i);
					datalist.add(new PracticeAudio(
							RegHelper.getJSONInt(audioObject, "audio_id"),
							RegHelper.getJSONString(audioObject, "name"),
							RegHelper.getJSONString(audioObject, "play_num"),
							RegHelper.getJSONString(audioObject, "time_str"),
							RegHelper.getJSONString(audioObject, "time_int"),
							RegHelper.getJSONString(audioObject, "create_time"),
							RegHelper.getJSONString(audioObject, "read_time")));
				}				
				
				//栏目信息
				String categoryListText = RegHelper.getJSONArrayText(jsonObject, "categoryList");
				JSONArray categoryListArray = new JSONArray(categoryListText);
				for(int i=0; i<categoryListArray.length(); i++){

					JSONObject categoryObject = categoryListArray.getJSONObject(i);
					int fid = RegHelper.getJSONInt(categoryObject, "id");
					String title = RegHelper.getJSONString(categoryObject, "title");
					
					// Only the first tab is marked checked and gets the fetched audio list. Every
					// other tab starts with an empty list, and all tabs share the same sort
					// options.
					boolean isChecked = i==0;
					TabMenu tabMenu = new TabMenu(fid, title, isChecked ? 1 : 0, new FragmentAudioView().newInstance(cateid, fid, statulist, isChecked ? datalist : new ArrayList<PracticeAudio>()));
					menulist.add(tabMenu);
				}

			} catch (Exception e) {
				e.printStackTrace();

				// A parse failure turns the result into an error: a null response gives the
				// network message, anything else gives the JSON message.
				statuCode = -1;
				statuMsg = getResources().getString(response==null ? R.string.network_exception : R.string.json_exception);
			}
		}

		/**
		 * 显示结果
		 */
		if(statuCode==0){

			// The carousel is hidden when there are no banners, and autoplay is turned on only
			// when there is more than one.
			bannerFrame.setVisibility(bannerlist.size()>0 ? View.VISIBLE : View.GONE);
			recyclerViewpager.isShowIndicatorPoint(true);
			if(bannerlist.size()>1){
				recyclerViewpager.isShowIndicatorPlay(true);
			}

			recyclerViewpager.setRvBannerDatas(bannerlist);
			recyclerViewpager.setOnSwitchRvBannerListener(new ViewPagerRecycler.OnSwitchRvBannerListener() {
				@Override
				public void switchBanner(final int position, ImageView bannerImage, TextView titleView, TextView contentView) {

					// The carousel position can run past the item count, so it wraps. With 3
					// banners, position 7 maps to index 1.
					final BannerObject data = bannerlist.get(position % bannerlist.size());
					TCUtils.showSquarepicWithUrl(ListAudioPage.this, bannerImage, data.picurl, R.drawable.image_default_video_recommend);
					titleView.setText(data.audio_name);
					contentView.setText(data.pcontent);

					bannerImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Reports the view of the tapped banner by its pid. The reply is
							// ignored.
							setBrowseItemData(data.pid);

							// The play queue holds every banner's audio in list order, and
							// playback starts at the tapped banner's wrapped index.
							List<ASDownBean> httpBeans = new ArrayList<ASDownBean>();
							BannerObject bannerObject = null;
							for(int i=0; i<bannerlist.size(); i++) {
								bannerObject = bannerlist.get(i);
								ASDownBean httpBean = new ASDownBean();
								httpBean.file_id = String.valueOf(bannerObject.audio_id);
								httpBean.file_name = bannerObject.audio_name;
								httpBeans.add(httpBean);
							}

							AppUtils.MusicPlayTo(ListAudioPage.this,
									httpBeans,
									"" + data.audio_id,
									(position % bannerlist.size()), 2);
						}
					});
				}
			});

			// Tabs and adapter are set up only on the first successful result. The adapter keeps
			// the list object it receives here.
			if (audioAdapter == null) {

				// Setting the offscreen limit to the tab count keeps every tab's fragment alive
				// while switching.
				audioViewpager.setOffscreenPageLimit(menulist.size());

				audioAdapter = new PagerAdapter(getSupportFragmentManager(), menulist);
				audioViewpager.setAdapter(audioAdapter);
				if (menulist.size()>0)
					scrollableLayout.getHelper().setCurrentScrollableContainer(menulist.get(0).scrollFragment);

				// The scroll arrows appear only when there are more than 4 tabs.
				tabLeft.setVisibility(menulist.size() > 4 ? View.VISIBLE : View.GONE);
				tabRight.setVisibility(menulist.size() > 4 ? View.VISIBLE : View.GONE);
				pagerTabstrip.setViewPager(audioViewpager);
				audioViewpager.setCurrentItem(0);
			}
		} else {

			// Status 2 clears the stored user data before the message is shown.
			if(statuCode==2)
				((App) getApplication()).setUserData(null);
			Toast.makeText(this, statuMsg, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Sends the request and ignores both its success and its failure. It does nothing when
	 * offline.
	 */
	public void setBrowseItemData(int fileid) {

		if(!RegHelper.isNetwork(this)){
			return;
		}

		JSONObject httpParams = new JSONObject();
		try {
			httpParams.put("id", fileid);
		} catch (Exception e) {
			e.printStackTrace();
		}

		HttpRequest.getInstance().executePost(true, "/api.php?c=Xiuxing&a=positionView", httpParams, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int statuCode, String statuMsg, String response) {
			}

			@Override
			public void onHttpFail(int statuCode, String statuMsg) {
			}
		});
	}
	
	/**
	 * Static, so every instance of this page shares the same value.
	 */
	public static int currentPosition = 0;
	
	/**
	 * 资源列表切换
	 */
	class PagerAdapter extends FragmentPagerAdapter implements PagerTabStrip.IconTabProvider {

		/**
		 * Pages map one-to-one to these TabMenu entries, in the same order.
		 */
		private List<TabMenu> menulist;

		public PagerAdapter(FragmentManager supportFragmentManager, List<TabMenu> menulist) {
			super(supportFragmentManager);
			this.menulist = menulist;
		}

		@Override
		public CharSequence getPageTitle(int index) {
			return menulist.get(index).menuTitle;
		}

		@Override
		public TabMenu getIconTab(int index) {
			return menulist.get(index);
		}

		@Override
		public Fragment getItem(int index) {
			return menulist.get(index).scrollFragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int index) {
			// After the activity is recreated the pager re-attaches the fragment it restored and
			// does not call getItem; the tab then holds that one, and the shown tab's list is the
			// one the header scrolls against.
			menulist.get(index).scrollFragment = (ScrollAbleFragment) super.instantiateItem(container, index);
			// Only the page currently shown is registered here. Other pages are registered when
			// onPageSelected fires for them.
			if (index == audioViewpager.getCurrentItem())
				scrollableLayout.getHelper().setCurrentScrollableContainer(menulist.get(index).scrollFragment);
			return menulist.get(index).scrollFragment;
		}

		@Override
		public int getCount() {
			return menulist.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager rebuild every page whenever the data set changes,
			// instead of keeping any existing page.
			return POSITION_NONE;
		}
	}

	/**
	 * Holds one positionList entry. audio_id and audio_name build the play queue, and pid
	 * identifies the banner in the view report.
	 */
	class BannerObject {
		
		int audio_id;
		int pid;
		String audio_name;
		String picurl;
		String pcontent;

		public BannerObject(int audio_id, int pid, String audio_name, String picurl, String pcontent) {
			this.audio_id = audio_id;
			this.pid = pid;
			this.audio_name = audio_name;
			this.picurl = picurl;
			this.pcontent = pcontent;
		}
	}

	//搜索
	ImageView searchImage;
	
	//页面
	ScrollableLayout scrollableLayout;
	/**
	 * Its height is set in onCreate from the screen width, and it is hidden when there are no
	 * banners.
	 */
	FrameLayout bannerFrame;
	ViewPagerRecycler recyclerViewpager;
	ImageView tabLeft;
	PagerTabStrip pagerTabstrip;
	ImageView tabRight;
	ViewPager audioViewpager;

	//资源目录
	ArrayList<StatuMenu> statulist = null;
	/**
	 * Rebuilt by each onMenuResult call. The listeners read this field, while the adapter keeps
	 * the list it was given.
	 */
	List<TabMenu> menulist = null;
	PagerAdapter audioAdapter = null;

	//轮播信息
	List<BannerObject> bannerlist = null;

	//资源信息
	ArrayList<PracticeAudio> datalist = null;

	//尺寸与参数
	int widthPixels = 1080;
	/**
	 * Taken from the starting intent and sent as both category keys in the list request.
	 */
	int cateid = 0;
	/**
	 * Taken from the starting intent. Its -1 default is replaced by 0 when the extra is missing.
	 */
	int fileid = -1;
}
