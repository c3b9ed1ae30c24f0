package com.tellaro.buddhas.tencent.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TCUtilsTest {

    /** Durations as the live close page, the replay bar, the recorder and the offering toast show them. */
    @Test
    public void formatsDurations() {
        assertEquals("01:02:05", TCUtils.formattedTime(3725));
        assertEquals("62:05", TCUtils.formattTime(3725));
        assertEquals("2:05", TCUtils.formatAutoHMSTime(125));
        assertEquals("1:00:00", TCUtils.formatAutoHMSTime(3600));
        assertEquals("1小时0分钟", TCUtils.formattedTimeW(3600));
        assertEquals("2天3小时5分钟", TCUtils.formattedTimeW(2 * 86400 + 3 * 3600 + 5 * 60 + 9));
        assertEquals("5分钟8秒", TCUtils.formattedTimeW(308));
        assertEquals(90, TCUtils.getTimeLong(90_999));
    }

    /** The audio length text read back for seeking; anything else gives 0. */
    @Test
    public void parsesDurationText() {
        assertEquals(205, TCUtils.parseString("03:25"));
        assertEquals(3725, TCUtils.parseString("01:02:05"));
        assertEquals(0, TCUtils.parseString("未知"));
        assertEquals(0, TCUtils.parseString(null));
    }

    /** A live title needs 4 by this count: two Chinese characters, or four Latin ones. */
    @Test
    public void countsTitleLengthAndCutsNames() {
        assertEquals(4, TCUtils.getCharacterNum("佛法"));
        assertEquals(2, TCUtils.getCharacterNum("佛"));
        assertEquals(3, TCUtils.getCharacterNum("abc"));
        assertEquals("一二三四五六七八...", TCUtils.getLimitString("一二三四五六七八九", 8));
        assertEquals("善友", TCUtils.getLimitString("善友", 8));
    }
}
