package com.valredor.nr.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.util.NRConstants;
import com.valredor.nr.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountSignupLoginTest {

    @Test
    public void comingBackFromSignupLogsInWithTheNewAccount() {
        ShelvesActivity shelf = TestSupport.launch().get();
        shadowOf(shelf).clickMenuItem(R.id.menu_item_account);
        AccountNotLoggedInActivity account = UserSteps.next(shelf, AccountNotLoggedInActivity.class);
        for (int id : new int[] {R.id.btnNRDLogin, R.id.btnNRDSubsribe}) {
            assertEquals(View.VISIBLE, account.findViewById(id).getVisibility());
        }
        for (int id : new int[] {R.id.tvTitle, R.id.btnPurchaseSingleIssue, R.id.btnRestoreIssues, R.id.btnPrintLogin}) {
            assertEquals(View.GONE, account.findViewById(id).getVisibility());
        }

        account.findViewById(R.id.btnNRDSubsribe).performClick();
        Intent signup = shadowOf(account).getNextStartedActivityForResult().intent;
        assertEquals(NRDAccountStep1Activity.class.getName(), signup.getComponent().getClassName());
        shadowOf(account).receiveResult(signup, Activity.RESULT_OK, new Intent()
                .putExtra(NRConstants.EXTRA_NRD_SIGNUP_USERNAME, "jsmith").putExtra(NRConstants.EXTRA_NRD_SIGNUP_PASSWORD, "reader2025"));
        NRDAccountLoginActivity login = UserSteps.next(account, NRDAccountLoginActivity.class);
        TestSupport.waitUntil("the login", login::isFinishing);
        assertEquals("jsmith", Preferences.getInstance().getLoggedInUser());
    }
}
