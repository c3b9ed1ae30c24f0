package com.tellaro.buddhas.utils;

/**
 * Date helpers for the year/month/day pickers.
 */
public class DateUtils {

    /**
     * Two digits at least: 3 gives "03", 12 gives "12".
     */
    public static String fillZero(int number) {
        return number < 10 ? "0" + number : String.valueOf(number);
    }

    /**
     * month is 1..12. February has 29 days in years divisible by 4, except century years not
     * divisible by 400.
     */
    public static int calculateDaysInMonth(int year, int month) {
        switch (month) {
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            case 2:
                boolean leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
                return leap ? 29 : 28;
            default:
                return 31;
        }
    }
}
