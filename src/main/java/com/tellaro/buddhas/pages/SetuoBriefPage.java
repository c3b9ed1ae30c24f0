/*
 * Lets the user edit and submit a personal brief to the profile-modify endpoint. onCreate wires
 * the back button, title and confirm button. The confirm button turns down blank text and
 * otherwise calls updateUseInfo, which posts the user's id, token and the text. Both the success
 * and the failure callback end in onUpdateResult, which closes the loading dialog. That method
 * then either saves the new brief and completion percent and returns RESULT_OK, or shows the
 * error, sending the user to login when the code is 2.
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
import com.tellaro.buddhas.utils.RegHelper;

import org.json.JSONObject;

public class SetuoBriefPage extends BaseActivity {
    EditText briefEdit = null;
    TextView comitBtn = null;
    LoadingDialog loadDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_brief_page);

        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        // Created once here because updateUseInfo shows this dialog and onUpdateResult dismisses
        // it, so both rely on onCreate having run first.
        loadDialog = new LoadingDialog(SetuoBriefPage.this);

        //返回
        ImageView appBack = findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //标题
        TextView titleText = findViewById(R.id.appTitle);
        titleText.setText("个人简介");

        //确定按钮
        comitBtn = findViewById(R.id.appRightText);
        comitBtn.setVisibility(View.VISIBLE);
        comitBtn.setText("确定");

        briefEdit = findViewById(R.id.briefEdit);

        //字符限制
        RegHelper.filterLength(this, briefEdit, Integer.MAX_VALUE, "简介长度不能超过1073741823个字符", false, false, true, true);

        comitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputMethod();
                // Trimming means input made only of spaces counts as empty and is refused before
                // any request is made.
                String brief = briefEdit.getText().toString().trim();
                if (TextUtils.isEmpty(brief)) {
                    doToast("简介不能为空");
                    return;
                }
				updateUseInfo(3,brief);
            }
        });
    }

    public void updateUseInfo(int fieldtype, String content){
        // The network check runs before the dialog is shown, so leaving early here never leaves a
        // dialog open with nothing to dismiss it.
        if (!RegHelper.isNetwork(SetuoBriefPage.this)) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        JSONObject jsonObject = new JSONObject();
        App app = (App)getApplication();
        UserData userData = app.getUserData();
        try {
            // With no cached user, empty strings are sent for userid and token, so the server's
            // reply decides the outcome.
            jsonObject.put("userid", userData==null?"":userData.getUserid());
            jsonObject.put("token", userData==null?"":userData.getToken());
			jsonObject.put("fieldtype", 3);
			jsonObject.put("content", content);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(true, "/api.php?c=User&a=modifyProfile", jsonObject, new OnHttpResultListener(){
            @Override
            public void onHttpSuccess(int code, String msg, String data) {
                // Success and failure share one handler; the failure path passes null data, which
                // onUpdateResult uses to pick its error message.
                onUpdateResult(code, msg, data, fieldtype, content, app);
            }
            @Override
            public void onHttpFail(int code, String msg) {
                onUpdateResult(code, msg, null, fieldtype, content, app);
            }
        });
    }
    public void onUpdateResult(int code, String msg, String data, int fieldtype, String content, App app){
        loadDialog.dismiss();
        int percent = 0;
        if(code == 0){
            try {
                // A null data makes this constructor throw, so both a missing body and an
                // unparsable one land in the catch below.
                JSONObject objJson = new JSONObject(data);
                percent = RegHelper.getJSONInt(objJson, "percent");

            }catch (Exception e){
                e.printStackTrace();
                // The message is chosen from the data: null gives the network-error text and any
                // other unparsable data gives the JSON-error text. The code is then forced to -1
                // so the branch below treats the reply as a failure.
                msg = getResources().getString(data==null? R.string.network_exception: R.string.json_exception);
                code = -1;
            }
        }
        if(code == 0){
            UserData userData = app.getUserData();
			if(userData != null){
				userData.setBrief(content);
				userData.setInfoPercent(percent);
			}
			// This call still runs when userData is null, passing null on.
			app.updateUserData(userData);

			Intent intent = new Intent();
			// The caller can read the "brief" extra set to true along with RESULT_OK to tell that
			// the brief changed.
			intent.putExtra("brief",true);
			setResult(RESULT_OK, intent);
			finish();
        }else{
            if(code == 2){
                // For code 2 the stored user is cleared and the login page opened, and the server
                // message is still shown as a toast.
                app.setUserData(null);
                Intent intent = new Intent(SetuoBriefPage.this, LoginPage.class);
                startActivity(intent);
            }
            doToast(msg);
        }
    }
}
