/*
 * Shows one scripture text identified by the jingwen_id extra, with its author, time and collect
 * state, and lets the user collect or uncollect it and share it. getScriptureData posts the id
 * (with user id and token when logged in) and onScriptureResult fills the views, Base64-decoding
 * the content and rendering it as HTML. setEnshrineData sends the opposite of the current collect
 * state, and onEnshrineResult flips the selected state locally on success. A code 2 reply or a
 * missing user opens LoginPage; when it is started for a result and returns RESULT_OK with data,
 * onActivityResult reloads the details.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.RegHelper;

import org.json.JSONObject;

/**
 * 经文详情
 */
public class ScriptureArticlePage extends BaseActivity {

    /**
     * Request code for LoginPage, checked in onActivityResult to reload after a successful login.
     */
    private static final int REQUEST_LOGIN=		1;

    TextView appTitle= null;
    TextView titleText= null;
    ImageView userImage= null;
    TextView nameText= null;
    TextView timesText= null;

    LinearLayout enshrineLayout= null;
    TextView enshrineText= null;
    TextView contentText= null;

    ImageView loadImage= null;
    LinearLayout dataLayout= null;
    TextView dataText= null;

    LinearLayout networkLayout= null;
    TextView networkBttn= null;

    LoadingDialog loadDialog= null;

