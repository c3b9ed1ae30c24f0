/*
 * Stores and reads book, chapter and music records in one SQLite database through a single shared
 * instance. Most ASDownBean fields map onto a column of the same name and are copied by hand in
 * every query and insert, so a new field must be added to each reader and writer of its table.
 * Books live in the book and bookdownload tables, chapter positions live in chapter keyed by the
 * book's file name, and music lives in music_local, music_download and music_player. Each
 * list-saving method hands its work to a new background thread and returns at once. The
 * single-bean savers for book, music_local and music_download skip any bean whose file_id already
 * has a row.
 */
package com.tellaro.buddhas.tools;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the one open database handle and groups its methods by table. Reads build a fresh
 * ASDownBean or ASChapter per cursor row, and writes build a ContentValues from a bean's fields.
 */
public class ASDBHelper {

    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed helper, not a partly published one.
     */
    private static volatile ASDBHelper instance;

    /**
     * Opened once in the constructor and kept for the life of the process. No method here closes
     * it.
     */
    private SQLiteDatabase db;

    private ASDBHelper() {
        // The handle is opened for writing because the same helper serves both the query methods
        // and the insert, update and delete methods.
        db = new ASDBOpenHelper().getWritableDatabase();
    }

    /**
     * Lazily creates the shared helper with double-checked locking. The first caller pays the cost
     * of opening the database, and later callers get the same instance without taking the lock.
     */
    public static ASDBHelper getInstance() {
        if (instance == null) {
            synchronized (ASDBHelper.class) {
                // The second null check stops two threads that both passed the first check from
                // each building a helper, which would open the database twice.
                if (instance == null) {
                    instance = new ASDBHelper();
                }
            }
        }
        return instance;
    }

    /*******************************************
     * TXT代码段
     * ********************************************/
    /**
     * 获取本地所有已下载的数据
     *
     * @param bool 为 false 时只返回 is_loader 为 1 的数据
     */
    public List<ASDownBean> getAllBookLocal(boolean bool) {
        // Newest access first: rows with a larger access_time come earlier, so a book that
        // updateBook has just stamped moves to the top.
        Cursor cursor = db.rawQuery("SELECT * FROM book order by access_time desc", null);
        List<ASDownBean> list = new ArrayList<ASDownBean>();
        while (cursor.moveToNext()) {
            ASDownBean bean = new ASDownBean();
            bean.file_id = cursor.getString(cursor.getColumnIndex("file_id"));
            bean.file_type = cursor.getInt(cursor.getColumnIndex("file_type"));
            bean.is_loader = cursor.getInt(cursor.getColumnIndex("is_loader"));
            bean.file_name = cursor.getString(cursor.getColumnIndex("file_name"));
            bean.extname = cursor.getString(cursor.getColumnIndex("extname"));
            bean.file_size = cursor.getLong(cursor.getColumnIndex("file_size"));
            bean.file_format_size = cursor.getString(cursor.getColumnIndex("file_format_size"));
            bean.file_cover = cursor.getString(cursor.getColumnIndex("file_cover"));
            bean.file_url = cursor.getString(cursor.getColumnIndex("file_url"));
            bean.file_anchor = cursor.getString(cursor.getColumnIndex("file_anchor"));
            bean.file_introduction = cursor.getString(cursor.getColumnIndex("file_introduction"));
            bean.file_date = cursor.getString(cursor.getColumnIndex("file_date"));
            bean.local_path = cursor.getString(cursor.getColumnIndex("local_path"));
            bean.downloadState = cursor.getInt(cursor.getColumnIndex("downloadState"));
            bean.access_time = cursor.getLong(cursor.getColumnIndex("access_time"));
            bean.book_encoding = cursor.getString(cursor.getColumnIndex("book_encoding"));
            // With bool true every row is kept. With false only rows whose is_loader is 1 are
            // kept, the flag that updateBookLoadState writes. For example, rows with is_loader 1,
            // 0, 1 yield two beans, still in access_time order.
            if (bool) {
                list.add(bean);
            } else {
                // The filter runs in Java after the whole bean is built, so rows that are filtered
                // out are still read from the cursor.
                if (bean.is_loader == 1) {
                    list.add(bean);
                }
            }
        }
        cursor.close();
        return list;
    }

    /**
     * 获取本地所有已下载的数据
     */
    public List<ASDownBean> getAllBookLocal() {
        // Same as passing true, so every book row is returned regardless of is_loader.
        return getAllBookLocal(true);
    }

