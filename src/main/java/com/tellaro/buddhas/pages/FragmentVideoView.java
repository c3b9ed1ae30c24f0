/*
 * Shows a paged grid of practice videos for one category and tag, sorted by the entry picked from
 * a drop-down status menu. Arguments from newInstance are read in initVariables; initViews and
 * initData then use statulist and videolist, so they rely on that step having run first. If the
 * arguments already carry videos, initData shows them as page 1; otherwise it starts a refresh,
 * which goes through getVideoData to onVideoResult. load_page holds the page being requested and
 * curr_page the last page applied, and syncObject guards both across the request and its
 * callbacks. Tapping a cell opens DetailsVideoPage with the video's vid.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.ScrollAbleFragment;
import com.tellaro.buddhas.dialog.PopWinMenu;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.PracticeVideo;
import com.tellaro.buddhas.tools.StatuMenu;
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
 * 文件名：FragmentVideoView
 * 简述：首页-修习-视频标签分类
 */
public class FragmentVideoView extends ScrollAbleFragment implements ScrollableHelper.ScrollableContainer {

    Activity baseActivity = null;
    App appDefault = null;
    /**
     * Placeholder width used only until onCreate reads the real screen width, which sizes each
     * cover in the adapter.
     */
    int widthPixels = 1080;

    LayoutInflater mInflater = null;
    /**
     * load_page and curr_page start at 0, one below PAGE_FROM, meaning no page has been applied
     * yet; after the first successful load curr_page becomes 1 and a load-more asks for page 2.
     */
    int PAGE_FROM = 1, load_page = PAGE_FROM-1, curr_page = PAGE_FROM-1, PAGE_SIZE = 10;

    TwinklingRefreshLayout refreshLayout = null;

    LinearLayout statuLayout = null;
    TextView statuText = null;
    ImageView statuImage = null;

    GridView gridView = null;

    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    /**
     * Videos handed in through the arguments; initData copies them into datalist instead of
     * showing this list directly.
     */
    private ArrayList<PracticeVideo> videolist;
    /**
     * Single list shared with the adapter: onVideoResult edits it in place and the adapter is told
     * to redraw.
     */
    List<PracticeVideo> datalist = null;

    VideoAdapter mAdapter = null;

    /**
     * 功　能：获取FragmentVideoView类的实例
     * 简  述：public方法
     */
    public static FragmentVideoView newInstance(int cateid, int tagid, ArrayList<StatuMenu> statulist, ArrayList<PracticeVideo> videolist) {
        Bundle args = new Bundle();
        args.putInt("cateid", cateid);
        args.putInt("tagid", tagid);
        args.putParcelableArrayList("statulist", statulist);
        args.putParcelableArrayList("datalist", videolist);
        FragmentVideoView fragment = new FragmentVideoView();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        baseActivity = getActivity();
        appDefault = (App) baseActivity.getApplication();
        DisplayMetrics dm = baseActivity.getResources().getDisplayMetrics();
        widthPixels = dm.widthPixels;
        mInflater = LayoutInflater.from(baseActivity);

        // Created here so it exists before any call to getVideoData, which locks on it.
        syncObject = new Object();

        datalist = new ArrayList<PracticeVideo>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes any request still pending so its callback is not left waiting on a destroyed
        // fragment.
        if (mDisposable != null)
            mDisposable.dispose();
    }

    private int cateid, tagid;
    List<StatuMenu> statulist;
    @Override
    public void initVariables(Bundle bundle) {
        if (bundle != null) {
            cateid = bundle.getInt("cateid");
            tagid = bundle.getInt("tagid");
            statulist = bundle.getParcelableArrayList("statulist");
            videolist = bundle.getParcelableArrayList("datalist");
        }
    }

    @Nullable
    @Override
    protected View initViews(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_view, container, false);

        refreshLayout = (TwinklingRefreshLayout) rootView.findViewById(R.id.refreshLayout);

        titleFrame = (FrameLayout) rootView.findViewById(R.id.titleFrame);

