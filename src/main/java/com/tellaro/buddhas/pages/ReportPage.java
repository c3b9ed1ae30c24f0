/*
 * Lets a logged-in user send a report text about the item identified by the faxian_dynamic_id
 * extra. The commit button trims the input and rejects empty text; setReportData then checks the
 * network, shows the loading dialog and posts the user id, token, item id and content. Both the
 * success and failure callbacks go through onUpdateResult, which first dismisses the dialog; code
 * 0 returns RESULT_OK with a "report" flag to the caller and closes the page, while code 2 clears
 * the stored user and opens LoginPage.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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

/**
 * 举报页面
 */
public class ReportPage extends BaseActivity {

    EditText reportEdit= null;
    TextView promptText= null;
    Button comitBtn= null;

    LoadingDialog loadDialog= null;
    int dynamic_id= -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_page);
        RegHelper.setStatuBarPage(ReportPage.this, findViewById(R.id.statusBarView));
        loadDialog= new LoadingDialog(ReportPage.this);
        // The launching intent must carry extras; if the key itself is absent, Bundle.getInt
        // returns 0, so the initial -1 is replaced either way.
        dynamic_id= getIntent().getExtras().getInt("faxian_dynamic_id");

        ((ImageView)findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.appTitle)).setText("举报");

        reportEdit= (EditText)findViewById(R.id.reportEdit);
        promptText= (TextView)findViewById(R.id.promptText);
        comitBtn= (Button)findViewById(R.id.comitBtn);

        RegHelper.filterLength(ReportPage.this, reportEdit, Integer.MAX_VALUE, "举报内容不能超过1073741823个字符", false, false, true, true);

        comitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means input such as "   " counts as empty and only shows the toast.
                String reportContent= reportEdit.getText().toString().trim();
                if (TextUtils.isEmpty(reportContent)){
                    doToast("举报内容不能为空");
                    return;
                }

                setReportData(reportContent);
            }
        });

    }

    public void setReportData(String reportContent){
        // The network check comes before the dialog is shown, so going offline never leaves the
        // dialog on screen.
        if (!RegHelper.isNetwork(ReportPage.this)) {
            doToast(R.string.no_network);
            return;
        }

        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        JSONObject dataObj= new JSONObject();

        App app= (App)this.getApplication();
        // The user id and token come from the App's stored user; this page expects a user to be
        // logged in.
        UserData userData= app.getUserData();

        // The content is read again from the edit field and trimmed the same way, so it matches
        // the text the button checked.
        String content= reportEdit.getText().toString().trim();

        // A JSONException from put is only logged, and the request is still sent with whatever
        // fields were added.
        try {
            dataObj.put("userid", userData.getUserid());
            dataObj.put("token", userData.getToken());
            dataObj.put("faxian_dynamic_id", dynamic_id);
            dataObj.put("content", content);

        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(true, "/api.php?c=FaxianDynamic&a=reportDynamic", dataObj, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String msgInfo, String dataInfo) {
                onUpdateResult(resultCode, msgInfo, dataInfo);
            }

            @Override
            public void onHttpFail(int errCode, String msgInfo) {
                onUpdateResult(errCode, msgInfo, null);
            }
        });
    }

    public void onUpdateResult(int resultCode, String msgInfo, String dataInfo){
        loadDialog.dismiss();
        App app= (App)this.getApplication();
        // Code 0 means the server accepted the report; its message is shown before the page
        // closes.
        if(resultCode == 0){
            doToast(msgInfo);

            // The caller can read the "report" flag in its onActivityResult to learn that a report
            // was sent.
            Intent intent= new Intent();
            intent.putExtra("report", true);
            ReportPage.this.setResult(RESULT_OK, intent);
            ReportPage.this.finish();

        } else {
            // Code 2 is treated as an expired login: the stored user is cleared and the login page
            // is opened.
            if (resultCode == 2) {
                app.setUserData(null);

                Intent intent = new Intent(ReportPage.this, LoginPage.class);
                startActivity(intent);
            }

            // Any non-zero code shows the server's message, including after the login page has
            // been started.
            doToast(msgInfo);
        }
    }

}
