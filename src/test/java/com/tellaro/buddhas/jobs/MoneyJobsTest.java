/*
 * Robolectric tests that drive the app's coin, membership, earnings, invitation, shop and web
 * pages against a StubServer, then check both what the screens show and the rows in the server's
 * store. A new server is started before each test and stopped after it. The user and orders
 * helpers read the store directly, and filled waits for a list to lay out rows. Navigation is
 * chained by hand: Jobs.started returns the intent a page launched, and that intent is passed to
 * Jobs.open for the next page. Results that flow back are delivered with
 * shadowOf(...).receiveResult.
 */
package com.tellaro.buddhas.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.Jobs;
import com.tellaro.buddhas.MainActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.common.AppConstants;
import com.tellaro.buddhas.pages.ExchangePage;
import com.tellaro.buddhas.pages.InvitationPage;
import com.tellaro.buddhas.pages.LoginPage;
import com.tellaro.buddhas.pages.MyProfitPage;
import com.tellaro.buddhas.pages.VoucherCenterPage;
import com.tellaro.buddhas.pages.VoucherPayment;
import com.tellaro.buddhas.pages.VoucherRecordPage;
import com.tellaro.buddhas.pages.WebViewPage;
import com.tellaro.buddhas.pages.WithRecordPage;
import com.tellaro.buddhas.pages.WithdrawalsPage;
import com.tellaro.buddhas.tencent.LivePublishActivity;
import com.tellaro.stubserver.StubServer;
import com.youzan.androidsdk.event.AbsAuthEvent;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Buying coins (never paid), earnings and withdrawals, invites, the shop tab, web pages. */
@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest {
    /**
     * Reassigned before each test by startServer; tests seed and read its store directly.
     */
    StubServer server;
    App app;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        // The Robolectric application cast to App, so tests can set the version name and
        // first-start flag, read user data, and grant permissions through its shadow.
        app = (App) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        // Runs after every test, including failed ones, so each server started in startServer is
        // stopped.
        server.stop();
    }

    JSONObject user(int userid) {
        // The users row whose userid equals the argument; tests call put on it to set balances
        // before they act.
        return server.getStore().find("users", "userid", userid);
    }

    List<JSONObject> orders() {
        // Rows of the orders table; tests check its size and the status and price of the first
        // row.
        return server.getStore().table("orders");
    }

    static void filled(AbsListView list) {
        // Polls until at least one child is laid out, because callers use getChildAt(0) or adapter
        // rows that appear only once the packages or pay types have loaded.
        Jobs.until(() -> list.getChildCount() > 0);
    }

    /** From the coin page to the payment page with the chosen package, as the My tab opens it. */
    VoucherPayment paymentFor60Coins() {
        // Opened with an empty intent, unlike the membership test, which passes the intent
        // MainActivity started.
        VoucherCenterPage center = Jobs.open(VoucherCenterPage.class, new Intent());
        AbsListView packages = center.findViewById(R.id.amountGridView);
        filled(packages);
        // Clicking concernLinear in the first cell selects that package; the amount check below
        // shows it is the 60-coin one.
        packages.getChildAt(0).findViewById(R.id.concernLinear).performClick();
        center.findViewById(R.id.amountOlderBttn).performClick();
        // Submitting with amountOlderBttn makes the centre start the payment page; that intent
        // carries the amount extra.
        Intent pay = Jobs.started(center);
        assertEquals("60", pay.getStringExtra("amount"));
        VoucherPayment payment = Jobs.open(VoucherPayment.class, pay);
        // Waits for the pay-type list so callers can click its rows.
        filled(payment.findViewById(R.id.listView));
        return payment;
    }

    /** Buy 60 coins with Alipay; the stand-in answers cancelled, so the order stays unpaid and no coin comes. */
    @Test
    public void buyCoinsWithAlipayEndsCancelled() throws Exception {
        Jobs.login();
        VoucherPayment payment = paymentFor60Coins();
        // Pays without picking a type; the page then finishes and shows the toast checked below.
        payment.findViewById(R.id.comtBttn).performClick();
        Jobs.until(payment::isFinishing);
        assertEquals("支付已取消", Jobs.toast());
        // Exactly one order is written, priced 6 for the 60 coins, and it stays unpaid while user
        // 1's balance stays 0.
        assertEquals(1, orders().size());
        assertEquals("unpaid", orders().get(0).getString("status"));
        assertEquals("6", orders().get(0).getString("price"));
        assertEquals(0, user(1).optInt("balance"));
    }

    /** Picks the coin balance (the list's third pay type) and pays. */
    static void payWithCoins(VoucherPayment payment) {
        AbsListView types = payment.findViewById(R.id.listView);
        // Builds row 2 through the adapter instead of using getChildAt, so the click does not
        // depend on how many rows are laid out.
        types.getAdapter().getView(2, null, types).findViewById(R.id.checkImg).performClick();
        payment.findViewById(R.id.comtBttn).performClick();
    }

    @Test
    public void coinsAreNotBoughtWithCoins() throws Exception {
        Jobs.login();
        // With 100 coins on hand, the refusal below cannot come from a lack of funds.
        user(1).put("balance", 100);
        VoucherPayment payment = paymentFor60Coins();
        payWithCoins(payment);
        // Polls for the refusal toast; the page stays open, and neither the order nor the 100
        // coins change.
        Jobs.until(() -> "福币不能用福币购买".equals(Jobs.toast()));
        assertFalse(payment.isFinishing());
        assertEquals("unpaid", orders().get(0).getString("status"));
        assertEquals(100, user(1).optInt("balance"));
    }

    /**
     * An anchor buys a month's membership from My:calendarLayout with the coin balance (the coins are the test's
     * own); the membership centre shows its validity, the records the package, its price and validity, and the go-live
     * gate lets the anchor on.
     */
    @Test
    public void membershipPaidWithCoinsOpensTheLiveGate() throws Exception {
        // Permissions are granted up front; the last step expects pushImage to start
        // LivePublishActivity directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // Marks the app as already started at this version, the same setup the shop tab test does
        // before opening MainActivity.
        app.saveAppVersionName(App.getVersionName());
        app.setFirstStart(false);
        // 800 coins covers both purchases at 10 coins a yuan: the 30-yuan month takes 300 (800 to
        // 500) and the 50-yuan donation takes the last 500 (500 to 0).
        user(201).put("balance", 800);
        Jobs.login("13800000201", "123456");
        MainActivity main = Jobs.open(MainActivity.class, null);
        // menu_more switches to the My tab; the wait makes sure calendarLayout is on screen before
        // it is clicked.
        main.findViewById(R.id.menu_more).performClick();
        Jobs.until(() -> main.findViewById(R.id.calendarLayout).isShown());
        main.findViewById(R.id.calendarLayout).performClick();
        // Opening the centre with the intent MainActivity started puts it on the membership tab,
        // as the assertions below show.
        VoucherCenterPage center = Jobs.open(VoucherCenterPage.class, Jobs.started(main));
        AbsListView packages = center.findViewById(R.id.vipGridView);
        filled(packages);
        assertTrue(center.findViewById(R.id.menuVipFrame).isSelected() && packages.isShown());
        assertFalse(center.findViewById(R.id.amountGridView).isShown() || center.findViewById(R.id.donateInputEdit).isShown());
        packages.getChildAt(0).findViewById(R.id.concernLinear).performClick();
        center.findViewById(R.id.vipOlderBttn).performClick();
        Intent pay = Jobs.started(center);
        VoucherPayment payment = Jobs.open(VoucherPayment.class, pay);
        filled(payment.findViewById(R.id.listView));
        payWithCoins(payment);
        Jobs.until(payment::isFinishing);
        // 800 − 500 = 300 coins, the 30-yuan month at 10 coins a yuan.
        assertEquals(500, user(201).optInt("balance"));

        // The expected end date is one calendar month from now in yyyy-MM-dd; Locale.ROOT keeps
        // the digits ASCII so it matches the page text.
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, 1);
        String end = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(month.getTime());
        // The two activities are built separately, so the payment page's result intent is
        // delivered to the centre by hand as an OK result for the pay request.
        shadowOf(center).receiveResult(pay, Activity.RESULT_OK, shadowOf(payment).getResultIntent());
        // Once the result arrives, the centre shows the new end date in vipMoneyText.
        Jobs.until(() -> end.contentEquals(((TextView) center.findViewById(R.id.vipMoneyText)).getText()));
        center.findViewById(R.id.appRightText).performClick();
        VoucherRecordPage records = Jobs.open(VoucherRecordPage.class, Jobs.started(center));
        // The membership record is expected to show the end date, the price and the package name.
        Jobs.until(() -> Jobs.shown(records).contains(end));
        assertTrue(Jobs.shown(records), Jobs.shown(records).contains("30元 月度会员"));
        // Switches to the donation tab; selection and visibility flip as the two assertions check.
        Jobs.visible(center.findViewById(R.id.menuFrame), R.id.menuDonateFrame).performClick();
        assertTrue(center.findViewById(R.id.menuDonateFrame).isSelected() && center.findViewById(R.id.donateInputEdit).isShown());
        assertFalse(packages.isShown() || center.findViewById(R.id.menuVipFrame).isSelected());
        // A donation of 50 paid from the coins shows in 捐赠记录 with its amount
        ((EditText) center.findViewById(R.id.donateInputEdit)).setText("50");
        // Submits the typed 50 and leads to a payment page like the other purchases.
        center.findViewById(R.id.donateOlderBttn).performClick();
        VoucherPayment donation = Jobs.open(VoucherPayment.class, Jobs.started(center));
        filled(donation.findViewById(R.id.listView));
        payWithCoins(donation);
        Jobs.until(donation::isFinishing);
        // 50 yuan × 10 = 500 coins, which empties the 500 left after the membership.
        assertEquals(0, user(201).optInt("balance"));
        // The same record button, pressed while the donation tab is selected, now lists the
        // donation.
        center.findViewById(R.id.appRightText).performClick();
        VoucherRecordPage donations = Jobs.open(VoucherRecordPage.class, Jobs.started(center));
        Jobs.until(() -> Jobs.shown(donations).contains("50元"));
        assertTrue(Jobs.shown(donations), Jobs.shown(donations).contains("50元 捐赠善款"));

        main.findViewById(R.id.pushImage).performClick();
        // Waits for the main screen to start an activity, then checks that it is the live
        // publishing page.
        Jobs.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LivePublishActivity.class.getName(), Jobs.started(main).getComponent().getClassName());
    }

    @Test
    public void weChatPayWithoutTheWeChatAppMakesNoOrder() {
        Jobs.login();
        VoucherPayment payment = paymentFor60Coins();
        AbsListView types = payment.findViewById(R.id.listView);
        // Row 1 is the WeChat option; no WeChat app is installed in the test environment.
        types.getAdapter().getView(1, null, types).findViewById(R.id.checkImg).performClick();
        payment.findViewById(R.id.comtBttn).performClick();
        // Checked right after the click, with no wait, since the page refuses before it makes any
        // order.
        assertEquals("您尚未安装微信或者安装的微信版本不支持", Jobs.toast());
        assertTrue(orders().isEmpty());
    }

    /** An anchor sees the earnings and withdraws them all to the bound bank card; the record names the channel. */
    @Test
    public void withdrawEarningsToTheBankCard() throws Exception {
        Jobs.login("13800000002", "123456");
        // The extra venerate is set to 1; for user 2 the earnings page then shows 150.00.
        MyProfitPage profit = Jobs.open(MyProfitPage.class, new Intent().putExtra("venerate", 1));
        Jobs.until(() -> "150.00".contentEquals(((TextView) profit.findViewById(R.id.moneyText)).getText()));
        profit.findViewById(R.id.appRightText).performClick();
        WithdrawalsPage withdraw = Jobs.open(WithdrawalsPage.class, Jobs.started(profit));
        EditText money = withdraw.findViewById(R.id.moneyEdit);
        // The withdrawal form prefills the whole 150.00, so the submit below withdraws everything.
        Jobs.until(() -> "150.00".equals(money.getText().toString()));
        withdraw.findViewById(R.id.comtBttn).performClick();
        // The records page is started only after the withdrawal request has gone through.
        Jobs.until(() -> shadowOf(withdraw).peekNextStartedActivity() != null);
        WithRecordPage records = Jobs.open(WithRecordPage.class, Jobs.started(withdraw));
        Jobs.until(() -> Jobs.shown(records).contains("150.00"));
        assertTrue(Jobs.shown(records), Jobs.shown(records).contains("银行卡"));
        // One withdrawal is stored for user 2 at 150.00, and rmb_balance drops to 0.
        JSONObject request = server.getStore().find("withdrawals", "userid", 2);
        assertEquals("150.00", request.getString("amount"));
        assertEquals(0.0, user(2).getDouble("rmb_balance"), 0.001);
    }

    /** The invite balance shows on the invitation page; 5 yuan of it become 50 coins. */
    @Test
    public void exchangeInviteRewardsForCoins() throws Exception {
        Jobs.login("13800000002", "123456");
        InvitationPage invitation = Jobs.open(InvitationPage.class, null);
        // User 2's invite balance is 50.00 before the exchange.
        Jobs.until(() -> "50.00".contentEquals(((TextView) invitation.findViewById(R.id.moneyText)).getText()));
        invitation.findViewById(R.id.exchangeText).performClick();
        ExchangePage exchange = Jobs.open(ExchangePage.class, Jobs.started(invitation));
        ((EditText) exchange.findViewById(R.id.moneyEdit)).setText("5");
        exchange.findViewById(R.id.exchangeText).performClick();
        Jobs.until(exchange::isFinishing);
        // 50.00 − 5 leaves 45 in gd_balance; 5 yuan at 10 coins a yuan adds 50 coins to balance.
        assertEquals(45.0, user(2).getDouble("gd_balance"), 0.001);
        assertEquals(50.0, user(2).getDouble("balance"), 0.001);
    }

    /** A long press on the invite QR code asks for storage; once the person allows it, saving is offered. */
    @Test
    public void allowingStorageOffersToSaveTheInviteQrCode() throws Exception {
        Jobs.login("13800000002", "123456");
        InvitationPage invitation = Jobs.open(InvitationPage.class, null);
        Jobs.until(() -> "50.00".contentEquals(((TextView) invitation.findViewById(R.id.moneyText)).getText()));
        invitation.findViewById(R.id.qr_codeImg).performLongClick();
        // Reads back the permission request the long press made.
        ShadowActivity.PermissionsRequest asked = shadowOf(invitation).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // Robolectric does not answer permission requests on its own; a new int[n] is all zeros,
        // which is PERMISSION_GRANTED for each permission.
        invitation.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        // The dialog the page shows once the permission is granted.
        Dialog save = ShadowDialog.getLatestDialog();
        assertTrue(save != null && save.isShowing());
        assertEquals("保存二维码到相册", ((TextView) save.findViewById(R.id.messageText)).getText().toString());
    }

    /** The shop tab opens the Youzan shop in its browser; when the shop asks for a login, the user's token reaches it. */
    @Test
    public void theShopTabLoadsTheShop() throws Exception {
        app.saveAppVersionName(App.getVersionName());
        app.setFirstStart(false);
        Jobs.login();
        MainActivity shell = Jobs.open(MainActivity.class, null);
        shell.findViewById(R.id.menu_second).performClick();
        // Gives the shop tab 300 ms to show the browser and start loading before the checks.
        Jobs.idle(300);
        WebView browser = shell.findViewById(R.id.mYouzanBrowser);
        assertTrue(browser.isShown());
        // Robolectric's shadow records the last URL the browser was asked to load.
        assertEquals(AppConstants.getHttpYouzanUrl(), shadowOf(browser).getLastLoadedUrl());

        // mAuthEvent is a private field of the SDK browser, so reflection is needed to fire it
        // directly, as the shop's login request would.
        Field auth = browser.getClass().getDeclaredField("mAuthEvent");
        auth.setAccessible(true);
        ((AbsAuthEvent) auth.get(browser)).call(shell, true);
        // Waits until the server has stored a youzan_users row for user 1, the user Jobs.login
        // signed in.
        Jobs.until(() -> server.getStore().find("youzan_users", "open_user_id", 1) != null);
        // The expected cookie is built from that row's cookie_value.
        String cookie = "open_cookie_YOUR_CLIENT_ID=" + server.getStore().find("youzan_users", "open_user_id", 1).getString("cookie_value");
        // Polls until CookieManager holds the cookie for the shop URL.
        Jobs.until(() -> cookie.equals(CookieManager.getInstance().getCookie(AppConstants.getHttpYouzanUrl())));
        assertEquals(cookie, CookieManager.getInstance().getCookie(AppConstants.getHttpYouzanUrl()));
    }

    /** A web page asks the user to log in through its JS bridge, then reloads as that user. */
    @Test
    public void aWebPageLogsTheUserInAndReloadsAsThem() throws Exception {
        // The reload is expected to append &userid and &token to this query string.
        String url = server.getBaseUrl() + "/index.php?m=Home&c=Sign&a=index";
        WebViewPage page = Jobs.open(WebViewPage.class, new Intent().putExtra("title", "签到").putExtra("url", url));
        // The WebView is found as the first child of conatinerView rather than by its own id.
        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.conatinerView)).getChildAt(0);
        // The shadow keeps every JavaScript interface added to the WebView; "android" is the name
        // the page calls.
        Object bridge = shadowOf(web).getJavascriptInterface("android");
        // The bridge's class is not visible to the test, so userToLogin is invoked reflectively.
        bridge.getClass().getMethod("userToLogin").invoke(bridge);
        Intent login = Jobs.started(page);
        assertEquals(LoginPage.class.getName(), login.getComponent().getClassName());

        // Logs in before sending the result, so the app's user data holds the token the reloaded
        // URL needs.
        Jobs.login();
        shadowOf(page).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("login", true));
        // Looked up again after the result, so the check reads whichever WebView the container now
        // holds.
        WebView reloaded = (WebView) ((ViewGroup) page.findViewById(R.id.conatinerView)).getChildAt(0);
        // Expected URL: the original one plus userid=1 and the token of the logged-in user.
        assertEquals(url + "&userid=1&token=" + app.getUserData().getToken(), shadowOf(reloaded).getLastLoadedUrl());
    }
}
