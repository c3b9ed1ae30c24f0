/*
 * Drives the home tab and the live-booking pages through Robolectric against a StubServer that is
 * started fresh for each test. Each test logs in first and reads what the user sees as the texts
 * collected under a window's decor view. Before asserting, it passes Jobs.until a condition on
 * those texts, because the pages fill in only after their requests are answered. The fixed
 * 360x640dp xhdpi screen lets the test check the first hot live's position against the window.
 */
package com.tellaro.buddhas.jobs;

import static com.tellaro.buddhas.Jobs.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.tellaro.buddhas.App;
import com.tellaro.buddhas.Jobs;
import com.tellaro.buddhas.MainActivity;
import com.tellaro.buddhas.MenuSmartAdapter;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.Screenshots;
import com.tellaro.buddhas.pages.BespeakListPage;
import com.tellaro.buddhas.pages.MyBespeakPage;
import com.tellaro.stubserver.StubServer;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The home tab's hot lives, and booking an announced live session. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeJobsTest {
    StubServer server;
    App app;

    /**
     * Runs before each test, so every test gets its own server and store. The app's saved version
     * name and first-start flag are set here, before any page opens.
     */
    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        app = (App) RuntimeEnvironment.getApplication();
        app.saveAppVersionName(App.getVersionName());
        app.setFirstStart(false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The home tab opens on the hot lives (tags, the announced session, the live now on); the square lists replays; the followed feed the followed anchors' lives, posts and replays. */
    @Test
    public void theHomeTabShowsTheHotLives() throws Exception {
        Jobs.login();
        // Makes user 1 follow anchor 2, which is why the followed feed checked at the end must
        // show "法师0002".
        server.getStore().insert("attentions", new org.json.JSONObject().put("userid", 1).put("anchorid", 2));
        MainActivity shell = Jobs.open(MainActivity.class, null);
        View root = shell.getWindow().getDecorView();
        Jobs.until(() -> texts(root).contains("早课直播"));
        List<String> shown = texts(root);
        assertTrue(shown.toString(), shown.contains("早课直播"));
        assertTrue(shown.contains("直播中"));
        assertTrue(shown.contains("早晚课"));
        assertTrue(shown.contains("法师0002"));
        // With the 360x640dp xhdpi screen the window is 720x1280 px. The first grid cell passes
        // only if it has height and both its top and its bottom fall inside the decor view. at
        // stays {0, 0} when there is no cell, but the row != null term fails first.
        View row = ((android.widget.GridView) root.findViewById(R.id.scrollableGridView)).getChildAt(0);
        int[] at = new int[2];
        if (row != null) row.getLocationInWindow(at);
        assertTrue("the first hot live is on screen", row != null && row.getHeight() > 0 && at[1] >= 0 && at[1] + row.getHeight() <= root.getHeight());

        androidx.viewpager.widget.ViewPager pager = shell.findViewById(R.id.menuPager);
        // Pager page 2 is the square, whose replay row also shows its view count.
        pager.setCurrentItem(2);
        Jobs.until(() -> texts(root).contains("晚课回放"));
        assertTrue(texts(root).contains("12人已看"));

        pager.setCurrentItem(0);
        // Reads the texts of pager item 0's fragment alone, because the window also holds the
        // other pages' texts, which could satisfy the check.
        View follow = ((androidx.fragment.app.Fragment) ((MenuSmartAdapter) pager.getAdapter()).getItem(0)).getView();
        Jobs.until(() -> texts(follow).contains("12人观看") && texts(follow).toString().contains("讲经随笔"));
        assertTrue(texts(follow).toString(), texts(follow).contains("法师0002") && texts(follow).contains("晚课回放"));
    }

    /** Book an announced session from its list; it is stored and shows among my bookings. */
    @Test
    public void bookALiveSessionThenSeeItInMyBookings() throws Exception {
        Jobs.login();
        BespeakListPage list = Jobs.open(BespeakListPage.class, new Intent().putExtra("liveid", "101"));
        ListView rows = list.findViewById(R.id.listView);
        Jobs.until(() -> rows.getChildCount() > 0);
        TextView bespeak = rows.getChildAt(0).findViewById(R.id.bespeakText);
        assertEquals("预约", bespeak.getText().toString());
        bespeak.performClick();
        // The label view is looked up afresh on every check rather than held from before the
        // click.
        Jobs.until(() -> "取消预约".contentEquals(((TextView) rows.getChildAt(0).findViewById(R.id.bespeakText)).getText()));
        // The booking is stored with the number 101, even though the page was given the string
        // "101".
        assertNotNull(server.getStore().find("bookings", "liveid", 101));

        MyBespeakPage mine = Jobs.open(MyBespeakPage.class, null);
        Jobs.until(() -> texts(mine.getWindow().getDecorView()).contains("周日早上共修"));
        assertTrue(texts(mine.getWindow().getDecorView()).contains("周日早上共修"));
    }
}
