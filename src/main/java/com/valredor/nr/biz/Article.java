/*
 * Holds one article's fields; copy returns a new Article with the same five field values, so a
 * reused instance can be snapshotted.
 */
package com.valredor.nr.biz;

public class Article {
	public Integer articleID, pageNum;
	public String articleTitle;
	public String	articleText;
	public String	author;
	
	public Article copy() {
		Article copy = new Article();
		copy.articleText = articleText;
		copy.articleTitle = articleTitle;
		copy.author = author;
		copy.articleID = articleID;
		copy.pageNum = pageNum;
		return copy;
	}
}
