/*
 * Checks that a single-issue purchase the store reports as unpaid is dropped. The user gets the
 * "Purchase canceled." alert, no purchase flag is saved, nothing is logged with StandInServer, and
 * the account screen stays open. With no active network, pressing the same button then gives the
 * connectivity alert instead of reaching the store.
 */
package com.valredor.nr.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class IssuePurchaseCanceledTest {

    @Test
    public void anUnpaidPurchaseIsCanceled() {
        ShelvesActivity shelf = TestSupport.launch().get();
        IssueDetailsActivity details = UserSteps.openIssue(shelf, 0);
        details.findViewById(R.id.btnReadPrimary).performClick();
        AccountNotLoggedInActivity account = UserSteps.next(details, AccountNotLoggedInActivity.class);
        account.findViewById(R.id.btnPurchaseSingleIssue).performClick();
        // BillingService.markPaid is not called here, so the store's answer for this product is a
        // cancel. The test waits for the alert that answer raises.
        TestSupport.waitUntil("the store's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Purchase canceled.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(Preferences.getInstance().productIDExistsAndIsTrue("issue_purchase_2026_12_08"));
        // A canceled purchase must not be sent to the server's purchase log, so its list stays
        // empty.
        assertTrue(StandInServer.purchases().isEmpty());
        assertFalse(account.isFinishing());

        // Setting the active network info to null makes the app see no connectivity. The second
        // press is then answered at once by the connectivity alert, which is why no wait comes
        // before the assertion.
        shadowOf((ConnectivityManager) shelf.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        account.findViewById(R.id.btnPurchaseSingleIssue).performClick();
        assertEquals("Network connectivity is required to download issues.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
