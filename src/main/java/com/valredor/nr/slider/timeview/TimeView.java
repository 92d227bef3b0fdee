package com.valredor.nr.slider.timeview;

import com.valredor.nr.slider.TimeObject;

/**
 * TimeView types
 */
public interface TimeView {

	// TODO adjust the dateselector to show a thumbnail and headline and a human
	// date (like "the week of 5-14" or whatever) instead of a readout of the
	// numeric date maybe? Just an idea.
	void setVals(TimeObject timeObj);

	/**
	 * Overload that takes its values from another TimeView instead of a TimeObject.
	 */
	void setVals(TimeView timeView);

	/**
	 * Marks whether this view's value falls outside the allowed range.
	 */
	void setOutOfBounds(boolean outRange);

	boolean isOutOfBounds();

	long getStartTime();

	long getEndTime();

	String getTimeText();
}
