/*
 * Checks two helpers the date picker relies on: zero-padding of month and day labels, and the day
 * count of a month.
 */
package com.tellaro.buddhas.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The month and day columns of the date picker. */
public class DateUtilsTest {

    @Test
    public void pickerLabelsHaveTwoDigits() {
        assertEquals("01", DateUtils.fillZero(1));
        assertEquals("09", DateUtils.fillZero(9));
        assertEquals("10", DateUtils.fillZero(10));
        assertEquals("31", DateUtils.fillZero(31));
    }

    @Test
    public void daysInMonthFollowTheLeapYearRule() {
        // Months of 31 and 30 days, then February: 29 days in years divisible by 4, except century
        // years, which must be divisible by 400.
        assertEquals(31, DateUtils.calculateDaysInMonth(2023, 1));
        assertEquals(30, DateUtils.calculateDaysInMonth(2023, 4));
        assertEquals(31, DateUtils.calculateDaysInMonth(2023, 12));
        assertEquals(28, DateUtils.calculateDaysInMonth(2023, 2));
        assertEquals(29, DateUtils.calculateDaysInMonth(2024, 2));
        assertEquals(28, DateUtils.calculateDaysInMonth(1900, 2));
        assertEquals(29, DateUtils.calculateDaysInMonth(2000, 2));
    }
}
