/*
 * Shows a paged ranking list of users for one anchor, fetched from the server, in a full-window
 * dialog whose style and layouts come from screenMode (1 picks the right-side, landscape
 * variants). setRankingData stores the ids, empties the list and loads page 1. Pull-to-refresh
 * reloads page 1, and load-more asks for the page after curr_page. getRankList disposes any
 * earlier request under syncObject, records load_page and posts. onRankResult runs under the same
 * lock, parses the reply into totallist, refreshes the adapter and the header totals, and only
 * then moves curr_page forward. The listener hears about show and dismiss, row taps and the
 * explanation URL.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tencent.logic.TCChatEntity;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.HeadPortraitView;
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
 * 直播间愿力值排行对话框
 */
public class LiveDesireDialog extends Dialog implements View.OnClickListener {
    /**
     * Every use checks for null, so the dialog runs without a listener, but row taps and the
     * introduce button then do nothing.
     */
    OnLiveRankingListener mListener = null;
    Context mContext = null;
    /**
     * RankAdapter.getView reads this to pick the item layout; it is assigned after intialize,
     * which receives the value as a parameter instead.
     */
    int screenMode = 0;

    TextView txtDesireValueTotal;
    TextView txtDesireValueSingle;
    TwinklingRefreshLayout desireRefresh;
    ListView desireListView;

    /**
     * Lock shared by getRankList and the HTTP callbacks; it guards mDisposable, load_page,
     * curr_page and the list updates.
     */
    Object syncObject;
    Disposable mDisposable;
    int liveid = 0;
    int serverUserId = 0;
    /**
     * Filled only from a refresh reply; while it is empty the introduce button does nothing.
     */
    String yuanlizhi_url = "";
    List<RankObject> totallist = null;
    RankAdapter totalAdapter = null;

    //网络、加载视图
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    ImageView dataImage = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    int PAGE_FROM = 1;
    int PAGE_SIZE = 10;
    /**
     * Both start at 0, one before the first page, so a load-more before any success requests page
     * 1. After page 1 succeeds curr_page is 1 and the next load-more requests 2.
     */
    int load_page = PAGE_FROM - 1;
    int curr_page = PAGE_FROM - 1;

    public LiveDesireDialog(Context context, int screenMode) {
        super(context, screenMode == 1 ? R.style.dialogStyleLiveRight : R.style.dialogStyleLiveBottom);

        // Outside taps do not close the dialog; closing goes through vMark or closeImage.
        setCanceledOnTouchOutside(false);
        // Must come before setContentView, which fixes the window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(screenMode == 1 ? R.layout.dialog_live_desire_land : R.layout.dialog_live_desire);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);

        mContext = context;
        syncObject = new Object();
        totallist = new ArrayList<>();

        // Runs after setContentView because it looks up views in that layout.
        intialize(context,screenMode);
        this.screenMode = screenMode;
    }

    private void intialize(Context context,int screenMode) {

        View vMark = (View) findViewById(R.id.vMark);
        View closeImage = (View) findViewById(R.id.closeImage);
        View introduceImage = (View) findViewById(R.id.introduceImage);
        txtDesireValueTotal = (TextView) findViewById(R.id.txtDesireValueTotal);
        txtDesireValueSingle = (TextView) findViewById(R.id.txtDesireValueSingle);
        desireRefresh = (TwinklingRefreshLayout) findViewById(R.id.desireRefresh);
        desireListView = (ListView) findViewById(R.id.desireListView);

        loadImage = (ImageView) findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataImage = (ImageView) findViewById(R.id.dataImage);
        dataText = (TextView) findViewById(R.id.dataText);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);

