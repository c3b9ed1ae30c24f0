/*
 * Shows a paged list of charity campaigns loaded from the server, topped by a header with a total
 * amount and a scrolling line of notices. The refresh layout drives loading: a pull-down or
 * startRefresh calls getSecondData(true) for the first page, and a pull-up calls
 * getSecondData(false) for the next page. Each response goes through onSecondResult, which either
 * rebuilds or extends datalist, the list that SecondAdapter also holds. The page counters and the
 * pending request handle are guarded by syncObject. A row's live entry calls getPlayerInfo, whose
 * reply in onPlayerResult opens either an anchor page or a live player, and results coming back
 * from the login and apply pages start a fresh reload.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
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

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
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

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 善业（菩萨行）
 */
public class GoodGoldHomePage extends BaseActivity {

    /**
     * Request codes that onActivityResult matches to decide whether a returning page should
     * trigger a reload.
     */
    private final static int REQUEST_LOGIN = 1;
    private final static int REQUEST_APPLY = 2;

    /**
     * Header views are looked up once, when addHeaderView first inflates the header, so they stay
     * null until the first successful refresh.
     */
    ImageView promptImg = null;
    TextView promptAmount = null;
    Button promptBtn = null;
    TextView marqueeView = null;

    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    /**
     * Both lists are created once in onCreate and cleared in place on refresh, so the adapter
     * keeps pointing at the same datalist object for the whole page life.
     */
    List<String> noticelist = null;
    List<SecondObject> datalist = null;
    SecondAdapter secondAdapter = null;

    /**
     * load_page is the page being requested and curr_page is the last page applied. Both start at
     * PAGE_FROM - 1 (0), meaning nothing is loaded yet. For example, after a refresh curr_page is
     * 1, and the next load-more requests page 2.
     */
    int PAGE_FROM = 1;
    int load_page = PAGE_FROM - 1;
    int curr_page = PAGE_FROM - 1;
    int PAGE_SIZE = 10;
    /**
     * Filled from the first-page response. The rules link reads it when clicked, so it stays empty
     * until a refresh succeeds.
     */
    String rule_url = "";

