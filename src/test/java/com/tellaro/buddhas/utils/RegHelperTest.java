/*
 * Drives RegHelper's input filters on real EditText views, so setText and append pass through the
 * installed filters, and reads toast text through ShadowToast. Also checks the mobile number
 * pattern and the MD5 helper.
 */
package com.tellaro.buddhas.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The input rules of the forms: length in Chinese characters, allowed signs, phone numbers. */
@RunWith(RobolectricTestRunner.class)
public class RegHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private EditText field() {
        return new EditText(context);
    }

    @Test
    public void lengthCountsChineseTwiceAndCutsWithTheCallersMessage() {
        // As the nickname page: 16 holds 8 Chinese characters or 16 ASCII ones.
        EditText nick = field();
        // Chinese characters count as 2 toward the limit. Nine of them make 18, over 16, so the
        // text is cut to eight and the caller's message appears as a toast.
        RegHelper.filterLength(context, nick, 16, "昵称长度不能超过8个字符", false, false, false, true);
        nick.setText("一二三四五六七八九");
        assertEquals("一二三四五六七八", nick.getText().toString());
        assertEquals("昵称长度不能超过8个字符", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // Two ASCII letters plus seven Chinese characters make exactly 16, which fits with no
        // toast.
        nick.setText("ab一二三四五六七");
        assertEquals("ab一二三四五六七", nick.getText().toString());
        assertNull(ShadowToast.getTextOfLatestToast());
        // Typing at the end of a full field adds nothing.
        nick.getText().append("c");
        assertEquals("ab一二三四五六七", nick.getText().toString());
    }

    @Test
    public void flagsDecideWhichSignsGetIn() {
        // A real name (all false): letters, Chinese and digits only.
        EditText name = field();
        RegHelper.filterLength(context, name, 50, "", false, false, false, false);
        // The space, comma, line break and the emoji's surrogate pair are all removed.
        name.setText("张 三,\n李4\uD83D\uDE00X");
        assertEquals("张三李4X", name.getText().toString());

        // Free text (line breaks and signs): no spaces, no emoji.
        EditText text = field();
        RegHelper.filterCondition(context, text, false, false, true, true);
        text.setText("好, 的!\n\uD83D\uDE00");
        // Here the comma, exclamation mark and line break stay, while the space and the emoji are
        // dropped.
        assertEquals("好,的!\n", text.getText().toString());

        // A post (all true) keeps everything.
        EditText post = field();
        RegHelper.filterLength(context, post, 2000, "", true, true, true, true);
        post.setText("好 的!\n\uD83D\uDE00");
        assertEquals("好 的!\n\uD83D\uDE00", post.getText().toString());
    }

    @Test
    public void noticeWithEmojiIsRefused() {
        // filterExpression returns true when it finds an emoji, and then shows its own message.
        assertTrue(RegHelper.filterExpression(context, "公告\uD83D\uDE4F"));
        assertEquals("不支持表情输入", ShadowToast.getTextOfLatestToast());
        assertFalse(RegHelper.filterExpression(context, "今晚八点开讲"));
    }

    @Test
    public void mobileNumbers() {
        assertTrue(RegHelper.isMobileNO("13812345678"));
        assertTrue(RegHelper.isMobileNO("19912345678"));
        // Rejected: a second digit of 2, ten or twelve digits, a letter, and a leading space, so
        // the whole string has to match.
        assertFalse(RegHelper.isMobileNO("12812345678"));
        assertFalse(RegHelper.isMobileNO("1381234567"));
        assertFalse(RegHelper.isMobileNO("138123456789"));
        assertFalse(RegHelper.isMobileNO("1381234567a"));
        assertFalse(RegHelper.isMobileNO(" 13812345678"));
    }

    @Test
    public void giftFileKeyIsTheLowercaseMd5() {
        // Digests are compared as 32 lowercase hexadecimal characters.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", RegHelper.md5_string(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", RegHelper.md5_string("abc"));
    }
}
