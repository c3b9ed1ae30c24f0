package com.tellaro.buddhas.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import com.tellaro.buddhas.Jobs;
import com.tellaro.buddhas.MainActivity;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.Screenshots;
import com.tellaro.stubserver.StubServer;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Section F of jobs.md: the Discover community (MainActivity's fourth tab). */
@RunWith(RobolectricTestRunner.class)
public class DiscoverJobsTest {
    StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        Screenshots.texts(v, out);
        return out;
    }

    static String shown(View v) {
        return String.join("|", texts(v));
    }

    /** Clicks the shown view whose text is the given one. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void click(View root, String text) {
        List<View> found = new ArrayList<>();
        root.findViewsWithText((ArrayList<View>) (List) found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v.isShown() && text.equals(((android.widget.TextView) v).getText().toString())) {
                v.performClick();
                Jobs.idle(100);
                return;
            }
        }
        throw new AssertionError("no " + text + " in " + shown(root));
    }

    /** Job 33: the fourth tab shows the categories as tabs and the feed of the chosen one. */
    @Test
    public void browseTheFeedByCategory() {
        Jobs.login();
        MainActivity main = Jobs.open(MainActivity.class, null);
        main.findViewById(R.id.menu_fourth).performClick();
        View root = main.getWindow().getDecorView();
        Jobs.until(() -> shown(root).contains("浴佛节法会"));
        assertTrue(shown(root).contains("推荐"));
        assertFalse(shown(root).contains("大殿落成"));
        click(root, "寺院");
        Jobs.until(() -> shown(root).contains("大殿落成"));
        assertTrue(shown(root), shown(root).contains("大殿落成"));
    }
}
