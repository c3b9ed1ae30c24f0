/*
 * Shows a paged list of charity campaigns fetched from the "/api.php?c=Charity&a=index" endpoint,
 * above a header with a total amount, a scrolling notice line and links to the rules, an
 * introduction page and an application form. Pull-to-refresh and load-more both call
 * getSecondData, which posts a page number and passes the reply to onSecondResult under a shared
 * lock. onSecondResult parses the rows, merges them into datalist, rebuilds the header on refresh
 * and feeds the adapter. A row opens a detail page, or goes through getPlayerInfo and
 * onPlayerResult to either the anchor's home page or a live player. Umeng page tracking starts and
 * ends as the fragment is shown or hidden.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseFragment;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.ConvertUtil;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.utils.ToastUtils;
import com.tellaro.buddhas.widget.ProgressSeekBar;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the view references, the paging counters and the lists behind the adapter; onCreateView
 * resets the lists, the adapter and the header, so each new view starts empty and the first
 * successful reply builds its header and adapter.
 */
public class FragmentGoodGoldView extends BaseFragment {

    Activity baseActivity = null;

    BaseBroadcastReceiver mReceiver = null;
    App appDefault = null;
    /**
     * Lock shared by getSecondData and both HTTP callbacks, so starting a list request and
     * applying a reply never interleave; it is recreated in each onCreateView.
     */
    Object syncObject;
    /**
     * Handle of the latest list request; it is disposed before the next list request starts and in
     * onDestroy.
     */
    Disposable mDisposable;
    TextView appRightText = null;
    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    List<String> noticelist = null;
    List<SecondObject> datalist = null;
    SecondAdapter secondAdapter = null;

    /**
     * Pages are numbered from PAGE_FROM (1). load_page is the page being requested and curr_page
     * the last page applied; both start at 0, so a load-more before any refresh asks for page 1.
     */
    int PAGE_FROM = 1;
    int load_page = PAGE_FROM-1;
    int curr_page = PAGE_FROM-1;
    int PAGE_SIZE = 10;
    /**
     * Rules page address, set from each successful refresh reply and read when the header's rule
     * text is tapped; it stays empty until a refresh succeeds.
     */
    String rule_url = "";

