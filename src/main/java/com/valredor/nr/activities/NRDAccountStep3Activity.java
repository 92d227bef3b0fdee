/*
 * Collects card and billing details as the last step of an account signup, submits them to a
 * server off the main thread, and hands the account back to the caller on success. Billing fields
 * are pre-filled from intent extras, and the card expiry comes from a month-and-year slider
 * dialog. Tapping subscribe checks the required fields, then runs PerformCreateAccountTask, which
 * calls doCreateAccount on a background thread. There the request is posted, the XML reply is
 * saved to a file, and NRDAccountPrintSubResultParser reads it. The parser fills the shared
 * statusResult and message fields, which after() or showResults() then show on the main thread.
 */
package com.valredor.nr.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.valredor.nr.slider.DateSlider;
import com.valredor.nr.slider.MonthYearDateSlider;
import com.valredor.nr.util.DataHelper;
import com.valredor.nr.util.NRConstants;
import com.valredor.nr.util.Utilities;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.xml.sax.helpers.NamespaceSupport;

public class NRDAccountStep3Activity extends Activity implements TextView.OnEditorActionListener{

	ViewGroup screenLayout;
	PopupWindow pw;
	Button btnDateSelect;
	Button btnCreateAccount;

	EditText txtCardNumber;
	EditText txtCVV;
	EditText txtBillingName;
	EditText txtBillingAddress1;
	EditText txtBillingAddress2;
	EditText txtBillingCity;
	EditText txtBillingState;
	EditText txtBillingCountry;
	EditText txtBillingZip;
	
	String username;
	String password;
	/**
	 * Comes from the intent extra, or -1 when it is absent; it is shown on the subscribe button,
	 * posted with the form and returned to the caller.
	 */
	float price;
	String name;
	String address1;
	String address2;
	String zip;
	String city;
	String country;
	String state;
	
	boolean showBothImages = false;
	boolean ebscoPurchaseIsRequired = true;

