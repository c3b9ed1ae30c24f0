package com.tellaro.buddhas.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of the download records (table_down, one row per download with its progress),
 * read and written through ASDataDownDao and ASDataUtil. Its columns are the ones ASDataUtil names.
 */
public class ASDataDownSQLiteHelper extends SQLiteOpenHelper {

    private static final String NAME = "asdatadown.db";
    private static final int VERSION = 1;

    private static final String CREATE_TABLE_DOWN = "create table " + ASDataUtil.TABLE_DOWN + " ("
            + ASDataUtil.ID + " integer primary key autoincrement,"
            + ASDataUtil.DOWN_FILE_ID + " text,"
            + ASDataUtil.DOWN_FILE_TYPE + " integer,"
            + ASDataUtil.DOWN_FILE_NAME + " text,"
            + ASDataUtil.DOWN_EXTNAME + " text,"
            + ASDataUtil.DOWN_FILE_SIZE + " integer,"
            + ASDataUtil.DOWN_FORMAT_FILE_SIZE + " text,"
            + ASDataUtil.DOWN_FILE_COVER + " text,"
            + ASDataUtil.DOWN_FILE_URL + " text,"
            + ASDataUtil.DOWN_FILE_ANCHOR + " text,"
            + ASDataUtil.DOWN_FILE_DATE + " text,"
            + ASDataUtil.DOWN_LOCAL_PATH + " text,"
            + ASDataUtil.DOWN_STATE + " integer,"
            + ASDataUtil.DOWN_FILE_SIZE_ING + " integer,"
            + ASDataUtil.DOWN_SUPPORT_RANGE + " integer)";

    private static SQLiteDatabase database;

    private ASDataDownSQLiteHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    /**
     * One open database for the whole process; every ASDataDownDao shares it and none closes it.
     */
    public static synchronized SQLiteDatabase getInstance(Context context) {
        if (database == null || !database.isOpen()) {
            database = new ASDataDownSQLiteHelper(context.getApplicationContext()).getWritableDatabase();
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_DOWN);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
