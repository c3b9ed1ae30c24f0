/*
 * Builds the Discover tab: it inflates the page, registers a broadcast receiver, wires the search
 * and certification header buttons, and then asks the server for the list of dynamic categories.
 * getMenuData shows a loading animation and posts the request, and both outcomes go to
 * onMenuResult. That method turns each category into a TabMenu holding its own
 * FragmentFindAllDynamic, then binds them to a ViewPager and tab strip. initVisibleData lazy-loads
 * the current child page once tabs exist, and fetches the menu again when they don't. A separate
 * request, getApplicationForCertification, stores the user's famai array through
 * onCertificationResult.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseFragment;
import com.tellaro.buddhas.MenuSmartAdapter;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.ScrollAbleFragment;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.AuthenticationDialog;
import com.tellaro.buddhas.dialog.CurrencyDialog;
import com.tellaro.buddhas.dialog.InheritDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tools.TabMenu;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.SmartTabLayout;
import com.tellaro.common.LogUtils;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 发现的Fragment
 */
public class FragmentFourthView1 extends BaseFragment {
    /**
     * Captured in onCreateView and read by every listener and network callback below, so
     * getMenuData and the result handlers rely on onCreateView having run first.
     */
    Activity baseActivity = null;
    App appDefault = null;

    SmartTabLayout menuTabLayout = null;
    ImageView searchImage = null;
    TextView authenticationText = null;

    ViewPager menuPager = null;
    ImageView loadImage = null;         //加载图

    LinearLayout dataLayout = null;     //数据布局
    TextView dataText = null;           //数据文本

    LinearLayout networkLayout = null;  //网络布局
    TextView networkBttn = null;        //重试按钮

    /**
     * Replaced with a fresh list on every menu result, including failed ones, so an empty list
     * means the last fetch produced no tabs.
     */
    List<TabMenu> datalist = null;              //数据集
    MenuSmartAdapter menuAdapter = null;        //菜单数据适配器

    /**
     * Registered in onCreateView and unregistered in onDestroy; the field lets a second
     * onCreateView on the same instance find and drop the earlier registration.
     */
    BaseBroadcastReceiver mReceiver = null;     //动态广播接收器

    AuthenticationDialog authenticationDialog = null;   //认证对话框
    CurrencyDialog currencyDialog = null;               //通用对话框
    InheritDialog inheritDialog = null;                 //选择功德弹出框

    /**
     * Starts at 1080 and is overwritten with the real display width in onCreateView.
     */
    int widthPixels = 1080;         //屏幕宽度

