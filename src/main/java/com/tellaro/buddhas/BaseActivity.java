/*
 * Base activity that the app's screens extend. On creation it styles the status bar, registers
 * with ActivityCollector, builds the confirm and alert dialogs, and listens on a local "EXIT_APP"
 * broadcast. The lifecycle callbacks keep the App's current-activity reference and analytics page
 * timing in step, and when isLiveShow is set they broadcast foreground and background changes.
 * Sharing runs in two server rounds: the chosen platform posts with is_success 0, the reply
 * supplies title, description, icon and URL for the share SDK, and a finished share posts again
 * with is_success 1. Live and replay launches first pass a permission check whose callback, held
 * in one shared field, starts the player.
 */
package com.tellaro.buddhas;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tellaro.buddhas.dialog.AlertDialog;
import com.tellaro.buddhas.dialog.ConfirmDialog;
import com.tellaro.buddhas.dialog.SharePageDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.LivePlayerActivity;
import com.tellaro.buddhas.tencent.LiveReplayActivity;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.utils.ToastUtils;
import com.tellaro.common.LogUtils;
import com.gyf.barlibrary.ImmersionBar;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.List;

import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The permission callbacks receive results that onRequestPermissionsResult forwards to
 * EasyPermissions.
 */
public class BaseActivity extends AppCompatActivity implements
		EasyPermissions.PermissionCallbacks {
	private final static String TAG = "BaseActivity";
	/**
	 * Set to this in onCreate and used as the comparison target and Intent context by the receiver
	 * and launch callbacks. It is null before onCreate runs.
	 */
	private Activity thisActivity = null;
	public ConfirmDialog confirmDialog = null;
	public AlertDialog alertDialog = null;
	/**
	 * onCreate reads these once, right after super.onCreate. Subclasses must therefore set them
	 * earlier, for example in field initializers, for the values to take effect.
	 */
	public boolean isStatusBar = false;// 是否使用背景状态栏
	public boolean isDarkFont = true;// 状态栏文字颜色状态
	/**
	 * Gates both foreground-state broadcasts. Screens that leave it false never touch isActive or
	 * App's running-view flag.
	 */
	public boolean isLiveShow = false; // 全局变量是否在直播页面中，标识当前是否在直播页面中（即显示悬浮空间）
	/**
	 * This flag changes only while isLiveShow is true. onResume sets it only when it is false, so
	 * repeated resumes without a background onStop in between broadcast just once.
	 */
	boolean isActive = false; // isActive = true activity 处于前台；
								// isActive= false activity 处于后台
	private BroadcastReceiver mExitBroadcastReceiver;
	private LocalBroadcastManager mLocalBroadcatManager;
	/**
	 * 沉浸式状态栏对象
	 */
	protected ImmersionBar mImmersionBar;

	public App getBaseApplication() {
		return ((App) super.getApplication());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only API 19–20 with isStatusBar set takes the manual translucent route. Every other
		// case, including API 19–20 with isStatusBar false, falls through to the immersion bar
		// when isImmersionBarEnabled allows it.
		if (isStatusBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			setStatusBarView(isStatusBar);
		} else if (isImmersionBarEnabled()) {
			initImmersionBar();
		}
		// Paired with removeActivity in onDestroy, so the collector holds only activities that
		// have not been destroyed.
		ActivityCollector.addActivity(this);
		thisActivity = this;
		confirmDialog = new ConfirmDialog(this);
		alertDialog = new AlertDialog(this);
		// 手动注册广播
		mExitBroadcastReceiver = new ExitBroadcastRecevier();
		mLocalBroadcatManager = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter("EXIT_APP");
		mLocalBroadcatManager.registerReceiver(mExitBroadcastReceiver, intentFilter);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// getResources is called only for its side effect: it forces fontScale back to the default
		// before the superclass handles the change.
		if (newConfig.fontScale != 1) {
			getResources();
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public Resources getResources() {
		// Any font scale other than 1 is reset whenever resources are fetched, so text ignores the
		// system font-size setting; for example, 1.15 becomes 1.0. The new Configuration starts
		// from defaults rather than a copy, so its other fields take default values too.
		Resources res = super.getResources();
		Configuration config = res.getConfiguration();
		if (config.fontScale != 1) {
			Configuration newConfig = new Configuration();
			newConfig.setToDefaults();// 设置默认
			res.updateConfiguration(newConfig, res.getDisplayMetrics());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				createConfigurationContext(newConfig);
			} else {
				res.updateConfiguration(newConfig, res.getDisplayMetrics());
			}
		}
		return res;
	}

	protected void initImmersionBar() {
		// 在BaseActivity里初始化
		mImmersionBar = ImmersionBar.with(this);
		ImmersionBar.with(this).statusBarDarkFont(isDarkFont, 0.2f).init();
	}

	/**
	 * 动态化状态栏
	 * 
	 * @param color
	 */
	private void setStatusBarView(boolean color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			setTranslucentStatus(true);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setBackgroundDrawableResource(color ? R.drawable.item_base_transparent : R.drawable.head_base_bg);
			window.setStatusBarColor(Color.TRANSPARENT);
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		// On API 19–20 the bit is FLAG_TRANSLUCENT_STATUS; from Lollipop on it is
		// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS.
		final int bits = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS : WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			// The bits are set or cleared on a copy of the attributes, and the change takes effect
			// only when setAttributes writes them back.
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// App's current activity is cleared in onPause and onDestroy only if it still points here,
		// so an activity that has already taken over is not erased.
		getBaseApplication().setCurrentActivity(this);
		// 友盟相关配置
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart(this.getClass().getName());
		// Broadcasts app_background=true when a live screen returns from the background. The
		// Intent goes through the global sendBroadcast, not the local manager used for EXIT_APP.
		if (!isActive && isLiveShow) {
			isActive = true;
			((App) this.getApplication()).setAppRuningView(true); // 标记应用程序为前台运行
			Intent mIntent = new Intent(App.MESSAGE_PAGE_BACKGROUND);
			mIntent.putExtra("app_background", isActive);
			sendBroadcast(mIntent);
		}
	}

	@Override
	public void finish() {
		// The keyboard is hidden after finishing; the window and its token are still available at
		// this point.
		super.finish();
		hideInputMethod();
	}

	@Override
	protected void onPause() {
		super.onPause();
		clearReferences();
		// 友盟相关配置
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd(this.getClass().getName());
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Runs only when no process of this package is in the foreground importance state, so
		// moving between the app's own screens does not report background.
		if (!isAppOnForeground() && isLiveShow) {
			isActive = false;
			((App) this.getApplication()).setAppRuningView(false); // 标记应用程序为后台运行
			Intent mIntent = new Intent(App.MESSAGE_PAGE_BACKGROUND);
			mIntent.putExtra("app_background", isActive);
			sendBroadcast(mIntent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		clearReferences();
		ActivityCollector.removeActivity(this);
		mLocalBroadcatManager.unregisterReceiver(mExitBroadcastReceiver);
		if (mImmersionBar != null) {
			mImmersionBar.destroy();
		}
	}

	/**
	 * 监听应用程序是否在运行
	 */
	public boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the
		// device
		ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
		// Only a process whose name exactly equals the package name counts. Separate processes
		// with a suffixed name never match, and a null process list means false.
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
		if (appProcesses == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	private void clearReferences() {
		Activity currActivity = getBaseApplication().getCurrentActivity();
		// Compared by identity, because Activity does not override equals.
		if (currActivity != null && currActivity.equals(this))
			getBaseApplication().setCurrentActivity(null);
	}

	/**
	 * 监听退出应用广播的接收器
	 */
	public class ExitBroadcastRecevier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every live BaseActivity receives the broadcast. Only the one that App reports as
			// current runs onReceiveAppExit, so the hook fires at most once per broadcast, and not
			// at all if no activity is current, for example between onPause and the next onResume.
			String action = intent.getAction();
			if (action.equals("EXIT_APP")) {
				Activity currActivity = getBaseApplication().getCurrentActivity();
				if (currActivity != null) {
					if (currActivity.equals(thisActivity)) { // 仅限当前页面执行
						onReceiveAppExit(); 		// 执行退出登录的广播
					}
				}
			}
		}
	}

	/**
	 * 收到广播后重写的方法
	 */
	public void onReceiveAppExit() {
	}

	/**
	 * 应用闭关键盘
	 */
	public void hideInputMethod() {
		// Uses the decor view's window token, so it works no matter which view holds focus.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * 展示Toast
	 *
	 * @param params
	 */
	public void doToast(CharSequence params) {
		getBaseApplication().showToastMsg(params);
	}

	/**
	 * 展示Toast
	 *
	 * @param format
	 * @param params
	 */
	public void doToast(String format, Object... params) {
		// The format string is applied with the default locale before being shown. A pattern that
		// does not match params throws here.
		getBaseApplication().showToastMsg(String.format(format, params));
	}

	/**
	 * 展示Toast
	 *
	 * @param resId
	 */
	public void doToast(int resId) {
		getBaseApplication().showToastMsg(resId);
	}

	/**
	 * 展示Toast
	 *
	 * @param resId
	 * @param params
	 */
	public void doToast(int resId, Object... params) {
		// The string resource itself serves as the format pattern.
		getBaseApplication().showToastMsg(String.format(getString(resId), params));
	}

	/**
	 * Replaced by a new dialog each time setShareViewShow passes the click throttle.
	 */
	SharePageDialog sharePageDialog = null;

	/**
	 * 关于友盟的分享
	 */
	public void setShareViewShow(UserData userData, int ancthorid, int type, int liveid, String file_id, int dynamic_id) {
		// Passes monkId 0.
		setShareViewShow(userData, ancthorid, type, liveid, file_id, dynamic_id, 0);
	}

	/**
	 * 打开友盟分享界面
	 * 
	 * @param userData
	 *            每个分享详细页的登录用户
	 * @param ancthorid
	 *            被分享的主播id（或者为0）
	 * @param liveid
	 *            被回放id（或者为0）
	 * @param file_id
	 *            被回放腾讯云文件id（或者为0）
	 * @param dynamic_id
	 *            被分享的动态id（或者为0）
	 * @param monkId
	 *            被分享的法师id（或者为0）
	 */
	public void setShareViewShow(UserData userData, int ancthorid, int type, int liveid, String file_id, int dynamic_id, int monkId) {
		// Passes sharePage 0, the plain share layout.
		setShareViewShow(userData, ancthorid, type, liveid, file_id, dynamic_id, monkId, 0);

	}

	/**
	 * 打开友盟分享界面
	 * 
	 * @param sharePage
	 *            0 分享 1海报 2寺院海报 3留求海报 4回向海报
	 */
	public void setShareViewShow(UserData userData, int ancthorid, int type, int liveid, String file_id, int dynamic_id, int monkId, int sharePage) {
		// The target fields are stored before the throttle check, so even a suppressed click
		// overwrites what an already open dialog will report.
		this.userData = userData;
		this.ancthorid = ancthorid;
		this.type = type;
		this.liveid = liveid;
		this.file_id = file_id;
		this.dynamic_id = dynamic_id;
		// 此处判断是为了防止在快速点击出现打开多个分享界面的错误
		if (0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 1000) {
			sharePageDialog = new SharePageDialog(this);
			sharePageDialog.setSharePage(sharePage);
			sharePageDialog.setOnItemPageShareListener(new SharePageDialog.OnItemPageShareListener() {

				@Override
				public void onItemShareListener(SHARE_MEDIA platform) {
					// The first round: the platform pick is posted with is_success 0, and the
					// reply is then used to build the share content.
					getShareData(0, platform);
				}
			});
			sharePageDialog.show();
		}
		mLastClickTime = System.currentTimeMillis();
	}

	/**
	 * 重写此方法，以获取分享结果
	 * 
	 * @param boardType
	 * @param isDone
	 */
	public void onShareDialogDismiss(int boardType, boolean isDone) {
	}

	/**
	 * 控制分享是否还在进行中，如果在分享，禁止回退
	 * 
	 * @param isDone
	 */
	public void onShareDialogIng(boolean isDone) {
		// Only the finished state (false) acts: the keyboard is hidden 300 ms later. true does
		// nothing.
		if (!isDone) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					// 成功后避免出现键盘弹出（一些手机访问友盟成功后会默认弹出键盘）
					hideInputMethod();
				}
			}, 300);
		}
	}

	/**
	 * Zero means no share click yet, which the throttle treats as always allowed.
	 */
	private long mLastClickTime = 0;
	/**
	 * Share target from the last setShareViewShow call. getShareData reads it for both rounds, so
	 * a new call in between changes what the second round reports.
	 */
	UserData userData = null;
	int ancthorid;
	int type;
	int liveid;
	String file_id;
	int dynamic_id;

	/**
	 * Filled from the first-round reply and kept until a later successful reply overwrites them.
	 */
	private String mShareTitle = "";
	private String mShareDescription = "";
	private String mShareIcon = null;
	private String mShareUrl = "";

	/**
	 * onStart marks sharing as in progress. onResult sends the second round with is_success 1.
	 * Error and cancel only toast, so no success report is posted for them.
	 */
	private UMShareListener umShareListener = new UMShareListener() {
		@Override
		public void onStart(SHARE_MEDIA platform) {
			onShareDialogIng(true);
		}

		@Override
		public void onResult(SHARE_MEDIA platform) {
			getShareData(1, platform);
			onShareDialogIng(false);
		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			onShareDialogIng(false);
			doToast("分享失败啦");
		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {
			onShareDialogIng(false);
			doToast("分享取消了");
		}
	};

	/**
	 * 分享数据
	 */
	private void getShareData(final int is_success, final SHARE_MEDIA mShare_meidia) {
		// userid and token are sent as empty strings when userData is null. A failure in put is
		// only printed, and the request still goes out with whatever was filled.
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("userid", userData == null ? "" : userData.getUserid());
			jObj.put("token", userData == null ? "" : userData.getToken());

			jObj.put("ancthorid", ancthorid);
			jObj.put("type", type);
			jObj.put("liveid", liveid);
			jObj.put("file_id", file_id);
			jObj.put("is_success", is_success);
			jObj.put("dynamic_id", dynamic_id);
			jObj.put("shareto", RegHelper.getShareMeidia(mShare_meidia));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Success and failure both end in onShareResult. The failure path passes null data, so
		// nothing is parsed.
		HttpRequest.getInstance().executePost(false, "/api.php?c=Share&a=fenxiang", jObj, new OnHttpResultListener() {
			@Override
			public void onHttpSuccess(int resultNo, String resultMsg, String resultData) {
				onShareResult(resultNo, resultMsg, resultData, is_success, mShare_meidia);
			}

			@Override
			public void onHttpFail(int resultNo, String resultMsg) {
				onShareResult(resultNo, resultMsg, null, is_success, mShare_meidia);
			}
		});
	}

	private void onShareResult(int resultNo, String resultMsg, String resultData, int is_success, SHARE_MEDIA mShare_meidia) {
		try {
			// The content is parsed only for resultNo 0 with non-empty data. Otherwise the
			// previous share fields stay as they were.
			if (resultNo == 0 && !TextUtils.isEmpty(resultData)) {
				JSONObject jsonObject = new JSONObject(resultData);
				mShareTitle = RegHelper.getJSONString(jsonObject, "title");
				mShareDescription = RegHelper.getJSONString(jsonObject, "description");
				mShareIcon = RegHelper.getJSONString(jsonObject, "icon");
				mShareUrl = RegHelper.getJSONString(jsonObject, "weburl");
			}
		} catch (Exception e) {
			e.printStackTrace();
			resultNo = -1;
			// A parse failure turns the result into -1 with a localized message, chosen by whether
			// resultData is null, so the branch below just toasts.
			resultMsg = getResources().getString(resultData == null ? R.string.network_exception : R.string.json_exception);
		}

		// With resultNo 0, round two (is_success 1) toasts the server message, and round one
		// builds and launches the share. Any other resultNo toasts the message in either round.
		if (resultNo == 0) {
			if (is_success == 1) {
				doToast(resultMsg);
			} else {
				/** share 分享的结果都没回处理 **/
				// 分享的title就是对应的title
				// 分享的description就是对应的description
				// 分享的图标就是对应icon
				// 图片点击后跳转的连接是weburl
				UMWeb web = new UMWeb(mShareUrl);
				web.setTitle(mShareTitle);
				UMImage image;
				// An empty or missing icon falls back to the launcher icon.
				if (TextUtils.isEmpty(mShareIcon)) {
					image = new UMImage(BaseActivity.this, R.mipmap.ic_launcher);
				} else {
					image = new UMImage(BaseActivity.this, mShareIcon);
				}
				web.setThumb(image);
				web.setDescription(mShareDescription);
				// umShareListener receives the outcome; its onResult starts the second round.
				new ShareAction(BaseActivity.this).withText(mShareTitle).withMedia(image).withMedia(web).setPlatform(mShare_meidia).setCallback(umShareListener).share();
			}
		} else {
			doToast(resultMsg);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The share SDK needs these results forwarded to finish platform logins and shares that
		// return through another app.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

		LogUtils.d("result", "onActivityResult");
	}
	
	public Activity getThisActivity() {
		return thisActivity;
	}

	// 获取权限TAG
	private static final int PERMISSIONS_LIVE_PUSH = 110010;

	// 返回的权限监听
	private OnLivePermissionsResult mPermissionsResult;

	/**
	 * 检查直播间权限
	 * 
	 * @param permissionsResult
	 */
	public void checkLivePermissions(OnLivePermissionsResult permissionsResult) {
		// A null listener is logged and ignored, leaving any earlier listener in place.
		if (permissionsResult == null) {
			LogUtils.e(TAG, "checkLivePermissions permissionsResult is null.");
			return;
		}
		mPermissionsResult = permissionsResult;

		checkPermissions();
	}

	/**
	 * EasyPermissions calls this again once every permission under this request code is granted,
	 * and the second pass reaches onPermissionsGranted.
	 */
	@AfterPermissionGranted(PERMISSIONS_LIVE_PUSH)
	private void checkPermissions() {
		if (mPermissionsResult == null) {
			LogUtils.e(TAG, "checkPermissions permissionsResult is null.");
			return;
		}
		// All four permissions must already be held for the callback to run at once. Otherwise the
		// system dialog is shown with the given rationale text.
		if (!EasyPermissions.hasPermissions(this, android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE)) {
			// Do not have permissions, request them now
			EasyPermissions.requestPermissions(this, "请打开直播间推流权限", PERMISSIONS_LIVE_PUSH, android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE);
		} else {
			mPermissionsResult.onPermissionsGranted();
		}
	}

	// 获取权限TAG
	private static final int PERMISSIONS_PHONE_STATE = 110011;

	/**
	 * 检查状态权限
	 * 
	 * @param permissionsResult
	 */
	public void checkStatePermissions(OnLivePermissionsResult permissionsResult) {
		if (permissionsResult == null) {
			LogUtils.e(TAG, "checkStatePermissions permissionsResult is null.");
			return;
		}
		// Overwrites the same field that checkLivePermissions uses.
		mPermissionsResult = permissionsResult;

		checkStatePermissions();
	}

	/**
	 * Re-invoked after a PERMISSIONS_PHONE_STATE grant, so the pending launch callback runs then.
	 */
	@AfterPermissionGranted(PERMISSIONS_PHONE_STATE)
	private void checkStatePermissions() {
		if (mPermissionsResult == null) {
			LogUtils.e(TAG, "checkStatePermissions permissionsResult is null.");
			return;
		}
		if (!EasyPermissions.hasPermissions(this, android.Manifest.permission.READ_PHONE_STATE)) {
			// Do not have permissions, request them now
			EasyPermissions.requestPermissions(this, "请打开移动网络信息权限", PERMISSIONS_PHONE_STATE, android.Manifest.permission.READ_PHONE_STATE);
		} else {
			mPermissionsResult.onPermissionsGranted();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Without this forwarding, neither the annotated methods nor the callbacks below would see
		// the result.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// Every branch returns, so only the first denied entry produces a toast. Matching is by
		// substring: "android.permission.CAMERA" contains "CAMER".
		Log.e(TAG, "onPermissionsDenied perms: " + perms);
		for (String item : perms) {
			if (item.contains("CAMER")) {
				ToastUtils.showShort("打开摄像头权限失败");
				return;
			}
			if (item.contains("RECORD_AUDIO")) {
				ToastUtils.showShort("打开录音权限失败");
				return;
			}
			if (item.contains("WRITE_EXTERNAL_STORAGE")) {
				ToastUtils.showShort("打开本地存储权限失败");
				return;
			}
			if (item.contains("READ_PHONE_STATE")) {
				ToastUtils.showShort("打开通话状态权限失败");
				return;
			}
			ToastUtils.showShort("请打开推流相关权限");
			return;
		}
	}

	/**
	 * mode -1 means come_mode is left out of the Intent.
	 */
	public void startLivePlayerActivity(int pusher_id, String cover_pic, String group_id, String play_url, int screen_mode) {
		startLivePlayerActivity(pusher_id, cover_pic, group_id, play_url, screen_mode, -1);
	}

	/**
	 * 跳转直播
	 * 
	 * @param pusher_id    主播ID
	 * @param cover_pic    封面
	 * @param group_id    IM群ID
	 * @param play_url	播放地址	
	 * @param screen_mode    分屏模式：	0=自动；1=竖屏；2=横屏
	 * @param mode	进入直播入口：1=直播列表；2=首页（直录播切换）； 3=个人空间； 4=直播ID搜索;5=直播间分享；6=TA在播或者全球其他地方
	 */
	public void startLivePlayerActivity(final int pusher_id, final String cover_pic, final String group_id, final String play_url, final int screen_mode, final int mode) {
		// Gated on READ_PHONE_STATE. If it is already held, the player starts immediately;
		// otherwise it starts only after the grant re-runs the check. A denial starts nothing.
		checkStatePermissions(new OnLivePermissionsResult() {
			@Override
			public void onPermissionsGranted() {
				// out 没有权限 in 有权限
				LogUtils.i(TAG, "startLivePlayerActivity checkStatePermissions");
				Intent intent = new Intent(thisActivity, LivePlayerActivity.class);
				intent.putExtra("pusher_id", pusher_id);
				intent.putExtra("cover_pic", cover_pic);
				intent.putExtra("group_id", group_id);
				intent.putExtra("play_url", play_url);
				// A screen_mode of 0 (auto) and a mode of -1 are left out, so the player sees
				// those extras as absent rather than zero.
				if (screen_mode > 0)
					intent.putExtra("screen_mode", screen_mode);
				if (mode > 0)
					intent.putExtra("come_mode", mode);
				startActivity(intent);
			}
		});
	}

	/**
	 * 跳转直播
	 * 
	 * @param pusher_id    主播ID
	 * @param cover_pic    封面
	 * @param group_id    IM群ID
	 * @param play_url	播放地址
	 * @param screen_mode    分屏模式：	0=自动；1=竖屏；2=横屏
	 * @param mode	进入直播入口：1=直播列表；2=首页（直录播切换）； 3=个人空间； 4=直播ID搜索;5=直播间分享；6=TA在播或者全球其他地方
	 * @param result_play    请求码
	 */
	public void startLivePlayerActivityForResult(final int pusher_id, final String cover_pic, final String group_id, final String play_url, final int screen_mode, final int mode, final int result_play) {
		// Same gating and extras as the launcher above. The result comes back through
		// onActivityResult with result_play as the request code.
		checkStatePermissions(new OnLivePermissionsResult() {
			@Override
			public void onPermissionsGranted() {
				// out 没有权限 in 有权限
				LogUtils.i(TAG, "startLivePlayerActivity checkStatePermissions");
				Intent intent = new Intent(thisActivity, LivePlayerActivity.class);
				intent.putExtra("pusher_id", pusher_id);
				intent.putExtra("cover_pic", cover_pic);
				intent.putExtra("group_id", group_id);
				intent.putExtra("play_url", play_url);
				if (screen_mode > 0)
					intent.putExtra("screen_mode", screen_mode);
				if (mode > 0)
					intent.putExtra("come_mode", mode);
				startActivityForResult(intent, result_play);
			}
		});
	}
	
	/**
	 * 跳转直播回播
	 * 
	 * @param pusher_id    主播ID
	 * @param cover_pic    封面
	 * @param group_id    IM群ID
	 * @param file_id	回播ID
	 * @param play_url	播放地址
	 * @param screen_mode    分屏模式：	0=自动；1=竖屏；2=横屏
	 */
	public void startLiveReplayActivity(final int pusher_id, final String cover_pic, final String group_id, final String file_id, final String play_url, final int screen_mode) {
		// mode -1 keeps come_mode out of the Intent.
		startLiveReplayActivity(pusher_id, cover_pic, group_id, file_id, play_url, screen_mode, -1);
	}

	/**
	 * 跳转直播回放
	 * 
	 * @param pusher_id    主播ID
	 * @param cover_pic    封面
	 * @param group_id    IM群ID
	 * @param file_id	回播ID
	 * @param play_url	播放地址
	 * @param screen_mode    分屏模式：	0=自动；1=竖屏；2=横屏
	 * @param mode	进入直播入口：1=直播列表；2=首页（直录播切换）； 3=个人空间； 4=直播ID搜索;5=直播间分享；6=TA在播或者全球其他地方
	 */
	public void startLiveReplayActivity(final int pusher_id, final String cover_pic, final String group_id, final String file_id, final String play_url, final int screen_mode, final int mode) {
		// Like the live launcher, but it opens the replay activity and also passes file_id.
		checkStatePermissions(new OnLivePermissionsResult() {
			@Override
			public void onPermissionsGranted() {
				// out 没有权限 in 有权限
				LogUtils.i(TAG, "startLiveReplayActivity checkStatePermissions");
				Intent intent = new Intent(thisActivity, LiveReplayActivity.class);
				intent.putExtra("pusher_id", pusher_id);
				intent.putExtra("cover_pic", cover_pic);
				intent.putExtra("group_id", group_id);
				intent.putExtra("file_id", file_id);
				intent.putExtra("play_url", play_url);
				if (screen_mode > 0)
					intent.putExtra("screen_mode", screen_mode);
				if (mode > 0)
					intent.putExtra("come_mode", mode);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * 跳转直播回播
	 * 
	 * @param pusher_id    主播ID
	 * @param cover_pic    封面
	 * @param group_id    IM群ID
	 * @param file_id	回播ID
	 * @param play_url	播放地址
	 * @param screen_mode    分屏模式：	0=自动；1=竖屏；2=横屏
	 * @param mode	进入直播入口：1=直播列表；2=首页（直录播切换）； 3=个人空间； 4=直播ID搜索;5=直播间分享；6=TA在播或者全球其他地方
	 * @param result_play    请求码
	 */
	public void startLiveReplayActivityForResult(final int pusher_id, final String cover_pic, final String group_id, final String file_id, final String play_url, final int screen_mode, final int mode, final int result_play) {
		// Replay launch with a result. It shares the same mPermissionsResult field, so it must not
		// overlap another pending check.
		checkStatePermissions(new OnLivePermissionsResult() {
			@Override
			public void onPermissionsGranted() {
				// out 没有权限 in 有权限
				LogUtils.i(TAG, "startLiveReplayActivity checkStatePermissions");
				Intent intent = new Intent(thisActivity, LiveReplayActivity.class);
				intent.putExtra("pusher_id", pusher_id);
				intent.putExtra("cover_pic", cover_pic);
				intent.putExtra("group_id", group_id);
				intent.putExtra("file_id", file_id);
				intent.putExtra("play_url", play_url);
				if (screen_mode > 0)
					intent.putExtra("screen_mode", screen_mode);
				if (mode > 0)
					intent.putExtra("come_mode", mode);
				startActivityForResult(intent, result_play);
			}
		});
	}

	/**
	 * 是否可以使用沉浸式,默认为true
	 */
	protected boolean isImmersionBarEnabled() {
		return true;
	}
}
