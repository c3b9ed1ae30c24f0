/*
 * Checks WheelView's selection. A drag that ends between rows settles on a whole row and is
 * reported to the listener, and setSeletion keeps an index within the item list. newWheel sets one
 * row of offset and measures with an UNSPECIFIED height, so the wheel picks its own height. It is
 * then laid out at exactly that height.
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
import java.util.Arrays;
import java.util.List;

/** The picker dialogs read the wheel's selected entry after setSeletion or a drag. */
@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {

    private WheelView newWheel(List<String> items) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WheelView wheel = new WheelView(activity);
        wheel.setOffset(1);
        wheel.setItems(items);
        wheel.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        wheel.layout(0, 0, 300, wheel.getMeasuredHeight());
        return wheel;
    }

    @Test
    public void dragSelectsTheRowThatEndsInTheMiddle() {
        WheelView wheel = newWheel(Arrays.asList("2019", "2020", "2021", "2022"));
        wheel.setSeletion("2020");
        // One-element arrays let the lambda store its results, since a lambda can only capture
        // effectively final locals.
        final String[] reported = new String[1];
        final int[] index = {-1};
        wheel.setOnWheelViewListener((selectedIndex, item) -> {
            index[0] = selectedIndex;
            reported[0] = item;
        });

        // One row is a third of the height at offset 1; dragging up 1.6 rows lands on the row two
        // further on.
        int row = wheel.getMeasuredHeight() / 3;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 200, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 200 - row * 1.6f, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 150, 200 - row * 1.6f, 0));

        // The selection started at index 1 ("2020"), and two rows on is index 3, the last item,
        // "2022".
        assertEquals(3, wheel.getSeletedIndex());
        assertEquals("2022", wheel.getSeletedItem());
        assertEquals(3, index[0]);
        assertEquals("2022", reported[0]);
    }

    @Test
    public void selectionIsClampedAndItemDataFollowsIt() {
        WheelView wheel = newWheel(new ArrayList<>());
        // With no items, the test expects an empty string as the selected item rather than a
        // failure.
        wheel.setSeletion(0);
        assertEquals("", wheel.getSeletedItem());

        wheel.setItemData(Arrays.asList(new WheelView.Item(7, "本科"), new WheelView.Item(9, "硕士")));
        // Index 5 is past the two items, so the test expects it to be clamped to the last index,
        // 1.
        wheel.setSeletion(5);
        assertEquals(1, wheel.getSeletedIndex());
        assertEquals("硕士", wheel.getSeletedItem());
        // setItemData keeps each Item's type id with its label, so the selected row also gives
        // back 9.
        assertEquals(9, wheel.getSeletedItemData().getTypeid());
    }
}
