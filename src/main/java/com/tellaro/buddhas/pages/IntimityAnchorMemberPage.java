/*
 * Shows a paged, pull-to-refresh list of users tied to the user whose id arrives in the
 * "serverUserId" extra; the "intimityType" extra picks the title and row style, and type 1 also
 * adds a header and per-row add buttons. Each refresh or load-more goes through getConcern, whose
 * HTTP callback hands the JSON to onConcernResult; that method fills datalist and feeds
 * IntimityAdapter. Adding value is a chain: a row button calls getIntimityAmount, its result opens
 * IntimityAddDialog, the dialog's listener calls setIntimityData, and onIntimityResult patches the
 * shared list and available total locally. A server result code of 2 clears the stored user data
 * and opens LoginPage.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.IntimityAddDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.ConvertUtil;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.AutoTextView;
import com.tellaro.buddhas.widget.HeadPortraitView;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntimityAnchorMemberPage extends BaseActivity {

    /**
     * Request codes for startActivityForResult; onActivityResult compares against these to decide
     * whether to reload the list.
     */
    private final static int REQUEST_LOGIN = 1;
    private final static int REQUEST_BACK_FRESH = 2;

    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;
    IntimityAdapter mAdapter = null;
    List<IntimityObject> datalist = null;
    LoadingDialog loadDialog = null;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;
    IntimityAddDialog intimityDialog = null;

    /**
     * Page numbers start at PAGE_FROM (1); load_page and curr_page start at 0, so a load-more
     * before any successful refresh asks for page 0 + 1 = 1.
     */
    int PAGE_FROM = 1;
    int load_page = PAGE_FROM - 1;
    int curr_page = PAGE_FROM - 1;
    int intimityType = 0;
    int serverUserId = 0;
    int startType = 0;

    /**
     * 列表头部视图.
     */
    View headerView = null;
    /**
     * Stays null until addHeaderView runs, which only happens for type 1, so setHasIntimity does
     * nothing on type 2 pages.
     */
    TextView intimityText = null;
    /**
     * 可用亲近值.
     */
    int qinjinzhi = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intimity_anchor_member_page);

        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        datalist = new ArrayList<IntimityObject>();
        loadDialog = new LoadingDialog(this);
        intimityDialog = new IntimityAddDialog(this);
        // All three extras default to 0 when absent; a missing intimityType falls into the non-2
        // branches, which pick the "亲近法师" title but neither type-1 nor type-2 row behaviour.
        intimityType = getIntent().getIntExtra("intimityType", 0);
        serverUserId = getIntent().getIntExtra("serverUserId", 0);
        startType = getIntent().getIntExtra("startType", 0);
        findViewById(R.id.appBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns RESULT_OK before finishing, matching onKeyDown, so a caller waiting on a
                // result sees the same outcome for either back action.
                setResult(RESULT_OK);
                finish();
            }
        });
        ((TextView)findViewById(R.id.appTitle)).setText(intimityType == 2 ? "亲近弟子" : "亲近法师");
        refreshLayout = (TwinklingRefreshLayout)findViewById(R.id.refreshLayout);
        listView = (ListView)findViewById(R.id.listView);
        loadImage = (ImageView)findViewById(R.id.loadImage);
        dataLayout = (LinearLayout)findViewById(R.id.dataLayout);
        dataText = (TextView)findViewById(R.id.dataText);
        networkLayout = (LinearLayout)findViewById(R.id.networkLayout);
        networkBttn = (TextView)findViewById(R.id.networkBttn);
        // The retry button on the offline panel restarts the same pull-to-refresh path instead of
        // calling getConcern directly, so the header indicator is shown too.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshLayout.startRefresh();
            }
        });
        LoadingHView headerLoadingView = new LoadingHView(this);
        refreshLayout.setHeaderView(headerLoadingView);
        refreshLayout.setFloatRefresh(false);
        refreshLayout.startRefresh();
        LoadingView bottomLoadingView = new LoadingView(this);
        refreshLayout.setBottomView(bottomLoadingView);
        // Pull-down always reloads from page PAGE_FROM and replaces the list; pull-up appends the
        // page after curr_page.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter(){
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getConcern(true);
            }
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                getConcern(false);
            }
        });
        // The dialog reports its amount as a string; it is converted to int by ConvertUtil before
        // the add request is sent for that row's id.
        intimityDialog.setOnAddIntimityListener(new IntimityAddDialog.OnAddIntimityListener() {
            @Override
            public void onIntimityListener(int id, String amount) {
                setIntimityData(id, ConvertUtil.convertToInt(amount, 0));
            }
        });
    }

    /**
     * Inflates and attaches the header only once, because ListView would otherwise stack a new
     * header on every successful load; the text is still refreshed each time.
     */
    private void addHeaderView() {
        if(headerView == null) {
            headerView = LayoutInflater.from(this).inflate(R.layout.header_anchor_member_view, null);
            intimityText = (TextView)headerView.findViewById(R.id.intimityText);
            listView.addHeaderView(headerView);
        }
        setHasIntimity();
    }

    /**
     * 设置可用亲近值.
     */
    private void setHasIntimity() {
        if(intimityText != null) {
            intimityText.setText("可用亲近值" + qinjinzhi);
        }
    }

    //==============================================================================================
    /**
     * 获取亲近列表数据.
     * @param refresh 刷新.
     */
    private void getConcern(final boolean refresh) {
        // The offline panel is shown whenever there is no network, even if the list already holds
        // data.
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if(!RegHelper.isNetwork(this)) {
            // The pending refresh or load-more must be closed here, or the layout keeps its
            // loading indicator because no HTTP callback will arrive.
            if(refresh) {
                refreshLayout.finishRefreshing();
            } else {
                refreshLayout.finishLoadmore();
            }
            return;
        }
        final String path = "/api.php?c=Homepage&a=qinjinList";
        JSONObject mJson = new JSONObject();
        // Chooses the page to request and stores it in the shared field that onConcernResult reads
        // back. Example: after page 2 has loaded, curr_page is 2, so load-more requests 3 while
        // refresh requests 1.
        load_page = refresh ? PAGE_FROM : (curr_page + 1);
        try {
            mJson.put("userid", serverUserId);
            mJson.put("type", intimityType);
            mJson.put("page", load_page);
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Success and failure both go to onConcernResult, so one method owns finishing the
        // indicator and updating the UI; failure passes null data.
        HttpRequest.getInstance().executePost(false, path, mJson, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int result, String resultInfo, String result_data) {
                onConcernResult(result, resultInfo, result_data, refresh);
            }
            @Override
            public void onHttpFail(int result, String resultInfo) {
                onConcernResult(result, resultInfo, null, refresh);
            }
        });
    }
    /**
     * 获取亲近列表结果.
     * @param refresh 刷新.
     */
    private void onConcernResult(int result, String resultInfo, String result_data, boolean refresh) {
        // Drops the response unless the shared load_page still equals PAGE_FROM or curr_page + 1,
        // so a reply is ignored when curr_page has moved since the page number was chosen; the
        // indicator is then not finished by this call.
        if(load_page != PAGE_FROM && load_page != (curr_page + 1)) {
            return;
        }
        if(result == 0) {
            try {
                // Only a refresh empties the list; load-more appends to the existing rows.
                if(refresh) {
                    datalist.clear();
                }
                if(!TextUtils.isEmpty(result_data)) {
                    JSONObject mJson = new JSONObject(result_data);
                    // The available total is replaced by the server's value on every page,
                    // including load-more pages.
                    qinjinzhi = RegHelper.getJSONInt(mJson, "qinjinzhi");
                    JSONArray mArray = new JSONArray(RegHelper.getJSONArrayText(mJson, "qinjinList"));
                    for(int i = 0; i < mArray.length(); i ++) {
                        JSONObject mInfo = mArray.getJSONObject(i);
                        String username = RegHelper.getJSONString(mInfo, "username");
                        String nickname = RegHelper.getJSONString(mInfo, "nickname");
                        int usertype = RegHelper.getJSONInt(mInfo, "usertype");
                        String picUrl = RegHelper.getJSONString(mInfo, "picurl");
                        int userid = RegHelper.getJSONInt(mInfo, "id");
                        int amount = RegHelper.getJSONInt(mInfo, "amount");
                        int avatarLight = RegHelper.getJSONInt(mInfo, "avatarLight");
                        String guanchan_number = RegHelper.getJSONString(mInfo, "guanchan_number");
                        // Each row copies the page's intimityType so the adapter can style rows
                        // without reading the activity field.
                        IntimityObject mObject = new IntimityObject(
                                userid,
                                username,
                                nickname,
                                usertype,
                                picUrl,
                                amount,
                                guanchan_number,
                                intimityType,
                                avatarLight
                        );
                        datalist.add(mObject);
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
                result = -1;
                resultInfo = getResources().getString(result_data == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        if(refresh) {
            refreshLayout.finishRefreshing();
        } else {
            refreshLayout.finishLoadmore();
        }
        if(result == 0) {
            // The empty-state panel appears only after a successful load that left the list empty;
            // its text names the same category as the title.
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText("暂无" + (intimityType == 2 ? "亲近弟子" : "亲近法师"));
            // Only type 1 pages get the header showing the available total.
            if(intimityType == 1) {
                addHeaderView();
            }
            // The adapter is created on the first successful load and kept afterwards; it holds
            // the same datalist object, so later updates just trigger a redraw.
            if(mAdapter == null) {
                mAdapter = new IntimityAdapter(LayoutInflater.from(this), datalist);
                listView.setAdapter(mAdapter);
            } else {
                mAdapter.updateListData(datalist);
            }
            // The page counter advances only on success, so a failed load-more retries the same
            // page next time.
            curr_page = load_page;
        } else {
            // Code 2 opens LoginPage for a result with REQUEST_LOGIN, so onActivityResult can
            // reload the list after a successful login.
            if(result == 2) {
                ((App)getApplication()).setUserData(null);
                startActivityForResult(new Intent(this, LoginPage.class), REQUEST_LOGIN);
            }
            doToast(resultInfo);
        }
    }
    //==============================================================================================
    /**
     * 获取亲近值.
     * @param id
     */
    private void getIntimityAmount(final int id) {
        // Offline, the request is skipped and a toast shown; the loading dialog is not opened.
        if(!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.show();
        final String path = "/api.php?c=Homepage&a=qinjinzhi";
        JSONObject mJson = new JSONObject();
        // With no stored user, empty strings are sent for userid and token rather than omitting
        // the keys.
        UserData mUser = ((App)getApplication()).getUserData();
        try {
            mJson.put("userid", mUser == null ? "" : mUser.getUserid());
            mJson.put("token", mUser == null ? "" : mUser.getToken());
        } catch(Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, path, mJson, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int result, String resultInfo, String result_data) {
                onIntimityGetResult(result, resultInfo, result_data, id);
            }
            @Override
            public void onHttpFail(int result, String resultInfo) {
                onIntimityGetResult(result, resultInfo, null, id);
            }
        });
    }
    /**
     * 获取亲近值返回.
     * @param result
     * @param resultInfo
     * @param result_data
     * @param id
     */
    private void onIntimityGetResult(int result, String resultInfo, String result_data, int id) {
        // The loading dialog opened in getIntimityAmount is closed first, whatever the outcome.
        loadDialog.dismiss();
        // Stays 0 if the response carries no data, so the dialog still opens with 0 available.
        int intimityZhi = 0;
        if(result == 0) {
            try {
                if(!TextUtils.isEmpty(result_data)) {
                    JSONObject mJson = new JSONObject(result_data);
                    intimityZhi = RegHelper.getJSONInt(mJson, "qinjinzhi");
                }
            } catch(Exception e) {
                e.printStackTrace();
                result = -1;
                resultInfo = getResources().getString(result_data == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        // The dialog is opened only after the server's current total is known, and is given the
        // target row's id so its listener can pass it to setIntimityData.
        if(result == 0) {
            intimityDialog.setAddIntimityData(id, intimityZhi);
            intimityDialog.show();
        } else {
            // Unlike the list request, this login page is started without a result code, so no
            // automatic reload follows the login.
            if(result == 2) {
                ((App)getApplication()).setUserData(null);
                startActivity(new Intent(this, LoginPage.class));
            }
            doToast(resultInfo);
        }
    }
    //-----------------------------------------------------
    /**
     * 设置亲近值.
     * @param id       法师ID.
     * @param intimity 亲近值.
     */
    private void setIntimityData(final int id, final int intimity) {
        if(!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.show();
        final String path = "/api.php?c=Homepage&a=qinjinzhiAdd";
        JSONObject mJson = new JSONObject();
        UserData mUser = ((App)getApplication()).getUserData();
        try {
            mJson.put("userid", mUser == null ? "" : mUser.getUserid());
            mJson.put("token", mUser == null ? "" : mUser.getToken());
            // The target row's user id is sent as anchorid, together with the amount chosen in the
            // dialog.
            mJson.put("anchorid", id);
            mJson.put("amount", intimity);
        } catch(Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, path, mJson, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int result, String resultInfo, String result_data) {
                onIntimityResult(result, resultInfo, result_data, id, intimity);
            }
            @Override
            public void onHttpFail(int result, String resultInfo) {
                onIntimityResult(result, resultInfo, null, id, intimity);
            }
        });
    }
    /**
     * 更新亲近值.
     * @param result      返回.
     * @param resultInfo  信息.
     * @param result_data 数据.
     * @param id          ID.
     */
    private void onIntimityResult(int result, String resultInfo, String result_data, final int id, int intimity) {
        loadDialog.dismiss();
        if(result == 0) {
            try {
                if(!TextUtils.isEmpty(result_data)) {
                    JSONObject mJson = new JSONObject(result_data);
                    RegHelper.getJSONInt(mJson, "status");
                }
            } catch(Exception e) {
                e.printStackTrace();
                result = -1;
                resultInfo = getResources().getString(result_data == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        if(result == 0) {
            doToast(resultInfo);
            // do add anchor data.
            for(IntimityObject mAnchor : datalist) {
                if (mAnchor.id == id) {
                    mAnchor.amount += intimity;
                }
            }
            qinjinzhi -= intimity;
            setHasIntimity();
            if(mAdapter != null) {
                // datalist is the list the adapter already holds, so this mainly forces the rows
                // to redraw with the new amounts.
                mAdapter.updateListData(datalist);
            }
        } else {
            if(result == 2) {
                ((App)getApplication()).setUserData(null);
                startActivity(new Intent(this, LoginPage.class));
            }
            doToast(resultInfo);
        }
    }
    /**
     * 返回.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a LoginPage result the list reloads only if RESULT_OK came back with the "login"
        // extra set to true.
        if(requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            if(data != null && data.getBooleanExtra("login", false)) {
                refreshLayout.startRefresh();
            }
        }
        // Raised when a profile page opened from a row returns RESULT_OK; the list reloads from
        // page 1.
        if(requestCode == REQUEST_BACK_FRESH && resultCode == RESULT_OK) {
            refreshLayout.startRefresh();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so the activity can set RESULT_OK before finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //==============================================================================================
    private class IntimityAdapter extends BaseAdapter {
        /**
         * Shadows the activity's datalist field; after updateListData the adapter reads only this
         * reference.
         */
        LayoutInflater inflater = null;
        List<IntimityObject> datalist = null;
        public IntimityAdapter(LayoutInflater inflater, List<IntimityObject> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }
        public void updateListData(List<IntimityObject> data) {
            this.datalist = data;
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return datalist == null ? 0 : datalist.size();
        }
        @Override
        public Object getItem(int i) {
            // Index i is a data index; positions shifted by the ListView header are not handled
            // here.
            return datalist.get(i);
        }
        @Override
        public long getItemId(int i) {
            // Uses the position as the id, so ids are not stable when rows are inserted or
            // removed.
            return i;
        }
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // Standard ViewHolder reuse: the child views are looked up once per inflated row and
            // kept in the view's tag for recycled rows.
            ViewHolder holder = null;
            if(view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.item_intimity_anchor, null);
                holder.rankText = (AutoTextView)view.findViewById(R.id.rankText);
                holder.line1View = view.findViewById(R.id.line1View);
                holder.line2View = view.findViewById(R.id.line2View);
                holder.headPortraitView = (HeadPortraitView)view.findViewById(R.id.headPortraitView);
                holder.nameText = (TextView)view.findViewById(R.id.nameText);
                holder.guanchanNumText = (TextView)view.findViewById(R.id.guanchanNumText);
                holder.qinjinText = (TextView)view.findViewById(R.id.qinjinText);
                holder.addIntimityText = (TextView)view.findViewById(R.id.addIntimityText);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            final IntimityObject mData = datalist.get(i);
            // Type 2 rows show the rank number and line2View; other rows show line1View instead.
            holder.rankText.setVisibility(mData.intimityType == 2 ? View.VISIBLE : View.GONE);
            holder.line2View.setVisibility(mData.intimityType == 2 ? View.VISIBLE : View.GONE);
            holder.line1View.setVisibility(mData.intimityType == 2 ? View.GONE : View.VISIBLE);
            if(mData.intimityType == 2) {
                // Rank is the 1-based position padded to two digits below ten. Example: i = 0
                // gives "01", i = 8 gives "09", i = 9 gives "10".
                holder.rankText.setText(i < 9 ? ("0" + (i + 1)) : ((i + 1) + ""));
            }
            holder.headPortraitView.setBackdropShow(false);
            // The avatar cover is shown only when the server's avatarLight flag is 1.
            holder.headPortraitView.setImageCover(mData.avatarLight == 1);
            TCUtils.showCirclepicWithUrl(
                    IntimityAnchorMemberPage.this.getApplication(),
                    holder.headPortraitView.userImage,
                    mData.picurl,
                    R.drawable.head_photo_default
            );
            holder.nameText.setText(mData.nickname);
            holder.guanchanNumText.setText("观禅号：" + mData.guanchan_number);
            holder.qinjinText.setText("亲近值：" + mData.amount);
            // The add button is visible only on type 1 rows; the listener is still attached to
            // hidden buttons.
            holder.addIntimityText.setVisibility(mData.intimityType == 1 ? View.VISIBLE : View.GONE);
            // The listener is reset on every bind because recycled rows may now show a different
            // user.
            holder.addIntimityText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getIntimityAmount(mData.id);
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mData.intimityType == 1) {
                        // Tapping the user this page was opened for closes the page instead of
                        // opening a second copy of that profile.
                        if(mData.id == serverUserId) {
                            finish();
                        } else {
                            Intent mIntent = new Intent(IntimityAnchorMemberPage.this, HomeAnchorPage.class);
                            mIntent.putExtra("serverUserId", mData.id);
                            mIntent.putExtra("startType", startType);
                            // Opened with REQUEST_BACK_FRESH so the list reloads when that page
                            // returns RESULT_OK; startType is passed along unchanged.
                            startActivityForResult(mIntent, REQUEST_BACK_FRESH);
                        }
                    } else if(mData.intimityType == 2) {
                        if(mData.id == serverUserId) {
                            finish();
                        } else {
                            Intent mIntent = new Intent(IntimityAnchorMemberPage.this, HomeMemberPage.class);
                            mIntent.putExtra("serverUserId", mData.id);
                            mIntent.putExtra("startType", startType);
                            startActivityForResult(mIntent, REQUEST_BACK_FRESH);
                        }
                    }
                }
            });
            return view;
        }

        class ViewHolder {
            AutoTextView rankText;
            View line1View;
            View line2View;
            HeadPortraitView headPortraitView;
            TextView nameText;
            TextView guanchanNumText;
            TextView qinjinText;
            TextView addIntimityText;
        }
    }
    /**
     * One row of the list, built in onConcernResult. amount is changed in place by
     * onIntimityResult, and the adapter reads these fields directly.
     */
    private class IntimityObject {
        int id;
        String username;
        String nickname;
        int usertype;
        String picurl;
        int amount;
        String guanchan_number;
        /**
         * The page type at load time, copied into every row; getView uses it for row layout,
         * button visibility and which profile page a tap opens.
         */
        int intimityType;
        int avatarLight;
        public IntimityObject(
                int id,
                String username,
                String nickname,
                int usertype,
                String picurl,
                int amount,
                String guanchan_number,
                int intimityType,
                int avatarLight) {
            this.id = id;
            this.username = username;
            this.nickname = nickname;
            this.usertype = usertype;
            this.picurl = picurl;
            this.amount = amount;
            this.guanchan_number = guanchan_number;
            this.intimityType = intimityType;
            this.avatarLight = avatarLight;
        }
    }

}
