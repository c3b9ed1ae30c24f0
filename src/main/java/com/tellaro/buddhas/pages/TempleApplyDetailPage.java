/*
 * Shows the paged list of sign-ups for one item, whose faxian_dynamic_id arrives in the launching
 * Intent, with pull-to-refresh, load-more, and per-row buttons to mark an entry handled or delete
 * it. onCreate reads the extras, wires the refresh layout and calls getReceiveData. getReceiveData
 * posts to the applyList endpoint, and the callback runs onApplyResult under syncObject, which
 * parses the page, merges it into datalist and refreshes ReceiveAdapter. Row buttons call
 * updateApplyStatu, whose reply goes to onUpdateSelectResult to patch datalist locally. Leaving
 * through the back button or system back returns isChange, the id and the loaded entry count as
 * the activity result.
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

/*
    报名详情
 */
public class TempleApplyDetailPage extends BaseActivity{

    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;
    ReceiveAdapter receiveAdapter = null;
    TextView txtTotalCount = null;
    List<ApplyObject> datalist = null;
    LoadingDialog loadDialog = null;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    Disposable mDisposable;//Disposable实现了RxJava中的管理请求中断功能的类
    /**
     * Lock shared by getReceiveData, its two HTTP callbacks and onDestroy, so that replacing or
     * disposing mDisposable and applying a page result never interleave.
     */
    Object syncObject;

    boolean isFirst = true;//是否是第一次加载
    /**
     * Pages are numbered from 1, and load_page and curr_page start at 0, meaning nothing is loaded
     * yet. load_page is the page asked for by the latest request, and curr_page is the last page
     * successfully merged into datalist.
     */
    int PAGE_FROM = 1;
    int load_page = PAGE_FROM-1;
    int curr_page = PAGE_FROM-1;
    int PAGE_SIZE = 10;//分页量

    /**
     * Stays -1 if the launching Intent has no such extra; it is sent unchecked as a request
     * parameter and returned in the result.
     */
    int faxian_dynamic_id = -1;
    /**
     * Only fills the title's total before any delete, after which the title shows datalist.size();
     * it is -1 when the extra is missing.
     */
    int apply_num;


    /**
     * Becomes true once any entry is deleted, so the caller can tell from the result that the list
     * changed.
     */
    boolean isChange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.temple_apply_detail_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        // Created before any request, so the back handlers, onApplyResult and the adapter can all
        // use it without a null check.
        datalist = new ArrayList<ApplyObject>();
        loadDialog = new LoadingDialog(this);

        syncObject = new Object();

        faxian_dynamic_id = getIntent().getIntExtra("faxian_dynamic_id",-1);
        apply_num = getIntent().getIntExtra("apply_num",-1);

