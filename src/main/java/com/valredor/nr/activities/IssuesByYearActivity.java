/*
 * Lists one row per year, from the current year back to NRConstants.EARLIEST_YEAR, each showing
 * how many issues of that year are downloaded. Row position maps to year as latestYear - position,
 * both when drawing a row and when it is tapped. A tap stores that year as the filter string on
 * the shared IssueList singleton and applies the filter. It then returns the string to the calling
 * activity as a RESULT_OK extra and closes.
 */
package com.valredor.nr.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.valredor.nr.biz.IssueList;
import com.valredor.nr.util.NRConstants;

import java.util.Calendar;

public class IssuesByYearActivity extends Activity {
	/**
	 * Computed once when the class loads, so row labels and click handling read the same year for
	 * the life of the process.
	 */
	public static int latestYear = Calendar.getInstance().get(Calendar.YEAR);
	private IssuesByYearAdapter adap;

	 /**
	  * Requests a 32-bit RGBA window format once the window is attached.
	  */
	 public void onAttachedToWindow() {
		
		super.onAttachedToWindow();
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}
		
	public void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filter_view);
		TextView txt = (TextView) findViewById(R.id.filterScreenTitle);
		txt.setText("Issues by Year");  	
		ListView listView = (ListView) findViewById(R.id.filterListView);
		adap = new IssuesByYearAdapter(this);
		listView.setAdapter(adap);
		// Any exception from rowClicked is caught and printed, so a failed filter leaves the list
		// open instead of crashing.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				try {
					rowClicked(position, v);
				}
				catch(Exception e) {
					System.out.println("onItemClick Excpetion = " + e);
				}
			}
		});		
	}
	
	protected void rowClicked(int row, View viewForRow) {

		Log.d("IssuesByYearActivity", "Row Clicked");
		// Row 0 is the newest year; if latestYear is Y, tapping row 3 filters on year Y - 3.
		int yearToFilter = latestYear - row;
		// Filter state lives on the IssueList singleton, so it must be set before
		// filterByFilterCriteria runs; the same string is then handed back in the result intent.
		IssueList.getInstance().filterString = String.valueOf(yearToFilter);
		IssueList.getInstance().filterByFilterCriteria();
		Intent intent = new Intent();
		intent.putExtra(NRConstants.EXTRA_FILTER_STRING, IssueList.getInstance().filterString);
		setResult(Activity.RESULT_OK, intent);
		finish();

	}
	
	/**
	 * Has no backing collection: the row count and each row's year are computed from latestYear
	 * and EARLIEST_YEAR, and item and id lookups return placeholders.
	 */
	public class IssuesByYearAdapter extends BaseAdapter implements Filterable {

	    private LayoutInflater mInflater;

	    public IssuesByYearAdapter(Context context) {
	        // Cache the LayoutInflate to avoid asking for a new one each time.
	        mInflater = LayoutInflater.from(context);
	    }

	    /**
	     * Make a view to hold each row.
	     *
	     * @see android.widget.ListAdapter#getView(int, android.view.View,
	     *      android.view.ViewGroup)
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;

	        // A ViewHolder keeps references to children views to avoid unneccessary calls
	        // to findViewById() on each row.
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.filter_row_view, null);

	            // Creates a ViewHolder and store references to the two children views
	            // we want to bind data to.
	            holder = new ViewHolder();
	            holder.textLine = (TextView) convertView.findViewById(R.id.filterRowTitle);
	            holder.textNumberofDownloaded = (TextView) convertView.findViewById(R.id.filterRowSecondaryTitle);

	            convertView.setTag(holder);
	        } else {
	            // Get the ViewHolder back to get fast access to the TextViews.
	            holder = (ViewHolder) convertView.getTag();
	        }

	        // Bind the data to the ViewHolder.
			int year = latestYear - position;
	        // Uses the same position-to-year mapping as rowClicked, so a row's label and its
	        // filter name the same year.
	        String yearLabel = year + " Issues ";
	        holder.textLine.setText(yearLabel);
	        // The count is shown in parentheses only when positive; zero sets empty text so a
	        // recycled row does not keep an earlier count.
	        int numberOfIssuesDownloaded = IssueList.getInstance().getDownloadedForYear(year);
	        if (numberOfIssuesDownloaded > 0)
	        	holder.textNumberofDownloaded.setText("(" + numberOfIssuesDownloaded + ")");
	        else
	        	holder.textNumberofDownloaded.setText("");
	        return convertView;
	    }
	    
		@Override
		public Filter getFilter() {
			return null;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getCount() {
			int earliestYear = NRConstants.EARLIEST_YEAR;
			// Inclusive range, hence the +1: if latestYear is EARLIEST_YEAR + 2 there are 3 rows.
			int rows = latestYear - earliestYear + 1;
			return rows;
		}
		
		/**
		 * Child views cached as the row's tag when it is first inflated.
		 */
		class ViewHolder {
	        TextView textLine;
	        TextView textNumberofDownloaded;
	    }	 
	}

}
