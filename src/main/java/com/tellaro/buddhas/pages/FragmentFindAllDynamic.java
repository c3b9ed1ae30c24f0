/*
 * Shows one category tab of the dynamic feed as a paged list with pull-to-refresh and load-more,
 * parsing each JSON entry from the server into a DynamicGroupObject kept in datalist. GroupAdapter
 * draws those entries, and the controls on each row start praise, share, report, detail and
 * rejoice flows. Each flow is a POST whose result handler edits datalist in place and then calls
 * updateGroupData. A broadcast receiver, registered in onCreate and removed in onDestroy, applies
 * changes made on other screens to the same list. List requests and their answers are serialized
 * on syncObject, and paging depends on load_page and curr_page moving together.
 */
package com.tellaro.buddhas.pages;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.PermissionListener;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.ScrollAbleFragment;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.CurrencyDialog;
import com.tellaro.buddhas.dialog.IWillRejoiceDialog;
import com.tellaro.buddhas.dialog.ImageObject;
import com.tellaro.buddhas.dialog.ImageShowDialog;
import com.tellaro.buddhas.dialog.ListBankDialog;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter creation and every updateGroupData call pass datalist itself, so the adapter reads the
 * same list instance that the handlers below edit in place; a redraw after an edit is enough to
 * show the change.
 */
public class FragmentFindAllDynamic extends ScrollAbleFragment {

    /**
     * Bundle key for the tab position, read back in initVariables.
     */
    private static final String       ARG_POSITION = "position";

    private static final String       TAG          = "FragmentFindAllDynamic";

    private int                       mPosition;

    /**
     * scrollY is the scroll offset saved when scrolling last stopped, and scrollHeight is the
     * running offset estimated in onScroll. Comparing the two at the next stop tells whether the
     * user moved up or down.
     */
    int                               scrollY                            = 0;
    int                               scrollHeight                       = 0;
    FragmentActivity                  baseActivity                       = null;
    App                               appDefault                         = null;
    /**
     * PAGE_FROM is the first page number, load_page is the page of the latest list request, and
     * curr_page is the last page applied successfully. Both start one below PAGE_FROM, so after
     * the first successful refresh a load-more asks for page 2.
     */
    int                               PAGE_FROM                          = 1;
    int                               load_page                          = PAGE_FROM - 1;
    int                               curr_page                          = PAGE_FROM - 1;
    int                               PAGE_SIZE                          = 10;
    /**
     * Replaced with the real screen width in onCreate. Sizes below are computed as widthPixels * n
     * / 750 in integer arithmetic.
     */
    int                               widthPixels                        = 1080;
    /**
     * Lock shared by getADynamicList and its response callbacks, so that setting up a request and
     * applying a response never interleave.
     */
    Object                            syncObject;
    /**
     * Handle of the list request in flight. It is disposed before each new list request and in
     * onDestroy, so a superseded request is cancelled.
     */
    Disposable                        mDisposable;
    BaseBroadcastReceiver             mReceiver                          = null;
    /**
     * The dialogs are created once in onCreate and shared by all rows; row handlers only load the
     * row's ids into one before calling show().
     */
    ListBankDialog                    listDialog                         = null;
    ReportDialog                      reportDialog                       = null;
    IWillRejoiceDialog                rejoiceDialog                      = null;
    LoadingDialog                     loadDialog                         = null;
    ImageShowDialog                   imageDialog                        = null;
    CurrencyDialog                    chongzhiDialog                     = null;
    ShareSupportRejoiceDialog         shareDialog                        = null;
    SharePageDialog                   sharePageDialog                    = null;
    FrameLayout                       messageFrame                       = null;
    TextView                          message_prompt                     = null;
    TwinklingRefreshLayout            refreshLayout                      = null;
    ListView                          listView                           = null;
    ImageView                         releaseImage                       = null;
    ImageView                         topImage                           = null;
    /**
     * True only while the finger drags the list; flinging and idle both clear it.
     */
    boolean                           scrollFlag                         = false;
    int                               lastVisibleItemPosition            = 0;
    int                               category;
    ImageView                         loadImage                          = null;
    LinearLayout                      dataLayout                         = null;
    TextView                          dataText                           = null;
    ImageView                         dataImage                          = null;
    /**
     * Parsed entries of every page loaded so far, in server order; a refresh empties it before
     * refilling.
     */
    List<DynamicGroupObject>          datalist                           = null;
    GroupAdapter                      mAdapter                           = null;
    LinearLayout                      networkLayout                      = null;
    ImageView                         networkImage                       = null;
    TextView                          networkText                        = null;
    TextView                          networkBttn                        = null;
    long                              lastClick;
    /**
     * Debounce window for the publish button. lastClick is one timestamp that the share and audio
     * buttons also use, with a 1000 ms window, so a tap on any of them restarts the window for all
     * of them.
     */
    int                               MIN_CLICK_DELAY_TIME_DYNAMIC       = 500;
    /**
     * Share content returned by the content fetch in onShareResult and handed to ShareAction.
     */
    private String                    mShareTitle                        = "";
    private String                    mShareDescription                  = "";
    private UMImage                   mShareImage                        = null;
    private String                    mShareUrl                          = "";
    /**
     * When false, the next getView call skips the full content bind and only refreshes counters.
     * onPraiseResult clears the flag, and getView sets it back after one use.
     */
    boolean                           isPraise                           = true;
    /**
     * Entry and status type of the share in progress. They are kept in fields because the share
     * SDK callback reports only the platform, and the success report must name the same entry.
     */
    DynamicGroupObject                shareData;
    int                               statusType;
    /**
     * Id returned by the last successful rejoice submission; it is -1 until then. A status-type-1
     * share sends it in place of a dynamic id.
     */
    int                               gongyang_id                        = -1;

    /**
     * Listener of the pending permission request. Each requestRuntimePermission call replaces it,
     * so only the latest request's listener gets the result.
     */
    private PermissionListener        mListener;

    /**
     * Sets the new-comment badge count to zero on every loaded entry and redraws. The receiver
     * calls this on MESSAGE_NEW_DYNAMIC_COMMENT_DATA. Nothing happens until the first successful
     * load has created the adapter.
     */
    private void setShowItemCommentChanged() {
        if (datalist != null && mAdapter != null) {
            for (DynamicGroupObject item : datalist) {
                item.update_comment_num = 0;
            }
            mAdapter.updateGroupData(datalist);
        }
    }

