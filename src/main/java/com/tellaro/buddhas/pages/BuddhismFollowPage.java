/*
 * Shows a paged list of the temples the signed-in user follows and lets the user unfollow a temple
 * from its row. Pull-to-refresh and load-more both call getPageData, which cancels any pending
 * list request, works out the page to fetch and posts it. onDataResult then adds the JSON rows to
 * datalist, which the activity and ItemAdapter share as one list. load_page and curr_page track
 * which page was asked for and which page last loaded. A status of 2 from either the list or the
 * unfollow request clears the stored user and opens the login page.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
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
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuddhismFollowPage extends BaseActivity {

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
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell a return
     * from login apart from a return from the details page.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_DETAILS = 2;

    /**
     * True until the first list result arrives; while it is set, getPageData shows the full-page
     * loading animation and onDataResult hides it.
     */
    boolean isFirst = true;
    /**
     * PAGE_FROM is the first page number, load_page is the page most recently requested and
     * curr_page is the last page loaded successfully. Both start at 0, one below the first page,
     * so a load-more before any success asks for page 1.
     */
    int PAGE_FROM = 1, load_page = PAGE_FROM - 1, curr_page = PAGE_FROM - 1, PAGE_SIZE = 10;
    /**
     * Handle of the pending list request; it is disposed before a new request is sent and again
     * when the activity is destroyed.
     */
    Disposable mDisposable;
    /**
     * Lock held while a list request is set up and while its result is handled, so the paging
     * fields are never read and changed at the same time.
     */
    Object syncObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buddhism_follow_page);

        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        datalist = new ArrayList<>();
        loadDialog = new LoadingDialog(this);
        syncObject = new Object();

        ImageView backButton = (ImageView) findViewById(R.id.appBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleText = (TextView) findViewById(R.id.appTitle);
        titleText.setText("我关注的寺院");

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
        // onCreate never calls getPageData directly, so the first load depends on this refresh
        // reaching the onRefresh listener registered above.
        refreshLayout.startRefresh();
        LoadingView footerView = new LoadingView(this);
        refreshLayout.setBottomView(footerView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes datalist directly; the adapter shows this same list, so the
                // tapped row and the data always match.
                ItemObject data = datalist.get(position);

                Intent detailsIntent = new Intent(BuddhismFollowPage.this, BuddhismDeatilsPage.class);
                detailsIntent.putExtra("tid", data.tid);
                // Opened for a result: onActivityResult reloads the list when the details page
                // returns RESULT_OK with the callback extra set to true.
                startActivityForResult(detailsIntent, REQUEST_DETAILS);
            }
        });
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A retry after a network error goes through the same refresh path as the first
                // load.
                refreshLayout.startRefresh();
            }
        });
    }

    //查询我关注的寺院列表
    public void getPageData(final boolean isRefresh) {

        // The no-network panel shows only when there is no connection. In that case the header or
        // footer is finished and no request is sent.
        networkLayout.setVisibility(RegHelper.isNetwork(BuddhismFollowPage.this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(BuddhismFollowPage.this)) {
            if (isRefresh) refreshLayout.finishRefreshing(); else refreshLayout.finishLoadmore();
            return;
        }

        if (isFirst) {
            AnimationDrawable anim = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
            loadImage.setImageDrawable(anim);
            loadImage.setVisibility(View.VISIBLE);
            anim.start();
        }

        synchronized(syncObject) {

            // Only one list request is pending at a time, so a refresh started during a load-more
            // cancels the older request.
            if (mDisposable != null) mDisposable.dispose();

            // A refresh always asks for the first page, and load-more asks for the page after the
            // last one loaded. Example: with curr_page 2, load-more sets load_page to 3, while
            // refresh sets it to 1.
            load_page = isRefresh ? PAGE_FROM : curr_page + 1;

            JSONObject json = new JSONObject();
            App myApp = (App) getApplication();
            UserData userData = myApp.getUserData();
            try {
                // Without a stored user, userid and token are sent as empty strings rather than
                // left out.
                json.put("userid", userData == null ? "" : userData.getUserid());
                json.put("token", userData == null ? "" : userData.getToken());
                json.put("longitude", myApp.getLongitudeData());
                json.put("latitude", myApp.getLatitudeData());
                json.put("page", load_page);
            } catch (Exception e) {
                e.printStackTrace();
            }

            mDisposable = HttpRequest.getInstance().executePost(false, "/api.php?c=Faxian&a=templeAttentionList", json, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int status, String msg, String data) {
                    // Results are handled under the same lock, so they cannot interleave with
                    // setting up the next request.
                    synchronized(syncObject) {
                        onDataResult(status, msg, data, isRefresh);
                    }
                }

                @Override
                public void onHttpFail(int errCode, String errMsg) {
                    synchronized(syncObject) {
                        onDataResult(errCode, errMsg, null, isRefresh);
                    }
                }
            });
        }
    }

    //本页数据请求结果，成功后页面展示，失败进行提醒
    public void onDataResult(int status, String msg, String data, boolean isRefresh) {
        if (isFirst) {
            loadImage.setImageDrawable(null);
            loadImage.setVisibility(View.GONE);
            isFirst = false;
        }

        //只处理首页或下一页的结果
        if (load_page != PAGE_FROM && load_page != curr_page + 1) return;

        if (status == 0) {
            try {
                // A refresh replaces the list, so the old rows are cleared before the new page is
                // parsed; load-more appends to the list instead.
                if (isRefresh) {
                    datalist.clear();
                }

                if (!TextUtils.isEmpty(data)) {
                    JSONArray array = new JSONArray(data);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        int tid = RegHelper.getJSONInt(object, "tid");
                        String name = RegHelper.getJSONString(object, "name");//寺院昵称
                        String cover_url = RegHelper.getJSONString(object, "cover_url");//寺院封面链接
                        String distance = RegHelper.getJSONString(object, "distance");//寺院距离
                        String introduction = RegHelper.getJSONString(object, "introduction");//寺院介绍
                        String dynamic_desc = RegHelper.getJSONString(object, "dynamic_desc");//寺院动态
                        datalist.add(new ItemObject(tid, name, cover_url, distance, introduction, dynamic_desc));
                    }
                    // The number of rows in this page is passed to the refresh layout.
                    refreshLayout.finishData(array.length());
                }

            } catch(Exception e) {
                // A parse failure becomes an error result, so it falls through to the toast branch
                // below. Its message depends on whether data was null.
                status = -1;
                msg = getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
                e.printStackTrace();
            }
        }

        // The header or footer is finished after every result, whether it succeeded or failed.
        if (isRefresh) {
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }

        if (status == 0) {
            // The empty-state panel shows only when no followed temple is left.
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText("暂无关注");
            // The adapter is created on the first successful result and reused after that.
            if (mAdapter == null) {
                mAdapter = new ItemAdapter(LayoutInflater.from(BuddhismFollowPage.this), datalist);
                listView.setAdapter(mAdapter);
            } else {
                mAdapter.updateListData(datalist);
            }
            // curr_page moves only on success, so after a failed load-more the next load-more asks
            // for the same page again.
            curr_page = load_page;
        } else {
            // Status 2 clears the stored user and opens login for a result; onActivityResult
            // reloads the list only if login returns RESULT_OK with the register extra set to
            // true.
            if (status == 2) {
                App myApp = (App) getApplication();
                myApp.setUserData(null);

                Intent intent = new Intent(BuddhismFollowPage.this, LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
            doToast(msg);
        }
    }

    //取消关注操作
    public void setCancleData(final ItemObject data) {
        // Sends the temple's tid with flag 1 to the attention endpoint and keeps a loading dialog
        // up until onPushResult dismisses it.
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        JSONObject json = new JSONObject();
        App myApp = (App) getApplication();
        UserData userData = myApp.getUserData();
        try {
            // The userid is converted to a string here, whereas the list request puts the value
            // from getUserid as it is.
            json.put("userid", String.valueOf(userData.getUserid()));
            json.put("token", userData.getToken());
            json.put("tid", data.tid);
            json.put("flag", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=Faxian&a=templeAttention", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int status, String msg, String result) {
                onPushResult(status, msg, result, data);
            }

            @Override
            public void onHttpFail(int errCode, String errMsg) {
                onPushResult(errCode, errMsg, null, data);
            }
        });
    }

    //关注取消结果操作
    public void onPushResult(int status, String msg, String data,ItemObject object) {
        loadDialog.dismiss();
        //提交操作结果
        if (status == 0) {
            //遍历数据，去除该寺院id相等的对象
            for (int i = 0; i < datalist.size(); i++) {
                // Every row with the cancelled tid is removed, and i-- steps back after each
                // removal so the item shifted into slot i is also checked. Example: tids [5, 7, 5]
                // with tid 5 become [7, 5] and then [7].
                if (datalist.get(i).tid == object.tid) {
                    datalist.remove(i--);
                }
            }
            // mAdapter is already set here, because the unfollow button exists only in rows the
            // adapter built.
            mAdapter.updateListData(datalist);
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText("暂无关注");
            doToast(msg);

        } else {
            // Login is opened with startActivity here, so returning from it does not trigger a
            // reload.
            if (status == 2) {
                App myApp = (App) getApplication();
                myApp.setUserData(null);

                Intent intent = new Intent(BuddhismFollowPage.this, LoginPage.class);
                startActivity(intent);
            }
            doToast(msg);
        }
    }

    /**
     * Adapter over the same ArrayList the activity fills, so changes made in place show up after
     * updateListData calls notifyDataSetChanged.
     */
    class ItemAdapter extends BaseAdapter {

        LayoutInflater inflater = null;
        List<ItemObject> datalist = null;

        public ItemAdapter(LayoutInflater inflater, List<ItemObject> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }

        public void updateListData(List<ItemObject> items) {
            datalist = items;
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
            // The row position is used as the id, so an id moves when earlier rows are removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ItemObject data = datalist.get(position);
            ViewHolder holder = null;
            View view = null;

            // A new row is inflated and its child views are cached in a ViewHolder tag; a recycled
            // row reuses its holder and is refilled below.
            if (convertView == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.item_buddhism_follow, null);

                holder.itemImage = (ImageView) view.findViewById(R.id.itemImage);
                holder.nameText = (TextView) view.findViewById(R.id.nameText);
                holder.areaText = (TextView) view.findViewById(R.id.areaText);
                holder.contentText = (TextView) view.findViewById(R.id.contentText);
                holder.followText = (TextView) view.findViewById(R.id.followText);
                holder.msgText = (TextView) view.findViewById(R.id.msgText);
                view.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            TCUtils.showSquarepicWithUrl(BuddhismFollowPage.this, holder.itemImage, data.cover_url, R.drawable.image_default_audio);
            holder.nameText.setText(data.name);
            holder.areaText.setText(data.distance);
            holder.contentText.setText(data.introduction);
            holder.msgText.setText(data.dynamic_desc);

            // The listener is set on every bind, so a recycled row unfollows the temple it shows
            // now and not the one it showed before.
            holder.followText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCancleData(data);
                }
            });
            return view;
        }

        class ViewHolder {
            ImageView itemImage;
            TextView nameText;
            TextView areaText;
            TextView contentText;
            TextView followText;
            TextView msgText;
        }
    }

    /**
     * One followed temple parsed from the list response; tid identifies it for the details page
     * and for unfollowing.
     */
    class ItemObject {

        int tid;
        String name;
        String cover_url;
        String distance;
        String introduction;
        String dynamic_desc;

        public ItemObject(int tid, String name, String  cover_url, String distance, String introduction, String dynamic_desc) {
            this.tid = tid;
            this.name = name;
            this.cover_url = cover_url;
            this.distance = distance;
            this.introduction = introduction;
            this.dynamic_desc = dynamic_desc;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each request code reloads the list only when the returned Intent carries its own flag
        // set to true; any other return leaves the list unchanged.
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getBooleanExtra("register", false)) {
                refreshLayout.startRefresh();
            }
        }
        if (requestCode == REQUEST_DETAILS && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getBooleanExtra("callback", false)) {
                refreshLayout.startRefresh();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing the pending list request stops its result from being handled after the page is
        // gone.
        if (mDisposable != null) mDisposable.dispose();
    }
}
