/*
 * Stores and loads ASDownBean records in the table_down table through ASDataDownDao, mapping
 * fourteen bean fields to columns by name. Every method is static synchronized, so calls from
 * different threads run one at a time, and each call builds its own ASDataDownDao. Writes turn
 * every value into a string first; reads pull each column back with the cursor getter that matches
 * the bean field's type. Lookups, updates and deletes all match rows on file_id.
 */
package com.tellaro.buddhas.tools;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;

public class ASDataUtil {

  /**
   * 相同字段
   */
  public static final String ID = "id";
  /**
   * file_id is the key used by every lookup, update and delete in this class.
   */
  public static final String DOWN_FILE_ID = "file_id";
  public static final String DOWN_FILE_TYPE = "file_type";
  public static final String DOWN_FILE_NAME = "file_name";
  public static final String DOWN_EXTNAME = "extname";
  public static final String DOWN_FILE_SIZE = "file_size";
  public static final String DOWN_FORMAT_FILE_SIZE = "file_format_size";
  public static final String DOWN_FILE_COVER = "file_cover";
  public static final String DOWN_FILE_URL = "file_url";
  public static final String DOWN_FILE_ANCHOR = "file_anchor";
  public static final String DOWN_FILE_DATE = "file_date";
  public static final String DOWN_LOCAL_PATH = "local_path";
  /**
   * These three columns back downloadState, currentSize and isSupportRange in that order.
   */
  public static final String DOWN_STATE = "down_state";
  public static final String DOWN_FILE_SIZE_ING = "down_file_size_ing";
  public static final String DOWN_SUPPORT_RANGE = "down_support_range";
  public static final String BOOK_ENCODING = "book_encoding";
  public static final String ACCESS_TIME = "access_time";
  public static final String BOOK_CHAPTER_PARAGRAPH_POSITION = "chapter_paragraph_position";
  public static final String BOOK_CHAPTER_BYTE_POSITION = "chapter_byte_position";
  public static final String BOOK_CHAPTER_NAME = "chapter_name";

  /**
   * Every method in this class reads and writes this table.
   */
  public static final String TABLE_DOWN = "table_down";
  public static final String TABLE_BOOK = "table_book";
  public static final String TABLE_BOOK_LOAD = "table_book_load";
  public static final String TABLE_BOOK_CHAPTERS = "table_book_chapters";

  public static synchronized boolean insertDown(Context context,ASDownBean bean) {
    // The position of each name here fixes its index in values, so a new column must be added at
    // the same position in both arrays.
    String[] columns = new String[]{DOWN_FILE_ID,DOWN_FILE_TYPE,DOWN_FILE_NAME,DOWN_EXTNAME,DOWN_FILE_SIZE,DOWN_FORMAT_FILE_SIZE,DOWN_FILE_COVER,
        DOWN_FILE_URL,DOWN_FILE_ANCHOR,DOWN_FILE_DATE,DOWN_LOCAL_PATH,DOWN_STATE,DOWN_FILE_SIZE_ING,DOWN_SUPPORT_RANGE
    };
    String[] values = new String[columns.length];
    // String concatenation turns a null field into the text null and a number into its decimal
    // form; for example, a file_size of 2048 becomes "2048".
    values[0] = "" + bean.file_id;
    values[1] = "" + bean.file_type;
    values[2] = "" + bean.file_name;
    values[3] = "" + bean.extname;
    values[4] = "" + bean.file_size;
    values[5] = "" + bean.file_format_size;
    values[6] = "" + bean.file_cover;
    values[7] = "" + bean.file_url;
    values[8] = "" + bean.file_anchor;
    values[9] = "" + bean.file_date;
    values[10] = "" + bean.local_path;
    values[11] = "" + bean.downloadState;
    values[12] = "" + bean.currentSize;
    // The flag is written as 1 or 0, because the values array holds only strings.
    values[13] = bean.isSupportRange ? "1" : "0";

    ASDataDownDao dataDownDao = new ASDataDownDao(context);
    // values is sized from columns, so the length check inside insert passes.
    return dataDownDao.insert(true, TABLE_DOWN, columns, values);
  }


  public static synchronized ASDownBean getDownLoadById(Context context,ASDownBean file) {
    ASDownBean entries = null;
    ASDataDownDao dataDownDao = new ASDataDownDao(context);
    // Binds the bean's file_id as the only query argument. Only the first matching row is read,
    // and null is returned when no row matches.
    Cursor cursor = dataDownDao.select(TABLE_DOWN, new String[]{"*"}, DOWN_FILE_ID + " = ? ", new String[]{file.file_id}, null, null, null, null);
    if (cursor.moveToNext()) {
      entries = new ASDownBean();
      // getColumnIndex looks each column up by name, so the mapping does not depend on the order
      // of columns in the table.
      entries.file_id = cursor.getString(cursor.getColumnIndex(DOWN_FILE_ID));
      entries.file_type = cursor.getInt(cursor.getColumnIndex(DOWN_FILE_TYPE));
      entries.file_name = cursor.getString(cursor.getColumnIndex(DOWN_FILE_NAME));
      entries.extname = cursor.getString(cursor.getColumnIndex(DOWN_EXTNAME));
      entries.file_size = cursor.getLong(cursor.getColumnIndex(DOWN_FILE_SIZE));
      entries.file_format_size = cursor.getString(cursor.getColumnIndex(DOWN_FORMAT_FILE_SIZE));
      entries.file_cover = cursor.getString(cursor.getColumnIndex(DOWN_FILE_COVER));
      entries.file_url = cursor.getString(cursor.getColumnIndex(DOWN_FILE_URL));
      entries.file_anchor = cursor.getString(cursor.getColumnIndex(DOWN_FILE_ANCHOR));
      entries.file_date = cursor.getString(cursor.getColumnIndex(DOWN_FILE_DATE));
      entries.local_path = cursor.getString(cursor.getColumnIndex(DOWN_LOCAL_PATH));
      entries.downloadState = cursor.getInt(cursor.getColumnIndex(DOWN_STATE));
      entries.currentSize = cursor.getLong(cursor.getColumnIndex(DOWN_FILE_SIZE_ING));
      // Any nonzero stored value reads back as true; for example, the 1 written by insertDown
      // gives true and 0 gives false.
      entries.isSupportRange = cursor.getLong(cursor.getColumnIndex(DOWN_SUPPORT_RANGE)) != 0;
    }
    // The cursor is closed before returning, so the caller receives only the filled bean or null.
    cursor.close();
    return entries;
  }



