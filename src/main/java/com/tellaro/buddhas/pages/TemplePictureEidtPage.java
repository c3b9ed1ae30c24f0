/*
 * Lets the user create or edit a temple picture entry with a title, description and image, and
 * saves it to the server. A positive pid from the launching intent means an existing entry, whose
 * url, title and description are shown; otherwise a new image is required. The image comes from
 * the camera or the album after a runtime permission check, then goes through a crop step whose
 * output path becomes cachPath. Saving a new image first fetches a COS signature and uploads the
 * cropped file through COSUploadHelper; only its callback sends the picture update with the remote
 * URL. An edit without a new image sends the update with the existing url at once, and a
 * successful update returns isChange to the caller and closes the page.
 */
package com.tellaro.buddhas.pages;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.PermissionListener;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.SelectPictureDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tencent.logic.COSUploadHelper;
import com.tellaro.buddhas.tools.UploadImageObject;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.PictureUtil;
import com.tellaro.buddhas.utils.RegHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

//寺院图片编辑
public class TemplePictureEidtPage extends BaseActivity implements COSUploadHelper.OnCosUploadListener {

    SelectPictureDialog pictureDialog =null;
    public EditText etPicTitle,etPicContent;
    public ImageView imgPicture;
    /**
     * Entry id from the intent; a missing extra gives 0, which the save logic treats as creating a
     * new entry.
     */
    public int pid;
    /**
     * Seeded from the intent and overwritten with the trimmed input on save; url is the existing
     * remote picture, reused when no new image is picked.
     */
    public String title,description,url;
    LoadingDialog loadDialog=null;

    COSUploadHelper   cosHelper=null;
    /**
     * Holds one entry per save attempt: the local cropped path, whose remote URL is filled in when
     * the COS upload reports back.
     */
    List<UploadImageObject> uploadimage=null;

    /**
     * Set only after a successful update and handed back to the caller as the isChange extra.
     */
    public boolean isChange;

    /**
     * Listener of the latest permission request; a new request replaces it, so only that request's
     * result is delivered.
     */
    private PermissionListener mListener;

    /**
     * These codes tell the activity results apart; both the camera and album results lead into the
     * crop request.
     */
    public static final int REQUEST_CODE_CAMERA = 17;
    public static final int REQUEST_CODE_ALBUM = 18;
    public static final int REQUEST_CODE_CROP = 19;

