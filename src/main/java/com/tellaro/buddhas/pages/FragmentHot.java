/*
 * Shows a home tab made of a banner carousel, a reservation carousel, a row of category tags and a
 * paged grid of live and replay items. initData calls getMenuData, which posts to the bannerData
 * endpoint; onMenuResult parses the banners, reservations and tags, picks the active category into
 * typeid, rebuilds the views whose JSON changed, then calls getHotData(true). getHotData posts
 * typeid and a page number to the live endpoint, and onHotResult replaces or extends livelist and
 * advances curr_page. Tag clicks, pull-to-refresh, load-more and three broadcast actions all go
 * back through getHotData or getMenuData, and syncObject serialises the request bookkeeping with
 * its results.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.ScrollAbleFragment;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.BespeakObject;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.utils.ToastUtils;
import com.tellaro.buddhas.widget.AutoTextView;
import com.tellaro.buddhas.widget.BespeakRecyclerView;
import com.tellaro.buddhas.widget.RecyclerViewBanner;
import com.tellaro.buddhas.widget.ScrollableGridView;
import com.tellaro.buddhas.widget.ScrollableLayout;
import com.tellaro.buddhas.widget.WrapGridView;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * initViews builds and wires the views and initData starts loading; getScrollableView hands the
 * ScrollableLayout to the parent class.
 */
public class FragmentHot extends ScrollAbleFragment {
    /**
     * Request code checked in onActivityResult; any result carrying it restarts the refresh,
     * whatever the result code.
     */
    private static final int REQUEST_LOGIN = 1;

    /**
     * The index argument is not stored; each instance gets setForceLoad(true, 1000) before it is
     * attached.
     */
    public static FragmentHot newInstance(int index) {
        FragmentHot fragment = new FragmentHot();
        fragment.setForceLoad(true, 1000);
        return fragment;
    }

    @Override
    public View getScrollableView() {
        return scrollableLayout;
    }

