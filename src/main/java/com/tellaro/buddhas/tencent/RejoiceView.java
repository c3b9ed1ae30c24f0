/*
 * Builds an overlay panel from a layout resource and switches it among four modes: submit, notice,
 * success and recharge. Each mode sets which child views are visible and what the title and button
 * say. Each constructor runs initView, which caches the child views. After that, updateRejoiceView
 * must be called, because it is also what installs the click handlers and captures that call's
 * flag. Taps are reported to one OnViewRejoiceListener. Submit mode checks the typed amount first
 * and passes it on as a trimmed string; every other tap forwards only a mode constant with a null
 * amount.
 */
package com.tellaro.buddhas.tencent;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tools.ConvertUtil;

public class RejoiceView extends FrameLayout {

    /**
     * 确认提交
     */
    public static final int Rejoice_Submit = 1;
    /**
     * 点击按钮
     */
    public static final int Rejoice_Notice = 2;
    /**
     * 随喜成功
     */
    public static final int Rejoice_Success = 3;
    /**
     * 余额充值
     */
    public static final int Rejoice_Recharge = 4;
    /**
     * 关闭视图
     */
    public static final int Rejoice_Close = 5;

    /**
     * All three constructors call initView, so the cached child fields are set whichever inflation
     * path creates the view.
     */
    public RejoiceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public RejoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RejoiceView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * These references stay null until initView runs; since every constructor calls it, they are
     * filled before any public method can run.
     */
    FrameLayout rootFrame = null;
    LinearLayout viewLayout = null;
    ImageView closeImage = null;
    FrameLayout balanceFrame = null;
    TextView balanceText = null;
    TextView rechargeText = null;
    LinearLayout inputLayout = null;
    EditText inputEdit = null;
    TextView txtTitle = null;
    TextView messageText = null;
    Button commitBttn = null;
    /**
     * Only one listener is held, and every callback checks it for null, so taps before
     * registration only hide the keyboard and clear the input.
     */
    OnViewRejoiceListener mListener = null;

    /**
     * To initialize function
     *
     * @param context
     */
    private void initView(Context context) {
        // Inflating with this view as the root adds the layout's children directly into this
        // FrameLayout, so the findViewById calls below search that tree.
        View.inflate(context, R.layout.view_rejoice_framelayout, this);
        rootFrame = (FrameLayout) findViewById(R.id.rootFrame);
        viewLayout = (LinearLayout) findViewById(R.id.viewLayout);
        closeImage = (ImageView) findViewById(R.id.closeImage);
        balanceFrame = (FrameLayout) findViewById(R.id.balanceFrame);
        balanceText = (TextView) findViewById(R.id.balanceText);
        rechargeText = (TextView) findViewById(R.id.rechargeText);
        inputLayout = (LinearLayout) findViewById(R.id.inputLayout);
        inputEdit = (EditText) findViewById(R.id.inputEdit);
        messageText = (TextView) findViewById(R.id.messageText);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        commitBttn = (Button) findViewById(R.id.commitBttn);

        // The message line starts hidden; only the notice, success and recharge modes show it.
        messageText.setVisibility(GONE);
        // Registering a listener, even a null one, marks this view clickable, so taps on the
        // overlay are consumed instead of reaching views behind it.
        setOnClickListener(null);
    }

