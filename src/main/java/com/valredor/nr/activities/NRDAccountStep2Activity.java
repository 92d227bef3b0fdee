/*
 * Runs the second signup step: it takes a print subscriber number and zip code, checks them with a
 * remote service, and on success passes the subscriber's details and price on to the third step. A
 * button click checks that both fields are filled, then starts PerformValidateSubscriptionTask.
 * Its background work calls subscriptionIsValidated, which downloads the answer to a file and runs
 * the inner parser. The parser writes straight into this activity's fields (message, statusResult,
 * price and the printsub fields), and after() reads them on the main thread to show either a
 * success dialog or an error. The username and password come from the launching intent and pass
 * through unchanged to the next step.
 */
package com.valredor.nr.activities;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.valredor.nr.util.DataHelper;
import com.valredor.nr.util.NRConstants;
import com.valredor.nr.util.Utilities;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.helpers.NamespaceSupport;

public class NRDAccountStep2Activity extends Activity implements TextView.OnEditorActionListener {

	EditText txtSubscriberNumber;
	EditText txtZipCode;
	Button btnMoveNext;
	Button btnValidateSubscriberNumber;
	ViewGroup screenLayout;
	/**
	 * Set by the parser, by error branches on the background thread, or from raw response text,
	 * and shown by showResults() after the task ends.
	 */
	public String message;
	/**
	 * Filled from the response's status element; only the value 1 counts as validated, and a
	 * response that is not a result document sets it to 0.
	 */
	public int statusResult;

	boolean showBothImages = false;
	boolean ebscoPurchaseIsRequired = true;

	String username;
	String password;
	/**
	 * Parsed from the response's price element; sent to step 3 as a float extra and shown as
	 * currency in the success dialog.
	 */
	float price;
	/**
	 * Built in two parts: first_name "A" sets it to "A", then last_name "B" appends to give "A B".
	 */
	String printsubName;
	String printsubAddress1;
	String printsubAddress2;
	String printsubCity;
	String printsubState;
	String printsubZip;
	String printsubCountry;
	
