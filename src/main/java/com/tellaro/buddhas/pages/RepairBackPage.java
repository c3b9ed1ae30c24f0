/*
 * Loads a text from the server for the htype and rtype passed in the Intent, shows it, and lets
 * the user replace it through RepairBackModifyPage before submitting it. Every save goes through
 * setSaveRecordData to the record endpoint, and onRecordResult handles the reply; flag 1 marks an
 * explicit submit and flag 0 marks leaving the page. A successful submit refreshes the app's
 * repair data, sets recordUpdate, and opens the image or scripting page with the rid the server
 * returned. Leaving through the back arrow or back key first posts a flag-0 record unless a submit
 * already succeeded. A state of 2 from either request clears the stored user and opens LoginPage.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class RepairBackPage extends BaseActivity {
    /**
     * Request codes that onActivityResult matches to tell a login return from an edited-text
     * return.
     */
    private static final int REQUEST_LOGIN          = 1;
    private static final int REQUEST_BACK_MODIFY    = 2;

    TextView        contentText     = null;
    ImageView       loadImage       = null;
    LinearLayout    dataLayout      = null;
    ImageView       dataImage       = null;
    TextView        dataText        = null;
    LinearLayout    networkLayout   = null;
    TextView        networkBttn     = null;
    LoadingDialog   loadDialog      = null;

    /**
     * Becomes true only after a successful flag-1 save, so that setNotBack does not post the
     * record a second time.
     */
    boolean recordUpdate            = false;
    /**
     * rid and the fields below come from the Intent and are sent unchanged with every record
     * request; rid 0 means it is left out of the request.
     */
    int rid                         = 0;
    int htype                       = 0;
    int rtype                       = 0;
    String rname                    = "";
    int total_stat                  = 0;
    int taskplan                    = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repair_back_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        loadDialog = new LoadingDialog(this);
        htype = getIntent().getIntExtra("htype", 0);
        rtype = getIntent().getIntExtra("rtype", 0);
        rid = getIntent().getIntExtra("rid", 0);
        // getStringExtra returns null when the extra is absent, so rname can be null here.
        rname = getIntent().getStringExtra("rname");
        total_stat = getIntent().getIntExtra("total_stat", 0);
        taskplan = getIntent().getIntExtra("taskplan", 0);

        ImageView backImage = findViewById(R.id.appBack);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow and the back key share one path: post a flag-0 record, then
                // finish.
                setNotBack();
                finish();
            }
        });

        TextView titleText = findViewById(R.id.appTitle);
        titleText.setText("回向文");

        contentText = findViewById(R.id.contentText);
        TextView rewriteText = findViewById(R.id.rewriteText);
        TextView commitText = findViewById(R.id.commitText);
        loadImage = findViewById(R.id.loadImage);
        dataLayout = findViewById(R.id.dataLayout);
        dataImage = findViewById(R.id.dataImage);
        dataText = findViewById(R.id.dataText);
        networkLayout = findViewById(R.id.networkLayout);
        networkBttn = findViewById(R.id.networkBttn);

        rewriteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent nextPage = new Intent(RepairBackPage.this,
                        RepairBackModifyPage.class);
                // Sends the current text so the edit page starts from it; the edited text comes
                // back under the same key in onActivityResult.
                nextPage.putExtra("backWords", contentText.getText().toString().trim());
                startActivityForResult(nextPage, REQUEST_BACK_MODIFY);
            }
        });

        commitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String content = contentText.getText().toString().trim();
                // Flag 1 shows the loading dialog and, on success, moves on to the next page.
                setSaveRecordData(rid, htype, rtype, rname, total_stat, taskplan, 1, content);
            }
        });

        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry button for the offline state; it reruns the same load that onCreate
                // starts.
                getBackData();
            }
        });
        getBackData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is intercepted; other keys keep the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            setNotBack();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setNotBack() {
        if(recordUpdate)
            return;
        final String content = contentText.getText().toString().trim();
        setSaveRecordData(rid, htype, rtype, rname, total_stat, taskplan, 0, content);
    }

    //=========================================================================
    // Communications
    //=========================================================================

    public void getBackData() {
        // Shows the offline layout when there is no network, and leaves it hidden and returns
        // early before any request is made.
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if(!RegHelper.isNetwork(this))
            return;
        // Image Loading
        AnimationDrawable animateDraw = (AnimationDrawable)getResources().
                getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(animateDraw);
        loadImage.setVisibility(View.VISIBLE);
        animateDraw.start();
        // Set JSONObject
        JSONObject execObj = new JSONObject();
        App app = (App)getApplication();
        UserData user = app.getUserData();
        try {
            // Without a logged-in user, empty strings are sent instead of failing here; the server
            // can then answer with state 2.
            execObj.put("userid", user == null ? "" : user.getUserid());
            execObj.put("token", user == null ? "" : user.getToken());
            execObj.put("htype", htype);
            execObj.put("rtype", rtype);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        final String serverAddr = "/api.php?c=Xiu&a=huiXiangContent";
        HttpRequest.getInstance().executePost(false, serverAddr, execObj, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int state, String msg, String result) {
                // Success and failure both go to onItemResult, and failure passes a null result.
                onItemResult(state, msg, result);
            }

            @Override
            public void onHttpFail(int state, String msg) {
                onItemResult(state, msg, null);
            }
        });
    }

    public void onItemResult(int state, String msg, String result) {
        // The loading animation is removed whatever the outcome.
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);
        String content = "";
        // State 0 means success. If parsing throws, state becomes -1 and the message depends on
        // result: for example, a failure callback with state 0 passes null, and new
        // JSONObject(null) throws, so network_exception is shown rather than json_exception.
        if(state == 0) {
            try {
                JSONObject resObj = new JSONObject(result);
                content = RegHelper.getJSONString(resObj, "content");
            } catch (Exception ex) {
                ex.printStackTrace();
                state = -1;
                msg = getResources().getString(result == null ?
                        R.string.network_exception : R.string.json_exception);
            }
        }
        if(state == 0) {
            contentText.setText(content);
        } else {
            // State 2 clears the stored user and opens login for a result; an OK return with data
            // reloads the text.
            if(state == 2) {
                App app = (App)getApplication();
                app.setUserData(null);
                Intent loginPage = new Intent(this, LoginPage.class);
                startActivityForResult(loginPage, REQUEST_LOGIN);
            }
            // A toast is shown for every non-zero state, state 2 included.
            doToast(msg);
        }
    }

    public void setSaveRecordData(int rid, int htype, int rtype, String rname,
                                  int total_stat, int taskplan, int flag,
                                  final String content) {
        // When offline, the save is skipped with only a toast, so leaving the page offline saves
        // nothing.
        if(!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }
        // The dialog is shown only for flag 1; onRecordResult dismisses it under the same
        // condition.
        if(flag == 1)
            loadDialog.show();

        JSONObject execObj = new JSONObject();
        final App app = (App)getApplication();
        UserData user = app.getUserData();
        try {
            execObj.put("userid", user == null ? "" : user.getUserid());
            execObj.put("token", user == null ? "" : user.getToken());
            // rid is sent only when it is positive, so the default of 0 is never posted.
            if(rid > 0)
                execObj.put("rid", rid);
            execObj.put("htype", htype);
            execObj.put("rtype", rtype);
            execObj.put("rname", rname);
            execObj.put("total_stat", total_stat);
            execObj.put("taskplan", taskplan);
            execObj.put("flag", flag);
            execObj.put("content", content);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        final String serverAddr = "/api.php?c=Xiu&a=record";
        HttpRequest.getInstance().executePost(false, serverAddr, execObj, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int state, String msg, String result) {
                // flag and content are carried into the callback so the handler knows which kind
                // of save finished and what text to pass on.
                onRecordResult(
                        state, msg, result, flag,
                        content, app);
            }

            @Override
            public void onHttpFail(int state, String msg) {
                onRecordResult(
                        state, msg, null, flag,
                        content, app);
            }
        });
    }

    public void onRecordResult(int state, String msg, String result, int flag,
                               String content, App app) {
        if(flag == 1)
            loadDialog.dismiss();
        // This local rid, which hides the field, holds the id returned by the server and is
        // forwarded to the next page.
        int rid = 0;
        if(state == 0) {
            try {
                JSONObject resObj = new JSONObject(result);
                rid = RegHelper.getJSONInt(resObj, "rid");
            } catch (Exception ex) {
                ex.printStackTrace();
                state = -1;
                msg = getResources().getString(result == null ?
                        R.string.network_exception : R.string.json_exception);
            }
        }
        if(state == 0) {
            // After a successful flag-0 save nothing further happens.
            if(flag == 1) { // Save
                app.updateRepairData();
                recordUpdate = true;
                // Move Page
                Class<?> nextPage = RepairBackImagePage.class;
                // htype 2 goes to the scripting page; every other htype goes to the image page.
                if(htype == 2)
                    nextPage = RepairBackScriptingPage.class;
                Intent backPage = new Intent(this, nextPage);
                backPage.putExtra("rid", rid);
                backPage.putExtra("htype", htype);
                backPage.putExtra("backWords", content);
                startActivity(backPage);
                finish();
            }
        } else {
            if(state == 2) {
                app.setUserData(null);
                Intent loginPage = new Intent(this, LoginPage.class);
                // Unlike onItemResult, login is started here without a result, so nothing is
                // retried after signing in.
                startActivity(loginPage);
            }
            doToast(msg);
        }
    }

    //=========================================================================
    // Activity result
    //=========================================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requires non-null data as well as RESULT_OK, so a login that returns no Intent does not
        // reload the text.
        if(requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && data != null) {
            getBackData();
        }
        if(requestCode == REQUEST_BACK_MODIFY && resultCode == RESULT_OK && data != null) {
            // Only replaces the displayed text; it is not saved until a submit or a back action.
            contentText.setText(data.getStringExtra("backWords"));
        }
    }
}
