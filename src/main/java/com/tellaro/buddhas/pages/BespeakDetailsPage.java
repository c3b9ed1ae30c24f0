/*
 * Shows the details of one booked live session, picked by the liveid extra, in one of two modes
 * set by the comeTye extra. With comeTye 1 it lists the users who booked; with any other value it
 * shows a grid of live and replay entries and a booking toggle button. Pull-down and load-more
 * both go through getBespeakData or getAnchorBespeakData, which post a paged request and pass the
 * answer to onBespeakResult or onAnchorBespeakResult. Those handlers fill datalist or bespeaklist,
 * update the header, video player and counts on a refresh, and advance curr_page. Both paths share
 * load_page, curr_page, mDisposable and syncObject, so only the newest request is kept and answers
 * for a stale page are dropped. While the page is open, a broadcast receiver patches the grid, and
 * setBesData with onBesResult flips the booking state and its count.
 */
package com.tellaro.buddhas.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.AlertDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.LiveInfo;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.utils.ToastUtils;
import com.tellaro.buddhas.widget.WrapGridView;
import com.tellaro.buddhas.widget.WrapListView;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;
import com.tellaro.common.LogUtils;
import com.zallemex.videoplayer.JCUserAction;
import com.zallemex.videoplayer.JCUserActionStandard;
import com.zallemex.videoplayer.JCVideoPlayer;
import com.zallemex.videoplayer.JCVideoPlayerStandard;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BespeakDetailsPage extends BaseActivity{
    /**
     * Request code for LoginPage. onActivityResult reloads the first page only when this code
     * comes back with RESULT_OK and non-null data.
     */
    private static final int REQUEST_LOGIN = 1;
    TextView            shareText=null;
    TwinklingRefreshLayout refreshLayout=null;
    ScrollView              scrollView=null;
    JCVideoPlayerStandard   videoplayerStandard=null;
    ImageView               pictureImage=null;
    TextView                nameText=null,bespeak1Text=null;
    TextView                contentText=null;
    FrameLayout             headerFrame=null;
    TextView                headerText=null,bespeakText=null;
    WrapGridView            wrapGridview=null;
    WrapListView            wrapListview=null;
    View                    bottomView=null;
    FrameLayout             bottomFrame=null;
    Button                  bespeakBttn=null;

    ImageView               loadImage=null;
    LinearLayout            networkLayout=null;
    TextView                networkBttn=null;

    /*公共*/
    AlertDialog             alertDialog=null;
    LoadingDialog           loadDialog=null;
    /**
     * Handle of the latest paging request. Each new request disposes the previous one, and
     * onDestroy disposes whatever is still pending.
     */
    Disposable              mDisposable;
    /**
     * Lock shared by the request setup and the result callbacks, so writing load_page and reading
     * it in a result handler do not interleave.
     */
    Object                  syncObject;
    /**
     * Items for the grid of live and replay entries used when comeTye is not 1. liveAdapter
     * receives this same list object, and the broadcast receiver patches it.
     */
    List<LiveInfo>          datalist=null;
    LiveAdapter             liveAdapter=null;
    /**
     * Users who booked, shown in the list when comeTye is 1.
     */
    List<BespeakObject>     bespeaklist=null;
    BespeakAdapter          bespeakAdapter=null;

    BaseBroadcastReceiver   mReceiver=null;
    /**
     * True until the first result arrives. While it is true, each request shows the loading
     * animation in loadImage, and the first result hides it.
     */
    boolean                 isFirst=true;
    int PAGE_FROM=1;
    /**
     * Paging state: load_page is the page last requested and curr_page the last page loaded with
     * success. Both start at 0. A refresh asks for PAGE_FROM (1), and a load-more after page 2
     * asks for 3. curr_page moves only on success, so a failed load-more retries the same page.
     */
    int load_page=PAGE_FROM-1,curr_page=PAGE_FROM-1,PAGE_SIZE=10,liveid=0;
    String  video_url="",video_img="";
    /**
     * Mode read from the launching intent. 1 shows the booking list and hides the booking button;
     * any other value shows the grid and the button.
     */
    int     comeTye=0;
    /**
     * booking is the booking state from the server: the button treats 1 as booked, and 2 hides the
     * bottom bar. booking_nums is the shown count of bookings.
     */
    int     booking=-1,booking_nums=0;
    /**
     * Screen width in pixels, replaced in onCreate. LiveAdapter sizes every grid card from it.
     */
    int     widthPixels=1080;
    /**
     * Time of the last tap on a grid card. setLivePlay uses it to ignore taps that come less than
     * one second after the previous one.
     */
    private long mLastClickTime = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bespeak_details_page);
        /*设置状态栏*/
        RegHelper.setStatuBarPage(BespeakDetailsPage.this, (View) findViewById(R.id.statusBarView));
        // Read before any grid card is built, because LiveAdapter computes each card size from
        // this width.
        widthPixels=getResources().getDisplayMetrics().widthPixels;
        /*公共*/
        syncObject=new Object();
        alertDialog=new AlertDialog(BespeakDetailsPage.this);
        datalist=new ArrayList<LiveInfo>();
        bespeaklist=new ArrayList<BespeakObject>();
        loadDialog=new LoadingDialog(BespeakDetailsPage.this);
        // Receiver for live data updates. It stays registered until onDestroy unregisters it.
        mReceiver=new BaseBroadcastReceiver();
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(App.MESSAGE_UPDATE_LIVE_DATA);
        registerReceiver(mReceiver,intentFilter);

        // Missing extras default to 0; for comeTye that selects the grid mode.
        liveid=getIntent().getIntExtra("liveid",0);
        comeTye =getIntent().getIntExtra("comeTye", 0);

        /*设置标题部分*/
        ImageView backImage=(ImageView)this.findViewById(R.id.appBack);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the result as OK for the caller before closing, as the hardware back key
                // does in onKeyDown.
                setResult(RESULT_OK);
                finish();
            }
        });
        TextView tv=(TextView)findViewById(R.id.appTitle);
        tv.setText("预约详情");

        shareText=(TextView)findViewById(R.id.appRightText);
        shareText.setText("分享");
        shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The user is read at tap time, so a login made after the page opened is used. The
                // current liveid is passed to the inherited share view.
                UserData userData=((App)getApplication()).getUserData();
                setShareViewShow(userData,0,9, Integer.valueOf(liveid),"",0);
            }
        });

        refreshLayout=(TwinklingRefreshLayout)findViewById(R.id.refreshLayout);
        scrollView=(ScrollView)findViewById(R.id.scrollView);
        videoplayerStandard=(JCVideoPlayerStandard)findViewById(R.id.videoplayerStandard);
        pictureImage=(ImageView)findViewById(R.id.pictureImage);
        nameText=(TextView)findViewById(R.id.nameText);
        bespeak1Text=(TextView)findViewById(R.id.bespeak1Text);
        contentText=(TextView)findViewById(R.id.contentText);
        headerFrame=(FrameLayout)findViewById(R.id.headerFrame);
        headerText=(TextView)findViewById(R.id.headerText);
        bespeakText=(TextView)findViewById(R.id.bespeakText);
        wrapGridview=(WrapGridView)findViewById(R.id.wrapGridview);
        wrapListview=(WrapListView) findViewById(R.id.wrapListview);
        bottomView=(View)findViewById(R.id.bottomView);
        bottomFrame=(FrameLayout)findViewById(R.id.bottomFrame);
        bespeakBttn=(Button)findViewById(R.id.bespeakBttn);
        loadImage=(ImageView)findViewById(R.id.loadImage);
        networkLayout=(LinearLayout)findViewById(R.id.networkLayout);
        networkBttn=(TextView)findViewById(R.id.networkBttn);
        // Header title, grid versus list, the bottom bar and the count label all follow comeTye.
        // bespeak1Text holds the count in grid mode and bespeakText in list mode.
        headerText.setText(comeTye ==1 ?"预约名单":"精彩回顾");

        wrapGridview.setVisibility(comeTye==1 ? View.GONE:View.VISIBLE);
        wrapListview.setVisibility(comeTye==1 ? View.VISIBLE:View.GONE);
        bottomFrame.setVisibility(comeTye==1 ? View.GONE:View.VISIBLE);
        bespeak1Text.setVisibility(comeTye==1 ? View.GONE:View.VISIBLE);
        bespeakText.setVisibility(comeTye==1 ? View.VISIBLE:View.GONE);

        LoadingHView headerView = new LoadingHView(BespeakDetailsPage.this);
        refreshLayout.setHeaderView(headerView);
        //刷新视图过度
        refreshLayout.setFloatRefresh(false);

        LoadingView footerView=new LoadingView(BespeakDetailsPage.this);
        refreshLayout.setBottomView(footerView);
        // Both gestures go to the loader for the current mode. Refresh passes true, so paging
        // restarts at PAGE_FROM; load-more passes false and asks for curr_page + 1.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                // 下拉刷新
                if(comeTye==1) {
                    getAnchorBespeakData(true);
                }else {
                    getBespeakData(true);
                }
            }
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                // 加载更多
                if(comeTye==1) {
                    getAnchorBespeakData(false);
                }else {
                    getBespeakData(false);
                }
            }
        });
        bespeakBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //预约
                setBesData();
            }
        });
        /*重新刷新*/
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting the refresh animation leads to onRefresh and a reload of the first
                // page.
                refreshLayout.startRefresh();
            }
        });
        // Initial load: the first page is fetched through the same path as a pull-down refresh.
        refreshLayout.startRefresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any playing video when the page leaves the foreground.
        JCVideoPlayer.releaseAllVideos();
    }

    @Override
    public void onBackPressed() {
        // When the player reports that it handled the back press, the activity stays open.
        if (JCVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 销毁时注销广播
        unregisterReceiver(mReceiver);
        // Clears the playback progress the player saved for the current video_url.
        JCVideoPlayerStandard.clearSavedProgress(BespeakDetailsPage.this, video_url);
        if(videoplayerStandard!=null) videoplayerStandard.onDestroy();
        // Cancels a paging request still in flight so its result is not delivered to the destroyed
        // page.
        if(mDisposable != null) mDisposable.dispose();
    }
    /**获取预约数据*/
    private void getBespeakData(final boolean refresh){
        // 设置网络状态
        networkLayout.setVisibility(RegHelper.isNetwork(BespeakDetailsPage.this) ?
                View.GONE : View.VISIBLE);
        // Loads one page of grid data for liveid. With refresh true it asks for PAGE_FROM and
        // replaces datalist; with false it asks for curr_page + 1 and appends. The network layout
        // shows whenever the device is offline.
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        // When offline, the refresh or load-more indicator is finished so it stops spinning. The
        // network layout and its retry button stay visible, and no request is sent.
        if(!RegHelper.isNetwork(BespeakDetailsPage.this)) {
            if(refresh) refreshLayout.finishRefreshing(); else refreshLayout.finishLoadmore();
            return;
        }

        // 首次进入
        if(isFirst){
            // The animation runs only before the first result; the result handler clears it and
            // sets isFirst to false.
            AnimationDrawable animDrawable=(AnimationDrawable)getResources()
                    .getDrawable(R.drawable.ic_loading);
            loadImage.setImageDrawable(animDrawable);
            loadImage.setVisibility(View.VISIBLE);
            animDrawable.start();
        }
        synchronized(syncObject) {
            // Only one paging request is kept. The previous one is disposed before load_page is
            // overwritten, so its answer is not applied against the new page number.
            if(mDisposable != null)mDisposable.dispose();
            load_page = refresh ? PAGE_FROM : curr_page + 1;
            JSONObject jsonObject = new JSONObject();
            App app=(App)getApplication();
            UserData userData=app.getUserData();
            try {
                // Without a logged-in user, userid and token are sent as empty strings.
                jsonObject.put("userid", userData==null ? "" : userData.getUserid());
                jsonObject.put("token", userData==null ? "" : userData.getToken());
                jsonObject.put("liveid",liveid);
                jsonObject.put("page", load_page);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The answer is handled in onBespeakResult under syncObject. A failure passes the
            // failure status and message with null data.
            mDisposable = HttpRequest.getInstance().executePost(false,"/api.php?c=Index&a=yuyueDetail", jsonObject,
                    new OnHttpResultListener() {
                        @Override
                        public void onHttpSuccess(int statusCode, String message, String data) {
                            synchronized(syncObject) {
                                onBespeakResult(statusCode, message, data, refresh);
                            }
                        }
                        @Override
                        public void onHttpFail(int statusCode, String message) {
                            synchronized(syncObject) {
                                onBespeakResult(statusCode, message, null, refresh);
                            }
                        }
                    }
            );
        }
    }
    /**处理预约结果*/
    private void onBespeakResult(int statusCode,String message,String data,boolean refresh){
        // 首次进入
        if(isFirst){
            // Applies one page of grid data. First, the loading animation of the first request is
            // removed, whether the answer succeeded or not. On a refresh, the handler clears
            // datalist, reads the info object and rebuilds the header. On every success it appends
            // the list items, updates the adapter and sets curr_page to load_page.
            loadImage.setImageDrawable(null);
            loadImage.setVisibility(View.GONE);
            isFirst=false;
        }

        // Drops answers for a page that is no longer the next one. Example: curr_page 2 with
        // load_page 3 passes. A refresh sets load_page to 1, which passes this check. A dropped
        // answer also skips finishing the indicator below.
        if(load_page!=PAGE_FROM&&load_page!=curr_page+1) return;
        String nickname="",introduction="";
        // -1 keeps the share button hidden unless a refresh reads isshare as 1.
        int isshare=-1;
        if(statusCode==0){
            try{
                String start_time="";
                JSONObject jsonObject=new JSONObject(data);
                // The list is parsed here, before the refresh branch reassigns jsonObject to its
                // info object.
                JSONArray array=new JSONArray(RegHelper.getJSONArrayText(jsonObject,"list"));
                /*刷新数据*/
                if(refresh){
                    // A list that fails to parse throws before this clear, so the items already
                    // shown are kept.
                    datalist.clear();
                    jsonObject=jsonObject.getJSONObject("info");
                    // The server's liveid replaces the intent value. Later page requests, the
                    // booking call and sharing all use it.
                    liveid= RegHelper.getJSONInt(jsonObject,"liveid");
                    video_url=RegHelper.getJSONString(jsonObject,"video_url");
                    video_img=RegHelper.getJSONString(jsonObject,"video_img");
                    nickname =RegHelper.getJSONString(jsonObject,"nickname");
                    start_time=RegHelper.getJSONString(jsonObject,"start_time");
                    introduction =RegHelper.getJSONString(jsonObject,"introduction");
                    booking= RegHelper.getJSONInt(jsonObject,"booking");
                    isshare=RegHelper.getJSONInt(jsonObject,"isshare");
                    booking_nums= RegHelper.getJSONInt(jsonObject,"booking_nums");
                }
                // Each element becomes a LiveInfo appended to datalist. On load-more these items
                // add to the ones already shown.
                for(int i=0;i<array.length();i++){
                    JSONObject json=array.getJSONObject(i);
                    int item_liveid= RegHelper.getJSONInt(json,"liveid");
                    String name=RegHelper.getJSONString(json,"name");
                    int uid=RegHelper.getJSONInt(json,"uid");
                    String item_nickname =RegHelper.getJSONString(json,"nickname");
                    String avater= RegHelper.getJSONString(json,"picurl");
                    String username= RegHelper.getJSONString(json,"username");
                    String cover= RegHelper.getJSONString(json,"frontcover");
                    int viewer_count= RegHelper.getJSONInt(json,"viewer_count");
                    String groupid= RegHelper.getJSONString(json,"groupid");
                    int type= RegHelper.getJSONInt(json,"type");
                    String location= RegHelper.getJSONString(json,"location");
                    String play_url= RegHelper.getJSONString(json,"play_url");
                    String create_time= RegHelper.getJSONString(json,"create_time");
                    String file_id= RegHelper.getJSONString(json,"file_id");
                    String guanchan_number= RegHelper.getJSONString(json,"guanchan_number");
                    int screen_mode= RegHelper.getJSONInt(json,"screen_mode");
                    LiveInfo liveInfo=new LiveInfo(item_liveid,name,uid,username, item_nickname,avater,file_id,cover,
                            viewer_count,groupid,type,location,play_url,create_time,guanchan_number,screen_mode);
                    datalist.add(liveInfo);
                }

            }catch (Exception e){
                e.printStackTrace();
                // A parse failure turns the answer into an error. Null data gives the network
                // message, any other data the JSON message. statusCode -1 then routes to the toast
                // branch below.
                message=getResources().getString(data==null?
                        R.string.network_exception:R.string.json_exception);
                statusCode=-1;
            }
        }
        // 加载完成
        if(refresh) {
            // Runs for both success and failure, so the indicator stops either way.
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }
        if(statusCode==0){
            //设置视图是否显示
            headerFrame.setVisibility(datalist.size()>0 ? View.VISIBLE:View.GONE);
            if(refresh){
                shareText.setVisibility(isshare==1 ? View.VISIBLE:View.GONE);
                nameText.setText(nickname);
                contentText.setText(introduction);
                bespeak1Text.setText(booking_nums+"人预约");
                // With booking 2 the button is left untouched, because the bar that holds it is
                // hidden below.
                if(booking!=2){
                    bespeakBttn.setSelected(booking==1);
                    bespeakBttn.setText(booking==1 ? "取消预约":"预约");
                }

                // With no video URL, the cover image from video_img replaces the player.
                if(TextUtils.isEmpty(video_url)){
                    /*设置直播间默认图片*/
                    videoplayerStandard.setVisibility(View.GONE);
                    pictureImage.setVisibility(View.VISIBLE);
                    TCUtils.showSquarepicWithUrl(BespeakDetailsPage.this, pictureImage, video_img,
                            R.drawable.tencent_video_base_picture);
                }else{
                    // The player is set up only when it is not already playing, so a pull-down
                    // refresh does not interrupt a running video.
                    if(!videoplayerStandard.getPlayStatu()) {
                        pictureImage.setVisibility(View.GONE);
                        videoplayerStandard.setVisibility(View.VISIBLE);
                        videoplayerStandard.setUp(video_url, 0, "");
                        TCUtils.showSquarepicWithUrl(BespeakDetailsPage.this, videoplayerStandard.thumbImageView,
                                video_img, R.drawable.tencent_video_base_picture);
                        //设置回调监听
                        JCVideoPlayer.setJcUserAction(new MyUserActionStandard());
                        // The start icon is shown and starts playback on tap, instead of playing
                        // at once as list mode does.
                        videoplayerStandard.startVideo.setVisibility(View.VISIBLE);
                        videoplayerStandard.startVideo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                videoplayerStandard.startVideo();
                            }
                        });
                    }
                }

                bottomView.setVisibility(booking==2 ? View.GONE:View.VISIBLE);
                bottomFrame.setVisibility(booking==2 ? View.GONE:View.VISIBLE);
            }

            // 初始化、更新直播列表
            if(liveAdapter==null){
                // The adapter is created on the first success. After that it is only notified,
                // since datalist stays the same list object.
                liveAdapter=new LiveAdapter(BespeakDetailsPage.this, datalist);
                wrapGridview.setAdapter(liveAdapter);
            }else{
                liveAdapter.updateAdapter(datalist);
            }

            // After a refresh the page scrolls back to the top.
            if(refresh) scrollView.smoothScrollTo(0,0);
            // Only a successful answer advances curr_page, so the next load-more asks for the page
            // after this one.
            curr_page=load_page;
        }else{
            // Status 2 clears the stored user and opens LoginPage for a result. onActivityResult
            // then reloads the first page after a successful login.
            if(statusCode==2){
                App app=(App)getApplication();
                app.setUserData(null);
                // 跳转到登录界面
                Intent intent=new Intent(BespeakDetailsPage.this,LoginPage.class);
                startActivityForResult(intent,REQUEST_LOGIN);
            }
            // The toast shows for every failure, status 2 included.
            Toast.makeText(BespeakDetailsPage.this,message,Toast.LENGTH_SHORT).show();
        }
    }
    /**获取预约名单数据*/
    private void getAnchorBespeakData(final boolean refresh){
        // 设置网络状态
        networkLayout.setVisibility(RegHelper.isNetwork(BespeakDetailsPage.this) ?
                View.GONE : View.VISIBLE);
        // Loads one page of the booking list. The flow and the shared paging state match
        // getBespeakData, but the endpoint differs and onAnchorBespeakResult handles the answer.
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        // As in grid mode, being offline only stops the indicator and sends nothing.
        if(!RegHelper.isNetwork(BespeakDetailsPage.this)) {
            if(refresh) refreshLayout.finishRefreshing(); else refreshLayout.finishLoadmore();
            return;
        }

        // 首次进入
        if(isFirst){
            AnimationDrawable animDrawable=(AnimationDrawable)getResources()
                    .getDrawable(R.drawable.ic_loading);
            loadImage.setImageDrawable(animDrawable);
            loadImage.setVisibility(View.VISIBLE);
            animDrawable.start();
        }
        synchronized(syncObject) {
            // mDisposable is shared with getBespeakData, so this disposes whichever paging request
            // came last.
            if(mDisposable != null)mDisposable.dispose();
            load_page = refresh ? PAGE_FROM : curr_page + 1;
            JSONObject jsonObject = new JSONObject();
            App app=(App)getApplication();
            UserData userData=app.getUserData();
            try {
                jsonObject.put("userid", userData==null ? "" : userData.getUserid());
                jsonObject.put("token", userData==null ? "" : userData.getToken());
                jsonObject.put("liveid",liveid);
                jsonObject.put("page", load_page);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mDisposable = HttpRequest.getInstance().executePost(false,"/api.php?c=Yuyue&a=fabuDetail", jsonObject,
                    new OnHttpResultListener() {
                        @Override
                        public void onHttpSuccess(int statusCode, String message, String data) {
                            synchronized(syncObject) {
                                onAnchorBespeakResult(statusCode, message, data, refresh);
                            }
                        }
                        @Override
                        public void onHttpFail(int statusCode, String message) {
                            synchronized(syncObject) {
                                onAnchorBespeakResult(statusCode, message, null, refresh);
                            }
                        }
                    }
            );
        }
    }
    /**处理预约名单结果*/
    private void onAnchorBespeakResult(int statusCode, String message, String data, boolean refresh){
        // 首次进入
        if(isFirst){
            // Applies one page of the booking list. On a refresh, header fields are read from the
            // top-level object rather than an info object, and bespeaklist is cleared. Every
            // success appends the users and advances curr_page.
            loadImage.setImageDrawable(null);
            loadImage.setVisibility(View.GONE);
            isFirst=false;
        }

        // Same stale-page check as in onBespeakResult.
        if(load_page!=PAGE_FROM&&load_page!=curr_page+1) return;
        String nickname="",introduction="";
        int isshare=-1;
        if(statusCode==0){
            try{
                String name="",uid="",start_time="";
                JSONObject jsonObject=new JSONObject(data);
                /*刷新数据*/
                if(refresh){
                    // Cleared before the list is parsed, so a malformed list on a refresh leaves
                    // bespeaklist empty or only partly filled.
                    bespeaklist.clear();
                    liveid= RegHelper.getJSONInt(jsonObject,"liveid");
                    name=RegHelper.getJSONString(jsonObject,"name");
                    uid=RegHelper.getJSONString(jsonObject,"uid");
                    video_url=RegHelper.getJSONString(jsonObject,"video_url");
                    video_img=RegHelper.getJSONString(jsonObject,"video_img");
                    nickname =RegHelper.getJSONString(jsonObject,"nickname");
                    start_time=RegHelper.getJSONString(jsonObject,"start_time");
                    introduction =RegHelper.getJSONString(jsonObject,"introduction");
                    isshare=RegHelper.getJSONInt(jsonObject,"isshare");
                    booking_nums= RegHelper.getJSONInt(jsonObject,"booking_nums");
                }

                // Each entry becomes a BespeakObject holding the user id, nickname, avatar URL and
                // grade fields.
                JSONArray array=new JSONArray(RegHelper.getJSONArrayText(jsonObject,"list"));
                for(int i=0;i<array.length();i++){
                    JSONObject json=array.getJSONObject(i);
                    int userid= RegHelper.getJSONInt(json,"userid");
                    String item_nickname =RegHelper.getJSONString(json,"nickname");
                    String picurl= RegHelper.getJSONString(json,"picurl");
                    int userlevel= RegHelper.getJSONInt(json,"userlevel");
                    int usertype= RegHelper.getJSONInt(json,"usertype");
                    int grade= RegHelper.getJSONInt(json,"grade");
                    int gradeicon= RegHelper.getJSONInt(json,"gradeicon");
                    BespeakObject object=new BespeakObject(userid, item_nickname, picurl,
                            userlevel, usertype,grade,gradeicon);
                    bespeaklist.add(object);
                }

            }catch (Exception e){
                e.printStackTrace();
                // Same error mapping as in grid mode: null data gives the network message, other
                // data the JSON message, and the status becomes -1.
                message=getResources().getString(data==null?
                        R.string.network_exception:R.string.json_exception);
                statusCode=-1;
            }
        }
        // 加载完成
        if(refresh) {
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }
        if(statusCode==0){
            //设置视图是否显示
            headerFrame.setVisibility(bespeaklist.size()>0 ? View.VISIBLE:View.GONE);
            if(refresh){
                shareText.setVisibility(isshare==1 ? View.VISIBLE:View.GONE);
                nameText.setText(nickname);
                // In list mode the count goes to bespeakText, the label that onCreate makes
                // visible for comeTye 1.
                bespeakText.setText(booking_nums+"人预约");
                contentText.setText(introduction);

                if(TextUtils.isEmpty(video_url)){
                    /*设置直播间默认图片*/
                    videoplayerStandard.setVisibility(View.GONE);
                    pictureImage.setVisibility(View.VISIBLE);
                    TCUtils.showSquarepicWithUrl(BespeakDetailsPage.this, pictureImage, video_img,
                            R.drawable.tencent_video_base_picture);
                }else{
                    // Unlike grid mode, the player is set up and started at once on every refresh
                    // that has a video URL.
                    pictureImage.setVisibility(View.GONE);
                    videoplayerStandard.setVisibility(View.VISIBLE);
                    videoplayerStandard.setUp(video_url, 0, "");
                    TCUtils.showSquarepicWithUrl(BespeakDetailsPage.this, videoplayerStandard.thumbImageView,
                            video_img, R.drawable.tencent_video_base_picture);
                    //设置回调监听
                    JCVideoPlayer.setJcUserAction(new MyUserActionStandard());
                    videoplayerStandard.startVideo();
                }
            }

            // 初始化、更新预约名单
            if(bespeakAdapter==null){
                // Created once. Later answers only notify the adapter, as bespeaklist stays the
                // same list object.
                bespeakAdapter=new BespeakAdapter(LayoutInflater.from(BespeakDetailsPage.this), bespeaklist);
                wrapListview.setAdapter(bespeakAdapter);
            }else{
                bespeakAdapter.updateAdapter(bespeaklist);
            }

            if(refresh) scrollView.smoothScrollTo(0,0);
            curr_page=load_page;
        }else{
            // Status 2 clears the user and opens LoginPage for a result, as in grid mode.
            if(statusCode==2){
                App app=(App)getApplication();
                app.setUserData(null);
                // 跳转到登录界面
                Intent intent=new Intent(BespeakDetailsPage.this,LoginPage.class);
                startActivityForResult(intent,REQUEST_LOGIN);
            }
            Toast.makeText(BespeakDetailsPage.this,message,Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Back from LoginPage: reloads the first page of the current mode only when login returned
     * RESULT_OK with data. Any other result leaves the page as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            case REQUEST_LOGIN:
                if(resultCode == RESULT_OK&&data!=null){
                    if(comeTye==1){
                        getAnchorBespeakData(true);
                    }else {
                        getBespeakData(true);
                    }
                }
                break;
        }
    }

    /**预约名单*/
    class BespeakAdapter extends BaseAdapter{
        /**
         * Adapter for the booking list. Rows are built from item_bespeak_details_member, and a
         * ViewHolder is kept in each row's tag.
         */
        LayoutInflater  inflater;
        List<BespeakObject>  datalist;
        public BespeakAdapter(LayoutInflater inflater,List<BespeakObject> dataList){
            this.inflater=inflater;
            this.datalist=dataList;
        }
        /**
         * Replaces the list reference and redraws. The activity passes bespeaklist itself, so this
         * works as a plain refresh.
         */
        public void updateAdapter(List<BespeakObject>  dataList){
            this.datalist=dataList;
            this.notifyDataSetChanged();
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
            // The position doubles as the item id.
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when there is none to reuse; a reused row gets its holder
            // back from the tag.
            if(convertView == null){
                convertView = inflater.inflate(R.layout.item_bespeak_details_member, null);
                holder = new ViewHolder();
                holder.userImage=(ImageView)convertView.findViewById(R.id.userImage);
                holder.nameText=(TextView)convertView.findViewById(R.id.nameText);
                holder.gradeFrame=(FrameLayout)convertView.findViewById(R.id.gradeFrame);
                holder.gradeImage=(ImageView)convertView.findViewById(R.id.gradeImage);
                holder.gradeText=(TextView)convertView.findViewById(R.id.gradeText);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            BespeakObject item=datalist.get(position);
            //"头像"
            TCUtils.showCirclepicWithUrl(BespeakDetailsPage.this,holder.userImage,
                    item.picurl, R.drawable.head_photo_default);
            holder.nameText.setText(item.nickname);
            // The badge shows only when the icon lookup gives a resource id above 0. Otherwise the
            // frame is hidden, and a reused row keeps its old badge content hidden inside it.
            holder.gradeFrame.setVisibility(RegHelper.getGradeRectangle212Icon(item.gradeicon)>0 ? View.VISIBLE:View.GONE);
            if(RegHelper.getGradeRectangle212Icon(item.gradeicon)>0) {
                holder.gradeImage.setImageResource(RegHelper.getGradeRectangle212Icon(item.gradeicon));
                holder.gradeText.setText(RegHelper.getGradeRectangle212Values(item.grade));
            }
            return  convertView;
        }
        private class ViewHolder{
            ImageView   userImage;
            TextView    nameText;
            FrameLayout gradeFrame;
            ImageView   gradeImage;
            TextView    gradeText;
        }
    }
    /**实体类*/
    private class BespeakObject{
        /**
         * One booked user as parsed in onAnchorBespeakResult. In BespeakAdapter, gradeicon selects
         * the badge image and grade its label.
         */
        int     userid,userlevel,usertype;
        String  nickname,picurl;
        public int grade;
        public int gradeicon;

        public BespeakObject(int userid, String nickname, String picurl, int userlevel,
                             int usertype, int grade, int gradeicon) {
            this.userid = userid;
            this.nickname = nickname;
            this.picurl = picurl;
            this.userlevel = userlevel;
            this.usertype = usertype;
            this.grade = grade;
            this.gradeicon = gradeicon;
        }
    }
    /**直播精彩列表*/
    class LiveAdapter extends BaseAdapter{
        /**
         * Adapter for the grid of live and replay entries, working on the activity's datalist.
         * Tapping a card opens the entry through setLivePlay.
         */
        Context mContext;
        List<LiveInfo>  datalist;
        public LiveAdapter(Context mContext,List<LiveInfo> dataList){
            this.mContext=mContext;
            this.datalist=dataList;
        }
        public void updateAdapter(List<LiveInfo>  dataList){
            this.datalist=dataList;
            this.notifyDataSetChanged();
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
            ViewHolder holder;
            if(convertView == null){
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_bespeak_details, null);
                holder = new ViewHolder();
                holder.cardView=(CardView)convertView.findViewById(R.id.cardView);
                holder.coverImage=(ImageView)convertView.findViewById(R.id.coverImage);
                holder.liveStatusText=(TextView)convertView.findViewById(R.id.liveStatusText);
                holder.masterText=(TextView)convertView.findViewById(R.id.masterText);
                holder.followTxet=(TextView)convertView.findViewById(R.id.followTxet);
                holder.titleText=(TextView)convertView.findViewById(R.id.titleText);
                // Each card is sized from the screen width at 335/750 wide and 236/750 high, using
                // integer division. Example: widthPixels 1080 gives 1080*335/750 = 482 and
                // 1080*236/750 = 339 pixels.
                holder.cardView.setLayoutParams(new LinearLayout.LayoutParams(widthPixels*335/750, widthPixels*236/750));
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            LiveInfo data=datalist.get(position);
            TCUtils.showSquarepicWithUrl(mContext,holder.coverImage,data.getFrontcover(), R.drawable.tencent_video_base_picture);
            // Type 0 is labelled as live with a watching count; any other type gets the replay
            // label with a watched count.
            holder.liveStatusText.setText(data.getType()==0 ? "直播中":"回放");
            holder.followTxet.setText(data.getViewer_count()+(data.getType()==0 ? "人观看":"人已看"));
            holder.titleText.setText(data.getName());
            // The listener is set on every bind, so a reused card opens the item now at its
            // position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setLivePlay(data);
                }
            });
            return  convertView;
        }
        private class ViewHolder{
            CardView    cardView;
            ImageView   coverImage;
            TextView    liveStatusText;
            TextView    masterText;
            TextView    followTxet;
            TextView    titleText;
        }
    }
    /**直播跳转*/
    private void setLivePlay(LiveInfo item){
        // Opens a grid entry. Type 0 goes to the live player and needs a login; any other type
        // goes to the replay player with the file id. Null items are ignored.
        if(item==null) return;
        // mLastClickTime is updated after every tap, even an ignored one. Example: taps at 0, 600
        // and 1500 ms open only the first, because each gap to the previous tap is under 1000 ms.
        if (0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 1000) {
            if(item.getType()==0){
                // A live entry needs a login. Without one, a toast asks the user to log in and
                // nothing opens.
                if (!App.isAppLogin()) {
                    // 未登录
                    ToastUtils.showShort(R.string.app_login_account);
                    return;
                }
                startLivePlayerActivity(item.getLiveid(), item.getFrontcover(),item.getGroupid(),item.getPlay_url(),item.getScreen_mode());
            }else{
                startLiveReplayActivity(item.getLiveid(), item.getFrontcover(),item.getGroupid(),item.getFile_id(),item.getPlay_url(),item.getScreen_mode());
            }
        }
        mLastClickTime = System.currentTimeMillis();
    }
    /**设置预约(取消预约)*/
    public void setBesData(){
        // Sends the current booking flag for liveid to the booking endpoint while the loading
        // dialog shows. Local state changes only in onBesResult. The request is not stored in
        // mDisposable, so paging requests do not cancel it.
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        JSONObject jsonObject = new JSONObject();
        final App app=(App)getApplication();
        UserData userData=app.getUserData();
        try {
            jsonObject.put("userid", userData==null ? "" : userData.getUserid());
            jsonObject.put("token", userData==null ? "" : userData.getToken());
            jsonObject.put("liveid",liveid);
            // flag carries the state from before the change; the server's answer decides whether
            // it flips.
            jsonObject.put("flag", booking);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false,"/api.php?c=My&a=booking", jsonObject,
                new OnHttpResultListener() {
                    @Override
                    public void onHttpSuccess(int statusCode, String message, String data) {
                        onBesResult(statusCode, message, data,app);
                    }
                    @Override
                    public void onHttpFail(int statusCode, String message) {
                        onBesResult(statusCode,message,null,app);
                    }
                }
        );
    }
    /**提交预约结果*/
    public void onBesResult(int statusCode,String message,String data,App app){
        // Closes the dialog. On status 0 it flips booking between 0 and 1 and moves the count with
        // it. Example: booking 0 with 5 bookings becomes booking 1, the button switches to its
        // cancel text and selected look, and the count becomes 6.
        loadDialog.dismiss();
        if (statusCode == 0) {
            booking=booking==0?1:0;
            bespeakBttn.setSelected(booking==1);
            bespeakBttn.setText(booking==1 ? "取消预约":"预约");
            booking_nums=booking==1 ? booking_nums+1:booking_nums-1;
            bespeak1Text.setText(booking_nums+"人预约");
            // Hands the new state and count to App.
            app.updateBespeakData(liveid,booking,booking_nums);
            doToast(message);
        }else {
            // Status 2 clears the user and opens LoginPage without a request code, so no reload
            // follows the login from here.
            if (statusCode == 2) {
                app.setUserData(null);
                Intent intent = new Intent(BespeakDetailsPage.this, LoginPage.class);
                startActivity(intent);
            }
            doToast(message);
        }
    }

    /**播放器事件回调，记录日志*/
    class MyUserActionStandard implements JCUserActionStandard {
        /**
         * Logs each player event under the tag USER_EVENT, with the first extra argument as the
         * title, the URL and the screen value. Types that match no case log only a fixed text. A
         * new instance is installed whenever the player is set up for a video.
         */
        @Override
        public void onEvent(int type, String url, int screen, Object... objects) {
            switch (type) {
                case JCUserAction.ON_CLICK_START_ICON:
                    LogUtils.i("USER_EVENT", "ON_CLICK_START_ICON" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                case JCUserAction.ON_CLICK_START_ERROR:
                    LogUtils.i("USER_EVENT", "ON_CLICK_START_ERROR" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                case JCUserAction.ON_CLICK_START_AUTO_COMPLETE:
                    LogUtils.i("USER_EVENT", "ON_CLICK_START_AUTO_COMPLETE" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                case JCUserAction.ON_CLICK_PAUSE:
                    LogUtils.i("USER_EVENT", "ON_CLICK_PAUSE" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                case JCUserAction.ON_CLICK_RESUME:
                    LogUtils.i("USER_EVENT", "ON_CLICK_RESUME" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                case JCUserAction.ON_SEEK_POSITION:
                    LogUtils.i("USER_EVENT", "ON_SEEK_POSITION" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                case JCUserAction.ON_AUTO_COMPLETE:
                    LogUtils.i("USER_EVENT", "ON_AUTO_COMPLETE" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                case JCUserAction.ON_ENTER_FULLSCREEN:
                    LogUtils.i("USER_EVENT", "ON_ENTER_FULLSCREEN" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                case JCUserAction.ON_QUIT_FULLSCREEN:
                    LogUtils.i("USER_EVENT", "ON_QUIT_FULLSCREEN" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                case 9:
                    LogUtils.i("USER_EVENT", "ON_ENTER_TINYSCREEN" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                case 10:
                    LogUtils.i("USER_EVENT", "ON_QUIT_TINYSCREEN" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                case 11:
                    LogUtils.i("USER_EVENT", "ON_TOUCH_SCREEN_SEEK_VOLUME" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                case 12:
                    LogUtils.i("USER_EVENT", "ON_TOUCH_SCREEN_SEEK_POSITION" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                case JCUserActionStandard.ON_CLICK_START_THUMB:
                    LogUtils.i("USER_EVENT", "ON_CLICK_START_THUMB" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                case JCUserActionStandard.ON_CLICK_BLANK:
                    LogUtils.i("USER_EVENT", "ON_CLICK_BLANK" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                default:
                    LogUtils.i("USER_EVENT", "unknow");
                    break;
            }
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key marks the result as OK before the normal handling, matching the
        // back button in the title bar.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            setResult(RESULT_OK);
        }
        return super.onKeyDown(keyCode, event);
    }
    class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            // Keeps the grid current while the page is open. A broadcast with a non-zero liveid
            // either removes the matching entries (live_type 1) or sets their viewer count.
            if (action.equals(App.MESSAGE_UPDATE_LIVE_DATA)) {
                int liveid=intent.getIntExtra("liveid",0);
                int viewer_count=intent.getIntExtra("viewer_count",0);
                int live_type=intent.getIntExtra("live_type",0);
                // 0 is the default when the extra is missing, so such broadcasts change nothing.
                if(liveid==0) return;
                if(datalist!=null&&datalist.size()>0){
                    // Walks from the end, so removing an entry does not shift the entries still to
                    // be checked.
                    for(int i=datalist.size()-1;i>=0;i--){
                        LiveInfo liveInfo=datalist.get(i);
                        if(liveid==liveInfo.getLiveid()){
                            if(live_type==1) datalist.remove(liveInfo); else liveInfo.setViewer_count(viewer_count);
                        }
                    }
                    // Redraws the grid if its adapter exists; bespeaklist is not touched.
                    if(liveAdapter!=null) liveAdapter.updateAdapter(datalist);
                }
            }
        }
    }
}
