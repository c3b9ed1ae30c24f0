/*
 * Runs the second step of an anchor application. It reads identity and agreement data passed in
 * the launching Intent, then lets the user pick a famai entry (only when type is not 0), write an
 * introduction, take or pick a photo and tick the agreement box. On submit it checks the inputs,
 * fetches a COS upload signature from the server and uploads the cropped photo through
 * COSUploadHelper. When onCosUploadResult receives the uploaded URL, it posts every field to the
 * apply endpoint. Camera and album actions first pass through requestRuntimePermission, which
 * keeps one listener in mListener for onRequestPermissionsResult to call.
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import com.tellaro.buddhas.dialog.InheritObject;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.SelectPictureDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tencent.logic.COSUploadHelper;
import com.tellaro.buddhas.tools.GlideRoundTransformation;
import com.tellaro.buddhas.tools.UploadImageObject;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.PictureUtil;
import com.tellaro.buddhas.utils.RegHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AnchorTypeNextPage extends BaseActivity
        implements COSUploadHelper.OnCosUploadListener {
    /**
     * Three distinct request codes that onActivityResult uses to route results: 17 for the camera,
     * 18 for the album and 2 for the SetupFamaiPage picker.
     */
    public static final int REQUEST_CODE_CAMERA = 17;
    public static final int REQUEST_CODE_ALBUM = 18;
    public static final int INHERIT_ANCHOR = 2;

    FrameLayout inheritFrame = null;
    TextView inheritText = null;
    View inheritView = null;

    FrameLayout introductionFrame = null;
    EditText introductionEdit = null;
    ImageView introImage = null;

    SelectPictureDialog pictureDialog = null;
    /**
     * Set to 4 just before the picture dialog opens; startPhotoZoomA stores and shows the cropped
     * file only while this equals 4.
     */
    int imageType = 4;
    /**
     * Output target handed to the camera as EXTRA_OUTPUT; openCamera builds it as a file Uri or a
     * FileProvider Uri depending on the API level.
     */
    private Uri imageUri;
    /**
     * Cache file the camera writes the captured photo into; onDestroy deletes it.
     */
    private File cameraFile = null;

    /**
     * The cropped photo chosen for the introduction; a non-empty introPath is required before
     * submitting, and the same path is matched again in onCosUploadResult.
     */
    private File introFile = null;
    private String introPath = null;

    TextView agreeText = null;
    ImageView agreeImage = null;
    Button submitBttn = null;

    LoadingDialog loadDialog = null;

    //接受的参数
    int type=-1;
    /**
     * Overwritten in onCreate from the Intent extras; Bundle.getString returns null for a missing
     * key, so these empty defaults do not survive an absent extra.
     */
    String name="";
    String phone="";
    String cardID="";
    String anchor="";
    String bank="";
    String banknumber="";
    String fahao="";
    String xieyi="";
    String xieyi_url="";
    String zhuboxingwei="";
    String zhuboxingwei_url="";
    String idcard_img="";
    String credential_img="";
    String teaching_img="";
    String famai="";
    /**
     * Filled from the SetupFamaiPage result; inherit_array must be non-empty to submit when type
     * is 1, and inherit_array_id is what gets sent as the famai parameter.
     */
    String inherit_array="";  // 选择法脉
    String inherit_array_id=""; // 提交的参数
    //接受的参数--end

    COSUploadHelper cosHelper = null;
    /**
     * Rebuilt on every submit and handed to cosHelper; onCosUploadResult searches it for the entry
     * whose path matches the upload that finished.
     */
    List<UploadImageObject> uploadimage = null;

    List<InheritObject> datalist = null;

    /**
     * Only one pending listener is kept, so a new permission request replaces the callback of any
     * earlier one.
     */
    private PermissionListener mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.monk_anchor_next_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        datalist = new ArrayList<>();
        cosHelper = new COSUploadHelper(this, this);
        uploadimage = new ArrayList<>();

        pictureDialog = new SelectPictureDialog(this);
        loadDialog = new LoadingDialog(this);

        // getInt returns 0 for a missing key, so a launch without "type" gets the type 0 title and
        // hides the famai row.
        type = getIntent().getExtras().getInt("type");
        name = getIntent().getExtras().getString("name");
        phone = getIntent().getExtras().getString("phone");
        cardID = getIntent().getExtras().getString("cardID");
        anchor = getIntent().getExtras().getString("anchor");
        bank = getIntent().getExtras().getString("bank");
        banknumber = getIntent().getExtras().getString("banknumber");
        fahao = getIntent().getExtras().getString("fahao");
        xieyi = getIntent().getExtras().getString("xieyi");
        xieyi_url = getIntent().getExtras().getString("xieyi_url");
        zhuboxingwei = getIntent().getExtras().getString("zhuboxingwei");
        zhuboxingwei_url = getIntent().getExtras().getString("zhuboxingwei_url");
        idcard_img = getIntent().getExtras().getString("idcard_img");
        credential_img = getIntent().getExtras().getString("credential_img");
        teaching_img = getIntent().getExtras().getString("teaching_img");
        famai = getIntent().getExtras().getString("famai");

        ((ImageView) findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputMethod();
                finish();
            }
        });
        ((TextView) findViewById(R.id.appTitle)).setText((type == 0) ? "普通主播" : "僧侣主播");
        inheritFrame = findViewById(R.id.inheritFrame);
        inheritText = findViewById(R.id.inheritText);
        inheritView = findViewById(R.id.inheritView);
        introductionFrame = findViewById(R.id.introductionFrame);
        introductionEdit = findViewById(R.id.introductionEdit);

        introImage = findViewById(R.id.introImage);

        agreeImage = findViewById(R.id.agreeImage);
        agreeText = findViewById(R.id.agreeText);
        submitBttn = findViewById(R.id.submitBttn);

        // The famai row and its divider appear only when type is not 0; the famai check in the
        // submit handler applies only to type 1.
        inheritFrame.setVisibility((type == 0) ? View.GONE : View.VISIBLE);
        inheritView.setVisibility((type != 0) ? View.VISIBLE : View.GONE);
        inheritFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AnchorTypeNextPage.this, SetupFamaiPage.class);
                intent.putExtra("famai", famai);
                intent.putExtra("inheritType", 0);   //首次入驻
                startActivityForResult(intent, INHERIT_ANCHOR);
            }
        });

        // The submit handler separately rejects a trimmed introduction longer than 200 characters.
        RegHelper.filterLength(this, introductionEdit, 400, "自我介绍长度不得超过200", false, false, true, true);

        agreeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image's selected state serves as the checkbox; the submit handler reads
                // isSelected to confirm agreement.
                agreeImage.setSelected(!agreeImage.isSelected());
            }
        });

        // The span covers the whole bracketed title, so tapping any part of it opens WebViewPage
        // with xieyi_url and the bracketed title.
        final String xieyi1= "《"+xieyi+"》";
        SpannableString span1 = new SpannableString(xieyi1);
        span1.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(0xFF6F2108);
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(AnchorTypeNextPage.this, WebViewPage.class);
                intent.putExtra("title", xieyi1);
                intent.putExtra("url", xieyi_url);
                startActivity(intent);
            }
        }, 0, xieyi1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        final String xieyi2= "《"+zhuboxingwei+"》";
        // The newline and six full-width spaces move the second title onto an indented new line.
        // The span covers all of temp, padding included: for zhuboxingwei "X", temp has length 10
        // and the span runs from 0 to 10.
        String temp = "\n　　　　　　"+xieyi2;
        SpannableString span2 = new SpannableString(temp);
       span2.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(0xFF6F2108);
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(AnchorTypeNextPage.this, WebViewPage.class);
                intent.putExtra("title", xieyi2);
                intent.putExtra("url", zhuboxingwei_url);
                startActivity(intent);
            }
        }, 0, temp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The transparent highlight stops the tapped link from flashing a background, and
        // LinkMovementMethod is what lets the ClickableSpans receive taps at all.
        agreeText.setHighlightColor(0x00000000);
        agreeText.append("已阅读并同意");
        agreeText.append(span1);
        agreeText.append(span2);
        agreeText.setMovementMethod(LinkMovementMethod.getInstance());

        submitBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks run in a fixed order: famai (type 1 only), empty introduction, missing
                // photo, unticked agreement, then length over 200. The first failure shows a toast
                // and stops the submit.
                String introduce = introductionEdit.getText().toString().trim();
                if(type==1&& TextUtils.isEmpty(inherit_array)){
                    doToast("请选择法脉");
                    return;
                }
                if (introduce.equals("")) {
                    doToast("请输入自我介绍");
                    return;
                }

                if(TextUtils.isEmpty(introPath)){
                    doToast("请上传个人照片");
                    return;
                }
                if (!agreeImage.isSelected()) {
                    doToast("请阅读并同意《主播兑换协议》和《主播直播间行为规范》");
                    return;
                }
                if (introduce.length()>200) {
                    doToast("自我介绍长度不得超过200");
                    return;
                }
                // Clearing first keeps entries from an earlier failed attempt out of the upload.
                // The photo is queued under the send key "idcard_img".
                uploadimage.clear();
                if(!TextUtils.isEmpty(introPath)){
                  UploadImageObject imageObject=new UploadImageObject();
                  imageObject.setImagePath(introPath);
                  imageObject.setSendKey("idcard_img");
                  uploadimage.add(imageObject);
                }
                // With a photo present, the apply request is not sent here; it happens later in
                // onCosUploadResult, after the upload returns its URL.
                if(!TextUtils.isEmpty(introPath)){
                  uploadImageData();
                }else {
                  setApplyAnchorData(name,phone,cardID,anchor,"","",fahao,"",inherit_array_id,introduce);
                }
            }
        });

        introImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageType = 4;
                pictureDialog.show();
            }
        });

        pictureDialog.setOnPictureListener(new SelectPictureDialog.OnPictureListener() {
            @Override
            public void onCameraListener() {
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
                    public void onDenied(List<String> deniedPermissions) {
                        boolean cameraBool = false;
                        for (String denied : deniedPermissions) {
                            if (denied.equals(Manifest.permission.CAMERA))
                                cameraBool = true;
                        }
                        doToast((cameraBool) ? "无法打开摄像头，需要摄像头权限" : "请打开读写权限");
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
                    public void onDenied(List<String> deniedPermissions) {
                        doToast("请打开读写权限");
                    }
                });
            }
        });


    }

    //释放资源
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the temporary camera capture and the cropped photo so that neither remains in
        // storage after the page closes.
        if (cameraFile != null) {
            cameraFile.delete();
        }
        if (introFile != null) {
            introFile.delete();
        }
    }


    //上传图片
    public void uploadImageData(){
        // The loading dialog stays up through the whole signature and upload chain; onUpdateResult
        // or onCosUploadResult dismisses it.
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
       //获取上传签名
        JSONObject param = new JSONObject();
        try {
            param.put("Action", "GetCOSSign");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both outcomes go to onUpdateResult; a failure passes a null json body.
        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=server&la=GetCOSSign", param, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int tag, String message, String json) {
                onUpdateResult(tag,message,json);
            }

            @Override
            public void onHttpFail(int tag, String message) {
                onUpdateResult(tag,message,null);
            }
        });
    }

    public void onUpdateResult(int tag,String message,String json){
        String sign="";
        // tag 0 means the request succeeded. A body such as {"sign":"abc"} yields sign "abc". An
        // empty body with tag 0 raises no exception and continues with sign "".
        if(tag==0){
            try {
                if (!TextUtils.isEmpty(json)) {
                    JSONObject jsonObject = new JSONObject(json);
                    sign = jsonObject.getString("sign");
                }
            }catch (Exception e){
                e.printStackTrace();
                // A parse error turns the call into a failure; the message is the network text
                // when json is null and the JSON text otherwise.
                tag=-1;
                message=getResources().getString((json==null)?R.string.network_exception:R.string.json_exception);
            }
        }

        if(tag==0){
            App baseapp= (App) getApplication();
            // On success the dialog is left open, because the upload result arrives later through
            // onCosUploadResult.
            cosHelper.uploadImageData(baseapp.getUserData(),uploadimage,sign);
        }else{
            loadDialog.dismiss();
            doToast(message);
        }
    }
    @Override
    public void onCosUploadResult(int tag, String message, String path) {
        // On success, message carries the uploaded image URL and path names the local file that
        // was sent. The first matching entry gets the URL, which is then passed on as cover_img.
        // If no entry matches, only the dialog is dismissed.
        if(tag==0){
            loadDialog.dismiss();
            for(UploadImageObject object:uploadimage){
                if(object.getImagePath().equals(path)){
                    object.setImageUrl(message);
                    String introduce = introductionEdit.getText().toString().trim();
                    // bank and banknumber are sent as empty strings here, and inherit_array_id
                    // fills the famai argument.
                    setApplyAnchorData(name,phone,cardID,anchor,"","",fahao,message,inherit_array_id,introduce);
                    return;
                }
            }
        }else{
            //关闭loading
            loadDialog.dismiss();
            doToast(message);
        }

    }


    /**
     * The parameters shadow the fields of the same names. type, idcard_img, credential_img and
     * teaching_img are still read from the fields filled in onCreate.
     */
    public void setApplyAnchorData(String name, String phone, String cardID, String anchor, String bank, String banknumber,String fahao,String cover_img,String famai,String introduce){
        // Without a network connection it shows a toast and returns before the dialog is shown, so
        // no request is made.
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        JSONObject param = new JSONObject();
        App baseapp = (App) getApplication();
        UserData userData = baseapp.getUserData();
        try {
            param.put("userid", String.valueOf(userData.getUserid()));
            param.put("token", userData.getToken());
            param.put("type", String.valueOf(type));
            // fahao is sent only for type 1; any other type omits the key entirely.
            if(type==1) {
                param.put("fahao", fahao);
            }
            param.put("name", name);
            param.put("idcardnumber", cardID);
            param.put("contact_phone", phone);
            param.put("nickname", anchor);
            param.put("bank",  bank);
            param.put("banknumber",  banknumber);

            param.put("idcard_img",  idcard_img);
            param.put("credential_img",  credential_img);
            param.put("teaching_img",  teaching_img);

            param.put("cover_img",  cover_img);

            param.put("famai",  famai);
            param.put("my_introduce",  introduce);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both outcomes go to onDataResult, with a null body on failure.
        HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=applyAnchorAction", param, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int tag, String message, String json) {
                onDataResult(tag, message, json);
            }

            @Override
            public void onHttpFail(int tag, String message) {
                onDataResult(tag, message, null);
            }
        });

    }

    public void onDataResult(int tag, String message, String json) {
        // The dialog is dismissed first, whatever the outcome.
        loadDialog.dismiss();

        if (tag == 0) {

            // On success the caller receives RESULT_OK with next_anchor set to true, and the page
            // closes.
            doToast(message);
            Intent intent = new Intent();
            intent.putExtra("next_anchor", true);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // tag 2 clears the stored user data and opens LoginPage without finishing this page;
            // any other failure tag only shows its message.
            if (tag == 2) {
                App baseapp = (App) getApplication();
                baseapp.setUserData(null);
                Intent intent = new Intent(this, LoginPage.class);
                startActivity(intent);
            }
            doToast(message);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CAMERA && resultCode == RESULT_OK) {
            // The camera returns no data of its own, so the capture is read back from cameraFile;
            // album picks arrive through data instead. A null clipped file is ignored in
            // startPhotoZoomA.
            startPhotoZoomA(AppUtils.clippingPictures(this, cameraFile));
        }
        if (requestCode == REQUEST_CODE_ALBUM && resultCode == RESULT_OK) {
            startPhotoZoomA(AppUtils.clippingPictures(this, data));
        }
        if(requestCode==INHERIT_ANCHOR&&resultCode==RESULT_OK){
            // A result without a non-empty inherit_array is ignored, which keeps any earlier
            // selection in place.
            if(data!=null&&!TextUtils.isEmpty(data.getStringExtra("inherit_array"))) {
                inherit_array = data.getExtras().getString("inherit_array");
                inherit_array_id = data.getExtras().getString("inherit_array_id");
                // The label drops everything from the last comma onward, so "A,B," is shown as
                // "A,B".
                inheritText.setText(inherit_array.substring(0,inherit_array.lastIndexOf(",")));
            }
        }
    }

    private void openCamera() {
        // The timestamp gives each capture a fresh file name, so a new photo never reuses an older
        // file.
        cameraFile = PictureUtil.getCacheFile(this, "output_image" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // From API 24 on, passing a file Uri to another app throws FileUriExposedException, so a
        // FileProvider content Uri with a read grant is used instead. The authority string must
        // match the one the provider is registered under.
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
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_ALBUM);
    }

    private void startPhotoZoomA(File clipFile) {
        // A null file means clipping produced no usable image, so the current photo is left
        // unchanged.
        if (clipFile == null) return;
        try {
            if (imageType == 4) {
                introFile = clipFile;
                introPath = clipFile.getAbsolutePath();
                // Shows the photo with all corners rounded by 30, using the placeholder drawable
                // until it loads.
                TCUtils.showTopCirclepicWithUrl(this, introImage, introPath, R.drawable.buddha_apply_idcard_image, 30, GlideRoundTransformation.CornerType.ALL);
            }
        } catch (ActivityNotFoundException anfe) {
            String errorMessage = "Your device doesn't support the crop action!";
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches the one requestRuntimePermission uses. If grantResults is empty,
        // as when a request is interrupted, neither callback fires.
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                List<String> deniedPermissions = new ArrayList<>();
                // permissions[i] pairs with grantResults[i]. For example, camera granted but
                // storage refused gives onDenied a list holding only the storage permissions.
                for (int i = 0; i < grantResults.length; i++) {
                    int grantResult = grantResults[i];
                    String permission = permissions[i];
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        deniedPermissions.add(permission);
                    }
                }
                if (deniedPermissions.isEmpty()) {
                    if (mListener != null) mListener.onGranted();
                } else {
                    if (mListener != null) mListener.onDenied(deniedPermissions);
                }
            }
        }
    }

    public void requestRuntimePermission(String[] permissions, PermissionListener listener) {
        mListener = listener;
        List<String> permissionList = new ArrayList<>();
        // Only permissions not yet granted are requested. When all of them are already held,
        // onGranted runs at once, with no system dialog.
        for (String permission : permissions) {
            int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        if (!permissionList.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 1);
        } else {
            mListener.onGranted();
        }
    }


    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        // Looks up the MediaStore row whose DATA column equals the file's absolute path.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) cursor.close();
            // With no existing row, a new one is inserted for the path if the file exists;
            // otherwise the method returns null.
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
        String imagePath = null;
        // Returns the DATA column of the first row, or null when the query returns no cursor or no
        // rows.
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return imagePath;
    }

    private String uriToPath(Uri uri) {
        String imagePath = null;
        // Document Uris are resolved by provider. A media document with id "image:42" is split at
        // the colon and looked up by _ID=42. A downloads document id is parsed as a long and
        // appended to the public_downloads Uri.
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
