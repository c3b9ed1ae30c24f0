/*
 * Wraps one SQLiteDatabase obtained from ASDataDownSQLiteHelper.getInstance and offers insert,
 * query, update and delete calls. Insert and update take column names and string values as
 * parallel arrays, build ContentValues pair by pair, and refuse to run when the two lengths
 * differ.
 */
package com.tellaro.buddhas.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ASDataDownDao {
    private SQLiteDatabase db;

    public ASDataDownDao(Context context) {
        db = ASDataDownSQLiteHelper.getInstance(context);
    }

    /**
     * 插入数据的 通用方法
     */
    public boolean insert(boolean needTransation, String table, String[] columns, String[] values) {
        // A length mismatch returns false before anything is written; columns[i] is paired with
        // values[i].
        if (columns.length != values.length) {
            return false;
        }

        ContentValues v = new ContentValues();
        for (int i = 0; i < columns.length; i++) {
            v.put(columns[i], values[i]);
        }
        // The row id returned by db.insert is not examined, so true means only that the lengths
        // matched.
        db.insert(table, null, v);
        return true;


    }

    /**
     * 查询数据的 通用方法
     */
    public Cursor select(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        // Each argument goes straight to SQLiteDatabase.query; the caller owns the returned Cursor
        // and must close it.
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public Cursor select1(String table) {
        return db.rawQuery("SELECT * FROM bookdownload order by access_time desc", null);
    }

    public boolean update(boolean needTransation, String table, String[] columns, String[] values, String
            whereClause, String[] whereArgs) {
        if (columns.length != values.length) {
            return false;
        }

        // Unlike insert, update checks that the handle is still open and returns false instead of
        // calling into a closed database.
        if (db.isOpen()) {
            ContentValues cv = new ContentValues();
            for (int i = 0; i < columns.length; i++) {
                cv.put(columns[i], values[i]);
            }
            db.update(table, cv, whereClause, whereArgs);
            return true;
        } else {
            return false;
        }
    }

    public void delete(boolean needTransation, String table, String
            whereClause, String[] whereArgs) {
        db.delete(table, whereClause, whereArgs);
    }


}
