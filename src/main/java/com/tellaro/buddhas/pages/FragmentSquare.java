/*
 * Shows a row of live-stream categories above a paged, pull-to-refresh grid of live and replay
 * entries, and opens the player for a tapped entry. initData asks the server for the category
 * list. onMenuResult then picks the selected typeid, builds the visible menu and calls
 * getSquareData. onSquareResult parses that response into datalist, which is the same list
 * instance the grid adapter holds. Pull-down, a menu tap or a login result reload page 1, while
 * pull-up requests curr_page + 1, with load_page and curr_page guarded by syncObject. A broadcast
 * receiver registered in initViews and unregistered in onDestroy patches viewer counts in the
 * loaded list or drops entries from it.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.ScrollAbleFragment;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.LiveInfo;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.utils.ToastUtils;
import com.tellaro.buddhas.widget.AutoTextView;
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
 * initViews must run before initData, because it creates datalist, menulist, syncObject and the
 * views that the network callbacks touch.
 */
public class FragmentSquare extends ScrollAbleFragment{
    /**
     * Request code matched in onActivityResult; any result for it starts a refresh, whatever the
     * resultCode.
     */
    private static final int REQUEST_LOGIN = 1;
    Activity baseActivity = null;
    App appDefault = null;
    BaseBroadcastReceiver mReceiver = null;

    WrapGridView menuGridView = null;
    TwinklingRefreshLayout refreshLayout = null;
    GridView gridView = null;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    Disposable mDisposable;
    /**
     * Loaded live entries. SquareAdapter holds this same instance, so changes made here or by the
     * receiver reach the grid once notifyDataSetChanged runs.
     */
    List<LiveInfo> datalist = null;
    /**
     * Lock created in initViews. It serialises request setup in getSquareData (disposing the old
     * request, computing load_page) with applying a response in onSquareResult.
     */
    Object syncObject;
    SquareAdapter mAdapter = null;
    /**
     * Full category list from the last menu response; menu_catage holds the visible subset plus
     * any expand/collapse entry.
     */
    List<MenuObject> menulist = null;
    MenuAdapter menuAdapter = null;
    /**
     * Text of the last menu array applied; an identical response skips rebuilding the menu
     * adapter.
     */
    String menuJson = "";

    /**
     * Pages are numbered from PAGE_FROM. load_page is the page last requested and curr_page the
     * page last applied, and both start at 0 before any request.
     */
    int PAGE_FROM = 1;
    int load_page = PAGE_FROM - 1;
    int curr_page = PAGE_FROM - 1;
    int PAGE_SIZE = 10;
    /**
     * Category sent with each page request; 0 means none chosen yet, and menu entries with typeid
     * -1 are the expand/collapse toggle, not a category.
     */
    int typeid = 0;
    /**
     * Replaced in initViews by the real screen width; card and text sizes below are computed as n
     * * widthPixels / 750.
     */
    int widthPixels = 1080;
    /**
     * Set by a category tap before it starts the refresh, so the refresh listener skips a second
     * request; cleared when a page result is applied.
     */
    boolean menuChanged = false;
    /**
     * Menu entries currently shown. The same instance is given to MenuAdapter and rebuilt in place
     * by setMenuShow.
     */
    List<MenuObject> menu_catage = new ArrayList<>();

    public static FragmentSquare newInstance(int type) {
        FragmentSquare square = new FragmentSquare();
        square.setForceLoad(true, 1000);
        return square;
    }

    @Override
    public View getScrollableView() {
        return gridView;
    }

    @Override
    public void initVariables(Bundle savedInstanceState) {}

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mRoot = inflater.inflate(R.layout.fragment_square, null);
        baseActivity = getActivity();
        // Read before anything is sized, since setTextViewShow and the card layout both scale from
        // widthPixels.
        widthPixels = baseActivity.getResources().getDisplayMetrics().widthPixels;
        appDefault = (App) baseActivity.getApplication();
        syncObject = new Object();

        // Registered here and unregistered in onDestroy, so the two must stay paired; the receiver
        // only touches datalist when a broadcast arrives.
        mReceiver = new BaseBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(App.MESSAGE_UPDATE_LIVE_DATA);
        baseActivity.registerReceiver(mReceiver, intentFilter);

