/*
 * Shows one temple's detail screen: a header with banner pager, introduction and a horizontal
 * gallery of masters, above a paged, pull-to-refresh list of posts, each with media, counters and
 * action buttons. onCreate wires the views and dialogs, then calls getDetailsHeaderData; its
 * handler fills the header and chains into getDetailsData(true), whose handler fills datalist for
 * GroupAdapter. Row taps go through setOnItemClick by numeric code into request methods, each
 * paired with an on...Result handler. Most handlers treat code 0 as success and code 2 by clearing
 * the stored user and opening the login screen. A broadcast receiver keeps the list in step with
 * edits made on other screens.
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
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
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
import com.tellaro.buddhas.dialog.TempleReleaseDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.DynamicChildAdapter;
import com.tellaro.buddhas.tools.DynamicChildObject;
import com.tellaro.buddhas.tools.DynamicGroupObject;
import com.tellaro.buddhas.tools.DynamicImageAdapter;
import com.tellaro.buddhas.tools.FunctionObject;
import com.tellaro.buddhas.tools.ImageData;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.DynamicUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.ExpandableTextView;
import com.tellaro.buddhas.widget.HeadPortraitView;
import com.tellaro.buddhas.widget.PageIndicator;
import com.tellaro.buddhas.widget.RecyclerGallery;
import com.tellaro.buddhas.widget.UiPagerView;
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

/**
 * 佛教详情页面
 */
public class BuddhismDeatilsPage extends BaseActivity {

    /**
     * Request code for the login screen opened with startActivityForResult after a code 2 reply
     * from the header or list request. onActivityResult refreshes the list only when that screen
     * returns OK with a true "register" extra.
     */
    private static final int REQUEST_LOGIN = 1;
    /**
     * Request code for the temple introduction screen opened from the header; its OK result
     * carries an "isAttention" value that onActivityResult copies back into the follow label.
     */
    private static final int REQUEST_TEMPLE_INTRODUCE = 3;
    TextView appTitle = null;
    TextView followText = null;
    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;
    /**
     * The four footer texts come in two pairs: templeLText and templeRText are visible only when
     * isManager is 1, memberLText and memberRText only otherwise, as set in onDetailsHeaderResult.
     */
    TextView templeLText = null;
    TextView memberLText = null;
    TextView templeRText = null;
    TextView memberRText = null;  //三宝
    /**
     * Created by whichever of onDetailsHeaderResult or onDetailsResult first reaches code 0 with
     * it still null; after that both reuse it through updateGroupData.
     */
    GroupAdapter mAdapter = null;
    /**
     * The single list of posts, handed by reference to GroupAdapter. The receiver, praise, delete
     * and share handlers edit its entries in place and then call updateGroupData with this same
     * list.
     */
    List<DynamicGroupObject> datalist = null;
    LinearLayout bottomLayout = null;
    LoadingDialog loadDialog = null;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired or
     * unregisterReceiver throws.
     */
    BaseBroadcastReceiver mReceiver = null;
    /**
     * True until the first list response arrives; while true getDetailsData shows the frame
     * animation in loadImage and onDetailsResult hides it once.
     */
    boolean isFirst = true;
    /**
     * Paging state: PAGE_FROM is the first page number, load_page the page of the request in
     * flight, curr_page the last page applied. Both start at 0, so the first refresh asks for page
     * 1 and a load-more after page 1 asks for curr_page + 1 = 2.
     */
    int PAGE_FROM = 1;
    int load_page = PAGE_FROM - 1;
    int curr_page = PAGE_FROM - 1;
    int PAGE_SIZE = 10;
    /**
     * When set false by onPraiseResult, the next getView call skips rebinding the row's content
     * and sets it back to true; counters and listeners are still rebound.
     */
    boolean isPraise = true;
    /**
     * Replaced in onCreate with the real screen width. Layout sizes in this class scale from a
     * 750-unit design width as widthPixels * units / 750 with integer division.
     */
    int widthPixels = 1080;
    TempleReleaseDialog releaseDialog = null;
    ImageShowDialog imageDialog = null;
    List<BannerObject> bannerlist = null;
    IWillRejoiceDialog rejoiceDialog = null;
    InheritDialog inheritDialog = null;
    CurrencyDialog chongzhiDialog = null;
    ReportDialog reportDialog = null;
    ShareSupportRejoiceDialog shareDialog = null;
    SharePageDialog sharePageDialog = null;
    /**
     * Subscription of the latest list request; getDetailsData disposes the previous one before
     * starting another, and onDestroy disposes it so no reply is delivered after the screen is
     * gone.
     */
    Disposable mDisposable;
    /**
     * Lock shared by the start of a list request and its reply callbacks, so a reply cannot
     * interleave with the paging fields being set for the next request.
     */
    Object syncObject;
    App appDefault = null;
    /**
     * Temple id read from the launching Intent, then overwritten by the "tid" in the detail reply;
     * later requests and the introduction screen use this field.
     */
    int tid = 0;
    /**
     * From the detail reply; 1 shows bottomLayout with the support buttons, any other value hides
     * it.
     */
    int join_hands = 0;
    /**
     * From the detail reply; 1 switches the follow label to a follower count that no longer
     * toggles following and shows the supported-records texts.
     */
    int isManager = 0;
    /**
     * Stays -1 until onSubmitResult parses a successful reply; getShareInfo sends it as
     * "dynamic_id" whenever its type is not 0.
     */
    int gongyang_id = -1;   //我愿随喜功德后，返回的 随喜供养id
    /**
     * The header and the views below are inflated and looked up once by addHeaderView; later
     * header reloads only rebind them.
     */
    View headerView = null;
    FrameLayout bannerFrame = null;
    UiPagerView pagerview = null;
    PageIndicator indicator = null;
    TextView areaText = null;
    TextView contentText = null;
    TextView msgText = null;
    LinearLayout managerLayout = null;
    RecyclerGallery recyclerGallery = null;
    GalleryAdapter galleryAdapter;
    FrameLayout dynamicFrame = null;
    FrameLayout releaseFrame = null;
    ImageView releaseImage = null;
    List<GalleryObject> gallerylist = null;
    /**
     * Debounce timestamp shared by the audio frame and the share button, so a tap on either within
     * 1000 ms of a tap on the other is ignored as well.
     */
    long lastClick;
    private PermissionListener mListener;
    /**
     * shareData and statusType keep the post and type of the last getShareInfo call so
     * umShareListener.onResult can report the finished share with the same values.
     */
    DynamicGroupObject shareData;
    int statusType;
    /**
     * Callbacks from the share SDK. Only a successful share leads to a second getShareInfo call
     * with status true, which reports the share and, for type 0, updates the post's share count.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(BuddhismDeatilsPage.this, " 分享成功", Toast.LENGTH_SHORT).show();
            getShareInfo(true, platform, shareData, statusType);
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            String value = " 分享失败啦";
            if (null != t) {
                value += "\n" + t.getMessage();
            }
            Toast.makeText(BuddhismDeatilsPage.this, value, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(BuddhismDeatilsPage.this, " 分享取消了", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onStart(SHARE_MEDIA platform) {

        }
    };
    /**
     * Share title, description, image and link are filled by onShareResult from the info reply
     * just before a share is started; they are overwritten on the next info request.
     */
    private String mShareTitle = "";
    private String mShareDescription = "";
    private UMImage mShareImage = null;
    private String mShareUrl = "";

