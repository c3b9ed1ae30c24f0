/*
 * Runs the screen where a user makes an offering of 福币 to one temple, whose temple_id comes from
 * the launching intent. onCreate wires the views and dialogs, then calls getTempleData;
 * onApplyResult fills in the name, the minimum amount and the running total. The commit button
 * checks the amount against min_amount and calls setTempleData. onDataResult stores gongyang_id
 * and opens the share dialog, the balance dialog or the login page. A share choice calls
 * getShareInfo(false) to fetch the content, onShareResult starts the share, and umShareListener
 * reports the outcome and closes the page through setPageClose.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.CurrencyDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.ShareSupportRejoiceDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.common.LogUtils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import org.json.JSONObject;

public class SupportTemplePage extends BaseActivity {

    /**
     * Request code for the login page opened from onApplyResult; onActivityResult checks it before
     * reloading the page data.
     */
    private static final int REQUEST_LOGIN = 1;


    TextView recordText = null;

    EditText nameEdit = null;
    TextView nameHint = null;

    EditText amountEdit = null;
    TextView amountHint = null;

    TextView msgText = null;
    Button commitBttn = null;
    TextView serviceText = null;

    ImageView loadImage = null;
    LinearLayout dataLayout = null;
    TextView dataText = null;

    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    CurrencyDialog chongzhiDialog = null;
    ShareSupportRejoiceDialog shareDialog = null;
    LoadingDialog loadDialog = null;

    /**
     * Read from the intent extras in onCreate and sent with every page request; it is also passed
     * to the record page.
     */
    int temple_id = 0;
    /**
     * Stays 0 until onApplyResult parses it, so before the data loads the commit check only
     * rejects negative amounts.
     */
    int min_amount = 0;
    /**
     * Stays -1 until a submit succeeds; getShareInfo sends it as "liveid".
     */
    int gongyang_id = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.support_temple_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        loadDialog = new LoadingDialog(this);
        chongzhiDialog = new CurrencyDialog(this);
        shareDialog = new ShareSupportRejoiceDialog(this);

        final Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // getInt returns 0 when the extras have no "temple_id" key.
        temple_id = bundle.getInt("temple_id");

        // 返回按钮
        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 标题
        TextView appTitle = (TextView) findViewById(R.id.appTitle);
        appTitle.setText("供养寺院");

        // 供养名单
        recordText = (TextView) findViewById(R.id.appRightText);
        recordText.setText("供养名单");
        recordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SupportTemplePage.this, SupportTempleRecordPage.class);
                intent.putExtra("temple_id", temple_id);
                startActivity(intent);
            }
        });

        // 输入功德主与金额
        nameEdit = (EditText) findViewById(R.id.nameEdit);
        nameHint = (TextView) findViewById(R.id.nameHint);
        amountEdit = (EditText) findViewById(R.id.amountEdit);
        amountHint = (TextView) findViewById(R.id.amountHint);

        msgText = (TextView) findViewById(R.id.msgText);
        commitBttn = (Button) findViewById(R.id.commitBttn);
        serviceText = (TextView) findViewById(R.id.serviceText);

        // 加载视图
        loadImage = (ImageView) findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataText = (TextView) findViewById(R.id.dataText);

        // 没有网络
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The placeholder shows only while the trimmed text is empty, so text made only of
                // spaces still shows it.
                nameHint.setVisibility(s.toString().trim().length() > 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as the name hint: the amount placeholder hides once the trimmed input
                // has any character.
                amountHint.setVisibility(s.toString().trim().length() > 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        commitBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideInputMethod();
                String name = nameEdit.getText().toString().trim();
                String amount = amountEdit.getText().toString().trim();
                float amount_num;
                try {
                    // An empty field is parsed as "0" so that it does not throw; text that is not
                    // a number, such as "abc", throws and gets the same toast as an empty field.
                    amount_num = Float.valueOf(TextUtils.isEmpty(amount)? "0" : amount);
                } catch (NumberFormatException e) {
                    doToast("请输入供养金额");
                    return;
                }

                // Empty input is checked on its own because its parsed 0 would pass the minimum
                // check when min_amount is 0. Example: with min_amount 10, "5" gets the minimum
                // toast and "12.5" is submitted.
                if(TextUtils.isEmpty(amount)) {
                    doToast("请输入供养金额");
                }
                else if(amount_num < min_amount) {
                    doToast("供养金额不得小于" + min_amount + "福币");
                }
                else {
                    // The trimmed text is sent as it was typed, not the parsed float, so "12.50"
                    // goes out as "12.50".
                    setTempleData(name, amount);
                }
            }
        });

        shareDialog.setImageView(R.drawable.image_gongyang_success_share);
        shareDialog.setShareVisitClickListener(new ShareSupportRejoiceDialog.OnVisitShareListener() {
            @Override
            public void onVisitListener(SHARE_MEDIA shareMedia) {
                // Choosing SMS closes the page with a result at once; every other platform first
                // fetches share content from the server.
                if(shareMedia == SHARE_MEDIA.SMS) {
                    setPageClose();
                }
                else {
                    getShareInfo(false, shareMedia);
                }
            }
        });

        // The message and both buttons are set once here; onDataResult only calls show() when a
        // submit returns code 3.
        chongzhiDialog.setMessage("当前余额不足,充值才可以继续供养\n请您去充值");
        chongzhiDialog.setMessageGravity(Gravity.CENTER_HORIZONTAL);
        chongzhiDialog.setNegativeClick("稍后再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        chongzhiDialog.setPositiveClick("前去充值", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(SupportTemplePage.this, VoucherCenterPage.class);
                startActivity(intent);
            }
        });

        // 无网络
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getTempleData();
            }
        });

        getTempleData();
    }

    /*
     * 获取页面信息
     */
    public void getTempleData() {
        // The offline view shows whenever there is no network; networkBttn calls this method again
        // to retry.
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundResource(R.color.font_base_white);

        // Returns before the spinner starts, so nothing is requested while offline and the offline
        // view stays up.
        if (!RegHelper.isNetwork(this)) return;

        // 加载等待
        AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(animationDrawable);
        loadImage.setVisibility(View.VISIBLE);
        animationDrawable.start();

        JSONObject param = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            // A user who is not logged in sends empty strings for userid and token.
            param.put("userid", userData == null ? "" : userData.getUserid());
            param.put("token", userData != null ? userData.getToken() : "");
            param.put("temple_id", temple_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both callbacks go to onApplyResult; on failure data is null, which that method uses to
        // pick its error message.
        HttpRequest.getInstance().executePost(true, "/api.php?c=Faxian&a=gongyangSiyuan", param, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String data) {
                onApplyResult(code, message, data);
            }

            @Override
            public void onHttpFail(int code, String message) {
                onApplyResult(code, message, null);
            }
        });
    }

    /*
     * 获取页面信息结果
     */
    public void onApplyResult(int code, String message, String data) {
        // The spinner is cleared before the code is checked, so it stops on both success and
        // failure.
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);
        String realname = "";
        int total = 0;
        int gongyanglist = 0;
        if (code == 0) {
            try {
                // With code 0 but null data the parse throws, and the code is set to -1 with the
                // network message; a malformed body gets the JSON message instead.
                JSONObject jsonObject = new JSONObject(data);
                realname = RegHelper.getJSONString(jsonObject, "realname");
                min_amount = RegHelper.getJSONInt(jsonObject, "min_amount");
                total = RegHelper.getJSONInt(jsonObject, "total");
                gongyanglist = RegHelper.getJSONInt(jsonObject, "gongyanglist");
            } catch (Exception e) {
                code = -1;
                message = getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
                e.printStackTrace();
            }
        }

        if (code == 0) {
            // The record link in the title bar shows only when the server sends gongyanglist 1.
            recordText.setVisibility(gongyanglist == 1? View.VISIBLE : View.GONE);
            nameHint.setText("(可不填)");
            nameEdit.setText(realname);
            // Moves the cursor to the end of the name filled in from the server.
            if(!TextUtils.isEmpty(realname)) nameEdit.setSelection(realname.length());

            amountHint.setText("(最小供养金额为" + min_amount + "福币)");
            msgText.setText("您已累计供养:  " + total + "福币");
            serviceText.setText(Html.fromHtml("<font color='#fc9153'>注:  供养福币将全部转交给寺院，寺院或法师会定期公布供养名单。</font>"));
        } else {
            // Code 2 clears the stored user and opens login for a result, so a successful login
            // reloads this page through onActivityResult; the toast still shows.
            if (code == 2) {
                ((App) getApplication()).setUserData(null);

                Intent intent = new Intent(this, LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
            doToast(message);
        }
    }

    /*
     * 提交供养信息
     */
    public void setTempleData(String name, String amount) {
        // When offline, the method shows a toast and returns before the loading dialog opens.
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }

        // 加载等待
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        JSONObject param = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            param.put("userid", userData == null ? "" : userData.getUserid());
            // userid and token are built the same way as in getTempleData; the typed name and the
            // amount text are added below.
            param.put("token", userData != null ? userData.getToken() : "");
            param.put("temple_id", temple_id);
            param.put("realname", name);
            param.put("amount", amount);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(true, "/api.php?c=Faxian&a=gongyangSiyuanSubmit", param, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String data) {
                onDataResult(code, message, data);
            }

            @Override
            public void onHttpFail(int code, String message) {
                onDataResult(code, message, null);
            }
        });
    }

    /*
     * 提交供养信息的结果
     */
    public void onDataResult(int code, String message, String data) {
        // The loading dialog is closed first, whatever the outcome.
        loadDialog.dismiss();
        if (code == 0) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                gongyang_id = RegHelper.getJSONInt(jsonObject, "gongyang_id");
            } catch (Exception e) {
                code = -1;
                message = getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
                e.printStackTrace();
            }
        }

        // Code 0 opens the share dialog, 3 opens chongzhiDialog, and 2 clears the user and opens
        // login. Any other code, or a parse failure changed to -1, only shows a toast.
        if (code == 0) {
            shareDialog.show();
        }
        // 余额不足
        else if (code == 3) {
            chongzhiDialog.show();
        } else {
            if (code == 2) {
                ((App) getApplication()).setUserData(null);

                // Unlike onApplyResult, this uses plain startActivity, so returning from login
                // does not reload the page data.
                startActivity(new Intent(this, LoginPage.class));
            }
            doToast(message);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The page reloads only when the login page returns RESULT_OK with a "login" extra of
        // true.
        if(requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK && data != null) {
            boolean isLogin = data.getBooleanExtra("login", false);
            if(isLogin) getTempleData();
        }

        // Every result is passed on to the share SDK, not only the login request, so share
        // platforms launched through ShareAction get their callbacks.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        LogUtils.d("result", "onActivityResult");
    }


    /*
     * 分享接口
     */
    private String mShareTitle = "", mShareDescription = "";
    private UMImage mShareImage = null;
    private String mShareUrl = "";

    /*
     * 获取分享内容
     */
    private void getShareInfo(final boolean isShare, final SHARE_MEDIA shareMedia) {
        UserData userData = ((App) getApplication()).getUserData();
        JSONObject param = new JSONObject();
        try {
            param.put("userid", userData == null ? "" : userData.getUserid());
            param.put("token", userData != null ? userData.getToken() : "");
            param.put("liveid", gongyang_id);
            param.put("type", 21);
            param.put("is_success", isShare ? 1 : 0);
            param.put("shareto", RegHelper.getShareMeidia(shareMedia));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both outcomes go to onShareResult together with isShare and shareMedia, so that method
        // knows which of the two calls answered.
        HttpRequest.getInstance().executePost(true, "/api.php?c=Share&a=fenxiang", param, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String data) {
                onShareResult(code, message, data, isShare, shareMedia);
            }

            @Override
            public void onHttpFail(int code, String message) {
                onShareResult(code, message, null, isShare, shareMedia);
            }
        });
    }

    /*
     * 获取分享内容返回的结果
     */
    private void onShareResult(int code, String message, String data, boolean isShare, SHARE_MEDIA shareMedia) {
        String icon = "";
        // The body is parsed only for the fetch call; for the report call a success does nothing
        // and the data is ignored.
        if (code == 0 && !isShare) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                mShareTitle = RegHelper.getJSONString(jsonObject, "title");
                mShareDescription = RegHelper.getJSONString(jsonObject, "description");
                icon = RegHelper.getJSONString(jsonObject, "icon");
                mShareUrl = RegHelper.getJSONString(jsonObject, "weburl");

            } catch (Exception e) {
                code = -1;
                message = getResources().getString(data == null ? R.string.network_exception : R.string.json_exception);
                e.printStackTrace();
            }
        }

        if (code == 0) {
            // 分享内容
            if (!isShare) {
                // The icon URL becomes one image used both as its own media item and as the web
                // page thumbnail.
                mShareImage = new UMImage(this, icon);
                UMWeb web = new UMWeb(mShareUrl);
                web.setTitle(mShareTitle);//标题
                web.setThumb(mShareImage);  //缩略图
                web.setDescription(mShareDescription);//描述

                // umShareListener gets the share outcome; each of its result, error and cancel
                // callbacks closes the page.
                new ShareAction(this).withText(mShareTitle)
                        .withMedia(mShareImage)
                        .withMedia(web)
                        .setPlatform(shareMedia)
                        .setCallback(umShareListener)
                        .share();

            }

        } else {
            // A failure of either call shows the server message, or the network or JSON message
            // set during parsing.
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }


    /*
     * 分享结果回调
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            // On success a toast shows, the success is reported, and the page closes.
            Toast.makeText(SupportTemplePage.this, " 分享成功", Toast.LENGTH_SHORT).show();

            // The report goes out before setPageClose finishes the activity, so its response
            // arrives after the page has closed.
            getShareInfo(true, platform);

            setPageClose();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            // The error text is added to the toast only when a throwable is given.
            String msg = t != null ? " 分享失败啦\n" + t.getMessage() : " 分享失败啦";
            Toast.makeText(SupportTemplePage.this, msg, Toast.LENGTH_SHORT).show();

            setPageClose();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            // A cancelled share also closes the page, the same as a success or an error.
            Toast.makeText(SupportTemplePage.this, " 分享取消了", Toast.LENGTH_SHORT).show();

            setPageClose();
        }
    };

    /**
     * Returns RESULT_OK with "next_anchor" set to true, then finishes. It runs after an SMS choice
     * and after every share outcome.
     */
    private void setPageClose() {
        Intent intent = new Intent();
        intent.putExtra("next_anchor", true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

}
