/*
 * Drives the worship screens end to end under Robolectric: each test logs in or seeds the server
 * store, opens pages with Jobs, taps views, and then checks both what the app shows and what the
 * server stored. A new StubServer starts before every test and stops after it, so rows inserted or
 * balances changed in one test never reach the next. The helpers pageWith, altar and confirm wait
 * for work that finishes later (pager pages filled from server answers, the confirmation dialog)
 * before touching views. openFlowers chains opening the altar with opening the flower list for the
 * Buddha on it.
 */
package com.tellaro.buddhas.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import androidx.viewpager.widget.ViewPager;
import com.tellaro.buddhas.Jobs;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.dialog.TributeDialog;
import com.tellaro.buddhas.pages.BuddhistCalendarPage;
import com.tellaro.buddhas.pages.PleaseBuddhas;
import com.tellaro.buddhas.pages.TributePage;
import com.tellaro.buddhas.pages.VenerateBuddhasPage;
import com.tellaro.buddhas.widget.MonthDateView;
import com.tellaro.stubserver.StubServer;
import java.util.Calendar;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Worship online and the Buddhist calendar. */
@RunWith(RobolectricTestRunner.class)
public class WorshipJobsTest {
    /**
     * Started anew for each test; tests use its store to seed rows before opening pages and to
     * read what the app wrote afterwards.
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

    /** The shown page of a pager (HorPagerView) whose texts hold the given one. */
    static View pageWith(AdapterView<?> pager, String text) {
        // The pager fills its pages after the server answers, so this waits until some child holds
        // the text and then scans once more to return that child.
        Jobs.until(() -> find(pager, text) != null);
        return find(pager, text);
    }

