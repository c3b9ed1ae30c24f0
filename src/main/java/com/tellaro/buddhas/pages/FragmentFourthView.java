/*
 * Builds a tab page that fetches a menu list from the server, turns each entry into a child
 * fragment chosen by its "attribute" value, and shows them in a ViewPager with a tab strip.
 * onCreateView inflates the views and registers a broadcast receiver. onViewCreated and
 * initVisibleData call getMenuData, whose HTTP callback lands in onMenuResult, which rebuilds
 * datalist and the adapter. A broadcast with fragmentId "MainMenu" and pageId "menu_fourth"
 * triggers a new fetch. Resume, pause and visibility-hint changes report page start and end to
 * Umeng analytics.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseFragment;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.ScrollAbleFragment;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tools.TabMenu;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.PagerTabStrip;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentFourthView extends BaseFragment {

    /**
     * Set in onCreateView and reused by the click handlers, the network check, toasts and receiver
     * unregistration, so those paths assume onCreateView has run.
     */
    Activity baseActivity = null;
    BaseBroadcastReceiver mReceiver = null;

    App appDefault = null;

    PagerTabStrip menuThirdTab = null;
    ImageView enshrineIamge = null;
    ViewPager menuThirdPager = null;
    MenuThirdAdapter menuThirdAdapter = null;
    /**
     * Null until the first menu result arrives, then replaced by a new list on every result,
     * including failed ones.
     */
    List<TabMenu> datalist = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fourth_view, container, false);
        // When the view is recreated, the receiver from the previous onCreateView is still
        // registered, so it is removed before a new one is made; otherwise each recreation would
        // add another receiver and fetch the menu several times per broadcast.
        if (mReceiver != null) {
            baseActivity.unregisterReceiver(mReceiver);
        }
        baseActivity = getActivity();
        appDefault = (App) baseActivity.getApplication();
        RegHelper.setStatuBarPage(baseActivity, rootView.findViewById(R.id.statusBarView));
        mReceiver = new BaseBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.MESSAGE_UDERDATA_FRAGMENT_DATA);
        baseActivity.registerReceiver(mReceiver, filter);

        ImageView appBack = rootView.findViewById(R.id.appBack);
        appBack.setImageResource(R.drawable.ic_first_search);
        TextView appTitle = rootView.findViewById(R.id.appTitle);
        appTitle.setText("");
        menuThirdTab = rootView.findViewById(R.id.menuThirdTab);
        enshrineIamge = rootView.findViewById(R.id.shareImage);
        enshrineIamge.setImageResource(R.drawable.ic_third_enshrine);
        enshrineIamge.setVisibility(View.VISIBLE);
        menuThirdPager = rootView.findViewById(R.id.fourthPager);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(baseActivity, SearchResourcesPage.class);
                startActivity(intent);
            }
        });
        enshrineIamge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without user data the tap leads to the login page; with it, to the enshrine
                // list.
                Intent intent = new Intent(baseActivity, appDefault.getUserData() == null ? LoginPage.class : MyEnshrinePage.class);
                startActivity(intent);
            }
        });
        menuThirdTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Tab events can arrive before any menu is loaded, so the index is checked against
                // datalist before reading a title.
                if (null != datalist && position < datalist.size()) {
                    AppUtils.onUmengEvent(FragmentFourthView.this.getContext(), "main_spiritual", "title", datalist.get(position).menuTitle);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getMenuData();
    }

    @Override
    protected void initVisibleData() {
        // With a loaded menu, only the current child is asked to lazy-load; for example, with the
        // pager on item 2, getItem(2) returns that tab's stored fragment. With no menu yet, or an
        // empty one, the fetch is retried instead.
        if (null != datalist && datalist.size() > 0 && null != menuThirdPager && null != menuThirdAdapter) {
            Fragment fragment = menuThirdAdapter.getItem(menuThirdPager.getCurrentItem());
            if (fragment instanceof ScrollAbleFragment) {
                ((ScrollAbleFragment) fragment).lazyLoad();
            }
        } else {
            getMenuData();
        }
    }

    // 获取菜单
    public void getMenuData() {
        // Can run from a broadcast or visibility callback after the fragment is detached, so it
        // returns early rather than touch a missing activity.
        if (!isAdded() || getActivity() == null) {
            return;
        }
        if (!RegHelper.isNetwork(baseActivity)) {
            Toast.makeText(baseActivity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject postData = new JSONObject();
        HttpRequest.getInstance().executePost(false, "/api.php?c=Xiuxing&a=indexMenu", postData, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String data) {
                onMenuResult(code, message, data);
            }

            @Override
            public void onHttpFail(int code, String message) {
                onMenuResult(code, message, null);
            }
        });
    }

    public void onMenuResult(int code, String message, String data) {
        // The HTTP callback may arrive after the fragment has left its activity; getResources,
        // getChildFragmentManager and the views would then fail.
        if (!isAdded() || getActivity() == null) {
            return;
        }
        // A fresh list is made even on failure, so after a failed fetch datalist is empty and the
        // next initVisibleData call fetches again.
        datalist = new ArrayList<>();
        if (0 == code) {
            try {
                if (!TextUtils.isEmpty(data)) {
                    JSONArray menuArray = new JSONArray(data);
                    for (int i = 0; i < menuArray.length(); i++) {
                        JSONObject menuObj = menuArray.getJSONObject(i);
                        int menu_ID = RegHelper.getJSONInt(menuObj, "cateid");
                        String title = RegHelper.getJSONString(menuObj, "title");
                        int attribute = RegHelper.getJSONInt(menuObj, "attribute");
                        int isdefault = RegHelper.getJSONInt(menuObj, "isdefault");
                        // Each attribute value picks one fragment type: 1 Figure, 2 Video, 3
                        // Audio, 4 Scripture, 5 Other; entries with any other value get no tab.
                        // For example, {"cateid":7,"attribute":3} becomes an audio tab built with
                        // id 7.
                        if (attribute == 1) {
                            TabMenu tab = new TabMenu(menu_ID, title, isdefault, FragmentFigure.newInstance(menu_ID, attribute));
                            datalist.add(tab);
                        } else if (attribute == 2) {
                            TabMenu tab = new TabMenu(menu_ID, title, isdefault, FragmentVideo.newInstance(menu_ID, attribute));
                            datalist.add(tab);
                        } else if (attribute == 3) {
                            TabMenu tab = new TabMenu(menu_ID, title, isdefault, FragmentAudio.newInstance(menu_ID, attribute));
                            datalist.add(tab);
                        } else if (attribute == 4) {
                            TabMenu tab = new TabMenu(menu_ID, title, isdefault, FragmentScripture.newInstance(menu_ID, attribute));
                            datalist.add(tab);
                        } else if (attribute == 5) {
                            TabMenu tab = new TabMenu(menu_ID, title, isdefault, FragmentOther.newInstance(menu_ID, attribute));
                            datalist.add(tab);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure is turned into code -1 so the toast branch below shows the error
                // instead of installing a partial menu.
                code = -1;
                message = getResources().getString(data != null ? R.string.json_exception : R.string.network_exception);
            }
        }
        if (0 == code) {
            // The adapter is rebuilt on every successful result so the pager always shows the
            // current datalist.
            menuThirdAdapter = new MenuThirdAdapter(getChildFragmentManager(), datalist);
            // The adapter keeps the list it was given, so a later datalist replacement does not
            // reach the pager until this step runs again.
            menuThirdPager.setAdapter(menuThirdAdapter);
            menuThirdTab.setViewPager(menuThirdPager);
            // The first tab is on screen without a page change, so it is reported here rather than
            // through onPageSelected.
            if (datalist.size() > 0) {
                AppUtils.onUmengEvent(FragmentFourthView.this.getContext(), "main_spiritual", "title", datalist.get(0).menuTitle);
            }
        } else if (code != 2) {
            Toast.makeText(baseActivity, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView; baseActivity must still hold the activity
        // the receiver was registered on.
        baseActivity.unregisterReceiver(mReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a page the pager marks as visible reports start and end, so hidden neighbouring
        // tabs do not log time.
        if (getUserVisibleHint()) {
            onVisibilityChangedToUser(true, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getUserVisibleHint()) {
            onVisibilityChangedToUser(false, false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hint changes are reported only while resumed; before that, onResume does the reporting,
        // so a start is not logged twice.
        if (isResumed()) {
            onVisibilityChangedToUser(isVisibleToUser, true);
        }
    }

    /**
     * Uses the class simple name as the analytics page name; the second flag only records which
     * path made the call.
     */
    public void onVisibilityChangedToUser(boolean isVisibleToUser, boolean isHappenedInSetUserVisibleHint) {
        if (isVisibleToUser) {
            MobclickAgent.onPageStart(getClass().getSimpleName());
        } else {
            MobclickAgent.onPageEnd(getClass().getSimpleName());
        }
    }

    /*******************************************
     * broadcast receiver
     ********************************/
    class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(App.MESSAGE_UDERDATA_FRAGMENT_DATA)) {
                String fragmentId = intent.getStringExtra("fragmentId");
                String pageId = intent.getStringExtra("pageId");
                // Both extras must match; broadcasts aimed at other pages on the same action are
                // ignored.
                if ("MainMenu".equals(fragmentId) && "menu_fourth".equals(pageId)) {
                    getMenuData();
                }
            }
        }
    }

    /*******************************************
     * pageradapter
     ********************************/
    public class MenuThirdAdapter extends FragmentStatePagerAdapter implements PagerTabStrip.IconTabProvider {
        /**
         * Holds the list reference passed in; it is not copied, so entries are the same TabMenu
         * objects as in datalist at creation time.
         */
        private List<TabMenu> menulist = null;

        public MenuThirdAdapter(FragmentManager fragmentManager, List<TabMenu> list) {
            super(fragmentManager);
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
        public int getCount() {
            // A null list counts as zero pages, so an adapter built before any data shows no tabs.
            return (null == menulist ? 0 : menulist.size());
        }

        @Override
        public Fragment getItem(int position) {
            if (null != menulist && position < menulist.size()) {
                // Returns the fragment created during parsing rather than a new one, so each tab's
                // fragment exists once per menu load and lazyLoad in initVisibleData reaches the
                // same instance.
                return menulist.get(position).scrollFragment;
            }
            // Positions past the list end return null.
            return null;
        }
    }
}
