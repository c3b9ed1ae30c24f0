/*
 * Collects a person's details about a temple that wants to join, checks that every field is filled
 * in and posts them to the server. setJoinData sends the request behind a loading dialog.
 * onJoinResult then either shows the server message in a one-button dialog, whose button closes
 * the page, or shows a toast. A status of 2 first clears the stored user and opens the login page.
 */
package com.tellaro.buddhas.pages;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

public class BuddhismJoinPage extends BaseActivity {

    EditText nameEdit = null;
    EditText mobileEdit = null;
    EditText templeEdit = null;
    EditText areaEdit = null;
    EditText contentEdit = null;
    TextView msgText = null;
    TextView serviceText = null;
    Button submitBttn = null;
    LoadingDialog loadDialog = null;
    CurrencyDialog currencyDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buddhism_join_page);

        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        loadDialog = new LoadingDialog(BuddhismJoinPage.this);
        // Set up once as a centred dialog with a single button; that button closes the page after
        // a successful submit.
        currencyDialog = new CurrencyDialog(BuddhismJoinPage.this);
        currencyDialog.setMessageGravity(Gravity.CENTER);
        currencyDialog.setSingleButton(true);

        ImageView backButton = (ImageView) findViewById(R.id.appBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleText = (TextView) findViewById(R.id.appTitle);
        titleText.setText("寺院加入");

        nameEdit = (EditText) findViewById(R.id.nameEdit);
        mobileEdit = (EditText) findViewById(R.id.mobileEdit);
        templeEdit = (EditText) findViewById(R.id.templeEdit);
        areaEdit = (EditText) findViewById(R.id.areaEdit);
        contentEdit = (EditText) findViewById(R.id.contentEdit);
        msgText = (TextView) findViewById(R.id.msgText);
        serviceText = (TextView) findViewById(R.id.serviceText);
        submitBttn = (Button) findViewById(R.id.submitBttn);

        msgText.setText("我们在收到你填写的信息后会尽快处理");
        // The number is coloured using Html.fromHtml, and the click listener below dials it.
        serviceText.setText(Html.fromHtml("观禅客服电话:  <font color='#fc9153'>400-123-4567</font>"));

        // Each field gets a length limit and the toast shown when that limit is exceeded; only the
        // introduction field passes different trailing flags.
        RegHelper.filterLength(BuddhismJoinPage.this, nameEdit, 8, "姓名不能超过4个字符", false, false, false, false);
        RegHelper.filterLength(BuddhismJoinPage.this, templeEdit, 30, "寺院名称不能超过15个字符", false, false, false, false);
        RegHelper.filterLength(BuddhismJoinPage.this, areaEdit, 100, "寺院地址不能超过50个字符", false, false, false, false);
        RegHelper.filterLength(BuddhismJoinPage.this, contentEdit, 200, "寺院介绍不能超过100个字符", false, false, true, true);

        //客服电话
        serviceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL places the call directly and needs the CALL_PHONE permission.
                // Without that permission startActivity throws SecurityException, and the dialer
                // is opened with the number instead.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "400-123-4567"));
                try {
                    startActivity(intent);
                } catch (SecurityException e) {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "400-123-4567")));
                }
            }
        });

        mobileEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String mobile = mobileEdit.getText().toString().trim();
                // The mobile number must start with 1: when the text is one character long and
                // that character is not 1, the field is cleared. Example: typing 5 first leaves
                // the field empty, while typing 1 keeps it.
                if (s.toString().length() == 1 && !mobile.equals("1")) {
                    s.clear();
                }
            }
        });

        submitBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               //寺院加入
                hideInputMethod();
                // Fields are trimmed and then checked in screen order; only the first empty field
                // is reported, and nothing is sent.
                String username = nameEdit.getText().toString().trim();
                String tel = mobileEdit.getText().toString().trim();
                String temple_name = templeEdit.getText().toString().trim();
                String temple_address = areaEdit.getText().toString().trim();
                String introduce = contentEdit.getText().toString().trim();

                if (TextUtils.isEmpty(username)) {
                    doToast("请输入姓名");
                    return;
                }
                if (TextUtils.isEmpty(tel)) {
                    doToast("请输入联系方式");
                    return;
                }
                if (TextUtils.isEmpty(temple_name)) {
                    doToast("请输入寺院名称");
                    return;
                }
                if (TextUtils.isEmpty(temple_address)) {
                    doToast("请输入寺院地址");
                    return;
                }
                if (TextUtils.isEmpty(introduce)) {
                    doToast("请输入寺院介绍");
                    return;
                }
                setJoinData(username, tel, temple_name, temple_address, introduce);
            }
        });

        // This button belongs to the dialog shown on success, so pressing it ends the page.
        currencyDialog.setPositiveClick("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    //提交加入信息
    public void setJoinData(String username, String tel, String temple_name, String temple_address, String introduce) {

        // Without a connection nothing is sent and the loading dialog never appears.
        if (!RegHelper.isNetwork(BuddhismJoinPage.this)) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        JSONObject json = new JSONObject();
        App myApp = (App) getApplication();
        UserData userData = myApp.getUserData();
        try {
            // With no stored user, userid and token are sent as empty strings.
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("token", userData == null ? "" : userData.getToken());
            json.put("username", username);//真实姓名
            json.put("tel", tel);//联系方式
            json.put("temple_name", temple_name);//寺院名称
            json.put("temple_address", temple_address);//寺院地址
            json.put("introduce", introduce);//寺院介绍
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=Faxian&a=templeJoin", json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int status, String msg, String data) {
                // Success and failure both end in onJoinResult; a transport failure passes its
                // error code as the status, with null data.
                onJoinResult(status, msg, data);
            }

            @Override
            public void onHttpFail(int errCode, String errMsg) {
                onJoinResult(errCode, errMsg, null);
            }
        });
    }

    //提交加入结果
    public void onJoinResult(int status, String msg, String data) {
        // The loading dialog is dismissed first, whatever the outcome.
        loadDialog.dismiss();
        if (status == 0) {
            // On success the server message appears in the dialog instead of a toast.
            currencyDialog.setMessage(msg);
            currencyDialog.show();
        } else {
            // Status 2 clears the stored user and opens login with startActivity before the toast;
            // any other non-zero status only shows the toast.
            if (status == 2) {
                App myApp = (App) getApplication();
                myApp.setUserData(null);

                Intent intent = new Intent(BuddhismJoinPage.this, LoginPage.class);
                startActivity(intent);
            }
            doToast(msg);
        }
    }
}
