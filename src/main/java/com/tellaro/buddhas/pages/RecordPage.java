/*
 * Shows the signed-in user's invitation log in two tabs: tab 0 is backed by ordinList and tab 1 by
 * anchorList, and each tab has its own pull-to-refresh layout and ListView. A pull-down or pull-up
 * on either layout calls getOrdinaryList with a tab index. That method posts a paged request to
 * the inviteFriendsLog endpoint and hands the reply to onMessResult, which fills the tab's list,
 * closes the refresh animation and builds or updates that tab's adapter. Both tabs share the
 * paging fields and the empty-data and offline panels, while load_seq filters stale replies per
 * tab. A reply with code 2 clears the stored user and opens LoginPage; a successful login restarts
 * the selected tab's refresh.
 */
package com.tellaro.buddhas.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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

public class RecordPage extends BaseActivity {

    /**
     * Request code for the LoginPage launched on result code 2; onActivityResult only reacts to
     * this code.
     */
    private static final int REQUEST_LOGIN = 0X0001;

    //顶部分段布局
    PagerLayout tabLayout = null;
    /**
     * Tab 0 refresh layout and list; its refresh and load-more both call getOrdinaryList with
     * tabfrom 0.
     */
    TwinklingRefreshLayout refreshOLayout = null;
    ListView listOView = null;
    TwinklingRefreshLayout refreshALayout = null;
    ListView listAView = null;

    /**
     * Tab header frames; onPageChange sets their selected flag, and the retry button and
     * onActivityResult read that flag to find the current tab.
     */
    FrameLayout ordinaryFrame = null;
    ImageView ordinaryImage = null;
    FrameLayout anchorFrame = null;
    ImageView anchorIamge = null;

    ImageView loadImage = null;
    /**
     * Empty-data panel, shown when the current tab's list is empty after a successful load; one
     * panel serves both tabs.
     */
    LinearLayout dataLayout = null;
    TextView dataText = null;

    /**
     * Offline panel, made visible by getOrdinaryList whenever RegHelper reports no network; its
     * button restarts the current tab's refresh.
     */
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    /**
     * First page number sent to the server. load_page is the page of the request in flight and
     * curr_page the last page loaded successfully. Both start one below PAGE_FROM, so a load-more
     * before any refresh also asks for page 1. Both tabs share these fields.
     */
    int PAGE_FROM = 1;
    int load_page = PAGE_FROM - 1;
    int curr_page = PAGE_FROM - 1;
    /**
     * Per-tab request counters indexed by tabfrom (0 or 1); each request takes the next value, and
     * its reply is dropped if another request for the same tab started since.
     */
    int[] load_seq = new int[2];

