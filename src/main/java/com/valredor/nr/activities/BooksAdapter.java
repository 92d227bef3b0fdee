/*
 * Binds the shelf rows to the filtered issue list held by the IssueList singleton, not to the
 * adapter's own array. getView reuses views through a BookViewHolder, fills in the date, labels
 * and cover for each issue, and attaches a touch listener. If a press is still held after 1500 ms,
 * a CheckPressed handler turns on the activity's wiggle flag and redraws. Otherwise a release
 * either leaves wiggle mode or passes the holder to the activity's magazineSelected. In wiggle
 * mode downloaded rows shake and show a delete button that hands its holder to btnDeleteClicked;
 * the wiggle flag lives on the activity and is shared by all three.
 */
package com.valredor.nr.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valredor.nr.NRApplication;
import com.valredor.nr.R;
import com.valredor.nr.biz.Issue;
import com.valredor.nr.biz.IssueList;
import com.valredor.nr.drawable.FastBitmapDrawable;
import com.valredor.nr.util.ImageLoader;
import com.valredor.nr.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Row count and row data come from IssueList.getInstance().filteredIssuesList, so the list passed
 * to super stays empty and changes to the issues appear only after notifyDataSetChanged or
 * refresh.
 */
class BooksAdapter extends ArrayAdapter<Issue> {
	final private static String LOG_TAG = "BooksAdapter";
	
	final ShelvesActivity mActivity;
	/**
	 * Placeholder cover for Ebsco rows, loaded once per adapter from the application context.
	 */
	private final Drawable blankIcon  = NRApplication.getAppContext().getResources().getDrawable(R.drawable.shelf_blank);
    private final FastBitmapDrawable mDefaultCover;
    private final Bitmap mDefaultCoverBitmap;
    public ImageLoader imageLoader;

