/*
 * Shows a full-screen dialog with a paged list of entries for one charity, which it fetches by
 * POST and displays with pull-to-refresh and load-more. After construction the caller must call
 * setGoodGoldData; it stores the charity id and user, then starts a refresh. Both refresh gestures
 * go through getDetailData, which checks the network, cancels the previous request, chooses the
 * page to load and posts the request. Each reply is passed to onDetailResult under the same lock.
 * That method parses the rows, replaces or extends datalist, ends the running animation, and
 * updates the adapter, the empty-state view and curr_page.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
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

public class GoodGoldDialog extends Dialog {

    TextView appTitle = null;
    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    DetailAdapter mAdapter = null;
    List<DetailObject> datalist = null;
    int PAGE_FROM = 1;
    /**
     * Both page counters start at 0, so a load-more before any refresh also asks for page 1;
     * curr_page holds the last page that loaded successfully.
     */
    int load_page = PAGE_FROM - 1;
    int curr_page = load_page;
    int PAGE_SIZE = 10;
    String charityid = "";
    UserData userData = null;

    /**
     * Lock shared by getDetailData and both HTTP callbacks, guarding mDisposable, load_page,
     * curr_page and datalist.
     */
    Object syncObject;
    Disposable mDisposable;

    /**
     * Passes theme 0, but every constructor here applies dialogStyleLiveBottom and calls intialize
     * whatever arguments it receives.
     */
    public GoodGoldDialog(Context context) {
        this(context, 0);
    }

    protected GoodGoldDialog(Context context, boolean canCancel, DialogInterface.OnCancelListener listener) {
        super(context, R.style.dialogStyleLiveBottom);
        intialize(context);
    }

    public GoodGoldDialog(Context context, int themeId) {
        super(context, R.style.dialogStyleLiveBottom);
        intialize(context);
    }

    private void intialize(Context context) {
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_good_gold);

        // Runs after setContentView and widens the window to MATCH_PARENT in both directions, so
        // the dialog fills the screen instead of wrapping its content.
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
        attrs.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(attrs);

        datalist = new ArrayList<>();
        syncObject = new Object();

        findViewById(R.id.appBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        appTitle = findViewById(R.id.appTitle);
        refreshLayout = findViewById(R.id.freshLayout);
        listView = findViewById(R.id.listView);
        loadImage = findViewById(R.id.loadImage);
        dataLayout = findViewById(R.id.dataLayout);
        dataText = findViewById(R.id.dataText);
        networkLayout = findViewById(R.id.networkLayout);
        networkBttn = findViewById(R.id.networkBttn);

        // Pull-down reloads from the first page; pull-up asks for the page after curr_page.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getDetailData(true);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getDetailData(false);
            }
        });
        LoadingHView loadingHView = new LoadingHView(context);
        refreshLayout.setHeaderView(loadingHView);
        refreshLayout.setFloatRefresh(false);
        LoadingView loadingView = new LoadingView(context);
        refreshLayout.setBottomView(loadingView);
        // The retry button goes through startRefresh, so it reaches getDetailData(true) through
        // the onRefresh listener.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshLayout.startRefresh();
            }
        });
    }

    /**
     * Nothing loads until this is called, since charityid and userData stay empty or null before
     * then.
     */
    public void setGoodGoldData(String charityname, String charityid, UserData userData) {
        appTitle.setText(charityname);
        this.charityid = charityid;
        this.userData = userData;
        refreshLayout.startRefresh();
    }

    private void getDetailData(boolean init) {
        // When offline, the retry layout is shown and the running animation is ended, so the
        // spinner does not stay open while no request is made.
        networkLayout.setVisibility(RegHelper.isNetwork(getContext()) ? View.GONE : View.VISIBLE);
        if (!RegHelper.isNetwork(getContext())) {
            if (init)
                refreshLayout.finishRefreshing();
            else
                refreshLayout.finishLoadmore();
            return;
        }
        synchronized (syncObject) {
            //  中断之前的连接
            if (mDisposable != null)
                mDisposable.dispose();

            // 加载数据
            load_page = init ? PAGE_FROM : curr_page + 1;
            // Example: a refresh sets load_page to 1; after page 3 has loaded, a load-more sets it
            // to 4.
            JSONObject jObj = new JSONObject();
            try {
                // Without a user, empty strings are sent for userid and token.
                jObj.put("userid", userData == null ? "" : userData.getUserid());
                jObj.put("token", userData == null ? "" : userData.getToken());
                jObj.put("charityid", charityid);
                jObj.put("page", load_page);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The returned Disposable is kept so that the next call can cancel this request before
            // it starts another.
            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=Charity&a=accountDetailMy", jObj,
                    new OnHttpResultListener() {
                        @Override
                        public void onHttpSuccess(int code, String message, String response) {
                            // Each callback takes the lock, so handling a result cannot overlap
                            // with a new request updating load_page.
                            synchronized (syncObject) {
                                onDetailResult(code, message, response, init);
                            }
                        }

                        @Override
                        public void onHttpFail(int code, String message) {
                            synchronized (syncObject) {
                                onDetailResult(code, message, null, init);
                            }
                        }
                    });
        }
    }

    /**
     * response is null on failure; code 0 is treated as success and any other code as an error
     * whose message is shown.
     */
    private void onDetailResult(int code, String mesage, String response, boolean init) {
        // Ignore results that no longer match the page being loaded
        if (load_page != PAGE_FROM && load_page != (curr_page + 1))
            return;

        if (code == 0) {
            try {
                // Rows are collected in a local list, so a parse error partway through leaves
                // datalist unchanged.
                List<DetailObject> rows = new ArrayList<>();
                // An empty response gives zero rows; on a refresh this clears the list and shows
                // the empty state.
                if (!TextUtils.isEmpty(response)) {
                    JSONArray data = new JSONArray(response);
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject job = data.getJSONObject(i);
                        rows.add(new DetailObject(RegHelper.getJSONString(job, "picurl"),
                                RegHelper.getJSONString(job, "left_text"),
                                RegHelper.getJSONString(job, "right_text")));
                    }
                }
                // A refresh replaces the old rows; a load-more appends to them.
                if (init)
                    datalist.clear();
                datalist.addAll(rows);
            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure becomes an error: the network-exception text is used if response
                // was null, otherwise the JSON-exception text.
                code = -1;
                mesage = getContext().getResources().getString(response == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        // The animation that matches the request type is ended on success and on failure.
        if (init)
            refreshLayout.finishRefreshing();
        else
            refreshLayout.finishLoadmore();

        if (code == 0) {
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText("暂无善金明细");
            // The adapter is created once and holds the datalist reference; later updates pass the
            // same list and notify the ListView.
            if (mAdapter == null) {
                mAdapter = new DetailAdapter(LayoutInflater.from(getContext()), datalist);
                listView.setAdapter(mAdapter);
            } else
                mAdapter.updateData(datalist);
            // curr_page advances only on success, so a failed load-more asks for the same page
            // again next time.
            curr_page = load_page;
        } else
            Toast.makeText(getContext(), mesage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Adapter that binds each DetailObject to a row showing an avatar, a message and an amount.
     */
    class DetailAdapter extends BaseAdapter {

        LayoutInflater inflater;
        List<DetailObject> datalist;

        public DetailAdapter(LayoutInflater inflater, List<DetailObject> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }

        public void updateData(List<DetailObject> datalist) {
            this.datalist = datalist;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return datalist.size();
        }

        @Override
        public Object getItem(int i) {
            return datalist.get(i);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses the recycled row view when one is given; otherwise it inflates a new row
            // without a parent.
            if (view == null) view = inflater.inflate(R.layout.item_goodgold_detail, null);
            View lineView = view.findViewById(R.id.lineView);
            ImageView leftImage = view.findViewById(R.id.photoImage);
            TextView leftText = view.findViewById(R.id.msgText);
            TextView rightText = view.findViewById(R.id.amountText);
            // The divider is hidden above the first row only.
            lineView.setVisibility(i == 0 ? View.GONE : View.VISIBLE);
            DetailObject dObj = datalist.get(i);
            // Loads the picture URL as a circular image, with the default head photo as a
            // fallback.
            TCUtils.showCirclepicWithUrl(getContext(), leftImage, dObj.picurl, R.drawable.head_photo_default);
            leftText.setText(dObj.left_text);
            rightText.setText(dObj.right_text);
            return view;
        }
    }

    /**
     * One list row holding a picture URL and the left and right texts read from a JSON object.
     */
    class DetailObject {
        String picurl = "";
        String left_text = "";
        String right_text = "";

        public DetailObject(String url, String left_text, String right_text) {
            this.picurl = url;
            this.left_text = left_text;
            this.right_text = right_text;
        }
    }
}
