/*
 * Shown when the user is not signed in, this screen offers sign-in, a subscription, a single-issue
 * or single-article purchase and, when made visible, a restore of past purchases. The target issue
 * comes from the launching intent's extras. The purchase and restore buttons each register a
 * MyPurchaseObserver with ResponseHandler and bind a BillingService to this activity. A PURCHASED
 * callback marks the product purchased in Preferences and, for new purchases, runs
 * LogPurchaseTask, which on success returns RESULT_OK with a download flag and finishes. Child
 * screens are started for a result, and onActivityResult routes their outcome onward.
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

public class AccountNotLoggedInActivity extends Activity {
	/**
	 * Also used by MyPurchaseObserver's log calls; LogPurchaseTask declares its own TAG that hides
	 * this one inside the task.
	 */
	private static final String TAG = "Purchase";

    PopupWindow pw;
    
    ProgressDialog restoreDialog;
    
    ViewGroup screenLayout;
    
    Issue issue;
    
    /**
     * Set true by btnRestoreIssuesClicked and false by buttonPurchaseSingleClicked; the observer
     * reads it to decide whether a PURCHASED callback still needs logging to the server.
     */
    boolean restoreTransactionsCalled=false;
    
    boolean showBothImages=false;
    
    boolean ebscoPurchaseIsRequired=true;

    
    /**
     * Stays null until the purchase or restore button is pressed; each press replaces it with a
     * new instance.
     */
    private BillingService mBillingService=null;

    private MyPurchaseObserver mPurchaseObserver;
    private Handler mHandler;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers leaving the screen without ever pressing the purchase or restore
        // button.
        if (mBillingService != null) {
            mBillingService.unbind();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because it is what fills screenLayout.
        setupViews();
        setContentView(screenLayout);
    }


    private void setupViews() {
    	// set up the root layout
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		screenLayout = (ViewGroup) inflater.inflate(R.layout.account_not_logged_in, (ViewGroup) findViewById(R.id.not_logged_in_layout));	
	
		Button btnNRD=(Button) screenLayout.findViewById(R.id.btnNRDLogin);
		btnNRD.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				buttonNRDLoginClicked();
			}
		});

		Button btnPrintLogin=(Button) screenLayout.findViewById(R.id.btnPrintLogin);
		// Hidden at start; the listener only matters if something makes the button visible again.
		btnPrintLogin.setVisibility(View.GONE);
		btnPrintLogin.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				buttonPrintLoginClicked();
			}
		});

		
		Button btnNRDSubscribe=(Button) screenLayout.findViewById(R.id.btnNRDSubsribe);
		btnNRDSubscribe.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				buttonNRDSubscribeClicked();
			}
		});
		
		// Null when the intent has neither extra or names no known issue; the branch below then
		// hides the purchase button and the title.
		issue=getIssueFromIntent();

		TextView tvTitle=(TextView) screenLayout.findViewById(R.id.tvTitle);

		
		Button btnPurchaseSingle=(Button) screenLayout.findViewById(R.id.btnPurchaseSingleIssue);		
		Button btnRestoreIssues=(Button) screenLayout.findViewById(R.id.btnRestoreIssues);
		// Hidden at start, and its listener is attached only when an issue was found.
		btnRestoreIssues.setVisibility(View.GONE);


		if (issue!=null) {
			btnPurchaseSingle.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					buttonPurchaseSingleClicked();
				}
			});

			btnRestoreIssues.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					btnRestoreIssuesClicked();
				}
			});

			// The wording follows the same isEbsco split as getStoreProductID, which sells such
			// issues under the "single_article" product.
			if (issue.isEbsco) {
				tvTitle.setText("If you have an active NR / Digital subscription, you may be able to access this article for free after logging in. If you don’t have a subscription, you may purchase the individual article for $0.99 US.");
			} else {
				tvTitle.setText("To access this issue, you must have an active NR / Digital subscription or purchase the single issue. Single-issue purchases will be available across multiple devices.");
			}
		} else {
			btnPurchaseSingle.setVisibility(View.GONE);
			tvTitle.setVisibility(View.GONE);
		}

    }
    
    
	protected void btnRestoreIssuesClicked() {
        // Created on the UI thread and handed to the observer, which receives the billing
        // callbacks for this request.
        mHandler = new Handler();

        mPurchaseObserver = new MyPurchaseObserver(mHandler);
        // Registration comes before any request so that responses to it reach this observer.
        ResponseHandler.register(mPurchaseObserver);
        mBillingService = new BillingService();
        mBillingService.setContext(this);


        // A false result only shows the cannot-connect dialog; the steps below still run.
        if (!mBillingService.checkBillingSupported()) {
            showDialog(DIALOG_CANNOT_CONNECT_ID);
        }

        // Set before the request, so the PURCHASED callbacks that the restore triggers are not
        // logged again by LogPurchaseTask.
        restoreTransactionsCalled = true;
        
        // Not cancelable; onRestoreTransactionsResponse dismisses it once the store answers.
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
	

    /**
     * activated when the Purchase Single Issue button is pressed
     */
	protected void buttonPurchaseSingleClicked() {

		// Checked before touching billing, so an offline device gets only the error dialog.
		boolean networkAvail=Utilities.isNetworkAvailable();
		if (!networkAvail) {
			AlertDialog alertDialog = new AlertDialog.Builder(
					this).setTitle("Error").setMessage("Network connectivity is required to download issues.").create();
			alertDialog.show();
			
		} else {
	        mHandler = new Handler();

	        mPurchaseObserver = new MyPurchaseObserver(mHandler);
	        ResponseHandler.register(mPurchaseObserver);
	        mBillingService = new BillingService();
	        mBillingService.setContext(this);

	        if (!mBillingService.checkBillingSupported()) {
	            showDialog(DIALOG_CANNOT_CONNECT_ID);
	        }

	        String productID=getStoreProductID();
	        
	        // Reset so that the PURCHASED callback for this purchase is logged, even after an
	        // earlier restore on this screen.
	        restoreTransactionsCalled=false;
	        if (!mBillingService.requestPurchase(productID, null)) {
	            showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
	        }
		}
	}


	/**
	 * the store product ID that is requested for the current issue
	 */
	private String getStoreProductID() {
		// Example: an issue with isEbsco set yields "single_article" in place of its own product
		// ID, and test mode overrides either case with "android.test.purchased". The observer
		// compares incoming item IDs with this value, so both must stay in step.
		String productID=issue.getProductID();
		if (issue.isEbsco) {
			productID="single_article";
		}
		if (NRConstants.useTestPurchases()) {
			productID="android.test.purchased";
		}
		return productID;
	}

    /**
     * Ids passed to showDialog; onCreateDialog turns each into its alert.
     */
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
   
    @Override
    protected Dialog onCreateDialog(int id) {
        // Any other id leaves this null, so no dialog is built.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_CANNOT_CONNECT_ID:
                dialog = createDialog(
                        "Purchase Error.","Cannot connect to store.");
                break;
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                dialog = createDialog(
                        "Purchase Error.","Purchase not support for this device.");
                break;
        }
        return dialog;
    }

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
     * activated when the Print Login button is pressed
     */
	protected void buttonPrintLoginClicked() {
		Intent intent = new Intent(this, PrintLoginActivity.class);	
		// Passes the same key that getIssueFromIntent reads, an article info ID when isEbsco is
		// set and a date string otherwise, so the next screen can find the same issue.
		if (issue!=null) {
			if (issue.isEbsco) {
				intent.putExtra(NRConstants.EXTRA_ARTICLE_INFO_ID, issue.articleInfoID);
			} else {
				intent.putExtra(NRConstants.EXTRA_DATE_STRING, issue.dateString);
			}
		}
		startActivityForResult(intent,0);
	}

	
    /**
     * activated when the NRD Login button is pressed
     */
	protected void buttonNRDLoginClicked() {
		Intent intent = new Intent(this, NRDAccountLoginActivity.class);
		// Same extras as buttonPrintLoginClicked, so the login screen can return to the same
		// issue.
		if (issue!=null) {
			if (issue.isEbsco) {
				intent.putExtra(NRConstants.EXTRA_ARTICLE_INFO_ID, issue.articleInfoID);
			} else {
				intent.putExtra(NRConstants.EXTRA_DATE_STRING, issue.dateString);
			}
		}
		startActivityForResult(intent,0);
	}


    /**
     * activated when the NRD Subscribe button is pressed
     */
	protected void buttonNRDSubscribeClicked() {
		boolean networkAvail=Utilities.isNetworkAvailable();
		if (!networkAvail) {
			AlertDialog alertDialog = new AlertDialog.Builder(
					this).setTitle("Error").setMessage("Network connectivity is required to subscribe to NR / Digital.").create();
			alertDialog.show();

		} else {
			Intent intent = new Intent(this, NRDAccountStep1Activity.class);	
			startActivityForResult(intent,0);
			overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		}
	}
	
	private Issue getIssueFromIntent()
	{
		Intent intent=getIntent();
		Issue retVal=null;
		if (intent!=null) {
			// The date string wins when both extras are present; without it, the article ID is
			// read and passed on even when it is null.
			String intentString=intent.getStringExtra(NRConstants.EXTRA_DATE_STRING);
			if (intentString!=null) {
				retVal=IssueList.getInstance().getIssueByDateString(intentString);	
			} else {
				intentString=intent.getStringExtra(NRConstants.EXTRA_ARTICLE_INFO_ID);
				retVal=IssueList.getInstance().getEbscoIssueByArticleID(intentString);
			}
		}
		return retVal;
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		// Applied on every return, whatever the result code.
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
		// Only RESULT_OK is acted on; any other result leaves this screen open as it is.
		if (resultCode==RESULT_OK) {
			// returning back to this screen after a signup
			String signupResult=data.getStringExtra(NRConstants.EXTRA_NRD_SIGNUP_USERNAME);
			String password=data.getStringExtra(NRConstants.EXTRA_NRD_SIGNUP_PASSWORD);
			// A returned username means a signup just finished: the credentials go on to the login
			// screen, and this screen closes.
			if (signupResult!=null) {
				Intent intent=new Intent(this,NRDAccountLoginActivity.class);				
				intent.putExtra(NRConstants.EXTRA_NRD_SIGNUP_USERNAME,signupResult);
				intent.putExtra(NRConstants.EXTRA_NRD_SIGNUP_PASSWORD,password);
				startActivityForResult(intent,0);
				finish();
			} else {
				String loginResult=data.getStringExtra(NRConstants.EXTRA_NRD_LOGIN_RESULT);
				// The -1 default covers a missing flag; a value of 1 is copied into a new intent
				// and passed up to this screen's caller, in the same form LogPurchaseTask sends
				// after a purchase.
				if (data.getIntExtra("nr.extra.purchaseoccured_download_issue", -1)==1) {
					Intent i=new Intent(data);
					i.putExtra("nr.extra.purchaseoccured_download_issue", 1);
					setResult(RESULT_OK,i);
					finish();
				} else if (loginResult!=null) {
					Intent intent=new Intent(this,AccountLoggedInActivity.class);
					startActivityForResult(intent,0);
					finish();
				}
			}
		}
	}
	
    /**
     * Records a finished purchase on the server through IssueDownloader off the UI thread and then
     * closes the screen with the download flag; the issue field must be set before execute.
     */
    private class LogPurchaseTask extends BetterAsyncTask<String, Void, String> {
    	public Issue issue;
    	private ProgressDialog progress;
    	private static final String TAG = "LogPurchaseTask";

        public LogPurchaseTask(Context context)
    	{    		
    		super(context);
    		// The task's built-in dialog is turned off because before() shows its own progress
    		// dialog.
    		disableDialog();
    	}

		@Override
		protected void after(Context context, String ret) {
			Log.d(TAG, "Task Completed");
			progress.dismiss();
			// Any reply containing "Success" counts as saved; the result carries the issue's key
			// extra and download flag 1 back to the caller.
			if (ret.contains("Success")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				if (issue.isEbsco) {
					i.putExtra(NRConstants.EXTRA_ARTICLE_INFO_ID, issue.articleInfoID);
				} else {
					i.putExtra(NRConstants.EXTRA_DATE_STRING, issue.dateString);
				}
				i.putExtra("nr.extra.purchaseoccured_download_issue", 1);
				setResult(RESULT_OK, i);
				finish();
			} else {
				AlertDialog alertDialog = new AlertDialog.Builder(
						AccountNotLoggedInActivity.this).setTitle("Error").setMessage("Error saving your purchase.").create();
				alertDialog.show();
				
			}
		}

    	@Override
    	protected void before(Context context)
    	{
    		progress=new ProgressDialog(context);
    		progress.setIndeterminate(true);
    		progress.setCancelable(false);
    		progress.setTitle(R.string.app_name);
    		progress.setMessage("Purchase successful, saving your purchase");
    		progress.show();
    	}

    	protected String doCheckedInBackground(Context context, String... params)
    	{
    		// Runs off the UI thread; its return value is the server reply that after() inspects.
    		String returnValue=IssueDownloader.getInstance().logPurchase(issue);
    		return returnValue;
    	}
    	
    	protected void onCancelled()
    	{
    		Log.d(TAG, "Task Cancelled");
    		// Both cancel and error paths dismiss the dialog opened in before(), so the screen is
    		// not left blocked.
    		progress.dismiss();
    	}
    	
    	protected void handleError(Context context, Exception e)
    	{
    		e.printStackTrace();
    		progress.dismiss();
    	}

    }
    
    /**
     * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
     * messages to this application so that we can update the UI.
     */
    private class MyPurchaseObserver extends PurchaseObserver {
		public MyPurchaseObserver(Handler handler) {
            super(AccountNotLoggedInActivity.this, handler);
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

            // A PURCHASED state is dropped when this screen has no issue, the item ID is missing,
            // or it differs from the current store product ID, for example a restored purchase of
            // a different issue.
            if (purchaseState == Consts.PurchaseState.PURCHASED
                    && (issue == null || itemId == null || !itemId.equals(getStoreProductID()))) {
                Log.d(TAG, "Ignoring purchase of item " + itemId);
            } else if (purchaseState == Consts.PurchaseState.PURCHASED) {

                Log.d("Purchased!", purchaseState + "\n\t" + developerPayload + "\n\t" + itemId);
                
                // Marks the issue's own product ID, not the store ID, so a test or
                // "single_article" purchase still unlocks this particular issue.
                String productID=issue.getProductID();
                
                Preferences.getInstance().setProductIDAsPurchased(productID);
                
                issue.isPurchasedThroughiTunes = true;
                
                // restored purchases are already recorded, only log new ones
                if (!restoreTransactionsCalled) {
                	LogPurchaseTask t=new LogPurchaseTask(AccountNotLoggedInActivity.this);
                	t.issue=issue;
                	t.execute();
                }
            
            } else if (purchaseState== Consts.PurchaseState.CANCELED) {
				AlertDialog alertDialog = new AlertDialog.Builder(
						AccountNotLoggedInActivity.this).setTitle("Canceled").setMessage("Purchase canceled.").create();
				alertDialog.show();
			}
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
            // User cancels need nothing here; a CANCELED purchase state reaches
            // onPurchaseStateChange, which shows its own alert.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.i(TAG, "purchase was successfully sent to server");
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
            }
        }
        
        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
        	
        	// Closes the progress dialog opened in btnRestoreIssuesClicked before either result
        	// alert is shown.
        	restoreDialog.dismiss();

        	
        	if (responseCode == Consts.ResponseCode.RESULT_OK) {
    			AlertDialog alertDialog = new AlertDialog.Builder(
    					AccountNotLoggedInActivity.this).setTitle("Success").setMessage("Your individual issue purchases have been restored.").create();
    			alertDialog.show();
            } else {
				AlertDialog alertDialog = new AlertDialog.Builder(
						AccountNotLoggedInActivity.this).setTitle("Error").setMessage("Error restoring individual purchases.").create();
				alertDialog.show();
            }
        }
    }
}
