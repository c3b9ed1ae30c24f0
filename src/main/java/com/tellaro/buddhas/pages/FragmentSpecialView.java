/*
 * Shows a pull-to-refresh, load-more list of entries fetched page by page from a POST endpoint,
 * and each row opens MasterInfoPage. The refresh layout's callbacks and the retry button all go
 * through getAnchorListData, which cancels any pending request, picks the page to fetch and posts
 * it. onAnchorListResult then parses the JSON array into SpecialData rows, fills datalist and
 * toggles the empty and offline layouts. load_page, curr_page, datalist and mDisposable are shared
 * by these two methods and are changed while holding syncObject. initData uses refreshLayout,
 * which initViews sets.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.ScrollAbleFragment;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.ScrollableHelper;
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
 * Implements ScrollableContainer by exposing the list view through getScrollableView.
 */
public class FragmentSpecialView extends ScrollAbleFragment implements ScrollableHelper.ScrollableContainer {

    Activity baseActivity = null;
    App appDefault = null;
    int widthPixels = 1080;

    LayoutInflater mInflater = null;

    /**
     * Pages are numbered from PAGE_FROM; load_page is the page of the latest request and curr_page
     * the last page loaded successfully, and both start one below PAGE_FROM (0) to mean nothing is
     * loaded yet.
     */
    int PAGE_FROM = 1;
    int load_page = PAGE_FROM - 1;
    int curr_page = PAGE_FROM - 1;
    int PAGE_SIZE = 10;

    /**
     * Holds the in-flight request so that a new request or onDestroy can dispose it; syncObject,
     * created in onCreate, guards it together with the page counters.
     */
    Disposable mDisposable;
    Object syncObject;

    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    /**
     * The adapter is given this same list instance, so clearing or adding here changes what the
     * list shows once the adapter is notified.
     */
    List<SpecialData> datalist = null;
    SpecialAdapter mAdapter = null;

    /**
     * Both ids are sent with every list request and are assigned only in initVariables.
     */
    private int cateid;			//类别类型
    private int son_cateid;		//二级分类，主播用


    /**
     * Stores the two ids in the argument bundle under the keys cateid and son_cateid.
     */
    public static FragmentSpecialView newInstance(int category, int subCategory) {
        Bundle bundle = new Bundle();
        bundle.putInt("cateid", category);
        bundle.putInt("son_cateid", subCategory);
        FragmentSpecialView fragment = new FragmentSpecialView();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseActivity = getActivity();
        appDefault = (App) baseActivity.getApplication();
        widthPixels = baseActivity.getResources().getDisplayMetrics().widthPixels;

        mInflater = LayoutInflater.from(baseActivity);

        syncObject = new Object();
        datalist = new ArrayList<>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes the pending list request, if any, when the fragment is destroyed.
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }

    @Override
    public void initVariables(Bundle savedInstanceState){
        // The ids are read from the saved-state bundle only when one is passed; with null they
        // keep their current values, 0 on a new instance.
        if (savedInstanceState != null) {
            cateid = savedInstanceState.getInt("cateid");
            son_cateid = savedInstanceState.getInt("son_cateid");
        }
    }

    /**
     * Exposes listView as this container's scrollable view.
     */
    @Override
    public View getScrollableView() {
        return listView;
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_special_view, container, false);

        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        listView = rootView.findViewById(R.id.listView);
        dataLayout = rootView.findViewById(R.id.dataLayout);
        dataText = rootView.findViewById(R.id.dataText);
        networkLayout = rootView.findViewById(R.id.networkLayout);
        networkBttn = rootView.findViewById(R.id.networkBttn);