    /**
     * Binds the views, wires tab switching and both refresh layouts, then selects tab 0. The two
     * lists are created before any request so that onMessResult can clear and append to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_list_page);

        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        ordinList = new ArrayList<OrdinaryObject>();
        anchorList = new ArrayList<AnchorObject>();

        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView appTitle = (TextView) findViewById(R.id.appTitle);
        appTitle.setText("邀请明细");


        tabLayout = (PagerLayout) findViewById(R.id.tabLayout);
        ordinaryFrame = (FrameLayout) findViewById(R.id.ordinaryFrame);
        ordinaryImage = (ImageView) findViewById(R.id.ordinaryImage);
        anchorFrame = (FrameLayout) findViewById(R.id.anchorFrame);
        anchorIamge = (ImageView) findViewById(R.id.anchorIamge);

        refreshOLayout = (TwinklingRefreshLayout) findViewById(R.id.refreshOLayout);
        listOView = (ListView) findViewById(R.id.listOView);

        refreshALayout = (TwinklingRefreshLayout) findViewById(R.id.refreshALayout);
        listAView = (ListView) findViewById(R.id.listAView);

        loadImage = (ImageView) findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataText = (TextView) findViewById(R.id.dataText);

        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);

        // Tab switches land here: the frames' selected state is updated, then the newly selected
        // tab's refresh starts, which reloads it from page 1. The tab clicks below only call
        // setPosition and leave this work to the listener.
        tabLayout.setOnPageListener(new PagerLayout.OnPageListener() {
            @Override
            public void onPageChange(int position) {
                ordinaryFrame.setSelected(position == 0);
                anchorFrame.setSelected(position == 1);

                if (ordinaryFrame.isSelected()) {
                    refreshOLayout.startRefresh();
                }
                if (anchorFrame.isSelected()) {
                    refreshALayout.startRefresh();
                }
            }
        });
        tabLayout.setPosition(0);

        ordinaryFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabLayout.setPosition(0);
            }
        });
        anchorFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabLayout.setPosition(1);
            }
        });
        // Retry from the offline panel: restarts the refresh of whichever tab frame is selected.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ordinaryFrame.isSelected()) {
                    refreshOLayout.startRefresh();
                }
                if (anchorFrame.isSelected()) {
                    refreshALayout.startRefresh();
                }
            }
        });

        // Header and footer views for tab 0; setFloatRefresh(false) is set the same way on both
        // layouts.
        LoadingHView loadHeader2 = new LoadingHView(this);
        refreshOLayout.setHeaderView(loadHeader2);
        refreshOLayout.setFloatRefresh(false);
        LoadingView bottomLoad2 = new LoadingView(this);
        refreshOLayout.setBottomView(bottomLoad2);
        // Pull-down reloads tab 0 from the first page; pull-up requests the page after curr_page.
        refreshOLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getOrdinaryList(true, 0);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getOrdinaryList(false, 0);
            }
        });

        LoadingHView loadHeader = new LoadingHView(this);
        refreshALayout.setHeaderView(loadHeader);
        refreshALayout.setFloatRefresh(false);
        LoadingView bottomLoad = new LoadingView(this);
        refreshALayout.setBottomView(bottomLoad);
        // Same wiring for tab 1, passing tabfrom 1.
        refreshALayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getOrdinaryList(true, 1);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getOrdinaryList(false, 1);
            }
        });
    }

    /**
     * Starts one page request for tab tabfrom (0 or 1, since it indexes load_seq). With refresh
     * true it asks for PAGE_FROM, otherwise for curr_page + 1. When offline the animation is ended
     * here; otherwise onMessResult ends it for an accepted reply.
     */
    public void getOrdinaryList(boolean refresh, int tabfrom) {

        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        // Without a network no request is sent, but the animation is still finished so the layout
        // does not stay in its loading state.
        if (!RegHelper.isNetwork(this)) {
            if (tabfrom == 0) {
                if (refresh) {
                    refreshOLayout.finishRefreshing();
                } else {
                    refreshOLayout.finishLoadmore();
                }
            } else if (tabfrom == 1) {
                if (refresh) {
                    refreshALayout.finishRefreshing();
                } else {
                    refreshALayout.finishLoadmore();
                }
            }
            return;
        }

        JSONObject jsonObject = new JSONObject();
        App myapp = (App) getApplication();
        UserData userData = myapp.getUserData();
        // Example: after pages 1 and 2 have loaded, curr_page is 2, so load-more asks for page 3
        // while a refresh asks for page 1 again.
        load_page = refresh ? PAGE_FROM : curr_page + 1;
        try {
            // With no stored user, an empty userid and token are sent and the server decides the
            // outcome, such as result code 2.
            jsonObject.put("userid", userData == null ? "" : userData.getUserid());
            jsonObject.put("token", userData == null ? "" : userData.getToken());
            jsonObject.put("tabfrom", tabfrom);
            jsonObject.put("pageno", load_page);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: a refresh (seq 1) is followed by a quick load-more (seq 2) on tab 0; when seq
        // 1's reply arrives, load_seq[0] is 2, so it is ignored. The counters are per tab, so a
        // reply for the other tab is not affected.
        final int seq = ++load_seq[tabfrom];
        HttpRequest.getInstance().executePost(true, "/api.php?c=Invite&a=inviteFriendsLog", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String resultText, String resultData) {
                if (seq != load_seq[tabfrom]) {
                    return;
                }
                onMessResult(resultCode, resultText, resultData, refresh, tabfrom);
            }

            @Override
            public void onHttpFail(int resultCode, String resultText) {
                if (seq != load_seq[tabfrom]) {
                    return;
                }
                onMessResult(resultCode, resultText, null, refresh, tabfrom);
            }
        });
    }

    /**
     * Applies one reply for tab tabfrom. resultCode 0 is success, and resultData, when not empty,
     * is a JSON array of rows with id, phone, name, date and desc. A parse error becomes a failure
     * result; after that the tab's animation is finished and either the list is shown or the
     * failure message is toasted.
     */
    public void onMessResult(int resultCode, String resultText, String resultData, boolean refresh, int tabfrom) {
        // Accepts only a reply for the first page or the page right after curr_page. Example:
        // curr_page 2 with load_page 3 passes. A reply for any other page returns without
        // finishing the animation or touching the lists.
        if (load_page != PAGE_FROM && load_page != curr_page + 1) {
            return;
        }

        String resultValue = resultText;
        if (resultCode == 0) {
            try {
                if (tabfrom == 0) {
                    // A refresh replaces the list, so it is emptied before the new page's rows are
                    // appended; a load-more appends to what is there.
                    if (refresh) {
                        ordinList.clear();
                    }
                    // An empty or null body on success leaves the list as it is (empty after a
                    // refresh), which shows the empty-data panel below.
                    if (!TextUtils.isEmpty(resultData)) {
                        JSONArray jsonList = new JSONArray(resultData);
                        for (int i = 0; i < jsonList.length(); i++) {
                            JSONObject jsonObject = jsonList.getJSONObject(i);

                            int ord_id = RegHelper.getJSONInt(jsonObject, "id");
                            String ord_phone = RegHelper.getJSONString(jsonObject, "phone");
                            String ord_name = RegHelper.getJSONString(jsonObject, "name");
                            String ord_time = RegHelper.getJSONString(jsonObject, "date");
                            String ord_message = RegHelper.getJSONString(jsonObject, "desc");
                            // The constructor takes name before phone, unlike the field order.
                            ordinList.add(new OrdinaryObject(ord_id, ord_name, ord_phone, ord_time, ord_message));
                        }
                    }
                } else if (tabfrom == 1) {
                    if (refresh) {
                        anchorList.clear();
                    }
                    if (!TextUtils.isEmpty(resultData)) {
                        JSONArray jsonList = new JSONArray(resultData);
                        for (int i = 0; i < jsonList.length(); i++) {
                            JSONObject jsonObject = jsonList.getJSONObject(i);

                            int anchor_id = RegHelper.getJSONInt(jsonObject, "id");
                            String anchor_phone = RegHelper.getJSONString(jsonObject, "phone");
                            String anchor_name = RegHelper.getJSONString(jsonObject, "name");
                            String anchor_time = RegHelper.getJSONString(jsonObject, "date");
                            String anchor_message = RegHelper.getJSONString(jsonObject, "desc");
                            anchorList.add(new AnchorObject(anchor_id, anchor_name, anchor_phone, anchor_time, anchor_message));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure is turned into an error result, so the list and adapter update
                // below is skipped and a toast is shown instead. Rows parsed before the failure
                // stay in the list, and the adapters are told the list changed.
                if (ordinaryAdapter != null) {
                    ordinaryAdapter.notifyDataSetChanged();
                }
                if (anchorAdapter != null) {
                    anchorAdapter.notifyDataSetChanged();
                }
                resultCode = -1;
                // The message is network_exception when there was no body and json_exception when
                // the body could not be parsed.
                resultValue = getResources().getString(resultData == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        // The animation is finished on both success and failure, so the layout is left idle after
        // any accepted reply.
        if (tabfrom == 0) {
            if (refresh) {
                refreshOLayout.finishRefreshing();
            } else {
                refreshOLayout.finishLoadmore();
            }
        } else if (tabfrom == 1) {
            if (refresh) {
                refreshALayout.finishRefreshing();
            } else {
                refreshALayout.finishLoadmore();
            }
        }

        if (resultCode == 0) {
            if (tabfrom == 0) {
                // The panel follows the list of the tab that replied, and its text is reset on
                // each success.
                dataLayout.setVisibility(ordinList.size() > 0 ? View.GONE : View.VISIBLE);
                dataText.setText("暂无内容哦");
                // The adapter is created on the first successful reply and attached to the list;
                // later replies hand it the same list object and call notifyDataSetChanged.
                if (ordinaryAdapter == null) {
                    ordinaryAdapter = new OrdinaryAdapter(this, ordinList);
                    listOView.setAdapter(ordinaryAdapter);
                } else {
                    ordinaryAdapter.updateListData(ordinList);
                }
            } else if (tabfrom == 1) {
                dataLayout.setVisibility(anchorList.size() > 0 ? View.GONE : View.VISIBLE);
                dataText.setText("暂无内容哦");
                if (anchorAdapter == null) {
                    anchorAdapter = new AnchorAdapter(this, anchorList);
                    listAView.setAdapter(anchorAdapter);
                } else {
                    anchorAdapter.updateListData(anchorList);
                }
            }
            // curr_page advances only on success, so a failed load-more is retried with the same
            // page number next time.
            curr_page = load_page;
        } else {
            // Code 2 is handled as a lost login: the stored user is cleared and LoginPage is
            // opened for a result. The server's message is still toasted.
            if (resultCode == 2) {
                App myapp = (App) getApplication();
                myapp.setUserData(null);
                startActivityForResult(new Intent(this, LoginPage.class), REQUEST_LOGIN);
            }
            doToast(resultValue);
        }
    }

    /**
     * After a LoginPage result with RESULT_OK and a true "login" extra, reloads the selected tab
     * from page 1; any other result leaves the page unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            boolean login = intent != null && intent.getBooleanExtra("login", false);

            if (login) {
                if (ordinaryFrame.isSelected()) {
                    refreshOLayout.startRefresh();
                }
                if (anchorFrame.isSelected()) {
                    refreshALayout.startRefresh();
                }
            }
        }
    }

    /**
     * Tab 0 rows and adapter; the adapter stays null until the first successful tab 0 reply.
     */
    OrdinaryAdapter ordinaryAdapter = null;
    List<OrdinaryObject> ordinList = null;

    /**
     * One row of the invitation log as parsed in onMessResult; OrdinaryAdapter shows its name,
     * phone, date and desc.
     */
    class OrdinaryObject {
        int id;
        String phone;
        String name;
        String date;
        String desc;

        public OrdinaryObject(int id, String name, String phone, String date, String desc) {
            this.id = id;
            this.phone = phone;
            this.name = name;
            this.date = date;
            this.desc = desc;
        }
    }

    /**
     * Binds ordinList rows to item_record_list views. It holds the list by reference, so changes
     * to ordinList appear after notifyDataSetChanged.
     */
    class OrdinaryAdapter extends BaseAdapter {

        Context context = null;
        List<OrdinaryObject> datalist = null;

        public OrdinaryAdapter(Context context, List<OrdinaryObject> list) {
            this.context = context;
            this.datalist = list;
        }

        /**
         * Swaps in the list and redraws; onMessResult passes the same list object the adapter
         * already holds.
         */
        public void updateListData(List<OrdinaryObject> list) {
            this.datalist = list;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }

        /**
         * The row position doubles as the item id, so an id names a position rather than a
         * particular row.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            TextView nameText;
            TextView phoneText;
            TextView timeText;
            TextView messageText;
        }

        /**
         * Given a recycled row view, reuses it and takes its ViewHolder from the tag; otherwise
         * inflates the row and caches its four TextViews in a new holder.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder viewHolder = null;
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_record_list, null);

                viewHolder.nameText = (TextView) view.findViewById(R.id.nameText);
                viewHolder.phoneText = (TextView) view.findViewById(R.id.phoneText);
                viewHolder.timeText = (TextView) view.findViewById(R.id.timeText);
                viewHolder.messageText = (TextView) view.findViewById(R.id.messageText);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            OrdinaryObject object = (OrdinaryObject) getItem(position);
            viewHolder.nameText.setText(object.name);
            viewHolder.phoneText.setText(object.phone);
            viewHolder.timeText.setText(object.date);
            // The message line is hidden for rows with an empty or null desc. It is set visible
            // again otherwise because a recycled view may carry GONE from an earlier row.
            viewHolder.messageText.setVisibility(TextUtils.isEmpty(object.desc) ? View.GONE : View.VISIBLE);
            viewHolder.messageText.setText(object.desc);

            return view;
        }
    }

    /**
     * Tab 1 rows and adapter, built and refreshed the same way as tab 0's.
     */
    AnchorAdapter anchorAdapter = null;
    List<AnchorObject> anchorList = null;

    /**
     * Tab 1 row, with the same fields and constructor order as OrdinaryObject.
     */
    class AnchorObject {
        int id;
        String phone;
        String name;
        String date;
        String desc;

        public AnchorObject(int id, String name, String phone, String date, String desc) {
            this.id = id;
            this.phone = phone;
            this.name = name;
            this.date = date;
            this.desc = desc;
        }
    }

    /**
     * Tab 1 adapter over anchorList, working like OrdinaryAdapter but for AnchorObject rows.
     */
    class AnchorAdapter extends BaseAdapter {

        Context context = null;
        List<AnchorObject> datalist = null;

        public AnchorAdapter(Context context, List<AnchorObject> list) {
            this.context = context;
            this.datalist = list;
        }

        public void updateListData(List<AnchorObject> list) {
            this.datalist = list;
            this.notifyDataSetChanged();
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

        class ViewHolder {
            TextView nameText;
            TextView phoneText;
            TextView timeText;
            TextView messageText;
        }

        /**
         * Same view reuse and binding as OrdinaryAdapter.getView, including hiding the message
         * line when desc is empty.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder viewHolder = null;
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_record_list, null);

                viewHolder.nameText = (TextView) view.findViewById(R.id.nameText);
                viewHolder.phoneText = (TextView) view.findViewById(R.id.phoneText);
                viewHolder.timeText = (TextView) view.findViewById(R.id.timeText);
                viewHolder.messageText = (TextView) view.findViewById(R.id.messageText);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            AnchorObject object = (AnchorObject) getItem(position);
            viewHolder.nameText.setText(object.name);
            viewHolder.phoneText.setText(object.phone);
            viewHolder.timeText.setText(object.date);
            viewHolder.messageText.setVisibility(TextUtils.isEmpty(object.desc) ? View.GONE : View.VISIBLE);
            viewHolder.messageText.setText(object.desc);

            return view;
        }
    }
}
