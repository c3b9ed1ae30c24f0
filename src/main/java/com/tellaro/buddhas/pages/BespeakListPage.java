/*
 * An Android screen that lists the live-stream bookings for the "liveid" passed in its intent and
 * lets the user book or cancel each one. getBespeakData posts the query, and onBespeakResult
 * parses the JSON array into BespeakObject rows and hands them to BespeakAdapter. A tap on a row's
 * button calls setBesData, whose result goes to App.updateBespeakData. The nested receiver applies
 * App.MESSAGE_UPDATE_BESPEAK_DATA broadcasts to the shared datalist. A server state of 2 clears
 * the stored user and opens LoginPage, and returns from login or details reload the list.
 */
package com.tellaro.buddhas.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.RegHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BespeakListPage extends BaseActivity {

    ListView  listView     = null;
	BespeakAdapter mAdapter = null;
	/**
	 * Holds the rows from the last successful load only; the adapter and the receiver both read
	 * it, and it stays null until the first successful load.
	 */
	List<BespeakObject> datalist = null;

	ImageView loadImage    = null;
	LinearLayout dataLayout = null;
	TextView dataText      = null;

	LinearLayout networkLayout = null;
	TextView  networkBttn      = null;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only lives while this activity
	 * exists.
	 */
	BaseBroadcastReceiver    mReceiver  = null;
	LoadingDialog          loadDialog   = null;

	/**
	 * Sent as the "liveid" filter with every list request.
	 */
	String liveid = "";

	/**
	 * Request codes that onActivityResult matches to decide whether to reload.
	 */
	private static final int REQUEST_LOGIN    = 1;
	private static final int REQUEST_BOOKING   = 2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bespeak_list_page);

        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

		loadDialog = new LoadingDialog(this);

		mReceiver    = new BaseBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(App.MESSAGE_UPDATE_BESPEAK_DATA);
		// If a broadcast arrives before the first load succeeds, the receiver sees a null datalist
		// and does nothing.
		registerReceiver(mReceiver, filter);

		// The launching intent must carry extras, because getExtras() returns null when there are
		// none and this call would then throw; a missing "liveid" key gives null.
		liveid = getIntent().getExtras().getString("liveid");

		findViewById(R.id.appBack).setOnClickListener(new View.OnClickListener(){
             @Override
             public void onClick(View arg0) {
                  finish();
             }
		});

        ((TextView) findViewById(R.id.appTitle)).setText("直播预约");

		listView     = (ListView) findViewById(R.id.listView);

        loadImage    = (ImageView) findViewById(R.id.loadImage);
        dataLayout   = (LinearLayout)   findViewById(R.id.dataLayout);
        dataText     = (TextView)       findViewById(R.id.dataText);

		networkLayout = (LinearLayout)  findViewById(R.id.networkLayout);
		networkBttn   = (TextView)      findViewById(R.id.networkBttn);

		networkBttn.setOnClickListener(new View.OnClickListener(){
             @Override
             public void onClick(View arg0) {
                  // Retry simply repeats the load, and getBespeakData hides this panel again once
                  // the network is back.
                  getBespeakData();
             }
		});

		getBespeakData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((App) this.getApplication()).changedFragemtData("FragmentFirst","UpdateHot");
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mReceiver);
	}

	/**
	 * 进入直播详情
	 */
	private void setRosterOpen(BespeakObject data) {
		Intent i = new Intent(this,BespeakDetailsPage.class);
		i.putExtra("liveid",data.liveid);
		// When the details page returns RESULT_OK, onActivityResult reloads the list.
		startActivityForResult(i,REQUEST_BOOKING);
	}
	
	/**
	 * 获取本页面信息
	 */
	private void getBespeakData() {

		// The panel shows only when offline, and the early return below skips the request, so the
		// spinner is never started in that case.
		networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
		networkLayout.setBackgroundColor(this.getResources().getColor(R.color.font_base_white));

		if (!RegHelper.isNetwork(this)) {
			return;
		}

		// The spinner started here is stopped and hidden first thing in onBespeakResult, whatever
		// the outcome.
		AnimationDrawable  mAnimation = (AnimationDrawable) this.getResources().getDrawable(R.drawable.ic_loading);
		loadImage.setImageDrawable(mAnimation);
		loadImage.setVisibility(View.VISIBLE);
		mAnimation.start();
		JSONObject paramers = new JSONObject();
		App        app    = (App) this.getApplication();
		UserData   user   = app.getUserData();
		try {
			// With no logged-in user, userid and token go out as empty strings; a failing put is
			// only printed and the request is still sent.
			paramers.put("userid",   user == null ? "" : Integer.valueOf(user.getUserid()));
			paramers.put("token",    user == null ? "" : user.getToken());
			paramers.put("liveid",   liveid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Both callbacks funnel into onBespeakResult; the failure path passes null data and its
		// own error code as the state.
		HttpRequest.getInstance().executePost(false, "/api.php?c=Index&a=yuyueList", paramers,
                new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int index, String info, String data) {
                onBespeakResult(index, info, data);
            }

            @Override
            public void onHttpFail(int error, String errorMsg) {
                onBespeakResult(error, errorMsg, null);
            }
        });
	}

    /**
     * 获取数据完成接口回调
     * @param index
     * @param info
     * @param data
     */
    public void onBespeakResult(int index, String info, String data) {

        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        String message = info;
        int    state   = index;
        // This local list shadows the field and is copied to it only on success, so a failed
        // refresh keeps the rows already shown.
        List<BespeakObject> datalist = new ArrayList<BespeakObject>();
        if (state == 0) {
            try {
                // Null or empty data counts as success with zero rows, which shows the empty-state
                // layout.
                if(!TextUtils.isEmpty(data)){
                    JSONArray root  = new JSONArray(data);
                    for (int i = 0; i < root.length(); i++) {
                        JSONObject object = root.getJSONObject(i);
                        datalist.add(new BespeakObject(RegHelper.getJSONInt(object, "liveid"),
                                RegHelper.getJSONString(object, "start_time"),
                                RegHelper.getJSONString(object, "introduction"),
                                RegHelper.getJSONInt(object, "uid"),
                                RegHelper.getJSONString(object, "username"),
                                RegHelper.getJSONString(object, "nickname"),
                                RegHelper.getJSONString(object, "picurl"),
                                RegHelper.getJSONString(object, "idiograph"),
                                RegHelper.getJSONInt(object, "booking"),
                                RegHelper.getJSONInt(object, "booking_nums")));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Parse errors become state -1, so they fall through to the toast branch below.
                state   = -1;
                message = this.getResources().getString(
                        data == null ? R.string.network_exception
                                : R.string.json_exception);
            }
        } else {
            // State 2 is handled as an expired login: the stored user is cleared and LoginPage is
            // opened for REQUEST_LOGIN, and the toast below still shows the message.
            if (state == 2) {
                App app = (App) this.getApplication();
                app.setUserData(null);
                Intent mIntent = new Intent(this, LoginPage.class);
                this.startActivityForResult(mIntent,REQUEST_LOGIN);
            }
        }

        if (state == 0) {
            this.datalist = datalist;
            // For example, 0 parsed rows shows dataLayout, and 3 rows hides it.
            dataLayout.setVisibility(datalist.size() > 0 ? View.GONE : View.VISIBLE);
            dataText.setText("暂无发布预约");

            // The adapter is created on the first success only; later loads swap its list and
            // notify.
            if (mAdapter == null) {
                mAdapter = new BespeakAdapter(this, datalist);
                listView.setAdapter(mAdapter);
            } else {
                mAdapter.updateListData(datalist);
            }
        } else {
            doToast(message);
        }
    }

	/**
	 * Binds each BespeakObject to an item_bespeak_list row, reusing views through a ViewHolder
	 * stored in the view tag.
	 */
	class BespeakAdapter extends BaseAdapter {

		Context mContext     = null;
		List<BespeakObject> datalist = null;

		public BespeakAdapter(Context context,List<BespeakObject> list) {
			mContext = context;
			datalist = list;
		}
		public void updateListData(List<BespeakObject> list) {
			 // Replaces the reference instead of copying, so the adapter and the activity field
			 // end up sharing the same list.
			 datalist = list;
			 this.notifyDataSetChanged();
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
			// The position doubles as the id, since rows have no stable id of their own.
			return position;
		}

		class ViewHolder {
			ImageView  coverImage;
			TextView   anchorText;
			TextView   viewsText;
			TextView   contentText;
			TextView   timeText;
			TextView   bespeakText;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View view = convertView;
			ViewHolder holder;
			if (view == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(mContext).inflate(R.layout.item_bespeak_list, null);

				holder.coverImage  = (ImageView) view.findViewById(R.id.coverImage);
				holder.anchorText  = (TextView) view.findViewById(R.id.anchorText);
				holder.viewsText   = (TextView) view.findViewById(R.id.viewsText);
				holder.contentText = (TextView) view.findViewById(R.id.contentText);
				holder.timeText    = (TextView) view.findViewById(R.id.timeText);
				holder.bespeakText = (TextView) view.findViewById(R.id.bespeakText);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// Final so the click listeners below capture this row; a recycled view gets both
			// listeners replaced on each bind.
			final BespeakObject data = datalist.get(position);

			TCUtils.showCirclepicWithUrl(mContext, holder.coverImage, data.picurl, R.drawable.head_photo_default);
			holder.anchorText.setText(data.nickname);
			holder.viewsText.setText(data.booking_nums + "人预约");
			holder.contentText.setText(data.introduction);
			holder.timeText.setText("开始时间:  "+data.start_time);
			// A booking value of 1 means already booked and shows the selected "cancel" state; any
			// other value shows the plain book label.
			holder.bespeakText.setSelected(data.booking == 1 ? true : false);
			holder.bespeakText.setText(data.booking == 1 ? "取消预约" : "预约");
			holder.bespeakText.setOnClickListener(new View.OnClickListener(){
				 @Override
				 public void onClick(View v) {
					 setBesData(data);
				 }
			});
			view.setOnClickListener(new View.OnClickListener(){
				 @Override
				 public void onClick(View v) {
					 setRosterOpen(data);
				 }
			});
			return view;
		}
	}

	/**
	 * 预约，取消预约
	 */
	public void setBesData(final BespeakObject data) {

		loadDialog.setLoadingMsg("提交中...");
		loadDialog.show();
		JSONObject paramers = new JSONObject();
		final App  app      = (App) this.getApplication();
		UserData   user     = app.getUserData();
		try {
			paramers.put("userid",      user == null ? "" : Integer.valueOf(user.getUserid()));
			paramers.put("token",       user == null ? "" : user.getToken());
			paramers.put("liveid",      data.liveid);
			paramers.put("flag",        data.booking);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both outcomes pass the same row and App to onBesResult, which works out the toggled
		// values from that row.
		HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=booking", paramers, new OnHttpResultListener() {
						@Override
						public void onHttpSuccess(int index, String info, String result) {
							onBesResult(index, info, result, data, app);
						}
						@Override
						public void onHttpFail(int error, String errorMsg) {
							onBesResult(error, errorMsg, null, data, app);
						}
		});
	}
	/**
	 * On success the values are toggled from the row without changing it: booking 1 with 5
	 * bookings gives booking 0 and count 4, while booking 0 with 5 gives 1 and 6. Within this file
	 * the row itself changes only when the receiver gets an update broadcast.
	 */
	public void onBesResult(int index, String info, String data, BespeakObject object,App app) {
			loadDialog.dismiss();
			String message = info;
			int    state   = index;
			if (state == 0) {
				doToast(message);
				int liveid        = object.liveid;
				int booking       = object.booking == 1 ? 0 : 1;
				int oldbooking    = object.booking;
				int booking_nums  = object.booking_nums;
				int booking_new   = oldbooking == 1 ? booking_nums -1 : booking_nums +1;
				app.updateBespeakData(liveid,booking, booking_new);
			} else {
				doToast(message);
				// Unlike the list load, this login is started without a request code, so returning
				// from it does not reload the list.
				if (state == 2) {
					app.setUserData(null);
					Intent mIntent = new Intent(BespeakListPage.this, LoginPage.class);
					startActivity(mIntent);
				}
			}
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK ) {
                // After login the list reloads only when the result carries a true "login" extra.
                if(data!=null && data.getBooleanExtra("login", false)){
					getBespeakData();
                }
            }
            // Any RESULT_OK from the details page reloads, since the booking may have changed
            // there.
            if (requestCode == REQUEST_BOOKING && resultCode == RESULT_OK ) {
                getBespeakData();
            }
    }
	/**
	 * One row parsed from the list response; the receiver later overwrites booking and
	 * booking_nums in place.
	 */
	private class BespeakObject {
		int liveid;
		String start_time;
		String introduction;
		int uid;
		String username;
		String nickname;
		String picurl;
		String idiograph;
		int booking;
		int booking_nums;
		public BespeakObject(int liveid, String start_time,
							   String introduction, int uid, String username,
							   String nickname, String picurl, String idiograph,
							   int booking, int booking_nums) {
			this.liveid = liveid;
			this.start_time = start_time;
			this.introduction = introduction;
			this.uid = uid;
			this.username = username;
			this.nickname = nickname;
			this.picurl = picurl;
			this.idiograph = idiograph;
			this.booking = booking;
			this.booking_nums = booking_nums;
		}
	}
	class BaseBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(App.MESSAGE_UPDATE_BESPEAK_DATA)) {
				// Missing extras default to 0; a liveid of 0 then matches only rows whose liveid
				// is 0.
				int liveid        = intent.getIntExtra("liveid", 0);
				int booking       = intent.getIntExtra("booking", 0);
				int booking_nums  = intent.getIntExtra("booking_nums", 0);
				// Every row with a matching liveid is updated, not just the first, and then the
				// adapter is refreshed. mAdapter is set in the same success branch that first
				// fills datalist.
				if(datalist!=null && datalist.size()>0){
                   for (BespeakObject object : datalist) {
					   if(liveid == object.liveid){
						  object.booking = booking;
						  object.booking_nums = booking_nums;
					   }
				   }
				   mAdapter.updateListData(datalist);
				}
			}
		}
	}
}
