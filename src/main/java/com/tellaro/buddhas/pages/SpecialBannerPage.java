/*
 * Shows one topic page: a header video with title and description above a grid of live and replay
 * items, loaded page by page from a POST endpoint. Pull-to-refresh and load-more both call
 * getBannerData, which cancels any request still in flight and posts the bannerid and page number;
 * onBannerResult parses the reply, fills the shared datalist and, on a refresh, also sets up and
 * starts the header video. curr_page and load_page track paging, and the syncObject lock keeps
 * request setup, result handling and onDestroy from interleaving. A broadcast receiver updates
 * viewer counts in the same list or drops items from it. A reply code of 2 clears the stored user
 * and opens login, whose OK result triggers a new refresh.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.LiveInfo;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.utils.ToastUtils;
import com.tellaro.buddhas.widget.WrapGridView;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;
import com.tellaro.common.LogUtils;
import com.zallemex.videoplayer.JCUserActionStandard;
import com.zallemex.videoplayer.JCVideoPlayer;
import com.zallemex.videoplayer.JCVideoPlayerStandard;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 *   专题分类
 */
public class SpecialBannerPage extends BaseActivity {

    /**
     * Request code for the login page opened after a reply code of 2; onActivityResult matches it
     * to reload once login returns OK with data.
     */
    private static final int REQUEST_LOGIN  = 1;  //登录


    //appTitle
    TextView appTitle=null;
    TextView shareText=null;

    //内容
    ScrollView scrollView=null;
    TwinklingRefreshLayout refreshLayout=null;
    WrapGridView gridView=null;

    //视频
    JCVideoPlayerStandard videoplayerStandard=null;

    //信息
    TextView nameText=null;
    TextView contentText=null;
    FrameLayout msgFrame=null;
    ImageView loadImage=null;
    LinearLayout networkLayout=null;
    TextView networkBttn=null;


    //数据列表
    List<LiveInfo> datalist=null;
    BannerAdapter mAdapter=null;
    BaseBroadcastReceiver mReceiver=null;


    /**
     * True until the first reply arrives; while set, getBannerData shows the animated loading
     * image and onBannerResult hides it once.
     */
    boolean isFirst=true;
    /**
     * Handle to the request in flight; a new request or onDestroy disposes it, always while
     * holding syncObject.
     */
    Disposable mDisposable;
    /**
     * Lock shared by getBannerData, both HTTP callbacks and onDestroy, so replacing, disposing and
     * handling a request never run at the same time.
     */
    Object syncObject;

    /**
     * First page number sent to the server; load_page and curr_page start one below it, so before
     * any success curr_page is 0 and a load-more asks for page 1.
     */
    int PAGE_FROM       = 1;
    /**
     * Page number of the latest request sent; replies are accepted only while it is the first page
     * or one past curr_page.
     */
    int load_page       = PAGE_FROM-1;
    /**
     * Last page shown successfully; it takes the value of load_page only after a good reply.
     */
    int curr_page       = PAGE_FROM-1;
    int PAGE_SIZE       = 10;

    //专题id
    String bannerid="";
    //专题视频文件
    String video_url="";

    /**
     * Read from the extras; only the value 1 makes the share button visible after a refresh.
     */
    int isshare = -1;

