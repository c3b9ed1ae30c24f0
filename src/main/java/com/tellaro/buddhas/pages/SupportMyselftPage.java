/*
 * Shows the user's offerings in two tabs, a submitted list and an already-offered list. Each tab
 * has its own pull-to-refresh layout, list view, row list and adapter. Switching tabs, pulling,
 * loading more, the retry button and a successful login all end in getEnshrineData, which posts
 * the selected tab's index and page number and passes the reply to onEnshrineResult. That method
 * parses the JSON array into ItemObject rows, appends them to the selected tab's list, closes the
 * refresh animation and records the page reached. Rows with status 2 can be deleted through
 * setClearData, whose reply goes to the onEnshrineResult overload that takes the item.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;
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

public class SupportMyselftPage extends BaseActivity {
    /**
     * Request code used when opening the login page for a result, so onActivityResult can tell
     * that the login page came back.
     */
    private static final int REQUEST_LOGIN = 1;		//前往登录页面

    /**
     * Handle of the latest list request; each new list request and onDestroy dispose it first.
     */
    Disposable mDisposable;
    /**
     * Lock taken by getEnshrineData, both list reply callbacks and onDestroy, so page counters and
     * lists are not changed while a request is being set up or disposed.
     */
    Object syncObject;

    FrameLayout notFrame = null;
    TwinklingRefreshLayout notRefresh = null;
    ListView notListView = null;

    FrameLayout hasFrame = null;
    TwinklingRefreshLayout hasRefresh = null;
    ListView hasListView = null;

    PagerLayout tabLayout = null;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    ImageView dataImage = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    /**
     * A refresh always asks for page PAGE_FROM (1), and load more asks for the tab's last loaded
     * page plus one. The counters start at 0, so the first successful load records page 1.
     */
    int PAGE_FROM = 1;
    int load_page = PAGE_FROM - 1;
    int PAGE_SIZE = 10;
    /**
     * Last page loaded successfully for the submitted tab; curr_page_video holds the same for the
     * already-offered tab.
     */
    int curr_page_figure = PAGE_FROM - 1;
    int curr_page_video = PAGE_FROM - 1;
    /**
     * Each adapter keeps a reference to its list, so clearing or appending here changes what the
     * list view shows at its next redraw.
     */
    List<ItemObject> notlist = null;
    List<ItemObject> haslist = null;
    ItemAdapter notAdapter = null;
    ItemAdapter hasAdapter = null;

    LoadingDialog loadDialog = null;
    /**
     * Tab index sent to the server as pagetab: 0 for submitted, 1 for already offered.
     */
    int pagetab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support_myself_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        ImageView appBack = findViewById(R.id.appBack);
        TextView appTitle = findViewById(R.id.appTitle);

        // Created once here because setClearData shows it and the delete reply dismisses it.
        loadDialog = new LoadingDialog(this);
        syncObject = new Object();
        notlist = new ArrayList<>();
        haslist = new ArrayList<>();

        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        appTitle.setText("我的供养");

        notFrame = findViewById(R.id.notFrame);
        notRefresh = findViewById(R.id.notRefresh);
        notListView = findViewById(R.id.notListView);

        hasFrame = findViewById(R.id.hasFrame);
        hasRefresh = findViewById(R.id.hasRefresh);
        hasListView = findViewById(R.id.hasListView);

        tabLayout = findViewById(R.id.tabLayout);
        loadImage = findViewById(R.id.loadImage);
        dataLayout = findViewById(R.id.dataLayout);
        dataImage = findViewById(R.id.dataImage);
        dataText = findViewById(R.id.dataText);
        networkLayout = findViewById(R.id.networkLayout);
        networkBttn = findViewById(R.id.networkBttn);

        // Each layout gets its own header and footer instances, since an Android view can have
        // only one parent.
        LoadingHView notHeader = new LoadingHView(this);
        LoadingHView hasHeader = new LoadingHView(this);
        notRefresh.setHeaderView(notHeader);
        hasRefresh.setHeaderView(hasHeader);
        notRefresh.startRefresh();

        LoadingView notFooter = new LoadingView(this);
        LoadingView hasFooter = new LoadingView(this);
        notRefresh.setBottomView(notFooter);
        hasRefresh.setBottomView(hasFooter);

        // The frames' selected flags are the record of which tab is active; the methods below
        // decide the tab by reading notFrame or hasFrame isSelected, not by a stored index.
        tabLayout.setOnPageListener(new PagerLayout.OnPageListener() {
            @Override
            public void onPageChange(int position) {
                notFrame.setSelected(position == 0);
                hasFrame.setSelected(position == 1);
                // Hides the empty-list placeholder left over from the other tab; the reply to the
                // refresh shows it again if the new tab is empty.
                dataLayout.setVisibility(View.GONE);

                if(notFrame.isSelected()) {
                    AppUtils.onUmengEvent(SupportMyselftPage.this, "my_support_submitted"); //已提交
                    pagetab = 0;
                    notRefresh.startRefresh();
                }
                if(hasFrame.isSelected()) {
                    AppUtils.onUmengEvent(SupportMyselftPage.this, "my_support_already_supported"); //已供养
                    pagetab = 1;
                    hasRefresh.startRefresh();
                }
            }
        });
        notFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabLayout.setPosition(0);
            }
        });
        hasFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tabLayout.setPosition(1);
            }
        });
        tabLayout.setPosition(0);

        // Both layouts call getEnshrineData, with true for pull-down and false for load more; it
        // picks the tab from the selected frame, not from which layout fired.
        notRefresh.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout layout) {
                getEnshrineData(true);
            }
            @Override
            public void onLoadMore(TwinklingRefreshLayout layout) {
                getEnshrineData(false);
            }
        });
        hasRefresh.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout layout) {
                getEnshrineData(true);
            }
            @Override
            public void onLoadMore(TwinklingRefreshLayout layout) {
                getEnshrineData(false);
            }
        });

        // Retry button in the network layout; it repeats the tab change's event logging and
        // refresh for the selected tab.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(notFrame.isSelected()) {
                    AppUtils.onUmengEvent(SupportMyselftPage.this, "my_support_submitted"); //已提交
                    pagetab = 0;
                    notRefresh.startRefresh();
                }
                if(hasFrame.isSelected()) {
                    AppUtils.onUmengEvent(SupportMyselftPage.this, "my_support_already_supported"); //已供养
                    pagetab = 1;
                    hasRefresh.startRefresh();
                }
            }
        });
    }

    /**
     * Starts a list request for the selected tab: iSrefresh true asks for page 1 and replaces the
     * rows, and false asks for the next page and appends. When offline it only stops the animation
     * and returns.
     */
    private void getEnshrineData(boolean iSrefresh) {
        // While the tab's list is empty, the network layout serves as the offline hint. With rows
        // already shown it is left as it is, and a toast is used below instead.
        if(notFrame.isSelected() && notlist.size() <= 0) {
            networkLayout.setVisibility(RegHelper.isNetwork(this)? View.GONE : View.VISIBLE);
        }
        if(hasFrame.isSelected() && haslist.size() <= 0) {
            networkLayout.setVisibility(RegHelper.isNetwork(this)? View.GONE : View.VISIBLE);
        }
        // The refresh or load-more animation must be finished here because no reply will come to
        // finish it.
        if(!RegHelper.isNetwork(this)) {
            if(notFrame.isSelected()) {
                if(iSrefresh) {
                    notRefresh.finishRefreshing();
                } else {
                    notRefresh.finishLoadmore();
                }
                if(notlist.size() > 0) doToast(R.string.no_network);
            }
            if(hasFrame.isSelected()) {
                if(iSrefresh) {
                    hasRefresh.finishRefreshing();
                } else {
                    hasRefresh.finishLoadmore();
                }
                if(haslist.size() > 0) doToast(R.string.no_network);
            }
            return;
        }
        synchronized (syncObject) {
            // Disposes the previous list request so the newest reply is the one handled, for
            // example when a refresh starts while a load more is still pending.
            if(mDisposable != null) mDisposable.dispose();

            // Example: after pages 1 and 2 of the submitted tab have loaded, curr_page_figure is
            // 2, so load more sets load_page to 3 and a refresh sets it back to 1.
            if(notFrame.isSelected()) {
                load_page = iSrefresh? PAGE_FROM : (curr_page_figure + 1);
            }
            if(hasFrame.isSelected()) {
                load_page = iSrefresh? PAGE_FROM : (curr_page_video + 1);
            }

            JSONObject jobjBody = new JSONObject();
            // With no user data, userid and token are sent as empty strings.
            UserData userData = ((App)getApplication()).getUserData();
            try {
                jobjBody.put("userid", userData == null ? "" : userData.getUserid());
                jobjBody.put("token", userData == null ? "" : userData.getToken());
                jobjBody.put("pagetab", pagetab);
                jobjBody.put("page", load_page);
            } catch(Exception e) {
                e.printStackTrace();
            }

            // Both callbacks take the same lock as the request setup, so a reply is not processed
            // while a new request is being set up. A failure passes a null body.
            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=Faxian&a=myGongyang", jobjBody, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int i, String message, String body) {
                    synchronized (syncObject) {
                        onEnshrineResult(i, message, body, iSrefresh);
                    }
                }
                @Override
                public void onHttpFail(int i, String message) {
                    synchronized (syncObject) {
                        onEnshrineResult(i, message, null, iSrefresh);
                    }
                }
            });
        }
    }

    /**
     * Handles a list reply for the tab that is selected when it arrives; iSrefresh is the flag
     * captured when the request was made.
     */
    private void onEnshrineResult(int status, String message, String body, boolean iSrefresh) {
        // Drop responses for a page that is no longer the one being requested
        if(notFrame.isSelected() && load_page != PAGE_FROM && load_page != curr_page_figure + 1) {
            return;
        }
        if(hasFrame.isSelected() && load_page != PAGE_FROM && load_page != curr_page_video + 1) {
            return;
        }
        // Status 0 means success. Only then is the list cleared on refresh, so a failed refresh
        // keeps the rows already shown. A body that then fails to parse leaves the list cleared or
        // part filled, and the adapters are notified of that.
        if(status == 0) {
            try {
                if(notFrame.isSelected() && iSrefresh) {
                    notlist.clear();
                }
                if(hasFrame.isSelected() && iSrefresh) {
                    haslist.clear();
                }
                // An empty body with status 0 counts as an empty page; on refresh that leaves an
                // empty list and the placeholder shows.
                if (!TextUtils.isEmpty(body)) {
                    // The body must be a JSON array of objects; the RegHelper getters read each
                    // field by its key.
                    JSONArray jarrBody = new JSONArray(body);
                    for (int i = 0; i < jarrBody.length(); i++) {
                        JSONObject jobjBody = jarrBody.getJSONObject(i);
                        int id = RegHelper.getJSONInt(jobjBody, "id");
                        int temple_id = RegHelper.getJSONInt(jobjBody, "temple_id");
                        int gongpin_id = RegHelper.getJSONInt(jobjBody, "gongpin_id");
                        int price = RegHelper.getJSONInt(jobjBody, "price");
                        String title = RegHelper.getJSONString(jobjBody, "title");
                        String danwei = RegHelper.getJSONString(jobjBody, "danwei");
                        String qiyan = RegHelper.getJSONString(jobjBody, "qiyan");
                        int is_huixiang = RegHelper.getJSONInt(jobjBody, "is_huixiang");
                        int status1 = RegHelper.getJSONInt(jobjBody, "status");
                        String addtime = RegHelper.getJSONString(jobjBody, "addtime");
                        String name = RegHelper.getJSONString(jobjBody, "name");
                        String cover_url = RegHelper.getJSONString(jobjBody, "cover_url");
                        String province = RegHelper.getJSONString(jobjBody, "province");
                        String city = RegHelper.getJSONString(jobjBody, "city");
                        String district = RegHelper.getJSONString(jobjBody, "district");
                        String address = RegHelper.getJSONString(jobjBody, "address");
                        String linkurl = RegHelper.getJSONString(jobjBody, "linkurl");
                        String status_format = RegHelper.getJSONString(jobjBody, "status_format");

                        // Each row goes to the list of whichever tab is selected at this moment.
                        if(notFrame.isSelected()) {
                            notlist.add(new ItemObject(
                                    id, temple_id, gongpin_id, price, title, danwei, qiyan, is_huixiang,
                                    status1, addtime, name, cover_url, province, city, district, address, linkurl, status_format));
                        }
                        if(hasFrame.isSelected()) {
                            haslist.add(new ItemObject(
                                    id, temple_id, gongpin_id, price, title, danwei, qiyan, is_huixiang,
                                    status1, addtime, name, cover_url, province, city, district, address, linkurl, status_format));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The lists may already be cleared or partly filled, so both adapters are told to
                // redraw what the lists now hold.
                if(notAdapter != null) notAdapter.notifyDataSetChanged();
                if(hasAdapter != null) hasAdapter.notifyDataSetChanged();
                // Setting status to -1 sends the flow into the error branch below, which shows
                // this message and leaves the page counter unchanged.
                status = -1;
                message = getResources().getString(body == null? R.string.network_exception : R.string.json_exception);
            }
        }

        // The selected tab's animation is finished on success and on failure alike.
        if(notFrame.isSelected() && iSrefresh) {
            notRefresh.finishRefreshing();
        }else if(notFrame.isSelected()) {
            notRefresh.finishLoadmore();
        }
        if(hasFrame.isSelected() && iSrefresh) {
            hasRefresh.finishRefreshing();
        }else if(hasFrame.isSelected()) {
            hasRefresh.finishLoadmore();
        }

        if(status == 0) {
            if(notFrame.isSelected()) {
                dataLayout.setVisibility(notlist.size() > 0? View.GONE : View.VISIBLE);
                dataText.setText("还没有已提交的内容~");
                // The adapter is created on the first successful reply and wraps the same list
                // object; later replies pass that list back, which only triggers a redraw.
                if(notAdapter == null) {
                    notAdapter = new ItemAdapter(LayoutInflater.from(SupportMyselftPage.this), notlist);
                    notListView.setAdapter(notAdapter);
                }else {
                    notAdapter.updateAdapterData(notlist);
                }
                // The page is recorded only on success, so a failed load more retries the same
                // page. Example: page 3 fails, curr_page_figure stays 2, and the next load more
                // asks for 3 again.
                curr_page_figure = load_page;
            }

            if(hasFrame.isSelected()) {
                dataLayout.setVisibility(haslist.size() > 0? View.GONE : View.VISIBLE);
                dataText.setText("还没有已供养的内容~");
                if(hasAdapter == null) {
                    hasAdapter = new ItemAdapter(LayoutInflater.from(SupportMyselftPage.this), haslist);
                    hasListView.setAdapter(hasAdapter);
                }else {
                    hasAdapter.updateAdapterData(haslist);
                }
                curr_page_video = load_page;
            }

        } else {
            // Status 2 clears the stored user data and opens login for a result, and
            // onActivityResult then refreshes the tab. Every non-zero status shows the message.
            if(status == 2) {
                ((App) getApplication()).setUserData(null);
                Intent intent = new Intent(SupportMyselftPage.this, LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
            Toast.makeText(SupportMyselftPage.this, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refreshes only when login finished with RESULT_OK and returned an intent.
        if(requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && data != null) {
            if(notFrame.isSelected()) {
                notRefresh.startRefresh();
            }
            if(hasFrame.isSelected()) {
                hasRefresh.startRefresh();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Disposes the pending list request under the lock before the activity goes away.
        synchronized (syncObject) {
            if(mDisposable != null) mDisposable.dispose();
        }
        super.onDestroy();
    }

    /**
     * Adapter over a list it shares with the activity; getCount and getView read that list
     * directly, so changes to it show once notifyDataSetChanged runs.
     */
    class ItemAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<ItemObject> datalist;

        public ItemAdapter(LayoutInflater inflater, List<ItemObject> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }
        /**
         * Replaces the list reference and redraws. The callers pass the same list the adapter
         * already holds, so in their use this is a redraw.
         */
        public void updateAdapterData(List<ItemObject> datalist) {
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
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses the recycled row view when given one, but looks up its child views on every call.
         * It sets new click listeners each time, so they refer to this position's item.
         */
        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            if(itemView == null) {
                itemView = inflater.inflate(R.layout.item_support_myselft, null);
            }
            View lineView = itemView.findViewById(R.id.lineView);
            TextView statusText = itemView.findViewById(R.id.statusText);
            TextView nameText = itemView.findViewById(R.id.nameText);
            TextView daysText = itemView.findViewById(R.id.daysText);
            TextView tableText = itemView.findViewById(R.id.tableText);
            ImageView templeImage = itemView.findViewById(R.id.templeImage);
            TextView templeText = itemView.findViewById(R.id.templeText);
            TextView areaText = itemView.findViewById(R.id.areaText);
            TextView contentText = itemView.findViewById(R.id.contentText);
            TextView dateText = itemView.findViewById(R.id.dateText);
            TextView amountText = itemView.findViewById(R.id.amountText);
            ImageView deleteImage = itemView.findViewById(R.id.deleteImage);

            // The divider line is shown only above the first row.
            lineView.setVisibility(position == 0? View.VISIBLE : View.GONE);

            final ItemObject data = datalist.get(position);
            // Status 2 rows get the grey status colour and a delete icon; other statuses use the
            // other colour and hide the icon.
            statusText.setTextColor(getResources().getColor(data.status == 2? R.color.color979797 : R.color.color6f2108));
            statusText.setText(data.status_format);
            nameText.setText(data.title);
            amountText.setText(data.price + "福币");
            TCUtils.showSquarepicWithUrl(getBaseContext(), templeImage, data.cover_url, R.drawable.image_default_audio);
            templeText.setText(data.name);
            areaText.setText(data.address);
            dateText.setText(data.addtime);
            deleteImage.setVisibility(data.status == 2? View.VISIBLE : View.GONE);
            daysText.setText(data.danwei);

            // Opens a web page with the item's link, passing its id and a fixed title.
            tableText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SupportMyselftPage.this, WebViewPage.class);
                    intent.putExtra("id", data.id);
                    intent.putExtra("title", "表法");
                    intent.putExtra("url", data.linkurl);
                    startActivity(intent);
                }
            });
            deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setClearData(data);
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row opens the detail page, keyed by the item's id.
                    Intent intent = new Intent(SupportMyselftPage.this, SupportMyselftDetailsPage.class);
                    intent.putExtra("support_id", data.id);
                    startActivity(intent);
                }
            });
            return itemView;
        }
    }

    /**
     * Asks the server to delete one item by id. When offline it only shows a toast; online it
     * shows the loading dialog, which the reply handler dismisses.
     */
    public void setClearData(final ItemObject data) {
        if(!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.show();
        JSONObject jobjBody = new JSONObject();
        UserData userData = ((App)getApplication()).getUserData();
        try {
            jobjBody.put("userid", userData == null ? "" : userData.getUserid());
            jobjBody.put("token", userData == null ? "" : userData.getToken());
            jobjBody.put("id", data.id);
        } catch(Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(true, "/api.php?c=Faxian&a=myGongyangDel", jobjBody, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int i, String message, String body) {
                onEnshrineResult(i, message, body, data);
            }
            @Override
            public void onHttpFail(int i, String message) {
                onEnshrineResult(i, message, null, data);
            }
        });
    }
    /**
     * Handles a delete reply. On status 0 it removes rows with the deleted id from the selected
     * tab's list, redraws, and updates the empty placeholder. The server message is shown as a
     * toast in every case. The selected tab's adapter must already exist.
     */
    public void onEnshrineResult(int status, String message, String body, final ItemObject cleardata) {
        loadDialog.dismiss();
        if(status == 0) {
            if(notFrame.isSelected()) {
                for (int n = 0; n < notlist.size(); n++) {
                    ItemObject data = notlist.get(n);
                    if (data.id == cleardata.id) {
                        notlist.remove(data);
                    }
                }
                notAdapter.updateAdapterData(notlist);
                dataLayout.setVisibility(notlist.size() > 0 ? View.GONE : View.VISIBLE);
                dataText.setText("还没有已提交的内容~");
            }

            if(hasFrame.isSelected()) {
                for (int n = 0; n < haslist.size(); n++) {
                    ItemObject data = haslist.get(n);
                    if (data.id == cleardata.id) {
                        haslist.remove(data);
                    }
                }
                hasAdapter.updateAdapterData(haslist);
                dataLayout.setVisibility(haslist.size() > 0 ? View.GONE : View.VISIBLE);
                dataText.setText("还没有已供养的内容~");
            }
            doToast(message);
        }else {
            // Here status 2 opens login without a request code, so returning from it does not
            // trigger the refresh in onActivityResult.
            if(status == 2) {
                ((App) getApplication()).setUserData(null);
                Intent intent = new Intent(this, LoginPage.class);
                startActivity(intent);
            }
            doToast(message);
        }
    }

    /**
     * Value holder for one row of a list reply. Each field is filled from the JSON key of the same
     * name, and the row view shows the title, status text, price, cover image, name, address, time
     * and danwei.
     */
    private class ItemObject {
        int id = 0;
        int temple_id = 0;
        int gongpin_id = 0;
        int price = 0;
        String title = "";
        String danwei = "";
        String qiyan = "";
        int is_huixiang = 0;
        int status = 0;
        String addtime = "";
        String name = "";
        String cover_url = "";
        String province = "";
        String city = "";
        String district = "";
        String address = "";
        String linkurl = "";
        String status_format = "";

        public ItemObject(
                int id, int temple_id, int gongpin_id, int price, String title, String danwei, String qiyan,
                int is_huixiang, int status, String addtime, String name, String cover_url, String province,
                String city, String district, String address, String linkurl, String status_format
        ) {
            this.id = id;
            this.temple_id = temple_id;
            this.gongpin_id = gongpin_id;
            this.price = price;
            this.title = title;
            this.danwei = danwei;
            this.qiyan = qiyan;
            this.is_huixiang = is_huixiang;
            this.status = status;
            this.addtime = addtime;
            this.name = name;
            this.cover_url = cover_url;
            this.province = province;
            this.city = city;
            this.district = district;
            this.address = address;
            this.linkurl = linkurl;
            this.status_format = status_format;
        }
    }
}
