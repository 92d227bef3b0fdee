/*
 * Reads a local page list file with root pages and, for each page element, downloads that page's
 * image to the path the current EbscoDownloader issue gives for its number. The element's text is
 * not used; only the count of page elements matters. currentPage starts at 1 and advances once per
 * page element, so after parsing it is one past the page count. When parsing succeeds, the current
 * issue is marked downloaded and complete, saved through Preferences and added to the master issue
 * list. Any exception is printed and parse returns false.
 */
package com.valredor.nr.biz;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.valredor.nr.util.DataHelper;
import com.valredor.nr.util.EbscoDownloader;
import com.valredor.nr.util.Preferences;

import java.io.FileInputStream;

import org.xml.sax.helpers.NamespaceSupport;

public class EbscoArticleImagesParser {
    

    protected final String fileName;
    public String urlUsed;
    /**
     * Shared between parse and its listener: the number of the next page to fetch.
     */
    public int currentPage;
    
    /**
     * Create the parser for the given local page list file.
     */
    public EbscoArticleImagesParser(String fileNameToParse, String urlUsedForPages) {
    
        this.fileName = fileNameToParse;
        this.urlUsed = urlUsedForPages;
    }

    /**
     * Parse the page list and download the image of each page.
     */
    public boolean parse() {
    
    	
    	boolean result = false;
    	
    	NamespaceSupport support = new NamespaceSupport();
    	
    	// Reset here so a second call on the same parser numbers pages from 1 again.
    	currentPage = 1;
    	
    	support.pushContext();
    	support.declarePrefix("", "http://www.w3.org/1999/xhtml");
    	support.declarePrefix("dc", "http://www.purl.org/dc#");

    	
    	RootElement root = new RootElement("pages");

    	
    	
		Element pageElement = root.getChild("page");
    	pageElement.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String txt) {
				
				//Download the page!
				String imagePath = EbscoDownloader.getInstance().currentIssue.getPDFImageFilePath(currentPage);
				// For urlUsed ending in a query string, page 3 gives that URL plus "&getPage=3".
				String urlToPage = urlUsed + "&getPage=" + currentPage;
				DataHelper.downloadURLToPath(urlToPage, imagePath);

				
				// Advanced after the download, so the image path and URL for one element always
				// share the same page number.
				currentPage++;
			}
		});
		

	
        
        // Start parsing!
        try (FileInputStream in = new FileInputStream(fileName)) {
            Xml.parse(in, Xml.Encoding.ISO_8859_1, root.getContentHandler());
            
            Issue issue = EbscoDownloader.getInstance().currentIssue;
            // Three page elements leave currentPage at 4, so numberOfPages becomes 3.
            issue.numberOfPages = currentPage-1;
            issue.isDownloaded = true;
            issue.downloadStatus = Issue.DownloadStatus.IssueDownloadStatusComplete.getCode();
            
            
            //config the issue
            Preferences.getInstance().updateIssue(issue);
            
            //once we are done, add to masterlist
    		IssueList.getInstance().masterIssuesList.add(issue);
    		
    		// Reached only when parsing, saving and adding to the list all finish without an
    		// exception.
    		result = true;
            
        } catch (Exception e) {
            // Failures are not rethrown, unlike the other parsers here; callers learn of them only
            // from the false return.
            e.printStackTrace();
        }
        
        return result;
    }

	

}
