/*
 * Lets the user search by keyword and lists the matching people, videos, audio tracks and
 * scriptures in one list, opening the matching detail, player or reader page on tap. A search
 * posts the keyword, and onConcernResult rebuilds `searchlist` (every result, grouped by kind) and
 * `musiclist` (audio only) before handing them to SearchAdapter. A tap on a scripture row with tag
 * 1 runs in this order: the debounce check, the storage permission request, a detail request, then
 * a local-library lookup. That lookup either opens the reader at once or starts a download.
 * BaseBroadcastReceiver opens the reader once the download reports completion.
 */
package com.tellaro.buddhas.pages;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.PermissionListener;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.ASBookHelper;
import com.tellaro.buddhas.tools.ASDBHelper;
import com.tellaro.buddhas.tools.ASDownBean;
import com.tellaro.buddhas.tools.ASDownManager;
import com.tellaro.buddhas.tools.ASDownState;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity owns the download manager, the receiver and the pending permission callback, and
 * keeps the adapter across searches so later results reuse it.
 */
public class SearchResourcesPage extends BaseActivity{

	/**
	 * Holds the callback from the latest requestRuntimePermission call so
	 * onRequestPermissionsResult can deliver the outcome later; a newer request replaces it.
	 */
	private PermissionListener mListener;
	/**
	 * Zero means no scripture tap has been handled yet; otherwise it is the time of the last tap,
	 * used by getScripReadData to ignore taps within 3000 ms.
	 */
	private long mLastClickTime = 0;

	ListView listView = null;
	TextView searchText = null;
	EditText wordsText = null;
	SearchAdapter mAdapter = null;
	/**
	 * Rebuilt on every search result in the order people, videos, audio, scriptures; the adapter's
	 * section headers depend on rows of one kind being next to each other.
	 */
	List<SearchObject> searchlist = null;
	
	/**
	 * Holds only the audio results, in the same order as their rows, so the whole list can be
	 * given to the player with the index of the tapped track.
	 */
	List<ASDownBean> musiclist = null;
	
	ImageView loadImage = null;
	/**
	 * Empty-state panel, shown only when a successful search returns no rows.
	 */
	LinearLayout dataLayout = null;
	ImageView dataImage = null;
	TextView dataText = null;
	LoadingDialog loadDialog = null;
	
