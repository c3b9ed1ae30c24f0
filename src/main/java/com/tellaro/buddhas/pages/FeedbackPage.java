/*
 * Shows a feedback form and sends the trimmed text to the server's feedback endpoint along with
 * the stored user id and token. A text watcher enables the submit button only while the trimmed
 * text is non-empty. getFeedBack shows the loading dialog and posts the request. onFeedResult
 * handles both the success and failure callbacks: it dismisses the dialog, then either shows the
 * server's message and closes the page on status 0, or clears the stored user and opens the login
 * page on status 2 before showing the message.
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

public class FeedbackPage extends BaseActivity {

    /**
     * Created once in onCreate; getFeedBack shows it before posting and onFeedResult dismisses it
     * when any answer arrives.
     */
    LoadingDialog loadDialog = null;
    EditText contentEdit = null;
    Button comitBttn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_feedback);
        RegHelper.setStatuBarPage(FeedbackPage.this, findViewById(R.id.statusBarView));

        loadDialog = new LoadingDialog(this);

        ((ImageView) findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.appTitle)).setText("意见反馈");

        contentEdit = (EditText) findViewById(R.id.contentEdit);
        comitBttn = (Button) findViewById(R.id.comitBttn);

        // 初始化设置
        contentEdit.addTextChangedListener(new TextWatcher() {
            // 输入之前
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }
            // 输入将要发生的变化
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }
            // 输入完毕
            @Override
            public void afterTextChanged(Editable arg0) {
                // Trimming keeps the button disabled for whitespace-only input, e.g. "  \n" trims
                // to "" of length 0.
                String strContent = contentEdit.getText().toString().trim();
                comitBttn.setEnabled(strContent.length() > 0);
            }
        });

        comitBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFeedBack();
            }
        });
    }

    public void getFeedBack() {
        // The emptiness check is repeated here so an empty submission is never posted, whatever
        // state the button is in.
        String strContent = contentEdit.getText().toString().trim();
        if(TextUtils.isEmpty(strContent)){
            doToast("请填写反馈内容");
            return;
        }
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        JSONObject object = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            // With no stored user, empty strings are sent for userid and token; the request still
            // goes out and the returned status decides what follows.
            object.put("userid", userData == null ? "" : userData.getUserid());
            object.put("token", userData == null ? "" : userData.getToken());
            object.put("content", strContent);
        } catch (Exception ex) {
            // A failed put is only logged, and the request is still sent with whichever fields
            // were added.
            ex.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=addFeedback", object, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int status, String error, String dataResult) {
                onFeedResult(status, error, dataResult);
            }
            @Override
            public void onHttpFail(int status, String error) {
                onFeedResult(status, error, null);
            }
        });
    }
    /**
     * Called from both callbacks; the failure path passes null data, and only status and error are
     * used here.
     */
    public void onFeedResult(int status, String error, String dataResult) {
        loadDialog.dismiss();
        // On success the error string carries the server's message, which is shown before the page
        // closes.
        if (status == 0) {
            doToast(error);
            finish();
        } else {
            if (status == 2) { // 登录过期
                ((App) getApplication()).setUserData(null);
                // The login page is started on top of this one, so this page stays open beneath it
                // and the message is still shown.
                startActivity(new Intent(FeedbackPage.this, LoginPage.class));
            }
            doToast(error);
        }
    }
}
