/*
 * Shows one user's profile header and a paged list of that user's posts, each fetched by HTTP POST
 * and bound into a scrolling list with pull-to-refresh and load-more. onCreate reads the target
 * user id from the intent, wires the views and calls startRefresh; the refresh callback then calls
 * setPersonalInformation for the header and getADynamicList for page one. Parsed posts go into
 * datalist, the one list GroupAdapter renders, and every later change edits that list and then
 * calls updateGroupData. Praise, share, report, delete, media playback and broadcasts from other
 * screens all modify entries in place. Sharing runs in two requests: one fetches the share content
 * before the share sheet opens, and one reports success afterwards.
 */
package com.tellaro.buddhas.pages;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.tellaro.buddhas.dialog.DynamicDelDialog;
import com.tellaro.buddhas.dialog.IWillRejoiceDialog;
import com.tellaro.buddhas.dialog.ImageObject;
import com.tellaro.buddhas.dialog.ImageShowDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.ReportDialog;
import com.tellaro.buddhas.dialog.SharePageDialog;
import com.tellaro.buddhas.dialog.TempleReleaseDialog;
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
import com.tellaro.buddhas.widget.MonitorScrollView;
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

import org.json.JSONArray;
import org.json.JSONObject;

/*
优婆塞资料页
 */
public class UpasakaInformationPage extends BaseActivity
{
    /**
     * Translucent title bar; freshBlurPosition sets its alpha from the scroll offset, so it fades
     * in as the header scrolls away.
     */
    LinearLayout titleLayout=null;
    TextView appTitle=null;
    TextView shareText=null;

    /**
     * Scroll container around the header and list; its offset drives the title fade, and it is
     * scrolled back to the top after each successful refresh.
     */
    MonitorScrollView monitorScrollview=null;
    LinearLayout topLayout=null;
    ImageView backImage=null;
    ImageView userImage=null;
    TextView userName=null;
    ImageView gradeImage=null;
    TextView guanchanNum=null;
    TextView autographText=null;
    /**
     * Hosts pull-to-refresh and load-more; its callbacks start the list request, and the result
     * handler ends the matching indicator with finishRefreshing or finishLoadmore.
     */
    TwinklingRefreshLayout refreshLayout=null;
    WrapListView wrapListView=null;
    /**
     * The single backing list for the post rows. GroupAdapter holds the same reference, so the
     * refresh, append, praise, share, delete and broadcast paths all edit it in place and then
     * notify the adapter.
     */
    List<DynamicGroupObject> datalist=null;
    GroupAdapter mAdapter=null;

    /**
     * Empty-state block, made visible only after a successful load leaves datalist with no
     * entries.
     */
    LinearLayout dataLayout = null;
    TextView dataText = null;
    ImageView dataImage = null;

    /**
     * Spinner shown while the profile request is running; onProfitResult clears it whatever the
     * outcome.
     */
    ImageView loadImage = null;
    /**
     * Offline banner, made visible whenever RegHelper.isNetwork reports no connection; its button
     * restarts the refresh.
     */
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    /**
     * Page numbers start at 1. load_page is the page of the request in flight and curr_page is the
     * last page applied; both start at 0, meaning nothing is loaded yet, so the first load-more
     * after a refresh asks for curr_page + 1 = 2.
     */
    int PAGE_FROM = 1;
    int load_page = PAGE_FROM - 1;
    int curr_page = PAGE_FROM - 1;
    /**
     * Sent as pageNum on each list request.
     */
    int PAGE_SIZE = 10;

    /**
     * When false, the next getView call skips rebinding a row's content, updates only its
     * counters, and sets the flag back to true; onPraiseResult clears it before notifying the
     * adapter.
     */
    boolean isPraise = true;

    /**
     * All dialogs are built once in onCreate and reused for every row.
     */
    ImageShowDialog imageDialog = null;
    ReportDialog reportDialog = null;
    LoadingDialog loadDialog = null;

    IWillRejoiceDialog rejoiceDialog = null;
    TempleReleaseDialog releaseDialog = null;
    DynamicDelDialog dynamicDelDialog = null;
    SharePageDialog sharePageDialog = null;

    /**
     * Registered in onCreate and unregistered in onDestroy; it keeps datalist in step with changes
     * made on other screens.
     */
    BaseBroadcastReceiver mReceiver = null;

    /**
     * Debounce timestamp shared by the title share button, the row share buttons and the audio
     * tiles. A click within 1000 ms of the previous click on any of them is ignored. Every click
     * updates the timestamp, even an ignored one, so taps 600 ms apart keep being ignored.
     */
    long lastClick;
    /**
     * Screen width in pixels, replaced in onCreate. Sizes are scaled from a 750-unit-wide design
     * as widthPixels*n/750; for example, a 1080 px screen gives 1080*126/750 = 181 px.
     */
    int widthPixels = 1080;
    /**
     * Header height used by the fade formula; 270 is used only until the first layout pass
     * measures topLayout.
     */
    int topHeight = 270;

    /**
     * Id of the user whose profile is shown; sent as dynamic_userid for the header and as
     * ancthorid for the list.
     */
    String dynamic_userid = "";
    /**
     * statusType and top_type are stored by getShareInfo so the share-success callback can repeat
     * the same values when it reports the share.
     */
    int statusType;
    int top_type;
    /**
     * Read from the intent (getInt yields 0 if the extra is absent); the share report sends it as
     * dynamic_id whenever statusType is not 0.
     */
    int gongyang_id = -1;

