/*
 * Shows a paged, sortable list of audio items in a pull-to-refresh layout, seeded from fragment
 * arguments and then fetched from the server page by page. newInstance packs the category, tag,
 * sort options and an initial audio page into arguments, and initVariables reads them back.
 * initViews wires refresh, load-more and the sort dropdown, and initData either shows the seeded
 * page or starts a refresh. getAudioListData posts a page request, and onAudioResult merges the
 * reply into datalist under syncObject, then updates the adapter and curr_page. Tapping a row
 * turns the whole list into player entries and starts playback at that row.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.os.Bundle;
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

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.ScrollAbleFragment;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.PopWinMenu;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tools.ASDownBean;
import com.tellaro.buddhas.tools.PracticeAudio;
import com.tellaro.buddhas.tools.StatuMenu;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.ScrollableHelper;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentAudioView extends ScrollAbleFragment implements ScrollableHelper.ScrollableContainer {
    Activity baseActivity = null;
    App appDefault = null;
    int widthPixels = 1080;
    LayoutInflater mInflater = null;
    Disposable mDisposable;
    /**
     * PAGE_FROM is the first page number; load_page is the page being requested and curr_page the
     * last page applied, and both start one below PAGE_FROM, meaning no page has been applied yet.
     */
    int PAGE_FROM = 1;
    int load_page = PAGE_FROM-1;
    int curr_page = PAGE_FROM-1;
    int PAGE_SIZE = 10;
    LoadingDialog loadDialog = null;
    /**
     * Lock shared by request setup, result handling and onDestroy, so mDisposable, load_page and
     * curr_page are never changed by two of them at once; created in onCreate.
     */
    Object syncObject;

    private int cateid, tagid;
    TwinklingRefreshLayout refreshLayout = null;
    LinearLayout statuLayout = null;
    TextView statuText = null;
    ImageView statuImage = null;
    ListView listView = null;

    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    /**
     * Sort options from the arguments; the first one is the default selection.
     */
    List<StatuMenu> statulist;
    /**
     * Backing list of the adapter, which holds this same reference, so changes here appear after
     * updateAdapter.
     */
    List<PracticeAudio> datalist = null;
    private ArrayList<PracticeAudio> audiolist;
    AudioAdapter mAdapter = null;
    /**
     * Current sort option; its id is sent as "order" with every page request.
     */
    StatuMenu menuSelected = null;

    //弹出框视图
    PopWinMenu popWinShare = null;

    @Override
    public View getScrollableView() {
        return listView;
    }

    public FragmentAudioView() {

    }

    /**
     * rtype is stored under "cateid" and rid under "tagid"; initVariables reads all four keys
     * back.
     */
    public static FragmentAudioView newInstance(int rtype, int rid, ArrayList<StatuMenu> statuList, ArrayList<PracticeAudio> audioList) {
        Bundle bundle = new Bundle();
        bundle.putInt("cateid", rtype);
        bundle.putInt("tagid", rid);
        bundle.putParcelableArrayList("statulist", statuList);
        bundle.putParcelableArrayList("datalist", audioList);
        FragmentAudioView fragment  = new FragmentAudioView();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // datalist is created here so it exists before initData or a result fills it.
        baseActivity = this.getActivity();
        appDefault = (App) baseActivity.getApplication();
        widthPixels = baseActivity.getResources().getDisplayMetrics().widthPixels;
        mInflater = LayoutInflater.from(baseActivity);
        syncObject = new Object();
        datalist = new ArrayList<PracticeAudio>();
        loadDialog = new LoadingDialog(baseActivity);

    }

    @Override
    public void initVariables(Bundle arguments) {
        // With no arguments, cateid and tagid stay 0 and both lists stay null.
        if (arguments != null) {
            this.cateid = arguments.getInt("cateid");
            this.tagid = arguments.getInt("tagid");
            statulist = arguments.getParcelableArrayList("statulist");
            audiolist = arguments.getParcelableArrayList("datalist");
        }
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_audio_view, null);

        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        statuLayout = rootView.findViewById(R.id.statuLayout);
        statuText = rootView.findViewById(R.id.statuText);
        statuImage = rootView.findViewById(R.id.statuImage);
        listView = rootView.findViewById(R.id.listView);

        networkLayout = rootView.findViewById(R.id.networkLayout);
        networkBttn = rootView.findViewById(R.id.networkBttn);


        // Pull-down requests page PAGE_FROM and replaces the list; load-more requests curr_page +
        // 1 and appends to it.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getAudioListData(true);
            }
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getAudioListData(false);
            }
        });


        //布局头部
        LoadingHView headerView = new LoadingHView(baseActivity);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);

        //布局底部
        LoadingView bottomView = new LoadingView(baseActivity);
        refreshLayout.setBottomView(bottomView);

        // statulist must already be set by initVariables; an empty list leaves menuSelected null
        // and the label unchanged.
        if(statulist.size()>0){
            menuSelected = statulist.get(0);
            statuText .setText(menuSelected.title);
        }

        statuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPopuWindow(statuImage);
            }
        });

        // The retry panel appears only while the list is empty and offline; starting a refresh
        // here goes through onRefresh to getAudioListData(true).
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshLayout.startRefresh();
            }
        });
        return rootView;
    }

    @Override
    protected void initData() {
        // A seeded page is shown without a request; curr_page = PAGE_FROM (1) makes the next
        // load-more request page 2, while an empty seed fetches page 1 through a refresh.
        if (audiolist.size() > 0) {
            datalist.clear();
            datalist.addAll(audiolist);
            if (mAdapter == null) {
                mAdapter = new AudioAdapter(mInflater, datalist);
                listView.setAdapter(mAdapter);
            } else {
                mAdapter.updateAdapter(datalist);
            }
            load_page = 2;
            curr_page = PAGE_FROM;
        } else {
            refreshLayout.startRefresh();
        }
    }

    private void setPopuWindow(View view) {
        // The popup is built once and reused, so its item and focus listeners are attached only on
        // first use.
        if (popWinShare == null) {
            OnItemClickListener listener = new OnItemClickListener();
            popWinShare = new PopWinMenu(baseActivity, statulist, listener);
            //监听窗口的焦点事件，点击窗口外面则取消显示
            popWinShare.getContentView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        popWinShare.dismiss();
                    }
                }
            });
        }
        //设置默认获取焦点
        popWinShare.setFocusable(true);
        //以某个控件的x和y的偏移量位置开始显示窗口
        popWinShare.showAsDropDown(view, 0, 0);
        //如果窗口存在，则更新
        popWinShare.update();
    }

    class OnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
            // index is taken as a position in statulist; choosing an option updates the label and
            // refreshes, reloading page 1 with the new order.
            menuSelected = statulist.get(index);
            statuText.setText(menuSelected.title);
            popWinShare.dismiss();
            refreshLayout.startRefresh();
        }
    }


    private void getAudioListData(boolean isFirst) {
        // Callbacks from the refresh layout can arrive after the fragment is detached, when
        // baseActivity and the views are no longer usable.
        if (!isAdded() || getActivity() == null) {
            return;
        }

        // The offline panel is toggled only while nothing is shown; with data on screen it is left
        // as it is.
        if (datalist.size() <= 0) {
            networkLayout.setVisibility(RegHelper.isNetwork(baseActivity)?View.GONE:View.VISIBLE);
        }
        // Offline, the spinner that triggered this call is closed and no request is sent.
        if (!RegHelper.isNetwork(baseActivity)) {
            if (isFirst) {
                refreshLayout.finishRefreshing();
            } else {
                refreshLayout.finishLoadmore();
            }
            return;
        }

        synchronized (syncObject){
            // The request still in flight is cancelled so that only the newest request delivers a
            // result, e.g. switching sort during a load-more.
            if( mDisposable !=null )
                mDisposable.dispose();

            // Example: with curr_page 3, load-more requests page 4; a refresh always requests page
            // 1.
            load_page = isFirst?PAGE_FROM:(curr_page+1);

            App appData = (App) baseActivity.getApplication();
            UserData mUserData = appData.getUserData();

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", 3);
                jsonObject.put("type_id", tagid);
                jsonObject.put("gid_two", cateid);
                // An empty string stands in when no user is logged in.
                jsonObject.put("userid", (mUserData==null? "" : mUserData.getUserid()));
                jsonObject.put("order", menuSelected.id); //排序方式
                jsonObject.put("page", load_page); //分页
            } catch (Exception e) {e.printStackTrace();}

            // isFirst is captured so the result goes to the matching list update and spinner; both
            // callbacks take the lock before touching shared state.
            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=XiuxingAJ&a=audioList", jsonObject, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int resultCode, String resultMsg, String resultBody) {
                    synchronized (syncObject){
                        onAudioResult(resultCode, resultMsg, resultBody, isFirst);
                    }
                }
                @Override
                public void onHttpFail(int resultCode, String resultMsg) {
                    synchronized (syncObject){
                        onAudioResult(resultCode, resultMsg, null, isFirst);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Disposing under the lock lets a result handler already running finish first.
        synchronized (syncObject) {
            if (mDisposable != null) {
                mDisposable.dispose();
            }
        }
        super.onDestroy();
    }

    private void onAudioResult(int resultCode, String resultMsg, String resultBody, boolean isFirst) {

        // 只处理当前请求页的结果
        if(load_page != PAGE_FROM && load_page!= (curr_page+1)){
            return;
        }
        // Code 0 is success; any parse error, including a null body, turns it into -1 with a
        // network or JSON message chosen by whether the body was null.
        if (resultCode == 0) {
            try {
                JSONObject dataObject = new JSONObject(resultBody);
                JSONArray dataArray = new JSONArray(RegHelper.getJSONArrayText(dataObject, "audioList"));
                List<PracticeAudio> pageList = new ArrayList<PracticeAudio>();
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject audioObject = dataArray.getJSONObject(i);
                    int audioId = RegHelper.getJSONInt(audioObject, "audio_id");
                    String audioName = RegHelper.getJSONString(audioObject, "name");
                    String audioTimes = RegHelper.getJSONString(audioObject, "play_num");
                    String timeStr = RegHelper.getJSONString(audioObject, "time_str");
                    String timeInt = RegHelper.getJSONString(audioObject, "time_int");
                    String createTime = RegHelper.getJSONString(audioObject, "create_time");
                    String readTime = RegHelper.getJSONString(audioObject, "read_time");
                    PracticeAudio mAudio = new PracticeAudio(audioId, audioName, audioTimes, timeStr, timeInt, createTime, readTime);
                    pageList.add(mAudio);
                }
                // A refresh replaces the list while a load-more appends, and the page's item count
                // is passed to finishData.
                if (isFirst) {
                    datalist.clear();
                }
                datalist.addAll(pageList);
                refreshLayout.finishData(dataArray.length());
            } catch (Exception e) {
                e.printStackTrace();
                resultCode = -1;
                resultMsg = getResources().getString((resultBody==null?R.string.network_exception:R.string.json_exception));
            }
        }
        // The spinner is closed on success and failure alike.
        if (isFirst) {
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }
        if (resultCode == 0) {
            if (mAdapter == null) {
                mAdapter = new AudioAdapter(mInflater, datalist);
                listView.setAdapter(mAdapter);
            } else {
                mAdapter.updateAdapter(datalist);
            }
            // curr_page advances only on success, so a failed load-more asks for the same page
            // next time.
            curr_page = load_page;
        } else {
            // Code 2 clears the stored user data before the message is shown.
            if (resultCode == 2) {
                //缓存异常退出
                App appData = (App) baseActivity.getApplication();
                appData.setUserData(null);
            }
            Toast.makeText(baseActivity, resultMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Displays rows from the list reference it holds; updateAdapter swaps that reference and
     * redraws.
     */
    class AudioAdapter extends BaseAdapter {
        LayoutInflater mInflater = null;
        List<PracticeAudio> audioList = null;

        public AudioAdapter(LayoutInflater inflater, List<PracticeAudio> datalist) {
            this.mInflater = inflater;
            this.audioList = datalist;
        }
        public void updateAdapter(List<PracticeAudio> datalist) {
            this.audioList = datalist;
            notifyDataSetChanged();
        }
        public int getCount() {
            return audioList.size();
        }
        public Object getItem(int i) {
            return audioList.get(i);
        }
        public long getItemId(int i) {
            return i;
        }
        /**
         * A recycled row is reused and only a missing one is inflated; the click listener is
         * rebound on every call so it captures this row's item and position.
         */
        public View getView(final int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = mInflater.inflate(R.layout.item_list_audio_view, null);
            }
            TextView nameText = view.findViewById(R.id.nameText);
            TextView numText = view.findViewById(R.id.numText);
            TextView timesText = view.findViewById(R.id.timesText);

            final PracticeAudio data = audioList.get(position);
            nameText.setText(data.name);
            numText.setText(data.play_num);
            timesText.setText(data.time_str);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setSongPlayer(data, position);
                }
            });
            return view;
        }
    }

    /**
     * Entries are built for every item of datalist in order, so index names the tapped item's
     * position in playerList; the item's audio_id is passed as a string next to it.
     */
    private void setSongPlayer(PracticeAudio audio, int index) {
        List<ASDownBean> playerList = new ArrayList<ASDownBean>();
        for (int i=0; i<datalist.size(); i++) {
            PracticeAudio item = datalist.get(i);
            ASDownBean st = new ASDownBean();
            st.file_id = String.valueOf(item.audio_id);
            st.file_name = item.name;
            st.play_num= item.play_num;
            st.time_str = item.time_str;
            st.time_int = item.time_int;
            st.create_time = item.create_time;
            st.read_time = item.read_time;
            playerList.add(st);
        }
        AppUtils.MusicPlayTo(this.getBaseActivity(), playerList, audio.audio_id+"", index, 2);
    }
}
