/*
 * Pages a list of LiveInfo items for the given ancthorid from the server into a GridView and lets
 * the user play, select, delete or edit them. A refresh or load-more on the refresh layout calls
 * getLiveListData, which posts a request while holding syncObject; the callback re-enters
 * onLiveResult under the same lock, where the page counters decide whether the reply is still
 * current before it fills datalist and the LiveAdapter. The adapter shares datalist, and the
 * selected flag on each LiveInfo decides whether that cell's operate panel is shown. A receiver
 * registered in onCreate and released in onDestroy patches viewer counts or drops items, and
 * onActivityResult applies edits returned by EditVideoPage.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.ScrollAbleFragment;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.CurrencyDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.LiveInfo;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.utils.ToastUtils;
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

public class AnchorVideoView extends ScrollAbleFragment implements ScrollableHelper.ScrollableContainer {

    /**
     * Set from the fragment arguments; a value of 1 makes each successful list load broadcast the
     * item count.
     */
    int comeType=0;
    /**
     * Also from the arguments; values 4 and 5 change what startLivePlay reports to the App and
     * which click type it passes to the player.
     */
    int startType=0;
    /**
     * Owner id of the listed videos; it is sent with every list request and compared with the
     * logged-in user id to decide whether msgText is shown.
     */
    int ancthorid=0;

    Activity baseActivity=null;
    App appDefault=null;
    AnchorVideoView.BaseBroadcastReceiver mReceiver=null;
    /**
     * Placeholder until onCreate reads the real screen width; grid cell sizes are scaled from it.
     */
    int widthPixels=1080;
    LayoutInflater mInflater=null;

    int PAGE_FROM=1;
    /**
     * Both counters start one below PAGE_FROM (at 0), so the first load-more after nothing loaded
     * would ask for page 1; curr_page only advances when a page is accepted.
     */
    int load_page=PAGE_FROM-1,curr_page=PAGE_FROM-1,PAGE_SIZE=10;
    /**
     * Lock shared by the request setup and its callbacks, so a reply is never applied while a
     * newer request is being built.
     */
    Object syncObject;
    /**
     * Handle of the list request in flight; it is disposed before each new request and in
     * onDestroy, so at most one list reply is expected at a time.
     */
    Disposable mDisposable;

    LoadingDialog loadDialog=null;
    CurrencyDialog currencyDialog=null;

    TwinklingRefreshLayout refreshLayout = null;
    GridView videoGridView=null;
    TextView msgText=null;
    LinearLayout dataLayout=null;
    TextView dataText=null;
    LinearLayout networkLayout=null;
    TextView networkBttn=null;

    List<LiveInfo> datalist = null;
    LiveAdapter mAdapter=null;

    /**
     * Time of the last cover tap, used by startLivePlay to ignore taps that come less than a
     * second apart.
     */
    private long mLastClickTime = 0;

    /**
     * Stores the three values under the same keys that initVariables reads back.
     */
    public static AnchorVideoView newInstance(int comeType,int startType,int ancthorid) {
        Bundle bundle = new Bundle();
        bundle.putInt("comeType", comeType);
        bundle.putInt("startType", startType);
        bundle.putInt("ancthorid", ancthorid);
        AnchorVideoView fragment = new AnchorVideoView();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void initVariables(Bundle bundle) {
        // With no arguments, all three fields keep their default of 0.
        if (bundle != null) {
            comeType = bundle.getInt("comeType");
            startType = bundle.getInt("startType");
            ancthorid = bundle.getInt("ancthorid");
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The fragment must be attached here, because the Activity, the App cast and the receiver
        // registration all depend on it.
        baseActivity = getActivity();
        appDefault = (App) baseActivity.getApplication();
        mReceiver = new AnchorVideoView.BaseBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(App.MESSAGE_UPDATE_LIVE_DATA);
        // This registration is paired with the unregisterReceiver call in onDestroy; without that
        // call the Activity would keep a receiver pointing at a dead fragment.
        baseActivity.registerReceiver(mReceiver, intentFilter);

        widthPixels = baseActivity.getResources().getDisplayMetrics().widthPixels;
        mInflater = LayoutInflater.from(baseActivity);
        syncObject=new Object();
        datalist=new ArrayList<>();
        loadDialog=new LoadingDialog(baseActivity);
        // Both dialogs are built once and reused for every load and delete confirmation.
        currencyDialog=new CurrencyDialog(baseActivity);
    }

    @Override
    public View getScrollableView() {
        // Null until initViews has run.
        return videoGridView;
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_anchorvideo_view, container, false);

        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        videoGridView = rootView.findViewById(R.id.videoGridView);
        msgText = rootView.findViewById(R.id.msgText);
        dataLayout = rootView.findViewById(R.id.dataLayout);
        dataText = rootView.findViewById(R.id.dataText);
        networkLayout = rootView.findViewById(R.id.networkLayout);
        networkBttn = rootView.findViewById(R.id.networkBttn);

        // A refresh reloads from the first page and a load-more asks for the page after curr_page.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getLiveListData(true);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getLiveListData(false);
            }
        });
        LoadingHView loadingHView=new LoadingHView(baseActivity);
        refreshLayout.setHeaderView(loadingHView);
        refreshLayout.setFloatRefresh(false);
        // Pull-to-refresh is turned off for the user, but startRefresh below and the retry button
        // still start loads through the listener.
        refreshLayout.setEnableRefresh(false);
        LoadingView loadingView=new LoadingView(baseActivity);
        refreshLayout.setBottomView(loadingView);

        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry button on the no-network layout simply starts a fresh first-page load.
                refreshLayout.startRefresh();
            }
        });

        // Starts the first load as soon as the views exist.
        refreshLayout.startRefresh();

        return rootView;
    }

    @Override
    protected void initData() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here matches the registration in onCreate, and disposing the request keeps
        // a late reply from touching views after the fragment is gone.
        baseActivity.unregisterReceiver(mReceiver);
        if (mDisposable != null)
            mDisposable.dispose();
    }

    private void getLiveListData(boolean isNew){
        // Skips the load if the fragment has been detached, since the views and Activity are
        // needed below.
        if(isAdded() && getActivity()!=null) {
            // The no-network layout is only toggled while nothing is shown, so a list that is
            // already loaded stays visible when the connection drops.
            if (datalist.size()<=0)
                networkLayout.setVisibility(RegHelper.isNetwork(baseActivity) ? View.GONE : View.VISIBLE);
            if(!RegHelper.isNetwork(baseActivity)) {
                // The animation that started this call must be finished on the offline path, or
                // the header or footer would keep spinning.
                if (isNew) refreshLayout.finishRefreshing();
                else refreshLayout.finishLoadmore();
                return;
            }
            synchronized (syncObject) {
                if (mDisposable != null)
                    mDisposable.dispose();
                // Example: after pages 1 and 2 have been accepted, curr_page is 2, so a load-more
                // asks for page 3 while a refresh asks for page 1.
                load_page = isNew ? PAGE_FROM : curr_page + 1;

                JSONObject jsonObject = new JSONObject();
                UserData userData = appDefault.getUserData();
                boolean isLogin = userData != null;
                try {
                    // A logged-out user sends empty userid and token strings instead of omitting
                    // the keys.
                    jsonObject.put("userid", isLogin ? userData.getUserid() : "");
                    jsonObject.put("token", isLogin ? userData.getToken() : "");
                    jsonObject.put("ancthorid", ancthorid);
                    jsonObject.put("page", load_page);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mDisposable = HttpRequest.getInstance().executePost(false, "/api.php?c=Homepage&a=tapeList", jsonObject, new OnHttpResultListener() {
                    @Override
                    public void onHttpSuccess(int code, String msg, String result) {
                        // The callback takes the same lock as the setup, so load_page cannot
                        // change between the staleness check and the list update.
                        synchronized (syncObject) {
                            onLiveResult(code, msg, result, isNew, userData);
                        }
                    }

                    @Override
                    public void onHttpFail(int code, String msg) {
                        synchronized (syncObject) {
                            // Failures go through the same path with a null result, so a failure
                            // with code 0 would end in the parse-error branch.
                            onLiveResult(code, msg, null, isNew, userData);
                        }
                    }
                });
            }
        }
    }
    private void onLiveResult(int code, String msg, String result, boolean isNew, UserData userData){
        if(isAdded() && getActivity()!=null) {
            // Drops a reply whose page is neither the first page nor the page after curr_page.
            // Example: with curr_page 2, a reply while load_page is 3 passes; if load_page were 5
            // it would be dropped.
            if (load_page != PAGE_FROM && load_page != curr_page + 1) return;
            String errorMsg = msg;
            if (code == 0) {
                try {
                    // A refresh replaces the list, while a load-more appends to it.
                    if (isNew) datalist.clear();
                    // An empty result body on success leaves the list as it is (cleared on a
                    // refresh) without calling finishData.
                    if (!TextUtils.isEmpty(result)) {
                        JSONArray jsonArray = new JSONArray(result);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            datalist.add(new LiveInfo(RegHelper.getJSONInt(jsonObject, "liveid"), RegHelper.getJSONString(jsonObject, "title"),
                                    RegHelper.getJSONInt(jsonObject, "uid"), RegHelper.getJSONString(jsonObject, "username"), RegHelper.getJSONString(jsonObject, "nickname"), RegHelper.getJSONString(jsonObject, "headpic"),
                                    RegHelper.getJSONString(jsonObject, "file_id"), RegHelper.getJSONString(jsonObject, "frontcover"),
                                    RegHelper.getJSONInt(jsonObject, "viewer_count"), RegHelper.getJSONString(jsonObject, "groupid"), RegHelper.getJSONInt(jsonObject, "type"),
                                    "", RegHelper.getJSONString(jsonObject, "play_url"),RegHelper.getJSONString(jsonObject, "create_time"),RegHelper.getJSONString(jsonObject, "gid"),
                                    RegHelper.getJSONInt(jsonObject, "screen_mode")));
                        }
                        // Passes the number of rows on this page to the refresh layout.
                        refreshLayout.finishData(jsonArray.length());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    code = -1;
                    // A null result means the request gave no body, so the network message is
                    // shown; otherwise the body failed to parse and the JSON message is shown.
                    errorMsg = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
                }
            }
            // Always stops the refresh or load-more animation, whether the page succeeded or
            // failed.
            if (isNew) refreshLayout.finishRefreshing();
            else refreshLayout.finishLoadmore();
            if (code == 0) {
                // Only when comeType is 1, the total number of items now held is broadcast to the
                // App.
                if(comeType==1) appDefault.sendAppBroadcast("HOME_ANCHOR_VIDEO_NUM", datalist.size());
                dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
                videoGridView.setVisibility(datalist.size() > 0 ? View.VISIBLE : View.GONE);
                dataText.setText("暂无数据");
                // The message line is shown only when the logged-in user owns these videos and at
                // least one is listed.
                msgText.setVisibility(userData!=null && userData.getUserid()==ancthorid && datalist.size() > 0 ? View.VISIBLE : View.GONE);
                // The adapter is created on the first successful load; later loads only notify it,
                // since it holds the same datalist.
                if (mAdapter == null) {
                    mAdapter = new LiveAdapter(LayoutInflater.from(baseActivity), datalist);
                    videoGridView.setAdapter(mAdapter);
                } else mAdapter.updateAdapter(datalist);
                // The page is recorded only on success, so a failed load-more will retry the same
                // page next time.
                curr_page = load_page;
            } else {
                // Code 2 clears the stored user, so later requests go out as logged out.
                if (code == 2) {
                    App app = (App) baseActivity.getApplication();
                    app.setUserData(null);
                }
                Toast.makeText(baseActivity, errorMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    //设置View的 IntentClick
    private void setItemLayoutLongClick(ImageView image, LiveInfo data){
        // A long press toggles the edit panel only for the owner's own items of type 1; it always
        // consumes the event so no click follows.
        image.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(appDefault.getUserData()!=null && appDefault.getUserData().getUserid()==data.getUid() && data.getType()==1) setItemClick(data);
                return true;
            }
        });
    }
    private void setItemLayoutClick(LiveInfo data, LinearLayout layout){
        // Tapping the open operate panel toggles its selection and so hides it again.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setItemClick(data);
            }
        });
    }
    private void setItemDeleClick(ImageView delImage, ImageView editImage, LiveInfo data){
        delImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currencyDialog.setMessage("是否删除该回放？");
                // Confirming closes the dialog and starts the delete request for this item.
                currencyDialog.setPositiveClick("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setDeleteSelect(data);
                    }
                });
                // Cancelling closes the dialog and toggles the selection, which hides the operate
                // panel.
                currencyDialog.setNegativeClick("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        setItemClick(data);
                    }
                });
                currencyDialog.show();
            }
        });
        editImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(baseActivity, EditVideoPage.class);
                intent.putExtra("file_id", data.getFile_id());
                intent.putExtra("title", data.getName());
                intent.putExtra("frontcover", data.getFrontcover());
                intent.putExtra("playUrl", data.getPlay_url());
                // The result comes back in onActivityResult under EDITOR_VIDEO.
                startActivityForResult(intent, EDITOR_VIDEO);
            }
        });
    }
    private void setItemClick(LiveInfo data){
        // Every entry with the same file_id is toggled, not only the object that was tapped, then
        // the grid is redrawn.
        for (LiveInfo liveInfo : datalist) {
            if (liveInfo.getFile_id().equals(data.getFile_id()))
                liveInfo.setSelected(!liveInfo.isSelected());
        }
        mAdapter.updateAdapter(datalist);
    }

    private void startLivePlay(LiveInfo data){
        if(data==null) return;
        // A tap is accepted on the first ever tap or when more than 1000 ms have passed since the
        // last one. mLastClickTime is updated on every call, so taps that keep coming less than a
        // second apart are all ignored.
        if (0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 1 * 1000L) {
            // Type 0 opens the live player and needs a logged-in user; every other type opens the
            // replay player without that check.
            if(data.getType()==0){
                if(!App.isAppLogin()){
                    ToastUtils.showShort(R.string.app_login_account);
                    return;
                }
                if(startType==4) appDefault.setLiveVideoClose(1);
                if(startType==5) appDefault.setLiveVideoClose(3);
                // Example: startType 5 sets live-video close mode 3 and click type 2; startType 4
                // sets mode 1 and click type 1; other values only pass click type 1.
                int clickType=startType==5?2:1;
                startLivePlayerActivity(data.getLiveid(),data.getFrontcover(),data.getGroupid(),data.getPlay_url(),data.getScreen_mode(), clickType);
            }
            else{
                // Replays use close mode 2 for both startType 4 and 5.
                if(startType==4 || startType==5) appDefault.setLiveVideoClose(2);
                startLiveReplayActivity(data.getLiveid(), data.getFrontcover(),data.getGroupid(),data.getFile_id(),data.getPlay_url(),data.getScreen_mode(), 1);
            }
        }
        mLastClickTime = System.currentTimeMillis();
    }

    private void setDeleteSelect(LiveInfo data){
        // Offline, the delete stops with a toast before the loading dialog is shown, so there is
        // nothing to dismiss.
        if(!RegHelper.isNetwork(baseActivity)){
            getBaseActivity().doToast(R.string.no_network);
            return;
        }
        loadDialog.setLoadingMsg("删除中...");
        loadDialog.show();
        JSONObject jsonObject = new JSONObject();
        UserData userData = appDefault.getUserData();
        boolean isLogin = userData != null;
        try {
            jsonObject.put("userid", isLogin ? userData.getUserid() : "");
            jsonObject.put("token", isLogin ? userData.getToken() : "");
            jsonObject.put("fileid", data.getFile_id());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This request is not stored in mDisposable and does not take syncObject, so it is neither
        // cancelled by a list load nor by onDestroy.
        HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=tapeDelete", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String result) {
                onDeleteResult(code,msg,result,data);
            }
            @Override
            public void onHttpFail(int code, String msg) {
                onDeleteResult(code,msg,null,data);
            }
        });
    }
    private void onDeleteResult(int code, String msg, String result, LiveInfo data){
        // The loading dialog is dismissed first, on success and failure alike.
        loadDialog.dismiss();
        if(code == 0){
            Toast.makeText(baseActivity, msg, Toast.LENGTH_SHORT).show();
            // The item is removed by object, so the entry removed is the same one whose delete
            // button was tapped.
            datalist.remove(data);
            mAdapter.updateAdapter(datalist);
            dataLayout.setVisibility(datalist.size()>0?View.GONE:View.VISIBLE);
            dataText.setText("暂无回放");
        }
        else{
            // Code 2 clears the stored user and opens the login page before the message is shown.
            if(code==2) {
                appDefault.setUserData(null);
                startActivity(new Intent(baseActivity, LoginPage.class));
            }
            Toast.makeText(baseActivity, msg, Toast.LENGTH_SHORT).show();
        }

    }
    private static final int EDITOR_VIDEO=2;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful edit that sets the boolean extra "video" is applied; cancelled edits
        // leave the list untouched.
        if(requestCode==EDITOR_VIDEO && resultCode== Activity.RESULT_OK && data!=null && data.getBooleanExtra("video",false)){
            String file_id = data.getStringExtra("fileid");
            String title = data.getStringExtra("title");
            String frontcover = data.getStringExtra("frontcover");
            for (LiveInfo liveInfo : datalist) {
                if (liveInfo.getFile_id().equals(file_id)) {
                    // Empty title or cover values keep the current ones, so the editor can send
                    // back just the field that changed.
                    if(!TextUtils.isEmpty(title)) liveInfo.setName(title);
                    if(!TextUtils.isEmpty(frontcover)) liveInfo.setFrontcover(frontcover);
                    // Clears selection so the operate panel closes after an edit.
                    liveInfo.setSelected(false);
                }
            }
            mAdapter.updateAdapter(datalist);
        }
    }

    private class LiveAdapter extends BaseAdapter {

        LayoutInflater mInflater=null;
        List<LiveInfo> datalist = null;

        public LiveAdapter(LayoutInflater xmInflater,List<LiveInfo> data){
            this.mInflater=xmInflater;
            this.datalist=data;
        }
        /**
         * The new list replaces the old reference; calls from this file pass the fragment's own
         * datalist.
         */
        public void updateAdapter(List<LiveInfo> data){
            this.datalist=data;
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return datalist.size();
        }
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AnchorVideoView.LiveAdapter.ViewHolder holder = null;
            if(convertView==null){
                // The cell is built only when no recycled view is given; the holder stored in the
                // tag saves repeat lookups.
                convertView=this.mInflater.inflate(R.layout.item_live_anchor_video, null);
                holder=new AnchorVideoView.LiveAdapter.ViewHolder();
                holder.cardView=(CardView) convertView.findViewById(R.id.cardView);
                holder.coverImage=(ImageView) convertView.findViewById(R.id.coverImage);
                holder.liveStatusText=(TextView) convertView.findViewById(R.id.liveStatusText);
                holder.timesText=(TextView) convertView.findViewById(R.id.timesText);
                holder.followTxet=(TextView) convertView.findViewById(R.id.followTxet);
                holder.masterTxet=(TextView) convertView.findViewById(R.id.masterTxet);
                holder.titleText=(TextView) convertView.findViewById(R.id.titleText);
                holder.operateLayout=(LinearLayout) convertView.findViewById(R.id.operateLayout);
                holder.delImage=(ImageView) convertView.findViewById(R.id.delImage);
                holder.editImage=(ImageView) convertView.findViewById(R.id.editImage);

                // The card scales to the screen width with integer math. Example: a
                // 1080-pixel-wide screen gives 335*1080/750 = 482 by 236*1080/750 = 339 pixels.
                holder.cardView.setLayoutParams(new LinearLayout.LayoutParams(335 * widthPixels / 750, 236 * widthPixels / 750));

                convertView.setTag(holder);
            }
            else holder = (AnchorVideoView.LiveAdapter.ViewHolder) convertView.getTag();

            LiveInfo data=datalist.get(position);
            TCUtils.showSquarepicWithUrlFit(baseActivity, holder.coverImage, data.getFrontcover(), R.drawable.tencent_video_base_picture);
            holder.liveStatusText.setText(data.getType()==0?"直播中":"回放");
            holder.titleText.setText(data.getName());
            holder.followTxet.setText(data.getViewer_count()+(data.getType()==0?"人观看":"人已看"));
            holder.timesText.setText(data.getCreate_time());
            // The operate panel follows the item's selected flag, which setItemClick toggles.
            holder.operateLayout.setVisibility(data.isSelected()?View.VISIBLE:View.GONE);

            // Listeners are rebound on each call because recycled views must point at the item now
            // shown at this position.
            holder.coverImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLivePlay(data);
                }
            });
            setItemLayoutLongClick(holder.coverImage,data);
            setItemLayoutClick(data,holder.operateLayout);
            setItemDeleClick(holder.delImage,holder.editImage,data);

            holder.editImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(baseActivity, EditVideoPage.class);
                    intent.putExtra("file_id", data.getFile_id());
                    intent.putExtra("title", data.getName());
                    intent.putExtra("frontcover", data.getFrontcover());
                    intent.putExtra("playUrl", data.getPlay_url());
                    startActivityForResult(intent, EDITOR_VIDEO);
                }
            });

            return convertView;
        }

        public class ViewHolder {
            CardView cardView;
            ImageView coverImage;
            TextView liveStatusText;
            TextView timesText;
            TextView followTxet;
            TextView masterTxet;
            TextView titleText;
            LinearLayout operateLayout;
            ImageView delImage;
            ImageView editImage;
        }
    }

    class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only MESSAGE_UPDATE_LIVE_DATA is registered, so other actions are ignored.
            if(intent.getAction().equals(App.MESSAGE_UPDATE_LIVE_DATA)) {
                int liveid = intent.getIntExtra("liveid", 0);
                int viewer_count = intent.getIntExtra("viewer_count", 0);
                int live_type = intent.getIntExtra("live_type", 0);
                // A liveid of 0, which is also the default when the extra is missing, never
                // matches and skips the update.
                if(liveid!=0 && datalist!=null && datalist.size()>0){
                    // Going from the end lets items be removed without skipping the one that
                    // slides into the removed slot.
                    for (int i = datalist.size()-1; i >=0 ; i--) {
                        LiveInfo liveInfo=datalist.get(i);
                        if(liveid==liveInfo.getLiveid()){
                            // A live_type of 1 removes the item, while any other value updates its
                            // viewer count.
                            if(live_type==1) datalist.remove(liveInfo);
                            else liveInfo.setViewer_count(viewer_count);
                        }
                    }
                    mAdapter.updateAdapter(datalist);
                }
            }
        }
    }
}
