/*
 * Shows a completion dedication card for the practice record named by the intent extras rid and
 * htype, with data fetched from the server, and lets the user share a rendered image of it.
 * onCreate wires the views and calls getBackImageData, which posts userid, token and rid and sends
 * both success and failure through onImageResult to fill the card or show the error layout.
 * Sharing runs from the share button to the storage permission, the share dialog and
 * onItemShareListener, which renders a bitmap and calls getShareInfo with isSuccess 0.
 * onShareResult then opens the share action, and its listener reports back by calling getShareInfo
 * again with isSuccess 1.
 */
package com.tellaro.buddhas.pages;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.SharePageDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.DensityUtil;
import com.tellaro.buddhas.utils.PictureUtil;
import com.tellaro.buddhas.utils.RegHelper;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.List;

import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class RepairBackImagePage extends BaseActivity implements SharePageDialog.OnItemPageShareListener, EasyPermissions.PermissionCallbacks {
    /*
       奉供回向二维码显示
       rid:修供id,htype:修供类型 （2抄经 3打坐）
       backWords：回向文
         */
    //滚动界面
    ScrollView scrollView = null;
    //封面图片
    ImageView coverImage = null;
    //标题
    TextView titleText = null;
    //副标题
    TextView msgText = null;
    //回向文
    TextView contentText = null;
    //用户头像
    ImageView statuImage = null;
    //用户昵称
    TextView nameText = null;
    //生成日期
    TextView timeText = null;
    //二维码视图
    View vBottomCode = null;
    //加载动画图片
    ImageView loadImage = null;
    //数据加载布局
    LinearLayout dataLayout = null;
    //加载状态图片
    ImageView dataImage = null;
    //数据提示
    TextView dataText = null;
    //网络提示布局
    LinearLayout networkLayout = null;
    //重新加载按钮
    TextView networkBttn = null;
    //加载动画
    LoadingDialog loadDialog = null;

    /**
     * Request code for the login screen started by onImageResult; onActivityResult matches it to
     * reload the card after a successful login.
     */
    private static final int REQUEST_LOGIN = 1;

    //修供ID
    int rid = 0;
    //修供类型
    int htype = 0;
    //回向文
    String backWords = "";
    /**
     * Application instance used by onImageResult to clear the user and by getShareInfo to read it;
     * getBackImageData reads the user through its own local of the same name.
     */
    App appDefault = null;
    /**
     * Created on the first share once storage permission is held, then reused for later shares on
     * this page.
     */
    SharePageDialog sharePageDialog = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repair_back_image_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        appDefault = (App) getApplication();
        loadDialog = new LoadingDialog(this);

        // rid and htype default to 0 when the extras are absent; backWords can be null, which
        // onImageResult handles through TextUtils.isEmpty before choosing which text to show.
        rid = getIntent().getIntExtra("rid", 0);
        htype = getIntent().getIntExtra("htype", 0);
        backWords = getIntent().getStringExtra("backWords");

        ImageView appBackImage = (ImageView) findViewById(R.id.appBack);
        appBackImage.setVisibility(View.GONE);
        ImageView backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView appTitleText = (TextView) findViewById(R.id.appTitle);
        appTitleText.setText("");

        final TextView appRightText = (TextView) findViewById(R.id.appRightText);
        // The copy-record link is offered only for htype 2; every other type hides it.
        appRightText.setVisibility(htype == 2 ? View.VISIBLE : View.GONE);
        appRightText.setText("抄写记录");

        TextView txtBackType = (TextView) findViewById(R.id.txtBackType);
        // Type 3 and type 2 get their own labels, and any other value, including the default 0,
        // falls through to the recitation label.
        txtBackType.setText(htype == 3 ? "圆满 • 打坐" : htype == 2 ? "圆满 • 抄经" : "圆满 • 持诵");

        TextView backText = (TextView) findViewById(R.id.backText);
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        coverImage = (ImageView) findViewById(R.id.coverImage);
        titleText = (TextView) findViewById(R.id.titleText);
        msgText = (TextView) findViewById(R.id.msgText);
        contentText = (TextView) findViewById(R.id.contentText);
        statuImage = (ImageView) findViewById(R.id.statuImage);
        nameText = (TextView) findViewById(R.id.nameText);
        timeText = (TextView) findViewById(R.id.timeText);
        vBottomCode = findViewById(R.id.vBottomCode);

        Button shareBttn = (Button) findViewById(R.id.shareBttn);
        loadImage = (ImageView) findViewById(R.id.loadImage);

        //数据按钮布局
        dataLayout = (LinearLayout)findViewById(R.id.dataLayout);
        dataImage = (ImageView)findViewById(R.id.dataImage);
        dataText = (TextView)findViewById(R.id.dataText);
        //无网络布局
        networkLayout = (LinearLayout)findViewById(R.id.networkLayout);
        networkBttn = (TextView)findViewById(R.id.networkBttn);

        shareBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scroll view becomes visible only in the success branch of onImageResult, so
                // a share before the data has loaded, or after a failed load, is refused with a
                // prompt.
                if (scrollView.getVisibility() != View.VISIBLE) {
                    doToast("数据出现异常，请重新进入...");
                    return;
                }

                //跳转至分享页面
                getStoragePermiss();
            }
        });

        appRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview page receives the same rid and a fixed comeType of 3.
                Intent intent = new Intent(RepairBackImagePage.this, RepairScriptingPreviewPage.class);
                intent.putExtra("rid", rid);
                intent.putExtra("comeType", 3);
                RepairBackImagePage.this.startActivity(intent);
            }
        });

        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBackImageData();
            }
        });

        getBackImageData();
    }

    /**
     * 获取回向二维码数据
     */
    public void getBackImageData() {
        // When RegHelper.isNetwork reports no connection, the network layout is shown and no
        // request is sent; networkBttn calls this method again to retry.
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(this)) {
            return;
        }

        //开始加载动画
        AnimationDrawable animDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(animDrawable);
        loadImage.setVisibility(View.VISIBLE);
        animDrawable.start();

        JSONObject jsonObject = new JSONObject();
        App appDefault = (App) getApplication();
        UserData userData = appDefault.getUserData();
        try {
            // With no logged-in user, empty strings are sent for userid and token rather than
            // leaving the keys out.
            jsonObject.put("userid", userData == null ? "" : userData.getUserid());
            jsonObject.put("token", userData == null ? "" : userData.getToken());
            jsonObject.put("rid", rid);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both callbacks go into onImageResult; the failure path passes a null message, so only
        // errcode and errmsg decide what is shown.
        HttpRequest.getInstance().executePost(false, "/api.php?c=Xiu&a=huixiangDetail", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errcode, String errmsg, String message) {
                onImageResult(errcode, errmsg, message);
            }

            @Override
            public void onHttpFail(int errcode, String errmsg) {
                onImageResult(errcode, errmsg, null);
            }
        });
    }

    /**
     * Stops the loading animation, parses the detail JSON when errcode is 0, and then shows either
     * the filled card or the error layout. A parse exception turns the result into errcode -1, so
     * it takes the error branch.
     */
    public void onImageResult(int errcode, String errmsg, String message) {
        //停止加载动画
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        //解析json数据

        String title1 = "";
        String title2 = "";
        String backWords = "";
        String picurl = "";
        String bgImgUrl = "";
        String nickName = "";
        String timeString = "";
        // A success code with an empty message skips parsing and still shows the card, with every
        // text left blank and the default cover image.
        if (errcode == 0) {
            try {
                if (!TextUtils.isEmpty(message)) {
                    JSONObject jsonObject = new JSONObject(message);
                    title1 = RegHelper.getJSONString(jsonObject, "title1");
                    title2 = RegHelper.getJSONString(jsonObject, "title2");
                    backWords = RegHelper.getJSONString(jsonObject, "content");
                    picurl = RegHelper.getJSONString(jsonObject, "picurl");
                    bgImgUrl = RegHelper.getJSONString(jsonObject, "backgroudimg");
                    nickName = RegHelper.getJSONString(jsonObject, "nickname");
                    timeString = RegHelper.getJSONString(jsonObject, "timestring");
                }
            } catch (Exception e) {
                e.printStackTrace();
                errcode = -1;
                // The error text uses the network message when message is null and the JSON
                // message otherwise.
                errmsg = getResources().getString(message == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (errcode == 0) {
            scrollView.setVisibility(View.VISIBLE);
            vBottomCode.setVisibility(View.VISIBLE);
            dataLayout.setVisibility(View.GONE);

            // The cover is the screen width less 50dp, at a 564:250 ratio; for example, a 1080px
            // screen at density 3 gives 1080 − 150 = 930px wide and 930 × 250 / 564 = 412px high
            // after integer division.
            int width = getResources().getDisplayMetrics().widthPixels;
            int sideMargin50 = DensityUtil.dp2px(this, 50);
            width = width - sideMargin50;
            coverImage.getLayoutParams().width = width;
            coverImage.getLayoutParams().height = width * 250 / 564;
            if (!TextUtils.isEmpty(bgImgUrl)) {
                TCUtils.showSquarepicWithUrl(this, coverImage, bgImgUrl, R.color.transparent);
            } else {
                coverImage.setImageResource(R.drawable.bg_repair_cover);
            }

            titleText.setText(title1);
            msgText.setText(title2);
            // Text passed in the intent takes priority over the server's content field, which is
            // used only when the extra is null or empty.
            contentText.setText(TextUtils.isEmpty(this.backWords) ? backWords : this.backWords);
            TCUtils.showCirclepicWithUrl(this, statuImage, picurl, R.drawable.head_photo_default);
            nameText.setText(nickName);
            timeText.setText(timeString);
        } else {
            dataLayout.setVisibility(View.VISIBLE);
            dataText.setText("数据加载出错,请重试");
            // An errcode of 2 clears the stored user and opens the login page for a result, while
            // still showing the error layout and toast.
            if (errcode == 2) {
                appDefault.setUserData(null);
                Intent intent = new Intent(this, LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }

            doToast(errmsg);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The card reloads only when login returns RESULT_OK with a non-null Intent; a cancelled
        // login leaves the error layout in place.
        if ((requestCode == REQUEST_LOGIN) && (RESULT_OK == resultCode) && (null != data)) {
            getBackImageData();
        }
    }

    /**
     * 获取转发记录返回信息
     *
     * @param isSuccess
     * @param bitmap
     * @param shareMedia
     */
    private void getShareInfo(final int isSuccess, final Bitmap bitmap, final SHARE_MEDIA shareMedia) {
        // Posts the share record to the server and passes the reply on to onShareResult. Each
        // share calls this twice: once with isSuccess 0 and the rendered bitmap, to get the share
        // title and description, and once with isSuccess 1 and a null bitmap after the share
        // completes.
        loadDialog.setLoadingMsg("分享中...");
        loadDialog.show();

        UserData userData = appDefault.getUserData();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userid", userData == null ? "" : userData.getUserid());
            // The record uses a fixed type of 26 and sends rid in liveid and htype in dynamic_id.
            jsonObject.put("type", 26);
            jsonObject.put("liveid", rid);
            jsonObject.put("dynamic_id", htype);
            jsonObject.put("is_success", isSuccess);
            jsonObject.put("shareto",  RegHelper.getShareMeidia(shareMedia));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // isSuccess, shareMedia and bitmap are final parameters, so both callbacks can pass them
        // unchanged to onShareResult.
        HttpRequest.getInstance().executePost(true, "/api.php?c=Share&a=fenxiang", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errcode, String errmsg, String message) {
                onShareResult(isSuccess, errcode, errmsg, message, shareMedia, bitmap);
            }

            @Override
            public void onHttpFail(int errcode, String errmsg) {
                onShareResult(isSuccess, errcode, errmsg, null, shareMedia, bitmap);
            }
        });
    }

    /**
     * Dismisses the sharing dialog and reads title, description, icon and weburl from a successful
     * reply, then either opens the share or shows the outcome; icon and weburl are parsed but not
     * used here.
     */
    private void onShareResult(int isSuccess, int errcode, String errmsg, String message, SHARE_MEDIA share_media, Bitmap bitmap) {
        loadDialog.dismiss();

        //解析json数据
        String title = "";
        String description = "";
        String icon = "";
        String weburl = "";
        if (errcode == 0) {
            try {
                if (!TextUtils.isEmpty(message)) {
                    JSONObject jsonObject = new JSONObject(message);
                    title = RegHelper.getJSONString(jsonObject, "title");
                    description = RegHelper.getJSONString(jsonObject, "description");
                    icon = RegHelper.getJSONString(jsonObject, "icon");
                    weburl = RegHelper.getJSONString(jsonObject, "weburl");
                }
            } catch (Exception e) {
                e.printStackTrace();
                errcode = -1;
                errmsg = getResources().getString(message == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (errcode == 0) {
            // For the report sent after a share completes, the server's errmsg is shown as the
            // result; for the first call, the rendered bitmap is wrapped as the shared image,
            // which also serves as its own thumbnail.
            if (isSuccess == 1) {
                doToast(errmsg);
            } else {
                //分享界面
                UMImage image = new UMImage(this, bitmap);
                image.setTitle(title);
                image.setThumb(image);
                image.setDescription(description);

                new ShareAction(this).withText(title)
                        .withMedia(image)
                        .setPlatform(share_media)
                        .setCallback(umShareListener)
                        .share();
            }
        } else {
            // Failed requests, including JSON parse errors turned into errcode -1, show errmsg
            // directly and do not open a share.
            Toast.makeText(this, errmsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only onResult reports back to the server; an error or a cancel shows a toast and nothing is
     * recorded.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            // The null bitmap is never used, because onShareResult with isSuccess 1 only shows a
            // toast.
            getShareInfo(1, null, share_media);
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            Toast.makeText(RepairBackImagePage.this, " 分享失败啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            Toast.makeText(RepairBackImagePage.this, " 分享取消了", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Holds the platform last chosen in the share dialog.
     */
    SHARE_MEDIA mShareMeidia = null;
    @Override
    public void onItemShareListener(SHARE_MEDIA share_media) {
        mShareMeidia = share_media;
        // The shared picture is built by PictureUtil from the scroll view together with the bottom
        // code view, so it shows the loaded card.
        Bitmap bitmap = PictureUtil.getBitmapByView(scrollView, vBottomCode);
        getShareInfo(0, bitmap, mShareMeidia);
    }


    String picturePath = "";
    public static final int RC_STORE_PERM = 1110;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing the result to EasyPermissions lets it call onPermissionsGranted or
        // onPermissionsDenied and re-run the annotated method once the permission is granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * 读取本地文件权限
     */
    @AfterPermissionGranted(RC_STORE_PERM)
    private void getStoragePermiss() {
        // The share dialog opens only when WRITE_EXTERNAL_STORAGE is already held; otherwise the
        // request is made, and a later grant re-runs this method through the annotation.
        String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (EasyPermissions.hasPermissions(this, perm)) {
            if(sharePageDialog == null){
                sharePageDialog = new SharePageDialog(this);
                sharePageDialog.setOnItemPageShareListener(this);
            }
            sharePageDialog.show();
        }else{
            EasyPermissions.requestPermissions(this, "请打开本地读取文件权限",
                    RC_STORE_PERM, perm);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A denial shows only a toast, so the share dialog is not opened.
        Toast.makeText(this,"打开本地读取文件权限失败", Toast.LENGTH_SHORT).show();
    }
}
