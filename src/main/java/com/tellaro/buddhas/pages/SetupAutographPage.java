/*
 * Runs a single-line editor that is reused for several profile fields, with its title, prefilled
 * text, hint, length bounds and empty-text message all read from the launching intent. The title
 * also decides which JSON key updateUseInfo sends, so the same screen stores different fields.
 * Leaving through the back arrow or the back key goes through setFinish. If the user typed
 * something and the text is not blank, setFinish offers to save first. A save posts to the
 * profile-modify endpoint, and onUpdateResult updates the cached completion percent and returns
 * RESULT_OK with an "autograph" flag, or reports the error.
 */
package com.tellaro.buddhas.pages;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.InheritDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.RegHelper;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SetupAutographPage extends BaseActivity {
    EditText autographEdit = null;
    TextView autographLength = null;
    TextView txtTitle = null;
    TextView comitBtn = null;
    LoadingDialog loadDialog = null;
    InheritDialog inheritDialog = null;
    /**
     * Defaults of 38 and 1 apply only until onCreate reads the intent extras, which use the same
     * fallbacks.
     */
    int Max_Length = 38;
    int Min_Length = 1;
    String erro_message = "";
    /**
     * Becomes true on the first edit after the text watcher is attached. setFinish reads it to
     * decide whether to ask before leaving.
     */
    boolean isChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_autograph_page);
        RegHelper.setStatuBarPage(SetupAutographPage.this, findViewById(R.id.statusBarView));

        loadDialog = new LoadingDialog(SetupAutographPage.this);
        inheritDialog = new InheritDialog(SetupAutographPage.this);

        //返回
        ImageView appBack = findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputMethod();
                setFinish();
            }
        });

        //标题
        txtTitle = findViewById(R.id.appTitle);

        comitBtn = findViewById((R.id.appRightText));
        comitBtn.setVisibility(View.VISIBLE);
        comitBtn.setTextColor(this.getResources().getColor(R.color.font_high_black));
        comitBtn.setText("保存");

        // Without extras the bounds are 1 to 38, and the label reads "字数限制1-38个".
        Max_Length = getIntent().getIntExtra("Max_Length", 38);
        Min_Length = getIntent().getIntExtra("Min_Length", 1);
        String title = getIntent().getStringExtra("title");
        String content = getIntent().getStringExtra("content");
        String prompt = getIntent().getStringExtra("prompt");
        erro_message = getIntent().getStringExtra("erro_message");

        autographLength = findViewById(R.id.autographLength);
        autographEdit = findViewById(R.id.autographEdit);
        txtTitle.setText(TextUtils.isEmpty(title) ? "人生格言编辑" : title);
        autographEdit.setHint(TextUtils.isEmpty(prompt) ? "写一句自己信奉的禅语" : prompt);
        // A missing content, or the fixed placeholder text "暂未完善", opens as an empty box, so the
        // placeholder is never edited or saved back.
        autographEdit.setText(TextUtils.isEmpty(content) || "暂未完善".equals(content) ? "" : content);
        autographEdit.setSelection(autographEdit.getText().length());
        autographLength.setText("字数限制" + Min_Length + "-" + Max_Length + "个");

        // The filter is given twice Max_Length as its limit, for example 76 for 38, while the
        // confirm button still checks the trimmed length against Max_Length itself. Its sixth
        // argument is true only for the "利生弘愿编辑" title.
        RegHelper.filterLength(this, autographEdit, (Max_Length * 2), "输入的内容不能超过" + Max_Length + "个字符",
                false, "利生弘愿编辑".equals(title), false, true);

        // The watcher is attached after setText has filled in the starting content, so that
        // prefill does not set isChanged.
        autographEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                isChanged = true;
                // Each edit moves the cursor back to the end of the text.
                autographEdit.setSelection(autographEdit.getText().length());
            }
        });

        autographEdit.setFocusable(true);
        autographEdit.setFocusableInTouchMode(true);
        autographEdit.requestFocus();

        // The keyboard is requested after a 200 ms delay on the timer's thread. The task cancels
        // its own timer, so it runs only once.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(autographEdit, 0);
                timer.cancel();
            }
        }, 200);

        comitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputMethod();
                String autograph = autographEdit.getText().toString().trim();

                // The checks run in this order: empty shows the caller's erro_message, then too
                // short, then too long. With bounds 1 to 38, "  abc  " trims to 3 characters and
                // passes.
                if (TextUtils.isEmpty(autograph)) {
                    doToast(erro_message);
                    return;
                }
                if (autograph.length() < Min_Length) {
                    doToast("内容不小于" + Min_Length + "个字符");
                    return;
                }

                if (autograph.length() > Max_Length) {
                    doToast("内容长度不能超过" + Max_Length + "个字");
                    return;
                }
                updateUseInfo(autograph);
            }
        });
    }

    public void setFinish() {
        final String autograph = autographEdit.getText().toString().trim();
        // Leaves at once when the trimmed text is blank or nothing was typed. Otherwise it asks
        // first: "取消" closes the dialog and finishes, and "保存" submits the text.
        if (TextUtils.isEmpty(autograph) || !isChanged) {
            finish();
        } else {
            inheritDialog.setMessage("是否保存当前选项");
            inheritDialog.setNegativeClick("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            inheritDialog.setPositiveClick("保存", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Submitting does not close the page here; onUpdateResult finishes it only on
                    // success.
                    updateUseInfo(autograph);
                }
            });
            inheritDialog.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event is handled here. Returning true stops the default finish,
        // so leaving always goes through setFinish, and repeat events fall through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            hideInputMethod();
            setFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void updateUseInfo(final String content){
        if (!RegHelper.isNetwork(SetupAutographPage.this)) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();
        JSONObject jsonObject = new JSONObject();
        final App app = (App)getApplication();
        UserData userData = app.getUserData();
        try {
            jsonObject.put("userid", userData==null?"":userData.getUserid());
            jsonObject.put("token", userData==null?"":userData.getToken());
            // The JSON key comes from the on-screen title. Two titles share "lshongyuan", and a
            // title that matches no case sends only userid and token.
            switch (txtTitle.getText().toString()) {
                case "人生格言编辑":
                case "利生弘愿编辑":
                    jsonObject.put("lshongyuan", content);
                    break;
                case "个人说明编辑":
                    jsonObject.put("grshuoming", content);
                    break;
                case "依止编辑":
                    jsonObject.put("yizhi", content);
                    break;
                case "道场编辑":
                    jsonObject.put("daochang", content);
                    break;
                case "职务编辑":
                    jsonObject.put("zhiwu", content);
                    break;
                case "兴趣爱好编辑":
                    jsonObject.put("xqaihao", content);
                    break;
                case "出家因缘编辑":
                    jsonObject.put("cjyinyuan", content);
                    break;
                case "弘法经历编辑":
                    jsonObject.put("hfjingli", content);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, "/api.php?c=User&a=modifyProfile", jsonObject, new OnHttpResultListener(){
            @Override
            public void onHttpSuccess(int code, String msg, String data) {
                onUpdateResult(code, msg, data, app);
            }
            @Override
            public void onHttpFail(int code, String msg) {
                onUpdateResult(code, msg, null, app);
            }
        });
    }
    /**
     * Closes the loading dialog first, whatever the outcome. It then reads "percent" from the data
     * only when the code is 0.
     */
    public void onUpdateResult(int code, String msg, String data, App app){
        loadDialog.dismiss();
        int percent = 0;
        if(code == 0){
            try {
                JSONObject objJson = new JSONObject(data);
                percent = RegHelper.getJSONInt(objJson, "percent");

            }catch (Exception e){
                e.printStackTrace();
                // Null data gives the network-error text and any other unparsable data gives the
                // JSON-error text. Setting the code to -1 sends the reply down the failure branch.
                msg = getResources().getString(data==null? R.string.network_exception: R.string.json_exception);
                code = -1;
            }
        }
        if(code == 0){
            UserData userData = app.getUserData();
            if(userData != null){
                userData.setInfoPercent(percent);
            }
            // This runs even when no user is cached, in which case null is passed.
            app.updateUserData(userData);

            // Unlike the failure branch, success also shows the server message before finishing
            // with the "autograph" extra.
            doToast(msg);
            Intent intent = new Intent();
            intent.putExtra("autograph",true);
            setResult(RESULT_OK, intent);
            finish();

        }else{
            doToast(msg);

            // Code 2 clears the stored user and opens the login page, after the message toast has
            // been shown.
            if(code == 2){
                app.setUserData(null);
                Intent intent = new Intent(this, LoginPage.class);
                startActivity(intent);
            }

        }
    }

}
