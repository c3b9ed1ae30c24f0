/*
 * Lets the user write a post of text plus up to six pictures and submit it to the server. Picked
 * pictures live in datalist, which ends with a placeholder tile that opens the picture source
 * dialog. Camera and album results are inserted before that tile, and the tile is dropped once six
 * pictures are held. Publishing copies the pictures into uploadimage, fetches an upload signature,
 * uploads each picture through COSUploadHelper, and posts the text and URL list only after every
 * entry has a URL. Text-only posts go straight to that final request.
 */
package com.tellaro.buddhas.pages;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.tellaro.buddhas.dialog.ImageObject;
import com.tellaro.buddhas.dialog.ImageShowDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.SelectPictureDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tencent.logic.COSUploadHelper;
import com.tellaro.buddhas.tools.UploadImageObject;
import com.tellaro.buddhas.utils.PictureUtil;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.WrapGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own COS upload listener, so each picture upload reports back through
 * onCosUploadResult on this activity.
 */
public class ReleaseDynamicPage extends BaseActivity implements COSUploadHelper.OnCosUploadListener {

    TextView releaseText = null;
    EditText contentEdit = null;
    WrapGridView gridView = null;
    TextView lengthText = null;

    LoadingDialog loadDialog = null;
    SelectPictureDialog pictureDialog = null;
    ImageShowDialog imageDialog = null;
    /**
     * Grid model: entries with isDefault true are picked pictures, and an entry with isDefault
     * false is the add tile, which is kept last while fewer than six pictures are held.
     */
    List<ImagesObject> datalist = null;
    ImageAdapter mAdapter;
    COSUploadHelper cosHelper = null;
    /**
     * Rebuilt on every publish tap from the pictures in datalist. Each entry starts with an empty
     * URL, and the upload callbacks fill it in.
     */
    List<UploadImageObject> uploadimage = null;
    private Uri imageUri;
    /**
     * Kept between openCamera and onActivityResult so the captured photo's path can be read back
     * once the camera returns.
     */
    private File cameraFile;

    public static final int REQUEST_CODE_CAMERA = 3;
    public static final int REQUEST_PHONE_IMAGE = 2;
    /**
     * Only one pending permission callback is held; a new request replaces the one still waiting
     * for onRequestPermissionsResult.
     */
    private PermissionListener mListener;
    /**
     * Placeholder width until onCreate reads the real screen width; grid cell height is derived
     * from it.
     */
    int widthPixels = 1080;
    /**
     * Scratch list handed to the preview dialog, cleared and refilled on each picture tap.
     */
    List<ImageObject> imagelist = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The keyboard stays hidden on entry, and the clearFocus call below keeps the edit box
        // from grabbing focus on its own.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.release_dynamic_page);
        RegHelper.setStatuBarPage(getApplication(), findViewById(R.id.statusBarView));

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        widthPixels = metrics.widthPixels;

        loadDialog = new LoadingDialog(this);
        pictureDialog = new SelectPictureDialog(this);
        imageDialog = new ImageShowDialog(this);
        cosHelper = new COSUploadHelper(this, this);
        datalist = new ArrayList<>();
        uploadimage = new ArrayList<>();
        imagelist = new ArrayList<>();

        ImageView backImage = (ImageView) findViewById(R.id.appBack);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView titleText = findViewById(R.id.appTitle);
        titleText.setText("发布动态");

        releaseText = findViewById(R.id.appRightText);
        releaseText.setVisibility(View.VISIBLE);
        releaseText.setText("发布");

        contentEdit = findViewById(R.id.contentEdit);
        gridView = findViewById(R.id.gridview);
        lengthText = findViewById(R.id.lengthText);

