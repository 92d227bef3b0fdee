/*
 * Previous/next navigation bar with a page counter. Its two image buttons report presses to an
 * OnPageControlClickListener, and determineNavButtonsEnabled derives their enabled state and the
 * "n / total" label from currentPage and mPageCount. When built in code, the constructor inflates
 * the layout; when inflated from XML, button lookup waits for onFinishInflate, once the children
 * exist. Callers must set articleActivity and the click listener before a button is released. They
 * must also call determineNavButtonsEnabled after changing currentPage or the page count, since
 * setPageCount and the field do not refresh the buttons.
 */
package com.valredor.nr.swipe;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valredor.nr.R;
import com.valredor.nr.activities.ArticleActivity;
import com.valredor.nr.biz.Issue;

import java.util.ArrayList;

/**
 * Resource based components
 */
public class PageControl extends RelativeLayout {
	/** Reference to the Activity Context */
	private Context mContext;

	/** The size of each indicator. */
	private int mIndicatorSize = 7;

	/** Number of pages */
	private int mPageCount = 0;

	/**
	 * Zero-based index of the shown page; determineNavButtonsEnabled displays it plus one.
	 */
	public int currentPage = 0;

	/** Array of Indicator */
	private ArrayList<ImageView> indicators;

	/** Active Drawable */
	private Drawable activeDrawable;

	/** Inactive Drawable */
	private Drawable inactiveDrawable;

	/**
	 * Receives goForwards/goBackwards; while it is null, a button release ends in a
	 * NullPointerException.
	 */
	private OnPageControlClickListener mOnPageControlClickListener = null;

	ImageButton btnLeft;
	ImageButton btnRight;
	TextView tvCurrentPage;

	public interface OnPageControlClickListener {
		public void goForwards();

		public void goBackwards();
	}

	public PageControl(Context context) {
		super(context);

		// Store the reference to our Activity Context
		mContext = context;

		// Made in code, the control has no children yet, so its buttons and counter are inflated first
		inflate(context, R.layout.page_control, this);

		// Call the Initialising method
		this.initPageControl();
	}

	/**
	 * XML constructor: the children have not been added yet, so initialisation is left to
	 * onFinishInflate.
	 */
	public PageControl(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Set a reference to our Activity context
		mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		this.initPageControl();
	}

	private void initPageControl() {
		Log.i("uk.co.jasonfry.android.tools.ui.PageControl", "Initialising PageControl");

		btnLeft = (ImageButton) this.findViewById(R.id.btnNavLeft);
		btnRight = (ImageButton) this.findViewById(R.id.btnNavRight);
		tvCurrentPage = (TextView) findViewById(R.id.tvCurrentPage);

		// Consuming ACTION_DOWN is what delivers the later ACTION_UP to this listener; down greys
		// the button, and up clears the tint and navigates.
		btnLeft.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Build.VERSION.SDK is a string, hence parseInt; the tint is only applied from
					// FROYO up.
					if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
						btnLeft.setColorFilter(Color.argb(150, 155, 155, 155));
					}
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
						btnLeft.setColorFilter(Color.argb(0, 155, 155, 155));
					}
					buttonLeftClicked();
					return true;
				}
				return false;
			}
		});

		btnRight.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
						btnRight.setColorFilter(Color.argb(150, 155, 155, 155));
					}
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
						btnRight.setColorFilter(Color.argb(0, 155, 155, 155));
					}
					buttonRightClicked();
					return true;
				}
				return false;
			}
		});

	}

	public Issue issue;

	/**
	 * Re-enables both buttons, then disables the ends. With currentPage 0 and mPageCount 5, only
	 * next is enabled and the label reads 1 / 5. At currentPage 4, only previous is enabled and it
	 * reads 5 / 5. With one page, both are disabled.
	 */
	public void determineNavButtonsEnabled() {
		btnLeft.setEnabled(true);
		btnRight.setEnabled(true);

		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
			btnLeft.setColorFilter(Color.argb(0, 155, 155, 155));
			btnRight.setColorFilter(Color.argb(0, 155, 155, 155));
		}

		if (currentPage == 0) { // first page so there can't be a prev button
			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
				btnLeft.setColorFilter(Color.argb(150, 155, 155, 155));
			}
			btnLeft.setEnabled(false);
		}

		if (currentPage == mPageCount - 1) { // last page so there can't be a
												// next button
			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
				btnRight.setColorFilter(Color.argb(150, 155, 155, 155));
			}
			btnRight.setEnabled(false);
		}

		tvCurrentPage.setText((currentPage + 1) + " / " + mPageCount);

	}

	public void setActiveDrawable(Drawable d) {
		activeDrawable = d;
	}

	public Drawable getActiveDrawable() {
		return activeDrawable;
	}

	public void setInactiveDrawable(Drawable d) {
		inactiveDrawable = d;
		for (int i = 0; i < mPageCount; i++) {
		}
	}

	public Drawable getInactiveDrawable() {
		return inactiveDrawable;
	}

	public void setPageCount(int pageCount) {
		mPageCount = pageCount;
	}

	public int getPageCount() {
		return mPageCount;
	}

	public void setCurrentPage(int currentPage) {
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setIndicatorSize(int indicatorSize) {
		mIndicatorSize = indicatorSize;
		for (int i = 0; i < mPageCount; i++) {
		}
	}

	public int getIndicatorSize() {
		return mIndicatorSize;
	}

	public ArticleActivity articleActivity;

	/**
	 * Needs articleActivity and the listener to be set; the activity's flag is reset before the
	 * listener runs.
	 */
	public void buttonLeftClicked() {
		articleActivity.haveTouchedSinceThisMethodCalled = false;
		mOnPageControlClickListener.goBackwards();
	}

	public void buttonRightClicked() {
		articleActivity.haveTouchedSinceThisMethodCalled = false;
		mOnPageControlClickListener.goForwards();
	}

	public void setOnPageControlClickListener(OnPageControlClickListener onPageControlClickListener) {
		mOnPageControlClickListener = onPageControlClickListener;
	}

	public OnPageControlClickListener getOnPageControlClickListener() {
		return mOnPageControlClickListener;
	}
}
