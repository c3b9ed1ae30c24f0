/*
 * Shows a tabbed screen for buying coin packages, buying a membership option or donating, with one
 * PagesLayout page for each. A page change calls updateIndexData, which records the page's type in
 * menuFromtype and posts to the server through getVoucherCenter. The reply goes to
 * onVoucherResult, which fills that page's balance, notice, link and option grid and stores its
 * phone-binding flag. The purchase buttons read the selected VoucherObject from the page's
 * adapter, check that flag, and start VoucherPayment for a result. onActivityResult then reloads
 * the current page, or returns the payment data to the caller.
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
import android.widget.EditText;
import android.widget.FrameLayout;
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
import com.tellaro.buddhas.tools.ConvertUtil;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.PagesLayout;
import com.tellaro.buddhas.widget.WrapGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 领福币中心
 */
public class VoucherCenterPage extends BaseActivity implements View.OnClickListener {

    //Activity跳转
    private static final int REQUEST_LOGIN	= 0x000001;					//请求登录
    /**
     * Evaluates to 2, next to REQUEST_LOGIN's 1, so onActivityResult can tell a login return from
     * a payment return.
     */
    private static final int REQUEST_PAY	= REQUEST_LOGIN + 1;			//支付返回

    //Widget
    TextView appRightText 						= null;
    /**
     * Tab row holding the membership and donation tabs; it is shown only when the screen was
     * opened with fromtype 10 or 20.
     */
    LinearLayout menuFrame						= null;
    FrameLayout menuVipFrame					= null;
    FrameLayout menuDonateFrame				    = null;
    PagesLayout mPagesLayout                    = null;

    TextView amountText						    = null;
    LinearLayout amountExplainLayout			= null;
    TextView amountExplainText					= null;
    /**
     * Grid of coin packages for page 0; its adapter is amountAdapter.
     */
    WrapGridView amountGridView					= null;
    TextView amountAgreementText				= null;
    Button amountOlderBttn						= null;
    TextView amountPromptText					= null;

    TextView vipMoneyText					    = null;
    /**
     * Grid of membership options for page 1; its adapter is vipAdapter.
     */
    WrapGridView vipGridView					= null;
    Button vipOlderBttn							= null;
    TextView vipPromptText					    = null;

    TextView donateMoneyText				    = null;
    /**
     * Free amount typed for a donation on page 2; the donation page shows no option grid.
     */
    EditText donateInputEdit					= null;
    Button donateOlderBttn                      = null;

    ImageView loadImage                         = null;		        //加载图片
    LinearLayout dataLayout                     = null;             //空记录框
    ImageView dataImage                         = null;             //提示图片
    TextView dataText                           = null;             //提示文本
    LinearLayout networkLayout                  = null;             //网络异常框
    TextView networkBttn                        = null;             //重试按钮

    //Object

    LoadingDialog loadDialog                    = null;             //加载窗口
    //Adapter
    VoucherAdapter amountAdapter				= null;
    /**
     * Both adapters stay null until the first successful response for their page, which is why
     * onClick checks them for null before reading a selection.
     */
    VoucherAdapter vipAdapter				    = null;
    //Value
    private int mFromtype                       = 0;                //从哪个菜单跳过来
    /**
     * Type of the page last loaded: mFromtype on page 0, 10 on page 1 and 20 on page 2. It is
     * forwarded to the record page and to every payment screen.
     */
    private int menuFromtype                   = 0;                //tab菜单类型

    /**
     * The three flags hold -1 until a successful response for their page arrives; only the value 1
     * makes a purchase go through phone binding first.
     */
    private int voucher_bind_phone                = -1;                   //是否绑定手机(领福币)
    private int vip_bind_phone                    = -1;                   //是否绑定手机(会员中心)
    private int donate_bind_phone                 = -1;                   //是否绑定手机(捐赠善款)

