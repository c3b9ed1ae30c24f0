/*
 * Shows a paged list of posts fetched for one user id, lets a signed-in viewer praise, share,
 * report or delete them, and opens detail, video, audio and sign-up pages from each row. Loading
 * runs from the refresh layout's callbacks into getDynamicList, whose posted request reports back
 * to onDynamicListResult. That method parses the JSON into DynamicGroupObject rows held in
 * datalist, which GroupAdapter renders by reference. Praise, delete, share and broadcast handlers
 * edit datalist in place and then call updateGroupData, so list and adapter must stay the same
 * object. A page result is accepted only if it is the first page or the one after the last
 * success, tracked through load_page and curr_page.
 */
package com.tellaro.buddhas.pages;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import com.tellaro.buddhas.dialog.IWillRejoiceDialog;
import com.tellaro.buddhas.dialog.ImageObject;
import com.tellaro.buddhas.dialog.ImageShowDialog;
import com.tellaro.buddhas.dialog.InheritDialog;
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
import com.tellaro.buddhas.widget.ScrollableHelper;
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
 * A fragment placed inside a scrollable container; getScrollableView hands that container listView
 * as the view it treats as scrollable.
 */
public class DynamicPartakeView extends ScrollAbleFragment implements ScrollableHelper.ScrollableContainer {

    /**
     * Stores the three ints in the arguments Bundle, and initVariables reads them back under the
     * same keys, so the key strings in both places must match. userId is stored under "ancthorid".
     * It later becomes both the list request's userid and the id that stops a row's avatar from
     * opening that same user's profile.
     */
    public static DynamicPartakeView newInstance(int comeType, int startType, int userId) {
        Bundle bundle = new Bundle();
        bundle.putInt("comeType", comeType);
        bundle.putInt("startType", startType);
        bundle.putInt("ancthorid", userId);
        DynamicPartakeView fragment = new DynamicPartakeView();
        fragment.setArguments(bundle);
        return fragment;
    }

    BaseBroadcastReceiver mReceiver = null;
    /**
     * Filled from the arguments in initVariables, and each stays 0 when its key is absent because
     * Bundle.getInt defaults to 0. startType 4 or 5 makes video and audio taps call
     * setLiveVideoClose(2) before opening the player.
     */
    int comeType = 0, startType = 0, ancthorid = 0;
    FragmentActivity baseActivity = null;
    App appDefault = null;
    /**
     * Screen width in pixels, replaced in onCreate. Layout sizes below are scaled from a
     * 750-unit-wide design with integer division, e.g. 1080 * 466 / 750 = 671 px.
     */
    int widthPixels = 1080;
    /**
     * Time of the last share or audio tap, shared by both handlers for a one-second debounce; 0
     * means there has been no tap yet.
     */
    long lastClick;
    LayoutInflater mInflater = null;
    /**
     * Lock held while a list request is started and while each of its results is applied, so the
     * page counters and datalist are never changed by both at once.
     */
    Object syncObject;
    int gongyang_id = -1;
    /**
     * Pages are 1-based. PAGE_FROM is the first page, and load_page and curr_page start at 0,
     * meaning nothing is loaded yet. load_page is the page of the request in flight, and curr_page
     * is the last page that loaded successfully, so load-more asks for curr_page + 1.
     */
    int PAGE_FROM = 1, load_page = PAGE_FROM - 1, curr_page = PAGE_FROM - 1;
    /**
     * When false, the next GroupAdapter.getView call skips rebinding the row body and only
     * refreshes counters and listeners, then sets the flag back to true. onPraiseResult clears it
     * just before notifying the adapter.
     */
    boolean isPraise = true;
    ImageShowDialog imageDialog = null;
    ReportDialog reportDialog = null;
    LoadingDialog loadDialog = null;
    IWillRejoiceDialog rejoiceDialog = null;
    TempleReleaseDialog releaseDialog = null;
    InheritDialog inheritDialog = null;
    SharePageDialog sharePageDialog = null;
    /**
     * Handle of the current list request; it is disposed before a new request starts and again in
     * onDestroy.
     */
    Disposable mDisposable;
    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    ImageView dataImage = null;
    LinearLayout networkLayout = null;
    ImageView networkImage = null;
    TextView networkText = null;
    TextView networkBttn = null;
    /**
     * A single list instance created in onCreate and shared with GroupAdapter. Handlers change it
     * in place rather than replacing it.
     */
    List<DynamicGroupObject> datalist = null;
    GroupAdapter mAdapter = null;

    /**
     * Builds the dialogs and the list once per fragment instance and registers the receiver on the
     * activity; onDestroy must balance that with unregisterReceiver. getActivity() must return
     * non-null here, because baseActivity is dereferenced at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseActivity = getActivity();
        appDefault = (App) baseActivity.getApplication();
        widthPixels = baseActivity.getResources().getDisplayMetrics().widthPixels;
        mInflater = LayoutInflater.from(baseActivity);
        syncObject = new Object();
        datalist = new ArrayList<>();
        imageDialog = new ImageShowDialog(baseActivity);
        reportDialog = new ReportDialog(baseActivity);
        loadDialog = new LoadingDialog(baseActivity);
        rejoiceDialog = new IWillRejoiceDialog(baseActivity);
        releaseDialog = new TempleReleaseDialog(baseActivity);
        inheritDialog = new InheritDialog(baseActivity);
        sharePageDialog = new SharePageDialog(baseActivity);
        mReceiver = new BaseBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.MESSAGE_UDERDATA_DYNAMIC_DATA);
        filter.addAction(App.MESSAGE_NEW_DYNAMIC_DATA);
        // Registered on the hosting activity, so update and new-post broadcasts reach this
        // fragment between onCreate and onDestroy.
        baseActivity.registerReceiver(mReceiver, filter);
    }

    /**
     * Reads the newInstance arguments; with no Bundle the three ids keep their value 0.
     */
    @Override
    public void initVariables(Bundle args) {
        if (args != null) {
            comeType = args.getInt("comeType");
            startType = args.getInt("startType");
            ancthorid = args.getInt("ancthorid");
        }
    }

    @Override
    public View getScrollableView() {
        return listView;
    }

