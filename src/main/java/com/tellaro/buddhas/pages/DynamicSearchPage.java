/*
 * Runs a search over dynamic posts using the text typed in the search box, and shows the results
 * in a paged pull-to-refresh list. Pulling down or tapping search posts the query with a page
 * number and size. Each response is parsed into DynamicGroupObject items in datalist, and
 * GroupAdapter draws rows straight from that same list. Row actions (praise, share, rejoice,
 * report, opening details) send further requests, and their handlers update the matching items in
 * datalist and redraw. A broadcast receiver updates or removes items the same way. syncObject
 * serialises list requests with their results, and the shared lastClick time throttles repeated
 * taps.
 */
package com.tellaro.buddhas.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.PermissionListener;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.CurrencyDialog;
import com.tellaro.buddhas.dialog.IWillRejoiceDialog;
import com.tellaro.buddhas.dialog.ImageObject;
import com.tellaro.buddhas.dialog.ImageShowDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.ReportDialog;
import com.tellaro.buddhas.dialog.SharePageDialog;
import com.tellaro.buddhas.dialog.ShareSupportRejoiceDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.DynamicChildAdapter;
import com.tellaro.buddhas.tools.DynamicChildObject;
import com.tellaro.buddhas.tools.DynamicGroupObject;
import com.tellaro.buddhas.tools.DynamicImageAdapter;
import com.tellaro.buddhas.tools.FunctionObject;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.DynamicUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.ExpandableTextView;
import com.tellaro.buddhas.widget.HeadPortraitView;
import com.tellaro.buddhas.widget.WrapGridView;
import com.tellaro.buddhas.widget.WrapLinearLayout;
import com.tellaro.buddhas.widget.WrapListView;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;
import com.tellaro.common.LogUtils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 动态搜索
 */
public class DynamicSearchPage extends BaseActivity {
//======================================================In the global initialization parameters======================================================
    //===== In the overall framework of some components =====
    EditText wordsEdit   = null;
    TextView searchText  = null;
    /**
     * Drives paging in both directions: its refresh callback loads page one and its load-more
     * callback loads the next page. Every request path must end with finishRefreshing or
     * finishLoadmore in the same direction, or the loading header or footer stays visible.
     */
    TwinklingRefreshLayout refreshLayout = null;
    ListView  listView = null;
    /**
     * The dialogs are built once in onCreate and reused for every row. Callers load fresh data
     * into a dialog, such as setDataList or setReporteData, before each show.
     */
    ImageShowDialog imageDialog = null;
    ReportDialog reportDialog = null;
    SharePageDialog sharePageDialog = null;
    LoadingDialog   loadDialog   = null;
    /**
     * Collects the rejoice amount. Its listener is set in onCreate, and onWhetherResult fills in
     * the temple and item ids before showing it.
     */
    IWillRejoiceDialog rejoiceDialog = null;
    /**
     * Shown when the rejoice submission returns status 3. Its positive button opens
     * VoucherCenterPage and its negative button only dismisses.
     */
    CurrencyDialog     chongzhiDialog = null;
    /**
     * Shown after a successful rejoice submission. Choosing any platform except SMS then shares
     * the offering identified by gongyang_id.
     */
    ShareSupportRejoiceDialog shareDialog = null;
    //===== In the overall framework of the tool object =====
    ImageView loadImage = null;
    /**
     * The empty-result panel. It becomes visible only after a successful load leaves datalist with
     * no items.
     */
    LinearLayout dataLayout = null;
    TextView     dataText = null;
    ImageView    dataImage = null;
    /**
     * Holds the retry button. Tapping it reloads page one.
     */
    LinearLayout networkLayout = null;
    TextView     networkBttn   = null;
    //===== List parameters =====
    List<DynamicGroupObject> datalist =null;
    /**
     * Created on the first successful load and rebuilt on every refresh. Handlers that run before
     * any load has finished check it for null where they can.
     */
    GroupAdapter             mAdapter =null;
    //===== In broadcast of some parameters =====
    BaseBroadcastReceiver mReceiver=null;
    //===== Some default parameters =====
    App             appDefault = null;
    /**
     * Pages are numbered from PAGE_FROM. load_page is the page being requested and curr_page is
     * the last page that loaded. Both start one below PAGE_FROM, so a load-more before anything
     * has loaded also asks for page 1.
     */
    int PAGE_FROM = 1;
    int load_page = PAGE_FROM-1;
    int curr_page = PAGE_FROM-1;
    /**
     * Sent as pageNum with every list request.
     */
    int PAGE_SIZE = 10;
    /**
     * The kind of share in progress: 0 for a dynamic item, 1 for an offering. getShareInfo stores
     * it so the share SDK callback can report success with the same kind.
     */
    int statusType  ;
    /**
     * Screen width in pixels; onCreate replaces this default. Row element sizes are computed as
     * fractions of it over 750, using integer division.
     */
    int widthPixels=1080;
    //==== Synchronization and request handle ----
    Object syncObject;
    /**
     * Handle of the current list request. It is disposed before a new list request starts and
     * again in onDestroy.
     */
    Disposable mDisposable;
    /**
     * The audio card and the share button both use this one timestamp. A tap on one within a
     * second of a tap on the other is therefore ignored as well.
     */
    long lastClick;//Time of the last click, used to ignore repeated clicks
    //==== Sharing parameters ----
    private String mShareTitle = "";
    private String mShareDescription = "";
    private UMImage mShareImage = null;
    private String mShareUrl = "";
    //==== Function state parameters ----
    boolean isPraise = true;//When false, the next getView call skips rebinding the content views
    boolean isSearch = false;
    /**
     * Set by a successful rejoice submission. It is sent as dynamic_id when the offering itself is
     * shared (share kind 1).
     */
    int gongyang_id  = -1;//Offerings of unique identification
    /**
     * May still be null when an offering is shared. getShareInfo reads its dynamic_id only when
     * the share kind is 0.
     */
    DynamicGroupObject shareData;//Item being shared

//====================================================In frame construction and destruction method======================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dynamic_search_page);

        //===== Status bar setup =====
        RegHelper.setStatuBarPage(this,this.findViewById(R.id.statusBarView));
        //===== Default parameters initialization =====
        widthPixels  = this.getResources().getDisplayMetrics().widthPixels;
        // Every dialog and the list are created here, before any listener below can fire, because
        // those callbacks use them directly.
        syncObject   = new Object();
        appDefault   = (App)this.getApplication();
        datalist     = new ArrayList<DynamicGroupObject>();
        imageDialog  = new ImageShowDialog(this);
        reportDialog = new ReportDialog(this);
        sharePageDialog = new SharePageDialog(this);
        loadDialog   = new LoadingDialog(this);
        rejoiceDialog  = new IWillRejoiceDialog(this);
        chongzhiDialog = new CurrencyDialog(this);
        shareDialog    = new ShareSupportRejoiceDialog(this);
        //===== In broadcasting the default monitoring parameters =====
        mReceiver = new BaseBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.MESSAGE_UDERDATA_DYNAMIC_DATA);
        this.registerReceiver(mReceiver, filter);
        //===== Some components of the default property set when building =====
        ((ImageView) this.findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DynamicSearchPage.this.hideInputMethod();
                DynamicSearchPage.this.finish();
            }
        });
        ((TextView)findViewById(R.id.appTitle)).setText("");
        //===== In some basic components of the default attribute assignment =====
        wordsEdit  = (EditText) this.findViewById(R.id.wordsEdit);
        searchText = (TextView) this.findViewById(R.id.searchText);
        refreshLayout =(TwinklingRefreshLayout)this.findViewById(R.id.refreshLayout);
        listView = (ListView)this.findViewById(R.id.listView);
        loadImage = (ImageView) this.findViewById(R.id.loadImage);
        dataLayout  = (LinearLayout)this.findViewById(R.id.dataLayout);
        dataText    = (TextView)this.findViewById(R.id.dataText);
        dataImage   = (ImageView) this.findViewById(R.id.dataImage);
        networkLayout = (LinearLayout)this.findViewById(R.id.networkLayout);
        networkBttn   = (TextView)this.findViewById(R.id.networkBttn);
        //==== In the overall framework of some components; the default properties set =====
        dataLayout.setBackgroundColor(this.getResources().getColor(R.color.font_base_white));
        // Focus moves to the search box right away, so the user can type without tapping it first.
        wordsEdit.setFocusable(true);
        wordsEdit.setFocusableInTouchMode(true);
        wordsEdit.requestFocus();
        //Show the soft keyboard after a short delay
        final Timer keyboardTimer = new Timer();
        keyboardTimer.schedule(new TimerTask() {
            public void run() {
                keyboardTimer.cancel();
                InputMethodManager inputManager =
                        (InputMethodManager)(DynamicSearchPage.this).getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(wordsEdit, 0);
            }
        }, 200);

