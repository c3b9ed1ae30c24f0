/*
 * Shows one video entry of a topic with its uploader's details and a paged comment list, and lets
 * a signed-in user post comments, delete their own comments and follow the uploader. onCreate
 * binds the views, hides the content sections, registers a receiver and starts the first load.
 * Pull-to-refresh and load-more both go through getDatailsData, whose callbacks reach
 * onDatailsResult; that method fills the header only on refresh, and replaces or appends comments
 * in datalist. Posting, deleting and following each send a POST and come back through their own
 * result method, which updates datalist, the comment count or the follow toggle. The fields
 * load_page and curr_page, guarded by syncObject, tie each detail response to the page that was
 * requested.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.CurrencyDialog;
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
import com.tellaro.common.LogUtils;
import com.zallemex.videoplayer.JCUserActionStandard;
import com.zallemex.videoplayer.JCVideoPlayer;
import com.zallemex.videoplayer.JCVideoPlayerStandard;

import io.reactivex.disposables.Disposable;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity started with int extras zhuanti_id and id; a missing extra reads as 0, and both values
 * are sent unchanged with the detail and comment requests.
 */
public class SpecialOneDetailsPage extends BaseActivity {
    /**
     * Request code for the login page opened when a detail load returns result code 2;
     * onActivityResult refreshes only when that page comes back with RESULT_OK and a non-null
     * Intent.
     */
    private static final int REQUEST_LOGIN = 1;

    ScrollView scrollView = null;
    TwinklingRefreshLayout refreshLayout = null;
    JCVideoPlayerStandard videoplayerStandard = null;

    LinearLayout valuesLayout = null;
    ImageView userImage = null;
    TextView titleText = null;
    TextView nameText = null;
    TextView guanchanText = null;
    TextView viewsText = null;
    TextView followText = null;
    LinearLayout commentsLayout = null;
    TextView totalCommentsText = null;
    WrapListView wrapListView = null;
    View coverView = null;

    LinearLayout inputMsgLayout = null;
    EditText inputMsgEdit = null;
    TextView sendText = null;

    ImageView loadImage = null;

    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    /**
     * Comment rows in display order. The adapter is handed this same list, so the activity changes
     * it in place and then calls setCommentsShow to redraw.
     */
    List<CommentsObject> datalist = null;
    CommentsAdapter mAdapter = null;

    App appDefault = null;

    CurrencyDialog netDialog = null;
    BaseBroadcastReceiver mReceiver = null;

    /**
     * True until the first detail response arrives, success or failure; only that first load shows
     * the full-page loading animation.
     */
    boolean isFirst = true;
    /**
     * Lock held while load_page is set and a request is started, and while each response is
     * handled, so a callback never reads load_page in the middle of an update.
     */
    Object syncObject = null;
    /**
     * Handle of the detail request in flight; it is disposed before the next request starts and
     * again in onDestroy.
     */
    Disposable mDisposable = null;

    /**
     * PAGE_FROM is the first page number asked of the server. load_page is the page of the request
     * in flight and curr_page the last page applied; both start at 0, meaning nothing is loaded
     * yet. Example: after a successful refresh curr_page is 1, so the next load-more asks for page
     * 2.
     */
    int PAGE_FROM = 1;
    int load_page = PAGE_FROM - 1;
    int curr_page = PAGE_FROM - 1;
    int PAGE_SIZE = 10;

    int zhuanti_id = 0;
    int id = 0;
    String video_url = "";
    String video_cover_url = "";

    /**
     * Total comment count taken from the detail response, then moved by +1 or -1 as comments are
     * posted or deleted; setCommentsShow formats it for display.
     */
    int commentNum = 0;

    /**
     * Uploader id from the detail response. A value of 0 or less hides the avatar, channel number
     * and follow button, and it is sent as anchorid by setFollowState.
     */
    int serverUserId = 0;
    int widthPixels = 1080;

    LoadingDialog loadDialog = null;


