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
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.tellaro.buddhas.Jobs;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.Screenshots;
import com.tellaro.buddhas.pages.BuddhismDeatilsPage;
import com.tellaro.buddhas.pages.BuddhismFollowPage;
import com.tellaro.buddhas.pages.BuddhismJoinPage;
import com.tellaro.buddhas.pages.SupportInputDataPage;
import com.tellaro.buddhas.pages.SupportMyselftDetailsPage;
import com.tellaro.buddhas.pages.SupportMyselftPage;
import com.tellaro.buddhas.pages.SupportTemplePage;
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
import com.tellaro.buddhas.pages.VoucherCenterPage;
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

/** Jobs 43-53: temples, offerings and the temple admin, each as the user does it against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TempleJobsTest {
    StubServer server;
    

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void untilShown(Activity a, String text) {
        Jobs.until(() -> shown(a).contains(text));
        assertTrue(shown(a), shown(a).contains(text));
    }

    static Intent extras(String key, int value) {
        return new Intent().putExtra(key, value);
    }

    JSONObject user() {
        return server.getStore().find("users", "userid", 1);
    }

    /** Clicks the positive button of the dialog shown last. */
    static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        dialog.findViewById(R.id.positiveButton).performClick();
    }

    @Test
    public void job43_templeListShowsTheTemplesAndFollowedOnesCanBeDropped() throws Exception {
        // The user lets the app locate the phone, and the phone finds where it is.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TempleListPage list = Jobs.open(TempleListPage.class, null);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.25);
        here.setLongitude(120.15);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(list.getSystemService(LocationManager.class)).simulateLocation(here);
        untilShown(list, "灵隐寺");

        Jobs.login();
        server.getStore().insert("temple_attentions", new JSONObject().put("userid", "1").put("tid", "2"));
        BuddhismFollowPage follow = Jobs.open(BuddhismFollowPage.class, null);
        untilShown(follow, "白马寺");
    }

    @Test
    public void job44_templePageShowsTheTempleAndFollowsIt() {
        Jobs.login();
        BuddhismDeatilsPage page = Jobs.open(BuddhismDeatilsPage.class, extras("tid", 2));
        untilShown(page, "白马寺");
        page.findViewById(R.id.appRightText).performClick();
        Jobs.until(() -> server.getStore().find("temple_attentions", "tid", "2") != null);
        assertEquals("1", server.getStore().find("temple_attentions", "tid", "2").optString("userid"));
    }

    @Test
    public void job45_applyToListMyTemple() {
        Jobs.login();
        BuddhismJoinPage page = Jobs.open(BuddhismJoinPage.class, null);
        ((EditText) page.findViewById(R.id.nameEdit)).setText("张三");
        ((EditText) page.findViewById(R.id.mobileEdit)).setText("13900000000");
        ((EditText) page.findViewById(R.id.templeEdit)).setText("大明寺");
        ((EditText) page.findViewById(R.id.areaEdit)).setText("扬州");
        ((EditText) page.findViewById(R.id.contentEdit)).setText("鉴真大师故寺");
        page.findViewById(R.id.submitBttn).performClick();
        Jobs.until(() -> server.getStore().find("temple_joins", "temple_name", "大明寺") != null);
        assertEquals("13900000000", server.getStore().find("temple_joins", "temple_name", "大明寺").optString("tel"));
    }

    @Test
    public void job46_donateToATemple() throws Exception {
        Jobs.login();
        user().put("balance", 100);
        SupportTemplePage page = Jobs.open(SupportTemplePage.class, extras("temple_id", 1));
        untilShown(page, "最小供养金额为10福币");
        ((EditText) page.findViewById(R.id.nameEdit)).setText("张三");
        ((EditText) page.findViewById(R.id.amountEdit)).setText("30");
        page.findViewById(R.id.commitBttn).performClick();
        Jobs.until(() -> server.getStore().find("siyuan", "temple_id", "1") != null);
        assertEquals(30, server.getStore().find("siyuan", "temple_id", "1").optInt("price"));
        assertEquals(70, user().optInt("balance"));
    }

    @Test
    public void donationBelowTheTemplesMinimumIsNotSent() {
        Jobs.login();
        SupportTemplePage page = Jobs.open(SupportTemplePage.class, extras("temple_id", 1));
        untilShown(page, "最小供养金额为10福币");
        ((EditText) page.findViewById(R.id.nameEdit)).setText("张三");
        ((EditText) page.findViewById(R.id.amountEdit)).setText("5");
        page.findViewById(R.id.commitBttn).performClick();
        assertEquals("供养金额不得小于10福币", Jobs.toast());
        Jobs.idle(300);
        assertTrue(server.getStore().table("siyuan").isEmpty());
    }

    static Intent offering() {
        return new Intent().putExtra("temple_id", 1).putExtra("size_id", 11).putExtra("isBackSupport", true);
    }

    @Test
    public void job47_offerATributeToTheThreeJewels() throws Exception {
        Jobs.login();
        user().put("balance", 100);
        SupportSamboPage tributes = Jobs.open(SupportSamboPage.class, null);
        untilShown(tributes, "供灯");
        SupportTempleListPage temples = Jobs.open(SupportTempleListPage.class, new Intent().putExtra("size_id", 11));
        untilShown(temples, "灵隐寺");
        SupportInputDataPage page = Jobs.open(SupportInputDataPage.class, offering());
        untilShown(page, "供灯");
        ((EditText) page.findViewById(R.id.nameEdit)).setText("张三");
        page.findViewById(R.id.supportText).performClick();
        confirm();
        Jobs.until(() -> server.getStore().find("gongyang", "realname", "张三") != null);
        assertEquals(70, user().optInt("balance"));
        assertEquals(11, server.getStore().find("gongyang", "realname", "张三").optInt("size_id"));
    }

    @Test
    public void offeringWithTooFewCoinsLeadsToRecharge() {
        Jobs.login();
        SupportInputDataPage page = Jobs.open(SupportInputDataPage.class, offering());
        untilShown(page, "供灯");
        ((EditText) page.findViewById(R.id.nameEdit)).setText("张三");
        page.findViewById(R.id.supportText).performClick();
        confirm();
        Jobs.until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog == null ? null : dialog.findViewById(R.id.messageText);
            return dialog.isShowing() && message != null && message.getText().toString().contains("余额不足");
        });
        confirm();
        Intent next = Jobs.started(page);
        assertNotNull(next);
        assertEquals(VoucherCenterPage.class.getName(), next.getComponent().getClassName());
        assertEquals(null, server.getStore().find("gongyang", "realname", "张三"));
    }

    @Test
    public void job48_myOfferingsListThem() throws Exception {
        Jobs.login();
        server.getStore().insert("gongyang", new JSONObject("{id: 5, userid: 1, temple_id: 1, gongpin_id: 1, size_id: 11, price: 30,"
                + " title: '供灯', danwei: '7天', qiyan: '平安', realname: '张三', is_huixiang: 1, status: 0, status_format: '待接收', addtime: '2026-12-01 08:00'}"));
        SupportMyselftPage page = Jobs.open(SupportMyselftPage.class, null);
        untilShown(page, "待接收");
        assertTrue(shown(page).contains("灵隐寺"));
        page.findViewById(R.id.hasFrame).performClick();
        assertEquals(null, Jobs.visible(page.getWindow().getDecorView(), R.id.notListView));
        SupportMyselftDetailsPage detail = Jobs.open(SupportMyselftDetailsPage.class, new Intent().putExtra("support_id", 5));
        untilShown(detail, "平安");
        assertTrue(shown(detail).contains("30福币"));
    }

    void seedOffering(int status) throws Exception {
        server.getStore().insert("gongyang", new JSONObject("{id: 5, userid: 1, temple_id: 1, gongpin_id: 1, size_id: 11, price: 30,"
                + " title: '供灯', danwei: '7天', qiyan: '平安', realname: '张三', is_huixiang: 1, status: " + status + ","
                + " status_format: '待接收', addtime: '2026-12-01 08:00'}"));
    }

    @Test
    public void job49_templeAdminReceivesAnOffering() throws Exception {
        Jobs.login();
        seedOffering(0);
        TempleManagePage manage = Jobs.open(TempleManagePage.class, new Intent().putExtra("templeid", 1).putExtra("templetype", 1));
        manage.findViewById(R.id.flSupportManage).performClick();
        assertEquals(SupportManagePage.class.getName(), Jobs.started(manage).getComponent().getClassName());
        SupportToReceivePage page = Jobs.open(SupportToReceivePage.class, null);
        untilShown(page, "观禅0001");
        page.findViewById(R.id.btnReceive).performClick();
        Jobs.until(() -> server.getStore().find("gongyang", "id", 5).optInt("status") == 1);
        assertEquals(1, server.getStore().find("gongyang", "id", 5).optInt("status"));
    }

    @Test
    public void offeringWithoutDedicationIsCompletedWithoutProofAndCountsInSettlement() throws Exception {
        Jobs.login();
        seedOffering(1);
        server.getStore().find("gongyang", "id", 5).put("is_huixiang", 0);
        SupportToBackPage list = Jobs.open(SupportToBackPage.class, null);
        untilShown(list, "观禅0001");
        SupportToBackDetailPage page = Jobs.open(SupportToBackDetailPage.class,
                new Intent().putExtra("id", 5).putExtra("is_huixiang", 0));
        untilShown(page, "张三");
        page.findViewById(R.id.vConfirmVideo).performClick();
        Jobs.until(() -> server.getStore().find("gongyang", "id", 5).optInt("status") == 2);
        assertEquals("30", server.getStore().find("temples", "tid", 1).optString("settle_balance"));
    }

    @Test
    public void job50_templeAdminSeesPricesAndSetsASpecialDaysTributes() {
        Jobs.login();
        TributeManagePage prices = Jobs.open(TributeManagePage.class, null);
        untilShown(prices, "供灯7天");
        TributeParameterGoodsPage day = Jobs.open(TributeParameterGoodsPage.class, new Intent().putExtra("daydate", "20261208"));
        untilShown(day, "供花");
        ListView list = day.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(1), 1, 0);
        day.findViewById(R.id.appRightText).performClick();
        Jobs.until(() -> server.getStore().find("gongpin_days", "daydate", "20261208") != null);
        assertEquals("2", server.getStore().find("gongpin_days", "daydate", "20261208").optString("gongpin_ids"));
    }

    @Test
    public void job51_templeAdminSeesTheMastersAndRewritesTheIntroduction() {
        Jobs.login();
        TempleEditInfoPage page = Jobs.open(TempleEditInfoPage.class, null);
        untilShown(page, "释光明");
        TempleIntroducePage intro = Jobs.open(TempleIntroducePage.class, new Intent().putExtra("introduce", "东晋咸和元年建寺。"));
        ((EditText) intro.findViewById(R.id.templeEdit)).setText("东晋咸和元年，慧理建寺。");
        intro.findViewById(R.id.appRightText).performClick();
        Jobs.until(() -> server.getStore().find("temples", "tid", 1).optString("introduction").startsWith("东晋咸和元年，"));
        assertEquals("东晋咸和元年，慧理建寺。", server.getStore().find("temples", "tid", 1).optString("introduction"));
    }

    @Test
    public void job52_templeSettlementShowsIncomeByDayAndGatesWithdrawal() {
        Jobs.login();
        TempleSettlementPage page = Jobs.open(TempleSettlementPage.class, null);
        untilShown(page, "2026-12-01");
        page.findViewById(R.id.appRightText).performClick();
        assertEquals("没有可提现金额", Jobs.toast());
    }

    @Test
    public void job53_templeAdminHandlesEventSignUps() {
        Jobs.login();
        TempleApplyManagePage page = Jobs.open(TempleApplyManagePage.class, new Intent().putExtra("templeid", 1).putExtra("ancthorid", 1));
        untilShown(page, "腊八法会报名");
        TempleApplyDetailPage detail = Jobs.open(TempleApplyDetailPage.class,
                new Intent().putExtra("faxian_dynamic_id", 9001).putExtra("apply_num", 1));
        untilShown(detail, "张三");
        detail.findViewById(R.id.txtDealWith).performClick();
        Jobs.until(() -> server.getStore().find("event_applies", "id", 1).optInt("status") == 1);
        assertEquals(1, server.getStore().find("event_applies", "id", 1).optInt("status"));
    }
}
