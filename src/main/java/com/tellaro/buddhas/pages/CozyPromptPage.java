package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.utils.RegHelper;

/**********************************************************************
 * 温馨提示: shown once an offering is submitted, with the name it was made in ("realename") and
 * its number ("gid"). Leaving it, by the button or by back, returns request_ok, so the offering
 * form and the pages that led to it close too.
 **********************************************************************/
public class CozyPromptPage extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cozy_prompt_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        String realname = getIntent().getStringExtra("realename");
        String gid = getIntent().getStringExtra("gid");

        ((TextView) findViewById(R.id.appTitle)).setText("温馨提示");
        ((TextView) findViewById(R.id.nameText)).setText(TextUtils.isEmpty(realname) ? "供养已提交" : realname + "，您的供养已提交");
        ((TextView) findViewById(R.id.numberText)).setText(TextUtils.isEmpty(gid) ? "" : "供养编号: " + gid);

        View.OnClickListener finishListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        findViewById(R.id.appBack).setOnClickListener(finishListener);
        findViewById(R.id.submitText).setOnClickListener(finishListener);
    }

    @Override
    public void finish() {
        // The offering is done whichever way the page is left.
        setResult(RESULT_OK, new Intent().putExtra("request_ok", true));
        super.finish();
    }
}
