package com.tellaro.buddhas;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.tellaro.buddhas.pages.FragmentFifthView;
import com.tellaro.buddhas.pages.FragmentFirstView;
import com.tellaro.buddhas.pages.FragmentFourthView1;
import com.tellaro.buddhas.pages.FragmentMoreView;
import com.tellaro.buddhas.pages.FragmentYouZanShopView;
import com.tellaro.stubserver.StubServer;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen: each bottom tab shows a word and, tapped, shows its page. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {
    StubServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh server for each test, stopped after it even if the test fails.
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void eachBottomTabShowsItsPage() {
        MainActivity main = Jobs.open(MainActivity.class, null);
        // tabs and pages pair up by index. The first tab is tapped fourth, so its click has to
        // switch away from another page.
        int[] tabs = {R.id.menu_second, R.id.menu_fourth, R.id.menu_fifth, R.id.menu_first, R.id.menu_more};
        Class<?>[] pages = {FragmentYouZanShopView.class, FragmentFourthView1.class, FragmentFifthView.class,
                FragmentFirstView.class, FragmentMoreView.class};
        // One broken tab is recorded and the loop goes on, so a single run names every tab that
        // fails.
        List<String> failed = new ArrayList<>();
        for (int i = 0; i < tabs.length; i++) {
            String name = pages[i].getSimpleName();
            try {
                View tab = main.findViewById(tabs[i]);
                // The cast means a tab that isn't a TextView fails through the catch below, as
                // does a tab id missing from the layout.
                if (!tab.isShown() || tab.getHeight() == 0 || ((TextView) tab).getText().length() == 0) failed.add(name + ": tab not shown");
                tab.performClick();
                Jobs.idle(300);
                // The visible fragment must be an instance of the paired class, and the tapped tab
                // must also be selected.
                if (!pages[i].isInstance(shown(main)) || !tab.isSelected()) failed.add(name + ": shows " + shown(main));
            } catch (Throwable t) {
                failed.add(name + ": " + t);
                t.printStackTrace();
            }
        }
        assertTrue(String.join("\n", failed), failed.isEmpty());
        // a page that sends the user home (after logging out, for one) turns the main screen to its first tab
        ((App) main.getApplication()).setPageChanged(1);
        Jobs.idle(300);
        assertTrue(shown(main) instanceof FragmentFirstView);
        assertTrue(main.findViewById(R.id.menu_first).isSelected());
    }

    /**
     * Returns the last visible fragment in the manager's list. If none is visible it returns null,
     * which isInstance rejects.
     */
    static Fragment shown(MainActivity main) {
        Fragment shown = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f.isVisible()) shown = f;
        return shown;
    }
}