    /**
     * Builds the page. Every content section starts hidden and is shown only by a successful load,
     * and the getDatailsData(true) call at the end starts that first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isDarkFont = false;
        super.onCreate(savedInstanceState);
        // Keeps the keyboard closed on entry and resizes the layout when it opens, so the comment
        // input is not covered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setContentView(R.layout.special_one_details_page);
        InvalidSettingsProblem.assistActivity(this);
        appDefault = (App) getApplication();
        widthPixels = getResources().getDisplayMetrics().widthPixels;

        syncObject = new Object();
        datalist = new ArrayList<>();

        loadDialog = new LoadingDialog(this);
        netDialog = new CurrencyDialog(this);

        // Listens for VIDEO_PLAYER_FINISH broadcasts; onDestroy unregisters this receiver, so the
        // registration and the unregister call have to stay paired.
        mReceiver = new BaseBroadcastReceiver();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("VIDEO_PLAYER_FINISH");
        registerReceiver(mReceiver, iFilter);

        zhuanti_id = getIntent().getIntExtra("zhuanti_id", 0);
        id = getIntent().getIntExtra("id", 0);

        refreshLayout = (TwinklingRefreshLayout) this.findViewById(R.id.refreshLayout);
        scrollView = this.findViewById(R.id.scrollView);
        videoplayerStandard = (JCVideoPlayerStandard) this.findViewById(R.id.videoplayerStandard);

        valuesLayout = (LinearLayout) this.findViewById(R.id.valuesLayout);
        userImage = this.findViewById(R.id.userImage);
        titleText = this.findViewById(R.id.titleText);
        nameText = this.findViewById(R.id.nameText);
        guanchanText = this.findViewById(R.id.guanchanText);
        viewsText = this.findViewById(R.id.viewsText);
        followText = this.findViewById(R.id.followText);

        commentsLayout = this.findViewById(R.id.commentsLayout);
        totalCommentsText = this.findViewById(R.id.totalCommentsText);
        wrapListView = this.findViewById(R.id.wrapListView);
        coverView = this.findViewById(R.id.coverView);
        inputMsgLayout = (LinearLayout) this.findViewById(R.id.inputMsgLayout);
        inputMsgEdit = (EditText) this.findViewById(R.id.inputMsgEdit);
        sendText = this.findViewById(R.id.sendText);
        loadImage = this.findViewById(R.id.loadImage);
        networkLayout = (LinearLayout) this.findViewById(R.id.networkLayout);
        networkBttn = this.findViewById(R.id.networkBttn);

        // Video, info, comments and input stay hidden until onDatailsResult shows them after a
        // successful response.
        videoplayerStandard.setVisibility(View.GONE);
        valuesLayout.setVisibility(View.GONE);
        commentsLayout.setVisibility(View.GONE);
        wrapListView.setVisibility(View.GONE);
        inputMsgLayout.setVisibility(View.GONE);
        coverView.setVisibility(View.GONE);

        LoadingHView loadingView = new LoadingHView(this);
        refreshLayout.setHeaderView(loadingView);
        refreshLayout.setFloatRefresh(false);
        LoadingView mFooter = new LoadingView(this);
        refreshLayout.setBottomView(mFooter);
        // Pull down reloads page one and replaces everything on screen; pull up asks only for the
        // next page of comments.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                getDatailsData(true);
            }

            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                getDatailsData(false);
            }
        });

        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry button on the no-network banner starts a refresh through the refresh
                // layout instead of calling the loader directly.
                refreshLayout.startRefresh();
            }
        });

        inputMsgEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Sends on the keyboard's done action or on a hardware Enter key-down; returning
                // false leaves the editor's default handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    sendMsgData();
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
                // Puts the prompt back when the box is emptied, because showMsgInput clears the
                // hint while the user types.
                if (TextUtils.isEmpty(s.toString())) {
                    inputMsgEdit.setHint("点击说点什么...");
                }
            }
        });
        inputMsgEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showMsgInput();
            }
        });
        sendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sendMsgData();
            }
        });

        netDialog.setMessageGravity(Gravity.CENTER);
        netDialog.setMessage("施主，观看视频可能会消耗较多流量\n建议您使用无线网络观看");
        netDialog.setNegativeClick("先不观看", null);
        // Dialog shown by the play button when TCUtils.getNetWorkType returns a non-zero value;
        // only the positive button starts playback, and the negative button just closes the
        // dialog.
        netDialog.setPositiveClick("继续观看", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                videoplayerStandard.startVideo();

                dialog.dismiss();
            }
        });

        followText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Following needs a signed-in user; without one the login page opens and no
                // request is sent.
                if (appDefault.getUserData() == null) {
                    Intent it = new Intent(SpecialOneDetailsPage.this, LoginPage.class);
                    startActivity(it);

                } else {
                    setFollowState();
                }
            }
        });

        // Replaces the player's own start handler. A non-zero network type asks first through
        // netDialog, while type 0 plays at once.
        videoplayerStandard.startVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean hasFlow = TCUtils.getNetWorkType(getApplicationContext()) != 0;
                if (hasFlow) {
                    netDialog.show();

                } else {
                    videoplayerStandard.startVideo();
                }
            }
        });

        getDatailsData(true);
    }

    /**
     * Returns the entry id and the view count to the caller; it runs on the back key and on the
     * finish broadcast, before the activity closes.
     */
    private void setPageFinish() {
        Intent it = new Intent();
        it.putExtra("id", id);
        // viewer_count is sent as the trimmed text shown on screen, not as a number.
        it.putExtra("viewer_count", viewsText.getText().toString().trim());
        setResult(Activity.RESULT_OK, it);
    }

