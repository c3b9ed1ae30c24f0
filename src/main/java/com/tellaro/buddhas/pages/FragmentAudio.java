/*
 * Shows one category's audio page. It posts cateid and attribute to the indextop endpoint, fills a
 * horizontal gallery header from "big_banner" and list rows from "category", and lets a tap either
 * start playback through AppUtils.MusicPlayTo or open ListAudioPage. Every load runs the same way:
 * something starts the refresh layout, its listener calls getAudioData(true), and the HTTP
 * callback hands off to onAudioResult, which runs under syncObject and updates both adapters. The
 * two data lists are created once in onCreate and cleared and refilled in place, so the adapters
 * that hold the same list instances see each reload. A broadcast with matching fragment and page
 * ids also triggers a reload.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.ScrollAbleFragment;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.ASDownBean;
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

public class FragmentAudio extends ScrollAbleFragment {

    /**
     * Registered in initViews and unregistered in onDestroy.
     */
    BaseBroadcastReceiver mReceiver = null;
    Activity baseActivity = null;
    App appDefault = null;
    private static final String ARG_POSITION = "position";
    private int mPosition;
    private int cateid;
    private int attribute;
    /**
     * Stays 1080 only until onCreate reads the real display width; GalleryAdapter sizes its items
     * from this value.
     */
    int widthPixels = 1080;

    LayoutInflater mInflater = null;
    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    /**
     * Never reassigned after onCreate. onAudioResult clears and refills this instance, so
     * AudioAdapter, which holds the same reference, reflects each reload.
     */
    List <AudioObject> datalist = null;
    AudioAdapter mAdapter = null;
    GalleryAdapter galleryAdapter;

    /**
     * Tracks the indextop request that is in flight. It is disposed before a new one is issued and
     * again in onDestroy; setBrowseItemData requests are not tracked here.
     */
    Disposable mDisposable;
    /**
     * Lock shared by the code that issues a request and the callbacks that handle its result, so
     * swapping mDisposable and rebuilding the lists never overlap.
     */
    Object syncObject;
    LoadingDialog loadDialog = null;

    /**
     * Inflated once by addHeaderView, so the ListView gets a single header no matter how many
     * refreshes succeed.
     */
    View headerView = null;
    RecyclerGallery recyclerGallery = null;
    LinearLayout headerLayout = null;
    List <GalleryObject> gallerylist = null;

    /**
     * Sets only "position"; initVariables then reads cateid and attribute as 0, because
     * Bundle.getInt returns 0 for a missing key.
     */
    public static Fragment newInstance(int position) {
        FragmentAudio pageFragment = new FragmentAudio();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_POSITION, position);
        pageFragment.setArguments(bundle);
        return pageFragment;
    }

    /**
     * Factory for category pages; "position" is absent and reads back as 0.
     */
    public static FragmentAudio newInstance(int cateid, int attribute) {
        Bundle bundle = new Bundle();
        bundle.putInt("cateid", cateid);
        bundle.putInt("attribute", attribute);
        FragmentAudio pageFragment = new FragmentAudio();
        pageFragment.setArguments(bundle);
        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseActivity = getActivity();
        appDefault = (App) baseActivity.getApplication();
        widthPixels = baseActivity.getResources().getDisplayMetrics().widthPixels;
        mInflater = LayoutInflater.from(baseActivity);
        loadDialog = new LoadingDialog(baseActivity);
        syncObject = new Object();
        gallerylist = new ArrayList<>();
        datalist = new ArrayList<>();
    }

    @Override
    public void initVariables(Bundle bundle) {
        mPosition = bundle.getInt(ARG_POSITION);
        cateid = bundle.getInt("cateid");
        attribute = bundle.getInt("attribute");
    }

    @Override
    public View getScrollableView() {
        return listView;
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_audio, null);

        // The view fields are assigned here and used by getAudioData and onAudioResult, so a load
        // must not run before this method has finished.
        refreshLayout = (TwinklingRefreshLayout)contentView.findViewById(R.id.refreshLayout);
        listView = (ListView)contentView.findViewById(R.id.listView);
        loadImage = (ImageView)contentView.findViewById(R.id.loadImage);
        dataLayout = (LinearLayout)contentView.findViewById(R.id.dataLayout);
        dataText = (TextView)contentView.findViewById(R.id.dataText);
        networkLayout = (LinearLayout)contentView.findViewById(R.id.networkLayout);
        networkBttn = contentView.findViewById(R.id.networkBttn);

        mReceiver = new BaseBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.MESSAGE_UDERDATA_FRAGMENT_DATA);
        baseActivity.registerReceiver(mReceiver, filter);

        // Every load path (initData, the retry button and the broadcast) ends up here through
        // startRefresh or a direct call, always with isrefresh true.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                getAudioData(true);
            }

        });
        LoadingHView headerView = new LoadingHView(baseActivity);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);

        LoadingView loadingView = new LoadingView(baseActivity);
        refreshLayout.setBottomView(loadingView);
        // Load-more is switched off, so only pull-to-refresh asks for data.
        refreshLayout.setEnableLoadmore(false);

        // Retrying reuses the refresh path rather than calling getAudioData directly, so the
        // header animation plays and finishRefreshing has something to close.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshLayout.startRefresh();
            }

        });
        return contentView;
    }

    @Override
    protected void initData() {
        refreshLayout.startRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch keeps teardown going so the disposal below still runs.
        try {
            if(baseActivity != null && mReceiver != null)
                baseActivity.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }

    /**
     * The header view is created and attached only on the first call. Every call installs a new
     * LayoutManager and a new GalleryAdapter over the given list, and hides the header when that
     * list is empty.
     */
    private void addHeaderView(final List <GalleryObject> gallerylist) {
        if(headerView == null) {
            headerView = mInflater.inflate(R.layout.header_fragment_audio, null);

            headerLayout = (LinearLayout)headerView.findViewById(R.id.headerLayout);
            recyclerGallery = (RecyclerGallery)headerView.findViewById(R.id.recyclerGallery);

            listView.addHeaderView(headerView);
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(baseActivity);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerGallery.setLayoutManager(linearLayoutManager);

        headerLayout.setVisibility((gallerylist.size() <= 0) ? View.GONE : View.VISIBLE);
        galleryAdapter = new GalleryAdapter(mInflater, gallerylist);
        recyclerGallery.setAdapter(galleryAdapter);

        // The listener is set right after setAdapter, before the adapter binds any item, so
        // onBindViewHolder sees it.
        galleryAdapter.setOnItemClickLitener(new OnItemClickLitener() {
            @Override
            public void onItemClick(View view, int position) {
                // Reports the view of the tapped banner, then builds a queue from every banner in
                // list order, so index "position" in the queue is the tapped item. The queue, the
                // tapped file id as text, that index and a final 2 go to MusicPlayTo.
                GalleryObject object = gallerylist.get(position);
                setBrowseItemData(object.id);
                AppUtils.onUmengEvent(getContext(), "audio_frequency_recommend", "title", object.name);

                List<ASDownBean> data_list = new ArrayList<>();
                for (int i = 0; i < gallerylist.size(); i++) {
                    GalleryObject gallery = gallerylist.get(i);
                    ASDownBean item = new ASDownBean();
                    item.file_id = String.valueOf(gallery.fileid);
                    item.file_name = gallery.name;
                    data_list.add(item);
                }
                AppUtils.MusicPlayTo(baseActivity, data_list, object.fileid + "", position, 2);
            }

        });
    }

    /**
     * Gives up when the fragment is detached, because the views and resources used below belong to
     * it.
     */
    private void getAudioData(final boolean isrefresh) {
        if(!isAdded() || getActivity() == null) {
            return;
        }

        // The no-network panel is only toggled while nothing has loaded yet, so an offline refresh
        // after a successful load keeps the old rows and shows no panel.
        if(datalist.size() <= 0) {
            networkLayout.setVisibility(RegHelper.isNetwork(baseActivity) ? View.GONE : View.VISIBLE);
        }

        // When offline, the spinner is stopped and no request is made; the lists stay as they
        // were.
        if(!RegHelper.isNetwork(baseActivity)) {
            if(isrefresh)
                refreshLayout.finishRefreshing();
            else
                refreshLayout.finishLoadmore();
            return;
        }

        // Disposes the earlier request before issuing a new one, so only the newest request is
        // kept in mDisposable.
        synchronized (syncObject) {
            if (mDisposable != null) {
                mDisposable.dispose();
            }

            JSONObject postjson = new JSONObject();
            try {
                postjson.put("cateid", cateid);
                postjson.put("attribute", attribute);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Both callbacks take syncObject before touching the lists. A failure passes a null
            // result, which onAudioResult uses to pick the network-error message.
            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=Xiuxing&a=indextop", postjson, new OnHttpResultListener(){
                @Override
                public void onHttpSuccess(int resultcode, String message, String result) {
                    synchronized (syncObject) {
                        onAudioResult(resultcode, message, result, isrefresh);
                    }
                }

                @Override
                public void onHttpFail(int resultcode, String message) {
                    synchronized (syncObject) {
                        onAudioResult(resultcode, message, null, isrefresh);
                    }
                }
            });
        }
    }

    /**
     * Parses only when resultcode is 0 and the body is non-empty. A code of 0 with an empty body
     * leaves the lists unchanged and still re-renders them. Both lists are cleared before parsing,
     * so an exception part-way leaves only the entries parsed so far; the catch tells both
     * adapters about this and turns the call into an error: resultcode -1, with network_exception
     * when result is null and json_exception otherwise.
     */
    private void onAudioResult(int resultcode, String message, String result, boolean isrefresh) {
        if(!isAdded() || getActivity() == null) {
            return;
        }

        try {
            if (resultcode == 0 && !TextUtils.isEmpty(result)) {
                JSONObject jSONObject = new JSONObject(result);

                gallerylist.clear();
                datalist.clear();

                // Each banner supplies the id sent by setBrowseItemData, the file id used for
                // playback, and the caption and picture shown in the gallery.
                JSONArray jsonArrayPB = new JSONArray(RegHelper.getJSONArrayText(jSONObject, "big_banner"));
                for (int i = 0; i < jsonArrayPB.length(); i++) {
                    JSONObject object = jsonArrayPB.getJSONObject(i);

                    int id = RegHelper.getJSONInt(object, "id");
                    int fileid = RegHelper.getJSONInt(object, "fileid");
                    String name = RegHelper.getJSONString(object, "name");
                    String picurl = RegHelper.getJSONString(object, "picurl");
                    GalleryObject newsObj = new GalleryObject(id, fileid, name, picurl);
                    gallerylist.add(newsObj);
                }

                JSONArray categoryObj = new JSONArray(RegHelper.getJSONArrayText(jSONObject, "category"));
                for (int i = 0; i < categoryObj.length(); i++) {
                    JSONObject catObj = categoryObj.getJSONObject(i);
                    int cateid = RegHelper.getJSONInt(catObj, "cateid");
                    String title = RegHelper.getJSONString(catObj, "title");
                    String content = RegHelper.getJSONString(catObj, "content");

                    // org.json's getJSONObject throws when "postion" is missing. One category
                    // without it sends the whole response to the catch: it is reported as
                    // json_exception, and only the entries parsed before it remain.
                    JSONObject object = catObj.getJSONObject("postion");
                    int id = RegHelper.getJSONInt(object, "id");
                    int fileid = RegHelper.getJSONInt(object, "fileid");
                    String picurl = RegHelper.getJSONString(object, "picurl");
                    String name = RegHelper.getJSONString(object, "name");
                    PosObject posObject = new PosObject(id, fileid, picurl, name);

                    AudioObject object1 = new AudioObject(cateid, title, content, posObject);
                    datalist.add(object1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(mAdapter != null)
                mAdapter.notifyDataSetChanged();
            if(galleryAdapter != null)
                galleryAdapter.notifyDataSetChanged();
            resultcode = -1;
            message = getResources().getString((result == null) ? R.string.network_exception : R.string.json_exception);
        }

        // Runs whatever the outcome, so the spinner always stops once the fragment is still
        // attached.
        if(isrefresh)
            refreshLayout.finishRefreshing();
        else
            refreshLayout.finishLoadmore();

        if(resultcode == 0) {
            // The empty-state panel appears only when both lists are empty. With 0 banners and 3
            // categories it stays hidden, and the gallery header hides itself instead.
            dataLayout.setVisibility((datalist.size() <= 0 && gallerylist.size() <= 0) ? View.VISIBLE : View.GONE);

            if(isrefresh) {
                addHeaderView(gallerylist);
            }

            // The first success creates the adapter and binds it to the list. Later calls pass the
            // same list instance, so updateAdapter in effect only calls notifyDataSetChanged.
            if(mAdapter == null) {
                mAdapter = new AudioAdapter(mInflater, datalist);
                listView.setAdapter(mAdapter);
            } else {
                mAdapter.updateAdapter(datalist);
            }
        } else if(resultcode == 2) {
            ((App) baseActivity.getApplication()).setUserData(null);
        } else {
            // Any other code, including the -1 set in the catch, shows the message as a short
            // toast.
            Toast.makeText(baseActivity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends a one-off positionView post for a banner id and ignores both callbacks. It is skipped
     * when offline, and since its Disposable is not kept, onDestroy does not cancel it.
     */
    public void setBrowseItemData(int id){

        if(!RegHelper.isNetwork(baseActivity))
            return;

        JSONObject postjson = new JSONObject();
        try {
            postjson.put("id", id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(true, "/api.php?c=Xiuxing&a=positionView", postjson, new OnHttpResultListener(){
            @Override
            public void onHttpSuccess(int resultcode, String message, String result) {

            }

            @Override
            public void onHttpFail(int resultcode, String message) {

            }

        });
    }

    /**
     * One row per category: its own title and content, with the picture of its "postion" entry.
     */
    class AudioAdapter extends BaseAdapter {
        LayoutInflater inflater;
        List <AudioObject> datalist;

        public AudioAdapter(LayoutInflater inflater, List <AudioObject> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }

        public void updateAdapter(List <AudioObject> datalist) {
            this.datalist = datalist;
            this.notifyDataSetChanged();
        }

        public int getCount() {
            return datalist.size();
        }

        public Object getItem(int position) {
            return datalist.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the ViewHolder stored in the recycled view's tag, so the child views are looked
         * up only when a row is inflated.
         */
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view != null) {
                holder = (ViewHolder) view.getTag();
            } else {
                view = inflater.inflate(R.layout.item_fragment_audio, null);
                holder = new ViewHolder();

                holder.pictureImage = (ImageView) view.findViewById(R.id.pictureImage);
                holder.titleText= (TextView) view.findViewById(R.id.titleText);
                holder.contentText = (TextView) view.findViewById(R.id.contentText);

                view.setTag(holder);
            }

            final AudioObject data = datalist.get(position);
            // The row picture comes from the category's position entry, with the audio placeholder
            // as the default.
            TCUtils.showSquarepicWithUrl(baseActivity, holder.pictureImage, data.posObject.picurl, R.drawable.image_default_audio);
            holder.titleText.setText(data.title);
            holder.contentText.setText(data.content);

            // Builds a queue of file ids only, with no names, one per category in list order, so
            // "position" indexes the tapped row's file.
            holder.pictureImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<ASDownBean> data_list = new ArrayList<>();
                    for (int i = 0; i < datalist.size(); i++) {
                        AudioObject data = datalist.get(i);
                        ASDownBean item = new ASDownBean();
                        item.file_id = String.valueOf(data.posObject.fileid);
                        data_list.add(item);
                    }
                    AppUtils.MusicPlayTo(baseActivity, data_list, data.posObject.fileid + "", position, 2);
                }

            });

            // Tapping a row outside its picture opens ListAudioPage for that category, with an
            // empty fileid extra.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppUtils.onUmengEvent(getContext(), "spiritual_audio_frequency", "title", data.title);

                    Intent intent = new Intent(baseActivity, ListAudioPage.class);
                    intent.putExtra("cateid", data.cateid);
                    intent.putExtra("title", data.title);
                    intent.putExtra("fileid", "");
                    startActivity(intent);
                }
            });
            return view;
        }

        private class ViewHolder {
            ImageView pictureImage;
            TextView titleText;
            TextView contentText;
        }
    }

    /**
     * Horizontal gallery of banner entries inside the list header. It reads the list it was given,
     * so refills of gallerylist show up after notifyDataSetChanged.
     */
    class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {
        LayoutInflater inflater;
        List<GalleryObject> datalist;
        private OnItemClickLitener mOnItemClickLitener;

        public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
            this.mOnItemClickLitener = mOnItemClickLitener;
        }

        public GalleryAdapter(LayoutInflater inflater, List <GalleryObject> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }

        public int getItemCount() {
            return datalist.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_gallery_audio, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);

            viewHolder.lineView = (View) view.findViewById(R.id.lineView);
            viewHolder.itemFrame = (FrameLayout) view.findViewById(R.id.itemFrame);
            viewHolder.galleryImage = (ImageView) view.findViewById(R.id.galleryImage);
            viewHolder.titleText = (TextView) view.findViewById(R.id.titleText);

            // Each item frame is a square of widthPixels*168/750 pixels. On a 1080-pixel screen
            // that is 181440/750, which integer division makes 241.
            LinearLayout.LayoutParams paramsL = new LinearLayout.LayoutParams(widthPixels * 168 / 750, widthPixels * 168 / 750);
            viewHolder.itemFrame.setLayoutParams(paramsL);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
            GalleryObject object = datalist.get(position);
            // The divider is shown only before the first item, and rebinding resets it for
            // recycled holders.
            viewHolder.lineView.setVisibility((position == 0) ? View.VISIBLE : View.GONE);
            TCUtils.showCirclepicWithUrl(baseActivity, viewHolder.galleryImage, object.picurl, R.drawable.image_default_audio);
            viewHolder.titleText.setText(object.name);

            // The listener goes on the image, not the whole item, and is attached only if it was
            // set before this holder was bound.
            if (mOnItemClickLitener != null) {
                viewHolder.galleryImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the holder's root view together with the position that was
                        // captured when the holder was bound.
                        mOnItemClickLitener.onItemClick(viewHolder.itemView, position);
                    }
                });
            }
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            public ViewHolder(View view) {
                super(view);
            }

            View lineView;
            FrameLayout itemFrame;
            ImageView galleryImage;
            TextView titleText;
        }
    }

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }

    /**
     * One category row; posObject holds the entry whose picture and file id the row uses.
     */
    class AudioObject {
        int cateid;
        String title;
        String content;
        PosObject posObject;

        public AudioObject(int cateid, String title, String content, PosObject posObject) {
            this.cateid = cateid;
            this.title = title;
            this.content = content;
            this.posObject = posObject;
        }
    }

    class PosObject {
        int id;
        int fileid;
        String picurl;
        String name;

        public PosObject(int id, int fileid, String picurl, String name) {
            this.id = id;
            this.fileid = fileid;
            this.picurl = picurl;
            this.name = name;
        }
    }

    /**
     * One banner entry, used both for display and for building the playback queue.
     */
    class GalleryObject {
        int id;
        int fileid;
        String name;
        String picurl;

        public GalleryObject(int id, int fileid, String name, String picurl) {
            this.id = id;
            this.fileid = fileid;
            this.name = name;
            this.picurl = picurl;
        }
    }

    /**
     * Reloads only when both the fragmentId and the pageId extras match; any other broadcast with
     * this action is ignored.
     */
    class BaseBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(App.MESSAGE_UDERDATA_FRAGMENT_DATA)) {
                String fragmentId = intent.getStringExtra("fragmentId");
                String pageId = intent.getStringExtra("pageId");

                if("FragmentFourth".equals(fragmentId)
                && "FourthAudio".equals(pageId)) {
                    getAudioData(true);
                }
            }
        }
    }
}