    public BooksAdapter(ShelvesActivity activity, int rowId) {
        super(activity, rowId, new ArrayList<Issue>());

        // Automatic notification is off, so redraws happen only through the explicit
        // notifyDataSetChanged calls in refresh, the touch handling and CheckPressed.
        setNotifyOnChange(false);
        this.mActivity = activity;
        // The default cover bitmap is decoded once and wrapped in the FastBitmapDrawable that
        // getDefaultCover returns.
        this.mDefaultCoverBitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.unknown_cover);
        this.mDefaultCover = new FastBitmapDrawable(this.mDefaultCoverBitmap);
        this.imageLoader=new ImageLoader(mActivity.getApplicationContext());
    }

    FastBitmapDrawable getDefaultCover() {
        return mDefaultCover;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        BookViewHolder holder;
        
        // A row is inflated only when there is no view to reuse; the holder is stored as the
        // view's tag so later binds reach the child views without findViewById.
        if (v == null) {
            final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.shelf_view, parent, false);
            holder = new BookViewHolder();
            
            holder.title = (TextView)v.findViewById(R.id.titleg);    // the date issued
            v.setTag(holder);
            CoverImageView imageView=(CoverImageView)v.findViewById(R.id.imgCvr);
            holder.coverImageView=imageView;
            
            holder.tvEbscoAuthor=(TextView)v.findViewById(R.id.ebscoAuthor);
            holder.tvEbscoTitle=(TextView)v.findViewById(R.id.ebscoTitle);
            
            holder.readLabel=(ImageView)v.findViewById(R.id.imgReadInShelf);
            holder.latestLabel=(ImageView)v.findViewById(R.id.imgLatest);
            
            Button btn = (Button)v.findViewById(R.id.btnDelete);
            holder.btnDelete = btn;
            holder.shelfViewLayout = v.findViewById(R.id.shelfViewLayout);
        } else {
            holder = (BookViewHolder) v.getTag();
        }
        
    	IssueList il = IssueList.getInstance();
        // position indexes the same filtered list whose size getCount reports.
        Issue issue = il.filteredIssuesList.get(position);
        
        
        if (issue != null) {

            // The delete button's tag points back to the holder so its click listener, set further
            // down, can read this row's keys.
            holder.btnDelete.setTag(holder);
            // The cover view keeps its holder so the touch listener's ACTION_UP can pass it to
            // magazineSelected.
            holder.coverImageView.holder=holder;
            // Both keys are cleared first so a recycled holder never keeps the other kind's key.
            // Ebsco rows get articleInfoID and the rest get dateString.
            holder.articleInfoID=null;
            holder.dateString=null;
            if(issue.isEbsco){
            	holder.articleInfoID=issue.articleInfoID;
            }else{
            	holder.dateString=issue.dateString;
            }
            holder.title.setText(Utilities.getInstance().dateFormatMMMMd.format(issue.issueDate));
            
            if (issue.isLatestIssue) {
                holder.latestLabel.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the date's space in the layout while the latest
                // label is shown.
                holder.title.setVisibility(View.INVISIBLE);
            } else {
                holder.latestLabel.setVisibility(View.GONE);
                holder.title.setVisibility(View.VISIBLE);
            }
            
            
    		if (issue.isDownloaded){
    			holder.readLabel.setVisibility(View.VISIBLE);
        	}else{
        		holder.readLabel.setVisibility(View.GONE);
        	}
            
            
            if (issue.isEbsco) {
            	holder.coverImageView.setImageDrawable(blankIcon);
                holder.tvEbscoAuthor.setVisibility(View.VISIBLE);
                holder.tvEbscoAuthor.setText(issue.coverAuthor);
                holder.tvEbscoTitle.setVisibility(View.VISIBLE);
                holder.tvEbscoTitle.setText(issue.coverTitle);
            } else {
                holder.tvEbscoAuthor.setVisibility(View.GONE);
                holder.tvEbscoTitle.setVisibility(View.GONE);
                String coverURL=issue.getActualMagazineCoverURLSmall();
                // The tag is set before DisplayImage, so the view carries the URL of the row it
                // now shows.
                holder.coverImageView.setTag(coverURL);
                 imageLoader.DisplayImage(coverURL, mActivity,holder.coverImageView,issue.getActualMagazineLocalCoverPathSmall());
                
               
            }

            // Returning true marks long clicks as handled, so nothing else reacts to them.
            holder.coverImageView.setOnLongClickListener(new View.OnLongClickListener() {
     	       @Override
     	       public boolean onLongClick(View v) {
     	    	   return true;	        	      
     	       }
     	      });
             
             
             holder.coverImageView.setOnTouchListener(new View.OnTouchListener() {
     		        	 
     			    	@Override
     					  public boolean onTouch(View view, MotionEvent event) {
     				    		CoverImageView vw = (CoverImageView) view;
     					
     				    		// Actions other than down, cancel and up, such as ACTION_MOVE,
     				    		// change nothing, so a press that moves stays held and can still
     				    		// start wiggle mode.
     				    		switch (event.getAction() ){
     		    	            case MotionEvent.ACTION_DOWN: {	
     		    	            	
     		    	            
     		    	            	// Dims the cover while pressed; ACTION_UP and ACTION_CANCEL
     		    	            	// restore full alpha 255.
     		    	            	vw.setAlpha(220);
     		    	            	// A non-zero start time marks the press as held. CheckPressed
     		    	            	// only acts if this press's start time is still there when its
     		    	            	// delayed message arrives.
     		    	            	vw.touchDownStart = Calendar.getInstance().getTimeInMillis();
     		    	            	
     		    	            	// if the cover is still held after the delay, switch to wiggle mode
     		    	            	Handler myHandler = new CheckPressed(BooksAdapter.this);
     		    	            	final Message m = new Message();
     		    		            m.obj = vw;
     		    		            // arg1 carries the start time cast to int, its low 32 bits;
     		    		            // CheckPressed applies the same cast to the stored time, so
     		    		            // the two match only for this press.
     		    		            m.arg1 = (int) vw.touchDownStart;
     		    		            // After 1500 ms CheckPressed checks whether this same press is
     		    		            // still held.
     		    		            myHandler.sendMessageDelayed(m, 1500);
     		    		            			    
     		    	                break;
     		    	            }

     				    	case MotionEvent.ACTION_CANCEL: {
     				    	vw.setAlpha(255);
     		    	    	vw.touchDownStart = 0;
     		    	                break;
     		    	            }
     				    	case MotionEvent.ACTION_UP: {
     		    	    		
     				    	final BookViewHolder holder =vw.holder;
     				    	vw.setAlpha(255);
     					    vw.touchDownStart = 0;
     					    		
     					    // Releasing while wiggling only leaves wiggle mode and redraws, so
     					    // that tap does not open an issue; otherwise the tap selects the issue
     					    // through the activity.
     					    if (mActivity.wiggle) {
     					    			mActivity.wiggle = false;            			    

     					    	    	notifyDataSetChanged();
     					    }else {
     					    	mActivity.magazineSelected(holder);
     					    	
     					    }

     					    break;
     		    	            }
     	            }

     		    	    	// Every touch event is consumed, so the view's own click handling
     		    	    	// never runs.
     		    	    	return true;
     			  }
                });


                // The row view's id becomes the issue id.
                v.setId(issue.issueID);                   
            
            }
        
            
            // In wiggle mode only downloaded issues shake and show a delete button. Every other
            // row, recycled ones included, has both cleared.
            if (mActivity.wiggle && issue.isDownloaded) {
            		Animation animationShake = AnimationUtils.loadAnimation(mActivity, R.anim.wiggle);
            		holder.shelfViewLayout.startAnimation(animationShake);
                    
                	holder.btnDelete.setVisibility(View.VISIBLE);
                	// A new listener is set on each bind; it reads the holder from the button's
                	// tag, so it acts on whichever issue the row shows when clicked.
                	holder.btnDelete.setOnClickListener(new View.OnClickListener() {
    					public void onClick(View v) {
    						final BookViewHolder holder = (BookViewHolder)v.getTag();
    						mActivity.btnDeleteClicked(holder);
    						}
    					});
            }else{
            	holder.shelfViewLayout.clearAnimation();
            	holder.btnDelete.setVisibility(View.GONE);
            }
            
            
        return v;
    }
    
    @Override
    public int getCount() {
    	IssueList il = IssueList.getInstance();
    	int count=il.filteredIssuesList.size();
    	// Logs the count each time it is asked for.
    	Log.d(LOG_TAG,"BooksAdapter item count: " + count);
        return count;
    }

    @Override
    public Issue getItem(int position) {
        // Returns null for every position; getView reads issues straight from filteredIssuesList
        // instead.
        return null;
    }

    public void refresh() {
        // Public way to redraw the shelf, needed because automatic notification is off.
        notifyDataSetChanged();
    }
    
}
