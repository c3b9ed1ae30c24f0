/*
 * Shows a paged, filterable list of temples fetched by HTTP POST, with the current location or a
 * chosen city as the main filter. Location lookup, permission callbacks, broadcasts and the
 * drop-down menu only change the filter fields (city_cid, order, join_hands) and the location
 * label, then ask the refresh layout to reload. Its refresh and load-more callbacks call
 * getSecondData, which posts the filters and page number. onSecondResult parses the reply into the
 * shared datalist and updates the list and the empty-state panel. The request handle and the
 * result handling share one lock, so an older request is disposed before a newer one starts.
 */
package com.tellaro.buddhas.pages;

import android.Manifest;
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
import com.tellaro.buddhas.BaseActivity;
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

/**
 * Activity that also receives location results from TCLocationHelper and permission results from
 * EasyPermissions, and so is passed as the listener for both.
 */
public class TempleListPage extends BaseActivity implements
        TCLocationHelper.OnLocationListener,
        EasyPermissions.PermissionCallbacks{
    public static final int RC_LOCATION_PERM = 1019;
    App appDefault = null;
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
    /**
     * Chooses what networkBttn does. With 1 it just reloads (network-error panel). With 2 it first
     * clears every filter (empty-result panel).
     */
    int netBttnClickId = 1;
    /**
     * Lock that guards mDisposable and the result handling. getSecondData, both HTTP callbacks and
     * onDestroy all take it.
     */
    Object syncObject = null;
    /**
     * First page number sent to the server. load_page and curr_page start one below it, so 0 means
     * no page has loaded yet.
     */
    int PAGE_FROM = 1;
    /**
     * Page of the request in flight. It is set just before each POST and is checked again when the
     * reply arrives.
     */
    int load_page = PAGE_FROM - 1;
    /**
     * Last page that loaded successfully. Load-more asks for curr_page + 1, so a failed load-more
     * retries the same page.
     */
    int curr_page = PAGE_FROM - 1;
    int PAGE_SIZE = 10;
    List<StatuMenu> statulist = null;
    StatuMenu menuSelected = null;
    List<ItemData> datalist = null;
    ItemAdapter mAdapter = null;
    /**
     * City filter sent as "city". It is seeded from the stored selection in onCreate, and a
     * positive value skips the location lookup when the page is reselected.
     */
    int city_cid = 0;
    int order = 0;
    /**
     * Sent as "join_hands". It starts at -1, and only menu entry 2 sets it to 1; a city pick or
     * the empty-state button puts it back to -1.
     */
    int join_hands = -1;
    /**
     * Handle of the pending POST. It is disposed before every new request and in onDestroy, so at
     * most one request is live.
     */
    Disposable mDisposable = null;
    /**
     * Drop-down menu, built lazily on first use and then reused.
     */
    PopWinMenu popWinShare = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.temple_list_page);

        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        appDefault = (App)getApplication();

        // The receiver is registered before any load starts, so a city pick or token change made
        // from other screens reaches this page. onDestroy unregisters it.
        mReceiver = new BaseBroadcastReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(App.MESSAGE_UDERDATA_FRAGMENT_DATA);
        mFilter.addAction(App.MESSAGE_TOKEN_CHANGED);
        mFilter.addAction("BUDDHISM_AREA_CITY");
        registerReceiver(mReceiver, mFilter);

        // Created before any request can run, since getSecondData and onDestroy lock on it without
        // a null check.
        syncObject = new Object();

        datalist = new ArrayList<ItemData>();

        ImageView appBack = (ImageView)findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        TextView appTitle = (TextView)findViewById(R.id.appTitle);
        appTitle.setText("寺院");

        locationLayout = (LinearLayout)findViewById(R.id.locationLayout);
        locationText = (TextView)findViewById(R.id.locationText);

        followLayout = (LinearLayout)findViewById(R.id.followLayout);
        searchLayout = (LinearLayout)findViewById(R.id.searchLayout);
        refreshLayout = (TwinklingRefreshLayout)findViewById(R.id.refreshLayout);
        listView = (ListView)findViewById(R.id.listView);
        loadImage = (ImageView)findViewById(R.id.loadImage);
        dataLayout = (LinearLayout)findViewById(R.id.dataLayout);
        dataText = (TextView)findViewById(R.id.dataText);
        networkLayout = (LinearLayout)findViewById(R.id.networkLayout);
        networkImage = (ImageView)findViewById(R.id.networkImage);
        networkText = (TextView)findViewById(R.id.networkText);
        networkBttn = (TextView)findViewById(R.id.networkBttn);

        // The numeric ids, not the list order, decide what OnItemClickListener does. The menu
        // shows them in the order 1, 5, 4, 6, 2, 3.
        statulist = new ArrayList<StatuMenu>();
        statulist.add(new StatuMenu(1, "我的关注"));
        statulist.add(new StatuMenu(5, "全部寺院"));
        statulist.add(new StatuMenu(4, "按距离"));
        statulist.add(new StatuMenu(6, "按关注人数"));
        statulist.add(new StatuMenu(2, "可接受供养"));
        statulist.add(new StatuMenu(3, "寺院加入"));


        followLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.onUmengEvent(TempleListPage.this, "temple_more");
                setPopuWindow(followLayout);
            }
        });

        locationLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.onUmengEvent(TempleListPage.this, "temple_whole_country");
                Intent intent = new Intent(TempleListPage.this, BuddhismAreaPage.class);
                startActivity(intent);
            }
        });

        searchLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.onUmengEvent(TempleListPage.this, "temple_search_box");
				Intent intent = new Intent(TempleListPage.this, BuddhismSearchPage.class);
                startActivity(intent);
            }
        });

        // These callbacks are the only callers of getSecondData. true restarts at PAGE_FROM, and
        // false asks for the next page.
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
        LoadingHView mHview = new LoadingHView(this);
        refreshLayout.setHeaderView(mHview);
        refreshLayout.setFloatRefresh(false);

        LoadingView mFview = new LoadingView(this);
        refreshLayout.setBottomView(mFview);

        // With id 2 (no temples found), the city, order and join_hands filters and the label are
        // reset first, so the reload asks for everything. With id 1 it retries with the current
        // filters.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(netBttnClickId==2){
                    city_cid = 0;
                    order = 0;
                    join_hands = -1;
                    locationText.setText("全部");
                }
                refreshLayout.startRefresh();
            }
        });

        // The stored city must be read before LocationTask, because LocationTask can start the
        // first load at once.
        city_cid = appDefault.getSelectCityCidData();
        LocationTask();
    }

    /**
     * EasyPermissions calls this method again once the permission is granted, which is why
     * onPermissionsGranted is empty.
     */
    @AfterPermissionGranted(RC_LOCATION_PERM)
    private void LocationTask() {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // A false return means no lookup was started, so the list loads at once with the
            // fallback label. When it returns true, the load waits for onLocationChanged.
            if(!TCLocationHelper.getMyLocation(this,
                    "开启定位\n可获得更精确的附近寺院", this)) {
                locationText.setText("全部");
                refreshLayout.startRefresh();
            }
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, "开启定位\n可获得更精确的附近寺院",
                    RC_LOCATION_PERM, perms);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    /**
     * The list still loads without location. The settings dialog is offered only when the user
     * chose never to be asked again.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        locationText.setText("全部");
        refreshLayout.startRefresh();

        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // Its result comes back through onActivityResult with DEFAULT_SETTINGS_REQ_CODE.
            new AppSettingsDialog.Builder(this)
                    .setTitle("权限")
                    .setRationale("定位权限被拒绝，去开通")
                    .setNegativeButton("取消")
                    .setPositiveButton("确认")
                    .build()
                    .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the system settings screen. A lookup is retried only if the permission is
        // now held.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            // Back from the app settings screen
            String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
            if (EasyPermissions.hasPermissions(this, perms)) {
                if(!TCLocationHelper.getMyLocation(this,
                        "开启定位\n可获得更精确的附近寺院", this)){
                    locationText.setText("全部");
                    refreshLayout.startRefresh();
                }
            }
        }
    }

    public void onDestroy(){
        super.onDestroy();
        // Disposing under the lock keeps a late reply from being handled while the activity is
        // being torn down.
        synchronized (syncObject){
            if(mDisposable!=null)
                mDisposable.dispose();
        }
        // Unregistering a receiver that is not registered throws, so the call is wrapped in try.
        try{
            if(mReceiver!=null)
                unregisterReceiver(mReceiver);
        }catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * Handles three actions: reselection of this page in the main menu, token changes, and a city
     * picked on the area page. Each ends by asking the refresh layout to reload.
     */
    class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if(intent.getAction().equals(App.MESSAGE_UDERDATA_FRAGMENT_DATA)){
                String  fragmentId = intent.getStringExtra("fragmentId");
                String pageId = intent.getStringExtra("pageId");
                // Only the main-menu tab "menu_second" acts here; other fragment or page ids are
                // ignored.
                if("MainMenu".equals(fragmentId) && "menu_second".equals(pageId)){
                    if(networkLayout.getVisibility()==View.VISIBLE)
                        networkLayout.setVisibility(View.GONE);
                    // Source of the filter, in order: a chosen city, then a stored positive
                    // latitude, then a fresh location lookup if permission is held. Without any of
                    // these it loads with the fallback label.
                    if(city_cid>0){
                        refreshLayout.startRefresh();
                    }else{
                        if(appDefault.getLatitudeData()>0){
                            refreshLayout.startRefresh();
                        }else {
                            if (TCLocationHelper.checkLocationPermission(getThisActivity())) {
                                if(!TCLocationHelper.getMyLocation(TempleListPage.this,
                                        "开启定位\n可获得更精确的附近寺院", new TCLocationHelper.OnLocationListener() {
                                            public void onLocationChanged(int result,
                                                                          double Latitude, double Longitude, String address) {
                                                // Coordinates are stored even when result is
                                                // non-zero, and the list reloads in both branches.
                                                appDefault.setLocationData(Latitude, Longitude);
                                                if (result == 0){
                                                    locationText.setText(address);
                                                    refreshLayout.startRefresh();
                                                }else{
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
                }
            }
            if(intent.getAction().equals(App.MESSAGE_TOKEN_CHANGED)){
                refreshLayout.startRefresh();
            }
            // A city pick clears order and join_hands, so the new city loads with the default
            // sorting. A city id of 0 is used for the request but not persisted to App.
            if(intent.getAction().equals("BUDDHISM_AREA_CITY")){
                join_hands = -1;
                order = 0;
                city_cid = intent.getExtras().getInt("city_cid");
                String cname =  intent.getExtras().getString("city_name");
                locationText.setText(cname);
                if(city_cid > 0){
                    appDefault.setSelectCityData(city_cid, cname);
                }
                refreshLayout.startRefresh();
            }
        }
    }

    /**
     * Maps the menu ids to actions. Ids 1 and 3 open another screen (LoginPage when no user is
     * stored), and 2, 4, 5 and 6 change a filter and reload.
     */
    class OnItemClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            menuSelected = statulist.get(position);
            // The menu is closed before the action runs, so a screen opened by ids 1 or 3 does not
            // appear under an open popup.
            popWinShare.dismiss();
            if(menuSelected != null){
                UserData userData = appDefault.getUserData();
                if(menuSelected.id == 1){
                    AppUtils.onUmengEvent(TempleListPage.this, "temple_more_attention");
                    if(userData == null) {
                        Intent intent = new Intent(TempleListPage.this, LoginPage.class);
                        startActivity(intent);
                    }else {
                        Intent intent = new Intent(TempleListPage.this, BuddhismFollowPage.class);
                        startActivity(intent);
                    }
                }else if(menuSelected.id == 2){
                    AppUtils.onUmengEvent(TempleListPage.this, "temple_more_support");
                    // Only join_hands changes here, so the current sort order is kept.
                    join_hands = 1;
                    refreshLayout.startRefresh();
                }else if(menuSelected.id == 3){
                    AppUtils.onUmengEvent(TempleListPage.this, "temple_more_join");
                    if(userData == null) {
                        Intent intent = new Intent(TempleListPage.this, LoginPage.class);
                        startActivity(intent);
                    }else {
						Intent intent = new Intent(TempleListPage.this, BuddhismJoinPage.class);
                        startActivity(intent);
                    }
                }else if(menuSelected.id == 4){
                    // Ids 4, 5 and 6 set order to 1, 0 and 2 and leave join_hands as it is. For
                    // example, entry 2 followed by entry 4 sends join_hands 1 with order 1.
                    order = 1;
                    refreshLayout.startRefresh();
                }else if(menuSelected.id == 5){
                    order = 0;
                    refreshLayout.startRefresh();
                }else if(menuSelected.id == 6){
                    order = 2;
                    refreshLayout.startRefresh();
                }
            }

        }
    }

    /**
     * The popup and its listeners are built once. Later calls only show it again under the anchor
     * view.
     */
    private void setPopuWindow(View view) {
        if(popWinShare==null){
            OnItemClickListener clickListener = new OnItemClickListener();
            popWinShare = new PopWinMenu(this, statulist, clickListener);
            // Losing focus closes the popup, so a tap elsewhere dismisses it. This works because
            // it is made focusable before being shown.
            popWinShare.getContentView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean hasFoucs) {
                    if (!hasFoucs) {
                        popWinShare.dismiss();
                    }
                }
            });
        }
        popWinShare.setFocusable(true);
        popWinShare.showAsDropDown(view, 0, 0);
        popWinShare.update();
    }

    /**
     * Posts the current filters for either page PAGE_FROM (refresh) or curr_page + 1 (load more).
     * Every path ends the matching spinner, either here when offline or in onSecondResult.
     */
    private void getSecondData(final boolean refresh){
        // While nothing is shown, the empty panel is switched to its network-error form with
        // button id 1. It is visible only when offline.
        if(datalist.size()<=0){
            networkImage.setBackgroundResource(R.drawable.ic_no_network);
            networkText.setText("网络出问题了～\n别着急刷新下试试喽");
            networkBttn.setText("刷新下试试");
            netBttnClickId=1;
            if(!RegHelper.isNetwork(this))
                networkLayout.setVisibility(View.VISIBLE);
            else
                networkLayout.setVisibility(View.GONE);
        }
        if(!RegHelper.isNetwork(this)){
            if (refresh) refreshLayout.finishRefreshing();
            else refreshLayout.finishLoadmore();
            return;
        }

        // Disposing the old request and setting load_page under the lock keeps a reply to the old
        // request from being paired with the new page number.
        synchronized (syncObject){
            if(mDisposable!=null)
                mDisposable.dispose();

            if(refresh)
                load_page = PAGE_FROM;
            else
                load_page = curr_page + 1;

            // A put failure is only logged, so the request can still go out with whatever fields
            // were added.
            JSONObject jsonData = new JSONObject();
            try{
                jsonData.put("longitude", appDefault.getLongitudeData());
                jsonData.put("latitude", appDefault.getLatitudeData());
                jsonData.put("city", city_cid);
                jsonData.put("order", order);
                jsonData.put("join_hands", join_hands);
                jsonData.put("page", load_page);
            }catch(Exception ex){ex.printStackTrace();}

            // Both callbacks take the same lock, so onSecondResult never runs at the same time as
            // getSecondData changing load_page or mDisposable.
            mDisposable = HttpRequest.getInstance().executePost(false, "/api.php?c=Faxian&a=templeList", jsonData, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int code,String msg,String result){
                    synchronized (syncObject) {
                        onSecondResult(code, msg, result, refresh);
                    }
                }

                @Override
                public void onHttpFail(int code,String msg){
                    synchronized (syncObject) {
                        onSecondResult(code, msg, null, refresh);
                    }
                }
            });
        }
    }

    /**
     * Handles a reply with code 0 as success, 2 as a signal to clear the stored user and open
     * LoginPage, and any other code as a toast of msg. It first drops replies whose load_page is
     * neither the first page nor the one after curr_page.
     */
    private void onSecondResult(int code,String msg,String result, boolean refresh){
        if(load_page!=PAGE_FROM && load_page!=curr_page+1)
            return;

        try{
            // Rows go into a temporary list first. A parse error in any element leaves datalist
            // untouched, because the clear and addAll come after the loop.
            List<ItemData> parsed = new ArrayList<ItemData>();
            if(code == 0 && !TextUtils.isEmpty(result)){
                JSONArray jsonArray = new JSONArray(result);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    int tid = RegHelper.getJSONInt(jsonObj, "tid");
                    String name = RegHelper.getJSONString(jsonObj, "name");
                    String cover_url = RegHelper.getJSONString(jsonObj, "cover_url");
                    String distance = RegHelper.getJSONString(jsonObj, "distance");
                    String followers = RegHelper.getJSONString(jsonObj, "followers");
                    String followers_desc = RegHelper.getJSONString(jsonObj, "followers_desc");
                    String city_code = RegHelper.getJSONString(jsonObj, "city_code");
                    String cname = RegHelper.getJSONString(jsonObj, "city");
                    String introduction = RegHelper.getJSONString(jsonObj, "introduction");
                    ItemData data = new ItemData(tid, name, cover_url,
                            distance, followers, followers_desc, city_code, cname, introduction);
                    parsed.add(data);
                }
                // Receives the number of rows in this reply, whether it was a refresh or a
                // load-more.
                refreshLayout.finishData(jsonArray.length());
            }
            // A refresh empties the list only once the reply parsed, so a failed refresh keeps the
            // rows already shown.
            if(code == 0 && refresh)
                datalist.clear();
            datalist.addAll(parsed);
        }catch(Exception ex){ex.printStackTrace();
            code=-1;
            if(result==null)
                msg = getResources().getString(R.string.network_exception);
            else
                msg = getResources().getString(R.string.json_exception);}

        // Runs on every path, including failures, so the spinner started by refresh or load-more
        // always stops.
        if(refresh)
            refreshLayout.finishRefreshing();
        else
            refreshLayout.finishLoadmore();

        // A successful but empty result turns the panel into the no-temples message with button id
        // 2. With data the panel is hidden.
        if(code == 0){
            networkImage.setBackgroundResource(R.drawable.ic_no_message);
            networkText.setText("很遗憾，当前城市还没有寺院！");
            networkBttn.setText("去看看其他城市寺院");
            netBttnClickId=2;
            if(datalist.size()<=0){
                networkLayout.setVisibility(View.VISIBLE);
            }else
                networkLayout.setVisibility(View.GONE);

            // The adapter keeps the same list instance as datalist, so updateAdapter only has to
            // notify the change. A refresh also scrolls back to the top.
            if(mAdapter==null){
                mAdapter = new ItemAdapter(LayoutInflater.from(this), datalist);
                listView.setAdapter(mAdapter);
            }else{
                mAdapter.updateAdapter(datalist);
                if(refresh)
                    listView.setSelection(0);
            }

            // The page counter moves forward only on success. For example, after page 1 has
            // loaded, a failed load-more for page 2 leaves curr_page at 1, so the next attempt
            // asks for page 2 again.
            curr_page = load_page;
        }else if(code == 2){
            // Code 2 clears the stored user before LoginPage opens.
            appDefault.setUserData(null);
            startActivity(new Intent(TempleListPage.this, LoginPage.class));
        }else
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Receives results of lookups started with this activity as the listener. Coordinates are
     * saved whatever the result, and a non-zero result falls back to the default label.
     */
    @Override
    public void onLocationChanged(int result, double Latitude, double Longitude, String address) {
        appDefault.setLocationData(Latitude, Longitude);
        if(result == 0){
            locationText.setText(address);
            refreshLayout.startRefresh();
        }else{
            locationText.setText("全部");
            refreshLayout.startRefresh();
        }
    }


    /**
     * Row adapter over the activity's datalist. Each row shows the cover image, the follower text,
     * the name, the distance and the trimmed introduction.
     */
    class ItemAdapter extends BaseAdapter {
        LayoutInflater mInflater = null;
        List<ItemData> datalist;

        public ItemAdapter(LayoutInflater mInflater, List<ItemData> datalist){
            this.mInflater = mInflater;
            this.datalist = datalist;
        }
        public void updateAdapter(List<ItemData> datalist){
            this.datalist = datalist;
            notifyDataSetChanged();
        }
        public int getCount(){
            return datalist.size();
        }

        public Object getItem(int position) {
            return datalist.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled rows are reused, but their child views are looked up again on every call.
            if (view==null) {
                view = mInflater.inflate(R.layout.item_buddhism_school, null);
            }

            ImageView itemImage = view.findViewById(R.id.itemImage);
            TextView numberText = view.findViewById(R.id.numberText);
            TextView nameText = view.findViewById(R.id.nameText);
            TextView areaText = view.findViewById(R.id.areaText);
            TextView contentText = view.findViewById(R.id.contentText);

            final ItemData data = datalist.get(position);
            TCUtils.showSquarepicWithUrl(TempleListPage.this, itemImage, data.cover_url, R.drawable.image_default_video);
            numberText.setText(data.followers_desc);
            nameText.setText(data.name);
            areaText.setText(data.distance);
            contentText.setText(data.introduction.trim());

            // The listener is replaced on every bind so a recycled row opens the temple it now
            // shows, passing its tid.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(TempleListPage.this, BuddhismDeatilsPage.class);
                    intent.putExtra("tid", data.tid);
                    startActivity(intent);
                }
            });
            return view;
        }
    }
    /**
     * Parsed fields of one temple row from the templeList reply.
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
        public ItemData(int tid, String name, String cover_url, String distance,
                        String followers, String followers_desc, String city_code,
                        String city, String introduction){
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

    public void onResume(){
        super.onResume();
        onVisibilityChangedToUser(true, false);
    }
    public void onPause(){
        super.onPause();
        onVisibilityChangedToUser(false, false);
    }
    /**
     * Reports page start and end to the analytics SDK under the class's simple name. onResume and
     * onPause are the callers.
     */
    public void onVisibilityChangedToUser(boolean isVisibleToUser, boolean isHappenedInCurrent){
        if (isVisibleToUser){
            MobclickAgent.onPageStart(getClass().getSimpleName());
        }else{
            MobclickAgent.onPageEnd(getClass().getSimpleName());
        }
    }
}