    /**
     * 初始化视图
     *
     * @param hasnavibar 隐藏或显示
     * @param flag       标识
     * @param balance    账户余额
     * @param message    消息提示
     */
    public void updateRejoiceView(int hasnavibar, int flag, int balance, String message) {
        // A value of 0 makes the root frame fit system windows so it is padded for the system
        // bars; any other value turns that off.
        rootFrame.setFitsSystemWindows(hasnavibar == 0 ? true : false);
        // Only the value 1 recentres the panel, and the assignment replaces any vertical gravity
        // from the layout; later calls with other values do not restore it.
        if (hasnavibar == 1) {
            LayoutParams params = (LayoutParams) viewLayout.getLayoutParams();
            params.gravity = Gravity.CENTER_HORIZONTAL;
            viewLayout.setLayoutParams(params);
        }

        // Submit is the only mode that shows the balance and the input field, and it ignores the
        // message argument; a balance of 250 is inserted as the number 250 into the balance text.
        // A flag outside 1 to 4 changes no visibility or text, but the click handlers are still
        // rebound.
        if (flag == Rejoice_Submit) {
            closeImage.setVisibility(VISIBLE);
            balanceFrame.setVisibility(VISIBLE);
            inputLayout.setVisibility(VISIBLE);
            txtTitle.setVisibility(VISIBLE);
            messageText.setVisibility(View.GONE);
            txtTitle.setText("随喜法布施");
            balanceText.setText("账户余额：" + balance + "福币");
            commitBttn.setText("确定随喜");
        } else if (flag == Rejoice_Notice) {
            closeImage.setVisibility(VISIBLE);
            balanceFrame.setVisibility(GONE);
            inputLayout.setVisibility(GONE);
            messageText.setVisibility(View.VISIBLE);
            txtTitle.setVisibility(VISIBLE);
            messageText.setText(message);
            txtTitle.setText("随喜法布施");
            commitBttn.setText("点击随喜");
        } else if (flag == Rejoice_Success) {
            closeImage.setVisibility(VISIBLE);
            balanceFrame.setVisibility(GONE);
            inputLayout.setVisibility(GONE);
            txtTitle.setVisibility(VISIBLE);
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(message);
            commitBttn.setText("确认");
            txtTitle.setText("随喜成功");
        } else if (flag == Rejoice_Recharge) {
            closeImage.setVisibility(VISIBLE);
            balanceFrame.setVisibility(GONE);
            inputLayout.setVisibility(GONE);
            messageText.setVisibility(View.VISIBLE);
            txtTitle.setVisibility(VISIBLE);
            messageText.setText(message);
            commitBttn.setText("获得福币");
            txtTitle.setText("余额不足");
        }
        //设置事件
        setOnClick(flag, balance);
    }

    /**
     * 设置属性监听事件
     *
     * @param listener 监听接口
     */
    public void setOnViewRejoiceListener(OnViewRejoiceListener listener) {
        // A later call replaces the earlier listener.
        mListener = listener;
    }

    /**
     * This runs on every updateRejoiceView call and replaces all three click listeners, so the
     * commit button always acts on the most recent flag.
     */
    private void setOnClick(final int flag, final int balance) {
        closeImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the close is reported, and the field is cleared
                // afterwards, so any typed amount is dropped on close.
                InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
                if (mListener != null) {
                    mListener.onViewRejoiceListener(Rejoice_Close, null);
                }
                inputEdit.setText("");
            }
        });

        // The recharge link reports Rejoice_Recharge whatever mode the panel is in.
        rechargeText.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onViewRejoiceListener(Rejoice_Recharge, null);
                }
            }
        });

        commitBttn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: empty after trimming, then below 1, then above 100000.
                // Each failure shows a toast and returns with the text left in the field. For
                // example, "  " fails as empty, and "100000" passes because only larger values are
                // rejected.
                if (flag == Rejoice_Submit) {
                    final String amount = inputEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(amount)) {
                        Toast.makeText(getContext(), "请输入随喜金额", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    //最小操作
                    if (ConvertUtil.convertToDouble(amount, 0) < 1) {
                        Toast.makeText(getContext(), "随喜金额最小1福币", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    //最大操作
                    if (ConvertUtil.convertToDouble(amount, 0) > 100000) {
                        Toast.makeText(getContext(), "随喜金额最大10万福币", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Once the amount passes, the keyboard is hidden, the amount is reported, and
                    // the field is cleared for the next entry.
                    InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
                    if (mListener != null) {
                        mListener.onViewRejoiceListener(Rejoice_Submit, amount);
                    }
                    inputEdit.setText("");
                } else if (flag == Rejoice_Notice) {
                    if (mListener != null) {
                        mListener.onViewRejoiceListener(Rejoice_Notice, null);
                    }
                } else if (flag == Rejoice_Success) {
                    if (mListener != null) {
                        mListener.onViewRejoiceListener(Rejoice_Success, null);
                    }
                } else if (flag == Rejoice_Recharge) {
                    if (mListener != null) {
                        mListener.onViewRejoiceListener(Rejoice_Recharge, null);
                    }
                }
            }
        });
    }

    /**
     * Only onViewRejoiceListener is invoked by this class. Its flag is one of the Rejoice
     * constants, and its amount is non-null only for Rejoice_Submit.
     */
    public interface OnViewRejoiceListener {

        public void onViewRejoiceDismiss(final boolean success);

        public void onViewRejoiceListener(int flag, String amount);

    }
}
