/*
 * Shows a temple administrator four menu entries and starts the matching page for each tap; a
 * single listener serves all five clickable views, the four entries and back. onCreate reads the
 * temple id and type from the intent, and only the application entry passes anything on: the
 * temple id and the logged-in user's id.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.utils.RegHelper;

/**
 * 寺院管理: the temple administrator's menu, opened from the "my" tab with the temple's id and
 * type. It leads to the temple's details, its offerings, its settlement and its applications.
 */
public class TempleManagePage extends BaseActivity {
    int templeid;
    int templetype;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.temple_manage_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        // A missing extra gives 0, which is passed on unchanged to the application page.
        templeid = getIntent().getIntExtra("templeid", 0);
        templetype = getIntent().getIntExtra("templetype", 0);

        ((TextView) findViewById(R.id.appTitle)).setText("寺院管理");
        findViewById(R.id.appBack).setOnClickListener(onClickListener);
        findViewById(R.id.flTempleInfo).setOnClickListener(onClickListener);
        findViewById(R.id.flSupportManage).setOnClickListener(onClickListener);
        findViewById(R.id.flTempleSettlement).setOnClickListener(onClickListener);
        findViewById(R.id.flApplyManage).setOnClickListener(onClickListener);
    }

    /**
     * This is a field initializer, so the listener already exists when onCreate attaches it.
     * v.getId() chooses the page, and any id not listed does nothing.
     */
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.flTempleInfo:         //寺院资料
                    startActivity(new Intent(TempleManagePage.this, TempleEditInfoPage.class));
                    break;
                case R.id.flSupportManage:      //供养管理
                    startActivity(new Intent(TempleManagePage.this, SupportManagePage.class));
                    break;
                case R.id.flTempleSettlement:   //结算
                    startActivity(new Intent(TempleManagePage.this, TempleSettlementPage.class));
                    break;
                case R.id.flApplyManage: {      //报名管理
                    UserData userData = ((App) getApplication()).getUserData();
                    Intent intent = new Intent(TempleManagePage.this, TempleApplyManagePage.class);
                    intent.putExtra("templeid", templeid);
                    // Without a logged-in user the "ancthorid" extra is left out rather than sent
                    // empty; the page still opens with the temple id.
                    if (userData != null) intent.putExtra("ancthorid", userData.getUserid());
                    startActivity(intent);
                    break;
                }
                case R.id.appBack:
                    finish();
                    break;
            }
        }
    };
}
