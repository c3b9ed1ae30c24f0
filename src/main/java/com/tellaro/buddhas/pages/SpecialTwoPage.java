/*
 * Shows a paged list of report entries for one topic. It reads a topic id, title and optional
 * content from the launching intent, fetches pages from the server through a pull-to-refresh
 * layout, and opens a detail screen when a row is tapped. A refresh asks for page PAGE_FROM and
 * replaces the list, while load-more asks for curr_page+1 and appends to it. syncObject guards the
 * pending request and the page counters across the request callbacks and onDestroy. A broadcast
 * receiver patches view counts in place or triggers a full refresh.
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
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.GlideRoundTransformation;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.WrapListView;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpecialTwoPage extends BaseActivity {

    /**
     * The views are looked up in onCreate and stay null until then.
     */
    TwinklingRefreshLayout refreshLayout = null;
    TextView contentTitleText = null;
    TextView contentText = null;
    WrapListView wrapListView = null;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    ImageView dataImage = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    /**
     * This is the same list instance the adapter holds, so changes here, including view counts
     * patched by the receiver, show up after notifyDataSetChanged.
     */
    List<ModeObject> datalist = null;

    ModeAdapter mAdapter = null;

    BaseBroadcastReceiver mReceiver = null;

    /**
     * The lock is created in onCreate and taken by getModeList, by both request callbacks and by
     * onDestroy, so a reply is never applied while a new request is being set up or torn down.
     */
    Object syncObject = null;
    Disposable mDisposable = null;
    /**
     * load_page is the page last requested and curr_page the last page applied. Both start at
     * PAGE_FROM-1 = 0, so a load-more before any success would request page 1.
     */
    int PAGE_FROM = 1;
    int load_page = PAGE_FROM - 1;
    int curr_page = PAGE_FROM - 1;
    int PAGE_SIZE = 10;

    /**
     * This default is replaced in onCreate by the real display width.
     */
    int widthPixels = 1080;

    /**
     * onActivityResult matches this code to handle the login screen's reply.
     */
    private final static int REQUEST_LOGIN = 1;
    int zhuanti_id = 0;
    /**
     * Passes the item's own zhuanti_id and id to the detail screen, not the page's zhuanti_id.
     */
    private void setItemSpecial(ModeObject item) {
        Intent intent = new Intent(this, SpecialTwoDetailsPage.class);
        intent.putExtra("zhuanti_id", item.zhuanti_id);
        intent.putExtra("id", item.id);
        startActivity(intent);
    }
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.special_two_page);
        widthPixels = getResources().getDisplayMetrics().widthPixels;
        RegHelper.setStatuBarPage(this, this.findViewById(R.id.statusBarView));
        syncObject = new Object();
        datalist = new ArrayList<ModeObject>();
        mReceiver = new BaseBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(App.MESSAGE_SPECIAL_NEWS_DATA);
        intentFilter.addAction(App.MESSAGE_SPECIAL_DATA);
        this.registerReceiver(mReceiver, intentFilter);
        // If the extra is missing, zhuanti_id is 0, and that 0 is still sent in every request.
        zhuanti_id = getIntent().getIntExtra("zhuanti_id", 0);
        String title = getIntent().getStringExtra("title");
        String content = getIntent().getStringExtra("content");
        ImageView appBack = (ImageView) this.findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpecialTwoPage.this.finish();
            }
        });
        TextView appTitle = (TextView) this.findViewById(R.id.appTitle);
        appTitle.setText(title);
        refreshLayout = (TwinklingRefreshLayout) this.findViewById(R.id.refreshLayout);
        contentTitleText = (TextView) this.findViewById(R.id.contentTitleText);
        contentText = (TextView) this.findViewById(R.id.contentText);
        wrapListView = (WrapListView) this.findViewById(R.id.wrapListView);
        loadImage = (ImageView) this.findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) this.findViewById(R.id.dataLayout);
        dataImage = (ImageView) this.findViewById(R.id.dataImage);
        dataText = (TextView) this.findViewById(R.id.dataText);
        networkLayout = (LinearLayout) this.findViewById(R.id.networkLayout);
        networkBttn = (TextView) this.findViewById(R.id.networkBttn);
        // The content title and body are hidden together when content is null or empty.
        contentTitleText.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
        contentText.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
        contentText.setText(content);
        LoadingHView headerView = new LoadingHView(this);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);
        LoadingView bottomView = new LoadingView(this);
        refreshLayout.setBottomView(bottomView);
        // A pull-down refresh reloads from the first page, and a pull-up asks for the next page
        // after curr_page.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getModeList(true);
            }
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getModeList(false);
            }
        });
        // Retrying after a network failure goes back through onRefresh, which calls
        // getModeList(true).
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.startRefresh();
            }
        });
        // The first load is started by running the refresh animation, which in turn calls
        // onRefresh.
        refreshLayout.startRefresh();
    }
    @Override
    public void finish() {
        // The application is notified every time finish is called, after the activity has begun
        // finishing.
        super.finish();
        ((App) getApplication()).updateSpecialData();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // This unregister balances the registration in onCreate, and any pending request is
        // disposed under the same lock the callbacks use.
        this.unregisterReceiver(mReceiver);
        synchronized (syncObject) { if (mDisposable != null) { mDisposable.dispose(); } }
    }
    private void getModeList(boolean isRefresh) {
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(this.getResources().getColor(R.color.font_base_white));
        // With no network, the method shows the network layout, ends whichever animation started
        // and sends nothing, so the counters are unchanged.
        if (!RegHelper.isNetwork(this)) {
            if (isRefresh) { refreshLayout.finishRefreshing(); }
            else { refreshLayout.finishLoadmore(); }
            return;
        }
        synchronized (syncObject) {
            // Disposing the previous request first means a refresh replaces a pending load-more
            // rather than racing it.
            if (mDisposable != null) { mDisposable.dispose(); }
            // For example, with curr_page 2 a load-more sets load_page to 3, and a refresh sets it
            // to PAGE_FROM (1).
            load_page = isRefresh ? PAGE_FROM : (curr_page+1);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("zhuanti_id", zhuanti_id);
                jsonObject.put("page", load_page);
            }
            catch (Exception e) { e.printStackTrace(); }
            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=Zhuanti&a=templateBaodaoList", jsonObject, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int code, String msg, String data) {
                    // Both outcomes are routed through onModeResult under the lock. A failure
                    // passes null data.
                    synchronized (syncObject) { onModeResult(code, msg, data, isRefresh); }
                }
                @Override
                public void onHttpFail(int code, String msg) {
                    synchronized (syncObject) { onModeResult(code, msg, null, isRefresh); }
                }
            });
        }
    }
    private void onModeResult(int code, String msg, String data, boolean isRefresh) {
        // The reply is ignored unless load_page is the first page or the page right after
        // curr_page. For example, curr_page 3 and load_page 4 proceeds.
        if (load_page != PAGE_FROM && load_page != (curr_page+1)) { return; }
        if (code == 0) {
            try {
                List<ModeObject> items = new ArrayList<ModeObject>();
                // Empty or null data gives an empty page: nothing is appended and finishData is
                // not called.
                if (!TextUtils.isEmpty(data)) {
                    JSONArray jsonArray = new JSONArray(data);
                    int jsonCount = jsonArray.length();
                    for (int index = 0; index < jsonCount; index++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(index);
                        int id = RegHelper.getJSONInt(jsonObject, "id");
                        int zhuanti_id = RegHelper.getJSONInt(jsonObject, "zhuanti_id");
                        String title = RegHelper.getJSONString(jsonObject, "title");
                        String picurl = RegHelper.getJSONString(jsonObject, "picurl");
                        String addtime = RegHelper.getJSONString(jsonObject, "addtime");
                        String views = RegHelper.getJSONString(jsonObject, "views");
                        items.add(new ModeObject(id, zhuanti_id, title, picurl, addtime, views));
                    }
                    // Passes the number of entries in this page to the refresh layout.
                    refreshLayout.finishData(jsonArray.length());
                }
                // The list is cleared only here, after parsing succeeds, so a parse error leaves
                // the old list intact.
                if (isRefresh) { datalist.clear(); }
                datalist.addAll(items);
            }
            catch (Exception e) {
                e.printStackTrace();
                // A parse failure turns into error code -1. The message is network_exception when
                // data is null and json_exception otherwise.
                code = -1;
                msg = this.getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        // The animation is ended on both success and failure.
        if (isRefresh) { refreshLayout.finishRefreshing(); }
        else { refreshLayout.finishLoadmore(); }
        if (code == 0) {
            // The empty-state layout shows only when the merged list has no entries.
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            // The adapter is created on the first success and afterwards keeps sharing datalist.
            if (mAdapter == null) {
                mAdapter = new ModeAdapter(LayoutInflater.from(this), datalist);
                wrapListView.setAdapter(mAdapter);
            } else {
                mAdapter.updateListData(datalist);
            }
            // curr_page moves only on success, so a failed load-more asks for the same page next
            // time.
            curr_page = load_page;
        } else {
            // Code 2 clears the stored user and opens the login screen for a result. The toast
            // below is still shown for every failure, including this one.
            if (code == 2) {
                ((App)getApplication()).setUserData(null);
                Intent intent = new Intent(this, LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
            doToast(msg);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            // The screen reloads only when the login screen returns RESULT_OK with a true "login"
            // extra. A null intent counts as not logged in.
            boolean isLogin = (data == null ? false : true) && data.getBooleanExtra("login", false);
            if (isLogin) { refreshLayout.startRefresh(); }
        }
    }
    /**
     * Holds one list entry. views is a string so the receiver can replace it with the broadcast
     * value.
     */
    class ModeObject {
        int id = 0;
        int zhuanti_id = 0;
        String title = "";
        String picurl = "";
        String addtime = "";
        String views = "";
        public ModeObject(int id, int zhuanti_id, String title, String picurl, String addtime, String views) {
            this.id = id;
            this.zhuanti_id = zhuanti_id;
            this.title = title;
            this.picurl = picurl;
            this.addtime = addtime;
            this.views = views;
        }
    }
    /**
     * Renders datalist rows from item_special_two. The list is shared with the activity and
     * re-bound through updateListData.
     */
    class ModeAdapter extends BaseAdapter {

        LayoutInflater inflater = null;
        List<ModeObject> datalist = null;

        public ModeAdapter(LayoutInflater inflater, List<ModeObject> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }
        public void updateListData(List<ModeObject> datalist) {
            this.datalist = datalist;
            this.notifyDataSetChanged();
        }
        @Override
        public int getCount() { return this.datalist.size(); }
        @Override
        public Object getItem(int i) { return this.datalist.get(i); }
        /**
         * The row position doubles as the item id.
         */
        @Override
        public long getItemId(int i) { return i; }
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows are reused, but their child views are looked up again on each bind.
            if (view == null) { view = this.inflater.inflate(R.layout.item_special_two, null); }
            TextView titleText = (TextView) view.findViewById(R.id.titleText);
            TextView fromText = (TextView) view.findViewById(R.id.fromText);
            TextView timesText = (TextView) view.findViewById(R.id.timesText);
            TextView viewsText = (TextView) view.findViewById(R.id.viewsText);
            ImageView pictureImage = (ImageView) view.findViewById(R.id.pictureImage);

            final ModeObject data = this.datalist.get(i);
            // Loads picurl with image_default_audio as the placeholder and all corners rounded.
            TCUtils.showTopCirclepicWithUrl(SpecialTwoPage.this, pictureImage, data.picurl, R.drawable.image_default_audio,
                    16, GlideRoundTransformation.CornerType.ALL);
            titleText.setText(data.title);
            // The source line is always blank.
            fromText.setText("");
            timesText.setText(data.addtime);
            viewsText.setText(data.views);
            // The click listener is replaced on each bind so a recycled row opens its current
            // item.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setItemSpecial(data);
                }
            });
            return view;
        }
    }
    /**
     * Handles two actions: one patches a single entry's view count, and the other reloads the
     * whole list.
     */
    class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(App.MESSAGE_SPECIAL_NEWS_DATA)) {
                int zhuanti_id = intent.getIntExtra("zhuanti_id", 0);
                int sid = intent.getIntExtra("id", 0);
                intent.getIntExtra("commentNum", 0);
                String views = intent.getStringExtra("views");
                // Zero ids, a missing list or an empty list end the handler before the adapter is
                // touched. Only the entry id is matched, and zhuanti_id just has to be nonzero.
                if (zhuanti_id == 0) { return; }
                if (sid == 0) { return; }
                if (datalist == null) { return; }
                if (datalist.size() <= 0) { return; }
                for (ModeObject item : datalist) {
                    // A null or empty views extra leaves the existing count.
                    if (sid == item.id && !TextUtils.isEmpty(views)) { item.views = views; }
                }
                // mAdapter is non-null here, because datalist only gains entries in the same
                // success call that creates the adapter.
                mAdapter.updateListData(datalist);
            }
            if (intent.getAction().equals(App.MESSAGE_SPECIAL_DATA)) {
                // A full reload goes through the refresh listener, starting again from page
                // PAGE_FROM.
                refreshLayout.startRefresh();
            }
        }
    }
}
