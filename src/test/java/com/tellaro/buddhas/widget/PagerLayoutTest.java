/*
 * Checks PagesLayout's page switching on two plain child views. setPosition shows only the chosen
 * child and sets the other to GONE. It reports the position through onPageChange unless it is
 * called with notify false. The listener records each reported position in loads, so the final
 * string shows exactly which calls notified.
 */
package com.tellaro.buddhas.widget;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab pages: a screen loads a page from onPageChange, also for the page first shown; the ranking
 * dialog switches with notify false because it loads the page itself.
 */
@RunWith(RobolectricTestRunner.class)
public class PagerLayoutTest {

    @Test
    public void setPositionShowsOnePageAndNotifiesUnlessAsked() {
        PagesLayout layout = new PagesLayout(RuntimeEnvironment.getApplication());
        View page0 = new FrameLayout(RuntimeEnvironment.getApplication());
        View page1 = new FrameLayout(RuntimeEnvironment.getApplication());
        layout.addView(page0);
        layout.addView(page1);
        final List<Integer> loads = new ArrayList<>();
        layout.setOnPagesListener(new PagesLayout.OnPagesListener() {
            @Override
            public void onPageChange(int position) {
                loads.add(position);
            }
        });

        // Both of these calls notify, giving [0, 1]. The later setPosition(0, false) must add
        // nothing, though it still swaps which child is visible.
        layout.setPosition(0);
        layout.setPosition(1);
        assertEquals(View.GONE, page0.getVisibility());
        assertEquals(View.VISIBLE, page1.getVisibility());
        assertEquals(1, layout.getPosition());

        layout.setPosition(0, false);
        assertEquals(View.VISIBLE, page0.getVisibility());
        assertEquals(View.GONE, page1.getVisibility());
        assertEquals("[0, 1]", loads.toString());
    }
}
