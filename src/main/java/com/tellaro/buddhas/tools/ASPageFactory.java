package com.tellaro.buddhas.tools;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.tellaro.buddhas.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Pages a downloaded text book for the reader. The book is read straight from its file; a page is
 * the byte range [begin, end) of the file, laid out paragraph by paragraph (a paragraph ends at a
 * line feed) into the lines that fit the page view at the current font size. Positions, chapter
 * offsets and the bookmark are byte offsets, so they do not change with the font size. One book is
 * open at a time: getInstance(view, book) opens it and close() releases it.
 */
public class ASPageFactory {

    private static ASPageFactory instance;

    private final ASPageView pageView;
    private final ASDownBean book;
    private final String encoding;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private RandomAccessFile randomFile;
    private ByteBuffer buffer;
    private int length;
    /**
     * First byte of text, after a byte order mark.
     */
    private int minPosition;

    private int begin;
    private int end;
    /**
     * False until the first page is laid out, so the first nextPage shows the bookmarked page
     * instead of turning past it.
     */
    private boolean laidOut = false;
    private final List<String> lines = new ArrayList<>();

    private int fontSize;
    private final int fontStep;
    private final int minFontSize;
    private final int marginWidth;
    private final int marginHeight;

    private ASPageFactory(ASPageView pageView, ASDownBean book) {
        this.pageView = pageView;
        this.book = book;
        ASBookHelper helper = ASBookHelper.getInstance();
        fontSize = helper.getFontSize();
        fontStep = ASBookHelper.getPXWithDP(1);
        minFontSize = ASBookHelper.getPXWithDP(8);
        marginWidth = ASBookHelper.getPXWithDP(15);
        marginHeight = ASBookHelper.getPXWithDP(20);
        paint.setTextSize(fontSize);

        encoding = resolveEncoding(book);
        openFile();

        begin = end = clamp(helper.getBookmarkStart(book.file_name));

        // Opening counts as an access, which orders the local book lists.
        book.access_time = System.currentTimeMillis();
        book.book_encoding = encoding;
        ASDBHelper.getInstance().updateBook(book);

        pageView.setPageFactory(this);
    }

    public static synchronized ASPageFactory getInstance(ASPageView pageView, ASDownBean book) {
        close();
        instance = new ASPageFactory(pageView, book);
        return instance;
    }

    public static ASPageFactory getInstance() {
        return instance;
    }

    public static synchronized void close() {
        if (instance != null) {
            instance.pageView.setPageFactory(null);
            try {
                if (instance.randomFile != null) instance.randomFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            instance = null;
        }
    }

    /**
     * The encoding the caller found, else the one stored for the book, else detected from the file;
     * GBK when none of them names a charset this platform has.
     */
    private static String resolveEncoding(ASDownBean book) {
        String enc = book.book_encoding;
        if (TextUtils.isEmpty(enc)) enc = ASBookHelper.getInstance().getBookEncoding(book);
        if (TextUtils.isEmpty(enc)) enc = ASBookHelper.getEncoding(book);
        if (TextUtils.isEmpty(enc) || !Charset.isSupported(enc)) enc = "GBK";
        ASBookHelper.getInstance().setBookEncoding(book, enc);
        return enc;
    }

    private void openFile() {
        try {
            File file = new File(book.local_path);
            randomFile = new RandomAccessFile(file, "r");
            length = (int) randomFile.length();
            buffer = randomFile.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, length);
        } catch (Exception e) {
            e.printStackTrace();
            ASBookHelper.makeToast("打开书籍失败");
            buffer = ByteBuffer.allocate(0);
            length = 0;
        }
        minPosition = bomLength(buffer, length, encoding);
    }

    static int bomLength(ByteBuffer buf, int length, String encoding) {
        if (length >= 3 && "UTF-8".equalsIgnoreCase(encoding)
                && buf.get(0) == (byte) 0xEF && buf.get(1) == (byte) 0xBB && buf.get(2) == (byte) 0xBF) {
            return 3;
        }
        if (length >= 2 && "UTF-16LE".equalsIgnoreCase(encoding) && buf.get(0) == (byte) 0xFF && buf.get(1) == (byte) 0xFE) {
            return 2;
        }
        if (length >= 2 && "UTF-16BE".equalsIgnoreCase(encoding) && buf.get(0) == (byte) 0xFE && buf.get(1) == (byte) 0xFF) {
            return 2;
        }
        return 0;
    }

