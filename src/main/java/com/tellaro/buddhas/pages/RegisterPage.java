/*
 * Drives phone-number registration: the user enters a phone number, password, SMS code and an
 * optional numeric code, accepts the agreements, and the form is posted to the server. Field
 * checks run in the register button's listener; the code button sends a code request and then
 * locks itself for a 60-second countdown. A successful register response is parsed into a
 * UserData, stored on the App, used to start an IM login, and followed by the nickname page. That
 * page's result decides whether this page returns RESULT_OK and closes. A prompt text is also
 * fetched once from the server when the page is created.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.common.AppConstants;
import com.tellaro.buddhas.dialog.CurrencyDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.logic.TCLoginMgr;
import com.tellaro.buddhas.tools.DeviceUuidFactory;
import com.tellaro.buddhas.utils.RegHelper;

import org.json.JSONObject;

public class RegisterPage extends BaseActivity {

    /**
     * Request code for the nickname page, matched again in onActivityResult so that only that
     * page's result can close this one.
     */
    private static final int REQUEST_NICKNAME = 2;
    EditText phoneEdit = null;
    View phoneLine = null;
    EditText psdEdit = null;
    EditText codeEdit = null;
    Button codeBttn = null;
    EditText guanchanEdit = null;
    ImageView agreeImage = null;
    TextView agreementText = null;
    Button registerBttn = null;
    TextView promptText = null;
    ImageView loadImage = null;

    /**
     * Non-null only while a code countdown is running: set in onCodeResult, cleared in onFinish,
     * and cancelled in onDestroy.
     */
    CountDownTimer verifyTimer = null;
    LoadingDialog loadDialog = null;
    /**
     * Built once in onCreate and shown only when register is pressed before the agreement image is
     * selected.
     */
    CurrencyDialog currencyDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_page);
        // The window gets its content first, so the status bar view exists when RegHelper looks it
        // up.
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        loadDialog = new LoadingDialog(this);

        LinearLayout titleLayout = (LinearLayout) findViewById(R.id.titleLayout);
        titleLayout.setBackgroundColor(getResources().getColor(R.color.transparent));

        ImageView backView = (ImageView) findViewById(R.id.appBack);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView titleText = (TextView) findViewById(R.id.appTitle);
        titleText.setTextColor(getResources().getColor(R.color.font_base_white));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        titleText.setText("注册");

        phoneEdit = (EditText) findViewById(R.id.phoneEdit);
        phoneLine = findViewById(R.id.phoneLine);
        psdEdit = (EditText) findViewById(R.id.psdEdit);
        codeEdit = (EditText) findViewById(R.id.codeEdit);
        codeBttn = (Button) findViewById(R.id.codeBttn);
        guanchanEdit = (EditText) findViewById(R.id.guanchanEdit);
        agreeImage = (ImageView) findViewById(R.id.agreeImage);
        agreementText = (TextView) findViewById(R.id.agreementText);
        registerBttn = (Button) findViewById(R.id.registerBttn);
        promptText = (TextView) findViewById(R.id.promptText);
        loadImage = (ImageView) findViewById(R.id.loadImage);

        // The underline view under the phone field takes its focusable state from whether the
        // phone field has focus.
        phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                phoneLine.setFocusable(hasFocus);
            }
        });
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // the phone number has to start with "1"
                String content = phoneEdit.getText().toString().trim();
                // This runs only when the field holds exactly one character, so only the first
                // digit is checked, e.g. typing "2" empties the field while "1" stays; longer
                // input, including pasted text, is not re-checked here.
                if (s.toString().length() == 1 && !content.equals("1")) {
                    s.clear();
                }
            }
        });

        psdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String phone = phoneEdit.getText().toString().trim();
                String psd = psdEdit.getText().toString().trim();
                String code = codeEdit.getText().toString().trim();

            }
        });

        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String phone = phoneEdit.getText().toString().trim();
                String psd = psdEdit.getText().toString().trim();
                String code = codeEdit.getText().toString().trim();

            }
        });

        agreeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap toggles the selected state, and that state is what the register button
                // reads as agreement.
                agreeImage.setSelected(!agreeImage.isSelected());

                String phone = phoneEdit.getText().toString().trim();
                String psd = psdEdit.getText().toString().trim();
                String code = codeEdit.getText().toString().trim();

            }
        });

        // The span ranges below depend on this exact text: the first title is 6 characters
        // (indices 0–5), the separator is at index 6, and the second title runs from index 7 to
        // 12, so the ends are 6 and 13.
        String agreeMent = "《用户协议》、《隐私政策》";
        SpannableString protocolText = new SpannableString(agreeMent);
        ClickableSpan proclickSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // The colour is a literal ARGB value, and the underline is turned off so the links
                // look like coloured text only.
                ds.setColor(0xFF6F2108);
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(RegisterPage.this, WebViewPage.class);
                intent.putExtra("title", "《用户协议》");
                String url = AppConstants.getHttpBaseUrl() + "/index.php?m=Home&c=Xieyi&a=zc_protocol";
                intent.putExtra("url", url);
                startActivity(intent);
            }
        };
        // EXCLUSIVE_EXCLUSIVE keeps the link from spreading onto text inserted at either edge of
        // the range.
        protocolText.setSpan(proclickSpan, 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan proclickSpan2 = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(0xFF6F2108);
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(RegisterPage.this, WebViewPage.class);
                intent.putExtra("title", "《隐私政策》");
                String url = AppConstants.getHttpBaseUrl() + "/index.php?m=Home&c=Xieyi&a=zcysShuoming";
                intent.putExtra("url", url);
                startActivity(intent);
            }
        };
        protocolText.setSpan(proclickSpan2, 7, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A transparent highlight stops a coloured box flashing behind a link when it is tapped.
        agreementText.setHighlightColor(Color.TRANSPARENT);
        agreementText.append("已阅读并同意");
        agreementText.append(protocolText);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());

        currencyDialog = new CurrencyDialog(this);
        currencyDialog.setTitleText("用户协议及隐私政策");
        // The same SpannableString is reused here, so the dialog's message shows the same two
        // clickable links as the inline text.
        currencyDialog.setMessage("为了更好地保障您的合法权益，请您阅读并同意以下协议", protocolText);
        currencyDialog.setCloseButton(true);
        currencyDialog.setSingleButton(false);
        // A null listener means refusing does nothing here, and the agreement stays unselected.
        currencyDialog.setNegativeClick("不同意", null);
        // Accepting only ticks the agreement image; the user has to press register again to
        // submit.
        currencyDialog.setPositiveClick("同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                agreeImage.setSelected(true);
                dialog.dismiss();
            }
        });

        codeBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideInputMethod();

                String phone = phoneEdit.getText().toString().trim();
                // The empty check comes first, so an empty field gets its own message instead of
                // the format error.
                if (TextUtils.isEmpty(phone)) {
                    doToast("请输入您的手机号");
                    return;
                }
                if (!RegHelper.isMobileNO(phone)) {
                    doToast("手机号格式不正确");
                    return;
                }
                getCodeMessage(phone);
            }
        });
        registerBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideInputMethod();

                String phone = phoneEdit.getText().toString().trim();
                String psd = psdEdit.getText().toString().trim();
                String code = codeEdit.getText().toString().trim();
                String guanchanCode = guanchanEdit.getText().toString().trim();
                // Checks run in screen order and stop at the first failure, so only one message is
                // shown at a time.
                if (TextUtils.isEmpty(phone)) {
                    doToast("请输入您的手机号");
                    return;
                }
                if (!RegHelper.isMobileNO(phone)) {
                    doToast("手机号格式不正确");
                    return;
                }
                if (TextUtils.isEmpty(psd)) {
                    doToast("请输入密码");
                    return;
                }
                // Length is measured after trim, so a password of only spaces counts as empty and
                // is rejected by the check above.
                if (psd.length() < 6) {
                    doToast("密码最少6位");
                    return;
                }
                if (TextUtils.isEmpty(code)) {
                    doToast("请输入验证码");
                    return;
                }
                // Only a minimum of 6 characters is enforced; longer codes pass through to the
                // server.
                if (code.length() < 6) {
                    doToast("验证码不正确");
                    return;
                }
                // The code is optional; if present it must parse as a positive int. For example
                // "abc", a value too large for an int (both throw and become 0), "0" and "-5" are
                // all rejected, while "0012" passes as 12. The raw trimmed string, not the parsed
                // number, is what gets sent.
                if (!TextUtils.isEmpty(guanchanCode)) {
                    int value;
                    try {
                        value = Integer.valueOf(guanchanCode);
                    } catch (NumberFormatException e) {
                        value = 0;
                    }
                    if (value <= 0) {
                        doToast("请输入正确观禅码");
                        return;
                    }
                }
                // The agreement check comes last, so the dialog only appears once every field is
                // valid.
                if (!agreeImage.isSelected()) {
                    currencyDialog.show();
                    return;
                }
                setRegisterData(phone, code, psd, guanchanCode);
            }
        });

        // The type value 1 is passed as-is in the prompt request.
        getPromptData(1);
    }

    @Override
    public void finish() {
        super.finish();
        // Hiding the keyboard is also tied to the back arrow and to the close after the nickname
        // page, since both call finish.
        hideInputMethod();
    }

    /**
     * If building the JSON fails, the error is only printed and the request is still sent with
     * whatever fields were added.
     */
    public void getCodeMessage(final String phone) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phonenumber", phone);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The button is disabled before the request goes out, so repeated taps can't send
        // duplicate code requests; onCodeResult is the only place that re-enables it.
        codeBttn.setEnabled(false);
        codeBttn.setSelected(true);
        codeBttn.setText("正在获取");

        HttpRequest.getInstance().executePost(true, "/api.php?c=User&a=sendRegisterCode", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String resultMessage, String result) {
                onCodeResult(resultCode, resultMessage, result);
            }

            @Override
            public void onHttpFail(int resultCode, String resultMessage) {
                onCodeResult(resultCode, resultMessage, null);
            }
        });
    }

    /**
     * Success and failure callbacks both come here, and a fail always passes a null result, which
     * this method never reads.
     */
    public void onCodeResult(int resultCode, String resultMessage, String result) {
        if (resultCode == 0) {
            // 60 seconds in 1-second steps; the button stays disabled for the whole countdown.
            verifyTimer = new CountDownTimer(60 * 1000, 1000) {
                @Override
                public void onTick(long l) {
                    // Remaining milliseconds are cut down to whole seconds, e.g. 59400 ms shows
                    // "59s".
                    codeBttn.setText((l / 1000) + "s");
                }

                @Override
                public void onFinish() {
                    verifyTimer = null;
                    codeBttn.setEnabled(true);
                    codeBttn.setSelected(false);
                    codeBttn.setText("获取验证码");
                }
            }.start();
        } else {
            // On failure the button is reset at once so the user can retry, and the server's
            // message is shown.
            codeBttn.setEnabled(true);
            codeBttn.setSelected(false);
            codeBttn.setText("获取验证码");
            doToast(resultMessage);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the timer from updating the button after the activity is destroyed.
        if (verifyTimer != null) {
            verifyTimer.cancel();
        }
    }

    public void setRegisterData(final String phone, final String messagecode, final String password,
                                final String guanchanCode) {
        // Without a network the method stops before the loading dialog is shown, so nothing has to
        // be dismissed.
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }

        loadDialog.setLoadingMsg("正在注册");
        loadDialog.show();

        final App app = (App) getApplication();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phonenumber", phone);
            jsonObject.put("messagecode", messagecode);
            jsonObject.put("password", password);
            jsonObject.put("guanchan_number", guanchanCode);
            jsonObject.put("uuid", new DeviceUuidFactory(this).getDeviceUuid());
            // The device UUID, push token and a phone type of 2 are sent with the form fields.
            jsonObject.put("devicetoken", app.getJPushToken());
            jsonObject.put("phonetype", 2); // android
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(true, "/api.php?c=User&a=register", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String resultMessage, String result) {
                // The password is passed through because the response does not carry it and
                // saveLoginId needs it.
                onRegisterResult(resultCode, resultMessage, result, password, app);
            }

            @Override
            public void onHttpFail(int resultCode, String resultMessage) {
                onRegisterResult(resultCode, resultMessage, null, password, app);
            }
        });
    }

    /**
     * The loading dialog is dismissed first, so it is gone whichever branch follows.
     */
    public void onRegisterResult(int resultCode, String resultMessage, String result, String password, App app) {
        loadDialog.dismiss();
        String nickname = null;
        UserData userData = null;
        if (resultCode == 0) {
            try {
                // A null result, as passed from onHttpFail, makes the JSONObject constructor
                // throw, which lands in the catch below.
                JSONObject jsonObject = new JSONObject(result);
                int userid = RegHelper.getJSONInt(jsonObject, "userid");
                int usertype = RegHelper.getJSONInt(jsonObject, "usertype");
                int accounttype = RegHelper.getJSONInt(jsonObject, "accounttype");
                int userlevel = RegHelper.getJSONInt(jsonObject, "userlevel");
                int grade = RegHelper.getJSONInt(jsonObject, "grade");
                int gradeicon = RegHelper.getJSONInt(jsonObject, "gradeicon");
                String username = RegHelper.getJSONString(jsonObject, "username");
                nickname = RegHelper.getJSONString(jsonObject, "nickname");
                String picurl = RegHelper.getJSONString(jsonObject, "picurl");
                String token = RegHelper.getJSONString(jsonObject, "token");
                String anchor_name = RegHelper.getJSONString(jsonObject, "anchor_name");
                String userphone = RegHelper.getJSONString(jsonObject, "phone");
                String guanchan = RegHelper.getJSONString(jsonObject, "guanchan_number");
                // The response fields are passed by position; the zeros and empty strings fill
                // constructor slots that the response does not provide.
                userData = new UserData(userid, username, token, usertype, accounttype,
                        userlevel, grade, gradeicon, 0, 0, picurl, nickname, anchor_name,
                        "", "", "", userphone, guanchan);
            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure is turned into a failure code here, so the branch below shows a
                // message instead of using a half-built userData; the message is the network text
                // when result was null and the JSON text otherwise.
                resultCode = -1;
                resultMessage = getResources().getString(result == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (resultCode == 0) {
            // userData is non-null here because resultCode can stay 0 only when parsing finished.
            app.setUserData(userData);
            app.saveLoginId(userData.getUserphone(), password);
            // Two menu entries are told that data changed, so they can refresh for the new user.
            app.changedFragemtData("MainMenu", "menu_more");
            app.changedFragemtData("MainMenu", "menu_youzan");
            startLoginIm(userData);

            // 跳转开通昵称页面
            Intent intent = new Intent(this, NickNamePage.class);
            intent.putExtra("nickname", nickname);
            // This page stays open; whether it closes is decided in onActivityResult.
            startActivityForResult(intent, REQUEST_NICKNAME);
        } else {
            doToast(resultMessage);
        }
    }

    private void startLoginIm(UserData userData) {
        final TCLoginMgr tcLoginMgr = TCLoginMgr.getInstance();
        // Both outcomes only remove the callback, so an IM login failure never changes the
        // registration flow, which carries on to the nickname page.
        tcLoginMgr.setIMLoginCallback(new TCLoginMgr.IMLoginCallback() {
            @Override
            public void onIMSuccess() {
                tcLoginMgr.removeTCLoginCallback();
            }

            @Override
            public void onIMFailure(int code, String msg) {
                tcLoginMgr.removeTCLoginCallback();
            }
        });

        tcLoginMgr.setLoginUser(userData);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All three conditions must hold; a cancelled nickname page or a result without data
        // leaves this page open.
        if (requestCode == REQUEST_NICKNAME && resultCode == Activity.RESULT_OK && data != null) {
            // Only a true "register" extra closes this page, and the nickname page's Intent is
            // handed on unchanged as this page's result.
            if (data.getBooleanExtra("register", false)) {
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }

    public void getPromptData(int type) {
        // With no network the prompt is skipped without any message, unlike registration, which
        // shows one.
        if (!RegHelper.isNetwork(this)) {
            return;
        }

        // The loading drawable is cast to AnimationDrawable and started by hand; onPromptResult
        // clears and hides it.
        AnimationDrawable loadDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(loadDrawable);
        loadImage.setVisibility(View.VISIBLE);
        loadDrawable.start();

        JSONObject jsonObject = new JSONObject();
        final App app = (App) getApplication();
        try {
            jsonObject.put("type", type);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This call uses an overload that also takes the App and the value 60.
        HttpRequest.getInstance().executePost(app, true, "/api.php?c=Charity&a=tishiText",
                jsonObject, 60, new OnHttpResultListener() {
                    @Override
                    public void onHttpSuccess(int resultCode, String resultMessage, String result) {
                        onPromptResult(resultCode, resultMessage, result);
                    }

                    @Override
                    public void onHttpFail(int resultCode, String resultMessage) {
                        onPromptResult(resultCode, resultMessage, null);
                    }
                });
    }

    public void onPromptResult(int resultCode, String resultMessage, String result) {
        // The loader is cleared before the result is checked, so it goes away on both success and
        // failure.
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        String text = "";
        if (resultCode == 0) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // The text keeps its empty default until this line succeeds.
                text = RegHelper.getJSONString(jsonObject, "text");
            } catch (Exception e) {
                e.printStackTrace();
                resultCode = -1;
                resultMessage = getResources().getString(result == null ?
                        R.string.network_exception : R.string.json_exception);
            }
        }

        if (resultCode == 0) {
            promptText.setText(text);
        } else {
            // On failure the prompt area keeps its previous text and only a message is shown.
            doToast(resultMessage);
        }
    }
}
