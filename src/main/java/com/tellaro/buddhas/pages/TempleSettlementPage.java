/*
 * Shows the temple's settlement balance and a paged list of per-day totals, with pull-to-refresh
 * and load-more. It opens the withdrawal page when the balance is above zero. getReceiveData posts
 * the page number to load and passes each reply, with a flag saying whether it was a refresh, to
 * onConcernResult. That method checks that the page is still expected, updates the balance on a
 * refresh, and replaces or appends rows in the shared datalist. load_page and curr_page track the
 * page requested and the last page applied. Tapping a row opens the income detail for its day, and
 * a withdrawal that reports a change triggers a reload from the first page.
 */
package com.tellaro.buddhas.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.tellaro.buddhas.utils.RegHelper;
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
 * 寺院 结算
 */
public class TempleSettlementPage extends BaseActivity {

    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;

    ReceiveAdapter receiveAdapter = null;
    List<SettleObject> datalist = null;

    LoadingDialog loadDialog = null;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;
    /**
     * Holds the balance text from the latest refresh, which the withdraw button parses as a
     * number.
     */
    TextView txtSettlePrice;

    /**
     * True until the first reply arrives. While it is true, each load shows the full-page loading
     * image.
     */
    boolean isFirst = true;

    int PAGE_FROM = 1;
    /**
     * load_page is the page last requested and curr_page is the last page applied to the list.
     * Both start at 0, one below the first page.
     */
    int load_page = PAGE_FROM - 1;
    int curr_page = PAGE_FROM - 1;
    int PAGE_SIZE = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.temple_settlement_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        // initView must run first, because it creates syncObject and the views that the first load
        // in initData uses.
        initView();
        initData();
    }

    //页面初始化
    public void initView() {
        ((TextView) findViewById(R.id.appTitle)).setText("结算");
        TextView txtRight = (TextView) findViewById(R.id.appRightText);
        txtRight.setVisibility(View.VISIBLE);
        txtRight.setText("我要提现");
        View appBackView = findViewById(R.id.appBack);
        txtSettlePrice = (TextView) findViewById(R.id.txtSettlePrice);

        datalist = new ArrayList<>();
        loadDialog = new LoadingDialog(this);
        syncObject = new Object();

        refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.refreshLayout);
        listView = (ListView) findViewById(R.id.listView);
        loadImage = (ImageView) findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataText = (TextView) findViewById(R.id.dataText);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);

        //设置刷新监听器
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                // Pull-to-refresh reloads from page 1, while load-more asks for the page after the
                // last one shown.
                getReceiveData(true);
            }

            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                getReceiveData(false);
            }
        });

        LoadingHView headerView = new LoadingHView(this);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);
        LoadingView bottomView = new LoadingView(this);
        refreshLayout.setBottomView(bottomView);

        //设置listViewItem监听器
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = null;
                // The row's day string is the only data the detail page receives.
                SettleObject object = datalist.get(position);
                intent = new Intent(TempleSettlementPage.this, TempleIncomeDetailPage.class);
                intent.putExtra("daydate", object.daydate);
                startActivity(intent);
            }
        });

        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getReceiveData(true);
            }
        });
        // Back and withdraw share one listener that switches on the view id.
        appBackView.setOnClickListener(onClickListener);
        txtRight.setOnClickListener(onClickListener);
    }

    //初始化数据
    public void initData() {
        getReceiveData(true);
    }

    Disposable mDisposable;
    Object syncObject;

    public void getReceiveData(boolean isPullRefresh) {
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(TempleSettlementPage.this)) {
            // When offline, the indicator that started the load is the one finished, so the
            // matching header or footer stops.
            if (isPullRefresh) refreshLayout.finishRefreshing();
            else refreshLayout.finishLoadmore();
            return;
        }

        if (isFirst) {
            AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
            loadImage.setImageDrawable(animationDrawable);
            loadImage.setVisibility(View.VISIBLE);
            animationDrawable.start();
        }

        synchronized (syncObject) {
            // Disposes any older request so that only the newest is kept. A load-more started
            // during a refresh replaces that refresh.
            if (mDisposable != null) mDisposable.dispose();

            // For example, after page 2 has been shown curr_page is 2, so load-more requests page
            // 3 while a refresh requests page 1.
            load_page = isPullRefresh ? PAGE_FROM : (curr_page + 1);
            // A final copy is required because the anonymous callback below reads it.
            final boolean isRefresh = isPullRefresh;

            JSONObject infoJson = new JSONObject();
            UserData userData = ((App) getApplication()).getUserData();
            try {
                infoJson.put("userid", userData == null ? "" : userData.getUserid());
                infoJson.put("token", userData == null ? "" : userData.getToken());
                infoJson.put("page", load_page);

            } catch (Exception e) {
                e.printStackTrace();
            }

            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=Faxian&a=jiesuanIndex", infoJson, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int code, String reason, String result) {
                    synchronized (syncObject) {
                        TempleSettlementPage.this.onConcernResult(code, reason, result, isRefresh);
                    }
                }

                @Override
                public void onHttpFail(int statusCode, String statusMessage) {
                    synchronized (syncObject) {
                        TempleSettlementPage.this.onConcernResult(statusCode, statusMessage, null, isRefresh);
                    }
                }
            });
        }
    }

    public void onConcernResult(int statusCode, String statusMessage, String result, boolean isRefresh) {
        if (isFirst) {
            loadImage.setImageDrawable(null);
            loadImage.setVisibility(View.GONE);
            isFirst = false;
        }
        // Drops a reply whose page is neither the first nor the next one. For example, with
        // curr_page 1, load-more sets load_page to 2. Once that reply succeeds, curr_page becomes
        // 2, so a further reply while load_page is 2 matches neither 1 nor 3 and returns here.
        if (load_page != PAGE_FROM && load_page != (curr_page + 1))
            return;

        try {
            if (statusCode == 0) {
                if (!TextUtils.isEmpty(result)) {
                    JSONObject jsonObject = new JSONObject(result);
                    if (isRefresh) {
                        // The balance is read only on a refresh, so load-more pages leave it as it
                        // was.
                        txtSettlePrice.setText(jsonObject.optString("balance"));
                    }

                    // The "list" field is fetched as text through RegHelper and parsed into a
                    // JSONArray. If it does not parse, the exception is caught below and the reply
                    // counts as failed.
                    JSONArray listArray = new JSONArray(RegHelper.getJSONArrayText(jsonObject, "list"));
                    List<SettleObject> parsed = new ArrayList<>();
                    for (int i = 0; i < listArray.length(); i++) {
                        JSONObject responseObject = listArray.getJSONObject(i);
                        parsed.add(new SettleObject(
                                RegHelper.getJSONString(responseObject, "daydate"),
                                RegHelper.getJSONString(responseObject, "total")
                        ));
                    }
                    // The shown list changes only once the whole page parsed, so a failed refresh
                    // keeps the rows already shown.
                    if (isRefresh) datalist.clear();
                    // Load-more appends, so rows from earlier pages stay in order above the new
                    // ones.
                    datalist.addAll(parsed);

                    // Hands this page's row count to the refresh layout after the rows are merged.
                    refreshLayout.finishData(listArray.length());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            statusCode = -1;
            statusMessage = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
        }

        // The indicator finished matches the kind of load, even when the reply failed or could not
        // be parsed.
        if (isRefresh)
            refreshLayout.finishRefreshing();
        else
            refreshLayout.finishLoadmore();

        if (statusCode == 0) {
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText("暂无内容");

            if (receiveAdapter == null) {
                receiveAdapter = new ReceiveAdapter(this, datalist);
                listView.setAdapter(receiveAdapter);
            } else
                receiveAdapter.updateListData(datalist);
            // The page counter advances only on success, so a failed load-more asks for the same
            // page again next time.
            curr_page = load_page;
        } else
            doToast(statusMessage);
    }

    /**
     * 点击事件
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.appBack:
                    finish();
                    break;
                case R.id.appRightText:
                    try {
                        // The button only proceeds when the balance text parses to a number above
                        // 0. Text that is not a number, such as an empty string, throws and shows
                        // the format toast.
                        if (Float.parseFloat(txtSettlePrice.getText().toString()) > 0) {
                            Intent intent = new Intent(TempleSettlementPage.this, WithdrawalsPage.class);
                            intent.putExtra("fromtype", 2);
                            intent.putExtra("venerate", 4);
                            // The result returns to onActivityResult under
                            // TEMPLE_SETTLE_WITHDRAWALS.
                            startActivityForResult(intent, TEMPLE_SETTLE_WITHDRAWALS);
                        } else
                            doToast("没有可提现金额");
                    } catch (Exception e) {
                        e.printStackTrace();
                        doToast("金额格式错误...");
                    }
                    break;
            }
        }
    };

    public static final int TEMPLE_SETTLE_WITHDRAWALS = 4353;

    @Override
    protected void onDestroy() {
        synchronized (syncObject) {
            // Disposes the pending list request under the same lock that the reply handlers use.
            if (mDisposable != null) mDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TEMPLE_SETTLE_WITHDRAWALS:
                    if (data == null) return;
                    // The withdrawal page reports a change with a "change" extra. A true value
                    // reloads from page 1, so the balance is read again.
                    boolean isRefresh = data.getBooleanExtra("change", false);
                    if (isRefresh) {
                        getReceiveData(true);
                    }
                    break;
            }
        }
    }

    /**
     * One day's settlement row, with both fields kept as the server's strings and shown unchanged.
     */
    class SettleObject {
        String daydate;
        String total;

        public SettleObject(String daydate, String total) {
            this.daydate = daydate;
            this.total = total;
        }
    }

    class ReceiveAdapter extends BaseAdapter {

        Context context = null;
        List<SettleObject> datalist = null;

        public ReceiveAdapter(Context context, List<SettleObject> datalist) {
            this.context = context;
            this.datalist = datalist;
        }

        /**
         * Receives the activity's own datalist, so the reference stays the same and the call only
         * redraws.
         */
        public void updateListData(List<SettleObject> datalist) {
            this.datalist = datalist;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return datalist == null ? 0 : datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions in the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                // A new row caches its two text views in a ViewHolder tag, so recycled rows skip
                // the view lookups.
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_temple_settlement, null);

                viewHolder.txtSupportTime = (TextView) convertView.findViewById(R.id.txtSupportTime);
                viewHolder.txtSupportPrice = (TextView) convertView.findViewById(R.id.txtSupportPrice);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            SettleObject object = datalist.get(position);
            viewHolder.txtSupportTime.setText(object.daydate);
            viewHolder.txtSupportPrice.setText(object.total);
            return convertView;
        }

        class ViewHolder {

            TextView txtSupportTime;
            TextView txtSupportPrice;
        }
    }
}