    /**
     * Bytes per character unit: 2 for UTF-16, where a line feed is two bytes.
     */
    static int unit(String encoding) {
        return encoding.toUpperCase().startsWith("UTF-16") ? 2 : 1;
    }

    private static boolean isLineFeed(ByteBuffer buf, int i, String encoding) {
        if ("UTF-16LE".equalsIgnoreCase(encoding)) return buf.get(i) == 0x0a && buf.get(i + 1) == 0x00;
        if ("UTF-16BE".equalsIgnoreCase(encoding)) return buf.get(i) == 0x00 && buf.get(i + 1) == 0x0a;
        return buf.get(i) == 0x0a;
    }

    /**
     * End (exclusive, after its line feed) of the paragraph that starts at from.
     */
    static int paragraphEnd(ByteBuffer buf, int length, int from, String encoding) {
        int u = unit(encoding);
        int i = from;
        while (i + u <= length) {
            boolean lf = isLineFeed(buf, i, encoding);
            i += u;
            if (lf) break;
        }
        return Math.max(i, Math.min(from + u, length));
    }

    /**
     * Start of the paragraph whose last byte is at to - 1.
     */
    static int paragraphStart(ByteBuffer buf, int min, int to, String encoding) {
        int u = unit(encoding);
        int i = to - u;
        while (i > min) {
            if (isLineFeed(buf, i - u, encoding)) break;
            i -= u;
        }
        return Math.max(i, min);
    }

    static String decode(ByteBuffer buf, int from, int to, String encoding) {
        byte[] bytes = new byte[to - from];
        ByteBuffer dup = buf.duplicate();
        dup.position(from);
        dup.get(bytes);
        try {
            return new String(bytes, encoding);
        } catch (IOException e) {
            return new String(bytes);
        }
    }

    private int byteLength(String s) {
        try {
            return s.getBytes(encoding).length;
        } catch (IOException e) {
            return s.getBytes().length;
        }
    }

    private static String stripLineEnd(String s) {
        int e = s.length();
        while (e > 0 && (s.charAt(e - 1) == '\n' || s.charAt(e - 1) == '\r')) e--;
        return s.substring(0, e);
    }

    private int pageWidth() {
        int w = pageView.getWidth();
        if (w <= 0) w = pageView.getResources().getDisplayMetrics().widthPixels;
        return w - marginWidth * 2;
    }

    private int pageHeight() {
        int h = pageView.getHeight();
        if (h <= 0) h = pageView.getResources().getDisplayMetrics().heightPixels;
        return h - marginHeight * 2;
    }

    private int lineHeight() {
        return fontSize + fontSize / 2;
    }

    private int lineCount() {
        return Math.max(1, pageHeight() / lineHeight());
    }

    /**
     * Breaks a paragraph into the lines that fit the page width; an empty paragraph is one empty
     * line. At least one character goes on each line, however narrow the page.
     */
    private List<String> breakParagraph(String paragraph) {
        List<String> result = new ArrayList<>();
        if (paragraph.length() == 0) {
            result.add("");
            return result;
        }
        String rest = paragraph;
        int width = Math.max(1, pageWidth());
        while (rest.length() > 0) {
            int n = paint.breakText(rest, true, width, null);
            if (n <= 0) n = 1;
            if (n > rest.length()) n = rest.length();
            result.add(rest.substring(0, n));
            rest = rest.substring(n);
        }
        return result;
    }

    /**
     * Lays out the page from begin: fills lines and sets end.
     */
    private void pageDown() {
        lines.clear();
        int count = lineCount();
        int pos = begin;
        while (lines.size() < count && pos < length) {
            int paraEnd = paragraphEnd(buffer, length, pos, encoding);
            String paragraph = stripLineEnd(decode(buffer, pos, paraEnd, encoding));
            List<String> paraLines = breakParagraph(paragraph);
            int room = count - lines.size();
            if (paraLines.size() <= room) {
                lines.addAll(paraLines);
                pos = paraEnd;
            } else {
                // The paragraph goes on on the next page, from the first line that did not fit.
                StringBuilder shown = new StringBuilder();
                for (int i = 0; i < room; i++) {
                    lines.add(paraLines.get(i));
                    shown.append(paraLines.get(i));
                }
                pos += byteLength(shown.toString());
            }
        }
        end = pos;
        laidOut = true;
    }

