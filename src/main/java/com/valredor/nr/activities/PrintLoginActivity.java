/*
 * Lets a print subscriber log in by number and, on success, returns to the caller with the issue
 * it came from. A button click starts PerformPrintLoginTask, which shows a progress dialog and
 * runs doLogin off the UI thread. doLogin downloads an XML result to a local file, and
 * PrintLoginParser reads it into this activity's fields (statusResult, message, firstIssueDate,
 * expiresDate, hash). doLogin then checks the hash and, if the status is still 1, stores the login
 * in Preferences. Back on the UI thread, after() shows the message and, on success, finishes with
 * a result intent that re-passes the issue's identifier.
 */
package com.valredor.nr.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.github.droidfu.concurrent.BetterAsyncTask;
import com.valredor.nr.NRApplication;
import com.valredor.nr.R;
import com.valredor.nr.biz.Issue;
import com.valredor.nr.biz.IssueList;
import com.valredor.nr.util.AnalyticsLogger;
import com.valredor.nr.util.DataHelper;
import com.valredor.nr.util.NRConstants;
import com.valredor.nr.util.Preferences;
import com.valredor.nr.util.Utilities;

import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.helpers.NamespaceSupport;

public class PrintLoginActivity extends Activity implements TextView.OnEditorActionListener {

	ViewGroup screenLayout;
	EditText txtSubsriberNumber;
	Button btnLogin;
	PopupWindow pw;
	Issue issue;
	boolean showBothImages = false;
	boolean ebscoPurchaseIsRequired = true;

	public String message;	
	
	public Date firstIssueDate = null;
	public Date expiresDate = null;
	public String hash = null;
	
