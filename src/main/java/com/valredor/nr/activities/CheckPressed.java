package com.valredor.nr.activities;

import android.os.Handler;
import android.os.Message;

/**
 * Created on the UI thread from a touch event, so handleMessage runs there too and may touch views
 * and the adapter.
 */
class CheckPressed extends Handler {
	
	final private BooksAdapter booksAdapter;
	
	CheckPressed(BooksAdapter booksAdapter) {
		super();
		this.booksAdapter=booksAdapter;
	}
	
	  @Override
	  public void handleMessage(Message msg) {
	    CoverImageView vw = (CoverImageView)msg.obj;  
	    
	    // Zero means the press was released or cancelled before the delay ran out; another start
	    // time means a later press, whose own message is still to come.
	    if (vw.touchDownStart > 0 && (int) vw.touchDownStart == msg.arg1) {
	    	booksAdapter.mActivity.wiggle = true;
	    	booksAdapter.notifyDataSetChanged();
		}
	  }
	 
	}
