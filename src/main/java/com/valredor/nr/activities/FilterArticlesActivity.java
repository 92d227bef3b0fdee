/*
 * Shows a list of years with the number of Ebsco issues in each, headed by an All Articles row,
 * and returns the chosen filter to the caller. onCreate tallies IssueList's Ebsco issues into one
 * EbscoTotalsItem per year. IssuesByYearAdapter turns those tallies into rows counting back from
 * the current year. rowClicked turns a row's text into IssueList's filterString, applies it, and
 * finishes with that string as the result.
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
import com.valredor.nr.biz.Issue;
import com.valredor.nr.biz.IssueList;
import com.valredor.nr.util.NRConstants;

import java.util.ArrayList;
import java.util.Calendar;

public class FilterArticlesActivity extends Activity 
{
	/**
	 * Read once when the class loads; row positions are counted back from this year.
	 */
	public static int latestYear = Calendar.getInstance().get(Calendar.YEAR);
	
	/**
	 * Holds one entry per distinct year, in the order in which years first appear among the
	 * issues.
	 */
	private ArrayList<EbscoTotalsItem> ebscoItems;

	private class EbscoTotalsItem
	{
		public int year;
		public int count;
	}
	
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Window window = getWindow();
        // Eliminates color banding
        window.setFormat(PixelFormat.RGBA_8888);
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.filter_view);

		TextView tv = (TextView)findViewById(R.id.filterScreenTitle);
		tv.setText("Articles");

		ebscoItems = new ArrayList<EbscoTotalsItem>();
		
		// Converts each issue date to a calendar year (getYear counts from 1900) and increments
		// that year's tally, creating the entry with count 1 the first time the year is seen.
		for (Issue issue : IssueList.getInstance().getEbscoIssues())
		{
			int year = issue.issueDate.getYear() + 1900;

			EbscoTotalsItem foundItem = getEbscoItemByYear(year);
			if(foundItem != null)
			{
				foundItem.count++;
			}
			else
			{
				
				foundItem = new EbscoTotalsItem();
				foundItem.year = year;
				foundItem.count = 1;
				ebscoItems.add(foundItem);
			}
		}
		
		ListView lv = (ListView) findViewById(R.id.filterListView);

        adap = new IssuesByYearAdapter(this);
        
        lv.setAdapter(adap);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
            {
                try {
                	rowClicked(position, v);
                }
                catch (Exception e)
                {
                	System.out.println("onItemClick Excpetion = "+e);
                }
            }
        });
	}
	
	/**
	 * Scans the list and returns the first item for the year, or null when there is none; onCreate
	 * relies on the null to add a new year.
	 */
	protected EbscoTotalsItem getEbscoItemByYear(int year)
	{		
		EbscoTotalsItem foundItem = null;
		
		for(EbscoTotalsItem itemTemp : ebscoItems)
		{			
			if(itemTemp.year == year)
			{
				foundItem = itemTemp;
				break;
			}
		}
		return foundItem;
	}

    private IssuesByYearAdapter adap;
    
    public class IssuesByYearAdapter extends BaseAdapter implements Filterable  {
    	
        private LayoutInflater mInflater;

        public IssuesByYearAdapter(Context context) 
        {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Example: with latestYear 2012 and an oldest year of 2009, rows is 4, so the list has 5
         * rows.
         */
        public int getCount() 
        {
            int rows = 0;
            for (EbscoTotalsItem itm : ebscoItems)
                rows = Math.max(rows, latestYear - itm.year + 1);
                
            // Year rows are derived from latestYear, not from the order of ebscoItems. There is
            // one year row for each year from latestYear back to the oldest year found.
            return (rows+1); // +1 for the "All Articles" row 
        }

        public Object getItem(int position) 
        {
        	return null;
        }

        public long getItemId(int position)
        {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) 
        {
            ViewHolder holder;

            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            if (convertView == null) 
            {
                convertView = mInflater.inflate(R.layout.filter_row_view, null);

                holder = new ViewHolder();
                holder.textPrimary = (TextView) convertView.findViewById(R.id.filterRowTitle);
                holder.textSecondary = (TextView) convertView.findViewById(R.id.filterRowSecondaryTitle);

                // Bind the data efficiently with the holder.
                convertView.setTag(holder);
            } 
            else 
            {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            String str;
            
            if(position == 0)
            {
            	str = "All Articles";
            	holder.textSecondary.setText("");
            }
            else
            {
            	// Position 1 maps to latestYear, position 2 to the year before, and so on; years
            	// with no issues show a count of (0).
            	int year = latestYear - position + 1;
            	EbscoTotalsItem itm = getEbscoItemByYear(year);
            	str = String.valueOf(year);
            	holder.textSecondary.setText("(" + (itm != null ? itm.count : 0) + ")");
            }
        	
        	holder.textPrimary.setText(str);
        

            return convertView;
        }
        
		public Filter getFilter() 
		{
			return null;
		}
       
    }
    
    protected class ViewHolder 
    {
        TextView textPrimary;
        TextView textSecondary;
    }
    
	/**
	 * Takes the filter from the row's primary text through the ViewHolder tag: "2010" becomes
	 * "2010 Articles", while "All Articles" is kept as is.
	 */
	protected void rowClicked(int row, View viewForRow)
	{		
    	Log.d("FilterArticlesActivity", "Row Clicked");
    	
    	ViewHolder v = (ViewHolder)viewForRow.getTag();
    	String filter = v.textPrimary.getText().toString();
    	if(!filter.contains("Articles"))
    	{
    		filter += " Articles";
    	}

        // The filter is applied to the shared IssueList here and is also returned as an extra, so
        // the caller gets both the filtered list and the filter string.
        IssueList.getInstance().filterString = filter;
        IssueList.getInstance().filterByFilterCriteria();

		Intent i = new Intent();
        i.putExtra(NRConstants.EXTRA_FILTER_STRING, IssueList.getInstance().filterString);
		setResult(RESULT_OK, i);
		
		finish();
	}
}
