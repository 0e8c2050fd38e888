/*
 * Parses text with a SimpleDateFormat pattern and, unless built to keep future values, clamps any
 * parsed time later than the moment of parsing down to the current time.
 */
package com.elvavo.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ElvavoDateFormat extends SimpleDateFormat {

	private static final long serialVersionUID = 3566724066912727541L;
	
	private final boolean mReturnTimeAfterCurrectTime;
	
	public ElvavoDateFormat(String pattern, Locale locale, boolean returnTimeAfterCurrectTime) {
		super(pattern, locale);
		mReturnTimeAfterCurrectTime = returnTimeAfterCurrectTime;
	}

	@Override
	public Date parse(String string) throws ParseException {
		Date parsedDate = super.parse(string);
		Date date = new Date();
		
		// A parsed time equal to now is not after it, so it is returned unchanged.
		if (mReturnTimeAfterCurrectTime || !parsedDate.after(date)) {
			return parsedDate;
		} else {
			return date;
		}
	}
}
