/*
 * Fragment showing a pull-to-refresh list of video categories, two per row, with a banner carousel
 * header above them. initData, a pull, the retry button or a matching broadcast starts a refresh,
 * which runs getVideoData. getVideoData posts cateid and attribute to the server, disposing any
 * earlier request it still holds. The reply goes to onVideoResult under the same lock.
 * onVideoResult parses banners and categories into new lists, swaps them in, then updates the
 * empty-state view, the header and the adapter. The receiver is registered in initViews and
 * unregistered in onDestroy, along with disposing the last request.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.ScrollAbleFragment;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.ViewPagerRecycler;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentVideo extends ScrollAbleFragment {
    private static final String ARG_POSITION = "position";

    //基本变量
    private int mPosition;
    //网络请求回调
    Disposable mDisposable;
    /**
     * Lock shared by getVideoData and both HTTP callbacks, so replacing mDisposable and applying a
     * result never overlap.
     */
    Object syncObject;
    //基础变量
    BaseBroadcastReceiver mReceiver = null;
    Activity baseActivity = null;
    App appDefault = null;
    /**
     * Placeholder until onCreate reads the real display width; the banner and cover sizes are
     * scaled from it.
     */
    int widthPixels = 1080;//屏幕宽度
    //其他变量
    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;
    //显示变量
    List<PosObject> bannerlist = null;
    /**
     * Rows shown in the list, each holding up to two categories; onVideoResult replaces the whole
     * list rather than editing it.
     */
    List<VideoObject> datalist = null;
    VideoAdapter mAdapter = null;
    LoadingDialog loadDialog = null;
    //推荐栏目
    View headerView = null;
    FrameLayout bannerFrame = null;
    ViewPagerRecycler recyclerViewpager = null;
    //修行栏目分类
    private int cateid;
    private int attribute;

    /**
     * Stores only a position, so the cateid and attribute read by initVariables fall back to
     * Bundle.getInt's default of 0.
     */
    public static Fragment newInstance(int position) {
        FragmentVideo video = new FragmentVideo();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        video.setArguments(args);
        return video;
    }

    /**
     * Category id and attribute stored here are sent as request parameters on every refresh.
     */
    public static FragmentVideo newInstance(int cateId, int type) {
        Bundle args = new Bundle();
        args.putInt("cateid", cateId);
        args.putInt("attribute", type);
        FragmentVideo fragmentVideo = new FragmentVideo();
        fragmentVideo.setArguments(args);
        return fragmentVideo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //初始化基本变量
        baseActivity = getActivity();
        // The cast requires the hosting application to be App; getActivity must be non-null at
        // this point.
        appDefault = (App) baseActivity.getApplication();
        widthPixels = baseActivity.getResources().getDisplayMetrics().widthPixels;//屏幕宽度
        mReceiver = new BaseBroadcastReceiver();
        loadDialog = new LoadingDialog(baseActivity);
        syncObject = new Object();
        bannerlist = new ArrayList<>();
        datalist = new ArrayList<>();
    }

    //读取传来的数据
    @Override
    public void initVariables(Bundle bundle) {
        mPosition = bundle.getInt(ARG_POSITION);
        cateid = bundle.getInt("cateid");
        attribute = bundle.getInt("attribute");
    }

    @Override
    public View getScrollableView() {
        return listView;
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_video, null);
        refreshLayout = contentView.findViewById(R.id.refreshLayout);
        listView = contentView.findViewById(R.id.listView);
        loadImage = contentView.findViewById(R.id.loadImage);
        dataLayout = contentView.findViewById(R.id.dataLayout);
        dataText = contentView.findViewById(R.id.dataText);
        networkLayout = contentView.findViewById(R.id.networkLayout);
        networkBttn = contentView.findViewById(R.id.networkBttn);

        //注册广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(App.MESSAGE_UDERDATA_FRAGMENT_DATA);
        // Registered against the activity, so it must be balanced by the unregister in onDestroy
        // or the activity leaks the receiver.
        baseActivity.registerReceiver(mReceiver, intentFilter);

        //下拉刷新
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                // Every pull reloads the full list; load-more is disabled below, so there is no
                // paging.
                getVideoData();
            }
        });
        //刷新样式
        LoadingHView loadingHeaderView = new LoadingHView(baseActivity);
        refreshLayout.setHeaderView(loadingHeaderView);
        refreshLayout.setFloatRefresh(false);
        //刷新Bottom
        LoadingView loadingBottomView = new LoadingView(baseActivity);
        refreshLayout.setBottomView(loadingBottomView);
        //加载更多
        refreshLayout.setEnableLoadmore(false);

        //点击重新联网
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries through the refresh layout, so the spinner shows and onRefresh runs
                // getVideoData.
                refreshLayout.startRefresh();
            }
        });
        return contentView;
    }

    @Override
    protected void initData() {
        // The first load goes through startRefresh instead of calling getVideoData directly, so
        // the header animation shows and finishRefreshing later has a refresh to end.
        refreshLayout.startRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException if the receiver was never registered,
        // for example when initViews did not run, so the call is guarded.
        try {
            if (baseActivity != null && mReceiver != null) {
                baseActivity.unregisterReceiver(mReceiver);
            }
        } catch (Exception e) { e.printStackTrace(); }
        if (mDisposable != null) {
            // Disposing prevents a late reply from reaching onVideoResult after the fragment is
            // gone.
            mDisposable.dispose();
        }
    }

    //添加Header
    private void addHeaderView(List<PosObject> bannerlist) {
        // The header is inflated and added once; later calls only refresh its size, visibility and
        // data. On its first call this runs before setAdapter, which ListView on older platform
        // versions requires for headers.
        if (headerView == null) {
            headerView = LayoutInflater.from(baseActivity).inflate(R.layout.header_fragment_video, null);
            bannerFrame = headerView.findViewById(R.id.bannerFrame);
            recyclerViewpager = headerView.findViewById(R.id.recyclerViewpager);
            listView.addHeaderView(headerView);
        }

        //设置banner参数
        LinearLayout.LayoutParams indexparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, widthPixels*376/750);
        bannerFrame.setLayoutParams(indexparams);
        bannerFrame.setVisibility(bannerlist.size() > 0 ? View.VISIBLE : View.GONE);
        recyclerViewpager.isShowIndicatorPoint(true);
        // Auto-play is turned on only when there is more than one banner; with a single banner
        // only the indicator is requested.
        if (bannerlist.size() > 1) {
            recyclerViewpager.isShowIndicatorPlay(true);
        }
        recyclerViewpager.setRvBannerDatas(bannerlist);
        // The listener is replaced on every call, so it always reads the list passed in by the
        // latest result.
        recyclerViewpager.setOnSwitchRvBannerListener(new ViewPagerRecycler.OnSwitchRvBannerListener() {
            @Override
            public void switchBanner(int position, ImageView imageView, TextView vidTextView, TextView descTextView) {
                // The modulo wraps positions larger than the list back into range, e.g. with 3
                // banners position 7 reads index 1.
                PosObject data = bannerlist.get(position % bannerlist.size());
                //加载图片
                TCUtils.showSquarepicWithUrl(baseActivity, imageView, data.picurl, R.drawable.image_default_video_recommend);
                vidTextView.setText(data.video_title);
                descTextView.setText(data.pic_desc);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.onUmengEvent(getContext(), "video_recommend", "title", data.video_title);
                        //设置浏览数据
                        setBrowseItemData(data.bid);
                        //进入详情页面
                        Intent intent = new Intent(baseActivity, DetailsVideoPage.class);
                        intent.putExtra("vid", data.fileid);
                        baseActivity.startActivity(intent);
                    }
                });
            }
        });
    }

    //获取视频列表
    private void getVideoData() {
        if (!isAdded() || getActivity() == null) { return; }
        // The offline panel is only toggled while no rows are shown; once data exists a failed
        // refresh leaves the old list in place.
        if (datalist.size() <= 0) {
            networkLayout.setVisibility(RegHelper.isNetwork(baseActivity) ? View.GONE : View.VISIBLE);
        }
        if (!RegHelper.isNetwork(baseActivity)) {
            // Ends the refresh started by startRefresh, since no request callback will do it when
            // offline.
            refreshLayout.finishRefreshing();
            return;
        }
        synchronized (syncObject) {
            //取消上次网络请求
            if (mDisposable != null) {
                // Only the newest request may deliver a result; without this, an older slow reply
                // could overwrite newer data.
                mDisposable.dispose();
            }
            //封装请求参数
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("cateid", cateid);
                jsonObject.put("attribute", attribute);
            } catch (Exception e) { e.printStackTrace(); }
            //执行网络请求
            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=Xiuxing&a=indextop", jsonObject, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int dataCode, String dataMsg, String dataObj) {
                    synchronized (syncObject) {
                        // Both outcomes go through onVideoResult under the lock; a failure passes
                        // a null body, which selects the network message there.
                        onVideoResult(dataCode, dataMsg, dataObj);
                    }
                }
                @Override
                public void onHttpFail(int errcode, String errmsg) {
                    synchronized (syncObject) {
                        onVideoResult(errcode, errmsg, null);
                    }
                }
            });
        }
    }
    //处理视频网络请求结果
    private void onVideoResult(int errcode, String errmsg, String bodyText) {
        // The reply can arrive after the fragment is detached, when views and resources must not
        // be touched.
        if (!isAdded() || getActivity() == null) { return; }
        String resultMsg = errmsg;
        try {
            // A zero code with an empty body skips parsing but still counts as success below,
            // redisplaying the lists already held.
            if (errcode == 0 && !TextUtils.isEmpty(bodyText)) {
                JSONObject jsonObject = new JSONObject(bodyText);
                // The response is read into new lists, which replace the shown ones only once all
                // of it has parsed. On any other outcome the rows already shown are kept.
                List<PosObject> bannerlist = new ArrayList<>();
                List<VideoObject> datalist = new ArrayList<>();

                JSONArray bannerarray = new JSONArray(RegHelper.getJSONArrayText(jsonObject, "big_banner"));
                for (int i=0; i<bannerarray.length(); i++) {
                    JSONObject object = bannerarray.getJSONObject(i);
                    bannerlist.add(new PosObject(
                            RegHelper.getJSONInt(object, "bid"),
                            RegHelper.getJSONInt(object, "fileid"),
                            RegHelper.getJSONString(object, "picurl"),
                            RegHelper.getJSONString(object, "pic_desc"),
                            RegHelper.getJSONString(object, "video_title")
                    ));
                }

                // Categories are paired into rows: an even index starts a row, and the next odd
                // index completes it.
                JSONArray dataarray = new JSONArray(RegHelper.getJSONArrayText(jsonObject, "category"));
                int dataLength = dataarray.length();
                VideoData leftOBJ = null, rightOBJ;
                // Example with 5 categories A to E: rows become (A,B), (C,D), then E is at index 4
                // = dataLength - 1 and gets the row (E, null). With 4 categories the result is two
                // full rows.
                for (int i=0; i<dataarray.length(); i++) {
                    JSONObject object = dataarray.getJSONObject(i);
                    int ecateid = RegHelper.getJSONInt(object, "cateid");
                    String title = RegHelper.getJSONString(object, "title");
                    String content = RegHelper.getJSONString(object, "content");

                    PosObject posObject = null;
                    // A category's cover and video title come from its optional "postion" object;
                    // without it posObject stays null and the adapter shows empty text and the
                    // default image.
                    if (RegHelper.getJSONObjectText(object, "postion")) {
                        JSONObject postion = object.getJSONObject("postion");
                        int pid = RegHelper.getJSONInt(postion, "pid");
                        int fileid = RegHelper.getJSONInt(postion, "fileid");
                        String picurl = RegHelper.getJSONString(postion, "picurl");
                        String pic_desc = RegHelper.getJSONString(postion, "pic_desc");
                        String video_title = RegHelper.getJSONString(postion, "video_title");
                        // The position's pid fills the bid slot of PosObject.
                        posObject = new PosObject(pid, fileid, picurl, pic_desc, video_title);
                    }

                    if (i%2 == 0) {
                        leftOBJ = new VideoData(ecateid, title, content, posObject);
                        //最后一项单独成行
                        if (i == dataLength - 1) {
                            datalist.add(new VideoObject(leftOBJ, null));
                        }
                    } else {
                        rightOBJ = new VideoData(ecateid, title, content, posObject);
                        datalist.add(new VideoObject(leftOBJ, rightOBJ));
                    }
                }
                // Assigning the fields only here means a parse error midway leaves the previous
                // banners and rows untouched.
                this.bannerlist = bannerlist;
                this.datalist = datalist;
            }
        } catch (Exception e) {
            e.printStackTrace();
            errcode = -1;
            // A null body means the request itself failed, so the network message is used; a
            // non-null body that failed to parse gets the JSON message. Either way errcode -1
            // falls through to the toast.
            resultMsg = getResources().getString(bodyText == null ? R.string.network_exception : R.string.json_exception);
        }
        // Called on every path after the checks above, so the pull-to-refresh spinner always stops
        // once a reply arrives.
        refreshLayout.finishRefreshing();

        //处理结果数据
        if (errcode == 0) {
            //无数据提示
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            //添加Header
            addHeaderView(bannerlist);
            //加载适配器
            if (mAdapter == null) {
                mAdapter = new VideoAdapter(LayoutInflater.from(baseActivity), datalist);
                listView.setAdapter(mAdapter);
            } else {
                mAdapter.updateAdapter(datalist);
            }
        } else if (errcode == 2) {
            // Code 2 clears the stored user data on App and shows no toast.
            App appMain = (App) baseActivity.getApplication();
            appMain.setUserData(null);
        } else {
            Toast.makeText(baseActivity, resultMsg, Toast.LENGTH_SHORT).show();
        }
    }

    //设置浏览记录
    public void setBrowseItemData(int objectId) {
        // The browse report is only sent when online.
        if (!RegHelper.isNetwork(baseActivity)) { return; }
        JSONObject jsonObject = new JSONObject();
        try { jsonObject.put("id", objectId); } catch (Exception e) { e.printStackTrace(); }
        // The request result is ignored, and its Disposable is not kept, so onDestroy does not
        // cancel it.
        HttpRequest.getInstance().executePost(true, "/api.php?c=Xiuxing&a=positionView", jsonObject,
            new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int dataCode, String dataMsg, String dataObj) {}
                @Override
                public void onHttpFail(int errcode, String errmsg) {}
            }
        );
    }

    /***************************************************************************
     * 推荐位Bean
     ***************************************************************************/
    class PosObject {
        /**
         * Sent as the id in the browse report when the banner is tapped; for a category cover it
         * holds the position's pid.
         */
        int bid;
        /**
         * Passed as "vid" to the detail page.
         */
        int fileid;
        String picurl;
        String pic_desc;
        String video_title;
        public PosObject(int bid, int fileid, String picurl, String pic_desc, String video_title) {
            this.bid = bid;
            this.fileid = fileid;
            this.picurl = picurl;
            this.pic_desc = pic_desc;
            this.video_title = video_title;
        }
    }

    /***************************************************************************
     * 分类视频Bean
     ***************************************************************************/
    class VideoObject {
        /**
         * One list row; rightObject is null when an odd number of categories leaves the last one
         * alone.
         */
        VideoData leftObject, rightObject;
        public VideoObject(VideoData leftObject, VideoData rightObject) {
            this.leftObject = leftObject;
            this.rightObject = rightObject;
        }
    }
    //分类视频数据
    class VideoData {
        int cateid;
        String title;
        String content;
        PosObject posObject;
        public VideoData(int cateid, String title, String content, PosObject posObject) {
            this.cateid = cateid;
            this.title = title;
            this.content = content;
            this.posObject = posObject;
        }
    }

    /***************************************************************************
     * 视频适配器
     ***************************************************************************/
    class VideoAdapter extends BaseAdapter {
        LayoutInflater inflater;
        /**
         * Points at the list from the latest result; updateAdapter swaps the reference instead of
         * copying.
         */
        List<VideoObject> datalist;
        public VideoAdapter(LayoutInflater inflater, List<VideoObject> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }
        public void updateAdapter(List<VideoObject> datalist) {
            this.datalist = datalist;
            // Needed after swapping the list so ListView re-queries getCount and rebinds visible
            // rows.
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
            // Ids are positions because rows carry no stable id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A recycled row already holds its ViewHolder from the tag set when it was first
            // inflated, so lookups and sizing run only once per row view.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.item_fragment_video, null);
                holder = new ViewHolder();
                holder.coverLFrame = convertView.findViewById(R.id.coverLFrame);
                holder.leftLayout = convertView.findViewById(R.id.leftLayout);
                holder.coverLImage = convertView.findViewById(R.id.coverLImage);
                holder.titleLText = convertView.findViewById(R.id.titleLText);
                holder.nameLText = convertView.findViewById(R.id.nameLText);

                holder.rightLayout = convertView.findViewById(R.id.rightLayout);
                holder.coverRFrame = convertView.findViewById(R.id.coverRFrame);
                holder.coverRImage = convertView.findViewById(R.id.coverRImage);
                holder.titleRText = convertView.findViewById(R.id.titleRText);
                holder.nameRText = convertView.findViewById(R.id.nameRText);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        widthPixels*352/750, widthPixels*200/750);
                holder.coverLFrame.setLayoutParams(params);
                holder.coverRFrame.setLayoutParams(params);
                convertView.setTag(holder);
            }

            final VideoObject item = datalist.get(position);
            // Visibility is set on every bind because a recycled row may have shown a different
            // pair before.
            holder.leftLayout.setVisibility(item.leftObject != null ? View.VISIBLE : View.GONE);
            holder.rightLayout.setVisibility(item.rightObject != null ? View.VISIBLE : View.GONE);

            if (item.leftObject != null) {
                VideoData leftData = item.leftObject;
                // With no position object the text is cleared and the image URL is empty, so the
                // row shows the default video image instead of stale data from its previous item.
                holder.titleLText.setText(leftData.posObject == null ? "" : leftData.posObject.video_title);
                holder.nameLText.setText(leftData.title);
                TCUtils.showSquarepicWithUrl(baseActivity, holder.coverLImage,
                        leftData.posObject == null ? "" : leftData.posObject.picurl, R.drawable.image_default_video);
            }
            if (item.rightObject != null) {
                VideoData rightData = item.rightObject;
                holder.titleRText.setText(rightData.posObject == null ? "" : rightData.posObject.video_title);
                holder.nameRText.setText(rightData.title);
                TCUtils.showSquarepicWithUrl(baseActivity, holder.coverRImage,
                        rightData.posObject == null ? "" : rightData.posObject.picurl, R.drawable.image_default_video);
            }

            // Listeners are reattached on every bind so a recycled row opens the category it now
            // shows, not the one it was created for.
            holder.leftLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.onUmengEvent(getContext(), "spiritual_video", "title", item.leftObject.title);
                    Intent intent = new Intent(baseActivity, ListVideoPage.class);
                    intent.putExtra("title", item.leftObject.title);
                    // The category list page receives the category's title and cateid.
                    intent.putExtra("cateid", item.leftObject.cateid);
                    startActivity(intent);
                }
            });
            holder.rightLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.onUmengEvent(getContext(), "spiritual_video", "title", item.rightObject.title);
                    Intent intent = new Intent(baseActivity, ListVideoPage.class);
                    intent.putExtra("title", item.rightObject.title);
                    intent.putExtra("cateid", item.rightObject.cateid);
                    startActivity(intent);
                }
            });
            return convertView;
        }

        private class ViewHolder {
            FrameLayout coverLFrame;
            LinearLayout leftLayout;
            ImageView coverLImage;
            TextView titleLText;
            TextView nameLText;

            LinearLayout rightLayout;
            FrameLayout coverRFrame;
            ImageView coverRImage;
            TextView titleRText;
            TextView nameRText;
        }
    }

    /***************************************************************************
     * 内部广播类
     ***************************************************************************/
    class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is fixed by the filter registered in initViews, so this check only
            // repeats it.
            if (intent.getAction().equals(App.MESSAGE_UDERDATA_FRAGMENT_DATA)) {
                String fragmentId = intent.getStringExtra("fragmentId");
                String pageId = intent.getStringExtra("pageId");
                // Only a broadcast naming both FragmentFourth and FourthVideo triggers a refresh;
                // other targets are ignored.
                if ("FragmentFourth".equals(fragmentId) && "FourthVideo".equals(pageId)) {
                    refreshLayout.startRefresh();
                }
            }
        }
    }

}
