/*
 * Shows the signed-in user's diary entries as a paged list that supports pull-to-refresh,
 * load-more and an optional start/end date filter. From here the user can add an entry or open one
 * in a detail page. getDialyData builds the request and posts it; both HTTP callbacks pass the
 * response to onDialyResult while holding syncObject. onDialyResult parses the JSON array into
 * ItemObject rows, fills datalist and hands it to ItemAdapter. The fields load_page and curr_page,
 * shared between these two methods, track which page was requested and which page was last
 * accepted, so each load-more asks for the next page.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.TimerPickerDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.ExpandableTextView;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import io.reactivex.disposables.Disposable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepairHeartDiaryPage extends BaseActivity implements View.OnClickListener{
    /**
     * Request codes that let onActivityResult tell a return from the login page apart from a
     * return from the add page.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_ADD = 2;

    TextView appRightText;
    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;
    Button addBttn = null;
    View searchFrame = null;
    TextView startTimeText = null;
    TextView endTimeText = null;
    TextView commitText = null;

    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;

    LinearLayout networkLayout = null;
    TextView networkBttn = null;
    LoadingDialog loadDialog = null;
    TimerPickerDialog startDayDialog = null;
    TimerPickerDialog endDayDialog = null;

    ItemAdapter mAdapter = null;
    List<ItemObject> datalist = null;
    /**
     * Lock shared by request setup, both HTTP callbacks and onDestroy, so mDisposable and the page
     * counters change as one step.
     */
    Object syncObject = null;
    Disposable mDisposable = null;

    /**
     * Pages are numbered from PAGE_FROM. load_page and curr_page start one below it, meaning no
     * page has been loaded yet. After the first successful load curr_page is 1, so the next
     * load-more requests page 2.
     */
    int PAGE_FROM = 1;
    int load_page = PAGE_FROM - 1;
    int curr_page = PAGE_FROM - 1;
    int PAGE_SIZE = 10;

    /**
     * Date filter sent to the server in "yyyy.MM.dd" form. An empty string sends an empty value,
     * so the list is not filtered.
     */
    String startTime = "";
    String endTime = "";
    /**
     * When true, the next request shows the full-screen loading animation. onDialyResult clears
     * the flag on the first response, so later pulls only show the refresh header or footer.
     */
    boolean msgFirst  = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repair_heart_diary_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        datalist = new ArrayList<ItemObject>();
        loadDialog = new LoadingDialog(this);
        syncObject = new Object();

        ((ImageView)findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ((TextView)findViewById(R.id.appTitle)).setText("心得日记");
        appRightText = findViewById(R.id.appRightText);
        appRightText.setVisibility(View.VISIBLE);
        appRightText.setText("查找");
        appRightText.setSelected(false);

        refreshLayout = (TwinklingRefreshLayout)findViewById(R.id.refreshLayout);
        listView = (ListView)findViewById(R.id.listView);
        addBttn = (Button)findViewById(R.id.addBttn);
        searchFrame = findViewById(R.id.searchFrame);
        startTimeText = (TextView)findViewById(R.id.startTimeText);
        endTimeText = (TextView)findViewById(R.id.endTimeText);
        commitText = (TextView)findViewById(R.id.commitText);

        loadImage = (ImageView)findViewById(R.id.loadImage);
        dataLayout = (LinearLayout)findViewById(R.id.dataLayout);
        dataText = (TextView)findViewById(R.id.dataText);
        networkLayout = (LinearLayout)findViewById(R.id.networkLayout);
        networkBttn = (TextView)findViewById(R.id.networkBttn);

        // A pull-to-refresh drops the date filter and reloads page 1. The date text views still
        // show the last picked dates.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                startTime = "";
                endTime = "";
                getDialyData(true);
            }
            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                getDialyData(false);
            }
        });

        final LoadingHView headerView1 = new LoadingHView(this);
        refreshLayout.setHeaderView(headerView1);
        refreshLayout.setFloatRefresh(false);

        final LoadingView footerView1 = new LoadingView(this);
        refreshLayout.setBottomView(footerView1);

        addBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RepairHeartDiaryPage.this, RepairDiaryAddPage.class);
                startActivityForResult(intent, REQUEST_ADD);
            }
        });

        // Setting a listener, even a null one, makes the panel clickable. Taps on the panel are
        // therefore consumed and do not reach the list underneath.
        searchFrame.setOnClickListener(null);
        appRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the search panel. The selected state drives both the button caption and
                // the panel's visibility.
                appRightText.setSelected(!appRightText.isSelected());
                appRightText.setText(!appRightText.isSelected()?"查找":"收起");
                searchFrame.setVisibility(appRightText.isSelected()?View.VISIBLE:View.GONE);
            }
        });
        commitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the picked dates into the filter before validating them. A rejected range
                // stays in startTime/endTime, but no request is sent.
                startTime = startTimeText.getText().toString().trim();
                endTime = endTimeText.getText().toString().trim();
                // Rejects a range whose end is not after its start, for example an end one day
                // before the start. Equal dates are allowed.
                if(compareData(startTime,endTime)) {
                    doToast("结束时间必须大于开始时间");
                    return;
                }
                appRightText.setText("查找");
                searchFrame.setVisibility(View.GONE);
                appRightText.setSelected(false);

                msgFirst = true;
                getDialyData(true);
            }
        });
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                msgFirst = true;
                getDialyData(true);
            }
        });
        // The row position is used as an index into datalist, which works because the list has no
        // header views.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                setOnItemClick(datalist.get(i));
            }
        });

        // Both pickers show today's date by default. startTime and endTime stay empty, so the
        // first load is unfiltered.
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
        startTimeText.setText(format.format(date));
        endTimeText.setText(format.format(date));

        msgFirst = true;
        getDialyData(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.vMark:
                appRightText.setText("查找");
                searchFrame.setVisibility(View.GONE);
                appRightText.setSelected(false);
                break;
            case R.id.startTimeText:
                // Each date dialog is built once and reused. It is seeded from the text view only
                // when created, and each later submit writes its choice back to that text view.
                if(null == startDayDialog){
                    startDayDialog = new TimerPickerDialog(this, 0, true);
                    startDayDialog.setTimeTitle("选择开始时间");
                    startDayDialog.setOnSubmitListener(new TimerPickerDialog.OnSubmitListener() {
                        @Override
                        public void onSubmit(String year, String month, String day) {
                            // Joins the parts with dots to match the "yyyy.MM.dd" pattern that
                            // compareData parses and getDialyData rewrites.
                            startTimeText.setText(year+"."+month+"."+day);
                        }
                    });
                    startDayDialog.setSelectedItem(startTimeText.getText().toString());
                }
                startDayDialog.show();
                break;
            case R.id.endTimeText:
                if(null == endDayDialog){
                    endDayDialog = new TimerPickerDialog(this, 0, true);
                    endDayDialog.setTimeTitle("选择结束时间");
                    endDayDialog.setOnSubmitListener(new TimerPickerDialog.OnSubmitListener() {
                        @Override
                        public void onSubmit(String year, String month, String day) {
                            endTimeText.setText(year+"."+month+"."+day);
                        }
                    });
                    endDayDialog.setSelectedItem(endTimeText.getText().toString());
                }
                endDayDialog.show();
                break;
        }
    }
    public void getDialyData(final boolean refresh){
        // With no connection it shows the network panel and ends whichever spinner started the
        // call, so the header or footer does not stay open.
        networkLayout.setVisibility(RegHelper.isNetwork(this)?View.GONE:View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if(!RegHelper.isNetwork(this)) {
            if(refresh)refreshLayout.finishRefreshing();else refreshLayout.finishLoadmore();
            return;
        }

        if(this.msgFirst){
            AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
            loadImage.setImageDrawable(animationDrawable);
            loadImage.setVisibility(View.VISIBLE);
            animationDrawable.start();
        }

        synchronized (syncObject) {
            // Cancels any request still in flight, so only the newest request's callback fills the
            // list.
            if(null != mDisposable)mDisposable.dispose();
            // A refresh always asks for page 1; a load-more asks for the page after the last one
            // accepted. For example, with curr_page 3 the request is for page 4.
            this.load_page = refresh ? PAGE_FROM : this.curr_page + 1;

            JSONObject params = new JSONObject();
            UserData data = ((App)getApplication()).getUserData();
            try{
                // Without stored user data, empty id and token strings are sent. A server reply
                // with errno 2 then sends the user to the login page.
                params.put("userid",null==data?"":data.getUserid());
                params.put("token",null==data?"":data.getToken());
                // Sends the filter dates with dashes instead of dots.
                params.put("startTime",TextUtils.isEmpty(startTime)?"":startTime.replaceAll("\\.", "-"));
                params.put("endTime",TextUtils.isEmpty(endTime)?"":endTime.replaceAll("\\.", "-"));
                params.put("page",this.load_page);
            }catch (Exception e){
                e.printStackTrace();
            }
            // Each callback takes the same lock as this setup block, so result handling never
            // overlaps the start of a new request.
            mDisposable = HttpRequest.getInstance().executePost(false, "/api.php?c=Xiu&a=xinDeList", params, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int errno, String msg, final String data) {
                    synchronized (syncObject) {
                        onDialyResult(errno, msg, data, refresh);
                    }
                }

                @Override
                public void onHttpFail(int errno, String msg) {
                    synchronized (syncObject) {
                        onDialyResult(errno, msg, null, refresh);
                    }
                }
            });
        }
    }
    public void onDialyResult(final int errno, final String msg, final String data, final boolean refresh){
        // The loading animation is removed on any response, including one ignored by the next
        // check.
        if(this.msgFirst){
            loadImage.setImageDrawable(null);
            loadImage.setVisibility(View.GONE);
            this.msgFirst = false;
        }
        // A response is handled only if the requested page is page 1 or comes directly after
        // curr_page. Once page 4 is accepted, curr_page becomes 4, so a second delivery for page 4
        // is ignored.
        if(load_page!=PAGE_FROM&&load_page!=curr_page+1)return;

        int errorNo = errno;
        String message = msg;
        if(errno==0){
            try {
                List<ItemObject> items = new ArrayList<ItemObject>();
                // Empty data yields no rows. On a refresh this still clears the list, which then
                // shows the empty-state text.
                if(!TextUtils.isEmpty(data)){
                    JSONArray array = new JSONArray(data);
                    for (int i=0;i<array.length();i++) {
                        JSONObject obj = array.getJSONObject(i);
                        int xid = RegHelper.getJSONInt(obj,"xid");
                        int uid = RegHelper.getJSONInt(obj,"uid");
                        String content = RegHelper.getJSONString(obj,"content");
                        String addtime = RegHelper.getJSONString(obj,"addtime");
                        items.add(new ItemObject(xid, uid, content, addtime));
                    }
                    // Tells the refresh layout how many rows this page returned.
                    refreshLayout.finishData(array.length());
                }
                // A refresh replaces the list; a load-more appends to it.
                if(refresh) datalist.clear();
                datalist.addAll(items);
            } catch (final Exception ex) {
                ex.printStackTrace();
                errorNo = -1;
                message = (null==data)?getResources().getString(R.string.network_exception):getResources().getString(R.string.json_exception);
            }
        }

        // Ends the spinner that matches the request type whether the load succeeded or failed.
        if(refresh)refreshLayout.finishRefreshing();else refreshLayout.finishLoadmore();

        if(0 == errorNo) {
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText("暂无心得日记");
            // The adapter is created on the first successful load; later loads only notify it. It
            // holds the same list object as datalist.
            if (null == mAdapter) {
                mAdapter = new ItemAdapter(LayoutInflater.from(this), datalist);
                listView.setAdapter(mAdapter);
            } else {
                mAdapter.updateListData(datalist);
            }
            // curr_page moves forward only on success, so a failed load-more retries the same page
            // next time.
            curr_page = load_page;
        }else {
            // Tests the server's errno rather than errorNo, so only a server reply of 2 clears the
            // stored user and opens the login page.
            if(errno==2) {
                ((App)getApplication()).setUserData(null);
                Intent intent = new Intent(this, LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
            doToast(message);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            // After login, the list reloads only if the returned intent carries a true "register"
            // extra.
            if (null != data && data.getBooleanExtra("register", false)) {
                msgFirst = true;
                getDialyData(true);
            }
        }
        // A new entry is inserted at the top of the local list without refetching. Nothing happens
        // until a successful load has created the adapter.
        if (requestCode == REQUEST_ADD && resultCode == RESULT_OK) {
            if(null!=data){
                // Missing extras default to 0 for the ids and null for the strings.
                int xid = data.getIntExtra("xid",0);
                int uid = data.getIntExtra("uid",0);
                String content = data.getStringExtra("content");
                String addtime = data.getStringExtra("addtime");
                if(null!=datalist&&null!=mAdapter){
                    datalist.add(0, new ItemObject(xid, uid, content, addtime));
                    dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
                    mAdapter.updateListData(datalist);
                }
            }
        }
    }
    @Override
    protected void onDestroy() {
        // Disposing the pending request under the lock keeps its callback from touching this
        // activity's views after it is destroyed.
        synchronized (syncObject) {
            if(null != mDisposable)mDisposable.dispose();
        }
        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open search panel; only a second press leaves the page.
        if(keyCode == KeyEvent.KEYCODE_BACK
                && searchFrame.getVisibility()==View.VISIBLE){
            appRightText.setText("查找");
            searchFrame.setVisibility(View.GONE);
            appRightText.setSelected(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Passes every field of the row to the detail page as extras.
     */
    private void setOnItemClick(ItemObject data) {
        Intent intent = new Intent(this, RepairDiaryDetailsPage.class);
        intent.putExtra("xid",data.xid);
        intent.putExtra("uid",data.uid);
        intent.putExtra("content",data.content);
        intent.putExtra("addtime",data.addtime);
        startActivity(intent);
    }
    /**
     * 比较两个日期大小
     * @param DATE1 开始时间
     * @param DATE2 终止时间
     * @return true if the end date is not after the start date
     */
    public boolean compareData(String DATE1, String DATE2) {
        try {
            // Identical strings count as a valid range before any parsing is done. If either
            // string fails to parse, the method also returns false, so such a range is accepted.
            if(DATE1.equals(DATE2))return false;
            SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd");
            Date dt1 = df.parse(DATE1);
            Date dt2 = df.parse(DATE2);
            if (dt2.after(dt1)) {
                return false;
            } else {
                return true;
            }
        } catch (ParseException exception) {
            exception.printStackTrace();
        }
        return false;
    }
    /**
     * Holds a reference to the list it is given rather than a copy. Changes to the activity's
     * datalist show up after notifyDataSetChanged.
     */
    class ItemAdapter extends BaseAdapter {
        LayoutInflater inflater = null;
        List<ItemObject> datalist = null;
        /**
         * Remembers each row's expanded or collapsed state by position, so recycled row views
         * restore it.
         */
        private SparseBooleanArray mCollapsedStatus;

        public ItemAdapter(LayoutInflater inflater, List<ItemObject> datalist){
            super();
            this.inflater = inflater;
            this.datalist = datalist;
            this.mCollapsedStatus = new SparseBooleanArray();
        }

        public void updateListData(List<ItemObject> datalist) {
            this.datalist = datalist;
            this.notifyDataSetChanged();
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
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            // Row views are reused: a new row is inflated and its child views cached in a
            // ViewHolder tag only when no view is recycled.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.item_repair_heart_diary, null);
                holder.timesText = view.findViewById(R.id.timesText);
                holder.openText = view.findViewById(R.id.openText);
                holder.expandableTextView = view.findViewById(R.id.expandableTextView);
                holder.expandable_text = view.findViewById(R.id.expandable_text);
                holder.expand_collapse = view.findViewById(R.id.expand_collapse);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            final ItemObject data = datalist.get(i);
            holder.timesText.setText(data.addtime);

            // Rows with empty content hide the expandable text entirely and skip setting it.
            holder.expandableTextView.setVisibility(TextUtils.isEmpty(data.content)?View.GONE:View.VISIBLE);
            if(!TextUtils.isEmpty(data.content)) holder.expandableTextView.setText(data.content, mCollapsedStatus, i);

            // The text and its expand toggle get their own click handlers, so tapping either one
            // opens the same detail page as tapping the row.
            holder.expandable_text.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    setOnItemClick(data);
                }
            });
            holder.expand_collapse.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    setOnItemClick(data);
                }
            });

            return view;
        }
        class ViewHolder {
            TextView timesText;
            TextView openText;
            ExpandableTextView expandableTextView;
            TextView expandable_text;
            TextView expand_collapse;
        }
    }
    /**
     * One diary entry as parsed from a server row or returned by the add page.
     */
    class ItemObject {
        int xid = 0;
        int uid = 0;
        String content = "";
        String addtime = "";

        public ItemObject(int xid, int uid, String content, String addtime){
            this.xid = xid;
            this.uid = uid;
            this.content = content;
            this.addtime = addtime;
        }
    }
}
