/*
 * Runs a monk-verification form: the user enters a dharma name, real name and ID number, picks a
 * lineage on SetupFamaiPage, and attaches an ID-card photo plus one more photo taken with the
 * camera or chosen from the gallery. Submitting validates the fields, then chains three
 * asynchronous steps: a GetCOSSign request for an upload signature, the upload of both local
 * images through COSUploadHelper, and a realAuth post carrying the returned image URLs. The shared
 * list uploadimage carries the local paths into the upload and the resulting URLs into the final
 * request. Camera and gallery open only after runtime permissions are granted, with one pending
 * PermissionListener held in mListener.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.tellaro.buddhas.tools.GlideRoundTransformation;
import com.tellaro.buddhas.tools.IdcardUtils;
import com.tellaro.buddhas.tools.UploadImageObject;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.PictureUtil;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.MyTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the OnCosUploadListener handed to its own COSUploadHelper in onCreate; onCosUploadResult
 * is where each finished image upload is handled.
 */
public class AuthenticationMonksPage extends BaseActivity implements COSUploadHelper.OnCosUploadListener {

    /**
     * Request codes told apart in onActivityResult: 17 for a camera capture, 18 for a gallery
     * pick, 3 for the lineage picker. Runtime permission prompts use a separate code, 1, in
     * requestRuntimePermission.
     */
    public static final int REQUEST_CODE_CAMERA = 17;
    public static final int REQUEST_CODE_ALBUM = 18;
    public static final int MONKS_INHERIT_ANCHOR = 3;

    /**
     * A result under this code with next_anchor set to true makes this page hand the same intent
     * back to its caller and close.
     */
    private static final int REQUEST_NEXT_ANCHOR = 2;

    TextView titleText = null;
    FrameLayout fahaoFrame = null;
    View fahaoView = null;
    EditText fahaoEdit = null;
    EditText nameEdit = null;
    ImageView delImg = null;
    EditText idcardEdit = null;
    FrameLayout inheritFrame = null;
    MyTextView inheritText = null;
    TextView photoText = null;
    EditText bankCardEdit = null;
    ImageView idCardImage = null;
    FrameLayout conversionFrame = null;//转化照片
    FrameLayout clericalFrame = null;//度僧证
    ImageView conversionImage = null;
    ImageView clericalImage = null;
    Button submitBttn = null;//提交

    ImageView loadImage = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;
    LoadingDialog loadDialog = null;

    /**
     * State for the bank-card TextWatcher: the lengths before and during an edit, isChanged as the
     * re-entry guard, the cursor to restore, the text being rebuilt in buffer, and the number of
     * spaces counted before the edit.
     */
    int beforeTextLength = 0;
    int onTextLength = 0;
    boolean isChanged = false;
    int location = 0;
    StringBuffer buffer = new StringBuffer();
    int konggeNumberB = 0;
    private static final char kongge = ' ';
    char[] tempChar;
    CharSequence beforeChar;

    /**
     * Set by the three photo click handlers just before the picture dialog opens, and read by
     * startPhotoZoomA to decide which slot and preview the picked file fills.
     */
    int imageType = 1;//1.身份证照片，2.转化照片，3,度僧证
    SelectPictureDialog pictureDialog = null;

    /**
     * Camera output target, created with a new name on each capture in openCamera and deleted in
     * onDestroy.
     */
    private File cameraFile;
    private Uri imageUri;

    COSUploadHelper cosHelper = null;
    /**
     * Holds the local paths to upload and, once each upload succeeds, their URLs; cleared and
     * refilled on every submit.
     */
    List<UploadImageObject> uploadimage = null;

    /**
     * Files picked for the two upload slots, deleted in onDestroy. Photo types 2 and 3 both write
     * otherFile and otherPath, so whichever of those two was picked last is the one submitted.
     */
    private File idcardFile;
    private String idcardPath; //身份证照片本地路径
    private File otherFile;//转化照片 、度僧证
    private String otherPath;

