/*
 * Checks that screens open: page launches an activity from an intent, tab adds a fragment to a
 * bare host, and hosted looks for a fragment inside the page that shows it, falling back to tab
 * when that page shows none. All three catch every Throwable and add a line to failures instead of
 * stopping, so everyScreenOpens goes through every screen and asserts once at the end. Each test
 * starts a server and logs in first, and afterwards the download manager's static instance is
 * cleared. Two further tests check that a closed camera page can be garbage-collected and that the
 * booking details back arrow returns a refresh result.
 */
package com.tellaro.buddhas.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.Jobs;
import com.tellaro.buddhas.MainActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tools.ASDownBean;
import com.tellaro.buddhas.tools.ImageData;
import com.tellaro.stubserver.StubServer;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Screens A to F: each activity opens as its callers open it, each fragment inside its host, and the
 * layout each inflates holds the views it looks up. One run lists every screen that fails.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesAtoFTest {
    StubServer server;
    /**
     * One list per test, since JUnit creates a new instance for each test method; the helpers
     * append one line per failing screen.
     */
    final List<String> failures = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        // Every screen opens as a logged-in user.
        Jobs.login();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // The book download manager keeps the first screen that asked for it; later tests start afresh.
        java.lang.reflect.Field f = com.tellaro.buddhas.tools.ASDownManager.class.getDeclaredField("instance");
        // The field is private, so access must be opened first; set on a static field takes null
        // as its target object.
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Takes keys and values in alternating order; an odd count throws
     * ArrayIndexOutOfBoundsException on the missing value.
     */
    static Intent extras(Object... kv) {
        Intent i = new Intent();
        for (int k = 0; k < kv.length; k += 2) {
            Object v = kv[k + 1];
            // Boxed primitives are checked before Serializable, because Integer, Float and Boolean
            // are Serializable too and would otherwise miss their typed putExtra overload. Strings
            // are kept out of the Serializable branch and, like null, reach the last branch; any
            // other value is cast to String there and throws ClassCastException.
            if (v instanceof Integer) i.putExtra((String) kv[k], (Integer) v);
            else if (v instanceof Float) i.putExtra((String) kv[k], (Float) v);
            else if (v instanceof Boolean) i.putExtra((String) kv[k], (Boolean) v);
            else if (v instanceof java.io.Serializable && !(v instanceof String)) i.putExtra((String) kv[k], (java.io.Serializable) v);
            else i.putExtra((String) kv[k], (String) v);
        }
        return i;
    }

    /** Opens the page with the intent and checks that the view with the id is there. */
    void page(Class<? extends Activity> cls, Intent intent, int id) {
        try {
            // A null intent becomes an empty one, and the explicit class name is set in every case
            // so the intent names the activity being built.
            if (intent == null) intent = new Intent();
            intent.setClassName(RuntimeEnvironment.getApplication(), cls.getName());
            // setup() runs creation through resume, and visible() attaches the window so views are
            // laid out as they would be on a device.
            Activity a = Robolectric.buildActivity(cls, intent).setup().visible().get();
            // Jobs.idle gives pending work a fixed wait before the view is looked up.
            Jobs.idle(100);
            // Missing views are reported by resource name, which name looks up.
            if (a.findViewById(id) == null) failures.add(cls.getSimpleName() + ": no view " + name(id));
            // Finishing each page before the next keeps earlier screens from piling up within the
            // same test.
            a.finish();
            Jobs.idle(50);
        } catch (Throwable t) {
            failures.add(cls.getSimpleName() + ": " + trace(t));
        }
    }

    /** Adds the fragment to a plain host with a container, as MainActivity adds its tabs, and checks the view. */
    void tab(String name, Supplier<Fragment> make, int id) {
        try {
            // A plain BaseActivity serves as host, and its content is replaced by a single
            // container.
            FragmentActivity host = Robolectric.buildActivity(BaseActivity.class).setup().visible().get();
            FrameLayout box = new FrameLayout(host);
            // A fragment transaction needs its container to have an id; a generated id cannot
            // clash with ids from layouts.
            box.setId(View.generateViewId());
            host.setContentView(box);
            Fragment f = make.get();
            // commitNow adds the fragment synchronously, so its view exists before it is checked.
            host.getSupportFragmentManager().beginTransaction().add(box.getId(), f).commitNow();
            Jobs.idle(100);
            checkIn(name, f, id);
            host.finish();
            Jobs.idle(50);
        } catch (Throwable t) {
            failures.add(name + ": " + trace(t));
        }
    }

    /** Opens the host page and checks the view in the first fragment of the class that it shows. */
    void hosted(Class<? extends Fragment> cls, Supplier<Fragment> make, Class<? extends Activity> host, Intent intent, int id) {
        try {
            Activity a = Jobs.open(host, intent);
            // The fragment may sit in the child manager of another fragment, so the recursive find
            // is used.
            Fragment f = find(((FragmentActivity) a).getSupportFragmentManager(), cls);
            if (f != null) checkIn(cls.getSimpleName(), f, id);
            // The host is finished before any fallback, so two hosts are never open at once.
            a.finish();
            Jobs.idle(50);
            // The host's pager gets its tabs with the server's answer; without it, in a plain host.
            if (f == null) tab(cls.getSimpleName(), make, id);
        } catch (Throwable t) {
            failures.add(cls.getSimpleName() + " in " + host.getSimpleName() + ": " + trace(t));
        }
    }

    void checkIn(String name, Fragment f, int id) {
        // A null view means the fragment created none; otherwise the id must be found inside that
        // view.
        if (f.getView() == null) failures.add(name + ": no view");
        else if (f.getView().findViewById(id) == null) failures.add(name + ": no view " + name(id));
    }

    static Fragment find(FragmentManager fm, Class<? extends Fragment> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f)) return f;
            // Only added fragments are searched further, since asking a detached fragment for its
            // child manager throws IllegalStateException. The search is depth-first and returns
            // the first instance found.
            Fragment inner = f.isAdded() ? find(f.getChildFragmentManager(), cls) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    static String name(int id) {
        try {
            // getResourceEntryName throws for an id that has no resource; the number itself is
            // used then.
            return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return String.valueOf(id);
        }
    }

    static String trace(Throwable t) {
        StringBuilder b = new StringBuilder(t.toString());
        for (StackTraceElement e : t.getStackTrace()) {
            // Only frames from the app's own packages are kept, and appending stops once the text
            // passes 600 characters, so it can end a little over that.
            if (e.getClassName().startsWith("com.tellaro")) b.append(" @ ").append(e);
            if (b.length() > 600) break;
        }
        // Causes are appended recursively; the self-cause check stops the simplest loop.
        if (t.getCause() != null && t.getCause() != t) b.append(" <- ").append(trace(t.getCause()));
        return b.toString();
    }

    /** The camera page, once closed, is not held by its top bar's views (restored after the camera app, it asks for none). */
    @Test
    public void closedCameraPageIsFreed() throws Exception {
        android.os.Bundle restored = new android.os.Bundle();
        restored.putString("outFile", new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "a.jpg").getPath());
        // setup(restored) hands the bundle to creation as saved state, as after a return from the
        // camera app; outFile names a file in the cache directory.
        ActivityController<CameraActivity> c = Robolectric.buildActivity(CameraActivity.class, extras("isPic", true, "status", 0)).setup(restored);
        // Only a weak reference is kept, so the test itself does not hold the page.
        WeakReference<CameraActivity> page = new WeakReference<>(c.get());
        c.pause().stop().destroy();
        // Dropping the controller removes the last strong reference the test owns.
        c = null;
        // Up to 20 rounds of gc with 50 ms pauses, about one second in all, ending early once the
        // page is collected.
        for (int i = 0; i < 20 && page.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        // A non-null reference after the loop means something still holds the closed page.
        assertNull(page.get());
    }

    @Test
    public void everyScreenOpens() throws Exception {
        // Each call gives the extras the page reads when it starts and a view its layout must
        // hold.
        page(AlertDialogPage.class, extras("message", "法会将开始", "PUSHER_ID", 1, "screen_mode", 0), R.id.messageText);
        page(AnchorBespeakPage.class, null, R.id.appTitle);
        page(AnchorSearchPage.class, null, R.id.appTitle);
        page(AnchorTypeNextPage.class, extras("type", 0, "name", "释一", "phone", "13800000001", "cardID", "110101199001011234",
                "anchor", "一", "bank", "", "banknumber", "", "fahao", "", "xieyi", "", "xieyi_url", "",
                "zhuboxingwei", "", "zhuboxingwei_url", "", "idcard_img", "", "credential_img", "", "teaching_img", "",
                "famai", ""), R.id.appTitle);
        page(AnchorTypePage.class, extras("type", 0), R.id.appTitle);
        page(ApplyAnchorPage.class, null, R.id.appTitle);
        page(AudioPage.class, null, R.id.appTitle);
        page(AudioPay.class, extras("pic_url", "", "audio_url", "", "audio_text", "", "audio_time", "05:00"), R.id.shareText);
        page(AuditionsPage.class, extras("audio_url", "", "audio_time", "05:00"), R.id.appTitle);
        page(AuthenticationMonksPage.class, extras("famai", ""), R.id.appTitle);
        page(AuthenticationRealNamePage.class, null, R.id.appTitle);
        // The banner page reads a parcelable list, which extras would put in as a Serializable, so
        // its intent is built by hand.
        ArrayList<ImageData> images = new ArrayList<>();
        images.add(new ImageData("", "寺院", "山门"));
        Intent banner = new Intent().putParcelableArrayListExtra("imagelist", images).putExtra("position", 0);
        page(BannerImagePage.class, banner, R.id.imagePager);
        page(BannerVideoPage.class, extras("video_url", "", "video_cover_url", ""), R.id.appBack);
        page(BespeakDetailsPage.class, extras("liveid", 1, "comeTye", 1), R.id.appTitle);
        page(BespeakListPage.class, extras("liveid", "1"), R.id.appTitle);
        page(BindingAccountPage.class, extras("paytype", 1, "realname", "", "bankname", "", "banknumber", "", "bankChanged", 0), R.id.appTitle);
        page(BindingPhonePage.class, extras("typeid", 7), R.id.appTitle);
        page(BindingStatusPage.class, extras("paytype", 1, "account_number", "6222000011112222", "bankChanged", 0), R.id.titleText);
        page(BookingDetailsPage.class, extras("liveid", "1", "uid", 1), R.id.titleLayout);
        page(BuddhasBurefPage.class, extras("pageType", 1, "brife", "简介", "ancthorid", "1", "briefCover", "", "nickname", "观禅"), R.id.appBack);
        page(BuddhismAreaPage.class, null, R.id.appTitle);
        page(BuddhismDeatilsPage.class, extras("tid", 1), R.id.appTitle);
        page(BuddhismFollowPage.class, null, R.id.appTitle);
        page(BuddhismJoinPage.class, null, R.id.appTitle);
        page(BuddhismSchoolPage.class, null, R.id.appTitle);
        page(BuddhismSearchPage.class, null, R.id.appTitle);
        page(BuddhistCalendarPage.class, null, R.id.appTitle);
        page(BuddhistExchangesPage.class, null, R.id.appTitle);
        page(CameraActivity.class, extras("isPic", false, "status", 0), R.id.topBackLayout);
        page(ChangedTributePage.class, extras("temple_id", 1), R.id.appTitle);
        page(CozyPromptPage.class, extras("realename", "观禅", "gid", "1", "isBackSupport", false), R.id.nameText);
        page(DetailsFigurePage.class, extras("id", 1), R.id.appTitle);
        // The reading page gets a real local text file: the book points at a temp file written as
        // UTF-8.
        ASDownBean book = new ASDownBean();
        book.file_id = "1";
        book.file_name = "心经";
        java.io.File txt = java.io.File.createTempFile("book", ".txt");
        java.nio.file.Files.write(txt.toPath(), "观自在菩萨，行深般若波罗蜜多时。".getBytes("UTF-8"));
        book.local_path = txt.getPath();
        page(DetailsScriptureReadPage.class, extras("book", book), R.id.drawerLayout);
        page(DetailsVideoPage.class, extras("vid", 1), R.id.nameText);
        page(DiscoverDynamicDetails.class, extras("faxian_dynamic_id", 1, "templeType", 0), R.id.appTitle);
        page(DynamicNewPrompt.class, null, R.id.appTitle);
        page(DynamicSearchPage.class, null, R.id.appTitle);
        page(EdiAudioPage.class, extras("audio_url", "", "audio_time", "05:00"), R.id.appTitle);
        page(EditVideoPage.class, extras("file_id", "1", "title", "早课", "frontcover", "", "playUrl", ""), R.id.appTitle);
        page(EventListPage.class, extras("fromtype", 1, "bannerid", 1), R.id.appTitle);
        page(ExchangeIntegralPage.class, null, R.id.appTitle);
        page(ExchangePage.class, extras("gd_balance", 10f), R.id.appTitle);
        page(FaXianGudie.class, null, R.id.pagerView);
        page(FansAnchorPage.class, extras("serverUserId", 1), R.id.appTitle);
        page(FeedbackPage.class, null, R.id.appTitle);
        page(FigureIntroducePage.class, extras("id", 1), R.id.appBack);
        page(FindDynamicNewPrompt.class, null, R.id.appTitle);
        page(FindReleaseDynamicPage1.class, extras("id", 1, "name", "发布", "typid", 0, "category", 2), R.id.appTitle);

        // The tabs of MainActivity, as the user reaches them.
        try {
            MainActivity main = Jobs.open(MainActivity.class, null);
            // Clicking each bottom menu lets MainActivity show that tab, so the checks below can
            // find its fragments; the first tab needs no click.
            for (int menu : new int[] {R.id.menu_second, R.id.menu_fourth, R.id.menu_fifth, R.id.menu_more}) {
                main.findViewById(menu).performClick();
                Jobs.idle(300);
            }
            FragmentManager fm = main.getSupportFragmentManager();
            checkOrMiss(fm, FragmentFirstView.class, R.id.menuPager);
            checkOrMiss(fm, FragmentYouZanShopView.class, R.id.appTitle);
            checkOrMiss(fm, FragmentFourthView1.class, R.id.appTitle);
            checkOrMiss(fm, FragmentFifthView.class, R.id.appTitle);
            checkOrMiss(fm, FragmentMoreView.class, R.id.monitorScrollview);
            // FragmentHot is expected nested inside a tab, and the recursive find reaches it
            // there.
            checkOrMiss(fm, FragmentHot.class, R.id.refreshLayout);
            main.finish();
            Jobs.idle(50);
        } catch (Throwable t) {
            failures.add("MainActivity tabs: " + trace(t));
        }

        // Tabs inside tabs, each in a plain host as its parent adds it.
        tab("FragmentFollow", () -> FragmentFollow.newInstance(0), R.id.listView);
        tab("FragmentHot", () -> FragmentHot.newInstance(1), R.id.bannerRecyclerView);
        tab("FragmentSquare", () -> FragmentSquare.newInstance(2), R.id.gridView);
        tab("FragmentFindAllDynamic", () -> FragmentFindAllDynamic.newInstance(0, 1), R.id.refreshLayout);
        tab("FragmentFourthView", FragmentFourthView::new, R.id.appTitle);
        tab("FragmentFigure", () -> FragmentFigure.newInstance(1, 1), R.id.listView);
        tab("FragmentVideo", () -> FragmentVideo.newInstance(1, 2), R.id.listView);
        tab("FragmentAudio", () -> FragmentAudio.newInstance(1, 3), R.id.listView);
        tab("FragmentScripture", () -> FragmentScripture.newInstance(1, 4), R.id.listView);
        tab("FragmentOther", () -> FragmentOther.newInstance(1, 5), R.id.listView);
        tab("FragmentSecondView", FragmentSecondView::new, R.id.appTitle);
        tab("FragmentSecondView1", FragmentSecondView1::new, R.id.appTitle);
        tab("FragmentSpecial", () -> FragmentSpecial.newInstance(2), R.id.listView);
        tab("FragmentGoodGold", FragmentGoodGold::newInstance, R.id.listView);
        tab("FragmentGoodGoldView", FragmentGoodGoldView::new, R.id.appTitle);
        tab("FragmentLoveView", FragmentLoveView::new, R.id.appTitle);
        tab("FragmentLove", () -> FragmentLove.newInstance(0), R.id.listView);
        tab("FragmentEnshrineView", () -> FragmentEnshrineView.newInstance(1, 1), R.id.listView);
        tab("FragmentAudioView", () -> FragmentAudioView.newInstance(1, 1, new ArrayList<>(), new ArrayList<>()), R.id.statuLayout);
        tab("FragmentFigureView", () -> FragmentFigureView.newInstance(1, 1, new ArrayList<>()), R.id.listView);
        tab("FragmentScriptureView", () -> FragmentScriptureView.newInstance(1, 1, new ArrayList<>(), new ArrayList<>()), R.id.statuLayout);
        tab("FragmentVideoView", () -> FragmentVideoView.newInstance(1, 1, new ArrayList<>(), new ArrayList<>()), R.id.statuLayout);
        tab("FragmentSpecialView", () -> FragmentSpecialView.newInstance(1, 1), R.id.listView);

        // The *View fragments of the home pages, in the pages that show them.
        hosted(DynamicReleaseView.class, () -> DynamicReleaseView.newInstance(1, 0, 1), HomeAnchorPage.class, extras("serverUserId", 1), R.id.listView);
        hosted(AnchorVideoView.class, () -> AnchorVideoView.newInstance(1, 0, 1), HomeAnchorPage.class, extras("serverUserId", 1), R.id.videoGridView);
        hosted(DynamicPartakeView.class, () -> DynamicPartakeView.newInstance(0, 0, 1), HomeMemberPage.class, extras("serverUserId", 1, "startType", 0), R.id.listView);

        // The only assertion in the test, carrying the count and one line per failing screen.
        assertTrue(failures.size() + " failing:\n" + String.join("\n", failures), failures.isEmpty());
    }

    /** Leaving a booking's details by the back arrow tells the caller to refresh. */
    @Test
    public void bookingDetailsBackAsksForARefresh() {
        BookingDetailsPage page = Jobs.open(BookingDetailsPage.class, extras("liveid", "1", "uid", 1));
        page.findViewById(R.id.appBack).performClick();
        // The shadow exposes the result the page set, so no calling activity is needed to receive
        // it.
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(page).getResultCode());
        assertTrue(org.robolectric.Shadows.shadowOf(page).getResultIntent().getBooleanExtra("back", false));
    }

    /**
     * Records a miss when MainActivity holds no fragment of the class after the menu clicks.
     */
    void checkOrMiss(FragmentManager fm, Class<? extends Fragment> cls, int id) {
        Fragment f = find(fm, cls);
        if (f == null) failures.add(cls.getSimpleName() + ": MainActivity shows none");
        else checkIn(cls.getSimpleName(), f, id);
    }
}
