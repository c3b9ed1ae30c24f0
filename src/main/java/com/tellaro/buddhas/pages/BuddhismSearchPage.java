/*
 * Keyword search screen with two panels: a default panel of saved search history and
 * server-provided hot keywords, and a paged result list inside a pull-to-refresh layout. onCreate
 * wires the views and calls getDefaultData, which posts a keyword request and hands the reply to
 * onDefaultResult to fill the history and hot grids. A search starts from the search button, the
 * keyboard's search action or a tapped keyword: each sets keywords and calls startRefresh, and the
 * refresh listener runs getSearchData for page one or the next page. getSearchData records the
 * keyword in history, posts the page request and passes the reply to onSearchResult, which fills
 * searchlist and the result adapter. Page bookkeeping (load_page, curr_page) and searchlist are
 * changed under syncObject, and the isSearch flag tells the soft-keyboard listener whether to show
 * the empty-result layout when the keyboard closes.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.SoftKeyBoardListener;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.WrapGridView;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that owns every view reference, the three backing lists and the paging counters, and
 * holds the adapters as inner classes so they can call back into its history and search methods.
 */
public class BuddhismSearchPage extends BaseActivity {

    /**
     * Request codes checked in onActivityResult: REQUEST_LOGIN is used when onDefaultResult opens
     * LoginPage, and ATTENTION_CHILD when a result row opens the details page.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int ATTENTION_CHILD = 2;

    LinearLayout     rootLayout     = null;
    EditText         wordsEdit      = null;
    TextView         searchText     = null;
    TwinklingRefreshLayout refreshLayout  = null;
    ListView         listView       = null;
    FrameLayout      defaultFrame   = null;
    FrameLayout      historyFrame   = null;
    WrapGridView     historyGridview= null;
    FrameLayout      hotFrame       = null;
    WrapGridView     hotGridview    = null;
    ImageView        loadImage      = null;
    LinearLayout     dataLayout     = null;
    TextView         dataText       = null;
    LinearLayout     networkLayout  = null;
    TextView         networkBttn    = null;
    /**
     * Lock taken by getSearchData while it builds and sends a request, and by both HTTP callbacks
     * while onSearchResult runs, so the page counters and searchlist are not changed by two paths
     * at once.
     */
    Object           syncObject     = null;

    /**
     * Paging state: load_page is the page most recently requested and curr_page is the last page
     * whose result was applied. Both start at PAGE_FROM - 1 = 0. After a refresh succeeds both are
     * 1, and the next load-more requests page 2.
     */
    int              PAGE_FROM       = 1;
    int              load_page       = PAGE_FROM - 1;
    int              curr_page       = load_page;
    int              PAGE_SIZE       = 10;
    SearchAdapter    mAdapter        = null;
    List<SearchObject> searchlist    = null;
    HistoryAdapter    hisAdapter     = null;
    List<String>      historylist    = null;
    HotAdapter        hotAdapter     = null;
    List<String>      hotlist        = null;

    /**
     * Handle of the in-flight result-page request; getSearchData disposes it before sending
     * another, and onDestroy disposes it.
     */
    Disposable       mDisposable     = null;

    /**
     * keywords holds the trimmed text of the last submitted search and is sent by getSearchData.
     * isSearch is set when a search is submitted and cleared at the start of onSearchResult.
     */
    String           keywords       = "";
    boolean          isSearch       = false;

    public SoftKeyBoardListener softKeyBoardListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buddhism_search_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        // The lists are created once here; the adapters keep references to these same list
        // objects, and the methods below clear and refill them in place.
        syncObject   = new Object();
        searchlist   = new ArrayList<SearchObject>();
        historylist  = new ArrayList<String>();
        hotlist      = new ArrayList<String>();

        ImageView appBack = findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView appTitle = findViewById(R.id.appTitle);
        appTitle.setVisibility(View.GONE);

        rootLayout = (LinearLayout)findViewById(R.id.rootLayout);
        // Registered before the other views are looked up; its callbacks use dataLayout,
        // defaultFrame and wordsEdit only when the keyboard changes state.
        softKeyboardListnenr();

