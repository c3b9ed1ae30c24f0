/*
 * Starts the app from its launcher activity through AppStart.runFrom, which follows each activity
 * started in turn and returns the one that stays. The tests check that a fresh install ends on
 * LeadAlbum, and that once the version name is saved and the first-start flag is cleared, the app
 * ends on MainActivity on its home tab with the banner popup shown.
 */
package com.tellaro.buddhas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import androidx.fragment.app.Fragment;
import com.tellaro.buddhas.dialog.BannerDialog;
import com.tellaro.buddhas.pages.FragmentFirstView;
import com.tellaro.buddhas.pages.LeadAlbum;
import com.tellaro.stubserver.StubServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start: the launcher LoadingPageActivity leads to LeadAlbum on a first start and to MainActivity after it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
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
     * runFrom loads the class named by the intent's component, so the launcher intent has to name
     * LoadingPageActivity explicitly.
     */
    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.tellaro.buddhas", LoadingPageActivity.class.getName());
    }

    @Test
    public void firstStartShowsTheLeadPages() throws Exception {
        // Each activity gets up to 2 s to start the next one. With nothing saved, the chain has to
        // stop at the lead pages.
        Activity shown = AppStart.runFrom(launcher(), 2000);
        assertEquals(LeadAlbum.class, shown.getClass());
    }

    @Test
    public void laterStartReachesMainActivityOnItsFirstTab() throws Exception {
        // Saving the current version name and clearing the first-start flag make this run look
        // like a later start, so the lead pages are skipped.
        App app = (App) RuntimeEnvironment.getApplication();
        app.saveAppVersionName(App.getVersionName());
        app.setFirstStart(false);
        Activity shown = AppStart.runFrom(launcher(), 5000);
        assertTrue(shown instanceof MainActivity);
        for (int id : new int[] {R.id.menu_first, R.id.menu_second, R.id.menu_fourth, R.id.menu_fifth, R.id.menu_more}) {
            assertNotNull(shown.findViewById(id));
        }
        // The home tab's fragment is the one in the mainContentPager container.
        Fragment first = ((MainActivity) shown).getSupportFragmentManager().findFragmentById(R.id.mainContentPager);
        assertTrue(first instanceof FragmentFirstView);
        assertTrue(shown.findViewById(R.id.menu_first).isSelected());
        // the home tab's popup ad, shown once: its id is kept
        assertTrue(ShadowDialog.getLatestDialog() instanceof BannerDialog);
        // The popup's id must be stored as "1" once it has been shown.
        assertEquals("1", app.getFirstBannerPopup());
    }
}
