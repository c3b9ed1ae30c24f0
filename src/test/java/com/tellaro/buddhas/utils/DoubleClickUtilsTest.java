package com.tellaro.buddhas.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A second tap on the same row within a second does not open the page again. */
@RunWith(RobolectricTestRunner.class)
public class DoubleClickUtilsTest {

    @Test
    public void repeatedTapWithinTheIntervalIsDropped() {
        assertFalse(DoubleClickUtils.isDoubleClick(7));
        assertTrue(DoubleClickUtils.isDoubleClick(7));
        // Another view is a new click.
        assertFalse(DoubleClickUtils.isDoubleClick(8));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(DoubleClickUtils.isDoubleClick(8));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(DoubleClickUtils.isDoubleClick(8));
    }
}
