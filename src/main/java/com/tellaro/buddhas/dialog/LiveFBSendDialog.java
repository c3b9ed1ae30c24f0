/*
 * Full-screen dialog that lets a viewer send a lucky packet into a live stream and reports the
 * result through a listener. setFBSendData stores the user, anchor and live ids and fetches
 * limits, balances and rule links, and onGetResult puts them into the hints. The send button
 * checks the inputs against those limits and opens a confirmation panel inside the dialog. The
 * panel's positive button either hands an error code to the listener or posts the send request,
 * whose reply goes to onSearchResult. Rule pages open in a WebView laid over the form, and
 * clickType records that one is showing so the back arrow closes it first.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.logic.TCChatEntity;
import com.tellaro.buddhas.tools.ConvertUtil;
import com.tellaro.buddhas.utils.RegHelper;

import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 * One switch on the view id handles every click. The layout must contain every id looked up in
 * intialize, because setting a listener on a missing view throws.
 */
public class LiveFBSendDialog extends Dialog implements View.OnClickListener {
    /**
     * 直播福包发送的回掉接口
     */
    OnLiveFBSendListener mListener = null;

    TextView appTitle = null;
    TextView ruleText = null;
    EditText numberEdit = null;
    TextView numberHint = null;
    EditText amountEdit = null;
    TextView amountHint = null;
    TextView balanceText = null;
    Button sendBttn = null;
    TextView msgText = null;
    ImageView msgImage = null;

    FrameLayout loadFrame = null;
    ImageView loadImage = null;

    LinearLayout networkLayout = null;
    TextView networkBttn = null;

    FrameLayout webViewFrame = null;

    FrameLayout dialogFrame = null;
    ImageView statuImage = null;
    TextView messageText = null;
    Button negativeBttn = null;
    Button positiveBttn = null;


    Context mContext = null;
    AnimationDrawable loadDrawable = null;

    //发送福包的基础参数:数量和金额最小值,福包规则的链接
    int nums_max = 0;
    /**
     * Used twice: it is the lower bound checked on send, and a rounded copy of it is shown in the
     * amount hint.
     */
    double amount_min = 0;
    String rule_url = "";
    //用于提示发送的,福包和余额
    double fubao = 0;
    double balance = 0;
    double rmb_balance = 0;

    String tuihui_url = "";
    UserData userData = null; //当前用户的userData
    int anchorid = 0; //主播id
    int liveid = 0; //直播id
    int clickType = 0; //0=直播福包, 1=福包规则, 2=福包退回规则
    /**
     * 0 means the confirmation panel's positive button sends the packet. 3 means the panel shows
     * the low-balance prompt, and the positive button passes 3 to the listener instead.
     */
    int errCode = 0; //错误码

    /**
     * webView的请求属性
     */
    String apptitle = "";
    WebView webView = null;

    /**
     * Sizes the window to fill the screen and blocks dismissal by touching outside, so the form
     * behaves like a page. Data is loaded only later, through setFBSendData.
     */
    public LiveFBSendDialog(Context context) {
        super(context, R.style.dialog);
        this.setCanceledOnTouchOutside(false);
        this.setContentView(R.layout.dialog_live_fb_send_portrait);
        WindowManager.LayoutParams param = this.getWindow().getAttributes();
        param.width = WindowManager.LayoutParams.MATCH_PARENT;
        param.height = WindowManager.LayoutParams.MATCH_PARENT;
        this.getWindow().setAttributes(param);

        mContext = context;
        //获取加载动画
        loadDrawable = (AnimationDrawable) context.getResources().getDrawable(R.drawable.ic_loading);
        intialize(context);
    }

