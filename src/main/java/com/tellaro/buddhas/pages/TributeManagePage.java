/*
 * Android screen for managing offering prices, grouped into categories shown as tabs. On creation
 * it fetches the category list and turns it into the tab menu. A tab change or pull-to-refresh
 * then fetches the items for the chosen category into datalist, which ReceiveAdapter draws.
 * Tapping a row with a price toggles its enabled state on the server. Tapping a row with no price,
 * or tapping any row's price text, opens a dialog to enter a price. Successful updates change the
 * local TributeObject in place rather than reloading the list. syncObject guards mDisposable, the
 * handle of the latest list request, which is disposed when a new list request starts and when the
 * screen is destroyed.
 */
package com.tellaro.buddhas.pages;

import android.content.Context;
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
import com.tellaro.buddhas.dialog.IWillRejoiceDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tools.TabPagesMenu;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.PagesTabStrip;
import com.tellaro.buddhas.widget.twink.RefreshListenerAdapter;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.buddhas.widget.twink.footer.LoadingView;
import com.tellaro.buddhas.widget.twink.header.LoadingHView;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TributeManagePage extends BaseActivity {

    PagesTabStrip menuTabstrip = null;
    TwinklingRefreshLayout refreshLayout = null;
    ListView listView = null;
    ReceiveAdapter receiveAdapter = null;
    /**
     * The one list the adapter also holds. onConcernResult refills it in place, and both update
     * handlers edit its elements, so the adapter only needs a notify to redraw.
     */
    List<TributeObject> datalist = null;

    LoadingDialog loadDialog = null;
    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;

    TextView networkBttn = null;
    /**
     * Stays null until the first successful category result, which is why the tab listener ignores
     * changes before then.
     */
    List<TabPagesMenu> menulist;

    /**
     * 供品id
     */
    public int gongpin_id;
    /**
     * True until the first category result arrives, success or failure. Only that first load shows
     * the spinning image.
     */
    boolean isFirst = true;
    /**
     * Handle of the most recent item-list request, kept so it can be disposed when a newer request
     * starts or the screen is destroyed.
     */
    Disposable mDisposable;
    /**
     * Lock around mDisposable and around list-result handling. It is created in initView, so
     * onDestroy can synchronize on it without a null lock.
     */
    Object syncObject;

    /**
     * One dialog shared by every price entry. Its listener is replaced before each show, so the
     * callback always targets the item that opened it last.
     */
    IWillRejoiceDialog rejoiceDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tribute_manage_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        initView();
        // Only categories are requested here. Items are fetched later, by a tab change (listener
        // set in initView) or by pull-to-refresh.
        getCategoryData();
    }

    public void initView() {
        // Must exist before any result handler runs, because onConcernResult clears it and the
        // item click reads from it.
        datalist = new ArrayList<>();
        loadDialog = new LoadingDialog(this);
        rejoiceDialog = new IWillRejoiceDialog(this);
        rejoiceDialog.setNameEdit(false);
        rejoiceDialog.setToastMsg("供品");
        syncObject = new Object();

        (findViewById(R.id.appBack)).setOnClickListener(onClickListener);
        ((TextView) findViewById(R.id.appTitle)).setText("供养价格管理");

        menuTabstrip = (PagesTabStrip) findViewById(R.id.menuTabstrip);
        refreshLayout = (TwinklingRefreshLayout) findViewById(R.id.refreshLayout);
        listView = (ListView) findViewById(R.id.listView);

        loadImage = (ImageView) findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataText = (TextView) findViewById(R.id.dataText);

        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);

        LoadingHView headView = new LoadingHView(this);
        refreshLayout.setHeaderView(headView);
        refreshLayout.setFloatRefresh(false);
        LoadingView loadingView = new LoadingView(this);
        refreshLayout.setBottomView(loadingView);
        // Load-more is off. Pull-to-refresh only reloads the current category, using gongpin_id.
        refreshLayout.setEnableLoadmore(false);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                getReceiveData();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The position is used directly as an index into datalist, the same list the
                // adapter draws from.
                final TributeObject concern = datalist.get(position);
                // A nonzero price means the item can be toggled at once. An unset price (0) must
                // be priced first. updateTributePrice is called with isSelect true, so a
                // successful price update chains into updateTributeSelect. Example: price 0,
                // isuseing 0, user enters "30": the local price becomes 30, then the select
                // request sends isuseing 1.
                if (concern.price != 0) {
                    updateTributeSelect(concern);
                } else {
                    try {
                        // Clear the amount left from the previous entry before reusing the shared
                        // dialog.
                        rejoiceDialog.setAmountEdit("");
                        rejoiceDialog.setMessageLeft("价格请设置为整数!");
                        rejoiceDialog.setOnRejoiceListener(new IWillRejoiceDialog.OnRejoiceListener() {
                            @Override
                            public void onRejoiceListener(int from, String reason, String gold, int id) {
                                updateTributePrice(concern, gold, true);
                            }
                        });
                        rejoiceDialog.show();
                    } catch (Exception ex) {
                        doToast("数据解析异常");
                        ex.printStackTrace();
                    }
                }
            }
        });

        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCategoryData();
            }
        });

        menuTabstrip.setOnPagesTabChangedListener(new PagesTabStrip.OnPagesTabChangedListener() {
            @Override
            public void onPageTabChanged(int pageId) {
                if (menulist == null) return;
                // pageId indexes menulist. The chosen cateid goes into gongpin_id, which
                // getReceiveData reads when it builds its request.
                gongpin_id = menulist.get(pageId).cateid;
                getReceiveData();
            }
        });
    }

    /**
     * 获取分类列表
     */
    public void getCategoryData() {
        boolean enable = RegHelper.isNetwork(this);
        // When offline, the network layout covers the page and nothing is requested. Its retry
        // button calls this method again.
        networkLayout.setVisibility(enable ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!enable) return;
        // The animation is started only on the first load. onCategoryResult stops and hides it.
        if (isFirst) {
            AnimationDrawable loadAnim = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
            loadImage.setImageDrawable(loadAnim);
            loadImage.setVisibility(View.VISIBLE);
            loadAnim.start();
        }

        JSONObject jsonObject = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            // Without a logged-in user, empty strings are sent for userid and token instead of
            // failing locally.
            jsonObject.put("userid", userData == null ? "" : userData.getUserid());
            jsonObject.put("token", userData == null ? "" : userData.getToken());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Both callbacks go through onCategoryResult. The failure path passes a null result.
        HttpRequest.getInstance().executePost(true, "/api.php?c=Faxian&a=gongpinCategory", jsonObject, new OnHttpResultListener() {

            @Override
            public void onHttpSuccess(int code, String msg, String result) {
                onCategoryResult(code, msg, result);
            }

            @Override
            public void onHttpFail(int code, String msg) {
                onCategoryResult(code, msg, null);
            }
        });

    }

    public void onCategoryResult(int code, String msg, String result) {
        // The first-load image is cleared whatever the outcome, so a failed first load does not
        // leave it spinning.
        if (isFirst) {
            loadImage.setImageDrawable(null);
            loadImage.setVisibility(View.GONE);
            isFirst = false;
        }
        // Built on every category result and kept only when the result succeeds.
        List<TabPagesMenu> newMenu = new ArrayList<TabPagesMenu>();
        if (code == 0) {
            try {
                if (!TextUtils.isEmpty(result)) {
                    JSONArray jsonArray = new JSONArray(result);
                    for (int index = 0; index < jsonArray.length(); index++) {
                        JSONObject object = jsonArray.getJSONObject(index);
                        // The third argument is 1 for the first category and 0 for the rest. With
                        // three categories that gives 1, 0, 0.
                        newMenu.add(new TabPagesMenu(object.optInt("gongpin_id"), object.optString("name"), index == 0 ? 1 : 0));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                msg = result == null ? getResources().getString(R.string.network_exception) : getResources().getString(R.string.json_exception);
                // Forcing code to -1 sends a parse failure down the toast branch, so the current
                // menulist is kept.
                code = -1;
            }
        }
        if (code == 0) {
            // The menu is replaced only on success. A successful response with an empty result
            // installs an empty menu.
            menulist = newMenu;
            menuTabstrip.setTabMenuData(menulist);
        } else doToast(msg);
    }

    /**
     * 获取供奉价格
     */
    public void getReceiveData() {
        boolean enable = RegHelper.isNetwork(this);
        networkLayout.setVisibility(enable ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!enable) {
            // Stop the refresh header here as well, or a pull-to-refresh made while offline would
            // keep spinning.
            refreshLayout.finishRefreshing();
            return;
        }
        if(loadDialog!=null){
            loadDialog.setLoadingMsg("加载中,请稍等...");
            loadDialog.show();
        }

        synchronized (syncObject){
            // Dispose the previous request's handle before replacing it, so only the latest handle
            // is kept for onDestroy and for the next call. This matters when tabs are switched
            // quickly.
            if(mDisposable!=null) mDisposable.dispose();
            JSONObject jsonObject = new JSONObject();
            UserData userData = ((App) getApplication()).getUserData();
            try {
                jsonObject.put("userid", userData == null ? "" : userData.getUserid());
                jsonObject.put("token", userData == null ? "" : userData.getToken());
                // Stays 0 until a tab change sets it.
                jsonObject.put("gongpin_id",gongpin_id);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=Faxian&a=gongpinList", jsonObject, new OnHttpResultListener() {

                @Override
                public void onHttpSuccess(int code, String msg, String result) {
                    // Results are handled under the same lock, so handling cannot interleave with
                    // another call swapping mDisposable.
                    synchronized (syncObject) {
                        onConcernResult(code, msg, result);
                    }
                }

                @Override
                public void onHttpFail(int code, String msg) {
                    synchronized (syncObject){
                        onConcernResult(code, msg, null);
                    }
                }
            });
        }

    }

    public void onConcernResult(int code, String msg, String result) {
        // The dialog shown by getReceiveData is dismissed on every outcome.
        if(loadDialog!=null){
            loadDialog.dismiss();
        }
        if (code == 0) {
            try {
                // Cleared in place rather than replaced, so the adapter's reference stays valid.
                datalist.clear();
                if (!TextUtils.isEmpty(result)) {
                    JSONArray jsonArray = new JSONArray(result);
                    for (int index = 0; index < jsonArray.length(); index++) {
                        JSONObject object = jsonArray.getJSONObject(index);
                        // The RegHelper getters read each field by name. price is read as a long,
                        // and the min and max prices are kept as strings.
                        datalist.add(new TributeObject(
                                RegHelper.getJSONInt(object, "gongpin_id"),
                                RegHelper.getJSONInt(object, "size_id"),
                                RegHelper.getJSONString(object, "name"),
                                RegHelper.getJSONString(object, "price_min"),
                                RegHelper.getJSONString(object, "price_max"),
                                RegHelper.getJSONLong(object, "price"),
                                RegHelper.getJSONInt(object, "isuseing")));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                msg = result == null ? getResources().getString(R.string.network_exception) : getResources().getString(R.string.json_exception);
                code = -1;
            }
        }

        // The refresh header is finished on both success and failure.
        refreshLayout.finishRefreshing();
        if (code == 0) {
            // The empty-state layout shows only when a successful response yields no items.
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText("暂无内容");
            // The adapter is created on the first successful result and reused after that.
            // updateListData receives the same list object and just redraws.
            if (receiveAdapter == null) {
                receiveAdapter = new ReceiveAdapter(this, datalist);
                listView.setAdapter(receiveAdapter);
            } else receiveAdapter.updateListData(datalist);

        } else doToast(msg);
    }

    /**
     * 修改供奉价格
     */
    public void updateTributePrice(final TributeObject data, final String tributePrice, final boolean isSelect) {
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }
        // Reuses the shared loading dialog. onUpdateResult dismisses it.
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        JSONObject jsonObject = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            jsonObject.put("userid", userData.getUserid());
            jsonObject.put("token", userData.getToken());
            jsonObject.put("size_id", data.size_id);
            // The price goes to the server exactly as typed into the dialog.
            jsonObject.put("price", tributePrice);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        HttpRequest.getInstance().executePost(true, "/api.php?c=Faxian&a=gongpinPrice", jsonObject, new OnHttpResultListener() {

            @Override
            public void onHttpSuccess(int code, String msg, String result) {
                onUpdateResult(code, msg, result, data, tributePrice, isSelect);
            }

            @Override
            public void onHttpFail(int code, String msg) {
                onUpdateResult(code, msg, null, data, tributePrice, isSelect);
            }
        });
    }

    public void onUpdateResult(int code, String msg, String result, TributeObject data, String tributePrice, boolean isSelect) {
        loadDialog.dismiss();
        if (code == 0) {
            doToast(msg);
            // Each entry with the same size_id gets the new price, parsed from the typed string
            // (for example "30" becomes 30L), so the row redraws without a reload.
            for (TributeObject temp : datalist) {
                if (data.size_id == temp.size_id) {
                    temp.price = Long.parseLong(tributePrice);
                }
            }
            receiveAdapter.notifyDataSetChanged();
            // True only for the row-tap path on an unpriced item. That path then enables the item
            // after pricing it.
            if (isSelect) {
                updateTributeSelect(data);
            }
        } else doToast(msg);
    }

    /**
     * 修改供奉价格选择状态
     */
    public void updateTributeSelect(final TributeObject data) {
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        JSONObject jsonObject = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            jsonObject.put("userid", userData.getUserid());
            jsonObject.put("token", userData.getToken());
            jsonObject.put("size_id", data.size_id);
            // Sends the inverse of the current state: 0 becomes 1, and any other value becomes 0.
            jsonObject.put("isuseing", data.isuseing == 0 ? 1 : 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        HttpRequest.getInstance().executePost(true, "/api.php?c=Faxian&a=gongpinUsing", jsonObject, new OnHttpResultListener() {

            @Override
            public void onHttpSuccess(int code, String msg, String result) {
                onUpdateSelectResult(code, msg, result, data);
            }

            @Override
            public void onHttpFail(int code, String msg) {
                onUpdateSelectResult(code, msg, null, data);
            }
        });
    }

    public void onUpdateSelectResult(int code, String msg, String result, TributeObject data) {
        loadDialog.dismiss();
        if (code == 0) {
            doToast(msg);
            for (TributeObject temp : datalist) {
                if (data.size_id == temp.size_id) {
                    // Mirrors the value sent in the request, computed from data. The local state
                    // then matches the server without refetching.
                    temp.isuseing = data.isuseing == 0 ? 1 : 0;
                }
            }
            receiveAdapter.notifyDataSetChanged();
        } else doToast(msg);
    }

    @Override
    protected void onDestroy() {
        // Dispose the pending list request under the lock, so no list result is handled after the
        // screen is gone.
        synchronized (syncObject) {
            if (mDisposable != null) mDisposable.dispose();
        }
        super.onDestroy();
    }

    /**
     * Only the back button uses this listener. It closes the screen.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.appBack) {
                finish();
            }
        }
    };

    /**
     * Draws each TributeObject as a row with a name, a price label and a selection image. It also
     * sets up the price-entry dialog for taps on the price text.
     */
    class ReceiveAdapter extends BaseAdapter {
        Context context;
        List<TributeObject> datalist;

        public ReceiveAdapter(Context context, List<TributeObject> datalist) {
            this.context = context;
            this.datalist = datalist;
        }

        /**
         * Swaps the list reference and redraws. The screen passes the same list object it already
         * holds.
         */
        public void updateListData(List<TributeObject> datalist) {
            this.datalist = datalist;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return datalist == null ? 0 : datalist.size();
        }

        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position. No stable id is taken from the data.
            return position;
        }

        class ViewHolder {
            ImageView selectImage;
            TextView txtTributeName;
            TextView txtTributePrice;
            View vContent;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflate a new row and cache its child views in a ViewHolder tag only when no
            // recycled view is given. Otherwise the cached holder is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_tribute_manage, null);
                holder.vContent = convertView.findViewById(R.id.vContent);
                holder.selectImage = (ImageView) convertView.findViewById(R.id.selectImage);
                holder.txtTributePrice = (TextView) convertView.findViewById(R.id.txtTributePrice);
                holder.txtTributeName = (TextView) convertView.findViewById(R.id.txtTributeName);
                convertView.setTag(holder);
            } else holder = (ViewHolder) convertView.getTag();
            final TributeObject concern = datalist.get(position);
            holder.txtTributeName.setText(concern.name);
            // A positive price shows as a labelled amount, for example 30 gives the label text
            // with 30 in it. Zero or a negative price shows the set-price prompt.
            holder.txtTributePrice.setText(concern.price > 0 ? "价格:" + concern.price + "福币" : "请设置价格");
            // The image is in the selected state only when isuseing is exactly 1.
            holder.selectImage.setSelected(concern.isuseing == 1);
            holder.vContent.setTag(holder.selectImage);
            // The listener is set on every bind, so a recycled row acts on the item it now shows.
            // This path sets the price only (isSelect false) and never toggles the enabled state.
            holder.txtTributePrice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        rejoiceDialog.setAmountEdit("");
                        rejoiceDialog.setMessageLeft("价格请设置为整数!");
                        rejoiceDialog.setOnRejoiceListener(new IWillRejoiceDialog.OnRejoiceListener() {
                            @Override
                            public void onRejoiceListener(int from, String reason, String gold, int id) {
                                updateTributePrice(concern, gold, false);
                            }
                        });
                        rejoiceDialog.show();
                    } catch (Exception ex) {
                        doToast("数据解析异常");
                        ex.printStackTrace();
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * One row of the item list: a size of an offering within a category, with its price and
     * enabled flag. price and isuseing are changed in place after successful updates.
     */
    class TributeObject {
        /**
         * 供品id
         */
        int gongpin_id;
        /**
         * 供品尺度id
         */
        int size_id;
        /**
         * 供品尺度名称
         */
        String name;
        /**
         * 最低价
         */
        String price_min;
        /**
         * 最高价
         */
        String price_max;
        /**
         * 供奉价
         */
        long price;
        /**
         * 状态：0,未启用；1，已启用;
         */
        int isuseing;

        /**
         * Stores the values as parsed by onConcernResult, without any checks.
         */
        public TributeObject(int gongpin_id, int size_id, String name, String price_min, String price_max, long price, int isuseing) {
            this.gongpin_id = gongpin_id;
            this.size_id = size_id;
            this.name = name;
            this.price_min = price_min;
            this.price_max = price_max;
            this.price = price;
            this.isuseing = isuseing;
        }
    }
}