//==================================================== Listeners ======================================================
        //==== Search button =====
        searchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DynamicSearchPage.this.hideInputMethod();
                if(TextUtils.isEmpty(wordsEdit.getText().toString().trim())){
                    DynamicSearchPage.this.doToast("请输入搜索内容");
                } else {
                    isSearch = true;
                    wordsEdit.clearFocus();
                    refreshLayout.startRefresh();
                }
            }
        });
        // The keyboard's search action repeats the button's checks. Returning false lets the
        // editor keep its default handling of the action.
        wordsEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    DynamicSearchPage.this.hideInputMethod();
                    if(TextUtils.isEmpty(wordsEdit.getText().toString().trim())){
                        DynamicSearchPage.this.doToast("请输入搜索内容");
                    } else {
                        isSearch = true;
                        wordsEdit.clearFocus();
                        refreshLayout.startRefresh();
                    }
                }
                return false;
            }
        });

        RegHelper.filterCondition(this,wordsEdit,false,false,false,false);
//================================================================== In the dialog callback method ======================================================================
        //===== Rejoice dialog submit callback =====
        rejoiceDialog.setOnRejoiceListener(new IWillRejoiceDialog.OnRejoiceListener() {
            @Override
            public void onRejoiceListener(int temple_id, String realname, String amount, int faxian_dynamic_id) {
                DynamicSearchPage.this.setRejoiceData(temple_id,realname,amount,faxian_dynamic_id);
            }
        });
        //===== Share callback after rejoicing =====
        shareDialog.setImageView(R.drawable.image_visit_success_share);//Additional pictures
        // SMS is ignored. For any other platform, share info is fetched as kind 1, so the id sent
        // is gongyang_id from the last submission, not an id from shareData.
        shareDialog.setShareVisitClickListener(new ShareSupportRejoiceDialog.OnVisitShareListener() {
            @Override
            public void onVisitListener(SHARE_MEDIA shareMedia) {
                if (shareMedia == SHARE_MEDIA.SMS) return;
                //Request share information
                DynamicSearchPage.this.getShareInfo(false,shareMedia,shareData,1);
            }
        });
        //===== Recharge confirmation dialog =====
        chongzhiDialog.setMessage("当前余额不足,充值才可以继续随喜供养\n请您去充值");
        chongzhiDialog.setMessageGravity(Gravity.CENTER_HORIZONTAL);
        chongzhiDialog.setNegativeClick("稍后再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        chongzhiDialog.setPositiveClick("前去充值", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(DynamicSearchPage.this,VoucherCenterPage.class);
                DynamicSearchPage.this.startActivity(intent);
            }
        });


//================================================= Refresh listener ======================================================================
        //===== Pull to refresh and load more =====
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                 DynamicSearchPage.this.getADynamicList(true);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                 DynamicSearchPage.this.getADynamicList(false);
            }
        });
        //===== Custom header view =====
        LoadingHView headerView = new LoadingHView(this);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);
        //===== Custom footer view =====
        LoadingView bottomView = new LoadingView(this);
        refreshLayout.setBottomView(bottomView);
        //===== Retry loading after a network failure =====
        networkBttn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                DynamicSearchPage.this.getADynamicList(true);
            }
        });
    }

    @Override
    public void onDestroy(){
        // Disposing the pending list request stops its result from being applied after the page is
        // gone. Unregistering matches the registration in onCreate.
        super.onDestroy();
        this.unregisterReceiver(mReceiver);//Unregister the broadcast receiver
        if(mDisposable!=null) mDisposable.dispose();//Cancel the pending list request
    }

//========================================== Hide the input method when leaving ===========================================
    @Override
    public void finish(){
        // The keyboard is hidden after super.finish, so the back button and the system back path
        // both close it.
        super.finish();
        this.hideInputMethod();
    }

