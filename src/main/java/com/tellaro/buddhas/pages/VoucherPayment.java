/*
 * Lets the user pick a payment method for an order described by the launching intent's extras,
 * then starts that payment and reports success back to the caller. onCreate reads the extras,
 * registers a receiver for the WeChat and pay-back broadcasts, and calls getPayment to load the
 * method list, which onPaymentResult stores in datalist with typeid 1 preselected. The confirm
 * button takes the selected PaymentObject through getRechargeSuccess (order creation) and
 * onRechargeResult, which hands off to Alipay, WeChat, a web view activity or setPayGuanchan
 * depending on typeid. Finished Alipay and WeChat flows broadcast App.INDEX_PAY_BACK, and the
 * receiver turns that into setPayBack, closing the page with RESULT_OK.
 */
package com.tellaro.buddhas.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.pay.AlipayUtils;
import com.tellaro.buddhas.pay.WXPayUtils;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.common.LogUtils;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoucherPayment extends BaseActivity {

	private static final String TAG = "VoucherPayment";

	private static final int REQUEST_LOGIN = 1;
	private static final int REQUEST_PAY = 1;

	TextView moneyText = null;
	ListView listView = null;

	ImageView loadImage = null;

	LinearLayout dataLayout = null;
	ImageView dataImage = null;
	TextView dataText = null;

	LinearLayout networkLayout = null;
	TextView networkBttn = null;
	Button comtBttn = null;
	
	LoadingDialog loadDialog = null;
	
	List<PaymentObject> datalist = new ArrayList<>();
	PaymentAdapter payAdapter = null;
	
	IWXAPI wxApi = null;
	WXBroadcastReceiver mReceiver = null;

	/**
	 * Order id from the "id" extra, sent to the server as "pay_id" when the order is created.
	 */
	int id = -1;
    String amount=null;
    String price=null;//金额
    /**
     * Controls both the header text and the request body: 10 and 20 hide the amount suffix, and 20
     * also sends price with the order.
     */
    int fromtype=0;//0购买福币

	/**
	 * Marks only the given object as selected by reference comparison, so exactly one row is
	 * checked when data is in datalist. The adapter is then refreshed with the same list.
	 */
	private void setItemSelected(PaymentObject data){
		for(PaymentObject po : datalist){
			po.isSelected = (po==data) ? true : false;
		}
		payAdapter.updateListData(datalist);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.voucher_payment_page);
		RegHelper.setStatuBarPage(VoucherPayment.this, findViewById(R.id.statusBarView));

		loadDialog = new LoadingDialog(this);

		// The receiver must be registered before any payment starts, because WeChat results and
		// the pay-back signal arrive only as broadcasts. It is unregistered in onDestroy.
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
		mReceiver = new WXBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(App.INDEX_WEIXIN_PAY);
		filter.addAction(App.INDEX_PAY_BACK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}

		// getExtras() must not return null here, so the launcher has to supply extras. A missing
		// "id" reads as 0 and missing strings as null.
		id = getIntent().getExtras().getInt("id");
		amount = getIntent().getExtras().getString("amount");
		price = getIntent().getExtras().getString("price");

		fromtype=getIntent().getIntExtra("fromtype",0);

		ImageView appBack = (ImageView)findViewById(R.id.appBack);
		appBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
		TextView appTitle = (TextView)findViewById(R.id.appTitle);
		appTitle.setText("选择支付方式");

		moneyText = (TextView)findViewById(R.id.moneyText);
		listView = (ListView)findViewById(R.id.listView);
		loadImage = (ImageView)findViewById(R.id.loadImage);
		dataLayout = (LinearLayout)findViewById(R.id.dataLayout);
		dataImage = (ImageView)findViewById(R.id.dataImage);
		dataText = (TextView)findViewById(R.id.dataText);
		networkLayout = (LinearLayout)findViewById(R.id.networkLayout);
		networkBttn = (TextView)findViewById(R.id.networkBttn);
		comtBttn = (Button)findViewById(R.id.comtBttn);
		networkBttn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				getPayment();
			}
		});
        // Shows price large in dark red, followed by the amount only for other fromtype values.
        // For example price "30", amount "300", fromtype 0 gives "30 (购买300福币)", while fromtype 10
        // gives just "30".
        moneyText.setText(Html.fromHtml(
                "<font color='#6f2108'><big><big><big><big>"+price+ "</big></big></big></big></font>"
                +"<font color='#fc9153'></font> "+
                ((fromtype==10||fromtype==20)?"":("(购买"+amount+"福币)"))
        ));

        comtBttn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

			    PaymentObject data = null;
				// Keeps the last selected item found; since setItemSelected leaves at most one
				// selected, that is the chosen method.
				for(PaymentObject po : datalist){
					data = po.isSelected ? po : data;
				}
				if(data==null){
					doToast("请选择支付方式");
				}else if( data.typeid==2&&!isWeiXinClientAvailable()){
                    doToast("您尚未安装微信或者安装的微信版本不支持");
                }else{
					getRechargeSuccess(data);
				}

			}
		});

		getPayment();
	}

	/**
	 * Shows the retry layout when offline and stops there; the retry button calls this method
	 * again. Otherwise it starts the loading animation and posts to the payType endpoint, with
	 * both outcomes going to onPaymentResult.
	 */
	public void getPayment(){

		networkLayout.setVisibility(RegHelper.isNetwork(VoucherPayment.this) ? View.GONE : View.VISIBLE);
		networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
		if(!RegHelper.isNetwork(VoucherPayment.this)) {
			return;
		}

		AnimationDrawable circle = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
		loadImage.setImageDrawable(circle);
		loadImage.setVisibility(View.VISIBLE);
		circle.start();

		JSONObject jsonObj = new JSONObject();

		HttpRequest.getInstance().executePost(true, "/api.php?c=Payordertwo&a=payType", jsonObj, new OnHttpResultListener() {

			@Override
			public void onHttpSuccess(int code, String msg, String data) {
				onPaymentResult(code, msg, data);
			}

			@Override
			public void onHttpFail(int code, String msg) {
				onPaymentResult(code, msg, null);
			}
		});
	}

	public void onPaymentResult(int code, String msg, String data){

		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);

		// datalist is replaced only when a result succeeds. On failure the previous list stays in
		// place, matching what the adapter shows.
		List<PaymentObject> list = new ArrayList<>();
		if(code==0) {
			try {
				if (!TextUtils.isEmpty(data)) {
					JSONArray jsonArray = new JSONArray(data);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObj = jsonArray.getJSONObject(i);

						PaymentObject payData = new PaymentObject(
								RegHelper.getJSONInt(jsonObj, "typeid"),
								RegHelper.getJSONString(jsonObj, "name"),
								RegHelper.getJSONInt(jsonObj, "isshow")
						);
						list.add(payData);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				code = -1;
				// The toast text depends on data: a null body is reported as a network problem, a
				// present body that failed to parse as a JSON problem.
				msg = getResources().getString(data==null ? R.string.network_exception : R.string.json_exception);
			}

		}
		if(code==0) {
			datalist = list;
			for(PaymentObject pay : datalist){
				// Preselects the typeid 1 method; if the server sends none, nothing is selected
				// and confirming only shows a toast.
				pay.isSelected = pay.typeid==1 ? true : false;
			}
			if(payAdapter == null){
				payAdapter = new PaymentAdapter(VoucherPayment.this, datalist);
				listView.setAdapter(payAdapter);
			}else{
				payAdapter.updateListData(datalist);
			}

		}else{

			// Code 2 clears the stored user and opens the login page, and the message is still
			// shown.
			if(code==2) {
				((App) getApplication()).setUserData(null);
				Intent intent = new Intent(VoucherPayment.this, LoginPage.class);
				startActivityForResult(intent, REQUEST_LOGIN);
			}

			doToast(msg);
		}
	}

	/**
	 * Refuses to start when offline, then shows the blocking dialog and posts the createOrder
	 * request for the chosen method. The result and the same PaymentObject go to onRechargeResult.
	 */
	public void getRechargeSuccess(PaymentObject data){

		if(!RegHelper.isNetwork(VoucherPayment.this)) {
			doToast(R.string.no_network);
			return;
		}

		loadDialog.setLoadingMsg("提交中...");
		loadDialog.show();

		JSONObject jsonObj = new JSONObject();
		UserData userData = ((App)getApplication()).getUserData();

		try {
			jsonObj.put("userid", userData.getUserid());
			jsonObj.put("token", userData.getToken());
			jsonObj.put("pay_id", id);
			jsonObj.put("phonetype", 2);
			jsonObj.put("paytype", data.typeid);
			jsonObj.put("fromtype", fromtype);
			// Price is sent only for fromtype 20; other flows send just the order id and the
			// method.
			if(fromtype == 20){
				jsonObj.put("price", this.price);
			}

		}catch(Exception e) {
			e.printStackTrace();
		}

		HttpRequest.getInstance().executePost(false, "/api.php?c=Payordertwo&a=createOrder", jsonObj, new OnHttpResultListener() {

			@Override
			public void onHttpSuccess(int code, String msg, String result) {
				onRechargeResult(code, msg, result, data);
			}

			@Override
			public void onHttpFail(int code, String msg) {
				onRechargeResult(code, msg, null, data);
			}
		});
	}

	/**
	 * Works in two passes. The first parses the response according to payment.typeid, and a parse
	 * error turns code into -1 with a matching message. The second dispatches on the same typeid
	 * to start the actual payment.
	 */
	public void onRechargeResult(int code, String msg, String data, PaymentObject payment){

		loadDialog.dismiss();

		String result = "", orderNo = "";
		String appid = "", noncestr = "", packageValue = "", partnerid = "";
		String prepayid = "", timestamp = "", sign = "";
		if(code==0) {
			try {

				// For Alipay the whole response string is the order info passed unchanged to
				// payV2.
				if(payment.typeid == 1){//支付宝
					result = data;
				}else if(payment.typeid == 2){//微信
					// WeChat needs the seven signed request fields, read from the JSON object into
					// the locals used by WXPayUtils.pay.
					if(!TextUtils.isEmpty(data)){
						JSONObject jsonObj = new JSONObject(data);
						appid = RegHelper.getJSONString(jsonObj, "appid");
						noncestr = RegHelper.getJSONString(jsonObj, "noncestr");
						packageValue = RegHelper.getJSONString(jsonObj, "package");
						partnerid = RegHelper.getJSONString(jsonObj, "partnerid");
						prepayid = RegHelper.getJSONString(jsonObj, "prepayid");
						timestamp = RegHelper.getJSONString(jsonObj, "timestamp");
						sign = RegHelper.getJSONString(jsonObj, "sign");
						RegHelper.getJSONString(jsonObj, "pay_id");
						RegHelper.getJSONString(jsonObj, "pay_no");

					}
				}else if(payment.typeid == 3){
					// Type 3 and type 100 both need only the order number; type 3 opens the web
					// view and type 100 goes to setPayGuanchan.
					if(!TextUtils.isEmpty(data)){
						JSONObject jsonObj = new JSONObject(data);
						orderNo = RegHelper.getJSONString(jsonObj, "order_no");
					}
				}else if(payment.typeid == 100){

					if(!TextUtils.isEmpty(data)){
						JSONObject jsonObj = new JSONObject(data);
						orderNo = RegHelper.getJSONString(jsonObj, "order_no");

					}

				}

			}catch(Exception e) {
				e.printStackTrace();
				code = -1;
				msg = getResources().getString(data==null ? R.string.network_exception : R.string.json_exception);
			}
		}
		if(code==0) {

			if(payment.typeid == 1){
				AlipayUtils alipay = AlipayUtils.newInstance(this, alipayListener);
				alipay.payV2(result);
			}else if(payment.typeid == 2){
				WXPayUtils weixin = WXPayUtils.newInstance(this);
				weixin.pay(wxApi, appid, partnerid, prepayid, packageValue, noncestr, timestamp, sign);
			}else if(payment.typeid == 3){

				loadDialog.dismiss();
				Intent intent = new Intent(VoucherPayment.this, RongBaoWebView.class);
				intent.putExtra("order_no", orderNo);
				// Its result returns through onActivityResult under REQUEST_PAY.
				startActivityForResult(intent, REQUEST_PAY);
			}else if(payment.typeid == 100){
				setPayGuanchan(orderNo);
			}else{

				loadDialog.dismiss();
				doToast("暂未添加");
			}
		}else{

			loadDialog.dismiss();
			// Unlike onPaymentResult, login here is started without waiting for a result.
			if(code==2) {
				((App)getApplication()).setUserData(null);
				Intent intent = new Intent(VoucherPayment.this, LoginPage.class);
				startActivity(intent);
			}

			doToast(msg);
		}

	}

	/**
	 * Success, verification and cancel all broadcast App.INDEX_PAY_BACK, which the receiver
	 * handles by finishing with paySuccess true. Failure only shows the message, so the user can
	 * pick another method.
	 */
	AlipayUtils.AlipayListener alipayListener = new AlipayUtils.AlipayListener() {

		@Override
		public void onSuccess(String msg) {
			doToast(msg);

			Intent intent = new Intent(App.INDEX_PAY_BACK);
			sendBroadcast(intent);
		}

		@Override
		public void onVerification(String msg) {
			doToast(msg);
			Intent intent = new Intent(App.INDEX_PAY_BACK);
			sendBroadcast(intent);
		}

		@Override
		public void onFail(String msg) {
			doToast(msg);
		}

		@Override
		public void onCancel(String msg) {
			doToast(msg);
			Intent intent = new Intent(App.INDEX_PAY_BACK);
			sendBroadcast(intent);
		}
	};


	/**
	 * Settles a type 100 order by posting its order number with the user's credentials to
	 * payAction. The outcome is handled by onGuanchanResult.
	 */
	public void setPayGuanchan(String orderNo){
		JSONObject jsonObj = new JSONObject();
		UserData userData = ((App)getApplication()).getUserData();

		try {
			jsonObj.put("userid", userData.getUserid());
			jsonObj.put("token", userData.getToken());
			jsonObj.put("order_no",orderNo);
		}catch(Exception e) {
			e.printStackTrace();
		}

		HttpRequest.getInstance().executePost(true, "/api.php?c=Payordertwo&a=payAction", jsonObj, new OnHttpResultListener() {

			@Override
			public void onHttpSuccess(int code, String msg, String data) {
				onGuanchanResult(code, msg, data);
			}

			@Override
			public void onHttpFail(int code, String msg) {
				onGuanchanResult(code, msg, null);
			}
		});
	}

	/**
	 * On success the caller gets RESULT_OK with paySuccess true and the page closes. On code 2 the
	 * stored user is cleared and login opens before the message is shown.
	 */
	public void onGuanchanResult(int code, String msg, String data){

		loadDialog.dismiss();
		if(code==0) {

			Intent intent = new Intent();
			intent.putExtra("paySuccess", true);
			setResult(RESULT_OK, intent);
			finish();
		}else{

			if(code==2) {
				((App) getApplication()).setUserData(null);
				Intent intent = new Intent(VoucherPayment.this, LoginPage.class);
				startActivity(intent);
			}

			doToast(msg);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A returning web view payment reloads the method list. If it also reports paySuccess, its
		// intent is forwarded unchanged to the caller and the page closes.
		if(requestCode==REQUEST_PAY && resultCode==RESULT_OK && data!=null){
			getPayment();
		}
		if(requestCode==REQUEST_PAY && resultCode==RESULT_OK && data!=null) {
			boolean paySuccess = data.getBooleanExtra("paySuccess", false);
			if (paySuccess) {
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(mReceiver);
	}

	/**
	 * Shared exit for the pay-back broadcast, giving the caller the same result shape as
	 * onGuanchanResult.
	 */
	private void setPayBack(){
		Intent intent = new Intent();
		intent.putExtra("paySuccess", true);
		setResult(RESULT_OK, intent);
		finish();
	}

	class WXBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Reads errCode from the extras. Every code except auth denied re-broadcasts
			// App.INDEX_PAY_BACK, which this same receiver picks up in a later call and turns into
			// setPayBack. Auth denied only shows a toast, so the page stays open.
			if(intent.getAction().equals(App.INDEX_WEIXIN_PAY)){
				int code = -1;
				Bundle bundle = intent.getExtras();
				code = bundle.getInt("errCode");
				if(code == BaseResp.ErrCode.ERR_OK){

					Toast.makeText(VoucherPayment.this, "支付成功", Toast.LENGTH_LONG).show();
					Intent broadcast = new Intent(App.INDEX_PAY_BACK);
					sendBroadcast(broadcast);
				}else if(code == BaseResp.ErrCode.ERR_USER_CANCEL){
					Toast.makeText(VoucherPayment.this, "支付取消", Toast.LENGTH_LONG).show();
					Intent broadcast = new Intent(App.INDEX_PAY_BACK);
					sendBroadcast(broadcast);
				}else if(code ==  BaseResp.ErrCode.ERR_AUTH_DENIED){
					Toast.makeText(VoucherPayment.this, "支付被拒绝", Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(VoucherPayment.this, "支付返回", Toast.LENGTH_LONG).show();
					Intent broadcast = new Intent(App.INDEX_PAY_BACK);
					sendBroadcast(broadcast);
				}
			}
			if(intent.getAction().equals(App.INDEX_PAY_BACK)){
				setPayBack();
			}
		}
	}

	/**
	 * Requires the WeChat client to be installed and its supported API level to pass
	 * isWXAppSupportAPI; without an API object the result is false.
	 */
	private boolean isWeiXinClientAvailable() {
		if (wxApi == null) return false;
		return wxApi.isWXAppInstalled() && isWXAppSupportAPI();
	}

	/**
	 * An exception while querying leaves the level at 0, which fails the fixed minimum below, so
	 * WeChat is treated as unavailable.
	 */
	private boolean isWXAppSupportAPI() {
		int wxSdkVersion = 0;
		try {
			wxSdkVersion = (wxApi != null) ? wxApi.getWXAppSupportAPI() : 0;
		} catch (Exception e) {
			LogUtils.e(TAG, "isWXAppSupportAPI Exception: " + e.getMessage());
		}
		return wxSdkVersion >= 620756993;
	}

	/**
	 * Holds a reference to the list rather than a copy, so in-place changes such as isSelected
	 * show after notifyDataSetChanged. updateListData swaps in a new list when onPaymentResult
	 * replaces datalist.
	 */
	class PaymentAdapter extends BaseAdapter {

		Context context = null;
		List<PaymentObject> datalist = null;

		public PaymentAdapter(Context context, List<PaymentObject> datalist) {
			super();
			this.context = context;
			this.datalist = datalist;
		}

		public void updateListData(List<PaymentObject> datalist) {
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
			return position;
		}

		class ViewHolder {
			ImageView payImg;
			TextView concernText;
			ImageView checkImg;
		}

		/**
		 * Reuses rows through the ViewHolder stored in the view tag. The icon comes from typeid,
		 * with 3 and 4 both using the bank image, and tapping the check image makes that row the
		 * only selected one.
		 */
		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {

			ViewHolder holder;
			if(view == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(R.layout.item_voucher_payment, null);
				holder.payImg = (ImageView) view.findViewById(R.id.payImg);
				holder.concernText = (TextView) view.findViewById(R.id.concernText);
				holder.checkImg = (ImageView) view.findViewById(R.id.checkImg);
				view.setTag(holder);
			}else {
				holder = (ViewHolder) view.getTag();
			}

			final PaymentObject pay = datalist.get(position);
			if(pay.typeid == 1){

				TCUtils.showCirclepicWithUrl(context, holder.payImg, "", R.drawable.pay_alipay_img);
			}else if(pay.typeid == 2){

				TCUtils.showCirclepicWithUrl(context, holder.payImg, "", R.drawable.pay_weixin_img);
			}else if(pay.typeid == 3){

				TCUtils.showCirclepicWithUrl(context, holder.payImg, "", R.drawable.pay_bank_img);
			}else if(pay.typeid == 4){

				TCUtils.showCirclepicWithUrl(context, holder.payImg, "", R.drawable.pay_bank_img);
			}
			holder.concernText.setText(pay.name);
			holder.checkImg.setSelected(pay.isSelected);
			holder.checkImg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					setItemSelected(pay);
				}
			});

			return view;
		}
	}

	/**
	 * One payment method from the payType response. isSelected starts false and is set by
	 * onPaymentResult and setItemSelected.
	 */
	class PaymentObject {
		int typeid;
		String name;
		int isshow;
		boolean isSelected;

		public PaymentObject(int typeid, String name, int isshow) {
			super();
			this.typeid = typeid;
			this.name = name;
			this.isshow = isshow;
			this.isSelected = false;
		}
	}
}
