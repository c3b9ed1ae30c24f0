/*
 * Shows one scrollable tab's list of at most two cards, loaded from the Xiuxing indextop endpoint
 * and filtered by cateid and attribute. initData and the retry button call the layout's
 * startRefresh, and its refresh listener calls getOtherData, which posts the request while holding
 * syncObject. The callbacks take the same lock and parse the response in onOtherResult into
 * datalist, which OtherAdapter displays. The 'lifo' object becomes a type 1 card and the 'foli'
 * object becomes a type 2 card with calendar entries. Tapping a card opens the matching page, and
 * a broadcast carrying the right ids reloads the list.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.ScrollAbleFragment;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.AppUtils;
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

public class FragmentOther extends ScrollAbleFragment {

    BaseBroadcastReceiver mReceiver = null;
    Activity baseActivity = null;
    App appDefault = null;
    /**
     * Placeholder until onCreate reads the real display width.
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

    //数据
    Disposable mDisposable;
    /**
     * Lock shared by request setup and both callbacks, so a response is not handled while a new
     * request replaces mDisposable.
     */
    Object syncObject;
    /**
     * Created once in onCreate and kept as the same list object. onOtherResult clears and refills
     * it, and the adapter holds this same reference.
     */
    List<OtherObject> datalist = null;
    OtherAdapter mAdapter = null;

    private static final String ARG_POSITION = "position";

    private int mPosition;
    /**
     * Sent as the request filters. They are 0 when the fragment is built through newInstance(int),
     * which stores only the position.
     */
    private int cateid;
    private int attribute;

    /**
     * Stores only the position. cateid and attribute then read as 0 in initVariables, because
     * Bundle.getInt returns 0 for an absent key.
     */
    public static Fragment newInstance(int position) {
        FragmentOther f = new FragmentOther();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    /**
     * Stores the two request filters. The position then reads as 0 in initVariables.
     */
    public static FragmentOther newInstance(int cateid, int attribute) {
        Bundle args = new Bundle();
        args.putInt("cateid", cateid);
        args.putInt("attribute", attribute);
        FragmentOther fragment = new FragmentOther();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before views exist. getOtherData depends on syncObject and datalist being non-null
        // by the time any refresh starts.
        super.onCreate(savedInstanceState);
        baseActivity = getActivity();
        appDefault = (App) baseActivity.getApplication();
        widthPixels = baseActivity.getResources().getDisplayMetrics().widthPixels;
        mInflater = LayoutInflater.from(baseActivity);
        syncObject = new Object();
        datalist = new ArrayList<>();
    }

    @Override
    public void initVariables(Bundle bundle) {
        // Reads all three keys whichever factory was used, so any key the bundle lacks becomes 0.
        mPosition = bundle.getInt(ARG_POSITION);
        cateid = bundle.getInt("cateid");
        attribute = bundle.getInt("attribute");
    }

    @Override
    public View getScrollableView() {
        // Exposes the list as this fragment's scrollable view. It is null until initViews has run.
        return listView;
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_other, null);
        refreshLayout = (TwinklingRefreshLayout) view.findViewById(R.id.refreshLayout);
        listView = (ListView) view.findViewById(R.id.listView);
        loadImage = (ImageView) view.findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) view.findViewById(R.id.dataLayout);
        dataText = (TextView) view.findViewById(R.id.dataText);
        networkLayout = (LinearLayout) view.findViewById(R.id.networkLayout);
        networkBttn = (TextView) view.findViewById(R.id.networkBttn);

        //注册广播
        mReceiver = new BaseBroadcastReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(App.MESSAGE_UDERDATA_FRAGMENT_DATA);
        // Registered together with the view and released in onDestroy. onReceive filters the
        // action and ids again.
        baseActivity.registerReceiver(mReceiver, mFilter);

        //刷新监听。
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                // Every refresh fetches the full list again. There is no paging state.
                getOtherData();
            }
        });

        //设置下拉头部和加载底部
        LoadingHView headerView = new LoadingHView(baseActivity);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setFloatRefresh(false);
        //设置底部加载样式
        LoadingView bottomView = new LoadingView(baseActivity);
        refreshLayout.setBottomView(bottomView);
        // Load-more is off, so only pull-down refresh loads data and finishRefreshing is the only
        // end call needed.
        refreshLayout.setEnableLoadmore(false);

        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry uses the same refresh-layout call as the initial load instead of calling
                // getOtherData directly.
                refreshLayout.startRefresh();
            }
        });

        return view;
    }

    @Override
    protected void initData() {
        // The initial load is started through the refresh layout, the same call the retry button
        // makes.
        refreshLayout.startRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the call is wrapped.
        try {
            if (baseActivity != null && mReceiver != null)
                baseActivity.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Drops the handle of the last request. The callbacks also guard on isAdded.
        if (mDisposable != null) mDisposable.dispose();
    }

    private void getOtherData() {
        // Callbacks and broadcasts can arrive after detach, and the views and resources used below
        // need an attached fragment.
        if (!isAdded() || getActivity() == null)
            return;

        // The offline banner changes only while the list is empty, so rows already shown stay
        // visible when connectivity drops.
        if (datalist.size() <= 0)
            networkLayout.setVisibility(RegHelper.isNetwork(baseActivity) ? View.GONE : View.VISIBLE);
        if (!RegHelper.isNetwork(baseActivity)) {
            // Ends the refresh even though no request is made, so the layout is not left
            // refreshing.
            refreshLayout.finishRefreshing();
            return;
        }

        synchronized (syncObject) {
            // Disposes the previous request's handle before starting another, so only the newest
            // request is held.
            if (mDisposable != null) mDisposable.dispose();
            JSONObject object = new JSONObject();
            // JSONObject.put declares the checked JSONException, hence the catch.
            try {
                object.put("cateid", cateid);
                object.put("attribute", attribute);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both callbacks take syncObject, so result handling never overlaps a request being
            // set up.
            mDisposable = HttpRequest.getInstance().executePost(false, "/api.php?c=Xiuxing&a=indextop", object, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(int code, String message, String response) {
                    synchronized (syncObject) {
                        onOtherResult(code, message, response);
                    }
                }

                @Override
                public void onHttpFail(int code, String errorMessage) {
                    synchronized (syncObject) {
                        onOtherResult(code, errorMessage, null);
                    }
                }
            });
        }
    }

    private void onOtherResult(int code, String message, String result) {
        // Same attachment guard as getOtherData, since this runs from a network callback.
        if (!isAdded() || getActivity() == null)
            return;

        // Example: a body holding only "lifo" gives one type 1 row. A body with both keys gives
        // two rows, lifo first. A body that fails to parse sets code -1 and picks the network or
        // JSON error text depending on whether result was null.
        if (code == 0) {
            try {
                // datalist is replaced only after the whole body parses. A body that fails to parse
                // keeps the previous rows.
                JSONObject dataObject = new JSONObject(result);
                List<OtherObject> rows = new ArrayList<>();

                // Each block is gated by getJSONObjectText, so a rejected key simply adds no card.
                if (RegHelper.getJSONObjectText(dataObject, "lifo")) {
                    JSONObject jsonObject = dataObject.getJSONObject("lifo");
                    String big_picurl = RegHelper.getJSONString(jsonObject, "big_picurl");
                    String small_picurl = RegHelper.getJSONString(jsonObject, "small_picurl");
                    String title = RegHelper.getJSONString(jsonObject, "title");
                    String content = RegHelper.getJSONString(jsonObject, "content");
                    List<AcalendarObject> acalendarlist = new ArrayList<>();
                    // Type 1 cards get an empty calendar list, so getView never shows a date row
                    // for them.
                    rows.add(new OtherObject(1, big_picurl, small_picurl, title, content, acalendarlist));
                }

                if (RegHelper.getJSONObjectText(dataObject, "foli")) {
                    JSONObject jsonObject = dataObject.getJSONObject("foli");
                    String big_picurl = RegHelper.getJSONString(jsonObject, "big_picurl");
                    String small_picurl = RegHelper.getJSONString(jsonObject, "small_picurl");
                    String title = RegHelper.getJSONString(jsonObject, "title");
                    String content = RegHelper.getJSONString(jsonObject, "content");
                    // acalendarList is read as text and then parsed, so a value that is not an
                    // array throws and fails the whole response.
                    JSONArray acalendarArray = new JSONArray(RegHelper.getJSONArrayText(jsonObject, "acalendarList"));
                    List<AcalendarObject> acalendarlist = new ArrayList<>();
                    for (int i = 0; i < acalendarArray.length(); i++) {
                        JSONObject acalendarObject = acalendarArray.getJSONObject(i);
                        String festivalDate = RegHelper.getJSONString(acalendarObject, "festivalDate");
                        String festival = RegHelper.getJSONString(acalendarObject, "festival");
                        String buddha = RegHelper.getJSONString(acalendarObject, "buddha");
                        String description = RegHelper.getJSONString(acalendarObject, "description");
                        acalendarlist.add(new AcalendarObject(festivalDate, festival, buddha, description));
                    }
                    rows.add(new OtherObject(2, big_picurl, small_picurl, title, content, acalendarlist));
                }
                datalist.clear();
                // The same list object is refilled, so the reference held by the adapter stays
                // valid.
                datalist.addAll(rows);

            } catch (Exception e) {
                e.printStackTrace();
                code = -1;
                message = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        //下拉或上拉加载结束
        refreshLayout.finishRefreshing();

        // Refreshing has already ended for both outcomes. On success the empty-data view shows
        // when there are zero rows. Code 2 clears the stored user data without a toast, and any
        // other code toasts the message.
        if (code == 0) {
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            // The adapter is created on the first success and only notified afterwards. Both paths
            // pass datalist itself.
            if (mAdapter == null) {
                mAdapter = new OtherAdapter(mInflater, datalist);
                listView.setAdapter(mAdapter);
            } else {
                mAdapter.updateAdapter(datalist);
            }
        } else if (code == 2) {
            ((App) baseActivity.getApplication()).setUserData(null);
        } else Toast.makeText(baseActivity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Binds OtherObject rows to item_fragment_other views, reusing each row's view lookups through
     * a ViewHolder stored in the view's tag.
     */
    class OtherAdapter extends BaseAdapter {

        LayoutInflater inflater = null;
        List<OtherObject> datalist = null;

        public OtherAdapter(LayoutInflater inflater, List<OtherObject> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }

        /**
         * onOtherResult passes the same list object, so the reference does not change and
         * notifyDataSetChanged is what redraws the rows.
         */
        public void updateAdapter(List<OtherObject> datalist) {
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
            // Row ids are positions, which fits a list rebuilt in full on each load.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // A recycled view already carries its holder, so only a new view is inflated and
            // looked up.
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.item_fragment_other, null);
                holder = new ViewHolder();

                holder.imageFrame = (FrameLayout) convertView.findViewById(R.id.imageFrame);
                holder.bigImage = (ImageView) convertView.findViewById(R.id.bigImage);

                holder.contentText = (TextView) convertView.findViewById(R.id.contentText);
                holder.smallImage = (ImageView) convertView.findViewById(R.id.smallImage);
                holder.titleText = (TextView) convertView.findViewById(R.id.titleText);

                holder.timeFrame = (LinearLayout) convertView.findViewById(R.id.timeFrame);
                holder.timeText = (TextView) convertView.findViewById(R.id.timeText);
                holder.msgText = (TextView) convertView.findViewById(R.id.msgText);

                convertView.setTag(holder);
            }

            final OtherObject data = datalist.get(position);

            // Each image shows its own default drawable if the URL does not yield a picture.
            TCUtils.showSquarepicWithUrl(FragmentOther.this.baseActivity, holder.bigImage, data.big_picurl, R.drawable.image_default_other);
            TCUtils.showSquarepicWithUrl(FragmentOther.this.baseActivity, holder.smallImage, data.small_picurl, R.drawable.image_default_audio);

            holder.titleText.setText(data.title);
            holder.contentText.setText(data.content);

            // The date row appears only for type 2 cards with at least one entry, and only the
            // first entry is shown. Example: entries [A, B] show A's festivalDate and then
            // A.buddha followed directly by A.festival.
            holder.timeFrame.setVisibility(data.type == 2 && data.acalendarlist.size() > 0 ? View.VISIBLE : View.GONE);
            // The texts are set whenever entries exist, even while the row is hidden.
            if (data.acalendarlist.size() > 0) {
                AcalendarObject object = data.acalendarlist.get(0);
                holder.timeText.setText(object.festivalDate);
                holder.msgText.setText(object.buddha + object.festival);
            }

            // A new listener on every bind captures this row's data, so a recycled view opens the
            // page for the row it now shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The analytics event is logged before each page starts. Type 1 opens
                    // VenerateBuddhasPage with extra type 1, and type 2 opens
                    // BuddhistCalendarPage.
                    if (data.type == 1) {
                        AppUtils.onUmengEvent(getContext(), "spiritual_other_pious_buddha");
                        Intent intent = new Intent(baseActivity, VenerateBuddhasPage.class);
                        intent.putExtra("type", 1);
                        startActivity(intent);
                    } else if (data.type == 2) {
                        AppUtils.onUmengEvent(getContext(), "spiritual_other_calendar");
                        Intent intent = new Intent(baseActivity, BuddhistCalendarPage.class);
                        startActivity(intent);
                    }
                }
            });

            return convertView;
        }

        /**
         * Holds the view lookups for one inflated row so they are done once per row view.
         */
        private class ViewHolder {
            FrameLayout imageFrame;
            ImageView bigImage;

            TextView contentText;
            ImageView smallImage;
            TextView titleText;

            LinearLayout timeFrame;
            TextView timeText;
            TextView msgText;
        }

    }

    /**
     * One card, type 1 from 'lifo' or type 2 from 'foli'. Its URLs, title and content come from
     * that object's fields.
     */
    class OtherObject {
        int type;
        String big_picurl;
        String small_picurl;

        String title;
        String content;
        List<AcalendarObject> acalendarlist;

        public OtherObject(int type, String big_picurl, String small_picurl, String title, String content, List<AcalendarObject> acalendarlist) {
            this.type = type;
            this.big_picurl = big_picurl;
            this.small_picurl = small_picurl;
            this.title = title;
            this.content = content;
            this.acalendarlist = acalendarlist;
        }

    }

    /**
     * One calendar entry. getView shows its date, buddha and festival, and the description is kept
     * with it.
     */
    class AcalendarObject {
        String festivalDate;
        String festival;
        String buddha;
        String description;

        public AcalendarObject(String festivalDate, String festival, String buddha, String description) {
            this.festivalDate = festivalDate;
            this.festival = festival;
            this.buddha = buddha;
            this.description = description;
        }

    }

    //广播接受者
    class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Reloads only for the matching ids. equals is called on the literals, so missing
            // extras arrive as null and just fail to match.
            if (action.equals(App.MESSAGE_UDERDATA_FRAGMENT_DATA)) {
                String fragmentId = intent.getStringExtra("fragmentId");
                String pageId = intent.getStringExtra("pageId");
                if ("FragmentFourth".equals(fragmentId) && "FourthOther".equals(pageId)) {
                    // Reloads through getOtherData directly rather than through the refresh
                    // layout.
                    getOtherData();
                }
            }
        }
    }

}
