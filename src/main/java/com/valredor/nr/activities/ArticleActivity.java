/*
 * Shows an issue's pages in a horizontal swipe pager, with one FrameLayout per page, and keeps web
 * views only in the current page and its two neighbours. onCreate resolves the issue from the
 * launching intent, wires the bottom page control and top nav bar, then posts a delayed SetupPages
 * message that jumps to the last page read or to a named article. Every page change goes through
 * SwipeImageLoader, which loads and clears neighbour frames and then arms two delayed handlers.
 * One hides the bars after 3 seconds unless the pager was touched; the other logs the page as read
 * if it is still showing after 2 seconds.
 */
package com.valredor.nr.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.github.droidfu.activities.BetterDefaultActivity;
import com.valredor.nr.NRApplication;
import com.valredor.nr.R;
import com.valredor.nr.biz.Article;
import com.valredor.nr.biz.Issue;
import com.valredor.nr.biz.IssueList;
import com.valredor.nr.swipe.PageControl;
import com.valredor.nr.swipe.SwipeView;
import com.valredor.nr.swipe.TopNavControl;
import com.valredor.nr.util.AnalyticsLogger;
import com.valredor.nr.util.NRConstants;
import com.valredor.nr.util.Preferences;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

public class ArticleActivity extends BetterDefaultActivity {
	private static final String LOG_TAG = "ArticleActivity";
	/**
	 * Date of the latest dismiss timer. A pending dismissal acts only if its message carries this
	 * same Date object, so arming a new timer makes every older one do nothing.
	 */
	private Date dateOfLastPageNavRequest;
	
	PageControl mPageControl;
	SwipeView mSwipeView;
	TopNavControl mTopNavControl;
	Issue issue;
	/**
	 * Index of the last page counted as read, or -1 for none yet. DoLogPageView skips a page equal
	 * to it, and it is carried across rotation through the application object.
	 */
	int lastPageIDLogged = -1;
	public DismissBarsIfNotTouched dismissHandler;
	/**
	 * Set by any touch on the pager and cleared when a new dismiss timer is armed; while it is
	 * true, the pending dismissal leaves the bars showing.
	 */
	public boolean haveTouchedSinceThisMethodCalled = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The issue must be resolved first, because the page control is handed a reference to it
		// just below.
		issue = getIssueFromIntent();
		
		setContentView(R.layout.articles_no_margins);
		mPageControl = (PageControl)findViewById(R.id.page_control);
		mPageControl.articleActivity = this;
		mPageControl.issue = issue;
		
		mTopNavControl = (TopNavControl) findViewById(R.id.topnav_control);
		mTopNavControl.articleActivity = this;
		// isEbsco issues get no table-of-contents button, and onKeyUp likewise skips the TOC for
		// them.
		if(issue.isEbsco == true) {
			mTopNavControl.btnTOC.setVisibility( View.GONE );
		}
		
