/*
 * Static helpers used across the app's screens: launching the music player, audio focus, video
 * thumbnails, time formatting, analytics events, live-stream beauty settings, picking and cropping
 * images, the clipboard, the dialer and character checks. The three beauty getters and setters
 * share one private preferences file named by App.KEY_PUBLISHER_BEAUTY, and each getter returns
 * its own default when the key is unset or the context is null. Image picking runs in two steps:
 * the Intent overload of clippingPictures resolves the picked URI to a file path through
 * getImagePath, then passes that file to the File overload, which either compresses the image or
 * starts a square crop.
 */
package com.tellaro.buddhas.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.tellaro.buddhas.App;
import com.tellaro.buddhas.R;
import com.tellaro.buddhas.pages.MusicPlayerPage;
import com.tellaro.buddhas.tools.ASDownBean;
import com.tellaro.buddhas.tools.CompressHelper;
import com.umeng.analytics.MobclickAgent;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppUtils {
    /**
     * Stores the whole list in the MusicUtils singleton before the player page opens, so the page
     * can read the list from there, while only the album id, position and music id go in the
     * intent; the album id is always sent as a string under "audio_id".
     */
    public static void MusicPlayTo(Activity context, List<ASDownBean> dasList, String ablumid, int position, int musicId) {
        MusicUtils.getIntance().setMusicList(dasList);
        Intent intent = new Intent(context, MusicPlayerPage.class);
        intent.putExtra("audio_id", "" + ablumid);
        intent.putExtra("position", position);
        intent.putExtra("musicId", musicId);
        context.startActivity(intent);
    }

    /**
     * Opens the player with only an album id, leaving whatever list MusicUtils already holds in
     * place.
     */
    public static void MusicPlayTo(Activity context, String ablumid) {
        Intent intent = new Intent(context, MusicPlayerPage.class);
        intent.putExtra("audio_id", ablumid);
        context.startActivity(intent);
    }

    /**
     * The same as the two-argument form, but also passes isPause so the player page can choose not
     * to start playing.
     */
    public static void MusicPlayTo(Activity context, String ablumid, boolean isPause) {
        Intent intent = new Intent(context, MusicPlayerPage.class);
        intent.putExtra("audio_id", ablumid);
        intent.putExtra("isPause", isPause);
        context.startActivity(intent);
    }

    /**
     * Passing true requests transient focus on the music stream and passing false gives focus up;
     * both return whether the request was granted. A null listener is used, so this class gets no
     * callbacks when focus changes later, and a null context returns false before any call.
     */
    public static boolean muteAudioFocus(Context mContext, boolean bMute) {
        if (mContext == null) {
            return false;
        }
        AudioManager amanager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (bMute) {
            int result = amanager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } else {
            int result = amanager.abandonAudioFocus(null);
            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    /**
     * Returns a frame of the video as a bitmap, or null if the source cannot be read, since both
     * exceptions are swallowed.
     */
    public static Bitmap createVideoThumbnail(String url, int width, int height) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // On API 12 and up the data source is set with an empty header map, which lets the url
            // be a network address as well as a local path.
            if (Build.VERSION.SDK_INT >= 12) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            // With no time argument the retriever picks a representative frame itself.
            bitmap = retriever.getFrameAtTime();
        } catch (IllegalArgumentException ex) {
        } catch (RuntimeException ex) {
        } finally {
            try {
                // Release runs in finally so the native retriever is freed on both success and
                // failure, and any error from release is ignored.
                retriever.release();
            } catch (Exception e) {
            }
        }
        return bitmap;
    }

    /**
     * Turns milliseconds into a zero-padded "mm:ss" string: 125000 gives 125 seconds, so "02:05".
     * Minutes are not capped, so 6000000 gives "100:00".
     */
    public static String formatTime(int time) {
        int seconds = time / 1000;
        String minStr = seconds / 60 + "";
        if (minStr.length() < 2) {
            minStr = "0" + minStr;
        }
        String msStr = seconds % 60 + "";
        if (msStr.length() < 2) {
            msStr = "0" + msStr;
        }
        return minStr + ":" + msStr;
    }

    /**
     * 友盟事件统计(没有参数)
     *
     * @param mContext
     * @param eventId
     */
    public static void onUmengEvent(Context mContext, String eventId) {
        MobclickAgent.onEvent(mContext, eventId);
    }

    /**
     * 友盟事件统计(带有参数)
     *
     * @param mContext
     * @param eventId
     */
    public static void onUmengEvent(Context mContext, String eventId, String key, String value) {
        // Sends the event with a one-entry attribute map built from key and value.
        Map map = new HashMap();
        map.put(key, value);
        MobclickAgent.onEvent(mContext, eventId, map);
    }

    public static void setLiveBeautyParam(Context context, int value) {
        if (context == null)
            return;
        // The same preferences file is shared with the other beauty, white and filter accessors; a
        // null context makes the setter do nothing.
        SharedPreferences preferences = context.getSharedPreferences(App.KEY_PUBLISHER_BEAUTY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("beauty", value);
        // commit writes synchronously on the calling thread, so the new value is on disk before
        // this method returns.
        editor.commit();
    }

    public static void setLiveWhiteParam(Context context, int value) {
        if (context == null)
            return;
        SharedPreferences preferences = context.getSharedPreferences(App.KEY_PUBLISHER_BEAUTY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("white", value);
        editor.commit();
    }

    public static void setLiveFilterParam(Context context, int value) {
        if (context == null)
            return;
        SharedPreferences preferences = context.getSharedPreferences(App.KEY_PUBLISHER_BEAUTY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("filter", value);
        editor.commit();
    }

    public static int getLiveBeautyParam(Context context) {
        // Defaults to 6 both when the context is null and when no value was ever saved.
        int result = 6;
        if (context == null)
            return result;
        SharedPreferences preferences = context.getSharedPreferences(App.KEY_PUBLISHER_BEAUTY, Context.MODE_PRIVATE);
        result = preferences.getInt("beauty", 6);
        return result;
    }

    public static int getLiveWhiteParam(Context context) {
        // Defaults to 3 when nothing is stored or the context is null.
        int result = 3;
        if (context == null)
            return result;
        SharedPreferences preferences = context.getSharedPreferences(App.KEY_PUBLISHER_BEAUTY, Context.MODE_PRIVATE);
        result = preferences.getInt("white", 3);
        return result;
    }

    public static int getLiveFilterParam(Context context) {
        // Defaults to 0 when nothing is stored or the context is null.
        int result = 0;
        if (context == null)
            return result;
        SharedPreferences preferences = context.getSharedPreferences(App.KEY_PUBLISHER_BEAUTY, Context.MODE_PRIVATE);
        result = preferences.getInt("filter", 0);
        return result;
    }

    //裁剪图片
    public static File clippingPictures(Activity context, Intent data) {
        // Passing a null output file and -1 sizes makes the final overload compress the image
        // instead of cropping it.
        return clippingPictures(context, data, null, -1, -1, -1);
    }

    //裁剪图片
    public static File clippingPictures(Activity context, File file) {
        // Same as above but for a file already on disk; the result is the compressed file, or null
        // for an image under 10 bytes.
        return clippingPictures(context, file, null, -1, -1, -1);
    }

    //裁剪图片
    public static File clippingPictures(Activity context, Intent data, File file, int width, int height, int size) {
        // The intent must carry a data URI, since its authority and scheme are read below without
        // a null check.
        Uri selectedImage = data.getData();
        String imagePath = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (DocumentsContract.isDocumentUri(context, selectedImage)) {
                String docId = DocumentsContract.getDocumentId(selectedImage);
                // A media-provider document id has the form "type:number", so for "image:123" the
                // split gives "123" and the query selects _ID=123 in external images.
                if ("com.android.providers.media.documents".equals(selectedImage.getAuthority())) {
                    String id = docId.split(":")[1];
                    String selection = MediaStore.Images.Media._ID + "=" + id;
                    imagePath = getImagePath(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
                } else if ("com.android.providers.downloads.documents".equals(selectedImage.getAuthority())) {
                    // A downloads document id that is not a plain number gives null.
                    Uri contentUri;
                    try {
                        contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    } catch (NumberFormatException e) {
                        return null;
                    }
                    imagePath = getImagePath(context, contentUri, null);
                }
            } else if ("content".equalsIgnoreCase(selectedImage.getScheme())) {
                imagePath = getImagePath(context, selectedImage, null);
            } else if ("file".equalsIgnoreCase(selectedImage.getScheme())) {
                imagePath = selectedImage.getPath();
            }
        } else {
            imagePath = getImagePath(context, selectedImage, null);
        }
        // The resolved path is wrapped in a File and handed on with the caller's output file and
        // sizes unchanged.
        return clippingPictures(context, new File(imagePath), file, width, height, size);
    }

    //裁剪图片
    public static File clippingPictures(Activity context, File file, File outputFile, int width, int height, int size) {
        // A file that exists but holds under 10 bytes is treated as an invalid image: the user
        // gets a toast and null is returned.
        if (file.exists() && file.length() < 10) {
            Toast.makeText(context, "无效图片，请重新选择..", Toast.LENGTH_SHORT).show();
            return null;
        } else {
            // Either size negative or no output file means no crop, and the compressed copy from
            // CompressHelper is returned straight away.
            if (width < 0 || height < 0 || outputFile == null) {
                return CompressHelper.getDefault(context).compressToFile(file);
            } else {
                try {
                    // Only a 90 degree EXIF rotation is corrected before cropping; other angles
                    // pass the original file through.
                    int degree = PictureUtil.readPictureDegree(file.getPath());
                    File tempFile = file;
                    if (degree == 90) {
                        tempFile = PictureUtil.rotaingImageView(context, degree, file);
                    }
                    UCrop.Options options = new UCrop.Options();
                    options.setToolbarColor(ContextCompat.getColor(context, R.color.color6f2108));
                    options.setStatusBarColor(ContextCompat.getColor(context, R.color.color6f2108));
                    options.setHideBottomControls(true);

                    // The crop is a separate activity fixed to a 1:1 ratio and at most 200 by 200
                    // pixels; UCrop writes the result to outputFile and reports back through the
                    // calling activity's onActivityResult.
                    UCrop.of(Uri.fromFile(tempFile), Uri.fromFile(outputFile))
                            .withOptions(options)
                            .withAspectRatio(1, 1)
                            .withMaxResultSize(200, 200).start(context);
                } catch (ActivityNotFoundException notFound) {
                    Toast.makeText(context, "Your device doesn't support the crop action!", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The crop path always returns null, because the cropped file only exists after
                // the crop activity finishes.
                return null;
            }
        }

    }

    /**
     * Returns the DATA column of the first matching row, or null when the query gives no cursor or
     * no rows; the cursor is closed in both cases.
     */
    private static String getImagePath(Context context, Uri uri, String selection) {
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        // The cursor is closed on each branch before returning, including the no-match branch
        // below.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * 复制内容到剪贴板
     *
     * @param context
     * @param content
     */
    public static void setCliText(Context context, String content) {
        // The application context is used to get the clipboard service, while the caller's context
        // shows the confirmation toast.
        ClipboardManager clipboard = (ClipboardManager) context.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(null, content);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, "内容已复制到剪贴板", Toast.LENGTH_SHORT).show();
    }

    public static void callPhone(Activity context, String phoneNum) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
        // the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri data = Uri.parse("tel:" + phoneNum);
        intent.setData(data);
        context.startActivity(intent);
    }

    public static void dismissDialog(Dialog dialog) {
        if (null != dialog) {
            dialog.dismiss();
        }
    }


    //判断是否有特殊字符
    public static boolean containsEmoji(String source) {
        // Returns true as soon as any char falls outside the set isEmojiCharacter accepts, and
        // false for an empty string.
        int len = source.length();
        for (int i = 0; i < len; i++) {
            char codePoint = source.charAt(i);
            // An emoji outside the Basic Multilingual Plane is stored as two surrogate chars in
            // 0xD800 to 0xDFFF, which isEmojiCharacter rejects, so such a string returns true.
            if (!isEmojiCharacter(codePoint)) { //如果不能匹配,则该字符是Emoji表情
                return true;
            }
        }
        return false;
    }


    /**
     * Returns true for the characters taken as ordinary text, namely NUL, tab, line feed, carriage
     * return, 0x20 to 0xD7FF and 0xE000 to 0xFFFD, and false for other control characters,
     * surrogates, 0xFFFE and 0xFFFF.
     */
    public static boolean isEmojiCharacter(char codePoint) {
        return (codePoint == 0x0) || (codePoint == 0x9) || (codePoint == 0xA) ||
                (codePoint == 0xD) || ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) || ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) || ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF));
    }

}
