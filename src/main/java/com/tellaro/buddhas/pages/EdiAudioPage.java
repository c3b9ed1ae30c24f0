/*
 * Lets the user edit an audio's title and cover, then returns the edits to the calling screen.
 * Extras read in onCreate supply the audio's URL, time, title and cover, and audio_type 1
 * pre-fills the title and shows the existing cover. Choosing a cover goes from the picture dialog
 * to requestRuntimePermission, then to the camera or the album, then to a 200x200 crop into
 * cacheFile, whose path becomes pic_url. Confirming returns pic_url, the unchanged audio_url and
 * audio_time, and the trimmed title with RESULT_OK. pic_url stays null unless a crop finished in
 * this session, because the incoming picture goes to audio_pic and is only displayed.
 */
package com.tellaro.buddhas.pages;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.PermissionListener;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.SelectPictureDialog;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.PictureUtil;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.common.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 音频编辑
 */
public class EdiAudioPage extends BaseActivity {

    /**
     * 拍照的请求码
     */
    public static final int REQUEST_CODE_CAMERA = 0x11;
    /**
     * 从相册中选取照片的请求码
     */
    public static final int REQUEST_CODE_ALBUM = 0x12;
    /**
     * 对图像进行剪裁的请求码
     */
    public static final int REQUEST_CODE_CROP = 0x13;
    /**
     * 用于存储拍摄的临时照片
     */
    private File cameraFile;
    /**
     * 用于存储裁剪后的照片
     */
    private File cacheFile;

    /**
     * 拍照获取的原始图片路径
     */
    private Uri imageUri;

    /**
     * Reuses the title bar's right-hand text as the confirm button.
     */
    TextView comitBtn=null;
    EditText audioEdit=null;
    FrameLayout coverFrame=null;
    ImageView coverImage=null;
    SelectPictureDialog pictureDialog=null;//选择照片
    LoadingDialog loadDialog=null;

