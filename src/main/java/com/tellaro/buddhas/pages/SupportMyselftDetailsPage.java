/*
 * Shows the details of one record whose id arrives as the int extra "support_id", and lets the
 * user share it, open its linked page or play its video. onCreate binds the views and click
 * handlers, then calls getDetailData. That method checks the network, starts a loading animation
 * and posts the id. Both success and failure pass into onDetailResult, which fills the views or
 * reports the error. The fields linkurl, videourl and cover_url stay empty until a successful
 * result fills them, and the click handlers read them. A successful login started from an error
 * response triggers a reload through onActivityResult.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;

import org.json.JSONObject;

public class SupportMyselftDetailsPage extends BaseActivity {
    /**
     * Request code for the login page. onActivityResult reloads only when a result comes back
     * under this code.
     */
    private static final int REQUEST_LOGIN = 1;

    TextView shareText = null;
    TextView nameText = null;
    TextView tableText = null;
    TextView amountText = null;
    TextView daysText = null;
    TextView qiyanText = null;
    ImageView templeImage = null;
    TextView templeText = null;
    TextView areaText = null;
    TextView contentText = null;
    TextView backText = null;

    FrameLayout videoFrame = null;
    View linBackVideo = null;
    View linBackWarn = null;
    ImageView videoImage = null;
    TextView msgText = null;
    Button commitBttn = null;
    ImageView loadImage = null;

    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    /**
     * Starts as the id from the intent and is replaced by the server's "id" after a successful
     * load. The table, share and reload actions all use whichever value is current.
     */
    int support_id = 0;
    /**
     * These three strings stay empty until onDetailResult parses them. A tap that arrives before
     * then sees empty values.
     */
    String linkurl = "";
    String videourl = "";
    String cover_url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support_myself_details_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        // The launching intent must carry extras, because getExtras() is dereferenced directly. If
        // the key is absent, getInt falls back to 0.
        support_id = getIntent().getExtras().getInt("support_id");

        ((ImageView)findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {finish();}
        });
        ((TextView)findViewById(R.id.appTitle)).setText("供养详情");

        shareText = (TextView)findViewById(R.id.appRightText);
        shareText.setText("分享");
        shareText.setVisibility(View.VISIBLE);

        nameText = (TextView)findViewById(R.id.nameText);
        tableText = (TextView)findViewById(R.id.tableText);
        amountText = (TextView)findViewById(R.id.amountText);
        daysText = (TextView)findViewById(R.id.daysText);
        qiyanText = (TextView)findViewById(R.id.qiyanText);
        templeImage = (ImageView)findViewById(R.id.templeImage);
        templeText = (TextView)findViewById(R.id.templeText);
        areaText = (TextView)findViewById(R.id.areaText);
        contentText = (TextView)findViewById(R.id.contentText);
        backText = (TextView)findViewById(R.id.backText);

        videoFrame = (FrameLayout)findViewById(R.id.videoFrame);
        linBackVideo = findViewById(R.id.linBackVideo);
        linBackWarn = findViewById(R.id.linBackWarn);
        videoImage = (ImageView)findViewById(R.id.videoImage);
        msgText = (TextView)findViewById(R.id.msgText);
        commitBttn = (Button)findViewById(R.id.commitBttn);
        loadImage = (ImageView) findViewById(R.id.loadImage);

        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataText = (TextView)findViewById(R.id.dataText);
        networkLayout = (LinearLayout)findViewById(R.id.networkLayout);
        networkBttn = (TextView)findViewById(R.id.networkBttn);

        // The commit button only closes the page. onDetailResult makes it visible only after a
        // successful load.
        commitBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {finish();}
        });

        // Opens the linked page in WebViewPage using the current linkurl. Before the details load,
        // that URL is still the empty string.
        tableText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SupportMyselftDetailsPage.this, WebViewPage.class);
                intent.putExtra("id", support_id);
                intent.putExtra("title", "表法");
                intent.putExtra("url", linkurl);
                startActivity(intent);
            }
        });
        shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing uses the user data held by the App instance at tap time, together with
                // the current support_id.
                UserData data = ((App)getApplication()).getUserData();
                setShareViewShow(data, 0, 22, support_id, "", 0);

            }
        });

        videoFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap does nothing until a non-empty video URL has been parsed. This keeps
                // BannerVideoPage from opening with no source.
                if (videourl == null || videourl.isEmpty()) return;

                Intent intent = new Intent(SupportMyselftDetailsPage.this, BannerVideoPage.class);
                intent.putExtra("video_url", videourl);
                intent.putExtra("video_cover_url", cover_url);
                startActivity(intent);
            }
        });

        // The retry control inside the offline layout simply runs the whole load again.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDetailData();
            }
        });

        getDetailData();
    }

    /**
     * Loads the record for support_id and hands every outcome to onDetailResult. When the device
     * is offline, it only shows the network layout and returns before starting the animation or
     * the request.
     */
    private void getDetailData() {
        boolean isnetwork = RegHelper.isNetwork(SupportMyselftDetailsPage.this);
        // The offline layout is shown exactly when isNetwork is false, so a successful retry hides
        // it again.
        networkLayout.setVisibility(isnetwork ? View.GONE : View.VISIBLE);
        if (!isnetwork) return;

        // onDetailResult stops this animation by clearing the image drawable and hiding the view.
        // Every request path reaches that method.
        AnimationDrawable anim = (AnimationDrawable)getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(anim);
        loadImage.setVisibility(View.VISIBLE);
        anim.start();

        JSONObject jhttp = new JSONObject();

        try {
            jhttp.put("id", support_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both callbacks funnel into one handler. A failure passes null content, which lets the
        // error branch tell a network failure from bad JSON.
        HttpRequest.getInstance().executePost(true, "/api.php?c=Faxian&a=myGongyangDetail", jhttp, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(final int code, final String msg, final String content) {
                onDetailResult(code, msg, content);
            }

            @Override
            public void onHttpFail(final int code, final String msg) {
                onDetailResult(code, msg, null);
            }
        });
    }

    /**
     * Parses and displays one response; a code of 0 means success. Any other code keeps the
     * caller's message and skips parsing, so the locals keep their empty or zero defaults.
     */
    public void onDetailResult(final int code, final String msg, final String cont) {
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        String name = "";
        String days = "";
        String qiyan = "";
        String area = "";
        String content = "";

        String temple = "";
        String back = "";
        int status = 0;
        int amount = 0;
        int is_huixiang = 0;

        // result and errmsg begin as the server's values. Only a parse failure overrides them.
        int result = code;
        String errmsg = msg;
        if (code == 0) {
            try {
                // When cont is null, construction throws. The catch below then picks the network
                // message instead of the JSON message.
                JSONObject object = new JSONObject(cont);
                // The server's id overwrites the id from the intent, so later share and table taps
                // use the returned id.
                support_id = RegHelper.getJSONInt(object, "id");
                int temple_id = RegHelper.getJSONInt(object, "temple_id");
                int gongpin_id = RegHelper.getJSONInt(object, "gongpin_id");
                amount = RegHelper.getJSONInt(object, "price");
                name = RegHelper.getJSONString(object, "title");
                days = RegHelper.getJSONString(object, "danwei");
                qiyan = RegHelper.getJSONString(object, "qiyan");
                String realname = RegHelper.getJSONString(object, "realname");
                status = RegHelper.getJSONInt(object, "status");
                is_huixiang = RegHelper.getJSONInt(object, "is_huixiang");
                String addtime = RegHelper.getJSONString(object, "addtime");

                // These assignments write shared fields directly, so a parse failure partway
                // leaves the fields already set updated.
                videourl = RegHelper.getJSONString(object, "videourl");
                temple = RegHelper.getJSONString(object, "name");
                cover_url = RegHelper.getJSONString(object, "cover_url");
                String province = RegHelper.getJSONString(object, "province");
                String city = RegHelper.getJSONString(object, "city");
                String district = RegHelper.getJSONString(object, "district");
                area = RegHelper.getJSONString(object, "address");
                linkurl = RegHelper.getJSONString(object, "linkurl");
                content = RegHelper.getJSONString(object, "shuoming");
                back = RegHelper.getJSONString(object, "status_format");
            } catch (Exception e) {
                e.printStackTrace();
                // Forcing result to -1 sends a malformed reply down the error branch even though
                // code was 0. For example, cont "abc" gives the JSON exception message, while cont
                // null gives the network exception message.
                result = -1;
                errmsg = getResources().getString(cont == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (result == 0) {
            nameText.setText(name);
            // The price is shown with a fixed suffix, so a price of 100 displays as "100福币".
            amountText.setText(amount + "福币");
            daysText.setText(days);
            qiyanText.setText(qiyan);

            // The cover image goes into the temple image view, with a default drawable used when
            // no image is available.
            TCUtils.showSquarepicWithUrl(SupportMyselftDetailsPage.this, templeImage, cover_url, R.drawable.image_default_audio);
            templeText.setText(temple);
            areaText.setText(area);

            msgText.setText(content);
            backText.setText(back);

            // Status 2 hides the back text and shows the video frame; any other status does the
            // reverse.
            backText.setVisibility(status == 2 ? View.GONE : View.VISIBLE);

            videoFrame.setVisibility(status == 2 ? View.VISIBLE : View.GONE);
            // linBackVideo is hidden only when status is 2 and there is no video. For example,
            // status 2 with an empty videourl hides it, while status 1 shows it whatever the URL
            // is.
            linBackVideo.setVisibility(status != 2 || !TextUtils.isEmpty(videourl) ? View.VISIBLE : View.GONE);
            // The warning row appears for any non-zero is_huixiang value.
            linBackWarn.setVisibility(is_huixiang == 0 ? View.GONE : View.VISIBLE);

            commitBttn.setVisibility(View.VISIBLE);

            // A thumbnail is built only when a video URL exists, sized to the image view's layout
            // params. Fetching it blocks, so it runs off the UI thread and is shown with
            // runOnUiThread.
            if (videourl != null && !videourl.isEmpty()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The size comes from layout params rather than the measured view. This is
                        // read on the worker thread.
                        final Bitmap thumbnail = AppUtils.createVideoThumbnail(videourl, videoImage.getLayoutParams().width, videoImage.getLayoutParams().height);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                videoImage.setImageBitmap(thumbnail);
                            }
                        });
                    }
                }).start();
            }
        } else {
            // This tests the original code, not result. A parse failure therefore never triggers
            // login, and code 2 can only come from the server. The stored user is cleared before
            // the login page opens, and the toast still shows.
            if (code == 2) {
                ((App)getApplication()).setUserData(null);
                startActivityForResult(new Intent(SupportMyselftDetailsPage.this, LoginPage.class), REQUEST_LOGIN);
            }
            doToast(errmsg);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A reload happens only when the login page returns RESULT_OK with a true "login" extra.
        // Cancelling login leaves the page unloaded.
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra("login", false)) {
            getDetailData();
        }
    }
}