    /**
     * Both are set only from page 0 responses and are opened by tapping amountExplainLayout.
     */
    private String voucher_linkurl_title          = "";                   //链接标题
    private String voucher_linkurl                = "";                   //链接url
    /**
     * 重写Activity的onCreate事件
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voucher_center_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        loadDialog                              = new LoadingDialog(this);

        // Value 10 or 20 shows the tab row and picks the starting page; value 1 makes a successful
        // payment close this screen with the payment data.
        mFromtype	                              = getIntent().getIntExtra("fromtype", 0);

        ((ImageView)findViewById(R.id.appBack)).setOnClickListener(this);
        ((TextView)findViewById(R.id.appTitle)).setText(mFromtype == 10 || mFromtype == 20 ? "会员中心" : "获得福币");

        appRightText                            = (TextView)findViewById(R.id.appRightText);
        // The right-hand text is always visible; updateIndexData changes its label to match the
        // current page.
        appRightText.setVisibility(View.VISIBLE);
        appRightText.setOnClickListener(this);

        menuFrame	                              = (LinearLayout) findViewById(R.id.menuFrame);
        menuVipFrame	                          = (FrameLayout) findViewById(R.id.menuVipFrame);
        menuDonateFrame	                        = (FrameLayout) findViewById(R.id.menuDonateFrame);
        mPagesLayout 		                  	  = (PagesLayout) findViewById(R.id.mPagesLayout);
        amountText	                            = (TextView) findViewById(R.id.amountText);
        amountExplainLayout		                  = (LinearLayout) findViewById(R.id.amountExplainLayout);
        amountExplainText		                  = (TextView) findViewById(R.id.amountExplainText);
        amountGridView				              = (WrapGridView) findViewById(R.id.amountGridView);
        amountAgreementText		                  = (TextView) findViewById(R.id.amountAgreementText);
        amountOlderBttn			                  = (Button) findViewById(R.id.amountOlderBttn);
        amountPromptText		                  = (TextView) findViewById(R.id.amountPromptText);
        vipMoneyText	                          = (TextView) findViewById(R.id.vipMoneyText);
        vipGridView				                  = (WrapGridView) findViewById(R.id.vipGridView);
        vipOlderBttn			                  = (Button) findViewById(R.id.vipOlderBttn);
        vipPromptText		                      = (TextView) findViewById(R.id.vipPromptText);
        donateMoneyText		                      = (TextView) findViewById(R.id.donateMoneyText);
        donateInputEdit		                      = (EditText) findViewById(R.id.donateInputEdit);
        donateOlderBttn		                      = (Button) findViewById(R.id.donateOlderBttn);
        loadImage                                 = (ImageView) findViewById(R.id.loadImage);
        dataLayout                                = (LinearLayout) findViewById(R.id.dataLayout);
        dataImage                                 = (ImageView) findViewById(R.id.dataImage);
        dataText                                  = (TextView) findViewById(R.id.dataText);
        networkLayout                             = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn                               = (TextView) findViewById(R.id.networkBttn);


        // Without fromtype 10 or 20 the tab row is hidden, so the tabs cannot be used to move
        // between pages.
        menuFrame.setVisibility(mFromtype == 10 || mFromtype == 20 ? View.VISIBLE : View.GONE);
        menuVipFrame.setOnClickListener(this);
        menuDonateFrame.setOnClickListener(this);
        // The listener is registered before the initial setPosition call below. onCreate never
        // calls updateIndexData directly, so apart from retry and returning results, page loads
        // start from this callback.
        mPagesLayout.setOnPagesListener(new PagesLayout.OnPagesListener() {
            @Override
            public void onPageChange(int position) {
                // Position 0 has no tab of its own, so both tabs end up deselected there.
                menuVipFrame.setSelected(position == 1);
                menuDonateFrame.setSelected(position == 2);

                // Hides any earlier empty-data prompt before the new page starts loading.
                dataLayout.setVisibility(View.GONE);            //隐藏提示
                updateIndexData(position);
            }
        });

        // Example: fromtype 20 starts on page 2; any value other than 10 or 20, including 1,
        // starts on page 0.
        if(mFromtype == 10) {
            mPagesLayout.setPosition(1);
        }else if(mFromtype == 20){
            mPagesLayout.setPosition(2);
        }else{
            mPagesLayout.setPosition(0);
        }



        amountExplainLayout.setOnClickListener(this);
        // Html.fromHtml with <u> draws the agreement text underlined, like a link.
        amountAgreementText.setText(Html.fromHtml("<u>" + "用户充值协议" + "</u>"));
        amountAgreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent WebView              = new Intent(VoucherCenterPage.this, WebViewPage.class);
                WebView.putExtra("title", "用户充值协议");
                // The agreement page is built from the configured base URL and opened in
                // WebViewPage.
                WebView.putExtra("url", AppConstants.getHttpBaseUrl() + "/index.php?m=Home&c=Xieyi&a=rechargeProtocol");
                startActivity(WebView);
            }
        });

        amountOlderBttn.setOnClickListener(this);
        vipOlderBttn.setOnClickListener(this);
        donateOlderBttn.setOnClickListener(this);
        networkBttn.setOnClickListener(this);
    }

    /**
     * Maps a page index to its record label and request type. Example: position 1 sets the label
     * for the recharge record, sets menuFromtype to 10 and requests type 10. Position 0 reuses
     * mFromtype, so a screen opened with fromtype 1 requests type 1. Indexes outside 0 to 2 do
     * nothing.
     */
    private void updateIndexData(int position){
        if(position == 0) {
            appRightText.setText("购买记录");
            menuFromtype = mFromtype;
            getVoucherCenter(menuFromtype);
        }else if(position == 1){
            appRightText.setText("充值记录");
            menuFromtype = 10;
            getVoucherCenter(menuFromtype);
        }else if(position == 2){
            appRightText.setText("捐赠记录");
            menuFromtype = 20;
            getVoucherCenter(menuFromtype);
        }
    }

