/*
 * Shows one video with its details and episode list. The page reads the "vid" extra, posts a
 * detail request, and fills the player, title, description, view text, collect state and episode
 * grid from the reply. Collect taps, episode taps, player auto-complete and the three player
 * broadcasts all call back into getVideoData or setEnshrineData. Paths that need a login open
 * LoginPage, and a successful login result reloads the current id. The shared isStatuChaged flag
 * decides whether a reply rebuilds the whole page or only refreshes the collect state.
 */
package com.tellaro.buddhas.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.DynamicDelDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.MusicUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.utils.permission.SettingsCompat;
import com.tellaro.buddhas.widget.WrapGridView;
import com.tellaro.common.LogUtils;
import com.zallemex.videoplayer.JCUserAction;
import com.zallemex.videoplayer.JCUserActionStandard;
import com.zallemex.videoplayer.JCVideoPlayer;
import com.zallemex.videoplayer.JCVideoPlayerStandard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailsVideoPage extends BaseActivity {
	/**
	 * Starts at 1080 and is replaced with the real display width in onCreate. The video frame
	 * height (420/750) and the grid item height (84/750) are both scaled from it.
	 */
	int widthPixels =1080;
	FrameLayout videoFrame = null;
	JCVideoPlayerStandard videoplayerStandard = null;
	TextView nameText = null;
	ImageView contentStatus = null;
	TextView contentText = null;
	TextView numberText = null;
	LinearLayout enshrineLayout = null;
	TextView enshrineText = null;
	LinearLayout shareLayout = null;
	LinearLayout videoLayout = null;
	WrapGridView wrapGridview = null;
	ImageView loadImage = null;
	LinearLayout dataLayout = null;
	ImageView dataImage = null;
	TextView dataText = null;
	LinearLayout networkLayout = null;
	ImageView networkImage = null;
	TextView networkBttn = null;
	ScrollView scrollView = null;
	LoadingDialog loadDialog = null;
	DynamicDelDialog netDialog = null;
	/**
	 * Created and registered in onCreate before the id check, so onDestroy still finds it non-null
	 * and unregisters it even when the page closes at once on a bad id.
	 */
	BaseBroadcastReceiver mReceiver = null;
	/**
	 * Routes three broadcast actions to the same handlers used by the share button, the collect
	 * button and the back key. Each handler uses the vid field as it stands when the broadcast
	 * arrives.
	 */
	class BaseBroadcastReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent paramIntent) {
			if (paramIntent.getAction().equals("VIDEO_PLAYER_SHARE")) {
				UserData mUserData = ((App)getApplication()).getUserData();
				setShareViewShow(mUserData,0,11,vid,"",0);
			}
			if (paramIntent.getAction().equals("VIDEO_PLAYER_ENSHRINE")) {
				setEnshrineData(vid, 2, !enshrineLayout.isSelected());
			}
			if (paramIntent.getAction().equals("VIDEO_PLAYER_FINISH")) {

				finishToHasWin();
			}
		}
	}

	/**
	 * datalist holds the episodes from the latest reply. diversitylist is the list the adapter
	 * actually shows, and it is refilled from datalist.
	 */
	List<VideoData> datalist = null;
	List<VideoData> diversitylist = null;
	VideoAdapter mAdapter = null;
	/**
	 * Set in onPause from the player, so onResume restarts playback only if the video was playing
	 * when the page lost focus.
	 */
	boolean playStatu;
	private static final int REQUEST_LOGIN = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.details_video_page);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		this.widthPixels = dm.widthPixels;
		this.diversitylist = new ArrayList<DetailsVideoPage.VideoData>();
		loadDialog = new LoadingDialog(this);
		netDialog = new DynamicDelDialog(this);
		mReceiver = new BaseBroadcastReceiver();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("VIDEO_PLAYER_SHARE");
		mFilter.addAction("VIDEO_PLAYER_ENSHRINE");
		mFilter.addAction("VIDEO_PLAYER_FINISH");
		registerReceiver(mReceiver, mFilter);
		// Runs before the id is read, so it also happens when the page closes straight away on a
		// bad id.
		MusicUtils.getIntance().closeWin(3);
		AppUtils.muteAudioFocus(this,true);
		// finish() does not stop onCreate, so it returns right after for a negative id.
		vid = getIntent().getExtras().getInt("vid");
		if(vid <0){
			doToast("音频ID出错，请重进");
			finish();
			return;
		}
		
		videoFrame = (FrameLayout) findViewById(R.id.videoFrame);
		videoplayerStandard = (JCVideoPlayerStandard) findViewById(R.id.videoplayerStandard);
		nameText = (TextView) findViewById(R.id.nameText);
		contentStatus = (ImageView) findViewById(R.id.contentStatus);
		contentText = (TextView) findViewById(R.id.contentText);
		numberText = (TextView) findViewById(R.id.numberText);
		enshrineLayout = (LinearLayout) findViewById(R.id.enshrineLayout);
		enshrineText = (TextView) findViewById(R.id.enshrineText);
		shareLayout = (LinearLayout) findViewById(R.id.shareLayout);
		videoLayout = (LinearLayout) findViewById(R.id.videoLayout);
		wrapGridview = (WrapGridView) findViewById(R.id.wrapGridview);
		loadImage = (ImageView) findViewById(R.id.loadImage);
		dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
		dataImage = (ImageView) findViewById(R.id.dataImage);
		dataText = (TextView) findViewById(R.id.dataText);
		networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
		networkImage = (ImageView) findViewById(R.id.networkImage);
		networkBttn = (TextView) findViewById(R.id.networkBttn);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		// Keeps a 750:420 shape for the player frame; for example, a width of 1080 gives
		// 1080*420/750 = 604 after integer division.
		LinearLayout.LayoutParams mFrameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, widthPixels*420/750);
		videoFrame.setLayoutParams(mFrameParams);
		networkBttn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// The retry button on the offline panel requests the current id again.
				getVideoData(vid);
			}
		});
		contentStatus.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Toggles the arrow's selected state and shows the description only while it is
				// selected.
				contentStatus.setSelected(!contentStatus.isSelected());
				contentText.setVisibility(contentStatus.isSelected()?View.VISIBLE : View.GONE);
			}
		});
		shareLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				UserData mUserData = ((App)getApplication()).getUserData();
				setShareViewShow(mUserData,0,11,vid,"",0);
			}
		});
		enshrineLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				setEnshrineData(vid, 2, !enshrineLayout.isSelected());
			}
		});
		getVideoData(vid);
	}

	@Override
	public void onBackPressed() {
		// If the player consumes the back press, for example to leave full screen, the activity
		// stays open.
		if (JCVideoPlayer.backPress()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// playStatu is false until the first onPause, so a fresh start does not trigger playback
		// here.
		if (playStatu)
			videoplayerStandard.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The play state is read before pause(); reading it afterwards would always report a
		// paused player.
		playStatu = videoplayerStandard.getPlayStatu();
		videoplayerStandard.pause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Lets the player handle the back key first, otherwise consumes it and hands it to
		// finishToHasWin.
		case KeyEvent.KEYCODE_BACK:
			if (JCVideoPlayer.backPress()) {
				return true;
			}
			finishToHasWin();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Does nothing while vid is not positive. Otherwise it passes the cover, title and id to
	 * MusicUtils.openWin(3, ...); this method itself never calls finish().
	 */
	public void finishToHasWin() {
		if(vid>0){
			MusicUtils.getIntance().openWin(3, cover_url, title, "", vid, this);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The player field stays null when onCreate returned early on a negative id.
		if (videoplayerStandard != null) {
			videoplayerStandard.onDestroy();
		}
		JCVideoPlayer.releaseAllVideos();
		if (mReceiver != null){
			unregisterReceiver(mReceiver);
		}
	}
	/**
	 * vid starts at -1 so that finishToHasWin does nothing until an id is known. After each parsed
	 * reply it holds the server's vid, and nextVid drives auto-advance to the next episode.
	 */
	String video_url ="";int vid = -1,prevVid = 0,nextVid = 0;
	/**
	 * Becomes true when a collect tap has to go through login. Until another episode is
	 * requested, later responses only refresh the collect state and do not reload the player,
	 * titles or episode grid.
	 */
	boolean isStatuChaged = false;
	/**
	 * The parameter shadows the vid field, and the field changes only once a reply is parsed. When
	 * offline, this shows the network panel and returns without a request; otherwise the loading
	 * animation runs until onVideoResult clears it.
	 */
	private void getVideoData(int vid){
		networkLayout.setVisibility(RegHelper.isNetwork(this)?View.GONE : View.VISIBLE);
		networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
		if (!RegHelper.isNetwork(this))
			return;
		AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
		loadImage.setImageDrawable(drawable);
		loadImage.setVisibility(View.VISIBLE);
		drawable.start();
		JSONObject request = new JSONObject();
		UserData userData = ((App) getApplication()).getUserData();
		try{
			// A logged-out user sends empty strings for userid and token.
			request.put("userid", userData==null? "":userData.getUserid());
			request.put("token", userData==null? "":userData.getToken());
			request.put("vid", vid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Both callbacks go to onVideoResult. A failure passes a null body, which skips parsing
		// and goes straight to the toast branch.
		HttpRequest.getInstance().executePost(false, "/api.php?c=Xiuxing&a=videoDetail",request, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int statu, String message, String data) {
				onVideoResult(statu,message,data);
			}
			@Override
			public void onHttpFail(int statu, String message) {
				onVideoResult(statu,message,null);
			}
		});
	}
	
	String cover_url,title,views_desc;
	/**
	 * Parses the detail reply and then, depending on isStatuChaged, either refreshes only the
	 * collect state or rebuilds the player, texts and episode grid.
	 */
	private void onVideoResult(int statu, String message, String result) {
		loadImage.setImageDrawable(null);
		loadImage.setVisibility(View.GONE);
		int isFavorites = 0;
		String video_url = "";
		String descript = "";
		// Replaced on every reply, so a failed reply leaves datalist empty. diversitylist is left
		// untouched unless the full rebuild runs.
		datalist = new ArrayList<VideoData>();
		// status 0 means success; an empty body is still treated as success with empty data
		if (statu == 0 && !TextUtils.isEmpty(result)) {
			try {
				JSONObject jObject = new JSONObject(result);
				// Overwrites the vid field with the server's id; later reloads, shares and collect
				// calls then use this value.
				vid = RegHelper.getJSONInt(jObject, "vid");
				title = RegHelper.getJSONString(jObject, "title");
				cover_url = RegHelper.getJSONString(jObject, "cover_url");
				video_url = RegHelper.getJSONString(jObject, "video_url");
				RegHelper.getJSONInt(jObject, "views");
				views_desc = RegHelper.getJSONString(jObject, "views_desc");
				RegHelper.getJSONInt(jObject, "favorites");
				isFavorites = RegHelper.getJSONInt(jObject, "isFavorites");
				descript = RegHelper.getJSONString(jObject, "description");
				RegHelper.getJSONInt(jObject, "isSet");
				prevVid = RegHelper.getJSONInt(jObject, "prevVid");
				nextVid = RegHelper.getJSONInt(jObject, "nextVid");
				// The array is read under the key "palySet". Each element gives an episode id and
				// its set_sort label.
				JSONArray array = new JSONArray(RegHelper.getJSONArrayText(jObject, "palySet"));
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					datalist.add(new VideoData(RegHelper.getJSONInt(object, "vid"), RegHelper.getJSONString(object, "set_sort")));
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A parse failure turns the status into -1 so that the toast branch runs. Because
				// result is non-empty at this point, the message becomes the json_exception
				// string.
				statu = -1;
				message = getResources().getString((result == null ? R.string.network_exception: R.string.json_exception));
			}
		}
		if (statu == 0) {
			// The collect state is refreshed even when isStatuChaged is set; this is the only part
			// updated after a login that came from a collect tap.
			enshrineLayout.setSelected(isFavorites==1);
			enshrineText.setText(enshrineText.isSelected()?"已收藏":"加入收藏");
			videoplayerStandard.setEnshrineStatus(isFavorites==1);
			if(!isStatuChaged){
				nameText.setText(title);
				contentText.setText(descript);
				numberText.setText(views_desc);
				videoplayerStandard.setUp(video_url, 0, title);
				TCUtils.showSquarepicWithUrl(this,videoplayerStandard.thumbImageView, cover_url, R.drawable.tencent_video_base_picture);
				JCVideoPlayer.setJcUserAction(new MyUserActionStandard());
				
				// Any network type other than 0 shows the data-use dialog before playback starts;
				// with type 0 the video starts at once.
				boolean notWifi = TCUtils.getNetWorkType(getApplicationContext()) != 0 ? true : false;
				if(notWifi){
					netDialog.setMessage("施主，观看视频可能会消耗较多流量\n建议您使用无线网络观看");
					netDialog.setCloseButton("先不观看", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Declining to watch closes the whole page.
							finish();
							dialog.dismiss();
						}
					});
					netDialog.setPositiveButton("继续观看", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							videoplayerStandard.startVideo();
							dialog.dismiss();
						}
					});
					netDialog.show();
				}else{
					videoplayerStandard.startVideo();
				}
				// The episode section is hidden when the reply lists no episodes.
				videoLayout.setVisibility(datalist.size()>0?View.VISIBLE : View.GONE);
				diversitylist.clear();
				diversitylist.addAll(datalist);
				for(VideoData mData: diversitylist){
					// Only the episode whose id equals the freshly parsed vid is marked as
					// playing, so the grid shows the play icon in place of its label.
					mData.isPlaying = (mData.vid== vid);
				}
				mAdapter = new VideoAdapter(LayoutInflater.from(this), diversitylist);
				wrapGridview.setAdapter(mAdapter);
				// Returns to the top so the new episode's player and title are in view.
				scrollView.smoothScrollTo(0, 0);
			}
		} else {
			// status 2: login expired
			if (statu == 2) {
				((App) getApplication()).setUserData(null);
				// A status of 2 clears the stored user and opens login for a result; on RESULT_OK,
				// onActivityResult reloads the current vid. The toast below is shown as well.
				startActivityForResult(new Intent(this, LoginPage.class),REQUEST_LOGIN);
			}
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}


	 /**设置标题大小比例**/
	private void setTextSize(TextView mTextView,String mString) {
		if(mString.length()<=8){
		mTextView.setTextSize(18);
		
		}else if(mString.length()<=12){
			mTextView.setTextSize(16);
		}else if(mString.length()<=16){
			mTextView.setTextSize(14);
		}else if(mString.length()<=20){
			mTextView.setTextSize(12);
	
		}else{
			mTextView.setTextSize(11);
			
		}
	}
	
	/**
	 * 设置播放视屏收藏
	 */
	public void setEnshrineData(int media_id, int type, boolean status) {
		if (!RegHelper.isNetwork(this)) {
			doToast(R.string.no_network);
			return;
		}
		UserData userData = ((App) getApplication()).getUserData();
		if (userData == null) {
			// 跳转登陆页
			isStatuChaged = true;
			startActivityForResult(new Intent(this, LoginPage.class),REQUEST_LOGIN);
			return;
		}
		loadDialog.show();
		JSONObject request = new JSONObject();
		try {
			request.put("userid", userData == null ? "" : userData.getUserid());
			request.put("type_id", media_id);
			request.put("type", type);
			request.put("status", (status ? 1 : 0));
		} catch (Exception e) {
			e.printStackTrace();
		}

		HttpRequest.getInstance().executePost(true, "/api.php?c=XiuxingAJ&a=collect",request, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int statu, String message, String data) {
				onEnshrineResult(statu,message,data);
			}
			@Override
			public void onHttpFail(int statu, String message) {
				onEnshrineResult(statu,message,null);
			}
		});
	}

	/**
	 * On success it flips the local collect state instead of reading it from the reply, which
	 * matches the toggle the caller requested. A status of 2 opens login without asking for a
	 * result, so no reload follows that login.
	 */
	public void onEnshrineResult(int statu, String message, String result) {
		loadDialog.dismiss();
		if (statu == 0) {
			doToast(message);
			videoplayerStandard.setEnshrineStatus(!enshrineLayout.isSelected());
			enshrineLayout.setSelected(!enshrineLayout.isSelected());
			enshrineText.setText(enshrineText.isSelected()?"已收藏":"加入收藏");
		} else {
			if (statu == 2) {
				((App) getApplication()).setUserData(null);
				// 跳转登陆页
				startActivity(new Intent(this, LoginPage.class));
			}
			doToast(message);
		}
	}
	
	/**
	 * Keeps the list it was given (diversitylist), so clearing and refilling that list changes
	 * what the grid shows.
	 */
	class VideoAdapter extends BaseAdapter {
		private class ViewHolder {
			TextView itemText;
			ImageView playingImage;
			ImageView moreImage;
		}
		LayoutInflater inflater;
		List<VideoData> datalist;
		public VideoAdapter(LayoutInflater inflater, List<VideoData> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}
		
		public void updateAdapter(List<VideoData> datalist){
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView != null)
				holder = (ViewHolder) convertView.getTag();
			else {
				// A recycled view reuses the ViewHolder stored in its tag. New views get
				// fixed-height params, for example 1080*84/750 = 120 pixels tall.
				convertView = inflater.inflate(R.layout.item_details_video, null);
				holder = new ViewHolder();
				holder.itemText = (TextView) convertView.findViewById(R.id.itemText);
				holder.playingImage = (ImageView) convertView.findViewById(R.id.playingImage);
				holder.moreImage = (ImageView) convertView.findViewById(R.id.moreImage);
				AbsListView.LayoutParams fl = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, widthPixels*84/750);
				convertView.setLayoutParams(fl);
				convertView.setTag(holder);
			}
			final VideoData data = datalist.get(position);
			holder.itemText.setText(""+data.set_sort);
			// A "more" item always shows its label and the more icon. Other items swap their label
			// for the playing icon when they are the current episode.
			if(data.isMore){
				holder.moreImage.setVisibility(View.VISIBLE);
			}else{
				holder.moreImage.setVisibility(View.GONE);
			}
			if(data.isMore){
				holder.playingImage.setVisibility(View.GONE);
				holder.itemText.setVisibility(View.VISIBLE);
			}else{
				holder.playingImage.setVisibility(data.isPlaying?View.VISIBLE:View.GONE);
				holder.itemText.setVisibility(data.isPlaying?View.GONE:View.VISIBLE);
			}
			
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(data.isMore){
						setVideoAllShow();
					}else{
						// Tapping the episode already playing does nothing. Any other episode
						// clears isStatuChaged so its reply rebuilds the whole page.
						if(!data.isPlaying){
							isStatuChaged = false;
							getVideoData(data.vid);
						}
					}
				}
			});
			return convertView;
		}
	}
	
	/**
	 * Rebuilds the shown list from the full datalist and re-marks the current episode, then tells
	 * the existing adapter to redraw.
	 */
	private void setVideoAllShow() {
		diversitylist.clear();
		diversitylist.addAll(datalist);
		for(VideoData data: diversitylist){
			data.isPlaying = (data.vid== vid);
		}
		mAdapter.updateAdapter(diversitylist);
	}

	/**
	 * One episode entry: its id, the label shown in the grid, and the flags that choose the
	 * playing icon or the more icon.
	 */
	class VideoData{
		public VideoData(int vid, String set_sort) {
			super();
			this.vid = vid;
			this.set_sort = set_sort;
			this.isPlaying = false;
			this.isMore = false;
		}
		
		int vid;
		String set_sort;
		boolean isPlaying,isMore;
	}
	
	/**
	 * Registered with the player after each full rebuild. Every event is logged, and only
	 * ON_AUTO_COMPLETE also changes state.
	 */
	class MyUserActionStandard implements JCUserActionStandard {
		public void onEvent(int type, String url, int screen, Object... objects) {
			switch (type) {
			case JCUserAction.ON_CLICK_START_ICON:
				LogUtils.i("USER_EVENT", "ON_CLICK_START_ICON" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
				break;
			case JCUserAction.ON_CLICK_START_ERROR:
				LogUtils.i("USER_EVENT", "ON_CLICK_START_ERROR" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
				break;
			case JCUserAction.ON_CLICK_START_AUTO_COMPLETE:
				LogUtils.i("USER_EVENT", "ON_CLICK_START_AUTO_COMPLETE" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
				break;
			case JCUserAction.ON_CLICK_PAUSE:
				LogUtils.i("USER_EVENT", "ON_CLICK_PAUSE" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
				break;
			case JCUserAction.ON_CLICK_RESUME:
				LogUtils.i("USER_EVENT", "ON_CLICK_RESUME" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
				break;
			case JCUserAction.ON_SEEK_POSITION:
				LogUtils.i("USER_EVENT", "ON_SEEK_POSITION" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
				break;
			case JCUserAction.ON_AUTO_COMPLETE:
				LogUtils.i("USER_EVENT", "ON_AUTO_COMPLETE" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
				// When nextVid is 0 or less, the finished video simply stays on screen. Otherwise
				// the flag is cleared so the next episode fully reloads.
				if(nextVid>0){
					isStatuChaged = false;
					getVideoData(nextVid);
				}
				break;
			case JCUserAction.ON_ENTER_FULLSCREEN:
				LogUtils.i("USER_EVENT", "ON_ENTER_FULLSCREEN" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
				break;
			case JCUserAction.ON_QUIT_FULLSCREEN:
				LogUtils.i("USER_EVENT", "ON_QUIT_FULLSCREEN" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
				break;
			case 9:
				LogUtils.i("USER_EVENT", "ON_ENTER_TINYSCREEN" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
				break;
			case 10:
				LogUtils.i("USER_EVENT", "ON_QUIT_TINYSCREEN" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
				break;
			case 11:
				LogUtils.i("USER_EVENT", "ON_TOUCH_SCREEN_SEEK_VOLUME" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
				break;
			case 12:
				LogUtils.i("USER_EVENT", "ON_TOUCH_SCREEN_SEEK_POSITION" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
				break;
			case JCUserActionStandard.ON_CLICK_START_THUMB:
				LogUtils.i("USER_EVENT", "ON_CLICK_START_THUMB" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
				break;
			case JCUserActionStandard.ON_CLICK_BLANK:
				LogUtils.i("USER_EVENT", "ON_CLICK_BLANK" + " title is : " + (objects.length == 0 ? "" : objects[0]) + " url is : " + url + " screen is : " + screen);
				break;
			default:
				LogUtils.i("USER_EVENT", "unknow");
				break;
			}
		}
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads the current vid after a successful login. When the login came from a collect
		// tap, isStatuChaged is still true, so only the collect state refreshes.
		if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && data != null) {
			getVideoData(vid);
		}
		// overlay permission request
		if (requestCode == SettingsCompat.REQUEST_OVERLAY) {
			if (SettingsCompat.canDrawOverlays(this)) {
				if (MusicUtils.getIntance().getmDesktopLayout().getFlag() == 1) {
					MusicUtils.getIntance().resume();
				}
				MusicUtils.getIntance().getmDesktopLayout().openDesk();
			}else {
	            doToast("没有开启悬浮窗权限。。");
	            MusicUtils.getIntance().pause();
			}
			// The page closes after an overlay permission result whether or not the permission was
			// granted.
			finish();
		}
	}
}
