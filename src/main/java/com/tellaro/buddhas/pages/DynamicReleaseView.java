/*
 * Shows a paged, refreshable list of posts for the account id in ancthorid, fetched from the
 * server into datalist and drawn by GroupAdapter. The refresh layout's listener calls
 * getADynamicList, which builds the request under syncObject; the callback hands the JSON to
 * onDynamicListResult, which parses it into DynamicGroupObject entries and advances curr_page. Row
 * buttons start praise, delete and share requests, and each has a matching on...Result method that
 * edits datalist in place and calls updateGroupData. A broadcast receiver registered in onCreate
 * and removed in onDestroy reloads the list or patches one entry when other screens change a post.
 * Tapping a picture first goes through the runtime permission helper at the end.
 */
package com.tellaro.buddhas.pages;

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
import com.tellaro.buddhas.widget.ScrollableHelper;
import com.tellaro.buddhas.widget.WrapGridView;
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
 * Fragment that also acts as a scroll container: getScrollableView hands the outer scroll helper
 * the post list, so it is null until initViews has run.
 */
public class DynamicReleaseView extends ScrollAbleFragment implements  ScrollableHelper.ScrollableContainer {
    FragmentActivity baseActivity = null;
    App appDefault = null;
    /**
     * Replaced by the real screen width in onCreate; picture and video sizes are fractions of it
     * over 750.
     */
    int widthPixels = 1080;
    LayoutInflater mInflater = null;

    /**
     * Time of the last share or audio tap, shared by both buttons. A tap within 1000 ms of the
     * previous one is ignored, and ignored taps still reset this value.
     */
    long lastClick;
    /**
     * Sent as the share request's dynamic_id only when the share type is not 0; the share dialog
     * path passes type 0.
     */
    int gongyang_id = -1;
    BaseBroadcastReceiver mReceiver = null;
    /**
     * Listener of the pending permission request, used by onRequestPermissionsResult.
     */
    private PermissionListener mListener;

    /**
     * Server pages are numbered from 1; load_page and curr_page start at 0, which means no page
     * has been applied yet.
     */
    int PAGE_FROM = 1;
    /**
     * Page number of the most recent list request.
     */
    int load_page = PAGE_FROM - 1;
    /**
     * Last page whose result was applied to datalist; the next load-more asks for this plus one.
     */
    int curr_page = PAGE_FROM - 1;
    int PAGE_SIZE = 10;
    /**
     * When false, the next getView call skips rebinding a row's text, media and comments and sets
     * the flag back to true. Only that one call is affected; later rows bind fully.
     */
    boolean isPraise = true;

    ImageShowDialog imageDialog = null;//查看图片
    ReportDialog reportDialog = null;//举报
    LoadingDialog loadDialog = null;// 通用Dialog
    IWillRejoiceDialog rejoiceDialog = null; // 立即舍取悦模板
    TempleReleaseDialog releaseDialog = null; // 发布
    InheritDialog inheritDialog = null;// 通用
    SharePageDialog sharePageDialog = null; // 分享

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
     * Backing list of the page. GroupAdapter holds this same list, so edits made here show up on
     * the next notifyDataSetChanged.
     */
    List<DynamicGroupObject> datalist = null;
    GroupAdapter mAdapter = null;
    /**
     * Lock held while a list request starts and while its result is applied, so the two never
     * interleave.
     */
    Object syncObject;
    /**
     * Handle of the list request in flight; disposed before a new request starts and in onDestroy.
     */
    Disposable mDisposable;

    /**
     * When 1, each successful list load broadcasts the number of posts loaded.
     */
    int comeType = 0;
    /**
     * Values 4 and 5 make the audio and video openers call setLiveVideoClose(2) before leaving.
     */
    int startType = 0;
    /**
     * Sent with every list request, and compared with the logged-in user id to decide whether the
     * posting header is shown.
     */
    int ancthorid = 0;//动态主播的id

    /**
     * Created once by addHeaderView and then reused, so the header is added to the list at most
     * once.
     */
    View headerView = null;
    LinearLayout releaseFrame = null;
    ImageView releaseImage = null;


