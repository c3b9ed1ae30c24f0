/*
 * Builds and refreshes the user's profile screen inside a fragment. onCreateView inflates the
 * layout, caches its views, registers a broadcast receiver and wires every menu entry to
 * openChild. getMoreIndex posts the stored userid and token to the index endpoint, and
 * onIndexResult copies the reply into the UserData held by App, then shows or hides menu entries
 * from its flags. setUserData repaints the header from that UserData when a token or user-data
 * broadcast arrives. The pusher entry takes its own path through a permission check,
 * checkLastLiveStatu and getLastLiveStatuResult, which pick the live screen or a dialog from the
 * server's result code. Fields such as templeid and the three URL strings are written by
 * onIndexResult and read later by click handlers, so they keep their defaults until the first
 * successful index reply.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cjt2325.cameralibrary.util.CheckPermission;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.BaseFragment;
import com.tellaro.buddhas.OnLivePermissionsResult;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.CurrencyDialog;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.dialog.StandardNoticeDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.LivePublishActivity;
import com.tellaro.buddhas.tencent.LivesEquipmentActivity;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.widget.HeadPortraitView;
import com.tellaro.buddhas.widget.MonitorScrollView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The views are looked up once in onCreateView and held in the fields below. The network callbacks
 * re-check isAdded before touching them because replies can arrive after the fragment is detached.
 */
