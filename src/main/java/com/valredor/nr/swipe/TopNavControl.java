/*
 * Top navigation bar with a table-of-contents button. Pressing tints the button, and releasing
 * clears the tint and calls articleActivity.showTOC(). A release anywhere else on the bar scrolls
 * the current web view to the top. A code-built instance inflates its layout in the constructor,
 * while an XML-inflated one initialises in onFinishInflate once its children exist.
 * articleActivity must be set before any release.
 */
package com.valredor.nr.swipe;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.valredor.nr.R;
import com.valredor.nr.activities.ArticleActivity;
import com.valredor.nr.biz.Issue;

public class TopNavControl extends RelativeLayout {
	/** Reference to the Activity Context */
	private Context mContext;

	public Issue issue;

	public ImageButton btnTOC;

	public TopNavControl(Context context) {
		super(context);

		// Store the reference to our Activity Context
		mContext = context;

		// Made in code, the control has no children yet, so its button is inflated first
		inflate(context, R.layout.topnav_control, this);

		// Call the Initialising method
		this.initTopNavControl();
	}

	public TopNavControl(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Set a reference to our Activity context
		mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		this.initTopNavControl();
	}

	private void initTopNavControl() {

		btnTOC = (ImageButton) this.findViewById(R.id.btnTOC);

		btnTOC.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Consuming ACTION_DOWN makes the button receive the matching ACTION_UP.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
						btnTOC.setColorFilter(Color.argb(150, 155, 155, 155));
					}
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
						btnTOC.setColorFilter(Color.argb(0, 155, 155, 155));
					}
					btnTOCClicked();
					return true;
				}
				return false;
			}
		});

		// topTouchListener is a field initialiser, which runs before either constructor body, so
		// it is already set here.
		this.setOnTouchListener(topTouchListener);

	}

	public ArticleActivity articleActivity;

	public void btnTOCClicked() {
		articleActivity.showTOC();
	}

	private OnTouchListener topTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent me) {
			switch (me.getAction()) {
			case MotionEvent.ACTION_UP: {
				Log.d("TopNav", "top touched.");
				articleActivity.scrollCurrentWebviewToTop();
			}
			}
			// Returning true for every action consumes the whole gesture, so the bar receives the
			// ACTION_UP.
			return true;
		}
	};

}
