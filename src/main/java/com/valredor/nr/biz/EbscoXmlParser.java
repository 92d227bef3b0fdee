package com.valredor.nr.biz;

import android.net.Uri;
import android.os.Build;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.valredor.nr.util.DataHelper;
import com.valredor.nr.util.Preferences;
import com.valredor.nr.util.SimpleDateFormatGMT;
import com.valredor.nr.util.Utilities;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xml.sax.helpers.NamespaceSupport;

public class EbscoXmlParser {
    
	static final String RSS = "rss";
	static final SimpleDateFormat parser = new SimpleDateFormatGMT(
			"MM/dd/yyyy");

	
	String pdfLink = null;
    protected final String fileName;
    int itemCount;
    public int resultsListCountIncludingNonPDFItems;
    public boolean previousSearchYieldedYetMoreResults;
    public boolean previousSearchYieldedCopywritedItems;
   
    
    /**
     * Create the parser for the given local search result file.
     */
    public EbscoXmlParser(String fileNameToParse) {


        this.fileName = fileNameToParse;
    }
  
    /**
     * Parse the search result into a list of issues.
     */
    public ArrayList<Issue> parse() {
    	
    	previousSearchYieldedYetMoreResults = false;
    	previousSearchYieldedCopywritedItems = false;
    	
    	final Issue issue = new Issue();
    	
    	
    	NamespaceSupport support = new NamespaceSupport();
    	
    	
    	support.pushContext();
    	support.declarePrefix("", "http://www.w3.org/1999/xhtml");
    	support.declarePrefix("dc", "http://www.purl.org/dc#");

    	
    	RootElement root = new RootElement("searchResponse");

    	final ArrayList<Issue> results = new ArrayList<Issue>();
		Element searchResultsElement = root.getChild("SearchResults");
		Element recordsElement = searchResultsElement.getChild("records");
		Element recElement = recordsElement.getChild("rec");
		Element pdfLinkElement = recElement.getChild("pdfLink");
		Element headerElement = recElement.getChild("header");
		Element controlInfoElement = headerElement.getChild("controlInfo");
		Element artInfoElement = controlInfoElement.getChild("artinfo");
		
		
		
		
	
    	searchResultsElement.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				Log.d("EbscoParsing", "searchResponse found.");
				
			}
		});
		
		
    	
    	controlInfoElement.getChild("pubinfo").getChild("dt").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String txt) {
				
				issue.dateString = txt;
				
			}
		});

    	
    	Element au = artInfoElement.getChild("aug").getChild("au");
		
		if(au != null) {
			au.setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String txt) {
					
					issue.coverAuthor = txt;
					
				}
			});
		}
		
		artInfoElement.getChild("ui").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String txt) {
				
				issue.articleInfoID = txt;
				
			}
		});
		
		artInfoElement.getChild("tig").getChild("atl").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String txt) {
				
				issue.coverTitle = txt;
				
				
				if (issue.coverTitle.endsWith(".")) {
					issue.coverTitle = issue.coverTitle.substring(0, issue.coverTitle.length()-1);
				}
				
			}
		});
		

		
		artInfoElement.getChild("ab").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String txt) {
				
				String processedText = txt.replace("<i>", "").replace("</i>", "");
				
				issue.issueDescription = processedText;
				
			}
		});
		

		pdfLinkElement.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String txt) {
				
				pdfLink = txt;
				
			}
		});
		
		
		//Done creating all the listener. Now determine when we are done with the rec element and should add it as a result item. 
		recElement.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				
				issue.issueDate = issue.dateString == null ? null : parser.parse(issue.dateString, new ParsePosition(0));
				
				if (pdfLink != null && issue.issueDate != null) { //We will only add items with a valid pdfLink and date
				
					issue.isDownloaded = false;
					issue.isQueued = false;
					issue.isEbsco = true;
					
					//Fix the dateString before adding to the results
					issue.dateString = Utilities.getInstance().yyyyDashMMDashdd.format(issue.issueDate);
					
					//Set the issue.isPurchased value, based on the isPuchased Preference flag for the respective productID
					if (Preferences.getInstance().productIDExistsAndIsTrue(issue.getProductID())) { //Check the Preferences for the isPuchased value, for the given productID
						issue.isPurchasedThroughiTunes = true;
					} else {
						issue.isPurchasedThroughiTunes = false;
					}
					
					
					issue.ebscoPDFURL = Utilities.replaceXMLEncodedChars(pdfLink);
					
					
					//Since we want to add the URL to the coverURL, we need to remove the base path:
					pdfLink = pdfLink.replace("http://content.ebscohost.com", "");
					
					//Create a specific URL that includes PDF endpoint, title, date and articleInfoID
					String customURL = "http://media.publisher.example/nrd/ebsco.php?articleInfoID=" +issue.articleInfoID+ "&title="+Uri.encode(issue.coverTitle)+"&date="+Uri.encode(issue.dateString)+"&url="+Uri.encode(pdfLink)+"&preview=true";
					
					issue.coverURL = customURL; 
					
					issue.isISO = false;
					
					//Create a "url" for the item from the issue date and the hardware model
					issue.url =  "http://www.publisher.example/nrd/iphone_articles.php?issue="+Utilities.getInstance().dateFormatyyyyMMdd.format(issue.issueDate)+"&hardwareModel="+Uri.encode(Build.MODEL);
							
					//Finally add this parsed item to our results
					results.add(issue.copy());
					
					//Set pdfLink to null:
					pdfLink = null;
				} else if (pdfLink == null) {
					Log.d("EbscoParsing", "No pdfLink");
					previousSearchYieldedCopywritedItems = true;
				}
				
				resultsListCountIncludingNonPDFItems++;
				itemCount++;
				
				//The next record starts empty, so it takes no field of this one
				pdfLink = issue.dateString = issue.coverAuthor = issue.articleInfoID = issue.coverTitle = issue.issueDescription = null;
				
				
			}
		});
		  
        
        // Start parsing!
        try {
        	
        	//Remove the EBSCO default namespace
    		StringBuilder sb = new StringBuilder(DataHelper.getStringFromLocalFile(fileName));
    		Utilities.replace("xmlns=\"http://epnet.com/webservices/SearchService/Response/2007/07/\"", "", sb);
    		String xmlString = sb.toString();
        	
            Xml.parse(xmlString, root.getContentHandler());
            
        	if (itemCount>20) {
        		previousSearchYieldedYetMoreResults = true;
        	}
            
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        
        return results;
    }
    

}
