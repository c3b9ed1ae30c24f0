/*
 * Shows the user's messages and system notices in two tabs, each a pull-to-refresh ListView filled
 * page by page from a POST endpoint, with swipe-to-delete, multi-select delete and clear-all.
 * Whichever of msgFrame or systemFrame is selected marks the active tab, and every handler
 * branches on it. The text of editText doubles as the selection-mode state: "编辑" means browsing,
 * "取消" means selecting with nothing checked, and "删除" means at least one row is checked. Every
 * request sends success and failure alike into one result handler, which hides loading UI, updates
 * the list and adapter, and on code 2 drops the stored user and opens LoginPage. The paging
 * counters load_page and curr_page are shared by both tabs.
 */
package com.tellaro.buddhas.pages;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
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

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.DynamicDelDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.LivePublishActivity;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.PagesLayout;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;
import com.tellaro.common.LogUtils;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageListPage extends BaseActivity {

    /**
     * Its text is the selection-mode state, compared as a string in the edit click handler and in
     * onBackPressed, so any label change must keep these exact strings.
     */
    TextView editText = null;
    TextView deleteText = null;
    /**
     * onPageChange selects msgFrame for page 0 and systemFrame for page 1, and the rest of the
     * class reads isSelected() on these frames to decide which tab to act on.
     */
    FrameLayout msgFrame = null;
    ImageView msgImage = null;
    FrameLayout systemFrame = null;
    ImageView systemIamge = null;

    PagesLayout tabLayout = null;

    TwinklingRefreshLayout freshMLayout = null;
    ListView listMView = null;
    TwinklingRefreshLayout freshSLayout = null;
    ListView listSView = null;

    /**
     * Besides the first-load spinner, these are the empty-state and offline panels; dataLayout,
     * dataText and editText serve both tabs, so whichever result handler runs last decides what
     * they show.
     */
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    MessageAdapter msgAdapter = null;
    /**
     * The adapters keep a reference to these same list objects, so clearing or adding here changes
     * what a list shows once its adapter is notified.
     */
    List<MessageObject> msgdatalist = null;

    SystemAdapter sysAdapter = null;
    List<SystemObject> sysdatalist = null;

    com.tellaro.buddhas.dialog.LoadingDialog loadDialog = null;

    /**
     * True until the first response for that tab is handled, so the full-screen loadImage spinner
     * appears only for the first request of each tab.
     */
    boolean msgFirst = true;
    boolean sysFirst = true;
    int msgPageNum = 1;
    int sysPageNum = 1;

    int itemWidth = 0;

    DynamicDelDialog dynamicDelDialog = null;
    /**
     * load_page is the page of the newest request and curr_page the last page whose response was
     * applied; both start one below PAGE_FROM. Both tabs read and write the same pair, so a
     * load-more on one tab asks for the page after whatever page either tab applied last.
     */
    int PAGE_FROM = 1;// 从第几页开始
    int load_page = PAGE_FROM - 1;
    int curr_page = PAGE_FROM - 1;
    int PAGE_SIZE = 10;

    /**
     * REQUEST_LOGIN and REQUEST_MESSAGE_REPLY lead to a reload of the message tab in
     * onActivityResult, REQUEST_MESSAGE_SYSTEM to a reload of the system tab.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_MESSAGE_REPLY = 2;
    private static final int REQUEST_MESSAGE_SYSTEM = 3;

    /**
     * Rows checked since the "编辑" click last reset it to 0; setItemSelected moves it up or down
     * and uses it to pick between the "取消" and "删除" labels.
     */
    private int checkNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_list_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        loadDialog = new com.tellaro.buddhas.dialog.LoadingDialog(this);
        dynamicDelDialog = new DynamicDelDialog(this);

        itemWidth = getResources().getDimensionPixelSize(R.dimen.width60);
        msgdatalist = new ArrayList<>();
        sysdatalist = new ArrayList<>();

        findViewById(R.id.appBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.appTitle)).setText("消息");

        editText = (TextView) findViewById(R.id.editText);
        deleteText = (TextView) findViewById(R.id.deleteText);
        msgFrame = (FrameLayout) findViewById(R.id.msgFrame);
        msgImage = (ImageView) findViewById(R.id.msgImage);
        systemFrame = (FrameLayout) findViewById(R.id.systemFrame);
        systemIamge = (ImageView) findViewById(R.id.systemIamge);

        tabLayout = (PagesLayout) findViewById(R.id.tabLayout);
        freshMLayout = (TwinklingRefreshLayout) findViewById(R.id.freshMLayout);
        listMView = (ListView) findViewById(R.id.listMView);
        freshSLayout = (TwinklingRefreshLayout) findViewById(R.id.freshSLayout);
        listSView = (ListView) findViewById(R.id.listSView);
        loadImage = (ImageView) findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataText = (TextView) findViewById(R.id.dataText);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);

        // On a tab change, selection mode is left on both lists, then the newly shown tab starts
        // over from page one by triggering its refresh layout, whose onRefresh listener below
        // calls the matching list request with refresh true.
        tabLayout.setOnPagesListener(new PagesLayout.OnPagesListener() {
            @Override
            public void onPageChange(int temp) {
                msgFrame.setSelected(temp == 0);
                systemFrame.setSelected(temp == 1);
                clearSelectionMode();

                if (msgFrame.isSelected()) {
                    msgPageNum = 1;
                    freshMLayout.startRefresh();
                    editText.setText("编辑");
                }
                if (systemFrame.isSelected()) {
                    sysPageNum = 1;
                    freshSLayout.startRefresh();
                    editText.setText("编辑");
                }
            }
        });

        // A header tap logs an analytics event and moves the pager; the selected state of the
        // frames is then set in onPageChange.
        msgFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.onUmengEvent(MessageListPage.this, "message_message_message");
                tabLayout.setPosition(0);
            }
        });
        systemFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.onUmengEvent(MessageListPage.this, "message_system_message");
                tabLayout.setPosition(1);
            }
        });

        // Starts on the message tab with its header marked selected before any result handler
        // reads it.
        msgFrame.setSelected(true);
        systemFrame.setSelected(false);
        tabLayout.setPosition(0);

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is ignored until the active tab has loaded successfully once, because
                // the branches below call notifyDataSetChanged on that tab's adapter, which stays
                // null until then.
                if (msgFrame.isSelected() && msgAdapter == null) {
                    return;
                }
                if (systemFrame.isSelected() && sysAdapter == null) {
                    return;
                }

                switch (editText.getText().toString()) {
                    // Entering selection mode: isSelected swaps each row's leftView for its check
                    // box and selected 0 clears any old check. Refresh is disabled on both layouts
                    // while checking, since a refresh clears and rebuilds the list.
                    case "编辑":
                        if (msgFrame.isSelected()) {
                            for (MessageObject item : msgdatalist) {
                                item.isSelected = true;
                                item.selected = 0;
                            }
                            msgAdapter.notifyDataSetChanged();
                        } else if (systemFrame.isSelected()) {
                            for (SystemObject item : sysdatalist) {
                                item.isSelected = true;
                                item.selected = 0;
                            }
                            sysAdapter.notifyDataSetChanged();
                        }
                        editText.setText("取消");
                        checkNum = 0;
                        freshMLayout.setEnableRefresh(false);
                        freshSLayout.setEnableRefresh(false);
                        break;
                    // This label appears only after setItemSelected has checked a row. The checked
                    // rows go out in one request (topath 0); the label returns to "编辑" at once,
                    // and the rows keep their isSelected flag until the refresh that follows a
                    // successful delete rebuilds the list.
                    case "删除":
                        if (msgFrame.isSelected()) {
                            if (msgdatalist.size() > 0) {
                                editText.setText("编辑");
                                setDeleteRead(null, 0);
                                freshMLayout.setEnableRefresh(true);
                                freshSLayout.setEnableRefresh(true);
                            } else {
                                doToast("无消息可删除");
                            }
                        } else if (systemFrame.isSelected()) {
                            if (sysdatalist.size() > 0) {
                                editText.setText("编辑");
                                setSystemRead(null, 0);
                                freshMLayout.setEnableRefresh(true);
                                freshSLayout.setEnableRefresh(true);
                            } else {
                                doToast("无消息可删除");
                            }
                        }
                        break;
                    // Leaves selection mode on the active tab without deleting anything.
                    case "取消":
                        if (msgFrame.isSelected()) {
                            for (MessageObject item : msgdatalist) {
                                item.isSelected = false;
                                item.selected = 0;
                            }
                            msgAdapter.notifyDataSetChanged();
                        } else if (systemFrame.isSelected()) {
                            for (SystemObject item : sysdatalist) {
                                item.isSelected = false;
                                item.selected = 0;
                            }
                            sysAdapter.notifyDataSetChanged();
                        }
                        editText.setText("编辑");
                        freshMLayout.setEnableRefresh(true);
                        freshSLayout.setEnableRefresh(true);
                        break;
                }
            }
        });

        // Clear-all asks for confirmation and then calls the delete-all request of the active tab;
        // an empty list only gets a toast. The one dialog object is reused, so its message and
        // both buttons are set again on every click.
        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (msgFrame.isSelected()) {
                    if (msgdatalist.size() > 0) {
                        dynamicDelDialog.setMessage("是否确认清空消息？");
                        dynamicDelDialog.setCloseButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dynamicDelDialog.setPositiveButton("清空", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setMDelectData();
                                dialog.dismiss();
                            }
                        });
                        dynamicDelDialog.show();
                    } else {
                        doToast("无消息可删除");
                    }
                }
                if (systemFrame.isSelected()) {
                    if (sysdatalist.size() > 0) {
                        dynamicDelDialog.setMessage("是否确认清空消息？");
                        dynamicDelDialog.setCloseButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dynamicDelDialog.setPositiveButton("清空", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setSDelectData();
                                dialog.dismiss();
                            }
                        });
                        dynamicDelDialog.show();
                    } else {
                        doToast("无消息可删除");
                    }
                }
            }
        });

        // The offline panel's retry reloads the message tab from page one, whichever tab is
        // active.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMessageList(true);
            }
        });

        // Pull-down asks for page one; pull-up asks for the page after curr_page.
        freshMLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getMessageList(true);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getMessageList(false);
            }
        });

        freshSLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getSystemList(true);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getSystemList(false);
            }
        });


        // Header and footer animation views are attached to each layout. startRefresh here begins
        // the first message load through the onRefresh listener registered above. The system
        // layout gets no startRefresh here; its first load comes from a tab change.
        LoadingHView mLoadingView = new LoadingHView(this);
        freshMLayout.setHeaderView(mLoadingView);
        freshMLayout.setFloatRefresh(false);
        freshMLayout.startRefresh();
        LoadingView mLoadMoreView = new LoadingView(this);
        freshMLayout.setBottomView(mLoadMoreView);

        LoadingHView mSLoadingView = new LoadingHView(this);
        freshSLayout.setHeaderView(mSLoadingView);
        freshSLayout.setFloatRefresh(false);
        LoadingView mSLoadMoreView = new LoadingView(this);
        freshSLayout.setBottomView(mSLoadMoreView);
    }

    /**
     * Takes both lists out of selection mode and re-enables refresh on both layouts; the adapters
     * are null-checked because a tab may not have loaded yet. The label is left for the caller to
     * set.
     */
    private void clearSelectionMode() {
        for (MessageObject item : msgdatalist) {
            item.isSelected = false;
            item.selected = 0;
        }
        for (SystemObject item : sysdatalist) {
            item.isSelected = false;
            item.selected = 0;
        }
        if (msgAdapter != null) {
            msgAdapter.notifyDataSetChanged();
        }
        if (sysAdapter != null) {
            sysAdapter.notifyDataSetChanged();
        }
        freshMLayout.setEnableRefresh(true);
        freshSLayout.setEnableRefresh(true);
    }

    @Override
    public void onBackPressed() {
        // When a selection mode is active, back only leaves it for the active tab. The activity
        // finishes only from the "编辑" state.
        if (!editText.getText().toString().equals("编辑")) {
            if (msgFrame.isSelected()) {
                for (MessageObject item : msgdatalist) {
                    item.isSelected = false;
                    item.selected = 0;
                }
                msgAdapter.notifyDataSetChanged();
                editText.setText("编辑");
            } else if (systemFrame.isSelected()) {
                for (SystemObject item : sysdatalist) {
                    item.isSelected = false;
                    item.selected = 0;
                }
                sysAdapter.notifyDataSetChanged();
                editText.setText("编辑");
            }
            freshMLayout.setEnableRefresh(true);
            freshSLayout.setEnableRefresh(true);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Runs on every exit, whether or not any message was opened or deleted.
        super.onDestroy();
        ((App) getApplication()).changedFragemtData("FragmentFirst", "MessageChanged");
    }

    public void getMessageList(final boolean refresh) {
        // The offline panel tracks the connection on each call. When offline, the pending refresh
        // or load-more animation is finished before returning, since no response will arrive to
        // finish it.
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(this)) {
            if (refresh) {
                freshMLayout.finishRefreshing();
            } else {
                freshMLayout.finishLoadmore();
            }
            return;
        }

        // Only the first request shows the spinner; onMessResult hides it and clears msgFirst.
        if (msgFirst) {
            AnimationDrawable animationDrawable =
                    (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
            loadImage.setImageDrawable(animationDrawable);
            loadImage.setVisibility(View.VISIBLE);
            animationDrawable.start();
        }
        JSONObject data = new JSONObject();
        UserData mUserData = ((App) getApplication()).getUserData();
        // For example, after pages 1 and 2 have been applied curr_page is 2, so a refresh asks for
        // page 1 and a load-more asks for page 3.
        load_page = refresh ? PAGE_FROM : (curr_page + 1);
        try {
            data.put("userid", mUserData == null ? "":mUserData.getUserid());
            data.put("token", mUserData == null ? "":mUserData.getToken());
            data.put("page", load_page);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both outcomes go to onMessResult; a failure arrives with null data and its error text as
        // the message, which is then toasted.
        HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=messageList", data, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String datas) {
                onMessResult(code, message, datas, refresh);
            }

            @Override
            public void onHttpFail(int code, String error) {
                onMessResult(code, error, null, refresh);
            }
        });
    }

    public void onMessResult(int code, String msg, String datas, boolean refresh) {
        // The spinner is removed on the first response of any kind, before the stale check can
        // return early.
        if (msgFirst) {
            loadImage.setImageDrawable(null);
            loadImage.setVisibility(View.GONE);
            msgFirst = false;
        }
        // Drops a response when load_page, as read now, is neither page one nor the page after
        // curr_page. For example, with curr_page 1, two load-mores both set load_page 2; the first
        // response sets curr_page to 2, and the second then sees load_page 2, which is neither 1
        // nor 3, and is dropped.
        if (load_page != PAGE_FROM && load_page != curr_page + 1) {
            return;
        }
        String message = msg;
        if (code == 0) {
            try {

                // The old rows are cleared only inside the success branch, so a failed refresh
                // keeps the current list.
                if (refresh) {
                    msgdatalist.clear();
                }
                // Each element becomes a MessageObject with selected 0 and isSelected false. A
                // null or empty body adds nothing but still counts as success.
                if (!TextUtils.isEmpty(datas)) {
                    JSONArray array = new JSONArray(datas);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        msgdatalist.add(new MessageObject(
                                RegHelper.getJSONInt(object, "id"),
                                RegHelper.getJSONInt(object, "uid"),
                                RegHelper.getJSONInt(object, "touid"),
                                RegHelper.getJSONString(object, "nickname"),
                                RegHelper.getJSONString(object, "picurl"),
                                RegHelper.getJSONString(object, "content"),
                                RegHelper.getJSONString(object, "addtime"),
                                RegHelper.getJSONInt(object, "reply"),
                                RegHelper.getJSONInt(object, "status"), 0,
                                RegHelper.getJSONInt(object, "no_read_num")));
                    }
                }
            } catch (Exception e) {
                // A parse error becomes failure code -1, with network_exception as the message
                // when datas is null and json_exception otherwise. Rows added before the error
                // stay in the list.
                code = -1;
                e.printStackTrace();
                message = getResources().getString(datas == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        // The animation that matches the request kind is finished on success and failure alike.
        if (refresh) {
            freshMLayout.finishRefreshing();
        } else {
            freshMLayout.finishLoadmore();
        }
        if (code == 0) {
            // The empty-state panel shows and the edit button hides when the list is empty.
            dataLayout.setVisibility(msgdatalist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText("暂无数据");
            dataText.setTextColor(getResources().getColor(R.color.color979797));
            editText.setVisibility(msgdatalist.size() > 0 ? View.VISIBLE : View.GONE);

            // The adapter is created on the first successful load and reused after that; it
            // already holds msgdatalist, so updateListData here rebinds the same list and
            // notifies.
            if (msgAdapter == null) {
                msgAdapter = new MessageAdapter(this, msgdatalist);
                listMView.setAdapter(msgAdapter);
            } else {
                msgAdapter.updateListData(msgdatalist);
            }
            // curr_page advances even when the page came back empty. For example, curr_page 3 with
            // an empty page 4 becomes 4, and the next load-more asks for page 5.
            curr_page = load_page;
        } else {
            // Code 2 drops the stored user and opens LoginPage for a result; a login that returns
            // the "login" extra as true reloads the messages in onActivityResult.
            if (code == 2) {
                ((App) getApplication()).setUserData(null);
                startActivityForResult(new Intent(this, LoginPage.class), REQUEST_LOGIN);
            }
            doToast(message);
        }
    }

    // topath 0 deletes all checked messages, otherwise only temp
    private void setDeleteRead(MessageObject temp, int topath) {
        // When offline, it returns before the loading dialog is shown, so there is nothing to
        // dismiss.
        if (!RegHelper.isNetwork(getApplication())) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.setLoadingMsg("删除中...");
        loadDialog.show();

        JSONObject object = new JSONObject();
        UserData mUserData = ((App) getApplication()).getUserData();
        MessageObject msgadata;
        // Every checked id is followed by a comma; for example, checked ids 5 and 9 give "5,9,".
        // The string is built on every call, including the single-row delete where it goes unused.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < msgdatalist.size(); i++) {
            msgadata = msgdatalist.get(i);
            if (msgadata.selected == 1) {
                buffer.append(msgadata.id + ",");
            }
        }
        String mss = buffer.toString();
        try {
            // With no stored user, empty strings are sent for userid and token, as in the list
            // requests.
            object.put("userid", mUserData == null ? "" : mUserData.getUserid());
            object.put("token", mUserData == null ? "" : mUserData.getToken());
            // For topath 0 the joined string is sent; otherwise temp.id is sent as a number, so
            // temp must be non-null whenever topath is not 0.
            object.put("messageid", topath == 0 ? mss : temp.id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=messageDelete", object, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String datas) {
                onMDeleteResult(code, message, datas);
            }

            @Override
            public void onHttpFail(int code, String error) {
                onMDeleteResult(code, error, null);
            }
        });
    }

    private void onMDeleteResult(int code, String msg, String datas) {
        // The dialog is dismissed on both outcomes. On success the list reloads from page one,
        // which drops the deleted rows and rebuilds every row with its selection flags cleared.
        loadDialog.dismiss();
        if (code == 0) {
            doToast(msg);
            getMessageList(true);
        } else {
            if (code == 2) {
                ((App) getApplication()).setUserData(null);
                // LoginPage is opened with startActivity here, not for a result, so a login does
                // not trigger a reload when it returns.
                startActivity(new Intent(this, LoginPage.class));
            }
            doToast(msg);
        }
    }

    public void getSystemList(final boolean refresh) {
        // Same flow as getMessageList for the system list, except that the offline panel's
        // background color is not set here.
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        if (!RegHelper.isNetwork(this)) {
            if (refresh) {
                freshSLayout.finishRefreshing();
            } else {
                freshSLayout.finishLoadmore();
            }
            return;
        }

        // sysFirst gates the spinner for this tab, but it shares the loadImage view with the
        // message tab.
        if (sysFirst) {
            AnimationDrawable animationDrawable =
                    (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
            loadImage.setImageDrawable(animationDrawable);
            loadImage.setVisibility(View.VISIBLE);
            animationDrawable.start();
        }
        JSONObject data = new JSONObject();
        UserData mUserData = ((App) getApplication()).getUserData();
        // Reads and writes the same load_page and curr_page as the message tab.
        load_page = refresh ? PAGE_FROM : (curr_page + 1);
        try {
            data.put("userid", mUserData == null ? "": mUserData.getUserid());
            data.put("token", mUserData == null ? "": mUserData.getToken());
            data.put("page", load_page);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both outcomes go to onSystemResult, a failure with null data and its error text.
        HttpRequest.getInstance().executePost(false, "/api.php?c=Message&a=sysMsgList", data, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String datas) {
                onSystemResult(code, message, datas, refresh);
            }

            @Override
            public void onHttpFail(int code, String error) {
                onSystemResult(code, error, null, refresh);
            }
        });
    }

    public void onSystemResult(int code, String msg, String datas, boolean refresh) {
        // Follows onMessResult step by step for sysdatalist, including the stale check against the
        // shared counters.
        if (sysFirst) {
            loadImage.setImageDrawable(null);
            loadImage.setVisibility(View.GONE);
            sysFirst = false;
        }
        if (load_page != PAGE_FROM && load_page != curr_page + 1) {
            return;
        }
        String message = msg;
        if (code == 0) {
            try {

                // The old rows are cleared only after a success code, so a failed refresh keeps
                // the list shown.
                if (refresh) {
                    sysdatalist.clear();
                }
                if (!TextUtils.isEmpty(datas)) {
                    JSONArray array = new JSONArray(datas);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        // topage in each row later decides where a tap on the row leads.
                        sysdatalist.add(new SystemObject(
                                RegHelper.getJSONInt(object, "mid"),
                                RegHelper.getJSONInt(object, "userid"),
                                RegHelper.getJSONString(object, "title"),
                                RegHelper.getJSONString(object, "content"),
                                RegHelper.getJSONInt(object, "guanlianid"),
                                RegHelper.getJSONInt(object, "topage"),
                                RegHelper.getJSONString(object, "addtime"),
                                RegHelper.getJSONInt(object, "status"),
                                RegHelper.getJSONString(object, "picurl"), 0));
                    }
                }
            } catch (Exception e) {
                // A parse error becomes failure code -1; rows parsed before it stay in the list.
                code = -1;
                e.printStackTrace();
                message = getResources().getString(datas == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (refresh) {
            freshSLayout.finishRefreshing();
        } else {
            freshSLayout.finishLoadmore();
        }
        if (code == 0) {
            // These views are shared with the message tab, so this overwrites whatever the message
            // result set.
            dataLayout.setVisibility(sysdatalist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText("暂无数据");
            dataText.setTextColor(getResources().getColor(R.color.color979797));
            editText.setVisibility(sysdatalist.size() > 0 ? View.VISIBLE : View.GONE);

            // Created on the first successful system load; later calls rebind the same sysdatalist
            // and notify.
            if (sysAdapter == null) {
                sysAdapter = new SystemAdapter(this, sysdatalist);
                listSView.setAdapter(sysAdapter);
            } else {
                sysAdapter.updateListData(sysdatalist);
            }
            // Advances the shared page counter, which the message tab's next load-more will also
            // build on.
            curr_page = load_page;
        } else {
            // Code 2 drops the stored user and opens login for a result; a successful login
            // reloads only the message tab.
            if (code == 2) {
                ((App) getApplication()).setUserData(null);
                startActivityForResult(new Intent(this, LoginPage.class), REQUEST_LOGIN);
            }
            doToast(message);
        }
    }

    // topath 0 deletes all checked messages, otherwise only temp
    private void setSystemRead(SystemObject temp, int topath) {
        // Deletes either every checked system notice (topath 0) or only temp, after the same
        // offline check as setDeleteRead.
        if (!RegHelper.isNetwork(getApplication())) {
            doToast(R.string.no_network);
            return;
        }

        loadDialog.setLoadingMsg("删除中...");
        loadDialog.show();

        JSONObject object = new JSONObject();
        UserData mUserData = ((App) getApplication()).getUserData();
        SystemObject msgadata;
        StringBuffer buffer = new StringBuffer();
        // Checked mids are joined with a trailing comma; for example, mids 3 and 4 give "3,4,".
        for (int i = 0; i < sysdatalist.size(); i++) {
            msgadata = sysdatalist.get(i);
            if (msgadata.selected == 1) {
                buffer.append(msgadata.mid + ",");
            }
        }
        String mss = buffer.toString();
        try {
            object.put("userid", mUserData.getUserid());
            object.put("token", mUserData.getToken());
            // The mid field carries the joined string for topath 0 or temp.mid as a number
            // otherwise.
            object.put("mid", topath == 0 ? mss : temp.mid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=Message&a=sysMsgDel", object, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String datas) {
                onSDeleteResult(code, message, datas);
            }

            @Override
            public void onHttpFail(int code, String error) {
                onSDeleteResult(code, error, null);
            }
        });
    }

    private void onSDeleteResult(int code, String msg, String datas) {
        // On success the system list reloads from page one; code 2 opens login without asking for
        // a result.
        loadDialog.dismiss();
        if (code == 0) {
            doToast(msg);
            getSystemList(true);
        } else {
            if (code == 2) {
                ((App) getApplication()).setUserData(null);
                startActivity(new Intent(this, LoginPage.class));
            }
            doToast(msg);
        }
    }

    /**
     * Asks the server to delete all of the user's messages with no ids in the request; it is
     * called only from the clear-all confirm button.
     */
    public void setMDelectData() {
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }

        loadDialog.setLoadingMsg("删除中...");
        loadDialog.show();

        JSONObject object = new JSONObject();
        UserData mUserData = ((App) getApplication()).getUserData();
        try {
            object.put("userid", mUserData == null ? "" : mUserData.getUserid());
            object.put("token", mUserData == null ? "" : mUserData.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=messageDeleteAll", object, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String datas) {
                onMsgDeleteResult(code, message, datas);
            }

            @Override
            public void onHttpFail(int code, String error) {
                onMsgDeleteResult(code, error, null);
            }
        });
    }

    private void onMsgDeleteResult(int code, String msg, String datas) {
        loadDialog.dismiss();
        // On success the list is cleared locally rather than reloaded, and the empty state gets
        // its own text. editText is not hidden here.
        if (code == 0) {
            doToast(msg);
            msgdatalist.clear();
            dataLayout.setVisibility(msgdatalist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText("暂无留言消息哦");
            msgAdapter.updateListData(msgdatalist);
        } else {
            if (code == 2) {
                ((App) getApplication()).setUserData(null);
                startActivityForResult(new Intent(this, LoginPage.class), REQUEST_LOGIN);
            }
            doToast(msg);
        }
    }

    /**
     * Asks the server to delete all system notices in one request, with the same credential
     * handling as setMDelectData.
     */
    public void setSDelectData() {
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }

        loadDialog.setLoadingMsg("删除中...");
        loadDialog.show();

        JSONObject object = new JSONObject();
        UserData mUserData = ((App) getApplication()).getUserData();
        try {
            object.put("userid", mUserData == null ? "" : mUserData.getUserid());
            object.put("token", mUserData == null ? "" : mUserData.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=Message&a=sysMsgDelAll", object, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String datas) {
                onSysDeleteResult(code, message, datas);
            }

            @Override
            public void onHttpFail(int code, String error) {
                onSysDeleteResult(code, error, null);
            }
        });
    }

    private void onSysDeleteResult(int code, String msg, String datas) {
        // The dialog is dismissed only if it is still showing.
        if (loadDialog.isShowing()){
            loadDialog.dismiss();
        }
        // On success the system list is cleared locally and the empty state shows its own text; no
        // reload follows.
        if (code == 0) {
            doToast(msg);
            sysdatalist.clear();
            dataLayout.setVisibility(sysdatalist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText("暂无系统消息哦");
            sysAdapter.updateListData(sysdatalist);
        } else {
            if (code == 2) {
                ((App) getApplication()).setUserData(null);
                startActivityForResult(new Intent(this, LoginPage.class), REQUEST_LOGIN);
            }
            doToast(msg);
        }
    }

    /**
     * Binds MessageObject rows for listMView; as an inner class it calls the activity's delete,
     * selection and navigation methods directly.
     */
    class MessageAdapter extends BaseAdapter {

        Context context = null;
        List<MessageObject> datalist = null;

        public MessageAdapter(Context context, List<MessageObject> datalist) {
            this.context = context;
            this.datalist = datalist;
        }

        /**
         * Replaces the held list reference and redraws; every caller passes msgdatalist.
         */
        public void updateListData(List<MessageObject> datalist) {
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
            // Row ids are list positions, not message ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MessageAdapter.ViewHolder viewHolder = null;
            // A new row is inflated only when there is no view to reuse; its child views are
            // cached in a ViewHolder stored as the tag and read back on reuse.
            if (convertView == null) {
                viewHolder = new MessageAdapter.ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_message_list, null);
                viewHolder.mSwipeMenuLayout = (SwipeMenuLayout) convertView.findViewById(R.id.mSwipeMenuLayout);
                viewHolder.itemLayout = (LinearLayout) convertView.findViewById(R.id.itemLayout);
                viewHolder.checkImg = (ImageView) convertView.findViewById(R.id.checkImg);
                viewHolder.leftView = convertView.findViewById(R.id.leftView);
                viewHolder.messImg = (ImageView) convertView.findViewById(R.id.messImg);
                viewHolder.msgNumText = (TextView) convertView.findViewById(R.id.msgNumText);
                viewHolder.titleText = (TextView) convertView.findViewById(R.id.titleText);
                viewHolder.contntText = (TextView) convertView.findViewById(R.id.contntText);
                viewHolder.timeText = (TextView) convertView.findViewById(R.id.timeText);
                viewHolder.replyText = (TextView) convertView.findViewById(R.id.replyText);
                viewHolder.deleteText = (TextView) convertView.findViewById(R.id.deleteText);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (MessageAdapter.ViewHolder) convertView.getTag();
            }
            // A reused row may still have its swipe menu open from another item, so it is closed
            // at once before binding.
            viewHolder.mSwipeMenuLayout.quickClose();
            final MessageObject data = datalist.get(position);
            viewHolder.titleText.setText(data.nickname);
            viewHolder.contntText.setText(data.content);
            viewHolder.timeText.setText(data.addtime);
            TCUtils.showCirclepicWithUrl(getApplication(), viewHolder.messImg, data.picurl, R.drawable.ic_message_img);

            // The reply action shows only when reply is nonzero; the check box replaces leftView
            // while the row is in selection mode.
            viewHolder.replyText.setVisibility(data.reply == 0 ? View.GONE : View.VISIBLE);
            viewHolder.checkImg.setVisibility(data.isSelected ? View.VISIBLE : View.GONE);
            viewHolder.leftView.setVisibility(data.isSelected ? View.GONE : View.VISIBLE);

            // Listeners are set again on every bind, since rows are reused and each listener must
            // capture this position's data.
            viewHolder.replyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MessageListPage.this, MessageReplyPage.class);
                    intent.putExtra("touid", data.touid);
                    intent.putExtra("replyid", data.id);
                    startActivityForResult(intent, REQUEST_MESSAGE_REPLY);
                }
            });
            viewHolder.deleteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDeleteRead(data, 1);
                }
            });
            // The unread badge shows only when status is 0 and no_read_num is positive; its text
            // is set even while hidden.
            viewHolder.msgNumText.setVisibility(data.status == 0 && data.no_read_num > 0 ? View.VISIBLE : View.GONE);
            viewHolder.msgNumText.setText(String.valueOf(data.no_read_num));

            // The check box's selected state draws the checked look when selected is 1.
            viewHolder.checkImg.setSelected(data.selected == 1);
            viewHolder.checkImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setItemSelected(data);
                }
            });
            // In selection mode a tap on the row toggles its check, like the check box does.
            // Otherwise it opens MessageContext under REQUEST_MESSAGE_REPLY, so a "reply" result
            // reloads the list.
            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (data.isSelected) {
                        setItemSelected(data);
                    } else {
                        Intent intent = new Intent(MessageListPage.this, MessageContext.class);
                        intent.putExtra("id", data.id);
                        intent.putExtra("nickname", data.nickname);
                        startActivityForResult(intent, REQUEST_MESSAGE_REPLY);
                    }
                }
            });
            return convertView;
        }

        /**
         * Caches a row's child views so reuse skips the findViewById calls.
         */
        class ViewHolder {
            SwipeMenuLayout mSwipeMenuLayout;
            LinearLayout itemLayout;
            ImageView checkImg;
            View leftView;
            ImageView messImg;
            TextView msgNumText;
            TextView titleText;
            TextView contntText;
            TextView timeText;

            TextView deleteText;
            TextView replyText;
        }

    }

    /**
     * One message row. isSelected means the list is in selection mode and the check box shows;
     * selected is 1 when the row is checked and 0 otherwise. The parser always passes selected as
     * 0.
     */
    class MessageObject {
        int id;
        int uid;
        int touid;
        String nickname;
        String picurl;
        String content;
        String addtime;
        int reply;
        int status;
        boolean isSelected;
        int selected;
        int no_read_num;

        public MessageObject(int id, int uid, int touid, String nickname, String picurl, String content, String addtime, int reply, int status, int selected, int no_read_num) {
            this.id = id;
            this.uid = uid;
            this.touid = touid;
            this.nickname = nickname;
            this.picurl = picurl;
            this.content = content;
            this.addtime = addtime;
            this.reply = reply;
            this.status = status;
            this.selected = selected;
            this.no_read_num = no_read_num;
            isSelected = false;
        }

    }

    /**
     * Finds the row by reference, not by id, and flips selected between 0 and 1. checkNum moves by
     * one each way, and the loop stops at the first match.
     */
    private void setItemSelected(MessageObject msgObject) {
        boolean checked = false;
        for (MessageObject item : msgdatalist) {
            if (msgObject == item) {
                item.selected = item.selected == 1 ? 0 : 1;
                if (item.selected == 1) {
                    checkNum++;
                    checked = true;
                } else {
                    checkNum--;
                }
                break;
            }
        }
        LogUtils.e("checkNum", "checkNum++" + checkNum + "checkNum--" + checkNum);

        // "删除" shows if this tap checked a row or others are still checked, "取消" once the count is
        // back to 0. For example: check A gives 1 and "删除", check B gives 2, uncheck A gives 1 and
        // still "删除", and uncheck B gives 0 and "取消".
        editText.setText(!checked && checkNum == 0 ? "取消" : "删除");
        msgAdapter.updateListData(msgdatalist);
    }

    /**
     * Binds SystemObject rows for listSView in the same way as MessageAdapter, without the reply
     * action or the unread badge.
     */
    class SystemAdapter extends BaseAdapter {

        Context context = null;
        List<SystemObject> sysList = null;

        public SystemAdapter(Context context, List<SystemObject> sysList) {
            this.context = context;
            this.sysList = sysList;
        }

        public void updateListData(List<SystemObject> sysList) {
            this.sysList = sysList;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return sysList.size();
        }

        @Override
        public Object getItem(int position) {
            return sysList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_system_list, null);
                viewHolder.mSwipeMenuLayout = (SwipeMenuLayout) convertView.findViewById(R.id.mSwipeMenuLayout);
                viewHolder.itemLayout = (LinearLayout) convertView.findViewById(R.id.itemLayout);
                viewHolder.checkImg = (ImageView) convertView.findViewById(R.id.checkImg);
                viewHolder.leftView = convertView.findViewById(R.id.leftView);
                viewHolder.messImg = (ImageView) convertView.findViewById(R.id.messImg);
                viewHolder.titleText = (TextView) convertView.findViewById(R.id.titleText);
                viewHolder.contntText = (TextView) convertView.findViewById(R.id.contntText);
                viewHolder.timeText = (TextView) convertView.findViewById(R.id.timeText);
                viewHolder.deleteText = (TextView) convertView.findViewById(R.id.deleteText);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Closes any swipe menu left open on a reused row.
            viewHolder.mSwipeMenuLayout.quickClose();
            final SystemObject sys = sysList.get(position);
            viewHolder.titleText.setText(sys.title);
            viewHolder.contntText.setText(sys.content);
            viewHolder.timeText.setText(sys.addtime);
            TCUtils.showCirclepicWithUrl(getApplication(), viewHolder.messImg, sys.picurl, R.drawable.ic_message_img);

            // In selection mode the check box replaces leftView, and it draws checked when
            // selected is 1.
            viewHolder.checkImg.setVisibility(sys.isSelected ? View.VISIBLE : View.GONE);
            viewHolder.leftView.setVisibility(sys.isSelected ? View.GONE : View.VISIBLE);
            viewHolder.checkImg.setSelected(sys.selected == 1);

            // Only the check box toggles the check on system rows.
            viewHolder.checkImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setItemSelected(sys);
                }
            });
            viewHolder.deleteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSystemRead(sys, 1);
                }
            });
            // This tap ignores selection mode. A nonzero topage goes to setItemClick; topage 0
            // opens SystemData under REQUEST_MESSAGE_SYSTEM, so a "system" result reloads this
            // tab.
            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sys.topage != 0) {
                        setItemClick(sys);
                    } else {
                        Intent intent = new Intent(MessageListPage.this, SystemData.class);
                        intent.putExtra("mid", sys.mid);
                        startActivityForResult(intent, REQUEST_MESSAGE_SYSTEM);
                    }
                }
            });

            return convertView;
        }


        class ViewHolder {
            SwipeMenuLayout mSwipeMenuLayout;
            LinearLayout itemLayout;

            ImageView checkImg;
            View leftView;

            ImageView messImg;
            TextView titleText;
            TextView contntText;
            TextView timeText;

            TextView deleteText;
        }

    }

    /**
     * One system notice row, with the same isSelected and selected meanings as MessageObject;
     * topage picks what a tap does.
     */
    class SystemObject {
        int mid;
        int userid;
        String title;
        String content;
        int guanlianid;
        int topage;
        String addtime;
        int status;
        String picurl;
        boolean isSelected;
        int selected;

        public SystemObject(int mid, int userid, String title, String content, int guanlianid, int topage, String addtime, int status, String picurl, int selected) {
            this.mid = mid;
            this.userid = userid;
            this.title = title;
            this.content = content;
            this.guanlianid = guanlianid;
            this.topage = topage;
            this.addtime = addtime;
            this.status = status;
            this.picurl = picurl;
            this.selected = selected;
            isSelected = false;
        }
    }

    /**
     * Same toggle, count and label rule as the MessageObject overload, applied to sysdatalist and
     * sysAdapter.
     */
    private void setItemSelected(SystemObject sysObject) {
        boolean checked = false;
        for (SystemObject item : sysdatalist) {
            if (sysObject == item) {
                item.selected = item.selected == 1 ? 0 : 1;
                if (item.selected == 1) {
                    checkNum++;
                    checked = true;
                } else {
                    checkNum--;
                }
                break;
            }
        }
        LogUtils.e("checkNum", "checkNum++" + checkNum + "checkNum--" + checkNum);

        editText.setText(!checked && checkNum == 0 ? "取消" : "删除");
        sysAdapter.updateListData(sysdatalist);
    }

    /**
     * Acts on topage: 2 opens VenerateBuddhasPage with type 2, 3 opens WithRecordPage with
     * venerate 2, and 4 closes this page. 10 opens LivePublishActivity only for a stored user
     * whose usertype is 11. Any other value, or 10 without that user, does nothing.
     */
    public void setItemClick(SystemObject sys) {
        if (sys.topage == 2) {
            Intent intent = new Intent(MessageListPage.this, VenerateBuddhasPage.class);
            intent.putExtra("type", 2);
            startActivity(intent);
        } else if (sys.topage == 3) {
            Intent intent = new Intent(MessageListPage.this, WithRecordPage.class);
            intent.putExtra("venerate", 2);
            startActivity(intent);
        } else if (sys.topage == 4) {
            finish();
        } else if (sys.topage == 10) {//10开直播
            UserData userData = ((App) getApplication()).getUserData();
            if (null != userData && userData.getUsertype() == 11) {
                startActivity(new Intent(this, LivePublishActivity.class));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each reload needs its boolean extra set to true in the result.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && data != null && data.getBooleanExtra("login", false)) {
            // A login reloads only the message tab, even when the login was started from a system
            // request.
            getMessageList(true);
        }
        if (requestCode == REQUEST_MESSAGE_REPLY && resultCode == RESULT_OK && data != null && data.getBooleanExtra("reply", false)) {
            getMessageList(true);
        }
        if (requestCode == REQUEST_MESSAGE_SYSTEM && resultCode == RESULT_OK && data != null && data.getBooleanExtra("system", false)) {
            getSystemList(true);
        }
    }
}
