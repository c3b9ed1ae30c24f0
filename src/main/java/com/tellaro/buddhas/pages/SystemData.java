/*
 * Shows one system message, chosen by the "mid" extra, and lets the user delete it. onCreate sets
 * up the header and calls getSystemCon, and onSystemResult fills the picture, title and content.
 * The header's right-hand action calls setSystemRead, which posts a delete. On success
 * onDeleteResult returns a result to the caller and closes the page. In both results, errcode 2
 * clears the stored user and opens LoginPage before the message is toasted.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tools.GlideCircleTransform;
import com.tellaro.buddhas.utils.RegHelper;

import org.json.JSONObject;

public class SystemData extends BaseActivity {

    ImageView messImg = null;
    TextView titleText = null;
    TextView contntText = null;
    TextView contextText = null;

    ImageView loadImage = null;

    LoadingDialog loadDialog = null;
    /**
     * Starts at -1, is replaced by the intent extra in onCreate, and is replaced again by the id
     * in the detail response.
     */
    int mid = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_data);
        RegHelper.setStatuBarPage(this,findViewById(R.id.statusBarView));

        loadDialog = new LoadingDialog(this);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        mid = extras.getInt("mid");

        ImageView appBack = findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView appTitle = findViewById(R.id.appTitle);
        appTitle.setText("系统消息");
        TextView appRightText = findViewById(R.id.appRightText);
        appRightText.setVisibility(View.VISIBLE);
        appRightText.setText("删除");
        // Despite its name, setSystemRead posts a delete request, and this action is the only way
        // to reach it.
        appRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSystemRead();
            }
        });

        messImg = findViewById(R.id.messImg);
        titleText =findViewById(R.id.titleText);
        contntText = findViewById(R.id.contntText);
        contextText = findViewById(R.id.contextText);
        loadImage = findViewById(R.id.loadImage);

        getSystemCon();
    }


    public void getSystemCon(){

        // When offline, no request is made and the loading animation never starts.
        if (!RegHelper.isNetwork(this)){
            doToast(R.string.no_network);
            return;
        }

        // onSystemResult hides this animation on every outcome, including failure.
        AnimationDrawable loadAnim = (AnimationDrawable)getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(loadAnim);
        loadImage.setVisibility(View.VISIBLE);
        loadAnim.start();

        JSONObject object = new JSONObject();
        App application = (App)getApplication();
        UserData userData = application.getUserData();
        try{
            object.put("userid",userData==null?"":userData.getUserid());
            object.put("token",userData==null?"":userData.getToken());
            object.put("mid", mid );
        }catch (Exception e){
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost( false, "/api.php?c=Message&a=sysMsgDetail", object, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errcode, String errmsg, String result) {
                onSystemResult(errcode, errmsg, result);
            }

            @Override
            public void onHttpFail(int errcode, String errmsg) {
                onSystemResult(errcode, errmsg, null);
            }

        });

    }

    public void onSystemResult(int errcode, String errmsg, String result){
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        // These start empty, so on the error path they are never used; they are read only once
        // parsing has succeeded.
        String picurl="";
        String content="";
        String title="";
        if (errcode==0){
            try{
                JSONObject object = new JSONObject(result);
                // The detail response's mid replaces the intent value, so a later delete sends the
                // id the server returned.
                mid = RegHelper.getJSONInt(object,"mid");
                title = RegHelper.getJSONString(object,"title");
                content = RegHelper.getJSONString(object,"content");
                picurl = RegHelper.getJSONString(object,"picurl");
            }catch (Exception e){
                e.printStackTrace();
                errcode = -1;
                errmsg = getResources().getString(result==null?R.string.network_exception:R.string.json_exception);
            }
        }

        if (errcode==0){
            // Any exception from image loading or from setting the texts is only logged. The rest
            // of the page stays as it was.
            try{
                Glide.with(this).load(picurl)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .placeholder(R.mipmap.ic_launcher)
                        .transform(new GlideCircleTransform(this))
                        .into(messImg);
                titleText.setText( title );
                contntText.setText( content );
            }catch (Exception e){
                e.printStackTrace();
            }

        }else{
            // Code 2 clears the stored user and opens the login page, but the message is still
            // toasted and this page stays open.
            if (errcode==2){
                App application = (App)getApplication();
                application.setUserData(null);
                startActivity( new Intent(this,LoginPage.class));
            }
            doToast(errmsg);
        }
    }

    private void setSystemRead(){
        if(!RegHelper.isNetwork(getApplication())){
            doToast(R.string.no_network);
            return ;
        }

        loadDialog.setLoadingMsg("删除中...");
        loadDialog.show();

        JSONObject object = new JSONObject();
        UserData userData= ((App)getApplication()).getUserData();

        try{
            // userid and token are read without a null check on userData, unlike getSystemCon.
            object.put("userid", userData.getUserid());
            object.put("token",userData.getToken());
            object.put("mid",mid);
        }catch (Exception exception){
            exception.printStackTrace();
        }

        HttpRequest.getInstance().executePost( false, "/api.php?c=Message&a=sysMsgDel", object, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errcode, String errmsg, String result) {
                onDeleteResult(errcode,errmsg,result);
            }

            @Override
            public void onHttpFail(int errcode, String errmsg) {
                onDeleteResult(errcode,errmsg,null);
            }
        });

    }

    /**
     * Dismisses the dialog first on every outcome, so failures also leave the page usable.
     */
    private void onDeleteResult(int errcode,String errmsg,String result){
        loadDialog.dismiss();
        if (errcode==0){
            doToast(errmsg);
            Intent intent = new Intent();
            intent.putExtra("system",true);
            // RESULT_OK together with "system"=true lets the caller tell that a message was
            // deleted.
            setResult(RESULT_OK,intent);
            finish();
        }else{
            if (errcode==2){
                //登录失效重新登录
                App application = (App)getApplication();
                application.setUserData(null);
                startActivity( new Intent(this,LoginPage.class));
            }
            doToast(errmsg);
        }
    }

}
