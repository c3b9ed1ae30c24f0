/*
 * Shows a paged list of records for one scripture id (rtype from the intent), loaded from the
 * server inside a pull-to-refresh layout. Pull-down and pull-up both call getPageData(). It builds
 * a JSON request for the wanted page and keeps the pending request in mDisposable. The reply goes
 * to onDataResult(), which parses rows into datalist and hands that list to ItemAdapter. load_page
 * holds the page requested and curr_page the last page that loaded, and both change under
 * syncObject. Tapping a row opens RepairBackScriptingPage for that record, and a reply status of 2
 * clears the stored user and opens LoginPage.
 */
package com.tellaro.buddhas.pages;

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

public class RepairScriptingListPage extends BaseActivity {

    /**
     * Request codes matched in onActivityResult().
     */
    private final static int REQUEST_LOGIN = 1;
    private final static int REQUEST_DETAILS = 2;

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
     * Handle for the request in flight; a new request or onDestroy() disposes the previous one.
     */
    Disposable mDisposable;
    /**
     * Lock held while a request is set up and while its reply is applied, so load_page does not
     * change between the two.
     */
    Object syncObject;

    /**
     * True until the first reply arrives; it controls the full-screen loading animation.
     */
    boolean isFirst = true;
    /**
     * Pages are numbered from 1. load_page is the page last requested and curr_page the last page
     * applied, and both are 0 before any load.
     */
    int PAGE_FROM = 1;
    int load_page = PAGE_FROM - 1;
    int curr_page = PAGE_FROM - 1;
    int PAGE_SIZE = 10;

    int rtype = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repair_scripting_list_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        rtype = getIntent().getIntExtra("rtype", -1);
        String rname = getIntent().getStringExtra("rname");
        if(rtype < 0) {
            doToast("经书id错误...");
            finish();
        }

        datalist = new ArrayList<ItemObject>();
        loadDialog = new LoadingDialog(this);
        syncObject = new Object();

        ImageView appBack = (ImageView)findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView appTitle = (TextView)findViewById(R.id.appTitle);
        appTitle.setText(rname);

        refreshLayout = (TwinklingRefreshLayout)findViewById(R.id.refreshLayout);
        listView = (ListView)findViewById(R.id.listView);

        loadImage = (ImageView)findViewById(R.id.loadImage);
        dataLayout = (LinearLayout)findViewById(R.id.dataLayout);
        dataText = (TextView)findViewById(R.id.dataText);

        networkLayout = (LinearLayout)findViewById(R.id.networkLayout);
        networkBttn = (TextView)findViewById(R.id.networkBttn);

        // Pull-down calls getPageData(true) for page 1, and pull-up calls getPageData(false) for
        // the next page.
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

        LoadingHView loadingHView = new LoadingHView(this);
        refreshLayout.setHeaderView(loadingHView);
        refreshLayout.setFloatRefresh(false);
        refreshLayout.startRefresh();

        LoadingView loadingView = new LoadingView(this);
        refreshLayout.setBottomView(loadingView);
        // The list allows pull-to-refresh and load-more.
        refreshLayout.setEnableLoadmore(true); //false不允许 true允许

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes datalist directly, which is the same list object the adapter
                // holds.
                ItemObject object = datalist.get(position);

