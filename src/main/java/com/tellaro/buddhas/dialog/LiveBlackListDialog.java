/*
 * Shows a full-screen dialog for managing a live room's blacklist, with two tabs: one searches
 * members by keyword, and the other lists members already blacklisted for the anchor set through
 * setInitBlackData. Each tab fills a shared-list adapter from paged JSON POST requests, and each
 * uses a refresh layout whose load-more callback fetches the next page. A row's button calls
 * setMemberGag, which toggles that member's state on the server, updates matching search rows in
 * place and reloads the blacklist tab when it is open. Show, dismiss and server results are
 * reported through OnLiveBlackListener, and only the tab that is open triggers blacklist loading.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveBlackListDialog extends Dialog implements View.OnClickListener {

    /**
     * Receives show and dismiss notices and member changes; it may be null, so every call is
     * guarded.
     */
    OnLiveBlackListener mListener = null;
    Context mContext = null;
    /**
     * The loading animation, shared by every request; startLoading attaches and starts it, and
     * stopLoading detaches it from the image.
     */
    AnimationDrawable loadDrawable = null;

    App appDefault = null;

    TextView appTitle = null;

    FrameLayout jinFrame = null;
    FrameLayout yijinFrame = null;
    PagerLayout tabLayout = null;

    EditText inputGEdit = null;
    TextView searchGText = null;
    ListView listGView = null;
    LinearLayout dataGLayout = null;
    TextView dataGText = null;
    ListView listRView = null;
    LinearLayout dataRLayout = null;
    TextView dataRText = null;
    /**
     * These lists are handed to the adapters by reference, so clearing or adding here changes what
     * the adapters show after the next notify.
     */
    List<RecordObject> dataGlist = new ArrayList<RecordObject>();
    List<RecordObject> dataRlist = new ArrayList<RecordObject>();
    RecordAdapter gAdapter = null;
    RecordAdapter rAdapter = null;

    TwinklingRefreshLayout refresRhLayout = null;
    TwinklingRefreshLayout refresGhLayout = null;

    LinearLayout loadLayout = null;
    ImageView loadImage = null;
    TextView loadText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    /**
     * The trimmed search text, sent as the search key; it is set only after the empty and emoji
     * checks pass, and reset on dismiss.
     */
    String keyWord = "";
    /**
     * Pages are numbered from PAGE_FROM, so the counters below start at 0 and the first refresh
     * asks for page 1.
     */
    int PAGE_FROM = 1;
    /**
     * Load_page is the page most recently requested and Curr_page is the last page applied to the
     * list; load-more asks for Curr_page + 1.
     */
    int GLoad_page = PAGE_FROM - 1;
    int GCurr_page = PAGE_FROM - 1;
    int RLoad_page = PAGE_FROM - 1;
    int RCurr_page = PAGE_FROM - 1;

    /**
     * Anchor id sent with every request; it stays 0 until setInitBlackData is called, so call that
     * before show.
     */
    int serverUserId = 0;

    /**
     * Builds a dialog that ignores outside touches and stretches its window to match the parent in
     * both directions; the window attributes are set after setContentView.
     */
    public LiveBlackListDialog(Context context) {
        super(context, R.style.dialog);
        setCanceledOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_live_blacklist);

        WindowManager.LayoutParams dialogLayParams = getWindow().getAttributes();
        dialogLayParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        dialogLayParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(dialogLayParams);

        mContext = context;
        appDefault = App.getApplication();
        // The cast requires the loading drawable to be an animation list; any other drawable type
        // throws here.
        loadDrawable = (AnimationDrawable) context.getResources().getDrawable(R.drawable.ic_loading);
        intialize(context);
    }

    /**
     * Same setup as the public constructor, but with the other dialog style and without the
     * outside-touch or size settings.
     */
    protected LiveBlackListDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, R.style.dialogStyle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_live_blacklist);

        mContext = context;
        appDefault = App.getApplication();
        loadDrawable = (AnimationDrawable) context.getResources().getDrawable(R.drawable.ic_loading);
        intialize(context);
    }

    /**
     * Binds every view, wires the tab, refresh, search and retry listeners, and selects the first
     * tab; it must run after setContentView, or every findViewById returns null.
     */
    private void intialize(Context context) {
        ImageView backView = (ImageView) findViewById(R.id.appBack);
        appTitle = (TextView) findViewById(R.id.appTitle);
        appTitle.setText("黑名单管理");
        backView.setOnClickListener(this);

        jinFrame = (FrameLayout) findViewById(R.id.jinFrame);
        yijinFrame = (FrameLayout) findViewById(R.id.yijinFrame);
        tabLayout = (PagerLayout) findViewById(R.id.tabLayout);
        inputGEdit = (EditText) findViewById(R.id.inputGEdit);
        searchGText = (TextView) findViewById(R.id.searchGText);
        listGView = (ListView) findViewById(R.id.listGView);
        dataGLayout = (LinearLayout) findViewById(R.id.dataGLayout);
        dataGText = (TextView) findViewById(R.id.dataGText);
        listRView = (ListView) findViewById(R.id.listRView);
        dataRLayout = (LinearLayout) findViewById(R.id.dataRLayout);
        dataRText = (TextView) findViewById(R.id.dataRText);
        loadLayout = (LinearLayout) findViewById(R.id.loadLayout);
        loadImage = (ImageView) findViewById(R.id.loadImage);
        loadText = (TextView) findViewById(R.id.loadText);
        refresRhLayout = (TwinklingRefreshLayout) findViewById(R.id.refresRhLayout);
        refresGhLayout = (TwinklingRefreshLayout) findViewById(R.id.refresGhLayout);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);

        tabLayout.setOnPageListener(new PagerLayout.OnPageListener() {
            @Override
            public void onPageChange(int index) {
                // Index 0 marks the search tab as selected and index 1 the blacklist tab; other
                // code reads yijinFrame.isSelected() to know which tab is open.
                jinFrame.setSelected(index == 0);
                yijinFrame.setSelected(index == 1);
                // The isShowing check keeps tab changes made while hidden, such as the reset in
                // dismiss, from starting a request.
                if (isShowing() && yijinFrame.isSelected()) {
                    getRecordList();
                }
            }
        });

        // Only load-more is wired, and pull-to-refresh is disabled below, so the blacklist tab
        // reloads from page 1 only through tab changes, the retry button or a toggle.
        refresRhLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getRecordList(false);
            }
        });
        LoadingHView headerView = new LoadingHView(getContext());
        refresRhLayout.setHeaderView(headerView);
        refresRhLayout.setEnableRefresh(false);
        LoadingView bottomView = new LoadingView(getContext());
        refresRhLayout.setBottomView(bottomView);

        refresGhLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                // Load-more on the search tab skips the loading overlay and asks for the next page
                // of the current keyword.
                getSearchGData(false, false);
            }
        });
        LoadingHView headerViewG = new LoadingHView(getContext());
        refresGhLayout.setHeaderView(headerViewG);
        refresGhLayout.setEnableRefresh(false);
        LoadingView bottomViewG = new LoadingView(getContext());
        refresGhLayout.setBottomView(bottomViewG);

        jinFrame.setOnClickListener(this);
        yijinFrame.setOnClickListener(this);
        tabLayout.setPosition(0);

        searchGText.setOnClickListener(this);
        // Applies the helper's length filter to the search field with a limit of 16 and its toast
        // text.
        RegHelper.filterLength(getContext(), inputGEdit, 16, "昵称长度不能超过8个字符", false, false, false, true);
        inputGEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

                // Only the keyboard's search action runs a search; it follows the same checks as
                // the search button. Returning false leaves default handling of the action in
                // place.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();

                    if (TextUtils.isEmpty(inputGEdit.getText().toString().trim())) {
                        Toast.makeText(getContext(), "搜索内容不能为空...", Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    if (AppUtils.containsEmoji(inputGEdit.getText().toString().trim())) {
                        Toast.makeText(getContext(), "不支持表情输入", Toast.LENGTH_SHORT).show();
                        return false;
                    }

                    keyWord = inputGEdit.getText().toString().trim();
                    getSearchGData();
                    return false;
                }
                return false;
            }
        });

        networkBttn.setOnClickListener(this);
    }

    /**
     * Stores the anchor id used by every request; it does not load anything.
     */
    public void setInitBlackData(int anchorId) {
        serverUserId = anchorId;
    }

    public void setOnLiveBlackListListener(OnLiveBlackListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Routes clicks for the back icon, both tab headers, the search button and the network
        // retry button.
        switch (v.getId()) {
            case R.id.appBack: {
                dismiss();
                break;
            }
            case R.id.jinFrame: {
                tabLayout.setPosition(0);
                break;
            }
            case R.id.yijinFrame: {
                tabLayout.setPosition(1);
                break;
            }
            case R.id.searchGText: {
                hideKeyboard();

                if (TextUtils.isEmpty(inputGEdit.getText().toString().trim())) {
                    Toast.makeText(getContext(), "搜索内容不能为空...", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (AppUtils.containsEmoji(inputGEdit.getText().toString().trim())) {
                    Toast.makeText(getContext(), "不支持表情输入", Toast.LENGTH_SHORT).show();
                    return;
                }

                keyWord = inputGEdit.getText().toString().trim();
                getSearchGData();
                break;
            }
            case R.id.networkBttn: {
                // Retry reloads only the blacklist tab, because only getRecordList shows the
                // network panel.
                if (yijinFrame.isSelected()) {
                    getRecordList();
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void show() {
        super.show();

        if (mListener != null) {
            mListener.onViewDismiss(false);
        }
    }

    @Override
    public void dismiss() {
        hideKeyboard();
        super.dismiss();

        if (tabLayout != null) {
            tabLayout.setPosition(0);
        }
        if (gAdapter != null) {
            gAdapter.clearAllData();
        }
        if (inputGEdit != null) {
            inputGEdit.setText("");
        }
        if (dataGLayout != null) {
            dataGLayout.setVisibility(View.GONE);
        }

        keyWord = "";

        if (mListener != null) {
            mListener.onViewDismiss(true);
        }
    }

    public void hideKeyboard() {
        InputMethodManager mInputMethodManager = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The search field's window token is used because it is the field that opens the keyboard.
        mInputMethodManager.hideSoftInputFromWindow(inputGEdit.getWindowToken(), 0);
    }

    /**
     * Shows the overlay and starts the animation; an empty string hides the label, as
     * getRecordList passes.
     */
    private void startLoading(String loadString) {
        loadImage.setImageDrawable(loadDrawable);
        loadLayout.setVisibility(View.VISIBLE);

        loadText.setVisibility(TextUtils.isEmpty(loadString) ? View.GONE : View.VISIBLE);
        loadText.setText(loadString);
        loadDrawable.start();
    }

    private void stopLoading() {
        loadImage.setImageDrawable(null);
        loadLayout.setVisibility(View.GONE);

        loadText.setVisibility(View.GONE);
    }

    //禁言列表
    public void getRecordList() {
        getRecordList(true);
    }

    /**
     * Loads one page of the blacklist: refresh true asks for page 1 and replaces the list, and
     * false asks for RCurr_page + 1 and appends. Without a network it shows the offline panel,
     * ends load-more and returns without a request.
     */
    public void getRecordList(final boolean refresh) {
        networkLayout.setVisibility(RegHelper.isNetwork(mContext) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(mContext.getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(mContext)) {
            refresRhLayout.finishLoadmore();
            return;
        }
        startLoading("");

        // Example: after page 2 has been applied, RCurr_page is 2, so load-more asks for 3 and
        // refresh asks for 1.
        RLoad_page = refresh ? PAGE_FROM : (RCurr_page + 1);
        UserData userData = appDefault.getUserData();

        JSONObject jsonObject = new JSONObject();
        try {
            // With no logged-in user, empty strings are sent for userid and token instead of
            // failing before the request.
            jsonObject.put("userid", userData == null ? "" : userData.getUserid());
            jsonObject.put("token", userData == null ? "" : userData.getToken());
            jsonObject.put("anchorid", serverUserId);
            jsonObject.put("liveid", 0);
            jsonObject.put("page", RLoad_page);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Success and failure share one handler; failure passes null data, and the handler uses
        // that to choose the error text.
        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=shutupSet", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int i, String s, String s1) {
                onRecordResult(i, s, s1, refresh);
            }

            @Override
            public void onHttpFail(int i, String s) {
                onRecordResult(i, s, null, refresh);
            }
        });
    }

    /**
     * Applies a blacklist page: it hides the loading overlay, parses rows, ends the refresh state,
     * and then either shows the list or toasts the message.
     */
    private void onRecordResult(int status, String message, String data, boolean refresh) {
        stopLoading();

        // The check uses the latest requested page, not the page this reply belongs to. Example:
        // Curr 2 and Load 3 passes; Load 5 with Curr 2 returns early without ending the load-more
        // state.
        if (RLoad_page != PAGE_FROM && RLoad_page != (RCurr_page + 1)) {
            return;
        }

        if (status == 0) {
            try {
                if (refresh) {
                    // Clearing only on refresh lets load-more append the next page to rows already
                    // shown.
                    dataRlist.clear();
                }
                if (!TextUtils.isEmpty(data)) {
                    JSONArray dataArray = new JSONArray(data);
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject object = dataArray.getJSONObject(i);
                        // Blacklist rows are created with isShutup 1 and isManager 1, so each
                        // row's button shows the remove label and a tap sends 0.
                        dataRlist.add(new RecordObject(RegHelper.getJSONInt(object, "uid"), RegHelper.getJSONString(object, "guanchan_number"),
                                RegHelper.getJSONString(object, "nickname"), RegHelper.getJSONString(object, "username"),
                                RegHelper.getJSONString(object, "picurl"), 1, 1));
                    }

                    // The refresh layout receives the number of rows just returned; it is not
                    // called when the data string is empty.
                    refresRhLayout.finishData(dataArray.length());
                }
            } catch (Exception e) {
                e.printStackTrace();

                // A parse failure turns success into status -1, so the error branch toasts a
                // network or JSON message depending on whether data was null.
                status = -1;
                message = mContext.getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (refresh) {
            refresRhLayout.finishRefreshing();
        } else {
            refresRhLayout.finishLoadmore();
        }

        if (status == 0) {
            // The empty-state panel shows only when the combined list is empty, so after any page
            // has loaded an empty later page keeps the list visible.
            dataRLayout.setVisibility(dataRlist.size() > 0 ? View.GONE : View.VISIBLE);
            dataRText.setText("暂无黑名单信息");

            // The adapter is created on the first success and reused after that; updateListData
            // passes the same list and forces a redraw.
            if (rAdapter == null) {
                rAdapter = new RecordAdapter(LayoutInflater.from(mContext), dataRlist, false);
                listRView.setAdapter(rAdapter);
            } else {
                rAdapter.updateListData(dataRlist);
            }
            // The current page advances only on success, so a failed load-more asks for the same
            // page again.
            RCurr_page = RLoad_page;

        } else {
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            // Status 2 is passed to the listener as event 3 with empty member fields; the same
            // mapping is used by every handler here.
            if (status == 2) {
                if (mListener != null) {
                    mListener.onLivePullBlack(3, 0, "", "", 0);
                }
            }
        }
    }

    //搜索列表
    public void getSearchGData() {
        getSearchGData(true, true);
    }

    /**
     * loading controls the overlay, and refresh picks page 1 or GCurr_page + 1, the same way as
     * the blacklist flow. With no network this path toasts instead of showing the offline panel.
     */
    public void getSearchGData(boolean loading, final boolean refresh) {
        if (!RegHelper.isNetwork(mContext)) {
            Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show();
            refresGhLayout.finishLoadmore();
            return;
        }
        if (loading) {
            startLoading("搜索中...");
        }

        GLoad_page = refresh ? PAGE_FROM : (GCurr_page + 1);
        UserData userData = appDefault.getUserData();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userid", userData == null ? "" : userData.getUserid());
            jsonObject.put("token", userData == null ? "" : userData.getToken());
            // The stored keyword is sent, not the field's current text, so load-more continues the
            // last submitted search even after the field is edited.
            jsonObject.put("skey", keyWord);
            jsonObject.put("anchorid", serverUserId);
            jsonObject.put("liveid", 0);
            jsonObject.put("page", GLoad_page);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=searchPerson", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int i, String s, String s1) {
                onSearchGResult(i, s, s1, refresh);
            }

            @Override
            public void onHttpFail(int i, String s) {
                onSearchGResult(i, s, null, refresh);
            }
        });
    }

    /**
     * Ignores replies that arrive after the dialog is hidden, which keeps a late reply from
     * filling the list that dismiss just cleared.
     */
    public void onSearchGResult(int status, String message, String data, boolean refresh) {
        if (!isShowing()) return;
        stopLoading();

        // Same latest-page check as the blacklist handler, using the search counters.
        if (GLoad_page != PAGE_FROM && GLoad_page != (GCurr_page + 1)) {
            return;
        }

        if (status == 0) {
            try {
                if (refresh) {
                    dataGlist.clear();
                }
                if (!TextUtils.isEmpty(data)) {
                    JSONArray dataArray = new JSONArray(data);
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject object = dataArray.getJSONObject(i);
                        // Search rows carry the server's isShutup and isManager values, so their
                        // buttons can show either label.
                        dataGlist.add(new RecordObject(RegHelper.getJSONInt(object, "uid"), RegHelper.getJSONString(object, "guanchan_number"),
                                RegHelper.getJSONString(object, "nickname"), RegHelper.getJSONString(object, "username"),
                                RegHelper.getJSONString(object, "picurl"), RegHelper.getJSONInt(object, "isShutup"),
                                RegHelper.getJSONInt(object, "isManager")));
                    }

                    refresGhLayout.finishData(dataArray.length());
                }
            } catch (Exception e) {
                e.printStackTrace();

                status = -1;
                message = mContext.getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (refresh) {
            refresGhLayout.finishRefreshing();
        } else {
            refresGhLayout.finishLoadmore();
        }

        if (status == 0) {
            // Empty-state text for the search tab; it shows only when the search list has no rows.
            dataGLayout.setVisibility(dataGlist.size() > 0 ? View.GONE : View.VISIBLE);
            dataGText.setText("暂无搜索信息");

            if (gAdapter == null) {
                gAdapter = new RecordAdapter(LayoutInflater.from(mContext), dataGlist, true);
                listGView.setAdapter(gAdapter);
            } else {
                gAdapter.updateListData(dataGlist);
            }
            GCurr_page = GLoad_page;

        } else {
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            if (status == 2) {
                if (mListener != null) {
                    mListener.onLivePullBlack(3, 0, "", "", 0);
                }
            }
        }
    }

    /**
     * Sends a toggle request for one member: second is 1 when the row is not blacklisted and 0
     * when it is, so the same call both adds and removes.
     */
    public void setMemberGag(final RecordObject data) {
        if (!RegHelper.isNetwork(mContext)) {
            Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        startLoading("提交中...");
        UserData userData = appDefault.getUserData();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userid", userData == null ? "" : userData.getUserid());
            jsonObject.put("token", userData == null ? "" : userData.getToken());
            jsonObject.put("anchorid", serverUserId);
            jsonObject.put("liveid", 0);
            jsonObject.put("uid", data.uid);
            jsonObject.put("second", data.isShutup == 0 ? 1 : 0);
            jsonObject.put("tag", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=shutupModify", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int i, String s, String s1) {
                onGagResult(i, s, s1, data);
            }

            @Override
            public void onHttpFail(int i, String s) {
                onGagResult(i, s, null, data);
            }
        });
    }

    /**
     * Handles a toggle reply. On status 0 it reports to the listener, flips matching search rows
     * and redraws them, then reloads the blacklist if that tab is open.
     */
    private void onGagResult(int status, String message, String data, final RecordObject object) {
        if (!isShowing()) return;
        stopLoading();

        if (status == 0) {

            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            if (mListener != null) {
                // The listener gets event 2 with the new state, worked out from the row before the
                // loop below changes anything.
                mListener.onLivePullBlack(2, object.uid, object.nickname, object.username, object.isShutup == 0 ? 1 : 0);
            }

            // Every search row with the same uid is flipped, and each one is redrawn in place
            // instead of reloading the whole search page.
            for (int i = 0; i < dataGlist.size(); i++) {
                RecordObject record = dataGlist.get(i);
                if (record.uid == object.uid) {
                    record.isShutup = object.isShutup == 0 ? 1 : 0;

                    gAdapter.notifyItemDataChanged(object.uid, listGView);
                }
            }
            // The blacklist is fetched again from page 1 so a member added or removed from either
            // tab appears there.
            if (yijinFrame.isSelected()) {
                getRecordList();
            }
        } else {
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            if (status == 2) {
                if (mListener != null) {
                    mListener.onLivePullBlack(3, 0, "", "", 0);
                }
            }
        }
    }

    /**
     * Binds RecordObject rows to item views; isLine true hides the divider on the first row, which
     * only the search adapter uses.
     */
    class RecordAdapter extends BaseAdapter {

        LayoutInflater inflater = null;
        List<RecordObject> datalist = null;
        boolean isLine = false;

        public RecordAdapter(LayoutInflater inflater, List<RecordObject> list, boolean isLine) {
            this.inflater = inflater;
            this.datalist = list;
            this.isLine = isLine;
        }

        /**
         * Takes the list by reference and redraws; the callers pass the same list the adapter
         * already holds.
         */
        public void updateListData(List<RecordObject> list) {
            datalist = list;
            notifyDataSetChanged();
        }

        /**
         * Clears the shared list itself, so the dialog's search list is emptied as well.
         */
        public void clearAllData() {
            datalist.clear();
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
            // Ids are positions, so they change whenever rows shift.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are reused through a holder in the tag, so each field below must be set on
            // every bind, including the click listener.
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_black_list, null);
                viewHolder.lineView = convertView.findViewById(R.id.lineView);
                viewHolder.userImage = (ImageView) convertView.findViewById(R.id.userImage);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.nameText);
                viewHolder.messageText = (TextView) convertView.findViewById(R.id.messageText);
                viewHolder.statusBttn = (Button) convertView.findViewById(R.id.statusBttn);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.lineView.setVisibility(position == 0 && isLine ? View.GONE : View.VISIBLE);
            final RecordObject data = datalist.get(position);

            TCUtils.showCirclepicWithUrl(mContext, viewHolder.userImage, data.picurl, R.drawable.head_photo_default);
            viewHolder.nameText.setText(data.nickname);
            viewHolder.messageText.setText("观禅号:  " + data.guanchan_number);
            // isShutup 1 gives the remove label and the selected state; any other value gives the
            // add label.
            viewHolder.statusBttn.setText(data.isShutup == 1 ? "解除黑名单" : "加入黑名单");
            viewHolder.statusBttn.setSelected(data.isShutup == 1);
            viewHolder.statusBttn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row object is captured, so the toggle acts on this row's member even
                    // after the view is reused.
                    setMemberGag(data);
                }
            });
            return convertView;
        }

        /**
         * Rebinds only the visible row whose uid matches, using its existing child view. Example:
         * first visible 5 and a match at 7 updates child 2; if the member is off screen, nothing
         * is redrawn.
         */
        public void notifyItemDataChanged(int memberId, ListView listView) {
            if (listView != null) {
                int firstVisible = listView.getFirstVisiblePosition();
                int lastVisible = listView.getLastVisiblePosition();

                for (int i = firstVisible; i <= lastVisible; i++) {
                    if (memberId == ((RecordObject) listView.getItemAtPosition(i)).uid) {
                        View convertView = listView.getChildAt(i - firstVisible);
                        getView(i, convertView, listView);
                        break;
                    }
                }
            }
        }

        class ViewHolder {
            View lineView;
            ImageView userImage;
            TextView nameText;
            TextView messageText;
            Button statusBttn;
        }
    }

    /**
     * One member row; isShutup is 1 when blacklisted, and the toggle flips it between 1 and 0.
     */
    class RecordObject {
        int uid;
        String guanchan_number;
        String nickname;
        String username;
        String picurl;
        int isShutup;
        int isManager;

        public RecordObject(int uid, String guanchan_number, String nickname, String username, String picurl, int isShutup, int isManager) {
            this.uid = uid;
            this.guanchan_number = guanchan_number;
            this.nickname = nickname;
            this.username = username;
            this.picurl = picurl;
            this.isShutup = isShutup;
            this.isManager = isManager;
        }
    }

    /**
     * Callbacks from the dialog. onViewDismiss gets false on show and true on dismiss, and
     * onLivePullBlack gets event 2 with a member and new state after a toggle, or event 3 with
     * empty fields when the server returns status 2.
     */
    public interface OnLiveBlackListener {
        void onViewDismiss(boolean dismiss);

        void onLivePullBlack(int status, int memberId, String nickName, String number, int isShup);
    }

}
