/*
 * Shows one news item of a topic, with its title, dates, counts, an optional video cover, optional
 * web content and a paged list of comments. getDetailsData posts the request, and onDetailsResult
 * parses the reply into fields and datalist and then updates the views. A refresh asks for page
 * PAGE_FROM and also reads the item fields; loading more asks for curr_page + 1 and reads only
 * comments. Posting a comment goes through sendMsgData, saveCommentData and onSaveResult; deleting
 * goes through updateDelCommentData and onDelResult; both then call setCommentsShow to adjust
 * commentNum. syncObject guards mDisposable and the handling of detail results.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.ImageObject;
import com.tellaro.buddhas.dialog.ImageShowDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.InvalidSettingsProblem;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.WrapListView;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import io.reactivex.disposables.Disposable;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 资讯详情
 */
public class SpecialTwoDetailsPage extends BaseActivity {

    /**
     * Request code for the login page opened when a details request returns status 2;
     * onActivityResult matches it and then starts a refresh.
     */
    private static final int REQUEST_LOGIN = 1;//登录

    TextView appTitle = null;
    TextView shareText = null;

    ScrollView scrollView = null;
    TwinklingRefreshLayout refreshLayout = null;

    LinearLayout containerLayout = null;

    LinearLayout titlesLayout = null;
    TextView titleText = null;
    TextView timesText = null;
    TextView commentsNumText = null;
    TextView browseNumText = null;

    FrameLayout videoFrame = null;
    ImageView videoCoverImage = null;

    WebView specialWebView = null;

    LinearLayout commentsLayout = null;
    TextView totalCommentsText = null;
    WrapListView wrapListView = null;

    View coverView = null;

    LinearLayout inputMsgLayout = null;
    EditText inputMsgEdit = null;
    TextView sendText = null;
    TextView allText = null;

    ImageView loadImage = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    /**
     * Comments shown in the list. Loaded pages are appended, and newly posted comments go in at
     * index 0. The adapter holds this same list, so changes made here show after it is notified.
     */
    List<CommentsObject> datalist = null;
    CommentsAdapter mAdapter = null;

    App appDefault = null;
    /**
     * Stays true until the first details result arrives. While it is true, getDetailsData shows
     * the animated loading image, and onDetailsResult hides it.
     */
    boolean isFirst = true;
    /**
     * Lock shared by getDetailsData, the result callbacks and onDestroy, so mDisposable is
     * replaced, handled and disposed one at a time.
     */
    Object syncObject = null;
    Disposable mDisposable = null;

    /**
     * Paging state: load_page is the page being requested and curr_page is the last page loaded
     * with success. Both start at 0, one below PAGE_FROM, which means nothing has loaded yet.
     */
    int PAGE_FROM = 1;//起始页面
    int load_page = PAGE_FROM - 1;
    int curr_page = PAGE_FROM - 1;
    int PAGE_SIZE = 10;

    /**
     * Read from the intent extras with a default of 0, then overwritten by the server values on
     * each successful refresh.
     */
    int zhuanti_id = 0;
    int id = 0;
    String video_url = "";
    String video_cover_url = "";
    /**
     * Comment count used for display. It is set from the server on refresh, then changed by +1 or
     * -1 through setCommentsShow after a post or a delete.
     */
    int commentNum = 0;
    /**
     * Default width, replaced in onCreate by the real display width.
     */
    int widthPixels = 1080;

    LoadingDialog loadDialog = null;
    ImageShowDialog imageDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_RESIZE keeps the input bar above the keyboard, and ALWAYS_HIDDEN keeps the
        // keyboard closed when the page opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.setContentView(R.layout.special_two_details_page);
        InvalidSettingsProblem.assistActivity(this);

        RegHelper.setStatuBarPage(this, this.findViewById(R.id.statusBarView));

        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        widthPixels = dm.widthPixels;//当前窗口宽度

        this.appDefault = (App) this.getApplication();

