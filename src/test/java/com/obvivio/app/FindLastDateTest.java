/*
 * Checks that Reminders.findLastDate picks the date written after a last-date keyword and returns
 * it at 9 o'clock. The date may be in Marathi or English, use Devanagari or ASCII digits, take
 * various separators, or give a two-digit year or a month name. Without such a valid date, or for
 * null, it returns null.
 */
package com.obvivio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;

import org.junit.Test;

public class FindLastDateTest {

    private static void assertDate(int year, int month, int day, String text) {
        Calendar c = Reminders.findLastDate(text);
        assertEquals(text, year, c.get(Calendar.YEAR));
        // Months are given 1-based here and Calendar counts from zero, so March is checked as 2.
        assertEquals(text, month - 1, c.get(Calendar.MONTH));
        assertEquals(text, day, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(text, 9, c.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void findsTheDateNearAKeyword() {
        assertDate(2027, 3, 15, "अर्ज करण्याची शेवटची तारीख : 15/03/2027");
        assertDate(2027, 3, 15, "अंतिम दिनांक १५-०३-२०२७ आहे");
        assertDate(2027, 3, 15, "शेवटची तारीख 15.03.27");
        assertDate(2027, 4, 5, "Last Date: 5th April, 2027");
        assertDate(2027, 4, 5, "closing date 5 Apr 2027");
        // The date before the keyword is passed over in favour of the one after it.
        assertDate(2027, 2, 20, "Posted 01/01/2027. Last date to apply 20/02/2027");
    }

    @Test
    public void givesNullWithoutAValidDateNearAKeyword() {
        // 120 filler characters put the date too far from the keyword to count.
        assertNull(Reminders.findLastDate("last date " + "x".repeat(120) + " 15/03/2027"));
        assertNull(Reminders.findLastDate("last date 15/13/2027"));
        assertNull(Reminders.findLastDate("last date 15/03/1999"));
        assertNull(Reminders.findLastDate("Exam on 15/03/2027"));
        assertNull(Reminders.findLastDate(null));
    }
}
