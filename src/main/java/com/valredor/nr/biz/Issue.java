/*
 * Holds one issue's metadata, download state and article list, and derives from its date and flags
 * the local file paths, the remote cover addresses and the purchase product key. Articles are
 * loaded lazily from the HTML file in the issue directory through ArticlesXmlParser, and lookups
 * by page or title parse first when the list is empty. Every per-issue file path starts from
 * getIssueDirectory, so issueDate (and articleInfoID for Ebsco items) must be set before any path
 * is requested.
 */
package com.valredor.nr.biz;

import android.net.Uri;
import android.os.Build;

import com.valredor.nr.util.NRConstants;
import com.valredor.nr.util.Preferences;
import com.valredor.nr.util.SimpleDateFormatGMT;
import com.valredor.nr.util.Utilities;

import java.util.ArrayList;
import java.util.Date;

public class Issue {
	/**
	 * Filled by IssueList from the digits of dateString or from the stored record.
	 */
	public Integer issueID = 0;
	public String issueDescription;
	public String coverTitle;
	public String coverAuthor;
	public Date issueDate;
	public String url;
	public String metadataUrl;
	public String dateString;
	public Integer numberOfPages = 0;
	public Integer lastPageRead = 0;
	public boolean isDownloaded;
	public boolean isQueued;
	public Integer estimatedDownloadSize = 0;
	public Integer currentlyDownloadedSize = 0;
	public float indexOfThumbThatIsDoneExtracting = 0F;
	public ArrayList<Article> articles = null;
	public String coverURL;
	public boolean isISO;
	/**
	 * Holds a DownloadStatus code rather than the enum itself, so compare it against getCode().
	 */
	public Integer downloadStatus = DownloadStatus.IssueDownloadStatusNotStarted.getCode();
	public Integer tocPagenum = 0;
	public boolean isPurchasedThroughiTunes;
	
	//BEGIN - Ebsco Article Issue Properties
	public boolean isEbsco;
	public String articleInfoID;
	public String ebscoPDFURL;
	//END - Ebsco Article Issue Properties
	
	//Property "in memory" so that we do not need to go to the Preferences class every single time.
	public boolean isLatestIssue;
	// Enumerator that describes the status of the Issue Download
	public static enum DownloadStatus {
		IssueDownloadStatusNotStarted(0),
	    IssueDownloadStatusStarted(1),
	    IssueDownloadStatusComplete(2);
	    
	    private int code;

	    private DownloadStatus(int c) {
	      code = c;
	    }

	    public int getCode() {
	      return code;
	    }
	  }
	
	
	/**
	 * Replaces any existing articles with a fresh parse. For non-PDF, non-Ebsco issues, pages are
	 * renumbered in list order, so three parsed articles get pageNum 1, 2 and 3 and numberOfPages
	 * becomes 3.
	 */
	public void parseHTMLIntoArticles()
	{
		String filePath = getHTMLFilePath();
		ArticlesXmlParser ar = new ArticlesXmlParser(filePath, this);
		articles = ar.parse().articles;
		
		//Force pageNumber to match 1 based array index
		if(!NRConstants.usePDFIssues() && !isEbsco)
		{
			int i = 1;
			for(Article art : articles)
			{
				art.pageNum = i;
				i++;
			}
			
			//Set numberOfPages to count of articles
			numberOfPages = articles.size();
		}
	}
	
	/**
	 * Reparses when the list is null or empty, so an issue whose HTML yields no articles is parsed
	 * again on every call.
	 */
	public void parseArticlesIfRequired()
	{
		if(articles == null || articles.size() == 0)
		{
			this.parseHTMLIntoArticles();
		}
	}
	
	/**
	 * Returns the first article whose pageNum matches, or null if none does.
	 */
	public Article getArticleByPageNumber(int pageNumber)
	{
		parseArticlesIfRequired();
		Article retVal = null;
		for(Article art : articles)
		{
			if(art.pageNum.intValue() == pageNumber)
			{
				retVal = art;
				break;
			}
		}
		
		return retVal;
	}
	