	/**
	 * Set from the response's status element; 1 means accepted, and doLogin forces it to 0 when
	 * the hash check fails.
	 */
	public int statusResult;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupViews();
	}

	private void setupViews() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		screenLayout = (ViewGroup) inflater.inflate(R.layout.print_login, (ViewGroup) findViewById(R.id.print_login_layout));

		setContentView(screenLayout);

		// Looked up after setContentView, so the inflated layout is already attached.
		txtSubsriberNumber = (EditText) findViewById(R.id.txtSubscriberNumber);
		txtSubsriberNumber.setOnEditorActionListener(this);

		btnLogin = (Button) screenLayout.findViewById(R.id.btnPrintLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() { @Override
		public void onClick(View v) {
			PrintLoginActivity.this.printLoginClicked();
		} });

		// Resolved once here and read again in after() to build the result intent; stays null when
		// no intent is present.
		issue = getIssueFromIntent();
	}

	/**
	 * Returning false leaves the editor action to default handling, so login only starts from the
	 * button.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		return false;
	}	
	
	private Issue getIssueFromIntent() {
		Issue ret = null;
		
		Intent i = this.getIntent();
		if (i != null) {
			// try getting the date string
			String dateString = i.getStringExtra(NRConstants.EXTRA_DATE_STRING);
			// A date string selects a regular issue; without it the article info ID is used, and
			// that lookup receives null if the extra is also missing.
			if (dateString != null) {
				// we only have a dateString for non-ebsco issues
				ret = IssueList.getInstance().getIssueByDateString(dateString);
			} else {
				// no dateString -- meaning this is an Ebsco Issue, so look it up by articleInfoID
				String articleInfoID = i.getStringExtra(NRConstants.EXTRA_ARTICLE_INFO_ID);
				ret = IssueList.getInstance().getEbscoIssueByArticleID(articleInfoID);
			}
		}
				
		return ret;
	}

	protected void printLoginClicked() {
		// Each click needs a new task instance, because an async task can be executed only once.
		PerformPrintLoginTask task = new PerformPrintLoginTask(this);
		task.execute();
	}

	protected void showResults() {
		// The input and button are hidden only for an accepted login; the message is shown in
		// either case and is null if the response carried no message element.
		if (statusResult == 1) {
			this.txtSubsriberNumber.setVisibility(View.GONE);
			this.btnLogin.setVisibility(View.GONE);
		} 

		TextView lblResult = (TextView) findViewById(R.id.loginResultLabel);
		lblResult.setText(message);
	}

	/**
	 * Runs on the background thread; returns true only when the parsed status is 1 after the hash
	 * check, and false on no network or any exception.
	 */
	protected boolean doLogin() {
		boolean ret = false;

		// check for network
		boolean bNetworkAvailable = Utilities.isNetworkAvailable();
		if (bNetworkAvailable == false) {
			// called from the background task, so the dialog has to be shown on the UI thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog alertDialog = new AlertDialog.Builder(PrintLoginActivity.this)
					.setTitle("Error")
					.setMessage("Network connectivity is required to log in.")
					.create();

					alertDialog.show();
				}
			});

			ret = false;
		} else {

			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			// Hides the soft keyboard before the download starts.
			imm.hideSoftInputFromWindow(txtSubsriberNumber.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			
			// Download the file:
			String subscriberNumber = txtSubsriberNumber.getText().toString();
			// Uri.encode percent-encodes the typed number so characters such as spaces or '&'
			// don't break the query string.
			String url = "http://www.publisher.example/nrd/print_subscriber_check.php?id=" + Uri.encode(subscriberNumber);
			String inputFile = NRConstants.DATA_PATH + "LoginResult.xml";
			// The response is written to a fixed file, replaced on each attempt, and the parser
			// reads it back from there.
			DataHelper.downloadURLToPath(url, inputFile);

			try {
				// parse the downloaded result:
				PrintLoginParser rssParser = new PrintLoginParser(inputFile);
				// Parsing works through side effects on this activity's fields; the returned list
				// isn't needed.
				rssParser.parse();		// ignore return value
				
				// construct the hash correctly
				String constructedHashString = subscriberNumber + "SALT_PLACEHOLDER";
				
				// convert to Sha1
				String convertedSha1 = Utilities.stringToSha1(constructedHashString);
				
				// check equals
				if (convertedSha1.equals(this.hash) == false) {
					// A missing hash element leaves hash null, equals returns false, and the login
					// is rejected even with status 1.
					this.statusResult = 0;
				}
				
				// if status is true - set ability to read
				if (statusResult ==1) { 	 
					Preferences.getInstance().setUserAsLoggedIn(subscriberNumber);
					Preferences.getInstance().setUserIsPrintSubscriber(true);
					
					// The date range comes from the parser, which fills in defaults when the
					// response has none.
					Preferences.getInstance().setUserAsLoggedInEarliestDate(this.firstIssueDate, this.expiresDate);

					AnalyticsLogger.getInstance().nrdLoginSuccess();
	
					ret = true;
				}
			} catch (Exception e) {
				// Any failure, including a parser RuntimeException or a non-numeric status, counts
				// as a failed login.
				ret = false;
				
				Log.e(NRApplication.APP_NAME, e.getMessage(), e);
			}		
		}
		
		return ret;
	}

	/**
	 * Maps the login response elements to this activity's fields through android.sax listeners on
	 * the login root.
	 */
	private class PrintLoginParser {
		static final String RSS					= "rss";

		protected final String fileName;

		public PrintLoginParser(String inputFile) {
			this.fileName = inputFile;
		}

		public ArrayList<Issue> parse() {
			new Issue();
			
			NamespaceSupport namespaces = new NamespaceSupport();
			namespaces.pushContext();
			namespaces.declarePrefix("", "http://www.w3.org/1999/xhtml");
			namespaces.declarePrefix("dc", "http://www.purl.org/dc#");

			// reset first and expire date
			firstIssueDate = null;
			expiresDate = null;
			
			final RootElement root = new RootElement("login");
			final ArrayList<Issue> articles = new ArrayList<Issue>();

			root.setEndElementListener(
					new EndElementListener(){

						public void end() {
							Log.d("EbscoParsing", "searchResponse found.");					
						}
			});

			root.getChild("status").setEndTextElementListener(new EndTextElementListener(){
				
				public void end(String body) {
					// A non-numeric body throws NumberFormatException, which escapes Xml.parse and
					// is rethrown below as a RuntimeException.
					statusResult = Integer.parseInt(body);
				}
			});

			root.getChild("start").setEndTextElementListener(new EndTextElementListener(){
				
				public void end(String body) {
					// An empty start element keeps the date null, so the default below applies.
					if (!body.equals("")) {
						firstIssueDate = Utilities.parseDate("yyyy-MM-dd", body);
					}
				}
			});

			root.getChild("end").setEndTextElementListener(new EndTextElementListener(){
				
				public void end(String body) {
					if (!body.equals("")) {
						expiresDate = Utilities.parseDate("yyyy-MM-dd", body);
					}
				}
			});

			root.getChild("message").setEndTextElementListener(new EndTextElementListener(){
				
				public void end(String body) {
					message = body;
				}
			});
			
			root.getChild("hash").setEndTextElementListener(new EndTextElementListener(){
				
				public void end(String body) {
					hash = body;
				}
			});
			
			try {
				// get stuff from inputfile
				String xml = DataHelper.getStringFromLocalFile(fileName);

				// parse xml
				Xml.parse(xml, root.getContentHandler());
				
				
				// now check to see if the dates are null
				if (firstIssueDate == null) {
					firstIssueDate = Utilities.parseDate("yyyy-MM-dd", "1910-01-01");
				}
				
				if (expiresDate == null) {
					expiresDate = Utilities.parseDate("yyyy-MM-dd", "2299-01-01");
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Rethrown unchecked so doLogin's catch treats it as a failed login.
				throw new RuntimeException(e);
			}

			return articles;
		}
	}	
	
	/**
	 *	AsyncTask Class to perform the print login
	 *
	 */
	private class PerformPrintLoginTask extends BetterAsyncTask<String, Void, String> {
		private static final String TAG = "PerformPrintLoginTask";

		private ProgressDialog progress;

		public PerformPrintLoginTask( Context context ) {
			super( context );
			// Turns off the library's own dialog because before() shows a custom ProgressDialog.
			disableDialog();
		}

		@Override
		protected void before( Context context ) {
			progress = new ProgressDialog( context );
			progress.setIndeterminate( true );
			// Not cancelable, so the user can't dismiss it while the login is still running.
			progress.setCancelable( false );
			progress.setTitle( R.string.app_name );
			progress.setMessage( "Logging In" );
			progress.show();
		}

		@Override
		protected String doCheckedInBackground( Context context, String... params ) {
			// The boolean from doLogin becomes the "success"/"fail" string that after() compares.
			String returnValue = "success";

			boolean success = doLogin();
			if ( success == false ) {
				returnValue = "fail";
			}

			return returnValue;
		}

		@Override
		protected void after( Context context, String ret ) {
			Log.d( TAG, "Task Completed" );
			progress.dismiss();

			// Runs for both outcomes, so the server message is shown even when the login fails.
			showResults();
			
			// close
			if ( ret.equals( "success" ) ) {
				
				Intent i = new Intent(Intent.ACTION_VIEW);
				
				// get info for previous intent - repass it
				if (issue != null) {
				    // if an article is being accessed let's handle accordingly
				    if (issue.isEbsco) {
				    	i.putExtra(NRConstants.EXTRA_ARTICLE_INFO_ID, issue.articleInfoID);
				    } else {
				    	i.putExtra(NRConstants.EXTRA_DATE_STRING, issue.dateString);
				    }
				    
				    // check users purchases
				    if (Preferences.getInstance().dateFallsWithinRangeOfValidUserDateRanges(issue.issueDate)) {
					    i.putExtra("nr.extra.purchaseoccured_download_issue", 1);		// we're not actually making an in-app purchase
				    }
				    
					setResult(RESULT_OK, i);
					finish();
				} else {
					// With no issue to return to, the caller receives the logged-in user instead.
					i.putExtra(NRConstants.EXTRA_NRD_LOGIN_RESULT, Preferences.getInstance().getLoggedInUser());
					setResult(RESULT_OK, i);
					finish();
				}
			}
		}

		@Override
		protected void onCancelled() {
			Log.d( TAG, "Task Cancelled" );
		}

		@Override
		protected void handleError( Context context, Exception e ) {
			e.printStackTrace();
		}
	}
}
