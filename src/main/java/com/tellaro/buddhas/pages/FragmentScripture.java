/*
 * Shows a pull-to-refresh list of scripture categories, topped by a horizontal gallery, both
 * filled from one POST request keyed by cateid and attribute. A pull, the retry button, initData
 * or a matching broadcast leads to getScriptureData, which disposes any pending request and posts
 * a new one; onScriptureResult then parses the reply into gallerylist and datalist, which back
 * GalleryAdapter and ScriptureAdapter. Tapping a featured item opens an article page when
 * jingwen_tag is 2. When it is 1, the code asks for storage permissions, fetches the scripture's
 * details and either opens a local .txt copy or hands a download to ASDownManager; the
 * finished-download broadcast then opens the reader. syncObject serialises starting a request with
 * handling its result.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.PermissionListener;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.ScrollAbleFragment;
import com.tellaro.buddhas.UserData;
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
import com.tellaro.buddhas.widget.RecyclerGallery;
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
 * 修行中心界面(修行经文)
 */
public class FragmentScripture extends ScrollAbleFragment {

    /**
     * Key used only by the one-argument factory; fragments built that way read cateid and
     * attribute as 0, because Bundle.getInt defaults to 0.
     */
    private static final String ARG_POSITION = "position";
    private int mPosition;
    /**
     * Sent as the request body of every indextop call, so they decide which category tree this
     * page shows.
     */
    private int cateid;
    private int attribute;
    /**
     * Callback of the most recent requestRuntimePermission call, answered later from
     * onRequestPermissionsResult; a second request before the first result replaces it.
     */
    private PermissionListener mListener;

    /**
     * Registered in initViews and unregistered in onDestroy.
     */
    BaseBroadcastReceiver mReceiver = null;
    Activity baseActivity = null;
    App appDefault = null;
    /**
     * Replaced in onCreate by the real screen width, which GalleryAdapter uses to size its images.
     */
    int widthPixels = 1080;

    LayoutInflater mInflater = null;
    ASDownManager asdownManager = null;

    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;

    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    /**
     * Created once in onCreate, then cleared and refilled on each successful load; the adapters
     * keep references to these same list objects.
     */
    List<ScriptureObject> datalist = null;
    ScriptureAdapter mAdapter = null;
    /**
     * Handle for the latest indextop request, disposed before a new one starts and in onDestroy so
     * that only one is ever pending.
     */
    Disposable mDisposable;
    LoadingDialog loadDialog = null;

    /**
     * Inflated lazily in addHeaderView; the null check keeps the header from being added to
     * listView more than once.
     */
    View headerView = null;
    LinearLayout headerLayout = null;
    RecyclerGallery recyclerGallery = null;
    List<GalleryObject> gallerylist = null;
    GalleryAdapter galleryAdapter = null;

    /**
     * Time of the last call to getScripReadData that got past the network check, used for its 3000
     * ms debounce.
     */
    private long mLastClickTime = 0;

    /**
     * Lock shared by getScriptureData and its HTTP callbacks.
     */
    Object syncObject;

