package com.valredor.nr.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.valredor.nr.NRApplication;
import com.valredor.nr.biz.Issue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Singleton over the "prefs" SharedPreferences file and the DatabaseHelper issue and date-range
 * records.
 */
public class Preferences {

	public static final String ACCOUNT_PREFS_NAME = "prefs";
	private static final String FULLNAME_KEYNAME = "FULLNAME_KEY";
	private static final String AGE_KEYNAME = "AGE_KEY";

	/**
	 * Created eagerly when the class loads, so NRApplication's context must already be available
	 * the first time this class is touched.
	 */
	private static Preferences instance = new Preferences(NRApplication.getAppContext()); 

	// all app preferences
	private String fullName;
	private int age;
	private final Context context;
	public HashMap<String, HashMap<String, String>> downloadedIssues = null;
	
	private Preferences(Context ctx) {
		context = ctx;
	}

    public static synchronized Preferences getInstance() {
        if (instance == null) {
            instance = new Preferences(NRApplication.getAppContext());
        }
        return instance;
    }
    
    /**
     * Public override that always throws, so callers cannot copy the singleton.
     */
    @Override
    public Preferences clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
	
	
	
	
	
	
	public HashMap<String, HashMap<String, String>> getDownloadedOrInProgressIssues() {

		// Loaded from the database on each call, so later addIssue, updateIssue or deleteIssue
		// calls are reflected in this map.
		this.downloadedIssues = DatabaseHelper.getInstance().getIssuesFromDB();
		return this.downloadedIssues;
	}

	
	
	public HashMap<String,String> getDownloadedIssueMap(Issue issue) {
		HashMap<String, HashMap<String,String>> list = this.getDownloadedOrInProgressIssues();
		String key = getIssuePrefsKey(issue);
		// Null when no record exists under this issue's key.
		HashMap<String,String> retValue = list.get(key);
		return retValue;
	}
	
	public void markAsDownloadStarted(Issue issue) {
		
		// Leaves the queue and records the started status in one persisted update.
		issue.isQueued = false;
		issue.downloadStatus = Issue.DownloadStatus.IssueDownloadStatusStarted.getCode();
		this.updateIssue(issue);

	}
	
	public void createDownloadingIssueDict(Issue issue) {
		DatabaseHelper.getInstance().addIssue(getIssuePrefsKey(issue), issue);
	}
	
	public void updateDownloadProgress(Issue issue) {
		DatabaseHelper.getInstance().updateDownloadProgress(getIssuePrefsKey(issue), issue.currentlyDownloadedSize);
	}
	
	public void deleteIssue(Issue issue) {
		DatabaseHelper.getInstance().deleteIssue(getIssuePrefsKey(issue), issue);
	}

	private String getIssuePrefsKey(Issue issue) {

		// Keyed by issue date formatted in GMT, so the key doesn't shift with the device zone.
		// Article records append their ID so they don't collide with the full issue of the same
		// date: an article with ID 42 gets yyyy_MM_dd_article_42.
		String key = (new SimpleDateFormatGMT("yyyy_MM_dd")).format(issue.issueDate);
		if (issue.isEbsco) {
			key += "_article_"+issue.articleInfoID;
		}
		return key;

	}

	
	public boolean userIsLoggedIn() {
		SharedPreferences settings = context.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
		String userNameLoggedIn = settings.getString("LoggedInUser", null);
		// An empty stored name counts as logged out.
		return (userNameLoggedIn != null && userNameLoggedIn.length() > 0);
	}
	
	
	public boolean getUserIsPrintSubscriber() {
		SharedPreferences settings = context.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
		String userIsPrintSubscriber = settings.getString("UserIsPrintSubscriber", null);
		// Presence of the key is the flag and its value is never compared; false is stored by
		// removing the key.
		return (userIsPrintSubscriber != null);
	}
	
	public void setUserIsPrintSubscriber(boolean isPrint) {
		SharedPreferences settings = context.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
		Editor editor = settings.edit();
		if (isPrint) {
			editor.putString("UserIsPrintSubscriber", "yes");
		} else {
			editor.remove("UserIsPrintSubscriber");
		}
		
		// commit() writes synchronously before returning.
		editor.commit();
	}
	
	public String getLoggedInUser() {
		SharedPreferences settings = context.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
		String userNameLoggedIn = settings.getString("LoggedInUser", null);
		return userNameLoggedIn;
	}
	
	public void setUserAsLoggedIn(String userName) {
		SharedPreferences settings = context.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
		Editor editor = settings.edit();
		editor.putString("LoggedInUser", userName);
		editor.commit();
	}
	
	public void clearUserAccount() {
		SharedPreferences settings = context.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
		Editor editor = settings.edit();
		editor.remove("LoggedInUser");
		editor.remove("UserIsPrintSubscriber");
		editor.commit();
	}
	
