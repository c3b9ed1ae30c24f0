package com.tellaro.buddhas.tools;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tellaro.buddhas.App;

/**
 * SQLite封装类
 */
public class ASDBOpenHelper extends SQLiteOpenHelper {
    //数据库名字
    private static final String NAME = "asdownload2.db";
    //数据库版本号
    private static final int VERSION = 1;


    /**
     * Reading positions per book file. SQLite accepts any declared type name; by its affinity
     * rules "calendar_page" and "long" get NUMERIC affinity, so digit-only text is stored as a
     * number, and chapter_name, with no type, keeps values as given.
     */
    public static final String CREATE_CHAPTER = "create table chapter ("
            + "id integer primary key autoincrement,"
            + "filename calendar_page,"
            + "chapter_paragraph_position integer,"
            + "chapter_byte_position integer,"
            + "chapter_name)";

    /**
     * music_local, music_player and music_download share one column layout. Only music_local
     * declares downloadState as calendar_page; the other two declare it integer.
     */
    public static final String CREATE_MUSIC_LOCAL = "create table music_local ("
            + "id integer primary key autoincrement,"
            + "file_id calendar_page,"
            + "file_type calendar_page,"
            + "file_name calendar_page,"
            + "extname calendar_page,"
            + "file_size long,"
            + "file_format_size calendar_page,"
            + "file_cover calendar_page,"
            + "file_url calendar_page,"
            + "file_anchor calendar_page,"
            + "file_date calendar_page,"
            + "play_num calendar_page,"
            + "time_str calendar_page,"
            + "local_path calendar_page,"
            + "downloadState calendar_page,"
            + "seconds long,"
            + "format_seconds calendar_page)";

    public static final String CREATE_MUSIC_PLAYER = "create table music_player ("
            + "id integer primary key autoincrement,"
            + "file_id calendar_page,"
            + "file_type calendar_page,"
            + "file_name calendar_page,"
            + "extname calendar_page,"
            + "file_size long,"
            + "file_format_size calendar_page,"
            + "file_cover calendar_page,"
            + "file_url calendar_page,"
            + "file_anchor calendar_page,"
            + "file_date calendar_page,"
            + "play_num calendar_page,"
            + "time_str calendar_page,"
            + "local_path calendar_page,"
            + "downloadState integer,"
            + "seconds long,"
            + "format_seconds calendar_page)";

    /**
     * Unlike the other two music tables, this one has no seconds column.
     */
    public static final String CREATE_MUSIC_DOWNLOAD = "create table music_download ("
            + "id integer primary key autoincrement,"
            + "file_id calendar_page,"
            + "file_type calendar_page,"
            + "file_name calendar_page,"
            + "extname calendar_page,"
            + "file_size long,"
            + "file_format_size calendar_page,"
            + "file_cover calendar_page,"
            + "file_url calendar_page,"
            + "file_anchor calendar_page,"
            + "file_date calendar_page,"
            + "play_num calendar_page,"
            + "time_str calendar_page,"
            + "local_path calendar_page,"
            + "downloadState integer,"
            + "format_seconds calendar_page)";

    //创建表book sql
    public static final String CREATE_BOOK_LIST = "create table book ("
            + "id integer primary key autoincrement,"
            + "file_id calendar_page,"
            + "is_loader integer,"
            + "file_type integer,"
            + "file_name calendar_page,"
            + "extname calendar_page,"
            + "file_size long,"
            + "file_format_size calendar_page,"
            + "file_cover calendar_page,"
            + "file_url calendar_page,"
            + "file_anchor calendar_page,"
            + "file_introduction calendar_page,"
            + "file_date calendar_page,"
            + "local_path calendar_page,"
            + "downloadState integer,"
            + "book_encoding calendar_page,"
            + "access_time long)";

    /**
     * Same layout as book minus is_loader; ASDataDownDao.select1 reads it sorted by access_time.
     */
    public static final String CREATE_BOOK_DOWNLOAD_LIST = "create table bookdownload ("
            + "id integer primary key autoincrement,"
            + "file_id calendar_page,"
            + "file_type integer,"
            + "file_name calendar_page,"
            + "extname calendar_page,"
            + "file_size long,"
            + "file_format_size calendar_page,"
            + "file_cover calendar_page,"
            + "file_url calendar_page,"
            + "file_anchor calendar_page,"
            + "file_introduction calendar_page,"
            + "file_date calendar_page,"
            + "local_path calendar_page,"
            + "downloadState integer,"
            + "book_encoding calendar_page,"
            + "access_time long)";

    /**
     * Uses the application-wide context from App, so the helper can be built anywhere without
     * passing a Context.
     */
    public ASDBOpenHelper() {
        super(App.getGlobalContext(), NAME, null, VERSION);
    }

    /**
     * Android calls this only when the database file does not exist yet; all six tables are
     * created together.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //执行创建表SQL语句
        db.execSQL(CREATE_BOOK_LIST);
        db.execSQL(CREATE_BOOK_DOWNLOAD_LIST);
        db.execSQL(CREATE_CHAPTER);
        db.execSQL(CREATE_MUSIC_LOCAL);
        db.execSQL(CREATE_MUSIC_PLAYER);
        db.execSQL(CREATE_MUSIC_DOWNLOAD);
    }

    /**
     * Android calls this only when the stored version is below VERSION; with VERSION at 1 that
     * does not happen for a file this helper created.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            db.execSQL(CREATE_BOOK_LIST);
            db.execSQL(CREATE_BOOK_DOWNLOAD_LIST);
            db.execSQL(CREATE_CHAPTER);
            db.execSQL(CREATE_MUSIC_LOCAL);
            db.execSQL(CREATE_MUSIC_PLAYER);
            db.execSQL(CREATE_MUSIC_DOWNLOAD);
        }
    }
}
