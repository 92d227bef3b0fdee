/*
 * Main shelf screen that shows magazine issues and articles in a scrolling grid, filtered through
 * the shared IssueList singleton. On creation it stores the screen size, wires the grid to its
 * adapter and listeners, shows the current filter label and handles the launching intent. For a
 * main launch it may register for push messages and then fill the issue list in one of three ways:
 * download the feed, parse a cached Issues.xml and then refresh it from the web quietly, or do
 * nothing when issues are already in memory. The touch, scroll and selection listeners share
 * mScrollState, mFingerUp and mPendingCoversUpdate, and they post one handler message so covers
 * redraw only once scrolling settles. Tapping an issue opens its details when the large image is
 * on disk. Otherwise it first downloads the cover behind a spinner, and loadingArticleDetails
 * blocks a second selection while that runs.
 */
package com.valredor.nr.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.droidfu.concurrent.BetterAsyncTask;
import com.google.android.c2dm.C2DMessaging;
import com.valredor.nr.NRApplication;
import com.valredor.nr.R;
import com.valredor.nr.biz.EbscoList;
import com.valredor.nr.biz.Issue;
import com.valredor.nr.biz.IssueList;
import com.valredor.nr.drawable.FastBitmapDrawable;
import com.valredor.nr.util.DataHelper;
import com.valredor.nr.util.ImageUtilities;
import com.valredor.nr.util.NRConstants;
import com.valredor.nr.util.Preferences;
import com.valredor.nr.util.ScanIntent;
import com.valredor.nr.util.Utilities;
import com.valredor.nr.view.ShelvesView;

import java.io.File;

public class ShelvesActivity extends Activity {

	private ShelvesView mGrid;
    private FastBitmapDrawable mDefaultCover;
    private PopupWindow mPopup;
    private View mGridPosition;
    private TextView mGridPositionText;
    private View mAddPanel;
    private View mImportPanel;
    private ProgressBar mImportProgress;
    private Bundle mSavedState;
    /**
     * True from the moment a cover-update message is queued until the handler runs
     * updateBookCovers. A fling clears it.
     */
    private boolean mPendingCoversUpdate;

    private static final int MESSAGE_UPDATE_BOOK_COVERS = 1;
    private static final String LOG_TAG = "Shelves";
    /**
     * Milliseconds to wait before redrawing covers when a fling ends while the finger is still on
     * the screen.
     */
    private static final int DELAY_SHOW_BOOK_COVERS = 550;
	private static final int WINDOW_SHOW_DELAY = 600;
    private static final int WINDOW_DISMISS_DELAY = 600;
    /**
     * ScrollHandler is static and gets the activity from msg.obj, so every message posted here
     * must carry this activity as its obj.
     */
    private final Handler mScrollHandler = new ScrollHandler();
    /**
     * Last scroll state seen by ShelvesScrollManager. It starts idle and is overwritten only after
     * each state change has been handled.
     */
    private int mScrollState;
    /**
     * Set by FingerTracker. It is true when the latest touch event was an up or a cancel.
     */
    private boolean mFingerUp;
    /**
     * Set when a details screen is launched, so the grid is refreshed once when this screen
     * resumes.
     */
    private boolean reloadTableOnResume;
    
    public ShelvesActivity() {
        mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        mFingerUp = true;
        reloadTableOnResume = false;
    }

    /**
     * Measures the screen again once the window is attached, because the display may report
     * different values than it did in onCreate.
     */
    @Override
    public void onAttachedToWindow() {
        populateScreenSize();
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The screen size is stored before the layout and adapter are created.
    	populateScreenSize();
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_shelves);
        
        // Clears the window background so it is not drawn underneath the layout.
        getWindow().setBackgroundDrawable(null);
        setupViews();       
        showFilterLabel();
        
