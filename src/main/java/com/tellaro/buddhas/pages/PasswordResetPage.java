/*
 * Runs the first step of a password reset, where the user enters a phone number, asks for an SMS
 * code and then submits the number and code to the server. The code button checks the number and
 * calls sendPWDCode, whose callback onPWDCodeResult either starts a 60-second countdown on the
 * button or restores it. The commit button checks both fields and calls setCodeData, whose
 * callback onResult opens PasswordResetNextPage with the phone and code. If that page returns
 * RESULT_OK with "reset" true, this page passes the same result back and finishes, while a server
 * result of 2 clears the app's user data and opens LoginPage.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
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

/**
 * 忘记密码
 */
public class PasswordResetPage extends BaseActivity {

    /**
     * Request code that onActivityResult matches to recognise the result coming back from
     * PasswordResetNextPage.
     */
    private static final int REQUEST_RESET_PASS = 2;

    private EditText phoneEdit = null;
    private EditText codeEdit = null;
    private TextView messageText = null;
    private Button codeBttn = null;
    Button commitBttn = null;

    LoadingDialog loadDialog = null;
    /**
     * Holds the running countdown so onDestroy can cancel it; a new timer replaces it each time a
     * code request succeeds.
     */
    CountDownTimer verifyTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_reset_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        loadDialog = new LoadingDialog(this);
        ImageView backImg = findViewById(R.id.appBack);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleTxt = findViewById(R.id.appTitle);
        titleTxt.setText("忘记密码");

        // 开始初始化按钮和输入框信息
        messageText = findViewById(R.id.messageText);
        phoneEdit = findViewById(R.id.phoneEdit);
        codeEdit = findViewById(R.id.codeEdit);
        codeBttn = findViewById(R.id.codeBttn);
        commitBttn = findViewById(R.id.commitBttn);

        App app = (App) getApplication();
        // Prefills the phone field with the app's login id and moves the cursor to its end.
        phoneEdit.setText(app.getLoginId());
        phoneEdit.setSelection(phoneEdit.getText().length());

