/*
 * Shows a list of books offered by a server and downloads each one into local storage as a .txt
 * file. getBookData posts the user id and token, and onBookResult parses the JSON array into
 * ItemObject entries. getCheckLocalFiles then drops or marks the books already on disk, and each
 * remaining book is written as a row into a SQLite table that TasksManager loads into the model
 * list behind the RecyclerView adapter. The row button drives FileDownloader tasks whose listener
 * redraws the bound view holder; a finished book leaves the list and is reported to the server
 * through setBookDownedData. A second, ListView adapter downloads through DLManager and keeps its
 * progress in ItemObject fields.
 */
package com.tellaro.buddhas.pages;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.aigestudio.downloader.bizs.DLManager;
import cn.aigestudio.downloader.interfaces.SimpleDListener;

import com.cjt2325.cameralibrary.util.FileUtil;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.PermissionListener;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.GiftFileData;
import com.tellaro.buddhas.utils.PictureUtil;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.RoundProgressBar;
import com.tellaro.common.LogUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadConnectListener;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepairBookstorePage extends BaseActivity {

    /**
     * Request code for the login screen; onActivityResult matches it to decide whether to reload
     * the book list.
     */
    private final static int REQUEST_LOGIN = 1;

    ListView listView = null;
    RecyclerView recyclerView = null;

    /**
     * Books parsed from the latest server response. getCheckLocalFiles trims this same list in
     * place, and mHnadler searches it by bid when a download finishes.
     */
    List<ItemObject> scriptlist = null;

    LoadingDialog loadDialog = null;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    /**
     * Shared DLManager instance that the ItemAdapter rows use to start and cancel downloads by
     * URL.
     */
    DLManager dlManager = null;

    /**
     * Static so a new page instance can close the database handle left by an earlier one. It must
     * be non-null before TasksManager is first built, because the manager reads its rows at that
     * moment.
     */
    static TasksManagerDBController dbController;

    /**
     * Set in onBookResult and cleared in onDestroy, so postNotifyDataChanged checks it for null.
     */
    TaskItemAdapter taskAdapter;

    /**
     * Built during activity construction on the main thread, so the no-argument Handler posts to
     * the main looper. TaskItemViewHolder.updateDownloaded sends it message 1 with the book id in
     * arg1 and the removed row index in arg2.
     */
    private Handler mHnadler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Ignored until a non-empty book list has been loaded, since there is nothing to match
            // against before that.
            if (msg.what == 1 && scriptlist != null && scriptlist.size() > 0) {
                // The model was already taken out of TasksManager's list before this message was
                // sent, so this re-read drops the finished row from the screen.
                taskAdapter.removeData(msg.arg2);

                // Only the first scriptlist entry with this bid is reported to the server.
                int bid = msg.arg1;
                for (ItemObject exist : scriptlist){
                    if(exist.bid == bid){
                        setBookDownedData(exist);
                        break;
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repair_bookstore_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        dlManager = DLManager.getInstance(this);
        loadDialog = new LoadingDialog(RepairBookstorePage.this);
        // Closes the database opened by an earlier page instance before opening a new one; the new
        // controller also empties the task table.
        if (dbController != null) {
            dbController.db.close();
        }
        // Must happen before getBookData, since onBookResult writes task rows through this
        // controller.
        dbController = new TasksManagerDBController();

        ((ImageView) findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RepairBookstorePage.this.finish();
            }
        });
        ((TextView) findViewById(R.id.appTitle)).setText("书库");

        listView = (ListView)findViewById(R.id.listView);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        loadImage = (ImageView)findViewById(R.id.loadImage);
        dataLayout = (LinearLayout)findViewById(R.id.dataLayout);
        dataText = (TextView)findViewById(R.id.dataText);
        networkLayout = (LinearLayout)findViewById(R.id.networkLayout);
        networkBttn = (TextView)findViewById(R.id.networkBttn);
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBookData();
            }
        });

        getBookData();
    }

    /**
     * Shows the offline panel and stops when there is no network. Otherwise it starts the loading
     * animation and posts the user id and token to the book-list endpoint, sending empty strings
     * for a guest. Both success and failure end in onBookResult, with a null body on failure.
     */
    public void getBookData(){
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        if(!RegHelper.isNetwork(this)) return;

        final AnimationDrawable drawable = (AnimationDrawable)getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(drawable);
        loadImage.setVisibility(View.VISIBLE);
        drawable.start();

        // The same user snapshot is passed on to onBookResult, so file names use the user id that
        // made the request.
        final UserData userData = ((App)getApplication()).getUserData();
        JSONObject object = new JSONObject();
        try {
            object.put("userid", userData == null ? "" : userData.getUserid());
            object.put("token", userData == null ? "" : userData.getToken());
        }
        catch (Exception e){
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=Xiu&a=shuKuList", object, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(final int code, final String msg, final String body) {
                onBookResult(code, msg, body, userData);
            }

            @Override
            public void onHttpFail(final int code, final String msg) {
                onBookResult(code, msg, null, userData);
            }
        });
    }

    /**
     * Parses the body as a JSON array of book objects, reading each one into an ItemObject with
     * its bid, name, dcount, durl and bstring. On success it filters the list against local files,
     * writes each kept book as a task row and builds the RecyclerView adapter. On failure it shows
     * the message, and code 2 also logs the user out and opens the login screen.
     */
    public void onBookResult(int code, String msg, String result, UserData userData){
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        // Replaced on every call, even on failure, so a failed reload leaves an empty list for
        // mHnadler to search.
        scriptlist = new ArrayList<ItemObject>();

        if(code == 0) {
            try {
                // An empty or null body with code 0 is treated as an empty library rather than as
                // an error.
                if (!TextUtils.isEmpty(result)) {
                    JSONArray jsonArray = new JSONArray(result);
                    for(int i=0; i<jsonArray.length(); i++){
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        int bid = RegHelper.getJSONInt(jsonObject, "bid");
                        String name = RegHelper.getJSONString(jsonObject, "name");
                        String dcount = RegHelper.getJSONString(jsonObject, "dcount");
                        String durl = RegHelper.getJSONString(jsonObject, "durl");
                        String bstring = RegHelper.getJSONString(jsonObject, "bstring");

                        scriptlist.add(new ItemObject(bid, name, dcount, durl, bstring));
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                // Any parse error turns the call into a failure; the message resource chosen
                // depends on whether a body was received at all.
                code = -1;
                msg = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if(code == 0){
            // Returns scriptlist itself, possibly shortened, not a copy.
            List<ItemObject> dislist = getCheckLocalFiles(userData, scriptlist);
            // The empty-state panel shows only when no book is left after filtering.
            dataLayout.setVisibility(dislist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText("书库暂无经书");

            // Target folder for the task rows. Each file is named book name plus user id plus
            // ".txt": book "Lotus" and user "7" give "Lotus7.txt", and a guest gives "Lotus.txt".
            final String scriptDir = PictureUtil.getRootPath() + "/guanchan/bookstore/script_write";
            for (int i = 0; i < dislist.size(); i++) {
                final ItemObject data = dislist.get(i);
                final String scriptName = data.name + (userData == null ? "" : userData.getUserid()) + ".txt";
                // A name that would resolve outside the folder, such as one containing "../", gets
                // no task row.
                if (!isInsideDir(scriptDir, scriptName)) {
                    continue;
                }
                // The loop index becomes the row's stored index, which getAllTasks later sorts on.
                // A skipped book leaves a gap in the numbers but not in the order.
                dbController.addTask(i, data,
                        FileDownloadUtils.generateFilePath(scriptDir, scriptName));
            }

            // Built only after all rows are written, because its constructor calls
            // TasksManager.getImpl, and the first instance loads the table once.
            taskAdapter = new TaskItemAdapter();
            recyclerView.setAdapter(taskAdapter);
            // Binds the download service if needed. The weak reference lets the connection
            // listener redraw this page without keeping it alive after it is gone.
            TasksManager.getImpl().onCreate(new WeakReference<>(this));
        }
        else{
            // Code 2 clears the stored user and asks for a fresh login; the result comes back in
            // onActivityResult.
            if(code == 2){
                ((App) getApplication()).setUserData(null);
                Intent intent = new Intent(this, LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
            doToast(msg);
        }
    }

    /**
     * Resolves both paths to canonical form and accepts the file only if it sits strictly below
     * the folder. With dir "/data/books", "a.txt" gives "/data/books/a.txt" and passes, while
     * "../a.txt" gives "/data/a.txt" and fails. The added separator stops a sibling such as
     * "/data/books2/a.txt" from matching on prefix alone. Any IOException while resolving yields
     * false.
     */
    private static boolean isInsideDir(String dir, String fileName) {
        try {
            File base = new File(dir).getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Compares the server list with the .txt files already in the bookstore folder. For a guest,
     * every book whose name appears inside a local entry's fileMd5 value is marked loaderType 1.
     * For a logged-in user, a book is removed when that value equals its name followed by the user
     * id. The list passed in is changed and returned as is.
     */
    public static List<ItemObject> getCheckLocalFiles(UserData userData, List<ItemObject> templist){
        // An alias, not a copy, so the removals below also shrink the caller's list.
        List<ItemObject> inexlist = templist;
        List<GiftFileData> locallist = getGiftNameFromPath(PictureUtil.getSaveFilePath("bookstore/script_write", ""));
        if(userData == null) {
            for (ItemObject data : templist) {
                for (GiftFileData local : locallist) {
                    // A substring test, so a short name such as "A" also matches an entry for
                    // "AB".
                    if (local.fileMd5.contains(data.name)) {
                        data.loaderType = 1;
                    }
                }
            }
        }
        else{
            // Walks backwards so removing the current entry does not shift entries still to be
            // visited. The first pass starts at size, which the next check skips.
            for (int i=inexlist.size(); i>=0; i--) {
                if(i >= inexlist.size()) continue;
                ItemObject data = inexlist.get(i);
                for (GiftFileData local : locallist) {
                    String chkname = data.name + userData.getUserid();
                    // For example, book "Lotus" and user id "7" match an entry whose value is
                    // "Lotus7".
                    if (local.fileMd5.equals(chkname)) {
                        inexlist.remove(data);
                    }
                }
            }
        }
        return inexlist;
    }

    /**
     * Lists the plain files in the folder whose names contain ".txt" anywhere. For each, it passes
     * GiftFileData the name with every ".txt" removed, the full name and the absolute path. A
     * missing or empty folder, or one that cannot be listed, gives an empty list.
     */
    public static List<GiftFileData> getGiftNameFromPath(String dirpath) {
        List<GiftFileData> giftlist = new ArrayList<GiftFileData>();
        File file = new File(dirpath);
        if (!file.exists()) return giftlist;

        File[] files = file.listFiles();
        // listFiles returns null when the path is not a readable directory, so both that case and
        // an empty folder end here.
        if(files == null || files.length <= 0) return giftlist;

        for (File GiftFile : files) {
            if (!GiftFile.isDirectory()) {
                // Because this is a contains test, "a.txt.bak" is also taken, and it becomes
                // "a.bak" after the replace.
                if(GiftFile.getName().contains(".txt")) {
                    GiftFileData data = new GiftFileData(GiftFile.getName().replace(".txt", ""), GiftFile.getName(), GiftFile.getAbsolutePath());
                    giftlist.add(data);
                }
            }
        }
        return giftlist;
    }

    /**
     * Only a successful login that reports "register" as true reloads the book list; any other
     * result leaves the page as is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) return;
                boolean bregister = data.getBooleanExtra("register", false);
                if(bregister) {
                    getBookData();
                }
            }
        }
    }

    /**
     * Reports a finished download to the server with the book name and bid, along with the user id
     * and token. Without a network it only shows a toast and sends nothing. The outcome is handled
     * in onFeedResult.
     */
    public void setBookDownedData(final ItemObject data){
        if(!RegHelper.isNetwork(this)){
            doToast(R.string.no_network);
            return;
        }

        final UserData userData = ((App)getApplication()).getUserData();
        JSONObject object = new JSONObject();
        try {
            object.put("userid", userData == null ? "" : userData.getUserid());
            object.put("token", userData == null ? "" : userData.getToken());
            object.put("rname", data.name);
            object.put("rtype", data.bid);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=Xiu&a=downloadBook", object, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(final int code, final String msg, final String body) {
                onFeedResult(code, msg, body, data);
            }

            @Override
            public void onHttpFail(final int code, final String msg) {
                onFeedResult(code, msg, null, data);
            }
        });
    }

    /**
     * Shows the server message either way. Code 2 also clears the stored user and opens the login
     * page, but unlike onBookResult it does not wait for a result.
     */
    public void onFeedResult(int code, String msg, String result, ItemObject data){
        if(code == 0){
            doToast(msg);
        }
        else{
            if(code == 2){
                ((App) getApplication()).setUserData(null);
                Intent intent = new Intent(this, LoginPage.class);
                startActivity(intent);
            }
            doToast(msg);
        }
    }

    /**
     * Always reports RESULT_OK to the caller, whatever closed the page.
     */
    @Override
    public void finish() {
        setResult(Activity.RESULT_OK);
        super.finish();
    }

    /**
     * One book from the server list. loaderType 1 marks a book found on disk, and loaderProgress
     * holds the ItemAdapter download percent, from 0 to 100.
     */
    class ItemObject {
        public ItemObject(int bid, String name, String dcount, String durl, String bstring) {
            this.bid = bid;
            this.name = name;
            this.dcount = dcount;
            this.durl = durl;
            this.bstring = bstring;
            loaderType = 0;
            loaderProgress = 0;
        }
        int bid;
        String name;
        String dcount;
        String durl;
        String bstring;
        /**
         * 1 means a matching local file exists; getCheckLocalFiles sets it for guests. It also
         * chooses the row label and whether a tap starts a download.
         */
        int loaderType;

        /**
         * Percent reached by the DLManager download. It only rises while a download runs and is
         * reset to 0 on stop, error or cancel.
         */
        int loaderProgress;
    }

    /**
     * ListView adapter over ItemObject rows that downloads through DLManager into the bookstore
     * folder. Progress lives on each ItemObject, and every callback posts to UIHandler, which
     * redraws the whole list.
     */
    class ItemAdapter extends BaseAdapter {

        Context mContext = null;
        List<ItemObject> datalist = null;
        Handler handler = null;

        /**
         * Keys are the file names of downloads in flight and values are their URLs. It is a
         * concurrent map because both click handlers and download callbacks update it.
         */
        private Map<String, String> downloadingStickers = new ConcurrentHashMap<String, String>();

        public ItemAdapter(Context mContext, List<ItemObject> datalist){
            this.mContext = mContext;
            this.datalist = datalist;
            // Created in the constructor, so it posts to the looper of the thread that builds the
            // adapter.
            handler = new UIHandler();
        }

        /**
         * Swaps in a new list and redraws; the old list is not changed.
         */
        public void updateListData(List<ItemObject> datalist){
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

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            if(convertView == null){
                // A new row is inflated only when no recycled view is given; all child views are
                // rebound below either way.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_repair_bookstore, null);
            }
            View lineView = (View)convertView.findViewById(R.id.lineView);
            TextView titleView = (TextView)convertView.findViewById(R.id.titleText);
            TextView timesView = (TextView)convertView.findViewById(R.id.timesText);
            FrameLayout loaderFrame = (FrameLayout) convertView.findViewById(R.id.loaderFrame);
            RoundProgressBar loaderProgress = (RoundProgressBar)convertView.findViewById(R.id.loaderProgress);
            TextView progressTxet = (TextView)convertView.findViewById(R.id.progressTxet);
            TextView loaderText = (TextView)convertView.findViewById(R.id.loaderText);

            lineView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            final ItemObject data = datalist.get(position);
            titleView.setText(data.name);
            timesView.setText(data.bstring);

            loaderProgress.setMax(100);
            loaderProgress.setProgress(data.loaderProgress);

            progressTxet.setText("已下载\n" + data.loaderProgress + "%");
            loaderText.setText((data.loaderType == 1 ? "使用" : "下载"));

            // The progress ring shows only strictly between 0 and 100 percent; at 0 or 100 the
            // text label shows instead. For example, 45 shows the ring with "45%", while 100 shows
            // the label.
            loaderFrame.setVisibility((data.loaderProgress > 0 && data.loaderProgress < 100) ? View.VISIBLE : View.GONE);
            loaderText.setVisibility((data.loaderProgress > 0 && data.loaderProgress < 100) ? View.GONE : View.VISIBLE);
            // New listeners are attached on every bind, so a recycled view acts on the book now
            // shown in it.
            progressTxet.setOnClickListener(new OnProgressClickListener(data, mContext, handler, loaderFrame, loaderText));
            loaderText.setOnClickListener(new OnLoderClickListener(data, mContext, handler, loaderFrame, loaderText));

            return convertView;
        }

        /**
         * Tapping the progress text cancels the running DLManager download for this book and
         * returns the row to its idle label.
         */
        private class OnProgressClickListener implements View.OnClickListener{
            ItemObject data;
            Context mContext;
            Handler handler;
            FrameLayout loaderFrame;
            TextView loaderText;

            public OnProgressClickListener(ItemObject data, Context mContext, Handler handler, FrameLayout loaderFrame, TextView loaderText){
                this.data = data;
                this.mContext = mContext;
                this.handler = handler;
                this.loaderFrame = loaderFrame;
                this.loaderText = loaderText;
            }

            @Override
            public void onClick(View view) {
                dlManager.dlCancel(data.durl);
                loaderFrame.setVisibility(View.GONE);
                loaderText.setVisibility(View.VISIBLE);

                // Same key format as startDownloadGift, name followed by bid, so loadingEnd clears
                // the entry that loadingStart made.
                String fileName = data.name + data.bid + ".txt";
                loadingEnd(fileName);
                data.loaderProgress = 0;
                // The redraw goes through UIHandler so that it happens on the handler's thread.
                Message message = new Message();
                message.obj = data;
                message.what = LOADER_PROGRESS;
                handler.sendMessage(message);
            }
        }

        /**
         * Tapping the label uses a book already on disk. Otherwise it starts the book's download,
         * provided there is a network, a download URL and storage permission.
         */
        private class OnLoderClickListener implements View.OnClickListener{
            ItemObject data;
            Context mContext;
            Handler handler;
            FrameLayout loaderFrame;
            TextView loaderText;

            public OnLoderClickListener(ItemObject data, Context mContext, Handler handler, FrameLayout loaderFrame, TextView loaderText){
                this.data = data;
                this.mContext = mContext;
                this.handler = handler;
                this.loaderFrame = loaderFrame;
                this.loaderText = loaderText;
            }

            @Override
            public void onClick(View view) {
                if (!RegHelper.isNetwork(RepairBookstorePage.this)) {
                    doToast("请检查网络设置");
                    LogUtils.e("Tracker", "Network error onClick,download sticker,animate_file : " + data.name);
                    return;
                }

                // A book already on disk is opened instead of downloaded.
                if(data.loaderType == 1) {
                    setItemSelected(data);
                    return;
                }

                if(TextUtils.isEmpty(data.durl)){
                    doToast("下载地址有误！");
                    return;
                }

                String[] permissions = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                };

                // onGranted may run right away when both permissions are already held, or later
                // from onRequestPermissionsResult.
                RepairBookstorePage.this.requestRuntimePermission(permissions, new PermissionListener() {
                    @Override
                    public void onGranted() {
                        loaderFrame.setVisibility(View.VISIBLE);
                        loaderText.setVisibility(View.GONE);

                        // The frame is shown before the in-flight check, so it appears even when
                        // no new download starts.
                        if (isLoading(data)) {
                            return;
                        }
                        startDownloadGift(mContext, handler, data);
                    }

                    @Override
                    public void onDenied(List<String> deniedPermission) {
                        doToast("请打开读写权限");
                    }
                });
            }
        }

        /**
         * Message codes sent from download callbacks and click handlers to UIHandler.
         */
        public static final int FINISH_TO_DOWNLOAD = 0;
        public static final int FAILED_TO_DOWNLOAD = 1;
        public static final int NETWORK_ERROR = 2;
        public static final int ERROR_REPEAT_URL = 3;
        public static final int LOADER_PROGRESS = 4;

        /**
         * Runs on the adapter's handler thread. Every case ends either in a redraw or, for a
         * finished book, in setItemSelected.
         */
        private class UIHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == FINISH_TO_DOWNLOAD) {
                    ItemObject data = (ItemObject) msg.obj;
                    setItemSelected(data);
                } else if (msg.what == FAILED_TO_DOWNLOAD) {
                    notifyDataSetChanged();
                } else if (msg.what == NETWORK_ERROR) {
                    doToast("网络异常，请检查网络设置");
                    notifyDataSetChanged();
                } else if (msg.what == ERROR_REPEAT_URL) {
                    doToast("重复的下载地址");
                    notifyDataSetChanged();
                }
                else if (msg.what == LOADER_PROGRESS) {
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * 下载礼物
         */
        private void startDownloadGift(final Context context, final Handler handler, final ItemObject data) {
            // Downloads the book to the bookstore folder as name plus bid plus ".txt", for example
            // "Lotus12.txt" for bid 12. Each DLManager callback updates the book's progress and
            // sends a message to the given handler. Stop and error also clear the in-flight key
            // and reset progress to 0.
            final String url = data.durl;
            final String fileName = data.name + data.bid + ".txt";
            final String fileDir = PictureUtil.getSaveFilePath("bookstore/script_write", "");

            // A name that would land outside the folder fails at once, without touching any file.
            if (!isInsideDir(fileDir, fileName)) {
                data.loaderProgress = 0;
                Message message = new Message();
                message.obj = data;
                message.what = FAILED_TO_DOWNLOAD;
                handler.sendMessage(message);
                return;
            }

            // Any earlier copy is deleted first, so the download starts from an empty file.
            FileUtil.deleteFile(PictureUtil.getSaveFilePath("bookstore/script_write", fileName));
            // Registered before dlStart, so the book already counts as loading while the download
            // starts up.
            loadingStart(fileName, url);
            LogUtils.e("tracker", String.format("start to download sticker, name:%s, fileName:%s, fileDir:%s, url:%s", url, fileName, fileDir, url));
            dlManager.dlStart(url, fileDir, fileName, new SimpleDListener() {

                @Override
                public void onPrepare() {
                    LogUtils.e("tracker", "download file onPrepare");
                }

                @Override
                public void onStart(String fileName, String realUrl, int fileLength) {
                    LogUtils.e("tracker", String.format("download file onStart, fileName:%s, fileLength:%s, realUrl:%s", fileName, fileLength, realUrl));
                }

                @Override
                public void onProgress(int progress) {
                    LogUtils.e("tracker", String.format("download file onProgress, fileName:%s, progress:%s", fileName, progress));

                    // Progress never moves backwards: if 40 was shown and the callback reports 35,
                    // 40 stays.
                    data.loaderProgress = Math.max(progress, data.loaderProgress);
                    Message message = new Message();
                    message.obj = data;
                    message.what = LOADER_PROGRESS;
                    handler.sendMessage(message);
                }

                @Override
                public void onStop(int progress) {
                    LogUtils.e("tracker", String.format("download file onStop, name:%s", data.name));

                    // A stopped download counts as failed, and its progress is cleared.
                    loadingEnd(fileName);
                    data.loaderProgress = 0;
                    Message message = new Message();
                    message.obj = data;
                    message.what = FAILED_TO_DOWNLOAD;
                    handler.sendMessage(message);
                }

                @Override
                public void onFinish(File file) {
                    LogUtils.e("tracker", String.format("download file success, name:%s, path:%s, fileName:%s", data.name, file.getAbsolutePath(), fileName));

                    // Progress is left as it stands on success; only the message type differs.
                    loadingEnd(fileName);
                    Message message = new Message();
                    message.obj = data;
                    message.what = FINISH_TO_DOWNLOAD;
                    handler.sendMessage(message);
                }

                @Override
                public void onError(int status, String error) {
                    LogUtils.e("tracker", String.format("download sticker onError , name:%s, error:%s, status:%s", data.name, error, status));
                    loadingEnd(fileName);
                    data.loaderProgress = 0;
                    Message message = new Message();
                    message.obj = data;
                    // Status 101 becomes ERROR_REPEAT_URL, 0 and 138 become NETWORK_ERROR, and any
                    // other value becomes FAILED_TO_DOWNLOAD. Each of these leads UIHandler to
                    // redraw the list.
                    if(status == 101){
                        message.what = ERROR_REPEAT_URL;
                        handler.sendMessage(message);
                    }
                    else if (status == 0 || status == 138) {
                        message.what = NETWORK_ERROR;
                        handler.sendMessage(message);
                    } else {
                        message.what = FAILED_TO_DOWNLOAD;
                        handler.sendMessage(message);
                    }
                }
            });
        }

        private void setItemSelected(ItemObject data){

        }

        /**
         * Marks a file name as downloading; adding a name again just replaces its URL.
         */
        private void loadingStart(String fileName, String url) {
            downloadingStickers.put(fileName, url);
            LogUtils.e("Tracker", "loading start, loaderKey:" + fileName + " url: " + url);
        }

        /**
         * Removing a name that was never added has no effect.
         */
        private void loadingEnd(String fileName) {
            downloadingStickers.remove(fileName);
            LogUtils.e("Tracker", "loading end, loaderKey:" + fileName);
        }

        /**
         * Builds a key from the name, the bid and, when logged in, the user id, then checks
         * whether a download with that key is in flight.
         */
        public boolean isLoading(ItemObject data) {
            UserData userData = ((App)getApplication()).getUserData();
            String fileName = data.name + data.bid + (userData == null ? "" : userData.getUserid()) + ".txt";
            return downloadingStickers.containsKey(fileName);
        }
    }

    /**
     * 运行时权限处理（动态申请授权）
     */
    private static final int REQUEST_PERMISSION = 1;
    /**
     * Listener of the latest permission request. A new request replaces it, and
     * onRequestPermissionsResult answers whichever one is stored.
     */
    private PermissionListener mListener;
    /**
     * Keeps only the permissions not yet granted. If none remain, onGranted runs at once on this
     * thread; otherwise the system dialog is shown and the answer arrives in
     * onRequestPermissionsResult.
     */
    public void requestRuntimePermission(String[] stringPermission, PermissionListener listener) {
        mListener = listener;
        List<String> permissionList = new ArrayList<>();
        for (String permission : stringPermission) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission); // 添加新的到数组
            }
        }

        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionList.toArray(
                    new String[permissionList.size()]), REQUEST_PERMISSION);
        } else {
            mListener.onGranted();
        }
    }

    /**
     * Calls onGranted only when every requested permission was granted; any denial passes the
     * denied names to onDenied. An empty result array, as when the request is interrupted, calls
     * neither.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION && mListener != null && grantResults.length > 0) {
            List<String> deniedPermission = new ArrayList<>();
            for (int i = 0; i < grantResults.length; i++) {
                // permissions and grantResults are parallel arrays, so the same index names the
                // denied permission.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermission.add(permissions[i]);
                }
            }
            if (deniedPermission.isEmpty()) {
                mListener.onGranted();
            } else {
                mListener.onDenied(deniedPermission);
            }
        }
    }

    //--------------Data Manager--------------------

    public void postNotifyDataChanged() {
        // Can be called from the download service connection callback, so the redraw is posted to
        // the UI thread.
        if (taskAdapter != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the runnable because onDestroy may have cleared the
                    // adapter before it runs.
                    if (taskAdapter != null) {
                        taskAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the connection listener and drops the tracked tasks and the singleton, so
        // the next page builds a fresh TasksManager that reads the table again.
        TasksManager.getImpl().onDestroy();
        taskAdapter = null;
        // Pauses every FileDownloader task, not only the ones started here.
        FileDownloader.getImpl().pauseAll();
        super.onDestroy();
    }

    /**
     * RecyclerView adapter over TasksManager's model list. Each holder's button text is its state:
     * the click listener reads it to choose pause, start, finish or delete, and the download
     * listener writes it back as the task moves on.
     */
    private class TaskItemAdapter extends RecyclerView.Adapter<TaskItemViewHolder> {

        // downloader - step3: get the task downloader listener
        private FileDownloadListener taskDownloadListener = new FileDownloadSampleListener() {
            // A holder can be rebound to another row while its task runs. When the holder's id no
            // longer equals the task id, callbacks for that task are dropped instead of drawing
            // over another book.
            private TaskItemViewHolder checkCurrentHolder(final BaseDownloadTask task) {
                final TaskItemViewHolder tag = (TaskItemViewHolder) task.getTag();
                if (tag.id != task.getId()) {
                    return null;
                }

                return tag;
            }

            @Override
            protected void pending(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {
                super.pending(task, soFarBytes, totalBytes);
                final TaskItemViewHolder tag = checkCurrentHolder(task);
                if (tag == null) {
                    return;
                }

                tag.updateDownloading(FileDownloadStatus.pending, soFarBytes, totalBytes);
            }

            @Override
            protected void started(final BaseDownloadTask task) {
                super.started(task);
                // Only checks the holder; the started state draws nothing.
                checkCurrentHolder(task);
            }

            @Override
            protected void connected(final BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                super.connected(task, etag, isContinue, soFarBytes, totalBytes);
                final TaskItemViewHolder tag = checkCurrentHolder(task);
                if (tag == null) {
                    return;
                }

                tag.updateDownloading(FileDownloadStatus.connected, soFarBytes, totalBytes);
            }

            @Override
            protected void progress(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {
                super.progress(task, soFarBytes, totalBytes);
                final TaskItemViewHolder tag = checkCurrentHolder(task);
                if (tag == null) {
                    return;
                }

                tag.updateDownloading(FileDownloadStatus.progress, soFarBytes, totalBytes);
            }

            @Override
            protected void error(final BaseDownloadTask task, Throwable e) {
                super.error(task, e);
                final TaskItemViewHolder tag = checkCurrentHolder(task);
                if (tag == null) {
                    return;
                }

                // Uses the byte counts kept on the task, since the error callback brings none of
                // its own.
                tag.updateNotDownloaded(FileDownloadStatus.error, task.getLargeFileSoFarBytes(), task.getLargeFileTotalBytes());
                // Finished tasks are dropped from the manager so that a rebind does not attach an
                // ended task to a holder.
                TasksManager.getImpl().removeTaskForViewHolder(task.getId());

                // Replaces the idle label set just above, so the row offers a restart.
                tag.loaderText.setText(R.string.loader_restart);
            }

            @Override
            protected void paused(final BaseDownloadTask task, final int soFarBytes, final int totalBytes) {
                super.paused(task, soFarBytes, totalBytes);
                final TaskItemViewHolder tag = checkCurrentHolder(task);
                if (tag == null) {
                    return;
                }

                // A pause leaves the row looking not downloaded, with the percent reached kept in
                // the hidden progress text.
                tag.updateNotDownloaded(FileDownloadStatus.paused, soFarBytes, totalBytes);
                TasksManager.getImpl().removeTaskForViewHolder(task.getId());
            }

            @Override
            protected void completed(final BaseDownloadTask task) {
                super.completed(task);
                final TaskItemViewHolder tag = checkCurrentHolder(task);
                if (tag == null) {
                    return;
                }

                // Removes the book from the model list and reports it to the server through
                // mHnadler.
                tag.updateDownloaded();
                TasksManager.getImpl().removeTaskForViewHolder(task.getId());
            }
        };

        private View.OnClickListener taskActionOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Only buttons bound by onBindViewHolder carry a holder tag.
                if(v.getTag() == null) return;
                // downloader - step1: create the download request
                final TaskItemViewHolder holder = (TaskItemViewHolder) v.getTag();
                // The holder position indexes TasksManager's list, which is the same list the
                // adapter shows.
                final TasksManagerModel model = TasksManager.getImpl().get(holder.position);

                CharSequence text = ((TextView)v).getText();
                // After pausing, this branch also clears the downloader's data for this id and
                // path.
                if(text.equals(v.getResources().getString(R.string.loader_pause))){
                    FileDownloader.getImpl().pause(holder.id);
                    FileDownloader.getImpl().clear(holder.id, model.getPath());
                }
                else if(text.equals(v.getResources().getString(R.string.loader_start))){
                    // Starting needs a network and a URL; otherwise only a toast is shown.
                    if (!RegHelper.isNetwork(RepairBookstorePage.this)) {
                        doToast("请检查网络设置");
                        return;
                    }

                    if(TextUtils.isEmpty(model.getDurl())){
                        doToast("下载地址有误！");
                        return;
                    }

                    // Asks for up to 100 progress callbacks over the download, each routed to
                    // taskDownloadListener.
                    final BaseDownloadTask task = FileDownloader.getImpl().create(model.getDurl())
                            .setPath(model.getPath())
                            .setCallbackProgressTimes(100)
                            .setListener(taskDownloadListener);
                    // Registered before the tag is set, because updateViewHolder only tags tasks
                    // it already holds. It is tagged before start, because checkCurrentHolder
                    // reads the tag in the first callback.
                    TasksManager.getImpl().addTaskForViewHolder(task);
                    TasksManager.getImpl().updateViewHolder(holder.id, holder);
                    task.start();
                }
                else if(text.equals(v.getResources().getString(R.string.loader_downed))){
                    // A book already on disk is finished directly, without downloading, which
                    // removes its row and reports it.
                    if (!RegHelper.isNetwork(RepairBookstorePage.this)) {
                        doToast("请检查网络设置");
                        return;
                    }
                    // No network check guards this call beyond the one above; it runs the same
                    // removal and report as a completed download.
                    holder.updateDownloaded();
                }
                else if(text.equals(v.getResources().getString(R.string.loader_delete))){
                    // Delete removes the local file and resets the row to its start state.
                    File file = new File(TasksManager.getImpl().get(holder.position).getPath());
                    file.delete();
                    holder.taskActionBtn.setEnabled(true);
                    // Zero counts take the 0 percent path in updateNotDownloaded.
                    holder.updateNotDownloaded(FileDownloadStatus.INVALID_STATUS, 0, 0);
                }

            }
        };

        /**
         * The same list object TasksManager holds, so removals made there show here after a
         * redraw.
         */
        List<TasksManagerModel> tasklist;
        public TaskItemAdapter(){
            tasklist = TasksManager.getImpl().getTaskDataList();
        }

        /**
         * Re-reads the list from TasksManager and redraws every row.
         */
        public void removeData(int position) {
            tasklist = TasksManager.getImpl().getTaskDataList();
            notifyDataSetChanged();
        }

        /**
         * Every holder shares one click listener, which finds its holder through the button tag.
         */
        @Override
        public TaskItemViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int position) {
            final TaskItemViewHolder holder = new TaskItemViewHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_bookstore_tasks_manager, viewGroup,false));
            holder.taskActionBtn.setOnClickListener(taskActionOnClickListener);
            return holder;
        }

        @Override
        public void onBindViewHolder(final TaskItemViewHolder holder, int position) {
            // The row position stored here is also what the button click uses to look up the
            // model.
            final TasksManagerModel model = tasklist.get(position);
            holder.update(model.getId(), position);
            holder.taskActionBtn.setTag(holder);

            holder.lineView.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            holder.titleText.setText(model.getName());
            holder.timesText.setText(model.getBstring());

            // Reattaches a task already running for this id, so its callbacks reach this holder.
            TasksManager.getImpl().updateViewHolder(holder.id, holder);

            holder.taskActionBtn.setEnabled(true);
            // Until the download service is connected every button is disabled. The connection
            // listener then calls postNotifyDataChanged, which binds the rows again.
            if (TasksManager.getImpl().isReady()) {
                // loaderType 1 puts the finished label on the button, so a tap takes the finish
                // branch of the click listener.
                if (model.getLoaderType() == 1) {
                    holder.taskActionBtn.setText(R.string.loader_downed);
                    holder.loaderText.setText(R.string.loader_downed);
                }
                else {
                    // For any other book, every bind deletes the file at the task path and the row
                    // starts over from the start label.
                    holder.loaderText.setText(R.string.loader_down);
                    File file = new File(TasksManager.getImpl().get(holder.position).getPath());
                    file.delete();
                    holder.taskActionBtn.setEnabled(true);
                    holder.updateNotDownloaded(FileDownloadStatus.INVALID_STATUS, 0, 0);
                }
            } else {
                holder.taskActionBtn.setEnabled(false);
            }
        }

        @Override
        public int getItemCount() {
            return tasklist.size();
        }
    }

    /**
     * Views and ids for one task row. id is the download id compared against task ids, and
     * position is the index into TasksManager's list.
     */
    private class TaskItemViewHolder extends RecyclerView.ViewHolder {
        private int position;
        private int id;

        private View lineView;
        private TextView titleText;
        private TextView timesText;
        private FrameLayout loaderFrame;
        private RoundProgressBar loaderProgress;
        private TextView progressTxet;
        private TextView loaderText;
        private Button taskActionBtn;

        public TaskItemViewHolder(View itemView){
            super(itemView);
            assignViews();
        }

        /**
         * Searches within this row only, not the whole activity.
         */
        private View findViewById(int id){
            return this.itemView.findViewById(id);
        }

        /**
         * Called on every bind, because a recycled holder changes rows.
         */
        public void update(int id, int position) {
            this.id = id;
            this.position = position;
        }

        /**
         * Finds the model by this holder's id and returns early when it is already gone, so a
         * second call for the same row does nothing. Otherwise it removes the model from
         * TasksManager's list and sends message 1 to mHnadler with the bid and the removed index.
         * It then shows full progress and the delete label.
         */
        public void updateDownloaded() {

            final int index = TasksManager.getImpl().getTaskDataList().indexOf(TasksManager.getImpl().getById(id));
            if (index < 0) {
                return;
            }
            // Removal comes before the message, so mHnadler's re-read already lacks the row.
            final TasksManagerModel model = TasksManager.getImpl().setRemove(index);
            android.os.Message message = new android.os.Message();
            message.arg1 = model.getBid();
            message.arg2 = index;
            message.what = 1;
            mHnadler.sendMessage(message);

            loaderProgress.setMax(100);
            loaderProgress.setProgress(100);
            progressTxet.setText("已下载\n100%");

            loaderText.setText(R.string.loader_down);
            taskActionBtn.setText(R.string.loader_delete);
        }

        /**
         * Shows the percent reached, but with the ring and its text hidden and the start label on
         * the button. For 512 of 2048 bytes the text reads 25%. When either count is 0 or less,
         * the ring is set to 0 of 1.
         */
        public void updateNotDownloaded(final int status, final long sofar, final long total) {
            if (sofar > 0 && total > 0) {
                final float percent = sofar
                        / (float) total;
                int progress = (int) (percent * 100);
                loaderProgress.setMax(100);
                loaderProgress.setProgress(progress);
                progressTxet.setText("已下载\n" + progress + "%");
            } else {
                loaderProgress.setMax(1);
                loaderProgress.setProgress(0);
                progressTxet.setText("已下载\n0%");
            }

            // This label sends the next tap to the start branch of the click listener.
            taskActionBtn.setText(R.string.loader_start);

            loaderProgress.setVisibility(View.GONE);
            progressTxet.setVisibility(View.GONE);
            loaderText.setVisibility(View.VISIBLE);
        }

        public void updateDownloading(final int status, final long sofar, final long total) {
            // A total that is not positive, as when the length is unknown, gives 0. 300 of 1200
            // gives 25.
            final float percent = total > 0 ? sofar/(float) total : 0;
            int progress = (int) (percent * 100);
            loaderProgress.setMax(100);
            loaderProgress.setProgress(progress);
            progressTxet.setText("已下载\n"+progress+"%");
            loaderText.setText(R.string.loader_down);
            // This label sends the next tap to the pause branch of the click listener.
            taskActionBtn.setText(R.string.loader_pause);

            loaderProgress.setVisibility(View.VISIBLE);
            progressTxet.setVisibility(View.VISIBLE);
            loaderText.setVisibility(View.GONE);

        }

        /**
         * Looks up each child view once, so binds do not search the row again.
         */
        private void assignViews() {
            lineView = (View)findViewById(R.id.lineView);
            titleText = (TextView)findViewById(R.id.titleText);
            timesText = (TextView)findViewById(R.id.timesText);
            loaderFrame = (FrameLayout) findViewById(R.id.loaderFrame);
            loaderProgress = (RoundProgressBar)findViewById(R.id.loaderProgress);
            progressTxet = (TextView)findViewById(R.id.progressTxet);
            loaderText = (TextView)findViewById(R.id.loaderText);

            taskActionBtn = (Button)findViewById(R.id.task_action_btn);
        }
    }

    /**
     * One task row. The string constants serve both as ContentValues keys and as table column
     * names, so they line up with the CREATE TABLE in TasksManagerDBOpenHelper.
     */
    private static class TasksManagerModel {
        public final static String ID = "id";
        public final static String INDEX = "position";
        public final static String PATH = "path";

        public final static String BID = "bid";
        public final static String NAME = "name";
        public final static String DCOUNT = "dcount";
        public final static String DURL = "durl";
        public final static String BSTRING = "bstring";
        public final static String LOADERTYPE = "loaderType";

        /**
         * The FileDownloader id built from URL and path, also used as the table's primary key.
         */
        private int id;
        /**
         * Position in the book list, stored under the column "position" and used only to order
         * rows when they are read back.
         */
        private int index;
        private String path;

        private int bid;
        private String name;
        private String dcount;
        private String durl;
        private String bstring;
        private int loaderType;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public int getBid() {
            return bid;
        }

        public void setBid(int bid) {
            this.bid = bid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDcount() {
            return dcount;
        }

        public void setDcount(String dcount) {
            this.dcount = dcount;
        }

        public String getDurl() {
            return durl;
        }

        public void setDurl(String durl) {
            this.durl = durl;
        }

        public String getBstring() {
            return bstring;
        }

        public void setBstring(String bstring) {
            this.bstring = bstring;
        }

        public int getLoaderType() {
            return loaderType;
        }

        public void setLoaderType(int loaderType) {
            this.loaderType = loaderType;
        }

        /**
         * Maps every field to its column, so replace can insert or overwrite the whole row by id.
         */
        public ContentValues toContentValues() {
            ContentValues cv = new ContentValues();
            cv.put(ID, id);
            cv.put(INDEX, index);
            cv.put(PATH, path);

            cv.put(BID, bid);
            cv.put(NAME, name);
            cv.put(DCOUNT, dcount);
            cv.put(DURL, durl);
            cv.put(BSTRING, bstring);
            cv.put(LOADERTYPE, loaderType);
            return cv;
        }
    }

    /**
     * Holds one writable handle to the task table, opened with the application context.
     */
    private static class TasksManagerDBController {

        public final static String TABLE_NAME = "tasksmanger";

        private final SQLiteDatabase db;

        /**
         * Emptying the table on open means it only ever holds the book list from the current load.
         */
        private TasksManagerDBController() {
            db = (new TasksManagerDBOpenHelper(App.getGlobalContext())).getWritableDatabase();
            db.execSQL("delete from " + TABLE_NAME);
        }

        /**
         * The query sorts by index descending and the cursor is read from last to first, so the
         * result is ascending: stored indexes 2, 1, 0 come back as 0, 1, 2. An empty table returns
         * an empty list, and the cursor is closed either way.
         */
        public List<TasksManagerModel> getAllTasks() {
            final Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME + " ORDER BY " + TasksManagerModel.INDEX + " desc", null);
            final List<TasksManagerModel> list = new ArrayList<>();
            try {
                if (!c.moveToLast()) {
                    return list;
                }

                do {
                    final TasksManagerModel model = new TasksManagerModel();
                    model.setId(c.getInt(c.getColumnIndex(TasksManagerModel.ID)));
                    model.setIndex(c.getInt(c.getColumnIndex(TasksManagerModel.INDEX)));
                    model.setPath(c.getString(c.getColumnIndex(TasksManagerModel.PATH)));

                    model.setBid(c.getInt(c.getColumnIndex(TasksManagerModel.BID)));
                    model.setName(c.getString(c.getColumnIndex(TasksManagerModel.NAME)));
                    model.setDcount(c.getString(c.getColumnIndex(TasksManagerModel.DCOUNT)));
                    model.setDurl(c.getString(c.getColumnIndex(TasksManagerModel.DURL)));
                    model.setBstring(c.getString(c.getColumnIndex(TasksManagerModel.BSTRING)));
                    model.setLoaderType(c.getInt(c.getColumnIndex(TasksManagerModel.LOADERTYPE)));
                    list.add(model);

                } while (c.moveToPrevious());
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            return list;
        }

        /**
         * Writes one book as a row under an id derived from its URL and path. An empty path adds
         * nothing and returns null, as does a failed write. replace overwrites any existing row
         * with the same id, so two books with the same URL and path share one row.
         */
        public TasksManagerModel addTask(int index, final ItemObject data, String path) {
            if (TextUtils.isEmpty(path)) {
                return null;
            }

            final int id = FileDownloadUtils.generateId(data.durl, path);

            final TasksManagerModel model = new TasksManagerModel();
            model.setId(id);
            model.setIndex(index);
            model.setPath(path);

            model.setBid(data.bid);
            model.setName(data.name);
            model.setDcount(data.dcount);
            model.setDurl(data.durl);
            model.setBstring(data.bstring);
            model.setLoaderType(data.loaderType);

            // SQLiteDatabase.replace returns -1 on error.
            final boolean succeed = db.replace(TABLE_NAME, null, model.toContentValues()) != -1;
            return succeed ? model : null;
        }

    }

    /**
     * Opens tasksmanager.db and creates the task table the first time it is opened.
     */
    private static class TasksManagerDBOpenHelper extends SQLiteOpenHelper {
        public final static int DATABASE_VERSION = 3;
        public final static String DATABASE_NAME = "tasksmanager.db";

        public TasksManagerDBOpenHelper(final Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // id is the INTEGER PRIMARY KEY; the other columns follow TasksManagerModel's
            // constants in order.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TasksManagerDBController.TABLE_NAME + String.format(
                    "(%s INTEGER PRIMARY KEY, %s INTEGER, %s VARCHAR, %s INTEGER, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s INTEGER" +
                    " )",
                    TasksManagerModel.ID, TasksManagerModel.INDEX, TasksManagerModel.PATH,
                    TasksManagerModel.BID, TasksManagerModel.NAME, TasksManagerModel.DCOUNT, TasksManagerModel.DURL, TasksManagerModel.BSTRING, TasksManagerModel.LOADERTYPE));
        }

        /**
         * Empties the table only on a move from version 1 directly to 2.
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            if (oldVersion == 1 && newVersion == 2) {
                db.delete(TasksManagerDBController.TABLE_NAME, null, null);
            }
        }
    }

    /**
     * Process-wide singleton holding the model list for the adapter and a map from download id to
     * running task. onDestroy drops the instance, so the next getImpl starts fresh.
     */
    public static class TasksManager {
        private static TasksManager tasksManager;

        /**
         * Field initializers run here, and modelList reads the task table through dbController.
         * This must therefore not run before dbController exists and its rows are written.
         */
        private TasksManager() {
        }

        public static TasksManager getImpl() {
            if (tasksManager == null) {
                tasksManager = new TasksManager();
            }
            return tasksManager;
        }

        // downloader - step2: manage the task downloaders.
        private SparseArray<BaseDownloadTask> taskSparseArray = new SparseArray<>();

        /**
         * Keyed by task id; a new task with the same id replaces the old entry.
         */
        public void addTaskForViewHolder(final BaseDownloadTask task) {
            taskSparseArray.put(task.getId(), task);
        }

        public void removeTaskForViewHolder(final int id) {
            taskSparseArray.remove(id);
        }

        /**
         * Tags the task with its holder so the download listener can draw on it; ids with no
         * running task are ignored.
         */
        public void updateViewHolder(final int id, final TaskItemViewHolder holder) {
            final BaseDownloadTask task = taskSparseArray.get(id);
            if (task == null) {
                return;
            }

            task.setTag(holder);
        }

        /**
         * Forgets every tracked task without stopping any download.
         */
        public void releaseTask() {
            taskSparseArray.clear();
        }
        //-----------------------------------------
        private List<TasksManagerModel> modelList = dbController.getAllTasks();

        /**
         * Current service connection listener; at most one is registered at a time.
         */
        private FileDownloadConnectListener listener;

        /**
         * Removes any earlier listener before adding a new one. Both connect and disconnect redraw
         * the page, which re-runs the ready check in onBindViewHolder.
         */
        private void registerServiceConnectionListener(final WeakReference<RepairBookstorePage> activityWeakReference) {
            if (listener != null) {
                FileDownloader.getImpl().removeServiceConnectListener(listener);
            }

            listener = new FileDownloadConnectListener() {
                @Override
                public void connected() {
                    // The page may already have been collected, or no reference may have been
                    // given.
                    if (activityWeakReference == null
                            || activityWeakReference.get() == null) {
                        return;
                    }
                    activityWeakReference.get().postNotifyDataChanged();
                }

                @Override
                public void disconnected() {
                    if (activityWeakReference == null
                            || activityWeakReference.get() == null) {
                        return;
                    }
                    activityWeakReference.get().postNotifyDataChanged();
                }
            };
            FileDownloader.getImpl().addServiceConnectListener(listener);
        }

        private void unregisterServiceConnectionListener() {
            FileDownloader.getImpl().removeServiceConnectListener(listener);
            listener = null;
        }

        /**
         * Binds the service only when it is not yet connected, and only then registers the
         * listener. When it is already connected no listener is added, and rows bind as ready at
         * once.
         */
        public void onCreate(final WeakReference<RepairBookstorePage> activityWeakReference) {
            if (!FileDownloader.getImpl().isServiceConnected()) {
                FileDownloader.getImpl().bindService();
                registerServiceConnectionListener(activityWeakReference);
            }
        }

        /**
         * Ends this instance; after it, getImpl builds a new one.
         */
        public void onDestroy() {
            unregisterServiceConnectionListener();
            releaseTask();

            tasksManager = null;
        }

        public boolean isReady() {
            return FileDownloader.getImpl().isServiceConnected();
        }

        /**
         * Index into modelList; an out-of-range index throws.
         */
        public TasksManagerModel get(final int i) {
            return modelList.get(i);
        }

        /**
         * Removes and returns the model at that index, shifting later rows down by one.
         */
        public TasksManagerModel setRemove(final int i) {
            return modelList.remove(i);
        }

        /**
         * Linear search that returns the first match, or null.
         */
        public TasksManagerModel getById(final int id) {
            for (TasksManagerModel model : modelList) {
                if (model.getId() == id) {
                    return model;
                }
            }

            return null;
        }

        public int getStatus(final int id, final String path) {
            return FileDownloader.getImpl().getStatus(id, path);
        }

        public long getTotal(final int id) {
            return FileDownloader.getImpl().getTotal(id);
        }

        public long getSoFar(final int id) {
            return FileDownloader.getImpl().getSoFar(id);
        }

        public int getTaskCounts() {
            return modelList.size();
        }

        /**
         * Returns the live list, not a copy, so callers see changes and can make them.
         */
        public List<TasksManagerModel> getTaskDataList() {
            return modelList;
        }

        /**
         * Removes by position and returns the same list, now shorter.
         */
        public List<TasksManagerModel> removeTaskDataList(int position) {
            modelList.remove(position);
            return modelList;
        }

        /**
         * Stores the book at the library's default path for its URL.
         */
        public TasksManagerModel addTask(final ItemObject data) {
            return addTask(data, createPath(data.durl));
        }

        /**
         * Returns the existing model when one with the same URL-and-path id is already loaded, so
         * nothing is added twice. Otherwise it writes the row with index 0 and appends it. A
         * failed write returns null and leaves the list unchanged.
         */
        public TasksManagerModel addTask(final ItemObject data, final String path) {
            if (TextUtils.isEmpty(data.durl) || TextUtils.isEmpty(path)) {
                return null;
            }

            final int id = FileDownloadUtils.generateId(data.durl, path);
            TasksManagerModel model = getById(id);
            if (model != null) {
                return model;
            }

            model = dbController.addTask(0, data, path);
            if (model != null) {
                modelList.add(model);
            }

            return model;
        }

        /**
         * An empty URL yields null, which makes addTask refuse the book.
         */
        public String createPath(String durl) {
            if (TextUtils.isEmpty(durl)) {
                return null;
            }

            return FileDownloadUtils.getDefaultSaveFilePath(durl);
        }

        /**
         * True only for FileDownloader's completed status.
         */
        public boolean isDownloaded(final int status) {
            return status == FileDownloadStatus.completed;
        }

        //-----------------------------------------
    }

}
