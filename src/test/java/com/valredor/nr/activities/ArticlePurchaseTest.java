/*
 * Checks buying a single archive article. A keyword search opens the first result's details, and a
 * first purchase attempt is answered with a cancel that stores nothing. After the product is
 * marked paid, a second click on the same button stores the product as owned, downloads the
 * article, and leads to details showing Read.
 */
package com.valredor.nr.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.biz.IssueList;
import com.valredor.nr.inappbilling.BillingService;
import com.valredor.nr.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ArticlePurchaseTest {

    @Test
    public void anArchiveArticleIsBoughtFromTheStoreAndDownloaded() {
        ShelvesActivity shelf = TestSupport.launch().get();
        IssueDetailsActivity details = UserSteps.openResult(UserSteps.searchArchive(shelf, "impeachment"), 0);
        // The product ID is the single_article prefix plus the article ID 9812195, the same ID
        // looked up later in the issue list.
        assertEquals("single_article_9812195", details.issue.getProductID());

        details.findViewById(R.id.btnReadPrimary).performClick();
        // The test waits for the store's dialog rather than reading it straight after the click.
        TestSupport.waitUntil("the store's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Purchase canceled.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(Preferences.getInstance().productIDExistsAndIsTrue("single_article_9812195"));

        // Marking the single_article prefix paid lets the next attempt succeed. The server then
        // holds exactly one purchase, and it is flagged isArticle=1.
        BillingService.markPaid("single_article");
        details.findViewById(R.id.btnReadPrimary).performClick();
        TestSupport.waitUntil("the download", () -> IssueList.getInstance().getEbscoIssueByArticleID("9812195") != null);
        assertTrue(Preferences.getInstance().productIDExistsAndIsTrue("single_article_9812195"));
        assertEquals(1, StandInServer.purchases().size());
        assertTrue(StandInServer.purchases().get(0).contains("isArticle=1"));
        IssueDetailsActivity reloaded = UserSteps.next(details, IssueDetailsActivity.class);
        assertEquals("Read", ((TextView) reloaded.findViewById(R.id.btnReadPrimary)).getText().toString());
    }
}
