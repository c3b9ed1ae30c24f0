/*
 * Builds the home tab: a pager of three child fragments tied to a tab strip, a message button, and
 * a popup ad fetched from the server. onCreateView fills datalist and hands it to
 * MenuSmartAdapter, and only then selects the page whose isdefault flag is 1, so the selection
 * points at pages that already exist. initVisibleData later asks the page on screen to load
 * lazily, using the pager and adapter that onCreateView set up; before that it does nothing.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseFragment;
import com.tellaro.buddhas.MenuSmartAdapter;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.ScrollAbleFragment;
import com.tellaro.buddhas.dialog.BannerDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tools.TabMenu;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.SmartTabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 首页的Fragment: the followed feed, the hot lives and the video square, one tab each; the hot
 * tab is the default. Beside the tabs, "消息" opens the message centre (after login).
 */
public class FragmentFirstView extends BaseFragment {
    /**
     * Taken from getActivity() in onCreateView; the click handler, the ad request and the dialog
     * all use it, so it is null until the view has been created.
     */
    Activity baseActivity = null;

    SmartTabLayout menuTabLayout = null;
    ViewPager menuPager = null;

    List<TabMenu> datalist = null;              //数据集
    MenuSmartAdapter menuAdapter = null;        //菜单数据适配器

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_first_view, container, false);
        baseActivity = getActivity();
        RegHelper.setStatuBarPage(baseActivity, layout.findViewById(R.id.statusBarView));

        menuTabLayout = layout.findViewById(R.id.menuTabLayout);
        menuPager = layout.findViewById(R.id.menuPager);
        layout.findViewById(R.id.messageText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login state is read at tap time, so a user who logs in later goes straight
                // to the message list on the next tap.
                startActivity(new Intent(baseActivity, App.isAppLogin() ? MessageListPage.class : LoginPage.class));
            }
        });

        datalist = new ArrayList<>();
        // FragmentFollow skips its first load unless told it is the default; the pager opens on the
        // hot tab, so the follow tab's first load comes when it is first shown and must not be skipped.
        datalist.add(new TabMenu(0, "关注", 0, FragmentFollow.newInstance(1)));
        // The third argument is the isdefault flag read by the loop below; only this entry has 1,
        // so the pager opens on index 1.
        datalist.add(new TabMenu(1, "热门", 1, FragmentHot.newInstance(1)));
        datalist.add(new TabMenu(2, "广场", 0, FragmentSquare.newInstance(2)));

        menuAdapter = new MenuSmartAdapter(getChildFragmentManager(), datalist);
        menuPager.setAdapter(menuAdapter);
        // The limit equals the page count (3 here), so the pager keeps all three pages instead of
        // dropping those more than one step away.
        menuPager.setOffscreenPageLimit(datalist.size());
        menuTabLayout.setViewPager(menuPager);
        // If several entries had isdefault 1 the last one would win; if none had it, the pager
        // stays on index 0.
        for (int i = 0; i < datalist.size(); i++) {
            if (datalist.get(i).isdefault == 1) menuPager.setCurrentItem(i);
        }
        // Runs on each view creation; the id check inside keeps a recreated view from showing the
        // same ad again.
        getPopupBanner();
        return layout;
    }

    /**
     * 首页弹窗广告: shown once per ad; App keeps the id of the last one shown.
     */
    public void getPopupBanner() {
        // With no network no request is made and no ad shows; the next view creation tries again.
        if (!RegHelper.isNetwork(baseActivity)) return;
        HttpRequest.getInstance().executePost(false, "/api.php?c=Index&a=indexPopup", new JSONObject(), new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String body) {
                // isAdded() covers a reply that arrives after the fragment has left its activity,
                // since the dialog and the web page need that host.
                if (code != 0 || TextUtils.isEmpty(body) || !isAdded()) return;
                try {
                    JSONObject json = new JSONObject(body);
                    String id = RegHelper.getJSONString(json, "id");
                    App app = App.getApplication();
                    // An empty id or the one already recorded ends here. For example, if the
                    // server returns id "12" twice, the first reply stores "12" and shows the
                    // dialog, and the second matches and returns.
                    if (TextUtils.isEmpty(id) || id.equals(app.getFirstBannerPopup())) return;
                    // The id is stored before the dialog is shown, so an ad the user dismisses
                    // without tapping is still not shown again.
                    app.setFirstBannerPopup(id);
                    BannerDialog dialog = new BannerDialog(baseActivity);
                    dialog.setContentText(RegHelper.getJSONString(json, "content"));
                    dialog.setBannerText(RegHelper.getJSONString(json, "banner"));
                    dialog.setPositiveClick(RegHelper.getJSONString(json, "linktext"), RegHelper.getJSONString(json, "linkurl"),
                            new BannerDialog.BannerClickListener() {
                                @Override
                                public void onClickView(Dialog d, String url) {
                                    // The dialog closes before the web page opens, and the URL it
                                    // hands over goes to WebViewPage under the "url" extra.
                                    d.dismiss();
                                    Intent intent = new Intent(baseActivity, WebViewPage.class);
                                    intent.putExtra("url", url);
                                    startActivity(intent);
                                }
                            });
                    dialog.show();
                } catch (Exception e) {
                    // A parse failure is only logged, and the page carries on without the ad.
                    e.printStackTrace();
                }
            }

            @Override
            public void onHttpFail(int code, String message) {
            }
        });
    }

    @Override
    protected void initVisibleData() {
        //页面可见时的才初始化
        if (menuPager != null && menuAdapter != null) {
            // Only the page now selected is asked to load, and only if it is a ScrollAbleFragment;
            // other pages are left alone.
            Fragment fragment = menuAdapter.getItem(menuPager.getCurrentItem());
            if (fragment instanceof ScrollAbleFragment) {
                ((ScrollAbleFragment) fragment).lazyLoad();
            }
        }
    }
}