//================================================= Loading list data =============================================
    /**
     * Network asynchronous request data
     * @param isRefresh
     */
    public void getADynamicList(boolean isRefresh){

        // With no network the request is skipped, but the refresh or load-more state is still
        // ended, so the layout does not stay stuck loading.
        if(!RegHelper.isNetwork(this)){
            this.doToast(R.string.no_network);
            if(isRefresh)
                refreshLayout.finishRefreshing();
            else
                refreshLayout.finishLoadmore();
            return;
        }

        // Holding the lock stops a result handler from changing curr_page or datalist while the
        // next page number and first item id are being read.
        synchronized (syncObject){
            if(mDisposable!=null) mDisposable.dispose();//Cancel the previous request
            // Example: after pages 1 and 2 have loaded, curr_page is 2. Load-more then asks for
            // page 3, while refresh always asks for page 1.
            load_page = isRefresh?PAGE_FROM:curr_page + 1;

            //Send the parameters
            JSONObject jsonObject = new JSONObject();
            UserData userData = appDefault.getUserData();
            // The trimmed search text is sent as the ancthorid field. The search handlers reject
            // blank text, but pull gestures and the retry button send whatever is typed.
            String ancthorid = wordsEdit.getText().toString().trim();
            try{
                // With no user logged in, empty strings are sent for userid and token.
                jsonObject.put("userid",     userData == null ? "" : userData.getUserid());
                jsonObject.put("token",      userData == null ? "" : userData.getToken());
                jsonObject.put("ancthorid",  ancthorid);
                jsonObject.put("page",       load_page);
                jsonObject.put("pageNum",    PAGE_SIZE);
                jsonObject.put("category",   0);
                // Pages after the first also send the dynamic_id of the first item in datalist.
                // This reads datalist.get(0), so it expects at least one loaded item.
                if(load_page>1)
                    jsonObject.put("first_dynamic_id",datalist.get(0).dynamic_id);
            }catch (Exception ex){
                ex.printStackTrace();
            }

            //Http asynchronous request
            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=FaxianDynamic&a=getDynamicList", jsonObject, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int statusCode, String errorMessage, String resultData) {
                    synchronized (syncObject){
                        onDynamicListResult(statusCode,errorMessage,resultData,isRefresh);
                    }
                }

                @Override
                public void onHttpFail(int statusCode, String errorMessage) {
                    synchronized (syncObject){
                        onDynamicListResult(statusCode,errorMessage,null,isRefresh);
                    }
                }
            });
        }
    }

    /**
     * The list of data treatment
     * @param statusCode
     * @param errorMessage
     * @param resultData
     * @param isRefresh
     */
    public void onDynamicListResult(int statusCode,String errorMessage,String resultData,boolean isRefresh){
        //Ignore results of outdated requests
        if(load_page!=PAGE_FROM&&load_page!=(curr_page+1))
            return;
        //=====Request data processing=====
        switch (statusCode){
            // Status 0 means success. Any other status skips parsing and goes straight to the
            // second switch with the server's message.
            case 0:
                try{
                    //Clear data objects
                    if(isRefresh){
                        // Old items are removed only once the new response has arrived, so the
                        // previous results stay visible while the refresh is loading.
                        datalist.clear();
                    }
                    //Parse data
                    if(!TextUtils.isEmpty(resultData)){
                        // The body is a JSON array with one object per item. An empty or null body
                        // leaves datalist untouched and skips finishData.
                        JSONArray jsonArray =new JSONArray(resultData);
                        //traverse group tree data
                        for(int i=0;i<jsonArray.length();i++){
                            JSONObject object = jsonArray.getJSONObject(i);
                            //group data
                            int faxian_dynamic_id= RegHelper.getJSONInt(object,"faxian_dynamic_id");
                            String   content         = RegHelper.getJSONString(object,"content");
                            int      uid             = RegHelper.getJSONInt(object,"uid");
                            int      avatarLight     = RegHelper.getJSONInt(object,"avatarLight");
                            String   nickname        = RegHelper.getJSONString(object,"nickname");
                            String   picurl          = RegHelper.getJSONString(object,"picurl");
                            int      pic_type        = RegHelper.getJSONInt(object,"pic_type");
                            int      share_num       = RegHelper.getJSONInt(object,"share_num");
                            int      comment_num     = RegHelper.getJSONInt(object,"comment_num");
                            int      praise_num      = RegHelper.getJSONInt(object,"praise_num");
                            int      is_praise       = RegHelper.getJSONInt(object,"is_praise");
                            int      update_comment_num = RegHelper.getJSONInt(object,"update_comment_num");
                            String   create_time     = RegHelper.getJSONString(object,"create_time");
                            int      user_identification = RegHelper.getJSONInt(object,"user_identification");
                            int      redirect_type   =RegHelper.getJSONInt(object,"redirect_type");
                            int      temple_id       =RegHelper.getJSONInt(object,"temple_id");
                            String   type_name       =RegHelper.getJSONString(object,"type_name");
                            int      dynamic_manage  = RegHelper.getJSONInt(object,"dynamic_manage");
                            int      is_stick        = RegHelper.getJSONInt(object,"is_stick");
                            String   type_string     = RegHelper.getJSONString(object,"type_string");
                            //===== Picture list =====
                            JSONArray pictureArray = new JSONArray(RegHelper.getJSONArrayText(object,"pic_list"));
                            List<String> pic_list = new ArrayList<String>();
                            for(int p=0;p<pictureArray.length();p++){
                                pic_list.add(pictureArray.getString(p));
                            }
                            //Function menu list
                            JSONArray functionArray = new JSONArray(RegHelper.getJSONArrayText(object,"functionList"));
                            List<FunctionObject> functionList = new ArrayList<FunctionObject>();
                            for(int f=0;f<functionArray.length();f++){
                                JSONObject obj2 = functionArray.getJSONObject(f);
                                String pic_url = RegHelper.getJSONString(obj2,"pic_url");
                                String func = RegHelper.getJSONString(obj2,"func");
                                functionList.add(new FunctionObject(pic_url,func));
                            }
                            //Comment list
                            JSONArray commentArray = new JSONArray(RegHelper.getJSONArrayText(object,"commentList"));
                            List<DynamicChildObject> commentList = new ArrayList<DynamicChildObject>();
                            for(int c=0;c<commentArray.length();c++){
                                JSONObject obj2 = commentArray.getJSONObject(c);
                                int      comment_id  = RegHelper.getJSONInt(obj2,"comment_id");
                                String   nick_name   = RegHelper.getJSONString(obj2,"nickname");
                                String   pic_url     = RegHelper.getJSONString(obj2,"picurl");
                                String   comment_time= RegHelper.getJSONString(obj2,"create_time");
                                String   content2    = RegHelper.getJSONString(obj2,"content");
                                int      to_uid      = RegHelper.getJSONInt(obj2,"to_uid");
                                String   to_name     = RegHelper.getJSONString(obj2,"to_name");
                                int      userid      = RegHelper.getJSONInt(obj2,"userid");
                                int      user_identify = RegHelper.getJSONInt(obj2,"user_identification");
                                int      avatar_Light2  = RegHelper.getJSONInt(obj2,"avatarLight");
                                commentList.add(new DynamicChildObject(comment_id,nick_name,pic_url,comment_time,content2,
                                                                       to_uid,to_name,userid,user_identify,avatar_Light2));
                            }
                            //Add view objects
                            datalist.add(new DynamicGroupObject(faxian_dynamic_id,content,uid,avatarLight,nickname,picurl,
                                    pic_type,pic_list,functionList,share_num,comment_num,praise_num,is_praise,update_comment_num,
                                    create_time,user_identification,redirect_type,temple_id,type_name,commentList,dynamic_manage,
                                    is_stick,type_string));
                        }
                        //===== Complete paging operation =====
                        refreshLayout.finishData(jsonArray.length());
                    }
                }catch (Exception ex){
                    // Any parse failure turns the result into status -1. The message names a
                    // network error when the body was null and a JSON error otherwise. Items
                    // parsed before the failure stay in datalist.
                    ex.printStackTrace();
                    statusCode  = -1;
                    errorMessage  = this.getResources().getString(resultData == null ?
                                                                  R.string.network_exception : R.string.json_exception);
                }
                break;
        }

        //=====Data filling processing=====
        if(isRefresh)
            refreshLayout.finishRefreshing();
        else
            refreshLayout.finishLoadmore();
        // By this point the loading state has been ended in the matching direction, whatever the
        // status.
        switch (statusCode){
            case 0:
                //View data filling processing
                dataLayout.setVisibility(datalist.size()>0?View.GONE:View.VISIBLE);
                dataImage.setBackgroundResource(R.drawable.ic_no_follow);
                dataText.setText("哎呀，空空如也\n你可以试着逛一下别的页面啦！");
                // A new adapter is built on refresh or on the first load, which also resets the
                // remembered collapsed-text states. Later pages only notify the existing adapter.
                if(isRefresh || mAdapter==null){
                    mAdapter= new GroupAdapter(LayoutInflater.from(this),datalist);
                    listView.setAdapter(mAdapter);
                }else{
                    // Load-more reuses the adapter that was built earlier.
                    mAdapter.updateGroupData(datalist);
                }
                // curr_page advances only on success, so a failed load-more retries the same page.
                // Example: curr_page is 2, page 3 fails, and the next load-more asks for 3 again.
                curr_page = load_page;
                break;
            // Status 2 only clears the stored user data here; no toast or login redirect follows.
            case 2:
                this.appDefault.setUserData(null);
                break;
            default:
                Toast.makeText(this,errorMessage,Toast.LENGTH_SHORT).show();
                break;
        }
    }