    /**
     * famai comes from the starting intent and is only forwarded to SetupFamaiPage; inherit_array
     * is the lineage text shown and checked before submit, and inherit_array_id is what realAuth
     * receives under the key famai.
     */
    String famai = "";
    String inherit_array = "";
    String inherit_array_id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authentication_monk_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        loadDialog = new LoadingDialog(this);
        pictureDialog = new SelectPictureDialog(this);
        cosHelper = new COSUploadHelper(this, this);
        uploadimage = new ArrayList<>();

        // getExtras() returns null when the starting intent has no extras, so this page expects to
        // be started with a famai extra.
        Bundle bundle = getIntent().getExtras();
        famai = bundle.getString("famai");

        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView appTitle = (TextView) findViewById(R.id.appTitle);
        appTitle.setText("认证僧侣");

        fahaoFrame = (FrameLayout) findViewById(R.id.fahaoFrame);
        fahaoView = (View) findViewById(R.id.fahaoView);
        fahaoEdit = (EditText) findViewById(R.id.fahaoEdit);//法号
        titleText = (TextView) findViewById(R.id.titleText);//标题
        nameEdit = (EditText) findViewById(R.id.nameEdit);//身份证实际姓名
        delImg = (ImageView) findViewById(R.id.delImg);//姓名删除
        idcardEdit = (EditText) findViewById(R.id.idcardEdit);//身份证编号
        inheritFrame = (FrameLayout) findViewById(R.id.inheritFrame);//法脉
        inheritText = (MyTextView) findViewById(R.id.inheritText);//法脉内容
        photoText = (TextView) findViewById(R.id.photoText);//身份证照片标题
        bankCardEdit = (EditText) findViewById(R.id.bankCardEdit);//银行卡号
        idCardImage = (ImageView) findViewById(R.id.idCardImage);//身份证图片
        conversionFrame = (FrameLayout) findViewById(R.id.conversionFrame);//转化图片区域
        conversionImage = (ImageView) findViewById(R.id.conversionImage);//转化图片
        clericalFrame = (FrameLayout) findViewById(R.id.clericalFrame);//度僧证图片区域
        clericalImage = (ImageView) findViewById(R.id.clericalImage);//度僧证
        loadImage = (ImageView) findViewById(R.id.loadImage);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);
        submitBttn = (Button) findViewById(R.id.submitBttn);

        RegHelper.filterLength(this, nameEdit, 8, "姓名长度不能超过4个字符", false, false, false, false);//姓名
        RegHelper.filterLength(this, fahaoEdit, 20, "法号长度不能超过10个字符", false, false, false, true);//法号
        RegHelper.filterLength(this, idcardEdit, 50, "身份证号长度不能超过25个字符", false, false, false, false);//身份证号

        delImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameEdit.setText("");
            }
        });

        // Groups the bank-card digits in fours with spaces as the user types: beforeTextChanged
        // counts the existing spaces, onTextChanged copies the new text and decides whether to
        // reformat, and afterTextChanged rebuilds the text and writes it back.
        bankCardEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeTextLength = s.length();
                // Clearing here means onTextChanged appends only the current text, not text from
                // an earlier edit.
                if (buffer.length() > 0) {
                    buffer.delete(0, buffer.length());
                }
                konggeNumberB = 0;
                for (int i = 0; i < s.length(); i++) {
                    if (s.charAt(i) == kongge) {
                        konggeNumberB++;
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onTextLength = s.length();
                buffer.append(s.toString());
                // An unchanged length or three or fewer characters needs no grouping. If isChanged
                // is already true, this call comes from the setText in afterTextChanged, so the
                // flag is reset and the nested call stops here.
                if (onTextLength == beforeTextLength || onTextLength <= 3 || isChanged) {
                    isChanged = false;
                    return;
                }
                isChanged = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isChanged) {
                    location = bankCardEdit.getSelectionEnd();
                    int index = 0;
                    // Strips every space so that positions count digits only; index advances only
                    // when nothing was removed at it.
                    while (index < buffer.length()) {
                        if (buffer.charAt(index) == kongge) {
                            buffer.deleteCharAt(index);
                        } else {
                            index++;
                        }
                    }
                    int konggeNumerA = 0;
                    for (int i = 0; i < buffer.length(); i++) {
                        // Positions are checked in the growing buffer, so each insert shifts later
                        // digits: "123456789" gets a space at 4 giving "1234 56789", then at 9
                        // giving "1234 5678 9". At most four spaces, so five groups.
                        if (i == 4 || i == 9 || i == 14 || i == 19) {
                            buffer.insert(i, kongge);
                            konggeNumerA++;
                        }
                    }
                    // The cursor moves right by the spaces gained: typing a fifth digit after
                    // "1234" gives location 5, konggeNumberB 0 and konggeNumerA 1, so location
                    // becomes 6, just after the new digit. When spaces are lost the cursor is not
                    // shifted.
                    if (konggeNumerA > konggeNumberB) {
                        location += (konggeNumerA - konggeNumberB);
                    }
                    tempChar = new char[buffer.length()];
                    buffer.getChars(0, buffer.length(), tempChar, 0);
                    String str = buffer.toString();
                    // Clamp so that setSelection always gets an index inside the new text.
                    if (location > str.length()) {
                        location = str.length();
                    } else if (location < 0) {
                        location = 0;
                    }
                    // setText fires the watcher again; because isChanged is still true, the nested
                    // onTextChanged clears it and returns, and the nested afterTextChanged then
                    // does nothing.
                    bankCardEdit.setText(str);
                    Editable etable = bankCardEdit.getText();
                    Selection.setSelection(etable, location);
                    isChanged = false;
                }
            }
        });

        inheritFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current famai and inheritType 2 to SetupFamaiPage; the chosen lineage
                // comes back in onActivityResult under MONKS_INHERIT_ANCHOR.
                Intent intent = new Intent(AuthenticationMonksPage.this, SetupFamaiPage.class);
                intent.putExtra("famai", famai);
                intent.putExtra("inheritType",2);
                startActivityForResult(intent, MONKS_INHERIT_ANCHOR);
            }
        });

        // Each photo area records its slot in imageType before the shared picture dialog opens,
        // because the dialog callbacks take no slot parameter.
        idCardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageType = 1;
                pictureDialog.show();
            }
        });

        conversionFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageType = 2;
                pictureDialog.show();
            }
        });

        clericalFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageType = 3;
                pictureDialog.show();
            }
        });

        pictureDialog.setOnPictureListener(new SelectPictureDialog.OnPictureListener() {
            @Override
            public void onCameraListener() {
                // The camera path needs camera and storage permissions; openCamera runs only once
                // all of them are granted, either at once or after the system prompt.
                String[] permisssions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                requestRuntimePermission(permisssions, new PermissionListener() {
                    @Override
                    public void onGranted() {
                        openCamera();
                    }

                    @Override
                    public void onDenied(List<String> deniedPermission) {
                        String msg = "请打开读写权限";
                        // A denied camera permission gets its own message; any other denial is
                        // reported as missing storage access.
                        if (deniedPermission.contains(Manifest.permission.CAMERA)) {
                            msg = "无法打开摄像头，需要摄像头权限";

                        }
                        doToast(msg);
                    }
                });
            }

            @Override
            public void onAlbumListener() {
                String[] permisssions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                requestRuntimePermission(permisssions, new PermissionListener() {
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

        submitBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure with a toast: dharma name,
                // name and ID number present, the ID number accepted by IdcardUtils.validateCard,
                // a lineage chosen, then the ID-card photo and the second photo.
                hideInputMethod();
                String name = nameEdit.getText().toString().trim();
                String idCard = idcardEdit.getText().toString().trim();
                String fahao = fahaoEdit.getText().toString().trim();
                if (fahao.equals("")) {
                    doToast("请输入法号");
                    return;
                }
                if (name.equals("")) {
                    doToast("请输入姓名");
                    return;
                }
                if (idCard.equals("")) {
                    doToast("请输入身份证号");
                    return;
                }
                if (!IdcardUtils.validateCard(idCard)) {
                    doToast("身份证号不合法，请重新输入");
                    return;
                }
                if(TextUtils.isEmpty(inherit_array)){
                    doToast("请选择法脉");
                    return;
                }
                if (TextUtils.isEmpty(idcardPath)) {
                    doToast("请上传身份证照片");
                    return;
                }
                if (TextUtils.isEmpty(otherPath)) {
                    doToast("请上传戒牒照片");
                    return;
                }
                // Past the checks both paths are set, so the list always holds two entries with
                // the ID-card photo first, and that order is kept in d_picurl.
                uploadimage.clear();
                if (!TextUtils.isEmpty(idcardPath)) {
                    UploadImageObject object = new UploadImageObject();
                    object.setImagePath(idcardPath);
                    uploadimage.add(object);
                }
                if (!TextUtils.isEmpty(otherPath)) {
                    UploadImageObject object = new UploadImageObject();
                    object.setImagePath(otherPath);
                    uploadimage.add(object);
                }
                uploadImageData();
            }
        });
    }


    /**
     * Starts the submit chain by showing the loading dialog and asking the server for a COS
     * signature; success and failure both go to onUpdateResult.
     */
    public void uploadImageData() {
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        JSONObject json = new JSONObject();
        try {
            json.put("Action", "GetCOSSign");
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=server&la=GetCOSSign", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int requestCode, String resultString, String data) {
                onUpdateResult(requestCode, resultString, data);
            }

            @Override
            public void onHttpFail(int requestCode, String failString) {
                onUpdateResult(requestCode, failString, null);
            }
        });
    }


    /**
     * Second step of submission: the COS signature from GetCOSSign is needed before the images can
     * be uploaded. requestCode 0 means success. If data is empty, sign stays "" and the
     * upload still starts.
     */
    public void onUpdateResult(int requestCode, String resultString, String data) {
        String sign = "";
        if (requestCode == 0) {
            try {
                if (!TextUtils.isEmpty(data)) {
                    JSONObject json = new JSONObject(data);
                    sign = json.getString("sign");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A malformed response or a missing sign key turns this into a failure, so the
                // branch below closes the dialog and shows the localized error.
                requestCode = -1;
                resultString = data != null ? getResources().getString(R.string.json_exception) : getResources().getString(R.string.network_exception);
            }
        }
        if (requestCode == 0) {
            App app = (App) getApplication();
            // Uploads the list built on submit with the signature, which may still be "" if data
            // was empty.
            cosHelper.uploadImageData(app.getUserData(),uploadimage,sign);
        } else {
            loadDialog.dismiss();
            doToast(resultString);
        }
    }

    @Override
    public void onCosUploadResult(int requestCode, String resultString, String filePath) {
        if (requestCode == 0) {
            loadDialog.dismiss();
            for (UploadImageObject object :uploadimage){
                if (object.getImagePath().equals(filePath)){
                    object.setImageUrl(resultString);
                }
            }
            boolean isOk = true;
            for (UploadImageObject object:uploadimage){
                if (TextUtils.isEmpty(object.getImageUrl()))
                    isOk = false;
            }
            if(isOk){
                setMonksSubmit();
            }
        } else {
            loadDialog.dismiss();
            doToast(resultString);
        }
    }

    /**
     * Sends realAuth with the form values read again from the fields, the lineage id, and the
     * image URLs in list order. Without a network it only shows a toast and stops.
     */
    public void setMonksSubmit() {
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        final String name = nameEdit.getText().toString().trim();//真实姓名
        final String idCard = idcardEdit.getText().toString().trim();//身份证号
        final String fahao = fahaoEdit.getText().toString().trim();//法号
        JSONObject json = new JSONObject();
        App app = (App) getApplication();
        UserData userData = app.getUserData();
        JSONArray jsonArray = new JSONArray();
        for(int i=0;i<uploadimage.size();i++){
            jsonArray.put(uploadimage.get(i).getImageUrl());
        }
        try {

            // Missing user data sends empty userid and token instead of failing locally.
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("token", userData == null ? "" : userData.getToken());
            json.put("real_name", name);//真实姓名
            json.put("d_name", fahao);//法号
            json.put("idcard", idCard);
            json.put("famai", inherit_array_id);
            json.put("type",1);
            json.put("d_picurl",jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=FaxianDynamic&a=realAuth", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int requestCode, String resultString, String data) {
                onMonksResult(requestCode, resultString, data, app);
            }

            @Override
            public void onHttpFail(int requestCode, String failString) {
                onMonksResult(requestCode, failString, null, app);
            }
        });
    }


    /**
     * Closes the dialog first so that every outcome ends the loading state. On success the server
     * message is shown and the page returns to its caller.
     */
    public void onMonksResult(int requestCode, String resultString, String data, App app) {
        loadDialog.dismiss();
        int authType = -1;
        if (requestCode == 0) {
            try {
                if (!TextUtils.isEmpty(data)) {
                    JSONObject json = new JSONObject(data);
                    // authType stays -1 when data is empty, and that value is still written to the
                    // stored user below.
                    authType = RegHelper.getJSONInt(json, "auth_type");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure is handled like a failed request, so the user sees the localized
                // error and the page stays open.
                requestCode = -1;
                resultString = data != null ? getResources().getString(R.string.json_exception) :
                        getResources().getString(R.string.network_exception);
            }
        }
        if (requestCode == 0) {
            UserData userData = app.getUserData();
            if (userData != null)
                userData.setAuthtype(authType);
            app.updateUserData(userData);
            doToast(resultString);

            // The caller receives RESULT_OK with authentication set to true before this page
            // finishes.
            Intent intent = new Intent();
            intent.putExtra("authentication",true);
            setResult(RESULT_OK,intent);
            finish();

        } else {
            // Code 2 clears the stored user and opens LoginPage; this page itself is not finished,
            // and the message is still shown.
            if (requestCode == 2) {
                app.setUserData(null);
                Intent intent = new Intent(this, LoginPage.class);
                startActivity(intent);
            }
            doToast(resultString);
        }
    }


    @Override
    protected void onDestroy() {
        // Deletes the camera capture and both picked files when the page goes away, so none of
        // them outlive it whether or not the form was submitted.
        super.onDestroy();
        if (cameraFile != null) {
            cameraFile.delete();
        }
        if (idcardFile != null)
            idcardFile.delete();
        if (otherFile != null)
            otherFile.delete();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CAMERA && resultCode == RESULT_OK) {
            // The captured cameraFile goes through AppUtils.clippingPictures, and the returned
            // file fills the slot chosen by imageType. The album branch below does the same with
            // the returned intent.
            startPhotoZoomA(AppUtils.clippingPictures(this, cameraFile));
        }
        if (requestCode == REQUEST_NEXT_ANCHOR && resultCode == RESULT_OK && data != null) {
            if (data.getBooleanExtra("next_anchor", false)) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
        if (requestCode == REQUEST_CODE_ALBUM && resultCode == RESULT_OK) {
            startPhotoZoomA(AppUtils.clippingPictures(this, data));
        }
        if (requestCode == MONKS_INHERIT_ANCHOR && resultCode == RESULT_OK && data != null) {
            // Only a non-empty inherit_array replaces the current lineage, so a result without one
            // keeps the earlier choice.
            if (!TextUtils.isEmpty(data.getStringExtra("inherit_array"))) {
                inherit_array = data.getExtras().getString("inherit_array");
                inherit_array_id = data.getExtras().getString("inherit_array_id");
                inheritText.setText(inherit_array);
            }
        }
    }

    private void openCamera() {
        // A timestamped name gives each capture its own file, so earlier shots are not
        // overwritten.
        cameraFile = PictureUtil.getCacheFile(this, ("output_image" + System.currentTimeMillis() + ".jpg"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Below API 24 a file Uri is passed. From 24 on, handing a file Uri to another app throws
        // FileUriExposedException, so a FileProvider content Uri with read permission is used; its
        // authority must match the provider the app declares.
        if (Build.VERSION.SDK_INT < 24) {
            imageUri = Uri.fromFile(cameraFile);
        } else {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            imageUri = FileProvider.getUriForFile(this, "com.tellaro.buddhas.fileProvider", cameraFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    private void openAlbum() {
        // ACTION_GET_CONTENT limited to images; the chosen item comes back in the result intent
        // under REQUEST_CODE_ALBUM.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_ALBUM);
    }

    /**
     * Puts a picked file into the slot chosen by imageType and shows it through TCUtils with that
     * slot's placeholder and a corner radius of 30. A null file means nothing usable came back and
     * is ignored.
     */
    private void startPhotoZoomA(File file) {
        if (file == null) {
            return;
        }
        try {
            if (imageType == 1) {
                idcardFile = file;
                idcardPath = file.getAbsolutePath();
                TCUtils.showTopCirclepicWithUrl(this, idCardImage, idcardPath, R.drawable.buddha_apply_idcard_image, 30, GlideRoundTransformation.CornerType.ALL);
            } else if (imageType == 2) {
                otherFile = file;
                otherPath = file.getAbsolutePath();
                TCUtils.showTopCirclepicWithUrl(this, conversionImage, otherPath, R.drawable.buddha_apply_conversion_image, 30, GlideRoundTransformation.CornerType.ALL);
            } else if (imageType == 3) {
                otherFile = file;
                otherPath = file.getAbsolutePath();
                TCUtils.showTopCirclepicWithUrl(this, clericalImage, otherPath, R.drawable.buddha_apply_clerical_image, 30, GlideRoundTransformation.CornerType.ALL);
            }
        } catch (ActivityNotFoundException e) {
            //display an error message
            String errorMessage = "Your device doesn't support the crop action!";
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1, the one requestRuntimePermission uses, is handled. Every entry not
        // granted is collected; an empty list calls onGranted on the pending listener, otherwise
        // onDenied gets the list. An empty grantResults calls neither.
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                List<String> deniedPermission = new ArrayList<>();
                for (int i = 0; i < grantResults.length; i++) {
                    int grantResult = grantResults[i];
                    String permission = permissions[i];
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        deniedPermission.add(permission);
                    }
                }
                if (deniedPermission.isEmpty()) {
                    if (mListener != null) {
                        mListener.onGranted();
                    }
                } else {
                    if (mListener != null) {
                        mListener.onDenied(deniedPermission);
                    }
                }
            }
        }
    }

    /**
     * Only one pending listener is kept; a new request replaces it even if an earlier prompt is
     * still unanswered.
     */
    private PermissionListener mListener;

    /**
     * Asks only for the permissions not yet granted; when all are already held, onGranted runs at
     * once without any prompt.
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
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 1);
        } else {
            mListener.onGranted();
        }
    }

    //根据路径 查找URI
    public static Uri getImageContentUri(Context context, File imageFile) {
        // Finds a MediaStore content Uri for a file by matching its absolute path in the DATA
        // column, and on a hit builds the media Uri from the row's _ID. On a miss it inserts a new
        // row for the file if the file exists, and returns null otherwise.
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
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

    private String getImagePath(Uri uri, String selection) {
        String path = null;
        // Reads the DATA column of the first row that matches selection; the result is null when
        // the query gives no cursor or no rows.
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    private String uriToPath(Uri uri) {
        // Resolves a picked image Uri to a file path. Media documents carry ids such as
        // "image:42", so the part after the colon gives the selection _id=42. Download documents
        // use the whole id as a row in public downloads, and Long.valueOf throws
        // NumberFormatException if it is not numeric. Plain content Uris are queried directly,
        // file Uris yield their path, and anything else gives null.
        String imagePath = null;
        if (DocumentsContract.isDocumentUri(this, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                String id = docId.split(":")[1];
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                imagePath = getImagePath(contentUri, null);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            imagePath = getImagePath(uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            imagePath = uri.getPath();
        }
        return imagePath;
    }
}
