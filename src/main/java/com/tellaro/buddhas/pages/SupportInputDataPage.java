/*
 * Collects the name, prayer text and dedication choice for an offering to a temple, shows the
 * chosen offering and its price, and submits it to the server. onCreate wires the views and
 * dialogs and calls getPageData, whose POST reply goes to onPageResult to fill the form. The
 * submit button opens a confirm dialog whose positive button calls setSubmitData, and that reply
 * goes to onSubmitResult. temple_id, size_id, is_huixiang and the offering details are state
 * shared between these steps, and a server reply can replace size_id. Results from the login,
 * change-offering and follow-up pages come back through onActivityResult, which reloads the data
 * or finishes with a result.
 */
package com.tellaro.buddhas.pages;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.CurrencyDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.OfferingsUnitDialog;
import com.tellaro.buddhas.dialog.SelectObject;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**********************************************************************
 * 提交供养确认页面
 **********************************************************************/
public class SupportInputDataPage extends BaseActivity {

    /**
     * Request codes passed to startActivityForResult so that onActivityResult can tell which page
     * returned; each one is checked there in its own block.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_CHANGED_TRIBUTE = 3;//更换供品
    private static final int REQUEST_COZY = 4;

    EditText nameEdit = null; //名字输入框
    TextView modifyText = null; //更换供品

    TextView tributeNameText = null; //供品名称
    TextView tributeDayText = null; //供品天数&价格
    TextView tributeTableText = null; //表法

    EditText contentEdit = null; //内容输入框
    FrameLayout huixiangFrame = null; //是否回向
    TextView huixiangText = null; //回向选择显示
    TextView changedText = null; //更换
    TextView moneyText = null; //信息
    TextView supportText = null; //马上供养

    ImageView loadImage = null;

    LinearLayout dataLayout = null; //加载页面
    TextView dataText = null; //加载提示

    LinearLayout networkLayout = null; //断网页面
    TextView networkBttn = null; //重新加载

    LoadingDialog loadDialog = null;//加载阻塞框
    CurrencyDialog currencyDialog = null; //是否供养确认
    CurrencyDialog chongzhiDialog = null; //是否充值
    OfferingsUnitDialog offerDialog = null; //是否回向选择

    /**
     * temple_id comes only from the launch extras. size_id starts from the extras but is replaced
     * by the server reply in onPageResult and by the change-offering page.
     */
    int temple_id = 0; //寺庙ID
    int size_id = 0; //供品ID

    String tribute_name = ""; //供品名称
    /**
     * Offering price in whole units, set from the server "price" field; the confirm dialog shows
     * it with a leading minus, so a price of 10 appears as "-10".
     */
    int tribute_amount = 0; //供品价格
    String tribute_biaofa = ""; //表法网页
    String numsdays = ""; //第几供养

    int balance = 0;
    /**
     * Holds the id of the chosen SelectObject: 0 for no dedication, 1 for dedication. It is sent
     * as is_huixiang on submit.
     */
    int is_huixiang = 0; //是否回向
    /**
     * Read from the launch extras and only handed on to the follow-up page after a successful
     * submit.
     */
    boolean isBackSupport = false;  //是否直接供养

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support_input_data_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        loadDialog = new LoadingDialog(this);
        currencyDialog = new CurrencyDialog(this);
        chongzhiDialog = new CurrencyDialog(this);
        offerDialog = new OfferingsUnitDialog(this);

        // getExtras() is used without a null check, so the page must be launched with an extras
        // bundle; missing keys fall back to 0 or false.
        temple_id = getIntent().getExtras().getInt("temple_id", 0);
        size_id = getIntent().getExtras().getInt("size_id");
        isBackSupport = getIntent().getExtras().getBoolean("isBackSupport", false);

