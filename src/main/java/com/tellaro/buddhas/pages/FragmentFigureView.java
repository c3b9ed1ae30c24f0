/*
 * Shows a paged list of practice figures for one category and tag, either seeded from a list
 * handed in at creation or fetched from the server. Pull-to-refresh reloads page one and replaces
 * the rows, while load-more asks for the page after the last one that succeeded. Each request is
 * held in one Disposable, so a new request disposes the previous one. Request setup and result
 * handling both lock syncObject, and a result updates datalist, the adapter and the page counters.
 * Tapping a row opens DetailsFigurePage with that figure's id.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import com.tellaro.buddhas.tools.PracticeFigure;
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

public class FragmentFigureView extends ScrollAbleFragment implements ScrollableHelper.ScrollableContainer {

    /**
     * Packs the category id, tag id and a preloaded figure list under the keys that initVariables
     * reads back: "cateid", "tagid" and "datalist".
     */
    public static FragmentFigureView newInstance(int cateid, int tagid, ArrayList<PracticeFigure> figurelist) {
        Bundle bundle = new Bundle();
        bundle.putInt("cateid", cateid);
        bundle.putInt("tagid", tagid);
        bundle.putParcelableArrayList("datalist",figurelist);
        FragmentFigureView fragment = new FragmentFigureView();
        fragment.setArguments(bundle);
        return fragment;
    }

    Activity baseActivity = null;
    App appDefault = null;
    int widthPixels = 1080;
    LayoutInflater mInflater = null;
    /**
     * Pages are numbered from PAGE_FROM, which is 1. load_page and curr_page start at 0, meaning
     * no page has loaded yet. load_page is the page being requested and curr_page is the last page
     * that loaded successfully.
     */
    int PAGE_FROM = 1, load_page = PAGE_FROM - 1, curr_page = PAGE_FROM - 1, PAGE_SIZE = 10;
    private int cateid, tagid;
    private ArrayList<PracticeFigure> figurelist;
    Disposable mDisposable;
    /**
     * Lock shared by request setup and both HTTP callbacks, so mDisposable and the page counters
     * change under one monitor.
     */
    Object syncObject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseActivity = getActivity();
        // Reads the screen width once, and sets datalist to an empty list that later code clears
        // and sizes without null checks.
        appDefault = (App) baseActivity.getApplication();
        widthPixels = baseActivity.getResources().getDisplayMetrics().widthPixels;
        mInflater = LayoutInflater.from(baseActivity);
        syncObject = new Object();
        datalist = new ArrayList<>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing the pending request cancels its subscription so it does not run after the
        // fragment is gone; onFigureListResult also drops results once the fragment is detached.
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }

    @Override
    public void initVariables(Bundle savedInstanceState) {
        // Restores ids and the preloaded list from the given bundle, using the same keys
        // newInstance writes.
        if (savedInstanceState != null) {
            cateid = savedInstanceState.getInt("cateid");
            tagid = savedInstanceState.getInt("tagid");
            figurelist = savedInstanceState.getParcelableArrayList("datalist");
        }
    }

    @Override
    public View getScrollableView() {
        return listView;
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_figure_view, container, false);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        listView = rootView.findViewById(R.id.listView);
        dataLayout = rootView.findViewById(R.id.dataLayout);
        dataText = rootView.findViewById(R.id.dataText);
        networkLayout = rootView.findViewById(R.id.networkLayout);
        networkBttn = rootView.findViewById(R.id.networkBttn);
        // Refresh always reloads from page one with clear set to true. Load-more appends the next
        // page with clear set to false.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                getFigureListData(true);
            }

            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                getFigureListData(false);
            }
        });

        LoadingHView headerView = new LoadingHView(baseActivity);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);
        LoadingView footerView = new LoadingView(baseActivity);
        refreshLayout.setBottomView(footerView);
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry button triggers the same path as a pull-down refresh.
                refreshLayout.startRefresh();
            }
        });
        return rootView;
    }

    @Override
    protected void initData() {
        // A non-empty preloaded list is shown without a request, and both counters are set to page
        // 1 so the first load-more requests page 2. Otherwise startRefresh fires onRefresh, which
        // loads page one.
        if (figurelist.size()>0){
            datalist.clear();
            datalist.addAll(figurelist);
            if (mAdapter == null) {
                mAdapter = new FigureAdapter(mInflater, datalist);
                listView.setAdapter(mAdapter);
            } else {
                mAdapter.updateAdapter(datalist);
            }
            load_page = curr_page = PAGE_FROM;
        }else {
            /**有数据不再刷新 默认首次进入加载*/
            refreshLayout.startRefresh();
        }
    }

    /**
     * 修行人物列表
     */
    private void getFigureListData(final boolean clear) {
        if (isAdded() && getActivity() != null) {
            // The offline panel is only toggled while the list is empty, so rows already shown
            // stay visible when the network drops.
            if (datalist.size() <= 0) {
                networkLayout.setVisibility(RegHelper.isNetwork(baseActivity) ? View.GONE : View.VISIBLE);
            }
            if (!RegHelper.isNetwork(baseActivity)) {
                // Without a network, only the animation that started this call is stopped, and no
                // request is sent.
                if (clear) {
                    refreshLayout.finishRefreshing();
                } else {
                    refreshLayout.finishLoadmore();
                }
                return;
            }
            synchronized (syncObject) {
                // Any in-flight request is disposed before starting another, so a refresh and a
                // load-more never both update the list.
                if (mDisposable != null) {
                    mDisposable.dispose();
                }
                // For example, with curr_page at 3, a load-more asks for page 4, while a refresh
                // always asks for page 1.
                load_page = clear ? PAGE_FROM : curr_page + 1;
                JSONObject taskJson = new JSONObject();
                try {
                    taskJson.put("cateid", cateid);
                    taskJson.put("tagid", tagid);
                    taskJson.put("page", load_page);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=Xiuxing&a=peopleList",
                        taskJson, new OnHttpResultListener() {
                            @Override
                            public void onHttpSuccess(int resultCode, String info, String result) {
                                synchronized (syncObject) {
                                    onFigureListResult(resultCode, info, result, clear);
                                }
                            }

                            @Override
                            public void onHttpFail(int resultCode, String info) {
                                synchronized (syncObject) {
                                    onFigureListResult(resultCode, info, null, clear);
                                }
                            }
                        });
            }
        }
    }

    private void onFigureListResult(int resultCode, String info, String result, boolean clear) {
        if (!isAdded() || getActivity() == null) return;
        // Drops a result whose load_page is neither page one nor the page after curr_page. For
        // example, with curr_page 2, a result for load_page 3 is accepted.
        if (load_page != PAGE_FROM && load_page != curr_page + 1) return;
        if (resultCode == 0) {
            try {
                // An empty body on success leaves the list untouched but still stops the animation
                // and advances curr_page below.
                if (!TextUtils.isEmpty(result)) {
                    JSONObject resultObj = new JSONObject(result);
                    // Rows are cleared only after the body parses as a JSON object, so a malformed
                    // body on refresh keeps the old rows. A failure when reading the "list" array,
                    // after clearing, leaves the list empty.
                    if (clear) {
                        datalist.clear();
                    }
                    JSONArray dataRecords = new JSONArray(RegHelper.getJSONArrayText(resultObj, "list"));
                    PracticeFigure data;
                    for (int i = 0; i < dataRecords.length(); i++) {
                        JSONObject dataJSON = dataRecords.getJSONObject(i);
                        data = new PracticeFigure(RegHelper.getJSONInt(dataJSON, "id"), RegHelper.getJSONString(dataJSON, "name"),
                                RegHelper.getJSONString(dataJSON, "picurl"), RegHelper.getJSONString(dataJSON, "content"));
                        datalist.add(data);
                    }
                    // Passes the number of records on this page to the refresh layout.
                    refreshLayout.finishData(dataRecords.length());
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure is turned into an error with code -1 and a localized message,
                // and is then shown as a toast below.
                resultCode = -1;
                info = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        // The animation is stopped whether the request succeeded or failed, and it matches the
        // kind of request that started it.
        if (clear) {
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }
        if (resultCode == 0) {
            // The empty-state panel shows only when the list is still empty after a successful
            // load.
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            if (mAdapter == null) {
                mAdapter = new FigureAdapter(mInflater, datalist);
                listView.setAdapter(mAdapter);
            } else {
                mAdapter.updateAdapter(datalist);
            }
            // curr_page advances only on success, so a failed load-more is retried for the same
            // page next time.
            curr_page = load_page;
        } else {
            // Result code 2 clears the user data held by App before the message is shown.
            if (resultCode == 2) {
                ((App) baseActivity.getApplication()).setUserData(null);
            }
            Toast.makeText(baseActivity, info, Toast.LENGTH_SHORT).show();
        }
    }

    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;
    List<PracticeFigure> datalist = null;
    FigureAdapter mAdapter = null;

    /**
     * Binds PracticeFigure rows to item_list_figure_view. It keeps a reference to the fragment's
     * datalist rather than a copy, so changes to datalist appear after notifyDataSetChanged.
     */
    class FigureAdapter extends BaseAdapter {

        LayoutInflater mInflater;
        List<PracticeFigure> figureList;

        public FigureAdapter(LayoutInflater mInflater, List<PracticeFigure> figureList) {
            this.mInflater = mInflater;
            this.figureList = figureList;
        }

        public void updateAdapter(List<PracticeFigure> figureList) {
            this.figureList = figureList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return figureList.size();
        }

        @Override
        public Object getItem(int position) {
            return figureList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the row position as its id, since no stable id is used here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused. Their children are looked up again on every bind
            // because no view holder is kept.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_list_figure_view, null);
            }
            ImageView pictureImage = convertView.findViewById(R.id.pictureImage);
            TextView titleText = convertView.findViewById(R.id.titleText);
            TextView contentText = convertView.findViewById(R.id.contentText);
            TextView contextText = convertView.findViewById(R.id.contextText);

            final PracticeFigure data = figureList.get(position);

            // Loads the picture from the figure's URL into the square image, with a default
            // drawable shown by TCUtils.
            TCUtils.showSquarepicWithUrl(baseActivity, pictureImage, data.picurl, R.drawable.image_default_audio);
            titleText.setText(data.name);
            contentText.setText(data.content);
            // contextText is always hidden in this list.
            contextText.setVisibility(View.GONE);
            // The click listener is replaced on every bind and captures this position's figure, so
            // a recycled row opens the figure it currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent detailIntent = new Intent(baseActivity, DetailsFigurePage.class);
                    detailIntent.putExtra("id", data.id);
                    startActivity(detailIntent);
                }
            });
            return convertView;
        }
    }
}
