package com.tellaro.buddhas.tools;

/**
 * One chapter heading of a book: its text, the index of its paragraph and the byte offset in the
 * file where that paragraph starts. file_name is the book's file_name, which links the chapter rows
 * to their book.
 */
public class ASChapter {

    public String file_name;

    private String chapterName;
    private int chapterParagraphPosition;
    private int chapterBytePosition;

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public int getChapterParagraphPosition() {
        return chapterParagraphPosition;
    }

    public void setChapterParagraphPosition(int chapterParagraphPosition) {
        this.chapterParagraphPosition = chapterParagraphPosition;
    }

    public int getChapterBytePosition() {
        return chapterBytePosition;
    }

    public void setChapterBytePosition(int chapterBytePosition) {
        this.chapterBytePosition = chapterBytePosition;
    }
}
