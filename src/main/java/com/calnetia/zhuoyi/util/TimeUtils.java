package com.calnetia.zhuoyi.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

	/**
	 * Parses a date string; returns null if it is null or cannot be parsed.
	 *
	 * @param time    2014-08-08 21:10:43
	 */
	public static Date getDateByString(String time) {
		Date date = null;
		if (time != null) {
			String date_format = "yyyy-MM-dd HH:mm:ss";
			// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
			SimpleDateFormat format = new SimpleDateFormat(date_format);
			try {
				date = format.parse(time);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return date;
	}
	
	// Relative time text for times less than ten days ago, otherwise the given string.
	public static String getShortTime(String time) {
		String shortstring = null;
		Date date = getDateByString(time);
		if (date != null) {
			long now = Calendar.getInstance().getTimeInMillis();
			// Elapsed whole seconds. A future time gives a negative value and shows as the first
			// text. The larger units truncate, so 150 s gives 150 / 60 = 2 minutes.
			long deltime = (now - date.getTime()) / 1000;
			if (deltime < 30) {
				shortstring = "刚刚";
			} else if (deltime < 60) {
				shortstring = deltime + "秒前";
			} else if (deltime < 3600) {
				shortstring = deltime / 60 + "分钟前";
			} else if (deltime < 3600 * 24) {
				shortstring = deltime / 60 / 60 + "小时前";
			} else if (deltime < 3600 * 240) {
				shortstring = deltime / 60 / 60 / 24 + "天前";
			} else {
				shortstring = time;
			}
		}
		return shortstring;
	}
	

	   
    /**
     * time is milliseconds since the epoch, formatted in the default time zone.
     */
    public static String timestampToString(long time){
	    
        Timestamp timestamp = new Timestamp(time);
        SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(timestamp);
    }
}