    /**
     * Returns every book row sharing the bean's file_id, in no set order. Only file_id is read
     * from the argument. Unlike getAllBookLocal, is_loader is not copied into the returned beans.
     */
    public List<ASDownBean> selectBookLocal(ASDownBean downBean) {
        // The file_id is passed as a bound argument rather than joined into the SQL text, so
        // quotes in an id cannot change the query.
        Cursor cursor = db.rawQuery("select * from book where file_id=?", new String[]{downBean.file_id});
        List<ASDownBean> list = new ArrayList<ASDownBean>();
        while (cursor.moveToNext()) {
            ASDownBean bean = new ASDownBean();
            bean.file_id = cursor.getString(cursor.getColumnIndex("file_id"));
            bean.file_type = cursor.getInt(cursor.getColumnIndex("file_type"));
            bean.file_name = cursor.getString(cursor.getColumnIndex("file_name"));
            bean.extname = cursor.getString(cursor.getColumnIndex("extname"));
            bean.file_size = cursor.getLong(cursor.getColumnIndex("file_size"));
            bean.file_format_size = cursor.getString(cursor.getColumnIndex("file_format_size"));
            bean.file_cover = cursor.getString(cursor.getColumnIndex("file_cover"));
            bean.file_url = cursor.getString(cursor.getColumnIndex("file_url"));
            bean.file_anchor = cursor.getString(cursor.getColumnIndex("file_anchor"));
            bean.file_introduction = cursor.getString(cursor.getColumnIndex("file_introduction"));
            bean.file_date = cursor.getString(cursor.getColumnIndex("file_date"));
            bean.local_path = cursor.getString(cursor.getColumnIndex("local_path"));
            bean.downloadState = cursor.getInt(cursor.getColumnIndex("downloadState"));
            bean.access_time = cursor.getLong(cursor.getColumnIndex("access_time"));
            bean.book_encoding = cursor.getString(cursor.getColumnIndex("book_encoding"));
            list.add(bean);
        }
        cursor.close();
        return list;
    }

    /**
     * Synchronized so that, among callers of this method on the shared instance, the existence
     * check and the insert happen as one step. Two threads saving the same file_id cannot both see
     * it missing.
     */
    public synchronized void saveBookLocal(ASDownBean downBean) {
        // Any existing row with the same file_id makes this a no-op, so saving a bean twice keeps
        // the first row unchanged. is_loader is also never written here and is left to the table's
        // own default until updateBookLoadState sets it.
        if (selectBookLocal(downBean).size() > 0) return;
        ContentValues cv = new ContentValues();
        cv.put("file_id", downBean.file_id);
        cv.put("file_type", downBean.file_type);
        cv.put("file_name", downBean.file_name);
        cv.put("extname", downBean.extname);
        cv.put("file_size", downBean.file_size);
        cv.put("file_format_size", downBean.file_format_size);
        cv.put("file_cover", downBean.file_cover);
        cv.put("file_url", downBean.file_url);
        cv.put("file_anchor", downBean.file_anchor);
        cv.put("file_introduction", downBean.file_introduction);
        cv.put("file_date", downBean.file_date);
        cv.put("local_path", downBean.local_path);
        cv.put("downloadState", downBean.downloadState);
        cv.put("access_time", downBean.access_time);
        cv.put("book_encoding", downBean.book_encoding);
        // The "file_name" argument is only the column SQLite uses when the values are empty, which
        // cannot happen here because every column is put above.
        db.insert("book", "file_name", cv);
    }