	public String getActualMagazineCoverURL(){
		 
		// Combines the issue date, formatted by the shared Utilities formatter, with the
		// URI-encoded device model, so the same issue gets a different address on each model;
		// issueDate must be set.
		String retValue = "http://www2.publisher.example/nrd/covers.php?issue=" + Utilities.getInstance().dateFormatyyyyMMdd.format(this.issueDate) +
			"&hardwareModel=" + Uri.encode(Build.MODEL);
		
		return retValue;
	}
	
	public String getActualMagazineCoverURLSmall(){
		
		return getActualMagazineCoverURL() + "&small=true";
	}
	
	/**
	 * Turns a URL into a flat file name by swapping separator characters for 'x' and adding .jpg.
	 * Addresses that differ only in those characters map to the same cached file.
	 */
	private String replaceLocalImageNameChars(String imageURL){
		StringBuilder sb = new StringBuilder(imageURL);
		Utilities.replace("/", "x", sb);
		Utilities.replace(":", "x", sb);
		Utilities.replace("=", "x", sb);
		Utilities.replace("\\?", "x", sb);
		Utilities.replace("?", "x", sb);
		Utilities.replace("&", "x", sb);
		sb.append(".jpg");
		return sb.toString();
	}
	
	/**
	 * The small address carries an extra query suffix, so its cached file name never collides with
	 * the large one.
	 */
	public String getActualMagazineLocalCoverPathSmall(){
		
		String coverURLMagazine = getActualMagazineCoverURLSmall();
		
		String localImageName = replaceLocalImageNameChars(coverURLMagazine);

		return NRConstants.ISSUES_PATH + localImageName;
	}
	
	public String getActualMagazineLocalCoverPath(){
		
		String coverURLMagazine = getActualMagazineCoverURL();
		
		String localImageName = replaceLocalImageNameChars(coverURLMagazine);

		return NRConstants.ISSUES_PATH + localImageName;
	}
	
	/**
	 * Builds the name from the stored coverURL rather than recomputing it, so it follows whatever
	 * address IssueList assigned.
	 */
	public String getLocalCoverPathLarge(){
		
		String localImageName = replaceLocalImageNameChars(coverURL);
		
		return NRConstants.ISSUES_PATH + localImageName;
	}
	
	/**
	 * Ebsco items all share one fixed small cover name. Other items append the suffix to the large
	 * path, so the result ends in ".jpg&small=true".
	 */
	public String getLocalCoverPathSmall(){
		String temp;
		
		if(this.isEbsco){
			temp = NRConstants.ISSUES_PATH + "epscoCover.jpg";
			temp = temp.replaceAll(".jpg", "_small.jpg");
		}else{
			temp = getLocalCoverPathLarge() + "&small=true";
		}
		
		return temp;
	}
	
	public String getLocalCoverPathLargeEbscoSample()
	{
		return NRConstants.ISSUES_PATH + "ebsco_large_" + dateString + "_" + articleInfoID + ".jpg";
	}
	
	/**
	 * Performs the same lazy parse as parseArticlesIfRequired, then matches titles ignoring case.
	 * Returns 0 when no title matches, which callers can treat as not found because renumbered
	 * pages start at 1.
	 */
	public int getPageNumberFromTitle(String name)
	{
		if(articles == null || articles.size() == 0)
		{
			this.parseHTMLIntoArticles();
		}
		
		int pageNumber = 0;
		
		for(Article art : articles)
		{
			if(art.articleTitle.equalsIgnoreCase(name))
			{
				pageNumber = art.pageNum;
				break;
			}
		}
		
		return pageNumber;
	}

	public String getIssueDirectory()
	{
		// The folder name follows the year_month_day pattern in GMT. Ebsco items append "_ebsco_"
		// and their article id, so several articles from one date get separate folders.
		String dateStr = new SimpleDateFormatGMT( "yyyy_MM_dd" ).format(issueDate);
		
		if(isEbsco){
			dateStr = dateStr + "_ebsco_" + articleInfoID;
		}
		
		return NRConstants.ISSUES_PATH + dateStr + "/";
	}
	
	public String getHTMLFilePath()
	{
		String filePath = getIssueDirectory() + "iphoneHTML.html";
		
		return filePath;
	}
	
	public String getEbscoPDFFileTempPath()
	{
		String filePath = getIssueDirectory() + "/ebsco.pdf";
		
		return filePath;
	}
	
