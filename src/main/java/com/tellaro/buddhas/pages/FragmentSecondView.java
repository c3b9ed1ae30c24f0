/*
 * Shows a paged, pull-to-refresh list of temples fetched by POST from the templeList endpoint,
 * filtered by the fields city_cid, order and join_hands plus the coordinates stored in App. When
 * the view is created it checks fine-location permission, then either waits for a location
 * callback or falls back to the label "全部", and each of these paths calls startRefresh on the
 * refresh layout. The refresh and load-more callbacks both go through getSecondData, which posts
 * the current filters and a page number; onSecondResult parses the JSON array into ItemData rows
 * held in datalist, which ItemAdapter renders. The popup menu, the network button and three
 * broadcasts change the filter fields and then start a refresh. load_page (the page requested) and
 * curr_page (the last page applied) are shared under syncObject so that stale responses are
 * dropped.
 */
package com.tellaro.buddhas.pages;

import android.Manifest;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseFragment;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.PopWinMenu;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tencent.logic.TCLocationHelper;
import com.tellaro.buddhas.tools.StatuMenu;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class FragmentSecondView extends BaseFragment implements TCLocationHelper.OnLocationListener, EasyPermissions.PermissionCallbacks {

    public static final int RC_LOCATION_PERM = 1019;

    App appDefault = null;
    Activity baseActivity = null;
    /**
     * Handles the tab-selected, token-changed and city-chosen broadcasts; set to null after
     * unregistering.
     */
    BaseBroadcastReceiver mReceiver = null;

    LinearLayout locationLayout = null;
    TextView locationText = null;
    LinearLayout followLayout = null;
    LinearLayout searchLayout = null;

    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;
    ImageView loadImage = null;

    LinearLayout dataLayout = null;
    TextView dataText = null;

    LinearLayout networkLayout = null;
    ImageView networkImage = null;
    TextView networkText = null;
    TextView networkBttn = null;

    // 1 刷新 2 城市
    int netBttnClickId = 1;

    /**
     * Pages are numbered from PAGE_FROM; load_page and curr_page start one below it, meaning no
     * page has been applied yet.
     */
    int PAGE_FROM = 1;
    int load_page = PAGE_FROM - 1;
    int curr_page = PAGE_FROM - 1;

    int PAGE_SIZE = 10;

    /**
     * Popup menu entries in display order; the ids are not in display order, so the click handler
     * switches on id, not on position.
     */
    List<StatuMenu> statulist = null;
    StatuMenu menuSelected = null;
    /**
     * The single list the adapter shows; a successful refresh clears it and each successful page
     * appends to it.
     */
    List<ItemData> datalist = null;
    ItemAdapter mAdapter = null;

    /**
     * Lock held both while a request is started and while its result is applied, so that page
     * counters and datalist change under one lock.
     */
    Object syncObject;
    /**
     * Handle of the request in flight; it is disposed before a new request starts and in
     * onDestroyView.
     */
    Disposable mDisposable;

    /**
     * Filter values sent with every request. city_cid 0 goes with the "全部" label, order is 0, 1 or
     * 2 from menu ids 5, 4 and 6, and join_hands is -1 unless menu id 2 sets it to 1.
     */
    int city_cid = 0;
    int order = 0;
    int join_hands = -1;

    /**
     * Created on first use in setPopuWindow and reused after that.
     */
    PopWinMenu popWinShare = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mRootView = inflater.inflate(R.layout.fragment_second_view, container, false);

        baseActivity = getActivity();
        // Shared application object that stores the user, the coordinates and the selected city
        // that this page reads and writes.
        appDefault = (App) baseActivity.getApplication();

        RegHelper.setStatuBarPage(baseActivity, mRootView.findViewById(R.id.statusBarView));

        mReceiver = new BaseBroadcastReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(App.MESSAGE_UDERDATA_FRAGMENT_DATA);
        mFilter.addAction(App.MESSAGE_TOKEN_CHANGED);
        mFilter.addAction("BUDDHISM_AREA_CITY");
        // The receiver is registered on the activity in onCreateView and removed in onDestroyView.
        baseActivity.registerReceiver(mReceiver, mFilter);

        syncObject = new Object();
        datalist = new ArrayList<>();

        ImageView appBack = (ImageView) mRootView.findViewById(R.id.appBack);
        appBack.setVisibility(View.VISIBLE);

        TextView appTitle = (TextView) mRootView.findViewById(R.id.appTitle);
        appTitle.setText("寺院");

        locationLayout = (LinearLayout) mRootView.findViewById(R.id.locationLayout);
        locationText = (TextView) mRootView.findViewById(R.id.locationText);
        followLayout = (LinearLayout) mRootView.findViewById(R.id.followLayout);
        searchLayout = (LinearLayout) mRootView.findViewById(R.id.searchLayout);

        refreshLayout = (TwinklingRefreshLayout) mRootView.findViewById(R.id.refreshLayout);
        listView = (ListView) mRootView.findViewById(R.id.listView);
        loadImage = (ImageView) mRootView.findViewById(R.id.loadImage);

        dataLayout = (LinearLayout) mRootView.findViewById(R.id.dataLayout);
        dataText = (TextView) mRootView.findViewById(R.id.dataText);

        networkLayout = (LinearLayout) mRootView.findViewById(R.id.networkLayout);
        networkImage = (ImageView) mRootView.findViewById(R.id.networkImage);
        networkText = (TextView) mRootView.findViewById(R.id.networkText);
        networkBttn = (TextView) mRootView.findViewById(R.id.networkBttn);

        // Ids 1 and 3 open other pages (both need a logged-in user); ids 2, 4, 5 and 6 only change
        // filters and refresh.
        statulist = new ArrayList<>();
        statulist.add(new StatuMenu(1, "我的关注"));
        statulist.add(new StatuMenu(5, "全部寺院"));
        statulist.add(new StatuMenu(4, "按距离"));
        statulist.add(new StatuMenu(6, "按关注人数"));
        statulist.add(new StatuMenu(2, "可接受供养"));
        statulist.add(new StatuMenu(3, "寺院加入"));

        followLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //umeng onEvent
                AppUtils.onUmengEvent(baseActivity, "temple_more");

                setPopuWindow(followLayout);
            }
        });
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //umeng onEvent
                AppUtils.onUmengEvent(baseActivity, "temple_whole_country");

                Intent intent = new Intent(baseActivity, BuddhismAreaPage.class);
                startActivity(intent);
            }
        });
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //umeng onEvent
                AppUtils.onUmengEvent(baseActivity, "temple_search_box");

                Intent intent = new Intent(baseActivity, BuddhismSearchPage.class);
                startActivity(intent);
            }
        });

        // A pull-down reloads from the first page and a pull-up asks for the next page, both
        // through getSecondData.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getSecondData(true);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getSecondData(false);
            }
        });

        LoadingHView headerView = new LoadingHView(baseActivity);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);

        LoadingView entryView = new LoadingView(baseActivity);
        refreshLayout.setBottomView(entryView);

        // The button's meaning depends on netBttnClickId. With 1 (no network) it just retries.
        // With 2 (the list is empty for the current filters) it first clears the city, order and
        // join_hands filters back to all temples.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (netBttnClickId == 2) {
                    city_cid = 0;
                    order = 0;
                    join_hands = -1;
                    locationText.setText("全部");
                }
                refreshLayout.startRefresh();
            }
        });

        // Restores the city chosen earlier before LocationTask runs, so the first refresh already
        // filters by that city.
        city_cid = appDefault.getSelectCityCidData();
        LocationTask();

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    //申请定位权限
    @AfterPermissionGranted(RC_LOCATION_PERM)
    private void LocationTask() {
        // getMyLocation returning false means no location will arrive, so the list loads at once
        // without one. Returning true leaves the refresh to onLocationChanged.
        if (EasyPermissions.hasPermissions(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (!TCLocationHelper.getMyLocation(this, "开启定位\n可获得更精确的附近寺院", this)) {  //获取定位
                locationText.setText("全部");
                refreshLayout.startRefresh();
            }
        } else {
            // If the user grants the permission, the annotation makes EasyPermissions call
            // LocationTask again. That is why onPermissionsGranted has nothing to do.
            EasyPermissions.requestPermissions(this, "开启定位\n可获得更精确的附近寺院", RC_LOCATION_PERM, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }
    //授权回调
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }
    //拒绝回调
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // The list still loads without a location when permission is refused.
        locationText.setText("全部");
        refreshLayout.startRefresh();
        // If the user has checked "don't ask again", only the system settings can grant the
        // permission. The dialog's result comes back to onActivityResult with
        // DEFAULT_SETTINGS_REQ_CODE.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // 跳转到系统设置权限页面
            new AppSettingsDialog.Builder(this)
                    .setTitle("权限")
                    .setRationale("定位权限被拒绝，去开通")
                    .setNegativeButton("取消")
                    .setPositiveButton("确认")
                    .build().show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from settings with the permission now granted retries locating. If it is still
        // refused nothing happens, because onPermissionsDenied already loaded the list.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            if (EasyPermissions.hasPermissions(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (!TCLocationHelper.getMyLocation(this, "开启定位\n可获得更精确的附近寺院", this)) {  //获取定位
                    locationText.setText("全部");
                    refreshLayout.startRefresh();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // unregisterReceiver throws if the receiver is not registered, so the call is guarded and
        // the exception is caught.
        try {
            if (baseActivity != null && mReceiver != null) baseActivity.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mReceiver = null;
        // Stops the in-flight request so that its callbacks are cancelled after the view is gone.
        if (mDisposable != null) mDisposable.dispose();
    }

    private void setPopuWindow(View DropView) {
        // The popup and its listener are built once. Later calls only reshow it under the anchor
        // view.
        if (popWinShare == null) {
            OnItemClickListener itemsOnClick = new OnItemClickListener();

            //自定义的单击事件
            popWinShare = new PopWinMenu(baseActivity, statulist, itemsOnClick);
            // Closes the menu when its content loses focus.
            popWinShare.getContentView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) popWinShare.dismiss();
                }
            });
        }

        popWinShare.setFocusable(true);  //设置SelectPicPopupWindow弹出窗体可点击
        popWinShare.showAsDropDown(DropView, 0, 0);
        //刷新状态
        popWinShare.update();
    }

    class OnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes statulist directly, so the list order must match the order
            // PopWinMenu shows.
            menuSelected = statulist.get(position);

            popWinShare.dismiss();

            if (menuSelected != null) {
                UserData userData = appDefault.getUserData();

                // "我的关注" needs a logged-in user. Without one, the user is sent to login and the
                // follow page is not opened.
                if (menuSelected.id == 1) {
                    //umeng onEvent
                    AppUtils.onUmengEvent(baseActivity, "temple_more_attention");

                    if (userData == null) {
                        Intent intent = new Intent(baseActivity, LoginPage.class);
                        startActivity(intent);
                        return;
                    }

                    Intent intent = new Intent(baseActivity, BuddhismFollowPage.class);
                    startActivity(intent);
                }
                else if (menuSelected.id == 2) {
                    //umeng onEvent
                    AppUtils.onUmengEvent(baseActivity, "temple_more_support");

                    // The join_hands filter stays at 1 through later order changes. For example,
                    // picking "可接受供养" and then "按距离" sends join_hands 1 with order 1. Only the
                    // network button or a city broadcast resets it to -1.
                    join_hands = 1;
                    refreshLayout.startRefresh();
                }
                else if (menuSelected.id == 3) {
                    //umeng onEvent
                    AppUtils.onUmengEvent(baseActivity, "temple_more_join");

                    // "寺院加入" needs login in the same way as id 1.
                    if (userData == null) {
                        Intent intent = new Intent(baseActivity, LoginPage.class);
                        startActivity(intent);
                        return;
                    }

                    Intent intent = new Intent(baseActivity, BuddhismJoinPage.class);
                    startActivity(intent);
                }
                else if (menuSelected.id == 4) {
                    // Menu ids 4, 5 and 6 map to order values 1, 0 and 2.
                    order = 1;
                    refreshLayout.startRefresh();
                }
                else if (menuSelected.id == 5) {
                    order = 0;
                    refreshLayout.startRefresh();
                }
                else if (menuSelected.id == 6) {
                    order = 2;
                    refreshLayout.startRefresh();
                }
            }
        }
    }

    /**
     * 重写onResume
     */
    public void onResume() {
        super.onResume();
        // onResume and onPause report visibility only when this fragment is the visible page, so
        // hidden fragments in a pager are not counted.
        if (this.getUserVisibleHint()) {
            onVisibilityChangedToUser(true, false);
        }
    }

    /**
     * 重写onPause
     */
    public void onPause() {
        super.onPause();
        if (this.getUserVisibleHint()) {
            onVisibilityChangedToUser(false, false);
        }
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before onResume has run, a hint change is not reported; onResume reports it instead, so
        // the page is not counted twice.
        if (isResumed()) {
            onVisibilityChangedToUser(isVisibleToUser, true);
        }
    }

    protected void initVisibleData() {
    }

    /**
     * 自定义方法，用于Umeng的Fragment单独统计
     * 在该方法中加入Umeng Fragment页面统计代码
     * <p>
     * 也可以认为，fragment可见与不可见的时候回调
     *
     * @param isVisibleToUser：true可见，false不可见
     * @param isHappenedInSetUserVisibleHintMethod：true在setUserVisibleHint方法中执行，false在onResume/onPause中执行
     */
    public void onVisibilityChangedToUser(boolean isVisibleToUser, boolean isHappenedInSetUserVisibleHintMethod) {
        // 事件统计
        if (isVisibleToUser) {
            // 相当于Fragment的onResume
            MobclickAgent.onPageStart(getClass().getSimpleName());
        } else {
            // 相当于Fragment的onPause
            MobclickAgent.onPageEnd(getClass().getSimpleName());
        }
    }

    private void getSecondData(boolean refresh) {
        // Refresh callbacks can fire after the fragment is detached, so they return before
        // touching views.
        if (!isAdded() || getActivity() == null) return;

        // With nothing shown yet, the empty-state layout is set up as the "no network" message
        // (button id 1) and made visible only when the device is offline.
        if (datalist.size() <= 0) {
            networkImage.setBackgroundResource(R.drawable.ic_no_network);
            networkText.setText("网络出问题了～\n别着急刷新下试试嘛");
            networkBttn.setText("刷新下试试");
            netBttnClickId = 1;
            networkLayout.setVisibility(RegHelper.isNetwork(baseActivity) ? View.GONE : View.VISIBLE);
        }

        // While offline, the spinner for the current direction is stopped and no request is sent.
        if (!RegHelper.isNetwork(baseActivity)) {
            if (refresh) {
                refreshLayout.finishRefreshing();
            } else {
                refreshLayout.finishLoadmore();
            }
            return;
        }

        //写个同步，防止多线程下的并发问题！
        synchronized (syncObject) {
            // Only the newest request may deliver results. Disposing the older one also keeps a
            // cancelled refresh from overwriting a newer load-more.
            if (mDisposable != null) mDisposable.dispose();

            // Worked example: a refresh asks for page 1; after pages 1 and 2 have been applied
            // (curr_page 2), a load-more asks for page 3.
            load_page = refresh ? PAGE_FROM : curr_page + 1;

            JSONObject jParam = new JSONObject();
            try {
                jParam.put("longitude", appDefault.getLongitudeData());
                jParam.put("latitude", appDefault.getLatitudeData());
                jParam.put("city", city_cid);
                jParam.put("order", order);
                jParam.put("join_hands", join_hands);
                jParam.put("page", load_page);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Both callbacks take syncObject, so the result is applied under the same lock that
            // set load_page.
            mDisposable = HttpRequest.getInstance().executePost(false, "/api.php?c=Faxian&a=templeList", jParam, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int code, String content, String data) {
                    //写个同步，防止多线程下的并发问题！
                    synchronized (syncObject) {
                        onSecondResult(code, content, data, refresh);
                    }
                }

                @Override
                public void onHttpFail(int code, String content) {
                    //写个同步，防止多线程下的并发问题！
                    synchronized (syncObject) {
                        onSecondResult(code, content, null, refresh);
                    }
                }
            });
        }
    }

    private void onSecondResult(int code, String msg, String data, boolean refresh) {
        //fragment已经detach时直接返回
        if (!isAdded() || getActivity() == null) return;

        //如果异步解析网络返回的时候，加载的页面是不对的，界面已经更新过了，直接丢弃掉！
        if (load_page != PAGE_FROM && load_page != curr_page + 1) return;

        if (code == 0) {
            try {
                // The list is cleared only on a successful refresh, so a failed refresh keeps the
                // old rows on screen.
                if (refresh) datalist.clear();

                // An empty payload adds nothing and skips finishData. On a refresh this leaves the
                // list empty, which shows the empty-city message below.
                if (!TextUtils.isEmpty(data)) {
                    JSONArray jArr = new JSONArray(data);

                    for (int i = 0; i < jArr.length(); i++) {
                        JSONObject jObj = jArr.getJSONObject(i);

                        int tid = RegHelper.getJSONInt(jObj, "tid");
                        String name = RegHelper.getJSONString(jObj, "name");
                        String cover_url = RegHelper.getJSONString(jObj, "cover_url");
                        String distance = RegHelper.getJSONString(jObj, "distance");
                        String followers = RegHelper.getJSONString(jObj, "followers");
                        String followers_desc = RegHelper.getJSONString(jObj, "followers_desc");
                        String city_code = RegHelper.getJSONString(jObj, "city_code");
                        String city = RegHelper.getJSONString(jObj, "city");
                        String introduction = RegHelper.getJSONString(jObj, "introduction");

                        ItemData item = new ItemData(tid, name, cover_url, distance, followers, followers_desc, city_code, city, introduction);
                        datalist.add(item);
                    }
                    // Passes the number of rows in this page to the refresh layout.
                    refreshLayout.finishData(jArr.length());
                }
            } catch (Exception e) {
                e.printStackTrace();

                // A parse failure becomes error -1. The toast text depends on data: a null payload
                // gets the network-exception string, any other payload the JSON-exception string.
                code = -1;
                msg = getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        // The spinner is stopped for every result code, so the layout never stays stuck loading.
        if (refresh) {
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }

        // On success the empty-state layout is switched to the "no temples in this city" message,
        // with button id 2 meaning reset the filters. It is shown only when datalist is empty.
        if (code == 0) {
            networkImage.setBackgroundResource(R.drawable.ic_no_message);
            networkText.setText("很遗憾，当前城市还没有寺院！");
            networkBttn.setText("去看看其他城市寺院");
            netBttnClickId = 2;
            networkLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);

            // The adapter keeps a reference to datalist itself, so updateAdapter only needs to
            // trigger a redraw. A refresh also scrolls back to the top.
            if (mAdapter == null) {
                mAdapter = new ItemAdapter(LayoutInflater.from(baseActivity), datalist);
                listView.setAdapter(mAdapter);
            } else {
                mAdapter.updateAdapter(datalist);
                if (refresh) listView.setSelection(0);
            }

            // curr_page advances only on success, so a failed load-more asks for the same page
            // next time.
            curr_page = load_page;
        } else if (code == 2) {
            // Code 2 clears the stored user and opens login; the list is left as it was.
            appDefault.setUserData(null);

            Intent intent = new Intent(baseActivity, LoginPage.class);
            startActivity(intent);
        } else {
            Toast.makeText(baseActivity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLocationChanged(int error, double longitude, double latitude, String addr) {
        // The coordinates are stored even when error is non-zero. Both branches refresh; only the
        // label differs, the address on success and "全部" otherwise.
        appDefault.setLocationData(longitude, latitude);

        if (error == 0) {
            locationText.setText(addr);
            refreshLayout.startRefresh();
        } else {
            locationText.setText("全部");
            refreshLayout.startRefresh();
        }
    }

    /**
     * Renders rows from the same list object as datalist, so appending to datalist changes what
     * getCount returns.
     */
    class ItemAdapter extends BaseAdapter {
        LayoutInflater mInflater;
        List<ItemData> itemList;

        public ItemAdapter(LayoutInflater mInflater, List<ItemData> itemList) {
            this.mInflater = mInflater;
            this.itemList = itemList;
        }

        public void updateAdapter(List<ItemData> itemList) {
            this.itemList = itemList;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int position) {
            return itemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id; rows have no stable ids.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Reuses the recycled row view when one is given; the child views are still looked up
            // on every call.
            if (view == null) {
                view = mInflater.inflate(R.layout.item_buddhism_school, null);
            }

            ImageView itemImage = (ImageView) view.findViewById(R.id.itemImage);
            TextView numberText = (TextView) view.findViewById(R.id.numberText);
            TextView nameText = (TextView) view.findViewById(R.id.nameText);
            TextView areaText = (TextView) view.findViewById(R.id.areaText);
            TextView contentText = (TextView) view.findViewById(R.id.contentText);

            final ItemData data = itemList.get(position);
            // Loads the cover image from its URL and shows the default image resource passed here.
            TCUtils.showSquarepicWithUrl(baseActivity, itemImage, data.cover_url, R.drawable.image_default_video);
            numberText.setText(data.followers_desc);
            nameText.setText(data.name);
            areaText.setText(data.distance);
            contentText.setText(data.introduction.trim());

            // The listener captures this row's data, so tapping opens the detail page for that
            // temple's tid.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(baseActivity, BuddhismDeatilsPage.class);
                    intent.putExtra("tid", data.tid);
                    startActivity(intent);
                }
            });

            return view;
        }
    }

    /**
     * One parsed temple row. The fields keep the JSON key names, and all are strings except tid.
     */
    class ItemData {
        int tid;
        String name;
        String cover_url;
        String distance;
        String followers;
        String followers_desc;
        String city_code;
        String city;
        String introduction;

        public ItemData(int tid, String name, String cover_url, String distance, String followers, String followers_desc, String city_code, String city, String introduction) {
            this.tid = tid;
            this.name = name;
            this.cover_url = cover_url;
            this.distance = distance;
            this.followers = followers;
            this.followers_desc = followers_desc;
            this.city_code = city_code;
            this.city = city;
            this.introduction = introduction;
        }
    }

    class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //在fragment的APP中，传递透传参数处理
            if (intent.getAction().equals(App.MESSAGE_UDERDATA_FRAGMENT_DATA)) {
                String fragmentId = intent.getStringExtra("fragmentId");
                String pageId = intent.getStringExtra("pageId");

                if ("MainMenu".equals(fragmentId) && "menu_second".equals(pageId)) {
                    if (networkLayout.getVisibility() == View.VISIBLE) networkLayout.setVisibility(View.GONE);

                    if (city_cid > 0) {
                        refreshLayout.startRefresh();
                    } else if (appDefault.getLatitudeData() > 0) {
                        refreshLayout.startRefresh();
                    } else if (TCLocationHelper.checkLocationPermission(baseActivity)) {
                        //获取定位
                        if (!TCLocationHelper.getMyLocation(FragmentSecondView.this, "开启定位\n可获得更精确的附近寺院", new TCLocationHelper.OnLocationListener() {
                            @Override
                            public void onLocationChanged(int error, double longitude, double latitude, String addr) {
                                appDefault.setLocationData(longitude, latitude);

                                if (error == 0) {
                                    locationText.setText(addr);
                                    refreshLayout.startRefresh();
                                } else {
                                    locationText.setText("全部");
                                    refreshLayout.startRefresh();
                                }
                            }
                        })) {
                            locationText.setText("全部");
                            refreshLayout.startRefresh();
                        }
                    } else {
                        locationText.setText("全部");
                        refreshLayout.startRefresh();
                    }
                }
            }

            //切换账号之后的透传参数
            if (intent.getAction().equals(App.MESSAGE_TOKEN_CHANGED)) {
                // Reloads from the first page after an account change, since results can depend on
                // the user.
                refreshLayout.startRefresh();
            }

            //点击选择城市返回的当前城市
            if (intent.getAction().equals("BUDDHISM_AREA_CITY")) {
                // Picking a city clears the sort and join_hands filters. Only a positive cid is
                // saved in App, so "全部" (cid 0) is not kept for the next onCreateView.
                join_hands = -1;
                order = 0;
                city_cid = intent.getExtras().getInt("city_cid");
                String city_name = intent.getExtras().getString("city_name");

                locationText.setText(city_name);
                if (city_cid > 0) appDefault.setSelectCityData(city_cid, city_name);
                refreshLayout.startRefresh();
            }
        }
    }
}