    PopupWindow pw;

	
	
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setupViews();
    }
    		
	private void setupViews() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        screenLayout = (ViewGroup)inflater.inflate(R.layout.nrd_account_subscribe_step_2, (ViewGroup) findViewById(R.id.nrd_account_subscribe_step_1_layout));
        
        setContentView(screenLayout);

        //Wire up handlers for the subscriber number and zip code fields
        txtSubscriberNumber = (EditText)findViewById(R.id.txtPrintSubscriberNumber);
        // Both fields share this activity as their editor listener, so onEditorAction handles
        // Enter in either of them.
        txtSubscriberNumber.setOnEditorActionListener(this);
        txtZipCode = (EditText)findViewById(R.id.txtZipCode);
        txtZipCode.setOnEditorActionListener(this);
        btnValidateSubscriberNumber = (Button)screenLayout.findViewById(R.id.btnStep2ValidateSubscriberNumber);
        btnValidateSubscriberNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validatePrintSubClicked();
			}
		});
        // The credentials chosen in the previous step arrive as extras; they are used in the
        // validation query and forwarded to step 3.
        Intent intent = getIntent();
        if(intent != null){
        	username = intent.getStringExtra(NRConstants.EXTRA_NRD_SIGNUP_USERNAME);
        	password = intent.getStringExtra(NRConstants.EXTRA_NRD_SIGNUP_PASSWORD);
        }
	}

	/**
	 * On an Enter or Search key event, hides the soft keyboard for both fields. Editor actions
	 * that arrive with a null event do nothing. The else branch logs for any other key code.
	 * Returning false leaves the default editor handling in place.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (event != null) {
        	int code = event.getKeyCode();
        	if(code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_SEARCH){
        		InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        		in.hideSoftInputFromWindow(txtSubscriberNumber.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        		in.hideSoftInputFromWindow(txtZipCode.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }else{
            	Log.d("Ebsco","even is null.");
            }
        }
        return false;
    }
	
    /**
     * Only length is checked, so a field holding just spaces passes. Each valid click creates and
     * runs a new task; otherwise an error dialog appears and no request is made.
     */
    protected void validatePrintSubClicked() {
    	if((txtSubscriberNumber.getText().toString().length() > 0)
    	&& (txtZipCode.getText().toString().length() > 0)){
    		PerformValidateSubscriptionTask appTask = new PerformValidateSubscriptionTask(this);
        	appTask.execute();
    	}else{
		    AlertDialog alertDialog = new AlertDialog.Builder(this)
		    .setTitle("Error")
		    .setMessage("Please enter all fields.")
		    .create();
		    alertDialog.show();
    	}
    }
        
    /**
     * Shows whatever message holds: a network or server error, a parse failure, the server's
     * message element, or the raw response text.
     */
    protected void showResults(){
	    AlertDialog alertDialog = new AlertDialog.Builder(this)
	    .setTitle("Error")
	    .setMessage(this.message)
	    .create();
	    alertDialog.show();
    }
    
	/**
	 * Runs on the task's background thread. Returns true only when the download succeeds, parsing
	 * throws nothing, and statusResult ends up equal to 1.
	 */
	protected boolean subscriptionIsValidated(){
		boolean isValidated = false;
		boolean networkAvail = Utilities.isNetworkAvailable();
	    if(!networkAvail){
		    // Shown by after() on the main thread, through showResults().
		    this.message = "Network connectivity is required to create your NR / Digital account.";
		    return false;
	    }
		
		
		String subNumber = this.txtSubscriberNumber.getText().toString();
		String zipCode = this.txtZipCode.getText().toString();
		
		// Each value is URL-encoded with Uri.encode, so a space in the zip code becomes %20 in the
		// query string.
		StringBuilder postUrl = new StringBuilder()
        .append("https://www.magazine.example/nrd/ios/api_validate_subscriber?sub_number=")
        .append(Uri.encode(subNumber))
        .append("&zip=")
        .append(Uri.encode(zipCode))
        .append("&username=")
        .append(Uri.encode(username));
		
		// The answer is written to a fixed file under DATA_PATH, replaced on each run, and then
		// read back by the parser.
		String inputFilePath = NRConstants.DATA_PATH +  "LoginResult.xml";
		// Without an answer, no earlier file is read in its place.
    	if (!DataHelper.downloadURLToPath(postUrl.toString(), inputFilePath)) {
    		this.message = "The NR / Digital server could not be reached. Please try again.";
    		return false;
    	}
		
        try {
			NRDAccountPrintSubResultParser parser = new NRDAccountPrintSubResultParser(inputFilePath);
			parser.parse();
			// statusResult is read only after parse() returns, because the parser's listeners set
			// it while the document is walked.
			if(this.statusResult == 1){
				isValidated = true;
			}
		} catch (Exception e) {
			// Any failure while reading or parsing the response ends here, and the method returns
			// false, so the task reports "fail" with this message.
			Log.e(NRApplication.APP_NAME, e.getMessage(), e);
			this.message = "The NR / Digital server's answer could not be read. Please try again.";
		}
				
		return isValidated;
	}
	
	/**
	 * When the next step finishes with RESULT_OK, this activity passes the same result and data to
	 * its own caller and closes, ending the chain. Any other result code leaves the user on this
	 * screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	
	/**
	 * Registers SAX text listeners on children of a root element named result; each listener
	 * copies an element's text into a field of the outer activity.
	 */
	private class NRDAccountPrintSubResultParser {

		static final String RSS = "rss";
		protected final String fileName;

		public NRDAccountPrintSubResultParser(String fileName) {
			this.fileName = fileName;
		}

		public void parse() {
			final Issue currIssue = new Issue();

			NamespaceSupport ns = new NamespaceSupport();
			ns.pushContext();
			ns.declarePrefix("", "http://www.w3.org/1999/xhtml");
			ns.declarePrefix("dc", "http://www.purl.org/dc#");

			RootElement root = new RootElement("result");
			final List<String> articles = new ArrayList<String>();
							
			root.setEndElementListener(new EndElementListener(){
				public void end() {
					Log.d("EbscoParsing","searchResponse found.");
				}
			});
			Element parent = root.getChild("first_name");
			parent.setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					printsubName = body;
				}
			});									

			parent = root.getChild("last_name");
			parent.setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					printsubName += " " + body;
				}
			});									

			parent = root.getChild("address_1");
			parent.setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					printsubAddress1 = body;
				}
			});									

			parent = root.getChild("address_2");
			parent.setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					printsubAddress2 = body;
				}
			});									

			parent = root.getChild("postal_code");
			parent.setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					printsubZip = body;
				}
			});									

			parent = root.getChild("city");
			parent.setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					printsubCity = body;
				}
			});									

			parent = root.getChild("state_province");
			parent.setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					printsubState = body;
				}
			});									

			parent = root.getChild("country");
			parent.setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					printsubCountry = body;
				}
			});									

			parent = root.getChild("status");
			parent.setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					// A missing number or text that is not an integer makes parseInt throw. The
					// exception leaves Xml.parse, is wrapped at the catch below, and ends in the
					// unreadable-answer message.
					statusResult = Integer.parseInt(body);
				}
			});									

			parent = root.getChild("message");
			parent.setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					message = body;
				}
			});									

			parent = root.getChild("price");
			parent.setEndTextElementListener(new EndTextElementListener(){
				public void end(String body) {
					// For example, "19.5" becomes 19.5f, which the success dialog shows as
					// "$19.50"; text that is not a number fails the same way as a bad status.
					price = Float.parseFloat(body);
				}
			});									


			//Real parsing
			try {
				String fullXML = DataHelper.getStringFromLocalFile(fileName);
				// This is a substring test over the whole text, so any response containing the
				// word result anywhere is parsed as XML.
				if(fullXML.contains("result")){
					Xml.parse(fullXML, root.getContentHandler());
					if(printsubName != null){
						// Removes the surrounding space left when last_name is appended.
						printsubName = printsubName.trim();
					}
				}else{
					// Not a result document: the raw response becomes the error message
					statusResult = 0;
					message = fullXML;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				// Rethrown unchecked so that subscriptionIsValidated's catch sets its
				// unreadable-answer message and returns false.
				throw new RuntimeException(e);
			}
		}
	}
	
	
	
	
	
	/**
	 * The background result is the string "success" or "fail", and after() compares it to choose
	 * the dialog.
	 */
	private class PerformValidateSubscriptionTask extends BetterAsyncTask<String, Void, String> {
		private ProgressDialog progress;
		private static final String TAG = "PerformCreateAccountTask";

		public PerformValidateSubscriptionTask(Context context) {
			super(context);
			disableDialog();
		}

		@Override
		protected void before(Context context) {

			// Not cancelable, so the user cannot dismiss it while the request runs; after()
			// dismisses it before showing any result.
			this.progress = new ProgressDialog(context);
			this.progress.setIndeterminate(true);
			this.progress.setCancelable(false);
			this.progress.setTitle(R.string.app_name);
			this.progress.setMessage("Validating your subscription");
			this.progress.show();
		}

		@Override
		protected String doCheckedInBackground(Context context, String... params) {
			String returnValue = "success";

			if(!subscriptionIsValidated()){
				returnValue = "fail";
			}
			return returnValue;
		}

		@Override
		protected void after(Context context, String ret) {
			Log.d(TAG, "Task Completed");
			progress.dismiss();

			// The DecimalFormat pattern always gives two decimals with a dollar sign, for example
			// 7f becomes "$7.00".
			if(ret.equals("success")) {
			
				DecimalFormat money = new DecimalFormat("$0.00");
				AlertDialog alertDialog = new AlertDialog.Builder(NRDAccountStep2Activity.this)
			    .setTitle("Success")
			    .setMessage("Subscription validated, your subscription is now " + money.format(price) + ". Please enter your payment information.")
			    .create();

			    // Ok starts step 3 with the credentials, the price and every parsed subscriber
			    // field; fields the response lacked are sent as null extras.
			    class continueOKClick implements DialogInterface.OnClickListener {
			        public void onClick(DialogInterface dialog, int which) {
			             Intent intent = new Intent(NRDAccountStep2Activity.this, NRDAccountStep3Activity.class);
			            
			             intent.putExtra(NRConstants.EXTRA_NRD_SIGNUP_USERNAME, NRDAccountStep2Activity.this.username );
			             intent.putExtra(NRConstants.EXTRA_NRD_SIGNUP_PASSWORD, NRDAccountStep2Activity.this.password);
			             intent.putExtra(NRConstants.EXTRA_NRD_SIGNUP_PRICE, NRDAccountStep2Activity.this.price);
			             intent.putExtra(NRConstants.EXTRA_NRD_PRINTSUB_NAME, NRDAccountStep2Activity.this.printsubName);
			             intent.putExtra(NRConstants.EXTRA_NRD_PRINTSUB_ADDR1, NRDAccountStep2Activity.this.printsubAddress1);
			             intent.putExtra(NRConstants.EXTRA_NRD_PRINTSUB_ADDR2, NRDAccountStep2Activity.this.printsubAddress2);
			             intent.putExtra(NRConstants.EXTRA_NRD_PRINTSUB_CITY, NRDAccountStep2Activity.this.printsubCity);
			             intent.putExtra(NRConstants.EXTRA_NRD_PRINTSUB_STATE, NRDAccountStep2Activity.this.printsubState);
			             intent.putExtra(NRConstants.EXTRA_NRD_PRINTSUB_ZIP, NRDAccountStep2Activity.this.printsubZip);
			             intent.putExtra(NRConstants.EXTRA_NRD_PRINTSUB_COUNTRY, NRDAccountStep2Activity.this.printsubCountry);
			            	
			             // Started for a result so that a RESULT_OK from step 3 comes back through
			             // onActivityResult and closes this step as well.
			             startActivityForResult(intent, 0);
			             NRDAccountStep2Activity.this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			        }
			    }
			    alertDialog.setButton("Ok", new continueOKClick());
			    alertDialog.show();
				
			}else{
				showResults();
			}
		}

		@Override
		protected void onCancelled() {
			Log.d(TAG, "Task Cancelled");
		}

		@Override
		protected void handleError(Context context, Exception e) {
			e.printStackTrace();
		}
	}
	

}
