/*
 * Shows a full-screen bottom gift picker for a live room. Gifts appear in tabbed groups of 8-item
 * grid pages, the user picks one and sends it with an HTTP post, and a second tab lists the user's
 * own gift package. A caller sets the callback first, then calls getGiftData with the user, anchor
 * and room ids; that resets state, builds the pages from the app-wide gift list through
 * initGroupView and fetches the coin balance. A grid tap stores the gift in selectGift, and the
 * send button then opens a quantity menu (corner_mark 2), hands a type 2 entity to the callback
 * (id 0), or posts the gift, after which onVoucherResult updates the balance or package counts and
 * reports a TCChatEntity. A successful single send swaps in a 20-second resend countdown button,
 * isClick blocks a second send until the reply arrives, and page, tab or dismiss changes clear the
 * selection, timer and menu.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.logic.TCChatEntity;
import com.tellaro.buddhas.tools.GiftChildData;
import com.tellaro.buddhas.tools.GiftGridAdapter;
import com.tellaro.buddhas.tools.GiftGroupData;
import com.tellaro.buddhas.tools.GiftThirdData;
import com.tellaro.buddhas.tools.TabMenu;
import com.tellaro.buddhas.utils.DensityUtil;
import com.tellaro.buddhas.utils.GiftUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.NoScrollViewPager;
import com.tellaro.buddhas.widget.PageIndicator;
import com.tellaro.buddhas.widget.PagerTabStrip;
import com.tellaro.common.LogUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the single click listener for every bound view; onClick dispatches on the view id.
 */
