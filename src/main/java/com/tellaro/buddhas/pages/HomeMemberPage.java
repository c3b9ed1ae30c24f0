/*
 * Shows a user's profile page. The profile id arrives as an intent extra, and getHomeMemberData
 * posts it to the server. onHomeResult then parses the reply into the header fields, the intimity
 * and follow grids, and a two-tab pager of dynamic lists. Clicks go through onClick to login,
 * messaging, web explanation pages, the follow toggle and the list pages; most of these are
 * started for a result so that onActivityResult can reload the profile. The follow toggle and
 * live-room entry each run their own request, handled by onFollowBtnResult and onPlayerResult, and
 * share fields such as serverUserId, attention and the web URLs, which only hold real values after
 * a successful load.
 */
package com.tellaro.buddhas.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.ScrollAbleFragment;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.LoadingDialog;
import com.tellaro.buddhas.object.HttpRequest;
import com.tellaro.buddhas.object.OnHttpResultListener;
import com.tellaro.buddhas.tencent.base.TCUtils;
import com.tellaro.buddhas.tools.FollowData;
import com.tellaro.buddhas.tools.GlideRoundTransformation;
import com.tellaro.buddhas.tools.IntimityData;
import com.tellaro.buddhas.tools.TabMenu;
import com.tellaro.buddhas.utils.RegHelper;
import com.tellaro.buddhas.utils.ToastUtils;
import com.tellaro.buddhas.widget.HeadPortraitView;
import com.tellaro.buddhas.widget.PagerTabStrip;
import com.tellaro.buddhas.widget.ScrollableLayout;
import com.tellaro.buddhas.widget.WrapGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that one switch in onClick handles every clickable view
 * registered in onCreate.
 */