        datalist = new ArrayList<>();
        menulist = new ArrayList<>();
        menuGridView = (WrapGridView) mRoot.findViewById(R.id.menuGridView);
        refreshLayout = (TwinklingRefreshLayout) mRoot.findViewById(R.id.refreshLayout);
        gridView = (GridView) mRoot.findViewById(R.id.gridView);
        loadImage = (ImageView) mRoot.findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) mRoot.findViewById(R.id.dataLayout);
        dataText = (TextView) mRoot.findViewById(R.id.dataText);
        dataLayout.setBackgroundColor(baseActivity.getResources().getColor(R.color.font_base_white));
        networkLayout = (LinearLayout) mRoot.findViewById(R.id.networkLayout);
        networkBttn = (TextView) mRoot.findViewById(R.id.networkBttn);
        networkLayout.setBackgroundColor(baseActivity.getResources().getColor(R.color.font_base_white));

        refreshLayout.setHeaderView(new LoadingHView(baseActivity));
        refreshLayout.setFloatRefresh(false);
        refreshLayout.setBottomView(new LoadingView(baseActivity));
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {//下拉刷新
                // A category tap sets menuChanged and sends its own page-1 request, so a refresh
                // started by that tap does not send a duplicate.
                if(!menuChanged){
                    getSquareData(true);
                }
            }
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {//上拉加载
                getSquareData(false);
            }
        });
        // The retry button on the offline panel goes through the same refresh path as a pull-down.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshLayout.startRefresh();
            }
        });
        return mRoot;
    }

    @Override
    protected void initData() {
        // Only the menu is requested here; the first page load follows from onMenuResult once a
        // typeid is known.
        getMenuData();
    }

    /**
     * Handles a tap on a menu cell. For a category, isdefault is rewritten on the visible entries,
     * which are the same objects as in menulist, and the new typeid reloads page 1. For the toggle
     * (typeid -1), the menu is rebuilt expanded when the tapped title is the expand label and
     * collapsed otherwise.
     */
    private void setMenuSelected(MenuObject menuObject){
        if(menuObject.typeid != -1){
            for(MenuObject menu:menu_catage){
                menu.isdefault = menuObject.typeid == menu.typeid ? 1:0;
            }
            menuAdapter.updateMenuAdapter(menu_catage);

            typeid = menuObject.typeid;
            menuChanged = true;
            refreshLayout.startRefresh();
            getSquareData(true);
        } else {
            setMenuShow(menulist, menuObject.title.equals("展开"));
            menuAdapter.updateMenuAdapter(menu_catage);
        }
    }

    /**
     * 标题栏显示
     */
    private void setMenuShow(List<MenuObject> dataList, boolean isAll){
        menu_catage.clear();
        // With more than five entries, collapsed shows the first four plus a toggle. For example,
        // 8 entries give m0..m3 and the expand toggle (5 cells), while expanded gives m0..m3, the
        // collapse toggle, then m4..m7 (9 cells). Five or fewer entries are shown as they are,
        // with no toggle.
        if(dataList.size() > 5){
            for(int i=0;i<dataList.size();i++){
                MenuObject menuObject = dataList.get(i);
                if(i == 4 && menuObject.typeid != -1){
                    // 收起 is the collapse label and 展开 the expand label; setMenuSelected compares
                    // the tapped title against the expand label.
                    menu_catage.add(new MenuObject(-1, isAll ? "收起":"展开", 0));
                }
                if(!isAll && i >= 4){
                    break;
                }
                menu_catage.add(menuObject);
            }
        } else {
            menu_catage.addAll(dataList);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing mDisposable drops any page request still in flight when the fragment is
        // destroyed.
        baseActivity.unregisterReceiver(mReceiver);
        if(mDisposable != null)mDisposable.dispose();
    }

    public void getMenuData() {
        // Calls may arrive after the fragment is detached; without an attached activity nothing is
        // requested.
        if(!isAdded() || getActivity() == null)return;
        // Offline, no menu is requested, and since the first page load is chained from
        // onMenuResult, the grid waits for a refresh.
        if(!RegHelper.isNetwork(baseActivity)){
            Toast.makeText(baseActivity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("type", 1);
        } catch (Exception e){
            e.printStackTrace();
        }
        // Both callbacks funnel into onMenuResult; a failure passes its errno as the code and a
        // null body.
        HttpRequest.getInstance().executePost(false, "/api.php?c=Index&a=bannerData", object, new OnHttpResultListener(){
            @Override
            public void onHttpSuccess(int code, String msg, String json) {
                onMenuResult(code, msg, json);
            }
            @Override
            public void onHttpFail(int errno, String msg) {
                onMenuResult(errno, msg, null);
            }
        });
    }

    /**
     * Only code 0 changes the screen. Any other code, or a parse failure that sets code to -1,
     * leaves the old menu and grid in place even though menulist has already been cleared.
     */
    public void onMenuResult(int code, String msg, String json) {
        if(!isAdded() || getActivity() == null)return;
        String menuDataJson = "";
        menulist.clear();
        boolean isAll = false;
        if(code == 0){
            try {
                if(!TextUtils.isEmpty(json)){
                    JSONObject object = new JSONObject(json);
                    // The category array is read from the tag_live field, and its text is kept in
                    // menuDataJson so it can be compared with menuJson later.
                    menuDataJson = RegHelper.getJSONArrayText(object, "tag_live");
                    JSONArray array = new JSONArray(menuDataJson);
                    for(int i=0;i<array.length();i++){
                        JSONObject obj = array.getJSONObject(i);
                        int typeid = RegHelper.getJSONInt(obj, "typeid");
                        String title = RegHelper.getJSONString(obj, "title");
                        int isdefault = RegHelper.getJSONInt(obj, "isdefault");
                        MenuObject menuObject = new MenuObject(typeid, title, isdefault);
                        // On first load, when no typeid has been chosen yet, the server default
                        // is kept, and the fallback below selects the first entry if none is
                        // marked. When the current typeid sits at index 4 or later, the menu
                        // opens expanded so the selection stays visible.
                        if(this.typeid != 0 && this.typeid == typeid){
                            isAll = i >= 4;
                        }

                        menulist.add(menuObject);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The code is downgraded to -1 so the success block below is skipped.
                code = -1;
                msg = json == null ? getResources().getString(R.string.network_exception):
                        getResources().getString(R.string.json_exception);
            }
        }

        if(code == 0){
            menuGridView.setVisibility(menulist.size() > 0 ? View.VISIBLE : View.GONE);
            // Each entry flagged isdefault 1 overwrites typeid, so when several are flagged the
            // last one wins.
            boolean hasSelected = false;
            for(MenuObject menuObject:menulist){
                if(menuObject.isdefault == 1){
                    this.typeid = menuObject.typeid;
                    hasSelected = true;
                }
            }
            // When the server flags none, the first entry and any entry sharing its typeid become
            // selected. For example, typeids 7, 3, 7 with no flags select both 7s and typeid
            // becomes 7.
            if(!hasSelected && menulist.size() > 0){
                MenuObject firstMenu = menulist.get(0);
                for(MenuObject menuObject:menulist){
                    if(menuObject.typeid == firstMenu.typeid){
                        menuObject.isdefault = 1;
                        typeid = menuObject.typeid;
                    } else {
                        menuObject.isdefault = 0;
                    }
                }
            }
            // Rebuild only when the menu text changed; otherwise the adapter and its expanded or
            // collapsed state stay as they were.
            if(!menuDataJson.equals(menuJson) && menulist.size() > 0){
                menuJson = menuDataJson;
                setMenuShow(menulist, isAll);
                // Fewer than five entries fill that many columns, so 3 entries give 3 columns;
                // with more, the layout's column count is kept.
                if(menulist.size() < 5){
                    menuGridView.setNumColumns(menulist.size());
                }
                menuAdapter = new MenuAdapter(baseActivity, menu_catage);
                menuGridView.setAdapter(menuAdapter);
            }
            // Runs whether or not the menu was rebuilt, so every successful menu response reloads
            // page 1 for the current typeid.
            getSquareData(true);
        }
    }

    private void getSquareData(boolean isRefresh) {
        // Stamped before any guard, so it is updated even when no request is sent.
        lastRefreshTime = System.currentTimeMillis();
        if(!isAdded() || getActivity() == null)return;
        // The offline panel only replaces an empty grid; already loaded entries stay visible.
        if(datalist.size() <= 0){
            networkLayout.setVisibility(RegHelper.isNetwork(baseActivity) ? View.GONE:View.VISIBLE);
        }
        if(!RegHelper.isNetwork(baseActivity)){
            // Offline, the indicator matching this call, header or footer, is finished without
            // sending a request.
            if (isRefresh) {
                refreshLayout.finishRefreshing();
            } else {
                refreshLayout.finishLoadmore();}
            return;
        }
        synchronized (syncObject) {
            // Disposing the previous request means only the newest page or category request gets
            // applied, for example when a category tap lands during a load-more.
            if(mDisposable != null)mDisposable.dispose();
            // Refresh always asks for page 1, while load-more asks for the page after the last
            // applied one, so curr_page 3 gives load_page 4. A failed page leaves curr_page
            // unchanged, so the next load-more retries the same page.
            load_page = isRefresh ? PAGE_FROM : curr_page + 1;
            JSONObject object = new JSONObject();
            UserData mData = appDefault.getUserData();
            try {
                // Without stored user data, userid and token are sent as empty strings.
                object.put("userid", mData == null ? "":mData.getUserid());
                object.put("token", mData == null ? "":mData.getToken());
                object.put("typeid", typeid);
                object.put("page", load_page);
            } catch (Exception e){
                e.printStackTrace();
            }
            mDisposable = HttpRequest.getInstance().executePost(false, "/api.php?c=Index&a=tape", object, new OnHttpResultListener(){
                @Override
                public void onHttpSuccess(int code, String msg, String json) {
                    // Results are applied under the same lock as the request setup, so load_page
                    // cannot change while a response is being applied.
                    synchronized (syncObject) {
                        onSquareResult(code, msg, json, isRefresh);
                    }
                }
                @Override
                public void onHttpFail(int errno, String msg) {
                    synchronized (syncObject) {
                        onSquareResult(errno, msg, null, isRefresh);
                    }
                }
            });
        }
    }

    /**
     * Applies one page. On success a refresh replaces datalist and a load-more appends to it; in
     * every case the indicator is finished and menuChanged is cleared.
     */
    private void onSquareResult(int code, String msg, String json, boolean isRefresh) {
        if(!isAdded() || getActivity() == null)return;
        // Drops a result for a page that was already applied. For example, with curr_page 2 a
        // response for page 3 is accepted and sets curr_page to 3, after which a repeated delivery
        // for page 3 fails both tests (3 is neither 1 nor 4) and is ignored.
        if(!(load_page == PAGE_FROM || load_page == curr_page + 1))return;
        if(code == 0){
            try {
                if(isRefresh){
                    // Clearing happens only after a successful code, so a failed refresh keeps the
                    // old entries.
                    datalist.clear();
                }
                // The body is the bare entry array, so a successful refresh with an empty body
                // leaves the grid empty.
                if(!TextUtils.isEmpty(json)){
                    JSONArray array = new JSONArray(json);
                    for(int i=0;i<array.length();i++){
                        JSONObject obj = array.getJSONObject(i);
                        LiveInfo liveInfo = new LiveInfo(
                                RegHelper.getJSONInt(obj, "liveid"),
                                RegHelper.getJSONString(obj, "name"),
                                RegHelper.getJSONInt(obj, "uid"),
                                RegHelper.getJSONString(obj, "username"),
                                RegHelper.getJSONString(obj, "nickname"),
                                RegHelper.getJSONString(obj, "picurl"),
                                RegHelper.getJSONString(obj, "file_id"),
                                RegHelper.getJSONString(obj, "frontcover"),
                                RegHelper.getJSONInt(obj, "viewer_count"),
                                RegHelper.getJSONString(obj, "groupid"),
                                RegHelper.getJSONInt(obj, "type"),
                                RegHelper.getJSONString(obj, "location"),
                                RegHelper.getJSONString(obj, "play_url"),
                                RegHelper.getJSONString(obj, "create_time"),
                                RegHelper.getJSONString(obj, "guanchan_number"), RegHelper.getJSONInt(obj, "screen_mode")
                        );
                        datalist.add(liveInfo);
                    }
                    refreshLayout.finishData(array.length());
                }
            } catch (Exception e) {
                e.printStackTrace();
                code = -1;
                msg = json == null ? getResources().getString(R.string.network_exception):
                        getResources().getString(R.string.json_exception);
                // Entries parsed before the failure stay in datalist and are shown, and curr_page
                // is not advanced.
                Toast.makeText(baseActivity, msg, Toast.LENGTH_SHORT).show();
                if(mAdapter != null) mAdapter.updateAdapter(datalist);
            }
        }
        if (isRefresh) {
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }
        menuChanged = false;

        if(code == 0){
            // The no-data panel appears only after a successful load that leaves the list empty.
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE:View.VISIBLE);
            dataText.setText("暂无数据");
            // The grid adapter is created on the first successful page and reused afterwards.
            if(mAdapter == null){
                mAdapter = new SquareAdapter(LayoutInflater.from(baseActivity), datalist);
                gridView.setAdapter(mAdapter);
            } else
                mAdapter.updateAdapter(datalist);
            // curr_page advances only here, after a success.
            curr_page = load_page;
        } else if(code == 2){
            // Code 2 clears the stored user data, so later page requests send an empty userid and
            // token.
            appDefault.setUserData(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LOGIN) {
            refreshLayout.startRefresh();
        }
    }

    /**
     * Handles live-data broadcasts. An entry whose liveid matches is removed when live_type is 1;
     * otherwise its viewer count is replaced.
     */
    class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(App.MESSAGE_UPDATE_LIVE_DATA)) {
                int liveId = intent.getIntExtra("liveid", 0);
                int viewerCount = intent.getIntExtra("viewer_count", 0);
                int liveType = intent.getIntExtra("live_type", 0);
                // liveid 0 is what a missing extra yields, and it is ignored.
                if(liveId != 0 && datalist != null && datalist.size() > 0){
                    // Walking backwards means removing an entry does not shift the indexes still
                    // to be visited.
                    for(int i=datalist.size()-1;i>=0;i--){
                        LiveInfo liveInfo = datalist.get(i);
                        if(liveId == liveInfo.getLiveid()){
                            if(liveType == 1){
                                datalist.remove(liveInfo);
                            } else {
                                liveInfo.setViewer_count(viewerCount);
                            }
                        }
                    }
                    // The adapter shares datalist, so this call only makes the grid redraw.
                    mAdapter.updateAdapter(datalist);
                }
            }
        }
    }

    /**
     * The name gets 339*2*widthPixels/750 pixels, computed in integer math, minus the viewer text
     * width and a further 150. For example, 1080 gives 976, and a 100 px viewer text leaves 726.
     */
    private void setTextViewShow(TextView nameText, TextView viewerText, LiveInfo liveInfo){
        // Cleared first so the emptiness check below reflects this entry, not text left on a
        // recycled view.
        nameText.setText("");
        String viewerString = liveInfo.getViewer_count()+(liveInfo.getType() == 0 ? "人观看" : "人已看");
        viewerText.setText(viewerString);
        float viewerWidth = viewerText.getPaint().measureText(liveInfo.getViewer_count()+(liveInfo.getType() != 0 ? "人已看" : "人观看"));
        float limitWidth = 339 * 2 * widthPixels / 750 - (viewerWidth + 75*2);
        TextPaint textPaint = nameText.getPaint();
        float nameWidth = textPaint.measureText(liveInfo.getName());
        if (nameWidth <= limitWidth) {
            nameText.setText(liveInfo.getName());
        } else {
            // Keeps the shortest prefix whose width reaches the limit and appends an ellipsis; a
            // negative limit already matches at i = 0, giving just "...".
            for (int i = 0; i < liveInfo.getName().length(); i++) {
                if (textPaint.measureText(liveInfo.getName(), 0, i) >= limitWidth) {
                    nameText.setText(liveInfo.getName().substring(0, i) + "...");
                    break;
                }
            }
            // Nothing was set if no shorter prefix reaches the limit, because the loop never
            // measures the full name. The name is then cut by character count: 12 or fewer
            // characters are kept as they are, otherwise the first 11 plus an ellipsis.
            if (TextUtils.isEmpty(nameText.getText().toString())) {
                if (TextUtils.isEmpty(liveInfo.getName())) {
                    nameText.setText(liveInfo.getName());
                } else {
                    nameText.setText(liveInfo.getName().length() <= 12?liveInfo.getName():liveInfo.getName().substring(0, 11) + "...");
                }
            }
        }
    }

    private long mLastClickTime = 0;
    /**
     * Opens a tapped entry. Type 0 is live and needs a login; any other type opens the replay,
     * which also gets the entry's file_id.
     */
    private void setLivePlay(LiveInfo liveInfo){
        if(!RegHelper.isNetwork(baseActivity)){
            Toast.makeText(getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        if(liveInfo == null)return;
        // Taps within 1000 ms of the last recorded tap are ignored. The time is recorded even for
        // an ignored tap, so steady rapid tapping stays ignored, but a tap rejected for missing
        // login returns before recording.
        if (0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 1000){
            if(liveInfo.getType() == 0){
                if(!App.isAppLogin()){
                    ToastUtils.showShort(R.string.app_login_account);
                    return;
                }
                // Logs an analytics event for entering from this page before the player starts.
                AppUtils.onUmengEvent(getContext(), "live_entrance", "enter_name", "广场");
                startLivePlayerActivity(liveInfo.getLiveid(), liveInfo.getFrontcover(), liveInfo.getGroupid(), liveInfo.getPlay_url(), liveInfo.getScreen_mode());
            } else {
                AppUtils.onUmengEvent(getContext(), "live_playback", "enter_name", "广场");
                startLiveReplayActivity(liveInfo.getLiveid(), liveInfo.getFrontcover(), liveInfo.getGroupid(), liveInfo.getFile_id(), liveInfo.getPlay_url(), liveInfo.getScreen_mode());
            }
        }
        mLastClickTime = System.currentTimeMillis();
    }

    /**
     * Binds entries to cards. It holds the fragment's own datalist instance, so updateAdapter
     * mainly triggers notifyDataSetChanged.
     */
    class SquareAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<LiveInfo> datalist;
        int screenWidth;

        public SquareAdapter(LayoutInflater inflater, List<LiveInfo> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
            screenWidth = getResources().getDisplayMetrics().widthPixels;
        }

        public void updateAdapter(List<LiveInfo> datalist) {
            this.datalist = datalist;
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
            if(null == convertView) {
                holder = new ViewHolder();

                convertView = inflater.inflate(R.layout.item_fragment_square, null);
                holder.cardView = (CardView) convertView.findViewById(R.id.cardView);
                holder.coverImage = (ImageView) convertView.findViewById(R.id.coverImage);
                holder.liveStatusText = (TextView) convertView.findViewById(R.id.liveStatusText);
                holder.nameText = (TextView) convertView.findViewById(R.id.nameText);
                holder.viewsText = (TextView) convertView.findViewById(R.id.viewsText);
                // Cards scale with screen width, so 1080 px gives 482 x 339.
                holder.cardView.setLayoutParams(new LinearLayout.LayoutParams(335 * widthPixels / 750,
                        236 * widthPixels / 750));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final LiveInfo liveInfo = datalist.get(position);
            TCUtils.showSquarepicWithUrlFit(baseActivity, holder.coverImage, liveInfo.getFrontcover(), R.drawable.tencent_video_base_picture);
            holder.liveStatusText.setText(liveInfo.getType() == 0 ? "直播中" : "回放");
            setTextViewShow(holder.nameText, holder.viewsText, liveInfo);

            // The listener is set again on every bind, so a recycled view opens the entry now at
            // this position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setLivePlay(liveInfo);
                }
            });
            return convertView;
        }

        private class ViewHolder {
            CardView cardView;
            ImageView coverImage;
            TextView liveStatusText;
            TextView nameText;
            TextView viewsText;
        }
    }

    /**
     * Binds menu_catage entries to cells. getItem and getItemId return fixed values, and each cell
     * reaches its MenuObject through the list directly.
     */
    class MenuAdapter extends BaseAdapter{
        Context mContext;
        List<MenuObject> menulist;
        public MenuAdapter(Context mContext, List<MenuObject> menulist){
            this.mContext = mContext;
            this.menulist = menulist;
        }

        public void updateMenuAdapter(List<MenuObject> menulist){
            this.menulist = menulist;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return menulist.size();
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
        public View getView(int i, View view, ViewGroup viewGroup) {
            if(view==null){
                view = LayoutInflater.from(mContext).inflate(R.layout.item_menu_live, null);
            }
            LinearLayout menuLayout = (LinearLayout)view.findViewById(R.id.menuLayout);
            AutoTextView menuText = (AutoTextView) view.findViewById(R.id.menuText);
            ImageView imageView = (ImageView) view.findViewById(R.id.statuImage);
            final MenuObject menuObject = menulist.get(i);
            // A selected category uses the layout's selected state. The arrow image appears only
            // on the toggle, and it is selected when the toggle reads collapse.
            menuLayout.setSelected(menuObject.isdefault == 1);
            menuText.setText(menuObject.title);
            imageView.setVisibility(menuObject.typeid == -1 ? View.VISIBLE:View.GONE);
            imageView.setSelected(menuObject.title.equals("收起"));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setMenuSelected(menuObject);
                }
            });
            return view;
        }
    }

    /**
     * One menu cell: typeid -1 marks the expand/collapse toggle, and isdefault 1 marks the
     * selected category.
     */
    class MenuObject{
        int typeid;
        String title;
        int isdefault;
        public MenuObject(int typeid, String title, int isdefault){
            this.typeid = typeid;
            this.title = title;
            this.isdefault = isdefault;
        }
    }
}
