/*
 * Lets a signed-in user change their login password. Three password fields are read and trimmed
 * when the confirm button is tapped. setResetPwd checks them locally, shows the loading dialog,
 * and posts the old and new password with the stored user id and token to the changePassword
 * endpoint. Both the success and the failure callback go to onResetResult, which closes the
 * dialog. It then closes the page on success, or sends the user to LoginPage when the server
 * reports code 2.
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

import org.json.JSONObject;

public class ModifyPwdPage extends BaseActivity{

    private static final int REQUEST_LOGIN = 1;

    /**
     * Shown by setResetPwd just before the request and dismissed at the start of onResetResult, so
     * it stays up exactly while the request is in flight.
     */
    LoadingDialog loadDialog = null;
    EditText old_pwdEdit = null;
    ImageView delImg = null;
    EditText new_pwdEdit = null;
    EditText again_pwdEdit = null;
    Button determineBttn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_pwd_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        //初始化
        loadDialog = new LoadingDialog(this);

        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //初始化
        TextView appTitle = (TextView) findViewById(R.id.appTitle);
        appTitle.setText("修改登录密码");

        old_pwdEdit = (EditText) findViewById(R.id.old_pwdEdit);
        delImg = (ImageView) findViewById(R.id.delImg);
        new_pwdEdit = (EditText) findViewById(R.id.new_pwdEdit);
        again_pwdEdit = (EditText) findViewById(R.id.again_pwdEdit);
        determineBttn = (Button) findViewById(R.id.determineBttn);

        // The delete icon clears only the old-password field; the two new-password fields keep
        // their text.
        delImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                old_pwdEdit.setText("");
            }
        });

        old_pwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String old_pwd = old_pwdEdit.getText().toString().trim();
                String new_pwd = new_pwdEdit.getText().toString().trim();
                String again_pwd = again_pwdEdit.getText().toString().trim();

            }
        });

        new_pwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String old_pwd = old_pwdEdit.getText().toString().trim();
                String new_pwd = new_pwdEdit.getText().toString().trim();
                String again_pwd = again_pwdEdit.getText().toString().trim();

            }
        });


        again_pwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String old_pwd = old_pwdEdit.getText().toString().trim();
                String new_pwd = new_pwdEdit.getText().toString().trim();
                String again_pwd = again_pwdEdit.getText().toString().trim();

            }
        });

        // Tapping the button is the only way the password change is submitted on this page.
        determineBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResetPwd();
            }
        });
    }

    /**
     * Reads all three fields trimmed, so a field holding only spaces counts as empty. The checks
     * run in a fixed order: old password, new password, repeated password, then equality. The
     * first failure shows its own toast and returns before any dialog or request is started.
     */
    public void setResetPwd(){
        String old_pwd = old_pwdEdit.getText().toString().trim();
        String new_pwd = new_pwdEdit.getText().toString().trim();
        String again_pwd = again_pwdEdit.getText().toString().trim();

        if(TextUtils.isEmpty(old_pwd)){
            doToast("请输入旧密码");
            return;
        }
        if(TextUtils.isEmpty(new_pwd)){
            doToast("请输入新密码");
            return;
        }
        if(TextUtils.isEmpty(again_pwd)){
            doToast("请再次输入新密码");
            return;
        }
        // Equality is tested on the trimmed text. For example, "abc " and "abc" both become "abc"
        // and pass, while "abc" and "Abc" fail because the comparison is case-sensitive.
        if(!new_pwd.equals(again_pwd)){
            doToast("输入密码不一致");
            return;
        }

        // The dialog is only reached after every check has passed, so the early returns above
        // never leave a dialog open.
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        JSONObject object = new JSONObject();
        App app = (App) getApplication();
        UserData userData = app.getUserData();
        try {
            // With no stored user data, empty strings are sent for userid and token and the
            // server's reply decides the outcome.
            object.put("userid", userData == null ? "" : userData.getUserid());
            object.put("token", userData == null ? "" : userData.getToken());
            object.put("old_password", old_pwd);
            object.put("new_password", new_pwd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both callbacks go to the same handler; a failure passes a null result, so onResetResult
        // works only from errCode and sMessage.
        HttpRequest.getInstance().executePost(true, "/api.php?c=My&a=changePassword",
                object, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errCode, String sMessage, String result) {
                onResetResult(errCode, sMessage, result);
            }

            @Override
            public void onHttpFail(int errCode, String sMessage) {
                onResetResult(errCode, sMessage, null);
            }
        });
    }

    /**
     * Dismisses the dialog first, whatever the outcome. errCode 0 shows the server message and
     * closes the page. Any other code keeps the page open and shows the server message.
     */
    public void onResetResult(int errCode, String sMessage, String result){
        loadDialog.dismiss();
        if(errCode == 0){
            doToast(sMessage);
            finish();
        }else{
            // Code 2 clears the stored user data in App and opens LoginPage on top of this page.
            // The page is not finished, so the user comes back to the filled-in form after logging
            // in.
            if(errCode == 2){
                App app = (App) getApplication();
                app.setUserData(null);
                startActivity(new Intent(this, LoginPage.class));
            }
            doToast(sMessage);
        }
    }
}
