/*
 * Shows the account screen for a logged-in user: a title that depends on whether the user is a
 * print subscriber, the subscription start and expiry dates, and, when the launching intent names
 * an issue or article, a note that it falls outside the subscription along with a buy button.
 * Buying creates a billing service and a purchase observer, picks a product ID and requests the
 * purchase. When the observer sees PURCHASED, it marks the product as purchased in Preferences
 * and, unless a restore is running, starts LogPurchaseTask. On success that task returns RESULT_OK
 * and the item's identifier to the caller, then finishes. Restore shares the same billing fields,
 * and the restoreTransactionsCalled flag tells the observer to skip logging.
 */
package com.valredor.nr.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.github.droidfu.concurrent.BetterAsyncTask;
import com.valredor.nr.R;
import com.valredor.nr.biz.Issue;
import com.valredor.nr.biz.IssueList;
import com.valredor.nr.inappbilling.BillingService;
import com.valredor.nr.inappbilling.Consts;
import com.valredor.nr.inappbilling.PurchaseObserver;
import com.valredor.nr.inappbilling.ResponseHandler;
import com.valredor.nr.util.IssueDownloader;
import com.valredor.nr.util.NRConstants;
import com.valredor.nr.util.Preferences;
import com.valredor.nr.util.Utilities;

import java.util.Date;

public class AccountLoggedInActivity extends Activity {
	
	/**
	 * Root view built by setupViews; onCreate hands it to setContentView.
	 */
	ViewGroup screenLayout;
	boolean showBothImages=false;
	boolean ebscoPurchaseIsRequired=true;
	
	/**
	 * Issue or article named by the launching intent, or null; it gates the purchase UI and is
	 * read by the observer when a purchase completes.
	 */
	Issue issue;
    PopupWindow pw;
	