  public static synchronized ArrayList<ASDownBean> getDownLoad(Context context) {
    ArrayList<ASDownBean> entries = new ArrayList<>();
    ASDataDownDao dataDownDao = new ASDataDownDao(context);
    // A null selection reads every row, in whatever order the database returns them. An empty
    // table gives an empty list, not null.
    Cursor cursor = dataDownDao.select(TABLE_DOWN, new String[]{"*"}, null, null, null, null, null, null);
    while (cursor.moveToNext()) {
      ASDownBean entry = new ASDownBean();
      entry.file_id = cursor.getString(cursor.getColumnIndex(DOWN_FILE_ID));
      entry.file_type = cursor.getInt(cursor.getColumnIndex(DOWN_FILE_TYPE));
      entry.file_name = cursor.getString(cursor.getColumnIndex(DOWN_FILE_NAME));
      entry.extname = cursor.getString(cursor.getColumnIndex(DOWN_EXTNAME));
      entry.file_size = cursor.getLong(cursor.getColumnIndex(DOWN_FILE_SIZE));
      entry.file_format_size = cursor.getString(cursor.getColumnIndex(DOWN_FORMAT_FILE_SIZE));
      entry.file_cover = cursor.getString(cursor.getColumnIndex(DOWN_FILE_COVER));
      entry.file_url = cursor.getString(cursor.getColumnIndex(DOWN_FILE_URL));
      entry.file_anchor = cursor.getString(cursor.getColumnIndex(DOWN_FILE_ANCHOR));
      entry.file_date = cursor.getString(cursor.getColumnIndex(DOWN_FILE_DATE));
      entry.local_path = cursor.getString(cursor.getColumnIndex(DOWN_LOCAL_PATH));
      entry.downloadState = cursor.getInt(cursor.getColumnIndex(DOWN_STATE));
      entry.currentSize = cursor.getLong(cursor.getColumnIndex(DOWN_FILE_SIZE_ING));
      entry.isSupportRange = cursor.getLong(cursor.getColumnIndex(DOWN_SUPPORT_RANGE)) != 0;
      entries.add(entry);
    }
    cursor.close();
    return entries;
  }

  public static synchronized void UpdateDownLoadById(Context context,ASDownBean download) {
    // Writes all fourteen columns, file_id included, to every row whose file_id equals the bean's,
    // using the same string conversion as insertDown.
    String[] columns = new String[]{DOWN_FILE_ID,DOWN_FILE_TYPE,DOWN_FILE_NAME,DOWN_EXTNAME,DOWN_FILE_SIZE,DOWN_FORMAT_FILE_SIZE,DOWN_FILE_COVER,
        DOWN_FILE_URL,DOWN_FILE_ANCHOR,DOWN_FILE_DATE,DOWN_LOCAL_PATH,DOWN_STATE,DOWN_FILE_SIZE_ING,DOWN_SUPPORT_RANGE
    };
    String[] values = new String[columns.length];
    values[0] = "" + download.file_id;
    values[1] = "" + download.file_type;
    values[2] = "" + download.file_name;
    values[3] = "" + download.extname;
    values[4] = "" + download.file_size;
    values[5] = "" + download.file_format_size;
    values[6] = "" + download.file_cover;
    values[7] = "" + download.file_url;
    values[8] = "" + download.file_anchor;
    values[9] = "" + download.file_date;
    values[10] = "" + download.local_path;
    values[11] = "" + download.downloadState;
    values[12] = "" + download.currentSize;
    values[13] = download.isSupportRange ? "1" : "0";

    ASDataDownDao dataDownDao = new ASDataDownDao(context);
    // No row is added when none matches, and the boolean from update is not passed back to the
    // caller.
    dataDownDao.update(true, TABLE_DOWN, columns, values, DOWN_FILE_ID + " =? ", new String[]{download.file_id});
  }

  public static synchronized void DeleteDownLoadById(Context context,ASDownBean downLoadEntry) {
    // A null or empty file_id skips the delete entirely, so a bean without an id removes no rows.
    if (!TextUtils.isEmpty(downLoadEntry.file_id)) {
      ASDataDownDao dataDownDao = new ASDataDownDao(context);
      dataDownDao.delete(true, TABLE_DOWN, DOWN_FILE_ID + " =? ", new String[]{downLoadEntry.file_id});
    }
  }


}
