/*
 * Full-screen dialog that collects an amount and an optional name, checks the amount against an
 * optional range and hands both to a listener. intialize inflates the layout and looks up every
 * view in the constructor, so all setters can be called right after construction and before show.
 * The positive button's handler reads both fields, validates the amount, and only on success calls
 * the listener, clears the fields and dismisses. The negative button clears and dismisses without
 * calling back. Outside touches and the back key do not close it, so the user leaves only through
 * the two buttons.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.R;

/**
 * 随喜弹窗
 */
public class IWillRejoiceDialog extends Dialog {

    FrameLayout nameFrame = null;
    EditText nameEdit = null;
    EditText amountEdit = null;
    TextView msgText = null;
    TextView rightMText = null;
    Button negativeButton = null;
    View lineView = null;
    Button positiveButton = null;

    /**
     * Receives accepted input; while null, a valid amount is accepted silently and the dialog
     * stays open.
     */
    OnRejoiceListener listener = null;

    /**
     * Passed unchanged to the listener along with dynamic_id; set together through setRejoiceData.
     */
    int rejoice_id = 0;
    int dynamic_id = 0;
    /**
     * Inclusive bounds on the amount; 0 on either side turns that check off, so a range of 0 to 50
     * enforces only the maximum.
     */
    int input_min = 0, input_max = 0;

    /**
     * Word spliced into every validation toast; setToastMsg replaces it.
     */
    String toastMsg = "随喜";

    public IWillRejoiceDialog(Context context) {
        this(context, 0);
    }

    public IWillRejoiceDialog(Context context, int themeResId) {
        super(context, R.style.dialogStyle);
        // Views are looked up here, which is why the setters below can touch them without null
        // checks.
        intialize(context);
    }

    protected IWillRejoiceDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    private void intialize(Context context) {
        // Combined with the back-key override, this leaves the buttons as the only way for the
        // user to close the dialog.
        setCanceledOnTouchOutside(false);

        setContentView(R.layout.dialog_iwill_rejoice);

        int width = context.getResources().getDisplayMetrics().widthPixels;

        // Stretches the window to fill the screen in both directions.
        WindowManager.LayoutParams windowLayoutParams = getWindow().getAttributes();
        windowLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(windowLayoutParams);

        nameFrame = (FrameLayout) findViewById(R.id.nameFrame);
        nameEdit = (EditText) findViewById(R.id.nameEdit);
        amountEdit = (EditText) findViewById(R.id.amountEdit);
        msgText = (TextView) findViewById(R.id.msgText);
        rightMText = (TextView) findViewById(R.id.rightMText);
        negativeButton = (Button) findViewById(R.id.negativeButton);
        lineView = (View) findViewById(R.id.lineView);
        positiveButton = (Button) findViewById(R.id.positiveButton);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden on every press, whether or not validation passes.
                hideKeyBoard();
                try {
                    String amount = amountEdit.getText().toString().trim();
                    String name = nameEdit.getText().toString().trim();
                    // Checks run in order (empty, below minimum, above maximum) and the first
                    // failure shows its toast and stops; with min 10, entering "5" shows the
                    // minimum-amount toast with 10 in it.
                    if (TextUtils.isEmpty(amount)) {
                        Toast.makeText(getContext(), "请输入" + toastMsg + "金额", Toast.LENGTH_SHORT).show();
                    } else if (input_min != 0 && Long.parseLong(amount) < input_min) {
                        Toast.makeText(getContext(), toastMsg + "最小金额为" + input_min + "福币", Toast.LENGTH_SHORT).show();
                    } else if (input_max != 0 && Long.parseLong(amount) > input_max) {
                        Toast.makeText(getContext(), toastMsg + "最大金额为" + input_max + "福币", Toast.LENGTH_SHORT).show();
                    } else if (listener != null) {
                        // The amount goes out as trimmed text, not a number; when both bounds are
                        // 0 it is never parsed, so no numeric check happens before it reaches the
                        // listener.
                        listener.onRejoiceListener(rejoice_id, name, amount,dynamic_id);
                        amountEdit.setText("");
                        nameEdit.setText("");
                        dismiss();
                    }
                } catch (NumberFormatException e) {
                    // Reached only when a bound is set and the text is not a whole number, such as
                    // "1.5" or a value outside long range; the fields keep their text for
                    // correction.
                    Toast.makeText(getContext(), "输入格式错误，请输入整数...", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are cleared so a reused instance opens empty next time.
                amountEdit.setText("");
                nameEdit.setText("");
                dismiss();
            }
        });
    }

    /**
     * true leaves only the positive button by removing the negative button and its divider.
     */
    public void setSingleButton(boolean isType) {
        negativeButton.setVisibility(isType ? View.GONE : View.VISIBLE);
        lineView.setVisibility(isType ? View.GONE : View.VISIBLE);
    }

    /**
     * Only toggles visibility; when hidden, the listener still receives whatever nameEdit holds,
     * normally an empty string.
     */
    public void setNameEdit(boolean isType) {
        nameFrame.setVisibility(isType ? View.VISIBLE : View.GONE);
    }

    public void setAmountEdit(String amount) {
        amountEdit.setText(amount);
    }

    public void setInputRange(int min, int max) {
        this.input_min = min;
        this.input_max = max;
    }

    public void setToastMsg(String msg){
        this.toastMsg = msg;
    }

    public void setRejoiceData(int id, int dynamic_id) {
        this.rejoice_id = id;
        this.dynamic_id = dynamic_id;
    }

    public void setMessageGravity(int gravity) {
        msgText.setGravity(gravity);
    }

    /**
     * Also makes the text visible, so callers need not toggle it separately.
     */
    public void setMessageLeft(String message) {
        msgText.setVisibility(View.VISIBLE);
        msgText.setText(message);
    }

    public void setMessageRight(String message) {
        rightMText.setVisibility(View.VISIBLE);
        rightMText.setText(message);
    }

    public void setPositiveButton(String button) {
        positiveButton.setText(button);
    }

    public void setNegativeButton(String button) {
        negativeButton.setText(button);
    }

    public void setOnRejoiceListener(OnRejoiceListener listener) {
        this.listener = listener;
    }


    /**
     * Uses amountEdit's window token; the null check covers calls made before the views exist.
     */
    private void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (amountEdit != null) {
            imm.hideSoftInputFromWindow(amountEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void dismiss() {
        // Hides the keyboard after every dismissal, including ones made from outside the class.
        super.dismiss();
        hideKeyBoard();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed on press, so only the buttons or a call to dismiss close the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called once per accepted submission; name may be empty and amount is the trimmed text as
     * typed.
     */
    public interface OnRejoiceListener {
        void onRejoiceListener(int rejoice_id, String name, String amount, int dynamic_id);
    }

}
