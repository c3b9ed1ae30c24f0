package com.tellaro.buddhas.tencent.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.RequestOptions;
import com.tellaro.buddhas.tools.GlideBlurTransformation;
import com.tellaro.buddhas.tools.GlideCircleTransform;
import com.tellaro.buddhas.tools.GlideRoundTransformation;

import java.util.Locale;

/**
 * Static helpers of the live module and the pages: image loading through Glide (square, circle,
 * rounded, blurred), time formatting, string length and network type.
 */
public class TCUtils {

    /** Network types returned by getNetWorkType. */
    public static final int NETTYPE_WIFI = 0;
    public static final int NETTYPE_NONE = 1;
    public static final int NETTYPE_2G = 2;
    public static final int NETTYPE_3G = 3;
    public static final int NETTYPE_4G = 4;

    // ------------------------------------------------------------------ time

    /**
     * Seconds as "HH:MM:SS", e.g. 3725 gives "01:02:05".
     */
    public static String formattedTime(long second) {
        if (second < 0) second = 0;
        return String.format(Locale.CHINA, "%02d:%02d:%02d", second / 3600, second % 3600 / 60, second % 60);
    }

    /**
     * Seconds as "MM:SS", minutes counting on past 59, e.g. 125 gives "02:05".
     */
    public static String formattTime(long second) {
        if (second < 0) second = 0;
        return String.format(Locale.CHINA, "%02d:%02d", second / 60, second % 60);
    }

    /**
     * Seconds as "M:SS" under an hour and "H:MM:SS" from an hour on.
     */
    public static String formatAutoHMSTime(long second) {
        if (second < 0) second = 0;
        if (second >= 3600) {
            return String.format(Locale.CHINA, "%d:%02d:%02d", second / 3600, second % 3600 / 60, second % 60);
        }
        return String.format(Locale.CHINA, "%d:%02d", second / 60, second % 60);
    }

    /**
     * A span of seconds in words, from the largest unit present: "2天3小时5分钟", "3小时5分钟",
     * "5分钟8秒".
     */
    public static String formattedTimeW(long second) {
        if (second < 0) second = 0;
        long day = second / 86400;
        long hour = second % 86400 / 3600;
        long minute = second % 3600 / 60;
        if (day > 0) return day + "天" + hour + "小时" + minute + "分钟";
        if (hour > 0) return hour + "小时" + minute + "分钟";
        return minute + "分钟" + second % 60 + "秒";
    }

    /**
     * Milliseconds to whole seconds.
     */
    public static long getTimeLong(long millis) {
        return millis / 1000;
    }

    /**
     * A duration text ("SS", "MM:SS" or "HH:MM:SS") to seconds; 0 when it is not one.
     */
    public static int parseString(String time) {
        if (TextUtils.isEmpty(time)) return 0;
        int seconds = 0;
        try {
            for (String part : time.trim().split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }

    // ------------------------------------------------------------------ strings

    /**
     * Display length: a Chinese (or other non-ASCII) character counts 2, an ASCII one 1.
     */
    public static int getCharacterNum(String content) {
        if (content == null) return 0;
        int num = 0;
        for (int i = 0; i < content.length(); i++) {
            num += content.charAt(i) < 0x80 ? 1 : 2;
        }
        return num;
    }

    /**
     * The first max characters, with "..." when the text is longer.
     */
    public static String getLimitString(String source, int max) {
        if (source == null) return "";
        return source.length() > max ? source.substring(0, max) + "..." : source;
    }

    // ------------------------------------------------------------------ network

    /**
     * NETTYPE_WIFI (0) on Wi-Fi or ethernet, NETTYPE_NONE (1) without a connection, else the
     * mobile generation: NETTYPE_2G, NETTYPE_3G or NETTYPE_4G (4G and newer).
     */
    public static int getNetWorkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return NETTYPE_NONE;
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) return NETTYPE_WIFI;
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NETTYPE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NETTYPE_3G;
            default:
                return NETTYPE_4G;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        return getNetWorkType(context) != NETTYPE_NONE;
    }

    // ------------------------------------------------------------------ images

    /**
     * The bitmap cropped to the largest centred circle, inset by border pixels.
     */
    public static Bitmap createCircleImage(Bitmap source, int border) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, Math.max(0, size / 2f - border), paint);
        return target;
    }

    private static void load(Context context, ImageView view, Object url, int defResId, RequestOptions options) {
        Glide.with(context).load(url).apply(options.placeholder(defResId).error(defResId).fallback(defResId)).into(view);
    }

    /** Centre-cropped image, defResId while loading and on failure. */
    public static void showSquarepicWithUrl(Context context, ImageView view, Object url, int defResId) {
        load(context, view, url, defResId, new RequestOptions().transform(new CenterCrop()));
    }

    /** The same without the fade-in. */
    public static void showSquarepicNotAnimWithUrl(Context context, ImageView view, Object url, int defResId) {
        load(context, view, url, defResId, new RequestOptions().transform(new CenterCrop()).dontAnimate());
    }

    /** Whole image fitted inside the view. */
    public static void showSquarepicWithUrlFit(Context context, ImageView view, Object url, int defResId) {
        load(context, view, url, defResId, new RequestOptions().transform(new FitCenter()));
    }

    /** A drawable resource through Glide (animated ones play). */
    public static void showSquarepicWithId(Context context, ImageView view, int resId) {
        Glide.with(context).load(resId).into(view);
    }

    /** Round (avatar) image. */
    public static void showCirclepicWithUrl(Context context, ImageView view, Object url, int defResId) {
        load(context, view, url, defResId, new RequestOptions().transform(new GlideCircleTransform(context)));
    }

    /** Rounded corners of radius pixels on the given corners. */
    public static void showTopCirclepicWithUrl(Context context, ImageView view, Object url, int defResId, int radius,
                                               GlideRoundTransformation.CornerType cornerType) {
        load(context, view, url, defResId, new RequestOptions().transform(new CenterCrop(),
                new GlideRoundTransformation(context, radius, 0, cornerType)));
    }

    /** Blurred, centre-cropped image (backgrounds). */
    public static void showBlurpicWithUrl(Context context, ImageView view, Object url, int defResId) {
        load(context, view, url, defResId, new RequestOptions().transform(new CenterCrop(), new GlideBlurTransformation(context)));
    }

    public static void showImageBlurWithUrl(Context context, ImageView view, Object url, int defResId) {
        showBlurpicWithUrl(context, view, url, defResId);
    }

    public static void showBlurCoverWithUrl(Context context, ImageView view, Object url, int defResId) {
        showBlurpicWithUrl(context, view, url, defResId);
    }
}
