/*
 * Exercises the study library end to end: category lists, search, reading and downloading
 * scriptures, videos, audio playback, favourites and masters' pages, each against a StubServer
 * restarted per test. The static helpers read lists through their adapters rather than their
 * laid-out children. rows collects every row's texts, listed joins them with "|", and row returns
 * the first freshly drawn row that holds an exact text, so a test can click it. Before an action,
 * a test counts the matching requests in server.getReceived(), so that it can wait for the next
 * one to arrive. playFromTheAudioList and headerAtTopOnceTurnedAndScrolled are shared setups that
 * return a page or a result for the calling test to check.
 */
package com.tellaro.buddhas.jobs;

import static com.tellaro.buddhas.Jobs.shown;
import static com.tellaro.buddhas.jobs.TempleJobsTest.untilShown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import androidx.recyclerview.widget.RecyclerView;
import android.widget.FrameLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.BaseActivity;
import com.tellaro.buddhas.MainActivity;
import com.tellaro.buddhas.MusicService;
import com.tellaro.buddhas.Jobs;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.Screenshots;
import com.tellaro.buddhas.pages.DetailsFigurePage;
import com.tellaro.buddhas.pages.DetailsScriptureReadPage;
import com.tellaro.buddhas.pages.DetailsVideoPage;
import com.tellaro.buddhas.pages.FigureIntroducePage;
import com.tellaro.buddhas.pages.FragmentAudioView;
import com.tellaro.buddhas.pages.FragmentFourthView;
import com.tellaro.buddhas.pages.FragmentVideo;
import com.tellaro.buddhas.pages.ListAudioPage;
import com.tellaro.buddhas.pages.ListFigurePage;
import com.tellaro.buddhas.pages.ListVideoPage;
import com.tellaro.buddhas.pages.MusicPlayerPage;
import com.tellaro.buddhas.pages.ListScripturePage;
import com.tellaro.buddhas.pages.MyEnshrinePage;
import com.tellaro.buddhas.pages.MyLoaderPage;
import com.tellaro.buddhas.pages.ScriptureArticlePage;
import com.tellaro.buddhas.pages.SearchResourcesPage;
import com.tellaro.buddhas.tools.ASDownBean;
import com.tellaro.buddhas.tools.ASDownService;
import com.tellaro.buddhas.widget.ScrollableHelper;
import com.tellaro.buddhas.widget.ScrollableLayout;
import com.tellaro.buddhas.widget.twink.TwinklingRefreshLayout;
import com.tellaro.stubserver.StubServer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The study library, each part as the user does it against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {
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
     * The texts of the rows the screen's lists hold, each row drawn by the list's own adapter (the
     * tab pages sit in ViewPagers that the default 320x470 screen leaves no height, so their rows are not laid out).
     */
    static String listed(Activity a) {
        List<String> texts = new ArrayList<>();
        rows(a.getWindow().getDecorView(), texts);
        return String.join("|", texts);
    }

    /**
     * Walks the view tree. At an AdapterView with an adapter, it draws every position with no view
     * to reuse and collects that row's texts, without descending into the AdapterView's own
     * children. Rows that are off screen or never laid out therefore still count. Leaf views
     * outside any adapter add nothing.
     */
    static void rows(View view, List<String> texts) {
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                Screenshots.texts(adapter.getView(i, null, (ViewGroup) view), texts);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rows(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The row showing the text, drawn by its list's adapter, or null. */
    static View row(View view, String text) {
        // Walks the tree the same way as rows but matches with List.contains, so the text must
        // equal one whole text of the row. By contrast, listed(...).contains matches any substring
        // of the joined string. The returned row is drawn anew and is not attached to any window.
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, (ViewGroup) view);
                List<String> texts = new ArrayList<>();
                Screenshots.texts(row, texts);
                if (texts.contains(text)) {
                    return row;
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The assertion's message is the full listed text, so a failure shows what the lists held.
     */
    static void untilListed(Activity a, String text) {
        Jobs.until(() -> listed(a).contains(text));
        assertTrue(listed(a), listed(a).contains(text));
    }

    @Test
    public void browseScripturesAndSearchTheLibrary() {
        Jobs.login();
        // The library's tabs (FragmentFourthView; no screen hosts it now, see README) in a plain host: the audio tab lists its categories.
        FragmentActivity host = Robolectric.buildActivity(BaseActivity.class).setup().visible().get();
        // A set-up, visible BaseActivity is the host. The FrameLayout with a generated id is the
        // container the fragment is added into.
        FrameLayout box = new FrameLayout(host);
        box.setId(View.generateViewId());
        host.setContentView(box);
        // commitNow attaches the fragment at once, so its pager can be found on the next line.
        host.getSupportFragmentManager().beginTransaction().add(box.getId(), new FragmentFourthView()).commitNow();
        ViewPager tabs = host.findViewById(R.id.fourthPager);
        // The pager is used only once its adapter reports five tabs; index 2 is then the tab whose
        // category is awaited.
        Jobs.until(() -> tabs.getAdapter().getCount() == 5);
        tabs.setCurrentItem(2);
        untilListed(host, "梵呗唱诵");

        // Each list page opens with a cateid and a title extra; for example, 104 is the
        // scriptures' category here.
        ListScripturePage list = Jobs.open(ListScripturePage.class, new Intent().putExtra("cateid", 104).putExtra("title", "大乘经典"));
        untilListed(list, "鸠摩罗什译");
        untilListed(Jobs.open(ListFigurePage.class, new Intent().putExtra("cateid", 101).putExtra("title", "祖师大德")), "印光大师");
        untilListed(Jobs.open(ListVideoPage.class, new Intent().putExtra("cateid", 102).putExtra("title", "讲经视频")), "心经讲解第一讲");
        // the library's search button; a result of each kind opens its page from its kind's frame
        host.findViewById(R.id.appBack).performClick();
        // Clicking the host's appBack view starts the search page, and Jobs.started(host) hands
        // that intent to Jobs.open.
        SearchResourcesPage search = Jobs.open(SearchResourcesPage.class, Jobs.started(host));
        ((EditText) search.findViewById(R.id.wordsText)).setText("印光大师");
        search.findViewById(R.id.searchText).performClick();
        untilShown(search, "心经讲解第一讲");
        // Searching the master's name also brings back the video and audio rows checked below, so
        // one search covers three kinds.
        assertEquals(DetailsFigurePage.class.getName(), openResult(search, "印光大师", R.id.figureFrame).getComponent().getClassName());
        assertEquals(DetailsVideoPage.class.getName(), openResult(search, "心经讲解第一讲", R.id.videoFrame).getComponent().getClassName());
        assertEquals(MusicPlayerPage.class.getName(), openResult(search, "大悲咒梵唱", R.id.audioFrame).getComponent().getClassName());
        ((EditText) search.findViewById(R.id.wordsText)).setText("金刚");
        // A second search is needed for the scripture kind, since the first one's results are not
        // checked for it.
        search.findViewById(R.id.searchText).performClick();
        untilShown(search, "鸠摩罗什译");
        assertEquals(ScriptureArticlePage.class.getName(), openResult(search, "金刚般若波罗蜜经", R.id.scriptureFrame).getComponent().getClassName());
    }

    /** A refresh of the video tab whose new banner the app can't read keeps the categories shown. */
    @Test
    public void aVideoTabRefreshThatFailsToParseKeepsItsRows() throws Exception {
        Jobs.login();
        FragmentActivity host = Robolectric.buildActivity(BaseActivity.class).setup().visible().get();
        FrameLayout box = new FrameLayout(host);
        box.setId(View.generateViewId());
        host.setContentView(box);
        FragmentFourthView fourth = new FragmentFourthView();
        host.getSupportFragmentManager().beginTransaction().add(box.getId(), fourth).commitNow();
        ViewPager tabs = host.findViewById(R.id.fourthPager);
        Jobs.until(() -> tabs.getAdapter().getCount() == 5);
        // Index 1 is the video tab. Its view is taken from the FragmentVideo among the child
        // fragments, and get() throws if there is none.
        tabs.setCurrentItem(1);
        View tab = fourth.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FragmentVideo).findFirst().get().getView();
        List<String> rows = new ArrayList<>();
        // rows is cleared on every poll, so texts left from an earlier poll cannot satisfy the
        // check.
        Jobs.until(() -> { rows.clear(); rows(tab, rows); return rows.contains("开示法语"); });
        // The banner row is put into the store only after the first load, so only the refresh
        // meets it.
        server.getStore().insert("lib_positions", new JSONObject().put("id", 3).put("fileid", "v1").put("picurl", "")
                .put("attribute", 2).put("place", "big"));
        // Counts the indextop requests before the refresh, so the wait below ends on the refresh's
        // own request and not an earlier one.
        long asked = server.getReceived().stream().filter(r -> r.optString("route").equals("xiuxing/indextop")).count();
        ((TwinklingRefreshLayout) tab.findViewById(R.id.refreshLayout)).startRefresh();
        Jobs.until(() -> server.getReceived().stream().filter(r -> r.optString("route").equals("xiuxing/indextop")).count() > asked);
        // The extra idle lets the page handle the answer before the rows are read again.
        Jobs.idle(500);
        rows.clear();
        rows(tab, rows);
        assertTrue(rows.toString(), rows.contains("开示法语"));
    }

    /** Once the video, audio, masters' and scriptures' list pages are turned (and so made anew), each header stays away while the shown list is scrolled down. */
    @Test @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void turnedListPagesKeepTheirHeaderAwayWhileScrolled() throws Exception {
        // The qualifiers give the pages real height; under the default screen the pager pages are
        // not laid out and nothing could scroll.
        Jobs.login();
        // Each entry holds the page class, its cateid, the store table, that table's id key and a
        // row text the list shows.
        Object[][] pages = {{ListVideoPage.class, 102, "videos", "vid", "心经讲解第一讲"}, {ListAudioPage.class, 103, "audios", "audio_id", "大悲咒梵唱"}, {ListFigurePage.class, 101, "people", "id", "印光大师"},
                {ListScripturePage.class, 104, "jingwen", "jingwen_id", "金刚般若波罗蜜经"}};
        for (Object[] p : pages) {
            // Copies the table's first row twelve times with ids 100 to 111, so each list is long
            // enough to scroll. Each entry uses its own table, so the copies never mix.
            for (int id = 100; id < 112; id++) {
                server.getStore().insert((String) p[2], new JSONObject(server.getStore().table((String) p[2]).get(0).toString()).put((String) p[3], id));
            }
            Intent intent = new Intent().putExtra("cateid", (int) p[1]).putExtra("title", "列表");
            // After scrolling, the header must no longer treat the list as being at its top.
            assertFalse(p[0].toString(), headerAtTopOnceTurnedAndScrolled((Class<? extends Activity>) p[0], intent, (String) p[4]));
        }
    }

    /** Turns the page (so it is made anew), scrolls the shown tab's list to its end and tells whether the header still takes that list as at its top. */
    static boolean headerAtTopOnceTurnedAndScrolled(Class<? extends Activity> kind, Intent intent, String row) {
        ActivityController<? extends Activity> page = Robolectric.buildActivity(kind, intent.setClassName(RuntimeEnvironment.getApplication(), kind.getName())).setup().visible();
        untilListed(page.get(), row);
        // recreate rebuilds the activity as on a configuration change, so the second wait is on
        // the new instance's list.
        page.recreate();
        untilListed(page.get(), row);
        // The shown tab is the fragment that is a ScrollableContainer, has a view and has its
        // user-visible hint set. findFirst().get() throws if none matches.
        AbsListView list = (AbsListView) ((ScrollableHelper.ScrollableContainer) ((FragmentActivity) page.get()).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ScrollableHelper.ScrollableContainer && f.getView() != null && f.getUserVisibleHint()).findFirst().get()).getScrollableView();
        // Selecting the last position scrolls toward the end. canScrollVertically(-1) then proves
        // the list really left its top; otherwise isTop would prove nothing.
        list.setSelection(list.getCount() - 1);
        Jobs.idle(300);
        assertTrue(kind.getSimpleName(), list.canScrollVertically(-1));
        View layout = list;
        // Climbs the parents to the enclosing ScrollableLayout, whose helper judges the top. The
        // loop has no other exit.
        while (!(layout instanceof ScrollableLayout)) {
            layout = (View) layout.getParent();
        }
        return ((ScrollableLayout) layout).getHelper().isTop();
    }

    /** The search row showing text shows only its kind's frame, with the text inside it and a height to tap; a tap on the frame starts a page. */
    static Intent openResult(Activity search, String text, int frame) {
        // If no row holds the text, row returns null and the next line throws.
        View row = row(search.getWindow().getDecorView(), text);
        // The row is not attached, so it is measured at 720 px wide with free height to give the
        // frame a measured height.
        row.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // For each of the four frames, whether Jobs.visible finds it must match whether it is the
        // expected frame. For example, for R.id.videoFrame only the second check expects a result.
        for (int id : new int[] {R.id.figureFrame, R.id.videoFrame, R.id.audioFrame, R.id.scriptureFrame}) {
            assertEquals(text, id == frame, Jobs.visible(row, id) != null);
        }
        assertTrue(shown(row.findViewById(frame)), shown(row.findViewById(frame)).contains(text));
        assertTrue(row.findViewById(frame).getMeasuredHeight() > 0);
        row.findViewById(frame).performClick();
        // Returns the intent that the frame's click started, read from the search page.
        return Jobs.started(search);
    }

    @Test
    public void readAScriptureOnlineAndDownloadOneToReadOffline() {
        Jobs.login();
        // Granting storage up front lets the offline download start without a permission request,
        // unlike in allowStorageThenTheScriptureDownloads.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ListScripturePage list = Jobs.open(ListScripturePage.class, new Intent().putExtra("cateid", 104).putExtra("title", "大乘经典"));
        untilListed(list, "安世高译");
        row(list.getWindow().getDecorView(), "鸠摩罗什译").performClick();
        // The online row starts ScriptureArticlePage, which is then opened with that same intent.
        Intent online = Jobs.started(list);
        assertEquals(ScriptureArticlePage.class.getName(), online.getComponent().getClassName());
        ScriptureArticlePage page = Jobs.open(ScriptureArticlePage.class, online);
        untilShown(page, "如是我闻");
        assertEquals("加入收藏", shown(page.findViewById(R.id.enshrineLayout)));
        page.findViewById(R.id.enshrineLayout).performClick();
        // The favourite is stored under type_id "1" with type 4. The label change is awaited
        // separately once the store holds the row.
        Jobs.until(() -> server.getStore().find("collects", "type_id", "1") != null);
        assertEquals(4, server.getStore().find("collects", "type_id", "1").optInt("type"));
        Jobs.until(() -> shown(page.findViewById(R.id.enshrineLayout)).equals("已收藏"));
        assertEquals("已收藏", shown(page.findViewById(R.id.enshrineLayout)));

        // the offline one downloads from the stand-in, then the reader opens on it and finds its chapters
        row(list.getWindow().getDecorView(), "安世高译").performClick();
        // After the offline row's click, the test runs the download service and then waits for any
        // page that a download listener starts.
        Jobs.runDownloadService();
        Jobs.until(() -> shadowOf(list).peekNextStartedActivity() != null);
        // The idle lets every listener react before the started intents are drained.
        Jobs.idle(500);
        // each page that listens for downloads (the list and the scripture view in its pager) opens one reader, not two
        long listening = shadowOf(list.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction(ASDownService.ACTION_ITEM_UPDATE)).count();
        List<Intent> readers = new ArrayList<>();
        for (Intent started; (started = Jobs.started(list)) != null; ) readers.add(started);
        assertEquals(listening, readers.size());
        Intent offline = readers.get(0);
        assertEquals(DetailsScriptureReadPage.class.getName(), offline.getComponent().getClassName());
        DetailsScriptureReadPage reader = Jobs.open(DetailsScriptureReadPage.class, offline);
        RecyclerView chapters = reader.findViewById(R.id.leftRecyclerView);
        // The reader's chapter list must reach 8 items.
        Jobs.until(() -> chapters.getAdapter().getItemCount() == 8);
        assertEquals(8, chapters.getAdapter().getItemCount());
    }

    /** On first use a scripture to download asks for storage; once the user allows it, its download is asked for. */
    @Test
    public void allowStorageThenTheScriptureDownloads() {
        Jobs.login();
        ListScripturePage list = Jobs.open(ListScripturePage.class, new Intent().putExtra("cateid", 104).putExtra("title", "大乘经典"));
        untilListed(list, "安世高译");
        row(list.getWindow().getDecorView(), "安世高译").performClick();
        // No permission was granted, so the click records a request. Granting it and then calling
        // onRequestPermissionsResult directly plays the user's answer.
        ShadowActivity.PermissionsRequest asked = shadowOf(list).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // new int[n] is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        list.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        // The download appears as a started service carrying key_download_entry, whose ASDownBean
        // names the tapped scripture in file_anchor.
        Jobs.until(() -> shadowOf(list.getApplication()).getAllStartedServices().stream().anyMatch(i -> i.hasExtra("key_download_entry")));
        Intent download = shadowOf(list.getApplication()).getAllStartedServices().stream()
                .filter(i -> i.hasExtra("key_download_entry")).findFirst().orElse(null);
        assertNotNull("no download after the user allowed storage", download);
        assertEquals("安世高译", ((ASDownBean) download.getSerializableExtra("key_download_entry")).file_anchor);
    }

    @Test
    public void watchATeachingVideo() {
        Jobs.login();
        DetailsVideoPage page = Jobs.open(DetailsVideoPage.class, new Intent().putExtra("vid", 1));
        untilShown(page, "讲解心经大意。");
        page.findViewById(R.id.enshrineLayout).performClick();
        // Type 2 marks the video favourite in the store.
        Jobs.until(() -> server.getStore().find("collects", "type", 2) != null);
        assertNotNull(server.getStore().find("collects", "type", 2));
    }

    /** Through the audio list to the player of its audio, on a device that plays what it is given (into played). */
    static MusicPlayerPage playFromTheAudioList(List<DataSource> played) {
        // The saved version name and the first-start flag are set before any page opens, as the
        // home tests also do.
        App app = (App) RuntimeEnvironment.getApplication();
        app.saveAppVersionName(App.getVersionName());
        app.setFirstStart(false);
        // Android hands MainActivity the music service's binder when it binds it; the device can play the stream.
        Intent bind = new Intent(app, MusicService.class);
        // Registers the binder that a real MusicService returns from onBind, so binding that
        // component yields a working service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                Robolectric.buildService(MusicService.class, bind).create().get().onBind(bind));
        // Every source the media player is given is recorded in played. The MediaInfo reports
        // 300000 ms, which is 5 minutes and shows as "05:00", with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(300000, 0);
        });
        Jobs.login();
        // MainActivity is opened before the list because, as the comment above says, it is the
        // page that is handed the service's binder.
        Jobs.open(MainActivity.class, null);

        ListAudioPage list = Jobs.open(ListAudioPage.class, new Intent().putExtra("cateid", 103).putExtra("title", "梵呗音频"));
        untilListed(list, "05:00");
        // The row is found by its "05:00" duration text.
        row(list.getWindow().getDecorView(), "05:00").performClick();
        Intent play = Jobs.started(list);
        assertEquals(MusicPlayerPage.class.getName(), play.getComponent().getClassName());
        MusicPlayerPage player = Jobs.open(MusicPlayerPage.class, play);
        untilShown(player, "印光大师");
        return player;
    }

    @Test
    public void listenToAudioInTheBackgroundPlayer() {
        MusicPlayerPage player = playFromTheAudioList(new ArrayList<>());
        assertTrue(shown(player).contains("05:00"));
        assertEquals("加入收藏", shown(player.findViewById(R.id.enshrineLayout)));
        player.findViewById(R.id.enshrineLayout).performClick();
        // Type 3 marks an audio favourite.
        Jobs.until(() -> server.getStore().find("collects", "type", 3) != null);
        assertNotNull(server.getStore().find("collects", "type", 3));
        Jobs.until(() -> shown(player.findViewById(R.id.enshrineLayout)).equals("已收藏"));
        assertEquals("已收藏", shown(player.findViewById(R.id.enshrineLayout)));
    }

    @Test
    public void loadingMoreOfTheAudioListRepeatsNone() {
        Jobs.login();
        ListAudioPage list = Jobs.open(ListAudioPage.class, new Intent().putExtra("cateid", 103).putExtra("title", "梵呗音频"));
        untilListed(list, "大悲咒梵唱");
        View tab = list.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FragmentAudioView).findFirst().get().getView();
        // Counts the audiolist requests before the pull, so the wait ends on the load-more
        // request.
        long asked = server.getReceived().stream().filter(r -> r.optString("route").equals("xiuxingaj/audiolist")).count();
        Jobs.pullUp(tab.findViewById(R.id.refreshLayout));
        Jobs.until(() -> server.getReceived().stream().filter(r -> r.optString("route").equals("xiuxingaj/audiolist")).count() > asked);
        Jobs.idle(500);
        List<String> rows = new ArrayList<>();
        rows(tab, rows);
        // The rows are drawn through the adapter, so a repeated first page would show the same
        // name twice; exactly one occurrence is required.
        assertEquals(rows.toString(), 1, java.util.Collections.frequency(rows, "大悲咒梵唱"));
    }

    @Test
    public void aFavouriteAudioPlaysTheOneTapped() throws Exception {
        Jobs.login();
        // Seeds a second audio and makes both audios favourites of user "1", so opening the wrong
        // row would give audio_id "2" instead of "1".
        server.getStore().insert("audios", new JSONObject().put("audio_id", 2).put("name", "往生咒").put("audio_name", "往生咒")
                .put("play_num", "3").put("time_str", "03:00").put("cateid", 103));
        server.getStore().insert("collects", new JSONObject().put("userid", "1").put("type", 3).put("type_id", "1"));
        server.getStore().insert("collects", new JSONObject().put("userid", "1").put("type", 3).put("type_id", "2"));
        MyEnshrinePage page = Jobs.open(MyEnshrinePage.class, null);
        ViewPager tabs = page.findViewById(R.id.audioPagerview);
        Jobs.until(() -> tabs.getAdapter().getCount() == 5);
        // Tab index 2 of the five holds the audio favourites.
        tabs.setCurrentItem(2);
        untilListed(page, "往生咒");
        // The tap goes to the row's vContent view rather than to the row itself.
        row(page.getWindow().getDecorView(), "大悲咒梵唱").findViewById(R.id.vContent).performClick();
        Intent play = Jobs.started(page);
        assertEquals(MusicPlayerPage.class.getName(), play.getComponent().getClassName());
        assertEquals("1", play.getStringExtra("audio_id"));
    }

    @Test
    public void openAMastersPageAndProfile() {
        Jobs.login();
        DetailsFigurePage page = Jobs.open(DetailsFigurePage.class, new Intent().putExtra("id", 1));
        untilShown(page, "印光大师");
        View strip = page.findViewById(R.id.group1Tabstrip);
        // TempleJobsTest.tabs describes each tab as its text and two colors. The strip's first
        // child holds the tab views, and its child 1, the second tab, is clicked next.
        assertEquals("[讲经视频:ffffffff:ff8d6e63, 开示法语:ff333333:0]", TempleJobsTest.tabs(strip));
        ((ViewGroup) ((ViewGroup) strip).getChildAt(0)).getChildAt(1).performClick();
        // After the click, the two entries swap their colors, marking the second tab as the
        // selected one.
        untilShown(page, "念佛开示");
        assertEquals("[讲经视频:ff333333:0, 开示法语:ffffffff:ff8d6e63]", TempleJobsTest.tabs(strip));
        FigureIntroducePage intro = Jobs.open(FigureIntroducePage.class, new Intent().putExtra("id", 1));
        untilShown(intro, "净土宗第十三祖");
    }

    /** Leaving a master's profile before it loads: the late answer loads no picture into the closed page. */
    @Test
    public void leaveAMastersProfileBeforeItLoads() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FigureIntroducePage.class).putExtra("id", 1);
        // The page is built, backed out of and destroyed while this test holds the store's lock.
        // As the comment says, the server answers only after the lock is released.
        synchronized (server.getStore()) { // the server answers once the page is closed
            ActivityController<FigureIntroducePage> intro = Robolectric.buildActivity(FigureIntroducePage.class, intent).setup();
            intro.get().findViewById(R.id.appBack).performClick();
            intro.pause().stop().destroy();
        }
        // One second of idle lets the late answer be handled, and Jobs.toast() must then return
        // null.
        Jobs.idle(1000);
        assertNull(Jobs.toast());
    }

    @Test
    public void downloadAnAudioAndPlayItFromTheDownloadsAndListTheFavourites() throws Exception {
        List<DataSource> played = new ArrayList<>();
        MusicPlayerPage player = playFromTheAudioList(played);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is granted before the button is clicked, so the download starts without a
        // permission request.
        assertEquals("点击下载", shown(player.findViewById(R.id.downloadLayout)));
        player.findViewById(R.id.downloadLayout).performClick();
        Jobs.runDownloadService();
        Jobs.until(() -> shown(player.findViewById(R.id.downloadLayout)).equals("下载完成"));
        assertEquals("下载完成", shown(player.findViewById(R.id.downloadLayout)));
        // pageId 0 opens the finished downloads. performItemClick uses position 0, so the
        // downloaded audio must be the list's first item.
        MyLoaderPage downloads = Jobs.open(MyLoaderPage.class, new Intent().putExtra("pageId", 0));
        ListView done = downloads.findViewById(R.id.alreadAListview);
        View downloaded = row(done, "大悲咒梵唱");
        assertNotNull(listed(downloads), downloaded);
        done.performItemClick(downloaded, 0, 0);
        Intent play = Jobs.started(downloads);
        assertEquals(MusicPlayerPage.class.getName(), play.getComponent().getClassName());
        Jobs.open(MusicPlayerPage.class, play);
        // The local file must hold the same bytes as the server's file, and the last source the
        // player got must be that file, so playback uses the download rather than the stream.
        String file = ((ASDownBean) done.getAdapter().getItem(0)).local_path;
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/dabeizhou.mp3")), Files.readAllBytes(Paths.get(file)));
        Jobs.until(() -> played.get(played.size() - 1).equals(DataSource.toDataSource(file)));
        assertEquals(DataSource.toDataSource(file), played.get(played.size() - 1));

        // A masters' favourite (type 1, id 1) is added last, so the favourites page shows both the
        // category and the master.
        server.getStore().insert("collects", new JSONObject().put("userid", "1").put("type", 1).put("type_id", "1"));
        MyEnshrinePage page = Jobs.open(MyEnshrinePage.class, null);
        untilShown(page, "祖师大德");
        untilShown(page, "印光大师");
    }
}
