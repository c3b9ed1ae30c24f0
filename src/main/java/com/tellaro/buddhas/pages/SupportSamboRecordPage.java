/*
 * Shows a temple's paged list of offering records, fetched by HTTP POST, in a ListView inside a
 * pull-to-refresh layout. onCreate wires the views and starts a refresh. A refresh calls
 * getPageData(true) and a load-more calls getPageData(false). getPageData builds the request and
 * keeps its Disposable, so a newer request cancels the older one. Both callbacks route into
 * onDataResult under the same lock; it parses the JSON into datalist, updates the adapter and
 * commits curr_page. A stateCode of 2 clears the user and opens the login page, and onDestroy
 * disposes any pending request.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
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

public class SupportSamboRecordPage extends BaseActivity {

    /**
     * Request code used to match the login page's result in onActivityResult.
     */
    private final static int REQUEST_LOGIN = 1;

    /**
     * Handle of the latest request; getPageData, the HTTP callbacks and onDestroy touch it, and
     * the page counters, only while holding syncObject.
     */
    Disposable mDisposable;
    Object syncObject;

    TextView totalText = null;
    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;
    ItemAdapter mAdapter = null;
    List<ItemObject> datalist = null;

    LoadingDialog loadDialog = null;

    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    /**
     * True until the first response arrives; the animated loading image is shown only during that
     * first load.
     */
    boolean isFirst = true;

    /**
     * PAGE_FROM is the first page number. load_page is the page being requested and curr_page is
     * the last page applied; both start at 0, meaning none. After a refresh applies page 1,
     * curr_page is 1 and a load-more requests page 2.
     */
    int PAGE_FROM = 1;
    int load_page = PAGE_FROM - 1;
    int curr_page = PAGE_FROM - 1;
    int PAGE_SIZE = 10;
    /**
     * Read from the "temple_id" intent extra in onCreate, defaulting to 0, and sent with every
     * request.
     */
    int temple_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support_sambo_record_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        datalist = new ArrayList<ItemObject>();
        loadDialog = new LoadingDialog(this);
        syncObject = new Object();
        temple_id = getIntent().getIntExtra("temple_id", 0);

        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView appTitle = (TextView) findViewById(R.id.appTitle);
        appTitle.setText("供养三宝");

        totalText = (TextView) findViewById(R.id.appRightText);
        totalText.setVisibility(View.VISIBLE);
        // Left empty until a successful refresh writes the total count.
        totalText.setText("");
        refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.refreshLayout);
        listView = (ListView) findViewById(R.id.listView);

        loadImage = (ImageView) findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataText = (TextView) findViewById(R.id.dataText);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);

        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getPageData(true);
            }
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getPageData(false);
            }
        });
        LoadingHView headerView = new LoadingHView(this);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);
        // No other code in onCreate calls getPageData, so the initial load depends on this refresh
        // reaching onRefresh.
        refreshLayout.startRefresh();

        LoadingView footerView = new LoadingView(this);
        refreshLayout.setBottomView(footerView);

        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry button on the no-network panel; it goes through the same refresh path.
                refreshLayout.startRefresh();
            }
        });
    }

    /**
     * Starts one page request: page PAGE_FROM on refresh, otherwise the page after curr_page.
     * Without a network it only stops the indicator that called it.
     */
    public void getPageData(boolean isRefresh) {

        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(this.getResources().getColor(R.color.font_base_white));

        // Ending the refresh or load-more here keeps the indicator from spinning when no request
        // is sent.
        if ( !RegHelper.isNetwork(this) ) {
            if (isRefresh) refreshLayout.finishRefreshing();
            else refreshLayout.finishLoadmore();
            return;
        }
        // Only the first load shows the full-page animation; later loads rely on the refresh
        // header and footer.
        if ( isFirst ) {
            AnimationDrawable loadDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
            loadImage.setImageDrawable(loadDrawable);
            loadImage.setVisibility(View.VISIBLE);
            loadDrawable.start();
        }

        synchronized (syncObject) {
            // Disposing the earlier subscription lets a refresh replace a pending load-more
            // instead of running alongside it.
            if ( mDisposable != null ) {
                mDisposable.dispose();
            }
            // For example, with curr_page at 2 a load-more requests page 3, while a refresh always
            // requests page 1.
            load_page = (isRefresh) ? PAGE_FROM : curr_page + 1;

            JSONObject params = new JSONObject();
            UserData user = ((App) getApplication()).getUserData();
            try {
                // A logged-out user sends empty userid and token strings instead of failing.
                params.put("userid", (user == null) ? "" : user.getUserid());
                params.put("token", (user == null) ? "" : user.getToken());
                params.put("pagetab", 1);
                params.put("page", load_page);
                params.put("temple_id", temple_id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Success and failure both end in onDataResult; a failure passes null data, which
            // later selects the network-error message.
            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=Faxian&a=gongyangListSiyuan", params, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int stateCode, String message, String data) {
                    synchronized (syncObject) {
                        onDataResult(stateCode, message, data, isRefresh);
                    }
                }
                @Override
                public void onHttpFail(int stateCode, String message) {
                    synchronized (syncObject) {
                        onDataResult(stateCode, message, null, isRefresh);
                    }
                }
            });
        }
    }
    /**
     * Applies one response. On success it rebuilds or extends datalist, then updates the total,
     * the empty view, the adapter and curr_page. On failure it toasts, and on stateCode 2 it also
     * sends the user to log in.
     */
    public void onDataResult(int stateCode, String message, String data, boolean isRefresh) {

        // The first response hides the loading image whether it succeeded or failed.
        if ( isFirst ) {
            loadImage.setImageDrawable(null);
            loadImage.setVisibility(View.GONE);
            isFirst = false;
        }

        // Ignore results for a page that is no longer expected
        if(load_page != PAGE_FROM && load_page != (curr_page + 1)) return;

        // Starts as the server's message; a parse failure replaces it below.
        String toastMsg = message;
        int totalcount = 0;
        try {
            if ( stateCode == 0 && !TextUtils.isEmpty(data) ) {
                JSONObject resultJson = new JSONObject(data);

                // Only a refresh clears the list and reads the total. On load-more totalcount
                // stays 0, but it is only shown on refresh.
                if ( isRefresh ) {
                    datalist.clear();
                    totalcount = RegHelper.getJSONInt(resultJson,"totalpeolpes");
                }

                // Each entry of "list" becomes one ItemObject appended after the rows already
                // held.
                String listText = RegHelper.getJSONArrayText(resultJson, "list");
                JSONArray listArray = new JSONArray(listText);
                for( int i=0; i<listArray.length(); i++ ){
                    JSONObject objJson = listArray.getJSONObject(i);
                    int id = RegHelper.getJSONInt(objJson,"id");
                    String price = RegHelper.getJSONString(objJson,"price");
                    String title = RegHelper.getJSONString(objJson,"title");
                    String addtime = RegHelper.getJSONString(objJson,"addtime");
                    String nickname = RegHelper.getJSONString(objJson,"nickname");
                    String picurl = RegHelper.getJSONString(objJson,"picurl");
                    datalist.add(new ItemObject(id, price, title, addtime, nickname, picurl));
                }
                // Passes the number of rows received for this page to the refresh layout.
                refreshLayout.finishData(listArray.length());
            }

        } catch (Exception e) {
            e.printStackTrace();
            // A parse failure is turned into stateCode -1 so the error branch toasts. Null data
            // picks the network message and non-null data the JSON message. The adapter is
            // notified because a refresh may already have cleared datalist.
            stateCode = -1;
            toastMsg = (data == null ? this.getResources().getString(R.string.network_exception) : this.getResources().getString(R.string.json_exception));
            if ( mAdapter != null ) {
                mAdapter.notifyDataSetChanged();
            }
        }

        // The indicator that started this load is stopped on every path.
        if ( isRefresh ) {
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }
        if ( stateCode == 0 ) {
            if (isRefresh) {
                totalText.setText("总人数" + totalcount + "人");
            }
            // The empty placeholder shows only when no rows are held after this page.
            dataLayout.setVisibility((datalist.size() > 0) ? View.GONE : View.VISIBLE);
            dataText.setText("暂无供养三宝");

            // The adapter is created on the first success and holds the activity's own list. Later
            // calls pass that same list and only trigger a redraw.
            if ( mAdapter == null ) {
                mAdapter = new ItemAdapter(LayoutInflater.from(this), datalist);
                listView.setAdapter(mAdapter);
            }else{
                mAdapter.updateListData(datalist);
            }
            // curr_page advances only on success, so a failed load-more asks for the same page
            // again.
            curr_page = load_page;
        }else{
            // State 2 drops the stored user and opens the login page for a result.
            if (stateCode == 2) {
                ((App) getApplication()).setUserData(null);
                Intent intent = new Intent(this, LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
            doToast(toastMsg);
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing under the lock keeps a late callback from starting after teardown begins.
        synchronized (syncObject) {
            if ( mDisposable != null ) {
                mDisposable.dispose();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list reloads only when login returns OK with the "register" extra true; any other
        // result leaves it unchanged.
        if (requestCode == REQUEST_LOGIN) {
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    return;
                }
                // Reload after registration
                if (data.getBooleanExtra("register", false)) {
                    refreshLayout.startRefresh();
                }
            }
        }
    }

    /**
     * Renders datalist rows; it holds a reference to the list rather than a copy.
     */
    class ItemAdapter extends BaseAdapter {

        LayoutInflater inflater;
        List<ItemObject> datalist;

        public ItemAdapter(LayoutInflater inflater, List<ItemObject> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }

        public void updateListData(List<ItemObject> datalist) {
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
            // Row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            ViewHolder holder;
            // New row views get a ViewHolder stored as their tag; recycled views reuse it to skip
            // the findViewById lookups.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.item_support_sambo_record, null);
                holder.itemImage = (ImageView) view.findViewById(R.id.itemImage);
                holder.nameText = (TextView) view.findViewById(R.id.nameText);
                holder.timesText = (TextView) view.findViewById(R.id.timesText);
                holder.titleText = (TextView) view.findViewById(R.id.titleText);
                holder.amountText = (TextView) view.findViewById(R.id.amountText);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            ItemObject item = datalist.get(position);
            // Loads the avatar as a circle, using head_photo_default as the fallback image.
            TCUtils.showCirclepicWithUrl(SupportSamboRecordPage.this, holder.itemImage, item.picurl, R.drawable.head_photo_default);
            holder.nameText.setText(item.nickname);
            holder.timesText.setText(item.addtime);
            holder.titleText.setText(item.title);
            // The price is shown as received, with the currency label appended.
            holder.amountText.setText(item.price+ "福币");
            return view;
        }

        class ViewHolder {
            ImageView itemImage;
            TextView nameText;
            TextView timesText;
            TextView titleText;
            TextView amountText;
        }
    }

    /**
     * One parsed record; the adapter displays every field except id.
     */
    class ItemObject {
        int id;
        String price;
        String title;
        String addtime;
        String nickname;
        String picurl;

        public ItemObject(int id, String price, String title, String addtime, String nickname, String picurl) {
            this.id = id;
            this.price = price;
            this.title = title;
            this.addtime = addtime;
            this.nickname = nickname;
            this.picurl = picurl;
        }
    }
}
