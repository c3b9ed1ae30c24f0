/*
 * Shows the offering-management menu, in which one shared click listener makes five rows each open
 * a management page and a back button close this page. Each time the page resumes, it posts the
 * user id to the server to get counts of pending offerings. onUnReadDataResult then shows the
 * marker views vToReceive and vToBack when their counts are above zero.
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
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.RegHelper;

import org.json.JSONObject;

public class SupportManagePage extends BaseActivity {
    /**
     * The marker views are looked up in initView; onCreate runs that before onResume triggers the
     * request that uses them.
     */
    public View vToReceive,vToBack;
    public boolean isChange;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support_manage_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        initView();
    }

    public void initView(){
        vToReceive = findViewById(R.id.vToReceive);
        vToBack = findViewById(R.id.vToBack);
        ((TextView) findViewById(R.id.appTitle)).setText("供养管理");
        View rlToReceive = findViewById(R.id.rlToReceive);
        View rlToBack = findViewById(R.id.rlToBack);
        View flTributePrice = findViewById(R.id.flTributePriceManage);
        View flTributeDefaultManage = findViewById(R.id.flTributeDefaultManage);
        View flParameterSet = findViewById(R.id.flParameterSet);
        View appBack = findViewById(R.id.appBack);

        rlToReceive.setOnClickListener(onClickListener);
        rlToBack.setOnClickListener(onClickListener);
        flTributePrice.setOnClickListener(onClickListener);
        flTributeDefaultManage.setOnClickListener(onClickListener);
        flParameterSet.setOnClickListener(onClickListener);
        appBack.setOnClickListener(onClickListener);
    }

    /**
     * Starts the given page with no extras and expects no result.
     */
    public void ToStartActivity(Class<?> c){
        Intent intent = new Intent(SupportManagePage.this,c);
        startActivity(intent);
    }

    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A single listener serves six views and dispatches on the view id; ids not listed are
            // ignored.
            switch (v.getId()){
                case R.id.rlToReceive: //待接收列表
                    ToStartActivity(SupportToReceivePage.class);
                    break;
                case R.id.rlToBack: //待回向列表
                    ToStartActivity(SupportToBackPage.class);
                    break;
                case R.id.flTributePriceManage://供品价格管理
                    ToStartActivity(TributeManagePage.class);
                    break;
                case R.id.flTributeDefaultManage://供品默认排序管理
                    ToStartActivity(TributeParameterGoodsPage.class);
                    break;
                case R.id.flParameterSet://参数定义设置
                    ToStartActivity(TributeParameterPage.class);
                    break;
                case R.id.appBack: //返回
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every resume, so coming back from a management page updates the markers.
        getUnReadData();
    }

    public void getUnReadData() {
        // Without a network no request is made, and the markers keep their earlier visibility.
        if (!RegHelper.isNetwork(this)) {
            return;
        }
        final JSONObject info = new JSONObject();
        final UserData userData = ((App) getApplication()).getUserData();
        try {
            info.put("userid", userData == null ? "" : userData.getUserid());

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both callbacks go to onUnReadDataResult, with null data on failure.
        HttpRequest.getInstance().executePost(true, "/api.php?c=Faxian&a=jieshouNums", info, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String resultMessage, String resultData) {
                onUnReadDataResult(resultCode, resultMessage, resultData);
            }

            @Override
            public void onHttpFail(int errorCode, String errorMessage) {
                onUnReadDataResult(errorCode, errorMessage, null);
            }
        });
    }

    public void onUnReadDataResult(int resultCode, String resultMessage, String resultData) {
        // Counts default to 0, and optInt also gives 0 when a field is missing or not numeric,
        // which hides that marker.
        int gongyang_jieshou_nums = 0,gongyang_huixiang_nums = 0;
        if (resultCode == 0) {
            try {
                final JSONObject json = new JSONObject(resultData);
                gongyang_jieshou_nums = json.optInt("gongyang_jieshou_nums");
                gongyang_huixiang_nums = json.optInt("gongyang_huixiang_nums");
            } catch (Exception e) {
                e.printStackTrace();
                resultCode = -1;
                resultMessage = getResources().getString(resultData == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        // On any failure the visibility stays as it was and no message is shown.
        if (resultCode == 0) {
             vToReceive.setVisibility(gongyang_jieshou_nums > 0 ? View.VISIBLE : View.GONE);
             vToBack.setVisibility(gongyang_huixiang_nums > 0 ? View.VISIBLE : View.GONE);
        }

    }
}