//======================================Set the header menu and list data======================================================
    /**
     * Set the function menu
     * @param menuLayout
     * @param statusObject
     */
    private void setStatusMenu(WrapLinearLayout menuLayout,DynamicGroupObject statusObject){

        // The menu is rebuilt from scratch because a recycled row may still hold the buttons of
        // another item.
        menuLayout.removeAllViews();
        // One LayoutParams object is shared by all buttons. On a 1080-pixel screen each button is
        // 1080*126/750 = 181 by 1080*48/750 = 69 pixels.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                                     widthPixels*126/750,widthPixels*48/750);

        for(int i=0;i<statusObject.functionList.size();i++){
            final FunctionObject functionObject = statusObject.functionList.get(i);
            ImageView menuImage = new ImageView(this);
            menuImage.setLayoutParams(layoutParams);
            TCUtils.showSquarepicWithUrlFit(this,menuImage,functionObject.pic_url,R.drawable.item_base_transparent);
            menuLayout.addView(menuImage);
            menuImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logged-out users are sent to the login page whatever the button's func is.
                    if(appDefault.getUserData()==null){//Not logged in
                        Intent intent = new Intent(DynamicSearchPage.this,LoginPage.class);
                        DynamicSearchPage.this.startActivity(intent);
                    }else{
                        // suixiAction starts the rejoice chain with a check against the server.
                        // applyAction opens the sign-up page with the item and temple ids. Any
                        // other func value does nothing.
                        if(functionObject.func.equals("suixiAction")){//Rejoice
                            AppUtils.onUmengEvent(DynamicSearchPage.this,"buddhist_exchange_rejoice", "title","全部");
                            DynamicSearchPage.this.WhetherOrNotGongYang(statusObject.temple_id,statusObject.dynamic_id);
                        }else if(functionObject.func.equals("applyAction")){//Registration
                            AppUtils.onUmengEvent(DynamicSearchPage.this,"buddhist_exchange_sign_up", "title","全部");
                            Intent intent = new Intent(DynamicSearchPage.this,IWantSignPage.class);
                            intent.putExtra("faxian_dynamic_id",statusObject.dynamic_id);
                            intent.putExtra("temple_id",statusObject.temple_id);
                            DynamicSearchPage.this.startActivity(intent);
                        }
                    }
                }
            });
        }
    }
    /**
     * Set up the picture to display
     * @param picGridView
     * @param statusObject
     */
    private void setPicViewShow(WrapGridView picGridView,DynamicGroupObject statusObject){

        // Opens the details page when the finger lifts. Returning false lets the grid go on
        // handling the touch for its own item clicks.
        picGridView.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event){
                switch (event.getAction()){
                    case MotionEvent.ACTION_UP:
                        DynamicSearchPage.this.setNextPage(statusObject);
                        break;
                }
                return false;
            }
        });
        // Columns depend on the picture count. 2 or 4 pictures use a 2-column grid narrowed to
        // 1080*466/750 = 671 pixels on a 1080 screen. 1 picture uses one full-width column, and
        // any other count uses three. Example: 5 pictures give 3 columns in 2 rows.
        if(statusObject.pic_list.size()==2||statusObject.pic_list.size()==4){
            picGridView.setNumColumns(2);
            picGridView.setLayoutParams(new LinearLayout.LayoutParams(
                    widthPixels*466/750,ViewGroup.LayoutParams.WRAP_CONTENT));
        }else{
            int numCount = statusObject.pic_list.size()!=1?3:1;
            picGridView.setNumColumns(numCount);
            picGridView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
    /**
     * Set the user to click on a picture
     * @param statusObject
     * @param i
     */
    private void setItemPicClick(DynamicGroupObject statusObject,int i){
        // Storage permissions are requested before the image viewer opens. If both are already
        // granted, onGranted runs at once, in this same call.
        String[] permission = {
                                "android.permission.READ_EXTERNAL_STORAGE",
                                "android.permission.WRITE_EXTERNAL_STORAGE"
        };
        this.requestRuntimePermission(permission, new PermissionListener() {
            @Override
            public void onGranted() {
                // Builds viewer entries from every picture of the item, then opens the dialog at
                // the tapped index i. This local list is separate from the field datalist.
                List<ImageObject> datalist = new ArrayList<ImageObject>();
                for(int p=0;p<statusObject.pic_list.size();p++){
                    ImageObject imageObject = new ImageObject(statusObject.pic_list.get(p),false,true);
                    datalist.add(imageObject);
                }
                imageDialog.setDataList(datalist,i,0);
                imageDialog.show();
            }

            @Override
            public void onDenied(List<String> deniedPermission) {
                Toast.makeText(DynamicSearchPage.this, "请打开读写权限", Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Set video display
     * @param videoCoverImage
     * @param statusObject
     */
    private void setVideoViewShow(ImageView videoCoverImage,DynamicGroupObject statusObject){
        // Entry 0 is the video URL and entry 1 the cover. With fewer entries the missing values
        // stay as empty strings.
        String video_url = "";
        String video_cover_url = "";
        for(int i=0;i<statusObject.pic_list.size();i++){
            if(i==0){
                video_url = statusObject.pic_list.get(i);
            }else if(i==1){
                video_cover_url = statusObject.pic_list.get(i);
            }
        }
        // On a 1080-pixel screen the cover is 1080*464/750 = 668 by 1080*348/750 = 501 pixels.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                widthPixels*464/750, widthPixels*348/750);
        videoCoverImage.setLayoutParams(lp);
        TCUtils.showSquarepicWithUrl(this,videoCoverImage,video_cover_url,R.drawable.tencent_video_base_picture);
        //Open the video player
        final Intent intent = new Intent(this,SimpleVideoPage.class);
        intent.putExtra("video_url",video_url);
        intent.putExtra("video_cover_url",video_cover_url);
        videoCoverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DynamicSearchPage.this.startActivity(intent);
            }
        });

    }
    /**
     * Set audio display
     * @param music_userImage
     * @param music_nameText
     * @param music_timeText
     * @param audioFrame
     * @param statusObject
     */
    private void setAudioViewShow(ImageView music_userImage,TextView music_nameText,TextView music_timeText,
                                  FrameLayout audioFrame,DynamicGroupObject statusObject){

        String audio_content = statusObject.content;
        String pic_url = "";
        String audio_text= "";
        String audio_time= "";
        String audio_url = "";
        // Entries are read by position: 0 is the audio URL, 1 the cover, 2 the title, 3 the
        // duration. Entries beyond 3 are ignored, and missing ones stay empty.
        for(int i=0;i<statusObject.pic_list.size();i++){
            if(i==0){//Audio address
               audio_url  = statusObject.pic_list.get(i);
            }else if(i==1){//Cover
               pic_url    = statusObject.pic_list.get(i);
            }else if(i==2){//The title
               audio_text = statusObject.pic_list.get(i);
            }else if(i==3){//The length
               audio_time = statusObject.pic_list.get(i);
            }
        }
        TCUtils.showSquarepicWithUrl(this,music_userImage, pic_url,R.drawable.tencent_video_base_picture);
        music_nameText.setText(audio_text);
        // The duration is shown exactly as the server sent it, after a label.
        music_timeText.setText("时长:"+audio_time);
        //Open the audio player
        final Intent intent = new Intent(this,WavePlayActivity.class);
        intent.putExtra("pic_url",pic_url);
        intent.putExtra("audio_url",audio_url);
        intent.putExtra("audio_text",audio_text);
        intent.putExtra("audio_time",audio_time);
        intent.putExtra("audio_content",statusObject.content);
        intent.putExtra("audio_type",1);
        audioFrame.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                // lastClick is updated even when a tap is ignored, so steady tapping keeps
                // blocking. Example: taps at 0, 500 and 1200 ms. Only the first opens the player,
                // because 1200 minus 500 is 700, which is not over 1000.
                if(0==lastClick || System.currentTimeMillis() - lastClick > 1000) {
                    DynamicSearchPage.this.startActivity(intent);
                }
                lastClick = System.currentTimeMillis();
            }
        });
    }

//================================================= Go to different details page operation ================================================================
    /**
     * Open the dynamic details page, or the login page when not logged in
     * @param dynamicObject
     */
    public void setNextPage(DynamicGroupObject dynamicObject){
       // Every path into the details page goes through here, so the login check applies to all of
       // them.
       if(appDefault.getUserData()==null){
           Intent intent = new Intent(this,LoginPage.class);
           this.startActivity(intent);
       }else{
           // The item id is passed as faxian_dynamic_id, together with two fixed type extras that
           // this page always sends.
           Intent intent = new Intent(this,DiscoverDynamicDetails.class);
           intent.putExtra("faxian_dynamic_id",dynamicObject.dynamic_id);
           intent.putExtra("templeType",1);
           intent.putExtra("dynamic_type",1);
           startActivity(intent);
       }
    }

