/*
 * Hosts a YouzanBrowser shop page inside a fragment whose base class supplies the layout and web
 * view through getLayoutId and getWebViewId. onViewCreated registers a broadcast receiver, sets up
 * the title bar and swipe refresh, subscribes to the browser's auth, chooser, state and share
 * events, then loads the shop URL. When the browser asks for authorisation, or the receiver gets
 * the matching menu broadcast, initYouZanToken posts the app user's details and a device id to the
 * login URL, and onRegisterResult passes the returned token to the browser with sync. The receiver
 * is unregistered in onDestroyView.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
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

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.common.AppConstants;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tools.DeviceUuidFactory;
import com.tellaro.buddhas.utils.RegHelper;
import com.youzan.androidsdk.YouzanToken;
import com.youzan.androidsdk.event.AbsAuthEvent;
import com.youzan.androidsdk.event.AbsChooserEvent;
import com.youzan.androidsdk.event.AbsShareEvent;
import com.youzan.androidsdk.event.AbsStateEvent;
import com.youzan.androidsdk.model.goods.GoodsShareModel;
import com.youzan.androidsdkx5.YouzanBrowser;

import org.json.JSONObject;

public class FragmentYouZanShopView extends FragmentYouZanWebView implements SwipeRefreshLayout.OnRefreshListener {

    private YouzanBrowser mView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView appTitle;
    private ImageView messageIamge;

    Activity baseActivity = null;
    App appDefault = null;

    BaseBroadcastReceiver mReceiver = null;
    LoadingDialog loadDialog = null;

    /**
     * Acts only on the user-data broadcast whose extras name fragment "MainMenu" and page
     * "menu_youzan", and then requests a fresh shop token.
     */
    class BaseBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(App.MESSAGE_UDERDATA_FRAGMENT_DATA)){
                String fragmentKey = intent.getExtras().getString("fragmentId");
                String pageKey = intent.getExtras().getString("pageId");
                if(fragmentKey.equals("MainMenu") && pageKey.equals("menu_youzan")) {
                    initYouZanToken();
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        baseActivity = getActivity();
        appDefault = (App) baseActivity.getApplication();
        loadDialog = new LoadingDialog(baseActivity);

        RegHelper.setStatuBarPage(baseActivity, view.findViewById(R.id.statusBarView));

        /**注册广播*/
        mReceiver=new BaseBroadcastReceiver();
        IntentFilter filter=new IntentFilter();
        filter.addAction(App.MESSAGE_UDERDATA_FRAGMENT_DATA);
        // Registered as not exported, so only broadcasts sent from within this app reach the
        // receiver.
        ContextCompat.registerReceiver(baseActivity, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        setupViews(view);
        setupYouzan();

        // The page is loaded only after the event subscriptions are in place, so the first auth or
        // state event is not missed.
        mView.loadUrl(AppConstants.getHttpYouzanUrl());
    }

    private void setupViews(View view) {
        mView = getWebView();
        ImageView appBack = (ImageView) view.findViewById(R.id.appBack);
        appBack.setVisibility(View.GONE);
        appTitle = (TextView) view.findViewById(R.id.appTitle);
        messageIamge = (ImageView) view.findViewById(R.id.shareImage);
        messageIamge.setVisibility(View.VISIBLE);
        messageIamge.setImageResource(android.R.drawable.ic_menu_share);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.mSwipeRefreshLayout);

        appTitle.setText(R.string.loading_page);
        messageIamge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mView.sharePage();
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeColors(Color.BLUE, Color.RED);
        // Pull-to-refresh stays off until the first state event from the browser enables it.
        mSwipeRefreshLayout.setEnabled(false);
    }

    private void setupYouzan() {

        mView.subscribe(new AbsAuthEvent() {
            @Override
            public void call(Context context, boolean needLogin) {
                //有赞后台进行了登录鉴权
                // 可以检查本地当前账户的登录状态，如果是未登录状态，则根据needLogin进行登录操作，
                // 如果是已登录状态，则调用sync进行登录

                if(App.getApplication().getUserData() != null){
                    initYouZanToken();
                }else if (needLogin) {     //如果需要登录
                    // 启动登录页面
                    Intent loginIntent = new Intent(baseActivity, LoginPage.class);
                    // No token is requested on this path; the page has to be authorised again
                    // after the user logs in.
                    startActivity(loginIntent);
                } else {
                    initYouZanToken();
                }
            }
        });
        mView.subscribe(new AbsChooserEvent() {
            @Override
            public void call(Context context, Intent intent, int i) throws ActivityNotFoundException{
                // The browser's file chooser is started for a result; the chosen file comes back
                // through onActivityResult under the same request code.
                startActivityForResult(intent, i);
            }
        });
        mView.subscribe(new AbsStateEvent() {
            @Override
            public void call(Context context) {
                // When the browser reports a state change, the title bar takes the page title and
                // any running pull-to-refresh is stopped and enabled.
                appTitle.setText(mView.getTitle());
                mSwipeRefreshLayout.setRefreshing(false);
                mSwipeRefreshLayout.setEnabled(true);
            }
        });

        mView.subscribe(new AbsShareEvent() {
            @Override
            public void call(Context context, GoodsShareModel goodsShareModel) {
                // Description and link are joined with no separator to form the shared text.
                String shareDesc = goodsShareModel.getDesc() + goodsShareModel.getLink();
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareDesc);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, goodsShareModel.getTitle());
                // NEW_TASK lets the share sheet start as its own task.
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
            }
        });
    }

    public void initYouZanToken() {
        if(RegHelper.isNetwork(baseActivity) == false){
            Toast.makeText(baseActivity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }

        // The loading dialog shown here is dismissed in onRegisterResult on both success and
        // failure.
        loadDialog.setLoadingMsg("正在加载");
        loadDialog.show();

        UserData userData = appDefault.getUserData();
        JSONObject jdata = new JSONObject();
        try {
            jdata.put("kdt_id", 41408273);
            jdata.put("client_id", "YOUR_CLIENT_ID");
            jdata.put("client_secret", "YOUR_CLIENT_SECRET");
            // User fields are sent only when someone is logged in; otherwise the request carries
            // only the shop fields and the device id.
            if (userData != null) {
                jdata.put("open_user_id", userData.getUserid());
                jdata.put("nick_name", userData.getNickname());
                jdata.put("gender", 2);
                jdata.put("telephone", userData.getUserphone());
                jdata.put("avatar", userData.getUserphoto());
            }

            DeviceUuidFactory factory = new DeviceUuidFactory(baseActivity);
            jdata.put("device_id", factory.getDeviceUuid());
        } catch (Exception e) {
            // A failure while building the body is only logged, and the request is still sent with
            // whatever fields were added.
            e.printStackTrace();
        }

        HttpRequest.getInstance().executePost(false, AppConstants.getYouzanLoginUrl(), jdata, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultId, String resultMsg, String stringResult) {
                onRegisterResult(resultId, resultMsg, stringResult);
            }

            @Override
            public void onHttpFail(int errno, String errmsg) {
                onRegisterResult(errno, errmsg, null);
            }
        });
    }

    public void onRegisterResult(int resultId, String resultMsg, String stringResult) {
        loadDialog.dismiss();
        try {
            // On success the whole response body is turned into a YouzanToken and synced into the
            // browser; if that parse throws, the catch shows json_exception, or network_exception
            // when the body is null.
            if (resultId == 0) {
                JSONObject jobj = new JSONObject(stringResult);
                mView.sync(new YouzanToken(jobj));
            } else {
                Toast.makeText(baseActivity, resultMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultMsg = getResources().getString(stringResult==null?R.string.network_exception:R.string.json_exception);
            Toast.makeText(baseActivity, resultMsg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back presses go to the browser's page history, and its result is returned to the caller.
        return getWebView().pageGoBack();
    }

    @Override
    public void onRefresh() {
        mView.reload();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        /**销毁广播*/
        try {
            // Unregistering a receiver that is not registered throws, so the call is wrapped and
            // any error is only logged.
            if (baseActivity != null && mReceiver != null)
                baseActivity.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick is passed to the browser through receiveFile; cancelled picks are
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            mView.receiveFile(requestCode, data);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_youzan_shop_view;
    }

    @Override
    protected int getWebViewId() {
        return R.id.mYouzanBrowser;
    }

    /**
     * Nothing reloads when the fragment becomes visible; the shop page is loaded once in
     * onViewCreated.
     */
    @Override
    protected void initVisibleData() {

    }
}
