package com.valredor.nr.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.valredor.nr.activities.ShelvesActivity;

/**
 * The grid of covers on the shelf screen.
 */
public class ShelvesView extends GridView {
	public ShelvesActivity shelvesActivity;

	public ShelvesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
