/*
 * Lets the user edit the name, position, introduction and picture of a temple master, then saves
 * them to the server. Choosing a picture goes from the picture dialog through a runtime permission
 * check to the camera or the album, then to a crop. The finished crop's path goes into cachPath.
 * Saving checks the fields. If there is a new local picture, the page fetches a COS sign, uploads
 * the file through COSUploadHelper, and posts the record with the returned URL. Otherwise it posts
 * the record with the URL it was started with. The uploadimage list, cachPath and loadDialog are
 * shared across these asynchronous callbacks.
 */
package com.tellaro.buddhas.pages;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * Receives the result of each COS upload through onCosUploadResult. This is why the helper is
 * built with this activity as its listener.
 */
public class TempleEidtMasterPage extends BaseActivity implements COSUploadHelper.OnCosUploadListener {

    SelectPictureDialog pictureDialog = null;
    LoadingDialog loadDialog = null;
    COSUploadHelper cosHelper = null;
    /**
     * Holds the pending upload entries. Each save clears the list and adds exactly one entry: the
     * current cachPath with an empty URL. onCosUploadResult finds that entry again by its local
     * path.
     */
    List<UploadImageObject> uploadimage = null;

    /**
     * The camera output URI. It is a file URI below Android N and a FileProvider content URI from
     * N onward.
     */
    private Uri imageUri;
    public static final int REQUEST_CODE_CAMERA = 17;
    public static final int REQUEST_CODE_ALBUM = 18;
    public static final int REQUEST_CODE_CROP = 19;

    /**
     * cachPath and cacheFile name the last finished crop, which is the picture shown and uploaded.
     * cropPath and cropFile name a crop that is still in progress.
     */
    private String cachPath;
    private File cacheFile;
    private String cropPath;
    private File cropFile;
    private File cameraFile;

    public EditText contentEdit;
    public EditText accountEdit;
    public EditText positionEdit;
    public ImageView imgMasterPic;

    /**
     * Set only after a successful save. It is sent back to the caller as the "isChange" extra.
     */
    public boolean isChange;