    /**
     * Builds a FragmentFigure that carries only the position argument; the overload below is the
     * one that returns this class.
     */
    public static FragmentFigure newInstance(int position) {
        FragmentFigure f = new FragmentFigure();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_POSITION, position);
        f.setArguments(bundle);
        return f;
    }

    /**
     * Stores position and category in the arguments bundle, which initVariables reads back.
     * Category is sent with every list request and picks the tab title used in onUmentEvent.
     */
    public static FragmentFindAllDynamic newInstance(int position, int category) {
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_POSITION, position);
        bundle.putInt("category", category);
        FragmentFindAllDynamic f = new FragmentFindAllDynamic();
        f.setArguments(bundle);
        f.setForceLoad(true, 1000);
        return f;
    }

    /**
     * Sets up state that outlives the view: the lock, an empty datalist, the real screen width,
     * the broadcast receiver and every dialog. The receiver is registered on the activity, not the
     * fragment, which is why onDestroy unregisters it through baseActivity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseActivity = this.getActivity();
        appDefault = (App) baseActivity.getApplication();
        syncObject = new Object();
        datalist = new ArrayList<DynamicGroupObject>();
        widthPixels = baseActivity.getResources().getDisplayMetrics().widthPixels;

        // Listens for four app actions; BaseBroadcastReceiver.onReceive handles each action
        // separately.
        mReceiver = new BaseBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.MESSAGE_TOKEN_CHANGED);
        filter.addAction(App.MESSAGE_UDERDATA_DYNAMIC_DATA);
        filter.addAction(App.MESSAGE_NEW_DYNAMIC_DATA);
        filter.addAction(App.MESSAGE_NEW_DYNAMIC_COMMENT_DATA);
        baseActivity.registerReceiver(mReceiver, filter);

        // These dialogs belong to the activity context and are reused for every row, so handlers
        // in getView load them with row data before showing them.
        rejoiceDialog = new IWillRejoiceDialog(baseActivity);
        listDialog = new ListBankDialog(baseActivity, R.style.bankListDialog);
        loadDialog = new LoadingDialog(baseActivity);
        imageDialog = new ImageShowDialog(baseActivity);
        chongzhiDialog = new CurrencyDialog(baseActivity);
        reportDialog = new ReportDialog(baseActivity);
        shareDialog = new ShareSupportRejoiceDialog(baseActivity);
        sharePageDialog = new SharePageDialog(baseActivity);
    }

    /**
     * Copies the arguments into fields. With no bundle, category stays 0, which onUmentEvent
     * reports as the first tab.
     */
    @Override
    public void initVariables(Bundle bundle) {
        if (bundle != null) {
            mPosition = bundle.getInt(ARG_POSITION);
            category = bundle.getInt("category");
        }
    }

    /**
     * Returns null until initViews has run.
     */
    @Override
    public View getScrollableView() {
        return listView;
    }

    /**
     * Inflates the layout, caches its views in fields and wires every view-level listener; no
     * request is sent from here.
     */
    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_all_dynamic, null);
        messageFrame = (FrameLayout) view.findViewById(R.id.messageFrame);
        message_prompt = (TextView) view.findViewById(R.id.message_prompt);
        refreshLayout = (TwinklingRefreshLayout) view.findViewById(R.id.refreshLayout);
        listView = (ListView) view.findViewById(R.id.listView);
        releaseImage = (ImageView) view.findViewById(R.id.releaseImage);
        topImage = (ImageView) view.findViewById(R.id.topImage);
        loadImage = (ImageView) view.findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) view.findViewById(R.id.dataLayout);
        dataText = (TextView) view.findViewById(R.id.dataText);
        dataImage = (ImageView) view.findViewById(R.id.dataImage);
        networkLayout = (LinearLayout) view.findViewById(R.id.networkLayout);
        networkImage = (ImageView) view.findViewById(R.id.networkImage);
        networkText = (TextView) view.findViewById(R.id.networkText);
        networkBttn = (TextView) view.findViewById(R.id.networkBttn);

        // A pull-down reloads page one and refreshes the new-comment tip, and a pull-up asks for
        // the next page. Both go through getADynamicList, whose isAdd flag decides which finish
        // call ends the indicator.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                getADynamicList(true);
                getCommenTip();
            }

            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                getADynamicList(false);
            }
        });

        LoadingHView headerView = new LoadingHView(baseActivity);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);
        LoadingView bottomView = new LoadingView(baseActivity);
        refreshLayout.setBottomView(bottomView);

        // The new-comment prompt opens the login page for guests and FindDynamicNewPrompt for
        // signed-in users.
        message_prompt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                UserData mUserData = appDefault.getUserData();
                if (mUserData == null) {
                    intent = new Intent(baseActivity, LoginPage.class);
                    startActivity(intent);
                } else {
                    intent = new Intent(baseActivity, FindDynamicNewPrompt.class);
                    startActivity(intent);
                }
            }
        });

        // Second step of the rejoice flow: once the dialog has collected a name and an amount,
        // setRejoiceData submits them along with the temple and entry ids it was given.
        rejoiceDialog.setOnRejoiceListener(new IWillRejoiceDialog.OnRejoiceListener() {

            @Override
            public void onRejoiceListener(int temple_id, String realname, String amount, int dynamic_id) {
                setRejoiceData(temple_id, realname, amount, dynamic_id);
            }
        });

        // Shown after a successful rejoice submission. Picking a platform fetches share content
        // for the rejoice record as status type 1, which sends gongyang_id; SMS is ignored.
        shareDialog.setImageView(R.drawable.image_visit_success_share);
        shareDialog.setShareVisitClickListener(new ShareSupportRejoiceDialog.OnVisitShareListener() {

            @Override
            public void onVisitListener(SHARE_MEDIA mShare_meidia) {
                if (mShare_meidia == SHARE_MEDIA.SMS) {
                    return;
                }
                getShareInfo(false, mShare_meidia, shareData, 1);
            }
        });

        // onSubmitResult shows this dialog on code 3. The positive button opens VoucherCenterPage,
        // and the negative button only dismisses.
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
                Intent intent = new Intent(baseActivity, VoucherCenterPage.class);
                startActivity(intent);
            }
        });

        // The retry button on the offline banner does exactly what a pull-to-refresh does.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getADynamicList(true);
                getCommenTip();
            }
        });

        // Drives the back-to-top button. onScroll keeps an estimated offset in scrollHeight. When
        // scrolling stops, the button shows only if that offset is at least 750 px and smaller
        // than the offset saved at the previous stop, which means the user scrolled back up.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        scrollFlag = false;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        scrollFlag = false;
                        //用户处于停止滚动状态
                        LogUtils.e("height", "h: " + scrollHeight + "--scrollY:" + scrollY);
                        // Example: the previous stop saved 2000 and the list now stops at 1500.
                        // Since 2000 > 1500, the button appears. A later stop at 2500 gives 1500
                        // <= 2500, so it hides. In both cases scrollY takes the new offset.
                        if (scrollHeight >= 750) {
                            if (scrollY <= scrollHeight) {
                                topImage.setVisibility(View.INVISIBLE);
                                topImage.setEnabled(false);
                            } else {
                                topImage.setVisibility(View.VISIBLE);
                                topImage.setEnabled(true);
                            }
                            scrollY = scrollHeight;
                        } else {
                            topImage.setVisibility(View.INVISIBLE);
                            topImage.setEnabled(false);
                        }
                        // Hides the button whenever the first row is visible, whatever offset was
                        // computed above.
                        if (listView.getFirstVisiblePosition() == 0) {
                            topImage.setVisibility(View.INVISIBLE);
                            topImage.setEnabled(false);
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        scrollFlag = true;
                        //用户正在滚动
                        break;
                }
            }

            // Height and top of each row, keyed by position, recorded when that row is the first
            // visible child. Rows that never came first have no record and add nothing in
            // getScrollY.
            private SparseArray recordSp = new SparseArray(0);
            private int mCurrentfirstVisibleItem = 0;

            // Updates the record of the current first visible row on every scroll tick and
            // recomputes scrollHeight. Nothing is recorded while the list has no children.
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mCurrentfirstVisibleItem = firstVisibleItem;

                View firstView = view.getChildAt(0);
                if (null != firstView) {
                    ItemRecod itemRecod = (ItemRecod) recordSp.get(firstVisibleItem);
                    if (null == itemRecod) {
                        itemRecod = new ItemRecod();
                    }
                    itemRecod.height = firstView.getHeight();
                    itemRecod.top = firstView.getTop();
                    recordSp.append(firstVisibleItem, itemRecod);

                    scrollHeight = getScrollY();
                }
            }

            // Adds the recorded heights of all rows above the first visible one, then adds how far
            // that row sits above the top. Example: rows 0 and 1 recorded at 300 px, and row 2
            // first with top -50, give 600 - (-50) = 650. Inside this listener it shadows the
            // fragment's getScrollY.
            private int getScrollY() {
                int height = 0;
                for (int i = 0; i < mCurrentfirstVisibleItem; i++) {
                    ItemRecod itemRecod = (ItemRecod) recordSp.get(i);
                    if (null != itemRecod) {
                        height += itemRecod.height;
                    }
                }
                ItemRecod itemRecod = (ItemRecod) recordSp.get(mCurrentfirstVisibleItem);
                if (null == itemRecod) {
                    itemRecod = new ItemRecod();
                }
                return height - itemRecod.top;
            }

            // Height and top of a row, taken when it was last the first visible child.
            class ItemRecod {
                int height = 0;
                int top = 0;
            }

        });

        // Jumps to the first row and resets the saved offset to 0, so the next stop compares
        // against the top.
        topImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.setSelectionAfterHeaderView();
                topImage.setVisibility(v.INVISIBLE);
                topImage.setEnabled(false);
                scrollY = 0;
            }
        });

        // Taps within 500 ms of the previous stamp are ignored. Guests go to login and return
        // before lastClick is stamped. Users with a positive temple type get PublishHintsPage.
        // Others get the release page with category 2 for auth type 2, and category 3 for any
        // other auth type.
        releaseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (0 == lastClick || (System.currentTimeMillis() - lastClick) > MIN_CLICK_DELAY_TIME_DYNAMIC) {
                    Intent intent;
                    UserData mUserData = appDefault.getUserData();
                    if (mUserData == null) {
                        intent = new Intent(baseActivity, LoginPage.class);
                        startActivity(intent);
                        return;
                    } else {
                        if (mUserData.getTempletype() > 0) {
                            intent = new Intent(baseActivity, PublishHintsPage.class);
                            startActivity(intent);
                        } else {
                            intent = new Intent(baseActivity, FindReleaseDynamicPage1.class);
                            intent.putExtra("typid", 0);
                            intent.putExtra("category", mUserData.getAuthtype() == 2 ? 2 : 3);
                            startActivity(intent);
                        }
                    }
                }
                lastClick = System.currentTimeMillis();
            }
        });
        return view;
    }

    /**
     * Smooth-scrolls on API level 8 and above, and jumps directly on older levels.
     */
    private void setListViewPos(int pos) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            listView.smoothScrollToPosition(pos);
        } else {
            listView.setSelection(pos);
        }
    }

    /**
     * Estimates the offset by assuming every row is as tall as the first visible child. Example:
     * position 3, child height 400 and top -120 give 120 + 1200 = 1320. Returns 0 when no child is
     * laid out.
     */
    public int getScrollY() {
        View c = listView.getChildAt(0);
        if (c == null) {
            return 0;
        }
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int top = c.getTop();
        return -top + firstVisiblePosition * c.getHeight();
    }

    /**
     * Starts a refresh through the refresh layout; the onRefresh set in initViews is where page
     * one and the comment tip are fetched.
     */
    @Override
    protected void initData() {
        refreshLayout.startRefresh();
    }

    /**
     * Submits a rejoice for one entry; when offline it only shows a toast. For a guest, userid and
     * token go out as empty strings. onSubmitResult dismisses the loading dialog shown here,
     * whether the request succeeds or fails.
     */
    public void setRejoiceData(int temple_id, String realname, String amount, int dynamic_id) {
        if (!RegHelper.isNetwork(baseActivity)) {
            Toast.makeText(baseActivity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        JSONObject json = new JSONObject();
        UserData userData = appDefault.getUserData();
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
            public void onHttpSuccess(int code, String msg, String result) {
                onSubmitResult(code, msg, result);
            }

            @Override
            public void onHttpFail(int code, String msg) {
                onSubmitResult(code, msg, null);
            }

        });
    }

    /**
     * A parse failure turns success into code -1, with the JSON error text, or the network error
     * text when result was null. Code 0 keeps gongyang_id for the follow-up share and opens the
     * share dialog; an empty body leaves the previous gongyang_id. Code 3 opens chongzhiDialog.
     * Code 2 clears the stored user before the toast. Any other code only shows a toast.
     */
    public void onSubmitResult(int code, String msg, String result) {
        loadDialog.dismiss();
        if (code == 0) {
            try {
                if (!TextUtils.isEmpty(result)) {
                    JSONObject jsonObject = new JSONObject(result);
                    gongyang_id = RegHelper.getJSONInt(jsonObject,"gongyang_id");
                }
            } catch (Exception e) {
                e.printStackTrace();
                code = -1;
                msg = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        if (code == 0) {
            shareDialog.show();
        } else {
            if (code == 3) {
                chongzhiDialog.show();
            } else {
                if (code == 2) {
                    appDefault.setUserData(null);
                }
                Toast.makeText(baseActivity, msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows the offline banner when there is no network and hides it otherwise. Only when online
     * does it ask the server for the current user's new-comment tip; onCommentTipResult applies
     * the answer.
     */
    public void getCommenTip() {
        if (RegHelper.isNetwork(baseActivity)) {
            networkLayout.setVisibility(View.GONE);
        } else {
            networkLayout.setVisibility(View.VISIBLE);
        }
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(baseActivity)) {
            return;
        }
        JSONObject json = new JSONObject();
        UserData userData = appDefault.getUserData();
        try {
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("token", userData == null ? "" : userData.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(true, "/api.php?c=FaxianDynamic&a=getDynamicNewCommenTip", json, new OnHttpResultListener() {

            @Override
            public void onHttpSuccess(int code, String msg, String result) {
                onCommentTipResult(code, msg, result);
            }

            @Override
            public void onHttpFail(int code, String msg) {
                onCommentTipResult(code, msg, null);
            }

        });
    }

    /**
     * tip starts at -1, so a successful answer with an empty body hides the prompt frame; only tip
     * == 1 shows it. Code 2 clears the stored user without a toast, and any other failure shows
     * msg.
     */
    public void onCommentTipResult(int code, String msg, String result) {
        int tip = -1;
        if (code == 0) {
            try {
                if (!TextUtils.isEmpty(result)) {
                    JSONObject jsonObject = new JSONObject(result);
                    tip = RegHelper.getJSONInt(jsonObject, "tip");
                }
            } catch (Exception e) {
                e.printStackTrace();
                code = -1;
                msg = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        if (code == 0) {
            messageFrame.setVisibility(tip == 1 ? View.VISIBLE : View.GONE);
        } else if (code == 2) {
            appDefault.setUserData(null);
        } else {
            Toast.makeText(baseActivity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Unregisters the receiver from the activity it was registered on in onCreate, and cancels any
     * list request still running.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        baseActivity.unregisterReceiver(mReceiver);
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }

    /**
     * Loads one page. With isAdd true it reloads from PAGE_FROM; with isAdd false it asks for
     * curr_page + 1. It does nothing while detached, and when offline it only ends the matching
     * indicator. Under syncObject it cancels the previous list request and records load_page,
     * which onDynamicListResult uses to drop answers that are no longer expected.
     */
    public void getADynamicList(final boolean isAdd) {
        if (!isAdded() || getActivity() == null) return;
        if (RegHelper.isNetwork(baseActivity)) {
            networkLayout.setVisibility(View.GONE);
        } else {
            networkLayout.setVisibility(View.VISIBLE);
        }
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(baseActivity)) {
            if (isAdd) {
                refreshLayout.finishRefreshing();
            } else {
                refreshLayout.finishLoadmore();
            }
            return;
        }
        synchronized (syncObject) {
            if (mDisposable != null) {
                mDisposable.dispose();
            }
            // Example: after page 1 has been applied, curr_page is 1, so a load-more requests page
            // 2. A refresh always requests page 1, whatever curr_page holds.
            load_page = isAdd ? PAGE_FROM : curr_page + 1;
            JSONObject json = new JSONObject();
            UserData userData = appDefault.getUserData();
            try {
                json.put("userid", userData == null ? "" : userData.getUserid());
                json.put("token", userData == null ? "" : userData.getToken());
                json.put("ancthorid", "");
                json.put("page", load_page);
                json.put("pageNum", PAGE_SIZE);
                json.put("category", category);
                // Pages after the first also send the id of the entry at the head of datalist.
                if (load_page > 1) {
                    json.put("first_dynamic_id", datalist.get(0).dynamic_id);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=FaxianDynamic&a=getDynamicList", json, new OnHttpResultListener() {

                @Override
                public void onHttpSuccess(int code, String msg, String result) {
                    // Answers take syncObject again, so they cannot run while a new request is
                    // being set up.
                    synchronized (syncObject) {
                        onDynamicListResult(code, msg, result, isAdd);
                    }
                }

                @Override
                public void onHttpFail(int code, String msg) {
                    synchronized (syncObject) {
                        onDynamicListResult(code, msg, null, isAdd);
                    }
                }

            });
        }
    }

    /**
     * Applies one page to datalist. The guard checks the current load_page, not the page this
     * answer asked for. Example: once page 2 is applied, curr_page is 2, so a late second answer
     * sees load_page 2, which is neither 1 nor 3, and returns. A refresh clears datalist only when
     * it succeeds.
     */
    public void onDynamicListResult(int code, String msg, String result, boolean isAdd) {
        if (!isAdded() || getActivity() == null) return;
        if (load_page != PAGE_FROM && load_page != curr_page + 1) {
            return;
        }
        if (code == 0) {
            try {
                if (isAdd) {
                    datalist.clear();
                }
                // Each array element becomes one DynamicGroupObject. Its nested pic_list,
                // functionList and commentList arrays are read through RegHelper.getJSONArrayText
                // and rebuilt as lists. A malformed element ends the loop in the catch below,
                // keeping the entries added before it.
                if (!TextUtils.isEmpty(result)) {
                    JSONArray arrLists = new JSONArray(result);
                    for (int i = 0; i < arrLists.length(); i++) {
                        JSONObject jsonList = arrLists.getJSONObject(i);
                        int faxian_dynamic_id = RegHelper.getJSONInt(jsonList, "faxian_dynamic_id");
                        String content = RegHelper.getJSONString(jsonList, "content");
                        int user_id = RegHelper.getJSONInt(jsonList, "uid");
                        int avatarLight = RegHelper.getJSONInt(jsonList, "avatarLight");
                        String nickname = RegHelper.getJSONString(jsonList, "nickname");
                        String picurl = RegHelper.getJSONString(jsonList, "picurl");
                        int pic_type = RegHelper.getJSONInt(jsonList, "pic_type");
                        int share_num = RegHelper.getJSONInt(jsonList, "share_num");
                        int comment_num = RegHelper.getJSONInt(jsonList, "comment_num");
                        int praise_num = RegHelper.getJSONInt(jsonList, "praise_num");
                        int is_praise = RegHelper.getJSONInt(jsonList, "is_praise");
                        int update_comment_num = RegHelper.getJSONInt(jsonList, "update_comment_num");
                        String create_time = RegHelper.getJSONString(jsonList, "create_time");
                        int user_identification = RegHelper.getJSONInt(jsonList, "user_identification");
                        int redirect_type = RegHelper.getJSONInt(jsonList, "redirect_type");
                        int temple_id = RegHelper.getJSONInt(jsonList, "temple_id");
                        String type_name = RegHelper.getJSONString(jsonList, "type_name");
                        int dynamic_manage = RegHelper.getJSONInt(jsonList, "dynamic_manage");
                        int is_stick = RegHelper.getJSONInt(jsonList, "is_stick");
                        String type_string = RegHelper.getJSONString(jsonList, "type_string");

                        JSONArray picArray = new JSONArray(RegHelper.getJSONArrayText(jsonList, "pic_list"));
                        List<String> pic_list = new ArrayList<>();
                        for (int j = 0; j < picArray.length(); j++) {
                            String pic = picArray.getString(j);
                            pic_list.add(pic);
                        }
                        JSONArray functionArr = new JSONArray(RegHelper.getJSONArrayText(jsonList, "functionList"));
                        List<FunctionObject> functionList = new ArrayList<>();
                        for (int j = 0; j < functionArr.length(); j++) {
                            JSONObject JSON_Function = functionArr.getJSONObject(j);
                            String pic_url = RegHelper.getJSONString(JSON_Function, "pic_url");
                            String func = RegHelper.getJSONString(JSON_Function, "func");
                            functionList.add(new FunctionObject(pic_url, func));
                        }

                        JSONArray commentArr = new JSONArray(RegHelper.getJSONArrayText(jsonList, "commentList"));
                        List<DynamicChildObject> commentList = new ArrayList<>();
                        for (int j = 0; j < commentArr.length(); j++) {
                            JSONObject JSON_Comment = commentArr.getJSONObject(j);
                            int c_avatarLight = RegHelper.getJSONInt(JSON_Comment, "avatarLight");
                            commentList.add(new DynamicChildObject(RegHelper.getJSONInt(JSON_Comment, "comment_id")
                                    , RegHelper.getJSONString(JSON_Comment, "nickname")
                                    , RegHelper.getJSONString(JSON_Comment, "picurl")
                                    , RegHelper.getJSONString(JSON_Comment, "create_time")
                                    , RegHelper.getJSONString(JSON_Comment, "content")
                                    , RegHelper.getJSONInt(JSON_Comment, "to_uid")
                                    , RegHelper.getJSONString(JSON_Comment, "to_name")
                                    , RegHelper.getJSONInt(JSON_Comment, "userid")
                                    , RegHelper.getJSONInt(JSON_Comment, "user_identification")
                                    , c_avatarLight)
                            );
                        }

                        datalist.add(new DynamicGroupObject(faxian_dynamic_id, content, user_id, avatarLight
                                , nickname, picurl, pic_type, pic_list, functionList, share_num, comment_num, praise_num, is_praise, update_comment_num, create_time, user_identification, redirect_type, temple_id, type_name, commentList, dynamic_manage, is_stick, type_string));

                    }
                    // Passes the number of entries in this page to the refresh layout. This runs
                    // only when the body was non-empty and parsed completely.
                    refreshLayout.finishData(arrLists.length());
                }
            } catch (Exception e) {
                // Redraws whatever was parsed before the failure, then turns the outcome into an
                // error. The toast branch below then runs, and curr_page does not advance.
                e.printStackTrace();
                if (mAdapter != null) {
                    mAdapter.updateGroupData(datalist);
                }
                code = -1;
                msg = baseActivity.getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        // The indicator is always ended, success or not, by the call that matches how the load
        // started.
        if (isAdd) {
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }
        // On success, the empty placeholder follows the list size, and a refresh scrolls back to
        // the top. The adapter is built on the first successful load, which also makes the prompt
        // frame visible only for signed-in users, and is updated after that. curr_page moves to
        // the page just applied. On failure curr_page stays put, so the next load-more asks for
        // the same page again.
        if (code == 0) {
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            dataImage.setBackgroundResource(R.drawable.ic_no_follow);
            dataText.setText("哎呀，空空如也\n你可以试着逛一下别的页面啦！");
            if (mAdapter == null) {
                {
                    UserData mUserData = appDefault.getUserData();
                    messageFrame.setVisibility(mUserData == null ? View.GONE : View.VISIBLE);
                }
                mAdapter = new GroupAdapter(LayoutInflater.from(baseActivity), datalist);
                listView.setAdapter(mAdapter);
            } else {
                mAdapter.updateGroupData(datalist);
            }
            if (isAdd) {
                listView.setSelectionAfterHeaderView();
            }
            curr_page = load_page;
        } else if (code == 2) {
            appDefault.setUserData(null);
        } else {
            Toast.makeText(baseActivity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds the row's action buttons from functionList; removeAllViews comes first because rows
     * are recycled. Each button is widthPixels*126/750 by widthPixels*48/750, for example 181 x 69
     * px at width 1080. Taps require login. func suixiAction starts the rejoice check, applyAction
     * opens the sign-up page with the entry and temple ids, and any other func value is only
     * logged.
     */
    private void setStatusMenu(WrapLinearLayout layout, DynamicGroupObject data) {
        layout.removeAllViews();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthPixels * 126 / 750, widthPixels * 48 / 750);
        for (int i = 0; i < data.functionList.size(); i++) {
            FunctionObject model = data.functionList.get(i);
            ImageView imageView = new ImageView(baseActivity);
            imageView.setLayoutParams(params);
            TCUtils.showSquarepicWithUrlFit(baseActivity, imageView, model.pic_url, R.drawable.item_base_transparent);
            layout.addView(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    UserData mUserData = appDefault.getUserData();
                    if (mUserData == null) {
                        intent = new Intent(baseActivity, LoginPage.class);
                        startActivity(intent);
                    } else {
                        if (model.func.equals("suixiAction")) {
                            onUmentEvent("rejoice");
                            WhetherOrNotGongYang(data.temple_id, data.dynamic_id);
                        } else if (model.func.equals("applyAction")) {
                            onUmentEvent("sign_up");
                            intent = new Intent(baseActivity, IWantSignPage.class);
                            intent.putExtra("faxian_dynamic_id", data.dynamic_id);
                            intent.putExtra("temple_id", data.temple_id);
                            startActivity(intent);
                        }
                        LogUtils.e("data--", "data.func--" + model.func);
                    }
                }
            });
        }
    }

    /**
     * Most row taps end here: signed-in users get the entry's detail page, and guests get the
     * login page.
     */
    public void setNextPage(DynamicGroupObject data) {
        Intent intent;
        UserData mUserData = appDefault.getUserData();
        if (mUserData == null) {
            intent = new Intent(baseActivity, LoginPage.class);
            startActivity(intent);
        } else {
            intent = new Intent(baseActivity, DiscoverDynamicDetails.class);
            intent.putExtra("faxian_dynamic_id", data.dynamic_id);
            intent.putExtra("templeType", 1);
            intent.putExtra("dynamic_type", 1);
            startActivity(intent);
        }
    }

    /**
     * Two or four images use two columns inside a box widthPixels*466/750 wide, 671 px at width
     * 1080. One image uses one column, and any other count uses three; both of these are full
     * width. The touch listener opens the details on finger-up but returns false, so the grid
     * still handles the touch itself.
     */
    private void setPicViewShow(WrapGridView pic_gridView, final DynamicGroupObject data) {
        pic_gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setNextPage(data);
                }
                return false;
            }
        });
        if (data.pic_list.size() == 2 || data.pic_list.size() == 4) {
            pic_gridView.setNumColumns(2);
            pic_gridView.setLayoutParams(new LinearLayout.LayoutParams(widthPixels * 466 / 750, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            pic_gridView.setNumColumns(data.pic_list.size() == 1 ? 1 : 3);
            pic_gridView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * After storage permissions are granted, opens the full-screen viewer on the entry's images at
     * the tapped index; a denial only shows a toast. onGranted runs right away when both
     * permissions are already held, and otherwise later from onRequestPermissionsResult.
     */
    private void setItemPicClick(final DynamicGroupObject data, final int position) {
        requestRuntimePermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionListener() {

            @Override
            public void onGranted() {
                List<ImageObject> mlist = new ArrayList<>();
                for (int i = 0; i < data.pic_list.size(); i++) {
                    mlist.add(new ImageObject(data.pic_list.get(i), false, true));
                }
                imageDialog.setDataList(mlist, position, 0);
                imageDialog.show();
            }

            @Override
            public void onDenied(List<String> deniedPermission) {
                Toast.makeText(baseActivity, "请打开读写权限", Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * pic_list[0] is the video URL and pic_list[1] is the cover; a missing element leaves its
     * string empty. The cover is widthPixels*464/750 by widthPixels*348/750, 668 x 501 px at width
     * 1080. The intent is built at bind time, so each recycled view carries the current entry's
     * URLs.
     */
    private void setVideoViewShow(ImageView video_cover_Img, final DynamicGroupObject data) {
        String pic_url = "";
        String video_url = "";
        for (int i = 0; i < data.pic_list.size(); i++) {
            if (i == 0) {
                video_url = data.pic_list.get(i);
            } else if (i == 1) {
                pic_url = data.pic_list.get(i);
            }
        }
        video_cover_Img.setLayoutParams(new FrameLayout.LayoutParams(widthPixels * 464 / 750, widthPixels * 348 / 750));
        TCUtils.showSquarepicWithUrl(baseActivity, video_cover_Img, pic_url, R.drawable.tencent_video_base_picture);
        Intent intent = new Intent(baseActivity, SimpleVideoPage.class);
        intent.putExtra("video_url", video_url);
        intent.putExtra("video_cover_url", pic_url);
        video_cover_Img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
    }

    /**
     * pic_list positions 0 to 3 hold the audio URL, cover, title and duration; any missing one
     * stays empty. A tap starts the player with these values plus the content and the id. Taps
     * within 1000 ms of the shared lastClick are ignored, and every tap stamps it again.
     */
    private void setAudioViewShow(ImageView music_userImage, TextView music_nameText, TextView music_timeText, FrameLayout audioFrame, final DynamicGroupObject data) {
        String dynamic_content = data.content;
        String pic_url = "";
        String audio_text = "";
        String audio_time = "";
        String audio_url = "";
        for (int i = 0; i < data.pic_list.size(); i++) {
            if (i == 0) {
                audio_url = data.pic_list.get(i);
            } else if (i == 1) {
                pic_url = data.pic_list.get(i);
            } else if (i == 2) {
                audio_text = data.pic_list.get(i);
            } else if (i == 3) {
                audio_time = data.pic_list.get(i);
            }
        }
        TCUtils.showSquarepicWithUrl(baseActivity, music_userImage, pic_url, R.drawable.tencent_video_base_picture);
        music_nameText.setText(audio_text);
        music_timeText.setText("时长:" + audio_time);
        Intent intent = new Intent(baseActivity, WavePlayActivity.class);
        intent.putExtra("pic_url", pic_url);
        intent.putExtra("audio_url", audio_url);
        intent.putExtra("audio_text", audio_text);
        intent.putExtra("audio_time", audio_time);
        intent.putExtra("audio_content", data.content);
        intent.putExtra("dynamic_id", data.dynamic_id);
        intent.putExtra("audio_type", 1);
        LogUtils.e("position", "audioTime--" + audio_time);
        audioFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (0 == lastClick || (System.currentTimeMillis() - lastClick) > 1000) {
                    startActivity(intent);
                }
                lastClick = System.currentTimeMillis();
            }
        });
    }

    /**
     * First step of rejoicing: asks the server whether this temple accepts it, with type 2. It
     * requires a signed-in user, because userData is dereferenced directly; setStatusMenu checks
     * login before calling. When offline it only shows a toast.
     */
    private void WhetherOrNotGongYang(final int temple_id, final int dynamic_id) {
        if (!RegHelper.isNetwork(baseActivity)) {
            Toast.makeText(baseActivity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        JSONObject json = new JSONObject();
        UserData userData = appDefault.getUserData();
        try {
            json.put("userid", userData.getUserid());
            json.put("token", userData.getToken());
            json.put("temple_id", temple_id);
            json.put("type", 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=Faxian&a=isCanGongyang", json, new OnHttpResultListener() {

            @Override
            public void onHttpSuccess(int code, String msg, String result) {
                onWhetherResult(code, msg, result, temple_id, dynamic_id);
            }

            @Override
            public void onHttpFail(int code, String msg) {
                onWhetherResult(code, msg, null, temple_id, dynamic_id);
            }

        });
    }

    /**
     * Code 0 opens the rejoice dialog for this temple and entry, with setInputRange(1, 0). Code 2
     * clears the user and opens login. Every failure then shows msg. The response body is never
     * read.
     */
    private void onWhetherResult(int code, String msg, String resultData, int temple_id, int dynamic_id) {
        loadDialog.dismiss();
        if (code == 0) {
            rejoiceDialog.setInputRange(1, 0);
            rejoiceDialog.setRejoiceData(temple_id, dynamic_id);
            rejoiceDialog.show();
        } else {
            if (code == 2) {
                appDefault.setUserData(null);
                Intent intent = new Intent(baseActivity, LoginPage.class);
                startActivity(intent);
            }
            Toast.makeText(baseActivity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends praise 1 for the entry and lets the server's answer set the new count; onPraiseResult
     * dismisses the loading dialog.
     */
    public void setPraiseData(final DynamicGroupObject data) {
        loadDialog.show();
        JSONObject json = new JSONObject();
        UserData userData = appDefault.getUserData();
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
            public void onHttpSuccess(int code, String msg, String result) {
                onPraiseResult(code, msg, result, data);
            }

            @Override
            public void onHttpFail(int code, String msg) {
                onPraiseResult(code, msg, null, data);
            }

        });
    }

    /**
     * On success it flips is_praise on every entry with this id and sets praise_num to the
     * server's num, which is 0 for an empty body. It then redraws with isPraise false. data is the
     * row's element of datalist, so unless the list was reloaded meanwhile, the toast check sees
     * the flipped value: 0 shows the fixed text and 1 shows msg.
     */
    public void onPraiseResult(int code, String msg, String result, DynamicGroupObject data) {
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
                msg = baseActivity.getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        if (code == 0) {
            isPraise = false;
            for (DynamicGroupObject it : datalist) {
                if (it.dynamic_id == data.dynamic_id) {
                    it.is_praise = it.is_praise == 0 ? 1 : 0;
                    it.praise_num = num;
                }
            }
            mAdapter.updateGroupData(datalist);
            if (data.is_praise == 0) {
                Toast.makeText(baseActivity, "您已赞过该动态", Toast.LENGTH_SHORT).show();
            } else if (data.is_praise == 1) {
                Toast.makeText(baseActivity, msg, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (code == 2) {
                appDefault.setUserData(null);
                Intent intent = new Intent(baseActivity, LoginPage.class);
                startActivity(intent);
            }
            Toast.makeText(baseActivity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs twice per share. With isShare false it fetches the title, description, icon and URL,
     * then opens the share SDK. With isShare true, called from umShareListener.onResult, it
     * reports the finished share. Status type 0 shares an entry (type 16, its id), and status type
     * 1 a rejoice record (type 21, gongyang_id).
     */
    private void getShareInfo(boolean isShare, final SHARE_MEDIA mShare_meidia, DynamicGroupObject data, final int status_type) {
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        shareData = data;
        statusType = status_type;
        UserData userData = appDefault.getUserData();
        JSONObject json = new JSONObject();
        try {
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("ancthorid", "");
            json.put("type", status_type == 0 ? 16 : 21);
            json.put("dynamic_id", status_type == 0 ? data.dynamic_id : gongyang_id);
            json.put("file_id", "");
            json.put("is_success", isShare ? 1 : 0);
            json.put("shareto", RegHelper.getShareMeidia(mShare_meidia));
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(true, "/api.php?c=Share&a=fenxiang", json, new OnHttpResultListener() {

            @Override
            public void onHttpSuccess(int code, String msg, String result) {
                onShareResult(code, msg, result, isShare, mShare_meidia, status_type);
            }

            @Override
            public void onHttpFail(int code, String msg) {
                onShareResult(code, msg, null, isShare, mShare_meidia, status_type);
            }
        });
    }

    /**
     * For a content fetch, builds a UMWeb with title, thumbnail and description, and starts
     * ShareAction with umShareListener as the callback. For a finished entry share, copies the
     * server's num into share_num of the matching entries. A failure in either run only shows a
     * toast.
     */
    private void onShareResult(int code, String msg, String result, boolean isShare, SHARE_MEDIA mShare_meidia, int status_type) {
        loadDialog.dismiss();
        int num = 0;
        String image = "";
        if (code == 0) {
            try {
                if (!TextUtils.isEmpty(result)) {
                    JSONObject jsonObject = new JSONObject(result);
                    if (isShare) {
                        num = RegHelper.getJSONInt(jsonObject, "num");
                    } else {
                        mShareTitle = RegHelper.getJSONString(jsonObject, "title");
                        mShareDescription = RegHelper.getJSONString(jsonObject, "description");
                        image = RegHelper.getJSONString(jsonObject, "icon");
                        mShareUrl = RegHelper.getJSONString(jsonObject, "weburl");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                code = -1;
                msg = baseActivity.getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        if (code == 0) {
            if (!isShare) {
                mShareImage = new UMImage(baseActivity, image);
                UMWeb web = new UMWeb(mShareUrl);
                web.setTitle(mShareTitle);//标题
                web.setThumb(mShareImage);  //缩略图

                web.setDescription(mShareDescription);//描述

                new ShareAction(baseActivity).withText(mShareTitle).withMedia(mShareImage).withMedia(web).setPlatform(mShare_meidia).setCallback(umShareListener).share();
            } else {
                if (status_type == 0) {
                    if (shareData != null) {
                        for (DynamicGroupObject it : datalist) {
                            if (it.dynamic_id == shareData.dynamic_id) {
                                it.share_num = num;
                            }
                        }
                        mAdapter.updateGroupData(datalist);
                    }
                }
            }
        } else {
            Toast.makeText(baseActivity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only onResult moves the flow on: it reports success through getShareInfo(true, ...) with the
     * stored shareData and statusType. Errors and cancels only show a toast.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
            LogUtils.i(TAG, "UMShareListener onStart SHARE_MEDIA: " + platform);
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            LogUtils.i(TAG, "UMShareListener onResult SHARE_MEDIA: " + platform);
            Toast.makeText(baseActivity, " 分享成功", Toast.LENGTH_SHORT).show();
            getShareInfo(true, platform, shareData, statusType);
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            LogUtils.i(TAG, "UMShareListener onError SHARE_MEDIA: " + platform + " Throwable: " + t);
            String error = t != null ? " 分享失败啦\n" + t.getMessage() : " 分享失败啦";
            Toast.makeText(baseActivity, error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            LogUtils.i(TAG, "UMShareListener onCancel SHARE_MEDIA: " + platform);
            Toast.makeText(baseActivity, " 分享取消了", Toast.LENGTH_SHORT).show();
        }
    };

    /*** 分享回调       *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes activity results on to UMShareAPI so the share SDK receives them.
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(baseActivity).onActivityResult(requestCode, resultCode, data);
        LogUtils.d("result", "onActivityResult");

    }

    /**
     * Token changes refetch the tip, and a new entry starts a refresh. Comment activity refetches
     * the tip and clears the badges. An entry update either removes that entry or copies in its
     * counters and comments.
     */
    class BaseBroadcastReceiver extends BroadcastReceiver {

        public BaseBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(App.MESSAGE_TOKEN_CHANGED)) {
                getCommenTip();
            }
            if (intent.getAction().equals(App.MESSAGE_NEW_DYNAMIC_DATA)) {
                // The refresh uses the view, so it is skipped while detached.
                if (!isAdded() || getActivity() == null) return;
                refreshLayout.startRefresh();
            }
            if (intent.getAction().equals(App.MESSAGE_NEW_DYNAMIC_COMMENT_DATA)) {
                getCommenTip();
                setShowItemCommentChanged();
            }
            if (intent.getAction().equals(App.MESSAGE_UDERDATA_DYNAMIC_DATA)) {
                // There is nothing to update before a page has loaded.
                if (datalist == null || datalist.size() <= 0) return;
                int faxian_dynamic_id = intent.getExtras().getInt("faxian_dynamic_id");
                int updateType = intent.getExtras().getInt("updateType");
                // updateType 1 removes every entry with the id; walking backwards keeps the
                // remaining indexes valid during removal.
                if (updateType == 1) {
                    for (int i = datalist.size() - 1; i >= 0; i--) {
                        DynamicGroupObject item = datalist.get(i);
                        if (item.dynamic_id == faxian_dynamic_id) {
                            datalist.remove(item);
                        }
                    }
                    if (mAdapter != null) {
                        mAdapter.updateGroupData(datalist);
                    }
                } else {
                    // Other update types carry the entry as JSON in dynamicJson. Every JSON read
                    // happens before the loop, so a parse failure leaves all entries untouched.
                    // Matching entries take the shares, praises, praise state, comments and
                    // comment list, and their badge goes to 0.
                    try {
                        JSONObject jsonDynamic = new JSONObject(intent.getExtras().getString("dynamicJson"));
                        int shareNums = RegHelper.getJSONInt(jsonDynamic, "shareNums");
                        int praiseNums = RegHelper.getJSONInt(jsonDynamic, "praiseNums");
                        int praiseState = RegHelper.getJSONInt(jsonDynamic, "praiseState");
                        int commentNums = RegHelper.getJSONInt(jsonDynamic, "commentNums");
                        List<DynamicChildObject> commentList = DynamicUtils.getUpdateCommentList(jsonDynamic);
                        for (DynamicGroupObject item : datalist) {
                            if (item.dynamic_id == faxian_dynamic_id) {
                                item.share_num = shareNums;
                                item.praise_num = praiseNums;
                                item.is_praise = praiseState;
                                item.comment_num = commentNums;
                                item.update_comment_num = 0;
                                item.commentList = commentList;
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
     * Rows are reached by position through grouplist; getItem and getItemId do not identify
     * entries. mCollapsedStatus keeps the expanded state of the text, keyed by position.
     */
    class GroupAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<DynamicGroupObject> grouplist;
        private SparseBooleanArray mCollapsedStatus;

        public GroupAdapter(LayoutInflater inflater, List<DynamicGroupObject> list) {
            this.inflater = inflater;
            this.grouplist = list;
            mCollapsedStatus = new SparseBooleanArray();
        }

        /**
         * Every caller here passes datalist, so after in-place edits this mainly triggers
         * notifyDataSetChanged.
         */
        public void updateGroupData(List<DynamicGroupObject> list) {
            this.grouplist = list;
            notifyDataSetChanged();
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
         * Reuses convertView but looks up every child again on each call. Counters, badges and all
         * listeners are set on every call, because a recycled row would otherwise keep the
         * previous entry's values and handlers.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View mView;
            if (convertView == null) {
                mView = inflater.inflate(R.layout.item_dynamic_group, null);
            } else {
                mView = convertView;
            }
            HeadPortraitView headPortraitView = (HeadPortraitView) mView.findViewById(R.id.headPortraitView);
            TextView nameText = (TextView) mView.findViewById(R.id.nameText);
            ImageView gradeImage = (ImageView) mView.findViewById(R.id.gradeImage);
            TextView statusText = (TextView) mView.findViewById(R.id.statusText);
            TextView reportText = (TextView) mView.findViewById(R.id.reportText);
            TextView timeText = (TextView) mView.findViewById(R.id.timeText);
            final ExpandableTextView expand_text_view = (ExpandableTextView) mView.findViewById(R.id.expand_text_view);
            TextView expandable_text = (TextView) mView.findViewById(R.id.expandable_text);
            CardView videoCardView = (CardView) mView.findViewById(R.id.videoCardView);
            ImageView video_cover_Img = (ImageView) mView.findViewById(R.id.videoCoverImage);
            WrapGridView pic_gridView = (WrapGridView) mView.findViewById(R.id.picGridview);
            FrameLayout audioFrame = (FrameLayout) mView.findViewById(R.id.audioFrame);
            ImageView music_userImage = (ImageView) mView.findViewById(R.id.music_userImage);
            TextView music_nameText = (TextView) mView.findViewById(R.id.music_nameText);
            TextView music_timeText = (TextView) mView.findViewById(R.id.music_timeText);
            TextView music_playText = (TextView) mView.findViewById(R.id.music_playText);
            WrapLinearLayout menu_wrapLat = (WrapLinearLayout) mView.findViewById(R.id.menuWrapLayout);
            LinearLayout shareLayout = (LinearLayout) mView.findViewById(R.id.shareLayout);
            TextView shareText = (TextView) mView.findViewById(R.id.shareText);
            TextView shareNumText = (TextView) mView.findViewById(R.id.shareNumText);
            LinearLayout praiseLayout = (LinearLayout) mView.findViewById(R.id.praiseLayout);
            ImageView praise_image = (ImageView) mView.findViewById(R.id.praiseImage);
            TextView praiseText = (TextView) mView.findViewById(R.id.praiseText);
            TextView praiseNumText = (TextView) mView.findViewById(R.id.praiseNumText);
            LinearLayout commentLayout = (LinearLayout) mView.findViewById(R.id.commentLayout);
            TextView commentText = (TextView) mView.findViewById(R.id.commentText);
            TextView commentNumText = (TextView) mView.findViewById(R.id.commentNumText);
            TextView msgNum = (TextView) mView.findViewById(R.id.msgNum);
            WrapListView childListView = (WrapListView) mView.findViewById(R.id.wrapListview);
            TextView childMText = (TextView) mView.findViewById(R.id.childMText);
            LinearLayout bottomLayout = (LinearLayout) mView.findViewById(R.id.bottomLayout);
            View commentView = mView.findViewById(R.id.commentView);
            final DynamicGroupObject data = grouplist.get(position);

            // Full bind. pic_type 0 shows the image grid, 1 and 2 show the video card, and 3 shows
            // the audio frame; each is hidden again when pic_list is empty.
            if (isPraise) {
                headPortraitView.setBackdropShow(false);
                headPortraitView.setImageCover(data.avatarLight == 1 ? true : false);
                TCUtils.showCirclepicWithUrl(baseActivity, headPortraitView.userImage, data.picurl, R.drawable.head_photo_default);
                nameText.setText(data.nickname);
                statusText.setText(data.type_name);
                gradeImage.setVisibility(RegHelper.getMemberRole(data.user_identification) > 0 ? View.VISIBLE : View.GONE);
                if (RegHelper.getMemberRole(data.user_identification) > 0) {
                    gradeImage.setImageResource(RegHelper.getMemberRole(data.user_identification));
                }
                timeText.setText(data.create_time);
                expand_text_view.setVisibility(TextUtils.isEmpty(data.content) ? View.GONE : View.VISIBLE);
                // The shared collapse state is keyed by position, so a recycled row shows this
                // entry's expanded or collapsed state.
                expand_text_view.setText(data.content, mCollapsedStatus, position);
                videoCardView.setVisibility((data.pic_type == 1 || data.pic_type == 2) ? View.VISIBLE : View.GONE);
                audioFrame.setVisibility(data.pic_type == 3 ? View.VISIBLE : View.GONE);
                pic_gridView.setVisibility(data.pic_type == 0 ? View.VISIBLE : View.GONE);
                if (data.pic_type == 0) {
                    pic_gridView.setVisibility(data.pic_list.size() > 0 ? View.VISIBLE : View.GONE);
                    if (data.pic_list.size() > 0) {
                        /**设置图片样式*/
                        setPicViewShow(pic_gridView, data);
                        /**点击事件*/
                        DynamicImageAdapter mAdapter = new DynamicImageAdapter(baseActivity, data);
                        // The mAdapter here is a local DynamicImageAdapter that shadows the
                        // fragment's list adapter; image taps come back through setItemPicClick.
                        pic_gridView.setAdapter(mAdapter);
                        mAdapter.setOnConvertViewListener(new DynamicImageAdapter.OnConvertViewListener() {
                            @Override
                            public void onConvertView(DynamicGroupObject data, int position) {
                                setItemPicClick(data, position);
                            }
                        });
                    }
                } else if (data.pic_type == 1 || data.pic_type == 2) {
                    videoCardView.setVisibility(data.pic_list.size() > 0 ? View.VISIBLE : View.GONE);
                    if (data.pic_list.size() > 0) {
                        setVideoViewShow(video_cover_Img, data);
                    }
                } else if (data.pic_type == 3) {
                    audioFrame.setVisibility(data.pic_list.size() > 0 ? View.VISIBLE : View.GONE);
                    if (data.pic_list.size() > 0) {
                        setAudioViewShow(music_userImage, music_nameText, music_timeText, audioFrame, data);
                    }
                }
                // An empty functionList hides the menu strip, and setStatusMenu is skipped.
                menu_wrapLat.setVisibility(data.functionList.size() > 0 ? View.VISIBLE : View.GONE);
                if (data.functionList.size() > 0) { //设置状态菜单
                    setStatusMenu(menu_wrapLat, data);
                }

                // The comment area and its bottom bar appear only when the entry has comments.
                commentView.setVisibility(data.commentList.size() > 0 ? View.VISIBLE : View.GONE);
                bottomLayout.setVisibility(data.commentList.size() > 0 ? View.VISIBLE : View.GONE);
                // A local comment adapter, again shadowing the fragment field, built for this
                // entry on every full bind.
                DynamicChildAdapter mAdapter = new DynamicChildAdapter(baseActivity, null, 3, data);
                childListView.setAdapter(mAdapter);
            } else {
                // Only the first row drawn after a praise reaches this branch, because the flag is
                // restored at once; that row keeps the content its view already had.
                isPraise = true;
            }

            // Runs on every call, including the skipped bind, so a praise still shows its new
            // state and count.
            praise_image.setSelected(data.is_praise == 1);
            shareNumText.setText("(" + data.share_num + ")");
            praiseNumText.setText("(" + data.praise_num + ")");
            commentNumText.setText("(" + data.comment_num + ")");
            // The more-comments link appears at four comments or more. The badge shows the
            // new-comment count only when it is positive.
            childMText.setVisibility(data.commentList.size() >= 4 ? View.VISIBLE : View.GONE);
            msgNum.setVisibility(data.update_comment_num > 0 ? View.VISIBLE : View.GONE);
            msgNum.setText(String.valueOf(data.update_comment_num));

            reportText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logs two analytics events. Guests are sent to login; signed-in users get the
                    // report dialog loaded with this entry's id and 0.
                    AppUtils.onUmengEvent(baseActivity, "buddhist_exchange_report");
                    onUmentEvent("report_enter");
                    if (appDefault.getUserData() == null) {
                        Intent intent = new Intent(baseActivity, LoginPage.class);
                        startActivity(intent);
                        return;
                    } else {
                        reportDialog.setReporteData(data.dynamic_id, 0);
                        reportDialog.show();
                    }
                }
            });


            /**评论列表点击*/
            childListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    setNextPage(data);
                }
            });
            /**分享*/
            shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The event is logged even for taps ignored by the 1000 ms shared debounce.
                    // The dialog's listener is replaced on every accepted tap, so the chosen
                    // platform shares this row's entry as status type 0.
                    onUmentEvent("share");
                    if (0 == lastClick || (System.currentTimeMillis() - lastClick) > 1000) {
                        sharePageDialog.setOnItemPageShareListener(new SharePageDialog.OnItemPageShareListener() {
                            @Override
                            public void onItemShareListener(SHARE_MEDIA mShare_meidia) {
                                getShareInfo(false, mShare_meidia, data, 0);
                            }
                        });
                        sharePageDialog.show();
                    }
                    lastClick = System.currentTimeMillis();
                }
            });


            /**点赞*/
            praiseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Praising requires login; guests are sent to the login page.
                    onUmentEvent("fabulous");
                    if (appDefault.getUserData() == null) {
                        Intent intent = new Intent(baseActivity, LoginPage.class);
                        startActivity(intent);
                        return;
                    } else {
                        setPraiseData(data);
                    }
                }
            });

            /**评论*/
            commentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onUmentEvent("comment");
                    setNextPage(data);
                }
            });

            // Signed-in taps on the avatar follow redirect_type. 1 opens the temple page with
            // temple_id, and 2 and 3 open two different user home pages with uid; any other value
            // does nothing.
            headPortraitView.userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    UserData mUserData = appDefault.getUserData();
                    if (mUserData == null) {
                        intent = new Intent(baseActivity, LoginPage.class);
                        startActivity(intent);
                    } else {
                        if (data.redirect_type == 1) {
                            intent = new Intent(baseActivity, BuddhismDeatilsPage.class);
                            intent.putExtra("tid", data.temple_id);
                            startActivity(intent);
                        } else if (data.redirect_type == 2) {
                            intent = new Intent(baseActivity, HomeAnchorPage.class);
                            intent.putExtra("serverUserId", data.uid);
                            startActivity(intent);
                        } else if (data.redirect_type == 3) {
                            intent = new Intent(baseActivity, HomeMemberPage.class);
                            intent.putExtra("serverUserId", data.uid);
                            startActivity(intent);
                        }
                    }
                }
            });

            childMText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setNextPage(data);
                }
            });
            expandable_text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setNextPage(data);
                }
            });

            // A tap anywhere else on the row opens the entry's details.
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setNextPage(data);
                }
            });
            return mView;
        }
    }

    /**
     * 申请运行时权限
     *
     * @param permissions
     * @param listener
     */
    public void requestRuntimePermission(String[] permissions, PermissionListener listener) {
        // Requests, under request code 1, only the permissions not yet granted. When none are
        // missing, the listener's onGranted runs immediately.
        mListener = listener;
        List<String> permissonList = new ArrayList<>();
        for (String permisson : permissions) {
            if (ContextCompat.checkSelfPermission(baseActivity, permisson) != PackageManager.PERMISSION_GRANTED) {
                permissonList.add(permisson);
            }
        }

        if (!permissonList.isEmpty()) {//有未授权的权限，发起申请
            requestPermissions(permissonList.toArray(new String[permissonList.size()]), 1);
        } else {//已经全部授权
            mListener.onGranted();
        }
    }

    /**
     * 接收申请权限结果
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles request code 1 only. Any denied permission sends the denied list to onDenied;
        // otherwise onGranted runs. An empty grantResults, as happens when the request is
        // interrupted, calls neither.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    List<String> deniedPermission = new ArrayList<>();
                    for (int i = 0; i < grantResults.length; i++) {
                        int grantResult = grantResults[i];
                        String permission = permissions[i];
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            deniedPermission.add(permission);
                        }
                    }
                    if (deniedPermission.isEmpty()) {//未授权的权限为空，表示都授予了
                        if (mListener != null) {
                            mListener.onGranted();
                        }
                    } else {//否则 已拒绝权限中有没授予的
                        if (mListener != null) {
                            mListener.onDenied(deniedPermission);
                        }
                    }
                }
                break;
            default:
        }
    }

    /**
     * Logs buddhist_exchange_ plus menuName, with a title naming this tab. Categories outside 0 to
     * 3 log nothing.
     */
    public void onUmentEvent(String menuName) {
        switch (category) {
            case 0:
                AppUtils.onUmengEvent(baseActivity, "buddhist_exchange_" + menuName, "title", "全部");
                break;
            case 1:
                AppUtils.onUmengEvent(baseActivity, "buddhist_exchange_" + menuName, "title", "寺院");
                break;
            case 2:
                AppUtils.onUmengEvent(baseActivity, "buddhist_exchange_" + menuName, "title", "僧侣");
                break;
            case 3:
                AppUtils.onUmengEvent(baseActivity, "buddhist_exchange_" + menuName, "title", "信众");
                break;
        }
    }
}