    /**
     * 重写OnClickListener单击事件
     */
    @Override
    public void onClick(View v) {
        // User data is read again on every click and may be null; every phone-binding check below
        // is skipped when it is null.
        App mApp                    = (App) getApplication();
        UserData mUserData          = mApp.getUserData();       //得到会员信息

        switch (v.getId()) {
            case R.id.appBack://返回
                finish();
                break;
            case R.id.appRightText://购买记录
                Intent voucherRecord = new Intent(this, VoucherRecordPage.class);
                // Passing menuFromtype opens the records that match the page currently shown.
                voucherRecord.putExtra("fromtype", menuFromtype);
                startActivity(voucherRecord);
                break;
            case R.id.menuVipFrame://Vip
                // setPosition is called only when the tab is not already selected.
                if(!menuVipFrame.isSelected())
                    mPagesLayout.setPosition(1);
                break;
            case R.id.menuDonateFrame://捐赠
                if(!menuDonateFrame.isSelected())
                    mPagesLayout.setPosition(2);
                break;
            case R.id.amountExplainLayout:  //链接
                // Uses the title and URL from the last page 0 response; the row is shown only when
                // that title is non-empty.
                Intent WebView              = new Intent(this, WebViewPage.class);
                WebView.putExtra("title", voucher_linkurl_title);
                WebView.putExtra("url", voucher_linkurl);
                startActivity(WebView);
                break;
            case R.id.amountOlderBttn: //立即充值
                VoucherObject mVoucherObject = null;
                // The loop keeps the last selected item; setItemSelected leaves at most one item
                // selected, so this is the user's choice or null.
                if(amountAdapter != null && amountAdapter.getDataAdapter().size() > 0){
                    for (VoucherObject voucherObject : amountAdapter.getDataAdapter()) {
                        if(voucherObject.isSelected) mVoucherObject = voucherObject;
                    }
                }
                if(mVoucherObject == null) {
                    doToast("请选择购买福币");
                    return;
                }
                //判断是否绑定手机
                if(voucher_bind_phone == 1 && mUserData != null && TextUtils.isEmpty(mUserData.getUserphone())){
                    Intent bindingPhone = new Intent(this, BindingPhonePage.class);
                    bindingPhone.putExtra("typeid", 5);             //绑定手机类型 5.领福币、会员中心
                    startActivity(bindingPhone);
                    return;
                }

                //创建支付订单
                Intent voucherPayment = new Intent(this, VoucherPayment.class);
                // id, amount and price are passed exactly as the server sent them for the chosen
                // package.
                voucherPayment.putExtra("id", mVoucherObject.id);
                voucherPayment.putExtra("amount", mVoucherObject.amount);
                voucherPayment.putExtra("price", mVoucherObject.price);
                // fromtype tells the payment screen which of the three pages the order comes from.
                voucherPayment.putExtra("fromtype", menuFromtype);
                startActivityForResult(voucherPayment, REQUEST_PAY);
                break;
            case R.id.vipOlderBttn: //立即购买
                VoucherObject mVipVoucherObject = null;
                if(vipAdapter != null && vipAdapter.getDataAdapter().size() > 0){
                    for (VoucherObject voucherObject : vipAdapter.getDataAdapter()) {
                        // Same selection scan as for packages, here over the membership options.
                        if(voucherObject.isSelected) mVipVoucherObject = voucherObject;
                    }
                }
                if(mVipVoucherObject == null) {
                    doToast("请选择会员类型");
                    return;
                }
                //判断是否绑定手机
                if(vip_bind_phone == 1 && mUserData != null && TextUtils.isEmpty(mUserData.getUserphone())){
                    Intent bindingPhone = new Intent(this, BindingPhonePage.class);
                    bindingPhone.putExtra("typeid", 5);             //绑定手机类型 5.领福币、会员中心
                    startActivity(bindingPhone);
                    return;
                }

                //创建支付订单
                Intent vipPayment = new Intent(this, VoucherPayment.class);
                vipPayment.putExtra("id", mVipVoucherObject.id);
                vipPayment.putExtra("amount", mVipVoucherObject.amount);
                vipPayment.putExtra("price", mVipVoucherObject.price);
                vipPayment.putExtra("fromtype", menuFromtype);
                startActivityForResult(vipPayment, REQUEST_PAY);
                break;
            case R.id.donateOlderBttn: //捐赠
                // The typed text is trimmed before it is checked and is later passed on trimmed.
                String donateinput          = donateInputEdit.getText().toString().trim();

                //判断价值是否有效
                if(TextUtils.isEmpty(donateinput) || ConvertUtil.convertToFloat(donateinput, 0) <= 0){
                    doToast("请输入捐赠善款");
                    return;
                }

                //判断是否绑定手机
                if(donate_bind_phone == 1 && mUserData != null && TextUtils.isEmpty(mUserData.getUserphone())){
                    Intent bindingPhone = new Intent(this, BindingPhonePage.class);
                    bindingPhone.putExtra("typeid", 5);             //绑定手机类型 5.领福币、会员中心
                    startActivity(bindingPhone);
                    return;
                }

                //创建支付订单
                Intent orderPayment = new Intent(this, VoucherPayment.class);
                // A donation has no server option, so id is 0, amount is empty and price carries
                // the typed amount as text.
                orderPayment.putExtra("id", 0);
                orderPayment.putExtra("amount", "");
                orderPayment.putExtra("price", donateinput);
                orderPayment.putExtra("fromtype", menuFromtype);
                startActivityForResult(orderPayment, REQUEST_PAY);
                break;
            case R.id.networkBttn:      //重试
                // Retry reloads whatever page is current, running the same path as a page change.
                if(mPagesLayout != null) updateIndexData(mPagesLayout.getPosition());
                break;
        }
    }

