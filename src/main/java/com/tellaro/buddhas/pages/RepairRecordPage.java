/*
 * Shows a user's practice records in three tabs, each backed by its own list, stat views and
 * empty-state panel: recitation (htype 1), sutra copying (htype 2) and meditation (htype 3). A tab
 * change or a period click (total, day, week, month, sent as ttype 0 to 3) sets htype and ttype,
 * and getRecordData then posts them with the user's id, token and page number. onRecordResult
 * parses the reply into the list of the tab that sent the request, updates that tab's title and
 * stats, and rebinds its list view through ItemAdapter. mDisposable, load_page and
 * curr_page_figure are shared between sending and handling, so both run under syncObject, and
 * isLoading blocks tab and period clicks while a request is pending.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.ClassicsFooter;
import com.tellaro.buddhas.widget.ClassicsHeader;
import com.tellaro.buddhas.widget.PagerLayout;
import com.tellaro.buddhas.widget.WrapListView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Selection state lives in the views' selected flags, which htype and ttype mirror; onPageChange
 * re-reads those flags when the tab changes, so the next request matches what the tab already
 * shows.
 */
public class RepairRecordPage extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the login screen; onActivityResult checks it before reloading after a
     * successful login.
     */
    private static final int REQUEST_LOGIN = 1; // 打开登录界面
    FrameLayout japaFrame = null;           // 持咒tab
    FrameLayout scriptingFrame = null;      // 抄经tab
    FrameLayout meditationFrame = null;     // 打坐tab
    SmartRefreshLayout refreshLayout = null;
    PagerLayout tabLayout = null;
    ScrollView scrollView = null;

    // 持咒UI
    TextView txtRepairTitle = null;         // 标题
    TextView txtScriptingTitle = null;      // 标题
    TextView txtMeditationTitle = null;     // 标题
    TextView  jaTotalText = null;           // 累计
    TextView  jaDayText = null;             // 当日
    TextView  jaWeekText = null;            // 本周
    TextView  jaMonthText = null;           // 当月
    TextView  japaNumText = null;           // 咒语数量
    TextView  japaCountText = null;         // 持咒次数
    WrapListView japaListView = null;       // 咒语列表数据

    // 抄经UI
    TextView  scTotalText = null;           // 累计
    TextView  scDayText = null;             // 当日
    TextView  scWeekText = null;            // 本周
    TextView  scMonthText = null;           // 当月
    TextView  scriptingCountText = null;    // 经文次数
    WrapListView scriptingListView = null;  // 经文列表数据

    // 打坐UI
    TextView  meTotalText = null;         // 累计
    TextView  meDayText = null;           // 当日
    TextView  meWeekText = null;          // 本周
    TextView  meMonthText = null;         // 当月
    TextView  meditationTimeText = null;  // 打坐时长
    WrapListView meditationListView = null;  // 打坐记录数据

    // 加载数据
    ImageView loadImage = null;
    LinearLayout jaDataLayout = null;
    TextView jaDataText = null;
    LinearLayout scDataLayout = null;
    TextView scDataText = null;
    LinearLayout meDataLayout = null;
    TextView meDataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    // 分页数据
    Object syncObject = null;
    Disposable mDisposable = null;
    /**
     * load_page starts at 0, one below PAGE_FROM, meaning no page has been requested yet;
     * getRecordData sets it to the page number being requested.
     */
    int PAGE_FROM = 1;         // 开始页码
    int load_page = PAGE_FROM-1;
    int PAGE_SIZE = 10;         // 每页条数
    /**
     * Last page that was applied successfully; only the success branch of onRecordResult advances
     * it, so a failed request leaves it unchanged.
     */
    int curr_page_figure = PAGE_FROM-1;
    /**
     * True from the moment a request is sent until onRecordResult handles its result; onClick
     * ignores period and tab clicks while it is set.
     */
    boolean isLoading = false;

    // 列表数据
    List<ItemObject> ja_datalist = null;
    List<ItemObject> sc_datalist = null;
    List<ItemObject> me_datalist = null;
    ItemAdapter mAdapter = null;

    LoadingDialog loadDialog = null;
    /**
     * Tab code sent as "htype": 1 recitation, 2 copying, 3 meditation, set in onPageChange from
     * whichever frame is selected.
     */
    int htype = 1;
    /**
     * Period code sent as "ttype": 0 total, 1 day, 2 week, 3 month, matching the four period views
     * of each tab.
     */
    int ttype = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repair_record_page);
        // 设置状态栏
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        // The lock and the lists are created before any listener is registered, because the
        // autoRefresh at the end of onCreate leads to getRecordData, which uses both.
        loadDialog = new LoadingDialog(this);
        syncObject = new Object();
        ja_datalist = new ArrayList<ItemObject>();
        sc_datalist = new ArrayList<ItemObject>();
        me_datalist = new ArrayList<ItemObject>();

        // 标题位置
        ImageView appBackView = (ImageView) findViewById(R.id.appBack);
        TextView appTitle = (TextView) findViewById(R.id.appTitle);
        appTitle.setText("修行记录");

        japaFrame = (FrameLayout) findViewById(R.id.japaFrame);
        scriptingFrame = (FrameLayout) findViewById(R.id.scriptingFrame);
        meditationFrame = (FrameLayout) findViewById(R.id.meditationFrame);
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
        tabLayout = (PagerLayout) findViewById(R.id.tabLayout);
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        // 持咒UI
        txtRepairTitle = (TextView) findViewById(R.id.txtRepairTitle);
        txtScriptingTitle = (TextView) findViewById(R.id.txtScriptingTitle);
        txtMeditationTitle = (TextView) findViewById(R.id.txtMeditationTitle);
        jaTotalText = (TextView) findViewById(R.id.jaTotalText);
        jaDayText = (TextView) findViewById(R.id.jaDayText);
        jaWeekText = (TextView) findViewById(R.id.jaWeekText);
        jaMonthText = (TextView) findViewById(R.id.jaMonthText);
        japaNumText = (TextView) findViewById(R.id.japaNumText);
        japaCountText = (TextView) findViewById(R.id.japaCountText);
        japaListView = (WrapListView) findViewById(R.id.japaListView);

        // 抄经UI
        scTotalText = (TextView) findViewById(R.id.scTotalText);
        scDayText = (TextView) findViewById(R.id.scDayText);
        scWeekText = (TextView) findViewById(R.id.scWeekText);
        scMonthText = (TextView) findViewById(R.id.scMonthText);
        scriptingCountText = (TextView) findViewById(R.id.scriptingCountText);
        scriptingListView = (WrapListView) findViewById(R.id.scriptingListView);

        // 打坐UI
        meTotalText = (TextView) findViewById(R.id.meTotalText);
        meDayText = (TextView) findViewById(R.id.meDayText);
        meWeekText = (TextView) findViewById(R.id.meWeekText);
        meMonthText = (TextView) findViewById(R.id.meMonthText);
        meditationTimeText = (TextView) findViewById(R.id.meditationTimeText);
        meditationListView = (WrapListView) findViewById(R.id.meditationListView);

        // 底部加载区域数据
        loadImage = (ImageView) findViewById(R.id.loadImage);
        jaDataLayout = (LinearLayout) findViewById(R.id.jaDataLayout);
        jaDataText = (TextView) findViewById(R.id.jaDataText);
        scDataLayout = (LinearLayout) findViewById(R.id.scDataLayout);
        scDataText = (TextView) findViewById(R.id.scDataText);
        meDataLayout = (LinearLayout) findViewById(R.id.meDataLayout);
        meDataText = (TextView) findViewById(R.id.meDataText);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);

        // 设置默认背景色
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        // Marks the frame for the new page as selected and derives htype from it. On a tab's first
        // visit none of its period views is selected, so "total" is selected and a refresh loads
        // it; on later visits the tab keeps its data and only ttype is re-derived.
        tabLayout.setOnPageListener(new PagerLayout.OnPageListener() {
            @Override
            public void onPageChange(int pageFigure) {
                japaFrame.setSelected(pageFigure == 0);
                scriptingFrame.setSelected(pageFigure == 1);
                meditationFrame.setSelected(pageFigure == 2);

                if (japaFrame.isSelected()){
                    htype = 1;
                    if(!jaTotalText.isSelected() && !jaDayText.isSelected() &&
                            !jaWeekText.isSelected() && !jaMonthText.isSelected()){
                        jaTotalText.setSelected(true);
                        ttype = 0;
                        refreshLayout.autoRefresh();
                    }else{
                        // Picks the first selected period in the order day, week, month, else
                        // total; for example, returning to a tab whose week view is selected sets
                        // ttype to 2 without reloading.
                        ttype = jaDayText.isSelected() ? 1 : jaWeekText.isSelected() ? 2 : jaMonthText.isSelected() ? 3 : 0;
                    }
                }
                if (scriptingFrame.isSelected()){
                    htype = 2;
                    if(!scTotalText.isSelected() && !scDayText.isSelected() &&
                            !scWeekText.isSelected() && !scMonthText.isSelected()){
                        scTotalText.setSelected(true);
                        ttype = 0;
                        refreshLayout.autoRefresh();
                    }else{
                        // Same derivation as for the recitation tab, read from the copying tab's
                        // period views.
                        ttype = scDayText.isSelected() ? 1 : scWeekText.isSelected() ? 2 : scMonthText.isSelected() ? 3 : 0;
                    }
                }
                if (meditationFrame.isSelected()){
                    htype = 3;
                    if(!meTotalText.isSelected() && !meDayText.isSelected() &&
                            !meWeekText.isSelected() && !meMonthText.isSelected()){
                        meTotalText.setSelected(true);
                        ttype = 0;
                        refreshLayout.autoRefresh();
                    }else{
                        // Same derivation, read from the meditation tab's period views.
                        ttype = meDayText.isSelected() ? 1 : meWeekText.isSelected() ? 2 : meMonthText.isSelected() ? 3 : 0;
                    }
                }
            }
        });

        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setRefreshFooter(new ClassicsFooter(this));
        // Load-more is disabled, and every call to getRecordData in this class passes true, so
        // each request fetches page PAGE_FROM.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setEnableOverScrollDrag(true);  // 启用越界拖动
        // Runs on a pull-down or on autoRefresh and reloads the first page for the current htype
        // and ttype.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                getRecordData(true);
            }
        });

        appBackView.setOnClickListener(this);
        japaFrame.setOnClickListener(this);
        scriptingFrame.setOnClickListener(this);
        meditationFrame.setOnClickListener(this);
        jaTotalText.setOnClickListener(this);
        jaDayText.setOnClickListener(this);
        jaWeekText.setOnClickListener(this);
        jaMonthText.setOnClickListener(this);
        scTotalText.setOnClickListener(this);
        scDayText.setOnClickListener(this);
        scWeekText.setOnClickListener(this);
        scMonthText.setOnClickListener(this);
        meTotalText.setOnClickListener(this);
        meDayText.setOnClickListener(this);
        meWeekText.setOnClickListener(this);
        meMonthText.setOnClickListener(this);
        // The clicked position indexes ja_datalist, the same list the adapter renders, so row and
        // record match; the record's rtype and rname go to the detail page.
        japaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ItemObject itemObject = ja_datalist.get(position);
                Intent intent = new Intent(RepairRecordPage.this, RepairJapaListPage.class);
                intent.putExtra("rtype",itemObject.rtype);
                intent.putExtra("rname", itemObject.rname);
                startActivity(intent);
            }
        });
        scriptingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Indexes sc_datalist the same way and passes the copying record's rtype and
                // rname.
                ItemObject itemObject = sc_datalist.get(position);
                Intent intent = new Intent(RepairRecordPage.this, RepairScriptingListPage.class);
                intent.putExtra("rtype",itemObject.rtype);
                intent.putExtra("rname", itemObject.rname);
                startActivity(intent);
            }
        });
        // For meditation rows the ItemObject field rtype holds the server's rid (see the parsing
        // loop), so it is passed under "rid", together with htype 3.
        meditationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ItemObject itemObject = me_datalist.get(position);
                Intent intent = new Intent(RepairRecordPage.this, RepairBackImagePage.class);
                intent.putExtra("rid",itemObject.rtype);
                intent.putExtra("htype",3);
                startActivity(intent);
            }
        });
        // Retry button on the offline panel; the refresh runs getRecordData, which checks the
        // network again and hides the panel once a connection exists.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.autoRefresh();
            }
        });

        // 默认选择第一个表单
        tabLayout.setPosition(0);
        refreshLayout.autoRefresh();
    }

    @Override
    public void onClick(View v) {
        // Each period case selects one of its tab's four views, sets ttype and reloads page 1.
        // Tab-frame cases only move the pager and leave loading to onPageChange. Both kinds are
        // ignored while isLoading is set.
        switch (v.getId()){
            case R.id.appBack:
                finish();
                break;
            case R.id.jaTotalText:
                if(isLoading == false){
                    setViewShow(jaTotalText, jaTotalText, jaDayText, jaWeekText, jaMonthText);
                    ttype = 0;
                    getRecordData(true);
                }
                break;
            case R.id.jaDayText:
                if(isLoading == false){
                    setViewShow(jaDayText, jaTotalText, jaDayText, jaWeekText, jaMonthText);
                    ttype = 1;
                    getRecordData(true);
                }
                break;
            case R.id.jaWeekText:
                if(isLoading == false){
                    setViewShow(jaWeekText, jaTotalText, jaDayText, jaWeekText, jaMonthText);
                    ttype = 2;
                    getRecordData(true);
                }
                break;
            case R.id.jaMonthText:
                if(isLoading == false){
                    setViewShow(jaMonthText, jaTotalText, jaDayText, jaWeekText, jaMonthText);
                    ttype = 3;
                    getRecordData(true);
                }
                break;
            case R.id.scTotalText:
                if(isLoading == false){
                    setViewShow(scTotalText, scTotalText, scDayText, scWeekText, scMonthText);
                    ttype = 0;
                    getRecordData(true);
                }
                break;
            case R.id.scDayText:
                if(isLoading == false){
                    setViewShow(scDayText, scTotalText, scDayText, scWeekText, scMonthText);
                    ttype = 1;
                    getRecordData(true);
                }
                break;
            case R.id.scWeekText:
                if(isLoading == false){
                    setViewShow(scWeekText, scTotalText, scDayText, scWeekText, scMonthText);
                    ttype = 2;
                    getRecordData(true);
                }
                break;
            case R.id.scMonthText:
                if(isLoading == false){
                    setViewShow(scMonthText, scTotalText, scDayText, scWeekText, scMonthText);
                    ttype = 3;
                    getRecordData(true);
                }
                break;
            case R.id.meTotalText:
                if(isLoading == false){
                    setViewShow(meTotalText, meTotalText, meDayText, meWeekText, meMonthText);
                    ttype = 0;
                    getRecordData(true);
                }
                break;
            case R.id.meDayText:
                if(isLoading == false){
                    setViewShow(meDayText, meTotalText, meDayText, meWeekText, meMonthText);
                    ttype = 1;
                    getRecordData(true);
                }
                break;
            case R.id.meWeekText:
                if(isLoading == false){
                    setViewShow(meWeekText, meTotalText, meDayText, meWeekText, meMonthText);
                    ttype = 2;
                    getRecordData(true);
                }
                break;
            case R.id.meMonthText:
                if(isLoading == false){
                    setViewShow(meMonthText, meTotalText, meDayText, meWeekText, meMonthText);
                    ttype = 3;
                    getRecordData(true);
                }
                break;
            // Tab clicks go through the pager so that frame selection and htype stay in step with
            // the visible page.
            case R.id.japaFrame:
                if(isLoading == false){
                    tabLayout.setPosition(0);
                }
                break;
            case R.id.scriptingFrame:
                if(isLoading == false){
                    tabLayout.setPosition(1);
                }
                break;
            case R.id.meditationFrame:
                if(isLoading == false){
                    tabLayout.setPosition(2);
                }
                break;
        }
    }

    /**
     * Selects exactly the one of v1 to v4 that is the same object as view and clears the rest; the
     * test is by reference, so a view that is not among the four clears all of them.
     */
    private void setViewShow(View view, View v1, View v2, View v3, View v4) {
        v1.setSelected(view == v1);
        v2.setSelected(view == v2);
        v3.setSelected(view == v3);
        v4.setSelected(view == v4);
    }

    // 获取修行记录
    private void getRecordData(boolean refresh) {
        // The offline panel is shown when there is no network and hidden otherwise. When offline,
        // the refresh or load-more animation is ended before returning, otherwise the header would
        // keep spinning.
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        if(RegHelper.isNetwork(this) == false){
            //未接入网络
            if(refresh == true) refreshLayout.finishRefresh();
            else refreshLayout.finishLoadMore();

            // Toast提示语句
            doToast(R.string.no_network);
            return;
        }

        // Disposes any earlier request so that only the newest one delivers a result. Then it
        // picks the page: a refresh asks for PAGE_FROM (1), otherwise the page after
        // curr_page_figure, for example 3 when curr_page_figure is 2.
        synchronized (syncObject) {
            if(mDisposable != null) mDisposable.dispose();
            load_page = refresh ? (PAGE_FROM) : ((curr_page_figure) + 1);

            String Url = "/api.php?c=Xiu&a=recordList";
            JSONObject object = new JSONObject();// 请求参数列表
            UserData userData = ((App)getApplication()).getUserData();
            try{
                // With no logged-in user, empty strings are sent for userid and token, and the
                // server's reply decides the outcome.
                object.put("userid", (userData == null) ? "" : userData.getUserid());
                object.put("token", (userData == null) ? "" : userData.getToken());
                object.put("htype", htype);
                object.put("ttype", ttype);
                object.put("page", load_page);
            }catch (Exception e){
                e.printStackTrace();
            }

            // 请求网络获取数据
            isLoading = true;
            final int reqType = htype;
            mDisposable = HttpRequest.getInstance().executePost(false, Url,object, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int httpCode, String message, String body) {
                    synchronized (syncObject) {
                        // htype is captured when the request is sent. The rows go into the list of
                        // the tab that made the request.
                        onRecordResult(httpCode, message, body, refresh, reqType);
                    }
                }

                @Override
                public void onHttpFail(int httpCode, String message) {
                    synchronized (syncObject) {
                        // The failure path passes a null body, so onRecordResult skips parsing and
                        // goes straight to the error toast with the server's message.
                        onRecordResult(httpCode, message, null, refresh, reqType);
                    }
                }
            });
        }
    }

    /**
     * 修行记录数据请求结果
     */
    private void onRecordResult(int httpCode, String message, String body, boolean refresh, int type) {
        // 判断数据是否有效
        if(load_page != PAGE_FROM && load_page != ((curr_page_figure) + 1)) return;

        // A result is applied only while load_page is page 1 or the page after curr_page_figure.
        // httpCode 0 means success; any other code, or a parse error that sets it to -1 further
        // down, ends in a toast.
        boolean success = (httpCode == 0);
        Resources resources = this.getResources();
        // The stat values default to 0 and the title to empty; they are filled only on a refresh
        // and shown only on a refresh.
        int one = 0, two = 0;
        String title = "";
        if(success == true ){
            JSONObject object = null;
            JSONArray arrayRecord = null;
            try {
                object = new JSONObject(body);
                // A missing or malformed "record" array throws here, before any list is cleared,
                // so the tab keeps its previous rows.
                arrayRecord = new JSONArray(RegHelper.getJSONArrayText(object, "record"));

                // On a refresh only the requesting tab's list is cleared. A missing "stat" object
                // makes getJSONObject throw, which is caught below as a parse error.
                if(refresh == true){
                    if(type == 1) ja_datalist.clear();
                    if(type == 2) sc_datalist.clear();
                    if(type == 3) me_datalist.clear();
                    title = RegHelper.getJSONString(object, "title_string");

                    JSONObject objectStat = object.getJSONObject("stat");
                    one = RegHelper.getJSONInt(objectStat, "one");
                    two = RegHelper.getJSONInt(objectStat, "two");
                }
                // Each row is appended to the requesting tab's list. Recitation and copying rows
                // store rtype; meditation rows store rid in the same field.
                for (int i = 0; i < arrayRecord.length(); i++) {
                    JSONObject objectRecord = arrayRecord.getJSONObject(i);
                    int rtype = RegHelper.getJSONInt(objectRecord, "rtype");
                    int rid = RegHelper.getJSONInt(objectRecord, "rid");
                    String rname = RegHelper.getJSONString(objectRecord, "rname");
                    String rstring = RegHelper.getJSONString(objectRecord, "rstring");

                    if(type == 1){
                        ja_datalist.add(new ItemObject(rtype, rname, rstring));
                    }
                    if(type == 2){
                        sc_datalist.add(new ItemObject(rtype, rname, rstring));
                    }
                    if(type == 3){
                        me_datalist.add(new ItemObject(rid, rname, rstring));
                    }
                }
            } catch (Exception e) {
                // Forcing httpCode to -1 sends the display step into its failure branch. The
                // message is the network text when body is null and the JSON text otherwise.
                e.printStackTrace();
                httpCode = -1;
                message = (body == null) ? resources.getString(R.string.network_exception) :
                        resources.getString(R.string.json_exception);
            }
        }

        // The animation is ended and isLoading cleared on success and failure alike, so clicks are
        // accepted again after any result.
        if(refresh) refreshLayout.finishRefresh();
        else refreshLayout.finishLoadMore();
        isLoading = false;

        // On success the requesting tab's stats change only on a refresh. Its empty-state panel
        // shows when the list has no rows, and a new adapter over the same list rebinds the list
        // view.
        if(httpCode == 0){
            if(type == 1){
                if(refresh == true){
                    txtRepairTitle.setText(title);
                    // Recitation shows both stat values; the copying and meditation tabs use only
                    // "one".
                    japaNumText.setText("" + one);
                    japaCountText.setText("" + two);
                }
                jaDataLayout.setVisibility(ja_datalist.size() > 0 ? View.GONE : View.VISIBLE);
                jaDataText.setText("暂无持咒记录");
                japaListView.setAdapter(new ItemAdapter(LayoutInflater.from(this), ja_datalist));
            }
            if(type == 2){
                if(refresh == true){
                    txtScriptingTitle.setText(title);
                    scriptingCountText.setText("" + one);
                }
                scDataLayout.setVisibility(sc_datalist.size() > 0 ? View.GONE : View.VISIBLE);
                scDataText.setText("暂无抄经记录");
                scriptingListView.setAdapter(new ItemAdapter(LayoutInflater.from(this), sc_datalist));
            }
            if(type == 3){
                if(refresh == true){
                    txtMeditationTitle.setText(title);
                    meditationTimeText.setText("" + one);
                }
                meDataLayout.setVisibility(me_datalist.size() > 0 ? View.GONE : View.VISIBLE);
                meDataText.setText("暂无打坐记录");
                meditationListView.setAdapter(new ItemAdapter(LayoutInflater.from(this), me_datalist));
            }
            // A refresh scrolls back to the top. curr_page_figure then records the page just
            // applied, which the staleness check and any later load-more use.
            if(refresh) scrollView.smoothScrollTo(0, 0);
            curr_page_figure = load_page;
        }else{
            // Code 2 clears the stored user and opens the login screen for a result; the server
            // message is still shown as a toast afterwards.
            if(httpCode == 2){
                ((App)getApplication()).setUserData(null);
                // 启用登录界面
                Intent intent = new Intent(this, LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
            // 提示错误信息
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads the current tab only when login returns RESULT_OK with result data; a cancelled
        // login leaves the page as it was.
        if(requestCode==REQUEST_LOGIN){
            if(resultCode==RESULT_OK){
                if(data != null){
                    refreshLayout.autoRefresh();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Disposes the pending request's subscription under the same lock the callbacks take, so a
        // callback already running finishes before teardown continues.
        synchronized (syncObject) {
            if(mDisposable != null) mDisposable.dispose();
        }
        super.onDestroy();
    }

    // 咒语、经文、打坐 列表数据对象
    private class ItemObject{
        /**
         * For recitation and copying this is the record's rtype; for meditation it holds rid. Item
         * clicks pass it on as an intent extra.
         */
        int rtype;       // 数据id
        String rname;  // 数据名称
        /**
         * Preformatted display text from the server's "rstring", shown as-is in the row's second
         * text view.
         */
        String rstring;   // 累计数据
        public ItemObject(int rtype, String rname, String rstring) {
            this.rtype = rtype;
            this.rname = rname;
            this.rstring = rstring;
        }
    }

    /**
     * 列表数据适配器
     */
    class ItemAdapter extends BaseAdapter {
        /**
         * Inflater from the activity, used to create row views when no recycled view is given.
         */
        LayoutInflater inflater;
        List<ItemObject> datalist;
        /**
         * Keeps a reference to the caller's list rather than a copy, so rows added to that list
         * appear the next time the view is rebound.
         */
        public ItemAdapter(LayoutInflater inflater, List<ItemObject> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }

        /**
         * Swaps in a different list reference and asks the list view to redraw from it.
         */
        public void updateAdapterData(List<ItemObject> datalist) {
            this.datalist = datalist;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The row count is the current list size; an empty list shows no rows, and the page's
            // empty-state panel covers that case.
            return datalist.size();
        }
        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }
        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they are not stable across reloads.
            return position;
        }
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row view is reused as-is; new rows are inflated without a parent.
            if (view == null) {
                view = inflater.inflate(R.layout.item_repair_record, null);
            }
            // Both text views are looked up on every call, since no holder is cached on the view.
            TextView nameText = (TextView) view.findViewById(R.id.nameText);
            TextView timesText = (TextView) view.findViewById(R.id.timesText);

            // Fills the row from the record at this position: the name in the first text view and
            // the server's count text in the second.
            final ItemObject record = datalist.get(position);
            nameText.setText(record.rname);
            timesText.setText(record.rstring);
            return view;
        }
    }
}