    /**
     * Created when a restore starts and dismissed only in onRestoreTransactionsResponse.
     */
    ProgressDialog restoreDialog;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because it builds screenLayout.
		setupViews();
		this.setContentView(screenLayout);
	}
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        // The billing service exists only once a purchase or restore has been started, so it may
        // still be null here.
        if (mBillingService != null) {
            mBillingService.unbind();
        }
    }
    
	private void setupViews(){
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		screenLayout = (ViewGroup)inflater.inflate(R.layout.account_logged_in, (ViewGroup) findViewById(R.id.logged_in_layout));
		
		Button btnNRD = (Button) screenLayout.findViewById(R.id.btnNRDLogout);
		btnNRD.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonNRDLogoutClicked();
			}
		});
		
		
		// Resolved before the branch below, which decides whether purchase controls are shown.
		this.issue = getIssueFromIntent();
		
		TextView tvTitle = (TextView) this.screenLayout.findViewById(R.id.tvTitle);
		if (Preferences.getInstance().getUserIsPrintSubscriber()){
			tvTitle.setText("Print subscriber account: " + Preferences.getInstance().getLoggedInUser());
		} else {
			tvTitle.setText("NR / Digital Account: " + Preferences.getInstance().getLoggedInUser());
		}
		
		Button btnPurchaseSingle = (Button) this.screenLayout.findViewById(R.id.btnPurchaseSingleIssue);
		Button btnRestoreIssues = (Button) this.screenLayout.findViewById(R.id.btnRestoreIssues);
		TextView tvMessage = (TextView) this.screenLayout.findViewById(R.id.tvMessage);
		TextView tvStartDate = (TextView) this.screenLayout.findViewById(R.id.tvLoggedInStartDate);
		TextView tvEndDate = (TextView) this.screenLayout.findViewById(R.id.tvLoggedInEndDate);
		
		String latestString=Utilities.getInstance().dateFormatLonger.format(Preferences.getInstance().getUserEarliestDateLatest());
		String expiresString=Utilities.getInstance().dateFormatLonger.format(Preferences.getInstance().getUserExpirationDateLatest());
		tvStartDate.setText("Subscribed: " + latestString);
		tvEndDate.setText("Expires: " + expiresString);
		
		// Hidden whether or not an issue is present.
		btnRestoreIssues.setVisibility(View.GONE);
		
		if (this.issue != null){
			btnPurchaseSingle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					buttonPurchaseSingleClicked();
				}
			});
			btnRestoreIssues.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					btnRestoreIssuesClicked();
				}
			});
			String message;
			// Only the wording differs: article for EBSCO items, issue otherwise.
			if (issue.isEbsco){
				message="You have an active subscription, however this article falls outside your active subscription period.";
			} else {
				message="You have an active subscription, however this issue falls outside your active subscription period.";
			}
			
			// An expiry date earlier than the issue date adds a hint to re-validate by logging out
			// and in; otherwise the message stays as is.
			Date d=Preferences.getInstance().getUserExpirationDateLatest();
			if (d.before(issue.issueDate)){
				message+=" If you have since renewed your subscription, please re-validate your subscription by logging out and back in.";
			}
			tvMessage.setText(message);
		} else {
			// With no issue, the screen only shows the account details and logout.
			btnPurchaseSingle.setVisibility(View.GONE);
			tvMessage.setVisibility(View.GONE);
		}
	}	
	
    protected void btnRestoreIssuesClicked() {
    	boolean networkAvail=Utilities.isNetworkAvailable();
    	if (!networkAvail){
			AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("Error")
					.setMessage("Network connectivity is required to download issues.").create();
			alertDialog.show();
    	} else {
 		   // Each click builds a fresh handler, observer and service, replacing any earlier ones;
 		   // registering the observer routes billing callbacks to this activity.
 		   mHandler = new Handler();
		   mPurchaseObserver = new MyPurchaseObserver(mHandler);
		   ResponseHandler.register(mPurchaseObserver);
		   mBillingService = new BillingService();
		   mBillingService.setContext(this);
		   // Check if billing is supported.
			if (!mBillingService.checkBillingSupported()) {
				showDialog(DIALOG_CANNOT_CONNECT_ID);
			}
			
			
	        // Set before the request, so PURCHASED callbacks during the restore mark products
	        // without starting LogPurchaseTask.
	        restoreTransactionsCalled = true;
	        // Non-cancelable, so it blocks the screen until the restore response arrives.
	        restoreDialog = new ProgressDialog(this);
	        restoreDialog.setIndeterminate(true);
	        restoreDialog.setCancelable(false);
	        restoreDialog.setTitle(R.string.app_name);
	        restoreDialog.setMessage("Restoring purchases");
	        restoreDialog.show();
			
			if (!mBillingService.restoreTransactions()) {
				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			}
			
			
    	}
    }
    
    /**
     * True after a restore starts and reset to false by each purchase click; read in
     * onPurchaseStateChange.
     */
    boolean restoreTransactionsCalled=false;

    
    
    private static final String TAG = "Purchase";
	private MyPurchaseObserver mPurchaseObserver;
	private Handler mHandler;
	private BillingService mBillingService = null;

  	
	
	/**
	 * Posts the purchase of issue to the server through IssueDownloader in the background; the
	 * caller must set issue before execute.
	 */
	private class LogPurchaseTask extends BetterAsyncTask<String, Void, String> {
	    private final static String TAG = "LogPurchaseTask";

	    private ProgressDialog progress = null;

	    public Issue issue;
	    
	    public LogPurchaseTask(Context context) {
	        super(context);
	        // Turns off the library's own dialog so before() can show this one instead.
	        disableDialog();
	    }

	    @Override
	    protected void before(Context context) {
	        progress = new ProgressDialog(context);
	        progress.setIndeterminate(true);
	        progress.setCancelable(false);
	        progress.setTitle(R.string.app_name);
	        progress.setMessage("Recording your purchase");
	        progress.show();
	    }


	    @Override 
	    protected String doCheckedInBackground(Context context, String... strings) {
	        String returnValue="hi";
	        
	        // The server reply string; after() treats any reply containing "Success" as recorded.
	        returnValue=IssueDownloader.getInstance().logPurchase(this.issue);
	        
	        return returnValue;
	    }

	    @Override
	    protected void after(Context context, String ret) {
	        Log.d(TAG, "Task Completed");
	        progress.dismiss();
	        // The result intent carries the article info ID for EBSCO items or the date string
	        // otherwise, plus a download flag of 1. RESULT_OK and finish then return it to the
	        // caller. On failure only an alert appears and the activity stays open.
	        if (ret.contains("Success")){
	        	Intent i = new Intent(Intent.ACTION_VIEW);
	        	if (this.issue.isEbsco){
		        	i.putExtra(NRConstants.EXTRA_ARTICLE_INFO_ID, this.issue.articleInfoID);
	        	} else {
                	i.putExtra(NRConstants.EXTRA_DATE_STRING, this.issue.dateString);
	        	}
                i.putExtra("nr.extra.purchaseoccured_download_issue",1);
                setResult(RESULT_OK, i);
                finish();
	        } else {
				AlertDialog alertDialog = new AlertDialog.Builder(AccountLoggedInActivity.this).setTitle("Error")
						.setMessage("Error saving your purchase.").create();
				alertDialog.show();
	        }
	    }

	    
	    @Override
	    protected void onCancelled() {
	        Log.d(TAG, "Task Cancelled");
	        // The progress dialog is not cancelable, so it has to be dismissed here and in
	        // handleError or it would stay on screen.
	        progress.dismiss();
	    }

	    @Override
	    protected void handleError(Context context, Exception error) {
	    	error.printStackTrace();
	        progress.dismiss();
	    }
	    
	    
	}
  
	/**
	 * IDs passed to showDialog and mapped to messages in onCreateDialog.
	 */
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
  	
	
	
	
    protected void buttonPurchaseSingleClicked() {
    	boolean networkAvail=Utilities.isNetworkAvailable();
    	if (!networkAvail){
			AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("Error")
					.setMessage("Network connectivity is required to download issues.").create();
			alertDialog.show();
    	} else {
    		// Cleared so the PURCHASED callback for this purchase does log it to the server.
    		this.restoreTransactionsCalled=false;
 		   mHandler = new Handler();
		   mPurchaseObserver = new MyPurchaseObserver(mHandler);
		   ResponseHandler.register(mPurchaseObserver);
		   mBillingService = new BillingService();
		   mBillingService.setContext(this);
		   // Check if billing is supported.
			if (!mBillingService.checkBillingSupported()) {
				showDialog(DIALOG_CANNOT_CONNECT_ID);
			}
			
			//try and get productid.
			String productID;
			// Later rules override earlier ones: the issue's own ID, then "single_article" for
			// EBSCO items, then the test ID. For example, an EBSCO article with test purchases
			// enabled requests "android.test.purchased".
			productID=this.issue.getProductID();
			if (this.issue.isEbsco){
				productID="single_article";
			}
			if (NRConstants.useTestPurchases()){
				productID="android.test.purchased";
			}
			if (!mBillingService.requestPurchase(productID, null/*developerPayload*/)) {
				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			}
    	}
    }    
	  
    
    
	@Override
	protected Dialog onCreateDialog(int id) {
		// Unknown IDs return null, so no dialog is shown.
		switch (id) {
		case DIALOG_CANNOT_CONNECT_ID:
			return createDialog("Purchase Error.", "Cannot connect to store.");
		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			return createDialog("Purchase Error.", "Purchase not support for this device.");
		default:
			return null;
		}
	}    

	/**
	 * Despite the parameter names, both are literal text, not resource IDs; the OK button has no
	 * listener and just dismisses.
	 */
	private Dialog createDialog(String titleId, String messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId)
		.setIcon(android.R.drawable.stat_sys_warning)
		.setMessage(messageId)
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok, null);
		
		return builder.create();
	}    
  
	/**
	 * Clears the stored account, opens the not-logged-in screen with a slide animation, and
	 * finishes this one so it is not returned to.
	 */
	protected void buttonNRDLogoutClicked() {
		Preferences.getInstance().clearUserAccount();
		Intent intent = new Intent(this,AccountNotLoggedInActivity.class);
		startActivityForResult(intent,0);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		finish();
	}

	/**
	 * Opens the signup web view; its result is handled in onActivityResult.
	 */
	protected void buttonNRDSubscribeClicked() {
		Intent intent = new Intent(this,NRDSignupWebviewActivity.class);
		startActivityForResult(intent,0);
	}
	
	/**
	 * The date string extra takes precedence; only when it is absent is the article info ID extra
	 * used for an EBSCO lookup.
	 */
	private Issue getIssueFromIntent(){
		Issue issue=null;
		Intent intent = getIntent();
		if (intent!=null){
			String intentString = intent.getStringExtra(NRConstants.EXTRA_DATE_STRING);
			if (intentString!=null){
				issue=IssueList.getInstance().getIssueByDateString(intentString);
			} else {
				intentString = intent.getStringExtra(NRConstants.EXTRA_ARTICLE_INFO_ID);
				issue=IssueList.getInstance().getEbscoIssueByArticleID(intentString);
			}
		}
		return issue;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Applied on every return, whatever the result.
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
		// If the user is now logged in, this screen has served its purpose. Otherwise a username
		// returned by signup opens the login screen pre-filled.
		if (resultCode==RESULT_OK){
			if (Preferences.getInstance().userIsLoggedIn()){
				this.finish();
			} else {
				String result=data.getStringExtra(NRConstants.EXTRA_NRD_SIGNUP_USERNAME);
				if (result!=null){
					Intent intent = new Intent(this,NRDAccountLoginActivity.class);
					intent.putExtra(NRConstants.EXTRA_NRD_SIGNUP_USERNAME, result);
					startActivityForResult(intent,0);
				}
			}
		}
	}	
	  
	  
	
	
	
    /**
     * Receives billing callbacks through the handler passed to PurchaseObserver and reacts on this
     * activity's screen and state.
     */
    private class MyPurchaseObserver extends PurchaseObserver {
        public MyPurchaseObserver(Handler handler) {
            super(AccountLoggedInActivity.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            if (!supported) {
                showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            } 
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
            if (developerPayload != null) {
                Log.d(TAG, purchaseState + "\n\t" + developerPayload);
            }

            // Marks the product ID of this activity's issue, not the itemId argument, and flags
            // the issue as purchased.
            if (purchaseState == Consts.PurchaseState.PURCHASED) {
                Log.d("Purchased!", purchaseState + "\n\t" + developerPayload + "\n\t" + itemId);
                //update the preferences with the product ID
                String productID = AccountLoggedInActivity.this.issue.getProductID();
            	Preferences.getInstance().setProductIDAsPurchased(productID);
            	AccountLoggedInActivity.this.issue.isPurchasedThroughiTunes=true;
            	// During a restore the purchase is only recorded locally; otherwise it is also
            	// logged to the server.
            	if (!restoreTransactionsCalled){
	                LogPurchaseTask t = new LogPurchaseTask(AccountLoggedInActivity.this);
	                t.issue=AccountLoggedInActivity.this.issue;
	                t.execute();
            	}
            } else if (purchaseState == Consts.PurchaseState.CANCELED) {
    			AlertDialog alertDialog = new AlertDialog.Builder(AccountLoggedInActivity.this).setTitle("Canceled")
					.setMessage("Purchase canceled.").create();
    			alertDialog.show();
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
            // Only logged; a user cancel gets no handling here, since a CANCELED state change
            // shows its own alert.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
	            Log.i(TAG, "purchase was successfully sent to server");
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
        	// Dismissed for any response code, before the success or error alert.
        	restoreDialog.dismiss();
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
    			AlertDialog alertDialog = new AlertDialog.Builder(AccountLoggedInActivity.this).setTitle("Success")
					.setMessage("Your individual issue purchases have been restored.").create();
    			alertDialog.show();
            } else {
    			AlertDialog alertDialog = new AlertDialog.Builder(AccountLoggedInActivity.this).setTitle("Error")
				.setMessage("Error restoring individual purchases.").create();
    			alertDialog.show();
            }
        }
    }	    
	
	
}
