/*
 * Shows the user's invitation reward page: the balance, an invitation QR code with the user's
 * number, and links to rules, sharing, records and details. getMyInvitation posts the user id and
 * token. onMyInvitationResult then stores the balance, QR image address and rules address in
 * fields that the click handlers read later. Those handlers therefore act on the last successful
 * load, and see 0 and empty strings before one. Exchange and withdrawal are gated on the balance
 * and started for a result, and onActivityResult reloads the data after a successful login,
 * exchange or withdrawal. A long press on the QR code requests storage permissions through
 * requestRuntimePermission and, once they are granted, asks for confirmation before saving the
 * image.
 */
package com.tellaro.buddhas.pages;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.PermissionListener;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.ConfirmDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.GlideFileHelper;
import com.tellaro.buddhas.utils.RegHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class InvitationPage extends BaseActivity {

    /**
     * Request codes for startActivityForResult; onActivityResult reloads only when the matching
     * result flag is true. The value 1 is also used as the permission request code, which is a
     * separate channel.
     */
    private static final int REQUEST_LOGIN=1;
    private static final int REQUEST_EXCHANGE=2;
    private static final int REQUEST_DRAWALS=3;
    /**
     * Listener of the most recent permission request; each new request replaces it, so only the
     * latest caller is answered.
     */
    private PermissionListener mListener;

    TextView moneyText=null;
    TextView drawalsText=null;
    TextView exchangeText=null;
    TextView describeText=null;
    ImageView qr_codeImg=null;
    TextView qr_num=null;
    TextView invitationText=null;
    TextView recordText=null;
    TextView detailedText=null;
    ImageView loadImage=null;
    LoadingDialog loadDialog=null;

    /**
     * Filled from the server reply; it starts at 0, so exchange and withdrawal refuse until a load
     * succeeds.
     */
    float gd_balance=0.00f;
    String rules_url="";
    String invite_qrcode="";
    GlideFileHelper downHelper=null;
    ConfirmDialog confirmDialog=null;
    int widthPixels=1080;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_invitation_page);
        RegHelper.setStatuBarPage(this,findViewById(R.id.statusBarView));
        widthPixels=getResources().getDisplayMetrics().widthPixels;
        confirmDialog=new ConfirmDialog(this);
        downHelper=new GlideFileHelper(this);
        loadDialog=new LoadingDialog(this);
        ((ImageView)findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                finish();
            }
        });
        ((TextView)findViewById(R.id.appTitle)).setText("邀请佛友");
        TextView rightText=(TextView)findViewById(R.id.appRightText);
        rightText.setVisibility(View.VISIBLE);
        rightText.setText("奖励规则");
        loadImage=(ImageView)findViewById(R.id.loadImage);
        moneyText=(TextView)findViewById(R.id.moneyText);
        drawalsText=(TextView)findViewById(R.id.drawalsText);
        exchangeText=(TextView)findViewById(R.id.exchangeText);
        describeText=(TextView)findViewById(R.id.describeText);
        qr_codeImg=(ImageView)findViewById(R.id.qr_codeImg);
        qr_num=(TextView)findViewById(R.id.qr_num);
        invitationText=(TextView)findViewById(R.id.invitationText);
        // setFlags replaces all paint flags with underline alone, which is why anti-aliasing is
        // switched back on right after.
        invitationText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        invitationText.getPaint().setAntiAlias(true);
        recordText=(TextView)findViewById(R.id.recordText);
        recordText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        recordText.getPaint().setAntiAlias(true);
        detailedText=(TextView)findViewById(R.id.detailedText);
        detailedText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        detailedText.getPaint().setAntiAlias(true);

        rightText.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v) {
            Intent intent=new Intent(InvitationPage.this,WebViewPage.class);
            intent.putExtra("title","奖励规则");
            // rules_url stays empty until the invitation data loads, so an early tap opens the web
            // page with an empty address.
            intent.putExtra("url",rules_url);
            startActivity(intent);
        }});
        exchangeText.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                // Any balance above 0.1 can be exchanged. For example, 0.05 is refused, while 0.5
                // opens ExchangePage with the balance as a float extra.
                if(gd_balance>0.1){//有可兑换金额
                    Intent intent=new Intent(InvitationPage.this,ExchangePage.class);
                    intent.putExtra("gd_balance",gd_balance);
                    startActivityForResult(intent,REQUEST_EXCHANGE);
                }else doToast("无可兑换金额");
            }
        });
        drawalsText.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                UserData userData=((App)getApplication()).getUserData();
                // Checks run in order: 0 or less shows no amount; below 100 (e.g. 50) shows the
                // minimum message. Otherwise a logged-in user with no phone is sent to bind one,
                // and everyone else, including a null user, goes to withdrawal.
                if(gd_balance<=0.0f) doToast("无可提现金额");
                else if(gd_balance<100f) doToast("最低提现金额为100元");
                else{
                    if(userData!=null && TextUtils.isEmpty(userData.getUserphone())){
                        Intent intent=new Intent(InvitationPage.this,BindingPhonePage.class);
                        intent.putExtra("typeid",3);
                        startActivity(intent);
                    }else{
                        Intent intent=new Intent(InvitationPage.this,WithdrawalsPage.class);
                        intent.putExtra("fromtype",1);
                        startActivityForResult(intent,REQUEST_DRAWALS);
                    }
                }
            }
        });

        recordText.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                Intent intent=new Intent(InvitationPage.this,RecordPage.class);
                startActivity(intent);
            }
        });


        invitationText.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                UserData userData=((App)getApplication()).getUserData();
                setShareViewShow(userData,0,4,0,"",0);
            }
        });
        detailedText.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                Intent intent=new Intent(InvitationPage.this,RecordDetailedPage.class);
                startActivity(intent);
            }
        });
        qr_codeImg.setOnLongClickListener(new View.OnLongClickListener(){
            @Override public boolean onLongClick(View v){
                // Both storage permissions are asked for together; only those not yet granted
                // reach the system dialog.
                String[] permissions=new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                };
                requestRuntimePermission(permissions,new PermissionListener(){
                    @Override public void onGranted() {
                        confirmDialog.setMessage("保存二维码到相册");
                        confirmDialog.setNegativeButton("取消",new DialogInterface.OnClickListener(){
                            @Override public void onClick(DialogInterface dialog,int which){ dialog.dismiss();
                            }
                        });
                        confirmDialog.setPositiveButton("保存",new DialogInterface.OnClickListener(){
                            @Override public void onClick(DialogInterface dialog,int which){ dialog.dismiss();
                                // Saves from invite_qrcode, the address from the last load; it is
                                // empty before the first success.
                                downHelper.savePicture(invite_qrcode);
                            }
                        });
                        confirmDialog.show();
                    }
                    @Override public void onDenied(List<String> deniedPermission) {
                        Toast.makeText(InvitationPage.this,"请打开读写权限",Toast.LENGTH_SHORT).show();
                    }
                });
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });
        getMyInvitation();
    }

    public void getMyInvitation(){
        if(!RegHelper.isNetwork(this)){
            doToast(R.string.no_network);
            return;
        }
        // Starts the frame animation on loadImage, and onMyInvitationResult clears and hides it on
        // every reply. With no network the method returns before this point, so no spinner is left
        // running.
        AnimationDrawable loadingDrawable=(AnimationDrawable)getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(loadingDrawable);
        loadImage.setVisibility(View.VISIBLE);
        loadingDrawable.start();
        JSONObject object=new JSONObject();
        UserData userData=((App)getApplication()).getUserData();
        try{
            object.put("userid",userData==null?"":userData.getUserid());
            object.put("token",userData==null?"":userData.getToken());
        }catch (Exception e){
            e.printStackTrace();
        }
        // Both callbacks go to onMyInvitationResult; a failure passes null data, so the error text
        // there reports a network problem.
        HttpRequest.getInstance().executePost(true,"/api.php?c=Invite&a=index",object,
                new OnHttpResultListener() {
                    @Override public void onHttpSuccess(final int code, final String message, final String data){
                        onMyInvitationResult(code,message,data);
                    }
                    @Override public void onHttpFail(final int code, final String message){
                        onMyInvitationResult(code,message,null);
                    }
                }
        );
    }

    public void onMyInvitationResult(final int code, final String message, final String data){
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);
        // Local copies let a parse failure turn a success code into -1 with a new message.
        int resultCode=code;
        String resultMessage=message;
        String guanchan_number="";
        if(resultCode==0){
            try{
                // If data is null while the code is 0, this constructor throws and the catch
                // reports a network exception; malformed JSON is reported as a JSON exception
                // instead.
                JSONObject jObject=new JSONObject(data);
                gd_balance=RegHelper.getJSONFloat(jObject,"gd_balance");
                guanchan_number=RegHelper.getJSONString(jObject,"guanchan_number");
                invite_qrcode=RegHelper.getJSONString(jObject,"invite_qrcode");
                rules_url=RegHelper.getJSONString(jObject,"rules_url");
                String content=RegHelper.getJSONString(jObject,"content");
            }catch (Exception e){
                e.printStackTrace();
                resultCode=-1;
                resultMessage=getResources().getString(data==null ? R.string.network_exception : R.string.json_exception);
            }
        }
        if(resultCode==0){
            // Formats with two decimals and at least one integer digit, e.g. 3.5 becomes 3.50 and
            // 0 becomes 0.00.
            DecimalFormat df=new DecimalFormat("##########0.00");
            moneyText.setText(""+df.format(gd_balance));
            qr_num.setText("观禅号："+guanchan_number);
            TCUtils.showSquarepicWithUrl(this,qr_codeImg,invite_qrcode,R.color.transparent);
        }else{
            // A rejected token clears the user and opens login for a result, so a successful login
            // reloads this page through onActivityResult.
            if(resultCode==2){
                ((App)getApplication()).setUserData(null);
                Intent intent=new Intent(this,LoginPage.class);
                startActivityForResult(intent,REQUEST_LOGIN);
            }
            doToast(resultMessage);
        }
    }

    /**
     * Collects the permissions not yet granted. If none remain the listener is told at once;
     * otherwise the system dialog opens with request code 1 and onRequestPermissionsResult answers
     * later.
     */
    public void requestRuntimePermission(String[] permissions,PermissionListener listener) {
        mListener=listener;
        List<String> permissionList=new ArrayList<>();
        for(String permission: permissions) {
            if(ContextCompat.checkSelfPermission(this,permission)!= PackageManager.PERMISSION_GRANTED)
                permissionList.add(permission);
        }
        if(!permissionList.isEmpty()) {//未授权的权限为空，表示所有权限已授权
            ActivityCompat.requestPermissions(this,permissionList.toArray(new String[permissionList.size()]),1);
        }else mListener.onGranted();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        // Only request code 1 with a non-empty result is handled; an empty grantResults calls
        // neither onGranted nor onDenied.
        if(requestCode==1 && mListener!=null && grantResults.length>0) {
            List<String> deniedList=new ArrayList<>();
            for(int i=0;i<grantResults.length;i++) {
                // grantResults lines up index by index with permissions, so each denied name is
                // taken from the same position.
                if(grantResults[i]!=PackageManager.PERMISSION_GRANTED) deniedList.add(permissions[i]);
            }
            if(deniedList.isEmpty()) mListener.onGranted();
            else mListener.onDenied(deniedList);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Each branch reloads only when the child returns RESULT_OK and sets its own boolean
        // extra; a cancelled or plain finish leaves the shown data as it is.
        if(requestCode==REQUEST_LOGIN && resultCode==RESULT_OK && data!=null && data.getBooleanExtra("login",false)){
            getMyInvitation();
        }
        if( requestCode==REQUEST_EXCHANGE && resultCode==RESULT_OK && data!=null && data.getBooleanExtra("exchange",false) ){
            getMyInvitation();
        }
        if( requestCode==REQUEST_DRAWALS && resultCode==RESULT_OK && data!=null && data.getBooleanExtra("invit_drawal",false) ){
            getMyInvitation();
        }
    }

}
