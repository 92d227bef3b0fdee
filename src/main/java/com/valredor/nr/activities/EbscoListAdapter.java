/*
 * Shows search results from the EbscoList singleton as EbscoItemView rows, adding one trailing row
 * when the previous search reported more results. getCount, getItem and getView agree on that
 * extra position: it has no item, and its view is set up with a null result and the flag true.
 */
package com.valredor.nr.activities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valredor.nr.NRApplication;
import com.valredor.nr.R;
import com.valredor.nr.biz.EbscoList;
import com.valredor.nr.view.EbscoItemView;

public class EbscoListAdapter extends BaseAdapter {

	Drawable blankIcon  = NRApplication.getAppContext().getResources().getDrawable(R.drawable.ebscoblank);
    
    private Context mContext;

    public EbscoListAdapter(Context c) {
        mContext = c;
    }
    
    public void populateScreenItemsFromLoadedResults() {
    	
    }
    @Override
    public int getCount() {
    	int cnt = EbscoList.getInstance().resultsList.size();
    	// Example: 20 results with more available gives 21 rows, and position 20 is the extra row.
    	if (EbscoList.getInstance().previousSearchYieldedYetMoreResults) {
    		cnt++;
    	}
    	
    	return cnt;
    }

    @Override
    public Object getItem(int position) {
    	if (position >= EbscoList.getInstance().resultsList.size()) {
    		return null;
    	} else {
    		return EbscoList.getInstance().resultsList.get(position);
    	}
    }

    public boolean areAllItemsSelectable() {
        return false;
    }
	    
    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id names a place in the list, not a particular result.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	EbscoItemView itemView;
        // A reused view is cast to EbscoItemView, the only view type this adapter creates.
        if (convertView == null) {      
        	itemView = new EbscoItemView(mContext, blankIcon);
        } else {
        	itemView = (EbscoItemView)convertView;
        }
        if (position >= EbscoList.getInstance().resultsList.size()) {
        	itemView.setupViews(null, true);
        } else {
        	itemView.setupViews(EbscoList.getInstance().resultsList.get(position), false);
        }
        return itemView;
    }

}