public class FragmentMoreView extends BaseFragment{
    App appDefault                                          =null;
    Activity baseActivity                                   =null;
    /**
     * Screen-size defaults used only until onCreateView reads the real display metrics;
     * widthPixels sets both the cover height and the scroll threshold.
     */
    int widthPixels                                         =1080;
    int heightPixels                                        =1920;
    /**
     * Created and registered in onCreateView and unregistered in onDestroyView, so each view
     * creation gets its own receiver and the register and unregister calls stay paired.
     */
    BaseBroadcastReceiver mReceiver                         =null;
    MonitorScrollView monitorScrollview                     =null;
    ImageView coverImage                                    =null;
    LinearLayout titleLayout                                =null;
    TextView msgnumText                                     =null;
    ImageView messageImage                                  =null;
    TextView appTitle                                       =null;
    ImageView signImage                                     =null;
    LinearLayout nologinLout                                =null;
    Button loginBtn                                         =null;
    LinearLayout loginLayout                                =null;
    LinearLayout textParent                                 =null;
    HeadPortraitView headPortraitView                       =null;
    TextView userName                                       =null;
    TextView guanchanNum                                    =null;
    TextView guanchanNumText                                =null;
    TextView experienceValueText                            =null;
    FrameLayout gradeFrame                                  =null;
    ImageView gradeImage                                    =null;
    TextView gradeText                                      =null;
    ImageView authImage                                     =null;
    ProgressBar authProgress                                =null;
    TextView authEditText                                   =null;
    TextView authEditProgressText                           =null;
    TextView informationText                                =null;
    LinearLayout homeLayout                                 =null;
    LinearLayout rechargeLayout                             =null;
    LinearLayout calendarLayout                             =null;
    TextView homeText                                       =null;
    FrameLayout guideFrame                                  =null;
    FrameLayout followFrame                                 =null;
    FrameLayout bespeakFrame                                =null;
    FrameLayout applyFrame                                  =null;
    TextView applyStatus                                    =null;
    FrameLayout bundFrame                                   =null;
    FrameLayout loaderFrame                                 =null;
    FrameLayout sanbaoFrame                                 =null;
    FrameLayout supportFrame                                =null;
    TextView bundStatus                                     =null;
    FrameLayout pusherFrame                                 =null;
    FrameLayout profitFrame                                 =null;
    FrameLayout templeManagerFrame                          =null;
    ImageView temple_numImg                                 =null;
    /**
     * The three dialogs are created lazily on first use and then reused; onDestroyView dismisses
     * all of them.
     */
    LoadingDialog loadDialog                                =null;
    StandardNoticeDialog standardNoticeDialog               =null;
    CurrencyDialog currencyDialog                           =null;
    /**
     * Shows the ic_loading animation while an index request is pending; onIndexResult clears and
     * hides it.
     */
    ImageView loadImage                                     =null;
    /**
     * Copied from the index reply and empty or zero until onIndexResult has parsed one. Until then
     * the grade click does nothing, and the guide and sign entries pass an empty url.
     */
    String shiyongzhinan                                            ="";
    String qiandao_url                                              ="";
    String yuyuezhi_url                                             ="";
    int templeid                                                    =0;
    int templetype                                                  =0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_more_view, container, false);
        baseActivity=getActivity();
        RegHelper.setStatuBarPage(baseActivity, view.findViewById(R.id.statusBarView));
        RegHelper.setStatuBarPage(baseActivity, view.findViewById(R.id.statusBarView1));
        appDefault=(App) baseActivity.getApplication();
        widthPixels=getResources().getDisplayMetrics().widthPixels;
        heightPixels=getResources().getDisplayMetrics().heightPixels;
        // Token and user-data actions repaint the header, and the fragment-data action triggers
        // reloads in BaseBroadcastReceiver. The receiver is registered on the activity, so it
        // stays registered until onDestroyView removes it.
        mReceiver=new BaseBroadcastReceiver();
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(App.MESSAGE_TOKEN_CHANGED);
        myIntentFilter.addAction(App.MESSAGE_UDERDATA_CHANGED);
        myIntentFilter.addAction(App.MESSAGE_PAGESDATA_CHANGED);
        myIntentFilter.addAction(App.MESSAGE_UDERDATA_FRAGMENT_DATA);
        baseActivity.registerReceiver(mReceiver, myIntentFilter);
        monitorScrollview=view.findViewById(R.id.monitorScrollview);
        coverImage=view.findViewById(R.id.coverImage);
        titleLayout=view.findViewById(R.id.titleLayout);
        // The title bar starts transparent with white icons over the cover image; the scroll
        // listener switches to the solid header and dark icons once the page has scrolled far
        // enough.
        titleLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        // The left title icon uses the appBack id for the calendar entry and the right one uses
        // shareImage for the sign entry. setMenuList binds the same ids, so these fields are the
        // very views whose clicks openChild compares against.
        messageImage=view.findViewById(R.id.appBack);
        messageImage.setImageResource(R.drawable.image_calendar_white);
        msgnumText=view.findViewById(R.id.backNumText);
        appTitle=view.findViewById(R.id.appTitle);
        appTitle.setTextColor(getResources().getColor(R.color.font_high_black));
        appTitle.setText("我的");
        signImage=view.findViewById(R.id.shareImage);
        signImage.setImageResource(R.drawable.image_sign_white);
        nologinLout=view.findViewById(R.id.nologinLout);
        loginBtn=view.findViewById(R.id.loginBtn);
        loginLayout=view.findViewById(R.id.loginLayout);
        textParent=view.findViewById(R.id.textParent);
        headPortraitView=view.findViewById(R.id.headPortraitView);
        userName=view.findViewById(R.id.userName);
        guanchanNum=view.findViewById(R.id.guanchanNum);
        guanchanNumText=view.findViewById(R.id.guanchanNumText);
        gradeFrame=view.findViewById(R.id.gradeFrame);
        gradeImage=view.findViewById(R.id.gradeImage);
        gradeText=view.findViewById(R.id.gradeText);
        authImage=view.findViewById(R.id.authImage);
        experienceValueText=view.findViewById(R.id.experienceValueText);
        authProgress=view.findViewById(R.id.authProgress);
        authEditText=view.findViewById(R.id.authEditText);
        authEditProgressText=view.findViewById(R.id.authEditProgressText);
        informationText=view.findViewById(R.id.informationText);
        homeLayout=view.findViewById(R.id.homeLayout);
        homeText=view.findViewById(R.id.homeText);
        rechargeLayout=view.findViewById(R.id.rechargeLayout);
        calendarLayout=view.findViewById(R.id.calendarLayout);
        guideFrame=view.findViewById(R.id.guideFrame);
        followFrame=view.findViewById(R.id.followFrame);
        applyFrame=view.findViewById(R.id.applyFrame);
        bundFrame=view.findViewById(R.id.bundFrame);
        bundStatus=view.findViewById(R.id.bundStatus);
        bespeakFrame=view.findViewById(R.id.bespeakFrame);
        pusherFrame=view.findViewById(R.id.pusherFrame);
        applyStatus=view.findViewById(R.id.applyStatus);
        profitFrame=view.findViewById(R.id.profitFrame);
        loaderFrame=view.findViewById(R.id.loaderFrame);
        sanbaoFrame=view.findViewById(R.id.sanbaoFrame);
        supportFrame=view.findViewById(R.id.supportFrame);
        templeManagerFrame=view.findViewById(R.id.templeManagerFrame);
        temple_numImg=view.findViewById(R.id.temple_numImg);
        loadImage=view.findViewById(R.id.loadImage);
        FrameLayout coverFrame=view.findViewById(R.id.coverFrame);
        // The cover is three fifths of the screen width tall, for example 1080 * 3 / 5 = 648
        // pixels on a 1080 pixel wide screen.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, widthPixels*3/5);
        coverFrame.setLayoutParams(param);
        monitorScrollview.setOnScrollListener(new MonitorScrollView.OnScrollListener() {
            @Override
            public void onScroll(int ScrollY) {
                // The threshold is one sixth of the width. On a 1080 pixel screen, ScrollY 181
                // switches to the solid header with dark text and icons, and 180 or less keeps the
                // transparent header with white icons.
                titleLayout.setBackgroundResource((ScrollY>widthPixels/6)?R.drawable.head_base_bg:R.drawable.item_base_transparent);
                appTitle.setTextColor(getResources().getColor((ScrollY>widthPixels/6)?R.color.headbar_base_color:R.color.font_high_black));
                messageImage.setImageResource((ScrollY>widthPixels/6)?R.drawable.image_calendar_icon:R.drawable.image_calendar_white);
                signImage.setImageResource((ScrollY>widthPixels/6)?R.drawable.image_sign_icon:R.drawable.image_sign_white);
            }
        });
        gradeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // yuyuezhi_url is filled only by onIndexResult, so taps are ignored before a
                // successful index reply or when the reply sends an empty value.
                if (!TextUtils.isEmpty(yuyuezhi_url)){
                    Intent intent = new Intent(baseActivity, WebViewPage.class);
                    intent.putExtra("title", "等级说明");
                    intent.putExtra("url", yuyuezhi_url);
                    startActivity(intent);
                }
            }
        });
        // Click wiring comes after the fields are assigned because openChild identifies the tapped
        // entry by comparing it with those fields.
        setMenuList(view);
        return view;
    }

    /**
     * 布局加载完毕后调用
     *
     * @param view               布局视图
     * @param savedInstanceState 布局是否是销毁后重绘，若是，会回传销毁前数据
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // First load of the index data once the view exists.
        getMoreIndex();
    }

    /**
     * 该fragment可见时，会调用该方法，前提是已经完成视图初始化
     */
    @Override
    protected void initVisibleData() {
        // Each time the fragment becomes visible, the index is requested again, so the menu flags
        // come fresh from the server and not from the previous load.
        getMoreIndex();
    }

    /**
     * 根据当前用户资料刷新界面
     */
    private void setUserData() {
        // Works only from the cached UserData with no network call. A null user means signed out
        // and switches to the login prompt layout.
        UserData user = appDefault.getUserData();
        // When signed out, an empty url is passed together with head_photo_default as the
        // placeholder resource for both the avatar and the blurred cover.
        TCUtils.showCirclepicWithUrl(baseActivity, headPortraitView.userImage, user==null?"":user.getUserphoto(), R.drawable.head_photo_default);
        TCUtils.showBlurCoverWithUrl(baseActivity, coverImage, user==null?"":user.getUserphoto(), R.drawable.head_photo_default);
        if (user==null){
            nologinLout.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.GONE);
            homeText.setText("个人主页");
            informationText.setVisibility(View.GONE);
            msgnumText.setVisibility(View.GONE);
        }else{
            // User types 10 and 11 show the anchor name, and every other type shows the nickname.
            // Type 11 also gets its own home label, hides the sign icon, and shows guanchanNum in
            // place of guanchanNumText and the experience line.
            userName.setText((user.getUsertype()==10||user.getUsertype()==11)?user.getAnchorname():user.getNickname());
            homeText.setText((user.getUsertype()==11)?"僧伽主页":"个人主页");
            informationText.setVisibility(View.VISIBLE);
            // An empty signature falls back to the placeholder text.
            informationText.setText(TextUtils.isEmpty(user.getUseridiograph())?"暂无签名~":user.getUseridiograph());
            nologinLout.setVisibility(View.GONE);
            loginLayout.setVisibility(View.VISIBLE);
            signImage.setVisibility((user.getUsertype()==11)?View.GONE:View.VISIBLE);
            guanchanNum.setVisibility((user.getUsertype()==11)?View.VISIBLE:View.GONE);
            guanchanNumText.setVisibility((user.getUsertype()==11)?View.GONE:View.VISIBLE);
            experienceValueText.setVisibility((user.getUsertype()==11)?View.GONE:View.VISIBLE);
            guanchanNum.setText("观禅号："+user.getGuanNumber());
            guanchanNumText.setText("观禅号："+user.getGuanNumber());
            authProgress.setProgress(user.getInfoPercent());
            // For example, 75 gives 资料完成75%（完成80%点亮头像）, and 80 or more uses the other suffix.
            // onIndexResult uses the same 80 cut-off for setImageCover.
            String progressText="资料完成"+user.getInfoPercent()+(user.getInfoPercent()>=80?"%（已点亮头像）":"%（完成80%点亮头像）");
            authEditProgressText.setText(progressText);
            // RegHelper returns a resource id, and only a value above zero shows the grade frame.
            // Otherwise the frame is hidden and its image and text are left unchanged.
            gradeFrame.setVisibility((RegHelper.getGradeRectangle212Icon(user.getGradeicon())>0)?View.VISIBLE:View.GONE);
            if (RegHelper.getGradeRectangle212Icon(user.getGradeicon())>0){
                gradeImage.setImageResource(RegHelper.getGradeRectangle212Icon(user.getGradeicon()));
                gradeText.setText(RegHelper.getGradeRectangle212Values(user.getGrade()));
            }
            // The auth badge needs both a positive icon id and a user type other than 11.
            authImage.setVisibility((RegHelper.getAuthTypeIcon(user.getAuthtype())>0&&user.getUsertype()!=11)?View.VISIBLE:View.GONE);
            if (RegHelper.getAuthTypeIcon(user.getAuthtype())>0&&user.getUsertype()!=11) authImage.setImageResource(RegHelper.getAuthTypeIcon(user.getAuthtype()));
        }
    }

    /**
     * 获取我的主页数据
     */
    public void getMoreIndex() {
        // Also called from the receiver and the visibility callback, which can run while the
        // fragment is detached. The code below needs the activity and the cached views.
        if (!isAdded()||getActivity()==null)return;
        if (!RegHelper.isNetwork(baseActivity)){
            Toast.makeText(baseActivity, R.string.no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        // The unread-count request is separate from the index request below, and each reply
        // updates a different part of the header.
        updateMessageNumData();
        // The animation started here is cleared in onIndexResult once that callback passes its
        // isAdded check.
        AnimationDrawable animationDrawable=(AnimationDrawable) baseActivity.getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(animationDrawable);
        loadImage.setVisibility(View.VISIBLE);
        animationDrawable.start();
        JSONObject jObj=new JSONObject();
        UserData user = appDefault.getUserData();
        try {
            // A signed-out user still sends the request, with empty userid and token.
            jObj.put("userid", (user==null)?"":user.getUserid());
            jObj.put("token", (user==null)?"":user.getToken());
        }catch (Exception e){
            e.printStackTrace();
        }
        // Both listener paths feed one handler. Failures arrive with a null jsonstr, which the
        // handler uses to choose between a network and a JSON error message.
        HttpRequest.getInstance().executePost(true, "/api.php?c=My&a=index", jObj, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String result, String jsonstr) {
                onIndexResult(resultCode, result, jsonstr);
            }

            @Override
            public void onHttpFail(int errorCode, String errorMessage) {
                onIndexResult(errorCode, errorMessage, null);
            }
        });
    }

    /**
     * 获取“我的”页面数据回调方法
     *
     * @param resultCode   网络返回码：0成功，-1网络或解析错误，其他为错误代码
     * @param result       网络返回结果：失败时为错误内容
     * @param jsonstr      服务器端返回的JSON字符串
     */
    public void onIndexResult(int resultCode, String result, String jsonstr) {
        // Late replies for a detached fragment are dropped before any view is touched.
        if (!isAdded()||getActivity()==null)return;
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);
        // Defaults apply when the request fails. is_apply, is_myearnings and the two gongyang
        // counts start at -1, apart from the 0, 1 and 2 values tested below. hide_pay starts at 1,
        // so payment entries stay hidden unless the reply sends 0.
        int usertype=-1;
        String nickname="";
        String picurl="";
        String idiograph="";
        String guanchan_number="";
        int accounttype=0;
        String phone="";
        int userlevel=0;
        int grade=0;
        int gradeicon=0;
        String anchor_name="";
        int auth_type=0;
        int info_percent=0;
        int is_apply=-1;
        int is_myearnings=-1;
        int is_createroom=0;
        int gongyang_jieshou_nums=-1;
        int gongyang_huixiang_nums=-1;
        int jingyanzhi=0;
        int jingyanzhi_next=0;
        int hide_pay=1;
        // Every field is read in one try block. If parsing throws, the code becomes -1 and result
        // becomes the network or JSON message, depending on whether jsonstr was null, which routes
        // the call to the toast branch below.
        if (resultCode==0){
            try {
                JSONObject jObj=new JSONObject(jsonstr);
                RegHelper.getJSONInt(jObj, "id");
                usertype=RegHelper.getJSONInt(jObj, "usertype");
                nickname=RegHelper.getJSONString(jObj, "nickname");
                picurl=RegHelper.getJSONString(jObj, "picurl");
                idiograph=RegHelper.getJSONString(jObj, "idiograph");
                is_apply=RegHelper.getJSONInt(jObj, "is_apply");
                RegHelper.getJSONInt(jObj, "msgnums");
                is_myearnings=RegHelper.getJSONInt(jObj, "is_myearnings");
                RegHelper.getJSONString(jObj, "live_cover");
                anchor_name=RegHelper.getJSONString(jObj, "anchor_name");
                RegHelper.getJSONString(jObj, "fahao");
                phone=RegHelper.getJSONString(jObj, "phone");
                accounttype=RegHelper.getJSONInt(jObj, "accounttype");
                userlevel=RegHelper.getJSONInt(jObj, "userlevel");
                grade=RegHelper.getJSONInt(jObj, "grade");
                gradeicon=RegHelper.getJSONInt(jObj, "gradeicon");
                auth_type=RegHelper.getJSONInt(jObj, "auth_type");
                guanchan_number=RegHelper.getJSONString(jObj, "guanchan_number");
                is_createroom=RegHelper.getJSONInt(jObj, "is_createroom");
                // Kept in fields because openChild later passes them to the temple management
                // page.
                templeid=RegHelper.getJSONInt(jObj, "templeid");
                templetype=RegHelper.getJSONInt(jObj, "templetype");
                gongyang_jieshou_nums=RegHelper.getJSONInt(jObj, "gongyang_jieshou_nums");
                gongyang_huixiang_nums=RegHelper.getJSONInt(jObj, "gongyang_huixiang_nums");
                // Kept for the guide, sign and grade click handlers.
                shiyongzhinan=RegHelper.getJSONString(jObj, "shiyongzhinan");
                info_percent=RegHelper.getJSONInt(jObj, "info_percent");
                qiandao_url=RegHelper.getJSONString(jObj, "qiandao_url");
                yuyuezhi_url=RegHelper.getJSONString(jObj, "yuyuezhi_url");
                jingyanzhi=RegHelper.getJSONInt(jObj, "jingyanzhi");
                jingyanzhi_next=RegHelper.getJSONInt(jObj, "jingyanzhi_next");
                hide_pay=RegHelper.getJSONInt(jObj, "hide_pay");
            } catch (Exception e) {
                e.printStackTrace();
                result=baseActivity.getResources().getString((jsonstr==null)?R.string.network_exception:R.string.json_exception);
                resultCode=-1;
            }
        }
        if (resultCode==0) {
            // The parsed values overwrite the cached UserData, so setUserData sees the same
            // profile. With no cached user nothing is copied, and the signed-out layout follows.
            UserData user = appDefault.getUserData();
            if (user != null) {
                user.setUsertype(usertype);
                user.setNickname(nickname);
                user.setUserphoto(picurl);
                user.setUseridiograph(idiograph);
                user.setGuanNumber(guanchan_number);
                user.setAccounttype(accounttype);
                user.setUserphone(phone);
                user.setUserlevel(userlevel);
                user.setGrade(grade);
                user.setGradeicon(gradeicon);
                user.setAnchorname(anchor_name);
                user.setAuthtype(auth_type);
                user.setInfoPercent(info_percent);
            }
            appDefault.updateUserData(user);
            // Checks what App holds after the update instead of the local variable, so the layout
            // follows the stored state.
            if (appDefault.getUserData()==null) {
                setUserData();
                headPortraitView.setImageCover(false);
                nologinLout.setVisibility(View.VISIBLE);
                loginLayout.setVisibility(View.GONE);
                applyFrame.setVisibility(View.VISIBLE);
                applyStatus.setVisibility(View.GONE);
                pusherFrame.setVisibility(View.GONE);
                bespeakFrame.setVisibility(View.GONE);
                bundFrame.setVisibility(View.GONE);
                guanchanNum.setVisibility(View.GONE);
                templeManagerFrame.setVisibility(View.GONE);
                rechargeLayout.setVisibility(View.GONE);
                calendarLayout.setVisibility(View.GONE);
            }else{
                // The same 80 percent cut-off as the progress text in setUserData decides
                // setImageCover.
                headPortraitView.setImageCover(info_percent>=80);
                nologinLout.setVisibility(View.GONE);
                loginLayout.setVisibility(View.VISIBLE);
                // is_apply 0 hides the apply entry, 2 shows the status label and marks it
                // selected, and any other value shows the entry without the label. openChild reads
                // that selected state to block a second application.
                applyFrame.setVisibility((is_apply==0)?View.GONE:View.VISIBLE);
                applyStatus.setSelected(is_apply==2);
                applyStatus.setVisibility((is_apply==2)?View.VISIBLE:View.GONE);
                pusherFrame.setVisibility((is_createroom==1)?View.VISIBLE:View.GONE);
                bespeakFrame.setVisibility((usertype==10||usertype==11)?View.VISIBLE:View.GONE);
                // templetype 0 hides the temple manager entry; any other value shows it, and
                // openChild passes templeid and templetype on.
                templeManagerFrame.setVisibility((templetype==0)?View.GONE:View.VISIBLE);
                // The badge shows when the two counts add up to more than zero, for example 0 and
                // 2 sum to 2 and show it.
                temple_numImg.setVisibility((gongyang_jieshou_nums+gongyang_huixiang_nums>0)?View.VISIBLE:View.GONE);
                // Reads the phone from App after updateUserData, so the bind entry shows only
                // while no phone is stored.
                bundFrame.setVisibility(TextUtils.isEmpty(appDefault.getUserData().getUserphone())?View.VISIBLE:View.GONE);
                experienceValueText.setText("经验值："+jingyanzhi+"，距离升级："+jingyanzhi_next);
                // Recharge shows only when hide_pay is 0. calendarLayout also needs is_createroom
                // 1, so with hide_pay 0 and is_createroom 0 only recharge appears.
                rechargeLayout.setVisibility((hide_pay==0)?View.VISIBLE:View.GONE);
                calendarLayout.setVisibility((is_createroom==1&&(hide_pay==0))?View.VISIBLE:View.GONE);
            }
            // These three entries are set from the reply whether or not a user is stored.
            profitFrame.setVisibility((is_myearnings==1)?View.VISIBLE:View.GONE);
            sanbaoFrame.setVisibility((hide_pay==0)?View.VISIBLE:View.GONE);
            supportFrame.setVisibility((hide_pay==0)?View.VISIBLE:View.GONE);
        }else{
            // Result code 2 clears the stored user without a message. Every other failure shows
            // result, which holds either the server text or the exception message set above.
            if (resultCode==2) {
                appDefault.setUserData(null);
            } else {
                Toast.makeText(baseActivity, result, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 设置菜单列表
     */
    private void setMenuList(View view) {
        // Each entry pairs a view with whether it needs login, the page to open, and an optional
        // analytics event id. No id appears twice, so each view gets exactly one click listener.
        ArrayList<MenuInfo> menuList = new ArrayList<>();
        // loginBtn is also marked mustLogin, so a signed-out tap reaches the login redirect at the
        // top of openChild.
        menuList.add(new MenuInfo(view.findViewById(R.id.loginBtn), true, LoginPage.class));
        menuList.add(new MenuInfo(view.findViewById(R.id.appBack), true, BuddhistCalendarPage.class));
        menuList.add(new MenuInfo(view.findViewById(R.id.shareImage), true, WebViewPage.class));
        // These six header views all open UseInfoPage, so the whole header block leads to the
        // profile editor.
        menuList.add(new MenuInfo(view.findViewById(R.id.textParent), true, UseInfoPage.class));
        menuList.add(new MenuInfo(view.findViewById(R.id.userImage), true, UseInfoPage.class));
        menuList.add(new MenuInfo(view.findViewById(R.id.authEditText), true, UseInfoPage.class));
        menuList.add(new MenuInfo(view.findViewById(R.id.informationText), true, UseInfoPage.class));
        menuList.add(new MenuInfo(view.findViewById(R.id.authProgress), true, UseInfoPage.class));
        menuList.add(new MenuInfo(view.findViewById(R.id.authEditProgressText), true, UseInfoPage.class));
        menuList.add(new MenuInfo(view.findViewById(R.id.homeLayout), true, HomeMemberPage.class));
        menuList.add(new MenuInfo(view.findViewById(R.id.invitationLayout), true, InvitationPage.class, "my_invite_dharma_friends"));
        menuList.add(new MenuInfo(view.findViewById(R.id.rechargeLayout), true, VoucherCenterPage.class, "my_purchase_currency"));
        // Opens the same page as rechargeLayout and is told apart in openChild by a fromtype extra
        // of 10.
        menuList.add(new MenuInfo(view.findViewById(R.id.calendarLayout), true, VoucherCenterPage.class));
        // openChild never starts this class directly for pusherFrame; it goes through
        // checkLivePermissions and checkLastLiveStatu instead.
        menuList.add(new MenuInfo(view.findViewById(R.id.pusherFrame), true, LivePublishActivity.class, "my_application_anchor"));
        menuList.add(new MenuInfo(view.findViewById(R.id.profitFrame), true, MyProfitPage.class));
        menuList.add(new MenuInfo(view.findViewById(R.id.bundFrame), true, BindingPhonePage.class));
        menuList.add(new MenuInfo(view.findViewById(R.id.bespeakFrame), true, AnchorBespeakPage.class));
        menuList.add(new MenuInfo(view.findViewById(R.id.loaderFrame), true, MyLoaderPage.class, "my_my_download"));
        menuList.add(new MenuInfo(view.findViewById(R.id.templeFrame), true, TempleListPage.class));
        menuList.add(new MenuInfo(view.findViewById(R.id.perfectFrame), true, MyBespeakPage.class, "my_reservation"));
        menuList.add(new MenuInfo(view.findViewById(R.id.followFrame), true, MyFollowPage.class, "my_follow"));
        menuList.add(new MenuInfo(view.findViewById(R.id.sanbaoFrame), true, SupportSamboPage.class));
        menuList.add(new MenuInfo(view.findViewById(R.id.supportFrame), true, SupportMyselftPage.class, "my_my_support"));
        menuList.add(new MenuInfo(view.findViewById(R.id.applyFrame), true, ApplyAnchorPage.class));
        menuList.add(new MenuInfo(view.findViewById(R.id.communionFrame), true, MoreBuddhasCommunion.class));
        menuList.add(new MenuInfo(view.findViewById(R.id.templeManagerFrame), true, TempleManagePage.class));
        menuList.add(new MenuInfo(view.findViewById(R.id.settingFrame), true, SettingPage.class, "my_install"));
        // guideFrame is the only entry usable while signed out, and its openChild branch does not
        // read the user.
        menuList.add(new MenuInfo(view.findViewById(R.id.guideFrame), false, WebViewPage.class));
        for (MenuInfo menu : menuList) {
            // Each iteration captures its own menu, so every view calls openChild with its own
            // entry.
            menu.menuChild.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openChild(menu);
                }
            });
        }
    }
    /**
     * 跳转到子界面
     */
    private void openChild(MenuInfo menu) {
        // Every branch below that dereferences user belongs to an entry built with mustLogin true,
        // so the redirect here keeps user non-null for them.
        UserData user = appDefault.getUserData();
        if (user==null&&menu.mustLogin){
            startActivity(new Intent(baseActivity, LoginPage.class));
            return;
        }
        // Entries built with the three-argument constructor carry an empty event id and are not
        // logged.
        if (!TextUtils.isEmpty(menu.umEventId)) {
            AppUtils.onUmengEvent(getContext(), menu.umEventId);
        }
        Intent intent = new Intent(baseActivity, menu.openClass);
        // The tapped view is matched by reference against the fields set in onCreateView, which
        // hold the same view objects setMenuList looked up by id.
        if (menu.menuChild == calendarLayout) {
            intent.putExtra("fromtype", 10);
        } else if (menu.menuChild == bundFrame) {
            intent.putExtra("typeid", 2);
        } else if (menu.menuChild == applyFrame) {
            // Applying needs a stored phone; without one the user goes to phone binding with
            // typeid 2, the same extra bundFrame sends. With an application already pending,
            // marked selected by onIndexResult, only a toast is shown.
            if (TextUtils.isEmpty(user.getUserphone())) {
                Intent intent1 = new Intent(baseActivity, BindingPhonePage.class);
                intent1.putExtra("typeid", 2);
                startActivity(intent1);
                return;
            }else if (applyStatus.isSelected()){
                Toast.makeText(baseActivity, "正在审核中", Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (menu.menuChild == homeLayout) {
            // User type 11 swaps the target to HomeAnchorPage. The extras go on whichever intent
            // is current, so both pages get the user id and startType 3.
            if (user.getUsertype()==11) intent = new Intent(baseActivity, HomeAnchorPage.class);
            intent.putExtra("serverUserId", user.getUserid());
            intent.putExtra("startType", 3);
        } else if (menu.menuChild == loaderFrame) {
            intent.putExtra("pageId", 0);
        } else if (menu.menuChild == supportFrame) {
            intent.putExtra("pageId", 0);
        } else if (menu.menuChild == pusherFrame) {
            // 防止一秒内重复点击
            if (0L == lastClick || System.currentTimeMillis() - lastClick > 1000) {
                // A tap counts when lastClick is still 0 or more than 1000 ms have passed. For
                // example, taps at 5000 and 5600 ms accept only the first, and because a rejected
                // tap leaves lastClick alone, a tap at 6100 ms is accepted.
                lastClick = System.currentTimeMillis();
                // The live status check runs only once checkLivePermissions reports success. The
                // return below means the menu's own intent is never started for this entry.
                checkLivePermissions(new OnLivePermissionsResult() {
                    @Override
                    public void onPermissionsGranted() {
                        checkLastLiveStatu();
                    }
                });
            }
            return;
        } else if (menu.menuChild == profitFrame) {
            intent.putExtra("venerate", 1);
        } else if (menu.menuChild == templeManagerFrame) {
            intent.putExtra("templeid", templeid);
            intent.putExtra("templetype", templetype);
        } else if (menu.menuChild == guideFrame) {
            // guideFrame and signImage both open WebViewPage and differ only in title and in the
            // url that onIndexResult saved.
            intent.putExtra("title", "使用指南");
            intent.putExtra("url", shiyongzhinan);
        } else if (menu.menuChild == signImage) {
            intent.putExtra("title", "签到");
            intent.putExtra("url", qiandao_url);
        } else if (menu.menuChild == followFrame) {
            intent.putExtra("serverUserId", user.getUserid());
            intent.putExtra("startType", 3);
        }
        startActivity(intent);
    }
    /**
     * Time in milliseconds of the last accepted pusher tap, 0 until the first one.
     */
    long lastClick;
    //检测上次直播状态
    public void checkLastLiveStatu() {
        // Camera and recording are probed locally before any request. A record state other than 1
        // counts as failure and stops here with a toast.
        if (!CheckPermission.isCameraUseable()) {
            Toast.makeText(getContext(), "打开摄像头失败...", Toast.LENGTH_SHORT).show();
            return;
        } else if (CheckPermission.getRecordState() != 1) {
            Toast.makeText(getContext(), "打开录音权限失败...", Toast.LENGTH_SHORT).show();
            return;
        }
        // One LoadingDialog is created on first use and reused. getLastLiveStatuResult dismisses
        // it first, even when the fragment is no longer attached.
        if (loadDialog == null) loadDialog = new LoadingDialog(getContext());
        loadDialog.setLoadingMsg("加载中,请稍等...");
        loadDialog.show();
        JSONObject jObj=new JSONObject();
        UserData user = appDefault.getUserData();
        try {
            jObj.put("userid", (user==null)?"":user.getUserid());
            jObj.put("token", (user==null)?"":user.getToken());
        }catch (Exception e){
            e.printStackTrace();
        }
        // As with the index request, both listener paths go through one handler, with a null
        // jsonstr on failure.
        HttpRequest.getInstance().executePost(true, "/api.php?c=LiveTwo&a=oldLive", jObj, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String result, String jsonstr) {
                getLastLiveStatuResult(resultCode, result, jsonstr);
            }

            @Override
            public void onHttpFail(int errorCode, String errorMessage) {
                getLastLiveStatuResult(errorCode, errorMessage, null);
            }
        });
    }

    /**
     * 获取上次直播状态回调主函数
     *
     * @param resultCode       网络返回码：0成功，-1网络或解析错误，其他为错误代码
     * @param result           网络返回结果：失败时为错误内容
     * @param jsonstr          服务器端返回的JSON字符串
     */
    public void getLastLiveStatuResult(int resultCode, String result, String jsonstr) {
        if (loadDialog!=null)loadDialog.dismiss();
        if (!isAdded()||getActivity()==null)return;
        String wechat="";
        String phone="";
        String title="";
        String name="";
        int liveid=0;
        int uid=0;
        int newlive=-1;
        int status=-1;
        int other_device=-1;
        try {
            // The reply is parsed before the code is checked. Code 0 supplies the room fields, and
            // code 10 the contact fields for the notice dialog. A parse failure turns the code
            // into -1 with a network or JSON message chosen by whether jsonstr was null.
            JSONObject jObj=new JSONObject(jsonstr);
            if (resultCode==0){
                name=RegHelper.getJSONString(jObj, "name");
                liveid=RegHelper.getJSONInt(jObj, "liveid");
                uid=RegHelper.getJSONInt(jObj, "uid");
                newlive=RegHelper.getJSONInt(jObj, "newlive");
                status=RegHelper.getJSONInt(jObj, "status");
                other_device=RegHelper.getJSONInt(jObj, "other_device");
            }else if (resultCode==10){
                title=RegHelper.getJSONString(jObj, "title");
                phone=RegHelper.getJSONString(jObj, "phone");
                wechat=RegHelper.getJSONString(jObj, "weixin");
            }
        } catch (Exception e) {
            e.printStackTrace();
            result=baseActivity.getResources().getString((jsonstr==null)?R.string.network_exception:R.string.json_exception);
            resultCode=-1;
        }
        if (resultCode==0){
            // Only status 1 together with other_device 1 opens LivesEquipmentActivity with the
            // previous room's name, ids and newlive value. Any other pair, including the -1
            // defaults, starts LivePublishActivity.
            if (status==1 && other_device==1) {
                Intent intent = new Intent(baseActivity, LivesEquipmentActivity.class);
                intent.putExtra("room_title", name);
                intent.putExtra("user_id", liveid);
                intent.putExtra("user_uid", uid);
                intent.putExtra("user_location", "");
                intent.putExtra("newlive", newlive);
                startActivity(intent);
            }else{
                startActivity(new Intent(baseActivity, LivePublishActivity.class));
            }
        }else if (resultCode==10){
            // Code 10 shows the server's title, phone and weixin value in a reused
            // StandardNoticeDialog, whose phone action dials through AppUtils.callPhone.
            if (standardNoticeDialog==null)standardNoticeDialog=new StandardNoticeDialog(baseActivity);
            standardNoticeDialog.setMessageContent(title);
            standardNoticeDialog.setNoticePhone(phone, new StandardNoticeDialog.OnPhoneCallListener() {
                @Override
                public void onCall(String phone) {
                    AppUtils.callPhone(baseActivity, phone);
                }
            });
            standardNoticeDialog.setNoticeWechat(wechat);
            standardNoticeDialog.show();
        }else if (resultCode==11){
            // Code 11 shows the server message with a cancel button and a recharge button that
            // opens VoucherCenterPage with fromtype 10, the same extra the calendar entry sends.
            if (currencyDialog==null)currencyDialog=new CurrencyDialog(baseActivity);
            currencyDialog.setSingleButton(false);
            currencyDialog.setMessage(result);
            currencyDialog.setNegativeClick("取消", null);
            currencyDialog.setPositiveClick("去充值", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    Intent intent=new Intent(baseActivity, VoucherCenterPage.class);
                    intent.putExtra("fromtype", 10);
                    startActivity(intent);
                }
            });
            currencyDialog.show();
        }else{
            // As in onIndexResult, code 2 clears the stored user silently, and any other code
            // shows result as a toast.
            if (resultCode==2) {
                appDefault.setUserData(null);
            } else {
                Toast.makeText(baseActivity, result, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 数据界面销毁
     */
    @Override
    public void onDestroyView() {
        // Open dialogs are dismissed while the view still exists. Afterwards the receiver
        // registered in onCreateView is removed, and any exception from unregisterReceiver is
        // caught and printed.
        AppUtils.dismissDialog(standardNoticeDialog);
        AppUtils.dismissDialog(currencyDialog);
        AppUtils.dismissDialog(loadDialog);
        super.onDestroyView();
        try{
            if (baseActivity!=null&&mReceiver!=null)baseActivity.unregisterReceiver(mReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // onResume, onPause and setUserVisibleHint together report page start and end to
        // MobclickAgent. Resume and pause count only while the hint says visible, and hint changes
        // count only while resumed, so a page starts when it is both visible and resumed.
        super.onResume();
        if (this.getUserVisibleHint()) {
            onVisibilityChangedToUser(true, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.getUserVisibleHint()) {
            onVisibilityChangedToUser(false, false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (this.isResumed()) {
            onVisibilityChangedToUser(isVisibleToUser, true);
        }
    }

    /**
     * Sends onPageStart or onPageEnd keyed by the class's simple name, so the pairs for this page
     * match.
     */
    public void onVisibilityChangedToUser(boolean isVisibleToUser, boolean isHappenedInSetUserVisibleHint) {
        if (isVisibleToUser)
            MobclickAgent.onPageStart(getClass().getSimpleName());
        else
            MobclickAgent.onPageEnd(getClass().getSimpleName());
    }

    /**
     * Returns silently when offline, so a refresh triggered by a broadcast shows no message.
     */
    public void updateMessageNumData() {
        if (!isAdded()||getActivity()==null)return;
        if (!RegHelper.isNetwork(baseActivity))return;
        JSONObject jObj = new JSONObject();
        UserData user = appDefault.getUserData();
        try {
            jObj.put("userid", (user == null) ? "" : user.getUserid());
            jObj.put("token", (user == null) ? "" : user.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The reply goes to onNumResult, which changes only the badge text and visibility.
        HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=unreadRemind", jObj, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String result, String jsonstr) {
                onNumResult(resultCode, result, jsonstr);
            }

            @Override
            public void onHttpFail(int errorCode, String errorMessage) {
                onNumResult(errorCode, errorMessage, null);
            }
        });
    }

    /**
     * 获取未读消息数量的回调方法
     * @param resultCode   网络返回码：0成功，-1网络或解析错误，其他为错误代码
     * @param result       网络返回结果：失败时为错误内容
     * @param jsonstr      服务器端返回的JSON字符串
     */
    public void onNumResult(int resultCode, String result, String jsonstr) {
        if (!isAdded()||getActivity()==null)return;
        int message_numint=0;
        if (resultCode==0) {
            try {
                JSONObject jObj=new JSONObject(jsonstr);
                RegHelper.getJSONInt(jObj, "dynamic");
                // The message count alone drives the badge.
                message_numint=RegHelper.getJSONInt(jObj, "message");
                RegHelper.getJSONInt(jObj, "leaveMessage");
                RegHelper.getJSONInt(jObj, "systemMessage");
            } catch (Exception e) {
                e.printStackTrace();
                result = getResources().getString((jsonstr == null) ? R.string.network_exception : R.string.json_exception);
                resultCode = -1;
            }
        }
        if (resultCode==0) {
            // The badge shows only for a positive count. For example, 3 shows "3", while 0 or a
            // failed request hides it.
            msgnumText.setVisibility((message_numint<=0)?View.GONE:View.VISIBLE);
            msgnumText.setText(String.valueOf(message_numint));
        } else {
            msgnumText.setVisibility(View.GONE);
        }
    }

    //广播类
    class BaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Token and user-data changes only repaint the header from cached UserData; a full
            // reload needs the fragment-data action with the matching extras.
            if (intent.getAction().equals(App.MESSAGE_TOKEN_CHANGED) || intent.getAction().equals(App.MESSAGE_UDERDATA_CHANGED)) {
                setUserData();
            }
            if (intent.getAction().equals(App.MESSAGE_UDERDATA_FRAGMENT_DATA)) {
                String fragmentId = intent.getStringExtra("fragmentId");
                String pageId = intent.getStringExtra("pageId");
                // Each fragmentId and pageId pair selects one refresh. MainMenu with menu_more
                // reloads the index, FragmentFirst with MessageChanged reloads only the unread
                // badge, and other pairs do nothing.
                if ("MainMenu".equals(fragmentId) && "menu_more".equals(pageId)) {
                    getMoreIndex();
                }
                if ("FragmentFirst".equals(fragmentId) && "MessageChanged".equals(pageId)) {
                    updateMessageNumData();
                }
            }
        }
    }


    /**
     * One tappable menu row, built by setMenuList and read by openChild to decide login redirect,
     * analytics and target page.
     */
    class MenuInfo {
        View menuChild;
        boolean mustLogin;
        Class<? extends BaseActivity> openClass;
        int requestCode;
        String umEventId;

        /**
         * The shorter constructors fill requestCode with -1. The three-argument form also sets
         * umEventId to an empty string, which openChild treats as no analytics event.
         */
        MenuInfo(View _menuChild, boolean _mustLogin, Class<? extends BaseActivity> _openClass) {
            this(_menuChild, _mustLogin, _openClass, -1, "");
        }

        MenuInfo(View _menuChild, boolean _mustLogin, Class<? extends BaseActivity> _openClass, String _umEventId) {
            this(_menuChild, _mustLogin, _openClass, -1, _umEventId);
        }

        public MenuInfo(View _menuChild, boolean _mustLogin, Class<? extends BaseActivity> _openClass, int _requestCode, String _umEventId) {
            menuChild = _menuChild;
            mustLogin = _mustLogin;
            openClass = _openClass;
            requestCode = _requestCode;
            umEventId = _umEventId;
        }
    }
}
