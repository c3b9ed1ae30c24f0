/*
 * Shows one record fetched by the id in the launching intent and lets the user confirm it,
 * optionally attaching a video. The complete and is_huixiang extras decide which panels and
 * buttons appear. Recording a video, or picking a local file that is compressed on a worker thread
 * first, fills videoPath and screenShot, which playback and confirm then read. Confirming with a
 * video runs a chain: fetch an upload sign, upload through COSUploadHelper, then post the returned
 * URL with the id; without is_huixiang the id is posted with an empty URL. A successful post
 * deletes the local file, sets isChange and finishes, and every exit returns RESULT_OK carrying
 * isChange.
 */
package com.tellaro.buddhas.pages;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cjt2325.cameralibrary.util.FileUtil;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.CurrencyDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.SelectPictureDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tencent.logic.COSUploadHelper;
import com.tellaro.buddhas.tools.UploadImageObject;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.utils.UriUtils;
import com.mabeijianxi.smallvideorecord2.LocalMediaCompress;
import com.mabeijianxi.smallvideorecord2.StringUtils;
import com.mabeijianxi.smallvideorecord2.model.AutoVBRMode;
import com.mabeijianxi.smallvideorecord2.model.LocalMediaConfig;
import com.mabeijianxi.smallvideorecord2.model.OnlyCompressOverBean;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 供养回向详情
 */
public class SupportToBackDetailPage extends BaseActivity implements COSUploadHelper.OnCosUploadListener, EasyPermissions.PermissionCallbacks {

    /**
     * Record id sent to both the detail and submit endpoints; it is -1 when the intent has no "id"
     * extra.
     */
    public int id;
    /**
     * True when the "is_huixiang" int extra is 1 or absent (the default is 1); any other value
     * takes the plain confirm path, which posts no video.
     */
    public boolean is_huixiang;
    /**
     * With is_huixiang, true switches the page to showing and playing the remote videourl instead
     * of offering to pick a new video.
     */
    public boolean complete;

    private TextView txtUserName;
    private TextView txtTributeName;
    private TextView txtTributePrice;
    private TextView txtTributeContent;
    private TextView txtTributeMatter;
    private TextView txtTributeCount;
    private ImageView imgVideoPic;
    private View vBottomButton;
    private View vTributeMatter;
    private View vTributeVideo;
    /**
     * Hidden at first in the video flow and shown by onActivityResult once a video comes back; its
     * label is set only once, in initView.
     */
    private TextView vConfirmVideo;//确认完成
    /**
     * Holds the local-pick and record buttons; hidden once a video returns so the confirm button
     * takes its place.
     */
    private View vBottomSelect;
    private View vSelectLocal;
    private View vSelectVideo;
    private View txtAgainVideo;

    /**
     * Subscription of the detail request; a running one is disposed before a new request starts,
     * and again in onDestroy.
     */
    Disposable mDisposable;
    /**
     * In the upload chain this stays open from uploadImageData to the end; only the failure
     * branches and the submit result dismiss it.
     */
    LoadingDialog loadDialog = null;
    /**
     * Becomes true only after a successful submit, and is returned under "isChange" on every way
     * out of the page.
     */
    private boolean isChange;

