/*
 * Shows one discovery post with its author header, media (pictures, video or audio), counters,
 * action menu and a paged comment list. The pull-to-refresh layout drives getDynamicData: a
 * refresh asks for page PAGE_FROM and rebuilds the header, pictures, menu and comments, while
 * load-more asks for the next page and appends only comments. Comment, praise, delete, share and
 * rejoice actions each post a JSON body with the stored user id and token. On success they set
 * isDynamicChanged and most of them restart the refresh, so the header and the list reload. On
 * leaving, setDetailsBack passes the latest counts and comments to DynamicUtils, and a broadcast
 * receiver applies updates made elsewhere to this same post. Several result handlers treat error
 * code 2 by clearing the stored user, and most of them then open the login page.
 */
package com.tellaro.buddhas.pages;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.tellaro.buddhas.dialog.InheritDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.ReportDialog;
import com.tellaro.buddhas.dialog.SharePageDialog;
import com.tellaro.buddhas.dialog.ShareSupportRejoiceDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.DynamicChildObject;
import com.tellaro.buddhas.tools.DynamicGroupObject;
import com.tellaro.buddhas.tools.FunctionObject;
import com.tellaro.buddhas.tools.InvalidSettingsProblem;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.DynamicUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.ExpandableTextView;
import com.tellaro.buddhas.widget.HeadPortraitView;
import com.tellaro.buddhas.widget.WrapGridView;
import com.tellaro.buddhas.widget.WrapLinearLayout;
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

/**
 * Activity for a single post. It reads the extras faxian_dynamic_id, templeType and an optional
 * dynamic_type that defaults to 0, and it fetches everything else from the server.
 */
public class DiscoverDynamicDetails extends BaseActivity {

    /**
     * Request code used when a page load returns errno 2. onActivityResult refreshes only if the
     * login page returns RESULT_OK with the boolean extra login set to true.
     */
    private  static final int REQUEST_LOGIN=1;
    /**
     * Request code checked in onActivityResult: a RESULT_OK result carrying the boolean extra
     * report set to true triggers a refresh.
     */
    private  static final int DYNAMIC_REPORT=2;

    /**
     * Request code for the audio page. Any return under this code refreshes the post, whatever the
     * result code.
     */
    private static final int DYNAMIC_MUSIC_PLAY=3;

    /**
     * Timestamp shared by the share label, share layout, send button and audio frame. A click acts
     * only when lastClick is 0 or more than 1000 ms old, and every click, even an ignored one,
     * resets it. Example: clicks at 0, 600 and 1300 ms, with the first acting: the click at 1300
     * is only 700 ms after the click at 600, so it is ignored too.
     */
    long lastClick;

    TextView shareText=null;
    LinearLayout dataLayout=null;
    TextView dataText=null;
    ImageView loadImage=null;
    ImageView dataImage=null;
    LinearLayout networkLayout=null;
    TextView networkBttn=null;

    LoadingDialog loadDialog=null;

    LinearLayout shareLayout=null;
    TextView shareNum=null;
    FrameLayout commentFrame=null;
    TextView appreciateNum=null;
    LinearLayout praiseLayout=null;
    TextView commentNum=null;

    TextView msgNum=null;
    LinearLayout inputMsgLayout=null;
    EditText inputMsgEdit=null;
    Button sendBttn=null;

    ListView listView=null;
    View bottomView=null;

    /**
     * Media strings of the post from pic_list. For picType 0 they are image URLs, for video index
     * 0 is the video and index 1 the cover, and for audio indexes 0 to 3 follow setAudioViewShow.
     */
    List<String> pricList=null;
    DynamicItemAdapter itemAdapter=null;
    /**
     * A single list instance is kept for the whole activity. The adapter, setDetailsBack and the
     * receiver all use this same object, so it is cleared and refilled, never replaced.
     */
    List<DynamicChildObject> commentlist=null;
    List<FunctionObject> functionlist=null;

    TwinklingRefreshLayout freshLayout=null;
    /**
     * Paging state. load_page is the page of the request in flight and curr_page the last page
     * applied; both start at PAGE_FROM-1 (0), so a load-more before any success asks for page 1.
     */
    int PAGE_FROM=1,load_page=PAGE_FROM-1,curr_page=PAGE_FROM-1,PAGE_SIZE=10;

    /**
     * Lock that guards mDisposable and the page fields, both when a request is issued and when its
     * result is applied.
     */
    Object syncObject=null;
    /**
     * Handle of the latest page request. It is disposed before a new request starts and in
     * onDestroy.
     */
    Disposable mDisposable=null;

    /**
     * Share content filled from the share-info response and used to build the UMWeb card in
     * onShareResult.
     */
    private String mShareTitle="",mShareDescription="";
    private UMImage mShareImage=null;
    private String mShareUrl="";

    /**
     * Starts as the intent extra and is overwritten with the server's faxian_dynamic_id on each
     * refresh. It is sent with every request and used to filter broadcasts.
     */
    int dynamic_id=0;
    /**
     * Avatar taps open profile pages only when this is 1, except for commenters flagged as anchors
     * in the adapter.
     */
    int templeType=-1;
    /**
     * When 1, the report label is always shown and the delete label's visibility is left unchanged
     * by addHeaderView.
     */
    int dynamic_type=-1;

    /**
     * Both come from the server on refresh. They keep -1 and 0 until the first successful load.
     */
    int temple_id=-1;
    int uid=0;

    ReportDialog reportDialog=null;

    InheritDialog inheritDialog=null;
    IWillRejoiceDialog rejoiceDialog=null;
    ImageShowDialog imageDialog=null;
    CurrencyDialog chongzhiDialog=null;
    ShareSupportRejoiceDialog shareDialog=null;
    SharePageDialog sharePageDialog=null;

    BaseBroadcastReceiver mReceiver=null;
    App appDefault=null;

    /**
     * Replaced in onCreate by the real screen width. Sizes elsewhere are this width times design
     * units over 750.
     */
    int widthPixels=1080;
    /**
     * Set when this screen changed the post or the server reports updated comments. setDetailsBack
     * publishes nothing while it is false.
     */
    boolean isDynamicChanged=false;
    /**
     * Filled from a successful rejoice submit. getShareInfo sends it instead of dynamic_id when
     * the status type is 1.
     */
    int gongyang_id=-1;

