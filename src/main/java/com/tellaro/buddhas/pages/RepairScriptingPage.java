/*
 * An Android screen with two tabs, each a paged list loaded from a server endpoint: the first
 * lists items that can be started and the second lists earlier entries. Tab changes,
 * pull-to-refresh, load-more, the retry button and successful returns from child screens all end
 * in getEnshrineData, which picks a page number from the selected tab, posts a JSON body and hands
 * the reply to onEnshrineResult. That handler parses rows into the selected tab's list, updates
 * its adapter and records the page as current. One Disposable and one lock object are shared, so
 * starting a request cancels the one in flight. Tapping a row checks login, then opens the
 * matching next screen; a broadcast of App.MESSAGE_UPDATE_REPAIR_DATA closes this screen.
 */
package com.tellaro.buddhas.pages;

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
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.GiftFileData;
import com.tellaro.buddhas.utils.PictureUtil;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.PagerLayout;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepairScriptingPage extends BaseActivity {
    /**
     * Handle of the request in flight; it is disposed before each new request and in onDestroy, so
     * at most one reply from this screen is pending.
     */
    Disposable mDisposable;
    /**
     * Lock taken both when a request is set up and when its reply is applied, so load_page and the
     * lists are not changed by both at once.
     */
    Object syncObject;
    /**
     * Request codes for startActivityForResult; onActivityResult restarts the selected tab's
     * refresh for each of them on RESULT_OK, and REQUEST_LOGIN also needs non-null data.
     */
    private final static int REQUEST_LOGIN = 1;
    private final static int REQUEST_START = 2;
    private final static int REQUEST_BOOKSTORE  = 3;
    private final static int REQUEST_PREVIEW = 4;
    BaseBroadcastReceiver mReceiver = null;
    FrameLayout scriptingFrame = null;
    FrameLayout recordFrame = null;
    PagerLayout tabLayout = null;
    TwinklingRefreshLayout scriptingRefreshLayout = null;
    ListView scriptingListView = null;
    TwinklingRefreshLayout recordRefreshLayout = null;
    ListView recordListView = null;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    ImageView dataImage = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    /**
     * Pages are numbered from PAGE_FROM (1). load_page is the page of the latest request;
     * curr_page_figure and curr_page_video hold the last page applied to the first and second tab.
     * They start at 0, so a load-more before any success asks for page 1.
     */
    int PAGE_FROM = 1;
    int load_page = PAGE_FROM-1;
    int PAGE_SIZE = 10;
    int curr_page_figure = PAGE_FROM-1;
    int curr_page_video = PAGE_FROM-1;
    /**
     * The activity owns these list instances and the adapters are built on the same objects, so
     * clear and addAll in onEnshrineResult are what the list views display after a notify.
     */
    List<ScriptObject> scriptinglist = null;
    List<RecordObject> recordlist = null;
    ScriptAdapter scriptAdapter = null;
    RecordAdapter recordAdapter = null;
    LoadingDialog loadDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repair_scripting_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        loadDialog = new LoadingDialog(this);
        this.syncObject = new Object();
        scriptinglist = new ArrayList<>();
        recordlist = new ArrayList<>();
        // Registered here and unregistered in onDestroy; the receiver closes this screen when the
        // update message arrives.
        mReceiver = new BaseBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.MESSAGE_UPDATE_REPAIR_DATA);
        registerReceiver(mReceiver, filter);

        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView appTitle = (TextView) findViewById(R.id.appTitle);
        appTitle.setText("抄经");

        scriptingFrame = (FrameLayout)findViewById(R.id.scriptingFrame);
        recordFrame = (FrameLayout)findViewById(R.id.recordFrame);
        tabLayout = (PagerLayout)findViewById(R.id.tabLayout);
        scriptingRefreshLayout = (TwinklingRefreshLayout)findViewById(R.id.scriptingRefreshLayout);
        scriptingListView = (ListView)findViewById(R.id.scriptingListView);
        recordRefreshLayout = (TwinklingRefreshLayout)findViewById(R.id.recordRefreshLayout);
        recordListView = (ListView)findViewById(R.id.recordListView);
        Button bookstoreBttn = (Button)findViewById(R.id.bookstoreBttn);
        loadImage = (ImageView)findViewById(R.id.loadImage);
        dataLayout = (LinearLayout)findViewById(R.id.dataLayout);
        dataImage = (ImageView)findViewById(R.id.dataImage);
        dataText = (TextView)findViewById(R.id.dataText);
        networkLayout = (LinearLayout)findViewById(R.id.networkLayout);
        networkBttn = (TextView)findViewById(R.id.networkBttn);

        LoadingHView scriptingHeader = new LoadingHView(this);
        LoadingHView recordHeader = new LoadingHView(this);

        scriptingRefreshLayout.setHeaderView(scriptingHeader);
        recordRefreshLayout.setHeaderView(recordHeader);
        // Starts the first tab's refresh header before any refresh listener is attached below.
        scriptingRefreshLayout.startRefresh();
        LoadingView scriptingFooter = new LoadingView(this);
        LoadingView recordFooter = new LoadingView(this);
        scriptingRefreshLayout.setBottomView(scriptingFooter);
        recordRefreshLayout.setBottomView(recordFooter);
        // Both lists allow pull-to-refresh and load-more.
        scriptingRefreshLayout.setEnableLoadmore(true);
        recordRefreshLayout.setEnableLoadmore(true);
        tabLayout.setOnPageListener(new PagerLayout.OnPageListener() {
            @Override
            public void onPageChange(int position) {
                // The selected state of the two frames is the only record of which tab is active;
                // getEnshrineData, onEnshrineResult, the retry button and onActivityResult all
                // read isSelected() to pick the list, page counter and refresh layout. Hiding
                // dataLayout first clears the other tab's empty-state view before the new fetch.
                scriptingFrame.setSelected(position == 0);
                recordFrame.setSelected(position == 1);
                dataLayout.setVisibility(View.GONE);
                if (scriptingFrame.isSelected()) {
                    // A tab switch always reloads from the first page (refresh true) rather than
                    // continuing where that tab stopped.
                    getEnshrineData(true, "/api.php?c=Xiu&a=chaoJingList");
                }
                if (recordFrame.isSelected()) {
                    getEnshrineData(true, "/api.php?c=Xiu&a=chaoJingDetailList");
                }
            }
        });

        scriptingFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabLayout.setPosition(0);
            }
        });

        recordFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabLayout.setPosition(1);
            }
        });

        // Selects the first tab only after the page listener is in place, so the listener sees the
        // change.
        tabLayout.setPosition(0);

        scriptingRefreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                // Pull-down reloads the first page and replaces the rows; pull-up asks for the
                // page after the last one applied and appends.
                getEnshrineData(true, "/api.php?c=Xiu&a=chaoJingList");
            }
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getEnshrineData(false, "/api.php?c=Xiu&a=chaoJingList");
            }
        });

        recordRefreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getEnshrineData(true, "/api.php?c=Xiu&a=chaoJingDetailList");
            }
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getEnshrineData(false, "/api.php?c=Xiu&a=chaoJingDetailList");
            }
        });

        bookstoreBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Signed out, the login screen is opened with startActivity, so no result comes
                // back and nothing refreshes; signed in, the bookstore is opened for a result and
                // RESULT_OK refreshes the selected tab.
                UserData data = ((App)getApplication()).getUserData();
                if (data == null) {
                    Intent intent = new Intent(RepairScriptingPage.this, LoginPage.class);
                    startActivity(intent);
                    return;
                }

                Intent intent = new Intent(RepairScriptingPage.this, RepairBookstorePage.class);
                startActivityForResult(intent , REQUEST_BOOKSTORE);
            }
        });

        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry restarts the refresh on whichever tab is selected.
                if (scriptingFrame.isSelected()) {
                    scriptingRefreshLayout.startRefresh();
                }
                if (recordFrame.isSelected()) {
                    recordRefreshLayout.startRefresh();
                }
            }
        });

    }

    /**
     * Starts a fetch for the selected tab. refresh true requests PAGE_FROM and later replaces the
     * list; false requests the next page and later appends. The caller has already started a
     * spinner, so every early exit here must stop the matching one.
     */
    private void getEnshrineData(final boolean refresh, String url) {
        // The offline banner is toggled only while the selected tab has no rows, so a list already
        // on screen stays visible when the network drops.
        if (scriptingFrame.isSelected() && scriptinglist.size() <= 0) {
            networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        }
        if (recordFrame.isSelected() && recordlist.size() <= 0) {
            networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        }
        // Offline: stop whichever spinner the caller started and show a toast, leaving mDisposable
        // and load_page as they were.
        if (!RegHelper.isNetwork(this)) {
            if (scriptingFrame.isSelected()) {
                if (refresh) {
                    scriptingRefreshLayout.finishRefreshing();
                }
                else {
                    scriptingRefreshLayout.finishLoadmore();
                }
                doToast(R.string.no_network);
            }
            if (recordFrame.isSelected()) {
                if (refresh) {
                    recordRefreshLayout.finishRefreshing();
                }
                else {
                    recordRefreshLayout.finishLoadmore();
                }
                doToast(R.string.no_network);
            }
            return;
        }

        // The lock covers cancelling, choosing load_page and issuing the request, and the
        // callbacks take the same lock, so load_page cannot change while a reply is being checked
        // and applied.
        synchronized (syncObject) {
            // Disposing the previous request keeps its reply from reaching onEnshrineResult; a
            // reply already delivered is filtered by the page check there.
            if (mDisposable != null) {
                mDisposable.dispose();
            }

            if (scriptingFrame.isSelected()) {
                // Example: after pages 1 and 2 of the first tab were applied, curr_page_figure is
                // 2, so a load-more asks for page 3 and a refresh asks for page 1.
                load_page = refresh ? PAGE_FROM : curr_page_figure + 1;
            }
            if (recordFrame.isSelected()) {
                load_page = refresh ? PAGE_FROM : curr_page_video + 1;
            }

            JSONObject json = new JSONObject();
            UserData userData = ((App) getApplication()).getUserData();
            try {
                // Without a user, userid and token are sent as empty strings instead of leaving
                // the keys out.
                json.put("userid", userData == null ? "" : userData.getUserid());
                json.put("token", userData == null ? "" : userData.getToken());
                json.put("page", load_page);
                // The same fixed flag value goes to both endpoints.
                json.put("flag", 11);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mDisposable = HttpRequest.getInstance().executePost(false, url, json, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int errcode, String errmsg, String jsondata) {
                    // The reply is applied under the lock so it cannot interleave with a new
                    // request being set up.
                    synchronized (syncObject) {
                        onEnshrineResult(errcode, errmsg, jsondata, refresh);
                    }
                }

                @Override
                public void onHttpFail(int errcode, String errmsg) {
                    synchronized (syncObject) {
                        onEnshrineResult(errcode, errmsg, null, refresh);
                    }
                }
            });
        }
    }

    //【处理加载数据的结果】
    private void onEnshrineResult(int errcode, String errmsg, String jsondata, boolean refresh) {
        // Once the activity is finishing, the reply is dropped, so no views or toasts are touched.
        if (isFinishing()) return;

        // Drops replies that fit neither case: load_page must be the first page or exactly one
        // past the last page applied to the selected tab. Example: with curr_page_figure 3, a
        // reply for page 4 or page 1 is applied and one for page 6 is ignored.
        if (scriptingFrame.isSelected()) {
            if (load_page != PAGE_FROM &&
                    load_page != curr_page_figure + 1) return;
        }
        if (recordFrame.isSelected()) {
            if (load_page != PAGE_FROM &&
                    load_page != curr_page_video + 1) return;
        }

        if (errcode == 0) {
            try {
                // Rows are parsed into new lists and applied only after the whole reply parses,
                // so a failed refresh keeps the rows already shown.
                List<ScriptObject> newScripts = new ArrayList<>();
                List<RecordObject> newRecords = new ArrayList<>();

                // With errcode 0 and an empty or null body no rows are parsed: a refresh then
                // empties the list and a load-more adds nothing.
                if (!TextUtils.isEmpty(jsondata)) {
                    // The body is a top-level JSON array with one object per row; each row is
                    // built only as the selected tab's type, from fields read through RegHelper.
                    JSONArray array = new JSONArray(jsondata);
                    for (int i=0; i<array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        if (scriptingFrame.isSelected()) {
                            int rid = RegHelper.getJSONInt(object, "rid");
                            int rtype = RegHelper.getJSONInt(object, "rtype");
                            String rname = RegHelper.getJSONString(object, "rname");
                            int status = RegHelper.getJSONInt(object, "status");
                            int w_key = RegHelper.getJSONInt(object, "w_key");
                            int taskplan = RegHelper.getJSONInt(object, "taskplan");
                            String cstring = RegHelper.getJSONString(object, "cstring");
                            newScripts.add(new ScriptObject(rid, rtype, rname, status, w_key, cstring, taskplan));
                        }
                        if (recordFrame.isSelected()) {
                            int rid = RegHelper.getJSONInt(object, "rid");
                            int rtype = RegHelper.getJSONInt(object, "rtype");
                            String rname = RegHelper.getJSONString(object, "rname");
                            String sdate = RegHelper.getJSONString(object, "sdate");
                            int status = RegHelper.getJSONInt(object, "status");
                            int w_key = RegHelper.getJSONInt(object, "w_key");
                            int taskplan = RegHelper.getJSONInt(object, "taskplan");
                            newRecords.add(new RecordObject(rid, rtype, rname, sdate, status, w_key, taskplan));
                        }
                    }
                }
                if (scriptingFrame.isSelected()) {
                    // Refresh clears and refills the same list object and load-more appends to it,
                    // so the adapter's reference stays valid.
                    if (refresh) scriptinglist.clear();
                    scriptinglist.addAll(newScripts);
                }
                if (recordFrame.isSelected()) {
                    if (refresh) recordlist.clear();
                    recordlist.addAll(newRecords);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                // A parse failure becomes errcode -1 so the toast branch below runs; the message
                // is network_exception when there was no body and json_exception otherwise. The
                // parsed rows were never applied, so the list is unchanged.
                errcode = -1;
                errmsg = getResources().getString((jsondata == null) ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (scriptingFrame.isSelected()) {
            // The spinner is stopped on both success and failure, using the call that matches the
            // kind of request.
            if (refresh) {
                scriptingRefreshLayout.finishRefreshing();
            }
            else {
                scriptingRefreshLayout.finishLoadmore();
            }
        }
        if (recordFrame.isSelected()) {
            if (refresh) {
                recordRefreshLayout.finishRefreshing();
            }
            else {
                recordRefreshLayout.finishLoadmore();
            }
        }

        //【更新UI】
        if (errcode == 0) {
            if (scriptingFrame.isSelected()) {
                // The empty-state view appears only when the selected list is empty after a
                // successful load.
                dataLayout.setVisibility(scriptinglist.size() <= 0 ? View.VISIBLE : View.GONE);
                dataText.setText("还没有内容~");

                // The adapter is created on the first successful load and only notified after
                // that; both refer to the same list instance.
                if (scriptAdapter == null) {
                    scriptAdapter = new ScriptAdapter(LayoutInflater.from(this), scriptinglist);
                    scriptingListView.setAdapter(scriptAdapter);
                }
                else {
                    scriptAdapter.updateAdapterData(scriptinglist);
                }
                // Only a successful reply advances the page counter, so after a failed load-more
                // the next attempt asks for the same page again.
                curr_page_figure = load_page;
            }
            if (recordFrame.isSelected()) {
                dataLayout.setVisibility(recordlist.size() <= 0 ? View.VISIBLE : View.GONE);
                dataText.setText("还没有内容~");

                if (recordAdapter == null) {
                    recordAdapter = new RecordAdapter(LayoutInflater.from(this), recordlist);
                    recordListView.setAdapter(recordAdapter);
                }
                else {
                    recordAdapter.updateAdapterData(recordlist);
                }
                curr_page_video = load_page;
            }
        }
        else {
            // errcode 2 clears the stored user and opens login for a result; returning with
            // RESULT_OK and data refreshes the selected tab. errmsg is shown as a toast in every
            // failure case.
            if (errcode == 2) {
                ((App) getApplication()).setUserData(null);
                Intent i = new Intent(this, LoginPage.class);
                startActivityForResult(i , REQUEST_LOGIN);
            }
            Toast.makeText(this, errmsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One row of the first tab as read from the reply; rid, rtype, rname, w_key and taskplan are
     * passed on when the row is tapped, rname also selects the local file, and cstring fills the
     * second text field.
     */
    private class ScriptObject {
        int rid;
        int rtype;
        String rname;
        int status;
        int w_key;
        int taskplan;
        String cstring;
        public ScriptObject(int rid, int rtype, String rname, int status, int w_key, String cstring, int taskplan) {
            this.rid = rid;
            this.rtype = rtype;
            this.rname = rname;
            this.status = status;
            this.w_key = w_key;
            this.taskplan = taskplan;
            this.cstring = cstring;
        }
    }
    /**
     * Draws first-tab rows in item_repair_scripting with a fixed action label; updateAdapterData
     * swaps the list and redraws.
     */
    class ScriptAdapter extends BaseAdapter{
        LayoutInflater inflater = null;
        List<ScriptObject> datalist = null;
        public ScriptAdapter(LayoutInflater inflater, List<ScriptObject> datalist){
            this.inflater = inflater;
            this.datalist = datalist;
        }
        public void updateAdapterData(List<ScriptObject> datalist){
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are recycled and inflated only when no convertView is supplied.
            if (convertView == null){
                convertView = inflater.inflate(R.layout.item_repair_scripting, null);
            }

            View lineView = (View)convertView.findViewById(R.id.lineView);
            TextView nameText = (TextView)convertView.findViewById(R.id.nameText);
            TextView timesText = (TextView)convertView.findViewById(R.id.timesText);
            TextView statusText = (TextView)convertView.findViewById(R.id.statusText);

            // The divider is hidden on the first row only.
            lineView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

            final ScriptObject data = datalist.get(position);
            nameText.setText(data.rname);
            timesText.setText(data.cstring);
            statusText.setText("开始抄写");

            // The listener is set again on every bind, so a recycled view always opens the row it
            // now shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setItemClick(data.rid, data.rtype, data.rname, data.w_key, data.taskplan);
                }
            });
            return convertView;
        }
    }

    /**
     * Requires a user, else opens login without waiting for a result. For any rtype other than 1 a
     * matching local file must exist, or the user is sent to the bookstore; rtype 1 may go on
     * without a file, and fileUrl is then an empty string. RESULT_OK from the start screen
     * refreshes the selected tab.
     */
    private void setItemClick(final int rid, final int rtype, final String rname, final int w_key, final int taskplan) {
        UserData data = ((App)getApplication()).getUserData();
        if (data == null) {
            Intent intent = new Intent(this, LoginPage.class);
            startActivity(intent);
            return;
        }

        GiftFileData fileData = getCheckLocalFiles(rtype, rname);
        if (fileData == null && rtype != 1) {
            doToast("经书不存在,请重新下载...");
            Intent intent = new Intent(this, RepairBookstorePage.class);
            startActivityForResult(intent , REQUEST_BOOKSTORE);
            return;
        }

        Intent intent = new Intent(this, RepairScriptingStartPage.class);
        intent.putExtra("rid", rid);
        intent.putExtra("rtype", rtype);
        intent.putExtra("rname", rname);
        intent.putExtra("w_key", w_key);
        intent.putExtra("taskplan", taskplan);
        intent.putExtra("fileUrl", fileData == null ? "" : fileData.filePath);
        startActivityForResult(intent , REQUEST_START);
    }

    /**
     * Scans the folder built by PictureUtil and returns the first entry, in listFiles order, whose
     * fileMd5 contains rname, or null when none does. The test is a substring check, not equality.
     */
    public static GiftFileData getCheckLocalFiles(int rtype, String rname) {
        //1.在本地查找对应的经书文件
        String filePath = PictureUtil.getSaveFilePath("bookstore/script_write", "");
        List<GiftFileData> list = getGiftNameFromPath(filePath);
        for (GiftFileData data : list) {
            if (data.fileMd5.contains(rname)) {
                return data;
            }
        }
        return null;
    }

    /**
     * Collects plain files found directly in filePath, skipping subfolders, whose names contain
     * ".txt" anywhere. It returns an empty list when the folder is missing, when listFiles gives
     * null, or when the folder is empty. Example: "a.txt.bak" is included, and its first
     * constructor argument is "a.bak" because every ".txt" is removed.
     */
    public static List<GiftFileData> getGiftNameFromPath(String filePath) {
        //2.获取目录中的文件,并进行筛选
        List<GiftFileData> list = new ArrayList<>();
        File file = new File(filePath);
        if (!file.exists()) return list;

        File[] files = file.listFiles();
        if (files == null || files.length <= 0) return list;
        for (File temp : files) {
            if (temp.isDirectory()) continue;
            if (temp.getName().contains(".txt")) {
                list.add(new GiftFileData(temp.getName().replace(".txt", ""),
                        temp.getName(),
                        temp.getAbsolutePath()));
            }
        }

        return list;
    }

    /**
     * One row of the second tab; sdate is shown in the row, and status decides which screen a tap
     * opens.
     */
    class RecordObject {
        int rid;
        int rtype;
        String rname;
        String sdate;
        int status;
        int w_key;
        int taskplan;
        public RecordObject(int rid, int rtype, String rname, String sdate, int status, int w_key, int taskplan) {
            this.rid = rid;
            this.rtype = rtype;
            this.rname = rname;
            this.sdate = sdate;
            this.status = status;
            this.w_key = w_key;
            this.taskplan = taskplan;
        }
    }
    /**
     * Uses the same row layout as the first tab but shows the date and a fixed view label.
     */
    class RecordAdapter extends BaseAdapter{
        LayoutInflater inflater = null;
        List<RecordObject> datalist = null;
        public RecordAdapter(LayoutInflater inflater, List<RecordObject> datalist){
            this.inflater = inflater;
            this.datalist = datalist;
        }
        public void updateAdapterData(List<RecordObject> datalist){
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null){
                convertView = inflater.inflate(R.layout.item_repair_scripting, null);
            }

            View lineView = (View)convertView.findViewById(R.id.lineView);
            TextView nameText = (TextView)convertView.findViewById(R.id.nameText);
            TextView timesText = (TextView)convertView.findViewById(R.id.timesText);
            TextView statusText = (TextView)convertView.findViewById(R.id.statusText);

            lineView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

            final RecordObject data = datalist.get(position);
            nameText.setText(data.rname);
            timesText.setText(data.sdate);
            statusText.setText("查看已抄全文");

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setItemRecordClick(data.rid, data.rtype, data.rname, data.w_key, data.status);
                }
            });
            return convertView;
        }
    }

    /**
     * Requires a user. status 0 opens the preview screen for a result, with comeType 2, w_key as
     * total_stat and taskplan fixed at 100; any other status opens RepairBackScriptingPage with
     * htype 2 and does not wait for a result.
     */
    private void setItemRecordClick(final int rid, final int rtype, final String rname, final int w_key, final int status) {
        UserData data = ((App)getApplication()).getUserData();
        if (data == null) {
            Intent intent = new Intent(this, LoginPage.class);
            startActivity(intent);
            return;
        }

        if (status == 0) {
            Intent intent = new Intent(this, RepairScriptingPreviewPage.class);
            intent.putExtra("comeType", 2);
            intent.putExtra("rid", rid);
            intent.putExtra("rtype", rtype);
            intent.putExtra("rname", rname);
            intent.putExtra("total_stat", w_key);
            intent.putExtra("taskplan", 100);
            startActivityForResult(intent , REQUEST_PREVIEW);
        }
        else {
            Intent intent = new Intent(this, RepairBackScriptingPage.class);
            intent.putExtra("rid", rid);
            intent.putExtra("htype", 2);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each handled case restarts the selected tab's refresh, which reloads the first page;
        // login also needs non-null data. Other request codes and cancelled returns leave the
        // lists as they are.
        if (requestCode == REQUEST_LOGIN &&
            resultCode == RESULT_OK &&
            data != null) {
            if (scriptingFrame.isSelected()) {
                scriptingRefreshLayout.startRefresh();
            }

            if (recordFrame.isSelected()) {
                recordRefreshLayout.startRefresh();
            }
        }
        else if (requestCode == REQUEST_START &&
            resultCode == RESULT_OK) {
            if (scriptingFrame.isSelected()) {
                scriptingRefreshLayout.startRefresh();
            }
            if (recordFrame.isSelected()) {
                recordRefreshLayout.startRefresh();
            }
        }
        else if (requestCode == REQUEST_PREVIEW &&
                resultCode == RESULT_OK) {
            if (scriptingFrame.isSelected()) {
                scriptingRefreshLayout.startRefresh();
            }
            if (recordFrame.isSelected()) {
                recordRefreshLayout.startRefresh();
            }
        }
        else if (requestCode == REQUEST_BOOKSTORE &&
                resultCode == RESULT_OK) {
            if (scriptingFrame.isSelected()) {
                scriptingRefreshLayout.startRefresh();
            }
            if (recordFrame.isSelected()) {
                recordRefreshLayout.startRefresh();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver added in onCreate and cancels the request in flight, so no
        // reply is handled for a destroyed screen.
        super.onDestroy();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }
    class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the action added to the filter in onCreate is handled; when it arrives the
            // screen closes.
            String action = intent.getAction();
            if (action.equals(App.MESSAGE_UPDATE_REPAIR_DATA)) {
                finish();
            }
        }
    }
}
