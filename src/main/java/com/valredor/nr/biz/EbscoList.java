/*
 * Singleton that holds the results of paged EBSCO searches and runs a once-per-install restore of
 * purchased article IDs. searchAndParse turns the author, title and keyword fields plus a date
 * range into a query, downloads the result file and hands it to parseResult, which delegates to
 * EbscoXmlParser and appends the parsed issues. The running count of all records, including those
 * dropped for lacking a PDF link or date, is passed into and read back from the parser so the next
 * search starts after them. determineWhichItemsHaveBeenPurchasedForDeviceIfRequired downloads
 * purchase IDs for this device, parses them with the inner parser and stores them in Preferences.
 */
package com.valredor.nr.biz;

import android.net.Uri;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.valredor.nr.NRApplication;
import com.valredor.nr.util.AnalyticsLogger;
import com.valredor.nr.util.DataHelper;
import com.valredor.nr.util.DeviceUuidFactory;
import com.valredor.nr.util.NRConstants;
import com.valredor.nr.util.Preferences;
import com.valredor.nr.util.SimpleDateFormatGMT;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class EbscoList {

	private static final String	LOG_TAG	= "IssueList";

	/**
	 * Created eagerly, so the null check in getInstance only matters if this field is ever
	 * cleared.
	 */
	private static EbscoList	instance	= new EbscoList();
	
	/**
	 * Counts every rec element parsed so far, not just those kept in resultsList; it drives
	 * startingRec.
	 */
	public int resultsListCountIncludingNonPDFItems;
	public ArrayList<Issue> resultsList = new ArrayList<Issue>();
	boolean hasConnectivity;
	public boolean previousSearchYieldedYetMoreResults;
	public boolean previousSearchYieldedCopywritedItems;
	public int startingRec;

	public synchronized static EbscoList getInstance() {
		if (instance == null) {
			instance = new EbscoList();
		}

		return instance;
	}

	/**
	 * Throwing here keeps clone from producing a second instance.
	 */
	@Override
    public EbscoList clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException(); 
        
    }
	private EbscoList() {

	}
	

	/**
	 * author, title and keyword must be non-null (equals is called on each) and an empty one adds
	 * no clause; both dates must be non-null. Author "Smith" and keyword "river" give "AU Smith
	 * and TX river and (DT ...)".
	 */
	public void searchAndParse(String keyword, String author, String title, Date startDate, Date endDate) {
		
		
		
		String searchURL = "";
		
		String query = ""; 
		
		if(!author.equals(""))
			query = "AU "+author;
		
		if(!title.equals("")) {
			
			if(!query.equals(""))
				query += " and ";
			
			query += "TI " + title;
		}
		
		if(!keyword.equals("")) {
			
			if(!query.equals(""))
				query += " and ";
			
			query += "TX " + keyword;
		}
		
		// The trailing " and " joins the field clauses to the date clause; with no fields the
		// query is the date clause alone.
		if(!query.equals(""))
			query += " and ";
		
		
		//Handle the dates
		SimpleDateFormat formatter = new SimpleDateFormatGMT("yyyyMMdd");
		// Date months are 0-based, so getMonth()+1 names the following month; an endDate in March
		// gives the first of April, and December gives month 12, which the lenient calendar rolls
		// to January of the next year.
		Date converted_endDate = new GregorianCalendar(endDate.getYear()+1900, endDate.getMonth()+1, 1).getTime(); //Set it to the first day of the following month
		
		
		// The whole query, date range included, is URL-encoded once here.
		query = Uri.encode(query + " (DT " + formatter.format(startDate) + "-" + formatter.format(converted_endDate) + ")");
		
		// After 21 records, 3 of them without a PDF link, the count is 21 and the next search
		// starts at record 22.
		startingRec = resultsListCountIncludingNonPDFItems + 1; //leave space for any blank spots from items that do not have a pdfLink
		
		//Log the search
		AnalyticsLogger.getInstance().logEbscoSearch(Uri.decode(query)+"page "+startingRec);
		
		
		// numrec=21 asks for one record more than a page; EbscoXmlParser flags more results when
		// it sees over 20.
		searchURL = "http://eit.ebscohost.com/Services/SearchService.asmx/Search?prof=YOUR_EBSCO_PROFILE&pwd=YOUR_EBSCO_PASSWORD&authType=profile&sort=date&query="+ query +"&startrec="+startingRec+"&numrec=21&db=nch&format=full";
		
		
		// The same file path is overwritten by every search.
		String inputFilePath = NRConstants.DATA_PATH+"EbscoResult.xml";
		//Parse only a fresh result, never the file a previous search left
		if (DataHelper.downloadURLToPath(searchURL, inputFilePath))
			parseResult(inputFilePath);
		

	
	}
    
	/**
	 * Seeds the parser with the running count, then copies back the new count and both flags; if
	 * parse throws, the error is logged and the list, count and flags keep their previous values.
	 */
	public void parseResult(String inputFilePath) {
			
		try {
			EbscoXmlParser feedParser = new EbscoXmlParser(inputFilePath);
			feedParser.resultsListCountIncludingNonPDFItems = resultsListCountIncludingNonPDFItems;
			// Results are appended, so the list grows across searches; nothing here clears it.
			resultsList.addAll(feedParser.parse());
			
			resultsListCountIncludingNonPDFItems = feedParser.resultsListCountIncludingNonPDFItems;
			previousSearchYieldedYetMoreResults = feedParser.previousSearchYieldedYetMoreResults;
			previousSearchYieldedCopywritedItems = feedParser.previousSearchYieldedCopywritedItems;
			
		} catch (Exception e) {
			Log.e(NRApplication.APP_NAME, e.getMessage(), e);
		}
		
		
	}

	


	/**
	 * Linear scan returning the first issue whose articleInfoID matches, or null if none does;
	 * each listed issue needs a non-null articleInfoID, since equals is called on it.
	 */
	public Issue getIssueByArticleInfoID(String articleInfoID) {
	
		Issue retValue = null;
		
		for (Issue issueMaster : resultsList) {

			if (issueMaster.articleInfoID.equals(articleInfoID)) {
				retValue = issueMaster;
				break;
			}

		}

		return retValue;
	}
	

	public void determineWhichItemsHaveBeenPurchasedForDeviceIfRequired() {
	
		//We'll only want to run this once per device install, so first check Preferences for a flag
		boolean haveChecked = Preferences.getInstance().haveCheckedForRestoredArticlePurchases();
		
		// The flag is set only after the IDs are stored, so a failure before that point leaves the
		// check to run again later.
		if (haveChecked == false) {
			
			//Get a UUID from this device
			DeviceUuidFactory uuidFactory = new DeviceUuidFactory(NRApplication.getAppContext());
			String deviceID = uuidFactory.getDeviceUuid().toString();
			
			//Create a request URL
			String urlString = "http://media.publisher.example/nrd/iOS/restorePurchasedArticles.php?deviceID=" + deviceID; 

			
			//Download the data from that URL to a local file
			String inputFilePath = NRConstants.DATA_PATH + "RestoreResults.xml";
			// The download result is not checked; if no file is at the path, the parser below
			// throws a RuntimeException and the run-once flag is not set.
			DataHelper.downloadURLToPath(urlString, inputFilePath);
			
			//Parse the results
			RestoredArticlesXmlParser parser = new RestoredArticlesXmlParser(inputFilePath);
			ArrayList<String>ids =  parser.parse();
			
			//Set the results into Preferences
			Preferences.getInstance().setRestoredItems(ids);
			
			//Set a "run-once" flag in Preferences
			Preferences.getInstance().setHaveCheckedForRestoredArticlePurchases();
			
		}
		
	}


 /**
  * Collects the text of every articles, article, purchaseID element in document order; the
  * listener adds to the instance's ids list, which parse returns directly.
  */
 private class RestoredArticlesXmlParser {

    static final String RSS = "rss";

    protected final String fileName;
    ArrayList<String> ids = new ArrayList<String>();
    
    

    /**
     * Create the parser for the given local XML file.
     */
    public RestoredArticlesXmlParser(String fileName) {
        this.fileName = fileName;
        
    }

	
    public ArrayList<String> parse() {
                
        RootElement root = new RootElement("articles");
        
        root.getChild("article").getChild("purchaseID").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String txt) {
				
				ids.add(txt);
				
			}
		});
		
        
        // Start parsing!
        try (FileInputStream in = new FileInputStream(fileName)) {
            // This file is read as UTF-8, unlike the ISO-8859-1 decoding the other parsers use.
            Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        
        return ids;
    }



}
   




	

}
