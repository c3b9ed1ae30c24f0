/*
 * Drives the account pages against a StubServer, the way a user would: open a page with Jobs.open,
 * type into its EditTexts, click its buttons. Each test then checks both sides, the App's user
 * data and login id on one side and the rows in the server's store on the other. SMS codes are
 * read back from the store's sms_codes table, not guessed. The next page in a flow is opened from
 * the intent the previous page started (Jobs.started), so each flow follows the same hand-off the
 * app makes. The server is started before and stopped after every test.
 */
package com.tellaro.buddhas.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import com.tellaro.api.encrypt.MD5;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.Jobs;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.UserData;
import com.tellaro.buddhas.dialog.CurrencyDialog;
import com.tellaro.buddhas.pages.BindingPhonePage;
import com.tellaro.buddhas.pages.LoginPage;
import com.tellaro.buddhas.pages.LogoutAccountPage;
import com.tellaro.buddhas.pages.ModifyPwdPage;
import com.tellaro.buddhas.pages.NickNamePage;
import com.tellaro.buddhas.pages.PasswordResetNextPage;
import com.tellaro.buddhas.pages.PasswordResetPage;
import com.tellaro.buddhas.pages.RegisterPage;
import com.tellaro.buddhas.pages.SettingPage;
import com.tellaro.stubserver.StubServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Log in, third-party login, register, reset the password, bind a phone, settings, close the account. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    StubServer server;
    /**
     * The running application cast to App, fetched once the server is up; tests read the logged-in
     * user and the login id from it.
     */
    App app;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        app = (App) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Casts without a check, so id must name an EditText on that page: a missing id gives a
     * NullPointerException and a view of another kind gives a ClassCastException.
     */
    static void type(android.app.Activity page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /**
     * Reads the server's users row for the phone; null means the server holds no such account,
     * which the failure tests assert.
     */
    JSONObject user(String phone) {
        return server.getStore().find("users", "phone", phone);
    }

    /**
     * The code row appears in the store only after the page's send request has been handled, so
     * this waits for it first. Reading at once could find no row and throw on getString.
     */
    String smsCode(String phone) throws Exception {
        Jobs.until(() -> server.getStore().find("sms_codes", "phone", phone) != null);
        return server.getStore().find("sms_codes", "phone", phone).getString("code");
    }

    /** The seed user logs in; the app holds the token the server issued and the page shows its prompt. */
    @Test
    public void logInWithPhoneAndPassword() throws Exception {
        // The no-argument login signs in the seed account, as the assertions on its phone and
        // token below show.
        UserData data = Jobs.login();
        assertNotNull(data);
        // The app must hold exactly the token the server stored for that user, not merely some
        // token.
        assertEquals(user("13800000001").getString("token"), data.getToken());
        assertEquals("13800000001", app.getLoginId());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStaysLoggedOut() {
        // A failed login gives null user data, and the toast must carry the server's own message
        // text.
        assertNull(Jobs.login("13800000001", "654321"));
        assertEquals("密码错误", Jobs.toast());
    }

    /**
     * WeChat can answer the app (its SDK starts the exported wxapi.WXEntryActivity); what the QQ/WeChat
     * authorisation hands LoginPage makes a new account that is asked for a phone.
     */
    @Test
    public void thirdPartyLoginOfANewAccountAsksForAPhone() throws Exception {
        // An explicit intent to the app's own wxapi.WXEntryActivity. resolveActivity returns null
        // when the manifest declares no such activity, so the assertion covers both that it is
        // declared and that it is exported.
        Intent answer = new Intent().setClassName(app.getPackageName(), app.getPackageName() + ".wxapi.WXEntryActivity");
        ResolveInfo entry = app.getPackageManager().resolveActivity(answer, 0);
        assertTrue(entry != null && entry.activityInfo.exported);
        LoginPage page = Jobs.open(LoginPage.class, null);
        // Calls the page's third-party login hook directly with a weixin account, the nickname, an
        // empty third argument and two ids, and no SDK round trip.
        page.getThridLogin("weixin", "微信用户", "", "wx-openid-1", "wx-uid-1");
        Jobs.until(() -> app.getUserData() != null);
        assertEquals("微信用户", app.getUserData().getNickname());
        Intent next = Jobs.started(page);
        assertEquals(BindingPhonePage.class.getName(), next.getComponent().getClassName());
        // Defaults to 0 when the extra is absent, so 1 shows the page passed typeid explicitly.
        assertEquals(1, next.getIntExtra("typeid", 0));
    }

    /** Register with the SMS code, then choose the nickname; the server keeps both. */
    @Test
    public void registerWithSmsCodeThenNickname() throws Exception {
        RegisterPage page = Jobs.open(RegisterPage.class, null);
        type(page, R.id.phoneEdit, "13900000009");
        // The click makes the server create the code row that smsCode waits for; typing the code
        // before that would read nothing.
        page.findViewById(R.id.codeBttn).performClick();
        type(page, R.id.codeEdit, smsCode("13900000009"));
        type(page, R.id.psdEdit, "abc12345");
        // The agreement is accepted by setting agreeImage selected directly, not by a click, so
        // the result does not depend on a click handler toggling it.
        page.findViewById(R.id.agreeImage).setSelected(true);
        page.findViewById(R.id.registerBttn).performClick();
        Jobs.until(() -> app.getUserData() != null);
        Intent next = Jobs.started(page);
        assertEquals(NickNamePage.class.getName(), next.getComponent().getClassName());

        // NickNamePage is opened with the very intent RegisterPage started, so any extras it
        // carries reach the page.
        NickNamePage nick = Jobs.open(NickNamePage.class, next);
        type(nick, R.id.nickEdit, "新居士");
        nick.findViewById(R.id.comitBtn).performClick();
        // The server row and the app's user data are checked only after the page is finishing, so
        // both must already hold the new nickname by then.
        Jobs.until(nick::isFinishing);
        assertEquals("新居士", user("13900000009").getString("nickname"));
        assertEquals("新居士", app.getUserData().getNickname());
    }

    @Test
    public void registeringWithAWrongCodeMakesNoAccount() throws Exception {
        RegisterPage page = Jobs.open(RegisterPage.class, null);
        type(page, R.id.phoneEdit, "13900000008");
        page.findViewById(R.id.codeBttn).performClick();
        String code = smsCode("13900000008");
        // Adds one and wraps modulo 1000000, zero-padded to six digits, so the typed code always
        // differs from the real one but keeps its format: 004521 becomes 004522 and 999999 becomes
        // 000000. parseInt needs the stored code to be numeric.
        type(page, R.id.codeEdit, String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        type(page, R.id.psdEdit, "abc12345");
        page.findViewById(R.id.agreeImage).setSelected(true);
        page.findViewById(R.id.registerBttn).performClick();
        // The waiting condition already compares the toast; the assertion after it restates the
        // result before checking the store and the app.
        Jobs.until(() -> "验证码错误".equals(Jobs.toast()));
        assertEquals("验证码错误", Jobs.toast());
        assertNull(user("13900000008"));
        assertNull(app.getUserData());
    }

    /** A phone number typed where the inviter's guanchan code goes is refused with a message, not a crash. */
    @Test
    public void registeringWithAPhoneNumberAsGuanchanCodeAsksForTheCode() throws Exception {
        RegisterPage page = Jobs.open(RegisterPage.class, null);
        type(page, R.id.phoneEdit, "13900000007");
        page.findViewById(R.id.codeBttn).performClick();
        type(page, R.id.codeEdit, smsCode("13900000007"));
        type(page, R.id.psdEdit, "abc12345");
        type(page, R.id.guanchanEdit, "13800000001");
        page.findViewById(R.id.agreeImage).setSelected(true);
        page.findViewById(R.id.registerBttn).performClick();
        // Checked right after the click with no wait, so the page must refuse the code
        // synchronously in the click handler; the account row stays absent.
        assertEquals("请输入正确观禅码", Jobs.toast());
        assertNull(user("13900000007"));
    }

    @Test
    public void registeringAUsedPhoneGetsNoCode() {
        RegisterPage page = Jobs.open(RegisterPage.class, null);
        type(page, R.id.phoneEdit, "13800000001");
        page.findViewById(R.id.codeBttn).performClick();
        // Waits until the code button is enabled again before the toast is read; the store must
        // still hold no code for a phone that is already registered.
        Jobs.until(() -> page.findViewById(R.id.codeBttn).isEnabled());
        assertEquals("该手机号已注册", Jobs.toast());
        assertNull(server.getStore().find("sms_codes", "phone", "13800000001"));
    }

    /** The code checks out on the first page, the second sets the new password, which then logs in. */
    @Test
    public void resetAForgottenPassword() throws Exception {
        PasswordResetPage page = Jobs.open(PasswordResetPage.class, null);
        type(page, R.id.phoneEdit, "13800000001");
        page.findViewById(R.id.codeBttn).performClick();
        type(page, R.id.codeEdit, smsCode("13800000001"));
        page.findViewById(R.id.commitBttn).performClick();
        // peekNextStartedActivity looks at the started intent without taking it off, so
        // Jobs.started can still read it on the next line.
        Jobs.until(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent next = Jobs.started(page);
        assertEquals(PasswordResetNextPage.class.getName(), next.getComponent().getClassName());

        PasswordResetNextPage second = Jobs.open(PasswordResetNextPage.class, next);
        type(second, R.id.pwdEdit, "newpass1");
        type(second, R.id.again_pwdEdit, "newpass1");
        second.findViewById(R.id.determineBttn).performClick();
        Jobs.until(second::isFinishing);
        // The server stores an MD5 of the password, so the expected value comes from the same MD5
        // helper rather than a literal; the fresh login after it proves the new password works.
        assertEquals(MD5.GetMD5Code("newpass1"), user("13800000001").getString("password_md5"));
        assertNotNull(Jobs.login("13800000001", "newpass1"));
    }

    /** A phone-less account binds a phone with its SMS code and a password. */
    @Test
    public void bindAPhoneNumber() throws Exception {
        LoginPage login = Jobs.open(LoginPage.class, null);
        // A qq login of a new account gives a phone-less user, which is what BindingPhonePage
        // needs.
        login.getThridLogin("qq", "QQ用户", "", "qq-openid-1", "qq-uid-1");
        Jobs.until(() -> app.getUserData() != null);

        // Opened with the intent LoginPage started, so the page gets the same extras the login
        // flow passes.
        BindingPhonePage page = Jobs.open(BindingPhonePage.class, Jobs.started(login));
        type(page, R.id.phoneEdit, "13700000007");
        page.findViewById(R.id.codeBttn).performClick();
        type(page, R.id.codeEdit, smsCode("13700000007"));
        type(page, R.id.pwdEdit, "bind1234");
        type(page, R.id.again_pwdEdit, "bind1234");
        page.findViewById(R.id.comitBtn).performClick();
        // Binding ends in a CurrencyDialog; its positive button is what finishes the page.
        Jobs.until(() -> ShadowDialog.getLatestDialog() instanceof CurrencyDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // JSONObject.getString returns the value as text whether the row stores a number or a
        // string, so the app's int userid is turned into a String to compare.
        assertEquals(String.valueOf(app.getUserData().getUserid()), user("13700000007").getString("userid"));
        assertEquals("13700000007", app.getUserData().getUserphone());
        // Checked at once after the dialog's button, with no wait, so the page must call finish in
        // that click.
        assertTrue(page.isFinishing());
    }

    /** Change the password in the settings, then log out there. */
    @Test
    public void changePasswordThenLogOut() throws Exception {
        Jobs.login();
        SettingPage settings = Jobs.open(SettingPage.class, null);
        settings.findViewById(R.id.modifyPwdFrame).performClick();
        // Settings starts ModifyPwdPage; the test opens it from that started intent.
        ModifyPwdPage modify = Jobs.open(ModifyPwdPage.class, Jobs.started(settings));
        // The seed account's password, the same one whose MD5 the wrong-old-password test expects
        // to stay unchanged.
        type(modify, R.id.old_pwdEdit, "123456");
        type(modify, R.id.new_pwdEdit, "654321");
        type(modify, R.id.again_pwdEdit, "654321");
        modify.findViewById(R.id.determineBttn).performClick();
        Jobs.until(modify::isFinishing);
        assertEquals(MD5.GetMD5Code("654321"), user("13800000001").getString("password_md5"));

        settings.findViewById(R.id.quitAccountBttn).performClick();
        // The latest dialog after the quit click is taken as the confirmation; its positive button
        // does the logout.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.positiveButton).performClick();
        Jobs.until(settings::isFinishing);
        assertNull(app.getUserData());
        // Logging out clears the user's token on the server to an empty string, not just the app's
        // copy.
        assertEquals("", user("13800000001").getString("token"));
    }

    @Test
    public void wrongOldPasswordKeepsThePassword() throws Exception {
        Jobs.login();
        ModifyPwdPage modify = Jobs.open(ModifyPwdPage.class, null);
        type(modify, R.id.old_pwdEdit, "000000");
        type(modify, R.id.new_pwdEdit, "654321");
        type(modify, R.id.again_pwdEdit, "654321");
        modify.findViewById(R.id.determineBttn).performClick();
        Jobs.until(() -> "旧密码错误".equals(Jobs.toast()));
        assertEquals(MD5.GetMD5Code("123456"), user("13800000001").getString("password_md5"));
        // A refused change keeps the page open, so the user can retype.
        assertTrue(!modify.isFinishing());
    }

    /** Close the account; the server drops it and the app forgets the login. */
    @Test
    public void deleteTheAccount() throws Exception {
        Jobs.login();
        LogoutAccountPage page = Jobs.open(LogoutAccountPage.class, null);
        page.findViewById(R.id.logoutCarefulBttn).performClick();
        Jobs.until(page::isFinishing);
        // Closing the account removes the users row entirely, and the app's login id falls back to
        // an empty string.
        assertNull(user("13800000001"));
        assertNull(app.getUserData());
        assertEquals("", app.getLoginId());
    }
}
