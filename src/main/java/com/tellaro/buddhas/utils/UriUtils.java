/*
 * Resolves a picked Uri to a file system path. Document Uris from the media or downloads providers
 * are turned into a content Uri and looked up through getDataColumn, other content Uris are looked
 * up directly, and file Uris give their own path.
 */
package com.tellaro.buddhas.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a picked Uri into a file path.
 */
public class UriUtils {

    /**
     * Handles media and download documents, content Uris with a DATA column and file Uris.
     * Anything else, or a row without a path, gives null.
     */
    public static String getPath(Context context, Uri uri) {
        // A document Uri from any other authority falls through to the final null.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // Media document ids look like "video:42": the type picks the table, the rest is
                // its _ID.
                String[] split = docId.split(":");
                Uri contentUri;
                // Only "image" and "audio" pick their own tables; any other type, such as
                // "document:7", is looked up in the video table.
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                Uri contentUri;
                try {
                    contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                } catch (NumberFormatException e) {
                    return null;
                }
                return getDataColumn(context, contentUri, null, null);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String path = null;
        // The projection asks only for the DATA column; a null cursor leaves path null.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
        if (cursor != null) {
            // Only the first row is read, and an empty result leaves path null.
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
            cursor.close();
        }
        return path;
    }
}
