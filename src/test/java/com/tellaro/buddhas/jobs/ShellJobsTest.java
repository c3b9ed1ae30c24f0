/*
 * Tests the app shell under Robolectric: the launch screen with its start ad, the first-start lead
 * pages, tab switching and leaving, the forced update dialog, JPush registration, notifications
 * and messages, a deep link, and being kicked offline by the IM. Each test starts its own
 * StubServer, seeds the store rows it needs and opens activities with Jobs.open, following started
 * Intents between pages. Tests that must skip the lead pages call notFirstStart before opening
 * anything. Pushes arrive as broadcasts to the app, and dialogs are found through ShadowDialog.
 */
package com.tellaro.buddhas.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.tellaro.buddhas.Jobs.visible;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import cn.jpush.android.api.JPushInterface;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.Jobs;
import com.tellaro.buddhas.LoadingPageActivity;
import com.tellaro.buddhas.MainActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.pages.AlertDialogPage;
import com.tellaro.buddhas.pages.FragmentYouZanShopView;
import com.tellaro.buddhas.pages.HomeAnchorPage;
import com.tellaro.buddhas.pages.LeadAlbum;
import com.tellaro.buddhas.pages.LoginPage;
import com.tellaro.buddhas.pages.WebViewPage;
import com.tellaro.buddhas.pages.WithRecordPage;
import com.tellaro.buddhas.tencent.LivePlayerActivity;
import com.tellaro.buddhas.tencent.logic.TCIMInitMgr;
import com.tellaro.buddhas.widget.SplashView;
import com.tellaro.stubserver.StubServer;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import com.tellaro.buddhas.dialog.AppUpdateDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** The start ad, the lead pages, the tabs, the update, pushes and deep links, the kick-off. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    StubServer server;
    /**
     * The application under test, taken from Robolectric for each test. Its stored flags decide
     * which pages a launch goes through.
     */
    App app;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        // The cast holds because the application Robolectric creates is the app's own App class.
        app = (App) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Stores the current version name and clears the first-start flag, so the app treats the
     * launch as a later one.
     */
    void notFirstStart() {
        app.saveAppVersionName(App.getVersionName());
        app.setFirstStart(false);
    }

    /**
     * Depth-first search that returns the first view, in child order, that is an instance of cls,
     * or null. v itself is checked first, so a match at the root is returned at once.
     */
    static View find(View v, Class<?> cls) {
        if (cls.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Tapping the start ad leads through MainActivity to the ad's page. */
    @Test
    public void tappingTheStartAdOpensItsPage() throws Exception {
        // The start ad is only reached on a launch that is not the first.
        notFirstStart();
        // linkurl and bannerid 7 are checked below as the url and id extras of the page that
        // opens.
        server.getStore().insert("start_ads", new JSONObject().put("type", "0").put("pic", "").put("showtime", 5)
                .put("title", "法会").put("linkurl", server.getBaseUrl() + "/event.html").put("bannerid", 7));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LoadingPageActivity loading = Jobs.open(LoadingPageActivity.class, launcher);
        // The splash view appears only after the ad has loaded, so the test waits until it is in
        // the window.
        Jobs.until(() -> find(loading.getWindow().getDecorView(), SplashView.class) != null);
        ((ViewGroup) find(loading.getWindow().getDecorView(), SplashView.class)).getChildAt(0).performClick();
        // Tapping the ad's first child hands the ad to MainActivity instead of opening its page
        // directly.
        Intent main = Jobs.started(loading);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity shell = Jobs.open(MainActivity.class, main);
        // MainActivity starts the ad's page itself from the Intent it received.
        Intent page = Jobs.started(shell);
        assertEquals(WebViewPage.class.getName(), page.getComponent().getClassName());
        assertEquals(server.getBaseUrl() + "/event.html", page.getStringExtra("url"));
        assertEquals(7, page.getIntExtra("id", 0));
    }

    /** On the last lead page the user agrees to the privacy policy and reaches MainActivity, once. */
    @Test
    public void agreeingOnTheLeadPagesEndsTheFirstStart() {
        // notFirstStart is not called, so the app still counts this as its first start.
        LeadAlbum lead = Jobs.open(LeadAlbum.class, null);
        View start = null;
        View pager = lead.findViewById(R.id.pagerview);
        // Scrolls the pager vertically one page height at a time, up to three pages, until the
        // start image is visible. Page 2, for example, scrolls to twice the height.
        for (int page = 0; page < 3 && start == null; page++) {
            pager.scrollTo(0, page * pager.getHeight());
            pager.requestLayout();
            Jobs.idle(200);
            start = visible(pager, R.id.startImage);
        }
        assertNotNull(start);
        start.performClick();
        // The start image opens the agreement dialog. Its positive button both starts MainActivity
        // and clears the first-start flag.
        Dialog agreement = ShadowDialog.getLatestDialog();
        agreement.findViewById(R.id.positiveButton).performClick();
        assertEquals(MainActivity.class.getName(), Jobs.started(lead).getComponent().getClassName());
        assertFalse(app.getFirstStart());
    }

    /** The shop tab shows its page and is counted; back once warns, twice leaves. */
    @Test
    public void switchTabsThenLeaveWithTwoBackPresses() throws Exception {
        notFirstStart();
        MainActivity shell = Jobs.open(MainActivity.class, null);
        // menu_second is the shop tab.
        shell.findViewById(R.id.menu_second).performClick();
        Jobs.idle(300);
        Fragment shown = null;
        // The shown tab is the one fragment that is not hidden, so the loop ends holding it.
        for (Fragment f : shell.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) shown = f;
        }
        assertTrue(shown instanceof FragmentYouZanShopView);
        assertTrue(shell.findViewById(R.id.menu_second).isSelected());
        // The tab switch is logged to appset/adduserlog with type 9.
        Jobs.until(() -> received("appset/adduserlog", 9));

        // The first back press only warns with a toast.
        shell.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", Jobs.toast());
        assertFalse(shell.isFinishing());
        shell.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shell.isFinishing());
        // The second press finishes the activity and kills the process, which ShadowProcess
        // records.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /**
     * Scans every request the server received, matching the route and the type inside its params.
     */
    boolean received(String route, int type) {
        for (JSONObject r : server.getReceived()) {
            if (r.optString("route").equals(route) && r.optJSONObject("params").optInt("type") == type) return true;
        }
        return false;
    }

    /** A newer version with isupdate=1 forces the update: only "update now", which starts the download. */
    @Test
    public void aForcedUpdateOffersNoLater() throws Exception {
        notFirstStart();
        // Version 9.9.9 is newer than the installed one, and isupdate 1 marks the update as
        // forced.
        server.getStore().insert("app_versions", new JSONObject().put("phonetype", 2).put("type", 0).put("version", "9.9.9")
                .put("downloadaddress", server.getBaseUrl() + "/app.apk").put("isupdate", 1).put("content", "修复问题"));
        MainActivity shell = Jobs.open(MainActivity.class, null);
        // The dialog appears after the version check answers, so the test waits for it.
        Jobs.until(() -> updateDialog() != null);
        Dialog update = updateDialog();
        assertTrue(update.isShowing());
        // The later button is gone, so a forced update cannot be put off.
        assertEquals(View.GONE, update.findViewById(R.id.updateNext).getVisibility());
        update.findViewById(R.id.updateNow).performClick();
        assertFalse(update.isShowing());
        // Update now closes the update dialog, and another dialog is then showing for the download
        // it started.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The update dialog among the shown ones (the home tab's popup ad may show over it). */
    static Dialog updateDialog() {
        // Returns the first shown AppUpdateDialog, or null if none is showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AppUpdateDialog) return d;
        }
        return null;
    }

    /** A push as JPush delivers it: a broadcast to the app's receiver. */
    void deliver(Intent push) {
        // The package name as category, plus an explicit package, restrict the broadcast to this
        // app. Idling then lets its receiver run.
        app.sendBroadcast(push.addCategory(app.getPackageName()).setPackage(app.getPackageName()));
        Jobs.idle(100);
    }

    /**
     * JPush registers the device; a tapped notification to a page that needs login starts the app (the process
     * that saved the app as running has ended), goes through LoginPage (which sends the registration ID), then to the
     * page; the next one tapped goes to the running MainActivity.
     */
    @Test
    public void aPushThatNeedsLoginOpensItsPageAfterLogin() throws Exception {
        notFirstStart();
        // Marks the app as running in its preferences. With no live activity, the tapped push must
        // then start LoadingPageActivity.
        app.getSharedPreferences(App.class.getName() + ".APP_SHARENAME", 0).edit().putBoolean(App.IS_APP_RUN, true).commit();
        deliver(new Intent(JPushInterface.ACTION_REGISTRATION_ID).putExtra(JPushInterface.EXTRA_REGISTRATION_ID, "reg-1"));
        // topage 3 with isneedlogin 1 names a page behind login, and the page started later
        // carries 3 as venerate.
        deliver(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_EXTRA, "{\"topage\":3,\"isneedlogin\":1}"));
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(LoadingPageActivity.class.getName(), start.getComponent().getClassName());
        LoadingPageActivity loading = Jobs.open(LoadingPageActivity.class, start);
        // The loading page starts MainActivity after a delay, so the test waits for the started
        // Intent.
        Jobs.until(() -> shadowOf(loading).peekNextStartedActivity() != null);
        MainActivity shell = Jobs.open(MainActivity.class, Jobs.started(loading));
        Intent login = Jobs.started(shell);
        assertEquals(LoginPage.class.getName(), login.getComponent().getClassName());

        Jobs.login();
        // Logging in sent the stored registration ID, which the server kept as the user's
        // devicetoken.
        assertEquals("reg-1", server.getStore().find("users", "userid", 1).optString("devicetoken"));
        // Returning login=true tells MainActivity the login succeeded, so it goes on to the push's
        // page.
        shadowOf(shell).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("login", true));
        Intent page = Jobs.started(shell);
        assertEquals(WithRecordPage.class.getName(), page.getComponent().getClassName());
        assertEquals(3, page.getIntExtra("venerate", 0));

        // With MainActivity running, a second tap goes to the page directly without the loading
        // screen.
        deliver(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_EXTRA, "{\"topage\":3,\"isneedlogin\":1}"));
        assertEquals(WithRecordPage.class.getName(), Jobs.started(shell).getComponent().getClassName());
    }

    /** A push message to the running app asks in its dialog; 确定 opens the live room it names. */
    @Test
    public void aPushMessageOpensTheLiveRoomItNames() {
        notFirstStart();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        Jobs.login();
        MainActivity shell = Jobs.open(MainActivity.class, null);
        // MainActivity shows a received message in AlertDialogPage, with the message as its text.
        deliver(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_MESSAGE, "明心法师开播了")
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"id\":1,\"pageurl\":1}"));
        AlertDialogPage dialog = Jobs.open(AlertDialogPage.class, Jobs.started(shell));
        assertEquals("明心法师开播了", ((TextView) dialog.findViewById(R.id.messageText)).getText().toString());
        dialog.findViewById(R.id.positiveBttn).performClick();
        Jobs.idle(100);
        // 确定 starts the live player. Both extras are 1, matching the message's id and pageurl.
        Intent room = Jobs.started(shell);
        assertEquals(LivePlayerActivity.class.getName(), room.getComponent().getClassName());
        assertEquals(1, room.getIntExtra("pusher_id", 0));
        assertEquals(1, room.getIntExtra("screen_mode", 0));
    }

    @Test
    public void aPersonHomeLinkOpensTheAnchorsHomePage() {
        notFirstStart();
        // The link's ancthorid value 2 arrives as the serverUserId extra of the anchor page.
        MainActivity shell = Jobs.open(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("buddhas://personHome?ancthorid=2")));
        Intent page = Jobs.started(shell);
        assertEquals(HomeAnchorPage.class.getName(), page.getComponent().getClassName());
        assertEquals(2, page.getIntExtra("serverUserId", 0));
    }

    /** The IM reports the account logged in elsewhere; the user chooses to log in again. */
    @Test
    public void kickedOfflineLogsOutAndOffersLogin() throws Exception {
        notFirstStart();
        Jobs.login();
        // The IM is initialized so that its SDK listener field is set.
        TCIMInitMgr.getInstance().initSDK(app);
        MainActivity shell = Jobs.open(MainActivity.class, null);
        // The listener is private, so it is read by reflection and onKickedOffline is called on it
        // as the SDK would.
        java.lang.reflect.Field listener = TCIMInitMgr.class.getDeclaredField("imSdkListener");
        listener.setAccessible(true);
        ((com.tencent.imsdk.v2.V2TIMSDKListener) listener.get(TCIMInitMgr.getInstance())).onKickedOffline();
        Jobs.idle(200);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // Confirming logs out, which clears the user data, and starts LoginPage.
        confirm.findViewById(R.id.positiveBttn).performClick();
        assertNull(app.getUserData());
        assertEquals(LoginPage.class.getName(), Jobs.started(shell).getComponent().getClassName());
    }
}
