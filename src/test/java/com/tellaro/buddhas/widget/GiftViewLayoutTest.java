/*
 * Sets up a gift layout with room for one bar, shown for 3000 ms, keyed by gift URL plus user id.
 * It then sends two gifts from one user and one from another. The two gifts with the same key
 * merge into one bar whose count adds up. The other user's gift, having a different key, waits
 * until that bar leaves.
 */
package com.tellaro.buddhas.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.tellaro.buddhas.R;
import com.tellaro.buddhas.tencent.logic.TCChatEntity;
import com.tellaro.buddhas.tencent.logic.TCSimpleUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The live room's gift bars, set up as the publisher screen does: repeats of a sender's gift add
 * to its bar's count, and a gift that finds every bar taken waits for the next free one.
 */
@RunWith(RobolectricTestRunner.class)
public class GiftViewLayoutTest {

    @Test
    public void repeatsAddUpOnOneBarAndOthersWait() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GiftViewLayout layout = new GiftViewLayout(activity);
        activity.setContentView(layout);
        layout.setGiftAdapterAndCallBack(new GiftBarAdapter());
        // With only one bar at a time, B's gift has to queue behind A's.
        layout.setMaxShowCount(1);
        layout.setShowDuration(3000);
        final List<Integer> reached = new ArrayList<>();
        layout.setKeyGenerationRuleHolder(new GiftViewLayout.KeyGenerationRuleHolder() {
            @Override
            public String onRequestGenerationRule(GiftViewLayout.GiftModel giftModel, GiftViewLayout.UserInfo userInfo) {
                // A's gifts both give the key rose.png42 and B's gives rose.png43, so only A's two
                // are counted together.
                return giftModel.getGiftUrl() + userInfo.getUserid();
            }

            @Override
            public void onSpecifiedNum(TCChatEntity tcChatEntity) {
                reached.add(tcChatEntity.getGiftNumber());
            }
        });
        TCSimpleUserInfo userA = new TCSimpleUserInfo("42", "A", "", 0, 0, 0, 0, 0);
        TCSimpleUserInfo userB = new TCSimpleUserInfo("43", "B", "", 0, 0, 0, 0, 0);

        layout.showGiftData(activity, userA, gift("rose.png", 2));
        layout.showGiftData(activity, userA, gift("rose.png", 3));
        layout.showGiftData(activity, userB, gift("rose.png", 1));
        // Right after the three calls there is a single bar, and none for B.
        assertEquals(1, layout.getChildCount());

        // Two seconds of looper time let the count run up to 2 plus 3, shown as x5. In that time
        // the number callback fired once, with 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("A", text(layout, R.id.nameText));
        assertEquals("x5", text(layout, R.id.countText));
        assertEquals("[3]", reached.toString());

        // A's bar goes after showDuration, and B's gift takes its place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Five seconds in, past the 3000 ms duration, A's bar is gone and B's fills the one slot.
        assertEquals(1, layout.getChildCount());
        assertEquals("B", text(layout, R.id.nameText));
    }

    private static TCChatEntity gift(String url, int number) {
        TCChatEntity entity = new TCChatEntity();
        entity.setGiftId(1);
        entity.setGiftName("rose");
        entity.setGiftUrl(url);
        entity.setGiftNumber(number);
        return entity;
    }

    private static String text(GiftViewLayout layout, int id) {
        // Bars are children of the layout; with one slot, the bar on show is child 0.
        return ((TextView) layout.getChildAt(0).findViewById(id)).getText().toString();
    }
}