        // 请求验证码按钮（获取输入框手机号，并判断合法性）
        codeBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Errors here are shown as toasts, and no request is sent unless the trimmed
                // number is non-empty and passes RegHelper.isMobileNO.
                String phonenumber = phoneEdit.getText().toString().trim();
                if (TextUtils.isEmpty(phonenumber)) {
                    doToast("请输入您的手机号");
                    return;
                }
                if (!RegHelper.isMobileNO(phonenumber)) {
                    doToast("手机号格式不正确");
                    return;
                }
                sendPWDCode(phonenumber);
            }
        });

        // 提交按钮（获取输入框手机号、验证码，并判断合法性）
        commitBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and the first one that fails writes its message to
                // messageText and stops, so "12345" as the code gets the incomplete-code message
                // and nothing is sent.
                String phonenumber = phoneEdit.getText().toString().trim();
                String messagecode = codeEdit.getText().toString().trim();
                if (TextUtils.isEmpty(phonenumber)) {
                    messageText.setText("请填写手机号");
                    return;
                }
                if (!RegHelper.isMobileNO(phonenumber)) {
                    messageText.setText("手机号格式不正确");
                    return;
                }
                if (TextUtils.isEmpty(messagecode)) {
                    messageText.setText("请填写短信认证码");
                    return;
                }
                if (messagecode.length() != 6) {
                    messageText.setText("请填写完整短信认证码");
                    return;
                }
                setCodeData(phonenumber, messagecode);
            }
        });

        // 当手机号或验证码内容变化时，两者均非空则启用提交按钮，否则禁用
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears any earlier validation message as soon as the phone text changes.
                messageText.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {
                String phonenumber = phoneEdit.getText().toString().trim();
                String messagecode = codeEdit.getText().toString().trim();
                // A lone first character other than "1" is removed, so the number can only start
                // with 1: typing "5" into an empty field empties it, while "1" stays. Clearing
                // runs this watcher again with empty text, which it leaves alone.
                if (s.toString().length() == 1 && !phonenumber.equals("1")) {
                    s.clear();
                }
                // Only requires both trimmed fields to be non-empty; format and length are checked
                // later, when the button is clicked.
                commitBttn.setEnabled(phonenumber.length() > 0 && messagecode.length() > 0);
            }
        });
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears any earlier validation message as soon as the code text changes.
                messageText.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {
                String phonenumber = phoneEdit.getText().toString().trim();
                String messagecode = codeEdit.getText().toString().trim();
                commitBttn.setEnabled(phonenumber.length() > 0 && messagecode.length() > 0);
            }
        });
    }

    // 请求发送验证码
    private void sendPWDCode(final String phonenumber) {
        // Returns before the button is disabled, so with no network the button stays usable.
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }
        JSONObject param = new JSONObject();
        try {
            param.put("phonenumber", phonenumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Disabling the button keeps repeated taps from sending more requests; onPWDCodeResult
        // enables it again, or the countdown does when it ends.
        codeBttn.setEnabled(false);
        codeBttn.setText("正在获取");
        HttpRequest.getInstance().executePost(
                true,
                "/api.php?c=User&a=sendResetpasswordCode",
                param,
                new OnHttpResultListener() {

                    @Override
                    public void onHttpSuccess(int what, String msg, String data) {
                        onPWDCodeResult(what, msg, data);
                    }

                    @Override
                    public void onHttpFail(int what, String error) {
                        onPWDCodeResult(what, error, null);
                    }

                });
    }

    // 获取验证码时长倒计时
    public void onPWDCodeResult(int what, String error, String data) {
        // Result 0 means the code was sent. The button stays disabled and shows whole seconds
        // left, computed by integer division, so 59500 ms shows "59s", until onFinish restores it
        // after 60000 ms.
        if (what == 0) {
            verifyTimer = new CountDownTimer(60000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    codeBttn.setText((millisUntilFinished / 1000) + "s");
                }
                @Override
                public void onFinish() {
                    codeBttn.setEnabled(true);
                    codeBttn.setText("获取验证码");
                }
            }.start();
        } else {
            codeBttn.setEnabled(true);
            codeBttn.setText("获取验证码");
            doToast(error);
            // Result 2 clears the stored user data and opens LoginPage, but this page is not
            // finished.
            if (what == 2) {
                App app = (App) getApplication();
                app.setUserData(null);

                Intent intent = new Intent(this, LoginPage.class);
                startActivity(intent);
            }
        }
    }

    // 请求重置密码第一步
    private void setCodeData(final String phonenumber, final String messagecode) {
        // The loading dialog stays up until onResult dismisses it, which happens on both success
        // and failure.
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        JSONObject param = new JSONObject();
        try {
            param.put("phonenumber", phonenumber);
            param.put("messagecode", messagecode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(
                true,
                "/api.php?c=User&a=resetPasswordOne",
                param,
                new OnHttpResultListener() {

                    @Override
                    public void onHttpSuccess(int what, String msg, String data) {
                        onResult(what, msg, data, phonenumber, messagecode);
                    }

                    @Override
                    public void onHttpFail(int what, String error) {
                        onResult(what, error, null, phonenumber, messagecode);
                    }

                });
    }

    /**
     * Gets the result of the first reset step and dismisses the loading dialog.
     */
    public void onResult(int what, String error, String data, String phonenumber, String messagecode) {
        loadDialog.dismiss();
        if (what == 0) {
            // On success the phone and code travel to the next page as the extras "phone" and
            // "code" for the second step.
            Intent intent = new Intent(this, PasswordResetNextPage.class);
            intent.putExtra("phone", phonenumber);
            intent.putExtra("code", messagecode);
            startActivityForResult(intent, REQUEST_RESET_PASS);
        } else {
            if (what == 2) {
                App app = (App) getApplication();
                app.setUserData(null);

                Intent intent = new Intent(this, LoginPage.class);
                startActivity(intent);
            }
            doToast(error);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the result back only when the next page reports RESULT_OK with "reset" true;
        // otherwise this page stays open so the user can try again.
        if (requestCode == REQUEST_RESET_PASS && resultCode == RESULT_OK && data != null) {
            boolean reset = data.getBooleanExtra("reset", false);
            if (reset) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onTick and onFinish from touching the buttons after the activity is
        // destroyed.
        if (verifyTimer != null) {
            verifyTimer.cancel();
            verifyTimer = null;
        }
        super.onDestroy();
    }

}