	public void setUserAsLoggedInEarliestDate(Date startDate, Date endDate) {
		
		String startDateStr = Utilities.getInstance().dateFormatLongest.format(startDate);
		String endDateStr = Utilities.getInstance().dateFormatLongest.format(endDate);
		String usr = this.getLoggedInUser();
		DatabaseHelper.getInstance().addDateRange(startDateStr, endDateStr, usr);
	}
	
	
	public void setProductIDAsPurchased(String productID) {
		SharedPreferences settings = context.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
		Editor editor = settings.edit();
		// Product IDs are used directly as keys in the shared account file, so they share a
		// namespace with the account keys.
		editor.putBoolean(productID, true);
		editor.commit();
	}
	
	public boolean productIDExistsAndIsTrue(String productID) {
		SharedPreferences settings = context.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
		boolean retValue = settings.getBoolean(productID, false);
		return retValue;
	}
	
	
	public Date getUserExpirationDateLatest() {
		
		String userName = this.getLoggedInUser();
		HashMap<String, String> ranges = DatabaseHelper.getInstance().getDateRangesFromDB(userName);
		
		SimpleDateFormat df = new SimpleDateFormatGMT("yyyy-MM-dd HH:mm:ss");
		try {
			// Starts at the smallest Date so any parsed end date replaces it. With no ranges this
			// sentinel is returned; null comes only from a string that fails to parse.
			Date latestDateReturn = new Date(Long.MIN_VALUE);
			for (String earlistDateString : ranges.keySet()) {
				String latestDateString = ranges.get(earlistDateString);
				Date dateLatest = df.parse(latestDateString);
				if (dateLatest.compareTo(latestDateReturn) >= 0)
					latestDateReturn = dateLatest;
			}
			return latestDateReturn; 
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		
	}
	public Date getUserEarliestDateLatest() {
		
		String userName = this.getLoggedInUser();
		HashMap<String, String> ranges = DatabaseHelper.getInstance().getDateRangesFromDB(userName);
		
		SimpleDateFormat df = new SimpleDateFormatGMT("yyyy-MM-dd HH:mm:ss");
		try {
			// Mirrors the method above: with no ranges the result is the largest Date, not null.
			Date latestEarliestDateReturn = new Date(Long.MAX_VALUE);
			for (String earlistDateString : ranges.keySet()) {
				Date dateEarliest = df.parse(earlistDateString);
				if (dateEarliest.compareTo(latestEarliestDateReturn) <= 0)
					latestEarliestDateReturn = dateEarliest;
			}
			return latestEarliestDateReturn; 
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	
	/**
	 * Ranges map a start string to an end string. One unparsable entry ends the scan and yields
	 * false, even if a later range would match.
	 */
	public boolean dateFallsWithinRangeOfValidUserDateRanges(Date date) {
		String userName = this.getLoggedInUser();
		HashMap<String, String> ranges = DatabaseHelper.getInstance().getDateRangesFromDB(userName);
		
		SimpleDateFormat df = new SimpleDateFormatGMT("yyyy-MM-dd HH:mm:ss");
		try {
			for (String earlistDateString : ranges.keySet()) {
				String latestDateString = ranges.get(earlistDateString);
				Date dateEarliest = df.parse(earlistDateString);
				Date dateLatest = df.parse(latestDateString);
					
				if (Utilities.dateIsInRange(date, dateEarliest, dateLatest)) {
					return true;
				}
			}
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public void Save() {
		SharedPreferences settings = context.getSharedPreferences(ACCOUNT_PREFS_NAME, 0);
		Editor editor = settings.edit();
		editor.putString(FULLNAME_KEYNAME, fullName);
		editor.putInt(AGE_KEYNAME, age);
		editor.commit();
	}

	public void updateIssue(Issue issue) {
		DatabaseHelper.getInstance().updateIssue(getIssuePrefsKey(issue), issue);
	}
	

	public boolean haveCheckedForRestoredArticlePurchases() {
		SharedPreferences settings = this.context.getSharedPreferences(Preferences.ACCOUNT_PREFS_NAME, 0);
		String haveChecked = settings.getString("restoredPurchasesChecked", null);
		// Any non-empty value means restored purchases were already checked.
		return (haveChecked != null && haveChecked.length() > 0);
	}
	

	/**
	 * All IDs go in one commit; an empty list writes nothing new.
	 */
	public void setRestoredItems(ArrayList<String> productIDsToRestore) {
		SharedPreferences settings = this.context.getSharedPreferences(Preferences.ACCOUNT_PREFS_NAME, 0);
		Editor editor = settings.edit();
		for (String productID : productIDsToRestore) {
			editor.putBoolean(productID, true);
		}
		editor.commit();
		
	}

	public void setHaveCheckedForRestoredArticlePurchases() {
		SharedPreferences settings = this.context.getSharedPreferences(Preferences.ACCOUNT_PREFS_NAME, 0);
		Editor editor = settings.edit();
		editor.putString("restoredPurchasesChecked", "yes");
		editor.commit();
	}
	
}
