/*
 * Hosts a YouzanBrowser page taken from the intent's title and url, with pull-to-refresh off until
 * the browser first reports a state event. setupYouzan subscribes handlers for login requests,
 * file choosing, state changes and sharing. A login request leads to initYouZanToken, which posts
 * the user's id and token to the server; onYouZanTokenResult then syncs the returned token into
 * the browser. A broadcast receiver, registered in onCreate and removed in onDestroy, repeats the
 * token request when a matching menu broadcast arrives. Files chosen in other apps come back to
 * the browser through onActivityResult.
 */
package com.tellaro.buddhas.pages;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.common.LogUtils;
import com.youzan.androidsdk.YouzanToken;
import com.youzan.androidsdk.event.AbsAuthEvent;
import com.youzan.androidsdk.event.AbsChooserEvent;
import com.youzan.androidsdk.event.AbsShareEvent;
import com.youzan.androidsdk.event.AbsStateEvent;
import com.youzan.androidsdk.model.goods.GoodsShareModel;
import com.youzan.androidsdkx5.YouzanBrowser;

import org.json.JSONObject;

public class WebViewYouZanPage extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener{

    String key_title = "";
    String key_url = "";

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private YouzanBrowser mYouzanBrowser;

    private TextView appTitle;
    private ImageView messageIamge;

