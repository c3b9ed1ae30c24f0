/*
 * Base for the app's fragments that handles the permissions needed for live streaming and opens
 * the live player and replay screens. checkLivePermissions stores a callback and runs
 * checkPermissions. If the four permissions are already held, the callback runs at once. Otherwise
 * EasyPermissions asks for them under RC_PUSH_PERM. The system result comes back through
 * onRequestPermissionsResult. When everything is granted, EasyPermissions calls the annotated
 * checkPermissions again, and it now finds the permissions and runs the stored callback. The
 * launch methods go through the host activity's own permission check instead.
 */
package com.tellaro.buddhas;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.tellaro.buddhas.tencent.LivePlayerActivity;
import com.tellaro.buddhas.tencent.LiveReplayActivity;
import com.tellaro.buddhas.utils.ToastUtils;
import com.tellaro.common.LogUtils;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public abstract class BaseFragment extends Fragment implements EasyPermissions.PermissionCallbacks {
	private static final String TAG = "BaseFragment";
	/**
	 * 动态获取直播间推流权限
	 */
	public static final int RC_PUSH_PERM = 110020;

	/**
	 * Kept between the request and the system's answer so that the re-run checkPermissions can
	 * still reach the caller. It is never cleared, so a later grant under the same request code
	 * reports to the most recent caller.
	 */
	private OnLivePermissionsResult mPermissionsResult;

	/**
	 * Casts the host activity without a check. A host that is not a BaseActivity throws
	 * ClassCastException, and a detached fragment gets null.
	 */
	protected BaseActivity getBaseActivity(){
		return (BaseActivity)getActivity();
	}

	protected abstract void initVisibleData();

	/**
	 * Uses the decor view's window token, so the keyboard is hidden whichever view in the activity
	 * has focus.
	 */
	public void hideInputMethod(){
		InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getBaseActivity().getWindow().getDecorView().getWindowToken(), 0);
	}

	public void refreshVisibleFragment(){
		initVisibleData();
	}


	/**
	 * Forwards the system result to EasyPermissions, which then calls
	 * onPermissionsGranted/onPermissionsDenied and, when every permission is granted, the method
	 * annotated with the same request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults,this);
	}

	/**
	 * A null callback is logged and ignored, so no request is made and nothing is stored.
	 */
	public void checkLivePermissions(OnLivePermissionsResult permissionsResult){
		if(permissionsResult == null){
			LogUtils.e(TAG, "checkLivePermissions permissionsResult is null.");
			return;
		}
		mPermissionsResult = permissionsResult;
		checkPermissions();
	}

	/**
	 * EasyPermissions calls this method again once every permission requested under RC_PUSH_PERM
	 * is granted, which is how the stored callback finally runs after the dialog.
	 */
	@AfterPermissionGranted(RC_PUSH_PERM)
	private void  checkPermissions() {
        if(mPermissionsResult == null){
            LogUtils.e(TAG, "checkPermissions permissionsResult is null.");
            return;
        }

		String[] perms = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE };
		if(EasyPermissions.hasPermissions(getContext(),perms)){
			// 有权限
			mPermissionsResult.onPermissionsGranted();
		}else{
			// 没有权限 请求权限
			EasyPermissions.requestPermissions(this,"请打开直播间推流权限",RC_PUSH_PERM,perms);
		}
	}




	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
	}

	/**
	 * Because of the break, only the first denied permission produces a toast. For example, a
	 * denied list of [RECORD_AUDIO, READ_PHONE_STATE] shows only the recording message, while
	 * READ_PHONE_STATE first shows the generic one.
	 */
	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// 只提示第一个被拒绝的权限
		for(String perm :perms){
			// The substring "CAMER" matches android.permission.CAMERA.
			if(perm.contains("CAMER")){
				ToastUtils.showShort("打开摄像头权限失败");
			}else if(perm.contains("RECORD_AUDIO")){
				ToastUtils.showShort("打开录音权限失败");
			}else if(perm.contains("WRITE_EXTERNAL_STORAGE")){
				ToastUtils.showShort("打开本地存储权限失败");
			}else{
				ToastUtils.showShort("请打开推流相关权限");
			}
			break;
		}

	}

	public void startLivePlayerActivity(final int liveid, final String frontcover, final String groupid, final String playUrl, final int screenMode){
		startLivePlayerActivity(liveid,frontcover,groupid,playUrl,screenMode,-1);
	}

	/**
	 * The intent is built only inside the callback, so the player opens only after
	 * BaseActivity.checkStatePermissions reports that the permissions are granted.
	 */
	public void startLivePlayerActivity(final int liveid, final String frontcover, final String groupid, final String playUrl, final int screenMode,final int comeMode){
		getBaseActivity().checkStatePermissions(new OnLivePermissionsResult() {
			@Override
			public void onPermissionsGranted() {
				LogUtils.i(TAG, "startLivePlayerActivity checkStatePermissions");
				Intent intent = new Intent(getBaseActivity(), LivePlayerActivity.class);
				intent.putExtra("pusher_id", liveid);
				intent.putExtra("cover_pic", frontcover);
				intent.putExtra("group_id", groupid);
				intent.putExtra("play_url", playUrl);
				intent.putExtra("screen_mode",screenMode);
				// The short overload passes -1, so the "come_mode" extra is added only for
				// positive values and is otherwise left out of the intent.
				if(comeMode>0){
					intent.putExtra("come_mode", comeMode);
				}
				startActivity(intent);
			}
		});
	}

	public void startLiveReplayActivity(final int liveid, final String frontcover, final String groupid, final String fileId, final String playUrl, final int screenMode) {
		startLiveReplayActivity(liveid,frontcover,groupid,fileId,playUrl,screenMode,-1);
	}

	/**
	 * Same flow as startLivePlayerActivity, but it opens LiveReplayActivity and also passes fileId
	 * as "file_id".
	 */
	public void startLiveReplayActivity(final int liveid, final String frontcover, final String groupid, final String fileId, final String playUrl, final int screenMode,final int comeMode) {
		getBaseActivity().checkStatePermissions(new OnLivePermissionsResult() {
			@Override
			public void onPermissionsGranted() {
				LogUtils.i(TAG, "startLiveReplayActivity checkStatePermissions");
				Intent intent = new Intent(getBaseActivity(), LiveReplayActivity.class);
				intent.putExtra("pusher_id", liveid);
				intent.putExtra("cover_pic", frontcover);
				intent.putExtra("group_id", groupid);
				intent.putExtra("file_id", fileId);
				intent.putExtra("play_url", playUrl);
				intent.putExtra("screen_mode",screenMode);
				if(comeMode>0){
					intent.putExtra("come_mode", comeMode);
				}
				startActivity(intent);
			}
		});
	}
}