    //本地视频选择
    public static final int VIDEO_RECORDING = 1100;
    /**
     * Request codes that route onActivityResult to the recording or local-pick branch.
     */
    public static final int VIDEO_LOCAL = 1101;
    public static final int RC_LOCATIONVIDEO_PERM = 1010;
    public static final int RC_RECORDVIDEO_PERM = 1011;
    /**
     * Storage permissions needed before the local video picker opens.
     */
    public String[] LocationPermission = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Camera, microphone and storage permissions needed before the recording page opens.
     */
    public String[] RecordPermission = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Built on first use in showSelectDialog and reused afterwards.
     */
    private SelectPictureDialog pictureDialog;
    /**
     * Remote video URL taken from the detail response; played when complete is true.
     */
    public String videourl;
    /**
     * Local path of the recorded or compressed video; it is uploaded on confirm, and its folder is
     * handled in onDestroy.
     */
    public String videoPath;
    /**
     * Cover image path from recording or compression; passed as video_cover_url to the player.
     */
    public String screenShot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support_toback_detail_page);
        // The flags are read before initView, because initView uses them to set every panel's
        // visibility.
        complete = getIntent().getBooleanExtra("complete", false);
        is_huixiang = getIntent().getIntExtra("is_huixiang", 1) == 1;
        id = getIntent().getIntExtra("id", -1);
        initView();

        // This activity is the upload listener, so the helper reports back through
        // onCosUploadResult; the list must exist before any confirm tap uses it.
        cosHelper = new COSUploadHelper(this, this);
        uploadimage = new ArrayList<>();
        getBackData(id);
    }

    /**
     * Binds the views, wires every clickable one to the shared onClickListener, and sets the
     * starting visibility from the two flags.
     */
    private void initView() {
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        loadDialog = new LoadingDialog(this);
        ((TextView) findViewById(R.id.appTitle)).setText("供养详情");
        txtUserName = findViewById(R.id.txtUserName);
        txtTributeName = findViewById(R.id.txtTributeName);
        txtTributePrice = findViewById(R.id.txtTributePrice);
        txtTributeContent = findViewById(R.id.txtTributeContent);
        txtTributeMatter = findViewById(R.id.txtTributeMatter);
        txtTributeCount = findViewById(R.id.txtTributeCount);
        imgVideoPic = findViewById(R.id.imgVideoPic);
        vBottomButton = findViewById(R.id.vBottomButton);
        vTributeMatter = findViewById(R.id.vTributeMatter);
        vTributeVideo = findViewById(R.id.vTributeVideo);
        vConfirmVideo = findViewById(R.id.vConfirmVideo);
        vBottomSelect = findViewById(R.id.vBottomSelect);
        vSelectLocal = findViewById(R.id.vSelectLocal);
        vSelectVideo = findViewById(R.id.vSelectVideo);
        txtAgainVideo = findViewById(R.id.txtAgainVideo);

        findViewById(R.id.appBack).setOnClickListener(onClickListener);
        vConfirmVideo.setOnClickListener(onClickListener);
        vSelectLocal.setOnClickListener(onClickListener);
        vSelectVideo.setOnClickListener(onClickListener);
        txtAgainVideo.setOnClickListener(onClickListener);
        imgVideoPic.setOnClickListener(onClickListener);

        // Example: with complete=false and is_huixiang=true, the bottom bar, the select buttons,
        // the matter panel and the re-pick link show, while confirm and the video panel stay
        // hidden. With both true, the bar goes and the video panel shows, and txtAgainVideo is
        // INVISIBLE, so it still keeps its space.
        vBottomButton.setVisibility(complete ? View.GONE : View.VISIBLE);
        vBottomSelect.setVisibility(is_huixiang ? View.VISIBLE : View.GONE);
        vConfirmVideo.setVisibility(is_huixiang ? View.GONE : View.VISIBLE);
        vConfirmVideo.setText(is_huixiang ? "确认回向" : "确认完成供养");
        vTributeMatter.setVisibility(complete || !is_huixiang ? View.GONE : View.VISIBLE);
        vTributeVideo.setVisibility(!complete || !is_huixiang ? View.GONE : View.VISIBLE);
        txtAgainVideo.setVisibility(complete && is_huixiang ? View.INVISIBLE : View.VISIBLE);

    }


    /**
     * Single handler for all page clicks, dispatched on the view id.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.appBack:
                    setResult(RESULT_OK, new Intent().putExtra("isChange", isChange));
                    finish();
                    break;
                case R.id.imgVideoPic://播放
                    // A completed record plays the remote videourl, otherwise the local videoPath;
                    // an empty path makes the tap do nothing.
                    if (complete) {//回向视频
                        if (!TextUtils.isEmpty(videourl)) startActivity(new Intent(SupportToBackDetailPage.this, BannerVideoPage.class).putExtra("video_url", videourl).putExtra("video_cover_url", screenShot));
                    } else {
                        if (!TextUtils.isEmpty(videoPath)) startActivity(new Intent(SupportToBackDetailPage.this, BannerVideoPage.class).putExtra("video_url", videoPath).putExtra("video_cover_url", screenShot));
                    }
                    break;
                case R.id.txtAgainVideo://弹窗
                    showSelectDialog();
                    break;
                case R.id.vSelectLocal: //选择
                    LocationVideoTask();
                    break;
                case R.id.vSelectVideo://录制
                    RecordVideoTask();
                    break;
                case R.id.vConfirmVideo: //提交
                    // The plain path posts at once with an empty URL and no confirmation dialog.
                    if (!is_huixiang) updateTributeSupport(id, "");
                    else {
                        // The dialog is built on the first tap and reused, so its message keeps
                        // whatever txtUserName showed at that moment.
                        if (null == currencyDialog) {
                            currencyDialog = new CurrencyDialog(SupportToBackDetailPage.this);
                            currencyDialog.setMessageGravity("回向视频将发送给" + txtUserName.getText() + ",\n确认回向后内容将不得修改。");
                            currencyDialog.setPositiveClick("确认回向", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (TextUtils.isEmpty(videoPath)) {
                                        doToast("视频地址出错，请重试");
                                        return;
                                    }
                                    // Clearing first keeps exactly one entry, the current video,
                                    // which is uploaded and later deleted after a successful
                                    // submit.
                                    uploadimage.clear();
                                    UploadImageObject uploadImage = new UploadImageObject();
                                    uploadImage.setImagePath(videoPath);
                                    uploadImage.setImageUrl("");
                                    uploadImage.setPathType(2);
                                    uploadimage.add(uploadImage);
                                    // The upload runs asynchronously, so the dialog closes while
                                    // the loading dialog covers the rest of the chain.
                                    uploadImageData();
                                    dialog.dismiss();
                                }
                            });
                        }
                        currencyDialog.show();
                    }
                    break;
            }
        }
    };
    /**
     * Confirmation dialog for the video path; created lazily in the click handler.
     */
    CurrencyDialog currencyDialog;

    //回向视频-上传视频到腾讯云
    COSUploadHelper cosHelper = null;
    /**
     * Pending uploads; it is filled only in the confirm dialog and right after a clear, so it
     * holds at most one entry.
     */
    List<UploadImageObject> uploadimage = null;

    //---------------------------上传视频到腾讯云-----------------
    public void uploadImageData() {
        // First step of the upload chain: asks the server for an upload sign, and onUpdateResult
        // continues on both success and HTTP failure.
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        JSONObject json = new JSONObject();
        try {
            json.put("Action", "GetCOSSign");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both callbacks route into onUpdateResult; on failure the HTTP code stands in as errcode
        // and data is null.
        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=server&la=GetCOSSign", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errcode, String msg, String data) {
                onUpdateResult(errcode, msg, data);
            }

            @Override
            public void onHttpFail(int httpcode, String msg) {
                onUpdateResult(httpcode, msg, null);
            }
        });
    }

    /**
     * A zero code with a parsable sign hands the pending list to the COS helper, whose outcome
     * arrives in onCosUploadResult. Any other code, or a parse error, closes the loading dialog
     * and shows the message.
     */
    public void onUpdateResult(int errcode, String msg, String data) {
        String sign = "";
        if (errcode == 0) {
            try {
                if (!TextUtils.isEmpty(data)) {
                    JSONObject jsonObj = new JSONObject(data);
                    sign = jsonObj.getString("sign");
                }
            } catch (Exception e) {
                e.printStackTrace();
                errcode = -1;
                // A parse error is reported as a network error when data is null and as a JSON
                // error otherwise.
                msg = getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (errcode == 0) {
            App mApp = (App) getApplication();
            UserData mUser = mApp.getUserData();
            // The loading dialog stays open here; it is closed later by onCosUploadResult or by
            // the submit result.
            cosHelper.uploadImageData(mUser, uploadimage, sign);
        } else {
            loadDialog.dismiss();
            doToast(msg);
        }
    }

    @Override
    public void onCosUploadResult(int code, String data, String path) {
        // On a zero code the uploaded path is matched against the pending list, and the first
        // match submits the returned URL; the local file is deleted once the submit succeeds. Any
        // other code closes the dialog and reports the failure.
        if (code == 0) {//视频上传到服务器
            for (UploadImageObject mImageObject : uploadimage) {
                {
                    // Matching is exact string equality with the stored imagePath; if no entry
                    // matches, nothing is submitted.
                    if (mImageObject.getImagePath().equals(path)) {
                        mImageObject.setImageUrl(data);
                        updateTributeSupport(id, data);
                        break;
                    }
                }
            }
        } else {
            loadDialog.dismiss();
            doToast("视频上传失败，请重试");
        }
    }

    /**
     * 获取回向详情
     */
    public void getBackData(int id) {
        // Without a network this returns quietly with no toast, leaving the detail fields empty.
        if (!RegHelper.isNetwork(this)) return;

        // Cancels any earlier detail request so that only one response fills the views.
        if (mDisposable != null) mDisposable.dispose();

        JSONObject json = new JSONObject();
        App mApp = (App) getApplication();
        UserData userData = mApp.getUserData();
        try {
            // A logged-out user has null user data, so empty strings are sent for userid and
            // token.
            json.put("userid", userData == null ? "": userData.getUserid());//用户id，用户登陆后传递，未登陆穿""
            json.put("token", userData == null ? "": userData.getToken());//token，用户登陆后传递，未登陆穿""
            json.put("id", id);//提供id
        } catch (Exception e) {
            e.printStackTrace();
        }
        mDisposable = HttpRequest.getInstance().executePost(true, "/api.php?c=Faxian&a=gongyangHuixiang",
                json, new OnHttpResultListener() {
                    @Override
                    public void onHttpSuccess(int errcode, String msg, String data) {
                        onBackDataResult(errcode, msg, data);
                    }

                    @Override
                    public void onHttpFail(int httpcode, String msg) {
                        onBackDataResult(httpcode, msg, null);
                    }
                });
    }

    /**
     * Missing keys and empty data leave the defaults as empty strings. A nonzero code, or a parse
     * error turned into -1, shows a toast and leaves the views unchanged.
     */
    public void onBackDataResult(int errcode, String msg, String data) {
        String userName = "";
        String tributeName = "";
        String tributePrice = "";
        String tributeContent = "";
        String tributeMatter = "";
        String tributeCount = "";
        if (errcode == 0) {
            try {
                if (!TextUtils.isEmpty(data)) {
                    JSONObject jsonObj = new JSONObject(data);
                    RegHelper.getJSONString(jsonObj, "id");
                    RegHelper.getJSONString(jsonObj, "temple_id");//道场id
                    RegHelper.getJSONString(jsonObj, "gongpin_id");//供奉品id
                    tributePrice = RegHelper.getJSONString(jsonObj, "price");//价格
                    tributeName = RegHelper.getJSONString(jsonObj, "title"); //供养名称
                    tributeContent = RegHelper.getJSONString(jsonObj, "qiyan"); //供养祈愿
                    userName = RegHelper.getJSONString(jsonObj, "realname"); //供养人
                    tributeMatter = RegHelper.getJSONString(jsonObj, "content"); //回向事项
                    tributeCount = RegHelper.getJSONString(jsonObj, "danwei"); //回向单位
                    // Stored in the field so that playback and the thumbnail thread can use it.
                    videourl = RegHelper.getJSONString(jsonObj, "videourl");
                }
            } catch (Exception e) {
                e.printStackTrace();
                errcode = -1;
                // Same message choice as in onUpdateResult: network error for null data, JSON
                // error otherwise.
                msg = getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (errcode == 0) {
            txtUserName.setText(userName);
            txtTributeName.setText(tributeName);
            // Example: a price of "30" is shown as "30福币".
            txtTributePrice.setText(tributePrice + "福币");
            txtTributeContent.setText(tributeContent);
            txtTributeMatter.setText(tributeMatter);
            txtTributeCount.setText(tributeCount);
            // The thumbnail is built from the remote video at the view's layout size, only for a
            // completed dedication. Fetching it blocks, so it runs off the UI thread and is shown
            // with runOnUiThread.
            if (complete && is_huixiang) {//确定已回向，有视频
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap thumbnail = AppUtils.createVideoThumbnail(videourl, imgVideoPic.getLayoutParams().width, imgVideoPic.getLayoutParams().height);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imgVideoPic.setImageBitmap(thumbnail);
                            }
                        });
                    }
                }).start();
            }
        } else {
            doToast(msg);
        }
    }


    /**
     * 确定提交供奉品回向
     * //id  提供id
     * //videourl  回向视频（有就上传不然就传""）
     */
    public void updateTributeSupport(int id, String videourl) {
        // Final step of the video chain, and the only step of the plain path. Without a network it
        // shows a toast and returns before showing the loading dialog.
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        JSONObject json = new JSONObject();
        App mApp = (App) getApplication();
        UserData userData = mApp.getUserData();
        try {
            json.put("userid", userData.getUserid());//用户id，用户登陆后传递，未登陆穿""
            json.put("token", userData.getToken());//token，用户登陆后传递，未登陆穿""
            json.put("id", id);
            // The parameter shadows the field, so the posted value is the argument: the COS URL,
            // or an empty string on the plain path.
            json.put("videourl", videourl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(true, "/api.php?c=Faxian&a=gongyangHuixiangSubmit", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errcode, String msg, String data) {
                onUpdateTributeSupporResult(errcode, msg, data);
            }

            @Override
            public void onHttpFail(int httpcode, String msg) {
                onUpdateTributeSupporResult(httpcode, msg, null);
            }
        });
    }

    /**
     * Both callbacks end here; the loading dialog closes in every case.
     */
    public void onUpdateTributeSupporResult(int errcode, String msg, String data) {
        loadDialog.dismiss();
        if (errcode == 0) {
            // Removes the local video that was uploaded; on the plain path the list is empty, so
            // nothing is deleted.
            for (UploadImageObject mImageObject : uploadimage) FileUtil.deleteFile(mImageObject.getImagePath());
            doToast(msg);
            isChange = true;
            // The result carries isChange=true so the calling page can tell the record was
            // updated.
            setResult(RESULT_OK, new Intent().putExtra("isChange", isChange));
            finish();
        } else {
            doToast(msg);
        }
    }

    /**
     * Lazily builds the picker dialog, then shows the same instance on later taps.
     */
    public void showSelectDialog() {
        if (null == pictureDialog) {
            pictureDialog = new SelectPictureDialog(this);
            pictureDialog.setItemText("选择本地视频", "录制回向视频");
            pictureDialog.setSelectTitle("选择视频");
            pictureDialog.setOnPictureListener(new SelectPictureDialog.OnPictureListener() {
                @Override
                public void onCameraListener() {
                    LocationVideoTask();
                }

                @Override
                public void onAlbumListener() {
                    RecordVideoTask();
                }
            });
            pictureDialog.setCloseButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        pictureDialog.show();
    }

    /**
     * 选择本地上传
     */
    public void selectLocalVideo() {
        // setDataAndType sets both values together, because calling setType by itself clears the
        // data URI.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
        startActivityForResult(intent, VIDEO_LOCAL);
    }

    /**
     * 录制上传
     */
    public void seleclRecordVideo() {
        // The recording page is expected to return "video_uri" and "video_screenshot" extras,
        // which onActivityResult reads.
        Intent intent = new Intent(this, VideoRECBackPage.class);
        startActivityForResult(intent, VIDEO_RECORDING);
    }

    // 申请权限，成功则回调onPermissionsGranted()，失败回调onPermissionsDenied()里
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding lets EasyPermissions call the callbacks below and rerun the annotated task
        // method after a grant.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    //录制
    @AfterPermissionGranted(RC_RECORDVIDEO_PERM)
    private void RecordVideoTask() {
        // If every recording permission is held, the recorder opens now; otherwise it is
        // requested, and on a grant EasyPermissions calls this method again.
        if (EasyPermissions.hasPermissions(this, RecordPermission)) {
            seleclRecordVideo();
        } else {
            EasyPermissions.requestPermissions(this,
                    "请打开权限",
                    RC_RECORDVIDEO_PERM, RecordPermission);
        }
    }

    //选择
    @AfterPermissionGranted(RC_LOCATIONVIDEO_PERM)
    private void LocationVideoTask() {
        // Same pattern for the storage permissions before opening the local picker.
        if (EasyPermissions.hasPermissions(this, LocationPermission)) {
            selectLocalVideo();
        } else {
            EasyPermissions.requestPermissions(this,
                    "请打开权限",
                    RC_LOCATIONVIDEO_PERM, LocationPermission);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Any denial only shows a toast; the user can tap again to be asked once more.
        Toast.makeText(this, "打开权限失败", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case VIDEO_RECORDING://录制返回结果
                // Recording needs RESULT_OK and a data intent; the panels then switch from the
                // picker controls to the confirm button and the video preview.
                if (resultCode == RESULT_OK && data != null) {
                    vTributeMatter.setVisibility(View.GONE);
                    vBottomSelect.setVisibility(View.GONE);
                    vConfirmVideo.setVisibility(View.VISIBLE);
                    vTributeVideo.setVisibility(View.VISIBLE);

                    // The recorded file is used as is, without compression, unlike a locally
                    // picked file.
                    videoPath = data.getStringExtra("video_uri");
                    screenShot = data.getStringExtra("video_screenshot");
                    TCUtils.showSquarepicWithUrl(this, imgVideoPic, screenShot, R.drawable.tencent_video_base_picture);

                }
                break;
            case VIDEO_LOCAL://选择本地视频返回结果
                if (resultCode == RESULT_OK) {
                    // The panels switch before the path is resolved, so a failed lookup or a
                    // rejected size still shows confirm; confirm then refuses an empty videoPath
                    // unless an earlier video had set it.
                    if (null != data && null != data.getData()) {
                        vTributeMatter.setVisibility(View.GONE);
                        vBottomSelect.setVisibility(View.GONE);
                        vConfirmVideo.setVisibility(View.VISIBLE);
                        vTributeVideo.setVisibility(View.VISIBLE);
                        // This local variable shadows the field, so the remote videourl stays
                        // unchanged.
                        String videourl = UriUtils.getPath(this, data.getData());
                        if (!TextUtils.isEmpty(videourl)) {
                            compressVideo(videourl);
                        } else {
                            Toast.makeText(this, "选择的不是视频或者地址错误,也可能是这种方式定制神机取不到！", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
        }
    }

    /**
     * 压缩
     */
    public void compressVideo(final String videourl) {
        // A path with no existing file does nothing here, with no message.
        File file = new File(videourl);
        if (file.exists()) {
            // Size in whole units of 1,000,000 bytes, truncated; for example, 7,400,000 bytes
            // gives 7.
            int key = (int) (file.length() / (1000 * 1000));
            int w = 0;
            // Under 10 units: 7 gives 7/2+22 = 25, so w runs from 22 to 26.
            if (key < 10) {//小于10M 增加码率 贼清晰
                w = key / 2 + 22;
            } else if (key < 100) {//10-100M中等
                // From 10 to 99 units: 45 gives 45/20+28 = 30, and 99 gives 32, so w runs from 28
                // to 32.
                w = key / 20 + 28;
            } else {
                // At 100 units or more it returns without compressing, and videoPath is not
                // changed.
                doToast("文件过大，请重新录制。。");
                return;
            }
            final LocalMediaConfig.Buidler buidler = new LocalMediaConfig.Buidler();
            // Compression reads the chosen file and applies the bitrate value w, a frame rate of
            // 15 and an unchanged scale of 1.
            final LocalMediaConfig config = buidler.setVideoPath(videourl)
                    .captureThumbnailsTime(1)
                    .doH264Compress(new AutoVBRMode(w))
                    .setFramerate(15)//这一项一般不改
                    .setScale(1f)
                    .build();

            // startCompress blocks, so it runs on this worker thread; the progress dialog and the
            // results are handled on the UI thread before and after it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SupportToBackDetailPage.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProgress("","压缩中...",-1);
                        }
                    });
                    final OnlyCompressOverBean onlyCompressOverBean = new LocalMediaCompress(config).startCompress();
                    SupportToBackDetailPage.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            // The compressed output replaces videoPath, so the upload and the
                            // later delete act on this file, not on the picked original.
                            videoPath = onlyCompressOverBean.getVideoPath();
                            screenShot = onlyCompressOverBean.getPicPath();
                            TCUtils.showSquarepicWithUrl(SupportToBackDetailPage.this, imgVideoPic,screenShot, R.drawable.tencent_video_base_picture);
                        }
                    });

                }
            }).start();
        }
    }

    /**
     * Created once by showProgress and reused for every later compression.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Style and cancel settings are applied only when the dialog is first created. A theme of zero
     * or less, such as the -1 passed here, uses the default constructor; the title changes only
     * when it is non-empty, while the message is set on every call.
     */
    private void showProgress(String title, String message, int theme) {
        if (mProgressDialog == null) {
            if (theme > 0) {
                mProgressDialog = new ProgressDialog(this, theme);
            } else {
                mProgressDialog = new ProgressDialog(this);
            }
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The window feature is requested before show, because features must be set before the
            // dialog's content is created.
            mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mProgressDialog.setCanceledOnTouchOutside(false);
            // The dialog cannot be dismissed by the user, so it stays up until hideProgress runs
            // after compression.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(true);
        }
        if (!StringUtils.isEmpty(title)) mProgressDialog.setTitle(title);
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    /**
     * Safe to call before any dialog exists, because of the null check.
     */
    private void hideProgress() {
        if (mProgressDialog != null) mProgressDialog.dismiss();
    }

    /**
     * super is not called; the page finishes itself with the same result as the title-bar back
     * button.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent().putExtra("isChange", isChange));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the detail request subscription held since getBackData.
        if (mDisposable != null) mDisposable.dispose();
        if (!TextUtils.isEmpty(videoPath) && new File(videoPath).exists()) {
            // File.delete only removes an empty directory, so with the video still in it the folder
            // stays.
            new File(videoPath).getParentFile().delete();
        }
    }

    /**
     * Both lifecycle overrides only delegate to the base class.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