    /**
     * syncObject serialises request start and response handling. mDisposable is the handle of the
     * latest page request; it is disposed before a new request and in onDestroy.
     */
    Object syncObject;
    Disposable mDisposable;
    LoadingDialog loadDialog = null;
    /**
     * Replaced in onCreate by the real display width; 1080 only applies before that.
     */
    int widthPixels = 1080;
    /**
     * Becomes non-null once the header has been inflated and added to the list, which keeps later
     * refreshes from adding a second header.
     */
    View headerView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goodgold_home_page);

        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        // These are created before startRefresh at the end of onCreate, because that call leads
        // straight into getSecondData and onSecondResult, which use them.
        datalist = new ArrayList<>();
        noticelist = new ArrayList<>();
        syncObject = new Object();

        loadDialog = new LoadingDialog(this);
        widthPixels = getResources().getDisplayMetrics().widthPixels;

        //返回
        ImageView appBack = findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        TextView appTitle = findViewById(R.id.appTitle);
        appTitle.setText("菩萨行");

        final TextView appRightText = findViewById(R.id.appRightText);
        appRightText.setVisibility(View.VISIBLE);
        appRightText.setText("参与规则");
        // rule_url is read at click time, so the link opens whatever the latest refresh supplied.
        appRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AppUtils.onUmengEvent(GoodGoldHomePage.this,"bodhisattva_line_rules");
                Intent intent = new Intent(GoodGoldHomePage.this, WebViewPage.class);
                intent.putExtra("title", "参与规则");
                intent.putExtra("url", rule_url);
                startActivity(intent);
            }
        });

        refreshLayout = findViewById(R.id.refreshLayout);
        listView = findViewById(R.id.listView);
        loadImage = findViewById(R.id.loadImage);
        dataLayout = findViewById(R.id.dataLayout);
        dataText = findViewById(R.id.dataText);
        networkLayout = findViewById(R.id.networkLayout);
        networkBttn = findViewById(R.id.networkBttn);

        // A pull-down resets paging to the first page, while a pull-up requests the page after
        // curr_page.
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
        LoadingHView headerView = new LoadingHView(this);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);
        LoadingView loadingView = new LoadingView(this);
        refreshLayout.setBottomView(loadingView);

        // The retry button on the no-network panel simply reruns the pull-down refresh.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                refreshLayout.startRefresh();
            }
        });

        // Starts the first load only after the listener, header and footer views are in place.
        refreshLayout.startRefresh();
    }

    /**
     * Inflates and attaches the header only on the first call. Later calls just refresh the amount
     * and notices and rebind the two click listeners.
     */
    private void addHeaderView(String total_amount, List<String> notices){
        if(headerView == null) {
            headerView = LayoutInflater.from(GoodGoldHomePage.this).inflate(R.layout.header_second_view, null);
            promptImg = headerView.findViewById(R.id.promptImg);
            promptAmount = headerView.findViewById(R.id.promptAmount);
            promptBtn = headerView.findViewById(R.id.promptBtn);
            marqueeView = headerView.findViewById(R.id.marqueeView);
            listView.addHeaderView(headerView);
        }

        promptAmount.setText(total_amount);
        marqueeView.setVisibility(notices != null && notices.size() > 0 ? View.VISIBLE : View.GONE);
        // Joins the notices, each followed by a run of full-width spaces, and sets the text only
        // at the last element. For example, ["a","b"] becomes "a" + gap + "b" + gap. An empty list
        // never reaches setText, so the old text stays but the view is hidden.
        String totalString="";
        for (int i=0;i<notices.size();i++){
            String itemString = notices.get(i);
            totalString= totalString + itemString + "　　　　　　";
            if(i==notices.size()-1){
                marqueeView.setText(totalString);
            }
        }

        promptImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.onUmengEvent(GoodGoldHomePage.this,"bodhisattva_line_introduction");

                Intent intent = new Intent(GoodGoldHomePage.this, GoodGoldTotalPage.class);
                startActivity(intent);
            }
        });

        // Applying needs a stored user. Without one, the login page opens with plain
        // startActivity, so nothing reloads on return. With one, the apply page opens for
        // REQUEST_APPLY.
        promptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AppUtils.onUmengEvent(GoodGoldHomePage.this,"bodhisattva_line_application");

                App app = (App) getApplication();
                UserData userData = app.getUserData();
                if (userData == null) {
                    Intent intent = new Intent(GoodGoldHomePage.this, LoginPage.class);
                    startActivity(intent);
                    return;
                }
                Intent intent = new Intent(GoodGoldHomePage.this, GoodGoldApplyPage.class);
                startActivityForResult(intent, REQUEST_APPLY);
            }
        });
    }

    /**
     * Without a network it shows the network panel and ends whichever animation is running, so the
     * layout is not left spinning. With a network it cancels any pending request and posts a new
     * one for load_page.
     */
    private void getSecondData(final boolean refresh) {
        boolean network = RegHelper.isNetwork(this);
        networkLayout.setVisibility(network ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!network) {
            if (refresh) {
                refreshLayout.finishRefreshing();
            } else {
                refreshLayout.finishLoadmore();
            }
            return;
        }

        // The lock keeps load_page from changing while a response callback is running
        // onSecondResult under the same lock.
        synchronized (syncObject) {
            if (mDisposable != null) {
                mDisposable.dispose();
            }
            // Refresh always asks for page 1. Load-more asks for curr_page + 1; for example,
            // curr_page 3 gives page 4.
            load_page = refresh ? PAGE_FROM : curr_page + 1;

            JSONObject jsonParam = new JSONObject();
            App app = (App) getApplication();
            UserData userData = app.getUserData();
            try {
                // A visitor with no stored user sends empty userid and token values instead of
                // skipping the request.
                jsonParam.put("userid", (userData == null ? "" : userData.getUserid()));
                jsonParam.put("token", (userData == null ? "" : userData.getToken()));
                jsonParam.put("page", load_page);
            } catch (Exception e) {
                e.printStackTrace();
            }

            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=Charity&a=index", jsonParam, new OnHttpResultListener() {

                @Override
                public void onHttpSuccess(int status, String message, String data) {
                    // Each callback takes the same lock, so handling a reply cannot interleave
                    // with a new request being set up.
                    synchronized (syncObject) {
                        onSecondResult(status, message, data, refresh);
                    }
                }

                @Override
                public void onHttpFail(int httpcode, String erromsg) {
                    synchronized (syncObject) {
                        onSecondResult(httpcode, erromsg, null, refresh);
                    }
                }
            });
        }
    }

    /**
     * Parses one page reply, updates the lists and header, ends the refresh animation, and then
     * either shows the data, sends the user to log in, or shows a toast.
     */
    private void onSecondResult(int status, String message, String data, boolean refresh) {
        int position = load_page;
        // ignore responses that belong to an outdated request
        if (position != PAGE_FROM && position != curr_page + 1) {
            return;
        }

        String total_amount = "";
        switch (status){
            case 0:{ //成功
                try {
                    if (!TextUtils.isEmpty(data)) {
                        JSONObject jsonData = new JSONObject(data);
                        // Only a first-page reply clears both lists and reads the header fields.
                        // Later pages go straight to appending rows.
                        if(refresh) {
                            noticelist.clear();
                            datalist.clear();
                            total_amount = RegHelper.getJSONString(jsonData, "total_amount");
                            rule_url = RegHelper.getJSONString(jsonData, "rule_url");

                            String noticeData = RegHelper.getJSONArrayText(jsonData, "notice");
                            JSONArray noticeArray = new JSONArray(noticeData);
                            for (int i = 0; i < noticeArray.length(); i++) {
                                noticelist.add(noticeArray.getString(i));
                            }
                        }
                        // Each entry of "list" becomes one SecondObject, and rows are appended in
                        // server order, so load-more extends the existing list.
                        String jsonAttr = RegHelper.getJSONArrayText(jsonData, "list");
                        JSONArray jsonArr = new JSONArray(jsonAttr);
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject rowData = jsonArr.getJSONObject(i);
                            SecondObject itemObject = new SecondObject(
                                    RegHelper.getJSONInt(rowData, "id"),
                                    RegHelper.getJSONString(rowData, "img"),
                                    RegHelper.getJSONString(rowData, "title"),
                                    RegHelper.getJSONString(rowData, "title_qishu"),
                                    RegHelper.getJSONInt(rowData, "status"),
                                    RegHelper.getJSONString(rowData, "content"),
                                    RegHelper.getJSONString(rowData, "amount"),
                                    RegHelper.getJSONString(rowData, "total_amount"),
                                    RegHelper.getJSONInt(rowData, "peoples"),
                                    RegHelper.getJSONString(rowData, "days"),
                                    RegHelper.getJSONInt(rowData, "is_zhibo"),
                                    RegHelper.getJSONString(rowData, "zhibo_date"),
                                    RegHelper.getJSONInt(rowData, "ancthorid"),
                                    RegHelper.getJSONInt(rowData, "liveid"),
                                    RegHelper.getJSONString(rowData, "aixinzhi_url")
                            );
                            datalist.add(itemObject);
                        }
                        // Hands the refresh layout the number of rows this page returned.
                        refreshLayout.finishData(jsonArr.length());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse error is turned into status -1, so it falls through to the toast
                    // branch below. The message is the network string when data is null and the
                    // JSON string otherwise.
                    status = -1;
                    message = getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
                }
            }
            break;
        }


        // Runs for every status, so the refresh or load-more animation always ends, even on
        // failure.
        if (refresh) {
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }

        // On success the empty-state panel appears only when no rows are held at all, and the
        // header is rebuilt only on refresh. curr_page advances only here, so a failed load-more
        // requests the same page again next time.
        if (status == 0) {
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);

            if (refresh) {
                addHeaderView( total_amount, noticelist);
            }

            // The adapter is created on the first success and only notified after that.
            if (secondAdapter == null) {
                secondAdapter = new SecondAdapter(LayoutInflater.from(this), datalist);
                listView.setAdapter(secondAdapter);
            } else {
                secondAdapter.updateData(datalist);
            }
            curr_page = load_page;
        } else if (status == 2) {
            App app = (App) getApplication();
            app.setUserData(null);
            Intent intent = new Intent(this, LoginPage.class);
            startActivityForResult(intent, REQUEST_LOGIN);
        } else {
            doToast(message);
        }
    }

    /**
     * One campaign row as parsed from a "list" entry. status values 1, 2 and 3 pick the label and
     * the sections shown in getView.
     */
    class SecondObject {
        int id;
        String img;
        String title;
        String title_qishu;
        int status;
        String content;
        String amount;
        String total_amount;
        int peoples;
        String days;
        int is_zhibo;
        String zhibo_date;
        int ancthorid;
        int liveid;
        String aixinzhi_url;

        public SecondObject(int id, String img, String title, String title_qishu, int status, String content, String amount, String total_amount, int peoples, String days, int is_zhibo, String zhibo_date, int ancthorid, int liveid, String aixinzhi_url) {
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
            this.aixinzhi_url = aixinzhi_url;
        }
    }

    /**
     * Binds the SecondObject rows to list items. It holds the same list object the activity fills.
     */
    class SecondAdapter extends BaseAdapter {
        LayoutInflater inflater = null;
        List<SecondObject> datalist = null;

        public SecondAdapter(LayoutInflater inflater, List<SecondObject> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }

        /**
         * The activity passes its own datalist here, so in practice this mainly triggers
         * notifyDataSetChanged after rows were cleared or appended.
         */
        public void updateData(List<SecondObject> datalist) {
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
            // The position doubles as the row id; the campaign id is carried separately in the
            // click intent.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                itemView = inflater.inflate(R.layout.item_second_list, null);
            }

            LinearLayout itemLayout = itemView.findViewById(R.id.itemLayout);
            ImageView pictureImage = itemView.findViewById(R.id.pictureImage);
            TextView titleText = itemView.findViewById(R.id.titleText);
            TextView qiText = itemView.findViewById(R.id.qiText);
            TextView contentText = itemView.findViewById(R.id.contentText);
            TextView moreText = itemView.findViewById(R.id.moreText);
            TextView statusText = itemView.findViewById(R.id.statusText);
            LinearLayout goodinLayout = itemView.findViewById(R.id.goodinLayout);
            TextView timeText = itemView.findViewById(R.id.timeText);
            ProgressSeekBar progressSeekBar = itemView.findViewById(R.id.progressSeekBar);
            TextView peopleText = itemView.findViewById(R.id.peopleText);
            TextView amountText = itemView.findViewById(R.id.amountText);
            FrameLayout aixinFrame = itemView.findViewById(R.id.aixinFrame);
            TextView aixinText = itemView.findViewById(R.id.aixinText);
            TextView aixinMsgText = itemView.findViewById(R.id.aixinMsgText);
            FrameLayout doinggoodFrame = itemView.findViewById(R.id.doinggoodFrame);
            TextView livetimeText = itemView.findViewById(R.id.livetimeText);
            TextView comeText = itemView.findViewById(R.id.comeText);

            final SecondObject data = datalist.get(position);
            // goodinLayout shows only for status 1. doinggoodFrame needs both status 2 and
            // is_zhibo equal to 1.
            goodinLayout.setVisibility(data.status == 1 ? View.VISIBLE : View.GONE);
            doinggoodFrame.setVisibility(data.status == 2&&data.is_zhibo==1 ? View.VISIBLE : View.GONE);

            TCUtils.showSquarepicWithUrl(GoodGoldHomePage.this, pictureImage, data.img, R.drawable.image_default_xiuxing_banner);
            titleText.setText(data.title);
            qiText.setText(data.title_qishu);
            contentText.setText(data.content);
            // Any status other than 1, 2 or 3 hides the label entirely.
            if(data.status==1){
                statusText.setVisibility(View.VISIBLE);
                statusText.setTextColor(0xFF04A936);
                statusText.setText("积德中");
            }else if(data.status==2){
                statusText.setVisibility(View.VISIBLE);
                statusText.setTextColor(0xFFF19548);
                statusText.setText("行善中");
            }else if(data.status==3){
                statusText.setVisibility(View.VISIBLE);
                statusText.setTextColor(0xFF1B2F85);
                statusText.setText("已结缘");
            }else{
                statusText.setVisibility(View.GONE);
            }

            timeText.setText("已有"+data.peoples+"位施主参与本期菩萨行");
            // Progress is total_amount divided by amount, times 100, truncated to an int; for
            // example, "250" over "1000" gives 25. Both strings are parsed as floats, so a
            // non-numeric value throws NumberFormatException. An amount of "0" with a positive
            // total gives Infinity, which the cast turns into Integer.MAX_VALUE.
            progressSeekBar.setProgress((int)(Float.valueOf(data.total_amount)/Float.valueOf(data.amount)*100));
            peopleText.setText(Html.fromHtml("已有<font color='#fc9153'>"+data.peoples+"</font>位施主激活善金"));
            amountText.setText("善金目标: "+data.amount+"元");
            aixinText.setText("爱心值"+data.amount);
            livetimeText.setText(data.zhibo_date);

            // The row and the "more" text both open the campaign page with charityid. The
            // analytics label maps status 1 and 2 to their own values and reports every other
            // status with the third label.
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.onUmengEvent(GoodGoldHomePage.this,"bodhisattva_line_enter",
                            "status",(data.status==1?"1积德中":(data.status==2)?"行善中":"已结缘"));

                    Intent intent = new Intent(GoodGoldHomePage.this, GoodGoldItemPage.class);
                    intent.putExtra("charityid", data.id);
                    startActivity(intent);
                }
            });
            moreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.onUmengEvent(GoodGoldHomePage.this,"bodhisattva_line_enter",
                            "status",(data.status==1?"1积德中":(data.status==2)?"行善中":"已结缘"));

                    Intent intent = new Intent(GoodGoldHomePage.this, GoodGoldItemPage.class);
                    intent.putExtra("charityid", data.id);
                    startActivity(intent);
                }
            });

            // Passes the row's liveid and its anchor id, as a string, to the live lookup.
            comeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getPlayerInfo( data.liveid, String.valueOf(data.ancthorid));
                }
            });

            aixinMsgText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(GoodGoldHomePage.this, WebViewPage.class);
                    intent.putExtra("title", "什么是爱心值？");
                    intent.putExtra("url", data.aixinzhi_url);
                    startActivity(intent);
                }
            });
            return itemView;
        }
    }

    /**
     * Shows the loading dialog and posts the room id with the user id, or an empty string for
     * visitors. The reply goes to onPlayerResult, which closes the dialog. The returned handle is
     * not stored in mDisposable.
     */
    public void getPlayerInfo( final int VChatRoomID,final String ancthorid){
        boolean network = RegHelper.isNetwork(this);
        if (!network) {
            doToast(R.string.no_network);
            return;
        }

        loadDialog.setLoadingMsg("加载中...");
        loadDialog.show();

        final App app = (App) getApplication();
        UserData userData = app.getUserData();
        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("userid", userData==null?"":userData.getUserid());
            jsonParam.put("liveid", VChatRoomID);
        }catch (Exception e){
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=initInfo", jsonParam, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int status, String message, String data) {
                onPlayerResult( status, message, data,VChatRoomID,ancthorid,app);
            }

            @Override
            public void onHttpFail(int httpcode, String erromsg) {
                onPlayerResult( httpcode, erromsg, null,VChatRoomID,ancthorid,app);
            }
        });
    }

    /**
     * play_status starts at -1. A success reply with empty data therefore skips the anchor branch
     * and tries the live player with empty group, URL and picture values.
     */
    private void onPlayerResult( int status, String message, String data,final int VChatRoomID,final String ancthorid,App app){
        loadDialog.dismiss();
        String groupid = "", play_url = "", picurl = "";
        int  play_status = -1, userlevel=0, grade=0, gradeicon=0, screen_mode=0;
        switch (status){
            case 0:{ //成功
                try {
                    if (!TextUtils.isEmpty(data)) {
                        JSONObject jsonData = new JSONObject(data);
                        play_status = RegHelper.getJSONInt(jsonData, "play_status");
                        groupid = RegHelper.getJSONString(jsonData,"groupid" );
                        play_url = RegHelper.getJSONString(jsonData,"play_url" );
                        picurl = RegHelper.getJSONString(jsonData,"picurl" );
                        screen_mode = RegHelper.getJSONInt(jsonData, "screen_mode");
                        userlevel = RegHelper.getJSONInt(jsonData,"userlevel" );
                        grade = RegHelper.getJSONInt(jsonData,"grade" );
                        gradeicon = RegHelper.getJSONInt(jsonData,"gradeicon" );
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    status = -1;
                    message = getResources().getString(data == null
                            ? R.string.network_exception : R.string.json_exception);
                }
            }
            break;
        }

        // Copies the level and grade values from the reply into the stored user before routing.
        // updateUserData is called even when no user is stored.
        if (status == 0) {
            UserData myInfo = app.getUserData();
            if (myInfo != null) {
                myInfo.setUserlevel(userlevel);
                myInfo.setGrade(grade);
                myInfo.setGradeicon(gradeicon);
            }
            app.updateUserData(myInfo);

            // play_status 1 opens the anchor home page instead of the player. The anchor id string
            // is converted with 0 passed as the fallback argument.
            if (play_status==1) {
                Intent intent = new Intent(this, HomeAnchorPage.class);
                intent.putExtra("serverUserId", ConvertUtil.convertToInt(ancthorid,0));
                startActivity(intent);
            }else{
                // Every other play status requires App.isAppLogin before the player starts;
                // otherwise a short toast is shown and nothing opens.
                if(!App.isAppLogin()){
                    ToastUtils.showShort(R.string.app_login_account);
                    return;
                }
                startLivePlayerActivity(VChatRoomID, picurl,groupid, play_url,screen_mode);
            }
        } else if(status == 2){
            app.setUserData(null);
            Intent intent = new Intent(this, LoginPage.class);
            startActivity(intent);
        }else {
            doToast(message);
        }
    }


    @Override
    protected void onDestroy() {
        // Disposing the pending page request under the lock keeps its reply from being processed
        // once the page is being torn down.
        synchronized (syncObject) {
            if (mDisposable != null) {
                mDisposable.dispose();
            }
        }
        super.onDestroy();
    }

    /**
     * A reload happens only for a successful login that returned data, or for an apply result
     * whose apply_back extra is true.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK){
            if(data != null){
                refreshLayout.startRefresh();
            }
        }
        if(requestCode == REQUEST_APPLY && resultCode == Activity.RESULT_OK){
            if(data != null && data.getBooleanExtra("apply_back", false)) {
                refreshLayout.startRefresh();
            }
        }
    }
}
