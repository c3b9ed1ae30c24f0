/*
 * Lets the user edit a dedication text and returns it to the calling activity as the "backWords"
 * extra with RESULT_OK. The field is prefilled from the intent extra with the same key, and the
 * text is returned only when its trimmed length is between 10 and 300.
 */
package com.tellaro.buddhas.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.utils.RegHelper;

public class RepairBackModifyPage extends BaseActivity {
    //回向文输入框
    EditText contentEdit = null;
    //提交按钮
    Button comitBttn = null;
    //回向文字数统计
    TextView lengthText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repair_back_modify_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        ImageView appBackImage = (ImageView) findViewById(R.id.appBack);
        appBackImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                finish();
            }
        });

        TextView appTitleText = (TextView) findViewById(R.id.appTitle);
        appTitleText.setText("修改回向文");

        contentEdit = (EditText)findViewById(R.id.contentEdit);
        comitBttn = (Button)findViewById(R.id.comitBttn);
        lengthText = (TextView)findViewById(R.id.lengthText);

        String backText = getIntent().getStringExtra("backWords");
        if (!TextUtils.isEmpty(backText)) {
            contentEdit.setText(backText);
            // Places the cursor after the prefilled text so typing continues at the end.
            contentEdit.setSelection(backText.length());
        }

        //输入限制
        RegHelper.filterCondition(this, contentEdit, false, false, true, true);
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = contentEdit.getText().toString().trim();
                // Only the counter's colour changes here; it turns red once the trimmed text
                // passes 300 characters, so surrounding spaces never count toward the limit.
                lengthText.setTextColor(getResources().getColor(content.length() > 300 ? R.color.font_base_red : R.color.color959595));
            }
        });

        comitBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = contentEdit.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    doToast("请输入回向内容");
                    return;
                }

                // Both limits are inclusive: a trimmed text of 9 characters is rejected, and texts
                // of 10 or 300 characters are accepted.
                if (!(content.length() <= 300 && content.length() >= 10)) {
                    doToast("请输入10至300字符回向文");
                    return;
                }

                // The keyboard is closed before finish, as on the back button.
                hideKeyboard();

                //设置返回数据
                Intent intent = new Intent();
                intent.putExtra("backWords", content);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void hideKeyboard() {
        // Uses the edit field's window token, so both the back button and submit can close the
        // keyboard through this method.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
    }
}
