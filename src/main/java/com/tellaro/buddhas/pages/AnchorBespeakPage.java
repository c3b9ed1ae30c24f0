/*
 * Lists the bookings the current user has published, page by page, in a pull-to-refresh list. A
 * pull down or startRefresh() calls getBespeakData(true) for page PAGE_FROM, and a pull up calls
 * getBespeakData(false) for the page after curr_page. Both success and failure replies go to
 * onBespeakResult, which parses the JSON array into BespeakObject items and replaces or extends
 * datalist. It then stops the matching spinner and either updates the adapter and commits the page
 * number, or shows an error. Returning from login or from a booking's details with RESULT_OK
 * reloads the list from the first page.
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
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnchorBespeakPage extends BaseActivity {


    /**
     * Request codes used to tell the two child screens apart in onActivityResult.
     */
    private final static int REQUEST_LOGIN = 1;
    private final static int REQUEST_BOOKING = 2;

    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;
    BespeakAdapter concernAdapter = null;
    /**
     * The one list shared with BespeakAdapter. The adapter keeps this same reference, so clear and
     * addAll here change what it shows.
     */
    List<BespeakObject> datalist = null;
    LoadingDialog loadDialog = null;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;
    int PAGE_FROM = 1;
    /**
     * Both start one below PAGE_FROM (0), meaning nothing is loaded yet. load_page is the page
     * most recently requested. curr_page is the last page whose reply was applied.
     */
    int load_page = PAGE_FROM-1, curr_page = PAGE_FROM-1;


    /**
     * Opens the booking's details for result. A RESULT_OK return triggers a full reload so edited
     * booking counts show up.
     */
    private void setRosterOpen(BespeakObject object) {
        Intent intent = new Intent(this, BespeakDetailsPage.class);
        intent.putExtra("liveid", object.liveid);
        intent.putExtra("comeTye", 1);
        startActivityForResult(intent, REQUEST_BOOKING);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.anchor_bespeak_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        loadDialog = new LoadingDialog(this);

        datalist = new ArrayList<>();


        ImageView appBack = (ImageView)findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        TextView appTitle = (TextView)findViewById(R.id.appTitle);
        appTitle.setText("我发布的预约");

        loadImage = (ImageView)findViewById(R.id.loadImage);
        dataLayout = (LinearLayout)findViewById(R.id.dataLayout);
        dataText = (TextView)findViewById(R.id.dataText);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);

        refreshLayout = (TwinklingRefreshLayout)findViewById(R.id.refreshLayout);
        listView = (ListView) findViewById(R.id.listView);

        LoadingHView loadingHView = new LoadingHView(this);
        refreshLayout.setHeaderView(loadingHView);
        refreshLayout.setFloatRefresh(false);
        // startRefresh is this page's single reload entry point, used again by the retry button
        // and by onActivityResult.
        refreshLayout.startRefresh();

        LoadingView loadingView = new LoadingView(this);
        refreshLayout.setBottomView(loadingView);

        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getBespeakData(true);
            }
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getBespeakData(false);
            }
        });
        networkBttn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                refreshLayout.startRefresh();
            }
        });
    }

    private void getBespeakData(final boolean refresh) {
        // When offline, the network notice is shown and the running spinner is stopped. Without
        // that, the refresh header or load-more footer would keep spinning with no request in
        // flight.
        networkLayout.setVisibility(RegHelper.isNetwork(this)?View.GONE:View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if(!RegHelper.isNetwork(this))
        {
            if(refresh)
                refreshLayout.finishRefreshing();
            else
                refreshLayout.finishLoadmore();
            return;
        }

        JSONObject jsonObject = new JSONObject();
        UserData user = ((App) getApplication()).getUserData();
        // For example, with curr_page 2, a load-more asks for page 3, while any refresh asks for
        // page 1.
        load_page = refresh ? PAGE_FROM : curr_page + 1;
        try {
            // Without a logged-in user, empty strings are sent, and the server's reply decides
            // what happens next (result 2 leads to the login screen).
            jsonObject.put("userid", user==null?"":user.getUserid());
            jsonObject.put("token", user==null?"":user.getToken());
            jsonObject.put("page", load_page);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=Yuyue&a=fabuList", jsonObject, new OnHttpResultListener()
        {
            public void onHttpSuccess(int result, String resultMessage, String resultData) {
                onBespeakResult(result, resultMessage, resultData, refresh);
            }
            // Failures arrive with null data, so onBespeakResult can tell a network failure apart
            // from bad JSON.
            public void onHttpFail(int result, String resultMessage) {
                onBespeakResult(result, resultMessage, null, refresh);
            }
        });
    }

    public void onBespeakResult(int result, String message, String data, boolean refresh)
    {
        // Ignore responses for pages that are no longer expected
        if(load_page!=PAGE_FROM && load_page!=curr_page + 1)
            return;

        if(result==0)
        {
            try {
                // Items are parsed into a separate list first. Because of that, a JSON error
                // partway through leaves datalist untouched rather than half-filled.
                List<BespeakObject> parsed = new ArrayList<>();
                if(!TextUtils.isEmpty(data))
                {
                    JSONArray jsonArray = new JSONArray(data);
                    for(int index = 0; index< jsonArray.length(); index++)
                    {
                        JSONObject jsonObject = jsonArray.getJSONObject(index);
                        parsed.add(new BespeakObject(RegHelper.getJSONInt(jsonObject, "uid")
                                ,RegHelper.getJSONInt(jsonObject, "liveid")
                                ,RegHelper.getJSONString(jsonObject, "introduction")
                                ,RegHelper.getJSONString(jsonObject, "start_time")
                                ,RegHelper.getJSONString(jsonObject, "video_url")
                                ,RegHelper.getJSONString(jsonObject, "video_img")
                                ,RegHelper.getJSONInt(jsonObject, "booking_nums")));
                    }
                }
                // A refresh replaces everything. A load-more appends after the existing rows.
                if(refresh) {
                    datalist.clear();
                }
                datalist.addAll(parsed);

            } catch (Exception e) {
                e.printStackTrace();
                result = -1;
                // The failure is turned into a normal error result. The message reads as a network
                // problem when there was no data, and as a JSON problem otherwise.
                message = getResources().getString(data==null ? R.string.network_exception : R.string.json_exception);
            }
        }
        // The spinner that started this request is stopped whether the request succeeded or
        // failed.
        if(refresh)
            refreshLayout.finishRefreshing();
        else
            refreshLayout.finishLoadmore();

        if(result==0)
        {
            // The empty-state notice is shown only when the whole list, not just this page, has no
            // rows.
            dataLayout.setVisibility(datalist.size()>0? View.GONE: View.VISIBLE);
            dataText.setText("暂无发布预约");

            if(concernAdapter==null) {
                concernAdapter = new BespeakAdapter(this, datalist);
                listView.setAdapter(concernAdapter);
            }else {
                concernAdapter.updateListData(datalist);
            }
            // The page number is committed only on success, so a failed load-more retries the same
            // page next time. An empty page still advances curr_page.
            curr_page = load_page;
        } else {
            // Token is no longer valid: clear the user and ask for login again
            if(result==2){
                ((App)getApplication()).setUserData(null);
                startActivityForResult(new Intent(this, LoginPage.class), REQUEST_LOGIN);
            }
            doToast(message);
        }


    }



    /**
     * A login only triggers a reload when the login screen returns RESULT_OK with the extra
     * "login" set to true.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            if(data!=null) {
                boolean isLogin = data.getBooleanExtra("login", false);
                if (isLogin) {
                    refreshLayout.startRefresh();
                }
            }
        }
        if(requestCode == REQUEST_BOOKING && resultCode == RESULT_OK)
        {
            refreshLayout.startRefresh();
        }
    }

    /**
     * Renders datalist rows. It holds the activity's list by reference, so updateListData mainly
     * serves to call notifyDataSetChanged.
     */
    class BespeakAdapter extends BaseAdapter
    {
        Context context = null;
        List<BespeakObject> datalist = null;

        public BespeakAdapter(Context context, List<BespeakObject> datalist)
        {
            this.context = context;
            this.datalist = datalist;
        }
        public void updateListData(List<BespeakObject> datalist)
        {
            this.datalist = datalist;
            notifyDataSetChanged();
        }
        public int getCount() {
            return datalist.size();
        }
        public Object getItem(int position) {
            return datalist.get(position);
        }
        public long getItemId(int position) {
            return position;
        }
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;
            View view;
            // Recycled rows reuse the ViewHolder stored in the tag, which avoids repeating the
            // findViewById lookups. A fresh row is inflated only when there is nothing to recycle.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_bespeak_anchor, null);
                viewHolder.coverImage = (ImageView) view.findViewById(R.id.coverImage);
                viewHolder.imgIsVideo = (ImageView) view.findViewById(R.id.imgIsVideo);
                viewHolder.timeText = (TextView) view.findViewById(R.id.timeText);
                viewHolder.contentText = (TextView) view.findViewById(R.id.contentText);
                viewHolder.viewsText = (TextView) view.findViewById(R.id.viewsText);
                viewHolder.detailsText = (TextView) view.findViewById(R.id.detailsText);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }


            final BespeakObject object = datalist.get(position);
            // The video badge appears only when the booking has a non-empty video_url.
            viewHolder.imgIsVideo.setVisibility(TextUtils.isEmpty(object.video_url)?View.GONE:View.VISIBLE);

            TCUtils.showCirclepicWithUrl(getApplication(), viewHolder.coverImage,
                    object.video_img,R.drawable.head_photo_default);
            viewHolder.timeText.setText("开始时间:  "+object.start_time);
            viewHolder.contentText.setText(object.introduction);
            viewHolder.viewsText.setText(object.booking_nums+"人预约");

            // The click listener is replaced on every bind. A recycled row therefore opens the
            // booking it now shows, not the one it was first built for.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setRosterOpen(object);
                }
            });
            return view;
        }
        class ViewHolder {
            ImageView coverImage;
            ImageView imgIsVideo;
            TextView timeText;
            TextView contentText;
            TextView viewsText;
            TextView detailsText;
        }
    }

    /**
     * One published booking as parsed from the server's JSON array in onBespeakResult.
     */
    private class BespeakObject
    {
        int uid;
        int liveid;
        String introduction;
        String start_time;
        String video_url;
        String video_img;
        int booking_nums;
        public BespeakObject(int uid, int liveid, String introduction, String start_time
                , String video_url, String video_img, int booking_nums) {
            this.uid = uid;
            this.liveid = liveid;
            this.introduction = introduction;
            this.start_time = start_time;
            this.video_url = video_url;
            this.video_img = video_img;
            this.booking_nums = booking_nums;
        }
    }
}
