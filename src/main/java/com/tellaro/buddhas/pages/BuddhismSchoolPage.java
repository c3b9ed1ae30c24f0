/*
 * Shows a paged list of temples fetched by POST from the server. The list is filtered by a chosen
 * city id when one is set, and otherwise by the device's stored coordinates. A reload can start
 * from the stored city in onCreate, a location fix, a permission grant, a city or login result, or
 * the retry button; the refresh layout's onRefresh and onLoadMore callbacks both go through
 * getBuddhismData. That method sets load_page, cancels any pending request and posts a new one,
 * whose callbacks hand the reply to onBuddhismResult, which fills datalist, redraws the adapter
 * and advances curr_page only on success. syncObject guards this shared paging state between the
 * request side and the callbacks.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.content.pm.PackageManager;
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

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.dialog.PopWinMenu;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tencent.logic.TCLocationHelper;
import com.tellaro.buddhas.tools.StatuMenu;
import com.tellaro.buddhas.utils.RegHelper;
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
 * Activity that also receives location callbacks through onLocationChanged, passing itself as both
 * context and listener to TCLocationHelper.getMyLocation.
 */
public class BuddhismSchoolPage extends BaseActivity implements TCLocationHelper.OnLocationListener {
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
    TextView networkBttn = null;

    /**
     * Pages count from PAGE_FROM (1), and load_page and curr_page start one below it at 0, meaning
     * nothing is loaded yet. load_page is the page just requested and curr_page the last page
     * applied; after a successful refresh curr_page is 1, so the next load-more asks for page 2.
     */
    int PAGE_FROM = 1, load_page = PAGE_FROM - 1, curr_page = PAGE_FROM - 1, PAGE_SIZE = 10;
    List<StatuMenu> statulist = null;
    StatuMenu menuSelected = null;
    List<ItemData> datalist = null;
    ItemAdapter mAdapter = null;
    /**
     * Selected city id. A value above 0 sends that city with zero coordinates and stops location
     * updates from reloading the list, while 0 or less means no city is chosen and coordinates are
     * sent instead.
     */
    int city_cid = 0;
    App appDefault = null;
    /**
     * Lock taken both by the request side and by the HTTP callbacks, so load_page, curr_page,
     * mDisposable and datalist change under one monitor.
     */
    Object syncObject;
    /**
     * Handle of the request in flight, disposed before each new request and in onDestroy.
     */
    Disposable mDisposable;
    /**
     * Built on first use in setPopuWindow and reused for later taps.
     */
    PopWinMenu popWinShare = null;