    /**
     * Stores the three values under the keys that initVariables reads back.
     */
    public static DynamicReleaseView newInstance(int come, int start, int anchorId) {
        DynamicReleaseView fragment = new DynamicReleaseView();
        Bundle bundle = new Bundle();
        bundle.putInt("comeType", come);
        bundle.putInt("startType", start);
        bundle.putInt("ancthorid", anchorId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds every dialog here because initViews sets a listener on releaseDialog, so that dialog
     * must already exist. The receiver registered at the end is unregistered in onDestroy.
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
        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction(App.MESSAGE_UDERDATA_DYNAMIC_DATA);
        receiverFilter.addAction(App.MESSAGE_NEW_DYNAMIC_DATA);
        baseActivity.registerReceiver(mReceiver, receiverFilter);
    }

    @Override
    public void initVariables(Bundle savedInstanceState) {
        // ScrollAbleFragment.onCreate passes the arguments that newInstance set. Without them, all
        // three stay 0.
        if (savedInstanceState != null) {
            comeType = savedInstanceState.getInt("comeType");
            startType = savedInstanceState.getInt("startType");
            ancthorid = savedInstanceState.getInt("ancthorid");
        }
    }

    @Override
    public View getScrollableView() {
        return listView;
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching; the base fragment places the returned view.
        View view = inflater.inflate(R.layout.dynamic_release_view, container, false);

        refreshLayout = (TwinklingRefreshLayout) view.findViewById(R.id.refreshLayout);
        listView = (ListView) view.findViewById(R.id.listView);
        loadImage = (ImageView) view.findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) view.findViewById(R.id.dataLayout);
        dataText = (TextView) view.findViewById(R.id.dataText);
        dataImage = (ImageView) view.findViewById(R.id.dataImage);
        // Replaces the layout params so the empty-state panel starts below both bars: its top
        // margin is the header-bar height plus the footer-bar height.
        FrameLayout.LayoutParams dataParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        dataParams.topMargin = getResources().getDimensionPixelSize(R.dimen.headbar_item_height) + getResources().getDimensionPixelSize(R.dimen.footbar_base_height);
        dataLayout.setLayoutParams(dataParams);

        networkLayout = (LinearLayout) view.findViewById(R.id.networkLayout);
        networkImage = (ImageView) view.findViewById(R.id.networkImage);
        networkText = (TextView) view.findViewById(R.id.networkText);
        networkBttn = (TextView) view.findViewById(R.id.networkBttn);

        // A refresh reloads from page 1; a load-more asks for the page after curr_page.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getADynamicList(true);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getADynamicList(false);
            }
        });

        LoadingHView headView = new LoadingHView(baseActivity);
        refreshLayout.setHeaderView(headView);
        // These two settings are applied before the first startRefresh call further down.
        refreshLayout.setFloatRefresh(false);
        refreshLayout.setEnableRefresh(false);

        LoadingView loadView = new LoadingView(baseActivity);
        refreshLayout.setBottomView(loadView);

        // 设置模板弹框点击回调
        releaseDialog.setOnTempleReleaseListener(new TempleReleaseDialog.OnTempleReleaseListener() {
            @Override
            public void onItemListener(int templeId, String title) {
                if (appDefault.getUserData() == null) {
                    Intent intent = new Intent(baseActivity, LoginPage.class);
                    DynamicReleaseView.this.startActivity(intent);
                } else {
                    Intent intent = new Intent(baseActivity, FindReleaseDynamicPage1.class);
                    intent.putExtra("id", templeId);
                    intent.putExtra("name", title);
                    intent.putExtra("typid", 0);
                    intent.putExtra("category", 2);
                    DynamicReleaseView.this.startActivity(intent);
                }
            }
        });

        // Retry from the offline panel runs the same path as the first load.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshLayout.startRefresh();
            }
        });

        // Requests the first load as soon as the views exist; the refresh listener above routes it
        // to getADynamicList(true).
        refreshLayout.startRefresh();

        return view;
    }

    // 添加发布动态的头部
    private void addHeaderView() {
        if (null == headerView) {
            headerView = LayoutInflater.from(baseActivity).inflate(R.layout.header_anchor_dynamic_view, null);
            releaseFrame = (LinearLayout) headerView.findViewById(R.id.releaseFrame);
            releaseImage = (ImageView) headerView.findViewById(R.id.releaseImage);
            listView.addHeaderView(headerView);
        }

        // Set again on every call; the new listener replaces the old one, so repeats do no harm.
        releaseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appDefault.getUserData() == null) {
                    Intent intent = new Intent(baseActivity, LoginPage.class);
                    DynamicReleaseView.this.startActivity(intent);
                } else {
                    Intent intent = new Intent(baseActivity, FindReleaseDynamicPage1.class);
                    intent.putExtra("typid", 0);
                    intent.putExtra("category", 2);
                    DynamicReleaseView.this.startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void initData() {
    }

    /**
     * Unregisters the receiver registered in onCreate and cancels the request kept in mDisposable.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        baseActivity.unregisterReceiver(mReceiver);
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }

    // 获取主播动态列表
    public void getADynamicList(boolean isForce) {
        // Called from refresh callbacks, which can arrive after the fragment is detached.
        if (null == baseActivity || !isAdded()) {
            return;
        }

        // The offline panel is shown exactly when there is no network; the check is repeated below
        // to stop the load.
        networkLayout.setVisibility(RegHelper.isNetwork(baseActivity) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(baseActivity)) {
            if (isForce) {
                refreshLayout.finishRefreshing();
            } else {
                refreshLayout.finishLoadmore();
            }
            return;
        }

        synchronized (syncObject) {
            // Only the newest list request is kept; an older one is disposed before it is
            // replaced.
            if (mDisposable != null) {
                mDisposable.dispose();
            }

            // Example: a load-more with curr_page 2 asks for page 3, while a refresh always asks
            // for page 1.
            load_page = isForce ? PAGE_FROM : curr_page + 1;
            final JSONObject jsonObject = new JSONObject();
            final UserData userData = appDefault.getUserData();
            try {
                // A logged-out user sends empty strings for userid and token.
                jsonObject.put("userid", null == userData ? "" : userData.getUserid());
                jsonObject.put("token", null == userData ? "" : userData.getToken());
                jsonObject.put("ancthorid", ancthorid);
                jsonObject.put("page", load_page);
                jsonObject.put("pageNum", PAGE_SIZE);
                // Pages after the first also send the id of the list's first post. If datalist is
                // empty here, get(0) throws, the catch below logs it, and the request goes out
                // without this key.
                if (load_page > 1) {
                    jsonObject.put("first_dynamic_id", datalist.get(0).dynamic_id);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Both callbacks take the same lock and pass the isForce and userData captured when
            // the request was built.
            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=FaxianDynamic&a=getMasterDynamicList", jsonObject, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int result, String message, String response) {

                    synchronized (syncObject) {
                        onDynamicListResult(result, message, response, isForce, userData);
                    }
                }

                @Override
                public void onHttpFail(int code, String error) {
                    synchronized (syncObject) {
                        onDynamicListResult(code, error, null, isForce, userData);
                    }
                }
            });
        }
    }

    // 动态
    public void onDynamicListResult(int result, String message, String response, boolean isForce, UserData userData) {
        if (null == getActivity() || !isAdded()) {
            return;
        }

        // Drops a result that matches neither a page-1 load nor the next page. Example: after page
        // 3 is applied, curr_page and load_page are both 3, so a second delivery for that request
        // fails both tests and is ignored. The check uses the fields, not the page of the request
        // that produced this response.
        if (load_page != PAGE_FROM && load_page != curr_page + 1) {
            return;
        }

        if (result == 0) {
            try {
                if (isForce) {
                    // Cleared before parsing so a refresh replaces the list, even when the
                    // response turns out empty.
                    datalist.clear();
                }

                // An empty response adds nothing and skips finishData, but still counts as success
                // below.
                if (!TextUtils.isEmpty(response)) {
                    JSONArray jsonArray = new JSONArray(response);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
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
                        String create_time = RegHelper.getJSONString(jsonObject, "create_time");
                        int user_identification = RegHelper.getJSONInt(jsonObject, "user_identification");
                        int update_comment_num = RegHelper.getJSONInt(jsonObject, "update_comment_num");
                        int redirect_type = RegHelper.getJSONInt(jsonObject, "redirect_type");
                        String type_name = RegHelper.getJSONString(jsonObject, "type_name");
                        int temple_id = RegHelper.getJSONInt(jsonObject, "temple_id");
                        int dynamic_manage = RegHelper.getJSONInt(jsonObject, "dynamic_manage");
                        int is_stick = RegHelper.getJSONInt(jsonObject, "is_stick");
                        String type_string = RegHelper.getJSONString(jsonObject, "type_string");

                        // The function list, picture list and comment list are nested arrays; a
                        // parse error in any of them jumps to the catch, and posts added before
                        // the error stay in datalist.
                        JSONArray functionJArray = new JSONArray(RegHelper.getJSONArrayText(jsonObject, "functionList"));
                        List<FunctionObject> functionList = new ArrayList();
                        for (int j = 0; j < functionJArray.length(); j++) {
                            JSONObject fJobject = functionJArray.getJSONObject(j);
                            String pic_url = RegHelper.getJSONString(fJobject, "pic_url");
                            String func = RegHelper.getJSONString(fJobject, "func");
                            functionList.add(new FunctionObject(pic_url, func));
                        }

                        // The meaning of each string depends on pic_type: image URLs for type 0,
                        // and fixed positions for video and audio (see setVideoViewShow and
                        // setAudioViewShow).
                        JSONArray pictureArray = new JSONArray(RegHelper.getJSONArrayText(jsonObject, "pic_list"));
                        List<String> picList = new ArrayList<>();
                        for (int j = 0; j < pictureArray.length(); j++) {
                            picList.add(pictureArray.getString(j));
                        }

                        JSONArray commontArray = new JSONArray(RegHelper.getJSONArrayText(jsonObject, "commentList"));
                        List<DynamicChildObject> comentList = new ArrayList<>();
                        for (int j = 0; j < commontArray.length(); j++) {
                            JSONObject cJobject = commontArray.getJSONObject(j);
                            int comment_id = RegHelper.getJSONInt(cJobject, "comment_id");
                            String cnickname = RegHelper.getJSONString(cJobject, "nickname");
                            String cpicUrl = RegHelper.getJSONString(cJobject, "picurl");
                            String cCreate_time = RegHelper.getJSONString(cJobject, "create_time");
                            String content1 = RegHelper.getJSONString(cJobject, "content");
                            int to_uid = RegHelper.getJSONInt(cJobject, "to_uid");
                            String to_name = RegHelper.getJSONString(cJobject, "to_name");
                            int cUid = RegHelper.getJSONInt(cJobject, "userid");
                            int cuser_identification = RegHelper.getJSONInt(cJobject, "user_identification");
                            int cavatarLight = RegHelper.getJSONInt(cJobject, "avatarLight");
                            comentList.add(new DynamicChildObject(comment_id, cnickname, cpicUrl, cCreate_time, content1, to_uid, to_name, cUid, cuser_identification, cavatarLight));
                        }

                        datalist.add(new DynamicGroupObject(dynamic_id, content, uid, avatarLight, nickname, picurl, pic_type, picList, functionList, share_num, comment_num, praise_num, is_praise, update_comment_num, create_time, user_identification, redirect_type, temple_id, type_name, comentList, dynamic_manage, is_stick, type_string));
                    }
                    // Receives the number of posts on this page only, not the list total.
                    refreshLayout.finishData(jsonArray.length());
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Turns a parse failure into an error, so the code below shows a toast and leaves
                // curr_page unchanged.
                result = -1;
                message = baseActivity.getResources().getString(response == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        // Reached on success and on failure, so the spinner always stops once the guards above
        // pass.
        if (isForce) {
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }

        if (result == 0) {
            if (comeType == 1) {
                // Sends the size of the whole list, which after a load-more includes earlier
                // pages.
                appDefault.sendAppBroadcast("HOME_ANCHOR_DYNAMIC_NUM", datalist.size());
            }
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText("暂无数据");
            dataText.setTextColor(getResources().getColor(R.color.color979797));
            // The posting header appears only when the logged-in user's id equals ancthorid.
            if (userData != null && userData.getUserid() == ancthorid) {
                addHeaderView();
            }

            // The adapter is created once with datalist itself; later calls pass the same list and
            // only trigger a redraw.
            if (mAdapter == null) {
                mAdapter = new GroupAdapter(LayoutInflater.from(baseActivity), datalist);
                listView.setAdapter(mAdapter);
            } else {
                mAdapter.updateGroupData(datalist);
            }
            // Advanced only on success, so a failed load-more retries the same page. Example:
            // curr_page 2, page 3 fails, and the next load-more asks for page 3 again.
            curr_page = load_page;
        } else if (result == 2) {
            // Code 2 clears the stored user without a toast; the next guarded tap then leads to
            // the login page.
            appDefault.setUserData(null);
        } else {
            Toast.makeText(baseActivity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * List adapter over the post list. getItem and getItemId return placeholders, so each row sets
     * its own click listeners instead of relying on the list's item clicks.
     */
    class GroupAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<DynamicGroupObject> grouplist = null;
        /**
         * Expanded or collapsed state of each row's text, keyed by row position and passed to
         * ExpandableTextView.
         */
        private SparseBooleanArray mCollapsedStatus;

        public GroupAdapter(LayoutInflater inflater, List<DynamicGroupObject> grouplist) {
            this.inflater = inflater;
            this.grouplist = grouplist;
            mCollapsedStatus = new SparseBooleanArray();
        }

        /**
         * Called after every in-place change to datalist; the list passed in is the same one
         * already held.
         */
        public void updateGroupData(List<DynamicGroupObject> grouplist) {
            this.grouplist = grouplist;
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder vHolder = null;
            // Recycled rows carry their holder in the tag set at the end of the inflate branch.
            if (convertView != null) {
                vHolder = (ViewHolder) convertView.getTag();
                view = convertView;
            } else {
                vHolder = new ViewHolder();
                view = inflater.inflate(R.layout.item_dynamic_release, null);
                vHolder.expand_text_view = (ExpandableTextView) view.findViewById(R.id.expand_text_view);
                vHolder.picGridview = (WrapGridView) view.findViewById(R.id.picGridview);

                vHolder.audioFrame = (FrameLayout) view.findViewById(R.id.audioFrame);
                vHolder.audioCoverImage = (ImageView) view.findViewById(R.id.audioCoverImage);
                vHolder.audioTitleText = (TextView) view.findViewById(R.id.audioTitleText);
                vHolder.audioDurationText = (TextView) view.findViewById(R.id.audioDurationText);
                vHolder.audioPlayText = (TextView) view.findViewById(R.id.audioPlayText);

                vHolder.videoCardView = (CardView) view.findViewById(R.id.videoCardView);
                vHolder.videoCoverImage = (ImageView) view.findViewById(R.id.videoCoverImage);
                vHolder.picGridview = (WrapGridView) view.findViewById(R.id.picGridview);

                vHolder.timesText = (TextView) view.findViewById(R.id.timesText);
                vHolder.deleteText = (TextView) view.findViewById(R.id.deleteText);
                vHolder.reportText = (TextView) view.findViewById(R.id.reportText);
                vHolder.shareLayout = (LinearLayout) view.findViewById(R.id.shareLayout);
                vHolder.shareNumText = (TextView) view.findViewById(R.id.shareNumText);
                vHolder.praiseLayout = (LinearLayout) view.findViewById(R.id.praiseLayout);
                vHolder.praiseImage = (ImageView) view.findViewById(R.id.praiseImage);
                vHolder.praiseNumText = (TextView) view.findViewById(R.id.praiseNumText);
                vHolder.commentLayout = (LinearLayout) view.findViewById(R.id.commentLayout);
                vHolder.commentNumText = (TextView) view.findViewById(R.id.commentNumText);
                vHolder.newNumText = (TextView) view.findViewById(R.id.newNumText);
                vHolder.commentView = view.findViewById(R.id.commentView);
                vHolder.wrapListview = (WrapListView) view.findViewById(R.id.wrapListview);
                vHolder.childMText = (TextView) view.findViewById(R.id.childMText);
                vHolder.bottomLayout = (LinearLayout) view.findViewById(R.id.bottomLayout);
                view.setTag(vHolder);
            }

            final DynamicGroupObject data = grouplist.get(position);
            // Skipped once after a praise result, so only the counters and listeners below are
            // refreshed for that row.
            if (isPraise) {
                // 文字内容
                vHolder.expand_text_view.setVisibility(TextUtils.isEmpty(data.content) ? View.GONE : View.VISIBLE);
                vHolder.expand_text_view.setText(data.content, mCollapsedStatus, position);
                vHolder.timesText.setText(data.create_time);

                // 按类型显示图片、视频或音频
                vHolder.videoCardView.setVisibility((data.pic_type == 1 || data.pic_type == 2) ? View.VISIBLE : View.GONE);
                vHolder.audioFrame.setVisibility(data.pic_type == 3 ? View.VISIBLE : View.GONE);
                vHolder.picGridview.setVisibility(data.pic_type == 0 ? View.VISIBLE : View.GONE);

                // Within the chosen kind, the block is hidden again when pic_list is empty.
                if (data.pic_type == 0) {
                    vHolder.picGridview.setVisibility(data.pic_list.size() > 0 ? View.VISIBLE : View.GONE);
                    if (data.pic_list.size() > 0) {
                        setPicViewShow(vHolder.picGridview, data);
                        // A new image adapter is made on each bind so a recycled grid shows this
                        // post's pictures and reports taps for this post.
                        final DynamicImageAdapter dIAdapter = new DynamicImageAdapter(baseActivity, data);
                        vHolder.picGridview.setAdapter(dIAdapter);
                        dIAdapter.setOnConvertViewListener(new DynamicImageAdapter.OnConvertViewListener() {
                            @Override
                            public void onConvertView(DynamicGroupObject object, int index) {
                                setItemPicClick(object, index);
                            }
                        });
                    }
                } else if (data.pic_type == 1 || data.pic_type == 2) {
                    vHolder.videoCardView.setVisibility(data.pic_list.size() > 0 ? View.VISIBLE : View.GONE);
                    if (data.pic_list.size() > 0) {
                        setVideoViewShow(vHolder.videoCoverImage, data);
                    }
                } else if (data.pic_type == 3) {
                    vHolder.audioFrame.setVisibility(data.pic_list.size() > 0 ? View.VISIBLE : View.GONE);
                    if (data.pic_list.size() > 0) {
                        setAudioViewShow(vHolder.audioCoverImage, vHolder.audioTitleText, vHolder.audioDurationText, vHolder.audioFrame, data);
                    }
                }

                // The comment area shows only when the post has at least one comment; a new
                // comment adapter is bound each time.
                vHolder.bottomLayout.setVisibility(data.commentList.size() > 0 ? View.VISIBLE : View.GONE);
                DynamicChildAdapter cAdapter = new DynamicChildAdapter(baseActivity, null, 3, data);
                vHolder.wrapListview.setAdapter(cAdapter);
            } else {
                isPraise = true;
            }

            // These counters are set on every bind, including the bind skipped after a praise, so
            // the new praise state and count always show.
            vHolder.praiseImage.setSelected(data.is_praise == 1);
            vHolder.shareNumText.setText("(" + data.share_num + ")");
            vHolder.praiseNumText.setText("(" + data.praise_num + ")");
            vHolder.commentNumText.setText("(" + data.comment_num + ")");
            // Badge for update_comment_num; hidden at 0, which the receiver sets after a post's
            // details are refreshed.
            vHolder.newNumText.setVisibility(data.update_comment_num > 0 ? View.VISIBLE : View.GONE);
            vHolder.newNumText.setText(String.valueOf(data.update_comment_num));

            // The more-comments link shows from four comments up.
            vHolder.childMText.setVisibility(data.commentList.size() >= 4 ? View.VISIBLE : View.GONE);
            // Delete is visible only to a logged-in user whose id equals the post's uid.
            vHolder.deleteText.setVisibility((appDefault.getUserData() == null || data.uid != appDefault.getUserData().getUserid()) ? View.GONE : View.VISIBLE);

            // Listeners are set on every bind, even for recycled rows, so each one captures the
            // post now shown in that row.
            vHolder.deleteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    inheritDialog.setSingleButton(false);
                    inheritDialog.setCloseButton(true);
                    inheritDialog.setMessage("是否确认删除此动态？");
                    // Confirming runs the delete request for the captured post, then closes the
                    // dialog.
                    inheritDialog.setPositiveClick("删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 删除动态
                            getDelDyNamic(data);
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

            vHolder.reportText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports by post id; the second argument is a fixed 0.
                    reportDialog.setReporteData(data.dynamic_id, 0);
                    reportDialog.show();
                }
            });

            // Tapping any comment opens the post's detail page rather than acting on that comment.
            vHolder.wrapListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    setNextPage(data);
                }
            });

            vHolder.shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onUmentEvent("share");
                    // Example: a tap at 0 ms opens the dialog; a tap at 600 ms is ignored but
                    // moves lastClick to 600, so the next tap must come after 1600 ms.
                    if (0 == lastClick || (System.currentTimeMillis() - lastClick > 1000)) {
                        sharePageDialog.setOnItemPageShareListener(new SharePageDialog.OnItemPageShareListener() {
                            @Override
                            public void onItemShareListener(SHARE_MEDIA media) {
                                // First phase of sharing: fetch the share content for the chosen
                                // platform; the share itself starts in onShareResult.
                                getShareInfo(false, media, data, 0);
                            }
                        });
                        sharePageDialog.show();
                    }
                    lastClick = System.currentTimeMillis();
                }
            });

            vHolder.praiseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onUmentEvent("fabulous");
                    // Liking needs a login; setPraiseData itself does not check.
                    if (appDefault.getUserData() == null) {
                        Intent intent = new Intent(baseActivity, LoginPage.class);
                        DynamicReleaseView.this.startActivity(intent);
                    } else {
                        // 点赞
                        setPraiseData(data);
                    }
                }
            });

            vHolder.commentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onUmentEvent("comment");
                    setNextPage(data);
                }
            });

            vHolder.childMText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setNextPage(data);
                }
            });
            vHolder.expand_text_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setNextPage(data);
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setNextPage(data);
                }
            });

            return view;
        }

        /**
         * Views of one row, looked up once per inflated row and reused while the row is recycled.
         */
        private class ViewHolder {
            ExpandableTextView expand_text_view;
            FrameLayout audioFrame;
            ImageView audioCoverImage;
            TextView audioTitleText;
            TextView audioDurationText;
            TextView audioPlayText;

            CardView videoCardView;
            ImageView videoCoverImage;

            WrapGridView picGridview;
            TextView timesText;
            TextView deleteText;
            TextView reportText;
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
     * Keeps the list in step with changes made on other screens: a new-post message reloads from
     * page 1, an update message removes or patches posts with the given id.
     */
    class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(App.MESSAGE_NEW_DYNAMIC_DATA)) {
                refreshLayout.startRefresh();
            }

            if (intent.getAction().equals(App.MESSAGE_UDERDATA_DYNAMIC_DATA)) {
                // Bundle.getInt returns 0 when the key is missing, so a missing updateType takes
                // the patch branch.
                int faxian_dynamic_id = intent.getExtras().getInt("faxian_dynamic_id");
                int updateType = intent.getExtras().getInt("updateType");

                if (updateType == 1) {
                    // Walks backwards so removing an entry does not skip the one after it.
                    for (int i = datalist.size() - 1; i >= 0; i--) {
                        DynamicGroupObject object = datalist.get(i);
                        if (object.dynamic_id == faxian_dynamic_id) {
                            datalist.remove(object);
                        }
                    }
                    if (mAdapter != null) {
                        mAdapter.updateGroupData(datalist);
                    }
                } else {
                    try {
                        // Counts, praise state and comments come from the JSON string extra; any
                        // parse error is logged and the list stays as it was.
                        JSONObject jsonObject = new JSONObject(intent.getExtras().getString("dynamicJson"));
                        int shareNums = RegHelper.getJSONInt(jsonObject, "shareNums");
                        int praiseNums = RegHelper.getJSONInt(jsonObject, "praiseNums");
                        int praiseState = RegHelper.getJSONInt(jsonObject, "praiseState");
                        int commentNums = RegHelper.getJSONInt(jsonObject, "commentNums");

                        List<DynamicChildObject> commentList = DynamicUtils.getUpdateCommentList(jsonObject);
                        for (DynamicGroupObject object : datalist) {
                            if (object.dynamic_id == faxian_dynamic_id) {
                                object.share_num = shareNums;
                                object.praise_num = praiseNums;
                                object.is_praise = praiseState;
                                object.comment_num = commentNums;
                                // Resets the new-comment count so the badge hides once the post
                                // has been viewed.
                                object.update_comment_num = 0;
                                // Every matching post receives this same list instance.
                                object.commentList = commentList;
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

    // 创建Gridview的item点击事件
    private void setItemPicClick(final DynamicGroupObject object, final int position) {
        this.requestRuntimePermission(new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, new PermissionListener() {
            @Override
            public void onGranted() {
                List<ImageObject> picdata = new ArrayList<>();
                for (int i = 0; i < object.pic_list.size(); i++) {
                    // The viewer gets every picture of the post, so it can page through them from
                    // the tapped index.
                    picdata.add(new ImageObject(object.pic_list.get(i), false, true));
                }

                imageDialog.setDataList(picdata, position, 0);
                imageDialog.show();
            }

            @Override
            public void onDenied(List<String> deniedList) {
                Toast.makeText(baseActivity, "请打开读写权限", Toast.LENGTH_SHORT).show();
            }
        });

    }

    // 设置图片的样式
    private void setPicViewShow(WrapGridView picGridview, final DynamicGroupObject data) {
        picGridview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event to the grid, so its item taps still reach the
                // image adapter's listener.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setNextPage(data);
                }
                return false;
            }
        });
        // Two or four pictures use a 2x grid narrower than the screen: on a 1080 px screen, 1080 *
        // 466 / 750 = 671 px. One picture uses one column and any other count uses three, both
        // full width.
        if (data.pic_list.size() == 2 || data.pic_list.size() == 4) {
            picGridview.setNumColumns(2);
            picGridview.setLayoutParams(new LinearLayout.LayoutParams(widthPixels * 466 / 750, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            picGridview.setNumColumns(data.pic_list.size() == 1 ? 1 : 3);
            picGridview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    // 设置音频的样式
    private void setAudioViewShow(ImageView audioCoverImage, TextView audioTitleText, TextView audioDurationText, FrameLayout audioFrame, final DynamicGroupObject data) {
        String audio_content = data.content;
        String pic_url = "";
        String audio_url = "";
        String audio_text = "";
        String audio_time = "";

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

        TCUtils.showSquarepicWithUrl(baseActivity, audioCoverImage, pic_url, R.drawable.tencent_video_base_picture);
        audioTitleText.setText(audio_text);
        audioDurationText.setText(audio_time);

        // The intent is built at bind time, so a tap starts the player with this post's values.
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
                // Same 1000 ms throttle and shared lastClick as the share button.
                if (0 == lastClick || (System.currentTimeMillis() - lastClick > 1000)) {
                    if (startType == 4 || startType == 5) {
                        appDefault.setLiveVideoClose(2);
                    }
                    DynamicReleaseView.this.startActivity(intent);
                }
                lastClick = System.currentTimeMillis();
            }
        });
    }

    // 设置视频的样式
    private void setVideoViewShow(ImageView videoCoverImage, final DynamicGroupObject data) {
        String video_cover_url = "";
        String video_url = "";
        for (int i = 0; i < data.pic_list.size(); i++) {
            if (i == 0) {
                video_url = data.pic_list.get(i);
            } else if (i == 1) {
                video_cover_url = data.pic_list.get(i);
            }
        }

        // Example: on a 1080 px wide screen the cover is 1080 * 464 / 750 = 668 by 1080 * 348 /
        // 750 = 501 px.
        videoCoverImage.setLayoutParams(new FrameLayout.LayoutParams(widthPixels * 464 / 750, widthPixels * 348 / 750));
        TCUtils.showSquarepicWithUrl(baseActivity, videoCoverImage, video_cover_url, R.drawable.tencent_video_base_picture);
        final Intent intent = new Intent(baseActivity, SimpleVideoPage.class);
        intent.putExtra("video_url", video_url);
        intent.putExtra("video_cover_url", video_cover_url);
        videoCoverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (startType == 4 || startType == 5) {
                    appDefault.setLiveVideoClose(2);
                }
                DynamicReleaseView.this.startActivity(intent);
            }
        });
    }


    // 点击进入动态详情
    public void setNextPage(DynamicGroupObject data) {
        if (appDefault.getUserData() == null) {
            DynamicReleaseView.this.startActivity(new Intent(baseActivity, LoginPage.class));
        } else {
            Intent intent = new Intent(baseActivity, DiscoverDynamicDetails.class);
            intent.putExtra("faxian_dynamic_id", data.dynamic_id);
            intent.putExtra("templeType", 0);
            DynamicReleaseView.this.startActivity(intent);
        }
    }

    // 设置动态点赞
    public void setPraiseData(final DynamicGroupObject data) {
        loadDialog.show();
        final JSONObject jsonObject = new JSONObject();
        final UserData userData = appDefault.getUserData();
        try {
            jsonObject.put("userid", null == userData ? "" : userData.getUserid());
            jsonObject.put("token", null == userData ? "" : userData.getToken());
            jsonObject.put("faxian_dynamic_id", data.dynamic_id);
            jsonObject.put("praise", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=FaxianDynamic&a=praiseDynamic", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int result, String message, String response) {
                onPraiseResult(result, message, response, data);
            }

            @Override
            public void onHttpFail(int code, String error) {
                onPraiseResult(code, error, null, data);
            }
        });
    }

    // 点赞结果
    public void onPraiseResult(int result, String message, String response, final DynamicGroupObject data) {
        loadDialog.dismiss();

        int num = 0;
        if (result == 0) {
            try {
                if (!TextUtils.isEmpty(response)) {
                    JSONObject jsonObject = new JSONObject(response);
                    num = RegHelper.getJSONInt(jsonObject, "num");
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = -1;
                message = baseActivity.getResources().getString(response == null ? R.string.network_exception : R.string.json_exception);
                num = 0;
            }
        }

        if (result == 0) {
            // Lets the redraw below refresh counters without the next bound row rebinding its text
            // and media.
            isPraise = false;
            for (DynamicGroupObject object : datalist) {
                if (object.dynamic_id == data.dynamic_id) {
                    // Example: is_praise 0 becomes 1 and praise_num becomes the returned num; a
                    // second praise turns 1 back to 0.
                    object.is_praise = object.is_praise == 0 ? 1 : 0;
                    object.praise_num = num;
                }
            }
            mAdapter.updateGroupData(datalist);

            // data is the row's own object, so when it is still in datalist it already holds the
            // toggled state: 0 shows the fixed already-praised toast, 1 shows the server message.
            if (data.is_praise == 0) {
                Toast.makeText(baseActivity, "您已赞过该动态", Toast.LENGTH_SHORT).show();
            } else if (data.is_praise == 1) {
                Toast.makeText(baseActivity, message, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (result == 2) {
                // Code 2 clears the stored user and opens the login page, then shows the message.
                appDefault.setUserData(null);
                startActivity(new Intent(baseActivity, LoginPage.class));
            }
            Toast.makeText(baseActivity, message, Toast.LENGTH_SHORT).show();
        }
    }

    // 删除动态
    private void getDelDyNamic(final DynamicGroupObject data) {
        if (!RegHelper.isNetwork(baseActivity)) {
            Toast.makeText(baseActivity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        loadDialog.setLoadingMsg("删除中...");
        loadDialog.show();

        final JSONObject jsonObject = new JSONObject();
        final UserData userData = appDefault.getUserData();
        try {
            jsonObject.put("userid", userData.getUserid());
            jsonObject.put("token", userData.getToken());
            jsonObject.put("faxian_dynamic_id", data.dynamic_id);
            jsonObject.put("type", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(true, "/api.php?c=FaxianDynamic&a=deleteDynamic", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int result, String message, String response) {
                onDeleteResult(result, message, response, data);
            }

            @Override
            public void onHttpFail(int code, String error) {
                onDeleteResult(code, error, null, data);
            }
        });
    }

    // 删除动态
    private void onDeleteResult(int result, String message, String response, final DynamicGroupObject data) {
        loadDialog.dismiss();
        if (result == 0) {
            Toast.makeText(baseActivity, message, Toast.LENGTH_SHORT).show();
            if (data.dynamic_id != 0 && null != datalist && datalist.size() > 0) {
                for (int i = datalist.size() - 1; i >= 0; i--) {
                    DynamicGroupObject groupObject = datalist.get(i);
                    if (data.dynamic_id == groupObject.dynamic_id) {
                        datalist.remove(groupObject);
                    }
                }
                mAdapter.updateGroupData(datalist);
                DynamicUtils.setUpdateCommentList(appDefault, 1, data);
            }
        } else {
            if (result == 2) {
                appDefault.setUserData(null);
                startActivity(new Intent(baseActivity, LoginPage.class));
            }
            Toast.makeText(baseActivity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Post and share type of the latest share request, kept so umShareListener can report the
     * finished share for them.
     */
    DynamicGroupObject shareData;
    int statusType;

    /**
     * Used in two phases. With isShare false it fetches the title, text, icon and link for the
     * share; with isShare true it reports a finished share and gets back the new share count. Type
     * 0 sends 16 and the post id; any other type sends 21 and gongyang_id.
     */
    private void getShareInfo(final boolean isShare, final SHARE_MEDIA shareMedia, final DynamicGroupObject data, final int type) {
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        shareData = data;
        statusType = type;

        final UserData userData = appDefault.getUserData();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userid", null == userData ? "" : userData.getUserid());
            jsonObject.put("ancthorid", "");
            jsonObject.put("type", type == 0 ? 16 : 21);
            jsonObject.put("dynamic_id", type == 0 ? data.dynamic_id : gongyang_id);
            jsonObject.put("file_id", "");
            jsonObject.put("is_success", isShare ? 1 : 0);
            jsonObject.put("shareto", RegHelper.getShareMeidia(shareMedia));
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(appDefault, true, "/api.php?c=Share&a=fenxiang", jsonObject, 60, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int result, String message, String response) {
                onShareResult(result, message, response, isShare, shareMedia, type);
            }

            @Override
            public void onHttpFail(int code, String error) {
                onShareResult(code, error, null, isShare, shareMedia, type);
            }
        });
    }

    /**
     * Content of the last fetched share, filled in by onShareResult before the share starts.
     */
    private String mShareTitle = "";
    private String mShareDescription = "";
    private UMImage mShareImage = null;
    private String mShareUrl = "";

    // 分享结果
    private void onShareResult(int result, String message, String response, boolean isShare, SHARE_MEDIA shareMedia, int type) {
        loadDialog.dismiss();
        int num = 0;
        String iconUrl = "";
        if (result == 0) {
            try {
                if (!TextUtils.isEmpty(response)) {
                    JSONObject jsonObject = new JSONObject(response);
                    // A report response carries only num; a fetch response carries the share
                    // content.
                    if (isShare) {
                        num = RegHelper.getJSONInt(jsonObject, "num");
                    } else {
                        mShareTitle = RegHelper.getJSONString(jsonObject, "title");
                        mShareDescription = RegHelper.getJSONString(jsonObject, "description");
                        iconUrl = RegHelper.getJSONString(jsonObject, "icon");
                        mShareUrl = RegHelper.getJSONString(jsonObject, "weburl");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = -1;
                message = baseActivity.getResources().getString(response == null ? R.string.network_exception : R.string.json_exception);
                num = 0;
            }
        }

        if (result == 0) {
            if (!isShare) {
                mShareImage = new UMImage(baseActivity, iconUrl);
                UMWeb web = new UMWeb(mShareUrl);
                web.setTitle(mShareTitle);
                web.setThumb(mShareImage);
                web.setDescription(mShareDescription);

                // The share sheet result arrives in umShareListener, whose onResult starts the
                // report phase.
                new ShareAction(baseActivity).withText(mShareTitle).withMedia(mShareImage).withMedia(web).setPlatform(shareMedia).setCallback(umShareListener).share();
            } else {
                // Only type 0 shares belong to a post in this list.
                if (type == 0 && shareData != null) {
                    for (DynamicGroupObject object : datalist) {
                        if (object.dynamic_id == shareData.dynamic_id) {
                            object.share_num = num;
                        }
                    }
                    mAdapter.updateGroupData(datalist);
                }
            }
        } else {
            Toast.makeText(baseActivity, message, Toast.LENGTH_SHORT).show();
        }
    }

    // 分享交互
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA media) {
            Toast.makeText(baseActivity, " 分享成功", Toast.LENGTH_SHORT).show();
            // Reports the finished share with the post and type saved when the fetch began.
            getShareInfo(true, media, shareData, statusType);
        }

        @Override
        public void onError(SHARE_MEDIA media, Throwable throwable) {
            String msgSuc = null == throwable ? " 分享失败啦" : " 分享失败啦\n" + throwable.getMessage();
            Toast.makeText(baseActivity, msgSuc, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA media) {
            Toast.makeText(baseActivity, " 分享取消了", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the share SDK, which needs them to deliver callbacks for platforms
        // that return through an activity.
        UMShareAPI.get(baseActivity).onActivityResult(requestCode, resultCode, data);
        LogUtils.d("result", "onActivityResult");
    }

    /**
     * Asks only for permissions not yet granted. When all
     * are granted, the listener runs at once. Only one listener is kept, so a newer request
     * replaces the older one.
     */
    public void requestRuntimePermission(String[] permissions, PermissionListener listener) {
        this.mListener = listener;
        List<String> permissionList = new ArrayList();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this.baseActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }

        if (!permissionList.isEmpty()) {
            // Request code 1 is the one onRequestPermissionsResult checks.
            requestPermissions(permissionList.toArray(new String[permissionList.size()]), 1);
        } else {
            this.mListener.onGranted();
        }

    }

    /**
     * Runs the pending listener when every permission asked for was granted; otherwise passes only
     * the refused ones to onDenied. An empty result array calls neither.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 && grantResults.length > 0) {
            List<String> deniedPermissions = new ArrayList();

            for (int i = 0; i < grantResults.length; ++i) {
                int grantResult = grantResults[i];
                String permission = permissions[i];
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permission);
                }
            }

            if (deniedPermissions.isEmpty()) {
                if (this.mListener != null) {
                    this.mListener.onGranted();
                }
            } else if (this.mListener != null) {
                this.mListener.onDenied(deniedPermissions);
            }
        }
    }

    // 埋点
    public void onUmentEvent(String method) {
        AppUtils.onUmengEvent(baseActivity, "buddhist_exchange_" + method, "title", "全部");
    }
}
