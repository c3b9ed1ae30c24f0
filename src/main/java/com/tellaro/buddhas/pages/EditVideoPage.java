/*
 * Edits a recorded video in two network steps. Picking a cover opens the album; its result fills
 * uploadimage, uploadCover asks the server for a COS signature, onSignResult passes that signature
 * to COSUploadHelper, and onCosUploadResult stores the uploaded URL in frontcover and redraws the
 * cover. Saving posts file_id with the edited title and whatever frontcover holds at that moment,
 * and onSaveResult hands them back to the caller on success. The loading dialog is shown at the
 * start of each step and dismissed in that step's result handler. The video player is paused and
 * released along with the activity.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.tellaro.buddhas.utils.RegHelper;
import com.zallemex.videoplayer.JCVideoPlayer;
import com.zallemex.videoplayer.JCVideoPlayerStandard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 编辑录屏: changes the title and the cover of one of the anchor's recorded videos ("file_id"),
 * shown with its "playUrl" in a player. A new cover is picked from the album and uploaded to COS;
 * saving sends both to the server and hands them back to the video list as "video", "fileid",
 * "title" and "frontcover".
 */
public class EditVideoPage extends BaseActivity implements COSUploadHelper.OnCosUploadListener {
    private static final int REQUEST_COVER = 1;

    JCVideoPlayerStandard videoplayerStandard = null;
    ImageView coverImage = null;
    EditText titleEdit = null;
    LoadingDialog loadDialog = null;
    COSUploadHelper cosHelper = null;
    /**
     * Holds at most one image, cleared and refilled on each pick and read by the COS upload.
     */
    List<UploadImageObject> uploadimage = new ArrayList<>();

    String file_id = "";
    /**
     * Starts as the intent's cover URL and is replaced only by a successful upload, so saving
     * without a new cover sends the old one again.
     */
    String frontcover = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_video_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        loadDialog = new LoadingDialog(this);
        cosHelper = new COSUploadHelper(this, this);

        file_id = getIntent().getStringExtra("file_id");
        String title = getIntent().getStringExtra("title");
        frontcover = getIntent().getStringExtra("frontcover");
        String playUrl = getIntent().getStringExtra("playUrl");

        findViewById(R.id.appBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.appTitle)).setText("编辑视频");
        TextView rightText = (TextView) findViewById(R.id.appRightText);
        rightText.setText("保存");
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is closed before the check so the toast is not hidden behind it.
                hideInputMethod();
                String newTitle = titleEdit.getText().toString().trim();
                if (TextUtils.isEmpty(newTitle)) {
                    doToast("请输入标题");
                    return;
                }
                // frontcover is read at click time, so a cover upload that finished before the
                // click is included.
                setVideoData(newTitle, frontcover);
            }
        });

        videoplayerStandard = (JCVideoPlayerStandard) findViewById(R.id.videoplayerStandard);
        videoplayerStandard.setUp(playUrl, 0, title);
        TCUtils.showSquarepicWithUrl(this, videoplayerStandard.thumbImageView, frontcover, R.drawable.tencent_video_base_picture);

        coverImage = (ImageView) findViewById(R.id.coverImage);
        TCUtils.showSquarepicWithUrl(this, coverImage, frontcover, R.drawable.tencent_video_base_picture);
        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditVideoPage.this, PhoneImagePage.class);
                // Asks the picker for one picture only, which onActivityResult reads back.
                intent.putExtra("maxSize", 1);
                intent.putExtra("maxSingle", true);
                intent.putExtra("isPic", true);
                startActivityForResult(intent, REQUEST_COVER);
            }
        });

        titleEdit = (EditText) findViewById(R.id.titleEdit);
        titleEdit.setText(title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // In single mode the picker returns one path as a String.
        if (requestCode == REQUEST_COVER && resultCode == RESULT_OK && data != null
                && !TextUtils.isEmpty(data.getStringExtra("imagelist"))) {
            uploadimage.clear();
            UploadImageObject image = new UploadImageObject();
            image.setImagePath(data.getStringExtra("imagelist"));
            image.setPathType(1);
            uploadimage.add(image);
            // The upload starts right after the pick, but the server's video record learns of the
            // new cover only when 保存 is pressed.
            uploadCover();
        }
    }

    //上传封面: the COS signature first, then the file
    private void uploadCover() {
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.setLoadingMsg("上传中...");
        loadDialog.show();
        JSONObject object = new JSONObject();
        try {
            object.put("Action", "GetCOSSign");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The signature request carries only the Action field and no user data.
        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=server&la=GetCOSSign", object, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String data) {
                onSignResult(code, msg, data);
            }

            @Override
            public void onHttpFail(int code, String msg) {
                onSignResult(code, msg, null);
            }
        });
    }

    /**
     * Expects a reply of the form {"sign": text}; a parse failure becomes code -1 with the network
     * message for a null reply and the JSON message otherwise.
     */
    private void onSignResult(int code, String msg, String data) {
        String sign = "";
        if (code == 0) {
            try {
                sign = new JSONObject(data).getString("sign");
            } catch (Exception e) {
                e.printStackTrace();
                code = -1;
                msg = getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        if (code == 0) {
            // The loading dialog stays open through the upload; onCosUploadResult closes it.
            cosHelper.uploadImageData(((App) getApplication()).getUserData(), uploadimage, sign);
        } else {
            loadDialog.dismiss();
            doToast(msg);
        }
    }

    @Override
    public void onCosUploadResult(int errCode, String accessUrl, String path) {
        loadDialog.dismiss();
        if (errCode == 0) {
            // Only the preview changes here; the new URL reaches the server with the next save.
            frontcover = accessUrl;
            TCUtils.showSquarepicWithUrl(this, coverImage, frontcover, R.drawable.tencent_video_base_picture);
        } else {
            // On failure the second argument is shown as the message.
            doToast(accessUrl);
        }
    }

    //保存标题和封面
    private void setVideoData(final String title, final String cover) {
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.setLoadingMsg("保存中...");
        loadDialog.show();
        JSONObject params = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            params.put("userid", userData == null ? "" : userData.getUserid());
            params.put("token", userData == null ? "" : userData.getToken());
            params.put("fileid", file_id);
            params.put("title", title);
            params.put("frontcover", cover);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=tapeModify", params, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String msg, String data) {
                // Both callbacks pass on the title and cover that were sent, not anything from the
                // server's data.
                onSaveResult(code, msg, title, cover);
            }

            @Override
            public void onHttpFail(int code, String msg) {
                onSaveResult(code, msg, title, cover);
            }
        });
    }

    private void onSaveResult(int code, String msg, String title, String cover) {
        loadDialog.dismiss();
        // The server's message is shown on success and failure alike.
        doToast(msg);
        if (code == 0) {
            Intent intent = new Intent();
            // The caller receives the flag video together with the file id, title and cover that
            // were saved.
            intent.putExtra("video", true);
            intent.putExtra("fileid", file_id);
            intent.putExtra("title", title);
            intent.putExtra("frontcover", cover);
            setResult(RESULT_OK, intent);
            finish();
        } else if (code == 2) {
            ((App) getApplication()).setUserData(null);
            startActivity(new Intent(this, LoginPage.class));
        }
    }

    @Override
    public void onBackPressed() {
        // JCVideoPlayer gets the back press first and reports whether it used it; only otherwise
        // does the page close.
        if (JCVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops while the page is not in front.
        videoplayerStandard.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player when the page goes away.
        videoplayerStandard.onDestroy();
    }
}
