package com.tellaro.buddhas.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Checks mainland Chinese resident ID numbers: the 18-character form (17 digits and a check
 * character, digit or X) and the old 15-digit form.
 */
public class IdcardUtils {

    /**
     * Weights of the first 17 digits for the check character (GB 11643).
     */
    private static final int[] POWER = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    /**
     * Check character for each weighted sum modulo 11.
     */
    private static final char[] VERIFY = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    /**
     * Province codes, the first two digits.
     */
    private static final String PROVINCES = ",11,12,13,14,15,21,22,23,31,32,33,34,35,36,37,41,42,43,44,45,46,50,51,52,53,54,61,62,63,64,65,71,81,82,91,";

    public static boolean validateCard(String idCard) {
        if (idCard == null) {
            return false;
        }
        String card = idCard.trim().toUpperCase();
        if (card.length() == 15) {
            return validateCard15(card);
        }
        if (card.length() == 18) {
            return validateCard18(card);
        }
        return false;
    }

    private static boolean validateCard18(String card) {
        String body = card.substring(0, 17);
        if (!isDigits(body) || !PROVINCES.contains("," + body.substring(0, 2) + ",")) {
            return false;
        }
        if (!isBirthday(body.substring(6, 14), "yyyyMMdd")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (body.charAt(i) - '0') * POWER[i];
        }
        return VERIFY[sum % 11] == card.charAt(17);
    }

    private static boolean validateCard15(String card) {
        // The old form has a two-digit year of the 1900s and no check character.
        return isDigits(card) && PROVINCES.contains("," + card.substring(0, 2) + ",")
                && isBirthday("19" + card.substring(6, 12), "yyyyMMdd");
    }

    private static boolean isDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * A real calendar date, not after today and not before 1900.
     */
    private static boolean isBirthday(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            Date date = format.parse(text);
            return date.getTime() <= System.currentTimeMillis() && Integer.parseInt(text.substring(0, 4)) >= 1900;
        } catch (ParseException e) {
            return false;
        }
    }
}
