/*
 * Drives each sign-up screen on its own to check where it refuses to go on. Each type and click
 * pair fills fields and waits for an error alert with the expected title and message. A null
 * next-started activity shows that the step did not advance. The second test reaches step 3
 * through step 1.5 and checks that every billing field and the expiry date are required. It then
 * removes the network after the screen opened and checks the offline alert, that no progress
 * dialog is left showing, and that the form is kept.
 */
package com.valredor.nr.activities;

import static com.valredor.nr.activities.UserSteps.click;
import static com.valredor.nr.activities.UserSteps.next;
import static com.valredor.nr.activities.UserSteps.text;
import static com.valredor.nr.activities.UserSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.valredor.nr.R;
import com.valredor.nr.util.NRConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SignupChecksTest {

    @Test
    public void steps1And2StopAtMissingOrMismatchedEntriesAndAtTheServicesRefusal() {
        StandInServer.start();
        Activity step1 = Robolectric.buildActivity(NRDAccountStep1Activity.class).setup().get();
        type(step1, R.id.txtUsername, "jsmith");
        type(step1, R.id.txtEmail, "j@smith.example");
        type(step1, R.id.txtPassword, "pw1");
        // With the confirmation still empty, the missing-field check answers before the passwords
        // are compared.
        click(step1, R.id.btnStep1Confirm, "Error", "Please enter all fields.");
        type(step1, R.id.txtPasswordConfirm, "pw2");
        click(step1, R.id.btnStep1Confirm, "Error", "Passwords do not match.");
        type(step1, R.id.txtPasswordConfirm, "pw1");
        click(step1, R.id.btnStep1Confirm, "Error", "The user name jsmith is already taken.");
        // Null after all three refusals means step 1 never started the next screen.
        assertNull(shadowOf(step1).getNextStartedActivityForResult());

        // Step 2 is built with the name and password extras it expects from the step before it.
        Activity step2 = Robolectric.buildActivity(NRDAccountStep2Activity.class, new Intent()
                .putExtra(NRConstants.EXTRA_NRD_SIGNUP_USERNAME, "jsmith").putExtra(NRConstants.EXTRA_NRD_SIGNUP_PASSWORD, "pw1")).setup().get();
        type(step2, R.id.txtPrintSubscriberNumber, "100234");
        click(step2, R.id.btnStep2ValidateSubscriberNumber, "Error", "Please enter all fields.");
        type(step2, R.id.txtZipCode, "60614");
        // With both fields filled the check goes to the service, and a postal code that does not
        // match the number is refused.
        click(step2, R.id.btnStep2ValidateSubscriberNumber, "Error", "The subscriber number and postal code do not match our records.");
        assertNull(shadowOf(step2).getNextStartedActivityForResult());
    }

    @Test
    public void step3WantsEveryFieldADateAndTheNetworkBeforeItSends() {
        StandInServer.start();
        // The price extra of 59 is what step 3 formats as "$59.00" on its complete button.
        Activity step15 = Robolectric.buildActivity(NRDAccountStep1Point5Activity.class, new Intent()
                .putExtra(NRConstants.EXTRA_NRD_SIGNUP_USERNAME, "jsmith").putExtra(NRConstants.EXTRA_NRD_SIGNUP_PASSWORD, "pw1")
                .putExtra(NRConstants.EXTRA_NRD_SIGNUP_PRICE, 59f)).setup().get();
        // Choosing not-a-subscriber skips step 2, so step 3 opens at the full price.
        step15.findViewById(R.id.btnStepOnePointFiveNotSubscriber).performClick();
        Activity step3 = next(step15, NRDAccountStep3Activity.class);
        assertEquals("Subscribe for $59.00", text(step3, R.id.btnStep3Complete));
        int[] fields = {R.id.txtBillingName, R.id.txtBillingCardNumber, R.id.txtBillingCVV, R.id.txtBillingAddress1,
                R.id.txtBillingCity, R.id.txtBillingZip, R.id.txtBillingState, R.id.txtBillingCountry};
        for (int field : fields) {
            type(step3, field, "1");
        }
        click(step3, R.id.btnStep3Complete, "Error", "Please enter all fields."); // no date yet
        step3.findViewById(R.id.btnStep3ExpirationDate).performClick();
        // Accepting the date slider unchanged sets an expiry date, which leaves only the text
        // fields to test.
        ShadowDialog.getLatestDialog().findViewById(R.id.dateSliderOkButton).performClick();
        // Emptying one field at a time, then refilling it, shows that each field on its own blocks
        // sending, not just all of them together.
        for (int field : fields) {
            type(step3, field, "");
            click(step3, R.id.btnStep3Complete, "Error", "Please enter all fields.");
            type(step3, field, "1");
        }

        // the network lost after the screen opened: the alert, no progress left up, the form kept
        shadowOf((ConnectivityManager) step3.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The network is dropped only after the screen opened, so the check has to happen when
        // Complete is pressed.
        AlertDialog offline = click(step3, R.id.btnStep3Complete, "Error",
                "Network connectivity is required to create your NR / Digital account.");
        // Running the queued main-thread work first lets a late progress dialog or a second alert
        // appear before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        // The same object means no later alert replaced the offline one.
        assertSame(offline, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        // The card number typed earlier is still there, so the form was not cleared.
        assertEquals("1", text(step3, R.id.txtBillingCardNumber));
        assertFalse(step3.isFinishing());
    }
}
