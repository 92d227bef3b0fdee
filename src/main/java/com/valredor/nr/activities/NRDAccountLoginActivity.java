/*
 * Logs the user into an account from a username and password form. Login runs as a background
 * task: the credentials are posted and the response is saved to a file. That file is parsed with
 * SAX listeners that write statusResult, message, firstIssueDate and expiresDate straight into the
 * activity's fields. Status 1 means success: the user and the date range are stored in
 * Preferences. The task's after step then returns RESULT_OK with the logged-in user and, when an
 * issue was passed in, that issue's identifier. When signup extras are present, the form is
 * prefilled and submitted at once.
 */
package com.valredor.nr.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.sax.Element;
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
import java.util.Calendar;
import java.util.Date;

import org.xml.sax.helpers.NamespaceSupport;

public class NRDAccountLoginActivity extends Activity implements TextView.OnEditorActionListener {
		
	boolean showBothImages = false;
	boolean ebscoPurchaseIsRequired = true;
	EditText txtUsername;
	EditText txtPassword;
	Button btnLogin;
	ViewGroup screenLayout;
	/**
	 * Set by the parser from the status element; 1 means success and is checked by both doLogin
	 * and showResults.
	 */
	public int statusResult;
	public String message;
	/**
	 * Date range the account covers; reset to null before each parse and given defaults afterward
	 * when the response omits it.
	 */
	public Date firstIssueDate = null;
	public Date expiresDate = null;
	Issue issue;
	
	/**
	 * Set when the launching intent carries a signup username; it triggers a login as soon as the
	 * views are built.
	 */
	boolean autoLogin = false;
	PopupWindow pw;
	protected void onCreate(Bundle savedInstanceState) {	

		super.onCreate(savedInstanceState);
		setupViews();
	}
	
