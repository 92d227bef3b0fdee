package com.valredor.nr.slider;

/**
 * Container for timeview
 */
public class TimeObject {

	/** The text. */
	public final CharSequence text;
	/** The start time. */
	public final long startTime;
	/** The end time. */
	public final long endTime;

	/**
	 * Instantiates a new time object.
	 * 
	 * @param _text
	 *            the _text
	 * @param _startTime
	 *            the _start time
	 * @param _endTime
	 *            the _end time
	 */
	public TimeObject(CharSequence _text, long _startTime, long _endTime) {
		text = _text;
		startTime = _startTime;
		endTime = _endTime;
	}

}