        // Pull-down reloads from the first page and pull-up fetches the next one, and both go
        // through getAnchorListData.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getAnchorListData(true);
            }
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getAnchorListData(false);
            }
        });

        LoadingHView headerView = new LoadingHView(baseActivity);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);

        LoadingView bottomView = new LoadingView(baseActivity);
        refreshLayout.setBottomView(bottomView);

        // startRefresh leads to onRefresh above, so a retry reloads from the first page.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //网络异常重试按钮
                refreshLayout.startRefresh();
            }
        });

        return rootView;
    }

    /**
     * Starting the refresh triggers the first page load through onRefresh.
     */
    @Override
    protected void initData() {
        //初始加载主播列表
        refreshLayout.startRefresh();
    }


    //获取专题主播列表数据
    private void getAnchorListData(final boolean isRefresh) {
        // Returns early when the fragment is detached, because the activity and views would not be
        // usable.
        if (!isAdded() || getActivity() == null) {
            return;
        }
        // With nothing loaded yet, the offline layout is shown when there is no network and hidden
        // otherwise; once rows exist it is left as it is.
        if (datalist.size() <= 0) {
            networkLayout.setVisibility(RegHelper.isNetwork(baseActivity) ? View.GONE : View.VISIBLE);
        }
        // When offline this returns before any request, after ending the refresh or load-more
        // indicator that matches the kind of request.
        if (!RegHelper.isNetwork(baseActivity)) {
            if (isRefresh) {
                refreshLayout.finishRefreshing();
            } else {
                refreshLayout.finishLoadmore();
            }
            return;
        }
        // Holding syncObject here and in both callbacks keeps a result from being handled while a
        // new request is disposing the old one and moving load_page.
        synchronized (syncObject) {

            // Only the newest request is kept, so starting a refresh while a load-more is pending
            // disposes the load-more, and the reverse.
            if (mDisposable != null) {
                mDisposable.dispose();
            }
            // Example: after pages 1 and 2 have loaded, curr_page is 2, so load-more asks for page
            // 3 and refresh for page 1. Before any success curr_page is 0, so a load-more also
            // asks for page 1.
            load_page = isRefresh ? PAGE_FROM : curr_page + 1;

            JSONObject params = new JSONObject();
            // Only the two ids and the page number are sent.
            try {
                params.put("cateid", cateid);
                params.put("son_cateid", son_cateid);
                params.put("page", load_page);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both callbacks pass isRefresh as captured by this call, and a failure hands
            // onAnchorListResult a null response.
            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=Zhuanti&a=anchorList", params, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int what, String msg, String response) {
                    synchronized (syncObject) {
                        onAnchorListResult(what, msg, response, isRefresh);
                    }
                }

                @Override
                public void onHttpFail(int errorCode, String msg) {
                    synchronized (syncObject) {
                        onAnchorListResult(errorCode, msg, null, isRefresh);
                    }
                }
            });
        }
    }

    //专题主播列表回调
    private void onAnchorListResult(int what, String msg, String response, boolean isRefresh) {
        if (!isAdded() || getActivity() == null) {
            return;
        }
        //如果当前异步接口不是我要的则直接退出
        if ((load_page != PAGE_FROM) && (load_page != curr_page + 1)) {
            return;
        }

        // A what of 0 is a success. A refresh clears the list before appending the new rows, while
        // a load-more appends after the existing rows.
        if(what==0) {
            try {
                if (isRefresh) {
                    datalist.clear();
                }
                if (!TextUtils.isEmpty(response)) {
                    JSONArray array = new JSONArray(response);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        SpecialData vd = new SpecialData(
                                RegHelper.getJSONInt(obj, "anchorid"),
                                RegHelper.getJSONInt(obj, "son_cateid"),
                                RegHelper.getJSONString(obj, "content"),
                                RegHelper.getJSONString(obj, "picurl"),
                                RegHelper.getJSONString(obj, "anchor_name")
                        );
                        datalist.add(vd);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure is turned into an error so that curr_page does not advance and a
                // message is toasted; the text is network_exception when response is null and
                // json_exception otherwise.
                what = -1;
                msg = getResources().getString(response == null ? R.string.network_exception : R.string.json_exception);
                // By this point the list may already be cleared or partly filled, so the adapter
                // is told to redraw what it now holds.
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
        // The indicator that matches the kind of request is ended on both success and failure.
        if (isRefresh) {
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }
        if (what == 0) {
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            // The adapter is created on the first success; later results hand it the same datalist
            // and notify it.
            if (mAdapter == null) {
                mAdapter = new SpecialAdapter(mInflater, datalist);
                listView.setAdapter(mAdapter);
            } else {
                mAdapter.updateAdapter(datalist);
            }
            // curr_page moves only on success, so a failed load-more asks for the same page again
            // next time.
            curr_page = load_page;
        } else {
            if (what == 2) {
                //清除登录用户数据
                App app = (App) baseActivity.getApplication();
                app.setUserData(null);
            }
            // Every non-zero code, including the parse failure above, shows msg as a short toast.
            Toast.makeText(baseActivity, msg, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Adapts the shared list to rows of item_special_view; getItem returns the SpecialData and
     * getItemId the position.
     */
    class SpecialAdapter extends BaseAdapter
    {
        LayoutInflater mInflater;
        List<SpecialData> specialList = null;

        public SpecialAdapter(LayoutInflater inflater, List<SpecialData> list)
        {
            mInflater = inflater;
            specialList = list;
        }

        public void updateAdapter(List<SpecialData> list) {
            specialList = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return specialList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return specialList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent)
        {
            // A recycled row is reused, but its child views are looked up again on every call.
            if (v == null)
            {
                v = mInflater.inflate(R.layout.item_special_view, null);
            }
            ImageView pictureImage = v.findViewById(R.id.pictureImage);
            TextView titleText = v.findViewById(R.id.titleText);
            TextView contentText = v.findViewById(R.id.contentText);

            final SpecialData data = specialList.get(position);
            // The row's picture URL is passed to TCUtils together with the default square head
            // drawable.
            TCUtils.showSquarepicWithUrl(baseActivity, pictureImage,
                    data.picurl, R.drawable.head_photo_default_squre);
            titleText.setText(data.anchor_name);
            // content is parsed as HTML, so any markup in it is rendered as styled text.
            contentText.setText(Html.fromHtml(data.content));

            // The listener is set again on each bind, so a recycled row opens the entry it
            // currently shows, passing its anchorid, son_cateid and anchor_name to MasterInfoPage.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(baseActivity, MasterInfoPage.class);
                    intent.putExtra("anchorid", data.anchorid);
                    intent.putExtra("son_cateid", data.son_cateid);
                    intent.putExtra("name", data.anchor_name);
                    startActivity(intent);
                }
            });
            return v;
        }
    }

    /**
     * One row as parsed from the response: the keys anchorid, son_cateid, content, picurl and
     * anchor_name map to these fields.
     */
    class SpecialData {
        int anchorid;
        int son_cateid;
        String content;
        String picurl;
        String anchor_name;

        public SpecialData(int anchorid, int son_cateid, String content, String picurl, String anchor_name) {
            this.anchorid = anchorid;
            this.son_cateid = son_cateid;
            this.content = content;
            this.picurl = picurl;
            this.anchor_name = anchor_name;
        }
    }

}
