package com.valredor.nr.slider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valredor.nr.R;

import java.util.Calendar;

/**
 * A dialog for picking a date from a layout whose dateSliderContainer holds, in order, the
 * buttons that move the month back and forward and the year back and forward. OK hands the choice
 * to the listener and closes; Cancel closes.
 */
public class DateSlider extends Dialog {
	protected TextView mTitleText;
	private final int mLayoutID;
	private final OnDateSetListener mListener;
	private final Calendar mTime;
	private final Calendar mMin;
	private final Calendar mMax;

	public interface OnDateSetListener {
		public void onDateSet(DateSlider view, Calendar selectedDate);
	}

	public DateSlider(Context context, int layoutID, OnDateSetListener listener, Calendar initialTime, Calendar minTime, Calendar maxTime) {
		super(context);
		mLayoutID = layoutID;
		mListener = listener;
		mTime = (Calendar) initialTime.clone();
		mMin = minTime;
		mMax = maxTime;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(mLayoutID);
		mTitleText = (TextView) findViewById(R.id.dateSliderTitleText);
		ViewGroup container = (ViewGroup) findViewById(R.id.dateSliderContainer);
		final int[] fields = { Calendar.MONTH, Calendar.MONTH, Calendar.YEAR, Calendar.YEAR };
		for (int i = 0; i < fields.length; i++) {
			final int field = fields[i];
			final int amount = (i % 2 == 0) ? -1 : 1;
			container.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					move(field, amount);
				}
			});
		}
		findViewById(R.id.dateSliderOkButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onDateSet(DateSlider.this, getTime());
				}
				dismiss();
			}
		});
		findViewById(R.id.dateSliderCancelButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		setTitle();
	}

	private void move(int field, int amount) {
		Calendar moved = (Calendar) mTime.clone();
		moved.add(field, amount);
		if ((mMin == null || !moved.before(mMin)) && (mMax == null || !moved.after(mMax))) {
			mTime.setTimeInMillis(moved.getTimeInMillis());
			setTitle();
		}
	}

	public Calendar getTime() {
		return (Calendar) mTime.clone();
	}

	protected void setTitle() {
		if (mTitleText != null) {
			mTitleText.setText(String.format("%tB %tY", mTime, mTime));
		}
	}
}
