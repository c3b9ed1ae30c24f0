/*
 * Shows the conditions for applying for certification and lets the user start either real-name or
 * monk certification. On creation, and again from the retry control,
 * getApplicationForCertification posts the stored user id and token. Both success and failure land
 * in onCertificationResult, which fills type, real_cost, senglv_cost, balance, content and famai
 * and renders two HTML texts. The two button handlers read those fields, so a tap before a
 * successful response sees type -1 and empty strings. When a started certification page returns
 * RESULT_OK with a true flag, this activity passes the same Intent back and finishes.
 */
package com.tellaro.buddhas.pages;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.CurrencyDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tools.ConvertUtil;
import com.tellaro.buddhas.utils.RegHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectAuthenticationType extends BaseActivity {
    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the three returning
     * pages apart by these values.
     */
    private static final int REQUEST_LOGIN = 1;	// 登录页码
    private static final int REAL_NAME = 2;
    private static final int AUTHENTICATION_MONKS = 3;

    TextView publishText = null;
    TextView contentText = null;
    Button real_nameBttn = null;
    Button monkBttn = null;
    LoadingDialog loadDialog = null;
    // 网络--参数
    ImageView loadImage = null;
    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    // 请求到认证条件数据
    int type = -1;
    /**
     * Filled only by onCertificationResult; costs and balance stay as strings and are converted to
     * float again on each tap.
     */
    String content = "";
    String real_cost = "";
    String senglv_cost = "";
    String balance = "";
    String famai = "";
    /**
     * One dialog instance is shared by both buttons; each tap resets its button mode, message and
     * both click listeners before show, so no setting from an earlier tap carries over.
     */
    CurrencyDialog currencyDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_authentication_type);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        loadDialog = new LoadingDialog(SelectAuthenticationType.this);
        currencyDialog = new CurrencyDialog(this);
        ((ImageView)findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ((TextView)findViewById(R.id.appTitle)).setText("选择认证类型");

        publishText = (TextView)findViewById(R.id.publishText);
        contentText = (TextView)findViewById(R.id.contentText);
        real_nameBttn = (Button)findViewById(R.id.real_nameBttn);
        monkBttn = (Button)findViewById(R.id.monkBttn);
        // 网络参数
        loadImage = (ImageView)findViewById(R.id.loadImage);
        networkLayout = (LinearLayout)findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);
        // The retry control reruns the whole request, which also recomputes whether the no-network
        // layout is shown.
        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getApplicationForCertification();
            }
        });
        real_nameBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 判断条件是否成立。如果不成立，如果有认证--提示「」。没有认证，判断是否余额足够。
                float asset =ConvertUtil.convertToFloat(balance,0);
                // Balance and cost are compared as floats with 0 passed as the fallback. For
                // example, balance "50" against real_cost "100" gives 50 < 100 and opens the
                // recharge dialog, while "100" against "100" is not less and counts as enough.
                float prices = ConvertUtil.convertToFloat(real_cost,0);
                int type_ =type;
                // type comes from the server. Only the value 0 stops a user with enough balance at
                // a toast of content; any other value, including the initial -1, lets the user go
                // on to the rules page.
                if (type_ == 0) {
                    if (asset < prices) {     // 不达标
                        currencyDialog.setSingleButton(false);
                        currencyDialog.setMessageGravity(content);
                        currencyDialog.setNegativeClick("稍后再说",null);
                        // The positive button opens VoucherCenterPage and dismisses the dialog;
                        // the negative button is given no listener.
                        currencyDialog.setPositiveClick("前去充值", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // 去“兑换中心”去充值
                                Intent intent = new Intent(SelectAuthenticationType.this, VoucherCenterPage.class);
                                startActivity(intent);
                                dialogInterface.dismiss();
                            }
                        });
                        currencyDialog.show();
                    }else {    // 达标
                        // An empty content gives no feedback at all for this tap.
                        if (!TextUtils.isEmpty(content)) {
                            doToast(content);
                        }
                    }
                }else {
                    if (asset < prices) {     // 不达标
                        currencyDialog.setSingleButton(false);
                        currencyDialog.setMessageGravity(content);
                        currencyDialog.setNegativeClick("稍后再说",null);
                        currencyDialog.setPositiveClick("前去充值", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // 去“兑换中心”去充值
                                Intent intent = new Intent(SelectAuthenticationType.this, VoucherCenterPage.class);
                                startActivity(intent);
                                dialogInterface.dismiss();
                            }
                        });
                        currencyDialog.show();
                    }else {
                        // 达标－－进入实名认证规则详情页
                        Intent intent = new Intent(SelectAuthenticationType.this, AuthenticationRealNamePage.class);
                        // Started for a result so that a successful certification can be relayed
                        // upward by onActivityResult.
                        startActivityForResult(intent,REAL_NAME);
                    }
                }
            }
        });

        monkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 判断条件是否成立。如果不成立，如果有认证--提示「」。没有认证，判断是否余额足够。
                float asset = ConvertUtil.convertToFloat(balance,0);
                // Same checks as the real-name button, but the balance is compared against
                // senglv_cost.
                float prices = ConvertUtil.convertToFloat(senglv_cost,0);
                int type_ = type;
                if (type_ == 0) {
                    if (asset < prices) {     // 不达标
                        currencyDialog.setSingleButton(false);
                        currencyDialog.setMessageGravity(content);
                        currencyDialog.setNegativeClick("稍后再说",null);
                        currencyDialog.setPositiveClick("前去充值", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // 去“兑换中心”去充值
                                Intent intent = new Intent(SelectAuthenticationType.this, VoucherCenterPage.class);
                                startActivity(intent);
                                dialogInterface.dismiss();
                            }
                        });
                        currencyDialog.show();
                    }else {    // 达标
                        if (!TextUtils.isEmpty(content)) {
                            doToast(content);
                        }
                    }
                }else {
                    if (asset < prices) {     // 不达标
                        currencyDialog.setSingleButton(false);
                        currencyDialog.setMessageGravity(content);
                        currencyDialog.setNegativeClick("稍后再说",null);
                        currencyDialog.setPositiveClick("前去充值", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // 去“兑换中心”去充值
                                Intent intent = new Intent(SelectAuthenticationType.this, VoucherCenterPage.class);
                                startActivity(intent);
                                dialogInterface.dismiss();
                            }
                        });
                        currencyDialog.show();
                    }else {
                        // 达标－－进入僧团选择页
                        Intent intent = new Intent(SelectAuthenticationType.this, AnchorTypePage.class);
                        // This local shadows the type field, so AnchorTypePage always receives 1
                        // here, whatever the server sent.
                        int type = 1;
                        intent.putExtra("type", type);

                        startActivityForResult(intent,AUTHENTICATION_MONKS);
                    }
                }

            }
        });
        // 请求参数
        getApplicationForCertification();
    }

    // 获取认证条件
    public void getApplicationForCertification() {
        // 无网络时显示网络提示
        if (RegHelper.isNetwork(SelectAuthenticationType.this)) {
            // Visibility is set before the early return so the no-network view appears even though
            // no request is sent; when offline, nothing else changes and the fields keep their
            // previous values.
            networkLayout.setVisibility(View.GONE);
        } else {
            networkLayout.setVisibility(View.VISIBLE);
        }
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));

        // 检测网络
        if (!RegHelper.isNetwork(SelectAuthenticationType.this)) {
            return;
        }
        // The loading animation starts here and is cleared at the top of onCertificationResult,
        // which both listener callbacks call.
        AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(animationDrawable);
        loadImage.setVisibility(View.VISIBLE);
        animationDrawable.start();

        JSONObject jsonParam = new JSONObject();
        UserData userData = ((App) getApplication()).getUserData();
        try {
            // Without stored user data, the id and token are sent as empty strings rather than
            // leaving the keys out.
            jsonParam.put("userid", (userData == null) ? "" : userData.getUserid());
            jsonParam.put("token", (userData == null) ? "" : userData.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 发送请求
        String httpUrl = "/api.php?c=FaxianDynamic&a=authContent";    // 获取认证条件内容
        // A failure is forwarded with a null result so that one method handles both outcomes.
        HttpRequest.getInstance().executePost(true, httpUrl, jsonParam, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int i, String s, String s1) {
                onCertificationResult(i, s, s1);
            }

            @Override
            public void onHttpFail(int i, String s) {
                onCertificationResult(i, s, null);
            }
        });
    }

    // 认证参数返回
    public void onCertificationResult(int status, String errorMsg, String result) {
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);
        String text1 = "";
        String text2 = "";
        // 解析返回数据
        if (status == 0) {
            try {
                JSONObject rootObject = new JSONObject(result);
                text1 = RegHelper.getJSONString(rootObject, "text1");
                text2 = RegHelper.getJSONString(rootObject, "text2");
                type = RegHelper.getJSONInt(rootObject, "type");
                real_cost = RegHelper.getJSONString(rootObject, "real_cost");
                senglv_cost = RegHelper.getJSONString(rootObject, "senglv_cost");
                balance = RegHelper.getJSONString(rootObject, "balance");
                content = RegHelper.getJSONString(rootObject, "content");
                // famai is read as array text, parsed into a JSONArray and stored as that array's
                // string form; text that does not parse as an array drops into the catch and turns
                // the result into a failure.
                String famai_ = RegHelper.getJSONArrayText(rootObject, "famai");
                JSONArray items = new JSONArray(famai_);
                famai = items.toString();
            } catch (Exception e) {
                e.printStackTrace();
                // Setting status to -1 sends a parse failure to the error branch below; a null
                // result picks the network-exception text, anything else the JSON-exception text.
                status = -1;
                errorMsg = (result == null) ? getResources().getString(R.string.network_exception) : getResources().getString(R.string.json_exception);
            }
        }
        // 返回正确的数据
        if (status == 0) {
            // 配置显示参数
            publishText.setVisibility((TextUtils.isEmpty(text1)) ? View.GONE : View.VISIBLE);
            // Each text view is hidden when its text is empty; Html.fromHtml renders the markup
            // the server sent.
            contentText.setVisibility((TextUtils.isEmpty(text2)) ? View.GONE : View.VISIBLE);
            publishText.setText(Html.fromHtml(text1));
            contentText.setText(Html.fromHtml(text2));
        } else {
            // Status 2 clears the stored user and opens LoginPage; the error message is still
            // shown as a toast for this and every other non-zero status.
            if (status == 2) {
                App app = (App) getApplication();
                app.setUserData(null);
                // 去登陆页
                Intent intent = new Intent(SelectAuthenticationType.this, LoginPage.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
            doToast(errorMsg);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A login result closes this page only when the login page sets find_release, and its
        // Intent is handed on unchanged; other login results leave the user here.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK && data != null) {
            if (data.getBooleanExtra("find_release", false) == true) {   // 回调到『找寻』界面
                setResult(RESULT_OK, data);
                finish();
            }
        }
        // Both certification flows close this page only on RESULT_OK with a true authentication
        // extra; a cancellation or a missing Intent keeps the page open.
        if (requestCode == REAL_NAME && resultCode == RESULT_OK && data != null) {
            if (data.getBooleanExtra("authentication", false) == true) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
        if (requestCode == AUTHENTICATION_MONKS && resultCode == RESULT_OK && data != null) {
            if (data.getBooleanExtra("authentication", false) == true) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }
}
