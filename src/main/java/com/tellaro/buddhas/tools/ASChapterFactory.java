/*
 * The book is taken from ASPageFactory when the factory is built, so one factory serves that book.
 * getChapterFromDB answers at once, while getChapterFromFile returns immediately and answers later
 * through its callback. The scan walks the mapped file paragraph by paragraph with ASPageFactory's
 * encoding helpers and posts progress to the main thread as whole percentages.
 */
package com.tellaro.buddhas.tools;

import android.app.Activity;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Finds the chapters of the book open in ASPageFactory. Chapters found before are read from the
 * database; a new search reads the file on a worker thread and takes each paragraph of the form
 * "第…章" (with the chosen keyword in place of 章, e.g. 节 or 回) as a chapter heading. The result
 * replaces the book's stored chapters and reaches the callback on the main thread.
 */
public class ASChapterFactory {

    public interface LoadCallback {
        void onFinishLoad(List<ASChapter> list);

        void onNotFound();
    }

    public interface ProgressCallback {
        void currentPercentage(int percent);
    }

    /**
     * Longer paragraphs are body text, whatever they start with.
     */
    private static final int MAX_HEADING_LENGTH = 40;

    private final Activity activity;
    private final ASDownBean book;
    private String keyword = "章";
    /**
     * Read once when a search starts, so setting it afterwards does not affect a search that is
     * already running.
     */
    private ProgressCallback progressCallback;

    public ASChapterFactory(Activity activity) {
        this.activity = activity;
        this.book = ASPageFactory.getInstance().getBook();
    }

    public List<ASChapter> getChapterFromDB() {
        return ASDBHelper.getInstance().getChapters(book.file_name);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setProgressCallback(ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    public void getChapterFromFile(final LoadCallback callback) {
        final String encoding = ASPageFactory.getInstance().getEncoding();
        // The keyword is quoted, so it is matched literally. With 章, "第十二章 归来" and "第１２章" match,
        // while "第一卷" does not.
        final Pattern heading = Pattern.compile("^第[0-9０-９零〇一二三四五六七八九十百千万两]+" + Pattern.quote(keyword) + ".*");
        final ProgressCallback progress = progressCallback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ASChapter> list = findChapters(encoding, heading, progress);
                // Stored chapters are deleted and replaced only when something was found, so a
                // scan that finds no headings keeps the old ones.
                if (!list.isEmpty()) {
                    ASDBHelper.getInstance().deleteChapters(book);
                    ASDBHelper.getInstance().saveChapters(list);
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (list.isEmpty()) {
                            callback.onNotFound();
                        } else {
                            callback.onFinishLoad(list);
                        }
                    }
                });
            }
        }).start();
    }

    private List<ASChapter> findChapters(String encoding, Pattern heading, final ProgressCallback progress) {
        List<ASChapter> list = new ArrayList<>();
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(book.local_path, "r");
            int length = (int) file.length();
            ByteBuffer buffer = file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, length);
            int pos = ASPageFactory.bomLength(buffer, length, encoding);
            // Counts every paragraph from 0, headings or not.
            int paragraph = 0;
            int lastPercent = -1;
            while (pos < length) {
                int paraEnd = ASPageFactory.paragraphEnd(buffer, length, pos, encoding);
                // Any U+FEFF left in the text is removed before trimming, so it cannot stop the
                // match on the leading 第.
                String text = ASPageFactory.decode(buffer, pos, paraEnd, encoding).replace("\uFEFF", "").trim();
                if (text.length() <= MAX_HEADING_LENGTH && heading.matcher(text).matches()) {
                    ASChapter chapter = new ASChapter();
                    chapter.file_name = book.file_name;
                    chapter.setChapterName(text);
                    chapter.setChapterParagraphPosition(paragraph);
                    // The raw start of the paragraph before trimming, so it may point at leading
                    // whitespace.
                    chapter.setChapterBytePosition(pos);
                    list.add(chapter);
                }
                paragraph++;
                pos = paraEnd;
                // The multiplication is done in long so that large files don't overflow: pos
                // 30,000,000 times 100 is beyond the int range. With length 200,000 and pos 50,000
                // this gives 25.
                final int percent = (int) ((long) pos * 100 / length);
                // A post is made only when the whole percentage changes, so at most 101 posts
                // reach the main thread; lastPercent starts at -1, so the first percentage is
                // always sent.
                if (progress != null && percent != lastPercent) {
                    lastPercent = percent;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.currentPercentage(percent);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Any failure to open, map or decode ends the scan. The chapters found before the
            // failure are still returned, and a file that cannot be read gives an empty list.
            e.printStackTrace();
        } finally {
            try {
                if (file != null) file.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
