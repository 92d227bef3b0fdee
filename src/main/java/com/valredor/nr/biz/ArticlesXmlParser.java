/*
 * Parses a local XML file shaped as issue, articles, article into the article list of a newly
 * built Issue, using Android SAX listeners attached to each child element. One mutable Article
 * collects the page, title, author and html text as their end tags arrive. When each article
 * element closes, a copy is appended and the collected fields are reset. Any read or parse failure
 * is printed and rethrown as a RuntimeException, so callers get either a complete list or an
 * exception.
 */
package com.valredor.nr.biz;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.FileInputStream;
import java.util.ArrayList;

public class ArticlesXmlParser  {
    static final String RSS = "rss";

    protected final String fileName;
    Issue issueWeAreParsing;
    
    

    /**
     * Create the parser for the given local XML file.
     */
    public ArticlesXmlParser(String fileName, Issue issue) {
        this.fileName = fileName;
        this.issueWeAreParsing = issue;
    }

    /**
     * Parse the issue's article list.
     */
    public Issue parse() {
    	final Issue issue = new Issue();
    	issue.articles = new ArrayList<Article>();
    	final Article article = new Article();
    	
  
    	
    	RootElement root = new RootElement("issue");
		Element articlesElement = root.getChild("articles");
		Element articleElement = articlesElement.getChild("article");

		articleElement.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// A copy is needed because the same Article object is reused for every article
				// element, so adding it directly would leave the list holding one object with the
				// last values.
				issue.articles.add(article.copy());
				// Cleared, so that a child the next article lacks does not keep this one's value.
				article.pageNum = null;
				article.articleTitle = null;
				article.author = null;
				article.articleText = null;
			}
		});
		
    	articleElement.getChild("page").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String txt) {
				// The text is trimmed before conversion; non-numeric page text throws
				// NumberFormatException, which ends the parse and reaches the caller wrapped by
				// the catch below.
				article.pageNum = Integer.parseInt(txt.trim());
				
			}
		});
    	
		articleElement.getChild("title").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String txt) {
				article.articleTitle = txt;
				
			}
		});
		
		articleElement.getChild("author").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String txt) {
				article.author = txt;
				
			}
		});
		
		articleElement.getChild("html").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String txt) {
				article.articleText = txt;
				
			}
		});
		

        
        // Start parsing!
        try (FileInputStream in = new FileInputStream(fileName)) {
            // The stream is decoded as ISO-8859-1, so html text containing characters outside that
            // set will not come through as written.
            Xml.parse(in, Xml.Encoding.ISO_8859_1, root.getContentHandler());
        } catch (Exception e) {
            e.printStackTrace();
            // Wrapping in RuntimeException means parse never returns a partial issue after a
            // failure.
            throw new RuntimeException(e);
        }
        
        return issue;
    }

	
}
