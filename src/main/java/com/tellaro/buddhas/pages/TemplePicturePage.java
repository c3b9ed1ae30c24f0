/*
 * Shows the pictures of one temple in a pull-to-refresh list. The user can delete a picture, or
 * open the edit page to add or change one, and the page reports back whether anything changed.
 * onCreate wires the views and starts the first load. getReceiveData posts the temple id and hands
 * each reply to onConcernResult, which fills the shared datalist and binds the adapter. Deleting
 * goes through deletePicture and onUpdateResult, which drop the row locally instead of reloading.
 * The isChange flag collects each successful delete or reported edit and is returned to the caller
 * when the page closes by the back arrow or the back key.
 */
package com.tellaro.buddhas.pages;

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

/**
 * 寺院图片管理
 */
public class TemplePicturePage extends BaseActivity {

    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;

    ReceiveAdapter receiveAdapter = null;
    List<PicTureObject> datalist = null;

    LoadingDialog loadDialog = null;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    private static final int TEMPLE_PICTURE_EDIT = 1;

    /**
     * Set to true once a delete succeeds or the edit page reports a change, and never reset. It is
     * sent back in the result intent so the caller can tell whether to reload.
     */
    boolean isChange;

    /**
     * True until the first list reply arrives. While it is true, each load shows the animated
     * loading image, which onConcernResult then hides.
     */
    boolean isFirst = true;

    /**
     * Replaced in onCreate by the intent extra, which falls back to 0 when the caller gave none.
     * It is sent to the server as "tid".
     */
    int templeid = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.temple_picture_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        templeid = getIntent().getIntExtra("templeid", 0);

        datalist = new ArrayList<>();
        loadDialog = new LoadingDialog(this);
        // Lock shared by getReceiveData, the HTTP callbacks and onDestroy around mDisposable. It
        // must exist before the getReceiveData call at the end of onCreate.
        syncObject = new Object();

