package com.valredor.nr.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Horizontal pager: each added view is one page as wide as the screen. It takes the touches of its
 * pages: a horizontal swipe moves one page, a vertical drag scrolls the current page's content.
 */
public class SwipeView extends HorizontalScrollView {
	public int mCurrentPage = 0;
	private final LinearLayout mChildContainer;
	private final int mPageWidth;
	private final int mTouchSlop;
	private OnPageChangedListener mOnPageChangedListener;
	private float mDownX, mLastY;

	public interface OnPageChangedListener {
		public void onPageChanged(int oldPage, int newPage);
	}

	public SwipeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPageWidth = context.getResources().getDisplayMetrics().widthPixels;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setHorizontalScrollBarEnabled(false);
		mChildContainer = new LinearLayout(context);
		mChildContainer.setOrientation(LinearLayout.HORIZONTAL);
		super.addView(mChildContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void addView(View child) {
		mChildContainer.addView(child, new LinearLayout.LayoutParams(mPageWidth, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public LinearLayout getChildContainer() {
		return mChildContainer;
	}

	public int getPageCount() {
		return mChildContainer.getChildCount();
	}

	public void setOnPageChangedListener(OnPageChangedListener listener) {
		mOnPageChangedListener = listener;
	}

	public void setPageControl(PageControl pageControl) {
		pageControl.setPageCount(getPageCount());
		pageControl.setOnPageControlClickListener(new PageControl.OnPageControlClickListener() {
			public void goForwards() {
				smoothScrollToPage(mCurrentPage + 1);
			}

			public void goBackwards() {
				smoothScrollToPage(mCurrentPage - 1);
			}
		});
	}

	public void smoothScrollToPage(int page) {
		if (page < 0 || page >= getPageCount()) {
			return;
		}
		int oldPage = mCurrentPage;
		mCurrentPage = page;
		smoothScrollTo(page * mPageWidth, 0);
		if (oldPage != page && mOnPageChangedListener != null) {
			mOnPageChangedListener.onPageChanged(oldPage, page);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mLastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			View page = mChildContainer.getChildAt(mCurrentPage);
			if (page instanceof ViewGroup && ((ViewGroup) page).getChildCount() > 0) {
				((ViewGroup) page).getChildAt(0).scrollBy(0, (int) (mLastY - ev.getY()));
			}
			mLastY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - mDownX;
			if (Math.abs(dx) > mTouchSlop) {
				smoothScrollToPage(mCurrentPage + (dx < 0 ? 1 : -1));
			}
			break;
		}
		return true;
	}
}
