/*
 * Checks what Preferences derives from the logged-in user's subscription ranges: the latest
 * expiry, the earliest start, and whether a date falls inside any one of those ranges.
 */
package com.valredor.nr.util;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesDateRangesTest {

    private static Date day(String date) {
        return Utilities.parseDate("yyyy-MM-dd", date);
    }

    @Test
    public void theUsersRangesGiveTheLatestExpiryTheEarliestStartAndTheDatesInside() {
        Preferences prefs = Preferences.getInstance();
        // This other user's range, 2001 to 2030, covers every outside date below, so their failing
        // shows that only the logged-in user's ranges count.
        prefs.setUserAsLoggedIn("other");
        prefs.setUserAsLoggedInEarliestDate(day("2001-01-01"), day("2030-01-01"));
        prefs.setUserAsLoggedIn("reader");
        prefs.setUserAsLoggedInEarliestDate(day("2022-06-01"), day("2023-06-01"));
        // Two ranges for reader, with a gap from 2021-01-01 to 2022-06-01; the earlier range is
        // added last.
        prefs.setUserAsLoggedInEarliestDate(day("2020-01-01"), day("2021-01-01"));

        assertEquals(day("2023-06-01"), prefs.getUserExpirationDateLatest());
        assertEquals(day("2020-01-01"), prefs.getUserEarliestDateLatest());
        for (String inside : new String[] {"2020-01-01", "2020-07-01", "2021-01-01", "2022-12-01", "2023-06-01"}) {
            assertTrue(inside, prefs.dateFallsWithinRangeOfValidUserDateRanges(day(inside)));
        }
        // 2021-06-01 falls in the gap, and 2019-12-31 and 2023-06-02 lie one day past the ends.
        for (String outside : new String[] {"2019-12-31", "2021-06-01", "2023-06-02", "2025-01-01"}) {
            assertFalse(outside, prefs.dateFallsWithinRangeOfValidUserDateRanges(day(outside)));
        }
    }
}
