/*
 * Opens the pages from S to Z and four live-streaming activities under Robolectric, each described
 * by a Page record holding its class, its intent extras and one view id its layout must contain.
 * pages() lists them, and open launches one, keeps the activity so it can be finished later, and
 * returns a failure text or null. everyPageShowsItsLayout grants permissions, logs in, opens every
 * page and asserts on the gathered failures. Two tests drive WebViewYouZanPage, one through its
 * browser's back history and one through the shop cookie set at login. The last test builds custom
 * widgets directly on a SecurityPage activity.
 */
package com.tellaro.buddhas.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import com.tellaro.buddhas.Jobs;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.tencent.LivePlayerActivity;
import com.tellaro.buddhas.tencent.LivePublishActivity;
import com.tellaro.buddhas.tencent.LiveReplayActivity;
import com.tellaro.buddhas.tencent.LivesEquipmentActivity;
import com.tellaro.buddhas.tools.ASDownBean;
import com.tellaro.buddhas.widget.DesktopLayout;
import com.tellaro.buddhas.widget.FreshLayout;
import com.tellaro.buddhas.widget.HTMLWebView;
import com.tellaro.buddhas.widget.HeadPortraitView;
import com.tellaro.stubserver.StubServer;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Screens S to Z and the live-streaming activities: each opens as its callers open it (their extras), with the
 * stand-in server running and the seeded user logged in, and shows its layout (a view it looks up is there).
 * Every failure is collected, so one run names them all. Then the widgets that inflate layouts of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesStoZTest {
    /**
     * Holds a new server for each test, and the store tests below build their URLs from
     * getBaseUrl().
     */
    StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** One screen: the activity, the intent its caller builds, a view its layout must hold. */
    static final class Page {
        final Class<? extends Activity> cls;
        /**
         * Each Page owns its own empty intent. open sets the target class on it, so put only adds
         * extras.
         */
        final Intent intent = new Intent();
        /**
         * The id of a view that must be found in the page once it is shown.
         */
        final int view;

        Page(Class<? extends Activity> cls, int view) {
            this.cls = cls;
            this.view = view;
        }

        /**
         * Chooses the extra's type from the value's runtime class and returns this, so calls can
         * be chained.
         */
        Page put(String key, Object value) {
            // Integer becomes an int extra and Boolean a boolean extra. Anything else, including
            // null, is cast to String, so a Long would throw ClassCastException while pages() is
            // being built.
            if (value instanceof Integer) intent.putExtra(key, (Integer) value);
            else if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
            else intent.putExtra(key, (String) value);
            return this;
        }
    }

    /**
     * Builds fresh Page objects on each call, so no intent is shared between runs. The pages open
     * in list order, and failures are reported in that order.
     */
    static List<Page> pages() {
        List<Page> p = new ArrayList<>();
        p.add(new Page(ScriptureArticlePage.class, R.id.contentText).put("jingwen_id", 1));
        p.add(new Page(SearchFollowPage.class, R.id.searchText).put("serverUserId", 1).put("startType", 0));
        p.add(new Page(SearchResourcesPage.class, R.id.searchText));
        p.add(new Page(SecurityPage.class, R.id.modifyPwdFrame));
        p.add(new Page(SelectAuthenticationType.class, R.id.monkBttn));
        p.add(new Page(SettingPage.class, R.id.modifyPwdFrame));
        p.add(new Page(SetuoBriefPage.class, R.id.briefEdit));
        p.add(new Page(SetupAutographPage.class, R.id.autographLength).put("Max_Length", 38).put("title", "人生格言编辑")
                .put("erro_message", "请输入人生格言").put("content", "").put("prompt", "写一句自己信奉的禅语..."));
        // The famai extra is a JSON array held in a String, as the String branch of put requires.
        p.add(new Page(SetupFamaiPage.class, R.id.gridView).put("famai", "[{\"id\":1,\"title\":\"禅宗\",\"selected\":1}]").put("inheritType", 1));
        p.add(new Page(SetupNicknamePage.class, R.id.nickEdit));
        p.add(new Page(ShareVideoPage.class, R.id.flashImage));
        // video_duration goes in as an int extra, while the paths go in as String extras.
        p.add(new Page(ShareVideoPreviewPage.class, R.id.tcVideoView).put("video_duration", 5000)
                .put("video_url", "/sdcard/v.mp4").put("video_cover_url", "/sdcard/v.jpg"));
        p.add(new Page(SimpleVideoPage.class, R.id.videoplayerStandard).put("video_url", "").put("video_cover_url", ""));
        p.add(new Page(SpecialBannerPage.class, R.id.scrollView).put("bannerid", "1").put("isshare", 0));
        p.add(new Page(SpecialClassifyPage.class, R.id.scrollableLayout).put("title", "专题").put("cateid", 1));
        p.add(new Page(SpecialOneDetailsPage.class, R.id.scrollView).put("zhuanti_id", 1).put("id", 1));
        p.add(new Page(SpecialOnePage.class, R.id.scrollView).put("title", "专题").put("zhuanti_id", 1));
        p.add(new Page(SpecialSearchPage.class, R.id.wordsEdit));
        p.add(new Page(SpecialTwoDetailsPage.class, R.id.scrollView).put("zhuanti_id", 0).put("id", 1));
        p.add(new Page(SpecialTwoPage.class, R.id.contentTitleText).put("title", "专题").put("content", "").put("zhuanti_id", 1));
        p.add(new Page(SupportAlreadyBackPage.class, R.id.appTitle));
        p.add(new Page(SupportInputDataPage.class, R.id.nameEdit).put("temple_id", 1).put("size_id", 1).put("isBackSupport", false));
        p.add(new Page(SupportManagePage.class, R.id.vToReceive));
        p.add(new Page(SupportMyselftDetailsPage.class, R.id.nameText).put("support_id", 1));
        p.add(new Page(SupportMyselftPage.class, R.id.notFrame));
        p.add(new Page(SupportSamboPage.class, R.id.appTitle).put("temple_id", 1).put("comeType", 1));
        p.add(new Page(SupportSamboRecordPage.class, R.id.appTitle).put("temple_id", 1));
        p.add(new Page(SupportTempleListPage.class, R.id.commitText).put("size_id", 1));
        p.add(new Page(SupportTemplePage.class, R.id.nameEdit).put("temple_id", 1));
        p.add(new Page(SupportTempleRecordPage.class, R.id.appTitle).put("temple_id", 1));
        // complete is a Boolean, so it becomes a boolean extra next to the int extras.
        p.add(new Page(SupportToBackDetailPage.class, R.id.txtUserName).put("id", 1).put("is_huixiang", 1).put("complete", true));
        p.add(new Page(SupportToBackPage.class, R.id.menuTabstrip));
        p.add(new Page(SupportToReceivePage.class, R.id.menuTabstrip));
        p.add(new Page(SystemData.class, R.id.messImg).put("mid", 1));
        p.add(new Page(TempleApplyDetailPage.class, R.id.appTitle).put("faxian_dynamic_id", 1).put("apply_num", 1));
        p.add(new Page(TempleApplyManagePage.class, R.id.appTitle).put("templeid", 1).put("ancthorid", 1));
        p.add(new Page(TempleEditInfoPage.class, R.id.appTitle));
        p.add(new Page(TempleEidtMasterPage.class, R.id.contentEdit));
        p.add(new Page(TempleIncomeDetailPage.class, R.id.appTitle).put("daydate", "2026-12-01"));
        p.add(new Page(TempleIntroducePage.class, R.id.templeEdit).put("introduce", ""));
        p.add(new Page(TempleListPage.class, R.id.locationLayout));
        p.add(new Page(TempleManagePage.class, R.id.flTempleInfo));
        p.add(new Page(TemplePictureEidtPage.class, R.id.etPicTitle));
        p.add(new Page(TemplePicturePage.class, R.id.appTitle).put("templeid", 1));
        p.add(new Page(TempleSettlementPage.class, R.id.txtSettlePrice));
        p.add(new Page(TributeManagePage.class, R.id.menuTabstrip));
        p.add(new Page(TributePage.class, R.id.appTitle).put("typeid", 6).put("lifoid", 1));
        p.add(new Page(TributeParameterGoodsPage.class, R.id.appTitle));
        p.add(new Page(TributeParameterPage.class, R.id.mScrollView));
        p.add(new Page(UpasakaInformationPage.class, R.id.titleLayout).put("dynamic_userid", "1").put("gongyang_id", 1));
        p.add(new Page(UseInfoPage.class, R.id.headFrame));
        p.add(new Page(VenerateBuddhasPage.class, R.id.pagerview).put("type", 3));
        p.add(new Page(VideoRECBackPage.class, R.id.mVideoView).put("strContent", ""));
        p.add(new Page(VoucherCenterPage.class, R.id.menuFrame).put("fromtype", 10));
        p.add(new Page(VoucherPayment.class, R.id.moneyText).put("id", 1).put("amount", "60").put("price", "6").put("fromtype", 0));
        p.add(new Page(VoucherRecordPage.class, R.id.appTitle).put("fromtype", 0));
        p.add(new Page(VoucherVipPage.class, R.id.explainLayout).put("fromtype", 0));
        p.add(new Page(VoucherVipRecordsPage.class, R.id.appTitle));
        p.add(new Page(WavePlayActivity.class, R.id.headerImage).put("pic_url", "").put("audio_url", "").put("audio_text", "")
                .put("audio_time", "60").put("audio_content", "").put("dynamic_id", 1).put("audio_type", 1));
        p.add(new Page(WebViewPage.class, R.id.conatinerView).put("id", 1).put("title", "观禅").put("url", "http://127.0.0.1/")
                .put("isshare", 0).put("banner_closed", 0));
        p.add(new Page(WebViewYouZanPage.class, R.id.mSwipeRefreshLayout).put("title", "").put("url", "http://127.0.0.1/"));
        p.add(new Page(WithRecordPage.class, R.id.appTitle).put("venerate", 3));
        p.add(new Page(WithdrawalsPage.class, R.id.moneyEdit).put("fromtype", 1).put("venerate", 0));
        // LivePublishActivity opens without extras and only needs its video view to exist.
        p.add(new Page(LivePublishActivity.class, R.id.txcloudVideoView));
        p.add(new Page(LivePlayerActivity.class, R.id.viewFrame).put("pusher_id", 1).put("cover_pic", "")
                .put("group_id", "").put("play_url", "").put("screen_mode", 1));
        p.add(new Page(LiveReplayActivity.class, R.id.tcVideoView).put("pusher_id", 1).put("cover_pic", "")
                .put("group_id", "").put("file_id", "").put("play_url", "").put("screen_mode", 1));
        p.add(new Page(LivesEquipmentActivity.class, R.id.urlText).put("room_title", "直播").put("user_id", 1)
                .put("user_uid", 1).put("user_location", "").put("newlive", 0));
        return p;
    }

    /** Opens the page as Android does; returns null if it shows its layout, else what went wrong. */
    static String open(Page page, List<Activity> opened) {
        try {
            // Sets the component at open time, so the Page records stay free of Context.
            page.intent.setClassName(RuntimeEnvironment.getApplication(), page.cls.getName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(page.cls, page.intent);
            // The activity is recorded before setup, so a page that throws during setup is still
            // finished by the caller.
            opened.add(c.get());
            c.setup().visible();
            // Waits longer than the G to R check does before looking up the view.
            Jobs.idle(200);
            // The activity is not closed here. It stays open until the caller finishes every
            // opened activity after the loop.
            if (c.get().findViewById(page.view) == null) return "no view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(page.view);
            return null;
        } catch (Throwable t) {
            StringWriter w = new StringWriter();
            t.printStackTrace(new PrintWriter(w));
            // The trace is cut to its first 12 lines. The page name is added by the caller, not
            // here.
            String[] lines = w.toString().split("\n");
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < Math.min(lines.length, 12); i++) b.append(lines[i]).append('\n');
            return b.toString();
        }
    }

    @Test
    public void everyPageShowsItsLayout() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants these permissions on the shadow application before any page opens, so pages that
        // check them when starting see them already granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The whole run uses one login, made before the first page opens.
        Jobs.login();
        List<String> failures = new ArrayList<>();
        List<Activity> opened = new ArrayList<>();
        for (Page page : pages()) {
            String failure = open(page, opened);
            // A null result counts as a pass. Otherwise the class's simple name is prefixed, for
            // example "SystemData: no view messImg".
            if (failure != null) failures.add(page.cls.getSimpleName() + ": " + failure);
        }
        // Finishes every opened activity, including those whose setup threw, only after all pages
        // have run.
        for (Activity a : opened) a.finish();
        assertTrue(failures.size() + " pages failed:\n" + String.join("\n", failures), failures.isEmpty());
    }

    /** Back after following a link in the store browser goes back a page there; the store stays open. */
    @Test
    public void backInTheStoreBrowserGoesBackAPage() {
        // The page opens on the server's "/a" URL with an empty title.
        WebViewYouZanPage page = Jobs.open(WebViewYouZanPage.class, new Intent().putExtra("title", "").putExtra("url", server.getBaseUrl() + "/a"));
        WebView browser = page.findViewById(R.id.mYouzanBrowser);
        // Puts two entries into the shadow WebView's history, so that at "/b" there is an earlier
        // page to go back to.
        shadowOf(browser).pushEntryToHistory(server.getBaseUrl() + "/a");
        shadowOf(browser).pushEntryToHistory(server.getBaseUrl() + "/b");
        // Back is pressed once. The page must stay open and must call goBack on its browser
        // exactly one time.
        page.onBackPressed();
        assertFalse(page.isFinishing());
        assertEquals(1, shadowOf(browser).getGoBackInvocations());
    }

    /** Logging in while the store page is open signs its browser in to the shop and closes the loading dialog. */
    @Test
    public void loggingInFromTheStoreSignsTheStoreIn() {
        String url = server.getBaseUrl() + "/a";
        // The store page is opened before logging in, so the login happens while it is already
        // showing.
        WebViewYouZanPage page = Jobs.open(WebViewYouZanPage.class, new Intent().putExtra("title", "").putExtra("url", url));
        UserData user = Jobs.login();
        // Waits until a cookie exists for the page's URL, which is the sign that the page reacted
        // to the login.
        Jobs.until(() -> CookieManager.getInstance().getCookie(url) != null);
        // The cookie must be "open_cookie_" plus the user id, "=", then the token; a user 1 with
        // token abc gives "open_cookie_1=abc".
        assertEquals("open_cookie_" + user.getUserid() + "=" + user.getToken(), CookieManager.getInstance().getCookie(url));
        assertFalse(page.loadDialog.isShowing());
    }

    @Test
    public void widgetsInflateTheirOwnLayouts() {
        // A set-up SecurityPage serves only as the Context for the widgets built below.
        Activity a = Robolectric.buildActivity(SecurityPage.class).setup().get();
        assertNotNull(new HeadPortraitView(a).findViewById(R.id.userImage));
        // Each FreshLayout is a new instance and is checked for one of its two text views.
        assertNotNull(new FreshLayout(a).findViewById(R.id.headerText));
        assertNotNull(new FreshLayout(a).findViewById(R.id.footerText));
        assertNotNull(new HTMLWebView(a).getLayout().findViewById(R.id.main_content));
        // DesktopLayout is given an empty ASDownBean, and must still build its pause image.
        assertNotNull(new DesktopLayout(a, new ASDownBean()).findViewById(R.id.playerPauseImage));
    }
}
