/*
 * Shows one scripture category on three switchable tab pages, and only the first page is filled
 * with data. onCreate sizes the banners to the screen width, registers a receiver for download
 * updates and calls getMenuData. The response goes to onMenuResult, which parses order options,
 * banners, scriptures and categories and feeds the first page's banner carousel and fragment
 * pager. A banner of tag 2 opens an article page. A banner of tag 1 passes through a three-second
 * tap throttle and a storage permission request, then fetches the file info. A text file already
 * stored locally opens in the reader right away; otherwise it is downloaded, and
 * BaseBroadcastReceiver opens the reader through setScriptureRead once the download finishes.
 */
package com.tellaro.buddhas.pages;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.PermissionListener;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.ScrollAbleFragment;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.ASBookHelper;
import com.tellaro.buddhas.tools.ASDBHelper;
import com.tellaro.buddhas.tools.ASDownBean;
import com.tellaro.buddhas.tools.ASDownState;
import com.tellaro.buddhas.tools.ASDownManager;
import com.tellaro.buddhas.tools.PracticeScripture;
import com.tellaro.buddhas.tools.StatuMenu;
import com.tellaro.buddhas.tools.TabMenu;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.PagerTabStrip;
import com.tellaro.buddhas.widget.PagesLayout;
import com.tellaro.buddhas.widget.ScrollableLayout;
import com.tellaro.buddhas.widget.ViewPagerRecycler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//经文模块
public class ListScripturePage  extends BaseActivity {
	/**
	 * The search button reuses the layout's shareImage view, given a search icon and made visible
	 * in onCreate.
	 */
	ImageView       searchImage           = null;

	/**
	 * The three page frames act as tab headers, and the PagesLayout listener keeps their selected
	 * state in step with tabLayout's position.
	 */
	FrameLayout     page1Frame            = null;
	TextView        page1Text             = null;
	FrameLayout     page2Frame            = null;
	TextView        page2Text             = null;
	FrameLayout     page3Frame            = null;
	TextView        page3Text             = null;
	PagesLayout     tabLayout             = null;

	/**
	 * onMenuResult fills this first set of page views with data.
	 */
	ScrollableLayout   scrollable1Layout  = null;
	FrameLayout        banner1Frame       = null;
	ViewPagerRecycler  recycler1Viewpager = null;
	PagerTabStrip      pager1Tabstrip     = null;
	ImageView          tab1Left           = null;
	ImageView          tab1Right          = null;
	ViewPager          scripture1Pager       = null;
	/**
	 * One TabMenu per category from categoryList; each holds the fragment that scripture1Pager
	 * shows and that the header scrolls against.
	 */
	List<TabMenu>      menu1list             = null;
	/**
	 * Stays null until the first successful response, and the null check in onMenuResult builds
	 * the adapter only that once.
	 */
	PagerAdapter       scripture1Adapter     = null;
	List<BannerObject> banner1list           = null;
	/**
	 * Scriptures from jingwenList; only the first category's fragment receives this list, and the
	 * rest start with empty lists.
	 */
	ArrayList<PracticeScripture> datalist    = null;

	ScrollableLayout   scrollable2Layout  = null;
	FrameLayout        banner2Frame       = null;
	ViewPagerRecycler  recycler2Viewpager = null;
	PagerTabStrip      pager2Tabstrip     = null;
	ImageView          tab2Left           = null;
	ImageView          tab2Right          = null;
	ViewPager          scripture2Pager       = null;
	List<TabMenu>      menu2list             = null;
	PagerAdapter       scripture2Adapter     = null;
	List<BannerObject> banner2list           = null;

	ScrollableLayout   scrollable3Layout  = null;
	FrameLayout        banner3Frame       = null;
	ViewPagerRecycler  recycler3Viewpager = null;
	PagerTabStrip      pager3Tabstrip     = null;
	ImageView          tab3Left           = null;
	ImageView          tab3Right          = null;
	ViewPager          scripture3Pager       = null;
	List<TabMenu>      menu3list             = null;
	PagerAdapter       scripture3Adapter     = null;
	List<BannerObject> banner3list           = null;