    /**
     * Builds a fragment that carries only a position; cateid and attribute stay 0.
     */
    public static Fragment newInstance(int position) {
        FragmentScripture fragment = new FragmentScripture();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a fragment whose indextop request is filtered by these two values.
     */
    public static FragmentScripture newInstance(int cateid, int attribute) {
        Bundle args = new Bundle();
        args.putInt("cateid", cateid);
        args.putInt("attribute", attribute);
        FragmentScripture fragment = new FragmentScripture();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Caches the activity, inflater, download manager and dialog. The lists are created here,
     * before initViews and initData, because getScriptureData reads datalist.size() on the very
     * first refresh.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        baseActivity = getActivity();
        appDefault = (App)baseActivity.getApplication();
        widthPixels = baseActivity.getResources().getDisplayMetrics().widthPixels;

        mInflater = LayoutInflater.from(baseActivity);
        asdownManager = ASDownManager.getInstance(baseActivity, "books");

        loadDialog = new LoadingDialog(baseActivity);

        syncObject = new Object();

        gallerylist = new ArrayList<>();
        datalist = new ArrayList<>();
    }

    /**
     * Called with the fragment arguments; any key that is missing reads as 0.
     */
    @Override
    public void initVariables(Bundle arguments) {
        mPosition = arguments.getInt(ARG_POSITION);
        cateid = arguments.getInt("cateid");
        attribute = arguments.getInt("attribute");
    }
    /**
     * Returns listView, which stays null until initViews has run.
     */
    @Override
    public View getScrollableView() {
        return listView;
    }

    /**
     * Inflates the layout, registers the broadcast receiver and wires the refresh layout so that
     * every refresh calls getScriptureData.
     */
    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_scripture, null);

        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        listView = rootView.findViewById(R.id.listView);
        loadImage = rootView.findViewById(R.id.loadImage);
        dataLayout = rootView.findViewById(R.id.dataLayout);
        dataText = rootView.findViewById(R.id.dataText);
        networkLayout = rootView.findViewById(R.id.networkLayout);
        networkBttn = rootView.findViewById(R.id.networkBttn);

