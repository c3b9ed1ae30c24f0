/*
 * Shows one posted dynamic: its author header, a picture, video or audio block, an action menu and
 * a paged list of comments, all loaded from the server API. onCreate wires the views and dialogs,
 * then starts a refresh whose listener calls getDynamicData. onDynamicListResult parses the JSON
 * into pricList, itemList and functionlist, rebuilds the header through addHeaderView on a
 * refresh, and feeds the comment adapter. Praise, comment and comment-deletion requests reload
 * page 1 on success and set isChanged, so leaving the page returns RESULT_OK with the
 * "mbc_details" flag. Paging state in load_page and curr_page is guarded by syncObject.
 */
package com.tellaro.buddhas.pages;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.tellaro.buddhas.tools.FunctionObject;
import com.tellaro.buddhas.tools.InvalidSettingsProblem;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.ExpandableTextView;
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
 * Activity that owns every request, dialog and list for a single dynamic, identified by the
 * "faxian_dynamic_id" extra and later by the id the server returns.
 */
public class MBCommunionDetails extends BaseActivity {

    /**
     * Request code checked in onActivityResult; a matching RESULT_OK carrying a true "report"
     * extra triggers a reload of page 1.
     */
    private static final int DYNAMIC_REPORT = 2;
    LinearLayout dataLayout = null;
    TextView dataText = null, shareText = null;
    ImageView loadImage = null, dataImage = null, titleImg = null, gradeImage = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;
    LoadingDialog loadDialog = null;
    TextView nameText = null, statusText = null, delText = null, timeText = null, warningText = null, allText = null;
    LinearLayout statusLinear = null;
    TextView follow_suitText = null, enrollText = null;
    View lineView = null;
    FrameLayout shareFrame = null, commentFrame = null;
    FrameLayout  appreciateFrame = null;
    ImageView appcionImg = null;
    TextView shareNum = null, appreciateNum = null, commentNum = null;
    TextView msgNum = null;
    LinearLayout inputMsgLayout = null;
    EditText inputMsgEdit = null;
    Button sendBttn = null;
    /**
     * Heights of the comment box for one line, two lines and three or more lines, measured once
     * after the first layout in onCreate; they stay 0 until then.
     */
    private int mHeight;
    private int middleHeight;
    private int maxHeight;
    /**
     * Expand or collapse state handed to the ExpandableTextView, keyed by position 0 because the
     * header holds a single text.
     */
    private SparseBooleanArray mCollapsedStatus;
    ExpandableTextView expand_text_view = null;
    TextView incomeText = null;
    WrapLinearLayout menuWrapLayout = null;
    FrameLayout musicFrame =null;
    ImageView music_userImage=null;
    TextView music_nameText = null, music_timeText = null, music_playText = null;
    WrapGridView gridView = null;
    ListView listView = null;
    /**
     * These lists are created once in onCreate and handed to the adapters by reference. A refresh
     * clears and refills the same instances, so the adapters always read the current contents.
     */
    PriceAdapter priceAdapter = null;
    List<PriceObject> pricList = null;
    DynamicItemAdapter itemAdapter = null;
    List<DynamicItem> itemList = null;
    List<FunctionObject> functionlist =null;
    TwinklingRefreshLayout freshLayout = null;
    /**
     * Handle to the in-flight getDynamic request; a new load disposes it first, and onDestroy
     * disposes it as well. syncObject serialises the request setup against the result handling.
     */
    Disposable mDisposable;
    Object syncObject;
    /**
     * True until the first list result arrives; only the first load shows the full-page loading
     * animation.
     */
    boolean isFirst = true;
    /**
     * Pages are numbered from PAGE_FROM (1). load_page and curr_page start at 0, meaning no page
     * has been loaded yet. load_page is the page most recently requested; curr_page is the last
     * page that loaded successfully.
     */
    int PAGE_FROM = 1;
    int load_page = PAGE_FROM - 1, curr_page = PAGE_FROM - 1;
    int PAGE_SIZE = 10;
    /**
     * Taken from the launching intent: 1 makes the header's action text delete the dynamic, 2
     * makes it open the report dialog, and any other value leaves that text without a listener.
     */
    int statusId;
    /**
     * Which thing a share refers to: 0 is the dynamic itself, 1 is the offering just submitted. It
     * is kept in a field so the share-success callback can report with the same type.
     */
    int statusType;
    private String mShareTitle = "";
    private String mShareDescription = "";
    private UMImage mShareImage = null;
    private String mShareUrl = "";
    /**
     * -1 marks a value not yet parsed. dynamic_id is replaced by the server's id on every refresh.
     * is_praise of 0 or 1 decides whether tapping praise sends a request or only shows a toast.
     */
    int dynamic_id = 0, temple_id = -1, praise_num = -1, is_praise = -1, user_identification = -1;
    InheritDialog inheritDialog = null;
    IWillRejoiceDialog rejoiceDialog = null;
    CurrencyDialog chongzhiDialog = null;
    ReportDialog reportDialog =  null;
    ShareSupportRejoiceDialog shareDialog = null;
    SharePageDialog sharePageDialog=null;
    List<ImageObject> imagelist =  null;
    ImageShowDialog imageDialog =null;
    /**
     * Real screen width, set in onCreate. Sizes in this class are written on a 750-unit design
     * width and scaled by widthPixels/750.
     */
    int widthPixels = 1080;
    /**
     * Id returned by the offering submit. Shares with statusType 1 send it in place of dynamic_id.
     */
    int gongyang_id = -1;
    /**
     * Once true, both the toolbar back button and the hardware back key finish with RESULT_OK and
     * "mbc_details" = true, so the caller knows to reload.
     */
    boolean isChanged = false;
    /**
     * Read from the intent. A comment author who is neither identification 1 nor 2 opens a member
     * page only when this is 1.
     */
    int templeType = -1;
    /**
     * Author's user id from the last refresh. It is the to_uid for top-level comments and the
     * target of header avatar navigation.
     */
    int uid = 0;
    private PermissionListener mListener;
    /**
     * Inflated on the first successful refresh and added to the list once; null means the header
     * views below are not bound yet.
     */
    View headerView = null;
    View commentView = null;
    /**
     * Grows the comment box in three steps by line count. For example, with mHeight 100, one line
     * gives 100, two lines give 160, and three or more lines give 210.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            int lineCount = inputMsgEdit.getLineCount();
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) inputMsgEdit.getLayoutParams();
            if (lineCount <= 1) {
                params.height = mHeight;
                inputMsgEdit.setLayoutParams(params);
            } else if (lineCount == 2) {
                params.height = middleHeight;
                inputMsgEdit.setLayoutParams(params);
            } else {
                params.height = maxHeight;
                inputMsgEdit.setLayoutParams(params);
            }
        }
    };
    /**
     * Comment being replied to. A row tap sets it and the header comment button clears it. When it
     * is null, the comment goes to the dynamic's author with an empty to_comment_id.
     */
    DynamicItem commitItem = null;
    /**
     * Debounce timestamp shared by the two share controls and the audio play button. Every tap
     * updates it, even an ignored one. With taps at 5000, 5600 and 6500 ms, only the first acts,
     * because each later tap is under 1000 ms after the previous tap.
     */
    long lastClick = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.font_base_white);
        // Resize mode keeps the bottom input bar above the soft keyboard; the keyboard starts
        // hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.mb_cokmmunion_details);
        RegHelper.setStatuBarPage(MBCommunionDetails.this, (View) findViewById(R.id.statusBarView));
        InvalidSettingsProblem.assistActivity(MBCommunionDetails.this);
        widthPixels = this.getResources().getDisplayMetrics().widthPixels;
        rejoiceDialog = new IWillRejoiceDialog(MBCommunionDetails.this);
        imageDialog = new ImageShowDialog(MBCommunionDetails.this);
        loadDialog = new LoadingDialog(MBCommunionDetails.this);
        inheritDialog = new InheritDialog(MBCommunionDetails.this);
        chongzhiDialog = new CurrencyDialog(MBCommunionDetails.this);
        reportDialog = new ReportDialog(MBCommunionDetails.this);
        shareDialog = new ShareSupportRejoiceDialog(MBCommunionDetails.this);
        sharePageDialog=new SharePageDialog(MBCommunionDetails.this);
        syncObject = new Object();
        itemList = new ArrayList<DynamicItem>();
        functionlist = new ArrayList<FunctionObject>();
        pricList = new ArrayList<PriceObject>();
        imagelist = new ArrayList<ImageObject>();
        // Bundle.getInt gives 0 for a missing key, so an absent statusId or templeType behaves as
        // 0.
        Bundle bundle = getIntent().getExtras();
        dynamic_id = bundle.getInt("faxian_dynamic_id");
        statusId = bundle.getInt("statusId");
        templeType = bundle.getInt("templeType");

        ImageView btn = (ImageView) findViewById(R.id.appBack);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Same exit path as onKeyDown: the result is set only when something changed, then
                // the page finishes.
                hideKeyboard();
                if (isChanged){
                    Intent intent = new Intent();
                    intent.putExtra("mbc_details", true);
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });

        TextView titleText = (TextView) findViewById(R.id.appTitle);
        titleText.setText("信息详情");
        shareText = (TextView) findViewById(R.id.appRightText);
        shareText.setText("分享");
        shareText.setVisibility(View.VISIBLE);

        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataText = (TextView) findViewById(R.id.dataText);
        dataImage = (ImageView) findViewById(R.id.dataImage);
        loadImage = (ImageView) findViewById(R.id.loadImage);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);
        freshLayout = (TwinklingRefreshLayout) findViewById(R.id.freshLayout);
        inputMsgLayout = (LinearLayout) findViewById(R.id.inputMsgLayout);
        inputMsgEdit = (EditText) findViewById(R.id.inputMsgEdit);
        sendBttn = (Button) findViewById(R.id.sendBttn);
        listView = (ListView) findViewById(R.id.listView);

        // Page share: getShareInfo with statusType 0 fetches the share content for this dynamic
        // and launches the chosen platform.
        sharePageDialog.setOnItemPageShareListener(new SharePageDialog.OnItemPageShareListener() {
            @Override
            public void onItemShareListener(SHARE_MEDIA platform) {
                getShareInfo(false, platform,0);
            }
        });
        shareText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The first tap passes because lastClick is 0; later taps pass only if more than
                // 1000 ms have elapsed since the previous tap.
                if (0 == lastClick || System.currentTimeMillis() - lastClick > 1000) {
                    sharePageDialog.show();
                }
                lastClick = System.currentTimeMillis();
            }
        });

        // Pull-down reloads from page 1 and replaces everything; load-more requests curr_page + 1
        // and appends only comments.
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
        LoadingHView headerView = new LoadingHView(this);
        freshLayout.setHeaderView(headerView);
        freshLayout.setFloatRefresh(false);
        // Starts the first load through the refresh listener; the network retry button uses the
        // same call.
        freshLayout.startRefresh();
        LoadingView footerView = new LoadingView(this);
        freshLayout.setBottomView(footerView);

        // The dialog returns the entered name and amount; setRejoiceData posts them as an
        // offering.
        rejoiceDialog.setOnRejoiceListener(new IWillRejoiceDialog.OnRejoiceListener() {
            @Override
            public void onRejoiceListener(int temple_id, String realname, String phone, int dynamic_id) {
                setRejoiceData(temple_id, realname, phone, dynamic_id);
            }
        });
        shareDialog.setImageView(R.drawable.image_visit_success_share);
        // Shown after a successful offering. Sharing from it uses statusType 1, so the share
        // refers to gongyang_id.
        shareDialog.setShareVisitClickListener(new ShareSupportRejoiceDialog.OnVisitShareListener() {
            @Override
            public void onVisitListener(SHARE_MEDIA platform) {
                // SMS is excluded from this share flow; picking it does nothing.
                if (platform.equals(SHARE_MEDIA.SMS)) {
                    return;
                }
                getShareInfo(false, platform,1);
            }
        });
        // Recharge prompt, shown when the offering submit returns code 3. Its positive button
        // opens the top-up page without dismissing this dialog.
        chongzhiDialog.setMessage("当前余额不足,充值才可以继续随喜供养\n请您去充值");
        chongzhiDialog.setMessageGravity(Gravity.CENTER_HORIZONTAL);
        chongzhiDialog.setNegativeClick("稍后再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        chongzhiDialog.setPositiveClick("前去充值", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(MBCommunionDetails.this, VoucherCenterPage.class);
                startActivity(intent);
            }
        });

        // Retry simply restarts the refresh, which rechecks the network in getDynamicData.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                freshLayout.startRefresh();
            }
        });

        // The listener removes itself so the heights are measured only once, from the box's
        // single-line height. For example, a height of 120 gives middleHeight 192 and maxHeight
        // 252, using integer division.
        inputMsgEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                inputMsgEdit.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                mHeight = inputMsgEdit.getHeight();
                middleHeight = 8 * mHeight / 5;
                maxHeight = 21 * mHeight / 10;
            }
        });
        inputMsgEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Sends on the IME Done action or on the Enter key-down, ignoring Enter key-up.
                // Returning false leaves the editor's default handling in place.
                if (i == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    sendMsgData();
                }
                return false;
            }
        });
        sendBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMsgData();
            }
        });
    }
    /**
     * Binds the header from one refresh. The views are found only on the first call; the listeners
     * and all values are re-set on every call. The parameters uid and is_praise shadow the fields,
     * so the click handlers capture the values passed here, which are the field values at bind
     * time.
     */
    public void addHeaderView(int dynamic_manage, int uid, int pic_type, String picurl, String nickname, int user_identification, int redirect_type, String type_name, String prompt_message, String create_time, String content, int share_num, int praise_num,int comment_num, int update_comment_num, int is_praise,List<PriceObject> pricList,List<DynamicItem> itemList, List<FunctionObject> functionlist) {
        // First call only: inflate, look up and attach once, so repeated refreshes never add a
        // second header.
        if (headerView == null) {
            headerView = LayoutInflater.from(getBaseContext()).inflate(R.layout.mb_communion_details_head, null);
            titleImg = (ImageView) headerView.findViewById(R.id.titleImg);
            gradeImage = (ImageView) headerView.findViewById(R.id.gradeImage);
            nameText = (TextView) headerView.findViewById(R.id.nameText);
            statusLinear = (LinearLayout) headerView.findViewById(R.id.statusLinear);
            follow_suitText = (TextView) headerView.findViewById(R.id.follow_suitText);
            enrollText = (TextView) headerView.findViewById(R.id.enrollText);
            statusText = (TextView) headerView.findViewById(R.id.statusText);
            delText = (TextView) headerView.findViewById(R.id.delText);
            timeText = (TextView) headerView.findViewById(R.id.timeText);
            warningText = (TextView) headerView.findViewById(R.id.warningText);
            allText = (TextView) headerView.findViewById(R.id.allText);
            lineView = (View) headerView.findViewById(R.id.lineView);
            menuWrapLayout = (WrapLinearLayout) headerView.findViewById(R.id.menuWrapLayout);
            musicFrame = (FrameLayout) headerView.findViewById(R.id.musicFrame);
            music_userImage = (ImageView) headerView.findViewById(R.id.music_userImage);
            music_nameText = (TextView) headerView.findViewById(R.id.music_nameText);
            music_timeText = (TextView) headerView.findViewById(R.id.music_timeText);
            music_playText = (TextView) headerView.findViewById(R.id.music_playText);
            gridView = (WrapGridView) headerView.findViewById(R.id.gridView);

            shareFrame = (FrameLayout) headerView.findViewById(R.id.shareFrame);
            shareNum = (TextView) headerView.findViewById(R.id.shareNum);
            appreciateFrame = (FrameLayout) headerView.findViewById(R.id.appreciateFrame);
            appcionImg=(ImageView)headerView.findViewById(R.id.appcionImg) ;
            appreciateNum = (TextView) headerView.findViewById(R.id.appreciateNum);
            commentFrame = (FrameLayout) headerView.findViewById(R.id.commentFrame);

            msgNum = (TextView) headerView.findViewById(R.id.msgNum);
            commentView = (View) headerView.findViewById(R.id.commentView);
            expand_text_view = (ExpandableTextView) headerView.findViewById(R.id.expand_text_view);
            mCollapsedStatus = new SparseBooleanArray();
            incomeText = (TextView) headerView.findViewById(R.id.incomeText);
            commentNum = (TextView) headerView.findViewById(R.id.commentNum);

            listView.addHeaderView(headerView);
        }
        // The comment-section heading, divider and separator appear only when at least one comment
        // is loaded.
        allText.setVisibility(itemList.size() > 0 ? View.VISIBLE : View.GONE);
        lineView.setVisibility(itemList.size() > 0 ? View.VISIBLE : View.GONE);
        commentView.setVisibility(itemList.size() > 0 ? View.VISIBLE : View.GONE);
        if (statusId == 1) {
            delText.setText("删除");
            delText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    inheritDialog.setSingleButton(false);
                    inheritDialog.setCloseButton(true);
                    inheritDialog.setMessage("是否确认删除此动态？");
                    inheritDialog.setPositiveClick("删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The server's dynamic_manage value from this refresh picks which
                            // delete type getDelDyNamic sends.
                            getDelDyNamic(dynamic_manage);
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
        } else if (statusId == 2) {
            delText.setText("举报");
            delText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reportDialog.setReporteData(dynamic_id,1);
                    reportDialog.show();
                }
            });

        }
        // redirect_type 1 opens the temple page with temple_id, 2 the anchor page and 3 the member
        // page, both with the author uid. Any other value does nothing.
        titleImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (redirect_type == 1){
                    Intent intent = new Intent(MBCommunionDetails.this, BuddhismDeatilsPage.class);
                    intent.putExtra("tid", temple_id);
                    startActivity(intent);
                } else if (redirect_type == 2){
                    Intent intent = new Intent(MBCommunionDetails.this, HomeAnchorPage.class);
                    intent.putExtra("serverUserId", uid);
                    startActivity(intent);
                } else if (redirect_type == 3){
                    Intent intent = new Intent(MBCommunionDetails.this, HomeMemberPage.class);
                    intent.putExtra("serverUserId", uid);
                    startActivity(intent);
                }
            }
        });
        follow_suitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rejoiceDialog.show();
            }
        });
        commentFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the reply target makes the next send a top-level comment on the
                // dynamic.
                commitItem = null;
                showMsgInput();
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The viewer list is rebuilt from pricList on each tap, so it matches the current
                // media, and the viewer opens at the tapped position.
                imagelist.clear();
                for (int i = 0; i < pricList.size(); i++){
                    imagelist.add(new ImageObject(pricList.get(i).picPath, false,true));
                }
                imageDialog.setDataList(imagelist,position,1);
                imageDialog.show();
            }
        });
        appreciateFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A guest is sent to login. A logged-in user sends a praise only while is_praise
                // is 0; when it is 1, the user gets only a toast.
                if (((App) getApplication()).getUserData() == null) {
                    Intent intent = new Intent(MBCommunionDetails.this, LoginPage.class);
                    startActivity(intent);
                } else{
                    if(is_praise==0){
                        getAppreciate(1);
                    }else if(is_praise==1){
                        doToast("您已赞过该动态");
                    }
                }
            }
        });
        shareFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (0 == lastClick || System.currentTimeMillis() - lastClick > 1000) {
                    sharePageDialog.show();
                }
                lastClick = System.currentTimeMillis();
            }
        });
        warningText.setText(prompt_message);
        TCUtils.showCirclepicWithUrl(MBCommunionDetails.this, titleImg, picurl, R.drawable.head_photo_default);
        nameText.setText(nickname);
        // getMemberRole maps the identification to a badge resource; a result of 0 or less hides
        // the badge.
        gradeImage.setVisibility(RegHelper.getMemberRole(user_identification) > 0 ? View.VISIBLE : View.GONE);
        if (RegHelper.getMemberRole(user_identification) > 0) {
            gradeImage.setImageResource(RegHelper.getMemberRole(user_identification));
        }
        statusText.setText(type_name);
        timeText.setText(create_time);
        expand_text_view.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
        expand_text_view.setText(content, mCollapsedStatus, 0);
        shareNum.setText("分享("+share_num+")");

        // A negative count, such as the -1 unparsed default, is shown as 0.
        if(praise_num<0){
            appreciateNum.setText("赞(0)");
        }else{
            appreciateNum.setText("赞("+praise_num+")");
        }
        commentNum.setText("评论("+comment_num+")");
        if(is_praise==0){
            appcionImg.setBackgroundResource(R.drawable.appreciate_btn_false);
        }else if(is_praise==1){
            appcionImg.setBackgroundResource(R.drawable.appreciate_btn_true);
        }
        // For pic_type 3, pic_list is positional: index 0 is the audio url, 1 the cover image, 2
        // the title and 3 the duration. Extra entries are ignored and missing ones stay empty.
        if (pic_type == 3){
            musicFrame.setVisibility(pricList.size() > 0 ? View.VISIBLE : View.GONE);
            String userImage = "", name = "", time = "", playText = "";
            for (int i =0; i <pricList.size(); i++){
                PriceObject object = pricList.get(i);
                if(i==0){
                    playText = object.picPath;
                }else if(i==1){
                    userImage = object.picPath;
                }else if(i==2){
                    name = object.picPath;
                }else if(i==3){
                    time = object.picPath;
                }
            }
            TCUtils.showSquarepicWithUrl(MBCommunionDetails.this, music_userImage,userImage,R.drawable.tencent_video_base_picture);
            music_nameText.setText(name);
            music_timeText.setText("时长:"+time);

            // The player intent is built once per bind and captured by the click handler, so it
            // plays what the latest refresh returned.
            Intent intent = new Intent(MBCommunionDetails.this, WavePlayActivity.class);
            intent.putExtra("pic_url", userImage);
            intent.putExtra("audio_url", playText);
            intent.putExtra("audio_text", name);
            intent.putExtra("audio_time", time);
            intent.putExtra("audio_content", content);
            intent.putExtra("audio_type",1);

            music_playText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (0 == lastClick || System.currentTimeMillis() - lastClick > 1000) {
                        startActivity(intent);
                    }
                    lastClick = System.currentTimeMillis();

                }
            });


        }else{

            // One item gives a single column with a 180 px right margin; exactly four items give a
            // 2x2 grid with a 240 px right margin; any other count gives three columns and keeps
            // the layout's own params. For example, five pictures give three columns.
            if (pricList.size() == 1) {
                gridView.setNumColumns(1);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(20, 15, 180, 0);
                gridView.setLayoutParams(params);
            } else if (pricList.size() == 4) {
                gridView.setNumColumns(2);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(20, 15, 240, 0);
                gridView.setLayoutParams(params);
            } else {
                gridView.setNumColumns(3);
            }
            // The adapter is created once; later refreshes only point it at the list again and
            // notify it.
            if (priceAdapter == null) {
                priceAdapter = new PriceAdapter(MBCommunionDetails.this, pricList);
                gridView.setAdapter(priceAdapter);
            } else {
                priceAdapter.updatePrice(pricList);
            }
        }
        // The action menu is shown and rebuilt only when the server sent function entries.
        menuWrapLayout.setVisibility(functionlist.size()>0?View.VISIBLE:View.GONE);
        if (functionlist.size() > 0){
            setStatusMenu(menuWrapLayout,functionlist);
        }
    }

    /**
     * Rebuilds the action buttons from scratch, so refreshes never duplicate them. All buttons
     * share one params object of 126x48 design units. On a 1080-wide screen that is 126*1080/750 =
     * 181 by 48*1080/750 = 69 pixels.
     */
    private void setStatusMenu(final WrapLinearLayout layoutMenu, List<FunctionObject> functionList){
        layoutMenu.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(126 * widthPixels / 750, 48 * widthPixels / 750);
        for (int i = 0; i <functionList.size(); i++){
            final FunctionObject data = functionList.get(i);
            final ImageView imgMenu = new ImageView(this);
            imgMenu.setLayoutParams(params);
            TCUtils.showSquarepicWithUrlFit(MBCommunionDetails.this,imgMenu,data.pic_url,R.drawable.item_base_transparent);
            layoutMenu.addView(imgMenu);
            imgMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((App) getApplication()).getUserData() == null) {
                        Intent intent = new Intent(MBCommunionDetails.this, LoginPage.class);
                        startActivity(intent);
                    }else{
                        // func selects the action. "suixiAction" checks offering eligibility
                        // before opening the offering dialog; "applyAction" opens the sign-up page
                        // with this dynamic and temple. Any other func does nothing.
                        if(data.func.equals("suixiAction")){
                            AppUtils.onUmengEvent(MBCommunionDetails.this, "buddhist_exchange_rejoice", "title", "全部");
                            WhetherOrNotGongYang(temple_id,dynamic_id);
                        }else if(data.func.equals("applyAction")){
                            AppUtils.onUmengEvent(MBCommunionDetails.this, "buddhist_exchange_sign_up", "title", "全部");
                            Intent intent=new Intent(MBCommunionDetails.this,IWantSignPage.class);
                            intent.putExtra("faxian_dynamic_id", dynamic_id);
                            intent.putExtra("temple_id", temple_id);
                            startActivity(intent);
                        }
                    }

                }
            });
        }
    }

    /**
     * The hint names the reply target when there is one. The keyboard is forced up for the input
     * box.
     */
    private void showMsgInput() {
        if (commitItem != null) {
            inputMsgEdit.setHint("回复" + commitItem.nickname);
        } else {
            inputMsgEdit.setHint("请输入要评论的内容");
        }
        inputMsgLayout.requestFocus();
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        in.showSoftInput(inputMsgEdit, InputMethodManager.SHOW_FORCED);
    }

    public void hideKeyboard() {
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(inputMsgEdit.getWindowToken(), 0);
    }

    /**
     * Hides the keyboard first. A guest is sent to login, and whitespace-only text is rejected
     * before anything is posted.
     */
    private void sendMsgData(){
        hideKeyboard();
        if(((App)getApplication()).getUserData()==null) {
            Intent intent = new Intent(MBCommunionDetails.this, LoginPage.class);
            startActivity(intent);
            return;
        }
        // Trimmed text is what gets sent, so surrounding spaces never reach the server.
        String text = inputMsgEdit.getText().toString().trim();
        if(TextUtils.isEmpty(text)) {
            Toast.makeText(this, "请输入内容", Toast.LENGTH_LONG).show();
            return ;
        }
        getEditCimtList(text);
    }

    /**
     * Posts an offering for the temple and dynamic. The value passed as phone is sent under the
     * "amount" key. Without a network it only toasts, and the loading dialog is never shown.
     */
    public void setRejoiceData(int temple_id, String realname, String phone, int dynamic_id){
        if(!RegHelper.isNetwork(this)) {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        JSONObject jsonObject=new JSONObject();
        UserData userData = ((App)getApplication()).getUserData();
        try {
            jsonObject.put("userid", userData==null?"":userData.getUserid());
            jsonObject.put("token", userData==null?"":userData.getToken());
            jsonObject.put("temple_id",temple_id);
            jsonObject.put("realname",realname);
            jsonObject.put("amount",phone);
            jsonObject.put("faxian_dynamic_id",dynamic_id);
        }catch(Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=FaxianDynamic&a=suixiSubmit", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String data) {
                onSubmitResult(code, message, data);
            }
            @Override
            public void onHttpFail(int code, String message) {
                onSubmitResult(code, message, null);
            }
        });
    }
    /**
     * Code 0 stores gongyang_id and opens the share dialog; 3 opens the recharge prompt; 2 clears
     * the stored login and toasts; others toast the server message.
     */
    public void onSubmitResult(int code, String message, String data){
        loadDialog.dismiss();
        try {
            if(code==0) {
                JSONObject jobject = new JSONObject(data);
                gongyang_id = RegHelper.getJSONInt(jobject, "gongyang_id");
            }
        }catch(Exception e) {
            e.printStackTrace();
            code = -1;
            // A null data means the failure path reached parsing, so a network message is shown;
            // otherwise the JSON itself was bad.
            message = getResources().getString(data==null?R.string.network_exception:R.string.json_exception);
        }
        if(code==0) {
            shareDialog.show();
        } else if(code==3){
            chongzhiDialog.show();
        } else {
            if(code==2){
                ((App)getApplication()).setUserData(null);
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Loads one page of the dynamic. refresh requests page 1; otherwise it requests curr_page + 1,
     * so with curr_page 2 it asks for 3. Any previous request is disposed first, and the result is
     * handled under the same lock.
     */
    public void getDynamicData(final boolean refresh){
        // Offline shows the retry layout and just stops the active indicator, leaving load_page
        // and the data untouched.
        networkLayout.setVisibility(RegHelper.isNetwork(this)?View.GONE:View.VISIBLE);
        if(!RegHelper.isNetwork(this)) {
            if(refresh) {
                freshLayout.finishRefreshing();
            } else {
                freshLayout.finishLoadmore();
            }
            return;
        }
        // The full-page animation runs only on the first load; later loads rely on the refresh
        // header or footer.
        if(isFirst) {
            AnimationDrawable animationDrawable = (AnimationDrawable) this.getResources().getDrawable(R.drawable.ic_loading);
            loadImage.setImageDrawable(animationDrawable);
            loadImage.setVisibility(View.VISIBLE);
            animationDrawable.start();
        }
        // Disposing and setting load_page happen together under the lock, so a result handler
        // never sees a half-updated page number.
        synchronized(syncObject) {
            if(mDisposable!=null) {
                mDisposable.dispose();
            }
            // load_page is set before the post, and the result handler reads it to decide whether
            // to apply the response.
            load_page = refresh?PAGE_FROM:curr_page+1;
            JSONObject jsonObject=new JSONObject();
            UserData userData = ((App)getApplication()).getUserData();
            try {
                jsonObject.put("userid", userData==null?"":userData.getUserid());
                jsonObject.put("token", userData==null?"":userData.getToken());
                jsonObject.put("faxian_dynamic_id",dynamic_id);
                jsonObject.put("page", load_page);
            }catch(Exception e) {
                e.printStackTrace();
            }
            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=FaxianDynamic&a=getDynamic", jsonObject, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int code, String message, String data) {
                    // The callbacks take the same lock, so applying a result cannot interleave
                    // with a new request's setup.
                    synchronized(syncObject) {
                        onDynamicListResult(code, message, data, refresh);
                    }
                }
                @Override
                public void onHttpFail(int code, String message) {
                    synchronized(syncObject) {
                        onDynamicListResult(code, message, null, refresh);
                    }
                }
            });
        }
    }
    /**
     * Applies one page result. A refresh replaces the header data and all three lists; a load-more
     * only appends comments. curr_page advances only on success, so a failed load-more retries the
     * same page next time.
     */
    public void onDynamicListResult(int code, String message, String data, boolean refresh){

        if(isFirst) {
            loadImage.setImageDrawable(null);
            loadImage.setVisibility(View.GONE);
            isFirst = false;
        }
        // Returns without touching data or the refresh indicator unless load_page is page 1 or the
        // one after curr_page. For example, with curr_page 2, a load_page of 3 is applied and 5 is
        // dropped.
        if(load_page!=PAGE_FROM&&load_page!=curr_page+1) {
            return;
        }
        // On load-more these locals keep their empty or -1 defaults, which is fine because the
        // header is rebuilt only on a refresh.
        String userPic = "", nickname = "", type_name = "", prompt_message = "", create_time ="",content ="";
        int redirecttype = -1, update_comment_num = -1,dyamic_manager = -1, pic_type = -1, share_num = -1, comment_num = -1;
        if(code==0) {
            try {
                JSONObject jobject = new JSONObject(data);
                // Only a refresh clears the lists and reads the header fields. temple_id, uid,
                // praise_num and is_praise are written straight into fields that the click
                // handlers read.
                if(refresh) {
                    pricList.clear();
                    itemList.clear();
                    functionlist.clear();
                    dynamic_id = RegHelper.getJSONInt(jobject, "faxian_dynamic_id");
                    content = RegHelper.getJSONString(jobject, "content");
                    uid = RegHelper.getJSONInt(jobject, "uid");
                    userPic = RegHelper.getJSONString(jobject, "picurl");
                    pic_type = RegHelper.getJSONInt(jobject, "pic_type");
                    nickname = RegHelper.getJSONString(jobject, "nickname");
                    user_identification = RegHelper.getJSONInt(jobject, "user_identification");
                    redirecttype =  RegHelper.getJSONInt(jobject, "redirect_type");
                    type_name = RegHelper.getJSONString(jobject, "type_name");
                    temple_id = RegHelper.getJSONInt(jobject,"temple_id");
                    dyamic_manager = RegHelper.getJSONInt(jobject, "dynamic_manage");
                    prompt_message = RegHelper.getJSONString(jobject, "prompt_message");
                    // pic_list arrives as JSON text and is parsed separately. A parse error drops
                    // into the catch, which reports a JSON error.
                    JSONArray priceJson = new JSONArray(RegHelper.getJSONArrayText(jobject,"pic_list"));
                    PriceObject dobject = null;
                    // For pic_type 1 the list is read in pairs. With six entries, three videos are
                    // added; with an odd length, the last half-pair is never added.
                    for (int i =0; i <priceJson.length(); i++){
                        if(pic_type==1) {
                            // video entries come in pairs: video url first, then its cover picture
                            if(i % 2 == 0) {
                                dobject = new PriceObject(priceJson.getString(i), priceJson.getString(i), pic_type);
                            } else {
                                dobject.picPath = priceJson.getString(i);
                                pricList.add(dobject);
                            }
                        } else{
                            // For pictures and audio both paths hold the same string; audio
                            // entries are decoded by position in addHeaderView.
                            pricList.add(new PriceObject(priceJson.getString(i), priceJson.getString(i), pic_type));
                        }
                    }
                    share_num = RegHelper.getJSONInt(jobject, "share_num");
                    comment_num = RegHelper.getJSONInt(jobject, "comment_num");
                    update_comment_num= RegHelper.getJSONInt(jobject, "update_comment_num");
                    praise_num = RegHelper.getJSONInt(jobject,"praise_num");
                    create_time=RegHelper.getJSONString(jobject,"create_time");
                    is_praise = RegHelper.getJSONInt(jobject, "is_praise");
                    JSONArray functionObjects = new JSONArray(RegHelper.getJSONArrayText(jobject, "functionList"));
                    for (int j = 0; j < functionObjects.length(); j++){
                        JSONObject object = functionObjects.getJSONObject(j);
                        functionlist.add(new FunctionObject(RegHelper.getJSONString(object, "pic_url"), RegHelper.getJSONString(object, "func")));
                    }
                }
                // Comments are appended for every successful page; after a refresh cleared the
                // list, this starts it again from page 1.
                JSONArray datajson = new JSONArray(RegHelper.getJSONArrayText(jobject, "commentList"));
                for (int i = 0; i < datajson.length(); i++) {
                    JSONObject jsonobj = datajson.getJSONObject(i);
                    itemList.add(new DynamicItem(RegHelper.getJSONString(jsonobj,"comment_id"), RegHelper.getJSONString(jsonobj, "nickname"),  RegHelper.getJSONString(jsonobj, "picurl"), RegHelper.getJSONString(jsonobj, "create_time"), RegHelper.getJSONString(jsonobj, "content"), RegHelper.getJSONString(jsonobj, "to_uid"), RegHelper.getJSONString(jsonobj, "to_name"),RegHelper.getJSONInt(jsonobj, "userid"), RegHelper.getJSONInt(jsonobj, "user_identification")));
                }
            }catch(Exception e) {
                e.printStackTrace();
                code = -1;
                message = getResources().getString(data==null?R.string.network_exception:R.string.json_exception);
            }
        }
        // The pull or load indicator is stopped whether the result succeeded or failed.
        if(refresh) {
            freshLayout.finishRefreshing();
        } else {
            freshLayout.finishLoadmore();
        }
        // Rebinding the header and notifying the adapter happen only on code 0. A positive
        // update_comment_num also marks the page as changed for the caller.
        if(code == 0) {
            if (refresh){
                if (update_comment_num > 0){
                    isChanged = true;
                }
                addHeaderView(dyamic_manager, uid,pic_type, userPic, nickname, user_identification,redirecttype,type_name, prompt_message,  create_time, content, share_num, praise_num, comment_num, update_comment_num,is_praise, pricList,itemList,functionlist);
            }
            if(itemAdapter == null) {
                itemAdapter = new DynamicItemAdapter(MBCommunionDetails.this, itemList);
                listView.setAdapter(itemAdapter);
            } else {
                itemAdapter.updateListData(itemList);
            }
            // Recording the page only here makes the next load-more ask for the following page.
            curr_page = load_page;
        }else{
            // Code 2 is treated as an invalid session: the stored user is cleared and login opens
            // before the toast.
            if(code==2){
                ((App)getApplication()).setUserData(null);
                startActivity(new Intent(this, LoginPage.class));
            }
            doToast(message);
        }

    }


    /**
     * Sends the praise value for this dynamic with the current login; the result handler gets the
     * same value to pick the icon.
     */
    public void getAppreciate(final int is_praise){
        JSONObject jsonObject=new JSONObject();
        UserData userData = ((App)getApplication()).getUserData();
        try {
            jsonObject.put("userid", userData==null?"":String.valueOf(userData.getUserid()));
            jsonObject.put("token",userData.getToken());
            jsonObject.put("faxian_dynamic_id",dynamic_id);
            jsonObject.put("praise",is_praise);
        }catch(Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(true, "/api.php?c=FaxianDynamic&a=praiseDynamic", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String data) {
                onFollowBtnResult(code, message, data, is_praise);
            }
            @Override
            public void onHttpFail(int code, String message) {
                onFollowBtnResult(code, message, null, is_praise);
            }
        });
    }
    /**
     * On success it toasts, marks the page changed, switches the icon for a praise of 1, then
     * reloads page 1 to pick up the new count and is_praise.
     */
    public void onFollowBtnResult(int code, String message, String data ,int praise){
        if(code==0) {
            doToast(message);
            isChanged = true;
            if (praise == 1){
                appcionImg.setBackgroundResource(R.drawable.appreciate_btn_true);
            }else if(praise == 0){
                doToast("您已赞过该动态");
            }
            // A reload rebinds the header, so the praise handler picks up the new is_praise from
            // the server.
            getDynamicData(true);
        }else{
            if(code==2){
                ((App)getApplication()).setUserData(null);
                startActivity(new Intent(this, LoginPage.class));
            }
            doToast(message);
        }
    }



    /**
     * Posts a comment. Its target is the author uid for a top-level comment, or the replied
     * comment's user and comment_id for a reply.
     */
    private void getEditCimtList(String text){
        JSONObject jsonObject=new JSONObject();
        UserData userData = ((App)getApplication()).getUserData();
        try {
            jsonObject.put("userid", userData==null?"":String.valueOf(userData.getUserid()));
            jsonObject.put("token",userData.getToken());
            jsonObject.put("faxian_dynamic_id",dynamic_id);
            jsonObject.put("content",text);
            jsonObject.put("to_uid",commitItem == null ? uid : commitItem.userid);//被评论人的uid
            jsonObject.put("to_comment_id",commitItem != null ? commitItem.comment_id : "");
        }catch(Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(true, "/api.php?c=FaxianDynamic&a=commentDynamic", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String data) {
                onContentResult(code, message, data);
            }
            @Override
            public void onHttpFail(int code, String message) {
                onContentResult(code, message, null);
            }
        });
    }
    /**
     * On success it clears the box and reloads page 1 so the new comment appears. commitItem is
     * not reset here, so the next send replies to the same comment unless the header comment
     * button is tapped.
     */
    public void onContentResult(int code, String message, String data){
        if(code==0) {
            doToast(message);
            isChanged =true;
            inputMsgEdit.setText("");
            getDynamicData(true);
        }else{
            if(code==2){
                ((App)getApplication()).setUserData(null);
                startActivity(new Intent(this, LoginPage.class));
            }
            doToast(message);
        }
    }
    /**
     * Two-phase share. With isSuccess false it fetches title, description, icon and url, then
     * opens the platform. With isSuccess true, which umShareListener.onResult passes, it reports
     * the completed share and marks the page changed. statusType 0 sends dynamic_id with type 16;
     * statusType 1 sends gongyang_id with type 21.
     */
    private void getShareInfo(final boolean isSuccess, final SHARE_MEDIA share_media,int statusType){
        final SHARE_MEDIA media = share_media;
        this.statusType =statusType;
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        if(isSuccess){
            isChanged =true;
        }
        UserData userData = ((App)getApplication()).getUserData();
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("userid", userData==null?"":userData.getUserid());
            jsonObject.put("token", userData==null?"":userData.getToken());
            // The type sent here has to match the statusType: the dynamic pairs with 16 and the
            // offering with 21.
            jsonObject.put("dynamic_id", statusType ==0?dynamic_id:gongyang_id);
            jsonObject.put("type", statusType == 0?16:21);
            jsonObject.put("is_success", isSuccess?1:0);
            jsonObject.put("shareto", RegHelper.getShareMeidia(share_media));
        }catch(Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(true, "/api.php?c=Share&a=fenxiang", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String data) {
                onShareResult(code, message, data, isSuccess, media);
            }
            @Override
            public void onHttpFail(int code, String message) {
                onShareResult(code, message, null, isSuccess, media);
            }
        });

    }
    /**
     * After the fetch phase it builds a web card from the server fields and starts the platform
     * share, with umShareListener as callback. After the report phase it only dismisses the
     * loader, or toasts on error.
     */
    private void onShareResult(int code, String message, String data , boolean isSuccess, SHARE_MEDIA platform){
        loadDialog.dismiss();
        String mShareImageUrl = "";
        if(code==0) {
            if(!isSuccess) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    mShareTitle = RegHelper.getJSONString(jsonObject, "title");
                    mShareDescription = RegHelper.getJSONString(jsonObject, "description");
                    mShareImageUrl = RegHelper.getJSONString(jsonObject, "icon");
                    mShareUrl = RegHelper.getJSONString(jsonObject, "weburl");
                }catch(Exception e) {
                    e.printStackTrace();
                    code = -1;
                    message = getResources().getString(data==null?R.string.network_exception:R.string.json_exception);
                }
            }
        }
        if(code==0) {
            if (!isSuccess) {
                // The same image is sent both as the card thumbnail and as separate media,
                // together with the title text.
                mShareImage = new UMImage(MBCommunionDetails.this, mShareImageUrl);
                UMWeb web = new UMWeb(mShareUrl);
                web.setTitle(mShareTitle);//标题
                web.setThumb(mShareImage);  //缩略图
                web.setDescription(mShareDescription);//描述
                new ShareAction(MBCommunionDetails.this).withText(mShareTitle).withMedia(mShareImage).withMedia(web).setPlatform(platform).setCallback(umShareListener).share();
            }


        }else{
            Toast.makeText(MBCommunionDetails.this, message, Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Deletes the dynamic. The type field is 1 when the manage value is 1 and 0 otherwise, and the
     * raw manage value is sent too.
     */
    private void getDelDyNamic(final int wholedyNamic) {
        if(!RegHelper.isNetwork(MBCommunionDetails.this)) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.setLoadingMsg("删除中...");
        loadDialog.show();
        JSONObject jsonObject=new JSONObject();
        UserData userData = ((App)getApplication()).getUserData();
        try {
            jsonObject.put("userid", userData.getUserid());
            jsonObject.put("token", userData.getToken());
            jsonObject.put("faxian_dynamic_id", dynamic_id);
            jsonObject.put("type",wholedyNamic==1?1:0);
            jsonObject.put("dynamic_manage",wholedyNamic);
        }catch(Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(true, "/api.php?c=FaxianDynamic&a=deleteDynamic", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String data) {
                onDeleteResult(code, message, data);
            }
            @Override
            public void onHttpFail(int code, String message) {
                onDeleteResult(code, message, null);
            }
        });
    }
    /**
     * A successful delete closes the page with the changed flag, so the caller drops the dynamic
     * from its list.
     */
    private void onDeleteResult(int code, String message, String data) {
        loadDialog.dismiss();
        if(code==0){
            doToast(message);
            Intent intent = new Intent();
            intent.putExtra("mbc_details", true);
            setResult(RESULT_OK, intent);
            finish();
        } else{
            if(code==2){
                ((App)getApplication()).setUserData(null);
                startActivity(new Intent(this, LoginPage.class));
            }
            doToast(message);
        }
    }

    /**
     * Deletes one comment by id. Only the author's own rows show the delete control, which calls
     * this after confirmation.
     */
    private void getDelComment(String comment_id){
        if(!RegHelper.isNetwork(MBCommunionDetails.this)) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.setLoadingMsg("删除中...");
        loadDialog.show();
        JSONObject jsonObject=new JSONObject();
        UserData userData = ((App)getApplication()).getUserData();
        try {
            jsonObject.put("userid", userData.getUserid());
            jsonObject.put("token", userData.getToken());
            jsonObject.put("faxian_dynamic_id", dynamic_id);
            jsonObject.put("comment_id", comment_id);
        }catch(Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(true, "/api.php?c=FaxianDynamic&a=deleteDynamicComment", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String data) {
                onDeleteCommentResult(code, message, data);
            }
            @Override
            public void onHttpFail(int code, String message) {
                onDeleteCommentResult(code, message, null);
            }
        });
   }
   /**
    * A successful delete marks the page changed and reloads page 1 to drop the comment from the
    * list.
    */
   private void onDeleteCommentResult(int code, String message, String data) {
       loadDialog.dismiss();
       if(code==0){
           doToast(message);
           isChanged = true;
           getDynamicData(true);
       } else{
           if(code==2){
               ((App)getApplication()).setUserData(null);
               startActivity(new Intent(this, LoginPage.class));
           }
           doToast(message);
       }
   }

    /**
     * Asks the server whether an offering is allowed for this temple, sending type 2. The dynamic
     * id is not sent; it is carried through to the result to configure the dialog.
     */
    private void WhetherOrNotGongYang(final int temple_id,final int dynamic_id){
        if(!RegHelper.isNetwork(MBCommunionDetails.this)) {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        JSONObject jsonObject=new JSONObject();
        UserData userData = ((App)getApplication()).getUserData();
        try {
            jsonObject.put("userid", userData.getUserid());
            jsonObject.put("token", userData.getToken());
            jsonObject.put("temple_id",temple_id);
            jsonObject.put("type",2);
        }catch(Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=Faxian&a=isCanGongyang", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String data) {
                onWhetherResult(code, message, data, temple_id,dynamic_id);
            }
            @Override
            public void onHttpFail(int code, String message) {
                onWhetherResult(code, message, null,temple_id,dynamic_id);
            }
        });
    }
    /**
     * When allowed, the offering dialog gets its input range and temple and dynamic ids before it
     * opens; a refusal shows the server message instead.
     */
    private void onWhetherResult(int code, String message, String data,int temple_id,int dynamic_id){
        loadDialog.dismiss();
        if(code==0) {
            rejoiceDialog.setInputRange(1,0);
            rejoiceDialog.setRejoiceData(temple_id,dynamic_id);
            rejoiceDialog.show();
        } else {
            if(code==2){
                ((App)getApplication()).setUserData(null);
                startActivity(new Intent(this, LoginPage.class));
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Disposing the in-flight list request keeps its callback from touching views after the
     * activity is gone.
     */
    @Override
    protected void onDestroy() {
        if(mDisposable!=null) {
            mDisposable.dispose();
        }
        super.onDestroy();
    }



    /**
     * Callbacks for the platform share. A success reports it with the stored statusType, then
     * reloads page 1 for the new share count. An error or a cancel only shows a toast.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {


        }

        @Override
        public void onResult(final SHARE_MEDIA platform) {
            Toast.makeText(MBCommunionDetails.this, " 分享成功", Toast.LENGTH_SHORT).show();
            // Reports using the statusType stored by the fetch phase, so a share started from the
            // offering dialog is recorded against gongyang_id.
            getShareInfo(true,platform,statusType);
            getDynamicData(true);
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {

            String errorText = " 分享失败啦";
            if (t != null){
                errorText += "\n" + t.getMessage();
            }
            Toast.makeText(MBCommunionDetails.this, errorText, Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(MBCommunionDetails.this, " 分享取消了", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Every result is also forwarded to UMShareAPI, which Umeng needs so that platform share
     * results reach umShareListener.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DYNAMIC_REPORT && resultCode == RESULT_OK){
            if (data != null){
                boolean flag = data.getBooleanExtra("report",false);
                if (flag){
                    getDynamicData(true);
                }
            }
        }
        // Forwarded for all request codes, not only DYNAMIC_REPORT, because share results arrive
        // here with the platform's own codes.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        LogUtils.d("result", "onActivityResult");
    }

    /**
     * Handles only the first back press event, ignoring key repeats, and follows the same path as
     * the toolbar back button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            hideKeyboard();
            if(isChanged) {
                Intent intent = new Intent();
                intent.putExtra("mbc_details", true);
                setResult(RESULT_OK, intent);
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Requests only the permissions not yet granted, with request code 1. When all of them are
     * already granted, onGranted runs at once.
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

            // Nothing was missing, so the listener is told straight away and no system dialog
            // appears.
            mListener.onGranted();
        }
    }
    /**
     * Matches request code 1 and splits the results into granted and denied. An empty
     * grantResults, as when the request is interrupted, calls neither callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // A non-empty result lists every denied permission together, so the listener gets them
            // in one call.
            if (grantResults.length > 0) {
                List<String> deniedPermissions = new ArrayList<>();
                for (int i = 0; i < grantResults.length; i++) {
                    int grantResult = grantResults[i];
                    String permission = permissions[i];
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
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
        }
    }

    /**
     * One media entry. picPath is what gets displayed. For video, videoUrl is the playable url and
     * picPath its cover; for other types both hold the same string.
     */
    class PriceObject{
        String picPath;
        String videoUrl;
        int pic_type;
        public PriceObject(String picPath, String videoUrl, int pic_type){
            this.picPath = picPath;
            this.videoUrl = videoUrl;
            this.pic_type = pic_type;
        }
    }
    /**
     * Grid adapter for the header media; it reads whichever list updatePrice last supplied.
     */
    class PriceAdapter extends BaseAdapter {
        Context context = null;
        List<PriceObject> imagelist = null;

        public PriceAdapter(Context context,  List<PriceObject> imagelist) {
            this.context = context;
            this.imagelist = imagelist;
        }

        public void updatePrice(List<PriceObject> imagelist) {
            this.imagelist = imagelist;
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return imagelist.size();
        }

        @Override
        public Object getItem(int i) {
            return imagelist.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {

            ViewHolder holder;
            View convertView = view;

            if(convertView==null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_dynamic_data_img, null);
                holder.dynamicImg = (ImageView) convertView.findViewById(R.id.dynamicImg);
                holder.statuFrame = (FrameLayout) convertView.findViewById(R.id.statuFrame);
                // Cell size is fixed when the view is inflated. A lone item gets 464x348 design
                // units (668x501 at 1080 px); otherwise cells fill the column and get a height of
                // 210 units (302 px). Recycled views keep the size they were inflated with.
                if (imagelist.size() == 1) {
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(464 * widthPixels / 750, 348 * widthPixels / 750);
                    convertView.setLayoutParams(params);
                } else {
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 210 * widthPixels / 750);
                    convertView.setLayoutParams(params);
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The play overlay appears only on video entries. Tapping it opens the video page with
            // the url and the cover.
            if (imagelist.get(i).pic_type == 1){
                holder.statuFrame.setVisibility(View.VISIBLE);
            } else {
                holder.statuFrame.setVisibility(View.GONE);
            }

            // The image loads with the application context; the placeholder shows until it
            // arrives.
            TCUtils.showSquarepicWithUrlFit(MBCommunionDetails.this.getApplication(), holder.dynamicImg,imagelist.get(i).picPath, R.drawable.tencent_video_base_picture);
            holder.statuFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(MBCommunionDetails.this, SimpleVideoPage.class);
                    intent.putExtra("video_url",imagelist.get(i).videoUrl);
                    intent.putExtra("video_cover_url",imagelist.get(i).picPath);
                    startActivity(intent);

                }
            });
            return convertView;
        }

         class ViewHolder{
            public ImageView dynamicImg;
            public FrameLayout statuFrame;
        }
    }
    /**
     * Comment list adapter. Rows are recycled, but every child view is looked up and every
     * listener is set again on each bind.
     */
    class DynamicItemAdapter extends BaseAdapter {
        Context context = null;
        List<DynamicItem> datalist = null;

        public DynamicItemAdapter(Context context, List<DynamicItem> datalist) {
            this.context = context;
            this.datalist = datalist;
        }

        public void updateListData(List<DynamicItem> datalist) {
            this.datalist = datalist;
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
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View itemView = view;
            // A row is inflated only when there is no view to reuse; the binding below runs in
            // both cases.
            if(itemView == null) {
                itemView = LayoutInflater.from(context).inflate(R.layout.item_discover_details_list, null);
            }
            ImageView titleImg = (ImageView) itemView.findViewById(R.id.titleImg);
            TextView nameText = (TextView) itemView.findViewById(R.id.nameText);
            ImageView gradeImage = (ImageView) itemView.findViewById(R.id.gradeImage);
            TextView delText = (TextView) itemView.findViewById(R.id.delText);
            TextView timeText = (TextView) itemView.findViewById(R.id.timeText);
            TextView text_content_view = (TextView) itemView.findViewById(R.id.text_content);

            final DynamicItem item = datalist.get(i);
            TCUtils.showCirclepicWithUrl(MBCommunionDetails.this, titleImg, item.picurl, R.drawable.head_photo_default);
            nameText.setText(item.nickname);
            timeText.setText(item.create_time);
            final App app = (App) getApplication();
            final UserData userData = app.getUserData();
            gradeImage.setVisibility(RegHelper.getMemberRole(item.user_identification) > 0 ? View.VISIBLE : View.GONE);
            if (RegHelper.getMemberRole(item.user_identification) > 0) {
                gradeImage.setImageResource(RegHelper.getMemberRole(item.user_identification));
            }
            // The reply prefix is grey and appears only when to_name is set. The whole string,
            // content included, is parsed as HTML.
            text_content_view.setText(Html.fromHtml("<font color='#979797'>"+(TextUtils.isEmpty(item.to_name)?"":("回复"+item.to_name+":"))+"</font>"+item.content));
            // The delete control shows only on comments written by the logged-in user; guests see
            // it on none.
            delText.setVisibility(userData == null || item.userid != userData.getUserid() ? View.GONE : View.VISIBLE);
            titleImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (app.getUserData() == null){
                        Intent intent = new Intent(MBCommunionDetails.this, LoginPage.class);
                        startActivity(intent);
                    }else {
                        // Identification 1 or 2 opens the anchor page. Other users open the member
                        // page only when templeType is 1, and otherwise nothing happens.
                        if (item.user_identification == 1 || item.user_identification == 2 ){
                            Intent intent = new Intent(MBCommunionDetails.this, HomeAnchorPage.class);
                            intent.putExtra("serverUserId", item.userid);
                            startActivity(intent);
                        } else{
                            if (templeType == 1){
                                Intent intent = new Intent(MBCommunionDetails.this, HomeMemberPage.class);
                                intent.putExtra("serverUserId", item.userid);
                                startActivity(intent);
                            }
                        }
                    }
                }
            });
            // Asks for confirmation in the shared dialog, whose buttons are re-set on each tap,
            // before deleting this row's comment by id.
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
            // Tapping a row makes it the reply target; the hint then names its author.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    commitItem = item;
                    showMsgInput();
                }
            });
            return itemView;
        }
    }

    /**
     * One comment. comment_id drives deletion and replies; userid is matched against the logged-in
     * user and used as the reply target.
     */
    class DynamicItem {
        String comment_id, nickname, picurl, create_time, content, to_uid, to_name;
        int userid, user_identification;
        public DynamicItem(String comment_id, String nickname, String picurl, String create_time, String content, String to_uid, String to_name, int userid, int user_identification) {
            this.comment_id = comment_id;
            this.nickname = nickname;
            this.picurl = picurl;
            this.create_time = create_time;
            this.content = content;
            this.to_uid = to_uid;
            this.to_name = to_name;
            this.userid = userid;
            this.user_identification = user_identification;
        }
    }


}
