/*
 * Drives temple, offering and temple-admin flows in Robolectric, with a fresh StubServer started
 * before every test and stopped after it. Each test clicks views the way a user would. It then
 * checks two things: what the pages show, and what rows the server's store holds. Navigation goes
 * through next(), which asserts that the activity a click started is the expected page and opens
 * it from that same Intent. Tests change store rows directly, such as a user's balance, before the
 * app acts on them. completedOffering() runs a whole user-to-admin offering, and two tests build
 * on the state it leaves behind.
 */
package com.tellaro.buddhas.jobs;

import static com.tellaro.buddhas.Jobs.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.Jobs;
import com.tellaro.buddhas.MainActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.Screenshots;
import com.tellaro.buddhas.pages.BuddhismDeatilsPage;
import com.tellaro.buddhas.pages.BuddhismFollowPage;
import com.tellaro.buddhas.pages.BuddhismSearchPage;
import com.tellaro.buddhas.pages.BuddhismJoinPage;
import com.tellaro.buddhas.pages.SupportInputDataPage;
import com.tellaro.buddhas.pages.SupportMyselftDetailsPage;
import com.tellaro.buddhas.pages.SupportMyselftPage;
import com.tellaro.buddhas.pages.SupportTemplePage;
import com.tellaro.buddhas.pages.SupportTempleRecordPage;
import com.tellaro.buddhas.pages.SupportManagePage;
import com.tellaro.buddhas.pages.SupportSamboPage;
import com.tellaro.buddhas.pages.SupportTempleListPage;
import com.tellaro.buddhas.pages.TempleIntroducePage;
import com.tellaro.buddhas.pages.SupportToBackDetailPage;
import com.tellaro.buddhas.pages.SupportToBackPage;
import com.tellaro.buddhas.pages.SupportToReceivePage;
import com.tellaro.buddhas.pages.TempleApplyDetailPage;
import com.tellaro.buddhas.pages.TempleApplyManagePage;
import com.tellaro.buddhas.pages.TempleEditInfoPage;
import com.tellaro.buddhas.pages.TempleListPage;
import com.tellaro.buddhas.pages.TempleManagePage;
import com.tellaro.buddhas.pages.TempleSettlementPage;
import com.tellaro.buddhas.pages.TributeManagePage;
import com.tellaro.buddhas.pages.TributeParameterGoodsPage;
import com.tellaro.buddhas.pages.TributeParameterPage;
import com.tellaro.buddhas.pages.VoucherCenterPage;
import com.tellaro.buddhas.pages.WithdrawalsPage;
import com.tellaro.stubserver.StubServer;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Temples, offerings and the temple admin, each part as the user does it against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TempleJobsTest {
    /**
     * Reassigned inside priceTabsStillOpenAfterAFailedCategoryReload after a restart, so
     * stopServer stops whichever instance is current.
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
     * Jobs.until gets the condition first, and the assertion then repeats the check with the
     * page's shown text as its failure message, so a timeout reports what the page did show.
     */
    static void untilShown(Activity a, String text) {
        Jobs.until(() -> shown(a).contains(text));
        assertTrue(shown(a), shown(a).contains(text));
    }

    /**
     * Builds a bare Intent with one int extra, used to open a page directly with ids such as tid
     * or temple_id.
     */
    static Intent extras(String key, int value) {
        return new Intent().putExtra(key, value);
    }

    /**
     * Looks up the row with userid 1 in the server's users table; tests put a balance on it before
     * acting and read the balance back afterwards.
     */
    JSONObject user() {
        return server.getStore().find("users", "userid", 1);
    }

    /** A PagesTabStrip's tabs as word:text colour:background, e.g. [供灯:ffffffff:ff8d6e63, 供花:ff333333:0]; taller than a finger's 40 dp. */
    static String tabs(View strip) {
        // At xhdpi, where the density is 2.0, this asks for at least 80 px of height.
        assertTrue(strip.getHeight() >= 40 * strip.getResources().getDisplayMetrics().density);
        // The strip's first child holds one ViewGroup per tab, and the TextView is the first child
        // of each tab.
        ViewGroup row = (ViewGroup) ((ViewGroup) strip).getChildAt(0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            ViewGroup tab = (ViewGroup) row.getChildAt(i);
            TextView word = (TextView) tab.getChildAt(0);
            // The background cast throws if a tab's background is not a plain ColorDrawable.
            // toHexString drops leading zeros, so a fully transparent colour prints as "0" while
            // opaque white prints "ffffffff".
            out.add(word.getText() + ":" + Integer.toHexString(word.getCurrentTextColor()) + ":" + Integer.toHexString(((ColorDrawable) tab.getBackground()).getColor()));
        }
        return out.toString();
    }

    /** Clicks the positive button of the dialog shown last. */
    static void confirm() {
        // Fails with an assertion rather than a NullPointerException when no dialog was ever shown
        // or the latest one is already closed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        dialog.findViewById(R.id.positiveButton).performClick();
    }

    /**
     * The qualifiers fix a 360×640 dp screen at xhdpi density for this test only.
     */
    @Test @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void templeListShowsTheTemplesAndFollowedOnesCanBeDropped() throws Exception {
        // The user lets the app locate the phone, and the phone finds where it is.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The list page is reached through the main page's more menu, and templeFrame is clicked
        // only after it is shown.
        Jobs.login();
        MainActivity main = Jobs.open(MainActivity.class, null);
        main.findViewById(R.id.menu_more).performClick();
        Jobs.until(() -> main.findViewById(R.id.templeFrame).isShown());
        main.findViewById(R.id.templeFrame).performClick();
        TempleListPage list = next(main, TempleListPage.class);
        // The fix gets a current wall time and elapsed-realtime before it is simulated on the list
        // page's own LocationManager. The list showing 灵隐寺 is what the test waits for.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.25);
        here.setLongitude(120.15);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(list.getSystemService(LocationManager.class)).simulateLocation(here);
        untilShown(list, "灵隐寺");

        // the user opens 白马寺 from the list and follows it with its page's 关注
        ListView temples = list.findViewById(R.id.listView);
        // Child 1 is the second row the ListView has laid out, and the test expects 白马寺 there.
        Jobs.until(() -> shown(temples.getChildAt(1)).contains("白马寺"));
        temples.getChildAt(1).performClick();
        BuddhismDeatilsPage temple = next(list, BuddhismDeatilsPage.class);
        untilShown(temple, "白马寺");
        temple.findViewById(R.id.appRightText).performClick();
        // The attention row stores tid as the string "2", so the lookup uses a string rather than
        // an int.
        Jobs.until(() -> server.getStore().find("temple_attentions", "tid", "2") != null);
        temple.findViewById(R.id.appBack).performClick();
        // then the list's menu, 我的关注
        list.findViewById(R.id.followLayout).performClick();
        // 我的关注 sits in a popup window, so its list is taken from the application's latest popup
        // rather than from the page.
        ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menuListview);
        Jobs.until(() -> "我的关注".equals(shown(menu.getChildAt(0))));
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        BuddhismFollowPage follow = next(list, BuddhismFollowPage.class);
        untilShown(follow, "白马寺");
        // the row's button says what a tap does: it unfollows
        ListView rows = follow.findViewById(R.id.listView);
        // Skips the list's headers, so this is the first data row.
        TextView drop = rows.getChildAt(rows.getHeaderViewsCount()).findViewById(R.id.followText);
        assertEquals("取消关注", drop.getText().toString());
        drop.performClick();
        // An empty table shows that the single attention this test created has been removed.
        Jobs.until(() -> server.getStore().table("temple_attentions").isEmpty());
        untilShown(follow, "暂无关注");
    }

    /** A temple search tried while the phone is offline runs once the phone is back online. */
    @Test
    public void templeSearchRunsAgainAfterAnOfflineTry() {
        // Going offline is done by setting the active network to null. The original NetworkInfo is
        // kept so the same network can be restored.
        BuddhismSearchPage page = Jobs.open(BuddhismSearchPage.class, null);
        ConnectivityManager network = page.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        ((EditText) page.findViewById(R.id.wordsEdit)).setText("白马");
        page.findViewById(R.id.searchText).performClick();
        Jobs.until(() -> Jobs.toast() != null);
        // The toast must equal the no_network string before the network comes back.
        assertEquals(page.getString(R.string.no_network), Jobs.toast());
        shadowOf(network).setActiveNetworkInfo(online);
        // The second click on the unchanged search word must now return results; 白马寺 among them
        // shows the query ran again.
        page.findViewById(R.id.searchText).performClick();
        ListView found = page.findViewById(R.id.listView);
        Jobs.until(() -> found.getCount() > 0);
        assertTrue(shown(found), shown(found).contains("白马寺"));
    }

    /** The posts a temple page lists (its header and footer aside). */
    static int posts(ListView list) {
        // For example, a count of 3 with one header and one footer gives 1 post.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * Temple 1 must list exactly one post of its own, and temple 2 none.
     */
    @Test
    public void templePageShowsTheTempleItsOwnPostsAndFollowsIt() {
        Jobs.login();
        ListView own = Jobs.open(BuddhismDeatilsPage.class, extras("tid", 1)).findViewById(R.id.listView);
        Jobs.until(() -> posts(own) == 1);
        assertEquals(1, posts(own));
        BuddhismDeatilsPage page = Jobs.open(BuddhismDeatilsPage.class, extras("tid", 2));
        untilShown(page, "白马寺");
        // Waiting for zero posts cannot tell an empty result from one still loading, so the test
        // idles a fixed 500 ms after the name appears and then asserts zero.
        Jobs.idle(500);
        assertEquals(0, posts(page.findViewById(R.id.listView)));
        page.findViewById(R.id.appRightText).performClick();
        Jobs.until(() -> server.getStore().find("temple_attentions", "tid", "2") != null);
        // The attention row's userid is stored as the string "1".
        assertEquals("1", server.getStore().find("temple_attentions", "tid", "2").optString("userid"));
    }

    @Test
    public void applyToListMyTemple() {
        Jobs.login();
        BuddhismJoinPage page = Jobs.open(BuddhismJoinPage.class, null);
        ((EditText) page.findViewById(R.id.nameEdit)).setText("张三");
        ((EditText) page.findViewById(R.id.mobileEdit)).setText("13900000000");
        ((EditText) page.findViewById(R.id.templeEdit)).setText("大明寺");
        ((EditText) page.findViewById(R.id.areaEdit)).setText("扬州");
        ((EditText) page.findViewById(R.id.contentEdit)).setText("鉴真大师故寺");
        // The submitted application is looked up by its temple name, and the phone number is read
        // back from the "tel" column.
        page.findViewById(R.id.submitBttn).performClick();
        Jobs.until(() -> server.getStore().find("temple_joins", "temple_name", "大明寺") != null);
        assertEquals("13900000000", server.getStore().find("temple_joins", "temple_name", "大明寺").optString("tel"));
    }

    /** Opens temple 1's donation page and gives the amount in the name 张三. */
    static SupportTemplePage donate(String amount) {
        // Waits for the minimum-amount hint so the page has loaded before fields are filled.
        // Returns right after the click without waiting for the server.
        SupportTemplePage page = Jobs.open(SupportTemplePage.class, extras("temple_id", 1));
        untilShown(page, "最小供养金额为10福币");
        ((EditText) page.findViewById(R.id.nameEdit)).setText("张三");
        ((EditText) page.findViewById(R.id.amountEdit)).setText(amount);
        page.findViewById(R.id.commitBttn).performClick();
        return page;
    }

    @Test
    public void donateToATempleTwiceAndSeeTheList() throws Exception {
        Jobs.login();
        // Worked numbers: 100 − 30 − 20 leaves the 50 asserted below.
        user().put("balance", 100);
        donate("30");
        // The first donation row is awaited before the second donation, so the two requests stay
        // separate.
        Jobs.until(() -> server.getStore().table("siyuan").size() == 1);
        donate("20");
        Jobs.until(() -> server.getStore().table("siyuan").size() == 2);
        assertEquals(50, user().optInt("balance"));
        // A freshly opened donation page gives access to the records via appRightText; the record
        // list shows 观禅0001.
        SupportTemplePage page = Jobs.open(SupportTemplePage.class, extras("temple_id", 1));
        Jobs.until(() -> page.findViewById(R.id.appRightText).isShown());
        page.findViewById(R.id.appRightText).performClick();
        untilShown(next(page, SupportTempleRecordPage.class), "观禅0001");
    }

    @Test
    public void donationBelowTheTemplesMinimumIsNotSent() {
        Jobs.login();
        donate("5");
        // The toast is checked straight after the click, so the 10-coin minimum is enforced on the
        // page. The 300 ms idle then gives any stray request time to reach the store before the
        // empty-table check.
        assertEquals("供养金额不得小于10福币", Jobs.toast());
        Jobs.idle(300);
        assertTrue(server.getStore().table("siyuan").isEmpty());
    }

    @Test
    public void donationOfALoneDecimalPointAsksForAnAmount() {
        Jobs.login();
        // A lone "." is treated as no amount at all, not as an amount below the minimum, and
        // nothing reaches the siyuan table.
        donate(".");
        assertEquals("请输入供养金额", Jobs.toast());
        Jobs.idle(300);
        assertTrue(server.getStore().table("siyuan").isEmpty());
    }

    static Intent offering(int sizeId) {
        // Opens the offering form for temple 1 at the given size, with isBackSupport set to true.
        return new Intent().putExtra("temple_id", 1).putExtra("size_id", sizeId).putExtra("isBackSupport", true);
    }

    /** The page that from started last, opened as Android opens it. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Fails if the last started activity is not cls, so a wrong navigation shows up here
        // rather than as a missing view later.
        Intent intent = Jobs.started(from);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Jobs.open(cls, intent);
    }

    @Test
    public void offerATributeToTheThreeJewels() throws Exception {
        Jobs.login();
        // Worked numbers: the balance goes from 100 to the 70 asserted below, so the first
        // tribute's size 11 costs 30 coins.
        user().put("balance", 100);
        SupportSamboPage tributes = Jobs.open(SupportSamboPage.class, null);
        untilShown(tributes, "供灯");
        ListView rows = tributes.findViewById(R.id.listView);
        rows.getChildAt(0).findViewById(R.id.tributeLayout).performClick();
        // Choosing the first tribute row opens a dialog, and its submitText leads on to the temple
        // list.
        ShadowDialog.getLatestDialog().findViewById(R.id.submitText).performClick();
        SupportTempleListPage temples = next(tributes, SupportTempleListPage.class);
        untilShown(temples, "灵隐寺");
        temples.findViewById(R.id.commitText).performClick();
        SupportInputDataPage page = next(temples, SupportInputDataPage.class);
        untilShown(page, "供灯");
        ((EditText) page.findViewById(R.id.nameEdit)).setText("张三");
        page.findViewById(R.id.supportText).performClick();
        // The first dialog after supportText asks for confirmation, and the offering row appears
        // only after it is confirmed.
        confirm();
        Jobs.until(() -> server.getStore().find("gongyang", "realname", "张三") != null);
        assertEquals(70, user().optInt("balance"));
        assertEquals(11, server.getStore().find("gongyang", "realname", "张三").optInt("size_id"));
        assertEquals(1, server.getStore().find("gongyang", "realname", "张三").optInt("temple_id"));
    }

    @Test
    public void offeringWithTooFewCoinsLeadsToRecharge() {
        // No balance is set here, unlike the passing offering tests.
        Jobs.login();
        SupportInputDataPage page = Jobs.open(SupportInputDataPage.class, offering(11));
        untilShown(page, "供灯");
        ((EditText) page.findViewById(R.id.nameEdit)).setText("张三");
        page.findViewById(R.id.supportText).performClick();
        confirm();
        // After the first confirmation, a second dialog whose message contains 余额不足 is expected.
        Jobs.until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog == null ? null : dialog.findViewById(R.id.messageText);
            return dialog.isShowing() && message != null && message.getText().toString().contains("余额不足");
        });
        // Confirming that second dialog must start VoucherCenterPage, and no offering row may be
        // written.
        confirm();
        Intent next = Jobs.started(page);
        assertNotNull(next);
        assertEquals(VoucherCenterPage.class.getName(), next.getComponent().getClassName());
        assertEquals(null, server.getStore().find("gongyang", "realname", "张三"));
    }

    @Test
    public void myOfferingsListThem() throws Exception {
        Jobs.login();
        // The offering row with id 5 is inserted straight into the store, so the list and detail
        // pages show data the app never created itself.
        server.getStore().insert("gongyang", new JSONObject("{id: 5, userid: 1, temple_id: 1, gongpin_id: 1, size_id: 11, price: 30,"
                + " title: '供灯', danwei: '7天', qiyan: '平安', realname: '张三', is_huixiang: 1, status: 0, status_format: '待接收', addtime: '2026-12-01 08:00'}"));
        SupportMyselftPage page = Jobs.open(SupportMyselftPage.class, null);
        untilShown(page, "待接收");
        assertTrue(shown(page).contains("灵隐寺"));
        page.findViewById(R.id.hasFrame).performClick();
        // After hasFrame is clicked, Jobs.visible is expected to give null for notListView.
        assertEquals(null, Jobs.visible(page.getWindow().getDecorView(), R.id.notListView));
        // support_id 5 matches the id of the inserted row; the detail must show its 平安 wish and
        // its 30-coin price.
        SupportMyselftDetailsPage detail = Jobs.open(SupportMyselftDetailsPage.class, new Intent().putExtra("support_id", 5));
        untilShown(detail, "平安");
        assertTrue(shown(detail).contains("30福币"));
    }

    /** The temple account opens 寺院管理 from its My tab. */
    TempleManagePage templeAdmin() {
        // Stores the current version name and clears the first-start flag before the temple
        // account logs in. The temple-management entry is then reached through the more menu, like
        // the temple list in the first test.
        App app = (App) RuntimeEnvironment.getApplication();
        app.saveAppVersionName(App.getVersionName());
        app.setFirstStart(false);
        Jobs.login("13800000301", "123456");
        MainActivity main = Jobs.open(MainActivity.class, null);
        main.findViewById(R.id.menu_more).performClick();
        Jobs.until(() -> main.findViewById(R.id.templeManagerFrame).isShown());
        main.findViewById(R.id.templeManagerFrame).performClick();
        return next(main, TempleManagePage.class);
    }

    /**
     * User 1 offers the 150-coin lamp at temple 1 (the coins are the test's own); the temple account receives it and,
     * as it asks for no dedication, completes it. Returns the temple account's 寺院管理.
     */
    TempleManagePage completedOffering() throws Exception {
        // Worked numbers: a balance of 150 pays for size 12, and
        // templeAdminReceivesAndCompletesAnOffering later expects a settle_balance of 150.
        Jobs.login();
        user().put("balance", 150);
        SupportInputDataPage input = Jobs.open(SupportInputDataPage.class, offering(12));
        untilShown(input, "供灯");
        ((EditText) input.findViewById(R.id.nameEdit)).setText("张三");
        input.findViewById(R.id.supportText).performClick();
        confirm();
        Jobs.until(() -> server.getStore().find("gongyang", "realname", "张三") != null);
        // The offering row is kept from here on, and the waits further down poll its status: 1
        // after 接收 and 2 after the video confirmation.
        JSONObject offering = server.getStore().find("gongyang", "realname", "张三");

        TempleManagePage manage = templeAdmin();
        manage.findViewById(R.id.flSupportManage).performClick();
        SupportManagePage support = next(manage, SupportManagePage.class);
        support.findViewById(R.id.rlToReceive).performClick();
        SupportToReceivePage receive = next(support, SupportToReceivePage.class);
        untilShown(receive, "观禅0001");
        // The first tab, 供灯, must be the selected one, and the strip must pass the height check in
        // tabs().
        assertEquals("[供灯:ffffffff:ff8d6e63, 供花:ff333333:0]", tabs(receive.findViewById(R.id.menuTabstrip)));
        assertEquals("接收", ((TextView) receive.findViewById(R.id.btnReceive)).getText().toString());
        receive.findViewById(R.id.btnReceive).performClick();
        Jobs.until(() -> offering.optInt("status") == 1);
        // The support-management page from earlier is still open, so its rlToBack is clicked
        // directly to reach the list of offerings that need a reply.
        support.findViewById(R.id.rlToBack).performClick();
        SupportToBackPage back = next(support, SupportToBackPage.class);
        untilShown(back, "观禅0001");
        ListView rows = back.findViewById(R.id.listView);
        // Clicking the first row opens that offering's detail, which shows the name entered at the
        // offering.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        SupportToBackDetailPage detail = next(back, SupportToBackDetailPage.class);
        untilShown(detail, "张三");
        detail.findViewById(R.id.vConfirmVideo).performClick();
        Jobs.until(() -> offering.optInt("status") == 2);
        return manage;
    }

    @Test
    public void templeAdminReceivesAndCompletesAnOffering() throws Exception {
        completedOffering();
        assertEquals(2, server.getStore().find("gongyang", "realname", "张三").optInt("status"));
        assertEquals(150, server.getStore().find("temples", "tid", 1).optInt("settle_balance"));
    }

    @Test
    public void templeAdminSeesPricesAndSetsASpecialDaysTributes() {
        TempleManagePage manage = templeAdmin();
        manage.findViewById(R.id.flSupportManage).performClick();
        SupportManagePage support = next(manage, SupportManagePage.class);
        support.findViewById(R.id.flTributePriceManage).performClick();
        TributeManagePage prices = next(support, TributeManagePage.class);
        untilShown(prices, "供灯7天");
        ((ListView) prices.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.txtTributePrice).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.amountEdit)).setText("三十六");
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        Jobs.until(() -> "价格请设置为整数".equals(Jobs.toast()));
        assertEquals("价格请设置为整数", Jobs.toast());
        assertTrue(shown(prices), shown(prices).contains("价格:30福币"));
        assertEquals(30, server.getStore().find("gongpin", "gongpin_id", 1).optJSONArray("sizes").optJSONObject(0).optInt("price"));
        View strip = prices.findViewById(R.id.menuTabstrip);
        ((ViewGroup) ((ViewGroup) strip).getChildAt(0)).getChildAt(1).performClick();
        untilShown(prices, "供花1天");
        assertEquals("[供灯:ff333333:0, 供花:ffffffff:ff8d6e63]", tabs(strip));
        support.findViewById(R.id.flParameterSet).performClick();
        TributeParameterPage days = next(support, TributeParameterPage.class);
        days.findViewById(R.id.txtSetTirbuteGoods).performClick();
        TributeParameterGoodsPage day = next(days, TributeParameterGoodsPage.class);
        untilShown(day, "供花");
        ListView list = day.findViewById(R.id.listView);
        // Selects the second goods row, then saves the selection for the date taken from the
        // page's daydate extra. The gongpin_days row for that date must hold gongpin_ids "2".
        list.performItemClick(list.getChildAt(1), 1, 0);
        day.findViewById(R.id.appRightText).performClick();
        String date = day.getIntent().getStringExtra("daydate");
        Jobs.until(() -> server.getStore().find("gongpin_days", "daydate", date) != null);
        assertEquals("2", server.getStore().find("gongpin_days", "daydate", date).optString("gongpin_ids"));
    }

    /** A category reload that fails (server out of reach) leaves the shown tabs working. */
    @Test
    public void priceTabsStillOpenAfterAFailedCategoryReload() throws Exception {
        // Goes offline so the pull-to-refresh shows the network layout.
        TempleManagePage manage = templeAdmin();
        manage.findViewById(R.id.flSupportManage).performClick();
        SupportManagePage support = next(manage, SupportManagePage.class);
        support.findViewById(R.id.flTributePriceManage).performClick();
        TributeManagePage prices = next(support, TributeManagePage.class);
        untilShown(prices, "供灯7天");
        ConnectivityManager network = prices.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        ((com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout) prices.findViewById(R.id.refreshLayout)).startRefresh();
        Jobs.until(() -> prices.findViewById(R.id.networkLayout).getVisibility() == View.VISIBLE);
        // Brings the network back but stops the server, so the retry button's reload fails. The
        // test waits for the toast count to rise past the value saved just before the click.
        shadowOf(network).setActiveNetworkInfo(online);
        server.stop();
        int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
        prices.findViewById(R.id.networkBttn).performClick();
        Jobs.until(() -> org.robolectric.shadows.ShadowToast.shownToastCount() > toasts);
        // The restarted server's store is fresh, so the logged-in user's token is copied into it
        // before any further request.
        server = StubServer.start();
        com.tellaro.buddhas.UserData me = ((App) RuntimeEnvironment.getApplication()).getUserData();
        server.getStore().find("users", "userid", me.getUserid()).put("token", me.getToken());
        View strip = prices.findViewById(R.id.menuTabstrip);
        ((ViewGroup) ((ViewGroup) strip).getChildAt(0)).getChildAt(1).performClick();
        untilShown(prices, "供花1天");
        assertEquals("[供灯:ff333333:0, 供花:ffffffff:ff8d6e63]", tabs(strip));
    }

    @Test
    public void templeAdminSeesTheMastersAndRewritesTheIntroduction() {
        // The masters list must show 释光明 before the introduction is edited.
        TempleManagePage manage = templeAdmin();
        manage.findViewById(R.id.flTempleInfo).performClick();
        TempleEditInfoPage page = next(manage, TempleEditInfoPage.class);
        untilShown(page, "释光明");
        page.findViewById(R.id.txtTempleInfoEdit).performClick();
        TempleIntroducePage intro = next(page, TempleIntroducePage.class);
        ((EditText) intro.findViewById(R.id.templeEdit)).setText("东晋咸和元年，慧理建寺。");
        intro.findViewById(R.id.appRightText).performClick();
        // Waits for the start of the new text and then asserts the full string, so a partial save
        // still fails the test.
        Jobs.until(() -> server.getStore().find("temples", "tid", 1).optString("introduction").startsWith("东晋咸和元年，"));
        assertEquals("东晋咸和元年，慧理建寺。", server.getStore().find("temples", "tid", 1).optString("introduction"));
    }

    @Test
    public void templeWithNoPictureSetStillShowsItsMasters() {
        // The temple's reply carries no picture set at all.
        server.getStore().find("temples", "tid", 1).remove("templeImgSet");
        TempleManagePage manage = templeAdmin();
        manage.findViewById(R.id.flTempleInfo).performClick();
        TempleEditInfoPage page = next(manage, TempleEditInfoPage.class);
        untilShown(page, "释光明");
    }

    @Test
    public void templeSettlementShowsTheDaysIncomeAndWithdrawsIt() throws Exception {
        // Builds on completedOffering, so the temple holds the 150 settled coins that day.
        TempleManagePage manage = completedOffering();
        manage.findViewById(R.id.flTempleSettlement).performClick();
        TempleSettlementPage page = next(manage, TempleSettlementPage.class);
        // The date is formatted with the default time zone, and the page must show it together
        // with 150.00.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        untilShown(page, today);
        assertTrue(shown(page), shown(page).contains("150.00"));
        page.findViewById(R.id.appRightText).performClick();
        // The withdrawal page is opened from the started Intent without next(), so its class is
        // not asserted. Its amount field must be prefilled with 150.00.
        WithdrawalsPage withdraw = Jobs.open(WithdrawalsPage.class, Jobs.started(page));
        EditText money = withdraw.findViewById(R.id.moneyEdit);
        Jobs.until(() -> "150.00".equals(money.getText().toString()));
        withdraw.findViewById(R.id.comtBttn).performClick();
        Jobs.until(() -> server.getStore().find("withdrawals", "userid", 301) != null);
        assertEquals("150.00", server.getStore().find("withdrawals", "userid", 301).getString("amount"));
        // After the withdrawal row for userid 301 holds "150.00", the temple's settle_balance must
        // be 0.
        assertEquals(0, server.getStore().find("temples", "tid", 1).optInt("settle_balance"));
    }

    @Test
    public void templeWithNothingSettledCannotWithdraw() {
        TempleManagePage manage = templeAdmin();
        manage.findViewById(R.id.flTempleSettlement).performClick();
        TempleSettlementPage page = next(manage, TempleSettlementPage.class);
        untilShown(page, "0.00");
        page.findViewById(R.id.appRightText).performClick();
        // With 0.00 shown, the toast appears at once on click and no withdrawal page is asserted.
        assertEquals("没有可提现金额", Jobs.toast());
    }

    @Test
    public void templeAdminHandlesEventSignUps() {
        // The default account signs up for event 1 of temple 1 and waits for the sign-up page to
        // finish. Then the temple account logs in to handle the sign-ups.
        Jobs.login();
        com.tellaro.buddhas.pages.IWantSignPage sign = Jobs.open(com.tellaro.buddhas.pages.IWantSignPage.class,
                new Intent().putExtra("faxian_dynamic_id", 1).putExtra("temple_id", 1));
        ((EditText) sign.findViewById(R.id.nameEdit)).setText("李四");
        ((EditText) sign.findViewById(R.id.mobileEdit)).setText("13900000001");
        sign.findViewById(R.id.commitBttn).performClick();
        Jobs.until(sign::isFinishing);
        TempleManagePage manage = templeAdmin();
        manage.findViewById(R.id.flApplyManage).performClick();
        TempleApplyManagePage page = next(manage, TempleApplyManagePage.class);
        untilShown(page, "腊八法会报名");
        ListView events = page.findViewById(R.id.listView);
        // The first event row opens its applicant detail, and txtDealWith sets that application's
        // status to 1.
        events.performItemClick(events.getChildAt(0), 0, 0);
        TempleApplyDetailPage detail = next(page, TempleApplyDetailPage.class);
        untilShown(detail, "张三");
        detail.findViewById(R.id.txtDealWith).performClick();
        Jobs.until(() -> server.getStore().find("event_applies", "id", 1).optInt("status") == 1);
        assertEquals(1, server.getStore().find("event_applies", "id", 1).optInt("status"));
        assertTrue(shown(page), shown(page).contains("浴佛节法会 欢迎随喜报名"));
        // The second event row's detail must list the name entered on the sign-up page.
        events.performItemClick(events.getChildAt(1), 1, 0);
        untilShown(next(page, TempleApplyDetailPage.class), "李四");
    }
}
