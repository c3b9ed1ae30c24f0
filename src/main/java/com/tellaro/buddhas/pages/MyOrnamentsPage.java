/*
 * Shows a page of shopping entry points: order-list rows and a cart frame each open the web-view
 * page at a fixed address, and the login text sends the user's id and token to a server login
 * endpoint behind a loading dialog. onCreate looks up the views and registers this activity as the
 * click listener for each clickable one, so a single onClick handles every tap by view id. All
 * branches share one timestamp, so a tap within one second of the previous tap is ignored. The
 * login request's result only closes the dialog and writes the response to the log.
 */
package com.tellaro.buddhas.pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.common.LogUtils;

import org.json.JSONObject;

public class MyOrnamentsPage extends BaseActivity implements View.OnClickListener {
    private static final int REQUEST_LOGIN = 1;
    LinearLayout allOrderLayout = null;
    LinearLayout daifukuanLayout = null;
    LinearLayout daifahuoLayout = null;
    LinearLayout yifahuoLayout = null;
    LinearLayout yiwanchengLayout = null;
    /**
     * Created in onCreate, shown by the login request and closed in onYouZanTokenResult, which
     * runs on both success and failure.
     */
    LoadingDialog loadDialog = null;
    TextView loginText = null;
    /**
     * Time of the last handled or ignored tap, shared by every branch of onClick; 0 means nothing
     * has been tapped yet.
     */
    private long mLastClickTime = 0;
    FrameLayout myIntegralFrame = null;
    FrameLayout shopCartFrame = null;
    ImageView userImage = null;
    TextView userName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.my_ornaments_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));

        loadDialog = new LoadingDialog(this);
        ((ImageView)findViewById(R.id.appBack)).setOnClickListener(this);
        ((TextView)findViewById(R.id.appTitle)).setText("");
        userImage = (ImageView)findViewById(R.id.userImage);
        userName = (TextView)findViewById(R.id.userName);
        loginText = (TextView)findViewById(R.id.loginText);

        allOrderLayout = (LinearLayout)findViewById(R.id.allOrderLayout);
        daifukuanLayout = (LinearLayout)findViewById(R.id.daifukuanLayout);
        daifahuoLayout = (LinearLayout)findViewById(R.id.daifahuoLayout);
        yifahuoLayout = (LinearLayout)findViewById(R.id.yifahuoLayout);
        yiwanchengLayout = (LinearLayout)findViewById(R.id.yiwanchengLayout);
        shopCartFrame = (FrameLayout)findViewById(R.id.shopCartFrame);
        myIntegralFrame = (FrameLayout)findViewById(R.id.myIntegralFrame);

        // Each view registered here is handled by its id in onClick; a view whose listener is not
        // set here never reaches that switch.
        loginText.setOnClickListener(this);
        allOrderLayout.setOnClickListener(this);
        daifukuanLayout.setOnClickListener(this);
        daifahuoLayout.setOnClickListener(this);
        yifahuoLayout.setOnClickListener(this);
        yiwanchengLayout.setOnClickListener(this);
        shopCartFrame.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        UserData userData = ((App)getApplication()).getUserData();
        switch(v.getId()){
            case R.id.appBack:
                finish();
                break;
            case R.id.allOrderLayout:
                // The first tap always passes because the timestamp is still 0; later taps need a
                // gap of more than 1000 ms, so a gap of exactly 1000 ms is ignored.
                if(0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 1000){
                    Intent intent = new Intent(MyOrnamentsPage.this, WebViewYouZanPage.class);
                    // The web-view page gets two extras: an empty "title" and a "url" holding the
                    // order list address for this row.
                    intent.putExtra("title", "");
                    intent.putExtra("url", "https://h5.youzan.com/v2/orders/all?kdt_id=41408273");
                    startActivity(intent);
                }
                // Runs even when the tap was ignored, so fast repeated tapping keeps being
                // blocked. Example: a tap at 5000 ms opens the page, a tap at 5600 ms is ignored
                // but moves the mark to 5600, so a tap at 6400 ms is ignored too; only a tap after
                // 6600 ms opens again.
                mLastClickTime = System.currentTimeMillis();
                break;
            case R.id.daifukuanLayout:
                if(0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 1000){
                    Intent intent = new Intent(MyOrnamentsPage.this, WebViewYouZanPage.class);
                    intent.putExtra("title", "");
                    intent.putExtra("url", "https://h5.youzan.com/v2/orders/topay?kdt_id=41408273");
                    startActivity(intent);
                }
                mLastClickTime = System.currentTimeMillis();
                break;
            case R.id.daifahuoLayout:
                // Same one-second guard as above; only the address in the "url" extra differs
                // between these rows.
                if(0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 1000){
                    Intent intent = new Intent(MyOrnamentsPage.this, WebViewYouZanPage.class);
                    intent.putExtra("title", "");
                    intent.putExtra("url", "https://h5.youzan.com/v2/orders/tosend?kdt_id=41408273");
                    startActivity(intent);
                }
                mLastClickTime = System.currentTimeMillis();
                break;
            case R.id.yifahuoLayout:
                if(0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 1000){
                    Intent intent = new Intent(MyOrnamentsPage.this, WebViewYouZanPage.class);
                    intent.putExtra("title", "");
                    intent.putExtra("url", "https://h5.youzan.com/v2/orders/send?kdt_id=41408273");
                    startActivity(intent);
                }
                mLastClickTime = System.currentTimeMillis();
                break;
            case R.id.yiwanchengLayout:
                if(0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 1000){
                    Intent intent = new Intent(MyOrnamentsPage.this, WebViewYouZanPage.class);
                    intent.putExtra("title", "");
                    intent.putExtra("url", "https://h5.youzan.com/v2/orders/sign?kdt_id=41408273");
                    startActivity(intent);
                }
                mLastClickTime = System.currentTimeMillis();
                break;
            case R.id.shopCartFrame:
                // The cart frame uses the same guard and extras as the order rows, with the cart
                // address.
                if(0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 1000){
                    Intent intent = new Intent(MyOrnamentsPage.this, WebViewYouZanPage.class);
                    intent.putExtra("title", "");
                    intent.putExtra("url", "https://h5.youzan.com/v2/trade/cart?kdt_id=41408273");
                    startActivity(intent);
                }
                mLastClickTime = System.currentTimeMillis();
                break;
            case R.id.myIntegralFrame:
                if(0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 1000){
                    // Opens ExchangeIntegralPage with no extras.
                    startActivity(new Intent(this, ExchangeIntegralPage.class));
                }
                mLastClickTime = System.currentTimeMillis();
                break;
            case R.id.loginText:
                if(0 == mLastClickTime || System.currentTimeMillis() - mLastClickTime > 1000){
                    // The login request is guarded by the same timestamp, so one second has to
                    // pass before it can be sent again.
                    initYouZanToken();
                }
                mLastClickTime = System.currentTimeMillis();
                break;
        }
    }

    private void initYouZanToken(){
        // Without a network the method shows a toast and returns before showing the dialog, so the
        // dialog is never left open.
        if(!RegHelper.isNetwork(this)){
            doToast(R.string.no_network);
            return;
        }
        // The dialog message is set to an empty string before it is shown.
        loadDialog.setLoadingMsg("");
        loadDialog.show();

        /** 初始化口令加入有赞实现支持 */
        JSONObject json = new JSONObject();
        UserData userData = ((App)getApplication()).getUserData();
        try{
            // With no stored user data, both fields are sent as empty strings and the request
            // still goes out.
            json.put("userid", userData == null ? "" : userData.getUserid());
            json.put("token", userData==null?"":userData.getToken());
        }catch(Exception e){
            e.printStackTrace();
        }

        // Both callbacks route to the same handler; a failure passes a null response, so the
        // dialog is closed either way.
        HttpRequest.getInstance().executePost(true, "/api.php?c=Youzan&a=login", json, new OnHttpResultListener(){
            @Override
            public void onHttpSuccess(int state, String msg, String response) {
                onYouZanTokenResult(state, msg, response);
            }
            @Override
            public void onHttpFail(int state, String msg) {
                onYouZanTokenResult(state, msg, null);
            }
        });
    }

    /**
     * Both request outcomes end here. At present it closes the loading dialog and writes the
     * response to the log.
     */
    public void onYouZanTokenResult(int state, String msg, String response){
        loadDialog.dismiss();
        LogUtils.e("!!! ### ", "onYouZanTokenResult response：" + response);
    }

}