    private static final int REQUEST_APPLY = 2;         //我要申请
    LoadingDialog loadDialog = null;
    int widthPixels = 1080;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_goodgold_view, null);

        // A receiver left from an earlier view is unregistered from the activity it was registered
        // on, which is why this runs before baseActivity is reassigned.
        if (mReceiver != null) {
            baseActivity.unregisterReceiver(mReceiver);
        }
        baseActivity = getActivity();
        appDefault = (App)baseActivity.getApplication();
        RegHelper.setStatuBarPage(baseActivity, rootView.findViewById(R.id.statusBarView));
        mReceiver = new BaseBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.MESSAGE_TOKEN_CHANGED);
        // The receiver is registered here and unregistered in onDestroy or when the view is
        // created again; it listens only for App.MESSAGE_TOKEN_CHANGED.
        baseActivity.registerReceiver(mReceiver, filter);

        // New lists, a null adapter and a null header mean the next successful reply creates the
        // adapter and adds a header to the new list view.
        datalist = new ArrayList<SecondObject>();
        noticelist = new ArrayList<String>();
        secondAdapter = null;
        headerView = null;
        syncObject = new Object();
        loadDialog = new LoadingDialog(baseActivity);
        widthPixels = getResources().getDisplayMetrics().widthPixels;


        ImageView appBack = (ImageView) rootView.findViewById(R.id.appBack);
        appBack.setVisibility(View.GONE);
        TextView appTitle = (TextView) rootView.findViewById(R.id.appTitle);
        appTitle.setText("菩萨行");
        appRightText = (TextView) rootView.findViewById(R.id.appRightText);
        appRightText.setVisibility(View.VISIBLE);
        appRightText.setText("我的菩萨行");


        refreshLayout = (TwinklingRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        listView = (ListView) rootView.findViewById(R.id.listView);
        loadImage = (ImageView) rootView.findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) rootView.findViewById(R.id.dataLayout);
        dataText = (TextView) rootView.findViewById(R.id.dataText);
        networkLayout = (LinearLayout) rootView.findViewById(R.id.networkLayout);
        networkBttn = (TextView) rootView.findViewById(R.id.networkBttn);


        // A refresh asks for page one and replaces the rows; a load-more asks for the next page
        // and appends to them.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getSecondData(true);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getSecondData(false);
            }
        });

        //指定头部
        LoadingHView headerView = new LoadingHView(baseActivity);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);

        //指定尾部
        LoadingView bottomView = new LoadingView(baseActivity);
        refreshLayout.setBottomView(bottomView);


        // The retry button on the offline layout runs a full refresh from page one.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //网络连接
                getSecondData(true);
            }
        });


        // Users with no stored user data go to the login page instead of their own list.
        appRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appDefault.getUserData() == null) {
                    Intent intent = new Intent(baseActivity, LoginPage.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(baseActivity, GoodGoldMyselfPage.class);
                    startActivity(intent);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Asks the refresh layout to start refreshing as soon as the view exists; the listener set
        // in onCreateView maps a refresh to getSecondData(true).
        refreshLayout.startRefresh();
    }



    /**
     * Header views, looked up on the first addHeaderView call after onCreateView has set
     * headerView back to null.
     */
    View headerView = null;
    TextView ruleText = null;
    ImageView promptImg = null;
    TextView promptAmount = null;
    Button promptBtn = null;
    TextView marqueeView = null;

    /**
     * The header is inflated and added to each new list view only once; later calls only refresh
     * its text and click listeners.
     */
    private void addHeaderView( String totalAmount, List<String> noticelist) {
        if (headerView == null) {
            headerView = LayoutInflater.from(baseActivity).inflate(R.layout.header_second_view, null);
            promptImg = (ImageView) headerView.findViewById(R.id.promptImg);
            promptAmount = (TextView) headerView.findViewById(R.id.promptAmount);
            ruleText = (TextView) headerView.findViewById(R.id.ruleText);
            promptBtn = (Button) headerView.findViewById(R.id.promptBtn);
            marqueeView = (TextView) headerView.findViewById(R.id.marqueeView);
            listView.addHeaderView(headerView);
        }

        promptAmount.setText(totalAmount);

        // The notices are joined in order, each followed by six ideographic spaces, and the text
        // is set once, at the last item; notices "A" and "B" give A, a gap, B, a gap. An empty
        // list hides the view and leaves its old text in place.
        marqueeView.setVisibility(noticelist != null && noticelist.size() > 0 ? View.VISIBLE : View.GONE);
        String marquee = "";
        for (int i=0; i<noticelist.size(); i++) {
            marquee += noticelist.get(i) + "　　　　　　";
            if (i == noticelist.size()-1) {
                marqueeView.setText(marquee);
            }
        }


        // The three listeners are set again on every call; each one reads the fragment's fields
        // when tapped, so a changed rule_url takes effect.
        promptImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.onUmengEvent(baseActivity, "bodhisattva_line_introduction");
                Intent intent = new Intent(baseActivity, GoodGoldTotalPage.class);
                startActivity(intent);
            }
        });
        ruleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.onUmengEvent(baseActivity, "bodhisattva_line_rules");
                Intent intent = new Intent(baseActivity, WebViewPage.class);
                intent.putExtra("title", "参与规则");
                intent.putExtra("url", rule_url);
                startActivity(intent);
            }
        });
        promptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.onUmengEvent(baseActivity, "bodhisattva_line_application");
                // The application page is opened for a result only for a logged-in user, so
                // onActivityResult can refresh after a completed application.
                if (appDefault.getUserData() != null) {
                    Intent intent = new Intent(baseActivity, GoodGoldApplyPage.class);
                    startActivityForResult(intent, REQUEST_APPLY);
                } else {
                    Intent intent = new Intent(baseActivity, LoginPage.class);
                    startActivity(intent);
                }
            }
        });
    }

    private void getSecondData(final boolean refresh) {
        // Returns at once when the fragment is detached, because the views and resources used
        // below need an activity.
        if (!isAdded() || getActivity() == null) return;

        // The offline layout shows only when there is no network; in that case the running refresh
        // or load-more animation is closed and no request is sent.
        networkLayout.setVisibility(RegHelper.isNetwork(baseActivity) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(baseActivity)) {
            if (refresh) {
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
            // A refresh asks for PAGE_FROM, and a load-more asks for curr_page + 1; after page 2
            // was applied, the next load-more asks for page 3. curr_page moves only when a reply
            // succeeds.
            load_page = refresh ? PAGE_FROM : curr_page + 1;
            JSONObject json = new JSONObject();
            UserData userData = appDefault.getUserData();
            try {
                // Logged-out users send empty strings for userid and token. A logged-in id is
                // parsed to a number; if parsing throws, the exception is caught and the later
                // keys are left out of the body.
                json.put("userid", userData == null ? "" : Integer.valueOf(userData.getUserid()));
                json.put("token", userData == null ? "" : userData.getToken());
                json.put("page", load_page);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both callbacks take the same lock before handling the reply, so a new request cannot
            // reset load_page while a reply is being applied.
            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=Charity&a=index", json, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int resultCode, String resultMsg, String result) {
                    synchronized (syncObject) {
                        onSecondResult(resultCode, resultMsg, result, refresh);
                    }
                }

                @Override
                public void onHttpFail(int resultCode, String error) {
                    synchronized (syncObject) {
                        onSecondResult(resultCode, error, null, refresh);
                    }
                }
            });
        }
    }

    private void onSecondResult(int resultCode, String resultMsg, String result, boolean refresh) {
        if (!isAdded() || getActivity() == null) return;
        // A reply is applied only when load_page is the first page or the page right after
        // curr_page; with curr_page 2, a load_page of 3 passes.
        if (load_page != PAGE_FROM && load_page != curr_page+1) return;

        String totalAmount = "";
        if (resultCode == 0) {
            try {
                if (!TextUtils.isEmpty(result)) {
                    JSONObject json = new JSONObject(result);
                    List<String> notices = new ArrayList<String>();
                    List<SecondObject> items = new ArrayList<SecondObject>();
                    // Only a refresh reply is read for header data (total amount, rules address
                    // and notices), so a load-more leaves those unchanged.
                    if (refresh) {
                        totalAmount = RegHelper.getJSONString(json, "total_amount");
                        rule_url = RegHelper.getJSONString(json, "rule_url");

                        JSONArray noticesArray = new JSONArray(RegHelper.getJSONArrayText(json, "notice"));
                        for (int i=0; i<noticesArray.length(); i++) {
                            notices.add(noticesArray.getString(i));
                        }
                    }
                    JSONArray dataArray = new JSONArray(RegHelper.getJSONArrayText(json, "list"));
                    for (int i=0; i<dataArray.length(); i++) {
                        JSONObject object = dataArray.getJSONObject(i);
                        SecondObject item = new SecondObject(
                                RegHelper.getJSONInt(object, "id"),
                                RegHelper.getJSONString(object, "img"),
                                RegHelper.getJSONString(object, "title"),
                                RegHelper.getJSONString(object,"title_qishu"),
                                RegHelper.getJSONInt(object, "status"),
                                RegHelper.getJSONString(object,"content"),
                                RegHelper.getJSONString(object,"amount"),
                                RegHelper.getJSONString(object,"total_amount"),
                                RegHelper.getJSONInt(object, "peoples"),
                                RegHelper.getJSONString(object,"days"),
                                RegHelper.getJSONInt(object, "is_zhibo"),
                                RegHelper.getJSONString(object,"zhibo_date"),

                                RegHelper.getJSONInt(object, "ancthorid"),
                                RegHelper.getJSONInt(object, "liveid"),
                                RegHelper.getJSONInt(object, "play_status"),
                                RegHelper.getJSONInt(object, "screen_mode"),

                                RegHelper.getJSONString(object, "aixinzhi"),
                                RegHelper.getJSONString(object, "aixinzhi_url")
                        );
                        items.add(item);
                    }
                    // The lists are cleared only after every row has parsed, so a refresh reply
                    // that fails to parse keeps the rows already shown.
                    if (refresh) {
                        noticelist.clear();
                        datalist.clear();
                    }
                    noticelist.addAll(notices);
                    datalist.addAll(items);
                    // The refresh layout is given the number of rows in this reply.
                    refreshLayout.finishData(dataArray.length());
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any parse error turns the reply into a failure with code -1. The message names a
                // network problem when there was no body and a JSON problem otherwise.
                resultCode = -1;
                resultMsg = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        // The refresh or load-more animation is closed on success and on failure alike.
        if (refresh) {
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }

        if (resultCode == 0) {
            // The empty-data layout shows only when no rows are held after a successful reply.
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            if (refresh) {
                addHeaderView(totalAmount, noticelist);
            }
            // The adapter is created once per list view. Later calls hand it the same datalist
            // instance and ask it to redraw.
            if (secondAdapter == null) {
                secondAdapter = new SecondAdapter(LayoutInflater.from(baseActivity), datalist);
                listView.setAdapter(secondAdapter);
            } else {
                secondAdapter.updateData(datalist);
            }
            // curr_page advances only here, so a failed load-more asks for the same page again
            // next time.
            curr_page = load_page;
        } else {
            Toast.makeText(baseActivity, resultMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called from a row's live button. Without a network it shows a toast and stops; otherwise it
     * shows the loading dialog and posts the user id and room id, and onPlayerResult handles the
     * reply.
     */
    public void getPlayerInfo(final int VChatRoomID, final String ancthorid) {
        if (!RegHelper.isNetwork(baseActivity)) {
            Toast.makeText(baseActivity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        //显示Loading
        loadDialog.setLoadingMsg("加载中...");
        loadDialog.show();

        UserData userData = appDefault.getUserData();
        JSONObject json = new JSONObject();
        try {
            json.put("userid", userData == null ? "" : Integer.valueOf(userData.getUserid()));
            json.put("liveid", VChatRoomID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=initInfo", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String resultMsg, String result) {
                onPlayerResult(resultCode, resultMsg, result, VChatRoomID, ancthorid);
            }

            @Override
            public void onHttpFail(int resultCode, String error) {
                onPlayerResult(resultCode, error, null, VChatRoomID, ancthorid);
            }
        });
    }

    private void onPlayerResult(int resultCode, String resultMsg, String result, int liveid, String ancthorid) {
        // The loading dialog is closed first, whatever the outcome.
        loadDialog.dismiss();

        String picUrl = "";
        String groupid = "";
        String play_url = "";
        // These defaults remain when a successful reply has an empty body; play_status -1 then
        // takes the live player branch with empty strings.
        int play_status = -1;
        int screen_mode = 0;
	    int userlevel=0;
	    int grade=0;
	    int gradeicon=0;

        if (resultCode == 0) {
            try {
                if (!TextUtils.isEmpty(result)) {
                    JSONObject json = new JSONObject(result);
                    play_status = RegHelper.getJSONInt(json, "play_status");
                    groupid = RegHelper.getJSONString(json, "groupid");
                    play_url = RegHelper.getJSONString(json, "play_url");
                    picUrl = RegHelper.getJSONString(json, "picurl");

                    screen_mode = RegHelper.getJSONInt(json, "screen_mode");
	                userlevel = RegHelper.getJSONInt(json, "userlevel");
	                grade = RegHelper.getJSONInt(json, "grade");
		            gradeicon=RegHelper.getJSONInt(json, "gradeicon");
                }
            } catch (Exception e) {
                e.printStackTrace();
                resultCode = -1;
                resultMsg = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        // On success, the level, grade and grade icon from the reply are copied into the stored
        // user data before it is saved.
        if (resultCode == 0) {
            UserData userData = appDefault.getUserData();
            if (userData!=null){//更新用户等级信息
	            userData.setUserlevel(userlevel);
	            userData.setGrade(grade);
	            userData.setGradeicon(gradeicon);
            }
	        appDefault.updateUserData(userData);

            // play_status 1 opens the anchor's home page, with the anchor id parsed to an int (0
            // if it is not a number). Any other value opens the live player, but only when the app
            // is logged in.
            if (play_status == 1) {
                Intent intent = new Intent(baseActivity, HomeAnchorPage.class);
                intent.putExtra("serverUserId", ConvertUtil.convertToInt(ancthorid,0));
                startActivity(intent);
            } else {
                //当前用户尚未登录时提示登录，不进入房间
                if (!App.isAppLogin()) {
                    ToastUtils.showShort(R.string.app_login_account);
                    return;
                }

                startLivePlayerActivity(liveid,picUrl,groupid,play_url,screen_mode);
            }
        } else if (resultCode == 2) {
            appDefault.setUserData(null);
            Intent intent = new Intent(baseActivity, LoginPage.class);
            startActivity(intent);
        } else {
            Toast.makeText(baseActivity, resultMsg, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Tracking follows resume and pause only while the fragment is marked visible;
        // setUserVisibleHint covers hint changes made while the fragment is already resumed.
        if (getUserVisibleHint()) {
            onVisibilityChangedToUser(true, false);
        }
    }

    @Override
    protected void initVisibleData() {}

    @Override
    public void onPause() {
        super.onPause();
        if (getUserVisibleHint()) {
            onVisibilityChangedToUser(false, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreateView and disposes any pending list
        // request.
        baseActivity.unregisterReceiver(mReceiver);
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The list refreshes only when the apply page returns RESULT_OK with apply_back true; a
        // null intent counts as false.
        if (requestCode==REQUEST_APPLY && resultCode==Activity.RESULT_OK) {
            boolean bBack = intent != null && intent.getBooleanExtra("apply_back", false);
            if (bBack) {
                refreshLayout.startRefresh();
            }
        }
    }



    /**
     * Reads rows straight from the list it is given, which is the fragment's datalist, so rows
     * added there appear once updateData calls notifyDataSetChanged.
     */
    class SecondAdapter extends BaseAdapter {

        LayoutInflater inflater;
        List<SecondObject> datalist;

        public SecondAdapter(LayoutInflater inflater, List<SecondObject> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }

        public void updateData(List<SecondObject> data){
            datalist = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() { return datalist.size(); }

        @Override
        public Object getItem(int position) { return datalist.get(position); }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row view is reused, but its child views are looked up again on every
            // bind.
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.item_second_list, null);
            }

            LinearLayout itemLayout = (LinearLayout) view.findViewById(R.id.itemLayout);
            ImageView pictureImage = (ImageView) view.findViewById(R.id.pictureImage);
            TextView titleText = (TextView) view.findViewById(R.id.titleText);
            TextView qiText = (TextView) view.findViewById(R.id.qiText);
            TextView contentText = (TextView) view.findViewById(R.id.contentText);
            TextView moreText = (TextView) view.findViewById(R.id.moreText);
            TextView statusText = (TextView) view.findViewById(R.id.statusText);

            LinearLayout goodinLayout = (LinearLayout) view.findViewById(R.id.goodinLayout);
            TextView timeText = (TextView) view.findViewById(R.id.timeText);
            ProgressSeekBar progressBar = (ProgressSeekBar) view.findViewById(R.id.progressSeekBar);
            TextView peopleText = (TextView) view.findViewById(R.id.peopleText);
            TextView amountText = (TextView) view.findViewById(R.id.amountText);

            FrameLayout aixinFrame = (FrameLayout) view.findViewById(R.id.aixinFrame);
            TextView aixinText = (TextView) view.findViewById(R.id.aixinText);
            TextView aixinMsgText = (TextView) view.findViewById(R.id.aixinMsgText);

            FrameLayout doinggoodFrame = (FrameLayout) view.findViewById(R.id.doinggoodFrame);
            TextView livetimeText = (TextView) view.findViewById(R.id.livetimeText);
            TextView comeText = (TextView) view.findViewById(R.id.comeText);

            final SecondObject data = datalist.get(position);

            // goodinLayout shows only for status 1; the live frame shows only for status 2 rows
            // that have is_zhibo 1.
            goodinLayout.setVisibility(data.status == 1 ? View.VISIBLE : View.GONE);
            doinggoodFrame.setVisibility(data.status == 2 && data.is_zhibo==1 ? View.VISIBLE : View.GONE);

            TCUtils.showSquarepicWithUrl(baseActivity, pictureImage, data.img, R.drawable.image_default_xiuxing_banner);
            titleText.setText(data.title);
            qiText.setText(data.title_qishu);
            contentText.setText(data.content);

            // Status 1, 2 and 3 each get their own label and colour; any other status hides the
            // label.
            if (data.status == 1) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setTextColor(0xFF04A936);
                statusText.setText("积德中");
            } else if (data.status == 2) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setTextColor(0xFFF19548);
                statusText.setText("行善中");
            } else if (data.status == 3){
                statusText.setVisibility(View.VISIBLE);
                statusText.setTextColor(0xFF1B2F85);
                statusText.setText("已结缘");
            } else {
                statusText.setVisibility(View.GONE);
            }

            timeText.setText("已有"+ data.peoples +"位施主参与本期菩萨行");
            // The progress bar shows the percentage raised; a total_amount of "250" against an
            // amount of "1000" gives 0.25 × 100 = 25. Both strings are parsed as floats and the
            // result is truncated to an int.
            progressBar.setProgress((int)(Float.valueOf(data.total_amount) / Float.valueOf(data.amount) * 100));
            peopleText.setText("已有"+ data.peoples +"位施主激活善金");
            amountText.setText("善金目标: "+ data.amount +"元");

            aixinText.setText("爱心值" + data.aixinzhi);

            livetimeText.setText(data.zhibo_date);



            // The listeners are replaced on every bind so that a recycled view opens its current
            // row. The analytics label covers status 1 and status 2, and every other status gets
            // the third label.
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.onUmengEvent(baseActivity, "bodhisattva_line_enter", "status",data.status==1?"1积德中":data.status==2?"行善中":"已结缘");

                    Intent intent = new Intent(baseActivity, GoodGoldItemPage.class);
                    intent.putExtra("charityid", data.id);
                    startActivity(intent);
                }
            });

            moreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.onUmengEvent(baseActivity, "bodhisattva_line_enter", "status",data.status==1?"1积德中":data.status==2?"行善中":"已结缘");

                    Intent intent = new Intent(baseActivity, GoodGoldItemPage.class);
                    intent.putExtra("charityid", data.id);
                    startActivity(intent);
                }
            });

            // Passes the row's live room id and its anchor id as a string to getPlayerInfo.
            comeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getPlayerInfo(data.liveid,String.valueOf(data.ancthorid));
                }
            });

            aixinMsgText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(baseActivity, WebViewPage.class);
                    intent.putExtra("title", "什么是爱心值？");
                    intent.putExtra("url", data.aixinzhi_url);
                    startActivity(intent);
                }
            });

            return view;
        }
    }


    /**
     * One list row as read in onSecondResult; each field is filled from the JSON key of the same
     * name, with numbers read as int and text read as String.
     */
    class SecondObject {

        int id;
        String img;                 // 图片
        String title;               // 标题
        String title_qishu;         // 标题期数
        int status;                 // 状态 1:积德中 2:行善中 3:已结缘
        String content;             // 内容
        String amount;              // 目标金额
        String total_amount;        // 已筹金额
        int peoples;                // 人数
        String days;                // 天数
        int is_zhibo;                // 是否直播
        String zhibo_date;           // 直播日期

        int ancthorid;
        int liveid;
        int play_status;
        int screen_mode;


        String aixinzhi;        // 爱心值
        String aixinzhi_url;    // 爱心值说明页地址

        public SecondObject(int id, String img, String title, String title_qishu, int status, String content,
                            String amount, String total_amount, int peoples, String days, int is_zhibo, String zhibo_date,
                            int ancthorid, int liveid, int play_status, int screen_mode,
                            String aixinzhi, String aixinzhi_url) {
            this.id = id;
            this.img = img;
            this.title = title;
            this.title_qishu = title_qishu;
            this.status = status;
            this.content = content;
            this.amount = amount;
            this.total_amount = total_amount;
            this.peoples = peoples;
            this.days = days;
            this.is_zhibo = is_zhibo;
            this.zhibo_date = zhibo_date;

            this.ancthorid = ancthorid;
            this.liveid = liveid;
            this.play_status = play_status;
            this.screen_mode = screen_mode;


            this.aixinzhi = aixinzhi;
            this.aixinzhi_url = aixinzhi_url;
        }
    }


    class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(App.MESSAGE_TOKEN_CHANGED)) {

            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visibility changes count only while the fragment is resumed; otherwise onResume and
        // onPause start and end the page tracking.
        if (isResumed()) {
            onVisibilityChangedToUser(isVisibleToUser, true);
        }
    }

    public void onVisibilityChangedToUser(boolean isVisibleToUser, boolean isHappenedInSetUserVisibleHint) {
        if (isVisibleToUser) {
            // Page start and page end are recorded under the class's simple name, so every start
            // has a matching end.
            MobclickAgent.onPageStart(getClass().getSimpleName());
        } else {
            MobclickAgent.onPageEnd(getClass().getSimpleName());
        }
    }

}
