/*
 * Shows one special topic: an expandable introduction above a grid of its videos, fetched page by
 * page from the templateVideoList endpoint. Pull-to-refresh and load-more on refreshLayout both
 * call getModeData. getModeData cancels any request still running, picks the page number and posts
 * it. The response comes back through onModeResult under the same lock; that method parses it,
 * updates datalist and the grid, and only then advances curr_page. A MESSAGE_SPECIAL_DATA
 * broadcast or a successful login restarts the refresh, tapping a video opens
 * SpecialOneDetailsPage, and the view count that page returns is written back into the matching
 * entries.
 */
package com.tellaro.buddhas.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.ExpandableTextView;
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

public class SpecialOnePage extends BaseActivity {
    /**
     * Request codes that onActivityResult uses to tell a return from login apart from a return
     * from the video details page.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_ONE_DETAILS = 2;
    TwinklingRefreshLayout refreshLayout = null;
    ScrollView scrollView = null;
    TextView contentText = null;
    ExpandableTextView expandableTextView = null;
    TextView videoText = null;
    WrapGridView wrapGridView = null;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;
    /**
     * Lock shared by getModeData and both HTTP callbacks, so starting a request and applying a
     * result do not interleave.
     */
    Object syncObject = null;
    Disposable mDisposable = null;
    /**
     * Paging state: PAGE_FROM is the first page number, load_page the page being requested and
     * curr_page the last page applied. Both of the latter start at 0, so the first refresh
     * requests page 1 and each later load-more asks for curr_page + 1.
     */
    int PAGE_FROM = 1;
    int load_page = PAGE_FROM - 1;
    int curr_page = load_page;
    int PAGE_SIZE = 10;
    List<ModeObject> datalist = null;
    ModeAdapter mAdapter = null;
    LoadingDialog loadDialog = null;
    BaseBroadcastReceiver mReceiver = null;
    /**
     * Screen width in pixels, replaced in onCreate with the real value; grid cells size their
     * cards from it.
     */
    int widthPixels = 1080;
    int zhuanti_id = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.special_one_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        widthPixels = getResources().getDisplayMetrics().widthPixels;
        syncObject = new Object();
        datalist = new ArrayList<>();
        loadDialog = new LoadingDialog(this);
        mReceiver = new BaseBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.MESSAGE_SPECIAL_DATA);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mReceiver, filter);
        // The launching intent must carry extras holding "zhuanti_id".
        zhuanti_id = getIntent().getExtras().getInt("zhuanti_id");
        String title = getIntent().getStringExtra("title");
        ((ImageView) findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.appTitle)).setText(title);

        refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.refreshLayout);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        contentText = (TextView) findViewById(R.id.contentText);
        expandableTextView = (ExpandableTextView) findViewById(R.id.expandableTextView);
        videoText = (TextView) findViewById(R.id.videoText);
        wrapGridView = (WrapGridView) findViewById(R.id.wrapGridView);
        loadImage = (ImageView) findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataText = (TextView) findViewById(R.id.dataText);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);
        // Sizes the empty-state panel to the full screen height.
        dataLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels));
        // Intro text and grid stay hidden until a successful refresh decides whether they have
        // content.
        contentText.setVisibility(View.GONE);
        expandableTextView.setVisibility(View.GONE);
        videoText.setVisibility(View.GONE);
        wrapGridView.setVisibility(View.GONE);

        LoadingHView headerHView = new LoadingHView(this);
        refreshLayout.setHeaderView(headerHView);
        refreshLayout.setFloatRefresh(false);
        LoadingView loadingView = new LoadingView(this);
        refreshLayout.setBottomView(loadingView);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getModeData(true);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getModeData(false);
            }
        });
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying goes through the refresh spinner, which calls onRefresh and so
                // getModeData(true).
                refreshLayout.startRefresh();
            }
        });
        // Starts the first load through the same refresh path a user pull uses.
        refreshLayout.startRefresh();
    }

    @Override
    public void finish() {
        super.finish();
        ((App) getApplication()).updateSpecialData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }

    private void getModeData(final boolean refresh) {
        // The offline panel is shown whenever the check fails, and the spinner that started this
        // call is stopped so it does not keep spinning.
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        if (!RegHelper.isNetwork(this)) {
            if (refresh) {
                refreshLayout.finishRefreshing();
            } else {
                refreshLayout.finishLoadmore();
            }
            return;
        }
        synchronized (syncObject) {
            if (mDisposable != null) {
                if (!mDisposable.isDisposed()) {
                    // The running request will not call back, so its spinner of the other kind is
                    // stopped here.
                    if (refresh) {
                        refreshLayout.finishLoadmore();
                    } else {
                        refreshLayout.finishRefreshing();
                    }
                }
                mDisposable.dispose();
            }
            // A refresh always starts again at page 1; load-more asks for the page after the last
            // applied one, e.g. curr_page 3 gives page 4.
            load_page = refresh ? PAGE_FROM : curr_page + 1;
            JSONObject object = new JSONObject();
            try {
                object.put("zhuanti_id", zhuanti_id);
                object.put("page", load_page);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both callbacks take syncObject before calling onModeResult and pass along this
            // call's refresh flag; a failure hands null as the data.
            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=Zhuanti&a=templateVideoList", object, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int result, String message, String content) {
                    synchronized (syncObject) {
                        onModeResult(result, message, content, refresh);
                    }
                }

                @Override
                public void onHttpFail(int result, String message) {
                    synchronized (syncObject) {
                        onModeResult(result, message, null, refresh);
                    }
                }
            });
        }
    }

    private void onModeResult(int result, String message, String data, boolean refresh) {
        // Applies the response only if load_page still names the first page or the page right
        // after curr_page.
        if (!(load_page == PAGE_FROM || load_page == curr_page + 1)) {
            return;
        }
        String content = "";
        if (result == 0) {
            try {
                JSONObject object = new JSONObject(data);
                // The intro text is read only for refreshes; load-more leaves the shown intro as
                // it is.
                if (refresh) {
                    content = RegHelper.getJSONString(object, "content");
                }
                // Entries are parsed into a separate list first, so a parse error leaves datalist
                // unchanged; on refresh, the old entries are cleared only after the whole array
                // has parsed.
                List<ModeObject> parsed = new ArrayList<>();
                JSONArray jsonArray = new JSONArray(RegHelper.getJSONArrayText(object, "videos"));
                JSONObject jsonObject = null;
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    int id = RegHelper.getJSONInt(jsonObject, "id");
                    int zhuanti_id = RegHelper.getJSONInt(jsonObject, "zhuanti_id");
                    String title = RegHelper.getJSONString(jsonObject, "title");
                    String picurl = RegHelper.getJSONString(jsonObject, "picurl");
                    String addtime = RegHelper.getJSONString(jsonObject, "addtime");
                    String views = RegHelper.getJSONString(jsonObject, "views");
                    parsed.add(new ModeObject(id, zhuanti_id, title, picurl, addtime, views));
                }
                if (refresh) {
                    datalist.clear();
                }
                datalist.addAll(parsed);
            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure becomes result -1 so the error branch shows a toast; null data
                // picks the network message, otherwise the JSON one.
                result = -1;
                message = getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        // The spinner that started this request is stopped whatever the outcome.
        if (refresh) {
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }
        if (result == 0) {
            // An empty list shows the full-height empty-state panel and hides the grid and its
            // heading.
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText("暂无法师视频");
            videoText.setVisibility(datalist.size() > 0 ? View.VISIBLE : View.GONE);
            wrapGridView.setVisibility(datalist.size() > 0 ? View.VISIBLE : View.GONE);
            // The adapter is created on the first success; later results just give it datalist
            // again and make it redraw.
            if (mAdapter == null) {
                mAdapter = new ModeAdapter(this, datalist);
                wrapGridView.setAdapter(mAdapter);
            } else {
                mAdapter.updateAdapter(datalist);
            }
            if (refresh) {
                // A new, empty state array is passed with position 0 on each refresh.
                SparseBooleanArray collapsedStatus = new SparseBooleanArray();
                contentText.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
                expandableTextView.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
                if (!TextUtils.isEmpty(content)) {
                    expandableTextView.setText(content, collapsedStatus, 0);
                }
                // Scrolls back to the top after a refresh.
                scrollView.smoothScrollTo(0, 0);
            }
            // curr_page moves only on success, so a failed load-more retries the same page next
            // time: with curr_page 2, a failed page 3 is asked for again.
            curr_page = load_page;
        } else {
            // Result code 2 clears the stored user data and opens LoginPage; a successful login
            // that returns data comes back through onActivityResult and refreshes.
            if (result == 2) {
                ((App) getApplication()).setUserData(null);
                startActivityForResult(new Intent(this, LoginPage.class), REQUEST_LOGIN);
            } else {
                doToast(message);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both branches require RESULT_OK and a non-null result intent.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && data != null) {
            refreshLayout.startRefresh();
        }
        if (requestCode == REQUEST_ONE_DETAILS && resultCode == RESULT_OK && data != null) {
            int id = data.getIntExtra("id", 0);
            String viewer_count = data.getStringExtra("viewer_count");
            // Every entry with the returned id gets the new count, and an empty count changes
            // nothing. mAdapter exists here because datalist is filled only in onModeResult, which
            // then creates the adapter.
            if (id != 0 && datalist != null && datalist.size() > 0) {
                for (int i = datalist.size() - 1; i >= 0; i--) {
                    ModeObject modeObject = datalist.get(i);
                    if (id == modeObject.id && !TextUtils.isEmpty(viewer_count)) {
                        modeObject.views = viewer_count;
                    }
                }
                mAdapter.updateAdapter(datalist);
            }
        }
    }

    /**
     * One video of the grid as parsed from the response; views is a string and is overwritten when
     * the details page returns a new count.
     */
    private class ModeObject {
        int id;
        int zhuanti_id;
        String title;
        String picurl;
        String addtime;
        String views;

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
     * Any MESSAGE_SPECIAL_DATA broadcast reloads from page 1 through the refresh spinner.
     */
    class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(App.MESSAGE_SPECIAL_DATA)) {
                refreshLayout.startRefresh();
            }
        }
    }

    /**
     * Grid adapter over the activity's ModeObject list; it reads the list it holds on every call,
     * so changes show once updateAdapter or notifyDataSetChanged runs.
     */
    class ModeAdapter extends BaseAdapter {

        Context mContext;

        List<ModeObject> datalist;

        public ModeAdapter(Context context, List<ModeObject> list) {
            this.mContext = context;
            this.datalist = list;
        }

        /**
         * Keeps the list by reference and redraws; both callers here pass the activity's datalist
         * itself.
         */
        public void updateAdapter(List<ModeObject> list) {
            this.datalist = list;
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
            // Uses the position as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are inflated and looked up once per new cell and kept in a ViewHolder tag for
            // reuse.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_special_one, null);
                holder.lineView = convertView.findViewById(R.id.lineView);
                holder.cardView = (CardView) convertView.findViewById(R.id.cardView);
                holder.coverImage = (ImageView) convertView.findViewById(R.id.coverImage);
                holder.timeText = (TextView) convertView.findViewById(R.id.timeText);
                holder.memberText = (TextView) convertView.findViewById(R.id.memberText);
                holder.titleText = (TextView) convertView.findViewById(R.id.titleText);
                // Card size is a fixed share of the screen width, 335/750 wide and 236/750 tall;
                // at 1080 px, integer division gives 482 by 339.
                holder.cardView.setLayoutParams(new LinearLayout.LayoutParams(widthPixels * 335 / 750, widthPixels * 236 / 750));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final ModeObject data = datalist.get(position);
            TCUtils.showSquarepicWithUrlFit(SpecialOnePage.this, holder.coverImage, data.picurl, R.drawable.image_default_figure_recommend);
            holder.titleText.setText(data.title);
            holder.timeText.setText(data.addtime);
            holder.memberText.setText(data.views);
            // The listener is replaced on each bind, so a recycled cell opens the video now shown
            // at this position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setLivePlay(data);
                }
            });
            return convertView;
        }

        private class ViewHolder {
            View lineView;
            CardView cardView;
            ImageView coverImage;
            TextView timeText;
            TextView memberText;
            TextView titleText;
        }
    }

    private long mLastClickTime = 0;

    /**
     * Ignores null entries and taps that come too close together; otherwise opens
     * SpecialOneDetailsPage for the entry.
     */
    private void setLivePlay(ModeObject data) {
        if (data == null) {
            return;
        }
        // ignore repeated taps within one second
        if (0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 1000) {
            AppUtils.onUmengEvent(this, "live_entrance", "enter_name", "热门");
            // Passes the topic and video ids and uses REQUEST_ONE_DETAILS, so the returned view
            // count reaches onActivityResult.
            Intent intent = new Intent(this, SpecialOneDetailsPage.class);
            intent.putExtra("zhuanti_id", data.zhuanti_id);
            intent.putExtra("id", data.id);
            startActivityForResult(intent, REQUEST_ONE_DETAILS);
        }
        // The time is recorded on every tap, ignored ones included. With taps at 0, 600 and 1200
        // ms, only the first opens, because each later gap is 600 ms, not over 1000.
        mLastClickTime = System.currentTimeMillis();
    }
}
