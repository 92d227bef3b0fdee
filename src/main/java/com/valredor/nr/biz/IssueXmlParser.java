/*
 * Reads an issues XML file into a list of Issue objects, using android.sax listeners on
 * issues/issue and its cover_story child. Every listener writes into one shared Issue. When each
 * issue element closes, its flags are set and a copy is appended. The shared object is then reused
 * for the next issue without being cleared. Child text listeners fire as each child closes, which
 * is before the enclosing issue ends.
 */
package com.valredor.nr.biz;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.valredor.nr.util.NRConstants;
import com.valredor.nr.util.SimpleDateFormatGMT;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IssueXmlParser {
	final Pattern linkPattern = Pattern.compile("<a href=\"(.*?)\">(.*?)</a>");
	protected final String fileName;

	final static SimpleDateFormat parser = new SimpleDateFormatGMT("yyyy-MM-dd");

	/** The Constant RSS. */
	static final String RSS = "rss";

	public IssueXmlParser(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Parses the issues file.
	 * 
	 * @return the array list
	 */
	public ArrayList<Issue> parse() {
		// Scratch object shared by all listeners; a field keeps the previous issue's value if the
		// next issue omits that child.
		final Issue issue = new Issue();
		RootElement root = new RootElement("issues");
		ArrayList<Issue> issues = new ArrayList<Issue>();
		Element issueElement = root.getChild("issue");
		Element coverStoryElement = issueElement.getChild("cover_story");

		root.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {
				Log.d("IssueParsing", "issues found.");
			}
		});
		issueElement.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {
				issue.isDownloaded = false;
				issue.isQueued = false;
				issue.isISO = true;
				// A copy is stored because the scratch Issue keeps changing as later issues are
				// read.
				issues.add(issue.copy());
			}
		});
		issueElement.getChild("date").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				issue.dateString = body;
			}
		});

		// Only one of pdf_information or image_size supplies metadataUrl, chosen by
		// NRConstants.usePDFIssues().
		issueElement.getChild("pdf_information").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				if (NRConstants.usePDFIssues()) {
					issue.metadataUrl = body;
				}
			}
		});

		issueElement.getChild("image_size").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				if (!NRConstants.usePDFIssues()) {
					issue.metadataUrl = body;
				}
			}
		});

		issueElement.getChild("toc").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				// Non-numeric text makes parseInt throw, which aborts the whole parse through the
				// catch below.
				issue.tocPagenum = Integer.parseInt(body);
			}
		});

		coverStoryElement.getChild("title").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				// A title such as Read <a href="p">Cover</a> is stored as Cover; the check needs
				// href to appear after index 0.
				if (body.indexOf("href") > 0) {
					Matcher m = linkPattern.matcher(body);
					if (m.find()) {
						body = m.group(2); // just use the link text, not the
											// link.
					}
				}

				issue.coverTitle = body;
			}
		});

		coverStoryElement.getChild("description").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				String description = body;
				// Strips italic tags, so A <i>B</i> is stored as A B.
				if (description.indexOf("i>") > 0) {
					description = description.replace("<i>", "");

					description = description.replace("</i>", "");
				}
				issue.issueDescription = description;
			}
		});

		coverStoryElement.getChild("author").setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				issue.coverAuthor = body;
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