public class HomeMemberPage extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes for launched pages: a REQUEST_LOGIN return reloads the profile only when it is
     * RESULT_OK and carries data, while a REQUEST_REFRESH return reloads on any RESULT_OK.
     */
    private final static int REQUEST_LOGIN = 1;
    private final static int REQUEST_REFRESH = 2;
    /**
     * View references, each bound once by id in onCreate and then read by onHomeResult and the
     * click handlers.
     */
    TextView                appTitle = null;
    ScrollableLayout        scrollableLayout = null;
    HeadPortraitView        headPortraitView = null;
    ImageView               authImage = null;
    FrameLayout             gradeFrame = null;
    ImageView               gradeImage = null;
    TextView                gradeText = null;
    TextView                userName = null;
    TextView                guanchanNum = null;
    TextView                userIdiograph = null;
    TextView                msgText = null;
    TextView                followText = null;
    LinearLayout            itemLayout = null;
    LinearLayout            fuLayout = null;
    TextView                fuText = null;
    TextView                fuLuckText = null;
    LinearLayout            huiLayout = null;
    TextView                huiText = null;
    LinearLayout            yuyueLayout = null;
    TextView                yuyueText = null;
    LinearLayout            intimityLayout = null;
    TextView                allIntimityText = null;
    TextView                intimityNullText = null;
    WrapGridView            intimityGridview = null;
    LinearLayout            followLayout = null;
    TextView                allFollowText = null;
    TextView                followTitleText = null;
    TextView                followNullText = null;
    WrapGridView            followGridview = null;
    TextView                dynamicText = null;
    FrameLayout             releaseFrame = null;
    TextView                releaseText = null;
    FrameLayout             partakeFrame = null;
    TextView                partakeText = null;
    ViewPager               memuViewPager = null;
    ImageView               loadImage = null;
    LinearLayout            networkLayout = null;
    TextView                networkBttn = null;
    /**
     * Modal dialog shown while a follow or live-room request is pending; the profile load itself
     * uses the loadImage animation instead.
     */
    LoadingDialog           loadDialog = null;

    /**
     * Created on the first successful load only, so later reloads keep the same pager and
     * fragments.
     */
    MenuAdapter             menuAdapter = null;
    /**
     * Two tabs built in onCreate: index 0 holds released dynamics and index 1 partaken ones. These
     * indexes match the pager positions and the indexes used by setMenuSelected.
     */
    List<TabMenu>           menulist = null;
    /**
     * Both lists are replaced by new lists at the start of every onHomeResult, so they hold only
     * the latest reply's entries.
     */
    List<IntimityData>      intimitylist = null;
    List<FollowData>        followlist = null;
    App                     appDefault = null;
    /**
     * Extra passed unchanged to the pages opened from here, and mapped to the live player's mode
     * in onPlayerResult.
     */
    int                     startType = 0;
    /**
     * Id of the profile shown. It is first read from the intent and then overwritten by the
     * ancthorid value of each successful reply, so later requests and owner checks use the
     * server's value.
     */
    int                     serverUserId = 0;
    String                  nickname = "";
    /**
     * Follow flag from the reply, where 1 means followed. It is sent as the flag of the follow
     * request and flipped when that request succeeds.
     */
    int                     attention = 0;
    /**
     * Web page addresses from the last successful reply. They are empty until then, so the
     * matching clicks open WebViewPage with an empty url.
     */
    String                  fuzhi_url = "";
    String                  huizhi_url = "";
    String                  yuyuezhi_url = "";
    String                  choujiang_url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_member_page);
        RegHelper.setStatuBarPage(this, findViewById(R.id.statusBarView));
        appDefault = (App)getApplication();
        loadDialog = new LoadingDialog(this);
        // A missing serverUserId extra gives 0, and that 0 is still sent to the server as
        // ancthorid.
        serverUserId = getIntent().getExtras().getInt("serverUserId", 0);
        startType = getIntent().getIntExtra("startType", 0);
        ImageView appBack = (ImageView) findViewById(R.id.appBack);
        appTitle = (TextView) findViewById(R.id.appTitle);
        appTitle.setText("个人主页");
        scrollableLayout = (ScrollableLayout)findViewById(R.id.scrollableLayout);
        headPortraitView = (HeadPortraitView)findViewById(R.id.headPortraitView);
        authImage = (ImageView) findViewById(R.id.authImage);
        gradeFrame = (FrameLayout)findViewById(R.id.gradeFrame);
        gradeImage = (ImageView) findViewById(R.id.gradeImage);
        gradeText = (TextView)findViewById(R.id.gradeText);
        userName = (TextView)findViewById(R.id.userName);
        guanchanNum = (TextView)findViewById(R.id.guanchanNum);
        userIdiograph = (TextView)findViewById(R.id.userIdiograph);
        msgText = (TextView)findViewById(R.id.msgText);
        followText = (TextView)findViewById(R.id.followText);
        itemLayout = (LinearLayout) findViewById(R.id.itemLayout);
        fuLayout = (LinearLayout) findViewById(R.id.fuLayout);
        fuText = (TextView)findViewById(R.id.fuText);
        fuLuckText = (TextView)findViewById(R.id.fuLuckText);
        huiLayout = (LinearLayout) findViewById(R.id.huiLayout);
        huiText = (TextView)findViewById(R.id.huiText);
        yuyueLayout = (LinearLayout) findViewById(R.id.yuyueLayout);
        yuyueText = (TextView)findViewById(R.id.yuyueText);
        intimityLayout = (LinearLayout) findViewById(R.id.intimityLayout);
        allIntimityText = (TextView)findViewById(R.id.allIntimityText);
        intimityNullText = (TextView)findViewById(R.id.intimityNullText);
        intimityGridview = (WrapGridView) findViewById(R.id.intimityGridview);
        followLayout = (LinearLayout) findViewById(R.id.followLayout);
        followTitleText = (TextView) findViewById(R.id.followTitleText);
        allFollowText = (TextView)findViewById(R.id.allFollowText);
        followNullText = (TextView)findViewById(R.id.followNullText);
        followGridview = (WrapGridView) findViewById(R.id.followGridview);
        dynamicText = (TextView)findViewById(R.id.dynamicText);
        releaseFrame = (FrameLayout)findViewById(R.id.releaseFrame);
        releaseText = (TextView)findViewById(R.id.releaseText);
        partakeFrame = (FrameLayout)findViewById(R.id.partakeFrame);
        partakeText = (TextView)findViewById(R.id.partakeText);
        memuViewPager = (ViewPager)findViewById(R.id.memuViewPager);
        loadImage = (ImageView) findViewById(R.id.loadImage);
        networkLayout = (LinearLayout)findViewById(R.id.networkLayout);
        networkBttn = (TextView)findViewById(R.id.networkBttn);
        // Sections that depend on the reply, or on whether the viewer owns the profile, stay
        // hidden until onHomeResult decides them.
        gradeFrame.setVisibility(View.GONE);
        msgText.setVisibility(View.GONE);
        followText.setVisibility(View.GONE);
        fuLuckText.setVisibility(View.GONE);
        intimityLayout.setVisibility(View.GONE);
        followLayout.setVisibility(View.GONE);
        releaseFrame.setVisibility(View.GONE);
        partakeFrame.setVisibility(View.GONE);
        memuViewPager.setVisibility(View.GONE);
        // Every view registered here is handled by the switch in onClick, so a new clickable view
        // needs both a registration here and a case there.
        appBack.setOnClickListener(this);
        msgText.setOnClickListener(this);
        followText.setOnClickListener(this);
        fuLayout.setOnClickListener(this);
        fuLuckText.setOnClickListener(this);
        huiLayout.setOnClickListener(this);
        yuyueLayout.setOnClickListener(this);
        allIntimityText.setOnClickListener(this);
        allFollowText.setOnClickListener(this);
        releaseFrame.setOnClickListener(this);
        partakeFrame.setOnClickListener(this);
        networkBttn.setOnClickListener(this);
        // 设置菜单
        menulist = new ArrayList<TabMenu>();
        // Both tab fragments get serverUserId as it stands now, before any reply can change the
        // field.
        DynamicReleaseView dynamicReleaseView = new DynamicReleaseView();
        dynamicReleaseView = DynamicReleaseView.newInstance(0, 0, serverUserId);
        menulist.add(new TabMenu(0, "发布的动态", 0, dynamicReleaseView));
        DynamicPartakeView dynamicPartakeView = new DynamicPartakeView();
        dynamicPartakeView = DynamicPartakeView.newInstance(0, 0, serverUserId);
        menulist.add(new TabMenu(1, "参与的动态", 0, dynamicPartakeView));
        // Keeps the tab highlight and the header's scroll target in step with the page shown,
        // whether the page changed by a swipe or by a tab click.
        memuViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}
            @Override
            public void onPageSelected(int index) {
                setMenuSelected(index);
                scrollableLayout.getHelper().setCurrentScrollableContainer(menulist.get(index).scrollFragment);
            }
            @Override
            public void onPageScrollStateChanged(int arg0) {}
        });
        // The pager has no adapter yet, so this only sets the first tab highlight; onHomeResult
        // repeats both calls once the adapter exists.
        memuViewPager.setCurrentItem(0);
        setMenuSelected(0);
        // 初始化数据
        getHomeMemberData();
    }

    /**
     * Marks one tab frame as selected. For index 1, releaseFrame is cleared and partakeFrame is
     * set; any index other than 0 or 1 clears both.
     */
    private void setMenuSelected(int index) {
        releaseFrame.setSelected(index == 0);
        partakeFrame.setSelected(index == 1);
    }

    /**
     * Reports RESULT_OK with a child flag of true to the caller. It must run before finish so the
     * result reaches the calling page.
     */
    private void setPageClose() {
        Intent intent = new Intent();
        intent.putExtra("child", true);
        setResult(Activity.RESULT_OK, intent);
    }

    @Override
    public void onClick(View view) {
        // Views not listed here fall through the switch with no action.
        switch (view.getId()) {
            case R.id.appBack:
                setPageClose();
                finish();
                break;
            case R.id.msgText:
                // With nobody logged in, the message page is not opened and the login page starts
                // instead; a successful return from login reloads this profile.
                if (appDefault.getUserData() == null) {
                    startActivityForResult(new Intent(this, LoginPage.class), REQUEST_LOGIN);
                    return;
                }
                Intent intent_message = new Intent(this, MessageContext.class);
                intent_message.putExtra("serverUserId", serverUserId);
                intent_message.putExtra("nickname", nickname);
                startActivity(intent_message);
                break;
            case R.id.followText:
                // Sends the current flag, so a followed profile sends 1 and an unfollowed one
                // sends 0. onFollowBtnResult then flips the field.
                setFollowState(attention);
                break;
            case R.id.fuLayout:
                // All four web entries share one builder and differ only in the title and the URL
                // saved from the last reply.
                comeToWebPage("福值说明", fuzhi_url, false, 0, 0);
                break;
            case R.id.fuLuckText:
                comeToWebPage("抽奖", choujiang_url, false, 0, 0);
                break;
            case R.id.huiLayout:
                comeToWebPage("慧值说明", huizhi_url, false,0, 0);
                break;
            case R.id.yuyueLayout:
                comeToWebPage("愉悦值说明", yuyuezhi_url, false,0, 0);
                break;
            case R.id.releaseFrame:
                // Tab clicks only move the pager; the page change listener then updates the
                // highlight and the scroll target.
                memuViewPager.setCurrentItem(0);
                break;
            case R.id.partakeFrame:
                memuViewPager.setCurrentItem(1);
                break;
            case R.id.allIntimityText:
                // Opens the full list for this id. Coming back with RESULT_OK triggers a reload
                // through REQUEST_REFRESH.
                Intent intent_intimity_alone = new Intent(this, IntimityAnchorMemberPage.class);
                intent_intimity_alone.putExtra("serverUserId", serverUserId);
                intent_intimity_alone.putExtra("intimityType", 1);
                intent_intimity_alone.putExtra("startType", startType);
                startActivityForResult(intent_intimity_alone, REQUEST_REFRESH);
                break;
            case R.id.allFollowText:
                Intent intent_follow = new Intent(this, MyFollowPage.class);
                intent_follow.putExtra("serverUserId", serverUserId);
                intent_follow.putExtra("startType", startType);
                startActivityForResult(intent_follow, REQUEST_REFRESH);
                break;
            // Retry button inside networkLayout, which getHomeMemberData shows when there is no
            // network.
            case R.id.networkBttn:
                getHomeMemberData();
                break;
        }
    }

    //跳转到web页面
    private void comeToWebPage(String title,String url ,boolean isshare, int id, int banner_closed ){
        // Passes the title, url, share flag, id and banner flag as extras. Every caller here
        // passes false, 0 and 0 for the last three, and the page is started for a refresh result.
        Intent intent = new Intent(this, WebViewPage.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("isshare", isshare);
        intent.putExtra("banner_closed", banner_closed);
        startActivityForResult(intent, REQUEST_REFRESH);
    }

    private void getHomeMemberData() {
        // With no network, the retry layout is shown and no request is made; with a network, it is
        // hidden and the load goes on.
        networkLayout.setVisibility(RegHelper.isNetwork(this) ? View.GONE : View.VISIBLE);
        networkLayout.setBackgroundColor(getResources().getColor(R.color.font_base_white));
        if (!RegHelper.isNetwork(this)) {
            return;
        }
        // Spinner animation on loadImage for the whole request; onHomeResult clears it on both
        // success and failure.
        AnimationDrawable loadAnim = (AnimationDrawable)getResources().getDrawable(R.drawable.ic_loading);
        loadImage.setImageDrawable(loadAnim);
        loadImage.setVisibility(View.VISIBLE);
        loadAnim.start();
        JSONObject jsonObject = new JSONObject();
        // Login state is captured here and passed to onHomeResult, so the owner checks there use
        // the user who made the request even if login changes before the reply.
        final UserData userData = appDefault.getUserData();
        try {
            // A logged-out viewer is sent empty userid and token strings rather than leaving the
            // keys out.
            jsonObject.put("userid", userData == null ? "" : userData.getUserid());
            jsonObject.put("token", userData == null ? "" : userData.getToken());
            jsonObject.put("ancthorid", serverUserId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Both callbacks end in onHomeResult. On failure the data is null, which only affects the
        // message chosen if parsing fails.
        HttpRequest.getInstance().executePost(false, "/api.php?c=Homepage&a=userPersonHome", jsonObject, new OnHttpResultListener(){
            @Override
            public void onHttpSuccess(int resultCode, String message, String jsonData) {
                onHomeResult(resultCode, message, jsonData, userData);
            }
            @Override
            public void onHttpFail(int resultCode, String message) {
                onHomeResult(resultCode, message, null, userData);
            }
        });
    }

    /**
     * The defaults below are what the page shows when the reply is empty: result 0 with empty
     * jsonData skips parsing but still renders the page with zeros and empty text.
     */
    private void onHomeResult(int resultCode, String message, String jsonData, UserData userData) {
        loadImage.setImageDrawable(null);
        loadImage.setVisibility(View.GONE);
        int avatarLight = 0;
        int             grade = 0;
        int             gradeicon = 0;
        int             auth_type = 0;
        String          headUrl = "";
        String          guanchanNumber = "";
        String          userSign = "";
        int             fuValue = 0;
        int             huiValue = 0;
        int             yuyueValue = 0;
        intimitylist = new ArrayList<IntimityData>();
        followlist = new ArrayList<FollowData>();
        // Parsing runs only for result 0. Any exception, including one from a malformed list
        // entry, turns the result into -1, so nothing below is rendered from a half-read reply;
        // fields assigned before the failure keep their new values.
        if (resultCode == 0) {
            try {
                if (!TextUtils.isEmpty(jsonData)) {
                    JSONObject jsonObject = new JSONObject(jsonData);
                    // serverUserId, nickname, attention and the URLs are written straight into
                    // activity fields, while the other values go into locals used only for this
                    // render.
                    serverUserId = RegHelper.getJSONInt(jsonObject, "ancthorid");
                    nickname = RegHelper.getJSONString(jsonObject, "nickname");
                    headUrl = RegHelper.getJSONString(jsonObject, "picurl");
                    userSign = RegHelper.getJSONString(jsonObject, "idiograph");
                    RegHelper.getJSONInt(jsonObject, "usertype");
                    RegHelper.getJSONInt(jsonObject, "userlevel");
                    grade = RegHelper.getJSONInt(jsonObject, "grade");
                    gradeicon = RegHelper.getJSONInt(jsonObject, "gradeicon");
                    auth_type = RegHelper.getJSONInt(jsonObject, "auth_type");
                    guanchanNumber = RegHelper.getJSONString(jsonObject, "guanchan_number");
                    attention = RegHelper.getJSONInt(jsonObject, "attention");
                    fuValue = RegHelper.getJSONInt(jsonObject, "fuzhi");
                    fuzhi_url = RegHelper.getJSONString(jsonObject, "fuzhi_url");
                    huiValue = RegHelper.getJSONInt(jsonObject, "huizhi");
                    huizhi_url = RegHelper.getJSONString(jsonObject, "huizhi_url");
                    yuyueValue = RegHelper.getJSONInt(jsonObject, "yuyuezhi");
                    yuyuezhi_url = RegHelper.getJSONString(jsonObject, "yuyuezhi_url");
                    choujiang_url = RegHelper.getJSONString(jsonObject, "choujiang_url");
                    avatarLight = RegHelper.getJSONInt(jsonObject, "avatarLight");

                    // Each qinjinList entry becomes one IntimityData in reply order, and the grid
                    // later shows them in that same order.
                    JSONArray jsonIntimityArray = new JSONArray(RegHelper.getJSONArrayText(jsonObject, "qinjinList"));
                    for (int i = 0; i < jsonIntimityArray.length(); i++) {
                        JSONObject intimityObject = jsonIntimityArray.getJSONObject(i);
                        int intimity_id = RegHelper.getJSONInt(intimityObject, "id");
                        String intimity_nickname = RegHelper.getJSONString(intimityObject, "nickname");
                        int intimity_usertype = RegHelper.getJSONInt(intimityObject, "usertype");
                        int intimity_userlevel = RegHelper.getJSONInt(intimityObject, "userlevel");
                        int intimity_grade = RegHelper.getJSONInt(intimityObject, "grade");
                        int intimity_gradeicon = RegHelper.getJSONInt(intimityObject, "gradeicon");
                        String intimity_picurl = RegHelper.getJSONString(intimityObject, "picurl");
                        int intimity_value = RegHelper.getJSONInt(intimityObject, "amount");
                        String intimity_guanchan = RegHelper.getJSONString(intimityObject, "guanchan_number");
                        int intimity_liveid = RegHelper.getJSONInt(intimityObject, "liveid");
                        String intimity_groupid = RegHelper.getJSONString(intimityObject, "groupid");
                        String intimity_playurl = RegHelper.getJSONString(intimityObject, "play_url");
                        int intimity_screenmode = RegHelper.getJSONInt(intimityObject, "screen_mode");
                        int intimity_avatarLight = RegHelper.getJSONInt(intimityObject, "avatarLight");
                        intimitylist.add(new IntimityData(
                                intimity_id,
                                intimity_nickname,
                                intimity_usertype,
                                intimity_userlevel,
                                intimity_grade,
                                intimity_gradeicon,
                                intimity_picurl,
                                intimity_value,
                                intimity_guanchan,
                                intimity_liveid,
                                intimity_groupid,
                                intimity_playurl,
                                intimity_screenmode,
                                intimity_avatarLight));
                    }

                    // attentionList entries become FollowData the same way, with username and
                    // ispush read in addition.
                    JSONArray jsonFollowArray = new JSONArray(RegHelper.getJSONArrayText(jsonObject, "attentionList"));
                    for (int i = 0; i < jsonFollowArray.length(); i++) {
                        JSONObject followObject = jsonFollowArray.getJSONObject(i);
                        int follow_id = RegHelper.getJSONInt(followObject, "id");
                        String follow_username = RegHelper.getJSONString(followObject, "username");
                        String follow_nickname = RegHelper.getJSONString(followObject, "nickname");
                        int follow_usertype = RegHelper.getJSONInt(followObject, "usertype");
                        String follow_picurl = RegHelper.getJSONString(followObject, "picurl");
                        int follow_userlevel = RegHelper.getJSONInt(followObject, "userlevel");
                        int follow_grade = RegHelper.getJSONInt(followObject, "grade");
                        int follow_gradeicon = RegHelper.getJSONInt(followObject, "gradeicon");
                        int follow_ispush = RegHelper.getJSONInt(followObject, "ispush");
                        String follow_guanchan = RegHelper.getJSONString(followObject, "guanchan_number");
                        int follow_liveid = RegHelper.getJSONInt(followObject, "liveid");
                        String follow_groupid = RegHelper.getJSONString(followObject, "groupid");
                        String follow_playurl = RegHelper.getJSONString(followObject, "play_url");
                        int follow_screenmode = RegHelper.getJSONInt(followObject, "screen_mode");
                        int follow_avatarLight = RegHelper.getJSONInt(followObject, "avatarLight");
                        followlist.add(new FollowData(
                                follow_id,
                                follow_username,
                                follow_nickname,
                                follow_usertype,
                                follow_picurl,
                                follow_userlevel,
                                follow_grade,
                                follow_gradeicon,
                                follow_ispush,
                                follow_guanchan,
                                follow_liveid,
                                follow_groupid,
                                follow_playurl,
                                follow_screenmode,
                                follow_avatarLight));
                    }
                }
            } catch (Exception ex) {
                resultCode = -1;
                ex.printStackTrace();
                // The message depends on whether any data arrived: null jsonData gives the network
                // text, while data that is present but unparsable gives the JSON text.
                message = getResources().getString(jsonData == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        if (resultCode == 0) {
            // The owner test compares the logged-in id with serverUserId. For example, viewer 42
            // on profile 42 hides the message and follow buttons and shows fuLuckText, while a
            // logged-out viewer always gets the visitor layout.
            msgText.setVisibility(userData == null || userData.getUserid() != serverUserId ? View.VISIBLE : View.GONE);
            followText.setVisibility(userData == null || userData.getUserid() != serverUserId ? View.VISIBLE : View.GONE);
            fuLuckText.setVisibility(userData == null || userData.getUserid() != serverUserId ? View.GONE : View.VISIBLE);
            // The dynamic, release, partake and follow titles use the same owner test to choose
            // visitor or owner wording.
            dynamicText.setText(userData == null || userData.getUserid() != serverUserId ? "Ta的动态" : "我的动态");
            releaseText.setText(userData == null || userData.getUserid() != serverUserId ? "Ta发布的动态" : "我发布的动态");
            partakeText.setText(userData == null || userData.getUserid() != serverUserId ? "Ta参与的动态" : "我参与的动态");
            followTitleText.setText(userData == null || userData.getUserid() != serverUserId ? "Ta的关注" : "我的关注");

            // A grade of exactly 10000 hides itemLayout. Further down, it also hides the follow
            // section and makes the intimity section pass its first visibility test even for
            // visitors.
            itemLayout.setVisibility(grade == 10000 ? View.GONE : View.VISIBLE);
            headPortraitView.setBackdropShow(false);
            headPortraitView.setImageCover(avatarLight == 1);
            TCUtils.showCirclepicWithUrl(HomeMemberPage.this, headPortraitView.userImage, headUrl, R.drawable.head_photo_default);
            // The grade badge appears only when the icon lookup returns a resource id above 0. The
            // badge text is set only in that case, so a hidden badge keeps its earlier text.
            gradeFrame.setVisibility(RegHelper.getGradeRectangle212Icon(gradeicon) > 0 ? View.VISIBLE : View.GONE);
            if (RegHelper.getGradeRectangle212Icon(gradeicon) > 0) {
                gradeImage.setImageResource(RegHelper.getGradeRectangle212Icon(gradeicon));
                gradeText.setText(RegHelper.getGradeRectangle212Values(grade));
            }
            // The auth badge needs an icon for auth_type and a viewer whose usertype is not 11. A
            // logged-out viewer counts as usertype 0 and so sees the badge.
            authImage.setVisibility(RegHelper.getAuthTypeIcon(auth_type) > 0 && (userData != null ? userData.getUsertype() : 0) != 11 ? View.VISIBLE : View.GONE);
            if (RegHelper.getAuthTypeIcon(auth_type) > 0 && (userData != null ? userData.getUsertype() : 0) != 11) {
                authImage.setImageResource(RegHelper.getAuthTypeIcon(auth_type));
            }
            userName.setText(nickname);
            guanchanNum.setText("观禅号：" + guanchanNumber);
            userIdiograph.setText(TextUtils.isEmpty(userSign) ? "暂无签名~" : userSign);
            followText.setText(attention == 1 ? "已关注" : "关注");
            fuText.setText("" + fuValue);
            huiText.setText("" + huiValue);
            yuyueText.setText("" + yuyueValue);
            // First pass: the section is shown for the owner or for grade 10000. For the owner,
            // the next block overrides this by list size, so an owner with no entries sees
            // nothing; a visitor on a grade 10000 profile keeps the first-pass value and gets no
            // new adapter.
            intimityLayout.setVisibility(userData != null && userData.getUserid() == serverUserId || grade == 10000 ? View.VISIBLE : View.GONE);
            if (userData != null && userData.getUserid() == serverUserId) {
                intimityLayout.setVisibility(intimitylist.size() > 0 ? View.VISIBLE : View.GONE);
                if (intimitylist.size() > 0) {
                    IntimityAdapter mAdapter = new IntimityAdapter(LayoutInflater.from(this), intimitylist);
                    intimityGridview.setAdapter(mAdapter);
                }
            }
            // The follow grid needs at least one entry and a grade other than 10000, and a fresh
            // adapter is built on each load.
            followLayout.setVisibility(followlist.size() > 0 && grade != 10000 ? View.VISIBLE : View.GONE);
            if (followlist.size() > 0 && grade != 10000) {
                FollowAdapter mAdapter = new FollowAdapter(LayoutInflater.from(this), followlist);
                followGridview.setAdapter(mAdapter);
            }
            releaseFrame.setVisibility(View.VISIBLE);
            partakeFrame.setVisibility(View.VISIBLE);
            memuViewPager.setVisibility(View.VISIBLE);
            // Pager setup happens only once. The offscreen limit equals the tab count of 2, so
            // both fragments stay alive while switching tabs.
            if (menuAdapter == null) {
                memuViewPager.setOffscreenPageLimit(menulist.size());
                menuAdapter = new MenuAdapter(getSupportFragmentManager(), menulist);
                memuViewPager.setAdapter(menuAdapter);
                // Points the header scroll target at the first tab before the pager shows it;
                // instantiateItem may later replace it with a restored fragment.
                if (menulist.size() > 0) {
                    scrollableLayout.getHelper().setCurrentScrollableContainer(menulist.get(0).scrollFragment);
                }
                memuViewPager.setCurrentItem(0);
                setMenuSelected(0);
            }
        } else {
            // Result 2 clears the stored user data and asks for login, and a successful login
            // return reloads the page. Every failure, including this one, shows the message.
            if (resultCode == 2) {
                appDefault.setUserData(null);
                startActivityForResult(new Intent(this, LoginPage.class), REQUEST_LOGIN);
            }
            doToast(message);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Notifies the application with these two keys whenever this page is destroyed, by any
        // route and not only through the back paths.
        appDefault.changedFragemtData("FragmentFirst", "MessageChanged");
    }

    /**
     * Sends the current follow flag for serverUserId, with the viewer's id as a string. The dialog
     * stays up until onFollowBtnResult dismisses it.
     */
    public void setFollowState(final int attention) {
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.show();
        JSONObject jsonObject = new JSONObject();
        UserData userData = appDefault.getUserData();
        try {
            jsonObject.put("userid", userData == null ? "" : String.valueOf(userData.getUserid()));
            jsonObject.put("token", userData == null ? "" : userData.getToken());
            jsonObject.put("anchorid", serverUserId);
            jsonObject.put("flag", attention);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The flag sent is passed on to the result handler, so the flip uses the value at request
        // time even if the field changes in the meantime.
        HttpRequest.getInstance().executePost(false, "/api.php?c=My&a=attention", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String message, String jsonData) {
                onFollowBtnResult(resultCode, message, jsonData, appDefault, attention);
            }
            @Override
            public void onHttpFail(int resultCode, String message) {
                onFollowBtnResult(resultCode, message, null, appDefault, attention);
            }
        });
    }

    /**
     * On success, the new state is the opposite of the flag that was sent: sending 0 gives 1 and
     * the followed label. The App copy is then updated with that same value.
     */
    public void onFollowBtnResult(int resultCode, String message, String jsonData, App appDefault, int attention) {
        loadDialog.dismiss();
        if (resultCode == 0) {
            doToast(message);
            this.attention = attention == 0 ? 1 : 0;
            followText.setText(this.attention == 1 ? "已关注" : "关注");
            appDefault.updateFollowData(serverUserId, this.attention);
        } else {
            doToast(message);
            // Result 2 clears the stored user and opens login with a plain start, so returning
            // from it does not trigger a reload here.
            if (resultCode == 2) {
                appDefault.setUserData(null);
                startActivity(new Intent(this, LoginPage.class));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful login return with no result data does nothing, but it still returns before
        // the refresh check.
        if (requestCode == REQUEST_LOGIN && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // 登录状态
                getHomeMemberData();
            }
            return;
        }
        // 刷新状态
        if (requestCode == REQUEST_REFRESH && resultCode == Activity.RESULT_OK) {
            getHomeMemberData();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press event closes the page, with the same result as the back arrow;
        // repeated events go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            setPageClose();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Serves the tab fragments and titles from the shared TabMenu list; the PagerTabStrip
     * interface hands out the whole TabMenu for each position.
     */
    private class MenuAdapter extends FragmentPagerAdapter implements PagerTabStrip.IconTabProvider {
        private List<TabMenu> menulist;
        public MenuAdapter(FragmentManager fm, List<TabMenu> menulist) {
            super(fm);
            this.menulist = menulist;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return menulist.get(position).menuTitle;
        }
        @Override
        public TabMenu getIconTab(int position) {
            return menulist.get(position);
        }
        @Override
        public Fragment getItem(int position) {
            // getItem is only used for positions with no restored fragment, and it returns the
            // instance built in onCreate.
            return menulist.get(position).scrollFragment;
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After the activity is recreated the pager re-attaches the fragment it restored and
            // does not call getItem; the tab then holds that one, and the shown tab's list is the
            // one the header scrolls against.
            menulist.get(position).scrollFragment = (ScrollAbleFragment) super.instantiateItem(container, position);
            if (position == memuViewPager.getCurrentItem()) {
                scrollableLayout.getHelper().setCurrentScrollableContainer(menulist.get(position).scrollFragment);
            }
            return menulist.get(position).scrollFragment;
        }
        @Override
        public int getCount() {
            return menulist.size();
        }
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged,
            // so pages are torn down and instantiated again.
            return POSITION_NONE;
        }
    }

    /**
     * Grid adapter for followed users. getItem and getItemId return placeholders, so the click
     * handling is set on each row view instead.
     */
    private class FollowAdapter extends BaseAdapter {
        LayoutInflater      inflater;
        List<FollowData>    followlist;
        public FollowAdapter(LayoutInflater inflater, List<FollowData> followlist) {
            this.inflater = inflater;
            this.followlist = followlist;
        }
        public void updateGroupData(List<FollowData> followlist) {
            this.followlist = followlist;
            this.notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return followlist.size();
        }
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are reused: a new row is inflated and its holder tagged only when
            // convertView is null; otherwise the holder is read back from the tag.
            ViewHolder vh;
            View view = convertView;
            if (view == null) {
                vh = new ViewHolder();
                view = inflater.inflate(R.layout.item_home_anchor_follow, null);
                vh.headPortraitView = (HeadPortraitView) view.findViewById(R.id.headPortraitView);
                vh.nameText = (TextView) view.findViewById(R.id.nameText);
                vh.gradeFrame = (FrameLayout) view.findViewById(R.id.gradeFrame);
                vh.gradeImage = (ImageView) view.findViewById(R.id.gradeImage);
                vh.gradeText = (TextView) view.findViewById(R.id.gradeText);
                view.setTag(vh);
            } else {
                vh = (ViewHolder) view.getTag();
            }
            final FollowData data = followlist.get(position);
            // Every field is rebound on each call, because a reused row still shows the previous
            // user's values.
            vh.headPortraitView.setBackdropShow(false);
            vh.headPortraitView.setImageCover(data.avatarLight == 1);
            TCUtils.showCirclepicWithUrl(HomeMemberPage.this, vh.headPortraitView.userImage, data.picurl, R.drawable.head_photo_default);
            vh.headPortraitView.setLiveShow(data.liveid > 0);
            vh.nameText.setText(data.nickname);
            vh.gradeFrame.setVisibility(RegHelper.getGradeRectangle212Icon(data.gradeicon) > 0 ? View.VISIBLE : View.GONE);
            if (RegHelper.getGradeRectangle212Icon(data.gradeicon) > 0) {
                vh.gradeImage.setImageResource(RegHelper.getGradeRectangle212Icon(data.gradeicon));
                vh.gradeText.setText(RegHelper.getGradeRectangle212Values(data.grade));
            }
            // The listener is replaced on every bind so that it captures this position's data
            // rather than a recycled row's.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Click order: a user who is live goes straight to the live room, the entry
                    // for the profile already shown does nothing, and any other entry opens the
                    // anchor page for usertype 11 or this member page otherwise.
                    if (data.liveid > 0) {
                        getLiveData(data.liveid);
                        return;
                    }
                    if (data.id == serverUserId) {
                        return;
                    }
                    Intent intent = new Intent(HomeMemberPage.this, data.usertype == 11 ? HomeAnchorPage.class : HomeMemberPage.class);
                    intent.putExtra("serverUserId", data.id);
                    intent.putExtra("startType", startType);
                    startActivityForResult(intent, REQUEST_REFRESH);
                }
            });
            return view;
        }

        private class ViewHolder {
            HeadPortraitView        headPortraitView;
            TextView                nameText;
            FrameLayout             gradeFrame;
            ImageView               gradeImage;
            TextView                gradeText;
        }
    }

    /**
     * Uses the same reuse and rebind scheme as FollowAdapter for the intimity grid, showing the
     * picture, live tag, name and amount.
     */
    private class IntimityAdapter extends BaseAdapter {
        LayoutInflater      inflater;
        List<IntimityData>  intimitylist;
        public IntimityAdapter(LayoutInflater inflater, List<IntimityData> intimitylist) {
            this.inflater = inflater;
            this.intimitylist = intimitylist;
        }
        public void updateGroupData(List<IntimityData> intimitylist) {
            this.intimitylist = intimitylist;
            this.notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return intimitylist.size();
        }
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            View view = convertView;
            if (view == null) {
                vh = new ViewHolder();
                view = inflater.inflate(R.layout.item_home_member_intimity, null);
                vh.pictureImage = (ImageView) view.findViewById(R.id.pictureImage);
                vh.liveText = (TextView) view.findViewById(R.id.liveText);
                vh.nameText = (TextView) view.findViewById(R.id.nameText);
                vh.qinjinText = (TextView) view.findViewById(R.id.qinjinText);
                view.setTag(vh);
            } else {
                vh = (ViewHolder) view.getTag();
            }
            final IntimityData data = intimitylist.get(position);
            // Loads the picture with rounded corners of radius 10 on all corners, falling back to
            // the audio placeholder image.
            TCUtils.showTopCirclepicWithUrl(HomeMemberPage.this, vh.pictureImage, data.picurl, R.drawable.image_default_audio, 10, GlideRoundTransformation.CornerType.ALL);
            vh.liveText.setVisibility(data.liveid > 0 ? View.VISIBLE : View.GONE);
            vh.nameText.setText(data.nickname);
            vh.qinjinText.setText("亲近值：" + data.amount);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same click order as the follow grid, except that entries that are not live
                    // always open HomeAnchorPage.
                    if (data.liveid > 0) {
                        getLiveData(data.liveid);
                        return;
                    }
                    if (data.id == serverUserId) {
                        return;
                    }
                    Intent intent = new Intent(HomeMemberPage.this,  HomeAnchorPage.class);
                    intent.putExtra("serverUserId", data.id);
                    intent.putExtra("startType", startType);
                    startActivityForResult(intent, REQUEST_REFRESH);
                }
            });
            return view;
        }

        private class ViewHolder {
            ImageView               pictureImage;
            TextView                liveText;
            TextView                nameText;
            TextView                qinjinText;
        }
    }

    /**********************************
     * 进入直播间
     ***********************************/
    public void getLiveData(final int VChatRoomID) {
        // Looks up the live room by id, sending only the viewer id and liveid with no token. With
        // no network, the request is skipped and a toast is shown.
        if (!RegHelper.isNetwork(this)) {
            doToast(R.string.no_network);
            return;
        }
        loadDialog.setLoadingMsg("加载中...");
        loadDialog.show();
        UserData userData = appDefault.getUserData();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userid", userData == null ? "" : userData.getUserid());
            jsonObject.put("liveid", VChatRoomID);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Both callbacks end in onPlayerResult with the room id; null data marks the failure path.
        HttpRequest.getInstance().executePost(false, "/api.php?c=LiveTwo&a=initInfo", jsonObject, new OnHttpResultListener() {
            @Override
            public void onHttpSuccess(int resultCode, String message, String jsonData) {
                onPlayerResult(resultCode, message, jsonData, VChatRoomID);
            }

            @Override
            public void onHttpFail(int resultCode, String message) {
                onPlayerResult(resultCode, message, null, VChatRoomID);
            }
        });
    }

    /**
     * Dismisses the dialog first, then reads the group, play URL, cover and screen mode from the
     * reply. Parse errors become -1 with the same message choice as in onHomeResult.
     */
    private void onPlayerResult(int resultCode, String message, String jsonData, int liveid) {
        loadDialog.dismiss();
        int screenMode = 0;
        String groupid = "";
        String playUrl = "";
        String picurl = "";
        if (resultCode == 0) {
            try {
                if (!TextUtils.isEmpty(jsonData)) {
                    JSONObject jsonObject = new JSONObject(jsonData);
                    RegHelper.getJSONInt(jsonObject, "play_status");
                    groupid = RegHelper.getJSONString(jsonObject, "groupid");
                    playUrl = RegHelper.getJSONString(jsonObject, "play_url");
                    picurl = RegHelper.getJSONString(jsonObject, "picurl");
                    screenMode = RegHelper.getJSONInt(jsonObject, "screen_mode");
                }
            } catch (Exception ex) {
                resultCode = -1;
                ex.printStackTrace();
                message = getResources().getString(jsonData == null ? R.string.network_exception : R.string.json_exception);
            }
        }
        if (resultCode == 0) {
            // Even after a successful lookup, this stops with a login prompt when App reports no
            // login.
            if (!App.isAppLogin()) {
                ToastUtils.showShort(R.string.app_login_account);
                return;
            }
            // The player mode comes from startType: 5 gives 2 and any other value gives 1. The
            // player is started for a refresh result.
            startLivePlayerActivityForResult(liveid, picurl, groupid, playUrl, screenMode, startType == 5 ? 2 : 1, REQUEST_REFRESH);
        } else {
            doToast(message);
        }
    }
}
