/*
 * Creates an account from a username, email and password entered twice, first checking the fields
 * locally and then sending them from a background task. The task posts an encoded form to the
 * account-creation endpoint, saves the reply to a local file, and reads its status, message and
 * price from the XML. A status of 1 leads to a success dialog whose Ok button opens the next
 * signup step. Any other outcome shows `message` in an error dialog. The fields username,
 * password, price, message and statusResult are written on the worker thread by doCreateAccount
 * and the parser, then read by after() and showResults on the main thread. When a later step
 * returns RESULT_OK, this screen passes that result back and closes.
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

import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.helpers.NamespaceSupport;

public class NRDAccountStep1Activity extends Activity implements TextView.OnEditorActionListener {
	ViewGroup screenLayout;
	EditText txtEmail;
	EditText txtUsername;
	EditText txtPassword;
	EditText txtPasswordConfirm;
	Button btnCreateAccount;
	public String username;
	public String password;
	/**
	 * Set only from the reply's status element by the parser. doCreateAccount treats the value 1
	 * as success.
	 */
	public int statusResult;
	/**
	 * Parsed from the reply's price element and forwarded to the next step as a float extra.
	 */
	public float price;
	/**
	 * Text shown by showResults. It is set by the error paths of doCreateAccount, by the reply's
	 * message element, or by handleError.
	 */
	public String message;
	PopupWindow pw;
	boolean showBothImages = false;
	boolean ebscoPurchaseIsRequired = true;

	/**
	 * Both dates are reset to null at the start of each parse and are not assigned anywhere else
	 * in this class.
	 */
	public Date firstIssueDate = null;
	public Date expiresDate = null;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupViews();

	}

	private void setupViews() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		screenLayout = (ViewGroup) inflater.inflate(
				R.layout.nrd_account_subscribe_step_1,
				(ViewGroup) findViewById(R.id.nrd_account_login_layout));

		setContentView(screenLayout);

		txtUsername = (EditText) findViewById(R.id.txtUsername);
		txtUsername.setOnEditorActionListener(this);

		txtEmail = (EditText) findViewById(R.id.txtEmail);
		txtEmail.setOnEditorActionListener(this);

		txtPassword = (EditText) findViewById(R.id.txtPassword);
		txtPassword.setOnEditorActionListener(this);

		txtPasswordConfirm = (EditText) findViewById(R.id.txtPasswordConfirm);
		txtPasswordConfirm.setOnEditorActionListener(this);

		btnCreateAccount = (Button) screenLayout
				.findViewById(R.id.btnStep1Confirm);
		btnCreateAccount.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				createAccountClicked();
			}
		});

		// When launched with a signup username, the username field is prefilled and focus moves to
		// the password field, so the user types the password next.
		Intent intent = getIntent();
		if (intent != null) {
			String signupResult = intent.getStringExtra(NRConstants.EXTRA_NRD_SIGNUP_USERNAME);

			if (signupResult != null) {
				txtUsername.setText(signupResult);
				txtPassword.requestFocus();	
			}
		}

	}

	/**
	 * Hides the soft keyboard when any of the four fields reports an Enter or Search key event.
	 * IME action buttons arrive with a null event and do nothing here. Returning false leaves the
	 * event unconsumed, so the default editor behaviour still runs.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (event != null) {
			int eventCode = event.getKeyCode();

			if (eventCode != KeyEvent.KEYCODE_ENTER
					&& eventCode != KeyEvent.KEYCODE_SEARCH) {
				Log.d("Ebsco", "even is null.");
			} else {
				InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				in.hideSoftInputFromWindow(txtPassword
						.getApplicationWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return false;
	}

	protected void createAccountClicked() {
		// The empty-field check comes first, so the mismatch message appears only when all four
		// fields are filled. For example, two empty password fields give "Please enter all
		// fields." rather than "Passwords do not match."
		if (txtPassword.getText().toString().isEmpty()
				|| txtPasswordConfirm.getText().toString().isEmpty()
				|| txtUsername.getText().toString().isEmpty()
				|| txtEmail.getText().toString().isEmpty()) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(
					"Error").setMessage("Please enter all fields.").create();
			alertDialog.show();
		} else if (!txtPassword.getText().toString().equals(
				txtPasswordConfirm.getText().toString())) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(
					"Error").setMessage("Passwords do not match.").create();
			alertDialog.show();
		} else {
			// A new task is built on every click because a task instance can be executed only
			// once.
			PerformCreateAccountTask t = new PerformCreateAccountTask(this);
			t.execute();
		}
	}

	protected void showResults() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(
				"Error").setMessage(message).create();
		alertDialog.show();
	}

	/**
	 * Runs on the worker thread from doCheckedInBackground. It returns true only when the reply
	 * was downloaded, parsed and carried status 1. If the status is anything else, the message
	 * shown is whatever the reply's message element set.
	 */
	protected boolean doCreateAccount() {

		// Check if network connections are available
		if (!Utilities.isNetworkAvailable()) {
			// Shown by after() on the main thread, through showResults().
			message = "Network connectivity is required to create your NR / Digital account.";
			return false;
		}

		// Otherwise, we can proceed

		username = txtUsername.getText().toString();
		password = txtPassword.getText().toString();
		String email = txtEmail.getText().toString();
		// Generate the url, and the form sent as its POST body

		String url = "https://www.magazine.example/nrd/ios/api_create_account";
		// Uri.encode percent-encodes each value so that an & or = inside it cannot split the form.
		// For example, the password a&b is sent as a%26b.
		String form = "username=" + Uri.encode(username) + "&password="
				+ Uri.encode(password) + "&email=" + Uri.encode(email);

		// Generate the pathway for the local file
		String pathname = NRConstants.DATA_PATH + "LoginResult.xml";

		// Download the account creation result; without one, no earlier file is read in its place
		if (!DataHelper.downloadURLToPath(url, form, pathname)) {
			message = "The NR / Digital server could not be reached. Please try again.";
			return false;
		}

		// Parse the file
		try {
			// The parser's callbacks write statusResult, message and price directly into this
			// activity's fields.
			NRDAccountCreateParser parser = new NRDAccountCreateParser(pathname);
			parser.parse();

			if (statusResult == 1) {
				return true;
			}

		} catch (Exception e) {
			// This catch also receives the RuntimeException from parse, including one caused by
			// status or price text that is not a number.
			Log.e(NRApplication.APP_NAME, e.getMessage(), e);
			message = "The NR / Digital server's answer could not be read. Please try again.";
		}

		return false;
	}

	/**
	 * Returns "success" or "fail" from the worker thread, and after() chooses which dialog to show
	 * from that string.
	 */
	private class PerformCreateAccountTask extends
			BetterAsyncTask<String, Void, String> {
		private ProgressDialog progress;
		private static final String TAG = "PerformCreateAccountTask";

		public PerformCreateAccountTask(Context context) {
			super(context);
			// Turns off the library's own dialog because before() shows its own ProgressDialog.
			this.disableDialog();
		}

		protected void before(Context context) {
			progress = new ProgressDialog(context);
			progress.setIndeterminate(true);
			// Not cancelable, so the user cannot dismiss the progress dialog while the request is
			// still running.
			progress.setCancelable(false);
			progress.setTitle(R.string.app_name);
			progress.setMessage("Creating Account");

			progress.show();
		}

		protected String doCheckedInBackground(Context c, String... parms) {
			String returnValue = "success";

			boolean didSucceed = doCreateAccount();

			if (!didSucceed)
				returnValue = "fail";

			return returnValue;
		}

		protected void after(Context context, String ret) {
			Log.d(TAG, "Task Completed");

			// The progress dialog is dismissed before either the result dialog or the error dialog
			// is shown.
			progress.dismiss();

			if (ret.equals("success")) {
				AlertDialog alertDialog = new AlertDialog.Builder(
						NRDAccountStep1Activity.this).setTitle("Success")
						.setMessage("Account created.").create();

				// Ok starts the next step for a result with request code 0, and onActivityResult
				// then handles its outcome.
				alertDialog.setButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(
										NRDAccountStep1Activity.this,
										NRDAccountStep1Point5Activity.class);
								intent
								.putExtra(
										NRConstants.EXTRA_NRD_SIGNUP_USERNAME,
										username);
								intent
								.putExtra(
										NRConstants.EXTRA_NRD_SIGNUP_PASSWORD,
										password);
								intent
								.putExtra(
										NRConstants.EXTRA_NRD_SIGNUP_PRICE,
										price);

								startActivityForResult(intent, 0);
								overridePendingTransition(R.anim.slide_in,
										R.anim.slide_out);
							}
						});

				alertDialog.show();
			} else {
				showResults();

			}

		}

		protected void onCancelled() {
			Log.d(TAG, "Task Cancelled");
		}

		/**
		 * Called instead of after() when the background work throws an exception that
		 * doCreateAccount did not catch. It overwrites any earlier message with a generic one.
		 */
		protected void handleError(Context context, Exception error) {
			error.printStackTrace();
			progress.dismiss();
			message = "Your NR / Digital account could not be created. Please try again.";
			showResults();
		}
	}

	// Pass a successful result from the later signup steps back to the caller.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result code, such as the user going back, keeps this screen open so the user
		// can try again.
		if (resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	private class NRDAccountCreateParser {

		protected final String fileName;
		static final String RSS = "rss";

		public NRDAccountCreateParser(String fileNameToParse) {
			this.fileName = fileNameToParse;

		}

		/**
		 * Builds an android.sax listener tree under the root element result with the children
		 * status, message and price. Xml.parse then drives the tree, and each listener writes its
		 * field when the matching end tag is reached. Elements that are absent leave their fields
		 * unchanged.
		 */
		public ArrayList<Issue> parse() {
			NamespaceSupport contentSpace = new NamespaceSupport();
			contentSpace.pushContext();
			contentSpace.declarePrefix("", "http://www.w3.org/1999/xhtml");
			contentSpace.declarePrefix("dc", "http://www.purl.org/dc#");

			firstIssueDate = null;
			expiresDate = null;

			RootElement root = new RootElement("result");
			final ArrayList<Issue> currentIssues = new ArrayList<Issue>();

			Element status = root.getChild("status");

			root.setEndElementListener(new EndElementListener() {
				public void end() {
					Log.d("AccountParsing", "end found.");
				}
			});

			status.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					// Integer.parseInt rejects text that is not numeric or is padded with
					// whitespace, and that exception surfaces through the catch below.
					statusResult = Integer.parseInt(body);
				}
			});

			Element messageElement = root.getChild("message");

			messageElement.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					message = body;
				}
			});

			Element priceElement = root.getChild("price");

			priceElement.setEndTextElementListener(new EndTextElementListener() {
				public void end(String body) {
					price = Float.parseFloat(body);
				}
			});

			try {
				String xml = DataHelper.getStringFromLocalFile(fileName);
				Xml.parse(xml, root.getContentHandler());
			} catch (Exception e) {
				e.printStackTrace();
				// The exception is wrapped in a RuntimeException so that doCreateAccount's catch
				// sets the message saying the answer could not be read.
				throw new RuntimeException(e);
			}

			return currentIssues;

		}
	}

}