    Activity baseActivity                = null;
    App      appDefault                  = null;
    BaseBroadcastReceiver mReceiver           = null;
    ScrollableLayout      scrollableLayout    = null;
    TwinklingRefreshLayout   refreshLayout = null;
    RecyclerViewBanner       bannerRecyclerView  = null;
    BespeakRecyclerView      bespeakRecyclerView = null;
    WrapGridView menuGridView            = null;
    ScrollableGridView scrollableGridView        = null;
    ImageView          loadImage                 = null;
    LinearLayout dataLayout              = null;
    TextView     dataText                = null;
    LinearLayout networkLayout           = null;
    TextView     networkBttn             = null;
    List<LiveData> livelist                = null;
    HotAdapter     liveAdapter             = null;
    List<BannerObject>  bannerlist             = null;
    List<BespeakObject> bespeaklist            = null;
    List<MenuObject>    menulist               = null;
    MenuAdapter     menuAdapter             = null;
    LoadingDialog loadDialog              = null;
    /**
     * Raw JSON text last applied to each section. onMenuResult rebuilds a section only when the
     * new text differs, and the receiver resets these to "" to force a rebuild on the next menu
     * result.
     */
    String         bannerJson              = "";
    String         bespeakJson             = "";
    String         menuJson                = "";
    /**
     * Lock held while a live-list request is started and while its result is applied, so
     * mDisposable, load_page and curr_page change together.
     */
    Object         syncObject              = null;
    /**
     * Handle of the live-list request in flight; disposed before a new one starts and in
     * onDestroy.
     */
    Disposable     mDisposable             = null;
    /**
     * PAGE_FROM is the first page number. load_page is the page of the latest request and
     * curr_page the last page applied; both start at 0, meaning nothing is loaded yet.
     */
    int            PAGE_FROM               = 1;
    int            load_page               = PAGE_FROM - 1;
    int            curr_page               = PAGE_FROM - 1;
    /**
     * Replaced by the real screen width in initViews; used for card sizes and for the name-width
     * limit.
     */
    int            widthPixels             = 1080;
    /**
     * Active category, sent as "typeid" with every live-list request.
     */
    int            typeid                  = 0;
    /**
     * Set while a tag click drives the refresh itself, so onRefresh does not send a second page-1
     * request; cleared when that request ends or is abandoned offline.
     */
    boolean       menuChanged            = false;
    /**
     * Visible subset of menulist built by setMenuShow, possibly with an extra toggle entry of
     * typeid -1; the MenuAdapter shows this list.
     */
    List<MenuObject>   menu_catage            = new ArrayList<>();
    /**
     * Time of the last live-item tap, used by setLivePlay to ignore taps less than 1000 ms apart.
     */
    private long   mLastClickTime          = 0L;

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hot, null);
        baseActivity  = getActivity();
        widthPixels   = baseActivity.getResources().getDisplayMetrics().widthPixels;
        appDefault    = (App) baseActivity.getApplication();
        mReceiver = new BaseBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(App.MESSAGE_UPDATE_LIVE_DATA);
        intentFilter.addAction(App.MESSAGE_UPDATE_BESPEAK_DATA);
        intentFilter.addAction(App.MESSAGE_UDERDATA_FRAGMENT_DATA);
        // The receiver is registered on the Activity rather than the fragment's context, and
        // onDestroy unregisters it on the same Activity.
        baseActivity.registerReceiver(mReceiver, intentFilter);

        // The lists are created before any request is sent, because both result handlers clear and
        // refill them.
        loadDialog = new LoadingDialog(baseActivity);
        bannerlist  = new ArrayList<BannerObject>();
        bespeaklist = new ArrayList<BespeakObject>();

        syncObject             = new Object();
        livelist               = new ArrayList<LiveData>();
        menulist               = new ArrayList<MenuObject>();
        scrollableLayout       = (ScrollableLayout)       view.findViewById(R.id.scrollableLayout);
        refreshLayout          = (TwinklingRefreshLayout)        view.findViewById(R.id.refreshLayout);
        bannerRecyclerView     = (RecyclerViewBanner)view.findViewById(R.id.bannerRecyclerView);
        bespeakRecyclerView    = (BespeakRecyclerView) view.findViewById(R.id.bespeakRecyclerView);
        menuGridView           = (WrapGridView)           view.findViewById(R.id.menuGridView);
        scrollableGridView     = (ScrollableGridView)     view.findViewById(R.id.scrollableGridView);
        loadImage              = (ImageView)     view.findViewById(R.id.loadImage);
        dataLayout             = (LinearLayout)  view.findViewById(R.id.dataLayout);
        // dataLayout is the empty-state panel that onHotResult shows when livelist is empty; the
        // top padding pushes its content down.
        dataLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        dataLayout.setPadding(0, 100, 0, 0);
        dataText               = (TextView)      view.findViewById(R.id.dataText);
        dataLayout.setBackgroundColor(baseActivity.getResources().getColor(R.color.font_base_white));
        // networkLayout is the offline panel, which getHotData shows only while livelist is empty.
        networkLayout          = (LinearLayout)  view.findViewById(R.id.networkLayout);
        networkBttn            = (TextView)      view.findViewById(R.id.networkBttn);
        networkLayout.setBackgroundColor(baseActivity.getResources().getColor(R.color.font_base_white));

        final LoadingHView headerView = new LoadingHView(baseActivity);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);

        final LoadingView bottomView = new LoadingView(baseActivity);
        refreshLayout.setBottomView(bottomView);

        // Pull-down reloads page 1; pull-up asks for the page after curr_page.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                // setMenuSelected calls startRefresh and then getHotData(true) itself, so if
                // startRefresh reaches onRefresh this check stops a duplicate request.
                if (!menuChanged) {
                    getHotData(true);
                }
            }
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getHotData(false);
            }
        });

        // Retry goes through startRefresh, so it follows the same onRefresh path as a pull-down.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.startRefresh();
            }
        });

        return view;
    }

    @Override
    public void initVariables(Bundle savedInstanceState) {

    }

    /**
     * Only the menu request starts here; the live list is first fetched from onMenuResult after
     * that request succeeds.
     */
    @Override
    protected void initData() {
        getMenuData();
    }

    /**
     * An entry with typeid -1 is the toggle. A title of "展开" means the list is collapsed, so it
     * expands; any other title collapses it. Any other entry selects a category.
     */
    private void setMenuSelected(MenuObject menuObject) {
        if (menuObject.typeid == -1) {
            setMenuShow(menulist, menuObject.title.equals("展开"));
            menuAdapter.updateMenuAdapter(menu_catage);
        } else {
            // menu_catage holds the same objects as menulist, apart from the toggle, so this loop
            // also updates those entries in menulist.
            for (MenuObject obj : menu_catage) {
                obj.isdefault = menuObject.typeid == obj.typeid ? 1 : 0;
            }
            menuAdapter.updateMenuAdapter(menu_catage);
            typeid = menuObject.typeid;
            // The saved tag is read back by onMenuResult to preselect this category after later
            // menu loads.
            appDefault.setHotLiveTag(typeid);
            menuChanged = true;
            refreshLayout.startRefresh();
            getHotData(true);
        }
    }

    /**
     * Rebuilds menu_catage in place, so the adapter that holds this list sees the new content
     * after notifyDataSetChanged.
     */
    private void setMenuShow(List<MenuObject> menuObjects, boolean isExpend) {
        menu_catage.clear();
        // With more than five entries the first four stay visible and a toggle is inserted before
        // the fifth. For 7 entries, collapsed gives entries 0 to 3 plus "展开" (5 cells); expanded
        // gives entries 0 to 3, "收起", then entries 4 to 6 (8 cells).
        if (menuObjects.size() > 5) {
            for (int i=0; i<menuObjects.size(); i++) {
                MenuObject obj = menuObjects.get(i);
                // The toggle is not inserted when the fifth entry is itself a toggle (typeid -1).
                if (i==4 && obj.typeid != -1)
                    menu_catage.add(new MenuObject(-1, isExpend ? "收起" : "展开", 0));
                if (isExpend || i<4)
                    menu_catage.add(obj);
                else break;
            }
        } else {
            // Five or fewer entries are shown as they are, without a toggle.
            menu_catage.addAll(menuObjects);
        }
    }

    /**
     * Undoes the registration done in initViews and disposes the pending live-list request.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        baseActivity.unregisterReceiver(mReceiver);
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }

    /**
     * Returns quietly if the fragment is detached; offline, it only shows a toast and leaves the
     * current content in place.
     */
    public void getMenuData() {
        if (!isAdded() || getActivity() == null) {
            return;
        }
        if (!RegHelper.isNetwork(baseActivity)) {
            Toast.makeText(baseActivity, R.string.no_network, android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject jsonBody = new JSONObject();
        UserData    userData = appDefault.getUserData();
        try {
            // A logged-out user sends empty userid and token strings; type 0 is a fixed request
            // value.
            jsonBody.put("userid",    userData == null ? "" : userData.getUserid());
            jsonBody.put("token",     userData == null ? "" : userData.getToken());
            jsonBody.put("type",      0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Success and failure both go to onMenuResult; a failure passes null JSON with the failure
        // code.
        HttpRequest.getInstance().executePost(false, "/api.php?c=Index&a=bannerData", jsonBody, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String responseInfo, String jsonInfo) {
                onMenuResult(resultCode, responseInfo, jsonInfo);
            }
            @Override
            public void onHttpFail(int resultCode, String responseInfo) {
                onMenuResult(resultCode, responseInfo, null);
            }
        });
    }

    /**
     * Results arriving after the fragment is detached are dropped before any list is cleared.
     */
    public void onMenuResult(int resultCode, String message, String jsonInfo) {
        if (!isAdded() || getActivity() == null) {
            return;
        }
        int      resultCodes = resultCode;
        String     talkMsg     = "";
        String     bannerJs    = "";
        String     bespeakJs   = "";
        String     menuJs      = "";
        int        isExpand = 0;
        int        banners_carousel = 0;
        // The three lists are cleared before parsing, so a successful result fully replaces their
        // contents.
        bannerlist.clear();
        bespeaklist.clear();
        menulist.clear();
        // Any exception while parsing, including a missing or malformed array, sets resultCodes to
        // -1, and the view updates below are skipped.
        if (resultCode == 0) {
            try {
                JSONObject innerObj = new JSONObject(jsonInfo);
                talkMsg = RegHelper.getJSONString(innerObj, "talkMsg");
                banners_carousel   = RegHelper.getJSONInt(innerObj,    "banners_carousel");
                bannerJs  = RegHelper.getJSONArrayText(innerObj,"banners");
                bespeakJs = RegHelper.getJSONArrayText(innerObj, "yuyue_list");
                menuJs    = RegHelper.getJSONArrayText(innerObj,"tag_live");
                JSONArray bannerArray = new JSONArray(bannerJs);
                for (int i=0; i<bannerArray.length(); i++) {
                    JSONObject obj1  = bannerArray.getJSONObject(i);
                    int      id      = RegHelper.getJSONInt(obj1,"id");
                    int      type    = RegHelper.getJSONInt(obj1,"type");
                    String pic     = RegHelper.getJSONString(obj1,"pic");
                    String url     = RegHelper.getJSONString(obj1,"url");
                    String title   = RegHelper.getJSONString(obj1,"title");
                    int      isneedlogin = RegHelper.getJSONInt(obj1,"isneedlogin");
                    int      isshare     = RegHelper.getJSONInt(obj1,"isshare");
                    int      banner_close = RegHelper.getJSONInt(obj1,"banner_closed");
                    bannerlist.add(new BannerObject(id, type, pic, url, title, isneedlogin, isshare, banner_close));
                }
                JSONArray bespeakArray = new JSONArray(bespeakJs);
                for (int i=0; i<bespeakArray.length(); i++) {
                    JSONObject obj1     = bespeakArray.getJSONObject(i);
                    int     liveid     = RegHelper.getJSONInt(obj1,"liveid");
                    int     uid        = RegHelper.getJSONInt(obj1,"uid");
                    String  username   = RegHelper.getJSONString(obj1,"username");
                    String  nickname   = RegHelper.getJSONString(obj1,"nickname");
                    String  picurl     = RegHelper.getJSONString(obj1,"picurl");
                    String  idiograph  = RegHelper.getJSONString(obj1,"idiograph");
                    int     booking    = RegHelper.getJSONInt(obj1,"booking");
                    int     booking_nums = RegHelper.getJSONInt(obj1,"booking_nums");
                    bespeaklist.add(new BespeakObject(liveid, uid, username, nickname, picurl, idiograph, booking, booking_nums));
                }
                JSONArray tag_live = new JSONArray(menuJs);
                // A saved tag of -1 means the server's isdefault flags are used. Otherwise only
                // the matching typeid is marked: with saved tag 7 and tags 3, 7, 9 the flags
                // become 0, 1, 0.
                int      hotLiveTag = appDefault.getHotLiveTag();
                for (int i=0; i<tag_live.length(); i++) {
                    JSONObject obj1      = tag_live.getJSONObject(i);
                    int      typeid      = RegHelper.getJSONInt(obj1,"typeid");
                    String   title       = RegHelper.getJSONString(obj1,"title");
                    int      isdefault   = RegHelper.getJSONInt(obj1,"isdefault");
                    MenuObject obj = hotLiveTag == typeid ? new MenuObject(typeid, title, 1) : (hotLiveTag!=-1?new MenuObject(typeid, title, 0) : new MenuObject(typeid, title, isdefault));
                    // Expand the menu when the saved tag sits beyond the first four entries
                    if (hotLiveTag == typeid) isExpand = i >= 4 ? 1 : 0;
                    menulist.add(obj);
                }
            } catch (Exception ex) {
                // The toast shows the network text when jsonInfo is null and the JSON text
                // otherwise.
                ex.printStackTrace();
                Toast.makeText(baseActivity, getResources().getString(jsonInfo == null ? R.string.network_exception : R.string.json_exception), Toast.LENGTH_SHORT).show();
                resultCodes = -1;
            }
        }
        switch (resultCodes) {
            case 0:
                // Each section is hidden when its list is empty, even if its view is not rebuilt.
                bannerRecyclerView.setVisibility(bannerlist.size() > 0 ? View.VISIBLE : View.GONE);
                // The carousel is reset only when the banner JSON changed and is non-empty, so an
                // identical reload keeps the current position. Autoplay is on only when
                // banners_carousel is 1.
                if (!bannerJs.equals(bannerJson) && bannerlist.size() > 0) {
                    bannerJson = bannerJs;
                    bannerRecyclerView.isShowIndicatorPoint(true);
                    bannerRecyclerView.isShowIndicatorPlay(banners_carousel == 1);
                    bannerRecyclerView.setRvBannerDatas(bannerlist);
                    // The carousel calls back for each page it binds, with the page position and
                    // its ImageView.
                    bannerRecyclerView.setOnSwitchRvBannerListener(new RecyclerViewBanner.OnSwitchRvBannerListener() {
                        @Override
                        public void switchBanner(int position, ImageView imageView) {
                            setBannerClick(position, imageView);
                        }
                    });
                }
                bespeakRecyclerView.setVisibility(bespeaklist.size() > 0 ? View.VISIBLE : View.GONE);
                if (!bespeakJs.equals(bespeakJson) && bespeaklist.size() > 0) {
                    bespeakJson = bespeakJs;
                    bespeakRecyclerView.isShowIndicatorPlay(true);
                    bespeakRecyclerView.setBespeakData(bespeaklist);
                    bespeakRecyclerView.setOnSwitchRvBespeakListener(new BespeakRecyclerView.OnSwitchRvBespeakListener() {
                        @Override
                        public void switchBanner(int position, View view) {
                            setBespeakData(position, view);
                        }
                    });
                }
                menuGridView.setVisibility(menulist.size() > 0 ? View.VISIBLE : View.GONE);
                // When more than one entry has isdefault 1, the last one wins, because the loop
                // does not stop. Flags 0, 1, 1 select the third entry's typeid.
                boolean isdefaulted = false;
                for (MenuObject menuObject : menulist) {
                    if (menuObject.isdefault == 1) {
                        isdefaulted = true;
                        typeid = menuObject.typeid;
                    }
                }
                // With no default, the first entry and any entry sharing its typeid are marked
                // selected. With an empty menulist, typeid keeps its previous value.
                if (!isdefaulted && menulist.size() > 0) {
                    MenuObject menuObj = menulist.get(0);
                    for (MenuObject menuObject : menulist) {
                        if (menuObject.typeid == menuObj.typeid) {
                            menuObject.isdefault = 1;
                            typeid = menuObject.typeid;
                        } else {
                            menuObject.isdefault = 0;
                        }
                    }
                }
                // The grid adapter is rebuilt only when the tag JSON changed. With fewer than five
                // tags, the column count equals the tag count so they fill one row.
                if (!menuJs.equals(menuJson) && menulist.size() > 0) {
                    menuJson  = menuJs;
                    setMenuShow(menulist, isExpand == 1);
                    if (menulist.size() < 5)
                        menuGridView.setNumColumns(menulist.size());
                    menuAdapter = new MenuAdapter(baseActivity, menu_catage);
                    menuGridView.setAdapter(menuAdapter);
                }
                // Every successful menu result reloads the live list from page 1 for the typeid
                // chosen above.
                getHotData(true);
                break;
            default:
                break;
        }
    }

    private void getHotData(final boolean isRefresh) {
        // lastRefreshTime is stamped before the guards, so it changes even when no request is
        // sent.
        lastRefreshTime = System.currentTimeMillis();
        if (!isAdded() || getActivity() == null) {
            return;
        }
        // The offline panel is shown only while nothing is listed, so items already loaded stay
        // visible offline.
        if (livelist.size() <= 0) {
            networkLayout.setVisibility(RegHelper.isNetwork(baseActivity) ? View.GONE : View.VISIBLE);
        }
        // Offline, the running refresh or load-more animation is ended and menuChanged is cleared,
        // so later pulls still request data.
        if (!RegHelper.isNetwork(baseActivity)) {
            if (isRefresh) {
                refreshLayout.finishRefreshing();
            } else {
                refreshLayout.finishLoadmore();
            }
            menuChanged = false;
            return;
        }
        // Disposing the previous request first leaves only the newest request able to deliver a
        // result.
        synchronized (syncObject) {
            if (mDisposable != null) {
                mDisposable.dispose();
            }
            // A refresh always asks for PAGE_FROM; load-more asks for curr_page + 1, so after page
            // 2 is applied it asks for page 3.
            load_page = isRefresh ? PAGE_FROM : (curr_page + 1);
            JSONObject jsonBody = new JSONObject();
            UserData   userData = appDefault.getUserData();
            try {
                jsonBody.put("userid",    userData == null ? "" : userData.getUserid());
                jsonBody.put("token",     userData == null ? "" : userData.getToken());
                jsonBody.put("typeid",    typeid);
                jsonBody.put("page",      load_page);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The result handlers take the same lock as the request setup above.
            mDisposable = HttpRequest.getInstance().executePost(false, "/api.php?c=Index&a=live", jsonBody, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int resultCode, String responseInfo, String jsonInfo) {
                    synchronized (syncObject) {
                        onHotResult(resultCode, responseInfo, jsonInfo, isRefresh);
                    }
                }
                @Override
                public void onHttpFail(int resultCode, String responseInfo) {
                    synchronized (syncObject) {
                        onHotResult(resultCode, responseInfo, null, isRefresh);
                    }
                }
            });
        }
    }

    /**
     * Applies one live-list response. A refresh replaces livelist and load-more appends to it, and
     * curr_page advances only on success.
     */
    private void onHotResult(int resultCode, String message, String jsonInfo, boolean isRefresh) {
        if (!isAdded() || getActivity() == null) {
            return;
        }
        // The result is applied only while load_page is the first page or the page right after
        // curr_page.
        if (load_page != PAGE_FROM && load_page != (curr_page + 1)) {
            return;
        }
        int      resultCodes = resultCode;
        if (resultCode == 0) {
            try {
                // Clearing happens before parsing, so a page-1 result replaces the list while a
                // later page is appended.
                if (isRefresh) {
                    livelist.clear();
                }
                // An empty body adds nothing and skips finishData; on a refresh the list has
                // already been cleared.
                if (!TextUtils.isEmpty(jsonInfo)) {
                    JSONArray jsonArray1 = new JSONArray(jsonInfo);
                    for(int i=0; i<jsonArray1.length(); i++) {
                        JSONObject object = jsonArray1.getJSONObject(i);
                        int      liveid      = RegHelper.getJSONInt(object,    "liveid");
                        int      uid         = RegHelper.getJSONInt(object,    "uid");
                        String   name        = RegHelper.getJSONString(object, "name");
                        String   username    = RegHelper.getJSONString(object, "username");
                        String   nickname    = RegHelper.getJSONString(object, "nickname");
                        String   picurl      = RegHelper.getJSONString(object, "picurl");
                        String   title       = RegHelper.getJSONString(object, "title");
                        String   file_id     = RegHelper.getJSONString(object, "file_id");
                        String   groupid     = RegHelper.getJSONString(object, "groupid");
                        String   play_url    = RegHelper.getJSONString(object, "play_url");
                        String   frontcover  = RegHelper.getJSONString(object, "frontcover");
                        String   location    = RegHelper.getJSONString(object, "location");
                        String   create_time = RegHelper.getJSONString(object, "create_time");
                        int      viewer_count= RegHelper.getJSONInt(object,    "viewer_count");
                        int      type        = RegHelper.getJSONInt(object,    "type");
                        String   guanchan_number = RegHelper.getJSONString(object, "guanchan_number");
                        int      screen_mode = RegHelper.getJSONInt(object,    "screen_mode");
                        livelist.add(new LiveData(liveid, uid, name, username, nickname, picurl, title, file_id, groupid, play_url, frontcover, location, create_time, viewer_count, type, guanchan_number,screen_mode));
                    }
                    // Reports how many items this page returned.
                    refreshLayout.finishData(jsonArray1.length());
                }
            } catch (Exception ex) {
                // Items parsed before the exception stay in livelist and are shown. curr_page is
                // not advanced, so the next load-more asks for the same page again.
                ex.printStackTrace();
                resultCodes = -1;
                Toast.makeText(baseActivity, getResources().getString(jsonInfo == null ? R.string.network_exception : R.string.json_exception), Toast.LENGTH_SHORT).show();
                if (liveAdapter != null) {
                    liveAdapter.updateAdapter(livelist);
                }
            }
        }

        // The animation is ended whatever the outcome, which keeps the layout from staying in its
        // refreshing or loading state.
        if (isRefresh) {
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }
        // Cleared here so the next pull-down issues its own request again.
        menuChanged = false;
        switch (resultCodes) {
            case 0:
                // The empty-state panel is shown exactly when the applied list has no items.
                dataLayout.setVisibility(livelist.size() > 0 ? View.GONE : View.VISIBLE);
                // The adapter is created on the first success and reused after that; it holds
                // livelist itself.
                if (liveAdapter == null) {
                    liveAdapter = new HotAdapter(LayoutInflater.from(baseActivity), livelist);
                    scrollableGridView.setAdapter(liveAdapter);
                } else {
                    liveAdapter.updateAdapter(livelist);
                }
                // Makes the grid the container that the scrollable layout's helper tracks for
                // scrolling.
                scrollableLayout.getHelper().setCurrentScrollableContainer(scrollableGridView);
                // curr_page advances only here, so a failed page is requested again on the next
                // load-more.
                curr_page = load_page;
                break;
            default:
                break;
        }
    }

    /**
     * Any result with REQUEST_LOGIN restarts the refresh; other request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_LOGIN:
                refreshLayout.startRefresh();
                break;
        }
    }

    /**
     * Binds one carousel page. Positions can exceed the list size, so they are taken modulo it:
     * with 3 banners, position 7 shows index 1.
     */
    private void setBannerClick(int posint, ImageView imageView) {
        if (bannerlist == null || bannerlist.size() == 0) return;
        final int      position = posint;
        final BannerObject bannerObject = bannerlist.get(posint % bannerlist.size());
        TCUtils.showSquarepicWithUrlFit(baseActivity, imageView, bannerObject.pic, R.drawable.banner_bg);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bannerlist.size() == 0) return;
                // The banner is looked up again at click time using the current list size.
                BannerObject bannerObject = bannerlist.get(position % bannerlist.size());
                UserData userData = appDefault.getUserData();
                // Id 0 opens the event list. A positive id opens a web page, or the login page
                // when the banner needs login and no user is stored. A negative id does nothing.
                if (bannerObject.id == 0) {
                    Intent intent = new Intent(baseActivity, EventListPage.class);
                    intent.putExtra("fromtype", 1);
                    intent.putExtra("bannerid", bannerObject.id);
                    baseActivity.startActivity(intent);
                } else if (bannerObject.id > 0) {
                    if (bannerObject.isneedlogin == 1 && userData == null) {
                        Intent intent = new Intent(baseActivity, LoginPage.class);
                        startActivity(intent);
                    } else {
                        AppUtils.onUmengEvent(FragmentHot.this.getContext(), "hot_banner", "title", bannerObject.title);
                        Intent intent = new Intent(baseActivity, WebViewPage.class);
                        intent.putExtra("id",          bannerObject.id);
                        intent.putExtra("title",       bannerObject.title);
                        intent.putExtra("url",         bannerObject.url);
                        intent.putExtra("isneedlogin", bannerObject.isneedlogin);
                        intent.putExtra("isshare",     bannerObject.isshare);
                        intent.putExtra("banner_closed", bannerObject.banner_closed);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Grid adapter for live items; getItemId is the position.
     */
    class HotAdapter extends BaseAdapter {

        private class ViewHolder {
            CardView        cardView;
            ImageView       coverImage;
            TextView        liveStatusText;
            TextView        nameText;
            TextView        viewsText;
        }

        LayoutInflater inflater;
        List<LiveData> datalist;

        /**
         * Keeps the list reference it is given rather than copying it, so later changes to
         * livelist show after a notify.
         */
        public HotAdapter(LayoutInflater inflater, List<LiveData> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }

        /**
         * Replaces the list reference and redraws the grid.
         */
        public void updateAdapter(List<LiveData> items) {
            this.datalist = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A view holder is made once per recycled row, so findViewById runs only when a new
            // row is inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_fragment_hot, null);
                holder.cardView       = (CardView)   convertView.findViewById(R.id.cardView);
                holder.coverImage     = (ImageView)  convertView.findViewById(R.id.coverImage);
                holder.liveStatusText = (TextView)   convertView.findViewById(R.id.liveStatusText);
                holder.nameText       = (TextView)   convertView.findViewById(R.id.nameText);
                holder.viewsText      = (TextView)   convertView.findViewById(R.id.viewsText);
                // Card size is a fixed share of the screen width in integer arithmetic: width 1080
                // gives 1080*335/750 = 482 by 1080*236/750 = 339 pixels.
                holder.cardView.setLayoutParams(new LinearLayout.LayoutParams(widthPixels * 335 / 750, widthPixels * 236 / 750));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final LiveData data = datalist.get(position);
            TCUtils.showSquarepicWithUrlFit(baseActivity, holder.coverImage, data.frontcover, R.drawable.tencent_video_base_picture);
            // Type 0 shows the live label; any other type shows the replay label.
            holder.liveStatusText.setText(data.type == 0 ? "直播中" : "回放");
            setTextViewShow(holder.nameText, holder.viewsText, data);
            // A new listener is set on each bind, so a recycled row opens the item it currently
            // shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setLivePlay(data);
                }
            });
            return convertView;
        }
    }

    /**
     * Tag grid adapter. It shows menu_catage, and every cell click goes to setMenuSelected.
     */
    class MenuAdapter extends BaseAdapter {

        Context mContext;
        List<MenuObject> menuslist;

        public MenuAdapter(Context context, List<MenuObject> items) {
            mContext = context;
            menuslist = items;
        }

        /**
         * Replaces the list reference and redraws the grid.
         */
        public void updateMenuAdapter(List<MenuObject> items) {
            this.menuslist = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return menuslist.size();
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
            // Views are looked up on every bind, because no holder is kept.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_menu_live, null);
            }

            LinearLayout menuLayout = (LinearLayout)    convertView.findViewById(R.id.menuLayout);
            AutoTextView menuText   = (AutoTextView)    convertView.findViewById(R.id.menuText);
            ImageView   statuImage  = (ImageView)       convertView.findViewById(R.id.statuImage);

            final MenuObject data = menuslist.get(position);

            // The selected look follows isdefault, which setMenuSelected and onMenuResult
            // maintain.
            menuLayout.setSelected(data.isdefault == 1);
            menuText.setText(data.title);
            // The arrow image appears only on the toggle entry, and it is drawn selected while the
            // toggle reads "收起", that is, while the list is expanded.
            statuImage.setVisibility(data.typeid != -1 ? View.GONE : View.VISIBLE);
            statuImage.setSelected(data.title.equals("收起"));
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setMenuSelected(data);
                }
            });
            return convertView;
        }
    }

    /**
     * Fits the name into the space left of the viewer count, cutting it and adding "..." when it
     * would overflow.
     */
    private void setTextViewShow(final TextView nameText, final TextView viewsText, LiveData data) {
        nameText.setText("");
        viewsText.setText((data.viewer_count) + (data.type == 0 ? "人观看" : "人已看"));
        float viewsSize = viewsText.getPaint().measureText((data.viewer_count) + (data.type != 0 ? "人已看" : "人观看"));
        // The limit is computed in integers before the subtraction: width 1080 gives
        // 1080*339*2/750 = 976, and a count text 100 pixels wide leaves 976 - 250 = 726 pixels for
        // the name.
        float mSize = widthPixels * 339*2/ 750 - (viewsSize+150);
        final TextPaint  paint = nameText.getPaint();
        float mNameWidth = paint.measureText(data.name);
        // A name whose full width fits is shown unchanged.
        if (mNameWidth <= mSize) {
            nameText.setText(data.name);
        } else {
            // Finds the shortest prefix whose width reaches the limit and shows it with "...".
            // measureText(name, 0, i) measures the first i characters.
            for (int i=0; i<data.name.length(); i++) {
                float mCount = paint.measureText(data.name, 0, i);
                if (mCount >= mSize) {
                    nameText.setText(data.name.substring(0, i)+"...");
                    return;
                }
            }
            // When no shorter prefix reaches the limit, the fallback keeps names of up to 12
            // characters and cuts longer ones to 11 characters plus "...".
            if (TextUtils.isEmpty(nameText.getText().toString())) {
                if (TextUtils.isEmpty(data.name)) {
                    nameText.setText(data.name);
                } else {
                    String name = data.name.length() <= 12 ? data.name : data.name.substring(0, 11)+"...";
                    nameText.setText(name);
                }
            }
        }
    }

    /**
     * Opens the player for a live item or the replay screen for any other type, after a network
     * check and a tap debounce.
     */
    private void setLivePlay(LiveData data) {
        if (!RegHelper.isNetwork(baseActivity)) {
            Toast.makeText(getContext(), R.string.no_network, android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        // Null data returns before mLastClickTime is touched.
        if (data == null) return;

        // The first tap, or one more than 1000 ms after the last one, is handled. mLastClickTime
        // is also updated on ignored taps, so taps at 0, 600 and 1500 ms open the item only once.
        if (0L == mLastClickTime || (System.currentTimeMillis() - mLastClickTime) > 1000) {
            if (data.type == 0) {
                // Live items need a logged-in app. Returning here skips the mLastClickTime update
                // below.
                if (!App.isAppLogin()) {
                    ToastUtils.showShort(R.string.app_login_account);
                    return;
                }
                AppUtils.onUmengEvent(this.getContext(), "live_entrance", "enter_name", "热门");
                startLivePlayerActivity(data.liveid, data.frontcover, data.groupid, data.play_url, data.screen_mode);
            } else {
                AppUtils.onUmengEvent(this.getContext(), "live_playback", "enter_name", "热门");
                startLiveReplayActivity(data.liveid, data.frontcover, data.groupid, data.file_id, data.play_url, data.screen_mode);
            }
        }
        // Updated for handled and ignored taps alike.
        mLastClickTime = System.currentTimeMillis();
    }

    /*************************************  BespeakData ********************************************/

    private void setBespeakData(int posint, View view) {
        // Binds one reservation carousel page, with the position taken modulo the list size as for
        // banners. A logged-out tap on the card or the button opens the login page.
        if (bespeaklist == null || bespeaklist.size() == 0) return;
        ImageView photo      = (ImageView) view.findViewById(R.id.trailerPhoto);
        TextView  name       = (TextView) view.findViewById(R.id.trailerName);
        TextView  describe   = (TextView) view.findViewById(R.id.trailerDescribe);
        TextView  views      = (TextView) view.findViewById(R.id.viewsText);
        TextView  bespeak    = (TextView) view.findViewById(R.id.bespeakText);
        final BespeakObject data = bespeaklist.get(posint % bespeaklist.size());
        TCUtils.showCirclepicWithUrl(baseActivity, photo,    data.picurl, R.drawable.head_photo_default);
        name.setText(data.nickname);
        describe.setText(data.idiograph);
        views.setText(data.booking_nums + "人预约");
        // The button text and selected state both follow the booking flag, 1 meaning already
        // reserved.
        bespeak.setText(data.booking == 1 ? "已预约" : "预约");
        bespeak.setSelected(data.booking == 1);
        // A card tap opens the reservation list for this item and passes liveid as a String.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserData userData = appDefault.getUserData();
                if (userData == null) {
                    Intent intent = new Intent(baseActivity, LoginPage.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(baseActivity, BespeakListPage.class);
                    intent.putExtra("liveid", String.valueOf(data.liveid));
                    startActivity(intent);
                }
            }
        });
        // The reserve button sends a request only when the item is not reserved yet.
        bespeak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserData userData = appDefault.getUserData();
                if (userData == null) {
                    Intent intent = new Intent(baseActivity, LoginPage.class);
                    startActivity(intent);
                } else {
                    if (data.booking == 1) {
                        return;
                    } else {
                        setBesData(data);
                    }
                }
            }
        });
    }

    /**
     * Posts the reservation request for one item and shows the loading dialog until onBesResult
     * dismisses it.
     */
    public void  setBesData(final BespeakObject data) {
        if (!RegHelper.isNetwork(baseActivity)) {
            Toast.makeText(baseActivity, R.string.no_network, android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        JSONObject jsonBody = new JSONObject();
        UserData   userData = appDefault.getUserData();
        try {
            jsonBody.put("userid", userData == null ? "" : userData.getUserid());
            jsonBody.put("token",  userData == null ? "" : userData.getToken());
            jsonBody.put("liveid", data.liveid);
            // flag carries the item's current booking value, which the button handler only lets
            // through when it is not 1.
            jsonBody.put("flag",   data.booking);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Success and failure both go to onBesResult with the same data object.
        HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=booking", jsonBody, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String responseInfo, String jsonInfo) {
                onBesResult(resultCode, responseInfo, jsonInfo,data);
            }
            @Override
            public void onHttpFail(int resultCode, String responseInfo) {
                onBesResult(resultCode, responseInfo, null,data);
            }
        });
    }

    /**
     * Handles the reservation response; the loading dialog is dismissed for every result code.
     */
    public void onBesResult(int resultCode, String message, String jsonInfo, BespeakObject data) {
        loadDialog.dismiss();
        switch (resultCode) {
            case 0:
                Toast.makeText(baseActivity, message, android.widget.Toast.LENGTH_SHORT).show();
                // The item's flag and count are flipped and passed to the App, and this does not
                // edit bespeaklist directly: booking 0 with 5 bookings becomes booking 1 with 6.
                // The receiver's bespeak branch patches matching entries.
                appDefault.updateBespeakData(data.liveid, data.booking != 1 ? 1 : 0, data.booking == 1 ? data.booking_nums - 1 : data.booking_nums + 1);
                break;
            case 2:
                // Result 2 clears the stored user and opens the login page.
                appDefault.setUserData(null);
                startActivity(new Intent(baseActivity, LoginPage.class));
                // falls through to show the message
            default:
                Toast.makeText(baseActivity, message, android.widget.Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /***************************************  MenuList Item  ****************************************/

    class MenuObject {
        /**
         * typeid -1 marks the expand or collapse toggle; isdefault 1 marks the selected tag.
         */
        int      typeid;
        String   title;
        int      isdefault;

        public MenuObject(int typeid, String title, int isdefault) {
            this.typeid    = typeid;
            this.title     = title;
            this.isdefault = isdefault;
        }
    }

    /**************************************  BannersData  *****************************************/

    class BannerObject {
        /**
         * id selects the click action in setBannerClick: 0 opens the event list, and positive ids
         * open a web page with these fields.
         */
        int    id;
        int    type;
        String pic;
        String url;
        String title;
        int    isneedlogin;
        int    isshare;
        int    banner_closed;

        public BannerObject(int id, int type, String pic, String url, String title, int isneedlogin, int isshare, int banner_closed) {
            this.id          = id;
            this.type        = type;
            this.pic         = pic;
            this.url         = url;
            this.title       = title;
            this.isneedlogin = isneedlogin;
            this.isshare     = isshare;
            this.banner_closed = banner_closed;
        }
    }

    /***************************************  LiveListData ****************************************/

    public class LiveData {
        /**
         * type 0 is live and any other type is a replay. viewer_count is changed in place by the
         * receiver.
         */
        int liveid;
        int uid;
        String name;
        String username;
        String nickname;
        String picurl;
        String title;
        String file_id;
        String groupid;
        String play_url;
        String frontcover;
        String location;
        String create_time;
        int  viewer_count;
        int  type;
        String guanchan_number;
        int  screen_mode;

        public LiveData(int liveid, int uid, String name, String username, String nickname, String picurl, String title, String file_id, String groupid, String play_url, String frontcover, String location, String create_time, int viewer_count, int type, String guanchan_number, int screen_mode) {
            this.liveid       = liveid;
            this.uid          = uid;
            this.name         = name;
            this.username     = username;
            this.nickname     = nickname;
            this.picurl       = picurl;
            this.title        = title;
            this.file_id      = file_id;
            this.groupid      = groupid;
            this.play_url     = play_url;
            this.frontcover   = frontcover;
            this.location     = location;
            this.create_time  = create_time;
            this.viewer_count = viewer_count;
            this.type         = type;
            this.guanchan_number = guanchan_number;
            this.screen_mode  = screen_mode;
        }
    }

    /**************************************  BroadcastReceiver  ************************************/

    class BaseBroadcastReceiver extends BroadcastReceiver {
        /**
         * The three actions are checked one after another, and each branch returns or finishes on
         * its own.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(App.MESSAGE_UPDATE_LIVE_DATA)) {
                int liveid = intent.getIntExtra("liveid", 0);
                int viewer_count = intent.getIntExtra("viewer_count", 0);
                int live_type = intent.getIntExtra("live_type", 0);
                // Liveid 0 or an empty list is ignored.
                if (liveid == 0 || livelist == null || livelist.size() <= 0) return;
                // The list is walked from the end, so removing an entry does not skip the next
                // one.
                for (int i=livelist.size()-1; i>=0; i--) {
                    LiveData data = livelist.get(i);
                    if (liveid == data.liveid) {
                        // live_type 1 removes every entry with this liveid; other values only
                        // update its viewer count.
                        if (live_type == 1) {
                            livelist.remove(data);
                        } else {
                            data.viewer_count = viewer_count;
                        }
                    }
                }
                dataLayout.setVisibility(livelist.size() > 0 ? View.GONE : View.VISIBLE);
                liveAdapter.updateAdapter(livelist);
            }
            // Patches the booking state of matching reservations and rebinds the carousel.
            if (intent.getAction().equals(App.MESSAGE_UPDATE_BESPEAK_DATA)) {
                int liveid = intent.getIntExtra("liveid", 0);
                int booking = intent.getIntExtra("booking", 0);
                int booking_nums = intent.getIntExtra("booking_nums", 0);
                if (bespeaklist == null || bespeaklist.size() <= 0) return;
                // Clearing the cached text makes the next menu result rebuild the reservation
                // carousel even if its JSON is unchanged.
                bespeakJson = "";
                for (BespeakObject obj : bespeaklist) {
                    if (liveid == obj.liveid) {
                        obj.booking = booking;
                        obj.booking_nums = booking_nums;
                    }
                }
                // The whole list is handed to the carousel again, so the changed entries are
                // redrawn.
                if (bespeakRecyclerView != null)
                    bespeakRecyclerView.setBespeakData(bespeaklist);
            }
            if (intent.getAction().equals(App.MESSAGE_UDERDATA_FRAGMENT_DATA)) {
                String fragmentId = intent.getStringExtra("fragmentId");
                String pageId = intent.getStringExtra("pageId");
                // Only this fragmentId and pageId pair reloads. Clearing both caches makes the
                // banner and reservation views rebuild, and the menu result then reloads page 1.
                if ("FragmentFirst".equals(fragmentId) && "UpdateHot".equals(pageId)) {
                    bannerJson  = "";
                    bespeakJson = "";
                    getMenuData();
                }
            }
        }
    }
}