        ((ImageView) findViewById(R.id.appBack)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        ((TextView) findViewById(R.id.appTitle)).setText("填写个人信息");

        nameEdit = (EditText) findViewById(R.id.nameEdit);
        modifyText = (TextView) findViewById(R.id.modifyText);
        tributeNameText = (TextView) findViewById(R.id.tributeNameText);
        tributeDayText = (TextView) findViewById(R.id.tributeDayText);
        tributeTableText = (TextView) findViewById(R.id.tributeTableText);
        contentEdit = (EditText) findViewById(R.id.contentEdit);
        huixiangFrame = (FrameLayout) findViewById(R.id.huixiangFrame);
        huixiangText = (TextView) findViewById(R.id.huixiangText);
        changedText = (TextView) findViewById(R.id.changedText);
        moneyText = (TextView) findViewById(R.id.moneyText);
        supportText = (TextView) findViewById(R.id.supportText);

        loadImage = (ImageView) findViewById(R.id.loadImage);
        dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        dataText = (TextView) findViewById(R.id.dataText);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);

        modifyText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.onUmengEvent(SupportInputDataPage.this, "support_input_replace_tribute");
                        Intent intent = new Intent(SupportInputDataPage.this, ChangedTributePage.class);
                        intent.putExtra("temple_id", temple_id);
                        startActivityForResult(intent, REQUEST_CHANGED_TRIBUTE);
                    }
                });

        tributeTableText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SupportInputDataPage.this, WebViewPage.class);
                        intent.putExtra("id", size_id);
                        intent.putExtra("title", "表法");
                        intent.putExtra("url", tribute_biaofa);
                        startActivity(intent);
                    }
                });

        RegHelper.filterLength(this, contentEdit, 200, "祈言文字不能超过100个字符", false, false, true, true);
        huixiangText.setText(Html.fromHtml("不需要回向 <font color='#979797'><small>(建议选择不回向，以示尊敬!)</small></font>"));

        // Two fixed choices whose ids map directly to is_huixiang; the dialog receives this same
        // list each time it opens.
        final List<SelectObject> huixianglist = new ArrayList<>();
        huixianglist.add(new SelectObject(0, "不需要回向"));
        huixianglist.add(new SelectObject(1, "需要回向"));

        changedText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.onUmengEvent(SupportInputDataPage.this, "support_input_is_huixiang");
                        offerDialog.setOfferingsTitle("是否需要回向");
                        offerDialog.setOfferingsButton("确认");
                        offerDialog.setDataList(temple_id, 0, huixianglist);
                        offerDialog.show();
                    }
                });
        offerDialog.setOnSubmitListener(
                new OfferingsUnitDialog.OnSubmitListener() {
                    @Override
                    public void onSubmit(int tempId, int selectIndex, SelectObject selectObject) {
                        // The label is rebuilt from the chosen id, so any id above 0 counts as
                        // "needs dedication".
                        is_huixiang = selectObject.id;
                        if (is_huixiang > 0) {
                            huixiangText.setText(Html.fromHtml("需要回向 <font color='#979797'><small>(建议选择不回向，以示尊敬!)</small></font>"));
                        } else {
                            huixiangText.setText(Html.fromHtml("不需要回向 <font color='#979797'><small>(建议选择不回向，以示尊敬!)</small></font>"));
                        }
                    }
                });

        supportText.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.onUmengEvent(SupportInputDataPage.this, "support_input_submit");
                        hideInputMethod();
                        final String realname = nameEdit.getText().toString().trim();
                        final String content = contentEdit.getText().toString().trim();
                        // size_id stays 0 until the launch extras or a server reply supply one, so
                        // a non-positive id stops submission with a toast.
                        if (size_id <= 0) {
                            doToast("请选择供品");
                            return;
                        }
                        // loadImage is VISIBLE only while getPageData waits for a reply, so the
                        // confirm dialog cannot open before the page data has arrived; in that
                        // state the tap does nothing.
                        if (loadImage.getVisibility() == View.GONE) {
                            currencyDialog.setMessage(Html.fromHtml("<font color='#3c3c3c'>我的账户: <br/>　　　　　</font><font color='#6f2108'>-" + tribute_amount + "</font><font color='#979797'><small>(福币)</small></font>"));
                            currencyDialog.show();
                        }
                    }
                });

        currencyDialog.setNegativeClick("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        currencyDialog.setPositiveClick("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Name and prayer text are read from the inputs again and trimmed at confirm time,
                // then sent with the current temple, offering and dedication state.
                setSubmitData(temple_id, size_id,
                        nameEdit.getText().toString().trim(),
                        contentEdit.getText().toString().trim(),
                        is_huixiang);
            }
        });

        chongzhiDialog.setMessage("当前余额不足,充值才可以继续供养\n请您去充值");
        chongzhiDialog.setMessageGravity(Gravity.CENTER_HORIZONTAL);
        chongzhiDialog.setNegativeClick("稍后再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        chongzhiDialog.setPositiveClick("前去充值", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(SupportInputDataPage.this, VoucherCenterPage.class);
                startActivity(intent);
            }
        });

        // Retry re-runs getPageData, which hides the offline layout again once a network is
        // present.
        networkBttn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getPageData();
                    }
                });
        getPageData();
    }

    //获取页面数据
    public void getPageData() {
        // The offline layout is shown exactly when there is no network, and in that case the
        // request is skipped and loadImage stays hidden.
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        if (!RegHelper.isNetwork(this)) {
            return;
        }
        // Making loadImage visible also marks a request as in flight, which the submit button
        // checks before opening the confirm dialog.
        AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(animationDrawable);
        loadImage.setVisibility(View.VISIBLE);
        animationDrawable.start();

        final JSONObject info = new JSONObject();
        final UserData userData = ((App) getApplication()).getUserData();
        try {
            // When no user is stored, empty strings are sent for userid and token.
            info.put("userid", userData == null ? "" : userData.getUserid());
            info.put("token", userData == null ? "" : userData.getToken());
            info.put("temple_id", temple_id);
            info.put("size_id", size_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both callbacks go to onPageResult. The failure path passes null data, so parsing is
        // reached only if the error code happens to be 0.
        HttpRequest.getInstance().executePost(true, "/api.php?c=Faxian&a=gongyangThree", info, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String resultMessage, String resultData) {
                onPageResult(resultCode, resultMessage, resultData);
            }

            @Override
            public void onHttpFail(int errorCode, String errorMessage) {
                onPageResult(errorCode, errorMessage, null);
            }
        });
    }

    //页面处理结果
    public void onPageResult(int resultCode, String resultMessage, String resultData) {
        // The loading state is cleared first on every outcome, which lets the submit button open
        // the confirm dialog again.
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);

        String name = "";
        int showHuixiang = 0; //是否显示回向选项

        // Code 0 means success. A parse failure turns it into -1 and chooses the message:
        // network_exception when no data came back, json_exception when data arrived but could not
        // be read.
        if (resultCode == 0) {
            try {
                JSONObject json = new JSONObject(resultData);
                name = RegHelper.getJSONString(json, "realname");
                balance = RegHelper.getJSONInt(json, "balance");
                showHuixiang = RegHelper.getJSONInt(json, "is_huixiang");

                // The offering fields change only when the reply has a "gongpin" object; otherwise
                // the earlier name, price and size_id stay.
                if (RegHelper.getJSONObjectText(json, "gongpin")) {
                    json = json.getJSONObject("gongpin");
                    size_id = RegHelper.getJSONInt(json, "size_id");
                    tribute_name = RegHelper.getJSONString(json, "name");
                    tribute_biaofa = RegHelper.getJSONString(json, "linkurl");
                    tribute_amount = RegHelper.getJSONInt(json, "price");
                    numsdays = RegHelper.getJSONString(json, "numsdays");
                }
            } catch (Exception e) {
                e.printStackTrace();
                resultCode = -1;
                resultMessage = getResources().getString(resultData == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        if (resultCode == 0) {
            // The dedication row is shown only when the server's is_huixiang is exactly 1.
            huixiangFrame.setVisibility(showHuixiang == 1 ? View.VISIBLE : View.GONE);
            nameEdit.setText(name);
            if (!TextUtils.isEmpty(name)) {
                // Places the cursor after the prefilled name.
                nameEdit.setSelection(name.length());
            }
            tributeNameText.setText(tribute_name);
            tributeDayText.setText(numsdays + "　　" + tribute_amount + "福币");
            moneyText.setText(tribute_amount + "福币");
        } else {
            doToast(resultMessage);
            // Code 1 closes the page and returns changeData=true to the caller. Code 2 clears the
            // stored user and opens the login page for a result, and a successful login reloads
            // this page through onActivityResult. Any other code only shows the toast.
            if (resultCode == 1) {
                setResult(RESULT_OK, new Intent().putExtra("changeData", true));
                finish();
            } else if (resultCode == 2) {
                ((App) getApplication()).setUserData(null);
                startActivityForResult(new Intent(this, LoginPage.class), REQUEST_LOGIN);
            }
        }
    }

    //提交供养请求
    public void setSubmitData(int templeId, int sizeId, String realname, String content, int isHuixiang) {
        // The network check comes before the loading dialog is shown, so no dialog is left open
        // when offline.
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }
        // The blocking dialog stays up until onSubmitResult dismisses it, which happens on every
        // outcome.
        loadDialog.setLoadingMsg("提交中...");
        loadDialog.show();

        final JSONObject info = new JSONObject();
        final UserData userData = ((App) getApplication()).getUserData();

        try {
            info.put("userid", userData == null ? "" : userData.getUserid());
            info.put("token", userData == null ? "" : userData.getToken());
            info.put("temple_id", templeId);
            info.put("size_id", sizeId);
            info.put("realname", realname);
            info.put("qiyan", content);
            // The prayer text goes under the key "qiyan", together with the name and the
            // dedication flag.
            info.put("is_huixiang", isHuixiang);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // realname is passed through to the result handler so the follow-up page can receive it.
        HttpRequest.getInstance().executePost(true, "/api.php?c=Faxian&a=gongyangSubmit", info, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String resultMessage, String resultData) {
                onSubmitResult(resultCode, resultMessage, resultData, realname);
            }

            @Override
            public void onHttpFail(int errorCode, String errorMessage) {
                onSubmitResult(errorCode, errorMessage, null, realname);
            }
        });
    }

    //提交供养请求结果
    public void onSubmitResult(int resultCode, String resultMessage, String resultData, final String realname) {
        loadDialog.dismiss();
        String gid = "";
        // Uses the same code mapping as onPageResult: a parse failure becomes -1 with a network or
        // JSON message.
        if (resultCode == 0) {
            try {
                JSONObject json = new JSONObject(resultData);
                gid = RegHelper.getJSONString(json, "gid");
            } catch (Exception e) {
                e.printStackTrace();
                resultCode = -1;
                resultMessage = getResources().getString(resultData == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        // Success opens CozyPromptPage with the gid and the name; note that the name extra key is
        // spelled "realename". Its result is handled under REQUEST_COZY.
        if (resultCode == 0) {
            Intent intent = new Intent(this, CozyPromptPage.class);
            intent.putExtra("realename", realname);
            intent.putExtra("gid", gid);
            intent.putExtra("isBackSupport", isBackSupport);
            startActivityForResult(intent, REQUEST_COZY);
        } else if (resultCode == 3) {
            chongzhiDialog.show();
        } else {
            // Code 2 clears the stored user and opens the login page without asking for a result,
            // so this page does not reload by itself; the toast is shown for every code in this
            // branch.
            if (resultCode == 2) {
                ((App) getApplication()).setUserData(null);
                startActivity(new Intent(this, LoginPage.class));
            }
            doToast(resultMessage);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Each block checks its request code, RESULT_OK, a non-null intent and a boolean extra;
        // the blocks are independent of each other.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && intent != null && intent.getBooleanExtra("login", false)) {
            getPageData();
        }
        if (requestCode == REQUEST_CHANGED_TRIBUTE && resultCode == RESULT_OK && intent != null && intent.getBooleanExtra("request_ok", false)) {
            // The new offering id from the "id" extra replaces size_id before the reload, so
            // getPageData requests the newly chosen offering.
            size_id = intent.getExtras().getInt("id");
            getPageData();
        }
        if (requestCode == REQUEST_COZY && resultCode == RESULT_OK && intent != null && intent.getBooleanExtra("request_ok", false)) {
            // Passes the follow-up page's intent unchanged to this page's caller, then closes.
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
