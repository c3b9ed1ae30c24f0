/*
 * Lets the user choose which offering goods are in use: a common set when no "daydate" extra is
 * passed, or the set for one day when it is. onCreate reads the extra, wires the views and calls
 * getReceiveData, which posts to the gongpinSet API; onConcernResult then parses the JSON array
 * into datalist and binds it to ReceiveAdapter. Tapping a row flips isuseing on every entry with
 * that gongpin_id. Save joins the selected ids, posts them to gongpinSetSubmit and, on success,
 * finishes with RESULT_OK and isChange=true. The load request is held in mDisposable under the
 * syncObject lock, so a new load or onDestroy disposes the previous one.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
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
import com.tellaro.buddhas.tools.TabPagesMenu;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TributeParameterGoodsPage extends BaseActivity
{
    TwinklingRefreshLayout refreshLayout = null;
    ListView listView=null;
    ReceiveAdapter receiveAdapter = null;
    List<TributeObject> datalist = null;
    LoadingDialog loadDialog = null;
    /**
     * Lock shared by getReceiveData, its callbacks and onDestroy, so setting up, handling and
     * disposing the load request never interleave.
     */
    Object syncObject;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;
    /**
     * True until the first load result arrives: only that first load shows the animated loadImage,
     * and later loads rely on the pull-to-refresh header.
     */
    boolean isFirst = true;
    /**
     * Handle for the latest load request, disposed before another load starts and again in
     * onDestroy.
     */
    Disposable mDisposable;
    /**
     * The "daydate" extra; when missing or empty the page uses the common-goods title and sends ""
     * to both APIs.
     */
    String daydate;
    /**
     * Set only after a successful save and returned to the caller as the "isChange" extra.
     */
    boolean isChange;
    List<TabPagesMenu> menulist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tribute_parameter_goods_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        // Read before initView because the title text depends on it.
        daydate = getIntent().getStringExtra("daydate");
        this.initView();
        // Must run after initView, since getReceiveData uses networkLayout, refreshLayout,
        // loadImage and syncObject, which initView assigns.
        this.getReceiveData();
    }

    public void initView(){
        datalist = new ArrayList<TributeObject>();
        loadDialog = new LoadingDialog(this);
        ((TextView)findViewById(R.id.appTitle)).setText(TextUtils.isEmpty(daydate) ? "常用供品设置" : "设置供品");
        TextView saveText = (TextView) findViewById(R.id.appRightText);
        saveText.setVisibility(View.VISIBLE);
        saveText.setTextColor(getResources().getColor(R.color.font_high_black));
        saveText.setText("保存");
        // Created here, before the first getReceiveData call synchronizes on it.
        syncObject = new Object();
        ((ImageView)findViewById(R.id.appBack)).setOnClickListener(onClickListener);
        saveText.setOnClickListener(onClickListener);
        refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.refreshLayout);
        listView = (ListView) findViewById(R.id.listView);
        loadImage = (ImageView) findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataText = (TextView) findViewById(R.id.dataText);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);
        LoadingHView headerView = new LoadingHView(this);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);
        LoadingView loadingView = new LoadingView(this);
        refreshLayout.setBottomView(loadingView);
        // Only pull-down refresh is enabled, because the whole list arrives in one response.
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                getReceiveData();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every entry with the same gongpin_id is flipped together: 1 becomes 0 and any
                // other value becomes 1. For example, two rows with id 3 and isuseing 1 both
                // become 0.
                TributeObject currentObject = datalist.get(position);
                for(TributeObject object : datalist){
                    if(currentObject.gongpin_id == object.gongpin_id){
                        object.isuseing = (object.isuseing == 1 ? 0 : 1);
                    }
                }
                // The adapter holds this same datalist object, so a redraw is enough to show the
                // new selection.
                receiveAdapter.notifyDataSetChanged();
            }
        });
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getReceiveData();
            }
        });
    }

    /**获取供品数据*/
    public void getReceiveData()
    {
        // When offline, networkLayout with its retry button is shown and any running pull refresh
        // is ended, so the header does not keep spinning.
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if(!RegHelper.isNetwork(this)) {
            refreshLayout.finishRefreshing();
            return;
        }
        // Only the first load shows the centered animation; onConcernResult hides it and clears
        // isFirst.
        if(isFirst){
            AnimationDrawable mAn = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
            loadImage.setImageDrawable(mAn);
            loadImage.setVisibility(View.VISIBLE);
            mAn.start();
        }
        synchronized (syncObject) {
            // Any earlier load still running is disposed before a new one is started.
            if (mDisposable != null) {
                mDisposable.dispose();
            }
            JSONObject param = new JSONObject();
            App app = (App) getApplication();
            UserData userData = app.getUserData();
            try {
                // Missing user data sends empty strings instead of stopping the request.
                param.put("userid", userData == null ? "" : userData.getUserid());
                param.put("token", userData == null ? "" : userData.getToken());
                param.put("daydate", TextUtils.isEmpty(daydate) ? "" : daydate);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=Faxian&a=gongpinSet", param, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int resultCode, String resultMsg, String resultData) {
                    // Result handling takes the same lock, so it cannot overlap a new request
                    // being set up or onDestroy disposing it.
                    synchronized (syncObject) {
                        onConcernResult(resultCode, resultMsg, resultData);
                    }
                }

                @Override
                public void onHttpFail(int resultCode, String resultMsg) {
                    synchronized (syncObject) {
                        onConcernResult(resultCode, resultMsg, null);
                    }
                }
            });
        }
    }

    /**处理获取结果*/
    public void onConcernResult(int resultCode, String resultMsg, String resultData){
        // The first-load animation is hidden on success and failure alike.
        if(isFirst){
            loadImage.setImageDrawable(null);
            loadImage.setVisibility(View.GONE);
            isFirst = false;
        }
        if(resultCode == 0){
            try{
                // Cleared first, so a refresh replaces the rows instead of appending to them; on
                // an error code the old rows stay.
                datalist.clear();
                if(!TextUtils.isEmpty(resultData)) {
                    JSONArray jsonArray = new JSONArray(resultData);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        int gongpin_id = RegHelper.getJSONInt(object,"gongpin_id");
                        String name = RegHelper.getJSONString(object,"name");
                        int isuseing = RegHelper.getJSONInt(object,"isuseing");
                        datalist.add(new TributeObject(gongpin_id,name, isuseing));
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                // A parse failure joins the error path: resultData of null gives
                // network_exception, any other text gives json_exception.
                resultCode = -1;
                resultMsg = getResources().getString(resultData == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        // Ends the pull-refresh header whatever the outcome.
        refreshLayout.finishRefreshing();
        if(resultCode == 0){
            // The "no content" layout shows only when a successful load returns zero items.
            dataLayout.setVisibility(datalist.size() <= 0 ? View.VISIBLE : View.GONE);
            dataText.setText("暂无内容");
            // The adapter is created on the first successful load; later loads hand the same list
            // back and redraw.
            if(receiveAdapter == null){
                receiveAdapter = new ReceiveAdapter(this, datalist);
                listView.setAdapter(receiveAdapter);
            }else{
                receiveAdapter.updateListData(datalist);
            }
        }else{
            doToast(resultMsg);
        }
    }

    /**获取设置数据*/
    public String getSaveTributeData() throws JSONException {
        // Joins the ids of entries with isuseing 1. For example, ids 4 and 7 selected give "4,7",
        // and none selected gives "". An id that appears in two selected rows is written twice.
        StringBuffer sb = new StringBuffer();
        for(TributeObject object : datalist){
            if(object.isuseing == 1){
                sb.append(object.gongpin_id+",");
            }
        }
        // Drops the trailing comma added after the last id.
        return sb.length() > 0 ? sb.substring(0,sb.length()-1) : "";
    }

    /**保存*/
    public void saveTributeData() {
        if(!RegHelper.isNetwork(this)){
            doToast(R.string.no_network);
            return;
        }
        // The dialog stays up until onSaveResult dismisses it on either outcome.
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        JSONObject param = new JSONObject();
        App app = (App) getApplication();
        UserData userData = app.getUserData();
        try{
            param.put("userid", userData.getUserid());
            param.put("token", userData.getToken());
            param.put("gongpin_ids", getSaveTributeData());
            param.put("daydate", TextUtils.isEmpty(daydate) ? "" : daydate);
        }catch (Exception e){
            e.printStackTrace();
        }
        // This request is not stored in mDisposable, so onDestroy does not dispose it.
        HttpRequest.getInstance().executePost(true, "/api.php?c=Faxian&a=gongpinSetSubmit",
                param, new OnHttpResultListener() {
                    @Override
                    public void onHttpSuccess(int resultCode, String resultMsg, String resultData) {
                        onSaveResult(resultCode, resultMsg, resultData);
                    }

                    @Override
                    public void onHttpFail(int resultCode, String resultMsg) {
                        onSaveResult(resultCode, resultMsg, null);
                    }
                });
    }

    /**处理保存结果*/
    public void onSaveResult(int resultCode, String resultMsg, String resultData){
        loadDialog.dismiss();
        if (resultCode == 0) {
            doToast("设置成功");
            isChange = true;
            // TributeParameterPage reads this "isChange" extra in onActivityResult and reloads its
            // month when it is true.
            setResult(Activity.RESULT_OK, new Intent().putExtra("isChange", isChange));
            finish();
        }else{
            doToast(resultMsg);
        }
    }

    @Override
    protected void onDestroy() {
        synchronized (syncObject) {
            if (mDisposable != null) {
                mDisposable.dispose();
            }
        }
        super.onDestroy();
    }

    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.appBack:{
                    finish();
                    break;
                }
                case R.id.appRightText:{
                    saveTributeData();
                    break;
                }
            }
        }
    };

    /**数据适配*/
    class ReceiveAdapter extends BaseAdapter
    {
        Context context = null;
        List<TributeObject> datalist = null;

        /**
         * Keeps a reference to the caller's list, so changes made to it show up after
         * notifyDataSetChanged.
         */
        public ReceiveAdapter(Context context,List<TributeObject> datalist){
            this.context = context;
            this.datalist = datalist;
        }

        /**
         * Swaps in the given list and redraws; the page passes its own datalist, so the reference
         * stays the same.
         */
        public void updateListData(List<TributeObject> datalist) {
            this.datalist = datalist;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list shows zero rows.
            return datalist == null ? 0 :datalist.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;
            // A recycled row reuses the ViewHolder stored in its tag instead of looking up its
            // views again.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.item_tribute_parameter_goods,null);
                vh.vContent = convertView.findViewById(R.id.vContent);
                vh.selectImage = (ImageView)convertView.findViewById(R.id.selectImage);
                vh.txtTributeName = ((TextView)convertView.findViewById(R.id.txtTributeName));
                convertView.setTag(vh);
            }else{
                vh = ((ViewHolder)convertView.getTag());
            }
            TributeObject tributeObject = datalist.get(position);
            vh.txtTributeName.setText(tributeObject.name);
            // Selection is drawn through the image's selected state, and only an isuseing of
            // exactly 1 counts as selected.
            vh.selectImage.setSelected(tributeObject.isuseing == 1);
            vh.vContent.setTag(vh.selectImage);
            return convertView;
        }

        class ViewHolder
        {
            View vContent;
            ImageView selectImage;
            TextView txtTributeName;
        }
    }

    /**
     * One offering item: gongpin_id identifies it, and isuseing is 1 when it is chosen.
     */
    class TributeObject{
        int gongpin_id;
        String name;
        int isuseing;
        public TributeObject(int gongpin_id,String name, int isuseing){
            this.gongpin_id = gongpin_id;
            this.name = name;
            this.isuseing = isuseing;

        }
    }
}