//================================================= Rejoice submission ================================================================
    /**
     * Submit the rejoice offering
     * @param temple_id
     * @param realname
     * @param amount
     * @param faxian_dynamic_id
     */
    public void setRejoiceData(int temple_id,String realname,String amount,int faxian_dynamic_id){
        //Check your network
        if(!RegHelper.isNetwork(this)){
            // With no network, the submission is abandoned before the loading dialog opens, so
            // there is nothing to dismiss.
            Toast.makeText(this,R.string.no_network,Toast.LENGTH_SHORT).show();
            return;
        }
        //Loading pop-up effect display
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        //Send the parameters
        JSONObject jsonObject = new JSONObject();
        UserData userData = appDefault.getUserData();
        // Empty strings stand in for userid and token when no one is logged in. The amount is sent
        // as the text the dialog supplied.
        try{
            jsonObject.put("userid",      userData == null?"":userData.getUserid());
            jsonObject.put("token",       userData == null?"":userData.getToken());
            jsonObject.put("temple_id",   temple_id);
            jsonObject.put("realname",    realname);
            jsonObject.put("amount",      amount);
            jsonObject.put("faxian_dynamic_id",faxian_dynamic_id);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        //The network requests
        HttpRequest.getInstance().executePost(false, "/api.php?c=FaxianDynamic&a=suixiSubmit", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int statusCode, String errorMessage, String resultData) {
                DynamicSearchPage.this.onSubmitResult(statusCode,errorMessage,resultData);
            }

            @Override
            public void onHttpFail(int statusCode, String errorMessage) {
                DynamicSearchPage.this.onSubmitResult(statusCode,errorMessage,null);
            }
        });
    }
    /**
     * Handle the rejoice submission result
     * @param statusCode
     * @param errorMessage
     * @param resultData
     */
    public void onSubmitResult(int statusCode,String errorMessage,String resultData){
        // The loading dialog is dismissed first, so it never stays open on any outcome.
        loadDialog.dismiss();
        switch (statusCode){
            case 0:
                try{
                    //Parse data
                    if(!TextUtils.isEmpty(resultData)){
                        JSONObject jsonObject =new JSONObject(resultData);
                        // The offering id is kept so that the share offered next can refer to this
                        // offering.
                        gongyang_id = RegHelper.getJSONInt(jsonObject,"gongyang_id");
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                    statusCode  = -1;
                    errorMessage  = this.getResources().getString(resultData == null ?
                                                                  R.string.network_exception : R.string.json_exception);
                }
                break;
        }
        // Status 0 leads to the share dialog and status 3 to the recharge prompt. Any other status
        // shows the server message, and status 2 also clears the user data.
        if(statusCode==0){
           shareDialog.show();
        }else if(statusCode==3){//Insufficient balance
           chongzhiDialog.show();
        }else{
            if(statusCode==2){
                this.appDefault.setUserData(null);
            }
            Toast.makeText(this,errorMessage,Toast.LENGTH_SHORT).show();
        }
    }

//================================================== Offering check ====================================================================================
    /**
     * Ask the server whether the offering is allowed
     */
    private void WhetherOrNotGongYang(int temple_id,int dynamic_id){
        //Check your network
        if(!RegHelper.isNetwork(this)){
            // Checks with the server whether the offering is allowed before the amount dialog
            // opens.
            Toast.makeText(this,R.string.no_network,Toast.LENGTH_SHORT).show();
            return;
        }
        //Loading pop-up effect display
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        //Send the parameters
        JSONObject jsonObject = new JSONObject();
        // userData is used without a null check. In the shown code this is called only from the
        // menu handler, after it has confirmed a user is logged in.
        UserData userData = appDefault.getUserData();
        try{
            jsonObject.put("userid",    userData.getUserid());
            jsonObject.put("token",     userData.getToken());
            jsonObject.put("temple_id", temple_id);
            jsonObject.put("type",      2);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        //The network requests
        HttpRequest.getInstance().executePost(false, "/api.php?c=Faxian&a=isCanGongyang", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int statusCode, String errorMessage, String resultData) {
                DynamicSearchPage.this.onWhetherResult(statusCode,errorMessage,resultData,temple_id,dynamic_id);
            }

            @Override
            public void onHttpFail(int statusCode, String errorMessage) {
                DynamicSearchPage.this.onWhetherResult(statusCode,errorMessage,null,temple_id,dynamic_id);
            }
        });
    }
    /**
     * Handle the offering check result
     * @param statusCode
     * @param errorMessage
     * @param resultData
     */
    private void onWhetherResult(int statusCode,String errorMessage,String resultData,int temple_id,int dynamic_id){
        // Only status 0 opens the amount dialog, after its input range and ids are set. Every
        // other status shows a toast.
        loadDialog.dismiss();
        switch (statusCode){
            case 0://success
                rejoiceDialog.setInputRange(1,0);
                rejoiceDialog.setRejoiceData(temple_id,dynamic_id);
                rejoiceDialog.show();
                break;
            default:
                // Status 2 clears the user data and opens the login page before the toast appears.
                if(statusCode==2){
                    this.appDefault.setUserData(null);
                    this.startActivity( new Intent(this,LoginPage.class));
                }
                Toast.makeText(this,errorMessage,Toast.LENGTH_SHORT).show();
                break;
        }
    }

