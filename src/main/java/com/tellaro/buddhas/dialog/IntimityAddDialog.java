/*
 * Shows a full-screen dialog where the user enters how much of an available intimity amount to
 * add, and passes a valid entry to the registered OnAddIntimityListener. The caller supplies an id
 * and the available amount through setAddIntimityData. The commit handler checks the input against
 * that amount, then calls the listener with the id and the trimmed text. Closing by either button
 * clears the input, and the dismiss override hides the soft keyboard.
 */
package com.tellaro.buddhas.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tools.ConvertUtil;

/**
 * 添加亲近值
 */
public class IntimityAddDialog extends Dialog {

    TextView intimityText = null;
    EditText inputEdit = null;
    Button commitButton = null;
    ImageView closeImage = null;
    /**
     * Called on a valid commit: intimityId is the id from setAddIntimityData, and intimityValue is
     * the trimmed input as text, not a parsed number.
     */
    public interface OnAddIntimityListener{
        public void onIntimityListener(int intimityId, String intimityValue);
    }
    public void setOnAddIntimityListener(OnAddIntimityListener onAddIntimityListener) {
        this.mListener = onAddIntimityListener;
    }
    OnAddIntimityListener mListener = null;
    public IntimityAddDialog(Context context) {
        this(context,0);
    }
    public IntimityAddDialog(Context context, int themeResId) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    protected IntimityAddDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    /**
     * Inflates the layout, sizes the window, binds the four views and installs the click handlers;
     * it must run before setAddIntimityData, which writes to intimityText.
     */
    private void intialize(Context ctx){
        this.setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_intimity_add);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // The dialog window fills the screen in both directions.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);
        intimityText = (TextView)findViewById(R.id.intimityText);
        inputEdit = (EditText)findViewById(R.id.inputEdit);
        commitButton = (Button)findViewById(R.id.commitButton);
        closeImage = (ImageView)findViewById(R.id.closeImage);
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The checks run in a fixed order (empty input, no amount available, below 1,
                    // above the available amount), and each failure shows a toast and returns with
                    // the dialog left open.
                    final String _number = inputEdit.getText().toString().trim();
                    if(TextUtils.isEmpty(_number)){
                        Toast.makeText(getContext(),"请输入亲近数量",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // This runs before the value is checked, so with an amount of 0 any non-empty
                    // entry gets the no-amount message.
                    if(intimityAmount<1){
                        Toast.makeText(getContext(), "暂无可用亲近值", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(ConvertUtil.convertToDouble(_number,0)<1){
                        Toast.makeText(getContext(), "亲近数量最小1", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Example: with intimityAmount 5, an entry converting to 7 shows the maximum
                    // message ending in 5, while 5 itself passes.
                    if( ConvertUtil.convertToDouble(_number,0) > intimityAmount ){
                        Toast.makeText(getContext(), "亲近数量最大"+intimityAmount, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // With no listener set, a valid entry leaves the dialog open and its text in
                    // place.
                    if(mListener!=null){
                        hideKeyBoard();
                        mListener.onIntimityListener(intimity_id,_number);
                        inputEdit.setText("");
                        dismiss();
                    }
                }catch (NumberFormatException ex){
                    Toast.makeText(getContext(), "输入格式错误，请输入整数...", Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                }
            }
        });
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                inputEdit.setText("");
                dismiss();
            }
        });
    }

    /**
     * Both fields hold 0 until setAddIntimityData is called, so the amount check refuses every
     * commit until then.
     */
    int intimity_id = 0;
    int intimityAmount = 0;
    /**
     * Stores the id and available amount and shows the amount in intimityText; call it after
     * construction and before the user commits.
     */
    public void setAddIntimityData(int intimityId ,int intimityAmount){
        intimity_id = intimityId;
        this.intimityAmount = intimityAmount;
        intimityText.setText("可用亲近值："+ intimityAmount);
    }

    private void hideKeyBoard(){
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if( inputEdit != null ){
            imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    /**
     * Hides the keyboard again after the window closes, so every dismiss path, not only the two
     * click handlers, drops the soft input.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        hideKeyBoard();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses are consumed, and outside touches are disabled in intialize, so the user
        // can close the dialog only through the close image or a successful commit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }
}
