/*
 * Settings screen that links to password, invitation code, about, feedback and account-deletion
 * pages, and handles cache clearing, a configuration toggle and logout. The cache label is filled
 * on creation and refreshed after clearing, which runs on a worker thread and reports back through
 * the handler field. Logout asks for confirmation and posts the user id; on success,
 * onExitOutResult clears the stored user and the QQ and WeChat authorizations, then finishes.
 * Toggling the configuration ends the whole process.
 */
package com.tellaro.buddhas.pages;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.common.AppConstants;
import com.tellaro.buddhas.dialog.CurrencyDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tools.CacheDataManager;
import com.tellaro.buddhas.utils.DoubleClickUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.json.JSONObject;

public class SettingPage extends BaseActivity {
    private static final int REQUEST_LOGIN = 1;
    /**
     * Request code for LogoutAccountPage; onActivityResult reacts only to this code.
     */
    private static final int REQUEST_LOGOUT = 2;

    LoadingDialog loadDialog = null;
    FrameLayout modifyPwdFrame = null;
    FrameLayout invitationCodeFrame = null;
    FrameLayout clear_cacheFrame = null;
    TextView CacheSizeText = null;
    FrameLayout abountFrame = null;
    FrameLayout feedbackFrame = null;
    FrameLayout logoutAccountFrame = null;
    FrameLayout configFrame = null;
    Button quitAccountBttn = null;
    CurrencyDialog currencyDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));//状态栏颜色设置

        loadDialog = new LoadingDialog(SettingPage.this);
        currencyDialog = new CurrencyDialog(this);

        ((ImageView)findViewById(R.id.appBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView titleText = (TextView)findViewById(R.id.appTitle);
        titleText.setText("设置");

        modifyPwdFrame = (FrameLayout) findViewById(R.id.modifyPwdFrame);
        invitationCodeFrame = (FrameLayout) findViewById(R.id.invitationCodeFrame);
        clear_cacheFrame = (FrameLayout) findViewById(R.id.clear_cacheFrame);
        CacheSizeText = (TextView) findViewById(R.id.CacheSizeText);
        abountFrame = (FrameLayout)findViewById(R.id.abountFrame);
        TextView aboutText = (TextView) findViewById(R.id.aboutText);
        App app = (App)getApplication();
        aboutText.setText("关于我们   (版本号:" + App.getVersionName() + ")");
        feedbackFrame = (FrameLayout) findViewById(R.id.feedbackFrame);
        logoutAccountFrame = (FrameLayout) findViewById(R.id.logoutAccountFrame);
        configFrame = (FrameLayout) findViewById(R.id.configFrame);
        quitAccountBttn = (Button) findViewById(R.id.quitAccountBttn);

        // If computing the size fails, the error is printed and the label text is left unchanged.
        try {
            String totalCache = CacheDataManager.getTotalCacheSize(SettingPage.this);
            CacheSizeText.setText("清除缓存   ("+ totalCache + ")");
        }catch (Exception e){
            e.printStackTrace();
        }

        modifyPwdFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {    // 修改密码
                Intent intent = new Intent(SettingPage.this,ModifyPwdPage.class);
                startActivity(intent);
            }
        });
        invitationCodeFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {    // 邀请码
                Intent intent = new Intent(SettingPage.this,InvitationCodePage.class);
                startActivity(intent);
            }
        });
        clear_cacheFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {    // 清除缓存
                // The dialog is reconfigured on every tap because the quit button sets its own
                // message and listeners on the same instance.
                currencyDialog.setSingleButton(false);
                currencyDialog.setMessageGravity("清除缓存将删除：\n1.缓存的图片　　\n2.缓存的留言记录");
                currencyDialog.setNegativeClick("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                currencyDialog.setPositiveClick("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {   // 清除缓存
                        // Clearing runs off the main thread; the worker reports back through
                        // handler because it must not touch views itself.
                        new Thread(new clearCache()).start();
                        dialogInterface.dismiss();
                    }
                });
                currencyDialog.show();
            }
        });
        abountFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {    // 关于我们
                Intent intent = new Intent(SettingPage.this,WebViewPage.class);
                intent.putExtra("title","关于我们");
                // The about page loads in WebViewPage from the configured base URL, with the app
                // version appended as a query parameter.
                intent.putExtra("url", AppConstants.getHttpBaseUrl() + "/index.php?m=Home&c=Index&a=aboutUs&phonetype=2&version=" + App.getVersionName());
                startActivity(intent);
            }
        });
        feedbackFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {    // 意见反馈
                Intent intent = new Intent(SettingPage.this,FeedbackPage.class);
                startActivity(intent);
            }
        });
        logoutAccountFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {    // 注销账号
                // Returns early when DoubleClickUtils.isDoubleClick reports true for this view's
                // id, so a quick second tap does not start LogoutAccountPage twice.
                if (DoubleClickUtils.isDoubleClick(view.getId()) == true) {
                    return;
                }
                Intent intent = new Intent(SettingPage.this,LogoutAccountPage.class);
                startActivityForResult(intent, REQUEST_LOGOUT);
            }
        });
        configFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {    // 切换应用配置
                App app = (App)getApplication();
                // The stored boolean is flipped, then System.exit(0) ends the process at once;
                // nothing after the exit runs.
                boolean config =  app.geAppConfig();//先取出
                app.setAppConfig(!config);//再放入
                // 退出程序
                System.exit(0);
            }
        });
        quitAccountBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {    // 退出当前账号
                currencyDialog.setSingleButton(false);
                currencyDialog.setMessage("是否退出当前账号？");
                currencyDialog.setNegativeClick("再看看", null);
                currencyDialog.setPositiveClick("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // The confirmation dialog is dismissed before the request starts, so the
                        // loading dialog shown by setExitOut is the only one visible.
                        setExitOut();
                    }
                });
                currencyDialog.show();
            }
        });
    }

    // 提交退出登录请求
    public void setExitOut() {
        // 检测网络
        if (!RegHelper.isNetwork(SettingPage.this)) {
            // When offline, logout is refused with a toast and the local user data is kept.
            doToast(R.string.no_network);
            return;
        }
        loadDialog.setLoadingMsg("退出中...");
        loadDialog.show();

        JSONObject jsonParam = new JSONObject();
        UserData userData = ((App)getApplication()).getUserData();
        try {
            // With no stored user, getUserid throws a NullPointerException that the catch absorbs,
            // and the request goes out without userid.
            jsonParam.put("userid", userData.getUserid());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 发送请求
        String httpUrl = "/api.php?c=User&a=loginOut";
        HttpRequest.getInstance().executePost(true, httpUrl, jsonParam, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int i, String s, String s1) {
                onExitOutResult(i, s, s1);
            }

            @Override
            public void onHttpFail(int i, String s) {
                onExitOutResult(i, s, null);
            }
        });
    }

    /**
     * resultCode 0 logs out fully: it clears the user data, deletes the QQ and WeChat
     * authorizations, releases the share API, passes "MainMenu" and "menu_more" to
     * changedFragemtData, and finishes the page.
     */
    public void onExitOutResult(int resultCode, String errorMsg, String data) {
        loadDialog.dismiss();
        if (resultCode == 0) {
            App app = (App)getApplication();
            app.setUserData(null);
            // 清除第三方授权
            UMShareAPI.get(this).deleteOauth(this, SHARE_MEDIA.QQ, null);
            UMShareAPI.get(this).deleteOauth(this,SHARE_MEDIA.WEIXIN,null);
            UMShareAPI.get(this).release();
            app.changedFragemtData("MainMenu","menu_more");
            finish();
        }
        else {
            // Status 2 also clears the stored user, but the page stays open and only the error
            // message is shown; other codes leave the user signed in.
            if (resultCode == 2) {
                App app = (App)getApplication();
                app.setUserData(null);
            }
            doToast(errorMsg);
        }
    }

    // 返回参数
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from LogoutAccountPage, including a cancel, closes the settings page.
        if (requestCode == REQUEST_LOGOUT) {  // 注销账号页返回
            finish();
        }
    }

    /**
     * Created during construction on the main thread, so the no-argument Handler delivers messages
     * there and may update CacheSizeText; message 0 is the only one handled.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Toast.makeText(SettingPage.this, "清理完成", Toast.LENGTH_SHORT).show();
                try {
                    String totalCache = CacheDataManager.getTotalCacheSize(SettingPage.this);
                    CacheSizeText.setText("清除缓存   ("+ totalCache + ")");
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    };
    // 清理线程
    class clearCache implements Runnable {
        @Override
        public void run() {
            // Clears the cache, waits 2000 ms, then re-reads the size. Message 0 is sent only when
            // the size text starts with "0", so a partial clear ends silently, as does any
            // exception, which is swallowed.
            try {
                CacheDataManager.clearAllCache(SettingPage.this);
                Thread.sleep(2000);
                String totalCache = CacheDataManager.getTotalCacheSize(SettingPage.this);
                if (totalCache.startsWith("0")) {
                    handler.sendEmptyMessage(0);
                }
            }catch (Exception e){
            }
        }
    }
}
