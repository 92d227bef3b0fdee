/*
 * Checks the print-subscriber login, which succeeds only when the salt the server hashes with
 * matches the app's. A mismatch leaves the user logged out with the screen open. A match finishes
 * the screen, marks the user as a print subscriber, and stores the service's date range. For a
 * subscriber the service gives no dates, the stored range falls back to wide default dates.
 */
package com.valredor.nr.activities;

import static com.valredor.nr.activities.UserSteps.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.util.Preferences;
import com.valredor.nr.util.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PrintLoginTest {

    @Test
    public void aPrintSubscriberLogsInOnlyWhenTheHashMatches() {
        ShelvesActivity shelf = TestSupport.launch().get();
        // The login screen is built directly, not reached through the account screens, and the
        // shelf is launched first so the app is set up.
        PrintLoginActivity print = Robolectric.buildActivity(PrintLoginActivity.class).setup().get();
        ((TextView) print.findViewById(R.id.txtSubscriberNumber)).setText("100234");
        // Giving the server a different salt from the app's makes the hashes disagree, so the
        // login must be refused.
        StandInServer.printSalt = "another secret";
        print.findViewById(R.id.btnPrintLogin).performClick();
        // The test waits for any text in the result label, because a refusal does not finish the
        // screen.
        TestSupport.waitUntil("the answer", () -> !text(print, R.id.loginResultLabel).isEmpty());
        assertFalse(Preferences.getInstance().userIsLoggedIn());
        assertFalse(print.isFinishing());

        // With this salt the server's hash matches the app's, so the second press logs in.
        StandInServer.printSalt = "SALT_PLACEHOLDER";
        print.findViewById(R.id.btnPrintLogin).performClick();
        TestSupport.waitUntil("the login", print::isFinishing);
        assertTrue(Preferences.getInstance().getUserIsPrintSubscriber());
        assertEquals("2024-09-01 2027-08-31", range());
        shadowOf(shelf).clickMenuItem(R.id.menu_item_account);
        AccountLoggedInActivity account = UserSteps.next(shelf, AccountLoggedInActivity.class);
        assertEquals("Print subscriber account: 100234", text(account, R.id.tvTitle));

        // a subscriber the service gives no dates gets the code's defaults
        account.findViewById(R.id.btnNRDLogout).performClick();
        PrintLoginActivity noDates = Robolectric.buildActivity(PrintLoginActivity.class).setup().get();
        ((TextView) noDates.findViewById(R.id.txtSubscriberNumber)).setText("100999");
        noDates.findViewById(R.id.btnPrintLogin).performClick();
        TestSupport.waitUntil("the login", noDates::isFinishing);
        assertEquals("100999", Preferences.getInstance().getLoggedInUser());
        // With no dates from the service, the stored range is the span between these two defaults.
        assertEquals("1910-01-01 2299-01-01", range());
    }

    /**
     * Formats the stored earliest and expiry dates as one string, with a space between them.
     */
    private static String range() {
        Preferences p = Preferences.getInstance();
        return Utilities.getInstance().yyyyDashMMDashdd.format(p.getUserEarliestDateLatest()) + " "
                + Utilities.getInstance().yyyyDashMMDashdd.format(p.getUserExpirationDateLatest());
    }
}
