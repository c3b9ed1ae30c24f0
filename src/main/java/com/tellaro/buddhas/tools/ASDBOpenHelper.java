/*
 * Holds the SQL for six SQLite tables and creates them in one database file at schema version 1.
 * The tables are book, bookdownload, chapter, music_local, music_player and music_download.
 * SQLiteOpenHelper calls onCreate when the file does not exist yet, and calls onUpgrade when
 * VERSION is raised above the version stored in the file. Both callbacks run the same six
 * statements in the same order. The constructor supplies the context itself, so callers pass no
 * arguments.
 */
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
     * Reading positions per book file. chapter_name, with no type, keeps values as given.
     */
    public static final String CREATE_CHAPTER = "create table chapter ("
            + "id integer primary key autoincrement,"
            + "filename text,"
            + "chapter_paragraph_position integer,"
            + "chapter_byte_position integer,"
            + "chapter_name)";

    /**
     * music_local, music_player and music_download share one column layout. Only music_local
     * declares downloadState as text; the other two declare it integer.
     */
    public static final String CREATE_MUSIC_LOCAL = "create table music_local ("
            + "id integer primary key autoincrement,"
            + "file_id text,"
            + "file_type text,"
            + "file_name text,"
            + "extname text,"
            + "file_size long,"
            + "file_format_size text,"
            + "file_cover text,"
            + "file_url text,"
            + "file_anchor text,"
            + "file_date text,"
            + "play_num text,"
            + "time_str text,"
            + "local_path text,"
            + "downloadState text,"
            + "seconds long,"
            + "format_seconds text)";

    /**
     * Columns declared long get NUMERIC affinity under SQLite's type rules, because the type name
     * contains none of INT, CHAR, CLOB, TEXT, BLOB, REAL, FLOA or DOUB. Whole numbers such as
     * 1048576 are still stored as integers.
     */
    public static final String CREATE_MUSIC_PLAYER = "create table music_player ("
            + "id integer primary key autoincrement,"
            + "file_id text,"
            + "file_type text,"
            + "file_name text,"
            + "extname text,"
            + "file_size long,"
            + "file_format_size text,"
            + "file_cover text,"
            + "file_url text,"
            + "file_anchor text,"
            + "file_date text,"
            + "play_num text,"
            + "time_str text,"
            + "local_path text,"
            + "downloadState integer,"
            + "seconds long,"
            + "format_seconds text)";

    /**
     * Unlike music_local and music_player, this table has no seconds column, so a seconds value
     * cannot be written to it.
     */
    public static final String CREATE_MUSIC_DOWNLOAD = "create table music_download ("
            + "id integer primary key autoincrement,"
            + "file_id text,"
            + "file_type text,"
            + "file_name text,"
            + "extname text,"
            + "file_size long,"
            + "file_format_size text,"
            + "file_cover text,"
            + "file_url text,"
            + "file_anchor text,"
            + "file_date text,"
            + "play_num text,"
            + "time_str text,"
            + "local_path text,"
            + "downloadState integer,"
            + "format_seconds text)";

    //创建表book sql
    public static final String CREATE_BOOK_LIST = "create table book ("
            + "id integer primary key autoincrement,"
            + "file_id text,"
            + "is_loader integer,"
            + "file_type integer,"
            + "file_name text,"
            + "extname text,"
            + "file_size long,"
            + "file_format_size text,"
            + "file_cover text,"
            + "file_url text,"
            + "file_anchor text,"
            + "file_introduction text,"
            + "file_date text,"
            + "local_path text,"
            + "downloadState integer,"
            + "book_encoding text,"
            + "access_time long)";

    /**
     * Has the same columns as book except is_loader, which only book has.
     */
    public static final String CREATE_BOOK_DOWNLOAD_LIST = "create table bookdownload ("
            + "id integer primary key autoincrement,"
            + "file_id text,"
            + "file_type integer,"
            + "file_name text,"
            + "extname text,"
            + "file_size long,"
            + "file_format_size text,"
            + "file_cover text,"
            + "file_url text,"
            + "file_anchor text,"
            + "file_introduction text,"
            + "file_date text,"
            + "local_path text,"
            + "downloadState integer,"
            + "book_encoding text,"
            + "access_time long)";

    /**
     * The context comes from App.getGlobalContext(), so the helper can be built without one being
     * passed in. The null factory means the default cursor factory is used.
     */
    public ASDBOpenHelper() {
        super(App.getGlobalContext(), NAME, null, VERSION);
    }

    /**
     * No table references another, so the order of the six statements has no effect on the
     * resulting schema.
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

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper calls onUpgrade only when the requested version exceeds the stored one,
        // so this check holds on every call that reaches it.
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
