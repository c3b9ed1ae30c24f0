/*
 * Shows the user's favourites as swipeable tabs, one tab per favourites column returned by the
 * server. onCreate wires the tab strip and calls getMenuData, which posts the request;
 * onMenuResult turns each returned column into a TabMenu holding a FragmentEnshrineView built from
 * its cateid and attribute. The first successful reply builds the pager adapter and binds the tab
 * strip. Each tab selection, and the first tab on load, is reported as an analytics event with the
 * tab title.
 */
package com.tellaro.buddhas.pages;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tools.TabMenu;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.PagerTabStrip;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的收藏
 */
public class MyEnshrinePage extends BaseActivity {
	ImageView tabLeft = null;
	PagerTabStrip pagerTabstrip = null;
	ImageView tabRight = null;
	ViewPager audioViewpager = null;
	/**
	 * Replaced in onCreate with the screen width in pixels.
	 */
	int widthPixels = 1080;

	List<TabMenu> menulist = null;
	PagerAdapter audioAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_enshrine_page);
		RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
		widthPixels = getResources().getDisplayMetrics().widthPixels;
		// 返回按钮
		((ImageView) findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		((TextView) findViewById(R.id.appTitle)).setText("我的收藏");

		tabLeft = (ImageView) findViewById(R.id.tabLeft);
		pagerTabstrip = (PagerTabStrip) findViewById(R.id.pagerTabstrip);
		tabRight = (ImageView) findViewById(R.id.tabRight);
		audioViewpager = (ViewPager) findViewById(R.id.audioPagerview);
		// Page changes are reported through the tab strip's listener, with the title taken from
		// menulist at the selected index.
		pagerTabstrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				AppUtils.onUmengEvent(MyEnshrinePage.this, "my_collection", "title", menulist.get(arg0).menuTitle);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		getMenuData();
	}

	/**
	 * Fetches the column list with an empty request body; when offline it only shows a toast, with
	 * no retry.
	 */
	public void getMenuData() {
		if (!RegHelper.isNetwork(this)) {
			Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		JSONObject param = new JSONObject();
		HttpRequest.getInstance().executePost(false, "/api.php?c=Xiuxing&a=myFavoritesColumn", param, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(final int code, final String message, final String result) {
				onMenuResult(code, message, result);
			}

			@Override
			public void onHttpFail(final int code, final String message) {
				onMenuResult(code, message, null);
			}
		});
	}

	public void onMenuResult(int code, String message, String result) {
		// The list is rebuilt on every reply, including failures, where it stays empty.
		menulist = new ArrayList<>();
		if (code == 0) {
			try {
				if (!TextUtils.isEmpty(result)) {
					JSONArray jsonArray = new JSONArray(result);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						int cateid = RegHelper.getJSONInt(jsonObject, "cateid");
						String title = RegHelper.getJSONString(jsonObject, "title");
						int attribute = RegHelper.getJSONInt(jsonObject, "attribute");
						int isdefault = RegHelper.getJSONInt(jsonObject, "isdefault");
						FragmentEnshrineView fragmentEnshrineView = new FragmentEnshrineView();
						// Each column gets its own fragment, built from its category id and
						// attribute.
						fragmentEnshrineView = FragmentEnshrineView.newInstance(cateid, attribute);
						TabMenu tabmenu = new TabMenu(cateid, title, isdefault, fragmentEnshrineView);
						menulist.add(tabmenu);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				code = -1;// json异常
				message = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
			}
		}
		if (code == 0) {
			// The adapter, tab strip and first-tab event are set up only once, on the first
			// successful reply.
			if (audioAdapter == null) {
				// Keeping every tab off-screen alive means switching tabs does not recreate their
				// fragments.
				audioViewpager.setOffscreenPageLimit(menulist.size());
				audioAdapter = new PagerAdapter(getSupportFragmentManager(), menulist);
				audioViewpager.setAdapter(audioAdapter);
				// The scroll arrows are shown only when there are more than four tabs.
				tabLeft.setVisibility(menulist.size() > 4 ? View.VISIBLE : View.GONE);
				tabRight.setVisibility(menulist.size() > 4 ? View.VISIBLE : View.GONE);
				pagerTabstrip.setViewPager(audioViewpager);
				if (menulist.size() > 0) {
					AppUtils.onUmengEvent(this, "my_collection", "title", menulist.get(0).menuTitle);
				}

				audioViewpager.setCurrentItem(0);
			}
		} else {
			// 是否需要登录
			if (code == 2) {
				// 清空用户数据
				((App) getApplication()).setUserData(null);
			}
			// On code 2 the stored user is cleared but no login page is opened; only the message
			// is shown.
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Feeds the pager and tab strip from the TabMenu list. Each position returns the fragment and
	 * title stored in that TabMenu.
	 */
	class PagerAdapter extends FragmentPagerAdapter implements PagerTabStrip.IconTabProvider {
		private List<TabMenu> menulist;

		public PagerAdapter(FragmentManager fm, List<TabMenu> menulist) {
			super(fm);
			this.menulist = menulist;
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
		public int getCount() {
			return menulist.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes ViewPager treat every page as removed when the data
			// set changes, so pages are rebuilt rather than kept.
			return POSITION_NONE;
		}
	}
}
