/*
 * Shows the result of binding a withdrawal account, or of changing it when the "bankChanged" extra
 * is 1, and lets the user unbind that account. The unbind button asks for confirmation in a
 * BindingDialog, then posts the account number and paytype taken from the intent extras; success
 * swaps the success panel for the unbind-result panel. Back and both finish buttons all end the
 * page with a "binding"=true result, whether or not an unbind happened.
 */
package com.tellaro.buddhas.pages;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.BindingDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.RegHelper;

import org.json.JSONObject;

public class BindingStatusPage extends BaseActivity {
    TextView titleText=null;
    FrameLayout successFrame=null;
    TextView successText=null;
    Button relieveBttn=null;
    Button registerBttn=null;
    FrameLayout relieveFrame=null;
    TextView statusText=null;
    Button comitBttn=null;
    BindingDialog bindingDialog=null;
    LoadingDialog loadDialog=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.binding_status_page);
        RegHelper.setStatuBarPage(BindingStatusPage.this,findViewById(R.id.statusBarView));
        loadDialog=new LoadingDialog(this);
        bindingDialog=new BindingDialog(BindingStatusPage.this);

        /**
         * att:获取传递数据
         */
        final String account_number=getIntent().getExtras().getString("account_number");
        final int paytype=getIntent().getExtras().getInt("paytype");
        int bankChanged=getIntent().getIntExtra("bankChanged",0);
        /**
         * att:顶部标题
         */
        ImageView appBack=(ImageView)findViewById(R.id.appBack);
        // Leaving by back reports the same "binding" result as the finish buttons.
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Intent intent=new Intent();
                intent.putExtra("binding",true);
                setResult(RESULT_OK,intent);
                finish();
            }
        });
        titleText=(TextView)findViewById(R.id.titleText);
        titleText.setText(bankChanged==1?"更换成功":"绑定成功");
        /**
         * att:成功绑定的控制
         */
        successFrame=(FrameLayout)findViewById(R.id.successFrame);
        successText=(TextView)findViewById(R.id.successText);
        relieveBttn=(Button)findViewById(R.id.relieveBttn);
        registerBttn=(Button)findViewById(R.id.registerBttn);
        successText.setText(bankChanged==1?"恭喜您，更换成功！":"恭喜您，绑定成功！");
        /**
         * att:解绑结果的控制
         */
        relieveFrame=(FrameLayout)findViewById(R.id.relieveFrame);
        statusText=(TextView)findViewById(R.id.statusText);
        comitBttn=(Button)findViewById(R.id.comitBttn);
        // The request starts only from the dialog's confirm button, not from the first tap.
        relieveBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bindingDialog.setMessage("是否确定解绑提现账号？");
                bindingDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getAttentionBtn(account_number,paytype);
                    }
                });
                bindingDialog.show();
            }
        });

        registerBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.putExtra("binding",true);
                setResult(RESULT_OK,intent);
                finish();
            }
        });
        comitBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.putExtra("binding",true);
                setResult(RESULT_OK,intent);
                finish();
            }
        });
    }

    /**
     * Expects a stored user, since its id and token are read directly. tdId carries the paytype
     * extra, and isbind is always sent as -1 for this request.
     */
    public void getAttentionBtn(String account_number,int tdId){
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        JSONObject json=new JSONObject();
        UserData user=((App)getApplication()).getUserData();
        try {
            json.put("userid",String.valueOf(user.getUserid()));
            json.put("token",user.getToken());
            json.put("paytype",tdId);
            json.put("isbind",-1);
            json.put("account_number",account_number);
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(true,"/api.php?c=My&a=tixianBind",json, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int httpid, String message, String response) {
                // Success and failure share one handler; failure passes a null response.
                onFeplyResult(httpid,message,response);
            }
            @Override
            public void onHttpFail(int httpid, String message) {
                onFeplyResult(httpid,message,null);
            }
        });
    }
    /**
     * Dismisses the loading dialog first. Code 0 switches the title and panels to the unbind
     * result; any other code shows the server message, and code 2 also clears the stored user and
     * opens the login page.
     */
    public void onFeplyResult(int httpid,String message,String response){
        loadDialog.dismiss();
        if(httpid==0){
            titleText.setText("解绑结果");
            successFrame.setVisibility(View.GONE);
            relieveFrame.setVisibility(View.VISIBLE);
            statusText.setText("恭喜您，解绑成功！");
        }else {
            if(httpid==2){
                ((App)getApplication()).setUserData(null);
                startActivity(new Intent(BindingStatusPage.this,LoginPage.class));
            }
            doToast(message);
        }
    }
}