    /**
     * Callback for the share library. On success it reports completion to the server with the
     * status type that started the share, then refreshes so the share count reloads.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(DiscoverDynamicDetails.this, " 分享成功", Toast.LENGTH_SHORT).show();
            // statusType was stored by the getShareInfo call that launched this share, so the
            // completion report uses the same type.
            getShareInfo(true, platform, statusType);

            isDynamicChanged=true;
            freshLayout.startRefresh();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            // The throwable's message, when present, is added on a new line after the failure
            // text.
            String erroMsg = " 分享失败啦";
            if (t != null) {
                erroMsg += "\n" + t.getMessage();
            }
            Toast.makeText(DiscoverDynamicDetails.this, erroMsg, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(DiscoverDynamicDetails.this, " 分享取消了", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onStart(SHARE_MEDIA platform) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resize mode lets the bottom comment bar move above the keyboard, and the keyboard stays
        // hidden when the page opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.discover_dynamic_details);
        InvalidSettingsProblem.assistActivity(DiscoverDynamicDetails.this);
        isDynamicChanged=false;
        appDefault=(App)getApplication();

        InvalidSettingsProblem.assistActivity(DiscoverDynamicDetails.this);
        RegHelper.setStatuBarPage(DiscoverDynamicDetails.this, findViewById(R.id.statusBarView));

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        widthPixels=metrics.widthPixels;

        // The receiver is registered here and unregistered in onDestroy; it reacts only to
        // post-update broadcasts.
        mReceiver=new BaseBroadcastReceiver();
        IntentFilter filter=new IntentFilter();
        filter.addAction(App.MESSAGE_UDERDATA_DYNAMIC_DATA);
        registerReceiver(mReceiver, filter);

        // getExtras() must not be null. A missing faxian_dynamic_id or templeType reads as 0.
        dynamic_id=getIntent().getExtras().getInt("faxian_dynamic_id");
        templeType=getIntent().getExtras().getInt("templeType");
        dynamic_type=getIntent().getExtras().getInt("dynamic_type",0);
        rejoiceDialog =new IWillRejoiceDialog(DiscoverDynamicDetails.this);
        // The lock and the lists below must exist before startRefresh further down, because that
        // call leads into getDynamicData and onDynamicListResult.
        syncObject=new Object();

        commentlist=new ArrayList<DynamicChildObject>();
        functionlist=new ArrayList<FunctionObject>();

        pricList=new ArrayList<String>();
        imageDialog=new ImageShowDialog(DiscoverDynamicDetails.this);
        loadDialog=new LoadingDialog(DiscoverDynamicDetails.this);
        inheritDialog=new InheritDialog(DiscoverDynamicDetails.this);
        chongzhiDialog=new CurrencyDialog(DiscoverDynamicDetails.this);
        reportDialog=new ReportDialog(DiscoverDynamicDetails.this);
        shareDialog=new ShareSupportRejoiceDialog(DiscoverDynamicDetails.this);
        sharePageDialog=new SharePageDialog(DiscoverDynamicDetails.this);

        ImageView backImage=(ImageView)findViewById(R.id.appBack);
        // Back arrow: hides the keyboard, publishes changes with type 0 and finishes, the same as
        // the hardware back key in onKeyDown.
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                setDetailsBack(0);
                finish();
            }
        });

        TextView titleText=(TextView)findViewById(R.id.appTitle);
        titleText.setText("信息详情");

        shareText=(TextView)findViewById(R.id.appRightText);
        shareText.setText("分享");

        dataLayout=(LinearLayout)findViewById(R.id.dataLayout);
        dataText=(TextView)findViewById(R.id.dataText);
        dataImage=(ImageView)findViewById(R.id.dataImage);
        loadImage=(ImageView)findViewById(R.id.loadImage);

        networkLayout=(LinearLayout) findViewById(R.id.networkLayout);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.page_base_bg));
        networkBttn=(TextView)findViewById(R.id.networkBttn);
        freshLayout=(TwinklingRefreshLayout)findViewById(R.id.freshLayout);

        listView=(ListView)findViewById(R.id.listView);
        bottomView=(View)findViewById(R.id.bottomView);
        inputMsgLayout=(LinearLayout)findViewById(R.id.inputMsgLayout);
        inputMsgEdit=(EditText)findViewById(R.id.inputMsgEdit);
        sendBttn=(Button)findViewById(R.id.sendBttn);

        // The comment bar and bottom spacer stay hidden until the first successful refresh shows
        // them.
        bottomView.setVisibility(View.GONE);
        inputMsgLayout.setVisibility(View.GONE);

        // Sharing from the page dialog uses status type 0, which asks for share content about the
        // post itself.
        sharePageDialog.setOnItemPageShareListener(new SharePageDialog.OnItemPageShareListener() {
            @Override
            public void onItemShareListener(SHARE_MEDIA media) {
                getShareInfo(false,media,0);
            }
        });

        // Debounced through the shared lastClick timestamp.
        shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (0==lastClick || System.currentTimeMillis()-lastClick > 1000){
                    sharePageDialog.show();
                }
                lastClick = System.currentTimeMillis();
            }
        });

        // Refresh reloads page PAGE_FROM together with the header; load-more requests curr_page+1
        // and only appends comments.
        freshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getDynamicData(true);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getDynamicData(false);
            }
        });

        LoadingHView headerView=new LoadingHView(DiscoverDynamicDetails.this);
        freshLayout.setHeaderView(headerView);
        freshLayout.setFloatRefresh(false);
        // Triggers onRefresh, which performs the first load of the post.
        freshLayout.startRefresh();

        LoadingView footerView=new LoadingView(DiscoverDynamicDetails.this);
        freshLayout.setBottomView(footerView);

        // Confirming the rejoice dialog submits the templeId, name, amount and post id it returns.
        rejoiceDialog.setOnRejoiceListener(new IWillRejoiceDialog.OnRejoiceListener() {
            @Override
            public void onRejoiceListener(int templeId, String realname, String amount, int dynamicId) {
                setRejoiceData(templeId, realname, amount,  dynamicId);
            }
        });

        // Shown after a successful rejoice. Choosing a platform fetches share content with status
        // type 1 (about gongyang_id), and SMS is ignored.
        shareDialog.setImageView(R.drawable.image_visit_success_share);
        shareDialog.setShareVisitClickListener(new ShareSupportRejoiceDialog.OnVisitShareListener() {
            @Override
            public void onVisitListener(SHARE_MEDIA platform) {
                if(platform == SHARE_MEDIA.SMS){
                    return;
                }
                getShareInfo(false,platform,1);
            }
        });

        // Top-up dialog shown when a rejoice submit returns errno 3. The positive button opens
        // VoucherCenterPage and the negative button only dismisses.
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
                Intent intent=new Intent(DiscoverDynamicDetails.this,VoucherCenterPage.class);
                startActivity(intent);
            }
        });

        // Retry button on the offline overlay; it restarts the refresh, and getDynamicData checks
        // connectivity again.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                freshLayout.startRefresh();
            }
        });

        // Either the IME Done action or an Enter key-down sends the comment. Returning false
        // leaves the default editor handling in place.
        inputMsgEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event!=null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)){
                    sendMsgData();
                }
                return false;
            }
        });

        // Send is debounced with the same lastClick shared by the share controls.
        sendBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (0==lastClick || System.currentTimeMillis()-lastClick > 1000){
                    sendMsgData();
                }
                lastClick = System.currentTimeMillis();
            }
        });
    }

    /**
     * Unregisters the receiver registered in onCreate and disposes the pending page request
     * handle.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        if (null!=mDisposable){
            mDisposable.dispose();
        }
    }

    /**
     * Publishes this post's state to other screens through DynamicUtils.setUpdateCommentList. The
     * type is 0 when leaving and 1 after deletion. It does nothing unless isDynamicChanged is set.
     */
    private void setDetailsBack(int type) {
        if (!isDynamicChanged){
            return;
        }

        App appDefault=(App)getApplication();
        DynamicGroupObject item=new DynamicGroupObject();
        item.setDynamic_id(dynamic_id);
        // These counts come from the last addHeaderView call. The broadcast receiver updates only
        // the labels, not these fields.
        item.setShare_num(shareNums);
        item.setPraise_num(praiseNums);
        item.setIs_praise(praiseState);

        item.setComment_num(commentNums);
        // Passes the live comment list object, not a copy made here.
        item.setCommentList(commentlist);
        DynamicUtils.setUpdateCommentList(appDefault,type,item);
    }

    /**
     * Header views are looked up once, when addHeaderView first inflates the header, and rebound
     * on later refreshes.
     */
    View headerView=null;
    HeadPortraitView headPortraitView=null;
    ImageView gradeImage=null;
    TextView nameText=null;
    LinearLayout statusLinear=null;
    TextView follow_suitText=null;
    TextView enrollText=null;
    TextView statusText=null;
    TextView reportText=null;
    TextView delText=null;
    TextView timeText=null;
    TextView warningText=null;
    TextView allText=null;
    View lineView=null;
    View commentView=null;
    ExpandableTextView expand_text_view=null;
    /**
     * Collapse state handed to ExpandableTextView under position 0.
     */
    SparseBooleanArray mCollapsedStatus=null;
    TextView incomeText=null;
    WrapLinearLayout menuWrapLayout=null;

    CardView videoCardView=null;
    ImageView videoCoverImage=null;

    WrapGridView picGridview=null;

    FrameLayout musicFrame=null;
    ImageView music_userImage=null;
    TextView music_nameText=null;
    TextView music_timeText=null;
    TextView music_playText=null;