	/**
	 * One download manager under the "books" name, used to fetch scripture text files that are not
	 * yet stored locally.
	 */
	ASDownManager asdownManager = null;
	BaseBroadcastReceiver mReceiver = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_resources_page);
		RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
		
		//初始化下载
		asdownManager = ASDownManager.getInstance(this, "books");
		// Downloads finish asynchronously and report through the "ASDOWN_ITEM_UPDATE" broadcast,
		// so the receiver is registered here and unregistered in onDestroy.
		mReceiver = new BaseBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ASDOWN_ITEM_UPDATE");
        registerReceiver(mReceiver, filter);
		
		loadDialog = new LoadingDialog(this);
		
		ImageView backImage = (ImageView) findViewById(R.id.appBack);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView titleText = (TextView) findViewById(R.id.appTitle);
		// The title is cleared because this page shows only the search field in its header.
		titleText.setText("");

		listView = (ListView) findViewById(R.id.listView);
		searchText = (TextView) findViewById(R.id.searchText);
		wordsText = (EditText) findViewById(R.id.wordsText);
			wordsText.setHint("请输入搜索内容");
			wordsText.setFocusable(true);
			wordsText.setFocusableInTouchMode(true);
			wordsText.requestFocus();
			//弹出键盘
			final Timer keyboardTimer = new Timer();
			// Shows the keyboard for the focused field 200 ms after setup, on the timer's own
			// thread. The timer cancels itself after its single run so its thread ends.
			keyboardTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(wordsText, 0);
					keyboardTimer.cancel();
				}
		    }, 200);	
		loadImage = (ImageView) findViewById(R.id.loadImage);
		dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
		dataImage = (ImageView) findViewById(R.id.dataImage);
		dataText = (TextView) findViewById(R.id.dataText);
		
		searchText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//隐藏键盘
				hideInputMethod();
				//获取搜索信息
				getSearchData();
			}
		});
		
		// Both the search button and the keyboard's search key hide the keyboard first and then
		// start the same request.
		wordsText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
					//键盘搜索键
					case EditorInfo.IME_ACTION_SEARCH: {
						//隐藏键盘
						hideInputMethod();
						//获取搜索信息
						getSearchData();
					}
					break;
					default:
					break;
				}
				// Returning false leaves the editor action unconsumed, so the default handling
				// still runs after the search starts.
				return false;
			}
		});
	}

	/**
	 * The keyboard is hidden after the finish call so it does not stay open over the previous
	 * screen.
	 */
	@Override
	public void finish() {
		super.finish();
		hideInputMethod();
	}
	
	/**
	 * Checks connectivity first and returns with a toast, showing no dialog, when offline.
	 * Otherwise the trimmed keyword is sent even when empty. The loading dialog shown here is
	 * dismissed in onConcernResult on both the success and the failure path.
	 */
	public void getSearchData() {
		//未联网提示
		if (!RegHelper.isNetwork(this)) {
			doToast(R.string.no_network);
			return;
		}
		String words = wordsText.getText().toString().trim();
		loadDialog.setLoadingMsg("搜索中...");
		loadDialog.show();
		JSONObject jsonObject = new JSONObject();
		UserData userData = ((App) getApplication()).getUserData();
		try {
			// A signed-out user is sent with an empty userid. A failure to build the JSON is only
			// logged, and the request is still sent.
			jsonObject.put("userid", userData==null?"":userData.getUserid());
			jsonObject.put("keyword", words);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpRequest.getInstance().executePost(false, "/api.php?c=Xiuxing&a=search", jsonObject, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int code, String msg, String obj) {
				onConcernResult(code, msg, obj);
			}
			@Override
			public void onHttpFail(int code, String msg) {
				onConcernResult(code, msg, null);
			}
		});
	}
	
	/**
	 * Code 0 is success. Both lists are replaced before parsing, so old results never mix with new
	 * ones. Any parse exception turns the result into code -1, with a network message when obj is
	 * null or a JSON message otherwise, and the failure branch below then runs.
	 */
	public void onConcernResult(int code, String msg, String obj) {
		loadDialog.dismiss();
		//obj解析
		searchlist = new ArrayList<SearchObject>();
		musiclist = new ArrayList<ASDownBean>();
		if (code == 0) {
			try {
				JSONObject jbo = new JSONObject(obj);
				//人物
				String peopleListString = RegHelper.getJSONArrayText(jbo, "peopleList");
				// Each of the four arrays is parsed separately, in a fixed order, and that order
				// decides the order of the sections in the list.
				JSONArray peopleList = new JSONArray(peopleListString);
				for (int i=0;i<peopleList.length();i++) {
					JSONObject jsonObj = peopleList.getJSONObject(i);
					int id = RegHelper.getJSONInt(jsonObj, "id");
					String name = RegHelper.getJSONString(jsonObj, "name");
					String picurl = RegHelper.getJSONString(jsonObj, "picurl");
					String content = RegHelper.getJSONString(jsonObj, "content");
					// Type codes used throughout: 1 person, 2 video, 3 audio, 4 scripture; getView
					// and SearchObject rely on these exact values.
					searchlist.add(new SearchObject(1, new SearchFigure(id, name, picurl, content)));
				}
				//视频
				String videoListString = RegHelper.getJSONArrayText(jbo, "videoList");
				JSONArray videoList = new JSONArray(videoListString);
				for (int i=0;i<videoList.length();i++) {
					JSONObject jsonObj = videoList.getJSONObject(i);
					int vid = RegHelper.getJSONInt(jsonObj, "vid");
					String title = RegHelper.getJSONString(jsonObj, "title");
					String cover_url = RegHelper.getJSONString(jsonObj, "cover_url");
					String video_url = RegHelper.getJSONString(jsonObj, "video_url");
					String author = RegHelper.getJSONString(jsonObj, "author");
					int duration = RegHelper.getJSONInt(jsonObj, "duration");
					String description = RegHelper.getJSONString(jsonObj, "description");
					String duration_string = RegHelper.getJSONString(jsonObj, "duration_string");
					searchlist.add(new SearchObject(2, new SearchVideo(vid, title, cover_url, video_url, author, duration, description, duration_string)));
				}
				//音频
				String audioListString = RegHelper.getJSONArrayText(jbo, "audioList");
				JSONArray audioList = new JSONArray(audioListString);
				for (int i=0;i<audioList.length();i++) {
					JSONObject jsonObj = audioList.getJSONObject(i);
					int audio_id = RegHelper.getJSONInt(jsonObj, "audio_id");
					String audio_name = RegHelper.getJSONString(jsonObj, "audio_name");
					String picurl = RegHelper.getJSONString(jsonObj, "picurl");
					String time_str = RegHelper.getJSONString(jsonObj, "time_str");
					String play_num = RegHelper.getJSONString(jsonObj, "play_num");
					ASDownBean abean = new ASDownBean();
					// The id is stored as text, and the audio click handler later matches it with
					// the same ""+audio_id conversion.
					abean.file_id = ""+audio_id;
					abean.file_name = audio_name;
					abean.file_cover = picurl;
					abean.time_str = time_str;
					abean.play_num = play_num;
					musiclist.add(abean);
					// Each audio item is added to both lists, so its index in musiclist equals its
					// order among the audio rows.
					searchlist.add(new SearchObject(3, new SearchAudio(audio_id, audio_name, picurl, time_str, play_num)));
				}
				//经文
				String jingwenListString = RegHelper.getJSONArrayText(jbo, "jingwenList");
				JSONArray jingwenList = new JSONArray(jingwenListString);
				for (int i=0;i<jingwenList.length();i++) {
					JSONObject jsonObj = jingwenList.getJSONObject(i);
					int jingwen_id = RegHelper.getJSONInt(jsonObj, "jingwen_id");
					String jingwen_name = RegHelper.getJSONString(jsonObj, "jingwen_name");
					String picurl = RegHelper.getJSONString(jsonObj, "picurl");
					String author = RegHelper.getJSONString(jsonObj, "author");
					String introduction = RegHelper.getJSONString(jsonObj, "introduction");
					int jingwen_tag = RegHelper.getJSONInt(jsonObj, "jingwen_tag");
					searchlist.add(new SearchObject(4, new SearchScripture(jingwen_id, jingwen_name, picurl, author, introduction, jingwen_tag)));
				}
			} catch (Exception e) {
				e.printStackTrace();
				code = -1;
				msg = getResources().getString(obj==null?R.string.network_exception:R.string.json_exception);
			}
		}
		// On any failure an existing adapter is emptied, so results from an earlier search stop
		// showing.
		if (code != 0 && mAdapter != null) {
			mAdapter.updateListData(new ArrayList<SearchObject>());
		}
		if (code == 0) {
			// The empty panel shows only for a successful result with no rows; for example, four
			// empty arrays give size 0 and make it visible, while one person hides it.
			dataLayout.setVisibility(searchlist.size()>0?View.GONE:View.VISIBLE);
			dataText.setText("暂无搜索内容");
			// The adapter is created on the first successful result and reused afterwards, which
			// keeps the ListView bound to one adapter.
			if (mAdapter == null) {
				LayoutInflater inflater = LayoutInflater.from(this);
				mAdapter = new SearchAdapter(inflater, searchlist);
				listView.setAdapter(mAdapter);
			} else {
				mAdapter.updateListData(searchlist);
			}
		} else if (code == 2) {
			((App)getApplication()).setUserData(null);
			// Code 2 clears the stored user and opens the login page, then shows the server
			// message.
			startActivity(new Intent(this, LoginPage.class));
			doToast(msg);
		} else {
			doToast(msg);
		}
	}
	
	/**
	 * Connectivity is checked before the debounce, so offline taps do not update mLastClickTime.
	 * The time is updated on every online tap, including ignored ones. For example, taps at 0,
	 * 2000, 4000 and 7500 ms: the first proceeds, the second and third are ignored, and the fourth
	 * proceeds, being 3500 ms after 4000.
	 */
	public void getScripReadData(final SearchScripture scrip) {
		//未联网提示
		if (!RegHelper.isNetwork(this)) {
			Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
			return;
		}
		//防双击
		if (0 == mLastClickTime || System.currentTimeMillis()-mLastClickTime > 3000) {
			//动态权限
			requestRuntimePermission(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionListener() {
				// Runs at once when both permissions are already granted, or later from
				// onRequestPermissionsResult after the user grants them.
				public void onGranted() {
					//业务代码
					loadDialog.show();
					//业务请求
					UserData userData = ((App) getApplication()).getUserData();
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("userid", userData==null?"":userData.getUserid());
						// The id is taken from the search row; the response's own jingwen_id is
						// what the local lookup and download use.
						jsonObject.put("jingwen_id", scrip.jingwen_id);
					} catch (Exception e) {
						e.printStackTrace();
					}
					HttpRequest.getInstance().executePost(true, "/api.php?c=XiuxingAJ&a=getJingwen", jsonObject, new OnHttpResultListener() {
						@Override
						public void onHttpSuccess(int code, String msg, String obj) {
							onScripReadResult(code, msg, obj);
						}
						@Override
						public void onHttpFail(int code, String msg) {
							onScripReadResult(code, msg, null);
						}
					});
				}
				public void onDenied(List<String> deniedPermission) {
					// A denial only shows a toast; no request is sent and no dialog is shown.
					Toast.makeText(SearchResourcesPage.this, "请打开读写权限", Toast.LENGTH_SHORT).show();
				}
			});
		}
		mLastClickTime = System.currentTimeMillis();
	}
	
	/**
	 * Every field starts as an empty string or 0, so a failed parse leaves safe defaults and
	 * switches to code -1. The value is then accepted only if the URL ends in ".txt" or ".TXT",
	 * and then resolved against the local library.
	 */
	public void onScripReadResult(int code, String msg, String obj) {
		loadDialog.dismiss();
		//obj解析
		String jingwen_id = "", people_name = "", people_picurl = "";
		String jingwen_name = "", jingwen_url = "", create_time = "";
		String author = "", introduction = "", picurl = "";
		int is_collect = 0;
		if (code == 0) {
			try {
				JSONObject jbo = new JSONObject(obj);
				jingwen_id = RegHelper.getJSONString(jbo, "jingwen_id");
				people_name = RegHelper.getJSONString(jbo, "people_name");
				people_picurl = RegHelper.getJSONString(jbo, "people_picurl");
				jingwen_name = RegHelper.getJSONString(jbo, "jingwen_name");
				jingwen_url = RegHelper.getJSONString(jbo, "jingwen_url");
				create_time = RegHelper.getJSONString(jbo, "create_time");
				is_collect = RegHelper.getJSONInt(jbo, "is_collect");
				author = RegHelper.getJSONString(jbo, "author");
				introduction = RegHelper.getJSONString(jbo, "introduction");
				picurl = RegHelper.getJSONString(jbo, "picurl");
			} catch (Exception e) {
				e.printStackTrace();
				code = -1;
				msg = getResources().getString(obj==null?R.string.network_exception:R.string.json_exception);
			}
		}
		if (code == 0) {
			//只支持txt文本
			String postfix = jingwen_url.length()<4 ? "" : jingwen_url.substring(jingwen_url.length()-4);
			// The check is exact on the last four characters, so ".Txt" is rejected. A jingwen_url
			// shorter than four characters is rejected as well.
			if (!postfix.equals(".txt") && !postfix.equals(".TXT")) {
				// The loading dialog has already been dismissed, so a rejected format just ends
				// with this toast.
				doToast("文件格式解析错误");
			} else {
				//本地库查询
				List<ASDownBean> beanList = ASDBHelper.getInstance().getAllBookLocal();
				ASDownBean localCurrBean = null;
				for (ASDownBean bean : beanList) {
					if (bean.file_id.equals(jingwen_id)) {
						localCurrBean = bean;
					}
				}
				//本地没有则下载
				if (localCurrBean == null) {
					// file_type 2 marks the bean as a scripture so the receiver opens the reader
					// when this download completes; the size fields are left for the download to
					// fill.
					ASDownBean bean = new ASDownBean();
					bean.file_id = jingwen_id;
					bean.file_type = 2;
					bean.file_name = jingwen_name;
					bean.extname = "txt";
					bean.file_size = 0;
					bean.file_format_size = "";
					bean.file_cover = picurl;
					bean.file_url = jingwen_url;
					bean.file_anchor = author;
					bean.file_introduction = introduction;
					bean.file_date = create_time;
					bean.downloadState = -1;
					bean.is_collect = is_collect;
					asdownManager.down(bean);
				} else {
					// The stored copy is reused, but the collection flag is refreshed from the
					// server before the reader opens.
					localCurrBean.is_collect = is_collect;
					setScriptureRead(localCurrBean);
				}
			}
		} else if (code == 2) {
			((App)getApplication()).setUserData(null);
			startActivity(new Intent(this, LoginPage.class));
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Runs for each "ASDOWN_ITEM_UPDATE" broadcast while the page is alive. A completed download
	 * opens the reader only for file_type 2, and an error shows a toast; all other states are
	 * ignored.
	 */
	class BaseBroadcastReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ASDOWN_ITEM_UPDATE")) {
				//获取元素
				ASDownBean bean = (ASDownBean) intent.getSerializableExtra("ITEM_BEAN");
				switch (bean.downloadState) {
					//下载完成
					case ASDownState.STATE_DOWNLOADED:
						if (bean.file_type == 2) {
							setScriptureRead(bean);
						}
						break;
					case ASDownState.STATE_ERROR:
						//下载错误
						Toast.makeText(SearchResourcesPage.this, "下载错误", Toast.LENGTH_SHORT).show();
						break;
				}
			}
		}
	}

    /**
     * Detects the text encoding only when the bean has none yet, so the reader gets it either way.
     * The bean is then passed whole under "book".
     */
    private void setScriptureRead(ASDownBean sr) {
		if (sr.book_encoding==null || TextUtils.isEmpty(sr.book_encoding)) {
			sr.book_encoding = ASBookHelper.getEncoding(sr);
		}
		Intent it = new Intent(this, DetailsScriptureReadPage.class);
		it.putExtra("book", sr);
		startActivity(it);
    }

    /**
     * Requests only the permissions not yet granted, with request code 1. When none are missing,
     * the listener's onGranted runs synchronously inside this call.
     */
    public void requestRuntimePermission(String[] permissions, PermissionListener listener) {
        mListener = listener;
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 1);
        } else {
			mListener.onGranted();
        }
    }

	/**
	 * Only request code 1 is handled. An empty grantResults array, which happens when the request
	 * is cancelled, calls neither callback. Otherwise a single denied permission routes to
	 * onDenied with just the denied names.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1) {
			if (grantResults.length > 0) {
				List<String> deniedPermissions = new ArrayList<>();
				for(int i = 0; i < grantResults.length; i++) {
					int result = grantResults[i];
					String permission = permissions[i];
					if (result != PackageManager.PERMISSION_GRANTED) {
						deniedPermissions.add(permission);
					}
				}
				if (deniedPermissions.isEmpty()) {
					if (mListener != null) {
						mListener.onGranted();
					}
				} else {
					if (mListener != null) {
						mListener.onDenied(deniedPermissions);
					}
				}
			}
		}
	}

	/**
	 * Unregistering pairs with the registration in onCreate; without it the receiver would outlive
	 * the activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
	}

	/**
	 * Keeps the list reference it is given; updateListData swaps the reference rather than
	 * copying, then asks the ListView to redraw.
	 */
	class SearchAdapter extends BaseAdapter {
		LayoutInflater inflater = null;
		List<SearchObject> datalist = null;
		public SearchAdapter(LayoutInflater inflater, List<SearchObject> datalist) {
			this.inflater = inflater;
			this.datalist = datalist;
		}
		//更新列表
		public void updateListData(List<SearchObject> dataList) {
			datalist = dataList;
			this.notifyDataSetChanged();
		}
		public int getCount() {
			return datalist.size();
		}
		public Object getItem(int position) {
			return datalist.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Recycles rows through ViewHolder, so every visible part and click listener must be set
		 * on each bind. A header shows at the first row and wherever the kind changes, and a
		 * divider shows only between rows of the same kind. For types [1,1,2], row 0 gets a
		 * header, row 1 a divider, and row 2 a header.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_search_resources, null);
				holder.lineView = (View) convertView.findViewById(R.id.lineView);
				holder.titleText = (TextView) convertView.findViewById(R.id.titleText);
				holder.figureFrame = (FrameLayout) convertView.findViewById(R.id.figureFrame);
				holder.userFImage = (ImageView) convertView.findViewById(R.id.userFImage);
				holder.nameFText = (TextView) convertView.findViewById(R.id.nameFText);
				holder.contentFText = (TextView) convertView.findViewById(R.id.contentFText);
				holder.videoFrame = (FrameLayout) convertView.findViewById(R.id.videoFrame);
				holder.coverVImage = (ImageView) convertView.findViewById(R.id.coverVImage);
				holder.nameVText = (TextView) convertView.findViewById(R.id.nameVText);
				holder.contentVText = (TextView) convertView.findViewById(R.id.contentVText);
				holder.anchorVText = (TextView) convertView.findViewById(R.id.anchorVText);
				holder.timeText = (TextView) convertView.findViewById(R.id.timeText);
				holder.audioFrame = (FrameLayout) convertView.findViewById(R.id.audioFrame);
				holder.nameAText = (TextView) convertView.findViewById(R.id.nameAText);
				holder.numAText = (TextView) convertView.findViewById(R.id.numAText);
				holder.timesAText = (TextView) convertView.findViewById(R.id.timesAText);
				holder.scriptureFrame = (FrameLayout) convertView.findViewById(R.id.scriptureFrame);
				holder.coverSImage = (ImageView) convertView.findViewById(R.id.coverSImage);
				holder.nameSText = (TextView) convertView.findViewById(R.id.nameSText);
				holder.contentSText = (TextView) convertView.findViewById(R.id.contentSText);
				holder.anchorSText = (TextView) convertView.findViewById(R.id.anchorSText);
				//设置holder
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			//绑定item
			final SearchObject currData = datalist.get(position);
			if (position == 0) {
				holder.titleText.setVisibility(View.VISIBLE);
				holder.lineView.setVisibility(View.GONE);
			} else {
				SearchObject lastData = datalist.get(position-1);
				holder.titleText.setVisibility(currData.type==lastData.type?View.GONE:View.VISIBLE);
				holder.lineView.setVisibility(currData.type==lastData.type?View.VISIBLE:View.GONE);
			}
			// Exactly one of the four frames is visible per row, chosen by the type code set
			// during parsing.
			holder.figureFrame.setVisibility(currData.type==1?View.VISIBLE:View.GONE);
			holder.videoFrame.setVisibility(currData.type==2?View.VISIBLE:View.GONE);
			holder.audioFrame.setVisibility(currData.type==3?View.VISIBLE:View.GONE);
			holder.scriptureFrame.setVisibility(currData.type==4?View.VISIBLE:View.GONE);
			if (currData.type == 1) {
				final SearchFigure figure = currData.searchFigure;
				holder.titleText.setText("人物");
				//圆形图显示图片url
				TCUtils.showCirclepicWithUrl(SearchResourcesPage.this, holder.userFImage, figure.picurl, R.drawable.image_default_audio);
				holder.nameFText.setText(figure.name);
				holder.contentFText.setText(figure.content);
				// The listener is replaced on each bind so a recycled row never opens the item it
				// showed before.
				holder.figureFrame.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent it = new Intent(SearchResourcesPage.this, DetailsFigurePage.class);
						it.putExtra("id", figure.id);
						startActivity(it);
					}
				});
			} else if (currData.type == 2) {
				final SearchVideo video = currData.searchVideo;
				holder.titleText.setText("视频");
				//方形图显示图片url
				TCUtils.showSquarepicWithUrl(SearchResourcesPage.this, holder.coverVImage, video.cover_url, R.drawable.image_default_figure_recommend);
				holder.nameVText.setText(video.title);
				holder.contentVText.setText(video.description);
				holder.anchorVText.setText(video.author);
				// Treats duration as seconds and formats it in UTC so no local offset is added;
				// for example 3725 gives 01:02:05.
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
				sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
				String videoTime = "" + sdf.format(new Date(video.duration*1000));
				holder.timeText.setText(videoTime);
				holder.videoFrame.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent it = new Intent(SearchResourcesPage.this, DetailsVideoPage.class);
						it.putExtra("vid", video.vid);
						startActivity(it);
					}
				});
			} else if (currData.type == 3) {
				final SearchAudio audio = currData.searchAudio;
				holder.titleText.setText("音频");
				holder.nameAText.setText(audio.audio_name);
				holder.numAText.setText(audio.play_num);
				holder.timesAText.setText(audio.time_str);
				holder.audioFrame.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Finds the tapped track's index in musiclist by id and falls back to 0
						// when no entry matches. For example, with audio ids 7, 9, 12, tapping 9
						// gives index 1.
						int position = 0;
						for (int i=0;i<musiclist.size();i++) {
							if (musiclist.get(i).file_id.equals(""+audio.audio_id)) {
								position = i;
								break;
							}
						}
						//音频跳转播放页
						AppUtils.MusicPlayTo(SearchResourcesPage.this, musiclist, ""+audio.audio_id, position, 2);
					}
				});
			} else if (currData.type == 4) {
				final SearchScripture scripture = currData.searchScripture;
				holder.titleText.setText("经文");
				TCUtils.showSquarepicWithUrl(SearchResourcesPage.this, holder.coverSImage, scripture.picurl, R.drawable.image_default_scripture_loader);
				holder.nameSText.setText(scripture.jingwen_name);
				holder.contentSText.setText(scripture.introduction);
				holder.anchorSText.setText(scripture.author);
				holder.scriptureFrame.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Tag 2 opens the article page by id, tag 1 goes through the permission,
						// download and reader path, and any other tag does nothing.
						if (scripture.jingwen_tag == 2) {
							Intent it = new Intent(SearchResourcesPage.this, ScriptureArticlePage.class);
							it.putExtra("jingwen_id", scripture.jingwen_id);
							startActivity(it);
						} else if (scripture.jingwen_tag == 1) {
							getScripReadData(scripture);
						}
					}
				});
			}
			//返回视图
			return convertView;
		}
		/**
		 * Caches the views of one row so recycled rows skip the findViewById lookups.
		 */
		class ViewHolder {
			View lineView; TextView titleText;
			FrameLayout figureFrame; ImageView userFImage; TextView nameFText, contentFText;
			FrameLayout videoFrame; ImageView coverVImage; TextView nameVText, contentVText, anchorVText, timeText;
			FrameLayout audioFrame; TextView nameAText, numAText, timesAText;
			FrameLayout scriptureFrame; ImageView coverSImage; TextView nameSText, contentSText, anchorSText;
		}
	}

	/**
	 * One list row: the type code plus the payload set by the matching constructor, with the other
	 * three payloads left null. Callers must pass the code that matches the payload they give.
	 */
	class SearchObject {
		int type;
		SearchFigure searchFigure; //人物
		SearchVideo searchVideo; //视频
		SearchAudio searchAudio; //音频
		SearchScripture searchScripture; //经文
		public SearchObject(int type, SearchFigure sf){
			this.type = type;
			this.searchFigure = sf;
		}
		public SearchObject(int type, SearchVideo sv){
			this.type = type;
			this.searchVideo = sv;
		}
		public SearchObject(int type, SearchAudio sa){
			this.type = type;
			this.searchAudio = sa;
		}
		public SearchObject(int type, SearchScripture ss){
			this.type = type;
			this.searchScripture = ss;
		}
	}

	/**
	 * A person result, opened by id on DetailsFigurePage.
	 */
	class SearchFigure {
		int id; String name;
		String picurl; String content;
		public SearchFigure(int id, String name, String picurl, String content){
			this.id = id;
			this.name = name;
			this.picurl = picurl;
			this.content = content;
		}
	}

	/**
	 * A video result; getView shows duration in HH:mm:ss and opens DetailsVideoPage by vid.
	 */
	class SearchVideo {
		int vid; String title;
		String cover_url; String video_url;
		String author; int duration; String description;
		String duration_string;
		public SearchVideo(int vid, String title, String cover_url, String video_url
			, String author, int duration, String description, String duration_string){
				this.vid = vid;
				this.title = title;
				this.cover_url = cover_url;
				this.video_url = video_url;
				this.author = author;
				this.duration = duration;
				this.description = description;
				this.duration_string = duration_string;
		}
	}

	/**
	 * An audio result; its id links the row to the matching entry in musiclist.
	 */
	class SearchAudio {
		int audio_id; String audio_name;
		String picurl; String time_str; String play_num;
		public SearchAudio(int audio_id, String audio_name, String picurl, String time_str, String play_num){
			this.audio_id = audio_id;
			this.audio_name = audio_name;
			this.picurl = picurl;
			this.time_str = time_str;
			this.play_num = play_num;
		}
	}

	/**
	 * A scripture result; jingwen_tag chooses between the article page and the text-file reader.
	 */
	class SearchScripture {
		int jingwen_id; String jingwen_name;
		String picurl; String author; String introduction;
		int jingwen_tag;
		public SearchScripture(int jingwen_id, String jingwen_name, String picurl, String author, String introduction, int jingwen_tag){
			this.jingwen_id = jingwen_id;
			this.jingwen_name = jingwen_name;
			this.picurl = picurl;
			this.author = author;
			this.introduction = introduction;
			this.jingwen_tag = jingwen_tag;
		}
	}
	
}
