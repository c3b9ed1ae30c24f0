/*
 * Binds a phone number to the current user: it collects the number, an SMS code, an optional
 * guanchan number and a password entered twice, checks them locally in a fixed order and posts
 * them to the server. On start it also requests a prompt text with type BUND_NEXT and shows it in
 * mesText; any password edit clears that text again. The code button requests an SMS code and
 * stays disabled until a 60-second countdown ends, and onDestroy cancels that countdown. A
 * successful bind shows a confirmation dialog whose button stores the new phone in the user data,
 * notifies the MainMenu fragment and finishes with a "bund"=true result.
 */
package com.tellaro.buddhas.pages;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.tellaro.buddhas.dialog.CurrencyDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.RegHelper;

import org.json.JSONObject;

public class BindingPhonePage extends BaseActivity {
    EditText phoneEdit=null;
    EditText codeEdit=null;
    Button codeBttn=null;
    EditText guanchanEdit=null;
    EditText pwdEditRight=null;
    EditText pwdEdit=null;
    EditText again_pwdEditRight=null;
    EditText again_pwdEdit=null;
    Button comitBtn=null;
    CountDownTimer verifyTimer=null;
    LoadingDialog loadDialog=null;
    CurrencyDialog currencyDialog=null;
    TextView mesText=null;
    ImageView loadImage=null;
    LinearLayout dataLayout=null;
    TextView dataText=null;
    LinearLayout networkLayout=null;
    TextView networkBttn=null;

    /**
     * Overwritten in onCreate from the "typeid" extra (0 if the key is absent); 1 shows the skip
     * action and makes back report a "bund" result, any other value makes back just finish.
     */
    int typeid=-1;

