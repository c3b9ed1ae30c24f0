/*
 * Shows a paged list of the anchors the user follows, with pull-to-refresh and load-more from
 * TwinklingRefreshLayout. getConcern picks the page to fetch, cancels any earlier list request
 * through the stored Disposable, and posts to the attentionList endpoint. onConcernResult parses
 * the returned JSON array into ConcernObject rows, updates ConcernAdapter, and records the page as
 * loaded only on success. Each row's switch calls getPush to change push notifications for that
 * anchor, and a successful change reloads the first page. A follow-data broadcast, a return from
 * the anchor page, or a return from login after registering also reload. syncObject guards
 * mDisposable and the paging fields across request start, the callbacks and onDestroy.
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
import android.widget.AdapterView;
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
import com.tellaro.buddhas.widget.SwitchButton;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAttentionPage extends BaseActivity {

    /**
     * Request code for LoginPage, opened when the list request returns code 2; onActivityResult
     * reloads when it comes back RESULT_OK with "register" set.
     */
    private static final int REQUEST_LOGIN = 1;
    /**
     * Request code for HomeAnchorPage; onActivityResult reloads the list when that page returns
     * RESULT_OK with "child" set to true.
     */
    private static final int ATTENTION_CHILD = 2;

    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;
    ConcernAdapter concernAdapter = null;
    /**
     * The adapter is built on this same list object. Clearing it and appending to it in
     * onConcernResult therefore changes what the adapter shows.
     */
    List<ConcernObject> datalist = null;

    LoadingDialog loadDialog = null;

    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;

    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    BaseBroadcastReceiver mReceiver = null;

    /**
     * Lock object for mDisposable, load_page and curr_page; held while a request starts, while its
     * result is handled, and in onDestroy.
     */
    Object syncObject = null;
    /**
     * Handle of the latest attentionList request, kept so a newer request or onDestroy can cancel
     * it.
     */
    Disposable mDisposable = null;

    /**
     * Pages are numbered from PAGE_FROM. load_page is the page being requested and curr_page is
     * the last page loaded successfully; both start at 0, meaning nothing is loaded yet.
     */
    int PAGE_FROM = 1;
    int load_page = PAGE_FROM-1;
    int curr_page = PAGE_FROM-1;
    int PAGE_SIZE = 10;//每页数量

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_attention_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        datalist = new ArrayList<ConcernObject>();
        loadDialog = new LoadingDialog(this);
        syncObject = new Object();


        // 刷新UI
        mReceiver = new BaseBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.MESSAGE_UPDATE_FOLLOW_DATA);
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(mReceiver, filter);


        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //初始化
        TextView appTitle = (TextView) findViewById(R.id.appTitle);
        appTitle.setText("我的关注");

        //搜索
        ImageView shareImage = (ImageView) findViewById(R.id.shareImage);
        shareImage.setImageResource(R.drawable.ic_first_search);
        shareImage.setVisibility(View.VISIBLE);
        shareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyAttentionPage.this, AnchorSearchPage.class);
                startActivity(intent);
            }
        });

        refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.refreshLayout);
        listView = (ListView) findViewById(R.id.listView);


        loadImage = (ImageView) findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataText = (TextView) findViewById(R.id.dataText);

        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);


        //刷新
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {

            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                // A pull-down reloads from the first page; onLoadMore asks for the page after
                // curr_page.
                getConcern(true);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getConcern(false);
            }
        });

        LoadingHView header = new LoadingHView(this);
        refreshLayout.setHeaderView(header);
        refreshLayout.setFloatRefresh(false);
        // Starting a refresh here is how the page gets its first load, with the header animation
        // showing; the retry button and the broadcast receiver reload the same way.
        refreshLayout.startRefresh();//自动刷新

        LoadingView footer = new LoadingView(this);
        refreshLayout.setBottomView(footer);

        //设置数据点击监听
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes datalist directly, because no header rows are added
                // to the ListView. The anchor id is passed on as "serverUserId".
                final ConcernObject concern = datalist.get(position);

                Intent intent = new Intent(MyAttentionPage.this, HomeAnchorPage.class);
                intent.putExtra("serverUserId", concern.id);
                startActivityForResult(intent, ATTENTION_CHILD);

            }
        });


        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.startRefresh();
            }
        });
    }

    /**
     * When there is no network it shows networkLayout and ends whichever animation matches
     * isFresh, so the header or footer does not keep spinning, and sends nothing. Otherwise it
     * cancels the previous request and sets load_page under the lock. For example, with curr_page
     * 2 a load-more asks for page 3, while a refresh always asks for page 1.
     */
    public void getConcern(final boolean isFresh){
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if(!RegHelper.isNetwork(this)){
            if(isFresh){
                refreshLayout.finishRefreshing();
            }else{
                refreshLayout.finishLoadmore();
            }
            return;
        }

        synchronized (syncObject) {
            if(mDisposable != null){
                mDisposable.dispose();
            }
            load_page = isFresh ? PAGE_FROM : curr_page + 1;

            JSONObject object = new JSONObject();
            App app = (App) getApplication();
            UserData userData = app.getUserData();
            try {
                object.put("userid", userData == null ? "" : userData.getUserid());
                object.put("token", userData == null ? "" : userData.getToken());
                object.put("page", load_page);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Each callback takes the same lock before handling the result, so result handling
            // cannot interleave with a new request starting or with onDestroy.
            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=My&a=attentionList",
                    object, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int errCode, String sMessage, String result) {
                    synchronized (syncObject) {
                        onConcernResult(errCode, sMessage, result, isFresh);
                    }
                }

                @Override
                public void onHttpFail(int errCode, String sMessage) {
                    synchronized (syncObject) {
                        onConcernResult(errCode, sMessage, null, isFresh);
                    }
                }
            });
        }
    }

    /**
     * Goes on only while load_page is still either the first page or the page after curr_page;
     * otherwise the result is dropped and the list and animations are left as they are.
     */
    public void onConcernResult(int errCode, String sMessage, String result, boolean isFresh){
        if(load_page != PAGE_FROM && load_page != curr_page + 1){
            return;
        }
        if(errCode == 0){
            try {
                // A refresh empties the list before parsing, so page 1 replaces all rows while a
                // load-more appends to them.
                if(isFresh){
                    datalist.clear();
                }

                // A successful reply with an empty or null result adds no rows; after a refresh
                // this leaves the list empty and shows the empty-state layout.
                if(!TextUtils.isEmpty(result)){
                    JSONArray array = new JSONArray(result);
                    for(int i=0; i<array.length(); i++){
                        JSONObject object = array.getJSONObject(i);
                        datalist.add(new ConcernObject(
                                RegHelper.getJSONInt(object, "id"),
                                RegHelper.getJSONString(object, "nickname"),
                                RegHelper.getJSONString(object, "picurl"),
                                RegHelper.getJSONString(object, "active"),
                                RegHelper.getJSONString(object, "viewer_count"),
                                RegHelper.getJSONInt(object, "ispush"),
                                RegHelper.getJSONInt(object, "live_status")
                                ));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A parse error is turned into a failure: errCode becomes -1 and the message is
                // the network text when result is null, or the JSON text otherwise.
                errCode = -1;
                sMessage = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        // The matching animation is ended on both success and failure.
        if(isFresh){
            refreshLayout.finishRefreshing();
        }else{
            refreshLayout.finishLoadmore();
        }

        // The adapter is created once and later just told to redraw. curr_page moves to load_page
        // only here, so a failed load-more asks for the same page again. For example, if curr_page
        // is 2 and page 3 fails, curr_page stays 2 and the next load-more requests page 3.
        if(errCode == 0){
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText("暂无内容");

            if(concernAdapter == null){
                concernAdapter = new ConcernAdapter(this, datalist);
                listView.setAdapter(concernAdapter);
            }else{
                concernAdapter.updateListData(datalist);
            }
            curr_page = load_page;

        }else{
            // On failure the list is redrawn from whatever datalist now holds.
            if(concernAdapter != null){
                concernAdapter.notifyDataSetChanged();
            }

            // Code 2 clears the stored user and opens LoginPage for a result, so a return after
            // registering can reload the list.
            if(errCode == 2){
                App app = (App) getApplication();
                app.setUserData(null);
                Intent intent = new Intent(this, LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
            doToast(sMessage);
        }
    }

    /**
     * Sends the wanted push setting, 0 or 1, for one anchor and shows the loading dialog until
     * onPushResult runs. The value does not change the local ConcernObject.
     */
    private void getPush(int anchorid, int ispush){
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        JSONObject object = new JSONObject();
        App app = (App) getApplication();
        UserData userData = app.getUserData();
        try {
            object.put("userid", userData == null ? "" : userData.getUserid());
            object.put("token", userData == null ? "" : userData.getToken());
            object.put("anchorid", anchorid);
            object.put("ispush", ispush);

        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=attentionPush",
                object, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errCode, String sMessage, String result) {
                onPushResult(errCode, sMessage, result);
            }

            @Override
            public void onHttpFail(int errCode, String sMessage) {
                onPushResult(errCode, sMessage, null);
            }
        });
    }

    /**
     * On success it reloads the first page, so each row's ispush and switch state come back from
     * the server.
     */
    public void onPushResult(int errCode, String sMessage, String result){
        loadDialog.dismiss();
        if(errCode == 0){
            getConcern(true);
            doToast(sMessage);
        }else{
            if(errCode == 2){
                App app = (App) getApplication();
                app.setUserData(null);
                startActivity(new Intent(this, LoginPage.class));
            }
            doToast(sMessage);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 注销广播
        unregisterReceiver(mReceiver);
        synchronized (syncObject) {
            if(mDisposable != null){
                mDisposable.dispose();
            }
        }
    }

    /**
     * Reloads the list on a follow-data update, but only while a user is stored in App.
     */
    class BaseBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(App.MESSAGE_UPDATE_FOLLOW_DATA)) {
                App app = (App) getApplication();
                UserData userData = app.getUserData();
                if(userData != null){
                    refreshLayout.startRefresh();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_LOGIN
                && resultCode == RESULT_OK
                && data != null && data.getBooleanExtra("register", false)){

            getConcern(true);
        }

        if(requestCode == ATTENTION_CHILD
                && resultCode == RESULT_OK
                && data != null && data.getBooleanExtra("child", false)){


            getConcern(true);


        }
    }

    /**
     * One followed anchor, filled from the JSON keys of the same names. A live_status of 1 shows
     * the live label in its row.
     */
    class ConcernObject{
        int id;
        String nickname;
        String picurl;
        String active;
        String viewer_count;
        int ispush;//是否开启了推送通知，0：否，1：是
        int live_status;

        public ConcernObject(int id, String nickname, String picurl, String active,
                             String viewer_count, int ispush, int live_status) {
            this.id = id;
            this.nickname = nickname;
            this.picurl = picurl;
            this.active = active;
            this.viewer_count = viewer_count;
            this.ispush = ispush;
            this.live_status = live_status;
        }
    }

    /**
     * Holds a reference to the list rather than a copy. updateListData swaps that reference and
     * asks the ListView to redraw.
     */
    class ConcernAdapter extends BaseAdapter{

        Context context = null;
        List<ConcernObject> datalist = null;

        public ConcernAdapter(Context context, List<ConcernObject> datalist) {
            this.context = context;
            this.datalist = datalist;
        }

        public void updateListData(List<ConcernObject> datalist){
            this.datalist = datalist;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list is treated as having no rows.
            return datalist == null ? 0 : datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row only when no recycled view is offered and caches its child views in
            // the tag. A reused row therefore skips the findViewById lookups.
            if(convertView == null){
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_my_attention, null);

                holder.attImg = (ImageView) convertView.findViewById(R.id.attImg);
                holder.nameText = (TextView) convertView.findViewById(R.id.nameText);
                holder.liveText = (TextView) convertView.findViewById(R.id.liveText);
                holder.timesText = (TextView) convertView.findViewById(R.id.timesText);
                holder.memberText = (TextView) convertView.findViewById(R.id.memberText);
                holder.switchBttn = (SwitchButton) convertView.findViewById(R.id.switchBttn);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }

            final ConcernObject concern = datalist.get(position);
            TCUtils.showCirclepicWithUrl(MyAttentionPage.this.getApplication(),
                    holder.attImg, concern.picurl, R.drawable.head_photo_default);
            holder.nameText.setText(concern.nickname);
            holder.liveText.setVisibility(concern.live_status == 1 ? View.VISIBLE : View.GONE);
            holder.timesText.setText(concern.active);
            holder.memberText.setText(concern.viewer_count);

            // The switch is set from the server's ispush value. Toggling it requests the opposite
            // of that stored value, so ispush 1 sends 0 and ispush 0 sends 1.
            holder.switchBttn.setChecked(concern.ispush == 1);
            holder.switchBttn.onStateChangeListener(new SwitchButton.onStateChangeListener() {
                @Override
                public void onStateChanged(boolean isOpen) {
                    getPush(concern.id, concern.ispush == 1 ? 0 : 1);
                }
            });

            return convertView;
        }

        /**
         * Caches one row's child views so recycled rows can be refilled without looking them up
         * again.
         */
        class ViewHolder{
            ImageView attImg;
            TextView nameText;
            TextView liveText;
            TextView timesText;
            TextView memberText;
            SwitchButton switchBttn;
        }
    }

}