	public String getPDFImageFilePath(int pageNumber)
	{
		// Page images are named page_<n>.jpg inside the issue directory.
		String filePath = getIssueDirectory() + "/page_" + pageNumber + ".jpg";
		
		return filePath;
	}
	
	//Takes a shared simpledateformatter so that callers can reuse it instead of creating 
	//one for each call
	public String getProductID(SimpleDateFormatGMT sdf)
	{	
		// Ebsco items are keyed by article id and full issues by the formatted date. The key is
		// null when the formatter returns null, so the pattern passed in must match the one used
		// when the key was stored.
		String retval = null;
		
		if(this.isEbsco)
		{
			retval = "single_article_" + articleInfoID;
		}
		else
		{
			String dateStr = sdf.format(issueDate);
			if(dateStr != null)
					retval = "issue_purchase_" + dateStr;
		}
		
		return retval;
	}
	
	public String getProductID()
	{
		// Uses the same underscore pattern that IssueList uses when it reads purchase flags.
		return getProductID(new SimpleDateFormatGMT( "yyyy_MM_dd" ));
	}
	 
	/**
	 * The stored purchase flag wins first. A logged-in user is then judged only by subscription
	 * date ranges, and only logged-out users fall back to the stored product-key flag.
	 */
	public boolean getIsPurchasedOrValidThroughSub()
	{
		boolean retVal = false;
		
		if(isPurchasedThroughiTunes)
		{
			retVal = true;
		}
		else if(Preferences.getInstance().userIsLoggedIn())
		{
			retVal =  Preferences.getInstance().dateFallsWithinRangeOfValidUserDateRanges(issueDate);
		}
		else
		{
			String key = getProductID();
			retVal = Preferences.getInstance().productIDExistsAndIsTrue(key);
		}
		
		return retVal;
	    
	}
	
	public float getDownloadProgress()
	{
		float numDown;
		float numTotal;
		
		// A zero estimate returns 0 instead of dividing by zero.
		if(estimatedDownloadSize == 0)
		{
			numDown = 0;
			numTotal = 0;
		}else{
			// Both sizes are scaled by the same factor, so the ratio is unchanged: 50 of 200 gives
			// 0.5/2 = 0.25. Values above 1 are clamped.
			numDown = ((float)currentlyDownloadedSize / 100);
			numTotal = ((float)estimatedDownloadSize / 100);
			
			
			numDown = numDown/numTotal;
			
			if(numDown >1)
				numDown = 1;
		}
		
		return numDown;
	}
	
	/**
	 * A shallow, field-by-field copy: the articles list and issueDate are shared with the
	 * original, and any new field has to be added here to be copied.
	 */
	public Issue copy()
	{
		Issue retVal = new Issue();
		
		retVal.issueDescription = this.issueDescription;
		retVal.coverTitle = this.coverTitle;
		retVal.coverAuthor = this.coverAuthor;
		retVal.issueDate = this.issueDate;
		retVal.url = this.url;
		retVal.metadataUrl = this.metadataUrl;
		retVal.dateString = this.dateString;
		retVal.coverURL = this.coverURL;
		retVal.issueID = this.issueID;
		retVal.numberOfPages = this.numberOfPages;
		retVal.lastPageRead = this.lastPageRead;
		retVal.isDownloaded = this.isDownloaded;
		retVal.isQueued = this.isQueued;
		retVal.estimatedDownloadSize = this.estimatedDownloadSize;
		retVal.currentlyDownloadedSize = this.currentlyDownloadedSize;
		retVal.indexOfThumbThatIsDoneExtracting = this.indexOfThumbThatIsDoneExtracting;
		retVal.articles = this.articles;
		retVal.isISO = this.isISO;
		retVal.downloadStatus = this.downloadStatus;
		retVal.tocPagenum = this.tocPagenum;
		retVal.isPurchasedThroughiTunes = this.isPurchasedThroughiTunes;
		
		retVal.isEbsco = this.isEbsco;
		retVal.articleInfoID = this.articleInfoID;
		retVal.ebscoPDFURL = this.ebscoPDFURL;
		
		retVal.isLatestIssue = this.isLatestIssue;
		
		return retVal;
	}
	
}