    /**
     * Uses a different style and sets neither the window size nor the outside-touch flag that the
     * public constructor sets.
     */
    protected LiveFBSendDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancel) {
        super(context, R.style.dialogStyle);
        this.setContentView(R.layout.dialog_live_fb_send_portrait);
        mContext = context;
        loadDrawable = (AnimationDrawable) context.getResources().getDrawable(R.drawable.ic_loading);
        intialize(context);
    }

    /**
     * 初始化,基础属性设置
     * @param context 上下文
     */
    private void intialize(Context context) {

        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(this);
        ruleText = (TextView) findViewById(R.id.appRightText);
        ruleText.setText("福包规则");
        msgImage = (ImageView) findViewById(R.id.msgImage);
        appTitle = (TextView) findViewById(R.id.appTitle);
        appTitle.setText("发福包");

        numberEdit = (EditText) findViewById(R.id.numberEdit); //发送的数量输入
        numberHint = (TextView) findViewById(R.id.numberHint); //数量的提示
        amountEdit = (EditText) findViewById(R.id.amountEdit); //发送的金额输入
        amountHint = (TextView) findViewById(R.id.amountHint); //金额的提示

        balanceText = (TextView) findViewById(R.id.balanceText); //账户余额和福包的提示
        sendBttn = (Button) findViewById(R.id.sendBttn); //发送按钮
        msgText = (TextView) findViewById(R.id.msgText); //福包退回的提示文本

        loadFrame = (FrameLayout) findViewById(R.id.loadFrame);
        loadImage = (ImageView) findViewById(R.id.loadImage);
        networkLayout = (LinearLayout) findViewById(R.id.networkLayout);
        networkBttn = (TextView) findViewById(R.id.networkBttn);

        //webView的相关设置
        webViewFrame = (FrameLayout) findViewById(R.id.webViewFrame);

        //对话框的子试图
        dialogFrame = (FrameLayout) findViewById(R.id.dialogFrame);
        statuImage = (ImageView) findViewById(R.id.statuImage);
        messageText = (TextView) findViewById(R.id.messageText);
        negativeBttn = (Button) findViewById(R.id.negativeBttn);
        positiveBttn = (Button) findViewById(R.id.positiveBttn);

        // Each watcher shows its placeholder hint only while its field is empty, so typing one
        // character hides it.
        numberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                numberHint.setVisibility(TextUtils.isEmpty(s) ? View.VISIBLE : View.GONE);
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
                amountHint.setVisibility(TextUtils.isEmpty(s) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });



        /**
         * 相应点击事件的绑定
         */
        ruleText.setOnClickListener(this);
        msgImage.setOnClickListener(this);
        sendBttn.setOnClickListener(this);
        negativeBttn.setOnClickListener(this);
        positiveBttn.setOnClickListener(this);
        loadFrame.setOnClickListener(this);
        networkBttn.setOnClickListener(this);
        dialogFrame.setOnClickListener(this);
    }

    /**
     * 设置福包返回的监听
     * @param listener 监听对象
     */
    public void setOnLiveFBSendListener(OnLiveFBSendListener listener) {
        mListener = listener;
    }

    /**
     * 设置发送福包所需的数据,并请求福包信息
     * @param data 用户信息
     * @param anchorid  主播id
     * @param liveid    直播id
     */
    public void setFBSendData(UserData data, int anchorid, int liveid) {
        userData = data;
        this.anchorid = anchorid;
        this.liveid = liveid;
        getFubaoData(data, anchorid);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.appBack: {
                // Types 1 and 2 both mean a rule page is on screen. The back arrow first walks the
                // page history, and only when no history is left does it remove the overlay and
                // restore the form title.
                if (clickType == 1 || clickType == 2) {
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                        return;
                    }
                    webViewFrame.setVisibility(View.GONE);
                    ruleText.setVisibility(View.VISIBLE);
                    appTitle.setText(apptitle = "发福包");
                    clickType = 0;
                } else {
                    this.dismiss();
                }
            } break;

            // The first tap on the rule link sets clickType before the page opens, so the back
            // arrow knows to close the overlay rather than the dialog.
            case R.id.appRightText: {
                clickType = 1;
                setWebViewShow("福包规则", rule_url);
                ruleText.setVisibility(View.GONE);
            } break;

            case R.id.msgImage: {
                clickType = 2;
                setWebViewShow("福包退回规则", tuihui_url);
                ruleText.setVisibility(View.GONE);
            } break;

            case R.id.sendBttn: {
                //隐藏键盘
                hideKeyboard();

                //输入的数量和金额
                int nums = ConvertUtil.convertToInt(numberEdit.getText().toString().trim(), 0);
                double amount = ConvertUtil.convertToDouble(amountEdit.getText().toString().trim(), 0.0);
                // Example: fubao 30, balance 50 and rmb_balance 20 allow up to 100. An amount of
                // 101 opens the low-balance panel.
                double count = fubao + balance + rmb_balance;

                if (nums <= 0) {
                    Toast.makeText(mContext, "请输入发送福包个数", Toast.LENGTH_SHORT).show();
                    return;
                }
                // nums_max stays 0 until the info request succeeds, so before that every positive
                // count fails here.
                if (nums > nums_max) {
                    Toast.makeText(mContext, "福包个数最多为" + nums_max + "个", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (amount <= 0) {
                    Toast.makeText(mContext, "请输入福包金额", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (amount < amount_min) {
                    Toast.makeText(mContext, "最小为" + amount_min + "福币", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (amount > count) {
                    dialogFrame.setVisibility(View.VISIBLE);

                    statuImage.setBackgroundResource(R.drawable.image_currency_lowbalance);
                    messageText.setText("账户余额不足! 请充值!");
                    positiveBttn.setText("前去充值");
                    errCode = 3;
                    return;
                }

                // Passing every check only opens the confirmation panel. Nothing is sent until its
                // positive button is pressed.
                dialogFrame.setVisibility(View.VISIBLE);

                statuImage.setBackgroundResource(R.drawable.image_currency_cozy_prompt);
                messageText.setText(Html.fromHtml(getFBValues(amount)));
                positiveBttn.setText("确定");
                errCode = 0;
            } break;

            case R.id.negativeBttn: {
                dialogFrame.setVisibility(View.GONE);
            } break;

            case R.id.positiveBttn: {
                dialogFrame.setVisibility(View.GONE);

                // The listener gets the code and the dialog closes only when a listener is set.
                // Without one, the panel just closes.
                if (errCode > 0) {
                    if (mListener != null) {
                        mListener.onLiveFBSendListener(errCode, userData, null);
                        dismiss();
                    }
                    return;
                }

                //输入的数量和金额
                int nums = ConvertUtil.convertToInt(numberEdit.getText().toString().trim(), 0);
                double amount = ConvertUtil.convertToDouble(amountEdit.getText().toString().trim(), 0.0);
                setFBData(nums, amount);
            } break;

            // An empty case, yet the registered listener still consumes the tap, so the form
            // cannot be used while loading.
            case R.id.loadFrame: {
                //拦截点击事件
            } break;

            case R.id.networkBttn: {
                getFubaoData(userData, anchorid);
            } break;

            // Tapping the dimmed panel area closes it. Its two buttons have their own cases above.
            case R.id.dialogFrame: {
                dialogFrame.setVisibility(View.GONE);
            } break;
        }
    }

    /**
     * Tells the listener with false that the dialog is now visible. dismiss reports true.
     */
    @Override
    public void show() {
        super.show();
        if (mListener != null)
            mListener.onLiveFBDismiss(false);
    }

    @Override
    public void dismiss() {
        hideKeyboard(); //隐藏键盘

        super.dismiss();
        if (mListener != null)
            mListener.onLiveFBDismiss(true);
    }

    /**
     * 显示webViw
     * @param title 标题
     * @param url   请求的资源网址
     */
    private void setWebViewShow(String title, String url) {
        if (!isShowing() || getContext() == null) return;
        apptitle = title;

        // The old view is detached from the frame before destroy, so a destroyed WebView never
        // stays in the layout.
        if (webView != null) {
            //清除旧的webView对象
            webViewFrame.removeView(webView);
            webView.destroy();
            webView = null;
        }
        webViewFrame.setVisibility(View.VISIBLE);

        // JavaScript is on and caching is off, so each opening fetches the page again.
        webView = new WebView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true); //设置支持js
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE); //设置默认无缓存
        settings.setAllowFileAccess(true); //设置允许访问文件
        webView.loadUrl(url);

        webView.setWebViewClient(new WebviewClient());
        webView.setWebChromeClient(new WebChromesClient());

        //添加webView到视图中
        if (webViewFrame != null) {
            webViewFrame.addView(webView);
        }
    }

    /**
     * With no network, it only shows the network layout, whose retry button calls this again, and
     * returns. Otherwise it shows the loading animation and posts the request, and both callbacks
     * go to onGetResult.
     */
    public void getFubaoData(UserData data, int anchorid) {
        networkLayout.setVisibility(RegHelper.isNetwork(mContext) ?
                View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(mContext.getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(mContext)) return;

        loadImage.setImageDrawable(loadDrawable);
        loadFrame.setVisibility(View.VISIBLE);
        loadDrawable.start();

        JSONObject params = new JSONObject();
        // JSONObject.put declares a checked exception, hence the try. A null user sends empty
        // strings for userid and token.
        try {
            params.put("userid", data == null ? "" : data.getUserid());
            params.put("token", data == null ? "" : data.getToken());
            params.put("ancthorid", anchorid);
        } catch (Exception ex) {ex.printStackTrace();}

        HttpRequest.getInstance().executePost(true, "/api.php?c=Fubao&a=fubaoView", params, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errCode, String responses, String dataJson) {
                onGetResult(errCode, responses, dataJson);
            }

            @Override
            public void onHttpFail(int errCode, String responses) {
                onGetResult(errCode, responses, null);
            }
        });
    }

    /**
     * The parameter errCode shadows the field, so nothing here changes the confirmation panel's
     * state. The loading overlay is hidden first on every path.
     */
    public void onGetResult(int errCode, String responses, String dataJson) {
        loadImage.setImageDrawable(null);
        loadFrame.setVisibility(View.GONE);

        String notice = "", noticeBtn = "";
        // On code 0 with an empty body, parsing is skipped and the fields keep their earlier
        // values, which start at 0 and empty strings.
        if (errCode == 0) {
            try {
                if (!TextUtils.isEmpty(dataJson)) { //数据转换
                    JSONObject obj = new JSONObject(dataJson);
                    nums_max = RegHelper.getJSONInt(obj, "nums_max");
                    amount_min = RegHelper.getJSONDouble(obj, "amount_min");
                    rule_url = RegHelper.getJSONString(obj, "rule_url");
                    notice = RegHelper.getJSONString(obj, "notice");
                    noticeBtn = RegHelper.getJSONString(obj, "notice_button");
                    fubao = RegHelper.getJSONDouble(obj, "fubao");
                    balance = RegHelper.getJSONDouble(obj, "balance");
                    rmb_balance = RegHelper.getJSONDouble(obj, "rmb_balance");
                    tuihui_url = RegHelper.getJSONString(obj, "tuihui_url");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                errCode = -1;
                responses = mContext.getResources().getString(
                        dataJson == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (errCode == 0) {
            //设置数据的显示
            numberHint.setText("福包个数最多为" + nums_max + "个");
            // The pattern has no fraction digits, so the value is rounded for display. With the
            // default half-even rounding, 10.5 shows as 10 and 11.5 as 12.
            amountHint.setText("最小为" + new DecimalFormat("############0").format(amount_min) +"福币");

            // Each rule link is shown only when the server returned its URL.
            ruleText.setVisibility(TextUtils.isEmpty(rule_url) ? View.GONE : View.VISIBLE);
            msgImage.setVisibility(TextUtils.isEmpty(tuihui_url) ? View.GONE : View.VISIBLE);

            balanceText.setText(notice);
            msgText.setText(noticeBtn);
        } else {
            // Code 2 goes to the listener, which closes the dialog. Without a listener it is only
            // shown as a toast, like every other error.
            if (errCode == 2) {
                if (mListener != null) {
                    mListener.onLiveFBSendListener(errCode, userData, null);
                    dismiss();
                    return;
                }
            }
            Toast.makeText(mContext, responses, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * 发送福包
     */
    public void setFBData(final int sendNumber, final double sendAmount) {
        if (!RegHelper.isNetwork(mContext)) {
            Toast.makeText(mContext, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        loadImage.setImageDrawable(loadDrawable);
        loadFrame.setVisibility(View.VISIBLE);
        loadDrawable.start();

        JSONObject params = new JSONObject();
        try {
            params.put("userid", userData == null ? "" : userData.getUserid());
            params.put("token", userData == null ? "" : userData.getToken());
            params.put("ancthorid", anchorid);
            params.put("liveid", liveid);
            params.put("nums", sendNumber);
            params.put("amount", sendAmount);
        } catch (Exception ex) {ex.printStackTrace();}

        // Both success and failure land in onSearchResult. Failure passes a null body.
        HttpRequest.getInstance().executePost(true, "/api.php?c=Fubao&a=giveFubao", params, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int errCode, String responses, String dataJson) {
                onSearchResult(errCode, responses, dataJson, sendNumber, sendAmount);
            }

            @Override
            public void onHttpFail(int errCode, String responses) {
                onSearchResult(errCode, responses, null, sendNumber, sendAmount);
            }
        });
    }

    /**
     * 上传数据之后的返回
     * @param errCode       错误码
     * @param responses     返回描述
     * @param dataJson      数据
     * @param sendNumber    用于本地聊天室显示的数量
     * @param sendAmount    用于本地聊天室显示的金额
     */
    public void onSearchResult(int errCode, String responses, String dataJson, int sendNumber, double sendAmount) {
        loadImage.setImageDrawable(null);
        loadFrame.setVisibility(View.GONE);

        /**
         * id = 福包id
         * desccontent = 福包描述
         */
        int fubaoid = 0;
        String fubaoImg = "", fubaoDesc = "";
        if (errCode == 0) {
            try {
                if (!TextUtils.isEmpty(dataJson)) { //数据转换
                    JSONObject obj = new JSONObject(dataJson);
                    fubaoid = RegHelper.getJSONInt(obj, "id");
                    fubaoImg = RegHelper.getJSONString(obj, "icon");
                    fubaoDesc = RegHelper.getJSONString(obj, "desccontent");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                errCode = -1;
                responses = mContext.getResources().getString(
                        dataJson == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        // On success, the inputs are cleared, the chat entry is built and the dialog closes only
        // when a listener is set. Without one, nothing visible happens.
        if (errCode == 0) {
            if (mListener != null) {
                numberEdit.setText("");
                amountEdit.setText("");

                TCChatEntity entity = new TCChatEntity();
                entity.setGiftId(fubaoid);
                entity.setGiftUrl(fubaoImg);
                entity.setGiftNumber(sendNumber);
                // The cast truncates toward zero, so an amount of 99.9 is shown in the chat as 99.
                entity.setGiftPrice((int)sendAmount);
                entity.setGiftName("福包");
                entity.setGiftAnim(0);
                entity.setMultiple("1");
                entity.setGiftContext(fubaoDesc);
                mListener.onLiveFBSendListener(errCode, userData, entity);
                dismiss();
            }
        } else if (errCode == 3) {
            dialogFrame.setVisibility(View.VISIBLE);

            statuImage.setBackgroundResource(R.drawable.image_currency_lowbalance);
            messageText.setText("账户余额不足! 请充值!");
            positiveBttn.setText("前去充值");
            this.errCode = 3;
        } else {
            if (errCode == 2) {
                if (mListener != null) {
                    mListener.onLiveFBSendListener(errCode, userData, null);
                    dismiss();
                    return;
                }
            }
            Toast.makeText(mContext, responses, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(),
                0);
    }

    /**
     * 根据当前输入的福币和福包及余额,计算出使用福包和余额的比例
     * @param input 输入的金额
     * @return      返回提示窗口的内容
     */
    private String getFBValues(double input) {
        String values = "";
        if (fubao > 0) {
            if (fubao >= input) { //福包足够
                values = "<font color='#fc9153'>我的福包: -"
                        + new DecimalFormat("############0").format(input) + "福币</font>";
            } else { //福包不够
                values = "<font color='#fc9153'>我的福包: -"
                        + new DecimalFormat("############0").format(fubao) + "福币</font><br>";
                // value is the part fubao could not cover and is always positive in this branch.
                double value = input - fubao;
                if (balance > 0) {
                    if (balance >= value) { //余额大于剩余的
                        values += "<font color='#fc9153'>我的账户: -"
                                + new DecimalFormat("############0").format(value) + "福币</font>";
                    } else { //余额不足以支撑
                        values += "<font color='#fc9153'>我的账户: -"
                                + new DecimalFormat("############0").format(balance) + "福币</font><br>";
                        values += "<font color='#fc9153'>我的扶持: -"
                                + new DecimalFormat("############0").format(value - balance) + "福币</font>";
                    }
                } else {
                    values += "<font color='#fc9153'>我的扶持: -"
                            + new DecimalFormat("############0").format(value) + "福币</font>";
                }
            }
        } else {
            if (balance > 0) {
                if (balance >= input) { //余额大于剩余的
                    values = "<font color='#fc9153'>我的账户: -"
                            + new DecimalFormat("############0").format(input) + "福币</font>";
                } else { //余额不足以支撑
                    values = "<font color='#fc9153'>我的账户: -"
                            + new DecimalFormat("############0").format(balance) + "福币</font><br>";
                    values += "<font color='#fc9153'>我的扶持: -"
                            + new DecimalFormat("############0").format(input - balance) + "福币</font>";
                }
            } else {
                values = "<font color='#fc9153'>我的扶持: -"
                        + new DecimalFormat("############0").format(input) + "福币</font>";
            }
        }

        return values;
    }

    /**
     * 直播福包发送的回调接口
     */
    public interface OnLiveFBSendListener {
        void onLiveFBSendListener(int rtnCode, UserData data, TCChatEntity entity);
        void onLiveFBDismiss(boolean isDismiss);
    }


    /**
     * WebViewClient继承类
     */
    private class WebviewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * WebChromeClient继承类
     */
    private class WebChromesClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            appTitle.setText(TextUtils.isEmpty(title) ? apptitle : title);
        }
    }
}
