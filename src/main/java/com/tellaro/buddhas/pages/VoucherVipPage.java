/*
 * Lets the user pick one VIP package from a server list and start paying for it. onCreate wires
 * the views and fires two independent requests. getVoucherCenter loads the balance, the
 * explanation link, the bind_phone flag and the packages into datalist, and getPromptData loads a
 * hint text into promptText. Tapping a grid cell marks that VoucherObject alone as selected, and
 * the order button then sends its id, amount and price to VoucherPayment, unless the server asked
 * for a bound phone the user lacks. After a successful payment the page either reloads the center
 * or, when fromtype is 1, passes the payment Intent back to its caller and closes.
 */
package com.tellaro.buddhas.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.common.AppConstants;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.WrapGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获得VIP页面
 */
public class VoucherVipPage extends BaseActivity {

    /**
     * Request codes that onActivityResult uses to tell a login return from a payment return.
     */
    private static final int REQUEST_LOGIN	= 1;
    private static final int REQUEST_PAY	= 2;

    LinearLayout		explainLayout 	= null;
    TextView			explainText		= null;
    TextView			moneyText		= null;
    TextView			promptText		= null;
    WrapGridView		gridView		= null;
    TextView 			agreementText   = null;
    Button				older_nowBttn	= null;
    ImageView			loadImage		= null;
    LinearLayout		dataLayout		= null;
    ImageView			dataImage		= null;
    TextView			dataText		= null;
    LinearLayout		networkLayout	= null;
    TextView			networkBttn		= null;
    LoadingDialog       loadDialog        = null;
    /**
     * Starts empty rather than null so the order button's loop works before the first load; each
     * successful load replaces the list rather than editing it.
     */
    List<VoucherObject> datalist        = new ArrayList<VoucherObject>();
    VoucherAdapter      mAdapter        = null;
    /**
     * Holds -1 until a successful load reads the flag; only the value 1 triggers the phone-binding
     * redirect.
     */
    int                 bind_phone      = -1;
    /**
     * Both default to empty and are overwritten on each successful load; they supply the title and
     * address for the explanation WebViewPage.
     */
    String              linkurl_title   = "";
    String              linkurl         = "";
    int                 fromtype        = 0; // 为1时支付成功后返回结果并关闭页面

    /**
     * 设置选中状态
     */
    private void setItemSelected(VoucherObject object) {
        // Only the object matching by reference ends with isSelected true; an object not in
        // datalist clears every selection. Only adapter rows call this, so mAdapter is already
        // set.
        for (VoucherObject vo : datalist) {
            vo.isSelected = vo == object ? true : false;
        }
        mAdapter.updateListData(datalist);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voucher_vip_page);

        // 动态设置状态栏高度
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        loadDialog = new LoadingDialog(this);
        fromtype = getIntent().getIntExtra("fromtype", 0);

        ImageView backImg = (ImageView) findViewById(R.id.appBack);
        backImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView titleText = (TextView) findViewById(R.id.appTitle);
        titleText.setText("获得VIP");

        TextView rightText = (TextView) findViewById(R.id.appRightText);
        rightText.setVisibility(View.VISIBLE);
        rightText.setText("购买VIP记录");

