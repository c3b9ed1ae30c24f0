/*
 * Screen for streaming from external broadcasting equipment. It fetches a group id, then a push
 * address and QR code for that group, shows them, and then reports a live status change to the
 * server. Each request's result handler starts the next request, so the chain runs getGroupIdData,
 * getEquipmentData, setLiveStatus and, in reopen mode, setLiveForbid. The fields GroupId,
 * pusherUrl and rtmp_qrcode are filled from responses and read later by the click handlers, and
 * clickType decides which step the start button runs. A server code of 2 clears the stored user
 * and sends the user to the login page.
 */
package com.tellaro.buddhas.tencent;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.OnLivePermissionsResult;
import com.tellaro.buddhas.PermissionListener;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.ConfirmDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.pages.LoginPage;
import com.tellaro.buddhas.tencent.logic.TCUserInfoMgr;
import com.tellaro.buddhas.utils.GlideFileHelper;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LivesEquipmentActivity extends BaseActivity {
    /**
     * Request code for the login page. onActivityResult uses it to rerun the whole chain from the
     * group id step after a successful login.
     */
    private static final int REQUEST_LOGIN = 1;					//登录界面

    /**
     * Listener for the pending storage permission request. Each call to requestRuntimePermission
     * replaces it, and onRequestPermissionsResult reads it.
     */
    private PermissionListener mListener;

    TextView urlText = null;
    ImageView urlImage = null;
    TextView msgText = null;
    TextView msgTextExt = null;
    TextView startText = null;
    ImageView loadImage = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    String liveTitle = "";
    int VChatRoomID = 0;
    int serverUserId = 0;
    String mLocation = "";
    String nickName = "";
    String headPic = "";
    String frontCover = "";
    String GroupId = "";
    String pusherUrl = "";
    /**
     * Mode 1 moves to 2 once an address has loaded. Mode 3 never changes, so in that mode the same
     * button first loads the address and later ends the stream.
     */
    int clickType = 1;                 //1:获取地址，2：确认开始，3：重开直播

    LoadingDialog loadDialog = null;
    /**
     * Stays empty until an address response succeeds, which is why the long-press save checks it
     * first.
     */
    String rtmp_qrcode = "";
    /**
     * Created on the first confirmed save and reused after that.
     */
    GlideFileHelper downHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lives_equipment_activity);

        RegHelper.setStatuBarPage(this,findViewById(R.id.statusBarView));
        loadDialog = new LoadingDialog(this);

        //标题
        ImageView appBack = findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        TextView appTitle = findViewById(R.id.appTitle);
        appTitle.setText("专业设备直播");
        liveTitle = getIntent().getStringExtra("room_title");
        // The extra "user_id" becomes the room id and "user_uid" becomes the server user id. Both
        // default to 0 when the extra is missing.
        VChatRoomID = getIntent().getIntExtra("user_id",0);
        serverUserId = getIntent().getIntExtra("user_uid",0);
        mLocation = getIntent().getStringExtra("user_location");
        int newlive = getIntent().getIntExtra("newlive",0);
        // Only newlive == 1 selects reopen mode 3. Any other value, including the default 0,
        // selects mode 1.
        clickType = newlive == 1 ? 3 : 1;

        UserData userData = ((App) getApplication()).getUserData();
        nickName = userData.getNickname();
        headPic = userData.getUserphoto();
        // The cover sent to the server is the head picture held by TCUserInfoMgr, not the photo in
        // UserData.
        frontCover = TCUserInfoMgr.getInstance().getHeadPic();

        urlText = findViewById(R.id.urlText);
        urlImage = findViewById(R.id.urlImage);
        msgText = findViewById(R.id.msgText);
        msgTextExt = findViewById(R.id.msgTextExt);
        startText = findViewById(R.id.startText);
        loadImage = findViewById(R.id.loadImage);
        networkLayout = findViewById(R.id.networkLayout);
        networkBttn = findViewById(R.id.networkBttn);

        // Mode 1 reruns the address fetch, mode 2 sends status 0, and mode 3 sends status 1, which
        // then leads into the forbid request.
        startText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (clickType == 1) {
                    getGroupIdData(serverUserId, VChatRoomID, liveTitle, nickName, headPic, frontCover, mLocation);
                } else if (clickType == 2) {
                    setLiveStatus(0, VChatRoomID, frontCover, GroupId, pusherUrl);
                } else if (clickType == 3) {
                    setLiveStatus(1, VChatRoomID, frontCover, GroupId, pusherUrl);
                }
            }
        });
        // Reopen mode loads the address right away instead of waiting for a tap.
        if (clickType == 3) {                               //重开直播(显示直播)
            getGroupIdData(serverUserId, VChatRoomID, liveTitle, nickName, headPic, frontCover, mLocation);
        }

        // The retry button does something only in mode 3. In mode 1 the start button itself
        // retries.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (clickType == 3) {
                    getGroupIdData(serverUserId, VChatRoomID, liveTitle, nickName, headPic, frontCover, mLocation);
                }
            }
        });

        //长按识别保存二维码
        urlImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                if (TextUtils.isEmpty(rtmp_qrcode)) {           //二维码为空码
                    doToast("二维码为空,无法保存...");
                    return true;
                }

                // Storage read/write permission is requested before the save dialog is shown. If
                // both are already granted, onGranted runs at once.
                String[] permissions = new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE };
                requestRuntimePermission(permissions, new PermissionListener() {
                    @Override public void onGranted() {
                        // The dialog is reused across long presses, and its buttons are set again
                        // each time.
                        if (confirmDialog == null) confirmDialog = new ConfirmDialog(LivesEquipmentActivity.this);
                        confirmDialog.setMessage("保存二维码到相册");
                        confirmDialog.setNegativeButton("取消",new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        confirmDialog.setPositiveButton("保存",new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (downHelper == null) downHelper = new GlideFileHelper(LivesEquipmentActivity.this);
                                downHelper.savePicture(rtmp_qrcode);
                            }
                        });
                        confirmDialog.show();
                    }
                    @Override public void onDenied(List<String> deniedPermission) {
                        Toast.makeText(LivesEquipmentActivity.this, "请打开读写权限",Toast.LENGTH_SHORT).show();
                    }
                });
                // Returning true consumes the long press so no normal click follows it.
                return true;
            }
        });
    }

    /** 获取群Id数据 */
    public void getGroupIdData(int userId, int VChatRoomID, String title, String nickName,
                               String headPic, String frontCover, String location) {
        // When there is no network, the overlay is shown and the method returns before any request
        // is sent. The spinner stays hidden in that case.
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(this)) return;
        // The spinner is hidden again either by onGroupIdResult on failure or by
        // onEquipmentResult.
        AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(animationDrawable);
        loadImage.setVisibility(View.VISIBLE);
        animationDrawable.start();
        // 取得用户信息对象
        UserData userData = ((App) getApplication()).getUserData();

        // 准备请求数据
        JSONObject json = new JSONObject();
        // Failures while building the JSON are only printed, and the request is still sent with
        // whatever fields were added.
        try {
            json.put("userid", userId);
            json.put("token", userData.getToken());
            json.put("uid", userData.getUserid());
            json.put("username", userData.getUsername());
            json.put("liveid", VChatRoomID);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // 发送提交请求
        HttpRequest.getInstance().executePost(false, "/api.php?c=TimRestTwo&a=groupGetGroupInfo", json, new OnHttpResultListener() {
            @Override public void onHttpSuccess(int code, String message, String data) {
                // Success and failure both go to one handler. Failure passes null data, so parsing
                // is skipped and the failure code is used.
                onGroupIdResult(code, message, data, VChatRoomID, title, nickName, headPic, frontCover, location);
            }
            @Override public void onHttpFail(int code, String message) {
                onGroupIdResult(code, message, null, VChatRoomID, title, nickName, headPic, frontCover, location);
            }
        });
    }

    /** 获取群Id结果 */
    private void onGroupIdResult(int code, String message, String data, int VChatRoomID, String title,
                                 String nickName, String headPic, String frontCover, String location) {
        try {
            // GroupId changes only when code is 0 and data is not empty. If code is 0 but data is
            // empty, GroupId keeps its earlier value (initially "") and the address request still
            // goes out.
            if (code == 0 && !TextUtils.isEmpty(data)) {
                JSONObject object = new JSONObject(data);
                GroupId = RegHelper.getJSONString(object,"GroupId");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Forcing -1 keeps the address request from being sent with an unparsed group id.
            code = -1;
            message = getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
        }

        if (code == 0) {
            // The room id, not the server user id, is passed on and is sent as "userid" in the
            // address request.
            getEquipmentData(VChatRoomID, GroupId, title, nickName, headPic, frontCover, location);
        } else {
            loadImage.setImageDrawable(null);
            loadImage.setVisibility(View.GONE);

            // The login page is opened for a result, so a successful login restarts the chain from
            // the group id step.
            if (code == 2) {
                ((App) getApplication()).setUserData(null);
                Intent intent = new Intent(this, LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
            doToast(message);
        }
    }

    /** 获取设备数据 */
    public void getEquipmentData(int userId, String groupId, String title, String nickName,
                                 String headPic, String frontCover, String location) {
        // 准备请求数据
        JSONObject json = new JSONObject();
        try {
            json.put("userid", userId);
            json.put("groupid", groupId);
            json.put("title", title);
            json.put("nickname", nickName);
            json.put("headpic", headPic);
            json.put("frontcover", frontCover);
            json.put("location", location);
            json.put("qrcode", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 发送提交请求
        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=server&la=RequestLVBAddr", json, new OnHttpResultListener() {
            @Override public void onHttpSuccess(int code, String message, String data) {
                onEquipmentResult(code, message, data);
            }
            @Override public void onHttpFail(int code, String message) {
                onEquipmentResult(code, message, null);
            }
        });
    }

    /** 获取设备结果 **/
    private void onEquipmentResult(int code, String message, String data) {
        // The spinner is hidden whatever the result is.
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        String result = "";
        String result2 = "";
        try {
            if (code == 0 && !TextUtils.isEmpty(data)) {
                JSONObject object = new JSONObject(data);
                // Each getString throws if its key is missing, which sends the response down the
                // error path. Fields assigned before the missing key keep their new values, so
                // pusherUrl can be updated even if "know" is absent.
                pusherUrl = object.getString("pushurl");
                // The value is thrown away, but a missing "timestamp" key still makes the response
                // count as a failure.
                object.getString("timestamp");
                rtmp_qrcode = object.getString("rtmp_qrcode");
                result = object.getString("know");
                result2 = object.getString("know_ext");
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = -1;
            message = getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
        }

        if (code == 0) {
            urlText.setText(pusherUrl);
            // The QR image is loaded from the returned URL, cropped to the view, and its
            // transformed result is cached on disk.
            Glide.with(this).load(rtmp_qrcode).diskCacheStrategy(DiskCacheStrategy.RESOURCE).centerCrop().into(urlImage);
            msgText.setText(result);
            msgTextExt.setText(result2);
            // Mode 1 only relabels the button and moves to mode 2. Mode 3 sends status 0 at once
            // and relabels the button to close the stream, so the next tap sends status 1.
            if (clickType == 1) {
                startText.setText("确认开始");
                clickType = 2;
            } else if (clickType == 3) {
                setLiveStatus(0, VChatRoomID, frontCover, GroupId, pusherUrl);
                startText.setText("关闭直播");
            }
        } else {
            if (code == 2) {
                ((App) getApplication()).setUserData(null);
                Intent intent = new Intent(this, LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
            doToast(message);
        }
    }

    /** 设置直播状态 */
    public void setLiveStatus(int status, int VChatRoomID, String frontCover, String groupId, String playUrl) {
        // onStatusResult dismisses this dialog in every branch except status 1 in mode 3. In that
        // branch onForbidResult dismisses it after the follow-up request.
        loadDialog.show();

        // 准备请求数据
        JSONObject json = new JSONObject();
        try {
            json.put("Action", "ChangeStatus");
            // The room id is sent in the "userid" field.
            json.put("userid", VChatRoomID);
            json.put("status", status);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 发送提交请求
        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=server&la=ChangeStatus", json, new OnHttpResultListener() {
            @Override public void onHttpSuccess(int code, String message, String data) {
                onStatusResult(code, message, data, status, VChatRoomID, frontCover, groupId, playUrl);
            }
            @Override public void onHttpFail(int code, String message) {
                onStatusResult(code, message, null, status, VChatRoomID, frontCover, groupId, playUrl);
            }
        });
    }

    /** 设置直播结果 **/
    private void onStatusResult(int code, String message, String data,int status, int VChatRoomID,
                                String frontCover, String groupId, String playUrl) {
        if (code == 0) {
            // The player is opened only after status 0 succeeds in mode 2. In mode 3, status 0
            // succeeds quietly and the user stays on this screen.
            if (status == 0 && clickType == 2) {

                loadDialog.dismiss();
                // Without an app login, the user gets a toast and the screen stays open with the
                // dialog already dismissed.
                if (!App.isAppLogin()) {
                    ToastUtils.showShort(R.string.app_login_account);
                    return;
                }
                // After the base class permission check passes, the player gets the room id,
                // cover, group id, push URL and screen mode 1. This screen then finishes, so going
                // back does not return here.
                checkStatePermissions(new OnLivePermissionsResult()
                {
                    @Override
                    public void onPermissionsGranted()
                    {
                        Intent intent = new Intent(LivesEquipmentActivity.this, LivePlayerActivity.class);
                        intent.putExtra("pusher_id", VChatRoomID);
                        intent.putExtra("cover_pic", frontCover);
                        intent.putExtra("group_id", groupId);
                        intent.putExtra("play_url", playUrl);
                        intent.putExtra("screen_mode", 1);
                        startActivity(intent);
                        finish();
                    }
                });
            } else if (status == 1 && clickType == 3) {
                // The loading dialog stays open until the forbid result arrives.
                setLiveForbid(status, VChatRoomID, frontCover, groupId, playUrl);
            } else {
                loadDialog.dismiss();
            }
        } else {
            loadDialog.dismiss();
            // Unlike the other login redirects, this one does not ask for a result, so nothing
            // reloads after the user logs in.
            if (code == 2) {
                ((App) getApplication()).setUserData(null);
                Intent intent = new Intent(this, LoginPage.class);
                startActivity(intent);
            }
            doToast(message);
        }
    }

    /** 设置禁播状态 */
    public void setLiveForbid(int status, int VChatRoomID, String frontCover, String groupId, String playUrl) {

        // 准备请求数据
        JSONObject json = new JSONObject();
        try {
            json.put("Action", "ChangeStatus");
            json.put("userid", VChatRoomID);
            // The status argument, which is 1 on the only path that calls this method, is sent as
            // the forbid flag.
            json.put("forbidflag", status);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 发送提交请求
        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=server&la=ForbidLive", json, new OnHttpResultListener() {
            @Override public void onHttpSuccess(int code, String message, String data) {
                onForbidResult(code, message, data, status, VChatRoomID, frontCover, groupId, playUrl);
            }
            @Override public void onHttpFail(int code, String message) {
                onForbidResult(code, message, null, status, VChatRoomID, frontCover, groupId, playUrl);
            }
        });
    }

    /** 设置禁播结果 **/
    private void onForbidResult(int code, String message, String data,int status, int VChatRoomID,
                                String frontCover, String groupId, String playUrl) {
        // Code 0 closes the screen. Code 2 clears the stored user without opening login or showing
        // a toast. Any other code shows the message.
        loadDialog.dismiss();
        if (code == 0) {
            finish();
        } else if (code == 2) {
            ((App) getApplication()).setUserData(null);
        } else {
            doToast(message);
        }
    }

    // 回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The chain reruns only if the login page returned OK with a non-null intent whose "login"
        // extra is true. Because every step uses the same request code, a failure at any step
        // restarts from the group id.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            boolean isok = data == null ? false : true;
            isok = isok && data.getBooleanExtra("login", false);
            if (isok) {
                getGroupIdData(serverUserId, VChatRoomID, liveTitle, nickName, headPic, frontCover, mLocation);
            }
        }
    }

    /**
     * Only permissions not yet granted are requested, with request code 1. If all are granted, the
     * listener is called at once on this thread.
     */
    public void requestRuntimePermission(String[] permissions, PermissionListener listener) {
        mListener = listener;
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }

        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                permissionList.toArray(new String[permissionList.size()]), 1);
        } else { mListener.onGranted(); }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty results array, as happens when the request is cancelled, calls neither
        // onGranted nor onDenied.
        if (requestCode == 1 && mListener != null && grantResults.length > 0) {
            List<String> deniedPermission = new ArrayList<>();
            // The permissions and grantResults arrays run in parallel, so index i pairs each
            // result with its name.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermission.add(permissions[i]);
                }
            }
            // onGranted runs only if every requested permission was granted. Otherwise only the
            // denied names are passed on.
            if (deniedPermission.isEmpty()) {
                mListener.onGranted();
            } else {
                mListener.onDenied(deniedPermission);
            }
        }
    }
}
