/*
 * Checks logging in from the account screen for an issue the subscription covers. While the user
 * is logged out, only the single-issue purchase and login choices show. A wrong password keeps the
 * login screen open with an error. The right one hides the form, saves the user and the
 * subscription's date range, and finishes the screen. Passing the results back through the account
 * screen to the details screen starts the download.
 */
package com.valredor.nr.activities;

import static com.valredor.nr.activities.UserSteps.text;
import static org.junit.Assert.*;

import android.view.View;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.biz.Issue;
import com.valredor.nr.biz.IssueList;
import com.valredor.nr.util.Preferences;
import com.valredor.nr.util.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NRDAccountLoginTest {

    @Test
    public void loggingInForAnIssueInTheSubscriptionDownloadsIt() {
        ShelvesActivity shelf = TestSupport.launch().get();
        Issue newest = IssueList.getInstance().filteredIssuesList.get(0);
        IssueDetailsActivity details = UserSteps.openIssue(shelf, 0);
        details.findViewById(R.id.btnReadPrimary).performClick();
        AccountNotLoggedInActivity account = UserSteps.next(details, AccountNotLoggedInActivity.class);
        assertTrue(text(account, R.id.tvTitle).startsWith("To access this issue, you must have an active NR / Digital subscription"));
        // For this issue the print login and restore buttons are gone, and only the single-issue
        // purchase stays visible next to the login.
        assertEquals(View.VISIBLE, account.findViewById(R.id.btnPurchaseSingleIssue).getVisibility());
        assertEquals(View.GONE, account.findViewById(R.id.btnPrintLogin).getVisibility());
        assertEquals(View.GONE, account.findViewById(R.id.btnRestoreIssues).getVisibility());

        account.findViewById(R.id.btnNRDLogin).performClick();
        NRDAccountLoginActivity login = UserSteps.next(account, NRDAccountLoginActivity.class);
        UserSteps.logIn(login, "mlopez", "wrong");
        // The login answer arrives asynchronously, so the test polls until the result label has
        // any text.
        TestSupport.waitUntil("the answer", () -> !text(login, R.id.loginResultLabel).isEmpty());
        assertEquals("Invalid user name or password.", text(login, R.id.loginResultLabel));
        // After a failed login the password field stays visible, so the user can try again on the
        // same screen.
        assertEquals(View.VISIBLE, login.findViewById(R.id.txtPassword).getVisibility());
        assertFalse(Preferences.getInstance().userIsLoggedIn());
        assertFalse(login.isFinishing());

        UserSteps.logIn(login, "mlopez", "longhaul27");
        TestSupport.waitUntil("the login", login::isFinishing);
        assertTrue(text(login, R.id.loginResultLabel).startsWith("Welcome"));
        // A successful login hides the username field and puts a welcome message in the result
        // label.
        assertEquals(View.GONE, login.findViewById(R.id.txtUsername).getVisibility());
        assertEquals("mlopez", Preferences.getInstance().getLoggedInUser());
        // the first issue is moved back a week
        assertEquals("2024-12-25", Utilities.getInstance().yyyyDashMMDashdd.format(Preferences.getInstance().getUserEarliestDateLatest()));
        assertEquals("2027-12-31", Utilities.getInstance().yyyyDashMMDashdd.format(Preferences.getInstance().getUserExpirationDateLatest()));

        // The login screen's result makes the account screen finish. The account screen's result
        // then reaches the details screen, which starts the download.
        UserSteps.returnResult(login, account);
        assertTrue(account.isFinishing());
        UserSteps.returnResult(account, details);
        TestSupport.waitUntil("the download", () -> newest.isDownloaded);
    }
}
