/*
 * Checks that a login attempted while offline is answered by the connectivity alert, and that the
 * user stays logged out.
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

@RunWith(RobolectricTestRunner.class)
public class OfflineLoginTest {

    @Test
    public void loggingInWithoutNetworkSaysTheNetworkIsRequired() {
        ShelvesActivity shelf = TestSupport.launch().get();
        // The network is removed after the shelf has launched with it. Only the later login
        // attempt sees no connectivity.
        shadowOf((ConnectivityManager) shelf.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The account menu item leads to the logged-out account screen, because nobody is logged
        // in yet.
        shadowOf(shelf).clickMenuItem(R.id.menu_item_account);
        AccountNotLoggedInActivity account = UserSteps.next(shelf, AccountNotLoggedInActivity.class);
        account.findViewById(R.id.btnNRDLogin).performClick();
        NRDAccountLoginActivity login = UserSteps.next(account, NRDAccountLoginActivity.class);
        UserSteps.logIn(login, "jsmith", "reader2025");
        TestSupport.waitUntil("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Network connectivity is required to log in to NR / Digital.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(Preferences.getInstance().userIsLoggedIn());
    }
}