    /**
     * 获取福币中心
     * @param fromtype  0.领福币 10.会员中心 20.捐赠善款
     */
    public void getVoucherCenter(final int fromtype){
        //0.开始加载
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if(!RegHelper.isNetwork(this)) return;

        //1.加载动画
        AnimationDrawable mAnimationDrawable    = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(mAnimationDrawable);
        loadImage.setVisibility(View.VISIBLE);
        mAnimationDrawable.start();

        JSONObject jsonObject                   = new JSONObject();
        App mApp                                = (App) getApplication();
        UserData mUserData                      = mApp.getUserData();       //得到会员信息

        try {
            // With no logged-in user, empty strings are sent for userid and token.
            jsonObject.put("userid", mUserData == null ? "" : mUserData.getUserid());
            jsonObject.put("token", mUserData == null ? "" : mUserData.getToken());
            jsonObject.put("fromtype", fromtype);                       //0.领福币 10.会员中心 20.捐赠善款
        }catch (Exception e) {
            e.printStackTrace();
        }
        // Both callbacks end in onVoucherResult with the captured fromtype, and a failure passes a
        // null result. A reply that arrives after the user switched pages still fills the page it
        // was requested for.
        HttpRequest.getInstance().executePost(true, "/api.php?c=Payordertwo&a=index", jsonObject, new OnHttpResultListener() {

            @Override
            public void onHttpSuccess(int code, String msg, String result) {
                onVoucherResult(code, msg, result, fromtype);
            }

            @Override
            public void onHttpFail(int code, String msg) {
                onVoucherResult(code, msg, null, fromtype);
            }
        });

    }

