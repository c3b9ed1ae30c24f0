/*
 * Shows two tabs of the signed-in user's feed posts, one for posts they published and one for
 * posts they took part in, each in a pull-to-refresh list that pages through server results ten
 * rows at a time. Each tab's request method posts a JSON body with the user id and token, and its
 * result method parses the returned array, clears or extends that tab's list, hands it to the
 * tab's adapter and records the applied page. Rows on the published tab can be deleted, shared,
 * praised or used to rejoice, and each of these posts its own request and updates counters,
 * dialogs or the list from the reply. Sharing takes two round trips: the first fetches the title,
 * link and icon, the share library sends the post, and its success callback reports back so the
 * share count can be updated. Error code 2 in a reply clears the stored user, and most of those
 * paths then open the login screen.
 */
package com.tellaro.buddhas.pages;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Gravity;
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
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.ExpandableTextView;
import com.tellaro.buddhas.widget.HeadPortraitView;
import com.tellaro.buddhas.widget.PagerLayout;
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
 * The activity owns both tabs' lists, adapters, paging counters and dialogs as fields. Callbacks
 * from adapters, dialogs and HTTP listeners all read and write this shared state, so which tab is
 * selected (followFrame or allFrame) decides where many replies are applied.
 */
public class MoreBuddhasCommunion extends BaseActivity {
    /**
     * The selected state of these two frames marks the active tab. Many handlers below test
     * followFrame.isSelected() or allFrame.isSelected() rather than asking the pager, so these
     * flags must stay in step with the page listener.
     */
    FrameLayout followFrame = null, allFrame = null;
    PagerLayout tabLayout = null;
    TwinklingRefreshLayout freshFLayout = null;
    ListView listFView = null;

    TwinklingRefreshLayout freshPLayout = null;
    ListView listPView = null;
    ImageView loadImage = null;

    LinearLayout dataLayout = null;
    TextView dataText = null;
    ImageView dataImage = null;

    /**
     * Rows of the published tab. The adapter is given this same list instance, so the result and
     * praise handlers change rows in place and then only ask the adapter to redraw.
     */
    List<DynamicGroupObject> dataFlist = null;
    GroupAdapter mFAdapter = null;

    /**
     * Created on the first successful reply of the participated tab, not in onCreate, so it is
     * null until that tab has loaded once.
     */
    PartakeAdapter mPAdapter = null;
    List<PartakeObject> dataPlist = null;

    LinearLayout networkLayout = null;
    ImageView networkImage = null;
    TextView networkText = null;
    TextView networkBttn = null;


    /**
     * Request codes for startActivityForResult; onActivityResult uses them to decide which list to
     * reload.
     */
    private static final int MBCOMMUNION_DETAILS = 2;
    private static final int REQUEST_LOGIN = 1;

    /**
     * Filled from the first share reply and then used to build the web link handed to the share
     * library.
     */
    private String mShareTitle = "";
    private String mShareDescription = "";
    private UMImage mShareImage = null;
    private String mShareUrl = "";

    LoadingDialog loadDialog = null;
    ImageShowDialog imageDialog = null;
    IWillRejoiceDialog rejoiceDialog = null;
    CurrencyDialog currencyDialog = null;
    InheritDialog inheritDialog = null;
    /**
     * A second CurrencyDialog, set up in onCreate as the low-balance prompt and shown when a
     * rejoice submit returns error code 3.
     */
    CurrencyDialog chongzhiDialog = null;
    ShareSupportRejoiceDialog shareDialog = null;
    SharePageDialog sharePageDialog = null;

    /**
     * Read at the start of each row bind in GroupAdapter.getView; the shown code only ever sets it
     * to true.
     */
    boolean isPraise = true; //点赞
    /**
     * Shared by both tabs: the first request from either tab shows the loading animation, and the
     * first reply from either tab hides it and clears this flag for good.
     */
    boolean isFirst = true;

    /**
     * Pages count from PAGE_FROM. The load fields hold the page of the request in flight and the
     * current fields the last page applied; both start at 0, meaning nothing loaded yet.
     */
    int PAGE_FROM = 1;
    /**
     * Example: a refresh requests page 1 and a successful reply sets currF_page to 1; a load-more
     * then requests page 2, and currF_page moves to 2 only after that reply is applied.
     */
    int loadF_page = PAGE_FROM - 1, currF_page = PAGE_FROM - 1;  //关注加载页，当前数据页
    int loadA_page = PAGE_FROM - 1, currA_page = PAGE_FROM - 1;  //参与加载页，当前数据页
    int PAGE_SIZE = 10;

    /**
     * Replaced in onCreate by the real screen width. Sizes below are written against a 750-unit
     * wide design, so a value v becomes widthPixels * v / 750 with integer division.
     */
    int widthPixels = 1080;

