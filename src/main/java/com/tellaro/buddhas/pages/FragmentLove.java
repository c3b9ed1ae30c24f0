/*
 * Shows a pull-to-refresh list of posts for one category, fetched page by page from a POST
 * endpoint and parsed from JSON into DynamicGroupObject rows that the inner GroupAdapter draws.
 * Starting a refresh (from initData or the retry button) calls getLoveData, which cancels any
 * pending request, picks the page and sends it. The reply is handled in onLoveResult under the
 * same lock, which updates the shared datalist, curr_page and the empty/offline layouts. Taps on a
 * row, avatar or image open detail, profile or login screens, and image taps first ask for storage
 * permissions before showing ImageShowDialog.
 */
package com.tellaro.buddhas.pages;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.PermissionListener;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.ScrollAbleFragment;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.ImageObject;
import com.tellaro.buddhas.dialog.ImageShowDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.DynamicChildObject;
import com.tellaro.buddhas.tools.DynamicGroupObject;
import com.tellaro.buddhas.tools.DynamicImageAdapter;
import com.tellaro.buddhas.tools.FunctionObject;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.WrapGridView;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentLove extends ScrollAbleFragment {

    Activity baseActivity = null;
    App appDefault = null;

    /**
     * Lock taken both when a request is started and when its reply is handled, so load_page,
     * curr_page, datalist and mDisposable are not changed by two paths at once.
     */
    Object syncObject = null;
    /**
     * Handle to the request in flight; it is disposed before a new request is sent and in
     * onDestroy.
     */
    Disposable mDisposable = null;
    /**
     * Paging state: PAGE_FROM is the first page number, load_page the page last asked for and
     * curr_page the last page whose reply was applied. Both start at 0, so a load-more before any
     * success asks for page 1.
     */
    int PAGE_FROM = 1;
    int load_page = PAGE_FROM - 1;
    int curr_page = PAGE_FROM - 1;
    int PAGE_SIZE = 10;
    /**
     * Screen width in pixels, defaulting to 1080 until initViews reads the real width;
     * setPicViewShow sizes two-column image grids from it.
     */
    int category, widthPixels = 1080;

    /**
     * Stores the category in the arguments bundle, where initVariables reads it back into the
     * category field that is sent with every request.
     */
    public static FragmentLove newInstance(int category) {
        Bundle args = new Bundle();
        args.putInt("category", category);
        FragmentLove fragmentLove = new FragmentLove();
        fragmentLove.setForceLoad(true, 1000);
        fragmentLove.setArguments(args);
        return fragmentLove;
    }

    /**
     * Registered for two actions in initViews and unregistered in onDestroy; its onReceive is
     * empty, so those broadcasts currently change nothing here.
     */
    BaseBroadcastReceiver mReceiver = null;

    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;
    ImageView loadImage = null;

    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    /**
     * The same list object is handed to GroupAdapter, so clearing or appending here changes what
     * the adapter shows once it is notified.
     */
    List<DynamicGroupObject> datalist = null;
    GroupAdapter mAdapter = null;

    @Override
    public View getScrollableView() {
        return listView;
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_love, null);
        baseActivity = getActivity();
        appDefault = (App) baseActivity.getApplication();
        // Read here so the grid width math in setPicViewShow matches the device.
        widthPixels = baseActivity.getResources().getDisplayMetrics().widthPixels;
        // 自定义广播接收器并注册
        mReceiver = new BaseBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(App.MESSAGE_SPECIAL_NEWS_DATA);
        intentFilter.addAction(App.MESSAGE_SPECIAL_DATA);
        // This registration must be matched by the unregisterReceiver call in onDestroy, or the
        // receiver stays tied to the activity.
        baseActivity.registerReceiver(mReceiver, intentFilter);

        // Must exist before the first refresh, because getLoveData synchronizes on it.
        syncObject = new Object();
        datalist = new ArrayList<>();
        imageDialog = new ImageShowDialog(baseActivity);

        refreshLayout = mView.findViewById(R.id.refreshLayout);
        listView = mView.findViewById(R.id.listView);
        loadImage = mView.findViewById(R.id.loadImage);
        dataLayout = mView.findViewById(R.id.dataLayout);
        dataText = mView.findViewById(R.id.dataText);
        networkLayout = mView.findViewById(R.id.networkLayout);
        networkBttn = mView.findViewById(R.id.networkBttn);

        LoadingHView headerView = new LoadingHView(baseActivity);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);
        LoadingView bottomView = new LoadingView(baseActivity);
        refreshLayout.setBottomView(bottomView);
        // With load-more turned off, only the refresh callback runs from user gestures; onLoadMore
        // would ask for curr_page + 1 if load-more were enabled.
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getLoveData(true);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getLoveData(false);
            }
        });

        // The retry button on the offline layout re-runs the refresh, which ends in
        // getLoveData(true).
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.startRefresh();
            }
        });

        return mView;
    }

    @Override
    public void initVariables(Bundle args) {
        // Without arguments the category stays 0.
        if (args != null) {
            category = args.getInt("category");
        }
    }

    @Override
    protected void initData() {
        // The first load starts the refresh animation; its listener then calls getLoveData(true).
        refreshLayout.startRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered and the pending request disposed so no reply is handled for
        // a destroyed fragment.
        baseActivity.unregisterReceiver(mReceiver);
        if (mDisposable != null) mDisposable.dispose();
    }

    /**
     * Loads the first page when isRefresh is true, otherwise the page after curr_page. Every exit
     * path must finish the refresh or load-more animation, here when offline or later in
     * onLoveResult.
     */
    private void getLoveData(final boolean isRefresh) {
        lastRefreshTime = System.currentTimeMillis();
        if (!isAdded() || getActivity() == null) return;
        // The offline layout is only toggled while the list is empty, so rows already shown stay
        // visible when the network drops.
        if (datalist.size() <= 0) {
            networkLayout.setVisibility(RegHelper.isNetwork(baseActivity) ? View.GONE : View.VISIBLE);
        }
        // Offline: the spinner is closed right away and no request is made.
        if (!RegHelper.isNetwork(baseActivity)) {
            if (isRefresh) {
                refreshLayout.finishRefreshing();
            } else {
                refreshLayout.finishLoadmore();
            }
            return;
        }
        synchronized (syncObject) {
            // Cancelling the previous request means only the newest reply should arrive. The page
            // is then chosen: a refresh asks for PAGE_FROM (1), a load-more for curr_page + 1,
            // e.g. curr_page 2 gives 3.
            if (mDisposable != null) mDisposable.dispose();
            /**
             * 取得请求参数
             */
            load_page = isRefresh ? PAGE_FROM : curr_page + 1;
            JSONObject object = new JSONObject();
            UserData userData = appDefault.getUserData();
            // A logged-out user sends empty strings for userid and token. If a put throws (for
            // example Integer.valueOf on a non-numeric id), the error is only printed and the
            // request is still sent with the fields set before it.
            try {
                object.put("userid", userData == null ? "" : Integer.valueOf(userData.getUserid()));
                object.put("token", userData == null ? "" : userData.getToken());
                object.put("category", category);
                object.put("page", load_page);
                object.put("pageNum", PAGE_SIZE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both callbacks take syncObject again, so reply handling cannot overlap with a new
            // request being set up.
            mDisposable = HttpRequest.getInstance().executePost(true,
                    "/api.php?c=FaxianDynamic&a=getDynamicList", object, new OnHttpResultListener() {
                        @Override
                        public void onHttpSuccess(int state, String msg, String result) {
                            synchronized (syncObject) {
                                onLoveResult(state, msg, result, isRefresh);
                            }
                        }

                        @Override
                        public void onHttpFail(int state, String msg) {
                            synchronized (syncObject) {
                                onLoveResult(state, msg, null, isRefresh);
                            }
                        }
                    });
        }
    }

    /**
     * Applies a reply: on state 0 it parses the JSON array into rows, then finishes the spinner
     * and, on success, refreshes the adapter and commits the page. Any other state only finishes
     * the spinner.
     */
    private void onLoveResult(int state, String msg, String result, boolean isRefresh) {
        if (!isAdded() || getActivity() == null) return;
        // Drops replies whose requested page is neither the first page nor the one after
        // curr_page. For example, with curr_page 2 a reply for load_page 3 is applied, while one
        // for load_page 5 is ignored.
        if (load_page != PAGE_FROM && load_page != curr_page + 1) return;
        int maxCount = 0;
        if (state == 0) {
            try {
                // The list is cleared only on a successful refresh, so a failed refresh keeps the
                // old rows.
                if (isRefresh)
                    datalist.clear();
                // An empty result body adds nothing; after a refresh this leaves the list empty
                // and the empty-state layout appears below.
                if (!TextUtils.isEmpty(result)) {
                    JSONArray dataArray = new JSONArray(result);
                    for (int index = 0; index < dataArray.length(); index++) {
                        JSONObject jsonObject = dataArray.getJSONObject(index);
                        int dynamic_id = RegHelper.getJSONInt(jsonObject, "faxian_dynamic_id");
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
                        // Each nested array comes back as text and is re-parsed; a malformed array
                        // throws and is handled by the catch below.
                        JSONArray pic_list_jsonarray = new JSONArray(RegHelper.getJSONArrayText(jsonObject, "pic_list"));
                        List<String> pic_list = new ArrayList<String>();
                        for (int i = 0; i < pic_list_jsonarray.length(); i++) pic_list.add(pic_list_jsonarray.getString(i));
                        JSONArray function_jsonarray = new JSONArray(RegHelper.getJSONArrayText(jsonObject, "functionList"));
                        List<FunctionObject> functionList = new ArrayList<FunctionObject>();
                        for (int i = 0; i < function_jsonarray.length(); i++) {
                            JSONObject object = function_jsonarray.getJSONObject(i);
                            functionList.add(new FunctionObject(RegHelper.getJSONString(object, "pic_url"), RegHelper.getJSONString(object, "func")));
                        }
                        JSONArray commentList_jsonarray = new JSONArray(RegHelper.getJSONArrayText(jsonObject, "commentList"));
                        List<DynamicChildObject> commentList = new ArrayList<DynamicChildObject>();
                        for (int i = 0; i < commentList_jsonarray.length(); i++) {
                            JSONObject object = commentList_jsonarray.getJSONObject(i);
                            commentList.add(new DynamicChildObject(RegHelper.getJSONInt(object, "comment_id"),
                                    RegHelper.getJSONString(object, "nickname"),
                                    RegHelper.getJSONString(object, "picurl"),
                                    RegHelper.getJSONString(object, "create_time"),
                                    RegHelper.getJSONString(object, "content"),
                                    RegHelper.getJSONInt(object, "to_uid"),
                                    RegHelper.getJSONString(object, "to_name"),
                                    RegHelper.getJSONInt(object, "userid"),
                                    RegHelper.getJSONInt(object, "user_identification"),
                                    RegHelper.getJSONInt(object, "avatarLight")));
                        }

                        // Rows are appended in the order the server returned them, after any rows
                        // from earlier pages.
                        datalist.add(new DynamicGroupObject(dynamic_id, content, uid, avatarLight, nickname, picurl, pic_type, pic_list, functionList, share_num, comment_num, praise_num, is_praise, update_comment_num, create_time, user_identification, redirect_type, temple_id, type_name, commentList, dynamic_manage, is_stick, type_string));
                    }                    maxCount = dataArray.length();
                    // Passes the number of rows received in this page to the refresh layout.
                    refreshLayout.finishData(maxCount);
                }
            } catch (Exception e) {
                // A parse failure turns the state into -1, which skips the adapter update and page
                // commit below. The toast shows network_exception when result is null and
                // json_exception otherwise.
                e.printStackTrace();
                state = -1;
                Toast.makeText(baseActivity, getResources().getString(result == null ? R.string.network_exception : R.string.json_exception), Toast.LENGTH_SHORT).show();
            }
        }
        // The matching animation is finished whether the reply succeeded or failed.
        if (isRefresh) {
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }
        if (state == 0) {
            // The empty-state layout shows only after a successful reply that leaves the list
            // empty.
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText("哎呀，空空如也\n你可以试着逛一下别的页面啦！");
            // The adapter is built on the first successful reply; later replies hand it the same
            // list and notify it.
            if (mAdapter == null) {
                mAdapter = new GroupAdapter(LayoutInflater.from(baseActivity), datalist);
                listView.setAdapter(mAdapter);
            } else mAdapter.updateGroupData(datalist);
            // A refresh jumps the list back to its first row.
            if (isRefresh) listView.setSelectionAfterHeaderView();
            // curr_page advances only on success, so a failed load-more asks for the same page
            // again.
            curr_page = load_page;
        }
    }

    /**
     * Opens the post detail screen for a row, or the login screen when no user is signed in. The
     * detail screen receives the post id and fixed values 1 for templeType and dynamic_type.
     */
    public void setNextPage(DynamicGroupObject data) {
        if (appDefault.getUserData() == null) {
            startActivity(new Intent(baseActivity, LoginPage.class));
        } else {
            Intent detail = new Intent(baseActivity, DiscoverDynamicDetails.class);
            detail.putExtra("faxian_dynamic_id", data.dynamic_id);
            detail.putExtra("templeType", 1);
            detail.putExtra("dynamic_type", 1);
            startActivity(detail);
        }
    }

    /**
     * Binds each DynamicGroupObject to an item_love_home row. It reads from the groupList
     * reference it was given, so it sees changes to datalist once notifyDataSetChanged runs.
     */
    class GroupAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<DynamicGroupObject> groupList;
        private SparseBooleanArray mCollapsedStatus;

        public GroupAdapter(LayoutInflater inflater, List<DynamicGroupObject> groupList) {
            this.inflater = inflater;
            this.groupList = groupList;
            mCollapsedStatus = new SparseBooleanArray();
        }

        /**
         * Swaps the list reference and redraws; the fragment passes the same datalist each time.
         */
        public void updateGroupData(List<DynamicGroupObject> groupList) {
            this.groupList = groupList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return groupList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so each view is looked up again and overwritten with the
            // current row's values.
            convertView = (convertView == null) ? inflater.inflate(R.layout.item_love_home, null) : convertView;
            ImageView userImage = convertView.findViewById(R.id.userImage);
            TextView nameText = convertView.findViewById(R.id.nameText);
            TextView timesText = convertView.findViewById(R.id.timesText);
            TextView titleText = convertView.findViewById(R.id.titleText);
            TextView contextText = convertView.findViewById(R.id.contextText);
            ImageView statusImage = convertView.findViewById(R.id.statusImage);
            FrameLayout picFrame = convertView.findViewById(R.id.picFrame);
            WrapGridView picGridview = convertView.findViewById(R.id.picGridview);
            TextView progressText = convertView.findViewById(R.id.progressText);
            ProgressBar progressBar = convertView.findViewById(R.id.progressBar);
            FrameLayout amountFrame = convertView.findViewById(R.id.amountFrame);
            TextView totalText = convertView.findViewById(R.id.totalText);
            TextView currentText = convertView.findViewById(R.id.currentText);

            final DynamicGroupObject data = groupList.get(position);

            TCUtils.showCirclepicWithUrl(baseActivity, userImage, data.picurl, R.drawable.head_photo_default);
            nameText.setText(data.nickname);
            timesText.setText(data.create_time);
            // Title and body text are hidden when empty so an empty TextView takes no space.
            titleText.setVisibility(TextUtils.isEmpty(data.type_name) ? View.GONE : View.VISIBLE);
            titleText.setText(data.type_name);
            contextText.setVisibility(TextUtils.isEmpty(data.content) ? View.GONE : View.VISIBLE);
            contextText.setText(data.content);

            // Only rows with pic_type 0 show the picture frame, progress text, progress bar and
            // amount frame; other types hide all four.
            picFrame.setVisibility(data.pic_type==0 ? View.VISIBLE : View.GONE);
            progressText.setVisibility(data.pic_type==0 ? View.VISIBLE : View.GONE);
            progressBar.setVisibility(data.pic_type==0 ? View.VISIBLE : View.GONE);
            amountFrame.setVisibility(data.pic_type==0 ? View.VISIBLE : View.GONE);
            if(data.pic_type==0){
                // getMemberRole's result is used both as the visibility test (greater than 0) and
                // as the drawable resource shown.
                statusImage.setVisibility(RegHelper.getMemberRole(data.user_identification)>0 ? View.VISIBLE : View.GONE);
                if(RegHelper.getMemberRole(data.user_identification)>0) statusImage.setImageResource(RegHelper.getMemberRole(data.user_identification));
                // For these rows comment_num is shown as a percentage and as the progress value,
                // praise_num as the target amount and share_num as the amount raised.
                progressText.setText("已筹："+data.comment_num+"%");
                progressBar.setProgress(data.comment_num);
                totalText.setText("目标："+data.praise_num+"福币");
                currentText.setText("已筹："+data.share_num+"福币");
                // The grid shows only when there are pictures; each bind builds a new
                // DynamicImageAdapter, and tapping an image calls setItemPicClick with its index.
                picGridview.setVisibility(data.pic_list.size() > 0 ? View.VISIBLE : View.GONE);
                if(data.pic_list.size() > 0){
                    setPicViewShow(picGridview, data);
                    DynamicImageAdapter pgAdapter = new DynamicImageAdapter(baseActivity, data);
                    picGridview.setAdapter(pgAdapter);
                    pgAdapter.setOnConvertViewListener(new DynamicImageAdapter.OnConvertViewListener() {
                        @Override
                        public void onConvertView(DynamicGroupObject group, int index) {
                            setItemPicClick(group, index);
                        }
                    });
                }
            }

            // Avatar taps go to login when signed out; otherwise redirect_type 1 opens the temple
            // page with temple_id, 2 the anchor page and 3 the member page with uid. Any other
            // value does nothing.
            userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (appDefault.getUserData() == null) {
                        Intent login = new Intent(baseActivity, LoginPage.class);
                        startActivity(login);
                    } else if (data.redirect_type == 1) {
                        Intent temples = new Intent(baseActivity, BuddhismDeatilsPage.class);
                        temples.putExtra("tid", data.temple_id);
                        startActivity(temples);
                    } else if (data.redirect_type == 2) {
                        Intent anchor = new Intent(baseActivity, HomeAnchorPage.class);
                        anchor.putExtra("serverUserId", data.uid);
                        startActivity(anchor);
                    } else if (data.redirect_type == 3) {
                        Intent user = new Intent(baseActivity, HomeMemberPage.class);
                        user.putExtra("serverUserId", data.uid);
                        startActivity(user);
                    }
                }
            });
            // Tapping anywhere else on the row opens the detail screen through setNextPage.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setNextPage(data);
                }
            });
            return convertView;
        }
    }

    /**
     * Sets up a row's picture grid. Its touch listener opens the detail screen on ACTION_UP but
     * returns false, so the grid still handles the touch and an image tap can also reach the image
     * adapter. Two or four images use 2 columns at widthPixels * 466 / 750, e.g. 1080 * 466 / 750
     * = 671 px. One image uses 1 full-width column, and other counts use 3 columns.
     */
    private void setPicViewShow(WrapGridView gridView, final DynamicGroupObject data) {
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        setNextPage(data);
                        break;
                }
                return false;
            }
        });
        if (data.pic_list.size() == 2 || data.pic_list.size() == 4) {
            gridView.setNumColumns(2);
            gridView.setLayoutParams(new FrameLayout.LayoutParams(widthPixels * 466 / 750, FrameLayout.LayoutParams.WRAP_CONTENT));
        } else {
            gridView.setNumColumns(data.pic_list.size() != 1 ? 3 : 1);
            gridView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Built once in initViews and reused; each image tap replaces its data list before showing it.
     */
    ImageShowDialog imageDialog = null;

    /**
     * Asks for storage read and write access, then fills the dialog with every picture of the post
     * and opens it at the tapped index; a refusal only shows a toast.
     */
    private void setItemPicClick(final DynamicGroupObject data, final int imageIndex) {
        requestRuntimePermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionListener() {
            @Override
            public void onGranted() {
                List<ImageObject> list = new ArrayList<ImageObject>();
                for (int i = 0; i < data.pic_list.size(); i++)
                    list.add(new ImageObject(data.pic_list.get(i), false, true));
                imageDialog.setDataList(list, imageIndex, 0);
                imageDialog.show();
            }
            @Override
            public void onDenied(List<String> deniedPermission) {
                Toast.makeText(baseActivity, "请打开读写权限", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Receives the two actions registered in initViews, but onReceive contains no statements.
     */
    class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }





    /**
     * -------------------------------------------------------------------------------------------
     * -----------------------------------权限申请回调接口--------------------------------------------
     * -------------------------------------------------------------------------------------------
     */
    private PermissionListener mListener;
    /**
     * Keeps only the latest listener, so a second call before the first answer replaces it. Only
     * permissions not yet granted are requested, with request code 1. When all are already
     * granted, onGranted runs at once without a system prompt.
     */
    public void requestRuntimePermission(String[] permissions, PermissionListener listener) {
        mListener = listener;
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(baseActivity, permission) != PackageManager.PERMISSION_GRANTED)
                permissionList.add(permission);
        if (!permissionList.isEmpty()) {
            requestPermissions(permissionList.toArray(new String[permissionList.size()]), 1);
        } else {
            mListener.onGranted();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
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
                        if (mListener != null) mListener.onGranted();
                    } else {
                        if (mListener != null) mListener.onDenied(deniedPermissions);
                    }
                }
                break;
            default:
        }
    }
}
