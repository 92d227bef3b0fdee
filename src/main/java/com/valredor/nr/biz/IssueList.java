/*
 * Keeps the process-wide list of issues and a filtered view built from it for display.
 * parseIssuesFromFile rebuilds the master list by loading the issues stored in Preferences as
 * downloaded or in progress, then parsing Issues.xml and adding each non-duplicate issue with
 * derived fields. It then sorts the list newest first and marks the first entry as the latest
 * issue. filterByFilterCriteria reads filterString and filterJustDownloaded to pick one filter,
 * and each filter re-sorts the master list and refills filteredIssuesList in place. Only some
 * methods synchronize on the instance.
 */
package com.valredor.nr.biz;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.valredor.nr.NRApplication;
import com.valredor.nr.util.NRConstants;
import com.valredor.nr.util.Preferences;
import com.valredor.nr.util.SimpleDateFormatGMT;
import com.valredor.nr.util.Utilities;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class IssueList {
	
    private static final String LOG_TAG = "IssueList";

    /**
     * Created eagerly when the class loads.
     */
    private static IssueList instance = new IssueList();
    public ArrayList<Issue> masterIssuesList;
    public ArrayList<Issue> filteredIssuesList = new ArrayList<Issue>();
    public String filterString; //"Recent Issues", "Downloaded Issues", "All", a year, or "<year> Articles".
    /**
     * Result of the last parse, kept between calls and cleared before the next one.
     */
    ArrayList<Issue> issuesFromDisk;
    /**
     * When true, the date and recent filters keep only downloaded issues.
     */
    public boolean filterJustDownloaded;
    boolean loading;
    /**
     * Here it only decides whether the missing-issue debug line is logged.
     */
    boolean hasConnectivity;

    // Private constructor prevents instantiation from other classes
    private IssueList() {
    	masterIssuesList = new ArrayList<Issue>();
    	filterString = "Recent Issues";
    }

    public static synchronized IssueList getInstance()
    {
    	if ( instance == null ) instance = new IssueList();
		return instance;
    }
    
    /**
     * Always throws, so the single instance cannot be duplicated through clone.
     */
    public IssueList clone() throws CloneNotSupportedException{
        throw new CloneNotSupportedException(); 
    }
        
    
    /**
     * Removes the issue's folder and its stored record; the in-memory lists keep the Issue object.
     */
    public void deleteIssue(Issue iss)
    {
    	File dirToDelete = new File(iss.getIssueDirectory());
    	Utilities.DeleteDirectories(dirToDelete);
     	Preferences.getInstance().deleteIssue(iss);

    }
    
    public void parseIssuesFromFile()
    {
    	// Held for the whole rebuild so that getIssueByDateString, which locks the same object,
    	// never sees the master list half filled.
    	synchronized(this) {
   	    	// Must run first: it clears the master list and refills it with stored issues, so
   	    	// their local progress and reading state take precedence over XML entries with the
   	    	// same date.
   	    	loadDownloadedOrInProgressIssues();
	
	    	String inputFilePath = NRConstants.DATA_PATH + "Issues.xml";
	        IssueXmlParser parser;
	        
	        try {
	        											        	    
	            if ( issuesFromDisk != null ) {issuesFromDisk.clear();}
	            
	            parser = new IssueXmlParser(inputFilePath);
        
        	    issuesFromDisk = parser.parse();
        	        	    
        	    SimpleDateFormatGMT sdf = new SimpleDateFormatGMT( "yyyy-MM-dd" );
        	    SimpleDateFormatGMT sdf2 = new SimpleDateFormatGMT( "yyyy_MM_dd" );
        	    
        	    SharedPreferences settings = NRApplication.getAppContext().getSharedPreferences("prefs", 0);
        	    String key;
        	    
        	    Iterator<Issue> i = issuesFromDisk.iterator();
        	    while (i.hasNext()) { 
        	    	
        	    	Issue iss = i.next();
        	    	// A bad date string throws ParseException, which is caught below and ends the
        	    	// rebuild before any XML issue is added.
        	    	iss.issueDate = sdf.parse( iss.dateString );
        	    	
        	    	// The underscore pattern must match the keys written to the "prefs" store for
        	    	// purchases.
        	    	key = iss.getProductID(sdf2);
        	    	
        	    	if(settings.getBoolean(key, false))
        	    	{
        	    		iss.isPurchasedThroughiTunes = true;
        	    	}
        	    	else
        	    	{
        	    		iss.isPurchasedThroughiTunes = false;
        	    	}

        	    	iss.url = "http://www.publisher.example/nrd/iphone_articles.php?issue=" + Utilities.getInstance().dateFormatyyyyMMdd.format(iss.issueDate) +
			    			"&hardwareModel=" + Uri.encode(Build.MODEL);
        	    	// Removing the dashes turns the eight date digits into the integer id.
        	    	iss.issueID = Integer.parseInt(iss.dateString.replaceAll("-", ""));
        	    	iss.coverURL = iss.getActualMagazineCoverURL();
        	    	
        	    	// Cleared here so that only the entry chosen after sorting carries the flag.
        	    	iss.isLatestIssue = false;
        	    }
        	    
        	    boolean xmlExisted = true || masterIssuesList.size() != 0;
        	    // make sure we aren't adding dupes
        	    for ( Issue issueFromDisk: issuesFromDisk) {
        	    	
        	    	boolean found = false;
        	    	for (Issue imaster: masterIssuesList) {
        	    		// Duplicates are matched on dateString against non-Ebsco entries only, so
        	    		// a stored Ebsco item never hides the XML issue for its date.
        	    		if (!imaster.isEbsco && issueFromDisk.dateString.equals(imaster.dateString)) {
        	    			found = true;
        	    			break;
        	    		}
        	    	}

        	    	if (!found) {
        	    		if (xmlExisted && hasConnectivity) Log.d(LOG_TAG, "Issue " + issueFromDisk.dateString + " is not download before");
        	    		masterIssuesList.add(issueFromDisk);
        	    	}

        	    }
        	    
        	    // Newest first, so index 0 is the latest issue.
        	    Collections.sort(masterIssuesList, new Comparator<Issue>() {
        	        public int compare(Issue o1, Issue o2) {
        	        	return o2.issueDate.compareTo(o1.issueDate);
        	        }
        	    });
        	    
        	    
        	    // The flag "isLatestIssue" only lives in memory, on the same objects that are in the list.
        	    if ( masterIssuesList.size() > 0 ) {
        	    	masterIssuesList.get(0).isLatestIssue = true;
        	    	// Explicitly clears the second entry as well.
        	    	if ( masterIssuesList.size() > 1 ) masterIssuesList.get(1).isLatestIssue = false;
        	    }
        	          
	        } catch (Exception ex) {
	        	// Any failure is logged, and the master list keeps whatever was added before the
	        	// failure.
	        	Log.e(NRApplication.APP_NAME, ex.getMessage(), ex);
	        }
    	}

	}
    
    /**
     * Clears the master list and builds one Issue per stored map, reading every field by string
     * key. Numeric fields use Integer.parseInt, so a missing or non-numeric entry throws
     * NumberFormatException to the caller. Only the date's ParseException is caught here, and it
     * stops the loop with the issues added so far.
     */
    public void loadDownloadedOrInProgressIssues()
    {

		if(masterIssuesList != null){masterIssuesList.clear();}
		
		HashMap<String,HashMap<String, String>> storedIssues = Preferences.getInstance().getDownloadedOrInProgressIssues();
		HashMap<String,String> storedIssue;
		
		try {		
				for (String key : storedIssues.keySet()) { 
					storedIssue = storedIssues.get(key);
					
					Issue iss = new Issue();
					
					iss.isDownloaded = Utilities.getBoolean(storedIssue.get("isDownloaded"));
					iss.isQueued = Utilities.getBoolean(storedIssue.get("isQueued"));					
					iss.isISO = Utilities.getBoolean(storedIssue.get("isISO"));
					iss.issueDescription = storedIssue.get("issueDescription");
					iss.dateString = storedIssue.get("dateString");
					
					iss.issueDate = Utilities.getInstance().yyyyDashMMDashdd.parse(iss.dateString);
					iss.url = storedIssue.get("url");
					iss.coverURL = storedIssue.get("coverURL");
					iss.coverTitle = storedIssue.get("coverTitle");
					
					iss.tocPagenum = Integer.parseInt(storedIssue.get("tocPagenum"));
					iss.coverAuthor = storedIssue.get("coverAuthor");
					
					iss.issueID = Integer.parseInt(storedIssue.get("issueID"));
					
					iss.numberOfPages = Integer.parseInt(storedIssue.get("numberOfPages"));
					iss.lastPageRead = Integer.parseInt(storedIssue.get("lastPageRead"));

					iss.estimatedDownloadSize = Integer.parseInt(storedIssue.get("estimatedDownloadSize"));
					
					iss.currentlyDownloadedSize = Integer.parseInt(storedIssue.get("currentlyDownloadedSize"));
					
					iss.metadataUrl = storedIssue.get("metadataUrl");
					
					iss.isEbsco = Utilities.getBoolean(storedIssue.get("isEbsco"));
					iss.articleInfoID = storedIssue.get("articleInfoID");
					iss.ebscoPDFURL = storedIssue.get("ebscoPDFURL");
					
					//This will be determined by preferences on the fly. No need to store it in preferences
					
					iss.isPurchasedThroughiTunes = false;
					
					masterIssuesList.add(iss);
				 } 
			}catch (ParseException pe) {
		    	Log.d(LOG_TAG, pe.toString());
		    }
    }
    
    /**
     * "Recent Issues" shows up to 24 newest non-Ebsco issues. A value containing "Articles"
     * selects Ebsco items and any other value selects full issues: "Y Articles" or "Y" is turned
     * into the range Y-01-01 to Y-12-31.
     */
    public void filterByFilterCriteria()
    {
    	if(filterString.equals("Recent Issues"))
        {
    		filterIssuesByRecent(24);
        }
    	else if(filterString.equals("Downloaded Issues"))
        {
    		filterIssuesByAllDownloadedAndDownloading();
        }
        else if(filterString.contains("Articles")){
        	String str = filterString.replace(" Articles", "");
        	if(str.equals("All"))
        		filterIssuesBetweenDates(null, null, true);
        	
        	String startDateString = str + "-01-01";
    		String endDateString = str + "-12-31";
    		
            Date start = Utilities.parseDate("yyyy-MM-dd", startDateString);
            Date end = Utilities.parseDate("yyyy-MM-dd", endDateString);
            
            filterIssuesBetweenDates(start, end, true);
        }
        else
        {
    		if(filterString.equals("All"))
    			filterIssuesBetweenDates(null, null, true);  
    		
    		String startDateString = filterString + "-01-01";
    		String endDateString = filterString + "-12-31";
    		
            Date start = Utilities.parseDate("yyyy-MM-dd", startDateString);
            Date end = Utilities.parseDate("yyyy-MM-dd", endDateString);

            filterIssuesBetweenDates(start, end, false);
        }
    }

    /**
     * Keeps issues whose Ebsco flag equals isEbscoSearch and whose date falls in the range, in
     * newest-first order. Passing null for both dates accepts every date.
     */
    public void filterIssuesBetweenDates(Date startDate, Date endDate, boolean isEbscoSearch)
    {
    	if(filteredIssuesList != null){filteredIssuesList.clear();}
    	else{filteredIssuesList = new ArrayList<Issue>();}
    	
    	Collections.sort(masterIssuesList, new Comparator<Issue>() {
    	    public int compare(Issue o1, Issue o2) {
    	    	return o2.issueDate.compareTo(o1.issueDate);
    	    }
    	});
    	
    	for(int i = 0; i < masterIssuesList.size(); i++)
    	{
    		Issue iss = masterIssuesList.get(i);
    		if(iss.isEbsco == isEbscoSearch &&
    				((startDate == null && endDate == null) || Utilities.dateIsInRange(iss.issueDate, startDate, endDate)) &&
    				(!filterJustDownloaded || iss.isDownloaded))
    			filteredIssuesList.add(iss);
    	}
    }
    
    /**
     * Counts a non-Ebsco issue as downloaded or downloading if it is downloaded, queued, marked
     * started, or has received some bytes. filterJustDownloaded is not consulted.
     */
    public void filterIssuesByAllDownloadedAndDownloading()
    {
    	if(filteredIssuesList != null){filteredIssuesList.clear();}
    	else{filteredIssuesList = new ArrayList<Issue>();}
    	
    	Collections.sort(masterIssuesList, new Comparator<Issue>() {
    	    public int compare(Issue o1, Issue o2) {
    	    	return o2.issueDate.compareTo(o1.issueDate);
    	    }
    	});
    	
    	for(int i = 0; i < masterIssuesList.size(); i++)
    	{
    		Issue iss = masterIssuesList.get(i);
    		if(!iss.isEbsco && (
    				iss.isDownloaded || 
    				iss.isQueued || 
    				iss.downloadStatus == Issue.DownloadStatus.IssueDownloadStatusStarted.getCode() ||
    				!iss.isDownloaded && iss.currentlyDownloadedSize > 0
    				))
    			filteredIssuesList.add(iss);
    	}
    }
    
    /**
     * Takes the newest non-Ebsco issues in order. When filterJustDownloaded is set, it walks
     * further down the list until it has max downloaded ones or the list ends.
     */
    public void filterIssuesByRecent(int max)
    {
    	if(filteredIssuesList != null){filteredIssuesList.clear();}
    	else{filteredIssuesList = new ArrayList<Issue>();}
    	
    	Collections.sort(masterIssuesList, new Comparator<Issue>() {
    	    public int compare(Issue o1, Issue o2) {
    	    	return o2.issueDate.compareTo(o1.issueDate);
    	    }
    	});
    	
    	// max counts the issues added; skipped Ebsco items do not take up a place.
    	for(int i = 0; filteredIssuesList.size() < max && i < masterIssuesList.size(); i++)
    	{
    		Issue iss = masterIssuesList.get(i);
    		
    		if(iss.isEbsco){
    			continue;
    		}
    		
    		if(!filterJustDownloaded || iss.isDownloaded)
    			filteredIssuesList.add(iss);
    	}
    }
    
    /**
     * Returns the first non-Ebsco issue with an equal dateString, or null, after logging the list
     * size.
     */
    public Issue getIssueByDateString(String dateString) {
    	synchronized(this) {
		    Issue retVal = null;
    	
    		for(Issue i: masterIssuesList)
    		{
    			if(!i.isEbsco && i.dateString.equals(dateString))
    			{
    				retVal = i;
    				break;
    			}
    		}
    		
    		if(retVal == null)
    		{
    			Log.d(LOG_TAG, "Issue is null and masterIssuesList.count is " + masterIssuesList.size());
    			Log.d(LOG_TAG, "Sucks.");
    		}
		return retVal;
    	}
    }
    
    /**
     * Date.equals compares exact instants, so the argument must carry the same time of day as the
     * parsed issueDate.
     */
    public Issue getMagazineFullIssueByDate(Date date){
    	Issue retVal = null;
    	
		for(Issue i: masterIssuesList)
		{
			if((!i.isEbsco) && (i.issueDate.equals(date)))
			{
				retVal = i;
				break;
			}
		}
    	
		return retVal;
    }
    
    /**
     * Unlike getMagazineFullIssueByDate, this also matches Ebsco items and returns whichever comes
     * first in the current list order.
     */
    public Issue getIssueByDate(Date date) {
    	
	    Issue retVal = null;
    	
		for(Issue i: masterIssuesList)
		{
			if(i.issueDate.equals(date))
			{
				retVal = i;
				break;
			}
		}
		
		return retVal;
    }
    
    /**
     * Scans a freshly built list of Ebsco items and returns the first whose articleInfoID is
     * equal, or null.
     */
    public Issue getEbscoIssueByArticleID(String articleInfoID){
		
	    Issue retVal = null;
    	
		for(Issue i: getEbscoIssues())
		{
			if(i.articleInfoID.equals(articleInfoID))
			{
				retVal = i;
				break;
			}
		}
		
		return retVal;
	}
	
	/**
	 * Counts downloaded non-Ebsco issues whose GMT year equals year; locked so the master list is
	 * not rebuilt during the count.
	 */
	public int getDownloadedForYear(int year)
	{
		synchronized(this) {
			int cnt = 0;
			SimpleDateFormat sdf = new SimpleDateFormatGMT("yyyy");
			for ( Issue iss : masterIssuesList) {
				
				if ( iss.isDownloaded && iss.isEbsco == false) {
					int matchyear =  Integer.parseInt(sdf.format(iss.issueDate));
					if (matchyear == year ) cnt++;
				}
			
			}
			return cnt;
		}
	}
	
	/**
	 * Builds a new list on each call that holds the same Issue objects as the master list.
	 */
	public ArrayList<Issue> getEbscoIssues()
	{
		ArrayList<Issue> returnIssues = new ArrayList<Issue>();
				
		for(Issue issue : masterIssuesList )
		{
			if(issue.isEbsco)
				returnIssues.add(issue);
		}
		
		return returnIssues;
	}
	
}
