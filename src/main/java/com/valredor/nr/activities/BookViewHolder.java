/*
 * Groups one shelf item's child views with the values that identify it: dateString or
 * articleInfoID, the same two keys ArticleActivity accepts. It also holds a reusable 64-character
 * text buffer.
 */
package com.valredor.nr.activities;

import android.database.CharArrayBuffer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

class BookViewHolder {
	ImageView latestLabel;
	ImageView readLabel;
	CoverImageView coverImageView;
	TextView title;
	Button btnDelete;
	TextView tvEbscoTitle;
	TextView tvEbscoAuthor;
	View shelfViewLayout;
	boolean queryCover;
	
	String dateString = null;
	String articleInfoID = null;
	String sortTitle;
	final CharArrayBuffer buffer = new CharArrayBuffer(64);
}