    /**
     * 获取领福币中心 返回信息
     * @param code      状态码
     * @param msg       返回信息
     * @param result    返回内容
     * @param fromtype  0.领福币 10.会员中心 20.捐赠善款
     */
    public void onVoucherResult(int code, String msg, String result, int fromtype){

        //1.加载图片(加载完成)
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        List<VoucherObject> datalist                = new ArrayList<VoucherObject>();
        JSONObject   jsonObject                     = null;
        String moneyText                            = "";
        int bind_phone                              = -1;
        String notice                               = "";
        String linkurl_title                        = "";   //链接标题
        String linkurl                              = "";   //链接url

        // Parsing happens only on code 0. Any exception turns the code into 1 and picks the
        // message by whether result was null: network_exception when it was, json_exception
        // otherwise.
        if(code == 0) {
            try {
                jsonObject                          = new JSONObject(result);
                moneyText                           = RegHelper.getJSONString(jsonObject, "balance");
                bind_phone                          = RegHelper.getJSONInt(jsonObject, "bind_phone");
                linkurl_title                       = RegHelper.getJSONString(jsonObject, "linkurl_title");
                linkurl                             = RegHelper.getJSONString(jsonObject, "linkurl");
                notice                              = RegHelper.getJSONString(jsonObject, "notice");
                // Every list item becomes a new VoucherObject that starts unselected, so each
                // reload clears the user's earlier selection.
                JSONArray jsonArray = new JSONArray(RegHelper.getJSONArrayText(jsonObject, "list"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonItem             = jsonArray.getJSONObject(i);
                    VoucherObject mVoucherObject	= new VoucherObject(RegHelper.getJSONInt(jsonItem, "id"), RegHelper.getJSONString(jsonItem, "amount"), RegHelper.getJSONString(jsonItem, "price"), RegHelper.getJSONString(jsonItem, "amount_txt"));
                    datalist.add(mVoucherObject);
                }
            }catch (Exception e) {
                e.printStackTrace();
                code                                = 1;
                msg                                 = getResources().getString(result == null ? R.string.network_exception :  R.string.json_exception);    //0.网络异常  1.数据异常
            }
        }

        // Routing follows the fromtype argument. Type 20 uses only the balance and binding flag,
        // and ignores the list and notice. Type 10 fills the membership page. Every other type,
        // such as 0 or 1, fills page 0 and its link fields.
        if(code == 0){//获取成功
            if(fromtype == 20) {
                donate_bind_phone                   = bind_phone;
                donateMoneyText.setText(moneyText);
            }else if(fromtype == 10){
                vip_bind_phone                      = bind_phone;
                vipMoneyText.setText(moneyText);
                vipPromptText.setText(notice);

                // The first successful reply creates and attaches the adapter; later replies swap
                // in the new list, and the grid redraws.
                if(vipAdapter == null){
                    vipAdapter                      = new VoucherAdapter(this, datalist);
                    vipGridView.setAdapter(vipAdapter);
                }else{
                    vipAdapter.updateListData(datalist);
                }
            }else {
                voucher_bind_phone                  = bind_phone;
                voucher_linkurl_title               = linkurl_title;
                voucher_linkurl                     = linkurl;
                amountText.setText(moneyText);
                // The explain row is hidden when the server gives no link title, so an empty link
                // cannot be opened.
                amountExplainLayout.setVisibility(TextUtils.isEmpty(voucher_linkurl_title) ? View.GONE : View.VISIBLE);
                amountExplainText.setText(voucher_linkurl_title);
                amountPromptText.setText(notice);

                if(amountAdapter == null){
                    amountAdapter                   = new VoucherAdapter(this, datalist);
                    amountGridView.setAdapter(amountAdapter);
                }else{
                    amountAdapter.updateListData(datalist);
                }
            }
        }else{
            // On failure the page keeps its earlier values. Code 2 also clears the stored user and
            // opens the login page for REQUEST_LOGIN. Every failure, code 2 included, shows the
            // message as a toast.
            if(code == 2) {//登录过期
                ((App)getApplication()).setUserData(null);		//清空用户信息
                Intent intLogin = new Intent(VoucherCenterPage.this, LoginPage.class);
                startActivityForResult(intLogin, REQUEST_LOGIN);
            }
            doToast(msg);
        }
    }


    /**
     * 福币选项Adapter
     * @name VoucherAdapter
     */
    class VoucherAdapter extends BaseAdapter {
        /**
         * Holds the context used for inflating and the list that getDataAdapter returns. Selection
         * flags changed here are the same objects onClick reads.
         */
        Context context                                 = null;
        List<VoucherObject> datalist					= null;

        public VoucherAdapter(Context context, List<VoucherObject> datalist) {
            super();
            this.context = context;
            this.datalist = datalist;
        }

        /**
         * Replaces the list reference rather than copying it, then asks the grid to redraw.
         */
        public void updateListData(List<VoucherObject> list){
            this.datalist = list;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list counts as zero items, so the grid shows nothing instead of failing.
            return datalist == null ? 0 : datalist.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return datalist.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder                           = null;
            if (convertView == null) {
                holder                                  = new ViewHolder();
                // A ViewHolder is created only for a new view and is kept in the view's tag, so
                // recycled views skip the findViewById lookups.
                convertView                             = LayoutInflater.from(context).inflate(R.layout.item_voucher_center, null);
                holder.concernLinear	                = (LinearLayout) convertView.findViewById(R.id.concernLinear);
                holder.concernText	                    = (TextView) convertView.findViewById(R.id.concernText);
                holder.rechargeText	                    = (TextView) convertView.findViewById(R.id.rechargeText);
                convertView.setTag(holder);
            } else {
                holder                                  = (ViewHolder) convertView.getTag();
            }

            final VoucherObject bookObject                 = (VoucherObject) getItem(position);
            // The first "#" in amount_txt becomes "<small><small>+", and the tags are closed at
            // the end. Example: "100#20" renders as "100<small><small>+20</small></small>", so the
            // bonus part shows smaller.
            holder.concernText.setText(Html.fromHtml(bookObject.amount_txt.replace("#", "<small><small>+") + "</small></small>"));
            holder.concernText.setSelected(bookObject.isSelected);
            // The price string is shown with the 元 suffix appended.
            holder.rechargeText.setText(bookObject.price + "元");
            holder.rechargeText.setSelected(bookObject.isSelected);
            // All three views share the item's selected state, so the drawables can show the
            // chosen option.
            holder.concernLinear.setSelected(bookObject.isSelected);

            // The listener is set again on each bind, because a recycled view may now show a
            // different item.
            holder.concernLinear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    setItemSelected(bookObject);
                }
            });

