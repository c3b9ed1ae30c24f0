package com.tellaro.buddhas.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.tellaro.api.encrypt.MD5;
import com.tellaro.buddhas.R;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.regex.Pattern;

/**
 * The app's helpers for pages: the lenient JSON readers of com.tellaro.api.RegHelper, plus the
 * network check, the status-bar placeholder, input filters and checks, badge icons and share
 * codes.
 */
public class RegHelper extends com.tellaro.api.RegHelper {

    /**
     * Mainland mobile numbers: 11 digits, a 1 and then 3 to 9.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /**
     * Rectangle and square grade badges, index gradeicon - 1.
     */
    private static final int[] GRADE_RECTANGLE_212 = {R.drawable.grade_rect_1_utils, R.drawable.grade_rect_2_utils,
            R.drawable.grade_rect_3_utils, R.drawable.grade_rect_4_utils};
    private static final int[] GRADE_SQUARE_212 = {R.drawable.grade_square_1_utils, R.drawable.grade_square_2_utils,
            R.drawable.grade_square_3_utils, R.drawable.grade_square_4_utils};

    /**
     * True when a network connection is up.
     */
    public static boolean isNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Makes the page's placeholder view as tall as the status bar, which the page draws under.
     */
    public static void setStatuBarPage(Context context, View statusBarView) {
        ViewGroup.LayoutParams params = statusBarView.getLayoutParams();
        params.height = getStatusBarHeight(context);
        statusBarView.setLayoutParams(params);
    }

    public static Bitmap decodeResource(Resources resources, int resId) {
        return BitmapFactory.decodeResource(resources, resId);
    }

    /**
     * Authtype: 1 real name verified, 2 monk verified; others (0 none, 3 in review) have no badge
     * and give 0.
     */
    public static int getAuthTypeIcon(int authType) {
        if (authType == 1) {
            return R.drawable.member_auth_realname;
        } else if (authType == 2) {
            return R.drawable.member_auth_master;
        }
        return 0;
    }

    /**
     * The badge of a poster's user_identification, which takes the authtype values; 0 means none.
     */
    public static int getMemberRole(int userIdentification) {
        return getAuthTypeIcon(userIdentification);
    }

    /**
     * The rectangle badge of a gradeicon (1 to 4); any other value gives 0, no badge.
     */
    public static int getGradeRectangle212Icon(int gradeicon) {
        return gradeicon >= 1 && gradeicon <= GRADE_RECTANGLE_212.length ? GRADE_RECTANGLE_212[gradeicon - 1] : 0;
    }

    /**
     * The number of stars shown on the rectangle badge.
     */
    public static String getGradeRectangle212Values(int grade) {
        return String.valueOf(grade);
    }

    /**
     * The square badge of a gradeicon (1 to 4); any other value gives 0, no badge.
     */
    public static int getGradeSquare212Icon(int gradeicon) {
        return gradeicon >= 1 && gradeicon <= GRADE_SQUARE_212.length ? GRADE_SQUARE_212[gradeicon - 1] : 0;
    }

    /**
     * The server's shareto code: 1 WeChat moments, 2 WeChat, 3 QQ, 4 QZone, 5 Sina, 0 any other.
     */
    public static int getShareMeidia(SHARE_MEDIA media) {
        if (media == SHARE_MEDIA.WEIXIN_CIRCLE) {
            return 1;
        } else if (media == SHARE_MEDIA.WEIXIN) {
            return 2;
        } else if (media == SHARE_MEDIA.QQ) {
            return 3;
        } else if (media == SHARE_MEDIA.QZONE) {
            return 4;
        } else if (media == SHARE_MEDIA.SINA) {
            return 5;
        }
        return 0;
    }

    public static boolean isMobileNO(String mobile) {
        return mobile != null && MOBILE.matcher(mobile).matches();
    }

    /**
     * The MD5 of the UTF-8 text as 32 lowercase hex digits; null counts as "".
     */
    public static String md5_string(String text) {
        return MD5.GetMD5Code(text == null ? "" : text);
    }

    /**
     * True, after a toast, when the text holds an emoji ("expression"), which the server does not
     * take.
     */
    public static boolean filterExpression(Context context, String text) {
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            if (isExpression(codePoint)) {
                Toast.makeText(context, "不支持表情输入", Toast.LENGTH_SHORT).show();
                return true;
            }
            i += Character.charCount(codePoint);
        }
        return false;
    }

    /**
     * Lets only allowed characters into the field, without a length limit. Letters (Chinese
     * included) and digits are always allowed; the flags allow emoji, spaces, line breaks and
     * other signs (punctuation, symbols).
     */
    public static void filterCondition(Context context, EditText editText, boolean expression, boolean space,
                                       boolean enter, boolean special) {
        filterLength(context, editText, Integer.MAX_VALUE, null, expression, space, enter, special);
    }

    /**
     * As filterCondition, and the text may be at most maxLength long, where a Chinese or other
     * non-ASCII character counts 2 and an ASCII one 1 (16 holds 8 Chinese characters). Input
     * beyond it is cut off and message is shown.
     */
    public static void filterLength(final Context context, EditText editText, final int maxLength, final String message,
                                    final boolean expression, final boolean space, final boolean enter,
                                    final boolean special) {
        editText.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                long length = getTextLength(dest, 0, dstart) + getTextLength(dest, dend, dest.length());
                StringBuilder kept = new StringBuilder();
                boolean changed = false;
                boolean tooLong = false;
                for (int i = start; i < end; ) {
                    int codePoint = Character.codePointAt(source, i);
                    i += Character.charCount(codePoint);
                    if (!isAllowed(codePoint, expression, space, enter, special)) {
                        changed = true;
                        continue;
                    }
                    int count = codePoint < 0x80 ? 1 : 2;
                    if (length + count > maxLength) {
                        changed = true;
                        tooLong = true;
                        break;
                    }
                    length += count;
                    kept.appendCodePoint(codePoint);
                }
                if (tooLong && message != null) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
                return changed ? kept.toString() : null;
            }
        }});
    }

    private static long getTextLength(CharSequence text, int start, int end) {
        long length = 0;
        for (int i = start; i < end; ) {
            int codePoint = Character.codePointAt(text, i);
            i += Character.charCount(codePoint);
            length += codePoint < 0x80 ? 1 : 2;
        }
        return length;
    }

    private static boolean isAllowed(int codePoint, boolean expression, boolean space, boolean enter, boolean special) {
        if (Character.isLetterOrDigit(codePoint)) {
            return true;
        } else if (isExpression(codePoint)) {
            return expression;
        } else if (codePoint == '\n' || codePoint == '\r') {
            return enter;
        } else if (Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint)) {
            return space;
        }
        return special;
    }

    /**
     * Emoji: signs beyond the basic plane, the joiner and variation selector that build
     * them, and the symbol and dingbat blocks (U+2600 to U+27BF).
     */
    private static boolean isExpression(int codePoint) {
        return !Character.isLetterOrDigit(codePoint) && (Character.isSupplementaryCodePoint(codePoint)
                || codePoint == 0x200D || codePoint == 0xFE0F || (codePoint >= 0x2600 && codePoint <= 0x27BF));
    }
}
