/*
 * Converts date strings to timestamps, formats millisecond times as dates, and turns an elapsed
 * interval into a short Chinese relative-time label.
 */
package com.zalrenia.mitu.utils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {

	public Timestamp connvertString2TimeStamp(String s) {
		// Starts at the current time, so a string that fails to parse yields now instead of null.
		Timestamp ts = new Timestamp(System.currentTimeMillis());

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = sdf.parse(s);
			ts = new Timestamp(date.getTime());

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ts;
	}

	public static String getEasyTimeString(long beginTime, long endTime) {
		String timeStrings = null;

		long lostTime = endTime - beginTime;
		if (lostTime <= 0) {
			timeStrings = "刚刚";
		} else {
			lostTime = endTime - beginTime;

			// Each unit subtracts the larger ones, so 90 minutes gives day 0, hour 1, min 30 and
			// "1小时30分钟". Under a minute gives "刚刚", one day gives "昨天", and two or more days give
			// the begin date as yyyy-MM-dd.
			long day = lostTime / (1000 * 60 * 60 * 24);
			long hour = lostTime / (1000 * 60 * 60) - (24 * day);
			long min = lostTime / (1000 * 60) - (day * 24 * 60) - (hour * 60);
			long second = lostTime / 1000 - (day * 24 * 60 * 60) - (hour * 60 * 60) - (min * 60);

			if (day == 0) {
				if (hour == 0) {
					if (min == 0) {
						timeStrings = "刚刚";
					} else {
						timeStrings = min + "分钟";
					}
				} else {
					timeStrings = hour + "小时" + min + "分钟";
				}
			} else {
				if (day == 1) {
					timeStrings = "昨天";
				} else {
					timeStrings = LongTimeChange(beginTime);
				}
			}
		}
		return timeStrings;
	}

	/**
	 * 时间戳转换字符串
	 */
	public static String LongTimeChange(long timeMillis) {
		// 声明Date对象及SimpleDateFormat，指定日期格式
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		return format.format(new Date(timeMillis));
	}
}
