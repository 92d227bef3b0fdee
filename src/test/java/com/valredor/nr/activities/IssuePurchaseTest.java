/*
 * Checks a paid single-issue purchase from the account screen the details page opens for a user
 * who is not logged in. The product is marked paid, so the store's answer is a purchase. The app
 * stores the product flag, logs one purchase with StandInServer, and finishes the account screen.
 * Returning that result to the details screen starts the download. Opening and reading the issue
 * then completes the analytics trail, whose events must appear in exactly the listed order.
 */
package com.valredor.nr.activities;

import static org.junit.Assert.*;

import android.os.Build;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.biz.Issue;
import com.valredor.nr.biz.IssueList;
import com.valredor.nr.inappbilling.BillingService;
import com.valredor.nr.inappbilling.Consts;
import com.valredor.nr.inappbilling.ResponseHandler;
import com.valredor.nr.util.Preferences;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class IssuePurchaseTest {

    @Test
    public void aPaidIssueIsStoredLoggedDownloadedAndEachStepReportedToAnalytics() {
        ShelvesActivity shelf = TestSupport.launch().get();
        // The issue object is taken before any navigation, so the later wait can watch its
        // isDownloaded flag directly.
        Issue newest = IssueList.getInstance().filteredIssuesList.get(0);
        IssueDetailsActivity details = UserSteps.openIssue(shelf, 0);
        details.findViewById(R.id.btnReadPrimary).performClick();
        AccountNotLoggedInActivity account = UserSteps.next(details, AccountNotLoggedInActivity.class);
        BillingService.markPaid("issue_purchase_2026_12_08");
        account.findViewById(R.id.btnPurchaseSingleIssue).performClick();
        // The account screen finishes only after the purchase has been logged, so its finishing is
        // used as the signal to go on.
        TestSupport.waitUntil("the purchase log", account::isFinishing);
        assertTrue(Preferences.getInstance().productIDExistsAndIsTrue("issue_purchase_2026_12_08"));
        assertEquals(1, StandInServer.purchases().size());
        // The logged body must start with the product ID as its first parameter. The "&" requires
        // more parameters to follow.
        assertTrue(StandInServer.purchases().get(0).startsWith("purchaseID=issue_purchase_2026_12_08&"));

        // the store's answer for another product than the screen's is ignored
        ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, "issue_purchase_2025_01_20", 0, null);
        // The condition is already true, so this step does only what waitUntil does before its
        // first check. The assertions that follow then show the answer for the other product
        // changed nothing.
        TestSupport.waitUntil("the answer", () -> true);
        assertFalse(Preferences.getInstance().productIDExistsAndIsTrue("issue_purchase_2025_01_20"));
        assertEquals(1, StandInServer.purchases().size());

        // Handing the account screen's result back to the details screen is what starts the issue
        // download that the next wait watches for.
        UserSteps.returnResult(account, details);
        TestSupport.waitUntil("the download", () -> newest.isDownloaded);
        // The issue list is parsed again from its saved file, so the check below proves the
        // purchase flag was written to disk and not only held in memory.
        IssueList.getInstance().parseIssuesFromFile();
        assertTrue(IssueList.getInstance().getIssueByDateString("2026-12-08").getIsPurchasedOrValidThroughSub());

        details.findViewById(R.id.btnReadPrimary).performClick();
        UserSteps.next(details, ArticleActivity.class);
        UserSteps.letTimePass(3000); // a page counts as read after two seconds on it
        // Only log lines on the analytics tracker's tag that begin with "Android Events|" are
        // kept. Each line ends in "|-1", and the first one carries the device's manufacturer,
        // product and model joined together.
        List<String> events = ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("Android Events|")).collect(Collectors.toList());
        assertEquals(Arrays.asList(
                "Android Events|App Launched|" + Build.MANUFACTURER + Build.PRODUCT + Build.MODEL + "|-1",
                "Android Events|Issue Purchase|2026-12-08: Looking Ahead to 2027 by Hugo Brandt|-1",
                "Android Events|Issue Download by Issue|2026-12-08|-1",
                "Android Events|Issue Download by User|Explicit Purchase|-1",
                "Android Events|Issue Open|2026-12-08|-1",
                "Android Events|Article Read|2026-12-08: Looking Ahead to 2027 by Hugo Brandt|-1"), events);
    }
}
