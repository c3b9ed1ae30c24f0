/*
 * Lets the user redraw one scripture character on a signature pad and submit it in place of the
 * current one. A tap on modifyText saves the drawing to a file and queues it in uploadimage.
 * uploadImageData then fetches a COS signature, onUpdateResult hands it to cosHelper, and
 * onCosUploadResult sends the uploaded URL to setScriptData. onFeedResult closes the page with
 * RESULT_OK on success. The loadDialog stays open across this chain until a failure branch or the
 * final result dismisses it.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cjt2325.cameralibrary.util.FileUtil;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tencent.logic.COSUploadHelper;
import com.tellaro.buddhas.tools.UploadImageObject;
import com.tellaro.buddhas.utils.PictureUtil;
import com.tellaro.buddhas.utils.RegHelper;
import com.github.gcacace.signaturepad.views.SignaturePad;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

//修经-抄经-修改领域
public class RepairScriptingModifyPage extends BaseActivity implements COSUploadHelper.OnCosUploadListener {

    /**
     * Read from intent extras in onCreate (pid and rid default to -1, rtype to 0) and sent back
     * unchanged in setScriptData, where rtype goes under the key "bookid".
     */
    int               pid             ;
    int               rid             ;
    int               rtype           ;
    /**
     * w_key and w_name identify the character being rewritten; w_name is shown above the pad and
     * both are posted with the new image URL.
     */
    int               w_key           ;
    String            w_name          ;

    LinearLayout      dataLayout      = null;
    ImageView         dataImage       = null;
    TextView          dataText        = null;

    LinearLayout      networkLayout   = null;
    TextView          networkBttn     = null;

    SignaturePad      signature_pad   = null;

    LoadingDialog     loadDialog      = null;

    /**
     * Built with this activity as its listener, so upload results arrive in onCosUploadResult.
     */
    COSUploadHelper   cosHelper       = null;
    /**
     * Pending local image files to upload; the modify click clears it first, so it holds at most
     * one entry.
     */
    List<UploadImageObject> uploadimage = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repair_scripting_modify_page);

        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        // One dialog is shared by every network step and is shown and dismissed across several
        // methods.
        loadDialog = new LoadingDialog(this);
        loadDialog.setTransBackground();

        DisplayMetrics dm = getResources().getDisplayMetrics();

        pid             = getIntent().getIntExtra("pid", -1);
        rid             = getIntent().getIntExtra("rid", -1);
        rtype           = getIntent().getIntExtra("rtype", 0);

        w_key           = getIntent().getIntExtra("w_key", -1);
        w_key           = getIntent().getIntExtra("w_key", -1);
        w_name          = getIntent().getStringExtra("w_name");

        // URL of the character's current image, shown in wordsImage only; the URL that gets saved
        // is the new upload's.
        String w_url    = getIntent().getStringExtra("w_url");

        //顶部返回
        ImageView appBack = (ImageView)findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //设置标题
        TextView appTitle = (TextView)findViewById(R.id.appTitle);
        appTitle.setText("修改");

        FrameLayout wordsFrame = (FrameLayout) findViewById(R.id.wordsFrame);
        // Square frame whose side is 710/750 of the screen width with integer division, e.g. 1080
        // px gives 1080*710/750 = 1022 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dm.widthPixels * 710 / 750, dm.widthPixels * 710 / 750);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        wordsFrame.setLayoutParams(params);

        TextView rewriteText        = (TextView)findViewById(R.id.rewriteText);
        TextView modifyText         = (TextView)findViewById(R.id.modifyText);

        TextView txtItemFont        = (TextView)findViewById(R.id.txtItemFont);
        ImageView wordsImage        = (ImageView)findViewById(R.id.wordsImage);

        txtItemFont.setText(w_name);
        TCUtils.showSquarepicWithUrl(this, wordsImage, w_url, R.color.transparent);

        signature_pad = (SignaturePad) findViewById(R.id.signature_pad);

        //界面层
        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataImage  = (ImageView) findViewById(R.id.dataImage);
        dataText   = (TextView) findViewById(R.id.dataText);

        //网络层
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn   = (TextView) findViewById(R.id.networkBttn);

        modifyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty pad starts no upload and only shows a toast asking the user to write
                // the text.
                if (!signature_pad.isEmpty()) {
                    UploadImageObject object = new UploadImageObject();
                    object.setPathType(6);
                    // The pad's transparent bitmap is compressed at quality 100 into a file; its
                    // path is later matched against the path COS reports back.
                    object.setImagePath(PictureUtil.compressBitmap(RepairScriptingModifyPage.this, signature_pad.getTransparentSignatureBitmap(), 100));
                    // Each submit replaces any earlier entry, and onCosUploadResult removes it again
                    // once its upload succeeds.
                    uploadimage.clear();
                    uploadimage.add(object);
                    uploadImageData();
                } else {
                    doToast("请书写经文");
                }
            }
        });

        rewriteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (signature_pad != null) {
                    // Clears only the drawing; no request is made.
                    signature_pad.clear();
                }
            }
        });

        cosHelper = new COSUploadHelper(this, this);
        // Created after the listeners are attached, which works because clicks cannot be handled
        // before onCreate returns.
        uploadimage = new ArrayList<>();
    }

    //获取COS签名,用于上传书写的经文图片
    public void uploadImageData() {
        // Shown here and left open until a later step dismisses it on failure or on the final
        // result.
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        JSONObject json = new JSONObject();
        try {
            json.put("Action", "GetCOSSign");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both callbacks go to onUpdateResult; a failure passes null data.
        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=server&la=GetCOSSign", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int error, String msg, String data) {

                onUpdateResult(error, msg, data);
            }

            @Override
            public void onHttpFail(int error, String msg) {

                onUpdateResult(error, msg, null);
            }
        });
    }

    //拿到签名后上传图片到COS
    public void onUpdateResult(int error, String msg, String data) {
        String accCosSign = "";

        if (error == 0) {
            try {
                if (!TextUtils.isEmpty(data)) {
                    JSONObject resJson = new JSONObject(data);
                    accCosSign = resJson.getString("sign");
                }
            } catch (Exception e) {
                e.printStackTrace();

                // A parse failure becomes error -1, with the network message when data is null and
                // the JSON message otherwise, so it falls through to the dismiss-and-toast branch.
                error = -1;
                msg   = getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (error == 0) {
            App application = (App) getApplication();
            // The upload runs asynchronously with the dialog still showing; its outcome comes back
            // through onCosUploadResult.
            cosHelper.uploadImageData(application.getUserData(), uploadimage, accCosSign);
        }
        else {
            loadDialog.dismiss();
            doToast(msg);
        }
    }

    @Override
    public void onCosUploadResult(int error, final String cosurl, String locapath) {
        if (error == 0) {
            // Finds the queued entry whose local path equals locapath, starts the save with the
            // COS URL, then drops the entry and deletes its local file.
            for (int i=0;i<uploadimage.size();i++) {
                UploadImageObject object = uploadimage.get(i);
                if (object.getImagePath().equals(locapath)) {
                    setScriptData(cosurl);
                    // Removing inside the index loop is followed at once by return, so the loop
                    // never continues over the shifted list.
                    uploadimage.remove(object);
                    FileUtil.deleteFile(object.getImagePath());
                    return ;
                }
            }
        } else {
            // A failed upload ends the chain here with the generic network message.
            loadDialog.dismiss();
            doToast(R.string.network_exception);
        }
    }

    //添加记录
    public void setScriptData(String w_url) {
        // Without a network the save is not attempted; the dialog still open from the upload is
        // dismissed.
        if (!RegHelper.isNetwork(this)) {
            loadDialog.dismiss();
            doToast(R.string.no_network);
            return;
        }
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        JSONObject json = new JSONObject();
        UserData userData = ((App)getApplication()).getUserData();
        try {
            // When no user is stored, empty strings are sent for userid and token.
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("token", userData == null ? "" : userData.getToken());

            json.put("pid",   pid);
            json.put("bookid",   rtype);
            json.put("rid",   rid);

            json.put("w_key",    w_key);
            json.put("w_name", w_name);
            json.put("w_url", w_url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both callbacks go to onFeedResult; a failure passes null data.
        HttpRequest.getInstance().executePost(false, "/api.php?c=Xiu&a=chaoJingSave", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int error, String msg, String data) {

                onFeedResult(error, msg, data);
            }

            @Override
            public void onHttpFail(int error, String msg) {

                onFeedResult(error, msg, null);
            }
        });
    }

    public void onFeedResult(int error, String msg, String data) {
        // Dismissed first, because every outcome below ends the submit chain.
        loadDialog.dismiss();

        if (error == 0) {
            try {
                if (!TextUtils.isEmpty(data)) {
                    // Malformed response text throws here and turns a server success into error
                    // -1. The fields read below are not kept.
                    JSONObject resJson = new JSONObject(data);

                    RegHelper.getJSONInt(resJson,    "xid");
                    RegHelper.getJSONInt(resJson,    "uid");
                    RegHelper.getJSONString(resJson, "content");
                    RegHelper.getJSONString(resJson, "addtime");
                }
            } catch (Exception e) {
                e.printStackTrace();

                error = -1;
                msg   = getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (error == 0) {

            // The pad is cleared before the page closes.
            if (signature_pad != null) {
                signature_pad.clear();
            }

            // Tells the activity that started this page that the character was saved.
            setResult(Activity.RESULT_OK);
            finish();
        }
        else {
            // Error 2 clears the stored user data and opens LoginPage; this page stays open and
            // still shows the server message.
            if (error == 2) {
                App application = (App) getApplication();
                application.setUserData(null);

                startActivity(new Intent(this, LoginPage.class));
            }

            doToast(msg);
        }
    }
}
