/*
 * Shows a paged list of income records for the day named in the launching intent, loaded from a
 * POST endpoint through a pull-to-refresh layout. Pull-down, and the refresh started in onCreate,
 * calls getReceiveData(true) for page 1, and pull-up calls getReceiveData(false) for the next
 * page. Each request's callback goes to onConcernResult, which parses the JSON array into
 * IncomeObject rows, merges them into datalist and hands that list to ReceiveAdapter. The current
 * request's disposable and the page counters are shared state, guarded by syncObject so a new
 * request, a callback and onDestroy do not interleave.
 */
package com.tellaro.buddhas.pages;

import android.content.Context;
import android.content.Intent;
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

public class TempleIncomeDetailPage extends BaseActivity {
    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;
    ReceiveAdapter receiveAdapter = null;
    List<IncomeObject> datalist = null;
    Disposable mDisposable;
    /**
     * Lock held while replacing or disposing mDisposable and while a callback runs
     * onConcernResult, so those steps do not overlap.
     */
    Object syncObject;
    LoadingDialog loadDialog = null;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;
    /**
     * PAGE_FROM is the first page number sent to the server, load_page is the page of the request
     * in flight and curr_page is the last page loaded with success; the last two stay 0 until a
     * load succeeds. Example: after pages 1 and 2 load, curr_page is 2 and a load-more asks for
     * page 3.
     */
    int PAGE_FROM = 1;
    int load_page = PAGE_FROM - 1;
    int curr_page = PAGE_FROM - 1;
    int PAGE_SIZE = 10;
    String daydate="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.temple_income_detail_page);

        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        datalist = new ArrayList<>();
        loadDialog = new LoadingDialog(this);
        syncObject = new Object();
        // Read once here; every page request on this screen sends this value, and it stays null
        // when the intent has no daydate extra.
        daydate=getIntent().getStringExtra("daydate");
        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView appTitle = (TextView) findViewById(R.id.appTitle);
        appTitle.setText("明细");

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
                getReceiveData(true);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getReceiveData(false);
            }
        });

        LoadingHView headerView = new LoadingHView(this);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);
        // Starts a refresh as the page opens, so the first page is requested through the onRefresh
        // listener set above rather than by a direct call.
        refreshLayout.startRefresh();

        LoadingView bottomView = new LoadingView(this);
        refreshLayout.setBottomView(bottomView);

        // The retry button on the no-network panel reuses the same refresh path, so a retry
        // reloads from page 1.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.startRefresh();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Takes the same lock as the callbacks, so disposal waits for a running onConcernResult to
        // finish before the pending request is cancelled.
        synchronized (syncObject) {
            if (mDisposable != null) {mDisposable.dispose();}
        }
        super.onDestroy();
    }



    /**
     * Requests page 1 when isRefresh is true, otherwise the page after curr_page, cancelling any
     * earlier request first; the answer reaches onConcernResult with the same isRefresh flag.
     */
    public void getReceiveData(boolean isRefresh) {
        networkLayout.setVisibility(!RegHelper.isNetwork(this) ? View.VISIBLE : View.GONE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(this)) {
            // Without a network this stops the spinner that started the call and requests nothing,
            // so load_page and curr_page keep their values.
            if (isRefresh) refreshLayout.finishRefreshing();
            else refreshLayout.finishLoadmore();
            return;
        }

        synchronized (syncObject) {
            // cancel any request still in flight
            if (mDisposable!=null) {mDisposable.dispose();}
            // Copied to a final local so the anonymous listener below can capture it.
            final boolean refresh=isRefresh;
            // Set before the request goes out; onConcernResult reads it to check the result and
            // copies it into curr_page on success. Example: with curr_page at 2, a load-more sets
            // load_page to 3.
            load_page = refresh ? PAGE_FROM : curr_page+1;

            JSONObject jsonReq = new JSONObject();
            UserData userData=((App)getApplication()).getUserData();
            try {
                // A missing user sends an empty userid and token rather than failing here.
                jsonReq.put("userid", userData==null?"":userData.getUserid());
                jsonReq.put("token", userData==null?"":userData.getToken());
                jsonReq.put("daydate", daydate);
                jsonReq.put("page", load_page);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The returned Disposable is kept so the next call or onDestroy can cancel this
            // request.
            mDisposable= HttpRequest.getInstance().executePost(true, "/api.php?c=Faxian&a=jiesuanLogs", jsonReq, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int code, String msg, String json) {
                    // Both outcomes run under the lock, and a failure goes through the same
                    // handler with null json and the error number as its code.
                    synchronized (syncObject){
                        onConcernResult(code, msg, json, refresh);
                    }
                }

                @Override
                public void onHttpFail(int errorNo, String strMsg) {
                    synchronized (syncObject){
                        onConcernResult(errorNo, strMsg, null, refresh);
                    }
                }
            });
        }
    }

    /**
     * On code 0 this updates the list and page counters, otherwise it shows msg; in both cases it
     * stops whichever spinner isRefresh names.
     */
    public void onConcernResult(int code, String msg, String json, boolean isRefresh) {
        // ignore results for a page that is no longer the one expected
        if (load_page!=PAGE_FROM && load_page!=(curr_page+1)){return;}
        final boolean refresh=isRefresh;
        if (code==0) {
            try {
                // Rows are parsed into a separate list first, so a JSON error partway through
                // leaves datalist as it was; an empty or null json gives zero rows.
                List<IncomeObject> parsed = new ArrayList<>();
                if (!TextUtils.isEmpty(json)) {
                    JSONArray jsonArray = new JSONArray(json);
                    for (int i=0; i<jsonArray.length(); i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        IncomeObject object=new IncomeObject(
                                RegHelper.getJSONInt(jsonObject, "id"),
                                RegHelper.getJSONString(jsonObject, "price"),
                                RegHelper.getJSONString(jsonObject, "title"),
                                RegHelper.getJSONString(jsonObject, "realname"),
                                RegHelper.getJSONString(jsonObject, "addtime"),
                                RegHelper.getJSONString(jsonObject, "nickname"),
                                RegHelper.getJSONString(jsonObject, "picurl")
                        );
                        parsed.add(object);
                    }
                }
                // A refresh replaces the list and a load-more appends to it; a refresh that
                // returns zero rows empties the list.
                if (refresh) {datalist.clear();}
                datalist.addAll(parsed);
            }catch (Exception e){
                e.printStackTrace();
                // A parse failure turns the success into an error with code -1, so curr_page does
                // not advance and the resource message is toasted below.
                code=-1;
                msg=getResources().getString(json==null?R.string.network_exception:R.string.json_exception);
            }
        }
        if (refresh) {
            refreshLayout.finishRefreshing();
        }else {
            refreshLayout.finishLoadmore();
        }
        if (code == 0) {
            // The empty-state panel appears only when no rows are loaded at all, not when a single
            // load-more page comes back empty.
            dataLayout.setVisibility(datalist.size()>0?View.GONE:View.VISIBLE);
            dataText.setText("暂无内容");
            // The adapter is built once around datalist and afterwards is handed that same list
            // instance, so updateListData only triggers a redraw.
            if (receiveAdapter==null) {
                receiveAdapter = new ReceiveAdapter(this, datalist);
                listView.setAdapter(receiveAdapter);
            }else {
                receiveAdapter.updateListData(datalist);
            }
            // curr_page advances only here; after any error it keeps its value, so the next
            // load-more asks for the same page again.
            curr_page=load_page;
        }else{
            // Code 2 clears the stored user and opens LoginPage for a result under REQUEST_LOGIN,
            // and the message is still toasted.
            if (code == 2) {
                // session expired: clear the user and log in again
                ((App)getApplication()).setUserData(null);
                Intent intent = new Intent(this, LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
            doToast(msg);
        }
    }


    private static final int REQUEST_LOGIN = 0x01;
    private static final int ATTENTION_CHILD = 0x02;

    /**
     * One income row as read from a reply element; every field but id is kept as the server's
     * string and shown unchanged.
     */
    class IncomeObject{
        public IncomeObject(int id,String price, String title,String realname,String addtime,String nickname,String picurl){
            this.id=id;
            this.price=price;
            this.title=title;
            this.realname=realname;
            this.addtime=addtime;
            this.nickname=nickname;
            this.picurl=picurl;
        }
        int id;
        String price;
        String title;
        String realname;
        String addtime;
        String nickname;
        String picurl;
    }


    /**
     * List adapter over the activity's datalist; its own datalist field shadows the outer one but
     * holds the same list once constructed.
     */
    class ReceiveAdapter extends BaseAdapter {
        Context context = null;
        List<IncomeObject> datalist = null;
        public ReceiveAdapter(Context context, List<IncomeObject> datalist){
            this.context = context;
            this.datalist = datalist;
        }

        public void updateListData(List<IncomeObject> datalist) {
            this.datalist = datalist;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list is reported as empty.
            return datalist == null ? 0 : datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so an id does not stay with its row across a refresh.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A row view is inflated only when no recycled view is given, and its child views are
            // cached in a ViewHolder tag so recycled rows skip the findViewById calls.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_temple_income_detail, null);
                viewHolder.imgUserAvatar = (ImageView) convertView.findViewById(R.id.imgUserAvatar);
                viewHolder.txtUserName = (TextView) convertView.findViewById(R.id.txtUserName);
                viewHolder.txtSupportTime = (TextView) convertView.findViewById(R.id.txtSupportTime);
                viewHolder.txtSupportAddress = (TextView) convertView.findViewById(R.id.txtSupportAddress);
                viewHolder.txtSupportRealname = (TextView) convertView.findViewById(R.id.txtSupportRealname);
                viewHolder.txtSupportPrice = (TextView) convertView.findViewById(R.id.txtSupportPrice);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Every field is set on each call, because a recycled row still holds the previous
            // row's values.
            IncomeObject incomeObject = datalist.get(position);
//            User Avatar
            TCUtils.showCirclepicWithUrl(getApplication(), viewHolder.imgUserAvatar, incomeObject.picurl, R.drawable.head_photo_default);
            viewHolder.txtUserName.setText(incomeObject.nickname);
            viewHolder.txtSupportPrice.setText(incomeObject.price);
            viewHolder.txtSupportAddress.setText(incomeObject.title);
            viewHolder.txtSupportRealname.setText(incomeObject.realname);
//            Support Time
            viewHolder.txtSupportTime.setText(incomeObject.addtime);
            return convertView;
        }

        class ViewHolder {
            ImageView imgUserAvatar;
            TextView txtUserName;
            TextView txtSupportTime;
            TextView txtSupportAddress;
            TextView txtSupportRealname;
            TextView txtSupportPrice;
        }
    }
}