//========================================== Praise request =======================================================
    /**
     * Send a praise request
     * @param statusObject
     */
    public void setPraiseData(DynamicGroupObject statusObject){
        //Loading pop-up effect display
        loadDialog.show();
        //Send the parameters
        JSONObject jsonObject = new JSONObject();
        // Always sends praise 1. On success the server answers with the new count, and the local
        // praise state is flipped.
        UserData userData = appDefault.getUserData();
        try{
            jsonObject.put("userid",      userData == null?"":userData.getUserid());
            jsonObject.put("token",       userData == null?"":userData.getToken());
            jsonObject.put("faxian_dynamic_id", statusObject.dynamic_id);
            jsonObject.put("praise",      1);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        //The network asynchronous request processing method
        HttpRequest.getInstance().executePost(false, "/api.php?c=FaxianDynamic&a=praiseDynamic", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int statusCode, String errorMessage, String resultData) {
                DynamicSearchPage.this.onPraiseResult(statusCode,errorMessage,resultData,statusObject);
            }

            @Override
            public void onHttpFail(int statusCode, String errorMessage) {
                DynamicSearchPage.this.onPraiseResult(statusCode,errorMessage,null,statusObject);
            }
        });
    }
    /**
     * Handle the praise result
     * @param statusCode
     * @param errorMessage
     * @param resultData
     * @param statusObject
     */
    public void onPraiseResult(int statusCode,String errorMessage,String resultData,DynamicGroupObject statusObject){
        loadDialog.dismiss();
        // numCount stays 0 if the body is empty, so a success without a body sets praise_num to 0.
        int numCount = 0;//Praise count returned by the server
        switch (statusCode){
            case 0:
                try{
                    if(!TextUtils.isEmpty(resultData)){
                        JSONObject jsonObject =new JSONObject(resultData);
                        numCount = RegHelper.getJSONInt(jsonObject,"num");
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                    statusCode  = -1;
                    errorMessage  = this.getResources().getString(resultData == null ?
                                    R.string.network_exception : R.string.json_exception);
                }
                break;
        }
        //Update the matching item
        if(statusCode==0){
            // Clearing isPraise makes the next getView call skip its content block and refresh
            // only the counts and praise icon.
            isPraise = false;
            // Every item with the same id is flipped and given the server's count. The same item
            // loaded twice therefore stays in step.
            for(DynamicGroupObject groupObject:datalist){
                if(groupObject.dynamic_id==statusObject.dynamic_id){
                    groupObject.is_praise = groupObject.is_praise==0?1:0;//Toggle the praise state
                    groupObject.praise_num= numCount;
                }
            }
            mAdapter.updateGroupData(datalist);
        }
        // This check runs after the flip. statusObject comes from the adapter's rows, which are
        // datalist itself, so it normally holds the flipped value: 0 shows a fixed toast, and 1
        // shows the server message.
        if(statusCode==0){
            if(statusObject.is_praise==0){
                Toast.makeText(this,"您已赞过该动态",Toast.LENGTH_SHORT).show();
            }else if(statusObject.is_praise==1){
                Toast.makeText(this,errorMessage,Toast.LENGTH_SHORT).show();
            }
        }else{
            // Status 2 clears the user data and opens login, then the server message is shown.
            if(statusCode==2){
                this.appDefault.setUserData(null);
                this.startActivity( new Intent(this,LoginPage.class));
            }
            Toast.makeText(this,errorMessage,Toast.LENGTH_SHORT).show();
        }
    }

//==========================================In Sharing server requests======================================================
    /**
     *  Request sharing data interface
     * @param isShare
     * @param umShareMeidia
     * @param messageObject
     */
    private void getShareInfo(boolean isShare, final SHARE_MEDIA umShareMeidia, DynamicGroupObject messageObject, int statusType){
        // Used in two phases. With isShare false it fetches the title, description, icon and link;
        // with isShare true it reports a completed share.
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        //Data processing
        this.shareData = messageObject;
        this.statusType= statusType;
        JSONObject jsonObject = new JSONObject();
        UserData userData = appDefault.getUserData();
        try{
            jsonObject.put("userid",     userData == null ? "" : userData.getUserid());
            jsonObject.put("ancthorid",  "");//The main speaker user id
            jsonObject.put("type",       statusType==0?16:21);//16 when sharing a dynamic, 21 when sharing an offering
            // messageObject is dereferenced only when statusType is 0. For an offering,
            // gongyang_id is sent instead, and a null messageObject is never read.
            jsonObject.put("dynamic_id", statusType==0?messageObject.dynamic_id:gongyang_id);//Dynamic id, or offering id
            jsonObject.put("file_id",   "");//The source file id
            jsonObject.put("is_success", isShare?1:0);//1: share succeeded
            jsonObject.put("shareto",    RegHelper.getShareMeidia(umShareMeidia));//Target platform
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // Both outcomes go to onShareResult with the phase, platform and kind, so the result is
        // handled for the request that was made.
        HttpRequest.getInstance().executePost(true, "/api.php?c=Share&a=fenxiang", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int statusCode, String errorMessage, String resultData) {
                DynamicSearchPage.this.onShareResult(statusCode,errorMessage,resultData,isShare,umShareMeidia,statusType);
            }

            @Override
            public void onHttpFail(int statusCode, String errorMessage) {
                DynamicSearchPage.this.onShareResult(statusCode,errorMessage,null,isShare,umShareMeidia,statusType);
            }
        });
    }
    /**
     * Handle the share result
     * @param statusCode
     * @param errorMessage
     * @param resultData
     */
    private void onShareResult(int statusCode,String errorMessage,String resultData,boolean isShare, SHARE_MEDIA umShareMeidia,int statusType){
        // numCount and icon keep their defaults unless the body parses. A report with no body
        // therefore sets share_num to 0.
        loadDialog.dismiss();
        int   numCount   = 0;
        String   icon = "";
        switch (statusCode){
            case 0://success
                try {
                    if(!TextUtils.isEmpty(resultData)){
                        JSONObject jsonObject =new JSONObject(resultData);
                        // Which fields are read depends on the phase: only num after a report, and
                        // the four share fields after an info request.
                        if(isShare){//Share reported
                            numCount= RegHelper.getJSONInt(jsonObject,"num");
                        }else{//Share information
                            this.mShareTitle    = RegHelper.getJSONString(jsonObject,"title");
                            this.mShareDescription = RegHelper.getJSONString(jsonObject,"description");
                            icon            = RegHelper.getJSONString(jsonObject,"icon");
                            this.mShareUrl = RegHelper.getJSONString(jsonObject,"weburl");
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    statusCode  = -1;
                    errorMessage  = this.getResources().getString(resultData == null ?
                            R.string.network_exception : R.string.json_exception);
                }
                break;
        }

        //Real sharing
        if(statusCode==0){
            // Builds a web link from the received fields. The share SDK opens the chosen platform
            // and reports back through umShareListener.
            if(!isShare) {//Share with the received information
                this.mShareImage    = new UMImage(this,icon);//Share pictures
                UMWeb web = new UMWeb(this.mShareUrl);//Sharing link addresses
                web.setTitle(this.mShareTitle);                             //Sharing title
                web.setThumb(this.mShareImage);                             //Sharing icons
                web.setDescription(this.mShareDescription);                 //Sharing description
                new ShareAction(this).withText(this.mShareTitle).withMedia(mShareImage).withMedia(web)
                                     .setPlatform(umShareMeidia).setCallback(umShareListener).share();
            }else{//Update the share count
                // Share counts are updated only for dynamic items (kind 0). Offering shares are
                // reported to the server, but nothing local changes.
                if(statusType==0 && shareData!=null){
                    for(DynamicGroupObject groupObject:datalist){
                        if(groupObject.dynamic_id==shareData.dynamic_id){
                            groupObject.share_num = numCount;
                        }
                    }
                    mAdapter.updateGroupData(datalist);
                }
            }

        }else{
            // Both phases show the error as a toast; no share is started after a failed info
            // request.
            Toast.makeText(this,errorMessage,Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Umeng share callback
     */
    private UMShareListener umShareListener = new UMShareListener() {
        // Callback for the share SDK. Only a successful result sends a further request; error and
        // cancel just show a toast.
        @Override
        public void onStart(SHARE_MEDIA share_media) {}

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            Toast.makeText(DynamicSearchPage.this, " 分享成功", Toast.LENGTH_SHORT).show();
            // Success starts the second phase, which reports the share to the server. It reuses
            // the stored shareData and statusType.
            DynamicSearchPage.this.getShareInfo(true,share_media,shareData,DynamicSearchPage.this.statusType);
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            // Appends the exception message when there is one.
            String errorText = throwable!=null? " 分享失败啦\n" + throwable.getMessage() :" 分享失败啦";
            Toast.makeText(DynamicSearchPage.this, errorText,Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            Toast.makeText(DynamicSearchPage.this, " 分享取消了", Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Pass activity results to the Umeng share API
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the share SDK, which needs it to finish shares that return
        // through another activity and to call umShareListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        LogUtils.d("result", "onActivityResult");
    }

//===========================================The list adapter=============================================================
    /**
     * In list adapter and view operation
     */
    class GroupAdapter extends BaseAdapter{

        LayoutInflater inflater;
        List<DynamicGroupObject>     grouplist;
        /**
         * Keyed by row position and passed to ExpandableTextView.setText, so the expand state
         * belongs to positions, not items. A new adapter starts with no entries.
         */
        private SparseBooleanArray   mCollapsedStatus;//Expanded state of the content texts

        public GroupAdapter(LayoutInflater inflater,List<DynamicGroupObject> grouplist){
            this.inflater = inflater;
            // Keeps the caller's list reference, not a copy, so changes to datalist are seen on
            // the next redraw.
            this.grouplist= grouplist;
            mCollapsedStatus =  new SparseBooleanArray();
        }
        //-----Data Refresh---------
        public void updateGroupData(List<DynamicGroupObject> grouplist){
            // Swaps in the list and redraws. Callers always pass datalist, the same list the
            // adapter already holds.
            this.grouplist= grouplist;
            this.notifyDataSetChanged();
        }
        /**
         * The row count follows the list's current size, so removals made by the receiver show on
         * the next notify.
         */
        @Override
        public int getCount(){ return this.grouplist.size();}
        @Override
        public Object getItem(int position){ return null;}
        @Override
        public long getItemId(int position){ return 0;}

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            // Rows are recycled, so every view below is rebound for the current item, and every
            // listener is reset to capture it.
            View rowView = convertView;
            if(rowView == null){
               rowView = this.inflater.inflate(R.layout.item_dynamic_group, null);
            }

            //-------------Find views--------------
            HeadPortraitView headPortraitView = (HeadPortraitView) rowView.findViewById(R.id.headPortraitView);
            TextView         nameText   = (TextView) rowView.findViewById(R.id.nameText);
            ImageView        gradeImage = (ImageView) rowView.findViewById(R.id.gradeImage);
            TextView         statusText = (TextView) rowView.findViewById(R.id.statusText);
            TextView         reportText = (TextView) rowView.findViewById(R.id.reportText);
            TextView         timeText   = (TextView) rowView.findViewById(R.id.timeText);
            ExpandableTextView contentText  = (ExpandableTextView) rowView.findViewById(R.id.expand_text_view);
            TextView         messageText= (TextView) rowView.findViewById(R.id.expandable_text);
            CardView videoCardView = (CardView)rowView.findViewById(R.id.videoCardView);
            ImageView videoCoverImage =(ImageView)rowView.findViewById(R.id.videoCoverImage);
            WrapGridView  picGridView =(WrapGridView)rowView.findViewById(R.id.picGridview);
            FrameLayout audioFrame = (FrameLayout)rowView.findViewById(R.id.audioFrame);
            ImageView music_userImage = (ImageView)rowView.findViewById(R.id.music_userImage);
            TextView  music_nameText = (TextView)rowView.findViewById(R.id.music_nameText);
            TextView  music_timeText = (TextView)rowView.findViewById(R.id.music_timeText);
            TextView  music_playText = (TextView)rowView.findViewById(R.id.music_playText);
            WrapLinearLayout  menuLayout = (WrapLinearLayout)rowView.findViewById(R.id.menuWrapLayout);
            LinearLayout shareLayout = (LinearLayout)rowView.findViewById(R.id.shareLayout);
            TextView    shareText   = (TextView) rowView.findViewById(R.id.shareText);
            TextView    shareNumText= (TextView) rowView.findViewById(R.id.shareNumText);
            LinearLayout praiseLayout = (LinearLayout)rowView.findViewById(R.id.praiseLayout);
            ImageView   praiseImage = (ImageView)  rowView.findViewById(R.id.praiseImage);
            TextView    praiseText  = (TextView) rowView.findViewById(R.id.praiseText);
            TextView    praiseNumText = (TextView) rowView.findViewById(R.id.praiseNumText);
            LinearLayout commentLayout = (LinearLayout)rowView.findViewById(R.id.commentLayout);
            TextView    commentText = (TextView) rowView.findViewById(R.id.commentText);
            TextView    commentNumText = (TextView) rowView.findViewById(R.id.commentNumText);
            TextView    msgNum      = (TextView) rowView.findViewById(R.id.msgNum);
            WrapListView  wrapListView = (WrapListView)rowView.findViewById(R.id.wrapListview);
            TextView    childMText   = (TextView) rowView.findViewById(R.id.childMText);
            LinearLayout bottomLayout= (LinearLayout)rowView.findViewById(R.id.bottomLayout);
            View   commentView = (View)rowView.findViewById(R.id.commentView);

            //-----Set group properties-----
            final DynamicGroupObject statusObject = this.grouplist.get(position);
            //3. Data assignment
            if(isPraise) {
                // Content block: avatar, name, badge, time, text, media, menu and comments. It is
                // skipped once after a praise result, leaving the recycled row's earlier content
                // in place.
                headPortraitView.setBackdropShow(false);
                headPortraitView.setImageCover((statusObject.avatarLight==1)?true:false);
                TCUtils.showCirclepicWithUrl(DynamicSearchPage.this,headPortraitView.userImage,statusObject.picurl, R.drawable.head_photo_default);
                nameText.setText(statusObject.nickname);
                statusText.setText(statusObject.type_name);
                // getMemberRole's result is used as a drawable resource. A value above 0 means a
                // badge is shown; otherwise the badge is hidden.
                gradeImage.setVisibility(RegHelper.getMemberRole(statusObject.user_identification) > 0 ? View.VISIBLE : View.GONE);
                if(RegHelper.getMemberRole(statusObject.user_identification)>0){
                    gradeImage.setImageResource(RegHelper.getMemberRole(statusObject.user_identification));
                }
                timeText.setText(statusObject.create_time);
                contentText.setVisibility(TextUtils.isEmpty(statusObject.content) ? View.GONE : View.VISIBLE);
                // The position is passed so the text widget can remember whether this row was
                // expanded or collapsed.
                contentText.setText(statusObject.content, mCollapsedStatus, position);

                //Show pictures, video or audio depending on pic_type
                videoCardView.setVisibility((statusObject.pic_type==1||statusObject.pic_type==2)?View.VISIBLE:View.GONE);
                audioFrame.setVisibility(statusObject.pic_type==3?View.VISIBLE:View.GONE);
                picGridView.setVisibility(statusObject.pic_type==0?View.VISIBLE:View.GONE);
                if(statusObject.pic_type==0){
                    picGridView.setVisibility(statusObject.pic_list.size()>0?View.VISIBLE:View.GONE);
                    if(statusObject.pic_list.size()>0) {
                        DynamicSearchPage.this.setPicViewShow(picGridView, statusObject);
                        // A new picture adapter is made on each bind. Tapping an image opens the
                        // viewer at that image's index.
                        DynamicImageAdapter imageAdapter = new DynamicImageAdapter(DynamicSearchPage.this, statusObject);
                        picGridView.setAdapter(imageAdapter);
                        imageAdapter.setOnConvertViewListener(new DynamicImageAdapter.OnConvertViewListener() {
                            @Override
                            public void onConvertView(DynamicGroupObject statusObject, int p) {
                                DynamicSearchPage.this.setItemPicClick(statusObject, p);
                            }
                        });
                    }
                }else if(statusObject.pic_type==1||statusObject.pic_type==2){
                    videoCardView.setVisibility(statusObject.pic_list.size()>0?View.VISIBLE:View.GONE);
                    if(statusObject.pic_list.size()>0){
                         DynamicSearchPage.this.setVideoViewShow(videoCoverImage,statusObject);
                    }
                }else if(statusObject.pic_type==3){
                    audioFrame.setVisibility(statusObject.pic_list.size()>0?View.VISIBLE:View.GONE);
                    if(statusObject.pic_list.size()>0){
                         DynamicSearchPage.this.setAudioViewShow(music_userImage,music_nameText,music_timeText,audioFrame,statusObject);
                    }
                }

                //View: function menu display
                menuLayout.setVisibility(statusObject.functionList.size()>0?View.VISIBLE:View.GONE);
                if(statusObject.functionList.size()>0){
                    DynamicSearchPage.this.setStatusMenu(menuLayout,statusObject);
                }
                // The divider and the bottom comment area are shown only when the item has
                // comments.
                commentView.setVisibility(statusObject.commentList.size()>0?View.VISIBLE:View.GONE);
                bottomLayout.setVisibility(statusObject.commentList.size()>0?View.VISIBLE:View.GONE);

                //Add a comment list
                wrapListView.setAdapter(new DynamicChildAdapter(DynamicSearchPage.this,null,3,statusObject));
            }else{
                isPraise = true;
            }

            //6. View properties
            praiseImage.setSelected(statusObject.is_praise==1?true:false);
            shareNumText.setText("("+statusObject.share_num+")");
            praiseNumText.setText("("+statusObject.praise_num+")");
            commentNumText.setText("("+statusObject.comment_num+")");
            // The "view all" text appears once an item has four or more comments.
            childMText.setVisibility(statusObject.commentList.size()>=4?View.VISIBLE:View.GONE);
            // The badge shows the count of new comments and is hidden at 0. The receiver resets it
            // to 0 after a detail update.
            msgNum.setVisibility(statusObject.update_comment_num>0?View.VISIBLE:View.GONE);
            msgNum.setText(String.valueOf(statusObject.update_comment_num));

//-------------------------- click event function-------------------------
            //Open the details on touch
            picGridView.setOnTouchListener(new View.OnTouchListener(){
                public boolean onTouch(View v, MotionEvent event){
                    switch (event.getAction()){
                        case MotionEvent.ACTION_UP:
                             DynamicSearchPage.this.setNextPage(statusObject);
                            break;
                    }
                    return false;
                }
            });

            //4. Click events-------------report operations-----------------
            reportText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AppUtils.onUmengEvent(DynamicSearchPage.this,"buddhist_exchange_report");

                    if(appDefault.getUserData()==null){//Not logged in
                       Intent intent = new Intent(DynamicSearchPage.this,LoginPage.class);
                       DynamicSearchPage.this.startActivity(intent);
                    }else{
                        // The dialog is loaded with this row's id before it is shown, because one
                        // report dialog serves all rows.
                        reportDialog.setReporteData(statusObject.dynamic_id,0);
                        reportDialog.show();
                    }

                }
            });
            //4. Click events-----------child view operation------------
            wrapListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    //Go to the detail page
                    DynamicSearchPage.this.setNextPage(statusObject);
                }
            });
            //4. Click events----------Share on the sharing operation-----------------
            shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(0==lastClick || System.currentTimeMillis() - lastClick > 1000) {
                        DynamicSearchPage.this.sharePageDialog.setOnItemPageShareListener(new SharePageDialog.OnItemPageShareListener() {
                            @Override
                            public void onItemShareListener(SHARE_MEDIA platForm) {
                                //Request share information
                                DynamicSearchPage.this.getShareInfo(false, platForm, statusObject,0);
                            }
                        });
                        DynamicSearchPage.this.sharePageDialog.show();
                    }
                    lastClick = System.currentTimeMillis();
                }
            });
            //4. Click on the event like
            praiseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(appDefault.getUserData()==null){//Not logged in
                        Intent intent = new Intent(DynamicSearchPage.this,LoginPage.class);
                        DynamicSearchPage.this.startActivity(intent);
                    }else{
                        DynamicSearchPage.this.setPraiseData(statusObject);
                    }
                }
            });
            //4. Click events----------Comment operation-----------------
            commentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DynamicSearchPage.this.setNextPage(statusObject);
                }
            });
            //4. Click events-----------operate the user avatar-----------------
            headPortraitView.userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(appDefault.getUserData()==null){//Not logged in
                        Intent intent = new Intent(DynamicSearchPage.this,LoginPage.class);
                        DynamicSearchPage.this.startActivity(intent);
                    }else {
                        if (statusObject.redirect_type == 1) {//Temple home page
                            Intent intent = new Intent(DynamicSearchPage.this, BuddhismDeatilsPage.class);
                            intent.putExtra("tid", statusObject.temple_id);
                            DynamicSearchPage.this.startActivity(intent);
                        } else if (statusObject.redirect_type == 2) {//Anchor personal homepage
                           Intent intent = new Intent(DynamicSearchPage.this, HomeAnchorPage.class);
                           intent.putExtra("serverUserId", statusObject.uid);
                           DynamicSearchPage.this.startActivity(intent);
                        } else if (statusObject.redirect_type == 3) {//Member's personal homepage
                           Intent intent = new Intent(DynamicSearchPage.this, HomeMemberPage.class);
                           intent.putExtra("serverUserId", statusObject.uid);
                           DynamicSearchPage.this.startActivity(intent);
                        }
                    }
                }
            });
            //4. Click Events View All Operations
            childMText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Link to the detail page
                    DynamicSearchPage.this.setNextPage(statusObject);
                }
            });
            //4. Click on the content text
            messageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Link to the detail page
                    DynamicSearchPage.this.setNextPage(statusObject);
                }
            });
            //4. Operation of clicking on the entire view object
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DynamicSearchPage.this.setNextPage(statusObject);
                }
            });
            return  rowView;
        }

    }

