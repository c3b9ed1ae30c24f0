/*
 * Opens each screen from G to R under Robolectric with the intent extras its callers would pass,
 * and checks that one view id from its layout is present. check drives every activity through
 * setup, visible, a Jobs.idle wait and the view lookup, then pause, stop and destroy. Any problem
 * goes into the shared failures list instead of being thrown, so assertNoFailures at the end of a
 * test reports every broken page in one message. A StubServer is started before each test and
 * stopped after it; some tests seed its store or read back the requests it received to check what
 * a page asked for.
 */
package com.tellaro.buddhas.pages;

import static com.tellaro.buddhas.pages.PagesAtoFTest.extras;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import com.tellaro.buddhas.Jobs;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tools.ASDownBean;
import com.tellaro.buddhas.utils.AppUtils;
import com.tellaro.stubserver.StubServer;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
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
 * Screens G to R open as their callers open them (with the extras those put) and show their layouts:
 * each page is created, shown, given the stand-in server's answers, and closed; every failure is
 * collected so that one run names them all.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesGtoRTest {
    /**
     * Holds a new server for each test, assigned in startServer and stopped in stopServer.
     */
    StubServer server;
    /**
     * Shared by every check call in one test. JUnit 4 builds a fresh test instance per test
     * method, so the list starts empty in each test.
     */
    final List<String> failures = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Runs before each test, so every page opened below finds the server already running.
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        // Stops the server after each test, whether the test passed or failed.
        server.stop();
    }

    /** Opens the page, checks that its layout holds the view with the id, then closes it; failures are collected. */
    Activity check(Class<? extends Activity> cls, int id, Intent intent) {
        // Stays null if building the activity throws, and the finally block uses that to skip
        // closing an activity that never existed.
        ActivityController<? extends Activity> c = null;
        try {
            // Points the intent at the class under test, so the extras built by extras(...) carry
            // no component of their own and still launch cls.
            intent.setClassName(RuntimeEnvironment.getApplication(), cls.getName());
            // In Robolectric, setup() runs create, start, post-create, resume and post-resume, and
            // visible() attaches the window so the views are laid out.
            c = Robolectric.buildActivity(cls, intent).setup().visible();
            // The view lookup comes only after Jobs.idle(60) returns, so it sees the page as that
            // wait leaves it.
            Jobs.idle(60);
            View v = c.get().findViewById(id);
            // A missing view is recorded rather than thrown. getResourceEntryName turns the int id
            // into its resource name, so the entry reads like "LoginPage: no view loginBttn".
            if (v == null) failures.add(cls.getSimpleName() + ": no view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
            // By the time the caller holds this activity, the finally block has already paused,
            // stopped and destroyed it.
            return c.get();
        } catch (Throwable t) {
            StringWriter w = new StringWriter();
            t.printStackTrace(new PrintWriter(w));
            // The printed trace is split into lines. Its first line is the throwable's toString
            // and the rest are the frames.
            String[] lines = w.toString().split("\n");
            StringBuilder b = new StringBuilder(cls.getSimpleName() + ": ");
            // Keeps at most 12 lines: a 40-line trace gives its message line plus 11 frames, and a
            // 5-line trace is kept whole.
            for (int k = 0; k < Math.min(lines.length, 12); k++) b.append(lines[k]).append('\n');
            failures.add(b.toString());
            // A null return means the page did not open; the view failure case above still returns
            // the activity.
            return null;
        } finally {
            if (c != null) {
                try {
                    // Closes even a page whose view was missing, so its lifecycle runs to the end
                    // before the next page opens.
                    c.pause().stop().destroy();
                } catch (Throwable t) {
                    // A failure while closing is tagged "on close", so it can be told apart from a
                    // failure while opening the same page.
                    failures.add(cls.getSimpleName() + " on close: " + t);
                }
            }
        }
    }

    void assertNoFailures() {
        // The message starts with the count, then gives one entry per line, for example "2 pages
        // failed:" followed by the two page reports.
        assertTrue(failures.size() + " pages failed:\n" + String.join("\n", failures), failures.isEmpty());
    }

    @Test
    public void pagesBeforeLoginShowTheirLayouts() {
        // No Jobs.login call comes before these four pages, unlike the user pages test.
        check(LoginPage.class, R.id.loginBttn, extras());
        check(RegisterPage.class, R.id.appBack, extras());
        check(PasswordResetPage.class, R.id.appTitle, extras());
        // PasswordResetNextPage gets the phone and code extras that the first reset step would
        // pass on.
        check(PasswordResetNextPage.class, R.id.appTitle, extras("phone", "13800000001", "code", "1234"));
        // The assertion runs only after all four checks, so one broken page does not hide the
        // others.
        assertNoFailures();
    }

    /** The love-value link of a row opens the explanation page the server gives for it. */
    @Test
    public void loveValueExplanationOfTheCharityHome() throws Exception {
        // Seeds the charity record with id 1 with an aixinzhi_url, which the test expects the page
        // to pass on when its link is clicked.
        server.getStore().find("charities", "id", 1).put("aixinzhi_url", "http://127.0.0.1/aixinzhi.html");
        // The page is opened with a null intent, so it starts without extras.
        GoodGoldHomePage page = Jobs.open(GoodGoldHomePage.class, null);
        android.widget.ListView list = page.findViewById(R.id.listView);
        // When a ListView has headers, its adapter counts them too, so a count above
        // getHeaderViewsCount() means at least one data row has arrived from the server.
        Jobs.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
        // The index getHeaderViewsCount() is the first data row; with one header it is position 1.
        // A null convertView makes the adapter build a fresh row, whose aixinMsgText is clicked.
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.aixinMsgText).performClick();
        // Jobs.started(page) gives the intent the click launched, and its "url" extra must be
        // exactly the URL seeded into the store.
        assertEquals("http://127.0.0.1/aixinzhi.html", Jobs.started(page).getStringExtra("url"));
    }

    @Test
    public void pagesOfTheUserShowTheirLayouts() {
        // Logs in first, because every page in this test is one that a logged-in user reaches.
        Jobs.login();
        // The same user id is passed as serverUserId, touid and uid to the pages below.
        int uid = 1;
        // charityid is an int here but a String for GoodGoldItemDetailPage. Intent getters of the
        // other type would return their default, so each page gets the type its caller puts.
        check(GoodGoldAixinPage.class, R.id.appTitle, extras("charityid", 1));
        check(GoodGoldApplyPage.class, R.id.appTitle, extras());
        check(GoodGoldHomePage.class, R.id.appTitle, extras());
        check(GoodGoldItemDetailPage.class, R.id.appTitle, extras("charityid", "1"));
        check(GoodGoldItemPage.class, R.id.appTitle, extras("charityid", 1));
        check(GoodGoldMyselfPage.class, R.id.appTitle, extras());
        check(GoodGoldTotalPage.class, R.id.appTitle, extras());
        check(HomeAnchorPage.class, R.id.appTitle, extras("serverUserId", uid, "startType", 3));
        check(HomeMemberPage.class, R.id.appTitle, extras("serverUserId", uid, "startType", 3));
        check(IWantQiYanPage.class, R.id.appTitle, extras("qiyan", "愿"));
        check(IWantSignPage.class, R.id.appTitle, extras("faxian_dynamic_id", 1, "temple_id", 1));
        check(IntimityAnchorMemberPage.class, R.id.appTitle, extras("serverUserId", uid, "intimityType", 1, "startType", 3));
        check(IntroduceTemplePage.class, R.id.appTitle, extras("temple_id", 1, "temple_title", "寺", "temple_content", "简介",
                "temple_cover", "", "temple_attention", 0));
        check(InvitationCodePage.class, R.id.appTitle, extras());
        check(InvitationPage.class, R.id.appTitle, extras());
        check(ListFigurePage.class, R.id.appTitle, extras("title", "人物", "cateid", 1));
        check(ListScripturePage.class, R.id.appTitle, extras("title", "经书", "cateid", 1));
        check(ListVideoPage.class, R.id.appTitle, extras("title", "视频", "cateid", 1));
        check(LogoutAccountPage.class, R.id.appTitle, extras());
        check(MBCommunionDetails.class, R.id.appTitle, extras("faxian_dynamic_id", 1, "statusId", 1, "templeType", 1));
        check(MasterInfoPage.class, R.id.appTitle, extras("anchorid", 1, "son_cateid", 1, "name", "法师"));
        check(MessageContext.class, R.id.appTitle, extras("serverUserId", uid, "nickname", "观禅0001"));
        check(MessageListPage.class, R.id.appTitle, extras());
        check(MessageReplyPage.class, R.id.appTitle, extras("touid", uid, "replyid", 0));
        check(ModifyPwdPage.class, R.id.appTitle, extras());
        check(MoreBuddhasCommunion.class, R.id.appTitle, extras());
        // The audio page is kept because it serves as the caller in the MusicPlayTo step below.
        Activity audio = check(ListAudioPage.class, R.id.appTitle, extras("cateid", 1, "title", "音频", "fileid", ""));
        // A one-song list with id "1" and a file URL on the local address is built for the music
        // player.
        ASDownBean song = new ASDownBean();
        song.file_id = "1";
        song.file_url = "http://127.0.0.1/1.mp3";
        // The song list is handed over as a mutable ArrayList copy of the singleton list. The id
        // "1" matches the song's file_id.
        AppUtils.MusicPlayTo(audio, new ArrayList<>(Collections.singletonList(song)), "1", 0, 1);
        // Reuses the intent that MusicPlayTo started from the audio page, so MusicPlayerPage opens
        // with exactly the extras that call put.
        check(MusicPlayerPage.class, R.id.titleLayout, Jobs.started(audio));
        check(MyAttentionPage.class, R.id.appTitle, extras());
        check(MyBespeakPage.class, R.id.appTitle, extras());
        check(MyEnshrinePage.class, R.id.appTitle, extras());
        check(MyFollowPage.class, R.id.appTitle, extras("serverUserId", uid, "startType", 3));
        check(MyLoaderPage.class, R.id.appTitle, extras("pageId", 0));
        check(MyOrnamentsPage.class, R.id.appTitle, extras());
        check(MyProfitPage.class, R.id.appTitle, extras());
        check(NewsListPage.class, R.id.appTitle, extras());
        check(NickNamePage.class, R.id.appTitle, extras("nickname", "观禅0001"));
        check(PerfectInformationPage.class, R.id.appTitle, extras());
        check(PhoneImagePage.class, R.id.appTitle, extras("maxSize", 6, "maxSingle", false));
        check(PleaseBuddhas.class, R.id.appTitle, extras("typeid", 1, "lifoid", 1));
        check(PraiseDetailPage.class, R.id.appTitle, extras());
        check(ProfitDetailsPage.class, R.id.appTitle, extras("id", 1));
        check(PublishHintsPage.class, R.id.appTitle, extras());
        check(RecordDetailedPage.class, R.id.appTitle, extras());
        check(RecordPage.class, R.id.appTitle, extras());
        check(ReleaseDynamicPage.class, R.id.appTitle, extras());
        check(RepairBackImagePage.class, R.id.backImage, extras("rid", 1, "htype", 3));
        check(RepairBackModifyPage.class, R.id.appTitle, extras("backWords", "回向"));
        check(RepairBackPage.class, R.id.appTitle, extras("htype", 1, "rid", 1, "rtype", 1, "rname", "经", "total_stat", 10));
        check(RepairBackScriptingPage.class, R.id.appTitle, extras("rid", 1, "htype", 2));
        // Called right before RepairBookstorePage, and every page checked after it also runs with
        // the download service bound.
        Jobs.bindDownloadService();
        check(RepairBookstorePage.class, R.id.appTitle, extras());
        check(RepairDiaryAddPage.class, R.id.appTitle, extras());
        check(RepairDiaryDetailsPage.class, R.id.appTitle, extras("xid", 1, "uid", uid, "content", "日记", "addtime", "2020-01-01"));
        check(RepairHeartDiaryPage.class, R.id.appTitle, extras());
        check(RepairJapaListPage.class, R.id.appTitle, extras("rtype", 1, "rname", "经"));
        check(RepairJapaPage.class, R.id.appTitle, extras());
        check(RepairJapaStartPage.class, R.id.appBack, extras("rid", 1, "rtype", 1, "rname", "经", "total_satt", 0));
        check(RepairMeditationMusicPage.class, R.id.appTitle, extras("musicName", "无"));
        check(RepairMeditationPage.class, R.id.appTitle, extras());
        // The sound extras are raw resource ids, and the times are passed as text in the form the
        // page is given by its caller.
        check(RepairMeditationStartPage.class, R.id.appBack, extras("startVoice", R.raw.daqing, "endVoice", R.raw.jiaoxiang,
                "backmusic", R.raw.misty, "prepareTime", "00:00:5", "timing", "00:10:00"));
        check(RepairRecordPage.class, R.id.appTitle, extras());
        check(RepairScriptingListPage.class, R.id.appTitle, extras("rtype", 1, "rname", "经"));
        check(RepairScriptingModifyPage.class, R.id.appTitle, extras("pid", 1, "rid", 1, "rtype", 1, "w_key", 0, "w_name", "字", "w_url", ""));
        check(RepairScriptingPage.class, R.id.appTitle, extras());
        check(RepairScriptingPreviewPage.class, R.id.appTitle, extras("comeType", 1, "rid", 1));
        check(RepairScriptingRecordPage.class, R.id.appTitle, extras());
        check(RepairScriptingStartPage.class, R.id.appBack, extras("rid", 1, "rtype", 1, "rname", "经", "w_key", 0, "taskplan", 0, "fileUrl", ""));
        check(RepairScriptingWaitPage.class, R.id.appTitle, extras());
        check(ReportPage.class, R.id.appTitle, extras("faxian_dynamic_id", 1));
        check(RongBaoWebView.class, R.id.appTitle, extras("order_no", "1"));
        // GoodGoldWebView: a tab of GoodGoldItemPage.
        try {
            // GoodGoldWebView is a fragment, not an activity, so it is added to a GoodGoldItemPage
            // host built directly rather than through check.
            GoodGoldItemPage host = (GoodGoldItemPage) Robolectric.buildActivity(GoodGoldItemPage.class,
                    extras("charityid", 1).setClassName(RuntimeEnvironment.getApplication(), GoodGoldItemPage.class.getName()))
                    .setup().visible().get();
            GoodGoldWebView web = GoodGoldWebView.newInstance("about:blank", 0, 0);
            // commitNow runs the transaction at once, so the fragment's view is ready to inspect
            // on the next line.
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, web).commitNow();
            // A null fragment view and a missing webLayout both count as the same failure.
            if (web.getView() == null || web.getView().findViewById(R.id.webLayout) == null) failures.add("GoodGoldWebView: no webLayout");
        } catch (Throwable t) {
            // Failures here go into the same list, so the assertion below reports them with the
            // page failures.
            failures.add("GoodGoldWebView: " + t);
        }
        assertNoFailures();
    }

    /** Loading the information asks the server for the user's profile, not for a password-reset code. */
    @Test
    public void perfectInformationLoadsTheProfile() {
        Jobs.login();
        // The page is opened logged in and without extras before getInformation is called
        // directly.
        PerfectInformationPage page = Jobs.open(PerfectInformationPage.class, null);
        page.getInformation();
        // Waits until loadDialog is no longer showing, which the test takes as the end of the
        // request.
        Jobs.until(() -> !page.loadDialog.isShowing());
        List<org.json.JSONObject> received = server.getReceived();
        // The last entry of getReceived is taken as the request getInformation made, and its
        // "route" field must name the profile route.
        assertEquals("user/infoprofile", received.get(received.size() - 1).optString("route"));
    }
}
