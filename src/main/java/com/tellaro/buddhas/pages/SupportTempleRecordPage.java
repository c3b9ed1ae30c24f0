/*
 * Shows a paged, pull-to-refresh list of support records for one temple, whose id comes from the
 * "temple_id" intent extra. onCreate wires the refresh layout so that pulling down calls
 * getPageData(true) and pulling up calls getPageData(false), then starts a refresh to load the
 * first page. getPageData posts the page request and onDataResult applies the reply, both guarded
 * by syncObject, so one request is live at a time and replies are merged one by one. The adapter
 * reads the same datalist the activity fills, and a reply with code 2 sends the user to LoginPage.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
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

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportTempleRecordPage extends BaseActivity {

    /**
     * Request code for the LoginPage launch, matched again in onActivityResult.
     */
    private static final int REQUEST_LOGIN = 1;

    TextView                    totalText = null;
    TwinklingRefreshLayout      refreshLayout = null;
    ListView                    listView = null;
    ItemAdapter                 mAdapter = null;
    /**
     * Records shown by the list; the adapter holds this same list object, so clearing or appending
     * here changes what it shows once it is notified.
     */
    List<ItemObject>            datalist = null;

    LoadingDialog           loadDialog = null;
    ImageView               loadImage = null;
    LinearLayout            dataLayout = null;
    TextView                dataText = null;
    LinearLayout            networkLayout = null;
    TextView                networkBttn = null;

    /**
     * Set until the first reply arrives; while it is set, getPageData shows the animated loadImage
     * and onDataResult hides it.
     */
    boolean             isFirst = true;
    /**
     * load_page is the page in flight and curr_page the last page loaded successfully; both start
     * at 0, so no page counts as loaded. Example: a refresh asks for page 1 and, on success,
     * curr_page becomes 1; a following load-more asks for page 2, and if that fails curr_page
     * stays 1, so the next pull-up asks for page 2 again.
     */
    int                 PAGE_FROM = 1;
    int                 load_page = PAGE_FROM - 1;
    int                 curr_page = PAGE_FROM - 1;
    int                 PAGE_SIZE = 10;

    /**
     * Temple whose records are requested; 0 when the intent carries no "temple_id" extra.
     */
    int     temple_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support_temple_record_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        datalist = new ArrayList<ItemObject>();
        loadDialog = new LoadingDialog(this);
        // The lock has to exist before startRefresh below can lead into getPageData, which
        // synchronizes on it.
        syncObject = new Object();

        temple_id = getIntent().getIntExtra("temple_id", 0);

        ImageView appBack = (ImageView)findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                finish();
            }
        });

        TextView appTitle = (TextView)findViewById(R.id.appTitle);
        appTitle.setText("供养寺院");

        totalText = (TextView)findViewById(R.id.appRightText);
        totalText.setVisibility(View.VISIBLE);
        totalText.setText("");

        refreshLayout = findViewById(R.id.refreshLayout);
        listView = (ListView)findViewById(R.id.listView);

        loadImage = (ImageView)findViewById(R.id.loadImage);
        dataLayout = (LinearLayout)findViewById(R.id.dataLayout);
        dataText = (TextView)findViewById(R.id.dataText);
        networkLayout = (LinearLayout)findViewById(R.id.networkLayout);
        networkBttn = (TextView)findViewById(R.id.networkBttn);

        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                getPageData(true);
            }
            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                getPageData(false);
            }
        });

        LoadingHView headerView = new LoadingHView(this);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);
        // Starting a refresh here loads page 1 for the first display, through the onRefresh
        // handler above.
        refreshLayout.startRefresh();

        LoadingView footerView = new LoadingView(this);
        refreshLayout.setBottomView(footerView);

        networkBttn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Retry after a missing network: starts a refresh, which reloads from page 1.
                refreshLayout.startRefresh();
            }
        });
    }

    /**
     * Request in flight; it is disposed before a new request is sent and when the activity is
     * destroyed.
     */
    Disposable      mDisposable;
    Object          syncObject;

    /**
     * Asks for page 1 when refresh is true, otherwise for the page after curr_page. Without a
     * network it only shows networkLayout and ends the matching refresh or load-more animation, so
     * the spinner stops; no request is sent.
     */
    public void getPageData(final boolean refresh){

        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(this)) {
            if (refresh) refreshLayout.finishRefreshing();
            else refreshLayout.finishLoadmore();
            return;
        }

        if (isFirst) {
            AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
            loadImage.setImageDrawable(drawable);
            loadImage.setVisibility(View.VISIBLE);
            drawable.start();
        }

        synchronized (syncObject) {
            // Cancels the earlier request so a slow old reply is not applied after a newer page
            // was asked for.
            if (mDisposable != null) mDisposable.dispose();

            // load_page is written here and read in onDataResult, which is why both run under
            // syncObject.
            load_page = refresh ? PAGE_FROM : curr_page + 1;
            JSONObject contentJson = new JSONObject();
            UserData userData = ((App)getApplication()).getUserData();
            try {
                // Without stored user data the request still goes out, with an empty userid and
                // token.
                contentJson.put("userid", userData == null ? "" : userData.getUserid());
                contentJson.put("token", userData == null ? "" : userData.getToken());
                contentJson.put("pagetab", 0);
                contentJson.put("page", load_page);
                contentJson.put("temple_id", temple_id);
            }catch (Exception e){
                e.printStackTrace();
            }

            // Both callbacks take the same lock before onDataResult, so a reply cannot interleave
            // with a new getPageData that changes load_page or mDisposable; the captured refresh
            // flag picks which animation the reply ends.
            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=Faxian&a=gongyangListSiyuan", contentJson, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(final int resultCode, final String resultMsg, final String resultData) {
                    synchronized (syncObject) {
                        onDataResult(resultCode, resultMsg, resultData, refresh);
                    }
                }
                @Override
                public void onHttpFail(final int code, final String msg) {
                    synchronized (syncObject) {
                        onDataResult(code, msg, null, refresh);
                    }
                }
            });
        }
    }

    /**
     * On code 0 it parses "list" into ItemObjects, replaces datalist on a refresh or appends to it
     * on a load-more, updates the adapter and total, and records load_page as curr_page. Any other
     * code, or a parse failure turned into -1, leaves the list and curr_page as they were and
     * shows resultMsg in a toast.
     */
    public void onDataResult(int resultCode, String resultMsg, String resultData, boolean refresh){
        // The first reply, success or failure, removes the initial loading animation.
        if (isFirst) {
            loadImage.setImageDrawable(null);
            loadImage.setVisibility(View.GONE);
            isFirst = false;
        }
        // ignore responses for a page that is no longer expected
        if (load_page != PAGE_FROM && load_page != curr_page + 1) return;

        // Read only from a refresh reply; after a load-more the total already shown is left as it
        // is.
        int totalpeolpes = 0;

        if (resultCode == 0) {
            try {
                JSONObject data = new JSONObject(resultData);
                if (refresh) {
                    totalpeolpes = RegHelper.getJSONInt(data, "totalpeolpes");
                }
                // Items are parsed into a separate list first, so a malformed item throws before
                // datalist is touched and the list is never left half cleared or half appended.
                List<ItemObject> parsed = new ArrayList<ItemObject>();
                JSONArray listArr = new JSONArray(RegHelper.getJSONArrayText(data, "list"));
                for (int i = 0; i < listArr.length(); i ++){
                    JSONObject obj = listArr.getJSONObject(i);
                    int id = RegHelper.getJSONInt(obj, "id");
                    String price = RegHelper.getJSONString(obj, "price");
                    String title = RegHelper.getJSONString(obj, "title");
                    String addtime = RegHelper.getJSONString(obj, "addtime");
                    String nickname = RegHelper.getJSONString(obj, "nickname");
                    String picurl = RegHelper.getJSONString(obj, "picurl");
                    ItemObject itemObject = new ItemObject(id, price, title, addtime, nickname, picurl);
                    parsed.add(itemObject);
                }
                if (refresh) {
                    datalist.clear();
                }
                datalist.addAll(parsed);
                // Hands the refresh layout the number of rows this page brought.
                refreshLayout.finishData(listArr.length());

            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure is handled as an error reply: -1 skips the success branch below,
                // and the message is the network one when resultData is null, otherwise the JSON
                // one.
                resultCode = -1;
                resultMsg = getResources().getString(resultData == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        // Runs for success and failure alike, so the pull animation is ended either way.
        if (refresh) refreshLayout.finishRefreshing();
        else refreshLayout.finishLoadmore();

        if (resultCode == 0) {
            if (refresh) {
                totalText.setText("总人数" + totalpeolpes + "人");
            }

            // The empty-state view appears only when no record is loaded at all, for example when
            // a refresh returns an empty list.
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText("暂无寺院供养");

            // The first success creates the adapter over datalist; later ones only notify it,
            // since it already holds the same list.
            if (mAdapter == null) {
                mAdapter = new ItemAdapter(LayoutInflater.from(this), datalist);
                listView.setAdapter(mAdapter);
            } else {
                mAdapter.updateListData(datalist);
            }
            curr_page = load_page;
        }else{
            // Code 2 clears the stored user data and opens LoginPage for a result; the toast below
            // is still shown.
            if (resultCode == 2) { // login state
                ((App)getApplication()).setUserData(null);

                Intent intent = new Intent(this, LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
            doToast(resultMsg);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only a successful return with "register" set to true reloads the list; any other return
        // leaves it as it was.
        if(requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && resultData != null) {
            if (resultData.getBooleanExtra("register", false)) {
                refreshLayout.startRefresh();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Disposes the pending request under the same lock that the reply handlers take.
        synchronized (syncObject) {
            if (mDisposable != null) mDisposable.dispose();
        }
        super.onDestroy();
    }

    /**
     * Binds each ItemObject to a row of item_support_temple_record, reusing recycled rows through
     * their ViewHolder tag.
     */
    class ItemAdapter extends BaseAdapter {

        LayoutInflater  inflater = null;
        List<ItemObject>    datalist = null;

        public ItemAdapter(LayoutInflater inflater, List<ItemObject> datalist){
            this.inflater = inflater;
            this.datalist = datalist;
        }

        /**
         * Swaps the list reference and redraws; the activity passes its own datalist, so in
         * practice only the redraw changes anything.
         */
        public void updateListData(List<ItemObject> datalist){
            this.datalist = datalist;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return this.datalist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id; the record's own id is not used here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View curView = null;

            ViewHolder viewHolder = null;
            // A new row is inflated and its child views are looked up once, then kept as the tag
            // so recycled rows skip the lookups.
            if (convertView == null){
                viewHolder = new ViewHolder();

                curView = this.inflater.inflate(R.layout.item_support_temple_record, null);

                viewHolder.itemImage = (ImageView)curView.findViewById(R.id.itemImage);
                viewHolder.nameText = (TextView)curView.findViewById(R.id.nameText);
                viewHolder.timesText = (TextView)curView.findViewById(R.id.timesText);
                viewHolder.titleText = (TextView)curView.findViewById(R.id.titleText);
                viewHolder.amountText = (TextView)curView.findViewById(R.id.amountText);

                curView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder)convertView.getTag();
                curView = convertView;
            }

            ItemObject item = datalist.get(position);
            // The avatar is shown as a circle from picurl, with head_photo_default passed as the
            // default image.
            TCUtils.showCirclepicWithUrl(SupportTempleRecordPage.this, viewHolder.itemImage, item.picurl, R.drawable.head_photo_default);
            viewHolder.nameText.setText(item.nickname);
            viewHolder.timesText.setText(item.addtime);
            viewHolder.titleText.setText(item.title);
            // price is shown as the server sent it, followed by a unit suffix.
            viewHolder.amountText.setText(item.price + "福币");

            return curView;
        }

        class ViewHolder {
            ImageView itemImage;
            TextView nameText;
            TextView timesText;
            TextView titleText;
            TextView amountText;
        }
    }

    /**
     * One record from the "list" array; each field is read from the key of the same name, and
     * price stays a string.
     */
    class ItemObject {
        int id;
        String price;
        String title;
        String addtime;
        String nickname;
        String picurl;

        public ItemObject(int id, String price, String title, String addtime, String nickname, String picurl){
            this.id = id;
            this.price = price;
            this.title = title;
            this.addtime = addtime;
            this.nickname = nickname;
            this.picurl = picurl;
        }
    }
}
