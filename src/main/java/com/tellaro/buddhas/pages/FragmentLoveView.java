/*
 * Builds the tabbed page titled 菩萨行, with a banner header above a tab strip and a ViewPager whose
 * child fragments share one ScrollableLayout header. getMenuData checks connectivity, starts a
 * loading animation and posts to the tag index endpoint. Both callbacks hand off to onMenuResult,
 * which on the first successful response creates two fixed tabs and the pager adapter. Tab
 * selection and page instantiation keep the ScrollableLayout's helper pointed at the shown tab's
 * fragment. Resume, pause and visibility-hint changes report page start and end to Umeng
 * analytics, and a token-change receiver stays registered from view creation until onDestroy.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseFragment;
import com.tellaro.buddhas.MenuSmartAdapter;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.ScrollAbleFragment;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tools.TabMenu;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.ScrollableLayout;
import com.tellaro.buddhas.widget.SmartTabLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 菩萨行
 */

public class FragmentLoveView extends BaseFragment {

    /**
     * Host activity, cached in onCreateView and used afterwards for resources, toasts,
     * connectivity checks and receiver registration.
     */
    Activity baseActivity = null;
    BaseBroadcastReceiver mReceiver = null;
    App appDefault = null;

    ScrollableLayout scrollableLayout = null;
    ImageView bannerImage = null;
    SmartTabLayout menuTabLayout = null;
    ViewPager memuViewPager = null;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    /**
     * Stays null until the first successful menu result builds it, and is then shared with the
     * adapter and the page listener.
     */
    List<TabMenu> menulist = null;
    MenuSmartAdapter menuAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_love_view, null);
        baseActivity = getActivity();
        appDefault = (App) baseActivity.getApplication();

        RegHelper.setStatuBarPage(baseActivity, view.findViewById(R.id.statusBarView));

        // Listens only for MESSAGE_TOKEN_CHANGED and pairs with the unregister call in onDestroy.
        mReceiver = new BaseBroadcastReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(App.MESSAGE_TOKEN_CHANGED);
        baseActivity.registerReceiver(mReceiver, mFilter);

        ImageView appBack = (ImageView) view.findViewById(R.id.appBack);
        appBack.setVisibility(View.GONE);

        TextView appTitle = (TextView) view.findViewById(R.id.appTitle);
        appTitle.setText("菩萨行");
        scrollableLayout = (ScrollableLayout) view.findViewById(R.id.scrollableLayout);
        bannerImage = (ImageView) view.findViewById(R.id.bannerImage);
        menuTabLayout = (SmartTabLayout) view.findViewById(R.id.menuTabLayout);
        memuViewPager = (ViewPager) view.findViewById(R.id.memuViewPager);
        loadImage = (ImageView) view.findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) view.findViewById(R.id.dataLayout);
        dataText = (TextView) view.findViewById(R.id.dataText);
        networkLayout = (LinearLayout) view.findViewById(R.id.networkLayout);
        networkBttn = (TextView) view.findViewById(R.id.networkBttn);

        menuTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Points the shared header at the newly selected tab's fragment so header
                // scrolling follows that tab. Pages exist only after onMenuResult has set
                // menulist, so it is non-null here.
                scrollableLayout.getHelper().setCurrentScrollableContainer(menulist.get(position).scrollFragment);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying from the no-network banner re-runs the whole menu request, including
                // the connectivity check and the loading animation.
                getMenuData();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // First menu request, made once onCreateView has bound every view field that getMenuData
        // and onMenuResult touch.
        getMenuData();
    }

    @Override
    protected void initVisibleData() {
        // All four are set only after a successful menu result has built the adapter. Before that,
        // only the request below runs. Only the fragment on the current page is asked to
        // lazy-load; other tabs wait.
        if (menulist != null && menulist.size() > 0 && memuViewPager != null && menuAdapter != null) {
            //主动加载只需要显示当前的
            Fragment fragment = menuAdapter.getItem(memuViewPager.getCurrentItem());
            if (fragment instanceof ScrollAbleFragment) ((ScrollAbleFragment) fragment).lazyLoad();
        }
        // Runs on every call. Once the adapter exists, a further success leaves the tabs as they
        // are.
        getMenuData();
    }

    public void getMenuData() {
        // Network callbacks can arrive after the fragment is detached, and getResources and the
        // views need an attached fragment.
        if (!isAdded() || getActivity() == null)
            return;

        // The banner is shown when offline and hidden when online. The white background is applied
        // in both cases.
        networkLayout.setVisibility(RegHelper.isNetwork(baseActivity) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(baseActivity)) {
            Toast.makeText(baseActivity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        //加载提示
        AnimationDrawable drawable = (AnimationDrawable) baseActivity.getResources().getDrawable(R.drawable.ic_loading);
        // The cast holds only if ic_loading is an animation drawable. Its frames keep running
        // until onMenuResult clears the image.
        loadImage.setImageDrawable(drawable);
        loadImage.setVisibility(View.VISIBLE);
        drawable.start();

        JSONObject object = new JSONObject();
        // Posts an empty JSON body. Both outcomes go through onMenuResult, and a failure passes a
        // null body.
        HttpRequest.getInstance().executePost(false, "/api.php?c=Index&a=tagIndex", object, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String response) {
                onMenuResult(code, message, response);
            }

            @Override
            public void onHttpFail(int code, String errorMessage) {
                onMenuResult(code, errorMessage, null);
            }
        });
    }

    public void onMenuResult(int code, String message, String result) {
        // Same attachment guard as getMenuData, since this runs from the network callback.
        if (!isAdded() || getActivity() == null)
            return;

        //加载提示
        loadImage.setImageDrawable(null);
        // The spinner is cleared before the result is examined, so it stops on success and failure
        // alike.
        loadImage.setVisibility(View.GONE);

        List<TabMenu> list = new ArrayList<>();
        // Code 0 counts as success. The body decides only whether tabs are built, not which ones.
        // Example: body "[]" parses, so both tabs are added. Body "{}" makes the JSONArray
        // constructor throw, so code becomes -1 and the json_exception text is toasted.
        if (code == 0) {
            try {
                if (!TextUtils.isEmpty(result)) {
                    // only validates that the result is a JSON array
                    new JSONArray(result);

                    // Ids 1 and 2 and flags 1 and 0 go to TabMenu unchanged. Each tab wraps a
                    // FragmentLove built for index 0 or 1.
                    TabMenu object = new TabMenu(1, "爱心筹款", 1, FragmentLove.newInstance(0));
                    list.add(object);

                    //持诵祈祷
                    object = new TabMenu(2, "持诵祈祷", 0, FragmentLove.newInstance(1));
                    list.add(object);
                }

            } catch (Exception e) {
                e.printStackTrace();
                code = -1;
                message = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        // A successful but empty body yields no tabs and no toast. A failure with code 2 shows
        // nothing, and any other failure toasts the message.
        if (code == 0) {
            // The adapter is created only on the first success that yields tabs. Later successes
            // leave menulist and the existing tabs in place.
            if (menuAdapter == null && list.size() > 0) {
                menulist = list;
                // The anonymous subclass lets instantiateItem record whichever fragment the pager
                // actually attached for each position.
                menuAdapter = new MenuSmartAdapter(getChildFragmentManager(), menulist) {
                    @Override
                    public Object instantiateItem(ViewGroup container, int position) {
                        // After the host is recreated the pager re-attaches the child fragment it
                        // restored and does not call getItem; the tab then holds that one, and the
                        // shown tab's list is the one the header scrolls against.
                        menulist.get(position).scrollFragment = (ScrollAbleFragment) super.instantiateItem(container, position);
                        // Only the current page rebinds the header, so pages instantiated
                        // off-screen do not steal it from the visible one.
                        if (position == memuViewPager.getCurrentItem())
                            scrollableLayout.getHelper().setCurrentScrollableContainer(menulist.get(position).scrollFragment);
                        return menulist.get(position).scrollFragment;
                    }
                };
                memuViewPager.setAdapter(menuAdapter);
                // The tab strip is bound after the adapter is set so it can read the pages.
                menuTabLayout.setViewPager(memuViewPager);
                //初始加载当前选中的Fragment

                if (menulist.size() > 0)
                    scrollableLayout.getHelper().setCurrentScrollableContainer(menulist.get(0).scrollFragment);
            }
        } else if (code != 2) Toast.makeText(baseActivity, message, Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start is reported only while this tab is the one the user sees, matching the end
        // reported in onPause.
        if (getUserVisibleHint()) onVisibilityChangedToUser(true, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getUserVisibleHint()) onVisibilityChangedToUser(false, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the registration made in onCreateView.
        baseActivity.unregisterReceiver(mReceiver);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before resume, onResume does the reporting, so a hint change is reported here only while
        // the fragment is resumed.
        if (!isResumed()) return;
        onVisibilityChangedToUser(isVisibleToUser, true);
    }

    public void onVisibilityChangedToUser(boolean isVisibleToUser, boolean isHint) {
        if (isVisibleToUser) {
            // The class's simple name is the page key, so each start pairs with the matching end.
            MobclickAgent.onPageStart(getClass().getSimpleName()); //手动统计页面
        } else {
            MobclickAgent.onPageEnd(getClass().getSimpleName());
        }
    }

    //广播接受者
    class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(App.MESSAGE_TOKEN_CHANGED)) {

            }
        }
    }

}
