/*
 * Shows a form for profile details (phone, age, gender, address, income), with a two-option gender
 * choice built from the selected state of two TextViews. getInformation posts the stored user id
 * and token to the profile endpoint behind a loading dialog. Its callback onInformationResult
 * dismisses the dialog and shows the server message, and for result code 2 it opens LoginPage for
 * a result matched by REQUEST_LOGIN.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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
 * 完善信息页面
 */
public class PerfectInformationPage extends BaseActivity implements View.OnClickListener {

    private static final int REQUEST_LOGIN = 1;

    LoadingDialog loadDialog = null;

    EditText phoneEdit = null;
    EditText ageEdit = null;
    TextView maleRadio = null;
    TextView femaleRadio = null;
    EditText addressEdit = null;
    EditText incomeEdit = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.perfect_information_page);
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
        titleTxt.setText("完善信息");

        phoneEdit = findViewById(R.id.phoneEdit);
        ageEdit = findViewById(R.id.ageEdit);
        maleRadio = findViewById(R.id.maleRadio);
        femaleRadio = findViewById(R.id.femaleRadio);
        addressEdit = findViewById(R.id.addressEdit);
        incomeEdit = findViewById(R.id.incomeEdit);

        maleRadio.setOnClickListener(this);
        femaleRadio.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Tapping an option flips its state and deselects the other, so at most one is selected;
        // tapping the selected one again leaves neither selected.
        switch (v.getId()) {
            case R.id.maleRadio:
                maleRadio.setSelected(!maleRadio.isSelected());
                femaleRadio.setSelected(false);
                break;
            case R.id.femaleRadio:
                femaleRadio.setSelected(!femaleRadio.isSelected());
                maleRadio.setSelected(false);
                break;
        }
    }

    public void getInformation() {
        // Returns before the loading dialog is shown, so no dialog is left open when there is no
        // network.
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.setLoadingMsg("加载中...");
        loadDialog.show();
        JSONObject param = new JSONObject();
        App app = (App) getApplication();
        UserData userData = app.getUserData();
        try {
            // Without stored user data, empty strings are sent for userid and token instead of
            // stopping the request.
            param.put("userid", userData == null ? "" : userData.getUserid());
            param.put("token", userData == null ? "" : userData.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpRequest.getInstance().executePost(
                true,
                "/api.php?c=User&a=InfoProfile",
                param,
                new OnHttpResultListener() {

                    @Override
                    public void onHttpSuccess(int what, String msg, String data) {
                        onInformationResult(what, msg, data);
                    }

                    @Override
                    public void onHttpFail(int what, String error) {
                        onInformationResult(what, error, null);
                    }

                });
    }

    public void onInformationResult(int what, String error, String data) {
        loadDialog.dismiss();
        App app = (App) getApplication();
        // Both branches show the message or error text; only result 2 also opens LoginPage.
        if (what == 0) {
            doToast(error);
        } else {
            if (what == 2) {
                Intent intent = new Intent(this, LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
            doToast(error);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on a RESULT_OK reply from LoginPage that carries data.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && data != null) {
            data.getBooleanExtra("register", false);
        }
    }
}