        contentEdit.clearFocus();
        // Caps what can be typed into the content box using RegHelper.filterLength with the given
        // limit and message.
        RegHelper.filterLength(this, contentEdit, 2000, "发布内容不能超过1000个字符", true,true,true,true);
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence content, int start, int before, int count) {
                // The counter shows the trimmed length, so "  hi " displays as 2 rather than 5.
                String contentText = contentEdit.getText().toString().trim();
                lengthText.setText(contentText.length() + "/1000字");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A picture tile opens the preview. Because the add tile is always last, a
                // picture's grid position matches its index in imagelist, so the preview opens on
                // the tapped picture.
                if (datalist.get(position).isDefault) {
                    imagelist.clear();
                    for (int i = 0; i < datalist.size(); i++) {
                        ImagesObject image = datalist.get(i);
                        if (image.isDefault) {
                            ImageObject imageObject = new ImageObject(image.picPath, true, false);
                            imagelist.add(imageObject);
                        }
                    }
                    imageDialog.setDataList(imagelist, position, 1);
                    imageDialog.show();
                } else {
                    // Only the add tile reaches here, and it opens the camera/album chooser.
                    pictureDialog.show();
                }
            }
        });

        pictureDialog.setOnPictureListener(new SelectPictureDialog.OnPictureListener() {
            @Override
            public void onCameraListener() {
                String[] Permission = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                requestRuntimePermission(Permission, new PermissionListener() {
                    @Override
                    public void onGranted() {
                        openCamera();
                    }

                    @Override
                    public void onDenied(List<String> deniedPermission) {
                        // Picks the toast by cause: a denied CAMERA permission gets the camera
                        // message, and only storage denials get the read/write message.
                        boolean isHave = false;
                        for (String permission: deniedPermission) {
                            if (permission.equals(Manifest.permission.CAMERA)) {
                                isHave = true;
                            }
                        }
                        if (isHave) {
                            doToast("无法打开摄像头，需要摄像头权限");
                        } else {
                            doToast("请打开读写权限");
                        }
                    }
                });
            }

            @Override
            public void onAlbumListener() {
                String[] Permission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE};
                requestRuntimePermission(Permission, new PermissionListener() {
                    @Override
                    public void onGranted() {
                        Intent albumIntent = new Intent(ReleaseDynamicPage.this, PhoneImagePage.class);
                        // datalist.size() counts the add tile, so 7 minus the size equals 6 minus
                        // the pictures held. With 2 pictures (size 3), 4 more may be picked, which
                        // brings the total to exactly 6.
                        int maxSize = 7 - datalist.size();
                        albumIntent.putExtra("maxSize", maxSize);
                        albumIntent.putExtra("maxSingle", false);
                        startActivityForResult(albumIntent, REQUEST_PHONE_IMAGE);
                    }

                    @Override
                    public void onDenied(List<String> deniedPermission) {
                        doToast("请打开读写权限");
                    }
                });
            }
        });


        // Seeds the grid with the add tile only; later pictures are inserted in front of it.
        ImagesObject defaultImage = new ImagesObject("", false);
        datalist.add(defaultImage);
        mAdapter = new ImageAdapter(LayoutInflater.from(this), datalist);
        gridView.setAdapter(mAdapter);

        releaseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String contentText = contentEdit.getText().toString().trim();

                // Only picture entries are copied; the add tile is skipped, so uploadimage holds
                // the pictures in grid order.
                uploadimage.clear();
                for (int i = 0;i < datalist.size();i++) {
                    if (datalist.get(i).isDefault) {
                        UploadImageObject image = new UploadImageObject();
                        image.setImagePath(datalist.get(i).picPath);
                        image.setImageUrl("");
                        uploadimage.add(image);
                    }
                }

                // A post needs text or at least one picture. Whitespace-only text counts as empty
                // because it was trimmed.
                if (TextUtils.isEmpty(contentText) && uploadimage.size() <= 0) {
                    doToast("发布内容不能为空"); return;
                }
                // Posts with pictures must upload them first; setDynamicData(true) is then called
                // from the upload callback instead of here.
                if (uploadimage.size() > 0) {
                    uploadImageData();
                } else setDynamicData(false);
            }
        });

    }

    /**
     * First step of a post with pictures: shows the progress dialog, then requests an upload
     * signature from the server. Both success and failure are funnelled into onUpdateResult.
     */
    public void uploadImageData() {
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        JSONObject object = new JSONObject();
        try {
            object.put("Action", "GetCOSSign");
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false,"/api.php?c=LiveTwo&a=server&la=GetCOSSign", object, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String message, String sid) {
                onUpdateResult(resultCode, message, sid);
            }

            @Override
            public void onHttpFail(int resultCode, String message) {
                onUpdateResult(resultCode, message, null);
            }
        });
    }

    /**
     * Reads "sign" from the signature response and starts the COS uploads with it. A parse failure
     * is turned into resultCode -1, with a network message when no body arrived (null) and a JSON
     * message otherwise. Any non-zero code closes the dialog and shows the message.
     */
    public void onUpdateResult(int resultCode, String message, String jsonString) {
        String mSign = "";
        if (resultCode == 0) {
            try {
                JSONObject json = new JSONObject(jsonString);
                mSign = json.getString("sign");
            } catch (Exception e) {
                e.printStackTrace();
                resultCode = -1;
                message = getResources().getString((jsonString == null ? R.string.network_exception : R.string.json_exception));
            }
        }

        if (resultCode == 0) {
            App mApp = (App) getApplication();
            cosHelper.uploadImageData(mApp.getUserData(), uploadimage, mSign);
        } else {
            loadDialog.dismiss();
            doToast(message);
        }
    }

    @Override
    public void onCosUploadResult(int resultCode, String resultInfo, String imagePath) {
        // Fills in the URL for every upload entry whose path matches the reported one. The final
        // request is sent only when no entry still has an empty URL, so with three pictures the
        // first two callbacks just record URLs and the third triggers setDynamicData(true).
        if (resultCode == 0) {
            for (UploadImageObject imageObject: uploadimage) {
                if (imageObject.getImagePath().equals(imagePath)) {
                    imageObject.setImageUrl(resultInfo);
                }
            }
            boolean isAll = true;
            for (UploadImageObject imageObject: uploadimage) {
                if (TextUtils.isEmpty(imageObject.getImageUrl())) {
                    isAll = false;
                }
            }
            if (isAll) {
                setDynamicData(true);
            }
        } else {
            loadDialog.dismiss();
            doToast(resultInfo);
        }
    }

    /**
     * isImageUpload true means the dialog is already showing from the upload flow, so the network
     * check and dialog setup run only for text-only posts.
     */
    public void setDynamicData(boolean isImageUpload) {

        if (!isImageUpload) {
            if (!RegHelper.isNetwork(this)) {
                doToast(R.string.no_network); return;
            }
            loadDialog.setLoadingMsg("提交中...");
            loadDialog.show();
        }

        String contentText = contentEdit.getText().toString().trim();
        App app = (App)getApplication();
        UserData userData = app.getUserData();

        JSONObject object = new JSONObject();
        JSONArray imageStr = new JSONArray();
        // pic_list holds the uploaded URLs in grid order; it is an empty array for text-only
        // posts.
        for (int i = 0;i < uploadimage.size();i++) {
            imageStr.put(uploadimage.get(i).getImageUrl());
        }
        try {
            object.put("userid", userData.getUserid());
            object.put("token", userData.getToken());
            object.put("pic_list", imageStr);
            object.put("content", contentText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false,"/api.php?c=Dynamic&a=releaseDynamic", object, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String message, String sid) {
                onDynamicResult(resultCode, message, sid);
            }

            @Override
            public void onHttpFail(int resultCode, String message) {
                onDynamicResult(resultCode, message, null);
            }
        });
    }

    /**
     * Code 0 flags new post data on App and closes the page. Code 2 clears the stored user and
     * opens the login page. Every non-zero code shows the server message.
     */
    public void onDynamicResult(int resultCode, String message, String jsonString) {
        loadDialog.dismiss();
        if (resultCode == 0) {
            doToast(message);
            App mApp = (App) getApplication();
            mApp.setNewDynamicData();
            finish();
        } else {
            if (resultCode == 2) {
                App app = (App)getApplication();
                app.setUserData(null);
                Intent intent = new Intent(this, LoginPage.class);
                startActivity(intent);
            }
            doToast(message);
        }
    }

    /**
     * Removes a picture. The add tile is brought back only when none is present and fewer than six
     * entries remain. For example, deleting one of six pictures leaves five and re-adds the tile,
     * while deleting with the tile present leaves it alone.
     */
    private void setSelectDelImage(ImagesObject imageObject) {
        datalist.remove(imageObject);
        boolean isHave = true;
        for (ImagesObject image: datalist) {
            if (!image.isDefault)
                isHave = false;
        }
        if (datalist.size() < 6 && isHave) {
            datalist.add(new ImagesObject("", false));
        }
        mAdapter.updateImageData(datalist);
    }

    /**
     * One grid cell: picPath is the value shown for a picture (empty for the add tile), and
     * isDefault marks a real picture rather than the add tile.
     */
    class ImagesObject {
        String picPath;
        boolean isDefault;

        public ImagesObject(String path, boolean deleg) {
            this.picPath = path;
            this.isDefault = deleg;
        }
    }

    /**
     * Grid adapter over the same list object as datalist, so changes to datalist show up after
     * updateImageData calls notifyDataSetChanged.
     */
    class ImageAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        List<ImagesObject> imagelist;

        public ImageAdapter(LayoutInflater inflater, List<ImagesObject> imagelist) {
            this.mInflater = inflater;
            this.imagelist = imagelist;
        }

        public void updateImageData(List<ImagesObject> datalist) {
            this.imagelist = datalist;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return imagelist.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_release_img, null);
                mHolder = new ViewHolder();
                mHolder.selectImage = convertView.findViewById(R.id.selectImage);
                mHolder.defaultImage = convertView.findViewById(R.id.defaultImage);
                mHolder.delImage = convertView.findViewById(R.id.delImage);

                // Cell height is screen width divided by the column count, so on a 1080-pixel
                // screen with 3 columns each cell is 360 pixels tall.
                AbsListView.LayoutParams param = new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, widthPixels / gridView.getNumColumns());
                convertView.setLayoutParams(param);

                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            final ImagesObject object = imagelist.get(position);
            // Picture cells show the image and its delete button, and the add tile shows only the
            // default image.
            mHolder.delImage.setVisibility(object.isDefault ? View.VISIBLE : View.GONE);
            mHolder.selectImage.setVisibility(object.isDefault ? View.VISIBLE : View.GONE);
            mHolder.defaultImage.setVisibility(object.isDefault ? View.GONE : View.VISIBLE);
            TCUtils.showSquarepicWithUrl(ReleaseDynamicPage.this, mHolder.selectImage, object.picPath, R.drawable.tencent_video_base_picture);

            // The listener is set on every bind so a recycled view deletes the entry it currently
            // shows, not the one it was first created for.
            mHolder.delImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectDelImage(object);
                }
            });

            return convertView;
        }

        public class ViewHolder {
            public ImageView selectImage;
            public ImageView defaultImage;
            public ImageView delImage;
        }
    }

    /**
     * Creates a time-stamped cache file for the photo and hands its URI to the camera app as the
     * output target.
     */
    private void openCamera() {
        cameraFile = PictureUtil.getCacheFile(this, System.currentTimeMillis() + ".jpg");
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 将拍照结果保存至到File对象
        if (Build.VERSION.SDK_INT < 24) {
            // Below API 24 a plain file URI is passed. From 24 on, a FileProvider content URI with
            // read permission is used, since file URIs may not be shared with other apps there.
            imageUri = Uri.fromFile(cameraFile);
        } else {
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            imageUri = FileProvider.getUriForFile(this, "com.tellaro.buddhas.fileProvider", cameraFile);
        }
        // 指定照片存储路径
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(cameraIntent, REQUEST_CODE_CAMERA);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
            // Inserts before the last entry so the add tile stays last. The stored path is
            // whatever PictureUtil.bitmapToString returns for the captured file.
            datalist.add(datalist.size()-1,new ImagesObject(PictureUtil.bitmapToString(cameraFile.getPath()), true));
            // More than six entries means six pictures plus the add tile, so the tile (the only
            // entry with isDefault false) is removed to stop further additions.
            if (datalist.size() > 6) {
                Iterator<ImagesObject> iterator = datalist.iterator();
                while (iterator.hasNext()) {
                    if (!iterator.next().isDefault)
                        iterator.remove();
                }
            }
            mAdapter.updateImageData(datalist);
        }
        if (requestCode == REQUEST_PHONE_IMAGE && resultCode == Activity.RESULT_OK) {
            // The album page returns chosen paths under "imagelist". Its maxSize extra already
            // limits the count, so at most six pictures result before the tile is trimmed.
            List<String> imagelist = data.getStringArrayListExtra("imagelist");
            for (int i = 0;i < imagelist.size();i++) {
                datalist.add(datalist.size()-1,new ImagesObject(PictureUtil.bitmapToString(imagelist.get(i)), true));
            }
            if (datalist.size() > 6) {
                Iterator<ImagesObject> iterator = datalist.iterator();
                while (iterator.hasNext()) {
                    if (!iterator.next().isDefault)
                        iterator.remove();
                }
            }
            mAdapter.updateImageData(datalist);
        }
    }

    /**
     * Requests only the permissions not yet granted, using request code 1. If all are already
     * held, the listener's onGranted runs at once without any prompt.
     */
    public void requestRuntimePermission(String[] permissions, PermissionListener listener) {
        mListener = listener;
        List<String> permissionList = new ArrayList<>();
        for (String permission: permissions){
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED){
                permissionList.add(permission);
            }
        }
        if (!permissionList.isEmpty()) { // 未授权的权限为空，表示所有的权限都已授权
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 1);
        } else {
            mListener.onGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty grantResults, as happens when the permission prompt is cancelled, is ignored, so
        // neither callback runs in that case.
        if (requestCode == 1 && mListener != null && grantResults.length > 0) {
            List<String> deniedPermission = new ArrayList<>();
            for (int i = 0; i < grantResults.length; i++) {
                // grantResults and permissions share indices, so each refused entry's permission
                // name is reported to onDenied.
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

    /**
     * Looks up the MediaStore row whose stored path equals the file's absolute path and returns
     * its content URI. If there is no row but the file exists, a new row is inserted with that
     * path. Null is returned only when the file is missing too.
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            // Only the first matching row's id is used, and the cursor is closed before the URI is
            // built from it.
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the DATA column of the first row the query yields, or null when the cursor is null
     * or empty.
     */
    private String getImagePath(Uri uri, String selection) {
        String path = null;
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Turns a picked image URI into a file path, returning null for any URI kind not handled
     * below.
     */
    private String uriToPath(Uri uri) {
        String path = null;
        if (DocumentsContract.isDocumentUri(this, uri)) {
            // 如果是document类型的uri，则通过document id来处理
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // Media document ids have the form "type:id", so "image:42" gives id 42 and the
                // selection "_id=42" against the images table.
                String id = docId.split(":")[1]; // 解析出数字格式的id
                String selection = MediaStore.Images.Media._ID + "=" + id;
                path = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // Download document ids are parsed as a number and appended to the public
                // downloads URI; a non-numeric id makes Long.valueOf throw.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                        Long.valueOf(docId));
                path = getImagePath(contentUri, null);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // 如果是content类型的uri，则使用普通方式处理
            path = getImagePath(uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // 如果是file类型的uri，直接获取图片对应的路径
            path = uri.getPath();
        }
        // Null here means no branch matched or the query found no row.
        return path;
    }
}
