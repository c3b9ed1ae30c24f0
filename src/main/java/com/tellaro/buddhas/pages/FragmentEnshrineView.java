/*
 * Shows one kind of the user's saved favourites (figures, videos, audio or scriptures, chosen by
 * attribute 1 to 4) in a paged pull-to-refresh list, and lets the user remove an item or open it.
 * Pull-down and load-more both call getFavoritesData, which posts a page request and passes the
 * reply to onFavoritesResult while holding syncObject. That method parses the JSON array into the
 * list for the current attribute and creates or updates the matching adapter. Removal runs from a
 * row's cancel button through a confirm dialog to setEnshrineData and then onEnshrineResult.
 * Opening a downloadable scripture needs storage permission and a detail request, then either a
 * local copy or a download whose completion broadcast opens the reader.
 */
package com.tellaro.buddhas.pages;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.PermissionListener;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.ScrollAbleFragment;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.DynamicDelDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.ASBookHelper;
import com.tellaro.buddhas.tools.ASDBHelper;
import com.tellaro.buddhas.tools.ASDownBean;
import com.tellaro.buddhas.tools.ASDownState;
import com.tellaro.buddhas.tools.ASDownManager;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.ScrollableHelper;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance serves one attribute and one cateid. The four list and adapter pairs exist side by
 * side, but only the pair chosen by attribute is filled and attached to listView.
 */
public class FragmentEnshrineView extends ScrollAbleFragment implements ScrollableHelper.ScrollableContainer {

    /**
     * Lock shared by getFavoritesData and both of its HTTP callbacks. It makes swapping
     * mDisposable and updating load_page, curr_page and the lists happen one at a time.
     */
    Object syncObject;
    Activity baseActivity = null;
    App appDefault = null;
    int widthPixels = 1080;
    LayoutInflater mInflater = null;

    /**
     * PAGE_FROM is the first page number sent to the server, and PAGE_SIZE is declared alongside
     * it.
     */
    int PAGE_FROM = 1, PAGE_SIZE = 10;
    /**
     * Both counters start one below PAGE_FROM, which means no page is loaded yet. curr_page is the
     * last page whose result was accepted, and load_page is the page of the request in flight. For
     * example, a load-more with nothing loaded asks for page 0 + 1 = 1.
     */
    int load_page = PAGE_FROM -1, curr_page = PAGE_FROM -1;

    /**
     * Each adapter is built on the same list object as its field here. Changing a list and then
     * calling updateAdapterData therefore only has to notify the view.
     */
    List<FigureObject> figurelist = null;
    List<VideoObject> videolist = null;
    List<AudioObject> audiolist = null;
    List<ScriptureObject> scripturelist = null;
    FigureAdapter figureAdapter = null;
    VideoAdapter videoAdapter = null;
    AudioAdapter audioAdapter = null;
    ScriptureAdapter scriptureAdapter = null;
    /**
     * Selects the list used by this instance: 1 figures, 2 videos, 3 audio, 4 scriptures. The
     * value is also sent as a request parameter. With any other value requests still go out, but
     * no list or adapter is touched.
     */
    private int attribute;
    /**
     * Category id, sent unchanged with both the list request and the collect request.
     */
    private int cateid;

    /**
     * A single dialog reused by every row's cancel button. Each click rebinds both of its buttons
     * to that row's item before showing it.
     */
    DynamicDelDialog cancelDialog = null;
    LoadingDialog loadDialog = null;
    /**
     * Handle of the list request in flight. It is disposed before a new list request starts and
     * again in onDestroy.
     */
    Disposable mDisposable;
    /**
     * Download manager taken from ASDownManager.getInstance under "books". Its progress reaches
     * this fragment through mReceiver.
     */
    ASDownManager asdownManager = null;
    BaseBroadcastReceiver mReceiver = null;


    //下拉刷新
    TwinklingRefreshLayout refreshLayout;
    ListView listView;
    LinearLayout dataLayout;
    TextView dataText;
    LinearLayout networkLayout;
    TextView networkBttn;