        mReceiver = new BaseBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(App.MESSAGE_UDERDATA_FRAGMENT_DATA);
        intentFilter.addAction("ASDOWN_ITEM_UPDATE");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from this receiver.
        ContextCompat.registerReceiver(baseActivity, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getScriptureData();
            }
        });

        LoadingHView headerView = new LoadingHView(baseActivity);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);

        LoadingView loadingView = new LoadingView(baseActivity);
        refreshLayout.setBottomView(loadingView);
        // Load-more is off because one indextop response returns the whole page and nothing here
        // requests further pages.
        refreshLayout.setEnableLoadmore(false);

        // The retry button goes through the refresh layout, the same way initData starts the first
        // load.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshLayout.startRefresh();
            }
        });
        return rootView;
    }

    /**
     * Starts the first load through the refresh layout rather than calling getScriptureData
     * directly.
     */
    @Override
    protected void initData() {
        refreshLayout.startRefresh();
    }

    /**
     * Any exception from unregistering is printed and swallowed, so the pending indextop request
     * is still disposed afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        try {
            if(baseActivity != null && mReceiver != null) {
                baseActivity.unregisterReceiver(mReceiver);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }

    /**
     * Handles two actions. A data broadcast reloads the page only when its extras name
     * FragmentFourth and FourthScripture. A download update opens the reader only for finished
     * downloads of the kind this fragment starts.
     */
    class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(App.MESSAGE_UDERDATA_FRAGMENT_DATA)) {
                Bundle bundle = intent.getExtras();
                String fragmentId = bundle.getString("fragmentId");
                String pageId = bundle.getString("pageId");
                if(fragmentId.equals("FragmentFourth") && pageId.equals("FourthScripture")){
                    getScriptureData();
                }
            }
            if(intent.getAction().equals("ASDOWN_ITEM_UPDATE")) {
                ASDownBean asdownBean = (ASDownBean)intent.getSerializableExtra("ITEM_BEAN");
                // 4: download finished, 5: download failed
                if (asdownBean.downloadState == ASDownState.STATE_DOWNLOADED) {
                    // file_type 2 with isLoader false is exactly what onScripReadResult sets on
                    // the downloads it creates.
                    if(asdownBean.file_type == 2 && !asdownBean.isLoader){
                        setScriptureRead(asdownBean);
                    }
                } else if (asdownBean.downloadState == ASDownState.STATE_ERROR) {
                    Toast.makeText(baseActivity, "下载错误", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    /**
     * Runs after each successful load. The header is created only once, but a fresh layout manager
     * and GalleryAdapter are set every time, and the header hides itself when there are no
     * banners.
     */
    private void addHeaderView(List<GalleryObject> gallerylist) {
        if(headerView == null) {
            headerView = mInflater.inflate(R.layout.header_fragment_scripture, null);
            headerLayout = headerView.findViewById(R.id.headerLayout);
            recyclerGallery = headerView.findViewById(R.id.recyclerGallery);
            listView.addHeaderView(headerView);
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(baseActivity);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerGallery.setLayoutManager(linearLayoutManager);

        headerLayout.setVisibility(gallerylist.size() > 0 ? View.VISIBLE : View.GONE);

        galleryAdapter = new GalleryAdapter(mInflater,gallerylist);
        recyclerGallery.setAdapter(galleryAdapter);
        galleryAdapter.setOnItemClickLitener(new OnItemClickLitener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                // position comes from the adapter bind, and this list is the same gallerylist
                // object the adapter holds.
                GalleryObject data = gallerylist.get(position);
                AppUtils.onUmengEvent(getContext(), "spiritual_scripture", "title", data.name);

                // Reports the view by banner id, without waiting for a reply, before navigating;
                // the content itself is addressed by fileid.
                setBrowseItemData(data.id);
                // Tag 2 opens the article page and tag 1 takes the text download path; any other
                // tag only reports the view.
                if(data.jingwen_tag == 2) {
                    Intent intent = new Intent(baseActivity, ScriptureArticlePage.class);
                    intent.putExtra("jingwen_id", data.fileid);
                    startActivity(intent);
                }
                else if(data.jingwen_tag == 1) {
                    getScripReadData(data.fileid);
                }
            }
        });
    }
    /**
     * Loads the indextop data. It returns quietly when the fragment is detached and stops the
     * spinner when offline.
     */
    private void getScriptureData() {
        if(!isAdded() || getActivity() == null) {
            return;
        }
        // The offline panel shows only when nothing has loaded yet; once there is data, the stale
        // list stays on screen instead.
        if(datalist.size() <= 0) {
            networkLayout.setVisibility(RegHelper.isNetwork(baseActivity) ? View.GONE : View.VISIBLE);
        }
        if (!RegHelper.isNetwork(baseActivity)) {
            refreshLayout.finishRefreshing();
            return;
        }

        // Holds the lock so that disposing the old request and storing the new handle cannot
        // interleave with a callback refilling the lists.
        synchronized (syncObject) {
            // Cancels the earlier request so that only the latest response fills the lists.
            if (mDisposable != null) {
                mDisposable.dispose();
            }

            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("cateid",cateid);
                jsonData.put("attribute",attribute);
            }catch (Exception e) {
                e.printStackTrace();
            }

            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=Xiuxing&a=indextop", jsonData, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int code, String msg, String data) {
                    // The callbacks take the same lock, so a result is never handled while a new
                    // request is being set up.
                    synchronized (syncObject) {
                        onScriptureResult(code, msg, data);
                    }
                }

                @Override
                public void onHttpFail(int code, String msg) {
                    synchronized (syncObject) {
                        onScriptureResult(code, msg, null);
                    }
                }
            });
        }
    }
    /**
     * Code 0 means success, 2 clears the stored user, and anything else shows the message. A parse
     * failure becomes code -1 with a chosen message: for example, code 0 with null data makes new
     * JSONObject(null) throw, which picks network_exception; malformed text picks json_exception.
     */
    private void onScriptureResult(int resultCode, String resultMsg, String resultData) {
        if(!isAdded() || getActivity() == null) {
            return;
        }
        String message = resultMsg;
        int code = resultCode;
        if(code == 0) {
            try {
                JSONObject jsonAll = new JSONObject(resultData);

                // Clearing first makes each response replace the old contents rather than append
                // to them.
                gallerylist.clear();
                datalist.clear();

                // Each big_banner entry becomes one GalleryObject in server order.
                JSONArray gallrays = new JSONArray(RegHelper.getJSONArrayText(jsonAll,"big_banner"));
                for(int i = 0;i < gallrays.length(); i++) {
                    JSONObject gallobj = gallrays.getJSONObject(i);
                    GalleryObject gallery = new GalleryObject(
                            RegHelper.getJSONInt(gallobj,"id"),
                            RegHelper.getJSONInt(gallobj,"fileid"),
                            RegHelper.getJSONString(gallobj, "name"),
                            RegHelper.getJSONString(gallobj, "picurl"),
                            RegHelper.getJSONInt(gallobj, "jingwen_tag")
                            );
                    gallerylist.add(gallery);
                }

                JSONArray dataarrays = new JSONArray(RegHelper.getJSONArrayText(jsonAll,"category"));
                for(int i = 0;i < dataarrays.length(); i++) {
                    JSONObject dataobj = dataarrays.getJSONObject(i);
                    // Every category must carry a postion object; getJSONObject throws when it is
                    // missing, and that sends the whole response down the -1 path.
                    JSONObject posobj = dataobj.getJSONObject("postion");
                    PosObject pos = new PosObject(
                            RegHelper.getJSONInt(posobj,"id"),
                            RegHelper.getJSONInt(posobj,"fileid"),
                            RegHelper.getJSONString(posobj, "picurl"),
                            RegHelper.getJSONString(posobj, "name"),
                            RegHelper.getJSONInt(posobj, "jingwen_tag")
                            );
                    ScriptureObject data = new ScriptureObject(
                            RegHelper.getJSONInt(dataobj,"cateid"),
                            RegHelper.getJSONString(dataobj, "title"),
                            RegHelper.getJSONString(dataobj, "content"),
                            pos
                            );
                    datalist.add(data);
                }
            }catch (Exception e) {
                e.printStackTrace();
                code = -1;
                message = getResources().getString(resultData == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        // The spinner is stopped for every outcome of a request that got this far.
        refreshLayout.finishRefreshing();
        if(code == 0) {
            // The empty-state panel shows only when both the banners and the categories are empty.
            dataLayout.setVisibility((datalist.size() > 0 || gallerylist.size() > 0) ? View.GONE : View.VISIBLE);
            addHeaderView(gallerylist);
            // The adapter is created once; later loads pass the same list to updateAdapter, which
            // triggers notifyDataSetChanged.
            if(mAdapter == null) {
                mAdapter = new ScriptureAdapter(mInflater, datalist);
                listView.setAdapter(mAdapter);
            }
            else {
                mAdapter.updateAdapter(datalist);
            }
        }
        else if (code == 2) {
            // Here code 2 only clears the user, with no toast or login page, unlike
            // onScripReadResult.
            App application = ((App) baseActivity.getApplication());
            application.setUserData(null);
        }
        else {
            Toast.makeText(baseActivity, message, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Reports a view of a featured item by its id. It does nothing when offline, and both
     * callbacks ignore the reply.
     */
    public void setBrowseItemData(int id) {
        if(!RegHelper.isNetwork(baseActivity)) {
            return;
        }
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("id",id);
        }catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(true, "/api.php?c=Xiuxing&a=positionView", jsonData, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String data) {
            }

            @Override
            public void onHttpFail(int code, String msg) {
            }
        });
    }

    /**
     * Debounces taps: for example, with taps at 0 ms and 1000 ms the second is skipped but still
     * moves mLastClickTime to 1000, so the next accepted tap must come more than 3000 ms after the
     * latest tap, not after the last accepted one. Accepted taps then ask for storage permissions
     * and post getJingwen.
     */
    public void getScripReadData(int fileid) {
        if(!RegHelper.isNetwork(baseActivity)) {
            Toast.makeText(baseActivity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        if(0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 3000) {
            //权限请求
            requestRuntimePermission(new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"},  new PermissionListener() {
                @Override
                public void onGranted() {
                    // onGranted may run at once or after the permission dialog. The loading dialog
                    // shown here is dismissed first thing in onScripReadResult.
                    loadDialog.show();
                    UserData user = appDefault.getUserData();
                    JSONObject jsonData = new JSONObject();
                    try {
                        // A logged-out user is sent as an empty userid.
                        jsonData.put("userid", user == null ? "" : user.getUserid());
                        jsonData.put("jingwen_id",fileid);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    HttpRequest.getInstance().executePost(true, "/api.php?c=XiuxingAJ&a=getJingwen", jsonData, new OnHttpResultListener() {
                        @Override
                        public void onHttpSuccess(int code, String msg, String data) {
                            onScripReadResult(code, msg, data);
                        }

                        @Override
                        public void onHttpFail(int code, String msg) {
                            onScripReadResult(code, msg, null);
                        }
                    });
                }

                @Override
                public void onDenied(List<String> deniedPermission) {
                    Toast.makeText(baseActivity,"请打开读写权限", Toast.LENGTH_SHORT).show();
                }
            });
        }
        // Updated on every call that passes the network check, skipped ones included.
        mLastClickTime = System.currentTimeMillis();
    }
    /**
     * Dismisses the dialog before the isAdded check, so the dialog is closed even when the
     * fragment has gone.
     */
    public void onScripReadResult(int resultCode, String resultMsg, String resultData) {
        loadDialog.dismiss();
        if(!isAdded() || getActivity() == null) {
            return;
        }

        String message = resultMsg;
        int code = resultCode;

        String jingwen_id = "";
        String jingwen_name = "";
        String picurl = "";
        String create_time = "";
        String author = "";
        String introduction = "";
        String jingwen_url = "";
        int is_collect = 0;
        if(code == 0) {
            try {
                JSONObject sceneobj = new JSONObject(resultData);
                jingwen_id = RegHelper.getJSONString(sceneobj,"jingwen_id");
                RegHelper.getJSONString(sceneobj, "people_name");
                RegHelper.getJSONString(sceneobj,"people_picurl");
                jingwen_name = RegHelper.getJSONString(sceneobj, "jingwen_name");
                jingwen_url = RegHelper.getJSONString(sceneobj, "jingwen_url");
                create_time = RegHelper.getJSONString(sceneobj, "create_time");
                is_collect = RegHelper.getJSONInt(sceneobj, "is_collect");
                author = RegHelper.getJSONString(sceneobj, "author");
                introduction = RegHelper.getJSONString(sceneobj, "introduction");
                picurl = RegHelper.getJSONString(sceneobj, "picurl");
            }
            catch (Exception e) {
                e.printStackTrace();
                code = -1;
                message = getResources().getString(resultData == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        if (code == 0) {
            // Takes the last four characters of the URL: "a/b.txt" gives ".txt" and is accepted,
            // while "b.Txt" or a URL shorter than four characters falls through to the format
            // error toast.
            String extname = jingwen_url.length() >= 4 ? jingwen_url.substring(jingwen_url.length() - 4) : "";
            if(extname.equals(".txt") || extname.equals(".TXT")) {
                ASDownBean localBook = null;
                // Scans every locally stored book for a matching file_id; when several match, the
                // last one wins.
                List<ASDownBean> locallist = ASDBHelper.getInstance().getAllBookLocal();
                for (ASDownBean asdownBean : locallist) {
                    if (asdownBean.file_id.equals(jingwen_id)) {
                        localBook = asdownBean;
                    }
                }
                if (localBook == null) {
                    // Builds a new download whose file_type 2 and isLoader false let
                    // BaseBroadcastReceiver open the reader once ASDownManager reports it
                    // downloaded.
                    ASDownBean asdownload = new ASDownBean();
                    asdownload.file_id = jingwen_id;
                    asdownload.file_type = 2;
                    asdownload.file_name = jingwen_name;
                    asdownload.extname = "txt";
                    asdownload.file_size = 0;
                    asdownload.file_format_size = "";
                    asdownload.file_cover = picurl;
                    asdownload.file_url = jingwen_url;
                    asdownload.file_anchor = author;
                    asdownload.file_introduction = introduction;
                    asdownload.file_date = create_time;
                    asdownload.downloadState = -1;
                    asdownload.is_collect = is_collect;
                    asdownload.isLoader = false;
                    asdownManager.down(asdownload);
                } else {
                    // An existing local copy takes the server's current collect flag and opens
                    // straight away, with no download.
                    localBook.is_collect = is_collect;
                    setScriptureRead(localBook);
                }
            } else {
                Toast.makeText(baseActivity, "文件格式解析错误", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (code == 2) {
                // Code 2 clears the stored user and opens the login page; the message toast is
                // shown for every non-zero code.
                App application = (App)baseActivity.getApplication();
                application.setUserData(null);
                startActivity(new Intent(baseActivity,LoginPage.class));
            }
            Toast.makeText(baseActivity, message, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Detects the text encoding through ASBookHelper only when the bean has none, so the reader
     * receives it, then passes the whole bean as the book extra.
     */
    private void setScriptureRead(ASDownBean asdownBean) {

        if (asdownBean.book_encoding == null || TextUtils.isEmpty(asdownBean.book_encoding)) {
            asdownBean.book_encoding = ASBookHelper.getEncoding(asdownBean);
        }
        Intent intent = new Intent(baseActivity, DetailsScriptureReadPage.class);
        intent.putExtra("book", asdownBean);
        startActivity(intent);
    }

    /**
     * Keeps the listener and filters out permissions that are already granted. When none remain,
     * onGranted runs synchronously; otherwise the rest are requested with code 1, and the answer
     * arrives in onRequestPermissionsResult.
     */
    public void requestRuntimePermission(String[] permissions, PermissionListener listener) {
        mListener = listener;
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(baseActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        if (!permissionList.isEmpty()) {
            requestPermissions(permissionList.toArray(new String[permissionList.size()]), 1);
        } else {
            mListener.onGranted();
        }
    }
    /**
     * Only request code 1 is handled. An empty grantResults array calls neither callback, so
     * onGranted and onDenied never run for it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    List<String> deniedPermissions = new ArrayList<>();
                    // permissions and grantResults are parallel arrays, so index i pairs each name
                    // with its result.
                    for (int i = 0; i < grantResults.length; i++) {
                        int grantResult = grantResults[i];
                        String permission = permissions[i];
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            deniedPermissions.add(permission);
                        }
                    }
                    if (deniedPermissions.isEmpty()) {
                        if(mListener!=null){
                            mListener.onGranted();
                        }
                    } else {
                        if(mListener!=null){
                            mListener.onDenied(deniedPermissions);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * One banner entry: id is reported by setBrowseItemData, fileid names the content, and
     * jingwen_tag chooses between article and text reader.
     */
    class GalleryObject {
        int id;
        int fileid;
        String name;
        String picurl;
        int jingwen_tag;

        public GalleryObject(int id, int fileid, String name, String picurl, int jingwen_tag) {
            this.id = id;
            this.fileid = fileid;
            this.name = name;
            this.picurl = picurl;
            this.jingwen_tag = jingwen_tag;
        }
    }
    /**
     * Horizontal gallery that reads straight from the list it is given, so changes to gallerylist
     * show up here.
     */
    class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

        private OnItemClickLitener mOnItemClickLitener;
        LayoutInflater inflater;
        List<GalleryObject> datalist;
        public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener)
        {
            this.mOnItemClickLitener = mOnItemClickLitener;
        }

        public GalleryAdapter(LayoutInflater inflater, List<GalleryObject> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }
        @Override
        public int getItemCount() {
            return datalist.size();
        }
        /**
         * Its views are looked up once in onCreateViewHolder and kept for rebinding.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            View lineView;
            ImageView galleryImage;
            TextView titleText;

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }

        @Override
        public GalleryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = inflater.inflate(R.layout.item_gallery_scripture, parent, false);
            GalleryAdapter.ViewHolder holder = new GalleryAdapter.ViewHolder(view);

            holder.lineView = view.findViewById(R.id.lineView);
            holder.galleryImage = view.findViewById(R.id.galleryImage);
            holder.titleText =view.findViewById(R.id.titleText);

            // Scales the image to fractions of the screen width, 208/750 wide and 288/750 tall.
            // For a width of 1080 that gives 224640/750 = 299 and 311040/750 = 414 after integer
            // division; multiplying first keeps the precision.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthPixels * 208/750, widthPixels * 288/750);
            holder.galleryImage.setLayoutParams(params);
            return holder;
        }
        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, final int position) {

            GalleryObject data = datalist.get(position);

            // Only the first item shows the line view.
            viewHolder.lineView.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            TCUtils.showSquarepicWithUrl(baseActivity, viewHolder.galleryImage, data.picurl, R.drawable.image_default_scripture_recommend);
            viewHolder.titleText.setText(data.name);

            // The listener is read at bind time, and the click reports the position captured in
            // that bind.
            if(mOnItemClickLitener != null) {
                viewHolder.galleryImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mOnItemClickLitener.onItemClick(viewHolder.itemView, position);
                    }
                });
            }
        }
    }
    /**
     * Click callback used by GalleryAdapter; addHeaderView supplies the only implementation shown.
     */
    public interface OnItemClickLitener
    {
        void onItemClick(View view, int position);
    }

    /**
     * One category row: title and content are shown, cateid is passed to ListScripturePage, and
     * posObject is the featured item behind the row's picture.
     */
    class ScriptureObject {
        int cateid;
        String title;
        String content;
        PosObject posObject;

        public ScriptureObject(int cateid, String title, String content, PosObject posObject) {
            this.cateid = cateid;
            this.title = title;
            this.content = content;
            this.posObject = posObject;
        }
    }
    /**
     * The featured item of a category, handled in the same way as a GalleryObject when its picture
     * is tapped.
     */
    class PosObject {
        int id;
        int fileid;
        String picurl;
        String name;
        int jingwen_tag;

        public PosObject(int id, int fileid, String picurl, String name, int jingwen_tag) {
            this.id = id;
            this.fileid = fileid;
            this.picurl = picurl;
            this.name = name;
            this.jingwen_tag = jingwen_tag;
        }
    }
    /**
     * ListView adapter for the categories, reusing row views through a tagged ViewHolder.
     */
    class ScriptureAdapter extends  BaseAdapter {

        LayoutInflater inflater;
        List<ScriptureObject> datalist;

        public ScriptureAdapter(LayoutInflater inflater,List<ScriptureObject> datalist) {
            super();
            this.inflater = inflater;
            this.datalist = datalist;
        }
        /**
         * Replaces the list reference and notifies the ListView; onScriptureResult passes the same
         * list it has just refilled.
         */
        public void updateAdapter(List<ScriptureObject> datas){
            this.datalist = datas;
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
            // The position doubles as the item ID, since rows carry no stable key.
            return i;
        }

        /**
         * A reused row keeps its holder in the view tag. The picture and the whole row get
         * separate click listeners: the picture opens the featured item, and the row opens the
         * category list.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView != null) {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            else {
                convertView = inflater.inflate(R.layout.item_fragment_scripture, null);
                viewHolder = new ViewHolder();

                viewHolder.pictureImage = convertView.findViewById(R.id.pictureImage);
                viewHolder.titleText = convertView.findViewById(R.id.titleText);
                viewHolder.contentText = convertView.findViewById(R.id.contentText);
                convertView.setTag(viewHolder);
            }
            final ScriptureObject data = datalist.get(position);
            TCUtils.showSquarepicWithUrl(baseActivity, viewHolder.pictureImage, data.posObject.picurl, R.drawable.image_default_scripture);
            viewHolder.titleText.setText(data.title);
            viewHolder.contentText.setText(data.content);
            viewHolder.pictureImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads datalist again at click time with the position captured at bind time.
                    ScriptureObject topicData = datalist.get(position);

                    setBrowseItemData(topicData.posObject.id);
                    if(topicData.posObject.jingwen_tag == 2) {
                        Intent intent = new Intent(baseActivity, ScriptureArticlePage.class);
                        intent.putExtra("jingwen_id", topicData.posObject.fileid);
                        startActivity(intent);
                    }
                    else if(topicData.posObject.jingwen_tag == 1) {
                        getScripReadData(topicData.posObject.fileid);
                    }
                }
            });
            // The row click logs the title and then opens ListScripturePage for this category's
            // cateid.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.onUmengEvent(getContext(), "scripture_recommend", "title", data.title);
                    Intent intent = new Intent(baseActivity, ListScripturePage.class);
                    intent.putExtra("title", data.title);
                    intent.putExtra("cateid", data.cateid);
                    startActivity(intent);
                }
            });
            return convertView;
        }
        /**
         * Holds the three views found once per inflated row.
         */
        private class ViewHolder
        {
            ImageView pictureImage;
            TextView titleText;
            TextView contentText;
        }
    }
}