//========================== Broadcasting the general case of listening to operations =====================================
    /**
     * Receives dynamic data updates
     */
    private class BaseBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Acts only while items are loaded. An id not found in the list changes nothing.
            if(action.equals(App.MESSAGE_UDERDATA_DYNAMIC_DATA)) {//Dynamic data changed
                //Check data list
                if(DynamicSearchPage.this.datalist!=null&&DynamicSearchPage.this.datalist.size()>0){
                    int faxian_dynamic_id = intent.getExtras().getInt("faxian_dynamic_id");
                    // updateType 1 removes the item; any other value updates it from the
                    // dynamicJson extra.
                    if(intent.getExtras().getInt("updateType")==1){//Dynamic deleted: remove it from the list
                        //Traverse to remove object
                        for(int i=DynamicSearchPage.this.datalist.size()-1;i>=0;i--){
                            DynamicGroupObject groupObject = DynamicSearchPage.this.datalist.get(i);
                            if(groupObject.dynamic_id==faxian_dynamic_id){
                                DynamicSearchPage.this.datalist.remove(groupObject);
                            }
                        }
                        //-----Data Refresh---------
                        if(DynamicSearchPage.this.mAdapter!=null){
                            // mAdapter may still be null if no load has finished, in which case
                            // only datalist is changed.
                            DynamicSearchPage.this.mAdapter.updateGroupData(DynamicSearchPage.this.datalist);
                        }
                    }else{//Dynamic updated: refresh its counts and comments
                        try {
                            // Counts, praise state and a fresh comment list are read from the
                            // extra's JSON, then copied onto every item with the matching id.
                            String infoContent =intent.getExtras().getString("dynamicJson");
                            JSONObject jsonObject =new JSONObject(infoContent);
                            int      shareNums      = RegHelper.getJSONInt(jsonObject,"shareNums");
                            int      praiseNums     = RegHelper.getJSONInt(jsonObject,"praiseNums");
                            int      praiseState    = RegHelper.getJSONInt(jsonObject,"praiseState");
                            int      commentNums    = RegHelper.getJSONInt(jsonObject,"commentNums");
                            List<DynamicChildObject> commentChildList = DynamicUtils.getUpdateCommentList(jsonObject);
                            for(DynamicGroupObject groupObject:DynamicSearchPage.this.datalist){
                                if(groupObject.dynamic_id==faxian_dynamic_id){
                                   groupObject.share_num = shareNums;
                                   groupObject.praise_num= praiseNums;
                                   groupObject.is_praise = praiseState;
                                   groupObject.comment_num= commentNums;
                                   // Resetting the new-comment count hides the row's badge on the
                                   // next redraw.
                                   groupObject.update_comment_num=0;
                                   groupObject.commentList = commentChildList;
                                }
                            }
                            //-----Data Refresh---------
                            if(DynamicSearchPage.this.mAdapter!=null){
                                DynamicSearchPage.this.mAdapter.updateGroupData(DynamicSearchPage.this.datalist);
                            }
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }


//===============================Runtime Permissions monitoring=====================================================================================
    private PermissionListener mListener;

    /**
     * Runtime permissions
     * @param permissions
     * @param listener
     */
    public void requestRuntimePermission(String[] permissions, PermissionListener listener) {
        // The listener is kept in a field because the answer to a permission request arrives
        // later, in onRequestPermissionsResult.
        mListener = listener;
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            // Only permissions not yet granted are requested. Example: if read is granted but
            // write is not, only write is asked for.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        if (!permissionList.isEmpty()) {
            // Request code 1 is the only code that onRequestPermissionsResult handles.
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 1);
        } else {
            // When everything is already granted, the listener runs at once, inside this call.
            mListener.onGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // An empty result array calls neither callback, so the listener gets no answer.
                if (grantResults.length > 0) {
                    List<String> deniedPermissions = new ArrayList<>();
                    // permissions and grantResults are parallel arrays, so each denied result is
                    // paired with its permission by index.
                    for (int i = 0; i < grantResults.length; i++) {
                        int grantResult = grantResults[i];
                        String permission = permissions[i];
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            deniedPermissions.add(permission);
                        }
                    }
                    // onGranted runs only when every requested permission was granted; otherwise
                    // onDenied receives the denied ones.
                    if (deniedPermissions.isEmpty()) {
                        if(mListener!=null) mListener.onGranted();
                    } else {
                        if(mListener!=null) mListener.onDenied(deniedPermissions);
                    }
                }
                break;
            default:
                break;
        }
    }

}
