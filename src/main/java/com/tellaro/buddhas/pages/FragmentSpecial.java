/*
 * Loads one server response holding two lists, news items and topic entries, and shows the news in
 * a list header above a ListView of topics. A first load, a pull-to-refresh, the retry button and
 * a broadcast all lead to getSpecialData. It posts the request, and onSpecialResult parses the
 * response, rebuilds both lists, updates the header and swaps the adapter data. Tapping a topic
 * opens one of three pages chosen by template_id, and tapping a news item opens a detail page. A
 * second broadcast action updates a news item's view count in place.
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

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.ScrollAbleFragment;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.GlideRoundTransformation;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.WrapListView;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentSpecial extends ScrollAbleFragment {

    Activity baseActivity = null;
    App appDefault = null;
    /**
     * Placeholder until initViews reads the real screen width.
     */
    int widthPixels = 1080;

    BaseBroadcastReceiver mReceiver = null; // 广播处理对象

    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    /**
     * Stays null until the first response. getSpecialData uses null versus empty to tell "never
     * loaded" from "loaded with no topics".
     */
    List<SprcialObject> speciallist = null;
    SpecialAdapter mAdapter = null;

    View headerView = null;
    FrameLayout newsTitleFrame = null;
    TextView newsAllText = null;
    WrapListView wrapListview = null;
    TextView specialTitelText = null;
    List<NewsObject> newslist = null;
    NewsAdapter newsAdapter = null;

    public static FragmentSpecial newInstance(int type) {

        FragmentSpecial fragment = new FragmentSpecial();
        fragment.setForceLoad(true, 1000);
        return fragment;
    }

    @Override
    public View getScrollableView() {

        // The base class receives the topic ListView as this page's scrollable content.
        return listView;
    }

    @Override
    public void initVariables(Bundle savedInstanceState) {


    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_special, null);

        baseActivity = getActivity();
        appDefault = (App) baseActivity.getApplication();
        widthPixels = baseActivity.getResources().getDisplayMetrics().widthPixels;

        // Registered on every initViews and unregistered in onDestroy.
        mReceiver = new BaseBroadcastReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(App.MESSAGE_SPECIAL_NEWS_DATA);
        mFilter.addAction(App.MESSAGE_SPECIAL_DATA);
        baseActivity.registerReceiver(mReceiver, mFilter);

        refreshLayout = (TwinklingRefreshLayout) view.findViewById(R.id.refreshLayout);
        listView = (ListView) view.findViewById(R.id.listView);
        loadImage = (ImageView) view.findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) view.findViewById(R.id.dataLayout);
        dataText = (TextView) view.findViewById(R.id.dataText);
        networkLayout = (LinearLayout) view.findViewById(R.id.networkLayout);
        networkBttn = (TextView) view.findViewById(R.id.networkBttn);

        LoadingHView headerView = new LoadingHView(baseActivity);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false); //header是否贴在内容前面
        LoadingView loadingView = new LoadingView(baseActivity);
        refreshLayout.setBottomView(loadingView);
        // Load-more is off because the whole data set comes in one response, with no paging.
        refreshLayout.setEnableLoadmore(false);

        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                // A pull gesture reloads everything.
                getSpecialData();
            }
        });

        networkBttn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Retry goes through the refresh layout rather than calling getSpecialData
                // directly.
                refreshLayout.startRefresh();
            }
        });

        return view;
    }

    @Override
    protected void initData() {

        getSpecialData();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        baseActivity.unregisterReceiver(mReceiver);
    }

    /**
     * The header is inflated and added only on the first call; later calls reuse its views. It is
     * added before the first listView.setAdapter in onSpecialResult, an order older ListView
     * versions require.
     */
    private void addHeaderView(List<NewsObject> mnewlist, List<SprcialObject> speciallist) {

        if (headerView == null) {

            headerView = LayoutInflater.from(baseActivity).inflate(R.layout.header_fragment_special, null);

            newsTitleFrame = (FrameLayout) headerView.findViewById(R.id.newsTitleFrame);
            newsAllText = (TextView) headerView.findViewById(R.id.newsAllText);
            wrapListview = (WrapListView) headerView.findViewById(R.id.wrapListview);
            specialTitelText = (TextView) headerView.findViewById(R.id.specialTitelText);

            listView.addHeaderView(headerView);
        }

        // For example, an empty news list hides both the news block and its title frame.
        wrapListview.setVisibility(mnewlist.size() > 0 ? View.VISIBLE : View.GONE);
        newsTitleFrame.setVisibility(mnewlist.size() > 0 ? View.VISIBLE : View.GONE);

        if (newsAdapter == null) {

            newsAdapter = new NewsAdapter(LayoutInflater.from(baseActivity), mnewlist);
            wrapListview.setAdapter(newsAdapter);

        } else {

            newsAdapter.updateData(mnewlist);
        }

        // The topic heading is shown only when at least one topic was returned.
        specialTitelText.setVisibility(speciallist.size() > 0 ? View.VISIBLE : View.GONE);

        // The click listener is set again on each call, with the same effect each time.
        newsAllText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(baseActivity, NewsListPage.class);
                startActivity(intent);
            }
        });
    }

    /********************************数据*************************************************/

    private void getSpecialData() {

        // The timestamp is updated on every attempt, even when detached or offline.
        lastRefreshTime = System.currentTimeMillis();

        if (isAdded() && getActivity() != null) {

            // The offline notice is toggled only after a load that produced no topics. Before the
            // first load (null), or while topics exist, networkLayout keeps its current state.
            if (speciallist != null && speciallist.size() <= 0) {

                networkLayout.setVisibility(RegHelper.isNetwork(baseActivity) ? View.GONE : View.VISIBLE);
            }

            // When offline, the refresh spinner stops and no request is sent, so the lists and
            // adapters keep their data.
            if (!RegHelper.isNetwork(baseActivity)) {

                refreshLayout.finishRefreshing(); //结束刷新
                return;
            }

            JSONObject object = new JSONObject();
            HttpRequest.getInstance().executePost(true, "/api.php?c=Zhuanti&a=indexNew", object, new OnHttpResultListener() {

                @Override
                public void onHttpSuccess(int result, String message, String data) {

                    // Success and failure both go through onSpecialResult; failure passes null
                    // data.
                    onSpecialResult(result, message, data);
                }

                @Override
                public void onHttpFail(int result, String message) {

                    onSpecialResult(result, message, null);
                }
            });
        }
    }

    private void onSpecialResult(int result, String message, String data) {

        // The response may arrive after the fragment detached, and views and resources are only
        // touched while it is attached.
        if (isAdded() && getActivity() != null) {

            // Both fields are replaced before the result is checked. After any non-zero result
            // they are empty, while the adapters still show their previous lists.
            newslist = new ArrayList<NewsObject>();
            speciallist = new ArrayList<SprcialObject>();

            if (result == 0) { //正确

                try {

                    // Empty data with result 0 leaves both lists empty, which later shows
                    // dataLayout as the empty state.
                    if (!TextUtils.isEmpty(data)) {

                        JSONObject object = new JSONObject(data);

                        JSONArray array = new JSONArray(RegHelper.getJSONArrayText(object, "zixun")); //资讯
                        for (int i = 0; i < array.length(); i++) {

                            JSONObject json = array.getJSONObject(i);
                            int id = RegHelper.getJSONInt(json, "id");
                            String title = RegHelper.getJSONString(json, "title");
                            String picurl = RegHelper.getJSONString(json, "picurl");
                            String fromsource = RegHelper.getJSONString(json, "fromsource");
                            String addtime = RegHelper.getJSONString(json, "addtime");
                            String views = RegHelper.getJSONString(json, "views");
                            String linkurl = RegHelper.getJSONString(json, "linkurl");

                            newslist.add(new NewsObject(id, title, picurl, fromsource, addtime, views, linkurl));
                        }

                        JSONArray arrays = new JSONArray(RegHelper.getJSONArrayText(object, "zhuanti")); //专题
                        for (int i = 0; i < arrays.length(); i++) {

                            JSONObject json = arrays.getJSONObject(i);
                            int id = RegHelper.getJSONInt(json, "id");
                            int template_id = RegHelper.getJSONInt(json, "template_id");
                            String title = RegHelper.getJSONString(json, "title");
                            String content = RegHelper.getJSONString(json, "content");
                            String picurl = RegHelper.getJSONString(json, "picurl");
                            String linkurl = RegHelper.getJSONString(json, "linkurl");

                            speciallist.add(new SprcialObject(id, template_id, title, content, picurl, linkurl));
                        }
                    }

                } catch (Exception e) {

                    e.printStackTrace();

                    result = -1;
                    // Setting result to -1 sends a parse failure to the toast branch below with
                    // this message. Items parsed before the exception stay in the lists.
                    message = getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
                }
            }

            // The spinner is stopped for every result before branching.
            refreshLayout.finishRefreshing(); //结束刷新

            if (result == 0) {

                // The empty-state view appears only when both lists are empty. If either list has
                // items it is hidden.
                dataLayout.setVisibility(newslist.size() <= 0 && speciallist.size() <= 0 ? View.VISIBLE : View.GONE);

                addHeaderView(newslist, speciallist);

                if (mAdapter == null) {

                    mAdapter = new SpecialAdapter(LayoutInflater.from(baseActivity), speciallist);
                    listView.setAdapter(mAdapter);

                } else {

                    mAdapter.updateAdapter(speciallist);
                }

            } else if (result == 2) {

                // Result code 2 clears the App's user data and shows no toast.
                appDefault.setUserData(null);

            } else {

                // Every other code, including -1 from a parse failure, shows the server or parse
                // message.
                Toast.makeText(baseActivity, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Chooses the target page by template_id. 1 opens SpecialOnePage with title and id, 2 opens
     * SpecialTwoPage and also passes content, and any other value, for example 3, opens
     * WebViewPage with linkurl.
     */
    private void setLivePlay(SprcialObject object) {

        if (object == null) {

            return;
        }

        // The analytics event is sent before routing, whichever page is chosen.
        AppUtils.onUmengEvent(getContext(), "live_entrance", "enter_name", "专题");

        if (object.template_id == 1) {

            Intent intent = new Intent(baseActivity, SpecialOnePage.class);
            intent.putExtra("title", object.title); //标题
            intent.putExtra("zhuanti_id", object.id);
            startActivity(intent);

        } else if (object.template_id == 2) {

            Intent intent = new Intent(baseActivity, SpecialTwoPage.class);
            intent.putExtra("title", object.title); //标题
            intent.putExtra("content", object.content);
            intent.putExtra("zhuanti_id", object.id);
            startActivity(intent);

        } else {

            Intent intent = new Intent(baseActivity, WebViewPage.class);
            intent.putExtra("id", object.id);
            intent.putExtra("title", object.title); //标题
            intent.putExtra("url", object.linkurl);
            startActivity(intent);
        }
    }

    private void setItemNewsClick(NewsObject object) {

        Intent intent = new Intent(baseActivity, SpecialTwoDetailsPage.class);
        // zhuanti_id 0 is the same value the receiver below requires before it applies a news
        // view-count update.
        intent.putExtra("zhuanti_id", 0);
        intent.putExtra("id", object.id);
        startActivity(intent);
    }


    /********************************类*************************************************/

    class SprcialObject {

        int id = 0;
        int template_id = 0;
        String title = "";
        String content = "";
        String picurl = "";
        String linkurl = "";

        public SprcialObject(int id, int template_id, String title, String content, String picurl, String linkurl) {

            this.id = id;
            this.template_id = template_id;
            this.title = title;
            this.content = content;
            this.picurl = picurl;
            this.linkurl = linkurl;
        }
    }

    class NewsObject {

        int id = 0;
        String title = "";
        String picurl = "";
        String fromsource = "";
        String addtime = "";
        String views = "";
        String linkurl = "";

        public NewsObject(int id, String title, String picurl, String fromsource, String addtime, String views, String linkurl) {

            this.id = id;
            this.title = title;
            this.picurl = picurl;
            this.fromsource = fromsource;
            this.addtime = addtime;
            this.views = views;
            this.linkurl = linkurl;
        }
    }

    /********************************适配器*************************************************/

    class SpecialAdapter extends BaseAdapter {

        LayoutInflater inflater;
        /**
         * Holds the list passed in by reference. updateAdapter swaps the reference and redraws.
         */
        List<SprcialObject> datalist;

        public SpecialAdapter(LayoutInflater inflater, List<SprcialObject> datalist) {

            this.inflater = inflater;
            this.datalist = datalist;
        }

        public void updateAdapter(List<SprcialObject> datalist) {

            this.datalist = datalist;

            notifyDataSetChanged();
        }

        public int getCount() {

            // The list is never null in practice, because onSpecialResult always passes a new
            // ArrayList.
            return datalist.size();
        }

        public Object getItem(int position) {

            return datalist.get(position);
        }

        public long getItemId(int position) {

            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are rebound in full, including the click listener.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.item_fragment_special, null);
            }

            View lineView = convertView.findViewById(R.id.lineView);
            ImageView pictureImage = (ImageView) convertView.findViewById(R.id.pictureImage);
            TextView titleText = (TextView) convertView.findViewById(R.id.titleText);
            TextView contentText = (TextView) convertView.findViewById(R.id.contentText);

            final SprcialObject data = datalist.get(position);

            // The drawable is shown while the image loads or when it fails.
            TCUtils.showSquarepicWithUrl(baseActivity, pictureImage, data.picurl, R.drawable.image_default_xiuxing_banner);

            titleText.setText(data.title);
            contentText.setText(data.content);

            // The listener is replaced on each bind, so a recycled row opens the item now at its
            // position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setLivePlay(data);
                }
            });

            return convertView;
        }
    }

    private class NewsAdapter extends BaseAdapter {

        LayoutInflater inflater;
        List<NewsObject> datalist;

        public NewsAdapter(LayoutInflater inflater, List<NewsObject> datalist) {

            this.inflater = inflater;
            this.datalist = datalist;
        }

        public void updateData(List<NewsObject> datalist) {

            this.datalist = datalist;

            notifyDataSetChanged();
        }

        public int getCount() {

            return datalist.size();
        }

        public Object getItem(int position) {

            // No item lookup by position is offered; clicks are bound per row in getView instead.
            return null;
        }

        public long getItemId(int position) {

            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {

                convertView = inflater.inflate(R.layout.item_special_news, null);
            }

            View lineView = convertView.findViewById(R.id.lineView);
            TextView titleText = (TextView) convertView.findViewById(R.id.titleText);
            TextView fromText = (TextView) convertView.findViewById(R.id.fromText);
            TextView timesText = (TextView) convertView.findViewById(R.id.timesText);
            TextView viewsText = (TextView) convertView.findViewById(R.id.viewsText);
            ImageView pictureImage = (ImageView) convertView.findViewById(R.id.pictureImage);

            // lineView is hidden on the first row only.
            lineView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);

            final NewsObject data = datalist.get(position);
            // The image is rounded on all four corners with a radius argument of 16.
            TCUtils.showTopCirclepicWithUrl(baseActivity, pictureImage, data.picurl,
                    R.drawable.image_default_audio, 16, GlideRoundTransformation.CornerType.ALL);

            titleText.setText(data.title);
            // An empty or null source shows as an empty string.
            fromText.setText(TextUtils.isEmpty(data.fromsource) ? "" : data.fromsource);
            timesText.setText(data.addtime);
            viewsText.setText(data.views);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setItemNewsClick(data);
                }
            });

            return convertView;
        }
    }

    /**
     * 广播接收处理信息类对象
     */
    class BaseBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(App.MESSAGE_SPECIAL_NEWS_DATA)) { //新闻更新

                int zhuanti_id = intent.getIntExtra("zhuanti_id", 0);
                int id = intent.getIntExtra("id", 0);
                int commentNum = intent.getIntExtra("commentNum", 0);
                String views = intent.getStringExtra("views");

                // Only updates with zhuanti_id 0 and a non-zero id apply. For example, id 42 with
                // views "120" sets views on every news item whose id is 42, then redraws.
                if (zhuanti_id == 0 && id != 0 && newslist != null && newslist.size() > 0) {

                    for (NewsObject object : newslist) {

                        if (id == object.id) {

                            // An empty views extra leaves the old count in place.
                            if (!TextUtils.isEmpty(views)) {

                                object.views = views;
                            }
                        }
                    }

                    // Passing the current field makes the adapter point at it and redraw.
                    newsAdapter.updateData(newslist);
                }
            }

            // Any topic change reloads the whole page through getSpecialData.
            if (intent.getAction().equals(App.MESSAGE_SPECIAL_DATA)) { //专题更新

                getSpecialData();
            }
        }
    }
}
