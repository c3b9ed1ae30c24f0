/*
 * Shows a pageable list of scriptures for one category and tag in a chosen sort order, and opens a
 * tapped item either as an article page or as a text file in a reader page. Pull-to-refresh and
 * load-more both go through getScriptureListData, which posts a page request and hands the reply
 * to onScriptureListResult under a shared lock. load_page and curr_page track which page was asked
 * for and which was last applied. Tapping a text item checks storage permission and fetches its
 * details, then either opens a stored local copy or starts a download whose completion broadcast
 * opens the reader. The receiver is registered in onCreate and removed in onDestroy, where any
 * pending list request is also disposed.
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
import android.widget.AdapterView;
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
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.PopWinMenu;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.ASBookHelper;
import com.tellaro.buddhas.tools.ASDBHelper;
import com.tellaro.buddhas.tools.ASDownBean;
import com.tellaro.buddhas.tools.ASDownState;
import com.tellaro.buddhas.tools.ASDownManager;
import com.tellaro.buddhas.tools.PracticeScripture;
import com.tellaro.buddhas.tools.StatuMenu;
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

public class FragmentScriptureView extends ScrollAbleFragment {
    Activity baseActivity = null;
    App appDefault = null;
    /**
     * Placeholder width only; onCreate overwrites it with the real screen width before any view is
     * built.
     */
    int widthPixels = 1080;
    LayoutInflater mInflater = null;
    private PermissionListener mListener;

    int PAGE_FROM = 1;
    /**
     * Both counters start one below PAGE_FROM, meaning no page is loaded yet, so the first
     * load-more asks for curr_page+1 = PAGE_FROM.
     */
    int load_page = PAGE_FROM-1;    // 将要加载的页码
    int curr_page = PAGE_FROM-1;    // 已经记载的页码
    int PAGE_SIZE = 10;    // 每次加载的数据量
    /**
     * Guards mDisposable and the page counters, because a new request may be started while an
     * earlier reply is still being applied.
     */
    Object syncObject;      // 同步锁对象

    Disposable mDisposable;
    LoadingDialog loadDialog = null;
    ASDownManager asdownManager = null;
    BaseBroadcastReceiver mReceiver = null;

    TwinklingRefreshLayout refreshLayout = null;    // 下拉刷新组件
    LinearLayout statuLayout = null;
    TextView statuText = null;
    ImageView statuImage = null;
    ListView listView = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    List<PracticeScripture> datalist = null;
    ScriptureAdapter mAdapter = null;
    StatuMenu menuSelected = null;      // 当前选中排序
    PopWinMenu popWinShare = null;      // 排序弹窗

    private int cateid;
    private int tagid;
    List<StatuMenu> statulist;
    private ArrayList<PracticeScripture> scripturelist;

    /**
     * Packs the filter ids, the sort menu entries and an optional preloaded list into the
     * arguments bundle; initVariables reads them back under the same keys, and the scripture list
     * travels under "datalist".
     */
    public static FragmentScriptureView newInstance(int cateid, int tagid, ArrayList<StatuMenu> statuList, ArrayList<PracticeScripture> scripturelist){
        Bundle bundle=new Bundle();
        bundle.putInt("cateid", cateid);
        bundle.putInt("tagid", tagid);
        bundle.putParcelableArrayList("statulist", statuList);
        bundle.putParcelableArrayList("datalist", scripturelist);

        FragmentScriptureView fragment = new FragmentScriptureView();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        baseActivity = this.getActivity();
        appDefault = (App) baseActivity.getApplication();
        widthPixels = baseActivity.getResources().getDisplayMetrics().widthPixels;
        mInflater = LayoutInflater.from(baseActivity);
        syncObject = new Object();
        datalist = new ArrayList<>();
        loadDialog = new LoadingDialog(baseActivity);
        // The "books" download manager is shared with the reader flow: onScripReadResult hands it
        // new beans, and its progress comes back through the ASDOWN_ITEM_UPDATE broadcast.
        asdownManager = ASDownManager.getInstance(baseActivity, "books");

        mReceiver = new BaseBroadcastReceiver();
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("ASDOWN_ITEM_UPDATE");
        // Registered as not exported, so only broadcasts from inside the app reach it; onDestroy
        // unregisters it on the same activity.
        ContextCompat.registerReceiver(baseActivity, mReceiver, mIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void initVariables(Bundle bundle) {
        // With no bundle the fields keep their defaults, ids 0 and null lists.
        if (bundle != null) {
            cateid = bundle.getInt("cateid");
            tagid = bundle.getInt("tagid");
            statulist = bundle.getParcelableArrayList("statulist");
            scripturelist = bundle.getParcelableArrayList("datalist");
        }
    }

    @Override
    public View getScrollableView() {
        return listView;
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_scripture_view, root, false);

        refreshLayout = (TwinklingRefreshLayout) view.findViewById(R.id.refreshLayout);
        statuLayout = (LinearLayout) view.findViewById(R.id.statuLayout);
        statuText = (TextView) view.findViewById(R.id.statuText);
        statuImage = (ImageView) view.findViewById(R.id.statuImage);
        listView = (ListView) view.findViewById(R.id.listView);
        networkLayout = (LinearLayout) view.findViewById(R.id.networkLayout);
        networkBttn = (TextView) view.findViewById(R.id.networkBttn);

        // 上封下推刷新插件
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getScriptureListData(true);
            }

@Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getScriptureListData(false);
            }
        });
        LoadingHView headerView = new LoadingHView(baseActivity);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);   // 设置包含效果
        LoadingView bottomView = new LoadingView(baseActivity);
        refreshLayout.setBottomView(bottomView);

        // 初始化排序值
        if (statulist.size() > 0) {
            menuSelected = statulist.get(0);
            statuText.setText(menuSelected.title);
        }

        statuLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setPopuWindow(statuImage);
            }
        });

        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting the refresh animation fires onRefresh, so this retry button reloads the
                // first page.
                refreshLayout.startRefresh();
            }
        });

        return view;
    }

    @Override
    protected void initData() {
        // A list passed in through the arguments is shown at once and counted as page PAGE_FROM
        // already loaded, so the next load-more asks for page 2; with no such list the first page
        // is fetched.
        if (scripturelist != null && scripturelist.size() > 0) {
            datalist.clear();
            datalist.addAll(scripturelist);
            if (mAdapter == null) {
                mAdapter = new ScriptureAdapter(mInflater, datalist);
                listView.setAdapter(mAdapter);
            } else
                mAdapter.updateAdapter(datalist);
            load_page = PAGE_FROM;
            curr_page = PAGE_FROM;
        } else
            refreshLayout.startRefresh();
    }

    // 初始化排序菜单
    private void setPopuWindow(View view) {
        // The popup is built once and reused, so the sort entries are fixed from that first tap
        // on.
        if (popWinShare == null) {
            //自定义的单击事件
            OnItemClickListener listener = new OnItemClickListener();
            //创建PopupWindow对象
            popWinShare = new PopWinMenu(baseActivity, statulist, listener);

            //失去焦点时关闭PopupWindow
            View contentView = popWinShare.getContentView();
            contentView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus)
                        popWinShare.dismiss();
                }
            });
        }
        // Making the popup focusable lets it receive focus, so the focus listener above can
        // dismiss it when focus is lost.
        popWinShare.setFocusable(true);
        popWinShare.showAsDropDown(view, 0, 0);
        popWinShare.update();
    }

    private void getScriptureListData(boolean isRefresh) {
        // The network notice is only managed while the list is empty; once items are shown they
        // stay visible even when the network drops.
        if (datalist.size() <= 0)       // 无数据时显示网络异常布局
            networkLayout.setVisibility(RegHelper.isNetwork(baseActivity) ? View.GONE : View.VISIBLE);
        // Without a network no request is sent, but the matching animation is still finished so
        // the header or footer does not keep spinning.
        if (!RegHelper.isNetwork(baseActivity)) {
            if (isRefresh)
                refreshLayout.finishRefreshing();
            else
                refreshLayout.finishLoadmore();
            return;
        }

        synchronized (syncObject) {
            // Disposing the previous request means only the latest one delivers a reply, so a
            // pull-to-refresh cancels a pending load-more and the reverse.
            if (mDisposable != null)
                mDisposable.dispose();

            // Example: with curr_page 3, load-more asks for page 4, while refresh always asks for
            // PAGE_FROM.
            load_page = isRefresh ? PAGE_FROM : curr_page+1;

            App appDefault = (App) baseActivity.getApplication();
            UserData userData = appDefault.getUserData();
            // 网络请求参数
            JSONObject requestJson = new JSONObject();
            try {
                // The type is fixed at 3; tagid and cateid select the list and an empty userid is
                // sent when nobody is signed in.
                requestJson.put("type", 3);
                requestJson.put("type_id", tagid);
                requestJson.put("gid_two", cateid);
                requestJson.put("userid", userData == null ? "" : userData.getUserid());
                requestJson.put("order", menuSelected.id);
                requestJson.put("page", load_page);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=XiuxingAJ&a=jingwenList", requestJson, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int code, String message, String result) {
                    synchronized (syncObject) {
                        // The reply is applied under the same lock that guards starting a request,
                        // so counters and the list are not changed while a new request is being
                        // set up.
                        onScriptureListResult(code, message, result, isRefresh);
                    }
                }

                @Override
                public void onHttpFail(int code, String message) {
                    synchronized (syncObject) {
                        onScriptureListResult(code, message, null, isRefresh);
                    }
                }
            });
        }
    }

    /**
     * Turns one page reply into list items, finishes the animation, and commits load_page to
     * curr_page only on success, so a failed load-more repeats the same page next time.
     */
    private void onScriptureListResult(int code, String message, String result, boolean isRefresh) {
        // Only a reply for the first page or for the page right after curr_page is applied.
        // Example: curr_page 2 and load_page 3 is accepted; anything else is dropped without
        // finishing the animation or showing a message.
        if (load_page != PAGE_FROM && load_page != curr_page+1)
            return;

        int status = code;
        String msg = message;
        if (code == 0) {
            try {
                JSONObject json = new JSONObject(result);
                // The old items are cleared only after the outer JSON parsed, so a reply that is
                // not JSON leaves the current list in place.
                if (isRefresh)
                    datalist.clear();

                // The helper returns the array text, which is parsed again here; an item that
                // fails to parse throws, leaving the items added before it in the list.
                JSONArray jingwenArray = new JSONArray(RegHelper.getJSONArrayText(json, "jingwenList"));
                int length = jingwenArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject item = jingwenArray.getJSONObject(i);

                    int jingwen_id = RegHelper.getJSONInt(item, "jingwen_id");
                    String jingwen_name = RegHelper.getJSONString(item, "jingwen_name");
                    String picurl = RegHelper.getJSONString(item, "picurl");
                    String play_num = RegHelper.getJSONString(item, "play_num");        // 播放次数
                    String create_time = RegHelper.getJSONString(item, "create_time");  // 上传时间
                    String read_time = RegHelper.getJSONString(item, "read_time");      // 研读时间
                    int jingwen_tag = RegHelper.getJSONInt(item, "jingwen_tag");
                    String introduction = RegHelper.getJSONString(item, "introduction");
                    String author = RegHelper.getJSONString(item, "author");

                    PracticeScripture scrlisten = new PracticeScripture(jingwen_id, jingwen_name, picurl,
                            play_num, create_time, read_time, jingwen_tag, introduction, author);

                    datalist.add(scrlisten);
                }

                // The number of items in this page is handed to the refresh layout.
                refreshLayout.finishData(length);   // 是否还有更多数据
            } catch (Exception e) {
                e.printStackTrace();
                status = -1;
                // A null result means the request failed, so the network message is shown; a
                // result that could not be parsed gets the JSON message instead.
                msg = result == null ?
                        getResources().getString(R.string.network_exception) : getResources().getString(R.string.json_exception);
                // The list may already be cleared or partly filled at this point, so the view is
                // told to redraw from the changed data.
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
            }
        }

        // The animation is finished on every path, success or failure, so the gesture never stays
        // open.
        if (isRefresh) {
            refreshLayout.finishRefreshing();
        } else
            refreshLayout.finishLoadmore();

        if (status == 0) {
            // The adapter keeps a reference to datalist itself, so updateAdapter here mainly
            // triggers a redraw of the items just added.
            if (mAdapter == null) {
                mAdapter = new ScriptureAdapter(mInflater, datalist);
                listView.setAdapter(mAdapter);
            } else
                mAdapter.updateAdapter(datalist);
            curr_page = load_page;
        } else {
            // Code 2 means the login has expired: the stored user is cleared, but no login page
            // is opened here.
            if (code == 2)        // 退出登录状态
                ((App) baseActivity.getApplication()).setUserData(null);
            Toast.makeText(baseActivity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    private long mLastClickTime = 0;

    /**
     * 获取经文阅读数据
     */
    public void getScripReadData(PracticeScripture data) {
        if (!RegHelper.isNetwork(baseActivity)) {
            Toast.makeText(baseActivity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        //防止重复请求
        if (0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 3000) {
            //主动请求权限
            String[] permission = new String[]{
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
            requestRuntimePermission(permission, new PermissionListener() {
                @Override
                public void onGranted() {
                    // The loading dialog stays up until onScripReadResult dismisses it, which
                    // happens on both success and failure.
                    loadDialog.show();

                    UserData userData = appDefault.getUserData();
                    // 网络请求参数
                    JSONObject requestJson = new JSONObject();
                    try {
                        requestJson.put("userid", userData == null ? "" : userData.getUserid());
                        requestJson.put("jingwen_id", data.jingwen_id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    HttpRequest.getInstance().executePost(true,"/api.php?c=XiuxingAJ&a=getJingwen",
                            requestJson, new OnHttpResultListener() {
                                public void onHttpSuccess(int code, String message, String result) {
                                    onScripReadResult(code, message, result);
                                }

                                @Override
                                public void onHttpFail(int code, String message) {
                                    onScripReadResult(code, message, null);
                                }
                            });
                }

                @Override
                public void onDenied(List<String> deniedPermission) {
                    // On denial only a hint is shown; no request is sent and the dialog is never
                    // opened.
                    Toast.makeText(baseActivity, "请打开读写权限", Toast.LENGTH_SHORT).show();
                }
            });
        }
        mLastClickTime = System.currentTimeMillis();
    }

    /**
     * 返回经文阅读数据
     */
    public void onScripReadResult(int code, String message, String result) {
        // The dialog is dismissed before the attachment check, so it closes even when the fragment
        // has been detached meanwhile.
        loadDialog.dismiss();
        if (!isAdded() || getActivity() == null)
            return;

        int status = code;
        String msg = message;
        // Defaults leave empty strings and is_collect 0 when parsing fails or the reply reports an
        // error code.
        String jingwen_id = "", jingwen_url = "", jingwen_name = "";
        String picurl = "";                 // 经文封面
        int is_collect = 0;                 // 收藏状态
        String author = "";                 // 作者
        String introduction = "";           // 作品简介
        String create_time = "";            // 创建时间
        if (code == 0) {
            try {
                JSONObject json = new JSONObject(result);

                jingwen_id = RegHelper.getJSONString(json, "jingwen_id");
                String people_name = RegHelper.getJSONString(json, "people_name");
                String people_picurl = RegHelper.getJSONString(json, "people_picurl");
                jingwen_name = RegHelper.getJSONString(json, "jingwen_name");
                jingwen_url = RegHelper.getJSONString(json, "jingwen_url");
                create_time = RegHelper.getJSONString(json, "create_time");
                is_collect = RegHelper.getJSONInt(json, "is_collect");
                author = RegHelper.getJSONString(json, "author");
                introduction = RegHelper.getJSONString(json, "introduction");
                picurl = RegHelper.getJSONString(json, "picurl");
            } catch (Exception e) {
                e.printStackTrace();
                status = -1;
                msg = result == null ?
                        getResources().getString(R.string.network_exception) : getResources().getString(R.string.json_exception);
            }
        }

        if (status == 0) {
            // The type is taken from the last four characters of the URL. Example: ".../book.txt"
            // gives ".txt", while a URL shorter than four characters gives "" and is rejected.
            String extname = jingwen_url.length() >= 4 ? jingwen_url.substring(jingwen_url.length() - 4) : "";
            // 经文只支持txt文本格式
            if (extname.equals(".txt") || extname.equals(".TXT")) {
                // Local books are searched by file_id; when several match, the last one in the
                // list is used.
                List<ASDownBean> datalist = ASDBHelper.getInstance().getAllBookLocal();
                ASDownBean downBean = null;
                for (ASDownBean bean : datalist) {
                    if (bean.file_id.equals(jingwen_id))
                        downBean = bean;
                }

                // A book not stored yet is described with file_type 2 and downloadState -1 and
                // handed to the download manager; the reader opens later, when the receiver sees
                // it reach STATE_DOWNLOADED.
                if (downBean == null) {
                    downBean = new ASDownBean();
                    downBean.file_id = jingwen_id;
                    downBean.file_type = 2;
                    downBean.file_name = jingwen_name;
                    downBean.extname = "txt";
                    downBean.file_size = 0;
                    downBean.file_format_size = "";
                    downBean.file_cover = picurl;
                    downBean.file_url = jingwen_url;
                    downBean.file_anchor = author;
                    downBean.file_introduction = introduction;
                    downBean.file_date = create_time;
                    downBean.downloadState = -1;
                    downBean.is_collect = is_collect;
                    asdownManager.down(downBean);
                } else {
                    // A stored copy opens straight away, with only the collect flag refreshed from
                    // the server.
                    downBean.is_collect = is_collect;
                    setScriptureRead(downBean);
                }
            } else
                getBaseActivity().doToast("文件格式解析错误");
        } else {
            // Code 2 means the login has expired: the stored user is cleared and the login page
            // is opened.
            if (code == 2) {   // 退出登录状态
                appDefault.setUserData(null);
                Intent intentLogin = new Intent(baseActivity, LoginPage.class);
                startActivity(intentLogin);
            }
            Toast.makeText(baseActivity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mReceiver != null) {
            // Undoes the registration made in onCreate on the same activity.
            baseActivity.unregisterReceiver(mReceiver);
        }
        // Drops any pending list request so its reply does not reach the fragment after it is
        // destroyed.
        if (mDisposable != null)
            mDisposable.dispose();
    }

    //继承自己的广播接受器
    class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //下载完成时打开阅读页，下载出错时提示

            if(intent.getAction().equals("ASDOWN_ITEM_UPDATE")){
                ASDownBean downBean = (ASDownBean)intent.getSerializableExtra("ITEM_BEAN");

                switch (downBean.downloadState) {
                    case ASDownState.STATE_DOWNLOADED:
                        // Only scripture downloads, file_type 2, open the reader; other finished
                        // downloads are passed over.
                        if (downBean.file_type == 2)
                            setScriptureRead(downBean);
                        break;
                    case ASDownState.STATE_ERROR:
                        Toast.makeText(baseActivity, "下载错误", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }

    /**
     * Opens the reader page with the bean as the "book" extra; the text encoding is detected once
     * and stored on the bean when it is missing.
     */
    private void setScriptureRead(ASDownBean downBean) {
        if (downBean.book_encoding == null || TextUtils.isEmpty(downBean.book_encoding))
            downBean.book_encoding = ASBookHelper.getEncoding(downBean);

        Intent intentRead = new Intent(baseActivity, DetailsScriptureReadPage.class);
        intentRead.putExtra("book", downBean);
        startActivity(intentRead);
    }

    /**
     * 申请运行权限
     */
    public void requestRuntimePermission(String[] permissions, PermissionListener listener) {
        mListener = listener;
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(baseActivity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }

        if (!permissionList.isEmpty()) {
            // Request code 1 is the one onRequestPermissionsResult checks before calling the
            // stored listener.
            requestPermissions(permissionList.toArray(
                    new String[permissionList.size()]), 1);
        } else {
            mListener.onGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // An empty result array, as when the request is cancelled, calls neither onGranted nor
            // onDenied.
            if (grantResults.length > 0) {
                List<String> deniedPermissions = new ArrayList<>();
                // grantResults and permissions are read side by side by index, so each denied
                // result is matched with its permission name.
                for (int i = 0; i < grantResults.length; i++) {
                    int grantResult = grantResults[i];
                    String permission = permissions[i];
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        deniedPermissions.add(permission);
                    }
                }
                if (deniedPermissions.isEmpty()) {
                    if (mListener != null)
                        mListener.onGranted();
                } else {
                    if (mListener != null)
                        mListener.onDenied(deniedPermissions);
                }
            }
        }
    }

    // 经文列表适配器
    class ScriptureAdapter extends BaseAdapter {
        LayoutInflater mInflater;

        List<PracticeScripture> scriptureList;

        public ScriptureAdapter(LayoutInflater inflater, List<PracticeScripture> list) {
            mInflater = inflater;
            scriptureList = list;
        }

        public void updateAdapter(List<PracticeScripture> list) {
            scriptureList = list;

            notifyDataSetChanged();
        }

        public int getCount() {
            return scriptureList.size();
        }

        public Object getItem(int position) {
            return scriptureList.get(position);
        }

        /**
         * The position doubles as the id, since items are only looked up by position.
         */
        public long getItemId(int position) {
            return position;
        }

@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, but their child views are looked up again on every bind.
            if (convertView == null)
                convertView = mInflater.inflate(R.layout.item_list_scripture_view, null);

            ImageView pictureImage = (ImageView) convertView.findViewById(R.id.pictureImage);
            TextView titleText = (TextView) convertView.findViewById(R.id.titleText);
            TextView contentText = (TextView) convertView.findViewById(R.id.contentText);
            TextView contextText = (TextView) convertView.findViewById(R.id.contextText);

            PracticeScripture data = scriptureList.get(position);

            // 封面初始化
            TCUtils.showSquarepicWithUrl(baseActivity, pictureImage, data.picurl, R.drawable.image_default_scripture);

            titleText.setText(data.jingwen_name);
            contentText.setText(data.introduction);
            contextText.setText(data.author);

            // The click handler captures the row's item, so each bind installs a new handler for
            // the current item.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tag 2 opens the article page by id, tag 1 goes through the permission and
                    // download flow, and any other tag does nothing on tap.
                    if (data.jingwen_tag == 2) {    // 文章
                        Intent nextPage = new Intent(baseActivity, ScriptureArticlePage.class);
                        nextPage.putExtra("jingwen_id", data.jingwen_id);
                        startActivity(nextPage);
                    } else if (data.jingwen_tag == 1) {     // 经文
                        getScripReadData(data);
                    }
                }
            });

            return convertView;
        }
    }

    // 排序菜单Item的监听事件
    class OnItemClickListener implements AdapterView.OnItemClickListener {

        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            menuSelected = statulist.get(position);
            statuText.setText(menuSelected.title);

            popWinShare.dismiss();
            // Starting the refresh fires onRefresh, which reloads from the first page with the new
            // order id.
            refreshLayout.startRefresh();
        }
    }
}