            return convertView;
        }

        /**
         * 设置选中状态
         * @param voucherObj
         */
        private void setItemSelected(VoucherObject voucherObj){

            // Compares by identity: only the tapped object becomes selected and every other object
            // is cleared, giving single selection within this adapter's list.
            for (VoucherObject voucherObject : datalist) {
                voucherObject.isSelected = voucherObject == voucherObj;
            }

            updateListData(datalist);
        }

        public List<VoucherObject> getDataAdapter() {
            // Never returns null, so onClick can call size() and iterate without its own null
            // check.
            return datalist == null ? new ArrayList<VoucherObject>() : datalist;
        }

        /**
         * Caches the three child views of one grid cell.
         */
        class ViewHolder {
            LinearLayout concernLinear		= null;
            TextView concernText	        = null;
            TextView rechargeText	        = null;
        }
    }

    /**
     * 福币选项
     * @name VoucherObject
     */
    class VoucherObject {
        /**
         * The id, amount and price come from a list entry in the server reply and are passed
         * unchanged to VoucherPayment.
         */
        int id                             = 0;
        String amount				= null;
        String price				= null;
        /**
         * Display text in which "#" marks where the smaller bonus part begins.
         */
        String amount_txt                  	= null;
        boolean isSelected                  = false;

        public VoucherObject(int id, String amount, String price, String amount_txt) {
            this.id                         = id;
            this.amount                     = amount;
            this.price                      = price;
            this.amount_txt                 = amount_txt;
            // Every new option starts unselected; selection changes only through setItemSelected.
            this.isSelected                 = false;
        }
    }

    /**
     * onActivityResult 回调返回
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a login that returns RESULT_OK with data, the current page reloads using the new
        // user's credentials.
        if(requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && data != null){
            if(mPagesLayout != null) updateIndexData(mPagesLayout.getPosition());
        }
        // A payment counts as finished only with RESULT_OK, non-null data and a true paySuccess
        // extra.
        if(requestCode == REQUEST_PAY && resultCode == RESULT_OK && data != null && data.getBooleanExtra("paySuccess", false)){
            // When opened with fromtype 1, the payment data is handed back to the caller and this
            // screen closes. Otherwise the current page reloads so the balance and options are
            // refreshed.
            if(mFromtype == 1){
                setResult(RESULT_OK, data);
                finish();
            }else{
                if(mPagesLayout != null) updateIndexData(mPagesLayout.getPosition());
            }
        }
    }
}
