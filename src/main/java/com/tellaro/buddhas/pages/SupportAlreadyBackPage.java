/*
 * Shows the signed-in user's completed offerings as a paged list loaded from the server.
 * Pull-to-refresh, load-more and the network retry button all call getReceiveData, whose HTTP
 * callback passes the response to onConcernResult, which fills datalist and hands it to
 * ReceiveAdapter. Tapping a row opens the detail page, and tapping a row's delete icon calls
 * setClearData, whose result goes to onClearResult to drop the matching entries. syncObject guards
 * the in-flight list request and the page counters across the request, its callbacks and
 * onDestroy, and each new list request disposes the one before it.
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

/** 已回向-供养 */
public class SupportAlreadyBackPage extends BaseActivity {
    /**
     * Pull layout whose refresh and load-more gestures call getReceiveData; each request must end
     * with finishRefreshing or finishLoadmore so the indicator stops.
     */
    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;
    ReceiveAdapter receiveAdapter = null;
    /**
     * Backing list, shared by reference with ReceiveAdapter: a refresh replaces its contents,
     * load-more appends to it, and onClearResult removes from it.
     */
    List<SupportObject> datalist = null;

    /**
     * REQUEST_LOGIN is the request code used when an expired session sends the user to the login
     * page.
     */
    private static final int REQUEST_LOGIN = 1,
            ATTENTION_CHILD = 2;

    LoadingDialog loadDialog = null;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;


