/*
 * An Android form that binds a payout account, whose kind is chosen by the intent's "paytype": 1
 * and 2 are account types and 3 is a bank card with a bank picker and prefilled values. The commit
 * button checks the inputs and calls getAttentionBtn, which posts to the bind endpoint.
 * onFeplyResult then opens BindingStatusPage on success or handles the error. When that page
 * reports binding true, this form passes RESULT_OK with "binding" true back to its caller and
 * closes.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.tellaro.buddhas.dialog.ListBankDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.SelectObject;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.RegHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BindingAccountPage extends BaseActivity {

    TextView   appTitle         = null;
    TextView   nameText         = null;
    EditText   nameEdit         = null;
    LinearLayout bankLayout     = null;
    TextView   bankText         = null;
    TextView   accountTitle     = null;
    EditText   accountEdit      = null;
    Button     commitBttn       = null;
    LinearLayout messageFrame   = null;
    TextView   messageText      = null;

    LoadingDialog          loadDialog   = null;
    ListBankDialog       bankDialog     = null;
    /**
     * Only 1, 2 and 3 get their own labels; any other value keeps the layout's defaults and hides
     * both the bank row and the notice.
     */
    int paytype   = -1;
    String realname = "";
    String bankname = "";
    String banknumber = "";
    ArrayList<String> banklist = null;

    /**
     * A value of 1 switches the bank-card title and button to the "change card" wording.
     */
    int bankChanged   = 0;

    private static final int BINDINGS_STATUS   = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.binding_account_page);

        RegHelper.setStatuBarPage(this,findViewById(R.id.statusBarView));

        loadDialog  = new LoadingDialog(this);
        bankDialog  = new ListBankDialog(this);
        // The intent must carry extras, because getExtras() returns null without them; getInt
        // gives 0 when "paytype" is absent.
        paytype     = getIntent().getExtras().getInt("paytype");
        realname    = getIntent().getExtras().getString("realname");
        bankname    = getIntent().getExtras().getString("bankname");
        banknumber  = getIntent().getExtras().getString("banknumber");
        banklist    = getIntent().getExtras().getStringArrayList("banklist");
        bankChanged = getIntent().getIntExtra("bankChanged",0);

        findViewById(R.id.appBack).setOnClickListener(new View.OnClickListener(){
             @Override
             public void onClick(View arg0) {
                  finish();
             }
        });

        appTitle      = (TextView)    findViewById(R.id.appTitle);
        nameText      = (TextView)    findViewById(R.id.nameText);
        nameEdit      = (EditText)    findViewById(R.id.nameEdit);
        bankLayout    = (LinearLayout)findViewById(R.id.bankLayout);
        bankText      = (TextView)    findViewById(R.id.bankText);
        accountTitle  = (TextView)    findViewById(R.id.accountTitle);
        accountEdit   = (EditText)    findViewById(R.id.accountEdit);
        commitBttn    = (Button)      findViewById(R.id.commitBttn);
        messageFrame  = (LinearLayout) findViewById(R.id.messageFrame);
        messageText   = (TextView)    findViewById(R.id.messageText);

        bankLayout.setVisibility(paytype==3 ? View.VISIBLE : View.GONE);
        messageFrame.setVisibility(paytype==1 || paytype==2 || paytype==3 ? View.VISIBLE : View.GONE);

        // The name can be typed only when none came from the intent; otherwise it is shown
        // read-only.
        nameEdit.setVisibility(TextUtils.isEmpty(realname) ? View.VISIBLE : View.GONE);
        nameText.setVisibility(TextUtils.isEmpty(realname) ? View.GONE : View.VISIBLE);
        nameText.setText(realname);
        if(paytype==1){
            appTitle.setText("支付宝绑定");
            accountEdit.setHint("仅支持本人支付宝账号");
            accountTitle.setText("支付宝账号:");
            messageText.setText("1.身份证信息同已提交信息保持一致" +
                    "\n2.为保证打款成功支付宝账号必须是自己姓名实名认证的账号");
        }else if(paytype==2){
            appTitle.setText("微信绑定");
            accountEdit.setHint("仅支持本人微信账号");
            accountTitle.setText("微信账号:");
            messageText.setText("1.身份证信息同已提交信息保持一致" +
                    "\n2.为保证打款成功支付宝账号必须是自己姓名实名认证的账号");
        }else if(paytype==3){
            appTitle.setText(bankChanged==1 ? "更换银行卡":"绑定银行卡");
            commitBttn.setText(bankChanged==1 ? "确定":"绑定");
            accountEdit.setHint("仅支持本人银行卡账号");
            accountTitle.setText("银行卡账号:");
            bankText.setText(bankname);
            accountEdit.setText(banknumber);
            // Puts the cursor after the prefilled number, so banknumber must be non-null whenever
            // paytype is 3.
            accountEdit.setSelection(banknumber.length());
            messageText.setText("1.身份证信息同已提交信息保持一致" +
                    "\n2.为保证打款成功银行卡账号必须是自己姓名实名认证的账号");
        }

        bankLayout.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // The list is rebuilt on each open with the index as the id, so banklist must be
                // non-null by this point.
                List<SelectObject> list = new ArrayList<SelectObject>();
                for (int i = 0; i < banklist.size(); i++) {
                    list.add(new SelectObject(i,banklist.get(i)));
                }
                bankDialog.setTitle("支持银行");
                bankDialog.setDataList(list);
                bankDialog.show();
            }
        });

        bankDialog.setOnItemSelectListener(new ListBankDialog.OnItemSelectListener(){
            @Override
            public void onItemSelect(SelectObject object) {
                if(object!=null){
                    // The chosen text goes into bankText, which is the value the commit handler
                    // reads and submits.
                    bankText.setText(object.content);
                }
            }
        });
        commitBttn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                hideInputMethod();
                String number  = accountEdit.getText().toString().trim();
                String bank    = bankText.getText().toString().trim();
                String rname   = nameEdit.getText().toString().trim();

                // A bank label still equal to the prompt text counts as no bank chosen; this check
                // applies to bank cards only.
                if(bank.equals("请选择银行") && paytype==3){
                    doToast("请选择银行");return;
                }
                if(TextUtils.isEmpty(number)){
                    doToast("请输入账号");return;
                }
                // Only the length is checked, and only for cards: 15 characters is rejected and 16
                // passes.
                if(number.length() < 16 && paytype==3){
                    doToast("请输入正确的银行卡号");return;
                }
                // A typed name is required only when the intent gave no real name.
                if(TextUtils.isEmpty(realname) && TextUtils.isEmpty(rname)){
                    doToast("请输入真实姓名");return;
                }
                // A typed name wins over the intent's name, and the bank name is sent empty for
                // non-card types.
                getAttentionBtn(paytype,number,paytype==3 ? bank : "",rname.equals("") ? realname : rname);
            }
        });
    }

    /**
     * 提交绑定账号
     */
    public void getAttentionBtn(final int type, final String number, String bank, String rname) {
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        JSONObject paramers = new JSONObject();
        App       app       = (App) this.getApplication();
        UserData  user      = app.getUserData();
        try {
            // Without a stored user, userid and token go out as empty strings; a failing put is
            // only printed and the request still goes out.
            paramers.put("userid", user == null ? "": Integer.valueOf(user.getUserid()));
            paramers.put("token",  user == null ? "": user.getToken());
            paramers.put("paytype",type);
            // Always 1 here, because this form only binds an account.
            paramers.put("isbind", 1);
            paramers.put("account_number",  number);
            paramers.put("bankname", bank);
            paramers.put("realname", rname);
        }catch(Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(true, "/api.php?c=My&a=tixianBind", paramers, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int index, String info, String data) {
                // The submitted number travels with the result so the status page can show it.
                onFeplyResult(index, info, data, number);
            }

            @Override
            public void onHttpFail(int error, String errorMsg) {
                onFeplyResult(error, errorMsg, null, number);
            }
        });
    }

    public void onFeplyResult(int index, String info, String data, String number){

        loadDialog.dismiss();
        int state = index;
        if(state==0) {
            // On success the status page gets the type, the number and the change flag, and its
            // result comes back to onActivityResult.
            Intent mIntent = new Intent(this,BindingStatusPage.class);
            mIntent.putExtra("paytype", paytype);
            mIntent.putExtra("account_number", number);
            mIntent.putExtra("bankChanged", bankChanged);
            startActivityForResult(mIntent,BINDINGS_STATUS);
        }else {
            // State 2 clears the stored user and opens login without a request code, and every
            // failure also shows the server's message.
            if(state==2){
                App app = (App)this.getApplication();
                app.setUserData(null);
                Intent mIntent = new Intent(this,LoginPage.class);
                this.startActivity(mIntent);
            }
            doToast(info);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == BINDINGS_STATUS && resultCode == RESULT_OK && data != null) {
            // Forwards the success only when the status page sets "binding" true; any other return
            // leaves this form open.
            if(data.getBooleanExtra("binding", false)){
               Intent mIntent  = new Intent();
               mIntent.putExtra("binding", true);
               this.setResult(RESULT_OK, mIntent);
               this.finish();
            }
        }
    }
}
