/*
 * Shows a paged news list fetched from the server, with pull-down refresh and pull-up load-more
 * both driving getEventList. A refresh asks for page 1 and replaces the list, and a load-more asks
 * for the page after the last one applied. The HTTP callbacks hand each result to onEventResult,
 * which parses rows into datalist, updates the adapter and commits curr_page. Request start,
 * callbacks and onDestroy all lock syncObject around mDisposable and the page counters.
 */
package com.tellaro.buddhas.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.GlideRoundTransformation;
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

public class NewsListPage extends BaseActivity {

    /**
     * Request code used when a login-expired response opens LoginPage; onActivityResult matches it
     * to reload the list after a login.
     */
    private final static int REQUEST_LOGIN = 1;

    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;
    ImageView loadImage = null;

    LinearLayout dataLayout = null;
    ImageView dataImage = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    /**
     * Rows parsed so far across all loaded pages. The adapter holds this same list object, so
     * changes made in onEventResult show up after notifyDataSetChanged.
     */
    List<NewsObject> datalist = null;
    NewsAdapter mAdapter = null;

    BaseBroadcastReceiver mReceiver = null;

    /**
     * Lock shared by getEventList, the HTTP callbacks and onDestroy; it guards mDisposable,
     * load_page and curr_page.
     */
    Object syncObject = null;
    Disposable mDisposable = null;