    /**
     * Scans only the pager's current children, which for an adapter view are the pages it has laid
     * out; returns the first match, or null when none holds the text.
     */
    static View find(AdapterView<?> pager, String text) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (Jobs.shown(pager.getChildAt(i)).contains(text)) return pager.getChildAt(i);
        }
        return null;
    }

    /** The altar as FragmentOther opens it, on the page whose title is given. */
    static View altar(VenerateBuddhasPage page, String title) {
        // The page title tells the two altar states apart: the generic title on an empty altar,
        // the Buddha's name once one has been invited.
        return pageWith(page.findViewById(R.id.pagerview), title);
    }

    static VenerateBuddhasPage openAltar() {
        return Jobs.open(VenerateBuddhasPage.class, new Intent().putExtra("type", 1));
    }

    static void confirm() {
        // Waits until the latest dialog is a TributeDialog and is showing, so the click never
        // lands on an older or still hidden dialog; the positive frame then accepts it.
        Jobs.until(() -> ShadowDialog.getLatestDialog() instanceof TributeDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveFrame).performClick();
    }

    /** Inviting a Buddha from the empty altar. */
    @Test
    public void inviteABuddha() {
        Jobs.login();
        VenerateBuddhasPage altar = openAltar();
        // On the empty altar, tapping the Buddha image starts the invite flow instead of an
        // offering.
        altar(altar, "礼佛").findViewById(R.id.buddhaImage).performClick();
        // Jobs.started reads the intent the altar launched; the test then opens that page itself
        // with the same intent.
        Intent please = Jobs.started(altar);
        assertEquals(PleaseBuddhas.class.getName(), please.getComponent().getClassName());
        PleaseBuddhas page = Jobs.open(PleaseBuddhas.class, please);
        pageWith(page.findViewById(R.id.pagerview), "释迦牟尼佛").findViewById(R.id.buttonText).performClick();
        confirm();
        // Waiting for the page to finish lets the request complete before the store is read.
        Jobs.until(page::isFinishing);
        // The invite is stored as a lifo_logs row for user 1, and the test expects lifoid 1 for
        // the Buddha tapped above.
        JSONObject log = server.getStore().find("lifo_logs", "userid", 1);
        assertEquals(1, log.optInt("lifoid"));
        // A newly opened altar must now show a page titled with that Buddha's name.
        assertTrue(altar(openAltar(), "释迦牟尼佛") != null);
    }

    /** Flowers bought with coins before an invited Buddha. */
    @Test
    public void offerFlowersWithCoins() throws Exception {
        // Seeds an invited Buddha (log id 1, lifoid 1) for user 1 so the altar shows a Buddha, and
        // sets the balance to 100 coins.
        server.getStore().insert("lifo_logs", new JSONObject().put("id", 1).put("userid", 1).put("lifoid", 1));
        server.getStore().find("users", "userid", 1).put("balance", 100);
        Jobs.login();
        TributePage page = openFlowers();
        ListView list = page.findViewById(R.id.listView);
        // getView builds the first row straight from the adapter, so the tap does not depend on
        // the list having been laid out.
        list.getAdapter().getView(0, null, list).findViewById(R.id.tributeFrame).performClick();
        confirm();
        Jobs.until(page::isFinishing);
        assertEquals(15, server.getStore().find("lifo_offerings", "lifologid", 1).optInt("lifoid"));
        // 100 coins before and 80 after means the first flower cost 20; the offering row is looked
        // up by the seeded log id 1.
        assertEquals(80, server.getStore().find("users", "userid", 1).optInt("balance"));
    }

    /** The gate: without enough coins nothing is offered and the page stays. */
    @Test
    public void offeringWithTooFewCoinsIsRefused() throws Exception {
        // Same seeded Buddha as above, but the balance is left as the store seeds it, which this
        // test expects to be too low.
        server.getStore().insert("lifo_logs", new JSONObject().put("id", 1).put("userid", 1).put("lifoid", 1));
        Jobs.login();
        TributePage page = openFlowers();
        ListView list = page.findViewById(R.id.listView);
        list.getAdapter().getView(0, null, list).findViewById(R.id.tributeFrame).performClick();
        confirm();
        // Waits for the low-balance toast rather than reading it at once, since it appears only
        // after the server has answered.
        Jobs.until(() -> "福币余额不足，请先充值".equals(Jobs.toast()));
        assertEquals("福币余额不足，请先充值", Jobs.toast());
        // No offering row for log 1, together with a page that is still open, shows the offer was
        // refused.
        assertNull(server.getStore().find("lifo_offerings", "lifologid", 1));
        assertTrue(!page.isFinishing());
    }

    /** Tapping the flowers before the Buddha's altar opens the flower list for it. */
    TributePage openFlowers() {
        VenerateBuddhasPage altar = openAltar();
        altar(altar, "释迦牟尼佛").findViewById(R.id.flowerLeftImage).performClick();
        Intent flowers = Jobs.started(altar);
        // Pins the typeid extra the altar puts on the flower intent.
        assertEquals(6, flowers.getIntExtra("typeid", 0));
        TributePage page = Jobs.open(TributePage.class, flowers);
        ListView list = page.findViewById(R.id.listView);
        // Waits until the list has an adapter with at least one row, so callers can take row 0
        // without an index error.
        Jobs.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return page;
    }

    /** On the empty altar (no Buddha yet) offerings are refused. */
    @Test
    public void offeringsNeedABuddhaFirst() {
        Jobs.login();
        VenerateBuddhasPage altar = openAltar();
        // With no Buddha invited, tapping the flowers only shows a toast; the null started intent
        // confirms that no page was launched.
        altar(altar, "礼佛").findViewById(R.id.flowerLeftImage).performClick();
        assertEquals("请先选择供奉的佛像", Jobs.toast());
        assertNull(Jobs.started(altar));
    }

    /** This month's festival shows when its day is tapped in the calendar. */
    @Test
    public void readTheBuddhistCalendar() throws Exception {
        BuddhistCalendarPage page = Jobs.open(BuddhistCalendarPage.class, null);
        ViewPager months = page.findViewById(R.id.calendarViewpager);
        // Month pages exist only once the pager has its adapter.
        Jobs.until(() -> months.getAdapter() != null);
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so March (2) becomes "03", the two-digit form matched
        // against the store's month column.
        String month = String.format("%02d", now.get(Calendar.MONTH) + 1);
        JSONObject festival = server.getStore().find("calendar_festivals", "month", month);
        View monthPage = null;
        // Checks every laid-out month page; if several match, the last one wins.
        for (int i = 0; i < months.getChildCount(); i++) {
            MonthDateView days = months.getChildAt(i).findViewById(R.id.monthDateView);
            if (days.getYearMonth().endsWith(month)) monthPage = months.getChildAt(i);
        }
        MonthDateView days = monthPage.findViewById(R.id.monthDateView);
        // The width is zero until layout, and the tap position below is computed from it.
        Jobs.until(() -> days.getWidth() > 0);
        Calendar first = Calendar.getInstance();
        // clear() drops the time fields, so only the year, the month and day 1 decide DAY_OF_WEEK.
        first.clear();
        first.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1);
        // Index of the festival's cell in a grid whose weeks start on Sunday: a month starting on
        // Tuesday (DAY_OF_WEEK 3) with the festival on day 8 gives 3-1+8-1 = 9, which is column 2,
        // row 1.
        int cell = first.get(Calendar.DAY_OF_WEEK) - 1 + festival.getInt("festival_day") - 1;
        // Centre of the cell's column, with seven equal columns across the view; column 2 sits at
        // 2.5/7 of the width.
        float x = (cell % 7 + 0.5f) * days.getWidth() / 7f;
        // Rows are taken as 44 dp tall and scaled to pixels by the density; row 1 gives 1.5 × 44
        // dp.
        float y = (cell / 7 + 0.5f) * 44 * page.getResources().getDisplayMetrics().density;
        // A down followed by an up at the same point is what the view receives as a tap.
        days.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        days.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        String festivalName = festival.getString("buddha") + festival.getString("festival");
        // A final copy for the lambda, because monthPage is reassigned in the loop and so cannot
        // be captured.
        View shownMonth = monthPage;
        Jobs.until(() -> Jobs.shown(shownMonth).contains(festivalName));
        String shown = Jobs.shown(monthPage);
        // The shown text doubles as the assertion message, so a failure prints what the page did
        // show.
        assertTrue(shown, shown.contains(festivalName));
    }
}
