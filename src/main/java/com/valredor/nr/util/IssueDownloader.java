/*
 * Downloads one magazine issue at a time into local storage and caches cover images. Progress is
 * kept in the currentIssue, downloadSuccessful and downloadMessage fields of a single shared
 * instance. downloadIssue either starts fresh through determineDownloadSizes or resumes from a
 * stored download record. In page-image mode, a metadata XML gives the page count and size, and
 * the pages are fetched as JPEGs before the HTML. In the other mode, a numeric metadata reply
 * gives the size before the HTML is fetched. Both modes end in processFullArticleResponse, which
 * parses the articles, downloads their linked images, rewrites the HTML to local paths and marks
 * the issue complete.
 */
package com.valredor.nr.util;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.valredor.nr.NRApplication;
import com.valredor.nr.biz.Article;
import com.valredor.nr.biz.ArticlesXmlParser;
import com.valredor.nr.biz.Issue;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IssueDownloader  {
	private static final String LOG_TAG = "IssueDownloader";
	private static IssueDownloader instance = new IssueDownloader();
	private IssueDownloader() {
	   // Exists only to defeat instantiation.
	}
	public static synchronized IssueDownloader getInstance() {
	   if(instance == null) {
	       instance = new IssueDownloader();
	   }
	   return instance;
	}
	/**
	 * Cloning is refused so the single instance stays the only holder of the download state below.
	 */
	@Override 
	   public IssueDownloader clone() throws CloneNotSupportedException 
	   {
	       throw new CloneNotSupportedException(); 
	   }

	// /////////// download
	public Issue currentIssue;
	Object callbackObject;
	/**
	 * Cleared at the start of each download and set to true when HTML processing begins. Every
	 * failure path sets it back to false before returning, so callers read it after downloadIssue
	 * returns.
	 */
	public boolean downloadSuccessful;
	/**
	 * Set only on the no-network image failure; otherwise it keeps whatever value an earlier
	 * download left.
	 */
	public String downloadMessage;
	/**
	 * Byte count returned by the metadata URL in HTML mode, copied into estimatedDownloadSize.
	 */
	Integer sizeOfiPhoneImages;

	/**
	 * A null record from Preferences, or a queued issue, means sizes must be fetched first.
	 * Otherwise the stored record lets the download resume, skipping files already on disk.
	 */
	public void downloadIssue(Issue issueToDownload) {
		currentIssue = issueToDownload;
		downloadSuccessful = false;
		HashMap<String, String> dict = Preferences.getInstance().getDownloadedIssueMap(currentIssue);
		if (currentIssue.currentlyDownloadedSize == 0) {
			currentIssue.currentlyDownloadedSize = 1;
		}
		if (dict== null|| currentIssue.isQueued) {
			determineDownloadSizes();
		} else {
			if (NRConstants.usePDFIssues()) {
				downloadPDFPagesAsRequired();
			}  else {
				processFullArticleResponse();
			}
		}

	}

	void determineDownloadSizes() {
		if (NRConstants.usePDFIssues()) {
			// The old info file is deleted first so the file parsed afterwards can only come from
			// this fetch.
			File f = new File(NRConstants.DATA_PATH, "ipadDownloadInfo.xml");
			if (f.exists())
				f.delete();
			String path = NRConstants.DATA_PATH+"ipadDownloadInfo.xml";
			// If the metadata download fails, the download ends as failed.
			if (DataHelper.downloadURLToPath(currentIssue.metadataUrl, path)) {
				determinediPadSizeAndNumPagesComplete(path);
			}
		}else {
			String retValue = DataHelper.getStringFromURL(currentIssue.metadataUrl);
			Log.d(LOG_TAG, "determineDownloadSizes: " + retValue);
			// Here the metadata URL returns a bare integer. A failed request or a non-numeric body
			// ends the download as failed.
			try {
				sizeOfiPhoneImages = Integer.parseInt(retValue);
			} catch (NumberFormatException e) {
				downloadSuccessful = false;
				return;
			}
			// The issue directory must exist before the HTML is written into it below.
			Utilities.createIssueDirectory(currentIssue);

			String filePath = currentIssue.getHTMLFilePath();
			
			// The issue is marked started and unqueued before the fetch, so
			// downloadiPhoneHTMLSucceeded takes its create-record branch.
			currentIssue.downloadStatus = Issue.DownloadStatus.IssueDownloadStatusStarted.getCode();
			currentIssue.isQueued = false;
			currentIssue.estimatedDownloadSize = sizeOfiPhoneImages;
			// The fetch result is not checked here; an empty file is caught by
			// processFullArticleResponse, which fetches it again.
			DataHelper.downloadURLToPath(currentIssue.url, filePath);
			downloadiPhoneHTMLSucceeded();
			
		}

	}

	/**
	 * Records the HTML file's length as the downloaded size so far and creates or updates the
	 * stored record. It then makes the htmlImages folder that the image loop writes into and hands
	 * over to processFullArticleResponse.
	 */
	private void downloadiPhoneHTMLSucceeded() {
		 if (!NRConstants.usePDFIssues()) {
			File htmlFile = new File(currentIssue.getHTMLFilePath());
			Integer downloaded = (int)htmlFile.length();
			currentIssue.currentlyDownloadedSize = downloaded;
			if (!currentIssue.isQueued) {
				Preferences.getInstance().createDownloadingIssueDict(currentIssue);
			}
			else {
				Preferences.getInstance().updateDownloadProgress(currentIssue);
			}
			String imagesDirectory = currentIssue.getIssueDirectory() + "htmlImages/";
			File imagesDirFile = new File(imagesDirectory);
			imagesDirFile.mkdirs();
		   }
		   processFullArticleResponse();
	}

	/**
	 * downloadSuccessful is set to true up front and each failure branch resets it. After an empty
	 * file is refetched, this method runs again through downloadiPhoneHTMLSucceeded and sees a
	 * non-empty file, so the recursion goes one level deep.
	 */
	private void processFullArticleResponse() {
		String filePath = currentIssue.getHTMLFilePath();
		downloadSuccessful = true;
		String html = DataHelper.getStringFromLocalFile(filePath);
		// An empty file is fetched again; when that fetch fails or brings an empty file again, the
		// download ends as failed.
		if (html.equals("")) {
			if (!DataHelper.downloadURLToPath(currentIssue.url, filePath) || new File(filePath).length() == 0) {
				downloadSuccessful = false;
				return;
			}
			downloadiPhoneHTMLSucceeded();
		} else {
			if(!NRConstants.usePDFIssues()) {
				// The smaller-font rewrite is saved back so later reads of the file see it.
				if (NRConstants.useSmallerFont()) {
					html = html.replace("font-size:110", "font-size:90");
					DataHelper.saveStringToLocalFile(html, filePath);
				}
				String imagesDirectoryString = currentIssue.getIssueDirectory() + "htmlImages/";
				File imagesDir = new File(imagesDirectoryString);
	
				ArrayList<String> downloadedImages = new ArrayList<String>();
				Collections.addAll(downloadedImages, imagesDir.list());
	
				ArticlesXmlParser parser = new ArticlesXmlParser(filePath, currentIssue);
				Issue issueFromParser = null;
				try {
					issueFromParser = parser.parse();
				}
				catch (Exception e) {
					// The first parse failure is retried once with isISO cleared, and that change
					// is saved to Preferences whether or not the retry succeeds.
					e.printStackTrace();
					currentIssue.isISO = false;
					try {
						issueFromParser = parser.parse();
					}
					catch (Exception f) {
						f.printStackTrace();
					}
					Preferences.getInstance().updateIssue(currentIssue);
				}
				// When the retry fails too, the download ends as failed.
				if (issueFromParser == null) {
					downloadSuccessful = false;
					return;
				}
				for (Article article : issueFromParser.articles) {
					String articleHTML = article.articleText;
					// The leading group may consume one non-word character, so the URL is taken
					// from start(1), where the scheme or www begins, to end().
					Pattern urlPattern = Pattern
							.compile(
									"(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)",
									Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
					Matcher matcher = urlPattern.matcher(articleHTML);
					while (matcher.find()) {
						int matchStart = matcher.start(1);
						int matchEnd = matcher.end();
						String imgURL = articleHTML.substring(matchStart, matchEnd);
						// Only URLs ending in one of these extensions are downloaded; endsWith
						// compares case-sensitively even though the pattern does not.
						if (imgURL.endsWith(".gif") || imgURL.endsWith(".jpg") || imgURL.endsWith(".png") || imgURL.endsWith(".jpeg") || imgURL.endsWith(".bmp")) {
							// means this is an image for this article that needs to be downloaded
							String localImageName = imgURL.replaceAll("/", "z");
							localImageName = localImageName.replaceAll(":", "z");
							localImageName = imagesDir + "/" + localImageName;
							File tmp = new File(localImageName);
							// An existing non-empty file counts as done and is neither fetched nor
							// added to the size again.
							if (tmp.exists() && tmp.length() != 0)
								continue;
							boolean downloadedTheImage = false;
							// Runs at most once per image. On failure with the network up, the
							// image is treated as missing and skipped. With no network, the whole
							// issue stops as failed.
							while (!downloadedTheImage) {
								downloadedTheImage = DataHelper.downloadURLToPath(imgURL, localImageName);
								if (!downloadedTheImage) {
									if (!Utilities.isNetworkAvailable()) {
										downloadSuccessful = false;
										downloadMessage = "Failed to download an image.";
										return;
									}
									else {
										Log.d("Issue download", "File simply missing");
										downloadedTheImage = true;
	
									}
								}
								else {
	
									// Each success rewrites every occurrence of the URL in the
									// whole HTML and saves the file at once, so an interruption
									// keeps the rewrites already made.
									html = html.replace(imgURL, localImageName);
									DataHelper.saveStringToLocalFile(html, filePath);
									downloadedImages.add(localImageName);
									File localImageFile = new File(localImageName);
									currentIssue.currentlyDownloadedSize += (int)localImageFile.length();
								}
							}
						}
					}
				}
			}
			// Reached in both modes once the HTML is non-empty. Clearing currentIssue ends this
			// download, so the next call must set the field again.
			currentIssue.isDownloaded = true;
			currentIssue.downloadStatus = Issue.DownloadStatus.IssueDownloadStatusComplete.getCode();
			Preferences.getInstance().updateIssue(currentIssue);
			AnalyticsLogger.getInstance().logIssueOrArticleDownloaded(currentIssue);
			currentIssue = null;
		}

	}

	// pdf

	void downloadPDFPagesAsRequired() {
		// Walks pages 1 to numberOfPages and fetches each missing page image through a signed
		// request. It then fetches the HTML and continues into downloadiPhoneHTMLSucceeded.
		Log.d("downloadPDFPagesAsRequired", currentIssue.dateString);
		String saveDirectory = currentIssue.getIssueDirectory();
		// Listed once before the loop. A page is skipped when i.jpg appears here, which relies on
		// getPDFImageFilePath(i) writing that name in this directory.
		String[] downloadedPDFs = new File(saveDirectory).list();

		for (int i = 1; i <= currentIssue.numberOfPages;  i++ ) {
			// Checked before every page: any status other than Started cancels, clearing the
			// shared issue without fetching the HTML.
			if (currentIssue.downloadStatus != Issue.DownloadStatus.IssueDownloadStatusStarted.getCode()) {
				currentIssue = null; // cancel
				return;
			}
			if (currentIssue == null)
				return;
			String issueDateString = Utilities.getInstance().dateFormatyyyyMMdd.format(currentIssue.issueDate);
			String remoteFileName = "http://magazine-media.example/nrdpdf/"+ issueDateString+"/"+i+".pdf";
			String fileName  = i+".jpg";
			String alreadyDownloadedFileName = null;
			for (int n=0; n<downloadedPDFs.length; n++) {
				if(downloadedPDFs[n].equals(fileName))
					alreadyDownloadedFileName = downloadedPDFs[n];

			}
			if (alreadyDownloadedFileName == null) {
				// The request carries a 20-character random string and a SHA-1 of that string plus
				// the key plus today's date as yyyyMMdd, so the hash differs for each request.
				String randomString = Utilities.getInstance().createRandomStringOfLength(20);
				String yyyyMMddString = Utilities.getInstance().dateFormatyyyyMMdd.format(new Date());
				String hashResult = Utilities.stringToSha1(randomString + NRConstants.SHA1_KEY + yyyyMMddString);
				String urlWithParams = "http://magazine-media.example/nrd/nrdpdf.php?issue="+issueDateString+"&page="+i+"&string="+randomString+"&hash="+hashResult+"&returnJPG=true";
				Log.d("downloadPDFPagesAsRequired", urlWithParams);
				String localImageName = currentIssue.getPDFImageFilePath(i);
				DataHelper.downloadURLToPath(urlWithParams, localImageName);
				// currentIssue is public and can be cleared while the blocking download runs; the
				// loop then stops.
				if (currentIssue == null)
					return;
				// A failed fetch adds the length of whatever file is at the path, which
				// File.length reports as 0 when none exists.
				Integer downloaded = (int)(new File(localImageName).length());
				currentIssue.currentlyDownloadedSize += downloaded;
				Preferences.getInstance().updateDownloadProgress(currentIssue);
			}
		}
		String filePath = currentIssue.getHTMLFilePath();
		DataHelper.downloadURLToPath(currentIssue.url, filePath);
		downloadiPhoneHTMLSucceeded();
	}
	/**
	 * Reads size and pages from an XML whose root is issue. The values land in the two public
	 * fields, and the list that parse returns stays empty.
	 */
	private class iPadInfoXmlParser {
		protected final String fileName;
		public Integer numberOfPages;
		public Integer sizeInBytes;

		public iPadInfoXmlParser(String fileName) {
			this.fileName = fileName;
		}

		// RSS elements are defined here
		static final String RSS = "rss";

		public ArrayList<Issue> parse() {
			RootElement root = new RootElement("issue");
			final ArrayList<Issue> issues = new ArrayList<Issue>();
			Element sizeInBytesElement  = root.getChild("size");
			Element pagesElement  = root.getChild("pages");
		
			root.setEndElementListener(new EndElementListener(){
				public void end() {
					Log.d("IssueParsing", "info found.");
				}
			});

			// A non-numeric value throws inside this callback, and the catch below rethrows it as
			// a RuntimeException.
			sizeInBytesElement.setEndTextElementListener(new EndTextElementListener(){
				public void end(String txt) {
					sizeInBytes = Integer.parseInt(txt);
				}
			});
			pagesElement.setEndTextElementListener(new EndTextElementListener(){
				public void end(String txt) {
					numberOfPages = Integer.parseInt(txt);
					
				}
			});
			try (FileInputStream in = new FileInputStream(fileName)) {
				Xml.parse(in, Xml.Encoding.UTF_8, root.getContentHandler());
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
			return issues;
		}
	}

	/**
	 * Copies the parsed page count and byte size into the issue. It creates the download record
	 * only if the issue was not queued, checked before isQueued is cleared, then marks the
	 * download started.
	 */
	void determinediPadSizeAndNumPagesComplete(String xmlFilePathString) {
		iPadInfoXmlParser parser = new iPadInfoXmlParser(xmlFilePathString);
		parser.parse();
		currentIssue.numberOfPages = parser.numberOfPages;
		currentIssue.estimatedDownloadSize = parser.sizeInBytes;
		Utilities.createIssueDirectory(currentIssue);
		if (!currentIssue.isQueued) {
			Preferences.getInstance().createDownloadingIssueDict(currentIssue);
		}
		currentIssue.isQueued = false;
		// downloadPDFPagesAsRequired stops at once unless the status is Started, so this step has
		// to come first.
		Preferences.getInstance().markAsDownloadStarted(currentIssue);
		downloadPDFPagesAsRequired();

	}

	// ///////////end download
	// //////////caching
	
	public static boolean downloadAndCacheCoverLargeEbsco(Issue issue) {
		// Fetches coverURL straight into the sample cover path and returns the download result.
		String localImageName = issue.getLocalCoverPathLargeEbscoSample();
		Log.d("downloadAndCacheCoverLargeEbsco", "loading cover for "+issue.coverTitle+ " "+issue.dateString+": "+issue.coverURL);
		boolean returnValue = DataHelper.downloadURLToPath(issue.coverURL, localImageName);
		return returnValue;
	}
	
	public static boolean downloadAndCacheCoverLarge(Issue issue) {
		String localImageName = issue.getActualMagazineLocalCoverPath();
		String url = issue.getActualMagazineCoverURL();
		boolean returnValue = DataHelper.downloadURLToPath(url, localImageName);
		return returnValue;
	}
	
	/**
	 * Fetches the same remote URL as downloadAndCacheCoverLarge; only the local file path differs.
	 */
	public static boolean downloadAndCacheActualMagazineCoverSmall(Issue issue) {
		String localImageName = issue.getActualMagazineLocalCoverPathSmall();
		String url = issue.getActualMagazineCoverURL();
		boolean returnValue = DataHelper.downloadURLToPath(url, localImageName);
		return returnValue;
	}

	/**
	 * Sends the product ID, device UUID, URL-encoded title, issue date as yyyy-MM-dd and isArticle
	 * 1 when isEbsco is set. Only the title is encoded. It logs the server reply and an analytics
	 * event, then returns the reply unchanged.
	 */
	public String logPurchase(Issue issue) {
		String uniqueID = new DeviceUuidFactory(NRApplication.getAppContext()).getDeviceUuid().toString();
		String urlString = NRConstants.NR_SERVER_URL + "logSinglePurchase.php?purchaseID="+issue.getProductID()+"&deviceID="+uniqueID+"&title="+URLEncoder.encode(issue.coverTitle)+"&issueDate="+Utilities.getInstance().yyyyDashMMDashdd.format(issue.issueDate)+"&isArticle="+(issue.isEbsco?"1":"0")+"&platform=android";
		String retValue = DataHelper.getStringFromURL(urlString);
		Log.d("LogPurchaseTask", String.valueOf(retValue));
		AnalyticsLogger.getInstance().logIssueOrArticlePurchased(issue);
		return retValue;
	}
}
