/*
 * Lets the user enter an invitation code and bind it to their account with a single POST. The
 * submit button is enabled only while the trimmed text is non-empty, and the clear icon empties
 * the field. submitInvitationCode sends the code together with the stored user id and token.
 * onResetResult closes the page on reply code 0. On code 2 it clears the stored user and opens
 * login; on any other code it stays open and shows the server message.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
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
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.utils.ToastUtils;

import org.json.JSONObject;

//绑定邀请码
public class InvitationCodePage extends BaseActivity {

    LoadingDialog loadDialog=null;
    EditText invitationCodeEdit=null;
    ImageView deleteImage=null;
    Button submitButton=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invitation_code_page);
        RegHelper.setStatuBarPage(this,findViewById(R.id.statusBarView));
        loadDialog=new LoadingDialog(this);
        ((ImageView)findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                finish();
            }
        });
        ((TextView)findViewById(R.id.appTitle)).setText("绑定邀请码");

        invitationCodeEdit=(EditText)findViewById(R.id.invitation_code_edit);
        deleteImage=(ImageView)findViewById(R.id.delete_image);
        submitButton=(Button)findViewById(R.id.submit_button);

        deleteImage.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                invitationCodeEdit.setText("");
            }
        });
        invitationCodeEdit.addTextChangedListener(new TextWatcher(){
            public void beforeTextChanged(CharSequence s,int start,int count,int after){}
            public void onTextChanged(CharSequence s,int start,int before,int count){}
            // Reads and trims the field rather than using s, so input of only spaces leaves the
            // button disabled. Clearing through deleteImage also fires this watcher and disables
            // the button.
            public void afterTextChanged(Editable s) {
                String text=invitationCodeEdit.getText().toString().trim();
                submitButton.setEnabled(text.length()>0?true:false);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View v){
                submitInvitationCode();
            }
        });
    }

    public void submitInvitationCode(){
        // Emptiness is checked again here because the button's state before the first edit comes
        // from the layout, not from the watcher.
        String inviteCode=invitationCodeEdit.getText().toString().trim();
        if(TextUtils.isEmpty(inviteCode)){
            doToast("请输入邀请码");
            return;
        }
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        JSONObject object=new JSONObject();
        UserData userData=((App)getApplication()).getUserData();
        try{
            // Without a logged-in user both fields are sent as empty strings, and the server reply
            // decides the outcome (code 2 leads to login).
            object.put("userid",userData==null?"":userData.getUserid());
            object.put("token",userData==null?"":userData.getToken());
            object.put("invite_code",inviteCode);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Both outcomes go to onResetResult; a failure carries null data, which is not read there.
        HttpRequest.getInstance().executePost(true,"/api.php?c=My&a=bindInviteCode",object,
                new OnHttpResultListener(){
                    @Override public void onHttpSuccess(final int code, final String message,final String data) {
                        onResetResult(code,message,data);
                    }
                    @Override public void onHttpFail(final int code, final String message) {
                        onResetResult(code,message,null);
                    }
                }
        );
    }

    public void onResetResult(final int code,final String message,final String data){
        // The dialog is dismissed first, so it never outlives a reply.
        loadDialog.dismiss();
        if(code==0){
            ToastUtils.showShort(message);
            // Success closes the page without setting a result, so the caller gets no signal
            // beyond the toast.
            finish();
        }else{
            if(code==2){//用户token失效
                ((App)getApplication()).setUserData(null);
                Intent intent=new Intent(this,LoginPage.class);
                startActivity(intent);
            }
            ToastUtils.showShort(message);
        }
    }

}