    /**
     * Moves begin back by one page of lines, ending where the current page begins.
     */
    private void pageUp() {
        int count = lineCount();
        List<String> upLines = new ArrayList<>();
        List<Integer> upBytes = new ArrayList<>();
        int pos = begin;
        while (upLines.size() < count && pos > minPosition) {
            int paraStart = paragraphStart(buffer, minPosition, pos, encoding);
            String paragraph = stripLineEnd(decode(buffer, paraStart, pos, encoding));
            List<String> paraLines = breakParagraph(paragraph);
            List<Integer> sizes = new ArrayList<>();
            int used = 0;
            for (int i = 0; i < paraLines.size(); i++) {
                // The last line also carries the paragraph's line feed.
                int size = i == paraLines.size() - 1 ? (pos - paraStart) - used : byteLength(paraLines.get(i));
                sizes.add(size);
                used += size;
            }
            upLines.addAll(0, paraLines);
            upBytes.addAll(0, sizes);
            pos = paraStart;
        }
        while (upLines.size() > count) {
            upLines.remove(0);
            pos += upBytes.remove(0);
        }
        begin = pos;
    }

    private int clamp(int position) {
        return Math.max(minPosition, Math.min(position, length));
    }

    private void refresh() {
        pageView.invalidate();
    }

    public ASDownBean getBook() {
        return book;
    }

    String getEncoding() {
        return encoding;
    }

    public void nextPage() {
        if (laidOut) {
            if (end >= length) {
                ASBookHelper.makeToast("已经是最后一页了");
                return;
            }
            begin = end;
        }
        pageDown();
        refresh();
    }

    public void prePage() {
        if (begin <= minPosition) {
            ASBookHelper.makeToast("已经是第一页了");
            if (!laidOut) {
                pageDown();
                refresh();
            }
            return;
        }
        pageUp();
        pageDown();
        refresh();
    }

    /**
     * Byte offset where the shown page ends.
     */
    public int getCurrentEnd() {
        if (!laidOut) pageDown();
        return end;
    }

    /**
     * Shows the page that starts at the given byte offset, e.g. a chapter's.
     */
    public void setPosition(int position) {
        begin = clamp(position);
        pageDown();
        refresh();
    }

    /**
     * Where the page begins, in percent of the file.
     */
    public int getProgress() {
        if (length == 0) return 0;
        return (int) ((long) begin * 100 / length);
    }

    /**
     * Jumps to the paragraph at the given percent of the file (100 shows the last page) and returns
     * the byte offset of the new page.
     */
    public int setProgress(int percent) {
        if (percent >= 100) {
            begin = length;
            pageUp();
        } else {
            int u = unit(encoding);
            int position = clamp((int) ((long) length * Math.max(0, percent) / 100));
            position -= (position - minPosition) % u;
            begin = position < length ? paragraphStart(buffer, minPosition, position + u, encoding) : position;
        }
        pageDown();
        refresh();
        return begin;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void increaseFontSize(int steps) {
        setFontSize(fontSize + steps * fontStep);
    }

    public void decreaseFontSize(int steps) {
        setFontSize(Math.max(minFontSize, fontSize - steps * fontStep));
    }

    private void setFontSize(int size) {
        fontSize = size;
        paint.setTextSize(fontSize);
        ASBookHelper.getInstance().setFontSize(fontSize);
        pageDown();
        refresh();
    }

    /**
     * Kept per book under its file_name, which is what the download list resets on delete.
     */
    public void saveBookmark() {
        ASBookHelper.getInstance().setBookmarkStart(book.file_name, begin);
        ASBookHelper.getInstance().setBookmarkEnd(book.file_name, end);
    }

    void onSizeChanged() {
        pageDown();
        refresh();
    }

    void draw(Canvas canvas) {
        if (!laidOut) pageDown();
        Resources res = pageView.getResources();
        boolean night = ASBookHelper.getInstance().isNightMode();
        canvas.drawColor(res.getColor(night ? R.color.as_reader_night_background : R.color.as_reader_day_background));
        paint.setColor(res.getColor(night ? R.color.as_reader_night_text : R.color.as_reader_day_text));
        for (int i = 0; i < lines.size(); i++) {
            canvas.drawText(lines.get(i), marginWidth, marginHeight + i * lineHeight() + fontSize, paint);
        }
    }
}