    /**
     * Stores the two ids in the argument bundle under the keys "cateid" and "attribute".
     */
    public static FragmentEnshrineView newInstance(int cateid, int attribute) {
        Bundle args = new Bundle();
        args.putInt("cateid", cateid);
        args.putInt("attribute", attribute);
        FragmentEnshrineView fragment = new FragmentEnshrineView();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseActivity = getActivity();
        // The cast needs the hosting application to be App; getUserData and setUserData are read
        // from it throughout.
        appDefault = (App)baseActivity.getApplication();
        DisplayMetrics dm = baseActivity.getResources().getDisplayMetrics();
        widthPixels = dm.widthPixels;
        mInflater = LayoutInflater.from(baseActivity);
        // The lock, the lists and the dialogs are created here so they are non-null before any
        // refresh callback reads list sizes or shows a dialog.
        syncObject = new Object();
        figurelist = new ArrayList<FigureObject>();
        videolist = new ArrayList<VideoObject>();
        audiolist = new ArrayList<AudioObject>();
        scripturelist = new ArrayList<ScriptureObject>();
        cancelDialog = new DynamicDelDialog(baseActivity);
        loadDialog = new LoadingDialog(baseActivity);
        // Scripture downloads started in onScripReadResult go through this manager. Their
        // completion is reported back by broadcast, not by a return value.
        asdownManager = ASDownManager.getInstance(baseActivity, "books");
        mReceiver = new BaseBroadcastReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("ASDOWN_ITEM_UPDATE");
        // The receiver is registered as not exported, so only broadcasts sent from inside the app
        // reach it. It is unregistered in onDestroy on the same activity.
        ContextCompat.registerReceiver(baseActivity, mReceiver, mFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    //下载状态广播
    class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ASDOWN_ITEM_UPDATE is in the filter. The updated bean travels as a serializable
            // extra under "ITEM_BEAN".
            if (intent.getAction().equals("ASDOWN_ITEM_UPDATE")) {
                ASDownBean bookdw = (ASDownBean) intent.getSerializableExtra("ITEM_BEAN");
                // file_type 2 is the type onScripReadResult sets on new scripture downloads, so a
                // finished one opens straight in the reader. Finished downloads of other types,
                // and states other than downloaded or error, are ignored here.
                if(bookdw.downloadState == ASDownState.STATE_DOWNLOADED){
                    //下载完成
                    if(bookdw.file_type==2){
                        setScriptureRead(bookdw);
                    }
                }
                else if(bookdw.downloadState == ASDownState.STATE_ERROR){
                    Toast.makeText(baseActivity,"下载错误",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing the pending list request keeps its reply from being processed after the
        // fragment is gone.
        if(mDisposable!=null){
            mDisposable.dispose();
        }
        if(mReceiver!=null){
            // Pairs with the registration in onCreate. The receiver must be removed from the same
            // activity it was registered on.
            baseActivity.unregisterReceiver(mReceiver);
        }
    }

    @Override
    public void initVariables(Bundle savedInstanceState) {
        // When a saved state is given, cateid and attribute are read from it under the same keys
        // newInstance uses. Without one, the fields keep their current values.
        if (savedInstanceState != null) {
            cateid = savedInstanceState.getInt("cateid");
            attribute = savedInstanceState.getInt("attribute");
        }
    }

    @Override
    public View getScrollableView() {
        // Hands listView to the ScrollableContainer interface, so the outer scroll helper works
        // with this list.
        return listView;
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_enshrine_view, container, false);
        refreshLayout = (TwinklingRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        listView = (ListView) rootView.findViewById(R.id.listView);
        dataLayout = (LinearLayout) rootView.findViewById(R.id.dataLayout);
        dataText = (TextView) rootView.findViewById(R.id.dataText);
        networkLayout = (LinearLayout) rootView.findViewById(R.id.networkLayout);
        networkBttn = (TextView) rootView.findViewById(R.id.networkBttn);
        //setListener({@link #onRefresh}：刷新回调、{@link #onLoadMore}：加载更多回调)
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                // Pull-down asks for PAGE_FROM again, and a successful reply replaces the current
                // list.
                getFavoritesData(true);
            }
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                // Load-more asks for the page after curr_page, and a successful reply is appended
                // to the current list.
                getFavoritesData(false);
            }
        });
        //Header：设置头部风格
        LoadingHView articleHeader =new LoadingHView(baseActivity);
        refreshLayout.setHeaderView(articleHeader);
        //关闭悬浮刷新
        refreshLayout.setFloatRefresh(false);
        //Bottom：设置尾部风格
        LoadingView loadView = new LoadingView(baseActivity);
        refreshLayout.setBottomView(loadView);

        // The offline banner's button restarts the same refresh path as a manual pull.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.startRefresh();
            }
        });
        return rootView;
    }

    @Override
    protected void initData() {
        // Starts the refresh set up in initViews. Its onRefresh callback requests the first page,
        // so the list fills without a user pull.
        refreshLayout.startRefresh();
    }

    private void getFavoritesData(final boolean refresh) {
        // The offline banner is updated only when the current type's list is empty. A list that
        // already shows items stays as it is without the banner when the network drops.
        if (attribute == 1 && figurelist.size()<=0){
            networkLayout.setVisibility(RegHelper.isNetwork(baseActivity) ? View.GONE : View.VISIBLE);
        } else if (attribute == 2 && videolist.size()<=0){
            networkLayout.setVisibility(RegHelper.isNetwork(baseActivity) ? View.GONE : View.VISIBLE);
        } else if (attribute == 3 && audiolist.size()<=0){
            networkLayout.setVisibility(RegHelper.isNetwork(baseActivity) ? View.GONE : View.VISIBLE);
        } else if (attribute == 4 && scripturelist.size()<=0){
            networkLayout.setVisibility(RegHelper.isNetwork(baseActivity) ? View.GONE : View.VISIBLE);
        }
        // When offline, the spinner that triggered the call is stopped and nothing is sent, so
        // load_page and curr_page stay unchanged.
        if (!RegHelper.isNetwork(baseActivity)) {
            if (refresh) {
                refreshLayout.finishRefreshing();
            } else {
                refreshLayout.finishLoadmore();
            }
            return;
        }
        synchronized (syncObject){
            // Disposes the previous list request before starting another, so only one list request
            // is tracked at a time.
            if(mDisposable!=null){
                mDisposable.dispose();
            }
            // A refresh always targets PAGE_FROM, and a load-more targets curr_page + 1. With
            // curr_page at 3, a load-more sets load_page to 4.
            if(refresh){
                load_page = PAGE_FROM;
            }else{
                load_page = curr_page + 1;
            }
            JSONObject json = new JSONObject();
            // Without a logged-in user, empty strings are sent for userid and token.
            UserData user = appDefault.getUserData();
            try {
                json.put("userid", user == null ? "" : user.getUserid());
                json.put("token", user == null ? "" :user.getToken());
                json.put("cateid", cateid);
                json.put("attribute", attribute);
                json.put("page", load_page);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both callbacks take the lock and pass refresh through, so the handler knows which
            // spinner to stop. Failures arrive with a null body.
            mDisposable = HttpRequest.getInstance().executePost(false,"/api.php?c=Xiuxing&a=myFavoritesList", json, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int code, String msg, String body) {
                    synchronized (syncObject){
                        FragmentEnshrineView.this.onFavoritesResult(code, msg, body, refresh);
                    }
                }

                @Override
                public void onHttpFail(int code, String error) {
                    synchronized (syncObject){
                        FragmentEnshrineView.this.onFavoritesResult(code, error, null, refresh);
                    }
                }
            });
        }
    }

    private void onFavoritesResult(int code, String msg, String body, boolean refresh) {
        // A reply is accepted only when load_page is the first page or the page right after
        // curr_page. For example, with curr_page 2 and load_page 3 the reply is used; once
        // curr_page has moved to 3, a late reply for page 3 is dropped.
        if(load_page!=PAGE_FROM && load_page!=(curr_page + 1)){
            return;
        }
        int totalsize = 0;
        if (code == 0) {
            try {
                // On refresh only the current type's list is cleared, and this happens before
                // parsing. A parse error part-way through therefore leaves only the items read so
                // far.
                if (refresh) {
                    if (attribute == 1){
                        figurelist.clear();
                    }else if (attribute == 2){
                        videolist.clear();
                    }else if (attribute == 3){
                        audiolist.clear();
                    }else if (attribute == 4){
                        scripturelist.clear();
                    }
                }
                totalsize=0;
                // An empty or null body counts as zero items. The list stays cleared on refresh,
                // and finishData is not called.
                if(!TextUtils.isEmpty(body)){
                    // The body is expected to be a top-level JSON array with one object per saved
                    // item. The field names read differ by attribute.
                    JSONArray jsonObj = new JSONArray(body);
                    totalsize=jsonObj.length();
                    for (int i = 0; i < jsonObj.length(); i++) {
                        JSONObject json = jsonObj.getJSONObject(i);
                        if (attribute == 1){
                            int id = RegHelper.getJSONInt(json, "id");
                            String name = RegHelper.getJSONString(json, "name");
                            String picurl = RegHelper.getJSONString(json, "picurl");
                            String content = RegHelper.getJSONString(json, "content");
                            figurelist.add(new FigureObject(id, name, picurl, content));
                        }
                        else if (attribute == 2){
                            // Video items are keyed by vid. onEnshrineResult and the row click use
                            // that field as well.
                            int vid = RegHelper.getJSONInt(json, "vid");
                            String title = RegHelper.getJSONString(json, "title");
                            String cover_url = RegHelper.getJSONString(json, "cover_url");
                            String video_url = RegHelper.getJSONString(json, "video_url");
                            String author = RegHelper.getJSONString(json, "author");
                            int authorid = RegHelper.getJSONInt(json, "authorid");
                            String description = RegHelper.getJSONString(json, "description");
                            int duration = RegHelper.getJSONInt(json, "duration");
                            String duration_string = RegHelper.getJSONString(json, "duration_string");
                            videolist.add(new VideoObject(vid, title, cover_url, video_url, author, authorid, description, duration, duration_string));
                        } else if (attribute == 3) {
                            // Audio ids come from audio_id, while play_num and time_str are kept
                            // as strings for display.
                            int audio_id = RegHelper.getJSONInt(json, "audio_id");
                            String audio_name = RegHelper.getJSONString(json, "audio_name");
                            String time_str = RegHelper.getJSONString(json, "time_str");
                            String play_num = RegHelper.getJSONString(json, "play_num");
                            audiolist.add(new AudioObject(audio_id, audio_name, time_str, play_num));
                        }
                        else if (attribute == 4){
                            // Scripture ids and names come from the jingwen_ fields, and
                            // jingwen_tag later decides how a tap opens the item.
                            int id = RegHelper.getJSONInt(json, "jingwen_id");
                            String name = RegHelper.getJSONString(json, "jingwen_name");
                            String author = RegHelper.getJSONString(json, "author");
                            String introduction = RegHelper.getJSONString(json, "introduction");
                            String picurl = RegHelper.getJSONString(json, "picurl");
                            int jingwen_tag = RegHelper.getJSONInt(json, "jingwen_tag");
                            scripturelist.add(new ScriptureObject(id, name, picurl, author, introduction, jingwen_tag));
                        }
                    }
                    // The refresh layout is told how many items this page held.
                    refreshLayout.finishData(jsonObj.length());
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure is turned into an error result. A null body gets the network
                // exception text, and any other body gets the JSON exception text.
                code = -1;
                msg = body == null ? getResources().getString(R.string.network_exception) :
                        getResources().getString(R.string.json_exception);
            }
        }
        // Both spinners are stopped on success and failure alike, using refresh to pick which one.
        if (refresh) {
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }
        if (code == 0) {
            // A load-more that returns no items shows the no-more-data toast. An empty refresh
            // instead shows the empty-state layout below.
            if (!refresh && totalsize <= 0) {
                Toast.makeText(baseActivity, "暂无更多数据", Toast.LENGTH_SHORT).show();
            }
            // Only one branch matches, because attribute holds a single value. The empty-state
            // layout shows when the current list has no items.
            if (attribute == 1){
                dataLayout.setVisibility(figurelist.size() <= 0 ? View.VISIBLE : View.GONE);
                dataText.setText("还没有收藏的内容~");

                // The first successful result creates the adapter and attaches it to listView.
                // Later results only notify it, which keeps the scroll position.
                if (figureAdapter == null) {
                    figureAdapter = new FigureAdapter(LayoutInflater.from(baseActivity), figurelist);
                    listView.setAdapter(figureAdapter);
                } else {
                    figureAdapter.updateAdapterData(figurelist);
                }
            }
            // The video and audio checks are joined by else-if, while the figure and scripture
            // checks stand alone. With one attribute value this still runs a single branch.
            if (attribute == 2){
                dataLayout.setVisibility(videolist.size() <= 0 ? View.VISIBLE : View.GONE);
                dataText.setText("还没有收藏的内容~");
                if (videoAdapter == null) {
                    videoAdapter = new VideoAdapter(LayoutInflater.from(baseActivity), videolist);
                    listView.setAdapter(videoAdapter);
                } else {
                    videoAdapter.updateAdapterData(videolist);
                }
            } else if (attribute == 3) {
                dataLayout.setVisibility(audiolist.size() <= 0 ? View.VISIBLE : View.GONE);
                dataText.setText("还没有收藏的内容~");
                if (audioAdapter == null) {
                    audioAdapter = new AudioAdapter(LayoutInflater.from(baseActivity), audiolist);
                    listView.setAdapter(audioAdapter);
                } else {
                    audioAdapter.updateAdapterData(audiolist);
                }
            }
            if (attribute == 4) {
                dataLayout.setVisibility(scripturelist.size() <= 0 ? View.VISIBLE : View.GONE);
                dataText.setText("还没有收藏的内容~");
                if (scriptureAdapter == null) {
                    scriptureAdapter = new ScriptureAdapter(LayoutInflater.from(baseActivity), scripturelist);
                    listView.setAdapter(scriptureAdapter);
                } else {
                    scriptureAdapter.updateAdapterData(scripturelist);
                }
            }
            // curr_page moves only on success. A failed load-more leaves it unchanged, so the next
            // attempt asks for the same page again; with curr_page 2 it retries page 3.
            curr_page = load_page;
        } else {
            // Code 2 clears the stored user data. Here only the message is shown, while the other
            // result handlers also open LoginPage.
            if(code==2){
                appDefault.setUserData(null);
            }
            Toast.makeText(baseActivity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * status is sent as 1 for true and 0 for false, and every adapter calls this method with
     * false. type matches the attribute numbering, and type_id is that item's own id field.
     */
    public void setEnshrineData(final int type_id, final int type, boolean status) {
        // When offline, only a toast is shown and no request or loading dialog starts.
        if (!RegHelper.isNetwork(baseActivity)) {
            Toast.makeText(baseActivity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        // The loading dialog stays up until onEnshrineResult dismisses it, for both success and
        // failure.
        loadDialog.show();
        JSONObject json = new JSONObject();
        UserData user = appDefault.getUserData();
        try {
            json.put("userid", user == null ? "" : user.getUserid());
            json.put("type_id", type_id);
            json.put("type", type);
            json.put("status", status ? 1 : 0);
            json.put("cateid", cateid);
            json.put("attribute", attribute);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This request is not stored in mDisposable, so starting a refresh does not dispose it.
        HttpRequest.getInstance().executePost(false,"/api.php?c=XiuxingAJ&a=collect", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String body) {
                FragmentEnshrineView.this.onEnshrineResult(code, msg, body, type_id, type);
            }

            @Override
            public void onHttpFail(int code, String error) {
                FragmentEnshrineView.this.onEnshrineResult(code, error, null, type_id, type);
            }
        });
    }

    /**
     * The loop removes entries from the list of the given type whose id matches type_id. The
     * adapter is refreshed afterwards. This is reached from adapter rows, so the adapter for that
     * type has already been created by onFavoritesResult.
     */
    public void onEnshrineResult(int code, String msg, String body, int type_id, int type) {
        // The dialog is dismissed first, so it closes on every outcome.
        loadDialog.dismiss();
        if (code == 0) {
            if(type==1){
                for(int idx=0; idx<figurelist.size(); idx++){
                    if(figurelist.get(idx).id==type_id){
                        figurelist.remove(idx);
                    }
                }
                // After items are removed, the adapter is renotified and the empty-state layout is
                // shown if the list is now empty.
                figureAdapter.updateAdapterData(figurelist);
                dataLayout.setVisibility(figurelist.size()<=0?View.VISIBLE:View.GONE);
                dataText.setText("还没有收藏的内容~");
            }
            else if(type==2){
                for(int idx=0; idx<videolist.size(); idx++){
                    if(videolist.get(idx).vid==type_id){
                        videolist.remove(idx);
                    }
                }
                videoAdapter.updateAdapterData(videolist);
                dataLayout.setVisibility(videolist.size()<=0?View.VISIBLE:View.GONE);
                dataText.setText("还没有收藏的内容~");
            }
            else if(type==3){
                for(int idx=0; idx<audiolist.size(); idx++){
                    if(audiolist.get(idx).audio_id==type_id){
                        audiolist.remove(idx);
                    }
                }
                audioAdapter.updateAdapterData(audiolist);
                dataLayout.setVisibility(audiolist.size()<=0?View.VISIBLE:View.GONE);
                dataText.setText("还没有收藏的内容~");
            }
            else if(type==4){
                for(int idx=0; idx<scripturelist.size(); idx++){
                    if(scripturelist.get(idx).jingwen_id==type_id){
                        scripturelist.remove(idx);
                    }
                }
                scriptureAdapter.updateAdapterData(scripturelist);
                dataLayout.setVisibility(scripturelist.size()<=0?View.VISIBLE:View.GONE);
                dataText.setText("还没有收藏的内容~");
            }
            // On success the server's message is shown as a toast.
            Toast.makeText(baseActivity, msg, Toast.LENGTH_SHORT).show();
        } else {
            // Code 2 clears the stored user and opens LoginPage before the message toast appears.
            if(code==2){
                appDefault.setUserData(null);
                startActivity(new Intent(baseActivity, LoginPage.class));
            }
            Toast.makeText(baseActivity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Time of the last call that got past the network check. Zero means no call has been made yet.
     */
    private long mLastClickTime = 0L;
    /**
     * Debounce example: a call at t=0 runs because mLastClickTime is 0. A second call at 600 ms is
     * skipped but still moves mLastClickTime to 600. A third call at 1500 ms is only 900 ms after
     * that, so it is skipped too.
     */
    public void getScripReadData(ScriptureObject data) {
        if (!RegHelper.isNetwork(baseActivity)) {
            Toast.makeText(baseActivity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        //防抖
        if (0 == mLastClickTime
                || System.currentTimeMillis() - mLastClickTime > 1000) {
            // Read and write storage permissions are needed before the book can be fetched.
            // onGranted runs right away if both are already granted, otherwise later from
            // onRequestPermissionsResult.
            requestRuntimePermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionListener() {
                @Override
                public void onGranted() {
                    loadDialog.show();
                    UserData user = appDefault.getUserData();
                    JSONObject json = new JSONObject();
                    try {
                        json.put("userid", user == null ? "" : user.getUserid());
                        json.put("jingwen_id", data.jingwen_id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The reply goes to onScripReadResult with a null body on failure, and that
                    // method dismisses the loading dialog shown just above.
                    HttpRequest.getInstance().executePost(true,"/api.php?c=XiuxingAJ&a=getJingwen",json, new OnHttpResultListener() {
                        @Override
                        public void onHttpSuccess(int code, String msg, String body) {
                            FragmentEnshrineView.this.onScripReadResult(code, msg, body);
                        }

                        @Override
                        public void onHttpFail(int code, String error) {
                            FragmentEnshrineView.this.onScripReadResult(code, error, null);
                        }
                    });
                }
                @Override
                public void onDenied(List<String> deniedPermissions) {
                    Toast.makeText(baseActivity, "请打开读写权限",Toast.LENGTH_SHORT).show();
                }
            });
        }
        // This runs whether or not the request was sent, so repeated taps keep pushing the
        // debounce window forward.
        mLastClickTime = System.currentTimeMillis();

    }

    public void onScripReadResult(int code, String msg, String body) {
        loadDialog.dismiss();
        // These defaults stay empty when the body is empty, so the extension check below then
        // fails and shows the format error.
        String book_id = "";
        String book_name = "";
        String book_author = "";
        String book_introduction = "";
        String book_cover = "";
        String book_url = "";
        String book_time = "";
        int book_collect = 0;
        if (code == 0) {
            try {
                if(!TextUtils.isEmpty(body)){
                    // Here the body is a single JSON object, unlike the list reply.
                    JSONObject json = new JSONObject(body);
                    book_id = RegHelper.getJSONString(json, "jingwen_id");
                    RegHelper.getJSONString(json, "people_name");
                    RegHelper.getJSONString(json, "people_picurl");
                    book_name = RegHelper.getJSONString(json, "jingwen_name");
                    book_url = RegHelper.getJSONString(json, "jingwen_url");
                    book_time = RegHelper.getJSONString(json, "create_time");
                    // is_collect is carried onto the bean in both branches below, so the reader
                    // receives the current saved state.
                    book_collect = RegHelper.getJSONInt(json, "is_collect");
                    book_author = RegHelper.getJSONString(json, "author");
                    book_introduction = RegHelper.getJSONString(json, "introduction");
                    book_cover = RegHelper.getJSONString(json, "picurl");
                }

            } catch (Exception e) {
                e.printStackTrace();
                code = -1;
                msg = body == null ? getResources().getString(R.string.network_exception) :
                        getResources().getString(R.string.json_exception);
            }
        }
        if (code == 0) {
            // The last four characters are taken as the extension. "dir/book.txt" gives ".txt"; a
            // URL shorter than four characters gives "", which matches neither case. Only an
            // all-lower or all-upper ".txt" passes.
            String exName = book_url.length() < 4 ? "" : book_url.substring(book_url.length()-4);
            if(exName.equals(".txt")||exName.equals(".TXT")){
                ASDownBean dwbook = null;
                // All local books are scanned and compared by file_id. If several match, the last
                // one wins.
                List<ASDownBean> datas = ASDBHelper.getInstance().getAllBookLocal();
                for(final ASDownBean item:datas){
                    if(item.file_id.equals(book_id)){
                        dwbook = item;
                    }
                }
                // With no local copy, a new bean with file_type 2 and downloadState -1 is handed
                // to the download manager. The reader opens later from BaseBroadcastReceiver once
                // the download finishes.
                if(dwbook==null){
                    dwbook = new ASDownBean();
                    dwbook.file_id = book_id;
                    dwbook.file_type = 2;
                    dwbook.file_name = book_name;
                    dwbook.extname = "txt";
                    dwbook.file_size = 0;
                    dwbook.file_format_size = "";
                    dwbook.file_cover = book_cover;
                    dwbook.file_url = book_url;
                    dwbook.file_anchor = book_author;
                    dwbook.file_introduction = book_introduction;
                    dwbook.file_date = book_time;
                    dwbook.downloadState = -1;
                    dwbook.is_collect = book_collect;
                    asdownManager.down(dwbook);
                }else{
                    // An existing local copy opens at once, after is_collect is refreshed from the
                    // server reply.
                    dwbook.is_collect = book_collect;
                    setScriptureRead(dwbook);
                }
            }else{
                // A non-txt URL shows a format-error toast through the base activity.
                getBaseActivity().doToast("文件格式解析错误");
            }

        } else {
            if(code==2){
                appDefault.setUserData(null);
                startActivity(new Intent(baseActivity, LoginPage.class));
            }
            Toast.makeText(baseActivity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    private void setScriptureRead(ASDownBean dwbook){
        // The encoding is worked out only when the bean lacks one. It is stored on the bean, so
        // the reader gets it with the book.
        if (dwbook.book_encoding==null||TextUtils.isEmpty(dwbook.book_encoding)){
            dwbook.book_encoding= ASBookHelper.getEncoding(dwbook);
        }
        Intent newpage = new Intent(baseActivity, DetailsScriptureReadPage.class);
        // The whole bean is passed as the "book" extra, so ASDownBean must stay serializable.
        newpage.putExtra("book", dwbook);
        startActivity(newpage);
    }

    /**
     * Row adapter for figures. Every row shows a round avatar, name and content, plus a cancel
     * control that removes the item from favourites.
     */
    class FigureAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<FigureObject> datalist;
        public FigureAdapter(LayoutInflater _inflater, List<FigureObject> _datalist) {
            inflater = _inflater;
            datalist = _datalist;
        }

        /**
         * Replaces the held list reference and then notifies. The fragment passes the same list
         * object, so the reference does not actually change.
         */
        public void updateAdapterData(List<FigureObject> _datalist) {
            datalist = _datalist;
            this.notifyDataSetChanged();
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
            // The row id is simply the position; no item id is used.
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Recycled rows are reused. Because of that, every field and listener below is reset
            // for the current position.
            if (view == null){
                view = inflater.inflate(R.layout.item_enshrine_figure, null);
            }
            ImageView userImage = (ImageView) view.findViewById(R.id.userImage);
            TextView nameText= (TextView) view.findViewById(R.id.nameText);
            TextView contentText = (TextView) view.findViewById(R.id.contentText);
            TextView cancelText = (TextView) view.findViewById(R.id.cancelText);
            final FigureObject data = datalist.get(position);
            TCUtils.showCirclepicWithUrl(baseActivity, userImage, data.picurl, R.drawable.image_default_audio);
            nameText.setText(data.name);
            contentText.setText(data.content);
            // The cancel control opens the shared confirm dialog. Only the positive button sends
            // the removal request.
            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelDialog.setMessage( "是否确定取消收藏");
                    cancelDialog.setCloseButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    cancelDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Type 1 here matches the figure branch of onEnshrineResult, which
                            // removes entries whose id equals data.id.
                            setEnshrineData(data.id, 1, false);
                        }
                    });
                    cancelDialog.show();
                }
            });
            // Tapping the row outside the cancel control opens DetailsFigurePage with the figure
            // id under "id".
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(baseActivity, DetailsFigurePage.class);
                    intent.putExtra("id", data.id);
                    startActivity(intent);
                }
            });
            return view;
        }
    }

    /**
     * Row adapter for videos, with a square cover, title, optional description and author, and a
     * duration label.
     */
    class VideoAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<VideoObject> datalist;
        public VideoAdapter(LayoutInflater _inflater, List<VideoObject> _datalist) {
            inflater = _inflater;
            datalist = _datalist;
        }

        public void updateAdapterData(List<VideoObject> _datalist) {
            datalist = _datalist;
            this.notifyDataSetChanged();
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
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null){
                view = inflater.inflate(R.layout.item_enshrine_video, null);
            }
            ImageView coverImage = (ImageView) view.findViewById(R.id.coverImage);
            TextView nameText= (TextView) view.findViewById(R.id.nameText);
            TextView contentText = (TextView) view.findViewById(R.id.contentText);
            TextView anchorText = (TextView) view.findViewById(R.id.anchorText);
            TextView cancelText = (TextView) view.findViewById(R.id.cancelText);
            TextView timeText = (TextView) view.findViewById(R.id.timeText);

            // The duration label reads duration as seconds and formats it as HH:mm:ss in GMT so no
            // local offset is added. For example, 3725 becomes 3725000 ms and shows 01:02:05.
            final VideoObject data = datalist.get(position);
            TCUtils.showSquarepicWithUrl(baseActivity, coverImage, data.cover_url, R.drawable.image_default_figure_recommend);
            nameText.setText(data.title);
            // The description and author lines are hidden when empty, so rows without them take
            // less height.
            contentText.setVisibility(TextUtils.isEmpty(data.description)?View.GONE:View.VISIBLE);
            contentText.setText(data.description);
            anchorText.setVisibility(TextUtils.isEmpty(data.author)?View.GONE:View.VISIBLE);
            anchorText.setText(data.author);
            //设置时间格式
            SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
            //设置时区，时区不一致时间也不一样
            time.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
            //时长（秒）转为毫秒后格式化
            timeText.setText(time.format(new Date(data.duration*1000)));
            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelDialog.setMessage( "是否确定取消收藏");
                    cancelDialog.setCloseButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    cancelDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Type 2 with vid matches the video branch of onEnshrineResult.
                            setEnshrineData(data.vid, 2, false);
                        }
                    });
                    cancelDialog.show();
                }
            });
            // Tapping the row opens DetailsVideoPage with the video id under "vid".
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(baseActivity, DetailsVideoPage.class);
                    intent.putExtra("vid", data.vid);
                    startActivity(intent);
                }
            });
            return view;
        }
    }

    /**
     * Row adapter for audio. Tapping plays from a playlist built out of the whole list; the row
     * has no detail page.
     */
    class AudioAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<AudioObject> datalist;
        public AudioAdapter(LayoutInflater _inflater, List<AudioObject> _datalist) {
            inflater = _inflater;
            datalist = _datalist;
        }

        public void updateAdapterData(List<AudioObject> _datalist) {
            datalist = _datalist;
            this.notifyDataSetChanged();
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
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null){
                view = inflater.inflate(R.layout.item_enshrine_audio, null);
            }
            // The play click goes to the vContent area, not the whole row, so the cancel control
            // keeps its own click.
            View vContent = (View) view.findViewById(R.id.vContent);
            TextView nameText= (TextView) view.findViewById(R.id.nameText);
            TextView numText = (TextView) view.findViewById(R.id.numText);
            TextView timesText = (TextView) view.findViewById(R.id.timesText);
            TextView cancelText = (TextView) view.findViewById(R.id.cancelText);

            final AudioObject data = datalist.get(position);
            nameText.setText(data.audio_name);
            numText.setText(data.play_num);
            timesText.setText(data.time_str);
            vContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The playlist is rebuilt on each tap from the whole current datalist. Each
                    // bean carries the id as a string, plus the name, play count and time string.
                    List<ASDownBean> datas = new ArrayList<ASDownBean>();
                    AudioObject item = null;
                    for(int idx=0; idx< datalist.size(); idx++){
                        item = datalist.get(idx);
                        ASDownBean book = new ASDownBean();
                        book.file_id = String.valueOf(item.audio_id);
                        book.file_name = item.audio_name;
                        book.play_num = item.play_num;
                        book.time_str = item.time_str;
                        datas.add(book);
                    }
                    // Passes the tapped item's id and its position, which index the same list just
                    // built, together with the value 2.
                    AppUtils.MusicPlayTo(getBaseActivity(), datas, data.audio_id+"", position, 2);
                }
            });

            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelDialog.setMessage( "是否确定取消收藏");
                    cancelDialog.setCloseButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    cancelDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Type 3 with audio_id matches the audio branch of onEnshrineResult.
                            setEnshrineData(data.audio_id, 3, false);
                        }
                    });
                    cancelDialog.show();
                }
            });
            return view;
        }
    }

    /**
     * Row adapter for scriptures, with a square cover, name, optional introduction and author.
     * Tapping opens the item in one of two ways, chosen by jingwen_tag.
     */
    class ScriptureAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List<ScriptureObject> datalist;
        public ScriptureAdapter(LayoutInflater _inflater, List<ScriptureObject> _datalist) {
            inflater = _inflater;
            datalist = _datalist;
        }

        public void updateAdapterData(List<ScriptureObject> _datalist) {
            datalist = _datalist;
            this.notifyDataSetChanged();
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
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null){
                view = inflater.inflate(R.layout.item_enshrine_scripture, null);
            }
            ImageView coverImage = (ImageView) view.findViewById(R.id.coverImage);
            TextView nameText= (TextView) view.findViewById(R.id.nameText);
            TextView contentText = (TextView) view.findViewById(R.id.contentText);
            TextView anchorText = (TextView) view.findViewById(R.id.anchorText);
            TextView cancelText = (TextView) view.findViewById(R.id.cancelText);
            final ScriptureObject data = datalist.get(position);
            // The scripture placeholder drawable is shown until the cover loads or when it fails.
            TCUtils.showSquarepicWithUrl(baseActivity, coverImage, data.picurl, R.drawable.image_default_scripture_loader);
            nameText.setText(data.jingwen_name);
            // The content line's visibility follows introduction, which is also its text.
            contentText.setVisibility(TextUtils.isEmpty(data.introduction)?View.GONE:View.VISIBLE);
            contentText.setText(data.introduction);
            // The author line is hidden when empty, in the same way as the introduction.
            anchorText.setVisibility(TextUtils.isEmpty(data.author)?View.GONE:View.VISIBLE);
            anchorText.setText(data.author);
            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelDialog.setMessage( "是否确定取消收藏");
                    cancelDialog.setCloseButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    cancelDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Type 4 with jingwen_id matches the scripture branch of
                            // onEnshrineResult.
                            setEnshrineData(data.jingwen_id, 4, false);
                        }
                    });
                    cancelDialog.show();
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tag 2 opens ScriptureArticlePage by id, and tag 1 goes through the
                    // permission, detail and download path. Any other tag makes the tap do
                    // nothing.
                    if (data.jingwen_tag == 2){
                        Intent intent = new Intent(baseActivity, ScriptureArticlePage.class);
                        intent.putExtra("jingwen_id", data.jingwen_id);
                        startActivity(intent);
                    } else if (data.jingwen_tag == 1){
                        getScripReadData(data);
                    }

                }
            });
            return view;
        }
    }

    /**
     * Holds a figure row filled in onFavoritesResult from the keys id, name, picurl and content.
     */
    class FigureObject {
        int id;
        String name;
        String picurl;
        String content;
        public FigureObject(int _id, String _name, String _picurl, String _content) {
            id = _id;
            name = _name;
            picurl = _picurl;
            content = _content;
        }
    }

    /**
     * Holds a video row. Only vid, title, cover_url, author, description and duration are shown or
     * used in this fragment.
     */
    class VideoObject {
        int vid;
        String title;
        String cover_url;
        String video_url;
        String author;
        int authorid;
        String description;
        int duration;
        String duration_string;
        public VideoObject(int _vid, String _title, String _cover_url, String _video_url, String _author, int _authorid, String _description, int _duration, String _duration_string) {
            vid = _vid;
            title = _title;
            cover_url = _cover_url;
            video_url = _video_url;
            author = _author;
            authorid = _authorid;
            description = _description;
            duration = _duration;
            duration_string = _duration_string;
        }
    }

    /**
     * Holds an audio row. play_num and time_str are kept as server strings and shown without
     * parsing.
     */
    class AudioObject {
        int audio_id;
        String audio_name;
        String time_str;
        String play_num;
        public AudioObject(int _audio_id, String _audio_name, String _time_str, String _play_num) {
            audio_id = _audio_id;
            audio_name = _audio_name;
            time_str = _time_str;
            play_num = _play_num;
        }
    }

    /**
     * Holds a scripture row. jingwen_id is also the key used for removal and for the detail
     * request.
     */
    class ScriptureObject {
        int jingwen_id;
        String jingwen_name;
        String picurl;
        String author;
        String introduction;
        int jingwen_tag;
        public ScriptureObject(int _jingwen_id, String _jingwen_name, String _picurl, String _author, String _introduction, int _jingwen_tag) {
            jingwen_id = _jingwen_id;
            jingwen_name = _jingwen_name;
            picurl = _picurl;
            author = _author;
            introduction = _introduction;
            jingwen_tag = _jingwen_tag;
        }
    }


    /**
     * 申请运行时权限
     */
    private PermissionListener mListener;
    /**
     * Keeps a single listener. A second request made before the first one is answered replaces it,
     * so only the latest listener gets the result.
     */
    public void requestRuntimePermission(String[] permissions, PermissionListener listener) {
        mListener = listener;
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            // Only permissions not yet granted are collected, so an already granted set skips the
            // system prompt.
            if (ContextCompat.checkSelfPermission(baseActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        if (!permissionList.isEmpty()) {//存在未授予的权限
            // Only the missing permissions are requested, under request code 1, which
            // onRequestPermissionsResult checks.
            requestPermissions(permissionList.toArray(new String[permissionList.size()]),1);
        } else {//请求的权限均被授权
            // When nothing is missing, the listener runs synchronously inside this call.
            mListener.onGranted();
        }
    }
    //处理权限申请的回调结果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results with other request codes are ignored here after the super call.
        if (requestCode==1) {
            // An empty result array, as when the prompt is dismissed, calls neither onGranted nor
            // onDenied.
            if (grantResults.length>0) {
                List<String> deniedPermissions = new ArrayList<>();
                // permissions and grantResults are paired by index, and each non-granted entry
                // adds its name to the denied list.
                for (int i = 0; i < grantResults.length; i++) {
                    int grantResult = grantResults[i];
                    String permission = permissions[i];
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        deniedPermissions.add(permission);
                    }
                }
                if(deniedPermissions.isEmpty()){//被拒绝的权限集合为空，表示所有权限都授权了。
                    if (mListener!=null) {
                        mListener.onGranted();
                    }
                }else{//存在被拒绝的权限
                    if (mListener!=null) {
                        mListener.onDenied(deniedPermissions);
                    }
                }
            }

        }
    }
}
