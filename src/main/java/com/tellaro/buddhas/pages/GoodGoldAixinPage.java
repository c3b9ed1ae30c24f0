/*
 * Shows a paged, pull-to-refresh list of charity records for one charityid, split into two tabs:
 * tab 0 (all) and tab 1 (mine), and the mine tab is hidden when no user is logged in. Each tab's
 * refresh layout calls getFollowData with its tab number. That method posts a page request and
 * passes the reply to onDetaResult, which drops replies whose page no longer fits the tab, parses
 * the rest into GoldData rows and hands them to that tab's GoldAdapter. Both tabs share load_page,
 * the empty-state layout and the network-error layout. A token-change broadcast and a login round
 * trip keep the mine tab and the lists in step with the login state.
 */
package com.tellaro.buddhas.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.tellaro.buddhas.tencent.base.TCUtils;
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

public class GoodGoldAixinPage extends BaseActivity {

    /**
     * Request code for the LoginPage opened after a code-2 reply; onActivityResult matches it so
     * it can reload the selected tab.
     */
    private static final int REQUEST_LOGIN	 = 1;// 登陆

    FrameLayout allFrame					 = null;
    FrameLayout myFrame						 = null;
    PagerLayout tabLayout					 = null;
    TextView allAmountText					 = null;
    TwinklingRefreshLayout allRefreshLayout  = null;
    ListView allListView					 = null;
    LinearLayout myLayout					 = null;
    TextView myAmountText					 = null;
    TwinklingRefreshLayout myRefreshLayout	 = null;
    ListView myListView						 = null;
    ImageView loadImage						 = null;
    LinearLayout dataLayout					 = null;
    TextView dataText						 = null;
    LinearLayout networkLayout				 = null;
    TextView networkBttn					 = null;
    /**
     * anchorlist backs tab 0 and frendslist backs tab 1. Each adapter is made on its tab's first
     * successful reply and keeps the same list object after that, because clear and add change the
     * list in place.
     */
    GoldAdapter anchorAdapter				 = null;
    List<GoldData> anchorlist				 = null;
    GoldAdapter frendsAdapter				 = null;
    List<GoldData> frendslist				 = null;
    /**
     * Registered in onCreate and unregistered in onDestroy; it reacts only to token changes.
     */
    BaseBroadcastReceiver mReceiver			 = null;
    App appDefault							 = null;
    /**
     * PAGE_FROM is the first page number. Each tab's current page starts at PAGE_FROM - 1 (0),
     * meaning nothing is loaded yet. load_page is a single field shared by both tabs; it holds the
     * page of the latest request and is set to a request's own page just before its result is applied.
     */
    int PAGE_FROM							 = 1;
    int load_page							 = PAGE_FROM - 1;
    int anchor_currpage						 = PAGE_FROM - 1;
    int frends_currpage						 = PAGE_FROM - 1;
    /**
     * Charity id taken from the launching intent, 0 when the extra is absent; it is sent with
     * every list request.
     */
    int charityid							 = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goodgold_aixin_page);

        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        appDefault = (App) getApplication();

        // Listens for App.MESSAGE_TOKEN_CHANGED so the mine tab can be hidden when the user logs
        // out while this page is open.
        mReceiver = new BaseBroadcastReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(App.MESSAGE_TOKEN_CHANGED);
        registerReceiver(mReceiver, mFilter);

        // Both lists must exist before the tab listener below can run, because it reads their
        // sizes.
        anchorlist = new ArrayList<>();
        frendslist = new ArrayList<>();

        Intent intent = getIntent();
        charityid = intent.getIntExtra("charityid", 0);

        ImageView appBack = findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns RESULT_OK before finishing, the same as the back key in onKeyDown, so
                // the caller gets one outcome for both ways out.
                setResult(RESULT_OK);
                finish();
            }
        });

        TextView appTitle = findViewById(R.id.appTitle);
        appTitle.setText("爱心记录");

        allFrame = findViewById(R.id.allFrame);
        myFrame = findViewById(R.id.myFrame);
        tabLayout = findViewById(R.id.tabLayout);
        allAmountText = findViewById(R.id.allAmountText);
        allRefreshLayout = findViewById(R.id.allRefreshLayout);
        allListView = findViewById(R.id.allListView);
        myLayout = findViewById(R.id.myLayout);
        myAmountText = findViewById(R.id.myAmountText);
        myRefreshLayout = findViewById(R.id.myRefreshLayout);
        myListView = findViewById(R.id.myListView);
        loadImage = findViewById(R.id.loadImage);
        dataLayout = findViewById(R.id.dataLayout);
        dataText = findViewById(R.id.dataText);
        dataLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        networkLayout = findViewById(R.id.networkLayout);
        networkBttn = findViewById(R.id.networkBttn);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));

        // Each tab gets its own header and footer views. A pull-down calls getFollowData(true,
        // tab) to reload from PAGE_FROM, and load-more calls it with false to fetch that tab's
        // next page.
        LoadingHView headerView = new LoadingHView(this);
        allRefreshLayout.setHeaderView(headerView);
        allRefreshLayout.setFloatRefresh(false);
        LoadingView footerView = new LoadingView(this);
        allRefreshLayout.setBottomView(footerView);
        allRefreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getFollowData(true, 0);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getFollowData(false, 0);
            }
        });

        LoadingHView headerView2 = new LoadingHView(this);
        myRefreshLayout.setHeaderView(headerView2);
        myRefreshLayout.setFloatRefresh(false);
        LoadingView footerView2 = new LoadingView(this);
        myRefreshLayout.setBottomView(footerView2);
        myRefreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getFollowData(true, 1);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getFollowData(false, 1);
            }
        });

        tabLayout.setOnPageListener(new PagerLayout.OnPageListener() {
            @Override
            public void onPageChange(int id) {
                // The selected state of the two frames is what the rest of the page reads to find
                // the active tab. The shared empty-state layout is hidden on each switch, and a
                // tab whose list is still empty starts a refresh, so a tab loads the first time it
                // is shown and again while it stays empty.
                allFrame.setSelected(id == 0);
                myFrame.setSelected(id == 1);
                dataLayout.setVisibility(View.GONE);
                if(allFrame.isSelected() && anchorlist.size() <= 0)
                    allRefreshLayout.startRefresh();
                if(myFrame.isSelected() && frendslist.size() <= 0)
                    myRefreshLayout.startRefresh();
            }
        });
        // Starts on the all tab; the page listener above decides whether tab 0 needs loading.
        tabLayout.setPosition(0);

        allFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabLayout.setPosition(0);
            }
        });
        myFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabLayout.setPosition(1);
            }
        });
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry button of the network-error layout: it restarts the refresh of whichever
                // tab is selected, which runs the network check again in getFollowData.
                if(allFrame.isSelected())
                    allRefreshLayout.startRefresh();
                if(myFrame.isSelected())
                    myRefreshLayout.startRefresh();
            }
        });

        /**
         * “我的”页签仅在登录后显示
         **/
        myFrame.setVisibility(appDefault.getUserData() == null ? View.GONE : View.VISIBLE);

        /**
         * 游客状态下直接移除掉myLayout布局
         **/
        if(appDefault.getUserData() == null) {
            tabLayout.removeView(myLayout);
        }
    }

    /**
     * Builds and posts one page request for the given tab (0 all, 1 mine). With no network it
     * shows the network layout, closes the refresh or load-more spinner that called it so the
     * layout does not stay loading, and sends nothing.
     */
    public void getFollowData(boolean isRefresh, final int tabfrom) {

        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if(!RegHelper.isNetwork(this)) {
            if(tabfrom == 0) {
                if(isRefresh)
                    allRefreshLayout.finishRefreshing();
                else
                    allRefreshLayout.finishLoadmore();
            } else if(tabfrom == 1) {
                if(isRefresh)
                    myRefreshLayout.finishRefreshing();
                else
                    myRefreshLayout.finishLoadmore();
            }
            return;
        }

        JSONObject dataObj = new JSONObject();
        UserData userdata = appDefault.getUserData();
        // A refresh always asks for PAGE_FROM. Load-more asks for the tab's current page plus one:
        // tab 1 with frends_currpage 3 asks for page 4, and a tab that has never loaded (0) asks
        // for page 1.
        load_page = isRefresh ? PAGE_FROM : ((tabfrom == 0 ? anchor_currpage : frends_currpage) + 1);
        // Keeps this call's page. load_page is shared, so a later call on either tab can overwrite
        // it before the reply comes; each callback puts this value back before onDetaResult reads
        // it.
        final int request_page = load_page;
        try {
            // A logged-out user sends an empty userid and token, which is how the all tab loads
            // for a guest.
            dataObj.put("userid", userdata == null ? "" : userdata.getUserid());
            dataObj.put("token", userdata == null ? "" : userdata.getToken());
            dataObj.put("charityid", charityid);
            dataObj.put("type", tabfrom);
            dataObj.put("page", load_page);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The callbacks read isRefresh and tabfrom, so both must stay effectively final in this
        // method.
        HttpRequest.getInstance().executePost(true, "/api.php?c=Charity&a=aixinList", dataObj, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String data) {
                load_page = request_page;
                onDetaResult(code, msg, data, isRefresh, tabfrom);
            }

            @Override
            public void onHttpFail(int code, String msg) {
                load_page = request_page;
                // Failures pass null data. onDetaResult then shows msg, or skips parsing if the
                // code is 0.
                onDetaResult(code, msg, null, isRefresh, tabfrom);
            }
        });
    }

    /**
     * Applies one page reply to its tab. It drops the reply if it is stale, parses it on code 0,
     * always closes that tab's spinner, and then either updates the title, list, empty state and
     * current page or shows msg. For example, with anchor_currpage 2, replies for page 1 (a
     * refresh) or page 3 are kept, while a late reply for page 2 or page 4 is dropped.
     */
    public void onDetaResult(int code, String msg, String data, boolean isRefresh, final int tabfrom) {

        /** 丢弃过期的网络请求结果 **/
        if(load_page != PAGE_FROM && load_page != (tabfrom == 0 ? anchor_currpage : frends_currpage) + 1) {
            // The result is kept only if its requested page is PAGE_FROM or this tab's
            // current page plus one. load_page holds this result's own page here, so a request
            // on the other tab does not affect this check.
            return;
        }

        String title = "";
        if(code == 0) {
            try {
                if(!TextUtils.isEmpty(data)) {
                    JSONObject jobj = new JSONObject(data);
                    title = RegHelper.getJSONString(jobj, "title");
                    // A refresh clears the tab's list only after the body has parsed as an object,
                    // so a refresh with an empty body keeps the old rows.
                    if(tabfrom == 0 && isRefresh)
                        anchorlist.clear();
                    if(tabfrom == 1 && isRefresh)
                        frendslist.clear();
                    // Each element of list becomes one GoldData appended to the tab's list, so
                    // load-more adds page after page to the same list.
                    JSONArray jarr = new JSONArray(RegHelper.getJSONArrayText(jobj, "list"));
                    for (int j = 0; j < jarr.length(); j++) {
                        JSONObject obj = jarr.getJSONObject(j);
                        String aixin_left_text = RegHelper.getJSONString(obj, "left_text");
                        String aixin_right_text = RegHelper.getJSONString(obj, "right_text");
                        String aixin_picurl = RegHelper.getJSONString(obj, "picurl");
                        String aixin_nickname = RegHelper.getJSONString(obj, "nickname");
                        int usertype = RegHelper.getJSONInt(obj, "usertype");
                        int userlevel = RegHelper.getJSONInt(obj, "userlevel");
                        int grade = RegHelper.getJSONInt(obj, "grade");
                        int gradeicon = RegHelper.getJSONInt(obj, "gradeicon");
                        if(tabfrom == 0) {
                            anchorlist.add(new GoldData(aixin_left_text, aixin_right_text,
                                    aixin_picurl, aixin_nickname, usertype, userlevel, grade, gradeicon));
                        }
                        if(tabfrom == 1) {
                            frendslist.add(new GoldData(aixin_left_text, aixin_right_text,
                                    aixin_picurl, aixin_nickname, usertype, userlevel, grade, gradeicon));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A parse error turns the reply into a failure with code -1. The message is
                // network_exception when data is null and json_exception otherwise.
                code = -1;
                msg = getResources().getString(
                        data == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        // Every reply that passes the stale check closes the spinner that started it, whether it
        // succeeded or failed.
        if(tabfrom == 0) {
            if(isRefresh)
                allRefreshLayout.finishRefreshing();
            else
                allRefreshLayout.finishLoadmore();
        } else if(tabfrom == 1) {
            if (isRefresh)
                myRefreshLayout.finishRefreshing();
            else
                myRefreshLayout.finishLoadmore();
        }
        if (code == 0) {
            if (tabfrom == 0) {
                // The title field from the reply becomes the amount line, and that line is hidden
                // when the title is empty.
                allAmountText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
                allAmountText.setText(title);
                // The empty-state layout is shared by both tabs and shows the state of the tab
                // that answered last.
                dataLayout.setVisibility(anchorlist.size() > 0 ? View.GONE : View.VISIBLE);
                dataText.setText("暂无爱心记录哦");
                // The adapter is made once and bound to the list. Later replies only notify it,
                // because it already holds this same list object.
                if (anchorAdapter == null) {
                    anchorAdapter = new GoldAdapter(LayoutInflater.from(this), anchorlist);
                    allListView.setAdapter(anchorAdapter);
                } else {
                    anchorAdapter.updateListData(anchorlist);
                }
                // The current page moves forward only on success, so a failed load-more asks for
                // the same page next time.
                anchor_currpage = load_page;
            } else if (tabfrom == 1) {
                myAmountText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
                myAmountText.setText(title);
                dataLayout.setVisibility(frendslist.size() > 0 ? View.GONE : View.VISIBLE);
                dataText.setText("暂无爱心记录哦");
                if (frendsAdapter == null) {
                    frendsAdapter = new GoldAdapter(LayoutInflater.from(this), frendslist);
                    myListView.setAdapter(frendsAdapter);
                } else {
                    frendsAdapter.updateListData(frendslist);
                }
                frends_currpage = load_page;
            }
        } else {
            doToast(msg);
            // Code 2 drops the stored user and opens login for a result. onActivityResult then
            // reloads the selected tab if login returns login=true.
            if (code == 2) {
                appDefault.setUserData(null);
                startActivityForResult(new Intent(this, LoginPage.class), REQUEST_LOGIN);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(mReceiver);
    }

    /**
     * On a token change it shows or hides the mine frame by login state, and when no user remains
     * it removes myLayout from the pager.
     */
    class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(App.MESSAGE_TOKEN_CHANGED)) {
                // 未登录时隐藏myFrame
                myFrame.setVisibility(appDefault.getUserData() == null ? View.GONE : View.VISIBLE);

                /**
                 * 未登录时直接移除掉myLayout布局
                 **/
                if(appDefault.getUserData() == null) {
                    tabLayout.removeView(myLayout);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            // A null intent or a missing login extra counts as no login, so nothing reloads.
            boolean goback = intent != null && intent.getBooleanExtra("login", false);
            if (goback) {
                if(allFrame.isSelected()) allRefreshLayout.startRefresh();
                if(myFrame.isSelected()) myRefreshLayout.startRefresh();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key matches the back arrow: it finishes with RESULT_OK and returns true, so the
        // default back handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * ListView adapter over a GoldData list. The item id is simply the position.
     */
    private class GoldAdapter extends BaseAdapter {
        LayoutInflater inflater = null;
        List<GoldData> datalist = null;

        public GoldAdapter(LayoutInflater inflater, List<GoldData> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }

        /**
         * Replaces the list reference and redraws. The callers here pass the list it already
         * holds, so this mainly triggers the redraw.
         */
        public void updateListData(List<GoldData> datalist) {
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

        /**
         * Reuses convertView when one is given and keeps the row's child views in a ViewHolder
         * tag, so findViewById runs only when a row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            if(convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_goodgold_aixin, null);
                holder.userImage = convertView.findViewById(R.id.userImage);
                holder.gradeFrame = convertView.findViewById(R.id.gradeFrame);
                holder.gradeImage = convertView.findViewById(R.id.gradeImage);
                holder.gradeText = convertView.findViewById(R.id.gradeText);
                holder.nameText = convertView.findViewById(R.id.nameText);
                holder.timesText = convertView.findViewById(R.id.timesText);
                holder.aixinText = convertView.findViewById(R.id.aixinText);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GoldData data = datalist.get(position);
            TCUtils.showCirclepicWithUrl(GoodGoldAixinPage.this,
                    holder.userImage, data.picurl, R.drawable.head_photo_default);
            // The grade badge shows only when the icon lookup for gradeicon returns a positive
            // resource id; otherwise the frame is hidden and its image and text are not set.
            holder.gradeFrame.setVisibility(RegHelper.getGradeRectangle212Icon(data.gradeicon) > 0 ? View.VISIBLE : View.GONE);
            if(RegHelper.getGradeRectangle212Icon(data.gradeicon) > 0) {
                holder.gradeImage.setImageResource(RegHelper.getGradeRectangle212Icon(data.gradeicon));
                holder.gradeText.setText(RegHelper.getGradeRectangle212Values(data.grade));
            }
            holder.nameText.setText(data.nickname);
            // left_text goes to timesText and right_text goes to aixinText.
            holder.timesText.setText(data.left_text);
            holder.aixinText.setText(data.right_text);

            return convertView;
        }

        class ViewHolder {
            ImageView userImage		= null;
            FrameLayout gradeFrame  = null;
            ImageView gradeImage	= null;
            TextView gradeText		= null;
            TextView nameText		= null;
            TextView timesText		= null;
            TextView aixinText		= null;
        }
    }

    /**
     * Holder for one parsed list row, filled in onDetaResult from the reply fields of the same
     * names.
     */
    private class GoldData {

        public String left_text;
        public String right_text;
        public String picurl;
        public String nickname;
        public int usertype;
        public int userlevel;
        public int grade;
        public int gradeicon;

        public GoldData(String left_text, String right_text,
                        String picurl, String nickname, int usertype,
                        int userlevel, int grade, int gradeicon) {

            this.left_text = left_text;
            this.right_text = right_text;
            this.picurl = picurl;
            this.nickname = nickname;
            this.usertype = usertype;
            this.userlevel = userlevel;
            this.grade = grade;
            this.gradeicon = gradeicon;
        }
    }
}
