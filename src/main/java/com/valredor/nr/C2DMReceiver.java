/*
 * Receives push-messaging callbacks. On registration it sends the registration id and a per-device
 * UUID to a server over HTTP in a background task. On each incoming message it posts a status-bar
 * notification showing the message's "payload" text, and tapping it opens ShelvesActivity with a
 * force-reload extra. The constructor and the registration path both read NRApplication's static
 * instance, so they depend on NRApplication.onCreate having already stored it.
 */
package com.valredor.nr;

import android.accounts.AccountManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.github.droidfu.concurrent.BetterAsyncTask;
import com.google.android.c2dm.C2DMBaseReceiver;
import com.valredor.nr.activities.ShelvesActivity;
import com.valredor.nr.util.DataHelper;
import com.valredor.nr.util.DeviceUuidFactory;
import com.valredor.nr.util.NRConstants;
import com.valredor.nr.util.Utilities;

public class C2DMReceiver extends C2DMBaseReceiver {

	public C2DMReceiver() {
		// The base receiver is given the name of the account returned by
		// Utilities.getGoogleAccount, which is resolved once, when the receiver is constructed.
		super(Utilities.getGoogleAccount(AccountManager.get(NRApplication.getAppContext())).name);
	}

	@Override
	public void onRegistered(Context context, String registrationId) {
		Log.i("GenericNotify", "registered and got key: " + registrationId);

		DeviceUuidFactory				factory = new DeviceUuidFactory(NRApplication.getAppContext());
		final String					uDID = factory.getDeviceUuid().toString();
		
		// The query carries the registration id, the device UUID and isIOS=0, which marks the
		// device as not iOS.
		String url = "http://push.example/nrd/iOS//Push/addDeviceToken.php?deviceToken=" + registrationId + "&deviceID=" + uDID + "&isIOS=0";
 
        RegisterDeviceInBackgroundTask task = new RegisterDeviceInBackgroundTask(NRApplication.getAppContext());
		// The field must be set before execute because doCheckedInBackground reads urlString, not
		// its params.
		task.urlString = url;
        task.execute();
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i("GenericNotify", "error: "+errorId);
	}

	@Override
	public void onMessage(Context appctx, Intent data) {
		// the push notification probably came with a message for the user
		Bundle extra = data.getExtras();

		String	msg = extra.getString("payload");
		showNotification(msg);
	}
	
    public void showNotification(String msg) {
        Context context = getApplicationContext();
        CharSequence contentTitle = "National Review";
        CharSequence contentText = msg;
        // Create the pending intent and add it to the notification
        Intent notificationIntent = new Intent(this, ShelvesActivity.class);
        notificationIntent.putExtra(NRConstants.EXTRA_FORCE_RELOAD_LATEST, "YES");
        notificationIntent.setAction(Intent.ACTION_MAIN);
        // Request code 0 and flags 0 are used.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        
        Notification notification = new Notification(R.drawable.icon, "National Review", System.currentTimeMillis());
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        
        // The fixed id makes each new message replace the previous notification instead of
        // adding another.
        NRApplication.getAppContext().mNotificationManager.notify(NRConstants.NOTIFICATION_NEW_ISSUE, notification);
    }
	
    /**
     * Fetches the registration URL off the main thread. The server's response is only logged as
     * completed, and any exception is printed rather than retried.
     */
    private class RegisterDeviceInBackgroundTask extends BetterAsyncTask<String, Void, String>
    {
        private static final String TAG = "GetXMLFromWebTask";
        public String	urlString;

        public RegisterDeviceInBackgroundTask(Context context) {
            super(context);
            // With the dialog disabled, registration runs with no progress UI.
            disableDialog();
        }

        @Override
        protected void before(Context context) {
        }

        @Override
        protected String doCheckedInBackground(Context context, String...params) {
        	String response = DataHelper.getStringFromURL(urlString);
        	return response;
        }

        @Override
        protected void after(Context context, String response) {
            Log.d(TAG,"Task Completed");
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
