/*
 * Shows a paged list of apply entries loaded by POST, with pull-to-refresh reloading the first
 * page and load-more fetching the next one. getReceiveData builds each request and keeps its
 * Disposable, and onApplyResult parses the reply into datalist, which the activity and
 * ReceiveAdapter share as one list object. Both methods lock on syncObject, so a new request never
 * starts while a reply is being applied. A row's delete button calls deleteApply, whose reply
 * removes matching entries. Returning from the detail page with a change updates a row's apply_num
 * in place, and onDestroy disposes any pending list request.
 */
package com.tellaro.buddhas.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TempleApplyManagePage extends BaseActivity{

    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;
    ReceiveAdapter receiveAdapter = null;

    List<ApplyObject> datalist = null;

    LoadingDialog loadDialog = null;

    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    /**
     * Page numbers start at 1, and load_page and curr_page start one below that, at 0, meaning no
     * page has loaded yet.
     */
    int PAGE_FROM = 1;
    int load_page = PAGE_FROM - 1;
    int curr_page = PAGE_FROM - 1;
    int PAGE_SIZE = 10;

    /**
     * touid takes the "ancthorid" extra, or 637 when that extra is absent; temple_id is sent with
     * delete requests.
     */
    int touid = -1;
    int temple_id = -1;
    private final static int REQUEST_APPLY_DETAIL = 9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.temple_apply_manage_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        datalist = new ArrayList<>();
        loadDialog = new LoadingDialog(this);
        // Must be created before any getReceiveData call, because both that method and onDestroy
        // synchronize on it.
        syncObject = new Object();

        touid = getIntent().getIntExtra("ancthorid",637);
        // Bundle.getInt yields 0 when "templeid" is missing.
        temple_id = getIntent().getExtras().getInt("templeid");

        //返回键
        findViewById(R.id.appBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //标题
        TextView appTitle = (TextView) findViewById(R.id.appTitle);
        appTitle.setText("报名信息管理");
        refreshLayout = (TwinklingRefreshLayout)findViewById(R.id.refreshLayout);
        listView = (ListView)findViewById(R.id.listView);
        loadImage = (ImageView) findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataText = (TextView) findViewById(R.id.dataText);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getReceiveData(true);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getReceiveData(false);
            }
        });

        LoadingHView loadingHView = new LoadingHView(this);
        refreshLayout.setHeaderView(loadingHView);

        refreshLayout.setFloatRefresh(false);
        refreshLayout.startRefresh();

        LoadingView loadingView = new LoadingView(this);
        refreshLayout.setBottomView(loadingView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes datalist directly; this holds because the adapter reads the
                // same list object.
                ApplyObject apply = datalist.get(i);
                Intent intent = new Intent(TempleApplyManagePage.this,TempleApplyDetailPage.class);
                intent.putExtra("faxian_dynamic_id",apply.faxian_dynamic_id);
                intent.putExtra("apply_num",apply.apply_num);
                startActivityForResult(intent, REQUEST_APPLY_DETAIL);
            }
        });

        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getReceiveData(true);
            }
        });

        // If a refresh request is already pending, getReceiveData disposes it first, so only this
        // first-page request stays live.
        getReceiveData(true);
    }
    /**
     * Stays true until the first reply arrives, so the spinning loadImage appears only for the
     * initial load.
     */
    boolean isFirst = true;
    public void getReceiveData(final boolean refresh) {
        // When offline, the network banner is shown and the active refresh or load-more indicator
        // is finished right away, so it does not keep spinning with no request behind it.
        networkLayout.setVisibility(RegHelper.isNetwork(TempleApplyManagePage.this)?View.GONE:View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if(!RegHelper.isNetwork(TempleApplyManagePage.this)) {
            if (refresh) refreshLayout.finishRefreshing();
            else refreshLayout.finishLoadmore();
            return;
        }

        if(isFirst){
            AnimationDrawable loadAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
            loadImage.setImageDrawable(loadAnimation);
            loadImage.setVisibility(View.VISIBLE);
            loadAnimation.start();
        }

        synchronized (syncObject) {
            if (mDisposable != null) {
                mDisposable.dispose();
            }
            // Refresh always asks for page 1. Load-more asks for the page after the last
            // successful one, for example curr_page 3 gives load_page 4.
            load_page = refresh?PAGE_FROM:(curr_page+1);
            JSONObject json = new JSONObject();
            UserData ud = ((App)getApplication()).getUserData();
            try {
                // With no user data, empty strings are sent in place of the id and token.
                json.put("userid", (ud==null)?"":ud.getUserid());
                json.put("token", (ud==null)?"":ud.getToken());
                json.put("page", load_page);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The returned Disposable is kept so the next load or onDestroy can cancel this
            // request.
            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=FaxianDynamic&a=applyManage", json, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int resultCode, String resultMsg, String json) {
                    // Taking the same lock as the request setup keeps a reply from being applied
                    // while a newer request is replacing mDisposable and load_page.
                    synchronized (syncObject) {
                        onApplyResult(resultCode, resultMsg, json, refresh);
                    }
                }
                @Override
                public void onHttpFail(int resultCode,String resultMsg) {
                    synchronized (syncObject) {
                        onApplyResult(resultCode, resultMsg, null, refresh);
                    }
                }
            });
        }
    }

    /**
     * Applies a list reply: parses it on success, resets the refresh or load-more indicator, and
     * then either updates the list and the empty state or shows the error message as a toast.
     */
    public void onApplyResult(int resultCode,String resultMsg,String json,boolean refresh){
        if(isFirst){
            loadImage.setImageDrawable(null);
            loadImage.setVisibility(View.GONE);
            isFirst = false;
        }
        // Drops a reply whose load_page is neither the first page nor the page after curr_page.
        // Because curr_page only moves on success, a normal load-more reply, such as curr_page 2
        // with load_page 3, always passes.
        if(load_page != PAGE_FROM && load_page != (curr_page + 1)) {
            return;
        }
        if(resultCode == 0){
            try {
                List<ApplyObject> parsed = new ArrayList<>();
                // An empty body parses to no entries. On refresh the list is still cleared, which
                // leads to the empty-state view.
                if (!TextUtils.isEmpty(json)) {
                    JSONArray dataArray = new JSONArray(json);
                    for (int i=0; i<dataArray.length(); i++) {
                        JSONObject data = dataArray.getJSONObject(i);
                        parsed.add(new ApplyObject(RegHelper.getJSONInt(data, "faxian_dynamic_id"), RegHelper.getJSONString(data, "content"),
                                RegHelper.getJSONString(data, "cover_url"), RegHelper.getJSONString(data, "create_time_string"),
                                RegHelper.getJSONInt(data, "apply_num"), RegHelper.getJSONString(data, "tname")));
                    }
                    // Tells the refresh layout how many entries this page returned.
                    refreshLayout.finishData(dataArray.length());
                }
                // Clearing happens only after every entry has parsed, so a parse failure leaves
                // the rows already shown untouched.
                if (refresh) {
                    datalist.clear();
                }
                datalist.addAll(parsed);
            }catch (Exception e) {
                // Turning the failure into code -1 sends it down the toast path and keeps
                // curr_page unchanged. The message is network_exception when there was no body,
                // otherwise json_exception.
                resultCode = -1;
                e.printStackTrace();
                resultMsg = getResources().getString(null==json?R.string.network_exception:R.string.json_exception);
            }
        }
        //刷新组件复位
        if(refresh) {
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }
        if(resultCode == 0) {
            // The empty-state layout shows only when no entries remain after the merge.
            dataLayout.setVisibility((datalist.size() > 0) ? View.GONE : View.VISIBLE);
            dataText.setText("暂无内容");
            // The adapter is created on the first successful reply; later replies pass it the same
            // list and trigger a redraw.
            if (receiveAdapter == null) {
                receiveAdapter = new ReceiveAdapter(TempleApplyManagePage.this,datalist);
                listView.setAdapter(receiveAdapter);
            } else {
                receiveAdapter.updateListData(datalist);
            }
            // Advances only on success, so a failed load-more asks for the same page again next
            // time.
            curr_page = load_page;
        } else {
            doToast(resultMsg);
        }
    }

    /**
     * Sends a delete request with type 1 for one entry. The loading dialog stays up until
     * onDeleteApplyResult dismisses it on either outcome. In the shown code it is called only from
     * a row's delete button, so receiveAdapter already exists when the reply arrives.
     */
    public void deleteApply(final int faxian_dynamic_id,final int temple_id){
        if(!RegHelper.isNetwork(TempleApplyManagePage.this)){
            doToast(R.string.no_network);
            return;
        }
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        JSONObject json = new JSONObject();
        UserData ud = ((App)getApplication()).getUserData();
        try {
            json.put("userid", ud.getUserid());
            json.put("token", ud.getToken());
            json.put("faxian_dynamic_id", faxian_dynamic_id);
            json.put("type", 1);
            json.put("temple_id", temple_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(true, "/api.php?c=FaxianDynamic&a=deleteDynamic", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String resultMsg, String json) {
                onDeleteApplyResult(resultCode, resultMsg, json,faxian_dynamic_id);
            }
            @Override
            public void onHttpFail(int resultCode,final String resultMsg) {
                onDeleteApplyResult(resultCode, resultMsg, null,faxian_dynamic_id);
            }
        });
    }

    /**
     * The dialog is dismissed first, so it closes on both success and failure. On success, entries
     * with the deleted id are removed from the shared list, then the adapter and the empty state
     * are refreshed.
     */
    public void onDeleteApplyResult(int resultCode,String resultMsg,String json,int faxian_dynamic_id){
        loadDialog.dismiss();
        if(resultCode == 0){
            doToast(resultMsg);
            //在集合中找出已删除的报名
            for (int i = 0; i < datalist.size(); i++) {
                ApplyObject apply = datalist.get(i);
                if(faxian_dynamic_id == apply.faxian_dynamic_id){
                    datalist.remove(apply);
                }
            }
            receiveAdapter.notifyDataSetChanged();
            dataLayout.setVisibility((datalist.size() > 0) ? View.GONE : View.VISIBLE);
            dataText.setText("暂无内容");
        }else{
            doToast(resultMsg);
        }
    }

    /**
     * The detail page can return isChange together with an id and a new apply_num. Matching rows
     * are updated in place without reloading, and an absent id or count defaults to 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_APPLY_DETAIL:
                    if (data == null) {
                        return;
                    }
                    boolean isChange = data.getBooleanExtra("isChange", false);
                    if (isChange) {
                        int faxian_dynamic_id = data.getIntExtra("faxian_dynamic_id", 0);
                        int apply_num = data.getIntExtra("apply_num", 0);
                        for (ApplyObject object : datalist) {
                            if (faxian_dynamic_id == object.faxian_dynamic_id) {
                                object.apply_num = apply_num;
                            }
                        }
                        if (receiveAdapter != null) {
                            receiveAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Holds a reference to the activity's own datalist, so changes the activity makes become
     * visible after notifyDataSetChanged.
     */
    class ReceiveAdapter extends BaseAdapter {
        Context context = null;
        List<ApplyObject> datalist = null;

        public ReceiveAdapter(Context _context,List<ApplyObject> _datalist){
            this.context = _context;
            this.datalist = _datalist;
        }

        /**
         * The activity always passes the list this adapter already holds, so this call amounts to
         * a redraw.
         */
        public void updateListData(List<ApplyObject> _datalist) {
            this.datalist = _datalist;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return datalist==null?0:datalist.size();
        }

        @Override
        public Object getItem(int i) {
            return datalist.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is just the position, so ids shift when entries are removed.
            return i;
        }

        @Override
        public View getView(int i, View view, final ViewGroup viewGroup) {
            // Recycled rows reuse the ViewHolder stored in the view's tag instead of looking up
            // their child views again.
            ViewHolder viewHolder;
            if (null == view) {
                viewHolder = new ViewHolder();

                view = LayoutInflater.from(context).inflate(R.layout.item_temple_apply_manage, null);
                viewHolder.vLine = view.findViewById(R.id.vLine);
                viewHolder.imgTemplePic = (ImageView) view.findViewById(R.id.imgTemplePic);
                viewHolder.txtActivityContent = (TextView) view.findViewById(R.id.txtActivityContent);
                viewHolder.txtTempleName = (TextView) view.findViewById(R.id.txtTempleName);
                viewHolder.txtTempleTime = (TextView) view.findViewById(R.id.txtTempleTime);
                viewHolder.txtTempleCount = (TextView) view.findViewById(R.id.txtTempleCount);
                viewHolder.deleteImage = (ImageView) view.findViewById(R.id.deleteImage);

                view.setTag(viewHolder);
            } else {
                viewHolder = (TempleApplyManagePage.ReceiveAdapter.ViewHolder)view.getTag();
            }
            // Reset on every bind because a recycled row may still show the divider from the first
            // position; only position 0 shows it.
            viewHolder.vLine.setVisibility(View.GONE);
            if(i == 0){
                viewHolder.vLine.setVisibility(View.VISIBLE);
            }
            final ApplyObject concern = datalist.get(i);
            //封面图
            TCUtils.showCirclepicWithUrl(getApplication(), viewHolder.imgTemplePic, concern.cover_url, R.drawable.head_photo_default);
            viewHolder.txtTempleName.setText(concern.tname);
            viewHolder.txtTempleTime.setText(concern.create_time);
            viewHolder.txtActivityContent.setText(concern.content);
            viewHolder.txtTempleCount.setText("已报名人数:" + concern.apply_num + "人");

            // The listener is set again on each bind, so a recycled row deletes the entry it
            // currently shows, with the activity's temple_id.
            viewHolder.deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteApply(concern.faxian_dynamic_id, temple_id);

                }
            });
            return view;
        }

        class ViewHolder {
            View vLine;
            ImageView imgTemplePic;
            TextView txtActivityContent;
            TextView txtTempleName;
            TextView txtTempleTime;
            TextView txtTempleCount;
            ImageView deleteImage;
        }
    }

    /**
     * One list entry. apply_num is left mutable so onActivityResult can update it, and create_time
     * is filled from the "create_time_string" field.
     */
    class ApplyObject{
        int faxian_dynamic_id;
        String content;
        String cover_url;
        String create_time;
        int apply_num;
        String tname;

        public ApplyObject(int faxian_dynamic_id, String content, String cover_url, String create_time, int apply_num, String tname) {
            this.faxian_dynamic_id = faxian_dynamic_id;
            this.content = content;
            this.cover_url = cover_url;
            this.create_time = create_time;
            this.apply_num = apply_num;
            this.tname = tname;
        }
    }

    /**
     * syncObject is the lock shared by request setup, reply handling and onDestroy; mDisposable is
     * the only pending list request.
     */
    Object syncObject = null;
    Disposable mDisposable = null;

    @Override
    protected void onDestroy() {
        // Disposing under the lock means no reply can be mid-way through updating views when the
        // request is cancelled; delete requests are not tracked here.
        synchronized (syncObject) {
            if (mDisposable != null) {
                mDisposable.dispose();
            }
        }
        super.onDestroy();
    }

}