    /**
     * Screen width in pixels, overwritten in onCreate; the adapter sizes each card from it.
     */
    int widthPixels = 1080;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.special_banner_page);
        RegHelper.setStatuBarPage(this,this.findViewById(R.id.statusBarView));

        //基本
        widthPixels = getResources().getDisplayMetrics().widthPixels;
        // The lock and the list must exist before startRefresh at the end of onCreate leads to
        // getBannerData, and before the receiver can touch datalist.
        syncObject=new Object();
        datalist=new ArrayList<>();

        // Registered here and unregistered in onDestroy; it edits datalist when a viewer count
        // changes or an item is to be dropped.
        mReceiver=new BaseBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(App.MESSAGE_UPDATE_LIVE_DATA);
        registerReceiver(mReceiver, intentFilter);

        //获取传参
        final Bundle bundles = getIntent().getExtras();
        // The extras must be present: bannerid goes with every request and is parsed as an int for
        // sharing, while isshare falls back to 0 when absent, which keeps sharing hidden.
        bannerid = bundles.getString("bannerid");
        isshare = bundles.getInt("isshare");

        //返回
        ImageView appBack=(ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        appTitle=(TextView) findViewById(R.id.appTitle);

        //分享
        shareText=(TextView) findViewById(R.id.appRightText);
        shareText.setText("分享");
        shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App app=(App) getApplication();
                UserData userData = app.getUserData();
                // The share call takes the topic id as an int, so bannerid must hold a decimal
                // number here or Integer.valueOf throws NumberFormatException.
                int liveid = Integer.valueOf(bannerid);
                setShareViewShow(userData,0, 8, liveid, "", 0);
            }
        });


        //refreshLayout
        refreshLayout=(TwinklingRefreshLayout) findViewById(R.id.refreshLayout);

        scrollView=(ScrollView) findViewById(R.id.scrollView);
        gridView=(WrapGridView) findViewById(R.id.gridView);
        videoplayerStandard=(JCVideoPlayerStandard) findViewById(R.id.videoplayerStandard);
        nameText=(TextView) findViewById(R.id.nameText);
        contentText=(TextView) findViewById(R.id.contentText);
        msgFrame=(FrameLayout) findViewById(R.id.msgFrame);
        loadImage=(ImageView) findViewById(R.id.loadImage);
        networkLayout=(LinearLayout) findViewById(R.id.networkLayout);
        networkBttn=(TextView) findViewById(R.id.networkBttn);


        //用LoadingHView主要做刷新头
        LoadingHView headerViewes = new LoadingHView(this);
        refreshLayout.setHeaderView(headerViewes);
        refreshLayout.setFloatRefresh(false);  //浮动的刷新

        //用LoadingView主要做加载尾
        LoadingView footerView = new LoadingView(this);
        refreshLayout.setBottomView(footerView);

        // Both gestures go through getBannerData: refresh reloads page 1 together with the header
        // info, and load-more asks for the page after curr_page.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getBannerData(true);
            }
            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                getBannerData(false);
            }
        });

        //networkBttn
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying after a network error reruns the refresh path, which checks
                // connectivity again.
                refreshLayout.startRefresh();
            }
        });


        // Starts the first load through the refresh listener set above.
        refreshLayout.startRefresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops every player when the page leaves the foreground, so the header video does not
        // keep playing behind another screen.
        JCVideoPlayer.releaseAllVideos();
    }

    @Override
    public void onBackPressed() {
        // If the player handles Back it returns true and the activity stays open; otherwise the
        // normal Back handling runs.
        if (JCVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);

        // Disposing under the same lock the callbacks take keeps disposal from interleaving with a
        // reply that is being handled.
        synchronized (syncObject) { //同步
            if (mDisposable!=null) mDisposable.dispose();
        }

        // Drops the player's saved progress for the header video url.
        JCVideoPlayerStandard.clearSavedProgress(this,video_url);

        if (videoplayerStandard!=null) {
            videoplayerStandard.onDestroy();
        }
    }


    /**
     * http获取数据
     * @param isRefresh
     */
    private void getBannerData(final boolean isRefresh){
        // The offline panel shows only when there is no network, and it is given a white
        // background.
        networkLayout.setVisibility(RegHelper.isNetwork(SpecialBannerPage.this)?View.GONE:View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));

        // Without network no request is made; the indicator that started this call is closed so
        // the layout does not stay stuck in refreshing or loading.
        if (!RegHelper.isNetwork(SpecialBannerPage.this)) {
            if (isRefresh)
                refreshLayout.finishRefreshing();
            else
                refreshLayout.finishLoadmore();
            return;
        }

        // Only the first load shows the full loading animation; later loads rely on the header and
        // footer views.
        if (isFirst) {
            AnimationDrawable animationDrawable=(AnimationDrawable)getResources().getDrawable(R.drawable.ic_loading);
            loadImage.setImageDrawable(animationDrawable);
            loadImage.setVisibility(View.VISIBLE);
            animationDrawable.start();
        }

        synchronized (syncObject) { //同步
            // Cancels any earlier request so only the newest one is pending; load_page is then
            // overwritten for it.
            if (mDisposable!=null) mDisposable.dispose();

            // Example: a refresh asks for page 1; after pages 1 and 2 have loaded, curr_page is 2
            // and a load-more asks for page 3.
            load_page = isRefresh?PAGE_FROM:(curr_page+1);
            JSONObject params = new JSONObject();
            App app=(App) getApplication();
            UserData userData = app.getUserData();
            try {
                // Without a logged-in user the userid and token are sent as empty strings rather
                // than left out.
                params.put("userid", userData==null?"":userData.getUserid());
                params.put("token", userData==null?"":userData.getToken());
                params.put("bannerid", bannerid);
                params.put("page", load_page);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Both callbacks take the lock, so a reply is handled only when no newer request is
            // being set up and onDestroy is not disposing.
            mDisposable = HttpRequest.getInstance().executePost(false, "/api.php?c=Index&a=zhuantiBanner", params, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int responseCode, String message, String bodyText) {
                    synchronized (syncObject) { //同步
                        onBannerResult(responseCode, message, bodyText, isRefresh);
                    }
                }
                @Override
                public void onHttpFail(int responseCode, String exmessage) {
                    synchronized (syncObject) { //同步
                        // A failure goes through the same handler with a null body, so the
                        // indicator closing and the message toast apply to it too.
                        onBannerResult(responseCode, exmessage, null, isRefresh);
                    }
                }
            });
        }//同步
    }


    /**
     * Runs under syncObject from both HTTP callbacks. It drops replies unless load_page is page 1
     * or the page right after curr_page, leaving state unchanged; with curr_page 2, only page 1 or
     * page 3 passes. On success a refresh clears datalist and reads the header info, each list
     * entry is appended, and curr_page advances to load_page.
     */
    private void onBannerResult(int responseCode, String exmessage, String bodyText, boolean isRefresh){
        // The first reply, whether used or dropped, ends the initial loading animation.
        if (isFirst) {
            isFirst=false;
            loadImage.setImageDrawable(null);
            loadImage.setVisibility(View.GONE);
        }

        //加载
        if (load_page!=PAGE_FROM && load_page!=(curr_page+1)) return;

        String message=exmessage;
        String title="";
        String content="";

        try {
            // Other codes keep their code and message for the error branch below; code 0 with an
            // empty body leaves the list as it is but still counts as success.
            if (responseCode==0 && !TextUtils.isEmpty(bodyText)) {
                JSONObject jsonObject=new JSONObject(bodyText);

                //专题不加载
                if (isRefresh) {
                    // Only a refresh clears the list and reads the info object; a load-more
                    // appends to what is already shown.
                    datalist.clear();

                    // The info object is required on refresh; getJSONObject throws when it is
                    // missing, and the catch then reports a parse error.
                    JSONObject info = jsonObject.getJSONObject("info");
                    title = RegHelper.getJSONString(info, "title");
                    video_url = RegHelper.getJSONString(info, "video_url");
                    content = RegHelper.getJSONString(info, "video_desc");
                }


                //列表
                final JSONArray array = new JSONArray(RegHelper.getJSONArrayText(jsonObject,"list"));
                // Each list entry becomes a LiveInfo in server order and is added to the end of
                // datalist.
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject obj = array.getJSONObject(i);
                    int liveid          = RegHelper.getJSONInt(obj, "liveid");
                    String name         = RegHelper.getJSONString(obj, "name");
                    int uid             = RegHelper.getJSONInt(obj, "uid");
                    String username     = RegHelper.getJSONString(obj, "username");
                    String nickname     = RegHelper.getJSONString(obj, "nickname");
                    String picurl       = RegHelper.getJSONString(obj, "picurl");
                    String file_id      = RegHelper.getJSONString(obj, "file_id");
                    String frontcover   = RegHelper.getJSONString(obj, "frontcover");
                    int viewer_count    = RegHelper.getJSONInt(obj, "viewer_count");
                    String groupid      = RegHelper.getJSONString(obj, "groupid");
                    int type            = RegHelper.getJSONInt(obj, "type");
                    String location     = RegHelper.getJSONString(obj, "location");
                    String play_url     = RegHelper.getJSONString(obj, "play_url");
                    String create_time  = RegHelper.getJSONString(obj, "create_time");
                    String guanchan_number  = RegHelper.getJSONString(obj, "guanchan_number");
                    int screen_mode     = RegHelper.getJSONInt(obj, "screen_mode");
                    LiveInfo liveInfo   = new LiveInfo(liveid, name, uid, username, nickname, picurl,file_id, frontcover, viewer_count, groupid, type,location, play_url, create_time,guanchan_number,screen_mode);
                    datalist.add(liveInfo);
                }
                // Reports to the layout how many items this page held.
                refreshLayout.finishData(array.length());
                responseCode=0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Entries parsed before the exception are already in datalist, so the adapter is told
            // to redraw them.
            if (mAdapter!=null) mAdapter.notifyDataSetChanged();
            responseCode = -1;
            // A null body selects the network message, a body that failed to parse selects the
            // JSON one.
            message = getResources().getString(bodyText==null?R.string.network_exception:R.string.json_exception);
        }


        // Closes the refresh or load-more indicator on every path that gets past the stale-reply
        // check.
        if (isRefresh)
            refreshLayout.finishRefreshing();
        else
            refreshLayout.finishLoadmore();

        //显示
        if (responseCode==0) {
            App app=(App) getApplication();

            // msgFrame shows only when the list holds at least one item.
            msgFrame.setVisibility(datalist.size()>0?View.VISIBLE:View.GONE);


            if (isRefresh) {
                appTitle.setText(title);

                nameText.setText(title);
                contentText.setText(content);

                // The share button shows only when isshare is 1.
                shareText.setVisibility(isshare==1?View.VISIBLE:View.GONE);

                // The header video is set up and started only on refresh, using the url read from
                // info; a load-more does not touch it.
                videoplayerStandard.setUp(video_url, 0, "");
                TCUtils.showSquarepicWithUrl(this,videoplayerStandard.thumbImageView,"",R.drawable.tencent_video_base_picture);
                JCVideoPlayer.setJcUserAction(new MyUserActionStandard());
                videoplayerStandard.startVideo();
            }


            // The adapter is created once on the first success; later it is handed the same list
            // and notified.
            if (mAdapter==null) {
                mAdapter=new BannerAdapter(this,datalist);
                gridView.setAdapter(mAdapter);
            }
            else
                mAdapter.updateAdapter(datalist);

            // After a refresh the view scrolls back to the top so the new header is in view.
            if (isRefresh) {
                scrollView.smoothScrollTo(0,0);
            }

            // Advancing curr_page only here means a failed load-more asks for the same page next
            // time.
            curr_page = load_page;


        }
        else {
            // Code 2 clears the stored user and opens the login page; the message is still shown
            // as a toast.
            if (responseCode==2) {
                App app=(App) getApplication();
                app.setUserData(null);
                //登录
                Intent intent=new Intent(SpecialBannerPage.this,LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }

            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }





    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_LOGIN: //登录成功
                // Only an OK result with data reloads from page 1; a cancelled login leaves the
                // page as it is.
                if(resultCode == Activity.RESULT_OK && data != null) {
                    refreshLayout.startRefresh();
                }
                break;
        }
    }































    /*******************************************************************************
     * BannerAdapter
     */
    class BannerAdapter extends BaseAdapter{
        /**
         * The adapter holds the same list object as the activity, so changes there appear after
         * notifyDataSetChanged.
         */
        Context mContext;
        List<LiveInfo> datalist;
        public BannerAdapter(Context mContext, List<LiveInfo> datalist) {
            this.mContext=mContext;
            this.datalist=datalist;
        }
        /**
         * Swaps in the given list and redraws; callers in this class pass the activity's own
         * datalist.
         */
        public void updateAdapter(List<LiveInfo> datalist) {
            this.datalist=datalist;
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return datalist.size();
        }
        @Override
        public Object getItem(int i) {
            return datalist.get(i);
        }
        @Override
        public long getItemId(int i) {
            // Item ids are positions, so they shift when the receiver removes an entry.
            return i;
        }
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            BannerAdapter.ViewHolder holder=null;

            // Recycled views reuse their tagged holder; new ones are inflated and have their child
            // views looked up once.
            if (view!=null)
                holder=(BannerAdapter.ViewHolder)view.getTag();
            else {
                holder=new BannerAdapter.ViewHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.item_special_banner, null);
                holder.cardView=(CardView) view.findViewById(R.id.cardView);
                holder.coverImage=(ImageView)view.findViewById(R.id.coverImage);
                holder.liveStatusText=(TextView)view.findViewById(R.id.liveStatusText);
                holder.masterText=(TextView)view.findViewById(R.id.masterText);
                holder.followTxet=(TextView)view.findViewById(R.id.followTxet);
                holder.titleText=(TextView)view.findViewById(R.id.titleText);

                // Card size is width*335/750 by width*236/750 with integer division: on a
                // 1080-pixel screen that is 482 by 339, keeping the same ratio on every width.
                holder.cardView.setLayoutParams(new LinearLayout.LayoutParams(widthPixels*335/750, widthPixels*236/750));

                view.setTag(holder);
            }

            //填充
            final LiveInfo data = datalist.get(position);
            // Every bind sets all fields and the click listener again, since a recycled view still
            // holds the previous item's values.
            TCUtils.showSquarepicWithUrl(SpecialBannerPage.this,holder.coverImage, data.getFrontcover(), R.drawable.tencent_video_base_picture);
            // Type 0 gets the live label and any other type the replay label; the viewer count
            // suffix follows the same split.
            holder.liveStatusText.setText(data.getType()==0?"直播中":"回放");
            holder.masterText.setText(data.getNickname());
            holder.followTxet.setText("" + (data.getViewer_count())+(data.getType()==0?"人观看":"人已看"));
            holder.titleText.setText(data.getName());


            //点击事件
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //直播播放
                    setLivePlay(data);
                }
            });

            return view;
        }


        private class ViewHolder {
            CardView cardView;
            ImageView coverImage;
            TextView liveStatusText;
            TextView masterText;
            TextView followTxet;
            TextView titleText;
        }
    }





    /**
     * Logs every player event under the USER_EVENT tag with its name, the first extra argument as
     * title (empty when there is none), the url and the screen value; it has no other effect.
     */
    class MyUserActionStandard implements JCUserActionStandard {

        @Override
        public void onEvent(int type, String url, int screen, Object... objects) {
            switch (type) {
                case ON_CLICK_START_ICON:
                    LogUtils.i("USER_EVENT", "ON_CLICK_START_ICON" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                case ON_CLICK_START_ERROR:
                    LogUtils.i("USER_EVENT", "ON_CLICK_START_ERROR" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                case ON_CLICK_START_AUTO_COMPLETE:
                    LogUtils.i("USER_EVENT", "ON_CLICK_START_AUTO_COMPLETE" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                case ON_CLICK_PAUSE:
                    LogUtils.i("USER_EVENT", "ON_CLICK_PAUSE" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                case ON_CLICK_RESUME:
                    LogUtils.i("USER_EVENT", "ON_CLICK_RESUME" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                case ON_SEEK_POSITION:
                    LogUtils.i("USER_EVENT", "ON_SEEK_POSITION" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                case ON_AUTO_COMPLETE:
                    LogUtils.i("USER_EVENT", "ON_AUTO_COMPLETE" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                case ON_ENTER_FULLSCREEN:
                    LogUtils.i("USER_EVENT", "ON_ENTER_FULLSCREEN" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                case ON_QUIT_FULLSCREEN:
                    LogUtils.i("USER_EVENT", "ON_QUIT_FULLSCREEN" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                // Codes 9 to 12 are matched by number and logged under the names given in their
                // strings.
                case 9:
                    LogUtils.i("USER_EVENT", "ON_ENTER_TINYSCREEN" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                case 10:
                    LogUtils.i("USER_EVENT", "ON_QUIT_TINYSCREEN" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                case 11:
                    LogUtils.i("USER_EVENT", "ON_TOUCH_SCREEN_SEEK_VOLUME" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                case 12:
                    LogUtils.i("USER_EVENT", "ON_TOUCH_SCREEN_SEEK_POSITION" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                case ON_CLICK_START_THUMB:
                    LogUtils.i("USER_EVENT", "ON_CLICK_START_THUMB" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                case ON_CLICK_BLANK:
                    LogUtils.i("USER_EVENT", "ON_CLICK_BLANK" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
                    break;
                // Any other code is logged without details.
                default:
                    LogUtils.i("USER_EVENT", "unknow");
                    break;
            }
        }
    }


    /**
     * Listens for live data updates while the activity exists and edits datalist in place.
     */
    class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(App.MESSAGE_UPDATE_LIVE_DATA)) {
                final int liveid=intent.getIntExtra("liveid",0);
                final int viewer_count=intent.getIntExtra("viewer_count",0);
                final int live_type=intent.getIntExtra("live_type",0);

                // A liveid of 0, the default when the extra is absent, is ignored, and so is an
                // empty list.
                if (liveid!=0 && datalist!=null && datalist.size()>0) {
                    // Walking from the end lets remove drop every matching entry without skipping
                    // the one after it; live_type 1 removes the item, any other value only sets
                    // its viewer count.
                    for (int i = datalist.size()-1; i >=0 ; i--) {
                        LiveInfo info=datalist.get(i);
                        if (liveid==info.getLiveid()) {
                            if (live_type==1) //移除该项
                                datalist.remove(info);
                            else
                                info.setViewer_count(viewer_count);
                        }
                    }
                    // Redraws after the loop even when no entry matched.
                    mAdapter.updateAdapter(datalist);
                }
            }
        }
    }





    /**
     *
     *  保护操作,防止再次点击
     */
    private long mLastClickTime = 0;
    /**
     * Opens a live item (type 0) with the live player and any other type with the replay screen,
     * passing the item's fields on.
     */
    private void setLivePlay(LiveInfo info) {
        if (info==null) return ;

        // A tap runs only if it is the first or comes more than 1000 ms after the previous tap.
        // Example: taps at T, T+500 and T+1200 open only at T, because each tap moves the
        // timestamp, even an ignored one.
        if (0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 1000) {
            if (info.getType()==0) {  //直播
                // Live items need a logged-in user; without one a message shows and the early
                // return leaves the timestamp unchanged.
                if (!App.isAppLogin()) {
                    ToastUtils.showShort(R.string.app_login_account);
                    return;
                }

                startLivePlayerActivity(info.getLiveid(), info.getFrontcover(), info.getGroupid(), info.getPlay_url(), info.getScreen_mode());
            }
            else {  //回放
                startLiveReplayActivity(info.getLiveid(), info.getFrontcover(), info.getGroupid(), info.getFile_id(), info.getPlay_url(), info.getScreen_mode());
            }
        }
        mLastClickTime = System.currentTimeMillis();
    }

}
