package com.valredor.nr.activities;

import static com.valredor.nr.activities.UserSteps.click;
import static com.valredor.nr.activities.UserSteps.next;
import static com.valredor.nr.activities.UserSteps.ok;
import static com.valredor.nr.activities.UserSteps.text;
import static com.valredor.nr.activities.UserSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.util.Preferences;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {

    @Test
    public void printSubscriberSignsUpPaysAndIsLoggedIn() {
        StandInServer.start();
        AccountNotLoggedInActivity account = Robolectric.buildActivity(AccountNotLoggedInActivity.class).setup().get();
        account.findViewById(R.id.btnNRDSubsribe).performClick();
        Activity step1 = next(account, NRDAccountStep1Activity.class);
        type(step1, R.id.txtUsername, "newreader");
        type(step1, R.id.txtEmail, "new@reader.example");
        type(step1, R.id.txtPassword, "pw1");
        type(step1, R.id.txtPasswordConfirm, "pw1");
        // Step 1.5 is started only after this success alert's OK is pressed.
        AlertDialog created = click(step1, R.id.btnStep1Confirm, "Success", "Account created.");
        ok(created);
        Activity step15 = next(step1, NRDAccountStep1Point5Activity.class);
        // Only the start is checked, because the label goes on past the price.
        assertTrue(text(step15, R.id.lblStepOnePointFivePriceLabel).startsWith("A yearly subscription is $59.00. "));

        step15.findViewById(R.id.btnStepOnePointFiveSubscriber).performClick();
        Activity step2 = next(step15, NRDAccountStep2Activity.class);
        type(step2, R.id.txtPrintSubscriberNumber, "100234");
        type(step2, R.id.txtZipCode, "10016");
        // Validating number 100234 with zip 10016 lowers the yearly price from $59.00 to $14.75.
        ok(click(step2, R.id.btnStep2ValidateSubscriberNumber, "Success",
                "Subscription validated, your subscription is now $14.75. Please enter your payment information."));
        Activity step3 = next(step2, NRDAccountStep3Activity.class);
        // Name, address, city and zip come from the subscriber record, and the button shows the
        // lowered price.
        assertEquals("Jane Smith|215 Lexington Ave|New York|10016|Subscribe for $14.75", text(step3, R.id.txtBillingName) + "|"
                + text(step3, R.id.txtBillingAddress1) + "|" + text(step3, R.id.txtBillingCity) + "|"
                + text(step3, R.id.txtBillingZip) + "|" + text(step3, R.id.btnStep3Complete));
        type(step3, R.id.txtBillingCardNumber, "4111111111111111");
        type(step3, R.id.txtBillingCVV, "123");
        step3.findViewById(R.id.btnStep3ExpirationDate).performClick();
        // The slider's child at index 3 is used as the year-up control.
        ViewGroup slider = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dateSliderContainer);
        slider.getChildAt(3).performClick(); // year +
        slider.getRootView().findViewById(R.id.dateSliderOkButton).performClick();
        // Calendar months count from 0, so month 0 is expected as "1", followed by the year one
        // ahead of today.
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        assertEquals((nextYear.get(Calendar.MONTH) + 1) + " / " + nextYear.get(Calendar.YEAR), text(step3, R.id.btnStep3ExpirationDate));

        StandInServer.stop(); // no answer: an earlier step's answer is no success
        click(step3, R.id.btnStep3Complete, "Error", "The NR / Digital server could not be reached. Please try again.");
        StandInServer.start();
        // The server is back but not yet accepting payments, so the card is declined.
        click(step3, R.id.btnStep3Complete, "Error", "Payment declined: the card was not authorised.");
        StandInServer.acceptPayments(true);
        // A null message skips the exact check; the start is checked below because the text goes
        // on.
        AlertDialog paid = click(step3, R.id.btnStep3Complete, "Success", null);
        assertTrue(shadowOf(paid).getMessage().toString().startsWith("Payment of $14.75 accepted."));
        ok(paid);

        // the name and password go back through the steps to the account screen, which logs in with them
        Activity[] chain = {step3, step2, step15, step1, account};
        // The array lists each screen before the one that started it, so every step passes its
        // result one screen back, with the name and password ending at the account screen.
        for (int i = 1; i < chain.length; i++) {
            assertTrue(chain[i - 1].isFinishing());
            shadowOf(chain[i]).receiveResult(chain[i - 1].getIntent(), shadowOf(chain[i - 1]).getResultCode(),
                    shadowOf(chain[i - 1]).getResultIntent());
        }
        // The account screen reacts to the returned result by starting the login screen.
        Activity login = next(account, NRDAccountLoginActivity.class);
        // Login finishing means it has stored the user shown below.
        TestSupport.waitUntil("the login", login::isFinishing);
        assertEquals("newreader", Preferences.getInstance().getLoggedInUser());
        assertTrue(text(login, R.id.loginResultLabel).startsWith("Welcome, newreader."));
    }

}