        findViewById(R.id.appBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing by the back arrow returns the same result as onBackPressed, so both
                // exits carry the isChange flag.
                TemplePicturePage.this.setResult(RESULT_OK, new Intent().putExtra("isChange", isChange));
                TemplePicturePage.this.finish();
            }
        });

        ((TextView) findViewById(R.id.appTitle)).setText("寺院图片");

        TextView appRight = (TextView) findViewById(R.id.appRightText);
        appRight.setVisibility(View.VISIBLE);
        appRight.setTextColor(getResources().getColor(R.color.font_high_black));
        appRight.setText("添加");
        appRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opened without extras to add a new picture. Its result comes back through
                // onActivityResult under the same request code as editing.
                startActivityForResult(new Intent(TemplePicturePage.this, TemplePictureEidtPage.class),
                        TEMPLE_PICTURE_EDIT);
            }
        });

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
        LoadingView bottomView = new LoadingView(this);
        refreshLayout.setBottomView(bottomView);
        // The list request carries no page number, so loading more is turned off and only
        // pull-to-refresh reloads the list.
        refreshLayout.setEnableLoadmore(false);

        //设置刷新监听器
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                getReceiveData();
            }
        });

        //设置listViewItem监听器
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = null;
                // The position indexes datalist directly, which works because the adapter shows
                // that same list object.
                PicTureObject picture = datalist.get(position);
                intent = new Intent(TemplePicturePage.this, TemplePictureEidtPage.class);

                intent.putExtra("pid", picture.pid);
                intent.putExtra("description", picture.description);
                intent.putExtra("title", picture.title);
                intent.putExtra("url", picture.url);
                startActivityForResult(intent, TEMPLE_PICTURE_EDIT);
            }
        });

        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getReceiveData();
            }
        });

        // The first load runs at once, and isFirst makes it show the full-page loading image
        // rather than the pull header.
        getReceiveData();
    }

    Disposable mDisposable;
    Object syncObject;

    /**
     * 请求数据接口
     */
    public void getReceiveData() {
        // When offline, the network layout is shown and no request is sent. The refresh header is
        // still finished so it stops spinning.
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(TemplePicturePage.this)) {
            refreshLayout.finishRefreshing();
            return;
        }

        if (isFirst) {
            AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
            loadImage.setImageDrawable(animationDrawable);
            loadImage.setVisibility(View.VISIBLE);
            animationDrawable.start();
        }

        // The lock keeps the dispose-and-replace of mDisposable from interleaving with a reply
        // handler or onDestroy.
        synchronized (syncObject) {
            // A newer load disposes the older request first, so mDisposable only ever holds the
            // newest list request.
            if (mDisposable != null) mDisposable.dispose();

            JSONObject infoJson = new JSONObject();
            UserData userData = ((App) getApplication()).getUserData();
            try {
                // With no logged-in user, empty strings are sent for userid and token instead of
                // failing on null.
                infoJson.put("userid", userData == null ? "" : userData.getUserid());
                infoJson.put("token", userData == null ? "" : userData.getToken());
                infoJson.put("tid", templeid);

            } catch (Exception e) {
                e.printStackTrace();
            }

            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=Faxian&a=templePicList", infoJson, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int code, String reason, String result) {
                    // Replies are handled under the same lock, so they cannot interleave with a
                    // new request replacing mDisposable.
                    synchronized (syncObject) {
                        TemplePicturePage.this.onConcernResult(code, reason, result);
                    }
                }

                @Override
                public void onHttpFail(int statusCode, String statusMessage) {
                    synchronized (syncObject) {
                        // A failure carries no body, so result is null. onConcernResult then skips
                        // parsing and toasts the failure message.
                        TemplePicturePage.this.onConcernResult(statusCode, statusMessage, null);
                    }
                }
            });
        }
    }

    /**
     * 数据处理
     *
     * @param statusCode
     * @param statusMessage
     * @param result
     */
    public void onConcernResult(int statusCode, String statusMessage, String result) {
        // The loading image is hidden on the first reply of any kind, success or failure.
        if (isFirst) {
            loadImage.setImageDrawable(null);
            loadImage.setVisibility(View.GONE);
            isFirst = false;
        }
        try {
            // A zero code with an empty body counts as success and empties the list. For example,
            // with result "", parsed stays empty, datalist is cleared, and the no-content layout
            // appears.
            if (statusCode == 0) {
                List<PicTureObject> parsed = new ArrayList<>();
                if (!TextUtils.isEmpty(result)) {
                    JSONArray listArray = new JSONArray(result);
                    for (int i = 0; i < listArray.length(); i++) {
                        JSONObject responseObject = listArray.getJSONObject(i);
                        parsed.add(new PicTureObject(
                                RegHelper.getJSONInt(responseObject, "pid"),
                                RegHelper.getJSONInt(responseObject, "tid"),
                                RegHelper.getJSONString(responseObject, "title"),
                                RegHelper.getJSONString(responseObject, "url"),
                                RegHelper.getJSONString(responseObject, "description")
                        ));
                    }
                }
                // The shown list changes only once the whole reply parsed, so a failed refresh
                // keeps the rows already shown.
                datalist.clear();
                datalist.addAll(parsed);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A parse error turns the reply into a failure so that it is toasted below. The
            // message depends on whether a body was received at all.
            statusCode = -1;
            statusMessage = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
        }

        refreshLayout.finishRefreshing();
        if (statusCode == 0) {
            // For example, a reply with 3 items hides the empty-state layout, while a reply of
            // "[]" shows it with the no-content text.
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText("暂无内容");

            // The adapter is created on the first successful reply and keeps the same datalist
            // reference, so later updates only need a redraw.
            if (receiveAdapter == null) {
                receiveAdapter = new ReceiveAdapter(this, datalist);
                listView.setAdapter(receiveAdapter);
            } else
                receiveAdapter.updateListData(datalist);
        } else
            doToast(statusMessage);
    }

    // 删除图片
    public void deletePicture(final int pid) {
        // When offline, a toast is shown and the loading dialog is never opened.
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }

        // The dialog stays up until onUpdateResult dismisses it from either callback.
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        JSONObject infoJson = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            infoJson.put("userid", userData.getUserid());
            infoJson.put("token", userData.getToken());
            // A deletion is sent to the update endpoint as the picture's pid with "flag" set to 1.
            infoJson.put("pid", pid);
            infoJson.put("flag", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The returned Disposable is not stored, so onDestroy does not cancel a pending delete.
        HttpRequest.getInstance().executePost(true, "/api.php?c=Faxian&a=templePicUpdate", infoJson, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String reason, String result) {
                // The pid is passed through so that the reply handler knows which row to drop.
                TemplePicturePage.this.onUpdateResult(code, reason, result, pid);
            }

            @Override
            public void onHttpFail(int statusCode, String statusMessage) {
                TemplePicturePage.this.onUpdateResult(statusCode, statusMessage, null, pid);
            }
        });
    }

    /**
     * 数据处理
     *
     * @param statusCode
     * @param statusMessage
     * @param result
     */
    public void onUpdateResult(int statusCode, String statusMessage, String result, int pid) {
        loadDialog.dismiss();
        // On success, the server's message is toasted and the row is removed locally instead of
        // reloading the whole list.
        if (statusCode == 0) {
            doToast(statusMessage);
            isChange = true;
            // Only the first row with a matching pid is removed, because the loop breaks right
            // after the removal.
            for (int i = 0; i < datalist.size(); i++) {
                PicTureObject object = datalist.get(i);
                if (pid == object.pid) {
                    datalist.remove(object);
                    break;
                }
            }
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            // notifyDataSetChanged is enough here because the adapter holds this same datalist.
            receiveAdapter.notifyDataSetChanged();
        } else
            doToast(statusMessage);
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_OK even when nothing changed, and the caller reads "isChange" to decide
        // what to do.
        setResult(RESULT_OK, new Intent().putExtra("isChange", isChange));
        finish();
    }

    @Override
    protected void onDestroy() {
        synchronized (syncObject) {
            // Disposing under the lock stops the pending list request once the page is gone.
            if (mDisposable != null) mDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == TEMPLE_PICTURE_EDIT) {
                if (data == null) return;
                // The edit page signals a change with its own "isChange" extra. Only then is the
                // list reloaded and the change passed on to this page's caller.
                boolean isReload = data.getBooleanExtra("isChange", false);
                if (isReload) {
                    isChange = true;
                    getReceiveData();
                }
            }
        }
    }

    /**
     * One row of the picture list, built from a JSON item of the templePicList reply. Its pid is
     * what the edit and delete paths use to find the picture.
     */
    class PicTureObject {
        int pid;
        int tid;
        String title;
        String url;
        String description;

        public PicTureObject(int pid, int tid, String title, String url, String description) {
            this.pid = pid;
            this.tid = tid;
            this.title = title;
            this.url = url;
            this.description = description;
        }
    }

    class ReceiveAdapter extends BaseAdapter {

        Context context = null;
        List<PicTureObject> datalist = null;

        public ReceiveAdapter(Context context, List<PicTureObject> datalist) {
            this.context = context;
            this.datalist = datalist;
        }

        /**
         * Called with the activity's own datalist, so the reference is unchanged and the call only
         * triggers a redraw.
         */
        public void updateListData(List<PicTureObject> datalist) {
            this.datalist = datalist;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return datalist == null ? 0 : datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so the ids after a deleted row shift down by one.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                // A new row caches its four views in a ViewHolder tag, so recycled rows skip the
                // view lookups.
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_temple_edit_picture, null);

                viewHolder.imgPicture = (ImageView) convertView.findViewById(R.id.imgPicture);
                viewHolder.imgPictureClose = (ImageView) convertView.findViewById(R.id.imgPictureClose);
                viewHolder.etPicTitle = (TextView) convertView.findViewById(R.id.etPicTitle);
                viewHolder.etPicContent = (TextView) convertView.findViewById(R.id.etPicContent);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            PicTureObject picture = datalist.get(position);
            TCUtils.showSquarepicWithUrl(TemplePicturePage.this.getApplication(), viewHolder.imgPicture, picture.url, R.drawable.tencent_video_base_picture);
            viewHolder.etPicTitle.setText(picture.title);
            viewHolder.etPicContent.setText(picture.description);
            // The listener is set again on every bind, so a recycled row deletes the picture it
            // now shows rather than the one it was created for.
            viewHolder.imgPictureClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deletePicture(picture.pid);
                }
            });

            return convertView;
        }

        class ViewHolder {

            ImageView imgPicture;
            ImageView imgPictureClose;
            TextView etPicTitle;
            TextView etPicContent;
        }
    }
}
