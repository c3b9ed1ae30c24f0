/*
 * Shows a pager with two fixed tabs, each backed by a TabMenu that holds its title and child
 * fragment, under a PagerTabStrip. getMenuData builds the tab list and the adapter, and needs the
 * views found in onCreateView. It runs from onViewCreated, from initVisibleData when no tabs exist
 * yet, and when a matching broadcast arrives. Tab selection sends an analytics event with the tab
 * title. Page start and end analytics follow the resume/pause lifecycle combined with the
 * user-visible hint.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseFragment;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.ScrollAbleFragment;
import com.tellaro.buddhas.tools.TabMenu;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.PagerTabStrip;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class FragmentSecondView1 extends BaseFragment {

    /**
     * Set in onCreateView; onDestroy also relies on it to unregister the receiver.
     */
    Activity baseActivity = null;
    BaseBroadcastReceiver mReceiver = null; // 广播处理对象
    App appDefault = null;

    PagerTabStrip menuThirdTab = null;
    ViewPager menuThirdPager = null;
    MenuThirdAdapter menuThirdAdapter = null;

    List<TabMenu> datalist = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_second_view1, container, false);

        baseActivity = getActivity();
        appDefault = (App) baseActivity.getApplication();

        RegHelper.setStatuBarPage(baseActivity, view.findViewById(R.id.statusBarView));

        // The null check keeps a second receiver from being registered if onCreateView runs again
        // for this instance, because onDestroy is the only place that unregisters it.
        if (mReceiver == null) {
            mReceiver = new BaseBroadcastReceiver();
            IntentFilter mFilter = new IntentFilter();
            mFilter.addAction(App.MESSAGE_UDERDATA_FRAGMENT_DATA);
            baseActivity.registerReceiver(mReceiver, mFilter);
        }

        ImageView appBack = (ImageView) view.findViewById(R.id.appBack);
        // The shared title bar has its back arrow hidden and its title text emptied on this page.
        appBack.setVisibility(View.GONE);
        TextView appTitle = (TextView) view.findViewById(R.id.appTitle);
        appTitle.setText("");

        menuThirdTab = (PagerTabStrip) view.findViewById(R.id.menuThirdTab);
        menuThirdPager = (ViewPager) view.findViewById(R.id.fourthPager);
        // The page-change listener is attached through the tab strip, not directly to the pager.
        menuThirdTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageSelected(int position) {

                // The bounds check avoids an IndexOutOfBounds when a position is reported that
                // datalist does not cover, or when datalist is still null.
                if (datalist != null && position < datalist.size()) {
                    AppUtils.onUmengEvent(getContext(), "main_spiritual", "title", datalist.get(position).menuTitle);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Runs after onCreateView, so menuThirdPager and menuThirdTab are already assigned when
        // getMenuData uses them.
        getMenuData();
    }

    @Override
    protected void initVisibleData() {

        // Once tabs exist, a visibility change is passed on to the current page by calling
        // lazyLoad on it. Otherwise this builds the tabs first.
        if (datalist != null && datalist.size() > 0 && menuThirdPager != null && menuThirdAdapter != null) {

            Fragment item = menuThirdAdapter.getItem(menuThirdPager.getCurrentItem());
            if (item instanceof ScrollAbleFragment) {
                ((ScrollAbleFragment) item).lazyLoad();
            }

        } else {

            getMenuData();
        }
    }

    public void getMenuData() {

        // Guards calls that arrive while detached, such as from the broadcast receiver.
        if (isAdded() && getActivity() != null) {

            // Every call builds a new list with new child fragments. An existing adapter keeps the
            // list it was constructed with, so only the first list feeds the pager. Later lists
            // serve only the title lookup in onPageSelected.
            datalist = new ArrayList<TabMenu>();
            datalist.add(new TabMenu(1, "专题", 1, FragmentSpecial.newInstance(2)));
            datalist.add(new TabMenu(2, "菩萨行", 0, FragmentGoodGold.newInstance()));

            // The first build binds the adapter with the child fragment manager, so the tab
            // fragments are nested in this one. Selecting the initial page fires no
            // onPageSelected, so the event for tab 0 is sent here.
            if (menuThirdAdapter == null) {

                menuThirdAdapter = new MenuThirdAdapter(getChildFragmentManager(), datalist);
                menuThirdPager.setAdapter(menuThirdAdapter);
                menuThirdTab.setViewPager(menuThirdPager);

                if (datalist.size() > 0) {

                    AppUtils.onUmengEvent(getContext(), "main_spiritual", "title", datalist.get(0).menuTitle);
                }
            } else if (menuThirdPager.getAdapter() == null) {

                menuThirdPager.setAdapter(menuThirdAdapter);
                menuThirdTab.setViewPager(menuThirdPager);
            }
        }
    }

    // 定义FragmentStatePagerAdapter适配器
    public class MenuThirdAdapter extends FragmentStatePagerAdapter implements PagerTabStrip.IconTabProvider {

        private List<TabMenu> menulist;

        /**
         * 构造函数
         */
        public MenuThirdAdapter(FragmentManager fm, List<TabMenu> mlist) {

            super(fm);
            this.menulist = mlist;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return menulist.get(position).menuTitle;
        }

        /**
         * The tab strip receives the whole TabMenu for a position, not only its title.
         */
        @Override
        public TabMenu getIconTab(int position) {

            return menulist.get(position);
        }

        /**
         * 获取Fragment总数
         */
        @Override
        public int getCount() {

            if (menulist == null)
                return 0;
            else
                return menulist.size();
        }

        /**
         * 获取对应的Fragment
         */
        @Override
        public Fragment getItem(int index) {

            // Positions outside getCount return null rather than throwing.
            if (menulist == null || index >= menulist.size()) {
                return null;
            }

            return menulist.get(index).scrollFragment;
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Pairs with the registration in onCreateView.
        baseActivity.unregisterReceiver(mReceiver);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Analytics page timing starts only when this fragment is both resumed and marked visible.
        // The same check in onPause ends it.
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

        // Hint changes before resume are ignored here; onResume reports them instead, so a start
        // is not sent twice.
        if (isResumed()) {
            if (isVisibleToUser) {
                onVisibilityChangedToUser(true, true);
            } else {
                onVisibilityChangedToUser(false, true);
            }
        }
    }

    public void onVisibilityChangedToUser(boolean isVisibleToUser, boolean hintVisibility) {
        if (isVisibleToUser) {
            // The page name reported is the simple class name.
            MobclickAgent.onPageStart(getClass().getSimpleName());
        } else {
            MobclickAgent.onPageEnd(getClass().getSimpleName());
        }
    }

    /**
     * 广播接收处理信息类对象
     */
    class BaseBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(App.MESSAGE_UDERDATA_FRAGMENT_DATA)) { //Fragment对象更新

                String fragmentId = intent.getStringExtra("fragmentId");
                String pageId = intent.getStringExtra("pageId");

                // Only this fragmentId/pageId pair rebuilds the tabs.
                if ("MainMenu".equals(fragmentId) && "menu_fourth".equals(pageId)) { //菜单4
                    getMenuData();
                }
            }
        }
    }
}
