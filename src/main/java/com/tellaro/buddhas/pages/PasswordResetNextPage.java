/*
 * Handles the second step of a password reset: the phone number and verification code come in as
 * extras, and the user types a new password twice. Text watchers enable the submit button. The
 * click checks the input in a fixed order and writes the first failure to messageText. Valid input
 * is posted with the phone and code to the reset endpoint, and on result 0 the page returns
 * RESULT_OK with "reset" true.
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
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.RegHelper;

import org.json.JSONObject;

public class PasswordResetNextPage extends BaseActivity {

    LoadingDialog loadDialog = null;
    EditText pwdEdit = null;
    EditText again_pwdEdit = null;
    Button determineBttn = null;
    TextView messageText = null;

    /**
     * Filled from the intent extras in onCreate and sent unchanged with the new password.
     */
    String phone = "";
    String code = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.password_reset_next_page);

        RegHelper.setStatuBarPage(this, this.findViewById(R.id.statusBarView));
        loadDialog = new LoadingDialog(this);

        // The intent must have extras, because getExtras() is used without a null check.
        phone = getIntent().getExtras().getString("phone");
        code = getIntent().getExtras().getString("code");

        ((ImageView) findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.appTitle)).setText("忘记密码");

        messageText = (TextView) this.findViewById(R.id.messageText);
        pwdEdit = (EditText) this.findViewById(R.id.pwdEdit);
        again_pwdEdit = (EditText) this.findViewById(R.id.again_pwdEdit);
        determineBttn = (Button) this.findViewById(R.id.determineBttn);


        // Typing in the first field clears any shown error. Its afterTextChanged looks only at
        // this field, so the button can be enabled while the confirm field is empty; the click
        // handler's checks cover that case.
        pwdEdit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                messageText.setText("");
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                String pwdEditText = pwdEdit.getText().toString().trim();
                determineBttn.setEnabled(pwdEditText.length() > 0);
            }
        });

        // The confirm field enables the button only when both trimmed fields are non-empty; it
        // does not clear messageText.
        again_pwdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                String pwdEditText = pwdEdit.getText().toString().trim();
                String again_pwdEditText = again_pwdEdit.getText().toString().trim();

                determineBttn.setEnabled((pwdEditText.length() > 0) && (again_pwdEditText.length() > 0));
            }
        });

        determineBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed, so surrounding spaces are neither counted nor sent.
                String pwd = pwdEdit.getText().toString().trim();
                String again_pwd = again_pwdEdit.getText().toString().trim();
                // The checks run in order and stop at the first failure: empty password, fewer
                // than 6 characters, empty confirmation, then mismatch. Example: "abc12" fails on
                // length, while "abc123" with confirmation "abc124" fails only on the mismatch.
                if (TextUtils.isEmpty(pwd)) {
                    messageText.setText("请输入新密码");
                    return;
                }
                if (pwd.length() < 6) {
                    messageText.setText("请输入 6-16位数字、字母组合登录密码");
                    return;
                }

                if (TextUtils.isEmpty(again_pwd)) {
                    messageText.setText("请再次输入新密码");
                    return;
                }
                if (!pwd.equals(again_pwd)) {
                    messageText.setText("输入密码不一致");
                    return;
                }

                // Only pwd goes into the request; again_pwd is passed along but not sent, since
                // the two are equal by this point.
                commitNewPWD(phone, code, pwd, again_pwd);
            }
        });
    }

    private void commitNewPWD(String phone, String code, String password, String repassword) {
        // 找回密码
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        JSONObject json = new JSONObject();
        try {
            json.put("phonenumber", phone);
            json.put("password", password);
            json.put("messagecode", code);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The callbacks pass the result straight to onResult; a failure arrives with null data.
        HttpRequest.getInstance().executePost(true, "/api.php?c=User&a=resetPassword", json, new OnHttpResultListener() {
            public void onHttpSuccess(final int result, final String msg, final String data) {
                onResult(result, msg, data);
            }

            public void onHttpFail(final int result, final String msg) {
                onResult(result, msg, null);
            }
        });
    }

    /**
     * The response body is not read; only the result code and message decide the outcome.
     */
    public void onResult(final int result, final String err_msg, final String data) {
        loadDialog.dismiss();

        // On success the server's message is toasted before the page closes with the "reset" flag
        // for the caller.
        if (result == 0) {
            doToast(err_msg);
            Intent intent = new Intent();
            intent.putExtra("reset", true);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // Result 2 clears the stored user and opens LoginPage. Other failures only toast, and
            // the page stays open for another try.
            if (result == 2) {
                ((App) getApplication()).setUserData(null);
                Intent intent = new Intent(this, LoginPage.class);
                startActivity(intent);
            }
            doToast(err_msg);
        }
    }


}
