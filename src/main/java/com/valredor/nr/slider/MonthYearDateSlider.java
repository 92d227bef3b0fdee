/*
 * A DateSlider inflated from the month-year layout whose title shows only the selected month and
 * year; the shorter constructor leaves the min and max bounds null.
 */
package com.valredor.nr.slider;

import android.content.Context;

import com.valredor.nr.R;

import java.util.Calendar;

public class MonthYearDateSlider extends DateSlider {

	public MonthYearDateSlider(Context context, OnDateSetListener callBack,
			Calendar date) {
		this(context, callBack, date, null, null);
	}

	public MonthYearDateSlider(Context context, OnDateSetListener callBack, Calendar date, Calendar min, Calendar max) {
		super(context, R.layout.monthyeardateslider, callBack, date, min, max);
	}

	/**
	 * Shows the selected month and year in the title.
	 */
	@Override
	protected void setTitle() {
		if (mTitleText != null) {
			Calendar c = getTime();
			// %tB and %tY give the full month name and the four-digit year.
			mTitleText.setText(getContext().getString(R.string.dateSliderTitle) + String.format(": %tB %tY", c, c));
		}
	}

}
