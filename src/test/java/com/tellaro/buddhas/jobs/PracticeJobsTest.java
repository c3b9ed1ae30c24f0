/*
 * Drives the practice screens end to end under Robolectric. Each test logs in through Jobs, seeds
 * rows into the StubServer store when some state must exist beforehand, and opens a page with
 * Jobs.open. It then follows each started Intent into the next page. Assertions check both what
 * the pages show and what the server store holds afterwards, so a flow covers the requests a page
 * sends as well as its views. Waiting uses Jobs.until and untilShown, which hold the test until a
 * condition is met.
 */
package com.tellaro.buddhas.jobs;

import static com.tellaro.buddhas.jobs.TempleJobsTest.untilShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import androidx.recyclerview.widget.RecyclerView;
import com.tellaro.buddhas.Jobs;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.pages.RepairBackImagePage;
import com.tellaro.buddhas.pages.RepairBackPage;
import com.tellaro.buddhas.pages.RepairBookstorePage;
import com.tellaro.buddhas.pages.RepairScriptingPage;
import com.tellaro.buddhas.pages.RepairScriptingStartPage;
import com.tellaro.buddhas.pages.RepairScriptingModifyPage;
import com.tellaro.buddhas.pages.RepairScriptingPreviewPage;
import com.tellaro.buddhas.pages.RepairDiaryAddPage;
import com.tellaro.buddhas.pages.RepairHeartDiaryPage;
import com.tellaro.buddhas.pages.RepairJapaListPage;
import com.tellaro.buddhas.pages.RepairJapaPage;
import com.tellaro.buddhas.pages.RepairJapaStartPage;
import com.tellaro.buddhas.pages.RepairMeditationMusicPage;
import com.tellaro.buddhas.pages.RepairMeditationPage;
import com.tellaro.buddhas.pages.RepairRecordPage;
import com.tellaro.stubserver.StubServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.liulishuo.filedownloader.services.FileDownloadService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Practice (the fifth tab), each part as the user does it against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PracticeJobsTest {
    /**
     * Server for the current test, replaced in startServer before every test so no test sees
     * another test's rows.
     */
    StubServer server;

    @Before
    public void startServer() throws Exception {
        // Started fresh for each test, so rows inserted and requests received by one test cannot
        // carry into the next.
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        // JUnit runs @After methods after failing tests too, so the server is stopped whatever the
        // outcome.
        server.stop();
    }

    @Test
    public void downloadABookFromTheBookstoreAndBeginCopyingIt() throws Exception {
        // Every test here logs in before opening a page, because these pages load and post data
        // for the current user.
        Jobs.login();
        // A null Intent opens the copy list directly, with no extras.
        RepairScriptingPage copies = Jobs.open(RepairScriptingPage.class, null);
        copies.findViewById(R.id.bookstoreBttn).performClick();
        // Jobs.started returns the Intent the click launched, and the test follows it only once
        // its target is confirmed as the bookstore.
        Intent next = Jobs.started(copies);
        assertEquals(RepairBookstorePage.class.getName(), next.getComponent().getClassName());
        // The download service is bound before the bookstore opens, and the wait below then holds
        // until the first row's action button is enabled.
        Jobs.bindDownloadService();
        RepairBookstorePage store = Jobs.open(RepairBookstorePage.class, next);
        // The RecyclerView has no children until its list loads, so the test waits for a row's
        // text before touching the list.
        untilShown(store, "玄奘译");
        // Clicking a disabled button would do nothing, so the click waits until the first row's
        // action button is enabled.
        Jobs.until(() -> ((RecyclerView) store.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.task_action_btn).isEnabled());
        ((RecyclerView) store.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(R.id.task_action_btn).performClick();
        // the book is downloaded, then the server lists it among the user's copies
        Jobs.until(() -> server.getStore().find("practice_records", "rname", "般若波罗蜜多心经") != null);

        // The list is reopened rather than reused so that it loads again and includes the book
        // just recorded on the server.
        copies = Jobs.open(RepairScriptingPage.class, null);
        untilShown(copies, "般若波罗蜜多心经");
        // LibraryJobsTest.row finds the view in the window that holds the given text, and clicking
        // it starts the copying page for that book.
        LibraryJobsTest.row(copies.getWindow().getDecorView(), "般若波罗蜜多心经").performClick();
        Intent start = Jobs.started(copies);
        assertEquals(RepairScriptingStartPage.class.getName(), start.getComponent().getClassName());
        RepairScriptingStartPage copying = Jobs.open(RepairScriptingStartPage.class, start);
        // Drawing waits until the book's first character shows, which means the text has been
        // read.
        untilShown(copying, "观");

        // All 260 characters written one by one (each takes a person longer than the page's one-second guard
        // against double taps, so the guard is cleared); the last opens the preview, whose 提交 dedicates 260.
        com.github.gcacace.signaturepad.views.SignaturePad pad = copying.findViewById(R.id.signature_pad);
        // lastClick is private, so it is reached by reflection and reset to 0 each round so that
        // every next-word tap gets past the one-second guard.
        java.lang.reflect.Field lastClick = RepairScriptingStartPage.class.getDeclaredField("lastClick");
        lastClick.setAccessible(true);
        // Exactly 260 rounds, one per character, because the last one opens the preview and the
        // card at the end checks for the count 260.
        for (int written = 1; written <= 260; written++) {
            long now = android.os.SystemClock.uptimeMillis();
            // DOWN, MOVE and UP within 100 ms draw one stroke, so the pad is not empty when
            // next-word is tapped.
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 60, 80, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 90, 120, 0));
            lastClick.setLong(copying, 0);
            // Next-word takes the drawn character and clears the pad for the following one.
            copying.findViewById(R.id.nextWordText).performClick();
            // Waiting for the pad to clear confirms the character was taken before the next stroke
            // is drawn.
            Jobs.until(pad::isEmpty);
            // Advances the main looper's clock by one second, so anything the page posted with a
            // delay runs before the next round.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }
        // After the 260th character the copying page has started the preview, and its Intent
        // carries what the preview shows.
        RepairScriptingPreviewPage preview = Jobs.open(RepairScriptingPreviewPage.class, Jobs.started(copying));
        preview.findViewById(R.id.commitText).performClick();
        // Submitting the preview starts the dedication page.
        RepairBackPage back = Jobs.open(RepairBackPage.class, Jobs.started(preview));
        untilShown(back, "愿以此功德");
        back.findViewById(R.id.commitText).performClick();
        // The dedication page finishes itself after its submit, and by then it has started the
        // card page.
        Jobs.until(back::isFinishing);
        // The card's text includes the number of characters written, here 260.
        untilShown(Jobs.open(RepairBackImagePage.class, Jobs.started(back)), "抄写260字");
    }

    /** A downloaded book in UTF-8 without a byte-order mark that opens with a blank line is copied in its own characters. */
    @Test
    public void aDownloadedBookOpeningWithABlankLineIsCopiedInItsOwnCharacters() throws Exception {
        Jobs.login();
        // Seeds the user's record for the book directly, so the copy list shows it without going
        // through the bookstore.
        server.getStore().insert("practice_records", new JSONObject().put("rid", 7).put("uid", 1).put("htype", 2).put("rtype", 2)
                .put("rname", "八大人觉经").put("status", 0).put("w_key", -1).put("taskplan", 0).put("cstring", "已抄写0%"));
        // Writes the book where the page reads downloaded books, with a leading newline and no
        // byte-order mark. getBytes with UTF_8 never adds one.
        java.nio.file.Files.write(java.nio.file.Paths.get(com.tellaro.buddhas.utils.PictureUtil.getSaveFilePath("bookstore/script_write", "八大人觉经.txt")),
                "\n佛说八大人觉经\n为佛弟子，常于昼夜，至心诵念，八大人觉。".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        RepairScriptingPage copies = Jobs.open(RepairScriptingPage.class, null);
        untilShown(copies, "八大人觉经");
        LibraryJobsTest.row(copies.getWindow().getDecorView(), "八大人觉经").performClick();
        RepairScriptingStartPage copying = Jobs.open(RepairScriptingStartPage.class, Jobs.started(copies));
        // The first character shown must be the first one after the blank line, so the newline is
        // skipped and the bytes are decoded as UTF-8.
        untilShown(copying, "佛");
    }

    /** A copied character rewritten from the preview (long press) replaces its page; it adds none. */
    @Test
    public void rewritingACopiedCharacterReplacesItsPage() throws Exception {
        Jobs.login();
        // Seeds one record and one saved page for character index 0. The page's w_url is empty, so
        // a non-empty value afterwards shows the rewrite stored a new image.
        server.getStore().insert("practice_records", new JSONObject().put("rid", 7).put("uid", 1).put("htype", 2).put("rtype", 1)
                .put("rname", "般若波罗蜜多心经").put("status", 0).put("w_key", 0).put("taskplan", 1).put("addtime", "2026-12-01 08:00"));
        server.getStore().insert("sutra_pages", new JSONObject().put("pid", 1).put("uid", 1).put("bookid", 1).put("rid", 7)
                .put("w_key", 0).put("w_name", "观").put("w_url", "").put("status", 1));
        // rid 7 and rtype 1 match the seeded record, so the grid loads that record's pages.
        RepairScriptingPreviewPage preview = Jobs.open(RepairScriptingPreviewPage.class, new Intent().putExtra("rid", 7).putExtra("rtype", 1));
        GridView grid = preview.findViewById(R.id.gridView);
        // The grid fills after the page opens, and the long press needs its first child to exist.
        Jobs.until(() -> grid.getAdapter().getCount() > 0);
        // Invokes the long-click listener directly for position 0, the seeded page, which starts
        // the modify page.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        RepairScriptingModifyPage modify = Jobs.open(RepairScriptingModifyPage.class, Jobs.started(preview));
        View pad = modify.findViewById(R.id.signature_pad);
        long now = android.os.SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 60, 80, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 90, 120, 0));
        // A single drawn stroke is enough before submitting the rewrite.
        modify.findViewById(R.id.modifyText).performClick();
        Jobs.until(modify::isFinishing);
        // Still exactly one row: the rewrite updated pid 1 in place instead of inserting another
        // page.
        assertEquals(1, server.getStore().table("sutra_pages").size());
        assertTrue(server.getStore().find("sutra_pages", "pid", 1).optString("w_url").length() > 0);
    }

    /**
     * Intent for a recitation session. The test below checks that the name extra reaches the
     * dedication as rname.
     */
    static Intent newJapa() {
        return new Intent().putExtra("stid", 1).putExtra("name", "南无阿弥陀佛");
    }

    @Test
    public void countRecitationsAndGoOnToTheDedication() {
        Jobs.login();
        RepairJapaStartPage page = Jobs.open(RepairJapaStartPage.class, newJapa());
        // 49 taps is the threshold, since the companion test with 48 taps expects a refusal.
        for (int i = 0; i < 49; i++) {
            page.findViewById(R.id.imgWoodFish).performClick();
        }
        // With 49 counted, the start button moves on to the dedication instead of showing the
        // minimum-count toast.
        page.findViewById(R.id.startText).performClick();
        Intent next = Jobs.started(page);
        assertEquals(RepairBackPage.class.getName(), next.getComponent().getClassName());
        // total_stat carries the tap count. The default of 0 would mean the extra was missing.
        assertEquals(49, next.getIntExtra("total_stat", 0));
        assertEquals("南无阿弥陀佛", next.getStringExtra("rname"));
    }

    /** A user with more recitation titles than one page holds sees the rest by pulling the list up. */
    @Test
    public void moreRecitationTitlesLoadWhenTheListIsPulledUp() throws Exception {
        Jobs.login();
        // Ten titles are seeded, stid 3 to 12. The list reaches 12 only after more are loaded, so
        // its first page holds 10.
        for (int stid = 3; stid <= 12; stid++) {
            server.getStore().insert("japa_titles", new JSONObject().put("stid", stid).put("uid", 1).put("name", "持诵" + stid));
        }
        RepairJapaPage page = Jobs.open(RepairJapaPage.class, null);
        ListView list = page.findViewById(R.id.japaListView);
        Jobs.until(() -> list.getAdapter().getCount() == 10);
        // Selecting row 9, the last loaded one, puts the list at its bottom before the pull-up
        // gesture.
        list.setSelection(9);
        Jobs.idle(300);
        View layout = page.findViewById(R.id.japaRefreshLayout);
        long t = android.os.SystemClock.uptimeMillis();
        // The drag runs from 80% to 10% of the layout height, an upward pull. For a 1000 px layout
        // that is from 800 to 100.
        float from = layout.getHeight() * 0.8f, to = layout.getHeight() * 0.1f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        // Ten MOVE events 16 ms apart, each a tenth of the way. At i = 5 the y value is from + (to
        // - from) / 2, which is 450 in the example above.
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, 100, from + (to - from) * i / 10, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, to, 0));
        // The count grows from 10 to 12 only if the pull-up requested the next page and the
        // adapter appended it.
        Jobs.until(() -> list.getAdapter().getCount() == 12);
        assertEquals(12, list.getAdapter().getCount());
    }

    @Test
    public void fewerThan49RecitationsAreNotKept() {
        Jobs.login();
        RepairJapaStartPage page = Jobs.open(RepairJapaStartPage.class, newJapa());
        for (int i = 0; i < 48; i++) {
            page.findViewById(R.id.imgWoodFish).performClick();
        }
        page.findViewById(R.id.startText).performClick();
        // Jobs.toast gives the latest toast text, and 48 taps must produce the minimum-count
        // message.
        assertEquals("请持诵达到49次，提交回向", Jobs.toast());
        // No Intent was started, so the flow stays on the page.
        assertNull(Jobs.started(page));
        page.findViewById(R.id.appBack).performClick();
        // Idling lets the back click finish the activity before it is checked.
        Jobs.idle(300);
        assertTrue(page.isFinishing());
        // Leaving without submitting stores nothing, so no practice record exists for the 48 taps.
        assertTrue(server.getStore().table("practice_records").isEmpty());
    }

    @Test
    public void dedicateThePracticeAndSeeItsCard() {
        Jobs.login();
        // Extras as a finished recitation hands them on: htype 1, rid -1, rtype 1, the title name
        // and 49 recitations.
        RepairBackPage page = Jobs.open(RepairBackPage.class, new Intent().putExtra("htype", 1).putExtra("rid", -1)
                .putExtra("rtype", 1).putExtra("rname", "南无阿弥陀佛").putExtra("total_stat", 49));
        untilShown(page, "愿以此功德，庄严佛净土。");
        page.findViewById(R.id.commitText).performClick();
        // The page finishes once its submit is done, and only then is the stored record checked.
        Jobs.until(() -> page.isFinishing());
        JSONObject record = server.getStore().find("practice_records", "rname", "南无阿弥陀佛");
        // status 1 and total_stat 49 show that the submitted dedication was stored with the count
        // passed in.
        assertEquals(1, record.optInt("status"));
        assertEquals(49, record.optInt("total_stat"));
        // Finishing the page also started the card page.
        Intent card = Jobs.started(page);
        assertEquals(RepairBackImagePage.class.getName(), card.getComponent().getClassName());
        RepairBackImagePage image = Jobs.open(RepairBackImagePage.class, card);
        untilShown(image, "庄严佛净土");
    }

    @Test
    public void chooseMeditationMusicAndDedicateASitting() {
        Jobs.login();
        RepairMeditationPage sitting = Jobs.open(RepairMeditationPage.class, null);
        // Tapping the music frame starts the music picker, whose Intent is kept to deliver its
        // result below.
        sitting.findViewById(R.id.backgroundMusicFrame).performClick();
        Intent music = Jobs.started(sitting);
        RepairMeditationMusicPage page = Jobs.open(RepairMeditationMusicPage.class, music);
        GridView grid = page.findViewById(R.id.gridView);
        // The music grid has two entries, and the second one is chosen.
        Jobs.until(() -> grid.getChildCount() == 2);
        grid.getChildAt(1).performClick();
        // The right-hand title text confirms the choice, sets the result and finishes the page.
        page.findViewById(R.id.appRightText).performClick();
        assertTrue(page.isFinishing());
        // getResultIntent returns what the page passed to setResult.
        Intent chosen = shadowOf(page).getResultIntent();
        assertEquals("古寺钟声", chosen.getStringExtra("musicName"));
        assertEquals(2, chosen.getIntExtra("musicId", 0));
        // Delivers the chosen result to the sitting page's onActivityResult as if the music page
        // had returned to it.
        shadowOf(sitting).receiveResult(music, Activity.RESULT_OK, chosen);
        assertEquals("古寺钟声", Jobs.shown(sitting.findViewById(R.id.backgroundMusicFrame)));

        // A 7-second sitting goes on to the dedication as RepairMeditationStartPage hands it on (its seconds); the card tells them.
        RepairBackPage back = Jobs.open(RepairBackPage.class, new Intent().putExtra("htype", 3).putExtra("rtype", 0).putExtra("rid", 0)
                .putExtra("rname", "").putExtra("total_stat", 7).putExtra("taskplan", 0));
        // The card must tell the sitting's length from the 7 passed in as total_stat.
        untilShown(back, "愿以此功德");
        back.findViewById(R.id.commitText).performClick();
        Jobs.until(back::isFinishing);
        untilShown(Jobs.open(RepairBackImagePage.class, Jobs.started(back)), "打坐7秒");
    }

    @Test
    public void writeADiaryEntryAndSeeItInTheDiary() {
        Jobs.login();
        RepairDiaryAddPage add = Jobs.open(RepairDiaryAddPage.class, null);
        ((EditText) add.findViewById(R.id.contentEdit)).setText("今日静坐，心得安宁。");
        add.findViewById(R.id.comitBttn).performClick();
        // The diary list loads from the server, so it is opened only once the server holds the
        // entry.
        Jobs.until(() -> server.getStore().find("diaries", "content", "今日静坐，心得安宁。") != null);
        RepairHeartDiaryPage diary = Jobs.open(RepairHeartDiaryPage.class, null);
        untilShown(diary, "今日静坐，心得安宁。");
    }

    @Test
    public void practiceRecordsSumTheRecitations() throws Exception {
        Jobs.login();
        // Two finished records of 60 recitations each under the same name, so the record page sums
        // them to 120.
        for (int rid = 1; rid <= 2; rid++) {
            server.getStore().insert("practice_records", new JSONObject().put("rid", rid).put("uid", 1).put("htype", 1)
                    .put("rtype", 1).put("rname", "南无阿弥陀佛").put("total_stat", 60).put("status", 1)
                    .put("addtime", "2026-12-01 08:00").put("time", System.currentTimeMillis()));
        }
        RepairRecordPage page = Jobs.open(RepairRecordPage.class, null);
        untilShown(page, "持诵120遍");
        assertTrue(Jobs.shown(page).contains("南无阿弥陀佛"));
        // The per-name list shows each record on its own, 60 each, not the sum.
        RepairJapaListPage sessions = Jobs.open(RepairJapaListPage.class, new Intent().putExtra("rtype", 1).putExtra("rname", "南无阿弥陀佛"));
        untilShown(sessions, "持诵60遍");
    }
}
