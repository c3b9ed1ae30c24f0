/*
 * Writes a three-chapter UTF-8 text file to the activity's files directory and opens it through
 * ASPageFactory. It checks paging, progress jumps, bookmarks, font size and chapter search against
 * the raw bytes. Each test resets the helper singletons first and closes the static factory
 * afterwards, so a factory or bookmark does not leak into the next test. The bookmark case reopens
 * the factory within one test to see the saved position come back.
 */
package com.tellaro.buddhas.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.tellaro.buddhas.Jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The reader's paging and chapter search on a small UTF-8 book, opened the way the pages open it.
 */
@RunWith(RobolectricTestRunner.class)
public class ASPageFactoryTest {

    private Activity activity;
    private ASDownBean book;
    /**
     * The exact bytes written to the file; page ends and chapter positions are byte offsets into
     * this array.
     */
    private byte[] bytes;

    @Before
    public void setUp() throws Exception {
        // The helpers are process-wide singletons; each test starts them on its own app.
        for (Class<?> c : new Class<?>[]{ASDBHelper.class, ASBookHelper.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Three chapters, each a heading line and 25 numbered lines, make a book long enough to
        // span several pages.
        StringBuilder text = new StringBuilder();
        String[] names = {"一", "二", "三"};
        for (String n : names) {
            text.append("第").append(n).append("章 缘起\n");
            for (int i = 0; i < 25; i++) {
                text.append("如是我闻。一时佛在舍卫国祇树给孤独园，与大比丘众千二百五十人俱。").append(i).append("\n");
            }
        }
        bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        File file = new File(activity.getFilesDir(), "book.txt");
        FileOutputStream os = new FileOutputStream(file);
        os.write(bytes);
        os.close();

        book = new ASDownBean();
        book.file_id = "7";
        book.file_name = "金刚经";
        book.local_path = file.getPath();
        // The encoding is detected from the written file; the first test expects UTF-8.
        book.book_encoding = ASBookHelper.getEncoding(book);
    }

    @After
    public void tearDown() {
        // Releases the static factory so the next test's getInstance opens its own book.
        ASPageFactory.close();
    }

    private ASPageFactory open() {
        ASPageFactory factory = ASPageFactory.getInstance(new ASPageView(activity), book);
        // One nextPage after opening lays out the first page, whose end the tests then read
        // through getCurrentEnd.
        factory.nextPage();
        return factory;
    }

    @Test
    public void pagesCoverTheBookForwardAndBack() {
        assertEquals("UTF-8", book.book_encoding);
        ASPageFactory factory = open();
        List<Integer> ends = new ArrayList<>();
        ends.add(factory.getCurrentEnd());
        // Each page must end strictly further on, so the loop either reaches the last byte or
        // fails rather than spinning.
        while (factory.getCurrentEnd() < bytes.length) {
            factory.nextPage();
            assertTrue(factory.getCurrentEnd() > ends.get(ends.size() - 1));
            ends.add(factory.getCurrentEnd());
        }
        assertTrue("several pages", ends.size() > 2);
        // Past the last page nothing moves.
        factory.nextPage();
        assertEquals(bytes.length, factory.getCurrentEnd());

        int turns = 0;
        // The counter caps the backward turns at the page count plus two, so a prePage that stalls
        // ends the loop instead of hanging it.
        while (factory.getProgress() > 0 && turns++ < ends.size() + 2) {
            int before = factory.getCurrentEnd();
            factory.prePage();
            assertTrue(factory.getCurrentEnd() < before);
        }
        assertEquals(0, factory.getProgress());
        assertEquals((int) ends.get(0), factory.getCurrentEnd());
    }

    @Test
    public void progressBookmarkAndFontSize() {
        ASPageFactory factory = open();
        // setProgress returns the byte offset it jumped to. Since the jump lands on a paragraph
        // start, the progress read back may differ from 50 by up to 3.
        int position = factory.setProgress(50);
        // Jumps land on the start of a paragraph.
        assertTrue(position > 0 && position < bytes.length);
        assertEquals('\n', bytes[position - 1]);
        assertEquals(50, factory.getProgress(), 3);
        int end = factory.getCurrentEnd();
        factory.saveBookmark();
        ASPageFactory.close();

        factory = open();
        assertEquals(end, factory.getCurrentEnd());

        // Larger text fits fewer bytes on a page, so the end moves back; the new size is also
        // stored in ASBookHelper.
        factory.increaseFontSize(10);
        assertTrue(factory.getCurrentEnd() < end);
        assertEquals(factory.getFontSize(), ASBookHelper.getInstance().getFontSize());
    }

    @Test
    public void chaptersAreFoundAtTheirHeadings() throws Exception {
        open();
        ASChapterFactory chapterFactory = new ASChapterFactory(activity);
        chapterFactory.setKeyword("章");
        final List<ASChapter> found = new ArrayList<>();
        // Either callback sets the flag, so the condition given to Jobs.until becomes true whether
        // or not headings are found.
        final boolean[] done = {false};
        chapterFactory.getChapterFromFile(new ASChapterFactory.LoadCallback() {
            @Override
            public void onFinishLoad(List<ASChapter> list) {
                found.addAll(list);
                done[0] = true;
            }

            @Override
            public void onNotFound() {
                done[0] = true;
            }
        });
        Jobs.until(() -> done[0]);
        assertEquals(3, found.size());
        assertEquals("第二章 缘起", found.get(1).getChapterName());
        int at = found.get(1).getChapterBytePosition();
        // The position is checked by decoding the heading's UTF-8 byte length starting at that
        // offset.
        assertEquals("第二章", new String(bytes, at, "第二章".getBytes(StandardCharsets.UTF_8).length, StandardCharsets.UTF_8));

        // A chapter jump shows the page starting at the heading.
        ASPageFactory.getInstance().setPosition(at);
        // Progress is the offset times 100 divided by the length in integer arithmetic, so any
        // fraction is dropped.
        assertEquals(at * 100 / bytes.length, ASPageFactory.getInstance().getProgress());
    }
}
