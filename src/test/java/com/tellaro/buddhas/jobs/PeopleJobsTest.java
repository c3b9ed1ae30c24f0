/*
 * Robolectric tests that drive the app's member screens against a StubServer that is started
 * before each test and stopped after it: the profile editor, member and anchor home pages, follows
 * and follow search, private messages, closeness points, the anchor application and real-name
 * certification. Each test seeds or edits rows in the server's store, logs in with Jobs.login,
 * opens an activity with Jobs.open, and clicks views. It waits with Jobs.until for asynchronous
 * answers, then checks both the text on screen and what the store now holds. Robolectric only
 * records started activities, so tests take each intent with Jobs.started and open the next page
 * by hand. The helpers counter, give, row, pickPhoto and pickRealName wrap steps that several
 * tests share.
 */
package com.tellaro.buddhas.jobs;

import static com.tellaro.buddhas.Jobs.shown;
import static com.tellaro.buddhas.jobs.LibraryJobsTest.headerAtTopOnceTurnedAndScrolled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import com.tellaro.buddhas.pages.AnchorTypeNextPage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import com.tellaro.buddhas.dialog.CurrencyDialog;
import com.tellaro.buddhas.dialog.IntimityAddDialog;
import com.tellaro.buddhas.pages.AnchorTypePage;
import com.tellaro.buddhas.pages.ApplyAnchorPage;
import com.tellaro.buddhas.pages.AuthenticationRealNamePage;
import com.tellaro.buddhas.pages.SelectAuthenticationType;
import com.tellaro.buddhas.pages.VoucherCenterPage;
import com.tellaro.buddhas.pages.MessageContext;
import com.tellaro.buddhas.pages.MessageListPage;
import com.tellaro.buddhas.Screenshots;
import com.tellaro.buddhas.pages.HomeAnchorPage;
import com.tellaro.buddhas.pages.HomeMemberPage;
import com.tellaro.buddhas.pages.MyFollowPage;
import com.tellaro.buddhas.pages.SearchFollowPage;
import com.tellaro.buddhas.tencent.LivePlayerActivity;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import android.widget.TextView;
import com.tellaro.buddhas.Jobs;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.pages.UseInfoPage;
import com.tellaro.stubserver.StubServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Profile and people. */
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {
    /**
     * Replaced for every test by startServer, so rows inserted in one test never reach the next.
     * The tests treat users row 1 as the member Jobs.login signs in, since what the pages save
     * shows up there.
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

    /**
     * Finds the users row with the given userid. The leap-day and certification tests put fields
     * on the returned object before logging in and expect the pages to show them.
     */
    JSONObject user(int userid) {
        return server.getStore().find("users", "userid", userid);
    }

    /** The profile page shows what the server holds (no birthday or 皈依日 yet); choosing a sex stores it. */
    @Test @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void editProfile() throws Exception {
        Jobs.login();
        com.tellaro.buddhas.MainActivity main = Jobs.open(com.tellaro.buddhas.MainActivity.class, null);
        main.findViewById(R.id.menu_more).performClick();
        // The profile entry in the My tab appears only after the tab switch, so the test waits
        // before clicking it.
        Jobs.until(() -> main.findViewById(R.id.textParent).isShown());
        main.findViewById(R.id.textParent).performClick();
        // Robolectric does not launch the next activity itself, so the intent the main page
        // started is checked and then opened by hand.
        Intent next = Jobs.started(main);
        assertEquals(UseInfoPage.class.getName(), next.getComponent().getClassName());
        UseInfoPage page = Jobs.open(UseInfoPage.class, next);
        // The nickname arrives from the server, so this waits for it; the unset dates are read
        // only after the page has loaded.
        Jobs.until(() -> "观禅0001".equals(((TextView) page.findViewById(R.id.nicknameEdit)).getText().toString()));
        assertEquals("暂未完善", ((TextView) page.findViewById(R.id.txtUserBirthday)).getText().toString());
        assertEquals("暂未完善", ((TextView) page.findViewById(R.id.txtConversionDay)).getText().toString());
        page.findViewById(R.id.vUserSex).performClick();
        // The sex chooser is the latest dialog the click opened; each choice's word sits in the
        // image's parent, not in the image.
        Dialog sex = ShadowDialog.getLatestDialog();
        // each choice shows its word
        assertEquals("[男]", Jobs.texts((View) sex.findViewById(R.id.imgSelectBoy).getParent()).toString());
        assertEquals("[女]", Jobs.texts((View) sex.findViewById(R.id.imgSelectGril).getParent()).toString());
        sex.findViewById(R.id.imgSelectGril).performClick();
        sex.findViewById(R.id.saveImage).performClick();
        // Choosing 女 is stored as sex 2 in the user row.
        Jobs.until(() -> user(1).optInt("sex") == 2);
        assertEquals("女", ((TextView) page.findViewById(R.id.txtUserSex)).getText().toString());

        // The birthday: the year, month and day wheels stand side by side; dragging the year wheel down ten rows picks ten years back
        page.findViewById(R.id.vUserBirthday).performClick();
        Dialog date = ShadowDialog.getLatestDialog();
        View year = date.findViewById(R.id.vWheelYear), month = date.findViewById(R.id.vWheelMonth), day = date.findViewById(R.id.vWheelDate);
        // Widths stay zero until layout runs, so the position checks below would pass or fail on
        // zeros without this wait.
        Jobs.until(() -> day.getWidth() > 0);
        // All three wheels share one top and do not overlap from left to right, in the order year,
        // month, day.
        assertTrue(year.getTop() == month.getTop() && month.getTop() == day.getTop() && year.getRight() <= month.getLeft() && month.getRight() <= day.getLeft());
        // The expected year is the current calendar year minus ten, written as a string because
        // birth_year is stored as a string.
        String born = String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 10);
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // DOWN at y 0, then MOVE and UP at height × 10 / 3, which the test takes as ten rows,
            // so one row is a third of the wheel's height. For example, a 300 px wheel is dragged
            // to y 1000, ten rows of 100 px.
            year.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, action == MotionEvent.ACTION_DOWN ? 0 : year.getHeight() * 10 / 3f, 0));
        }
        date.findViewById(R.id.saveImage).performClick();
        Jobs.until(() -> user(1).optString("birth_year").equals(born));
        // The page shows the birthday as year, a dot, then month and day, so only the year prefix
        // is checked.
        assertTrue(((TextView) page.findViewById(R.id.txtUserBirthday)).getText().toString().startsWith(born + "."));

        // The place: the provinces are listed in dark words; a province, then its city
        page.findViewById(R.id.vUserLocation).performClick();
        Dialog place = ShadowDialog.getLatestDialog();
        ListView places = place.findViewById(R.id.provinceListView);
        // The test expects two rows, with the province 浙江 at position 1, and checks that its name
        // is drawn dark.
        Jobs.until(() -> places.getChildCount() == 2);
        TextView province = places.getChildAt(1).findViewById(R.id.txtCityName);
        assertEquals("浙江", province.getText().toString());
        assertTrue(LiveJobsTest.dark(province));
        // Clicking position 1 replaces the provinces with that province's cities, so the wait
        // needs two rows that are laid out again.
        places.performItemClick(places.getChildAt(1), 1, 1);
        Jobs.until(() -> places.getChildCount() == 2 && places.getChildAt(1).isLaidOut());
        // the province and city tabs stand right on top of the list, in the same panel
        View cityTab = place.findViewById(R.id.txtSelectCity);
        // Window coordinates put the tab and the list in one frame; the tab's bottom must equal
        // the list's top. For example, a tab at 200 that is 48 px high needs the list at 248.
        int[] tab = new int[2], list = new int[2];
        cityTab.getLocationInWindow(tab);
        places.getLocationInWindow(list);
        assertEquals(list[1], tab[1] + cityTab.getHeight());
        // The same position now picks the city, and saving stores it as the user's city.
        places.performItemClick(places.getChildAt(1), 1, 1);
        place.findViewById(R.id.saveImage).performClick();
        Jobs.until(() -> "湖州".equals(user(1).optString("city")));
        // Province and city are joined with no separator.
        assertEquals("浙江湖州", ((TextView) page.findViewById(R.id.txtUserLocation)).getText().toString());
    }

    /** A birthday of 29 February moved to a year with no leap day is saved as the 28th. */
    @Test @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aLeapDayBirthdayMovedToAnotherYearStaysAValidDate() throws Exception {
        // The date is seeded before login so the profile page reads 29 February from the server.
        user(1).put("birth_year", "2020").put("birth_month", "02").put("birth_day", "29");
        Jobs.login();
        com.tellaro.buddhas.MainActivity main = Jobs.open(com.tellaro.buddhas.MainActivity.class, null);
        main.findViewById(R.id.menu_more).performClick();
        Jobs.until(() -> main.findViewById(R.id.textParent).isShown());
        main.findViewById(R.id.textParent).performClick();
        UseInfoPage page = Jobs.open(UseInfoPage.class, Jobs.started(main));
        Jobs.until(() -> "2020.02.29".equals(((TextView) page.findViewById(R.id.txtUserBirthday)).getText().toString()));

        // one row down on the year wheel: 2019, which has no 29 February
        page.findViewById(R.id.vUserBirthday).performClick();
        Dialog date = ShadowDialog.getLatestDialog();
        View year = date.findViewById(R.id.vWheelYear);
        Jobs.until(() -> year.getHeight() > 0);
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // A drag of height / 3 moves the year wheel one row, which goes one year back, from
            // 2020 to 2019.
            year.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, action == MotionEvent.ACTION_DOWN ? 0 : year.getHeight() / 3f, 0));
        }
        date.findViewById(R.id.saveImage).performClick();
        Jobs.until(() -> user(1).optString("birth_year").equals("2019"));
        // The day is clamped to 28 because 2019 has no 29 February; the month stays 02.
        assertEquals("2019.02.28", ((TextView) page.findViewById(R.id.txtUserBirthday)).getText().toString());
    }

    /** The user (1) follows the seeded anchor (201). */
    void follows() throws Exception {
        // ispush is set to 1 on the follow row.
        server.getStore().insert("attentions", new JSONObject().put("userid", 1).put("anchorid", 201).put("ispush", 1));
    }

    /**
     * serverUserId chooses whose home page opens; every home page test here passes startType 3.
     */
    static Intent homeOf(int userid) {
        return new Intent().putExtra("serverUserId", userid).putExtra("startType", 3);
    }

    /** My home page (My:homeLayout) shows me and the masters I follow. */
    @Test
    public void memberHomePage() throws Exception {
        follows();
        Jobs.login();
        HomeMemberPage page = Jobs.open(HomeMemberPage.class, homeOf(1));
        // Waits for the followed anchor to appear before reading the name; shown(page) is the
        // failure message so a failure prints the page's text.
        Jobs.until(() -> shown(page).contains("明心法师"));
        assertEquals("观禅0001", ((TextView) page.findViewById(R.id.userName)).getText().toString());
        assertTrue(shown(page), shown(page).contains("明心法师"));
        assertEquals("福值说明", counter(page, R.id.fuLayout, "福值"));
        assertEquals("慧值说明", counter(page, R.id.huiLayout, "慧值"));
        assertEquals("愉悦值说明", counter(page, R.id.yuyueLayout, "愉悦值"));
    }

    /** Once my home page or an anchor's is turned (and so made anew), its header stays away while the shown list is scrolled down. */
    @Test @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void turnedHomePagesKeepTheirHeaderAwayWhileScrolled() throws Exception {
        Jobs.login();
        // Post 3 and tape1 are templates. Each loop turn copies them through toString, so the
        // template row is never changed. Ids 100–111 go to the member, 200–211 to anchor 201, and
        // tapes tape100–tape111 are added, which fills the scrolled lists.
        JSONObject post = server.getStore().find("dynamics", "faxian_dynamic_id", 3);
        JSONObject tape = server.getStore().find("live_tapes", "file_id", "tape1");
        for (int id = 100; id < 112; id++) {
            server.getStore().insert("dynamics", new JSONObject(post.toString()).put("faxian_dynamic_id", id).put("uid", 1));
            server.getStore().insert("dynamics", new JSONObject(post.toString()).put("faxian_dynamic_id", id + 100).put("uid", 201));
            server.getStore().insert("live_tapes", new JSONObject(tape.toString()).put("file_id", "tape" + id));
        }
        // The helper from LibraryJobsTest returns whether the header is at the top after the page
        // is turned and scrolled; both pages must answer false.
        assertFalse(headerAtTopOnceTurnedAndScrolled(HomeMemberPage.class, homeOf(1), "早课随笔 一日一省"));
        assertFalse(headerAtTopOnceTurnedAndScrolled(HomeAnchorPage.class, homeOf(201), "早课随笔 一日一省"));
    }

    /** Taps the counter's own tap area (which shows its word) and returns the title of the web page it opens, which answers. */
    static String counter(Activity page, int layout, String word) throws Exception {
        // The tap area must be shown, have a height above zero and contain its word; otherwise the
        // failure prints what the area shows.
        View area = page.findViewById(layout);
        assertTrue(Jobs.shown(area), area.isShown() && area.getHeight() > 0 && Jobs.texts(area).contains(word));
        area.performClick();
        Intent web = Jobs.started(page);
        // The url extra is really fetched over HTTP and must answer 200, so a counter whose page
        // does not load fails here.
        assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(web.getStringExtra("url")).openConnection()).getResponseCode());
        return web.getStringExtra("title");
    }

    /** An anchor's home page shows the anchor; following raises the fans and is stored. */
    @Test
    public void anchorHomePageFollow() throws Exception {
        Jobs.login();
        HomeAnchorPage page = Jobs.open(HomeAnchorPage.class, homeOf(201));
        TextView follow = page.findViewById(R.id.appRightText);
        // The click waits for the anchor's name, so it acts on a loaded page; the button's text
        // then turns to 已关注 once the follow is stored.
        Jobs.until(() -> "明心法师".equals(((TextView) page.findViewById(R.id.userName)).getText().toString()));
        follow.performClick();
        Jobs.until(() -> "已关注".equals(follow.getText().toString()));
        assertEquals("已关注", follow.getText().toString());
        // No follow is seeded in this test, so the first attentions row for user 1 is the one the
        // click made.
        assertEquals(201, server.getStore().find("attentions", "userid", 1).optInt("anchorid"));
        assertEquals("福币说明", counter(page, R.id.fubiLayout, "福币"));
        assertEquals("亲近值说明", counter(page, R.id.qinjinLayout, "亲近值"));
        assertEquals("愿力值说明", counter(page, R.id.yuanliLayout, "愿力"));
        assertEquals("人气值说明", counter(page, R.id.renqiLayout, "人气"));
    }

    /** My:followFrame lists the followed anchors; tapping one who is live opens the room; the search finds one by name and one by 观禅号. */
    @Test
    public void followedAnchorOpensTheirLive() throws Exception {
        follows();
        // A second followed anchor, id 2, whose name 法师0002 the number search below finds.
        server.getStore().insert("attentions", new JSONObject().put("userid", 1).put("anchorid", 2).put("ispush", 1));
        Jobs.login();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MyFollowPage page = Jobs.open(MyFollowPage.class, homeOf(1));
        ListView list = page.findViewById(R.id.anchorListView);
        Jobs.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The row is built from the adapter rather than taken from the list's children, so it
        // exists whether or not the list has been laid out.
        View row = list.getAdapter().getView(0, null, list);
        List<String> texts = new ArrayList<>();
        Screenshots.texts(row, texts);
        assertTrue(texts.toString(), texts.contains("明心法师"));
        row.performClick();
        // The room opens only after an asynchronous step, so this waits until an activity start is
        // queued.
        Jobs.until(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent next = Jobs.started(page);
        assertEquals(LivePlayerActivity.class.getName(), next.getComponent().getClassName());
        // getIntExtra defaults to 0, so a missing pusher_id fails the check.
        assertEquals(1, next.getIntExtra("pusher_id", 0));
        assertEquals("live1", next.getStringExtra("group_id"));

        page.findViewById(R.id.searchLayout).performClick();
        SearchFollowPage search = Jobs.open(SearchFollowPage.class, Jobs.started(page));
        ((EditText) search.findViewById(R.id.wordsText)).setText("明心");
        search.findViewById(R.id.searchText).performClick();
        ListView found = search.findViewById(R.id.listView);
        Jobs.until(() -> found.getAdapter() != null && found.getAdapter().getCount() > 0);
        assertTrue(row(found, 0), row(found, 0).contains("明心法师"));
        ((EditText) search.findViewById(R.id.wordsText)).setText("10000002");
        search.findViewById(R.id.searchText).performClick();
        Jobs.until(() -> row(found, 0).contains("法师0002"));
        assertEquals(1, found.getAdapter().getCount());
    }

    /**
     * Renders the adapter's view for the position with no recycled view and flattens all its texts
     * into one string, which the tests use both for contains checks and as the failure message.
     */
    static String row(ListView list, int position) {
        List<String> texts = new ArrayList<>();
        Screenshots.texts(list.getAdapter().getView(position, null, list), texts);
        return texts.toString();
    }

    /** The message centre lists the master's message; opening it shows the thread; a reply is stored and shown. */
    @Test
    public void privateMessageReply() throws Exception {
        Jobs.login();
        MessageListPage centre = Jobs.open(MessageListPage.class, null);
        ListView threads = centre.findViewById(R.id.listMView);
        Jobs.until(() -> threads.getAdapter() != null && threads.getAdapter().getCount() > 0);
        assertTrue(row(threads, 0), row(threads, 0).contains("明心法师"));
        // The click goes to itemLayout inside the row, because that view carries the listener the
        // test relies on.
        threads.getAdapter().getView(0, null, threads).findViewById(R.id.itemLayout).performClick();
        Intent next = Jobs.started(centre);
        assertEquals(MessageContext.class.getName(), next.getComponent().getClassName());

        MessageContext thread = Jobs.open(MessageContext.class, next);
        ListView messages = thread.findViewById(R.id.listView);
        // The thread starts with exactly one message, so after a send the reply sits at position 1
        // of two.
        Jobs.until(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);
        assertTrue(row(messages, 0), row(messages, 0).contains("随喜功德，欢迎常来共修"));
        ((EditText) thread.findViewById(R.id.inputMsgEdit)).setText("感恩法师");
        thread.findViewById(R.id.sendBttn).performClick();
        Jobs.until(() -> messages.getAdapter().getCount() == 2);
        assertTrue(row(messages, 1), row(messages, 1).contains("感恩法师"));
        // touid is stored as the string "201", the anchor's id.
        assertEquals("201", server.getStore().find("messages", "content", "感恩法师").optString("touid"));
    }

    /** On a master's page the user gives closeness out of their 10 points, 3 then 4; the counters follow. */
    @Test
    public void raiseCloseness() throws Exception {
        Jobs.login();
        HomeAnchorPage page = Jobs.open(HomeAnchorPage.class, homeOf(201));
        TextView total = page.findViewById(R.id.qinjinText);
        // Closeness starts at 0. Giving 3 and then 4 makes 7 on the anchor; the member's 10 points
        // drop to 3, which is also what user row 1 stores as qinjinzhi.
        Jobs.until(() -> "0".equals(total.getText().toString()));
        give(page, "3");
        Jobs.until(() -> "3".equals(total.getText().toString()));
        give(page, "4");
        Jobs.until(() -> "7".equals(total.getText().toString()));
        assertEquals("我的亲近值：7", ((TextView) page.findViewById(R.id.myIntimityText)).getText().toString());
        assertEquals("可用亲近值：3", ((TextView) page.findViewById(R.id.hasIntimityText)).getText().toString());
        assertEquals(3, user(1).optInt("qinjinzhi"));
    }

    /**
     * Opens the add dialog, waits until the latest dialog is a showing IntimityAddDialog, types
     * the amount and commits. It does not wait for the answer, so callers wait on the counter
     * themselves.
     */
    static void give(HomeAnchorPage page, String amount) {
        page.findViewById(R.id.addIntimityText).performClick();
        Jobs.until(() -> ShadowDialog.getLatestDialog() instanceof IntimityAddDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputEdit)).setText(amount);
        dialog.findViewById(R.id.commitButton).performClick();
    }

    /**
     * My:applyFrame shows the terms; the member applies as an ordinary anchor, picks the photos
     * from the album, they go up to COS (with the server's upload sign) and the server stores the
     * application with their URLs; the My tab then shows the application 审核中.
     */
    @Test
    public void applyToBecomeAnAnchor() throws Exception {
        // Granted before the page opens, because the photos are picked from the album.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Jobs.login();
        ApplyAnchorPage page = Jobs.open(ApplyAnchorPage.class, null);
        // The page's terms request must have reached the server; the test then idles 300 before
        // tapping the ordinary button.
        Jobs.until(() -> server.getReceived().stream().anyMatch(r -> r.optString("route").equals("my/applyanchor")));
        Jobs.idle(300);
        page.findViewById(R.id.ordinaryBttn).performClick();
        Intent next = Jobs.started(page);
        assertEquals(AnchorTypePage.class.getName(), next.getComponent().getClassName());
        // getIntExtra defaults to -1, so a missing type fails; the ordinary application sends 0.
        assertEquals(0, next.getIntExtra("type", -1));

        AnchorTypePage form = Jobs.open(AnchorTypePage.class, next);
        // The phone field is filled from the server, so the test waits for it before typing.
        Jobs.until(() -> "13800000001".equals(((TextView) form.findViewById(R.id.phoneEdit)).getText().toString()));
        ((EditText) form.findViewById(R.id.nameEdit)).setText("张三");
        ((EditText) form.findViewById(R.id.idcardEdit)).setText("11010519491231002X");
        ((EditText) form.findViewById(R.id.anchorNameEdit)).setText("张居士");
        pickPhoto(form, R.id.idCardImage);
        pickPhoto(form, R.id.conversionFrame);
        form.findViewById(R.id.submitBttn).performClick();
        // Submitting uploads the two photos first, so the next page starts only after that; the
        // test waits for it.
        Jobs.until(() -> shadowOf(form).peekNextStartedActivity() != null);

        AnchorTypeNextPage last = Jobs.open(AnchorTypeNextPage.class, Jobs.started(form));
        ((EditText) last.findViewById(R.id.introductionEdit)).setText("随缘弘法，欢迎同修");
        pickPhoto(last, R.id.introImage);
        last.findViewById(R.id.agreeImage).performClick();
        last.findViewById(R.id.submitBttn).performClick();
        // The final page finishes once the server has taken the application.
        Jobs.until(last::isFinishing);
        JSONObject apply = server.getStore().find("anchor_applies", "userid", 1);
        assertEquals("张居士", apply.optString("nickname"));
        // Each stored photo URL is parsed and its path must name an existing file.
        for (String photo : new String[]{"idcard_img", "credential_img", "cover_img"}) {
            assertTrue(photo, new File(Uri.parse(apply.optString(photo)).getPath()).isFile());
        }
        com.tellaro.buddhas.MainActivity main = Jobs.open(com.tellaro.buddhas.MainActivity.class, null);
        main.findViewById(R.id.menu_more).performClick();
        Jobs.until(() -> main.findViewById(R.id.applyStatus).isShown());
        assertTrue(shown(main), shown(main).contains("申请主播|审核中"));
    }

    /** A monk's application: the lineage picked, then kept with 保存 on leaving by the back arrow, comes back to the form; the profile is not changed. */
    @Test
    public void aLineageSavedOnLeavingComesBackToTheApplication() throws Exception {
        Jobs.login();
        // Two lineages, neither selected, passed in the intent the way the form page receives
        // them.
        String famai = new org.json.JSONArray().put(new JSONObject().put("id", 1).put("title", "临济宗").put("selected", 0))
                .put(new JSONObject().put("id", 2).put("title", "曹洞宗").put("selected", 0)).toString();
        // Type 1 opens the monk's variant, whose form has the lineage picker.
        AnchorTypeNextPage last = Jobs.open(AnchorTypeNextPage.class, new Intent().putExtra("type", 1).putExtra("famai", famai));
        last.findViewById(R.id.inheritFrame).performClick();
        Intent pick = Jobs.started(last);
        com.tellaro.buddhas.pages.SetupFamaiPage lineages = Jobs.open(com.tellaro.buddhas.pages.SetupFamaiPage.class, pick);
        android.widget.GridView grid = lineages.findViewById(R.id.gridView);
        // The grid's listener is called directly for position 0, which picks 临济宗.
        grid.getOnItemClickListener().onItemClick(grid, grid.getChildAt(0), 0, 0);
        lineages.findViewById(R.id.appBack).performClick();
        // Leaving by the back arrow raises a dialog; its positive button keeps the pick.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        Jobs.until(lineages::isFinishing);
        // Robolectric does not deliver activity results, so the picker's code and intent are
        // handed back to the form by hand.
        shadowOf(last).receiveResult(pick, shadowOf(lineages).getResultCode(), shadowOf(lineages).getResultIntent());
        assertEquals("临济宗", ((TextView) last.findViewById(R.id.inheritText)).getText().toString());
        // An empty famai shows the user row was left unchanged.
        assertEquals("", user(1).optString("famai"));
    }

    /** Picks a photo for the view as the user does: the picture dialog's album, which answers with a PNG file. */
    static void pickPhoto(Activity page, int viewId) throws Exception {
        page.findViewById(viewId).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pic_lib).performClick();
        // The view id is part of the file name, so each pick writes its own file. The bitmap is 40
        // × 40, and the quality value 100 is ignored for lossless PNG.
        File photo = new File(page.getCacheDir(), "photo" + viewId + ".png");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result answers the intent the album button started, with RESULT_OK and the file's
        // URI as its data.
        shadowOf(page).receiveResult(Jobs.started(page), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /** An application already pending: the page says so and goes no further. */
    @Test
    public void pendingAnchorApplication() throws Exception {
        // A pending ordinary application already stored for user 1.
        server.getStore().insert("anchor_applies", new JSONObject().put("userid", 1).put("type", 0));
        Jobs.login();
        ApplyAnchorPage page = Jobs.open(ApplyAnchorPage.class, null);
        Jobs.until(() -> server.getReceived().stream().anyMatch(r -> r.optString("route").equals("my/applyanchor")));
        Jobs.idle(300);
        page.findViewById(R.id.monkBttn).performClick();
        // The page only toasts: Jobs.started returns null because no activity was started.
        assertEquals("您已申请,正在审核中", Jobs.toast());
        assertEquals(null, Jobs.started(page));
    }

    /** Opens the certification types (as AuthenticationDialog does) with the balance given, and picks real name. */
    SelectAuthenticationType pickRealName(int balance) throws Exception {
        // The balance is set before login so the page sees it.
        user(1).put("balance", balance);
        Jobs.login();
        SelectAuthenticationType types = Jobs.open(SelectAuthenticationType.class, null);
        // Waits for the authcontent request and then idles, so the real-name button is tapped
        // after the page has its answer.
        Jobs.until(() -> server.getReceived().stream().anyMatch(r -> r.optString("route").equals("faxiandynamic/authcontent")));
        Jobs.idle(300);
        types.findViewById(R.id.real_nameBttn).performClick();
        return types;
    }

    /** Real-name certification: the fee is within the balance, the request is stored and paid. */
    @Test
    public void realNameCertification() throws Exception {
        // A balance of 80 that ends at 30 means the fee taken is 50, and auth_type 3 records
        // real-name certification.
        SelectAuthenticationType types = pickRealName(80);
        Intent next = Jobs.started(types);
        assertEquals(AuthenticationRealNamePage.class.getName(), next.getComponent().getClassName());
        AuthenticationRealNamePage page = Jobs.open(AuthenticationRealNamePage.class, next);
        ((EditText) page.findViewById(R.id.nameEdit)).setText("张三");
        ((EditText) page.findViewById(R.id.idcardEdit)).setText("11010519491231002X");
        page.findViewById(R.id.submitBttn).performClick();
        Jobs.until(page::isFinishing);
        assertEquals(3, user(1).optInt("auth_type"));
        assertEquals(30, user(1).optInt("balance"));
        assertEquals("张三", server.getStore().find("real_auths", "userid", 1).optString("real_name"));
    }

    /** The fee above the balance: the page offers to buy coins instead of the form. */
    @Test
    public void certificationFeeAboveTheBalance() throws Exception {
        // With a balance of 20, below the fee of 50, a CurrencyDialog shows instead of the form;
        // its positive button opens the voucher centre.
        SelectAuthenticationType types = pickRealName(20);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CurrencyDialog && dialog.isShowing());
        dialog.findViewById(R.id.positiveButton).performClick();
        assertEquals(VoucherCenterPage.class.getName(), Jobs.started(types).getComponent().getClassName());
    }
}