        LoadingHView headerView = new LoadingHView(getContext());
        desireRefresh.setHeaderView(headerView);
        LoadingView bottomView = new LoadingView(getContext());
        desireRefresh.setBottomView(bottomView);
        // Pulling down reloads from the first page; pulling up appends the next page.
        desireRefresh.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getRankList(true);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getRankList(false);
            }
        });
        desireListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (mListener != null) {
                    // The position indexes totallist directly, which works because the adapter is
                    // always handed this same list.
                    RankObject rankObject = totallist.get(position);
                    TCChatEntity chatEntity = new TCChatEntity();
                    chatEntity.setNickName(rankObject.nickname);
                    chatEntity.setIdentifier(rankObject.uid);
                    // The row's nickname and uid are passed as a TCChatEntity, then the dialog
                    // closes.
                    mListener.onOpenUserInfoDialog(6, chatEntity);

                    dismiss();
                }
            }
        });

        vMark.setOnClickListener(this);
        closeImage.setOnClickListener(this);
        introduceImage.setOnClickListener(this);
        networkBttn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.closeImage:
            case R.id.vMark://关闭
                dismiss();
                break;
            case R.id.introduceImage://说明
                // The dialog closes before handing over the URL, and only when both a URL and a
                // listener exist.
                if (!TextUtils.isEmpty(yuanlizhi_url)) {
                    if (mListener != null) {
                        dismiss();
                        mListener.onSetWebView(yuanlizhi_url);
                    }
                }
                break;
            case R.id.networkBttn://重新加载
                // Retry restarts from page 1.
                getRankList(true);
                break;
        }
    }

    /**
     * Only serverUserId is sent with the request. The list is cleared and redrawn at once, so the
     * previous anchor's rows disappear before the reply arrives.
     */
    public void setRankingData(int liveid,int serverUserId) {
        this.liveid = liveid;
        this.serverUserId = serverUserId;

        totallist.clear();
        if (totalAdapter != null) {
            totalAdapter.notifyDataSetChanged();
        }

        getRankList(true);
    }

    public void setOnLiveRankingListener(OnLiveRankingListener listener) {
        mListener = listener;
    }

    /**
     * Tells the listener the dialog is visible (false) here and closed (true) in dismiss,
     * including the dismiss calls made by row taps and the buttons.
     */
    @Override
    public void show() {
        super.show();
        if (mListener != null) {
            mListener.onViewDismiss(false);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (mListener != null) {
            mListener.onViewDismiss(true);
        }
    }

    public void getRankList(final boolean refresh) {
        // Offline: the network layout is shown, the pending spinner of the matching kind is ended,
        // and no request is sent.
        networkLayout.setVisibility(RegHelper.isNetwork(getContext()) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getContext().getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(getContext())) {
            if (refresh) {
                desireRefresh.finishRefreshing();
            } else {
                desireRefresh.finishLoadmore();
            }
            return;
        }

        // The centre loading animation is shown only for a refresh; load-more relies on the footer
        // view.
        if (refresh) {
            AnimationDrawable loadingDrawable = (AnimationDrawable) getContext().getResources().getDrawable(R.drawable.ic_loading);
            loadImage.setImageDrawable(loadingDrawable);
            loadImage.setVisibility(View.VISIBLE);
            loadingDrawable.start();
        }

        UserData userData = App.getApplication().getUserData();
        synchronized (syncObject) {
            // Disposes the previous request's subscription before a new one starts, so one request
            // is tracked at a time.
            if (mDisposable != null) {
                mDisposable.dispose();
            }
            // Refresh always requests page 1; load-more requests curr_page + 1, e.g. 3 when pages
            // 1 and 2 are loaded.
            load_page = refresh ? PAGE_FROM : curr_page + 1;
            JSONObject jsonParam = new JSONObject();
            try {
                // With no user data, empty strings are sent for the id and token.
                jsonParam.put("userid", userData == null ? "" : userData.getUserid());
                jsonParam.put("token", userData == null ? "" : userData.getToken());
                jsonParam.put("anchorid", serverUserId);
                jsonParam.put("page", load_page);
            } catch (Exception e) {
                e.printStackTrace();
            }

            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=LiveTwo&a=topYuanli", jsonParam, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int status, String msg, String json) {
                    // Callbacks take the same lock, so a result is never applied while a new
                    // request is changing load_page.
                    synchronized (syncObject) {
                        onRankResult(status, msg, json, refresh);
                    }
                }

                @Override
                public void onHttpFail(int status, String error) {
                    synchronized (syncObject) {
                        onRankResult(status, error, null, refresh);
                    }
                }
            });
        }
    }

    private void onRankResult(int code, String message, String result, final boolean refresh) {
        // Drops a result whose page is neither the first nor the one after the last accepted page.
        // For example, once page 2 is accepted, load_page and curr_page are both 2, so a repeated
        // reply for page 2 is ignored.
        if (load_page != PAGE_FROM && load_page != curr_page + 1) {
            return;
        }
        String amount_total ="";
        String anchor_total ="";
        try{
            // Code 0 means success. With an empty body nothing is parsed, yet the success branch
            // below still runs and advances curr_page.
            if (code == 0) {
                if (!TextUtils.isEmpty(result)) {
                    JSONObject jsonObject = new JSONObject(result);

                    // The totals and URL are read only on refresh; for load-more they stay empty
                    // and the header keeps its text.
                    if (refresh) {
                        amount_total = RegHelper.getJSONString(jsonObject, "total");
                        anchor_total = RegHelper.getJSONString(jsonObject, "anchor_total");
                        yuanlizhi_url = RegHelper.getJSONString(jsonObject, "yuanlizhi_url");
                    }

                    // The rows of this page are appended. On a refresh, the list is emptied once
                    // the page has parsed, so page 1 replaces everything.
                    List<RankObject> pageList = new ArrayList<>();
                    // Any parse error here jumps to the catch before totallist is touched, so a
                    // bad page leaves the current rows as they were.
                    JSONArray jsonArray = new JSONArray(RegHelper.getJSONArrayText(jsonObject, "list"));
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);

                        int grade = RegHelper.getJSONInt(obj, "grade");
                        int gradeicon = RegHelper.getJSONInt(obj, "gradeicon");
                        int avatarLight = RegHelper.getJSONInt(obj, "avatarLight");
                        RankObject rankObject = new RankObject(RegHelper.getJSONString(obj, "amount_total"),
                                RegHelper.getJSONString(obj, "uid"),
                                RegHelper.getJSONString(obj, "nickname"),
                                RegHelper.getJSONString(obj, "picurl"),
                                RegHelper.getJSONString(obj, "all_amount_total"),
                                RegHelper.getJSONInt(obj, "userlevel"),
                                grade, gradeicon,
                                RegHelper.getJSONInt(obj, "usertype"),
                                RegHelper.getJSONString(obj, "guanchan_number"),avatarLight);
                        pageList.add(rankObject);
                    }
                    if (refresh) {
                        totallist.clear();
                    }
                    totallist.addAll(pageList);

                    // Reports this page's row count to the refresh layout.
                    desireRefresh.finishData(jsonArray.length());
                }
            }
        }catch(Exception ex){
            // Forces the error path; the message depends on whether a body arrived: null gives the
            // network message, otherwise the JSON message.
            code = -1;
            ex.printStackTrace();
            if(result == null){
                message = getContext().getResources().getString(R.string.network_exception);
            }else{
                message = getContext().getResources().getString(R.string.json_exception);
            }
        }

        // The spinner is ended on every outcome, success or failure.
        if (refresh) {
            desireRefresh.finishRefreshing();
            loadImage.setImageDrawable(null);
            loadImage.setVisibility(View.GONE);
        } else {
            desireRefresh.finishLoadmore();
        }

        if (code == 0) {
            // The empty-data view is shown only when no rows exist after this result.
            dataLayout.setVisibility(totallist.size() <= 0 ? View.VISIBLE : View.GONE);
            dataText.setText("暂无数据");
            // The adapter is created on the first successful result and bound to totallist itself.
            if (totalAdapter == null) {
                totalAdapter = new RankAdapter(LayoutInflater.from(getContext()), totallist);
                desireListView.setAdapter(totalAdapter);
            } else {
                totalAdapter.updateListData(totallist);
            }

            // curr_page moves only on success, so a failed load-more asks for the same page next
            // time.
            curr_page = load_page;
            if (refresh) {
                txtDesireValueTotal.setText("总愿力值:" + amount_total);
                txtDesireValueSingle.setText("主播激活愿力:" + anchor_total);
            }
        } else {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            // Code 2 adds a second toast saying the login has expired, after the server message.
            if (code == 2) {
                Toast.makeText(getContext(), "登录失效", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Holds a reference to the list it is given rather than a copy; updateListData re-points it
     * and redraws.
     */
    class RankAdapter extends BaseAdapter{
        LayoutInflater inflater = null;
        List<RankObject> datalist = null;

        public RankAdapter(LayoutInflater inflater, List<RankObject> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }

        public void updateListData(List<RankObject> datalist) {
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

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder = null;
            if (view == null) {
                holder = new ViewHolder();
                // Item views are inflated without a parent and cached with a ViewHolder tag for
                // reuse.
                view = inflater.inflate(screenMode == 1 ? R.layout.item_desire_list_land : R.layout.item_desire_list, null);

                holder.headPortraitView = (HeadPortraitView) view.findViewById(R.id.headPortraitView);
                holder.gradeFrame = (FrameLayout) view.findViewById(R.id.gradeFrame);
                holder.gradeImage = (ImageView) view.findViewById(R.id.gradeImage);
                holder.gradeText = (TextView) view.findViewById(R.id.gradeText);
                holder.masterName = (TextView) view.findViewById(R.id.masterName);
                holder.amountText = (TextView) view.findViewById(R.id.amountText);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            RankObject rankObject = datalist.get(position);
            holder.headPortraitView.setBackdropShow(false);
            // An avatarLight value of 1 turns the avatar cover on; any other value turns it off.
            holder.headPortraitView.setImageCover(rankObject.avatarLight==1?true:false);
            TCUtils.showCirclepicWithUrl(getContext(), holder.headPortraitView.userImage, rankObject.picurl, R.drawable.head_photo_default);

            holder.masterName.setText(rankObject.nickname);
            holder.amountText.setText("愿力值:"+rankObject.amount_total);
            // The grade badge shows only when gradeicon maps to a positive drawable id. Hiding the
            // frame otherwise keeps a reused row from showing an old badge.
            holder.gradeFrame.setVisibility(RegHelper.getGradeRectangle212Icon(rankObject.gradeicon) > 0 ? View.VISIBLE : View.GONE);
            if (RegHelper.getGradeRectangle212Icon(rankObject.gradeicon) > 0) {
                holder.gradeImage.setImageResource(RegHelper.getGradeRectangle212Icon(rankObject.gradeicon));
                holder.gradeText.setText(RegHelper.getGradeRectangle212Values(rankObject.grade));
            }
            return view;
        }

        class ViewHolder {
            HeadPortraitView headPortraitView;
            FrameLayout gradeFrame;
            ImageView gradeImage;
            TextView gradeText;
            TextView masterName;
            TextView amountText;
        }
    }

    /**
     * One ranking row, with fields filled from the JSON keys of the same names.
     */
    class RankObject {
        String amount_total;
        String uid;
        String nickname;
        String picurl;
        String all_amount_total;
        int userlevel;
        int grade;
        int gradeicon;
        int usertype;
        String guanchan_number;
        int avatarLight;

        public RankObject(String amount_total, String uid, String nickname, String picurl, String all_amount_total, int userlevel,
                          int grade, int gradeicon, int usertype, String guanchan_number,int avatarLight) {
            this.amount_total = amount_total;
            this.uid = uid;
            this.nickname = nickname;
            this.picurl = picurl;
            this.all_amount_total = all_amount_total;
            this.userlevel = userlevel;
            this.grade = grade;
            this.gradeicon = gradeicon;
            this.usertype = usertype;
            this.guanchan_number = guanchan_number;
            this.avatarLight = avatarLight;
        }
    }

    /**
     * Callbacks: visibility changes, a tapped row's user, and the explanation URL to open.
     */
    public interface OnLiveRankingListener {
        public void onViewDismiss(boolean dimiss);
        public void onOpenUserInfoDialog(int position, TCChatEntity entity);
        public void onSetWebView(String url);
    }
}
