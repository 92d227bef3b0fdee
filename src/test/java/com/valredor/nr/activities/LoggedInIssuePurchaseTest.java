/*
 * Checks a user who is logged in buying the newest issue, which falls after the subscription's
 * expiry. After login, the details button leads to the logged-in account screen. A first purchase
 * attempt without a paid mark is canceled. Once the product is marked paid, a second attempt must
 * finish the screen, store the flag and log exactly one purchase. Returning the result then
 * downloads the issue.
 */
package com.valredor.nr.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.biz.Issue;
import com.valredor.nr.biz.IssueList;
import com.valredor.nr.inappbilling.BillingService;
import com.valredor.nr.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoggedInIssuePurchaseTest {

    @Test
    public void aSubscriberBuysAnIssueOutsideTheSubscription() {
        ShelvesActivity shelf = TestSupport.launch().get();
        Issue newest = IssueList.getInstance().filteredIssuesList.get(0);
        IssueDetailsActivity details = UserSteps.openIssue(shelf, 0);
        details.findViewById(R.id.btnReadPrimary).performClick();
        AccountNotLoggedInActivity account = UserSteps.next(details, AccountNotLoggedInActivity.class);
        account.findViewById(R.id.btnNRDLogin).performClick();
        NRDAccountLoginActivity login = UserSteps.next(account, NRDAccountLoginActivity.class);
        UserSteps.logIn(login, "jsmith", "reader2025");
        // The login screen finishes once the login succeeds, so its finishing is what the test
        // waits for.
        TestSupport.waitUntil("the login", login::isFinishing);

        // the newest issue (2026-12-08) is after jsmith's expiry
        details.findViewById(R.id.btnReadPrimary).performClick();
        // Because the user is logged in but not covered for this issue, pressing the button now
        // opens AccountLoggedInActivity rather than the screen for users who are not logged in.
        AccountLoggedInActivity loggedIn = UserSteps.next(details, AccountLoggedInActivity.class);
        loggedIn.findViewById(R.id.btnPurchaseSingleIssue).performClick();
        TestSupport.waitUntil("the store's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Purchase canceled.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        BillingService.markPaid("issue_purchase_2026_12_08");
        loggedIn.findViewById(R.id.btnPurchaseSingleIssue).performClick();
        // The wait also ends if the "Error saving your purchase." alert appears, so a failed save
        // stops the wait early. The assertion that follows then fails with a clear result instead
        // of a timeout.
        TestSupport.waitUntil("the purchase log", () -> loggedIn.isFinishing()
                || "Error saving your purchase.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertTrue(loggedIn.isFinishing());
        assertTrue(Preferences.getInstance().productIDExistsAndIsTrue("issue_purchase_2026_12_08"));
        assertEquals(1, StandInServer.purchases().size());
        // Handing the result back to the details screen starts the download, and the wait uses the
        // issue object captured at the start.
        UserSteps.returnResult(loggedIn, details);
        TestSupport.waitUntil("the download", () -> newest.isDownloaded);
    }
}
