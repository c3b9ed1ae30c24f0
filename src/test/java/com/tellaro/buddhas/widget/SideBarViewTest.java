/*
 * Checks that the side bar turns a touch's y into a letter slot and calls the listener once for
 * each letter entered, not once for each event. The view is measured and laid out by hand, because
 * it is never attached, so the slot sizes are fixed before any touch.
 */
package com.tellaro.buddhas.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The city list jumps to the letter that the side bar reports for a touch. */
@RunWith(RobolectricTestRunner.class)
public class SideBarViewTest {

    @Test
    public void touchReportsTheLetterUnderTheFingerOncePerLetter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SideBarView sidebar = new SideBarView(activity);
        // 27 slots of 10 px: A-Z then #.
        sidebar.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(270, View.MeasureSpec.EXACTLY));
        sidebar.layout(0, 0, 40, 270);
        List<String> letters = new ArrayList<>();
        sidebar.setOnTouchSelectListener(letters::add);

        long t = SystemClock.uptimeMillis();
        // y 25 falls in slot 2 (25 / 10, rounded down), the third letter, C.
        sidebar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 25, 0));
        // y 28 is still slot 2, so no second C is expected.
        sidebar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 20, 28, 0));
        // y 265 is slot 26, the last one, #.
        sidebar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 20, 265, 0));
        // Lifting at the same spot reports nothing new, so the list ends with two letters.
        sidebar.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 20, 265, 0));

        List<String> expected = new ArrayList<>();
        expected.add("C");
        expected.add("#");
        assertEquals(expected, letters);
    }
}