public class GiftViewDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = "GiftViewDialog";
    /**
     * Number of gifts per grid page; intChildView steps through a gift list by this count, so 20
     * gifts give pages of 8, 8 and 4.
     */
    public final int PAGENUM_LAND = 8;
    public final int PAGENUM_PORT = 8;
    /**
     * Message code that the countdown TimerTask sends to mHandler on each tick.
     */
    private static final int COUNTTIME = 111;
    AnimationDrawable animationDrawable = null;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Milliseconds left in the resend countdown; initTimer resets it to mTotaltime and each tick
     * lowers it by mOnetime.
     */
    private int Totaltime;
    Context mContext = null;
    /**
     * Time of the last accepted tab switch. Both tabs share it, so a switch within 500 ms of the
     * previous one is ignored.
     */
    long lastClickTime;
    App appDefault = null;
    /**
     * Receives sends, result codes and show/dismiss events; each use checks it for null first.
     */
    OnGiftViewCallBack mListener = null;

    PagerTabStrip giftTabStrip = null;
    NoScrollViewPager groupViewpager = null;
    TextView fubiText = null;
    TextView balanceText = null;
    TextView txtPackageTitle = null;
    ImageView loadImage = null;
    TextView sendText = null;
    TextView timeSendText = null;
    TextView txtBugCoin = null;
    LinearLayout menuLayout = null;

    TextView txtSupportGift = null;
    TextView txtPackageGift = null;
    View vPackageNothing = null;
    View vPackageDot = null;

    /**
     * Pages built by the last initGroupView call; set to null before each rebuild and read by
     * setChangedPackageNums.
     */
    List<GroupData> groupViews = null;
    /**
     * Gift the user last tapped in a grid; cleared on page, tab or dismiss changes so that a stale
     * gift is not sent.
     */
    GiftChildData selectGift = null;
    /**
     * Package tab data, holding the one group built in onPackageResult; empty until a package
     * request succeeds.
     */
    List<GiftGroupData> packageList = null;

    UserData userData = null;
    int serverUserId = 0;
    String IMRoomId = "";
    int VChatRoomID = 0;
    /**
     * Coin balance, set by getGiftData and replaced after each successful non-package send with
     * the balance from the reply.
     */
    int mBalance = 0;
    /**
     * 1 selects landscape layouts and 8 grid columns; any other value selects portrait with 4
     * columns.
     */
    int screenMode;

    /**
     * False while a send request is in flight, so onClick refuses another send until
     * onVoucherResult or a rejected send sets it back.
     */
    boolean isClick = true;
    /**
     * Kept so initGroupView can remove it before adding a new one, because groupViewpager outlives
     * each rebuild and would otherwise collect listeners.
     */
    private ViewPager.OnPageChangeListener groupPageListener = null;
    /**
     * child item view data.
     */
    private class ChildData {
        View childView;
        GiftGridAdapter mAdapter;
        /**
         * Every page of a group gets the same list object, which setChangedPackageNums relies on
         * when it changes counts once per group.
         */
        List<GiftChildData> childlist;

        public ChildData(View childView, GiftGridAdapter mAdapter, List<GiftChildData> childlist) {
            this.childView = childView;
            this.mAdapter = mAdapter;
            this.childlist = childlist;
        }
    }

    /**
     * child view pager View adapter.
     */
    private class ViewChildAdapter extends PagerAdapter {
        List<ChildData> itemDatas = null;

        public ViewChildAdapter(List<ChildData> itemDatas) {
            this.itemDatas = itemDatas;
        }

        @Override
        public int getCount() {
            return itemDatas.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are prebuilt views, so destroying only detaches the view; instantiateItem
            // re-adds the same instance and returns it as the key, which isViewFromObject compares
            // by identity.
            container.removeView(itemDatas.get(position).childView);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(itemDatas.get(position).childView);
            return itemDatas.get(position).childView;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    /**
     * group item view data.
     */
    private class GroupData {
        View groupView;
        TabMenu tabMenu;
        List<ChildData> childViews;

        public GroupData(View groupView, TabMenu tabMenu, List<ChildData> childViews) {
            this.groupView = groupView;
            this.tabMenu = tabMenu;
            this.childViews = childViews;
        }
    }
    /**
     * group view pager View adapter.
     */
    private class ViewGroupAdapter extends PagerAdapter implements PagerTabStrip.IconTabProvider {
        List<GroupData> itemDatas = null;

        public ViewGroupAdapter(List<GroupData> itemDatas) {
            this.itemDatas = itemDatas;
        }

        @Override
        public int getCount() {
            return itemDatas.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return itemDatas.get(position).tabMenu.menuTitle;
        }

        /**
         * Returns the grid adapter of page cPosition in group gPosition, or null when either index
         * is out of range, since the lookup exception is caught and logged.
         */
        public GiftGridAdapter getGridAdapter(int gPosition, int cPosition) {
            GiftGridAdapter mAdapter = null;
            try {
                mAdapter = itemDatas.get(gPosition).childViews.get(cPosition).mAdapter;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mAdapter;
        }

        @Override
        public TabMenu getIconTab(int position) {
            return itemDatas.get(position).tabMenu;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(itemDatas.get(position).groupView);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(itemDatas.get(position).groupView);
            return itemDatas.get(position).groupView;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    /**
     * Builds the portrait variant.
     */
    public GiftViewDialog(@NonNull Context context) {
        this(context, 0);
    }

    /**
     * Outside touches do not cancel the dialog, but the root frame's click handler dismisses it.
     * The loading animation is loaded once here and reused by getBalabceData.
     */
    public GiftViewDialog(@NonNull Context context, int mode) {
        super(context, R.style.dialogStyleLiveBottom);
        setCanceledOnTouchOutside(false);
        setContentView(mode == 1 ? R.layout.dialog_gift_view_landscape : R.layout.dialog_gift_view_portrait);
        animationDrawable = (AnimationDrawable) context.getResources().getDrawable(R.drawable.ic_loading);
        mContext = context;
        screenMode = mode;
        appDefault = App.getApplication();
        // Widens the window to fill the screen so that the root frame receives taps around the
        // panel.
        WindowManager.LayoutParams attribute = getWindow().getAttributes();
        attribute.width = WindowManager.LayoutParams.MATCH_PARENT;
        attribute.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(attribute);
        intialize(context, mode);
    }

    /**
     * Uses the plain dialog style and portrait mode; the cancel arguments are not used.
     */
    protected GiftViewDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, R.style.dialogStyle);
        intialize(context, 0);
    }

    /**
     * initialize base view.
     * @param context context
     */
    private void intialize(@NonNull Context context, int mode) {
        FrameLayout rootLayout = findViewById(R.id.rootFrame);
        giftTabStrip = findViewById(R.id.giftTabStrip);
        groupViewpager = findViewById(R.id.groupViewpager);
        fubiText = findViewById(R.id.fubiText);
        balanceText = findViewById(R.id.balanceText);
        txtPackageTitle = findViewById(R.id.txtPackageTitle);
        loadImage = findViewById(R.id.loadImage);
        sendText = findViewById(R.id.sendText);
        timeSendText = findViewById(R.id.timeSendText);
        txtBugCoin = findViewById(R.id.txtBugCoin);
        menuLayout = findViewById(R.id.menuLayout);
        txtSupportGift = findViewById(R.id.txtSupportGift);
        txtPackageGift = findViewById(R.id.txtPackageGift);
        vPackageNothing = findViewById(R.id.vPackageNothing);
        vPackageDot = findViewById(R.id.vPackageDot);

        // init data
        groupViewpager.setNoScroll(false);
        packageList = new ArrayList<>();

        // Package page heading, shown only while the package tab is selected.
        txtPackageTitle.setText("包裹");

        // event binding
        rootLayout.setOnClickListener(this);
        // Every bound view, including the root frame, shares this dialog as listener; onClick
        // tells them apart by id.
        fubiText.setOnClickListener(this);
        balanceText.setOnClickListener(this);
        sendText.setOnClickListener(this);
        txtSupportGift.setOnClickListener(this);
        txtPackageGift.setOnClickListener(this);
        timeSendText.setOnClickListener(this);
        txtBugCoin.setOnClickListener(this);
    }

    /**
     * get Intent Gift params data.
     * @param mUserData login Userdata
     * @param serverUserId anchor userID
     * @param IMRoomId IMRoomId
     * @param VChatRoomID VChatRoomID
     * @param balance user balance.
     */
    public void getGiftData(@NonNull UserData mUserData, int serverUserId, @NonNull String IMRoomId, int VChatRoomID, int balance) {
        // Must run before the dialog is used: it stores the ids that every send request needs and
        // the balance shown until the balance request answers.
        userData = mUserData;
        this.serverUserId = serverUserId;
        this.IMRoomId = IMRoomId;
        this.VChatRoomID = VChatRoomID;
        mBalance = balance;
        balanceText.setText("" + balance);

        // Resets per-session state and tells the callback the dialog is being shown by passing
        // false to onDismiss.
        isClick = true;
        if (mListener != null) {
            mListener.onDismiss(false);
        }
        if (timeSendText != null) {
            timeSendText.setVisibility(View.GONE);
        }
        if (sendText != null) {
            sendText.setVisibility(View.VISIBLE);
        }

        // The support tab must be selected before initGroupView, which chooses between the app
        // gift list and the package list from txtPackageGift's selection.
        txtSupportGift.setSelected(true);
        txtPackageGift.setSelected(false);
        txtPackageTitle.setVisibility(View.GONE);
        groupViews = null;
        initGroupView(screenMode);

        // Refreshes the shown balance from the server; the spinner runs until onBalabceResult
        // hides it.
        getBalabceData(mUserData, VChatRoomID);
    }

    /**
     * set gift event
     * @param mListener OnGiftViewCallBack
     */
    public void setOnGiftViewCallBack(OnGiftViewCallBack mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Balance and buy-coin taps: an anonymous user gets code 2 and the dialog stays open,
        // while a logged-in user gets code 4 and the dialog closes.
        if(id == R.id.fubiText || id == R.id.balanceText || id == R.id.txtBugCoin) {
            if(userData == null) {
                // no login
                if(mListener != null) {
                    mListener.onHttpCode(2);
                    return;
                }
            }
            if(mListener != null) {
                mListener.onHttpCode(4);
                this.dismiss();
            }
        } else if(id == R.id.rootFrame) {
            // The root frame covers the area around the panel, so tapping there closes the dialog.
            this.dismiss();
        } else if(id == R.id.txtSupportGift) {
            // Ignored when this tab is already selected or within 500 ms of the last switch. For
            // example, switches tapped at 1000 and 1300 ms count once. lastClickTime 0 means no
            // switch has happened yet.
            if(!txtSupportGift.isSelected() && (lastClickTime == 0 || (System.currentTimeMillis() - lastClickTime) > 500)) {
                txtSupportGift.setSelected(true);
                txtPackageGift.setSelected(false);
                txtPackageTitle.setVisibility(View.GONE);

                timeSendText.setVisibility(View.GONE);
                menuLayout.setVisibility(View.GONE);
                sendText.setVisibility(View.VISIBLE);
                selectGift = null;
                // Drops the selection and rebuilds the pages from the app-wide gift list.
                groupViews = null;
                initGroupView(this.screenMode);
                lastClickTime = System.currentTimeMillis();
            }
        } else if(id == R.id.txtPackageGift) {
            // The package tab needs a login, so anonymous users get code 2 when a callback is set.
            if(userData == null) {
                // no login
                if(mListener != null) {
                    mListener.onHttpCode(2);
                    return;
                }
            }

            if(!txtPackageGift.isSelected() && (lastClickTime == 0 || (System.currentTimeMillis() - lastClickTime) > 500)) {
                txtPackageGift.setSelected(true);
                txtSupportGift.setSelected(false);
                txtPackageTitle.setVisibility(View.VISIBLE);

                timeSendText.setVisibility(View.GONE);
                menuLayout.setVisibility(View.GONE);
                sendText.setVisibility(View.VISIBLE);
                selectGift = null;
                groupViews = null;
                // Rebuilds from packageList, fetching it first when it is empty.
                initGroupView(this.screenMode);
                lastClickTime = System.currentTimeMillis();
            }
        } else if(id == R.id.sendText) {
            if(userData == null) {
                // no login
                if(mListener != null) {
                    mListener.onHttpCode(2);
                    return;
                }
            }
            // On the package tab an empty first group means there is nothing to send; packageList
            // only ever holds the single group built by onPackageResult.
            if(txtPackageGift != null && txtPackageGift.isSelected()) {
                if(packageList == null || packageList.size() == 0 ||
                        packageList.get(0).childlist == null || packageList.get(0).childlist.size() == 0) {
                    Toast.makeText(mContext, "您的礼物包裹是空的", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            if(selectGift == null) {
                Toast.makeText(mContext, "请选择礼物", Toast.LENGTH_SHORT).show();
                sendText.setVisibility(View.VISIBLE);
                timeSendText.setVisibility(View.GONE);
                return;
            }

            // Locks sending so that a second tap before the reply is ignored; the id 0,
            // quantity-menu and result paths unlock it again.
            if(isClick) {
                isClick = false;
            } else {
                return;
            }

            // A gift with id 0 goes straight to the callback as type 2 with count 1 and zero
            // balance values; no request is made.
            if(selectGift.id == 0) {
                TCChatEntity chatEntity = new TCChatEntity();
                chatEntity.setGiftId(selectGift.id);
                chatEntity.setGiftUrl(selectGift.face);
                chatEntity.setGiftNumber(1);
                chatEntity.setGiftPrice(selectGift.price);
                chatEntity.setGiftName(selectGift.name);
                chatEntity.setGiftAnim(selectGift.is_animate);
                chatEntity.setMultiple(selectGift.multiple);
                chatEntity.setGiftContext("红包");
                if(mListener != null) {
                    isClick = true;
                    mListener.onGiftCallBack(userData, 2, chatEntity, 0, 0);
                }
                return;
            }

            // corner_mark 2 gifts need a quantity first. The menu is filled from liansonglist and
            // the send waits for a menu tap, so the lock is released now.
            if(selectGift.corner_mark == 2) {
                setThirdView(menuLayout, selectGift);
                isClick = true;
                menuLayout.setVisibility(View.VISIBLE);
            } else {
                // Plain single send; isRun tells onVoucherResult to start the resend countdown on
                // success.
                isRun = true;
                setGiftSendData(1, selectGift, null);
            }
        } else if(id == R.id.timeSendText) {
            if(selectGift == null) {
                Toast.makeText(mContext, "请选择礼物", Toast.LENGTH_SHORT).show();
                sendText.setVisibility(View.VISIBLE);
                timeSendText.setVisibility(View.GONE);
                return;
            }

            // Resend button shown during the countdown: it sends one more of the selected gift and
            // restarts the countdown on success.
            isRun = true;
            setGiftSendData(1, selectGift, null);
        }
    }

    /**
     * set gift third menu View data.
     * @param menuRoot third menu root view
     * @param selectGift child item
     */
    private void setThirdView(@NonNull LinearLayout menuRoot, @NonNull GiftChildData selectGift) {
        // Rebuilds the menu on each call, with one row per liansonglist entry and the divider
        // hidden on the first row.
        LayoutInflater inflater = LayoutInflater.from(mContext);
        menuRoot.removeAllViews();
        for(int i = 0; i < selectGift.liansonglist.size(); i++) {
            View mItem = inflater.inflate(R.layout.item_gift_third_menu, null);
            TextView itemText = mItem.findViewById(R.id.itemText);
            View lineView = mItem.findViewById(R.id.lineView);
            lineView.setVisibility(i == 0 ? View.GONE : View.VISIBLE);

            GiftThirdData data = selectGift.liansonglist.get(i);

            // Row text is HTML: quantity and unit in dark text, then nums_txt in grey after a
            // full-width space when present; for example nums 10 and unit u give "10u".
            String subText = TextUtils.isEmpty(data.nums_txt) ? "" : ("　<font color='#979797'>" + data.nums_txt + "</font>");
            itemText.setText(Html.fromHtml("<font color='#1b1b1b'>" + data.nums + data.unit + "</font>" + subText));
            menuRoot.addView(mItem);

            mItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The parameter selectGift shadows the field. The field is checked so that a
                    // tap after the selection was cleared, such as after a page change, sends
                    // nothing.
                    menuRoot.setVisibility(View.GONE);
                    if(GiftViewDialog.this.selectGift == null) {
                        return;
                    }

                    // Only a quantity of 1 or less starts the countdown; larger quantities leave
                    // the normal send button.
                    isRun = !(data.nums > 1);
                    setGiftSendData(data.nums, selectGift, data);
                }
            });
        }
    }

    /**
     * get user balance fubi data.
     * @param userData User data
     * @param roomId VChatRoomId
     */
    private void getBalabceData(UserData userData, int roomId) {
        if(roomId == 0) {
            dismiss();
        }

        // Shows the spinner until onBalabceResult hides it; the drawable is the one loaded in the
        // constructor.
        if(animationDrawable != null) {
            loadImage.setImageDrawable(animationDrawable);
            loadImage.setVisibility(View.VISIBLE);
            animationDrawable.start();
        }

        JSONObject jsonObject = new JSONObject();
        try {
            // Anonymous users send an empty userid.
            jsonObject.put("userid", userData == null ? "" : userData.getUserid());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both outcomes reach onBalabceResult, with null data on failure.
        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=userBalance", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String data) {
                GiftViewDialog.this.onBalabceResult(code, msg, data, userData);
            }

            @Override
            public void onHttpFail(int code, String msg) {
                GiftViewDialog.this.onBalabceResult(code, msg, null, userData);
            }
        });
    }

    /**
     * user balance fubi http result.
     * @param code http result code
     * @param msg Exception mssage
     * @param data Http Result data
     * @param userData UserData
     */
    private void onBalabceResult(int code, String msg, String data, UserData userData) {
        // A nonzero code skips parsing. A parse failure becomes code -1, with the network message
        // when data is null and the JSON message otherwise.
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);
        int balance = 0;
        if(code == 0) {
            try {
                if(!TextUtils.isEmpty(data)) {
                    JSONObject jsonObject = new JSONObject(data);
                    balance = RegHelper.getJSONInt(jsonObject, "balance");
                }
            } catch (Exception e) {
                e.printStackTrace();
                code = -1;
                msg = mContext.getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        // Only the label changes here; mBalance keeps its prior value. Errors are toasted only for
        // logged-in users.
        if(code == 0) {
            balanceText.setText("" + balance);
        } else if(userData != null) {
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * get gift package data.
     */
    private void getPackageList(boolean isRefresh) {
        // Without a network the request is skipped and packageList stays as it is.
        if (!RegHelper.isNetwork(mContext)) {
            Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userid", userData == null ? "" : userData.getUserid());
            jsonObject.put("token", userData == null ? "" : userData.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=Gift&a=xsgiftList", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String data) {
                // isRefresh is passed through so the result can rebuild the pages.
                GiftViewDialog.this.onPackageResult(code, msg, data, isRefresh);
            }

            @Override
            public void onHttpFail(int code, String msg) {
                GiftViewDialog.this.onPackageResult(code, msg, null, isRefresh);
            }
        });
    }

    /**
     * get gift package http result.
     * @param code http result code
     * @param msg Exception mssage
     * @param data Http Result data
     */
    private void onPackageResult(int code, String msg, String data, boolean isRefresh) {
        // The list is cleared before parsing, so a failed request leaves it empty and the next
        // package tab visit fetches again.
        packageList.clear();
        int noread = 0;
        try {
            List<GiftChildData> mlist = new ArrayList<>();
            // Each list entry becomes a GiftChildData with its remaining count from nums and its
            // quantity options from the liansong array.
            if(code == 0 && !TextUtils.isEmpty(data)) {
                JSONObject jsonObject = new JSONObject(data);

                // unread package flag
                noread = RegHelper.getJSONInt(jsonObject, "noread");

                JSONArray mArray = new JSONArray(RegHelper.getJSONArrayText(jsonObject, "list"));
                for(int i = 0; i < mArray.length(); i++) {
                    JSONObject item = mArray.getJSONObject(i);

                    int id = RegHelper.getJSONInt(item, "id");
                    String name = RegHelper.getJSONString(item, "name");
                    String face = RegHelper.getJSONString(item, "face");
                    int price = RegHelper.getJSONInt(item, "price");
                    int is_animate = RegHelper.getJSONInt(item, "is_animate");
                    String multiple = RegHelper.getJSONString(item, "multiple");
                    String desccontent = RegHelper.getJSONString(item, "desccontent");
                    String animate_type = RegHelper.getJSONString(item, "animate_type");
                    String animate_file = RegHelper.getJSONString(item, "animate_file");
                    String animate_file_h = RegHelper.getJSONString(item, "animate_file_h");
                    int is_online = RegHelper.getJSONInt(item, "is_online");
                    int corner_mark = RegHelper.getJSONInt(item, "corner_mark");
                    // package gift type
                    int giftType = 1;
                    // Type 1 marks a package gift: sending checks and lowers its count instead of
                    // charging coins.
                    int gitfNums = RegHelper.getJSONInt(item, "nums");
                    String endtime = RegHelper.getJSONString(item, "endtime");

                    JSONArray sArray = new JSONArray(RegHelper.getJSONArrayText(item, "liansong"));
                    List<GiftThirdData> slist = new ArrayList<>();
                    for(int j = 0; j < sArray.length(); j++) {
                        JSONObject third = sArray.getJSONObject(j);

                        int liansong_id = RegHelper.getJSONInt(third, "liansong_id");
                        int sNums = RegHelper.getJSONInt(third, "nums");
                        String unit = RegHelper.getJSONString(third, "unit");
                        String nums_txt = RegHelper.getJSONString(third, "nums_txt");
                        String sdesccontent = RegHelper.getJSONString(third, "desccontent");
                        String sanimate_type = RegHelper.getJSONString(third, "animate_type");
                        String sanimate_file = RegHelper.getJSONString(third, "animate_file");
                        String sanimate_file_h = RegHelper.getJSONString(third, "animate_file_h");
                        int sis_animate = RegHelper.getJSONInt(third, "is_animate");
                        int sis_online = RegHelper.getJSONInt(third, "is_online");
                        GiftThirdData sdata = new GiftThirdData(liansong_id, sNums, unit, nums_txt, sdesccontent, sanimate_type, sanimate_file, sanimate_file_h, sis_animate, sis_online);
                        slist.add(sdata);
                    }

                    GiftChildData childData = new GiftChildData(id, name, face, price, is_animate, is_online, multiple, desccontent, animate_type, animate_file, animate_file_h, corner_mark, slist, giftType, gitfNums, endtime);
                    mlist.add(childData);
                }

                // All package gifts go into one group with category id 10020 and the same title as
                // the package tab.
                GiftGroupData mGiftGroup = new GiftGroupData(10020, "包裹", mlist);
                packageList.add(mGiftGroup);

                // package data save local app.
                appDefault.savePackageListData(packageList);

                // The list is saved to the app first; GiftUtils then returns the list that
                // packageList holds from here on.
                packageList = GiftUtils.getCheckLocalFiles(mContext, packageList);
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = -1;
            msg = mContext.getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
        }

        if(code == 0) {
            // noread 1 shows the unread dot on the package tab.
            vPackageDot.setVisibility(noread == 1 ? View.VISIBLE : View.GONE);
            // With isRefresh the pages are rebuilt. When initGroupView started the request, this
            // is its second pass, and an empty list leaves one empty group, so the empty view
            // shows.
            if(isRefresh) {
                groupViews = null;
                initGroupView(this.screenMode);
            }
        } else if(code == 2) {
            // Code 2 is passed to the callback, the same code the login checks use.
            if(mListener != null) {
                mListener.onHttpCode(code);
            }
        } else if(userData != null) {
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * gift send data Post http event.
     * @param number  send Gift number
     * @param childData selected Gift Item data
     */
    public void setGiftSendData(int number, @NonNull GiftChildData childData, GiftThirdData liansonglist) {
        // Needs a login; anonymous users get the send button back and code 2.
        if(userData == null) {
            sendText.setVisibility(View.VISIBLE);
            timeSendText.setVisibility(View.GONE);
            // no login
            if(mListener != null) {
                mListener.onHttpCode(2);
            }
            return;
        }

        if(childData != null && childData.giftType == 1 &&
                (childData.gitfNums <= 0 || number > childData.gitfNums)) {
            // Package gifts must have enough left. With 3 left, a quantity of 10 is refused, as is
            // any send at 0; the lock is released.
            Toast.makeText(mContext, "该礼物剩余数量不足..", Toast.LENGTH_SHORT).show();
            isClick = true;
            return;
        }

        // Posts sender, token, anchor id, room id, gift id, gift type and quantity.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userid", userData == null ? "" : userData.getUserid());
            jsonObject.put("token", userData == null ? "" : userData.getToken());
            jsonObject.put("tf_userid", serverUserId);
            jsonObject.put("room_id", VChatRoomID);
            jsonObject.put("gift_id", childData.id);
            jsonObject.put("gifttype", childData.giftType);
            jsonObject.put("nums", number);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both outcomes reach onVoucherResult with the same quantity, gift and option, so it can
        // update counts and build the chat entity.
        HttpRequest.getInstance().executePost(true, "/api.php?c=gift&a=gGive", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String data) {
                GiftViewDialog.this.onVoucherResult(code, msg, data, number, childData, liansonglist);
            }

            @Override
            public void onHttpFail(int code, String msg) {
                GiftViewDialog.this.onVoucherResult(code, msg, null, number, childData, liansonglist);
            }
        });
    }

    /**
     * True when a successful send of one gift should start the 20-second resend countdown; cleared
     * by grid taps, page changes and the countdown's end.
     */
    private boolean isRun = false;

    /**
     * gift Send data http event callback.
     * @param code http result code
     * @param msg Exception mssage
     * @param data Http Result data
     * @param number send Gift Number
     * @param childData selected Gift Item data
     * @param liansonglist gift thrid menu seleted item data
     */
    public void onVoucherResult(int code, String msg, String data, int number, @NonNull GiftChildData childData, GiftThirdData liansonglist) {
        // Releases the send lock first, whatever the result.
        isClick = true;
        int mNeedBalance = 0;
        int amount_count = 0;
        String descContent = "";
        try {
            if(code == 0 && !TextUtils.isEmpty(data)) {
                JSONObject jsonObject = new JSONObject(data);
                // balance
                mNeedBalance = RegHelper.getJSONInt(jsonObject, "balance");
                // The reply's balance becomes the new coin balance for non-package gifts;
                // amount_count and desccontent go to the callback as received.
                amount_count = RegHelper.getJSONInt(jsonObject, "amount_count");
                descContent = RegHelper.getJSONString(jsonObject, "desccontent");
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = -1;
            msg = mContext.getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
        }

        if(code == 0) {
            // Single sends switch buttons. With isRun the countdown button replaces sendText,
            // where INVISIBLE keeps its space, and a fresh timer ticks every second starting now.
            if(number <= 1) {
                sendText.setVisibility(isRun ? View.INVISIBLE : View.VISIBLE);
                timeSendText.setVisibility(isRun ? View.VISIBLE : View.GONE);
                if(isRun) {
                    clearTimer();
                    initTimer();
                    mTimer.schedule(mTimerTask, 0, mOnetime);
                }
            }
            // send gift success
            if(childData.giftType == 1) {
                // Package gifts lose the sent quantity from their count; other gifts take the new
                // balance from the reply.
                setChangedPackageNums(childData, number);
            } else {
                mBalance = mNeedBalance;
                balanceText.setText("" + mNeedBalance);
            }

            if(this.mListener != null) {
                TCChatEntity chatEntity = new TCChatEntity();
                chatEntity.setGiftId(childData.id);
                // With a quantity option, the name joins nums, unit and nums_txt, and the
                // animation flag and type come from the option instead of the gift.
                chatEntity.setGiftName(liansonglist == null ? childData.name : (liansonglist.nums + liansonglist.unit + liansonglist.nums_txt));
                chatEntity.setGiftUrl(childData.face);
                chatEntity.setGiftNumber(number);
                chatEntity.setGiftPrice(childData.price);
                chatEntity.setGiftAnim(liansonglist == null ? childData.is_animate : liansonglist.is_animate);
                chatEntity.setMultiple(childData.multiple);
                chatEntity.setGiftContext(descContent);
                chatEntity.setAnimateType(liansonglist == null ? childData.animate_type : liansonglist.animate_type);
                chatEntity.setGiftVersion("1");
                this.mListener.onGiftCallBack(userData, 1, chatEntity, mNeedBalance, amount_count);
            }
        } else if(code == 2 || code == 3) {
            // Codes 2 and 3 are passed to the callback; any other failure shows its message only
            // for quantity-option sends.
            sendText.setVisibility(View.VISIBLE);
            timeSendText.setVisibility(View.GONE);
            if(mListener != null) {
                mListener.onHttpCode(code);
            }
        } else {
            sendText.setVisibility(View.VISIBLE);
            timeSendText.setVisibility(View.GONE);
            if(liansonglist != null) {
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * create gift view data.
     * @param mode Orientation landscape or portrait
     */
    private void initGroupView(int mode) {
        // Picks the data source from the package tab's selection, then builds one pager page per
        // group, each with its own child pager of grid pages.
        List<GiftGroupData> grouplist = null;
        if(txtPackageGift.isSelected()) {
            // An empty package list starts a fetch whose result calls back into this method, so
            // nothing is built now.
            if(packageList == null || packageList.size() <= 0) {
                getPackageList(true);
                return;
            }

            grouplist = packageList;
            // An empty first group shows the empty view and hides the unread dot.
            vPackageNothing.setVisibility(packageList.get(0).childlist == null || packageList.get(0).childlist.size() <= 0 ? View.VISIBLE : View.GONE);
            if(packageList.get(0).childlist == null || packageList.get(0).childlist.size() <= 0) {
                vPackageDot.setVisibility(View.GONE);
            }
            // Package items and their quantity options are deselected before the views are built
            // from them.
            for(GiftGroupData data : grouplist) {
                for(GiftChildData mData : data.childlist) {
                    mData.giftSelect = false;
                    for(GiftThirdData sData : mData.liansonglist) {
                        sData.thirdSelect = false;
                    }
                }
            }
        } else {
            // The support tab uses the gift list held by the app; when that is null the method
            // returns and the old pages stay.
            grouplist = appDefault.getGiftListData();
            vPackageNothing.setVisibility(View.GONE);
        }
        if(grouplist == null) {
            LogUtils.e(TAG, "initGroupView grouplist is null.");
            return;
        }
        LogUtils.i(TAG, "initGroupView grouplist: " + grouplist.size());
        groupViews = new ArrayList<>();
        for(int i = 0; i < grouplist.size(); i++) {
            GiftGroupData data = grouplist.get(i);

            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            // Each group inflates its own layout, child pager and indicator.
            View mGroupView = layoutInflater.inflate(mode == 1 ? R.layout.dialog_gift_group_item_land : R.layout.dialog_gift_group_item, null);
            ViewPager childViewpager = mGroupView.findViewById(R.id.childViewpager);
            PageIndicator childIndicator = mGroupView.findViewById(R.id.childIndicator);

            List<ChildData> childDatas = intChildView(childViewpager, childIndicator, data.childlist, mode);

            // TabMenu carries the group's cateid and name; the tab strip reads it through
            // getIconTab and getPageTitle.
            GroupData groupData = new GroupData(mGroupView, new TabMenu(data.cateid, data.name, 0, null), childDatas);
            groupViews.add(groupData);
        }

        ViewGroupAdapter groupAdapter = new ViewGroupAdapter(groupViews);
        groupViewpager.setAdapter(groupAdapter);
        groupViewpager.setCurrentItem(0);
        giftTabStrip.setViewPager(groupViewpager);
        // The tab strip gets 60 dp per group; for example, 3 groups give 180 dp converted to
        // pixels.
        giftTabStrip.getLayoutParams().width = groupViews.size() * DensityUtil.dp2px(this.getContext(), 60);
        if(groupPageListener != null) {
            groupViewpager.removeOnPageChangeListener(groupPageListener);
        }
        groupPageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Switching groups deselects every gift on every page and resets sending, the timer,
            // the menu and the selection.
            @Override
            public void onPageSelected(int position) {
                for(GroupData mGroupData : groupViews) {
                    for(ChildData data : mGroupData.childViews) {
                        for(GiftChildData mData : data.childlist) {
                            mData.giftSelect = false;
                        }
                        data.mAdapter.updateGiftData(data.childlist);
                    }
                }

                isRun = false;
                clearTimer();
                sendText.setVisibility(View.VISIBLE);
                timeSendText.setVisibility(View.GONE);
                isClick = true;
                selectGift = null;
                menuLayout.setVisibility(View.GONE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        groupViewpager.addOnPageChangeListener(groupPageListener);
    }

    /**
     * create child gift view data.
     * @param childViewpager child View Pager
     * @param childIndicator child tab indicator
     * @param childlist child gift item data.
     * @param mode Orientation landscape or portrait
     * @return child page data
     */
    private List<ChildData> intChildView(ViewPager childViewpager, PageIndicator childIndicator, @NonNull List<GiftChildData> childlist, int mode) {
        List<ChildData> childDatas = new ArrayList<>();

        if(childlist != null) {
            // Makes one grid page per 8 gifts. For 20 gifts the starts are 0, 8 and 16, and the
            // end calculation gives counts of 8, 8 and 4. An empty list gives no pages.
            for (int start = 0; start < childlist.size(); start += mode == 1 ? PAGENUM_LAND : PAGENUM_PORT) {
                GridView childView = (GridView) LayoutInflater.from(mContext).inflate(R.layout.item_dialog_giftview_child, null);
                childView.setNumColumns(mode == 1 ? 8 : 4);
                int end = (childlist.size() - (childDatas.size() * PAGENUM_PORT)) >= PAGENUM_PORT ? PAGENUM_PORT : (childlist.size() - childDatas.size() * PAGENUM_PORT);
                // Each adapter gets the shared list, its page index, the page size and its item
                // count.
                GiftGridAdapter gridAdapter = new GiftGridAdapter(mContext, appDefault, childlist, childDatas.size(), PAGENUM_PORT, end, mode);
                childView.setAdapter(gridAdapter);
                gridAdapter.setOnGridItemListener(new GiftGridAdapter.OnGridItemListener() {
                    @Override
                    public void onGridItemClick(GiftChildData childData) {
                        // Only the tapped gift stays selected across the whole list, and any
                        // countdown or open menu is cancelled.
                        selectGift = childData;
                        for(GiftChildData data : childlist) {
                            data.giftSelect = data == childData;
                        }
                        gridAdapter.updateGiftData(childlist);

                        isRun = false;
                        clearTimer();
                        sendText.setVisibility(View.VISIBLE);
                        timeSendText.setVisibility(View.GONE);
                        isClick = true;
                        menuLayout.setVisibility(View.GONE);
                    }
                });

                ChildData childData = new ChildData(childView, gridAdapter, childlist);
                childDatas.add(childData);
            }

            // viewpager indicator
            childIndicator.setPageCount(childDatas.size());

            // The indicator above was given one dot per page; the child pager starts on the first
            // page.
            ViewChildAdapter viewAdapter = new ViewChildAdapter(childDatas);
            childViewpager.setAdapter(viewAdapter);
            childViewpager.setCurrentItem(0);
            // childViewpager is newly inflated on each rebuild, so adding a listener here does not
            // pile up.
            childViewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                // Swiping grid pages clears the selection and resets sending, the same as a group
                // change.
                @Override
                public void onPageSelected(int position) {
                    childIndicator.setPageIndex(position);
                    ChildData data = childDatas.get(position);
                    for(GiftChildData mData : childlist) {
                        mData.giftSelect = false;
                    }
                    data.mAdapter.updateGiftData(childlist);

                    isRun = false;
                    clearTimer();
                    sendText.setVisibility(View.VISIBLE);
                    timeSendText.setVisibility(View.GONE);
                    isClick = true;
                    menuLayout.setVisibility(View.GONE);
                    selectGift = null;
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
        return childDatas;
    }

    /**
     * gift send data reload data view.
     * @param giftSelect selected Gift
     * @param changedNums changed Gift number
     */
    private void setChangedPackageNums(@NonNull GiftChildData giftSelect, int changedNums) {
        // Nothing to update when no pages have been built.
        if(groupViews == null) {
            return;
        }

        for(GroupData mGroupData : groupViews) {
            for(ChildData data : mGroupData.childViews) {
                // Pages of a group share one list, so the count changes once, on the first page.
                if(data != mGroupData.childViews.get(0)) {
                    data.mAdapter.updateGiftData(data.childlist);
                    continue;
                }
                boolean isReChildView = false;
                // Walks backwards so that removing an entry does not shift entries not yet
                // visited; for example, with 2 left and 2 sent, the gift reaches 0 and is removed.
                for(int i = data.childlist.size() - 1; i >= 0; i--) {
                    GiftChildData mData = data.childlist.get(i);
                    if(mData.id == giftSelect.id) {
                        mData.gitfNums -= changedNums;
                        if(mData.gitfNums == 0) {
                            isReChildView = true;
                            data.childlist.remove(i);
                        }
                    }
                }

                // A removed gift changes how the list splits into pages, so all pages are rebuilt
                // rather than refreshed.
                if(isReChildView) {
                    groupViews = null;
                    initGroupView(this.screenMode);
                    continue;
                }
                data.mAdapter.updateGiftData(data.childlist);
            }
        }
    }

    /**
     * Created with the dialog, so ticks posted from the timer thread run on the looper of the
     * thread that built the dialog.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == COUNTTIME) {
                // Shows whole seconds with two digits, then lowers the time. Starting at 20000 ms
                // it shows 20, 19 down to 00; after 00 the time is -1000, so the countdown stops
                // after 21 ticks.
                String time = new DecimalFormat("#00").format(Totaltime / 1000);
                timeSendText.setText(time);
                Totaltime -= mOnetime;
                if(Totaltime < 0) {
                    isRun = false;
                    clearTimer();
                    sendText.setVisibility(View.VISIBLE);
                    timeSendText.setVisibility(View.GONE);
                }
            }
        }
    };
    /**
     * Together with mOnetime this gives a 20-second window of 1-second ticks.
     */
    private int mTotaltime = 20 * 1000;// 倒计时总时间
    private int mOnetime = 1 * 1000;// 1秒
    /**
     * Each start needs a new daemon timer and task because cancelled ones cannot be scheduled
     * again; onVoucherResult schedules them.
     */
    private void initTimer() {
        Totaltime = mTotaltime;
        mTimer = new Timer(true);
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(COUNTTIME);
            }
        };
    }

    /**
     * Does nothing when no timer exists, and nulls both fields so that initTimer starts fresh.
     */
    private void clearTimer() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }


    @Override
    public void dismiss() {
        // After closing, stops the countdown, clears the selection and menu, and tells the
        // callback by passing true to onDismiss.
        super.dismiss();
        clearTimer();
        selectGift = null;
        menuLayout.setVisibility(View.GONE);
        if(mListener != null) {
            mListener.onDismiss(true);
        }
    }

    /**
     * Gift view callback.
     */
    public interface OnGiftViewCallBack {
        /**
         * on gift Dialog call back.
         * @param userData User data.
         * @param type 1.gift data, 2.red packet data
         * @param tcChatEntity gift msg data.
         * @param balance balance fubi.
         * @param amountCount amount count.
         */
        void onGiftCallBack(UserData userData, int type, @Nullable TCChatEntity tcChatEntity, int balance, int amountCount);

        /**
         * http result callback.
         * @param code result code.
         */
        void onHttpCode(int code);

        /**
         * Dialog show or dismiss callback.
         * @param isLocal true when the dialog is dismissed
         */
        void onDismiss(boolean isLocal);
    }
}