    /**
     * Inflates the layout and wires the refresh layout to getDynamicList, where refresh asks for
     * page 1 and load-more asks for the next page. It then starts the first load before returning
     * the root view.
     */
    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dynamic_partake_view, container, false);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        listView = rootView.findViewById(R.id.listView);
        loadImage = rootView.findViewById(R.id.loadImage);
        dataLayout = rootView.findViewById(R.id.dataLayout);
        dataText = rootView.findViewById(R.id.dataText);
        dataImage = rootView.findViewById(R.id.dataImage);
        networkLayout = rootView.findViewById(R.id.networkLayout);
        networkImage = rootView.findViewById(R.id.networkImage);
        networkText = rootView.findViewById(R.id.networkText);
        networkBttn = rootView.findViewById(R.id.networkBttn);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getDynamicList(true);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getDynamicList(false);
            }
        });
        LoadingHView headerView = new LoadingHView(baseActivity);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);
        // Pull-down refresh is switched off, yet startRefresh is still used below, by the retry
        // button and by the new-post broadcast; onRefresh is what calls getDynamicList(true).
        refreshLayout.setEnableRefresh(false);
        LoadingView bottomView = new LoadingView(baseActivity);
        refreshLayout.setBottomView(bottomView);
        // Signed-out users go to LoginPage. Otherwise FindReleaseDynamicPage1 opens with the
        // chosen type id and name, a fixed typid of 0 and a category of 2.
        releaseDialog.setOnTempleReleaseListener(new TempleReleaseDialog.OnTempleReleaseListener() {
            @Override
            public void onItemListener(int typid, String name) {
                UserData user = appDefault.getUserData();
                if (user == null) {
                    Intent intent = new Intent(baseActivity, LoginPage.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(baseActivity, FindReleaseDynamicPage1.class);
                    intent.putExtra("id", typid);
                    intent.putExtra("name", name);
                    intent.putExtra("typid", 0);
                    intent.putExtra("category", 2);
                    startActivity(intent);
                }
            }
        });
        // The retry button on the offline banner restarts loading from page 1 through the refresh
        // layout.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshLayout.startRefresh();
            }
        });
        // The first load begins here, after every listener is set, so its result finds the refresh
        // layout and the list ready.
        refreshLayout.startRefresh();
        return rootView;
    }

    /**
     * Drops the receiver registered in onCreate and disposes any list request still in flight.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        baseActivity.unregisterReceiver(mReceiver);
        if (mDisposable != null) mDisposable.dispose();
    }

    /**
     * Starts one page request: refresh=true asks for PAGE_FROM, and false asks for curr_page + 1.
     * Offline, it shows the network banner and ends the pending refresh or load-more animation,
     * because no result callback will come to end it. Any earlier request is disposed first.
     */
    public void getDynamicList(final boolean refresh) {
        // Returns before touching any view when the fragment is detached, e.g. when a broadcast
        // triggers a refresh after the page has gone.
        if (baseActivity == null || !isAdded()) return;
        // The offline banner is set before each attempt, shown when there is no network and hidden
        // otherwise, without waiting for a result.
        networkLayout.setVisibility(RegHelper.isNetwork(baseActivity) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(baseActivity)) {
            if (refresh) refreshLayout.finishRefreshing();
            else refreshLayout.finishLoadmore();
            return;
        }
        synchronized (syncObject) {
            if (mDisposable != null) mDisposable.dispose();
            // Example: after pages 1 and 2 have loaded, curr_page is 2, so load-more asks for page
            // 3 while a refresh goes back to page 1. curr_page itself only moves in
            // onDynamicListResult, on success.
            load_page = refresh ? PAGE_FROM : curr_page + 1;
            JSONObject object = new JSONObject();
            UserData user = appDefault.getUserData();
            try {
                // The list is keyed by the user id from the arguments, not by the signed-in user,
                // and no token is sent.
                object.put("userid", ancthorid);
                object.put("page", load_page);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mDisposable = HttpRequest.getInstance()
                    .executePost(true, "/api.php?c=FaxianDynamic&a=relationDynamicList", object, new OnHttpResultListener() {
                        @Override
                        public void onHttpSuccess(int errcode, String errmsg, String errbody) {
                            // Each result is applied under the same lock as the request start, so
                            // the page counters and datalist change in a single order.
                            synchronized (syncObject) {
                                onDynamicListResult(errcode, errmsg, errbody, refresh);
                            }
                        }

                        @Override
                        public void onHttpFail(int errcode, String errmsg) {
                            synchronized (syncObject) {
                                onDynamicListResult(errcode, errmsg, null, refresh);
                            }
                        }
                    });
        }
    }

    /**
     * Applies one page result. With errcode 0 it parses each array element into a
     * DynamicGroupObject with its function buttons, media entries and comments. A refresh clears
     * datalist first, so page 1 replaces the rows rather than adding to them. Any exception turns
     * the result into errcode -1, with a network message when no body arrived and a JSON message
     * otherwise.
     */
    public void onDynamicListResult(int errcode, String errmsg, String errbody, boolean refresh) {
        // Results can arrive after the fragment is detached, and views are left alone in that
        // case.
        if (!isAdded() || getActivity() == null) return;
        // Accepts a first-page result or the page right after the last success. Example: with
        // curr_page 2, a result for page 3 is applied and a result for page 5 is ignored.
        if (load_page == PAGE_FROM || load_page == curr_page + 1) {
            try {
                if (errcode == 0) {
                    if (refresh) datalist.clear();
                    // An empty body with errcode 0 adds nothing and skips finishData, but the
                    // adapter and the empty-state view are still updated below.
                    if (!TextUtils.isEmpty(errbody)) {
                        JSONArray array = new JSONArray(errbody);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            int dynamic_id = RegHelper.getJSONInt(object, "faxian_dynamic_id");
                            String content = RegHelper.getJSONString(object, "content");
                            int uid = RegHelper.getJSONInt(object, "uid");
                            int avatarLight = RegHelper.getJSONInt(object, "avatarLight");
                            String nickname = RegHelper.getJSONString(object, "nickname");
                            String picurl = RegHelper.getJSONString(object, "picurl");
                            int pic_type = RegHelper.getJSONInt(object, "pic_type");
                            int share_num = RegHelper.getJSONInt(object, "share_num");
                            int comment_num = RegHelper.getJSONInt(object, "comment_num");
                            int praise_num = RegHelper.getJSONInt(object, "praise_num");
                            int is_praise = RegHelper.getJSONInt(object, "is_praise");
                            String create_time = RegHelper.getJSONString(object, "create_time");
                            int user_identification = RegHelper.getJSONInt(object, "user_identification");
                            int update_comment_num = RegHelper.getJSONInt(object, "update_comment_num");
                            int redirect_type = RegHelper.getJSONInt(object, "redirect_type");
                            String type_name = RegHelper.getJSONString(object, "type_name");
                            int temple_id = RegHelper.getJSONInt(object, "temple_id");
                            int dynamic_manage = RegHelper.getJSONInt(object, "dynamic_manage");
                            int is_stick = RegHelper.getJSONInt(object, "is_stick");
                            String type_string = RegHelper.getJSONString(object, "type_string");
                            //数组处理
                            JSONArray functionArray = new JSONArray(RegHelper.getJSONArrayText(object, "functionList"));
                            List<FunctionObject> functionList = new ArrayList<>();
                            for (int f = 0; f < functionArray.length(); f++) {
                                JSONObject fObj = functionArray.getJSONObject(f);
                                String pic_url = RegHelper.getJSONString(fObj, "pic_url");
                                String func = RegHelper.getJSONString(fObj, "func");
                                functionList.add(new FunctionObject(pic_url, func));
                            }

                            //数组处理
                            JSONArray picArray = new JSONArray(RegHelper.getJSONArrayText(object, "pic_list"));
                            List<String> pic_list = new ArrayList<>();
                            for (int p = 0; p < picArray.length(); p++) { pic_list.add(picArray.getString(p)); }

                            //数组处理
                            JSONArray commentArray = new JSONArray(RegHelper.getJSONArrayText(object, "commentList"));
                            List<DynamicChildObject> commentList = new ArrayList<>();
                            for (int c = 0; c < commentArray.length(); c++) {
                                JSONObject cmtObj = commentArray.getJSONObject(c);
                                int child_comment_id = RegHelper.getJSONInt(cmtObj, "comment_id");
                                String child_nickname = RegHelper.getJSONString(cmtObj, "nickname");
                                String child_picurl = RegHelper.getJSONString(cmtObj, "picurl");
                                String child_create_time = RegHelper.getJSONString(cmtObj, "create_time");
                                String child_content = RegHelper.getJSONString(cmtObj, "content");
                                int child_to_uid = RegHelper.getJSONInt(cmtObj, "to_uid");
                                String child_to_name = RegHelper.getJSONString(cmtObj, "to_name");
                                int child_userid = RegHelper.getJSONInt(cmtObj, "userid");
                                int child_user_identification = RegHelper.getJSONInt(cmtObj, "user_identification");
                                int child_avatarLight = RegHelper.getJSONInt(cmtObj, "avatarLight");
                                //创建子对象
                                DynamicChildObject cItm = new DynamicChildObject(child_comment_id, child_nickname, child_picurl, child_create_time, child_content, child_to_uid, child_to_name,
                                        child_userid, child_user_identification, child_avatarLight);
                                commentList.add(cItm);
                            }

                            //创建主对象
                            DynamicGroupObject ite = new DynamicGroupObject(dynamic_id, content, uid, avatarLight, nickname, picurl, pic_type, pic_list, functionList, share_num, comment_num,
                                    praise_num, is_praise, update_comment_num, create_time, user_identification, redirect_type, temple_id, type_name, commentList, dynamic_manage,
                                    is_stick, type_string);
                            datalist.add(ite);
                        }
                        // Reports the number of posts in the page just parsed to the refresh
                        // layout.
                        refreshLayout.finishData(array.length());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                errcode = -1;
                // Chooses network_exception when no body arrived and json_exception when a body
                // failed to parse.
                errmsg = baseActivity.getResources().getString(errbody == null ? R.string.network_exception : R.string.json_exception);
            }
            // Ends the matching animation for every accepted result, success or failure, so the
            // layout can take the next pull.
            if (refresh) refreshLayout.finishRefreshing();
            else refreshLayout.finishLoadmore();
            if (errcode == 0) {
                // The empty-state layout appears only after a successful load that leaves zero
                // rows in total.
                dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
                dataText.setText("暂无数据");
                dataText.setTextColor(getResources().getColor(R.color.color979797));
                // The adapter is created on the first successful load and reused after that. It
                // holds a reference to datalist, so updateGroupData(datalist) just triggers a
                // redraw.
                if (mAdapter == null) {
                    mAdapter = new GroupAdapter(LayoutInflater.from(baseActivity), datalist);
                    listView.setAdapter(mAdapter);
                } else mAdapter.updateGroupData(datalist);
                // Only a successful load advances the counter, so a failed load-more asks for the
                // same page again next time.
                curr_page = load_page;
            } else if (errcode == 2) {
                appDefault.setUserData(null);
            } else Toast.makeText(baseActivity, errmsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Renders one post per row from grouplist, which is the fragment's datalist. Row views are
     * reused through a ViewHolder, so every bind sets the visibility of each optional section
     * again and replaces every listener to capture the current item.
     */
    class GroupAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<DynamicGroupObject> grouplist;
        /**
         * The expanded or collapsed state of each row's text, keyed by position and passed to
         * ExpandableTextView. It is kept in the adapter because row views are reused for other
         * positions.
         */
        private SparseBooleanArray mCollapsedStatus;

        public GroupAdapter(LayoutInflater inflater, List<DynamicGroupObject> grouplist) {
            this.inflater = inflater;
            this.grouplist = grouplist;
            mCollapsedStatus = new SparseBooleanArray();
        }

        public void updateGroupData(List<DynamicGroupObject> grouplist) {
            this.grouplist = grouplist;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() { return grouplist.size(); }

        @Override
        public Object getItem(int i) { return null; }

        @Override
        public long getItemId(int i) { return 0; }

        @Override
        public View getView(final int position, View convertView, ViewGroup arg2) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_dynamic_partake, null);
                holder.headPortraitView = convertView.findViewById(R.id.headPortraitView);
                holder.titleText = convertView.findViewById(R.id.titleText);
                holder.gradeImage = convertView.findViewById(R.id.gradeImage);
                holder.stateText = convertView.findViewById(R.id.stateText);
                holder.statusText = convertView.findViewById(R.id.statusText);
                holder.reportText = convertView.findViewById(R.id.reportText);
                holder.menuWrapLayout = convertView.findViewById(R.id.menuWrapLayout);
                holder.expand_text_view = convertView.findViewById(R.id.expand_text_view);
                holder.picGridview = convertView.findViewById(R.id.picGridview);
                holder.videoCardView = convertView.findViewById(R.id.videoCardView);
                holder.videoCoverImage = convertView.findViewById(R.id.videoCoverImage);
                holder.audioFrame = convertView.findViewById(R.id.audioFrame);
                holder.audioCoverImage = convertView.findViewById(R.id.audioCoverImage);
                holder.audioTitleText = convertView.findViewById(R.id.audioTitleText);
                holder.audioDurationText = convertView.findViewById(R.id.audioDurationText);
                holder.audioPlayText = convertView.findViewById(R.id.audioPlayText);
                holder.timesText = convertView.findViewById(R.id.timesText);
                holder.shareLayout = convertView.findViewById(R.id.shareLayout);
                holder.shareNumText = convertView.findViewById(R.id.shareNumText);
                holder.praiseLayout = convertView.findViewById(R.id.praiseLayout);
                holder.praiseImage = convertView.findViewById(R.id.praiseImage);
                holder.praiseNumText = convertView.findViewById(R.id.praiseNumText);
                holder.commentLayout = convertView.findViewById(R.id.commentLayout);
                holder.commentNumText = convertView.findViewById(R.id.commentNumText);
                holder.newNumText = convertView.findViewById(R.id.newNumText);
                holder.commentView = convertView.findViewById(R.id.commentView);
                holder.wrapListview = convertView.findViewById(R.id.wrapListview);
                holder.childMText = convertView.findViewById(R.id.childMText);
                holder.bottomLayout = convertView.findViewById(R.id.bottomLayout);
                convertView.setTag(holder);
            } else { holder = (ViewHolder) convertView.getTag(); }
            // itm is final because every click listener below captures it. A reused row gets fresh
            // listeners on each bind, so a tap acts on the post now shown.
            final DynamicGroupObject itm = grouplist.get(position);
            // The full bind path. It is skipped once after a praise update (see isPraise), which
            // leaves the images and text as they were, while the counters below are refreshed on
            // every bind.
            if (isPraise) {
                holder.headPortraitView.setBackdropShow(false);
                holder.headPortraitView.setImageCover(itm.avatarLight == 1);
                TCUtils.showCirclepicWithUrl(baseActivity, holder.headPortraitView.userImage, itm.picurl, R.drawable.head_photo_default);
                holder.titleText.setText(itm.nickname);
                // getMemberRole's result serves both as the visibility test (greater than 0) and
                // as the drawable resource for the grade badge.
                holder.gradeImage.setVisibility(RegHelper.getMemberRole(itm.user_identification) > 0 ? View.VISIBLE : View.GONE);
                if (RegHelper.getMemberRole(itm.user_identification) > 0) { holder.gradeImage.setImageResource(RegHelper.getMemberRole(itm.user_identification)); }
                holder.stateText.setText(itm.type_string);
                holder.statusText.setText(itm.type_name);
                holder.expand_text_view.setVisibility(TextUtils.isEmpty(itm.content) ? View.GONE : View.VISIBLE);
                holder.expand_text_view.setText(itm.content, mCollapsedStatus, position);
                holder.timesText.setText(itm.create_time);
                // The function menu is rebuilt from functionList on each bind, and setStatusMenu
                // clears the old buttons first.
                holder.menuWrapLayout.setVisibility(itm.functionList.size() > 0 ? View.VISIBLE : View.GONE);
                if (itm.functionList.size() > 0) { setStatusMenu(holder.menuWrapLayout, itm); }
                // Picks the media section by pic_type: 0 for the image grid, 1 or 2 for the video
                // card and 3 for the audio frame; any other value hides all three. Each branch
                // then hides its own section again when pic_list is empty.
                holder.videoCardView.setVisibility(itm.pic_type == 1 || itm.pic_type == 2 ? View.VISIBLE : View.GONE);
                holder.audioFrame.setVisibility(itm.pic_type == 3 ? View.VISIBLE : View.GONE);
                holder.picGridview.setVisibility(itm.pic_type == 0 ? View.VISIBLE : View.GONE);
                if (itm.pic_type == 0) {
                    holder.picGridview.setVisibility(itm.pic_list.size() > 0 ? View.VISIBLE : View.GONE);
                    if (itm.pic_list.size() > 0) {
                        setPicViewShow(holder.picGridview, itm);
                        // A new image adapter is made on each bind, and its item tap opens the
                        // image viewer at that position through setItemPicClick.
                        DynamicImageAdapter adapter = new DynamicImageAdapter(baseActivity, itm);
                        holder.picGridview.setAdapter(adapter);
                        adapter.setOnConvertViewListener(new DynamicImageAdapter.OnConvertViewListener() {
                            @Override
                            public void onConvertView(DynamicGroupObject item, int position) { setItemPicClick(item, position); }
                        });
                    }
                } else if (itm.pic_type == 1 || itm.pic_type == 2) {
                    holder.videoCardView.setVisibility(itm.pic_list.size() > 0 ? View.VISIBLE : View.GONE);
                    if (itm.pic_list.size() > 0) { setVideoViewShow(holder.videoCoverImage, itm); }
                } else if (itm.pic_type == 3) {
                    holder.audioFrame.setVisibility(itm.pic_list.size() > 0 ? View.VISIBLE : View.GONE);
                    if (itm.pic_list.size() > 0) { setAudioViewShow(holder.audioCoverImage, holder.audioTitleText, holder.audioDurationText, holder.audioFrame, itm); }
                }
                holder.bottomLayout.setVisibility(itm.commentList.size() > 0 ? View.VISIBLE : View.GONE);
                // The comment preview adapter is rebuilt on each bind, while bottomLayout shows
                // only when the post has comments.
                DynamicChildAdapter adapter0 = new DynamicChildAdapter(baseActivity, null, 3, itm);
                holder.wrapListview.setAdapter(adapter0);
            } else { isPraise = true; }
            // These counters sit outside the isPraise check, so a praise update shows the new
            // state and count even on the bind that skips the body.
            holder.praiseImage.setSelected(itm.is_praise == 1 ? true : false);
            holder.shareNumText.setText("(" + itm.share_num + ")");
            holder.praiseNumText.setText("(" + itm.praise_num + ")");
            holder.commentNumText.setText("(" + itm.comment_num + ")");
            // The new-comment badge. onReceive sets update_comment_num to 0 on an update
            // broadcast, which hides it.
            holder.newNumText.setVisibility(itm.update_comment_num > 0 ? View.VISIBLE : View.GONE);
            holder.newNumText.setText(String.valueOf(itm.update_comment_num));
            // The more-comments link appears at four or more comments, e.g. three hides it and
            // four shows it.
            holder.childMText.setVisibility(itm.commentList.size() >= 4 ? View.VISIBLE : View.GONE);
            // Avatar tap: signed-out users go to LoginPage. redirect_type 1 opens the temple page,
            // while 2 and 3 open an anchor or member profile unless the author is the user this
            // list belongs to. Any other value does nothing.
            holder.headPortraitView.userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserData user = appDefault.getUserData();
                    if (user == null) {
                        Intent intent = new Intent(baseActivity, LoginPage.class);
                        startActivity(intent);
                    } else {
                        if (itm.redirect_type == 1) {
                            Intent intent = new Intent(baseActivity, BuddhismDeatilsPage.class);
                            intent.putExtra("tid", itm.temple_id);
                            startActivity(intent);
                        } else if (itm.redirect_type == 2) {
                            if (itm.uid != ancthorid) {
                                Intent intent = new Intent(baseActivity, HomeAnchorPage.class);
                                intent.putExtra("serverUserId", itm.uid);
                                startActivity(intent);
                            }
                        } else if (itm.redirect_type == 3) {
                            if (itm.uid != ancthorid) {
                                Intent intent = new Intent(baseActivity, HomeMemberPage.class);
                                intent.putExtra("serverUserId", itm.uid);
                                startActivity(intent);
                            }
                        }
                    }
                }
            });
            // Own posts get a delete action and other posts a report action. The same ownership
            // test runs again at click time, since sign-in can change between bind and tap.
            holder.reportText.setText(appDefault.getUserData() != null && itm.uid == appDefault.getUserData().getUserid() ? "删除" : "举报");
            holder.reportText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.onUmengEvent(baseActivity, "buddhist_exchange_report");
                    onUmentEvent("report_enter");
                    UserData user = appDefault.getUserData();
                    if (user == null) {
                        Intent intent = new Intent(baseActivity, LoginPage.class);
                        startActivity(intent);
                    } else if (itm.uid == user.getUserid()) {
                        inheritDialog.setSingleButton(false);
                        inheritDialog.setCloseButton(true);
                        inheritDialog.setMessage("是否确认删除此动态？");
                        inheritDialog.setPositiveClick("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                getDelDyNamic(itm);
                                dialogInterface.dismiss();
                            }
                        });
                        inheritDialog.setNegativeClick("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) { dialogInterface.dismiss(); }
                        });
                        inheritDialog.show();

                    }else {
                        // Reports this post's id, with 0 as the second argument.
                        reportDialog.setReporteData(itm.dynamic_id, 0);
                        reportDialog.show();
                    }
                }
            });
            // Taps on a comment preview, the more link, the body text, the comment button and the
            // row itself all open the same detail page through setNextPage.
            holder.wrapListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) { setNextPage(itm); }
            });
            holder.shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onUmentEvent("share");
                    // A tap passes only when it is the first one or comes more than 1000 ms after
                    // the previous tap, and lastClick updates on every tap, even an ignored one.
                    // Example: with taps at T, T+600 and T+1500, the first opens the dialog. The
                    // second is 600 ms after the first and the third 900 ms after the second, so
                    // both are ignored.
                    if (0 == lastClick || (System.currentTimeMillis() - lastClick) > 1000) {
                        // The listener is replaced each time the dialog opens, so it captures the
                        // tapped post. Choosing a platform starts the first phase of getShareInfo,
                        // with shareSuccess false and type 0.
                        sharePageDialog.setOnItemPageShareListener(new SharePageDialog.OnItemPageShareListener() {
                            @Override
                            public void onItemShareListener(SHARE_MEDIA media) { getShareInfo(false, media, itm, 0); }
                        });
                        sharePageDialog.show();
                    }
                    lastClick = System.currentTimeMillis();
                }
            });
            holder.praiseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onUmentEvent("fabulous");
                    UserData user = appDefault.getUserData();
                    if (user == null) {
                        Intent intent = new Intent(baseActivity, LoginPage.class);
                        startActivity(intent);
                    } else {
                        // Praise is sent only for signed-in users. setPraiseData itself would send
                        // empty credentials for a null user, but this check keeps that case from
                        // being reached from here.
                        setPraiseData(itm);
                    }
                }
            });
            holder.commentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onUmentEvent("comment");
                    setNextPage(itm);
                }
            });
            holder.childMText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { setNextPage(itm); }
            });
            holder.expand_text_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { setNextPage(itm); }
            });
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { setNextPage(itm); }
            });
            return convertView;
        }

        private class ViewHolder {
            HeadPortraitView headPortraitView;
            TextView titleText, stateText, statusText, reportText, shareNumText, praiseNumText, commentNumText, timesText, newNumText, audioTitleText, audioPlayText, audioDurationText, childMText;
            ExpandableTextView expand_text_view;
            WrapGridView picGridview;
            LinearLayout shareLayout, praiseLayout, commentLayout, bottomLayout;
            ImageView gradeImage, praiseImage, videoCoverImage, audioCoverImage;
            WrapLinearLayout menuWrapLayout;
            CardView videoCardView;
            FrameLayout audioFrame;
            View commentView;
            WrapListView wrapListview;
        }
    }

    //设置多图显示
    private void setPicViewShow(WrapGridView wrapGridView, final DynamicGroupObject data) {
        wrapGridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_UP) { setNextPage(data); }
                return false;
            }
        });
        if (data.pic_list.size() == 2 || data.pic_list.size() == 4) {
            wrapGridView.setNumColumns(2);
            wrapGridView.setLayoutParams(new LinearLayout.LayoutParams(widthPixels * 466 / 750, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            wrapGridView.setNumColumns(data.pic_list.size() == 1 ? 1 : 3);
            wrapGridView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    //设置图集内容点击
    private void setItemPicClick(final DynamicGroupObject data, final int position) {
        requestRuntimePermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionListener() {
            @Override
            public void onGranted() {
                List<ImageObject> list = new ArrayList<>();
                for (int i = 0; i < data.pic_list.size(); i++) { list.add(new ImageObject(data.pic_list.get(i), false,true)); }
                imageDialog.setDataList(list, position, 0);
                imageDialog.show();
            }

            @Override
            public void onDenied(List<String> deniedPermission) { Toast.makeText(baseActivity, "请打开读写权限", Toast.LENGTH_SHORT).show(); }
        });
    }


    //查看视频内容
    private void setVideoViewShow(ImageView coverImage, DynamicGroupObject data) {
        String video_url = "", video_cover_url = "";
        for (int i = 0; i < data.pic_list.size(); i++) {
            if (i == 0) {
                video_url = data.pic_list.get(i);
            } else if (i == 1) {
                video_cover_url = data.pic_list.get(i);
            }
        }
        coverImage.setLayoutParams(new FrameLayout.LayoutParams(widthPixels * 464 / 750, widthPixels * 348 / 750));
        TCUtils.showSquarepicWithUrl(baseActivity, coverImage, video_cover_url, R.drawable.tencent_video_base_picture);
        final Intent intent = new Intent(baseActivity, SimpleVideoPage.class);
        intent.putExtra("video_url", video_url);
        intent.putExtra("video_cover_url", video_cover_url);
        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For startType 4 or 5, setLiveVideoClose(2) is called on the app object before
                // the video page opens.
                if (startType == 4 || startType == 5) { appDefault.setLiveVideoClose(2); }
                startActivity(intent);
            }
        });
    }

    //设置音频内容
    private void setAudioViewShow(ImageView coverImage, TextView titleText, TextView timeText, FrameLayout audioFrame, DynamicGroupObject data) {
        String content = data.content, pic_url = "", audio_text = "", audio_time = "", audio_url = "";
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
        TCUtils.showSquarepicWithUrl(baseActivity, coverImage, pic_url, R.drawable.tencent_video_base_picture);
        titleText.setText(audio_text);
        timeText.setText(audio_time);
        final Intent intent = new Intent(baseActivity, WavePlayActivity.class);
        intent.putExtra("pic_url", pic_url);
        intent.putExtra("audio_url", audio_url);
        intent.putExtra("audio_text", audio_text);
        intent.putExtra("audio_time", audio_time);
        intent.putExtra("audio_content", data.content);
        intent.putExtra("dynamic_id", data.dynamic_id);
        intent.putExtra("audio_type", 1);
        audioFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This shares lastClick, and so the one-second debounce, with the share button in
                // every row.
                if (0 == lastClick || (System.currentTimeMillis() - lastClick) > 1000) {
                    if (startType == 4 || startType == 5) { appDefault.setLiveVideoClose(2); }
                    startActivity(intent);
                }
                lastClick = System.currentTimeMillis();
            }
        });
    }

    //点击进入下一页
    public void setNextPage(DynamicGroupObject data){
        UserData user = appDefault.getUserData();
        if (user == null) {
            Intent intent = new Intent(baseActivity, LoginPage.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(baseActivity, DiscoverDynamicDetails.class);
            intent.putExtra("faxian_dynamic_id", data.dynamic_id);
            intent.putExtra("templeType", 0);
            startActivity(intent);
        }
    }

    //设置隨喜和報名功能
    private void setStatusMenu(WrapLinearLayout wrapLinearLayout, DynamicGroupObject groupData) {
        wrapLinearLayout.removeAllViews();
        LinearLayout.LayoutParams LP = new LinearLayout.LayoutParams(widthPixels * 126 / 750, widthPixels * 48 / 750);
        for (int i = 0; i < groupData.functionList.size(); i++) {
            final FunctionObject data = groupData.functionList.get(i);
            ImageView imageView = new ImageView(baseActivity);
            imageView.setLayoutParams(LP);
            TCUtils.showSquarepicWithUrl(baseActivity, imageView, data.pic_url, R.drawable.item_base_transparent);
            wrapLinearLayout.addView(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserData user = appDefault.getUserData();
                    if (user == null) {
                        Intent intent = new Intent(baseActivity, LoginPage.class);
                        startActivity(intent);
                    } else {
                        if (data.func.equals("suixiAction")) {
                            onUmentEvent("rejoice");
                            WhetherOrNotGongYang(groupData.temple_id, groupData.dynamic_id);
                        } else if (data.func.equals("applyAction")) {
                            onUmentEvent("sign_up");
                            Intent intent = new Intent(baseActivity, IWantSignPage.class);
                            intent.putExtra("faxian_dynamic_id", groupData.dynamic_id);
                            intent.putExtra("temple_id", groupData.temple_id);
                            startActivity(intent);
                        }
                    }
                }
            });
        }
    }

    //判断是否可以随喜功能
    private void WhetherOrNotGongYang(final int temple_id, final int dynamic_id) {
        if (!RegHelper.isNetwork(baseActivity)) {
            Toast.makeText(baseActivity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        JSONObject object = new JSONObject();
        UserData user = appDefault.getUserData();
        try {
            object.put("userid", user.getUserid());
            object.put("token", user.getToken());
            object.put("temple_id", temple_id);
            object.put("type", 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance()
                .executePost(false, "/api.php?c=Faxian&a=isCanGongyang", object, new OnHttpResultListener() {
                    @Override
                    public void onHttpSuccess(int errcode, String errmsg, String errbody) {
                        onWhetherResult(errcode, errmsg, errbody, temple_id, dynamic_id);
                    }

                    @Override
                    public void onHttpFail(int errcode, String errmsg) {
                        onWhetherResult(errcode, errmsg, null, temple_id, dynamic_id);
                    }
                });
    }


    /**
     * errcode 0 opens the rejoice dialog for this temple and post, with setInputRange(1, 0).
     * errcode 2 clears the user, opens LoginPage and shows the server message, and any other code
     * only shows the message. The body is not read.
     */
    private void onWhetherResult(int errcode, String errmsg, String errbody, int temple_id, int dynamic_id) {
        loadDialog.dismiss();
        if (errcode == 0) {
            rejoiceDialog.setInputRange(1, 0);
            rejoiceDialog.setRejoiceData(temple_id, dynamic_id);
            rejoiceDialog.show();
        } else if (errcode == 2) {
            appDefault.setUserData(null);
            Intent intent = new Intent(baseActivity, LoginPage.class);
            startActivity(intent);
            Toast.makeText(baseActivity, errmsg, Toast.LENGTH_SHORT).show();
        } else Toast.makeText(baseActivity, errmsg, Toast.LENGTH_SHORT).show();
    }

    //设置点赞数据
    public void setPraiseData(final DynamicGroupObject data) {
        loadDialog.show();
        JSONObject object = new JSONObject();
        UserData user = appDefault.getUserData();
        try {
            object.put("userid", user == null ? "" : user.getUserid());
            object.put("token", user == null ? "" : user.getToken());
            object.put("faxian_dynamic_id", data.dynamic_id);
            object.put("praise", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance()
                .executePost(false, "/api.php?c=FaxianDynamic&a=praiseDynamic", object, new OnHttpResultListener() {
                    @Override
                    public void onHttpSuccess(int errcode, String errmsg, String errbody) {
                        onPraiseResult(errcode, errmsg, errbody, data);
                    }

                    @Override
                    public void onHttpFail(int errcode, String errmsg) {
                        onPraiseResult(errcode, errmsg, null, data);
                    }
                });
    }

    /**
     * On success it reads the new total from "num", which stays 0 when the body is empty. It then
     * flips is_praise on every row with this id and sets their praise_num. isPraise is cleared
     * before updateGroupData, so the next bind only refreshes counters. data is normally the row
     * object itself, so its is_praise is already flipped when the toast is chosen: 0 shows the
     * fixed already-praised text and 1 shows the server message.
     */
    public void onPraiseResult(int errcode, String errmsg, String errbody, DynamicGroupObject data) {
        loadDialog.dismiss();
        int praiseNums = 0;
        try {
            if (errcode == 0) {
                if (!TextUtils.isEmpty(errbody)) {
                    JSONObject object = new JSONObject(errbody);
                    praiseNums = RegHelper.getJSONInt(object, "num");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            errcode = -1;
            errmsg = baseActivity.getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
        }
        if (errcode == 0) {
            isPraise = false;
            for (DynamicGroupObject itm : datalist) {
                if (itm.dynamic_id == data.dynamic_id) {
                    itm.is_praise = itm.is_praise == 0 ? 1 : 0;
                    itm.praise_num = praiseNums;
                }
            }
            mAdapter.updateGroupData(datalist);
            if (data.is_praise == 0) {
                Toast.makeText(baseActivity, "您已赞过该动态", Toast.LENGTH_SHORT).show();
            } else if (data.is_praise == 1) {
                Toast.makeText(baseActivity, errmsg, Toast.LENGTH_SHORT).show();
            }
        } else if (errcode == 2) {
            appDefault.setUserData(null);
            Intent intent = new Intent(baseActivity, LoginPage.class);
            startActivity(intent);
            Toast.makeText(baseActivity, errmsg, Toast.LENGTH_SHORT).show();
        } else Toast.makeText(baseActivity, errmsg, Toast.LENGTH_SHORT).show();
    }

    //删除动态
    private void getDelDyNamic(DynamicGroupObject data) {
        if (!RegHelper.isNetwork(baseActivity)) {
            Toast.makeText(baseActivity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        loadDialog.setLoadingMsg("删除中...");
        loadDialog.show();
        JSONObject object = new JSONObject();
        UserData user = appDefault.getUserData();
        try {
            object.put("userid", user == null ? "" : user.getUserid());
            object.put("token", user == null ? "" : user.getToken());
            object.put("faxian_dynamic_id", data.dynamic_id);
            object.put("type", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance()
                .executePost(true, "/api.php?c=FaxianDynamic&a=deleteDynamic", object, new OnHttpResultListener() {
                    @Override
                    public void onHttpSuccess(int errcode, String errmsg, String errbody) {
                        onDeleteResult(errcode, errmsg, errbody, data);
                    }

                    @Override
                    public void onHttpFail(int errcode, String errmsg) {
                        onDeleteResult(errcode, errmsg, null, data);
                    }
                });
    }

    /**
     * On success it shows the server message, removes every row with the deleted id, redraws, and
     * calls DynamicUtils.setUpdateCommentList with 1, the same updateType value the receiver
     * treats as a deletion. A post id of 0 or an empty list skips both the removal and that call.
     */
    private void onDeleteResult(int errcode, String errmsg, String errbody, DynamicGroupObject data) {
        loadDialog.dismiss();
        if (errcode == 0) {
            Toast.makeText(baseActivity, errmsg, Toast.LENGTH_SHORT).show();
            if (data.dynamic_id != 0 && datalist != null && datalist.size() > 0) {
                // Walks from the end so that each removal does not shift the rows still to be
                // checked.
                for (int i = datalist.size() - 1; i >= 0; i--) {
                    DynamicGroupObject item = datalist.get(i);
                    if (data.dynamic_id == item.dynamic_id) { datalist.remove(item); }
                }
                mAdapter.updateGroupData(datalist);
                DynamicUtils.setUpdateCommentList(appDefault, 1, data);
            }
        } else if (errcode == 2) {
            appDefault.setUserData(null);
            Intent intent = new Intent(baseActivity, LoginPage.class);
            startActivity(intent);
            Toast.makeText(baseActivity, errmsg, Toast.LENGTH_SHORT).show();
        } else Toast.makeText(baseActivity, errmsg, Toast.LENGTH_SHORT).show();
    }

    //分享所需数据
    private void getShareInfo(final boolean shareSuccess, final SHARE_MEDIA shareMeidia, DynamicGroupObject ite, final int type) {
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        shareData = ite;
        statusType = type;
        UserData user = appDefault.getUserData();
        JSONObject object = new JSONObject();
        try {
            object.put("userid", user == null ? "" : user.getUserid());
            object.put("ancthorid", ancthorid);
            object.put("type", type == 0 ? 16 : 21);
            object.put("dynamic_id", type == 0 ? ite.dynamic_id : gongyang_id);
            object.put("file_id", "");
            object.put("is_success", shareSuccess ? 1 : 0);
            object.put("shareto", RegHelper.getShareMeidia(shareMeidia));
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance()
                .executePost(appDefault, true, "/api.php?c=Share&a=fenxiang", object, 60, new OnHttpResultListener() {
                    @Override
                    public void onHttpSuccess(int errcode, String errmsg, String errbody) {
                        onShareResult(errcode, errmsg, errbody, shareSuccess, shareMeidia, type);
                    }

                    @Override
                    public void onHttpFail(int errcode, String errmsg) {
                        onShareResult(errcode, errmsg, null, shareSuccess, shareMeidia, type);
                    }
                });
    }

    /**
     * Phase one builds a web share from the returned fields, with the icon as thumbnail, and hands
     * it to ShareAction with umShareListener as the callback. Phase two sets share_num from "num"
     * on rows matching shareData, for type 0 only. A null body with errcode 0 makes the JSONObject
     * constructor throw, which then shows the network message.
     */
    private void onShareResult(int errcode, String errmsg, String errbody, boolean shareSuccess, SHARE_MEDIA shareMeidia, int type) {
        loadDialog.dismiss();
        int shareNums = 0;
        String share_icon = "";
        try {
            if (errcode == 0) {
                JSONObject object = new JSONObject(errbody);
                if (shareSuccess) {
                    shareNums = RegHelper.getJSONInt(object, "num");
                } else {
                    mShareTitle = RegHelper.getJSONString(object, "title");
                    mShareDescription = RegHelper.getJSONString(object, "description");
                    share_icon = RegHelper.getJSONString(object, "icon");
                    mShareUrl = RegHelper.getJSONString(object, "weburl");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            errcode = -1;
            errmsg = baseActivity.getResources().getString(errbody == null ? R.string.network_exception : R.string.json_exception);
        }
        if (errcode == 0) {
            if (!shareSuccess) {
                mShareImage = new UMImage(baseActivity, share_icon);
                UMWeb web = new UMWeb(mShareUrl);
                web.setTitle(mShareTitle);//标题
                web.setThumb(mShareImage);  //缩略图
                web.setDescription(mShareDescription);//描述
                new ShareAction(baseActivity).withText(mShareTitle).withMedia(mShareImage).withMedia(web).setPlatform(shareMeidia).setCallback(umShareListener).share();
            } else {
                if (type == 0 && shareData != null) {
                    for (DynamicGroupObject itm : datalist) {
                        if (itm.dynamic_id == shareData.dynamic_id) { itm.share_num = shareNums; }
                    }
                    mAdapter.updateGroupData(datalist);
                }
            }
        } else Toast.makeText(baseActivity, errmsg, Toast.LENGTH_SHORT).show();
    }

    private DynamicGroupObject shareData;
    private int statusType;

    /**
     * Callback for the share library. onResult is the only place that starts the second phase of
     * getShareInfo, using the stored shareData and statusType; errors and cancels only show a
     * toast.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(baseActivity, " 分享成功", Toast.LENGTH_SHORT).show();
            getShareInfo(true, platform, shareData, statusType);
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(baseActivity, t != null ? " 分享失败啦\n" + t.getMessage() : " 分享失败啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(baseActivity, " 分享取消了", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }
    };
    private String mShareTitle = "", mShareDescription = "", mShareUrl = "";
    private UMImage mShareImage = null;

    /**
     * Passes activity results on to UMShareAPI, so shares that return through an activity result
     * can finish and reach umShareListener.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(baseActivity).onActivityResult(requestCode, resultCode, data);
        LogUtils.d("result", "onActivityResult");
    }

    /**
     * Only the latest listener is kept, so a second request made before the first one answers
     * takes over its callbacks.
     */
    private PermissionListener mListener;

    /**
     * Requests only the permissions not yet granted, with request code 1. When all of them are
     * already held, the listener's onGranted runs at once, inside this call.
     */
    public void requestRuntimePermission(String[] permissions, PermissionListener listener) {
        mListener = listener;
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(baseActivity, permission) != PackageManager.PERMISSION_GRANTED) { permissionList.add(permission); }
        }
        if (!permissionList.isEmpty()) {
            requestPermissions(permissionList.toArray(new String[permissionList.size()]), 1);
        } else mListener.onGranted();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Matches request code 1 from requestRuntimePermission. An empty grantResults array, as
        // when the request is interrupted, calls neither callback. Otherwise a single denial is
        // enough to call onDenied, with every denied name.
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                List<String> deniedPermission = new ArrayList<>();
                for (int i = 0; i < grantResults.length; i++) {
                    int result = grantResults[i];
                    String permission = permissions[i];
                    if (result != PackageManager.PERMISSION_GRANTED) { deniedPermission.add(permission); }
                }
                if (deniedPermission.isEmpty()) {
                    if (mListener != null) { mListener.onGranted(); }
                } else {
                    if (mListener != null) { mListener.onDenied(deniedPermission); }
                }
            }
        }
    }

    /**
     * Sends an analytics event named "buddhist_exchange_" plus the operation, e.g. "share" gives
     * "buddhist_exchange_share", with a fixed title attribute.
     */
    public void onUmentEvent(String operation) { AppUtils.onUmengEvent(baseActivity, "buddhist_exchange_" + operation, "title", "全部"); }

    /**
     * Keeps the rows in step with broadcasts. MESSAGE_NEW_DYNAMIC_DATA starts a refresh.
     * MESSAGE_UDERDATA_DYNAMIC_DATA carries faxian_dynamic_id and updateType: 1 removes matching
     * rows, and any other value copies counts, praise state and comments from the "dynamicJson"
     * extra into matching rows.
     */
    class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            if (intent.getAction().equals(App.MESSAGE_NEW_DYNAMIC_DATA)) { refreshLayout.startRefresh(); }
            if (intent.getAction().equals(App.MESSAGE_UDERDATA_DYNAMIC_DATA)) {
                int dynamic_id = intent.getExtras().getInt("faxian_dynamic_id");
                int type = intent.getExtras().getInt("updateType");
                if (type == 1) { //删除
                    for (int i = datalist.size() - 1; i >= 0; i--) {
                        DynamicGroupObject ite = datalist.get(i);
                        if (ite.dynamic_id == dynamic_id) { datalist.remove(ite); }
                    }
                    // The adapter does not exist until a load has succeeded, so the redraw is
                    // skipped then, though datalist still changes.
                    if (mAdapter != null) { mAdapter.updateGroupData(datalist); }
                } else { //更新
                    // Every field is parsed before any row changes, so a malformed dynamicJson
                    // throws before the loop and leaves all rows as they were.
                    try {
                        JSONObject object = new JSONObject(intent.getExtras().getString("dynamicJson"));
                        int share_num = RegHelper.getJSONInt(object, "shareNums");
                        int praise_num = RegHelper.getJSONInt(object, "praiseNums");
                        int is_praise = RegHelper.getJSONInt(object, "praiseState");
                        int comment_num = RegHelper.getJSONInt(object, "commentNums");
                        List<DynamicChildObject> commentList = DynamicUtils.getUpdateCommentList(object);
                        for (DynamicGroupObject itm : datalist) {
                            if (itm.dynamic_id == dynamic_id) {
                                itm.share_num = share_num;
                                itm.praise_num = praise_num;
                                itm.is_praise = is_praise;
                                itm.comment_num = comment_num;
                                // Clears the new-comment badge count for each updated row.
                                itm.update_comment_num = 0;
                                itm.commentList = commentList;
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
     * Loading starts from initViews rather than here.
     */
    @Override
    protected void initData() {

    }
}