        syncObject = new Object();
        datalist = new ArrayList<CommentsObject>();
        loadDialog = new LoadingDialog(this);
        imageDialog = new ImageShowDialog(this);

        zhuanti_id = this.getIntent().getIntExtra("zhuanti_id", 0);
        id = this.getIntent().getIntExtra("id", 0);

        ImageView appBack = (ImageView) this.findViewById(R.id.appBack);
        appTitle = (TextView) this.findViewById(R.id.appTitle);
        appTitle.setText("资讯详情");
        appBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SpecialTwoDetailsPage.this.finish();
            }
        });

        shareText = (TextView) this.findViewById(R.id.appRightText);
        shareText.setVisibility(View.VISIBLE);
        shareText.setText("分享");
        shareText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                App app = (App) SpecialTwoDetailsPage.this.getApplication();
                UserData userData = app.getUserData();
                // Shares with the current zhuanti_id and id, which a refresh may have replaced
                // with server values.
                SpecialTwoDetailsPage.this.setShareViewShow(userData, 0, 25, zhuanti_id, String.valueOf(id), 0);
            }
        });

        refreshLayout = (TwinklingRefreshLayout) this.findViewById(R.id.refreshLayout);
        scrollView = (ScrollView) this.findViewById(R.id.scrollView);

        containerLayout = (LinearLayout) this.findViewById(R.id.containerLayout);

        titlesLayout = (LinearLayout) this.findViewById(R.id.titlesLayout);
        titleText = (TextView) this.findViewById(R.id.titleText);
        timesText = (TextView) this.findViewById(R.id.timesText);
        commentsNumText = (TextView) this.findViewById(R.id.commentsNumText);
        browseNumText = (TextView) this.findViewById(R.id.browseNumText);

        videoFrame = (FrameLayout) this.findViewById(R.id.videoFrame);
        videoCoverImage = (ImageView) this.findViewById(R.id.videoCoverImage);

        specialWebView = (WebView) this.findViewById(R.id.specialWebView);

        commentsLayout = (LinearLayout) this.findViewById(R.id.commentsLayout);
        totalCommentsText = (TextView) this.findViewById(R.id.totalCommentsText);
        wrapListView = (WrapListView) this.findViewById(R.id.wrapListView);

        coverView = this.findViewById(R.id.coverView);

        inputMsgLayout = (LinearLayout) this.findViewById(R.id.inputMsgLayout);
        inputMsgEdit = (EditText) this.findViewById(R.id.inputMsgEdit);
        sendText = (TextView) this.findViewById(R.id.sendText);
        allText = (TextView) this.findViewById(R.id.allText);

        loadImage = (ImageView) this.findViewById(R.id.loadImage);
        networkLayout = (LinearLayout) this.findViewById(R.id.networkLayout);
        networkBttn = (TextView) this.findViewById(R.id.networkBttn);

        // Content sections start hidden; onDetailsResult reveals them after the first successful
        // result.
        titlesLayout.setVisibility(View.GONE);
        videoFrame.setVisibility(View.GONE);
        specialWebView.setVisibility(View.GONE);
        commentsLayout.setVisibility(View.GONE);
        wrapListView.setVisibility(View.GONE);
        inputMsgLayout.setVisibility(View.GONE);

        int STATUSBAR_HEIGHT = RegHelper.getStatusBarHeight(this);//状态栏的高度
        int appTitleHeight = this.getResources().getDimensionPixelSize(R.dimen.item_trailer_height);

        // Sets coverView height to the screen height minus the status bar and twice the title
        // dimension. For example, with a 2000 px screen, a 60 px status bar and a 120 px
        // dimension, the height is 2000 - 60 - 240 = 1700 px.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                dm.heightPixels - STATUSBAR_HEIGHT - appTitleHeight * 2);
        coverView.setLayoutParams(frameParams);
        coverView.setVisibility(View.GONE);

        // Custom header and footer views for pull-to-refresh and load-more. Float refresh is
        // turned off.
        LoadingHView headerView = new LoadingHView(this);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);

        LoadingView loadingView = new LoadingView(this);
        refreshLayout.setBottomView(loadingView);

        // Pulling down reloads page PAGE_FROM together with the item fields; pulling up asks for
        // the next comment page.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                SpecialTwoDetailsPage.this.getDetailsData(true);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                SpecialTwoDetailsPage.this.getDetailsData(false);
            }
        });

        networkBttn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries through the refresh layout, so the header animates and onRefresh calls
                // getDetailsData(true).
                refreshLayout.startRefresh();
            }
        });

        videoFrame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // video_url stays empty until a refresh result fills it. In that case the user
                // gets a toast instead of the video page.
                if (TextUtils.isEmpty(video_url)) {
                    SpecialTwoDetailsPage.this.doToast("播放地址错误");
                } else {
                    Intent intent = new Intent(SpecialTwoDetailsPage.this, SimpleVideoPage.class);
                    intent.putExtra("video_url", video_url);
                    intent.putExtra("video_cover_url", video_cover_url);
                    SpecialTwoDetailsPage.this.startActivity(intent);
                }
            }
        });

        inputMsgEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Sends on the IME done action or on an Enter key-down event, so one key press
                // sends only once. Returning false leaves the event unconsumed.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    SpecialTwoDetailsPage.this.sendMsgData();
                }
                return false;
            }
        });

        inputMsgEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Puts the placeholder back when the text is cleared, because showMsgInput empties
                // the hint.
                if (TextUtils.isEmpty(s.toString()))
                    inputMsgEdit.setHint("点击说点什么...");
            }
        });

        inputMsgEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SpecialTwoDetailsPage.this.showMsgInput();
            }
        });

        sendText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SpecialTwoDetailsPage.this.sendMsgData();
            }
        });

        // Scrolls by the full height of containerLayout. ScrollView clamps this to its largest
        // offset, so the view lands at the end of the content. The two listeners below do the
        // same.
        commentsNumText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollView.scrollTo(0, containerLayout.getHeight());
            }
        });

        totalCommentsText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollView.scrollTo(0, containerLayout.getHeight());
            }
        });

        allText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollView.scrollTo(0, containerLayout.getHeight());
            }
        });

        // First load. It runs as a refresh, so the item fields are parsed as well as the first
        // comment page.
        getDetailsData(true);
    }

    @Override
    public void finish() {
        // After the activity finishes, App.updateSpecialData runs every time finish is called.
        super.finish();
        App app = (App) getApplication();
        app.updateSpecialData();
    }

    @Override
    protected void onDestroy() {
        // Disposes any pending details request under the lock, so it waits for a result callback
        // that is still running.
        synchronized (syncObject) {
            if (mDisposable != null) mDisposable.dispose();
        }
        super.onDestroy();
    }

    //发表文字
    private void sendMsgData() {
        // Hides the keyboard first, so it closes even when sending stops at a check below.
        this.hideKeyboard();//隐藏键盘
        UserData userData = App.getApplication().getUserData();

        // When the user is not logged in, the login page opens with startActivity rather than for
        // a result, so no refresh follows it.
        if (userData == null) {
            Intent intent = new Intent(SpecialTwoDetailsPage.this, LoginPage.class);
            SpecialTwoDetailsPage.this.startActivity(intent);
            return;
        }

        // Trimmed, so input that is only whitespace counts as empty.
        String content = inputMsgEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(SpecialTwoDetailsPage.this, "请输入内容", Toast.LENGTH_LONG).show();
            return;
        }

        saveCommentData(content);
    }

    //显示键盘
    private void showMsgInput() {
        inputMsgEdit.setHint("");
        // Focuses the input layout, then forces the keyboard open for the edit field.
        inputMsgLayout.requestFocus();
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputMsgEdit, InputMethodManager.SHOW_FORCED);
    }

    //隐藏键盘
    public void hideKeyboard() {
        inputMsgEdit.setHint("点击说点什么...");
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputMsgEdit.getWindowToken(), 0);
    }

    //获取详情数据
    private void getDetailsData(final boolean refresh) {

        //无网络
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        // Shows the offline panel on a white background whenever the network check fails.
        networkLayout.setBackgroundColor(this.getResources().getColor(R.color.font_base_white));
        // When offline, ends whichever indicator started the call so the layout does not keep
        // spinning. The retry button stays visible.
        if (!RegHelper.isNetwork(this)) {
            if (refresh) refreshLayout.finishRefreshing();
            else refreshLayout.finishLoadmore();
            return;
        }

        // The full-page loading animation appears only before the first result.
        if (isFirst) {
            AnimationDrawable drawable = (AnimationDrawable) this.getResources().getDrawable(R.drawable.ic_loading);
            loadImage.setImageDrawable(drawable);
            loadImage.setVisibility(View.VISIBLE);
            drawable.start();
        }

        synchronized (syncObject) {
            // Cancels the previous details request, so only the newest one is handled, because
            // load_page is overwritten just below.
            if (mDisposable != null) mDisposable.dispose();

            // A refresh asks for page 1; loading more asks for the next page. For example, with
            // curr_page 3 this requests page 4.
            load_page = refresh ? PAGE_FROM : curr_page + 1;

            //请求服务端参数
            JSONObject jobject = new JSONObject();
            // An error while building the JSON is only printed, and the request is still sent.
            try {
                jobject.put("zhuanti_id", zhuanti_id);
                jobject.put("id", id);
                jobject.put("page", load_page);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String urlPath = "/api.php?c=Zhuanti&a=zixunDetail";
            // Both callbacks take the lock before handling the result, so a new request cannot
            // start in the middle of handling one.
            mDisposable = HttpRequest.getInstance().executePost(false, urlPath, jobject, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int statusCode, String msgString, String responseString) {
                    synchronized (syncObject) {
                        SpecialTwoDetailsPage.this.onDetailsResult(statusCode, msgString, responseString, refresh);
                    }
                }

                @Override
                public void onHttpFail(int statusCode, String msgString) {
                    synchronized (syncObject) {
                        SpecialTwoDetailsPage.this.onDetailsResult(statusCode, msgString, null, refresh);
                    }
                }
            });
        }
    }

    /**
     * Handles the details reply. It parses item fields (on refresh only) and a comment page, ends
     * the refresh or load-more indicator, updates the views, and on success moves curr_page
     * forward to load_page.
     */
    private void onDetailsResult(int statusCode, String msgString, String responseString, boolean refresh) {

        if (isFirst) {
            loadImage.setImageDrawable(null);
            loadImage.setVisibility(View.GONE);
            isFirst = false;
        }

        // Ignores a reply unless load_page is the first page or the page after curr_page. For
        // example, after page 2 succeeds, curr_page becomes 2, so a repeated page-2 result fails
        // both tests and is dropped.
        if (load_page != PAGE_FROM && load_page != curr_page + 1) return;

        //处理数据--开始
        String str = msgString;
        String title = "";
        String addtime = "";
        String views = "";
        String commentNumStr = "";
        String content_url = "";
        try {
            // Status 0 means success. Any other code skips parsing and keeps msgString as the
            // toast text.
            if (statusCode == 0) {
                JSONObject dataJson = new JSONObject(responseString);
                List<CommentsObject> parsed = new ArrayList<CommentsObject>();

                // Item fields are read only on refresh; load-more replies use only commentlist.
                // The id and zhuanti_id fields are replaced by the server values.
                if (refresh) {//刷新
                    id = RegHelper.getJSONInt(dataJson, "id");
                    zhuanti_id = RegHelper.getJSONInt(dataJson, "zhuanti_id");
                    title = RegHelper.getJSONString(dataJson, "title");
                    video_cover_url = RegHelper.getJSONString(dataJson, "viedopic");
                    video_url = RegHelper.getJSONString(dataJson, "viedourl");
                    addtime = RegHelper.getJSONString(dataJson, "addtime");
                    views = RegHelper.getJSONString(dataJson, "views");
                    commentNum = RegHelper.getJSONInt(dataJson, "commentNum");
                    commentNumStr = RegHelper.getJSONString(dataJson, "comments");
                    content_url = RegHelper.getJSONString(dataJson, "content_url");
                }

                //评论
                String commentlist = RegHelper.getJSONArrayText(dataJson, "commentlist");
                JSONArray jArray = new JSONArray(commentlist);
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jsonObj = jArray.getJSONObject(i);
                    int cId = RegHelper.getJSONInt(jsonObj, "id");
                    int cuserid = RegHelper.getJSONInt(jsonObj, "userid");
                    String cContent = RegHelper.getJSONString(jsonObj, "content");
                    String caddtime = RegHelper.getJSONString(jsonObj, "addtime");
                    String cnickname = RegHelper.getJSONString(jsonObj, "nickname");
                    String cpicurl = RegHelper.getJSONString(jsonObj, "picurl");
                    CommentsObject object = new CommentsObject(
                            cId, cuserid, cContent, caddtime, cnickname, cpicurl);
                    parsed.add(object);
                }
                // A refresh replaces the list and loading more appends to it; then the footer is
                // told how many items came back.
                if (refresh) datalist.clear();
                datalist.addAll(parsed);

                //验证数据
                refreshLayout.finishData(jArray.length());
            }
        } catch (Exception e) {
            // Any exception turns the result into a failure with status -1. A null response, as
            // passed by onHttpFail, gives the network message; otherwise the JSON message is used.
            e.printStackTrace();
            statusCode = -1;
            str = this.getResources().getString(responseString == null ?
                    R.string.network_exception : R.string.json_exception);
        }
        //处理数据--结束

        //结束加载
        if (refresh) refreshLayout.finishRefreshing();
        else refreshLayout.finishLoadmore();

        // The success branch: item views update only on refresh, while the comment views update on
        // every success.
        if (statusCode == 0) {
            if (refresh) {
                shareText.setVisibility(View.VISIBLE);

                titlesLayout.setVisibility(View.VISIBLE);
                titleText.setText(title);
                timesText.setText(addtime);
                // This underlined count is overwritten straight after by setCommentsShow, which
                // formats commentNum.
                commentsNumText.setText(Html.fromHtml("<u>" + commentNumStr + "</u>"));
                browseNumText.setText(views);

                // The video frame and its cover load only when a video URL is present.
                videoFrame.setVisibility(TextUtils.isEmpty(video_url) ? View.GONE : View.VISIBLE);
                if (!TextUtils.isEmpty(video_url))
                    TCUtils.showSquarepicWithUrl(this,
                            videoCoverImage, video_cover_url, R.drawable.image_default_xiuxing_banner);

                // The web content is shown and loaded only when content_url is not empty.
                specialWebView.setVisibility(TextUtils.isEmpty(content_url) ? View.GONE : View.VISIBLE);
                if (!TextUtils.isEmpty(content_url))
                    this.initWebView(specialWebView, content_url);

                totalCommentsText.setText("(共" + commentNumStr + ")");

                // Passes the latest counts for this item to App.
                appDefault.updateNewsData(zhuanti_id, id, commentNum, views);
            }

            //评论
            setCommentsShow(0);

            // Returns to the top only after a refresh, so loading more keeps the scroll position.
            if (refresh) scrollView.smoothScrollTo(0, 0);
            // The input bar first appears after the first successful result.
            if (inputMsgLayout.getVisibility() == View.GONE)
                inputMsgLayout.setVisibility(View.VISIBLE);

            // curr_page moves forward only on success, so a failed load-more asks for the same
            // page again.
            curr_page = load_page;
        } else {

            // Status 2 clears the stored user and opens login for a result; onActivityResult then
            // refreshes the page.
            if (statusCode == 2) {
                ((App) this.getApplication()).setUserData(null);
                Intent intent = new Intent(SpecialTwoDetailsPage.this, LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }

            //失败
            Toast.makeText(this, str, Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Returns true for every URL, so links navigated to inside the page do not load and the
     * WebView stays on content_url.
     */
    private class WebviewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }
    }

    /**
     * Only calls the superclass for the received title.
     */
    private class WebChromesClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }
    }

    /**
     * Turns on JavaScript, turns off caching and file access, and exposes AndroidtoJs to page
     * scripts as "android". It then loads the URL and attaches the two clients.
     */
    public void initWebView(WebView webView, String contentUrl) {
        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.addJavascriptInterface(new AndroidtoJs(), "android");
        setting.setAllowFileAccess(false);
        setting.setAllowFileAccessFromFileURLs(false);
        setting.setAllowUniversalAccessFromFileURLs(false);
        webView.loadUrl(contentUrl);//加载预览
        webView.setWebViewClient(new WebviewClient());
        webView.setWebChromeClient(new WebChromesClient());
    }

    //设置评论
    private void setCommentsShow(int operationNum) {
        // operationNum is 0 when a page loads, +1 after a post and -1 after a delete.
        commentNum = commentNum + operationNum;
        // Counts of 10000 or more are shown in units of 万 with two decimals. For example, 12345
        // becomes 1.2345, which formats to "1.23"; 9999 stays "9999条评论".
        if (commentNum >= 10000) {
            double n = (double) commentNum / 10000;
            DecimalFormat decimalFormat = new DecimalFormat("##########0.00");
            String numStr = decimalFormat.format(n);//format 返回的是字符串
            commentsNumText.setText(Html.fromHtml("<u>" + numStr + "万</u>"));
            totalCommentsText.setText("(共" + numStr + "万条评论)");
        } else {
            commentsNumText.setText(Html.fromHtml("<u>" + commentNum + "条评论</u>"));
            totalCommentsText.setText("(共" + commentNum + "条评论)");
        }

        commentsLayout.setVisibility(View.VISIBLE);
        coverView.setVisibility(View.VISIBLE);
        // The comments section and coverView always become visible, but the list itself is hidden
        // while datalist is empty.
        wrapListView.setVisibility(datalist.size() > 0 ? View.VISIBLE : View.GONE);
        // The adapter is built once; later calls pass the same list and notify it of changes.
        if (mAdapter == null) {
            mAdapter = new CommentsAdapter(SpecialTwoDetailsPage.this, datalist);
            wrapListView.setAdapter(mAdapter);
        } else mAdapter.updateAdapter(datalist);
    }

    /*********************** 评论数据 **********************/

    class CommentsObject {

        /**
         * Comment fields from the server: id matches deletions, and userid decides whether the
         * delete button shows.
         */
        int id = 0;
        int userid = 0;
        String content = "";
        String addtime = "";
        String nickname = "";
        String picurl = "";

        public CommentsObject(int id, int userid, String content, String addtime, String nickname, String picurl) {
            this.id = id;
            this.userid = userid;
            this.content = content;
            this.addtime = addtime;
            this.nickname = nickname;
            this.picurl = picurl;
        }
    }

    /**
     * Binds datalist rows to item_special_details views, reusing the views through a ViewHolder
     * tag.
     */
    class CommentsAdapter extends BaseAdapter {

        Context mContext = null;
        List<CommentsObject> datalist = null;

        public CommentsAdapter(Context mContext, List<CommentsObject> datalist) {
            this.mContext = mContext;
            this.datalist = datalist;
        }

        /**
         * Swaps in the list and redraws. Callers pass the activity's own datalist.
         */
        public void updateAdapter(List<CommentsObject> datalist) {
            this.datalist = datalist;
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
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A recycled row already carries its holder in the tag; a new row is inflated and
            // tagged once.
            if (convertView != null) {
                viewHolder = (ViewHolder) convertView.getTag();
            } else {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_special_details, null);

                viewHolder.userImage = (ImageView) convertView.findViewById(R.id.userImage);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.nameText);
                viewHolder.timesText = (TextView) convertView.findViewById(R.id.timesText);
                viewHolder.contentText = (TextView) convertView.findViewById(R.id.contentText);
                viewHolder.deleteText = (TextView) convertView.findViewById(R.id.deleteText);
                convertView.setTag(viewHolder);
            }

            final CommentsObject data = datalist.get(position);
            TCUtils.showCirclepicWithUrl(mContext, viewHolder.userImage, data.picurl, R.drawable.head_photo_default);
            viewHolder.nameText.setText(data.nickname);
            viewHolder.timesText.setText(data.addtime);
            viewHolder.contentText.setText(data.content);
            // The delete button appears only when a user is logged in and their id equals the
            // comment's userid.
            viewHolder.deleteText.setVisibility(appDefault.getUserData() != null
                    && appDefault.getUserData().getUserid() == data.userid ? View.VISIBLE : View.GONE);
            // The listener is set again on every bind, so a recycled row deletes the comment it
            // now shows.
            viewHolder.deleteText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SpecialTwoDetailsPage.this.updateDelCommentData(data);
                }
            });

            return convertView;
        }

        private class ViewHolder {
            ImageView userImage;
            TextView nameText;
            TextView timesText;
            TextView contentText;
            TextView deleteText;
        }
    }

    //网页中点击图片时查看大图
    public class AndroidtoJs {

        /**
         * Called from page scripts as android.seeBigImgs. Each URL is wrapped in an ImageObject,
         * and the dialog opens on the UI thread, because JavaScript interface calls do not arrive
         * on the main thread.
         */
        @JavascriptInterface
        public void seeBigImgs(String[] urls, final int showid) {
            final List<ImageObject> imagelist = new ArrayList<ImageObject>();
            for (int i = 0; i < urls.length; i++) {
                ImageObject object = new ImageObject(urls[i], false, true);
                imagelist.add(object);
            }
            SpecialTwoDetailsPage.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageDialog.setDataList(imagelist, showid, 0);
                    imageDialog.show();
                }
            });
        }

    }

    //"发表评论"
    private void saveCommentData(String content) {

        //无网络
        if (!RegHelper.isNetwork(this)) {
            // Checks the network before the dialog is shown, so an offline attempt leaves no
            // dialog open.
            this.doToast(R.string.no_network);
            return;
        }

        // onSaveResult dismisses this dialog on every outcome.
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        //发送服务端请求数据
        final JSONObject jobject = new JSONObject();
        App app = (App) getApplication();
        UserData userData = app.getUserData();
        try {
            // An empty userid and token are sent if the user is logged out, though sendMsgData has
            // already checked the login.
            jobject.put("userid", userData == null ? "" : userData.getUserid());
            jobject.put("token", userData == null ? "" : userData.getToken());
            jobject.put("zhuanti_id", zhuanti_id);
            jobject.put("id", id);
            jobject.put("content", content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String urlPath = "/api.php?c=Zhuanti&a=addComment";
        // The returned value is not stored, so onDestroy does not dispose this request.
        HttpRequest.getInstance().executePost(true, urlPath, jobject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int statusCode, String msgString, String responseString) {
                SpecialTwoDetailsPage.this.onSaveResult(statusCode, msgString, responseString);
            }

            @Override
            public void onHttpFail(int statusCode, String msgString) {
                SpecialTwoDetailsPage.this.onSaveResult(statusCode, msgString, null);
            }
        });

    }

    //"提交评论"请求的结果
    private void onSaveResult(int statusCode, String msgString, String responseString) {
        // Dismisses the dialog first, whatever the result.
        loadDialog.dismiss();

        //处理数据--开始
        String str = msgString;
        int cId = 0;
        int cuserid = 0;
        String cContent = "";
        String caddtime = "";
        String cnickname = "";
        String cpicurl = "";
        try {
            // On success, reads the new comment from the reply so it can show at once without a
            // reload.
            if (statusCode == 0) {
                JSONObject dataJson = new JSONObject(responseString);

                cId = RegHelper.getJSONInt(dataJson, "id");
                cuserid = RegHelper.getJSONInt(dataJson, "userid");
                cContent = RegHelper.getJSONString(dataJson, "content");
                caddtime = RegHelper.getJSONString(dataJson, "addtime");
                cnickname = RegHelper.getJSONString(dataJson, "nickname");
                cpicurl = RegHelper.getJSONString(dataJson, "picurl");
            }
        } catch (Exception e) {
            // Any parse error becomes status -1. A null response gives the network message;
            // otherwise the JSON message is used.
            statusCode = -1;
            str = this.getResources().getString(responseString == null ?
                    R.string.network_exception : R.string.json_exception);
            e.printStackTrace();
        }
        //处理数据--结束

        if (statusCode == 0) {
            //成功
            this.doToast(str);
            // Clears the input on success, even when no comment data came back.
            inputMsgEdit.setText("");
            // The comment is inserted at the top, and the count raised by 1, only when the server
            // returned a positive id.
            if (cId > 0) {
                datalist.add(0, new CommentsObject(
                        cId, cuserid, cContent, caddtime, cnickname, cpicurl));
                setCommentsShow(1);
            }

        } else {

            // With status 2 the user is cleared and login opens with startActivity, so no
            // automatic refresh follows.
            if (statusCode == 2) {//Token验证失败
                ((App) this.getApplication()).setUserData(null);
                Intent intent = new Intent(SpecialTwoDetailsPage.this, LoginPage.class);
                startActivity(intent);
            }

            this.doToast(str);
        }
    }

    //"删除评论"
    private void updateDelCommentData(final CommentsObject data) {

        //无网络
        if (!RegHelper.isNetwork(this)) {
            // Stops before showing the dialog when offline.
            this.doToast(R.string.no_network);
            return;
        }

        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        //发送服务端请求数据
        final JSONObject jobject = new JSONObject();
        App app = (App) getApplication();
        UserData userData = app.getUserData();
        try {
            jobject.put("userid", userData == null ? "" : userData.getUserid());
            jobject.put("token", userData == null ? "" : userData.getToken());
            // Only the comment id is sent, together with the user's credentials.
            jobject.put("id", data.id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String urlPath = "/api.php?c=Zhuanti&a=delComment";
        HttpRequest.getInstance().executePost(true, urlPath, jobject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int statusCode, String msgString, String responseString) {
                SpecialTwoDetailsPage.this.onDelResult(statusCode, msgString, responseString, data);
            }

            @Override
            public void onHttpFail(int statusCode, String msgString) {
                SpecialTwoDetailsPage.this.onDelResult(statusCode, msgString, null, data);
            }
        });

    }

    //"删除评论"请求的结果
    private void onDelResult(int statusCode, String msgString, String responseString, CommentsObject comment) {
        // Dismisses the dialog first, whatever the result.
        loadDialog.dismiss();

        if (statusCode == 0) {
            //成功
            this.doToast(msgString);

            // Walks the list from the end, finds entries by comment id and removes the comment.
            // Then the count drops by 1.
            for (int i = datalist.size() - 1; i >= 0; i--) {
                CommentsObject object = datalist.get(i);
                if (comment.id == object.id) datalist.remove(comment);
            }
            setCommentsShow(-1);
        } else {
            this.doToast(msgString);

            // With status 2 the user is cleared and login opens without a result, so no refresh
            // follows.
            if (statusCode == 2) {//Token验证失败
                ((App) this.getApplication()).setUserData(null);
                Intent intent = new Intent(SpecialTwoDetailsPage.this, LoginPage.class);
                SpecialTwoDetailsPage.this.startActivity(intent);
            }
        }
    }

    //返回数据
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_LOGIN is handled. A refresh starts only when the result is RESULT_OK and
        // data is not null.
        switch (requestCode) {
            case REQUEST_LOGIN://"登录"
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        //登录成功
                        refreshLayout.startRefresh();
                    }
                }
                break;
        }
    }
}