    /**
     * A value above zero means an existing entry is being edited. The fields are then prefilled,
     * and the entry can be saved without choosing a new picture.
     */
    public int bid;
    public String content;
    public String url;
    public String position;
    public String account;


    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.appBack:
                    TempleEidtMasterPage.this.finish();
                    break;
                case R.id.appRightText: // 保存
                    // The field values are re-read on every save. uploadCoverPhoto sends these
                    // fields, not the values from the intent.
                    content = contentEdit.getText().toString().trim();
                    account = accountEdit.getText().toString().trim();
                    position = positionEdit.getText().toString().trim();
                    // Rebuilt before validation, so a failed validation still leaves one entry in
                    // the list. The next save clears it again.
                    uploadimage.clear();
                    UploadImageObject desceimg = new UploadImageObject();
                    desceimg.setImagePath(cachPath); // 本地路径
                    desceimg.setImageUrl("");
                    uploadimage.add(desceimg);
                    if (TextUtils.isEmpty(account)) {
                        doToast("名字不能为空");
                        return;
                    } else if (TextUtils.isEmpty(content)) {
                        doToast("内容不能为空");
                        return;
                    } else if (TextUtils.isEmpty(position)) {
                        doToast("职位不能为空");
                        return;
                    } else {
                        // Editing without a new crop reuses the existing picture URL and skips the
                        // COS upload. A new entry has no URL to fall back on, so it must have a
                        // cropped picture.
                        if (bid > 0) {
                            if (TextUtils.isEmpty(cachPath)){
                                uploadCoverPhoto(url, 0);
                            } else {
                                uploadImageData();
                            }
                        } else {
                            if (TextUtils.isEmpty(cachPath)){
                                doToast("图片不能为空");
                            } else {
                                uploadImageData();
                            }
                        }
                    }
                    break;
                case R.id.imgMasterPic: // 头像
                    pictureDialog.show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.temple_edit_master_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        // The caller passes these extras. When a string extra is absent its field is null, and bid
        // defaults to 0, which means creating a new entry.
        bid = getIntent().getIntExtra("bid", 0);
        content = getIntent().getStringExtra("content");
        account = getIntent().getStringExtra("account");
        position = getIntent().getStringExtra("position");
        url = getIntent().getStringExtra("url");
        // initView must run before initData, because initData writes into the views that initView
        // looks up.
        initView();
        if (bid > 0){
            initData();
        }
        // These are created after initView. They are only used from click and callback paths,
        // which run after onCreate returns.
        cosHelper = new COSUploadHelper(this, this);
        uploadimage = new ArrayList<>();
        loadDialog = new LoadingDialog(this);
    }

    public void initView() {
        View cancel = findViewById(R.id.appBack);
        TextView title = findViewById(R.id.appTitle);
        title.setText("编辑当家师傅");
        TextView save = findViewById(R.id.appRightText);

        save.setVisibility(View.VISIBLE);
        // getColor(int) on Resources ignores the theme. The color is taken directly from the
        // resource.
        save.setTextColor(getResources().getColor(R.color.font_high_black));
        save.setText("保存");

        contentEdit = findViewById(R.id.contentEdit);
        accountEdit = findViewById(R.id.accountEdit);
        positionEdit = findViewById(R.id.positionEdit);
        imgMasterPic = findViewById(R.id.imgMasterPic);

        pictureDialog = new SelectPictureDialog(this);
        pictureDialog.setOnPictureListener(new SelectPictureDialog.OnPictureListener() {
            @Override
            public void onCameraListener() {
                // The camera path asks for storage permissions as well, because the photo is
                // written to a cache file and later read back for cropping.
                String[] requestPermissions = {
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                TempleEidtMasterPage.this.requestRuntimePermission(requestPermissions, new PermissionListener() {
                    @Override
                    public void onGranted() {
                        TempleEidtMasterPage.this.openCamera();
                    }

                    @Override
                    public void onDenied(List<String> deniedPermission) {
                        // Picks the message by cause. A denied CAMERA permission takes priority
                        // over denied storage permissions, even when both are denied.
                        boolean isHaveCamera = false;
                        for (String permission : deniedPermission) {
                            if (permission.equals(Manifest.permission.CAMERA)) {
                                isHaveCamera = true;
                            }
                        }
                        String info = isHaveCamera ? "无法打开摄像头，需要摄像头权限" : "请打开读写权限";
                        TempleEidtMasterPage.this.doToast(info);
                    }
                });
            }

            @Override
            public void onAlbumListener() {
                String[] requestPermissions = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE};
                TempleEidtMasterPage.this.requestRuntimePermission(requestPermissions, new PermissionListener() {
                    @Override
                    public void onGranted() {
                        TempleEidtMasterPage.this.openAlbum();
                    }

                    @Override
                    public void onDenied(List<String> deniedPermission) {
                        TempleEidtMasterPage.this.doToast("请打开读写权限");
                    }
                });
            }
        });

        cancel.setOnClickListener(onClickListener);
        save.setOnClickListener(onClickListener);
        imgMasterPic.setOnClickListener(onClickListener);
    }

    public void initData(){
        contentEdit.setText(content);
        accountEdit.setText(account);
        positionEdit.setText(position);
        // Loads the existing picture from its URL. R.drawable.head_photo_default is the
        // placeholder shown while it loads or if it fails.
        TCUtils.showSquarepicWithUrl(getApplication(), imgMasterPic, url, R.drawable.head_photo_default);
    }

    /**
     * Step one of a save with a new picture. It shows the loading dialog and asks the server for a
     * COS sign. The reply goes to the three-argument onUpdateResult.
     */
    public void uploadImageData()
    {
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        // 利用腾讯接口上传 --- 获取核心服务 sign
        JSONObject json = new JSONObject();
        try{
            // If this put throws, the exception is only printed. The request is still sent with
            // whatever JSON was built.
            json.put("Action", "GetCOSSign");
        }catch (Exception e){
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(
                false,"/api.php?c=LiveTwo&a=server&la=GetCOSSign", json,
                new OnHttpResultListener() {
                    @Override
                    public void onHttpSuccess(int result, String msg, String response) {
                        onUpdateResult(result, msg, response);
                    }
                    @Override
                    public void onHttpFail(int result, String msg) {
                        onUpdateResult(result, msg, null);
                    }
                });
    }

    /**
     * Handles the sign reply. Only a result of 0 is parsed. If "sign" is missing or the body is
     * not JSON, result becomes -1 and the message depends on the body. A null body gives
     * network_exception, for example when a success callback has no body. Any other parse failure
     * gives json_exception. On success the upload starts and the dialog stays open until
     * onCosUploadResult or the save finishes.
     */
    public void onUpdateResult(int result, String msg, String response) {
        String sign = "";
        if (result == 0){
            try {
                JSONObject json = new JSONObject(response);
                sign = json.getString("sign");
            } catch (Exception e) {
                e.printStackTrace();
                result = -1;
                msg = getResources().getString((response == null) ?
                        R.string.network_exception : R.string.json_exception);
            }
        }
        if (result == 0) {
            App app = (App) getApplication();
            // Uploads every entry in uploadimage with the user data and sign. Results come back
            // one file at a time through onCosUploadResult.
            cosHelper.uploadImageData(app.getUserData(), uploadimage, sign);
        } else {
            loadDialog.dismiss();
            doToast(msg);
        }
    }

    @Override
    public void onCosUploadResult(int result, String url, String imagePath) {
        // On success, the local path reported back is matched against the pending entries. The
        // matching entry gets its remote URL, and the record is posted straight away. If no entry
        // matches, nothing happens and the dialog stays shown.
        if (result == 0) {
            for (UploadImageObject image : uploadimage) {
                if (image.getImagePath().equals(imagePath))
                {
                    image.setImageUrl(url);
                    uploadCoverPhoto(url, 0);
                    return;
                }
            }
        } else {
            loadDialog.dismiss();
            doToast(R.string.network_exception);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each new pick crops into a fresh name stamped with the current time, so an older crop is
        // never shown or uploaded. cropPath and cropFile name the crop output; only a finished
        // crop deletes the previous file and becomes cachPath and cacheFile.
        if (requestCode == REQUEST_CODE_CAMERA && resultCode == RESULT_OK) {
            // The camera photo in cameraFile is passed to the crop. Its result returns under
            // REQUEST_CODE_CROP.
            String cropFileName = "crop_idcard_image" + System.currentTimeMillis() + ".jpg";
            cropPath = PictureUtil.getDiskCacheDir(this) + "/" + cropFileName;
            cropFile = PictureUtil.getCacheFile(TempleEidtMasterPage.this, cropFileName);
            AppUtils.clippingPictures(this, cameraFile, cropFile, 750, 751, REQUEST_CODE_CROP);
        }
        if (requestCode == REQUEST_CODE_ALBUM && resultCode == RESULT_OK) {
            String cropFileName = "crop_idcard_image" + System.currentTimeMillis() + ".jpg";
            cropPath = PictureUtil.getDiskCacheDir(this) + "/" + cropFileName;
            cropFile = PictureUtil.getCacheFile(TempleEidtMasterPage.this, cropFileName);
            // Here the album's result intent is passed instead of a file. The crop source comes
            // from the picked content.
            AppUtils.clippingPictures(this, data, cropFile, 750, 751, REQUEST_CODE_CROP);
        }
        // Only a finished crop updates the preview. A cancelled crop keeps the previous one.
        if (requestCode == REQUEST_CODE_CROP && resultCode == RESULT_OK) {
            // The previous crop file is deleted only once a new one is ready. A cancelled crop
            // therefore keeps both the old picture and the old file.
            if (cacheFile != null) {
                cacheFile.delete();
            }
            cachPath = cropPath;
            cacheFile = cropFile;
            // Shows the local crop without animation. This gives the user a preview before
            // anything is uploaded.
            TCUtils.showSquarepicNotAnimWithUrl(this, imgMasterPic, cachPath, R.drawable.ic_live_cover_image);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the temporary camera photo and the last crop when the page closes, whether or
        // not a save happened.
        if (cameraFile != null) {
            cameraFile.delete();
        }
        if (cacheFile != null) {
            cacheFile.delete();
        }
    }

    /**
     * Posts the master record. It carries the user id and token, bid, flag, the trimmed account,
     * position and content fields, and the picture URL. That URL is either the URL the page
     * started with or the URL returned by the COS upload. The only call sites here pass flag 0.
     */
    private void uploadCoverPhoto(String url, final int flag){
        loadDialog.setLoadingMsg("上传中...");
        loadDialog.show();
        JSONObject json = new JSONObject();
        UserData mSelfInfo = ((App)getApplication()).getUserData();
        try{
            json.put("userid", mSelfInfo.getUserid());
            json.put("token", mSelfInfo.getToken());
            json.put("bid", bid);
            json.put("flag", flag);
            json.put("username", account);
            json.put("position", position);
            json.put("picture", url);
            json.put("introduce", content);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Both outcomes go to the four-argument onUpdateResult, carrying the picture URL that was
        // sent.
        HttpRequest.getInstance().executePost(
                true,"/api.php?c=Faxian&a=templeMasterUpdate", json,
                new OnHttpResultListener() {
                    @Override
                    public void onHttpSuccess(int result, String msg, String response) {
                        onUpdateResult(result, msg, response, url);
                    }

                    @Override
                    public void onHttpFail(int result, String msg) {
                        onUpdateResult(result, msg, null, url);
                    }
                });
    }


    /**
     * Handles the save reply. On success it deletes the local crop, sets isChange, shows the saved
     * picture from its URL, and returns RESULT_OK with the "isChange" extra before finishing. On
     * failure it only shows the message, so the user can edit and save again.
     */
    public void onUpdateResult(int result, String msg, String response, String coverphotoUrl) {
        loadDialog.dismiss();
        if(result == 0){
            if(!TextUtils.isEmpty(cachPath)){
                File file = new File(cachPath);
                if(file.exists()){
                    file.delete(); //删除文件
                }
            }
            isChange = true;
            doToast(msg);
            TCUtils.showSquarepicWithUrl(TempleEidtMasterPage.this, imgMasterPic, coverphotoUrl, R.color.transparent);
            setResult(RESULT_OK, new Intent().putExtra("isChange", isChange));
            finish();
        } else{
            doToast(msg);
        }
    }

    /**
     * Holds the listener of the most recent permission request. Every request uses request code 1,
     * so a newer request replaces the older listener.
     */
    private PermissionListener mListener;

    /**
     * 打开Camera
     */
    private void openCamera() {
        // Uses a fixed cache file name, so each capture overwrites the previous camera photo.
        cameraFile = PictureUtil.getCacheFile(TempleEidtMasterPage.this, "output_image.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            imageUri = Uri.fromFile(cameraFile);
        } else {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority string must match a FileProvider declared in the app manifest. If it
            // does not, getUriForFile throws.
            imageUri = FileProvider.getUriForFile(TempleEidtMasterPage.this, "com.tellaro.buddhas.fileProvider", cameraFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    /**
     * 打开相册
     */
    private void openAlbum() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_ALBUM);
    }

    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) cursor.close();
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the DATA column of the first row matched by the query. It returns null when the
     * cursor is null or empty, and it closes the cursor in both cases.
     */
    private String getImagePath(Uri uri, String selection) {
        String path = null;
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if(cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Resolves a picked URI to a file path by its kind. Document URIs go through their document
     * id. Plain content URIs are queried directly. File URIs return their path. Any other URI
     * returns null.
     */
    private String uriToPath(Uri uri) {
        String imagePath = null;
        if (DocumentsContract.isDocumentUri(this, uri)) {
            // 如果是document类型的Uri，则通过document id处理
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // 使用":"分割
                String id = docId.split(":")[1];
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // Here the document id is parsed as a number. A download id that is not numeric
                // makes Long.valueOf throw NumberFormatException.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                        Long.valueOf(docId));
                imagePath = getImagePath(contentUri, null);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // 如果是content类型的Uri
            imagePath = getImagePath(uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // 如果是file类型的Uri,直接获取图片对应的路径
            imagePath = uri.getPath();
        }
        return imagePath;
    }

    /**
     * Starts the system crop activity on a file. It first deletes the previous crop and sets
     * cachPath and cacheFile to a new time-stamped name. The width and height are used both as the
     * aspect ratio and as the output size. The crop is written as JPEG to the cacheFile file URI
     * and not returned as data.
     */
    private void startPhotoZoomA(File file, int width, int height) {
        try {
            if (cacheFile != null) {
                cacheFile.delete();
            }
            String cropFileName = "crop_idcard_image" + System.currentTimeMillis() + ".jpg";
            cachPath = PictureUtil.getDiskCacheDir(this) + "/" + cropFileName;
            cacheFile = PictureUtil.getCacheFile(TempleEidtMasterPage.this, cropFileName);
            Intent intent = new Intent("com.android.camera.action.CROP");
            Uri resolverUri = getImageContentUri(this, file);
            intent.setDataAndType(resolverUri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", width);
            intent.putExtra("aspectY", height);
            intent.putExtra("outputX", width);
            intent.putExtra("outputY", height);
            intent.putExtra("scale", true);
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cacheFile));
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra("noFaceDetection", true);
            startActivityForResult(intent, REQUEST_CODE_CROP);
        } catch (ActivityNotFoundException anf) {
            //does not have the action
            Toast toast = Toast.makeText(this, "Your device doesn't support the crop action!", Toast.LENGTH_LONG);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 动态权限请求
     *
     * @param permissions 请求的权限
     * @param listener    运行时权限回调
     */
    public void requestRuntimePermission(String[] permissions, PermissionListener listener) {
        // The listener is stored before any check, so onRequestPermissionsResult can reach it
        // later. If every permission is already granted, onGranted runs at once and the system
        // dialog is skipped.
        mListener = listener;
        List<String> permissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 1);
        } else {
            mListener.onGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1 is handled. An empty grantResults array, which can happen when the
        // request is interrupted, calls neither onGranted nor onDenied.
        if (requestCode == 1 && mListener != null && grantResults.length > 0) {
            List<String> deniedPermission = new ArrayList<>();
            // permissions and grantResults are parallel arrays. Each index whose grant result is
            // not PERMISSION_GRANTED adds the matching permission name to the denied list.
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