    /**
     * Last counts and praise state from the server, read by setDetailsBack.
     */
    int shareNums=0,praiseNums=0,commentNums=0;
    int praiseState=0;
    /**
     * Binds the post header and runs after each successful refresh. picType selects images (0),
     * video (1 or 2) or audio (3), and the lists are the activity's shared lists. The uid
     * parameter carries the same value that onDynamicListResult has just stored in the field, and
     * the listeners read the parameter.
     */
    public void addHeaderView(final int dynamicManage, final int uid, int avatarLight, String headUrl, final int picType, String nickname, int user_identification, final int redirect_type, final String type_name, String warning,
                              String create_time, final String content, int share_num, int praise_num, int comment_num, int updateCommentNum, int is_praise, List<String> pic_list,
                              final List<DynamicChildObject> commentList,final List<FunctionObject> functionlist) {

        this.shareNums=share_num;
        // A negative praise count is stored and shown as 0. Example: -1 gives the label "赞(0)".
        this.praiseNums=praise_num<0 ? 0 : praise_num;
        this.commentNums=comment_num;
        this.praiseState=is_praise;

        final App app=App.getApplication();
        // Inflate and add the header only once, since each ListView.addHeaderView call adds
        // another header row. The first call also runs before setAdapter in onDynamicListResult.
        if (null==headerView){
            headerView = LayoutInflater.from(DiscoverDynamicDetails.this.getBaseContext()).inflate(R.layout.discover_details_head, null);
            headPortraitView=(HeadPortraitView)headerView.findViewById(R.id.headPortraitView);
            gradeImage=(ImageView)headerView.findViewById(R.id.gradeImage);
            nameText=(TextView)headerView.findViewById(R.id.nameText);
            statusLinear=(LinearLayout)headerView.findViewById(R.id.statusLinear);
            follow_suitText=(TextView)headerView.findViewById(R.id.follow_suitText);
            enrollText=(TextView)headerView.findViewById(R.id.enrollText);
            statusText=(TextView)headerView.findViewById(R.id.statusText);
            reportText=(TextView)headerView.findViewById(R.id.reportText);
            delText=(TextView)headerView.findViewById(R.id.delText);
            timeText=(TextView)headerView.findViewById(R.id.timeText);
            warningText=(TextView)headerView.findViewById(R.id.warningText);
            allText=(TextView)headerView.findViewById(R.id.allText);
            lineView=(View)headerView.findViewById(R.id.lineView);
            menuWrapLayout=(WrapLinearLayout) headerView.findViewById(R.id.menuWrapLayout);

            musicFrame=(FrameLayout)headerView.findViewById(R.id.musicFrame);
            music_userImage=(ImageView)headerView.findViewById(R.id.music_userImage);
            music_nameText=(TextView)headerView.findViewById(R.id.music_nameText);
            music_timeText=(TextView)headerView.findViewById(R.id.music_timeText);
            music_playText=(TextView)headerView.findViewById(R.id.music_playText);

            videoCardView=(CardView) headerView.findViewById(R.id.videoCardView);
            videoCoverImage=(ImageView) headerView.findViewById(R.id.videoCoverImage);

            picGridview=(WrapGridView) headerView.findViewById(R.id.picGridview);
            shareLayout=(LinearLayout) headerView.findViewById(R.id.shareLayout);
            shareNum=(TextView) headerView.findViewById(R.id.shareNum);
            praiseLayout=(LinearLayout) headerView.findViewById(R.id.praiseLayout);
            appreciateNum=(TextView) headerView.findViewById(R.id.appreciateNum);
            commentFrame=(FrameLayout) headerView.findViewById(R.id.commentFrame);
            commentNum=(TextView) headerView.findViewById(R.id.commentNum);
            msgNum=(TextView) headerView.findViewById(R.id.msgNum);
            commentView=(View) headerView.findViewById(R.id.commentView);
            expand_text_view=(ExpandableTextView)headerView.findViewById(R.id.expand_text_view);
            mCollapsedStatus=new SparseBooleanArray();
            incomeText=(TextView) headerView.findViewById(R.id.incomeText);

            listView.addHeaderView(headerView);
        }

        // The comment section title, line and divider appear only when there is at least one
        // comment.
        allText.setVisibility(commentList.size()>0 ? View.VISIBLE : View.GONE);
        lineView.setVisibility(commentList.size()>0 ? View.VISIBLE : View.GONE);
        commentView.setVisibility(commentList.size()>0 ? View.VISIBLE : View.GONE);

        warningText.setText(warning);

        headPortraitView.setBackdropShow(false);
        // An avatarLight value of 1 turns on the avatar cover.
        headPortraitView.setImageCover(( avatarLight==1)  );
        TCUtils.showCirclepicWithUrl(DiscoverDynamicDetails.this, headPortraitView.userImage, headUrl, R.drawable.head_photo_default);
        nameText.setText(nickname);
        timeText.setText(create_time);
        statusText.setText(type_name);

        expand_text_view.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
        expand_text_view.setText(content, mCollapsedStatus, 0);

        // getMemberRole's result is used directly as an image resource. A value of 0 or less hides
        // the badge.
        gradeImage.setVisibility(RegHelper.getMemberRole(user_identification) > 0 ? View.VISIBLE : View.GONE);
        if (RegHelper.getMemberRole(user_identification) > 0) {
            gradeImage.setImageResource(RegHelper.getMemberRole(user_identification));
        }

        shareNum.setText("分享(" + share_num + ")");
        appreciateNum.setText("赞(" + (praise_num<0 ? 0 : praise_num) + ")");
        commentNum.setText("评论(" + comment_num + ")");

        // Initial visibility by media type, which the branches below narrow when pic_list is
        // empty. Any other picType, such as the default -1, hides all three.
        videoCardView.setVisibility(picType==1 || picType==2 ? View.VISIBLE : View.GONE);
        musicFrame.setVisibility(picType==3 ? View.VISIBLE : View.GONE);
        picGridview.setVisibility(picType==0 ? View.VISIBLE : View.GONE);

        if (picType==0){//图片数据
            picGridview.setVisibility(pic_list.size()>0 ? View.VISIBLE : View.GONE);
            if (pic_list.size()>0) {
                setPicViewShow(picGridview, pic_list);
                // A new ImageAdapter is attached on every refresh, bound to the shared pricList.
                ImageAdapter adapter = new ImageAdapter(DiscoverDynamicDetails.this, pic_list);
                picGridview.setAdapter(adapter);
            }
        }else if (picType==1 || picType==2){//视频数据
            videoCardView.setVisibility(pic_list.size()>0 ? View.VISIBLE : View.GONE);
            if (pic_list.size()>0) {
                setVideoViewShow(videoCoverImage,pic_list);
            }
        }else if (picType==3){//音频数据
            musicFrame.setVisibility(pic_list.size()>0 ? View.VISIBLE : View.GONE);
            if (pic_list.size()>0) {
                setAudioViewShow(music_userImage,music_nameText,music_timeText,musicFrame,pic_list, content);
            }
        }

        // The action menu is shown only when the server sent function entries.
        menuWrapLayout.setVisibility(functionlist.size()>0 ? View.VISIBLE : View.GONE);
        if (functionlist.size()>0) {
            setStatusMenu(menuWrapLayout,functionlist);
        }

        // Avatar tap without login opens the login page. With login and templeType 1,
        // redirect_type 1 opens the temple page for temple_id, 2 the anchor page and 3 the member
        // page. Any other combination does nothing.
        headPortraitView.userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (app.getUserData() == null) {
                    Intent intent = new Intent(DiscoverDynamicDetails.this, LoginPage.class);
                    startActivity(intent);
                } else {
                    if (redirect_type == 1 && templeType==1) {
                        Intent intent = new Intent(DiscoverDynamicDetails.this, BuddhismDeatilsPage.class);
                        intent.putExtra("tid",temple_id);
                        startActivity(intent);
                    } else if (redirect_type == 2 && templeType==1) {
                        Intent intent = new Intent(DiscoverDynamicDetails.this, HomeAnchorPage.class);
                        intent.putExtra("serverUserId",uid);
                        startActivity(intent);
                    } else if (redirect_type == 3 && templeType==1) {
                        Intent intent = new Intent(DiscoverDynamicDetails.this, HomeMemberPage.class);
                        intent.putExtra("serverUserId",uid);
                        startActivity(intent);
                    }
                }
            }
        });

        // For dynamic_type 1 only the report label is forced visible. Otherwise report shows for
        // logged-in readers who are not the author, and delete only for the logged-in author.
        if (dynamic_type==1){
            reportText.setVisibility(dynamic_type==1 ? View.VISIBLE : View.GONE);
        }else{
            reportText.setVisibility(appDefault.getUserData()!=null && uid!=appDefault.getUserData().getUserid() ? View.VISIBLE : View.GONE);
            delText.setVisibility(appDefault.getUserData()==null || uid!=appDefault.getUserData().getUserid() ? View.GONE : View.VISIBLE);
        }

        // The click re-checks authorship. The shared inheritDialog is fully reconfigured on each
        // click because comment deletion reuses it with different text and actions.
        delText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appDefault.getUserData()!=null && uid==appDefault.getUserData().getUserid()) {
                    inheritDialog.setSingleButton(false);
                    inheritDialog.setCloseButton(true);
                    inheritDialog.setMessage("是否确认删除此动态？");
                    inheritDialog.setPositiveClick("删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // dynamicManage from the last refresh decides the deletion type sent
                            // in getDelDyNamic.
                            getDelDyNamic(dynamicManage);
                            dialog.dismiss();
                        }
                    });
                    inheritDialog.setNegativeClick("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    inheritDialog.show();
                }
            }
        });

        reportText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appDefault.getUserData()==null) {
                    Intent intent = new Intent(DiscoverDynamicDetails.this, LoginPage.class);
                    startActivity(intent);
                }else{
                    reportDialog.setReporteData(dynamic_id,1);
                    reportDialog.show();
                }
            }
        });

        // Clears the reply target, so the next comment goes to the post author rather than to a
        // comment.
        commentFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commitItem=null;
                showMsgInput();
            }
        });

        // is_praise is the value captured when the header was bound. 0 sends a praise, 1 only
        // shows the already-liked toast, and other values do nothing. The refresh after success
        // rebinds with the new value.
        praiseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (app.getUserData() == null) {
                    Intent intent = new Intent(DiscoverDynamicDetails.this, LoginPage.class);
                    startActivity(intent);
                } else {
                    if (is_praise==0){
                        getAppreciate(1);
                    }else if (is_praise==1){
                        doToast("您已赞过该动态");
                    }
                }
            }
        });

        // Same debounced share dialog as the title bar's share label.
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (0==lastClick || System.currentTimeMillis()-lastClick > 1000){
                    sharePageDialog.show();
                }
                lastClick = System.currentTimeMillis();
            }
        });
    }

    /**
     * Two or four images use 2 columns in 466/750 of the width, one image uses 1 column, and any
     * other count uses 3 columns at full width. Example: 4 images at 1080 px give 2 columns in
     * 1080*466/750 = 671 px.
     */
    private void setPicViewShow(WrapGridView picGridview, List<String> pic_list) {
        if (pic_list.size()==2 || pic_list.size()==4){
            picGridview.setNumColumns(2);
            picGridview.setLayoutParams(new LinearLayout.LayoutParams(widthPixels*466/750,ViewGroup.LayoutParams.WRAP_CONTENT));
        }else {
            picGridview.setNumColumns(pic_list.size()==1 ? 1 : 3);
            picGridview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Asks for storage read/write access and then opens the image viewer at the tapped position,
     * with every URL wrapped as an ImageObject. A denial only shows a toast.
     */
    private void setItemPicClick(final List<String> pic_list, final int position) {
        final String[] PERMISSIONS=new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};

        requestRuntimePermission(PERMISSIONS, new PermissionListener() {
            @Override
            public void onGranted() {
                //用户同意所有权限
                List<ImageObject> list=new ArrayList<ImageObject>();
                for (int i=0;i<pic_list.size();i++){
                    list.add(new ImageObject(pic_list.get(i),false,true));
                }

                imageDialog.setDataList(list,position,0);
                imageDialog.show();
            }

            @Override
            public void onDenied(List<String> deniedPermission) {
                Toast.makeText(DiscoverDynamicDetails.this,"请打开读写权限",Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Index 0 is the video URL and index 1 the cover, and further entries are ignored. With a
     * single entry the cover stays empty and the placeholder drawable shows.
     */
    private void setVideoViewShow(ImageView videoCoverImage, List<String> pic_list) {
        String videoUrl = "";
        String coverUrl = "";
        for (int i = 0; i < pic_list.size(); i++) {
            if (i == 0) {
                videoUrl = pic_list.get(i);
            } else if (i == 1) {
                coverUrl = pic_list.get(i);
            }
        }

        // The cover size is 464x348 design units. Example: 1080 px wide gives 1080*464/750 = 668
        // by 1080*348/750 = 501 px.
        videoCoverImage.setLayoutParams(new FrameLayout.LayoutParams(widthPixels*464/750, widthPixels*348/750));
        TCUtils.showSquarepicWithUrl(DiscoverDynamicDetails.this,videoCoverImage,coverUrl,R.drawable.tencent_video_base_picture);

        // The intent is built once per bind and captured, so a tap opens SimpleVideoPage with the
        // URLs from that bind. This tap is not debounced.
        final Intent intent = new Intent(DiscoverDynamicDetails.this, SimpleVideoPage.class);
        intent.putExtra("video_url", videoUrl);
        intent.putExtra("video_cover_url", coverUrl);
        videoCoverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(intent);
            }
        });
    }

    /**
     * Reads pic_list by position. Missing positions keep empty strings, so a two-entry list shows
     * no description and "时长:" with no duration.
     */
    private void setAudioViewShow(ImageView music_userImage, TextView music_nameText, TextView music_timeText, FrameLayout musicFrame, List<String> pic_list,  String content) {
        String picurl="",audio_url="",audio_text="",audio_time="";
        for (int i=0;i<pic_list.size();i++){//0. 音频地址1. 图片地址2. 音频描述3. 音频时长
            if(i == 0) {
                audio_url=pic_list.get(i);
            }else if(i == 1){
                picurl= pic_list.get(i);
            }else if(i == 2){
                audio_text= pic_list.get(i);
            }else if(i == 3){
                audio_time= pic_list.get(i);
            }
        }

        TCUtils.showSquarepicWithUrl(DiscoverDynamicDetails.this,music_userImage,picurl,R.drawable.tencent_video_base_picture);
        music_nameText.setText(audio_text);
        music_timeText.setText("时长:" + audio_time);
        final Intent waveIntent = new Intent(DiscoverDynamicDetails.this, WavePlayActivity.class);
        waveIntent.putExtra("pic_url", picurl);
        waveIntent.putExtra("audio_url", audio_url);
        waveIntent.putExtra("audio_text", audio_text);
        waveIntent.putExtra("audio_time", audio_time);
        waveIntent.putExtra("audio_content", content);
        // Passes the post id held at bind time, plus the post text as audio_content.
        waveIntent.putExtra("dynamic_id", dynamic_id);
        waveIntent.putExtra("audio_type", 1);
        // Started for result under DYNAMIC_MUSIC_PLAY, so returning from the audio page always
        // refreshes the post.
        musicFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (0==lastClick || System.currentTimeMillis()-lastClick > 1000){
                    startActivityForResult(waveIntent,DYNAMIC_MUSIC_PLAY);
                }
                lastClick = System.currentTimeMillis();
            }
        });
    }

    /**
     * Rebuilds the menu from scratch so repeated refreshes do not stack buttons. Each image is
     * 126x48 design units and all images share one LayoutParams object. Example: 1080 px gives
     * 181x69 px.
     */
    private void setStatusMenu(WrapLinearLayout menuWrapLayout, List<FunctionObject> functionlist) {
        menuWrapLayout.removeAllViews();
        ViewGroup.LayoutParams itemParam=new LinearLayout.LayoutParams(widthPixels*126/750,widthPixels*48/750);
        for (int i=0;i<functionlist.size();i++){
            final FunctionObject data=functionlist.get(i);
            ImageView menuImageView=new ImageView(DiscoverDynamicDetails.this);
            menuImageView.setLayoutParams(itemParam);
            TCUtils.showSquarepicWithUrlFit(DiscoverDynamicDetails.this,menuImageView,data.pic_url,R.drawable.item_base_transparent);
            menuWrapLayout.addView(menuImageView);

            menuImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(appDefault.getUserData()==null){
                        Intent intent = new Intent(DiscoverDynamicDetails.this, LoginPage.class);
                        startActivity(intent);
                    }else{
                        // func "suixiAction" first asks the server whether rejoicing is allowed
                        // and then opens the rejoice dialog, while "applyAction" opens the sign-up
                        // page. Any other value does nothing.
                        if (data.func.equals("suixiAction")){
                            AppUtils.onUmengEvent(DiscoverDynamicDetails.this,"buddhist_exchange_rejoice","title","全部");
                            WhetherOrNotGongYang(temple_id,dynamic_id);

                        }else if (data.func.equals("applyAction")){
                            AppUtils.onUmengEvent(DiscoverDynamicDetails.this,"buddhist_exchange_sign_up","title","全部");
                            Intent intent=new Intent(DiscoverDynamicDetails.this,IWantSignPage.class);
                            intent.putExtra("faxian_dynamic_id",dynamic_id);
                            intent.putExtra("temple_id",temple_id);
                            startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    /**
     * The hint names the comment being replied to, or asks for a new comment when commitItem is
     * null. The keyboard is then shown with SHOW_FORCED.
     */
    private void showMsgInput(){
        if (commitItem!=null) {
            inputMsgEdit.setHint("回复" + commitItem.nickname);
        }else{
            inputMsgEdit.setHint("请输入要评论的内容");
        }
        inputMsgLayout.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputMsgEdit, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Uses the edit box's window token, which is valid while the activity window is attached.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputMsgEdit.getWindowToken(), 0);
    }

    /**
     * Hides the keyboard, sends a logged-out user to login, and trims the text. Whitespace-only
     * input such as "  " becomes empty and is rejected with a toast before any request.
     */
    private void sendMsgData() {
        hideKeyboard();
        if (App.getApplication().getUserData()==null){
            startActivity(new Intent(DiscoverDynamicDetails.this, LoginPage.class));
            return;
        }

        String textMsg=inputMsgEdit.getText().toString().trim();
        if (TextUtils.isEmpty(textMsg)){
            Toast.makeText(DiscoverDynamicDetails.this,"请输入内容",Toast.LENGTH_LONG).show();
            return;
        }
        getEditCimtList(textMsg);
    }

    /**
     * The offline overlay tracks connectivity. When offline, the matching refresh or load-more
     * animation is ended so the layout does not stay stuck in its loading state.
     */
    public void getDynamicData(final boolean refresh){
        networkLayout.setVisibility(RegHelper.isNetwork(DiscoverDynamicDetails.this) ? View.GONE : View.VISIBLE);
        if (!RegHelper.isNetwork(DiscoverDynamicDetails.this)){
            if (refresh){
                freshLayout.finishRefreshing();
            }else{
                freshLayout.finishLoadmore();
            }
            return;
        }
        // Under the lock, any earlier request is disposed and the new page computed. Example: with
        // curr_page 2, load-more sets load_page to 3 and refresh sets it to 1.
        synchronized (syncObject){
            if (null!=mDisposable){
                mDisposable.dispose();
            }

            load_page=refresh ? PAGE_FROM : curr_page+1;
            JSONObject object = new JSONObject();
            UserData userData = ((App) getApplication()).getUserData();
            try {
                // Logged-out users send empty strings for userid and token, so guests can still
                // load the post.
                object.put("userid", userData==null ? "" : userData.getUserid());
                object.put("token", userData==null ? "" : userData.getToken());
                object.put("faxian_dynamic_id", dynamic_id);
                object.put("page", load_page);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both callbacks take the same lock, so applying a result cannot interleave with
            // setting up the next request.
            mDisposable=HttpRequest.getInstance().executePost(true,"/api.php?c=FaxianDynamic&a=getDynamic", object, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int errno, String errmsg, String response) {
                    synchronized (syncObject) {
                        onDynamicListResult(errno, errmsg, response, refresh);
                    }
                }
                @Override
                public void onHttpFail(int errno, String errmsg) {
                    synchronized (syncObject) {
                        onDynamicListResult(errno, errmsg, null, refresh);
                    }
                }
            });
        }
    }

    /**
     * Applies a page response. It compares the field load_page, not the response itself, and keeps
     * results only for page PAGE_FROM or curr_page+1. Example: with curr_page 2 it accepts
     * load_page 1 or 3.
     */
    public void onDynamicListResult(int errno, String errmsg, String response,boolean refresh) {
        if (load_page != PAGE_FROM && load_page != (curr_page+1)) {
            return;
        }

        // Header values default to -1 or empty; they are filled only on refresh and used only when
        // refresh is true.
        int dynamicManage=-1,share_num=-1,its_praise=-1;
        int praise_num=-1,comment_num=-1,update_comment_num=-1,pic_type=-1;

        String content="";
        String prompt_message="";
        String create_time="",nickname="";
        String picurl="",type_name="";
        int user_identification=-1,redirect_type=-1,avatarLight=0;

        if (errno == 0) {
            try {
                if (!TextUtils.isEmpty(response)) {
                    JSONObject object = new JSONObject(response);
                    // A refresh clears all three lists and reads the post fields. A load-more
                    // skips this block and only appends comments.
                    if (refresh){
                        pricList.clear();
                        commentlist.clear();
                        functionlist.clear();

                        dynamic_id=RegHelper.getJSONInt(object,"faxian_dynamic_id");
                        content=RegHelper.getJSONString(object,"content");
                        uid=RegHelper.getJSONInt(object,"uid");
                        avatarLight=RegHelper.getJSONInt(object,"avatarLight");
                        picurl=RegHelper.getJSONString(object,"picurl");
                        pic_type=RegHelper.getJSONInt(object,"pic_type");
                        nickname=RegHelper.getJSONString(object,"nickname");
                        user_identification=RegHelper.getJSONInt(object,"user_identification");
                        redirect_type=RegHelper.getJSONInt(object,"redirect_type");
                        type_name=RegHelper.getJSONString(object,"type_name");

                        temple_id=RegHelper.getJSONInt(object,"temple_id");
                        dynamicManage=RegHelper.getJSONInt(object,"dynamic_manage");
                        prompt_message=RegHelper.getJSONString(object,"prompt_message");
                        share_num=RegHelper.getJSONInt(object,"share_num");
                        comment_num=RegHelper.getJSONInt(object,"comment_num");
                        update_comment_num=RegHelper.getJSONInt(object,"update_comment_num");

                        praise_num=RegHelper.getJSONInt(object,"praise_num");
                        create_time=RegHelper.getJSONString(object,"create_time");
                        its_praise=RegHelper.getJSONInt(object,"is_praise");

                        // Any malformed array text throws into the catch below, which turns the
                        // whole result into an error.
                        JSONArray imageArray = new JSONArray(RegHelper.getJSONArrayText(object,"pic_list"));
                        for (int m=0;m<imageArray.length();m++) {
                            pricList.add(imageArray.getString(m));
                        }

                        JSONArray functionArray = new JSONArray(RegHelper.getJSONArrayText(object,"functionList"));
                        for (int n=0;n<functionArray.length();n++){
                            JSONObject object3=functionArray.getJSONObject(n);
                            String pic_url=RegHelper.getJSONString(object3,"pic_url");
                            String func=RegHelper.getJSONString(object3,"func");
                            functionlist.add(new FunctionObject(pic_url,func));
                        }
                    }

                    // Comments are appended to the shared list in both modes; on refresh the list
                    // was cleared just above.
                    JSONArray commentArray = new JSONArray(RegHelper.getJSONArrayText(object,"commentList"));
                    for (int i=0;i<commentArray.length();i++){
                        JSONObject object2=commentArray.getJSONObject(i);
                        int comment_id=RegHelper.getJSONInt(object2,"comment_id");
                        String nickname2=RegHelper.getJSONString(object2,"nickname");
                        String picurl2=RegHelper.getJSONString(object2,"picurl");
                        String create_time2=RegHelper.getJSONString(object2,"create_time");
                        String content2=RegHelper.getJSONString(object2,"content");
                        int to_uid=RegHelper.getJSONInt(object2,"to_uid");
                        String to_name=RegHelper.getJSONString(object2,"to_name");
                        int userid=RegHelper.getJSONInt(object2,"userid");
                        int user_identification2=RegHelper.getJSONInt(object2,"user_identification");
                        int avatarLight2=RegHelper.getJSONInt(object2,"avatarLight");

                        DynamicChildObject dataItem=new DynamicChildObject(comment_id,nickname2,picurl2,create_time2,content2,to_uid,to_name,userid,user_identification2,avatarLight2);
                        commentlist.add(dataItem);
                    }
                }
            } catch (Exception e) {
                // Any parse failure becomes errno -1, with the network message when response is
                // null and the JSON message otherwise.
                e.printStackTrace();
                errno = -1;
                errmsg = getResources().getString(null == response ? R.string.network_exception : R.string.json_exception);
            }
        }

        // The refresh or load-more animation is always ended before the result is applied.
        if (refresh) {
            freshLayout.finishRefreshing(); // 结束下拉刷新...
        } else {
            freshLayout.finishLoadmore(); // 结束上拉刷新...
        }

        if (errno == 0) {
            if (refresh){
                bottomView.setVisibility(View.VISIBLE);
                shareText.setVisibility(View.VISIBLE);
                inputMsgLayout.setVisibility(View.VISIBLE);

                // A positive update_comment_num marks the post changed, so leaving the page
                // publishes the comments.
                if (update_comment_num>0){
                    isDynamicChanged=true;
                }
                addHeaderView(dynamicManage,uid,avatarLight,picurl,pic_type,nickname,user_identification,redirect_type,type_name,prompt_message,create_time, content, share_num, praise_num,comment_num,
                        update_comment_num,its_praise,pricList,commentlist,functionlist);
            }

            // The adapter is created only after the first header bind, so the header is added
            // before setAdapter. Later updates reuse the same list object.
            if (null==itemAdapter) {
                itemAdapter = new DynamicItemAdapter(DiscoverDynamicDetails.this, commentlist);
                listView.setAdapter(itemAdapter);
            } else {
                itemAdapter.updateListData(commentlist);
            }
            // curr_page advances only on success, so a failed load-more retries the same page next
            // time.
            curr_page = load_page;
        }else{
            // errno 2 clears the stored user and opens login for result under REQUEST_LOGIN, so a
            // successful login refreshes the page.
            if (errno==2){
                App app=(App)getApplication();
                app.setUserData(null);
                startActivityForResult(new Intent(DiscoverDynamicDetails.this,LoginPage.class), REQUEST_LOGIN);
            }

            doToast(errmsg);
        }
    }

    /**
     * Asks the server to delete the post. type is 1 when dynamicManage is 1 and 0 for any other
     * value, and dynamic_manage is also sent as is.
     */
    private void getDelDyNamic(int dynamicManage) {
        if (!RegHelper.isNetwork(DiscoverDynamicDetails.this)) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.setLoadingMsg("删除中...");
        loadDialog.show();

        JSONObject object = new JSONObject();
        App app=(App)getApplication();
        UserData userData = app.getUserData();
        try {
            object.put("userid", userData==null ? "" : userData.getUserid());
            object.put("token", userData==null ? "" : userData.getToken());
            object.put("faxian_dynamic_id", dynamic_id);

            object.put("type", (dynamicManage==1 ? 1 : 0));
            object.put("dynamic_manage", dynamicManage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The callbacks capture the app local, which is passed on so onDeleteResult can clear the
        // user.
        HttpRequest.getInstance().executePost(true,"/api.php?c=FaxianDynamic&a=deleteDynamic", object, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errno, String errmsg, String response) {
                onDeleteResult(errno,errmsg, response,app);
            }
            @Override
            public void onHttpFail(int errno, String errmsg) {
                onDeleteResult(errno, errmsg, null,app);
            }
        });

    }

    /**
     * On success it publishes a deletion (type 1), returns RESULT_OK with dynamic_data true to the
     * caller and finishes. On errno 2 it clears the user and opens login.
     */
    private void onDeleteResult(int errno, String errmsg, String response,App app) {
        loadDialog.dismiss();
        if (errno == 0) {
            doToast(errmsg);
            isDynamicChanged=true;
            setDetailsBack(1);
            Intent intent = new Intent();
            intent.putExtra("dynamic_data", true);
            DiscoverDynamicDetails.this.setResult(Activity.RESULT_OK, intent);
            finish();
        }else{
            if (errno==2){
                app.setUserData(null);
                startActivity(new Intent(DiscoverDynamicDetails.this,LoginPage.class));
            }
            doToast(errmsg);
        }
    }

    /**
     * Submits a rejoice offering for the temple and post with the entered name and the amount as a
     * string. This request passes false as the first executePost argument, unlike the page, delete
     * and comment requests.
     */
    public void setRejoiceData(int templeId, String realname, String amount, int dynamicId){
        if (!RegHelper.isNetwork(DiscoverDynamicDetails.this)) {
            Toast.makeText(DiscoverDynamicDetails.this,R.string.no_network,Toast.LENGTH_SHORT).show();
            return;
        }
        loadDialog.setLoadingMsg("随喜中...");
        loadDialog.show();

        JSONObject object = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            object.put("userid", userData==null ? "" : userData.getUserid());
            object.put("token", userData==null ? "" : userData.getToken());
            object.put("temple_id", templeId);
            object.put("realname", realname);
            object.put("amount", amount);
            object.put("faxian_dynamic_id", dynamicId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false,"/api.php?c=FaxianDynamic&a=suixiSubmit", object, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errno, String errmsg, String response) {
                onSubmitResult(errno,errmsg, response);
            }
            @Override
            public void onHttpFail(int errno, String errmsg) {
                onSubmitResult(errno, errmsg, null);
            }
        });

    }

    /**
     * Saves gongyang_id for a follow-up share. errno 0 opens the share dialog and 3 opens the
     * top-up dialog. 2 clears the user without opening login, and other errors are toasted.
     */
    public void onSubmitResult(int errno, String errmsg, String response) {
        loadDialog.dismiss();
        if (errno == 0) {
            try {
                if (!TextUtils.isEmpty(response)) {
                    JSONObject object = new JSONObject(response);
                    gongyang_id=RegHelper.getJSONInt(object,"gongyang_id");
                }
            } catch (Exception e) {
                e.printStackTrace();
                errno = -1;
                errmsg = getResources().getString( null==response ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (errno == 0) {
            shareDialog.show();
        }else if(errno == 3) {
            chongzhiDialog.show();
        }else{
            if (errno==2){
                App app = (App) getApplication();
                app.setUserData(null);
            }

            Toast.makeText(DiscoverDynamicDetails.this, errmsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends is_praise as the praise value. The only caller in this class passes 1.
     */
    public void getAppreciate(final int is_praise){
        if (!RegHelper.isNetwork(DiscoverDynamicDetails.this)) {
            Toast.makeText(DiscoverDynamicDetails.this,R.string.no_network,Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject object = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            object.put("userid", userData==null ? "" : userData.getUserid());
            object.put("token", userData.getToken());
            object.put("faxian_dynamic_id", dynamic_id);
            object.put("praise", is_praise);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(true,"/api.php?c=FaxianDynamic&a=praiseDynamic", object, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errno, String errmsg, String response) {
                onFollowBtnResult(errno,errmsg, response,is_praise);
            }
            @Override
            public void onHttpFail(int errno, String errmsg) {
                onFollowBtnResult(errno, errmsg, null,is_praise);
            }
        });

    }

    /**
     * On success it shows the server message, marks the post changed and refreshes so the count
     * and is_praise reload. A status of 0 adds the already-liked toast.
     */
    public void onFollowBtnResult(int errno, String errmsg, String response,int status) {
        if (errno == 0) {
            doToast(errmsg);
            isDynamicChanged=true;
            if (status==1){

            }else if (status==0){
                doToast("您已赞过该动态");
            }
            freshLayout.startRefresh();
        }else{
            if (errno==2){
                App app=(App)getApplication();
                app.setUserData(null);
                startActivity(new Intent(DiscoverDynamicDetails.this,LoginPage.class));
            }
            doToast(errmsg);
        }
    }

    /**
     * The comment being replied to. A row tap sets it and the comment button clears it. It is not
     * cleared after sending, so later sends keep replying to the same comment.
     */
    DynamicChildObject commitItem=null;
    private void getEditCimtList(String textMsg){
        if (!RegHelper.isNetwork(DiscoverDynamicDetails.this)) {
            Toast.makeText(DiscoverDynamicDetails.this,R.string.no_network,Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject object = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            object.put("userid", userData==null ? "" : userData.getUserid());
            object.put("token", userData==null ? "" : userData.getToken());
            object.put("faxian_dynamic_id", dynamic_id);

            object.put("content", textMsg);
            // With no reply target the comment is addressed to the post author uid with an empty
            // to_comment_id; otherwise to the comment's writer and id.
            object.put("to_uid", null==commitItem ? uid : commitItem.userid);
            object.put("to_comment_id",null==commitItem ? "" : commitItem.comment_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(true,"/api.php?c=FaxianDynamic&a=commentDynamic", object, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errno, String errmsg, String response) {
                onContentResult(errno,errmsg, response);
            }
            @Override
            public void onHttpFail(int errno, String errmsg) {
                onContentResult(errno, errmsg, null);
            }
        });
    }

    /**
     * On success it empties the input and refreshes so the new comment and count load from the
     * server.
     */
    public void onContentResult(int errno, String errmsg, String response) {
        if (errno == 0) {
            doToast(errmsg);
            isDynamicChanged=true;
            inputMsgEdit.setText("");
            freshLayout.startRefresh();
        }else{
            if (errno==2){
                App app=(App)getApplication();
                app.setUserData(null);
                startActivity(new Intent(DiscoverDynamicDetails.this,LoginPage.class));
            }
            doToast(errmsg);
        }
    }

    /**
     * Status type 0 shares the post itself (sends dynamic_id with type 16), and any other value
     * shares the rejoice record (sends gongyang_id with type 21). isSuccess false asks for share
     * content before sharing, and true reports a finished share. The type is stored in statusType
     * for umShareListener.
     */
    private void getShareInfo(final boolean isSuccess, final SHARE_MEDIA platform, final int status_type) {
        if (!RegHelper.isNetwork(DiscoverDynamicDetails.this)) {
            Toast.makeText(DiscoverDynamicDetails.this,R.string.no_network,Toast.LENGTH_SHORT).show();
            return;
        }

        this.statusType=status_type;
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        UserData userData = ((App) getApplication()).getUserData();
        JSONObject object = new JSONObject();
        try {
            object.put("userid", userData==null ? "" : userData.getUserid());
            object.put("token", userData==null ? "" : userData.getToken());

            object.put("dynamic_id", status_type==0 ? dynamic_id : gongyang_id);
            object.put("type", status_type==0 ? 16 : 21);

            object.put("is_success", (isSuccess ? 1 : 0 ));
            // The share target is converted to the server's identifier by
            // RegHelper.getShareMeidia.
            object.put("shareto", RegHelper.getShareMeidia(platform));
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(true,"/api.php?c=Share&a=fenxiang", object, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errno, String errmsg, String response) {
                onShareResult(errno, errmsg, response, isSuccess, platform, status_type);
            }
            @Override
            public void onHttpFail(int errno, String errmsg) {
                onShareResult(errno, errmsg, null, isSuccess, platform, status_type);
            }
        });

    }

    /**
     * Status type of the share in progress, written by getShareInfo and read back in
     * umShareListener.onResult.
     */
    int statusType=0;
    /**
     * Parses the response only when preparing a share. It then builds a UMImage from the icon URL
     * and a UMWeb card with title, thumbnail and description, and launches the share action on the
     * chosen platform with umShareListener. Errors are toasted.
     */
    private void onShareResult(int errno, String errmsg, String response, boolean isSuccess, SHARE_MEDIA platform, int statusType) {
        loadDialog.dismiss();
        String icon = "";
        if (errno == 0) {
            try {
                if (!TextUtils.isEmpty(response) && !isSuccess) {
                    JSONObject object = new JSONObject(response);

                    mShareTitle = RegHelper.getJSONString(object, "title");
                    mShareDescription = RegHelper.getJSONString(object, "description");
                    icon = RegHelper.getJSONString(object, "icon");
                    mShareUrl = RegHelper.getJSONString(object, "weburl");
                }
            } catch (Exception e) {
                e.printStackTrace();
                errno = -1;
                errmsg = getResources().getString(null == response ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (errno == 0) {
            if (isSuccess){

            }else{
                mShareImage = new UMImage(DiscoverDynamicDetails.this,icon);

                UMWeb web = new UMWeb(mShareUrl);
                web.setTitle(mShareTitle);//标题
                web.setThumb(mShareImage);  //缩略图
                web.setDescription(mShareDescription);//描述
                new ShareAction(DiscoverDynamicDetails.this).withText(mShareTitle).withMedia(mShareImage).withMedia(web).setPlatform(platform).setCallback(umShareListener ).share();
            }
        }else{
            Toast.makeText(DiscoverDynamicDetails.this,errmsg,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes one comment. It reads userData without a null check; the delete label that leads
     * here is shown only to the logged-in writer of the comment.
     */
    private void getDelComment(int comment_id) {
        if (!RegHelper.isNetwork(DiscoverDynamicDetails.this)) {
            doToast(R.string.no_network);
            return;
        }

        loadDialog.setLoadingMsg("删除中...");
        loadDialog.show();

        JSONObject object = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            object.put("userid", userData.getUserid());
            object.put("token", userData.getToken());
            object.put("faxian_dynamic_id", dynamic_id);
            object.put("comment_id", comment_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(true,"/api.php?c=FaxianDynamic&a=deleteDynamicComment", object, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errno, String errmsg, String response) {
                onDeleteCommentResult(errno,errmsg, response);
            }
            @Override
            public void onHttpFail(int errno, String errmsg) {
                onDeleteCommentResult(errno, errmsg, null);
            }
        });

    }

    /**
     * On success it refreshes so the comment list and counts reload; errno 2 clears the user and
     * opens login.
     */
    private void onDeleteCommentResult(int errno, String errmsg, String response) {
        loadDialog.dismiss();
        if (errno == 0) {
            doToast(errmsg);
            isDynamicChanged=true;
            freshLayout.startRefresh();
        }else{
            if (errno==2){
                App app=(App)getApplication();
                app.setUserData(null);
                startActivity(new Intent(DiscoverDynamicDetails.this,LoginPage.class));
            }
            doToast(errmsg);
        }
    }

    /**
     * Asks the server whether a rejoice is allowed for the temple, sending type 2. It is reached
     * only from the menu click after its login check.
     */
    private void WhetherOrNotGongYang(final int temple_id, final int dynamic_id) {
        if (!RegHelper.isNetwork(DiscoverDynamicDetails.this)) {
            Toast.makeText(DiscoverDynamicDetails.this,R.string.no_network,Toast.LENGTH_SHORT).show();
            return;
        }
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        JSONObject object = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            object.put("userid", userData.getUserid());
            object.put("token", userData.getToken());
            object.put("temple_id", temple_id);
            object.put("type",2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false,"/api.php?c=Faxian&a=isCanGongyang", object, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errno, String errmsg, String response) {
                onWhetherResult(errno,errmsg, response,temple_id,dynamic_id);
            }
            @Override
            public void onHttpFail(int errno, String errmsg) {
                onWhetherResult(errno, errmsg, null,temple_id,dynamic_id);
            }
        });
    }

    /**
     * On success it opens the rejoice dialog with input range (1, 0) and the temple and post ids,
     * which it returns through onRejoiceListener.
     */
    private void onWhetherResult(int errno, String errmsg, String response, int temple_id, int dynamic_id) {
        loadDialog.dismiss();
        if (errno == 0) {
            rejoiceDialog.setInputRange(1,0);
            rejoiceDialog.setRejoiceData(temple_id,dynamic_id);
            rejoiceDialog.show();
        }else{
            if (errno==2){
                App app=(App)getApplication();
                app.setUserData(null);
                startActivity(new Intent(DiscoverDynamicDetails.this,LoginPage.class));
            }
            Toast.makeText(DiscoverDynamicDetails.this,errmsg,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The result goes to UMShareAPI first so the share library can finish its platform callbacks,
     * then the request codes of this page are checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        LogUtils.d("result", "onActivityResult");
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getBooleanExtra("login", false)) {
                freshLayout.startRefresh();
            }
        }

        if (requestCode == DYNAMIC_REPORT && resultCode == RESULT_OK) {
            if (null!=data && data.getBooleanExtra("report",false)) {
                freshLayout.startRefresh();
            }
        }

        if (requestCode == DYNAMIC_MUSIC_PLAY) {
            //音频播放页返回后刷新状态
            freshLayout.startRefresh();
        }
    }

    /**
     * A first back press (repeat count 0) hides the keyboard, publishes changes with type 0,
     * finishes and consumes the event. Held-key repeats fall through to the default.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            hideKeyboard();
            setDetailsBack(0);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    //////////////////////////////////////////////////////动态申请运行时权限
    private PermissionListener mListener;
    /**
     * Keeps the listener and asks only for permissions not yet granted, with request code 1. When
     * all are already granted, onGranted runs at once without a dialog.
     */
    public void requestRuntimePermission(String[] permissions, PermissionListener listener){
        mListener=listener;

        List<String> permissionsList=new ArrayList<>();
        for (String permission : permissions){
            if (ContextCompat.checkSelfPermission(DiscoverDynamicDetails.this,permission)!= PackageManager.PERMISSION_GRANTED){
                permissionsList.add(permission);
            }
        }

        if (!permissionsList.isEmpty()){
            ActivityCompat.requestPermissions(DiscoverDynamicDetails.this,permissionsList.toArray(new String[permissionsList.size()]),1);
        }else{
            mListener.onGranted();
        }
    }

    /**
     * An empty grantResults array, as when the request is interrupted, calls neither callback.
     * Otherwise a single denied permission is enough to call onDenied with the denied list.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        switch (requestCode){
            case 1 :
                if (grantResults.length>0){
                    List<String> deniedPermissions=new ArrayList<>();
                    for (int i=0;i<grantResults.length;i++){
                        int grantResult=grantResults[i];
                        String permission=permissions[i];
                        if (grantResult!=PackageManager.PERMISSION_GRANTED){
                            deniedPermissions.add(permission);
                        }
                    }

                    if (deniedPermissions.isEmpty()) {
                        if(null!=mListener){
                            mListener.onGranted();
                        }
                    }else{
                        if(null!=mListener){
                            mListener.onDenied(deniedPermissions);
                        }
                    }
                }
                break;
            default :
                break ;
        }
    }

    /**
     * Binds comment rows. It holds the activity's shared comment list, so changes to that list
     * appear after notifyDataSetChanged.
     */
    class DynamicItemAdapter extends BaseAdapter {
        Context context = null;
        List<DynamicChildObject> datalist = null;

        public DynamicItemAdapter(Context context, List<DynamicChildObject> datalist) {
            this.context = context;
            this.datalist = datalist;
        }

        /**
         * Callers in this class pass the same commentlist object, so this mainly triggers a
         * redraw.
         */
        public void updateListData(List<DynamicChildObject> datalist) {
            this.datalist = datalist;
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
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Views are recycled without a holder, so every child is looked up again on each bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_discover_details_list, null);
            }

            HeadPortraitView headPortraitView=(HeadPortraitView)convertView.findViewById(R.id.headPortraitView);
            TextView nameText=(TextView)convertView.findViewById(R.id.nameText);
            ImageView gradeImage=(ImageView)convertView.findViewById(R.id.gradeImage);
            TextView delText=(TextView)convertView.findViewById(R.id.delText);
            TextView timeText=(TextView)convertView.findViewById(R.id.timeText);
            TextView text_content=(TextView)convertView.findViewById(R.id.text_content);

            final DynamicChildObject item = datalist.get(position);
            headPortraitView.setBackdropShow(false);
            headPortraitView.setImageCover(( item.avatarLight==1)  );
            TCUtils.showCirclepicWithUrl(DiscoverDynamicDetails.this, headPortraitView.userImage, item.picurl, R.drawable.head_photo_default);

            nameText.setText(item.nickname);
            timeText.setText(item.create_time);
            // A non-empty to_name adds a grey "回复name:" prefix in #979797. The content is parsed
            // as HTML too, so markup in a comment is rendered. Example: to_name "A" and content
            // "hi" show grey "回复A:" followed by "hi".
            text_content.setText(Html.fromHtml("<font color='#979797'>"+(TextUtils.isEmpty(item.to_name) ? "" : "回复"+item.to_name+":")+"</font>"+item.content));

            final App app = (App) getApplication();
            UserData userData = app.getUserData();
            // Delete appears only on the logged-in user's own comments.
            delText.setVisibility(userData != null && item.userid == userData.getUserid() ? View.VISIBLE : View.GONE);
            gradeImage.setVisibility(RegHelper.getMemberRole(item.user_identification) > 0 ? View.VISIBLE : View.GONE);
            if (RegHelper.getMemberRole(item.user_identification) > 0) {
                gradeImage.setImageResource(RegHelper.getMemberRole(item.user_identification));
            }

            // Commenters with identification 1 or 2 open the anchor page. Others open the member
            // page only when templeType is 1, and logged-out users go to login.
            headPortraitView.userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (app.getUserData() == null) {
                        Intent intent = new Intent(DiscoverDynamicDetails.this, LoginPage.class);
                        startActivity(intent);
                    } else {
                        if (item.user_identification==1 || item.user_identification==2) {
                            Intent intent = new Intent(DiscoverDynamicDetails.this, HomeAnchorPage.class);
                            intent.putExtra("serverUserId",item.userid);
                            startActivity(intent);
                        } else if(templeType==1) {
                            Intent intent = new Intent(DiscoverDynamicDetails.this, HomeMemberPage.class);
                            intent.putExtra("serverUserId",item.userid);
                            startActivity(intent);
                        }
                    }
                }
            });

            // Reconfigures the shared inheritDialog for comment deletion, since post deletion uses
            // the same dialog.
            delText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    inheritDialog.setSingleButton(false);
                    inheritDialog.setCloseButton(true);
                    inheritDialog.setMessage("是否确认删除此评论？");
                    inheritDialog.setPositiveClick("删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getDelComment(item.comment_id);
                            dialog.dismiss();
                        }
                    });
                    inheritDialog.setNegativeClick("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    inheritDialog.show();
                }
            });

            // Tapping a row makes that comment the reply target and opens the keyboard with a
            // reply hint.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    commitItem = item;
                    showMsgInput();
                }
            });
            return convertView;
        }
    }

    /**
     * Picture grid adapter for the post's image URLs; a tap opens the full-screen viewer at that
     * index.
     */
    class ImageAdapter extends BaseAdapter {
        Context context = null;
        List<String> imagelist = null;

        public ImageAdapter(Context context, List<String> imagelist) {
            this.context = context;
            this.imagelist = imagelist;
        }

        public void updatePrice(List<String> imagelist) {
            this.imagelist = imagelist;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return imagelist.size();
        }

        @Override
        public Object getItem(int position) {
            return imagelist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder=new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_dynamic_data_img, null);
                holder.dynamicImg=(ImageView)convertView.findViewById(R.id.dynamicImg);
                holder.statuFrame=(FrameLayout)convertView.findViewById(R.id.statuFrame);

                // Cell size is fixed when a view is first inflated. A single image uses 464x348
                // design units and several images use 230-unit squares. Example: 1080 px gives
                // 1080*230/750 = 331 px cells.
                AbsListView.LayoutParams layoutParams=imagelist.size()==1
                        ? new AbsListView.LayoutParams(widthPixels * 464 / 750, widthPixels * 348 / 750)
                        : new AbsListView.LayoutParams(widthPixels * 230 / 750, widthPixels * 230 / 750);
                convertView.setLayoutParams(layoutParams);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }

            TCUtils.showSquarepicWithUrlFit(getApplication(),holder.dynamicImg,imagelist.get(position),R.drawable.tencent_video_base_picture);
            // The listener is reset on each bind so a recycled cell opens the viewer at its
            // current position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setItemPicClick(imagelist,position);
                }
            });

            return convertView;
        }

        class ViewHolder{
            ImageView dynamicImg;
            FrameLayout statuFrame;
        }
    }

    /**
     * Applies updates broadcast for this post. Other posts are ignored, updateType 1 closes the
     * page, and otherwise the comments and count labels are replaced from dynamicJson. The count
     * fields and isDynamicChanged stay as they were, and parse errors are only logged.
     */
    private class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(App.MESSAGE_UDERDATA_DYNAMIC_DATA)){
                int dynamic_id2=intent.getExtras().getInt("faxian_dynamic_id");
                if (dynamic_id2!=dynamic_id){
                    return;
                }
                int updateType=intent.getExtras().getInt("updateType");
                if (updateType==1){
                    finish();
                    return;
                }

                try{
                    String dynamicJson=intent.getExtras().getString("dynamicJson");
                    JSONObject object=new JSONObject(dynamicJson);

                    int shareNums=RegHelper.getJSONInt(object,"shareNums");
                    int praiseNums=RegHelper.getJSONInt(object,"praiseNums");
                    int praiseState=RegHelper.getJSONInt(object,"praiseState");
                    int commentNums=RegHelper.getJSONInt(object,"commentNums");

                    // The shared list is cleared and refilled rather than replaced, so the adapter
                    // keeps showing the same object.
                    commentlist.clear();
                    List<DynamicChildObject> commentlist2= DynamicUtils.getUpdateCommentList(object);
                    commentlist.addAll(commentlist2);

                    shareNum.setText("分享("+shareNums+")");
                    appreciateNum.setText("赞("+praiseNums+")");
                    commentNum.setText("评论("+commentNums+")");

                    if (null==itemAdapter) {
                        itemAdapter = new DynamicItemAdapter(DiscoverDynamicDetails.this, commentlist);
                        listView.setAdapter(itemAdapter);
                    } else {
                        itemAdapter.updateListData(commentlist);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }
    }
}
