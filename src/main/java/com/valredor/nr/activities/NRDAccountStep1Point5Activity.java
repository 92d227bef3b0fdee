/*
 * Shows the yearly price received from the first step and routes the user according to whether
 * they already have a print subscription. The username and password from the intent go to step 2
 * for subscribers, or to step 3 together with the price for non-subscribers. Both routes start the
 * next screen for a result. A RESULT_OK coming back is passed on to the previous screen, which
 * finishes in turn, so the whole chain of screens closes.
 */
package com.valredor.nr.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valredor.nr.R;
import com.valredor.nr.util.NRConstants;

import java.text.DecimalFormat;

public class NRDAccountStep1Point5Activity extends Activity {
	ViewGroup screenLayout;
	Button btnSubscriber;
	Button btnNotSubscriber;
	String username;
	String password;
	float price;
	PopupWindow pw;
	
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
		
		setupViews();
    }
    
    
    private void setupViews() {    	
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        screenLayout = (ViewGroup) inflater.inflate(R.layout.nrd_account_subscribe_step_1_point_5,
                (ViewGroup) findViewById(R.id.nrd_account_subscribe_step_1_point_5_layout));
        
        setContentView(screenLayout);
        
        btnSubscriber = (Button)screenLayout.findViewById(R.id.btnStepOnePointFiveSubscriber);
        btnSubscriber.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				buttonSubscriberClicked();	
			}        	
        });
        
        btnNotSubscriber = (Button)screenLayout.findViewById(R.id.btnStepOnePointFiveNotSubscriber);
        btnNotSubscriber.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				buttonNotSubscriberClicked();
			}        	
        });
        
		
		Intent intent = getIntent();
		if (intent != null) {
			username = intent.getStringExtra(NRConstants.EXTRA_NRD_SIGNUP_USERNAME);
			password = intent.getStringExtra(NRConstants.EXTRA_NRD_SIGNUP_PASSWORD);
			// If the price extra is absent, the price defaults to 0, and the label reads $0.00.
			price = intent.getFloatExtra(NRConstants.EXTRA_NRD_SIGNUP_PRICE, 0f);
		}		        		
		
		
		TextView txtPrice = (TextView)screenLayout.findViewById(R.id.lblStepOnePointFivePriceLabel);
		// The $ is a literal prefix and the pattern always shows two decimals, so 29.5 becomes
		// $29.50. The decimal separator follows the default locale, so some locales show $29,50
		// instead.
		DecimalFormat myFormatter = new DecimalFormat("$0.00");
		String output = myFormatter.format(price);
		txtPrice.setText("A yearly subscription is " + output + 
				". Existing print subscribers receive a 75% discount on a new NR / Digital subscription.");	
        
    }
    
    protected void buttonNotSubscriberClicked() {
       	Intent intent = new Intent(NRDAccountStep1Point5Activity.this, NRDAccountStep3Activity.class);
    	intent.putExtra(NRConstants.EXTRA_NRD_SIGNUP_USERNAME, username);
    	intent.putExtra(NRConstants.EXTRA_NRD_SIGNUP_PASSWORD, password);
    	intent.putExtra(NRConstants.EXTRA_NRD_SIGNUP_PRICE, price);
        
        startActivityForResult(intent, 0);	     
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}
    
    
    /**
     * Only the username and password are forwarded to step 2; the price is not passed on this
     * route.
     */
    protected void buttonSubscriberClicked() {
        Intent intent = new Intent(NRDAccountStep1Point5Activity.this, NRDAccountStep2Activity.class);
    	intent.putExtra(NRConstants.EXTRA_NRD_SIGNUP_USERNAME, username);
    	intent.putExtra(NRConstants.EXTRA_NRD_SIGNUP_PASSWORD, password);
        
        startActivityForResult(intent, 0);	     
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);		
	}

    // Pass a successful result from the later signup steps back to the caller.
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other result codes leave this screen open so the user can pick the other option.
		if(resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}
		
}