                Intent intent = new Intent(RepairScriptingListPage.this, RepairBackScriptingPage.class);
                intent.putExtra("rid", object.rid);
                intent.putExtra("htype", 2);
                startActivity(intent);
            }
        });

        // A retry after a network failure takes the same refresh path.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.startRefresh();
            }
        });
    }

    /**
     * Loads page 1 on refresh, otherwise the page after curr_page. With no network it shows the
     * network bar, ends the refresh or load-more and sends no request.
     */
    public void getPageData(final boolean refresh) {
        // 网络错误提示
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(this)) {
            if (refresh)
                refreshLayout.finishRefreshing();
            else
                refreshLayout.finishLoadmore();
            return;
        }

        // 首次加载动画
        if (isFirst) {
            // The animation stays until onDataResult() clears it on the first reply, whether that
            // reply succeeds or fails.
            AnimationDrawable anim = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
            loadImage.setImageDrawable(anim);
            loadImage.setVisibility(View.VISIBLE);
            anim.start();
        }

        // The lock covers disposing the old request, choosing load_page and issuing the new
        // request, and the callbacks take the same lock.
        synchronized (syncObject){
            if(null != mDisposable) {
                mDisposable.dispose();
            }

            // Refresh always asks for page 1, and load-more asks for curr_page + 1; after pages 1
            // and 2 have loaded it asks for 3. curr_page moves only on a successful reply, so a
            // failed load-more asks for the same page again.
            load_page = refresh ? PAGE_FROM : curr_page + 1;	    // 请求页从1开始

            JSONObject jsonObj = new JSONObject(); //网络请求参数
            UserData ud = ((App)getApplication()).getUserData();
            try {
                // With no logged-in user the request is still sent, with an empty userid and
                // token.
                jsonObj.put("userid", ud == null ? "" : ud.getUserid());
                jsonObj.put("token", ud == null ? "" : ud.getToken());
                jsonObj.put("page", load_page);
                jsonObj.put("rtype", rtype); // 字段说明：经书ID
                jsonObj.put("flag", 1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Both callbacks go to onDataResult() under the lock; a failure passes null data along
            // with its own code and message.
            mDisposable = HttpRequest.getInstance().executePost(false, "/api.php?c=Xiu&a=chaoJingDetailList", jsonObj, new OnHttpResultListener(){
                @Override
                public void onHttpSuccess(final int code, final String msg, final String data) {
                    synchronized (syncObject){
                        onDataResult(code, msg, data, refresh);
                    }
                }

                @Override
                public void onHttpFail(final int code, final String msg) {
                    synchronized (syncObject){
                        onDataResult(code, msg, null, refresh);
                    }
                }
            });
        }
    }

    /**
     * Applies one reply. On status 0 it parses the JSON array into rows, replaces datalist on
     * refresh or appends to it on load-more, updates the empty view and the adapter, and moves
     * curr_page to load_page. Any other status shows the message, and status 2 also logs the user
     * out.
     */
    public void onDataResult(int code, String msg, String data, boolean refresh) {
        if(isFirst) {
            loadImage.setImageDrawable(null);
            loadImage.setVisibility(View.GONE);
            isFirst = false;
        }

        // 请求页是否相同
        if (load_page != PAGE_FROM && load_page != curr_page + 1)
            return;

        // A JSON error in the try block below sets status to -1, so the reply counts as failed and
        // curr_page stays as it is.
        int status = code;
        String errorMsg = msg;
        try {
            if (status == 0) {
                List<ItemObject> rows = new ArrayList<>();
                // Empty or null data on success adds no rows; on refresh this still empties the
                // list and shows the empty view.
                if (!TextUtils.isEmpty(data)) {
                    JSONArray array = new JSONArray(data);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        // Each field is read through RegHelper. This page displays or uses only
                        // rid, rname and sdate.
                        int rid = RegHelper.getJSONInt(obj, "rid");
                        int rtype = RegHelper.getJSONInt(obj, "rtype");
                        String rname = RegHelper.getJSONString(obj, "rname");
                        String sdate = RegHelper.getJSONString(obj, "sdate");
                        int status1 = RegHelper.getJSONInt(obj, "status");
                        int w_key = RegHelper.getJSONInt(obj, "w_key");
                        int taskplan = RegHelper.getJSONInt(obj, "taskplan");
                        rows.add(new ItemObject(rid, rtype, rname, sdate, status1, w_key, taskplan));
                    }
                }
                // Clearing happens only after the whole array has parsed, so a parse error keeps
                // the previous rows on screen.
                if (refresh)
                    datalist.clear();
                datalist.addAll(rows);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = -1;
            // With data present, the failure came from parsing and the JSON error text is chosen;
            // otherwise the network error text is chosen.
            errorMsg = getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
        }

        // 刷新状态
        if (refresh)
            refreshLayout.finishRefreshing();
        else
            refreshLayout.finishLoadmore();

        // On success curr_page takes load_page, and the next load-more builds on it.
        if (status == 0) {
            // The empty view shows only when the list is still empty after this reply, e.g. a
            // refresh that returns an empty array.
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText("暂无抄经记录");// 显示内容
            // The adapter is created on the first successful reply and shares datalist, so later
            // replies only need updateListData() to redraw.
            if (null == mAdapter) {
                mAdapter = new ItemAdapter(LayoutInflater.from(this), datalist);
                listView.setAdapter(mAdapter);
            } else
                mAdapter.updateListData(datalist);
            curr_page = load_page;
        } else {
            // Status 2 is treated as an ended login: the stored user data is cleared before
            // LoginPage opens for a result.
            if (status == 2) {
                // 退出登录
                ((App)getApplication()).setUserData(null);
                Intent intent = new Intent(this, LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
            doToast(errorMsg);
        }
    }

    @Override
    protected void onDestroy() {
        // Disposes the pending request under the lock, so this cannot run in the middle of a reply
        // being applied.
        synchronized (syncObject){
            if(null != mDisposable) {
                mDisposable.dispose();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After login returns RESULT_OK, the list restarts its refresh only when the result
        // carries register = true.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {		// 登录
            if (data != null) {
                boolean register = data.getBooleanExtra("register", false);
                if (register)
                    refreshLayout.startRefresh();
            }
        }

        // From the details request, a RESULT_OK carrying callback = true restarts the refresh.
        if(requestCode == REQUEST_DETAILS){
            if(resultCode == RESULT_OK){
                if(null != data && data.getBooleanExtra("callback", false)){
                    refreshLayout.startRefresh();
                }
            }
        }
    }

    /**
     * One record as parsed from a server row.
     */
    class ItemObject {

        int rid;
        int rtype;
        String rname;
        String sdate;
        int status;
        int w_key;
        int taskplan;

        public ItemObject(int rid, int rtype, String rname, String sdate, int status, int w_key, int taskplan) {
            this.rid = rid;
            this.rtype = rtype;
            this.rname = rname;
            this.sdate = sdate;
            this.status = status;
            this.w_key = w_key;
            this.taskplan = taskplan;
        }
    }

    /**
     * Binds datalist to rows of item_repair_scripting_list and shows each record's rname and
     * sdate.
     */
    class ItemAdapter extends BaseAdapter {

        LayoutInflater inflater = null;
        List<ItemObject> datalist = null;

        public ItemAdapter(LayoutInflater inflater, List<ItemObject> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }

        /**
         * Replaces the held list and redraws the rows. Here it is always passed the same datalist
         * the adapter already holds.
         */
        public void updateListData(List<ItemObject> datalist) {
            this.datalist = datalist;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return this.datalist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position is used as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A row view is inflated only when no recycled view is offered. The ViewHolder tag
            // keeps its two text views, so findViewById runs once per row view.
            if (null == convertView) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_repair_scripting_list, null);

                holder.nameText = (TextView)convertView.findViewById(R.id.nameText);
                holder.timesText = (TextView)convertView.findViewById(R.id.timesText);

                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            ItemObject object = this.datalist.get(position);
            holder.nameText.setText(object.rname);
            holder.timesText.setText(object.sdate);

            return convertView;
        }

        class ViewHolder {

            TextView nameText;
            TextView timesText;
        }
    }
}
