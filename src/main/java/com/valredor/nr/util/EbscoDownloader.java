/*
 * Fetches Ebsco article data and magazine cover images over HTTP via DataHelper. downloadIssue
 * works through the shared singleton: it records progress and download state in Preferences,
 * prepares the issue directory, requests a signed XML list of article images, parses it and
 * reports the outcome in downloadSuccessful. Each static cover method saves one image from a URL
 * to a local path taken from the Issue and returns DataHelper's success flag.
 */
package com.valredor.nr.util;

import android.util.Log;

import com.valredor.nr.biz.EbscoArticleImagesParser;
import com.valredor.nr.biz.Issue;

import java.io.File;
import java.util.Date;

public class EbscoDownloader {

	/**
	 * Singleton
	 */
	private static EbscoDownloader instance = new EbscoDownloader();
	private static final String LOG_TAG = "IssueDownloader";

	Object callbackObject;
	Integer sizeOfiPhoneImages;
	public Issue currentIssue;

	public boolean downloadSuccessful;

	public String downloadMessage;

	/**
	 * Gets the single instance.
	 * 
	 * @return single instance of EbscoDownloader
	 */
	public static synchronized EbscoDownloader getInstance() {
		if (instance == null) {
			instance = new EbscoDownloader();
		}
		return instance;
	}

	@Override
	public EbscoDownloader clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException(); // Singleton
	}

	private EbscoDownloader() { // Singleton
	}


	public void downloadIssue(Issue issueToDownload) {

		currentIssue = issueToDownload;
		// A nonzero size is stored through Preferences before any file or network work begins.
		currentIssue.currentlyDownloadedSize = 1;

		Preferences.getInstance().updateDownloadProgress(currentIssue);

		// delete existing ebsco pdf:
		
		String pdfFilePath = currentIssue.getEbscoPDFFileTempPath();

		File f = new File(pdfFilePath);
		// Deletes any earlier temp PDF so that the new download starts without an old file at that
		// path.
		if (f.exists()) {
			f.delete();
		}

		// set number of pages
		currentIssue.numberOfPages = 1;

		// create issue directory
		Utilities.createIssueDirectory(currentIssue);

		// create the issue dictionary
		Preferences.getInstance().createDownloadingIssueDict(currentIssue);

		// mark the issue as downloading
		Preferences.getInstance().markAsDownloadStarted(currentIssue);

		// The preview flag is removed, then the request is signed: a 20-character random string, a
		// fixed key and today's yyyyMMdd date are joined and SHA-1 hashed, so the hash changes per
		// call and per day. For example, "...?id=7&preview=true" becomes
		// "...?id=7&string=<random>&hash=<sha1>&getArticleImages=true".
		String imgURL = currentIssue.coverURL.replaceAll("&preview=true", "");
		// sign the request with a random string and a daily SHA-1 hash
		String randomString = Utilities.getInstance().createRandomStringOfLength(20);
		String yyyyMMddString = Utilities.getInstance().dateFormatyyyyMMdd.format(new Date());
		String sha1Key = randomString + "SHARED_SECRET_PLACEHOLDER" + yyyyMMddString;
		String hashResult = Utilities.stringToSha1(sha1Key);
		imgURL = imgURL + "&string=" + randomString + "&hash=" + hashResult;
		imgURL = imgURL + "&getArticleImages=true";
		
		String xmlFilePath = NRConstants.DATA_PATH + "EbscoArticlesXML.xml";
		
		
		boolean success = DataHelper.downloadURLToPath(imgURL, xmlFilePath);
		
		// downloadSuccessful reflects only whether the XML downloaded. The parse runs before it is
		// set, and the download analytics event is sent only on success.
		if(success) {			
		
			EbscoArticleImagesParser parser = new EbscoArticleImagesParser(xmlFilePath, imgURL);
			parser.parse();
			
			downloadSuccessful = true;
			
			
			AnalyticsLogger.getInstance().logIssueOrArticleDownloaded(currentIssue);
            
		} else {
			downloadSuccessful = false;
		}
		
		  // Cleared so that no issue is left referenced after the call.
		  currentIssue = null;

	}

	public static boolean downloadAndCacheCoverLargeEbsco(Issue issue) {

		String localImageName = issue.getLocalCoverPathLargeEbscoSample();

		Log.d("downloadAndCacheCoverLargeEbsco",
				"loading cover for " + issue.coverTitle + " " + issue.dateString
						+ ": " + issue.coverURL);
		
		boolean returnValue = DataHelper.downloadURLToPath(issue.coverURL,
				localImageName);
		
		
		return returnValue;
		
	}

	public static boolean downloadAndCacheCoverLarge(Issue issue) {

		String localImageName = issue.getActualMagazineLocalCoverPath();
		String url = issue.getActualMagazineCoverURL();
		
		boolean returnValue = DataHelper.downloadURLToPath(url,
				localImageName);
		
		
		return returnValue;
		
	}
	
	/**
	 * The large and small actual-magazine cover methods fetch the same URL and differ only in the
	 * local file path.
	 */
	public static boolean downloadAndCacheActualMagazineCoverSmall(Issue issue) {

		String localImageName = issue.getActualMagazineLocalCoverPathSmall();
		String url = issue.getActualMagazineCoverURL();
		
		boolean returnValue = DataHelper.downloadURLToPath(url,
				localImageName);
		
		
		return returnValue;
		
	}

}