    /**
     * Lock held while mDisposable and the page counters are read or changed in getReceiveData, in
     * the HTTP callbacks and in onDestroy.
     */
    Object syncObject;
    /**
     * Handle of the list request in flight, disposed before a new one starts and when the page is
     * destroyed.
     */
    Disposable mDisposable;
    /**
     * Stays true until the first list response, success or failure, so the loading animation is
     * shown only before that response.
     */
    boolean isFirst = true;
    /**
     * Pages are numbered from PAGE_FROM; load_page is the page last requested and curr_page the
     * last page loaded successfully. Both start at 0, meaning nothing is loaded, so after page 1
     * loads, load-more asks for page 2.
     */
    int PAGE_FROM = 1;
    int load_page = PAGE_FROM - 1,
            curr_page = PAGE_FROM - 1,
            PAGE_SIZE = 10;
    int touid = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support_already_back_page);
        RegHelper.setStatuBarPage(this, this.findViewById(R.id.statusBarView));

        // 全局初始化
        datalist = new ArrayList<>();
        // syncObject must be created before the getReceiveData call at the end of onCreate, which
        // locks on it.
        loadDialog = new LoadingDialog(this);
        syncObject = new Object();

        // 返回
        ((ImageView)
                this.findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SupportAlreadyBackPage.this.finish();
            }
        });
        // 标题
        ((TextView)
                this.findViewById(R.id.appTitle)).setText("已完成");

        refreshLayout = (TwinklingRefreshLayout)
                this.findViewById(R.id.refreshLayout);
        listView = (ListView)
                this.findViewById(R.id.listView);
        loadImage = (ImageView)
                this.findViewById(R.id.loadImage);
        dataLayout = (LinearLayout)
                this.findViewById(R.id.dataLayout);
        dataText = (TextView)
                this.findViewById(R.id.dataText);
        networkLayout = (LinearLayout)
                this.findViewById(R.id.networkLayout);
        networkBttn = (TextView)
                this.findViewById(R.id.networkBttn);


        // A pull-down reloads from the first page, and a pull-up asks for the page after
        // curr_page.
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
        LoadingView bottomView = new LoadingView(this);
        refreshLayout.setBottomView(bottomView);


        // 列表
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is used directly as a datalist index; no header views are added
                // to this ListView.
                SupportObject concern = datalist.get(position);

                // The detail page gets the record id, its is_huixiang value and complete=true.
                Intent intent = new Intent(SupportAlreadyBackPage.this, SupportToBackDetailPage.class);
                intent.putExtra("id", concern.id);
                intent.putExtra("is_huixiang", concern.is_huixiang);
                intent.putExtra("complete", true);
                startActivity(intent);
            }
        });
        // Retry from the no-network panel always reloads from the first page.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getReceiveData(true);
            }
        });


        // 加载数据
        getReceiveData(true);
    }

    /**
     * Asks for one page: refresh=true requests PAGE_FROM and later replaces the list, false
     * requests curr_page+1 and later appends to it.
     */
    public void getReceiveData(final boolean refresh) {
        // The no-network panel is shown exactly when there is no connection, and the function then
        // only stops the pull indicator before returning.
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(this)) {
            if (refresh) refreshLayout.finishRefreshing();
            else refreshLayout.finishLoadmore();
            return;
        }
        // 入场动画
        if (isFirst) {
            AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
            loadImage.setImageDrawable(animationDrawable);
            loadImage.setVisibility(View.VISIBLE);
            animationDrawable.start();
        }


        // 网络请求
        synchronized (syncObject) {
            // Disposing the earlier request means a refresh started during a load-more replaces
            // it, so only the newest request can reach onConcernResult.
            if (mDisposable != null) mDisposable.dispose();
            // With curr_page=2, a load-more sets load_page=3, while a refresh always sets it to 1.
            load_page = (refresh ? PAGE_FROM : curr_page + 1);

            JSONObject jsonObject = new JSONObject();
            UserData userData = ((App) getApplication()).getUserData();
            try {
                // With no stored user, empty strings are sent for userid and token.
                jsonObject.put("userid", userData == null ? "" : userData.getUserid());
                jsonObject.put("token", userData == null ? "" : userData.getToken());
                jsonObject.put("pagetab", 3);
                jsonObject.put("page", load_page);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Both callbacks take syncObject, so a response cannot be handled while another
            // request is being set up.
            mDisposable = HttpRequest.getInstance().executePost(
                    true, "/api.php?c=Faxian&a=myGongyang", jsonObject, new OnHttpResultListener() {
                        @Override
                        public void onHttpSuccess(int responseCode, String responseMsg, String responseData) {
                            synchronized (syncObject) {
                                onConcernResult(responseCode, responseMsg, responseData, refresh);
                            }
                        }

                        @Override
                        public void onHttpFail(int responseCode, String responseMsg) {
                            synchronized (syncObject) {
                                onConcernResult(responseCode, responseMsg, null, refresh);
                            }
                        }
                    });
        }
    }

    /**
     * Handles a list response. On code 0 it parses a JSON array into SupportObject items and
     * merges them into datalist, then updates the empty panel and the adapter. On failure it shows
     * a toast, and on code 2 it also clears the stored user and opens the login page.
     */
    public void onConcernResult(int responseCode, String responseMsg, String responseData, boolean refresh) {
        if (isFirst) {
            // 初始化动画
            loadImage.setImageDrawable(null);
            loadImage.setVisibility(View.GONE);
            isFirst = false;
        }
        // Ignores a response unless load_page is the first page or the page after curr_page; with
        // curr_page=3, a response for page 3 is dropped, while one for page 1 or 4 goes on.
        if (load_page != PAGE_FROM &&
                load_page != curr_page + 1) return;
        // 获取数据
        if (responseCode == 0) try {
            // Items are parsed into a separate list first, so a JSON error part way through leaves
            // datalist untouched.
            List<SupportObject> parsed = new ArrayList<>();
            // An empty body adds nothing and skips finishData, but a refresh still clears the
            // list, so the empty panel then appears.
            if (!TextUtils.isEmpty(responseData)) {
                JSONArray jsonArray = new JSONArray(responseData);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    SupportObject concern = new SupportObject(RegHelper.getJSONInt(jsonObject, "id"),
                            RegHelper.getJSONInt(jsonObject, "temple_id"), RegHelper.getJSONInt(jsonObject, "gongpin_id"),
                            RegHelper.getJSONInt(jsonObject, "is_huixiang"), RegHelper.getJSONString(jsonObject, "price"),
                            RegHelper.getJSONString(jsonObject, "title"), RegHelper.getJSONString(jsonObject, "qiyan"),
                            RegHelper.getJSONString(jsonObject, "status"), RegHelper.getJSONString(jsonObject, "addtime"),
                            RegHelper.getJSONString(jsonObject, "name"), RegHelper.getJSONString(jsonObject, "cover_url"),
                            RegHelper.getJSONString(jsonObject, "address"), RegHelper.getJSONString(jsonObject, "status_format"),
                            RegHelper.getJSONString(jsonObject, "danwei"));
                    parsed.add(concern);
                }

                // Passes the number of items on this page to the refresh layout.
                refreshLayout.finishData(jsonArray.length());
            }
            if (refresh) {
                datalist.clear();
            }
            datalist.addAll(parsed);
        } catch (Exception e) {
            e.printStackTrace();
            // A parse failure turns into code -1; the message is network_exception when
            // responseData is null, as on the onHttpFail path, and json_exception otherwise.
            responseCode = -1;
            responseMsg = getResources().getString(responseData == null ?
                    R.string.network_exception : R.string.json_exception);
        }
        // 关闭下拉
        if (refresh) {
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }
        // The adapter is built once and reused afterwards; the empty-content panel shows only when
        // datalist has no items.
        if (responseCode == 0) {
            dataLayout.setVisibility(datalist.size() > 0 ?
                    View.GONE : View.VISIBLE);
            dataText.setText("暂无内容");
            if (receiveAdapter == null) {
                receiveAdapter = new ReceiveAdapter(this, datalist);
                listView.setAdapter(receiveAdapter);
            } else {
                receiveAdapter.updateListData(datalist);
            }
            // curr_page advances only on success, so a failed load-more asks for the same page
            // again next time.
            curr_page = load_page;
        } else {
            // Code 2 clears the stored user and opens the login page with REQUEST_LOGIN.
            if (responseCode == 2) {
                // 登录过期
                ((App) getApplication()).setUserData(null);
                Intent intent = new Intent(SupportAlreadyBackPage.this,
                        LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
            doToast(responseMsg);
        }
    }

    /**
     * Asks the server to delete the record with this id. Without network it only shows a toast;
     * otherwise the loading dialog stays up until onClearResult dismisses it.
     */
    public void setClearData(final int id) {
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.show();


        // 网络请求
        JSONObject jsonObject = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            jsonObject.put("userid", userData == null ? "" : userData.getUserid());
            jsonObject.put("token", userData == null ? "" : userData.getToken());
            jsonObject.put("id", id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(
                true, "/api.php?c=Faxian&a=myGongyangDel", jsonObject, new OnHttpResultListener() {
                    @Override
                    public void onHttpSuccess(int responseCode, String responseMsg, String responseData) {
                        onClearResult(responseCode, responseMsg, responseData, id);
                    }

                    @Override
                    public void onHttpFail(int responseCode, String responseMsg) {
                        onClearResult(responseCode, responseMsg, null, id);
                    }
                });
    }

    /**
     * Dismisses the dialog whatever the outcome, and on code 0 removes the matching records
     * locally instead of reloading the list.
     */
    public void onClearResult(int responseCode, String responseMsg, String responseData, int id) {
        loadDialog.dismiss();

        if (responseCode == 0) {
            // datalist is the same list object the adapter holds, so removing from it and then
            // calling notifyDataSetChanged updates the visible rows.
            for (int i = 0; i < datalist.size(); i++) {
                SupportObject concern = datalist.get(i);
                if (concern.id == id) {
                    datalist.remove(concern);
                }
            }
            // receiveAdapter exists at this point, because the delete icon is found only in rows
            // that the adapter has built.
            receiveAdapter.notifyDataSetChanged();
            dataLayout.setVisibility(datalist.size() > 0 ?
                    View.GONE : View.VISIBLE);
            dataText.setText("暂无内容");
            // 成功
            doToast(responseMsg);
        } else {
            doToast(responseMsg);
        }
    }

    @Override
    protected void onDestroy() {
        // Disposes the pending list request under the lock, so no callback is started through
        // syncObject for a page being torn down.
        synchronized (syncObject) {
            if (mDisposable != null) mDisposable.dispose();
        }
        super.onDestroy();
    }

    // 已回向-供养列表
    class SupportObject {
        int id;
        int is_huixiang,
                temple_id,
                gongpin_id;
        String price,
                title,
                qiyan,
                status,
                addtime,
                name,
                cover_url,
                address,
                status_format,
                danwei;


        /**
         * The argument order (id, temple_id, gongpin_id, is_huixiang, then the strings) differs
         * from the field order, and the call in onConcernResult follows this order.
         */
        public SupportObject(int id, int temple_id, int gongpin_id, int is_huixiang,
                             String price, String title, String qiyan, String status,
                             String addtime, String name, String cover_url, String address,
                             String status_format, String danwei) {
            this.id = id;
            this.temple_id = temple_id;
            this.gongpin_id = gongpin_id;
            this.is_huixiang = is_huixiang;
            this.price = price;
            this.qiyan = qiyan;
            this.title = title;
            this.status = status;
            this.addtime = addtime;
            this.name = name;
            this.cover_url = cover_url;
            this.address = address;
            this.status_format = status_format;
            this.danwei = danwei;
        }
    }

    /**
     * Binds datalist to rows of the item_support_already_back layout, and each row's delete icon
     * calls setClearData.
     */
    class ReceiveAdapter extends BaseAdapter {
        Context context = null;
        List<SupportObject> datalist = null;

        public ReceiveAdapter(Context context, List<SupportObject> datalist) {
            this.context = context;
            this.datalist = datalist;
        }

        /**
         * Replaces the held list and redraws; onConcernResult passes the same datalist each time,
         * so the reference does not actually change.
         */
        public void updateListData(List<SupportObject> datalist) {
            this.datalist = datalist;
            this.notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            // A null list is shown as zero rows.
            return datalist == null ? 0 : datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the row id; click handling reads datalist by position, not by
            // this id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated once and their child views cached in a ViewHolder tag, and
            // recycled rows reuse that holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_support_already_back, null);
                holder.vLine = (View) convertView.findViewById(R.id.vLine);
                holder.txtTempleStatus = (TextView) convertView.findViewById(R.id.txtTempleStatus);
                holder.txtTributeContent = (TextView) convertView.findViewById(R.id.txtTributeContent);
                holder.txtTributePrice = (TextView) convertView.findViewById(R.id.txtTributePrice);
                holder.txtTributeName = (TextView) convertView.findViewById(R.id.txtTributeName);
                holder.txtSupportTime = (TextView) convertView.findViewById(R.id.txtSupportTime);
                holder.txtTributeCount = (TextView) convertView.findViewById(R.id.txtTributeCount);
                holder.deleteImage = (ImageView) convertView.findViewById(R.id.deleteImage);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The view is hidden first because a recycled row may come from position 0, where it
            // was made visible.
            holder.vLine.setVisibility(View.GONE);
            if (position == 0) {
                holder.vLine.setVisibility(View.VISIBLE);
            }

            final SupportObject concern = datalist.get(position);
            holder.txtTributeContent.setText(concern.qiyan);
            holder.txtTempleStatus.setText(concern.status_format);
            // The price string is shown with a currency label appended.
            holder.txtTributePrice.setText(concern.price + "福币");
            holder.txtTributeName.setText(concern.title);
            holder.txtSupportTime.setText(concern.addtime);
            holder.txtTributeCount.setText(concern.danwei);
            // The listener is set again on every bind, so a recycled row deletes its current item
            // and not the one it showed before.
            holder.deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setClearData(concern.id);
                }
            });


            return convertView;
        }

        /**
         * Child views of one row, stored as the row's tag so getView does not look them up again
         * on reuse.
         */
        class ViewHolder {
            View vLine;
            TextView txtTempleStatus;
            TextView txtTributeContent;
            TextView txtTributePrice;
            TextView txtTributeName;
            TextView txtSupportTime;
            TextView txtTributeCount;
            ImageView deleteImage;
        }

    }
}
