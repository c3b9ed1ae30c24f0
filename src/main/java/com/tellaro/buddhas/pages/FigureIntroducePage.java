/*
 * Shows one person's introduction, selected by the integer "id" intent extra, with a cover image,
 * a name and body text loaded from the server. onCreate sizes the cover and a spacer from the
 * screen width and wires the back, share, retry and scroll listeners. It then calls
 * getIntroduceData, which either shows the retry layout when offline or starts a loading animation
 * and posts the id. onIntroduceResult stops the animation, parses the name, picture url and
 * content, and then either fills the views or shows an error. Scrolling past a fifth of the screen
 * width switches the header from transparent to a solid background and reveals the title.
 */
package com.tellaro.buddhas.pages;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.MonitorScrollView;

import org.json.JSONObject;

public class FigureIntroducePage extends BaseActivity {

    MonitorScrollView monitorScrollview = null;
    ImageView coverImage = null;
    View marginView = null;
    TextView nameText = null;
    TextView contentText = null;

    LinearLayout headerLayout = null;
    TextView appTitle = null;
    TextView shareText = null;

    ImageView loadImage = null;

    LinearLayout dataLayout = null;
    TextView dataText = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    /**
     * Read from the intent in onCreate and used both in the introduce request and as the shared
     * item's id.
     */
    int id = 0;

    /**
     * Only a default; onCreate replaces it with the real screen width before any layout or scroll
     * math uses it.
     */
    int widthPixels = 1080;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.figure_introduce_page);
        RegHelper.setStatuBarPage(getApplication(), findViewById(R.id.statusBarView));

        widthPixels = getResources().getDisplayMetrics().widthPixels;

        Bundle extras = getIntent().getExtras();
        // The starting intent must carry extras; if the "id" key is absent, getInt returns 0 and
        // that is what gets requested.
        id = extras.getInt("id");

        headerLayout = (LinearLayout) findViewById(R.id.titleLayout);
        // The header starts transparent so the cover shows behind it; the scroll listener gives it
        // a background later.
        headerLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        ((ImageView) findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        appTitle = (TextView) findViewById(R.id.appTitle);
        appTitle.setText("大师简介");
        shareText = (TextView) findViewById(R.id.appRightText);
        shareText.setText("分享");
        shareText.setVisibility(View.VISIBLE);

        monitorScrollview = (MonitorScrollView) findViewById(R.id.monitorScrollview);

        coverImage = (ImageView) findViewById(R.id.coverImage);
        marginView = (View) findViewById(R.id.marginView);
        nameText = (TextView) findViewById(R.id.nameText);
        contentText = (TextView) findViewById(R.id.contentText);

        loadImage = (ImageView) findViewById(R.id.loadImage);

        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataText = (TextView) findViewById(R.id.dataText);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);

        // The cover height equals the screen width, making it square, e.g. 1080 x 1080 on a
        // 1080-pixel-wide screen.
        FrameLayout.LayoutParams coverLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, widthPixels);
        coverImage.setLayoutParams(coverLp);
        // The spacer is half the screen width, so the name and text start 540 px down on a
        // 1080-pixel screen.
        LinearLayout.LayoutParams marginLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, widthPixels * 5 / 10);
        marginView.setLayoutParams(marginLp);

        shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 获取用户信息
                UserData userData = ((App) getApplication()).getUserData();
                setShareViewShow(userData, 0, 14, id, "", 0);
            }
        });

        monitorScrollview.setOnScrollListener(new MonitorScrollView.OnScrollListener() {
            @Override
            public void onScroll(int y) {
                // The threshold is computed left to right as (widthPixels * 1) / 5 in integer
                // math, e.g. 1080 gives 216, so y = 217 shows the title and the solid header while
                // y = 216 keeps both hidden.
                appTitle.setVisibility(y > widthPixels * 1 / 5 ? View.VISIBLE : View.GONE);
                headerLayout.setBackgroundResource(y > widthPixels * 1 / 5 ? R.drawable.head_base_bg : R.drawable.item_base_transparent);
            }
        });
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getIntroduceData();
            }
        });

        getIntroduceData();
    }

    public void getIntroduceData() {
        // When offline, the retry layout is shown and no request is made; networkBttn calls this
        // method again to retry.
        boolean isNetwork = RegHelper.isNetwork(this);
        networkLayout.setVisibility(isNetwork ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!isNetwork) {
            return;
        }
        // The loading animation only runs once start is called; onIntroduceResult stops it by
        // clearing the drawable.
        AnimationDrawable anim = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(anim);
        loadImage.setVisibility(View.VISIBLE);
        anim.start();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=Xiuxing&a=peopleContent", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int status, String error, String dataResult) {
                onIntroduceResult(status, error, dataResult);
            }

            @Override
            public void onHttpFail(int status, String error) {
                onIntroduceResult(status, error, null);
            }
        });
    }

    /**
     * Both callbacks route here, and the failure callback passes null data.
     */
    public void onIntroduceResult(int status, String error, String dataResult) {
        // An answer that arrives after the page has started finishing is dropped.
        if (isFinishing()) {
            return;
        }
        // The animation is removed before parsing so it stops on every outcome that reaches this
        // point.
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        String strName = "";
        String strPicurl = "";
        String strContent = "";
        try {
            if (status == 0) {
                // A success with empty data leaves all three strings empty and still takes the
                // success branch, so the views get empty text.
                if (!TextUtils.isEmpty(dataResult)) {
                    JSONObject jsonObj = new JSONObject(dataResult);
                    RegHelper.getJSONInt(jsonObj, "id");
                    strName = RegHelper.getJSONString(jsonObj, "name");
                    strPicurl = RegHelper.getJSONString(jsonObj, "picurl");
                    strContent = RegHelper.getJSONString(jsonObj, "content");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any parsing failure turns the result into status -1 so the error branch runs, with a
            // local message chosen by whether any data arrived.
            status = -1;
            error = getResources().getString(dataResult == null ? R.string.network_exception : R.string.json_exception);
        }

        if (status == 0) {
            // DiskCacheStrategy.RESOURCE keeps only the decoded and transformed image on disk, not
            // the original download.
            Glide.with(this).load(strPicurl).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(coverImage);
            nameText.setText(strName);
            contentText.setText(strContent);
            // The title is only visible after scrolling past the threshold, so it shows this
            // name-based text from then on.
            appTitle.setText(strName + "简介");
        } else {
            // Status 2 clears the stored user without opening the login page, and the message is
            // still shown.
            if (status == 2) {
                ((App) getApplication()).setUserData(null);
            }
            doToast(error);
        }
    }
}