    /**
     * Set from the launch extra and then replaced by the id in the server reply, so collect and
     * share use the id the server returned.
     */
    int jingwen_id= 0;// 经文id 后台

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scripture_article_page);
        RegHelper.setStatuBarPage(ScriptureArticlePage.this, findViewById(R.id.statusBarView));
        loadDialog= new LoadingDialog(ScriptureArticlePage.this);
        jingwen_id= getIntent().getExtras().getInt("jingwen_id");

        ((ImageView)findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        this.appTitle= (TextView)findViewById(R.id.appTitle);

        TextView appRightText= (TextView)findViewById(R.id.appRightText);
        appRightText.setVisibility(View.VISIBLE);
        appRightText.setText("分享");
        appRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App app= (App)ScriptureArticlePage.this.getApplication();
                UserData userData= app.getUserData();

                // The scripture id is passed to the share view together with the current user,
                // which may be null when nobody is logged in.
                setShareViewShow(userData, 0, 13, jingwen_id, "", 0);
            }
        });

        titleText= (TextView)findViewById(R.id.titleText);
        userImage= (ImageView)findViewById(R.id.userImage);
        nameText= (TextView)findViewById(R.id.nameText);
        timesText= (TextView)findViewById(R.id.timesText);
        enshrineLayout= (LinearLayout)findViewById(R.id.enshrineLayout);
        enshrineText= (TextView)findViewById(R.id.enshrineText);
        contentText= (TextView)findViewById(R.id.contentText);

        loadImage= (ImageView)findViewById(R.id.loadImage);
        dataLayout= (LinearLayout)findViewById(R.id.dataLayout);
        dataText= (TextView)findViewById(R.id.dataText);

        networkLayout= (LinearLayout)findViewById(R.id.networkLayout);
        networkBttn= (TextView)findViewById(R.id.networkBttn);

        enshrineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the opposite of the current selected state: a selected (collected) layout
                // sends status 0, an unselected one sends 1.
                setEnshrineData(jingwen_id, 4, !enshrineLayout.isSelected());
            }
        });

        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry button on the offline layout simply reruns the whole load.
                getScriptureData();
            }
        });

        getScriptureData();

    }

    /**
     * 经文详情
     */
    private void getScriptureData(){
        // The offline layout is shown only when there is no network; the load then stops before
        // starting the animation.
        networkLayout.setVisibility(RegHelper.isNetwork(ScriptureArticlePage.this)?View.GONE:View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));

        if(!RegHelper.isNetwork(ScriptureArticlePage.this)) {
            return;
        }

        // The loading drawable is an AnimationDrawable and must be started explicitly;
        // onScriptureResult removes it when the reply arrives.
        AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(drawable);
        loadImage.setVisibility(View.VISIBLE);
        drawable.start();

        JSONObject dataObj= new JSONObject();
        App app= (App)this.getApplication();
        UserData userData= app.getUserData();

        try {
            // Details can be loaded without a login; empty strings are sent in place of the user
            // id and token.
            dataObj.put("userid", userData==null ? "" : userData.getUserid());
            dataObj.put("token", userData==null ? "" : userData.getToken());
            dataObj.put("jingwen_id", jingwen_id);

        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=XiuxingAJ&a=getJingwen", dataObj, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String msgInfo, String dataInfo) {
                onScriptureResult(resultCode, msgInfo, dataInfo);
            }

            @Override
            public void onHttpFail(int errCode, String msgInfo) {
                onScriptureResult(errCode, msgInfo, null);
            }
        });

    }

    /**
     * Both the success and failure callbacks end here, so the loading animation is always cleared
     * first.
     */
    private void onScriptureResult(int resultCode, String msgInfo, String res){
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        String people_picurl= "";
        String people_name= "";
        String jingwen_name= "";
        String create_time= "";
        int is_collect= 0;
        String content= "";

        // Parsing happens only on code 0; the defaults above stand for any other code.
        if(resultCode == 0){
            try {
                JSONObject dataObj= new JSONObject(res);

                jingwen_id= RegHelper.getJSONInt(dataObj, "jingwen_id");
                people_picurl= RegHelper.getJSONString(dataObj, "people_picurl");
                people_name= RegHelper.getJSONString(dataObj, "people_name");
                jingwen_name= RegHelper.getJSONString(dataObj, "jingwen_name");
                create_time= RegHelper.getJSONString(dataObj, "create_time");
                is_collect= RegHelper.getJSONInt(dataObj, "is_collect");
                content= RegHelper.getJSONString(dataObj, "content");

            } catch (Exception e) {
                e.printStackTrace();

                // A parse failure is turned into code -1 so the error branch below runs: a null
                // reply, which makes the JSONObject constructor throw, gives the network message,
                // and malformed JSON gives the JSON message.
                resultCode = -1;
                msgInfo= getResources().getString(res==null? R.string.network_exception : R.string.json_exception);
            }
        }

        if(resultCode == 0){
            // Only is_collect equal to 1 marks the item as collected; any other value shows it as
            // not collected.
            enshrineLayout.setSelected(is_collect == 1);
            enshrineText.setText(enshrineText.isSelected()?"已收藏":"加入收藏");

            TCUtils.showCirclepicWithUrl(ScriptureArticlePage.this, userImage, people_picurl, R.drawable.head_photo_default);
            titleText.setText(jingwen_name);
            appTitle.setText(jingwen_name);
            nameText.setText(people_name);
            timesText.setText(create_time);
            // An empty content hides the text view; decoding "" yields an empty string, so setting
            // the text stays harmless.
            contentText.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
            // The content arrives Base64-encoded; it is decoded with the platform default charset
            // and then rendered as HTML.
            contentText.setText(Html.fromHtml(new String(Base64.decode(content, Base64.DEFAULT))));


        } else {
            if (resultCode == 2) {
                App app= (App)this.getApplication();
                app.setUserData(null);

                Intent intent = new Intent(ScriptureArticlePage.this, LoginPage.class);
                // Started for a result so that a successful login reloads the details through
                // onActivityResult.
                startActivityForResult(intent, REQUEST_LOGIN);
            }

            doToast(msgInfo);
        }
    }

    /**
     * Collecting needs a logged-in user; without one the login page is opened instead and, on
     * success, the details are reloaded rather than the collect being retried.
     */
    public void setEnshrineData(int jingwen_id, int type, boolean isCollect){
        if (!RegHelper.isNetwork(ScriptureArticlePage.this)) {
            doToast(R.string.no_network);
            return;
        }

        App app= (App)this.getApplication();
        UserData userData= app.getUserData();
        if(userData == null){
            Intent intent= new Intent(this, LoginPage.class);
            startActivityForResult(intent, REQUEST_LOGIN);

            return;
        }

        loadDialog.show();

        JSONObject dataObj= new JSONObject();

        try {
            dataObj.put("userid", userData==null ? "" : userData.getUserid());
            dataObj.put("type_id", jingwen_id);
            dataObj.put("type", type);
            // Status 1 asks the server to collect the item and 0 to remove it.
            dataObj.put("status", isCollect ? 1 : 0);

        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(true, "/api.php?c=XiuxingAJ&a=collect", dataObj, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String msgInfo, String dataInfo) {
                onEnshrineResult(resultCode, msgInfo, dataInfo);
            }

            @Override
            public void onHttpFail(int errCode, String msgInfo) {
                onEnshrineResult(errCode, msgInfo, null);
            }
        });

    }

    public void onEnshrineResult(int resultCode, String msgInfo, String dataInfo){
        loadDialog.dismiss();

        if (resultCode == 0) {
            doToast(msgInfo);

            // On success the selected state is flipped locally instead of reloading, relying on
            // the request having asked for exactly the opposite state.
            enshrineLayout.setSelected(!enshrineLayout.isSelected());
            enshrineText.setText(enshrineText.isSelected()?"已收藏":"加入收藏");

        } else {
            if (resultCode == 2) {
                App app= (App)this.getApplication();
                app.setUserData(null);

                Intent intent = new Intent(ScriptureArticlePage.this, LoginPage.class);
                // Unlike the detail load, this login is not started for a result, so nothing is
                // reloaded when it returns.
                startActivity(intent);
            }

            doToast(msgInfo);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The reload runs only when the login page returned RESULT_OK with a non-null intent; a
        // cancelled login changes nothing.
        if (requestCode == REQUEST_LOGIN
                && resultCode == RESULT_OK
                && data != null) {
            getScriptureData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
