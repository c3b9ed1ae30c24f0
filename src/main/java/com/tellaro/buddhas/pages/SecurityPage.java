/*
 * Shows the security screen: a back button, a fixed title and a row that opens the password change
 * page.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.utils.RegHelper;

public class SecurityPage extends BaseActivity {

    LoadingDialog loadDialog = null;

    FrameLayout modifyPwdFrame = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        loadDialog = new LoadingDialog(this);

        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView appTitle = (TextView) findViewById(R.id.appTitle);
        appTitle.setText("安全中心");


        modifyPwdFrame = (FrameLayout) findViewById(R.id.modifyPwdFrame);
        // Each tap starts a new ModifyPwdPage with no extras and no result expected, so this page
        // stays unchanged behind it.
        modifyPwdFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pwdIntent = new Intent(SecurityPage.this, ModifyPwdPage.class);
                startActivity(pwdIntent);
            }
        });
    }
}