    private File cacheFile; //图片缓冲文件
    private File cropFile;  //裁剪输出文件
    private String cropPath;
    private File cameraFile;    //照相图片文件
    /**
     * Path of the current cropped picture; it stays empty until a crop succeeds, and the save
     * logic reads empty as no new picture chosen.
     */
    private String cachPath;
    private Uri imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.temple_picture_edit_page);
        RegHelper.setStatuBarPage(this,findViewById(R.id.statusBarView));
        pid =getIntent().getIntExtra("pid",0);
        description =getIntent().getStringExtra("description");
        title =getIntent().getStringExtra("title");
        url =getIntent().getStringExtra("url");
        initView();
        // Only an existing entry has a picture and text to prefill.
        if(pid>0) {
            initData();
        }
        // Passing this activity as the listener makes upload results arrive in onCosUploadResult.
        cosHelper  =new COSUploadHelper(this,this);
        uploadimage=new ArrayList<UploadImageObject>();

        loadDialog  =new LoadingDialog(this);

    }

    public void initView()
    {
        View headerBack=findViewById(R.id.appBack);
        TextView headerTitle=(TextView)findViewById(R.id.appTitle);
        TextView headerRightBtn=(TextView)findViewById(R.id.appRightText);
        headerTitle.setText("编辑寺院图片");
        headerRightBtn.setVisibility(View.VISIBLE);
        headerRightBtn.setTextColor(getResources().getColor(R.color.font_high_black));
        headerRightBtn.setText("保存");

        etPicTitle   =(EditText)findViewById(R.id.etPicTitle);
        etPicContent =(EditText)findViewById(R.id.etPicContent);
        imgPicture   =(ImageView)findViewById(R.id.imgPicture);

        pictureDialog =new SelectPictureDialog(this);
        pictureDialog.setOnPictureListener(new SelectPictureDialog.OnPictureListener() {
            @Override
            public void onCameraListener() {//相机
                // All three permissions must be granted before openCamera runs; any denial goes to
                // onDenied instead.
                String perlist[]={Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
                requestRuntimePermission(perlist, new PermissionListener() {
                    @Override
                    public void onGranted() {
                        openCamera();
                    }

                    @Override
                    public void onDenied(List<String> deniedPermission) {
                        // A denied camera permission takes precedence in the message over denied
                        // storage permissions.
                        boolean isCamera=false;
                        for(String per:deniedPermission)
                        {
                            if(per.equals(Manifest.permission.CAMERA)) {
                                isCamera=true;
                            }
                        }
                        doToast(isCamera?"无法打开摄像头，需要摄像头权限":"请打开读写权限");
                    }
                });
            }

            @Override
            public void onAlbumListener() {//相册
                String perlist[]={Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};
                requestRuntimePermission(perlist, new PermissionListener() {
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

        // All three views share one listener that switches on the view id.
        headerBack.setOnClickListener(onClickListener);
        headerRightBtn.setOnClickListener(onClickListener);
        imgPicture.setOnClickListener(onClickListener);

    }

    public void initData()
    {
        TCUtils.showSquarepicWithUrl(getApplication(),imgPicture,url,R.drawable.head_photo_default);
        etPicTitle.setText(title);
        etPicContent.setText(description);
    }

    public View.OnClickListener onClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId())
            {
                case R.id.appBack:
                    finish();
                    break;
                case R.id.imgPicture://图片
                    pictureDialog.show();
                    break;
                case R.id.appRightText:
                    // Trimming makes whitespace-only input count as empty in the checks below.
                    title=etPicTitle.getText().toString().trim();
                    description=etPicContent.getText().toString().trim();

                    //保存
                    uploadimage.clear();
                    // The list is cleared and rebuilt on every tap, so it never carries an entry
                    // from an earlier attempt; the URL starts empty and is set by
                    // onCosUploadResult.
                    UploadImageObject imgobj=new UploadImageObject();
                    imgobj.setImagePath(cachPath);
                    imgobj.setImageUrl("");
                    uploadimage.add(imgobj);

                    if(TextUtils.isEmpty(title))
                    {
                        doToast("主题不能为空");
                        return;
                    }
                    if(TextUtils.isEmpty(description))
                    {
                        doToast("内容不能为空");
                        return;
                    }

                    // Edit without a new image updates with the old url; edit or create with a new
                    // image uploads first; create without an image is rejected.
                    if(pid>0)//更新
                    {
                        if(TextUtils.isEmpty(cachPath)) {
                            uploadCoverPhoto(url);
                        }
                        else
                        {
                            uploadImageData();
                        }

                    }
                    else//新建
                    {
                        if(TextUtils.isEmpty(cachPath)) {
                            doToast("图片不能为空");
                            return;
                        }
                        else
                        {
                            uploadImageData();
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera wrote its photo to cameraFile through EXTRA_OUTPUT, so the crop reads that
        // file and the returned data is not used.
        if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
            //相机
            String cropFileName = "crop_idcard_image" + System.currentTimeMillis() + ".jpg";
            // cropPath and cropFile name the same file: cropFile receives the crop output, and
            // after a finished crop they become cachPath and cacheFile, used for display, upload and deletion.
            cropPath = PictureUtil.getDiskCacheDir(this) + "/" + cropFileName;
            cropFile = PictureUtil.getCacheFile(this, cropFileName);
            AppUtils.clippingPictures(this, cameraFile, cropFile, 750, 751, REQUEST_CODE_CROP);
        }
        if (requestCode == REQUEST_CODE_ALBUM && resultCode == Activity.RESULT_OK) {
            String cropFileName = "crop_idcard_image" + System.currentTimeMillis() + ".jpg";
            cropPath = PictureUtil.getDiskCacheDir(this) + "/" + cropFileName;
            cropFile = PictureUtil.getCacheFile(this, cropFileName);
            // For the album, the picked image is only reachable through the returned data intent,
            // so that is passed to the crop instead of a file.
            AppUtils.clippingPictures(this, data, cropFile, 750, 751, REQUEST_CODE_CROP);
        }
        // The crop writes into cropFile, which then becomes cacheFile, so the preview is loaded from cachPath.
        if (requestCode == REQUEST_CODE_CROP && resultCode == Activity.RESULT_OK) {
            // Deleting the previous crop before the swap leaves at most one cached crop for this
            // page.
            if (cacheFile != null) {//删除原图片
                cacheFile.delete();
            }
            cachPath = cropPath;
            cacheFile = cropFile;
            TCUtils.showSquarepicNotAnimWithUrl(this,imgPicture,cachPath,R.drawable.ic_live_cover_image);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes files left behind when the page closes; cacheFile may already be gone if a save
        // succeeded.
        if (cameraFile != null) {//删除照片文件
            cameraFile.delete();
        }
        if (cacheFile != null) {//删除照片缓冲文件
            cacheFile.delete();
        }
    }

    public void uploadImageData()
    {
        // The dialog stays up across the signature fetch, the COS upload and the update; each
        // failure path dismisses it.
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        JSONObject object=new JSONObject();
        try {
            object.put("Action","GetCOSSign");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=server&la=GetCOSSign", object, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg,String result) {
                onUpdateResult(code,msg,result);
            }

            @Override
            public void onHttpFail(int code, String msg) {
                onUpdateResult(code,msg,null);
            }
        });

    }

    /**
     * Handles the signature response; the four-argument overload below handles the picture update
     * response.
     */
    public void onUpdateResult(int code,String msg,String result)
    {
        String sign="";
        // The body is parsed only when the server reported success.
        if(code==0)
        {
            JSONObject object=null;
            try {
                object=new JSONObject(result);
                sign=object.getString("sign");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Forcing -1 sends a parse failure into the error branch; for example, code 0 with
                // a null result shows the network-exception text, while malformed JSON shows the
                // JSON-exception text.
                code=-1;
                msg= result==null?getResources().getString(R.string.network_exception):getResources().getString(R.string.json_exception);
            }
        }
        if(code==0)
        {
            App app=(App)getApplication();
            // The upload runs asynchronously and reports through onCosUploadResult, which keeps
            // the dialog open until then.
            cosHelper.uploadImageData(app.getUserData(),uploadimage,sign);
        }
        else
        {
            loadDialog.dismiss();
            doToast(msg);
        }
    }

    @Override
    public void onCosUploadResult(int code, String imgremotepath, String imglocpath) {
        if(code==0)
        {
            // The entry is matched by local path; on a match its remote URL is recorded and the
            // update is sent with that URL, then the loop stops.
            for(UploadImageObject imgobj:uploadimage)
            {
                if(imgobj.getImagePath().equals(imglocpath))
                {
                    imgobj.setImageUrl(imgremotepath);
                    uploadCoverPhoto(imgremotepath);
                    break;
                }
            }
        }
        else
        {
            loadDialog.dismiss();
            doToast(R.string.network_exception);
        }
    }

    //更新图片数据
    private void uploadCoverPhoto(final String url) {
        loadDialog.setLoadingMsg("上传中...");
        loadDialog.show();
        JSONObject object=new JSONObject();
        App app=(App)getApplication();
        UserData userlogin =app.getUserData();
        try {
            // The user id and token from the logged-in user data authenticate the update.
            object.put("userid",userlogin.getUserid()); //用户ID
            object.put("token",userlogin.getToken());               //用户登录凭证
            object.put("pid",pid);
            object.put("flag",0);
            object.put("title", title);
            object.put("url", url);
            object.put("description", description);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(true,"/api.php?c=Faxian&a=templePicUpdate", object, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code,String msg,String s) {
                // The saved url is passed through so the preview can show exactly what the server
                // stored.
                onUpdateResult(code,msg,s,url);
            }

            @Override
            public void onHttpFail(int code,String msg) {
                onUpdateResult(code,msg,null,url);
            }
        });

    }

    /**
     * Handles the picture update response that ends the save flow.
     */
    public void onUpdateResult(int code,String msg,String s,String url)
    {
        loadDialog.dismiss();

        if(code == 0) {
            // After the server has the picture, the local crop is no longer needed; nothing is
            // deleted when only the text was edited.
            if(!TextUtils.isEmpty(cachPath)) {
                File file = new File(cachPath);
                if (file.exists()) {
                    file.delete(); //清除临时路径图片文件
                }
            }
            isChange=true;
            doToast(msg);
            TCUtils.showSquarepicWithUrl(this,imgPicture,url,R.color.transparent);
            //通知页面更新
            Intent intent =new Intent().putExtra("isChange",isChange);
            // The result must be set before finish so the caller receives isChange.
            setResult(RESULT_OK,intent);
            finish();
        }
        else
        {
            doToast(msg);
        }
    }

    //打开照相
    private void openCamera(){
        // A fixed file name means each capture overwrites the previous photo file.
        cameraFile = PictureUtil.getCacheFile(this,"output_image.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if(Build.VERSION.SDK_INT<24)
        {
            imageUri=Uri.fromFile(cameraFile);
        }
        else {
            //更换成FileProvider
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority string must match the FileProvider declared in the app manifest, or
            // getUriForFile throws.
            imageUri = FileProvider.getUriForFile(this, "com.tellaro.buddhas.fileProvider", cameraFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    //打开系统相册
    private void openAlbum(){
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_CODE_ALBUM);
    }

    /**
     * Only permissions not yet granted are requested; if none are missing, onGranted runs at once
     * without any dialog.
     */
    public void requestRuntimePermission(String[] permissions, PermissionListener mListener) {
        this.mListener = mListener;
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        if (!permissionList.isEmpty()) {
            // Request code 1 is what onRequestPermissionsResult checks to route the answer back to
            // mListener.
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 1);
        } else {//未授权的权限为空，表示都授对了
            this.mListener.onGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array means the request was interrupted, so neither callback
        // fires.
        if (requestCode == 1 && mListener != null && grantResults.length > 0) {
            List<String> deniedPermission = new ArrayList<>();
            // permissions and grantResults share indices; for example, requesting CAMERA and
            // READ_EXTERNAL_STORAGE with results granted and denied yields a denied list holding
            // only READ_EXTERNAL_STORAGE.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermission.add(permissions[i]);
                }
            }
            if (deniedPermission.isEmpty()) {
                mListener.onGranted();
            } else {
                mListener.onDenied(deniedPermission);
            }
        }
    }
}
