/*
 * Lets the user edit a short text passed in under the extra "qiyan" and returns it to the caller.
 * The commit button rejects blank input. Otherwise it sets RESULT_OK with request_ok true and the
 * trimmed text under "qiyan", then finishes; the back button finishes without a result.
 * filterLength limits input length as counted by TCUtils.getCharacterNum and blocks characters in
 * certain emoji ranges.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.RegHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IWantQiYanPage extends BaseActivity {

    EditText contentEdit=null;

    Button commitBttn = null;

    LoadingDialog loadDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iwant_qiyan_page);

        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        loadDialog = new LoadingDialog(this);

        // The caller must pass an extras bundle; its text is placed in the box for editing.
        Bundle bundle = getIntent().getExtras();
        final String strQiyan = bundle.getString("qiyan");

        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView appTitle = (TextView) findViewById(R.id.appTitle);
        appTitle.setText("祈言");

        contentEdit = (EditText) findViewById(R.id.contentEdit);
        commitBttn = (Button) findViewById(R.id.commitBttn);

        // The filter is installed before setText, so the preset text also passes through it.
        filterLength(contentEdit, 200, "祈言文字不能超过100个字符");

        contentEdit.setText(strQiyan);

        commitBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputMethod();

                String strContent = contentEdit.getText().toString().trim();

                if(TextUtils.isEmpty(strContent)){
                    doToast("请输入祈言");
                    return;
                }

                Intent showInfo = new Intent();
                showInfo.putExtra("request_ok", true);
                showInfo.putExtra("qiyan", strContent);
                setResult(RESULT_OK, showInfo);

                finish();
            }
        });
    }

    /**
     * Replaces the editor's filters with a single LengthFilter subclass whose filter override
     * makes every decision itself.
     */
    private void filterLength(EditText etText, final int max_length, final String err_msg){
        etText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(max_length){
                    // Matches code points U+1F000–U+1F7FF, written as surrogate pairs, and
                    // U+2600–U+27FF.
                    Pattern p = Pattern.compile(
                            "[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27ff]",
                            Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // Counts the text that would remain once the replaced range dstart..dend
                        // is removed, plus the inserted text, both by TCUtils.getCharacterNum
                        // rather than by char length.
                        int dindex = TCUtils.getCharacterNum(dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length()).toString());
                        int sindex = TCUtils.getCharacterNum(source.toString());

                        // An insertion that would pass max_length is refused whole, not cut to
                        // fit; for example, with 195 counted and 10 being pasted, nothing is
                        // inserted.
                        if(dindex+sindex>max_length){
                            Toast.makeText(IWantQiYanPage.this,err_msg, Toast.LENGTH_SHORT).show();
                            return "";
                        }

                        Matcher m = p.matcher(source);
                        // A single matching character rejects the whole inserted text.
                        if(m.find()){
                            Toast.makeText(IWantQiYanPage.this,"不支持输入表情", Toast.LENGTH_SHORT).show();
                            return "";
                        }

                        return source;
                    }
                }
        });
    }
}
