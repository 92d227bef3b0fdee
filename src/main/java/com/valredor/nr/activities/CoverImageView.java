package com.valredor.nr.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A shelf cover: it remembers when a press began and the row it shows.
 */
public class CoverImageView extends ImageView {
	long touchDownStart;
	BookViewHolder holder;

	public CoverImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