    /**
     * Used twice: as the type sent to the prompt-text request and as the request code that
     * onActivityResult checks.
     */
    private final static int BUND_NEXT=2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.binding_phone_page);
        RegHelper.setStatuBarPage(BindingPhonePage.this,findViewById(R.id.statusBarView));
        Bundle bundle=getIntent().getExtras();
        // Requires the launching intent to carry extras; getExtras() returns null otherwise and
        // getInt would throw.
        typeid=bundle.getInt("typeid");

        currencyDialog=new CurrencyDialog(BindingPhonePage.this);
        loadDialog=new LoadingDialog(BindingPhonePage.this);
        /**
         * att:设置标题
         */
        final ImageView appBack=(ImageView)findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same result as the skip action, so for typeid 1 leaving by back also counts as
                // "bund" and refreshes the MainMenu fragment.
                if(typeid==1){
                    App app = (App) getApplication();
                    Intent intent = new Intent();
                    intent.putExtra("bund", true);
                    setResult(RESULT_OK, intent);
                    app.changedFragemtData("MainMenu", "menu_more");
                }
                finish();
            }
        });
        TextView appTitle=(TextView)findViewById(R.id.appTitle);
        appTitle.setText("绑定手机号");
        TextView appRightText=(TextView)findViewById(R.id.appRightText);
        // The skip action is offered only when typeid is 1.
        appRightText.setVisibility(typeid==1?View.VISIBLE:View.GONE);
        appRightText.setText("跳过");
        appRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App app = (App) getApplication();
                Intent intent = new Intent();
                intent.putExtra("bund", true);
                setResult(RESULT_OK, intent);
                app.changedFragemtData("MainMenu", "menu_more");
                finish();
            }
        });

        /**
         * att:绑定字段
         */
        phoneEdit=(EditText)findViewById(R.id.phoneEdit);
        codeEdit=(EditText)findViewById(R.id.codeEdit);
        codeBttn=(Button)findViewById(R.id.codeBttn);
        guanchanEdit=(EditText)findViewById(R.id.guanchanEdit);
        pwdEditRight=(EditText)findViewById(R.id.pwdEditRight);
        pwdEdit=(EditText)findViewById(R.id.pwdEdit);
        again_pwdEditRight=(EditText)findViewById(R.id.again_pwdEditRight);
        again_pwdEdit=(EditText)findViewById(R.id.again_pwdEdit);
        comitBtn=(Button)findViewById(R.id.comitBtn);
        /**
         * att:数据加载
         */
        mesText=(TextView)findViewById(R.id.mesText);
        loadImage=(ImageView)findViewById(R.id.loadImage);
        dataLayout=(LinearLayout)findViewById(R.id.dataLayout);
        dataText=(TextView)findViewById(R.id.dataText);
        networkLayout=(LinearLayout)findViewById(R.id.networkLayout);
        networkBttn=(TextView)findViewById(R.id.networkBttn);

        /**
         * att:输入框做限定处理
         */
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String mobilephone=phoneEdit.getText().toString().trim();
                // Only the first character is checked: when the field holds exactly one character
                // that is not "1", it is cleared, so a number can only start with 1 (typing "2" or
                // a space empties the field).
                if(s.toString().length()==1){
                    if(!mobilephone.equals("1")){
                        s.clear();
                    }
                }
            }
        });
        pwdEdit.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Hides the server prompt text as soon as the user types a password.
                mesText.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {
                String pwd=pwdEdit.getText().toString().trim();

                int counter=s.toString().length();
                // The side view shows while the raw length is under 13 characters and hides at 13
                // or more.
                pwdEditRight.setVisibility(counter<13?View.VISIBLE:View.GONE);
                // Enables on the password alone, while the confirm watcher below requires both
                // fields, so the button state follows whichever field changed last.
                comitBtn.setEnabled((pwd.length()>0));
            }
        });
        again_pwdEdit.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String pwd=pwdEdit.getText().toString().trim();
                String again_pwd=again_pwdEdit.getText().toString().trim();
                int counter=s.toString().length();
                again_pwdEditRight.setVisibility(counter<13?View.VISIBLE:View.GONE);
                comitBtn.setEnabled((pwd.length()>0&&again_pwd.length()>0));
            }
        });

        /**
         * att:获取验证码
         */
        codeBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputMethod();
                String mobilephone=phoneEdit.getText().toString().trim();
                // The same phone checks as on submit run before any code request, so the button is
                // not disabled for an empty or malformed number.
                if(TextUtils.isEmpty(mobilephone)){
                    doToast("请输入您的手机号");
                }else {
                    if(!RegHelper.isMobileNO(mobilephone)) {
                        doToast("手机号格式不正确");
                    }else {
                        getCodeMessage(mobilephone);
                    }
                }
            }
        });
        /**
         * att:提交数据
         */
        comitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputMethod();
                String mobilephone=phoneEdit.getText().toString().trim();
                String authcode=codeEdit.getText().toString().trim();
                String guanchanNumber=guanchanEdit.getText().toString().trim();
                String password=pwdEdit.getText().toString().trim();
                String again_password=again_pwdEdit.getText().toString().trim();
                // Checks stop at the first failure with one toast. The guanchan number is
                // optional: empty passes, but a non-empty value must have at least 6 characters
                // and must not be "000000" (e.g. "12345" is rejected). Passwords need at least 6
                // characters and must match; no upper length is checked here.
                if(TextUtils.isEmpty(mobilephone)){
                    doToast("请输入您的手机号");
                }else if(!RegHelper.isMobileNO(mobilephone)){
                    doToast("手机号格式不正确");
                }else if(TextUtils.isEmpty(authcode)){
                    doToast("请输入验证码");
                }else if(authcode.length()<6){
                    doToast("验证码不正确");
                }else if(!TextUtils.isEmpty(guanchanNumber)&&guanchanNumber.equals("000000")){
                    doToast("请输入正确观禅号");
                }else if(!TextUtils.isEmpty(guanchanNumber)&&guanchanNumber.length()<6){
                    doToast("请输入正确观禅号");
                }else if(TextUtils.isEmpty(password)){
                    doToast("请输入密码");
                }else if(password.length()<6){
                    doToast("请输入 6-16位数字、字母组合登录密码");
                }else if(TextUtils.isEmpty(again_password)){
                    doToast("请再次输入密码");
                }else if(!password.equals(again_password)){
                    doToast("密码输入不一致");
                }else {
                    // The two passwords are equal at this point, so sending either one is
                    // equivalent.
                    setBundBtn(mobilephone,authcode,guanchanNumber,password,again_password);
                }
            }
        });

        // Started only after all views exist, because onPromptResult writes into loadImage and
        // mesText.
        getPromptData(BUND_NEXT);
    }
    public void getPromptData(final int type){
        // Without a network it returns before the spinner starts, so nothing needs hiding and
        // mesText stays empty.
        if (!RegHelper.isNetwork(BindingPhonePage.this)) {
            return;
        }
        // The loading animation runs until onPromptResult clears the drawable.
        AnimationDrawable drawable=(AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(drawable);
        loadImage.setVisibility(View.VISIBLE);
        drawable.start();

        JSONObject json=new JSONObject();
        final App app=(App) getApplication();
        app.getUserData();
        try {
            json.put("type",type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(app, true, "/api.php?c=Charity&a=tishiText",json, 60, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int httpid, String message, String response) {
                // Success and failure share one handler; failure passes a null response.
                onPromptResult(httpid,message,response);
            }
            @Override
            public void onHttpFail(int httpid, String message) {
                onPromptResult(httpid,message,null);
            }
        });
    }
    /**
     * httpid 0 means success; the "text" field of the JSON body goes into mesText. If parsing
     * throws, the call is treated as failed (httpid -1) with a resource message chosen by whether
     * a response exists, and that message is shown as a toast. An empty successful body leaves
     * mesText blank.
     */
    public void onPromptResult(int httpid,String message,String response){
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        String text="";
        if(httpid==0){
            try {
                if(!TextUtils.isEmpty(response)){
                    JSONObject rsobj=new JSONObject(response);
                    text=RegHelper.getJSONString(rsobj,"text");
                }
            } catch (Exception e) {
                e.printStackTrace();
                httpid=-1;
                message=getResources().getString(response==null?R.string.network_exception:R.string.json_exception);
            }
        }
        if(httpid==0){
            mesText.setText(text);

        }else {
            doToast(message);
        }
    }

    /**
     * Shows a blocking loading dialog until onBundBtnResult dismisses it. A missing stored user
     * sends empty userid and token strings instead of failing locally.
     */
    public void setBundBtn(final String phonenumber,String messagecode,String guanchan_number,String password,final String again_password){
        loadDialog.setLoadingMsg("提交中");
        loadDialog.show();
        JSONObject json=new JSONObject();
        final App app=(App)getApplication();
        UserData ud=app.getUserData();
        try {
            json.put("userid",ud==null?"":ud.getUserid());
            json.put("token",ud==null?"":ud.getToken());
            json.put("phonenumber",phonenumber);
            json.put("messagecode",messagecode);
            json.put("guanchan_number",guanchan_number);
            // The password sent is the confirmation value, which the submit checks made equal to
            // the first entry.
            json.put("password",again_password);
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(true,"/api.php?c=User&a=bindPhoneAction",json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int httpid, String message, String response){
                onBundBtnResult(httpid,message,response,phonenumber,app);
            }
            @Override
            public void onHttpFail(int httpid, String message) {
                onBundBtnResult(httpid,message,null,phonenumber,app);
            }
        });
    }
    /**
     * On success nothing changes until the dialog button is pressed. On failure every code shows
     * the server message, and code 2 also clears the stored user and opens the login page while
     * this page stays open.
     */
    public void onBundBtnResult(int httpid, String message, String response, final String phonenumber,final App app){
        loadDialog.dismiss();

        if(httpid==0){
            currencyDialog.setSingleButton(true);
            currencyDialog.setMessage1Gravity(Html.fromHtml("<font color='#fc9153'>恭喜您，</font>手机号码绑定成功!"));
            currencyDialog.setPositiveClick("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UserData ud=app.getUserData();
                    // Only the phone field changes; the updated object is saved back through the
                    // App so other screens read the new number.
                    if(ud!=null)ud.setUserphone(phonenumber);
                    app.updateUserData(ud);

                    app.changedFragemtData("MainMenu","menu_more");

                    Intent intent=new Intent();
                    intent.putExtra("bund",true);
                    setResult(RESULT_OK,intent);
                    finish();
                }
            });
            currencyDialog.show();
        }else {
            if(httpid==2){
                app.setUserData(null);
                startActivity(new Intent(BindingPhonePage.this,LoginPage.class));
            }
            doToast(message);
        }
    }

    /**
     * The button is disabled and marked selected before the request, so repeated taps cannot send
     * a second request while one is pending.
     */
    public void getCodeMessage(String phonenumber){
        JSONObject json=new JSONObject();
        try {
            json.put("phonenumber",phonenumber);
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        codeBttn.setEnabled(false);
        codeBttn.setSelected(true);
        codeBttn.setText("正在获取");

        HttpRequest.getInstance().executePost(true,"/api.php?c=User&a=sendRegisterCode",json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int httpid, String message, String response){
                onCodeResult(httpid,message,response);
            }
            @Override
            public void onHttpFail(int httpid, String message) {
                onCodeResult(httpid,message,null);
            }
        });
    }

    /**
     * Success starts a 60 s countdown ticking every second that shows whole seconds via integer
     * division (e.g. 45500 ms shows "45s") and restores the button when it ends; failure restores
     * the button at once and shows the server message.
     */
    public void onCodeResult(int httpid,String message,String response){
        if(httpid==0){
            verifyTimer=new CountDownTimer(60000,1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    codeBttn.setText(millisUntilFinished / 1000 + "s");
                }

                @Override
                public void onFinish() {
                    codeBttn.setEnabled(true);
                    codeBttn.setSelected(false);
                    codeBttn.setText("获取验证码");
                }
            };
            verifyTimer.start();
        }else{
            codeBttn.setEnabled(true);
            codeBttn.setSelected(false);
            codeBttn.setText("获取验证码");

            doToast(message);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes this page as well when a page started with request code BUND_NEXT returns OK with
        // "bund" set to true.
        if(requestCode==BUND_NEXT&&resultCode==RESULT_OK){
            if(data!=null){
                if(data.getBooleanExtra("bund",false))finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelled before the activity goes away so later ticks or onFinish do not update the
        // button of a destroyed page.
        if(verifyTimer!=null){
            verifyTimer.cancel();
            verifyTimer=null;
        }
        super.onDestroy();
    }
}
