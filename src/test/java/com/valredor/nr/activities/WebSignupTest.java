package com.valredor.nr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valredor.nr.R;
import com.valredor.nr.util.DataHelper;
import com.valredor.nr.util.NRConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WebSignupTest {

    @Test
    public void signupPageShowsItsErrorsAndReturnsTheNewUserName() {
        StandInServer.start();
        String pages = "http://media.magazine.example/nrd/mobilesubscribe/pages/main/";
        Activity signup = Robolectric.buildActivity(NRDSignupWebviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NRDSignupWebviewActivity.class)).setup().get();
        WebView web = (WebView) signup.findViewById(R.id.webviewSignup);
        assertEquals(pages, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // the page's script sends an incomplete form to jserrors.asp
        assertTrue(client.shouldOverrideUrlLoading(web, pages + "jserrors.asp?UserName=&Password=pw&Email=new"));
        String errors = NRConstants.DATA_PATH + "subscriptionPage.html";
        assertEquals("file://" + errors, shadowOf(web).getLastLoadedUrl());
        String page = DataHelper.getStringFromLocalFile(errors);
        assertTrue(page, page.contains("<h1>Please correct the following</h1><ul><li>UserName is required.</li>"
                + "<li>Email is not a valid address.</li></ul>"));

        assertFalse(client.shouldOverrideUrlLoading(web, pages + "newsubs.asp?Source=app&UserName=new+reader&Password=pw&Email=new%40reader.example"));
        assertTrue(client.shouldOverrideUrlLoading(web, pages + "thankyou.asp?Source=app&UserName=new+reader&Step=done"));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Signup Successful. You can now log in to Example Magazine Digital.", shadowOf(done).getMessage().toString());
        UserSteps.ok(done);
        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
        assertEquals("new reader", shadowOf(signup).getResultIntent().getStringExtra("nr.extra.nrdsignupusername"));
    }
}