        //返回按钮
        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent moment = new Intent();
                moment.putExtra("isChange",isChange);
                moment.putExtra("faxian_dynamic_id", faxian_dynamic_id);
                // apply_num returned here is the number of entries currently loaded, not a server
                // total.
                moment.putExtra("apply_num", datalist == null ? 0 : datalist.size());
                setResult(RESULT_OK, moment);
                finish();
            }
        });
        TextView appTitle = (TextView) findViewById(R.id.appTitle);
        appTitle.setText("报名详情");

        txtTotalCount = (TextView) findViewById(R.id.appRightText);
        txtTotalCount.setVisibility(View.VISIBLE);

        refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.refreshLayout);
        listView = (ListView) findViewById(R.id.listView);
        loadImage = (ImageView) findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataText = (TextView) findViewById(R.id.dataText);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);
        // The starting total comes from the caller, not from the server's list response.
        txtTotalCount.setText("总人数:"+apply_num+"人");
        //刷新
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
        LoadingHView headerView = new LoadingHView(this);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);
        refreshLayout.startRefresh();//默认刷新

        LoadingView footerView = new LoadingView(this);
        refreshLayout.setBottomView(footerView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                ApplyObject concern = datalist.get(position);

            }
        });

        // The retry button on the offline layout reloads from the first page.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getReceiveData(true);
            }
        });

        getReceiveData(true);//默认刷新


    }



    //获取报名列表
    public void getReceiveData(final boolean refresh) {
        // The offline layout is shown or hidden again on every load attempt, so it disappears once
        // the network comes back and the user retries.
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(this.getResources().getColor(R.color.font_base_white));

        // Offline means no request is sent, but the active refresh or load-more indicator must
        // still be closed or it would keep spinning.
        if (!RegHelper.isNetwork(this)) {
            if (refresh) refreshLayout.finishRefreshing();
            else refreshLayout.finishLoadmore();
            return;
        }

        //显示loading
        if (isFirst) {
            AnimationDrawable ad = (AnimationDrawable) (this.getResources().getDrawable(R.drawable.ic_loading));
            loadImage.setImageDrawable(ad);
            loadImage.setVisibility(View.VISIBLE);
            ad.start();
        }

        //获取数据
        synchronized(syncObject) {
            // Disposing the previous RxJava subscription stops a pending request from delivering,
            // so only the most recent call to getReceiveData can reach onApplyResult.
            if (mDisposable != null) mDisposable.dispose();

            // Refresh always asks for page 1, and load-more asks for the next page: after pages 1
            // and 2 are merged, curr_page is 2, so the request is for page 3.
            load_page = refresh ? PAGE_FROM : curr_page + 1;
            JSONObject jsonParam = new JSONObject();
            UserData userData = ((App) this.getApplication()).getUserData();
            try {
                // Without user data, empty strings are sent for userid and token rather than
                // skipping the request.
                jsonParam.put("userid", userData == null ? "" : userData.getUserid());
                jsonParam.put("token", userData == null ? "" : userData.getToken());
                jsonParam.put("faxian_dynamic_id", faxian_dynamic_id);
                jsonParam.put("page", load_page);
            } catch(Exception e) {
                e.printStackTrace();
            }
            // Success and failure both end in onApplyResult under the same lock; failure passes
            // null data, and refresh is carried along so the right indicator is closed.
            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=FaxianDynamic&a=applyList", jsonParam, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int code, String message, String data) {
                    synchronized (syncObject) {
                        TempleApplyDetailPage.this.onApplyResult(code, message, data, refresh);
                    }
                }

                @Override
                public void onHttpFail(int code, String message) {
                    synchronized (syncObject) {
                        TempleApplyDetailPage.this.onApplyResult(code, message, null, refresh);
                    }
                }
            });
        }
    }

    //报名列表结果
    public void onApplyResult(int result, String resultMessage, String data, final boolean refresh) {
        // The first-load animation is removed on any outcome, before the stale-response check
        // below.
        if (isFirst) {
            loadImage.setImageDrawable(null);
            loadImage.setVisibility(View.GONE);
            isFirst = false;
        }

        // Drops a response that is neither page 1 nor the page after curr_page. For example, once
        // page 3 is merged, curr_page and load_page are both 3, so a second delivery for page 3
        // fails both tests and is ignored.
        if (load_page != PAGE_FROM && load_page != curr_page + 1) return;

        if (result == 0) {
            try {
                // Entries go into a separate list first, so a JSON error part-way through leaves
                // datalist untouched.
                List<ApplyObject> parsed = new ArrayList<ApplyObject>();
                // Empty data yields no entries and skips finishData, yet a refresh still clears
                // datalist below, so the empty placeholder appears.
                if (!TextUtils.isEmpty(data)) {
                    JSONArray array = new JSONArray(data);
                    for(int i=0; i<array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        parsed.add(new ApplyObject(RegHelper.getJSONInt(jsonObject, "id"),
                                RegHelper.getJSONString(jsonObject, "nickname"),
                                RegHelper.getJSONString(jsonObject, "picurl"),
                                RegHelper.getJSONInt(jsonObject, "auth_type"),
                                RegHelper.getJSONString(jsonObject, "apply_name"),
                                RegHelper.getJSONString(jsonObject, "apply_phone"),
                                RegHelper.getJSONInt(jsonObject, "status")));
                    }

                    // The refresh layout is told how many entries this page held.
                    refreshLayout.finishData(array.length());

                }
                // Refresh replaces the whole list, while load-more appends the new page after the
                // existing entries.
                if (refresh) datalist.clear();
                datalist.addAll(parsed);

            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure is turned into a failed result, so the message below is shown as
                // a toast instead of the list being updated.
                result = -1;
                resultMessage = this.getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        // The indicator is closed whatever the result, to match the gesture that started this
        // load.
        if (refresh) refreshLayout.finishRefreshing();
        else refreshLayout.finishLoadmore();
        if (result == 0) {
            // The "no content" placeholder shows exactly when the merged list is empty.
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText("暂无内容");
            // The adapter is created on the first successful load. Later loads hand it the same
            // list instance and notify it.
            if (receiveAdapter == null) {
                receiveAdapter = new ReceiveAdapter(this, datalist);
                listView.setAdapter(receiveAdapter);
            } else receiveAdapter.updateListData(datalist);
            // curr_page moves forward only on success, so after a failed load-more the next
            // pull-up asks for the same page again.
            curr_page = load_page;
        }
        else doToast(resultMessage);
    }


    //更新报名状态（处理或删除）
    public void updateApplyStatu(final int apply_id,final int type) {
        // Offline, only a toast is shown, and no dialog or request is started.
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        JSONObject jsonParam = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            jsonParam.put("userid", userData.getUserid());
            jsonParam.put("token", userData.getToken());
            jsonParam.put("faxian_dynamic_id", faxian_dynamic_id);
            jsonParam.put("apply_id", apply_id);
            jsonParam.put("type", type);
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Both callbacks pass apply_id and type along, so the reply handler can find and patch the
        // matching row.
        HttpRequest.getInstance().executePost(true, "/api.php?c=FaxianDynamic&a=editApply", jsonParam, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int result, String resultMessage, String data) {
                onUpdateSelectResult(result, resultMessage, data, apply_id,type);
            }

            @Override
            public void onHttpFail(int result, String resultMessage) {
                onUpdateSelectResult(result, resultMessage, null,apply_id,type);
            }
        });
    }

    //更新报名状态结果
    public void onUpdateSelectResult(int result, String resultMessage, String data, int apply_id,int type) {
        // The "submitting" dialog is closed on both success and failure.
        loadDialog.dismiss();
        if (result == 0) {
            doToast(resultMessage);
            //本地更新报名状态
            for (int i = 0; i < datalist.size(); i++){
                ApplyObject object = datalist.get(i);
                if (apply_id == object.id){
                    switch (type){
                        case 0://处理
                            object.status = 1;
                            break;
                        case 1://删除
                            isChange = true;
                            datalist.remove(object);
                            break;
                    }
                }
            }
            // receiveAdapter exists here, because the row buttons that start this request are only
            // drawn after the first successful load created it.
            receiveAdapter.notifyDataSetChanged();
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            // After any successful edit, the title shows the local list size instead of the count
            // passed in by the caller.
            txtTotalCount.setText("总人数:"+datalist.size()+"人");
            dataText.setText("暂无内容");

        }else doToast(resultMessage);
    }

    @Override
    public void onBackPressed() {
        Intent moment = new Intent();
        moment.putExtra("isChange",isChange);
        moment.putExtra("faxian_dynamic_id",faxian_dynamic_id);
        moment.putExtra("apply_num", datalist == null ? 0 : datalist.size());
        setResult(RESULT_OK,moment);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending list request under the lock, so that after destruction onApplyResult
        // cannot run against views that are going away.
        synchronized (syncObject) {
            if (mDisposable != null) mDisposable.dispose();
        }
        super.onDestroy();
    }


    //报名列表适配器
    class ReceiveAdapter extends BaseAdapter{

        Context context = null;
        List<ApplyObject> datalist = null;

        public ReceiveAdapter(Context context, List<ApplyObject> datalist) {
            this.context = context;
            this.datalist = datalist;
        }

        public void updateListData(List<ApplyObject> datalist) {
            this.datalist = datalist;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() { return datalist == null ? 0 : datalist.size(); }

        @Override
        public Object getItem(int position) { return datalist.get(position); }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_temple_apply_detail, null);
                holder.imgUserAvatar = (ImageView) convertView.findViewById(R.id.imgUserAvatar);
                holder.gradeImage = (ImageView) convertView.findViewById(R.id.gradeImage);
                holder.txtUserName = (TextView) convertView.findViewById(R.id.txtUserName);
                holder.txtUserRealName = (TextView) convertView.findViewById(R.id.txtUserRealName);
                holder.txtUserPhone = (TextView) convertView.findViewById(R.id.txtUserPhone);
                holder.txtDealWith = (TextView) convertView.findViewById(R.id.txtDealWith);
                holder.txtDelete = (TextView) convertView.findViewById(R.id.txtDelete);
                convertView.setTag(holder);
            }
            else holder = (ViewHolder) convertView.getTag();

            final ApplyObject concern = datalist.get(position);

            TCUtils.showCirclepicWithUrl(TempleApplyDetailPage.this.getApplication(), holder.imgUserAvatar, concern.picurl, R.drawable.head_photo_default);
            holder.txtUserName.setText(concern.nickname);
            holder.txtUserPhone.setText(concern.apply_phone);
            holder.txtUserRealName.setText(concern.apply_name);

            // An unhandled entry shows a red, clickable "handle" action; a handled entry is greyed
            // and setClickable(false) is called on it.
            switch (concern.status){
                case 0://未处理
                    holder.txtDealWith.setTextColor(TempleApplyDetailPage.this.getResources().getColor(R.color.colorff525d));
                    holder.txtDealWith.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            updateApplyStatu(concern.id,0);
                        }
                    });
                    break;
                case 1://已处理
                    holder.txtDealWith.setTextColor(TempleApplyDetailPage.this.getResources().getColor(R.color.font_hint_gray));
                    holder.txtDealWith.setClickable(false);
                    break;
            }

            // Delete is offered on every row, whatever its status.
            holder.txtDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateApplyStatu(concern.id,1);
                }
            });


            // auth_type 0 hides the badge, 1 shows the master badge, and any other value shows the
            // real-name badge.
            holder.gradeImage.setVisibility(concern.auth_type == 0 ? View.GONE : View.VISIBLE);
            holder.gradeImage.setImageResource(concern.auth_type == 1 ? R.drawable.member_auth_master : R.drawable.member_auth_realname);

            return convertView;
        }

        class ViewHolder{
            ImageView imgUserAvatar,gradeImage;//用户头像  认证标志
            TextView txtUserName,txtUserRealName,txtUserPhone;//昵称  真实姓名  联系方式
            TextView txtDealWith,txtDelete;//处理  删除
        }

    }

    //报名对象
    class ApplyObject{
        int id,auth_type,status;//报名id 认证标志 是否处理
        String nickname,picurl,apply_name,apply_phone;//昵称 用户头像 真实姓名  联系方式
        public ApplyObject(int id, String nickname, String picurl, int auth_type, String apply_name, String apply_phone, int status){
            this.id = id;
            this.nickname = nickname;
            this.picurl = picurl;
            this.auth_type = auth_type;
            this.apply_name = apply_name;
            this.apply_phone = apply_phone;
            this.status = status;
        }
    }


}
