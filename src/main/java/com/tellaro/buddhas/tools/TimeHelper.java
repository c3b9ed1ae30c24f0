/*
 * Static helpers that turn millisecond values into a mm:ss string or a whole-second difference.
 */
package com.tellaro.buddhas.tools;

public class TimeHelper {
    /**
     * 125000 ms is 125 s, giving "02:05". Minutes never roll into hours, so 3725000 ms gives
     * "62:05".
     */
    public static String formatDuration(long videoPosition) {
        String min = Long.toString((videoPosition / 1000) / 60);
        if(min.length() < 2) {
            min = "0" + min;
        }
        String sec = Long.toString((videoPosition / 1000) % 60);
        if(sec.length() < 2) {
            sec = "0" + sec;
        }
        return min + ":" + sec;
    }

    /**
     * Integer division truncates toward zero, so 10500 and 2000 give 8.
     */
    public static int formatIntervalDuration(long default_time, long list_time) {
        return (int) ((default_time - list_time) / 1000);
    }
}
