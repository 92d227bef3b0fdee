/*
 * A SimpleDateFormat pinned to GMT, so formatted and parsed dates ignore the device time zone.
 */
package com.valredor.nr.util;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class SimpleDateFormatGMT extends SimpleDateFormat {

	public SimpleDateFormatGMT(String formatString){
		super(formatString); 
		this.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	

}
