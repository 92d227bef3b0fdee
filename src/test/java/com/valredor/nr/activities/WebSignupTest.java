/*
 * Checks the web sign-up screen: the page it first loads, its JavaScript bridge, and how its
 * WebViewClient handles each URL. A default ProxySelector that throws on the main looper makes any
 * main-thread connection fail, as it would on a device. The bridge's popupLogin is called from its
 * own thread, and a progress dialog must show until an error-page URL is handled and loaded. An
 * incomplete form must come back as an error page loaded as data, newsubs pages must load
 * normally, and the thank-you page must give a success alert and return the new user name.
 */
package com.valredor.nr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.util.NRConstants;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WebSignupTest {

    @Test
    public void signupPageShowsItsErrorsAndReturnsTheNewUserName() throws Exception {
        StandInServer.start();
        ProxySelector jvm = ProxySelector.getDefault();
        // Java's URL connections ask the default ProxySelector for a proxy before connecting, so a
        // throw here catches network use on the main looper.
        ProxySelector.setDefault(new ProxySelector() { // as on a device: no network on the main thread
            public List<Proxy> select(URI uri) {
                if (Looper.myLooper() == Looper.getMainLooper()) throw new NetworkOnMainThreadException();
                // Off the main looper, selection is left to the JVM's own selector.
                return jvm.select(uri);
            }
            public void connectFailed(URI uri, SocketAddress address, IOException e) {}
        });
        String pages = "https://media.magazine.example/nrd/mobilesubscribe/pages/main/";
        Activity signup = Robolectric.buildActivity(NRDSignupWebviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NRDSignupWebviewActivity.class)).setup().get();
        WebView web = (WebView) signup.findViewById(R.id.webviewSignup);
        // The screen must open on the sign-up start page.
        assertEquals(pages, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();

        // the page's script calls the bridge (on the bridge's thread), then goes to an error page that is gone
        Thread bridge = new Thread(() -> ((NRDSignupWebviewActivity.MyJavaScriptInterface)
                shadowOf(web).getJavascriptInterface("newInterface")).popupLogin());
        bridge.start();
        // Joining makes sure the bridge call has finished before the test waits for the dialog it
        // causes.
        bridge.join();
        TestSupport.waitUntil("the progress", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // True means the client handles this URL itself instead of letting the WebView load it.
        assertTrue(client.shouldOverrideUrlLoading(web, pages + "old/jserrors.asp?UserName="));
        TestSupport.waitUntil("the page", () -> (pages + "old/jserrors.asp?UserName=").equals(shadowOf(web).getLastLoadedUrl()));
        // The progress dialog has to be closed once the page loads.
        assertFalse(progress.isShowing());

        // the page's script sends an incomplete form to jserrors.asp
        assertTrue(client.shouldOverrideUrlLoading(web, pages + "jserrors.asp?UserName=&Password=pw&Email=new"));
        // The error list is built by the app and loaded as data, not fetched as the requested
        // page.
        TestSupport.waitUntil("the errors", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        // The base URL of errors.php is set on the generated page.
        assertEquals(pages + "errors.php", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // Passing the page as the message shows its whole text if the check fails.
        assertTrue(page, page.contains("<h1>Please correct the following</h1><ul><li>UserName is required.</li>"
                + "<li>Email is not a valid address.</li></ul>"));

        // False lets the WebView load the newsubs page itself, whatever order the parameters come
        // in.
        assertFalse(client.shouldOverrideUrlLoading(web, pages + "newsubs.asp?Source=app&UserName=new+reader&Password=pw&Email=new%40reader.example"));
        assertFalse(client.shouldOverrideUrlLoading(web, pages + "newsubs.asp?Source=app&Email=new%40reader.example&UserName=new+reader"));
        // The thank-you URL is handled by the app, which shows the success alert checked below.
        assertTrue(client.shouldOverrideUrlLoading(web, pages + "thankyou.asp?Source=app&UserName=new+reader&Step=done"));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Signup Successful. You can now log in to Example Magazine Digital.", shadowOf(done).getMessage().toString());
        UserSteps.ok(done);
        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
        // The "+" in the query is read as a space, so "new+reader" comes back as "new reader".
        assertEquals("new reader", shadowOf(signup).getResultIntent().getStringExtra(NRConstants.EXTRA_NRD_SIGNUP_USERNAME));
    }
}
