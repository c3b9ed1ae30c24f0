/*
 * Lets the user change their nickname; the current name arrives as the "nickname" extra and is
 * shown as the input hint. Submitting posts the typed name, or the old one if nothing was typed,
 * to the profile-update endpoint. On success the stored user data gets the new name, and the page
 * returns RESULT_OK with "register" true. The back button returns the same result after writing
 * the old name back to the user data and to TCUserInfoMgr.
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
import com.tellaro.buddhas.tencent.logic.TCUserInfoMgr;
import com.tellaro.buddhas.utils.RegHelper;

import org.json.JSONObject;

public class NickNamePage extends BaseActivity {

    EditText nickEdit = null;
    Button comitBtn = null;
    LoadingDialog loadDialog = null;
    /**
     * The name passed in by the caller. It serves as the hint, as the fallback when the field is
     * left empty, and as the value the back button saves.
     */
    String nickname = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.nick_name_page);

        RegHelper.setStatuBarPage(this, this.findViewById(R.id.statusBarView));

        // The intent must carry extras, since getExtras() is dereferenced directly; a missing
        // "nickname" key leaves this null.
        nickname = getIntent().getExtras().getString("nickname");
        loadDialog = new LoadingDialog(this);

        ((ImageView) findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // updateUserData is called even when no user is stored, and then receives null.
                UserData data = ((App) getApplication()).getUserData();
                if (data != null) data.setNickname(nickname);
                ((App) getApplication()).updateUserData(data);
                TCUserInfoMgr.getInstance().setUserNickName(nickname, null);

                Intent tintent = new Intent();
                tintent.putExtra("register", true);
                setResult(RESULT_OK, tintent);
                finish();
            }
        });
        ((TextView) findViewById(R.id.appTitle)).setText("输入昵称");

        nickEdit = (EditText) findViewById(R.id.nickEdit);
        nickEdit.setHint(nickname);
        comitBtn = (Button) findViewById(R.id.comitBtn);

        // Input is capped at 16 through RegHelper.filterLength, which also gets the text to show
        // when the limit is hit.
        RegHelper.filterLength(this, nickEdit, 16, "昵称长度不能超过8个字符", false, false, false, true);
        nickEdit.setSelection(nickEdit.getText().length());

        nickEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The hint is cleared on focus so the old name does not look like typed text; it
                // is not restored when focus leaves.
                if (hasFocus) nickEdit.setHint("");
            }
        });

        comitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String input = nickEdit.getText().toString().trim();
                // The trimmed input decides: "  " becomes "", so the old nickname is submitted.
                // The toast stops the submit only when both are empty.
                String name = (TextUtils.isEmpty(input) ? nickname : input);
                if (TextUtils.isEmpty(name)) {
                    doToast("昵称不能为空");
                    return;
                }
                // The local nickname changes before the server replies, and a failed request does
                // not undo it.
                TCUserInfoMgr.getInstance().setUserNickName(name, null);
                updateUseInfo(1, name);
            }
        });
    }

    /**
     * Inside this method nickname is the parameter, the name being submitted, not the field. The
     * body always sends fieldtype 1.
     */
    public void updateUseInfo(final int fieldtype, final String nickname) {
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }

        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        JSONObject json = new JSONObject();
        final App app = (App) getApplication();
        UserData data = app.getUserData();
        try {
            // Without a stored user, empty userid and token strings are sent.
            json.put("userid", data == null ? "" : data.getUserid());
            json.put("token", data == null ? "" : data.getToken());
            json.put("fieldtype", 1);
            json.put("content", nickname);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=updateInfo", json, new OnHttpResultListener() {
            public void onHttpSuccess(final int result, final String msg, final String data) {
                onUpdateResult(result, msg, data, fieldtype, nickname, app);
            }

            public void onHttpFail(final int result, final String msg) {
                onUpdateResult(result, msg, null, fieldtype, nickname, app);
            }
        });
    }

    /**
     * The loading dialog is dismissed first, whatever the outcome.
     */
    public void onUpdateResult(final int result, final String err_msg, final String data, int fieldtype, String nickname, App app) {
        loadDialog.dismiss();

        String message = err_msg;
        int response = result;
        if (response == 0) {
            try {
                if (!TextUtils.isEmpty(data)) {
                    // The only check on a 0 result is that data parses as a JSON object; if it
                    // does not, the result becomes -1 with the JSON-exception message.
                    JSONObject json = new JSONObject(data);
                    RegHelper.getJSONInt(json, "percent");
                }
            } catch (Exception e) {
                e.printStackTrace();
                response = -1;
                message = getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (response == 0) {
            UserData data1 = app.getUserData();
            if (data1 != null) data1.setNickname(nickname);
            app.updateUserData(data1);

            Intent tintent = new Intent();
            tintent.putExtra("register", true);
            setResult(RESULT_OK, tintent);
            finish();
        } else {
            // Unlike success, this path does not finish the page. The login page opens on top, and
            // the toast still shows.
            if (response == 2) {
                app.setUserData(null);
                Intent intent = new Intent(this, LoginPage.class);
                startActivity(intent);
            }
            doToast(message);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
    }
}
