/*
 * Displays one charity item: a header with banner images, participant count, fundraising progress
 * and the signed-in user's own contribution, above a paged list of entries. Pull-to-refresh and
 * load-more both call getItemData, which posts a request for one page and sends the reply to
 * onTotalResult. Both methods run under the shared syncObject lock. onTotalResult parses the JSON,
 * refills the lists on refresh or appends to them on load-more, rebuilds the header only on
 * refresh, and advances curr_page only when the reply succeeds. A reply status of 2 clears the
 * stored user and opens the login page; a successful login result starts a fresh refresh.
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
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.tellaro.buddhas.widget.PageIndicator;
import com.tellaro.buddhas.widget.UiPagerView;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodGoldItemDetailPage extends BaseActivity {
    /**
     * Request code for the login page; onActivityResult matches on it to reload after a successful
     * login.
     */
    private final static int REQUEST_LOGIN = 1;

    TextView appTitle=null;
    TextView shareText=null;
    TwinklingRefreshLayout refreshLayout=null;
    ListView listView=null;
    ImageView loadImage=null;
    LinearLayout dataLayout=null,networkLayout=null;
    TextView dataText=null,networkBttn=null;

    /**
     * Shared with ItemAdapter by reference, so changes made in onTotalResult appear in the list
     * after the adapter is notified.
     */
    List<ItemObject> datalist=null;
    ItemAdapter mAdapter=null;

    List<BannerObject> bannerlist=null;

    GoodGoldDialog goodgoldDialog=null;

    /**
     * Paging state: PAGE_FROM is the first page number, load_page is the page currently requested,
     * and curr_page is the last page accepted. Both start at 0, meaning no page has been loaded
     * yet.
     */
    int PAGE_FROM=1;
    int load_page=PAGE_FROM-1;
    int curr_page=PAGE_FROM-1;
    int PAGE_SIZE=10;

    String charityid="";

    View headerView=null;
    FrameLayout bannerFrame=null;
    UiPagerView pagerview=null;
    PageIndicator indicator=null;
    TextView numberText=null;
    ProgressBar progressSeekBar=null;
    TextView currentText=null,totalText=null;
    TextView titleText=null,contentText=null;
    FrameLayout detailFrame=null;
    TextView messageText=null,moreText=null;

    TextView msgText=null;

    /**
     * Handle for the in-flight request; it is disposed before each new request and in onDestroy.
     */
    Disposable mDisposable;
    /**
     * Lock guarding mDisposable and the paging and list state, shared by the request start and
     * both result callbacks.
     */
    Object syncObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goodgold_item_detail_page);

        RegHelper.setStatuBarPage(GoodGoldItemDetailPage.this,findViewById(R.id.statusBarView));
        
        goodgoldDialog=new GoodGoldDialog(GoodGoldItemDetailPage.this);

        bannerlist=new ArrayList<BannerObject>();
        datalist=new ArrayList<ItemObject>();

        syncObject=new Object();

        // The launching intent must carry a "charityid" extra; the value is sent with every
        // request and used by the share button and the contribution dialog.
        charityid=getIntent().getExtras().getString("charityid");
        
        ((ImageView)findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        appTitle=(TextView)findViewById(R.id.appTitle);
        appTitle.setText("");

        shareText=(TextView)findViewById(R.id.appRightText);
        // The title bar's right-hand text view is reused as the share button.
        shareText.setText("分享");
        shareText.setVisibility(View.VISIBLE);

        refreshLayout=(TwinklingRefreshLayout)findViewById(R.id.refreshLayout);
        listView=(ListView)findViewById(R.id.listView);

        loadImage=(ImageView)findViewById(R.id.loadImage);

        dataLayout=(LinearLayout)findViewById(R.id.dataLayout);
        dataText=(TextView)findViewById(R.id.dataText);
        
        networkLayout=(LinearLayout)findViewById(R.id.networkLayout);
        networkBttn=(TextView)findViewById(R.id.networkBttn);

        shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserData userData=((App)getApplication()).getUserData();
                // Passes the charity id as an integer, so charityid must hold a numeric string
                // here.
                setShareViewShow(userData,0,6,Integer.valueOf(charityid),"",0);
            }
        });
        
        LoadingHView loadingHView=new LoadingHView(GoodGoldItemDetailPage.this);
        refreshLayout.setHeaderView(loadingHView);
        refreshLayout.setFloatRefresh(false);
        LoadingView loadingView=new LoadingView(GoodGoldItemDetailPage.this);
        refreshLayout.setBottomView(loadingView);
        // The header view drives a full reload from the first page; the bottom view loads the page
        // after curr_page.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getItemData(true);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getItemData(false);
            }
        });
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry button reuses the pull-to-refresh path, so the retry goes through the
                // same network check and request code.
                refreshLayout.startRefresh();
            }
        });

        // Starts the first load; the header and adapter are created only when that reply arrives.
        refreshLayout.startRefresh();
    }

    /**
     * Inflates the header once and caches its views in fields, so later refreshes only rebind
     * values. On the first successful refresh the header is attached here, before onTotalResult
     * first sets the list adapter.
     */
    private void addHeaderView(List<BannerObject> bannerlist,String counts,String amount,String targetChargeable,String itemTitle,String itemContnet,String myamount){
        if(headerView==null){
            headerView=LayoutInflater.from(GoodGoldItemDetailPage.this).inflate(R.layout.header_goodgold_itemdetail_view,null);
            bannerFrame=(FrameLayout)headerView.findViewById(R.id.bannerFrame);
            pagerview=(UiPagerView)headerView.findViewById(R.id.pagerview);
            indicator=(PageIndicator)headerView.findViewById(R.id.indicator);

            numberText=(TextView)headerView.findViewById(R.id.numberText);
            progressSeekBar=(ProgressBar)headerView.findViewById(R.id.progressSeekBar);
            currentText=(TextView)headerView.findViewById(R.id.currentText);
            totalText=(TextView)headerView.findViewById(R.id.totalText);
            titleText=(TextView)headerView.findViewById(R.id.titleText);
            contentText=(TextView)headerView.findViewById(R.id.contentText);

            detailFrame=(FrameLayout)headerView.findViewById(R.id.detailFrame);
            messageText=(TextView)headerView.findViewById(R.id.messageText);
            moreText=(TextView)headerView.findViewById(R.id.moreText);

            msgText=(TextView)headerView.findViewById(R.id.msgText);

            listView.addHeaderView(headerView);
        }

        // Listeners are set again on every call; each new listener replaces the previous one.
        pagerview.setPositionListener(new UiPagerView.PositionListener() {
            @Override
            public void onPositionChange(int position) {
                indicator.setPageIndex(position);
            }
        });

        // The contribution detail dialog opens only for a signed-in user; otherwise the tap does
        // nothing.
        moreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App app=(App)getApplication();
                if(app.getUserData()!=null){
                    goodgoldDialog.setGoodGoldData("我的善金明细", charityid, app.getUserData());
                    goodgoldDialog.show();
                }
            }
        });
        
        // The banner area is hidden when the reply has no images.
        bannerFrame.setVisibility(bannerlist.size()>0?View.VISIBLE:View.GONE);
        pagerview.setAdapter(new BannerAdapter(LayoutInflater.from(GoodGoldItemDetailPage.this),bannerlist));
        indicator.setPageCount(bannerlist.size());
        // Automatic paging starts only when there are at least two banners to rotate through.
        if(bannerlist.size()>1){
            pagerview.startAutoTurn();
        }

        numberText.setText(Html.fromHtml("已有<font color='#fc9153'>"+counts+"</font>位施主参与本期菩萨行"));
        // Progress is amount / target as a percentage, truncated by the int cast. For example,
        // "333" of "1000" gives 0.333 * 100 = 33.3, which becomes 33.
        progressSeekBar.setProgress((int)(Float.valueOf(amount)/Float.valueOf(targetChargeable)*100));
        currentText.setText(Html.fromHtml("激活善金共计<font color='#fc9153'>"+amount+"</font>元"));
        totalText.setText(Html.fromHtml("善金目标: <font color='#fc9153'>"+targetChargeable+"</font>元"));
        titleText.setText(itemTitle);
        contentText.setText(itemContnet);
        App app=(App)getApplication();
        if(app.getUserData()==null){
            detailFrame.setVisibility(View.GONE);
        }
        else{
            // An empty myamount counts as 0, so the user's detail area stays hidden unless the
            // user is signed in and has a positive amount.
            float myAmountValue=Float.valueOf(myamount.equals("")?"0":myamount);
            detailFrame.setVisibility(myAmountValue<=0?View.GONE:View.VISIBLE);
        }
        messageText.setText(Html.fromHtml("本期您已成功激活善金<font color='#fc9153'>"+myamount+"</font>元"));

        msgText.setText(Html.fromHtml("共<font color='#fc9153'>"+amount+"</font>元"));
    }

    /**
     * The refresh argument selects between reloading page 1 and loading the next page. It also
     * decides which loading indicator is closed when the request ends.
     */
    private void getItemData(final boolean refresh){
        // When offline, the network error layout is shown and the active indicator is closed at
        // once, so the spinner does not hang; no request is sent.
        networkLayout.setVisibility(RegHelper.isNetwork(this)?View.GONE:View.VISIBLE);
        if(!RegHelper.isNetwork(this)){
            if(refresh){
                refreshLayout.finishRefreshing();
            }
            else{
                refreshLayout.finishLoadmore();
            }
            return;
        }

        // Disposing the previous request first means only the newest request is expected to
        // deliver a result.
        synchronized (syncObject){
            if(mDisposable != null){
                mDisposable.dispose();
            }

            // For example, after page 2 has been accepted (curr_page = 2), load-more requests page
            // 3, while a refresh always requests page 1.
            load_page=refresh?PAGE_FROM:(curr_page+1);

            JSONObject object=new JSONObject();
            App app=(App)getApplication();
            UserData userData=app.getUserData();
            try{
                // A signed-out user sends empty userid and token strings instead of omitting the
                // keys.
                object.put("userid",userData==null?"":userData.getUserid());
                object.put("token",userData==null?"":userData.getToken());
                object.put("charityid",charityid);
                object.put("page",load_page);

            }
            catch (Exception e){
                e.printStackTrace();
            }
            mDisposable=HttpRequest.getInstance().executePost(true,"/api.php?c=Charity&a=charityViewInfo",object, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int status, String message, String body)
                {
                    // Callbacks take the same lock as the request start, so parsing never overlaps
                    // with a new request changing load_page.
                    synchronized (syncObject) {
                        onTotalResult(status, message, body, refresh);
                    }
                }

                @Override
                public void onHttpFail(int status,String message)
                {
                    synchronized (syncObject) {
                        onTotalResult(status, message, null, refresh);
                    }
                }
            });
        }

    }

    private void onTotalResult(int status,String message,String body,boolean refresh){
        // ignore responses that belong to a stale page request
        if(load_page!=PAGE_FROM&&load_page!=(curr_page+1)){
            return;
        }

        // Defaults stay empty on load-more replies, but they are only used on refresh, when the
        // header is rebuilt.
        String countText="",amountText="",targetCharge="",titleText="",contentTitle="",contentText="",personAmount="";

        int result=status;
        String resultMessage=message;

        // A status of 0 means success. With an empty body nothing is parsed, but the reply is
        // still treated as success below.
        if(result==0){
            try {

                if(!TextUtils.isEmpty(body)){
                    JSONObject object=new JSONObject(body);
                    String arrayText;

                    // A refresh replaces both lists and reads the header fields. Load-more only
                    // appends entries from "list".
                    if (refresh) {
                        datalist.clear();
                        bannerlist.clear();

                        //imgs/peoples/total_amount/amount/title/content
                        RegHelper.getJSONInt(object,"status");
                        // Each image URL becomes a BannerObject that carries only the picture.
                        arrayText=RegHelper.getJSONArrayText(object, "imgs");
                        JSONArray imgsArray=new JSONArray(arrayText);
                        for(int j=0;j<imgsArray.length();j++){
                            bannerlist.add(new BannerObject(-1,imgsArray.getString(j),"","",-1));
                        }
                        countText=RegHelper.getJSONString(object, "peoples");
                        // "total_amount" is shown as the amount raised so far, and "amount" is
                        // used as the target; addHeaderView receives them in that order.
                        amountText=RegHelper.getJSONString(object, "total_amount");
                        targetCharge=RegHelper.getJSONString(object, "amount");;
                        titleText=RegHelper.getJSONString(object, "title");;
                        contentTitle=RegHelper.getJSONString(object, "content_title");
                        contentText=RegHelper.getJSONString(object, "content");
                        personAmount=RegHelper.getJSONString(object,"person_amount");
                    }

                    // Entries are appended, so on load-more the new page follows the rows already
                    // shown.
                    arrayText=RegHelper.getJSONArrayText(object, "list");
                    JSONArray array=new JSONArray(arrayText);
                    for(int i=0;i<array.length();i++){
                        JSONObject itemObject=array.getJSONObject(i);

                        datalist.add(new ItemObject(RegHelper.getJSONString(itemObject,"picurl"),RegHelper.getJSONString(itemObject,"left_text"),RegHelper.getJSONString(itemObject,"right_text")));
                    }

                    // Passes the number of entries in this page to the refresh layout.
                    refreshLayout.finishData(array.length());
                }

            } catch (Exception e) {
                e.printStackTrace();

                result=-1;
                // Any parse failure turns the reply into an error (-1). The message resource is
                // chosen by whether body was null.
                resultMessage=getResources().getString(body==null?R.string.network_exception:R.string.json_exception);
            }
        }

        // The indicator is closed on both success and failure, matching the one started by this
        // request.
        if(refresh){
            refreshLayout.finishRefreshing();
        }
        else{
            refreshLayout.finishLoadmore();
        }

        if(result==0){

            // The header and title are rebuilt only from a refresh, because only a refresh reads
            // those fields.
            if(refresh){
                appTitle.setText(titleText);
                addHeaderView(bannerlist,countText,amountText,targetCharge,contentTitle,contentText,personAmount);
            }

            // The adapter is created on the first successful reply. Later replies only notify it,
            // which keeps the header attachment made in addHeaderView before setAdapter.
            if (mAdapter == null) {
                mAdapter = new ItemAdapter(LayoutInflater.from(GoodGoldItemDetailPage.this), datalist);
                listView.setAdapter(mAdapter);
            }
            else {
                mAdapter.updateData(datalist);
            }

            // curr_page advances only on success, so a failed load-more asks for the same page
            // again next time.
            curr_page=load_page;
        }
        else{
            // Status 2 drops the stored user and opens the login page; the error message is still
            // shown as a toast.
            if(result==2){
                App app=(App)getApplication();
                app.setUserData(null);

                Intent intent=new Intent(GoodGoldItemDetailPage.this,LoginPage.class);
                startActivityForResult(intent,REQUEST_LOGIN);
            }

            doToast(resultMessage);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUEST_LOGIN:{
                // The page reloads only if login returned RESULT_OK with result data; a cancelled
                // login leaves the page as it is.
                if(resultCode==RESULT_OK&&data!=null){
                    refreshLayout.startRefresh();
                }
            }break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending request under the same lock the callbacks use before the activity
        // goes away.
        synchronized (syncObject){
            if(mDisposable != null){
                mDisposable.dispose();
                mDisposable = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Binds each entry to a row with a round avatar and left and right text. It reads directly
     * from the list it was given.
     */
    class ItemAdapter extends BaseAdapter{
        LayoutInflater inflater;
        List<ItemObject> datalist;

        public ItemAdapter(LayoutInflater inflater,List<ItemObject> datalist){
            this.inflater=inflater;
            this.datalist=datalist;
        }

        /**
         * The activity passes its own datalist again, so this mainly triggers a redraw after the
         * list has been changed in place.
         */
        public void updateData(List<ItemObject> datalist){
            this.datalist=datalist;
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused; their child views are looked up again on each bind.
            if(convertView==null){
                convertView=inflater.inflate(R.layout.item_goodgold_total,null);
            }

            ImageView photoImage=(ImageView)convertView.findViewById(R.id.photoImage);
            TextView msgText=(TextView)convertView.findViewById(R.id.msgText);
            TextView amountText=(TextView)convertView.findViewById(R.id.amountText);

            ItemObject itemObject=datalist.get(position);
            TCUtils.showCirclepicWithUrl(GoodGoldItemDetailPage.this,photoImage,itemObject.picurl,R.drawable.head_photo_default);
            msgText.setText(itemObject.left_text);
            amountText.setText(itemObject.right_text);

            return convertView;
        }
    }

    /**
     * Supplies one square image view per banner to the pager. Items are not identified, so getItem
     * returns null and getItemId returns 0.
     */
    class BannerAdapter extends BaseAdapter{
        LayoutInflater inflater;
        List<BannerObject> bannerlist;

        public BannerAdapter(LayoutInflater inflater,List<BannerObject> banners){
            this.inflater=inflater;
            this.bannerlist=banners;
        }

        @Override
        public int getCount() {
            return bannerlist.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView==null){
                convertView=inflater.inflate(R.layout.item_banner_goodgold,null);
            }
            BannerObject bannerObject=bannerlist.get(position);

            ImageView bannerImage=(ImageView)convertView.findViewById(R.id.bannerImage);
            TCUtils.showSquarepicWithUrl(GoodGoldItemDetailPage.this,bannerImage,bannerObject.pic,R.drawable.banner_bg);

            return convertView;
        }
    }

    /**
     * This file builds it only from an image URL; type and isneedlogin are passed -1, and url and
     * title are empty.
     */
    class BannerObject{
        int type;
        String pic, url, title;
        int isneedlogin;

        public BannerObject(int type,String pic, String url, String title, int isneedlogin) {
            this.type = type;
            this.pic = pic;
            this.url = url;
            this.title = title;
            this.isneedlogin = isneedlogin;
        }
    }

    /**
     * One list entry: an avatar URL and the two text values shown on the row's left and right.
     */
    class ItemObject {
        String picurl,left_text,right_text;

        public ItemObject(String picurl,String left_text,String right_text){
            this.picurl=picurl;
            this.left_text=left_text;
            this.right_text=right_text;
        }
    }
}