    /**
     * Set from a successful rejoice submit and sent as the dynamic_id of a type 1 share report;
     * stays -1 until such a submit succeeds.
     */
    int gongyang_id = -1;//提交随喜的id


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_buddhas_communion);

        //状态栏
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        // All dialogs are built once here and reused; later code only changes their listeners or
        // text before showing them.
        rejoiceDialog = new IWillRejoiceDialog(this);
        // getFDynamicList and its result callbacks lock on this object, so it has to exist before
        // any refresh of the published tab can start.
        syncObject = new Object();
        dataFlist = new ArrayList<DynamicGroupObject>();
        dataPlist = new ArrayList<PartakeObject>();
        // The display width in pixels drives the 750-based size scaling used by the media and icon
        // layout helpers.
        widthPixels = this.getResources().getDisplayMetrics().widthPixels;

        loadDialog = new LoadingDialog(this);
        imageDialog = new ImageShowDialog(this);
        currencyDialog = new CurrencyDialog(this);
        inheritDialog = new InheritDialog(this);
        chongzhiDialog = new CurrencyDialog(this);
        shareDialog = new ShareSupportRejoiceDialog(this);
        sharePageDialog = new SharePageDialog(this);

        ImageView btn_back = findViewById(R.id.appBack);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //导航
        TextView statusTextView = findViewById(R.id.appTitle);
        // The title text is set in code rather than taken from the layout.
        statusTextView.setText("我的动态");

        this.followFrame = (FrameLayout) this.findViewById(R.id.followFrame);
        this.allFrame = (FrameLayout) this.findViewById(R.id.allFrame);
        this.tabLayout = (PagerLayout) this.findViewById(R.id.tabLayout);
        this.freshFLayout = (TwinklingRefreshLayout) this.findViewById(R.id.freshFLayout);
        this.listFView = (ListView) this.findViewById(R.id.listFView);
        this.freshPLayout = (TwinklingRefreshLayout) this.findViewById(R.id.freshPLayout);
        this.listPView = (ListView) this.findViewById(R.id.listPView);
        this.loadImage = (ImageView) this.findViewById(R.id.loadImage);
        this.dataLayout = (LinearLayout) this.findViewById(R.id.dataLayout);
        this.dataText = (TextView) this.findViewById(R.id.dataText);
        this.dataImage = (ImageView) this.findViewById(R.id.dataImage);

        this.networkLayout = (LinearLayout) this.findViewById(R.id.networkLayout);
        this.networkImage = (ImageView) this.findViewById(R.id.networkImage);
        this.networkText = (TextView) this.findViewById(R.id.networkText);
        this.networkBttn = (TextView) this.findViewById(R.id.networkBttn);

        //设置页面监听
        this.tabLayout.setOnPageListener(new PagerLayout.OnPageListener() {
            @Override
            public void onPageChange(int pageIndex) {
                //关注选中,发布选中.
                followFrame.setSelected(pageIndex == 0);
                allFrame.setSelected(pageIndex == 1);

                networkLayout.setVisibility(View.GONE);
                dataLayout.setVisibility(View.GONE);
                if (followFrame.isSelected()) {
                    AppUtils.onUmengEvent(MoreBuddhasCommunion.this, "my_buddhist_exchanges_released");
                    freshFLayout.startRefresh();
                }
                if (allFrame.isSelected()) {
                    AppUtils.onUmengEvent(MoreBuddhasCommunion.this, "my_buddhist_exchanges_involved");
                    freshPLayout.startRefresh();
                }

            }
        });

        // Tapping a tab header only moves the pager; the selection flags and the reload happen in
        // the page listener above.
        this.followFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabLayout.setPosition(0);
            }
        });

        this.allFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabLayout.setPosition(1);
            }
        });
        // Starts on tab 0, the published list; the header click listeners switch tabs through this
        // same call.
        this.tabLayout.setPosition(0);

        // Pull-down calls the loader with true, which asks for page 1 and replaces the rows;
        // pull-up calls it with false, which asks for currF_page + 1 and appends.
        this.freshFLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getFDynamicList(true);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getFDynamicList(false);
            }
        });
        LoadingHView headerView = new LoadingHView(this);
        this.freshFLayout.setHeaderView(headerView);
        this.freshFLayout.setFloatRefresh(false);
        // Starts the first load of the published tab. The participated tab's layout is not started
        // here; it loads when its tab is selected or from the network retry button.
        this.freshFLayout.startRefresh();

        LoadingView bottomView = new LoadingView(this);
        this.freshFLayout.setBottomView(bottomView);

        // Same pattern for the participated tab: refresh asks for page 1, load-more asks for
        // currA_page + 1.
        this.freshPLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getPartakeDynamicList(true);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getPartakeDynamicList(false);
            }
        });
        LoadingHView headerView1 = new LoadingHView(this);
        this.freshPLayout.setHeaderView(headerView1);
        this.freshPLayout.setFloatRefresh(false);

        LoadingView bottomView1 = new LoadingView(this);
        this.freshPLayout.setBottomView(bottomView1);

        // The rejoice dialog returns the temple, entered name, amount and post id; setRejoiceData
        // submits them, and a successful submit leads on to the second share dialog.
        rejoiceDialog.setOnRejoiceListener(new IWillRejoiceDialog.OnRejoiceListener() {
            @Override
            public void onRejoiceListener(int temple_id, String realname, String amount, int dynamic_id) {
                setRejoiceData(temple_id, realname, amount, dynamic_id);
            }
        });

        //第二次分享
        shareDialog.setImageView(R.drawable.image_visit_success_share);
        // Second share, offered after a successful rejoice. SMS is ignored. The call uses type 1,
        // so getShareInfo sends gongyang_id and reads shareData only for its id when type is 0,
        // which keeps a null field from being dereferenced here.
        shareDialog.setShareVisitClickListener(new ShareSupportRejoiceDialog.OnVisitShareListener() {
            @Override
            public void onVisitListener(SHARE_MEDIA share_media) {
                if (share_media == SHARE_MEDIA.SMS) {
                    return;
                }
                getShareInfo(false, share_media, shareData, 1);
            }
        });


        // A local named currencyDialog that points at chongzhiDialog, shadowing the field of the
        // same name; only the low-balance dialog is configured here.
        CurrencyDialog currencyDialog = this.chongzhiDialog;
        currencyDialog.setMessage("当前余额不足,充值才可以继续随喜供养\n请您去充值");
        currencyDialog.setMessageGravity(Gravity.CENTER_HORIZONTAL);
        currencyDialog.setNegativeClick("稍后再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        currencyDialog.setPositiveClick("前去充值", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(MoreBuddhasCommunion.this, VoucherCenterPage.class);
                startActivity(intent);
            }
        });


        // Retry after the offline layout: restarts the refresh of whichever tab is selected, which
        // checks the network again.
        this.networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (followFrame.isSelected()) {
                    freshFLayout.startRefresh();
                }
                if (allFrame.isSelected()) {
                    freshPLayout.startRefresh();
                }
            }
        });
    }

    /**
     * Submits a rejoice through the suixiSubmit endpoint. Without network it only shows a toast.
     * When signed out, the id and token are sent as empty strings. Both the success and failure
     * callbacks go to onSubmitResult, with null text on failure.
     */
    public void setRejoiceData(int temple_id, String realname, String amount, int dynamic_id) {
        if (!RegHelper.isNetwork(this)) {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        this.loadDialog.setLoadingMsg("提交中...");
        this.loadDialog.show();

        JSONObject body = new JSONObject();

        App app = (App) this.getApplication();
        UserData userData = app.getUserData();

        // JSONObject.put only throws for invalid values such as non-finite numbers, so the catch
        // mainly guards the body build; a failure still sends whatever keys were added.
        try {
            body.put("userid", userData == null ? "" : userData.getUserid());
            body.put("token", userData == null ? "" : userData.getToken());
            body.put("temple_id", temple_id);
            body.put("realname", realname);
            body.put("amount", amount);
            body.put("faxian_dynamic_id", dynamic_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        OnHttpResultListener listener = new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int error_code, String reason, String resultText) {
                onSubmitResult(error_code, reason, resultText);
            }

            @Override
            public void onHttpFail(int error_code, String reason) {
                onSubmitResult(error_code, reason, null);
            }
        };

        // The returned handle is not kept, so onDestroy does not dispose this request.
        HttpRequest.getInstance().executePost(false, "/api.php?c=FaxianDynamic&a=suixiSubmit", body, listener);
    }


    /**
     * Runs when the rejoice submit answers. On success it reads gongyang_id for the later share
     * report. Example: code 0 with text {"gongyang_id":7} stores 7 and shows the share dialog;
     * code 0 with empty text leaves gongyang_id unchanged but still shows it.
     */
    public void onSubmitResult(int error_code, String reason, String resultText) {
        this.loadDialog.dismiss();
        String message = reason;

        if (error_code == 0) {
            try {
                if (!TextUtils.isEmpty(resultText)) {
                    JSONObject json = new JSONObject(resultText);
                    gongyang_id = RegHelper.getJSONInt(json, "gongyang_id");
                }
            } catch (Exception e) {
                e.printStackTrace();
                error_code = -1;
                // Parsing only runs after the empty check, so resultText is non-null whenever this
                // catch is reached and the JSON error message is the one chosen.
                message = getResources().getString(resultText == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        // Code 3 shows the low-balance dialog; code 2 clears the stored user and shows the reason
        // as a toast without opening the login screen; every other code is shown as a toast.
        if (error_code == 0) {  //随喜成功，继续第二次分享
            shareDialog.show();
        } else if (error_code == 3) {
            this.chongzhiDialog.show();
        } else {
            if (error_code == 2) {
                App app = (App) this.getApplication();
                app.setUserData(null);
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handle of the latest list request from either tab. Both loaders store into it and dispose
     * the previous one first, so starting a load on one tab disposes a pending load of the other.
     */
    Disposable mDisposable;

    /**
     * Lock shared by getFDynamicList and its result callbacks, so setting up a request and
     * applying a reply for the published tab do not overlap.
     */
    Object syncObject;

    /**
     * Loads one page of the published tab. Offline, it shows the network layout and ends the pull
     * gesture so the spinner stops, then returns. Otherwise it disposes the previous request,
     * picks the page, posts getDynamicList with type 1, and applies the reply under syncObject.
     */
    public void getFDynamicList(final boolean isRefresh) {
        this.networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        // The network layout is shared with the other tab, so its background is set again on every
        // call.
        this.networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));

        if (!RegHelper.isNetwork(this)) {
            if (isRefresh) {
                this.freshFLayout.finishRefreshing();
            } else {
                this.freshFLayout.finishLoadmore();
            }
            return;
        }
        // Only the very first load of the screen shows the frame animation; later loads rely on
        // the pull spinner.
        if (this.isFirst) {
            AnimationDrawable anim = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
            this.loadImage.setImageDrawable(anim);
            this.loadImage.setVisibility(View.VISIBLE);
            anim.start();
        }

        synchronized (this.syncObject) {
            if (this.mDisposable != null) {
                this.mDisposable.dispose();
            }
            // Example: with currF_page 3, a refresh asks for page 1 and a load-more asks for page
            // 4.
            this.loadF_page = isRefresh ? PAGE_FROM : currF_page + 1;

            JSONObject body = new JSONObject();

            App app = (App) this.getApplication();
            UserData userData = app.getUserData();

            try {
                body.put("userid", userData == null ? "" : userData.getUserid());
                body.put("token", userData == null ? "" : userData.getToken());
                body.put("ancthorid", "");
                body.put("page", loadF_page);
                body.put("pageNum", PAGE_SIZE);
                body.put("type", 1);
                // From page 2 on, the body also carries the id of the current first row, so later
                // page requests are tied to the list the user already has.
                if (this.loadF_page > 1) {
                    body.put("first_dynamic_id", dataFlist.get(0).dynamic_id);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Each callback captures isRefresh from this call, while onFDynamicResult reads
            // loadF_page from the field, which always holds the page of the newest request.
            OnHttpResultListener listener = new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int error_code, String reason, String resultText) {
                    synchronized (syncObject) {
                        onFDynamicResult(error_code, reason, resultText, isRefresh);
                    }
                }

                @Override
                public void onHttpFail(int error_code, String reason) {
                    synchronized (syncObject) {
                        onFDynamicResult(error_code, reason, null, isRefresh);
                    }
                }
            };

            this.mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=FaxianDynamic&a=getDynamicList", body, listener);
        }
    }

    /**
     * Applies a published-tab reply. It drops replies whose in-flight page is neither 1 nor the
     * page after the applied one, parses the array into rows, ends the pull gesture, and then
     * updates the empty state and adapter or handles the error code.
     */
    public void onFDynamicResult(int error_code, String reason, String resultText, boolean isRefresh) {
        if (this.isFirst) {
            this.loadImage.setImageDrawable(null);
            this.loadImage.setVisibility(View.GONE);
            this.isFirst = false;
        }
        String message = reason;

        // Example: currF_page 2 and loadF_page 3 pass; loadF_page 1 always passes because it is a
        // refresh. A dropped reply returns before the pull gesture is finished.
        if (this.loadF_page != PAGE_FROM && this.loadF_page != currF_page + 1) {  //仅仅加载相邻页面
            return;
        }
        if (error_code == 0) {
            try {
                // The list is cleared before parsing, so on a refresh the old rows are gone even
                // if parsing the new text then fails.
                if (isRefresh) {
                    dataFlist.clear();
                }
                // Empty text on success adds no rows, which after a refresh leaves an empty list
                // and shows the empty-state layout below.
                if (!TextUtils.isEmpty(resultText)) {
                    JSONArray jsonArray = new JSONArray(resultText);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        int faxian_dynamic_id = RegHelper.getJSONInt(jsonObject, "faxian_dynamic_id");
                        String content = RegHelper.getJSONString(jsonObject, "content");
                        int uid = RegHelper.getJSONInt(jsonObject, "uid");
                        int avatarLight = RegHelper.getJSONInt(jsonObject, "avatarLight");
                        String nickname = RegHelper.getJSONString(jsonObject, "nickname");
                        String picurl = RegHelper.getJSONString(jsonObject, "picurl");
                        int pic_type = RegHelper.getJSONInt(jsonObject, "pic_type");
                        int share_num = RegHelper.getJSONInt(jsonObject, "share_num");
                        int comment_num = RegHelper.getJSONInt(jsonObject, "comment_num");
                        int praise_num = RegHelper.getJSONInt(jsonObject, "praise_num");
                        int is_praise = RegHelper.getJSONInt(jsonObject, "is_praise");
                        int update_comment_num = RegHelper.getJSONInt(jsonObject, "update_comment_num");

                        String create_time = RegHelper.getJSONString(jsonObject, "create_time");
                        int user_identification = RegHelper.getJSONInt(jsonObject, "user_identification");
                        int redirect_type = RegHelper.getJSONInt(jsonObject, "redirect_type");
                        int temple_id = RegHelper.getJSONInt(jsonObject, "temple_id");
                        String type_name = RegHelper.getJSONString(jsonObject, "type_name");
                        int dynamic_manage = RegHelper.getJSONInt(jsonObject, "dynamic_manage");
                        int is_stick = RegHelper.getJSONInt(jsonObject, "is_stick");
                        String type_string = RegHelper.getJSONString(jsonObject, "type_string");

                        //动态图片
                        List<String> picurls = new ArrayList<String>();
                        // Each row carries three nested arrays, read as text and parsed again:
                        // picture or media entries, action icons and their function names, and the
                        // newest comments.
                        JSONArray jsonArray2 = new JSONArray(RegHelper.getJSONArrayText(jsonObject, "pic_list"));
                        for (int j = 0; j < jsonArray2.length(); j++) {
                            picurls.add(jsonArray2.getString(j));
                        }

                        //功能
                        List<FunctionObject> fobjectList = new ArrayList<FunctionObject>();
                        // Function names from this array are matched later in setStatusMenu; only
                        // suixiAction and applyAction lead to an action.
                        JSONArray jsonArray3 = new JSONArray(RegHelper.getJSONArrayText(jsonObject, "functionList"));
                        for (int j = 0; j < jsonArray3.length(); j++) {
                            JSONObject jsonObject3 = jsonArray3.getJSONObject(j);
                            String pic_rul = RegHelper.getJSONString(jsonObject3, "pic_url");
                            String func = RegHelper.getJSONString(jsonObject3, "func");
                            fobjectList.add(new FunctionObject(pic_rul, func));
                        }

                        //评论
                        List<DynamicChildObject> objectList = new ArrayList<DynamicChildObject>();
                        JSONArray jsonArray4 = new JSONArray(RegHelper.getJSONArrayText(jsonObject, "commentList"));
                        for (int j = 0; j < jsonArray4.length(); j++) {
                            JSONObject jsonObject4 = jsonArray4.getJSONObject(j);
                            int comment_id = RegHelper.getJSONInt(jsonObject4, "comment_id");
                            String nickname2 = RegHelper.getJSONString(jsonObject4, "nickname");
                            String picurl2 = RegHelper.getJSONString(jsonObject4, "picurl");
                            String create_time2 = RegHelper.getJSONString(jsonObject4, "create_time");
                            String content2 = RegHelper.getJSONString(jsonObject4, "content");
                            int touid = RegHelper.getJSONInt(jsonObject4, "to_uid");
                            String toName = RegHelper.getJSONString(jsonObject4, "to_name");
                            int userId = RegHelper.getJSONInt(jsonObject4, "userid");
                            int userIdentification = RegHelper.getJSONInt(jsonObject4, "user_identification");
                            int avatarLight2 = RegHelper.getJSONInt(jsonObject4, "avatarLight");
                            objectList.add(new DynamicChildObject(comment_id, nickname2, picurl2, create_time2, content2, touid, toName, userId, userIdentification, avatarLight2));
                        }
                        // One group object per post, holding the nested lists built above; the
                        // adapter later reads pic_list, functionList and commentList from it.
                        dataFlist.add(new DynamicGroupObject(faxian_dynamic_id, content, uid, avatarLight, nickname, picurl, pic_type, picurls, fobjectList, share_num, comment_num, praise_num, is_praise, update_comment_num, create_time, user_identification, redirect_type, temple_id, type_name, objectList, dynamic_manage, is_stick, type_string));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any parse error turns the reply into a failure with code -1 so that only the
                // toast branch runs below and the page counter stays put.
                error_code = -1;
                message = getResources().getString(resultText == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        // The pull gesture is ended for both success and failure, matching the direction that
        // started it.
        if (isRefresh) {
            this.freshFLayout.finishRefreshing();
        } else {
            this.freshFLayout.finishLoadmore();
        }

        // On success the empty-state layout shows only when no rows remain, with this tab's image
        // and text.
        if (error_code == 0) {
            this.dataLayout.setVisibility(this.dataFlist.size() > 0 ? View.GONE : View.VISIBLE);
            this.dataImage.setBackgroundResource(R.drawable.ic_no_follow);
            this.dataText.setText("暂无我发布动态哦");

            // The adapter is created on the first successful reply; later replies pass the same
            // list, so the update call only triggers a redraw.
            if (this.mFAdapter == null) {
                this.mFAdapter = new GroupAdapter(this, dataFlist);
                this.listFView.setAdapter(mFAdapter);
            } else {
                this.mFAdapter.updateGroupData(dataFlist);
            }
            // The page is recorded only on success. Example: currF_page 2, load of page 3 fails;
            // currF_page stays 2 and the next load-more asks for page 3 again.
            this.currF_page = this.loadF_page;
        } else if (error_code == 2) {
            App app = (App) MoreBuddhasCommunion.this.getApplication();
            app.setUserData(null);

            Intent intent = new Intent(MoreBuddhasCommunion.this, LoginPage.class);
            MoreBuddhasCommunion.this.startActivityForResult(intent, REQUEST_LOGIN);
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Loads one page of the participated tab through the MyDynamic endpoint. It follows the
     * published loader but takes no lock and sends no first-row id, and it stores its handle in
     * the same mDisposable.
     */
    public void getPartakeDynamicList(final boolean isRefresh) {
        this.networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        this.networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));

        if (!RegHelper.isNetwork(this)) {
            if (isRefresh) {
                this.freshPLayout.finishRefreshing();
            } else {
                this.freshPLayout.finishLoadmore();
            }
            return;
        }
        if (this.isFirst) {
            AnimationDrawable anim = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
            this.loadImage.setImageDrawable(anim);
            this.loadImage.setVisibility(View.VISIBLE);
            anim.start();
        }
        if (this.mDisposable != null) {
            this.mDisposable.dispose();
        }
        // Example: with currA_page 2, a refresh asks for page 1 and a load-more asks for page 3.
        this.loadA_page = isRefresh ? PAGE_FROM : currA_page + 1;

        JSONObject body = new JSONObject();

        App app = (App) this.getApplication();
        UserData userData = app.getUserData();

        try {
            body.put("userid", userData == null ? "" : userData.getUserid());
            body.put("token", userData == null ? "" : userData.getToken());
            body.put("page", loadA_page);
            body.put("pageNum", PAGE_SIZE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        OnHttpResultListener listener = new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int error_code, String reason, String resultText) {
                onDynamicListResult(error_code, reason, resultText, isRefresh);
            }

            @Override
            public void onHttpFail(int error_code, String reason) {
                onDynamicListResult(error_code, reason, null, isRefresh);
            }
        };

        this.mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=FaxianDynamic&a=MyDynamic", body, listener);

    }

    /**
     * Applies a participated-tab reply with the same rules as onFDynamicResult: stale replies are
     * dropped, a refresh clears before parsing, parse errors become code -1, and currA_page moves
     * only on success.
     */
    public void onDynamicListResult(int error_code, String reason, String resultText, boolean isRefresh) {
        if (this.isFirst) {
            this.loadImage.setImageDrawable(null);
            this.loadImage.setVisibility(View.GONE);
            this.isFirst = false;
        }
        String message = reason;

        // Example: currA_page 1 and loadA_page 2 pass; anything else that is not page 1 returns
        // before the gesture is finished.
        if (this.loadA_page != PAGE_FROM && this.loadA_page != currA_page + 1) {  //仅仅加载相邻页面
            return;
        }
        if (error_code == 0) {
            try {
                if (isRefresh) {
                    this.dataPlist.clear();
                }
                if (!TextUtils.isEmpty(resultText)) {
                    JSONArray jsonArray = new JSONArray(resultText);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        int faxian_dynamic_id = RegHelper.getJSONInt(jsonObject, "faxian_dynamic_id");
                        String tname = RegHelper.getJSONString(jsonObject, "tname");
                        String cover_url = RegHelper.getJSONString(jsonObject, "cover_url");
                        String content = RegHelper.getJSONString(jsonObject, "content");
                        String create_time = RegHelper.getJSONString(jsonObject, "create_time");
                        String type_string = RegHelper.getJSONString(jsonObject, "type_string");
                        int uid = RegHelper.getJSONInt(jsonObject, "uid");
                        int redirect_type = RegHelper.getJSONInt(jsonObject, "redirect_type");
                        int temple_id = RegHelper.getJSONInt(jsonObject, "temple_id");
                        int type = RegHelper.getJSONInt(jsonObject, "type");
                        // Each flat JSON object becomes one PartakeObject; unlike the published
                        // tab there are no nested arrays.
                        dataPlist.add(new PartakeObject(faxian_dynamic_id, tname, cover_url, content, create_time, type_string, uid, redirect_type, temple_id, type));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                error_code = -1;
                message = getResources().getString(resultText == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        if (isRefresh) {
            this.freshPLayout.finishRefreshing();
        } else {
            this.freshPLayout.finishLoadmore();
        }

        if (error_code == 0) {
            // The empty-state layout and its text are shared with the published tab, so each reply
            // sets them for its own tab.
            this.dataLayout.setVisibility(this.dataPlist.size() > 0 ? View.GONE : View.VISIBLE);
            this.dataImage.setBackgroundResource(R.drawable.ic_no_follow);
            this.dataText.setText("暂无我参与的动态哦");

            if (this.mPAdapter == null) {
                this.mPAdapter = new PartakeAdapter(LayoutInflater.from(this), dataPlist);
                this.listPView.setAdapter(mPAdapter);
            } else {
                this.mPAdapter.updatePartakeData(dataPlist);
            }
            this.currA_page = this.loadA_page;
        } else if (error_code == 2) {
            App app = (App) MoreBuddhasCommunion.this.getApplication();
            app.setUserData(null);

            Intent intent = new Intent(MoreBuddhasCommunion.this, LoginPage.class);
            MoreBuddhasCommunion.this.startActivityForResult(intent, REQUEST_LOGIN);
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Holds one participated post as read from the reply; the adapter uses it for display,
     * redirect_type for the avatar tap and faxian_dynamic_id for the details screen.
     */
    class PartakeObject {
        int faxian_dynamic_id;
        String tname;
        String cover_url;
        String content;
        String create_time;
        String type_string;
        int uid;
        int redirect_type;
        int temple_id;
        int type;

        public PartakeObject(int faxian_dynamic_id, String tname, String cover_url, String content, String create_time, String type_string, int uid, int redirect_type, int temple_id, int type) {
            this.faxian_dynamic_id = faxian_dynamic_id;
            this.tname = tname;
            this.cover_url = cover_url;
            this.content = content;
            this.create_time = create_time;
            this.type_string = type_string;
            this.uid = uid;
            this.redirect_type = redirect_type;
            this.temple_id = temple_id;
            this.type = type;
        }
    }

    /**
     * Binds participated rows from a list it shares with the activity. Rows are reused when the
     * ListView passes one back, so every field and listener is set again on each bind.
     */
    class PartakeAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<PartakeObject> datalist;

        public PartakeAdapter(LayoutInflater inflater, List<PartakeObject> datalist) {
            super();
            this.inflater = inflater;
            this.datalist = datalist;
        }

        /**
         * The activity passes the same list instance, so this mostly just redraws.
         */
        public void updatePartakeData(List<PartakeObject> datalist) {
            this.datalist = datalist;
            this.notifyDataSetChanged();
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
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = this.inflater.inflate(R.layout.item_buddhas_partake, null);
            }
            LinearLayout partakeLayout = view.findViewById(R.id.partakeLinear);
            ImageView userImage = view.findViewById(R.id.userImage);
            TextView nameText = view.findViewById(R.id.nameText);
            TextView statusText = view.findViewById(R.id.statusText);
            TextView timeText = view.findViewById(R.id.timeText);
            TextView contentText = view.findViewById(R.id.contentText);

            final PartakeObject object = datalist.get(i);
            TCUtils.showCirclepicWithUrl(MoreBuddhasCommunion.this, userImage, object.cover_url, R.drawable.head_photo_default);

            nameText.setText(object.tname);
            timeText.setText(object.create_time);
            contentText.setText(object.content);
            statusText.setText(object.type_string);
            // Type 1 draws the status text in colorff525d; every other type uses color979797.
            statusText.setTextColor(object.type == 1 ? getResources().getColor(R.color.colorff525d) : getResources().getColor(R.color.color979797));

            // Avatar tap: redirect_type 1 opens the temple page with tid, 2 the anchor page and 3
            // the member page, both with serverUserId; any other value does nothing.
            userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (object.redirect_type == 1) {  //跳转到寺院详情
                        Intent intent = new Intent(MoreBuddhasCommunion.this, BuddhismDeatilsPage.class);
                        intent.putExtra("tid", object.temple_id);
                        startActivity(intent);
                    } else if (object.redirect_type == 2) {
                        Intent intent = new Intent(MoreBuddhasCommunion.this, HomeAnchorPage.class);
                        intent.putExtra("serverUserId", object.uid);
                        startActivity(intent);
                    } else if (object.redirect_type == 3) {
                        Intent intent = new Intent(MoreBuddhasCommunion.this, HomeMemberPage.class);
                        intent.putExtra("serverUserId", object.uid);
                        startActivity(intent);
                    }
                }
            });

            // Row tap: signed-out users go to login; otherwise the details screen opens with
            // statusId 2, and its result can trigger a reload in onActivityResult.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App app = (App) MoreBuddhasCommunion.this.getApplication();
                    UserData userData = app.getUserData();
                    if (userData == null) {
                        Intent intent = new Intent(MoreBuddhasCommunion.this, LoginPage.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MoreBuddhasCommunion.this, MBCommunionDetails.class);
                        intent.putExtra("faxian_dynamic_id", object.faxian_dynamic_id);
                        intent.putExtra("statusId", 2);
                        intent.putExtra("templeType", 1);
                        startActivityForResult(intent, MBCOMMUNION_DETAILS);
                    }

                }
            });

            return view;
        }
    }


    /**
     * Binds published rows: header, expandable text, one media block chosen by pic_type, action
     * icons, counters and a short comment list, each wired to its own handler.
     */
    class GroupAdapter extends BaseAdapter {
        Context mContext;
        List<DynamicGroupObject> grouplist;
        /**
         * Remembers which rows' text is expanded, keyed by position, so a reused row view does not
         * carry over another row's expanded state.
         */
        private SparseBooleanArray mCollapsedStatus;

        public GroupAdapter(Context context, List<DynamicGroupObject> grouplist) {
            super();
            this.mContext = context;
            this.grouplist = grouplist;
            this.mCollapsedStatus = new SparseBooleanArray();
        }

        public void updateGroupData(List<DynamicGroupObject> grouplist) {
            this.grouplist = grouplist;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {

            return grouplist.size();
        }

        /**
         * Rows are read from grouplist by position and handle their own taps, so the item and id
         * lookups are not used.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * No view holder is kept; every child view is found again on each bind of a reused or new
         * row.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_dynamic_group, null);
            }

            HeadPortraitView headPortraitView = convertView.findViewById(R.id.headPortraitView);
            TextView nameText = convertView.findViewById(R.id.nameText);
            ImageView gradeImage = convertView.findViewById(R.id.gradeImage);
            TextView statusText = convertView.findViewById(R.id.statusText);
            TextView reportText = convertView.findViewById(R.id.reportText);
            // This row layout's report button is relabelled as delete on this screen.
            reportText.setText("删除");
            TextView timeText = convertView.findViewById(R.id.timeText);
            ExpandableTextView expandTextView = convertView.findViewById(R.id.expand_text_view);
            TextView expandable_text = convertView.findViewById(R.id.expandable_text);

            CardView videoCardView = convertView.findViewById(R.id.videoCardView);
            ImageView videoCoverImage = convertView.findViewById(R.id.videoCoverImage);

            WrapGridView picGridView = convertView.findViewById(R.id.picGridview);

            FrameLayout audioFrame = convertView.findViewById(R.id.audioFrame);
            ImageView music_userImage = convertView.findViewById(R.id.music_userImage);
            TextView music_nameText = convertView.findViewById(R.id.music_nameText);
            TextView music_timeText = convertView.findViewById(R.id.music_timeText);
            TextView music_playText = convertView.findViewById(R.id.music_playText);

            WrapLinearLayout statusWrapLayout = convertView.findViewById(R.id.menuWrapLayout);

            LinearLayout shareLayout = convertView.findViewById(R.id.shareLayout);
            TextView shareText = convertView.findViewById(R.id.shareText);
            TextView shareNumText = convertView.findViewById(R.id.shareNumText);

            LinearLayout praiseLayout = convertView.findViewById(R.id.praiseLayout);
            ImageView praiseImage = convertView.findViewById(R.id.praiseImage);
            TextView praiseText = convertView.findViewById(R.id.praiseText);
            TextView praiseNumText = convertView.findViewById(R.id.praiseNumText);

            LinearLayout commentLayout = convertView.findViewById(R.id.commentLayout);
            TextView commentText = convertView.findViewById(R.id.commentText);
            TextView commentNumText = convertView.findViewById(R.id.commentNumText);

            TextView msgNumText = convertView.findViewById(R.id.msgNum);

            WrapListView childListView = convertView.findViewById(R.id.wrapListview);
            TextView childMoreText = convertView.findViewById(R.id.childMText);
            LinearLayout bottomLayout = convertView.findViewById(R.id.bottomLayout);
            View commentView = convertView.findViewById(R.id.commentView);

            final DynamicGroupObject groupData = grouplist.get(position);

            // Stays true, so every bind refreshes the content views. The else branch only restores
            // the flag, while the counters after this block still refresh.
            if (isPraise) {
                headPortraitView.setBackdropShow(false);
                headPortraitView.setImageCover(groupData.avatarLight == 1);

                TCUtils.showCirclepicWithUrl(MoreBuddhasCommunion.this, headPortraitView.userImage, groupData.picurl, R.drawable.head_photo_default);

                nameText.setText(groupData.nickname);
                statusText.setText(groupData.type_name);
                gradeImage.setVisibility(RegHelper.getMemberRole(groupData.user_identification) > 0 ? View.VISIBLE : View.GONE);
                if (RegHelper.getMemberRole(groupData.user_identification) > 0) {
                    gradeImage.setImageResource(RegHelper.getMemberRole(groupData.user_identification));
                }
                timeText.setText(groupData.create_time);

                expandTextView.setVisibility(TextUtils.isEmpty(groupData.content) ? View.GONE : View.VISIBLE);
                // The collapsed-state map and position let the text view restore this row's own
                // expanded or collapsed state.
                expandTextView.setText(groupData.content, mCollapsedStatus, position);

                // pic_type picks the media block: 0 images, 1 or 2 video, 3 audio; any other value
                // hides all three. The branches below also hide the chosen block when pic_list is
                // empty.
                videoCardView.setVisibility((groupData.pic_type == 1 || groupData.pic_type == 2) ? View.VISIBLE : View.GONE);
                audioFrame.setVisibility(groupData.pic_type == 3 ? View.VISIBLE : View.GONE);
                picGridView.setVisibility((groupData.pic_type == 0) ? View.VISIBLE : View.GONE);

                if (groupData.pic_type == 0) {   //图片
                    picGridView.setVisibility(groupData.pic_list.size() > 0 ? View.VISIBLE : View.GONE);
                    if (groupData.pic_list.size() > 0) {
                        setPicViewShow(picGridView, groupData);

                        // A new image adapter is made for each bind; a tap on a picture reports
                        // the row and picture index to setItemPicClick.
                        final DynamicImageAdapter picAdapter = new DynamicImageAdapter(MoreBuddhasCommunion.this, groupData);
                        picGridView.setAdapter(picAdapter);
                        picAdapter.setOnConvertViewListener(new DynamicImageAdapter.OnConvertViewListener() {
                            @Override
                            public void onConvertView(DynamicGroupObject object, int pos) {
                                setItemPicClick(object, pos);
                            }
                        });
                    }
                } else if (groupData.pic_type == 1 || groupData.pic_type == 2) {     //视频
                    videoCardView.setVisibility(groupData.pic_list.size() > 0 ? View.VISIBLE : View.GONE);
                    if (groupData.pic_list.size() > 0) {
                        setVideoViewShow(videoCoverImage, groupData);
                    }
                } else if (groupData.pic_type == 3) {   //音频
                    audioFrame.setVisibility(groupData.pic_list.size() > 0 ? View.VISIBLE : View.GONE);
                    if (groupData.pic_list.size() > 0) {
                        setAudioViewShow(music_userImage, music_nameText, music_timeText, audioFrame, groupData);
                    }
                }

                //状态
                statusWrapLayout.setVisibility(groupData.functionList.size() > 0 ? View.VISIBLE : View.GONE);
                if (groupData.functionList.size() > 0) {
                    setStatusMenu(statusWrapLayout, groupData);
                }

                commentView.setVisibility(groupData.commentList.size() > 0 ? View.VISIBLE : View.GONE);
                bottomLayout.setVisibility(groupData.commentList.size() > 0 ? View.VISIBLE : View.GONE);
                // A new comment adapter is built on every bind from this row's own comment list.
                childListView.setAdapter(new DynamicChildAdapter(MoreBuddhasCommunion.this, null, 3, groupData));

            } else {
                isPraise = true;
            }

            // Counters and praise state are bound on every call, outside the block above, so
            // praise and share updates show after a redraw.
            praiseImage.setSelected(groupData.is_praise == 1 ? true : false);
            shareNumText.setText("(" + groupData.share_num + ")");
            praiseNumText.setText("(" + groupData.praise_num + ")");
            commentNumText.setText("(" + groupData.comment_num + ")");
            // The more-comments link appears only when the row has at least 4 comments.
            childMoreText.setVisibility(groupData.commentList.size() >= 4 ? View.VISIBLE : View.GONE);

            // update_comment_num above zero shows a badge with the count.
            msgNumText.setVisibility(groupData.update_comment_num > 0 ? View.VISIBLE : View.GONE);
            msgNumText.setText(String.valueOf(groupData.update_comment_num));

            // Tapping any comment opens the post's details rather than acting on that comment.
            childListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    setNextPage(groupData);
                }
            });

            //删除
            reportText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The shared confirm dialog is refilled on each tap so its positive button
                    // deletes the post of this row.
                    inheritDialog.setMessage("是否确认删除此动态？");
                    inheritDialog.setPositiveClick("删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getDelDyNamic(String.valueOf(groupData.dynamic_id));
                            dialog.dismiss();
                        }
                    });
                    inheritDialog.setNegativeClick("取消", null);
                    inheritDialog.show();
                }
            });

            //分享
            shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps within 1000 ms of the last recorded tap are ignored and also reset the
                    // timestamp. Example: tap at 0 ms opens, at 600 ms ignored, at 1500 ms ignored
                    // again since only 900 ms passed, at 2600 ms opens.
                    if (0 != lastClick && (System.currentTimeMillis() - lastClick) <= 1000) {
                        lastClick = System.currentTimeMillis();
                        return;
                    }
                    // The share dialog is shared by all rows, so the listener is replaced on every
                    // tap to capture this row's post; type 0 marks a post share.
                    sharePageDialog.setOnItemPageShareListener(new SharePageDialog.OnItemPageShareListener() {
                        @Override
                        public void onItemShareListener(SHARE_MEDIA share_media) {
                            getShareInfo(false, share_media, groupData, 0);
                        }
                    });
                    sharePageDialog.show();

                    lastClick = System.currentTimeMillis();
                }
            });

            //点赞
            praiseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App app = (App) MoreBuddhasCommunion.this.getApplication();
                    UserData userData = app.getUserData();
                    if (userData == null) {
                        Intent intent = new Intent(MoreBuddhasCommunion.this, LoginPage.class);
                        startActivity(intent);

                    } else {
                        setPraiseData(groupData);
                    }
                }
            });

            commentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setNextPage(groupData);
                }
            });

            //用户图像
            headPortraitView.userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    App app = (App) MoreBuddhasCommunion.this.getApplication();
                    UserData userData = app.getUserData();
                    if (userData == null) {
                        Intent intent = new Intent(MoreBuddhasCommunion.this, LoginPage.class);
                        startActivity(intent);

                    } else {
                        if (groupData.redirect_type == 1) {  //跳转到寺院详情
                            Intent intent = new Intent(MoreBuddhasCommunion.this, BuddhismDeatilsPage.class);
                            intent.putExtra("tid", groupData.temple_id);
                            startActivity(intent);
                        } else if (groupData.redirect_type == 2) {
                            Intent intent = new Intent(MoreBuddhasCommunion.this, HomeAnchorPage.class);
                            intent.putExtra("serverUserId", groupData.uid);
                            startActivity(intent);
                        } else if (groupData.redirect_type == 3) {
                            Intent intent = new Intent(MoreBuddhasCommunion.this, HomeMemberPage.class);
                            intent.putExtra("serverUserId", groupData.uid);
                            startActivity(intent);
                        }
                    }

                }
            });

            expandable_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setNextPage(groupData);
                }
            });

            //评论更多
            childMoreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setNextPage(groupData);
                }
            });

            // A tap anywhere else on the row opens the details screen, the same as the text,
            // comments and more link.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setNextPage(groupData);
                }
            });

            return convertView;
        }
    }

    /**
     * Timestamp shared by the share button and the audio block, so a tap on one can block a quick
     * tap on the other.
     */
    long lastClick = 0;

    //状态
    private void setStatusMenu(WrapLinearLayout statusWrapLayout, DynamicGroupObject groupData) {
        statusWrapLayout.removeAllViews();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(widthPixels * 126 / 750, widthPixels * 48 / 750);
        for (int i = 0; i < groupData.functionList.size(); i++) {
            final FunctionObject data = groupData.functionList.get(i);
            final ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(layoutParams);
            TCUtils.showSquarepicWithUrlFit(MoreBuddhasCommunion.this, imageView, data.pic_url, R.drawable.item_base_transparent);
            statusWrapLayout.addView(imageView);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App app = (App) MoreBuddhasCommunion.this.getApplication();
                    UserData userData = app.getUserData();
                    if (userData == null) {
                        Intent intent = new Intent(MoreBuddhasCommunion.this, LoginPage.class);
                        startActivity(intent);

                    } else {
                        // suixiAction checks with the server whether a rejoice is allowed before
                        // showing the rejoice dialog; applyAction opens the sign-up page with the
                        // post and temple ids; other names do nothing.
                        if (data.func.equals("suixiAction")) {
                            AppUtils.onUmengEvent(MoreBuddhasCommunion.this, "buddhist_exchange_rejoice", "title", "全部");
                            WhetherOrNotGongYang(groupData.temple_id, groupData.dynamic_id);
                        } else if (data.func.equals("applyAction")) {
                            AppUtils.onUmengEvent(MoreBuddhasCommunion.this, "buddhist_exchange_sign_up", "title", "全部");
                            Intent intent = new Intent(MoreBuddhasCommunion.this, IWantSignPage.class);
                            intent.putExtra("faxian_dynamic_id", groupData.dynamic_id);
                            intent.putExtra("temple_id", groupData.temple_id);
                            startActivity(intent);
                        }
                    }

                }
            });
        }

    }

    //进入评论详情页面
    public void setNextPage(DynamicGroupObject groupData) {
        App app = (App) MoreBuddhasCommunion.this.getApplication();
        UserData userData = app.getUserData();
        if (userData == null) {
            Intent intent = new Intent(MoreBuddhasCommunion.this, LoginPage.class);
            startActivity(intent);
            return;
        }
        Intent intent = new Intent(MoreBuddhasCommunion.this, MBCommunionDetails.class);
        intent.putExtra("faxian_dynamic_id", groupData.dynamic_id);
        intent.putExtra("statusId", 1);
        intent.putExtra("templeType", 1);
        startActivityForResult(intent, MBCOMMUNION_DETAILS);
    }


    //图片显示设置
    private void setPicViewShow(WrapGridView gruoupImage, final DynamicGroupObject groupData) {
        gruoupImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setNextPage(groupData);
                }
                return false;
            }
        });

        // 2 or 4 pictures use 2 columns in a narrower grid of 466 design units, 671 pixels at
        // width 1080; 1 picture uses 1 column and every other count 3 columns, both at full width.
        if (groupData.pic_list.size() == 2 || groupData.pic_list.size() == 4) {
            gruoupImage.setNumColumns(2);
            gruoupImage.setLayoutParams(new LinearLayout.LayoutParams(widthPixels * 466 / 750, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            gruoupImage.setNumColumns(groupData.pic_list.size() == 1 ? 1 : 3);
            gruoupImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Opens the picture viewer at the tapped index after storage permissions are granted; a
     * refusal only shows a toast. The list passed to the viewer holds every picture of the post.
     */
    private void setItemPicClick(DynamicGroupObject object, int position) {
        requestRuntimePermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionListener() {
            @Override
            public void onGranted() {
                List<ImageObject> pics = new ArrayList<ImageObject>();
                for (int i = 0; i < object.pic_list.size(); i++) {
                    pics.add(new ImageObject(object.pic_list.get(i), false, true));
                }
                // The position is the index of the tapped picture, so the viewer starts on it.
                imageDialog.setDataList(pics, position, 0);
                imageDialog.show();
            }

            @Override
            public void onDenied(List<String> deniedPermission) {
                Toast.makeText(MoreBuddhasCommunion.this, "请打开读写权限", Toast.LENGTH_SHORT).show();
            }
        });

    }

    //视频显示的设置
    private void setVideoViewShow(ImageView show_vidieImage, DynamicGroupObject groupData) {
        String picUrl = "";
        String videoUrl = "";

        for (int i = 0; i < groupData.pic_list.size(); i++) {
            switch (i) {
                case 0:
                    videoUrl = groupData.pic_list.get(i);
                    break;
                case 1:
                    picUrl = groupData.pic_list.get(i);
                    break;
            }
        }
        // The cover is 464 by 348 design units; at widthPixels 1080 that is 668 by 501 pixels.
        show_vidieImage.setLayoutParams(new FrameLayout.LayoutParams(widthPixels * 464 / 750, widthPixels * 348 / 750));
        TCUtils.showSquarepicWithUrl(MoreBuddhasCommunion.this, show_vidieImage, picUrl, R.drawable.tencent_video_base_picture);
        // The intent is built once per bind and captured by the click listener, so it always
        // carries this row's addresses.
        final Intent intent = new Intent(this, SimpleVideoPage.class);
        intent.putExtra("video_url", videoUrl);
        intent.putExtra("video_cover_url", picUrl);
        show_vidieImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
    }

    //音频显示的设置
    private void setAudioViewShow(ImageView audioImage, TextView name_text, TextView time_text, FrameLayout audioFrame, DynamicGroupObject groupData) {
        String audioImageUrl = "";
        String audioName = "";
        String audioTime = "";
        String audioUrl = "";

        for (int i = 0; i < groupData.pic_list.size(); i++) {
            switch (i) {
                case 0:
                    audioUrl = groupData.pic_list.get(i);
                    break;
                case 1:
                    audioImageUrl = groupData.pic_list.get(i);
                    break;
                case 2:
                    audioName = groupData.pic_list.get(i);
                    break;
                case 3:
                    audioTime = groupData.pic_list.get(i);
                    break;
            }
        }
        TCUtils.showSquarepicWithUrl(MoreBuddhasCommunion.this, audioImage, audioImageUrl, R.drawable.tencent_video_base_picture);
        name_text.setText(audioName);
        time_text.setText("时长:" + audioTime);

        final Intent intent = new Intent(this, WavePlayActivity.class);
        intent.putExtra("pic_url", audioImageUrl);
        intent.putExtra("audio_url", audioUrl);
        intent.putExtra("audio_text", audioName);
        intent.putExtra("audio_time", audioTime);
        intent.putExtra("audio_content", groupData.content);
        intent.putExtra("dynamic_id", groupData.dynamic_id);
        intent.putExtra("audio_type", 1);
        audioFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the share button, this opens the player only when the last tap is over
                // 1000 ms old, and it records every tap.
                if (0 == lastClick || (System.currentTimeMillis() - lastClick) > 1000) {
                    startActivity(intent);
                }
                lastClick = System.currentTimeMillis();
            }
        });
    }

    /**
     * Sends a praise request with praise always 1 for the given post; the reply's num becomes the
     * row's praise count in onPraiseResult.
     */
    public void setPraiseData(final DynamicGroupObject object) {
        this.loadDialog.show();
        JSONObject body = new JSONObject();

        App app = (App) this.getApplication();
        UserData userData = app.getUserData();

        try {
            body.put("userid", userData == null ? "" : userData.getUserid());
            body.put("token", userData == null ? "" : userData.getToken());
            body.put("faxian_dynamic_id", object.dynamic_id);
            body.put("praise", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        OnHttpResultListener listener = new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int error_code, String reason, String resultText) {
                onPraiseResult(error_code, reason, resultText, object);
            }

            @Override
            public void onHttpFail(int error_code, String reason) {
                onPraiseResult(error_code, reason, null, object);
            }
        };

        HttpRequest.getInstance().executePost(false, "/api.php?c=FaxianDynamic&a=praiseDynamic", body, listener);
    }

    /**
     * Applies a praise reply. On success, when the published tab is selected, it flips is_praise
     * and sets praise_num for rows with the same id, then chooses the toast from the object's flag
     * after the flip.
     */
    public void onPraiseResult(int error_code, String reason, String resultText, DynamicGroupObject object) {
        this.loadDialog.dismiss();
        String message = reason;
        int num = 0;

        if (error_code == 0) {
            try {
                if (!TextUtils.isEmpty(resultText)) {
                    JSONObject json = new JSONObject(resultText);
                    num = RegHelper.getJSONInt(json, "num");
                }
            } catch (Exception e) {
                e.printStackTrace();
                error_code = -1;
                message = getResources().getString(resultText == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (error_code == 0) {
            // Keeps every row bind complete, so each row shows its own avatar, text, media and
            // comment views along with the counters and praise state below.
            this.isPraise = true;
            if (followFrame.isSelected()) {
                for (DynamicGroupObject dataObj2 : dataFlist) {
                    if (dataObj2.dynamic_id == object.dynamic_id) {
                        // The object passed in comes from the same list, so this flip changes it
                        // too. Example: a row with is_praise 0 becomes 1 and gets the server
                        // message; a row with 1 becomes 0 and gets the already-praised toast.
                        dataObj2.is_praise = dataObj2.is_praise == 0 ? 1 : 0;
                        dataObj2.praise_num = num;
                    }
                }
                this.mFAdapter.updateGroupData(dataFlist);
            }

            // When the published tab is not selected nothing is flipped, so this check reads the
            // flag as it was before the request.
            if (object.is_praise == 0) {  //点过了，不用更新
                Toast.makeText(this, "您已赞过该动态", Toast.LENGTH_SHORT).show();
            } else if (object.is_praise == 1) {   //未点，提交成功
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (error_code == 2) {
                App app = (App) this.getApplication();
                //注销，弹出登录
                app.setUserData(null);

                Intent intent = new Intent(this, LoginPage.class);
                startActivity(intent);
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    //删除动态接口功能
    private void getDelDyNamic(String dynamicid) {
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }
        this.loadDialog.setLoadingMsg("删除中...");
        this.loadDialog.show();

        JSONObject body = new JSONObject();

        App app = (App) this.getApplication();
        UserData userData = app.getUserData();

        try {
            // The body reads the user without the empty-string fallback used by the other
            // requests.
            body.put("userid", userData.getUserid());
            body.put("token", userData.getToken());
            body.put("faxian_dynamic_id", dynamicid);
            body.put("type", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        OnHttpResultListener listener = new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int error_code, String reason, String resultText) {
                onDeleteResult(error_code, reason, resultText);
            }

            @Override
            public void onHttpFail(int error_code, String reason) {
                onDeleteResult(error_code, reason, null);
            }
        };

        HttpRequest.getInstance().executePost(true, "/api.php?c=FaxianDynamic&a=deleteDynamic", body, listener);
    }

    /**
     * The reply text is shown as a toast for every code, success included; code 2 also clears the
     * user and opens login, and code 0 reloads the published list from page 1.
     */
    private void onDeleteResult(int error_code, String reason, String resultText) {
        this.loadDialog.dismiss();
        String message = reason;

        if (error_code == 2) {
            App app = (App) this.getApplication();
            //注销，弹出登录
            app.setUserData(null);

            Intent intent = new Intent(this, LoginPage.class);
            startActivity(intent);
        }
        doToast(message);
        if (error_code == 0) {
            getFDynamicList(true);
        }
    }


    /**
     * Asks the isCanGongyang endpoint whether the user may rejoice for the temple, with type 2. A
     * positive reply opens the rejoice dialog, whose listener then calls setRejoiceData.
     */
    private void WhetherOrNotGongYang(int temple_id, int dynamic_id) {
        if (!RegHelper.isNetwork(this)) {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        this.loadDialog.setLoadingMsg("提交中...");
        this.loadDialog.show();
        JSONObject body = new JSONObject();

        App app = (App) this.getApplication();
        UserData userData = app.getUserData();

        try {
            body.put("userid", userData.getUserid());
            body.put("token", userData.getToken());
            body.put("temple_id", temple_id);
            body.put("type", 2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        OnHttpResultListener listener = new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int error_code, String reason, String resultText) {
                onWhetherResult(error_code, reason, resultText, temple_id, dynamic_id);
            }

            @Override
            public void onHttpFail(int error_code, String reason) {
                onWhetherResult(error_code, reason, null, temple_id, dynamic_id);
            }
        };

        HttpRequest.getInstance().executePost(false, "/api.php?c=Faxian&a=isCanGongyang", body, listener);
    }

    private void onWhetherResult(int error_code, String reason, String resultText, int temple_id, int dynamic_id) {
        this.loadDialog.dismiss();
        String message = reason;

        if (error_code == 0) {
            // The temple and post ids are handed to the dialog so they come back through
            // onRejoiceListener to setRejoiceData.
            rejoiceDialog.setInputRange(1, 0);
            rejoiceDialog.setRejoiceData(temple_id, dynamic_id);
            rejoiceDialog.show();
        } else {
            // Code 2 clears the stored user and opens login; every failure also shows the reason
            // as a toast.
            if (error_code == 2) {
                App app = (App) this.getApplication();
                //注销，弹出登录
                app.setUserData(null);
                Intent intent = new Intent(this, LoginPage.class);
                startActivity(intent);
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Remembered by getShareInfo so the share callback can report the same post and share type
     * once the share finishes.
     */
    DynamicGroupObject shareData;
    int statusType;
    /**
     * 分享结果监听
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA share_media) {
            Toast.makeText(MoreBuddhasCommunion.this, " 分享成功", Toast.LENGTH_SHORT).show();
            getShareInfo(true, share_media, shareData, statusType);

            //动态刷新
            if (allFrame.isSelected()) {
                getPartakeDynamicList(true);
            }
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            String string = " 分享失败啦";
            if (throwable != null) {
                string += "\n" + throwable.getMessage();
            }
            Toast.makeText(MoreBuddhasCommunion.this, string, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            Toast.makeText(MoreBuddhasCommunion.this, " 分享取消了", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }
    };

    //分享
    private void getShareInfo(final boolean is_success, final SHARE_MEDIA share_media, DynamicGroupObject shareData, final int type) {
        this.loadDialog.setLoadingMsg("提交中...");
        this.loadDialog.show();

        // Stored before the request so umShareListener can send the same post and type in its
        // report call.
        this.shareData = shareData;
        statusType = type;

        App app = (App) this.getApplication();
        UserData userData = app.getUserData();

        JSONObject body = new JSONObject();
        try {
            body.put("userid", userData == null ? "" : userData.getUserid());
            body.put("ancthorid", "");
            body.put("type", type == 0 ? 16 : 21);
            body.put("dynamic_id", type == 0 ? shareData.dynamic_id : gongyang_id);
            body.put("file_id", "");
            body.put("is_success", is_success ? 1 : 0);
            // The share target is converted by RegHelper to the value the endpoint expects.
            body.put("shareto", RegHelper.getShareMeidia(share_media));
        } catch (Exception e) {
            e.printStackTrace();
        }

        OnHttpResultListener listener = new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int error_code, String reason, String resultText) {
                onShareResult(error_code, reason, resultText, is_success, share_media, type);
            }

            @Override
            public void onHttpFail(int error_code, String reason) {
                onShareResult(error_code, reason, null, is_success, share_media, type);
            }
        };

        HttpRequest.getInstance().executePost(true, "/api.php?c=Share&a=fenxiang", body, listener);
    }

    /**
     * Handles both share replies. A content reply builds a web link from the title, description,
     * icon and address and starts the share with umShareListener; a report reply of type 0 sets
     * the new share count on matching published rows.
     */
    private void onShareResult(int error_code, String reason, String resultText, boolean is_success, SHARE_MEDIA share_media, int type) {
        this.loadDialog.dismiss();
        String message = reason;
        String icon = "";
        int num = 0;

        if (error_code == 0) {
            try {
                if (!TextUtils.isEmpty(resultText)) {
                    JSONObject json = new JSONObject(resultText);

                    if (is_success) {
                        num = RegHelper.getJSONInt(json, "num");
                    } else {
                        // These values stay in the fields after the share, but each content reply
                        // overwrites them before they are used.
                        mShareTitle = RegHelper.getJSONString(json, "title");
                        mShareDescription = RegHelper.getJSONString(json, "description");
                        icon = RegHelper.getJSONString(json, "icon");
                        mShareUrl = RegHelper.getJSONString(json, "weburl");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                error_code = -1;
                message = getResources().getString(resultText == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (error_code == 0) {  //是否成功分享
            if (!is_success) {
                // A missing icon leaves an empty address for the thumbnail image.
                mShareImage = new UMImage(MoreBuddhasCommunion.this, icon);
                UMWeb web = new UMWeb(mShareUrl);
                web.setTitle(mShareTitle);
                web.setThumb(mShareImage);
                web.setDescription(mShareDescription);

                new ShareAction(MoreBuddhasCommunion.this).withText(mShareTitle).withMedia(mShareImage).withMedia(web).setPlatform(share_media).setCallback(umShareListener).share();

            } else {    //识别类型
                if (type == 0) {  //分享动态
                    //更新数据
                    if (shareData != null && followFrame.isSelected()) {
                        for (DynamicGroupObject obj : dataFlist) {
                            if (obj.dynamic_id == shareData.dynamic_id) {
                                obj.share_num = num;
                            }
                        }
                        mFAdapter.updateGroupData(dataFlist);
                    }
                }
            }
        } else {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Disposes the last stored list request; requests that did not store their handle are left
     * alone.
     */
    @Override
    protected void onDestroy() {
        if (this.mDisposable != null) {
            this.mDisposable.dispose();
        }
        super.onDestroy();
    }

    /**
     * Reloads after login or details, then passes the result on to the share library, which uses
     * it to finish shares that return through another activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A login reloads the follow list from page 1. Details reporting mbc_details reloads the
        // list of the selected tab from page 1.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && data != null && data.getBooleanExtra("login", false)) {
            getFDynamicList(true);
        }
        // The participated tab reloads only when it is selected; otherwise the published tab
        // reloads.
        if (requestCode == MBCOMMUNION_DETAILS && resultCode == RESULT_OK && data != null && data.getBooleanExtra("mbc_details", false)) {
            if (allFrame.isSelected()) {
                getPartakeDynamicList(true);
            } else {
                getFDynamicList(true);
            }
        }
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        LogUtils.d("result", "onActivityResult");
    }

    /**
     * Only one pending permission request is tracked; a new request replaces this listener.
     */
    private PermissionListener mListener;

    /**
     * Requests only the permissions not yet granted, with request code 1. When all are already
     * granted the listener runs straight away, before this method returns.
     */
    public void requestRuntimePermission(String[] permissions, PermissionListener listener) {
        this.mListener = listener;
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        if (!permissionList.isEmpty()) {  //未授权的权限为空，表示已经授权，都授权了。非空即弹窗
            // The request code 1 is matched in onRequestPermissionsResult; it shares its value
            // with REQUEST_LOGIN but arrives through a separate callback.
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 1);
        } else {
            this.mListener.onGranted();
        }
    }

    /**
     * Splits the result into granted and denied. An empty grant array, as when the request is
     * interrupted, calls neither callback; any denial passes the full denied list to onDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                List<String> deniedPermission = new ArrayList<>();
                for (int i = 0; i < grantResults.length; i++) {
                    int grantResult = grantResults[i];
                    String permission = permissions[i];
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        deniedPermission.add(permission);
                    }
                }
                if (deniedPermission.isEmpty()) {    //同意的授权权限为空，表示都同意，非空即有拒绝。
                    if (this.mListener != null) {
                        this.mListener.onGranted();
                    }
                } else {    //拒绝授权
                    if (this.mListener != null) {
                        this.mListener.onDenied(deniedPermission);
                    }
                }
            }
        }
    }
}
