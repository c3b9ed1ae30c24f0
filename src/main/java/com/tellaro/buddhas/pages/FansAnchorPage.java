/*
 * Displays the paged list of fans of the anchor whose id arrives as the "serverUserId" extra,
 * loading pages from the fansList endpoint through a pull-to-refresh layout. getFansData cancels
 * any running request and asks for page 1 on refresh or curr_page + 1 on load-more.
 * onConcernResult parses the reply, replaces or extends datalist, updates the adapter and advances
 * curr_page only on success. The request start, both callbacks and onDestroy lock syncObject, and
 * mDisposable holds the most recent request. Each row shows avatar, name, 观禅号 and an optional
 * grade badge; taps open a message page or the user's home page.
 */
package com.tellaro.buddhas.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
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

public class FansAnchorPage extends BaseActivity {

    /**
     * Request code used when opening a fan's home page.
     */
    private static final int ATTENTION_CHILD = 2;
    private static final int REQUEST_LOGIN = 1;

    /**
     * Handle of the latest fansList request, disposed before a new one starts and in onDestroy.
     */
    Disposable mDisposable;
    /**
     * Lock shared by request start, both HTTP callbacks and onDestroy, so mDisposable and the
     * paging fields are not changed at the same time.
     */
    Object syncObject;

    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;
    FansAdapter fansAdapter = null;

    List<FansObject> datalist = null;

    LoadingDialog loadDialog = null;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;

    TextView networkBttn = null;

    /**
     * Pages are numbered from 1; load_page and curr_page start at 0, meaning nothing is loaded
     * yet. load_page is the page requested last and curr_page the last page loaded successfully,
     * so after a successful refresh a load-more asks for page 2.
     */
    int PAGE_FROM = 0 + 1;
    int load_page = PAGE_FROM - 1;
    int curr_page = PAGE_FROM - 1;
    int PAGE_SIZE = 10;
    /**
     * Anchor whose fans are listed, sent as "anchorid" and compared against each row's uid.
     */
    int serverUserId = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fans_anchor_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        datalist = new ArrayList<FansObject>();

        loadDialog = new LoadingDialog(this);

        syncObject = new Object();

        Bundle data = getIntent().getExtras();
        serverUserId = data.getInt("serverUserId");

        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        TextView appTitle = (TextView) findViewById(R.id.appTitle);
        appTitle.setText("善信列表");

        refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.refreshLayout);
        listView = (ListView) findViewById(R.id.listView);
        loadImage = (ImageView) findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataText = (TextView) findViewById(R.id.dataText);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);

        // Pull-down reloads from page 1; pull-up appends the next page.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getFansData(true);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getFansData(false);
            }
        });

        // 显示刷头
        LoadingHView headerView = new LoadingHView(this);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);
        // 显示底部
        LoadingView foolterView = new LoadingView(this);
        refreshLayout.setBottomView(foolterView);

        networkBttn.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {// 网络加载
                getFansData(true);
            }
        });

        // Starts the header refresh when the page opens; the data itself is requested from the
        // onRefresh callback above.
        refreshLayout.startRefresh();
    }

    /**
     * 获取数据加载更多
     */
    public void getFansData(final boolean isRefresh) {

        // The offline panel is visible exactly when there is no network, and its button retries
        // with a refresh.
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        // 网略不可用
        if (!RegHelper.isNetwork(this)) {
            // Ends the header or footer loading state that started this call, since no request
            // will complete it.
            if (isRefresh) {
                refreshLayout.finishRefreshing();
            } else {
                refreshLayout.finishLoadmore();
            }
            return;
        }

        synchronized (syncObject) {
            // Cancels the previous request so only the newest one can deliver a result.
            if (mDisposable != null)
                mDisposable.dispose();

            // 加载页
            load_page = isRefresh ? PAGE_FROM : curr_page + 1;
            // 获取参数
            JSONObject param = new JSONObject();
            try {
                param.put("anchorid", serverUserId);
                param.put("page", load_page);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both callbacks take syncObject again and pass the isRefresh captured for this
            // request, which decides whether the result replaces or extends the list.
            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=My&a=fansList", param, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int code, String message, String data) {
                    synchronized (syncObject) {
                        FansAnchorPage.this.onConcernResult(code, message, data, isRefresh);
                    }
                }

                @Override
                public void onHttpFail(int code, String message) {
                    synchronized (syncObject) {
                        FansAnchorPage.this.onConcernResult(code, message, null, isRefresh);
                    }
                }
            });
        }
    }

    // 改变加载结果
    public void onConcernResult(int code, String message, String data, boolean isRefresh) {

        // A result is used only while load_page is page 1 or the page right after curr_page; with
        // curr_page 2, a load-more sets load_page to 3 and passes.
        if (load_page != PAGE_FROM && load_page != curr_page + 1)
            return;

        if (code == 0) {
            try {
                List<FansObject> pageList = new ArrayList<FansObject>();

                // A null or empty data string counts as a page with no rows; it still succeeds and
                // advances curr_page.
                if (!TextUtils.isEmpty(data)) {
                    JSONArray datalis = new JSONArray(data);
                    for (int i = 0; i < datalis.length(); i++) {
                        JSONObject object = datalis.getJSONObject(i);
                        int grade = RegHelper.getJSONInt(object, "grade");
                        int gradeicon = RegHelper.getJSONInt(object, "gradeicon");
                        // grade and gradeicon decide the row's badge in getView.
                        pageList.add(new FansObject(
                                RegHelper.getJSONInt(object, "uid"),
                                RegHelper.getJSONString(object, "guanchan_number"),
                                RegHelper.getJSONString(object, "nickname"),
                                RegHelper.getJSONInt(object, "usertype"),
                                RegHelper.getJSONInt(object, "userlevel"),
                                RegHelper.getJSONString(object, "picurl"),
                                grade, gradeicon));
                    }
                }
                // A refresh replaces the list and a load-more appends. Because clearing happens
                // only after parsing, the old rows stay if the JSON fails.
                if (isRefresh) {
                    datalist.clear();
                }
                datalist.addAll(pageList);
            } catch (Exception e) {
                e.printStackTrace();
                // Parse failures become an error result, so they take the failure path below with
                // a readable message.
                code = -1;
                message = getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        // The loading indicator is closed on every path, success or failure.
        if (isRefresh) {
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }
        if (code == 0) {

            // The empty-state panel appears only when the whole accumulated list is empty, not
            // when a load-more page comes back empty.
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText("暂无内容");

            // The adapter keeps the same datalist instance, so later pages only need
            // updateListData to trigger notifyDataSetChanged.
            if (fansAdapter == null) {
                fansAdapter = new FansAdapter(this, datalist);
                listView.setAdapter(fansAdapter);
            } else {
                fansAdapter.updateListData(datalist);
            }
            // curr_page advances only on success, so a failed load-more asks for the same page
            // again next time.
            curr_page = load_page;
        } else {

            // Code 2 drops the stored user and opens LoginPage for a result; the list reloads only
            // if that result reports a registration.
            if (code == 2) {
                App appData = (App) getApplication();
                appData.setUserData(null);
                // 登录
                Intent login = new Intent(this, LoginPage.class);
                startActivityForResult(login, REQUEST_LOGIN);
            }
            doToast(message);
        }
    }


    @Override
    protected void onDestroy() {
        // Cancels any running request before the views go away, so a late response does not update
        // this finished page.
        synchronized (syncObject) {
            if (mDisposable != null)
                mDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        if (requestCode == REQUEST_LOGIN) {
            // Only REQUEST_LOGIN results are acted on; results for ATTENTION_CHILD are not handled
            // here.
            if (resultCode == RESULT_OK && data != null) {
                boolean isRegister = data.getBooleanExtra("register", false);
                if (isRegister) {
                    getFansData(true);
                }
            }
        }
    }


    class FansAdapter extends BaseAdapter {

        Context context = null;
        /**
         * Holds the activity's datalist instance passed in from onConcernResult.
         */
        List<FansObject> datalist = null;

        public FansAdapter(Context context, List<FansObject> datalist) {
            this.context = context;
            this.datalist = datalist;
        }

        public void updateListData(List<FansObject> datalist) {
            this.datalist = datalist;
            notifyDataSetChanged();
        }

        public int getCount() {
            return datalist == null ? 0 : datalist.size();
        }

        public Object getItem(int position) {
            return datalist.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_fans_anchor, null);
                viewHolder.fansImg = (ImageView) convertView.findViewById(R.id.fansImg);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.nameText);
                viewHolder.gradeFrame = (FrameLayout) convertView.findViewById(R.id.gradeFrame);
                viewHolder.gradeImage = (ImageView) convertView.findViewById(R.id.gradeImage);
                viewHolder.gradeText = (TextView) convertView.findViewById(R.id.gradeText);
                viewHolder.guanchanNum = (TextView) convertView.findViewById(R.id.guanchanNum);
                viewHolder.leavingText = (TextView) convertView.findViewById(R.id.leavingText);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final FansObject data = datalist.get(position);

            TCUtils.showCirclepicWithUrl(getApplication(), viewHolder.fansImg, data.picurl, R.drawable.head_photo_default);
            viewHolder.nameText.setText(data.nickname);
            viewHolder.guanchanNum.setText("观禅号："+data.guanchan_number);

            // Listeners are set on every bind, not only when the view is created, so a recycled
            // row acts on its current item.
            viewHolder.leavingText.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Intent messageIntent = new Intent(FansAnchorPage.this, MessageReplyPage.class);
                    messageIntent.putExtra("touid", data.uid);
                    messageIntent.putExtra("replyid", 0);
                    startActivity(messageIntent);
                }
            });

            // The badge frame shows only when the icon lookup gives a positive resource id, and
            // its image and text are set only in that case.
            viewHolder.gradeFrame.setVisibility(RegHelper.getGradeRectangle212Icon(data.gradeicon)>0?View.VISIBLE:View.GONE);
            if(RegHelper.getGradeRectangle212Icon(data.gradeicon)>0){
                viewHolder.gradeImage.setImageResource(RegHelper.getGradeRectangle212Icon(data.gradeicon));
                viewHolder.gradeText.setText(RegHelper.getGradeRectangle212Values(data.grade));
            }
            viewHolder.fansImg.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {

                    // Tapping the listed anchor's own avatar closes this list instead of opening
                    // another home page.
                    if (data.uid == serverUserId) {
                        finish();
                        return;
                    }
                    // 主播(11)与普通用户进入不同主页
                    Intent intent = new Intent(FansAnchorPage.this, data.usertype==11?HomeAnchorPage.class:HomeMemberPage.class);
                    intent.putExtra("serverUserId", data.uid);
                    startActivityForResult(intent, ATTENTION_CHILD);
                }
            });

            return convertView;
        }

        class ViewHolder {
            ImageView fansImg;
            TextView nameText;
            TextView guanchanNum;
            FrameLayout gradeFrame;// 等级框
            ImageView gradeImage;// 等级小图片
            TextView gradeText;// 等级值
            TextView leavingText;// 写信
        }
    }

    /**
     * Row model built from one object of the fansList JSON array.
     */
    class FansObject {
        int uid;
        String guanchan_number;
        String nickname;
        int usertype;
        int userlevel;
        String picurl;
        public int grade;// 等级值
        public int gradeicon;// 等级图标

        public FansObject(int uid, String guanchan_number,String nickname, int usertype, int userlevel, String picurl, int grade, int gradeicon) {
            this.uid = uid;
            this.guanchan_number = guanchan_number;
            this.nickname = nickname;
            this.usertype = usertype;
            this.userlevel = userlevel;
            this.picurl = picurl;
            this.grade = grade;
            this.gradeicon = gradeicon;
        }
    }
}