    /**
     * Request codes matched in onActivityResult: REQUEST_LOGIN is used after a reply code of 2,
     * and REQUEST_CITY by the location row.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_CITY = 2;

    /**
     * Binds views and listeners and builds the menu, then picks the first load source: a stored
     * city, a location fix or the all-cities fallback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buddhism_school_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        // The lock and the list exist before any listener can start a request.
        syncObject = new Object();
        datalist = new ArrayList<>();
        appDefault = (App)getApplication();

        ImageView backImage = (ImageView)findViewById(R.id.appBack);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView titleText = (TextView)findViewById(R.id.appTitle);
        titleText.setText("佛门禅院");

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
        networkBttn = (TextView)findViewById(R.id.networkBttn);

        // Menu entries for the dropdown; OnItemClickListener branches on their ids 1 and 2.
        statulist = new ArrayList<>();
        statulist.add(new StatuMenu(1, "我的关注"));
        statulist.add(new StatuMenu(2, "寺院加入"));

        followLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPopuWindow(followLayout);
            }
        });
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BuddhismSchoolPage.this, BuddhismAreaPage.class);
                startActivityForResult(intent, REQUEST_CITY);
            }
        });
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BuddhismSchoolPage.this, BuddhismSearchPage.class);
                startActivity(intent);
            }
        });
        // Pull-down reloads from the first page and pull-up appends the next page, both through
        // getBuddhismData.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                getBuddhismData(true);
            }

            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                getBuddhismData(false);
            }
        });
        LoadingHView headerView = new LoadingHView(this);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);
        LoadingView bottomView = new LoadingView(this);
        refreshLayout.setBottomView(bottomView);
        // The retry button on the offline panel restarts loading through the refresh layout.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.startRefresh();
            }
        });

        // 取地理位置
        city_cid = appDefault.getSelectCityCidData();
        // A city chosen earlier and kept by App is shown and loaded at once, without waiting for a
        // location.
        if(city_cid > 0) {
            locationText.setText(appDefault.getSelectCityNameData());
            refreshLayout.startRefresh();
        }
        // Location is requested only when permission is already held. Without it, a page with no
        // stored city loads nothing here, and onRequestPermissionsResult handles request code 1.
        if(TCLocationHelper.checkLocationPermission(this)) {
            // When getMyLocation returns false and no city is stored, the label falls back to all
            // cities (全部) and the list loads with the stored coordinates, since city stays 0 or
            // below.
            if(!TCLocationHelper.getMyLocation(this, "开启定位\n可获得更精确的附近寺院", this)) {
                if(city_cid <= 0) {
                    locationText.setText("全部");
                    refreshLayout.startRefresh();
                }
            }
        }
    }

    /**
     * Opens the follow/join dropdown under the given view. The popup and its focus listener are
     * created only once, so later calls just show and update the same window.
     */
    private void setPopuWindow(View v) {
        if (null == popWinShare) {
            OnItemClickListener itemClickListener = new OnItemClickListener();
            // 自定义弹框
            popWinShare = new PopWinMenu(this, statulist, itemClickListener);
            // 监听窗口的焦点事件，点击窗口外面则取消显示
            popWinShare.getContentView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        popWinShare.dismiss();
                    }
                }
            });
        }
        // 设置默认获取焦点
        popWinShare.setFocusable(true);
        // 以某个控件的x和y的偏移量位置开始显示窗口
        popWinShare.showAsDropDown(v, 0, 0);
        // 如果窗口存在，则更新
        popWinShare.update();
    }

    /**
     * Requests the first page when refresh is true, or the page after curr_page otherwise. Each
     * call ends the matching refresh or load-more spinner, either here when offline or later in
     * onBuddhismResult.
     */
    private void getBuddhismData(final boolean refresh){
        // The offline panel is toggled only while the list is empty. With rows already shown, an
        // offline request only closes the spinner and returns.
        if(datalist.size() <= 0) {
            networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        }
        if(!RegHelper.isNetwork(this)){
            if (refresh) {
                refreshLayout.finishRefreshing();
            } else {
                refreshLayout.finishLoadmore();
            }
            return;
        }
        // The callbacks take the same lock before touching state, so load_page and mDisposable
        // stay consistent with them.
        synchronized (syncObject) {
            // Disposing the previous request means a refresh started during a load-more replaces
            // it instead of racing it.
            if(mDisposable != null){
                mDisposable.dispose();
            }

            // Example: with curr_page 2, load-more asks for page 3 and refresh asks for page 1;
            // curr_page itself changes only after a successful result.
            load_page = refresh ? PAGE_FROM : curr_page + 1;
            JSONObject objData = new JSONObject();
            try {
                // A chosen city sends coordinates of 0.0 along with its id; otherwise the stored
                // coordinates are sent with city 0 or below.
                objData.put("longitude", city_cid > 0 ? 0.0 : appDefault.getLongitudeData());
                objData.put("latitude", city_cid > 0 ? 0.0 : appDefault.getLatitudeData());
                objData.put("keywords", "");
                objData.put("city", city_cid);
                objData.put("page", load_page);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both callbacks run onBuddhismResult under the lock, with data null on failure, so
            // success and failure share one exit path.
            mDisposable = HttpRequest.getInstance().executePost(false, "/api.php?c=Faxian&a=templeList", objData, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(final int code, final String msg, final String data) {
                    synchronized (syncObject) {
                        onBuddhismResult(code, msg, data, refresh);
                    }
                }
                @Override
                public void onHttpFail(final int code, final String msg) {
                    synchronized (syncObject) {
                        onBuddhismResult(code, msg, null, refresh);
                    }
                }
            });
        }
    }

    /**
     * Applies one server reply. On code 0 it parses the array, replaces or extends datalist and
     * advances curr_page; any other code, or a parse error turned into -1, shows msg as a toast
     * and leaves the page state as it was.
     */
    private void onBuddhismResult(int code, String msg, String data, final boolean refresh){
        // Replies are dropped when load_page is neither the first page nor the one after
        // curr_page. For example, load_page 3 with curr_page 1 fails both tests, so nothing
        // changes, not even the spinner.
        if(load_page != PAGE_FROM && load_page != curr_page + 1){
            return;
        }
        if(code == 0) {
            try {
                // Rows are collected here first, so clear and addAll run only after the whole
                // array has been read.
                List<ItemData> parsed = new ArrayList<>();
                // The list payload is a JSON array of temple objects, and data is null on the
                // failure path.
                if(!TextUtils.isEmpty(data)) {
                    JSONArray array = new JSONArray(data);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);

                        int tid = RegHelper.getJSONInt(obj, "tid");
                        String name = RegHelper.getJSONString(obj, "name");
                        String cover_url = RegHelper.getJSONString(obj, "cover_url");
                        String distance = RegHelper.getJSONString(obj, "distance");
                        String followers = RegHelper.getJSONString(obj, "followers");
                        String followers_desc = RegHelper.getJSONString(obj, "followers_desc");
                        String city_code = RegHelper.getJSONString(obj, "city_code");
                        String city = RegHelper.getJSONString(obj, "city");
                        String introduction = RegHelper.getJSONString(obj, "introduction");

                        parsed.add(new ItemData(tid, name, cover_url, distance, followers, followers_desc, city_code, city, introduction));
                    }
                    // Passes the number of rows received to the refresh layout; this is skipped
                    // when the payload is empty.
                    refreshLayout.finishData(array.length());
                }
                // A refresh replaces the list and a load-more appends to it, so an empty
                // successful reply to a refresh leaves the list empty.
                if(refresh) {
                    datalist.clear();
                }
                datalist.addAll(parsed);
            } catch (Exception e) {
                e.printStackTrace();
                code = -1;
                // A parse error with a null payload is reported as a network problem; anything
                // else is reported as bad JSON. Either way code becomes -1, so the list and
                // curr_page stay unchanged.
                int resId = data == null ? R.string.network_exception : R.string.json_exception;
                msg = getResources().getString(resId);
            }
        }
        // Past the page check, the spinner for the kind of request made is closed on every path,
        // success or failure.
        if (refresh) {
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }
        if (code == 0) {
            // The empty panel shows only when no rows remain, and its text depends on whether a
            // city filter is set.
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText(city_cid > 0 ? "当前城市暂无寺院" : "本地暂无寺院");

            // The adapter is created once with a reference to datalist; later replies pass it the
            // same list and ask it to redraw.
            if (mAdapter == null) {
                mAdapter = new ItemAdapter(LayoutInflater.from(this), datalist);
                listView.setAdapter(mAdapter);
            } else {
                mAdapter.updateAdapter(datalist);
            }
            // curr_page advances only here, so a failed load-more asks for the same page again
            // next time.
            curr_page = load_page;
        }
        else {
            // 重新登录
            if(code == 2) {
                appDefault.setUserData(null);
                Intent intent = new Intent(this, LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
            doToast(msg);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending request under the lock before the activity is torn down.
        synchronized (syncObject) {
            if(mDisposable != null){
                mDisposable.dispose();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Login reloads the list only when it returns RESULT_OK with an intent.
        if(requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && data != null) {
            refreshLayout.startRefresh();
        }
        // A city pick needs the area flag set. Its id and name then replace the current filter and
        // are saved in App for later visits, and the list reloads.
        if(requestCode == REQUEST_CITY && resultCode == RESULT_OK) {
            if(data != null && data.getBooleanExtra("area", false)) {
                city_cid = data.getExtras().getInt("city_cid");
                String cityName = data.getExtras().getString("city_name");
                locationText.setText(cityName);
                appDefault.setSelectCityData(city_cid, cityName);
                refreshLayout.startRefresh();
            }
        }
    }

    /**
     * For request code 1 with a first grant, location is requested again. If getMyLocation returns
     * false, the list shows all cities and reloads whatever city is stored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if(!TCLocationHelper.getMyLocation(this, "开启定位\n可获得更精确的地理位置", this)) {
                locationText.setText("全部");
                refreshLayout.startRefresh();
            }
        }
    }

    /**
     * Coordinates are always stored, but the label and a reload follow only when no city is
     * chosen. Status 0 shows the address, any other status falls back to all cities (全部), and both
     * cases reload.
     */
    @Override
    public void onLocationChanged(int status, double latitude, double longitude, String address) {
        appDefault.setLocationData(latitude, longitude);
        if(city_cid <= 0) {
            if(status == 0) {
                locationText.setText(address);
                refreshLayout.startRefresh();
            }
            else {
                locationText.setText("全部");
                refreshLayout.startRefresh();
            }
        }
    }

    /**
     * Row data read from one temple object in the list reply; tid is passed to the detail page,
     * and the text fields come from RegHelper.getJSONString.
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
        public ItemData(int id, String name, String cover_url, String distance, String followers, String followers_desc, String city_code, String city, String introduction) {
            this.tid = id;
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

    /**
     * List adapter that holds the list by reference, not a copy, so changes to datalist appear
     * after notifyDataSetChanged.
     */
    class ItemAdapter extends BaseAdapter {

        LayoutInflater mInflater;
        List<ItemData> templeList;

        public ItemAdapter(LayoutInflater mInflater, List<ItemData> templeList) {
            this.mInflater = mInflater;
            this.templeList = templeList;
        }

        public void updateAdapter(List<ItemData> templeList) {
            this.templeList = templeList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return templeList.size();
        }

        @Override
        public Object getItem(final int position) {
            return templeList.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // The row position doubles as the id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // A recycled row is reused, and only a null convertView is inflated; the child views
            // are still looked up on every bind.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_buddhism_school, null);
            }
            ImageView itemImage = (ImageView)convertView.findViewById(R.id.itemImage);
            TextView numberText = (TextView)convertView.findViewById(R.id.numberText);
            TextView nameText = (TextView)convertView.findViewById(R.id.nameText);
            TextView areaText = (TextView)convertView.findViewById(R.id.areaText);
            TextView contentText = (TextView)convertView.findViewById(R.id.contentText);

            ItemData data = templeList.get(position);
            // Loads the cover into the square image view, with image_default_video passed as the
            // default image.
            TCUtils.showSquarepicWithUrl(BuddhismSchoolPage.this, itemImage, data.cover_url, R.drawable.image_default_video);
            numberText.setText(data.followers_desc);
            nameText.setText(data.name);
            // The distance string is shown in the area slot.
            areaText.setText(data.distance);
            contentText.setText(data.introduction);

            // A new click listener is set on every bind, so a recycled row always opens the detail
            // page for the temple it now shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(BuddhismSchoolPage.this, BuddhismDeatilsPage.class);
                    intent.putExtra("tid", data.tid);
                    startActivity(intent);
                }
            });
            return convertView;
        }
    }

    /**
     * Handles dropdown taps: it stores the chosen entry and closes the popup. With a logged-in
     * user it opens the follow page for id 1 or the join page for id 2; with no user it opens
     * login without a request code, so nothing reloads on return.
     */
    class OnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View convertView, int position,
                                long id) {
            menuSelected = statulist.get(position);
            popWinShare.dismiss();
            if(menuSelected != null) {
                App appDefault = (App)getApplication();
                if(appDefault.getUserData() == null) {
                    Intent intent = new Intent(BuddhismSchoolPage.this, LoginPage.class);
                    startActivity(intent);
                }
                else {
                    if(menuSelected.id == 1) {
                        Intent intent = new Intent(BuddhismSchoolPage.this, BuddhismFollowPage.class);
                        startActivity(intent);
                    }
                    else if(menuSelected.id == 2) {
                        Intent intent = new Intent(BuddhismSchoolPage.this, BuddhismJoinPage.class);
                        startActivity(intent);
                    }
                }
            }
        }
    }
}
