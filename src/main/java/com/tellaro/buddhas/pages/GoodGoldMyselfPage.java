/*
 * Shows the signed-in user's records in two tabs, each a pull-to-refresh list filled page by page
 * from the myCharity endpoint. Tab 0 uses the shan* views, anchorlist and anchorAdapter; tab 1
 * uses the ai* views, frendslist and frendsAdapter; the tab index is also sent as the request
 * type. A refresh or load-more gesture calls getFollowData, whose HTTP callback hands the reply to
 * onDetaResult. That method drops stale pages, appends rows, ends the gesture animation and
 * updates the list, the shared empty-state panel and the tab's page counter. A reply with code 2
 * clears the stored user and opens LoginPage, and a reported login refreshes the selected tab.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.PagerLayout;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodGoldMyselfPage extends BaseActivity
{
    FrameLayout shanjinFrame=null, aixinFrame=null;
    PagerLayout tabLayout=null;
    TextView shanjinText=null;
    TwinklingRefreshLayout shanRefreshLayout=null;
    ListView shanListView=null;
    TextView aixinText=null;
    TwinklingRefreshLayout aiRefreshLayout=null;
    ListView aiListView=null;
    ImageView loadImage=null;
    /**
     * One empty-state panel serves both tabs; onDetaResult rewrites dataText for the tab that
     * answered, and onPageChange hides the panel on every switch.
     */
    LinearLayout dataLayout=null;
    TextView dataText=null;
    /**
     * Shown by getFollowData when RegHelper.isNetwork reports no connection; networkBttn retries
     * the selected tab.
     */
    LinearLayout networkLayout=null;
    TextView networkBttn=null;

    GoldAdapter anchorAdapter=null;
    /**
     * The adapter keeps a reference to this same list, so clearing and appending here is exactly
     * what it shows after notifyDataSetChanged.
     */
    List<GoldData> anchorlist=null;

    GoldAdapter frendsAdapter=null;
    List<GoldData> frendslist=null;

    /**
     * First page number is 1. load_page is the page of the request in flight or just answered;
     * each currpage is the last page its tab applied, starting at 0 so a load-more before any
     * refresh asks for page 1.
     */
    int PAGE_FROM=(0+1);
    int load_page=PAGE_FROM-1;      //  当前访问的页数
    int anchor_currpage=PAGE_FROM-1;    //  当前访问的页数
    int frends_currpage=PAGE_FROM-1;    //  当前访问的页数

    private static final int REQUEST_LOGIN=1;   //  需要登录

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goodgold_myself_page);
        RegHelper.setStatuBarPage(this,findViewById(R.id.statusBarView));

        // Created before the listeners below, since onPageChange reads their sizes.
        anchorlist=new ArrayList<GoldData>();
        frendslist=new ArrayList<GoldData>();

        ImageView appBack=findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Same result and finish as the back key in onKeyDown.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        TextView appTitle=findViewById(R.id.appTitle);
        appTitle.setText("我的菩萨行");

        shanjinFrame=findViewById(R.id.shanjinFrame);
        aixinFrame=findViewById(R.id.aixinFrame);
        tabLayout=findViewById(R.id.tabLayout);
        shanjinText=findViewById(R.id.shanjinText);
        shanRefreshLayout=findViewById(R.id.shanRefreshLayout);
        shanListView=findViewById(R.id.shanListView);
        aixinText=findViewById(R.id.aixinText);
        aiRefreshLayout=findViewById(R.id.aiRefreshLayout);
        aiListView=findViewById(R.id.aiListView);

        loadImage=findViewById(R.id.loadImage);

        dataLayout=findViewById(R.id.dataLayout);
        dataText=findViewById(R.id.dataText);
        dataLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));

        networkLayout=findViewById(R.id.networkLayout);
        networkBttn=findViewById(R.id.networkBttn);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));

        //  列表刷新控件
        final LoadingHView shanHeader=new LoadingHView(GoodGoldMyselfPage.this);
        shanRefreshLayout.setHeaderView(shanHeader);
        shanRefreshLayout.setFloatRefresh(false);

        final LoadingView shanFooter=new LoadingView(GoodGoldMyselfPage.this);
        shanRefreshLayout.setBottomView(shanFooter);

        // Pull-down reloads tab 0 from the first page; pull-up asks for the page after
        // anchor_currpage.
        shanRefreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout)
            {
                getFollowData(true,0);
            }
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout)
            {
                getFollowData(false,0);
            }
        });
        //  列表刷新控件
        final LoadingHView myselfHeader=new LoadingHView(GoodGoldMyselfPage.this);
        aiRefreshLayout.setHeaderView(myselfHeader);
        aiRefreshLayout.setFloatRefresh(false);

        final LoadingView myselfFooter=new LoadingView(GoodGoldMyselfPage.this);
        aiRefreshLayout.setBottomView(myselfFooter);

        // Same wiring for tab 1.
        aiRefreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout)
            {
                getFollowData(true,1);
            }
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout)
            {
                getFollowData(false,1);
            }
        });

        //  切换按钮
        tabLayout.setOnPageListener(new PagerLayout.OnPageListener() {
            @Override
            public void onPageChange(int curr)
            {
                // The selected state of the two frames is what the rest of the class reads to know
                // the current tab.
                shanjinFrame.setSelected(0==curr);
                aixinFrame.setSelected(1==curr);
                dataLayout.setVisibility(View.GONE);

                if(shanjinFrame.isSelected())
                {
                    // Only an empty tab loads on a switch, so returning to a filled tab keeps its
                    // rows and page.
                    if(anchorlist.size()<=0) shanRefreshLayout.startRefresh();
                }
                if(aixinFrame.isSelected())
                {
                    if(frendslist.size()<=0) aiRefreshLayout.startRefresh();
                }

            }
        });
        // Selects the first tab; the listener is set before this call so that a page change it
        // reports can start the first load.
        tabLayout.setPosition(0);

        shanjinFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabLayout.setPosition(0);
            }
        });
        aixinFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabLayout.setPosition(1);
            }
        });

        // Retry restarts the pull-to-refresh of whichever tab is marked selected, reloading it
        // from page 1.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(shanjinFrame.isSelected()) shanRefreshLayout.startRefresh();
                if(aixinFrame.isSelected()) aiRefreshLayout.startRefresh();
            }
        });
    }

    //  获取善金/爱心列表
    public void getFollowData(final boolean refresh, final int tabfrom)
    {
        // The network check runs twice: once to show or hide the offline panel, once to decide
        // whether to send at all.
        networkLayout.setVisibility(RegHelper.isNetwork(GoodGoldMyselfPage.this)?View.GONE:View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));

        if(!RegHelper.isNetwork(GoodGoldMyselfPage.this))   //  无网络连接
        {
            // The gesture that led here must still be finished, or its header or footer keeps
            // spinning.
            if(0==tabfrom) {if(refresh) shanRefreshLayout.finishRefreshing(); else shanRefreshLayout.finishLoadmore();}
            else if(1==tabfrom) {if(refresh) aiRefreshLayout.finishRefreshing(); else aiRefreshLayout.finishLoadmore();}
            return;
        }

        JSONObject object=new JSONObject();
        UserData userdata=((App)getApplication()).getUserData();

        // Example: a refresh gives page 1; a load-more on tab 1 with frends_currpage 3 gives page
        // 4. The value is copied into page because load_page is shared by both tabs and may change
        // before this reply arrives.
        load_page=(refresh?PAGE_FROM:((0==tabfrom?anchor_currpage:frends_currpage)+1));
        final int page=load_page;

        try {
            // Without stored user data the call is still made, with empty userid and token.
            object.put("userid",null==userdata?"":userdata.getUserid());
            object.put("token",null==userdata?"":userdata.getToken());
            object.put("type",tabfrom);
            object.put("page",load_page);
        } catch (Exception e) { e.printStackTrace(); }

        HttpRequest.getInstance().executePost(true,"/api.php?c=Charity&a=myCharity",object,new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String result)
            {
                // Restores this request's page before onDetaResult, whose stale check reads
                // load_page.
                load_page=page;
                onDetaResult(code,message,result,refresh,tabfrom);
            }
            @Override
            public void onHttpFail(int code, String error)
            {
                load_page=page;
                onDetaResult(code,error,null,refresh,tabfrom);
            }
        });
    }

    /**
     * Drops stale responses. Each callback sets load_page back to the page its request asked for,
     * so this compares the page this response asked for. A response passes only if that
     * page is PAGE_FROM or the tab's current page + 1.
     */
    public void onDetaResult(int code, String tips, String result, boolean refresh, int tabfrom)
    {
        //  分者访问，异步回来不合法
        if(load_page!=PAGE_FROM && load_page!=((0==tabfrom?anchor_currpage:frends_currpage)+1)) return;

        // Stays empty unless a successful reply carries a title, which hides the tab's header text
        // below.
        String title="";
        if(0==code)
        {
            try {
                // A successful reply with an empty body leaves the lists unchanged.
                if(!TextUtils.isEmpty(result))
                {
                    // Any parse error lands in the catch, which turns the reply into code -1 with
                    // a string-resource message, so it is toasted below instead of shown.
                    JSONObject object=new JSONObject(result);
                    title=RegHelper.getJSONString(object, "title");
                    JSONArray array = new JSONArray(RegHelper.getJSONArrayText(object, "list"));

                    // Clearing happens only after the object, title and list array have parsed, so
                    // a body that fails before that point keeps the old rows.
                    if(0==tabfrom && refresh) anchorlist.clear();
                    if(1==tabfrom && refresh) frendslist.clear();

                    for(int curr=0;curr<array.length();curr++)
                    {
                        // Each row becomes one GoldData holding the two cell texts shown by
                        // getView.
                        JSONObject rows=array.getJSONObject(curr);
                        String left_text=RegHelper.getJSONString(rows,"left_text");
                        String right_text=RegHelper.getJSONString(rows,"right_text");

                        if(0==tabfrom) anchorlist.add(new GoldData(left_text,right_text));
                        if(1==tabfrom) frendslist.add(new GoldData(left_text,right_text));
                    }
                }
            }catch(Exception e) { e.printStackTrace(); code=-1;tips=getResources().getString(null==result?R.string.network_exception:R.string.json_exception); };
        }

        // Runs for every reply that passed the stale check, success or failure, so the gesture
        // always ends.
        if(0==tabfrom) {if(refresh) shanRefreshLayout.finishRefreshing(); else shanRefreshLayout.finishLoadmore();}
        else if(1==tabfrom) {if(refresh) aiRefreshLayout.finishRefreshing(); else aiRefreshLayout.finishLoadmore();}

        if(0==code)
        {
            if(0==tabfrom)
            {
                shanjinText.setVisibility(TextUtils.isEmpty(title)?View.GONE:View.VISIBLE);
                shanjinText.setText(title);
                // The empty state reflects the whole list, not this page: a load-more that returns
                // no rows keeps it hidden.
                dataLayout.setVisibility(anchorlist.size()>0?View.GONE:View.VISIBLE);
                dataText.setText("暂无激活善金哦");
                // The adapter is built on the first success and reused afterwards.
                if(null==anchorAdapter)
                {
                    anchorAdapter=new GoldAdapter(LayoutInflater.from(GoodGoldMyselfPage.this),anchorlist);
                    shanListView.setAdapter(anchorAdapter);
                }else anchorAdapter.updateListData(anchorlist);
                // Recording the page here makes a later reply for the same page fail the check at
                // the top: with anchor_currpage 2, a reply for page 3 passes and sets it to 3, so
                // a duplicate reply for page 3 is then neither 1 nor 4 and is dropped.
                anchor_currpage=load_page;
            }
            else if(1==tabfrom)
            {
                aixinText.setVisibility(TextUtils.isEmpty(title)?View.GONE:View.VISIBLE);
                aixinText.setText(title);
                dataLayout.setVisibility(frendslist.size()>0?View.GONE:View.VISIBLE);
                dataText.setText("暂无贡献爱心哦");
                if(null==frendsAdapter)
                {
                    frendsAdapter=new GoldAdapter(LayoutInflater.from(GoodGoldMyselfPage.this),frendslist);
                    aiListView.setAdapter(frendsAdapter);
                }else frendsAdapter.updateListData(frendslist);
                // Same bookkeeping for tab 1.
                frends_currpage=load_page;
            }
        }else{
            // Any non-zero code, including -1 from a parse error, is toasted.
            doToast(tips);
            // Code 2 drops the stored user before opening LoginPage, so later requests send empty
            // userid and token.
            if(2==code)
            {
                ((App)getApplication()).setUserData(null);
                startActivityForResult(new Intent(GoodGoldMyselfPage.this,LoginPage.class),REQUEST_LOGIN);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(REQUEST_LOGIN==requestCode&&Activity.RESULT_OK==resultCode)
        {
            // Only a login reported through the boolean extra "login" reloads; a cancelled result
            // or a missing intent leaves the page as it is.
            boolean isLogin=(null==data?false:data.getBooleanExtra("login",false));
            if(isLogin)
            {
                if(shanjinFrame.isSelected()) shanRefreshLayout.startRefresh();
                if(aixinFrame.isSelected()) aiRefreshLayout.startRefresh();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key leaves with RESULT_OK like the title-bar arrow and consumes the event.
        if(KeyEvent.KEYCODE_BACK==keyCode)
        {
            setResult(Activity.RESULT_OK);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Binds a list of GoldData to two-text rows; the list field holds the activity's own list
     * object, not a copy.
     */
    private class GoldAdapter extends BaseAdapter
    {
        LayoutInflater inflater=null;
        List<GoldData> datalist=null;

        public GoldAdapter(LayoutInflater inflater, List<GoldData> datalist)
        {
            this.inflater=inflater;
            this.datalist=datalist;
        }

        /**
         * Called with the same list it already holds, so the visible effect is the redraw from
         * notifyDataSetChanged.
         */
        public void updateListData(List<GoldData> datalist)
        {
            this.datalist=datalist;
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
            // Positions double as ids, since rows carry no stable key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view=null;
            ViewHolder holder=null;
            // Recycled rows reuse the ViewHolder stored as the tag, avoiding findViewById on each
            // scroll.
            if(null==convertView)
            {
                holder=new ViewHolder();
                view=inflater.inflate(R.layout.item_goodgold_myself,null);
                holder.timesText=view.findViewById(R.id.timesText);
                holder.aixinText=view.findViewById(R.id.aixinText);
                view.setTag(holder);

            }else{
                holder=(ViewHolder) convertView.getTag();
                view=convertView;
            }

            GoldData data=datalist.get(position);
            holder.timesText.setText(data.left_text);
            holder.aixinText.setText(data.right_text);

            return view;
        }


        class ViewHolder
        {
            TextView timesText, aixinText;
        }
    }

    /**
     * One list row: left_text goes to timesText and right_text to aixinText.
     */
    private class GoldData
    {
        public String left_text="";
        public String right_text="";
        public GoldData(String left_text, String right_text) {
            this.left_text=left_text;
            this.right_text=right_text;
        }
    }
}