    /**
     * Holds JSON array text written by onCertificationResult; it stays empty until a successful
     * certification response with a non-empty body arrives.
     */
    String famai = "";              //正式的正念法脉

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_fourth_view1, container, false);

        baseActivity = getActivity();
        appDefault = (App) baseActivity.getApplication();
        // The Discover guide shows the first time this tab opens; it clears the flag itself.
        if (appDefault.getFirstFindStart()) startActivity(new Intent(baseActivity, FaXianGudie.class));

        RegHelper.setStatuBarPage(baseActivity, layout.findViewById(R.id.statusBarView));

        widthPixels = getResources().getDisplayMetrics().widthPixels;

        //注册广播通知
        if (mReceiver != null) baseActivity.unregisterReceiver(mReceiver);
        mReceiver = new BaseBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        // Only this one action is listened for.
        filter.addAction(App.MESSAGE_STRIP_TAB_CHANGED);
        baseActivity.registerReceiver(mReceiver, filter);

        //认证对话框
        authenticationDialog = new AuthenticationDialog(baseActivity);
        currencyDialog = new CurrencyDialog(baseActivity);

        //选择功德弹出框
        inheritDialog = new InheritDialog(baseActivity);

        // The header's back slot is reused as the search entry by swapping its icon and click
        // target.
        searchImage = layout.findViewById(R.id.appBack);
        searchImage.setImageResource(R.drawable.ic_first_search);
        TextView appTitle = layout.findViewById(R.id.appTitle);
        appTitle.setText("");
        authenticationText = layout.findViewById(R.id.appRightText);
        authenticationText.setText("我要认证");

        menuTabLayout = layout.findViewById(R.id.menuTabLayout);
        menuPager = layout.findViewById(R.id.menuPager);

        loadImage = layout.findViewById(R.id.loadImage);
        dataLayout = layout.findViewById(R.id.dataLayout);
        dataText = layout.findViewById(R.id.dataText);
        networkLayout = layout.findViewById(R.id.networkLayout);
        networkBttn = layout.findViewById(R.id.networkBttn);

        searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(baseActivity, DynamicSearchPage.class);
                startActivity(intent);
            }
        });

        menuTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                //友盟统计
                AppUtils.onUmengEvent(baseActivity, "buddhist_exchange", "title", datalist.get(position).menuTitle);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        authenticationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //友盟统计
                AppUtils.onUmengEvent(baseActivity, "buddhist_exchange_certification");
                // Decision order: logged out goes to login; logged in without a phone gets a
                // dialog that leads to phone binding; otherwise Authtype chooses the route. For
                // example, a user with a phone and Authtype 1 sees the monk-certification offer,
                // while Authtype 2 or any value not tested below does nothing.
                UserData userData = appDefault.getUserData();
                if (userData == null) {
                    Intent intent = new Intent(baseActivity, LoginPage.class);
                    startActivity(intent);
                } else {
                    String phoneText = userData.getUserphone();
                    if (TextUtils.isEmpty(phoneText)) {
                        currencyDialog.setSingleButton(false);
                        currencyDialog.setMessage("实名认证或僧侣认证需要绑定手机");
                        currencyDialog.setNegativeClick("取消", null);
                        currencyDialog.setPositiveClick("立即绑定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(baseActivity, BindingPhonePage.class);
                                intent.putExtra("typeid", 7);
                                startActivity(intent);
                            }
                        });
                        currencyDialog.show();
                    } else {
                        //Authtype 0=未认证 1=实名认证成功 2=僧侣成功 3=僧侣审核中
                        if(userData.getAuthtype()==0||userData.getAuthtype()==4){
                            Intent intent = new Intent(baseActivity, SelectAuthenticationType.class);
                            startActivity(intent);
                        }else if(userData.getAuthtype()==1){
                            inheritDialog.setSingleButton(true);
                            inheritDialog.setCloseButton(false);
                            inheritDialog.setMessage("您已是实名认证用户!\n可申请僧侣认证");
                            inheritDialog.setPositiveClick("认证僧侣", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(baseActivity, AnchorTypePage.class);
                                    intent.putExtra("type",1);
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            });
                            inheritDialog.show();
                        }else if(userData.getAuthtype()==3){
                            Toast.makeText(baseActivity, "认证审核中", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

        networkBttn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retrying reruns the whole fetch, which rechecks the network and shows the error
                // layout again if still offline.
                getMenuData();
            }
        });

        // The menu is fetched on every view creation, before the fragment need be visible.
        getMenuData();

        return layout;
    }

    /**
     * Runs when the page becomes visible. With tabs loaded, it triggers the current child's
     * lazyLoad only if that child is a ScrollAbleFragment, then refreshes the certification text.
     * If datalist is null or empty, for example after a failed or empty response, each visit
     * starts a new fetch instead.
     */
    @Override
    protected void initVisibleData() {
        //页面可见时的才初始化
        if(datalist!=null && datalist.size()>0 && menuPager!=null && menuAdapter!=null){
            int currentIndex = menuPager.getCurrentItem();
            Fragment fragment = menuAdapter.getItem(currentIndex);
            if(fragment instanceof ScrollAbleFragment){
                ((ScrollAbleFragment) fragment).lazyLoad();
            }

            UserData userData = appDefault.getUserData();
            if(userData==null){
                authenticationText.setVisibility(View.GONE);
            }else{
                // The certification entry is hidden when logged out or when Authtype is 2, and
                // shown for every other value.
                authenticationText.setVisibility(userData.getAuthtype()!=2 ? View.VISIBLE : View.GONE);
            }
        }else{
            getMenuData();
        }
    }

    //查询菜单

    /**
     * 获取菜单数据
     */
    public void getMenuData() {
        //fragment未附加时不处理
        if (!isAdded() || getActivity() == null) return;

        //判断网络是否可用
        networkLayout.setVisibility(RegHelper.isNetwork(baseActivity) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));     //设置背景色为白色
        //如果网络不可用
        if (!RegHelper.isNetwork(baseActivity)) {
            Toast.makeText(baseActivity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        //开启加载条
        AnimationDrawable mAnimationDrawable = (AnimationDrawable) baseActivity.getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(mAnimationDrawable);
        loadImage.setVisibility(View.VISIBLE);
        mAnimationDrawable.start();
        //提交值
        JSONObject postjson = new JSONObject();
        App appDefault = (App) baseActivity.getApplication();
        // The request body is an empty JSON object. Success and failure both go through
        // onMenuResult, with a null body on failure, so cleanup happens in one place.
        HttpRequest.getInstance().executePost(appDefault, false, "/api.php?c=FaxianDynamic&a=category", postjson, 600, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String body) {
                onMenuResult(code, message, body);
            }

            @Override
            public void onHttpFail(int code, String message) {
                onMenuResult(code, message, null);
            }
        });
    }

    /**
     * 获取菜单数据回调函数
     *
     * @param code    状态
     * @param message 消息
     * @param body    返回值
     */
    public void onMenuResult(int code, String message, String body) {
        //fragment未附加时不处理
        if (!isAdded() || getActivity() == null) return;

        loadImage.setImageDrawable(null);     //清空加载图
        loadImage.setVisibility(View.GONE);   //隐藏加载图

        datalist = new ArrayList<>();
        //如果状态是0代表成功
        if (code == 0) {
            try {
                //解析json数组
                if (!TextUtils.isEmpty(body)) {
                    JSONArray jsonArray = new JSONArray(body);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        int id = RegHelper.getJSONInt(jsonObject, "id");
                        String name = RegHelper.getJSONString(jsonObject, "name");
                        int isdefault = RegHelper.getJSONInt(jsonObject, "isdefault");
                        // Each tab gets its own child fragment, built from its position in the
                        // array and its server id; isdefault is stored but not used in this class.
                        TabMenu tabmenu = new TabMenu(id, name, isdefault, FragmentFindAllDynamic.newInstance(i, id));
                        datalist.add(tabmenu);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // A parse error is turned into failure code -1, so the toast branch below shows
                // the matching message: network_exception when there was no body, json_exception
                // otherwise.
                code = -1;
                message = getResources().getString(body == null ? R.string.network_exception : R.string.json_exception);
            }
        }

        if (code == 0) {
            // The adapter and the tab strip are bound when the pager lacks this adapter or the
            // adapter holds no tabs.
            if (menuAdapter == null || menuPager.getAdapter() != menuAdapter || menuAdapter.getCount() == 0) {
                menuAdapter = new MenuSmartAdapter(getChildFragmentManager(), datalist);
                menuPager.setAdapter(menuAdapter);
                menuTabLayout.setViewPager(menuPager);
            }
            // The certification text uses the same visibility rule as initVisibleData, so it is
            // correct right after the first load even before the page is shown.
            UserData userData = appDefault.getUserData();
            if(userData==null){
                authenticationText.setVisibility(View.GONE);
            }else{
                authenticationText.setVisibility(userData.getAuthtype()!=2 ? View.VISIBLE : View.GONE);
                LogUtils.e("Authtype", "getAuthtype" + userData.getAuthtype());
            }
        } else if (code == 2) {
            //去登录
            Intent intent = new Intent(baseActivity, LoginPage.class);
            startActivity(intent);
        } else {
            //提示错误日志
            Toast.makeText(baseActivity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 查询是否认证
     */
    public void getApplicationForCertification() {
        //如果网络不可用
        if (!RegHelper.isNetwork(baseActivity)) return;

        //创建json
        JSONObject postjson = new JSONObject();
        App appDefault = (App) baseActivity.getApplication();
        UserData userData = appDefault.getUserData();
        try {
            //创建userid
            postjson.put("userid", userData == null ? "" : userData.getUserid());
            //创建token
            postjson.put("token", userData == null ? "" : userData.getToken());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        //提交数据
        HttpRequest.getInstance().executePost(true, "/api.php?c=FaxianDynamic&a=authContent", postjson, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int code, String message, String body) {
                onCertificationResult(code, message, body);
            }

            @Override
            public void onHttpFail(int code, String message) {
                onCertificationResult(code, message, null);
            }
        });
    }


    /**
     * 正念法脉数据回调函数
     *
     * @param code    状态
     * @param message 消息
     * @param body    返回值
     */
    public void onCertificationResult(int code, String message, String body) {
        try {
            //如果状态是0代表成功
            if (code == 0) {
                //解析json对象
                if (!TextUtils.isEmpty(body)) {
                    JSONObject jsonObject = new JSONObject(body);
                    //正式的正念法脉
                    famai = new JSONArray(RegHelper.getJSONArrayText(jsonObject, "famai")).toString();

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            code = -1;
            message = getResources().getString(body == null ? R.string.network_exception : R.string.json_exception);
        }

        // Errors are routed the same way as in onMenuResult: code 2 opens login, and anything else
        // shows the message.
        if (code != 0) {
            if (code == 2) {
                Intent intent = new Intent(baseActivity, LoginPage.class);
                startActivity(intent);
            } else {
                //提示错误日志
                Toast.makeText(baseActivity, message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //销毁广播
        baseActivity.unregisterReceiver(mReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /** attention to this below ,must add this**/
        UMShareAPI.get(baseActivity).onActivityResult(requestCode, resultCode, data);
        LogUtils.d("result", "onActivityResult");
    }

    /**
     * 动态列表接收器
     */
    class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction().equals(App.MESSAGE_STRIP_TAB_CHANGED);
        }
    }
}
