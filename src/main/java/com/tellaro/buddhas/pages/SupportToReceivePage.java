/*
 * Shows the items waiting to be accepted, grouped into category tabs loaded from the server.
 * onCreate looks up the views in initView, then calls getCategoryData, whose result fills the tab
 * strip. A tab change or a pull-down refresh calls getReceiveData for the current cateid. Its
 * result is parsed into datalist, a list the row adapter shares. Each row's button calls
 * updateReceive, and a successful reply removes that row locally. syncObject guards mDisposable,
 * so a newer list request or onDestroy can dispose the pending one.
 */
package com.tellaro.buddhas.pages;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.tellaro.buddhas.tools.TabPagesMenu;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.PagesTabStrip;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportToReceivePage extends BaseActivity {

    PagesTabStrip menuTabstrip = null;

    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;

    ReceiveAdapter receiveAdapter = null;
    /**
     * datalist is the one list object the adapter also holds. It is cleared and refilled in place,
     * so the adapter shows the changes after notifyDataSetChanged.
     */
    List<SupportObject> datalist = null;

    LoadingDialog loadDialog = null;
    ImageView loadImage = null;

    LinearLayout dataLayout = null;
    TextView dataText = null;

    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    /**
     * Null until the first category response, then replaced by each later one. Its indices line up
     * with the tab positions that the tab listener receives.
     */
    List<TabPagesMenu> menulist;
    /**
     * The category id sent with every list request. It stays 0 until a tab change sets it.
     */
    public int cateid;

    /**
     * Makes the centre loading animation appear only for the first category request.
     * onCategoryResult clears it whether or not that request succeeded, so retries show no
     * animation.
     */
    boolean isFirst = true;


    /**
     * syncObject is the lock around mDisposable, which holds the pending list request.
     */
    Object syncObject;
    Disposable mDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support_to_receive_page);
        RegHelper.setStatuBarPage(this,findViewById(R.id.statusBarView));
        // initView must run first, because getCategoryData uses networkLayout and loadImage, which
        // initView looks up.
        initView();

        getCategoryData();

    }

    public void initView(){
        datalist = new ArrayList<>();
        loadDialog = new LoadingDialog(this);
        syncObject = new Object();

        ImageView appBack = findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView appTitle = findViewById(R.id.appTitle);
        appTitle.setText("待接受");

        menuTabstrip = findViewById(R.id.menuTabstrip);

        refreshLayout = findViewById(R.id.refreshLayout);

        listView = findViewById(R.id.listView);

        loadImage = findViewById(R.id.loadImage);

        dataLayout = findViewById(R.id.dataLayout);
        dataText = findViewById(R.id.dataText);

        networkLayout = findViewById(R.id.networkLayout);
        networkBttn = findViewById(R.id.networkBttn);

        // refresh layout
        LoadingHView headerView = new LoadingHView(this);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);
        LoadingView bottomView = new LoadingView(this);
        refreshLayout.setBottomView(bottomView);
        // Load-more is off. The list request always sends pagetab 0, so only the pull-down refresh
        // reloads the list.
        refreshLayout.setEnableLoadmore(false);

        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                // A pull-down refresh reloads the list for whatever cateid the last tab change
                // set.
                getReceiveData();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                SupportObject object = datalist.get(i);

            }
        });

        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The retry button in the offline banner runs the category load again rather than
                // the list load.
                getCategoryData();
            }
        });

        menuTabstrip.setOnPagesTabChangedListener(new PagesTabStrip.OnPagesTabChangedListener() {
            @Override
            public void onPageTabChanged(int position) {

                // Tab changes are ignored until a category response has set menulist, and for tabs
                // that menulist no longer holds.
                if (menulist==null || position<0 || position>=menulist.size()) return;
                cateid = menulist.get(position).cateid;
                getReceiveData();
            }
        });
    }

    public void getCategoryData(){
        // network
        networkLayout.setVisibility(RegHelper.isNetwork(this)?View.GONE:View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(this)){
            return;
        }

        // The first load uses this centre animation; onCategoryResult stops it by clearing the
        // drawable.
        if (isFirst) {
            AnimationDrawable loadAnim = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
            loadImage.setImageDrawable(loadAnim);
            loadImage.setVisibility(View.VISIBLE);
            loadAnim.start();
        }

        JSONObject jsonObject = new JSONObject();
        App application = (App)getApplication();
        UserData userData = application.getUserData();
        try{
            // A missing user sends an empty userid instead of failing.
            jsonObject.put("userid",userData==null?"":userData.getUserid());
            jsonObject.put("temple_id","");
        }catch (Exception e){
            e.printStackTrace();
        }

        // Both callbacks go to onCategoryResult; a failure passes a null result, so the same error
        // path handles both.
        HttpRequest.getInstance().executePost( true, "/api.php?c=Faxian&a=gongpinCategory", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errcode, String errmsg, String result) {
                onCategoryResult(errcode, errmsg, result);
            }

            @Override
            public void onHttpFail(int errcode, String errmsg) {
                onCategoryResult(errcode, errmsg, null);
            }

        });

    }

    public void onCategoryResult(int errcode, String errmsg, String result){
        if (isFirst){
            loadImage.setImageDrawable(null);
            loadImage.setVisibility(View.GONE);
            isFirst = false;
        }

        // A new list is built for each response. If parsing fails partway, menulist keeps the tabs
        // read before the error, but setTabMenuData is skipped, so the strip keeps its old tabs.
        menulist= new ArrayList<>();
        if (errcode==0){
            try{
                if (!TextUtils.isEmpty(result)){

                    JSONArray temparray = new JSONArray(result);
                    for (int i=0;i<temparray.length();i++){

                        JSONObject object = temparray.getJSONObject(i);
                        int gongpin_id = object.optInt("gongpin_id");
                        String name = object.optString("name");
                        // the first tab starts checked
                        int isCheck = i==0?1:0;
                        // create menu item object
                        TabPagesMenu menuItem = new TabPagesMenu(gongpin_id,name,isCheck);
                        menulist.add(menuItem);
                    }

                }
            }catch (Exception e){
                e.printStackTrace();
                errcode = -1;
                // Picks the toast text: a null result gives the network-exception string, and any
                // other result gives the JSON-exception string.
                errmsg = getResources().getString(result==null?R.string.network_exception:R.string.json_exception);
            }
        }

        if (errcode==0){
            // set page tab with menu data
            menuTabstrip.setTabMenuData(menulist);

        }else{
            doToast(errmsg);
        }
    }

    public void getReceiveData(){
        // network
        networkLayout.setVisibility(RegHelper.isNetwork(this)?View.GONE:View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(this)){
            // Ends the pull-down animation, which would otherwise keep spinning when the request
            // is skipped offline.
            refreshLayout.finishRefreshing();
            return;
        }

        // The dialog stays up until onConcernResult dismisses it on any outcome.
        if (loadDialog!=null) {
            loadDialog.setLoadingMsg("加载中,请稍等...");
            loadDialog.show();
        }

        // Disposing the previous request before storing the new one means only the latest tab or
        // refresh is handled. For example, two quick tab switches issue two requests, but the
        // first is disposed when the second starts.
        synchronized(syncObject) {
            if (mDisposable != null) {
                mDisposable.dispose();
            }

            JSONObject jsonObject = new JSONObject();
            UserData userData = ((App) getApplication()).getUserData();
            try {
                jsonObject.put("userid", userData == null ? "" : userData.getUserid());
                jsonObject.put("token", userData == null ? "" : userData.getToken());
                jsonObject.put("pagetab", 0);
                // cateid is read at request time, so it must be set before this call; the tab
                // listener sets it just before calling here.
                jsonObject.put("gongpin_id", cateid);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=Faxian&a=gongyangList", jsonObject, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int errcode, String errmsg, String result) {
                    // The callbacks take the same lock, so a result cannot be handled while a new
                    // request replaces mDisposable or while onDestroy disposes it.
                    synchronized (syncObject) {
                        onConcernResult(errcode, errmsg, result);
                    }
                }

                @Override
                public void onHttpFail(int errcode, String errmsg) {
                    synchronized (syncObject) {
                        onConcernResult(errcode, errmsg, null);
                    }
                }
            });
        }
    }

    public void onConcernResult(int errcode, String errmsg, String result){
        if (loadDialog!=null) loadDialog.dismiss();

        if (errcode==0){
            try{
                // The shared list is cleared before parsing, so an error mid-array leaves only the
                // rows parsed so far. The error branch below still notifies the adapter, so the
                // list on screen matches.
                datalist.clear();
                if (!TextUtils.isEmpty(result)){
                    JSONArray temparray = new JSONArray(result);
                    for (int i=0;i<temparray.length();i++){

                        JSONObject object = temparray.getJSONObject(i);
                        int id = RegHelper.getJSONInt(object,"id");
                        String title = RegHelper.getJSONString(object,"title");
                        String addtime = RegHelper.getJSONString(object,"addtime");
                        String nickname = RegHelper.getJSONString(object,"nickname");
                        String picurl = RegHelper.getJSONString(object,"picurl");
                        String danwei = RegHelper.getJSONString(object,"danwei");
                        int is_huixiang = RegHelper.getJSONInt(object,"is_huixiang");

                        // create support item object
                        SupportObject datainfo = new SupportObject(id,title,addtime,nickname,picurl,danwei,is_huixiang);
                        datalist.add(datainfo);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                errcode = -1;
                errmsg = getResources().getString(result==null?R.string.network_exception:R.string.json_exception);
            }
        }
        // finish refresh layout
        refreshLayout.finishRefreshing();

        if (errcode==0){
            // data layout
            dataLayout.setVisibility((datalist.size()>0)? View.GONE:View.VISIBLE);
            dataText.setText("暂无内容");

            // create adapter

            if(receiveAdapter==null) {
                receiveAdapter = new ReceiveAdapter(this,datalist);
                listView.setAdapter(receiveAdapter);
            }else{
                receiveAdapter.updateListData(datalist);
            }

        }else{
            if (receiveAdapter!=null) receiveAdapter.notifyDataSetChanged();
            doToast(errmsg);
        }
    }

    /**
     * Reached only from a row's button, so the adapter and datalist already exist. id is final so
     * the callbacks can pass it to onUpdateReceiveResult.
     */
    public void updateReceive(final int id){
        if (!RegHelper.isNetwork(this)){
            doToast(R.string.no_network);
            return;
        }

        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        JSONObject jsonObject = new JSONObject();
        UserData userData = ((App)getApplication()).getUserData();

        try{
            // Unlike the list request, this reads userid and token from userData with no
            // empty-string fallback.
            jsonObject.put("userid",userData.getUserid());
            jsonObject.put("token",userData.getToken());
            jsonObject.put("id",id);

        }catch (Exception e){
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost( true, "/api.php?c=Faxian&a=gongyangJieshou", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errcode, String errmsg, String result) {
                onUpdateReceiveResult(errcode, errmsg, result, id);
            }

            @Override
            public void onHttpFail(int errcode, String errmsg) {
                onUpdateReceiveResult(errcode, errmsg, null, id);
            }

        });
    }

    public void onUpdateReceiveResult(int errcode, String errmsg, String result, int id){
        loadDialog.dismiss();

        if (errcode==0){
            doToast(errmsg);

            // Removes only the first row whose id matches and then stops. If the list was reloaded
            // meanwhile and no row matches, nothing is removed, but the view is still refreshed.
            for (int i=0;i<datalist.size();i++){
                SupportObject object = datalist.get(i);
                if (id==object.id){
                    datalist.remove(object);
                    break;
                }
            }

            receiveAdapter.notifyDataSetChanged();

            // After a removal the empty-state view appears once the last row is gone.
            dataLayout.setVisibility((datalist.size()>0)? View.GONE:View.VISIBLE);
            dataText.setText("暂无内容");


        }else{
            doToast(errmsg);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always closes this activity directly.
        finish();
    }

    @Override
    protected void onDestroy() {
        // The pending list request is disposed under the lock before teardown, so no result
        // handler runs on a destroyed page.
        synchronized (syncObject) {
            if (mDisposable != null) mDisposable.dispose();
        }
        super.onDestroy();
    }

    /**
     * Binds SupportObject rows to the item layout. The list it holds is the activity's datalist,
     * passed in at creation and again in each updateListData call.
     */
    class ReceiveAdapter extends BaseAdapter{
        Context context = null;
        List<SupportObject> datalist = null;
        public ReceiveAdapter(Context context, List<SupportObject> datalist){
            this.context = context;
            this.datalist = datalist;
        }

        public void updateListData(List<SupportObject> datalist){
            this.datalist = datalist;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows instead of throwing.
            return datalist==null?0:datalist.size();
        }

        @Override
        public Object getItem(int i) {
            return datalist.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are just positions, so the SupportObject id is never used here.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewholder;

            // A recycled row reuses the views cached in its tag; only a new row is inflated and
            // looked up.
            if (view==null){

                viewholder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.item_support_to_receive,null);

                viewholder.imgUserAvatar = view.findViewById(R.id.imgUserAvatar);
                viewholder.txtUserName = view.findViewById(R.id.txtUserName);
                viewholder.txtTributeName = view.findViewById(R.id.txtTributeName);
                viewholder.txtSupportTime = view.findViewById(R.id.txtSupportTime);
                viewholder.txtSupportStatus = view.findViewById(R.id.txtSupportStatus);
                viewholder.txtTributeDate = view.findViewById(R.id.txtTributeDate);
                viewholder.btnReceive = view.findViewById(R.id.btnReceive);

                view.setTag(viewholder);
            }else {
                viewholder = (ViewHolder) view.getTag();
            }

            final SupportObject item = datalist.get(i);
            // Picture
            TCUtils.showCirclepicWithUrl(getApplication(), viewholder.imgUserAvatar, item.picurl, R.drawable.head_photo_default);
            viewholder.txtUserName.setText(item.nickname);
            viewholder.txtTributeName.setText(item.title);
            viewholder.txtSupportTime.setText(item.addtime);
            viewholder.txtTributeDate.setText(item.danwei);
            // An is_huixiang of 1 selects the first label and the yellow colour; any other value
            // selects the second label and the grey hint colour.
            viewholder.txtSupportStatus.setText((item.is_huixiang==1)?"需回向":"无需回向");
            viewholder.txtSupportStatus.setTextColor(item.is_huixiang==1?getResources().getColor(R.color.font_base_yellow):getResources().getColor(R.color.font_hint_gray));

            // The listener is set again on every bind, so a recycled row accepts the item it now
            // shows, not the one it was first built for.
            viewholder.btnReceive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // accept this support
                    updateReceive(item.id);
                }
            });
            return view;
        }

        class ViewHolder {

            ImageView imgUserAvatar;
            TextView txtUserName;
            TextView txtTributeName;
            TextView txtSupportTime;
            TextView txtSupportStatus;
            TextView txtTributeDate;
            Button btnReceive;
        }
    }

    /**
     * Plain holder for one row of the list response. id is what updateReceive sends and what
     * onUpdateReceiveResult matches to remove the row.
     */
    class SupportObject{

        int id;
        String title;
        String addtime;
        String nickname;
        String picurl;
        String danwei;
        int is_huixiang;

        public SupportObject(int id, String title, String addtime, String nickname, String picurl, String danwei, int is_huixiang) {
            this.id = id;
            this.title = title;
            this.addtime = addtime;
            this.nickname = nickname;
            this.picurl = picurl;
            this.danwei = danwei;
            this.is_huixiang = is_huixiang;
        }
    }
}