        explainLayout = (LinearLayout) findViewById(R.id.explainLayout);
        explainText = (TextView) findViewById(R.id.explainText);
        moneyText = (TextView) findViewById(R.id.moneyText);
        promptText = (TextView) findViewById(R.id.promptText);
        gridView = (WrapGridView) findViewById(R.id.gridView);
        agreementText = (TextView) findViewById(R.id.agreementText);
        older_nowBttn = (Button) findViewById(R.id.older_nowBttn);
        loadImage = (ImageView) findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataImage = (ImageView) findViewById(R.id.dataImage);
        dataText = (TextView) findViewById(R.id.dataText);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);

        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(VoucherVipPage.this, VoucherVipRecordsPage.class);
                startActivity(intent);
            }
        });

        explainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens whatever title and URL the last successful load supplied; explainLayout is
                // hidden after a load that returns an empty title.
                Intent intent = new Intent(VoucherVipPage.this, WebViewPage.class);
                intent.putExtra("title", linkurl_title);
                intent.putExtra("url", linkurl);
                startActivity(intent);
            }
        });

        older_nowBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 判断是否选择福币
                VoucherObject selectObject = null;
                // The last selected item would win, but setItemSelected keeps at most one
                // selected. After a reload the fresh objects are all unselected, so the user must
                // pick again.
                for (VoucherObject object : datalist) {
                    if (object.isSelected) {
                        selectObject = object;
                    }
                }
                if (selectObject == null) {
                    doToast("请选择购买福币");
                    return;
                }
                UserData userData = ((App) getApplication()).getUserData();
                // The redirect applies only when the server set bind_phone to 1 and a logged-in
                // user has no phone; with no user data the flow goes straight on to payment.
                if (bind_phone == 1 && userData != null && TextUtils.isEmpty(userData.getUserphone())) {
                    Intent intent = new Intent(VoucherVipPage.this, BindingPhonePage.class);
                    intent.putExtra("typeid", 5);
                    startActivity(intent);
                    return;
                }
                // amount and price are passed as the server's strings, and this page's fromtype is
                // forwarded unchanged; the result arrives under REQUEST_PAY.
                Intent intent = new Intent(VoucherVipPage.this, VoucherPayment.class);
                intent.putExtra("id", selectObject.id);
                intent.putExtra("amount", selectObject.amount);
                intent.putExtra("price", selectObject.price);
                intent.putExtra("fromtype",fromtype);
                startActivityForResult(intent, REQUEST_PAY);
            }
        });

        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reloads only the package data; the hint text is not requested again.
                getVoucherCenter();
            }
        });

        // The two loads are independent, and each result handler updates its own set of views, so
        // their completion order does not matter here.
        getVoucherCenter();
        getPromptData(3);

        agreementText.setText(Html.fromHtml("<u>用户充值协议</u>"));
        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VoucherVipPage.this, WebViewPage.class);
                intent.putExtra("title", "用户充值协议");
                // The agreement address is built from the base URL at click time.
                intent.putExtra("url", AppConstants.getHttpBaseUrl() + "/index.php?m=Home&c=Xieyi&a=rechargeProtocol");
                startActivity(intent);
            }
        });
    }

    /**
     * 加载列表数据
     */
    @SuppressWarnings("deprecation")
    public void getVoucherCenter() {
        // With no network the panel is shown and the method returns before the animation or any
        // request. The panel's background is set to font_base_white on every call.
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(this))
            return;

        AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(animationDrawable);
        loadImage.setVisibility(View.VISIBLE);
        animationDrawable.start();

        JSONObject parObject = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            // Without a logged-in user, empty userid and token are still sent.
            parObject.put("userid", userData == null ? "" : userData.getUserid());
            parObject.put("token", userData == null ? "" : userData.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }

        String httpPath = "/api.php?c=Payordertwo&a=index";
        // A failure forwards null data, so with a non-zero code the handler toasts the failure's
        // own message.
        HttpRequest.getInstance().executePost(true, httpPath, parObject, new OnHttpResultListener() {

            @Override
            public void onHttpSuccess(int code, String msg, String data) {
                onVoucherResult(code, msg, data);
            }

            @Override
            public void onHttpFail(int code, String msg) {
                onVoucherResult(code, msg, null);
            }
        });
    }

    /**
     * Code 0 is the only success value. The scalar fields are parsed before the list, so a failure
     * inside the list still leaves bind_phone, linkurl_title and linkurl updated, while balance
     * and the grid keep their previous values.
     */
    public void onVoucherResult(int code, String msg, String data) {
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);
        // The new list is parsed separately. It replaces the field only on success, so a failure
        // keeps the field and the grid adapter on the same previous list.
        List<VoucherObject> list = new ArrayList<VoucherObject>();

        String balance = "";
        if (code == 0) {
            try {
                // With code 0 but null data the JSONObject constructor throws, and the catch
                // reports network_exception instead of json_exception.
                JSONObject object = new JSONObject(data);
                balance = RegHelper.getJSONString(object, "balance");
                bind_phone = RegHelper.getJSONInt(object, "bind_phone");
                linkurl_title = RegHelper.getJSONString(object, "linkurl_title");
                linkurl = RegHelper.getJSONString(object, "linkurl");
                // The list is read as text and parsed again into a JSONArray; each entry becomes
                // an unselected VoucherObject.
                String dataArray = RegHelper.getJSONArrayText(object, "list");
                JSONArray jsonArray = new JSONArray(dataArray);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object1 = jsonArray.getJSONObject(i);
                    VoucherObject object2 = new VoucherObject(RegHelper.getJSONInt(object1, "id"),
                        RegHelper.getJSONString(object1, "amount"),
                        RegHelper.getJSONString(object1, "price"),
                        RegHelper.getJSONString(object1, "amount_txt"));
                    list.add(object2);
                }

            } catch (Exception e) {
                e.printStackTrace();
                code = -1;
                msg = getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (code == 0) {
            // 余额
            moneyText.setText(balance);
            // An empty title hides the explanation row; the text is set either way.
            explainLayout.setVisibility(TextUtils.isEmpty(linkurl_title) ? View.GONE : View.VISIBLE);
            explainText.setText(linkurl_title);

            // Assigning the new list drops any earlier selection, because the fresh objects start
            // unselected.
            datalist = list;
            if (mAdapter == null) {
                mAdapter = new VoucherAdapter(this, datalist);
                gridView.setAdapter(mAdapter);
            } else {
                mAdapter.updateListData(datalist);
            }
        } else {
            // Code 2 clears the app's user data and opens LoginPage for a result; every failure,
            // this one included, toasts the message.
            if (code == 2) {
                ((App) getApplication()).setUserData(null);
                // 跳转登录
                Intent intent = new Intent(this, LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }

            doToast(msg);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 登录返回
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && data != null) {
            // A successful login reloads only the package data.
            getVoucherCenter();
        }
        // 充值返回
        if (requestCode == REQUEST_PAY && resultCode == RESULT_OK && data != null) {
            // Only an Intent with paySuccess true counts; a missing extra reads as false and
            // nothing happens.
            boolean paySuccess = data.getBooleanExtra("paySuccess", false);
            if (paySuccess) {
                // With fromtype 1 the payment result Intent goes straight back with RESULT_OK and
                // the page closes; any other value keeps the page open and reloads the balance and
                // packages.
                if(fromtype == 1){
                    // 将支付结果返回给上一页面
                    setResult(RESULT_OK, data);
                    finish();
                }else {
                    getVoucherCenter();
                }

            }
        }
    }

    /**
     * 加载提示语
     */
    @SuppressWarnings("deprecation")
    public void getPromptData(int type) {
        // Without network the hint is skipped silently; unlike getVoucherCenter, no panel or
        // animation is shown.
        if (!RegHelper.isNetwork(this))
            return;

        JSONObject parObject = new JSONObject();
        App app = (App) getApplication();
        try {
            parObject.put("type", type);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String httpPath = "/api.php?c=Charity&a=tishiText";
        // Uses the overload that also receives the App instance; both callbacks end in
        // onPromptResult.
        HttpRequest.getInstance().executePost(app, true, httpPath, parObject, 60, new OnHttpResultListener() {

            @Override
            public void onHttpSuccess(int code, String msg, String data) {
                onPromptResult(code, msg, data);
            }

            @Override
            public void onHttpFail(int code, String msg) {
                onPromptResult(code, msg, null);
            }
        });
    }

    /**
     * Only a code 0 reply whose JSON parses updates promptText, using the text field as read; any
     * failure leaves the existing hint and shows no toast.
     */
    public void onPromptResult(int code, String msg, String data) {

        String prompt = "";
        if (code == 0) {
            try {
                JSONObject object = new JSONObject(data);
                prompt = RegHelper.getJSONString(object, "text");

            } catch (Exception e) {
                e.printStackTrace();
                code = -1;
                msg = getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (code == 0) {
            promptText.setText(prompt);
        }
    }

    /**
     * One selectable package; isSelected is its only changing state, set false here and afterwards
     * only by setItemSelected.
     */
    class VoucherObject {
        int id = 0;
        String amount = "";
        String price = "";
        String amount_txt = "";
        boolean isSelected = false;

        public VoucherObject(int id, String amount, String price, String amount_txt) {
            this.id = id;
            this.amount = amount;
            this.price = price;
            this.amount_txt = amount_txt;
            // 默认不选中
            this.isSelected = false;
        }
    }

    class VoucherAdapter extends BaseAdapter {
        Context             context  = null;
        List<VoucherObject> datalist = null;

        public VoucherAdapter(Context context, List<VoucherObject> list) {
            this.context = context;
            this.datalist = list;
        }

        /**
         * Swaps in the list and redraws; setItemSelected passes the same list back to refresh the
         * highlight.
         */
        public void updateListData(List<VoucherObject> list) {
            this.datalist = list;
            this.notifyDataSetChanged();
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            // A cell is inflated only when the grid offers no recycled view; otherwise the tagged
            // ViewHolder is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater mInflater = LayoutInflater.from(context);
                convertView = mInflater.inflate(R.layout.item_voucher_center, null);

                holder.concernLinear = (LinearLayout) convertView.findViewById(R.id.concernLinear);
                holder.concernText = (TextView) convertView.findViewById(R.id.concernText);
                holder.rechargeText = (TextView) convertView.findViewById(R.id.rechargeText);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final VoucherObject object = datalist.get(position);
            // Every '#' in amount_txt opens two small tags with a plus sign, and the closing tags
            // are appended once; for example "100#20" becomes
            // "100<small><small>+20</small></small>", showing +20 smaller after 100.
            holder.concernText.setText(Html.fromHtml(object.amount_txt.replace("#", "<small><small>+") + "</small></small>"));
            // One isSelected flag drives the selected state of both texts and the cell, so all
            // three change appearance together.
            holder.concernText.setSelected(object.isSelected);

            // The server's price string is shown with the yuan suffix appended.
            holder.rechargeText.setText(object.price + "元");
            holder.rechargeText.setSelected(object.isSelected);

            holder.concernLinear.setSelected(object.isSelected);
            // The listener is replaced on every bind, so a recycled cell selects the object at its
            // current position, not the one it was first built for.
            holder.concernLinear.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setItemSelected(object);
                }
            });

            return convertView;
        }

        class ViewHolder {
            LinearLayout	concernLinear	 = null;
            TextView		concernText 	 = null;
            TextView		rechargeText     = null;
        }
    }
}
