/*
 * Builds one row of an article list in code. A left frame stacks a cover thumbnail, a checkmark
 * and a date label; a right column holds date-and-author, title and description; a hidden "Load
 * More" label sits alongside. The constructor creates and nests every view once, and setupViews is
 * then called for each item to switch between the load-more label and the item content, fill the
 * texts and decide the checkmark. The checkmark shows when IssueList holds the article itself or a
 * downloaded full issue from the same date.
 */
package com.valredor.nr.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valredor.nr.NRApplication;
import com.valredor.nr.R;
import com.valredor.nr.biz.Issue;
import com.valredor.nr.biz.IssueList;
import com.valredor.nr.util.Utilities;

public class EbscoItemView extends LinearLayout {

	private TextView tvTitle;
	private TextView tvDateAndAuthor;
	private TextView tvDescription;
	private TextView tvInCover;
	private ImageView mIcon;
	private ImageView mCheckmarkRead;
	public LinearLayout layoutRightSide;
	public FrameLayout layoutLeftSide;

	private TextView tvLoadMore;
	
    public EbscoItemView(Context context, Drawable img) {
        super(context);

        this.setOrientation(HORIZONTAL);
        // set sub-views
        
        // left-side cover thumbnail + checkmark for saved items
	    mIcon = new ImageView(context);
	    mIcon.setImageDrawable(img);
	    mIcon.setPadding(0, 2, 5, 0);
	    // Thumbnail size in pixels; intValue truncates, giving 141 by 172.
	    Double w = 141.68;
	    Double h = 172.48000000000002;
	    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w.intValue(),h.intValue());
	    mIcon.setPadding(5, 5, 5, 5);
	    
	    
	    mIcon.setLayoutParams(p);
	    
	    mCheckmarkRead = new ImageView(context);
	    mCheckmarkRead.setImageDrawable(NRApplication.getAppContext().getResources().getDrawable(R.drawable.checkmarkred));
	    // The checkmark is 80% of the thumbnail: 141.68*0.8 and 172.48*0.8 truncate to 113 by 137.
	    // These scaled values stay in w and h, so the Load More label below also gets height 137.
	    w = w * 0.8f;
	    h = h * 0.8f;
	    FrameLayout.LayoutParams para = new FrameLayout.LayoutParams(w.intValue() , h.intValue(), Gravity.BOTTOM|Gravity.CENTER);
	    para.setMargins(0, 70, 0, 0);
	    mCheckmarkRead.setLayoutParams(para);
	    
    	
    	// Added first so it is the row's leading child; it stays GONE until setupViews asks for
    	// load-more mode, when it fills the row width.
    	tvLoadMore = new TextView(context);
    	this.addView(tvLoadMore,new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, h.intValue()));
    	tvLoadMore.setText("Load More");
    	tvLoadMore.setTextColor(Color.WHITE);
    	tvLoadMore.setShadowLayer(.3f, 0, -1, Color.GRAY);
    	tvLoadMore.setVisibility(View.GONE);
    	tvLoadMore.setGravity(Gravity.CENTER);
    	tvLoadMore.setTextSize(20.0f);
	    
	    
	    
    	// Children draw in the order they are added, so the checkmark and the date label added
    	// later sit on top of the thumbnail.
    	layoutLeftSide = new FrameLayout(context);
    	layoutLeftSide.addView(mIcon);
        layoutLeftSide.addView(mCheckmarkRead);
        this.addView(layoutLeftSide, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	    
        // Takes the remaining width; its text views stack vertically as date-and-author, title,
        // description.
        layoutRightSide = new LinearLayout(context);
        this.addView(layoutRightSide, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        layoutRightSide.setOrientation(VERTICAL);
        
        
        
        
    	
        this.tvDateAndAuthor = new TextView(context);
        this.tvDateAndAuthor.setTextColor(Color.WHITE);
        this.tvDateAndAuthor.setShadowLayer(.3f, 0, -1, Color.GRAY);
        layoutRightSide.addView(tvDateAndAuthor, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        
        this.tvTitle = new TextView(context);
        this.tvTitle.setTextSize(20);
        // The title is held to one line, and the description below to three.
        this.tvTitle.setLines(1);
        this.tvTitle.setTextColor(Color.WHITE);
        this.tvTitle.setShadowLayer(.3f, 0, -1, Color.GRAY);
        layoutRightSide.addView(tvTitle, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        this.tvInCover = new TextView(context);
        this.tvInCover.setPadding(0, 20, 0, 0);
        this.tvInCover.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        this.tvInCover.setTextSize(12.0f);
        // Added to the left frame rather than the right column, so the issue date overlays the
        // thumbnail, padded 20 pixels from its top.
        layoutLeftSide.addView(tvInCover);
        
        this.tvDescription = new TextView(context);
        layoutRightSide.addView(tvDescription, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        tvDescription.setMaxLines(3);
        tvDescription.setTextColor(Color.WHITE);
        this.tvDescription.setPadding(0, 5, 0, 0);
    }

    /**
     * In load-more mode only the label is shown and ebscoItem is never read, so it may be null;
     * otherwise the label is hidden and both sides are shown and filled from the item.
     */
    public void setupViews(Issue ebscoItem, boolean isLoadMore) {
    	if(isLoadMore)
    	{
    		tvLoadMore.setVisibility(View.VISIBLE);
			layoutLeftSide.setVisibility(View.GONE);
            layoutRightSide.setVisibility(View.GONE);
    	}

    	else
    	{	
    		tvLoadMore.setVisibility(View.GONE);
			layoutLeftSide.setVisibility(View.VISIBLE);
            layoutRightSide.setVisibility(View.VISIBLE);
    	
    	
	   
        this.tvTitle.setText(ebscoItem.coverTitle);
        
        // A null or empty author shows only the date; otherwise the line reads the date, " : ",
        // then the author.
        if (ebscoItem.coverAuthor == null || ebscoItem.coverAuthor.equals("")) {
            this.tvDateAndAuthor.setText(Utilities.getInstance().dateFormatLonger.format(ebscoItem.issueDate));
        } else {
            this.tvDateAndAuthor.setText(Utilities.getInstance().dateFormatLonger.format(ebscoItem.issueDate)+" : "+ebscoItem.coverAuthor);
        }
        
        
        this.tvDescription.setText(ebscoItem.issueDescription);
        
        // date of full magazine issue, for this article
        this.tvInCover.setText(Utilities.getInstance().dateFormatLonger.format(ebscoItem.issueDate));
        
        // Reset first so a checkmark from an earlier setupViews call on this view doesn't remain
        // when the new item has no download.
        mCheckmarkRead.setVisibility(View.GONE);
    	// An article record counts as soon as it exists, but the full-issue fallback also requires
    	// isDownloaded, so an issue still downloading leaves the checkmark hidden.
    	Issue downloadedEbscoIssue = IssueList.getInstance().getEbscoIssueByArticleID(ebscoItem.articleInfoID);
    	if (downloadedEbscoIssue != null) {
    		mCheckmarkRead.setVisibility(View.VISIBLE);
    	} else {
    		Issue downloadedMagazine = IssueList.getInstance().getMagazineFullIssueByDate(ebscoItem.issueDate);
    		if (downloadedMagazine != null && downloadedMagazine.isDownloaded) {
    			mCheckmarkRead.setVisibility(View.VISIBLE);
    		}
    	}
    	
    	}
    }
}