    /**
     * audio_url and audio_time are passed back unchanged in the result.
     */
    String audio_url=null;
    /**
     * Set only after a crop succeeds; otherwise null is returned under "pic_url".
     */
    String pic_url=null;
    String audio_pic=null;//图片
    String audio_text=null;//标题
    String audio_time=null;//时间
    /**
     * Overwritten in onCreate, where a missing extra gives 0 and only 1 triggers pre-filling.
     */
    int audio_type=-1;//类型
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edi_audio_page);
        RegHelper.setStatuBarPage(getApplication(),findViewById(R.id.statusBarView));

        pictureDialog = new SelectPictureDialog(this);
        loadDialog = new LoadingDialog(this);

        // Precondition: the launching intent must carry extras, because getExtras() returns null
        // when there are none.
        audio_pic = getIntent().getExtras().getString("pic_url");
        audio_text=getIntent().getExtras().getString("audio_text");
        audio_url=getIntent().getExtras().getString("audio_url");
        audio_time=getIntent().getExtras().getString("audio_time");
        audio_type=getIntent().getExtras().getInt("audio_type",0);//音频类型

        ImageView appBack=findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView appTitle=findViewById(R.id.appTitle);
        appTitle.setText("编辑音频");

        comitBtn=findViewById(R.id.appRightText);
        comitBtn.setVisibility(View.VISIBLE);
        comitBtn.setTextColor(getResources().getColor(R.color.font_high_black));
        comitBtn.setText("确定");

        audioEdit=findViewById(R.id.audioEdit);
        coverFrame=findViewById(R.id.coverFrame);
        coverImage=findViewById(R.id.coverImage);

        RegHelper.filterLength(this,audioEdit,20,"编辑标题不能超过10个字符",true,true,true,true);

        // Only edit mode (1) pre-fills; other types start with an empty title and the layout's
        // default cover.
        if(audio_type==1){//修改
            audioEdit.setText(audio_text);

            TCUtils.showSquarepicWithUrl(this,coverImage,audio_pic,R.drawable.tencent_video_base_picture);
        }

        // Puts the cursor after any pre-filled title.
        audioEdit.setSelection(audioEdit.getText().length());

        comitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideInputMethod();

                // Trimming means a title of only spaces counts as empty and is rejected.
                String title=audioEdit.getText().toString().trim();

                if (TextUtils.isEmpty(title)){
                    doToast("请设置音频标题");
                    return;
                }

                Intent intent=new Intent();
                // May be null when no new cover was cropped; the caller receives the key either
                // way.
                intent.putExtra("pic_url",pic_url);
                intent.putExtra("audio_url",audio_url);
                intent.putExtra("audio_text",title);
                intent.putExtra("audio_time",audio_time);
                intent.putExtra("audio_setting",true);
                setResult(RESULT_OK,intent);
                finish();
            }
        });

        coverFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pictureDialog.setSelectTitle("选择音频封面");
                pictureDialog.show();
            }
        });

        pictureDialog.setOnPictureListener(new SelectPictureDialog.OnPictureListener() {
            @Override
            public void onCameraListener() {
                // Taking a photo also asks for storage permissions, because the image is written
                // to a file and then cropped.
                String[] permissions = new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                requestRuntimePermission(permissions, new PermissionListener() {

                    @Override
                    public void onGranted() {
                        openCamera();
                    }

                    @Override
                    public void onDenied(List<String> deniedPermission) {
                        // If CAMERA is among the denied permissions, the camera message wins;
                        // otherwise the denial is reported as a storage permission problem.
                        boolean cameraDenied = false;
                        for (String permission : deniedPermission) {
                            if (permission.equals(Manifest.permission.CAMERA)) {
                                cameraDenied = true;
                            }
                        }
                        doToast(cameraDenied ? "无法打开摄像头，需要摄像头权限" : "请打开读写权限");
                    }
                });

            }

            @Override
            public void onAlbumListener() {
                String[] permissions = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE};
                requestRuntimePermission(permissions, new PermissionListener() {

                    @Override
                    public void onGranted() {
                        openAlbum();
                    }

                    @Override
                    public void onDenied(List<String> deniedPermission) {
                        doToast("请打开读写权限");
                    }
                });

            }
        });

    }

    private void openCamera() {

        // Every capture reuses the same file name, so a new photo overwrites the previous one.
        cameraFile = PictureUtil.getCacheFile(this, "output_image.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT < 24) {
            imageUri = Uri.fromFile(cameraFile);
        } else {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            imageUri = FileProvider.getUriForFile(this, "com.tellaro.buddhas.fileProvider", cameraFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    /**
     * Holds only the latest listener; each requestRuntimePermission call replaces it, so a result
     * goes to the most recent request.
     */
    private PermissionListener mListener;

    //用于请求权限的回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is the one hard-coded in requestRuntimePermission.
        if (requestCode == 1) {
            // An empty result, as when the request is interrupted, calls neither onGranted nor
            // onDenied.
            if (grantResults.length > 0) {
                List<String> deniedPermissions = new ArrayList<String>();
                // permissions and grantResults are parallel arrays, matched by index.
                for (int i = 0; i < grantResults.length; i++) {
                    int grantResult = grantResults[i];
                    String permission = permissions[i];
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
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

    //相册
    private void openAlbum() {
        // This string is the value of Intent.ACTION_GET_CONTENT; the result arrives as a content
        // URI in the returned intent.
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_ALBUM);
    }

    //监听手机上的返回按钮
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes without setting a result, so the caller receives RESULT_CANCELED.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * 请求运行时权限
     *
     * @param permissions 待申请的权限集合
     * @param listener    权限申请结果回调监听器
     */
    public void requestRuntimePermission(String[] permissions, PermissionListener listener) {

        // Stored before any request, so both the synchronous onGranted below and the later system
        // callback reach this listener.
        mListener = listener;

        //存放所有未授权的权限
        List<String> permissionsList = new ArrayList<String>();

        for (String permission : permissions) {
            //判断权限是否被授权 PERMISSION_GRANTED为已授权
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                //此权限未被授权 存到集合
                permissionsList.add(permission);
            }
        }

        // Only permissions not yet granted are requested; when all are already held, onGranted
        // runs at once with no system dialog.
        if (!permissionsList.isEmpty()) {
            //开启权限请求
            ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), 1);
        } else {
            //已经全部授权 执行任务
            mListener.onGranted();
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // After a camera capture, the previous crop file is deleted and a new file named
        // "crop_image" plus the current milliseconds receives a 200x200 crop of cameraFile.
        if (requestCode == REQUEST_CODE_CAMERA && resultCode == RESULT_OK) {
            if (cacheFile != null && cacheFile.exists()) {
                cacheFile.delete();
            }
            cacheFile = PictureUtil.getCacheFile(this, "crop_image" + System.currentTimeMillis() + ".jpg");
            AppUtils.clippingPictures(this, cameraFile, cacheFile,  200, 200, REQUEST_CODE_CROP);
        }

        if (requestCode == REQUEST_CODE_ALBUM && resultCode == RESULT_OK) {
            if (cacheFile != null && cacheFile.exists()) {
                cacheFile.delete();
            }
            cacheFile = PictureUtil.getCacheFile(this, "crop_image" + System.currentTimeMillis() + ".jpg");
            // The album path passes the returned intent, which carries the picked image's URI, to
            // the crop instead of a file.
            AppUtils.clippingPictures(this, data, cacheFile,  200, 200, REQUEST_CODE_CROP);
        }

        if(requestCode == REQUEST_CODE_CROP && resultCode == RESULT_OK) {
            // pic_url takes the crop path only if the crop actually wrote the file; the cover
            // preview then loads from that local path.
            if(cacheFile.exists()) {
                pic_url = cacheFile.getAbsolutePath();
                TCUtils.showSquarepicWithUrl(this, coverImage, pic_url, R.drawable.tencent_video_base_picture);
                LogUtils.e("cachPath", "pic_url:"+pic_url);
            }
        }

    }
}
