/*
 * Checks the product ids that Issue.getProductID gives: an issue is named by its date, and an
 * article by its articleInfoID.
 */
package com.valredor.nr.biz;

import static org.junit.Assert.*;

import com.valredor.nr.util.Utilities;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IssuePurchaseRulesTest {

    private static Issue issue(String date, String articleInfoID) {
        Issue issue = new Issue();
        issue.issueDate = Utilities.parseDate("yyyy-MM-dd", date);
        issue.isEbsco = articleInfoID != null;
        issue.articleInfoID = articleInfoID;
        return issue;
    }

    @Test
    public void productIdsNameTheIssueDateInGmtOrTheArticle() {
        TimeZone zone = TimeZone.getDefault();
        // New York lies behind GMT, so the id could easily fall on a neighbouring day; it must
        // still read 2026_12_08.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            assertEquals("issue_purchase_2026_12_08", issue("2026-12-08", null).getProductID());
            assertEquals("single_article_9812195", issue("1998-12-19", "9812195").getProductID());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