    /**
     * Paging state: load_page is the page of the request in flight, and curr_page is the last page
     * whose result was applied. Both start at 0, one below PAGE_FROM, so a load-more before any
     * refresh would ask for page 1.
     */
    int PAGE_FROM = 1;
    int load_page = PAGE_FROM - 1;
    int curr_page = PAGE_FROM - 1;
    int PAGE_SIZE = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.event_list_page);

        RegHelper.setStatuBarPage(this, this.findViewById(R.id.statusBarView));

        syncObject = new Object();
        datalist = new ArrayList<NewsObject>();

        // The receiver is registered here and unregistered in onDestroy; each MESSAGE_SPECIAL_DATA
        // broadcast restarts a refresh.
        mReceiver = new BaseBroadcastReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(App.MESSAGE_SPECIAL_DATA);
        registerReceiver(mReceiver, mFilter);

        ((ImageView) findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.appTitle)).setText("资讯列表");

        refreshLayout = (TwinklingRefreshLayout) this.findViewById(R.id.refreshLayout);
        listView = (ListView) this.findViewById(R.id.listView);
        loadImage = (ImageView) this.findViewById(R.id.loadImage);

        dataLayout = (LinearLayout) this.findViewById(R.id.dataLayout);
        dataImage = (ImageView) this.findViewById(R.id.dataImage);
        dataText = (TextView) this.findViewById(R.id.dataText);
        networkLayout = (LinearLayout) this.findViewById(R.id.networkLayout);
        networkBttn = (TextView) this.findViewById(R.id.networkBttn);

        // The header and footer views draw the pull-down and pull-up animations. The listener maps
        // pull-down to a page-1 reload and pull-up to the next page.
        LoadingHView headerView = new LoadingHView(this);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);
        LoadingView bottomView = new LoadingView(this);
        refreshLayout.setBottomView(bottomView);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                // 刷新开始...
                getEventList(true);
            }

            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                // 加载更多...
                getEventList(false);
            }
        });
        // The no-network panel's button retries by starting a refresh rather than calling
        // getEventList directly, so the header animation shows and onRefresh does the load.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.startRefresh();
            }
        });
        // The first load goes through the same refresh path as a user pull.
        refreshLayout.startRefresh();
    }

    /**
     * Each close through finish asks the application to update its special data after the activity
     * finishes.
     */
    public void finish() {
        super.finish();
        ((App) getApplication()).updateSpecialData();
    }

    /**
     * Removes the receiver and disposes the pending request. The dispose happens under syncObject,
     * so it never runs while a callback is applying a result.
     */
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        synchronized (syncObject) {
            if (mDisposable != null) mDisposable.dispose();
        }
    }

    class BaseBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(App.MESSAGE_SPECIAL_DATA)) {
                refreshLayout.startRefresh();
            }
        }
    }


    /**
     * Starts a load: refresh true asks for page PAGE_FROM, and false asks for curr_page + 1. Each
     * call that gets past the network check ends its animation later in onEventResult; the offline
     * case ends it right here.
     */
    public void getEventList(final boolean refresh) {
        // The network panel shows only while offline and is hidden again on the next call that
        // finds a connection.
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(this)) {
            if (refresh) refreshLayout.finishRefreshing();
            else refreshLayout.finishLoadmore();
            return;
        }

        // Any earlier request is disposed before the new one starts, so a refresh issued during a
        // load-more takes its place rather than running alongside it.
        synchronized (syncObject) {
            if (mDisposable != null) mDisposable.dispose();
            // Example: after pages 1 and 2 have loaded, curr_page is 2, so a load-more sets
            // load_page to 3, while a refresh sets it back to 1.
            load_page = refresh ? PAGE_FROM : (curr_page + 1);

            JSONObject json = new JSONObject();
            try {
                json.put("page", load_page);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only the page number is sent. Both callbacks take syncObject before handling the
            // result, so onEventResult runs with the lock held; a failure reaches it with null
            // data.
            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=Zhuanti&a=zixunList", json, new OnHttpResultListener() {
                public void onHttpSuccess(final int result, final String msg, final String data) {
                    synchronized (syncObject) {
                        onEventResult(result, msg, data, refresh);
                    }
                }

                public void onHttpFail(final int result, final String msg) {
                    synchronized (syncObject) {
                        onEventResult(result, msg, null, refresh);
                    }
                }
            });
        }
    }

    /**
     * Applies a finished request. On result 0 it parses the JSON array into datalist, then stops
     * the animation and either updates the list or reports the error. The page number is committed
     * only on success.
     */
    private void onEventResult(final int result, final String err_msg, final String data, final boolean refresh) {
        // The result is dropped unless load_page is the first page or the page right after
        // curr_page; in that case no animation is finished here.
        if (load_page != PAGE_FROM && load_page != (curr_page + 1)) return;

        String message = err_msg;
        int response = result;
        if (response == 0) {
            try {
                // A refresh empties the list only once a 0 result arrives, so a failed refresh
                // keeps the old rows on screen.
                if (refresh) datalist.clear();

                // A 0 result with empty or null data adds nothing. After a refresh this leaves an
                // empty list, and the empty-data panel appears.
                if (!TextUtils.isEmpty(data)) {
                    JSONArray array = new JSONArray(data);
                    int len = array.length();
                    for (int lc = 0; lc < len; lc++) {
                        JSONObject jObj = array.getJSONObject(lc);
                        int id = RegHelper.getJSONInt(jObj, "id");
                        String title = RegHelper.getJSONString(jObj, "title");
                        String picurl = RegHelper.getJSONString(jObj, "picurl");
                        String fromsource = RegHelper.getJSONString(jObj, "fromsource");
                        String addtime = RegHelper.getJSONString(jObj, "addtime");
                        String views = RegHelper.getJSONString(jObj, "views");

                        datalist.add(new NewsObject(id, title, picurl, fromsource, addtime, views));
                    }
                    // The refresh layout is given the number of items in this page.
                    refreshLayout.finishData(array.length());
                }

            } catch (Exception e) {
                // Any parse failure turns the result into -1. The server's message is replaced by
                // the network-exception string when data is null, and by the JSON-exception string
                // otherwise.
                e.printStackTrace();
                response = -1;
                message = getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        // The animation is stopped for success and failure alike.
        if (refresh) refreshLayout.finishRefreshing();
        else refreshLayout.finishLoadmore();

        // On success the empty-data panel shows only when no rows exist across all loaded pages.
        if (response == 0) {
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);

            // The adapter is created on the first success and only notified after that; both paths
            // pass the same datalist.
            if (mAdapter == null) {
                mAdapter = new NewsAdapter(LayoutInflater.from(this), datalist);
                listView.setAdapter(mAdapter);
            } else mAdapter.updateListData(datalist);

            // curr_page moves only here, so a failed load-more leaves it unchanged and the next
            // pull-up asks for the same page again.
            curr_page = load_page;
        } else {
            // Result 2 clears the stored user and opens LoginPage for a result. The message is
            // toasted for every failure, this one included.
            if (response == 2) {
                ((App) getApplication()).setUserData(null);
                Intent tokenIntent = new Intent(this, LoginPage.class);
                startActivityForResult(tokenIntent, REQUEST_LOGIN);
            }
            doToast(message);
        }
    }

    /**
     * ListView adapter over NewsObject rows; item ids are the row positions.
     */
    class NewsAdapter extends BaseAdapter {

        LayoutInflater inflater = null;
        List<NewsObject> datalist = null;

        public NewsAdapter(LayoutInflater minflater, List<NewsObject> data) {
            inflater = minflater;
            datalist = data;
        }

        public void updateListData(List<NewsObject> data) {
            datalist = data;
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

        /**
         * Recycled views are reused, but the child views are looked up by id on each call and the
         * click listener is replaced each time, so a reused row always opens the item now bound to
         * it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) convertView = inflater.inflate(R.layout.item_news_list, null);

            TextView titleText = (TextView) convertView.findViewById(R.id.titleText);
            TextView fromText = (TextView) convertView.findViewById(R.id.fromText);
            TextView timesText = (TextView) convertView.findViewById(R.id.timesText);
            TextView viewsText = (TextView) convertView.findViewById(R.id.viewsText);

            ImageView pictureImage = (ImageView) convertView.findViewById(R.id.pictureImage);

            final NewsObject data = datalist.get(position);
            TCUtils.showTopCirclepicWithUrl(NewsListPage.this, pictureImage, data.picurl, R.drawable.image_default_audio, 16, GlideRoundTransformation.CornerType.ALL);

            titleText.setText(data.title);
            // A null or empty source shows as an empty string.
            fromText.setText(TextUtils.isEmpty(data.fromsource) ? "" : data.fromsource);
            timesText.setText(data.addtime);
            viewsText.setText(data.views);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setItemNewsClick(data);
                }
            });
            return convertView;
        }
    }

    /**
     * Opens SpecialTwoDetailsPage with the item's id and a fixed 0 under zhuanti_id.
     */
    private void setItemNewsClick(NewsObject data) {
        Intent detailintent = new Intent(this, SpecialTwoDetailsPage.class);
        detailintent.putExtra("zhuanti_id", 0);
        detailintent.putExtra("id", data.id);
        startActivity(detailintent);
    }

    /**
     * Holds one row's fields as parsed; all except id stay strings and are shown as given.
     */
    class NewsObject {
        int id;
        String title;
        String picurl;
        String fromsource;
        String addtime;
        String views;

        public NewsObject(int minid, String mtitle, String mpicurl, String mfromsource, String maddtime, String mviews) {
            id = minid;
            title = mtitle;
            picurl = mpicurl;
            fromsource = mfromsource;
            addtime = maddtime;
            views = mviews;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            // 登录回调
            // A null result intent counts as not logged in. The list reloads only when the "login"
            // extra is true.
            if (intent != null && intent.getBooleanExtra("login", false)) {
                refreshLayout.startRefresh();
            }
        }
    }

}
