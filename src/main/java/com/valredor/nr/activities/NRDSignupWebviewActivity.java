/*
 * Hosts the magazine's web subscription flow in a WebView and watches the URLs it navigates to. A
 * WebViewClient intercepts three kinds of page. On an error page it fetches the error list on a
 * worker thread, merges it into a template page and shows that instead. On the new-subscriber page
 * it records the UserName query parameter. On the thank-you page it shows a success dialog and
 * returns that user name to the caller as the activity result. One progress dialog, held in a
 * field, is opened by form resubmission or by the page's JavaScript bridge and closed by the error
 * and thank-you paths.
 */
package com.valredor.nr.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.valredor.nr.NRApplication;
import com.valredor.nr.R;
import com.valredor.nr.biz.Issue;
import com.valredor.nr.util.AnalyticsLogger;
import com.valredor.nr.util.DataHelper;
import com.valredor.nr.util.NRConstants;
import com.valredor.nr.util.Utilities;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Scanner;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class NRDSignupWebviewActivity extends Activity {
	/**
	 * Template page whose LI_ITEMS_FOR_REPLACE marker receives the extracted error items; it is
	 * also the base URL when the merged page is shown.
	 */
	static final String ERRORS_PAGE = "https://media.magazine.example/nrd/mobilesubscribe/pages/main/errors.php";
	WebView webview;
	/**
	 * Merged error page, built on the worker thread and read by the UI runnable; null means
	 * building it failed.
	 */
	String nrdErrorScreen;
	/**
	 * Shared progress dialog; it is null whenever none is showing, which the open paths check so
	 * that only one is created.
	 */
	ProgressDialog progress;
	/**
	 * User name captured from the newsubs.asp URL and passed back when the success dialog is
	 * confirmed; it stays null if that page was never reached.
	 */
	String userNameString;
	Issue issue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.websignup);

		Utilities.DeleteCache(NRApplication.getAppContext());
		webview = (WebView) findViewById(R.id.webviewSignup);

		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// JavaScript must be on for pages to call the bridge, which they see as the global object
		// newInterface.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.addJavascriptInterface(new MyJavaScriptInterface(), "newInterface");
		webview.getSettings().setSavePassword(false);
		webview.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				if(url.contains("thankyou.php")){
				}
				Log.d("WEBVIEW","onPageFinished: "+url); 
			}
			public void onReceivedError(WebView view, int errorCode, String description, String
					failingUrl) {
				Toast.makeText(NRDSignupWebviewActivity.this, "Oh no! " + description,
						Toast.LENGTH_SHORT).show();
			}
			public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg){
				Log.d("WEBVIEW","Too many redirects!");
			}
			public void onFormResubmission(WebView view, Message dontResend, Message resend) {
				Log.d("WEBVIEW","onFormResubmission ");

				// A dialog opens only if none is open; the local variable shadows the field until
				// it is stored below.
				if(progress==null){
					ProgressDialog progress = new ProgressDialog(NRDSignupWebviewActivity.this);
					progress.setIndeterminate(true);
					progress.setCancelable(false);
					progress.setTitle(R.string.app_name);
					progress.setMessage("Subscribing.");
					progress.show();
					NRDSignupWebviewActivity.this.progress = progress;
				}		
				// Tells the WebView to send the form again rather than drop it.
				resend.sendToTarget();
			}
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("WEBVIEW", "shouldOverrideUrlLoading: " +url);

				// Returning true at the end keeps the WebView from loading this URL itself; the
				// worker thread then shows either the merged page or, on failure, this URL.
				if(url.contains("jserrors.asp")) {
					// The error page is fetched off the main thread, and shown on it.
					new Thread(new Runnable() {
						public void run() {
							try {
								URL urlToLoad = new URL(url);
								HttpURLConnection connection = null;
								// Only the connection type differs; both branches then make the
								// same GET request.
								if (urlToLoad.getProtocol().toLowerCase().equals("https")) {
									HttpsURLConnection https = (HttpsURLConnection) urlToLoad.openConnection();
									connection = https;
								} else {
									connection = (HttpURLConnection) urlToLoad.openConnection();
								}

								StringBuilder builder = new StringBuilder();

								connection.setRequestMethod("GET");
								connection.setDoOutput(false);
								connection.connect();
								String line;
								BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
								while((line = reader.readLine()) != null) {
									builder.append(line);
								}
								reader.close();

								String textToConvert = builder.toString();
								// Extract the <li> items of the first <ul> in the error page
								Scanner scanner = new Scanner(textToConvert);
								String liItems = "";
								// Reading up to <ul>, then up to </ul>, leaves the list with its
								// opening tag. For "<p>x</p><ul><li>a</li></ul>" the second token
								// is "<ul><li>a</li>", and substring(4) strips the four-character
								// <ul> to give "<li>a</li>". With no <ul> in the page the second
								// next() throws, and the outer catch falls back to loading the
								// URL.
								scanner.useDelimiter("<ul>");
								scanner.next();
								scanner.useDelimiter("</ul>");
								liItems = scanner.next();
								liItems = liItems.substring(4);

								nrdErrorScreen = DataHelper.getStringFromURL(ERRORS_PAGE);
								nrdErrorScreen = nrdErrorScreen.replace("LI_ITEMS_FOR_REPLACE",liItems);

								// A copy of the merged page is written under the data path; a
								// write failure is only printed, so the page is still shown.
								String subscriptionPageURL = NRConstants.DATA_PATH + "subscriptionPage.html";
								try {
									FileWriter out = new FileWriter(subscriptionPageURL);
									out.write(nrdErrorScreen);
									out.flush();
									out.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							} catch (Exception e) {
								Log.d("log_tag", "Error: " + e);
								// Any failure in fetching or parsing clears the result, so the UI
								// step loads the original URL instead.
								nrdErrorScreen = null;
							}
							runOnUiThread(new Runnable() {
								public void run() {
									//Show the error page with the site's own origin, not a file's; if it could not be made, the page itself
									if (nrdErrorScreen != null)
										webview.loadDataWithBaseURL(ERRORS_PAGE, nrdErrorScreen, "text/html", "UTF-8", null);
									else
										webview.loadUrl(url);

									// The dialog opened by form resubmission or by the bridge is
									// closed once the error content is on screen.
									if(progress != null) {
										progress.dismiss();
										progress=null;
									}
								}
							});
						}
					}).start();
				} else if (url.contains("newsubs.asp")) {
					// Not intercepted: the user name is kept and the page still loads, since false
					// hands loading back to the WebView.
					userNameString = Uri.parse(url).getQueryParameter("UserName");
					return false;

				} else if(url.contains("thankyou.asp")){
					// The thank-you page is never loaded; the subscription is reported here
					// instead.
					if(progress != null) {
						progress.dismiss();
						progress=null;
					}
					AlertDialog alertDialog;
					alertDialog = new AlertDialog.Builder(NRDSignupWebviewActivity.this).setTitle("Success").setMessage(
					"Signup Successful. You can now log in to Example Magazine Digital."
					).create();
					alertDialog.setButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// OK returns the captured user name to the caller under
									// EXTRA_NRD_SIGNUP_USERNAME and closes the activity.
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.putExtra(NRConstants.EXTRA_NRD_SIGNUP_USERNAME,userNameString);
									setResult(RESULT_OK, i);
									NRDSignupWebviewActivity.this.finish();
								}
							});
					alertDialog.show(); 
					// Logged when the dialog appears, before the user presses OK.
					AnalyticsLogger.getInstance().logSubscriptionPurchased();
				} else {
					// Every other URL loads normally in the WebView.
					Log.d("WEBVIEW", "shouldOverrideUrlLoading: NO" +url);
					return false;
				}

				return true;
			}
		});
		String urlToLoad="https://media.magazine.example/nrd/mobilesubscribe/pages/main/";
		webview.loadUrl(urlToLoad);
		
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView's history first; only when no history is left does the
		// default handling run.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class MyJavaScriptInterface
	{
		
		MyJavaScriptInterface() {
		}
		
		public void processHTML(String html)
		{
			html = html+"hi";
		}
		public void popupLogin() {
			// called on the bridge's thread: the dialog is made on the main thread
			runOnUiThread(new Runnable() {
				public void run() {
					// Same single-dialog check as on form resubmission, with its own message.
					if(progress==null){
						ProgressDialog progress = new ProgressDialog(NRDSignupWebviewActivity.this);
						progress.setIndeterminate(true);
						progress.setCancelable(false);
						progress.setTitle(R.string.app_name);
						progress.setMessage("Subscribing to Example Magazine.");
						progress.show();
						NRDSignupWebviewActivity.this.progress = progress;
					}								
				}
			});
		}
	}

	/**
	 * Captured once at class load, so later changes to the default verifier do not affect
	 * VERIFY_WITH_PLATFORM.
	 */
	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	/**
	 * Delegates each hostname check to that captured platform verifier.
	 */
	public static HostnameVerifier VERIFY_WITH_PLATFORM = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) { 
			return PLATFORM_VERIFIER.verify(hostname, session); 
		} 
	}; 

	/**
	 * Builds a TLS context from the platform's default trust managers, where a null KeyStore
	 * selects the system store. It installs that context's socket factory as the default for later
	 * HttpsURLConnection instances; any failure is ignored, leaving the previous default in place.
	 */
	public static void useDefaultTrustManagers() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			TrustManager[] defaultTrustManagers = tmf.getTrustManagers();
			SSLContext sslc = SSLContext.getInstance("TLS");
			sslc.init(null, defaultTrustManagers, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sslc.getSocketFactory());
		} catch (Exception e) {}
	}

}
