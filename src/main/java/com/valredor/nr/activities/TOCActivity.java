/*
 * Shows the table of contents for one issue and returns the tapped article's position to the
 * caller. onCreate finds the issue from the intent's date string, titles the screen with the issue
 * date, and hands the issue to TOCAdapter. The adapter draws one row per entry in issue.articles,
 * showing page number, title and author line. A tap passes the row position back as the article
 * index and finishes the activity.
 */
package com.valredor.nr.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.valredor.nr.R;
import com.valredor.nr.biz.Article;
import com.valredor.nr.biz.Issue;
import com.valredor.nr.biz.IssueList;
import com.valredor.nr.util.NRConstants;
import com.valredor.nr.util.SimpleDateFormatGMT;

public class TOCActivity extends Activity {
	Issue issue;

	private TOCAdapter adap;

	private static String[] data = new String[] {
        "0", "1", "2", "3", "4"
    };

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Window window = getWindow();
		// Eliminates color banding
		window.setFormat(PixelFormat.RGBA_8888);
	}
	
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.toc_view);
        
        // get issue date
        this.issue = getIssueFromIntent();
        
		// update title bar info
        TextView title = (TextView)findViewById(R.id.tocTitle);
		// Two-line title; the date uses the pattern "MMMM dd, yyyy", giving the full month name, a
		// two-digit day and a four-digit year.
		title.setText(" Table of Contents\n " + new SimpleDateFormatGMT("MMMM dd, yyyy").format(issue.issueDate));
		
        ListView lv = (ListView) findViewById(R.id.tocListView);
        adap = new TOCAdapter(this);
        // Set before setAdapter because the list calls getCount, which reads issue.articles, as
        // soon as it is attached.
        adap.issue = this.issue;
        lv.setAdapter(adap);
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
              // Any exception from a tap is printed and swallowed rather than ending the activity.
              try {
            	// handle clicking a row of text
            	rowClicked(position, v);
              }
              catch (Exception e) { System.out.println("onItemClick Excpetion = " + e); }
            }
        });
    }

	private Issue getIssueFromIntent() {
		Issue ret = null;
		
		Intent i = this.getIntent();
		if (i != null) {
			// try getting the date string
			String dateString = i.getStringExtra(NRConstants.EXTRA_DATE_STRING);
			if (dateString != null) {
				// we were passed a datestring so let's get the corresponding issue
				ret = IssueList.getInstance().getIssueByDateString(dateString);
			}
		}
		
		return ret;
	}
	
    protected void rowClicked(int row, View viewForRow) {
    	Log.d("TOCActivity", "Row Clicked");
    	Intent i = new Intent(Intent.ACTION_VIEW);
    	// The row position equals the index into issue.articles, because the adapter shows the
    	// articles in list order.
    	i.putExtra(NRConstants.EXTRA_ARTICLE_INDEX, row);
    	setResult(RESULT_OK, i);
    	finish();
	}

	public static class TOCAdapter extends BaseAdapter implements Filterable {
    	public Issue issue;
    	private Bitmap mIcon1;
    	private LayoutInflater mInflater;    	
    	private Context context;
    	
        public TOCAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            this.context = context;
        }

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
            // Rows are inflated only when no recycled view is given; recycled rows reuse the
            // holder stored in their tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.toc_row_view, null);
                holder = new ViewHolder();
                holder.textLine = (TextView) convertView.findViewById(R.id.tocEntryTitle);
                holder.textAuthor = (TextView) convertView.findViewById(R.id.tocEntryAuthor);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Article a = issue.articles.get(position);
            // For example, page number 12 and title "Editorial" give "12. Editorial".
            String str = a.pageNum + ". " + a.articleTitle;
            holder.textLine.setText(str);
        // The author text is cleared explicitly because a recycled row may still show an earlier
        // author.
        if (a.author == null || a.author.equals("")) {
        	holder.textAuthor.setText("");
		} else {
			// symposium entries are shown without the "By:" prefix
			if (a.author.contains("symposium")) {
				holder.textAuthor.setText(a.author);
			} else {
				holder.textAuthor.setText("By: " + a.author);
			}
		}
            return convertView;
        }
		
        //put the TextView into a static object for performance
        static class ViewHolder {
            TextView textLine;
            TextView textAuthor;
        }

		@Override
		public Filter getFilter() {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			// The issue must be set before the list is shown, since the row count comes straight
			// from its articles.
			return issue.articles.size();
		}

		@Override
		public Object getItem(int position) {
			return issue.articles.get(position);
		}
    }
}
