/*
 * Holds server addresses, storage paths, string keys and device checks used across the app. A
 * singleton caches the device model the first time either device check runs.
 */
package com.valredor.nr.util;

import android.os.Build;

import com.valredor.nr.NRApplication;

public class NRConstants {

	public static final String SHA1_KEY = "YOUR_SHA1_KEY";
	public static final String NR_SERVER_URL = "http://magazine-media.example/nrd/iOS/";
	public static final String API_SERVER_URL = "http://www.magazine.example";
	public static final String ISSUES_XML_URL = API_SERVER_URL+"/nrd/iphone.php";
	public static final String ISSUE_URL = API_SERVER_URL+"/nrd/iphone_articles.php";
	public static final String COVERS_URL = "http://www2.magazine.example/nrd/covers.php";
	public static final String SUBSCRIPTION_SIGNUP_URL = "http://magazine-media.example/nrd/mobilesubscribe/pages/main/";
	/**
	 * Both paths are read once, when the class loads, so the application context must be available
	 * before anything touches this class.
	 */
	public static final String DATA_PATH = NRApplication.getAppContext().getDataPath();
	public static final String ISSUES_PATH =NRApplication.getAppContext().getDataPath() + "issues/";
	public static final Integer EARLIEST_YEAR = 2005;
	
	private static NRConstants instance = new NRConstants();
	/**
	 * Cached answer that checkUsePDFIssues returns once makeModelChecked is set.
	 */
	private boolean doUsePDFIssues;
	/**
	 * Filled from Build.MODEL on the first checkUsePDFIssues call and null before it.
	 */
	private String modelName;
	private boolean makeModelChecked = false;
	public static final String EXTRA_ARTICLE_INDEX = "nr.extra.articleindex";
	public static final int NOTIFICATION_NEW_ISSUE = 1;
	public static final String EXTRA_ARTICLE_TITLE = "nr.extra.articletitle";
	public static final String EXTRA_ARTICLE_INFO_ID = "nr.extra.artcleinfoid";
	public static final String EXTRA_FORCE_RELOAD_LATEST = "nr.extra.forcereload";
	public static final String EXTRA_DATE_STRING = "nr.extra.datestring";
	public static final String EXTRA_FILTER_STRING = "nr.extra.filterSTring";
	public static final String EXTRA_PRINT_LOGIN_RESULT = "nr.extra.printloginresult";
	public static final String EXTRA_PURCHASE_OCCURRED_DOWNLOAD_ISSUE = "nr.extra.purchaseoccured_download_issue";
	
	public static final String EXTRA_NRD_SIGNUP_USERNAME = "nr.extra.nrdsignupusername";
	public static final String EXTRA_NRD_SIGNUP_PASSWORD = "nr.extra.nrdsignuppassword";
	public static final String EXTRA_NRD_SIGNUP_PRICE = "nr.extra.nrdsignupprice";
	public static final String EXTRA_NRD_LOGIN_RESULT = "nr.extra.nrdloginresult";
	public static final String EXTRA_NRD_PRINTSUB_NAME = "nr.extra.nrdsignup_printsub_name";
	public static final String EXTRA_NRD_PRINTSUB_ADDR1 = "nr.extra.nrdsignup_printsub_addr1";
	public static final String EXTRA_NRD_PRINTSUB_ADDR2 = "nr.extra.nrdsignup_printsub_addr2";
	public static final String EXTRA_NRD_PRINTSUB_CITY = "nr.extra.nrdsignup_printsub_city";
	public static final String EXTRA_NRD_PRINTSUB_COUNTRY = "nr.extra.nrdsignup_printsub_country";
	public static final String EXTRA_NRD_PRINTSUB_ZIP = "nr.extra.nrdsignup_printsub_zip";
	public static final String EXTRA_NRD_PRINTSUB_STATE = "nr.extra.nrdsignup_printsub_state";


	
   public static synchronized NRConstants getInstance() {
	   if(instance == null) {
	       instance = new NRConstants();
	   }
	   return instance;
	}
	/**
	 * The flag is set before the model is read, so every later call returns the cached field
	 * without reading Build.MODEL again.
	 */
	private boolean checkUsePDFIssues() {
		if (makeModelChecked)
			return doUsePDFIssues;
		else
			makeModelChecked = true;
		
		boolean xoomCheck;
		modelName = Build.MODEL;
		boolean returnValue = false;
		xoomCheck = modelName.contains("XOOM");
		if (xoomCheck)
			returnValue = false;
		
		
		return returnValue;
	}
	public static boolean useSmallerFont() {
		// Called for its side effect of filling modelName, which would otherwise be null and make
		// the contains call below throw.
		getInstance().checkUsePDFIssues();		
		String model = getInstance().modelName;
		// True when the model contains the substring checked in checkUsePDFIssues or starts with
		// GT-.
		return (model.contains("XOOM") || model.startsWith("GT-"));
	}
	
	public static boolean useTestPurchases() {
		return (false);
	}
	
	public static boolean usePDFIssues() {
		return getInstance().checkUsePDFIssues();
	}
	public static boolean isRetina() {
		return (true);
	}
}