    /**
     * Returns before any row is written, so a query made right after this call may not see the new
     * books yet. The list is read on the worker thread, so the caller should not change it
     * afterwards.
     */
    public void saveBookListLocal(final List<ASDownBean> list) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Beans are saved in list order. Because each one goes through the file_id check,
                // duplicates within the list collapse to the first.
                for (ASDownBean downBean : list) {
                    saveBookLocal(downBean);
                }
            }
        });
        t.start();
    }

    /**
     * 获取所有本地下载的数据
     */
    public List<ASDownBean> getAllLoaderBook() {
        // Returns the bookdownload rows in whatever order SQLite gives them, since there is no
        // ORDER BY. Unlike the book table, is_loader is not read here.
        Cursor cursor = db.rawQuery("SELECT * FROM bookdownload ", null);
        List<ASDownBean> list = new ArrayList<ASDownBean>();
        while (cursor.moveToNext()) {
            ASDownBean bean = new ASDownBean();
            bean.file_id = cursor.getString(cursor.getColumnIndex("file_id"));
            bean.file_type = cursor.getInt(cursor.getColumnIndex("file_type"));
            bean.file_name = cursor.getString(cursor.getColumnIndex("file_name"));
            bean.extname = cursor.getString(cursor.getColumnIndex("extname"));
            bean.file_size = cursor.getLong(cursor.getColumnIndex("file_size"));
            bean.file_format_size = cursor.getString(cursor.getColumnIndex("file_format_size"));
            bean.file_cover = cursor.getString(cursor.getColumnIndex("file_cover"));
            bean.file_url = cursor.getString(cursor.getColumnIndex("file_url"));
            bean.file_anchor = cursor.getString(cursor.getColumnIndex("file_anchor"));
            bean.file_introduction = cursor.getString(cursor.getColumnIndex("file_introduction"));
            bean.file_date = cursor.getString(cursor.getColumnIndex("file_date"));
            bean.local_path = cursor.getString(cursor.getColumnIndex("local_path"));
            bean.downloadState = cursor.getInt(cursor.getColumnIndex("downloadState"));
            bean.access_time = cursor.getLong(cursor.getColumnIndex("access_time"));
            bean.book_encoding = cursor.getString(cursor.getColumnIndex("book_encoding"));
            list.add(bean);
        }
        cursor.close();
        return list;
    }

    /**
     * 下载book
     */
    public void saveLoaderBook(ASDownBean downBean) {
        // Writes into bookdownload without any file_id check and without synchronization, so
        // saving the same bean twice leaves two rows.
        ContentValues cv = new ContentValues();
        cv.put("file_id", downBean.file_id);
        cv.put("file_type", downBean.file_type);
        cv.put("file_name", downBean.file_name);
        cv.put("extname", downBean.extname);
        cv.put("file_size", downBean.file_size);
        cv.put("file_format_size", downBean.file_format_size);
        cv.put("file_cover", downBean.file_cover);
        cv.put("file_url", downBean.file_url);
        cv.put("file_anchor", downBean.file_anchor);
        cv.put("file_introduction", downBean.file_introduction);
        cv.put("file_date", downBean.file_date);
        cv.put("local_path", downBean.local_path);
        cv.put("downloadState", downBean.downloadState);
        cv.put("access_time", downBean.access_time);
        cv.put("book_encoding", downBean.book_encoding);
        // Each bean field is copied into the column of the same name, matching the reads in
        // getAllLoaderBook.
        db.insert("bookdownload", "file_name", cv);
    }

    /**
     * 下载多个book
     */
    public void saveLoaderBook(final List<ASDownBean> list) {
        // Runs the single-bean save for each element on a new thread and returns immediately.
        // Ordering with other writes from the caller's thread is not guaranteed.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                for (ASDownBean downBean : list) {
                    saveLoaderBook(downBean);
                }
            }
        });
        t.start();
    }

    /**
     * 删除下载book
     */
    public void deleteLoaderBook(ASDownBean downBean) {
        // A null bean is ignored rather than failing.
        if (downBean == null) return;
        // Rows are matched by file_name, not file_id, so every bookdownload row with that name is
        // removed in one call, including any duplicates.
        db.delete("bookdownload", "file_name=?", new String[]{downBean.file_name});
    }

    /*******************************************
     * chatpers代码段
     * ********************************************/
    /**
     * 获取小说章节目录
     *
     * @param dirName 小说名称
     * @return 返回所有的章节目录
     */
    public ArrayList<ASChapter> getChapters(String dirName) {
        // Chapters are linked to a book only by the filename column, which holds the book's
        // file_name. The list keeps SQLite's row order, as there is no ORDER BY.
        Cursor cursor = db.rawQuery("SELECT * FROM chapter WHERE filename=?", new String[]{dirName});
        ArrayList<ASChapter> list = new ArrayList<ASChapter>();
        while (cursor.moveToNext()) {
            ASChapter chapter = new ASChapter();
            chapter.file_name = cursor.getString(cursor.getColumnIndex("filename"));
            chapter.setChapterName(cursor.getString(cursor.getColumnIndex("chapter_name")));
            chapter.setChapterParagraphPosition(cursor.getInt(cursor.getColumnIndex("chapter_paragraph_position")));
            // The byte position is read as an int, so values above Integer.MAX_VALUE would not
            // round-trip through this column.
            chapter.setChapterBytePosition(cursor.getInt(cursor.getColumnIndex("chapter_byte_position")));
            list.add(chapter);
        }
        cursor.close();
        return list;
    }

    /**
     * 保存章节
     *
     * @param chapters 章节集合
     */
    public void saveChapters(final List<ASChapter> chapters) {
        // Inserts every chapter on a background thread and returns at once. There is no existence
        // check, so saving the same chapter list twice doubles the rows that getChapters later
        // returns.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                for (ASChapter chapter : chapters) {
                    ContentValues cv = new ContentValues();
                    cv.put("filename", chapter.file_name);
                    cv.put("chapter_name", chapter.getChapterName());
                    cv.put("chapter_paragraph_position", chapter.getChapterParagraphPosition());
                    cv.put("chapter_byte_position", chapter.getChapterBytePosition());
                    // Each chapter becomes one row keyed by its file_name. The "book_name"
                    // argument only matters if the values were empty, and they never are.
                    db.insert("chapter", "book_name", cv);
                }
            }
        });
        t.start();
    }

    /**
     * Deletes the book row and its chapters by the book's file_name, in two separate statements
     * that are not wrapped in a transaction.
     */
    public void deleteBookWithChapters(final ASDownBean book) {
        db.delete("book", "file_name=?", new String[]{book.file_name});
        // Chapter rows use the column name filename while book rows use file_name. Both hold the
        // same book name.
        db.delete("chapter", "filename=?", new String[]{book.file_name});
    }

    /**
     * Empties the book and chapter tables only. The bookdownload table and the three music tables
     * keep their rows.
     */
    public void clearAllData() {
        db.delete("book", null, null);
        db.delete("chapter", null, null);
    }

    /**
     * Finds the book by file_url and overwrites three columns. Chapter rows stay filed under the
     * old name if file_name changes here, because the chapter table is not touched.
     */
    public void updateBook(ASDownBean downbean) {
        ContentValues cv = new ContentValues();
        cv.put("access_time", downbean.access_time);
        cv.put("file_name", downbean.file_name);
        cv.put("book_encoding", downbean.book_encoding);
        // Every book row with this file_url is updated. If none matches, nothing is written and no
        // row is inserted.
        db.update("book", cv, "file_url=?", new String[]{downbean.file_url});
    }

    /**
     * Sets only the is_loader flag, matched by file_url. getAllBookLocal(false) then includes or
     * drops the book depending on whether the value written is 1.
     */
    public void updateBookLoadState(ASDownBean downbean) {
        ContentValues cv = new ContentValues();
        cv.put("is_loader", downbean.is_loader);
        db.update("book", cv, "file_url=?", new String[]{downbean.file_url});
    }

    /**
     * 删除本地章节
     */
    public void deleteChapters(ASDownBean downBean) {
        // Removes every chapter filed under the bean's file_name, leaving the book row itself in
        // place.
        db.delete("chapter", "filename=?", new String[]{downBean.file_name});
    }
    /*******************************************
     * music代码段
     * ********************************************/

    /**
     * 获取所有音乐下载文件
     *
     * @return 返回所有下载音乐
     */
    public List<ASDownBean> getAllMusicLocal() {
        // Reads every music_local row in SQLite's order. seconds is read here but not by
        // selectMusicLocal, so beans from the two methods differ in that field.
        Cursor cursor = db.rawQuery("SELECT * FROM music_local", null);
        List<ASDownBean> list = new ArrayList<ASDownBean>();
        while (cursor.moveToNext()) {
            ASDownBean music = new ASDownBean();
            music.file_id = cursor.getString(cursor.getColumnIndex("file_id"));
            music.file_type = cursor.getInt(cursor.getColumnIndex("file_type"));
            music.file_name = cursor.getString(cursor.getColumnIndex("file_name"));
            music.extname = cursor.getString(cursor.getColumnIndex("extname"));
            music.file_size = cursor.getLong(cursor.getColumnIndex("file_size"));
            music.file_format_size = cursor.getString(cursor.getColumnIndex("file_format_size"));
            music.file_cover = cursor.getString(cursor.getColumnIndex("file_cover"));
            music.file_url = cursor.getString(cursor.getColumnIndex("file_url"));
            music.file_anchor = cursor.getString(cursor.getColumnIndex("file_anchor"));
            music.file_date = cursor.getString(cursor.getColumnIndex("file_date"));
            music.play_num = cursor.getString(cursor.getColumnIndex("play_num"));
            music.time_str = cursor.getString(cursor.getColumnIndex("time_str"));
            music.local_path = cursor.getString(cursor.getColumnIndex("local_path"));
            music.downloadState = cursor.getInt(cursor.getColumnIndex("downloadState"));
            music.seconds = cursor.getLong(cursor.getColumnIndex("seconds"));
            String format_seconds = cursor.getString(cursor.getColumnIndex("format_seconds"));
            list.add(music);
        }
        cursor.close();
        return list;
    }

    /**
     * 保存本地音乐文件
     */
    public synchronized void saveMusicLocal(ASDownBean downBean) {
        // Synchronized with the same check-then-insert pattern as saveBookLocal. A file_id that
        // already has a music_local row makes the call a no-op.
        if (selectMusicLocal(downBean).size() > 0) return;
        ContentValues cv = new ContentValues();
        cv.put("file_id", downBean.file_id);
        cv.put("file_type", downBean.file_type);
        cv.put("file_name", downBean.file_name);
        cv.put("extname", downBean.extname);
        cv.put("file_size", downBean.file_size);
        cv.put("file_format_size", downBean.file_format_size);
        cv.put("file_cover", downBean.file_cover);
        cv.put("file_url", downBean.file_url);
        cv.put("file_anchor", downBean.file_anchor);
        cv.put("file_date", downBean.file_date);
        cv.put("play_num", downBean.play_num);
        cv.put("time_str", downBean.time_str);
        cv.put("local_path", downBean.local_path);
        cv.put("downloadState", downBean.downloadState);
        cv.put("seconds", downBean.seconds);
        // seconds is stored here, and getAllMusicLocal reads it back.
        db.insert("music_local", "filename", cv);
    }

    /**
     * 查询music是否存在
     */
    public List<ASDownBean> selectMusicLocal(ASDownBean downBean) {
        // The file_id lookup used both to test existence before saving and to return the matching
        // rows.
        Cursor cursor = db.rawQuery("select * from music_local where file_id=?", new String[]{downBean.file_id});
        List<ASDownBean> list = new ArrayList<ASDownBean>();
        while (cursor.moveToNext()) {
            ASDownBean music = new ASDownBean();
            music.file_id = cursor.getString(cursor.getColumnIndex("file_id"));
            music.file_type = cursor.getInt(cursor.getColumnIndex("file_type"));
            music.file_name = cursor.getString(cursor.getColumnIndex("file_name"));
            music.extname = cursor.getString(cursor.getColumnIndex("extname"));
            music.file_size = cursor.getLong(cursor.getColumnIndex("file_size"));
            music.file_format_size = cursor.getString(cursor.getColumnIndex("file_format_size"));
            music.file_cover = cursor.getString(cursor.getColumnIndex("file_cover"));
            music.file_url = cursor.getString(cursor.getColumnIndex("file_url"));
            music.file_anchor = cursor.getString(cursor.getColumnIndex("file_anchor"));
            music.file_date = cursor.getString(cursor.getColumnIndex("file_date"));
            music.play_num = cursor.getString(cursor.getColumnIndex("play_num"));
            music.time_str = cursor.getString(cursor.getColumnIndex("time_str"));
            music.local_path = cursor.getString(cursor.getColumnIndex("local_path"));
            music.downloadState = cursor.getInt(cursor.getColumnIndex("downloadState"));
            list.add(music);
        }
        cursor.close();
        return list;
    }

    /**
     * Saves each music bean in list order on a new thread, so duplicates within the list collapse
     * to the first by file_id, and the call returns before any insert is done.
     */
    public void saveMusicLocal(final List<ASDownBean> musics) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                for (ASDownBean downBean : musics) {
                    saveMusicLocal(downBean);
                }
            }
        });
        t.start();
    }

    /**
     * 删除music
     */
    public void deleteMusicLocal(ASDownBean downBean) {
        if (downBean == null) return;
        // Deletion is by file_name, so all music_local rows sharing that name go at once, even if
        // their file_ids differ.
        db.delete("music_local", "file_name=?", new String[]{downBean.file_name});
    }

    /**
     * Returns every music_download row. seconds is neither read here nor written by
     * saveMusicLoader, so the returned beans never carry it from this table.
     */
    public List<ASDownBean> getAllMusicLoader() {
        Cursor cursor = db.rawQuery("SELECT * FROM music_download ", null);
        List<ASDownBean> list = new ArrayList<ASDownBean>();
        while (cursor.moveToNext()) {
            ASDownBean music = new ASDownBean();
            music.file_id = cursor.getString(cursor.getColumnIndex("file_id"));
            music.file_type = cursor.getInt(cursor.getColumnIndex("file_type"));
            music.file_name = cursor.getString(cursor.getColumnIndex("file_name"));
            music.extname = cursor.getString(cursor.getColumnIndex("extname"));
            music.file_size = cursor.getLong(cursor.getColumnIndex("file_size"));
            music.file_format_size = cursor.getString(cursor.getColumnIndex("file_format_size"));
            music.file_cover = cursor.getString(cursor.getColumnIndex("file_cover"));
            music.file_url = cursor.getString(cursor.getColumnIndex("file_url"));
            music.file_anchor = cursor.getString(cursor.getColumnIndex("file_anchor"));
            music.file_date = cursor.getString(cursor.getColumnIndex("file_date"));
            music.play_num = cursor.getString(cursor.getColumnIndex("play_num"));
            music.time_str = cursor.getString(cursor.getColumnIndex("time_str"));
            music.local_path = cursor.getString(cursor.getColumnIndex("local_path"));
            music.downloadState = cursor.getInt(cursor.getColumnIndex("downloadState"));
            list.add(music);
        }
        cursor.close();
        return list;
    }

    /**
     * 查询music是否存在
     */
    public List<ASDownBean> selectMusicLoader(ASDownBean downBean) {
        // Lookup by file_id in music_download, used by saveMusicLoader to refuse duplicates.
        Cursor cursor = db.rawQuery("select * from music_download where file_id=?", new String[]{downBean.file_id});
        List<ASDownBean> list = new ArrayList<ASDownBean>();
        while (cursor.moveToNext()) {
            ASDownBean music = new ASDownBean();
            music.file_id = cursor.getString(cursor.getColumnIndex("file_id"));
            music.file_type = cursor.getInt(cursor.getColumnIndex("file_type"));
            music.file_name = cursor.getString(cursor.getColumnIndex("file_name"));
            music.extname = cursor.getString(cursor.getColumnIndex("extname"));
            music.file_size = cursor.getLong(cursor.getColumnIndex("file_size"));
            music.file_format_size = cursor.getString(cursor.getColumnIndex("file_format_size"));
            music.file_cover = cursor.getString(cursor.getColumnIndex("file_cover"));
            music.file_url = cursor.getString(cursor.getColumnIndex("file_url"));
            music.file_anchor = cursor.getString(cursor.getColumnIndex("file_anchor"));
            music.file_date = cursor.getString(cursor.getColumnIndex("file_date"));
            music.play_num = cursor.getString(cursor.getColumnIndex("play_num"));
            music.time_str = cursor.getString(cursor.getColumnIndex("time_str"));
            music.local_path = cursor.getString(cursor.getColumnIndex("local_path"));
            music.downloadState = cursor.getInt(cursor.getColumnIndex("downloadState"));
            list.add(music);
        }
        cursor.close();
        return list;
    }

    /**
     * Synchronized check-then-insert on music_download. A bean whose file_id already exists is
     * silently skipped.
     */
    public synchronized void saveMusicLoader(ASDownBean music) {
        if (selectMusicLoader(music).size() > 0) return;
        ContentValues cv = new ContentValues();
        cv.put("file_id", music.file_id);
        cv.put("file_type", music.file_type);
        cv.put("file_name", music.file_name);
        cv.put("extname", music.extname);
        cv.put("file_size", music.file_size);
        cv.put("file_format_size", music.file_format_size);
        cv.put("file_cover", music.file_cover);
        cv.put("file_url", music.file_url);
        cv.put("file_anchor", music.file_anchor);
        cv.put("file_date", music.file_date);
        cv.put("play_num", music.play_num);
        cv.put("time_str", music.time_str);
        cv.put("local_path", music.local_path);
        cv.put("downloadState", music.downloadState);
        // Only the columns put above are written. seconds is left out for this table.
        db.insert("music_download", "filename", cv);
    }

    /**
     * Saves the list on a background thread through the synchronized single-bean save and returns
     * immediately.
     */
    public void saveMusicLoader(final List<ASDownBean> musics) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                for (ASDownBean music : musics) {
                    saveMusicLoader(music);
                }
            }
        });
        t.start();
    }

    /**
     * 删除music
     */
    public void deleteMusicLoader(ASDownBean downBean) {
        if (downBean == null) return;
        // Every music_download row with this file_name is removed. A null bean does nothing.
        db.delete("music_download", "file_name=?", new String[]{downBean.file_name});
    }

    /**
     * Reads the music_player rows in SQLite's order, including seconds, which saveMusicPlayer
     * stores for this table.
     */
    public List<ASDownBean> getAllMusicPlayer() {
        Cursor cursor = db.rawQuery("SELECT * FROM music_player ", null);
        List<ASDownBean> list = new ArrayList<ASDownBean>();
        while (cursor.moveToNext()) {
            ASDownBean music = new ASDownBean();
            music.file_id = cursor.getString(cursor.getColumnIndex("file_id"));
            music.file_type = cursor.getInt(cursor.getColumnIndex("file_type"));
            music.file_name = cursor.getString(cursor.getColumnIndex("file_name"));
            music.extname = cursor.getString(cursor.getColumnIndex("extname"));
            music.file_size = cursor.getLong(cursor.getColumnIndex("file_size"));
            music.file_format_size = cursor.getString(cursor.getColumnIndex("file_format_size"));
            music.file_cover = cursor.getString(cursor.getColumnIndex("file_cover"));
            music.file_url = cursor.getString(cursor.getColumnIndex("file_url"));
            music.file_anchor = cursor.getString(cursor.getColumnIndex("file_anchor"));
            music.file_date = cursor.getString(cursor.getColumnIndex("file_date"));
            music.play_num = cursor.getString(cursor.getColumnIndex("play_num"));
            music.time_str = cursor.getString(cursor.getColumnIndex("time_str"));
            music.local_path = cursor.getString(cursor.getColumnIndex("local_path"));
            music.downloadState = cursor.getInt(cursor.getColumnIndex("downloadState"));

            // seconds is read as a long, matching how saveMusicPlayer puts it.
            music.seconds = cursor.getLong(cursor.getColumnIndex("seconds"));

            list.add(music);
        }
        cursor.close();
        return list;
    }

    public void saveMusicPlayer(ASDownBean music) {
        // There is no file_id check and no synchronization here, so adding the same track twice
        // gives two rows in music_player.
        ContentValues cv = new ContentValues();
        cv.put("file_id", music.file_id);
        cv.put("file_type", music.file_type);
        cv.put("file_name", music.file_name);
        cv.put("extname", music.extname);
        cv.put("file_size", music.file_size);
        cv.put("file_format_size", music.file_format_size);
        cv.put("file_cover", music.file_cover);
        cv.put("file_url", music.file_url);
        cv.put("file_anchor", music.file_anchor);
        cv.put("file_date", music.file_date);
        cv.put("play_num", music.play_num);
        cv.put("time_str", music.time_str);
        cv.put("local_path", music.local_path);
        cv.put("downloadState", music.downloadState);

        cv.put("seconds", music.seconds);
        // format_seconds is filled from time_str, so for this table the two columns hold the same
        // text.
        cv.put("format_seconds", music.time_str);

        // "file_name" only names the column SQLite would fill with NULL if the values were empty.
        db.insert("music_player", "file_name", cv);
    }

    /**
     * Inserts each bean on a new thread in list order. Because there is no duplicate check, beans
     * repeated in the list are stored repeatedly.
     */
    public void saveMusicPlayer(final List<ASDownBean> musics) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                for (ASDownBean music : musics) {
                    saveMusicPlayer(music);
                }
            }
        });
        t.start();
    }

    /**
     * 删除music
     */
    public void deleteMusicPlayer(ASDownBean downBean) {
        if (downBean == null) return;
        db.delete("music_player", "file_name=?", new String[]{downBean.file_name});
    }

    public void deleteMusicPlayerAll() {
        // All rows are loaded first and then deleted one bean at a time, rather than with a single
        // delete of the whole table.
        List<ASDownBean> beans = getAllMusicPlayer();
        for (ASDownBean b : beans) {
            // The delete matches by file_name, so the first bean of a shared name removes all of
            // its rows, and later beans with that name delete nothing.
            deleteMusicPlayer(b);
        }
    }
}