	/**
	 * Holds 1 to 12 once the slider reports a date; it stays 0 until then, and validation treats 0
	 * as no expiry chosen.
	 */
	int monthPicked;
	int yearPicked;
	/**
	 * Written only by the parser from the status element, on the background thread; any other
	 * value, including the initial 0, takes the failure path.
	 */
	public int statusResult; // 1 is success.
	/**
	 * Set by doCreateAccount for local failures or by the parser from the reply's message element,
	 * and shown by both the success and error dialogs.
	 */
	public String message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
	}
	
	private void setupViews()
	{
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		screenLayout = (ViewGroup) inflater.inflate(R.layout.nrd_account_subscribe_step_3,
				(ViewGroup) findViewById(R.id.nrd_account_subscribe_step_1_layout));

		// The fields below are looked up only after the content view is set, because findViewById
		// searches that view.
		setContentView(screenLayout);

		txtCardNumber = (EditText) findViewById(R.id.txtBillingCardNumber);
		// Every billing field gets this activity as its editor-action listener, so Enter or Search
		// in any of them hides the keyboard.
		txtCardNumber.setOnEditorActionListener(this);
		txtCVV = (EditText)findViewById(R.id.txtBillingCVV);
		txtCVV.setOnEditorActionListener(this);
		txtBillingName = (EditText)findViewById(R.id.txtBillingName);
		txtBillingName.setOnEditorActionListener(this);
		txtBillingAddress1 = (EditText)findViewById(R.id.txtBillingAddress1);
		txtBillingAddress1.setOnEditorActionListener(this);
		txtBillingAddress2 = (EditText)findViewById(R.id.txtBillingAddress2);
		txtBillingAddress2.setOnEditorActionListener(this);
		txtBillingCity = (EditText)findViewById(R.id.txtBillingCity);
		txtBillingCity.setOnEditorActionListener(this);
		txtBillingState = (EditText)findViewById(R.id.txtBillingState);
		txtBillingState.setOnEditorActionListener(this);
		txtBillingCountry = (EditText)findViewById(R.id.txtBillingCountry);
		txtBillingCountry.setOnEditorActionListener(this);
		txtBillingZip = (EditText)findViewById(R.id.txtBillingZip);
		txtBillingZip.setOnEditorActionListener(this);


		btnDateSelect = (Button)screenLayout.findViewById(R.id.btnStep3ExpirationDate);
		btnDateSelect.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				btnExpirationDateClicked();	
			}
		});

		btnDateSelect.setText("Expiration Date");

		btnCreateAccount = (Button)screenLayout.findViewById(R.id.btnStep3Complete);
		btnCreateAccount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				buttonSubscribeClicked();
			}
		});
		
		// Get data from the intent.
		Intent i = getIntent();
		if (i != null){
			username = i.getStringExtra(NRConstants.EXTRA_NRD_SIGNUP_USERNAME);

			password = i.getStringExtra(NRConstants.EXTRA_NRD_SIGNUP_PASSWORD);
			
			price = i.getFloatExtra(NRConstants.EXTRA_NRD_SIGNUP_PRICE, -1);
			
			// Get the data from step 2.
			name = i.getStringExtra(NRConstants.EXTRA_NRD_PRINTSUB_NAME);
			address1 = i.getStringExtra(NRConstants.EXTRA_NRD_PRINTSUB_ADDR1);
			address2 = i.getStringExtra(NRConstants.EXTRA_NRD_PRINTSUB_ADDR2);
			zip = i.getStringExtra(NRConstants.EXTRA_NRD_PRINTSUB_ZIP);
			city = i.getStringExtra(NRConstants.EXTRA_NRD_PRINTSUB_CITY);
			country = i.getStringExtra(NRConstants.EXTRA_NRD_PRINTSUB_COUNTRY);
			state = i.getStringExtra(NRConstants.EXTRA_NRD_PRINTSUB_STATE);

			txtBillingAddress1.setText(address1);
			txtBillingAddress2.setText(address2);
			txtBillingCity.setText(city);
			txtBillingCountry.setText(country);
			txtBillingName.setText(name);
			txtBillingState.setText(state);
			txtBillingZip.setText(zip);
		
			// For example, a price of 4.5 gives the label "Subscribe for $4.50".
			DecimalFormat money = new DecimalFormat("$0.00");		
			btnCreateAccount.setText("Subscribe for " + money.format(price));
			
		}
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		// Keyboard action buttons can report a null event; that case and any other key do nothing
		// here.
		if (event != null){
			// Keyboard event, so check if it is pressing Enter or Search
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_SEARCH:
				InputMethodManager in = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// Both fields sit in the same window, so either token would hide the keyboard.
				in.hideSoftInputFromWindow(txtCardNumber.getApplicationWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				in.hideSoftInputFromWindow(txtCVV.getApplicationWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				break;
			default:
				Log.d("Ebsco", "even is null.");
			}
		}

		// Returning false leaves the default editor action to run as well.
		return false;
	}
	
	protected void buttonSubscribeClicked(){	
		String expMonth = txtCVV.getText().toString();
		
		int expYear = monthPicked;
		
		if ( 
				(monthPicked == 0 )
				|| (txtBillingAddress1.getText().toString().equals(""))
				|| (txtBillingCity.getText().toString().equals(""))
				|| (txtBillingCountry.getText().toString().equals(""))
				|| (txtBillingZip.getText().toString().equals(""))
				|| (txtBillingName.getText().toString().equals(""))
				|| (txtCardNumber.getText().toString().equals(""))
				|| (txtBillingState.getText().toString().equals(""))
				|| (txtCVV.getText().toString().equals(""))	
				
	
				)
		{
			AlertDialog alertDialog = new AlertDialog.Builder(
					NRDAccountStep3Activity.this).setTitle("Error")
					.setMessage("Please enter all fields.").create();
			alertDialog.show();
		}
		else
		{
			// Show a progress dialog.
			PerformCreateAccountTask t = new PerformCreateAccountTask(this);
			// before() shows the progress dialog on the main thread, and then doCreateAccount runs
			// in the background.
			t.execute();	
		}
	}
	
	protected void btnExpirationDateClicked(){
		// Managed dialogs are built by onCreateDialog on first use and reused afterwards, so the
		// slider keeps its last position.
		showDialog(DEFAULTDATESELECTOR_ID);
	}
	
	/** Callback received when a new value has been selected within one of the pickers. */
	private DateSlider.OnDateSetListener mDateSetListener =
		new DateSlider.OnDateSetListener() {

			@Override
			public void onDateSet(DateSlider view, Calendar selectedDate) {
				// Calendar.MONTH counts from 0, so March (2) becomes 3 and the label reads "3 / "
				// followed by the year.
				monthPicked = selectedDate.get(Calendar.MONTH) + 1;
				yearPicked = selectedDate.get(Calendar.YEAR);

				String dateSelected = String.format("%d / %d", monthPicked, yearPicked);
				
				btnDateSelect.setText(dateSelected);
				Log.d("OnDateSetListener", dateSelected);
				
			}
		};

		// Generates dialogs.
		static final int DEFAULTDATESELECTOR_ID = 0;

		@Override
		protected Dialog onCreateDialog(int id) {

			// The slider opens on the current month and year.
			final Calendar c = Calendar.getInstance();
			MonthYearDateSlider s = null;
			switch (id) {
			case DEFAULTDATESELECTOR_ID:
				s = new MonthYearDateSlider(this, mDateSetListener, c);
				break;
			}
			// Any other id gets null, so no dialog is shown.
			return s;

		}
		
		
		/**
		 * Builds views, so it must run on the main thread; after() and handleError() are its
		 * callers.
		 */
		protected void showResults() {

			AlertDialog alertDialog;
			if (statusResult == 1){
				// Just show a success message.
				alertDialog = new AlertDialog.Builder(NRDAccountStep3Activity.this).setTitle("Success")
				.setMessage(message).create();
			}
			else{
				alertDialog = new AlertDialog.Builder(NRDAccountStep3Activity.this).setTitle("Error")
				.setMessage(message).create();
				
			}
			alertDialog.show();

		}

	
	protected boolean doCreateAccount() {
		
		// Runs on the background thread; it only sets message, and the caller's after() shows it.
		if (!Utilities.isNetworkAvailable()) {
			// If no data network, alert the user: after() shows it on the main thread, through showResults().
			message = "Network connectivity is required to create your NR / Digital account.";
			return false;
		}
		

		//////////////////////////////////////////////////
		// Create an account.
		//////////////////////////////////////////////////
		String billing_name = txtBillingName.getText().toString();
		String cardnum = txtCardNumber.getText().toString();
		String ccv = txtCVV.getText().toString();
		String address_1 = txtBillingAddress1.getText().toString();
		String address_2 = txtBillingAddress2.getText().toString();
		String city = txtBillingCity.getText().toString();
		String state = txtBillingState.getText().toString();
		String country = txtBillingCountry.getText().toString();
		// After a successful pick the label is at least "m / yyyy", eight characters, so both
		// substrings stay in range.
		String expiry = btnDateSelect.getText().toString();
		String expires_month = expiry.substring(0,2).trim();
		String expires_year = expiry.substring(3,4);
		// Overwrites the zip received from the intent with the one now in the field.
		zip = txtBillingZip.getText().toString();
		
				
		String urlToPing = "https://www.valredor.com/nrd/ios/api_register_subscription";
		
		// The card and billing details go in the POST body.
		String form = "username=" + Uri.encode(username);
		form += "&billing_name=" + Uri.encode(billing_name);
		form += "&cardnum=" + Uri.encode(cardnum);
		form += "&ccv=" + Uri.encode(ccv);
		form += "&address_1=" + Uri.encode(address_1);			
		form += "&address_2=" + Uri.encode(address_2);
		form += "&city=" + Uri.encode(city);
		form += "&zip=" + Uri.encode(zip);
		form += "&state=" + Uri.encode(state);
		form += "&country=" + Uri.encode(country);
		// Numbers are appended as is; a price of 4.5 is sent as "4.5".
		form += "&expires_month=" + monthPicked;
		form += "&expires_year=" + yearPicked;
		form += "&price=" + price;
		
		// Download the file at the URL.
		String pathToNewFile = NRConstants.DATA_PATH + "LoginResult.xml";

		// Without an answer, no earlier file is read in its place.
		if (!DataHelper.downloadURLToPath(
				urlToPing,
				form,
				pathToNewFile
				)) {
			message = "The NR / Digital server could not be reached. Please try again.";
			return false;
		}
		
		try{
			// Now, parse the XML.
			NRDAccountPrintSubResultParser parser = new NRDAccountPrintSubResultParser(pathToNewFile);

			// Parsing sets statusResult and message through the listeners; the returned list is
			// not used.
			parser.parse();
			
			// Any other status falls through to false and keeps the server's message for the error
			// dialog.
			if (statusResult == 1){
				return true;
			}
			
		}
		catch(Exception e){
			// Catches the RuntimeException the parser wraps around read or parse failures,
			// including a non-numeric status.
			Log.e(NRApplication.APP_NAME, e.getMessage(), e);
			message = "The NR / Digital server's answer could not be read. Please try again.";
		}
		
				
		return false;
	};
	
	 /**
	  * In droid-fu, before() and after() run on the main thread, doCheckedInBackground on a worker
	  * thread, and handleError runs when the background step throws.
	  */
	 private class PerformCreateAccountTask extends BetterAsyncTask<String, Void, String> {
		     
		 	private static final String TAG = "PerformCreateAccountTask";
		    	    
		 	private ProgressDialog progress;
		    
		    public PerformCreateAccountTask(Context context) {
		        super(context);
		        // Turns off the library's own dialog, so only the ProgressDialog from before()
		        // appears.
		        disableDialog();
		    }
		 
		    @Override
		    protected void before(Context context) {
		        progress = new ProgressDialog(context);
		        progress.setIndeterminate(true);
		        // It cannot be dismissed while the request is in flight; after() or handleError()
		        // closes it.
		        progress.setCancelable(false);        
		        progress.setTitle(R.string.app_name);
		        progress.setMessage("Creating Account");
		        progress.show();
		    }
		 
		    @Override
		    protected String doCheckedInBackground(Context context, String... params) {
		 	    		    
		    	// The string is compared in after(), where only "success" leads to the success
		    	// dialog.
		    	String returnValue = "success";
		    	
		    	if (!doCreateAccount()){
		    		returnValue = "fail";
		    	}
		    	
		        return returnValue;
		    }
		     
		    @Override
		    protected void after(Context context, String ret) {
		        Log.d(TAG, "Task Completed");
		        progress.dismiss();
		        // The dialog cannot be cancelled, so OK is the only way out of it; OK finishes the
		        // activity with RESULT_OK.
		        if (ret.equals("success")){
					AlertDialog.Builder builder = new AlertDialog.Builder(NRDAccountStep3Activity.this);
					builder.setTitle("Success")
							.setIcon(android.R.drawable.stat_sys_warning)
							.setMessage(message)
							.setCancelable(false)
							.setPositiveButton(android.R.string.ok,
									 new DialogInterface.OnClickListener() {
										 @Override
										 public void onClick(DialogInterface dialog, int which) {

											 // Set the result of the activity.
											 Intent data = new Intent();
											 // Returns the signup credentials and price to the
											 // activity that started this one.
											 data.putExtra(NRConstants.EXTRA_NRD_SIGNUP_USERNAME, username);
											 data.putExtra(NRConstants.EXTRA_NRD_SIGNUP_PASSWORD, password);
											 data.putExtra(NRConstants.EXTRA_NRD_SIGNUP_PRICE, price);
											 setResult(Activity.RESULT_OK, data);
											 
											 finish();

										 }
									 }
									 );

					AlertDialog alert = builder.create();
					alert.show();
		        }
		        else{
		        	// Fail.
		        	showResults();		        	
		        }
		    }
		  
		    @Override
		    protected void onCancelled() {
		        Log.d(TAG, "Task Cancelled");
		    }
		  
		    @Override
		    protected void handleError(Context context, Exception error) {
		        // Replaces any server message with a generic one before showing the error.
		        error.printStackTrace();
		        progress.dismiss();
		        message = "Your NR / Digital account could not be created. Please try again.";
		        showResults();
		    }
	    }	
	 
	 /**
	  * Reads a reply shaped like result containing a numeric status and a message text; other
	  * elements are ignored.
	  */
	 private class NRDAccountPrintSubResultParser {

			static final String RSS = "rss";

			protected final String fileName;

			public NRDAccountPrintSubResultParser(String fileName) {
				this.fileName = fileName;
			}


			/**
			 * Parses the result file, filling in statusResult and message.
			 */
			public ArrayList<Issue> parse() {

				final Issue cell = new Issue();

				// Set Namespaces.
				NamespaceSupport namespaceSupport = new NamespaceSupport();
				namespaceSupport.pushContext();
				namespaceSupport.declarePrefix("", "http://www.w3.org/1999/xhtml");
				namespaceSupport.declarePrefix("dc", "http://www.purl.org/dc#");

				// Root element.
				final RootElement root = new RootElement("result");

				final ArrayList<Issue> issues = new ArrayList<Issue>();

				// Log when the root element ends.
				root.setEndElementListener(new EndElementListener(){
					@Override
					public void end() {
						Log.d("EbscoParsing", "searchResponse found.");
					}
				});
				
				Element status = root.getChild("status");

				status.setEndTextElementListener(new EndTextElementListener(){
					@Override
					public void end(String body) {
						// Integer.parseInt throws on text that is not a bare integer, such as " 1"
						// with a space, and that exception leaves Xml.parse.
						statusResult  = Integer.parseInt(body);
					}
				});
				
				Element msg = root.getChild("message");

				msg.setEndTextElementListener(new EndTextElementListener(){
					@Override
					public void end(String body) {
						// Replaces any message set earlier, so the server's wording is what the
						// dialog shows.
						message = body;
					}
				});

				try {
					String stringToParse = DataHelper.getStringFromLocalFile(fileName);
					// The whole file is read into memory and parsed in one pass.
					Xml.parse(stringToParse, root.getContentHandler());

				} catch (Exception e) {
					e.printStackTrace();
					// Wrapping lets doCreateAccount catch every parse failure with a single
					// handler.
					throw new RuntimeException(e);
				}

				// Nothing is ever added to this list, so it is always empty.
				return issues;
			}
		}

	 
	 
}