    private void setupViews(){

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        screenLayout = (ViewGroup) inflater.inflate(R.layout.nrd_account_login,
                (ViewGroup) findViewById(R.id.nrd_account_login_layout));

        this.setContentView(screenLayout);
        
    	txtUsername = (EditText) findViewById(R.id.txtUsername);
        txtUsername.setOnEditorActionListener(this);
                
		txtPassword =  (EditText) findViewById(R.id.txtPassword);
        txtPassword.setOnEditorActionListener(this);

        
		 //login button listener
		btnLogin = (Button) screenLayout.findViewById(R.id.btnNRDLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonNRDLoginClicked();
			}
		});

		Intent intent = getIntent();
		if (intent != null) {
			String signupResult = intent.getStringExtra(NRConstants.EXTRA_NRD_SIGNUP_USERNAME);
			String password = intent.getStringExtra(NRConstants.EXTRA_NRD_SIGNUP_PASSWORD);
						
			// Only the username extra decides auto-login; the password extra is copied as-is.
			if (signupResult != null) {
				autoLogin = true;
				txtUsername.setText(signupResult);
				txtPassword.setText(password);
			}
		}
		// Resolved before any auto-login starts, so the task's after step can read it.
		issue = getIssueFromIntent();
		if (autoLogin)
			buttonNRDLoginClicked();
				  
	}
    
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					
		// Hides the soft keyboard on Enter or Search; returning false still lets the EditText
		// handle the action normally.
		if (event != null)  {
			int keycode = event.getKeyCode();
			if((keycode == KeyEvent.KEYCODE_ENTER) || (keycode == KeyEvent.KEYCODE_SEARCH)) {
				//hide keyboard
				 InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			        imm.hideSoftInputFromWindow(txtPassword.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}else{
				Log.d("Ebsco", "even is null.");
			}
		}
		return false;
	}
	
	/**
	 * Returns null when there is no intent; otherwise looks the issue up by date string, or by
	 * article id when no date string is present.
	 */
	private Issue getIssueFromIntent() {
		Issue i = null;
		Intent intent = getIntent();
		if (intent != null) {
			String passedIssueDateString = intent.getStringExtra(NRConstants.EXTRA_DATE_STRING);
			if (passedIssueDateString != null)
				i = IssueList.getInstance().getIssueByDateString(passedIssueDateString);
			else {
				//no date string: look the issue up as an Ebsco article
				String articleInfoId = intent.getStringExtra(NRConstants.EXTRA_ARTICLE_INFO_ID);
				i = IssueList.getInstance().getEbscoIssueByArticleID(articleInfoId);
			}
		}
		return i;
	}
	
	protected void buttonNRDLoginClicked() {
		// Each click starts a new task, so the network call and parsing run off the UI thread.
		PerformNRDLoginTask task = new PerformNRDLoginTask(this);
		task.execute();
	}
	
	/**
	 * Runs on the UI thread after the task finishes; it hides the form only on status 1 but always
	 * shows the message stored by the last parse.
	 */
	protected void showResults() {
		//hide the login form once logged in
		if (this.statusResult == 1) {
			txtUsername.setVisibility(View.GONE);
			txtPassword.setVisibility(View.GONE);
			btnLogin.setVisibility(View.GONE);
		}
		TextView lblResult = (TextView) this.findViewById(R.id.loginResultLabel);
		lblResult.setText(message);
	}


	
	/**
	 * Runs on the background thread. It returns true only when the response parses and status is
	 * 1; no network, a download or parse exception, or any other status gives false.
	 */
	protected boolean doLogin() {
		boolean result = false;
		boolean networkAvail = Utilities.isNetworkAvailable();
		if (!networkAvail) {
			// called from the background task, so the dialog must be shown on the UI thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog alertDialog;
					alertDialog = new AlertDialog.Builder(NRDAccountLoginActivity.this).setTitle("Error")
						.setMessage("Network connectivity is required to log in to NR / Digital.")
						.create();
					 alertDialog.show();
				}
			});
			result = false;
		}else{ 
			 // login url; the name and password go in the POST body
			 String userName = txtUsername.getText().toString();
			 String password = txtPassword.getText().toString();
			 String url = "https://www.valredor.com/nrd/ios/login";
			 // Both values are URI-encoded, so characters such as & or = in a password cannot
			 // split the form body.
			 String form = "username=" + Uri.encode(userName) + "&password=" + Uri.encode(password); 
			 // The response is written to this fixed file and read back by the parser; each
			 // attempt overwrites it.
			 String inputFilePath = NRConstants.DATA_PATH + "LoginResult.xml";
			 DataHelper.downloadURLToPath(url, form, inputFilePath);
			 try {
				 NRDLoginParser parser = new NRDLoginParser(inputFilePath);
				 parser.parse();
				 
				 // Preferences change only after a successful parse, using dates the parser has
				 // already defaulted.
				 if (this.statusResult == 1) {
					 Preferences.getInstance().setUserAsLoggedIn(userName);
					 Preferences.getInstance().setUserAsLoggedInEarliestDate(this.firstIssueDate, this.expiresDate);
					 AnalyticsLogger.getInstance().nrdLoginSuccess();
					 
					 return true;
				 }
			 }
			 catch (Exception e) {
					Log.e(NRApplication.APP_NAME, e.getMessage(), e);
				}
			 
		 }
		return result;
	}

	
	
    /**
     * Parses a response whose root is login, with status, first_issue, expiration_date and message
     * children, writing each into the enclosing activity; the returned list is never filled.
     */
    private class NRDLoginParser {
	    static final String RSS = "rss";
	    protected final String fileName;
	    
	    public NRDLoginParser(String fileNameToParse)  {
	    	this.fileName = fileNameToParse;
	    }
	    public ArrayList<Issue> parse() {
	        new Issue();
	        NamespaceSupport namespaceSupport = new NamespaceSupport();
	        namespaceSupport.pushContext();
	        namespaceSupport.declarePrefix("", "http://www.w3.org/1999/xhtml");
	        namespaceSupport.declarePrefix("dc", "http://www.purl.org/dc#");

	        // Cleared so dates from an earlier attempt cannot survive a response that omits them.
	        NRDAccountLoginActivity.this.firstIssueDate = null;
	        NRDAccountLoginActivity.this.expiresDate = null;
	        
	        RootElement root = new RootElement("login");
	        final ArrayList<Issue> messages2 = new ArrayList<Issue>();

	        root.setEndElementListener(new EndElementListener() {
	        	public void end() {
	        		Log.d("EbscoParsing", "searchResponse found.");
	        	}
	        });

	        Element status = root.getChild("status");
	        status.setEndTextElementListener(
                new EndTextElementListener() {
                public void end(String txt) {
                	// A non-numeric status throws NumberFormatException inside Xml.parse, which is
                	// wrapped and rethrown below.
                	NRDAccountLoginActivity.this.statusResult = Integer.parseInt(txt);
                }
	        });  
	        
	        Element firstIssue = root.getChild("first_issue");
	        firstIssue.setEndTextElementListener(
                new EndTextElementListener() {
                public void end(String txt) {
                	// Empty text leaves the field null, so the default after parsing applies.
                	if (!txt.equals("")) {
                	NRDAccountLoginActivity.this.firstIssueDate = Utilities.parseDate("yyyy-MM-dd", txt);
                	
            		// setTime replaces the calendar's time, so only the -7 takes effect: a first
            		// issue on the 15th is stored as the 8th.
            		Calendar c1 = Calendar.getInstance();
            		c1.add(Calendar.DAY_OF_MONTH, 20);
            		c1.setTime(NRDAccountLoginActivity.this.firstIssueDate);
            		c1.add(Calendar.DAY_OF_MONTH, -7);
            		NRDAccountLoginActivity.this.firstIssueDate = c1.getTime();

                	}
                }
            });  
	        Element expiresDate = root.getChild("expiration_date");
	        expiresDate.setEndTextElementListener(
	              new EndTextElementListener() {
	              public void end(String txt) {
	              	if (!txt.equals("")) {
	              		NRDAccountLoginActivity.this.expiresDate = Utilities.parseDate("yyyy-MM-dd", txt);
	              	}
	              }
	        });  
	        
	        Element message = root.getChild("message");
	        message.setEndTextElementListener(
                new EndTextElementListener() {
                public void end(String txt) {
                	NRDAccountLoginActivity.this.message = txt;
                }
	        });  
	        
	        
	        try {     

	        		        	
	        	 String fileContents = DataHelper.getStringFromLocalFile(this.fileName);
	     		Xml.parse(fileContents, root.getContentHandler());
	     		
	     		// Missing or empty dates fall back to fixed wide bounds, so Preferences gets a
	     		// range even when the response gives none.
	     		if (NRDAccountLoginActivity.this.firstIssueDate == null)
	     			NRDAccountLoginActivity.this.firstIssueDate = Utilities.parseDate("yyyy-MM-dd", "1910-01-01");
	     		if (NRDAccountLoginActivity.this.expiresDate == null)
	     			NRDAccountLoginActivity.this.expiresDate = Utilities.parseDate("yyyy-MM-dd", "2299-01-01");
	     		

	        } catch (Exception e) {
	             e.printStackTrace();
	             // Rethrown so doLogin's catch logs it and reports a failed login.
	             throw new RuntimeException(e);
	        }
	        return messages2;
	    }
	}
	    
    
    /**
     * Runs doLogin in the background; disableDialog turns off the library's own dialog in favour
     * of the ProgressDialog built in before.
     */
    private class PerformNRDLoginTask extends BetterAsyncTask<String, Void, String> {
    	
    		private static final String TAG = "PerformNRDLoginTask";
    		private ProgressDialog progress;
    		public PerformNRDLoginTask(Context context) {
    			 super(context);
    			 this.disableDialog();
    		}

    		 /*
    		 * (non-Javadoc)
    		 * 
    		 * @see com.github.droidfu.concurrent.BetterAsyncTask#before(android.content.Context)
    		 */
    		@Override
    		protected void before(Context context) {
    			// Indeterminate and not cancelable, so the user cannot leave the screen mid-login.
    			progress = new ProgressDialog(context);
    			progress.setIndeterminate(true);
    			progress.setCancelable(false);
    			progress.setTitle(R.string.app_name);
    			progress.setMessage("Logging In");
    			progress.show();
    		}

    		
    		protected String doCheckedInBackground(Context context, String... strs) {

    			// The result is a string flag, "success" or "fail", which after compares.
    			String returnValue = "success";
    			if (!doLogin())
    				returnValue = "fail";
  	    		return returnValue;
    		}

    		/*
    		 * (non-Javadoc)
    		 * 
    		 * @see com.github.droidfu.concurrent.BetterAsyncTask#after(android.content.Context, java.lang.Object)
    		 */
    		@Override
    		protected void after(Context context, String ret) {

    			Log.d(TAG, "Task Completed");
    			// The progress dialog is dismissed and the result shown in both cases; on failure
    			// the activity stays open so the user can retry.
    			progress.dismiss();
    			showResults();
    			
    			if (ret.equals("success")) {
    				Intent intent = new Intent(Intent.ACTION_VIEW);
    				//return to the previous screen, passing the issue if we had one
    				if (issue != null)  {
    					// Ebsco issues are returned by article id and others by date string,
    					// mirroring how getIssueFromIntent found them.
    					if (issue.isEbsco == true)
    						intent.putExtra(NRConstants.EXTRA_ARTICLE_INFO_ID, issue.articleInfoID);
						else
							intent.putExtra(NRConstants.EXTRA_DATE_STRING, issue.dateString);
    					
						// Asks the caller to download the issue only when its date falls within
						// the valid user date ranges saved by this login.
						if (Preferences.getInstance().dateFallsWithinRangeOfValidUserDateRanges(issue.issueDate))
	    					intent.putExtra("nr.extra.purchaseoccured_download_issue", 1);						
						intent.putExtra(NRConstants.EXTRA_NRD_LOGIN_RESULT,  Preferences.getInstance().getLoggedInUser());
						setResult(Activity.RESULT_OK, intent);
						finish();
					}else{
						// With no issue, the caller still gets RESULT_OK and the logged-in user.
						intent.putExtra(NRConstants.EXTRA_NRD_LOGIN_RESULT,  Preferences.getInstance().getLoggedInUser());
						setResult(Activity.RESULT_OK, intent);
		   				finish();
					}
    			} 
    		}

    		/*
    		 * (non-Javadoc)
    		 * 
    		 * @see com.github.droidfu.concurrent.BetterAsyncTask#onCancelled()
    		 */
    		@Override
    		protected void onCancelled() {

    			Log.d(TAG, "Task Cancelled");
    		}

    		/*
    		 * (non-Javadoc)
    		 * 
    		 * @see com.github.droidfu.concurrent.BetterAsyncTask#handleError(android .content.Context, java.lang.Exception)
    		 */
    		@Override
    		protected void handleError(Context context, Exception e) {

    			e.printStackTrace();
    		}
    	}
 
}
