/*
 * Shows a paged list of fund-detail entries under a summary header, loaded from the server by
 * pull-to-refresh and load-more. Each gesture calls getTotalData, which cancels any request still
 * in flight, works out the page to ask for and posts it. The reply goes to onTotalResult, which
 * parses it into datalist, fills the header on a refresh and hands the list to TotalAdapter.
 * Request setup, both HTTP callbacks and onDestroy share syncObject. A reply code of 2 sends the
 * user to LoginPage, and a successful login triggers a fresh refresh.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.GoodGoldDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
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

public class GoodGoldTotalPage extends BaseActivity {

    /**
     * Request code for the login screen; onActivityResult refreshes only when this code comes back
     * with RESULT_OK and a non-null Intent.
     */
    private static final int REQUEST_LOGIN = 1;

    TwinklingRefreshLayout refreshLayout = null;
    ImageView activityImage = null;
    TextView titleText = null;
    TextView amountText = null;
    TextView detailText = null;
    FrameLayout detailFrame = null;
    TextView messageText = null;
    TextView moreText = null;
    TextView msgText = null;

    WrapListView listView = null;
    ImageView loadImage = null;

    LinearLayout dataLayout = null;
    TextView dataText = null;

    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    /**
     * Handle of the request in flight; it is disposed before each new request and in onDestroy, so
     * only the latest request can report back.
     */
    Disposable mDisposable = null;
    Object syncObject = null;

    TotalAdapter mAdapter = null;
    /**
     * Rows shown in the list; the same list object is given to TotalAdapter, so clearing or
     * appending here changes what the adapter draws.
     */
    List<TotalObject> datalist = null;

    GoodGoldDialog goodgoldDialog = null;

    /**
     * Paging state: load_page is the page last requested and curr_page the last page applied. Both
     * start at 0, one below the first page. Example: after pages 1 and 2 load, curr_page is 2 and
     * the next load-more asks for 3; a refresh goes back to 1.
     */
    int PAGE_FROM=1;
    int load_page=PAGE_FROM-1;
    int curr_page=PAGE_FROM-1;
    int PAGE_SIZE=10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goodgold_total_page);

        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        goodgoldDialog = new GoodGoldDialog(this);
        datalist = new ArrayList<TotalObject>();

        syncObject = new Object();

        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView appTitle = (TextView) findViewById(R.id.appTitle);
        appTitle.setText("菩萨行善金明细");

        final TextView shareText = (TextView) findViewById(R.id.appRightText);
        shareText.setText("分享");
        shareText.setVisibility(View.VISIBLE);

        refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.refreshLayout);
        activityImage = (ImageView) findViewById(R.id.activityImage);
        titleText = (TextView) findViewById(R.id.titleText);
        amountText = (TextView) findViewById(R.id.amountText);
        detailText = (TextView) findViewById(R.id.detailText);
        detailFrame = (FrameLayout) findViewById(R.id.detailFrame);

        messageText = (TextView) findViewById(R.id.messageText);
        moreText = (TextView) findViewById(R.id.moreText);
        msgText = (TextView) findViewById(R.id.msgText);
        listView = (WrapListView) findViewById(R.id.listView);
        loadImage = (ImageView) findViewById(R.id.loadImage);

        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataText = (TextView) findViewById(R.id.dataText);

        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);

        shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current user data, which this page elsewhere treats as possibly null.
                UserData userData = ((App)GoodGoldTotalPage.this.getApplication()).getUserData();
                setShareViewShow(userData,0,5,0,"",0);
            }
        });

        // Pull-down reloads from the first page; pull-up appends the next page.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                getTotalData(true);
            }
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getTotalData(false);
            }
        });

        LoadingHView headerView = new LoadingHView(this);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);
        // Starting the refresh animation fires onRefresh, which makes the first request when the
        // page opens.
        refreshLayout.startRefresh();

        LoadingView footerView = new LoadingView(this);
        refreshLayout.setBottomView(footerView);

        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App app = (App)GoodGoldTotalPage.this.getApplication();
                // The dialog needs a logged-in user, so a tap does nothing without one.
                if(app.getUserData()!=null){
                    goodgoldDialog.setGoodGoldData("我的善金明细","",app.getUserData());
                    goodgoldDialog.show();
                }
            }
        });

        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries through the normal refresh path, which checks the network again.
                refreshLayout.startRefresh();
            }
        });
    }

    /**
     * Requests the first page when refresh is true, otherwise the page after curr_page; the reply
     * is applied later in onTotalResult from the callback.
     */
    private void getTotalData(final boolean refresh){

        // Without a network the retry panel is shown and the gesture's animation is stopped here,
        // since no callback will arrive to end it.
        networkLayout.setVisibility(!RegHelper.isNetwork(this)?View.VISIBLE:View.GONE);
        if(!RegHelper.isNetwork(this)) {
            if(refresh)
                refreshLayout.finishRefreshing();
            else
                refreshLayout.finishLoadmore();
            return;
        }

        synchronized (syncObject) {
            // Cancels the previous request so its reply cannot arrive after this one and overwrite
            // the list.
            if (mDisposable != null)
                mDisposable.dispose();

            // Example: a refresh gives page 1; a load-more with curr_page 3 gives page 4.
            load_page = refresh ? PAGE_FROM : curr_page + 1;

            JSONObject request = new JSONObject();

            UserData userData = ((App)this.getApplication()).getUserData();

            try{
                // A guest sends empty userid and token strings rather than leaving the keys out.
                request.put("userid",userData==null?"":userData.getUserid());
                request.put("token",userData==null?"":userData.getToken());
                request.put("page",load_page);
            } catch (Exception e){
                e.printStackTrace();
            }

            // Success and failure both end in onTotalResult; failure passes a null result, which
            // later selects the network error text.
            mDisposable = HttpRequest.getInstance().executePost(
                    true, "/api.php?c=Charity&a=accountDetail", request,
                    new OnHttpResultListener() {
                        @Override
                        public void onHttpSuccess(int code, String msg, String result) {
                            synchronized (syncObject) {
                                onTotalResult(code, msg, result,refresh);
                            }
                        }
                        @Override
                        public void onHttpFail(int code, String msg) {
                            synchronized (syncObject) {
                                onTotalResult(code, msg, null,refresh);
                            }
                        }
                    });
        }
    }

    /**
     * Applies one server reply. It parses the summary (refresh only) and the list rows, ends the
     * gesture animation, then either updates the views and curr_page on code 0 or shows the error.
     */
    private void onTotalResult(int code, String msg, String result,boolean refresh){

        // Drops a reply whose page is neither the first page nor the one after the last applied
        // page.
        if(load_page!=PAGE_FROM && load_page!=(curr_page+1))
            return;

        String picurl = "";
        String total_amount = "";
        String person_amount = "";
        String title = "";
        String content = "";

        try{

            // Any other code, or an empty body, skips parsing and leaves the current rows in
            // place.
            if(code==0 && !TextUtils.isEmpty(result)) {
                JSONObject jsonObj = new JSONObject(result);
                // Old rows are cleared only once a refresh reply has parsed, so a failed refresh
                // leaves the list as it was; load-more replies are appended.
                if(refresh) {
                    datalist.clear();

                    picurl = RegHelper.getJSONString(jsonObj,"img");
                    total_amount = RegHelper.getJSONString(jsonObj,"total_amount");
                    person_amount = RegHelper.getJSONString(jsonObj,"person_amount");
                    title = RegHelper.getJSONString(jsonObj,"title");
                    content = RegHelper.getJSONString(jsonObj,"content");
                }

                // Each element of list becomes one row with an image URL and two text columns.
                JSONArray listArray = new JSONArray(RegHelper.getJSONArrayText(jsonObj,"list"));
                for(int i=0; i<listArray.length(); i++){
                    JSONObject itemObject = listArray.getJSONObject(i);
                    datalist.add(new TotalObject(
                            RegHelper.getJSONString(itemObject,"picurl"),
                            RegHelper.getJSONString(itemObject,"left_text"),
                            RegHelper.getJSONString(itemObject,"right_text")));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            // Rows appended before the parse error stay in datalist, so the adapter is told to
            // redraw them.
            if(mAdapter != null)
                mAdapter.notifyDataSetChanged();
            code = -1;
            // A null result means the request itself failed, so the network message is used;
            // otherwise the body did not parse as expected.
            msg = getResources().getString(result==null?R.string.network_exception:R.string.json_exception);
        }

        if(refresh)
            refreshLayout.finishRefreshing();
        else
            refreshLayout.finishLoadmore();

        if(code==0){
            if(refresh){
                UserData userData = ((App)this.getApplication()).getUserData();
                if(userData==null){
                    detailFrame.setVisibility(View.GONE);
                }else{
                    // An empty person_amount counts as 0. The detail frame shows only for a
                    // logged-in user with an amount above 0; for example "12.5" shows it, while
                    // "0" or "" hides it.
                    float showAmount = Float.valueOf(person_amount.equals("")?"0":person_amount);
                    detailFrame.setVisibility(showAmount>0?View.VISIBLE:View.GONE);
                }

                TCUtils.showSquarepicWithUrl(this, activityImage, picurl, R.drawable.tencent_video_base_picture);
                titleText.setText(title);
                amountText.setText(total_amount);
                detailText.setText(content);
                // Html.fromHtml renders the font tag, so only the amount is drawn in the highlight
                // colour.
                messageText.setText(Html.fromHtml("您已成功激活善金<font color='#fc9153'>"+person_amount+"</font>元"));
                msgText.setText(Html.fromHtml("共<font color='#fc9153'>"+total_amount+"</font>元"));
            }

            // The adapter is created on the first successful reply and reused after that.
            if(mAdapter == null) {
                mAdapter = new TotalAdapter(LayoutInflater.from(this), datalist);
                listView.setAdapter(mAdapter);
            }
            else
                mAdapter.updateData(datalist);

            // Only a successful reply advances the page, so a failed load-more asks for the same
            // page next time.
            curr_page=load_page;

        }else{

            // Code 2 clears the stored user and opens LoginPage for a result; the toast below
            // still shows the server message.
            if(code==2){
                App app = (App) this.getApplication();
                app.setUserData(null);

                Intent loginIntent = new Intent(this, LoginPage.class);
                this.startActivityForResult(loginIntent, REQUEST_LOGIN);
            }

            doToast(msg);
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing under the lock keeps teardown from interleaving with a callback that is
        // already applying a result.
        synchronized (syncObject) {
            if (mDisposable != null)
                mDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUEST_LOGIN:
                if(resultCode==RESULT_OK && data!=null){
                    getTotalData(true);
                }
                break;
        }
    }

    /**
     * One list row: an avatar URL and the texts shown on each side.
     */
    class TotalObject{
        int id;
        String picurl;
        String left_text;
        String right_text;
        public TotalObject(String _picurl,String _left_text,String _right_text){
            this.picurl = _picurl;
            this.left_text = _left_text;
            this.right_text = _right_text;
        }
    }

    /**
     * Adapter over the activity's row list. It holds a reference, not a copy, so changes to
     * datalist appear after notifyDataSetChanged.
     */
    class TotalAdapter extends BaseAdapter {

        LayoutInflater inflater = null;
        List<TotalObject> datalist = null;

        public TotalAdapter(LayoutInflater _inflater,List<TotalObject> _dataList){
            this.inflater = _inflater;
            this.datalist = _dataList;
        }

        /**
         * The caller passes the same list object the adapter already holds, so in practice this
         * only triggers a redraw.
         */
        public void updateData(List<TotalObject> _dataList){
            this.datalist = _dataList;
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
            // Positions serve as ids, so an id is not tied to a particular row across a refresh.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are recycled: one is inflated only when none is offered, and every field is
            // rebound so nothing from an earlier row remains.
            if(convertView==null){
                convertView = inflater.inflate(R.layout.item_goodgold_total,null);
            }

            ImageView photoImage = (ImageView) convertView.findViewById(R.id.photoImage);
            TextView msgText = (TextView) convertView.findViewById(R.id.msgText);
            TextView amountText = (TextView) convertView.findViewById(R.id.amountText);

            TotalObject dataObject = datalist.get(position);

            // The avatar goes through the circle loader with head_photo_default as the fallback
            // drawable.
            TCUtils.showCirclepicWithUrl(GoodGoldTotalPage.this, photoImage, dataObject.picurl, R.drawable.head_photo_default);
            msgText.setText(dataObject.left_text);
            amountText.setText(dataObject.right_text);

            return convertView;
        }
    }
}
