/*
 * Shows one temple's introduction from values passed in the launching Intent and lets the user
 * follow or unfollow it. onCreate reads the extras, fills the views and wires the share and follow
 * buttons. A follow tap posts to the server through setTempleAttentionData, and
 * onTempleAttentionResult flips the button only when the reply code is 0. The follow button's
 * selected state is the page's single record of whether the temple is followed. Both the toolbar
 * back button and the hardware back key report that state to the caller as isAttention, so the
 * previous screen can update without reloading.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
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
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;

import org.json.JSONObject;

public class IntroduceTemplePage extends BaseActivity {

    TextView shareText=null;
    ImageView pictureImage=null;
    TextView contentText=null;
    TextView followText=null;
    ImageView loadImage=null;
    LinearLayout dataLayout=null;
    ImageView dataImage=null;
    TextView dataText=null;
    LinearLayout networkLayout=null;
    ImageView networkImage=null;
    TextView networkBttn=null;
    LoadingDialog loadDialog=null;

    int widthPixels=1080;
    int temple_id=0;
    String temple_title="";
    String temple_content="";
    String temple_cover="";
    /**
     * 1 means the temple was already followed when the page opened; any other value shows it as
     * not followed.
     */
    int temple_attention=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.introduce_temple_page);
        RegHelper.setStatuBarPage(this,findViewById(R.id.statusBarView));
        widthPixels=getResources().getDisplayMetrics().widthPixels;
        loadDialog=new LoadingDialog(this);
        // getExtras() has to be present, so the caller must pass these keys; a missing string key
        // gives null and a missing int key gives 0.
        temple_id=getIntent().getExtras().getInt("temple_id");
        temple_title=getIntent().getExtras().getString("temple_title");
        temple_content=getIntent().getExtras().getString("temple_content");
        temple_cover=getIntent().getExtras().getString("temple_cover");
        temple_attention=getIntent().getExtras().getInt("temple_attention");
        ((ImageView)findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                // Returns callback=true and the current follow state (1 followed, 0 not) so the
                // caller can refresh. onKeyDown builds the same result, so change both together.
                Intent result=new Intent();
                result.putExtra("callback",true);
                result.putExtra("isAttention",followText.isSelected()?1:0);
                setResult(RESULT_OK,result);
                finish();
            }
        });
        ((TextView)findViewById(R.id.appTitle)).setText(temple_title);
        shareText=(TextView)findViewById(R.id.appRightText);
        shareText.setText("分享");
        shareText.setVisibility(View.VISIBLE);
        pictureImage=(ImageView)findViewById(R.id.pictureImage);
        contentText=(TextView)findViewById(R.id.contentText);
        followText=(TextView)findViewById(R.id.followText);
        loadImage=(ImageView)findViewById(R.id.loadImage);
        dataLayout=(LinearLayout)findViewById(R.id.dataLayout);
        dataImage=(ImageView)findViewById(R.id.dataImage);
        dataText=(TextView)findViewById(R.id.dataText);
        networkLayout=(LinearLayout)findViewById(R.id.networkLayout);
        networkImage=(ImageView)findViewById(R.id.networkImage);
        networkBttn=(TextView)findViewById(R.id.networkBttn);

        TCUtils.showSquarepicWithUrl(this,pictureImage,temple_cover,R.drawable.image_default_audio);
        contentText.setText(temple_content);
        // The selected state drives both the label and the flag sent later, e.g. temple_attention
        // 1 gives a selected button with the unfollow label.
        followText.setSelected(temple_attention==1);
        followText.setText(followText.isSelected()?"取消关注":"关注寺院");

        shareText.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v) {
            AppUtils.onUmengEvent(IntroduceTemplePage.this,"temple_introduces_share");
            UserData userData=((App)getApplication()).getUserData();
            setShareViewShow(userData,0,17,temple_id,"",0,0,3);
        }});

        followText.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v) {
            AppUtils.onUmengEvent(IntroduceTemplePage.this,"temple_introduces_attention");
            // With no stored user, open the login page and send nothing; the user has to tap again
            // after logging in.
            if(((App)getApplication()).getUserData()==null){
                Intent intent=new Intent(IntroduceTemplePage.this,LoginPage.class);
                startActivity(intent);
                return;
            }
            // Sends the state before the toggle, 1 when currently followed and 0 when not; the
            // button itself only changes once the server answers.
            boolean flag=followText.isSelected();
            setTempleAttentionData(temple_id,flag?1:0);
        }});
    }

    /**
     * Connectivity is checked before the loading dialog is shown, so the dialog is never left open
     * without a request that will dismiss it. The temple_id parameter shadows the field of the
     * same name.
     */
    public void setTempleAttentionData(int temple_id,int flag){
        if(!RegHelper.isNetwork(this)){
            doToast(R.string.no_network);
            return;
        }
        loadDialog.show();
        JSONObject object=new JSONObject();
        UserData userData=((App)getApplication()).getUserData();
        // A failure while building the body is only logged; the request is still sent with
        // whatever fields were added.
        try{
            object.put("userid",userData==null?"":userData.getUserid());
            object.put("token",userData==null?"":userData.getToken());
            object.put("tid",temple_id);
            object.put("flag",flag);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Both callbacks go to onTempleAttentionResult; a failure passes null data, which that
        // method never reads.
        HttpRequest.getInstance().executePost(false,"/api.php?c=Faxian&a=templeAttention",object,
                new OnHttpResultListener() {
                    @Override public void onHttpSuccess(final int code, final String message, final String data) {
                        onTempleAttentionResult(code,message,data);
                    }
                    @Override public void onHttpFail(final int code, final String message) {
                        onTempleAttentionResult(code,message,null);
                    }
                }
        );
    }

    public void onTempleAttentionResult(final int code, final String message, final String data){
        // The dialog is dismissed first, so it closes on every outcome.
        loadDialog.dismiss();
        if(code==0){
            // The state is toggled locally instead of being re-fetched, because code 0 means the
            // change was accepted. For example, a selected button with the unfollow label becomes
            // unselected with the follow label.
            followText.setSelected(!followText.isSelected());
            followText.setText(followText.isSelected()?"取消关注":"关注寺院");
            doToast(message);
        }else{
            // Code 2 drops the stored user and opens login; any other nonzero code only shows the
            // server message.
            if(code==2){
                ((App)getApplication()).setUserData(null);
                Intent intent=new Intent(this,LoginPage.class);
                startActivity(intent);
            }
            doToast(message);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key returns the same result as the toolbar button, and returning true stops the
        // default handling, so the caller always receives the follow state.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            Intent result=new Intent();
            result.putExtra("callback",true);
            result.putExtra("isAttention",followText.isSelected()?1:0);
            setResult(RESULT_OK,result);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }

}