		mSwipeView = (SwipeView)findViewById(R.id.swipe_view);
		// The pager takes every touch of its pages: a tap shows or hides the bars, and any touch
		// keeps a pending dismissal from hiding them. Returning false leaves the swipe to the pager.
		final GestureDetector tapDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				showHideBars();
				return true;
			}
		});
		mSwipeView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				haveTouchedSinceThisMethodCalled = true;
				tapDetector.onTouchEvent(event);
				return false;
			}
		});
		// Only non-isEbsco issues parse their articles here, before numberOfPages is read to size
		// the pager.
		if ( issue.isEbsco == false )
			issue.parseArticlesIfRequired();
		
		int numPages = issue.numberOfPages;
		// One empty frame per page; SwipeImageLoader later adds web views to these frames and
		// removes them as the page changes.
		for (int i = 0; i < numPages; i++)
			mSwipeView.addView(new FrameLayout(this));
		
		SwipeImageLoader mSwipeImageLoader = new SwipeImageLoader();
		mSwipeView.setOnPageChangedListener(mSwipeImageLoader);
		
		mSwipeView.setPageControl( mPageControl );
		
		mPageControl.determineNavButtonsEnabled();
		
		//do it on a delay to give the app the chance to paint the layout
		//before we real-fast-jump to that page
		SetupPages myHandler = new SetupPages();
		// SetupPages never reads this message object; it takes the target page from the intent or
		// from issue.lastPageRead.
		Message message = new Message();
		Integer pagenumToLoad = 0;
		message.obj = pagenumToLoad;
		myHandler.sendMessageDelayed(message, 100);
		
	}
	
	/**
	 * Builds a zoomable web view for a local page image, scaled so that the image width fills the
	 * screen width. Only the image bounds are decoded (inJustDecodeBounds), so the pixels are
	 * never loaded into memory.
	 */
	private WebView getImageWebview(String localImageName) {
		WebView webView = new WebView(ArticleActivity.this);		
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		int screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		int imageWidth = 0;
		try{
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			FileInputStream fis=new FileInputStream(localImageName);
			BitmapFactory.decodeStream(fis, null, options);
			fis.close();

			imageWidth = options.outWidth;
		}
		catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		// Example: a 1600-pixel-wide image on an 800-pixel screen gives a scale of 2.0 and an
		// initial scale of (int)(0.5 * 100) = 50 percent.
		float scale = (float) imageWidth / screenWidth;
		webView.setInitialScale((int)(1f / scale  * 100));
		webView.getSettings().setUseWideViewPort(true);
		return webView;
	}
	
	/**
	 * The page is kept through rotation in the application object rather than in the Bundle, and
	 * onRestoreInstanceState copies it back into lastPageIDLogged.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{		
		Log.d(NRApplication.APP_NAME, "Aritcle to rotate, page: " + this.lastPageIDLogged);
		NRApplication.getAppContext().currentArticlePageForRotation = this.lastPageIDLogged;

		super.onSaveInstanceState(savedInstanceState);
	}
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		Log.d(NRApplication.APP_NAME, "onRestoreInstanceState");
		
		super.onRestoreInstanceState(savedInstanceState);
		lastPageIDLogged = NRApplication.getAppContext().currentArticlePageForRotation;
		Log.d(NRApplication.APP_NAME, "Aritcle did rotate, page: " + NRApplication.getAppContext().currentArticlePageForRotation);
	}
		
	/**
	 * Runs 2 seconds after a page change, carrying that page's index. It counts a read only if the
	 * pager is still on that index and the index differs from lastPageIDLogged, so quick flips and
	 * repeat visits are not logged. For isEbsco issues it only records the index; otherwise it
	 * looks up the article, by page number in PDF mode and by list position otherwise.
	 */
	class DoLogPageView extends Handler {
	@Override
        public void handleMessage(Message msg) {
			Integer indexToLog = (Integer) msg.obj;
			int currentIndex = mPageControl.getCurrentPage();
			
			//take care of the don't log part.
			//Don't log something if we've already logged it.
			if(lastPageIDLogged == currentIndex )
			{
				Log.d(LOG_TAG, "LOGGED ALREADY: " + currentIndex);
				return;
			}
			
			//if the article we want to log is still the current page afer the 2 seconds, then log that page view
			if(indexToLog == currentIndex)
			{
				Log.d(LOG_TAG, "LOG PAGE: " + currentIndex);
				
				if ( issue.isEbsco == true)
				{
					lastPageIDLogged = currentIndex;
					return;
				}
				
				int totalPages = mSwipeView.getPageCount();
				// The bound check keeps the article lookup within the pager's page count.
				if ( totalPages > currentIndex && issue.isEbsco == false)
				{
					Article article;
					
					if(NRConstants.usePDFIssues()) {
						article = issue.getArticleByPageNumber(currentIndex);
					}
					else {
						article = issue.articles.get(currentIndex);
					}
					if(article != null)
						AnalyticsLogger.getInstance().logArticleRead(article, issue);
					else
						Log.d(LOG_TAG, "On a page, but not on an article.");
				
					
					//Also update our parent issue as being the last page of this article we read
					issue.lastPageRead = currentIndex;
					// SetupPages uses lastPageRead as the page to open on the next time this issue
					// is shown.
					Preferences.getInstance().updateIssue(issue);
				}
				
				lastPageIDLogged = currentIndex;
			}
        }
	};
	/**
	 * Fires when a timer from setupNewTimerForDismiss expires. showHideBars toggles both bars, so
	 * checking that the bottom control is still visible makes the timer only ever hide the bars,
	 * never show them.
	 */
	class DismissBarsIfNotTouched extends Handler {
		@Override
        public void handleMessage(Message msg) {
			//hide the bars if they have not changed pages in the last 3 seconds.
			Date dateSent = (Date) msg.obj;
			
			//if no touch event has happened since the nav event, then try to hide the bars
			if(    dateSent.equals(dateOfLastPageNavRequest)
				&& haveTouchedSinceThisMethodCalled == false
				&& mPageControl.getVisibility() == View.VISIBLE)
				{
					showHideBars();
				}
        }
	};
	
	/**
	 * Opens the first page once the layout has been drawn. It sets the pager's current page to -1,
	 * the oldPage value that SwipeImageLoader treats as a first load, so the frames around the
	 * target get filled. An article-title extra in the intent takes precedence over
	 * issue.lastPageRead.
	 */
	class SetupPages extends Handler {
	@Override
	        public void handleMessage(Message msg) {
			int pageToLoad = issue.lastPageRead;
			
			mSwipeView.mCurrentPage = -1;
			
			Intent intent = getIntent();
			String articleTitle = intent.getStringExtra(NRConstants.EXTRA_ARTICLE_TITLE);
			if ( articleTitle != null)
			{
				//Its an article
				navigateToArticleTitle(articleTitle);
			}
			else
			{
				mSwipeView.smoothScrollToPage(pageToLoad);
			}
	        }
	};
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		
		// menu - open the TOC; archive articles have none
        if (keyCode ==  KeyEvent.KEYCODE_MENU) {
        	if (issue.isEbsco == false)
        		showTOC();
        	handled = true;
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Back is passed to the superclass, and then the activity finishes itself and reports
        	// the key as handled whatever the superclass returned.
        	super.onKeyUp(keyCode, event);
	    	finish();
	    	handled = true;
		}
		else {
       		handled = super.onKeyUp(keyCode, event);
		}
        
        return handled;
	}
	
	/**
	 * Arms a 3-second dismissal tagged with a fresh Date, which is also stored in
	 * dateOfLastPageNavRequest, and clears the touch flag so that only later touches can stop it.
	 */
	public void setupNewTimerForDismiss()
	{
		//The only other thing that will stop the dismissal is touching the screen.
		dismissHandler = new DismissBarsIfNotTouched();
		Message message = new Message();
		dateOfLastPageNavRequest = new Date();
		message.obj = dateOfLastPageNavRequest;
		dismissHandler.sendMessageDelayed(message, 3000);
		this.haveTouchedSinceThisMethodCalled = false;
		return;
	}
	/**
	 * A date-string extra picks an issue from IssueList by date; without one, the article-info-id
	 * extra picks an isEbsco issue by its article. With no intent at all, null is returned.
	 */
	private Issue getIssueFromIntent() {
		Intent intent = getIntent();
		String dateString = null;
		String articleInfoID = null;
		Issue issue;
		
		if (intent != null) {			
			dateString = intent.getStringExtra(NRConstants.EXTRA_DATE_STRING);
			if ( dateString != null )
			{
				issue = IssueList.getInstance().getIssueByDateString(dateString);	
			}
			else
			{
				//Article was picked and there is no dateString, so get the issue by artcileinfoid
				articleInfoID = intent.getStringExtra(NRConstants.EXTRA_ARTICLE_INFO_ID);
				issue = IssueList.getInstance().getEbscoIssueByArticleID(articleInfoID);	
				
			}
		}
		else
			issue = null;
		
		return issue;
	}
	
	public void scrollCurrentWebviewToTop() {
		// The first child of the current page's frame is taken as a WebView, so that frame must
		// already hold one; SwipeImageLoader adds it when the page becomes current or a neighbour.
		WebView w = (WebView)((FrameLayout)mSwipeView.getChildContainer().getChildAt(mPageControl.currentPage)).getChildAt(0);
		w.scrollTo(0,0);
	}
	public void showTOC() {
		Intent intent = new Intent(this, TOCActivity.class);
    	intent.putExtra(NRConstants.EXTRA_DATE_STRING, issue.dateString);
    	// The TOC answers through onActivityResult with an article index, which is then navigated
    	// to.
    	startActivityForResult(intent, 0);
    	overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}
	
	/**
	 * Each bar toggles on its own visibility, so the two stay in step only while they start out in
	 * the same state.
	 */
	public void showHideBars() {
		if (mPageControl.getVisibility() == View.VISIBLE) {
			mPageControl.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
			mPageControl.setVisibility(View.INVISIBLE);
		}
		else {
			mPageControl.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			mPageControl.setVisibility(View.VISIBLE);
		}

		if (mTopNavControl.getVisibility() == View.VISIBLE) {
			mTopNavControl.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
			mTopNavControl.setVisibility(View.INVISIBLE);
		}
		else {
			mTopNavControl.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			mTopNavControl.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * In PDF mode the target page is the article's pageNum plus one (pageNum 4 goes to page 5);
	 * otherwise it is the article's position in issue.articles.
	 */
	public void navigateToArticle(Article article) {
		if(NRConstants.usePDFIssues()) {
			mSwipeView.smoothScrollToPage(article.pageNum+1);
		} else {
			int i = issue.articles.indexOf(article);
			mSwipeView.smoothScrollToPage(i);
		}
	}
	/**
	 * A result of 0 from getPageNumberFromTitle falls back to the TOC page in PDF mode, or to page
	 * 1 otherwise. Any other number is shifted down by one for article lists and up by one for PDF
	 * pages; for example, 5 gives page 4 without PDFs and page 6 with them.
	 */
	public void navigateToArticleTitle(String articleTitle) {
		int pageToNav = issue.getPageNumberFromTitle(articleTitle);
		
		if(pageToNav == 0) {
			if(NRConstants.usePDFIssues()) {
				pageToNav = issue.tocPagenum;
			} else {
				pageToNav = 1;
			}
		} else {
			if(!NRConstants.usePDFIssues()) {
				pageToNav -= 1;
			}
			else {
				pageToNav += 1;
			}
		}

		mSwipeView.smoothScrollToPage(pageToNav);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
		
		// Only an OK result with an index of 0 or more navigates. The index is a position in
		// issue.articles even in PDF mode, where navigateToArticle then converts it through
		// pageNum.
		if (resultCode == Activity.RESULT_OK) {
			int index = data.getIntExtra(NRConstants.EXTRA_ARTICLE_INDEX, -1);

			if (index > -1) {
				Article article = issue.articles.get(index);				
				navigateToArticle(article);
			}
		}
	}
	/**
	 * Keeps web views only in newPage and the pages on either side of it, so memory stays bounded
	 * however long the issue is.
	 */
	private class SwipeImageLoader implements SwipeView.OnPageChangedListener {
		
		public void onPageChanged(int oldPage, int newPage)
		{
	        int diff = Math.abs(oldPage - newPage);
	        int totalPages = mSwipeView.getPageCount();
	        int pageToDeload;
	        // A jump of more than one page, or the first load (oldPage -1), clears every frame
	        // outside newPage-1..newPage+1 and loads those of the three frames that are empty.
	        if (diff > 1 || oldPage == -1)
	        {
	        	for (int i = 0; i < totalPages; i++)
	        	{
	        		// We only want to keep the current page visible, and one next/back.  Those frames will have webviews.
	        		if (i != newPage && i != newPage-1 && i != newPage+1 && ((FrameLayout)mSwipeView.getChildContainer().getChildAt(i)).getChildCount() > 0) {
	        			((FrameLayout)mSwipeView.getChildContainer().getChildAt(i)).removeAllViews();
	        		}
	        	}
	        	
	        	int index;

	        	// The previous neighbour is filled only if it exists and its frame is still empty.
	        	index = newPage - 1;	        	
	        	if( index >= 0 && ((FrameLayout)mSwipeView.getChildContainer().getChildAt(index)).getChildCount() == 0)
	        	{
	        		// PDF and isEbsco pages are images with 1-based file numbers, so frame index i
	        		// loads image i+1. Other pages render the article HTML, with the issue
	        		// directory as base URL so that relative resources resolve.
	        		if(NRConstants.usePDFIssues() || issue.isEbsco == true )
	        		{
	        			String localImageName = issue.getPDFImageFilePath(index+1); 
		        		WebView webView = getImageWebview(localImageName);
		        		((FrameLayout)mSwipeView.getChildContainer().getChildAt(index)).addView(webView);
		        		webView.loadUrl("file://" + localImageName);		        		
	        		} else {
	        			WebView webView = new WebView(ArticleActivity.this);
	        			((FrameLayout)mSwipeView.getChildContainer().getChildAt(index)).addView(webView);
						Article art = issue.articles.get(index);
						webView.loadDataWithBaseURL("file://" + issue.getIssueDirectory(), art.articleText, "text/html", "utf-8", "");
	        		}
	        	}
	        	
	        	index = newPage;
				WebView webView;
	        	if(NRConstants.usePDFIssues() || issue.isEbsco == true)
	        	{
	        		
	        		String localImageName = issue.getPDFImageFilePath(index+1); 
	        		webView = getImageWebview(localImageName);
	        		((FrameLayout)mSwipeView.getChildContainer().getChildAt(index)).addView(webView);
	        		webView.loadUrl("file://" + localImageName);
	        	} 
	        	else {
	        			WebView webView1 = new WebView(ArticleActivity.this);
	        			((FrameLayout)mSwipeView.getChildContainer().getChildAt(index)).addView(webView1);
						Article art = issue.articles.get(index);
						webView1.loadDataWithBaseURL("file://" + issue.getIssueDirectory(), art.articleText, "text/html", "utf-8", "");
	        	}
	        	
	        	index = newPage + 1;
	        	
	        	// No next view on the last page, nor where a kept neighbour already has one.
	        	if (index < totalPages && ((FrameLayout)mSwipeView.getChildContainer().getChildAt(index)).getChildCount() == 0)  {
	        	if(NRConstants.usePDFIssues() || issue.isEbsco == true  ) {
	        		String localImageName = issue.getPDFImageFilePath(index+1); 
	        		webView = getImageWebview(localImageName);
	        		((FrameLayout)mSwipeView.getChildContainer().getChildAt(index)).addView(webView);
	        		webView.loadUrl("file://" + localImageName);
	        	} else {
	        			WebView webView1 = new WebView(ArticleActivity.this);
	        			((FrameLayout)mSwipeView.getChildContainer().getChildAt(index)).addView(webView1);
						Article art2 = issue.articles.get(index);
						webView1.loadDataWithBaseURL("file://" + issue.getIssueDirectory(), art2.articleText, "text/html", "utf-8", "");

	        	}}
	        	mSwipeView.requestLayout();
	        }
	        else if (newPage > oldPage)
	        {
	        	// The last page has no next neighbour to load.
	        	if (newPage != mSwipeView.getPageCount()-1)
	        	{
	            	if(NRConstants.usePDFIssues() || issue.isEbsco == true ) {
	            		// Frame newPage+1 shows image file newPage+2, because the file numbers are
	            		// 1-based.
	            		String localImageName = issue.getPDFImageFilePath(newPage+1+1);
	            		WebView webView = getImageWebview(localImageName);
	            		((FrameLayout)mSwipeView.getChildContainer().getChildAt(newPage+1)).addView(webView);
	            		webView.loadUrl("file://" + localImageName);
	        		} else {
	        			WebView webView = new WebView(ArticleActivity.this);
	        			((FrameLayout)mSwipeView.getChildContainer().getChildAt(newPage+1)).addView(webView);
						Article art = issue.articles.get(newPage + 1);
						webView.loadDataWithBaseURL("file://" + issue.getIssueDirectory(), art.articleText, "text/html", "utf-8", "");
	            	}	        		
	        	}
	        	if (oldPage > 0)
	        	{
	            	pageToDeload = oldPage - 1;
	            	// At this point, we may not have a webview!  Could have been flipping fast.
	            	((FrameLayout)mSwipeView.getChildContainer().getChildAt(pageToDeload)).removeAllViews();
	        	}
	        }
	        else {
	        	// A step of one page back mirrors the forward case: it loads newPage-1 and clears
	        	// oldPage+1. Example: going from 4 to 3 loads frame 2 and clears frame 5.
	        	if (newPage != 0)
	        	{
	        		if(NRConstants.usePDFIssues() || issue.isEbsco == true )
	        		{
	        			// Frame newPage-1 shows image file newPage, because the file numbers are
	        			// 1-based.
	        			String localImageName = issue.getPDFImageFilePath(newPage+1-1); 
		        		WebView webView = getImageWebview(localImageName);
		        		((FrameLayout)mSwipeView.getChildContainer().getChildAt(newPage-1)).addView(webView);
		        		webView.loadUrl("file://" + localImageName);
		        		
	        		} else {
	        			WebView webView = new WebView(ArticleActivity.this);
	        			((FrameLayout)mSwipeView.getChildContainer().getChildAt(newPage-1)).addView(webView);
						Article art = issue.articles.get(newPage - 1);
						webView.loadDataWithBaseURL("file://" + issue.getIssueDirectory(), art.articleText, "text/html", "utf-8", "");
	        		}
	        	}
	        	if (oldPage != mSwipeView.getPageCount()-1)
	        	{
	            	pageToDeload = oldPage + 1;
	            	// At this point, we may not have a webview!  Could have been flipping fast.
	            	((FrameLayout)mSwipeView.getChildContainer().getChildAt(pageToDeload)).removeAllViews();
	        	}
	        }
	        // After any change, the page control is told the new page and refreshes its nav
	        // buttons, and then both the dismiss and read-logging timers are armed.
	        mPageControl.currentPage = newPage;
	        mPageControl.determineNavButtonsEnabled();
	        setupNewTimerForDismiss();
	        
	        //Handle the attibution of a stats log. Two seconds after you get to the page (and haven't left the page within that period)
	        // we'll mark this as having been read by you.
	        //The only other thing that will stop the logging is leaving this page.
	        final int indexToLog = newPage;
	        DoLogPageView myHandler = new DoLogPageView();
			Message message = new Message();
			message.obj = indexToLog;
			myHandler.sendMessageDelayed(message, 2000);
		}
	}

}
