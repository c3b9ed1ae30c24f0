/*
 * Shows the user's yuan balance and converts an entered amount into 福币 at ten coins per yuan, then
 * posts the conversion to the server. A text watcher keeps the coin preview in step with the input
 * and limits it to one decimal place. The 兑换 button checks the amount before getExchangePage sends
 * it. onExchangeResult either returns RESULT_OK to the caller and closes, or dismisses the dialog
 * and shows the server message.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tools.ConvertUtil;
import com.tellaro.buddhas.utils.RegHelper;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class ExchangePage extends BaseActivity {

	/**
	 * Request code checked in onActivityResult; a matching OK result resubmits the amount still in
	 * moneyEdit.
	 */
	private static final int REQUEST_LOGIN = 1;
	EditText moneyEdit = null;
	TextView messText = null;
	TextView exchangeText = null;
	TextView amountText = null;
	LoadingDialog loadDialog = null;
	ImageView loadImage = null;
	LinearLayout dataLayout = null;
	ImageView dataImage = null;
	TextView dataText = null;
	LinearLayout networkLayout = null;

	/**
	 * Balance in yuan from the launching intent; before any input the preview shows gd_balance *
	 * 10, e.g. 2.50 yuan gives 25.00 coins.
	 */
	float gd_balance = 0.00f;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_exchange_page);
		// 设置应用内状态栏
		RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

		loadDialog = new LoadingDialog(this);

		Bundle data = getIntent().getExtras();
		gd_balance = data.getFloat("gd_balance");

		ImageView appBack = (ImageView) findViewById(R.id.appBack);
		appBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		TextView appTitle = (TextView) findViewById(R.id.appTitle);
		appTitle.setText("兑换福币");

		moneyEdit = (EditText) findViewById(R.id.moneyEdit);//输入金额
		messText = (TextView) findViewById(R.id.messText);//可兑换福币
		exchangeText = (TextView) findViewById(R.id.exchangeText);//兑换
		amountText = (TextView) findViewById(R.id.amountText);

		// The pattern keeps at least one integer digit and exactly two decimals, so 3 prints as
		// 3.00 and 0.5 as 0.50.
		amountText.setText("输入兑换金额(" + new DecimalFormat("##########0.00").format(gd_balance) + "元)");//提示
		messText.setText("可兑换福币：" + new DecimalFormat("##########0.00").format(gd_balance * 10) + "福币");//提示

		loadImage = (ImageView) findViewById(R.id.loadImage);
		dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
		dataImage = (ImageView) findViewById(R.id.dataImage);
		dataText = (TextView) findViewById(R.id.dataText);
		networkLayout = (LinearLayout) findViewById(R.id.networkLayout);


		moneyEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Recomputes the preview on every edit: empty input shows the full balance,
				// otherwise the typed amount times ten, with 0.00 passed as the conversion
				// fallback.
				String mony = moneyEdit.getText().toString().trim();
				if(mony.equals("") || mony == null){
					messText.setText("可兑换福币："+new DecimalFormat("##########0.00").format(gd_balance * 10)+"福币");
				}else{
					messText.setText("可兑换福币："+new DecimalFormat("##########0.00").format(ConvertUtil.convertToFloat(mony,0.00f) * 10)+"福币");
				}

				String temp = s.toString();
				// 小数点后最多保留一位
				int posDot = temp.indexOf(".");
				// No dot, or a dot as the first character, leaves the text as typed.
				if (posDot <= 0)
					return;

				// With more than one digit after the dot the second decimal digit is removed: for
				// "12.34" posDot is 2 and 5 - 2 - 1 = 2, so delete(4, 5) leaves "12.3". The delete
				// edits the Editable in place and fires this watcher again for the shorter text.
				if (temp.length() - posDot - 1 > 1) {
					s.delete(posDot + 2, posDot + 3);
				} else {
					// Here the product is concatenated as a plain float string rather than through
					// DecimalFormat.
					messText.setText("可兑换福币："+ConvertUtil.convertToFloat(mony,0.00f) * 10+ "福币");

				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		//兑换
		exchangeText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				String money = moneyEdit.getText().toString().trim();
				// Amounts under 0.10 yuan stop here with a toast and send no request, including
				// input that takes the 0.0 fallback.
				if (ConvertUtil.convertToFloat(money, 0.0f) < 0.10f) {
					doToast("兑换金额大于0.1元");
				} else {
					getExchangePage(money);
				}
			}
		});
	}

	/**
	 * 判断String是否是整数
	 */
	public  boolean isInteger(String value) {
		// True only when the whole string parses as a 32-bit int; null, empty, "1.5" or
		// out-of-range input throws NumberFormatException and gives false.
		try {
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * 兑换
	 */
	public void getExchangePage(String money) {

		if (!RegHelper.isNetwork(this)) {
			doToast(R.string.no_network);
			return;
		}

		//LoadingDialog弹出
		loadDialog.setLoadingMsg("提交中...");
		loadDialog.show();

		//获取本地用户userId
		App appData = (App) getApplication();
		UserData userData = appData.getUserData();

		// The request carries the stored user id and token plus the trimmed field text as the
		// amount.
		JSONObject params = new JSONObject();
		try {
			params.put("userid", userData.getUserid());
			params.put("token", userData.getToken());
			params.put("amount", money);//兑换金额
		} catch (Exception e) {
			e.printStackTrace();
		}

		//调用url
		HttpRequest.getInstance().executePost(true, "/api.php?c=Invite&a=gdtoamount", params, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int code, String message, String data) {
				onExchangeResult(code, message, data);
			}

			@Override
			public void onHttpFail(int code, String message) {
				onExchangeResult(code, message, null);
			}
		});
	}

	public void onExchangeResult(int code, String message, String data) {

		// Code 0 is success: the caller gets RESULT_OK with "exchange" set to true, and the page
		// finishes.
		if (code == 0) {

			// 通知
			doToast(message);
			Intent extra = new Intent();
			extra.putExtra("exchange", true);
			setResult(RESULT_OK, extra);
			finish();
		} else {

			loadDialog.dismiss();
			// Code 2 clears the stored user data and opens LoginPage; the message is toasted on
			// every failure.
			if (code == 2) {
				App appData = (App) getApplication();
				appData.setUserData(null);
				// 登录
				Intent home = new Intent(this, LoginPage.class);
				startActivity(home);
			}

			doToast(message);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A login result resubmits only with RESULT_OK and a data intent, using whatever amount is
		// in the field at that moment.
		if (requestCode == REQUEST_LOGIN) {

			if (resultCode == RESULT_OK && data != null) {
				String money = moneyEdit.getText().toString().trim();
				getExchangePage(money);
			}
		}
	}

}