        // The launching intent goes through the same path that onNewIntent uses.
        Intent queryIntent = getIntent();
        handleIntentCalled(queryIntent);       
    }

    /**
     * Copies the default display's pixel width and height into fields of the shared application
     * context. The values depend on the current orientation.
     */
    private void populateScreenSize() {
    	 DisplayMetrics dm = new DisplayMetrics();
         getWindowManager().getDefaultDisplay().getMetrics(dm);
         NRApplication.getAppContext().screenHeight = dm.heightPixels;
         NRApplication.getAppContext().screenWidth = dm.widthPixels;
	}

	/**
	 * Package-level reads of scroll state, pending-update state and the default cover, for code
	 * outside this class.
	 */
	int getScrollState() {
        return mScrollState;
    }

    boolean isPendingCoversUpdate() {
        return mPendingCoversUpdate;
    }
    
    FastBitmapDrawable getDefaultCover() {
        return mDefaultCover;
    }

    
    /**
     * The new-issue notification is cancelled on every entry, whatever the action. A VIEW intent
     * is forwarded unchanged with its data URI, and other actions besides MAIN are ignored.
     */
    private void handleIntentCalled(Intent queryIntent) {
    	
    	String queryAction = queryIntent.getAction();
    	NRApplication.getAppContext().mNotificationManager.cancel(NRConstants.NOTIFICATION_NEW_ISSUE); 
        if (Intent.ACTION_VIEW.equals(queryAction)) {
                           
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, queryIntent.getData());
                            
            startActivity(viewIntent);
            
        } else if (Intent.ACTION_MAIN.equals(queryAction)) {
        	
        	 boolean messagingEnabled;
        	 // Build.VERSION.SDK is a string, so it is parsed before being compared. Push
        	 // registration only runs on API level 8 (Froyo) or later.
        	 if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
                 messagingEnabled = true;
             } else {
            	 messagingEnabled = false;
             }
        	 if (messagingEnabled)
        	 {
	             C2DMessaging.register(this, "sender@mail.example"); 
        	 }
        	 // Any non-null value of this extra forces a full web load with a progress dialog,
        	 // even when issues are already in memory.
        	 String forceReload = queryIntent.getStringExtra(NRConstants.EXTRA_FORCE_RELOAD_LATEST);
        	 if (forceReload != null) {
        		 GetXMLFromWebTask gt = new GetXMLFromWebTask(ShelvesActivity.this); 
    	    	 gt.showProgress = true;
    	    	 gt.updateTableViewAfterLoad = true;
    	    	 gt.execute();
        	 } else if (IssueList.getInstance().masterIssuesList.size()==0) {
        		 
        	    File issuesPath = new File(NRConstants.DATA_PATH+"Issues.xml");
        	    // A cached feed counts only if the file exists and is not empty. It is parsed
        	    // first for a fast display, and the parse task then starts a web refresh with no
        	    // dialog.
        	    if (issuesPath.exists() && issuesPath.length() > 0) {
        	    	ParseIssuesFromLocalFileTask pt = new ParseIssuesFromLocalFileTask(ShelvesActivity.this);
        	    	pt.loadFromWebAfterParsing = true;
        	    	pt.execute();
        	    } else {
	        	    // With no usable cache, the feed is downloaded with a blocking progress dialog
	        	    // and the grid is refreshed afterwards.
	        	    GetXMLFromWebTask gt = new GetXMLFromWebTask(ShelvesActivity.this); 
	        	    gt.showProgress = true;
	        	    gt.updateTableViewAfterLoad = true;
	        	    gt.execute();
        	    }
        	}
        	
        }
        
    }
    
    /**
     * A new intent delivered to the running activity gets the same handling as the first launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      handleIntentCalled(intent);
    }
    
    private void setupViews() {
        // The adapter is built before the grid is looked up, and its default cover is kept for
        // getDefaultCover.
        final BooksAdapter adapter = new BooksAdapter(this, R.id.grid_shelves);
        mDefaultCover = adapter.getDefaultCover();

        mGrid = (ShelvesView) findViewById(R.id.grid_shelves);
        final ShelvesView grid = mGrid;
        grid.setTextFilterEnabled(true);
        grid.setAdapter(adapter);
        grid.setOnScrollListener(new ShelvesScrollManager());
        grid.setOnTouchListener(new FingerTracker());
        grid.setOnItemSelectedListener(new SelectionTracker());
        // Gives the grid a back reference to this activity.
        grid.shelvesActivity = this; 
        registerForContextMenu(grid);

        // Inflated with no parent, because it becomes the content of the position popup built in
        // showPopup.
        mGridPosition = getLayoutInflater().inflate(R.layout.grid_position, null);
        mGridPositionText = (TextView) mGridPosition.findViewById(R.id.text);
        
        // A single shared spinner view. magazineSelected adds it to the tapped cell during a cover
        // download, and the cover task removes it again.
        spinnerView = new ImageView(this);
        spinnerView.setImageResource(R.drawable.spinner);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared whatever its value, so each details visit causes exactly one
        // refresh.
        if (reloadTableOnResume) {
        	BooksAdapter ad = (BooksAdapter)mGrid.getAdapter();
        	ad.notifyDataSetChanged();        	
        }
        reloadTableOnResume = false;
        
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Dismissing the popup here keeps its window from outliving the activity. The image cache
        // is cleared last.
        super.onDestroy();
        Debug.stopMethodTracing();
        dismissPopup();
        
        ImageUtilities.cleanupCache();        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.shelves, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	
    	
    	
        // Each handled item returns true to consume the event. Any other id falls through to the
        // superclass.
        switch (item.getItemId()) {
        case R.id.menu_item_account:
            onAccountShow();
            return true;
        case R.id.menu_item_recent_issues:
        	onRecentIssues();
        	return true;
        case R.id.menu_item_my_articles:
        	onFilterArticles();
        	return true;
        case R.id.menu_item_downloaded_issues:
        	onDownloadedIssues();
        	return true;
        case R.id.menu_item_issues_by_year:
        	onIssueByYear();
        	return true;
        }
        
        return super.onMenuItemSelected(featureId, item);
    }
    
    /**
     * Opens one of two account screens, chosen by the login state stored in Preferences.
     */
    private void onAccountShow() {
    	Intent intent = null;
    	if (Preferences.getInstance().userIsLoggedIn())
         intent = new Intent(this, AccountLoggedInActivity.class);
    	else 
    	intent = new Intent(this, AccountNotLoggedInActivity.class);
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
       
    private void onFilterArticles() {

        Intent intent = new Intent(this, FilterArticlesActivity.class);
        startActivityForResult(intent, 0);
        
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
    
    private void onIssueByYear() {
        Intent intent = new Intent(this, IssuesByYearActivity.class);
        startActivityForResult(intent, 0);
        
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);    	
    }
    
    /**
     * Filters to issues that are downloaded or still downloading, and sets the label and filter
     * name before refreshing the adapter.
     */
    private void onDownloadedIssues() {
    	
    	IssueList.getInstance().filterIssuesByAllDownloadedAndDownloading();
    	IssueList.getInstance().filterString = "Downloaded Issues";
    	TextView tv = (TextView) findViewById(R.id.filterLabel);
    	tv.setText("Downloaded Issues");
		
		BooksAdapter ad = (BooksAdapter)mGrid.getAdapter();
		
		ad.notifyDataSetChanged();	
		
		
		boolean hasGreaterSmoothScroller;
		// smoothScrollToPosition is only used on API level 8 or later. Older versions jump the
		// grid's scroll offset to the origin instead.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
			hasGreaterSmoothScroller = true;
        } else {
        	hasGreaterSmoothScroller = false;
        }
		if (hasGreaterSmoothScroller)
			mGrid.smoothScrollToPosition(0);
		else
			mGrid.scrollTo(0, 0);

    }
    
    /**
     * Same steps as onDownloadedIssues, with the recent filter, except that the label is set after
     * scrolling.
     */
    private void onRecentIssues() {
    	
    	IssueList.getInstance().filterIssuesByRecent(24);
    	IssueList.getInstance().filterString = "Recent Issues";
    	BooksAdapter ad = (BooksAdapter)mGrid.getAdapter();
    	ad.notifyDataSetChanged();
    	boolean hasGreaterSmoothScroller;
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
			hasGreaterSmoothScroller = true;
        } else {
        	hasGreaterSmoothScroller = false;
        }
		if (hasGreaterSmoothScroller)
			mGrid.smoothScrollToPosition(0);
		else
			mGrid.scrollTo(0, 0);
    	TextView tv = (TextView) findViewById(R.id.filterLabel);
    	tv.setText("Recent Issues");
    	
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        ScanIntent.isInstalled(this);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The search key opens the search screen. The event still reaches the superclass afterwards.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                loadEbscoSearch();
                break;
        }

        return super.onKeyUp(keyCode, event);
    }


    /**
     * Every long-pressed cell is expected to carry a BookViewHolder tag, and its title text
     * becomes the menu header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        final View targetView = info.targetView;

        menu.setHeaderTitle(((BookViewHolder) targetView.getTag()).title.getText());

        getMenuInflater().inflate(R.menu.book, menu);
  }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The view and buy items both go through magazineSelected, which decides between opening
        // and downloading.
        BookViewHolder holder = (BookViewHolder) ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).targetView.getTag();
        switch (item.getItemId()) {
        case R.id.context_menu_item_view:
        case R.id.context_menu_item_buy:
            magazineSelected(holder);
            return true;
        case R.id.context_menu_item_delete:
            btnDeleteClicked(holder);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void loadEbscoSearch() {
        final Intent intent = new Intent(this, EbscoSearchActivity.class);
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
    
    /**
     * Opens details for a regular issue by its date string. Clearing loadingArticleDetails here
     * lets a new selection go ahead once the screen is launched, and reloadTableOnResume makes the
     * grid refresh on return.
     */
    private void loadMagazineDetailsByDateString(String dateString) {  
    	 Debug.stopMethodTracing(); 
    	 Intent intent = new Intent(this, IssueDetailsActivity.class);
		 intent.putExtra(NRConstants.EXTRA_DATE_STRING, dateString);
         startActivityForResult(intent, 0);
         overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
         reloadTableOnResume = true;
         loadingArticleDetails = false;
     
    }
    
    /**
     * Same as the date-string variant, but keyed by the article id for article entries.
     */
    private void loadMagazineDetailsForArticleID (String articleID) {   
    	 Debug.stopMethodTracing(); 
    	 Intent intent = new Intent(this, IssueDetailsActivity.class);
		 intent.putExtra(NRConstants.EXTRA_ARTICLE_INFO_ID, articleID);
         startActivityForResult(intent, 0);
         overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
         reloadTableOnResume = true;
         loadingArticleDetails = false;
    }
    
    
    /**
     * All child screens are started with request code 0, so any RESULT_OK refreshes the grid and
     * scrolls to the top. The label is always redrawn because a child may have changed the filter.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
        	
    	if (resultCode == RESULT_OK) {
    		
	    	BooksAdapter ad = (BooksAdapter)mGrid.getAdapter();
			ad.notifyDataSetChanged();
			
			mGrid.smoothScrollToPosition(0);

    	}

    	showFilterLabel();
    }

    /**
     * Appends " Issues" unless the filter name already contains "Articles" or "Issues". For
     * example, a filter named "2010" shows "2010 Issues", while "Recent Issues" is shown as it is.
     */
    private void showFilterLabel() {
    	String filterString = IssueList.getInstance().filterString;
    	if (!filterString.contains("Articles") && !filterString.contains("Issues"))
    		filterString += " Issues";
    	TextView tv = (TextView) findViewById(R.id.filterLabel);
    	tv.setText(filterString);
    }

    /**
     * Runs on the handler. It clears the pending flag before invalidating, so the redraw already
     * sees that no update is pending.
     */
    private void updateBookCovers() {
        mPendingCoversUpdate = false;
        mGrid.invalidate();
    }

    /**
     * The message is obtained before removeMessages runs, so only the older queued copies are
     * dropped. Any burst of calls therefore leaves a single queued update, which runs without
     * delay.
     */
    private void postUpdateBookCovers() {
        Handler handler = mScrollHandler;
        Message message = handler.obtainMessage(MESSAGE_UPDATE_BOOK_COVERS, this);
        handler.removeMessages(MESSAGE_UPDATE_BOOK_COVERS);
        mPendingCoversUpdate = true;
        handler.sendMessage(message);
    }

    private void dismissPopup() {
        if (mPopup != null) {
            mPopup.dismiss();
        }
    }

    /**
     * The popup is built once and reused. It is non-focusable so the grid keeps key input, and it
     * is shown only while the grid's window is visible.
     */
    private void showPopup() {
        if (mPopup == null) {
            final PopupWindow p = new PopupWindow(this);
            p.setFocusable(false);
            p.setContentView(mGridPosition);
            p.setWidth(LayoutParams.FILL_PARENT);
            p.setHeight(LayoutParams.WRAP_CONTENT);
            p.setBackgroundDrawable(null);
            p.setAnimationStyle(R.style.PopupAnimation);
            mPopup = p;
        }

        if (mGrid.getWindowVisibility() == View.VISIBLE) {
            mPopup.showAtLocation(mGrid, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * A selection change during a scroll means the scroll has stopped, so the state is forced to
     * idle and the covers are refreshed.
     */
    private class SelectionTracker implements AdapterView.OnItemSelectedListener {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
                postUpdateBookCovers();
            }
        }
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Tracks finger events to figure out if the finger touched the list or not.
     * This is used to decided whether book covers should be loaded asynchronously
     * or not.
     */
    private class FingerTracker implements View.OnTouchListener {
        /**
         * Returns false so the grid still handles every touch itself. Lifting the finger refreshes
         * covers immediately unless a fling is still running.
         */
        public boolean onTouch(View view, MotionEvent event) {
            final int action = event.getAction();
            mFingerUp = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
            if (mFingerUp && mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                postUpdateBookCovers();
            }
            return false;
        }
    }

    private class ShelvesScrollManager implements AbsListView.OnScrollListener {
        private String mPreviousPrefix;
        private boolean mPopupWillShow;
        private final Runnable mShowPopup = new Runnable() {
            public void run() {
                showPopup();
            }
        };
        /**
         * Cancels any pending show before dismissing, so a queued show cannot reopen the popup
         * afterwards.
         */
        private final Runnable mDismissPopup = new Runnable() {
            public void run() {
                mScrollHandler.removeCallbacks(mShowPopup);
                mPopupWillShow = false;
                dismissPopup();
            }
        };

        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
        }

        /**
         * mScrollState still holds the previous state here. Leaving a fling queues a cover update
         * with a 0 ms delay if the finger is up, or 550 ms if it is still down. For example, fling
         * to touch-scroll with the finger down waits 550 ms. Entering a fling cancels any queued
         * update.
         */
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        	
            if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING &&
                    scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                Handler handler = mScrollHandler;
                Message message = handler.obtainMessage(MESSAGE_UPDATE_BOOK_COVERS,
                        ShelvesActivity.this);
                handler.removeMessages(MESSAGE_UPDATE_BOOK_COVERS);
                handler.sendMessageDelayed(message, mFingerUp ? 0 : DELAY_SHOW_BOOK_COVERS);
                mPendingCoversUpdate = true;
            } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                mPendingCoversUpdate = false;
                mScrollHandler.removeMessages(MESSAGE_UPDATE_BOOK_COVERS);
            }

            // Once scrolling is idle, any queued popup show is cancelled.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                mScrollHandler.removeCallbacks(mShowPopup);
            }

            mScrollState = scrollState;
        }
    }
    /**
     * The issue that btnDeleteClicked picked and that deleteIssue acts on once the dialog is
     * confirmed.
     */
    Issue issueForDelete;
    /**
     * Article entries are also removed from the master list. Regular issues stay listed but are
     * reset to not downloaded and not queued, with both sizes set to 0. The list is then filtered
     * again and the grid refreshed.
     */
    public void deleteIssue() {
    	
    	IssueList.getInstance().deleteIssue(issueForDelete);
    	if (issueForDelete.isEbsco) {
    		IssueList.getInstance().masterIssuesList.remove(issueForDelete);
    	}
    	issueForDelete.isDownloaded = false;
		issueForDelete.isQueued = false;
		issueForDelete.estimatedDownloadSize = 0;
		issueForDelete.currentlyDownloadedSize = 0;
		wiggle = false;
		IssueList.getInstance().filterByFilterCriteria();
		BooksAdapter ad = (BooksAdapter)mGrid.getAdapter();
        ad.notifyDataSetChanged();
    }
    
    /**
     * A non-null date string marks a regular issue, and anything else is looked up by article id.
     * The dialog cannot be dismissed without choosing Yes or No.
     */
    public void btnDeleteClicked(BookViewHolder holder) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);

    	if (holder.dateString != null) {
    		issueForDelete = IssueList.getInstance().getIssueByDateString(holder.dateString);
    	} else {
    		issueForDelete = IssueList.getInstance().getEbscoIssueByArticleID(holder.articleInfoID);
    	}
	    builder.setMessage("Delete this "+ (issueForDelete.isEbsco ? "article?":"issue?"))
	    	   .setCancelable(false)
	    	   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    	       public void onClick(DialogInterface dialog, int id) {
	    	    	   deleteIssue();
	    	    	}
	    	   })
	    	   .setNegativeButton("No", new DialogInterface.OnClickListener() {
	    	       public void onClick(DialogInterface dialog, int id) {
	    	           dialog.cancel();
	    	        }
	    	   });

	    AlertDialog alert = builder.create();
	    alert.show();
    	
    }
    public boolean wiggle;
    public ImageView spinnerView; 
    /**
     * The guard set here is released when a details screen is launched, on every failure path, and
     * by the cover task's error handler.
     */
    public void magazineSelected(BookViewHolder holder) {
    	if (loadingArticleDetails == true)
    		return;
    	
    	loadingArticleDetails = true;
		
    	IssueList lst = IssueList.getInstance();
		Issue issueForDl ;
		if (holder.dateString != null) {
    		issueForDl = lst.getIssueByDateString(holder.dateString);
    	} else {
    		issueForDl = lst.getEbscoIssueByArticleID(holder.articleInfoID);
    	}
		if (issueForDl == null) {
			Log.d("Shelves", "Issue null!");
			loadingArticleDetails = false;
			return;
		}
		String localImageName;
		// For an article entry, the image checked is a page image or large cover from its
		// downloaded magazine if there is one. Otherwise it is page 1 of the downloaded article,
		// or else the sample cover.
		if (issueForDl.isEbsco) {
			Issue downloadedEbscoIssue = IssueList.getInstance().getEbscoIssueByArticleID(issueForDl.articleInfoID);
			Issue issueActualMagazine = IssueList.getInstance().getIssueByDateString(issueForDl.dateString);
			if (issueActualMagazine != null && issueActualMagazine.isDownloaded) {
				if (NRConstants.usePDFIssues())
					localImageName = issueActualMagazine.getPDFImageFilePath(issueActualMagazine.getPageNumberFromTitle(issueForDl.coverTitle));
				else
					localImageName = issueActualMagazine.getLocalCoverPathLarge();
				
			} else if (downloadedEbscoIssue != null) {
				localImageName = downloadedEbscoIssue.getPDFImageFilePath(1);
			}else { 
				localImageName = issueForDl.getLocalCoverPathLargeEbscoSample();
			}
		} else {
			localImageName = issueForDl.getLocalCoverPathLarge();
		}
		File f = new File(localImageName);
		
    	// A file of 10 bytes or less counts as missing, so an empty or cut-off download triggers a
    	// new download.
    	if(f.exists()&&f.length()>10) {
    		
    		if (holder.dateString != null) {
    			loadMagazineDetailsByDateString(holder.dateString);
    		} else {
    			loadMagazineDetailsForArticleID(holder.articleInfoID);
    		}    		
        }
    	else
    	{
    	    // Without a network connection an error dialog is shown and the guard is released, so
    	    // another tap can try again.
    	    boolean isNetworkAvailable = Utilities.isNetworkAvailable();
    	    if (!isNetworkAvailable) {
    	       	    	AlertDialog alertDialog = new AlertDialog.Builder(this)
    	       	        .setTitle("Error")
    	       	        .setMessage("Network connectivity is required to download issue.")
    	       	        
    	       	        .create();
    	       	    	alertDialog.show();
    	    	    	loadingArticleDetails = false;
    	    } else {
    	    	// The cell is found by using the issue id as a view id. If no such view is on
    	    	// screen, the download still runs, just without a spinner.
    	    	RelativeLayout rl = (RelativeLayout) findViewById(issueForDl.issueID);
    			if (rl != null) {
    				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
    				rl.addView(spinnerView,lp);
    				
    				Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotate_indefinitely);
    			    spinnerView.startAnimation(rotation);   			    
    	       	}
    	    	// The task downloads the cover and opens the details screen when it completes.
    	    	LoadCoverImageWebTask lc = new LoadCoverImageWebTask(ShelvesActivity.this);
	        	lc.issue = issueForDl;
	        	lc.execute();
    	    }
        	
    	}
    	
    }
    /**
     * Blocks repeated selections while a details screen is opening or a cover is downloading.
     */
    private boolean loadingArticleDetails = false;
 
    /**
     * Static, so queued messages hold the activity only through msg.obj.
     */
    private static class ScrollHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_UPDATE_BOOK_COVERS:
                    ((ShelvesActivity) msg.obj).updateBookCovers();
                    break;
            }
        }
    }
    

    /**
     * In the background it runs the purchase check, saves the feed as Issues.xml under the data
     * path, parses it, and resets the filter to recent issues before filtering again.
     */
    private class GetXMLFromWebTask extends BetterAsyncTask<String, Void, String> {

    	private static final String TAG = "GetXMLFromWebTask";
    	private ProgressDialog progress;
    	private String urlString="http://www.publisher.example/feed/iphone.php";
    	private boolean showProgress;
    	public boolean updateTableViewAfterLoad;
		public GetXMLFromWebTask(Context context) {
			super(context);
			// The library's own dialog is turned off. The task shows its own dialog only when
			// showProgress is set.
			disableDialog();//We disable the default dialog in favor of the one below			
		}
		
		
		@Override
		protected void before(Context context) {
			if (showProgress) {	
				progress = new ProgressDialog(context);
			    progress.setIndeterminate(true);
			    progress.setCancelable(false);
			    progress.setTitle(R.string.app_name);
			    progress.setMessage("Loading issues.");
		        progress.show();
			}
		}
		
		@Override
		protected String doCheckedInBackground(Context context, String... parms) {		
			EbscoList.getInstance().determineWhichItemsHaveBeenPurchasedForDeviceIfRequired();
			String returnValue = "hi";
			
			DataHelper.downloadURLToPath(urlString, NRApplication.getAppContext().getDataPath()+"Issues.xml" );
			IssueList.getInstance().parseIssuesFromFile();
			IssueList.getInstance().filterString = "Recent Issues";
			IssueList.getInstance().filterJustDownloaded = false;
			IssueList.getInstance().filterByFilterCriteria();
	        
			return returnValue;
		}
		
		@Override
		protected void after(Context context, String ret) {
			Log.d(TAG, "Task Completed");
			if (showProgress) {
				progress.dismiss();
			}	
			showFilterLabel();
			// The label is always updated, but the grid is refreshed only when issues exist and
			// the caller asked for it.
			if (IssueList.getInstance().masterIssuesList.size() != 0 && updateTableViewAfterLoad) {
				BooksAdapter b  = (BooksAdapter)mGrid.getAdapter();
				b.refresh();
			}
		}
		
		@Override
	    protected void onCancelled() {
			Log.d(TAG, "Task Cancelled");
			if (progress != null) {
				progress.dismiss();
			}
	    }

		@Override
		protected void handleError(Context context, Exception e) {
			e.printStackTrace();
			if (progress != null) {
				progress.dismiss();
			}
	    	if (IssueList.getInstance().masterIssuesList.size() == 0) {
	    		boolean isNetworkAvailable = Utilities.isNetworkAvailable();
	    	    if (!isNetworkAvailable) {
	    	       	    	AlertDialog alertDialog = new AlertDialog.Builder(ShelvesActivity.this)
	    	       	        .setTitle("Error Loading ")
	    	       	        .setMessage("Network connectivity is required to download issues.")
	    	       	        .create();
	    	       	    	alertDialog.show();
	    	    }
	    	}
		}	
    }
    
    /**
     * Downloads the issue's cover URL to its large-cover path. The issue field must be set before
     * execute is called.
     */
    private class LoadCoverImageWebTask extends BetterAsyncTask<String, Void, String> {

    	private static final String TAG = "LoadCoverImageWebTask";
    	private ProgressDialog progress;
    	public Issue issue;
    	
		public LoadCoverImageWebTask(Context context) {
			super(context);
			disableDialog();
		}
		
		
		@Override
		protected void before(Context context) {
		}
		
		@Override
		protected String doCheckedInBackground(Context context, String... parms) {		
			String returnValue = "hi";			
			String urlString=issue.coverURL;
			String localImageName = issue.getLocalCoverPathLarge();
			
			DataHelper.downloadURLToPath(urlString, localImageName);
			return returnValue;
		}
		
		@Override
		protected void after(Context context, String ret) {
			Log.d(TAG, "Task Completed");
			RelativeLayout rl = (RelativeLayout) spinnerView.getParent();
			spinnerView.clearAnimation();
			if (rl != null)
				rl.removeView(spinnerView);
			if (!issue.isEbsco) {				
				loadMagazineDetailsByDateString(issue.dateString);
			} else {
				loadMagazineDetailsForArticleID(issue.articleInfoID);
			}
		}
		
		@Override
	    protected void onCancelled() {
			Log.d(TAG, "Task Cancelled");
	    }

		@Override
		protected void handleError(Context context, Exception e) {
			e.printStackTrace();
			RelativeLayout rl = (RelativeLayout) spinnerView.getParent();
			spinnerView.clearAnimation();
			if (rl != null)
				rl.removeView(spinnerView);
			loadingArticleDetails = false;
		}	
    }
   
    /**
     * Parses the cached feed behind a dialog that is always shown. With loadFromWebAfterParsing
     * set, it then starts a web load that shows no dialog and does not refresh the grid
     * afterwards.
     */
    private class ParseIssuesFromLocalFileTask extends BetterAsyncTask<String, Void, String> {

    	private static final String TAG = "ParseIssuesFromLocalFileTask";
    	private ProgressDialog progress;
    	public boolean loadFromWebAfterParsing;
    	
		public ParseIssuesFromLocalFileTask(Context context) {
			super(context);
			disableDialog();//We disable the default dialog in favor of the one below			
			// The dialog is created in the constructor because before always shows it and after,
			// onCancelled and handleError always dismiss it.
			progress = new ProgressDialog(context);
		}
		
		@Override
		protected void before(Context context) {
	        progress.setIndeterminate(true);
	        progress.setCancelable(false);
	        progress.setTitle(R.string.app_name);
	        progress.setMessage("Loading issues");
	        progress.show();
		}
		
		@Override
		protected String doCheckedInBackground(Context context, String... parms) {		
			String returnValue = "hi";
			IssueList.getInstance().parseIssuesFromFile();
			IssueList.getInstance().filterString = "Recent Issues";
			IssueList.getInstance().filterJustDownloaded = false;
			IssueList.getInstance().filterByFilterCriteria();
			
			return returnValue;
		}
		
		@Override
		protected void after(Context context, String ret) {
			Log.d(TAG, "Task Completed");
			progress.dismiss();
			showFilterLabel();
			BooksAdapter b  = (BooksAdapter)mGrid.getAdapter();
			b.refresh();
			if (loadFromWebAfterParsing) {				
				GetXMLFromWebTask gt = new GetXMLFromWebTask(ShelvesActivity.this); 
	    	    gt.showProgress = false;
	    	    gt.updateTableViewAfterLoad = false;
	    	    gt.execute();				
			}
		}
		
		@Override
	    protected void onCancelled() {
			Log.d(TAG, "Task Cancelled");
			progress.dismiss();
	    }

		@Override
		protected void handleError(Context context, Exception e) {
			e.printStackTrace();
			progress.dismiss();			
		}	
    }
    
}
