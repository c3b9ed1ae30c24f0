/*
 * Loads a list of offerable items for the `typeid` passed in by the caller and shows them as pages
 * in a pager. The user can confirm one of them to send an offering request. `onCreate` reads the
 * extras and calls `getPleaseDate`, whose POST reply goes to `onDateResult`; that method builds
 * `BuddhaObject` entries for `PleaseDateAdapter` and turns to the page whose id matches `lifoid`.
 * A confirmed item goes through `getAddBuddhas`, whose reply goes to `onDetailResult`; on success
 * it hands the item's details back to the caller and finishes. A reply code of 2 on either request
 * clears the stored user and opens `LoginPage`.
 */
package com.tellaro.buddhas.pages;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.TributeDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.UiPagerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PleaseBuddhas extends BaseActivity {

	TextView		titleText		= null;

	UiPagerView		pagerview		= null;
	ImageView		loadImage		= null;
	LinearLayout	dataLayout		= null;
	ImageView		dataImage		= null;
	TextView		dataText		= null;
	LinearLayout	networkLayout	= null;
	TextView		networkBttn		= null;

	LoadingDialog	loadDialog		= null;

	List<BuddhaObject>	datalist	= null;
	PleaseDateAdapter	mAdapter	= null;

	/**
	 * Both are read from the intent extras in `onCreate`. `typeid` is sent with the list request,
	 * and `lifoid` picks which page is shown first.
	 */
	int				typeid			= -1;
	int				lifoid			= -1;

	TributeDialog	tributeDialog	= null;

	/**
	 * Lets `onActivityResult` recognise the return from the login page opened by `onDateResult`.
	 */
	private final static int	REQUEST_LOGIN	= 0x01;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.please_buddhas);
		RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

		loadDialog = new LoadingDialog(this);
		tributeDialog = new TributeDialog(this);
		((ImageView) findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// `getExtras()` must not be null here, so callers have to pass a bundle. A missing key
		// yields 0 from `getInt`, not the -1 default.
		typeid = getIntent().getExtras().getInt("typeid");
		lifoid = getIntent().getExtras().getInt("lifoid");

		titleText = (TextView) findViewById(R.id.appTitle);
		titleText.setText("请佛");

		pagerview = (UiPagerView) findViewById(R.id.pagerview);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
		dataImage = (ImageView) findViewById(R.id.dataImage);
		dataText = (TextView) findViewById(R.id.dataText);
		networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
		networkBttn = (TextView) findViewById(R.id.networkBttn);
		// The retry button simply re-runs the whole list fetch, including the network check.
		networkBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPleaseDate();
			}
		});
		getPleaseDate();
	}

	/**
	 * When offline, only the network layout is shown and no request is made. Otherwise the layout
	 * is hidden, the loading animation starts and the list request is posted; `onDateResult` stops
	 * the animation.
	 */
	public void getPleaseDate() {
		networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
		networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
		if (RegHelper.isNetwork(this)) {
			AnimationDrawable loadAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
			loadImage.setImageDrawable(loadAnimation);
			loadImage.setVisibility(View.VISIBLE);
			loadAnimation.start();

			JSONObject jsonobj = new JSONObject();
			App application = (App) getApplication();
			UserData userData = application.getUserData();
			try {
				// With no logged-in user the request is still sent, with an empty userid.
				jsonobj.put("userid", userData == null ? "" : userData.getUserid());
				jsonobj.put("typeid", typeid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Both callbacks go to `onDateResult`. A failure passes a null body together with its
			// own nonzero code, so the parsing step is skipped.
			HttpRequest.getInstance().executePost(true, "/api.php?c=Gift&a=tributeList", jsonobj, new OnHttpResultListener() {
				@Override
				public void onHttpSuccess(int httpCode, String httpMessage, String httpResult) {
					onDateResult(httpCode, httpMessage, httpResult);
				}

				@Override
				public void onHttpFail(int code, String message) {
					onDateResult(code, message, null);
				}
			});
		}
	}

	/**
	 * Code 0 means success. `datalist` is rebuilt from scratch on every call, so an empty or
	 * failed reply never keeps old entries.
	 */
	public void onDateResult(int httpCode, String httpMessage, String httpResult) {
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		datalist = new ArrayList<BuddhaObject>();
		if (httpCode == 0) {
			try {
				// A successful reply with an empty body leaves `datalist` empty, and the pager
				// gets zero pages.
				if (!TextUtils.isEmpty(httpResult)) {
					JSONArray jsonArray = new JSONArray(httpResult);
					int length = jsonArray.length();
					for (int i = 0; i < length; i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						datalist.add(new BuddhaObject(RegHelper.getJSONInt(jsonObject, "id"), RegHelper.getJSONString(jsonObject, "title"), RegHelper.getJSONString(jsonObject, "coverpath"), RegHelper.getJSONString(jsonObject, "content"), RegHelper.getJSONString(jsonObject, "price"), RegHelper.getJSONInt(jsonObject, "ishad")));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any parse exception sends the flow into the error branch below. The message is
				// the network text when there was no body and the JSON text otherwise.
				httpCode = -1;
				httpMessage = getResources().getString(httpResult == null ? R.string.network_exception : R.string.json_exception);
			}
		}
		if (httpCode == 0) {
			// The adapter is created and attached once; a reload only swaps its list.
			if (mAdapter == null) {
				mAdapter = new PleaseDateAdapter(PleaseBuddhas.this, datalist);
				pagerview.setAdapter(mAdapter);
			} else {
				mAdapter.updateDataList(datalist);
			}
			// If several entries match `lifoid`, the last one wins. If none match, the pager keeps
			// its current page.
			for (int i = 0; i < datalist.size(); i++) {
				if(datalist.get(i).id == lifoid){
					pagerview.setPageIndex(i);
				}
			}
		} else {
			// 账号失效，重新登录
			if (httpCode == 2) {
				App application = (App) getApplication();
				application.setUserData(null);
				Intent intent = new Intent(this, LoginPage.class);
				startActivityForResult(intent, REQUEST_LOGIN);
			}
			doToast(httpMessage);
		}
	}

	/**
	 * Offline, this only shows a toast; no dialog or request is made. `lifologid` is always sent
	 * as 0, and `lifoid` is the chosen item's id.
	 */
	public void getAddBuddhas(BuddhaObject buddhaObject) {
		if (!RegHelper.isNetwork(this)) {
			doToast(R.string.no_network);
			return;
		}
		loadDialog.setLoadingMsg("提交中...");
		loadDialog.show();

		JSONObject jsonobj = new JSONObject();
		App application = (App) getApplication();
		UserData userData = application.getUserData();
		try {
			jsonobj.put("userid", userData == null ? "" : userData.getUserid());
			jsonobj.put("token", userData == null ? "" : userData.getToken());
			jsonobj.put("lifologid", 0);
			jsonobj.put("lifoid", buddhaObject.id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost(true, "/api.php?c=Gift&a=addTribute", jsonobj, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int httpCode, String httpMessage, String httpResult) {
				onDetailResult(httpCode, httpMessage, httpResult);
			}

			@Override
			public void onHttpFail(int code, String message) {
				onDetailResult(code, message, null);
			}
		});
	}

	/**
	 * Dismisses the submit dialog first, then parses a single JSON object into locals. These stay
	 * at their defaults when the body is empty.
	 */
	public void onDetailResult(int httpCode, String httpMessage, String httpResult) {
		loadDialog.dismiss();

		int id = -1;
		String title = "";
		// This local `typeid` and the `lifoid` below hide the fields of the same names, so the
		// fields keep the values from the launching intent.
		int typeid = -1;
		String coverpath_1 = "";
		String endtime = "";
		int lifoid = -1;
		if (httpCode == 0) {
			try {
				if (!TextUtils.isEmpty(httpResult)) {
					JSONObject jsonObject = new JSONObject(httpResult);
					id = RegHelper.getJSONInt(jsonObject, "id");
					title = RegHelper.getJSONString(jsonObject, "title");
					typeid = RegHelper.getJSONInt(jsonObject, "typeid");
					coverpath_1 = RegHelper.getJSONString(jsonObject, "coverpath_1");
					endtime = RegHelper.getJSONString(jsonObject, "endtime");
					lifoid = RegHelper.getJSONInt(jsonObject, "lifoid");
				}
			} catch (Exception e) {
				e.printStackTrace();
				httpCode = -1;
				httpMessage = getResources().getString(httpResult == null ? R.string.network_exception : R.string.json_exception);
			}
		}
		if (httpCode == 0) {
			// `endtime` is compared as epoch seconds. For example, an `endtime` 3600 seconds past
			// now gives `totalTime` 3600, which `formattedTimeW` renders. An empty or zero
			// `endtime` gives the shorter toast with no remaining time.
			long currentTime = System.currentTimeMillis() / 1000;
			long endSeconds = TextUtils.isEmpty(endtime) ? 0 : Long.valueOf(endtime);
			long totalTime = endSeconds - currentTime;
			if (endSeconds > 0) {
				doToast("已供奉" + title + "，剩余时间为：" + TCUtils.formattedTimeW(totalTime));
			} else {
				doToast("已供奉" + title);
			}

			// The caller gets the parsed fields plus `please=true` through `setResult`, and this
			// page closes.
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.putExtra("title", title);
			intent.putExtra("typeid", typeid);
			intent.putExtra("coverpath_1", coverpath_1);
			intent.putExtra("endtime", endtime);
			intent.putExtra("lifoid", lifoid);
			intent.putExtra("please", true);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			// 账号失效，重新登录
			if (httpCode == 2) {
				App application = (App) getApplication();
				application.setUserData(null);
				// Unlike the list path, this login page is started without a result, so nothing is
				// retried afterwards.
				startActivity(new Intent(this, LoginPage.class));
			}
			doToast(httpMessage);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_LOGIN) {
			// The list is reloaded only when the login page reports `RESULT_OK` with non-null
			// data.
			if (resultCode == RESULT_OK && data != null) {
				getPleaseDate();
			}
		}
	}

	/**
	 * @Description: 可供奉的佛像
	 */
	class BuddhaObject {
		int		id			= 0;			// id
		String	title		= "";			// 标题
		String	coverpath	= "";			// 封面
		String	content		= "";			// 简介
		String	price		= "";			// 价格
		int		ishad		= 0;			// 是否已供奉(0未供奉)

		/**
		 * Values come straight from each array entry in `onDateResult`, through the `RegHelper`
		 * getters.
		 */
		public BuddhaObject(int id, String title, String coverpath, String content, String price, int ishad) {
			super();
			this.id = id;
			this.title = title;
			this.coverpath = coverpath;
			this.content = content;
			this.price = price;
			this.ishad = ishad;
		}
	}

	/**
	 * @Description: 请佛列表适配器
	 */
	class PleaseDateAdapter extends BaseAdapter {

		Context				context		= null;
		/**
		 * This holds a reference to the activity's list. `updateDataList` replaces the reference
		 * rather than copying the entries.
		 */
		List<BuddhaObject>	pleaseList	= null;

		public PleaseDateAdapter(Context context, List<BuddhaObject> pleaseList) {
			this.context = context;
			this.pleaseList = pleaseList;
		}

		public void updateDataList(List<BuddhaObject> pleaseList) {
			this.pleaseList = pleaseList;
			// `notifyDataSetChanged` makes the pager ask again for the count and the page views.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return pleaseList.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return pleaseList.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder holder = null;
			// A new page view is inflated only when there is none to reuse; its child views are
			// cached in a `ViewHolder` tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.item_please_buddhas, null);
				holder.buddhasText = (TextView) convertView.findViewById(R.id.buddhasText);
				holder.buddhasImg = (ImageView) convertView.findViewById(R.id.buddhasImg);
				holder.contextText = (TextView) convertView.findViewById(R.id.contextText);
				holder.amountText = (TextView) convertView.findViewById(R.id.amountText);
				holder.buttonText = (TextView) convertView.findViewById(R.id.buttonText);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final BuddhaObject buddhaObject = pleaseList.get(position);
			holder.buddhasText.setText(buddhaObject.title);
			TCUtils.showSquarepicWithUrl(PleaseBuddhas.this, holder.buddhasImg, buddhaObject.coverpath, R.drawable.please_buddhas_bg);
			holder.contextText.setText(buddhaObject.content);
			// `price` is parsed as an integer. For example, "0" hides the amount and "30" shows
			// "30福币".
			holder.amountText.setVisibility(Integer.valueOf(buddhaObject.price) == 0 ? View.GONE : View.VISIBLE);
			holder.amountText.setText(buddhaObject.price + "福币");
			// When `ishad` is 0 the button looks active and shows a two-line label; any other
			// value shows the finished style, and a click on it does nothing.
			holder.buttonText.setBackgroundResource(buddhaObject.ishad == 0 ? R.drawable.ship_btn_bg : R.drawable.ship_btn_false_bg);
			holder.buttonText.setText(buddhaObject.ishad == 0 ? "点击\n供奉" : "已供奉");
			// Lets long descriptions scroll inside their own text view.
			holder.contextText.setMovementMethod(ScrollingMovementMethod.getInstance());
			// A fresh listener is bound on every `getView`, capturing this position's
			// `buddhaObject`, so a reused view always acts on the item it currently shows.
			holder.buttonText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (buddhaObject.ishad == 0) {
						// One `tributeDialog` is shared by all pages. Its message and buttons are
						// set again on each click so that confirming targets this item.
						tributeDialog.setMessage("是否确定供奉" + buddhaObject.title + "?");
						tributeDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The confirm dialog is dismissed before `getAddBuddhas` shows its
								// own loading dialog.
								dialog.dismiss();
								getAddBuddhas(buddhaObject);
							}
						});
						tributeDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						tributeDialog.show();
					}
				}
			});
			return convertView;
		}

		/**
		 * @Description: 列表项视图
		 */
		class ViewHolder {
			TextView	buddhasText;		// 标题
			ImageView	buddhasImg;			// 封面
			TextView	contextText;		// 简介
			TextView	amountText;			// 价格
			TextView	buttonText;			// 按钮
		}
	}
}
