/*
 * Runs the login screen: a phone-and-password form, QQ and WEIXIN sign-in through UMShareAPI, and
 * links to the registration, password-reset, agreement and privacy pages. Both login paths post to
 * the server, and their handlers share one pattern: code 0 with parseable JSON builds a UserData,
 * stores it on the App, starts the IM login and finishes with a "login" result, while any other
 * outcome shows a toast. The agreement checkbox (agreementImage) gates both paths, and the
 * agreement dialog can tick it. The keep checkbox (agreeImage) is saved as the keep flag, which
 * decides whether the stored password is filled in next time. Child pages report back through
 * onActivityResult, which may close this page.
 */
package com.tellaro.buddhas.pages;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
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
import com.tellaro.buddhas.utils.RegHelper;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.SocializeUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPage extends BaseActivity {

    /**
     * Request codes let onActivityResult tell which child page returned: registration, password
     * reset, or phone binding after a first third-party login.
     */
    private static final int REQUEST_CODE_REGISTER = 2;
    private static final int REQUEST_RESET_BTN = 3;
    private static final int REQUEST_RESET_BUND = 4;

    /**
     * View references are bound in onCreate and read later by the click handlers and the result
     * callbacks.
     */
    TextView registerText = null;
    EditText phoneEdit = null;
    EditText passwordEdit = null;
    TextView forgetText = null;
    TextView promptText = null;
    Button loginBttn = null;
    ImageView agreementImage = null;
    TextView agreementText = null;
    ImageView agreeImage = null;
    ImageView qq;
    ImageView wx;

    /**
     * The loading dialog is shown during the login and third-party requests and is dismissed first
     * in their result handlers. The ProgressDialog is only closed again in onResume.
     */
    LoadingDialog loadDialog = null;
    ProgressDialog dialog = null;
    CurrencyDialog currencyDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_page);

        // This sets up the status bar area for this page from the statusBarView placeholder.
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        loadDialog = new LoadingDialog(this);
        dialog = new ProgressDialog(this);

        final Bundle extras = getIntent().getExtras();
        final App app = (App) getApplication();

        LinearLayout titleMain = (LinearLayout) findViewById(R.id.titleLayout);
        titleMain.setBackgroundColor(getResources().getColor(R.color.transparent));

        ImageView appBlackButton = (ImageView) findViewById(R.id.appBack);
        // The title back arrow finishes with "login" false so the caller knows no login happened.
        // It also calls setPageChanged(1), but only when the page was started with extras.
        appBlackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (extras != null) app.setPageChanged(1);
                Intent i = new Intent();
                i.putExtra("login", false);
                setResult(RESULT_OK, i);
                finish();
            }
        });

        TextView appTitle = (TextView) findViewById(R.id.appTitle);
        appTitle.setTextColor(getResources().getColor(R.color.font_base_white));
        appTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19.0f);
        appTitle.setText("登录");

        registerText = (TextView) findViewById(R.id.registerText);
        phoneEdit = (EditText) findViewById(R.id.phoneEdit);
        passwordEdit = (EditText) findViewById(R.id.passwordEdit);
        forgetText = (TextView) findViewById(R.id.forgetText);
        promptText = (TextView) findViewById(R.id.promptText);
        agreeImage = (ImageView) findViewById(R.id.agreeImage);
        loginBttn = (Button) findViewById(R.id.loginBttn);
        agreementImage = (ImageView) findViewById(R.id.agreementImage);
        agreementText = (TextView) findViewById(R.id.agreementText);
        qq = (ImageView) findViewById(R.id.qqImg);
        wx = (ImageView) findViewById(R.id.wxImg);

        // The keep checkbox starts ticked, so a later successful login saves the keep flag as true
        // unless the user unticks it.
        agreeImage.setSelected(true);
        agreeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                agreeImage.setSelected(!agreeImage.isSelected());
            }
        });

        // Prefill runs before the TextWatcher below is attached, so the restored number is not
        // checked by it. The password is restored only when the keep flag saved at the last login
        // is true, and the cursor is moved to the end of the number.
        phoneEdit.setText(app.getLoginId());
        passwordEdit.setText(app.getWhetherKeep() ? app.getLoginPassword() : "");
        phoneEdit.setSelection(phoneEdit.getText().length());

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // This forces the first digit to be 1. Typing "5" into an empty field gives length 1,
            // not "1", so the field is cleared. The clear fires this watcher again with empty
            // text, and that pass empties the password too.
            @Override
            public void afterTextChanged(Editable editable) {
                String tel=phoneEdit.getText().toString();
                if (editable.toString().length() == 1) {
                    if(!tel.equals("1")) {
                        editable.clear();
                    }
                }
                // Any time the number becomes empty, the password is cleared so a stale saved
                // password is not left beside a new number.
                if(TextUtils.isEmpty(tel)){
                    passwordEdit.setText("");
                }
            }
        });

        registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(LoginPage.this, RegisterPage.class);
                // The result is handled in onActivityResult: when registration returns "register"
                // true, this page finishes as well.
                startActivityForResult(i, REQUEST_CODE_REGISTER);
            }
        });

        forgetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(LoginPage.this, PasswordResetPage.class);
                // When the reset page returns "reset" true, onActivityResult clears the password
                // field so the old password is not reused.
                startActivityForResult(i, REQUEST_RESET_BTN);
            }
        });

        agreementImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                agreementImage.setSelected(!agreementImage.isSelected());
            }
        });

        // The span ranges match this 13-character string. Indices 0–5 are the first bracketed
        // title, so the span ends at 6. Index 6 is the separator. Indices 7–12 are the second
        // title, so that span runs from 7 to 13.
        SpannableString ss = new SpannableString("《用户协议》、《隐私政策》");
        ss.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint tp) {
                // The span keeps the default link drawing but uses a fixed colour and no
                // underline.
                super.updateDrawState(tp);
                tp.setColor(0xFF6F2108);
                tp.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                Intent i = new Intent(LoginPage.this, WebViewPage.class);
                i.putExtra("title", "《用户协议》");
                i.putExtra("url", AppConstants.getHttpBaseUrl() + "/index.php?m=Home&c=Xieyi&a=zc_protocol");
                startActivity(i);
            }
        }, 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ss.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint tp) {
                super.updateDrawState(tp);
                tp.setColor(0xFF6F2108);
                tp.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                Intent i = new Intent(LoginPage.this, WebViewPage.class);
                i.putExtra("title", "《隐私政策》");
                i.putExtra("url", AppConstants.getHttpBaseUrl() + "/index.php?m=Home&c=Xieyi&a=zcysShuoming");
                startActivity(i);
            }
        }, 7, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // A transparent highlight hides the pressed-link background. LinkMovementMethod is what
        // lets the ClickableSpans in this TextView receive taps.
        agreementText.setHighlightColor(Color.TRANSPARENT);
        agreementText.append("我已阅读并同意");
        agreementText.append(ss);
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());

        currencyDialog = new CurrencyDialog(this);
        currencyDialog.setTitleText("用户协议及隐私政策");
        // The dialog reuses the same SpannableString, so the two links can also be tapped from
        // inside the dialog.
        currencyDialog.setMessage("为了更好地保障您的合法权益，请您阅读并同意以下协议", ss);
        currencyDialog.setCloseButton(true);
        currencyDialog.setSingleButton(false);
        currencyDialog.setNegativeClick("不同意", null);
        // Agreeing only ticks the agreement box and closes the dialog. The user must tap login or
        // a platform icon again, because the blocked action is not repeated.
        currencyDialog.setPositiveClick("同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                agreementImage.setSelected(true);
                dialog.dismiss();
            }
        });

        loginBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden before validation so toasts and the loading dialog are
                // not covered.
                hideInputMethod();
                startLogin();
            }
        });

        qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Third-party sign-in is blocked until the agreement is ticked. Otherwise
                // UMShareAPI fetches the platform profile and reports back through authListener.
                if (!agreementImage.isSelected()) {
                    currencyDialog.show();
                } else {
                    UMShareAPI.get(LoginPage.this).getPlatformInfo(LoginPage.this, SHARE_MEDIA.QQ, authListener);
                }
            }
        });

        wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!agreementImage.isSelected()) {
                    currencyDialog.show();
                } else {
                    UMShareAPI.get(LoginPage.this).getPlatformInfo(LoginPage.this, SHARE_MEDIA.WEIXIN, authListener);
                }
            }
        });
        // This loads the notice text shown in promptText. The request uses type 1, and
        // onPromptResult fills the view.
        getPromptData(1);
    }

    @Override
    public void finish() {
        super.finish();
        // The keyboard is hidden on every finish, including the success paths and the back paths.
        hideInputMethod();
    }


    /**
     * The profile callback for both platforms. onComplete turns the returned map into a server
     * login, and errors and cancellation only toast.
     */
    UMAuthListener authListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {

        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            loadDialog.setLoadingMsg("正在跳转...");
            loadDialog.show();
            String nickname = null, oppenid = null, picurl = null, uuid = null;
            try {
                // getString throws if "name", "iconurl" or "openid" is missing, which shows the
                // failure toast and stops. "uid" uses optString, so a missing uid becomes an empty
                // string instead.
                JSONObject jsonObject = new JSONObject(data);
                nickname = jsonObject.getString("name");
                picurl = jsonObject.getString("iconurl");
                oppenid = jsonObject.getString("openid");
                uuid = jsonObject.optString("uid");
            } catch (JSONException e) {
                e.printStackTrace();
                loadDialog.dismiss();
                doToast("获取信息失败");
                return;
            }
            if (platform.equals(SHARE_MEDIA.QQ)) {
                // Nicknames are cut to their first 8 characters before sending. A 10-character
                // name keeps characters 0–7.
                if (nickname.length() > 8) {
                    nickname = nickname.substring(0, 8);
                }
                getThridLogin("qq", nickname, picurl, oppenid, uuid);
            } else if (platform.equals(SHARE_MEDIA.WEIXIN)) {
                if (nickname.length() > 8) {
                    nickname = nickname.substring(0, 8);
                }
                getThridLogin("weixin", nickname, picurl, oppenid, uuid);
            }

        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            doToast("获取信息失败");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            doToast("取消登录");
        }
    };

    public void getThridLogin(String type,String nickname,String picurl,String oppenid,String uuid){
        loadDialog.setLoadingMsg("登录中...");
        // The loading dialog is shown before the network check, so the offline branch must dismiss
        // it before returning.
        loadDialog.show();
        //如果网络不可用
        if (!RegHelper.isNetwork(this)) {
            loadDialog.dismiss();
            doToast(R.string.no_network);
            return;
        }

        //发送第三方登录请求
        JSONObject jsonParams = new JSONObject();
        final App app = (App) getApplication();
        try {
            // The request body sends the platform type, openid, nickname, avatar URL, an empty
            // uuid, the push token and phonetype 2. A failed put is only logged, and the request
            // is still sent.
            jsonParams.put("logintype", type);
            jsonParams.put("oppenid", oppenid);
            jsonParams.put("nickname", nickname);
            jsonParams.put("picurl", picurl);
            jsonParams.put("uuid", "");
            jsonParams.put("devicetoken", app.getJPushToken());
            jsonParams.put("phonetype", 2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(true, "/api.php?c=User&a=otherLogin", jsonParams, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String dataString) {
                // Both the success and failure callbacks go through onThirdResult. The failure
                // path passes null data, so the handler decides from the code alone.
                onThirdResult(code, message, dataString, app);
            }

            @Override
            public void onHttpFail(int code, String message) {
                onThirdResult(code, message, null, app);
            }
        });
    }

    /**
     * Handles the third-party login reply. A parse exception changes code to -1 and picks a
     * network-exception message when data is null, or a JSON-exception message otherwise, so the
     * second code check then shows that toast.
     */
    public void onThirdResult(int code, String message, String dataString, App app) {
        loadDialog.dismiss();

        UserData userData = null;
        int isnew=-1;
        if (code == 0) {
            try {
                if (!TextUtils.isEmpty(dataString)) {
                    JSONObject jsonObject = new JSONObject(dataString);
                    int userid = RegHelper.getJSONInt(jsonObject, "userid");
                    int usertype = RegHelper.getJSONInt(jsonObject, "usertype");
                    int accounttype = RegHelper.getJSONInt(jsonObject, "accounttype");
                    int userlevel = RegHelper.getJSONInt(jsonObject, "userlevel");
                    int grade = RegHelper.getJSONInt(jsonObject, "grade");
                    int gradeicon = RegHelper.getJSONInt(jsonObject, "gradeicon");
                    int templateType = RegHelper.getJSONInt(jsonObject, "templetype");
                    int auth_type = RegHelper.getJSONInt(jsonObject, "auth_type");
                    String username = RegHelper.getJSONString(jsonObject, "username");

                    String nickname = RegHelper.getJSONString(jsonObject, "nickname");
                    String headPhoto = RegHelper.getJSONString(jsonObject, "picurl");
                    String token = RegHelper.getJSONString(jsonObject, "token");
                     String livecover = RegHelper.getJSONString(jsonObject, "live_cover");
                     // isnew starts at -1 and only changes when a reply is parsed, so a failed or
                     // empty reply never opens the phone-binding page.
                     isnew = RegHelper.getJSONInt(jsonObject, "isnew");
                    String phone = RegHelper.getJSONString(jsonObject, "phone");
                    String anchorName = RegHelper.getJSONString(jsonObject, "anchor_name");
                    String guanchanNumber = RegHelper.getJSONString(jsonObject, "guanchan_number");

                    userData = new UserData(userid, username, token, usertype, accounttype,
                            userlevel, grade, gradeicon, templateType, auth_type, headPhoto, nickname,
                            anchorName, livecover, "", "", phone, guanchanNumber);
                }
            } catch (Exception e) {
                e.printStackTrace();
                code = -1;
                message = getResources().getString(dataString == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (code == 0) {
            //赋值全局变量
            app.setUserData(userData);
            // Unlike phone login, this saves an empty id and password, so the phone form keeps no
            // credentials from a third-party login.
            app.saveLoginId("", "");
            app.setWhetherKeep(agreeImage.isSelected());
            // Both MainMenu fragments, menu_more and menu_youzan, are marked changed so they
            // refresh for the new user.
            app.changedFragemtData("MainMenu", "menu_more");
            app.changedFragemtData("MainMenu", "menu_youzan");
            // 启动腾讯云登录
            startLoginIm(userData);
            // A reply with isnew 1 opens BindingPhonePage with typeid 1. This page then stays open
            // until onActivityResult receives "bund" true. Any other value finishes here with
            // "login" true.
            if(isnew==1){
                Intent intent=new Intent(this,BindingPhonePage.class);
                intent.putExtra("typeid",1);
                startActivityForResult(intent,REQUEST_RESET_BUND);
            }else {
                Intent intent=new Intent();
                intent.putExtra("login", true);
                setResult(RESULT_OK,intent);
                finish();
            }
        } else doToast(message);
    }

    /**
     * Checks run in this order, and each one stops at the first failure: network, empty number,
     * number format, empty password, password length, then agreement. The request is sent only
     * after all of them pass.
     */
    public void startLogin() {

        //如果网络不可用
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }

        //获得输入的数据
        String phoneNumber = phoneEdit.getText().toString();
        String password = passwordEdit.getText().toString();

        //数据校验
        if (phoneNumber.equals("")) {
            doToast("请输入手机号");
            return;
        }

        if (!RegHelper.isMobileNO(phoneNumber)) {
            doToast("手机号格式不正确");
            return;
        }

        if (password.equals("")) {
            doToast("请输入密码");
            return;
        }

        // Lengths from 6 to 16 are accepted. A 5-character password gets the length toast, and so
        // does a 17-character one.
        if (password.length() < 6 || password.length() > 16) {
            doToast("密码是6-16位");
            return;
        }

        // Unlike the other checks, this one opens the agreement dialog instead of showing a toast.
        if (!agreementImage.isSelected()) {
            currencyDialog.show();
            return;
        }

        //发送登录请求
        loadDialog.setLoadingMsg("登录中...");
        loadDialog.show();

        final App app = (App) getApplication();

        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("phonenumber", phoneNumber);
            jsonParams.put("password", password);
            jsonParams.put("devicetoken", app.getJPushToken());
            jsonParams.put("phonetype", 2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(true, "/api.php?c=User&a=login", jsonParams, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String dataString) {
                // The typed password is passed along so the result handler can save it with the
                // phone number after a successful login.
                onLoginResult(code, message, dataString, password, app);
            }

            @Override
            public void onHttpFail(int code, String message) {
                onLoginResult(code, message, null, password, app);
            }
        });
    }

    /**
     * Handles the phone-login reply the same way as onThirdResult. Code 0 plus a parsed body
     * becomes a UserData, and an exception rewrites code and message so the failure toast shows.
     */
    public void onLoginResult(int code, String message, String dataString, String password, App app) {
        loadDialog.dismiss();

        UserData userData = null;

        if (code == 0) {
            try {
                if (!TextUtils.isEmpty(dataString)) {
                    JSONObject jsonObject = new JSONObject(dataString);
                    int userid = RegHelper.getJSONInt(jsonObject, "userid");
                    String usernumber = RegHelper.getJSONString(jsonObject, "username");
                    String token = RegHelper.getJSONString(jsonObject, "token");
                    int usertype = RegHelper.getJSONInt(jsonObject, "usertype");
                    int accounttype = RegHelper.getJSONInt(jsonObject, "accounttype");
                    int userlevel = RegHelper.getJSONInt(jsonObject, "userlevel");
                    int grade = RegHelper.getJSONInt(jsonObject, "grade");
                    int gradeicon = RegHelper.getJSONInt(jsonObject, "gradeicon");
                    int templateType = RegHelper.getJSONInt(jsonObject, "templetype");
                    int auth_type = RegHelper.getJSONInt(jsonObject, "auth_type");
                    String picurl = RegHelper.getJSONString(jsonObject, "picurl");
                    String nickname = RegHelper.getJSONString(jsonObject, "nickname");
                    String livecover = RegHelper.getJSONString(jsonObject, "live_cover");
                    String phone = RegHelper.getJSONString(jsonObject, "phone");
                    String anchorName = RegHelper.getJSONString(jsonObject, "anchor_name");
                    String guanchanNumber = RegHelper.getJSONString(jsonObject, "guanchan_number");

                    userData = new UserData(userid, usernumber, token, usertype, accounttype,
                                            userlevel, grade, gradeicon, templateType, auth_type,
                                            picurl, nickname, anchorName, livecover, "", "",
                                            phone, guanchanNumber);
                }
            } catch (Exception e) {
                e.printStackTrace();
                code = -1;
                message = getResources().getString(dataString == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (code == 0) {
            //赋值全局变量
            app.setUserData(userData);
            // The phone from the server reply and the typed password are saved. The onCreate
            // prefill then restores them, and the password only when the keep flag stored on the
            // next line is true.
            app.saveLoginId(userData.getUserphone(), password);
            app.setWhetherKeep(agreeImage.isSelected());
            app.changedFragemtData("MainMenu", "menu_more");
            app.changedFragemtData("MainMenu", "menu_youzan");
            // 启动腾讯云登录
            startLoginIm(userData);

            // Phone login always finishes here with "login" true. It has no phone-binding step.
            Intent intent=new Intent();
            intent.putExtra("login", true);
            setResult(RESULT_OK, intent);
            finish();
        } else doToast(message);
    }

    /**
     * 腾云IM登录
     */
    private void startLoginIm(UserData userData) {
        // The callback is registered before setLoginUser so it is in place when the user is handed
        // over. On success it unregisters itself, so it does not stay attached to the shared
        // manager.
        final TCLoginMgr tcLoginMgr = TCLoginMgr.getInstance();
        tcLoginMgr.setIMLoginCallback(new TCLoginMgr.IMLoginCallback() {
            @Override
            public void onIMSuccess() {
                tcLoginMgr.removeTCLoginCallback();
            }

            @Override
            public void onIMFailure(int errCode, String errInfo) {
            }
        });
        tcLoginMgr.setLoginUser(userData);
    }

    /**
     * Fetches the notice text for the given type. When offline it returns silently, without a
     * toast, since the notice is not essential.
     */
    public void getPromptData(int type) {

        if (!RegHelper.isNetwork(this))
            return;

        JSONObject jsonParams = new JSONObject();
        App app = (App) getApplication();
        try {
            jsonParams.put("type", type);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(app, true, "/api.php?c=Charity&a=tishiText", jsonParams, 60, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String dataString) {
                onPromptResult(code, message, dataString);
            }

            @Override
            public void onHttpFail(int code, String message) {
                onPromptResult(code, message, null);
            }
        });
    }

    /**
     * An empty reply body leaves notice as an empty string, so a code-0 reply with no data clears
     * promptText. Failures show a toast and leave the text as it was.
     */
    public void onPromptResult(int code, String message, String dataString) {
        String notice = "";

        if (code == 0) {
            try {
                if (!TextUtils.isEmpty(dataString)) {
                    // 解析JSON格式的字符串
                    JSONObject jsonObject = new JSONObject(dataString);
                    notice = RegHelper.getJSONString(jsonObject, "text");
                }
            } catch (Exception e) {
                e.printStackTrace();
                code = -1;
                message = getResources().getString(dataString == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (code == 0) promptText.setText(notice);
        else doToast(message);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = new Intent();
            i.putExtra("login", false);
            setResult(RESULT_OK, i);
            finish();
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to UMShareAPI first, so the platform authorisation started by the
        // QQ and WEIXIN icons can finish and reach authListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_REGISTER && resultCode == RESULT_OK && data != null) {
            if (data.getBooleanExtra("register", false)) {
                // After a successful registration this page closes without setting a result of its
                // own.
                finish();
            }
        }
        if (requestCode == REQUEST_RESET_BTN && resultCode == RESULT_OK && data != null) {
            if (data.getBooleanExtra("reset", false)) {
                passwordEdit.setText("");
            }
        }

        // The phone-binding page, opened after a first third-party login, returns "bund" true once
        // binding is done. The login result is reported only at that point.
        if (requestCode == REQUEST_RESET_BUND && resultCode == RESULT_OK && data != null) {
            if (data.getBooleanExtra("bund", false)) {//退出登录页
                Intent i=new Intent();
                i.putExtra("login", true);
                setResult(RESULT_OK,i);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The share API is released when the page is destroyed.
        UMShareAPI.get(this).release();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        UMShareAPI mShareAPI = UMShareAPI.get( this );
        // The share API state is saved with the activity so a pending authorisation can survive
        // the activity being recreated.
        mShareAPI.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the page comes back to the foreground, the ProgressDialog created in onCreate is
        // closed if it is open.
        SocializeUtils.safeCloseDialog(dialog);
    }
}