	/**
	 * Order options from orderList, handed to every category fragment.
	 */
	ArrayList<StatuMenu>  statulist = null;
	
	/**
	 * The default is replaced by the real screen width in onCreate before the banner height is
	 * worked out from it.
	 */
	int widthPixels = 1080;
	ASDownManager    asdownManager = null;
	BaseBroadcastReceiver mReceiver  = null;
	LoadingDialog loadDialog = null;
	
	/**
	 * The category id read from the launching intent; getMenuData sends it as both type_id and
	 * gid_two.
	 */
	int cateid = 0;
	
	
	/**
	 * Wires the views and listeners, then starts the category request; the launching intent must
	 * carry an extras bundle, and a missing cateid reads as 0.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_scripture_page);
		RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		widthPixels  = dm.widthPixels;
		// Download manager instance keyed "books"; onScripReadResult hands new text files to it.
		asdownManager = ASDownManager.getInstance(this, "books");
		loadDialog   = new LoadingDialog(this);
		
		// Registered here and unregistered in onDestroy, so download broadcasts reach this page
		// only while it exists.
		mReceiver =  new BaseBroadcastReceiver();
		IntentFilter intentFilter =  new IntentFilter();
		intentFilter.addAction("ASDOWN_ITEM_UPDATE");
		registerReceiver(mReceiver, intentFilter);
	
		Bundle bundle  = getIntent().getExtras();		
		cateid     = bundle.getInt("cateid");
		String titstr = bundle.getString("title");
		
		ImageView appBackImage = (ImageView)findViewById(R.id.appBack);
		appBackImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView appTitle = (TextView)findViewById(R.id.appTitle);
		appTitle.setText(titstr);
		
		searchImage    = (ImageView)findViewById(R.id.shareImage); 
		searchImage.setImageResource(R.drawable.ic_first_search);
		searchImage.setVisibility(View.VISIBLE);
		searchImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ListScripturePage.this, SearchResourcesPage.class);
				startActivity(intent);
			}
		});
		
		
		page1Frame    = (FrameLayout)findViewById(R.id.page1Frame);
		page1Text     = (TextView)findViewById(R.id.page1Text);
		page2Frame    = (FrameLayout)findViewById(R.id.page2Frame);
		page2Text     = (TextView)findViewById(R.id.page2Text);
		page3Frame    = (FrameLayout)findViewById(R.id.page3Frame);
		page3Text     = (TextView)findViewById(R.id.page3Text);
		tabLayout     = (PagesLayout)findViewById(R.id.tabLayout);
		
		scrollable1Layout    = (ScrollableLayout)findViewById(R.id.scrollable1Layout);
		
		banner1Frame         = (FrameLayout)findViewById(R.id.banner1Frame);       
		recycler1Viewpager   = (ViewPagerRecycler)findViewById(R.id.recycler1Viewpager);
		pager1Tabstrip       = (PagerTabStrip)findViewById(R.id.pager1Tabstrip);
		tab1Left    = (ImageView)findViewById(R.id.tab1Left);
		tab1Right   = (ImageView)findViewById(R.id.tab1Right);
		scripture1Pager = (ViewPager)findViewById(R.id.scripture1Pager);
		
		scrollable2Layout    = (ScrollableLayout)findViewById(R.id.scrollable2Layout);
		
		banner2Frame          = (FrameLayout)findViewById(R.id.banner2Frame);
		recycler2Viewpager    = (ViewPagerRecycler)findViewById(R.id.recycler2Viewpager);
		pager2Tabstrip        = (PagerTabStrip)findViewById(R.id.pager2Tabstrip);
		tab2Left    = (ImageView)findViewById(R.id.tab2Left);
		tab2Right   = (ImageView)findViewById(R.id.tab2Right);
		scripture2Pager = (ViewPager)findViewById(R.id.scripture2Pager);

		scrollable3Layout    = (ScrollableLayout)findViewById(R.id.scrollable3Layout);
		
		banner3Frame          = (FrameLayout)findViewById(R.id.banner3Frame);
		recycler3Viewpager    = (ViewPagerRecycler)findViewById(R.id.recycler3Viewpager);
		pager3Tabstrip        = (PagerTabStrip)findViewById(R.id.pager3Tabstrip);
		tab3Left    = (ImageView)findViewById(R.id.tab3Left);
		tab3Right   = (ImageView)findViewById(R.id.tab3Right);
		scripture3Pager = (ViewPager)findViewById(R.id.scripture3Pager);
		
		// Keeps each banner at a 750:376 width-to-height ratio; for a width of 1080 the height is
		// 1080*376/750 = 541 after integer division. All three frames share one params object.
		LinearLayout.LayoutParams viewParams = 
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, widthPixels*376/750);
		banner1Frame.setLayoutParams(viewParams);
		banner2Frame.setLayoutParams(viewParams);
		banner3Frame.setLayoutParams(viewParams);
		
		// Marks exactly the frame that matches the new position as selected.
		tabLayout.setOnPagesListener(new PagesLayout.OnPagesListener() {
			@Override
			public void onPageChange(int position) {
				page1Frame.setSelected(position == 0);
				page2Frame.setSelected(position == 1);
				page3Frame.setSelected(position == 2);
			}
		});
		
		page1Frame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tabLayout.setPosition(0);
			}
		});
		
		page2Frame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tabLayout.setPosition(1);
			}
		});
		
		page3Frame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tabLayout.setPosition(2);
			}
		});
		
		tabLayout.setPosition(0);
		
		// Points the header's scroll helper at the selected category's fragment, so the collapsing
		// header follows the list the user can see.
		scripture1Pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageSelected(int position) {
				scrollable1Layout.getHelper().setCurrentScrollableContainer(menu1list.get(position).scrollFragment);
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
			
		});

		
		getMenuData();
	}
	
	
	
	/**
	 * Without a network it only shows a toast and returns, so onMenuResult never runs and the
	 * pager stays empty. Success and failure both go to onMenuResult; failure passes null data.
	 */
	public void  getMenuData(){

		if (!RegHelper.isNetwork(this)) {
			Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		
		UserData userData = ((App)getApplication()).getUserData();
		
		JSONObject jsonObject = new JSONObject();
		try {	
			jsonObject.put("type", 2);
			jsonObject.put("type_id", cateid);
			jsonObject.put("gid_two", cateid);
			// A user who is not logged in is sent as an empty userid.
			jsonObject.put("userid", userData == null ? "" : userData.getUserid());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpRequest.getInstance().executePost(true, "/api.php?c=XiuxingAJ&a=jingwenList", jsonObject, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int code, String msg, String result) {
				onMenuResult(code, msg, result);
			}
			
			@Override
			public void onHttpFail(int code, String msg) {
				onMenuResult(code, msg, null);
			}
		});
	}
	
	
	/**
	 * The lists are built anew on every call. If parsing throws, code becomes -1. A call with code
	 * 0 and null data makes new JSONObject throw and gets the network exception text; bad JSON
	 * gets the JSON exception text. On failure, code 2 also clears the stored user data.
	 */
	public void onMenuResult(int code, String msg, String data) {
		statulist = new ArrayList<>();
		menu1list = new ArrayList<>();
		banner1list = new ArrayList<>();
		datalist = new ArrayList<>();
		
		if (code == 0) {			
			try {
				JSONObject jsonObject = new JSONObject(data);
				String 		orderList   = RegHelper.getJSONArrayText(jsonObject, "orderList");
				JSONArray   statulists  = new JSONArray(orderList);
				for(int i = 0; i < statulists.length(); i++) {
					JSONObject bannerObj    = statulists.getJSONObject(i);
					int 	   order_id = RegHelper.getJSONInt(bannerObj, "order_id");
					String     name = RegHelper.getJSONString(bannerObj, "name");
					statulist.add(new StatuMenu(order_id, name));
				}
				
				String 		positionList   = RegHelper.getJSONArrayText(jsonObject, "positionList");
				JSONArray   bannerlists  = new JSONArray(positionList);
				for(int i = 0; i < bannerlists.length(); i++) {
					JSONObject bannerObj    = bannerlists.getJSONObject(i);
					int 	   jingwen_id   = RegHelper.getJSONInt(bannerObj, "jingwen_id");
					String 	   jingwen_name = RegHelper.getJSONString(bannerObj, "jingwen_name");
					String 	   jingwen_picurl = RegHelper.getJSONString(bannerObj, "picurl");
					String 	   jingwen_author = RegHelper.getJSONString(bannerObj, "author");
					int 	   jingwen_tag  = RegHelper.getJSONInt(bannerObj, "jingwen_tag");
					int 	   pid          = RegHelper.getJSONInt(bannerObj, "pid");
					String 	   pcontent     = RegHelper.getJSONString(bannerObj, "pcontent");
					banner1list.add(new BannerObject(jingwen_id, jingwen_name, jingwen_picurl,jingwen_author, jingwen_tag, pid, pcontent));
				}
				
				String 	jingwenlists  = RegHelper.getJSONArrayText(jsonObject, "jingwenList");
				JSONArray   practicelists  = new JSONArray(jingwenlists);
				for (int i = 0; i < practicelists.length(); i++) {
					JSONObject mainObj   = practicelists.getJSONObject(i);
					int    jingwen_id    = RegHelper.getJSONInt(mainObj, "jingwen_id");
					String jingwen_name  = RegHelper.getJSONString(mainObj, "jingwen_name");
					String picurl 		 = RegHelper.getJSONString(mainObj, "picurl");
					String play_num      = RegHelper.getJSONString(mainObj, "play_num");
					String create_time   = RegHelper.getJSONString(mainObj, "create_time");
					String read_time     = RegHelper.getJSONString(mainObj, "read_time");
					int    jingwen_tag   = RegHelper.getJSONInt(mainObj, "jingwen_tag");
					String 	introduction = RegHelper.getJSONString(mainObj, "introduction");
					String 	author       = RegHelper.getJSONString(mainObj, "author");
					datalist.add(new PracticeScripture(jingwen_id, jingwen_name, picurl, play_num, create_time, read_time,
							jingwen_tag, introduction, author));
				}
				
				String  categoryList  = RegHelper.getJSONArrayText(jsonObject, "categoryList");
				JSONArray   categorys = new JSONArray(categoryList);
				for(int i = 0; i < categorys.length(); i++){
					JSONObject categoryObj = categorys.getJSONObject(i);
					int    id        = RegHelper.getJSONInt(categoryObj,  "id");
					String title    = RegHelper.getJSONString(categoryObj, "title");

					// Only the first category is marked with 1 and given datalist. For three
					// categories the fragments receive datalist, an empty list and an empty list.
					menu1list.add(new TabMenu(id, title, i == 0 ? 1 : 0, FragmentScriptureView.newInstance(cateid, id, statulist, i == 0 ? datalist : new ArrayList<PracticeScripture>())));

				}
				
			} catch (Exception e) {
				e.printStackTrace();
				
				code = -1;
				msg  = data == null ? getResources().getString(R.string.network_exception) : getResources().getString(R.string.json_exception);
			}
		}
		
		if (code == 0) {
			// The banner area is hidden when there are no banners, and auto-play is switched on
			// only when there are at least two.
			banner1Frame.setVisibility(banner1list.size() > 0 ? View.VISIBLE : View.GONE);
			recycler1Viewpager.isShowIndicatorPoint(true);
			if(banner1list.size() > 1) 
				recycler1Viewpager.isShowIndicatorPlay(true);

			recycler1Viewpager.setRvBannerDatas(banner1list);
			recycler1Viewpager.setOnSwitchRvBannerListener(new ViewPagerRecycler.OnSwitchRvBannerListener() {
				@Override
				public void switchBanner(int position, ImageView iconImage, TextView titleView, TextView detailsView) {
					// The position is wrapped into the list; with three banners, position 7 maps
					// to index 1.
					final BannerObject data  = banner1list.get(position % banner1list.size());
					TCUtils.showSquarepicWithUrl(ListScripturePage.this, iconImage, data.picurl, R.drawable.image_default_video_recommend);
                    titleView.setText(data.jingwen_name);
                    detailsView.setText(data.pcontent);
                    iconImage.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							//浏览量+1
							setBrowseItemData(data.pid);
							// Tag 2 opens the article page by jingwen_id, and tag 1 goes through
							// the download-and-read path. Any other tag only records the view.
							if(data.jingwen_tag == 2) {
								Intent intent = new Intent(ListScripturePage.this, ScriptureArticlePage.class);
								intent.putExtra("jingwen_id", data.jingwen_id);
								startActivity(intent);
							}else if(data.jingwen_tag == 1){
							    getScripReadData(data);
                            }

						}
					});
				}
			});
			
			// Setting the offscreen limit to the category count keeps every category fragment
			// alive while the user swipes.
			if (scripture1Adapter == null) {
				scripture1Pager.setOffscreenPageLimit(menu1list.size());
				scripture1Adapter = new PagerAdapter(getSupportFragmentManager(), menu1list);
				scripture1Pager.setAdapter(scripture1Adapter);

				if(menu1list.size() > 0)
					scrollable1Layout.getHelper().setCurrentScrollableContainer(menu1list.get(0).scrollFragment);
				
				// The scroll arrows appear only when there are more than four categories.
				tab1Left.setVisibility(menu1list.size() > 4 ? View.VISIBLE : View.GONE);
				tab1Right.setVisibility(menu1list.size() > 4 ? View.VISIBLE : View.GONE);
				pager1Tabstrip.setViewPager(scripture1Pager);
				scripture1Pager.setCurrentItem(0);
			}
			
		} else {
			if (code == 2) {
				((App)getApplication()).setUserData(null);
			}
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Posts the banner's pid to record a view; it is skipped silently without a network, and both
	 * result callbacks do nothing.
	 */
	public void setBrowseItemData(int pageviewsid) {

		if (!RegHelper.isNetwork(this)) {
			return;
		}

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", pageviewsid);

		} catch (Exception e) {
			e.printStackTrace();
		}

		HttpRequest.getInstance().executePost(true, "/api.php?c=Xiuxing&a=positionView", jsonObject, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int code, String msg, String body) {
			}
			@Override
			public void onHttpFail(int code, String msg) {
			}
		});
	}


	/**
	 * Runs on a tap of a tag 1 banner. Storage read and write permission is needed before the
	 * loading dialog and the file-info request.
	 */
	public void getScripReadData(final BannerObject data){
		if (!RegHelper.isNetwork(this)) {
			Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}

		long curTime = System.currentTimeMillis();
		// mLastClickTime is updated on every call that gets past the network check, including
		// ignored ones. Taps 2000 ms apart therefore keep being ignored: the first runs, and the
		// second and third each fall inside 3000 ms of the previous tap.
		if(0 == mLastClickTime || curTime - mLastClickTime > 3000){
			requestRuntimePermission(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionListener() {
				@Override
				public void onGranted() {
					// The dialog stays up until onScripReadResult dismisses it, on both success
					// and failure.
					loadDialog.show();

					UserData userData = ((App)getApplication()).getUserData();
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("userid", userData == null ? "" : userData.getUserid());
						jsonObject.put("jingwen_id", data.jingwen_id);
					} catch (Exception e) {
						e.printStackTrace();
					}

					HttpRequest.getInstance().executePost(true, "/api.php?c=XiuxingAJ&a=getJingwen", jsonObject, new OnHttpResultListener() {
						@Override
						public void onHttpSuccess(int code, String msg, String result) {
							onScripReadResult(code, msg, result);
						}

						@Override
						public void onHttpFail(int code, String msg) {
							onScripReadResult(code, msg, null);
						}
					});
				}

				@Override
				public void onDenied(List<String> deniedList) {
					Toast.makeText(ListScripturePage.this, "请打开读写权限", Toast.LENGTH_SHORT).show();
				}
			});
		}

		mLastClickTime = System.currentTimeMillis();

	}

	/**
	 * Turns the file-info response into a reader launch or a download. The fields default to empty
	 * strings and 0, and failures reuse the same code and message handling as onMenuResult.
	 */
	public void onScripReadResult(int code, String msg, String data){
		loadDialog.dismiss();

		String  file_id        = "";
		String  file_url 	   = "";
		String  file_name      = "";
		String  file_anchor    = "";
		String  file_introduction = "";
		String  file_date      = "";
		String  file_cover     = "";
		int     is_collect     = 0;

		if (code == 0) {			
			try {
				JSONObject jsonObject = new JSONObject(data);	
				file_id      	     = RegHelper.getJSONString(jsonObject, "jingwen_id");
				file_url     	     = RegHelper.getJSONString(jsonObject, "jingwen_url");
				file_name    	     = RegHelper.getJSONString(jsonObject, "jingwen_name");
				file_date    	     = RegHelper.getJSONString(jsonObject, "create_time");
				is_collect    	     = RegHelper.getJSONInt(jsonObject, "is_collect");
				file_anchor          = RegHelper.getJSONString(jsonObject, "author");
				file_introduction    = RegHelper.getJSONString(jsonObject, "introduction");
				file_cover	    	 = RegHelper.getJSONString(jsonObject, "picurl");
				
			} catch (Exception e) {
				e.printStackTrace();
				
				code = -1;
				msg  = data == null ? getResources().getString(R.string.network_exception) : getResources().getString(R.string.json_exception);
			}
		}
		
		if (code == 0) {

			// Only URLs ending in exactly ".txt" or ".TXT" pass. "book.Txt" is rejected, and a URL
			// shorter than four characters gives an empty extension and is rejected.
			String extn = file_url.length() >= 4 ? file_url.substring(file_url.length()-4) : "";
			if(!extn.equals(".txt") && !extn.equals(".TXT")){
				doToast("文件格式解析错误");
				return;
			}

			ASDownBean  item  = null;
			// A linear scan of every locally stored book; if several share the file_id, the last
			// match is used.
			List<ASDownBean>  list    = ASDBHelper.getInstance().getAllBookLocal();
			for(ASDownBean bean : list){
				if (bean.file_id.equals(file_id)) {
					item = bean;
				}
			}

			// A new bean is a type 2 txt file with size 0 and downloadState -1. The reader opens
			// later, when the receiver sees it reach STATE_DOWNLOADED. A known book only gets its
			// is_collect refreshed and opens at once.
			if (item == null) {
				item                   = new ASDownBean();
				item.file_id           = file_id;
				item.file_type         = 2;
				item.file_name         = file_name;
				item.extname           = "txt";
				item.file_size         = 0;
				item.file_format_size  = "";
				item.file_cover        = file_cover;
				item.file_url          = file_url;
				item.file_anchor       = file_anchor;
				item.file_introduction = file_introduction;
				item.file_date         = file_date;
				item.downloadState     = -1;
				item.is_collect        = is_collect;
				asdownManager.down(item);
			}else {
				item.is_collect = is_collect;
				setScriptureRead(item);
			}
		} else {
			// Unlike onMenuResult, code 2 here also opens the login page after clearing the stored
			// user data.
			if (code == 2) {
				((App)getApplication()).setUserData(null);
				startActivity(new Intent(this, LoginPage.class));
			}			
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(null != mReceiver)
		  unregisterReceiver(mReceiver);
	}
	
	/**
	 * Handles only ASDOWN_ITEM_UPDATE broadcasts carrying an ASDownBean under ITEM_BEAN. A
	 * downloaded type 2 file opens the reader, an error shows a toast, and every other state is
	 * ignored.
	 */
	class BaseBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("ASDOWN_ITEM_UPDATE")) {
				ASDownBean asdownBean = (ASDownBean)intent.getSerializableExtra("ITEM_BEAN");
				switch(asdownBean.downloadState) {
				case ASDownState.STATE_DOWNLOADED:
					if (asdownBean.file_type == 2) {
						setScriptureRead(asdownBean);
					}
					break;
				case ASDownState.STATE_ERROR:
					Toast.makeText(ListScripturePage.this, "下载错误", Toast.LENGTH_SHORT).show();
					break;				
				}
			}
		}
	}

	
	/**
	 * Works out the book's text encoding through ASBookHelper only when none is stored yet, then
	 * passes the bean to the reader page as the "book" extra.
	 */
	private void setScriptureRead(ASDownBean item) {
		if (item.book_encoding == null || TextUtils.isEmpty(item.book_encoding)) {
			item.book_encoding = ASBookHelper.getEncoding(item);
		}

		Intent intent = new Intent(this, DetailsScriptureReadPage.class);
		intent.putExtra("book", item);
		startActivity(intent);
	}
	
	
	/**
	 * One entry of positionList. pid is the id sent to the view counter, and jingwen_tag chooses
	 * between the article and reader paths.
	 */
	class BannerObject{
		int    jingwen_id;
		String jingwen_name;
		String picurl;
		String author;
		int    jingwen_tag;
		int    pid;
		String pcontent;
		
		public BannerObject(int jingwen_id, String jingwen_name, String picurl, String author, int jingwen_tag, int pid, String pcontent) {
			this.jingwen_id = jingwen_id;
			this.jingwen_name = jingwen_name;
			this.picurl = picurl;
			this.author = author;
			this.jingwen_tag = jingwen_tag;
			this.pid = pid;
			this.pcontent = pcontent;
		}
	}

	
	/**
	 * Serves the fragments stored in each TabMenu to scripture1Pager, and supplies titles and icon
	 * tabs to PagerTabStrip from the same list.
	 */
	class PagerAdapter extends FragmentPagerAdapter implements PagerTabStrip.IconTabProvider {
		private List<TabMenu> menulist;

		public PagerAdapter(FragmentManager fm, List<TabMenu> list) {
			super(fm);
			menulist = list;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return menulist.get(position).menuTitle;
		}
		
		@Override
		public TabMenu getIconTab(int position) {
			return menulist.get(position);
		}

		@Override
		public Fragment getItem(int position) {
			return menulist.get(position).scrollFragment;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// After the activity is recreated the pager re-attaches the fragment it restored and
			// does not call getItem; the tab then holds that one, and the shown tab's list is the
			// one the header scrolls against.
			menulist.get(position).scrollFragment = (ScrollAbleFragment) super.instantiateItem(container, position);
			if (position == scripture1Pager.getCurrentItem())
				scrollable1Layout.getHelper().setCurrentScrollableContainer(menulist.get(position).scrollFragment);
			return menulist.get(position).scrollFragment;
		}

		@Override
		public int getCount() {
			return menulist.size();
		}
		
		/**
		 * Returning POSITION_NONE makes every notifyDataSetChanged drop and re-add each page.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}
	
	
	/**
	 * Tap time used by getScripReadData's throttle; 0 means no tap yet.
	 */
	private long mLastClickTime = 0;
	/**
	 * Holds the listener of the latest request. A newer request replaces it before an earlier
	 * result arrives, so that result goes to the newer listener.
	 */
	private PermissionListener mListener;
	/**
	 * Asks only for the permissions not yet granted. When all are already granted, onGranted runs
	 * at once on the caller's thread; otherwise the system dialog uses request code 1 and the
	 * answer arrives in onRequestPermissionsResult.
	 */
	public void  requestRuntimePermission(String[] permissions, PermissionListener permissionListener) {
		mListener  =  permissionListener;
		List<String>  permissionList =  new ArrayList<>();
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission) !=
					PackageManager.PERMISSION_GRANTED) {
				permissionList.add(permission);
			}
		}
		if (!permissionList.isEmpty()) {
			ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 1);
		} else {
			mListener.onGranted();
		}

	}

	/**
	 * Handles only request code 1. An empty grantResults array calls neither callback. If any
	 * permission is refused, onDenied gets just the refused names: with read granted and write
	 * refused, the list holds only WRITE_EXTERNAL_STORAGE.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case  1:
				if (grantResults.length > 0) {
					List<String>  deniedPermissions =  new ArrayList<>();
					for (int i = 0; i < grantResults.length; i++) {
						int  grantResult = grantResults[i];
						String permission = permissions[i];
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							deniedPermissions.add(permission);
						}
					}
					if (deniedPermissions.isEmpty()) {
						if (mListener != null) {
							mListener.onGranted();
						}
					} else {
						if (mListener != null) {
							mListener.onDenied(deniedPermissions);
						}

					}
				}
				break;
			default:
				break;
		}
	}
	
}
