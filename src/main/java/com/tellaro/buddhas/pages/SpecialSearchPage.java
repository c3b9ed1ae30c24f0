/*
 * Activity that searches by keyword and shows the results page by page in a pull-to-refresh list.
 * A search starts from the keyboard's search action or a tap on the search label. Either one
 * starts the refresh layout's refresh, whose onRefresh callback calls getSearchData(true), while
 * load-more calls getSearchData(false). getSearchData posts the trimmed keyword and page number
 * and keeps the returned Disposable under syncObject. The HTTP callbacks run onSearchResult under
 * that same lock. onSearchResult parses the JSON array, replaces or extends searchlist, updates
 * the empty state and adapter, and advances curr_page.
 */
package com.tellaro.buddhas.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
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
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpecialSearchPage extends BaseActivity {

    /**
     * Lock shared by getSearchData, both HTTP callbacks and onDestroy, so mDisposable and the
     * paging fields are only changed by one of them at a time.
     */
    Object syncObject = null;
    EditText wordsEdit = null;
    TextView searchText = null;
    FrameLayout titleFrame = null;
    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    /**
     * Handle of the request most recently started; it is disposed before the next request is
     * started and again in onDestroy.
     */
    Disposable mDisposable;

    int PAGE_FROM = 1;
    /**
     * load_page is the page being requested and curr_page the last page applied to the list. Both
     * start at 0, meaning nothing loaded, so a load-more before any refresh asks for page 0 + 1 =
     * 1.
     */
    int load_page = PAGE_FROM - 1, curr_page = PAGE_FROM - 1, PAGE_SIZE = 10;


    List<SearchObject> searchlist = null;;
    SearchAdapter mAdapter = null;

    /**
     * Set true when a search is started and reset to false in onSearchResult.
     */
    boolean isSearch = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.special_search_page);

        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        syncObject = new Object();
        searchlist = new ArrayList<>();
        ImageView backImage = (ImageView) findViewById(R.id.appBack);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleView = (TextView) findViewById(R.id.appTitle);
        titleView.setText("");
        wordsEdit = (EditText) findViewById(R.id.wordsEdit);
        searchText = (TextView) findViewById(R.id.searchText);
        titleFrame = (FrameLayout) findViewById(R.id.titleFrame);
        refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.refreshLayout);
        listView = (ListView) findViewById(R.id.listView);
        loadImage = (ImageView) findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataText = (TextView) findViewById(R.id.dataText);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);
        dataLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));

        wordsEdit.setFocusable(true);
        wordsEdit.setFocusableInTouchMode(true);
        wordsEdit.requestFocus();

        // Shows the soft keyboard for the edit text 200 ms after creation. The task runs on the
        // Timer's own thread, and cancel() after the single run lets that thread end.
        Timer timer = new Timer();//实例化Timer类
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(wordsEdit, 0);
                timer.cancel();
            }
        }, 200);

        searchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputMethod();
                // A keyword that is empty after trimming only shows a toast and sends no request.
                if (TextUtils.isEmpty(wordsEdit.getText().toString().trim())) {
                    doToast("请输入搜索内容");
                } else {
                    isSearch = true;
                    wordsEdit.clearFocus();
                    // Starting the refresh goes through the layout's onRefresh callback below, so
                    // a search always requests page 1 and replaces the list.
                    refreshLayout.startRefresh();
                }
            }
        });
        wordsEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideInputMethod();
                    String content = wordsEdit.getText().toString();
                    if (TextUtils.isEmpty(content.trim())) {
                        doToast("请输入搜索内容");
                    } else {
                        isSearch = true;
                        wordsEdit.clearFocus();
                        refreshLayout.startRefresh();
                    }
                }
                // Returning false leaves the edit text's default handling of the action in place.
                return false;
            }
        });

        RegHelper.filterCondition(this, wordsEdit, false, false, false, false);

        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                getSearchData(true);
            }
            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                getSearchData(false);
            }
        });

        LoadingHView headerView = new LoadingHView(this);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);
        LoadingView loadingView = new LoadingView(this);
        refreshLayout.setBottomView(loadingView);
    }
    @Override
    public void finish() {
        super.finish();
        // Hides the keyboard, which may still be open from the edit text, when the page closes.
        hideInputMethod();
    }
    @Override
    protected void onDestroy() {
        // Disposes any pending request under the same lock the result callbacks take.
        synchronized (syncObject) {
            if (mDisposable != null) {
                mDisposable.dispose();
                mDisposable = null;
            }
        }
        super.onDestroy();
    }
    /**
     * 获取搜索数据
     *
     * @param type true:下拉刷新 false:上拉加载更多
     */
    public void getSearchData(boolean type) {
        // Without a network connection, the spinning header or footer is stopped so it does not
        // keep animating, and no paging field changes.
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            if (type) refreshLayout.finishRefreshing();
            else refreshLayout.finishLoadmore();
            return;
        }
        final boolean refresh = type;
        synchronized (syncObject) {
            // Disposes the previous request before starting another.
            if (mDisposable != null)
                mDisposable.dispose();

            // A refresh always asks for page 1; a load-more asks for the page after the last
            // applied one, e.g. curr_page 3 gives load_page 4.
            load_page = type ? PAGE_FROM : curr_page + 1;

            JSONObject jsonObject = new JSONObject();
            String keyword = wordsEdit.getText().toString().trim();

            // A failed put is only printed; the request is still sent with whatever fields were
            // set.
            try {
                jsonObject.put("keywords", keyword);
                jsonObject.put("page", load_page);
            } catch (Exception e) {
                e.printStackTrace();
            }

            mDisposable = HttpRequest.getInstance().executePost(false, "/api.php?c=Zhuanti&a=ztsearch", jsonObject, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int code, String message, String data) {
                    // Result handling takes the lock so it cannot interleave with a new
                    // getSearchData call or with onDestroy.
                    synchronized (syncObject) {
                        onSearchResult(code, message, data, refresh);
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

    public void onSearchResult(int code, String message, String json, boolean type) {
        final boolean refresh = type;
        isSearch = false;
        // Applies the result only if it is for page 1 or for the page after curr_page. After a
        // load-more of page 3 succeeds, curr_page becomes 3, so a second result for load_page 3
        // fails both tests (3 ≠ 1, 3 ≠ 4) and is dropped.
        if (load_page == PAGE_FROM || load_page == curr_page + 1) {
            String resultMsg = message;

            if (code == 0) {
                try {
                    // Items go into a temporary list first, so a parse error part-way through the
                    // array leaves searchlist unchanged.
                    List<SearchObject> parsed = new ArrayList<>();
                    // A null or empty body counts as a page with no items; on a refresh this
                    // clears the list and leads to the empty-state view.
                    if (!TextUtils.isEmpty(json)) {
                        JSONArray datalist = new JSONArray(json);
                        for (int i = 0; i < datalist.length(); ++i) {
                            JSONObject item = datalist.getJSONObject(i);
                            int anchorid = RegHelper.getJSONInt(item, "anchorid");
                            String content = RegHelper.getJSONString(item, "content");
                            String picurl = RegHelper.getJSONString(item, "picurl");
                            String anchor_name = RegHelper.getJSONString(item, "anchor_name");
                            int son_cateid = RegHelper.getJSONInt(item, "son_cateid");
                            parsed.add(new SearchObject(anchorid,
                                    content, picurl, anchor_name, son_cateid));
                        }
                    }
                    if (refresh)
                        searchlist.clear();
                    searchlist.addAll(parsed);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A null body gets the network message, any other parse failure the JSON
                    // message. Code -1 then sends control to the toast branch, so curr_page is not
                    // advanced.
                    resultMsg = getResources().getString(json == null ? R.string.network_exception :
                            R.string.json_exception);
                    code = -1;//设置为-1,JSON解析异常
                }
            }

            // The header or footer animation is finished whether the request succeeded or failed.
            if (refresh) {
                refreshLayout.finishRefreshing();
            } else {
                refreshLayout.finishLoadmore();
            }

            if (code == 0) {
                // The empty-state layout is shown and the title frame hidden only when the whole
                // list, not just this page, is empty.
                dataLayout.setVisibility(searchlist.size() > 0 ? View.GONE : View.VISIBLE);
                dataText.setText("哎呀,空空如也\n你可以试着搜索一下别的师父!");
                titleFrame.setVisibility(searchlist.size() > 0 ? View.VISIBLE : View.GONE);

                // The adapter is created on the first successful result and holds the same
                // searchlist object, so later calls only need to notify it of the change.
                if (mAdapter == null) {
                    mAdapter = new SearchAdapter(getLayoutInflater(), searchlist);
                    listView.setAdapter(mAdapter);
                } else {
                    mAdapter.updateListData(searchlist);
                }
                // curr_page moves only on success, so after a failed load-more the next load-more
                // asks for the same page again.
                curr_page = load_page;
            } else {
                // 2: 登录失效，需要重新登录
                if (code == 2) {
                    ((App) getApplication()).setUserData(null);
                    startActivity(new Intent(SpecialSearchPage.this, LoginPage.class));
                }
                // Any nonzero code, including -1 from a parse failure, ends in a toast of the
                // message.
                doToast(resultMsg);
            }
        }
    }

    /**
     * One search result row, filled from the anchorid, content, picurl, anchor_name and son_cateid
     * fields of a JSON item.
     */
    class SearchObject {
        int anchorid;
        String content;
        String picurl;
        String anchor_name;
        int son_cateid;
        public SearchObject(int ancorid, String content, String picurl, String name, int cateid) {
            this.anchorid = ancorid;
            this.content = content;
            this.picurl = picurl;
            this.anchor_name = name;
            this.son_cateid = cateid;
        }
    }

    /**
     * List adapter over searchlist; it reads the list directly, so every change to searchlist must
     * be followed by notifyDataSetChanged.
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
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the row position as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View view = convertView;
            // Inflates a row and caches its child views in a ViewHolder tag only when no recycled
            // view is supplied; recycled rows reuse the cached views.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.item_special_search, null);
                holder.picImage = (ImageView) view.findViewById(R.id.picImage);
                holder.titleText = (TextView) view.findViewById(R.id.titleText);
                holder.contentText = (TextView) view.findViewById(R.id.contentText);
                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();
            }
            final SearchObject data = datalist.get(position);
            // Loads the picture from picurl, with image_default_video as the default drawable.
            TCUtils.showSquarepicWithUrl(SpecialSearchPage.this, holder.picImage, data.picurl,
                    R.drawable.image_default_video);

            holder.titleText.setText(data.anchor_name);
            holder.contentText.setText(data.content);

            // The click listener is set again on every bind so that a recycled row opens the item
            // now shown at this position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens MasterInfoPage with the row's anchorid, son_cateid and anchor_name as
                    // the "anchorid", "son_cateid" and "name" extras.
                    Intent intent = new Intent(SpecialSearchPage.this, MasterInfoPage.class);
                    intent.putExtra("anchorid", data.anchorid);
                    intent.putExtra("son_cateid",data.son_cateid);
                    intent.putExtra("name", data.anchor_name);
                    startActivity(intent);
                }
            });

            return view;
        }

        class ViewHolder {
            ImageView picImage;
            TextView titleText;
            TextView contentText;
        }
    }
}
