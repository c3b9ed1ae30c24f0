package com.tellaro.buddhas.pages;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.cjt2325.cameralibrary.TopBackLayout;
import com.cjt2325.cameralibrary.listener.ClickListener;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.utils.PictureUtil;

import java.io.File;

/**
 * 拍摄: takes a picture, or records a video when "status" is 1 and no picture is chosen yet
 * ("isPic" false), through the device's camera app. The file is kept in the app's folder and
 * handed back as "filePath" with "fileType" 1 (picture) or 2 (video); the caller deletes it after
 * publishing.
 */
public class CameraActivity extends BaseActivity {
    private static final int REQUEST_CAPTURE = 1;

    File outFile = null;
    int fileType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_activity);

        TopBackLayout topBackLayout = (TopBackLayout) findViewById(R.id.topBackLayout);
        topBackLayout.setIconTop(R.drawable.headbar_white_back);
        topBackLayout.topImgBoolean(false);
        topBackLayout.txt_topBoolean(true);
        topBackLayout.setTopClickListener(new ClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });

        // Pictures and a video are not posted together, so a page that already holds pictures
        // only gets another picture.
        boolean isPic = getIntent().getBooleanExtra("isPic", false);
        fileType = (getIntent().getIntExtra("status", 0) == 1 && !isPic) ? 2 : 1;
        if (savedInstanceState != null && savedInstanceState.getString("outFile") != null) {
            outFile = new File(savedInstanceState.getString("outFile"));
            return;
        }
        openCamera();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outFile != null) outState.putString("outFile", outFile.getAbsolutePath());
    }

    private void openCamera() {
        String fileName = System.currentTimeMillis() + (fileType == 2 ? ".mp4" : ".jpg");
        outFile = new File(PictureUtil.getSaveFilePath(fileType == 2 ? "video" : "image", fileName));

        Intent intent = new Intent(fileType == 2 ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        Uri outUri;
        if (Build.VERSION.SDK_INT < 24) {
            outUri = Uri.fromFile(outFile);
        } else {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            outUri = FileProvider.getUriForFile(this, "com.tellaro.buddhas.fileProvider", outFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        if (fileType == 2) {
            // The same lengths as a video picked from the album: up to 60 s for user types 10 and
            // 11, up to 15 s for everyone else.
            UserData userData = ((App) getApplication()).getUserData();
            boolean longVideo = userData != null && (userData.getUsertype() == 10 || userData.getUsertype() == 11);
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, longVideo ? 60 : 15);
        }
        try {
            startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (ActivityNotFoundException e) {
            doToast("没有可用的相机");
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) return;
        // The camera app writes into outFile; a cancelled or empty capture returns nothing.
        if (resultCode == RESULT_OK && outFile != null && outFile.exists() && outFile.length() > 0) {
            Intent intent = new Intent();
            intent.putExtra("fileType", fileType);
            intent.putExtra("filePath", outFile.getAbsolutePath());
            setResult(RESULT_OK, intent);
        } else if (outFile != null) {
            outFile.delete();
        }
        finish();
    }
}