    /**
     * Builds every dialog and view reference once, registers the receiver for token changes, new
     * posts and post updates, then starts the header load. The dialogs are reused for every later
     * show, so listeners set on them here stay in force for the whole screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buddhism_details_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        // Real width replaces the 1080 default before any scaled layout size is computed.
        widthPixels = getResources().getDisplayMetrics().widthPixels;
        appDefault = (App) getApplication();
        datalist = new ArrayList<>();
        loadDialog = new LoadingDialog(this);
        syncObject = new Object();
        imageDialog = new ImageShowDialog(this);
        releaseDialog = new TempleReleaseDialog(this);
        rejoiceDialog = new IWillRejoiceDialog(this);
        inheritDialog = new InheritDialog(this);
        chongzhiDialog = new CurrencyDialog(this);
        reportDialog = new ReportDialog(this);
        shareDialog = new ShareSupportRejoiceDialog(this);
        sharePageDialog = new SharePageDialog(this);
        mReceiver = new BaseBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.MESSAGE_TOKEN_CHANGED);
        filter.addAction(App.MESSAGE_UDERDATA_DYNAMIC_DATA);
        filter.addAction(App.MESSAGE_NEW_DYNAMIC_DATA);
        // Listens for three app broadcasts: token changed reloads the header, a new post refreshes
        // the list, and a post update edits or removes the matching list entry.
        this.registerReceiver(mReceiver, filter);
        // getExtras() must not be null, so the launching Intent has to carry a "tid" extra.
        tid = getIntent().getExtras().getInt("tid");
        ImageView backImage = (ImageView) findViewById(R.id.appBack);
        // The on-screen back arrow returns the same OK result with "callback" set to true as the
        // hardware back key in onKeyDown.
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("callback", true);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        appTitle = (TextView) findViewById(R.id.appTitle);
        followText = (TextView) findViewById(R.id.appRightText);
        refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.refreshLayout);
        listView = (ListView) findViewById(R.id.listView);
        templeLText = (TextView) findViewById(R.id.templeLText);
        memberLText = (TextView) findViewById(R.id.memberLText);
        templeRText = (TextView) findViewById(R.id.templeRText);
        memberRText = (TextView) findViewById(R.id.memberRText);
        bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
        loadImage = (ImageView) findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataText = (TextView) findViewById(R.id.dataText);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);
        // Managers cannot toggle following from this label. Others are sent to login when signed
        // out, or the current state is sent to the server.
        followText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isManager != 1) {
                    App appDefault = (App) getApplication();
                    UserData userData = appDefault.getUserData();
                    if (userData == null) {
                        Intent intent = new Intent(BuddhismDeatilsPage.this, LoginPage.class);
                        BuddhismDeatilsPage.this.startActivity(intent);
                    } else {
                        // The label's selected state means the user follows the temple; the
                        // request sends 1 when selected and 0 otherwise, and
                        // onTempleAttentionResult flips the selection only after a code 0 reply.
                        boolean status = followText.isSelected();
                        setTempleAttentionData(tid, status ? 1 : 0);
                    }
                }
            }
        });
        // Pull-down and pull-up both go through getDetailsData; the flag decides between reloading
        // page 1 and appending curr_page + 1.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getDetailsData(true);//获取数据，refresh为true表示下拉刷新
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getDetailsData(false);//获取数据，refresh为false表示上拉加载
            }
        });
        LoadingHView headerView = new LoadingHView(this);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);
        LoadingView footerView = new LoadingView(this);
        refreshLayout.setBottomView(footerView);
        // Opens the temple supporters record screen for the current tid, sending signed-out users
        // to login instead; templeRText below does the same for the three-treasures records.
        templeLText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App appDefault = (App) getApplication();
                UserData userData = appDefault.getUserData();
                if (userData == null) {
                    Intent intent = new Intent(BuddhismDeatilsPage.this, LoginPage.class);
                    BuddhismDeatilsPage.this.startActivity(intent);
                    return;
                }
                Intent intent = new Intent(BuddhismDeatilsPage.this, SupportTempleRecordPage.class);
                intent.putExtra("temple_id", tid);
                BuddhismDeatilsPage.this.startActivity(intent);
            }
        });
        templeRText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App appDefault = (App) getApplication();
                UserData userData = appDefault.getUserData();
                if (userData == null) {
                    Intent intent = new Intent(BuddhismDeatilsPage.this, LoginPage.class);
                    BuddhismDeatilsPage.this.startActivity(intent);
                    return;
                }
                Intent intent = new Intent(BuddhismDeatilsPage.this, SupportSamboRecordPage.class);
                intent.putExtra("temple_id", tid);
                BuddhismDeatilsPage.this.startActivity(intent);
            }
        });
        // Logs the event, requires login, then asks the server through WhetherOrNotGongYang(1)
        // whether supporting is allowed; onWhetherResult opens SupportTemplePage for type 1.
        // memberRText below uses type 0 and SupportSamboPage.
        memberLText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.onUmengEvent(BuddhismDeatilsPage.this, "temple_details_monastic_support");
                App appDefault = (App) getApplication();
                UserData userData = appDefault.getUserData();
                if (userData == null) {
                    Intent intent = new Intent(BuddhismDeatilsPage.this, LoginPage.class);
                    BuddhismDeatilsPage.this.startActivity(intent);
                    return;
                }
                WhetherOrNotGongYang(1);
            }
        });
        memberRText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.onUmengEvent(BuddhismDeatilsPage.this, "temple_details_three_treasures");
                App appDefault = (App) getApplication();
                UserData userData = appDefault.getUserData();
                if (userData == null) {
                    Intent intent = new Intent(BuddhismDeatilsPage.this, LoginPage.class);
                    BuddhismDeatilsPage.this.startActivity(intent);
                    return;
                }
                WhetherOrNotGongYang(0);
            }
        });
        // Picking a type in the release dialog opens the post editor with that type id and name,
        // with "typid" fixed at 0 and "category" at 1 from this screen.
        releaseDialog.setOnTempleReleaseListener(new TempleReleaseDialog.OnTempleReleaseListener() {
            @Override
            public void onItemListener(int type_id, String typeName) {
                App appDefault = (App) getApplication();
                UserData userData = appDefault.getUserData();
                if (userData == null) {
                    Intent intent = new Intent(BuddhismDeatilsPage.this, LoginPage.class);
                    BuddhismDeatilsPage.this.startActivity(intent);
                    return;
                }
                Intent intent = new Intent(BuddhismDeatilsPage.this, FindReleaseDynamicPage1.class);
                intent.putExtra("id", type_id);
                intent.putExtra("name", typeName);
                intent.putExtra("typid", 0); //无法改变的属性，只能转递过去
                intent.putExtra("category", 1);
                BuddhismDeatilsPage.this.startActivity(intent);
            }
        });
        // The retry button only restarts the list refresh through the refresh layout, which calls
        // getDetailsData(true); the header request is not repeated here.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.startRefresh();
            }
        });
        // Submitting the rejoice dialog sends its temple id, name, amount and post id to
        // setRejoiceData.
        rejoiceDialog.setOnRejoiceListener(new IWillRejoiceDialog.OnRejoiceListener() {
            @Override
            public void onRejoiceListener(int temple_id, String realname, String amount, int dynamic_id) {
                setRejoiceData(temple_id, realname, amount, dynamic_id);
            }
        });
        shareDialog.setImageView(R.drawable.image_visit_success_share);
        // Sharing after a successful rejoice: SMS does nothing, other platforms call getShareInfo
        // with type 1. Type 1 reads gongyang_id instead of the post, so shareData may be null
        // here.
        shareDialog.setShareVisitClickListener(new ShareSupportRejoiceDialog.OnVisitShareListener() {
            @Override
            public void onVisitListener(SHARE_MEDIA share_media) {
                if (share_media == SHARE_MEDIA.SMS) {

                } else {
                    getShareInfo(false, share_media, shareData, 1);
                }
            }
        });
        // Recharge prompt shown by onSubmitResult when a rejoice submission returns code 3; the
        // positive button opens the voucher screen.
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
                Intent intent = new Intent(BuddhismDeatilsPage.this, VoucherCenterPage.class);
                BuddhismDeatilsPage.this.startActivity(intent);
            }
        });
        // Must come after every findViewById above, because the header path touches networkLayout,
        // appTitle, followText and the list; on success it chains into the first list load.
        getDetailsHeaderData();
    }

    /**
     * Hardware back finishes with OK and "callback" true, matching the back arrow; returning true
     * keeps the default back handling from also running.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent();
                intent.putExtra("callback", true);
                setResult(Activity.RESULT_OK, intent);
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Disposes any pending list request and unregisters the receiver registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDisposable != null) {
            mDisposable.dispose();
        }
        unregisterReceiver(mReceiver);
    }

    /**
     * Applies broadcasts from other screens to this screen's data; updates edit datalist in place
     * and redraw through mAdapter when it exists.
     */
    class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(App.MESSAGE_TOKEN_CHANGED)) {
                // A token change reloads the header, which on success also reloads list page 1
                // with the new credentials.
                getDetailsHeaderData();
            }
            if (intent.getAction().equals(App.MESSAGE_NEW_DYNAMIC_DATA)) {
                refreshLayout.startRefresh();
            }
            if (intent.getAction().equals(App.MESSAGE_UDERDATA_DYNAMIC_DATA)) {
                int faxian_dynamic_id = intent.getExtras().getInt("faxian_dynamic_id");
                int updateType = intent.getExtras().getInt("updateType"); //1删除，其它为更新
                // updateType 1 means delete. The loop runs from the end so a removal does not
                // shift entries not yet checked, and every entry with the matching id is removed.
                if (updateType == 1) { //删除
                    for (int index = datalist.size() - 1; index >= 0; index--) {
                        DynamicGroupObject dataItem = datalist.get(index);
                        if (dataItem.dynamic_id == faxian_dynamic_id) {
                            datalist.remove(dataItem);
                        }
                    }
                    if (mAdapter != null) {
                        mAdapter.updateGroupData(datalist);
                    }
                } else {
                    // Any other updateType copies the share, praise and comment counters from the
                    // "dynamicJson" extra onto matching entries, replaces their comment list and
                    // clears the unread comment badge. All values are parsed before the loop, so a
                    // parse error leaves the list untouched.
                    try {
                        JSONObject jsonObject = new JSONObject(intent.getExtras().getString("dynamicJson"));
                        int shareNums = RegHelper.getJSONInt(jsonObject, "shareNums");
                        int praiseNums = RegHelper.getJSONInt(jsonObject, "praiseNums");
                        int praiseState = RegHelper.getJSONInt(jsonObject, "praiseState");
                        int commentNums = RegHelper.getJSONInt(jsonObject, "commentNums");
                        List<DynamicChildObject> commentList = DynamicUtils.getUpdateCommentList(jsonObject);
                        for (DynamicGroupObject dataItem : datalist) {
                            if (dataItem.dynamic_id == faxian_dynamic_id) {
                                dataItem.share_num = shareNums;
                                dataItem.praise_num = praiseNums;
                                dataItem.is_praise = praiseState;
                                dataItem.comment_num = commentNums;
                                dataItem.update_comment_num = 0;
                                dataItem.commentList = commentList;
                            }
                        }
                        if (mAdapter != null) {
                            mAdapter.updateGroupData(datalist);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Renders one post per row from grouplist, which is the same object as datalist; it relies on
     * the activity's fields, dialogs and handlers for all actions.
     */
    class GroupAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<DynamicGroupObject> grouplist;
        /**
         * One array for the adapter's life, passed with the row position to each row's
         * ExpandableTextView.
         */
        private SparseBooleanArray mCollapsedStatus;

        public GroupAdapter(LayoutInflater inflater, List<DynamicGroupObject> grouplist) {
            this.inflater = inflater;
            this.grouplist = grouplist;
            mCollapsedStatus = new SparseBooleanArray();
        }

        /**
         * Replaces the list reference and redraws; every caller passes datalist itself.
         */
        public void updateGroupData(List<DynamicGroupObject> grouplist) {
            this.grouplist = grouplist;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return grouplist.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Uses the view-holder pattern: findViewById runs only when a row is first inflated.
         * Content is rebound only while isPraise is true; counters, badge and click listeners are
         * rebound on every call.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder viewHolder = null;
            if (view == null) {
                viewHolder = new ViewHolder();
                view = inflater.inflate(R.layout.item_buddhism_details, null);
                viewHolder.headPortraitView = (HeadPortraitView) view.findViewById(R.id.headPortraitView);
                viewHolder.titleText = (TextView) view.findViewById(R.id.titleText);
                viewHolder.statusText = (TextView) view.findViewById(R.id.statusText);
                viewHolder.topText = (TextView) view.findViewById(R.id.topText);
                viewHolder.deleteText = (TextView) view.findViewById(R.id.deleteText);
                viewHolder.reportText = (TextView) view.findViewById(R.id.reportText);
                viewHolder.menuWrapLayout = (WrapLinearLayout) view.findViewById(R.id.menuWrapLayout);
                viewHolder.musicFrame = (FrameLayout) view.findViewById(R.id.musicFrame);
                viewHolder.music_userImage = (ImageView) view.findViewById(R.id.music_userImage);
                viewHolder.music_nameText = (TextView) view.findViewById(R.id.music_nameText);
                viewHolder.music_timeText = (TextView) view.findViewById(R.id.music_timeText);
                viewHolder.music_playText = (TextView) view.findViewById(R.id.music_playText);
                viewHolder.videoCardView = (CardView) view.findViewById(R.id.videoCardView);
                viewHolder.videoCoverImage = (ImageView) view.findViewById(R.id.videoCoverImage);
                viewHolder.picGridview = (WrapGridView) view.findViewById(R.id.picGridview);
                viewHolder.rejoiceText = (TextView) view.findViewById(R.id.rejoiceText);
                viewHolder.oemText = (TextView) view.findViewById(R.id.oemText);
                viewHolder.signText = (TextView) view.findViewById(R.id.signText);
                viewHolder.expand_text_view = (ExpandableTextView) view.findViewById(R.id.expand_text_view);
                viewHolder.timesText = (TextView) view.findViewById(R.id.timesText);
                viewHolder.shareLayout = (LinearLayout) view.findViewById(R.id.shareLayout);
                viewHolder.shareNumText = (TextView) view.findViewById(R.id.shareNumText);
                viewHolder.praiseLayout = (LinearLayout) view.findViewById(R.id.praiseLayout);
                viewHolder.praiseImage = (ImageView) view.findViewById(R.id.praiseImage);
                viewHolder.praiseNumText = (TextView) view.findViewById(R.id.praiseNumText);
                viewHolder.commentLayout = (LinearLayout) view.findViewById(R.id.commentLayout);
                viewHolder.commentNumText = (TextView) view.findViewById(R.id.commentNumText);
                viewHolder.newNumText = (TextView) view.findViewById(R.id.newNumText);
                viewHolder.commentView = view.findViewById(R.id.commentView);
                viewHolder.wrapListview = (WrapListView) view.findViewById(R.id.wrapListview);
                viewHolder.childMText = (TextView) view.findViewById(R.id.childMText);
                viewHolder.bottomLayout = (LinearLayout) view.findViewById(R.id.bottomLayout);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            final DynamicGroupObject data = grouplist.get(position);
            // The false branch skips content binding for one call and resets the flag, so after a
            // praise reply the row redraw changes only the counter and praise icon.
            if (isPraise) {
                viewHolder.headPortraitView.setBackdropShow(false);
                viewHolder.headPortraitView.setImageCover(data.avatarLight == 1);
                TCUtils.showCirclepicWithUrl(BuddhismDeatilsPage.this, viewHolder.headPortraitView.userImage, data.picurl, R.drawable.head_photo_default);
                viewHolder.titleText.setText(data.nickname);
                // dynamic_manage 1 shows the pin and delete buttons and hides the type label and
                // report button; any other value does the reverse.
                viewHolder.statusText.setVisibility(data.dynamic_manage == 1 ? View.GONE : View.VISIBLE);
                viewHolder.statusText.setText(data.type_name);
                viewHolder.topText.setVisibility(data.dynamic_manage == 1 ? View.VISIBLE : View.GONE);
                viewHolder.topText.setText(data.is_stick == 1 ? "取消置顶" : "置顶　");
                viewHolder.deleteText.setVisibility(data.dynamic_manage == 1 ? View.VISIBLE : View.GONE);
                viewHolder.reportText.setVisibility(data.dynamic_manage == 1 ? View.GONE : View.VISIBLE);
                viewHolder.expand_text_view.setVisibility(TextUtils.isEmpty(data.content) ? View.GONE : View.VISIBLE);
                viewHolder.expand_text_view.setText(data.content, mCollapsedStatus, position);
                viewHolder.timesText.setText(data.create_time);
                // The icon strip appears only when the post carries function entries;
                // setStatusMenu rebuilds its buttons.
                viewHolder.menuWrapLayout.setVisibility(data.functionList.size() > 0 ? View.VISIBLE : View.GONE);
                if (data.functionList.size() > 0) {
                    setStatusMenu(viewHolder.menuWrapLayout, data);
                }
                // pic_type picks the media view: 0 image grid, 1 or 2 video card, 3 audio frame.
                // Each view is then hidden again when pic_list is empty.
                viewHolder.videoCardView.setVisibility(data.pic_type == 1 || data.pic_type == 2 ? View.VISIBLE : View.GONE);
                viewHolder.musicFrame.setVisibility(data.pic_type == 3 ? View.VISIBLE : View.GONE);
                viewHolder.picGridview.setVisibility(data.pic_type == 0 ? View.VISIBLE : View.GONE);
                if (data.pic_type == 0) {
                    viewHolder.picGridview.setVisibility(data.pic_list.size() > 0 ? View.VISIBLE : View.GONE);
                    if (data.pic_list.size() > 0) {
                        setPicViewShow(viewHolder.picGridview, data);
                        // A new grid adapter is made on each bind; tapping an image reports the
                        // post and index to setItemPicClick.
                        DynamicImageAdapter gridImageAdapter = new DynamicImageAdapter(BuddhismDeatilsPage.this, data);
                        viewHolder.picGridview.setAdapter(gridImageAdapter);
                        gridImageAdapter.setOnConvertViewListener(new DynamicImageAdapter.OnConvertViewListener() {
                            @Override
                            public void onConvertView(DynamicGroupObject groupData, int index) {
                                setItemPicClick(groupData, index);
                            }
                        });
                    }
                } else if (data.pic_type == 1 || data.pic_type == 2) {
                    viewHolder.videoCardView.setVisibility(data.pic_list.size() > 0 ? View.VISIBLE : View.GONE);
                    if (data.pic_list.size() > 0) {
                        setVideoViewShow(viewHolder.videoCoverImage, data);
                    }
                } else if (data.pic_type == 3) {
                    viewHolder.musicFrame.setVisibility(data.pic_list.size() > 0 ? View.VISIBLE : View.GONE);
                    if (data.pic_list.size() > 0) {
                        setAudioViewShow(viewHolder.music_userImage, viewHolder.music_nameText, viewHolder.music_timeText, viewHolder.musicFrame, data);
                    }
                }
                // Comment area and bottomLayout are shown only when the post has comments.
                viewHolder.commentView.setVisibility(data.commentList.size() > 0 ? View.VISIBLE : View.GONE); //评论
                viewHolder.bottomLayout.setVisibility(data.commentList.size() > 0 ? View.VISIBLE : View.GONE);
                // A new comment adapter per bind; its delete callback asks for confirmation in the
                // shared inheritDialog, then calls setItemClearData.
                DynamicChildAdapter commentAdapter = new DynamicChildAdapter(BuddhismDeatilsPage.this, appDefault.getUserData(), 3, data);
                viewHolder.wrapListview.setAdapter(commentAdapter);
                commentAdapter.setOnItemDeleteListener(new DynamicChildAdapter.OnItemDeleteListener() {
                    @Override
                    public void onItemDelete(final DynamicChildObject comment, final DynamicGroupObject group) {
                        inheritDialog.setMessage("是否确认删除此评论？");
                        inheritDialog.setPositiveClick("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setItemClearData(comment, group);
                                dialog.dismiss();
                            }
                        });
                        inheritDialog.setNegativeClick("取消", null);
                        inheritDialog.show();
                    }
                });
            } else {
                isPraise = true;
            }
            // Counters are written in parentheses, so a share_num of 12 shows as "(12)".
            viewHolder.praiseImage.setSelected(data.is_praise == 1);
            viewHolder.shareNumText.setText("(" + data.share_num + ")");
            viewHolder.praiseNumText.setText("(" + data.praise_num + ")");
            viewHolder.commentNumText.setText("(" + data.comment_num + ")");
            // The badge appears only for a positive update_comment_num; the receiver resets it to
            // 0 after an update.
            viewHolder.newNumText.setVisibility(data.update_comment_num > 0 ? View.VISIBLE : View.GONE);
            viewHolder.newNumText.setText(String.valueOf(data.update_comment_num));
            // The more-comments text appears once the post carries 4 or more comments.
            viewHolder.childMText.setVisibility(data.commentList.size() >= 4 ? View.VISIBLE : View.GONE);
            //事件设置
            viewHolder.headPortraitView.userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOnItemClick(0, data);
                }
            });
            viewHolder.statusText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOnItemClick(1, data);
                }
            });
            viewHolder.topText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOnItemClick(2, data);
                }
            });
            viewHolder.deleteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOnItemClick(3, data);
                }
            });
            viewHolder.reportText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOnItemClick(10, data);
                }
            });
            viewHolder.rejoiceText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOnItemClick(4, data);
                }
            });
            viewHolder.oemText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOnItemClick(5, data);
                }
            });
            viewHolder.signText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOnItemClick(6, data);
                }
            });
            // Returning false lets the grid keep handling the touch after a finger-up opens the
            // post details.
            viewHolder.picGridview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        setOnItemClick(7, data);
                    }
                    return false;
                }
            });
            viewHolder.wrapListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    setOnItemClick(7, data);
                }
            });
            viewHolder.shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOnItemClick(8, data);
                }
            });
            viewHolder.praiseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOnItemClick(9, data);
                }
            });
            viewHolder.commentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOnItemClick(7, data);
                }
            });
            viewHolder.childMText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOnItemClick(7, data);
                }
            });
            // A tap anywhere else on the row opens the post details, the same code 7 as the
            // comment button.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOnItemClick(7, data);
                }
            });
            return view;
        }

        /**
         * Caches the row's views on the row so recycled rows skip findViewById.
         */
        private class ViewHolder {
            HeadPortraitView headPortraitView;
            TextView titleText;
            TextView statusText;
            TextView topText;
            TextView deleteText;
            TextView reportText;
            WrapLinearLayout menuWrapLayout;
            FrameLayout musicFrame;
            ImageView music_userImage;
            TextView music_nameText;
            TextView music_timeText;
            TextView music_playText;
            CardView videoCardView;
            ImageView videoCoverImage;
            WrapGridView picGridview;
            TextView rejoiceText;
            TextView oemText;
            TextView signText;
            ExpandableTextView expand_text_view;
            TextView timesText;
            LinearLayout shareLayout;
            TextView shareNumText;
            LinearLayout praiseLayout;
            ImageView praiseImage;
            TextView praiseNumText;
            LinearLayout commentLayout;
            TextView commentNumText;
            TextView newNumText;
            View commentView;
            WrapListView wrapListview;
            TextView childMText;
            LinearLayout bottomLayout;
        }
    }

    /**
     * Rebuilds the post's function buttons on each bind, one image per entry. On a 1080-pixel
     * screen each button is 1080 * 126 / 750 = 181 by 1080 * 48 / 750 = 69 pixels. Signed-out
     * users are sent to login; func values other than the two handled do nothing.
     */
    private void setStatusMenu(WrapLinearLayout wrapLinearLayout, DynamicGroupObject groupData) {
        wrapLinearLayout.removeAllViews();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(widthPixels * 126 / 750, widthPixels * 48 / 750);
        for (int index = 0; index < groupData.functionList.size(); index++) {
            final FunctionObject data = groupData.functionList.get(index);
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(layoutParams);
            TCUtils.showSquarepicWithUrlFit(this, imageView, data.pic_url, R.drawable.item_base_transparent);
            wrapLinearLayout.addView(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App appDefault = (App) getApplication();
                    if (appDefault.getUserData() == null) {
                        Intent intent = new Intent(BuddhismDeatilsPage.this, LoginPage.class);
                        BuddhismDeatilsPage.this.startActivity(intent);
                    } else {
                        // The rejoice button fills the dialog with this post's temple and post
                        // ids, then asks the server with type 2; onWhetherResult shows the dialog
                        // only on a code 0 reply.
                        if (data.func.equals("suixiAction")) {
                            AppUtils.onUmengEvent(BuddhismDeatilsPage.this, "temple_details_rejoice", "title", groupData.nickname);
                            rejoiceDialog.setInputRange(1, 0);
                            rejoiceDialog.setRejoiceData(groupData.temple_id, groupData.dynamic_id);
                            WhetherOrNotGongYang(2);
                        } else if (data.func.equals("applyAction")) {  //发心结缘
                            AppUtils.onUmengEvent(BuddhismDeatilsPage.this, "temple_details_sign_up", "title", groupData.nickname);
                            Intent intent = new Intent(BuddhismDeatilsPage.this, IWantSignPage.class);
                            intent.putExtra("faxian_dynamic_id", groupData.dynamic_id);
                            intent.putExtra("temple_id", groupData.temple_id);
                            BuddhismDeatilsPage.this.startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    /**
     * Sizes the image grid by count: 2 or 4 images use two columns in a box 1080 * 466 / 750 = 671
     * pixels wide on a 1080 screen, 1 image one full-width column, and any other count three
     * full-width columns.
     */
    private void setPicViewShow(WrapGridView wrapGridView, DynamicGroupObject data) {
        wrapGridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setOnItemClick(7, data);
                }
                return false;
            }
        });
        if (data.pic_list.size() == 2 || data.pic_list.size() == 4) {
            wrapGridView.setNumColumns(2);
            wrapGridView.setLayoutParams(new LinearLayout.LayoutParams(widthPixels * 466 / 750, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            wrapGridView.setNumColumns(data.pic_list.size() == 1 ? 1 : 3);
            wrapGridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Opens the full-screen image dialog at the tapped index once both storage permissions are
     * granted, or shows a toast when any is denied.
     */
    private void setItemPicClick(final DynamicGroupObject data, final int position) {
        requestRuntimePermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionListener() {
            @Override
            public void onGranted() {
                List<ImageObject> tempList = new ArrayList<>();
                for (int index = 0; index < data.pic_list.size(); index++) {
                    String path = data.pic_list.get(index);
                    tempList.add(new ImageObject(path, false, true));
                }
                imageDialog.setDataList(tempList, position, 0);
                imageDialog.show();
            }

            @Override
            public void onDenied(List<String> deniedPermission) {
                doToast("请打开读写权限");
            }
        });
    }

    /**
     * pic_list index 0 holds the video URL and index 1 the cover; missing entries stay empty
     * strings. The cover is 1080 * 464 / 750 = 668 by 1080 * 348 / 750 = 501 pixels on a 1080
     * screen.
     */
    private void setVideoViewShow(ImageView imageView, DynamicGroupObject groupData) {
        String video_url = "";
        String video_cover_url = "";
        for (int index = 0; index < groupData.pic_list.size(); index++) {
            if (index == 0) {
                video_url = groupData.pic_list.get(index);
            } else if (index == 1) {
                video_cover_url = groupData.pic_list.get(index);
            }
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(widthPixels * 464 / 750, widthPixels * 348 / 750);
        imageView.setLayoutParams(layoutParams);
        TCUtils.showSquarepicWithUrl(this, imageView, video_cover_url, R.drawable.tencent_video_base_picture);
        final Intent intent = new Intent(BuddhismDeatilsPage.this, SimpleVideoPage.class);
        intent.putExtra("video_url", video_url);
        intent.putExtra("video_cover_url", video_cover_url);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
    }

    /**
     * pic_list holds audio URL, picture, title and duration at indexes 0 to 3; missing entries
     * stay empty. The player Intent is built once at bind time and started on tap.
     */
    private void setAudioViewShow(ImageView imageView, TextView music_nameText, TextView music_timeText, FrameLayout frameLayout, DynamicGroupObject groupData) {
        String content = groupData.content;
        String audio_url = "";
        String pic_url = "";
        String audio_text = "";
        String audio_time = "";
        for (int index = 0; index < groupData.pic_list.size(); index++) {
            if (index == 0) {
                audio_url = groupData.pic_list.get(index);
            } else if (index == 1) {
                pic_url = groupData.pic_list.get(index);
            } else if (index == 2) {
                audio_text = groupData.pic_list.get(index);
            } else if (index == 3) {
                audio_time = groupData.pic_list.get(index);
            }
        }
        TCUtils.showSquarepicWithUrl(this, imageView, pic_url, R.drawable.tencent_video_base_picture);
        music_nameText.setText(audio_text);
        music_timeText.setText("时长:" + audio_time);
        final Intent intent = new Intent(BuddhismDeatilsPage.this, WavePlayActivity.class);
        intent.putExtra("pic_url", pic_url);
        intent.putExtra("audio_url", audio_url);
        intent.putExtra("audio_text", audio_text);
        intent.putExtra("audio_time", audio_time);
        intent.putExtra("audio_content", groupData.content);
        intent.putExtra("dynamic_id", groupData.dynamic_id);
        intent.putExtra("audio_type", 1);
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps within 1000 ms of the previous one are ignored, but lastClick still moves:
                // taps at 5000 and 5600 open once, and the next tap must come after 6600.
                if (0 == lastClick || (System.currentTimeMillis() - lastClick > 1000)) {
                    startActivity(intent);
                }
                lastClick = System.currentTimeMillis();
            }
        });
    }

    /**
     * @param type 0:用户详情 1、状态按钮 2、置顶 3、删除 4、随喜 5、发愿 6、结缘 7、评论 8、分享 9、点赞 10、举报
     */
    private void setOnItemClick(int type, final DynamicGroupObject data) {
        // Signed-out users are sent to login for every code. Codes 4 and 5 open the rejoice dialog
        // directly with the page's tid and no server check, unlike the menu's rejoice button,
        // which uses the post's temple_id and WhetherOrNotGongYang(2).
        App appDefault = (App) getApplication();
        UserData userData = appDefault.getUserData();
        if (userData == null) {
            startActivity(new Intent(this, LoginPage.class));
        } else {
            if (type == 0) {
                if (userData == null) {
                    Intent intent = new Intent(BuddhismDeatilsPage.this, LoginPage.class);
                    startActivity(intent);
                    return;
                }
                // redirect_type 2 opens the poster's anchor page and 3 the member page, both keyed
                // by the post's uid.
                if (data.redirect_type == 1) {

                } else if (data.redirect_type == 2) {
                    Intent intent = new Intent(BuddhismDeatilsPage.this, HomeAnchorPage.class);
                    intent.putExtra("serverUserId", data.uid);
                    startActivity(intent);
                } else if (data.redirect_type == 3) {
                    Intent intent = new Intent(BuddhismDeatilsPage.this, HomeMemberPage.class);
                    intent.putExtra("serverUserId", data.uid);
                    startActivity(intent);
                }
            } else if (type == 1) {

            } else if (type == 2) {
                // Pinning toggles on the server and then reloads the whole list in onTopResult.
                setItemTopData(data);
            } else if (type == 3) {
                // inheritDialog is shared with comment deletion, so its buttons and message are
                // set again before each show.
                inheritDialog.setSingleButton(false);
                inheritDialog.setCloseButton(true);
                inheritDialog.setMessage("是否确认删除此动态？");
                inheritDialog.setPositiveClick("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setClearData(data);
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
            } else if (type == 4) {
                // Code 4 resets the dialog's input range before showing it; code 5 below leaves
                // whatever range was set last.
                AppUtils.onUmengEvent(BuddhismDeatilsPage.this, "temple_details_rejoice", "title", data.nickname);
                rejoiceDialog.setInputRange(1, 0);
                rejoiceDialog.setRejoiceData(tid, data.dynamic_id);
                rejoiceDialog.show();
            } else if (type == 5) {
                rejoiceDialog.setRejoiceData(tid, data.dynamic_id);
                rejoiceDialog.show();
            } else if (type == 6) {  //发心结缘
                AppUtils.onUmengEvent(BuddhismDeatilsPage.this, "temple_details_sign_up", "title", data.nickname);
                Intent intent = new Intent(BuddhismDeatilsPage.this, IWantSignPage.class);
                intent.putExtra("faxian_dynamic_id", data.dynamic_id);
                intent.putExtra("temple_id", tid);
                BuddhismDeatilsPage.this.startActivity(intent);
            } else if (type == 7) { //评论
                AppUtils.onUmengEvent(BuddhismDeatilsPage.this, "temple_details_comment", "title", data.nickname);
                if (userData == null) {
                    startActivity(new Intent(this, LoginPage.class));
                    return;
                }
                Intent intent = new Intent(BuddhismDeatilsPage.this, DiscoverDynamicDetails.class);
                intent.putExtra("faxian_dynamic_id", data.dynamic_id);
                intent.putExtra("templeType", 0);
                BuddhismDeatilsPage.this.startActivity(intent);
            } else if (type == 8) { //分享
                // Shares the 1000 ms debounce with the audio frame through lastClick.
                if (0 == lastClick || (System.currentTimeMillis() - lastClick > 1000)) {
                    AppUtils.onUmengEvent(BuddhismDeatilsPage.this, "temple_details_share", "title", data.nickname);
                    // The listener is replaced on each open so the chosen platform is tied to this
                    // row's post.
                    sharePageDialog.setOnItemPageShareListener(new SharePageDialog.OnItemPageShareListener() {
                        @Override
                        public void onItemShareListener(SHARE_MEDIA media) {
                            getShareInfo(false, media, data, 0);
                        }
                    });
                    sharePageDialog.show();
                }
                lastClick = System.currentTimeMillis();
            } else if (type == 9) {
                AppUtils.onUmengEvent(BuddhismDeatilsPage.this, "temple_details_fabulous", "title", data.nickname);
                if (userData == null) {
                    startActivity(new Intent(this, LoginPage.class));
                    return;
                }
                // The praise request has no network check; onPraiseResult flips the local state
                // after a code 0 reply.
                setPraiseData(data);
            } else if (type == 10) {
                // Report dialog is told the post id; the second argument is 0 from this screen.
                reportDialog.setReporteData(data.dynamic_id, 0);
                reportDialog.show();
            }
        }
    }

    /**
     * Inflates the header once and adds it to the list, then rebinds texts, visibility, banners
     * and gallery on every call. onDetailsHeaderResult calls it before the list's first
     * setAdapter, so the header is in place when the adapter is attached.
     */
    private void addHeaderView(List<BannerObject> datalist, String distance, final String temple_title, final String introduction, final String cover_url, List<GalleryObject> gallerylist, int isManager) {
        if (headerView == null) {
            headerView = LayoutInflater.from(this).inflate(R.layout.header_buddhism_details, null);
            bannerFrame = (FrameLayout) headerView.findViewById(R.id.bannerFrame);
            pagerview = (UiPagerView) headerView.findViewById(R.id.pagerview);
            indicator = (PageIndicator) headerView.findViewById(R.id.indicator);
            areaText = (TextView) headerView.findViewById(R.id.areaText);
            contentText = (TextView) headerView.findViewById(R.id.contentText);
            msgText = (TextView) headerView.findViewById(R.id.msgText);
            managerLayout = (LinearLayout) headerView.findViewById(R.id.managerLayout);
            recyclerGallery = (RecyclerGallery) headerView.findViewById(R.id.recyclerGallery);
            dynamicFrame = (FrameLayout) headerView.findViewById(R.id.dynamicFrame);
            releaseFrame = (FrameLayout) headerView.findViewById(R.id.releaseFrame);
            releaseImage = (ImageView) headerView.findViewById(R.id.releaseImage);
            listView.addHeaderView(headerView);
        }
        areaText.setText(distance);
        contentText.setText(introduction.trim());
        // The post section frame shows only for non-managers; the release button shows only for
        // signed-in managers. onDetailsResult later also hides the post frame when the list is
        // empty.
        dynamicFrame.setVisibility(isManager == 0 ? View.VISIBLE : View.GONE);
        releaseFrame.setVisibility(isManager != 0 && appDefault.getUserData() != null ? View.VISIBLE : View.GONE);
        // Opens the introduction screen for a result, passing the current follow state, so a
        // change made there comes back through onActivityResult.
        msgText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.onUmengEvent(BuddhismDeatilsPage.this, "temple_details_introduces");
                Intent intent = new Intent(BuddhismDeatilsPage.this, IntroduceTemplePage.class);
                intent.putExtra("temple_id", tid);
                intent.putExtra("temple_title", temple_title);
                intent.putExtra("temple_content", introduction);
                intent.putExtra("temple_cover", cover_url);
                intent.putExtra("temple_attention", followText.isSelected() ? 1 : 0);
                BuddhismDeatilsPage.this.startActivityForResult(intent, REQUEST_TEMPLE_INTRODUCE);
            }
        });
        releaseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App appDefault = (App) getApplication();
                releaseDialog.setTempleTeleaseData(appDefault.getUserData());
                releaseDialog.setCloseButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                releaseDialog.show();
            }
        });
        // The banner height is 400 design units: 1080 * 400 / 750 = 576 pixels on a 1080 screen;
        // the frame is hidden when there are no banners.
        int imageWidth = widthPixels * 400 / 750;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageWidth);
        bannerFrame.setLayoutParams(layoutParams);
        bannerFrame.setVisibility(datalist.size() > 0 ? View.VISIBLE : View.GONE);
        pagerview.setAdapter(new BannerAdapter(getLayoutInflater(), datalist));
        // The pager reports page changes to the indicator, whose page count equals the banner
        // count.
        pagerview.setPositionListener(new UiPagerView.PositionListener() {
            @Override
            public void onPositionChange(int position) {
                indicator.setPageIndex(position);
            }
        });
        indicator.setPageCount(datalist.size());
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerGallery.setLayoutManager(mLayoutManager);
        // The masters section is hidden when the gallery list is empty.
        managerLayout.setVisibility(gallerylist.size() > 0 ? View.VISIBLE : View.GONE);
        galleryAdapter = new GalleryAdapter(LayoutInflater.from(this), gallerylist);
        recyclerGallery.setAdapter(galleryAdapter);
        // Tapping a master with a positive uid opens that user's anchor page; otherwise the brief
        // page shows the stored introduction, with bid sent as "ancthorid".
        galleryAdapter.setOnItemClickLitener(new OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                GalleryObject data = gallerylist.get(position);
                AppUtils.onUmengEvent(BuddhismDeatilsPage.this, "temple_details_abbot_introduces");
                if (data.uid > 0) {
                    Intent intent = new Intent(BuddhismDeatilsPage.this, HomeAnchorPage.class);
                    intent.putExtra("serverUserId", data.uid);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(BuddhismDeatilsPage.this, BuddhasBurefPage.class);
                    intent.putExtra("pageType", 2);
                    intent.putExtra("brife", data.introduce);
                    intent.putExtra("ancthorid", String.valueOf(data.bid));
                    intent.putExtra("briefCover", data.picture);
                    intent.putExtra("nickname", data.username);
                    BuddhismDeatilsPage.this.startActivity(intent);
                }
            }
        });
    }

    public interface OnItemClickLitener {
        public void onItemClick(View view, int position);
    }

    //轮播图
    class BannerAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<BannerObject> datalist;

        public BannerAdapter(LayoutInflater inflater, List<BannerObject> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }

        @Override
        public int getCount() {
            return datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates only when no view is recycled, but looks up the child views on each call.
         * statuImage is shown when pid is 0 or less.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.item_banner_buddhism_details, null);
            }
            ImageView itemImage = (ImageView) view.findViewById(R.id.itemImage);
            TextView itemText = (TextView) view.findViewById(R.id.itemText);
            ImageView statuImage = (ImageView) view.findViewById(R.id.statuImage);
            final BannerObject data = datalist.get(position);
            Glide.with(BuddhismDeatilsPage.this).load(data.url).diskCacheStrategy(DiskCacheStrategy.RESOURCE).centerCrop().into(itemImage);
            itemText.setText(data.title);
            statuImage.setVisibility(data.pid > 0 ? View.GONE : View.VISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBannerItemClick(data);
                }
            });
            return view;
        }
    }

    /**
     * pid 0 opens the temple video. Otherwise every banner with a positive pid becomes one image
     * page, starting at the one with the tapped URL: for banners [video, A, B], tapping B opens
     * [A, B] at position 1.
     */
    private void setBannerItemClick(BannerObject data) {
        if (data.pid == 0) {
            AppUtils.onUmengEvent(BuddhismDeatilsPage.this, "temple_details_videos");
            Intent intent = new Intent(BuddhismDeatilsPage.this, BannerVideoPage.class);
            intent.putExtra("video_url", data.video_url);
            intent.putExtra("video_cover_url", data.video_cover_url);
            startActivity(intent);
        } else {
            AppUtils.onUmengEvent(BuddhismDeatilsPage.this, "temple_details_picture");
            ArrayList<ImageData> imagelist = new ArrayList<>();
            for (int index = 0; index < bannerlist.size(); index++) {
                BannerObject item = bannerlist.get(index);
                if (item.pid > 0) {
                    imagelist.add(new ImageData(item.url, item.title, item.introduce));
                }
            }
            int start_position = 0;
            // The last image with a matching URL wins, and position 0 is used when none matches.
            for (int index = 0; index < imagelist.size(); index++) {
                ImageData dataitem = imagelist.get(index);
                if (dataitem.getImageUrl().equals(data.url)) {
                    start_position = index;
                }
            }
            Intent intent = new Intent(BuddhismDeatilsPage.this, BannerImagePage.class);
            intent.putParcelableArrayListExtra("imagelist", imagelist);
            intent.putExtra("position", start_position);
            startActivity(intent);
        }
    }

    //轮播图数据
    class BannerObject {
        /**
         * pid 0 marks the temple's video entry, which onDetailsHeaderResult fills with the temple
         * video and cover URLs; other entries leave those URLs empty.
         */
        int pid;
        int tid;
        String title;
        String url;
        String introduce;
        String video_url;
        String video_cover_url;

        public BannerObject(int pid, int tid, String title, String url, String introduce, String video_url, String video_cover_url) {
            this.pid = pid;
            this.tid = tid;
            this.title = title;
            this.url = url;
            this.introduce = introduce;
            this.video_url = video_url;
            this.video_cover_url = video_cover_url;
        }
    }

    /**
     * Loads the temple header. Without network it shows networkLayout and returns; otherwise it
     * posts the user's credentials, tid, location and load_page, and both outcomes go to
     * onDetailsHeaderResult.
     */
    public void getDetailsHeaderData() {
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(this)) {
            return;
        }
        JSONObject json = new JSONObject();
        App appDefault = (App) getApplication();
        UserData userData = appDefault.getUserData();
        try {
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("token", userData == null ? "" : userData.getToken());
            json.put("tid", tid);
            json.put("longitude", appDefault.getLongitudeData());
            json.put("latitude", appDefault.getLatitudeData());
            // load_page is 0 on the first call from onCreate, and the last list page requested on
            // later calls.
            json.put("page", load_page);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=Faxian&a=templeDetail", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String result) {
                onDetailsHeaderResult(code, message, result);
            }

            @Override
            public void onHttpFail(int code, String message) {
                onDetailsHeaderResult(code, message, null);
            }
        });
    }

    /**
     * Parses the detail reply into the title, follow state, footer buttons, header and the page
     * fields tid, join_hands and isManager. A code 0 result, after parsing, also creates or
     * refreshes the adapter and starts the list load.
     */
    public void onDetailsHeaderResult(int code, String message, String result) {
        String temple_name = "";
        double longitude = 0;
        double latitude = 0;
        String city = "";
        String cover_url = "";
        String video_url = "";
        String video_cover_url = "";
        String introduction = "";
        int followers = 0;
        String followers_desc = "";
        String distance = "";
        String address_detail = "";
        int siyuannums = 0;
        int peoples = 0;
        int isAttention = 0;
        // Both lists are replaced on each call, so the header shows only the latest reply and is
        // emptied when parsing fails.
        gallerylist = new ArrayList<>();
        bannerlist = new ArrayList<>();
        if (code == 0) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                tid = RegHelper.getJSONInt(jsonObject, "tid");
                temple_name = RegHelper.getJSONString(jsonObject, "name");
                longitude = RegHelper.getJSONDouble(jsonObject, "longitude");
                latitude = RegHelper.getJSONDouble(jsonObject, "latitude");
                city = RegHelper.getJSONString(jsonObject, "city");
                cover_url = RegHelper.getJSONString(jsonObject, "cover_url");
                video_url = RegHelper.getJSONString(jsonObject, "video_url");
                video_cover_url = RegHelper.getJSONString(jsonObject, "video_cover_url");
                introduction = RegHelper.getJSONString(jsonObject, "introduction");
                join_hands = RegHelper.getJSONInt(jsonObject, "join_hands");
                followers = RegHelper.getJSONInt(jsonObject, "followers");
                followers_desc = RegHelper.getJSONString(jsonObject, "followers_desc");
                distance = RegHelper.getJSONString(jsonObject, "distance");
                address_detail = RegHelper.getJSONString(jsonObject, "address_detail");
                isManager = RegHelper.getJSONInt(jsonObject, "isManager");
                siyuannums = RegHelper.getJSONInt(jsonObject, "siyuannums");
                peoples = RegHelper.getJSONInt(jsonObject, "peoples");
                isAttention = RegHelper.getJSONInt(jsonObject, "isAttention");
                JSONArray bannerArray = new JSONArray(RegHelper.getJSONArrayText(jsonObject, "templeImgSet"));
                for (int index = 0; index < bannerArray.length(); index++) {
                    JSONObject situation = bannerArray.getJSONObject(index);
                    int pid = RegHelper.getJSONInt(situation, "pid");
                    int tid = RegHelper.getJSONInt(situation, "tid");
                    String title = RegHelper.getJSONString(situation, "title");
                    String url = RegHelper.getJSONString(situation, "url");
                    String introduce = RegHelper.getJSONString(situation, "introduce");
                    // Only the entry with pid 0 receives the temple's video and cover URLs.
                    BannerObject content = new BannerObject(pid, tid, title, url, introduce, pid == 0 ? video_url : "", pid == 0 ? video_cover_url : "");
                    bannerlist.add(content);
                }
                JSONArray galleryArray = new JSONArray(RegHelper.getJSONArrayText(jsonObject, "templeBossSet"));
                for (int index = 0; index < galleryArray.length(); index++) {
                    JSONObject situation = galleryArray.getJSONObject(index);
                    int bid = RegHelper.getJSONInt(situation, "bid");
                    int temple_id = RegHelper.getJSONInt(situation, "tid");
                    int uid = RegHelper.getJSONInt(situation, "uid");
                    String username = RegHelper.getJSONString(situation, "username");
                    String picture = RegHelper.getJSONString(situation, "picture");
                    String position = RegHelper.getJSONString(situation, "position");
                    String introduce = RegHelper.getJSONString(situation, "introduce");
                    GalleryObject data = new GalleryObject(bid, temple_id, uid, username, picture, position, introduce);
                    gallerylist.add(data);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure is turned into code -1 with the network message when result was
                // null and the JSON message otherwise, so the success branch below is skipped.
                code = -1;
                message = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        if (code == 0) {
            appTitle.setText(temple_name);
            followText.setVisibility(View.VISIBLE);
            // Managers see the follower count; others see a follow label whose selected state
            // mirrors isAttention.
            if (this.isManager == 1) {
                followText.setText(followers + "人关注");
            } else {
                followText.setSelected(isAttention == 1);
                followText.setText(followText.isSelected() ? "取消关注" : "关注寺院");
            }
            bottomLayout.setVisibility(this.join_hands == 1 ? View.VISIBLE : View.GONE); //显示
            templeLText.setVisibility(this.isManager == 1 ? View.VISIBLE : View.GONE);
            templeRText.setVisibility(this.isManager == 1 ? View.VISIBLE : View.GONE);
            memberLText.setVisibility(this.isManager == 1 ? View.GONE : View.VISIBLE);
            memberRText.setVisibility(this.isManager == 1 ? View.GONE : View.VISIBLE);
            // Html.fromHtml lets the count line of the temple button take its own color and line
            // break.
            templeLText.setText(Html.fromHtml("<font color='#6f2108'>已有" + siyuannums + "人</font><br/>供养寺院"));
            templeRText.setText("已有" + peoples + "人供养三宝");
            // The header is added before the adapter is first set, and getDetailsData(true) runs
            // only after both are ready.
            addHeaderView(bannerlist, distance, temple_name, introduction, cover_url, gallerylist, this.isManager);
            if (mAdapter == null) {
                mAdapter = new GroupAdapter(LayoutInflater.from(this), datalist);
                listView.setAdapter(mAdapter);
            } else {
                mAdapter.updateGroupData(datalist);
            }
            getDetailsData(true);
        } else {
            // Code 2 clears the stored user and opens login for a result; every failure also shows
            // its message.
            if (code == 2) {
                App appDeafult = (App) getApplication();
                appDeafult.setUserData(null);
                Intent intent = new Intent(this, LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
            doToast(message);
        }
    }

    /**
     * Horizontal list of masters in the header; clicks are passed to the OnItemClickLitener set
     * after creation.
     */
    class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {
        LayoutInflater inflater;
        List<GalleryObject> datalist;
        private OnItemClickLitener mOnItemClickLitener;

        public GalleryAdapter(LayoutInflater inflater, List<GalleryObject> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }

        public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
            this.mOnItemClickLitener = mOnItemClickLitener;
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_buddhism_details_master, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            viewHolder.itemFrame = (FrameLayout) view.findViewById(R.id.itemFrame);
            viewHolder.itemImage = (ImageView) view.findViewById(R.id.itemImage);
            viewHolder.masterText = (TextView) view.findViewById(R.id.masterText);
            viewHolder.nameText = (TextView) view.findViewById(R.id.nameText);
            viewHolder.contentText = (TextView) view.findViewById(R.id.contentText);
            // Each card is 694 by 252 design units: 1080 * 694 / 750 = 999 by 1080 * 252 / 750 =
            // 362 pixels on a 1080 screen.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(widthPixels * 694 / 750, widthPixels * 252 / 750);
            viewHolder.itemFrame.setLayoutParams(layoutParams);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
            final GalleryObject data = datalist.get(position);
            TCUtils.showSquarepicWithUrl(BuddhismDeatilsPage.this, viewHolder.itemImage, data.picture, R.drawable.image_default_audio);
            viewHolder.masterText.setText(data.position);
            viewHolder.nameText.setText(data.username);
            viewHolder.contentText.setText(data.introduce);
            // The click handler is attached only if a listener exists at bind time; addHeaderView
            // sets it right after setAdapter, before the rows are laid out and bound.
            if (mOnItemClickLitener != null) {
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOnItemClickLitener.onItemClick(viewHolder.itemView, position);
                    }
                });
            }
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            FrameLayout itemFrame;
            ImageView itemImage;
            TextView masterText;
            TextView nameText;
            TextView contentText;

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    class GalleryObject {
        /**
         * bid is sent as "ancthorid" to the brief page when uid is not positive.
         */
        int bid;
        int tid;
        int uid;
        String username;
        String picture;
        String position;
        String introduce;

        public GalleryObject(int bid, int tid, int uid, String username, String picture, String position, String introduce) {
            this.bid = bid;
            this.tid = tid;
            this.uid = uid;
            this.username = username;
            this.picture = picture;
            this.position = position;
            this.introduce = introduce;
        }
    }

    /**
     * Requests one page of posts: page 1 on refresh, curr_page + 1 on load-more. Without network
     * it only ends the matching refresh animation, leaving the list unchanged.
     */
    public void getDetailsData(boolean isRefresh) {
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(this)) {
            if (isRefresh) {
                refreshLayout.finishRefreshing();
            } else {
                refreshLayout.finishLoadmore();
            }
            return;
        }
        // The loading animation runs only before the first reply; onDetailsResult clears it.
        if (isFirst) {
            AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
            loadImage.setImageDrawable(drawable);
            loadImage.setVisibility(View.VISIBLE);
            drawable.start();
        }
        // Disposing the previous subscription under the lock keeps an older reply from landing
        // after a newer request has changed load_page.
        synchronized (syncObject) {
            if (mDisposable != null) {
                mDisposable.dispose();
            }
            // With curr_page 1, a load-more sets load_page to 2; a refresh always resets it to
            // PAGE_FROM.
            load_page = isRefresh ? PAGE_FROM : (curr_page + 1);
            JSONObject json = new JSONObject();
            UserData userData = ((App) getApplication()).getUserData();
            try {
                json.put("userid", userData == null ? "" : userData.getUserid());
                json.put("token", userData == null ? "" : userData.getToken());
                json.put("temple_id", tid);
                json.put("category", 1);
                json.put("page", this.load_page);
                json.put("pageNum", PAGE_SIZE);
                // Pages past the first also send the id of the current top post, so datalist must
                // hold at least one entry when a load-more starts.
                if (this.load_page > PAGE_FROM) {
                    json.put("first_dynamic_id", datalist.get(0).dynamic_id);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The reply callbacks take the same lock before handing off to onDetailsResult.
            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=FaxianDynamic&a=getDynamicList", json, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int code, String message, String result) {
                    synchronized (syncObject) {
                        onDetailsResult(code, message, result, isRefresh);
                    }
                }

                @Override
                public void onHttpFail(int code, String message) {
                    synchronized (syncObject) {
                        onDetailsResult(code, message, null, isRefresh);
                    }
                }
            });
        }
    }

    /**
     * Applies a page reply to datalist, ends the refresh or load-more animation, redraws the list
     * and, on success, records the page in curr_page.
     */
    public void onDetailsResult(int code, String message, String result, boolean isRefresh) {
        if (isFirst) {
            loadImage.setImageDrawable(null);
            loadImage.setVisibility(View.GONE);
            isFirst = false;
        }
        // A reply whose load_page is neither the first page nor the one after curr_page is
        // dropped; with curr_page 1, replies for page 1 or 2 are accepted.
        if (load_page != PAGE_FROM && load_page != (curr_page + 1)) {
            return;
        }
        if (code == 0) {
            // Copy taken before a refresh clears the list, so a parse failure can restore the
            // previous posts.
            List<DynamicGroupObject> backupList = new ArrayList<>(datalist);
            try {
                if (isRefresh) {
                    datalist.clear();
                }
                // An empty result on refresh leaves the list empty and skips finishData.
                if (!TextUtils.isEmpty(result)) {
                    JSONArray jsonarray = new JSONArray(result);
                    for (int index = 0; index < jsonarray.length(); index++) {
                        JSONObject situation = jsonarray.getJSONObject(index);
                        int faxian_dynamic_id = RegHelper.getJSONInt(situation, "faxian_dynamic_id");
                        String content = RegHelper.getJSONString(situation, "content");
                        int uid = RegHelper.getJSONInt(situation, "uid");
                        int avatarLight = RegHelper.getJSONInt(situation, "avatarLight");
                        String nickname = RegHelper.getJSONString(situation, "nickname");
                        String picurl = RegHelper.getJSONString(situation, "picurl");
                        int pic_type = RegHelper.getJSONInt(situation, "pic_type");
                        int share_num = RegHelper.getJSONInt(situation, "share_num");
                        int comment_num = RegHelper.getJSONInt(situation, "comment_num");
                        int praise_num = RegHelper.getJSONInt(situation, "praise_num");
                        int is_praise = RegHelper.getJSONInt(situation, "is_praise");    //点赞
                        String create_time = RegHelper.getJSONString(situation, "create_time");
                        int user_identification = RegHelper.getJSONInt(situation, "user_identification");
                        int update_comment_num = RegHelper.getJSONInt(situation, "update_comment_num");
                        int redirect_type = RegHelper.getJSONInt(situation, "redirect_type");
                        String type_name = RegHelper.getJSONString(situation, "type_name");
                        int temple_id = RegHelper.getJSONInt(situation, "temple_id");
                        int dynamic_manage = RegHelper.getJSONInt(situation, "dynamic_manage");
                        int is_stick = RegHelper.getJSONInt(situation, "is_stick");
                        String type_string = RegHelper.getJSONString(situation, "type_string");
                        // Function buttons, media paths and comments are nested arrays inside each
                        // post and are read into their own lists.
                        JSONArray functionArray = new JSONArray(RegHelper.getJSONArrayText(situation, "functionList"));
                        List<FunctionObject> functionList = new ArrayList<>();
                        for (int k = 0; k < functionArray.length(); k++) {
                            JSONObject item = functionArray.getJSONObject(k);
                            String pic_url = RegHelper.getJSONString(item, "pic_url");
                            String func = RegHelper.getJSONString(item, "func");
                            functionList.add(new FunctionObject(pic_url, func));
                        }
                        JSONArray imageArray = new JSONArray(RegHelper.getJSONArrayText(situation, "pic_list"));
                        List<String> pic_list = new ArrayList<>();
                        for (int k = 0; k < imageArray.length(); k++) {
                            String value = imageArray.getString(k);
                            pic_list.add(value);
                        }
                        JSONArray commentArray = new JSONArray(RegHelper.getJSONArrayText(situation, "commentList"));
                        List<DynamicChildObject> commentList = new ArrayList<>();
                        for (int k = 0; k < commentArray.length(); k++) {
                            JSONObject item = commentArray.getJSONObject(k);
                            int comment_id = RegHelper.getJSONInt(item, "comment_id");
                            String comment_nickname = RegHelper.getJSONString(item, "nickname");
                            String comment_picurl = RegHelper.getJSONString(item, "picurl");
                            String comment_create_time = RegHelper.getJSONString(item, "create_time");
                            String comment_content = RegHelper.getJSONString(item, "content");
                            int to_uid = RegHelper.getJSONInt(item, "to_uid");
                            String to_name = RegHelper.getJSONString(item, "to_name");
                            int userid = RegHelper.getJSONInt(item, "userid");
                            int comment_user_identification = RegHelper.getJSONInt(item, "user_identification");
                            int comment_avatarLight = RegHelper.getJSONInt(item, "avatarLight");
                            DynamicChildObject itemInfo = new DynamicChildObject(comment_id, comment_nickname, comment_picurl, comment_create_time, comment_content, to_uid, to_name, userid, comment_user_identification, comment_avatarLight);
                            commentList.add(itemInfo);
                        }
                        DynamicGroupObject data = new DynamicGroupObject(faxian_dynamic_id, content, uid, avatarLight, nickname, picurl, pic_type, pic_list, functionList, share_num, comment_num, praise_num, is_praise, update_comment_num, create_time, user_identification, redirect_type, temple_id, type_name, commentList, dynamic_manage, is_stick, type_string);
                        datalist.add(data);
                    }
                    // Tells the refresh layout how many posts this page returned.
                    refreshLayout.finishData(jsonarray.length());
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Restores the list as it was before this reply and reports a network or JSON
                // error.
                datalist.clear();
                datalist.addAll(backupList);
                code = -1;
                message = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        // The refresh or load-more animation is ended whether the reply succeeded or failed.
        if (isRefresh) {
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }
        if (code == 0) {
            // The post section frame shows only for non-managers with at least one post.
            dynamicFrame.setVisibility(this.isManager == 0 && datalist.size() > 0 ? View.VISIBLE : View.GONE);
            if (mAdapter == null) {
                mAdapter = new GroupAdapter(LayoutInflater.from(this), datalist);
                listView.setAdapter(mAdapter);
            } else {
                mAdapter.updateGroupData(datalist);
            }
            // curr_page advances only after a successful reply, so a failed load-more retries the
            // same page next time.
            this.curr_page = this.load_page;
        } else {
            if (code == 2) {
                App appDeafult = (App) getApplication();
                appDeafult.setUserData(null);
                Intent intent = new Intent(this, LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
            doToast(message);
        }
    }

    /**
     * 关注寺院
     */
    public void setTempleAttentionData(int temple_id, int attention) {
        // Sends the follow flag for the temple and shows the loading dialog until
        // onTempleAttentionResult; without network it only shows a toast.
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.show();
        JSONObject json = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("token", userData == null ? "" : userData.getToken());
            json.put("tid", temple_id);
            json.put("flag", attention);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=Faxian&a=templeAttention", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String result) {
                onTempleAttentionResult(code, message, result);
            }

            @Override
            public void onHttpFail(int code, String message) {
                onTempleAttentionResult(code, message, null);
            }
        });
    }

    /**
     * On code 0 the label's selection is flipped locally instead of reloading the header. Code 2
     * opens login without waiting for a result.
     */
    public void onTempleAttentionResult(int code, String message, String result) {
        loadDialog.dismiss();
        if (code == 0) {
            followText.setSelected(!followText.isSelected());
            followText.setText(followText.isSelected() ? "取消关注" : "关注寺院");
            doToast(message);
        } else {
            if (code == 2) {
                App appDeafult = (App) getApplication();
                appDeafult.setUserData(null);
                Intent intent = new Intent(this, LoginPage.class);
                startActivity(intent);
            }
            doToast(message);
        }
    }

    /**
     * Asks the server whether this support type is allowed for the temple; onWhetherResult acts on
     * the same type. userData is read without a null check, so a signed-in user is required; the
     * shown callers check login first.
     */
    private void WhetherOrNotGongYang(int type) {
        if (!RegHelper.isNetwork(BuddhismDeatilsPage.this)) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        JSONObject json = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            json.put("userid", userData.getUserid());
            json.put("token", userData.getToken());
            json.put("temple_id", tid);
            json.put("type", type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=Faxian&a=isCanGongyang", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String result) {
                onWhetherResult(code, message, result, type);
            }

            @Override
            public void onHttpFail(int code, String message) {
                onWhetherResult(code, message, null, type);
            }
        });
    }

    /**
     * Type 0 opens the three-treasures support screen, type 1 the temple support screen, and type
     * 2 shows the rejoice dialog prepared by the caller.
     */
    private void onWhetherResult(int code, String message, String result, int type) {  //供养
        loadDialog.dismiss();
        if (code == 0) {
            if (type == 0) {
                Intent intent = new Intent(BuddhismDeatilsPage.this, SupportSamboPage.class);  //供养三宝
                intent.putExtra("temple_id", tid);
                startActivity(intent);
            } else if (type == 1) {
                Intent intent = new Intent(BuddhismDeatilsPage.this, SupportTemplePage.class);//供养寺院
                intent.putExtra("temple_id", tid);
                startActivity(intent);
            } else if (type == 2) {
                rejoiceDialog.show();  //随喜功德
            }
        } else {
            if (code == 2) {
                App appDeafult = (App) getApplication();
                appDeafult.setUserData(null);
                Intent intent = new Intent(BuddhismDeatilsPage.this, LoginPage.class);
                startActivity(intent);
            }
            doToast(message);
        }
    }

    /**
     * 我愿随喜功德－提交
     */
    public void setRejoiceData(int temple_id, String realname, String amount, int dynamic_id) {
        // Submits a rejoice amount for a post; onSubmitResult saves the returned gongyang_id for a
        // later share.
        if (!RegHelper.isNetwork(BuddhismDeatilsPage.this)) {
            Toast.makeText(BuddhismDeatilsPage.this, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        JSONObject json = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("token", userData == null ? "" : userData.getToken());
            json.put("temple_id", temple_id);
            json.put("realname", realname);
            json.put("amount", amount);
            json.put("faxian_dynamic_id", dynamic_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=FaxianDynamic&a=suixiSubmit", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String result) {
                onSubmitResult(code, message, result);
            }

            @Override
            public void onHttpFail(int code, String message) {
                onSubmitResult(code, message, null);
            }
        });
    }

    /**
     * Code 0 shows the share prompt, code 3 the recharge prompt, and code 2 clears the user and
     * opens login; a parse failure becomes code -1.
     */
    public void onSubmitResult(int code, String message, String result) {
        loadDialog.dismiss();
        if (code == 0) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                gongyang_id = RegHelper.getJSONInt(jsonObject, "gongyang_id");  //我要随喜后，分享的id
            } catch (Exception e) {
                e.printStackTrace();
                code = -1;
                message = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        if (code == 0) {
            shareDialog.show();
        } else if (code == 3) {
            chongzhiDialog.show();
        } else {
            if (code == 2) {
                App appDeafult = (App) getApplication();
                appDeafult.setUserData(null);
                Intent intent = new Intent(BuddhismDeatilsPage.this, LoginPage.class);
                startActivity(intent);
            }
            doToast(message);
        }
    }

    /**
     * Always sends praise 1; the server reply's "num" becomes the new count.
     */
    public void setPraiseData(final DynamicGroupObject data) {
        loadDialog.show();
        JSONObject json = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("token", userData == null ? "" : userData.getToken());
            json.put("faxian_dynamic_id", data.dynamic_id);
            json.put("praise", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=FaxianDynamic&a=praiseDynamic", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String result) {
                onPraiseResult(code, message, result, data);
            }

            @Override
            public void onHttpFail(int code, String message) {
                onPraiseResult(code, message, null, data);
            }
        });
    }

    /**
     * Flips is_praise and sets praise_num on every entry with the post's id, then redraws with
     * isPraise false so only the counters and icon change.
     */
    public void onPraiseResult(int code, String message, String result, DynamicGroupObject data) {
        loadDialog.dismiss();
        int num = 0;
        if (code == 0) {
            try {
                if (!TextUtils.isEmpty(result)) {
                    JSONObject jsonObject = new JSONObject(result);
                    num = RegHelper.getJSONInt(jsonObject, "num");
                }
            } catch (Exception e) {
                e.printStackTrace();
                code = -1;
                message = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        if (code == 0) {
            isPraise = false;
            for (DynamicGroupObject groupObject : datalist) {
                if (groupObject.dynamic_id == data.dynamic_id) {
                    groupObject.is_praise = groupObject.is_praise == 0 ? 1 : 0;
                    groupObject.praise_num = num;
                }
            }
            mAdapter.updateGroupData(datalist);
            // data is the list's own entry, so here it already holds the flipped value: 0 shows a
            // fixed toast and 1 shows the server message.
            if (data.is_praise == 0) {
                doToast("您已赞过该动态");
            } else if (data.is_praise == 1) {
                doToast(message);
            }
        } else {
            if (code == 2) {
                App appDeafult = (App) getApplication();
                appDeafult.setUserData(null);
                Intent intent = new Intent(BuddhismDeatilsPage.this, LoginPage.class);
                startActivity(intent);
            }
            doToast(message);
        }
    }

    /**
     * 删除动态
     */
    private void setClearData(final DynamicGroupObject data) {
        // Deletes a post after the confirmation dialog; onDeleteResult removes it from the list
        // without reloading.
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.setLoadingMsg("删除中...");
        loadDialog.show();
        JSONObject json = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("token", userData == null ? "" : userData.getToken());
            json.put("faxian_dynamic_id", data.dynamic_id);
            // The request type is 1 for posts the user manages and 0 otherwise.
            json.put("type", data.dynamic_manage == 1 ? 1 : 0);
            json.put("temple_id", data.temple_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(true, "/api.php?c=FaxianDynamic&a=deleteDynamic", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String result) {
                onDeleteResult(code, message, result, data);
            }

            @Override
            public void onHttpFail(int code, String message) {
                onDeleteResult(code, message, null, data);
            }
        });
    }

    /**
     * On code 0 removes the matching entry and redraws; on failure the list is left as it was.
     */
    private void onDeleteResult(int code, String message, String result, DynamicGroupObject data) {
        loadDialog.dismiss();
        if (code == 0) {
            doToast(message);
            for (int index = 0; index < datalist.size(); index++) {
                DynamicGroupObject item = datalist.get(index);
                if (item.dynamic_id == data.dynamic_id) {
                    datalist.remove(item);
                }
            }
            mAdapter.updateGroupData(datalist);
        } else {
            if (code == 2) {
                App appDeafult = (App) getApplication();
                appDeafult.setUserData(null);
                Intent intent = new Intent(BuddhismDeatilsPage.this, LoginPage.class);
                startActivity(intent);
            }
            doToast(message);
        }
    }

    /**
     * 置顶
     */
    private void setItemTopData(final DynamicGroupObject data) {
        // Sends 2 when the post is already pinned and 1 when it is not, then reloads the list on
        // success.
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.setLoadingMsg("修改中...");
        loadDialog.show();
        JSONObject json = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("token", userData == null ? "" : userData.getToken());
            json.put("faxian_dynamic_id", data.dynamic_id);
            json.put("temple_id", data.temple_id);
            json.put("type", data.is_stick == 1 ? 2 : 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(true, "/api.php?c=FaxianDynamic&a=dynamicEdit", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String result) {
                onTopResult(code, message, result, data);
            }

            @Override
            public void onHttpFail(int code, String message) {
                onTopResult(code, message, null, data);
            }
        });
    }

    /**
     * A successful change reloads the list through the refresh layout so the pinned order comes
     * from the server.
     */
    private void onTopResult(int code, String message, String result, DynamicGroupObject group) {
        loadDialog.dismiss();
        if (code == 0) {
            doToast(message);
            refreshLayout.startRefresh();
        } else {
            if (code == 2) {
                App appDeafult = (App) getApplication();
                appDeafult.setUserData(null);
                Intent intent = new Intent(BuddhismDeatilsPage.this, LoginPage.class);
                startActivity(intent);
            }
            doToast(message);
        }
    }

    /**
     * Deletes one comment from a post; userData is read without a null check, and a success
     * reloads the whole list.
     */
    private void setItemClearData(final DynamicChildObject comment, final DynamicGroupObject group) {
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.setLoadingMsg("删除中...");
        loadDialog.show();
        JSONObject json = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            json.put("userid", userData.getUserid());
            json.put("token", userData.getToken());
            json.put("faxian_dynamic_id", group.dynamic_id);
            json.put("comment_id", comment.comment_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(true, "/api.php?c=FaxianDynamic&a=deleteDynamicComment", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String result) {
                onItemClearResult(code, message, result);
            }

            @Override
            public void onHttpFail(int code, String message) {
                onItemClearResult(code, message, null);
            }
        });
    }

    private void onItemClearResult(int code, String message, String result) {
        loadDialog.dismiss();
        if (code == 0) {
            doToast(message);
            refreshLayout.startRefresh();
        } else {
            if (code == 2) {
                App appDeafult = (App) getApplication();
                appDeafult.setUserData(null);
                Intent intent = new Intent(BuddhismDeatilsPage.this, LoginPage.class);
                startActivity(intent);
            }
            doToast(message);
        }
    }

    /**
     * First phase (status false) fetches share title, text, icon and link; the second (status
     * true) reports a finished share. Type 0 sends the post id with one type code, any other type
     * sends gongyang_id with another, and data is dereferenced only for type 0.
     */
    private void getShareInfo(boolean status, SHARE_MEDIA mShare_meidia, DynamicGroupObject data, int type) {
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        shareData = data;
        statusType = type;
        UserData userData = ((App) getApplication()).getUserData();
        JSONObject json = new JSONObject();
        try {
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("ancthorid", "");
            json.put("type", type == 0 ? 17 : 21);
            json.put("dynamic_id", type == 0 ? data.dynamic_id : gongyang_id);
            json.put("file_id", "");
            json.put("is_success", status ? 1 : 0);//status获取信息接口时传0,执行分享成功后接口is_success要传1
            json.put("shareto", RegHelper.getShareMeidia(mShare_meidia));
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(true, "/api.php?c=Share&a=fenxiang", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String result) {
                onShareResult(code, message, result, status, mShare_meidia, type);
            }

            @Override
            public void onHttpFail(int code, String message) {
                onShareResult(code, message, null, status, mShare_meidia, type);
            }
        });
    }

    /**
     * The info phase starts the SDK share with the fetched link, title, image and description; the
     * report phase updates share_num on matching posts, for type 0 only.
     */
    private void onShareResult(int code, String message, String result, boolean status, SHARE_MEDIA media, int type) {
        loadDialog.dismiss();
        String icon = "";
        int num = 0;
        if (code == 0) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (!status) {
                    mShareTitle = RegHelper.getJSONString(jsonObject, "title");
                    mShareDescription = RegHelper.getJSONString(jsonObject, "description");
                    icon = RegHelper.getJSONString(jsonObject, "icon");
                    mShareUrl = RegHelper.getJSONString(jsonObject, "weburl");
                } else {
                    num = RegHelper.getJSONInt(jsonObject, "num");
                }
            } catch (Exception e) {
                e.printStackTrace();
                code = -1;
                message = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        if (code == 0) {
            if (!status) {
                mShareImage = new UMImage(this, icon);
                UMWeb web = new UMWeb(mShareUrl);
                web.setTitle(mShareTitle);
                web.setThumb(mShareImage);
                web.setDescription(mShareDescription);
                new ShareAction(this).withText(mShareTitle).withMedia(mShareImage).withMedia(web).setPlatform(media).setCallback(umShareListener).share();
            } else {
                if (type == 0 && shareData != null) {   //状态判断
                    for (DynamicGroupObject item : datalist) {  //只修改分享数
                        if (item.dynamic_id == shareData.dynamic_id) {
                            item.share_num = num;
                        }
                    }
                    mAdapter.updateGroupData(datalist);
                }
            }
        } else {
            doToast(message);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Forwards every result to UMShareAPI so the share SDK can finish its flow, then handles the
     * login and introduction results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        LogUtils.d("result", "onActivityResult");
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                boolean isRegister = data.getBooleanExtra("register", false);
                if (isRegister) {
                    refreshLayout.startRefresh();
                }
            }
        }
        if (requestCode == REQUEST_TEMPLE_INTRODUCE && resultCode == Activity.RESULT_OK && data != null) {
            boolean isCallback = data.getBooleanExtra("callback", false);
            if (isCallback) {
                Bundle bundle = data.getExtras();
                int isAttention = bundle.getInt("isAttention");
                followText.setSelected(isAttention == 1 ? true : false);
                followText.setText(followText.isSelected() ? "取消关注" : "关注寺院");
            }
        }
    }

    /**
     * Requests only the permissions not yet granted, with request code 1; when all are already
     * granted it calls onGranted at once. The listener is kept in mListener for
     * onRequestPermissionsResult.
     */
    public void requestRuntimePermission(String[] permissions, PermissionListener listener) {
        mListener = listener;
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 1);
        } else {
            mListener.onGranted();
        }
    }

    /**
     * For request code 1, calls onGranted when every permission was granted and onDenied with the
     * refused ones otherwise; an empty result array calls neither.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    List<String> deniedPermissions = new ArrayList<>();
                    for (int index = 0; index < grantResults.length; index++) {
                        int result = grantResults[index];
                        String permission = permissions[index];
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            deniedPermissions.add(permission);
                        }
                    }
                    if (deniedPermissions.isEmpty()) {
                        if (mListener != null) {
                            mListener.onGranted();
                        }
                    } else {
                        if (mListener != null) {
                            mListener.onDenied(deniedPermissions);
                        }
                    }
                }
                break;
            default:
        }
    }

}