        wordsEdit   = (EditText)findViewById(R.id.wordsEdit);
        searchText  = (TextView)findViewById(R.id.searchText);
        refreshLayout = (TwinklingRefreshLayout)findViewById(R.id.refreshLayout);
        listView    = (ListView)findViewById(R.id.listView);
        defaultFrame= (FrameLayout)findViewById(R.id.defaultFrame);
        historyFrame= (FrameLayout)findViewById(R.id.historyFrame);
        historyGridview = (WrapGridView)findViewById(R.id.historyGridview);
        hotFrame    = (FrameLayout)findViewById(R.id.hotFrame);
        hotGridview = (WrapGridView)findViewById(R.id.hotGridview);
        loadImage   = (ImageView)findViewById(R.id.loadImage);
        dataLayout  = (LinearLayout)findViewById(R.id.dataLayout);
        dataText    = (TextView)findViewById(R.id.dataText);
        networkLayout = (LinearLayout)findViewById(R.id.networkLayout);
        networkBttn   = (TextView)findViewById(R.id.networkBttn);

        dataLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));

        // An empty trimmed input shows a toast and returns, leaving isSearch false. Otherwise
        // isSearch is set before startRefresh, so a keyboard-hide event during the search keeps
        // the default panel instead of showing the empty-data layout.
        searchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputMethod();
                keywords = wordsEdit.getText().toString().trim();
                if(TextUtils.isEmpty(keywords)) {
                    doToast("请输入搜索内容");
                    return;
                }
                isSearch = true;

                wordsEdit.clearFocus();
                refreshLayout.startRefresh();
            }
        });
        // Same submit rules as the search button, applied only to the IME search action; the
        // listener returns false for every action, so the event is reported as not consumed.
        wordsEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideInputMethod();
                    keywords = wordsEdit.getText().toString().trim();
                    if(TextUtils.isEmpty(keywords)) {
                        doToast("请输入搜索内容");
                    }
                    else {
                        isSearch = true;
                        wordsEdit.clearFocus();
                        refreshLayout.startRefresh();
                    }
                }
                return false;
            }
        });
        // A pull-down or startRefresh reloads from the first page; pulling up at the bottom
        // requests the page after curr_page.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getSearchData(true);
            }
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getSearchData(false);
            }
        });
        LoadingHView hView = new LoadingHView(this);
        refreshLayout.setHeaderView(hView);
        refreshLayout.setFloatRefresh(false);
        LoadingView fView = new LoadingView(this);
        refreshLayout.setBottomView(fView);

        // Retry button shown while offline; calling getDefaultData again also hides networkLayout
        // once RegHelper.isNetwork reports true.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDefaultData();
            }
        });
        getDefaultData();
    }

    @Override
    public void finish() {
        // Hides the soft keyboard after the finish request, so the back arrow and a normal finish
        // both close it.
        super.finish();
        hideInputMethod();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending result-page request, if any, when the activity is destroyed.
        if(mDisposable!=null) {
            mDisposable.dispose();
        }
    }

    /**
     * 软键盘监听器
     */
    private void softKeyboardListnenr() {
        // When the keyboard opens, the default panel replaces the empty-data layout. When it
        // closes, focus leaves the edit box, and the empty-data layout returns only if no search
        // is pending.
        softKeyBoardListener = SoftKeyBoardListener.setListener(rootLayout, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int keyboardHeight) {
                dataLayout.setVisibility(View.GONE);
                defaultFrame.setVisibility(View.VISIBLE);
            }
            @Override
            public void keyBoardHide(int keyboardHeight) {
                wordsEdit.clearFocus();
                if(!isSearch) {
                    dataLayout.setVisibility(View.VISIBLE);
                    defaultFrame.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Reloads history from the App store and moves value to the front. A new value is inserted at
     * index 0, and the last entry is dropped first when the list already has six or more entries.
     * Example: [a,b,c,d,e,f] plus g gives [g,a,b,c,d,e], and plus c gives [c,a,b,d,e,f]. Each
     * change is saved back through the App, then the grids and their frames are refreshed.
     */
    private void setSearchWordsSave(String value) {
        App app = (App)getApplication();
        historylist.clear();
        historylist.addAll(app.getSearchHistiryListData());

        if(historylist.size() > 0) {
            String text = "";
            // After the loop, text equals value when any stored entry matches, and otherwise stays
            // empty.
            for(String sub:historylist) {
                if(value.equals(sub)) {
                    text = sub;
                }
            }
            if(TextUtils.isEmpty(text)) {
                if(historylist.size() < 6) {
                    historylist.add(0, value);
                    app.saveSearchHistiryListData(historylist);
                } else {
                    historylist.remove(historylist.size() - 1);
                    historylist.add(0, value);
                    app.saveSearchHistiryListData(historylist);
                }
            } else {
                // remove(Object) drops the first equal entry, so an existing keyword moves to the
                // front and the size stays the same.
                historylist.remove(text);
                historylist.add(0, value);
                app.saveSearchHistiryListData(historylist);
            }
        } else {
            historylist.add(0, value);
            app.saveSearchHistiryListData(historylist);
        }

        historyFrame.setVisibility(historylist.size()>0?View.VISIBLE:View.GONE);
        hotFrame.setVisibility(hotlist.size()>0?View.VISIBLE:View.GONE);

        // Adapters are created on first use and reused afterward; updateListData passes the same
        // list object and triggers a redraw.
        if(hisAdapter==null) {
            hisAdapter = new HistoryAdapter(getLayoutInflater(), historylist);
            historyGridview.setAdapter(hisAdapter);
        } else {
            hisAdapter.updateListData(historylist);
        }
        if(hotAdapter==null) {
            hotAdapter = new HotAdapter(getLayoutInflater(), hotlist);
            hotGridview.setAdapter(hotAdapter);
        } else {
            hotAdapter.updateListData(hotlist);
        }
    }

    /**
     * Handler for a history cell's image: removes every entry equal to value, walking backward so
     * removals do not shift indexes still to be visited. It then saves the list and hides the
     * history frame when it becomes empty. hisAdapter is always set here, because only
     * HistoryAdapter views call this.
     */
    private void setOnItemClick(String value) {
        App app = (App)getApplication();
        for(int i=historylist.size()-1;i>=0;i--) {
            String text = historylist.get(i);
            if(value.equals(text)) {
                historylist.remove(i);
            }
        }
        app.saveSearchHistiryListData(historylist);
        hisAdapter.updateListData(historylist);
        historyFrame.setVisibility(historylist.size()>0?View.VISIBLE:View.GONE);
    }
    /**
     * Runs when a history or hot keyword cell is tapped: the keyword becomes keywords and the edit
     * text before startRefresh, so getSearchData sends it and moves it to the front of history.
     */
    private void setOnItemSearch(String value) {
        hideInputMethod();
        keywords = value;
        wordsEdit.setText(keywords);
        refreshLayout.startRefresh();
    }

    private void getDefaultData() {
        // When RegHelper.isNetwork is false, only the retry layout is shown and nothing is
        // requested.
        boolean isNetwork = RegHelper.isNetwork(this);
        networkLayout.setVisibility(isNetwork?View.GONE:View.VISIBLE);
        if(!RegHelper.isNetwork(this)) {
            return;
        }

        // The cast requires R.drawable.ic_loading to be an AnimationDrawable; any other drawable
        // type makes it throw ClassCastException.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_loading);
        AnimationDrawable animationDrawable = (AnimationDrawable)drawable;
        loadImage.setImageDrawable(drawable);
        loadImage.setVisibility(View.VISIBLE);
        animationDrawable.start();

        JSONObject jsonObject = new JSONObject();
        App        app        = (App)getApplication();
        UserData userData = app.getUserData();
        // History is reloaded here so that onDefaultResult can show it together with the hot
        // keywords from the reply.
        historylist.clear();
        historylist.addAll(app.getSearchHistiryListData());

        try {
            // A logged-out user, with null userData, sends empty strings for userid and token.
            jsonObject.put("userid", (userData==null?"":userData.getUserid()));
            jsonObject.put("token", (userData==null?"":userData.getToken()));
            jsonObject.put("keyVersion", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Success and failure both end in onDefaultResult; a failure passes null content, so the
        // method sees a non-zero code.
        HttpRequest.getInstance().executePost(false, "/api.php?c=Faxian&a=searchKeyList", jsonObject, new OnHttpResultListener(){
            @Override
            public void onHttpSuccess(int code, String message, String content) {
                onDefaultResult(code, message, content);
            }
            @Override
            public void onHttpFail(int code, String message) {
                onDefaultResult(code, message, null);
            }
        });
    }
    // code: 0 = success, 2 = not logged in
    private void onDefaultResult(int code, String message, String content) {
        // The loader stops and hotlist is cleared before the code is checked, so a failed request
        // leaves the hot section empty.
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);
        hotlist.clear();

        if(code == 0) {
            try {
                if(!TextUtils.isEmpty(content)) {
                    JSONObject jsonObject = new JSONObject(content);
                    // version and isUpdate are read, but the returned values are not kept; only
                    // the hotKey array is copied into hotlist, one string per element.
                    RegHelper.getJSONString(jsonObject, "version");
                    RegHelper.getJSONInt(jsonObject, "isUpdate");
                    JSONArray array = new JSONArray(RegHelper.getJSONArrayText(jsonObject, "hotKey"));
                    for(int i=0;i<array.length();i++) {
                        hotlist.add(array.getString(i));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A parse error turns the reply into a failure: code becomes -1, and the message
                // is network_exception when content is null or json_exception otherwise.
                code = -1;
                message = getResources().getString(content==null?R.string.network_exception:R.string.json_exception);
            }
        }
        if(code == 0) {
            // The default panel shows when either list has entries. With two history items and no
            // hot keys, the panel and the history frame show and the hot frame is hidden.
            defaultFrame.setVisibility((historylist.size()>0||hotlist.size()>0)?View.VISIBLE:View.GONE);
            historyFrame.setVisibility(historylist.size()>0?View.VISIBLE:View.GONE);
            hotFrame.setVisibility(hotlist.size()>0?View.VISIBLE:View.GONE);

            if(hisAdapter==null) {
                hisAdapter = new HistoryAdapter(getLayoutInflater(), historylist);
                historyGridview.setAdapter(hisAdapter);
            } else {
                hisAdapter.updateListData(historylist);
            }
            if(hotAdapter==null) {
                hotAdapter = new HotAdapter(getLayoutInflater(), hotlist);
                hotGridview.setAdapter(hotAdapter);
            } else {
                hotAdapter.updateListData(hotlist);
            }
        }
        else {
            // For code 2 the stored user is cleared and LoginPage is opened for a result;
            // onActivityResult reloads this data when the reply carries login=true. Every non-zero
            // code ends with a toast of message.
            if(code == 2) {
                App app = (App)getApplication();
                app.setUserData(null);

                Intent intent = new Intent(this, LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
            doToast(message);
        }
    }

    /**
     * While offline, shows a toast and closes whichever indicator is running, the refresh header
     * or the load-more footer, so the layout does not stay spinning.
     */
    public void getSearchData(final boolean refresh) {
        if(!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            if(refresh) {
                refreshLayout.finishRefreshing();
            } else {
                refreshLayout.finishLoadmore();
            }
            return;
        }
        defaultFrame.setVisibility(View.GONE);
        // Any earlier request is disposed before load_page is overwritten, so only the newest
        // request's page is tracked. Example: with curr_page 2, a load-more sets load_page to 3
        // and a refresh sets it to 1.
        synchronized (syncObject) {
            if(mDisposable!=null) {
                mDisposable.dispose();
            }
            load_page = refresh?PAGE_FROM:(curr_page+1);

            App        app        = (App)getApplication();
            JSONObject jsonObject = new JSONObject();
            try {
                // Location, city and order are sent as fixed values, so only keywords and page
                // vary between requests.
                jsonObject.put("longitude", 0);
                jsonObject.put("latitude", 0);
                jsonObject.put("keywords", keywords);
                jsonObject.put("city", 0);
                jsonObject.put("join_hands", -1);
                jsonObject.put("order", 0);
                jsonObject.put("page", load_page);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Every request records keywords in history, including each load-more page, which only
            // moves the keyword to the front again.
            setSearchWordsSave(keywords);

            // The disposable is stored while the lock is held, and both callbacks take the same
            // lock before onSearchResult runs.
            mDisposable = HttpRequest.getInstance().executePost(false, "/api.php?c=Faxian&a=templeList", jsonObject, new OnHttpResultListener(){
                @Override
                public void onHttpSuccess(int code, String message, String content) {
                    synchronized (syncObject) {
                        onSearchResult(code, message, content, refresh);
                    }
                }
                @Override
                public void onHttpFail(int code, String message) {
                    synchronized (syncObject) {
                        onSearchResult(code, message, null, refresh);
                    }
                }
            });
        }
    }
    /**
     * isSearch is cleared first, even when the result is then ignored.
     */
    public void onSearchResult(int code, String message, String content, boolean refresh) {
        isSearch = false;
        // A result is applied only when load_page is the first page or one past curr_page. After
        // page 3 is applied, curr_page is 3, so another callback while load_page is still 3 is
        // dropped; first-page results always pass.
        if(load_page!=PAGE_FROM&&load_page!=(curr_page+1)) {
            return;
        }

        if(code == 0) {
            try {
                // A refresh empties the list before parsing so page 1 replaces the old results; a
                // load-more appends. The body must be a JSON array of objects carrying the fields
                // read below.
                if(refresh) {
                    searchlist.clear();
                }
                if(!TextUtils.isEmpty(content)) {
                    JSONArray array = new JSONArray(content);
                    for(int i=0;i<array.length();i++) {
                        JSONObject object= array.getJSONObject(i);
                        int tid          = RegHelper.getJSONInt(object, "tid");
                        String name      = RegHelper.getJSONString(object, "name");
                        String cover_url = RegHelper.getJSONString(object, "cover_url");
                        String distance  = RegHelper.getJSONString(object, "distance");
                        String followers = RegHelper.getJSONString(object, "followers");
                        String followers_desc= RegHelper.getJSONString(object, "followers_desc");
                        String city_code = RegHelper.getJSONString(object, "city_code");
                        String city      = RegHelper.getJSONString(object, "city");
                        String introduction  = RegHelper.getJSONString(object, "introduction");

                        SearchObject subobject = new SearchObject(tid, name, cover_url, distance, followers, followers_desc, city_code, city, introduction);
                        searchlist.add(subobject);
                    }
                    // Reports how many items this page returned; it is not called when content is
                    // empty.
                    refreshLayout.finishData(array.length());
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Items parsed before the error stay in searchlist, and the adapter is told to
                // redraw them before the reply is turned into a failure.
                if(mAdapter!=null) {
                    mAdapter.notifyDataSetChanged();
                }
                code    = -1;
                message = getResources().getString(content==null?R.string.network_exception:R.string.json_exception);
            }
        }
        // The indicator that started this request is closed on success and on failure, but not
        // when the result was dropped by the page check above.
        if(refresh) {
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }

        if(code == 0) {
            // The empty-state layout and the default panel show only when searchlist is empty
            // after this page.
            dataLayout.setVisibility((searchlist.size()>0)?View.GONE:View.VISIBLE);
            dataText.setText("哎呀,空空如也\n你可以试着搜索一下别的寺院!");

            if(mAdapter==null) {
                mAdapter = new SearchAdapter(getLayoutInflater(), searchlist);
                listView.setAdapter(mAdapter);
            } else {
                mAdapter.updateListData(searchlist);
            }
            // curr_page advances only on success. If a load-more for page 2 fails, curr_page stays
            // 1 and the next load-more asks for page 2 again.
            curr_page = load_page;
            defaultFrame.setVisibility((searchlist.size()>0)?View.GONE:View.VISIBLE);
        }
        else {
            // For code 2 the stored user is cleared and LoginPage is started without a request
            // code, so its result does not reach onActivityResult.
            if(code == 2) {
                App app = (App)getApplication();
                app.setUserData(null);

                Intent intent = new Intent(this, LoginPage.class);
                startActivity(intent);
            }
            doToast(message);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A login launched by onDefaultResult reloads the default panel only when the returned
        // intent carries login=true; a missing intent counts as false.
        if(requestCode==REQUEST_LOGIN&&resultCode== Activity.RESULT_OK) {
            boolean isLogin = (data!=null?data.getBooleanExtra("login", false):false);
            if(isLogin) {
                getDefaultData();
            }
        }
        // A RESULT_OK carrying callback=true reruns the current search from page 1.
        if(requestCode==ATTENTION_CHILD&&resultCode== Activity.RESULT_OK) {
            boolean isAttention = (data!=null?data.getBooleanExtra("callback", false):false);
            if(isAttention) {
                refreshLayout.startRefresh();
            }
        }
    }

    /**
     * Grid adapter over the history list. Each cell shows its keyword, the cell's image removes
     * that keyword through setOnItemClick, and tapping the cell searches it through
     * setOnItemSearch.
     */
    class HistoryAdapter extends BaseAdapter {
        LayoutInflater    inflater = null;
        List<String>      datalist = null;

        public HistoryAdapter(LayoutInflater inflater, List<String> list) {
            this.inflater = inflater;
            this.datalist = list;
        }
        /**
         * Replaces the reference and redraws; callers pass historylist itself, so the adapter and
         * the activity share one list.
         */
        public void updateListData(List<String> list) {
            this.datalist = list;
            this.notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return datalist.size();
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder holder = null;
            // Recycled cells reuse the ViewHolder stored in the tag; new cells are inflated from
            // the same item layout HotAdapter uses.
            if (convertView == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.item_buddhism_search_hot, null);
                holder.itemImage = (ImageView) view.findViewById(R.id.itemImage);
                holder.itemText  = (TextView)  view.findViewById(R.id.itemText);
                view.setTag(holder);
            } else {
                view = convertView;
                holder=(ViewHolder) view.getTag();
            }

            // The remove handler captures this cell's keyword when bound, while the cell click
            // reads datalist at position only when tapped.
            final String values = datalist.get(position);
            holder.itemImage.setVisibility(View.VISIBLE);
            holder.itemText.setText(values);
            holder.itemImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOnItemClick(values);
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOnItemSearch(datalist.get(position));
                }
            });
            return view;
        }
        class ViewHolder {
            ImageView itemImage;
            TextView  itemText;
        }
    }

    /**
     * Grid adapter over hotlist using the same cell layout as history; it sets only the text and a
     * click that searches the keyword, leaving itemImage untouched.
     */
    class HotAdapter extends BaseAdapter {
        LayoutInflater    inflater = null;
        List<String>      datalist = null;

        public HotAdapter(LayoutInflater inflater, List<String> list) {
            this.inflater = inflater;
            this.datalist = list;
        }
        public void updateListData(List<String> list) {
            this.datalist = list;
            this.notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return datalist.size();
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.item_buddhism_search_hot, null);
                holder.itemImage = (ImageView) view.findViewById(R.id.itemImage);
                holder.itemText  = (TextView)  view.findViewById(R.id.itemText);
                view.setTag(holder);
            } else {
                view = convertView;
                holder=(ViewHolder) view.getTag();
            }

            holder.itemText.setText(datalist.get(position));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setOnItemSearch(datalist.get(position));
                }
            });
            return view;
        }
        class ViewHolder {
            ImageView itemImage;
            TextView  itemText;
        }
    }

    /**
     * List adapter over searchlist. Each row shows the cover image, follower text, name, distance
     * and introduction, and a tap opens BuddhismDeatilsPage with the row's tid using
     * ATTENTION_CHILD.
     */
    class SearchAdapter extends BaseAdapter {
        LayoutInflater inflater = null;
        List<SearchObject> datalist = null;

        public SearchAdapter(LayoutInflater inflater, List<SearchObject> list) {
            this.inflater = inflater;
            this.datalist = list;
        }

        public void updateListData(List<SearchObject> list) {
            this.datalist = list;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return datalist.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.item_buddhism_search, null);
                holder.itemImage = (ImageView) view.findViewById(R.id.itemImage);
                holder.numberText= (TextView)  view.findViewById(R.id.numberText);
                holder.nameText  = (TextView)  view.findViewById(R.id.nameText);
                holder.areaText  = (TextView)  view.findViewById(R.id.areaText);
                holder.contentText = (TextView) view.findViewById(R.id.contentText);
                view.setTag(holder);
            } else {
                view = convertView;
                holder=(ViewHolder) view.getTag();
            }

            final SearchObject data = datalist.get(position);
            // Loads cover_url into the row image, with image_default_video as the fallback
            // drawable.
            TCUtils.showSquarepicWithUrl(BuddhismSearchPage.this, holder.itemImage, data.cover_url, R.drawable.image_default_video);
            holder.numberText.setText(data.followers_desc);
            holder.nameText.setText(data.name);
            holder.areaText.setText(data.distance);
            // trim() requires introduction to be non-null, which depends on what
            // RegHelper.getJSONString returned while parsing.
            holder.contentText.setText(data.introduction.trim());

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(BuddhismSearchPage.this, BuddhismDeatilsPage.class);
                    intent.putExtra("tid", data.tid);
                    startActivityForResult(intent, ATTENTION_CHILD);
                }
            });
            return view;
        }
        class ViewHolder {
            ImageView itemImage;
            TextView  numberText;
            TextView  nameText;
            TextView  areaText;
            TextView  contentText;
        }
    }

    /**
     * Value holder for one result element, built in onSearchResult from the JSON fields of the
     * same names and read by SearchAdapter when it binds a row.
     */
    class SearchObject {
        int     tid;
        String  name;
        String  cover_url;
        String  distance;
        String  followers;
        String  followers_desc;
        String  city_code;
        String  city;
        String  introduction;


        public SearchObject(int tid, String name, String cover_url, String distance, String followers, String followers_desc, String city_code, String city, String introduction) {
            this.tid              = tid;
            this.name             = name;
            this.cover_url        = cover_url;
            this.distance         = distance;
            this.followers        = followers;
            this.followers_desc   = followers_desc;
            this.city_code        = city_code;
            this.city             = city;
            this.introduction     = introduction;
        }

    }
}
