/*
 * Shows a full-screen dialog for entering a japa name. It passes the name to the registered
 * OnAddJapaListener once the trimmed name is non-empty, 2 to 15 characters long and free of emoji.
 * A failed check shows a toast and keeps the dialog open. Cancel, or a commit with a listener set,
 * clears the field and dismisses, and the dismiss override hides the soft keyboard.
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
import android.widget.Toast;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;

/**
 * 发布功课
 */
public class JapaAddDialog extends Dialog {
    EditText inputEdit = null;
    Button cancelButton = null;
    Button commitButton = null;
    /**
     * Receives the trimmed name once it has passed every check.
     */
    public interface OnAddJapaListener{
        public void onJapaListener(String japaName);
    }
    public void setOnAddJapaListener(OnAddJapaListener onAddJapaListener) {
        this.mListener = onAddJapaListener;
    }
    OnAddJapaListener mListener = null;
    public JapaAddDialog(Context context) {
        this(context,0);
    }

    public JapaAddDialog(Context context, int themeResId) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    protected JapaAddDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, R.style.dialogStyle);
        intialize(context);
    }

    private void intialize(Context ctx){
        this.setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_japa_add);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);
        inputEdit = (EditText)findViewById(R.id.inputEdit);
        // Passes the field, a limit of 15, the same message as the length check and four false
        // flags to RegHelper.filterLength; the commit handler checks the length again on its own.
        RegHelper.filterLength(ctx,inputEdit,15,"输入文字大于2字符或者小于15字符",false,false,false,false);
        cancelButton = (Button)findViewById(R.id.cancelButton);
        commitButton = (Button)findViewById(R.id.commitButton);
        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before validation, so it is also dropped when a check
                // fails and the dialog stays open.
                hideKeyBoard();
                try {
                    final String _name = inputEdit.getText().toString().trim();
                    if(TextUtils.isEmpty(_name)){
                        Toast.makeText(getContext(),"请输入功课名称",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Length is counted in chars of the trimmed text: "a" (1) and a 16-char name
                    // are rejected, while 2 through 15 pass.
                    if(_name.length()<2||_name.length()>15){
                        Toast.makeText(getContext(), "输入文字大于2字符或者小于15字符", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // This runs after the length check, so a name of valid length that contains an
                    // emoji gets this toast.
                    if(AppUtils.containsEmoji(_name)){
                        Toast.makeText(getContext(), "不支持表情输入", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // With no listener set, a valid name leaves the dialog open and the text in
                    // place.
                    if(mListener!=null){
                        hideKeyBoard();
                        mListener.onJapaListener(_name);
                        inputEdit.setText("");
                        dismiss();
                    }
                }catch (NumberFormatException ex){
                    Toast.makeText(getContext(), "输入格式错误，请输入整数...", Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyBoard();
                inputEdit.setText("");
                dismiss();
            }
        });
    }

    private void hideKeyBoard(){
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if( inputEdit != null ){
            imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    /**
     * Hides the keyboard after closing, so every dismiss path also drops the soft input.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        hideKeyBoard();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses are consumed, and outside touches are disabled in intialize, so the user
        // closes the dialog only with the cancel button or a successful commit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

}
