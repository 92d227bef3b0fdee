package com.valredor.nr.activities;

import static com.valredor.nr.activities.UserSteps.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.util.NRConstants;
import com.valredor.nr.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountLoggedInTest {

    private static final String OUTSIDE = "You have an active subscription, however this issue falls outside your active subscription period.";

    @Test
    public void theAccountScreenShowsTheSubscriptionAndLogsOut() {
        ShelvesActivity shelf = TestSupport.launch().get();
        shadowOf(shelf).clickMenuItem(R.id.menu_item_account);
        AccountNotLoggedInActivity account = UserSteps.next(shelf, AccountNotLoggedInActivity.class);
        account.findViewById(R.id.btnNRDLogin).performClick();
        NRDAccountLoginActivity login = UserSteps.next(account, NRDAccountLoginActivity.class);
        UserSteps.logIn(login, "jsmith", "reader2025");
        TestSupport.waitUntil("the login", login::isFinishing);
        UserSteps.returnResult(login, account);
        AccountLoggedInActivity loggedIn = UserSteps.next(account, AccountLoggedInActivity.class);
        assertEquals("NR / Digital Account: jsmith", text(loggedIn, R.id.tvTitle));
        assertEquals("Subscribed: May 25, 2025", text(loggedIn, R.id.tvLoggedInStartDate));
        assertEquals("Expires: Jun 30, 2026", text(loggedIn, R.id.tvLoggedInEndDate));
        assertEquals(View.GONE, loggedIn.findViewById(R.id.btnPurchaseSingleIssue).getVisibility());

        // the newest issue (2026-12-08) is after the expiry
        IssueDetailsActivity details = UserSteps.openIssue(shelf, 0);
        details.findViewById(R.id.btnReadPrimary).performClick();
        AccountLoggedInActivity after = UserSteps.next(details, AccountLoggedInActivity.class);
        assertEquals(OUTSIDE + " If you have since renewed your subscription, please re-validate your subscription by logging out and back in.",
                text(after, R.id.tvMessage));
        assertEquals(View.VISIBLE, after.findViewById(R.id.btnPurchaseSingleIssue).getVisibility());
        AccountLoggedInActivity before = Robolectric.buildActivity(AccountLoggedInActivity.class,
                new Intent().putExtra(NRConstants.EXTRA_DATE_STRING, "2025-01-20")).setup().get();
        assertEquals(OUTSIDE, text(before, R.id.tvMessage));

        after.findViewById(R.id.btnNRDLogout).performClick();
        assertFalse(Preferences.getInstance().userIsLoggedIn());
        assertTrue(after.isFinishing());
        assertEquals(AccountNotLoggedInActivity.class.getName(),
                shadowOf(after).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
