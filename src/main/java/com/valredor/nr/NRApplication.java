/*
 * Keeps a static reference to the running Application so other classes can reach it through
 * getAppContext. It also holds shared app-wide state: the screen size, a progress dialog, the
 * article page kept across rotation, and the NotificationManager. onCreate sets the instance,
 * starts analytics, creates the issues directory and fetches the NotificationManager, so
 * getAppContext returns null before onCreate.
 */
package com.valredor.nr;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.util.Log;

import com.github.droidfu.DroidFuApplication;
import com.valredor.nr.util.AnalyticsLogger;
import com.valredor.nr.util.NRConstants;

import java.io.File;

public class NRApplication extends DroidFuApplication {
	private static NRApplication	myAppInstance;

	public static final String APP_NAME = "NRAppliction!";

	public	int					screenWidth;
	public	int					screenHeight;
	public ProgressDialog		progress = null;
	public	int					currentArticlePageForRotation;
	public NotificationManager mNotificationManager;
     
	public NRApplication() {
        super();
	}       

	@Override
    public void onCreate() {
        super.onCreate();
        Log.d(APP_NAME, "APPLICATION onCreate");
        // Stored first so that code called later in startup can already use getAppContext.
        myAppInstance = this;
        AnalyticsLogger.getInstance().startTracker();
        AnalyticsLogger.getInstance().logAppStartup();
        createDataDirectoriesIfRequired();     
        // Get a reference to the NotificationManager
        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

    }

	@Override
    public void onTerminate() {
        Log.d(APP_NAME, "APPLICATION onTerminate");
        super.onTerminate();
    }
     
    public static NRApplication getAppContext() {
        return myAppInstance;
    }

	public String getDataPath() {
	    String		dataPath = null;
		
		try {
		    // This is the canonical internal files directory with a trailing slash, created if
		    // absent. Any exception makes the method return null.
		    dataPath = myAppInstance.getFilesDir().getCanonicalPath() + "/";
		    File dir = new File(dataPath);
		    if(!dir.exists()){
		    	dir.mkdir();
		    }
		} catch (Exception e) {
			// any failure means the data path is unavailable
			dataPath = null;
		}
		
		return dataPath;
	}
	
	private void createDataDirectoriesIfRequired() {
		File	issuesPath = new File(NRConstants.ISSUES_PATH);
		if (!issuesPath.exists()) {
			// mkdirs also creates missing parent directories.
			issuesPath.mkdirs();
		}
    }
	
    public boolean isPortrait() {
        // Equal width and height count as not portrait, so the unset 0×0 default also returns
        // false.
        return (screenWidth < screenHeight);
    }

}