    /**
     * Closes the keyboard first, then requires a signed-in user and non-blank trimmed text before
     * saveCommentData posts it; blank or whitespace-only input only shows a toast.
     */
    private void sendMsgData() {
        hideKeyboard();

        if (App.getApplication().getUserData() == null) {
            Intent it = new Intent(SpecialOneDetailsPage.this, LoginPage.class);
            startActivity(it);
            return;
        }

        String content = inputMsgEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, "请输入内容", Toast.LENGTH_LONG).show();
            return;
        }
        saveCommentData(content);
    }

    /**
     * Clears the hint and forces the soft keyboard open for the comment box; hideKeyboard undoes
     * both.
     */
    private void showMsgInput() {
        inputMsgEdit.setHint("");
        inputMsgLayout.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputMsgEdit, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Restores the prompt text and closes the keyboard; sendMsgData calls it before every send
     * attempt.
     */
    public void hideKeyboard() {
        inputMsgEdit.setHint("点击说点什么...");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputMsgEdit.getWindowToken(), 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases all players whenever the page leaves the foreground.
        JCVideoPlayer.releaseAllVideos();
    }

    @Override
    public void onBackPressed() {
        // The player gets the back press first; when it consumes the press, the page stays open.
        if (JCVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Releases the player, the broadcast receiver and any detail request still in flight; each is
     * null-checked before use.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (videoplayerStandard != null) {
            videoplayerStandard.onDestroy();
        }
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }

    /**
     * Sets the result before the default back handling runs, so the caller gets id and view count
     * even when the player consumes the press.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setPageFinish();
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Loads detail page one on refresh, or the next comment page otherwise. With no network it
     * shows the banner and ends the pending refresh or load-more gesture without sending anything.
     * Otherwise it cancels any earlier request and posts zhuanti_id, id and page, and both
     * callbacks pass into onDatailsResult while holding syncObject.
     */
    private void getDatailsData(final boolean refresh) {
        // The banner is visible exactly when RegHelper.isNetwork reports no connection.
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(this)) {
            if (refresh) {
                refreshLayout.finishRefreshing();

            } else {
                refreshLayout.finishLoadmore();
            }
            return;
        }

        // The frame animation covers only the first load; later loads rely on the refresh layout's
        // own header and footer.
        if (isFirst) {
            AnimationDrawable anim = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
            loadImage.setImageDrawable(anim);
            loadImage.setVisibility(View.VISIBLE);
            anim.start();
        }

        synchronized (syncObject) {
            // Only one detail request runs at a time: the earlier one is disposed before load_page
            // changes.
            if (mDisposable != null) {
                mDisposable.dispose();
            }

            // Example: with curr_page 3, a refresh sets load_page to 1 and a load-more sets it to
            // 4.
            load_page = refresh ? PAGE_FROM : curr_page + 1;
            JSONObject reqJson = new JSONObject();
            try {
                reqJson.put("zhuanti_id", zhuanti_id);
                reqJson.put("id", id);
                reqJson.put("page", load_page);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String urlPath = "/api.php?c=Zhuanti&a=templateVideoDetail";
            // The callbacks may run after this block has released the lock, so they take
            // syncObject again before touching shared state.
            mDisposable = HttpRequest.getInstance().executePost(true, urlPath, reqJson, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int resultCode, String errMessage, String jsonStr) {
                    synchronized (syncObject) {
                        onDatailsResult(resultCode, errMessage, jsonStr, refresh);
                    }
                }

                @Override
                public void onHttpFail(int errCode, String errMessage) {
                    synchronized (syncObject) {
                        onDatailsResult(errCode, errMessage, null, refresh);
                    }
                }
            });
        }
    }

    /**
     * Applies a detail response for the page in load_page. On success it parses the comments,
     * replaces or extends datalist, fills the header on refresh, and advances curr_page. On
     * failure it shows a toast, and result code 2 also signs the user out and opens login. The
     * refresh gesture is ended in both cases.
     */
    private void onDatailsResult(int resultCode, String errMessage, String jsonStr, boolean refresh) {
        // The first response, success or failure, removes the initial loading animation.
        if (isFirst) {
            loadImage.setImageDrawable(null);
            loadImage.setVisibility(View.GONE);
            isFirst = false;
        }

        // Ignore responses for a page that is no longer expected
        if (load_page != PAGE_FROM && load_page != curr_page + 1) {
            return;
        }

        // Header values default to empty strings and isFollow to 0. They are filled only on
        // refresh, so a load-more leaves the header views as they were.
        String titStr = "";
        String viewerStr = "";
        String picStr = "";
        String comStr = "";
        String guanchanNum = "";
        String nickname = "";
        int isFollow = 0;

        if (resultCode == 0) {
            try {
                JSONObject object = new JSONObject(jsonStr);
                // The comments array is read on every page, while the info object is read only on
                // refresh.
                JSONArray subList = new JSONArray(RegHelper.getJSONArrayText(object, "comments"));

                // Rows are collected in a separate list, so a JSON error part way through leaves
                // datalist unchanged.
                List<CommentsObject> parsed = new ArrayList<>();
                if (refresh) {
                    JSONObject subObj = object.getJSONObject("info");
                    // The field id takes the server's value here, so later comment posts and the
                    // result returned to the caller use it.
                    id = RegHelper.getJSONInt(subObj, "id");
                    titStr = RegHelper.getJSONString(subObj, "title");
                    video_cover_url = RegHelper.getJSONString(subObj, "viedopic");
                    video_url = RegHelper.getJSONString(subObj, "viedourl");
                    viewerStr = RegHelper.getJSONString(subObj, "views");
                    commentNum = RegHelper.getJSONInt(subObj, "commentNum");
                    comStr = RegHelper.getJSONString(subObj, "comments");
                    serverUserId = RegHelper.getJSONInt(subObj, "anchorid");
                    isFollow = RegHelper.getJSONInt(subObj, "attention");

                    guanchanNum = RegHelper.getJSONString(subObj, "guanchan_number");
                    nickname = RegHelper.getJSONString(subObj, "nickname");
                    picStr = RegHelper.getJSONString(subObj, "picurl");
                }

                for (int i = 0; i < subList.length(); i++) {
                    JSONObject subObj = subList.getJSONObject(i);
                    // This local id shadows the field id; only the comment's own id goes into the
                    // CommentsObject.
                    int id = RegHelper.getJSONInt(subObj, "id");
                    int userid = RegHelper.getJSONInt(subObj, "userid");
                    String content = RegHelper.getJSONString(subObj, "content");
                    String addtime = RegHelper.getJSONString(subObj, "addtime");
                    String username = RegHelper.getJSONString(subObj, "nickname");
                    String userpic = RegHelper.getJSONString(subObj, "picurl");

                    CommentsObject data = new CommentsObject(id, userid, content, addtime, username, userpic);
                    parsed.add(data);
                }
                // A refresh replaces the list; a load-more appends after the rows already shown.
                if (refresh) {
                    datalist.clear();
                }
                datalist.addAll(parsed);
                // finishData receives the number of comments on this page, which can be 0 for an
                // empty page.
                refreshLayout.finishData(subList.length());

            } catch (Exception e) {
                e.printStackTrace();
                // A parse error turns the result into a failure. A null body means the request
                // failed, and any other body means the JSON was invalid. Either way a toast is
                // shown and curr_page does not move.
                resultCode = -1;
                errMessage = jsonStr == null ? getResources().getString(R.string.network_exception)
                        : getResources().getString(R.string.json_exception);
            }
        }

        // The refresh or load-more gesture always ends here, whatever the outcome.
        if (refresh) {
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }

        if (resultCode == 0) {
            if (refresh) {
                videoplayerStandard.setVisibility(View.VISIBLE);
                // The player is set up, with its cover image, back icon and event listener, only
                // when getPlayStatu returns false.
                if (!videoplayerStandard.getPlayStatu()) {
                    videoplayerStandard.setUp(video_url, 0, "　");
                    videoplayerStandard.backButton.setImageResource(R.drawable.headbar_white_back);
                    TCUtils.showSquarepicWithUrlFit(SpecialOneDetailsPage.this, videoplayerStandard.thumbImageView, video_cover_url,
                            R.drawable.image_default_video);
                    JCVideoPlayer.setJcUserAction(new MyUserActionStandard());

                    videoplayerStandard.startVideo.setVisibility(View.VISIBLE);
                }

                valuesLayout.setVisibility(View.VISIBLE);
                // The avatar, channel number and follow button appear only when serverUserId is
                // positive.
                userImage.setVisibility(serverUserId > 0 ? View.VISIBLE : View.GONE);
                TCUtils.showCirclepicWithUrl(this, userImage, picStr, R.drawable.head_photo_default);
                titleText.setText(titStr);
                viewsText.setText(viewerStr);
                nameText.setText(nickname);
                guanchanText.setVisibility(serverUserId > 0 ? View.VISIBLE : View.GONE);
                guanchanText.setText(TextUtils.isEmpty(guanchanNum) ? "" : "观禅号：" + guanchanNum);
                followText.setVisibility(serverUserId > 0 ? View.VISIBLE : View.GONE);
                // An attention value of 1 shows the uploader as followed; any other value shows
                // the follow prompt.
                followText.setSelected(isFollow == 1);
                followText.setText(followText.isSelected() ? "已关注" : "+关注师父");
                totalCommentsText.setText("(共" + comStr + ")");
            }

            // Called with 0 so the count and list are redrawn without changing commentNum.
            setCommentsShow(0);
            if (refresh) {
                scrollView.smoothScrollTo(0, 0);
            }

            if (inputMsgLayout.getVisibility() == View.GONE) {
                inputMsgLayout.setVisibility(View.VISIBLE);
            }

            // curr_page advances only here, after a success, so a failed load-more asks for the
            // same page next time.
            curr_page = this.load_page;

        } else {
            // Code 2 clears the stored user and opens login for a result; onActivityResult then
            // refreshes if login returns RESULT_OK with data.
            if (resultCode == 2) {
                ((App) getApplication()).setUserData(null);
                startActivityForResult(new Intent(SpecialOneDetailsPage.this, LoginPage.class), REQUEST_LOGIN);
            }
            Toast.makeText(this, errMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds num to commentNum, writes the count text, shows the comment section, and creates or
     * updates the adapter. Counts of 10000 or more are divided by 10000 and shown with two
     * decimals and the 万 unit: 12345 gives 1.23. Smaller counts are shown as the plain integer.
     */
    private void setCommentsShow(int num) {
        commentNum += num;
        if (commentNum >= 10000) {
            double t = commentNum;
            DecimalFormat df = new DecimalFormat("##########0.00");//整数位，可以任意，但是小数点后面必须两位
            String mString = df.format(t / 10000);//返回的是String类型的

            totalCommentsText.setText("(共" + mString + "万条评论)");

        } else {
            totalCommentsText.setText("(共" + commentNum + "条评论)");
        }

        commentsLayout.setVisibility(View.VISIBLE);
        // The list view is hidden while datalist is empty, but the section and its count still
        // show.
        wrapListView.setVisibility(datalist.size() > 0 ? View.VISIBLE : View.GONE);
        coverView.setVisibility(View.VISIBLE);
        // The adapter is created once; after that, updateAdapter is handed the same datalist and
        // notifies the list view.
        if (mAdapter == null) {
            mAdapter = new CommentsAdapter(this, datalist);
            wrapListView.setAdapter(mAdapter);

        } else {
            mAdapter.updateAdapter(datalist);
        }
    }


    /**
     * Posts the comment text with the user's id and token, zhuanti_id and the entry id. Without a
     * network it only shows a toast. With no signed-in user, userid and token are sent as empty
     * strings. The loading dialog stays up until onSaveResult dismisses it.
     */
    private void saveCommentData(String contStr) {
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        JSONObject reqJson = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            reqJson.put("userid", userData == null ? "" : userData.getUserid());
            reqJson.put("token", userData == null ? "" : userData.getToken());
            reqJson.put("zhuanti_id", zhuanti_id);
            reqJson.put("id", id);
            reqJson.put("content", contStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String urlPath = "/api.php?c=Zhuanti&a=addComment";
        HttpRequest.getInstance().executePost(true, urlPath, reqJson, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String errMessage, String jsonStr) {
                onSaveResult(resultCode, errMessage, jsonStr);
            }

            @Override
            public void onHttpFail(int errCode, String errMessage) {
                onSaveResult(errCode, errMessage, null);
            }
        });
    }

    /**
     * Dismisses the dialog, then reads the new comment's fields from the response. A JSON error
     * turns the result into a failure, using the same message choice as onDatailsResult.
     */
    private void onSaveResult(int resultCode, String errMessage, String jsonStr) {
        loadDialog.dismiss();

        int commId = 0;
        int userid = 0;
        String content = "";
        String addtime = "";
        String nickname = "";
        String picurl = "";

        if (resultCode == 0) {
            try {
                JSONObject object = new JSONObject(jsonStr);
                commId = RegHelper.getJSONInt(object, "id");
                userid = RegHelper.getJSONInt(object, "userid");
                content = RegHelper.getJSONString(object, "content");
                addtime = RegHelper.getJSONString(object, "addtime");
                nickname = RegHelper.getJSONString(object, "nickname");
                picurl = RegHelper.getJSONString(object, "picurl");

            } catch (Exception e) {
                e.printStackTrace();
                resultCode = -1;
                errMessage = jsonStr == null ? getResources().getString(R.string.network_exception)
                        : getResources().getString(R.string.json_exception);
            }
        }

        // On success the input box is cleared. Only when the server returns an id above 0 is the
        // comment put at the top of datalist and the count raised by one; otherwise the list stays
        // as it is.
        if (resultCode == 0) {
            doToast(errMessage);
            inputMsgEdit.setText("");
            if (commId > 0) {
                datalist.add(0, new CommentsObject(commId, userid, content, addtime, nickname, picurl));
                setCommentsShow(1);
            }

        } else {
            // Code 2 clears the stored user and opens login without a request code, so this page
            // does not refresh after that login.
            if (resultCode == 2) {
                ((App) getApplication()).setUserData(null);
                startActivity(new Intent(SpecialOneDetailsPage.this, LoginPage.class));
            }
            doToast(errMessage);
        }
    }


    /**
     * Sends a delete for the given comment's id with the user's credentials; the same
     * CommentsObject is passed on to onDelResult.
     */
    private void updateDelCommentData(CommentsObject data) {
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        JSONObject reqJson = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            reqJson.put("userid", userData == null ? "" : userData.getUserid());
            reqJson.put("token", userData == null ? "" : userData.getToken());
            reqJson.put("id", data.id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String urlPath = "/api.php?c=Zhuanti&a=delComment";
        HttpRequest.getInstance().executePost(true, urlPath, reqJson, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String errMessage, String jsonStr) {
                onDelResult(resultCode, errMessage, jsonStr, data);
            }

            @Override
            public void onHttpFail(int errCode, String errMessage) {
                onDelResult(errCode, errMessage, null, data);
            }
        });
    }

    /**
     * On success it walks datalist from the end, calls remove with the passed object for each
     * entry whose id matches, and then lowers the shown count by one through setCommentsShow(-1).
     * On failure it shows a toast, and code 2 also clears the user and opens login.
     */
    private void onDelResult(int resultCode, String errMessage, String jsonStr, CommentsObject data) {
        loadDialog.dismiss();

        if (resultCode == 0) {
            doToast(errMessage);

            for (int i = (datalist.size() - 1); i >= 0; i--) {
                CommentsObject object = datalist.get(i);
                if (data.id == object.id) {
                    datalist.remove(data);
                }
            }
            setCommentsShow(-1);
        } else {
            doToast(errMessage);
            if (resultCode == 2) {
                ((App) getApplication()).setUserData(null);
                startActivity(new Intent(SpecialOneDetailsPage.this, LoginPage.class));
            }
        }
    }

    /**
     * Sends the current state as flag, 1 when followText is selected and 0 otherwise, with
     * anchorid set to serverUserId. The button itself changes only in onFollowBtnResult, after the
     * server succeeds. Without a network it only shows a toast.
     */
    public void setFollowState() {
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.show();

        JSONObject reqJson = new JSONObject();
        App app = (App) getApplication();
        UserData userData = app.getUserData();
        try {
            reqJson.put("userid", userData == null ? "" : userData.getUserid());
            reqJson.put("token", userData == null ? "" : userData.getToken());
            reqJson.put("anchorid", serverUserId);
            reqJson.put("flag", followText.isSelected() ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String urlPath = "/api.php?c=My&a=attention";
        HttpRequest.getInstance().executePost(false, urlPath, reqJson, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String errMessage, String jsonStr) {
                onFollowBtnResult(resultCode, errMessage, jsonStr, app);
            }

            @Override
            public void onHttpFail(int errCode, String errMessage) {
                onFollowBtnResult(errCode, errMessage, null, app);
            }
        });
    }

    /**
     * On success it flips the button's selection, updates its label, and passes the new state (1
     * followed, 0 not) for serverUserId to App. Example: a button that was selected sends flag 1,
     * and a success leaves it unselected with the follow prompt. Code 2 clears the user and opens
     * login.
     */
    public void onFollowBtnResult(int resultCode, String errMessage, String jsonStr, App app) {
        loadDialog.dismiss();

        if (resultCode == 0) {
            doToast(errMessage);
            followText.setSelected(!followText.isSelected());
            followText.setText(followText.isSelected() ? "已关注" : "+关注师父");
            app.updateFollowData(serverUserId, followText.isSelected() ? 1 : 0);

        } else {
            doToast(errMessage);
            if (resultCode == 2) {
                app.setUserData(null);
                startActivity(new Intent(SpecialOneDetailsPage.this, LoginPage.class));
            }
        }
    }

    /**
     * Refreshes the page after the login started by a code 2 detail response, but only when that
     * login returns RESULT_OK with a non-null Intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK && data != null) {
            refreshLayout.startRefresh();
        }
    }


    /**
     * Player event listener set during a refresh that sets up the player. It only logs each event
     * type with the first extra object as title (empty when none is passed), the url and the
     * screen value. Cases 9 to 12 are logged under their own labels, and any other type is logged
     * as unknown.
     */
    class MyUserActionStandard implements JCUserActionStandard {
        @Override
        public void onEvent(int type, String url, int screen, Object... objects) {
            switch (type) {
                case ON_CLICK_START_THUMB:
                    LogUtils.i("USER_EVENT", "ON_CLICK_START_THUMB" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                case ON_CLICK_START_ICON:
                    LogUtils.i("USER_EVENT", "ON_CLICK_START_ICON" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                case ON_CLICK_START_AUTO_COMPLETE:
                    LogUtils.i("USER_EVENT", "ON_CLICK_START_AUTO_COMPLETE" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                case ON_CLICK_START_ERROR:
                    LogUtils.i("USER_EVENT", "ON_CLICK_START_ERROR" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                case ON_CLICK_PAUSE:
                    LogUtils.i("USER_EVENT", "ON_CLICK_PAUSE" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                case ON_CLICK_RESUME:
                    LogUtils.i("USER_EVENT", "ON_CLICK_RESUME" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                case ON_SEEK_POSITION:
                    LogUtils.i("USER_EVENT", "ON_SEEK_POSITION" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                case ON_AUTO_COMPLETE:
                    LogUtils.i("USER_EVENT", "ON_AUTO_COMPLETE" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                case ON_ENTER_FULLSCREEN:
                    LogUtils.i("USER_EVENT", "ON_ENTER_FULLSCREEN" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                case ON_QUIT_FULLSCREEN:
                    LogUtils.i("USER_EVENT", "ON_QUIT_FULLSCREEN" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                case 9:
                    LogUtils.i("USER_EVENT", "ON_ENTER_TINYSCREEN" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                case 10:
                    LogUtils.i("USER_EVENT", "ON_QUIT_TINYSCREEN" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                case 11:
                    LogUtils.i("USER_EVENT", "ON_TOUCH_SCREEN_SEEK_VOLUME" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                case 12:
                    LogUtils.i("USER_EVENT", "ON_TOUCH_SCREEN_SEEK_POSITION" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                case ON_CLICK_BLANK:
                    LogUtils.i("USER_EVENT", "ON_CLICK_BLANK" + " title is : " + (objects.length == 0 ? "" : objects[0])
                            + " url is : " + url + " screen is : " + screen);
                    break;
                default:
                    LogUtils.i("USER_EVENT", "unknow");
                    break;
            }
        }
    }

    /**
     * One comment row. Rows come from detail page results and from the response to a newly posted
     * comment.
     */
    class CommentsObject {
        int id;
        int userid;
        String content;
        String addtime;
        String nickname;
        String picurl;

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
     * Binds datalist rows to item views through a ViewHolder. It keeps the activity's list by
     * reference, so the activity's in-place changes appear after notifyDataSetChanged.
     */
    class CommentsAdapter extends BaseAdapter {
        Context mContext;
        List<CommentsObject> datalist;

        public CommentsAdapter(Context mContext, List<CommentsObject> datalist) {
            this.mContext = mContext;
            this.datalist = datalist;
        }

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

        /**
         * The row id is the position; comment ids are not used for it.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows inflate the item layout and store a holder in the tag; recycled rows reuse
            // that holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(this.mContext).inflate(R.layout.item_special_details, null);
                holder = new ViewHolder();
                holder.userImage = (ImageView) convertView.findViewById(R.id.userImage);
                holder.nameText = (TextView) convertView.findViewById(R.id.nameText);
                holder.timesText = (TextView) convertView.findViewById(R.id.timesText);
                holder.contentText = (TextView) convertView.findViewById(R.id.contentText);
                holder.deleteText = (TextView) convertView.findViewById(R.id.deleteText);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            CommentsObject data = datalist.get(position);
            TCUtils.showCirclepicWithUrl(mContext, holder.userImage, data.picurl, R.drawable.head_photo_default);
            holder.nameText.setText(data.nickname);
            holder.timesText.setText(data.addtime);
            holder.contentText.setText(data.content);
            // The delete button shows only when a user is signed in and that user's id equals the
            // comment's userid.
            holder.deleteText.setVisibility(appDefault.getUserData() != null
                    && (appDefault.getUserData().getUserid() == data.userid ) ? View.VISIBLE : View.GONE);
            // A new listener is set on every bind, so a recycled row deletes the comment it
            // currently shows.
            holder.deleteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateDelCommentData(data);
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

    /**
     * Closes the page when a VIDEO_PLAYER_FINISH broadcast arrives, setting the result first so
     * the caller still gets the id and view count.
     */
    class BaseBroadcastReceiver extends BroadcastReceiver {
        public BaseBroadcastReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("VIDEO_PLAYER_FINISH")) {
                setPageFinish();
                finish();
            }
        }
    }

}
