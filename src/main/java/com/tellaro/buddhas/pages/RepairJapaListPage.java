/*
 * Shows a server-fetched, paged list of entries for the `rtype` passed in the intent, with
 * pull-to-refresh reloading page 1 and load-more fetching the page after the last one shown.
 * getJapaTitleData builds a POST to `/api.php?c=Xiu&a=songList`, and its callbacks hand the reply
 * to onTitleResult. onTitleResult parses the JSON array into ItemObject rows, replaces or extends
 * `datalist`, and pushes it to ItemAdapter. `syncObject` guards the in-flight `Disposable`,
 * `load_page` and result handling, so request start, callbacks and onDestroy never interleave.
 * Tapping a row opens a detail page chosen by the row's `htype`. A result code of 2 drops the user
 * data and opens LoginPage for a result.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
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

public class RepairJapaListPage extends BaseActivity {
    private static final int REQUEST_LOGIN = 1;
    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;
    ItemAdapter mAdapter = null;
    List<ItemObject> datalist = null;

    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    /**
     * Lock shared by request start, both HTTP callbacks and onDestroy.
     */
    Object syncObject = null;
    Disposable mDisposable = null;
    /**
     * `load_page` is the page of the request in flight and `curr_page` the last page applied. Both
     * start one below PAGE_FROM, so the first load-more before any refresh would ask for page 1.
     */
    int PAGE_FROM = 1;
    int load_page = PAGE_FROM - 1;
    int curr_page = PAGE_FROM - 1;
    int PAGE_SIZE = 10;

    /**
     * Read from the intent once and sent with every list request.
     */
    int rtype = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repair_japa_list_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        syncObject = new Object();
        datalist = new ArrayList<>();

        rtype = this.getIntent().getIntExtra("rtype", 0);
        String rname = this.getIntent().getStringExtra("rname");

        //头部
        ImageView backButton = (ImageView) findViewById(R.id.appBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView titleText = (TextView) findViewById(R.id.appTitle);
        titleText.setText(rname);

        refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.refreshLayout);
        listView = (ListView) findViewById(R.id.listView);
        loadImage = (ImageView) findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataText = (TextView) findViewById(R.id.dataText);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);

        LoadingHView headerView = new LoadingHView(this);
        refreshLayout.setHeaderView(headerView);
        // Starts the first load the same way the retry button does, by starting a refresh that
        // reaches onRefresh.
        refreshLayout.startRefresh();
        LoadingView bottomView = new LoadingView(this);
        refreshLayout.setBottomView(bottomView);
        // The list allows pull-to-refresh and load-more.
        refreshLayout.setEnableLoadmore(true);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getJapaTitleData(true);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getJapaTitleData(false);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The adapter shares this same list instance, so the click position indexes it
                // directly.
                ItemObject itemObject = datalist.get(position);
                // An `htype` of 2 opens the scripting page; any other value opens the image page.
                Intent intent = new Intent(RepairJapaListPage.this, itemObject.htype == 2 ? RepairBackScriptingPage.class : RepairBackImagePage.class);
                intent.putExtra("rid", itemObject.rid);
                intent.putExtra("htype", itemObject.htype);
                RepairJapaListPage.this.startActivity(intent);
            }
        });

        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshLayout.startRefresh();
            }
        });
    }

    public void getJapaTitleData(final boolean refresh){
        // Shows the offline banner and ends the running spinner, so the list stays as it was until
        // the user retries.
        networkLayout.setVisibility(RegHelper.isNetwork(RepairJapaListPage.this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if(!RegHelper.isNetwork(RepairJapaListPage.this)){
            if(refresh){ refreshLayout.finishRefreshing(); }
            else{ refreshLayout.finishLoadmore(); }
            return;
        }

        synchronized (syncObject){
            // Cancels any earlier request, so only one page request is outstanding at a time.
            if(mDisposable != null){
                mDisposable.dispose();
            }

            // A refresh always asks for PAGE_FROM; a load-more asks for the page after the last
            // applied one, e.g. `curr_page` 3 gives page 4.
            load_page = refresh ? PAGE_FROM : (curr_page + 1);

            JSONObject jsonObject = new JSONObject();
            UserData mUserData = ((App) getApplication()).getUserData();
            try {
                // A user who is not logged in sends empty `userid` and `token` strings.
                jsonObject.put("userid", mUserData == null ? "" : mUserData.getUserid());
                jsonObject.put("token", mUserData == null ? "" : mUserData.getToken());
                jsonObject.put("rtype", rtype);
                jsonObject.put("flag", 1);
                jsonObject.put("page", load_page);
            }catch (Exception e){
                e.printStackTrace();
            }

            mDisposable = HttpRequest.getInstance().executePost(false, "/api.php?c=Xiu&a=songList", jsonObject, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int code, String message, String result) {
                    synchronized (syncObject){
                        onTitleResult(code, message, result, refresh);
                    }
                }

                @Override
                public void onHttpFail(int code, String message) {
                    synchronized (syncObject){
                        onTitleResult(code, message, null, refresh);
                    }
                }
            });
        }
    }

    public void onTitleResult(int code, String message, String result, final boolean refresh){
        // Drops a reply whose shared `load_page` is no longer first-or-next. After page 3
        // succeeds, `curr_page` becomes 3, so a late second reply for page 3 fails both checks (3
        // ≠ 1, 3 ≠ 4) and is ignored.
        if(load_page != PAGE_FROM && load_page != (curr_page + 1)){ return; }

        if(code == 0){//成功
            try{
                List<ItemObject> rows = new ArrayList<>();

                // An empty body still counts as success with zero rows; on a refresh that empties
                // the list.
                if(!TextUtils.isEmpty(result)){
                    JSONArray jsonArray = new JSONArray(result);
                    for(int i = 0; i < jsonArray.length(); i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        int rid = RegHelper.getJSONInt(jsonObject, "rid");
                        int uid = RegHelper.getJSONInt(jsonObject, "uid");
                        int htype = RegHelper.getJSONInt(jsonObject, "htype");
                        // These locals shadow the activity's own `rtype` only inside this loop.
                        int rtype = RegHelper.getJSONInt(jsonObject, "rtype");
                        String rname = RegHelper.getJSONString(jsonObject, "rname");
                        String rname_ext = RegHelper.getJSONString(jsonObject, "rname_ext");
                        int status = RegHelper.getJSONInt(jsonObject, "status");
                        String rstring = RegHelper.getJSONString(jsonObject, "rstring");

                        rows.add(new ItemObject(rid, uid, htype, rtype, rname, rname_ext, status, rstring));
                    }
                }
                // Rows are swapped in only after the whole array parsed, so a bad row leaves the
                // list unchanged.
                if(refresh){ datalist.clear(); }
                datalist.addAll(rows);
            }catch(Exception e){
                code = -1;
                // Any parse failure becomes code -1. The message resource depends on whether a
                // body was present.
                message = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
                e.printStackTrace();
            }
        }

        // The spinner matching the request kind is always ended, whether the request succeeded or
        // failed.
        if(refresh){ refreshLayout.finishRefreshing(); }
        else{ refreshLayout.finishLoadmore(); }
        if(code == 0){
            // The empty-state view appears only when no rows exist at all, not merely when this
            // page was empty.
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText("暂无持诵标题");
            // The adapter is created on the first success; later calls pass the same list and only
            // trigger a redraw.
            if(mAdapter == null){
                mAdapter = new ItemAdapter(LayoutInflater.from(this), datalist);
                listView.setAdapter(mAdapter);
            }else{
                mAdapter.updateListData(datalist);
            }
            // Advances only on success, so a failed load-more retries the same page next time.
            curr_page = load_page;
        }else {
            // Code 2 clears the stored user and asks for a login before showing the server
            // message.
            if(code == 2){
                ((App)getApplication()).setUserData(null);
                startActivityForResult(new Intent(RepairJapaListPage.this, LoginPage.class), REQUEST_LOGIN);
            }
            doToast(message);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads only when login returns OK with the `register` extra set to true.
        if(requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && data != null){
            if(data.getBooleanExtra("register", false)){
                refreshLayout.startRefresh();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the outstanding request under the same lock the callbacks take before the
        // activity goes away.
        synchronized (syncObject){
            if(mDisposable != null){
                mDisposable.dispose();
            }
        }
        super.onDestroy();
    }

    class ItemAdapter extends BaseAdapter{
        LayoutInflater inflater = null;
        List<ItemObject> datalist = null;
        public ItemAdapter(LayoutInflater inflater, List<ItemObject> datalist){
            this.inflater = inflater;
            // Keeps a reference to the caller's list, not a copy, so changes to `datalist` show
            // after notifyDataSetChanged.
            this.datalist = datalist;
        }

        public void updateListData(List<ItemObject> datalist){
            this.datalist = datalist;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() { return datalist.size(); }

        @Override
        public Object getItem(int i) {
            return datalist.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, since rows carry no stable id to the adapter.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder = null;
            // Inflates and tags a ViewHolder only for new rows; recycled rows reuse the tagged
            // holder.
            if(convertView == null){
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_repair_japa_list, null);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.nameText);
                viewHolder.timesText = (TextView) convertView.findViewById(R.id.timesText);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }

            ItemObject itemObject = datalist.get(i);
            // The name line joins `rname` and `rname_ext` with a single space.
            viewHolder.nameText.setText(itemObject.rname+" "+itemObject.rname_ext);
            viewHolder.timesText.setText(itemObject.rstring);
            return convertView;
        }

        class ViewHolder{
            TextView nameText;
            TextView timesText;
        }
    }

    /**
     * One parsed row, each field filled from the JSON key of the same name.
     */
    class ItemObject{
        int rid;
        int uid;
        int htype;
        int rtype;
        String rname;
        String rname_ext;
        int status;
        String rstring;
        public ItemObject(int rid, int uid, int htype, int rtype, String rname, String rname_ext, int status, String rstring){
            this.rid = rid;
            this.uid = uid;
            this.htype = htype;
            this.rtype = rtype;
            this.rname = rname;
            this.rname_ext = rname_ext;
            this.status = status;
            this.rstring = rstring;
        }
    }
}
