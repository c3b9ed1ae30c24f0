/*
 * Shows a dialog with two paged ranking lists for one live session: a daily tab (type 0) and a
 * total tab (type 1), each in its own pull-to-refresh list. setRankingData stores the session ids
 * and loads the first daily page. Page changes, pull-to-refresh, load-more and the retry button
 * call getRankList, which posts a page request and passes the reply to onRankResult. onRankResult
 * parses the rows, replaces or extends that tab's list, updates the adapter and advances the tab's
 * page counter. One lock object guards the pending request handle, the page counters and the lists
 * between the caller and the HTTP callbacks.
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
import com.tellaro.buddhas.widget.PagerLayout;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveRankingDialog1 extends Dialog implements View.OnClickListener {

    OnLiveRankingListener mListener = null;
    Context mContext = null;
    int screenMode = 0; //1为横屏，其余为竖屏
    int liveid = 0;
    int serverUserId = 0;
    int usertype = 0; //11为供养，其余为赞赏
    TextView titleText;
    ListView dayListView, totalListView;
    TextView txtRankDay, txtRankTotal;
    TwinklingRefreshLayout dayRefresh, totalRefresh;
    TextView txtGiftNum;
    List<RankObject> daylist = null, totallist = null;
    RankAdapter dayAdapter = null, totalAdapter = null;
    PagerLayout tabLayout = null;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    ImageView dataImage = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    Disposable mDisposable;
    /**
     * Pages are 1-based. Each counter starts at PAGE_FROM - 1 = 0, meaning no page is loaded yet.
     * load_page is the page of the latest request; day_curr_page and total_curr_page are the last
     * page each tab shows.
     */
    int PAGE_FROM = 1;
    int PAGE_SIZE = 10;
    int load_page = PAGE_FROM - 1, day_curr_page = PAGE_FROM - 1, total_curr_page = PAGE_FROM - 1;
    /**
     * Shared by getRankList and both HTTP callbacks, so a new request and the handling of a reply
     * never interleave.
     */
    Object syncObject;

    public LiveRankingDialog1(Context context, int mode) {
        // Mode 1 picks the right-side style and the landscape layout; any other value picks the
        // bottom style and the portrait layout.
        super(context, (mode == 1 ? R.style.dialogStyleLiveRight : R.style.dialogStyleLiveBottom));
        setCanceledOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView((mode == 1 ? R.layout.dialog_ranking_landscape : R.layout.dialog_ranking_portrait));
        // Set after setContentView so the window fills the screen; the style decides where the
        // content sits.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        mContext = context;
        syncObject = new Object();
        daylist = new ArrayList<RankObject>();
        totallist = new ArrayList<RankObject>();
        // screenMode is assigned after intialize. That order is harmless because only
        // RankAdapter.getView reads it, and that runs when rows are drawn.
        intialize(context, mode);
        screenMode = mode;
    }

    private void intialize(Context context, int mode) {
        final View vMark = findViewById(R.id.vMark);
        final View closeImage = findViewById(R.id.closeImage);
        titleText = findViewById(R.id.titleText);
        txtRankDay = findViewById(R.id.txtRankDay);
        txtRankTotal = findViewById(R.id.txtRankTotal);
        dayRefresh = findViewById(R.id.dayRefresh);
        dayListView = findViewById(R.id.dayListView);
        totalRefresh = findViewById(R.id.totalRefresh);
        totalListView = findViewById(R.id.totalListView);
        tabLayout = findViewById(R.id.tabLayout);
        txtGiftNum = findViewById(R.id.txtGiftNum);
        loadImage = findViewById(R.id.loadImage);
        dataLayout = findViewById(R.id.dataLayout);
        dataImage = findViewById(R.id.dataImage);
        dataText = findViewById(R.id.dataText);
        networkLayout = findViewById(R.id.networkLayout);
        networkBttn = findViewById(R.id.networkBttn);

        // Each refresh layout gets its own header and footer instance, since one Android view
        // cannot have two parents.
        LoadingHView headerView1 = new LoadingHView(getContext());
        LoadingHView headerView2 = new LoadingHView(getContext());
        dayRefresh.setHeaderView(headerView1);
        totalRefresh.setHeaderView(headerView2);
        LoadingView loadingView1 = new LoadingView(getContext());
        LoadingView loadingView2 = new LoadingView(getContext());
        dayRefresh.setBottomView(loadingView1);
        totalRefresh.setBottomView(loadingView2);

        // On every page switch the tab labels follow the pager, any empty-state panel is hidden
        // and the visible tab reloads from page 1. Positions other than 0 and 1 select neither
        // label and load nothing.
        tabLayout.setOnPageListener(new PagerLayout.OnPageListener() {
            public void onPageChange(int position) {
                txtRankDay.setSelected(position == 0);
                txtRankTotal.setSelected(position == 1);
                dataLayout.setVisibility(View.GONE);
                if (txtRankDay.isSelected()) getRankList(true, 0);
                if (txtRankTotal.isSelected()) getRankList(true, 1);
            }
        });

        // Pull-down restarts the tab at PAGE_FROM. Pull-up asks for the page after the tab's
        // current one, e.g. page 3 when day_curr_page is 2.
        dayRefresh.setOnRefreshListener(new RefreshListenerAdapter() {
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getRankList(true, 0);
            }

            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getRankList(false, 0);
            }
        });
        totalRefresh.setOnRefreshListener(new RefreshListenerAdapter() {
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getRankList(true, 1);
            }

            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getRankList(false, 1);
            }
        });

        // The row position indexes totallist directly. This matches the adapter because the
        // adapter holds that same list object. Taps do nothing without a listener, because
        // onShowUserInfoDialog calls it unguarded.
        totalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null)
                    onShowUserInfoDialog(totallist.get(position));
            }
        });
        dayListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null)
                    onShowUserInfoDialog(daylist.get(position));
            }
        });

        txtRankDay.setOnClickListener(this);
        txtRankTotal.setOnClickListener(this);
        closeImage.setOnClickListener(this);
        vMark.setOnClickListener(this);
        networkBttn.setOnClickListener(this);
    }

    /**
     * Needs a non-null mListener. The user-info callback runs first, with identity code 5, and
     * then the dismiss, so onViewDismiss(true) follows it.
     */
    public void onShowUserInfoDialog(RankObject rank) {
        TCChatEntity entity = new TCChatEntity();
        entity.setNickName(rank.nickname);
        entity.setIdentifier(rank.uid);
        mListener.onOpenUserInfoDialog(5, entity);
        dismiss();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.vMark:
            case R.id.closeImage:
                dismiss();
                break;
            case R.id.txtRankDay:
                txtRankDay.setSelected(true);
                txtRankTotal.setSelected(false);
                // These branches only set the label state and move the pager; they make no request
                // themselves.
                tabLayout.setPosition(0);
                break;
            case R.id.txtRankTotal:
                txtRankTotal.setSelected(true);
                txtRankDay.setSelected(false);
                tabLayout.setPosition(1);
                break;
            // Retry reloads page 1 of whichever tab is selected. If the device is still offline,
            // getRankList shows the network panel again.
            case R.id.networkBttn:
                if (txtRankDay.isSelected()) getRankList(true, 0);
                if (txtRankTotal.isSelected()) getRankList(true, 1);
                break;
        }
    }

    /**
     * Call this after construction and before the lists are useful, because liveid and
     * serverUserId go into every request. usertype 11 picks one title and counter label; any other
     * value picks the other. The counter shows "--" until a refreshed reply supplies the total.
     */
    public void setRankingData(int liveid, int serverUserId, int usertype) {
        this.liveid = liveid;
        this.serverUserId = serverUserId;
        this.usertype = usertype;
        titleText.setText(usertype == 11 ? "供养榜单" : "赞赏榜单");
        txtGiftNum.setText(usertype == 11 ? "供养: --" : "赞赏: --");
        tabLayout.setPosition(0, false);
        txtRankDay.setSelected(true);
        txtRankTotal.setSelected(false);
        getRankList(true, 0);
    }

    public void setOnLiveRankingListener(OnLiveRankingListener l) {
        mListener = l;
    }

    /**
     * super runs first in both show and dismiss. Then the listener hears false on show and true on
     * dismiss.
     */
    public void show() {
        super.show();
        if (mListener != null)
            mListener.onViewDismiss(false);
    }

    public void dismiss() {
        super.dismiss();
        if (mListener != null) {
            mListener.onViewDismiss(true);
        }
    }

    /**
     * refresh=true requests page 1 and later replaces the tab's rows. refresh=false requests the
     * next page and appends. type selects the tab: 0 for daily, 1 for total.
     */
    public void getRankList(final boolean refresh, final int type) {
        // The connectivity check runs before any state changes. When offline, the retry panel is
        // shown and nothing is requested or reset.
        networkLayout.setVisibility(RegHelper.isNetwork(getContext()) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getContext().getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(getContext())) return;

        // Only a refresh shows the central spinner; load-more relies on the list's footer view.
        if (refresh) {
            AnimationDrawable animationDrawable = (AnimationDrawable) getContext().getResources().getDrawable(R.drawable.ic_loading);
            loadImage.setImageDrawable(animationDrawable);
            loadImage.setVisibility(View.VISIBLE);
            animationDrawable.start();
        }

        UserData userData = App.getApplication().getUserData();
        synchronized (syncObject) {
            // Disposing the previous request stops its callbacks, so only the newest request can
            // deliver a result.
            if (mDisposable != null)
                mDisposable.dispose();
            // Example: the daily tab shows pages 1–2 (day_curr_page = 2). Load-more sets load_page
            // to 3; refresh sets it to 1.
            if (type == 0) load_page = refresh ? PAGE_FROM : day_curr_page + 1;
            else load_page = refresh ? PAGE_FROM : total_curr_page + 1;

            JSONObject jObject = new JSONObject();
            try {
                // Without user data, userid and token go out as empty strings rather than being
                // left out.
                jObject.put("userid", (userData == null ? "" : userData.getUserid()));
                jObject.put("token", (userData == null ? "" : userData.getToken()));
                jObject.put("liveid", liveid);
                jObject.put("anchorid", serverUserId);
                jObject.put("page", load_page);
                jObject.put("type", type);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Both callbacks take syncObject, so a reply is handled only after any getRankList
            // call in progress has finished setting up.
            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=LiveTwo&a=topGiftNew", jObject,
                    new OnHttpResultListener() {
                        public void onHttpSuccess(final int code, final String message, final String json) {
                            synchronized (syncObject) {
                                onRankResult(code, message, json, refresh, type);
                            }
                        }

                        public void onHttpFail(final int code, final String message) {
                            synchronized (syncObject) {
                                onRankResult(code, message, null, refresh, type);
                            }
                        }
                    });
        }
    }

    private void onRankResult(int code, String message, String json, boolean refresh, int type) {
        // ignore results of requests that have been superseded
        if (type == 0 && load_page != PAGE_FROM && load_page != day_curr_page + 1)
            return;
        // The test uses the shared load_page as getRankList last set it. A page-1 request always
        // passes. Example: with total_curr_page = 2, load_page 3 passes and load_page 5 returns
        // early.
        if (type == 1 && load_page != PAGE_FROM && load_page != total_curr_page + 1)
            return;

        // total stays empty when the code is non-zero or the body is empty, so a refresh then
        // shows the label with no number.
        String total = "";
        if (code == 0) {
            try {
                // Rows are parsed into a local list first, so a failed parse leaves the tab's list
                // untouched.
                List<RankObject> rows = new ArrayList<RankObject>();

                // With code 0 and an empty body, no rows are parsed and finishData is skipped. A
                // refresh still clears the tab, which then shows the empty-state panel.
                if (!TextUtils.isEmpty(json)) {
                    JSONObject obj = new JSONObject(json);
                    total = RegHelper.getJSONString(obj, "total");
                    // The "list" member is taken as text via RegHelper and parsed again into a
                    // JSONArray.
                    JSONArray array = new JSONArray(RegHelper.getJSONArrayText(obj, "list"));
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject ladder = array.getJSONObject(i);
                        int grade = RegHelper.getJSONInt(ladder, "grade");
                        int gradeicon = RegHelper.getJSONInt(ladder, "gradeicon");
                        int avatarLight = RegHelper.getJSONInt(ladder, "avatarLight");
                        if (type == 0)
                            rows.add(new LiveRankingDialog1.RankObject(RegHelper.getJSONString(ladder, "amount_total"),
                                    RegHelper.getJSONString(ladder, "uid"), RegHelper.getJSONString(ladder, "nickname"),
                                    RegHelper.getJSONString(ladder, "picurl"), RegHelper.getJSONString(ladder, "all_amount_total"),
                                    RegHelper.getJSONInt(ladder, "userlevel"), grade, gradeicon,
                                    RegHelper.getJSONInt(ladder, "usertype"), RegHelper.getJSONString(ladder, "guanchan_number"),
                                    avatarLight));
                        else
                            rows.add(new LiveRankingDialog1.RankObject(RegHelper.getJSONString(ladder, "amount_total"),
                                    RegHelper.getJSONString(ladder, "uid"), RegHelper.getJSONString(ladder, "nickname"),
                                    RegHelper.getJSONString(ladder, "picurl"), RegHelper.getJSONString(ladder, "all_amount_total"),
                                    RegHelper.getJSONInt(ladder, "userlevel"), grade, gradeicon,
                                    RegHelper.getJSONInt(ladder, "usertype"), RegHelper.getJSONString(ladder, "guanchan_number"),
                                    avatarLight));
                    }
                    // This page's row count goes to the tab's refresh layout.
                    if (type == 0) dayRefresh.finishData(array.length());
                    else totalRefresh.finishData(array.length());
                }
                // Clearing happens only after parsing has succeeded, so page 1 replaces the rows
                // and later pages append to them.
                if (refresh) {
                    if (type == 0) daylist.clear();
                    else totallist.clear();
                }
                if (type == 0) daylist.addAll(rows);
                else totallist.addAll(rows);
            } catch (Exception ex) {
                // A parse error turns the result into a failure with code -1, so the toast branch
                // runs. The message is the network text when no body arrived and the JSON text
                // otherwise.
                code = -1;
                message = json == null ? getContext().getResources().getString(R.string.network_exception) :
                        getContext().getResources().getString(R.string.json_exception);
                ex.printStackTrace();
            }
        }

        // Indicators stop for both success and failure, so a pull or load-more never stays
        // spinning once a result is handled.
        if (refresh) {
            if (type == 0) dayRefresh.finishRefreshing();
            else totalRefresh.finishRefreshing();
            loadImage.setImageDrawable(null);
            loadImage.setVisibility(View.GONE);
            // The counter changes only on refresh and uses the total from this reply.
            txtGiftNum.setText(usertype == 11 ? "供养: " + total : "赞赏: " + total);
        } else {
            if (type == 0) dayRefresh.finishLoadmore();
            else totalRefresh.finishLoadmore();
        }
        // Success path. The empty-state panel appears when the tab's list has no rows, and each
        // adapter is created once and then reused.
        if (code == 0) {
            if (type == 0) dataLayout.setVisibility(daylist.size() <= 0 ? View.VISIBLE : View.GONE);
            else dataLayout.setVisibility(totallist.size() <= 0 ? View.VISIBLE : View.GONE);
            dataText.setText("暂无数据");

            if (type == 0) {
                if (dayAdapter == null) {
                    dayAdapter = new RankAdapter(LayoutInflater.from(getContext()), daylist);
                    dayListView.setAdapter(dayAdapter);
                } else dayAdapter.updateListData(daylist);
            } else {
                if (totalAdapter == null) {
                    totalAdapter = new RankAdapter(LayoutInflater.from(getContext()), totallist);
                    totalListView.setAdapter(totalAdapter);
                } else totalAdapter.updateListData(totallist);
            }
            // The page counter advances only on success, so a failed load-more asks for the same
            // page again next time.
            if (type == 0) day_curr_page = load_page;
            else total_curr_page = load_page;
        } else {
            // The server or error message is shown. Code 2 adds a second, fixed login-expiry
            // toast.
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            if (code == 2)
                Toast.makeText(getContext(), "登录失效", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One ranking row as received: amounts and ids stay strings, and levels and icons are ints
     * read via RegHelper. The adapter shows rank, avatar, nickname, amount_total and the grade
     * badge; uid and nickname also feed the user-info callback.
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

        public RankObject(String amount_total, String uid, String nickname, String picurl, String all_amount_total,
                          int userlevel, int grade, int gradeicon, int usertype, String guanchan_number, int avatarLight) {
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
     * The adapter keeps a reference to the list it is given, not a copy. Since the dialog passes
     * daylist or totallist itself, changes to those lists appear after notifyDataSetChanged.
     */
    class RankAdapter extends BaseAdapter {

        LayoutInflater inflater = null;
        List<RankObject> datalist = null;

        public RankAdapter(LayoutInflater inflater, List<RankObject> list) {
            this.inflater = inflater;
            this.datalist = list;
        }

        /**
         * Called with the same list the adapter already holds, this just triggers a redraw.
         */
        public void updateListData(List<RankObject> list) {
            datalist = list;
            notifyDataSetChanged();
        }

        public int getCount() {
            return datalist.size();
        }

        public Object getItem(int position) {
            return datalist.get(position);
        }

        /**
         * Row ids are just positions; they carry no stable identity across reloads.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled rows reuse their ViewHolder from the tag; only new rows are inflated.
         */
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                // The row layout follows screenMode at inflation time: mode 1 uses the landscape
                // item.
                view = inflater.inflate(screenMode == 1 ? R.layout.item_ranking_list_land : R.layout.item_ranking_list1, null);
                holder.rankText = (TextView) view.findViewById(R.id.rankText);
                holder.headPortraitView = (HeadPortraitView) view.findViewById(R.id.headPortraitView);
                holder.gradeFrame = (FrameLayout) view.findViewById(R.id.gradeFrame);
                holder.gradeImage = (ImageView) view.findViewById(R.id.gradeImage);
                holder.gradeText = (TextView) view.findViewById(R.id.gradeText);
                holder.masterName = (TextView) view.findViewById(R.id.masterName);
                holder.amountText = (TextView) view.findViewById(R.id.amountText);
                view.setTag(holder);
            } else holder = (ViewHolder) view.getTag();

            RankObject object = datalist.get(position);
            // The displayed rank is the 1-based position in the list, not a value from the server.
            holder.rankText.setText("" + (position + 1));
            holder.headPortraitView.setBackdropShow(false);
            // An avatarLight of 1 turns the avatar cover on; any other value turns it off.
            holder.headPortraitView.setImageCover(object.avatarLight == 1);
            TCUtils.showCirclepicWithUrl(getContext(), holder.headPortraitView.userImage,
                    object.picurl, R.drawable.head_photo_default);
            holder.masterName.setText(object.nickname);
            holder.amountText.setText("福币:" + object.amount_total);

            //显示等级框
            holder.gradeFrame.setVisibility(RegHelper.getGradeRectangle212Icon(object.gradeicon) <= 0 ? View.GONE : View.VISIBLE);
            // A grade icon resource of zero or less hides the badge, so its image and text are set
            // only when the icon exists.
            if (RegHelper.getGradeRectangle212Icon(object.gradeicon) > 0) {
                holder.gradeImage.setImageResource(RegHelper.getGradeRectangle212Icon(object.gradeicon));
                holder.gradeText.setText(RegHelper.getGradeRectangle212Values(object.grade));
            }

            return view;
        }

        /**
         * Caches the row's child views so getView skips findViewById on recycled rows.
         */
        class ViewHolder {
            TextView rankText;
            HeadPortraitView headPortraitView;
            FrameLayout gradeFrame;
            ImageView gradeImage;
            TextView gradeText;
            TextView masterName;
            TextView amountText;
        }
    }

    /**
     * Callbacks to the dialog's host. onOpenUserInfoDialog receives identity 5 for rows tapped
     * here. onViewDismiss is false on show and true on dismiss.
     */
    public interface OnLiveRankingListener {
        public void onOpenUserInfoDialog(final int identity, final TCChatEntity entity);

        public void onViewDismiss(boolean dismiss);
    }
}