    /**
     * Lock held both while a list request is set up and while its result is applied. mDisposable
     * is the list request in flight; it is disposed before a new one starts and in onDestroy.
     */
    Object syncObject = null;
    Disposable mDisposable = null;
    /**
     * The post last passed to getShareInfo; the share-success callback and onShareResult read this
     * field rather than a parameter.
     */
    DynamicGroupObject shareData;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Receiver, dialogs and the scaling width are all set before the first refresh is
        // triggered at the end of this method.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upasaka_information_page);
        RegHelper.setStatuBarPage(this,findViewById(R.id.statusBarView));
        syncObject = new Object();
        datalist = new ArrayList<DynamicGroupObject>();
        mReceiver = new BaseBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.MESSAGE_TOKEN_CHANGED);
        filter.addAction(App.MESSAGE_UDERDATA_DYNAMIC_DATA);
        filter.addAction(App.MESSAGE_NEW_DYNAMIC_DATA);
        // Three actions are registered, but onReceive acts only on MESSAGE_UDERDATA_DYNAMIC_DATA.
        registerReceiver(mReceiver, filter);

        imageDialog = new ImageShowDialog(this);
        reportDialog = new ReportDialog(this);
        loadDialog = new LoadingDialog(this);
        rejoiceDialog = new IWillRejoiceDialog(this);
        releaseDialog = new TempleReleaseDialog(this);
        dynamicDelDialog = new DynamicDelDialog(this);
        sharePageDialog = new SharePageDialog(this);

        DisplayMetrics dm=getResources().getDisplayMetrics();
        widthPixels=dm.widthPixels;

        // getExtras() must be non-null here, so callers have to start this page with extras that
        // include dynamic_userid.
        dynamic_userid=getIntent().getExtras().getString("dynamic_userid");
        gongyang_id=getIntent().getExtras().getInt("gongyang_id");

        titleLayout=(LinearLayout)findViewById(R.id.titleLayout);
        // ARGB value with alpha 0x40 (64 of 255) over black, so the bar is a light dark tint;
        // freshBlurPosition then scales the view's overall alpha on top of this.
        titleLayout.setBackgroundColor(0x40000000);
        ImageView appBack=(ImageView)findViewById(R.id.appBack);
        //返回点击事件
        appBack.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                UpasakaInformationPage.this.finish();
            }
        });

        appTitle=(TextView)findViewById(R.id.appTitle);
        appTitle.setText("个人信息");

        shareText=(TextView)findViewById(R.id.appRightText);
        shareText.setVisibility(View.VISIBLE);
        shareText.setText("分享");

        refreshLayout=(TwinklingRefreshLayout)findViewById(R.id.refreshLayout);
        monitorScrollview=(MonitorScrollView) findViewById(R.id.monitorScrollview);
        topLayout=(LinearLayout)findViewById(R.id.topLayout);
        backImage=(ImageView)findViewById(R.id.backImage);
        userImage=(ImageView)findViewById(R.id.userImage);
        userName=(TextView)findViewById(R.id.userName);
        gradeImage=(ImageView)findViewById(R.id.gradeImage);
        guanchanNum=(TextView)findViewById(R.id.guanchanNum);
        autographText=(TextView)findViewById(R.id.autographText);
        wrapListView=(WrapListView)findViewById(R.id.wrapListView);

        dataLayout = (LinearLayout)findViewById(R.id.dataLayout);
        dataText = (TextView)findViewById(R.id.dataText);
        dataImage = (ImageView)findViewById(R.id.dataImage);

        loadImage = (ImageView)findViewById(R.id.loadImage);
        networkLayout = (LinearLayout)findViewById(R.id.networkLayout);
        networkBttn = (TextView)findViewById(R.id.networkBttn);

        int statusHeight = RegHelper.getStatusBarHeight(this);
        int heightTopbar = getResources().getDimensionPixelSize(R.dimen.headbar_base_height) ;
        // The refresh area begins below the status bar plus the title bar; for example, a 72 px
        // status bar and a 144 px title bar give a 216 px top margin.
        FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.topMargin=statusHeight+heightTopbar; //设置title+状态栏的高度
        refreshLayout.setLayoutParams(layoutParams);

        // Measures the header once after the first layout. The listener removes itself first, so
        // later layout passes do not overwrite topHeight.
        ViewTreeObserver vto = topLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                topLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                topHeight=topLayout.getHeight();
            }
        });

        monitorScrollview.setOnScrollListener(new MonitorScrollView.OnScrollListener()
        {
            @Override
            public void onScroll(int scrollY)
            {
                freshBlurPosition();
            }
        });

        // Refresh reloads both the header and page one; load-more requests only the next page and
        // leaves the header as it is.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter()
        {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout)
            {
                setPersonalInformation();
                getADynamicList(true);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout)
            {
                getADynamicList(false);
            }
        });

        LoadingHView headerView=new LoadingHView(this);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);

        LoadingView bottomView=new LoadingView(this);
        refreshLayout.setBottomView(bottomView);

        // Retry goes through startRefresh, so it reaches the same onRefresh path as a pull
        // gesture.
        networkBttn.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                refreshLayout.startRefresh();
            }
        });

        // Title-bar share: isShare false fetches the share content, statusType 0 and top_type 1
        // make getShareInfo send type 23, and the post passed is whatever shareData currently
        // holds.
        sharePageDialog.setOnItemPageShareListener(new SharePageDialog.OnItemPageShareListener()
        {
            @Override
            public void onItemShareListener(SHARE_MEDIA sharemedia)
            {
                getShareInfo(false, sharemedia,shareData, 0, 1);
            }
        });

        shareText.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the dialog only on the first click or more than 1000 ms after the previous
                // debounced click.
                if( 0==lastClick || ( System.currentTimeMillis()-lastClick) > 1000)
                    sharePageDialog.show();

                lastClick = System.currentTimeMillis();
            }
        });

        // Triggers onRefresh, which starts both the header and first-page requests.
        refreshLayout.startRefresh();
    }

    @Override
    public void onDestroy()
    {
        // Unregisters the receiver registered in onCreate and disposes any list request in flight,
        // so its result does not reach the destroyed views.
        super.onDestroy();
        this.unregisterReceiver(mReceiver);
        if(null != mDisposable)
            mDisposable.dispose();
    }

    /**
     * Alpha is scrollY*2/topHeight, forced to 0 below 0.1, then raised to the 10th power so it
     * stays near 0 until about half the header has scrolled and then rises steeply. With topHeight
     * 270: scrollY 100 gives 0.741 and then about 0.05; scrollY 120 gives 0.889 and then about
     * 0.31; scrollY 135 gives 1.0. Past 135 the value exceeds 1.
     */
    public void freshBlurPosition()
    {
        float alpha=(float)monitorScrollview.getScrollY()*2/(float)topHeight;
        if(alpha<0.1)
            alpha=0;

        if(alpha>0)
            alpha=(float)Math.pow(alpha,10);

        titleLayout.setAlpha(alpha);
        appTitle.setAlpha(alpha);
    }

    /**
     * Shows the offline banner and stops if there is no network; otherwise starts the spinner and
     * posts dynamic_userid. Both callbacks go to onProfitResult, the failure one with null data.
     */
    public void setPersonalInformation()
    {
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if(!RegHelper.isNetwork(this))
            return;

        // The loading drawable has to be started explicitly; onProfitResult removes it again.
        AnimationDrawable ad = (AnimationDrawable)getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(ad);
        loadImage.setVisibility(View.VISIBLE);
        ad.start();

        JSONObject requestData = new JSONObject();
        App app = (App)getApplication();
        UserData userData = app.getUserData();

        try
        {
            requestData.put("dynamic_userid", dynamic_userid);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(true, "/api.php?c=FaxianDynamic&a=userInfo", requestData, new OnHttpResultListener()
        {
            @Override
            public void onHttpSuccess(int ret, String msg, String data)
            {
                onProfitResult(ret, msg, data);
            }

            @Override
            public void onHttpFail(int ret, String msg)
            {
                onProfitResult(ret, msg, null);
            }
        });
    }

    /**
     * Clears the spinner first in every case. On ret 0 it parses the profile fields; a parse
     * exception turns the call into ret -1, with the network message when data is null and the
     * JSON message otherwise. Any failure ends in a toast, and ret 2 also clears the stored user
     * and opens the login page.
     */
    public void onProfitResult(int ret, String msg, String data)
    {
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);
        int auth_type=-1;
        // Defaults apply when fields are missing; auth_type -1 matches neither badge below.
        String picurl="", nickname="", idiograph="", realname="", guanchanno="";
        try
        {
            if(ret==0)
            {
                JSONObject jo = new JSONObject(data);
                realname=RegHelper.getJSONString(jo,"realname");
                nickname=RegHelper.getJSONString(jo,"nickname");
                idiograph=RegHelper.getJSONString(jo,"idiograph");
                picurl=RegHelper.getJSONString(jo,"picurl");
                auth_type=RegHelper.getJSONInt(jo,"auth_type");
                guanchanno=RegHelper.getJSONString(jo,"guanchanno");
            }
        }
        catch(Exception e)
        {
            ret = -1;
            e.printStackTrace();
            msg = getResources().getString(data==null ? R.string.network_exception : R.string.json_exception);
        }

        if(ret==0)
        {
            //显示用户头像
            TCUtils.showCirclepicWithUrl(this,userImage, picurl, R.drawable.head_photo_default);
            userName.setText(realname);

            // The same picture URL is used both as the round avatar and, blurred, as the header
            // background.
            TCUtils.showImageBlurWithUrl(this, backImage, picurl, R.drawable.head_photo_default);
            userName.setText(nickname);

            // Only auth_type 1 and 2 pick a badge; any other value leaves gradeImage showing
            // whatever it had before.
            if(auth_type==1)
            {
                gradeImage.setImageResource(R.drawable.member_auth_realname);
            }
            else if(auth_type==2)
            {
                gradeImage.setImageResource(R.drawable.member_auth_master);
            }

            guanchanNum.setText("观禅号："+guanchanno);

            // An empty or null signature is replaced by placeholder text after the label.
            String tempStr = "个性签名："+(TextUtils.isEmpty(idiograph) ? "暂无个性签名" : idiograph);
            autographText.setText(tempStr);
        }
        else
        {
            if(ret==2)
            {
                App app = (App)getApplication();
                app.setUserData(null);
                Intent intent = new Intent(UpasakaInformationPage.this, LoginPage.class);
                startActivity(intent);
            }

            doToast(msg);
        }
    }

    /**
     * Offline, it ends the indicator that belongs to this call and returns. Otherwise, under
     * syncObject, it cancels any earlier list request, so only the newest one can deliver, then
     * computes load_page and posts the page request. The callbacks hand off to onDynamicListResult
     * while holding the same lock.
     */
    public void getADynamicList(final boolean isRefresh)
    {
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if(!RegHelper.isNetwork(this))
        {
            if (isRefresh) refreshLayout.finishRefreshing();
            else refreshLayout.finishLoadmore();
            return;
        }

        synchronized (syncObject)
        {
            if(null != mDisposable)
                mDisposable.dispose();

            // Refresh always asks for page 1; load-more asks for the page after the last one
            // applied. For example, with curr_page 1, load-more sets load_page 2.
            this.load_page = (isRefresh ? PAGE_FROM : (curr_page + 1));
            JSONObject requestData = new JSONObject();
            App app					= (App)getApplication();
            UserData userData = app.getUserData();

            try
            {
                // A guest sends empty userid and token strings instead of failing.
                requestData.put("userid", (null == userData ? "" : userData.getUserid()));
                requestData.put("token", (null == userData ? "" : userData.getToken()));
                requestData.put("ancthorid", dynamic_userid);
                requestData.put("page", load_page);
                requestData.put("pageNum", PAGE_SIZE);
                // From page two on, the id of datalist's first entry is sent as first_dynamic_id.
                // If datalist is empty at that point, get(0) throws, the catch prints it, and the
                // request goes out without the field.
                if(load_page>PAGE_FROM)
                    requestData.put("first_dynamic_id", datalist.get(0).dynamic_id);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            // Stored so the next call or onDestroy can cancel this request.
            this.mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=FaxianDynamic&a=getDynamicList", requestData, new OnHttpResultListener()
            {
                @Override
                public void onHttpSuccess(int ret, String msg, String data)
                {
                    // Taking the same lock as the setup block keeps a result from being applied
                    // while another request is being prepared.
                    synchronized (syncObject)
                    {
                        onDynamicListResult(ret, msg, data, isRefresh);
                    }
                }

                @Override
                public void onHttpFail(int ret, String msg)
                {
                    synchronized (syncObject)
                    {
                        onDynamicListResult(ret, msg, null, isRefresh);
                    }
                }
            });
        }
    }

    /**
     * Parses one page and merges it into datalist, then ends the indicator, updates the empty
     * state and the adapter, and advances curr_page on success. Responses are ignored unless
     * load_page is page 1 or exactly curr_page + 1; such an early return also skips ending the
     * indicator.
     */
    public void onDynamicListResult(int ret, String msg, String data, boolean isRefresh)
    {
        if(load_page!=PAGE_FROM && load_page!=(curr_page+1))
            return;

        try
        {
            if(ret==0)
            {
                // Entries are collected apart from datalist, so an exception on any entry leaves
                // datalist unchanged: the whole page is dropped and ret becomes -1.
                List<DynamicGroupObject> pageList = new ArrayList<DynamicGroupObject>();

                // Empty data on success yields an empty page; a refresh then clears datalist and
                // the empty state appears.
                if(!TextUtils.isEmpty(data))
                {
                    JSONArray jsa = new JSONArray(data);
                    for(int i=0; i<jsa.length(); i++)
                    {
                        JSONObject jo = jsa.getJSONObject(i);
                        int dynamic_id					= RegHelper.getJSONInt(jo,"faxian_dynamic_id");
                        String dynamic_content	= RegHelper.getJSONString(jo,"content");
                        int uid							= RegHelper.getJSONInt(jo,"uid");
                        int light								= RegHelper.getJSONInt(jo,"avatarLight");
                        String username					= RegHelper.getJSONString(jo,"nickname");
                        String avatar						= RegHelper.getJSONString(jo,"picurl");
                        int pic_type					= RegHelper.getJSONInt(jo,"pic_type");
                        int share_num = RegHelper.getJSONInt(jo,"share_num");
                        int comment_num = RegHelper.getJSONInt(jo,"comment_num");
                        int praise_num = RegHelper.getJSONInt(jo,"praise_num");
                        int is_praise = RegHelper.getJSONInt(jo,"is_praise");
                        String create_time			= RegHelper.getJSONString(jo,"create_time");
                        int grade							= RegHelper.getJSONInt(jo,"user_identification");
                        int update_comment_num	= RegHelper.getJSONInt(jo,"update_comment_num");
                        int redirect_type				= RegHelper.getJSONInt(jo,"redirect_type");
                        String type_name				= RegHelper.getJSONString(jo,"type_name");
                        int temple_id						= RegHelper.getJSONInt(jo,"temple_id");
                        int dynamic_manage			= RegHelper.getJSONInt(jo,"dynamic_manage");
                        int is_stick						= RegHelper.getJSONInt(jo,"is_stick");
                        String type_string				= RegHelper.getJSONString(jo,"type_string");

                        //动态状态值
                        JSONArray ja = new JSONArray(RegHelper.getJSONArrayText(jo,"functionList"));
                        // Each functionList entry becomes one action icon in setStatusMenu; func
                        // selects what its click does.
                        List<FunctionObject> functionList = new ArrayList<FunctionObject>();
                        for(int j=0; j<ja.length(); j++)
                        {
                            JSONObject jot = ja.getJSONObject(j);
                            String item_url = RegHelper.getJSONString(jot, "pic_url");
                            String item_func = RegHelper.getJSONString(jot, "func");

                            FunctionObject fo = new FunctionObject(item_url, item_func);
                            functionList.add(fo);
                        }

                        //动态的图片集合
                        JSONArray jb = new JSONArray(RegHelper.getJSONArrayText(jo,"pic_list"));
                        // Meaning depends on pic_type: image URLs for 0; for 1 and 2, the video
                        // URL then the cover; for 3, the audio URL, cover, title and duration,
                        // read by position in setVideoViewShow and setAudioViewShow.
                        List<String> pic_list = new ArrayList<String>();
                        for(int k=0; k<jb.length(); k++)
                        {
                            String tempurl = jb.getString(k);
                            pic_list.add(tempurl);
                        }

                        //动态的评论列表
                        JSONArray jd = new JSONArray(RegHelper.getJSONArrayText(jo,"commentList"));
                        // Comments already attached to the post; the row shows the "more" link
                        // once four or more are present.
                        List<DynamicChildObject> commentList = new ArrayList<DynamicChildObject>();
                        for(int j=0; j<jd.length(); j++)
                        {
                            JSONObject je = jd.getJSONObject(j);
                            int comment_id = RegHelper.getJSONInt(je,"comment_id");
                            String nick_name = RegHelper.getJSONString(je,"nickname");
                            String picurl = RegHelper.getJSONString(je,"picurl");
                            String time = RegHelper.getJSONString(je,"create_time");
                            String comment_content = RegHelper.getJSONString(je,"content");
                            int tuid = RegHelper.getJSONInt(je,"to_uid");
                            String tto_name = RegHelper.getJSONString(je,"to_name");
                            int iuid = RegHelper.getJSONInt(je,"userid");
                            int iuser_type = RegHelper.getJSONInt(je,"user_identification");
                            int ilight = RegHelper.getJSONInt(je,"avatarLight");

                            DynamicChildObject dco = new DynamicChildObject(comment_id, nick_name, picurl, time, comment_content, tuid, tto_name, iuid, iuser_type, ilight);
                            commentList.add(dco);
                        }

                        // Arguments are positional, so their order must match the
                        // DynamicGroupObject constructor exactly.
                        DynamicGroupObject dgo = new DynamicGroupObject(dynamic_id, dynamic_content, uid, light, username, avatar, pic_type, pic_list, functionList, share_num, comment_num, praise_num,
                                is_praise, update_comment_num, create_time, grade, redirect_type, temple_id, type_name, commentList, dynamic_manage, is_stick, type_string);
                        pageList.add(dgo);
                    }

                    // Passes this page's item count to the refresh layout; it is skipped when data
                    // is empty.
                    refreshLayout.finishData(jsa.length());
                }

                // Refresh replaces the list and load-more appends, both only after the whole page
                // has parsed.
                if(isRefresh)
                    datalist.clear();
                datalist.addAll(pageList);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            ret = -1;
            msg = getResources().getString(data==null ? R.string.network_exception : R.string.json_exception);
        }

        // The indicator is ended on success, on failure and on parse errors alike, unlike on the
        // stale-response return at the top.
        if(isRefresh)
            refreshLayout.finishRefreshing();
        else
            refreshLayout.finishLoadmore();

        if(ret == 0)
        {
            // The empty state is updated only on success, so a failed load keeps whatever rows and
            // state were showing.
            dataLayout.setVisibility((datalist.size() > 0 ? View.GONE : View.VISIBLE));
            dataImage.setBackgroundResource(R.drawable.ic_no_follow);
            dataText.setText("哎呀，空空如也\n你可以试着逛一下别的页面啦！");

            // The adapter is created once around datalist; later results only notify it, since the
            // list reference does not change.
            if(mAdapter==null)
            {
                mAdapter=new GroupAdapter(LayoutInflater.from(this), datalist);
                wrapListView.setAdapter(mAdapter);
            }
            else
                mAdapter.updateGroupData(datalist);

            //网络请求成功并数据刷新后 scrollview滚动到顶点
            if(isRefresh)
                monitorScrollview.smoothScrollTo(0, 0);

            // curr_page advances only on success. A failed load-more at curr_page 2 leaves it at
            // 2, so the next load-more asks for page 3 again.
            curr_page = load_page;
        }
        else
        {
            // ret 2 here clears the stored user without a toast or a login redirect; other
            // failures show the message.
            if(ret == 2)
            {
                App app = (App)getApplication();
                app.setUserData(null);
            }
            else
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Binds each post into an item_dynamic_group row, reusing views through ViewHolder tags.
     * mCollapsedStatus keeps each position's expand state for ExpandableTextView across recycling.
     */
    class GroupAdapter extends BaseAdapter
    {
        LayoutInflater inflater=null;
        List<DynamicGroupObject> grouplist=null;
        private SparseBooleanArray mCollapsedStatus;

        public GroupAdapter(LayoutInflater inflater, List<DynamicGroupObject> grouplist)
        {
            this.inflater=inflater;
            this.grouplist=grouplist;
            mCollapsedStatus = new SparseBooleanArray();
        }

        /**
         * Callers pass datalist itself, so in practice this just re-renders the current entries.
         */
        public void updateGroupData(List<DynamicGroupObject> grouplist)
        {
            this.grouplist=grouplist;
            this.notifyDataSetChanged();
        }

        public int getCount()
        {
            return grouplist.size();
        }

        public Object getItem(int pos)
        {
            return null;
        }

        public long getItemId(int pos)
        {
            return 0;
        }

        /**
         * Binds in two phases: the content (avatar, text, media, action icons, comments) unless
         * isPraise is false, then the counters and all click listeners every time, because a
         * recycled view may belong to a different post.
         */
        public View getView(int pos, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;

            if(convertView==null)
            {
                holder=new ViewHolder();

                convertView=inflater.inflate(R.layout.item_dynamic_group, null);
                holder.headPortraitView = (HeadPortraitView)convertView.findViewById(R.id.headPortraitView);
                holder.nameText=(TextView)convertView.findViewById(R.id.nameText);
                holder.gradeImage=(ImageView)convertView.findViewById(R.id.gradeImage);
                holder.statusText=(TextView)convertView.findViewById(R.id.statusText);
                holder.reportText=(TextView)convertView.findViewById(R.id.reportText);
                holder.timeText=(TextView)convertView.findViewById(R.id.timeText);

                holder.expand_text_view=(ExpandableTextView)convertView.findViewById(R.id.expand_text_view);

                holder.videoCardView=(CardView)convertView.findViewById(R.id.videoCardView);
                holder.videoCoverImage=(ImageView)convertView.findViewById(R.id.videoCoverImage);
                holder.picGridview=(WrapGridView)convertView.findViewById(R.id.picGridview);

                holder.audioFrame = (FrameLayout)convertView.findViewById(R.id.audioFrame);
                holder.music_userImage = (ImageView)convertView.findViewById(R.id.music_userImage);
                holder.music_nameText = (TextView)convertView.findViewById(R.id.music_nameText);
                holder.music_timeText = (TextView)convertView.findViewById(R.id.music_timeText);
                holder.music_playText = (TextView)convertView.findViewById(R.id.music_playText);

                holder.menuWrapLayout=(WrapLinearLayout)convertView.findViewById(R.id.menuWrapLayout);

                holder.shareLayout=(LinearLayout)convertView.findViewById(R.id.shareLayout);
                holder.shareText=(TextView)convertView.findViewById(R.id.shareText);
                holder.shareNumText=(TextView)convertView.findViewById(R.id.shareNumText);
                holder.praiseLayout=(LinearLayout)convertView.findViewById(R.id.praiseLayout);
                holder.praiseImage=(ImageView)convertView.findViewById(R.id.praiseImage);
                holder.praiseText=(TextView)convertView.findViewById(R.id.praiseText);
                holder.praiseNumText=(TextView)convertView.findViewById(R.id.praiseNumText);
                holder.commentLayout=(LinearLayout)convertView.findViewById(R.id.commentLayout);
                holder.commentText=(TextView)convertView.findViewById(R.id.commentText);
                holder.commentNumText=(TextView)convertView.findViewById(R.id.commentNumText);
                holder.msgNum=(TextView) convertView.findViewById(R.id.msgNum);
                holder.wrapListview=(WrapListView)convertView.findViewById(R.id.wrapListview);
                holder.childMText=(TextView)convertView.findViewById(R.id.childMText);
                holder.bottomLayout=(LinearLayout)convertView.findViewById(R.id.bottomLayout);
                holder.commentView=(View)convertView.findViewById(R.id.commentView);

                convertView.setTag(holder);
            }
            else
            {
                holder=(ViewHolder)convertView.getTag();
            }

            // Final so every listener created below captures this row's post rather than the
            // recycled view's earlier one.
            final DynamicGroupObject groupData=grouplist.get(pos);

            //点赞刷新后跳过一次内容重绑，只更新计数
            if(isPraise)
            {
                holder.headPortraitView.setBackdropShow(false);
                holder.headPortraitView.setImageCover(groupData.avatarLight==1 ? true : false);
                TCUtils.showCirclepicWithUrl(UpasakaInformationPage.this, holder.headPortraitView.userImage, groupData.picurl, R.drawable.head_photo_default);

                holder.nameText.setText(groupData.nickname);
                holder.statusText.setText(groupData.type_name);

                // getMemberRole returns a drawable id for the role; a value of 0 or less means no
                // badge, and the view is hidden.
                holder.gradeImage.setVisibility(((RegHelper.getMemberRole(groupData.user_identification))>0 ? View.VISIBLE : View.GONE));
                if((RegHelper.getMemberRole(groupData.user_identification))>0)
                    holder.gradeImage.setImageResource(RegHelper.getMemberRole(groupData.user_identification));

                holder.timeText.setText(groupData.create_time);

                holder.expand_text_view.setVisibility((TextUtils.isEmpty(groupData.content) ? View.GONE: View.VISIBLE));
                // Passing mCollapsedStatus and the position lets the expandable text restore that
                // row's expanded or collapsed state.
                holder.expand_text_view.setText(groupData.content, mCollapsedStatus, pos);

                // pic_type 0 shows the image grid, 1 and 2 the video card, and 3 the audio tile;
                // any other value hides all three. Each branch below hides its block again when
                // pic_list is empty.
                holder.videoCardView.setVisibility(groupData.pic_type==1||groupData.pic_type==2 ? View.VISIBLE : View.GONE);
                holder.audioFrame.setVisibility(groupData.pic_type==3 ? View.VISIBLE : View.GONE);
                holder.picGridview.setVisibility(groupData.pic_type==0 ? View.VISIBLE : View.GONE);

                if(groupData.pic_type==0)
                {
                    holder.picGridview.setVisibility((groupData.pic_list.size()>0?View.VISIBLE : View.GONE));
                    if(groupData.pic_list.size()>0)
                    {
                        // Column count and width must be set before the adapter fills the grid.
                        setPicViewShow(holder.picGridview, groupData);

                        DynamicImageAdapter dynamicImage=new DynamicImageAdapter(UpasakaInformationPage.this, groupData);
                        holder.picGridview.setAdapter(dynamicImage);

                        // Tapping an image opens the full-screen viewer at that image's position.
                        dynamicImage.setOnConvertViewListener(new DynamicImageAdapter.OnConvertViewListener()
                        {
                            public void onConvertView(DynamicGroupObject mGrouo, int position)
                            {
                                setItemPicClick(mGrouo, position);
                            }
                        });
                    }
                }
                else if(groupData.pic_type==1||groupData.pic_type==2)
                {
                    holder.videoCardView.setVisibility(groupData.pic_list.size()>0?View.VISIBLE : View.GONE);
                    if(groupData.pic_list.size()>0)
                        setVideoViewShow(holder.videoCoverImage,groupData);
                }
                else if(groupData.pic_type==3)
                {
                    holder.audioFrame.setVisibility(groupData.pic_list.size()>0?View.VISIBLE : View.GONE);
                    if(groupData.pic_list.size()>0)
                        setAudioViewShow(holder.music_userImage,holder.music_nameText,holder.music_timeText,holder.audioFrame,groupData);
                }

                holder.menuWrapLayout.setVisibility((groupData.functionList.size()>0?View.VISIBLE : View.GONE));
                if(groupData.functionList.size()>0)
                    setStatusMenu(holder.menuWrapLayout, groupData);

                holder.commentView.setVisibility(groupData.commentList.size() > 0 ? View.VISIBLE : View.GONE);
                holder.bottomLayout.setVisibility(groupData.commentList.size() > 0 ? View.VISIBLE : View.GONE);
                // A new comment adapter is built on every content bind, so the row always shows
                // the current commentList.
                DynamicChildAdapter childAdapter=new DynamicChildAdapter(UpasakaInformationPage.this, null, 3, groupData);
                holder.wrapListview.setAdapter(childAdapter);
            }
            else
                isPraise = true;

            // Counts are displayed in parentheses, for example "(12)"; these update even when the
            // content bind was skipped.
            holder.praiseImage.setSelected(groupData.is_praise == 1);
            holder.shareNumText.setText("("+groupData.share_num+")");
            holder.praiseNumText.setText("("+groupData.praise_num+")");
            holder.commentNumText.setText("("+groupData.comment_num+")");

            // The "more comments" link appears once four or more comments are loaded; the unread
            // badge shows update_comment_num when it is above 0.
            holder.childMText.setVisibility(groupData.commentList.size() >= 4 ? View.VISIBLE : View.GONE);
            holder.msgNum.setVisibility(groupData.update_comment_num > 0 ? View.VISIBLE : View.GONE);
            holder.msgNum.setText(String.valueOf(groupData.update_comment_num));

            // Records two analytics events and then requires login before opening the report
            // dialog for this post.
            holder.reportText.setOnClickListener(new OnClickListener()
            {
                public void onClick(View arg0)
                {
                    AppUtils.onUmengEvent(UpasakaInformationPage.this, "buddhist_exchange_report");
                    onUmentEvent("report_enter");
                    App app = (App)getApplication();
                    UserData userData = app.getUserData();
                    if(null == userData)
                    {
                        Intent intent = new Intent(UpasakaInformationPage.this, LoginPage.class);
                        startActivity(intent);
                        return;
                    }

                    reportDialog.setReporteData(groupData.dynamic_id, 0);
                    reportDialog.show();
                }
            });

            holder.wrapListview.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View view, int posi, long id)
                {
                    setNextPage(groupData);
                }
            });

            // Item share replaces the dialog's listener from onCreate with one bound to this post
            // (statusType 0, top_type 0, so type 16). That listener stays in place for every later
            // show of the dialog.
            holder.shareLayout.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    UpasakaInformationPage.this.onUmentEvent("share");

                    if (0 == lastClick || (System.currentTimeMillis() - lastClick) > 1000)
                    {
                        sharePageDialog.setOnItemPageShareListener(new SharePageDialog.OnItemPageShareListener()
                        {
                            @Override
                            public void onItemShareListener(SHARE_MEDIA sharemedia)
                            {
                                getShareInfo(false, sharemedia, groupData, 0, 0);
                            }
                        });

                        sharePageDialog.show();
                    }

                    lastClick = System.currentTimeMillis();
                }
            });

            // Praise requires login; the request and the list update happen in setPraiseData and
            // onPraiseResult.
            holder.praiseLayout.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    UpasakaInformationPage.this.onUmentEvent("fabulous");

                    App app = (App)getApplication();
                    UserData userData = app.getUserData();
                    if(null == userData)
                    {
                        Intent intent = new Intent(UpasakaInformationPage.this, LoginPage.class);
                        startActivity(intent);
                        return;
                    }

                    setPraiseData(groupData);
                }
            });

            holder.commentLayout.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    UpasakaInformationPage.this.onUmentEvent("comment");
                    setNextPage(groupData);
                }
            });

            // Requires login, then routes by redirect_type: 1 opens the temple page with
            // temple_id, 2 the anchor page with uid, 3 the member page with uid; any other value
            // does nothing.
            holder.headPortraitView.userImage.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    App app = (App)getApplication();
                    UserData userData = app.getUserData();
                    if(null == userData)
                    {
                        Intent intent = new Intent(UpasakaInformationPage.this, LoginPage.class);
                        startActivity(intent);
                        return;
                    }

                    if(groupData.redirect_type==1)
                    {
                        Intent intent=new Intent(UpasakaInformationPage.this,BuddhismDeatilsPage.class);
                        intent.putExtra("tid",groupData.temple_id);
                        startActivity(intent);
                    }
                    else if(groupData.redirect_type==2)
                    {
                        Intent intent=new Intent(UpasakaInformationPage.this,HomeAnchorPage.class);
                        intent.putExtra("serverUserId",groupData.uid);
                        startActivity(intent);
                    }
                    else if(groupData.redirect_type==3)
                    {
                        Intent intent=new Intent(UpasakaInformationPage.this,HomeMemberPage.class);
                        intent.putExtra("serverUserId",groupData.uid);
                        startActivity(intent);
                    }
                }
            });

            holder.childMText.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    setNextPage(groupData);
                }
            });

            holder.expand_text_view.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    setNextPage(groupData);
                }
            });

            // A tap anywhere else on the row opens the post detail, the same target as the comment
            // area and the text.
            convertView.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setNextPage(groupData);
                }
            });

            return convertView;
        }

        /**
         * Caches the row's child views so getView looks them up only when a row is first inflated.
         */
        private class ViewHolder
        {
            HeadPortraitView headPortraitView;
            TextView nameText;
            ImageView gradeImage;
            TextView statusText;
            TextView reportText;
            TextView timeText;

            ExpandableTextView expand_text_view;

            CardView videoCardView;
            ImageView videoCoverImage;
            WrapGridView picGridview;

            FrameLayout audioFrame;
            ImageView music_userImage;
            TextView music_nameText;
            TextView music_timeText;
            TextView music_playText;

            WrapLinearLayout menuWrapLayout;

            LinearLayout shareLayout;
            TextView shareText;
            TextView shareNumText;
            LinearLayout praiseLayout;
            ImageView praiseImage;
            TextView praiseText;
            TextView praiseNumText;
            LinearLayout commentLayout;
            TextView commentText;
            TextView commentNumText;
            TextView msgNum;
            WrapListView wrapListview;
            TextView childMText;
            LinearLayout bottomLayout;
            View commentView;
        }
    }

    /**
     * Rebuilds the action icon strip from functionList, one ImageView per entry. Clicks require
     * login: "suixiAction" starts the eligibility check, "applyAction" opens the sign-up page, and
     * any other func does nothing.
     */
    private void setStatusMenu(WrapLinearLayout wrapLayout, final DynamicGroupObject groupData)
    {
        wrapLayout.removeAllViews();

        // Icons are 126 by 48 design units; on a 1080 px screen that is 181 by 69 px. One params
        // object is shared by every icon in the strip.
        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(widthPixels*126/750 ,widthPixels*48/750);
        for(int i=0; i<groupData.functionList.size(); i++)
        {
            final FunctionObject data = groupData.functionList.get(i);

            ImageView item_img=new ImageView(this);
            item_img.setLayoutParams(layoutParams);
            TCUtils.showSquarepicWithUrlFit(UpasakaInformationPage.this, item_img, data.pic_url, R.drawable.item_base_transparent);

            wrapLayout.addView(item_img);

            //wrap-item的点击事件
            item_img.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    App app = (App)getApplication();
                    UserData userData = app.getUserData();
                    if(null == userData)
                    {
                        Intent intent = new Intent(UpasakaInformationPage.this, LoginPage.class);
                        startActivity(intent);
                        return;
                    }

                    if(data.func.equals("suixiAction"))
                    {
                        // The analytics event carries the post author's nickname as its title
                        // attribute.
                        AppUtils.onUmengEvent(UpasakaInformationPage.this, "temple_details_rejoice", "title", groupData.nickname);
                        WhetherOrNotGongYang(groupData.temple_id, groupData.dynamic_id);
                    }
                    else if(data.func.equals("applyAction"))
                    {
                        AppUtils.onUmengEvent(UpasakaInformationPage.this, "temple_details_sign_up", "title", groupData.nickname);
                        Intent intent=new Intent(UpasakaInformationPage.this,IWantSignPage.class);
                        intent.putExtra("faxian_dynamic_id",groupData.dynamic_id);
                        intent.putExtra("temple_id",groupData.temple_id);
                        startActivity( intent);
                    }
                }
            });
        }
    }

    /**
     * Guests are sent to login; signed-in users open the post detail, with fixed templeType 0 and
     * dynamic_type 1 extras.
     */
    public void setNextPage(DynamicGroupObject groupData)
    {
        App app = (App)getApplication();
        UserData userData = app.getUserData();
        if(null == userData)
        {
            Intent intent = new Intent(UpasakaInformationPage.this, LoginPage.class);
            startActivity(intent);
        }
        else
        {
            Intent intent=new Intent(UpasakaInformationPage.this,DiscoverDynamicDetails.class);
            intent.putExtra("faxian_dynamic_id",groupData.dynamic_id);
            intent.putExtra("templeType",0);
            intent.putExtra("dynamic_type",1);
            startActivity(intent);
        }
    }

    /**
     * Sets a touch listener and the grid shape. The listener returns false, so the grid still
     * handles item clicks, and every touch release also calls setNextPage.
     */
    private void setPicViewShow(WrapGridView wrapGridview, final DynamicGroupObject groupData)
    {
        wrapGridview.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    setNextPage(groupData);
                }

                return false;
            }
        });

        // Two or four pictures give 2 columns in a grid 466/750 of the screen wide (671 px at
        // 1080); one picture gives a single column and any other count gives 3 columns, both at
        // full width.
        if(groupData.pic_list.size()==2 || groupData.pic_list.size()==4)
        {
            wrapGridview.setNumColumns(2);
            LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(widthPixels*466/750 ,ViewGroup.LayoutParams.WRAP_CONTENT);
            wrapGridview.setLayoutParams(layoutParams);
        }
        else
        {
            wrapGridview.setNumColumns((groupData.pic_list.size() != 1 ? 3 : 1));
            LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT ,ViewGroup.LayoutParams.WRAP_CONTENT);
            wrapGridview.setLayoutParams(layoutParams);
        }
    }

    /**
     * Asks for storage read and write permissions. Once granted, it opens the viewer on every
     * picture of the post starting at the tapped position; otherwise it shows a toast.
     */
    private void setItemPicClick(final DynamicGroupObject groupData, final int position)
    {
        final String[] permissions = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
        UpasakaInformationPage.this.requestRuntimePermission(permissions, new PermissionListener()
        {
            @Override
            public void onGranted()
            {
                List<ImageObject> list=new ArrayList<ImageObject>();
                for(int i=0; i<groupData.pic_list.size(); i++)
                {
                    ImageObject io=new ImageObject(groupData.pic_list.get(i), false, true);
                    list.add(io);
                }

                imageDialog.setDataList(list, position, 0);
                imageDialog.show();
            }

            @Override
            public void onDenied(List<String> deniedPermissions)
            {
                Toast.makeText(UpasakaInformationPage.this, "请打开读写权限", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //播放视频
    private void setVideoViewShow(ImageView videoCoverImage,final DynamicGroupObject groupData)
    {
        // pic_list[0] is the video URL and pic_list[1] the cover; a missing entry stays an empty
        // string.
        String imgUrl="", videoUrl="";
        for(int i=0; i<groupData.pic_list.size(); i++)
        {
            if(i==0)
                videoUrl = groupData.pic_list.get(i);
            else if(i==1)
                imgUrl = groupData.pic_list.get(i);
        }

        // The cover is 464 by 348 design units, 668 by 501 px on a 1080 px screen.
        FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams((widthPixels*464/750),(widthPixels*348/750));
        videoCoverImage.setLayoutParams(layoutParams);
        TCUtils.showSquarepicWithUrl(this, videoCoverImage, imgUrl, R.drawable.tencent_video_base_picture);

        // The intent is built at bind time, so a tap plays the URLs from the most recent bind of
        // this view.
        final Intent intent=new Intent(this,SimpleVideoPage.class);
        intent.putExtra("video_url", videoUrl);
        intent.putExtra("video_cover_url", imgUrl);
        videoCoverImage.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                startActivity(intent);
            }
        });
    }

    private void setAudioViewShow(ImageView music_userImage,TextView music_nameText,TextView music_timeText, FrameLayout audioFrame, final DynamicGroupObject groupData)
    {
        String dynamicContent = groupData.content;
        // Reads positions 0 to 3 as audio URL, cover, title and duration; later entries are
        // ignored and missing ones stay empty.
        String imgUrl="", fileUrl="", fileText="", fileTime="";
        for(int i=0; i<groupData.pic_list.size(); i++)
        {
            if(i==0)
                fileUrl = groupData.pic_list.get(i);
            else if(i==1)
                imgUrl = groupData.pic_list.get(i);
            else if (i==2)
                fileText = groupData.pic_list.get(i);
            else if (i==3)
                fileTime = groupData.pic_list.get(i);
        }

        TCUtils.showSquarepicWithUrl(this, music_userImage, imgUrl, R.drawable.tencent_video_base_picture);
        music_nameText.setText(fileText);
        music_timeText.setText(fileTime);

        final Intent intent=new Intent(this,WavePlayActivity.class);
        intent.putExtra("pic_url", imgUrl);
        intent.putExtra("audio_url", fileUrl);
        intent.putExtra("audio_text",fileText);
        intent.putExtra("audio_time",fileTime);
        intent.putExtra("audio_content", dynamicContent);
        intent.putExtra("dynamic_id",groupData.dynamic_id);
        intent.putExtra("audio_type", 1);
        audioFrame.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // Uses the shared lastClick debounce, so rapid taps start the player only once.
                if( 0==lastClick || ( System.currentTimeMillis()-lastClick) > 1000)
                    startActivity(intent);

                lastClick = System.currentTimeMillis();
            }
        });
    }

    //是否申请功德，进而随喜功德
    private void WhetherOrNotGongYang(final int temple_id, final int dynamic_id)
    {
        // Checks with the server whether this temple accepts an offering (type 2) and opens the
        // rejoice dialog if so. userData is read without a null check; its caller in setStatusMenu
        // has already required login.
        if(!RegHelper.isNetwork(UpasakaInformationPage.this))
        {
            Toast.makeText(UpasakaInformationPage.this, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        JSONObject requestData = new JSONObject();
        App app = (App)getApplication();
        UserData userData = app.getUserData();

        try
        {
            requestData.put("userid", userData.getUserid());
            requestData.put("token", userData.getToken());
            requestData.put("temple_id", temple_id);
            requestData.put("type", 2);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=Faxian&a=isCanGongyang", requestData, new OnHttpResultListener()
        {
            @Override
            public void onHttpSuccess(int ret, String msg, String data)
            {
                onWhetherResult(ret, msg, data, temple_id, dynamic_id);
            }

            @Override
            public void onHttpFail(int ret, String msg)
            {
                onWhetherResult(ret, msg, null, temple_id, dynamic_id);
            }
        });
    }

    /**
     * Always dismisses the loading dialog. On ret 0 it opens the rejoice dialog with input range
     * (1, 0) and the temple and post ids; ret 2 clears the user and opens login, and every failure
     * shows the message.
     */
    private void onWhetherResult(int ret, String msg, String data, int temple_id, int dynamic_id)
    {
        loadDialog.dismiss();
        if(ret==0)
        {
            rejoiceDialog.setInputRange(1, 0);
            rejoiceDialog.setRejoiceData(temple_id, dynamic_id);
            rejoiceDialog.show();
        }
        else
        {
            if(ret == 2)
            {
                App app = (App)getApplication();
                app.setUserData(null);
                Intent intent = new Intent(UpasakaInformationPage.this, LoginPage.class);
                startActivity(intent);
            }
            Toast.makeText(UpasakaInformationPage.this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Always sends praise 1 for the post, with empty credentials for a guest, and there is no
     * network check here; onPraiseResult applies the returned count.
     */
    public void setPraiseData(final DynamicGroupObject groupData)
    {
        loadDialog.show();

        JSONObject requestData = new JSONObject();
        final App app = (App)getApplication();
        UserData userData = app.getUserData();

        try
        {
            requestData.put("userid", (null==userData ? "" : userData.getUserid()));
            requestData.put("token", (null==userData ? "" : userData.getToken()));
            requestData.put("faxian_dynamic_id", groupData.dynamic_id);
            requestData.put("praise", 1);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=FaxianDynamic&a=praiseDynamic", requestData, new OnHttpResultListener()
        {
            @Override
            public void onHttpSuccess(int ret, String msg, String data)
            {
                onPraiseResult(ret, msg, data, app, groupData);
            }

            @Override
            public void onHttpFail(int ret, String msg)
            {
                onPraiseResult(ret, msg, null, app, groupData);
            }
        });
    }

    /**
     * On ret 0 it reads the new total from "num". If the post was not yet praised, it shows the
     * server message, sets isPraise false so the next bind skips the content, marks matching
     * entries praised with the new count, passes each to DynamicUtils, and refreshes. If the post
     * was already praised, it only shows a toast and returns.
     */
    public void onPraiseResult(int ret, String msg, String data, App app, DynamicGroupObject groupData)
    {
        loadDialog.dismiss();
        int count = 0;
        if(ret == 0)
        {
            try
            {
                if(!TextUtils.isEmpty(data))
                {
                    JSONObject jo = new JSONObject(data);
                    count = RegHelper.getJSONInt(jo,"num");
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                ret = -1;
                msg = getResources().getString(groupData==null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if(ret == 0)
        {
            if(groupData.is_praise==0)
            {
                Toast.makeText(UpasakaInformationPage.this, msg, Toast.LENGTH_SHORT).show();
                isPraise = false;
            }
            else
            {
                Toast.makeText(UpasakaInformationPage.this, "您已赞过该动态", Toast.LENGTH_SHORT).show();
                return;
            }

            for(DynamicGroupObject go : datalist)
            {
                if(go.dynamic_id == groupData.dynamic_id)
                {
                    // Only reached when is_praise was 0, so this sets it to 1; praise_num becomes
                    // the server's count, 0 if the field was absent.
                    go.is_praise = (go.is_praise==0 ? 1 : 0);
                    go.praise_num = count;
                    DynamicUtils.setUpdateCommentList(app, 0, go);
                }
            }

            mAdapter.updateGroupData(datalist);
        }
        else
        {
            if(ret == 2)
            {
                app.setUserData(null);
                Intent intent = new Intent(UpasakaInformationPage.this, LoginPage.class);
                startActivity(intent);
            }

            Toast.makeText(UpasakaInformationPage.this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks the network, shows a deleting message, and posts the post id with type 0;
     * onDeleteResult applies the outcome.
     */
    private void getDelDyNamic(final DynamicGroupObject groupData)
    {
        if(!RegHelper.isNetwork(UpasakaInformationPage.this))
        {
            Toast.makeText(UpasakaInformationPage.this, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        loadDialog.setLoadingMsg("删除中...");
        loadDialog.show();

        JSONObject requestData = new JSONObject();
        final App app = (App)getApplication();
        UserData userData = app.getUserData();

        try
        {
            requestData.put("userid", (null==userData ? "" : userData.getUserid()));
            requestData.put("token", (null==userData ? "" : userData.getToken()));
            requestData.put("faxian_dynamic_id", groupData.dynamic_id);
            requestData.put("type", 0);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(true, "/api.php?c=FaxianDynamic&a=deleteDynamic", requestData, new OnHttpResultListener()
        {
            @Override
            public void onHttpSuccess(int ret, String msg, String data)
            {
                onDeleteResult(ret, msg, data, app, groupData);
            }

            @Override
            public void onHttpFail(int ret, String msg)
            {
                onDeleteResult(ret, msg, null, app, groupData);
            }
        });
    }

    /**
     * On success it shows the server message, removes the post from datalist, refreshes the rows,
     * and passes the post to DynamicUtils with type 1. On failure it toasts the message and, for
     * ret 2, clears the user and opens login.
     */
    private void onDeleteResult(int ret, String msg, String data, App app, DynamicGroupObject groupData)
    {
        loadDialog.dismiss();
        if(ret == 0)
        {
            Toast.makeText(UpasakaInformationPage.this, msg, Toast.LENGTH_SHORT).show();

            for(int i=0; i<datalist.size(); i++)
            {
                DynamicGroupObject dgo = datalist.get(i);
                if(dgo.dynamic_id==groupData.dynamic_id)
                    datalist.remove(groupData);
            }

            mAdapter.updateGroupData(datalist);

            DynamicUtils.setUpdateCommentList(app, 1, groupData);
        }
        else
        {
            if(ret == 2)
            {
                app.setUserData(null);
                Intent intent = new Intent(UpasakaInformationPage.this, LoginPage.class);
                startActivity(intent);
            }

            Toast.makeText(UpasakaInformationPage.this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    //接收动态数据更新
    class BaseBroadcastReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context cont, Intent intent)
        {
            if(intent.getAction().equals(App.MESSAGE_UDERDATA_DYNAMIC_DATA))
            {
                if(datalist==null || datalist.size()<=0)
                    return;

                int dynamic_id = intent.getExtras().getInt("faxian_dynamic_id");
                int updateType = intent.getExtras().getInt("updateType");
                if(updateType==1)
                {
                    // Walking from the end keeps the indices of entries not yet visited valid when
                    // one is removed.
                    for(int i=datalist.size()-1; i>=0; i--)
                    {
                        DynamicGroupObject go = datalist.get(i);
                        if(go.dynamic_id == dynamic_id)
                            datalist.remove(go);
                    }

                    if(mAdapter!=null)
                        mAdapter.updateGroupData(datalist);

                    return;
                }

                // A parse failure before the loop leaves every entry unchanged; the exception is
                // only printed.
                try
                {
                    String dynamicJson = intent.getExtras().getString("dynamicJson");
                    JSONObject jo = new JSONObject(dynamicJson);
                    int shareNums = RegHelper.getJSONInt(jo,"shareNums");
                    int praiseNums = RegHelper.getJSONInt(jo,"praiseNums");
                    int praiseState = RegHelper.getJSONInt(jo,"praiseState");
                    int commentNums = RegHelper.getJSONInt(jo,"commentNums");
                    List<DynamicChildObject> commentList = DynamicUtils.getUpdateCommentList(jo);


                    for(DynamicGroupObject go : datalist)
                    {
                        if(go.dynamic_id == dynamic_id)
                        {
                            go.share_num = shareNums;
                            go.praise_num = praiseNums;
                            go.is_praise = praiseState;
                            go.comment_num = commentNums;
                            go.update_comment_num = 0;
                            go.commentList = commentList;
                        }
                    }

                    if(mAdapter!=null)
                        mAdapter.updateGroupData(datalist);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    //以下分享--------------------------------------

    private String mShareTitle ="";
    private String mShareDescription = "";
    private UMImage mShareImage = null;
    private String mShareUrl = "";

    /**
     * Share-sheet callbacks. Success shows a toast and then calls getShareInfo with isShare true
     * and the stored shareData, statusType and top_type to report the share. Error and cancel only
     * show a toast; onStart does nothing.
     */
    private UMShareListener umShareListener = new UMShareListener()
    {
        @Override
        public void onResult(SHARE_MEDIA share_media)
        {//分享成功的回调
            Toast.makeText(UpasakaInformationPage.this, " 分享成功", Toast.LENGTH_SHORT).show();

             getShareInfo(true, share_media, shareData, statusType, top_type);
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable)
        {//分享失败的回调
            String cause = (throwable!=null ? " 分享失败啦\n" + throwable.getMessage() :" 分享失败啦");
            Toast.makeText(UpasakaInformationPage.this, cause, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media)
        {//分享取消的回调
            Toast.makeText(UpasakaInformationPage.this, " 分享取消了", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onStart(SHARE_MEDIA share_media)
        {

        }
    };

    // 获取分享数据的方法
    private void getShareInfo(final boolean isShare, final SHARE_MEDIA share_media, DynamicGroupObject shareData, final int statusType, int top_type)
    {
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        this.shareData = shareData;
        this.statusType = statusType;
        this.top_type = top_type;

        final App app = (App)getApplication();
        final UserData userData = app.getUserData();
        JSONObject requestData = new JSONObject();
        try
        {
            requestData.put("userid", null==userData ? "" : userData.getUserid());
            requestData.put("ancthorid", "");
            if(top_type==1)
                requestData.put("type", 23);
            else
                requestData.put("type", statusType==0 ? 16 : 21);
            // With statusType 0 and no shareData, dynamic_id is sent empty. Any other statusType
            // uses the gongyang_id passed in the intent.
            requestData.put("dynamic_id", statusType==0 ? (null==shareData ? "" : shareData.dynamic_id) : gongyang_id);
            requestData.put("file_id", "");
            requestData.put("is_success", (isShare ? 1 : 0));
            // The platform enum is converted by RegHelper into the value the server expects.
            requestData.put("shareto", RegHelper.getShareMeidia(share_media));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(true, "/api.php?c=Share&a=fenxiang", requestData, new OnHttpResultListener()
        {
            @Override
            public void onHttpSuccess(int ret, String msg, String data)
            {
                onShareResult(ret, msg, data, isShare, share_media, statusType, app);
            }

            @Override
            public void onHttpFail(int ret, String msg)
            {
                onShareResult(ret, msg, null, isShare, share_media, statusType, app);
            }
        });
    }

    /**
     * On the fetch phase it builds a web link with the returned title, description, icon and URL,
     * then opens the share action for the chosen platform with umShareListener as the callback. On
     * the report phase with statusType 0 and a stored post, it sets that post's share_num to the
     * returned num and refreshes. Failures show a toast.
     */
    private void onShareResult(int ret, String msg, String data, boolean isShare, SHARE_MEDIA share_media, int statusType, App app)
    {
        loadDialog.dismiss();
        String icon = "";
        int num = 0;
        if(ret==0)
        {
            try
            {
                JSONObject jo = new JSONObject(data);
                if(isShare)
                    num = RegHelper.getJSONInt(jo,"num");
                else
                {
                    mShareTitle=RegHelper.getJSONString(jo,"title");
                    mShareDescription=RegHelper.getJSONString(jo,"description");
                    icon= RegHelper.getJSONString(jo,"icon");
                    mShareUrl=RegHelper.getJSONString(jo,"weburl");
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                ret = -1;
                msg = getResources().getString(data==null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if(ret==0)
        {
            if(!isShare)
            {
                mShareImage =new UMImage(UpasakaInformationPage.this, icon);
                UMWeb web = new UMWeb(mShareUrl);
                web.setTitle(mShareTitle);
                web.setThumb(mShareImage);
                web.setDescription(mShareDescription);

                new ShareAction(UpasakaInformationPage.this)
                        .withText(mShareTitle)
                        .withMedia(mShareImage)
                        .withMedia(web)
                        .setPlatform(share_media)
                        .setCallback(umShareListener)
                        .share();
            }
            else if(statusType == 0 && null != shareData)
            {
                for(DynamicGroupObject go : datalist)
                {
                    if(go.dynamic_id == shareData.dynamic_id)
                    {
                        go.share_num = num;
                        DynamicUtils.setUpdateCommentList(app, 0, go);
                    }
                }

                mAdapter.updateGroupData(datalist);
            }
        }
        else
            Toast.makeText(UpasakaInformationPage.this, msg, Toast.LENGTH_SHORT).show();
    }
    /**
     * Passes activity results on to UMShareAPI so the share library receives results from the
     * screens it opened.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        LogUtils.d("result", "onActivityResult");
    }


    //运行时权限申请
    private PermissionListener mListener;
    /**
     * Keeps only the permissions not yet granted. If none remain, it calls onGranted at once;
     * otherwise it asks the system with request code 1 and onRequestPermissionsResult delivers the
     * answer.
     */
    public void requestRuntimePermission(String[] permissions, PermissionListener listener)
    {
        mListener = listener;
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions)
        {
            if (ContextCompat.checkSelfPermission(UpasakaInformationPage.this, permission) != PackageManager.PERMISSION_GRANTED)
            {
                permissionList.add(permission);
            }
        }
        if (!permissionList.isEmpty())
        {
            ActivityCompat.requestPermissions(UpasakaInformationPage.this, permissionList.toArray(new String[permissionList.size()]), 1);
        }
        else
        {
            mListener.onGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only request code 1. An empty grantResults array, which arrives when the request
        // is interrupted, triggers neither callback. Otherwise onGranted fires only if every
        // permission was granted, and onDenied receives the denied names.
        if (requestCode == 1)
        {
            if (grantResults.length > 0)
            {
                List<String> deniedPermissions = new ArrayList<>();
                for (int i=0; i<grantResults.length; i++)
                {
                    int grantResult = grantResults[i];
                    String permission = permissions[i];
                    if (grantResult != PackageManager.PERMISSION_GRANTED)
                        deniedPermissions.add(permission);
                }

                if (deniedPermissions.isEmpty())
                {
                    if(mListener!=null)
                        mListener.onGranted();
                }
                else
                {
                    if(mListener!=null)
                        mListener.onDenied(deniedPermissions);
                }
            }
        }
    }


    /**
     * Logs an analytics event named with the "buddhist_exchange_" prefix plus the given value, for
     * example "buddhist_exchange_share", with a fixed title attribute.
     */
    public void onUmentEvent(String values)
    {
        AppUtils.onUmengEvent(UpasakaInformationPage.this, "buddhist_exchange_"+values, "title", "全部");
    }
}