        statuLayout = (LinearLayout) rootView.findViewById(R.id.statuLayout);
        statuText = (TextView) rootView.findViewById(R.id.statuText);
        statuImage = (ImageView) rootView.findViewById(R.id.statuImage);

        gridView = (GridView) rootView.findViewById(R.id.gridView);

        dataLayout = (LinearLayout) rootView.findViewById(R.id.dataLayout);
        dataText = (TextView) rootView.findViewById(R.id.dataText);
        networkLayout = (LinearLayout) rootView.findViewById(R.id.networkLayout);
        networkBttn = (TextView) rootView.findViewById(R.id.networkBttn);

        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getVideoData(true);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getVideoData(false);
            }
        });
        LoadingHView headerView = new LoadingHView(baseActivity);
        refreshLayout.setHeaderView(headerView);
        // The header and footer views replace the refresh layout's defaults for pull-down refresh
        // and pull-up loading.
        refreshLayout.setFloatRefresh(false);        // 不使用悬浮刷新
        LoadingView footerView = new LoadingView(baseActivity);
        refreshLayout.setBottomView(footerView);    // 更换上拉加载视图

        // The first status entry becomes the default sort order; its id is sent as "order" with
        // every request.
        if (statulist.size() > 0) {
            menuSelected = statulist.get(0);
            statuText.setText(menuSelected.title);
        }

        // Tapping the status row opens the drop-down anchored under the arrow image.
        statuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPopuWindow(statuImage);
            }
        });

        // The retry button on the no-network view simply re-runs a full refresh.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.startRefresh();
            }
        });

        return rootView;
    }

    @Override
    public View getScrollableView() {
        return gridView;
    }

    @Override
    protected void initData() {
        // Preloaded videos are shown without a request and page 1 is marked as both requested and
        // applied, so the next load-more asks for page 2; with no preloaded videos the refresh
        // animation triggers onRefresh, which calls getVideoData(true).
        if (videolist.size() > 0) {
            datalist.clear();
            datalist.addAll(videolist);
            titleFrame.setVisibility(datalist.size() > 0 ? View.VISIBLE : View.GONE);

            if (mAdapter == null) {
                mAdapter = new VideoAdapter(mInflater, datalist);
                gridView.setAdapter(mAdapter);
            } else {
                mAdapter.updateAdapter(datalist);
            }
            load_page = curr_page = PAGE_FROM;
        } else
            refreshLayout.startRefresh();
    }

    /**
     * 功　能：实例化popWindow弹窗列表
     * 代  码：setPopuWindow
     * 输　入：— @param imageView View 触发弹窗的图标
     * 返　回：无。
     */
    PopWinMenu popWinShare = null;
    /**
     * Builds the popup only on first use and reuses it afterwards; losing focus dismisses it.
     */
    private void setPopuWindow(View imageView) {
        if (popWinShare == null) {
            OnItemClickListener itemsOnClick = new OnItemClickListener();

            popWinShare = new PopWinMenu(baseActivity, statulist, itemsOnClick);
            // 监听窗口的焦点事件，点击窗口外面则取消显示
            popWinShare.getContentView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus)
                        popWinShare.dismiss();
                }
            });
        }
        popWinShare.setFocusable(true);
        popWinShare.showAsDropDown(imageView, 0, 0);
        popWinShare.update();
    }
    /*
     * 为弹出窗口实现监听类
     */
    class OnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // Changing the sort order restarts from page 1, because startRefresh ends in
            // getVideoData(true) with the new menuSelected.id.
            menuSelected = statulist.get(pos);
            statuText.setText(menuSelected.title);
            popWinShare.dismiss();
            refreshLayout.startRefresh();
        }
    }

    StatuMenu menuSelected = null;
    Disposable mDisposable;
    Object syncObject;

    FrameLayout titleFrame = null;
    /**
     * 功　能：获取视频列表
     * 输　入：— @param refresh boolean 为true表示为刷新数据，false表示为加载数据
     */
    private void getVideoData(final boolean refresh) {
        // Stops when the fragment is no longer attached, since later steps need its activity and
        // resources.
        if (!this.isAdded() || getActivity() == null)
            return;

        // The no-network hint appears only while the list is empty, so an already filled grid
        // stays visible when offline.
        if (datalist.size() <= 0)
            networkLayout.setVisibility(RegHelper.isNetwork(baseActivity)?View.GONE:View.VISIBLE);

        // Offline calls still end the running refresh or load-more animation; otherwise the
        // spinner would keep turning.
        if (!RegHelper.isNetwork(baseActivity)) {
            if (refresh)
                refreshLayout.finishRefreshing();
            else
                refreshLayout.finishLoadmore();
            return;
        }

        // The same lock is taken in both result callbacks, so a new request cannot change
        // load_page while a result is being applied.
        synchronized (syncObject) {
            if (mDisposable != null)
                mDisposable.dispose();

            // Refresh always asks for PAGE_FROM; load-more asks for the page after the last
            // applied one, e.g. curr_page 3 gives load_page 4.
            load_page = refresh?PAGE_FROM:(curr_page+1);
            JSONObject jdata = new JSONObject();
            try {
                jdata.put("cateid", cateid);
                jdata.put("tagid", tagid);
                jdata.put("order", menuSelected.id);
                jdata.put("page", load_page);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=Xiuxing&a=videoList", jdata, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int resultId, String resultMsg, String stringResult) {
                    synchronized (syncObject) {
                        onVideoResult(resultId, resultMsg, stringResult, refresh);
                    }
                }

                @Override
                public void onHttpFail(int errno, String errmsg) {
                    synchronized (syncObject) {
                        onVideoResult(errno, errmsg, null, refresh);
                    }
                }
            });
        }
    }

    /**
     * 功　能：请求数据返回结果
     * 输　入：— @param resultId int 为0表示请求成功，else表示请求失败
     * 输　入：— @param resultMsg String 请求返回的次要信息
     * 输　入：— @param stringResult String 请求返回的主要信息
     * 输　入：— @param refresh boolean 为true表示为刷新数据，false表示为加载数据
     */
    private void onVideoResult(int resultId, String resultMsg, String stringResult, boolean refresh) {
        // A result is applied only while the pending page is the first page or the one after
        // curr_page; otherwise it is dropped without stopping the animation.
        if (!this.isAdded() || getActivity() == null || (load_page != PAGE_FROM && load_page != (curr_page+1)))
            return;

        if (resultId == 0) {
            try {
                if (!TextUtils.isEmpty(stringResult)) {
                    JSONObject jobj = new JSONObject(stringResult);
                    // The old list is cleared only after the body has parsed as a JSON object, so
                    // a malformed body leaves the current items on screen.
                    if (refresh)
                        datalist.clear();

                    // Each element of "list" becomes one PracticeVideo appended to datalist, so
                    // load-more pages add to the end of the grid.
                    JSONArray jarr = new JSONArray(RegHelper.getJSONArrayText(jobj, "list"));
                    for (int i = 0; i < jarr.length(); ++i) {
                        JSONObject jTmp = jarr.getJSONObject(i);
                        int vid = RegHelper.getJSONInt(jTmp, "vid");
                        String  title = RegHelper.getJSONString(jTmp, "title"),
                                cover_url = RegHelper.getJSONString(jTmp, "cover_url"),
                                views = RegHelper.getJSONString(jTmp, "views");
                        datalist.add(new PracticeVideo(vid, title, cover_url, views));
                    }
                    // Hands the number of items received on this page to the refresh layout.
                    refreshLayout.finishData(jarr.length());
                }
            } catch (Exception e) {
                e.printStackTrace();
                resultId = -1;
                // A parse error turns the call into a failure so the toast branch runs; the text
                // is network_exception when no body came back, else json_exception.
                resultMsg = getResources().getString(stringResult==null?R.string.network_exception:R.string.json_exception);
            }
        }
        // The refresh or load-more animation is ended whatever the outcome.
        if (refresh)
            refreshLayout.finishRefreshing();
        else
            refreshLayout.finishLoadmore();

        // The empty-data view appears only when a successful load leaves no videos, and the title
        // bar shows only when there are some.
        if (resultId == 0) {
            dataLayout.setVisibility(datalist.size()>0?View.GONE:View.VISIBLE);
            titleFrame.setVisibility(datalist.size()>0?View.VISIBLE:View.GONE);
            if (mAdapter == null) {
                mAdapter = new VideoAdapter(LayoutInflater.from(baseActivity), datalist);
                gridView.setAdapter(mAdapter);
            } else {
                mAdapter.updateAdapter(datalist);
            }
            // curr_page advances only on success, so a failed load-more is retried on the same
            // page: with curr_page 2, a failed request for page 3 leaves the next load-more asking
            // for page 3 again.
            curr_page = load_page;
        } else {
            if (resultId == 2)   // 登录信息失踪
                ((App)baseActivity.getApplication()).setUserData(null);
            // The server message is shown for every failure, including the lost-login case above.
            Toast.makeText(baseActivity, resultMsg, Toast.LENGTH_SHORT).show();
        }
    }

    private long mLastClickTime = 0;
    /**
     * 功　能：点击打开视频详情页面
     * 输　入：— @param video PracticeVideo 视频对象
     */
    private void setVideoPlay(PracticeVideo video) {
        if (video == null)
            return;

        // Taps within one second of the previous tap are ignored; the time is updated on every
        // tap, ignored ones included, so taps at 0, 600 and 1200 ms open the page only once.
        if (0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 1000) {
            Intent intent = new Intent(baseActivity, DetailsVideoPage.class);
            intent.putExtra("vid", video.vid);
            startActivity(intent);
        }
        mLastClickTime = System.currentTimeMillis();
    }

    /**
     * 功　能：视频列表适配器，绑定数据到网格视图
     * 代  码：FragmentVideoView.VideoAdapter
     */
    class VideoAdapter extends BaseAdapter {

        LayoutInflater inflater;
        List<PracticeVideo> datalist;

        public VideoAdapter(LayoutInflater inflater, List<PracticeVideo> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }

        /**
         * The fragment always passes its own datalist here, so the call mainly triggers a redraw
         * after that list was edited in place.
         */
        public void updateAdapter(List<PracticeVideo> datalist) {
            this.datalist = datalist;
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

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled cells reuse the holder stored in their tag, so the child views are looked
            // up only when a cell is first inflated.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.item_list_video_view, null);
                holder = new ViewHolder();
                holder.coverFrame = (FrameLayout) convertView.findViewById(R.id.coverFrame);
                holder.coverImage = (ImageView) convertView.findViewById(R.id.coverImage);
                holder.titleText = (TextView) convertView.findViewById(R.id.titleText);
                holder.nameText = (TextView) convertView.findViewById(R.id.nameText);

                // The cover height follows the screen width at a 200/750 ratio in integer
                // arithmetic, e.g. 1080 px wide gives 1080*200/750 = 288 px.
                LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, widthPixels*200/750);
                holder.coverFrame.setLayoutParams(coverParams);

                convertView.setTag(holder);
            }

            final PracticeVideo data = datalist.get(position);

            TCUtils.showSquarepicWithUrl(baseActivity, holder.coverImage, data.cover_url, R.drawable.image_default_video);
            // The view named titleText receives the view count with its suffix, and nameText
            // receives the video title.
            holder.titleText.setText(data.views+"人观看");
            holder.nameText.setText(data.title);

            // The listener is set on every bind so a recycled cell opens the video it now shows,
            // not the one it first held.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setVideoPlay(data);
                }
            });
            return convertView;
        }

        private class ViewHolder {
            FrameLayout coverFrame;
            ImageView coverImage;
            TextView titleText;
            TextView nameText;
        }
    }
}