    LoadingDialog loadDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview_youzan_page);
        RegHelper.setStatuBarPage( this, findViewById( R.id.statusBarView ) );

        loadDialog = new LoadingDialog( WebViewYouZanPage.this );

        mReceiver = new BaseBroadcastReceiver();
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(App.MESSAGE_UDERDATA_FRAGMENT_DATA);
        // Registered here and unregistered in onDestroy, so the broadcast-driven token refresh can
        // run only while this page exists.
        registerReceiver(mReceiver, mIntentFilter);

        key_title = getIntent().getExtras().getString("title");
        key_url = getIntent().getExtras().getString("url");

        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appTitle = (TextView)findViewById(R.id.appTitle);
        messageIamge = (ImageView)findViewById(R.id.shareImage);
        messageIamge.setVisibility( View.VISIBLE );
        messageIamge.setImageResource( R.drawable.image_video_share );

        appBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back through browser history first, and closes the page only from the
                // first page.
                if( mYouzanBrowser != null && mYouzanBrowser.canGoBack() ){
                    mYouzanBrowser.goBack();
                    return;
                }
                finish();
            }
        });

        messageIamge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( mYouzanBrowser != null ) {
                    mYouzanBrowser.sharePage(); // 分享当前页面
                }
            }
        });


        appTitle.setText( key_title );


        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.mSwipeRefreshLayout);
        mYouzanBrowser = (YouzanBrowser) findViewById(R.id.mYouzanBrowser);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeColors(Color.BLUE, Color.RED);
        // Pull-to-refresh stays off until the state subscription turns it on, so a refresh cannot
        // start before the browser first reports its state.
        mSwipeRefreshLayout.setEnabled(false);

        setupYouzan();
        mYouzanBrowser.loadUrl(key_url);


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result is passed on with its own request code, which matches the codes the
        // chooser subscription started activities with. Cancelled results are dropped.
        if (resultCode == RESULT_OK) {
            // 把选择的文件交给有赞页面
            mYouzanBrowser.receiveFile(requestCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mYouzanBrowser.onResume();

    }

    @Override
    protected void onPause() {
        // The browser is paused before the activity's own pause handling runs.
        mYouzanBrowser.onPause();
        super.onPause();
    }

    @Override
    public void onRefresh() {
        mYouzanBrowser.reload();
    }

    @Override
    public void onBackPressed() {
        // The default back handling, which closes the page, runs only when pageGoBack returns
        // false.
        if (!mYouzanBrowser.pageGoBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {

        // The browser is destroyed and set to null before super.onDestroy, so a token result that
        // arrives late sees null and skips syncing.
        if( mYouzanBrowser != null ){
            mYouzanBrowser.destroy();
            mYouzanBrowser = null;
        }

        super.onDestroy();
        if(mReceiver!=null)
            unregisterReceiver(mReceiver);
    }

    private void setupYouzan() {

        /**
         * 登录鉴权订阅
         */
        mYouzanBrowser.subscribe(new AbsAuthEvent() {
            @Override
            public void call(Context context, boolean isFromH5) {
                // With a signed-in user, the token request runs at once. With no user, a request
                // from the page opens login without waiting for a result, while a client-side
                // request still posts an empty id and token.
                if (App.getApplication().getUserData() != null) {
                    initYouZanToken();
                }else{
                    // 客户端判断是未登录的情况下，跳转到登录页面，让用户登录
                    if (isFromH5) {
                        Intent intent = new Intent(WebViewYouZanPage.this, LoginPage.class);
                        startActivity(intent);
                    } else {
                        // 客户端主动调用登录
                        initYouZanToken();
                    }
                }
            }
        });
        /**
         * 图片上传订阅
         */
        mYouzanBrowser.subscribe(new AbsChooserEvent() {
            @Override
            public void call(Context context, Intent intent, int requestCode) throws ActivityNotFoundException {
                // The browser supplies the intent and request code, and the picked file comes back
                // through onActivityResult.
                startActivityForResult(intent, requestCode);
            }
        });
        /**
         * 浏览器状态订阅
         */
        mYouzanBrowser.subscribe(new AbsStateEvent() {
            @Override
            public void call(Context state) {
                //页面加载
                appTitle.setText( mYouzanBrowser.getTitle());

                mSwipeRefreshLayout.setRefreshing(false);
                mSwipeRefreshLayout.setEnabled(true);
            }
        });
        mYouzanBrowser.subscribe(new AbsShareEvent() {
            @Override
            public void call(android.content.Context context, GoodsShareModel shareModel) {
                // The description and link are joined with no separator and sent as plain text,
                // with the goods title as the subject.
                String content = shareModel.getDesc() + shareModel.getLink();
                Intent textIntent = new Intent();
                textIntent.setAction(Intent.ACTION_SEND);
                textIntent.putExtra(Intent.EXTRA_TEXT, content);
                textIntent.putExtra(Intent.EXTRA_SUBJECT, shareModel.getTitle());
                textIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                textIntent.setType("text/plain");
                startActivity(textIntent);
            }
        });
    }

    private void initYouZanToken(){
        // Without a connection only a toast shows, and no loading dialog opens.
        if( RegHelper.isNetwork(WebViewYouZanPage.this) ){

            loadDialog.setLoadingMsg("");
            loadDialog.show();

            JSONObject params = new JSONObject();
            UserData userData = ((App)getApplication()).getUserData();
            try {
                // With no user, both fields are sent as empty strings.
                params.put("userid", userData == null ? "" : userData.getUserid());
                params.put("token", userData == null ? "" : userData.getToken());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Success and failure both end in onYouZanTokenResult, and failure passes a null
            // response.
            HttpRequest.getInstance().executePost(true, "/api.php?c=Youzan&a=login", params, new OnHttpResultListener() {
                @Override
                public void onHttpSuccess(final int results_code, final String message, final String response) {

                    onYouZanTokenResult( results_code, message, response );
                }

                @Override
                public void onHttpFail(final int errorConde, final String errorInfo) {
                    onYouZanTokenResult( errorConde, errorInfo, null );
                }
            });

        }else{
            Toast.makeText( this, R.string.no_network, Toast.LENGTH_SHORT ).show();
        }
    }
    /**
     * Dismisses the loading dialog for any outcome. Only result code 0 with a live browser syncs
     * the token, which is built from the response JSON, and a parse error is caught and printed.
     */
    public void onYouZanTokenResult( final int results_code, final String message, final String response ){

        LogUtils.e( "!!! ### ", "onYouZanTokenResult response：" + response );
        loadDialog.dismiss();
        try {
            if( results_code == 0 && mYouzanBrowser != null ){
                mYouzanBrowser.sync( new YouzanToken( new JSONObject( response ) ) );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    BaseBroadcastReceiver mReceiver = null;
    class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if( intent.getAction().equals( App.MESSAGE_UDERDATA_FRAGMENT_DATA) ){
                String fragmentId = intent.getStringExtra("fragmentId");
                String pageId = intent.getStringExtra("pageId");

                // Only a broadcast naming both this menu fragment and this page triggers the token
                // request, and other pairs are ignored.
                if( "MainMenu".equals(fragmentId) && "menu_youzan".equals(pageId) ){
                    initYouZanToken();
                }
            }
        }

    }
}
