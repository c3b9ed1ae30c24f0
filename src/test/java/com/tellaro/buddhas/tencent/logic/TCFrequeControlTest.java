/*
 * Checks the trigger limiter against Robolectric's controllable clock: three calls pass, the
 * fourth is refused, and calls pass again only once a full second has gone by.
 */
package com.tellaro.buddhas.tencent.logic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TCFrequeControlTest {

    /** The anchor's likes: init(3, 1) lets 3 through per second, then again a second later. */
    @Test
    public void likesAreLimitedPerSecond() {
        TCFrequeControl control = new TCFrequeControl();
        control.init(3, 1);
        assertTrue(control.canTrigger());
        assertTrue(control.canTrigger());
        assertTrue(control.canTrigger());
        assertFalse(control.canTrigger());

        // Moving the shadow clock 999 ms leaves the one-second window open; the further 1 ms makes
        // exactly one second, and the next call passes.
        ShadowSystemClock.advanceBy(Duration.ofMillis(999));
        assertFalse(control.canTrigger());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertTrue(control.canTrigger());
    }
}
