/*
 * Checks Issue.getIsPurchasedOrValidThroughSub against the shared Preferences. While no one is
 * logged in, a product id marked as bought opens only its own issue. Once a user is logged in, the
 * user's subscription range decides, inclusive at both ends, and the issue's own store purchase
 * flag still opens it.
 */
package com.valredor.nr.biz;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valredor.nr.util.Preferences;
import com.valredor.nr.util.Utilities;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IssueEntitlementTest {

    @Test
    public void anIssueIsOpenWhenBoughtOrInsideTheLoggedInSubscriptionAndNotOtherwise() {
        Preferences preferences = Preferences.getInstance();
        Issue issue = issueOf("2026-07-20");
        assertFalse(issue.getIsPurchasedOrValidThroughSub());
        preferences.setProductIDAsPurchased(issue.getProductID());
        assertTrue(issue.getIsPurchasedOrValidThroughSub());
        // Bought status goes by product id, so the next day's issue stays closed.
        assertFalse(issueOf("2026-07-21").getIsPurchasedOrValidThroughSub());

        preferences.setUserAsLoggedIn("jsmith");
        preferences.setUserAsLoggedInEarliestDate(day("2025-06-01"), day("2026-06-30"));
        // Both the first and the last day of the range count; the days just outside them do not.
        assertTrue(issueOf("2025-06-01").getIsPurchasedOrValidThroughSub());
        assertTrue(issueOf("2026-06-30").getIsPurchasedOrValidThroughSub());
        assertFalse(issueOf("2025-05-31").getIsPurchasedOrValidThroughSub());
        assertFalse(issueOf("2026-07-01").getIsPurchasedOrValidThroughSub());
        assertFalse(issue.getIsPurchasedOrValidThroughSub()); // logged in, the bought flag no longer counts
        Issue bought = issueOf("2026-07-01");
        bought.isPurchasedThroughiTunes = true;
        assertTrue(bought.getIsPurchasedOrValidThroughSub());
    }

    private static Issue issueOf(String date) {
        Issue issue = new Issue();
        issue.dateString = date;
        issue.issueDate = day(date);
        return issue;
    }

    private static Date day(String date) {
        return Utilities.parseDate("yyyy-MM-dd", date);
    }
}
