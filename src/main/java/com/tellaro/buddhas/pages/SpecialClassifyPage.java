/*
 * Shows the sub-categories of one category as swipeable tabs, each backed by a scrolling
 * FragmentSpecialView. onCreate reads the title and cateid from the launching intent, wires the
 * back, search and page-change handlers, then calls getMenuData. getMenuData posts cateid to the
 * sonMenu endpoint, and onMenuResult turns the returned JSON array into TabMenu entries. On the
 * first successful result only, onMenuResult builds the pager, adapter and tab strip. Both that
 * setup and the page-change listener tell scrollableLayout which fragment currently scrolls, so
 * the layout follows the visible tab.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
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
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.PagerTabStrip;
import com.tellaro.buddhas.widget.ScrollableLayout;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpecialClassifyPage extends BaseActivity {
    ImageView searchImage = null;
    ScrollableLayout scrollableLayout = null;
    PagerTabStrip pagerTabstrip = null;
    ImageView tabLeft = null;
    ImageView tabRight = null;
    ViewPager specialViewpager = null;
    List<TabMenu> menulist = null;
    PagerAdapter audioAdapter = null;
    int cateid = 0;
    Disposable mDisposable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.special_classify_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        ((ImageView) findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The launching intent must carry extras holding "title" and "cateid".
        String title = getIntent().getExtras().getString("title");
        cateid = getIntent().getExtras().getInt("cateid");
        ((TextView) findViewById(R.id.appTitle)).setText(title);
        searchImage = (ImageView) findViewById(R.id.shareImage);
        searchImage.setVisibility(View.VISIBLE);
        searchImage.setImageResource(R.drawable.ic_first_search);

        scrollableLayout = (ScrollableLayout) findViewById(R.id.scrollableLayout);
        pagerTabstrip = (PagerTabStrip) findViewById(R.id.pagerTabstrip);
        tabLeft = (ImageView) findViewById(R.id.tabLeft);
        tabRight = (ImageView) findViewById(R.id.tabRight);
        specialViewpager = (ViewPager) findViewById(R.id.specialViewpager);

        searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SpecialClassifyPage.this, SpecialSearchPage.class);
                startActivity(intent);
            }
        });

        specialViewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Indexes menulist by the pager position, so it relies on menulist holding one
                // entry per page.
                scrollableLayout.getHelper().setCurrentScrollableContainer(menulist.get(position).scrollFragment);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        getMenuData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the pending menu request's subscription when the activity goes away.
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }

    public void getMenuData() {
        // With no connection only a toast is shown, no request is made and the pager stays without
        // an adapter.
        if (!RegHelper.isNetwork(this)) {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("cateid", cateid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both callbacks funnel into onMenuResult; a failure passes null content and keeps the
        // server's result code and message.
        mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=Zhuanti&a=sonMenu", object, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int result, String message, String content) {
                onMenuResult(result, message, content);
            }

            @Override
            public void onHttpFail(int result, String message) {
                onMenuResult(result, message, null);
            }
        });
    }

    public void onMenuResult(int result, String message, String data) {
        // Rebuilt on every result, so a failed or empty response leaves an empty list in menulist.
        menulist = new ArrayList<>();
        if (result == 0) {
            try {
                if (!TextUtils.isEmpty(data)) {
                    JSONArray jsonArray = new JSONArray(data);
                    JSONObject jsonObject = null;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.getJSONObject(i);
                        int id = RegHelper.getJSONInt(jsonObject, "son_cateid");
                        String title = RegHelper.getJSONString(jsonObject, "title");
                        // The first entry gets isShow 1 and every other entry gets 0.
                        int isShow = i == 0 ? 1 : 0;
                        // After recreation the pager reuses the fragment the system restored for
                        // this position, so that one is kept rather than a new one.
                        Fragment restored = getSupportFragmentManager().findFragmentByTag("android:switcher:" + specialViewpager.getId() + ":" + i);
                        // A restored fragment of another type is ignored, and a fresh one is built
                        // from cateid and the sub-category id.
                        FragmentSpecialView scrollFragment = restored instanceof FragmentSpecialView
                                ? (FragmentSpecialView) restored
                                : FragmentSpecialView.newInstance(cateid, id);
                        TabMenu tabMenu = new TabMenu(id, title, isShow, scrollFragment);
                        menulist.add(tabMenu);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A parse error becomes result -1 so the failure branch below shows a toast; null
                // data picks the network message, otherwise the JSON one.
                result = -1;
                message = getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        if (result == 0) {
            // The pager is built only once; later successful results do not attach a new adapter.
            if (audioAdapter == null) {
                // Keeps every tab's fragment alive, e.g. 6 tabs gives a limit of 6, so no scroll
                // container is torn down while swiping; ViewPager treats values below 1 as 1.
                specialViewpager.setOffscreenPageLimit(menulist.size());
                audioAdapter = new PagerAdapter(getSupportFragmentManager(), menulist);
                specialViewpager.setAdapter(audioAdapter);
                if (menulist.size() > 0) {
                    scrollableLayout.getHelper().setCurrentScrollableContainer(menulist.get(0).scrollFragment);
                }
                // Scroll arrows appear only beyond four tabs: 5 entries shows both, 4 hides both.
                tabLeft.setVisibility(menulist.size() > 4 ? View.VISIBLE : View.GONE);
                tabRight.setVisibility(menulist.size() > 4 ? View.VISIBLE : View.GONE);
                // With three tabs or fewer, the strip's layoutGravity is applied before the strip
                // is bound to the pager.
                if (menulist.size() <= 3) {
                    pagerTabstrip.layoutGravity();
                }
                pagerTabstrip.setViewPager(specialViewpager);
                specialViewpager.setCurrentItem(0);
            }
        } else {
            // Result code 2 clears the stored user data on App before the message is shown.
            if (result == 2) {
                ((App) getApplication()).setUserData(null);
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Serves pages, titles and icon tabs from the TabMenu list handed in at construction; that
     * list is held by reference, not copied.
     */
    class PagerAdapter extends FragmentPagerAdapter implements PagerTabStrip.IconTabProvider {

        private List<TabMenu> menulist;

        public PagerAdapter(FragmentManager fm, List<TabMenu> fragments) {
            super(fm);
            this.menulist = fragments;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return menulist.get(position).menuTitle;
        }

        /**
         * Hands the whole TabMenu to PagerTabStrip through its IconTabProvider interface.
         */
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

        /**
         * POSITION_NONE makes ViewPager treat every page as gone when the adapter reports a
         * change, so it removes and re-adds each page.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

}
