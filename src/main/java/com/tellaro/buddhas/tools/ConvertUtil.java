package com.tellaro.buddhas.tools;

/**
 * String to number conversions for user input and server fields. Text that is null, empty or not
 * a number gives the default value instead of throwing.
 */
public class ConvertUtil {

    public static int convertToInt(String value, int defaultValue) {
        if (value == null || value.trim().length() == 0) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            // "12.5" is not an int but still a number: its whole part is taken.
            try {
                return (int) Double.parseDouble(value.trim());
            } catch (NumberFormatException e1) {
                return defaultValue;
            }
        }
    }

    public static float convertToFloat(String value, float defaultValue) {
        if (value == null || value.trim().length() == 0) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static double convertToDouble(String value, double defaultValue) {
        if (value == null || value.trim().length() == 0) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
